package org.renveno.ctrl;

import java.awt.Window;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;

import org.renveno.BaseException;
import org.renveno.Disposable;
import org.renveno.ExternalException;
import org.renveno.MessageManager;
import org.renveno.ThreadInterruptedException;
import org.renveno.ThreadTools;
import org.renveno.ctrl.State.StateException;
import org.renveno.data.DataTools;
import org.renveno.data.IOTools;
import org.renveno.data.Logger;
import org.renveno.gui.GUITools;
import org.renveno.net.Exporter;
import org.renveno.net.SocketTools;
import org.renveno.net.TransportProtocol;
import org.renveno.reflection.Exposer;
import org.renveno.reflection.Proxy;
import org.renveno.task.Activity;
import org.renveno.task.ActivityManager;
import org.renveno.task.ActivityTask;
import org.renveno.task.Invoker;
import org.renveno.task.ScriptManager;

/**
 * Represents a sequencer for controlling a set of devices
 * 
 * A sequencer takes control over a set of devices and provides a consistent
 * interface for users in the form of a list of named methods. The sequencer can
 * periodically update its state. Sequencers can be controlled by different
 * means: , remotely (using scripts) or via a remote socket client.
 * 
 */
public abstract class Sequencer extends Exporter implements
        ScriptManager.ScriptListener, Device.DeviceListener,
        Motor.MotorListener, Motor.MotorMotionListener, Disposable {
    // List of classes instantiated and not disposed
    protected static final ArrayList<Sequencer> instances = new ArrayList<Sequencer>();

    // Constructor ---------------------------------------------------------------------------

    /**
     * Default constructor
     * 
     * @param name name of the Sequencer. This is the name to be used by the
     *            script commands. If the argument is null, the name of the
     *            implementation class of this instance is used
     * @param arguments list of optional arguments applied to the Sequencer
     */
    protected Sequencer(String name, String[] arguments) {
        super();

        // If no name is specified, assign the name of the implementation class.
        // If name is specified, look for any existing instance of a Sequencer with
        // this name
        if (name == null)
            name = this.getClass().getSimpleName();
        else {
            Sequencer sequencer = getByName(name);
            // Remove the former Sequencer with this name from the list of
            // instances, in order to allow reassigning its name to a new Sequencer
            if (sequencer != null)
                instances.remove(sequencer);
        }

        // Assign Sequencer member variables and store a reference to it for
        // later access
        this.mName = name;
        this.setLogger(new Logger());
        if (arguments == null)
            arguments = new String[0];
        this.mArguments = arguments;
        mInstantiated = true;
        instances.add((Sequencer) this);
    }

    public void setLoggerLevel(String logging_level) {
        setLoggerLevel(Level.parse(logging_level));
    }

    public void setLoggerLevel(Level logging_level) {
        super.setLogLevel(logging_level);
        getLogger().setLevel(logging_level);
    }

    // Public interface -------------------------------------------------------------------------

    public static interface SequencerListener {
        /**
         * Called upon registration in the sequencer
         */
        public void initialize();

        /**
         * Called upon sequencer's state change
         * 
         * @param state new state of the sequencer
         * @param former_state previous state of the sequencer
         * @param status new status (if status did not change, value is empty)
         */
        public void onStateChanged(State state, State former_state,
                String status);

        /**
         * Requests the listener to update it's display
         */
        public void update();

        /**
         * Requests the listener to clear it's display
         */
        public void clear();
    }

    // List of registered listeners to sequencer events
    private final ArrayList<SequencerListener> mListeners = new ArrayList<SequencerListener>();

    /**
     * Returns an array with all registered listeners
     */
    public SequencerListener[] getListeners() {
        synchronized (mListeners) {
            return mListeners.toArray(new SequencerListener[] {});
        }
    }

    /**
     * Adds a new listener of this Sequencer's events
     * 
     * @param listener listener to be added to the list
     */
    public void addListener(SequencerListener listener) {
        if (isDisposed())
            return;

        synchronized (mListeners) {
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }
    }

    /**
     * Removes the specified listener from the list
     * 
     * @param listener listener to be removed from the list
     */
    public void removeListener(SequencerListener listener) {
        if (isDisposed())
            return;

        synchronized (mListeners) {
            if (mListeners.contains(listener))
                mListeners.remove(listener);
        }
    }

    /**
     * Removes all listeners
     */
    public void removeAllListeners() {
        synchronized (mListeners) {
            mListeners.clear();
        }
    }

    // List of arguments given to the Sequencer (arguments may start with '-')
    private final String[] mArguments;

    /**
     * Returns the value of a specified property argument
     * 
     * @param name name of the property
     * @return value of the property or null if the property was not defined
     */
    public String getArgumentValue(String name) {
        for (String arg : mArguments) {
            if (arg.startsWith("-"))
                arg = arg.substring(1);
            String[] tokens = arg.split("=", 2);
            if (tokens.length == 2 && tokens[0].equals(name)) {
                String ret = tokens[1].trim();
                if (ret.length() > 0)
                    return ret;
            }
        }

        return null;
    }

    /**
     * Verifies if a specific argument was specified by the user
     * 
     * @param name argument name to check
     * @return true if the argument was defined on instantiation false otherwise
     */
    public boolean hasArgument(String name) {
        if (getArgumentValue(name) != null)
            return true;

        for (String arg : mArguments) {
            if (arg.startsWith("-"))
                arg = arg.substring(1);
            if (arg.equals(name))
                return true;
        }

        return false;
    }

    // **************************** Sequencer Name ****************************
    protected String mName;

    /**
     * Gets the standard name of the Sequencer
     */
    public final String getName() {
        return mName;
    }

    /**
     * Gets the Sequencer instance with the specified name
     * 
     * @param name name of the instance to be retrieved
     */
    public static Sequencer getByName(String name) {
        for (Sequencer ctr : instances.toArray(new Sequencer[0]))
            if (ctr.mName.equals(name))
                return ctr;
        return null;
    }

    // Checks if the Sequencer is running in simulation mode

    /**
     * Flag used to determine if the sequencer should be set in simulation mode
     */
    private boolean mSimulated = false;

    /**
     * @return true if the sequencer is running in simulation mode
     */
    public boolean isSimulated() {
        return mSimulated;
    }

    /**
     * Sets simulation mode flag to the specified value
     * 
     * @param value true if sequencer is simulated
     */
    protected void setSimulated(boolean value) {
        mSimulated = value;
    }

    // Sets automatic notification

    /**
     * Automatic notification of the listeners on each timer cycle
     */
    private boolean mAutoNotify = false;

    /**
     * Sets automatic notification to the specified value
     * 
     * @param value notification state
     */
    protected void setAutoNotify(boolean value) {
        mAutoNotify = value;
    }

    /**
     * @return true if notification is enabled
     */
    protected boolean isAutoNotify() {
        return mAutoNotify;
    }

    // Scripts and Sequencer output folders

    /**
     * Set to true to generate extensive reports in the form of text flies
     */
    private boolean mExtensiveReports = false;

    /**
     * Paths to search for script libraries
     */
    private String[] mScriptLibPath = { "." };

    /**
     * Path to store reports in the form of text files
     */
    private String mScriptOutputPath = null;

    protected void setScriptLibPath(String[] value) {
        mScriptLibPath = value;
    }

    protected void setScriptOutputPath(String value) {
        mScriptOutputPath = value;
    }

    protected String[] getScriptLibPath() {
        return mScriptLibPath;
    }

    protected void setExtensiveReports(boolean value) {
        mExtensiveReports = value;
    }

    protected boolean getExtensiveReports() {
        return mExtensiveReports;
    }

    /**
     * Creates a text folder in the sequencer output path
     */
    protected void onCreateDataFolder() {
    }

    /**
     * Creates a script text folder in the sequencer output path
     */
    protected void onCreateScriptFolder() {
    }

    // Disposes all resources created
    protected abstract void doDispose();

    @Override
    public synchronized void dispose() {
        if (isDisposed())
            return;

        try {
            setState(State.CLOSING);

            if (isExecutingTask())
                stopTask();

            synchronized (mListeners) {
                mListeners.clear();
            }

            doDispose();

            super.dispose();

            instances.remove(this);
        } catch (Exception ex) {
        }
    }

    public void waitDisposed() throws ThreadInterruptedException {
        while (!isDisposed())
            ThreadTools.sleep(1000);
    }

    // **************************** Initialize/Dispose ****************************

    /*
     * Indicates if the Sequencer has been created
     */
    private boolean mInstantiated = false;

    private boolean mIsBackground = false;

    /**
     * Defines if the sequencer is running in the background
     * 
     * @return true if running in background mode
     */
    public boolean isBackground() {
        return mIsBackground || GUITools.isHeadless();
    }

    // Sets the sequencer in background mode
    public void setBackground(boolean value) {
        mIsBackground = value;
    }

    /*
     * Indicates if the Message window should be opened on the initialization
     */
    private boolean mPopInitMessages = true;

    // Flag used to select the first initialization
    private boolean mFirstInitialization = true;

    // Initialize/Dispose devices
    public void initialize() {
        initialize(!isBackground());
    }

    /**
     * Initializes the Sequencer and starts it if the initialization succeeded
     * 
     * @param pop_init_messages if true a message window with initialization info is possibly opened
     * @see #onFirstInitializing()
     */
    public synchronized void initialize(boolean pop_init_messages) {
        mTaskFlags = 0;
        setTaskFlag(Sequencer.TASK_DISPLAY_EXCEPTION, pop_init_messages);
        mPopInitMessages = pop_init_messages;

        setState(State.INIT);

        boolean error_init = false;

        // Disable the base timer during initialization
        stopTimer();

        if (mSimulated)
            log("Simulation Mode", Level.WARNING);

        // Setup remote data port
        if (getExportPort() > 0 && mRemoteControlPort != getExportPort())
            try { setExportPort(0, TransportProtocol.DATAGRAM); } catch (BaseException ex) { }

        if (getExportPort() <= 0 && mRemoteControlPort > 0) {
            try {
                setExportPort(mRemoteControlPort,
                        TransportProtocol.DATAGRAM);
            } catch (BaseException ex) {
                onException(ex, true, pop_init_messages);
                error_init = true;
            }
        }

        // Hook called only on the first initialization
        if (mFirstInitialization) {
            onFirstInitializing();
            mFirstInitialization = false;
        }

        try {
            doInitialize();
        } catch (Exception e) {
            Exception ex = e;
            if (!(ex instanceof BaseException))
                ex = new ExternalException(ex);

            onException(ex, true, pop_init_messages);
            error_init = true;
        }

        if (error_init) {
            log("Initialization error", Level.WARNING);
            setState(State.FAULT);
        } else {
            log("Initialization OK", Level.FINE);
            setState(State.STARTING);
        }

        initializeListeners();

        startTimer();
        if (getState() == State.STARTING) {
            try {
                start();
            } catch (BaseException ex) {
                onException(ex, true, pop_init_messages);
            }
        }
    }

    /**
     * Initializes the Sequencer in an asynchronous thread
     * 
     * @see #initialize()
     */
    public void initializeAsync() {
        initializeAsync(!isBackground());
    }

    public void initializeAsync(final boolean pop_init_messages) {
        setState(State.INIT);

        Runnable task = new Runnable() {
            public void run() {
                try {
                    initialize(pop_init_messages);
                } catch (Exception ex) {
                    log(ex);
                }
            }
        };

        Invoker.Invoke(task, Invoker.Mode.async);
    }

    /**
     * Reinitializes asynchronously, after checking that the sequencer is initialized and not
     * executing a task
     * 
     * @throws BaseException
     */
    public synchronized void restart(boolean pop_init_messages)
            throws BaseException {
        getState().assertInitialized();
        assertNotExecutingTask();
        initializeAsync(pop_init_messages);
    }

    void onFirstInitializing() {
    }

    protected abstract void doInitialize() throws BaseException;

    // Public Methods

    /**
     * Returns the current name of the Sequencer
     */
    public String toString() {
        return getName();
    }

    // Timer Methods --------------------------------------------------------------------------

    protected int mTimerPeriod = 1000;

    private Timer mBaseTimer = null;

    /**
     * Stops the base timer
     */
    protected void stopTimer() {
        if (mBaseTimer != null) {
            mBaseTimer.cancel();
            mBaseTimer = null;
        }
    }

    /**
     * Start or reset the base timer to the specified period
     * 
     * @param period Timer period in milliseconds
     */
    protected void startTimer(int period) {
        mTimerPeriod = period;
        startTimer();
    }

    /**
     * Start or reset the base timer
     */
    protected void startTimer() {
        stopTimer();

        if (mBaseTimer != null)
            return;

        TimerTask task = null;

        task = new TimerTask() {
            public void run() {
                onBaseTimer();
            }
        };
        mBaseTimer = new Timer("Timer-" + getName() + " base timer", true);
        mBaseTimer.scheduleAtFixedRate(task, mTimerPeriod, mTimerPeriod);
    }

    protected long mTimerExecTime = 0;

    protected void onBaseTimer() {
        long start = System.currentTimeMillis();
        State st = getState();

        try {
            if (st.isStarted())
                onTimer();
        } catch (Exception e) {
            Exception ex = e;
            if (isDisposed())
                return;
            if (!(ex instanceof BaseException))
                ex = new ExternalException(ex);
            log("Exception in sequencer timer: "
                    + getExceptionDesc(ex), Level.WARNING);
        }

        // Update Listeners
        if (mAutoNotify) {
            try {
                if (st.isInitialized())
                    notifyListeners();
            } catch (Exception ex) {
            }
        }

        mTimerExecTime = System.currentTimeMillis() - start;
    }

    // Called periodically by the base timer while the sequencer is started
    protected abstract void onTimer() throws ThreadInterruptedException;

    // **************************** Devices ****************************

    /**
     * Specific devices instantiated
     */
    private Device[] mDeviceList = null;

    /**
     * Sets the list of Devices controlled by the Sequencer
     */
    public void setDevices(Device[] device_list) {
        if (device_list == null)
            device_list = new Device[0];
        this.mDeviceList = (Device[]) DataTools
                .removeArrayNullElements(device_list);

        if (isSimulated())
            for (Device d : this.mDeviceList)
                d.setSimulated(true);
    }

    /**
     * Returns the list of devices controlled by the Sequencer
     */
    public Device[] getDevices() {
        if (mDeviceList == null)
            return new Device[0];
        return mDeviceList;
    }

    /**
     * Returns all the Motors controlled by the Sequencer
     */
    public Motor[] getMotors() {
        ArrayList<Motor> motors = new ArrayList<Motor>();

        for (Device d : getDevices())
            if (d instanceof Motor)
                motors.add((Motor) d);

        return motors.toArray(new Motor[0]);
    }

    /**
     * Returns all the IOs controlled by the Sequencer
     */
    public IO[] getIOs() {
        ArrayList<IO> ios = new ArrayList<IO>();

        for (Device d : getDevices())
            if (d instanceof IO)
                ios.add((IO) d);

        return ios.toArray(new IO[0]);
    }

    /**
     * Disposes and destroys all the Devices
     */
    protected void disposeDevices() {
        if (mDeviceList != null)
            for (Device device : mDeviceList) {
                try {
                    if (device != null)
                        device.dispose();
                } catch (Exception ex) {
                }
            }

        mDeviceList = null;
    }

    /**
     * Initializes all Devices
     */
    protected boolean initializeDevices() {
        boolean ret = true;
        for (Device device : getDevices()) {
            try {
                if (mSimulated)
                    device.setSimulated(true);

                if (!device.isInitialized()) {
                    log("Initializing " + device.getName());
                    device.initialize();
                } else
                    log(device.getName() + " is already initialized", Level.FINE);
            } catch (Exception ex) {
                ret = false;
                onException(ex, true, mPopInitMessages);
            }
        }

        return ret;
    }

    /**
     * Register current Sequencer as a listener of all Device Events
     */
    protected void registerDeviceEvents() {
        for (Device device : getDevices())
            device.addListener(this);
    }

    /**
     * Unregister current Sequencer as a listener of all Device Events
     */
    protected void unregisterDeviceEvents() {
        for (Device device : getDevices())
            device.removeListener(this);
    }

    /**
     * Register current Sequencer as a listener of all Motor Events
     */
    protected void registerMotorEvents() {
        for (Motor motor : getMotors())
            motor.addMotorListener(this);
    }

    /**
     * Unregister current Sequencer as a listener of all Motor Events
     */
    protected void unregisterMotorEvents() {
        for (Motor motor : getMotors())
            motor.removeMotorListener(this);
    }

    /**
     * Register current Sequencer as a listener of all MotorMotion Events
     */
    protected void registerMotorMotionEvents() {
        for (Motor motor : getMotors())
            motor.addMotorMotionListener(this);
    }

    /**
     * Unregister current Sequencer as a listener of all MotorMotion Events
     */
    protected void unregisterMotorMotionEvents() {
        for (Motor motor : getMotors())
            motor.removeMotorMotionListener(this);
    }

    protected void resetCachedVariables() {
        for (Device device : getDevices())
            device.resetCachedVariables();
    }

    /* Ping all devices in multiple activity threads
     */
    class DevicePingTask extends Activity {

        Device mDevice = null;

        public DevicePingTask(Device device) {
            mDevice = device;
        }

        public Object run() throws BaseException {
            return mDevice.ping();
        }
    }

    /**
     * Pings all the devices and waits for their reply
     * All the checked devices will be updated and any passed exception will be handled by each device
     * @see Device#ping()
     * @throws ThreadInterruptedException if the command was terminated prematurely
     */
    protected void pingAllDevices()
            throws ThreadInterruptedException {
        pingDevices(false, false); // async and all devices
    }

    /**
     * Similar to pingAllDevices but ignores devices currently marked as online
     * @see #pingAllDevices()
     */
    protected void pingOfflineDevices()
            throws ThreadInterruptedException {
        pingDevices(false, true);
    }

    /**
     * Pings the devices and waits for their reply
     * 
     * @param sync if true devices are pinged in the calling thread, otherwise in separate activity
     *            threads
     * @param only_offline_devices if true it does not ping devices marked as being online
     * @see #pingAllDevices()
     */
    protected void pingDevices(boolean sync, boolean only_offline_devices)
            throws ThreadInterruptedException {
        if (sync) {
            // Synchronous device pinging (blocking)
            for (Device device : getDevices())
                if (!only_offline_devices || !device.isOnline())
                    device.ping();
        } else {
            // Asynchronous device pinging (one activity per device)
            ArrayList<DevicePingTask> ping_tasks = new ArrayList<DevicePingTask>();
            for (Device device : getDevices()) {
                if (!only_offline_devices || !device.isOnline()) {
                    DevicePingTask task = new DevicePingTask(device);
                    try {
                        task.start(device.getName() + " ping task", false);
                    } catch (BaseException ex) {
                    } // Ignore start()'s exception
                    ping_tasks.add(task);
                }
            }

            // Check tasks completion
            boolean all_quit = false;
            do {
                all_quit = true;
                for (DevicePingTask task : ping_tasks)
                    if (task.isRunning())
                        all_quit = false;
                ThreadTools.sleepWaitLoop();
            } while (!all_quit);
        }
    }

    /* Update all devices in multiple activity threads
     */
    class DeviceUpdateTask extends Activity {

        Device mDevice = null;

        public DeviceUpdateTask(Device device) {
            mDevice = device;
        }

        public Object run() throws BaseException {
            mDevice.update();
            return null;
        }
    }

    /**
     * Updates all the devices and waits for their replies
     * All the checked devices will be updated and any passed exception will be handled by each device
     * @see Device#update()
     * @throws ThreadInterruptedException if the command was terminated prematurely
     */
    protected void updateAllDevices()
            throws ThreadInterruptedException {
        updateDevices(false, false); // async mode and all devices
    }

    /**
     * Similar to updateAllDevices but ignores devices currently marked as offline
     * @see #updateAllDevices()
     */
    protected void updateOnlineDevices()
            throws ThreadInterruptedException {
        updateDevices(false, true);
    }

    /**
     * Updates the devices and waits for their replies
     * 
     * @param sync if true devices are updated in the calling thread, otherwise in separate
     *            activity threads
     * @param only_online_devices if true it does not update devices marked as being offline
     * @see #updateAllDevices()
     */
    protected void updateDevices(boolean sync, boolean only_online_devices)
            throws ThreadInterruptedException {
        if (sync) {
            // Synchronous device updating (blocking)
            for (Device device : getDevices())
                if (!only_online_devices || device.isOnline())
                    device.tryUpdate();
        } else {
            // Asynchronous device updating (one activity per device)
            ArrayList<DeviceUpdateTask> update_tasks = new ArrayList<DeviceUpdateTask>();
            for (Device device : getDevices()) {
                if (!only_online_devices || device.isOnline()) {
                    DeviceUpdateTask task = new DeviceUpdateTask(device);
                    try {
                        task.start(device.getName() + " update task", false);
                    } catch (BaseException ex) {
                    } // Ignore start()'s exception
                    update_tasks.add(task);
                }
            }

            // Check tasks completion
            boolean all_quit = false;
            do {
                all_quit = true;
                for (DeviceUpdateTask task : update_tasks)
                    if (task.isRunning())
                        all_quit = false;
                ThreadTools.sleepWaitLoop();
            } while (!all_quit);
        }
    }

    // -----------------------------------------------------------------------------------------------------

    // **************************** Devices CallBack reaction **************************
    // Devices CallBack

    /**
     * Function called when a Device Value begins to change
     * 
     * @param source Device whose Value changed
     * @param value new Value of the device
     * @param former_value former Value of the device
     */
    public void onDeviceValueChanging(Device source, Object value,
            Object former_value) throws BaseException {
    };

    /**
     * Function called when a Device Value is changed
     * 
     * @param source Device whose Value changed
     * @param value new Value of the device
     * @param former_value former Value of the device
     */
    public void onDeviceValueChanged(Device source, Object value,
            Object former_value) {
    };

    /**
     * Function called when a Device Status is changed
     * 
     * @param source Device whose state changed
     * @param state new State of the device
     */
    public void onDeviceChangedState(Device source, State state) {
    }

    /**
     * Function called when a Device Configuration is changed
     * 
     * @param source Device whose configuration changed
     */
    public void onDeviceConfigurationChanged(Device source) {
    }

    /**
     * Function called when a Device Configuration is saved
     * 
     * @param source Device whose configuration was saved
     */
    public void onDeviceConfigurationSaved(Device source) {
    }

    /**
     * Function called before a Motor begins a movement
     * 
     * @param source Motor whose position and status changed
     */
    public void onMoveStarting(Motor source, double destination,
            double current_position) throws BaseException {
    };

    /**
     * Function called after a Motor begins a movement
     * 
     * @param source Motor whose position and status changed
     */
    public void onMoveStarted(Motor source) {
    };

    /**
     * Function called after a Motor stops its movement motion
     * 
     * @param source Motor whose position and status changed
     * @param ex Exception generated
     */
    public void onMoveEnded(Motor source, Exception ex) {
    };

    /**
     * Function called before a Motor begins to reference
     * 
     * @param source Motor whose position and status changed
     */
    public void onReferencingStarting(Motor source, double current_position)
            throws BaseException {
    };

    /**
     * Function called after a Motor begins to reference
     * 
     * @param source Motor whose position and status changed
     */
    public void onReferencingStarted(Motor source) {
    };

    /**
     * Function called after a Motor stops its referencing motion
     * 
     * @param source Motor whose position and status changed
     * @param ex Exception generated
     */
    public void onReferencingEnded(Motor source, Exception ex) {
    };

    /**
     * Called after a motor reports a new position
     * 
     * @param source Motor whose position changed
     */
    public void onPositionChanged(Motor source, double position) {
    };

    // **************************** Sequencer State Operation **************************

    // ************************* Sequencer State *******************************

    private volatile State mState = State.UNKNOWN;

    /**
     * Gets the current state of the sequencer
     * 
     * @return current state
     */
    public State getState() {
        return mState;
    }

    /**
     * Changes the sequencer state to the specified value
     * 
     * @param state state to be set to the sequencer
     */
    public synchronized void setState(State state) {
        setState(state, getDefaultStatus(state));
    }

    private boolean mNotifyStateChange = true;

    /**
     * Changes the sequencer state to the specified value
     * 
     * @param state state to be set
     * @param notify_change if true generates a state change event
     * @see #setState(State)
     */
    private synchronized void setState(final State state, String status,
            boolean notify_change) {
        mNotifyStateChange = notify_change;
        setState(state, status);
        mNotifyStateChange = true;
    }

    /**
     * Changes the sequencer state to the specified value
     * 
     * @param state state to be set
     * @param notify_change if true generates a state change event
     * @see #setState(State)
     */
    private synchronized void setState(final State state, boolean notify_change) {
        mNotifyStateChange = notify_change;
        setState(state);
        mNotifyStateChange = true;
    }

    public synchronized void setState(final State state, String status) {
        if (mState != state) {
            if (mState.isError() && state != State.INIT
                    && state != State.CLOSING)
                return;

            if (mState == State.CLOSING)
                return;

            final State former_state = mState;
            mState = state;
            if (status != null)
                setStatus(status, false);
            log("State = " + mState.getDescription());

            if (mNotifyStateChange)
                triggerStateChange(mState, former_state, mStatus);

            // Actions taken on entering specific states (by state ID)
            switch (state.getID()) {
                case 101:
                    clearListeners();
                    break;
                case 110:
                    mScriptAdd = null;
                    break;
                case 112:
                    clearListeners();
                    break;
                case 116:
                    clearListeners();
                    break;
            }

            if (mInstantiated && mNotifyStateChange)
                notifyListeners();
        } else if (status != null)
            setStatus(status);
    }

    protected String getDefaultStatus(State state) {
        return state.getDescription();
    };

    protected String getDefaultStatus() {
        return getDefaultStatus(mState);
    };

    /**
     * Changes state description to the specified value
     */
    public void setDefaultStatus() {
        setStatus(getDefaultStatus());
    }

    private volatile String mStatus = "";

    public String getStatus() {
        return mStatus;
    }

    private boolean mNotifyStatusChange = true;

    private synchronized void setStatus(String status, boolean notify_change) {
        mNotifyStatusChange = notify_change;
        setStatus(status);
        mNotifyStatusChange = true;
    }

    public synchronized void setStatus(String status) {
        if (status != null && !mStatus.equals(status)) {
            mStatus = status;
            if (mStatus.length() > 0) {
                if (!mStatus.equals(getDefaultStatus(mState)))
                    log("Status = " + mStatus);
                if (mNotifyStatusChange)
                    triggerStateChange(mState, mState, mStatus);
            }
        }
    }

    protected void assertDeviceInstantiated(Device device)
            throws StateException {
        if (device == null)
            throw new StateException(MessageManager.getDeviceNotInstantiatedExceptionMsg());
    }

    protected void assertStateOK() throws StateException {
        State st = getState();

        if (!st.isNormal())
            throw new StateException(st);
    }

    protected void assertStateNotError() throws StateException {
        State st = getState();

        if (st.isError())
            throw new StateException(st);
    }

    protected void assertStarted() throws StateException {
        if (!getState().isStarted())
            throw new StateException(MessageManager.getNotStartedExceptionMsg());
    }
    
    protected void assertScriptNotRunning() throws StateException {
        if (isScriptRunning())
            throw new StateException(MessageManager.getScriptStillRunningExceptionMsg());
    }

    protected void assertScriptRunning() throws StateException {
        if (!isScriptRunning())
            throw new StateException(MessageManager.getNoScriptRunningExceptionMsg());
    }

    protected void assertActivityNotRunning() throws StateException {
        if (isActivityRunning())
            throw new StateException(MessageManager.getActivityStillRunningExceptionMsg());
    }

    protected void assertActivityRunning() throws StateException {
        if (!isActivityRunning())
            throw new StateException(MessageManager.getNoActivityRunningExceptionMsg());
    }

    protected void assertCanExecuteTask() throws StateException {
        State st = getState();

        assertScriptNotRunning();
        assertActivityNotRunning();

        boolean chaining_task = st == State.RUNNING
                && mAllowedThreadToExecuteChainedTask == Thread.currentThread();
        if (!(st == State.READY || st == State.STARTING || chaining_task))
            throw new StateException(st);
    }

    protected void assertNotExecutingTask() throws StateException {
        assertScriptNotRunning();
        assertActivityNotRunning();
    }

    protected void assertRemoteControlEnabled() throws StateException {
        if (!mRemoteControlEnabled)
            throw new StateException(MessageManager.getRemoteControlDisabledExceptionMsg());
    }

    // ************************* Script Remote Control ***********************

    private boolean mRemoteControlEnabled = false;

    private int mRemoteControlPort = -1;

    /**
     * @return true if remote control is enabled
     */
    public boolean isRemoteControlEnabled() {
        return mRemoteControlEnabled;
    }

    /**
     * Enables or disables remote control
     * 
     * @param enable true if remote control should be allowed
     */
    protected void setRemoteControlEnabled(boolean enable) {
        mRemoteControlEnabled = enable;
    }

    /**
     * Gets the Remote Control server Port
     * 
     * @return port number used for establishing the connection
     */
    public int getRemoteControlPort() {
        return mRemoteControlPort;
    }

    /**
     * Sets the port used for remote control
     * 
     * @param value port to be used for remote control
     */
    protected void setRemoteControlPort(int value) {
        mRemoteControlPort = value;
    }

    protected void assertRemoteCmdAllowed() throws StateException {
        if (!isRemoteCmdAllowed())
            throw new BadStateRemoteCommandDeniedException(getState());
    }

    public class BadStateRemoteCommandDeniedException extends StateException {
        public final State state;

        public BadStateRemoteCommandDeniedException(State state) {
            super(MessageManager.getRemoteCommandDeniedExceptionMsg() + ": "
                    + MessageManager.getInvalidStateExceptionMsg() + " = " + state.toString());
            this.state = state;
        }
    }

    public class BadHostRemoteCommandDeniedException extends StateException {
        public final SocketAddress origin;
        public final SocketAddress remote_host;

        public BadHostRemoteCommandDeniedException(SocketAddress origin,
                SocketAddress remote_host) {
            super(MessageManager.getRemoteCommandDeniedExceptionMsg()
                    + " ["
                    + origin.toString()
                    + "]: "
                    + MessageManager.getWrongRemoteHostExceptionMsg()
                    + " "
                    + remote_host.toString());
            this.origin = origin;
            this.remote_host = remote_host;
        }

        public BadHostRemoteCommandDeniedException(SocketAddress origin) {
            super(MessageManager.getRemoteCommandDeniedExceptionMsg()
                    + " ["
                    + ((InetSocketAddress) origin).getHostName()
                    + "]: "
                    + MessageManager.getRemoteHostNotSetExceptionMsg());
            this.origin = origin;
            this.remote_host = null;
        }
    }

    protected void assertRemoteHostAllowed(SocketAddress address)
            throws StateException {
        SocketAddress host = mRemoteHost;
        if (isScriptRunning())
            host = mScriptAdd;

        if (host == null)
            throw new BadHostRemoteCommandDeniedException(address);

        if (!host.equals(address))
            throw new BadHostRemoteCommandDeniedException(address, host);
    }

    public boolean isActivityRunning() {
        return mActivityRunning;
    }

    public boolean isScriptRunning() {
        return mScriptRunning;
    }

    protected String getScriptName() {
        return mScriptMng.getScript();
    }

    /**
     * Returns true if remote commands should be allowed
     */
    protected boolean isRemoteCmdAllowed() {
        State st = getState();
        return st == State.RUNNING && isScriptRunning()
                || st == State.REMOTE;
    }

    // **************************** Sequencer Operation **************************

    /**
     * Abstract method for starting the system
     */
    public abstract void start() throws BaseException;

    /**
     * Stops all devices in the devices list
     */
    public abstract void stop() throws BaseException;

    // *******************************************************************

    private String mFormerStatus = "";

    private synchronized void triggerStateChange(State state,
            State former_state, String status) {
        if (status == null)
            status = "";

        if (state != former_state
                || (status.length() > 0 && !status.equals(mFormerStatus))) {
            setListenersState(state, former_state, status);
            onStateChanged(mState, former_state, status);
        }

        mFormerStatus = status;
    }

    protected void onStateChanged(State state, State former_state, String status) {
    }

    // Exception Handling Methods -------------------------------------------------------------
    // *******************************************************************

    protected void onException(Exception ex) {
        onException(ex, false);
    }

    protected void onException(Exception ex, boolean severe) {
        onException(ex, severe, false);
    }

    protected void onException(Exception ex, boolean severe,
            boolean display_message) {
        onException((Object) this, ex, severe, display_message);
    }

    public void onException(Object origin, Exception ex) {
        onException(origin, ex, false);
    }

    public void onException(Object origin, Exception ex, boolean severe) {
        onException(origin, ex, severe, false);
    }

    public void onException(Object origin, Exception ex, boolean severe,
            boolean display_message) {
        Level lev = (severe ? Level.SEVERE : Level.WARNING);
        String title = (severe ? MessageManager.getSevereExceptionStr() : MessageManager.getExceptionStr());
        title += " - " + String.valueOf(origin);
        log(origin, ex, lev);
        if (display_message)
            showMessageBox(title, getExceptionDesc(ex));
    }

    /**
     * Returns the entire stack trace of the specified exception
     */
    public static String getExceptionDesc(Exception ex) {
        return Logger.getExceptionDesc(ex);
    }

    // Task Execution -----------------------------------------------------------------------------

    // Default flags for running tasks
    public static final long TASK_SYNC = 0x01;
    public static final long TASK_DISPLAY_EXCEPTION = 0x02;
    public static final long TASK_CHAINED = 0x04;
    public static final long TASK_REMOTE = 0x08;
    public static final long DEFAULT_TASK_FLAGS = 0;

    // Flags for the current task
    private long mTaskFlags = 0;

    /**
     * Sets all task flags to false
     */
    protected void resetTaskFlags() {
        mTaskFlags = 0;
    }

    /**
     * Sets one task flag to false
     * 
     * @param flag flag to be reset
     */
    protected void resetTaskFlag(long flag) {
        mTaskFlags &= ~flag;
    }

    /**
     * Sets one task flag to true
     * 
     * @param flag flag to be set
     */
    protected void setTaskFlag(long flag) {
        mTaskFlags |= flag;
    }

    /**
     * Sets one task flag to the specified value
     * 
     * @param flag flag to be set/reset
     * @param value
     */
    protected void setTaskFlag(long flag, boolean value) {
        if (value)
            setTaskFlag(flag);
        else
            resetTaskFlag(flag);
    }

    /**
     * Checks if the sequencer has the specified flag set true
     * 
     * @param flag Flag to check
     * @return true if flag is set or false otherwise
     */
    protected boolean hasTaskFlag(long flag) {
        return (mTaskFlags & flag) != 0;
    }

    // Returns the State of the Sequencer after running the last task
    private volatile Object mTaskOutput = null;

    // Returns the Exception generated by the last task
    private volatile BaseException mTaskException = null;

    // Returns the initiation timestamp of the task (right after state changed to running)
    private long mTaskInitTimestamp = 0;

    // Returns the finalization timestamp of the task (right after new state is set)
    private long mTaskEndTimestamp = 0;

    /**
     * Gets the final output of the task
     * 
     * @return result of the task
     */
    public Object getTaskOutput() {
        return mTaskOutput;
    }

    /**
     * Gets the final exception of the task
     * 
     * @return final task exception
     */
    public BaseException getTaskException() {
        return mTaskException;
    }

    /**
     * Gets the final output of the task in text format
     * 
     * @return result of the task
     */
    public String getTaskOutputStr() {
        if (mTaskOutput == null)
            return "";
        return String.valueOf(mTaskOutput);
    }

    /**
     * Gets the final exception of the task in text format
     * 
     * @return final task exception
     */
    public String getTaskExceptionStr() {
        if (mTaskException == null)
            return "";
        else if (mTaskException.getMessage() != null
                && mTaskException.getMessage().length() > 0)
            return mTaskException.getMessage();
        else
            return Logger.getExceptionDesc(mTaskException);
    }

    /**
     * @return the initiation timestamp of the task (right after state changed)
     */
    public long getTaskInitTimestamp() {
        return mTaskInitTimestamp;
    }

    /**
     * @return the finalization timestamp of the task (right after new state is set)
     */
    public long getTaskEndTimestamp() {
        return mTaskEndTimestamp;
    }

    protected void onTaskStarted(String task_name) throws BaseException {
    }

    /**
     * Generated after processing running task
     * 
     * @param task_name name of the task to be terminated
     * @param task_output returned value
     * @param ex exception generated by the task
     */
    protected void onTaskEnded(String task_name, Object task_output,
            BaseException ex) {
    }

    public long getTaskFlags() {
        return mTaskFlags;
    }

    // ************************* Task Stop Method *******************************

    /**
     * Terminates the current Sequencer task (script/activity)
     */
    protected void stopTask() {
        if (isScriptRunning())
            try {
                stopScript();
            } catch (Exception ex) {
            }

        if (isActivityRunning()) {
            try {
                stopActivity();
            } catch (Exception ex) {
            }
        }
    }

    // ************************* Task Status Handling *******************************

    /**
     * @return if any task is running
     */
    public boolean isExecutingTask() {
        return isScriptRunning() || isActivityRunning();
    }

    /**
     * @return the task description
     */
    public String getTaskName() {
        if (isScriptRunning())
            return "script " + getScriptName();

        if (isActivityRunning())
            return "activity " + getActivityName();

        return "";
    }

    /**
     * Used to indicate that the current Thread is allowed to execute a chained task during a script
     * run
     */
    private volatile Thread mAllowedThreadToExecuteChainedTask = null;

    /**
     * Allows the current Thread to execute a further task while this Sequencer is still in the
     * RUNNING state. This Thread is considered the ONLY Thread allowed to execute the next task.
     */
    protected void requestChainedTask() {
        mAllowedThreadToExecuteChainedTask = Thread.currentThread();
    }

    // ************************* Stand-Alone Activity Methods *******************************

    private volatile boolean mActivityRunning = false;

    /**
     * Executes an activity and returns the final generated task result
     * 
     * @param task task to be executed
     * @return value returned by the activity when finished (only for synchronous execution)
     * @throws BaseException generated by the task
     * @throws StateException if the sequencer could not run the function
     */
    public Object execActivity(ActivityTask task) throws BaseException {
        return execActivity(task, Sequencer.DEFAULT_TASK_FLAGS);
    }

    /**
     * @see #execActivity(String, ActivityTask, long, String) using default values for status and
     *      task_name
     */
    public Object execActivity(ActivityTask task, long task_flags)
            throws BaseException {
        return execActivity(task.toString(), task, task_flags);
    }

    /**
     * @see #execActivity(String, ActivityTask, long, String) using default values for status
     */
    public Object execActivity(String task_name, ActivityTask task)
            throws BaseException {
        return execActivity(task_name, task, Sequencer.DEFAULT_TASK_FLAGS);
    }

    /**
     * @see #execActivity(String, ActivityTask, long, String) using default values for status
     */
    public Object execActivity(String task_name, ActivityTask task,
            long task_flags)
            throws BaseException {
        return execActivity(task_name, task, task_flags, null);
    }

    /**
     * Executes an activity and returns the final generated task result
     * 
     * @param task_name description of the task to be executed
     * @param task task to be executed
     * @param task_flags additional flags
     * @return value returned by the activity when finished (only for synchronous execution)
     * @throws BaseException generated by the task
     * @throws StateException if the sequencer could not run the function
     */
    public Object execActivity(String task_name, ActivityTask task,
            long task_flags, String status) throws BaseException {
        boolean wait_end = false;

        synchronized (this) {
            assertCanExecuteTask();
            mAllowedThreadToExecuteChainedTask = null;
            mTaskFlags = task_flags;
            wait_end = hasTaskFlag(Sequencer.TASK_SYNC);

            String aux;
            if (wait_end)
                aux = "Executing synchronous activity: " + task_name;
            else
                aux = "Executing asynchronous activity: " + task_name;
            log(aux);
            if (status == null)
                status = aux;

            // Initialize task variables
            mTaskOutput = null;
            mTaskException = null;
            if (hasTaskFlag(Sequencer.TASK_CHAINED))
                requestChainedTask();

            mActivityRunning = true;
            setState(State.RUNNING, status);
        }

        // Trigger on start method
        mTaskInitTimestamp = System.currentTimeMillis();
        onTaskStarted(task_name);
        try {
            onTaskBeginning(task_name);
        } catch (Exception ex) {
        }

        // Initiate the actual activity
        mActivityMgr.start(task_name, task, wait_end);

        if (wait_end)
            return mActivityMgr.checkResult();
        else
            return null;
    }

    public void stopActivity() throws BaseException {
        if (mActivityMgr.isRunning())
            mActivityMgr.stop();
    }

    public Object checkActivityResult() throws BaseException {
        return mActivityMgr.checkResult();
    }

    public void setActivityResult(Object obj) {

    }

    public String getActivityName() {
        return mActivityMgr.getTaskName();
    }

    public ActivityTask getActivityTask() {
        return mActivityMgr.getTask();
    }

    private SequencerActivityManager mActivityMgr = new SequencerActivityManager();

    class SequencerActivityManager extends ActivityManager {

        @Override
        protected void onFinishedExecution() {
            super.onFinishedExecution();

            // Update exception
            mTaskOutput = mActivityMgr.getResult();
            if (requestedStop())
                mTaskException = new TaskStoppedException(getTaskName());
            else
                mTaskException = mActivityMgr.getBackgroundException();

            if (mTaskException != null) {
                if (mTaskException instanceof TaskStoppedException) {
                    Sequencer.this.log("Activity " + getTaskName() + " was stopped");
                } else {
                    Sequencer.this.onException(mTaskException, false, hasTaskFlag(TASK_DISPLAY_EXCEPTION));
                    Sequencer.this.log("Activity " + getTaskName() + " ended with exception: "
                            + getTaskExceptionStr());
                }
            } else
                Sequencer.this.log("Activity " + getTaskName() + " ended. Return value: "
                        + getTaskOutputStr());

            // Trigger activity end
            mActivityRunning = false;
            triggerTaskEnded(getTaskName());
        }
    }

    void onTaskBeginning(String task_name) {

    }

    void onTaskCompletion(String task_name) {

    }

    private void triggerTaskEnded(String task_name) {
        try {
            mTaskEndTimestamp = System.currentTimeMillis();
            onTaskCompletion(task_name);
        } catch (Exception ex) {
        }
        try {
            onTaskEnded(task_name, mTaskOutput, mTaskException);
        } catch (Exception ex) {
        }

        if (mAllowedThreadToExecuteChainedTask == null && !isExecutingTask()
                && getState() == State.RUNNING)
            setState(State.READY);
    }

    /**
     * Script Manager used for executing all calls to a script
     */
    private ScriptManager mScriptMng = null;

    /**
     * Reinstantiates the Script Manager, keeping its library path
     */
    public void resetScriptManager() throws BaseException {
        if (mScriptMng != null) {
            assertScriptNotRunning();
            String[] library_path = mScriptMng.getLibPath();
            mScriptMng = new ScriptManager(library_path);
        }
    }

    // Methods for running a Script (or function call)
    private volatile boolean mScriptRunning = false;

    /**
     * Executes a script and returns the value generated by it upon finalization
     * 
     * @param script_name script to be executed
     * @param script_arguments argument of the script separated by the ',' character
     * @return value returned by the script execution when finished
     * @throws BaseException generated by the script execution
     * @throws StateException if the sequencer could not run the script
     */
    public String execScript(String script_name, String script_arguments)
            throws BaseException {
        String[] args_arr = null;
        if (script_arguments != null && script_arguments.length() > 0)
            args_arr = script_arguments.split(",");
        return String.valueOf(execScript(script_name, DataTools.convertStringArrayToObjectArray(args_arr)));
    }

    /**
     * Executes a script and returns the value generated by it upon finalization
     * 
     * @param script_name script to be executed
     * @param script_arguments arguments of the script
     * @return value returned by the script execution when finished
     * @throws BaseException generated by the script execution
     * @throws StateException if the sequencer could not run the script
     */
    public Object execScript(String script_name, Object[] script_arguments)
            throws BaseException {
        return execScript(script_name, script_arguments, Sequencer.DEFAULT_TASK_FLAGS);
    }

    /**
     * Same as execScript (above) but with additional flags
     * @see #execScript(String, Object[])
     */
    public Object execScript(String script_name, Object[] script_arguments, long task_flags)
            throws BaseException {
        return execScript(script_name, script_arguments, task_flags, null);
    }

    /**
     * Same as execScript (above) but with additional flags and status
     * @see #execScript(String, Object[], long)
     */
    public Object execScript(String script_name, Object[] script_arguments, long task_flags, String status)
            throws BaseException {
        boolean wait_end = false;

        synchronized (this) {
            assertCanExecuteTask();
            String script_path = IOTools.getFullFolderName(script_name);
            if (mScriptMng == null || !mScriptMng.isInLibPath(script_path)) {
                String[] library_path = new String[mScriptLibPath.length + 1];
                library_path[0] = script_path;
                System.arraycopy(mScriptLibPath, 0, library_path, 1, mScriptLibPath.length);
                mScriptMng = new ScriptManager(library_path);
            }
            mAllowedThreadToExecuteChainedTask = null;
            mTaskFlags = task_flags;
            wait_end = hasTaskFlag(Sequencer.TASK_SYNC);

            String aux;
            if (wait_end)
                aux = "Executing synchronous script: " + script_name;
            else
                aux = "Executing asynchronous script: " + script_name;
            if (script_arguments != null)
                for (int i = 0; i < script_arguments.length; i++)
                    aux += " " + script_arguments[i];
            log(aux);
            if (status == null)
                status = aux;

            // Initialize script variables
            mTaskOutput = null;
            mTaskException = null;
            if (hasTaskFlag(Sequencer.TASK_CHAINED))
                requestChainedTask();

            mScriptRunning = true;
            setState(State.RUNNING, status);
        }

        if (wait_end)
            mScriptMng.setListener((ScriptManager.ScriptListener) null);
        else
            mScriptMng.setListener(this);

        // Trigger on start method
        mTaskInitTimestamp = System.currentTimeMillis();
        onTaskStarted(script_name);
        try {
            onTaskBeginning(script_name);
        } catch (Exception ex) {
        }

        try {
            Object parent = this;
            Object remote_interface_proxy = getRemoteInterfaceProxy();
            if (remote_interface_proxy != null)
                parent = remote_interface_proxy;
            mScriptMng.runScript(script_name, parent, script_arguments, wait_end);
        } catch (BaseException ex) {
            // Trigger script end
            mScriptRunning = false;
            onScriptEnded(mScriptMng.getScript(), null, ex);
            if (wait_end)
                throw ex;
            return null;
        }

        getScriptExecutionTime();

        if (wait_end) {
            if (mScriptRunning)
                onScriptEnded(mScriptMng.getScript(),
                        mScriptMng.getResult(),
                        mScriptMng.getBackgroundException());
            if (mTaskException != null)
                throw mTaskException;
            else
                return mTaskOutput;
        } else {
            return null;
        }
    }

    static class TaskStoppedException extends BaseException {
        TaskStoppedException(String script_name) {
            super(MessageManager.getTaskStoppedExceptionMsg());
        }
    }

    public void stopScript() throws BaseException {
        log("Stop script");
        assertScriptRunning();

        String script = mScriptMng.getScript();
        mScriptMng.stop();
        mScriptRunning = false;
        try {
            resetScriptManager();
        } catch (Exception ex) {
        }
        onScriptEnded(script, null, new TaskStoppedException(script));
    }

    private void onScriptEnded(String script, Object result, BaseException ex) {
        // Update exception
        mTaskOutput = result;
        mTaskException = ex;

        // Log the outcome
        if (ex != null) {
            if (ex instanceof TaskStoppedException) {
                log("Script " + script + " was stopped");
            } else {
                onException(ex, false, hasTaskFlag(TASK_DISPLAY_EXCEPTION));
                if (script != null && script.length() > 0)
                    log("Script " + script + " ended with exception: " + getTaskExceptionStr());
            }
        } else
            log("Script " + script + " ended. Return value: " + getTaskOutputStr());

        // Save the output to a file
        if (mScriptOutputPath != null && mExtensiveReports) {
            String filename;
            filename = mScriptOutputPath + File.separator
                    + DataTools.getCurTimeStr("yyyyMMdd_HHmmss_")
                    + IOTools.getShortFileName(script);
            try {
                if (ex != null)
                    IOTools.createFileFromString(filename + ".err", ex.toString());
                else if (getTaskOutputStr().length() > 0)
                    IOTools.createFileFromString(filename + ".out", getTaskOutputStr());
            } catch (Exception dex) {
            } // Don't make this exception influence on the script's return
        }

        // Trigger script end
        resetCachedVariables();
        mScriptRunning = false;
        triggerTaskEnded(script);
    }

    public void onScriptCallback(ScriptManager source, Object ret,
            BaseException e) {
        try {
            if (!isScriptRunning() || source != mScriptMng) {
                if (e != null)
                    log("Unhandled script callback: " + getExceptionDesc(e),
                            Level.FINE);
                else
                    log("Unhandled script callback: " + String.valueOf(ret), Level.FINE);
            } else {
                // Trigger script end
                if (mScriptMng.requestedStop())
                    e = new TaskStoppedException(mScriptMng.getScript());
                onScriptEnded(source.getScript(), ret, e);
            }
        } catch (Exception ex) {
            onException(ex, false, false);
        }
    }

    private String mCurScriptTimespan = "";

    public String getScriptExecutionTime() {
        if (isScriptRunning()) {
            long exec_time = mScriptMng.getScriptExecutionTime();
            if (exec_time == -1)
                mCurScriptTimespan = "";
            else
                mCurScriptTimespan = DataTools.getTimespanStr(exec_time);
        } else if (mState == State.READY) {
            return mCurScriptTimespan;
        } else {
            mCurScriptTimespan = "";
        }
        return mCurScriptTimespan;
    }

    private SocketAddress mRemoteHost = null;
    private SocketAddress mScriptAdd = null;

    public interface SequencerRemoteInterface {
        public void remctr() throws BaseException;

        public void release() throws BaseException;

        public void log(Level level, String msg) throws BaseException;

        public void msgbox(String msg) throws BaseException;

        public int optionbox(int options, String msg) throws BaseException;

        public String inputbox(int args, String msg) throws BaseException;

        public String path() throws BaseException;
    }

    @Override
    public String onExecuteMethod(String method, String[] pars,
            SocketAddress origin) throws BaseException {
        State st = getState();
        String ret = null;

        try {
            String pars_string = "";
            if (pars != null)
                for (String p : pars)
                    pars_string += " " + p;

            // Run validations on the current Remote command
            if (isScriptRunning()) {
                log("Script command: " + method + pars_string, Level.FINE);

                // The first local command during a script identifies the script host
                if (mScriptAdd == null && SocketTools.isLocalhost(origin)) {
                    log("Script host: " + SocketTools.getSocketString(origin));
                    mScriptAdd = origin;
                }

                if (method.equalsIgnoreCase("remctr"))
                    return ret;

                if (method.equalsIgnoreCase("release"))
                    return ret;
            } else {
                log("Remote command from " + SocketTools.getSocketString(origin) + ": "
                        + method + pars_string, Level.FINE);

                assertRemoteControlEnabled();

                if (method.equalsIgnoreCase("remctr")) {
                    if (st == State.REMOTE)
                        setState(State.READY);
                    if (getState() == State.READY) {
                        log("Remote host: " + SocketTools.getSocketString(origin), Level.WARNING);
                        mRemoteHost = origin;
                        setState(State.REMOTE);
                        return ret;
                    }
                } else if (method.equalsIgnoreCase("release")) {
                    if (st == State.REMOTE)
                        setState(State.READY);
                    return ret;
                }
            }

            // Run processing on the allowed Remote command
            assertRemoteCmdAllowed();
            assertRemoteHostAllowed(origin);

            if (method.equalsIgnoreCase("log")) {
                Level level = Level.parse((String) pars[0]);
                String log = (String) pars[1];
                if (st == State.REMOTE)
                    log(((InetSocketAddress) origin).getHostName(),
                            log, level);
                else
                    log("Script", log, level);
                return ret;
            }

            if (method.equalsIgnoreCase("msgbox")) {
                String title;
                if (st == State.REMOTE)
                    title = "Remote";
                else
                    title = "Script";
                String msg = "";
                if (pars != null && pars.length >= 1)
                    msg = pars[0];
                showMessageBox(title, msg);
                return ret;
            }

            if (method.equalsIgnoreCase("optionbox")) {
                String title;
                if (st == State.REMOTE)
                    title = "Remote";
                else
                    title = "Script";
                int type = Integer.valueOf(pars[0]);
                String msg = null;
                if (pars != null && pars.length >= 2)
                    msg = pars[1];
                Integer dlg_ret = showOptionBox(title, msg, type);
                return dlg_ret.toString();
            }

            if (method.equalsIgnoreCase("inputbox")) {
                String title;
                if (st == State.REMOTE)
                    title = "Remote";
                else
                    title = "Script";
                String msg = "";
                if (pars != null && pars.length >= 1)
                    msg = pars[0];
                String dlg_ret = showInputBox(title, msg);
                return dlg_ret;
            }

            if (method.equalsIgnoreCase("path")) {
                ret = mScriptOutputPath;
                return ret;
            }

            // Process other remote commands
            if (getObject() != null) {
                Object obj_ret = this.execute(method, pars);
                if (obj_ret == null)
                    return ret = null;

                // Convert to string
                ret = DataTools.convertClass(obj_ret, String.class).toString();
                return ret;
            } else {
                ret = onRemoteCommand(method, pars);
                return ret;
            }

        } catch (BaseException ex) {
            onException(ex, false, false);
            throw ex;
        } catch (Exception ex) {
            onException(ex, false, false);
            throw new ExternalException(ex);
        } finally {
            log("Finished processing command : " + method, Level.FINER);
        }
    }

    protected String onRemoteCommand(String cmd, String[] pars)
            throws BaseException {
        throw new BaseException("Not implemented");
    }

    protected void setRemoteInterface(Class interface_class) {
        mRemoteInterfaceProxy = null;

        if (interface_class == null)
            setInterface(null);
        else
            setInterface((Object) this, interface_class);
    }

    volatile Object mRemoteInterfaceProxy = null;

    private Object getRemoteInterfaceProxy() {
        Class interface_class = getInterface();

        if (mRemoteInterfaceProxy == null && interface_class != null && interface_class.isInterface()) {
            mRemoteInterfaceProxy = Proxy.newInstance(interface_class, new Proxy.ProxyListener() {
                public Object execute(Object instance, String method_name, Object[] args) throws Throwable {
                    log("Script command: " + method_name, Level.FINE);
                    try {
                        assertRemoteCmdAllowed();
                        return Sequencer.this.execute(method_name, args);
                    } catch (Exception ex) {
                        throw ex;
                    } finally {
                        log("Finished processing command : " + method_name, Level.FINER);
                    }
                }
            });
        }

        return mRemoteInterfaceProxy;
    }

    /**
     * Returns the Remote host name address, if the sequencer is remotely locked
     * 
     * @return remote host name, or empty if there is no associated remote host
     */
    public String getRemoteHost() {
        String remote_host = "";
        if (mState == State.REMOTE)
            remote_host = SocketTools.getSocketString(mRemoteHost);
        return remote_host;
    }

    @Override
    public String[] getMethodsSignature() {
        Exposer exposer = new Exposer(SequencerRemoteInterface.class);
        String[] sequencer_remote_interface_methods = exposer.getMethodsSignature();
        return DataTools.addArray(sequencer_remote_interface_methods, super.getMethodsSignature());
    }

    // Listeners Notification Methods -----------------------------------------------------------------

    Invoker.Mode mNotificationMode = Invoker.Mode.sync_if_event_loop;

    public void setNotificationMode(Invoker.Mode mode) {
        this.mNotificationMode = mode;
    }

    public void showMessageBox(String title, String msg) {
        showMessageBox(null, title, msg);
    }

    void showMessageBox(final Window window, final String title, final String msg) {
        if (getState() == State.CLOSING)
            return;

        if (isBackground())
            Logger.trace(this, "Refused message box (background mode): " + msg);
        else
            GUITools.showMessageBox(window, title, msg);
    }

    public int showOptionBox(String title, String msg, int type) {
        return showOptionBox(null, title, msg, type);
    }

    int showOptionBox(final Window window, final String title, final String msg, int type) {
        // 2 is returned as the cancel option when no dialog can be shown
        if (getState() == State.CLOSING)
            return 2;

        if (isBackground()) {
            Logger.trace(this, "Refused option box (background mode): " + msg);
            return 2;
        }

        return GUITools.showOptionBox(window, title, msg, type);
    }

    public String showInputBox(String title, String msg) {
        return showInputBox(null, title, msg);
    }

    String showInputBox(final Window window, final String title, final String msg) {
        if (getState() == State.CLOSING)
            return null;

        if (isBackground()) {
            Logger.trace(this, "Refused input box (background mode): " + msg);
            return null;
        }

        return GUITools.showInputBox(window, title, msg);
    }

    protected void initializeListeners() {
        if (getState() == State.CLOSING)
            return;

        for (final SequencerListener listener : getListeners()) {
            Runnable task = new Runnable() {
                public void run() {
                    listener.initialize();
                }
            };

            Invoker.Invoke(task, mNotificationMode);
        }
    }

    protected void setListenersState(final State state, final State former_state,
            final String status) {
        for (final SequencerListener listener : getListeners()) {
            Runnable task = new Runnable() {
                public void run() {
                    listener.onStateChanged(state, former_state, status);
                }
            };

            Invoker.Invoke(task, mNotificationMode);
        }
    }

    protected void updateListenersState() {
        State st = getState();
        setListenersState(st, st, getStatus());
    }

    protected void clearListeners() {
        for (final SequencerListener listener : getListeners()) {
            Runnable task = new Runnable() {
                public void run() {
                    listener.clear();
                }
            };

            Invoker.Invoke(task, mNotificationMode);
        }
    }

    private volatile Boolean mUpdateListenersPending = false;

    protected void notifyListeners() {
        if (mUpdateListenersPending)
            return;

        mUpdateListenersPending = true;

        Runnable task = new Runnable() {
            public void run() {
                _notifyListeners();
            }
        };

        Invoker.Invoke(task, mNotificationMode);
    }

    private void _notifyListeners() {
        mUpdateListenersPending = false;
        if (mState.isStarted())
            for (SequencerListener listener : getListeners())
                listener.update();
    }
}
