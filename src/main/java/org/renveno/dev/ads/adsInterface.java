/*
 * Thin wrapper over the static AdsCallDllFunction calls of the Beckhoff ADS JNI library, bound to
 * one target address. openPort opens the library port and fills addr with a NetId and port. A
 * nonzero ads_port is the open state that every request method checks; while it is zero they
 * return ERR_ADS_PORT_NOT_OPEN instead of calling the library. Requests return the library's error
 * code, where 0 means success. Symbol access takes three requests: get a handle for the name, read
 * or write by that handle in GROUP_SYMBOLS, then release the handle.
 */
package org.renveno.dev.ads;

import de.beckhoff.jni.Convert;
import de.beckhoff.jni.JNIByteBuffer;
import de.beckhoff.jni.JNILong;
import de.beckhoff.jni.tcads.AdsCallDllFunction;
import de.beckhoff.jni.tcads.AdsDevName;
import de.beckhoff.jni.tcads.AdsNotificationAttrib;
import de.beckhoff.jni.tcads.AdsState;
import de.beckhoff.jni.tcads.AdsVersion;
import de.beckhoff.jni.tcads.AmsAddr;
import de.beckhoff.jni.tcads.CallbackListenerAdsState;

import org.renveno.data.Logger;

/**
 * Interface to the native AdsDLL used to connect to an ADS device.
 * The device is addressed by its NetId and port.
 */


public class adsInterface {
    // ----
    // Variables which describe the connection:
    private long ads_port = 0;
    /**
     * Target address passed to every request; it is allocated in the constructor so that it exists
     * before openPort fills it.
     */
    private AmsAddr addr = null;
    private long hUser = 0;
    private JNILong pNotification = null;
    // ----
    // message texts for errors
    public static final String ADS_ERROR_STR = "ADS error";
    // ************************************************************************
    // ADS error code
    // Target port not found.
    public static final int ERR_PORT_NOT_FOUND      = 0x0006;
    // Target machine not found.
    public static final int ERR_MACHINE_NOT_FOUND   = 0x0007;
    // Port not connected
    public static final int ERR_PORT_NOT_CONNECTED  = 0x000D;
    // Port disabled
    public static final int ERR_PORT_DISABLED       = 0x0012;
    // Port already  connected
    public static final int ERR_PORT_ALREADY_CONNECTED   = 0x0013;
    // Service not supported by server.
    public static final int ERR_SERVICE_NOT_SUPPORTED     = 0x0701;
    // invalid index group
    public static final int ERR_INVALID_INDEX_GROUP       = 0x0702;
    // invalid index offset
    public static final int ERR_INVALID_INDEX_OFFSET      = 0x0703;
    // reading/writing not permitted
    public static final int ERR_READ_WRITE_NOT_PERMITTED  = 0x0704;
    // parameter-size not correct
    public static final int ERR_BAD_PARAMETER_SIZE        = 0x0705;
    // invalid symbol name
    public static final int ERR_SYMBOL_VERSION_INVALID    = 0x0711;
    // Port not connected on client side.
    public static final int ERR_ADS_PORT_NOT_OPEN         = 0x0748;
    // Group not ready.
    public static final int ERR_GROUP_NOT_READY           = 0x4220;
    // Controller not enabled.
    public static final int ERR_CONTROLLER_NOT_ENABLED    = 0x4260;
    // Single step mode is active.
    public static final int ERR_SINGLE_STEP_MODE          = 0x4263;
    // Following error: too much difference between set position and actual position.
    public static final int ERR_FOLLOWING_ERROR_POS       = 0x4550;
    // Following error: velocity difference.
    public static final int ERR_FOLLOWING_ERROR_VEL       = 0x4551;
    
    // ************************************************************************
    public adsInterface() {
        // Both objects are created up front, so toString can read addr before openPort, though it
        // then shows the AmsAddr defaults.
        addr = new AmsAddr();
        pNotification = new JNILong();
    }
    
    // ************************************************************************
    public String toString() {
        return("ADS " + addr.getNetIdString() + ":" + addr.getPort());    
    }
        
