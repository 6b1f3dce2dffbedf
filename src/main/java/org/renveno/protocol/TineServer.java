/*
 * Exposes the enclosing server's properties and methods as a TINE equipment module, so TINE
 * clients can read, write and call them. doStart launches a daemon TineThread that applies the
 * optional home directories as system properties, builds a GenericServer and then blocks inside
 * activate. GenericServer creates the GenericDevice list and a GenericEquipmentModule; the module
 * registers one handler per property, one per distinct method name, and a LastError property. An
 * incoming call reaches callGenericProperty or callGenericMethod, which finds the device, converts
 * TDataType input with getInput, and forwards through the device to readProperty, writeProperty or
 * execute. The result is written back with setOutput, and doStop shuts the factory down and
 * interrupts the thread.
 */
package org.renveno.protocol;

import de.desy.tine.dataUtils.TDataType;
import de.desy.tine.definitions.TAccess;
import de.desy.tine.server.devices.TDevice;
import de.desy.tine.server.devices.TDeviceList;
import de.desy.tine.server.equipment.TEquipmentBackgroundTask;
import de.desy.tine.server.equipment.TEquipmentModule;
import de.desy.tine.server.equipment.TEquipmentModuleFactory;
import de.desy.tine.server.properties.TPropertyDescription;
import de.desy.tine.server.properties.TPropertyHandler;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.logging.Level;

import org.renveno.BaseException;
import org.renveno.UnsupportedTypeException;
import org.renveno.data.DataException;
import org.renveno.data.DataTools;
import org.renveno.data.IOTools;
import org.renveno.data.Logger;
import org.renveno.reflection.Exposer;

/**
 * All configuration lives in plain fields set by the constructors and setters and read later on
 * TineThread, so changes made after doStart do not reach a running server.
 */
public class TineServer extends Server {
    
    /**
     * Created by doStart as a daemon thread, so it does not keep the JVM alive; doStop clears it
     * only when mTineServer was already set.
     */
    TineThread mThread = null;
    
    /**
     * Assigned on TineThread only after the GenericServer constructor has registered devices and
     * properties; until then it is null and doStop does nothing.
     */
    GenericServer mTineServer;
    
    /**
     * Passed to TEquipmentModuleFactory.setDebugLevel in activate; the shorter constructors pass
     * 0.
     */
    int mDebugLevel = 0;
    boolean mUseGlobalSync;
    String mFecName;
    String mSubsystem;
    String mContext;
    String mExpName;
    int mPortOffset;
    /**
     * Period handed to the background task that calls update on every device; the shorter
     * constructors pass 200.
     */
    int mBackgroundTaskInterval = 200;
    
    /**
     * Optional directories that TineThread turns into system properties before the TINE objects
     * are built; null leaves the property as it is.
     */
    String mTineHome = null;
    String mLogHome = null;
    String mHistoryHome = null;
    
    /**
     * Number of GenericDevice instances created; with 1 and the default export name there is a
     * single device called "Device_0".
     */
    int mNumDevices = 1;
    
    /**
     * Buffer length used for every string-mapped property, every method property and LastError,
     * replacing the size a property declares.
     */
    int EXPORTED_SIZE_STRING = 100;

    String convertBufferToString(byte[] buffer) {

        // Trimming removes the padding of a fixed-size buffer, so a 100-byte input holding "1,2"
        // becomes just "1,2" before callGenericMethod splits it.
        return DataTools.convertByteArrayToString(buffer).trim();
        
    }
    
    byte[] convertStringToBuffer(String str) {

        // Used for method results and string-mapped property values before they are put into the
        // output TDataType.
        return DataTools.convertStringToByteArray(str, true);
        
    }
    
    /**
     * Leaves context and subsystem at "DEFAULT" and the FEC name derived from exp_name, with port
     * offset 0, interval 200, debug level 0 and no global synchronization.
     */
    public TineServer(String exp_name) {
        
        this(null, null, exp_name, 0);
        
    }
    
    public TineServer(String exp_name, int port_offset) {
        
        this(null, null, exp_name, port_offset);
        
    }
    
    public TineServer(String context, String subsystem, String exp_name, int port_offset) {
        
        this(null, context, subsystem, exp_name, port_offset, 200, 0, false);
        
    }
    
