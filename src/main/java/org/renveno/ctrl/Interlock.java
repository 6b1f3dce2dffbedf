package org.renveno.ctrl;

import java.util.ArrayList;

import org.renveno.BaseException;
import org.renveno.Disposable;
import org.renveno.MessageManager;
import org.renveno.data.DataTools;
import org.renveno.data.Loggable;

//*************************************************************************************************
/** Abstract base class for device interlocks.
  *
  * This class simply keeps a list of devices. A derived class must check the current
  * position of the complete device set against possibly complex, proprietary rules.
  */
public abstract class Interlock extends Loggable implements Motor.MotorListener, Device.DeviceListener, Motor.SimultaneousMoveListener, Disposable {
	public abstract void initialize ();

	/** Checks if the current device-set positions are allowed.
	  * @param devices Devices to check for.
	  * @param positions Current positions to check for.
	  * @returns True if allowed and false if not.
	  */
	protected abstract boolean isPositionValid(Device[] devices, double[] positions);

	/** Homing is allowed by default. */
	protected boolean isHomingAllowed (Motor device) { return true; }

	/**
	 * Called by safeClearInterlock only when the current set is interlocked, and always with the
	 * interlock inactive.
	 */
	protected abstract void doSafeClearInterlock () throws BaseException;

	/**
	 * Shared by all interlocks and filled by the constructors; getByName iterates over a copy.
	 */
	protected static final ArrayList<Interlock> instances = new ArrayList<Interlock>();
	private final Device[] mDevices;

	/**
	 * New interlocks veto nothing until setActive(true) is called.
	 */
	private boolean mActive = false;
	/** This value is used to plan and check a motor's path in steps of PathCheckResolution. */
	private double mPathCheckResolution = 0.01;

	/** Name of this interlock. */
	private final String mName;

	//*********************************************************************************************
	/** Creates a new Interlock named after its class.
	  * @param devices A set of devices to work at. Null elements are stripped.
	  */
	public Interlock (Device[] devices) throws BaseException {
		this(null, devices);
	}

	//*********************************************************************************************
	/** Creates a new Interlock with a specific name.
	  * @param name Interlock's name (e.g. Logical group name). If this is null, the class name is used.
	  * @param devices A set of devices to work at. Null elements are stripped.
	  */
	public Interlock (String name, Device[] devices) throws BaseException {
		/* Save name. */
		if (name == null) {
			/* Use class name. */
			name = this.getClass().getSimpleName();
		}
		else {
			/* Remove all existing instances with the same name. */
			final Interlock interlock = getByName(name);
			// Only the registry entry is replaced. The older instance keeps its device and move
			// listeners until it is disposed. Unnamed interlocks never replace anything, so
			// several may share a class name.
			if (interlock != null)
				instances.remove(interlock);
		}
		mName = name;

		/* Remove null elements from device list. */
		mDevices = (Device[]) DataTools.removeArrayNullElements(devices);

		/* Add listeners to the device list. */
		for (Device device : mDevices) {
			// Motors register as motor listeners, so onDeviceValueChanging is never called for
			// them.
			if (device instanceof Motor)
				((Motor)device).addMotorListener(this);
			else
				device.addListener(this);
		}

		/* Add this Interlock to the global list. */
		Motor.addSimultaneousMoveListener(this);
		instances.add(this);
	}

	//*********************************************************************************************
	/** Enables and disables this Interlock. */
	public void setActive (boolean value) {
		if (mActive != value) {
			log("Active = " + value);
			mActive = value;
		}
	}

	//*********************************************************************************************
	/** This method detaches the Interlock from all other devices it handles. */
	@Override
	public void dispose () {
		/* Remove all listeners from the device list. */
		for (Device device : mDevices) {
			// Listeners of already disposed devices are left alone.
			if (!device.isDisposed()) {
				if (device instanceof Motor)
					((Motor)device).removeMotorListener(this);
				else
					device.removeListener(this);
			}
		}

		/* Remove all remaining events/interfaces. */
		Motor.removeSimultaneousMoveListener(this);
		super.dispose();
		instances.remove(this);
	}

