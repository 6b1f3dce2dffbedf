/*
 * Models an actuator driven by one digital output and watched by an optional "on" input and an
 * optional "off" input, and works out the commanded, detected and moving state from them. The
 * constructor registers the given devices as components of the composite. getState first checks
 * those components for disposal, error and alarm, then uses the moving, on and off logic on cached
 * reads. setActive writes the output and then either blocks in waitReady or calls startWaitReady.
 */
package org.renveno.ctrl;

import org.renveno.ThreadInterruptedException;
import org.renveno.data.DataTools;
import org.renveno.task.Invoker;

public class Actuator extends CompositeDevice {
	final IO.DigitalOutput mOutput;
	final IO.DigitalInput mInputOn;
	final IO.DigitalInput mInputOff;

	public IO.DigitalOutput getOutput() {
		return mOutput;
	}

	public IO.DigitalInput getInputOn() {
		return mInputOn;
	}

	public IO.DigitalInput getInputOff() {
		return mInputOff;
	}

	public Actuator(String name, IO.DigitalOutput output, IO.DigitalInput active_input) {
		this(name, output, active_input, null);
	}

	public Actuator(String name, IO.DigitalOutput output, IO.DigitalInput active_input, IO.DigitalInput inactive_input) {
		// The device array is passed through DataTools.removeArrayNullElements, so the components
		// are built from the output plus whichever inputs were supplied.
		super(name, (Device[]) DataTools.removeArrayNullElements(new Device[] { output, active_input, inactive_input }));
		mOutput = output;
		mInputOn = active_input;
		mInputOff = inactive_input;
	}

	public boolean isCommandActive(ReadMode mode) throws Device.DeviceException, ThreadInterruptedException {
		return mOutput.isActive(mode);
	}

	/**
	 * The on input is preferred; without it the off input is read inverted, and with no inputs at
	 * all the detection is false.
	 */
	public boolean isDetectedActive(ReadMode mode) throws Device.DeviceException, ThreadInterruptedException {
		if (mInputOn != null)
			return mInputOn.isActive(mode);
		else if (mInputOff != null)
			return !mInputOff.isActive(mode);
		return false;
	}

	public boolean isDetectedInactive(ReadMode mode) throws Device.DeviceException, ThreadInterruptedException {
		if (mInputOff != null)
			return mInputOff.isActive(mode);
		else if (mInputOn != null)
			return !mInputOn.isActive(mode);
		else
			return false;
	}

	/**
	 * Moving means the inputs disagree with the command: for example, output true with the on
	 * input false, or output true with the off input also true.
	 */
	public boolean isMoving(ReadMode mode) throws Device.DeviceException, ThreadInterruptedException {
		boolean output_state = mOutput.isActive(mode);
		if (mInputOn != null)
			if (output_state != mInputOn.isActive(mode))
				return true;
		if (mInputOff != null)
			if (mOutput.isActive(mode) == mInputOff.isActive(mode))
				return true;

		return false;
	}

	/**
	 * The checks run in order: disposed gives INVALID, a component error gives FAULT, and a
	 * component alarm gives ALARM. Only then is motion or output state reported. Any exception
	 * thrown while reading yields UNKNOWN.
	 */
	@Override
	public org.renveno.ctrl.State getState() {
		try {
			for (Device d : getComponents()) {
				if (d.isDisposed())
					return org.renveno.ctrl.State.INVALID;
				org.renveno.ctrl.State s = d.getState();
				if (s.isError())
					return org.renveno.ctrl.State.FAULT;
				if (s.isAlarm())
					return org.renveno.ctrl.State.ALARM;
			}
			if (isMoving(ReadMode.CACHED))
				return org.renveno.ctrl.State.MOVING;
			else if (mOutput.isActive(ReadMode.CACHED))
				return org.renveno.ctrl.State.ON;
			else
				return org.renveno.ctrl.State.OFF;
		} catch (Exception ex) {

		}
		return org.renveno.ctrl.State.UNKNOWN;
	}

	@Override
	public boolean isBusy() throws Device.DeviceException, ThreadInterruptedException {
		return isMoving(ReadMode.DEVICE);
	}

	/**
	 * In simulation, each input is set to match the new value (the on input to the value, the off
	 * input to its inverse) through an async Invoker call with a delay argument of 500, so
	 * isMoving stays true until that call runs.
	 */
	public void setActive(final boolean value, boolean sync) throws Device.DeviceException, ThreadInterruptedException {
		mOutput.setActive(value);

		// Simulated inputs follow the output after a short delay
		if (isSimulated())
			Invoker.Invoke(new Runnable() {
				public void run() {
					if (mInputOn != null) {
						mInputOn.setSimulatedValue(value);
					}
					if (mInputOff != null) {
						mInputOff.setSimulatedValue(!value);
					}
				}
			}, Invoker.Mode.async, 500);
		if (sync)
			waitReady();
		else
			startWaitReady();
	}

	/**
	 * Throws StateException(MOVING) rather than returning a value while the inputs still disagree
	 * with the output.
	 */
	public boolean isActivated(ReadMode mode) throws org.renveno.ctrl.State.StateException, Device.DeviceException, ThreadInterruptedException {
		if (isMoving(mode))
			throw new org.renveno.ctrl.State.StateException(org.renveno.ctrl.State.MOVING);
		else {
			return mOutput.isActive(ReadMode.CACHED);
		}
	}
}
