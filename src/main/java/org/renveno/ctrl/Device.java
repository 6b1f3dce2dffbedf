/*
 * Models a controllable device with a lifecycle (created, initialized, disposed), a static name
 * registry through which parent and child relations are found, a per-device configuration table
 * that can be persisted to an XML file, a time-limited variable cache, and polling helpers for
 * busy/ready waits and timed auto-updates. The constructor builds default config; initialize then
 * loads config, runs the subclass hook, optionally updates, starts the timer, settles the state
 * and initializes children; dispose moves to CLOSING, disposes children and drops the tables.
 * Subclasses plug in through doInitialize, doUpdate, doPing, isBusy and getValue, and update and
 * ping let only one caller at a time into their hooks through flags guarded by a shared lock
 * object. State, value and configuration changes fan out to listeners through Invoker in a
 * globally chosen notification mode, except value-changing checks, which run synchronously so a
 * listener can veto.
 */
package org.renveno.ctrl;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;

import org.renveno.BaseException;
import org.renveno.Disposable;
import org.renveno.MessageManager;
import org.renveno.ThreadInterruptedException;
import org.renveno.ThreadTools;
import org.renveno.data.DataTools;
import org.renveno.data.IOTools;
import org.renveno.data.SerializationXML;
import org.renveno.net.Exportable;
import org.renveno.task.Invoker;

public class Device extends Exportable implements Readable, Disposable
{

	// ------------------------------ Generic Exception classes  --------------------------------------
	
	public class DeviceException extends BaseException
	{
		/**
		 * Inner (non-static), so every device exception is built from a Device instance and passes
		 * the owning device's name as the first argument to BaseException.
		 */
		public DeviceException(String msg) {
			super(Device.this.getName(), msg);
		}
		public DeviceException(String msg, Throwable cause) {
			super(Device.this.getName(), msg, cause);
		}
		/**
		 * @return name of the device which raised this exception.
		 */
		public String getDeviceName() {
			// Reads the name at call time, so a device renamed after the throw reports its new
			// name here.
			return Device.this.getName();
		}
	}
	
	/**
	 * This exception can be raised by {@link Device#initialize()} and {@link Device#doInitialize()}.<br/>
	 * Any other {@link DeviceException} raised during {@link Device#initialize()} is wrapped into this exception class.
	 */
	public class DeviceInitializationException extends DeviceException
	{
		/**
		 * Used by initialize to wrap any other DeviceException thrown during initialization; the
		 * original stays reachable as the cause.
		 */
		public DeviceInitializationException(Throwable cause)
		{
			super(MessageManager.getInitializationErrorExceptionMsg(), cause);
		}
	}
	
	public class DeviceNotConfiguredException extends DeviceException
	{
		public DeviceNotConfiguredException() {
			super(MessageManager.getNotConfiguredExceptionMsg());
		}
	}

	public class CommunicationFailureException extends DeviceException
	{
		public CommunicationFailureException(String desc) {
			super(desc);
		}
		public CommunicationFailureException(Throwable cause) {
			super(MessageManager.getCommunicationErrorExceptionMsg(), cause);
		}
		public CommunicationFailureException(String desc, Throwable cause) {
			super(desc, cause);
		}
	}
	
	public class DeviceNotUpdatedException extends DeviceException
	{
		public DeviceNotUpdatedException() {
			super(MessageManager.getCommunicationErrorExceptionMsg());
		}
	}
	
	public class ProtocolErrorException extends DeviceException
	{
		public ProtocolErrorException() {
			super(MessageManager.getProtocolErrorExceptionMsg());
		}
		public ProtocolErrorException(String desc) {
			super(MessageManager.getProtocolErrorExceptionMsg() + ": " + desc);
		}
		public ProtocolErrorException(Throwable cause) {
			super(MessageManager.getProtocolErrorExceptionMsg(), cause);
		}
	}
	
	public class TimeoutWaitReadyException extends DeviceException
	{
		public TimeoutWaitReadyException() {
			super(MessageManager.getWaitReadyTimeoutExceptionMsg());
		}
	}
	
	public class TimeoutWaitBusyException extends DeviceException
	{
		public TimeoutWaitBusyException() {
			super(MessageManager.getWaitBusyTimeoutExceptionMsg());
		}
	}
	
	public class NotInitializedException extends DeviceException
	{
		public NotInitializedException() {
			super(MessageManager.getNotInitializedExceptionMsg());
		}
	}

	public class NotOnlineException extends DeviceException
	{
		public NotOnlineException() {
			super(MessageManager.getNotOnlineExceptionMsg());
		}
	}
	
	public class ValueChangeException extends DeviceException
	{
		public final Object value;
		/**
		 * value keeps the rejected value; the message appends it through String.valueOf, so a null
		 * value still formats as text.
		 */
		public ValueChangeException(Object val, Throwable cause) {
			super(MessageManager.getValueChangeExceptionMsg() + ": " + String.valueOf(val), cause);
			this.value = val;
		}
		/**
		 * Copies the message and cause of the motor exception instead of wrapping it, so the motor
		 * exception itself is not in the cause chain; value takes its position.
		 */
		public ValueChangeException(Motor.PositionChangeException ex) {
			super(ex.getMessage(), ex.getCause());
			this.value = ex.position;
		}
		/**
		 * Same as above for several motors: value holds the positions object of the motor
		 * exception.
		 */
		public ValueChangeException(Motor.SimultaneousPositionChangeException ex) {
			super(ex.getMessage(), ex.getCause());
			this.value = ex.positions;
		}
	}
	
	public class InterlockedException extends DeviceException
	{
		public InterlockedException() {
			super(MessageManager.getInterlockedStr());
		}
	}
	
	public class WriteConfigException extends DeviceException
	{
		public WriteConfigException() {
			super(MessageManager.getWriteConfigExceptionMsg());
		}
	}
	
	public class ReadConfigException extends DeviceException
	{
		public ReadConfigException() {
			super(MessageManager.getReadConfigExceptionMsg());
		}
	}
	
	public class InvalidValueException extends DeviceException
	{
		public final String parameter;
		public final Object value;
		public final Object range_min, range_max;
		
