/*
 * Represents one ADS target, addressed by net ID and port, as a connectable device that reads and
 * writes raw bytes by index group and offset, reads and sets run states, and forwards
 * notifications to listeners. Connecting opens a port, checks reachability with a device-info read
 * and registers for callbacks. Data methods resolve an index's symbol on first use, make the
 * native call and pass the return code to assertReturnCode. Communication errors usually call
 * onCommunicationFailure before being rethrown.
 */
package org.renveno.dev.ads;

import de.beckhoff.jni.Convert;
import de.beckhoff.jni.JNIByteBuffer;
import de.beckhoff.jni.JNILong;
import de.beckhoff.jni.tcads.AdsDevName;
import de.beckhoff.jni.tcads.AdsNotificationAttrib;
import de.beckhoff.jni.tcads.AdsNotificationHeader;
import de.beckhoff.jni.tcads.AdsState;
import de.beckhoff.jni.tcads.AdsVersion;
import de.beckhoff.jni.tcads.AmsAddr;
import de.beckhoff.jni.tcads.CallbackListenerAdsState;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Level;

import org.renveno.BaseException;
import org.renveno.ThreadInterruptedException;
import org.renveno.ctrl.ConnectedDevice;
import org.renveno.ctrl.Device;
import org.renveno.data.DataTools;

public class adsDev extends ConnectedDevice implements CallbackListenerAdsState {
    // TODO : delist notifications on disconnect
    
    adsInterface ads=null;
        
    /**
     * Target address and port read by doConnect; configure changes them without touching a port
     * that is already open.
     */
    String mNetID=null;
    Integer mPort=null;
    /**
     * When true, doConnect creates an adsSyncInterface instead of a plain adsInterface.
     */
    private final boolean mSyncADSAccess;
    
    /**
     * Named port values a caller may pass as the port argument; this class hands mPort to openPort
     * unchanged.
     */
    public static final int PORT_LOG                    = 100;
    public static final int PORT_EVENT_LOGGER           = 110;
    public static final int PORT_IO                     = 300;
    public static final int PORT_ADDITIONAL_TASK_1      = 301;
    public static final int PORT_ADDITIONAL_TASK_2      = 302; 
    public static final int PORT_NC                     = 500;
    public static final int PORT_PLC_1                  = 801;
    public static final int PORT_PLC_2                  = 811;
    public static final int PORT_PLC_3                  = 821;
    public static final int PORT_PLC_4                  = 831;
    public static final int PORT_CAMSHAFT_CTR           = 900;
    public static final int PORT_SYSTEM_SERVICE         = 10000;
    public static final int PORT_SCOPE                  = 14000;
    
    public static final int ETHERCAT_STATE_INIT         = 1;
    public static final int ETHERCAT_STATE_PREOP        = 2;
    public static final int ETHERCAT_STATE_BOOT         = 3;
    public static final int ETHERCAT_STATE_SAFEOP       = 4;
    public static final int ETHERCAT_STATE_OP           = 8;
    
    
    /**
     * Codes 6, 7, 13 and 18 count as communication failures; assertReturnCode treats every other
     * nonzero code as a device-level error.
     */
    protected boolean isCommunicationErrorCode(long error) {
        switch((int)error) {
            case 6 :
            case 7 :
            case 13 :
            case 18 :
                return true;
            default:
                return false;
        }
    }
    
    
    /**
     * Non-static inner class, so it is created from an adsDev instance; the message is the code's
     * description, and the long code is narrowed to int.
     */
    public class adsException extends DeviceException {
        
        private int error;
        
        public adsException(long error) {
            super(adsInterface.getErrorDesc((int)error));
            this.error = (int)error;
        }
        
        
        public String getErrorDesc() {
            return adsInterface.getErrorDesc(error);
        }
        
        public int getError() {
            return error;
        }
        
    }
    
    
    /**
     * Fixed to code 1793, which assertReturnCode and _getState single out.
     */
    public class adsServiceNotSupportedException extends adsException {
        
