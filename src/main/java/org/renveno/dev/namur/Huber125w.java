/*
 * Specializes the shared serial thermostat for a device whose commands end in CR LF and whose
 * replies are trimmed before use. The base sends all traffic through doSend and doSendReceive. It
 * uses parseStatusId and the table here to turn the cached status reply into an id and its text,
 * and a negative id puts the base into its alarm state. Pump speed access and a status-based
 * circulator check are added.
 */
package org.renveno.dev.namur;

import java.util.Hashtable;

import org.renveno.ThreadInterruptedException;
import org.renveno.ctrl.Device;

public class Huber125w extends SerialThermostat {
	
	static final Hashtable mStatusDesc = new Hashtable();
	
	/**
	 * Filled on the first call while empty, then the same table is returned; being static, it is
	 * shared by every instance.
	 */
	public static Hashtable getStatusTable() {
		if (mStatusDesc.isEmpty()) {
			mStatusDesc.put(0, "Manual stop");
			mStatusDesc.put(1, "Manual start");
			mStatusDesc.put(2, "Remote stop");
			mStatusDesc.put(3, "Remote start");
			mStatusDesc.put(-1, "Over-temperature");
			mStatusDesc.put(-2, "Low liquid level");
			mStatusDesc.put(-4, "Bath temperature too high");
			mStatusDesc.put(-5, "Bath temperature too low");
			mStatusDesc.put(-6, "External temperature too high");
			mStatusDesc.put(-7, "External temperature too low");
			mStatusDesc.put(-63, "Pump pressure has dropped");
			mStatusDesc.put(-67, "No pump pressure");
		}
		return mStatusDesc;
	}
	
	@Override
	public Hashtable getStatusDescTable() {
		return getStatusTable();
	}
	
	public Huber125w(String name, String port) throws Device.DeviceException {
		this(name, port, 9600, 8, 1, 0);
	}
	
	public Huber125w(String name, String port, int baud_rate, int data_bits, int stop_bits, int parity)
		throws Device.DeviceException
	{
		super(name, port, baud_rate, data_bits, stop_bits, parity);
	}

	@Override
	protected void doSend(String cmd) throws DeviceException, ThreadInterruptedException {
		write(cmd + "\r\n");
	}

	@Override
	protected String doSendReceive(String cmd) throws DeviceException, ThreadInterruptedException {
		// trim strips the line ending and any padding from the raw reply before callers parse it.
		String rx = waitAnswer(cmd + "\r\n", getTimeout(), getRetries());
		rx = rx.trim();
		return rx;
	}

	@Override
	protected int parseStatusId(String status) {
		// Takes the first space-separated token, e.g. "3 Remote start" gives 3; a non-numeric
		// token throws NumberFormatException, which the base getStatusId turns into null.
		String[] tokens = status.trim().split(" ");
		return Integer.valueOf(tokens[0]);
	}

	public int getPumpSpeed() throws DeviceException, ThreadInterruptedException {
		String rx = sendReceive("PS?");
		return Integer.valueOf(rx);
	}
	
	public void setPumpSpeed(int speed) throws DeviceException, ThreadInterruptedException {
		send("PS@ " + speed);
	}
	
	@Override
	protected boolean doGetCirculatorState() throws DeviceException, ThreadInterruptedException {
		String status = doGetStatus().trim();
		// Queries the device rather than the cache; 1 and 3 are the two start codes in the table
		// above.
		return status.equals("1") || status.equals("3");
	}

}
