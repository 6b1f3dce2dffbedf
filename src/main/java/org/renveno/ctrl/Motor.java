package org.renveno.ctrl;

import java.util.ArrayList;
import java.util.logging.Level;

import org.renveno.BaseException;
import org.renveno.MessageManager;
import org.renveno.ThreadInterruptedException;
import org.renveno.ThreadTools;
import org.renveno.data.DataTools;
import org.renveno.data.Logger;
import org.renveno.task.Activity;
import org.renveno.task.Invoker;

public abstract class Motor extends Device implements ReadWritable, Scan.AsyncScannable
{
	/**
	 * Per-motor listeners: add ignores a listener already present, and notifications iterate over
	 * a snapshot taken under the list lock.
	 */
	private final ArrayList<MotorListener> mListeners = new ArrayList<MotorListener>();
	private final ArrayList<MotorMotionListener> mMotionListeners = new ArrayList<MotorMotionListener>();
	/**
	 * Static, so it is shared by every motor; the static simultaneous-move methods notify it while
	 * holding its lock, so listeners must not block on other motors' commands.
	 */
	private static final ArrayList<SimultaneousMoveListener> mSimultaneousMoveListeners = new ArrayList<SimultaneousMoveListener>();
	/**
	 * Destination of the running move in motor coordinates; NaN (or null before the first set)
	 * means no move, and it is only written through setDestination so the step state stays
	 * consistent.
	 */
	private Double mDestination = null;
	private Double mSpeed = null;
	/**
	 * Expected duration of the last started move in ms, computed by startMove; 0 disables the
	 * timeout in waitEndOfMove and null falls back to getTimeout.
	 */
	private Long mMoveTimeout = null;
	/**
	 * Backlash-corrected position in motor coordinates, updated by every getPosition call and used
	 * by hasBacklashMove to decide the approach direction.
	 */
	private double mDevicePosition = 0.0;
	/**
	 * Last non-NaN destination in motor coordinates; unlike mDestination it survives the end of a
	 * move and is cleared only by doInitialize and reference. Volatile because the monitoring
	 * thread reads it.
	 */
	private volatile Double mSetpoint = null;
	protected static final String SPEED_VAR = "Speed";
	protected static final String DESTINATION_VAR = "Destination";
	/**
	 * Serializes move, changeDestination, speed changes, reference and the issuing of stops;
	 * waiting for a move always happens outside it so stop and changeDestination stay possible.
	 */
	final Object mCommandLock = new Object();

	/**
	 * Translation is the fallback in getMoveType; FreeRotation wraps device and user coordinates
	 * into 0..360 and makes the device-level range unbounded.
	 */
	public enum MoveType
	{
		Translation, Rotation, FreeRotation
	}

	public Motor(final String name)
	{
		this(name, null);
	}

	public Motor(final String name, final Device parent)
	{
		super(name, parent);
		setConfigPersisted(true);
	}

	/**
	 * Thrown by triggerMoveStartingEvent when a listener rejects the move.
	 */
	public class PositionChangeException extends Device.DeviceException
	{

		/**
		 * Destination as passed to triggerMoveStartingEvent, which move and changeDestination give
		 * in device coordinates.
		 */
		public final double position;

		public PositionChangeException(final double pos, final Throwable cause)
		{
			// The message formats the position with this motor's precision digits through
			// getPositionStr, which is why these exception types are inner (non-static) classes
			// bound to a Motor.
			super(MessageManager.getPositionChangeExceptionMsg() + ": " + getPositionStr(pos), cause);
			position = pos;
		}
	}

	/**
	 * Thrown when the motor is not at the expected position.
	 */
	public class NotInPositionException extends Device.DeviceException
	{

		public final double position;

		public NotInPositionException(final double pos)
		{
			super(MessageManager.getNotInPositionExceptionMsg() + ": " + getPositionStr(pos));
			position = pos;
		}
	}

	/**
	 * Thrown by triggerReferencingStartingEvent when a listener rejects the
	 * referencing.
	 */
	public class StartReferencingException extends Device.DeviceException
	{

		public StartReferencingException()
		{
			super(MessageManager.getStartReferencingExceptionMsg());
		}

		public StartReferencingException(final Throwable cause)
		{
			super(MessageManager.getStartReferencingExceptionMsg(), cause);
		}
	}

	/**
	 * Wraps a background exception of the monitoring task that is neither a device error nor an
	 * interruption; thrown by waitEndOfMove.
	 */
	public class MonitoringThreadException extends Device.DeviceException
	{

		public MonitoringThreadException(final Throwable cause)
		{
			super(MessageManager.getMonitoringThreadExceptionMsg(), cause);
		}
	}

	/**
	 * Thrown by waitEndOfMove and waitStopped when the elapsed time exceeds a positive timeout.
	 */
	public class MoveTimeoutException extends Device.DeviceException
	{

		public MoveTimeoutException()
		{
			super(MessageManager.getMoveTimeoutExceptionMsg());
		}
	}

	/**
	 * Thrown by the monitoring task when the motor is still not in position more than getTimeout
	 * ms after cancel was first called.
	 */
	public class StopCommandTimeoutException extends Device.DeviceException
	{

		public StopCommandTimeoutException()
		{
			super(MessageManager.getTimeoutExceptionMsg());
		}
	}

	/**
	 * Thrown by the monitoring task when its move was canceled; waitStopped swallows it while
	 * waitEndOfMove lets it through.
	 */
	public class CanceledWaitMoveException extends Device.DeviceException
	{

		public CanceledWaitMoveException()
		{
			super(MessageManager.getCanceledWaitMoveExceptionMsg());
		}
	}

	/**
	 * The status-based constructor takes its message from MotorStatus.getErrorDesc, so subclasses
	 * can override getErrorDesc(int) to decode their error masks.
	 */
	public class MotorErrorException extends Device.DeviceException
	{
		public MotorErrorException(String error)
		{
			super(error);
		}

		public MotorErrorException(MotorStatus status)
		{
			this(status.getErrorDesc());
		}
	}

	/**
	 * Raised by MotorStatus.assertNotInError before the error mask is examined, so an open-loop
	 * motor reports this even if error bits are also set.
	 */
	public class MotorOpenLoopException extends MotorErrorException
	{
		public MotorOpenLoopException()
		{
			super(MessageManager.getMotorOpenLoopExceptionMsg());
		}
	}

	/**
	 * Used by a synchronous move to wrap a BaseException from the monitoring task that is not a
	 * device error or an interruption.
	 */
	public class MonitoringThreadInitializationException extends Device.DeviceException
	{

		public MonitoringThreadInitializationException(final Throwable cause)
		{
			super(MessageManager.getInitializationErrorExceptionMsg() + ": " + "Monitoring thread", cause);
		}
	}

	public class NoOngoingMoveException extends Device.DeviceException
	{

		public NoOngoingMoveException()
		{
			super(MessageManager.getNoOngoingMoveExceptionMsg());
		}
	}

	public class OngoingMoveException extends Device.DeviceException
	{

		public OngoingMoveException()
		{
			super(MessageManager.getOngoingMoveExceptionMsg());
		}
	}

	public class ReferencingException extends Device.DeviceException
	{

		public ReferencingException(final Throwable cause)
		{
			super(MessageManager.getReferencingExceptionMsg(), cause);
		}
	}

	/**
	 * Thrown by assertReferenced when the status read in the given mode does not report the
	 * referenced flag.
	 */
	public class NotReferencedException extends Device.DeviceException
	{

		public NotReferencedException()
		{
			super(MessageManager.getNotReferencedStr());
		}
	}

	/**
	 * Thrown by assertNoOngoingReferencing while reference() runs, except during its closing move
	 * to zero.
	 */
	public class OngoingReferencingException extends Device.DeviceException
	{

		public OngoingReferencingException()
		{
			super(MessageManager.getOngoingReferencingExceptionMsg());
		}
	}

	public class MotorInErrorException extends Device.DeviceException
	{

		public MotorInErrorException()
		{
			super(MessageManager.getMotorInErrorExceptionMsg());
		}
	}

	/**
	 * The range fields stay null when the constructor was not given them; assertPositionAllowed
	 * uses the three-argument form with limits in the checked coordinate system.
	 */
	public class InvalidPositionException extends Device.DeviceException
	{
		public final Double value;
		public final Double range_min;
		public final Double range_max;

		public InvalidPositionException()
		{
			super(MessageManager.getInvalidPositionExceptionMsg());
			this.value = null;
			this.range_min = null;
			this.range_max = null;
		}

		public InvalidPositionException(final double val)
		{
			super(MessageManager.getInvalidPositionExceptionMsg() + ": " + getPositionStr(val));
			this.value = val;
			this.range_min = null;
			this.range_max = null;
		}

		public InvalidPositionException(final double val, final double min, final double max)
		{
			super(MessageManager.getInvalidPositionExceptionMsg() + ": " + getPositionStr(val) + " " + "("
					+ MessageManager.getRangeStr() + ": " + getPositionStr(min) + " "
					+ MessageManager.getRangeSepStr() + " " + getPositionStr(max) + " )");
			this.value = val;
			this.range_min = min;
			this.range_max = max;
		}
	}

	@Override
	public boolean isOnline()
	{
		// Motors are 'sub-devices', their on-line status depends on the
		// on-line status of their parent
		final Device parent = getParent();
		// Only a real, live sub-device follows its parent's state; a simulated, disposed or
		// parentless motor uses the status kept by Device itself.
		if ((parent != null) && !isDisposed() && !isSimulated())
			return parent.isOnline();
		else
			return super.isOnline();
	}

	/**
	 * Membership is tested with contains, so a listener equal to one already registered is not
	 * added twice.
	 */
	public void addMotorListener(final MotorListener listener)
	{
		synchronized (mListeners)
		{
			if (!mListeners.contains(listener))
			{
				mListeners.add(listener);
			}
		}
	}

	public void removeMotorListener(final MotorListener listener)
	{
		synchronized (mListeners)
		{
			if (mListeners.contains(listener))
			{
				mListeners.remove(listener);
			}
		}
	}

	public void removeAllMotorListeners()
	{
		synchronized (mListeners)
		{
			mListeners.clear();
		}
	}

	/**
	 * Returns a copy so listeners are called without holding the lock and may add or remove
	 * listeners during a notification.
	 */
	private MotorListener[] getMotorListeners()
	{
		synchronized (mListeners)
		{
			return mListeners.toArray(new MotorListener[0]);
		}
	}

	public void addMotorMotionListener(final MotorMotionListener listener)
	{
		synchronized (mMotionListeners)
		{
			if (!mMotionListeners.contains(listener))
			{
				mMotionListeners.add(listener);
			}
		}
	}

	public void removeMotorMotionListener(final MotorMotionListener listener)
	{
		synchronized (mMotionListeners)
		{
			if (mMotionListeners.contains(listener))
			{
				mMotionListeners.remove(listener);
			}
		}
	}

	public void removeAllMotorMotionListeners()
	{
		synchronized (mMotionListeners)
		{
			mMotionListeners.clear();
		}
	}

	private MotorMotionListener[] getMotorMotionListeners()
	{
		synchronized (mMotionListeners)
		{
			return mMotionListeners.toArray(new MotorMotionListener[0]);
		}
	}

	/**
	 * Called on the caller's thread before anything is sent to the hardware, so a listener can
	 * veto a move by throwing a BaseException; the first veto stops the loop and later listeners
	 * are not asked. Any other exception from a listener is ignored and the loop continues.
	 */
	public void triggerMoveStartingEvent(final double destination, final double current) throws PositionChangeException
	{
		final MotorListener[] listeners = getMotorListeners();
		if (listeners.length == 0)
			return;
		for (final MotorListener listener : listeners)
		{
			try
			{
				listener.onMoveStarting(this, destination, current);
			}
			catch (BaseException ex)
			{
				throw new PositionChangeException(destination, ex);
			}
			catch (Exception ex)
			{
			}
		}
	}

	/**
	 * Fired from MoveMonitorTask.onStartedExecution; the thread that runs the listeners depends on
	 * getNotificationMode, and their exceptions are dropped.
	 */
	public void triggeMoveStartedEvent()
	{
		final MotorListener[] listeners = getMotorListeners();
		if (listeners.length == 0)
			return;
		final Runnable task = new Runnable()
		{
			@Override
			public void run()
			{
				for (final MotorListener listener : listeners)
				{
					try
					{
						listener.onMoveStarted(Motor.this);
					}
					catch (Exception ex)
					{
					}
				}
			}
		};
		Invoker.Invoke(task, getNotificationMode());
	}

	/**
	 * Last position sent to motion listeners; NaN forces the next position to be reported, which
	 * doInitialize and reference rely on.
	 */
	private double mMotorMotionListenerPosition = Double.NaN;

	public static final String CFG_UNIT = "Unit";
    public static final String CFG_UNIT_RATIO = "Unit Ratio";
    public static final String CFG_MAX_SPEED = "Max Speed";
    public static final String CFG_DEFAULT_SPEED = "Default Speed";
    public static final String CFG_MIN_POSITION = "Min Position";
    public static final String CFG_MAX_POSITION = "Max Position";
    public static final String CFG_SMALL_STEP = "Small Step";
    public static final String CFG_LARGE_STEP = "Large Step";
    public static final String CFG_HOME_OFFSET = "Home Offset";
    public static final String CFG_BACKLASH = "Backlash";
    public static final String CFG_PRECISION_DIGITS = "Precision Digits";
    public static final String CFG_TOLERANCE = "Tolerance";
    public static final String CFG_MOVE_TYPE = "Move Type";
    public static final String CFG_HOME_CLEAR = "Home Clear";
	
	/**
	 * Throttles motion events: listeners hear a position only when it differs from the last
	 * reported one by more than the tolerance. With tolerance 0.05 and 1.00 last reported, 1.03 is
	 * suppressed while 1.06 is sent and becomes the new reference. With no motion listeners the
	 * reference is left unchanged.
	 */
	public void triggerPositionChangeEvent(final double position)
	{
		final double threshold = getTolerance(CoordinateSystem.motor);
		final MotorMotionListener[] motion_listeners = getMotorMotionListeners();
		if ((motion_listeners.length > 0)
				&& (Double.isNaN(mMotorMotionListenerPosition) || (Math.abs((position - mMotorMotionListenerPosition)) > threshold)))
		{
			mMotorMotionListenerPosition = position;
			final Runnable task = new Runnable()
			{
				@Override
				public void run()
				{
					for (final MotorMotionListener listener : motion_listeners)
					{
						try
						{
							listener.onPositionChanged(Motor.this, position);
						}
						catch (Exception ex)
						{
						}
					}
				}
			};
			Invoker.Invoke(task, getNotificationMode());
		}
	}