    public TineServer(String fec_name, String context, String subsystem, String exp_name, int port_offset) {
        
        this(fec_name, context, subsystem, exp_name, port_offset, 200, 0, false);
        
    }
    
    public TineServer(String context, String subsystem, String exp_name, int port_offset, int background_task_interval, int debug_level, boolean use_global_sync) {

        this(null, context, subsystem, exp_name, port_offset, background_task_interval, debug_level, use_global_sync);
        
    }
    
    /**
     * Replaces each null argument with a default: with exp_name and fec_name both null the export
     * name becomes "Device" and the FEC name "FECDevice".
     */
    public TineServer(String fec_name, String context, String subsystem, String exp_name, int port_offset, int background_task_interval, int debug_level, boolean use_global_sync) {
        
        mContext = (context == null) ? "DEFAULT" : context;
        mSubsystem = (subsystem == null) ? "DEFAULT" : subsystem;
        mExpName  = (exp_name == null) ? "Device" : exp_name;
        
        // Derived after mExpName so that the default FEC name uses the already substituted export
        // name.
        mFecName = (fec_name == null) ? "FEC" + mExpName : fec_name; 
        mPortOffset = port_offset;
        mDebugLevel = debug_level;
        mUseGlobalSync = use_global_sync;
        mBackgroundTaskInterval = background_task_interval;
        
        setExportProperties(true);
        
    }
    
    @Override
    public String toString() {
        
        return "Tine Server";
        
    }
    
    /**
     * Read only inside TineThread.run, so it must be called before doStart to take effect; the
     * same holds for the two setters below.
     */
    public void setTineHome(String value) {
        
        mTineHome = value;
        
    } 
    
    public void setLogHome(String value) {
        
        mLogHome = value;
        
    } 
    
    public void setHistoryHome(String value) {
        
        mHistoryHome = value;
        
    } 
    
    @Override
    protected void doStart()  throws BaseException {
        
        // doStart returns as soon as the thread is started, so the server is not yet accepting
        // requests; readiness is logged later from activate.
        log("Initializing server");
        
        mThread = new TineThread();
        mThread.setName("Thread-" + toString());
        // A daemon thread lets the JVM exit even while activate is still blocked waiting.
        mThread.setDaemon(true);
        mThread.start();

    }
    
    @Override
    protected void doStop() {

            try {
                // When the thread has not yet built GenericServer, or failed to build it, nothing
                // is stopped and mThread is left running.
                if (mTineServer != null) {
                    // The factory is shut down before the thread is interrupted, because the
                    // thread may be held inside systemWait.
                    mTineServer.stop();
                    mThread.interrupt();
                    mThread = null;
                    mTineServer = null;
                }
            } catch(Exception ex) {
                log("Exception stopping the server - " + Logger.getExceptionDesc(ex));
            }
            
    }
    
    /**
     * Holds the exception from TineThread.run; doStart has already returned by then, so failures
     * surface only here and in the log.
     */
    private Exception mThreadException = null;
    
    class TineThread extends Thread {

        /**
         * The system properties are set before GenericServer is constructed so that they are in
         * place when the TINE objects are created.
         */
        public void run() {
            try {   
                if (mTineHome != null) {
                    // tine.home is set only when the directory contains cshosts.csv; otherwise the
                    // property is left unchanged.
                    if (IOTools.existPath(mTineHome + File.separator + "cshosts.csv")) {
                        System.setProperty("tine.home", mTineHome);
                    }
                }
                if (mLogHome != null) {
                    System.setProperty("log.home", mLogHome);
                }
                if (mHistoryHome != null) {
                    System.setProperty("history.home", mHistoryHome);
                }
                // Construction registers devices and handlers; activate then keeps this thread
                // until the factory wait ends.
                mTineServer = new GenericServer();
                mTineServer.activate();

            } catch (Exception ex) {
                log("Exception in running thread - " + Logger.getExceptionDesc(ex), Level.WARNING);
                mThreadException = ex;
            } finally {
                // Logged on normal return and after an exception alike.
                log("Exiting running thread");
            }
        }   
        
    }
    
    /**
     * Every device forwards to the same enclosing TineServer, so all devices share one backing
     * object; exceptions become null or false plus a stored message instead of propagating.
     */
    public class GenericDevice extends TDevice {
        
        /**
         * Text of this device's most recent failure; empty when nothing has failed since the last
         * read.
         */
        private String last_error = "";
        
