/*
 * Publishes the served object's exposed properties and methods as Channel Access process variables
 * on a server context built from the class name in mContextType. doStart calls initialize, which
 * creates the context with a ServerImpl registry and fills it with one PV per property and per
 * method, then runs the context on a daemon EpicsThread. A property PV reads and writes through
 * readProperty and writeProperty while holding a lock on the property. When mMonitorPeriod is
 * positive, it also starts its own polling thread that posts events. A method PV is a string PV: a
 * write runs the method and stores its outcome, and a later read returns that outcome with a
 * status, severity and timestamp. doStop interrupts the polling threads and destroys the context.
 */
package org.renveno.protocol;

import gov.aps.jca.CAException;
import gov.aps.jca.CAStatus;
import gov.aps.jca.CAStatusException;
import gov.aps.jca.JCALibrary;
import gov.aps.jca.cas.ProcessVariable;
import gov.aps.jca.cas.ProcessVariableAttachCallback;
import gov.aps.jca.cas.ProcessVariableEventCallback;
import gov.aps.jca.cas.ProcessVariableExistanceCallback;
import gov.aps.jca.cas.ProcessVariableExistanceCompletion;
import gov.aps.jca.cas.ProcessVariableReadCallback;
import gov.aps.jca.cas.ProcessVariableWriteCallback;
import gov.aps.jca.cas.ServerChannel;
import gov.aps.jca.cas.ServerContext;
import gov.aps.jca.dbr.DBR;
import gov.aps.jca.dbr.DBRFactory;
import gov.aps.jca.dbr.DBRType;
import gov.aps.jca.dbr.DBR_PRECISION_Double;
import gov.aps.jca.dbr.DBR_PRECISION_Float;
import gov.aps.jca.dbr.DBR_String;
import gov.aps.jca.dbr.DBR_TIME_LABELS_Enum;
import gov.aps.jca.dbr.DBR_TIME_String;
import gov.aps.jca.dbr.PRECISION;
import gov.aps.jca.dbr.STS;
import gov.aps.jca.dbr.Severity;
import gov.aps.jca.dbr.Status;
import gov.aps.jca.dbr.TimeStamp;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.renveno.BaseException;
import org.renveno.ExternalException;
import org.renveno.data.DataTools;
import org.renveno.data.Logger;
import org.renveno.reflection.Exposer;

/*
 * EPICS server protocol
 */
public class EpicsServer extends Server {
    /**
     * Runs the context's request loop. Set by doStart and cleared by doStop.
     */
    EpicsThread mThread = null;
    /**
     * Prefix for every PV name, joined to each member name by EpicsClient.getFullVariableName.
     */
    final String mServerName;
    private ServerContext mContext = null;
    /**
     * Fully qualified class name handed to JCALibrary.createServerContext. setContextType can
     * replace it before start.
     */
    String mContextType = "com.cosylab.epics.caj.cas.CAJServerContext";

    /**
     * Period of property monitoring in MS
     */
    int mMonitorPeriod = 0;

    /**
     * Monitor on change only
     */
    boolean mMonitorOnChange = true;

    /**
     * Polling threads of the property PVs, interrupted by doStop
     */
    private final ArrayList<Thread> mMonitorThreads = new ArrayList<Thread>();

    public EpicsServer(String server_name) {
        this(server_name, 0, true);
    }

    public EpicsServer(String server_name, int monitor_period, boolean monitor_on_change) {
        mServerName = server_name;
        mMonitorPeriod = monitor_period;
        mMonitorOnChange = monitor_on_change;
        setExportProperties(true);
    }

    @Override
    public String toString() {
        return "Epics Server";
    }

    private String getFullVariableName(String name) {
        return EpicsClient.getFullVariableName(mServerName, name);
    }

    /**
     * Exposes one property as a PV whose type, element count and access rights come from the
     * Exposer.Property given at construction.
     */
    protected class PropertyProcessVariable extends ProcessVariable implements Runnable {
        final Exposer.Property mProperty;
        String mPropertyName;
        DBRType mType;
        int mSize;
        int mDimentions;
        Exposer.AccessType mAccessType;
        int mPeriod = 1000;

