/*
 * Part of a stand-in for the Beckhoff TwinCAT ADS library (a JNI library, not served): an
 * in-process PLC with memory, symbols, notifications and NC axes (see AdsCallDllFunction).
 */
package de.beckhoff.jni.tcads;

public class AdsNotificationHeader {
    private final long handle, timestamp;
    private final int data;

    AdsNotificationHeader(long handle, int data, long timestamp) {
        this.handle = handle;
        this.data = data;
        this.timestamp = timestamp;
    }

    public long getHNotification() { return handle; }
    /** The first bytes (up to 4) of the data, little-endian. */
    public int getData() { return data; }
    public long getNTimeStamp() { return timestamp; }
}