        public GenericDevice(int newNumber) {
            super(newNumber);
        }
        
        public GenericDevice(String newName, int newNumber) {
            super(newName, newNumber);
        }
        
        /**
         * Read-and-clear: a second call returns "" unless another failure happened in between.
         */
        public String getLastError() {
            
            String ret = last_error;
            last_error = "";
            return ret;
            
        }
        
        /**
         * Returns null on any exception, which callGenericProperty turns into code 18; a property
         * whose value is itself null is reported the same way.
         */
        public Object getProperty(String property) {
        
            try {
                log("Read property: " + property, Level.FINER);
                Object ret = TineServer.this.readProperty(property);
                log("Finished reading property: " + property, Level.FINEST);
                return ret;
            } catch(Exception ex) {
                last_error = Logger.getExceptionDesc(ex);
                log("Exception reading property: " + property + " - " + Logger.getExceptionDesc(ex), Level.FINE);
                return null;
            }

        }
        
        /**
         * Returns false instead of throwing, which callGenericProperty turns into code 18.
         */
        public boolean setProperty(String property, Object value) {
        
            try {
                log("Write property : " + property, Level.FINER);
                TineServer.this.writeProperty(property, value);
                log("Finished writing property: " + property, Level.FINEST);
                return true;
            } catch(Exception ex) {
                last_error = Logger.getExceptionDesc(ex);
                log("Exception writing property: " + property + " - " + Logger.getExceptionDesc(ex), Level.FINE);
                return false;
            }
        
        }
        
        /**
         * A null result is replaced with "" so that a successful void call is told apart from a
         * failure, which returns null.
         */
        public Object execMethod(String method, Object[] pars) {
        
            try {
                log("Execute method: " + method, Level.FINER);
                Object ret = TineServer.this.execute(method, pars);
                if (ret == null) {
                    ret = "";
                }
                log("Finished executing method: " + method, Level.FINEST);
                return ret;
            } catch(Exception ex) {
                last_error = Logger.getExceptionDesc(ex);
                log("Exception executing method: " + method + " - " + Logger.getExceptionDesc(ex), Level.FINE);
                return null;
            } 
            
        }
        
        /**
         * Called for each device by the background task on every interval; it clears alarm 512 for
         * this device.
         */
        public void update() {
            clearAlarm(512);
        }
        
    }
    
    
    
    /**
     * Registers the devices and one handler per exported name; each handler routes back into
     * callGenericProperty, callGenericMethod or the LastError logic using myDeviceSet.
     */
    public class GenericEquipmentModule extends TEquipmentModule {

        /**
         * Filled after registration from the base class device list; handlers look up devices in
         * it by name.
         */
        TDeviceList myDeviceSet;
        
        private GenericDevice findDevice(String deviceName) {
            if (myDeviceSet == null) {
                return null;
            }
            return (GenericDevice) myDeviceSet.getDevice(deviceName);
        }
        
        /**
         * Devices are registered before properties, and the device list is read only after both,
         * so myDeviceSet reflects the registered devices.
         */
        public GenericEquipmentModule(String localName, GenericDevice[] devices) {
            super(localName);
            registerDevices(devices);
            registerProperties();
            myDeviceSet = super.getDeviceList();
        }
        
        public GenericEquipmentModule(GenericDevice[] devices) {
            registerDevices(devices);
            registerProperties();
            myDeviceSet = super.getDeviceList();
        }
   
        /**
         * Returns a completion code where 0 means success; checks run in order: unknown device 35,
         * null declared size 23, unknown property 54, then access-specific codes.
         */
        private int callGenericProperty(String propName, String devName, TDataType dout, TDataType din, TAccess devAccess) {
        
            int cc = 0;
           
            Exposer.Property p = getProperty(propName);
           
            GenericDevice device = (GenericDevice) (myDeviceSet.getDevice(devName));
            
            if (device == null) {
                return 35;
            }
            
            // For an unknown property the size becomes 1, so this check passes and the final else
            // returns 54.
            Integer size = p == null ? Integer.valueOf(1) : p.getSize();
            if (size == null) {
                return 23;
            }

            if (p != null) {
                
                // A write reads the input with the property's declared type and size; input that
                // cannot be read returns 54, a rejected write returns 18, and a write to a
                // non-writable property returns 76.
                if (devAccess.isWrite()) {
                    
                    if (p.isWriteAllowed()) {
                        Object value = getInput(din, p.getType(), p.getSize());
                        if (value != null) {
                            if (device.setProperty(propName, value)) {
                                cc = 0;
                            } else {
                                return 18;
                            }
                       } else {
                            return 54;
                       }
                    } else {
                        return 76;
                    }
                    
                } if (devAccess.isRead()) {
                    
                    // Also reached after a successful write, because this read test follows the
                    // write block instead of being its else branch; a read-write access therefore
                    // writes and then reads the value back into dout.
                    if (p.isReadAllowed()) {
                        Object ret = device.getProperty(propName);
                        if (ret != null) {
                            // setOutput returns the code from dout.putData, or 142 when the
                            // value's class cannot be sent.
                            cc = setOutput(dout, ret);
                        } else {
                            cc = 18;
                        }
                    } else {
                        cc = 76;
                    }
                }
                
            } else {
                cc = 54;
            }
            return cc;
            
        }
        