        adsServiceNotSupportedException() {
            super(1793L);
        }
    }
    
    
    /**
     * Extends ConnectionFailureException rather than adsException, so callers can catch link
     * failures apart from device errors; the two have no common ADS base type.
     */
    public class adsCommunicationException extends ConnectionFailureException {
        
        private int error;
        
        public adsCommunicationException(long error){
            super( adsInterface.getErrorDesc((int)error));
            this.error = (int)error;
        }
        
        
        public String getErrorDesc() {
            return adsInterface.getErrorDesc(error);
        }
        
        public int getError() {
            return error;
        }
    }
    
    
    public adsDev(String name, String net_id, int port) {
        this(name, net_id, port, false);
    }
    
    /**
     * The sync flag is final and read on every connect; configure only stores the address and
     * opens nothing.
     */
    public adsDev(String name, String net_id, int port, boolean sync_ads_access) {
        super(name);
        mSyncADSAccess = sync_ads_access;

        configure(net_id, port);
    }
    
    
    public void configure(String net_id, int port) {
        mNetID = net_id;
        mPort = port;
    }
    
    
    //**************************************************************************
    // Device operations
    
    public int getPort() {
        return mPort;
    }
    
    
    /**
     * Zero returns quietly. The checks run in order: communication codes first, then 1793, then
     * any other code. For example, 7 becomes adsCommunicationException, 1793 becomes
     * adsServiceNotSupportedException and 1 becomes a plain adsException.
     */
    protected void assertReturnCode(long nErr) throws DeviceException {
        
        if( nErr==0)
            return;
        
        if( isCommunicationErrorCode(nErr) ) {
            throw new adsCommunicationException(nErr);
        }
        
        if( nErr == 1793L)
            throw new adsServiceNotSupportedException();
        
        throw new adsException(nErr);
    }
    
    
    /**
     * Symbols are resolved after the superclass initialization, and any failure is rewrapped as an
     * initialization error.
     */
    protected void doInitialize() throws DeviceInitializationException, ThreadInterruptedException {
        super.doInitialize();
        
        try {
            resolveChildrenSymbols();
        }
        catch(DeviceException ex) {
            throw new DeviceInitializationException(ex);
        }
    }
    
    
    /**
     * A new interface object is created on every connect. The device-info read serves as a
     * reachability check: a nonzero code throws before the timeout is set and before this object
     * is registered for callbacks.
     */
    protected synchronized void doConnect() throws DeviceException {
        
        if (mSyncADSAccess) {
            ads = new adsSyncInterface();
        } else {
            ads = new adsInterface();
        }
        
        ads.openPort(mNetID, mPort);
        
        if( ! ads.isOpen() )
            throw new OpenPortException("ADS", mNetID, mPort);
        
        long nErr = ads.readDeviceInfo(new AdsDevName(), new AdsVersion());
        assertReturnCode(nErr);
        
        ads.setAdsTimeout(getTimeout());
        ads.addListenerCallback(this);
    }
    
    
    public void resolveChildrenSymbols() throws DeviceException {
        
        for(Device dev: getChildren()) {
            resolveChildSymbol(dev);
        }
    }
    
    
    /**
     * Only the four adsIO child types carry an index, and any other child is skipped. A
     * BaseException from resolution is flattened into a DeviceException that keeps the message and
     * cause.
     */
    public void resolveChildSymbol(Device child) throws DeviceException {
        
        try {
            if( child instanceof adsIO.adsDO ) {
                resolveSymbol( ((adsIO.adsDO)child).getIndex() );
            }
            else if( child instanceof adsIO.adsDI ) {
                resolveSymbol( ((adsIO.adsDI)child).getIndex() );
            }
            else if( child instanceof adsIO.adsAO ) {
                resolveSymbol( ((adsIO.adsAO)child).getIndex() );
            }
            else if( child instanceof adsIO.adsAI ) {
                resolveSymbol( ((adsIO.adsAI)child).getIndex() );
            }
        }
        catch(BaseException ex) {
            throw new DeviceException(ex.getMessage(), ex.getCause());
        }
    }
    
    
    /**
     * Undefined or already resolved indexes are left alone, so repeated calls do no work. In
     * simulation, group and offset are set to fixed values without port access. Otherwise the
     * symbol is looked up through getIndexBySymbol, and the result's group and offset are copied
     * onto index.
     */
    void resolveSymbol(adsIndex index) throws DeviceException {
        
        try {
            if( ! index.isDefined() || index.isResolved() )
                return;
            
            if( isSimulated() ) {
                index.setGroup(65535);
                index.setOffset(1);
                return;
            } else {
                try {
                    adsIndex aux = getIndexBySymbol(index.getSymbol());
                    index.setGroup(aux.getGroup());
                    index.setOffset(aux.getOffset());
                }
                catch(Exception ex) {
                    throw new DeviceException("Error resolving symbol "+index.getSymbol(), ex);
                }
            }
        }
        catch(BaseException ex) {
            throw new DeviceException(ex.getMessage(), ex.getCause());
        }
    }
    
    
    /**
     * Errors while unregistering or closing are swallowed, and ads is cleared either way, so
     * _getState afterwards reports UNKNOWN without touching a port.
     */
    protected synchronized void doDisconnect() {
        
        try {
            if( ads!=null ) {
                ads.removeListenerCallback(this);
                ads.closePort();
            }
        }
        catch(Exception ex) {
            // ignore
        }
        ads=null;
    }
    
    
    protected void doPing() throws DeviceException {
        
        // Reconnects only when not simulated and the device is either offline or reports an ADS
        // state of UNKNOWN or OFFLINE. Because of short-circuiting, up to two separate state reads
        // happen here.
        if( ! isSimulated() && (!isOnline() || getAdsState() == org.renveno.ctrl.State.UNKNOWN || getAdsState() == org.renveno.ctrl.State.OFFLINE) ) {
            connect();
        }
    }
    
    
    public String getNetID() {
        return mNetID;
    }
    
    
    //**************************************************************************
    // ADS Device State Control
    