	//*********************************************************************************************
	/** Retrieves the zero-based index of a device in the unsorted device list.
	  * @param device Device to find index of.
	  * @exception UnknownDeviceException Device does not belong to this interlock.
	  */
	public int getDeviceIndex (Device device) throws Device.UnknownDeviceException {
		for (int i = 0; i < mDevices.length; ++i) {
			// Matches by identity, not equals.
			if (mDevices[i] == device)
				return i;
		}
		// Every index lookup in this class throws here for a device outside this interlock.
		throw new Device.UnknownDeviceException(device.getName());
	}

	//*********************************************************************************************
	/** Determines if this Interlock includes a device. */
	public boolean contains (Device device) {
		for (int i = 0; i < mDevices.length; ++i) {
			if (mDevices[i] == device)
				return true;
		}
		return false;
	}
	
	//*********************************************************************************************
	private double getDoubleValue (Object value) {
		final Class type = value.getClass();
		// Boolean values count as 1 or 0. Any other type is cast to Double, so other value classes
		// throw ClassCastException.
		if (type == Boolean.class || type == boolean.class)
			return (Boolean)value ? 1d : 0d;
		else
			return (Double)value;
	}

	//*********************************************************************************************
	/** Checks a new device value. */
	@Override
	public void onDeviceValueChanging (Device source, Object value, Object former_value) throws BaseException {
		if (!mActive)
			return;

		/* Verify value. */
		double pos[] = getCurrentPosition();
		int index = getDeviceIndex(source);
		pos[index] = getDoubleValue(value);

		// Throwing from the "changing" callback is what vetoes the new value; the check uses
		// cached positions of all other devices with only the source replaced.
		if (!isPositionValid(mDevices, pos))
			throw new InterlockException(pos);
	}

	@Override
	public void onDeviceValueChanged (Device source, Object value, Object former_value) {
	}

	@Override
	public void onDeviceChangedState (Device device, State state) {
	}

	@Override
	public void onDeviceConfigurationChanged (Device device) {
	}

	@Override
	public void onDeviceConfigurationSaved (Device device) {
	}

	//*********************************************************************************************
	/** Checks a motor move operation. */
	@Override
	public void onMoveStarting (Motor device, double destination, double current) throws BaseException {
		if (!mActive)
			return;

		/* If the simultaneous move method is called later, this event can be ignored. */
		if (device.isStartingSimultaneousMove())
			return;

		/* Check move path. */
		final double[] dest = getCurrentPosition();
		final int index = getDeviceIndex(device);
		dest[index] = destination;
		checkPath(dest);
	}

	/** Checks a simultaneous motor move operation. */
	@Override
	public void onMoveStarting (Motor[] devices, double[] destinations, double[] current) throws BaseException {
		if (!mActive)
			return;

		/* Stop if this interlock is not affected. */
		int my_devices = 0;

		double[] dest = getCurrentPosition();
		int index;
		// Motors outside this interlock are ignored. If none belong to it, no path check runs at
		// all, and neither does the interlocked-state check inside checkPath.
		for (int i = 0; i < devices.length; ++i) {
			if (contains(devices[i])) {
				index = getDeviceIndex(devices[i]);
				dest[index] = destinations[i];
				++my_devices;
			}
		}

		/* Check move path. */
		if (my_devices > 0)
			checkPath(dest);
	}

	@Override
	public void onMoveStarted (Motor device) {
	}

	@Override
	public void onMoveEnded (Motor device, Exception ex) {
	}

	@Override
	public void onMoveEnded (Motor[] device, Exception ex) {
	}

	@Override
	public void onReferencingStarting (Motor device, double current) throws BaseException {
	}
	
	@Override
	public void onReferencingStarted (Motor device) {
	}

	@Override
	public void onReferencingEnded (Motor device, Exception ex) {
	}

	//*********************************************************************************************
	/** Checks if a single device is allowed to move along a straight path from start to dest.
	  * The default start position is the current motor location.
	  * This implementation checks the entire move path for errors and if a motor would exceed its software limits or cross an interlock, an exception is thrown.
	  * @param dev Device to check.
	  * @param dest Motor destination.
	  * @exception InterlockException Check failed.
	  */
	public void checkPath (Device dev, double dest) throws BaseException {
		checkPath(dev, Double.NaN, dest);
	}