        /**
         * Methods are exposed as string properties: the argument list arrives as comma-separated
         * text and the result is sent back as text.
         */
        private int callGenericMethod(String methodName, String devName, TDataType dout, TDataType din, TAccess devAccess) {
        
            int cc = 0;
           
            GenericDevice device = (GenericDevice) (myDeviceSet.getDevice(devName));
            
            if (device == null) {
                return 35;
            }

            // Returns 54 when no method has this name and 35 when the device is unknown; a write
            // access returns 76.
            if (hasMethod(methodName)) {

                if (devAccess.isRead()) {

                    String[] pars = null;

                    // Input will be treated as an array of strings separated with commas
                    if (din != null) {
                        // A zero-size input leaves pars null, so the method is called with no
                        // parameters.
                        int size = din.getSizeInBytes();
                        byte[] input = new byte[size];
                        if (size > 0) {
                            if ((cc = din.getData(input)) != 0) {
                                return cc;
                            } 
                            String rec = convertBufferToString(input);
                            if (rec.length() != 0) {
                                // "1,2,3" gives {"1","2","3"}; the pieces are not trimmed, so "1,
                                // 2" gives {"1"," 2"}, and an all-blank buffer also leaves pars
                                // null.
                                pars = rec.split(",");
                            } 
                        }
                    }

                    Object ret = device.execMethod(methodName, pars);
                    if (ret != null) {
                        // The result is sent as text; an empty string, including the "" that
                        // execMethod substitutes for null, is answered with an empty putData.
                        String str = DataTools.toString(ret);
                        if (str != null && str.length() != 0) {
                            byte[] buf = convertStringToBuffer(str);
                            cc = dout.putData(buf);                     
                        } else {
                            cc = dout.putData();    // Nothing gets returned!                            
                        }  
                    } else {
                        // Null here only comes from an exception in execMethod, whose message is
                        // available through LastError.
                        cc = 18;
                    }

                } else {
                    cc = 76;
                }
            } else {
                cc = 54;
            }
            return cc;

        }
        