		/**
		 * Each constructor fills only the fields it receives and leaves the rest null, so handlers
		 * must check parameter, value and the range bounds for null before using them.
		 */
		public InvalidValueException() {
			super(MessageManager.getInvalidValueExceptionMsg());
			this.parameter = null;
			this.value = null;
			this.range_min = null;
			this.range_max = null;
		}
		public InvalidValueException(Object val) {
			super(MessageManager.getInvalidValueExceptionMsg() + ": " + val);
			this.parameter = null;
			this.value = val;
			this.range_min = null;
			this.range_max = null;
		}
		public InvalidValueException(Object min, Object max) {
			super(MessageManager.getRangeStr() + ": " + min + " " + MessageManager.getRangeSepStr() + " " + max + " )");
			this.parameter = null;
			this.value = null;
			this.range_min = min;
			this.range_max = max;
		}
		public InvalidValueException(Object val, Object min, Object max) {
			super(MessageManager.getInvalidValueExceptionMsg() + ": " + val + " (" + MessageManager.getRangeStr() + ": " + min + " " + MessageManager.getRangeSepStr() + " " + max + " )");
			this.parameter = null;
			this.value = val;
			this.range_min = min;
			this.range_max = max;
		}
		/**
		 * The message depends on val: with val null it names only the parameter and the min/max
		 * range; otherwise it adds the invalid-value message and parameter=value before the range.
		 * A null parameter_name prints as "null" through string concatenation.
		 */
		public InvalidValueException(String parameter_name, Object val, Object min, Object max) {
			super((val == null) ?
					parameter_name + " " + DataTools.setFirstCharToLowerCase(MessageManager.getRangeStr()) + ": " + min + " " + MessageManager.getRangeSepStr() + " " + max :
					MessageManager.getInvalidValueExceptionMsg() + ": " + parameter_name + "=" + String.valueOf(val) + " (" + MessageManager.getRangeStr() + ": " + min + " " + MessageManager.getRangeSepStr() + " " + max + " )" );
			this.parameter = parameter_name;
			this.value = val;
			this.range_min = min;
			this.range_max = max;
		}
	}
	
	public class UnavailableCacheException extends DeviceException
	{
		public UnavailableCacheException() {
			super(MessageManager.getUnavailableCacheExceptionMsg());
		}
	}
	
	public class ReadOnlyParameterException extends DeviceException
	{
		public final String parameter;
		public ReadOnlyParameterException() {
			super(MessageManager.getReadOnlyParameterExceptionMsg());
			this.parameter = null;
		}
		public ReadOnlyParameterException(String parameter_name) {
			super(MessageManager.getReadOnlyParameterExceptionMsg() + ": " + parameter_name);
			this.parameter = parameter_name;
		}
	}
	
	public class InvalidNegativeValueException extends InvalidValueException
	{
		/**
		 * super(String) resolves to InvalidValueException(Object val), so value holds this
		 * composed text, parameter and the range bounds stay null, and the message is the
		 * invalid-value message followed by ": " and that text.
		 */
		public InvalidNegativeValueException(String parameter_name) {
			super(parameter_name + " " + DataTools.setFirstCharToLowerCase( MessageManager.getInvalidNegativeExceptionMsg() ) );
		}
	}
	
	public class DeniedCommandException extends DeviceException
	{
		public DeniedCommandException() {
			super(MessageManager.getDeniedCommandExceptionMsg());
		}
		public DeniedCommandException(Throwable cause) {
			super(MessageManager.getDeniedCommandExceptionMsg(), cause);
		}
	}
	
	public class UndefinedPropertyException extends DeviceException
	{
		public final String property;
		public UndefinedPropertyException(String property_name) {
			// String.valueOf lets a null property name format as "null" instead of failing.
			super(MessageManager.getUndefinedPropertyExceptionMsg() + ": " + String.valueOf(property_name));
			this.property = property_name;
		}
	}
	
	public class UnknownErrorException extends DeviceException
	{
		public UnknownErrorException() {
			super(MessageManager.getUnknownErrorStr());
		}
	}
	
	public class OpenPortException extends DeviceException
	{
		public final String port;
		public OpenPortException(String name) {
			super(MessageManager.getOpenPortExceptionMsg() + " " + name);
			this.port = name;
		}
		/**
		 * Builds the port label as [protocol address:port] and delegates; e.g. ("TCP", null, 502)
		 * gives "[TCP null:502]", which is stored in port.
		 */
		public OpenPortException(String protocol, String address, int port) {
			this( "[" + protocol + " " + String.valueOf(address) + ":" + String.valueOf(port) + "]" );
		}
	}
	
	/**
	 * Static because no device exists to own it; it extends BaseException directly, so catch
	 * blocks for DeviceException do not catch it.
	 */
	public static class UnknownDeviceException extends BaseException
	{
		public final String device;
		public UnknownDeviceException(String name) {
			super(MessageManager.getUnknownDeviceExceptionMsg() + ": " + String.valueOf(name));
			this.device = name;
		}
	}
	
	// ------------------------------  Generic configuration keys  ---------------------------------
	
	protected static final String CFG_TIMEOUT = "Timeout";		// in millisecounds
	/**
	 * Config key for the retry count; getRetries falls back to 1 when the entry is absent.
	 */
	protected static final String CFG_RETRIES = "Retries";
	/**
	 * Config key for the simulation flag; resetConfig always creates it, and isSimulated reads it
	 * unless setSimulated has overridden it.
	 */
	protected static final String CFG_SIMULATION = "Simulation";
	
	// -------------------------------  Generic Device variables  ---------------------------------------
	
	protected static final String POSITION_VAR = "Position";
	protected static final String STATUS_VAR = "Status";
	
	
	// -------------------------------  Static members  ---------------------------------------
	
	private static Hashtable<String, Device> mDeviceTable = new Hashtable<String, Device>();
	
	/**
	 * mDeviceTable is static and shared by all devices, keyed by name; getByName, getAllDevices
	 * and getChildren all read it. This default name is not put into the table until setName runs,
	 * so a device built with a null name is absent from lookups and from its parent's children.
	 */
	private String mDeviceName = "Device";
	
	
	// -------------------------------  Class constructor  ---------------------------------------
	
	public Device() {
		this(null);
	}
	
	public Device(String name) {
		this(name, null);
	}
	
	/**
	 * resetConfig is overridable and runs here before any subclass field initializers, so an
	 * override must not depend on subclass fields. Config is reset before naming, so the table
	 * already holds Simulation=false and Timeout=3000 with order indexes 1 and 2.
	 */
	public Device(String name, Device parent) {
log("Creating", Level.FINER);
		resetConfig();
		if( name != null )
			setName(name);
		mParent = parent;
		setState(State.CREATED);
	}

	// ----------------------------- Static device methods ----------------------------------

	public static Device getByName(String name) throws UnknownDeviceException 
	{
		// Throws instead of returning null for an unknown name; a null name makes Hashtable.get
		// throw NullPointerException.
		Object obj = mDeviceTable.get(name);
		if(obj == null)
			throw new UnknownDeviceException(name);
		return (Device)obj;
	}
	
	public void setName(String name)
	{
		// remove(key, value) drops the old entry only while it still maps to this device, so
		// renaming never evicts another device that took the same name; registering under a name
		// already in use replaces that device's entry.
		if(mDeviceName != null)
			mDeviceTable.remove(mDeviceName, this);
		mDeviceName = name;
		mDeviceTable.put(name, this);
	}
	
