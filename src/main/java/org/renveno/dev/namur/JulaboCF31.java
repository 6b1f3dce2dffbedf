/*
 * Specializes the shared serial thermostat for a device whose commands end in LF CR. The device
 * confirms a plain command with an XOFF byte and frames a query reply with XOFF before it and CR
 * LF after it. The base routes all traffic through these two methods. Status ids come from the
 * text before the first space and are described by the table here, and negative ids make the base
 * report an alarm. Version and sensor type queries are added.
 */
package org.renveno.dev.namur;

import java.util.Hashtable;

import org.renveno.ThreadInterruptedException;
import org.renveno.data.DataTools;

public class JulaboCF31 extends SerialThermostat {

	public static final String CMD_GET_VERSION = "version";

	static final Hashtable mStatusDesc = new Hashtable();

	public static Hashtable getStatusTable() {
		if (mStatusDesc.isEmpty()) {
			mStatusDesc.put(0, "Manual stop");
			mStatusDesc.put(1, "Manual start");
			mStatusDesc.put(2, "Remote stop");
			mStatusDesc.put(3, "Remote start");
			mStatusDesc.put(-1, "Low liquid level");
			mStatusDesc.put(-3, "High temperature");
			mStatusDesc.put(-4, "Low temperature");
			mStatusDesc.put(-5, "Working sensor error");
			mStatusDesc.put(-6, "Working and safety sensors difference too high");
			mStatusDesc.put(-7, "Internal I2C error");
			mStatusDesc.put(-8, "Invalid command");
			mStatusDesc.put(-9, "Invalid command in current mode");
			mStatusDesc.put(-10, "Value too small");
			mStatusDesc.put(-11, "Value too large");
			mStatusDesc.put(-12, "Error in AD");
			mStatusDesc.put(-13, "Value outside range");
			mStatusDesc.put(-14, "Temperature protector alarm");
			mStatusDesc.put(-15, "External sensor not connected");
			mStatusDesc.put(-20, "Cooling of the condensor is affected");
			mStatusDesc.put(-21, "Compressor stage 1 does not work");
			mStatusDesc.put(-26, "External standby contact is open");
			mStatusDesc.put(-33, "Safety sensor error");
			mStatusDesc.put(-38, "External sensor setpoint programming error");
			mStatusDesc.put(-40, "Low liquid error");
		}
		return mStatusDesc;
	}

	@Override
	public Hashtable getStatusDescTable() {
		return getStatusTable();
	}

	public JulaboCF31(String name, String port, int baud_rate, int data_bits, int stop_bits, int parity)
			throws DeviceException {
		super(name, port, baud_rate, data_bits, stop_bits, parity);
	}

	@Override
	protected void doSend(String cmd) throws DeviceException, ThreadInterruptedException {
		// the answer to a plain command is expected to end with XOFF (19)

		String trailer = DataTools.convertByteArrayToString(new byte[] { 19 }); // XOFF
		// The reply is awaited only up to its XOFF trailer and then discarded; no header is
		// required.
		waitAnswer(cmd + "\n\r", null, trailer, 0, getTimeout(), getRetries());
	}

	@Override
	protected String doSendReceive(String cmd) throws DeviceException, ThreadInterruptedException {
		String header = DataTools.convertByteArrayToString(new byte[] { 19 }); // XOFF
		String trailer = DataTools.convertByteArrayToString(new byte[] { 13, 10 }); // CR LF

		// The XOFF header and CR LF trailer delimit the reply, and extractMessage trims the
		// surrounding whitespace.
		String rx = waitAnswer(cmd + "\n\r", header, trailer, 0, getTimeout(), getRetries());
		String msg = extractMessage(rx);
		return msg;
	}

	private String extractMessage(String msg) throws DeviceException {
		return msg.trim();
	}

	@Override
	protected int parseStatusId(String status) {
		// Example: "-8 Invalid command" gives -8. With no space, indexOf is -1 and substring
		// throws, which the base getStatusId catches and turns into null.
		return Integer.valueOf(status.substring(0, status.indexOf(" ")));
	}

	public String getVersion() throws DeviceException, ThreadInterruptedException {
		return sendReceive(CMD_GET_VERSION);
	}

	// Get sensor type

	public static final String CMD_GET_SENSOR_TYPE = "in_mode_04";
	public static final String SENSOR_TYPE_INTERNAL = "0";
	public static final String SENSOR_TYPE_EXTERNAL = "1";

	public enum SensorType {
		Unknown,
		Internal,
		External
	};

	public SensorType getSensorType() throws DeviceException, ThreadInterruptedException {
		// In simulation no query is sent, since sendReceive would return null there.
		if (isSimulated())
			return SensorType.External;
		String rx = sendReceive(CMD_GET_SENSOR_TYPE);
		// The trimmed reply must be exactly "0" or "1"; anything else maps to Unknown.
		if (rx.equals(SENSOR_TYPE_INTERNAL))
			return SensorType.Internal;
		else if (rx.equals(SENSOR_TYPE_EXTERNAL))
			return SensorType.External;
		else
			return SensorType.Unknown;
	}

}