	/**
	 * e is the monitoring task's background exception, or null when the move ended normally.
	 */
	public void triggeMoveEndedEvent(final Exception e)
	{
		final MotorListener[] listeners = getMotorListeners();
		if (listeners.length == 0)
			return;
		final Runnable task = new Runnable()
		{
			@Override
			public void run()
			{
				for (final MotorListener listener : listeners)
				{
					try
					{
						listener.onMoveEnded(Motor.this, e);
					}
					catch (Exception ex)
					{
					}
				}
			}
		};
		Invoker.Invoke(task, getNotificationMode());
	}

	/**
	 * Same veto rule as triggerMoveStartingEvent: the first BaseException aborts referencing,
	 * wrapped in StartReferencingException, and other listener exceptions are ignored.
	 */
	public void triggerReferencingStartingEvent(final double current_position) throws StartReferencingException
	{
		final MotorListener[] listeners = getMotorListeners();
		if (listeners.length == 0)
		{
			return;
		}
		for (final MotorListener listener : listeners)
		{
			try
			{
				listener.onReferencingStarting(this, current_position);
			}
			catch (BaseException ex)
			{
				throw new StartReferencingException(ex);
			}
			catch (Exception ex)
			{
			}
		}
	}

	public void triggerReferencingStartedEvent()
	{
		final MotorListener[] listeners = getMotorListeners();
		if (listeners.length == 0)
			return;
		final Runnable task = new Runnable()
		{
			@Override
			public void run()
			{
				for (final MotorListener listener : listeners)
				{
					try
					{
						listener.onReferencingStarted(Motor.this);
					}
					catch (Exception ex)
					{
					}
				}
			}
		};
		Invoker.Invoke(task, getNotificationMode());
	}

	public void triggerReferencingEndedEvent(final Exception e)
	{
		final MotorListener[] listeners = getMotorListeners();
		if (listeners.length == 0)
			return;
		final Runnable task = new Runnable()
		{
			@Override
			public void run()
			{
				for (final MotorListener listener : listeners)
				{
					try
					{
						listener.onReferencingEnded(Motor.this, e);
					}
					catch (Exception ex)
					{
					}
				}
			}
		};
		Invoker.Invoke(task, getNotificationMode());
	}

	/**
	 * Static registration applies to simultaneous moves of any motors.
	 */
	public static void addSimultaneousMoveListener(final SimultaneousMoveListener listener)
	{
		synchronized (mSimultaneousMoveListeners)
		{
			if (!mSimultaneousMoveListeners.contains(listener))
			{
				mSimultaneousMoveListeners.add(listener);
			}
		}
	}

	public static void removeSimultaneousMoveListener(final SimultaneousMoveListener listener)
	{
		synchronized (mSimultaneousMoveListeners)
		{
			if (mSimultaneousMoveListeners.contains(listener))
			{
				mSimultaneousMoveListeners.remove(listener);
			}
		}
	}

	/**
	 * Defaults: unit ratio 1 makes counts equal units, infinite limits leave the range open, a NaN
	 * tolerance makes getTolerance derive one, and 2 precision digits give a resolution of 0.01.
	 * Clearing the destination also resets the move step to idle.
	 */
	@Override
	public void resetConfig()
	{
		super.resetConfig();
		setConfigEntry(CFG_UNIT, "cts");
		setConfigEntry(CFG_UNIT_RATIO, new Double(1.0));
		setConfigEntry(CFG_MAX_SPEED, new Double(Double.POSITIVE_INFINITY));
		setConfigEntry(CFG_DEFAULT_SPEED, new Double(1.0));
		setConfigEntry(CFG_MIN_POSITION, new Double(Double.NEGATIVE_INFINITY));
		setConfigEntry(CFG_MAX_POSITION, new Double(Double.POSITIVE_INFINITY));
		setConfigEntry(CFG_SMALL_STEP, new Double(0.1));
		setConfigEntry(CFG_LARGE_STEP, new Double(1.0));
		setConfigEntry(CFG_HOME_OFFSET, new Double(0.0));
		setConfigEntry(CFG_BACKLASH, new Double(0.0));
		setConfigEntry(CFG_PRECISION_DIGITS, new Integer(2));
		setConfigEntry(CFG_TOLERANCE, new Double(Double.NaN));
		setConfigEntry(CFG_MOVE_TYPE, MoveType.Translation);
		setConfigEntry(CFG_HOME_CLEAR, new Boolean(false));
		setDestination(Double.NaN);
	}

	/**
	 * Sends the configured default speed to the device and forgets the setpoint and the last
	 * reported motion position, so the first position read after initialization reaches the motion
	 * listeners.
	 */
	@Override
	protected void doInitialize() throws DeviceInitializationException, ThreadInterruptedException
	{
		try
		{
			setDefaultSpeed();
			mSetpoint = null;
			mMotorMotionListenerPosition = Double.NaN;
		}
		catch (Exception ex)
		{
			throw new DeviceInitializationException(ex);
		}
	}

	/**
	 * Always reads the status from the device, so each call costs a hardware round trip.
	 */
	@Override
	public boolean isBusy() throws Device.DeviceException, ThreadInterruptedException
	{
		final MotorStatus status = getStatus(ReadMode.DEVICE);
		return status.busy;
	}

	public boolean isMoving() throws Device.DeviceException, ThreadInterruptedException
	{
		return isMoving(ReadMode.DEVICE);
	}

	/**
	 * Moving means the status does not report in_position; with a cached mode the answer can be as
	 * old as the cached status.
	 */
	public boolean isMoving(final ReadMode mode) throws Device.DeviceException, ThreadInterruptedException
	{
		final MotorStatus status = getStatus(mode);
		return !status.in_position;
	}

	public void waitEndOfMove() throws Device.DeviceException, ThreadInterruptedException
	{
		waitEndOfMove(-1);
	}

	/**
	 * Polls the monitoring task, not the device; returns at once when no move was ever started.
	 * When the task has ended, its background exception is rethrown as is if it is a device error
	 * or an interruption and wrapped otherwise. A negative timeout uses getMoveTimeout, and while
	 * that default is in use a new destination from changeDestination restarts the clock with the
	 * new move's timeout. A timeout of 0 waits without limit.
	 */
	public void waitEndOfMove(long timeout) throws MoveTimeoutException, CanceledWaitMoveException,
			Device.DeviceException, ThreadInterruptedException
	{
		// Local copy because a new move can replace mMonitoringTask while this loop runs.
		final MoveMonitorTask monitoring_task = mMonitoringTask;
		if (monitoring_task == null)
		{
			return;
		}
		long init = System.currentTimeMillis();
		double destination = getDestinationMotor();
		boolean default_timeout = false;
		if (timeout < 0)
		{
			default_timeout = true;
			timeout = getMoveTimeout();
		}
		while (true)
		{
			try
			{
				if (monitoring_task.isRunning() == false)
				{
					final BaseException ex = monitoring_task.getBackgroundException();
					if (ex != null)
					{
						if (ex instanceof Device.DeviceException)
							throw (Device.DeviceException) ex;
						if (ex instanceof ThreadInterruptedException)
							throw (ThreadInterruptedException) ex;

						throw new MonitoringThreadException(ex);
					}
					return;
				}
				// A destination change seen here comes from changeDestination on another thread
				// while this move keeps running.
				if (destination != getDestinationMotor())
				{
					if (default_timeout)
					{
						timeout = getMoveTimeout();
						init = System.currentTimeMillis();
					}
					destination = getDestinationMotor();
				}
			}
			catch (Device.DeviceException ex)
			{
				throw ex;
			}
			// The check is skipped for a timeout of 0, which startMove sets for infinite
			// destinations.
			if ((timeout > 0) && (System.currentTimeMillis() - init) > timeout)
				throw new MoveTimeoutException();

			sleepMonitoringInterval();
		}
	}

	public void waitStopped() throws Device.DeviceException, ThreadInterruptedException
	{
		waitStopped(-1);
	}

	public boolean isStopped() throws Device.DeviceException, ThreadInterruptedException
	{
		return isStopped(ReadMode.DEVICE);
	}

	/**
	 * Referencing counts as not stopped even when the status reports in_position, so isActive
	 * stays true for the whole referencing.
	 */
	public boolean isStopped(final ReadMode mode) throws Device.DeviceException, ThreadInterruptedException
	{
		final MotorStatus status = getStatus(mode);
		return status.in_position && (bReferencing == false);
	}

	public boolean isActive() throws Device.DeviceException, ThreadInterruptedException
	{
		return isActive(ReadMode.DEVICE);
	}

	public boolean isActive(final ReadMode mode) throws Device.DeviceException, ThreadInterruptedException
	{
		return !isStopped(mode);
	}

	/**
	 * When a monitored move is running this delegates to waitEndOfMove and hides a cancellation;
	 * otherwise it polls the device status directly, and a negative timeout then means the
	 * referencing timeout because reference() waits through here.
	 */
	public void waitStopped(long timeout) throws Device.DeviceException, ThreadInterruptedException
	{
		if (isProcessingMove())
		{
			try
			{
				waitEndOfMove(timeout);
			}
			catch (CanceledWaitMoveException ex)
			{
				// Do not throw this exception if "waitStopped" has been called,
				// but waitEndOfMove should still throw an exception if called
			}
			return;
		}
		final long init = System.currentTimeMillis();
		if (timeout < 0)
		{
			timeout = getReferencingTimeout();
		}
		while (true)
		{
			try
			{
				final MotorStatus status = getStatus(ReadMode.DEVICE);
				if (status.in_position)
				{
					// During referencing in_position is not enough: the motor must also report the
					// referenced flag, so the wait does not end before referencing has taken
					// effect.
					if ((bReferencing == false) || status.referenced)
						return;
				}
			}
			catch (Device.DeviceException ex)
			{
				throw ex;
			}
			if ((timeout > 0) && (System.currentTimeMillis() - init) > timeout)
				throw new MoveTimeoutException();

			sleepMonitoringInterval();
		}
	}

    /**
     * Status first, then position; both helpers swallow their own errors.
     */
    @Override
    protected void doUpdate() throws DeviceException, ThreadInterruptedException
    {
        updateStatus();
        updatePosition();
    }

    /**
     * A failed status read also marks the device offline inside getStatus.
     */
    @Override
    protected void doPing() throws DeviceException, ThreadInterruptedException
    {
        getStatus(ReadMode.DEVICE);
    }

	public MotorStatus getStatus() throws Device.DeviceException, ThreadInterruptedException
	{
		return getStatus(ReadMode.DEVICE);
	}

	/**
	 * Read 'Status' from device. Ignores any error that might be raised.
	 */
	public void updateStatus()
	{
		try
		{
			getStatus(ReadMode.DEVICE);
		}
		catch (Exception ex)
		{}
	}

	/**
	 * In simulated mode the status is built locally and reports in_position only when no
	 * monitoring task runs, so a simulated move ends through the simulated branch of
	 * MoveMonitorTask.run. Otherwise DEVICE always reads the hardware, CACHED reads only when
	 * nothing is cached, and CACHE_NO_FETCH throws when nothing is cached.
	 */
	public MotorStatus getStatus(final ReadMode mode) throws Device.DeviceException, ThreadInterruptedException
	{
		if (isSimulated())
		{
			final MotorStatus ret = new MotorStatus();
			ret.busy = false;
			ret.error_mask = 0;
			ret.referenced = true;
			ret.in_position = !isProcessingMove();
			ret.lim_inf = false;
			ret.lim_sup = false;
			ret.open_loop = false;
			setCachedVariable("Status", ret);
			return ret;
		}
		final MotorStatus cache = (MotorStatus) getCachedVariable("Status");
		if ((mode == ReadMode.DEVICE) || (cache == null))
		{
			if ((mode == ReadMode.CACHE_NO_FETCH) && (cache == null))
				throw new UnavailableCacheException();

			try
			{
				final MotorStatus status = doReadStatus();
				setCachedVariable("Status", status);
				setOnline(true);
				return status;
			}
			catch (Device.DeviceException ex)
			{
				// A failed read clears every cached variable, position included, and marks the
				// device offline, so the next cached read goes back to the hardware.
				resetCachedVariables();
				setOnline(false);
				throw ex;
			}
		}
		else
			return cache;
	}

	/**
	 * @return True if motor allows to change its speed on the fly
	 */
	public boolean canChangeSpeedOnTheFly()
	{
		// Subclasses that return false make changeDestinations skip speed re-evaluation for the
		// whole group of motors.
		return true;
	}

	/*
	 * Steps of a move: optional backlash and dynamic steps, the destination
	 * step and an optional relax step.
	 */
	private enum MotorMoveStep
	{
		/**
		 * Order of a move: init, backlash, dynamic, destination, relax; idle marks no move, and
		 * both relax and idle lead back to idle.
		 */
		idle, init, backlash, dynamic, destination, relax;

		MotorMoveStep getNextStep()
		{
			switch (this)
			{
			case init:
				return backlash;
			case backlash:
				return dynamic;
			case dynamic:
				return destination;
			case destination:
				return relax;
			default:
				return idle;
			}
		}
	}

	/**
	 * Written by startMove on the command thread and by doNextMoveStep on the monitoring thread;
	 * setDestination(NaN) resets it to idle.
	 */
	private MotorMoveStep mMotorMoveStep = MotorMoveStep.idle;

	/**
	 * Monitors one move: started by move under the motor's name, it loops until doNextMoveStep
	 * finds no step left or an exception ends run. That exception is what getBackgroundException
	 * returns to waitEndOfMove and monitorSimultaneousMove.
	 */
	class MoveMonitorTask extends Activity
	{
		Motor mMotor = null;
		/**
		 * Device position before the move, compared in onFinishedExecution to decide whether a
		 * changed event is due.
		 */
		double mInitialPosition;
		/**
		 * Motor destination when the task was created; it hides the outer mDestination inside this
		 * class.
		 */
		double mDestination;

		public MoveMonitorTask(final Motor motor, final double initial_position, final double destination)
		{
			mMotor = motor;
			mInitialPosition = initial_position;
			mDestination = destination;
		}

		private boolean changedDestination()
		{
			return Math.abs(mSetpoint - mDestination) >= getResolution();
		}