	public static String[] getAllDevices() {
		// Copies the keys into a new list and returns them ordered by DataTools.orderStringArray;
		// each call returns a fresh array.
		ArrayList<String> device_names = new ArrayList<String> ();
		Enumeration devices = mDeviceTable.keys();
		for(; devices.hasMoreElements(); )
			device_names.add((String)devices.nextElement());
		String[] ret = device_names.toArray(new String[0]);
		DataTools.orderStringArray(ret);
		return ret;
	}
	
	
	// ----------------------------- Hierarchy support -------------------------------------
	
	public String getName()
	{
		return mDeviceName;
	}
	
	public Device getParent() 
	{
		return mParent;
	}
	
	public Device[] getChildren() 
	{
		// Children are not stored on the parent: every registered device is scanned and kept when
		// its parent is this exact instance, so the cost grows with the whole registry and
		// unregistered devices are never found.
		ArrayList<Device> children = new ArrayList<Device>();
		Enumeration devices = mDeviceTable.elements();
		for(; devices.hasMoreElements(); )
		{
			Device dev = (Device)devices.nextElement();
			if(dev.getParent() == this)
				children.add(dev);
		}
		return children.toArray( new Device[0] );
	}

	
	// ------------------------------  Initialization ----------------------------------
	
	public final void initialize() throws DeviceInitializationException, ThreadInterruptedException {
		initialize(true);
	}
	
	public final void initialize(boolean try_update) throws DeviceInitializationException, ThreadInterruptedException {
		initialize(try_update, true);
	}
	
	/**
	 * Steps run in a fixed order: state INIT, configured check, cache reset, config load,
	 * inherited simulation, the subclass hook, optional update, timer start, then the final state.
	 * Any DeviceException other than DeviceInitializationException is wrapped;
	 * ThreadInterruptedException passes through unchanged. Children are initialized only when this
	 * device did not throw, and they are asked to update only if this device ended up online.
	 */
	public final void initialize(boolean try_update, boolean initialize_children) throws DeviceInitializationException, ThreadInterruptedException
	{
		try {
log("Initializing", Level.FINER);
			setState(State.INIT);
			assertConfigured();
			// Runs before initConfig, so it sees the Simulation value still in the old config;
			// simulated devices keep their cached values across initialization.
			resetCachedVariables();
			this.initConfig();
			// Simulation is inherited from the parent through setSimulated, which outranks the
			// child's own config entry; nothing here clears it when the parent is not simulated.
			if(getParent() != null && getParent().isSimulated())
				setSimulated(true);
			doInitialize();
			// tryUpdate swallows update failures, so an unreachable device still finishes
			// initialization; only an interruption aborts it.
			if(try_update)
				tryUpdate();
			checkAutoUpdate();
			// mInitialized is set before the state is settled, so setAutoUpdate calls from here on
			// act on the timer at once.
			mInitialized = true;
			// The state is changed only if nothing moved it away from INIT in the meantime, e.g. a
			// subclass that set another state inside doInitialize keeps it.
			if(getState() == State.INIT) {
				if(!isOnline())
					setState(State.OFFLINE);
				else
					setState(State.READY);
			}
		} 
		catch (DeviceInitializationException ex){
			throw ex;
		} 
		catch (DeviceException ex){
			throw new DeviceInitializationException(ex);
		}
		finally {
			// After the success branch the state is no longer INIT, so this applies when an
			// exception escaped: the device becomes OFFLINE if known offline and UNKNOWN
			// otherwise, so it never stays in INIT.
			if(getState() == State.INIT) {
				if(!isOnline())
					setState(State.OFFLINE);
				else
					setState(State.UNKNOWN);
			}
		}
		// initializeChildren passes true for initialize_children to each child, so the whole
		// subtree below is initialized recursively.
		if(initialize_children)
			initializeChildren(try_update && isOnline());
	}

	/**
	 * This method is called by the {@link Device#initialize()} method before any other (excepting the config load).<br/>
	 * Sub-classes should override this method to implement useful initialization.<br/>
	 * The exception must be raised if anything goes wrong during the Device initialization.
	 */
	protected void doInitialize() throws DeviceInitializationException, ThreadInterruptedException {
	}
	
	/**
	 * Sub-classes can override this method to implement children initialization.<br/>
	 * The default behavior is to call {@link Device#initialize(boolean)} to all Child devices which were not previously initialized.
	 * This method tries to initialize everything and ignore raised exceptions.
	 */
	protected void initializeChildren() {
		initializeChildren(true);
	}
	
	/**
	 * Only children not yet initialized are touched, and every Exception from a child is dropped,
	 * so one failing child does not stop its siblings.
	 */
	protected void initializeChildren(boolean try_update) {
		for(Device child: getChildren()) {
			if(!child.isInitialized()) {
				try {
					child.initialize(try_update, true);
				} catch (Exception ex) {
				}
			}
		}
	}
	
	/**
	 * Sets CLOSING first, so setState ignores every later change and listeners see CLOSING as the
	 * last state. The timer is stopped before children are disposed, and children are found
	 * through the registry before this device removes its own entry. The config, order and cache
	 * tables become null, so config getters return null or false afterwards and getConfigKeys
	 * returns an empty array.
	 */
	@Override
	public void dispose()
	{
		if(isDisposed())
			return;
		setState(State.CLOSING);
log("Disposing", Level.FINER);
		stopTimer();
		for(Device child: getChildren()) {
			try {
				child.dispose();
			} catch(Exception ex) {}
		}	
		super.dispose();
		try {
			// Removes whatever device is registered under this name, by key only.
			mDeviceTable.remove(mDeviceName);
		} catch(Exception ex) {}
		mInitialized = false;
		mListeners.clear();
		mConfig = null;
		mConfigOrder = null;
		htCachedVars = null;
	}
	
	public String toString() {
		return getName();
	}
	
	// ------------------------------  State flags ----------------------------------
		
	private boolean mInitialized = false;
	public boolean isInitialized() {
		return mInitialized;
	}
	
	private boolean mAsynchronous = false;
	public boolean isAsynchronous() {
		return mAsynchronous;
	}
	protected void setAsynchronous(boolean async) {
		mAsynchronous = async;
	}
	
	/**
	 * Set only by the constructor; there is no setter, so the hierarchy cannot change after a
	 * device is built.
	 */
	private Device mParent = null;
	
	
	// ------------------------------  Timer methods ----------------------------------
	
	private int mAutoUpdateInterval = 0;
	/**
	 * Non-null only while a timer is scheduled: startTimer assigns it and stopTimer sets it back
	 * to null.
	 */
	private Timer mUpdateTimer = null;
	/**
	 * 0 means never updated; getLastUpdateTimespan treats that as infinitely old.
	 */
	private long mLastUpdate = 0;

