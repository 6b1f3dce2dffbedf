/*
 * Part of a stand-in for the Beckhoff TwinCAT ADS library (a JNI library, not served): an
 * in-process PLC with memory, symbols, notifications and NC axes (see AdsCallDllFunction).
 */
package de.beckhoff.jni.tcads;

public class AdsVersion {
    int version = 2, revision = 11, build = 0;

    public int getVersion() { return version; }
    public int getRevision() { return revision; }
    public int getBuild() { return build; }
}
