/*
 * Part of a stand-in for the Beckhoff TwinCAT ADS library (a JNI library, not served): an
 * in-process PLC with memory, symbols, notifications and NC axes (see AdsCallDllFunction).
 */
package de.beckhoff.jni.tcads;

public class AmsAddr {
    public int mPort;
    private String netId = "";

    public int getPort() { return mPort; }
    public String getNetIdString() { return netId; }
    public void setNetIdString(String id) { netId = id; }
}
