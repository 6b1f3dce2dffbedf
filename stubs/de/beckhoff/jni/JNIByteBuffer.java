/*
 * Part of a stand-in for the Beckhoff TwinCAT ADS library (a JNI library, not served): an
 * in-process PLC with memory, symbols, notifications and NC axes (see AdsCallDllFunction).
 */
package de.beckhoff.jni;

public class JNIByteBuffer {
    private byte[] bytes;

    public JNIByteBuffer(int size) { bytes = new byte[size]; }
    public int getUsedBytesCount() { return bytes.length; }
    public byte[] getByteArray() { return bytes; }
    public void setByteArray(byte[] b) { bytes = b; }
}