        /**
         * Dispatches on the exact runtime class: wrapper scalars become one-element arrays,
         * primitive or boxed arrays go through DataTools.convertClass, State uses the TINE state
         * conversion, and string-mapped classes are sent as bytes.
         */
        public int setOutput(TDataType dout, Object object) {
                        
            try {

                // getClass is called before any other check, so object must not be null.
                Class c = object.getClass();

                if ( c == Boolean.class || c == Boolean.TYPE ) {
                    return dout.putData(new boolean[]{((Boolean)object).booleanValue()});
                } else
                if ( c == Boolean[].class || c == boolean[].class ) {
                    // Boxed arrays such as Boolean[] are unboxed by DataTools.convertClass; a
                    // failed conversion is caught below and returns 142.
                    return dout.putData((boolean[])DataTools.convertClass(object, boolean[].class));
                } else

                if ( c == Byte.class || c == Byte.TYPE ) {
                    return dout.putData(new byte[]{((Byte)object).byteValue()});
                } else
                if ( c == Byte[].class || c == byte[].class ) {
                    return dout.putData((byte[])DataTools.convertClass(object, byte[].class));
                } else

                if ( c == Character.class || c == Character.TYPE ) {
                    return dout.putData(new char[]{((Character)object).charValue()});
                } else
                if ( c == Character[].class || c == char[].class ) {
                    return dout.putData((char[])DataTools.convertClass(object, char[].class));
                } else

                if ( c == Double.class || c == Double.TYPE ) {
                    return dout.putData(new double[]{((Double)object).doubleValue()});
                } else
                if ( c == Double[].class || c == double[].class ) {
                    return dout.putData((double[])DataTools.convertClass(object, double[].class));
                } else

                if ( c == Float.class || c == Float.TYPE ) {
                    return dout.putData(new float[]{((Float)object).floatValue()});
                } else
                if ( c == Float[].class || c == float[].class ) {
                    return dout.putData((float[])DataTools.convertClass(object, float[].class));
                } else

                if ( c == Short.class || c == Short.TYPE ) {
                    return dout.putData(new short[]{((Short)object).shortValue()});
                } else
                if ( c == Short[].class || c == short[].class ) {
                    return dout.putData((short[])DataTools.convertClass(object, short[].class));
                } else

                if ( c == Integer.class || c == Integer.TYPE ) {
                    return dout.putData(new int[]{((Integer)object).intValue()});
                } else
                if ( c == Integer[].class || c == int[].class ) {
                    return dout.putData((int[])DataTools.convertClass(object, int[].class));
                } else

                if ( c == Long.class || c == Long.TYPE ) {
                    return dout.putData(new long[]{((Long)object).longValue()});
                } else
                if ( c == Long[].class || c == long[].class ) {
                    return dout.putData((long[])DataTools.convertClass(object, long[].class));
                } else
                if ( org.renveno.ctrl.State.class.isAssignableFrom(c)) {
                    return dout.putData(TineClient.convertStateToTineState((org.renveno.ctrl.State)object));
                    
                } else {
                    // Classes with no branch above and no string mapping return 142.
                    if (! TineClient.isMappedToString(c)) {
                        return 142;
                    }
                    if (object == null) {
                        return dout.putData();
                    }
                    String str = DataTools.toString(object);
                    byte[] buf = convertStringToBuffer(str);
                    return dout.putData(buf);
                }

            }  catch (DataException.UnsupportedClassConversionException ex) {
                return 142;
            } 

        }
            
