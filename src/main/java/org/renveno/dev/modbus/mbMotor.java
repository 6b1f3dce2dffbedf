/*
 * Binds a PLC motor to a Modbus device, wiring its output to a holding-register memory block and
 * its input to an input-register memory block, each starting at a caller-given base index.
 */
package org.renveno.dev.modbus;

import org.renveno.BaseException;
import org.renveno.ctrl.IO;
import org.renveno.ctrl.MotorPLC;

public class mbMotor extends MotorPLC {
	/**
	 * Leaves the IO wiring to a later configure call.
	 */
	public mbMotor(String name, mbDev dev) {
		super(name, dev);
	}
	public mbMotor(String name, mbDev dev, int base_input, int base_output)
	throws BaseException {
		super(name, dev);
		configure(base_input, base_output);
	}
	public void configure(int base_input, int base_output) {
		mbDev dev = ((mbDev) getParent());
		IO.MAO output = new mbIO.mbMMem(dev, base_output + 0);
		IO.MAI input = new mbIO.mbMMemRO(dev, base_input + 0);
		super.configure(output, input);
	}
}