    /**
     * Turns a known code into a short text. Every other code falls to the default, including
     * ERR_PORT_NOT_CONNECTED, which has no case; 0x000D, for example, gives "ADS error D" as
     * uppercase hex.
     */
    public static String getErrorDesc(int error) {
        switch (error) {
        case ERR_PORT_NOT_FOUND:
            return("target port not found");
        case ERR_MACHINE_NOT_FOUND:
            return("target machine not found");
        case ERR_PORT_DISABLED:
            return("port disabled");
        case ERR_PORT_ALREADY_CONNECTED:
            return("port already  connected");
        case ERR_SERVICE_NOT_SUPPORTED:
            return("service not supported");
        case ERR_INVALID_INDEX_GROUP:
            return("invalid index group");
        case ERR_INVALID_INDEX_OFFSET:
            return("invalid index offset");
        case ERR_READ_WRITE_NOT_PERMITTED:
            return("read/write not permitted");
        case ERR_BAD_PARAMETER_SIZE:
            return("bad parameter size");
        case ERR_SYMBOL_VERSION_INVALID:
            return("symbol invalid");
        case ERR_ADS_PORT_NOT_OPEN:
            return("ads port not open");

        case ERR_GROUP_NOT_READY:
            return("group not ready");
        case ERR_CONTROLLER_NOT_ENABLED:
            return("controller not enabled");
        case ERR_SINGLE_STEP_MODE:
            return("single step mode");
        case ERR_FOLLOWING_ERROR_POS:
            return("following error");
        case ERR_FOLLOWING_ERROR_VEL:
            return("velocity following error");
    
        default:
            return("ADS error " + String.format("%1X",error));
        }
    }
    
    /**
     * Opening happens only once: while ads_port is nonzero, a further call returns the existing
     * port and ignores net_id and port.
     */
    public long openPort(String net_id, int port) {
        if (ads_port == 0) {
            
            // ***** getting the adsDLL-version *****
            AdsVersion lAdsVersion = AdsCallDllFunction.adsGetDllVersion();
            // ***** opening a port to the ADS-server *****
            ads_port = AdsCallDllFunction.adsPortOpen();
            // A null or blank NetId selects the local address. If that lookup fails, the port just
            // opened is closed, ads_port is reset and 0 is returned, so the object stays closed.
            if (net_id == null || net_id.trim().length()==0) {
                // ***** get the local-adress of the ADS-server *****
                long err = AdsCallDllFunction.getLocalAddress(this.addr);
                if (err != 0) {
                    Logger.trace(this, "getLocalAddress() failed with " + err);
                    err = AdsCallDllFunction.adsPortClose();
                    ads_port = 0;
                    return 0;
                }
            } else {
                this.addr.setNetIdString(net_id);
            }
            // The port is set after the NetId branch so that it applies to both the explicit and
            // the local address.
            this.addr.mPort = port;
            Logger.trace(this, "Opened  (AdsVersion: " + new Integer(lAdsVersion.getVersion()) + "." + new Integer(lAdsVersion.getRevision()) + "." + lAdsVersion.getBuild() + ")");
        }
        return(ads_port);
    }
    // ************************************************************************
    
    public long closePort() {
        // ads_port is cleared even when adsPortClose reports an error, so the object counts as
        // closed either way and the method always returns 0.
        if (ads_port != 0) {
            long err = AdsCallDllFunction.adsPortClose();
            ads_port = 0;
            if (err != 0) {
                Logger.trace(this, "adsPortClose() failed with " + err);
            }
        }
        return(ads_port);
    }
    // ************************************************************************
    public boolean isOpen() {
        return(ads_port != 0);
    }    
    // ************************************************************************
    public long readState(AdsState adsStateBuff, AdsState devStateBuff) {
        long err = 0;
        // The caller's buffers are filled by the library only when the port is open; otherwise
        // they are left untouched and ERR_ADS_PORT_NOT_OPEN is returned.
        if (ads_port != 0) {
            err = AdsCallDllFunction.adsSyncReadStateReq(this.addr, adsStateBuff, devStateBuff);
        } else {
            err = ERR_ADS_PORT_NOT_OPEN;
        }
        return err;
    }