        /**
         * Scalars are read into a one-element array and returned boxed; arrays are allocated with
         * the declared size; any nonzero getData code yields null, which callGenericProperty
         * reports as 54.
         */
        public Object getInput(TDataType din, Class c, int size) {

            if ( c == Boolean.class || c == Boolean.TYPE ) {
                boolean[] aux = new boolean[1];
                if (din.getData(aux) != 0) {
                    return null;
                }
                return aux[0];
            } else
            if ( c == Boolean[].class || c == boolean[].class ) {
                // The array length comes from the declared property size, so an input of another
                // length depends on how getData handles the mismatch.
                boolean[] aux = new boolean[size];
                if (din.getData(aux) != 0) {
                    return null;
                }
                return aux;
            } else

            if ( c == Byte.class || c == Byte.TYPE ) {
                byte[] aux = new byte[1];
                if (din.getData(aux) != 0) {
                    return null;
                }
                return aux[0];
            } else
            if ( c == Byte[].class || c == byte[].class ) {
                byte[] aux = new byte[size];
                if (din.getData(aux) != 0) {
                    return null;
                }
                return aux;
            } else

            if ( c == Character.class || c == Character.TYPE ) {
                char[] aux = new char[1];
                if (din.getData(aux) != 0) {
                    return null;
                }
                return aux[0];   
            } else
            if ( c == Character[].class || c == char[].class ) {
                char[] aux = new char[size];
                if (din.getData(aux) != 0) {
                    return null;
                }
                return aux;
            } else

            if ( c == Double.class || c == Double.TYPE ) {
                double[] aux = new double[1];
                if (din.getData(aux) != 0) {
                    return null;
                }
                return aux[0]; 
            } else
            if ( c == Double[].class || c == double[].class ) {
                double[] aux = new double[size];
                if (din.getData(aux) != 0) {
                    return null;
                }
                return aux;
            } else

            if ( c == Float.class || c == Float.TYPE ) {
                float[] aux = new float[1];
                if (din.getData(aux) != 0) {
                    return null;
                }
                return aux[0]; 
            } else
            if ( c == Float[].class || c == float[].class ) {
                float[] aux = new float[size];
                if (din.getData(aux) != 0) {
                    return null;
                }
                return aux;
            } else

            if ( c == Short.class || c == Short.TYPE ) {
                short[] aux = new short[1];
                if (din.getData(aux) != 0) {
                    return null;
                }
                return aux[0];   
            } else
            if ( c == Short[].class || c == short[].class ) {
                short[] aux = new short[size];
                if (din.getData(aux) != 0) {
                    return null;
                }
                return aux;
            } else

            if ( c == Integer.class || c == Integer.TYPE ) {
                int[] aux = new int[1];
                if (din.getData(aux) != 0) {
                    return null;
                }
                return aux[0];
            } else
            if ( c == Integer[].class || c == int[].class ) {
                int[] aux = new int[size];
                if (din.getData(aux) != 0) {
                    return null;
                }
                return aux;
            } else

            if ( c == Long.class || c == Long.TYPE ) {
                long[] aux = new long[1];
                if (din.getData(aux) != 0) {
                    return null;
                }
                return aux[0];
            } else
            if ( c == Long[].class || c == long[].class ) {
                long[] aux = new long[size];
                if (din.getData(aux) != 0) {
                    return null;
                }
                return aux;                        
            } else
            if ( c == String[].class ) {
                // String arrays are read element by element through getData with the declared
                // size, unlike the single-string branch below.
                String[] aux = new String[size];
                if (din.getData(aux) != 0) {
                    return null;
                }
                return aux;
            } else
            if ( org.renveno.ctrl.State.class.isAssignableFrom(c)) {
                // A State travels as one int, matching convertJavaClassToTineFormat, and is
                // rebuilt with State.getState.
                int[] aux = new int[1];
                if (din.getData(aux) != 0) {
                    return null;
                }
                return org.renveno.ctrl.State.getState(aux[0]);
            } else {
                // Types that are neither handled above nor mapped to string cannot be read and
                // give null.
                if (! TineClient.isMappedToString(c)) {
                    return null;
                }
                // With no input at all a String property receives "", while other string-mapped
                // types receive null.
                if (din == null) {
                    if (c == String.class) {
                        return "";
                    } else {
                        return null;
                    }
                }
                // The buffer is sized to the whole incoming data and the decoded text is trimmed.
                byte[] aux = new byte[din.getSizeInBytes()]; 
                if (din.getData(aux) != 0) {
                    return null;
                }
                return convertBufferToString(aux);
            }

        }
            
        
        
        /**
         * Carries the exported name into each handler so that its call method can pass it to the
         * generic routines.
         */
        abstract class GenericPropertyHandler extends TPropertyHandler {
          
            protected String mPropertyName;
            
            GenericPropertyHandler(String property_name) {
                mPropertyName = property_name;
            }
            
        }
        