		/**
		 * Each pass reads the status, aborts on open loop or error bits, and when the current step
		 * is in position issues the next step or leaves the loop. A cancel takes effect only once
		 * the motor reports in position, or fails after the stop timeout. Device errors and
		 * interruptions end run and become the task's background exception.
		 */
		@Override
		public Object run() throws BaseException
		{
			while (true)
			{
				try
				{
					// In simulation nothing reaches the hardware, so this branch animates the
					// cached position toward the current step destination on every pass.
					if (isSimulated())
					{
						if (mCanceled)
							throw new CanceledWaitMoveException();

						final double position = getPosition(CoordinateSystem.motor);
						final double offset = mMoveStepDestination - position;
						// Distance covered per pass: speed divided by passes per second. With
						// speed 2 and interval 100, step = 2 / (1000 / 100) = 0.2.
						double step = getSpeed() / (1000D / mMotor.getMonitoringInterval());
						if (offset < 0)
							step = -step;
						double next;
						// Moves by one step unless that would overshoot, then snaps to the target:
						// from 0 toward 0.5 the position goes 0.2, 0.4, then 0.5 because the
						// remaining 0.1 is below the step. An infinite step destination is never
						// snapped to.
						if (Double.isInfinite(mMoveStepDestination) || (Math.abs(step) < Math.abs(offset)))
							next = position + step;
						else
							next = mMoveStepDestination;
						setPositionCache(next);
						// Reached the current move step destination
						if (Double.isInfinite(mMoveStepDestination) == false && Math.abs(offset) < getResolution())
						{
							// The snapped position matches the target on the following pass
							// (offset below resolution), which issues the next step or ends the
							// loop.
							if (doNextMoveStep() == false)
							{
								break;
							}
						}
					}
					// A fresh status on every pass; assertNotInError turns open loop or error bits
					// into an exception that ends the move.
					final MotorStatus status = getStatus(ReadMode.DEVICE);
					status.assertNotInError();
					if (status.in_position)
					{
						if (mCanceled)
							throw new CanceledWaitMoveException();

						// Intermediate steps refresh the position from the device so the
						// backlash-corrected position is current before the next step is chosen;
						// the final position is refreshed by onMoveEnded.
						if (isFinalMoveStep() == false)
							updatePosition();

						if (doNextMoveStep() == false)
						{
							break;
						}
					}
					else
					{
						// A canceled move still in motion gets getTimeout ms from the first cancel
						// to reach position before the stop counts as failed.
						if (mCanceled)
						{
							if (System.currentTimeMillis() - mCanceledTimestamp > getTimeout())
							{
								throw new StopCommandTimeoutException();
							}
						}
						else if (changedDestination())
						{

						}
					}
				}
				catch (Device.DeviceException ex)
				{
					throw ex;
				}
				catch (ThreadInterruptedException ex)
				{
					throw ex;
				}

				sleepMonitoringInterval();
			}
			return null;
		}

		/**
		 * Volatile because stop() sets it from another thread while run reads it.
		 */
		private volatile boolean mCanceled = false;
		private volatile long mCanceledTimestamp;

		/**
		 * Only the first call records the time, so repeated stops do not extend the stop timeout.
		 */
		public void cancel()
		{
			if (!mCanceled)
			{
				mCanceled = true;
				mCanceledTimestamp = System.currentTimeMillis();
			}
		}

		public boolean isCanceled()
		{
			return mCanceled;
		}

		/**
		 * The move-started event is fired from the task's execution start.
		 */
		@Override
		protected void onStartedExecution()
		{
			triggeMoveStartedEvent();
		}

		/**
		 * Runs after run ends, in any outcome: onMoveEnded restores the speed, clears the
		 * destination and re-reads the hardware, then position-change and move-ended events follow
		 * with the task's background exception.
		 */
		@Override
		protected void onFinishedExecution()
		{
			try
			{
				onMoveEnded();
			}
			catch (Exception ex)
			{
			}
			final Double cache = (Double) getCachedVariable("Position");
			if (cache != null)
			{
				// Both sides are rounded to the precision digits, so small differences do not
				// count: with 2 digits an initial 1.004 and a final 1.001 both give 1.00 and no
				// changed event fires.
				final Double cur_value = transformPosition(cache, CoordinateSystem.device, CoordinateSystem.motor, true);
				final Double init_value = DataTools.roundDouble(mInitialPosition, getPrecisionDigits());
				if (cur_value.equals(init_value) == false)
				{
					triggerChangedEvent(cur_value, init_value);
				}
			}
			triggeMoveEndedEvent(getBackgroundException());
		}
	}

	/**
	 * The short overloads default to a synchronous move, device coordinates and a NaN speed, which
	 * keeps the current speed.
	 */
	public void move(final double destination) throws Device.DeviceException, ThreadInterruptedException
	{
		move(destination, true);
	}

	public void move(final double destination, final CoordinateSystem coordinate_system) throws Device.DeviceException,
			ThreadInterruptedException
	{
		move(destination, coordinate_system, true);
	}

	public void move(final double destination, final boolean sync) throws Device.DeviceException,
			ThreadInterruptedException
	{
		move(destination, CoordinateSystem.device, Double.NaN, sync);
	}

	public void move(final double destination, final CoordinateSystem coordinate_system, final boolean sync)
			throws Device.DeviceException, ThreadInterruptedException
	{
		move(destination, coordinate_system, Double.NaN, sync);
	}

	public void move(final double destination, final double speed, final boolean sync) throws Device.DeviceException, ThreadInterruptedException
	{
		move(destination, CoordinateSystem.device, speed, sync);
	}
	
	/**
	 * Set by move for free-rotation motors: true when the motor-coordinate destination is not
	 * below the current motor position.
	 */
	boolean mFreeRotationMoveInPositiveDirection = false;
	/**
	 * Speed in force before a move that set its own speed, restored by onMoveEnded; NaN means
	 * nothing to restore.
	 */
	private double mFormerSpeed = Double.NaN;
	/**
	 * Last monitoring task; it stays set after finishing so its background exception and cancel
	 * flag remain readable.
	 */
	private volatile MoveMonitorTask mMonitoringTask = null;

	/**
	 * Order matters: the range check, the referencing check and the listener vetoes all happen
	 * before a running move is stopped, so a rejected request leaves the current move running. An
	 * explicit speed replaces the current one without the max-speed clamp of setSpeed, and the
	 * previous speed is restored when the move ends.
	 */
	public void move(double destination, final CoordinateSystem coordinate_system, final double speed, final boolean sync)
			throws Device.DeviceException, ThreadInterruptedException
	{
		synchronized (mCommandLock)
		{
			// Rejects positions outside the range by more than one resolution; those within it are
			// clamped on the next line. With max 10 and resolution 0.01, 10.005 passes and becomes
			// 10.
			assertPositionAllowed(destination, coordinate_system);
			destination = limitPositionToRange(destination, coordinate_system);
			final double current_motor = getPosition(CoordinateSystem.motor, ReadMode.CACHED);
			final double destination_device = transformPosition(destination, CoordinateSystem.device, coordinate_system);
			final double current_device = getPosition(CoordinateSystem.device, ReadMode.CACHED);

			// The destination is converted to motor coordinates only to record the direction of
			// the move.
			if (getMoveType() == MoveType.FreeRotation)
			{
				final double destination_motor = transformPosition(destination, CoordinateSystem.motor, coordinate_system);
				mFreeRotationMoveInPositiveDirection = destination_motor >= current_motor;
			}
			assertNoOngoingReferencing();
			triggerChangingEvent(destination_device, current_device);
			triggerMoveStartingEvent(destination_device, current_device);
			// stop() waits for the old task to finish; otherwise its onMoveEnded could clear the
			// destination that startMove is about to set.
			if (isProcessingMove())
				stop();
			// A NaN speed keeps the current speed and cancels any restore left from an earlier
			// move.
			if (Double.isNaN(speed))
			{
				mFormerSpeed = Double.NaN;
			}
			else
			{
				final double cur_speed = getSpeed();
				if (speed != cur_speed)
				{
					mFormerSpeed = cur_speed;
					_setSpeed(speed);
				}
			}
			onMoveStarted();
			startMove(destination, coordinate_system);
			// Created after startMove so it captures the new motor destination; current_device is
			// the pre-move position used for the changed event.
			mMonitoringTask = new MoveMonitorTask(this, current_device, mDestination);
			mMonitoringTask.start(getName() + " monitoring");
		}
		try
		{
			// The wait happens outside mCommandLock so other threads can stop the motor or change
			// its destination meanwhile.
			if (sync)
			{
				waitEndOfMove();
				// Re-reads mMonitoringTask, the task of the most recent move; a non-device
				// BaseException from it is wrapped by the last catch below.
				if (mMonitoringTask.getBackgroundException() != null)
					throw mMonitoringTask.getBackgroundException();
			}
		}
		catch (ThreadInterruptedException ex)
		{
			throw ex;
		}
		catch (Device.DeviceException ex)
		{
			throw ex;
		}
		catch (BaseException ex)
		{
			throw new MonitoringThreadInitializationException(ex);
		}
	}

	/**
	 * Sets up the data for a move, which may be done in several steps, and
	 * issues the first step. The data is cleared by onMoveEnded.
	 * 
	 * @param destination
	 *            Destination of the move
	 * @param coordinate_system
	 *            Coordinate system of the destination
	 */

	private void startMove(final double destination, final CoordinateSystem coordinate_system) throws Device.DeviceException, ThreadInterruptedException
	{
		// Computes the motor destination and the move timeout, records the destination and the
		// step context, then issues the first active step. If the device rejects the command, the
		// destination is cleared again before the exception propagates.
		try
		{
			double destination_motor;
			// An infinite destination is aimed half a tolerance inside the corresponding limit:
			// with max 100 and tolerance 0.1 the target is 99.95.
			if (destination == Double.POSITIVE_INFINITY)
			{
				destination_motor = getMaxPosition(CoordinateSystem.motor) - getTolerance() / 2.0;
			}
			else if (destination == Double.NEGATIVE_INFINITY)
			{
				destination_motor = getMinPosition(CoordinateSystem.motor) + getTolerance() / 2.0;
			}
			else
				destination_motor = transformPosition(destination, CoordinateSystem.motor, coordinate_system);

            // Infinite destinations get timeout 0, which waitEndOfMove treats as no limit.
            if (Double.isInfinite(destination))
			{
				mMoveTimeout = new Long(0);
			}
			else
			{
				final double current_motor = getPosition(CoordinateSystem.motor, ReadMode.CACHED);
				// Travel time in ms plus the device timeout: 20 units at speed 4 gives 5000 ms +
				// getTimeout. A NaN speed casts to 0, leaving only getTimeout.
				mMoveTimeout = new Long((long) ((Math.abs(destination_motor - current_motor) / getSpeed()) * 1000.0))
						+ getTimeout();
			}
			setDestination(destination_motor);
			// The coordinate system and the jog flag are read by the has*Move checks to enable or
			// skip the extra steps.
			mMoveCS = coordinate_system;
			mMoveJog = Double.isInfinite(destination);
			// Set to init so the doNextMoveStep call below starts at backlash.
			mMotorMoveStep = MotorMoveStep.init;
			doNextMoveStep();
		}
		catch (Device.DeviceException ex)
		{
			setDestination(Double.NaN);
			throw ex;
		}
	}

