/*
 * Part of a stand-in for the Beckhoff TwinCAT ADS library (a JNI library, not served): an
 * in-process PLC with memory, symbols, notifications and NC axes (see AdsCallDllFunction).
 */
package de.beckhoff.jni.tcads;

public class AdsNotificationAttrib {
    int cbLength, changeFilter, maxDelay, transMode;

    public void setCbLength(int n) { cbLength = n; }
    /** The cycle time, in 100 ns units. */
    public void setDwChangeFilter(int n) { changeFilter = n; }
    public void setNMaxDelay(int n) { maxDelay = n; }
    public void setNTransMode(int n) { transMode = n; }
}