	public boolean isAutoUpdated() {
		return getAutoUpdateInterval() > 0;
	}
	
	public final void resetAutoUpdate() {
		setAutoUpdate(0);
	}
	
	/**
	 * Before initialization only the interval is stored, and initialize later calls
	 * checkAutoUpdate to start the timer; zero or a negative value turns auto-update off.
	 */
	public final void setAutoUpdate(int interval_ms) {
		mAutoUpdateInterval = interval_ms;
		if(isInitialized())
			checkAutoUpdate();
	}
	
	/**
	 * Also restarts a running timer, because startTimer stops any existing one first, so a changed
	 * interval takes effect immediately.
	 */
	protected void checkAutoUpdate() {
		if(isAutoUpdated())
			startTimer( getAutoUpdateInterval() );
		else 
			stopTimer();
	}
	
	protected int getAutoUpdateInterval() {
		return mAutoUpdateInterval;
	}
	
	private void startTimer(int interval_ms)
	{
		stopTimer();
		// Intervals below 100 ms use org.renveno.task.Timer, which must extend java.util.Timer to
		// fit this field; e.g. 50 ms picks that timer and 1000 ms the standard one. The standard
		// timer is created as a daemon, so it does not keep the JVM alive.
		if( interval_ms < 100 ) // Short intervals use the library timer.
			mUpdateTimer = new org.renveno.task.Timer("JLib Timer-" + getName() + " update", true);
		else
			mUpdateTimer = new java.util.Timer("Timer-" + getName() + " update", true);
		// Delay and period are both the interval, so the first update happens one interval after
		// start, not immediately.
		mUpdateTimer.schedule( new TimerTask() { public void run() { onTimer(); }}, interval_ms, interval_ms );
	}
	
	private void stopTimer() {
		if(mUpdateTimer != null)
			mUpdateTimer.cancel();
		mUpdateTimer = null;
	}
	
	private void onTimer() {
		if(mUpdateTimer != null) { // this is just to ensure anything raises the exception even when the timer timespan is reset while
								   // this code is already being executed, because stopTimer() does not wait to the thread to return.
			try {
				// Every exception is caught because one escaping a TimerTask would end the timer
				// thread and stop all further updates; an interruption restores the thread's
				// interrupt flag instead of being lost.
				update();
			} catch(ThreadInterruptedException ex) {
				Thread.currentThread().interrupt();
			} catch(Exception ex) {}
		}
	}
	
	// ------------------------------  Update methods ----------------------------------
	
	private volatile boolean updating = false;	
	
	// The external interface allows only to call update() serialized.
	// Sub-classes may override doUpdate() on the auto update executing asynchronous steps,
	// allowing update() to go back quickly and discard future calls if it is still running.
	public final void update() throws DeviceException, ThreadInterruptedException
	{
		if(isDisposed())
			return;
		// The check-and-set of updating runs under mLock, so exactly one caller runs doUpdate. A
		// caller that finds an update already running waits until it finishes and returns without
		// running doUpdate itself and without seeing that update's exception.
		boolean running;
		synchronized (mLock) {
			running = updating;
			if(!running)
				updating = true;
		}
		if(running)
			while(updating)
				ThreadTools.sleepWaitLoop();
		else {
			// setUpdated runs only when doUpdate returns normally, so a failed update leaves the
			// last-update time unchanged; the finally block always clears the flag, which releases
			// the waiting callers.
			try {
				doUpdate();
				setUpdated();
			} finally {
				updating = false;
			}
		}
	}
	
	public final void tryUpdate() throws ThreadInterruptedException 
	{
		// Swallows every failure except interruption, which is rethrown so callers can stop;
		// failure shows only through state such as isOnline or getLastUpdate.
		try {
			update();
		} 
		catch (ThreadInterruptedException ex){
			throw ex;
		} catch (Exception ex) {
		}
	}
	
	public final void startUpdate() throws ThreadInterruptedException {
		// Runs tryUpdate through Invoker in async mode; an interruption inside that task is
		// dropped, so this call never reports update problems.
		Invoker.Invoke(new Runnable() {
			public void run() {
				try {
					tryUpdate();
				} catch(ThreadInterruptedException ex) {}
			}
		}, Invoker.Mode.async);
	}
		
	protected final void setUpdated() {
		mLastUpdate = System.currentTimeMillis();
	}
	
	/**
	 * This method is called by the {@link Device#update()} method.<br/>
	 * Sub-classes should override this method if needed, by example to verify device availability
	 * (raising the correspondent exception when is not available), and updating all cached device properties (time-consuming, including
	 * from connected hardware) which were not explicitly managed by the Sub-class.
	 */
	protected void doUpdate() throws DeviceException, ThreadInterruptedException {
	}
	
	public long getLastUpdate() {
		return mLastUpdate;
	}
	
	public long getLastUpdateTimespan() {
		// Long.MAX_VALUE for a device never updated, so assertUpdated fails for any timespan until
		// the first successful update.
		if(mLastUpdate == 0)
			return Long.MAX_VALUE;
		return System.currentTimeMillis() - mLastUpdate;
	}
	
	public long getLastUpdateTimestamp() {
		return mLastUpdate;
	}	

	public void assertUpdated() throws DeviceNotUpdatedException {
		assertUpdated(getTimeout());
	}
	
	/**
	 * timespan is in milliseconds; e.g. with timespan 3000 and the last successful update 4000 ms
	 * ago, 4000 > 3000 and DeviceNotUpdatedException is thrown.
	 */
	public void assertUpdated(int timespan) throws DeviceNotUpdatedException {
		long last_update_timespan = getLastUpdateTimespan();
		if(last_update_timespan > timespan)
			throw new DeviceNotUpdatedException();
	}

	// ------------------------------  State methods ----------------------------------
	
	private final Object mLock = new Object();
	/**
	 * volatile so getState reads without locking; writes go through setState under mLock, which
	 * also guards the updating and pinging flags.
	 */
	private volatile State mState = State.UNKNOWN;
	
	public State getState() {
		return mState;
	}
	
	protected void setState(State state)
	{
		// The unlocked comparison skips repeated states; the CLOSING guard inside the lock makes
		// CLOSING final. The log line is written even when the change is then refused.
		if( mState != state ) {
			synchronized (mLock) {
				log("Device State = " + state.getDescription(), Level.FINE);
				if( mState != State.CLOSING ) { // No further State other than CLOSING (inclunding OFFLINE or MOVING) should be set after setting the final CLOSING State on dispose().
					mState = state;
					// The event task reads mState when it runs, so with async notification
					// listeners may see a later state than the one set here.
					triggerStateChangedEvent();
				}
			}
		}
	}
	
