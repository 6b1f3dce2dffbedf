/*
 * Part of a stand-in for the Beckhoff TwinCAT ADS library (a JNI library, not served): an
 * in-process PLC with memory, symbols, notifications and NC axes (see AdsCallDllFunction).
 */
package de.beckhoff.jni.tcads;

import java.util.concurrent.CopyOnWriteArrayList;

/** Hands the device notifications to its listeners. */
public class AdsCallbackObject {
    final CopyOnWriteArrayList<CallbackListenerAdsState> listeners = new CopyOnWriteArrayList<CallbackListenerAdsState>();

    public void addListenerCallbackAdsState(CallbackListenerAdsState l) { listeners.add(l); }
    public void removeListenerCallbackAdsState(CallbackListenerAdsState l) { listeners.remove(l); }
}