	//*********************************************************************************************
	/** Checks if a single device is allowed to move along a straight path from start to dest.
	  * The default start position is the current motor location.
	  * This implementation checks the entire move path for errors and if a motor would exceed its software limits or cross an interlock, an exception is thrown.
	  * @param dev Device to check.
	  * @param dest Motor destination.
	  * @param start Motor start position.
	  * @exception InterlockException Check failed.
	  */
	public void checkPath (Device dev, double start, double dest) throws BaseException {
		double[] p1 = getCurrentPosition();
		double[] p2 = getCurrentPosition();
		final int index = getDeviceIndex(dev);
		if (!Double.isNaN(start))
			p1[index] = start;
		p2[index] = dest;
		checkPath(p1, p2);
	}

	//*********************************************************************************************
	/** Checks all devices for a complete movement in straight line from their current position to the passed, new position.
	  * This implementation checks the entire move path for errors and if a motor would exceed its software limits or cross an interlock, an exception is thrown.
	  * @param dest New positions.
	  * @exception InterlockException Move path check failed.
	  */
	public void checkPath (double[] dest) throws BaseException {
		final double[] pos = getCurrentPosition();
		checkPath(pos, dest);
	}

	//*********************************************************************************************
	/** Checks if all devices may move on a straight path from "start" to "dest".
	  * This implementation checks the entire move path for errors and if a motor would exceed its software limits or cross an interlock, an exception is thrown.
	  * @param start
	  * @param dest
	  * @exception InterlockException Move path check failed.
	  */
	public void checkPath (double[] start, double[] dest) throws BaseException {
		if (!mActive)
			return;

		if (isInterlocked())
			throw new InterlockedException();

		/* Adapt all start and dest vectors for free-rotating motors according to their motor move directions.
		 * The resulting device positions ensure that checks performed along a straight line account for the
		 * path the motor must move along in reality. This allows us to check all motor positions along the path
		 * to ensure they don't collide with an interlock position. */
		for (int j = 0; j < start.length; ++j) {
			// Start and dest are rewritten in place for free-rotating motors, so callers see the
			// transformed and shifted values after this returns.
			if (mDevices[j] instanceof Motor && ((Motor)mDevices[j]).getMoveType() == Motor.MoveType.FreeRotation) {
				/* Transform positions to device coordinate system in which all positions
				 * along the move path are important. Not all of them can be reached by the motor. */
				start[j] = ((Motor)mDevices[j]).transformPosition(start[j], Motor.CoordinateSystem.motor, Motor.CoordinateSystem.device);
				dest[j] = ((Motor)mDevices[j]).transformPosition(dest[j], Motor.CoordinateSystem.motor, Motor.CoordinateSystem.device);

				/* If the motor is free-rotating, make sure the new destination move parameter is adapted to the
				 * requested move direction, so our tests cover the path correctly. */
				if (((Motor)mDevices[j]).mFreeRotationMoveInPositiveDirection && dest[j] < start[j]) {
					// Forces the interpolated path to run the requested way round. For example,
					// start 350 and dest 10 moving positively become 350 to 370, so the samples
					// pass through 360 instead of sweeping back down through 180.
					dest[j] += 360;
				}
				else if (!((Motor)mDevices[j]).mFreeRotationMoveInPositiveDirection && dest[j] > start[j]) {
					dest[j] -= 360;
				}
			}
		}

		/* Prepare move vector. */
		final double[] pos = new double[start.length];

		/* Make sure the destination itself is valid first. */
		if (!isPositionValid(mDevices, dest))
			throw new InterlockException(dest);

		// Samples run from step 0 up to just below 1, about 1/mPathCheckResolution positions (100
		// for 0.01). The destination itself is never sampled here, which is why it is checked
		// separately above. A failure anywhere on the path reports dest, not the failing sample.
		double step = 0.0d;
		while (step < 1.0d) {
			for (int j = 0; j < start.length; ++j) {
				pos[j] = start[j] + step * (dest[j] - start[j]);

				/* Transform positions for free-rotating devices back into motor coordinate system, so
				 * we can correctly pass the result to the interlock devices' check methods. */
				if (mDevices[j] instanceof Motor && ((Motor)mDevices[j]).getMoveType() == Motor.MoveType.FreeRotation) {
					// Interpolated values such as 365 are mapped back to motor coordinates before
					// the check, because isPositionValid receives motor-coordinate positions.
					pos[j] = ((Motor)mDevices[j]).transformPosition(pos[j], Motor.CoordinateSystem.device, Motor.CoordinateSystem.motor);
				}
			}
			if (!isPositionValid(mDevices, pos))
				throw new InterlockException(dest);

			step += mPathCheckResolution;
		}
	}