	protected void setOnline(boolean value)
	{
		if(isDisposed())
			return;
		boolean online = isOnline();
		// Only a real change acts: going online lifts OFFLINE to READY, and going offline marks
		// the device OFFLINE only if its current state counts as initialized. The new flag is then
		// pushed to every child recursively, with child errors ignored, so a whole subtree follows
		// its parent.
		if( online != value ) {
log("Online = " + value, Level.FINER);
			mOnline = value;
			if( mOnline ) {
				if(getState() == State.OFFLINE)
					setState(State.READY);
			}
			else {
				if(getState().isInitialized()) // --- State can only be changed to OFFLINE if it was already initialized:
					setState(State.OFFLINE);
			}
			for(Device child: getChildren()) {
				try {
					child.setOnline(value);
				} catch(Exception ex) {}
			}
		}
	}
	
	/**
	 * null means never set, which isOnline reports as online; once set, it never goes back to
	 * null.
	 */
	private volatile Boolean mOnline = null;
	public boolean isOnline() {
		if( isDisposed() )
			return false;
		if(mOnline == null)
			return true;
		return mOnline;
	}
	
	/**
	 * Guarded by mLock so only one thread runs doPing at a time; the others spin in
	 * ThreadTools.sleepWaitLoop until it clears.
	 */
	private volatile boolean pinging = false;
	public boolean ping() throws ThreadInterruptedException
	{
		if( isDisposed() )
			return false;
		for(;;) {
			synchronized (mLock) {
				if(!pinging) {
					pinging = true;
					break;
				}
			}
			ThreadTools.sleepWaitLoop();
		}
		// doPing reports offline by throwing, and those exceptions are dropped here; the answer
		// comes from isOnline afterwards, which changes only through setOnline. An interruption is
		// rethrown, and the finally block always releases the flag.
		try {
			doPing();
		} 
		catch (ThreadInterruptedException ex){
			throw ex;
		} catch (Exception ex){
		} finally {
			pinging = false;
		}
		return isOnline();
	}
	
	/**
	 * This method is called by the {@link Device#ping()} method.<br/>
	 * Sub-classes should override this method if needed to check the device availability
	 * (for example: re-opening a previously dropped connection) and all exceptions must be raised to indicate it is offline.
	 * The default implementation is as follows: if a Parent device is available, call {@link Device#doPing()} again into it,
	 * else try to update the device (and the update will internally ping and set the availability status).
	 */
	protected void doPing() throws DeviceException, ThreadInterruptedException
	{
		// Calls the parent's doPing directly, bypassing the parent's pinging flag; a device
		// without a parent falls back to update.
		Device parent = getParent();
		if( parent != null )
			parent.doPing();
		else
			update();
	}
	
	/**
	 * Called by sub-classes when the communication with the device fails. Does nothing here;
	 * ConnectedDevice disconnects.
	 */
	protected void onCommunicationFailure() {
	}

	/**
	 * @return true if the device is online, pinging it first if it was offline.
	 * @throws ThreadInterruptedException 
	 */
	public boolean checkOnline() throws ThreadInterruptedException {
		// A device already flagged online is not pinged, so this reports true until something
		// marks the device offline.
		if(! isOnline() )
			ping();
		return isOnline();
	}
	
	public boolean isBusy() throws DeviceException, ThreadInterruptedException {
		return false;
	}
	
	/**
	 * This method checks the result of the {@link Device#isBusy()} method.
	 * This method must be used for understandability, when all the code starts asking if a device is Ready.
	 */
	public final boolean isReady() throws DeviceException, ThreadInterruptedException {
		return !isBusy();
	}
	
	/**
	 * Poll period used by waitReady and waitBusy between isBusy calls.
	 */
	private int mMonitoringInterval = 5; // in milliseconds
	
	public int getMonitoringInterval() {
		return  mMonitoringInterval;
	}
	
	public void setMonitoringInterval(int value) {
		mMonitoringInterval = value;
	}
	
	protected void sleepMonitoringInterval() throws ThreadInterruptedException {
		ThreadTools.sleep(mMonitoringInterval);
	}
	
	public void waitReady() throws DeviceException, ThreadInterruptedException {
		int timeout = getTimeout();
		waitReady(timeout);
	}
	
	/**
	 * isBusy is polled before the timeout check, so at least one poll happens even with an elapsed
	 * timeout. A timeout of zero or less waits indefinitely, including the -1 that getTimeout
	 * returns with no Timeout entry. E.g. timeout 100 with a 5 ms interval gives about 20 polls
	 * before TimeoutWaitReadyException.
	 */
	public void waitReady(int timeout) throws DeviceException, ThreadInterruptedException {
		long init = System.currentTimeMillis();
		for(;;) {
			try {
				if(!isBusy())
					break;
			}
			catch (DeviceException ex){
				throw ex;
			}
			if( timeout > 0 && (System.currentTimeMillis() - init) > timeout )
				throw new TimeoutWaitReadyException();
			sleepMonitoringInterval();
		}
	}
	
	public void startWaitReady() {
		startWaitReady( getTimeout() );
	}
	/**
	 * Fire-and-forget: runs waitReady through Invoker async and drops every BaseException, so
	 * timeouts and errors are not reported to the caller.
	 */
	public void startWaitReady(final int timeout) {
		Invoker.Invoke(new Runnable() {
			public void run() {
				try {
					waitReady(timeout);
				} catch(BaseException ex) {}
			}
		}, Invoker.Mode.async);
	}
	public void waitBusy() throws DeviceException, ThreadInterruptedException {
		int timeout = (Integer) getConfigEntry(CFG_TIMEOUT);
		waitBusy(timeout);
	}
	
	/**
	 * The opposite wait: returns once the device reports busy, e.g. to confirm that a started
	 * operation was taken up. Simulated devices return at once without polling isBusy.
	 */
	public void waitBusy(int timeout) throws DeviceException, ThreadInterruptedException {
		if( isSimulated() ) // Simulated devices skip the wait.
			return;
		long init = System.currentTimeMillis();
		for(;;) {
			try {
				if( isBusy() )
					break;
			}
			catch (DeviceException ex){
				throw ex;
			}
			if( timeout > 0 && (System.currentTimeMillis() - init) > timeout )
				throw new TimeoutWaitBusyException();
			sleepMonitoringInterval();
		}
	}
	public void startWaitBusy() {
		startWaitBusy( getTimeout() );
	}
	public void startWaitBusy(final int timeout) {
		Invoker.Invoke(new Runnable() {
			public void run() {
				try {
					waitBusy(timeout);
				} catch(BaseException ex) {}
			}
		}, Invoker.Mode.async);
	}
	


	// ------------------------------  Assertion methods ----------------------------------

	public void assertConfigured() throws DeviceNotConfiguredException {
		if( ! isConfigured() )
			throw new DeviceNotConfiguredException();
	}
	