        /**
         * The polling thread starts inside the constructor, so it can wake before registration
         * finishes; it does nothing until a client shows interest.
         */
        PropertyProcessVariable(String name, Exposer.Property property, ProcessVariableEventCallback eventCallback) throws BaseException {
            super(name, eventCallback);
            mProperty = property;
            mPropertyName = name;
            mType = EpicsClient.convertJavaClassToDBRType(property.getType());
            mSize = property.getSize();
            mAccessType = property.getAccessType();
            // Arrays get one dimension and scalars none; write passes this to getDBR to choose
            // scalar or array decoding.
            mDimentions = property.isArray() ? 1 : 0;
            if (mMonitorPeriod > 0) {
                Thread thread = new Thread(this, "Thread-" + getName() + " monitoring");
                thread.setDaemon(true);
                // Stored so doStop can interrupt it; threads are created only while mMonitorPeriod
                // is above zero.
                synchronized (mMonitorThreads) {
                    mMonitorThreads.add(thread);
                }
                thread.start();
            }
        }

        @Override
        public String getName() {
            return mPropertyName;
        }

        @Override
        public DBRType getType() {
            return mType;
        }

        public int getMaxDimension() {
            return mDimentions;
        }

        @Override
        public int getDimensionSize(int dimension) {
            // The dimension argument is ignored: every dimension reports the property's full size.
            return mProperty.getSize();
        }

        @Override
        public ServerChannel createChannel(int cid, int sid, String userName, String hostName) throws CAException {
            ServerChannel channel = super.createChannel(cid, sid, userName, hostName);
            return channel;
        }

        public CAStatus read(DBR dbr, ProcessVariableReadCallback readCallback) throws CAException {
            // A write-only property refuses reads before touching the object.
            if (mAccessType == Exposer.AccessType.WRITE_ONLY) return CAStatus.NORDACCESS;
            String property = mProperty.getName();
            try {
                log("Read PV: " + property, Level.FINER);
                Object ret;
                // Locking on the property serializes this read with client writes and with the
                // polling thread on the same property.
                synchronized (mProperty) {
                    ret = readProperty(property);
                }
                EpicsClient.putDBR(dbr, ret);
                log("Finished reading PV: : " + property, Level.FINEST);
                return CAStatus.NORMAL;
            } catch (Exception ex) {
                log("Exception reading PV: " + property + " - " + Logger.getExceptionDesc(ex), Level.FINE);
                // After a failed read, it still tries to fill the DBR with null, discarding any
                // second failure, and then answers GETFAIL.
                try {
                    EpicsClient.putDBR(dbr, null);
                } catch (Exception e) {
                }
                return CAStatus.GETFAIL;
            }
        }

        public CAStatus write(DBR dbr, ProcessVariableWriteCallback writeCallback) throws CAException {
            if (mAccessType == Exposer.AccessType.READ_ONLY) return CAStatus.NOWTACCESS;
            String property = mProperty.getName();
            try {
                log("Write PV : " + property, Level.FINER);
                // A conversion failure here is caught below like a write failure and answered with
                // PUTFAIL.
                Object obj = EpicsClient.getDBR(dbr, mDimentions == 0);
                synchronized (mProperty) {
                    writeProperty(property, obj);
                }
                log("Finished writing PV: " + property, Level.FINEST);
                return CAStatus.NORMAL;
            } catch (Exception ex) {
                log("Exception writing PV: " + property + " - " + Logger.getExceptionDesc(ex), Level.FINE);
                return CAStatus.PUTFAIL;
            }
        }

        /**
         * Last value seen by the polling thread, compared against each new read to detect a
         * change.
         */
        Object buffered_value = null;

        /**
         * Polls every mMonitorPeriod ms until interrupted. An interrupt during sleep returns at
         * once; an interrupt at any other point ends the loop at its next check.
         */
        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    Thread.sleep(mMonitorPeriod);
                } catch (InterruptedException ex) {
                    return;
                }