    public long readDeviceInfo(AdsDevName devName, AdsVersion adsVersion) {
        long err = 0;
        if (ads_port != 0) {
            err = AdsCallDllFunction.adsSyncReadDeviceInfoReq(this.addr, devName, adsVersion);
        } else {
            err = ERR_ADS_PORT_NOT_OPEN;
        }
        return err;    
    }

    public long writeControl(int adsState, int devState, JNIByteBuffer databuff) {
        long err = 0;
        if (ads_port != 0) {
            // Only databuff's used byte count is sent as the control payload.
            err = AdsCallDllFunction.adsSyncWriteControlReq(this.addr,adsState,devState,databuff.getUsedBytesCount(),databuff);
        } else {
            err = ERR_ADS_PORT_NOT_OPEN;
        }
        return err;    
    }
    
    public long setAdsTimeout(long adsTimeout) {
        long err = 0;
        if (ads_port != 0) {                   
            err = AdsCallDllFunction.adsSyncSetTimeout(adsTimeout);
        } else {
            err = ERR_ADS_PORT_NOT_OPEN;
        }
        return err;    
    }
    
    public long readByIGrpOffs(JNIByteBuffer databuff, long lj_idxGrp, long lj_idxOffs) {
        long err = 0;
        if (ads_port != 0) {
            // The read length is databuff's used byte count, so the buffer has to be sized to the
            // register before the call, for example 2 bytes for a short.
            err = AdsCallDllFunction.adsSyncReadReq(this.addr,lj_idxGrp,lj_idxOffs,databuff.getUsedBytesCount(),databuff);
        } else {
            err = ERR_ADS_PORT_NOT_OPEN;
        }
        return err;    
    }
    
    public long writeByIGrpOffs(JNIByteBuffer databuff, long lj_idxGrp, long lj_idxOffs) {
        long err = 0;
        if (ads_port != 0) {
            err = AdsCallDllFunction.adsSyncWriteReq(this.addr,lj_idxGrp,lj_idxOffs,databuff.getUsedBytesCount(),databuff);
        } else {
            err = ERR_ADS_PORT_NOT_OPEN;
        }
        return err;    
    }

    /**
     * A zero handle is rejected locally with ERR_SYMBOL_VERSION_INVALID. Any other handle is used
     * as the offset in group adsIndex.GROUP_SYMBOLS.
     */
    public long readByHandle(JNIByteBuffer databuff, long symHandle) {
        long err = 0;
        if (ads_port != 0) {
            // ***** the handle is used as offset in the symbol index group *****            
            if(symHandle != 0) {
                err = readByIGrpOffs(databuff, adsIndex.GROUP_SYMBOLS, symHandle);
            } else {
                err = ERR_SYMBOL_VERSION_INVALID;
            }
        } else {
            err = ERR_ADS_PORT_NOT_OPEN;
        }
        return err;    
    }

    /**
     * Mirrors readByHandle: a zero handle returns ERR_SYMBOL_VERSION_INVALID without any request
     * being sent.
     */
    public long writeByHandle(JNIByteBuffer databuff, long symHandle) {
        long err = 0;
        if (ads_port != 0) {
            // ***** the handle is used as offset in the symbol index group *****            
            if(symHandle !=0) {
                err = writeByIGrpOffs(databuff, adsIndex.GROUP_SYMBOLS, symHandle);
            } else {
                err = ERR_SYMBOL_VERSION_INVALID;
            }
        } else {
            err = ERR_ADS_PORT_NOT_OPEN;
        }
        return err;    
    }
    