	//*************************************************************************************************
	/** Computes a suitable resolution of the passed motor for max/min search implementations. */
	public static double getMinMaxSearchResolution (Motor motor) {
		final double max = motor.getMaxPosition();
		final double min = motor.getMinPosition();
		if (motor.getMoveType() == Motor.MoveType.FreeRotation) {
			/* Resolution must be high enough to avoid an Oscillation in small intervals around positions
			 * leading to a very loooong max/min search. */
			return 1 / Math.pow(10, 1);
		}
		else {
			/* 1% of the total distance, refined by three further decimal places. */
			double distance = Math.abs(motor.getMaxPosition() - motor.getMinPosition());
			// Equals distance * 1e-5. For example, a range of 0..200 gives 0.002.
			return (distance / 100) / Math.pow(10, 3);
		}
	}

	//*********************************************************************************************
	static final int MIN_MAX_SEARCH_ITERATIONS = 4;
	static final int MIN_MAX_SEARCH_ITERATIONS_FREE_ROTATION = 2;

	//*********************************************************************************************
	/** Automatically determines a devices's maximum/minumum allowed position.
	  * @param motor Motor to determine the limit for.
	  * @returns The device's limit or a smaller value if this device must not reach its maximum.
	  * @exception InterlockedException The interlock state prevents this check from being performed.
	  */
	public double getMaxPosition (Motor motor) throws BaseException {
		/* Collect required motor data. */
		final double max = motor.getMaxPosition();
		final double min = motor.getMinPosition();
		final double cur = motor.getValue(ReadMode.CACHED);

		/* No restrictions when disabled. */
		if (!mActive)
			return max;

		final int index = getDeviceIndex(motor);

		/* Retrieve a clone of the current field-set position. */
		final double[] pos = getCurrentPosition();

		// The search assumes the current set is valid. Starting from an invalid position would
		// give the current position as the limit, so that case is refused instead.
		if (isInterlocked())
			throw new InterlockedException();

		int iterations;
		double step_size;
		if (motor.getMoveType() == Motor.MoveType.FreeRotation) {
			/* Set the test search range to the motor's current position +360deg.
			 * Take only 1deg at a time. */
			step_size = 1d;
			final double max_test = cur + 360d;

			/* Limit checks to 2 iterations. After this search, the result will have a maximum
			 * resolution of 1/10deg. This is much smaller than we need. */
			iterations = MIN_MAX_SEARCH_ITERATIONS_FREE_ROTATION;

			/* Start with our current position. */
			double ret = cur;
			// Coarse-to-fine search: each pass restarts from the last valid position with a tenth
			// of the step. Example: cur 10 and first invalid at 47.3 gives 47 after the 1deg pass
			// (48 fails) and about 47.2 after the 0.1deg pass.
			for (int iteration = 0; iteration < iterations; ++iteration) {
				double p = ret;
				do {
					p += step_size;

					/* Limit to max_test instead of max, so we never move more than 360deg relative to the current
					 * position, even on modulo motors, and we don't make useless checks at the upper limit. */
					if (p > max_test)
						p = max_test;

					pos[index] = p;

					if (!isPositionValid(mDevices, pos)) {
						break;
					}
					else {
						/* We're still valid so update the new result. */
						ret = p;
					}
				} while (ret < max_test);

				/* If we searched until to the limit, stop the iterations now. */
				if (ret >= max_test) {
					break;
				}

				/* We didn't complete the search through the complete range in this iteration.
				 * Adjust the resolution step size and measure again. */
				step_size /= 10d;
			}

			// A full turn with no invalid sample means no restriction in this direction.
			if (ret >= max_test) {
				/* Boooojeeeeeeehhh, there is no interlock on a free-rotation motor!
				 * Return +infinity, so it is clear that every request of a value is valid. */
				ret = Double.POSITIVE_INFINITY;
			}

			return ret;
		}
		else {
			if (Double.isInfinite(min) || Double.isNaN(min) || Double.isInfinite(max) || Double.isNaN(max)) {
				/* Operation not supported... */
				return Double.NaN;
			}

			/* Start scanning the value range in resolutions of 1% of the device's range. */
			step_size = (max - min) / 100;
			iterations = MIN_MAX_SEARCH_ITERATIONS;

			/* Start with the current position and scan towards the maximums. */
			double ret = cur;
			for (int iteration = 0; iteration < iterations; ++iteration) {
				double p = ret;
				do {
					p += step_size;
					// Clamping makes the last sample exactly max, so ret reaches max and ends the
					// search.
					if (p > max)
						p = max;

					pos[index] = p;

					if (!isPositionValid(mDevices, pos)) {
						break;
					}
					else {
						/* We're still valid so update the new result. */
						ret = p;
					}
				} while (ret < max);

				/* If we searched until to the limit, stop the iterations now. */
				if (ret >= max) {
					break;
				}

				/* We didn't complete the search through the complete range in this iteration.
				 * Adjust the resolution step size and measure again. */
				step_size /= 10;
			}

			return ret;
		}
	}