                // Polling reads the property only while the inherited interest flag is set, so a
                // PV without subscribers costs only the sleep.
                if (interest == true) {
                    String property = mProperty.getName();
                    // Default event mask, replaced by the alarm mask below when the read fails.
                    int mask = 3;
                    // A fresh DBR is built on every poll because the event callback receives it.
                    DBR dbr = EpicsServer.newDBR(this);
                    Object previous = buffered_value;
                    Object ret;
                    try {
                        synchronized (mProperty) {
                            ret = readProperty(property);
                        }
                        EpicsClient.putDBR(dbr, ret);
                    } catch (Exception ex) {
                        log("Exception in monitor thread of property: " + property + " - " + Logger.getExceptionDesc(ex));
                        ret = null;
                        try {
                            EpicsClient.putDBR(dbr, ret);
                        } catch (Exception e) {
                        }
                        // A failed read posts an alarm event carrying a null value and forgets the
                        // buffered value.
                        mask = 4;//DBE_ALARM
                        buffered_value = null;
                    }
                    // With mMonitorOnChange true, an event is posted only when DataTools.isEqual
                    // finds the new value differs from the previous one; with it false, every poll
                    // posts.
                    if (mMonitorOnChange == false || DataTools.isEqual(previous, ret) == false)
                        eventCallback.postEvent(mask, dbr);
                    buffered_value = ret;
                }
            }
        }
    }

    /**
     * Offsets added to a base DBRType value to select its TIME, GR or CTRL variant in newDBR.
     */
    private static final int DBR_TYPE_TIME = 14;
    private static final int DBR_TYPE_GR = 21;
    private static final int DBR_TYPE_CTRL = 28;

    /**
     * Builds a CTRL-variant DBR sized to the PV's first dimension, as used by the polling thread.
     */
    public static DBR newDBR(ProcessVariable processVariable) {
        int offset = DBR_TYPE_CTRL;
        int data_count = processVariable.getDimensionSize(0);
        DBRType type = processVariable.getType();
        return newDBR(type, data_count, offset);
    }

    /**
     * The switch works on the sum of the base type value and the variant offset. For example, ENUM
     * (3 per the case comments) with DBR_TYPE_CTRL gives 28 + 3 = 31 and yields
     * DBR_TIME_LABELS_Enum, while FLOAT with CTRL gives 30, which matches no case and goes to
     * DBRFactory.
     */
    public static DBR newDBR(DBRType data_type, int data_count, int dbr_type) {
        int typeValue = data_type.getValue() + dbr_type;
        Object o;
        switch (typeValue) {
            case DBR_TYPE_TIME + 2://DBRType.FLOAT
                o = new DBR_PRECISION_Float(data_count);
                break;
            case DBR_TYPE_TIME + 3://DBRType.ENUM
            case DBR_TYPE_GR + 3:
            case DBR_TYPE_CTRL + 3:
                o = new DBR_TIME_LABELS_Enum(data_count);
                break;
            case DBR_TYPE_TIME + 6://DBRType.DOUBLE
                o = new DBR_PRECISION_Double(data_count);
                break;
            default:
                // Every sum not listed above is mapped straight back to a DBRType and built by the
                // library factory.
                data_type = DBRType.forValue(typeValue);
                o = DBRFactory.create(data_type, data_count);
                break;
        }
        // Every DBR starts as INVALID severity with UDF status until putDBR fills it.
        // Precision-capable types also get precision -1.
        STS dbrSts = (STS) o;
        dbrSts.setSeverity(Severity.INVALID_ALARM);
        dbrSts.setStatus(Status.UDF_ALARM);
        if (((DBR) o).isPRECSION()) ((PRECISION) o).setPrecision((short) -1);
        return (DBR) o;
    }

    /**
     * Exposes one method as a string PV. A client runs it by writing argument strings and fetches
     * the outcome by reading.
     */
    protected class MethodProcessVariable extends ProcessVariable {
        Method mMethod;
        String mMethodName;
        /**
         * Outcome of the last write: the method's return value, or the exception it threw. It is
         * converted by DataTools.toString when read.
         */
        Object mRet = null;
        Exception mException = null;
        TimeStamp mTimestamp = null;
        Status mStatus = Status.NO_ALARM;
        Severity mSeverity = Severity.NO_ALARM;

        MethodProcessVariable(String name, Method method, ProcessVariableEventCallback eventCallback) {
            super(name, eventCallback);
            mMethod = method;
            mMethodName = name;
        }

        @Override
        public DBRType getType() {
            return DBRType.STRING;
        }

        public CAStatus read(DBR dbr, ProcessVariableReadCallback readCallback) throws CAException {
            DBR_TIME_String timeDBR = (DBR_TIME_String) dbr;
            // Before any successful call the timestamp is null and the result is null.
            timeDBR.setStatus(mStatus);
            timeDBR.setSeverity(mSeverity);
            timeDBR.setTimeStamp(mTimestamp);
            timeDBR.getStringValue()[0] = DataTools.toString(mRet);
            return CAStatus.NORMAL;
        }

        public CAStatus write(DBR dbr, ProcessVariableWriteCallback writeCallback) throws CAException {
            // State is reset first, so a rejected or failed call never leaves the previous result
            // readable.
            mRet = null;
            mTimestamp = null;
            mStatus = Status.WRITE_ACCESS_ALARM;

            DBR_String dbr_string = (DBR_String) dbr;
            // Only string DBRs are accepted. Any other type is answered with BADTYPE and leaves a
            // minor write-access alarm.
            if (dbr_string.getType().equals(getType()) == false) {
                mStatus = Status.WRITE_ACCESS_ALARM;
                mSeverity = Severity.MINOR_ALARM;
                return CAStatus.BADTYPE;
            }
            String method = mMethod.getName();
            try {
                log("Execute method: " + method, Level.FINER);
                String[] pars = dbr_string.getStringValue();
                // A single "__EMPTY__" element calls the method with no arguments; any other array
                // is passed as the argument list.
                if (pars.length == 1 && pars[0].equals("__EMPTY__")) mRet = execute(method);
                else mRet = execute(method, pars);
                mTimestamp = new TimeStamp();
                mStatus = Status.NO_ALARM;
                mSeverity = Severity.NO_ALARM;
                log("Finished executing method: " + method, Level.FINEST);
            } catch (Exception ex) {
                log("Exception executing method: " + method + " - " + Logger.getExceptionDesc(ex), Level.FINE);
                mRet = ex;
                mStatus = Status.WRITE_ALARM;
                mSeverity = Severity.MINOR_ALARM;
            }
            // The reply is NORMAL even when the method threw; failure shows only in the status and
            // severity of the next read.
            return CAStatus.NORMAL;
        }
    }

    /**
     * Registry the context queries to resolve PV names; each map access holds the map's lock
     * because the context calls in from its own threads.
     */
    public class ServerImpl implements gov.aps.jca.cas.Server {
        protected final Map pvs;

        public ServerImpl() {
            pvs = new HashMap();
        }

        public void registerProcessVaribale(String aliasName, ProcessVariable pv) {
            synchronized (pvs) {
                pvs.put(aliasName, pv);
            }
        }

        public void registerProcessVaribale(ProcessVariable pv) {
            registerProcessVaribale(pv.getName(), pv);
        }

        public ProcessVariable unregisterProcessVaribale(String aliasName) {
            ProcessVariable variable;
            synchronized (pvs) {
                variable = (ProcessVariable) pvs.remove(aliasName);
            }
            return variable;
        }

        // implementation of gov.aps.jca.cas.Server interface methods ...

        public ProcessVariable processVariableAttach(String aliasName, ProcessVariableEventCallback eventCallback, ProcessVariableAttachCallback asyncCompletionCallback) throws CAStatusException, IllegalArgumentException, IllegalStateException {

            ProcessVariable pv;
            synchronized (pvs) {
                pv = (ProcessVariable) pvs.get(aliasName);
                // An unregistered name is refused with NOSUPPORT.
                if (pv == null) {
                    throw new CAStatusException(CAStatus.NOSUPPORT, "Process variable does not exist");
                } else {
                    // only the first event callback is kept
                    if (pv.getEventCallback() == null)
                        pv.setEventCallback(eventCallback);
                }
            }
            return pv;
        }

        public ProcessVariableExistanceCompletion processVariableExistanceTest(String aliasName, InetSocketAddress clientAddress, ProcessVariableExistanceCallback asyncCompletionCallback) throws CAException, IllegalArgumentException, IllegalStateException {
            ProcessVariableExistanceCompletion completion;
            synchronized (pvs) {
                // A name counts as existing only if it is registered exactly as given, already
                // prefixed with the server name.
                completion = (pvs.containsKey(aliasName) ?
                        ProcessVariableExistanceCompletion.EXISTS_HERE :
                        ProcessVariableExistanceCompletion.DOES_NOT_EXIST_HERE);
            }
            return completion;
        }
    }

    public void setContextType(String type) {
        String class_name = EpicsClient.getContextClass(type);
        // An unrecognized type leaves the current context class unchanged.
        if (class_name == null) return;
        mContextType = class_name;
    }

    private void initialize() throws BaseException {
        try {
            JCALibrary jca = JCALibrary.getInstance();
            ServerImpl server = new ServerImpl();
            // The context must exist before PVs are registered because each PV is attached through
            // it later; any failure in this block surfaces as ExternalException.
            mContext = jca.createServerContext(mContextType, server);
            registerProcessVariables(server);
        } catch (Exception ex) {
            throw new ExternalException(ex);
        }
        // Reached only after a successful setup, so mContext is non-null here.
        log("Initializing: " + mContext.getVersion().getVersionString());
        mContext.printInfo();
        System.out.println();
    }

    private void registerProcessVariables(ServerImpl server) {
        //register properties
        Exposer.Property[] properties = getProperties();
        // A property that fails to become a PV is logged at WARNING and skipped, so the rest still
        // register.
        for (Exposer.Property property : properties) {
            String property_name = getFullVariableName(property.getName());
            try {
                // Created with no event callback; processVariableAttach supplies one when a client
                // first attaches.
                PropertyProcessVariable ppv = new PropertyProcessVariable(property_name, property, null);
                server.registerProcessVaribale(ppv);
                log("Registered PV: " + property_name, Level.INFO);
            } catch (Exception ex) {
                log("Exception registering PV: " + property_name + " - " + Logger.getExceptionDesc(ex), Level.WARNING);
            }
        }

        //register methods after properties, so a method replaces a property of the same name
        ArrayList included_methods = new ArrayList();
        Method[] methods = getMethods();
        for (Method method : methods) {
            String method_name = getFullVariableName(method.getName());
            if (included_methods.contains(method_name) == false) {
                try {
                    MethodProcessVariable mpv = new MethodProcessVariable(method_name, method, null);
                    server.registerProcessVaribale(mpv);
                    log("Registered PV: " + method_name, Level.INFO);
                } catch (Exception ex) {
                    log("Exception registering PV: " + method_name + " - " + Logger.getExceptionDesc(ex), Level.WARNING);
                }
            }
        }
    }

    @Override
    protected void doStart() throws BaseException {
        // initialize must finish first, since EpicsThread reads mContext as soon as it starts.
        initialize();

        mThread = new EpicsThread();
        mThread.setName("Thread-" + toString());
        mThread.setDaemon(true);
        mThread.start();
    }

    @Override
    protected void doStop() {
        // Polling threads are stopped first so none is mid-poll on a PV whose context is being
        // destroyed; the list is cleared for a later start.
        synchronized (mMonitorThreads) {
            for (Thread thread : mMonitorThreads) {
                thread.interrupt();
            }
            mMonitorThreads.clear();
        }
        try {
            if (mContext != null) {
                // Destroying the context is what releases the blocked run call in EpicsThread; the
                // interrupt below follows it.
                mContext.destroy();
                mContext = null;
            }

            if (mThread != null) {
                mThread.interrupt();
                mThread = null;
            }
        } catch (Exception ex) {
            log("Exception stopping the server - " + Logger.getExceptionDesc(ex));
        }
    }

    private Exception mThreadException = null;

    class EpicsThread extends Thread {
        @Override
        public void run() {
            try {
                log("Started server: ready to accept requests");
                // Blocks serving requests; an exception ends the thread after being logged and
                // stored in mThreadException.
                mContext.run(0);
            } catch (Exception ex) {
                log("Exception in running thread - " + Logger.getExceptionDesc(ex));
                mThreadException = ex;
            } finally {
                log("Exiting running thread");
            }
        }
    }
}
