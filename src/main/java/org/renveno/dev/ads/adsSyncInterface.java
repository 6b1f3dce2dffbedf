/*
 * Serializes the port and request methods of adsInterface by locking the runtime Class object, so
 * calls from every instance of the same class run one at a time, not only calls on one instance.
 * readByHandle, writeByHandle, readBySymbol, writeBySymbol, isOpen and the listener methods are
 * inherited without a lock of their own. The symbol methods still lock each overridden step
 * separately: the handle lookup, the read or write, and the release. Another thread's request can
 * therefore run between those steps.
 */
package org.renveno.dev.ads;

import de.beckhoff.jni.JNIByteBuffer;
import de.beckhoff.jni.JNILong;
import de.beckhoff.jni.tcads.AdsDevName;
import de.beckhoff.jni.tcads.AdsNotificationAttrib;
import de.beckhoff.jni.tcads.AdsState;
import de.beckhoff.jni.tcads.AdsVersion;

public class adsSyncInterface extends adsInterface {
    public long openPort(String net_id, int port) {
        // getClass() is evaluated on each call; for a subclass it returns that subclass's Class,
        // so instances of different subclasses use different locks.
        synchronized(getClass()) {        
            return super.openPort(net_id, port);
        }
    }
    
    public long closePort() {
        synchronized(getClass()) {
            return super.closePort();
        }
    }
    
    public long readState(AdsState adsStateBuff, AdsState devStateBuff) {
        synchronized(getClass()) {
            return super.readState(adsStateBuff, devStateBuff);
        }
    }
    
    public long readDeviceInfo(AdsDevName devName, AdsVersion adsVersion) {
        synchronized(getClass()) {
            return super.readDeviceInfo(devName, adsVersion);
        }
    }
    
    public long writeControl(int adsState, int devState, JNIByteBuffer databuff) {
        synchronized(getClass()) {
            return super.writeControl(adsState, devState, databuff);
        }
    }
    
    public long setAdsTimeout(long adsTimeout) {
        synchronized(getClass()) {
            return super.setAdsTimeout(adsTimeout);            
        }
    }
    
    public long readByIGrpOffs(JNIByteBuffer databuff, long lj_idxGrp, long lj_idxOffs) {
        synchronized(getClass()) {
            return super.readByIGrpOffs(databuff, lj_idxGrp, lj_idxOffs);            
        }
    }
    
    public long writeByIGrpOffs(JNIByteBuffer databuff, long lj_idxGrp, long lj_idxOffs) {
        synchronized(getClass()) {
            return super.writeByIGrpOffs(databuff, lj_idxGrp, lj_idxOffs);                        
        }
    }
    
    public long getHandleBySymbol(JNIByteBuffer hdlbuff, JNIByteBuffer symbuff) {
        synchronized(getClass()) {
            return super.getHandleBySymbol(hdlbuff, symbuff);                                    
        }        
    }
    
    public long addDeviceNotification(long lj_idxGrp, long lj_idxOffs, AdsNotificationAttrib attr, JNILong handle) {
        synchronized(getClass()) {
            return super.addDeviceNotification(lj_idxGrp, lj_idxOffs, attr, handle);                
        }
    }
    
    public long removeDeviceNotification(JNILong handle) {
        synchronized(getClass()) {
            return super.removeDeviceNotification(handle);                        
        }
    }

}
