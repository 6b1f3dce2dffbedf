/*
 * Abstract base for Tecan pumps that act as a digital output. Subclasses supply the read and write
 * of the on/off state, and getValue exposes that state as a number.
 */
package org.renveno.dev.tecan;

import org.renveno.BaseException;
import org.renveno.ThreadInterruptedException;
import org.renveno.ctrl.Device;
import org.renveno.ctrl.IO;
import org.renveno.ctrl.ReadMode;
import org.renveno.ctrl.SerialPortDevice;

public abstract class TecanPump extends TecanDevice implements IO.DO {

	protected final String ACTIVE_VAR = "Active";
	
	public TecanPump(String name, SerialPortDevice port, int device_number) {
		super(name, port, device_number);
	}

	public TecanPump(String name, TecanDevice parent) {
		super(name, parent);
	}
	
	public boolean read() throws Device.DeviceException, ThreadInterruptedException {
		// Without a mode argument the state is read with ReadMode.DEVICE.
		return read(ReadMode.DEVICE);
	}

	public abstract boolean read(ReadMode mode) throws Device.DeviceException, ThreadInterruptedException;
	public abstract void write(boolean value) throws Device.DeviceException, ThreadInterruptedException;

	@Override
	public double getValue(ReadMode mode) throws BaseException {
		// Maps on to 1.0 and off to 0.0.
		return ((read(mode)) ? 1.0 : 0.0);
	}

}
