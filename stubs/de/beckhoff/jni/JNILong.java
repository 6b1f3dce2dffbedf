/*
 * Part of a stand-in for the Beckhoff TwinCAT ADS library (a JNI library, not served): an
 * in-process PLC with memory, symbols, notifications and NC axes (see AdsCallDllFunction).
 */
package de.beckhoff.jni;

public class JNILong {
    private long value;

    public long getLong() { return value; }
    public void setLong(long v) { value = v; }
}