        /**
         * Registers in three phases: properties, then distinct method names, then LastError,
         * numbering ids from 1 upward in that order.
         */
        private void registerProperties() {

            // All properties of this module are exported under mExpName.
            setExportName(mExpName);
               
            int property_id = 0;
            
            Exposer.Property[] properties = getProperties();
            
            for (Exposer.Property property : properties) {
            
                // Incremented before the try block, so a property that fails to register still
                // uses an id: if the second of three fails, the third still gets 3.
                property_id++;
                
                try {

                    String property_name = property.getName();

                    // Throws UnsupportedTypeException for types with no format code; the catch
                    // below logs it and skips only that property.
                    short format = convertJavaClassToTineFormat(property.getType());

                    int size = property.getSize();
                    // String-mapped properties get a 100-element buffer instead of their declared
                    // size.
                    if (TineClient.isMappedToString(property.getType())) {
                        size = EXPORTED_SIZE_STRING;
                    }

                    short access_type = convertAccessTypeToTineAccessType(property.getAccessType());
                            
                    // Input and output descriptors share the same size and format.
                    TDataType dout = new TDataType(size, format);
                    TDataType din  = new TDataType(size, format);

                    TPropertyDescription property_des = new TPropertyDescription();

                    registerProperty(property_name, dout, din, access_type, property_des, property_id); 
                    
                    attachPropertyHandler(property_name, new GenericPropertyHandler(property_name) {
                        protected int call(String devName, TDataType dout, TDataType din, TAccess devAccess) {
                            return callGenericProperty(mPropertyName, devName, dout, din, devAccess);
                        }
                    
                    });
                    
                    log("Registered property: " + property_name, Level.INFO);
               
                } catch(Exception ex) {
                    log("Exception registering property: " + property.getName() + " - " + Logger.getExceptionDesc(ex), Level.WARNING);
                }
                
            }
          
            // Names already registered, so overloaded methods share a single property and call
            // execute by name.
            ArrayList included_methods = new ArrayList();
            
            Method[] methods = getMethods();
            
            for (Method method : methods) {
                
                String property_name = method.getName();
                
                // A repeated name is skipped without using an id.
                if (!included_methods.contains(property_name)) {
                    
                    property_id++;
                    
                    try {

                        // Every method uses the string format with a 100-element buffer, whatever
                        // its parameter and return types.
                        short format = convertJavaClassToTineFormat(String.class);

                        int size = 1;
                        size = EXPORTED_SIZE_STRING;

                        short access_type = 3; // Read/Write
                                
                        TDataType dout = new TDataType(size, format);
                        TDataType din  = new TDataType(size, format);

                        TPropertyDescription property_des = new TPropertyDescription();

                        registerProperty(property_name, dout, din, access_type, property_des, property_id); 
                        attachPropertyHandler(property_name, new GenericPropertyHandler(property_name) {
                            protected int call(String devName, TDataType dout, TDataType din, TAccess devAccess) {
                                return callGenericMethod(mPropertyName, devName, dout, din, devAccess);
                            }

                        });
                        
                        // Added only after registration succeeds, so a failed name is tried again
                        // if an overload with the same name follows.
                        included_methods.add(property_name);
                        
                        log("Registered method: " + property_name, Level.INFO);

                    } catch(Exception ex) {
                        log("Exception registering method: " + property_name + " - " + Logger.getExceptionDesc(ex), Level.WARNING);
                    }
                    
                }
            }
            
            {
                
                // Registered last, with the id after the final method id.
                String property_name = "LastError";

                try {

                    short format = convertJavaClassToTineFormat(String.class);

                    int size = EXPORTED_SIZE_STRING;
                            
                    // The access value 1 is the same value convertAccessTypeToTineAccessType
                    // returns for READ_ONLY.
                    registerProperty(property_name, new TDataType(EXPORTED_SIZE_STRING, format), new TDataType(EXPORTED_SIZE_STRING, format), (short) 1, new TPropertyDescription(), ++property_id); 

                    attachPropertyHandler(property_name, new GenericPropertyHandler(property_name) {
                            protected int call(String devName, TDataType dout, TDataType din, TAccess devAccess) {
                                // Writes are refused inside the handler as well, with code 76.
                                if (devAccess.isWrite()) {
                                    return 76;
                                }
                                GenericDevice device = (GenericDevice) (myDeviceSet.getDevice(devName));
                                if (device == null) {
                                    return 35;
                                }
                                // Reading clears the device's stored message, so each failure is
                                // reported once.
                                return setOutput(dout, device.getLastError());
                            }
                    });
                    
                    
                } catch(Exception ex) {
                    log("Exception registering property: " + property_name + " - " + Logger.getExceptionDesc(ex), Level.WARNING);
                }   
                
            }
            
        }
        
    }
    
    /**
     * Owns the device list, the equipment module, the background task and the factory; it is built
     * and activated on TineThread and released by stop.
     */
    public class GenericServer {
          
        private GenericEquipmentModule mEqpModule;
        private TEquipmentBackgroundTask mEqpBkgFcn;
        private TEquipmentModuleFactory mEqmFactory;
            
        /**
         * Raw list of GenericDevice shared with the background task, which casts each element
         * back.
         */
        private LinkedList mDeviceSet = new LinkedList();
                
        /**
         * Devices are created first because the module constructor registers the device array.
         */
        public GenericServer() {
               
            initializeDevices();
            initializeServer();

            mEqpModule.dumpProperties();
            mEqpModule.dumpDevices();

        }
          
        private void initializeDevices() {
             
            // Device i is named mExpName + "_" + i and numbered i, for example "Device_0".
            for (int i = 0; i < mNumDevices; i++) {
                mDeviceSet.add(new GenericDevice(mExpName + "_" + i, i));
            }
             
        }
          