	//*********************************************************************************************
	/** Automatically determines a devices's maximum/minumum allowed position.
	  * @param motor Motor to determine the limit for.
	  * @returns The device's limit or a larger value if this device must not reach its minimum.
	  * @exception InterlockedException The interlock state prevents this check from being performed.
	  */
	public double getMinPosition (Motor motor) throws BaseException {
		/* Collect required motor data. */
		final double max = motor.getMaxPosition();
		final double min = motor.getMinPosition();
		final double cur = motor.getValue(ReadMode.CACHED);

		/* No restrictions when disabled. */
		if (!mActive)
			return min;

		final int index = getDeviceIndex(motor);

		/* Retrieve a clone of the current field-set position. */
		final double[] pos = getCurrentPosition();

		if (isInterlocked())
			throw new InterlockedException();

		double step_size;
		int iterations;

		if (motor.getMoveType() == Motor.MoveType.FreeRotation) {
			/* Set the test search range to the motor's current position -360deg.
			 * Take only 1deg at a time. */
			step_size = 1d;
			// The search covers at most one full turn below the current position, whatever the
			// motor's own minimum is.
			final double min_test = cur - 360d;

			/* Limit checks to 2 iterations. After this search, the result will have a maximum
			 * resolution of 1/10deg. This is much smaller than we need. */
			iterations = MIN_MAX_SEARCH_ITERATIONS_FREE_ROTATION;

			/* Start with our current position. */
			double ret = cur;
			for (int iteration = 0; iteration < iterations; ++iteration) {
				double p = ret;
				do {
					p -= step_size;

					/* Limit to min_test instead of min, so we never move more than 360deg relative to the current
					 * position, even on modulo motors, and we don't make useless checks at the lower limit. */
					if (p < min_test)
						p = min_test;

					pos[index] = p;

					if (!isPositionValid(mDevices, pos)) {
						break;
					}
					else {
						/* We're still valid so update the new result. */
						ret = p;
					}
				} while (ret > min_test);

				/* If we searched until to the limit, stop the iterations now. */
				if (ret <= min_test) {
					break;
				}

				/* We didn't complete the search through the complete range in this iteration.
				 * Adjust the resolution step size and measure again. */
				step_size /= 10;
			}

			// A full turn with no invalid sample means no restriction in this direction.
			if (ret <= min_test) {
				/* Boooojeeeeeeehhh, there is no interlock on a free-rotation motor!
				 * Return -infinity, so it is clear that every request of a value is valid. */
				ret = Double.NEGATIVE_INFINITY;
			}

			return ret;
		}
		else {
			if (Double.isInfinite(min) || Double.isNaN(min)) {
				/* Operation not supported... */
				return Double.NaN;
			}

			/* Start scanning the value range in resolutions of 1% of the device's range. */
			step_size = (max - min) / 100;
			iterations = MIN_MAX_SEARCH_ITERATIONS;

			/* Start with the current position and scan towards the minimums. */
			double ret = cur;
			// Mirror of the maximum search: four passes with step sizes shrinking tenfold, and the
			// result is the last valid sample at or above the true boundary.
			for (int iteration = 0; iteration < iterations; ++iteration) {
				double p = ret;
				do {
					p -= step_size;
					if (p < min)
						p = min;
					pos[index] = p;
					if (!isPositionValid(mDevices, pos)) {
						break;
					}
					else {
						/* We're still valid so update the new result. */
						ret = p;
					}
				} while (ret > min);

				/* If we searched until to the limit, stop the iterations now. */
				if (ret <= min) {
					break;
				}

				/* We didn't complete the search through the complete range in this iteration.
				 * Adjust the resolution step size and measure again. */
				step_size /= 10;
			}

			return ret;
		}
	}