    public long readBySymbol(JNIByteBuffer databuff, JNIByteBuffer symbuff) {
        // This four-byte buffer receives the handle that the target assigns to the symbol name.
        JNIByteBuffer hdlbuff = new JNIByteBuffer(4);
        long err = 0;
        long symHandle = 0;
        if (ads_port != 0) {

            // ***** getting the variable handle*****
            err = getHandleBySymbol(hdlbuff, symbuff);
            // Without a handle the method stops here. Otherwise the data is read by handle, and
            // the handle is then written to group 0xF006 to release it; the release result is
            // ignored, so the read's error code is the one returned.
            if(err != 0) {
                return(err);
            }
            // ***** reading the data on the given symbol-name (symbol-variable in the PLC)*****

            err = readByHandle(databuff, convertBufferToLong(hdlbuff));
            // ***** releasing the variable handle *****
            writeByIGrpOffs(hdlbuff, 0x0000F006, 0x0);
        } else {
            err = ERR_ADS_PORT_NOT_OPEN;

        }
        return err;    
    }
    
    public long writeBySymbol(JNIByteBuffer databuff, JNIByteBuffer symbuff) {
        JNIByteBuffer hdlbuff = new JNIByteBuffer(4);
        long err = 0;
        long symHandle = 0;
        if (ads_port != 0) {  
            // ***** getting the variable handle*****
            err = getHandleBySymbol(hdlbuff, symbuff);
            // Same sequence as readBySymbol: stop if no handle is obtained, otherwise write by
            // handle, release the handle and return the write's error code.
            if(err != 0) {
                return(err);
            }
            // ***** writing the data on the given symbol-name (symbol-variable in the PLC)*****
            err = writeByHandle(databuff, convertBufferToLong(hdlbuff));
            // ***** releasing the variable handle *****
            writeByIGrpOffs(hdlbuff, 0x0000F006, 0x0);
        } else {
            err = ERR_ADS_PORT_NOT_OPEN;
            
        }
        return err;    
    }
    
    public long getHandleBySymbol(JNIByteBuffer hdlbuff, JNIByteBuffer symbuff) {
             long err = 0;
             if (ads_port != 0) {             	
                 // Sends symbuff's bytes to group 0xF003, offset 0, as one read-write request and
                 // receives the handle into hdlbuff; the read length is hdlbuff's used byte count.
                 err = AdsCallDllFunction.adsSyncReadWriteReq(this.addr,0x0000F003,0x0,hdlbuff.getUsedBytesCount(),hdlbuff,symbuff.getUsedBytesCount(),symbuff);        
            } else {
                 err = ERR_ADS_PORT_NOT_OPEN;   
            }
                return err;                  
    }
    
    /**
     * The buffer's bytes are turned into an int by Convert.ByteArrToInt and widened to long, so a
     * handle with the top bit set becomes a negative long, which readByHandle still accepts as
     * nonzero.
     */
    public static long convertBufferToLong(JNIByteBuffer buf) {
        byte[] byteArr = new byte[4];
        byteArr = buf.getByteArray();
        return(Convert.ByteArrToInt(byteArr));
    }

    
    public long addDeviceNotification(long lj_idxGrp, long lj_idxOffs, AdsNotificationAttrib attr, JNILong handle) {
        long err = 0;
        if (ads_port != 0) {
            // The library stores the new notification's handle in handle, and
            // removeDeviceNotification needs that same object later to cancel it.
            err = AdsCallDllFunction.adsSyncAddDeviceNotificationReq(this.addr,lj_idxGrp,lj_idxOffs,attr,0,handle);   
        } else {
            err = ERR_ADS_PORT_NOT_OPEN;
        }
        return err;    
    }

    public long removeDeviceNotification(JNILong handle) {
        long err = 0;
        if (ads_port != 0) {
            err = AdsCallDllFunction.adsSyncDelDeviceNotificationReq(this.addr,handle);   
        } else {
            err = ERR_ADS_PORT_NOT_OPEN;
        }
        return err;    
    }

    
    
    /**
     * The listener is registered on the library's shared callback object; this does not check
     * whether the port is open.
     */
    public void addListenerCallback(CallbackListenerAdsState listener) {
        AdsCallDllFunction.getAdsCallbackObject().addListenerCallbackAdsState(listener);
    }

    public void removeListenerCallback(CallbackListenerAdsState listener) {
        AdsCallDllFunction.getAdsCallbackObject().removeListenerCallbackAdsState(listener);
    }




}