        private void initializeServer() {
             
            // The empty array argument only gives toArray its element type; the list supplies the
            // contents.
            mEqpModule = new GenericEquipmentModule((GenericDevice[])mDeviceSet.toArray(new GenericDevice[0]));
              // The task calls update on each device every interval; it takes effect only once
              // activate adds it to the factory.
              mEqpBkgFcn = new TEquipmentBackgroundTask() {
               public void call() {
                   for (int i = 0; i < mDeviceSet.size(); i++) {
                       ((GenericDevice) mDeviceSet.get(i)).update();
                   }
               }
          };
              
          mEqpBkgFcn.setBackgroundTaskInterval(mBackgroundTaskInterval);
             
        } 

        /**
         * Configures the factory and must do so before systemInit, which receives the FEC name,
         * port offset and export name; systemWait then holds the calling thread.
         */
        public void activate() throws BaseException {

            mEqmFactory = mEqpModule.getTEqmFactory();
            mEqmFactory.setExitOnShutdown(false);
              
            if( mEqpBkgFcn != null ) {
                mEqmFactory.addEquipmentBackgroundTask(mEqpBkgFcn);
            }
              
            // Static call, so the debug level applies to the factory class as a whole, not only
            // this server.
            TEquipmentModuleFactory.setDebugLevel(mDebugLevel); 
            mEqmFactory.setUseGlobalSynchronization(mUseGlobalSync);
              
            mEqmFactory.setFecContext(mContext ); 
            mEqmFactory.setFecSubsystem(mSubsystem); 
            mEqmFactory.systemInit(mFecName, mPortOffset, mExpName); 
              
            log("Started server: ready to accept requests");
            
            // TineThread stays here, which is why the server runs on its own thread instead of
            // inside doStart.
            mEqmFactory.systemWait(-1L);
         
        }
          
        /**
         * Shuts down the factory once activate has set mEqmFactory; before that there is no factory
         * to shut down. doStop calls this once and then drops the reference.
         */
        public void stop() {
              
            // References are dropped before shutdown, so stop cannot be used to restart.
            mEqpModule = null;
            mEqpBkgFcn = null;
            // mEqmFactory is still null if stop runs after construction but before activate has
            // reached getTEqmFactory.
            if (mEqmFactory != null) {
                mEqmFactory.shutdown();
            }
            mEqmFactory = null;
              
        }
        
    }
    
    /**
     * A scalar and an array of the same element type share one format code; string-mapped classes
     * share the char code 4 and State shares the int code 3, matching how getInput and setOutput
     * move those values.
     */
    private static short convertJavaClassToTineFormat(Class c) throws UnsupportedTypeException {
    
        if ( c == Boolean.class || c == Boolean.TYPE ||
             c == Boolean[].class || c == boolean[].class) {
            return 33;
        }
        if ( c == Byte.class || c == Byte.TYPE ||
             c == Byte[].class || c == byte[].class ) {
            return 2;
        }
        if ( c == Character.class || c == Character.TYPE ||
             c == Character[].class || c == char[].class ) {
            return 4;
        }
        if ( c == Double.class || c == Double.TYPE ||
             c == Double[].class || c == double[].class ) {
            return 0;
        }
        if ( c == Float.class || c == Float.TYPE ||
             c == Float[].class || c == float[].class ) {
            return 5;
        }
        if ( c == Short.class || c == Short.TYPE ||
             c == Short[].class || c == short[].class ) {
            return 1;
        }
        if ( c == Integer.class || c == Integer.TYPE ||
             c == Integer[].class || c == int[].class ) {
            return 3;
        }
        if ( c == Long.class || c == Long.TYPE ||
             c == Long[].class || c == long[].class) {
            return 6;
        }
        // Checked after all primitive types, so those keep their own codes even if they are also
        // mapped to string.
        if ( TineClient.isMappedToString(c) ) {
            return 4;
        }
        if ( org.renveno.ctrl.State.class.isAssignableFrom(c) ) {
            return 3;
        }
        // Caught in registerProperties, where only the affected property is skipped.
        throw new UnsupportedTypeException(c.getSimpleName());
    
    }
    
    /**
     * Maps the three access kinds to 1, 2 and 3, the same numbers used directly for methods (3)
     * and LastError (1).
     */
    private static short convertAccessTypeToTineAccessType(Exposer.AccessType at) {
        
        switch(at) {
            case READ_ONLY:
                return 1;
            case WRITE_ONLY:
                return 2;
            case READ_WRITE:
                return 3;
        }
        // Returned for any enum constant not listed above.
        return -1;
        
    }
            
}