	/**
	 * The last step is relax when a relax move applies, destination otherwise; the monitor skips
	 * its intermediate position refresh only after this step.
	 */
	private boolean isFinalMoveStep()
	{
		if (hasRelaxMove())
		{
			if (mMotorMoveStep == MotorMoveStep.relax)
			{
				return true;
			}
		}
		else
		{
			if (mMotorMoveStep == MotorMoveStep.destination)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Context of the running move, set by startMove and read by the has*Move checks;
	 * mMoveStepDestination is the target of the current step in motor coordinates.
	 */
	private CoordinateSystem mMoveCS = null;
	private boolean mMoveJog = false;
	private Double mMoveStepDestination = null;

	/**
	 * Advances the step and computes its target in motor coordinates; NaN means the step does not
	 * apply and the next one is tried recursively. Returns false once idle is reached, true after
	 * a step was issued. With backlash 0.5, dynamic 0.2 and relax 0.25, a move from 12 down to 10
	 * issues 9.3, 9.8, 10 and 9.75; from 8 up to 10 the backlash step is skipped, giving 9.8, 10
	 * and 9.75.
	 */
	private boolean doNextMoveStep() throws Device.DeviceException, ThreadInterruptedException
	{
		mMotorMoveStep = mMotorMoveStep.getNextStep();
		if (mMotorMoveStep == MotorMoveStep.idle)
		{
			return false;
		}
		// Reset first so a step with no move of its own falls through to the recursive call at the
		// end.
		mMoveStepDestination = Double.NaN;
		switch (mMotorMoveStep)
		{
		// The backlash target also subtracts the dynamic move, so the later dynamic step
		// approaches its point from the same side.
		case backlash:
			if (hasBacklashMove())
			{
				mMoveStepDestination = getDestinationMotor() - getBacklash();
				if (hasDynamicMove())
				{
					mMoveStepDestination = mMoveStepDestination - getDynamicMove();
				}
			}
			break;
		case dynamic:
			if (hasDynamicMove())
			{
				mMoveStepDestination = getDestinationMotor() - getDynamicMove();
			}
			break;
		case destination:
			mMoveStepDestination = getDestinationMotor();
			break;
		case relax:
			if (hasRelaxMove())
			{
				mMotorMoveStep = MotorMoveStep.relax;
				// The relax delay is slept on the calling thread, normally the monitoring thread,
				// before the relax target is set.
				if (getRelaxDelay() > 0)
				{
					ThreadTools.sleep(getRelaxDelay());
				}
				mMoveStepDestination = getDestinationMotor() - getRelaxMove();
			}
			break;

		default:
			break;
		}
		// Targets are converted to counts for the hardware; in simulation nothing is sent and the
		// monitor moves the cached position instead.
		if (!Double.isNaN(mMoveStepDestination))
		{
			final double move_step_destination_cts = transformPosition(mMoveStepDestination.doubleValue(), CoordinateSystem.counts,
					CoordinateSystem.motor);
			if (!isSimulated())
				doMove(move_step_destination_cts);

			return true;
		}

		// Recursion goes at most through the remaining steps, because idle returns false.
		return doNextMoveStep();
	}

	/**
	 * Compared in counts against the backlash-corrected position. Positive backlash adds the step
	 * only when moving to lower positions, negative backlash only when moving to higher ones.
	 */
	private boolean hasBacklashMove()
	{
		final double destination_cts = transformPosition(getDestinationMotor(), CoordinateSystem.counts,
				CoordinateSystem.motor);
		final double device_position_cts = transformPosition(mDevicePosition, CoordinateSystem.counts,
				CoordinateSystem.motor);
		// Moves with infinite destinations and moves given in counts, units or motor coordinates
		// (ordinals below device) go straight to the destination.
		return (((getBacklash() > 0) && (destination_cts < device_position_cts)) || ((getBacklash() < 0) && (destination_cts > device_position_cts)))
				&& (mMoveJog == false) && (mMoveCS.ordinal() >= CoordinateSystem.device.ordinal());
	}

	/**
	 * Relax and dynamic steps need a positive backlash and a positive configured amount, under the
	 * same jog and coordinate conditions as the backlash step.
	 */
	private boolean hasRelaxMove()
	{
		return (getBacklash() > 0) && (getRelaxMove() > 0) && (mMoveJog == false)
				&& (mMoveCS.ordinal() >= CoordinateSystem.device.ordinal());
	}

	private boolean hasDynamicMove()
	{
		return (getBacklash() > 0) && (getDynamicMove() > 0) && (mMoveJog == false)
				&& (mMoveCS.ordinal() >= CoordinateSystem.device.ordinal());
	}

	public void moveRel(final double offset) throws Device.DeviceException, ThreadInterruptedException
	{
		moveRel(offset, true);
	}

	public void moveRel(final double offset, final CoordinateSystem coordinate_system) throws Device.DeviceException,
			ThreadInterruptedException
	{
		moveRel(offset, coordinate_system, true);
	}

	public void moveRel(final double offset, final boolean sync) throws Device.DeviceException, ThreadInterruptedException
	{
		moveRel(offset, CoordinateSystem.device, sync);
	}

	/**
	 * While a move runs the offset is added to its destination, so repeated calls add up: during a
	 * move to 5, moveRel(1) goes to 6, not to the current position plus 1. Without a move the
	 * cached position is the base.
	 */
	public void moveRel(final double offset, final CoordinateSystem coordinate_system, final boolean sync) throws Device.DeviceException,
			ThreadInterruptedException
	{
		final double destination;
		if (!Double.isNaN(getDestinationMotor()) && isProcessingMove())
		{
			destination = getDestination(coordinate_system);
		}
		else
		{
			destination = getPosition(coordinate_system, ReadMode.CACHED);
		}
		move(destination + offset, coordinate_system, sync);
	}

	public void changeDestination(final double destination) throws Device.DeviceException, ThreadInterruptedException
	{
		changeDestination(destination, CoordinateSystem.device);
	}

	/**
	 * Redirects a running move without stopping it: the step sequence restarts from init toward
	 * the new destination and the existing monitoring task carries on. Without a running move it
	 * throws NoOngoingMoveException, which changeDestinations catches to start a fresh move. The
	 * speed is not touched here.
	 */
	public void changeDestination(double destination, final CoordinateSystem coordinate_system)
			throws Device.DeviceException, ThreadInterruptedException
	{
		synchronized (mCommandLock)
		{
			assertPositionAllowed(destination, coordinate_system);
			destination = limitPositionToRange(destination, coordinate_system);
			final double destination_device = transformPosition(destination, CoordinateSystem.device, coordinate_system);
			final double current_device = getPosition(CoordinateSystem.device, ReadMode.CACHED);
			assertNoOngoingReferencing();
			assertOngoingMove();
			triggerChangingEvent(destination_device, current_device);
			triggerMoveStartingEvent(destination_device, current_device);
			startMove(destination, coordinate_system);
		}
	}

	public boolean isProcessingMove()
	{
		return (mMonitoringTask != null) && mMonitoringTask.isRunning();
	}

	/**
	 * Hook called under mCommandLock right before the first step is issued.
	 */
	protected void onMoveStarted()
	{
	}

	/**
	 * Called from the monitoring task after its loop ends, whether the move succeeded or not. A
	 * failed speed restore is only logged so the rest of the cleanup still runs.
	 */
	protected void onMoveEnded()
	{
		if (!Double.isNaN(mFormerSpeed) && (mFormerSpeed != getSpeed()))
		{
			try
			{
				_setSpeed(mFormerSpeed);
			}
			catch (Exception ex)
			{
				log(ex, Level.WARNING);
			}
		}
		mFormerSpeed = Double.NaN;

		// Clears the destination and resets the step to idle; the setpoint keeps the last target.
		setDestination(Double.NaN);
		try
		{
			// Refreshes status and position from the hardware so cached values reflect the final
			// position.
			update();
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Sets the configured default motor speed.
	 */
	public void setDefaultSpeed() throws Device.DeviceException, ThreadInterruptedException
	{
		// When the entry is missing, the current speed is left unchanged.
		final Double default_speed = (Double) getConfigEntry(CFG_DEFAULT_SPEED);
		if (default_speed != null)
		{
			setSpeed(default_speed);
		}
	}

	public void setSpeed(double speed) throws Device.DeviceException, ThreadInterruptedException
	{
		// The comparison is made before clamping: with max 5 and current 5, a request for 8 is
		// clamped to 5 and sent again.
		if (getSpeed() != speed)
		{
			final double max_speed = getMaxSpeed();
			if (!Double.isNaN(max_speed))
			{
				// A NaN max speed (missing entry) leaves the speed unclamped, and the default
				// infinite max does the same.
				speed = Math.min(max_speed, speed);
			}
			synchronized (mCommandLock)
			{
				_setSpeed(speed);
			}
		}
	}

	/**
	 * Caches the speed in units and sends it to the hardware in counts, without any clamping.
	 */
	private void _setSpeed(final double speed) throws Device.DeviceException, ThreadInterruptedException
	{
		mSpeed = speed;
		setCachedVariable(SPEED_VAR, mSpeed);
		if (!isSimulated())
		{
			doChangeSpeed(getSpeedCts());
		}
	}

	/**
	 * Get current motor speed
	 * 
	 * @return Current motor speed, or NaN if not set
	 */
	public double getSpeed()
	{
		if (mSpeed == null)
		{
			return Double.NaN;
		}
		return mSpeed.doubleValue();
	}

	/**
	 * Get current motor speed, in counts.
	 * 
	 * @return Motor speed in counts
	 */
	protected double getSpeedCts()
	{
		final double unit_ratio = getUnitRatio();
		if (mSpeed == null)
		{
			return Double.NaN;
		}
		// Units per time times counts per unit: speed 2 with unit ratio 1000 sends 2000.
		final double aux = mSpeed.doubleValue() * unit_ratio;
		return aux;
	}

	/**
	 * Retrieves the minimal position difference, given by the number of
	 * precision digits.
	 * 
	 * @return The resolution of the device, in device units. Positions closer
	 *         than the resolution are treated as the same position
	 */
	public double getResolution()
	{
		return getResolution(CoordinateSystem.device);
	}

	/**
	 * @param coordinate_system
	 *            Transformation used to express the resolution
	 * @return The resolution (in the coordinate system given) of the device.
	 *         Positions closer than the resolution are treated as the same
	 *         position
	 */
	public double getResolution(final CoordinateSystem coordinate_system)
	{
		final int digits = getPrecisionDigits();
		// 3 precision digits give 0.001; in counts it is multiplied by the unit ratio, so with
		// ratio 200 that becomes 0.2. Units, motor, device and user share the unscaled value.
		double resolution = (1.0 / Math.pow(10.0, digits));
		if (coordinate_system == CoordinateSystem.counts)
		{
			resolution *= getUnitRatio();
		}
		return resolution;
	}

	/**
	 * Maximum time for referencing, in ms. 60 seconds by default, may be
	 * changed by setReferencingTimeout()
	 */
	private int mReferencingTimeout = 60000;

	public int getReferencingTimeout()
	{
		return mReferencingTimeout;
	}

	public void setReferencingTimeout(final int value)
	{
		mReferencingTimeout = value;
	}

	/**
	 * True while reference() runs: isStopped then reports false, waitStopped also requires the
	 * referenced flag, and assertNoOngoingReferencing refuses new moves.
	 */
	private boolean bReferencing = false;
	/**
	 * Lets the closing move to zero after referencing pass assertNoOngoingReferencing.
	 */
	private boolean bHomeClearMove = false;

	public void reference() throws Device.DeviceException, ThreadInterruptedException
	{
		reference(true);
	}

	public void reference(final boolean sync) throws Device.DeviceException, ThreadInterruptedException
	{
		reference(-1, sync);
	}

	public void reference(final int timeout) throws Device.DeviceException, ThreadInterruptedException
	{
		reference(timeout, true);
	}

	/**
	 * A negative timeout means the referencing timeout. An asynchronous call re-enters this method
	 * synchronously through Invoker and only logs its errors. The synchronous path holds
	 * mCommandLock throughout, refuses while a monitored move runs, lets listeners veto, then sets
	 * the flags, applies the default speed, references, waits, reads the hardware and optionally
	 * moves to zero.
	 */
	public void reference(final int timeout, final boolean sync) throws Device.DeviceException, ThreadInterruptedException
	{
		final int referencing_timeout = timeout < 0 ? getReferencingTimeout() : timeout;
		// The asynchronous form resolves the timeout before handing off, so the default is not
		// looked up again.
		if (!sync)
		{
			Invoker.Invoke(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						reference(referencing_timeout, true);
					}
					catch (BaseException ex)
					{
						log(ex);
					}
				}
			}, Invoker.Mode.async);
			return;
		}
		synchronized (mCommandLock)
		{
			// Checked before the starting event, so listeners are not asked when a move already
			// runs.
			assertNoOngoingMove();
			Exception e = null;
			final double current_device = getPosition(CoordinateSystem.device, ReadMode.CACHED);
			triggerReferencingStartingEvent(current_device);
			try
			{
				if (isSimulated())
				{
					// In simulation referencing is a move to the simulated initial position; it is
					// started before bReferencing is set so assertNoOngoingReferencing lets it
					// through, and the lock is re-entrant for the same thread.
					final double aux = getSimulatedInitialValue();
					move(aux, false);
				}
				bReferencing = true;
				mSetpoint = null;
				triggerReferencingStartedEvent();
				setDefaultSpeed();
				if (!isSimulated())
					doReference();
				// In simulation a move is being monitored, so this wait goes through
				// waitEndOfMove; on hardware it polls the status until in position and referenced.
				waitStopped(referencing_timeout);
				mMotorMotionListenerPosition = Double.NaN;
				doUpdate();
                // Home clear ends referencing with a synchronous move to 0 in device coordinates
                // at the default speed.
                if ((Boolean) getConfigEntry(CFG_HOME_CLEAR))
				{
					bHomeClearMove = true;
					setDefaultSpeed();
					move(0.0);
				}
			}
			catch (Exception ex)
			{
				e = ex;
				// Device errors and interruptions propagate as they are; anything else is wrapped,
				// and e keeps the original for the ended event.
				if (ex instanceof Device.DeviceException)
					throw (Device.DeviceException) ex;
				if (ex instanceof ThreadInterruptedException)
					throw (ThreadInterruptedException) ex;

				throw new ReferencingException(ex);
			}
			finally
			{
				// Runs on success and failure alike, so the flags are always cleared and listeners
				// always receive the ended event.
				setDestination(Double.NaN);
				bReferencing = false;
				bHomeClearMove = false;
				triggerReferencingEndedEvent(e);
			}
		}
	}

	public boolean isReferencing()
	{
		return bReferencing;
	}

	public void stop() throws Device.DeviceException, ThreadInterruptedException
	{
		stop(true);
	}

	/**
	 * Issues a stop to the device and cancels the ongoing move monitoring. This
	 * is *not* equivalent to a move to the current position. If sync, waits
	 * until the move monitoring has ended.
	 */
	public void stop(final boolean sync) throws Device.DeviceException, ThreadInterruptedException
	{
		// Canceling only sets a flag: the monitoring task ends with CanceledWaitMoveException once
		// the motor reports in position, or with a stop timeout. doStop itself is sent under the
		// lock.
		try
		{
			synchronized (mCommandLock)
			{
				if (isProcessingMove())
					mMonitoringTask.cancel();
				if (!isSimulated())
					doStop();
			}
			// Waiting happens outside the lock so the monitoring task and other commands are not
			// blocked; sync is what move relies on before starting a new task.
			if (sync)
			{
				while (isProcessingMove())
				{
					ThreadTools.sleepWaitLoop();
				}
			}
		}
		finally
		{
			// Cleared in every case so the next reads after a stop go to the hardware.
			resetCachedVariables();
		}
	}

	public double getDestination()
	{
		return getDestination(CoordinateSystem.device);
	}

	/**
	 * NaN when no move is running.
	 */
	public double getDestination(final CoordinateSystem coordinate_system)
	{
		if (mDestination == null)
		{
			return Double.NaN;
		}
		return transformPosition(mDestination.doubleValue(), coordinate_system, CoordinateSystem.motor);
	}

	private double getDestinationMotor()
	{
		if (mDestination == null)
		{
			return Double.NaN;
		}
		return mDestination.doubleValue();
	}

	/**
	 * A NaN destination ends the step sequence; any other value also becomes the setpoint, which
	 * outlives the move and is what changedDestination compares against. The value is published in
	 * the cache as Destination.
	 */
	private void setDestination(final double destination)
	{
		if (Double.isNaN(destination))
		{
			mMotorMoveStep = MotorMoveStep.idle;
			mMoveStepDestination = null;
		}
		else
		{
			mSetpoint = destination;
		}
		mDestination = destination;
		setCachedVariable(DESTINATION_VAR, mDestination);
	}

	/**
	 * NaN until a destination has been set, and again after doInitialize or reference.
	 */
	public double getSetpoint(final CoordinateSystem coordinate_system)
	{
		if (mSetpoint == null)
			return Double.NaN;

		return transformPosition(mSetpoint, coordinate_system, CoordinateSystem.motor);
	}

	/**
	 * Read 'Position' from device. Ignores any error that might be raised.
	 */
	public void updatePosition()
	{
		try
		{
			getPosition(ReadMode.DEVICE);
		}
		catch (Exception ex)
		{
		}
	}

	public double getPosition() throws Device.DeviceException, ThreadInterruptedException
	{
		return getPosition(ReadMode.DEVICE);
	}

	public double getPosition(final CoordinateSystem coordinate_system) throws Device.DeviceException,
			ThreadInterruptedException
	{
		return getPosition(coordinate_system, ReadMode.DEVICE);
	}

	public double getPosition(final ReadMode mode) throws Device.DeviceException, ThreadInterruptedException
	{
		return getPosition(CoordinateSystem.device, mode);
	}

	public double getPosition(final CoordinateSystem coordinate_system, final ReadMode mode) throws Device.DeviceException,
			ThreadInterruptedException
	{
		return getPosition(coordinate_system, mode, false);
	}

	/**
	 * In simulation the cache is the only source; it is seeded on first use with the simulated
	 * initial value. DEVICE, or a missing cache, reads counts from the hardware and caches them in
	 * motor coordinates, firing position events. With backlash set, device and user coordinates
	 * return the backlash-corrected position while counts, units and motor return the raw one.
	 */
	public double getPosition(final CoordinateSystem coordinate_system, ReadMode mode, final boolean rounded) throws Device.DeviceException,
			ThreadInterruptedException
	{
		Double cache = (Double) getCachedVariable("Position");
		if (isSimulated())
		{
			if (cache == null)
			{
				cache = getSimulatedInitialValue();
				setPositionCache(cache);
			}
			mode = ReadMode.CACHED;
		}
		// Raised only when the cache is empty; in simulation the cache has just been seeded, so
		// this never fires there.
		if ((mode == ReadMode.CACHE_NO_FETCH) && (cache == null))
			throw new Device.UnavailableCacheException();

		if ((mode == ReadMode.DEVICE) || (cache == null))
		{
			final double position_cts = doReadPosition();
			cache = transformPosition(position_cts, CoordinateSystem.motor, CoordinateSystem.counts);
			setPositionCache(cache);
		}
		if (getBacklash() != 0)
		{
			if (getBacklash() > 0)
			{
				// The corrected position moves only when the raw one pushes it: with backlash 0.5
				// and a tracked 10, a raw 9.8 keeps 10 (inside 9.8..10.3), while a raw 9.2 pulls
				// it to 9.7.
				mDevicePosition = Math.max(cache, Math.min(mDevicePosition, cache + getBacklash()));
			}
			else
			{
				// Mirror case for negative backlash, keeping the tracked position within cache +
				// backlash..cache.
				mDevicePosition = Math.min(cache, Math.max(mDevicePosition, cache + getBacklash()));
			}
			if (coordinate_system.ordinal() >= CoordinateSystem.device.ordinal())
				return transformPosition(mDevicePosition, coordinate_system, CoordinateSystem.motor, rounded);
		}
		else
			mDevicePosition = cache;

		return transformPosition(cache, coordinate_system, CoordinateSystem.motor, rounded);
	}

	/**
	 * 0 when allowed; otherwise the middle of a finite range, or the one finite limit. With limits
	 * 5..15 the start is 10; with only a minimum of 5 it is 5.
	 */
	private double getSimulatedInitialValue()
	{
		double ret = 0;
		if (isPositionAllowed(ret) == false)
		{
			final double min = (Double) getConfigEntry(CFG_MIN_POSITION);
			final double max = (Double) getConfigEntry(CFG_MAX_POSITION);
			if (!Double.isInfinite(min) && !Double.isInfinite(max))
				ret = (min + max) / 2;
			else if (!Double.isInfinite(min))
				ret = min;
			else if (!Double.isInfinite(max))
				ret = max;
		}
		return ret;
	}

	public String getPositionStr() throws Device.DeviceException, ThreadInterruptedException
	{
		return getPositionStr(getPosition());
	}

	public String getPositionStr(final CoordinateSystem coordinate_system) throws Device.DeviceException,
			ThreadInterruptedException
	{
		return getPositionStr(getPosition(coordinate_system));
	}

	public String getPositionStr(final ReadMode mode) throws Device.DeviceException, ThreadInterruptedException
	{
		return getPositionStr(getPosition(mode));
	}

	public String getPositionStr(final CoordinateSystem coordinate_system, final ReadMode mode) throws Device.DeviceException,
			ThreadInterruptedException
	{
		return getPositionStr(getPosition(coordinate_system, mode));
	}

	/**
	 * With 2 digits, 3.14159 gives "3.14"; String.format uses the default locale, so the decimal
	 * separator follows it.
	 */
	public String getPositionStr(final double position)
	{
		if (Double.isNaN(position))
			return "NaN";

		final Integer digits = getPrecisionDigits();
		final String fmt = "%1." + digits.toString() + "f";
		return String.format(fmt, position);
	}

	public void assertNotInError(final ReadMode mode) throws Device.DeviceException, ThreadInterruptedException
	{
		final MotorStatus status = getStatus(mode);
		status.assertNotInError();
	}

	public void assertReferenced(final ReadMode mode) throws Device.DeviceException, ThreadInterruptedException
	{
		if (getStatus(mode).referenced == false)
			throw new NotReferencedException();
	}

	public void assertPositionAllowed(final double position) throws Device.DeviceException
	{
		assertPositionAllowed(position, CoordinateSystem.device);
	}

	/**
	 * The limits are read first only to build the exception message.
	 */
	public void assertPositionAllowed(final double position, final CoordinateSystem coordinate_system) throws Device.DeviceException
	{
		final Double min_position = getMinPosition(coordinate_system);
		final Double max_position = getMaxPosition(coordinate_system);
		if (!isPositionAllowed(position, coordinate_system))
			throw new InvalidPositionException(position, min_position, max_position);
	}

	public boolean isPositionAllowed(final double position)
	{
		return isPositionAllowed(position, CoordinateSystem.device);
	}

	/**
	 * The range is widened by one resolution and the bounds are exclusive, and NaN is refused.
	 * With limits 0..10 and 2 digits, -0.009 and 10.009 pass while -0.01 is refused. Free-rotation
	 * motors have infinite limits in device and user coordinates, so only NaN and infinities are
	 * refused there.
	 */
	public boolean isPositionAllowed(final double position, final CoordinateSystem coordinate_system)
	{
		final Double min_position = getMinPosition(coordinate_system) - getResolution(coordinate_system);
		final Double max_position = getMaxPosition(coordinate_system) + getResolution(coordinate_system); 
		if (Double.isNaN(position) || (position <= min_position) || (position >= max_position))
		{
			return false;
		}
		return true;
	}

	/**
	 * Forces the position to the range defined for the motor. Position and
	 * range are both evaluated in the given coordinate system.
	 * 
	 * @param position
	 *            Position to be checked, in the given coordinate system
	 * @return The position limited to the range
	 */
	public double limitPositionToRange(double position, final CoordinateSystem coordinate_system)
	{
		// Clamps into the limits of the given coordinate system; isPositionAllowed should run
		// first, because this silently pulls far-out values to the nearest limit.
		position = Math.max(position, getMinPosition(coordinate_system));
		position = Math.min(position, getMaxPosition(coordinate_system));
		return position;
	}

	/**
	 * value is in motor coordinates. The first position ever cached fires a changed event, and
	 * every position goes to the throttled motion listeners in device coordinates.
	 */
	private void setPositionCache(final double value)
	{
		final boolean has_cache = hasCachedVariable("Position");
		setCachedVariable("Position", value);
		final double device_position = transformPosition(value, CoordinateSystem.device, CoordinateSystem.motor);
		if (!has_cache)
			triggerChangedEvent(device_position);
		triggerPositionChangeEvent(device_position);
	}

	/**
	 * Change the cache position of the simulated motor. Only has effect in
	 * simulated mode
	 * 
	 * @param value
	 *            New motor position in motor coordinates
	 */
	public void setSimulatedValue(final double value)
	{
		if (isSimulated())
		{
			setPositionCache(value);
		}
	}

	public boolean hasPositionCache()
	{
		return null != getCachedVariable("Position");
	}

	public void assertOngoingMove() throws NoOngoingMoveException
	{
		if (!isProcessingMove())
			throw new NoOngoingMoveException();
	}

	public void assertNoOngoingMove() throws OngoingMoveException
	{
		if (isProcessingMove())
			throw new OngoingMoveException();
	}

	/**
	 * The home-clear move at the end of referencing is exempt, so it can start while bReferencing
	 * is still true.
	 */
	public void assertNoOngoingReferencing() throws OngoingReferencingException
	{
		if (bReferencing && (bHomeClearMove == false))
			throw new OngoingReferencingException();
	}

	/**
	 * Reads the device and accepts a distance up to the tolerance in device coordinates.
	 */
	public void assertInPosition(final double position) throws Device.DeviceException, ThreadInterruptedException
	{
		if (isInPosition(position, ReadMode.DEVICE) == false)
			throw new NotInPositionException(position);
	}

	/**
	 * Before the first move it falls back to the device timeout.
	 */
	public long getMoveTimeout()
	{
		if (mMoveTimeout == null)
		{
			return getTimeout();
		}
		else
			return mMoveTimeout.longValue();
	}

	public double getMinPosition()
	{
		return getMinPosition(CoordinateSystem.device);
	}

	/**
	 * NaN when no minimum is configured. For free rotation, device and user coordinates have no
	 * lower bound; otherwise the configured motor value is transformed: with home offset 2 and
	 * ratio 100, a motor minimum of 0 is 200 counts.
	 */
	public double getMinPosition(final CoordinateSystem coordinate_system)
	{
		if (hasConfigEntry(CFG_MIN_POSITION) == false)
		{
			return Double.NaN;
		}
        final double min_motor = (Double) getConfigEntry(CFG_MIN_POSITION);
		if ((getMoveType() == MoveType.FreeRotation) && (coordinate_system.ordinal() >= CoordinateSystem.device.ordinal()))
		{
			return Double.NEGATIVE_INFINITY;
		}
		return transformPosition(min_motor, coordinate_system, CoordinateSystem.motor);
	}

	public double getMaxPosition()
	{
		return getMaxPosition(CoordinateSystem.device);
	}

	public double getMaxPosition(final CoordinateSystem coordinate_system)
	{
		if (hasConfigEntry(CFG_MAX_POSITION) == false)
		{
			return Double.NaN;
		}
        final double max_motor = (Double) getConfigEntry(CFG_MAX_POSITION);
		if ((getMoveType() == MoveType.FreeRotation) && (coordinate_system.ordinal() >= CoordinateSystem.device.ordinal()))
		{
			return Double.POSITIVE_INFINITY;
		}
		return transformPosition(max_motor, coordinate_system, CoordinateSystem.motor);
	}

	public double getMaxSpeed()
	{
		if (hasConfigEntry(CFG_MAX_SPEED) == false)
		{
			return Double.NaN;
		}
		return (Double) getConfigEntry(CFG_MAX_SPEED);
	}

	public double getDefaultSpeed()
	{
		if (hasConfigEntry(CFG_DEFAULT_SPEED) == false)
		{
			return Double.NaN;
		}
		return (Double) getConfigEntry(CFG_DEFAULT_SPEED);
	}

	public double getSmallStep()
	{
		if (hasConfigEntry(CFG_SMALL_STEP) == false)
		{
			return Double.NaN;
		}
		return (Double) getConfigEntry(CFG_SMALL_STEP);
	}

	public double getLargeStep()
	{
		if (hasConfigEntry(CFG_LARGE_STEP) == false)
		{
			return Double.NaN;
		}
		return (Double) getConfigEntry(CFG_LARGE_STEP);
	}

	/**
	 * A missing entry means no backlash, which disables every backlash, dynamic and relax step.
	 */
	public double getBacklash()
	{
		if (hasConfigEntry(CFG_BACKLASH) == false)
			return 0;

		return (Double) getConfigEntry(CFG_BACKLASH);
	}

	public double getHomeOffset()
	{
		if (hasConfigEntry(CFG_HOME_OFFSET) == false)
			return 0;

		return (Double) getConfigEntry(CFG_HOME_OFFSET);
	}

	/**
	 * A missing ratio means counts and units are equal.
	 */
	public double getUnitRatio()
	{
		if (hasConfigEntry(CFG_UNIT_RATIO) == false)
			return 1;

		return (Double) getConfigEntry(CFG_UNIT_RATIO);
	}

	public String getUnit()
	{
        if (hasConfigEntry(CFG_UNIT) == false)
			return "";

		return (String) getConfigEntry(CFG_UNIT);
	}

	/**
	 * Accepts the enum itself or its name as a string; any other value, or a failed lookup, gives
	 * Translation.
	 */
	public MoveType getMoveType()
	{
		try
		{
            final Object obj = getConfigEntry(CFG_MOVE_TYPE);
			if (obj instanceof MoveType)
				return (MoveType) obj;
			// valueOf is case-sensitive, so a name in another case also falls back to Translation.
			return MoveType.valueOf(String.valueOf(obj));
		}
		catch (Exception ex)
		{
			return MoveType.Translation;
		}
	}

	/**
	 * A missing entry gives 0 digits, so the resolution becomes 1.
	 */
	public int getPrecisionDigits()
	{
		if (hasConfigEntry(CFG_PRECISION_DIGITS) == false)
			return 0;

		return (Integer) getConfigEntry(CFG_PRECISION_DIGITS);
	}

	public double getTolerance()
	{
		return getTolerance(CoordinateSystem.device);
	}

	/**
	 * An explicit tolerance wins; a NaN one is derived as the larger of the backlash and five
	 * resolutions. With 2 digits that gives 0.05, or 0.2 when the backlash is 0.2. In counts it is
	 * multiplied by the unit ratio.
	 */
	public double getTolerance(final CoordinateSystem coordinate_system)
	{
		Double tolerance = Double.NaN;
		if (hasConfigEntry(CFG_TOLERANCE))
			tolerance = (Double) getConfigEntry(CFG_TOLERANCE);
		if (Double.isNaN(tolerance))
		{
			tolerance = Math.max(getBacklash(), getResolution() * 5.0);
		}
		if (coordinate_system == CoordinateSystem.counts)
		{
			tolerance *= getUnitRatio();
		}
		return tolerance;
	}

	public static final String CFG_RELAX_MOVE = "Relax Move";
	public static final String CFG_RELAX_DELAY = "Relax Delay";

	/**
	 * Removes both entries, after which getRelaxMove returns 0 and no relax step is made.
	 */
	public void resetRelaxMove(final boolean value)
	{
		removeConfigEntry(CFG_RELAX_MOVE);
		removeConfigEntry(CFG_RELAX_DELAY);
	}

	/**
	 * Default relax: half the backlash with a 200 ms delay, so a backlash of 0.4 gives 0.2.
	 */
	public void setRelaxMove()
	{
		setRelaxMove(getBacklash() / 2, 200);
	}

	public void setRelaxMove(final double value, final int delay)
	{
		setConfigEntry(CFG_RELAX_MOVE, new Double(value));
		setConfigEntry(CFG_RELAX_DELAY, new Integer(delay));
	}

	/**
	 * A missing or NaN entry means no relax step.
	 */
	public double getRelaxMove()
	{
        final Double value = (Double) getConfigEntry(CFG_RELAX_MOVE);
		if ((value == null) || Double.isNaN(value.doubleValue()))
		{
			return 0.0;
		}
		return value.doubleValue();
	}

	public int getRelaxDelay()
	{
        final Integer value = (Integer) getConfigEntry(CFG_RELAX_DELAY);
		if (value == null)
		{
			return 0;
		}
		return value.intValue();
	}

	public static final String CFG_DYNAMIC_MOVE = "Dynamic Move";

	/**
	 * Default dynamic move is half the backlash; it only takes effect while the backlash is
	 * positive.
	 */
	public void setDynamicMove()
	{
		setConfigEntry(CFG_DYNAMIC_MOVE, new Double(getBacklash() / 2));
	}

	public void resetDynamicMove()
	{
		removeConfigEntry(CFG_DYNAMIC_MOVE);
	}

	public void setDynamicMove(final double value)
	{
		setConfigEntry(CFG_DYNAMIC_MOVE, new Double(value));
	}

	/**
	 * A missing or NaN entry means no dynamic step.
	 */
	public double getDynamicMove()
	{
        final Double value = (Double) getConfigEntry(CFG_DYNAMIC_MOVE);
		if ((value == null) || Double.isNaN(value.doubleValue()))
		{
			return 0.0;
		}
		return value.doubleValue();
	}

	/**
	 * 0 means no error and gives null; otherwise the mask is shown in hex, so 26 becomes 1A after
	 * the error prefix. Subclasses override this to decode their own bits.
	 */
	protected String getErrorDesc(final int error_mask)
	{
		if (error_mask == 0)
			return null;

		return MessageManager.getErrorStr() + " " + String.format("%1X", error_mask);
	}

	/**
	 * Plain status snapshot; an inner class so getErrorDesc uses the owning motor's override.
	 */
	public class MotorStatus
	{
		public boolean busy;
		public boolean open_loop;
		public boolean in_position;
		public boolean referenced;
		public boolean lim_inf;
		public boolean lim_sup;
		public int error_mask;

		public String getErrorDesc()
		{
			if (error_mask == 0)
				return null;
			else
			{
				final String ret = Motor.this.getErrorDesc(error_mask);
				return DataTools.setFirstCharToUpperCase(ret);
			}
		}

		/**
		 * Open loop is checked first; a positive mask then raises a MotorErrorException carrying
		 * this status's description.
		 */
		public void assertNotInError() throws MotorErrorException
		{
			if(open_loop)
			{
				throw new MotorOpenLoopException();
			}
			if (error_mask > 0)
			{
				throw new MotorErrorException(this);
			}
		}

		@Override
		public String toString()
		{
			return "busy" + ":" + String.valueOf(busy) + " " + "open_loop" + ":" + String.valueOf(open_loop) + " "
					+ "in_position" + ":" + String.valueOf(in_position) + " " + "referenced" + ":"
					+ String.valueOf(referenced) + " " + "lim_inf" + ":" + String.valueOf(lim_inf) + " " + "lim_sup"
					+ ":" + String.valueOf(lim_sup) + " " + "error_mask" + ":" + String.valueOf(error_mask);
		}
	}

    /**
     * Synchronous move in device coordinates, for the ReadWritable interface.
     */
    public void setValue(final double value) throws DeviceException, ThreadInterruptedException
    {
        move(value, true);
    }

    public double getMinValue()
    {
        return getMinPosition();
    }

    public double getMaxValue()
    {
        return getMaxPosition();
    }

    public void setValueAsync(final double value) throws DeviceException, ThreadInterruptedException
    {
        move(value, false);
    }

    public boolean isInPosition(final double pos, final ReadMode mode) throws Device.DeviceException, ThreadInterruptedException
    {
        return isInPosition(pos, CoordinateSystem.device, mode);
    }

    /**
     * The tolerance bound is inclusive: with tolerance 0.05 and target 10, a position of 10.05
     * counts as in position.
     */
    public boolean isInPosition(final double pos, final CoordinateSystem cs, final ReadMode mode) throws DeviceException, ThreadInterruptedException
    {
        final double cur = getPosition(cs, mode);
        final double tolerance = getTolerance(cs);
        return Math.abs(cur - pos) <= tolerance;
    }

    /**
     * Reads from the given mode and rounds to the precision digits.
     */
    @Override
    public double getValue(final ReadMode mode) throws BaseException
    {
        return DataTools.roundDouble(getPosition(mode), getPrecisionDigits());
    }

	/**
	 * This method should be used to retrieve the minimal allowed position
	 * according to all accessible soft limits and interlocks. In simulated
	 * mode, the position is read from the cache (as if it was a real motor).
	 * The equivalent method to get the minimum possible position ignoring
	 * interlocks is "getMinPosition"
	 */
	public double getCurrentMinPosition() throws Device.DeviceException, ThreadInterruptedException
	{
		return getCurrentMinPosition(CoordinateSystem.device);
	}

	/**
	 * Starts from the configured minimum and raises it to the highest minimum reported by any
	 * interlock that contains this motor. Interlock values are in device coordinates and are
	 * transformed first. Device errors pass through, an interlocked condition becomes an
	 * InterlockedException, and any other failure names the interlock.
	 */
	public double getCurrentMinPosition(final CoordinateSystem coordinate_system) throws Device.DeviceException,
			ThreadInterruptedException
	{
		double min = getMinPosition(coordinate_system);
		for (final Interlock i : Interlock.instances.toArray(new Interlock[0]))
		{
			if (i.contains(this))
			{
				double interlock_min = Double.NaN;
				try
				{
					interlock_min = i.getMinPosition(this);
				}
				catch (Device.DeviceException ex)
				{
					throw ex;
				}
				catch (Interlock.InterlockedException ex)
				{
					throw new InterlockedException();
				}
				catch (BaseException ex)
				{
					throw new Device.DeviceException("Error reading minimum position from interlock: " + i.getName(), ex);
				}
				if (Double.isNaN(interlock_min) == false)
				{
					interlock_min = transformPosition(interlock_min, coordinate_system, CoordinateSystem.device);
					// For free rotation in coordinates below device, an interlock minimum more
					// than a tolerance above the current position is shifted down by one turn so
					// it lies below that position.
					if ((getMoveType() == MoveType.FreeRotation) && (coordinate_system.ordinal() < CoordinateSystem.device.ordinal()))
					{
						final double current = getPosition(coordinate_system, ReadMode.CACHED);
						if ((interlock_min - getTolerance()) > current)
							interlock_min -= transformPosition(360.0, coordinate_system, CoordinateSystem.motor);
					}
					// Only a value that is not NaN can tighten the limit.
					min = Math.max(interlock_min, min);
				}
			}
		}
		return min;
	}

	public double getCurrentMaxPosition() throws Device.DeviceException, ThreadInterruptedException
	{
		return getCurrentMaxPosition(CoordinateSystem.device);
	}

	/**
	 * Mirror of getCurrentMinPosition: the lowest reported maximum wins, and for free rotation a
	 * maximum below the current position is shifted up by one turn.
	 */
	public double getCurrentMaxPosition(final CoordinateSystem coordinate_system) throws Device.DeviceException,
			ThreadInterruptedException
	{
		double max = getMaxPosition(coordinate_system);

		for (final Interlock i : Interlock.instances.toArray(new Interlock[0]))
		{
			if (i.contains(this))
			{
				double interlock_max = Double.NaN;
				try
				{
					interlock_max = i.getMaxPosition(this);
				}
				catch (Device.DeviceException ex)
				{
					throw ex;
				}
				catch (Interlock.InterlockedException ex)
				{
					throw new InterlockedException();
				}
				catch (BaseException ex)
				{
					throw new Device.DeviceException("Error reading maximum position from interlock: " + i.getName(), ex);
				}
				if (Double.isNaN(interlock_max) == false)
				{
					interlock_max = transformPosition(interlock_max, coordinate_system, CoordinateSystem.device);
					if ((getMoveType() == MoveType.FreeRotation) && (coordinate_system.ordinal() < CoordinateSystem.device.ordinal()))
					{
						final double current = getPosition(coordinate_system, ReadMode.CACHED);
						if ((interlock_max + getTolerance()) < current)
							interlock_max += transformPosition(360.0, coordinate_system, CoordinateSystem.motor);
					}
					max = Math.min(interlock_max, max);
				}
			}
		}
		return max;
	}

	/**
	 * The first active interlock containing this motor decides; 0 when there is none. In counts
	 * the value is multiplied by the unit ratio.
	 */
	public double getInterlockMinMaxSearchResolution(final CoordinateSystem coordinate_system)
	{
		for (final Interlock i : Interlock.instances.toArray(new Interlock[0]))
		{
			if (i.isActive() && i.contains(this))
			{
				double resolution_device = Interlock.getMinMaxSearchResolution(this);
				if (coordinate_system == CoordinateSystem.counts)
				{
					resolution_device *= getUnitRatio();
				}
				return resolution_device;
			}
		}
		return 0.0;
	}

	public static double[] getCurrentPosition(final Motor[] motors)
	{
		return getCurrentPosition(motors, CoordinateSystem.device);
	}

	public static double[] getCurrentPosition(final Motor[] motors, final CoordinateSystem coordinate_system)
	{
		return getCurrentPosition(motors, coordinate_system, ReadMode.DEVICE);
	}

	public static double[] getCurrentPosition(final Motor[] motors, final CoordinateSystem coordinate_system,
			final ReadMode read_mode)
	{
		return getCurrentPosition(motors, coordinate_system, read_mode, false);
	}

	/**
	 * A failure for one motor gives NaN at its index instead of aborting the whole read.
	 */
	public static double[] getCurrentPosition(final Motor[] motors, final CoordinateSystem coordinate_system,
			final ReadMode read_mode, final boolean rounded)
	{
		final double[] pos = new double[motors.length];
		for (int i = 0; i < motors.length; i++)
		{
			try
			{
				pos[i] = motors[i].getPosition(coordinate_system, read_mode, rounded);
			}
			catch (Exception ex)
			{
				pos[i] = Double.NaN;
			}
		}
		return pos;
	}

	/**
	 * Produces name=position pairs joined by ", ", each position formatted with its own motor's
	 * digits.
	 */
	private static String getPositionsString(final Motor[] motors, final double[] positions)
	{
		String ret = "";
		for (int i = 0; i < motors.length; i++)
		{
			ret += motors[i].getName() + "=" + motors[i].getPositionStr(positions[i]);
			if (i < (motors.length - 1))
			{
				ret += ", ";
			}
		}
		return ret;
	}

	/**
	 * Thrown when a simultaneous move listener rejects a simultaneous move.
	 */
	public static class SimultaneousPositionChangeException extends BaseException
	{

		/**
		 * Motors and device destinations of the rejected move, after NaN entries were removed.
		 */
		public final Motor[] motors;
		public final double[] positions;

		public SimultaneousPositionChangeException(final Motor[] motors, final double[] positions, final Throwable cause)
		{
			super(MessageManager.getPositionChangeExceptionMsg() + ": " + Motor.getPositionsString(motors, positions), cause);
			this.positions = positions;
			this.motors = motors;
		}
	}

	/**
	 * True only while simultaneousMove is calling move for this motor, so subclasses can tell
	 * group starts from single moves.
	 */
	private boolean mStartingSimultaneousMove = false;

	protected boolean isStartingSimultaneousMove()
	{
		return mStartingSimultaneousMove;
	}

	/**
	 * Move several motors simultaneously.
	 * 
	 * @param motors
	 *            Motors to move
	 * @param destinations
	 *            Matching destinations. These positions are used in device
	 *            coordinates.
	 * @param sync
	 *            If false, return immediately
	 */
	public static void simultaneousMove(final Motor[] motors, final double[] destinations, final boolean sync)
			throws Device.DeviceException, SimultaneousPositionChangeException, ThreadInterruptedException
	{
		simultaneousMove(motors, CoordinateSystem.device, destinations, sync);
	}

	/**
	 * Move several motors simultaneously.
	 * 
	 * @param motors
	 *            Motors to move
	 * @param coordinate_system
	 *            Coordinate system used to evaluate positions
	 * @param destinations
	 *            Matching destination positions.
	 * @param sync
	 *            If false, return immediately
	 */
	public static void simultaneousMove(final Motor[] motors, final CoordinateSystem coordinate_system,
			final double[] destinations, final boolean sync) throws Device.DeviceException,
			SimultaneousPositionChangeException, ThreadInterruptedException
	{
		simultaneousMove(motors, coordinate_system, destinations, Double.NaN, sync);
	}

	/**
	 * Move several motors simultaneously. If a value for the time is given, the
	 * motors speed will be changed according to the expected time to perform
	 * the move. If NaN is given, the default speeds will be used. Motors with a
	 * NaN destination are not moved.
	 * 
	 * @param motors
	 *            Motors to move
	 * @param coordinate_system
	 *            Coordinate system used to evaluate positions
	 * @param destinations
	 *            Matching destination positions.
	 * @param time
	 *            Expected time of the move (in secs.), 0 for the minimum time
	 * @param sync
	 *            If false, return immediately
	 */
	public static void simultaneousMove(Motor[] motors, final CoordinateSystem coordinate_system,
			double[] destinations, final double time, final boolean sync) throws Device.DeviceException,
			SimultaneousPositionChangeException, ThreadInterruptedException
	{
		// Runs backward so removing an entry does not shift the indexes still to be checked. When
		// nothing is removed, the clamping below writes into the caller's destinations array.
		for (int i = destinations.length - 1; i >= 0; i--)
		{
			if (Double.isNaN(destinations[i]))
			{
				motors = (Motor[]) DataTools.removeArrayElement(motors, i);
				destinations = (double[]) DataTools.removeArrayElement(destinations, i);
			}
		}
		// Current positions come from the cache and are read before any motor is stopped.
		double[] positions_device = Motor.getCurrentPosition(motors, CoordinateSystem.device, ReadMode.CACHED);
		final double[] destinations_device = new double[destinations.length];
		for (int i = 0; i < destinations.length; i++)
		{
			destinations_device[i] = motors[i].transformPosition(destinations[i], CoordinateSystem.device,
					coordinate_system);
		}

		// Every motor is checked before anything moves: one out-of-range, referencing or erroneous
		// motor aborts the whole group.
		for (int i = 0; i < motors.length; i++)
		{
			motors[i].assertPositionAllowed(destinations[i], coordinate_system);
			destinations[i] = motors[i].limitPositionToRange(destinations[i], coordinate_system);
			destinations_device[i] = motors[i].limitPositionToRange(destinations_device[i], CoordinateSystem.device);
			motors[i].assertNoOngoingReferencing();
			motors[i].assertNotInError(ReadMode.CACHED);
		}
		// Stops every running move and waits for all of them before listeners are asked, so a veto
		// leaves the motors stopped.
		stopSimultaneousMove(motors);

		// Listeners run while the static list lock is held; the first BaseException vetoes the
		// group move and an interruption passes through unchanged.
		synchronized (mSimultaneousMoveListeners)
		{
			for (final SimultaneousMoveListener listener : mSimultaneousMoveListeners)
			{
				try
				{
					listener.onMoveStarting(motors, destinations_device, positions_device);
				}
				catch (ThreadInterruptedException ex)
				{
					throw ex;
				}
				catch (BaseException ex)
				{
					throw new SimultaneousPositionChangeException(motors, destinations_device, ex);
				}
			}
		}

		// Motors with a NaN speed travel less than one resolution and are not moved.
		final double[] move_speed = calculateMoveSpeeds(motors, destinations_device, positions_device, time);

		for (int i = 0; i < motors.length; i++)
		{
			try
			{
				// Each start is asynchronous with its computed speed; a failure to start one motor
				// is ignored so the others still start, and monitorSimultaneousMove then treats
				// that motor as not moving.
				if (!Double.isNaN(move_speed[i]))
				{
					motors[i].mStartingSimultaneousMove = true;
					motors[i].move(destinations[i], coordinate_system, move_speed[i], false);
				}
			}
			catch (final Exception ex)
			{
				// Errors starting a single motor move are ignored
			}
			finally
			{
				// Reset in finally so the flag never stays set after a failed start.
				motors[i].mStartingSimultaneousMove = false;
			}
		}
		// Synchronous calls monitor on this thread and return after listeners have been told the
		// outcome.
		if (sync)
		{
			monitorSimultaneousMove(motors);
		}
		else
		{
			// In the asynchronous case the outcome only reaches the simultaneous-move listeners.
			final Motor[] monitoring_motors = motors;
			final Runnable task = new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						monitorSimultaneousMove(monitoring_motors);
					}
					catch (Exception ex)
					{
						// Exceptions should have been notified to listeners
					}
				}
			};
			Invoker.Invoke(task, Invoker.Mode.async);
		}
	}

	/**
	 * Evaluates all the speeds to be used for the motors to be moved, so that
	 * all the motors reach their destinations at the same time. Motors will not
	 * move beyond their maximum allowed speed.
	 * 
	 * @param motors
	 *            Motors to be moved
	 * @param destinations_device
	 *            New destination for each motor, in device positions
	 * @param positions_device
	 *            Current positions for the different motors in device
	 *            coordinates
	 * @param time
	 *            expected time (in secs), 0 for the minimum time or NaN for
	 *            the default speeds
	 * @return Speed for each motor. If the speed for a motor is NaN, it is
	 *         because this motor should not be moved
	 */
	private static double[] calculateMoveSpeeds(final Motor[] motors, final double[] destinations_device,
			final double[] positions_device, final double time)
	{
		// Speeds per motor: relative_speed is the travel per second, scaled by slowest_speed_ratio
		// into move_speed.
		final double[] relative_speed = new double[motors.length];
		final double[] move_speed = new double[motors.length];
		final boolean[] motor_moving = new boolean[motors.length];
		double slowest_speed_ratio = 0.0;

		// NaN time becomes -1, which selects the default speeds; 0 selects the max speeds; a
		// positive time uses travel divided by time with ratio 1.
		double _time = time;
		if (Double.isNaN(time))
			_time = -1.0;

		if (_time > 0.0)
			slowest_speed_ratio = 1.0;

		for (int i = 0; i < motors.length; i++)
		{
			double motorSpeed = Double.NaN;
			if (_time < 0)
				motorSpeed = motors[i].getDefaultSpeed();
			if (_time == 0)
				motorSpeed = motors[i].getMaxSpeed();

			// Free-rotation motors measure travel along the shorter way round, so 350 to 10 is 20.
			final double travel_range = motors[i].getAbsOffset(destinations_device[i], positions_device[i]);
			// Travel below one resolution marks the motor as not moving, and it gets a NaN speed.
			if (travel_range >= motors[i].getResolution())
			{
				motor_moving[i] = true;
				if (_time > 0.0)
				{
					relative_speed[i] = travel_range / _time;
				}
				else
				{
					relative_speed[i] = travel_range / 1.0;
					// Keeps the smallest speed/travel ratio so no motor exceeds its reference
					// speed. With default speeds 2 and 1 and travels 10 and 2, the ratio is
					// min(0.2, 0.5) = 0.2, giving speeds 2 and 0.4, and both motors take 5 s.
					if ((slowest_speed_ratio == 0.0) || (relative_speed[i] * slowest_speed_ratio > motorSpeed))
					{
						slowest_speed_ratio = motorSpeed / relative_speed[i];
					}
				}
			}
			else
			{
				motor_moving[i] = false;
			}
		}
		int moving_motors_count = 0;
		for (int i = 0; i < motors.length; i++)
		{
			if (motor_moving[i])
			{
				// For a positive time the ratio is 1, so 6 units in 3 s gives speed 2, before
				// clamping to the max speed.
				move_speed[i] = (relative_speed[i] * slowest_speed_ratio);
				final double max_speed = motors[i].getMaxSpeed();
				// Lower bound equal to 0.01 counts per unit of time: with ratio 1000 the minimum
				// is 1/100000 units.
				final double min_speed = 1.0 / (motors[i].getUnitRatio() * 100.0);
				move_speed[i] = Math.min(move_speed[i], max_speed);
				move_speed[i] = Math.max(move_speed[i], min_speed);
				moving_motors_count++;
			}
			else
			{
				move_speed[i] = Double.NaN;
			}
		}
		// A lone moving motor without a given time does not need scaling and uses its own max or
		// default speed directly.
		if ((_time <= 0.0) && (moving_motors_count == 1))
		{
			for (int i = 0; i < motors.length; i++)
			{
				if (motor_moving[i])
				{
					if (_time == 0)
					{
						move_speed[i] = motors[i].getMaxSpeed();
					}
					else
					{
						move_speed[i] = motors[i].getDefaultSpeed();
					}
					break;
				}
			}
		}
		return move_speed;
	}

	/**
	 * Move several motors simultaneously by relative distances.
	 * 
	 * @param motors
	 *            Motors to move
	 * @param offsets
	 *            Move distances to apply (in device units)
	 * @param sync
	 *            If false, return immediately
	 */
	public static void simultaneousMoveRel(final Motor[] motors, final double[] offsets, final boolean sync)
			throws Device.DeviceException, SimultaneousPositionChangeException, ThreadInterruptedException
	{
		simultaneousMoveRel(motors, CoordinateSystem.device, offsets, sync);
	}

	/**
	 * Move several motors simultaneously by relative distances.
	 * 
	 * @param motors
	 *            Motors to move
	 * @param coordinate_system
	 *            Coordinate system used to move motors and destination
	 * @param offsets
	 *            Move distances to apply, in the given coordinate system
	 * @param sync
	 *            If false, return immediately
	 */
	public static void simultaneousMoveRel(final Motor[] motors, final CoordinateSystem coordinate_system,
			final double[] offsets, final boolean sync) throws Device.DeviceException,
			SimultaneousPositionChangeException, ThreadInterruptedException
	{
		simultaneousMoveRel(motors, coordinate_system, offsets, Double.NaN, sync);
	}

	/**
	 * Move several motors simultaneously by relative distances. If a value for
	 * the time is given, the motors speed will be changed according to the
	 * expected time to perform the move. If NaN is given, the default speeds
	 * will be used
	 * 
	 * @param motors
	 *            Motors to move
	 * @param coordinate_system
	 *            Coordinate system used to move motors and destination
	 * @param offsets
	 *            Move distances to apply
	 * @param time
	 *            Expected time of the move (in secs.), 0 for the minimum time
	 * @param sync
	 *            If false, return immediately
	 */
	public static void simultaneousMoveRel(final Motor[] motors, final CoordinateSystem coordinate_system,
			final double[] offsets, final double time, final boolean sync) throws Device.DeviceException,
			SimultaneousPositionChangeException, ThreadInterruptedException
	{
		// Positions are read from the cache in the requested coordinates; a NaN offset yields a
		// NaN destination, so that motor is skipped.
		final double[] positions = getCurrentPosition(motors, coordinate_system, ReadMode.CACHED);
		final double[] destinations = new double[positions.length];
		for (int i = 0; i < motors.length; i++)
		{
			if (Double.isNaN(offsets[i]))
			{
				destinations[i] = Double.NaN;
			}
			else
			{
				destinations[i] = positions[i] + offsets[i];
			}
		}
		simultaneousMove(motors, coordinate_system, destinations, time, sync);
	}

	/**
	 * Change the current destinations for all the motors at the same time. The
	 * commanded changes are applied without stopping the motors and the speeds
	 * are re-evaluated.
	 * 
	 * @param motors
	 *            Motors to move
	 * @param destinations
	 *            New destinations to apply to the different motors.
	 */
	public static void changeDestinations(final Motor[] motors, final double[] destinations)
			throws Device.DeviceException, SimultaneousPositionChangeException, ThreadInterruptedException
	{
		changeDestinations(motors, CoordinateSystem.device, destinations, true);
	}

	/**
	 * Change the current destinations for all the motors at the same time. The
	 * commanded changes are applied without stopping the motors.
	 * 
	 * @param motors
	 *            Motors to move
	 * @param coordinate_system
	 *            Coordinate system used to reference the destinations.
	 * @param destinations
	 *            New destinations to apply to the different motors.
	 * @param evaluate_new_speeds
	 *            If True reevaluate all the speeds for the new destinations
	 */
	public static void changeDestinations(final Motor[] motors, final CoordinateSystem coordinate_system,
			final double[] destinations, final boolean evaluate_new_speeds) throws Device.DeviceException,
			SimultaneousPositionChangeException, ThreadInterruptedException
	{
		changeDestinations(motors, coordinate_system, destinations, evaluate_new_speeds, Double.NaN);
	}

	/**
	 * NaN destination or setpoint means no change. Device and user coordinates use the wrap-aware
	 * offset for free rotation. With 2 digits and setpoint 10.00, 10.005 is no change and 10.02 is
	 * one.
	 */
	public boolean changedDestination(final CoordinateSystem coordinate_system, final double destination)
	{
		if (Double.isNaN(destination))
			return false;

		final double setpoint = getSetpoint(coordinate_system);
		if (Double.isNaN(setpoint))
			return false;

		double offset = destination - setpoint;
		if (coordinate_system.ordinal() >= CoordinateSystem.device.ordinal())
			offset = getAbsOffset(destination, setpoint);

		return Math.abs(offset) > getResolution();
	}

	/**
	 * Change the current destinations for all the motors at the same time. The
	 * commanded changes are applied without stopping the motors. If a value for
	 * the time is given, the motors speed will be changed according to the
	 * expected time to perform the move. If NaN is given, the speeds are
	 * re-evaluated using the default speeds. Motors without an ongoing move are
	 * started.
	 * 
	 * @param motors
	 *            Motors to move
	 * @param coordinate_system
	 *            Coordinate system used to reference the destinations.
	 * @param destinations
	 *            New destinations to apply to the different motors.
	 * @param evaluate_new_speeds
	 *            If True reevaluate all the speeds for the new destinations
	 * @param time
	 *            Expected time of the move (in secs.), 0 for the minimum time
	 */
	public static void changeDestinations(Motor[] motors, final CoordinateSystem coordinate_system,
			double[] destinations, boolean evaluate_new_speeds, final double time) throws Device.DeviceException, SimultaneousPositionChangeException, ThreadInterruptedException
	{
		// Removes NaN destinations as in simultaneousMove; unlike there, positions below are read
		// from the device and no motor is stopped.
		for (int i = destinations.length - 1; i >= 0; i--)
		{
			if (Double.isNaN(destinations[i]))
			{
				motors = (Motor[]) DataTools.removeArrayElement(motors, i);
				destinations = (double[]) DataTools.removeArrayElement(destinations, i);
			}
		}
		final double[] destinations_device = new double[destinations.length];
		// Fresh device positions because the motors may be moving while destinations change.
		final double[] positions_device = getCurrentPosition(motors, CoordinateSystem.device, ReadMode.DEVICE);
		for (int i = 0; i < motors.length; i++)
		{
			motors[i].assertPositionAllowed(destinations[i], coordinate_system);
			destinations[i] = motors[i].limitPositionToRange(destinations[i], coordinate_system);

			destinations_device[i] = motors[i].transformPosition(destinations[i], CoordinateSystem.device,
					coordinate_system);
			destinations_device[i] = motors[i].limitPositionToRange(destinations_device[i], CoordinateSystem.device);
			motors[i].assertNoOngoingReferencing();
			motors[i].assertNotInError(ReadMode.CACHED);
		}
		synchronized (mSimultaneousMoveListeners)
		{
			for (final SimultaneousMoveListener listener : mSimultaneousMoveListeners)
			{
				try
				{
					listener.onMoveStarting(motors, destinations_device, positions_device);
				}
				catch (ThreadInterruptedException ex)
				{
					throw ex;
				}
				catch (BaseException ex)
				{
					throw new SimultaneousPositionChangeException(motors, destinations_device, ex);
				}
			}
		}

		double[] move_speed = new double[motors.length];
		for (int i = 0; i < move_speed.length; i++)
		{
			move_speed[i] = Double.NaN;
		}

		// One motor that cannot change speed on the fly disables speed evaluation for the whole
		// group, so speeds stay consistent.
		for (int i = 0; i < motors.length; i++)
		{
			if (!motors[i].canChangeSpeedOnTheFly())
			{
				evaluate_new_speeds = false;
			}
		}

		// Without evaluation every speed stays NaN, which keeps each motor's current speed.
		if (evaluate_new_speeds)
		{
			move_speed = calculateMoveSpeeds(motors, destinations_device, positions_device, time);
		}
		// Motors are handled one by one; an exception other than NoOngoingMoveException stops the
		// loop and leaves the remaining motors unchanged.
		for (int i = 0; i < motors.length; i++)
		{
			try
			{
				// The new destination is applied before the speed, so the speed applies to the
				// redirected move.
				motors[i].changeDestination(destinations[i], coordinate_system);
				if (!Double.isNaN(move_speed[i]))
				{
					motors[i].setSpeed(move_speed[i]);
				}
			}
			catch (NoOngoingMoveException ex)
			{
				// An idle motor is started with an asynchronous move when it has a computed speed,
				// or when speeds were not evaluated; with evaluation on, a motor that needs no
				// travel is left idle.
				if (!Double.isNaN(move_speed[i]) || evaluate_new_speeds == false)
				{
					motors[i].move(destinations[i], coordinate_system, move_speed[i], false);
				}
			}
		}
	}

	/**
	 * Tells if any of the candidate destinations differs from the current
	 * setpoint of its motor
	 * 
	 * @param motors
	 *            Motors to move
	 * @param coordinate_system
	 *            Coordinate system used to reference the destinations.
	 * @param destinations
	 *            Candidate destinations for each motor
	 * @return True if a change destination has still to be issued
	 */
	public static boolean changedDestinations(final Motor[] motors, final CoordinateSystem coordinate_system,
			final double[] destinations)
	{
		// NaN destinations are ignored; returns at the first motor whose setpoint differs by more
		// than its resolution.
		for (int i = 0; i < destinations.length; i++)
		{
			if (!Double.isNaN(destinations[i]))
			{
				if (motors[i].changedDestination(coordinate_system, destinations[i]))
					return true;
			}
		}
		return false;
	}

	/**
	 * Wait for the end of the moves of all the given motors.
	 * 
	 * @param motors
	 *            Motors which movement should be checked
	 * @throws BaseException
	 *             Exception with the messages of all errors raised while
	 *             waiting
	 */
	public static void waitEndOfSimultaneousMove(final Motor[] motors) throws BaseException
	{
		// Waits on each motor in turn, so a failure on one does not stop waiting for the others;
		// all messages are joined with ", " into one exception.
		String ex_str = "";
		for (final Motor motor : motors)
		{
			try
			{
				motor.waitEndOfMove();
			}
			catch (final BaseException ex)
			{
				if (ex_str.length() > 0)
				{
					ex_str += ", ";
				}
				ex_str += ex.getMessage();
			}
		}
		if (ex_str.length() > 0)
			throw new BaseException(ex_str);
	}

	/**
	 * True only when no motor in the list has a running monitoring task.
	 */
	public static boolean isSimultaneousMoveFinished(final Motor[] motors) throws DeviceException, ThreadInterruptedException
	{
		for (final Motor motor : motors)
		{
			if (motor.isProcessingMove())
				return false;
		}
		return true;
	}

	private CanceledWaitMoveException getCanceledWaitMoveException()
	{
		return new CanceledWaitMoveException();
	}

	/**
	 * Polls until no motor has a running move. A running task that was canceled, or a finished
	 * task with a background exception, counts as a failure: the other motors are stopped and
	 * awaited, then listeners receive that exception. An interruption propagates without stopping
	 * the others or notifying listeners.
	 */
	private static void monitorSimultaneousMove(final Motor[] motors) throws ThreadInterruptedException
	{
		Exception exception = null;
		// Tasks already finished and canceled at entry, left by the stop before the group started,
		// are ignored so their old cancellation is not reported as a failure.
		final ArrayList<MoveMonitorTask> stale_tasks = new ArrayList<MoveMonitorTask>();
		for (final Motor motor : motors)
		{
			final MoveMonitorTask task = motor.mMonitoringTask;
			if ((task != null) && !task.isRunning() && task.isCanceled())
				stale_tasks.add(task);
		}
		try
		{
			boolean moving = true;
			while (moving)
			{
				moving = false;
				for (final Motor motor : motors)
				{
					Exception background_exception = null;
					// Any running move keeps the loop going.
					if (motor.isProcessingMove())
					{
						moving = true;
						// A cancel seen while the move still runs means someone stopped this
						// motor; it is reported at once as a cancellation rather than waiting for
						// the task to end.
						if (motor.mMonitoringTask.isCanceled())
							background_exception = motor.getCanceledWaitMoveException();
					}
					else if ((motor.mMonitoringTask != null) && !stale_tasks.contains(motor.mMonitoringTask))
					{
						// A finished task of this group reports its own result; null means it
						// ended normally.
						background_exception = motor.mMonitoringTask.getBackgroundException();
					}

					if (background_exception != null)
					{
						if (background_exception instanceof ThreadInterruptedException)
						{
							// Other motors are not stopped on interruption
						}
						else
						{
							// Stops every motor that is still moving so the group does not
							// continue without the failed member.
							for (final Motor other_motor : motors)
							{
								if (other_motor.isProcessingMove())
								{
									try
									{
										other_motor.stop();
									}
									catch (Exception ex)
									{
									}
								}
							}
							// Waiting errors are ignored because the first failure is the one
							// reported.
							try
							{
								waitEndOfSimultaneousMove(motors);
							}
							catch (Exception ex)
							{
							}
						}
						throw background_exception;
					}
				}
				ThreadTools.sleepWaitLoop();
			}
		}
		catch (ThreadInterruptedException ex)
		{
			throw ex;
		}
		catch (Exception ex)
		{
			exception = ex;
		}
		// Listeners hear the outcome of the group, null on success, and their exceptions are
		// dropped.
		synchronized (mSimultaneousMoveListeners)
		{
			for (final SimultaneousMoveListener listener : mSimultaneousMoveListeners)
			{
				try
				{
					listener.onMoveEnded(motors, exception);
				}
				catch (Exception ex)
				{
				}
			}
		}
	}

	/**
	 * Sends every stop first and only then waits, so all motors decelerate at the same time; stop
	 * errors are only traced.
	 */
	public static void stopSimultaneousMove(final Motor[] motors) throws ThreadInterruptedException
	{
		String ex_str = "";
		for (final Motor motor : motors)
		{
			try
			{
				if (motor.isProcessingMove())
				{
					motor.stop(false);
				}
			}
			catch (BaseException ex)
			{
				Logger.trace(Motor.class, ex);
			}
		}
		for (final Motor motor : motors)
		{
			while (motor.isProcessingMove())
			{
				ThreadTools.sleepWaitLoop();
			}
		}
	}

	/**
	 * Floor-based, so negative angles also land in 0..360: -30 gives 330 and 725 gives 5.
	 */
	public static double getAngle_0_360(final double angle)
	{
		final double ret = angle - (360.0 * Math.floor(angle / 360));

		return ret;
	}

	/**
	 * Round-based: 190 gives -170, and 180 gives -180 because Math.round(0.5) is 1.
	 */
	public static double getAngle_Minus180_180(final double angle)
	{
		return angle - (360 * Math.round(angle / 360D));
	}

	/**
	 * For free rotation the offset is the shorter way round: 350 and 10 differ by 20, not 340.
	 */
	public double getAbsOffset(final double pos1, final double pos2)
	{
		double offset = Math.abs(pos1 - pos2);
		if (getMoveType() == MoveType.FreeRotation)
		{
			offset = getAngle_0_360(offset);
			offset = Math.min(offset, 360.0 - offset);
		}
		return offset;
	}

	/**
	 * Maps a device angle to the motor position reached by the shortest turn from the current
	 * motor position. With the motor at 710 (device 350) and target 10, the result is -180..180 of
	 * -700, which is 20, plus 710 = 730. The result is folded by one turn into the motor limits;
	 * any read failure returns NaN.
	 */
	public double getNearestMotorPosition(final double angle_device)
	{
		try
		{
			final double motor_position = getPosition(CoordinateSystem.motor, ReadMode.CACHED);
			double device_position = getPosition(CoordinateSystem.device, ReadMode.CACHED);
			final double delta_device = Math.abs(getAngle_Minus180_180(angle_device - device_position));
			double ret;
			// Within 0.1 of a half turn both ways are equally short, so the direction is chosen by
			// comparing the target with the current device angle.
			if (Math.abs(delta_device - 180.0) < 0.1)
			{
				// A device angle just below 360 is treated as 0 so the comparison picks the
				// expected side.
				if (device_position > 359.999)
				{
					device_position = 0.0;
				}
				if (angle_device > device_position)
				{
					ret = motor_position + getAngle_0_360(angle_device - motor_position);
				}
				else
				{
					ret = motor_position - getAngle_0_360(-angle_device + motor_position);
				}
			}
			else
			{
				ret = getAngle_Minus180_180(angle_device - motor_position) + motor_position;
			}
			// Only one turn is added or removed, so a range narrower than a turn can still leave
			// the result outside it.
			if (ret < getMinPosition(CoordinateSystem.motor))
			{
				ret += 360.0;
			}
			if (ret > getMaxPosition(CoordinateSystem.motor))
			{
				ret -= 360;
			}
			return ret;
		}
		catch (BaseException ex)
		{
			return Double.NaN;
		}
	}

	/**
	 * Offset subtracted from device positions to form user positions, and added back on the way
	 * down.
	 */
	private double mUserNeutralPosition = 0.0;

	public void setUserNeutralPosition(final double value)
	{
		mUserNeutralPosition = value;
	}

	public double getUserNeutralPosition()
	{
		return mUserNeutralPosition;
	}

	/**
	 * The order is relied on: transformPosition applies one stage per boundary crossed, and
	 * ordinal comparisons with device separate the geometric systems from the raw ones throughout.
	 */
	public enum CoordinateSystem
	{
		counts, units, motor, device, user
	}

	/*
	 * Positions in counts, units, motor, device or user coordinate systems
	 */

	public double transformPosition(final double position, final CoordinateSystem destination, final CoordinateSystem origin)
	{
		return transformPosition(position, destination, origin, false);
	}

	/**
	 * Upward: counts divided by the unit ratio give units, minus home offset gives motor, a
	 * free-rotation wrap gives device, minus the user neutral position gives user. Downward
	 * applies the inverse steps in reverse. With ratio 100 and home offset 2, 700 counts give 7
	 * units and 5 motor; device 5 gives 700 counts again. Equal origin and destination return the
	 * value unchanged apart from rounding.
	 */
	public double transformPosition(
			final double position,
			final CoordinateSystem destination,
			final CoordinateSystem origin,
			final boolean rounded)
	{
		double ret = position;
		final double home_offset = getHomeOffset();
		final double unit_ratio = getUnitRatio();
		// Each check applies a stage only when origin and destination lie on opposite sides of
		// that stage's boundary.
		if ((origin.ordinal() <= CoordinateSystem.counts.ordinal())
				&& (destination.ordinal() >= CoordinateSystem.units.ordinal()))
		{
			ret = ret / unit_ratio;
		}
		if ((origin.ordinal() <= CoordinateSystem.units.ordinal()) && (destination.ordinal() >= CoordinateSystem.motor.ordinal()))
		{
			ret = ret - home_offset;
		}
		// Moving from motor to device only wraps for free rotation; translation motors share the
		// same values.
		if ((origin.ordinal() <= CoordinateSystem.motor.ordinal())
				&& (destination.ordinal() >= CoordinateSystem.device.ordinal()))
		{
			if (getMoveType() == MoveType.FreeRotation)
			{
				ret = getAngle_0_360(ret);
			}
		}
		// Free-rotation user positions are wrapped again after the neutral offset is removed.
		if ((origin.ordinal() <= CoordinateSystem.device.ordinal()) && (destination.ordinal() >= CoordinateSystem.user.ordinal()))
		{
			ret -= mUserNeutralPosition;
			if (getMoveType() == MoveType.FreeRotation)
			{
				ret = getAngle_0_360(ret);
			}
		}
		if ((origin.ordinal() >= CoordinateSystem.user.ordinal())
				&& (destination.ordinal() <= CoordinateSystem.device.ordinal()))
		{
			ret += mUserNeutralPosition;
		}
		// Going down from device to motor, free rotation picks the nearest motor position, which
		// depends on the current cached position.
		if ((origin.ordinal() >= CoordinateSystem.device.ordinal())
				&& (destination.ordinal() <= CoordinateSystem.motor.ordinal()))
		{
			if (getMoveType() == MoveType.FreeRotation)
			{
				ret = getNearestMotorPosition(ret);
			}

            // A NaN from getNearestMotorPosition is returned at once, unrounded and without the
            // lower stages.
            if (Double.isNaN(ret))
            {
                return ret;
            }
		}
		if ((origin.ordinal() >= CoordinateSystem.motor.ordinal())
				&& (destination.ordinal() <= CoordinateSystem.units.ordinal()))
		{
			ret = ret + home_offset;
		}
		if ((origin.ordinal() >= CoordinateSystem.units.ordinal())
				&& (destination.ordinal() <= CoordinateSystem.counts.ordinal()))
			ret = ret * unit_ratio;

		// Rounding is applied last, in the destination coordinates.
		if (rounded)
			ret = DataTools.roundDouble(ret, getPrecisionDigits());

		return ret;
	}

	/**
	 * Hardware hooks: doReadStatus fills a MotorStatus, and the monitor relies on its in_position
	 * flag to advance the move steps.
	 */
	protected abstract MotorStatus doReadStatus() throws Device.DeviceException, ThreadInterruptedException;

	/**
	 * Returns the raw position in counts; getPosition converts it to motor coordinates.
	 */
	protected abstract double doReadPosition() throws Device.DeviceException, ThreadInterruptedException;

	/**
	 * Receives a step target in counts; it should start the move and return, because the
	 * monitoring task polls the status for its end.
	 */
	protected abstract void doMove(final double counts) throws Device.DeviceException, ThreadInterruptedException;

	protected abstract void doStop() throws Device.DeviceException, ThreadInterruptedException;

	/**
	 * Receives the speed in counts, that is the unit speed times the unit ratio.
	 */
	protected abstract void doChangeSpeed(double speed) throws Device.DeviceException, ThreadInterruptedException;

	protected abstract void doReference() throws Device.DeviceException, ThreadInterruptedException;

	/**
	 * onMoveStarting and onReferencingStarting run synchronously and can veto by throwing a
	 * BaseException; the other callbacks are dispatched according to the motor's notification
	 * mode.
	 */
	public static interface MotorListener
	{
		public void onMoveStarting(final Motor motor, final double destination, final double current)
				throws BaseException;

		public void onMoveStarted(final Motor motor);

		public void onMoveEnded(final Motor motor, final Exception e);

		public void onReferencingStarting(final Motor motor, final double current_position) throws BaseException;

		public void onReferencingStarted(final Motor motor);

		public void onReferencingEnded(final Motor motor, final Exception e);
	}

	/**
	 * Receives device positions, throttled by the tolerance in triggerPositionChangeEvent.
	 */
	public interface MotorMotionListener
	{
		public void onPositionChanged(final Motor motor, final double position);
	}

	/**
	 * onMoveStarting gets destinations and positions in device coordinates and can veto the group
	 * move; both methods run while the static listener list is locked.
	 */
	public interface SimultaneousMoveListener
	{
		public void onMoveStarting(final Motor[] motors, final double[] destinations, double[] positions) throws BaseException;

		public void onMoveEnded(final Motor[] motors, final Exception e);
	}

	/**
	 * Minimal hardware-free motor: status always reports in position and referenced, and doMove
	 * stores the counts as the position, so each step completes on the next status poll.
	 */
	static class DummyMotor extends Motor
	{

		DummyMotor(final String name)
		{
			super(name);
			// Turns off the persistence enabled by the Motor constructor.
			setConfigPersisted(false);
		}

		@Override
		protected MotorStatus doReadStatus() throws DeviceException, ThreadInterruptedException
		{
			final MotorStatus ret = new MotorStatus();
			ret.in_position = true;
			ret.referenced = true;
			return ret;
		}

		private double mPos = 0.0;

		@Override
		protected double doReadPosition() throws DeviceException, ThreadInterruptedException
		{
			return mPos;
		}

		@Override
		protected void doMove(final double counts) throws DeviceException, ThreadInterruptedException
		{
			mPos = counts;
		}

		@Override
		protected void doStop() throws DeviceException, ThreadInterruptedException
		{

		}

		@Override
		protected void doChangeSpeed(final double speed) throws DeviceException, ThreadInterruptedException
		{

		}

		@Override
		protected void doReference() throws DeviceException, ThreadInterruptedException
		{
		}

	}
}