	public void assertInitialized() throws NotInitializedException {
		if( ! isInitialized() )
			throw new NotInitializedException();
	}
	
	public void assertOnline() throws NotOnlineException, ThreadInterruptedException {
		assertOnline(true);
	}
	
	public void assertOnline(boolean check_device) throws NotOnlineException, ThreadInterruptedException {
		// check_device true may ping an offline device first through checkOnline; false only reads
		// the current flag.
		boolean online = check_device ? checkOnline() : isOnline();
		if(! online )
			throw new NotOnlineException();
	}
	
	
	// ------------------------------  Listeners methods ----------------------------------
	
	public interface DeviceListener
	{
		public void onDeviceChangedState(Device source, State new_state);
		public void onDeviceConfigurationChanged(Device source);
		public void onDeviceConfigurationSaved(Device source);
		public void onDeviceValueChanging(Device source, Object value, Object former_value) throws BaseException;
		public void onDeviceValueChanged(Device source, Object value, Object former_value);
	}
	
	/**
	 * Static, so the mode applies to all devices; it decides how Invoker runs changed,
	 * configuration and state notifications, but not changing checks.
	 */
	private static Invoker.Mode mNotificationMode = Invoker.Mode.sync;
	
	public static void setNotificationMode(Invoker.Mode mode) {
		mNotificationMode = mode;
	}
	public static Invoker.Mode getNotificationMode() {
		return mNotificationMode;
	}
	
	/**
	 * Guarded by synchronizing on the list itself; notifications iterate over a copied array, so
	 * listeners can add or remove themselves while being notified.
	 */
	private final ArrayList<DeviceListener> mListeners = new ArrayList<DeviceListener>();
	
	public boolean isListener(DeviceListener listener) {
		if( isDisposed() )
			return false;
		synchronized(mListeners) {
			return mListeners.contains(listener);
		}
	}
	
	public void addListener(DeviceListener listener) {
		if( isDisposed() )
			return;
		synchronized(mListeners) {
			if( ! mListeners.contains(listener) )
				mListeners.add(listener);
		}
	}
	
	public void removeListener(DeviceListener listener) {
		if( isDisposed() )
			return;
		synchronized(mListeners) {
			if( mListeners.contains(listener) )
				mListeners.remove(listener);
		}
	}
	
	public void removeAllListeners() {
		synchronized(mListeners) {
			mListeners.clear();
		}
	}
	
	public DeviceListener[] getListeners() { 
		synchronized(mListeners) {
			return mListeners.toArray(new DeviceListener[0]);
		}
	}

	public void triggerChangingEvent(Object value) throws DeviceException {
		// NaN stands for an unknown former value when the cached read fails.
		Object former = Double.NaN;
		try {
			former = getValue(ReadMode.CACHE_NO_FETCH);
		} catch(Exception ex) {}
		triggerChangingEvent(value, former);
	}
	/**
	 * Runs synchronously on the caller's thread whatever the notification mode, so a listener can
	 * veto a change: the first BaseException stops the loop, leaving later listeners uncalled, and
	 * is rethrown wrapped in ValueChangeException. Other exceptions are ignored.
	 */
	public void triggerChangingEvent(Object value, Object former_value) throws DeviceException {
		DeviceListener[] listeners = getListeners();
		if( listeners.length == 0 )
			return;
		for(DeviceListener listener: listeners) {
			try {
				listener.onDeviceValueChanging(this, value, former_value);
			}
			catch (BaseException ex){
				throw new ValueChangeException(value, ex);
			} catch(Exception ex) {}
		}
	}
	
	public void triggerChangedEvent() {
		// Takes the cached value as the new value, NaN when reading it fails; the former value is
		// then unknown and passed as NaN.
		Object value = Double.NaN;
		try {
			value = getValue(ReadMode.CACHED);
		} catch(Exception ex) {}
		triggerChangedEvent(value);
	}
	public void triggerChangedEvent(Object value) {
		triggerChangedEvent(value, Double.NaN);
	}
	
	public Object getCurrentValue() {
		return mCurrentValue;
	}
	private Object mCurrentValue = null;
	public void triggerChangedEvent(Object value, Object former_value)
	{
		// Updated even when nobody listens, so getCurrentValue always reflects the last value
		// announced through this method.
		mCurrentValue = value;
		final DeviceListener[] listeners = getListeners();
		if( listeners.length == 0 )
			return;
		Runnable task = new Runnable() {
			public void run() {
				for(DeviceListener listener: listeners) {
					try {
						listener.onDeviceValueChanged(Device.this, value, former_value);
					} catch(Exception ex) {}
				}
			}
		};
		Invoker.Invoke(task, mNotificationMode);
	}
	
	public void triggerConfigurationSavedEvent()
	{
		final DeviceListener[] listeners = getListeners();
		if( listeners.length == 0 )
			return;
		Runnable task = new Runnable() {
			public void run() {
				for(DeviceListener listener: listeners) 
				{
					try {
						listener.onDeviceConfigurationSaved(Device.this);
					} catch(Exception ex) {}
				}
			}
		};
		Invoker.Invoke(task, mNotificationMode);
	}
	
	public void triggerConfigurationChangedEvent()
	{
		final DeviceListener[] listeners = getListeners();
		if( listeners.length == 0 )
			return;
		Runnable task = new Runnable() {
			public void run() {
				for(DeviceListener listener: listeners) 
				{
					try {
						listener.onDeviceConfigurationChanged(Device.this);
					} catch(Exception ex) {}
				}
			}
		};
		Invoker.Invoke(task, mNotificationMode);
	}
	
	public void triggerStateChangedEvent()
	{
		final DeviceListener[] listeners = getListeners();
		if( listeners.length == 0 )
			return;
		Runnable task = new Runnable() {
			public void run() {
				for(DeviceListener listener: listeners) 
				{
					try {
						listener.onDeviceChangedState(Device.this, mState);
					} catch(Exception ex) {}
				}
			}
		};
		Invoker.Invoke(task, mNotificationMode);
	}
	
	// ------------------------------  Getter/Setter for variables ----------------------------------
	
	public double getValue(ReadMode mode) throws BaseException {
		// Every mode except CACHE_NO_FETCH first asserts the device online, which may ping it, and
		// then NaN is returned; subclasses supply real values. triggerChangingEvent reads with
		// CACHE_NO_FETCH, so that read skips the online check.
		if( !mode.equals(ReadMode.CACHE_NO_FETCH) )
			assertOnline();
		return Double.NaN;
	}
	
	public boolean isWritable() {
		// Writability depends on the type alone: only subclasses implementing Writable report
		// true.
		return this instanceof Writable;
	}
	
	
	// ------------------------------  Config methods  ----------------------------------
	