    public static final org.renveno.ctrl.State LOAD_CFG  = new org.renveno.ctrl.State("Load Cfg");
    public static final org.renveno.ctrl.State SAVE_CFG  = new org.renveno.ctrl.State("Save Cfg");
    public static final org.renveno.ctrl.State POWER_FAILURE = new org.renveno.ctrl.State("Power Failure", org.renveno.ctrl.State.StateLevel.ERROR);
    public static final org.renveno.ctrl.State POWER_GOOD = new org.renveno.ctrl.State("Power Good");
    
    /**
     * Maps the numeric ADS states 0 to 11 onto framework states, with 7 to 10 using this class's
     * own constants. A null buffer gives null; any other number is logged as a warning and
     * reported as UNKNOWN.
     */
    protected org.renveno.ctrl.State translateState(AdsState state) {
        
        if( state==null )
            return null;
        
        switch(state.getState()) {
            case 0:   return org.renveno.ctrl.State.INVALID;
            case 1:   return org.renveno.ctrl.State.STANDBY;
            case 2:   return org.renveno.ctrl.State.RESET;
            case 3:   return org.renveno.ctrl.State.INIT;
            case 4:   return org.renveno.ctrl.State.STARTED;
            case 5:   return org.renveno.ctrl.State.RUNNING;
            case 6:   return org.renveno.ctrl.State.STOPPED;
            case 7:   return SAVE_CFG;
            case 8:   return LOAD_CFG;
            case 9:   return POWER_FAILURE;
            case 10:  return POWER_GOOD;
            case 11:  return org.renveno.ctrl.State.FAULT;
            default:
                log("Unknown ADS state: "+state.getState(), Level.WARNING);
                return org.renveno.ctrl.State.UNKNOWN;
        }
    }
    
    
    /**
     * Reverse mapping by state ID for the states that can be written; for example, ID 110 yields 5
     * and ID 112 yields 6. Any ID not listed yields 0, the same as ID 301, so only a null state
     * returns null and skips the write.
     */
    protected Short translateState(org.renveno.ctrl.State state) {
        
        if( state==null )
            return null;
        
        switch(state.getID()) {
            case 101 : return (short) 3;
            case 109 : return (short) 1;
            case 110 : return (short) 5;
            case 111 : return (short) 4;
            case 112 : return (short) 6;
            case 115 : return (short) 2;
            case 300 : return (short) 11;
            case 301 : return (short) 0;
        }
        
        return (short) 0;
    }
    
    
    /**
     * One readState call fills both buffers, and ads_state chooses which one is translated. Code
     * 1793 is not logged and is reported as ON, a communication error calls onCommunicationFailure
     * and gives OFFLINE, and any other error gives UNKNOWN. No exception leaves this method.
     */
    private synchronized org.renveno.ctrl.State _getState(boolean ads_state) {
        
        if( ads==null )
            return org.renveno.ctrl.State.UNKNOWN;
        
        AdsState adsStateBuff = new AdsState();
        AdsState devStateBuff = new AdsState();
        
        long nErr = ads.readState(adsStateBuff,devStateBuff);
        
        try {
            if( nErr!=0 && nErr!=1793L ) {
                log("Error reading ADS state: "+nErr, Level.SEVERE);
            }
            
            assertReturnCode(nErr); // Throws exception
        }
        catch(adsCommunicationException ex) {
            onCommunicationFailure();
            return org.renveno.ctrl.State.OFFLINE;
        }
        catch(adsServiceNotSupportedException ex) {
            return org.renveno.ctrl.State.ON;
        }
        catch(Exception ex) {
            return org.renveno.ctrl.State.UNKNOWN;
        }
        
        if(ads_state) {
            return translateState(adsStateBuff);
        }
        else {
            return translateState(devStateBuff);
        }
    }
    
    
    public org.renveno.ctrl.State getAdsState() {
        return _getState(true);
    }
    
    
    public org.renveno.ctrl.State getDevState() {
        return _getState(false);
    }
    
    
    /**
     * Writes the translated value as the ADS state, with device state 0 and an empty data buffer.
     */
    public synchronized void setAdsState(org.renveno.ctrl.State state) throws DeviceException {
        assertConnected();
        
        try {
            Short value = translateState(state);
            
            if( value !=null ) {
                JNIByteBuffer databuff=new JNIByteBuffer(0);
                long nErr = ads.writeControl(value, 0, databuff);
                assertReturnCode(nErr); // Throws exception
            }
        }
        catch(adsCommunicationException ex) {
            onCommunicationFailure();
            throw ex;
        }
    }
    
    
    /**
     * Mirror of setAdsState: the ADS-state argument is 0 and the translated value goes into the
     * device state.
     */
    public synchronized void setDevState(org.renveno.ctrl.State state) throws DeviceException {
        assertConnected();
        
        try {
            Short value = translateState(state);
            
            if( value !=null ) {
                JNIByteBuffer databuff=new JNIByteBuffer(0);
                long nErr=ads.writeControl(0, value, databuff);
                assertReturnCode(nErr); // Throws exception
            }
        }
        catch(adsCommunicationException ex) {
            onCommunicationFailure();
            throw ex;
        }
    }
    
    
    public void startPLC() throws DeviceException {
        setAdsState(org.renveno.ctrl.State.RUNNING);
    }
    
    
    public void stopPLC() throws DeviceException {
        setAdsState(org.renveno.ctrl.State.STOPPED);
    }
    
    
    public void reset() throws DeviceException {
        setAdsState(org.renveno.ctrl.State.RESET);
    }
    
    
    //**************************************************************************
    // Device Operations
    