	//*********************************************************************************************
	/** Checks if the specified digital output device can be toggled to the opposite value. */
	public boolean canToggle (IO.DigitalOutput device) throws Device.UnknownDeviceException, InterlockedException {
		/* Collect current and destination positions. */
		final double pos[] = getCurrentPosition();
		final int index = getDeviceIndex(device);

		// Unlike the move checks, this runs isPositionValid whether or not the interlock is
		// active.
		if (isInterlocked())
			throw new InterlockedException();

		/* Switch digital output values. */
		pos[index] = pos[index] > 0 ? 0 : 1;

		/* Check device position. */
		return isPositionValid(mDevices, pos);
	}

	//*********************************************************************************************
	private boolean mInterlocked = false;

	//*********************************************************************************************
	/** Checks if any of the interlocked devices holds an invalid position. */
	public boolean isInterlocked () {
		boolean interlocked = false;
		if (mActive)
			interlocked = !isPositionValid(mDevices, getCurrentPosition());
		// Logs only on a change of state. Calling this while inactive resets the state to false.
		if (interlocked != mInterlocked) {
			mInterlocked = interlocked;
			log("Interlocked = " + interlocked);
		}
		return interlocked;
	}

	//*********************************************************************************************
	/** Builds a vector from all current device positions. */
	public double[] getCurrentPosition () {
		// A new array is built on every call, so callers may modify it freely. Its order matches
		// mDevices, which is what getDeviceIndex indexes.
		final double[] pos = new double[mDevices.length];
		for (int i = 0; i < mDevices.length; ++i) {
			try {
				pos[i] = mDevices[i].getValue(ReadMode.CACHED);
			}
			catch (Exception ex) {
				/* Non-readable devices are marked with NaN. */
				pos[i] = Double.NaN;
			}
		}
		return pos;
	}

	//*********************************************************************************************
	/** Interlock is Active, so it prevents movements leading to invalid states. */
	public boolean isActive () { return mActive; }

	//*********************************************************************************************
	public final String getName () { return mName; }

	//*********************************************************************************************
	/** Returns an Interlock by name. */
	public static Interlock getByName (String name) {
		for (Interlock i : instances.toArray(new Interlock[0])) {
			if (i.mName.equals(name))
				return i;
		}
		return null;
	}

	//*********************************************************************************************
	/** Clears an interlock by running doSafeClearInterlock while this Interlock is deactivated. */
	public final void safeClearInterlock () throws BaseException {
		log("Safe clear interlock");

		/* Do interlock clearing. */
		if (isInterlocked()) {
			setActive(false);
			try {
				// The interlock is switched off only while doSafeClearInterlock runs, so the moves
				// it starts are not vetoed by this interlock's own listeners. It can only get here
				// when active, because isInterlocked returns false otherwise, so restoring true in
				// finally restores the earlier state even if clearing throws.
				doSafeClearInterlock();
			}
			finally {
				setActive(true);
			}
		}
	}

	//*********************************************************************************************
	public Device[] getDevices () {
		// Returns the internal array itself, so changes by callers affect this interlock.
		return mDevices;
	}

	//*********************************************************************************************
	@Override
	public String toString () {
		return getName();
	}

	//*********************************************************************************************
	/** The standard interlock exception. Whenever a complete set of devices
	  * would leave the allowed range, this exception is thrown instead of moving
	  * a device. Its cause describes the devices and the rejected destination.
	  */
	public class InterlockException extends BaseException {
		/**
		 * Inner class: name, devices and current positions come from the enclosing interlock.
		 */
		public InterlockException (double[] destination) {
			super(getName() + " Interlock");

			final String cur_str = DataTools.convertDoubleArrayToFormattedPrintString(getCurrentPosition());
			final String dest_str = DataTools.convertDoubleArrayToFormattedPrintString(destination);

			String msg = "Cannot move ";
			// Lists every device of the interlock, not only the one that moved, each followed by a
			// comma.
			for (Device device : mDevices) {
				msg += device.getName() + ",";
			}
			msg += " to (" + dest_str + ")";
			
			setCause(new Throwable(msg));
		}
	}

	//*********************************************************************************************
	/** Exception thrown if the devices currently hold an interlocked position. */
	public class InterlockedException extends BaseException {
		public InterlockedException () {
			super(MessageManager.getInterlockedStr());
		}
	}
}