	private boolean mConfigured = true;
	/**
	 * Configured defaults to true, so assertConfigured in initialize passes unless a subclass
	 * clears it.
	 */
	protected void setConfigured(boolean value) {
		mConfigured = value;
	}

	public boolean isConfigured() {
		return mConfigured;
	}
	
	/**
	 * Config values by key; null only after dispose, which the accessors below check. Hashtable
	 * rejects null values, so setConfigEntry cannot store null.
	 */
	private Hashtable<String, Object> mConfig = null;
	private int mConfigIndex = 1;
	/**
	 * Insertion order of keys for getConfigKeys; mConfigIndex is the next index to hand out and
	 * restarts at 1 in clearConfig.
	 */
	private Hashtable<String, Integer> mConfigOrder = null; // It's necessary to use another way to order the elements.
	
	/**
	 * Static directory shared by all devices; each config file is named after its device.
	 */
	private static String ConfigPath = ".";
	/**
	 * When false, initConfig only restores defaults, and no file is read or written.
	 */
	private Boolean mConfigPersisted = false;
	
	public void setConfigPersisted(boolean value) {
		mConfigPersisted = value;
	}
	public boolean isConfigPersisted() {
		return mConfigPersisted;
	}
	
	public static void setConfigPath(String path) {
		ConfigPath = path;
	}
	public String getConfigFile() {
		// E.g. with path "." a device named Stage1 uses ./Stage1.xml where File.separator is "/";
		// renaming the device changes which file is used.
		return ConfigPath + File.separator + getName() + ".xml";
	}	
	public boolean hasConfigFile() {
		return IOTools.existPath(getConfigFile());
	}

	protected void writeConfig() throws WriteConfigException {
		try {
			// Any serialization failure surfaces as WriteConfigException, and the cause is
			// dropped.
			SerializationXML.writeToFile(mConfig, getConfigFile());
		} catch (Exception ex) {
			throw new WriteConfigException();
		}
	}
	
	public void saveConfig() throws WriteConfigException {
		try {
			// A failed write resets the config to defaults, keeping only the current Timeout and
			// Simulation values, and no saved event is fired.
			writeConfig();
			triggerConfigurationSavedEvent();
		} catch (WriteConfigException ex) {
			resetConfig();
			throw ex;
		}
	}

	@SuppressWarnings("unchecked")
	protected Hashtable<String, Object> readConfig() throws ReadConfigException {
		try {
			// A file that does not deserialize to a Hashtable throws ClassCastException, reported
			// as ReadConfigException; the key and value types inside are not checked.
			return (Hashtable<String, Object>) SerializationXML.readFromFile(getConfigFile());
		} catch(Exception ex){
			throw new ReadConfigException();
		}
	}
	
	public void loadConfig() throws ReadConfigException {
		try {
			// On success the loaded table replaces mConfig while mConfigOrder stays as it was, so
			// loaded keys without an index sort last; on failure the config is reset to defaults
			// before rethrowing, so mConfig never stays half-read.
			mConfig = readConfig();
		} catch (ReadConfigException ex) {
			resetConfig();
			throw ex;
		}
	}
	
	public Object getConfigEntry(String name) {
		// null both for a missing key and after dispose; callers that cast to a primitive check
		// hasConfigEntry first, as getTimeout and resetConfig do.
		if( isDisposed() || mConfig == null )
			return null;
		Object ret = mConfig.get(name);
		return ret;
	}
	
	public void setConfigEntry(String name, Object value) {
		if( isDisposed() || mConfig == null)
			return;
		// An existing entry fixes the value's class: the new value is converted to the stored
		// value's class when DataTools.convertClass succeeds and stored as given otherwise. New
		// keys get the next order index, and overwriting keeps the old one. Every call fires a
		// configuration-changed event, even when the value is unchanged.
		if( mConfig.containsKey(name)) {
			Object current = getConfigEntry(name);
			try {
				value = DataTools.convertClass(value, current.getClass() );
			} catch (Exception ex) {} // In other case we keep the new value.
		}
		mConfig.put(name, value);
		if( ! mConfigOrder.containsKey(name) )
			mConfigOrder.put(name, mConfigIndex++); // Here we re-index (increment) the Order variable.
		triggerConfigurationChangedEvent();
	}
	
	public void removeConfigEntry(String name) {
		if( isDisposed() || mConfig == null)
			return;
		// The order index is dropped too, so a key added again later goes to the end.
		mConfig.remove(name);
		mConfigOrder.remove(name);
	}
	
	public boolean hasConfigEntry(String name) {
		if( isDisposed() || mConfig == null)
			return false;
		return mConfig.containsKey(name);
	}
	
	class ConfigEntryComparator implements Comparator
	{
		/**
		 * Sorts by insertion index, with unindexed keys after all indexed ones and ties broken by
		 * name. E.g. with Simulation=1 and Timeout=2, keys {Port, Timeout, Baud, Simulation} sort
		 * to Simulation, Timeout, Baud, Port.
		 */
		public int compare(Object o1, Object o2) {
			String s1 = (String)o1;
			String s2 = (String)o2;
			int order1 = 0xFFFFFF; // --- Assign the maximum value, so when Entry is still not indexed, we keep it at last.
			if( mConfigOrder.containsKey(s1) )
				order1 = mConfigOrder.get(s1);
			int order2 = 0xFFFFFF; 
			if( mConfigOrder.containsKey(s2) )
				order2 = mConfigOrder.get(s2);
			if( order1 < order2 ) // --- Then compare just to be sure of reciprocal comparision result:
				return -1;
			if( order2 < order1 ) 
				return 1;
			return s1.compareTo(s2);
		}
	}
	
	public String[] getConfigKeys() 
	{
		if( mConfig == null )
			return new String[0];
		String[] keys = mConfig.keySet().toArray(new String[0]); 
		Arrays.sort(keys, new ConfigEntryComparator());
		return keys;
	}
	
	@SuppressWarnings("unchecked")
	public void initConfig() throws WriteConfigException 
	{
		// resetConfig runs first, and since subclasses can override it, the table it builds is the
		// default set. With persistence on, the saved file wins for keys it shares with the
		// defaults, missing defaults are added and keys not in the defaults are removed. E.g.
		// defaults {Simulation=false, Timeout=3000} and a file {Timeout=500, Foo=1} give
		// {Simulation=false, Timeout=500}.
		resetConfig();
		if(!mConfigPersisted)
			return;
		Hashtable<String, Object> default_cfg;
		try {
			default_cfg = (Hashtable<String, Object>) SerializationXML.copyObject(mConfig);
		} catch (Exception ex) {
			// With an empty default set, every loaded key is removed by the cleanup loop below.
			default_cfg = new Hashtable<String, Object>();
		}
		try {
			loadConfig();
			for(Enumeration keys = default_cfg.keys(); keys.hasMoreElements();) {
				String key = (String) keys.nextElement();
				if( ! hasConfigEntry(key) ) // We keep the so-far loaded keys into the file, but set default to the missing ones:
					setConfigEntry(key, default_cfg.get(key));
			}
			String[] config_keys = getConfigKeys();
			for( String key : config_keys )
				if( ! default_cfg.containsKey(key) )
					removeConfigEntry(key);

		} catch(Exception ex) {
			// Any failure, a missing file included, resets to defaults and writes them out,
			// creating the file; a write failure then escapes as WriteConfigException.
			resetConfig();
			writeConfig();
		}
	}
	