    public class DevInfo {
        String dev_name;
        Integer version;
        Integer revision;
        Integer build;
    }
    
    /**
     * In simulation, returns a DevInfo whose fields are all null.
     */
    public synchronized DevInfo getDevInfo() throws DeviceException {
        assertConnected();
        
        try {
            if( isSimulated() )
                return new DevInfo();
            
            AdsDevName devName = new AdsDevName();
            AdsVersion adsVersion = new AdsVersion();
            
            DevInfo ret = new DevInfo();
            
            long nErr = 0;
            
            nErr = ads.readDeviceInfo(devName, adsVersion);
            assertReturnCode(nErr); // Throws exception
            
            ret.dev_name = devName.getDevName();
            ret.version = new Integer(adsVersion.getVersion() );
            ret.revision = new Integer( adsVersion.getRevision() );
            ret.build = new Integer( adsVersion.getBuild() );
            
            return ret;
        }
        catch(adsCommunicationException ex) {
            onCommunicationFailure();
            throw ex;
        }
    }
    
    //**************************************************************************
    // IODevice Operations
    
    public static final int GROUP_MB_AREA = 0x00004020;
    
    /**
     * Simulation returns count zero bytes without resolving the symbol. Otherwise the index is
     * resolved before the read, so an index defined only by a symbol name works on its first use.
     */
    public synchronized byte[] read(adsIndex index, int count) throws DeviceException {
        assertConnected();
        
        if( isSimulated() )
            return new byte[count];
        
        resolveSymbol(index);
        try {
            JNIByteBuffer buffer = new JNIByteBuffer(count);
            
            long nErr = ads.readByIGrpOffs(buffer, index.getGroup(), index.getOffset());
            assertReturnCode(nErr); // Throws exception
            
            byte ret[] = buffer.getByteArray();
            return ret;
        }
        catch(adsCommunicationException ex) {
            onCommunicationFailure();
            throw ex;
        }
    }
    
    
    /**
     * The 4-byte buffer receives a handle, which becomes the argument of the returned adsIndex,
     * and the symbol is encoded with the platform default charset. A nonzero code is thrown as
     * adsException directly instead of through assertReturnCode, so communication codes here do
     * not call onCommunicationFailure.
     */
    public synchronized adsIndex getIndexBySymbol(String symbol) throws DeviceException {
        assertConnected();
        
        JNIByteBuffer hdlbuff = new JNIByteBuffer( 4 );
        
        byte[] btSymName = symbol.getBytes();
        JNIByteBuffer symbuff = new JNIByteBuffer(btSymName.length);
        symbuff.setByteArray(btSymName);
        
        long nErr = ads.getHandleBySymbol(hdlbuff, symbuff);
        if (nErr != 0)
            throw new adsException(nErr);
        
        return new adsIndex((int)adsInterface.convertBufferToLong( hdlbuff ) );
    }
    
    
    /**
     * Reads exactly one byte and returns it; in simulation this is 0.
     */
    public byte read(adsIndex index) throws DeviceException {
        byte arr[] = read(index, 1);
        return arr[0];
    }
    
    
    public short readShort(adsIndex index) throws DeviceException {
        byte[] arr = read(index, 2);
        short ret = Convert.ByteArrToShort(arr);
        return ret;
    }
    
    
    public int readInt(adsIndex index) throws DeviceException {
        byte[] arr = read(index, 4);
        int ret = Convert.ByteArrToInt(arr);
        return ret;
    }
    
    
    /**
     * Reinterprets the four bytes from readInt as IEEE 754 bits, so 0x3F800000 reads as 1.0f.
     */
    public float readFloat(adsIndex index) throws DeviceException {
        int i = readInt(index);
        return Float.intBitsToFloat(i);
    }
    
    
    /**
     * Both 8-byte reads leave the byte order to DataTools.
     */
    public long readLong(adsIndex index) throws DeviceException {
        byte[] arr = read(index, 8);
        return DataTools.convertByteArrayToLong(arr);
    }
    
    
    public double readDouble(adsIndex index) throws DeviceException {
        byte[] arr = read(index, 8);
        return DataTools.convertByteArrayToDouble(arr);
    }
    
    
    /**
     * Simulation discards the data without resolving the symbol. The buffer is sized from arr, so
     * exactly arr.length bytes are written.
     */
    public synchronized void write(adsIndex index, byte arr[]) throws DeviceException {
        assertConnected();
        
        if( isSimulated() )
            return;
        
        resolveSymbol(index);
        try {
            JNIByteBuffer buffer = new JNIByteBuffer(arr.length);
            buffer.setByteArray(arr);
            
            long nErr = ads.writeByIGrpOffs(buffer, index.getGroup(), index.getOffset());
            assertReturnCode(nErr); // Throws exception
        }
        catch(adsCommunicationException ex) {
            onCommunicationFailure();
            throw ex;
        }
    }
    
    
    public void write(adsIndex index, byte value) throws DeviceException {
        byte[] byteArr = new byte[1];
        byteArr[0] = value;
        
        write(index, byteArr);
    }
    
    
    public void writeShort(adsIndex index, short value) throws DeviceException {
        byte[] byteArr = new byte[2];
        byteArr = Convert.ShortToByteArr(value);
        
        write(index, byteArr);
    }
    
    
    public void writeInt(adsIndex index, int value) throws DeviceException {
        byte[] byteArr = new byte[4];
        byteArr = Convert.IntToByteArr(value);
        
        write(index, byteArr);
    }
    
    
    /**
     * Sends the float's raw bit pattern through writeInt, the inverse of readFloat; 1.0f goes out
     * as 0x3F800000.
     */
    public void writeFloat(adsIndex index, float value) throws DeviceException {
        int i = Float.floatToIntBits(value);
        writeInt(index,i);
    }
    
    
    public void writeLong(adsIndex index, long value) throws DeviceException {
        byte[] byteArr = DataTools.convertLongToByteArray(value);
        
        write(index, byteArr);
    }
    
    
    public void writeDouble(adsIndex index, double value) throws DeviceException {
        byte[] byteArr = DataTools.convertDoubleToByteArray(value);
        
        write(index, byteArr);
    }
    
    
    //**************************************************************************
    // Device Operations
    
