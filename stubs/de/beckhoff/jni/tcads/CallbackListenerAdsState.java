/*
 * Part of a stand-in for the Beckhoff TwinCAT ADS library (a JNI library, not served): an
 * in-process PLC with memory, symbols, notifications and NC axes (see AdsCallDllFunction).
 */
package de.beckhoff.jni.tcads;

public interface CallbackListenerAdsState {
    void onEvent(AmsAddr addr, AdsNotificationHeader notification, long hUser);
}