	protected void clearConfig() {
		mConfig = new Hashtable<String, Object>();
		mConfigOrder = new Hashtable<String, Integer>();
		mConfigIndex = 1;
	}
	
	protected void resetConfig()
	{
		// Current Timeout and Simulation values are read before clearConfig wipes the table, so
		// they survive the reset; a fresh table gets 3000 ms and false.
		int timeout = hasConfigEntry(CFG_TIMEOUT) ? (Integer)getConfigEntry(CFG_TIMEOUT) : 3000;
		boolean simulation = hasConfigEntry(CFG_SIMULATION) ? (Boolean)getConfigEntry(CFG_SIMULATION) : false;
		clearConfig();
		setConfigEntry(CFG_SIMULATION, simulation); // In any case both are first added to be placed on top.
		setConfigEntry(CFG_TIMEOUT, timeout);
	}
	
	// ------------------------------  Simulation methods ----------------------------------
		
	private Boolean mSimulated = null;
	/**
	 * setSimulated outranks the config entry, and since mSimulated never goes back to null, the
	 * config entry is no longer consulted after that; with neither set, false.
	 */
	public boolean isSimulated() {
		if( mSimulated != null )
			return mSimulated;
		Boolean cfg = (Boolean)getConfigEntry(CFG_SIMULATION);
		if( cfg == null )
			return false;
		return cfg;
	}
	
	public void setSimulated(boolean value) {
		mSimulated = value;
	}
	
	
	// ------------------------------  Timeout methods ----------------------------------
	
	public int getTimeout() {
		// -1 when there is no Timeout entry, e.g. after dispose; waitReady treats that as no
		// timeout.
		if(! hasConfigEntry(CFG_TIMEOUT))
			return -1;
		return (Integer) getConfigEntry(CFG_TIMEOUT);
	}
	
	public void setTimeout(int value) {
		setConfigEntry(CFG_TIMEOUT, value);
	}
	
	
	// ------------------------------  Retries methods ----------------------------------
	
	public int getRetries() {
		if(! hasConfigEntry(CFG_RETRIES))
			return 1;
		return (Integer) getConfigEntry(CFG_RETRIES);
	}
	
	public void setRetries(int value) {
		setConfigEntry(CFG_RETRIES, value);
	}
	
	  
	// ------------------------------  Device cache methods ----------------------------------
		
	static class CachedVariable {
		/**
		 * Entry of the variable cache; the timestamp is taken at creation, so every
		 * setCachedVariable restarts the variable's age.
		 */
		String name;
		Object value;
		Long timestamp;
		CachedVariable(String name, Object value)  {
			this.name = name;
			this.value = value;
			this.timestamp = System.currentTimeMillis();
		}
	}

	boolean isCachedVariableAlive(CachedVariable var) {
		// Alive unless a time-to-live is set for the name and the age exceeds it; e.g. ttl 200 ms
		// and age 250 ms gives false, while an age of exactly 200 ms still counts as alive.
		// Without a ttl a variable never expires.
		Integer ttl = getCachedVariableTimeToLive(var.name);
		if( ttl != null && (System.currentTimeMillis() - var.timestamp) > ttl.intValue() )
			return false;
		return true;
	}
	
	private Hashtable<String, CachedVariable> htCachedVars = new Hashtable<String, CachedVariable>();	
	/**
	 * Per-name time-to-live in milliseconds, created on the first setCachedVariableTimeToLive;
	 * resetCachedVariables and dispose leave it in place.
	 */
	private Hashtable<String, Integer> htCachedVarsTimeToLive = null;				

	public void resetCachedVariables() {
		// Simulated devices keep their cache, so values set before initialization survive it.
		if(isSimulated())
			return;
		htCachedVars = new Hashtable<String, CachedVariable>();
	}	
	
	private CachedVariable _getCachedVariable(String name) {
		if(htCachedVars != null && htCachedVars.containsKey(name)) {
			CachedVariable var = htCachedVars.get(name);
			// Expired entries are removed on read, so every getter below sees them as absent.
			if(var != null && !isCachedVariableAlive(var)) {
				resetCachedVariable(name);
				return null;
			}
			return var;
		}
		return null;
	}
	
	public boolean hasCachedVariable(String name) {
		CachedVariable var = _getCachedVariable(name);
		return (var != null);
	}
	
	public Object getCachedVariable(String name) {
		CachedVariable var = _getCachedVariable(name);
		if(var == null)
			return null;
		return var.value;
	}	
	
	public Long getCachedVariableTimestamp(String name)	{
		CachedVariable var = _getCachedVariable(name);
		if(var == null)
			return null;
		return var.timestamp;
	}
	
	public long getCachedVariableAge(String name) {
		Long timestamp = getCachedVariableTimestamp(name);
		if(timestamp == null)
			return -1;
		// A present variable reports an age of at least 1, so 0 never appears; -1 means absent or
		// expired.
		return Math.max( (System.currentTimeMillis() - timestamp), 1 );
	}
	
	public void setCachedVariableTimeToLive(String name, Integer time_millisseconds) {
		if(htCachedVarsTimeToLive == null)
			htCachedVarsTimeToLive = new Hashtable<String, Integer>();
		// null or a non-positive time removes the limit instead of storing it, so the variable
		// never expires.
		if(time_millisseconds != null && time_millisseconds > 0)
			htCachedVarsTimeToLive.put(name, time_millisseconds);
		else
			htCachedVarsTimeToLive.remove(name);
	}
	
	public Integer getCachedVariableTimeToLive(String name) {
		if(htCachedVarsTimeToLive != null && htCachedVarsTimeToLive.containsKey(name))
			return htCachedVarsTimeToLive.get(name);
		return null;
	}
	
	public void setCachedVariable(String name, Object value) {
		htCachedVars.put(name, new CachedVariable(name, value));		
	}

	public void resetCachedVariable(String name) {
		htCachedVars.remove(name);
	}

	public String[] getCachedVariableNames() {
		ArrayList<String> var_names = new ArrayList<String> ();
		Enumeration vars = htCachedVars.keys();
		for(; vars.hasMoreElements(); ) {
			String var = (String)vars.nextElement();
			var_names.add(var);
		}
		return var_names.toArray(new String[0]);
	}	
	
}