    private final Hashtable<JNILong, NotifyInfo> mNotifyInfoTable 
            = new Hashtable<JNILong, NotifyInfo>();
    
    
    /**
     * Registration data per handle, stored in mNotifyInfoTable so that onEvent can find the
     * listener, index and byte count for an incoming notification.
     */
    class NotifyInfo {
        adsListener listener;
        adsIndex index;
        int byte_count;
        int cycle_time;
        int max_delay;
    }
    
    
    /**
     * cycle_time and max_delay are each multiplied by 10000, so cycle_time 10 sends 100000 as the
     * change filter. The table entry is added only after the device accepts the registration, and
     * the returned JNILong is the handle to pass to removeNotification. Communication errors are
     * logged and rethrown here without calling onCommunicationFailure.
     */
    public synchronized Object addNotification(adsIndex index, 
                                             int byte_count,
                                             int cycle_time,
                                             int max_delay,
                                             adsListener listener) throws DeviceException {
        assertConnected();
        
        try {
            NotifyInfo info = new NotifyInfo();
            info.byte_count = byte_count;
            info.cycle_time = cycle_time;
            info.max_delay = max_delay;
            info.index = index;
            info.listener = listener;
            
            JNILong pHNotification = new JNILong();
            AdsNotificationAttrib adsNotificationAttrib = new AdsNotificationAttrib();
            
            adsNotificationAttrib.setCbLength(byte_count);
            adsNotificationAttrib.setDwChangeFilter(cycle_time * 10000);
            adsNotificationAttrib.setNMaxDelay(max_delay * 10000);
            adsNotificationAttrib.setNTransMode(4);
            
            resolveSymbol(index);
            long nErr = ads.addDeviceNotification(index.getGroup(), index.getOffset(), adsNotificationAttrib, pHNotification);
            assertReturnCode(nErr); // Throws exception
            
            mNotifyInfoTable.put(pHNotification, info);
            
            return pHNotification;
        }
        catch(adsCommunicationException ex) {
                log("Error adding notification: "+ex.toString(), Level.SEVERE);
            throw ex;
        }
    }
    
    
    /**
     * The table entry is dropped before the device call, so the listener gets no further events
     * even if removal fails on the device. handle must be the JNILong returned by addNotification,
     * or the cast throws.
     */
    public synchronized void removeNotification(Object handle) throws DeviceException {
        assertConnected();
        
        try {
            mNotifyInfoTable.remove((JNILong)handle);
            
            long nErr = ads.removeDeviceNotification((JNILong) handle);
            assertReturnCode(nErr); // Throws exception
        }
        catch(adsCommunicationException ex) {
            log("Error removing notification: "+ex.toString(), Level.SEVERE);
            throw ex;
        }
    }
    
    
    /**
     * Handles are collected first and removed afterwards, so the table is not changed while its
     * keys are being enumerated. A null listener selects every registration. If one removal fails,
     * the handles after it stay registered both here and on the device.
     */
    public synchronized void removeAllNotifications(adsListener listener) throws DeviceException {
        assertConnected();
        
        try {
            ArrayList<JNILong> removed = new ArrayList<JNILong>();
            Enumeration cfg_keys = mNotifyInfoTable.keys();
            while( cfg_keys.hasMoreElements() ) {
                JNILong handler = (JNILong)cfg_keys.nextElement();
                NotifyInfo notify_info = mNotifyInfoTable.get(handler);
                
                // Ignore notifications of other listeners
                if( listener == null || (notify_info!=null && notify_info.listener==listener) ) {
                    removed.add(handler);
                }
            }
            
            for(JNILong handler: removed) {
                mNotifyInfoTable.remove(handler);
                long nErr = ads.removeDeviceNotification((JNILong)handler);
                assertReturnCode(nErr); // Throws exception
            }
        }
        catch(adsCommunicationException ex) {
            log("Error removing notification: "+ex.toString(), Level.SEVERE);
            throw ex;
        }
    }
    
    
    public synchronized void removeAllNotifications() throws DeviceException {
        removeAllNotifications(null);
    }
    
    
    /**
     * Events whose handle is not in the table are ignored. This method is not synchronized and
     * relies on Hashtable's per-call locking.
     */
    public void onEvent(AmsAddr pAddr, AdsNotificationHeader pNotification, long hUser) {
        
        try {
            Enumeration cfg_keys = mNotifyInfoTable.keys();
            while( cfg_keys.hasMoreElements() ) {
                JNILong handler = (JNILong)cfg_keys.nextElement();
                // Matches on the handle's numeric value, because the header carries a plain number
                // rather than the JNILong key, so the lookup is a linear scan; the first match is
                // delivered and the scan stops.
                if( handler.getLong() == pNotification.getHNotification() ) {
                    NotifyInfo notify_info = mNotifyInfoTable.get(handler);
                    notify_info.listener.onNotify( notify_info.index,
                                                   notify_info.byte_count,
                                                   pNotification.getData(),
                                                   pNotification.getNTimeStamp() );
                    break;
                }
            }
        }
        catch(Exception ex) {
            // Any failure, such as a registration with a null listener, is logged at FINER and
            // dropped, so no exception reaches the caller of onEvent.
            log(ex, Level.FINER);
        }
    }
    
    
    //**************************************************************************
    
    public interface adsListener   {
        
        /**
         * byte_count is the size requested at registration, index is the one passed to
         * addNotification, and timestamp comes from the notification header.
         */
        public void onNotify(adsIndex index, int byte_count, int data, long timestamp);
    }
    
}
