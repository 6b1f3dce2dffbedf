/*
 * Shared base for serial-port thermostats: it caches the bath and external temperatures, setpoint,
 * circulator state and raw status reply under named variables, and processState recomputes the
 * device state from that cache after each change. Subclasses frame traffic in doSend and
 * doSendReceive, which run only inside the synchronized send and sendReceive; those keep a minimum
 * gap between messages and set the online flag. Getters take a ReadMode: DEVICE queries, CACHED
 * returns the cache and queries only when it is empty, and CACHE_NO_FETCH returns the cache or
 * throws. A communication failure clears the affected entry, and simulation skips all I/O and
 * works on seeded cache values.
 */
package org.renveno.dev.namur;

import java.util.Hashtable;

import org.renveno.BaseException;
import org.renveno.MessageManager;
import org.renveno.ThreadInterruptedException;
import org.renveno.ThreadTools;
import org.renveno.ctrl.ReadMode;
import org.renveno.ctrl.SerialPortDevice;
import org.renveno.ctrl.State;
import org.renveno.ctrl.Thermostat;

public abstract class SerialThermostat extends SerialPortDevice implements Thermostat {

	public static final String CFG_MIN_VALUE = "Minimum Value";
	public static final String CFG_MAX_VALUE = "Maximum Value";
	public final static String CFG_MESSAGE_TIMER = "Message Timer";		// in milliseconds
	public final static String CFG_POSITIVE_CHANGE_RATE = "Positive Rate";
	public final static String CFG_NEGATIVE_CHANGE_RATE = "Negative Rate";
	
	/**
	 * Cache keys; the getters and processState share the device readings only through these names.
	 */
	protected final String CIRCULATOR_STATE_VAR = "CirculatorState";
	protected final String TEMPERATURE_SETPOINT_VAR = "TempSetpoint";
	protected final String CURRENT_BATH_TEMPERATURE = "CurTemp";
	protected final String CURRENT_EXTERNAL_TEMPERATURE = "ExtTemp";
	protected final String STATUS = "Status";
	
	public static final String CMD_GET_STATUS = "status";
	public static final String CMD_GET_ACTUAL_BATH_TEMP = "in_pv_00";
	public static final String CMD_GET_EXTERNAL_TEMP = "in_pv_02";
	public static final String CMD_GET_SETPOINT = "in_sp_0";
	public static final String CMD_GET_CIRCULATOR_STATE = "in_mode_05";
	public static final String CIRCULATOR_STOPPED = "0";
	public static final String CIRCULATOR_STARTED = "1";
	/**
	 * Reply meaning no reading; the temperature parsers turn it into NaN.
	 */
	public static final String EMPTY_STR = "---.--";
	
	public static final String CMD_START_CIRCULATOR = "out_mode_05 1";
	public static final String CMD_STOP_CIRCULATOR = "out_mode_05 0";
	public static final String CMD_SET_SETPOINT_NUMBER = "out_mode_01 ";
	/**
	 * The channel is appended without a space, then a space and the value: setpoint 1 at 25.0
	 * sends "out_sp_00 25.0".
	 */
	public static final String CMD_SET_TEMP = "out_sp_0";

	public SerialThermostat(String name, String port, int baud_rate, int data_bits, int stop_bits, int parity)
		 throws DeviceException
	{
		super(name, port, baud_rate, data_bits, stop_bits, parity);
	}
	
	@Override
	protected void doUpdate() throws DeviceException, ThreadInterruptedException {
		try {
			getBathTemperature(ReadMode.DEVICE);
			getExternalTemperature(ReadMode.DEVICE);
			getStatus(ReadMode.DEVICE);
			getCirculatorState(ReadMode.CACHED);
			getTemperatureSetpoint(ReadMode.CACHED);
		} catch (DeviceException ex) {
			resetCachedVariables();
			throw ex;
		} finally {
			processState();
		}
	}
	
	@Override
	protected void setState(State state) {
		// A requested READY is not applied directly; processState decides from the cache which
		// state really holds. An interruption restores the thread's interrupt flag, because this
		// override does not declare the exception.
		if (state == State.READY) {
			try {
				processState();
			} catch (ThreadInterruptedException ex) {
				Thread.currentThread().interrupt();
			}
		} else {
			super.setState(state);
		}
	}

	private void processState() throws ThreadInterruptedException {
		// Does nothing while offline. A negative status id gives ALARM before anything else, and a
		// circulator that is off gives STOPPED whatever the temperature. Example: setpoint 25.0
		// with external 24.3 differs by 0.7, within the tolerance of 1, so READY; at 23.5 it is
		// BUSY. A NaN readout always gives BUSY.
		if (isOnline()) {
			Integer status_id = getStatusId();
			if (status_id != null && status_id < 0) {
				super.setState(State.ALARM);
			} else {					
				try {
					double tolerance = 1;
					double readout = getExternalTemperature(ReadMode.CACHE_NO_FETCH);
					double setpoint = getTemperatureSetpoint(ReadMode.CACHE_NO_FETCH);
					boolean circulator_state = getCirculatorState(ReadMode.CACHE_NO_FETCH);
					if (!circulator_state) {
						super.setState(State.STOPPED);
					} else if (Math.abs(readout - setpoint) <= tolerance)
						super.setState(State.READY);
					else
						super.setState(State.BUSY);
				} catch (DeviceException ex) {
					// Reached when reading one of the cached values fails with a DeviceException.
					super.setState(State.UNKNOWN);
				}
			}
		}
	}
	
	@Override
	protected void doPing() throws DeviceException, ThreadInterruptedException {
		getBathTemperature(ReadMode.DEVICE);
	}
	
	@Override
	protected void doInitialize() throws DeviceInitializationException, ThreadInterruptedException {
		super.doInitialize();
		if (isSimulated()) {
			// With these values getStatusId derives id 3 from the circulator flag, and external
			// 20.0 against setpoint 10.0 makes processState report BUSY.
			setCachedVariable(CURRENT_BATH_TEMPERATURE, 10.0);
			setCachedVariable(CURRENT_EXTERNAL_TEMPERATURE, 20.0);
			setCachedVariable(TEMPERATURE_SETPOINT_VAR, 10.0);
			setCachedVariable(CIRCULATOR_STATE_VAR, true);
			setCachedVariable(STATUS, "");
		}
	}
	
	@Override
	public void resetConfig() {
		super.resetConfig();
		
		// Defaults: one retry, no minimum gap between messages, an allowed range of 0.0 to 100.0,
		// and change rates of 2.0 up and 1.0 down, which getStabilizationTime treats as per
		// minute.
		setConfigEntry("Retries", 1);
		setConfigEntry(CFG_MESSAGE_TIMER, 0);
		
		setConfigEntry(CFG_MIN_VALUE, 0.0);
		setConfigEntry(CFG_MAX_VALUE, 100.0);
		setConfigEntry(CFG_POSITIVE_CHANGE_RATE, 2.0);
		setConfigEntry(CFG_NEGATIVE_CHANGE_RATE, 1.0);
	}
	
	// Messaging

	protected abstract void doSend(String cmd) throws DeviceException, ThreadInterruptedException;
	
	protected synchronized void send(String cmd) throws DeviceException, ThreadInterruptedException {
		if (isSimulated()) {
			setOnline(true);
			return;
		}
		
		// Only a CommunicationFailureException marks the device offline; other exceptions leave
		// the flag as it was.
		try {
			waitMinimumTimeBetweenMessages();
			doSend(cmd);
			setOnline(true);
		} catch (CommunicationFailureException ex) {
			setOnline(false);
			throw ex;
		} finally {
			// Taken after the command, failed or not, so the next gap counts from the end of this
			// send.
			message_timestamp = System.currentTimeMillis();
		}
	}
	
	protected abstract String doSendReceive(String cmd) throws DeviceException, ThreadInterruptedException;
	
	protected synchronized String sendReceive(String cmd) throws DeviceException, ThreadInterruptedException {
		// Returns null in simulation, so callers must accept a null reply; the temperature parsers
		// map it to NaN.
		if (isSimulated()) {
			setOnline(true);
			return null;
		}
		
		try {
			waitMinimumTimeBetweenMessages();
			// Unlike send, the timestamp is taken before the exchange, so the next gap counts from
			// the start of this query.
			message_timestamp = System.currentTimeMillis();
			String ret = doSendReceive(cmd);
			
			setOnline(true);
			return ret;
		} catch (CommunicationFailureException ex) {
			setOnline(false);
			throw ex;
		}
	}

	// use LAST message, not the last from same fct
	private long message_timestamp = 0;
	
	/**
	 * Example: a 200 ms timer with the last message 50 ms ago sleeps 150 ms. A null or
	 * non-positive timer, or a negative elapsed time, means no wait. The entry must be an Integer
	 * or the cast fails.
	 */
	protected void waitMinimumTimeBetweenMessages() throws ThreadInterruptedException {
		Integer minimum_time_between_messages = (Integer) getConfigEntry(CFG_MESSAGE_TIMER);
		long time_since_last_message = System.currentTimeMillis() - message_timestamp;
		
		if (minimum_time_between_messages != null) {
			if ( minimum_time_between_messages > 0 &&
				time_since_last_message >= 0 &&
				time_since_last_message < minimum_time_between_messages)
			{
				ThreadTools.sleep(minimum_time_between_messages - time_since_last_message);
			}
		}
	}
	
	// Status
	
	protected abstract int parseStatusId(String status);
	
	public Integer getStatusId() {
		// In simulation the id follows the cached circulator flag: on gives 3, off gives 2, unset
		// gives null.
		if (isSimulated()) {
			Boolean circulator_on = (Boolean) getCachedVariable(CIRCULATOR_STATE_VAR);
			if (circulator_on == null) {
				return null;
			} else if (circulator_on) {
				return 3;
			} else {
				return 2;
			}
			
		}
		String cache = (String) getCachedVariable(STATUS);
		try {
			// A cached reply that fails to parse yields null rather than an exception.
			if (cache == null)
				return null;
			else
				return parseStatusId(cache);
		} catch (Exception ex) {
			return null;
		}
	}
	
	public abstract Hashtable getStatusDescTable();
	
	public String getStatusDesc(int id) {
		// Ids missing from the subclass table give the shared unknown text.
		if (!getStatusDescTable().containsKey(id))
			return MessageManager.getUnknownStr();
		return (String) getStatusDescTable().get(id);
	}

	public String getStatusDesc() {
		Integer id = getStatusId();
		if (id != null) {
			String ret = getStatusDesc(id);
			// An id that is not in the table falls back to the raw cached reply, which is shown as
			// is; a null id gives the unknown text.
			if (!ret.equals(MessageManager.getUnknownStr()))
				return ret;
			String cache = (String) getCachedVariable(STATUS);
			if (cache != null)
				return cache;
		}
		return MessageManager.getUnknownStr();
	}
	
	protected String doGetStatus() throws DeviceException, ThreadInterruptedException {
		String ret = sendReceive(CMD_GET_STATUS);
		return ret;
	}
	
	public String getStatus() throws DeviceException, ThreadInterruptedException {
		return getStatus(ReadMode.DEVICE);
	}

	public String getStatus(ReadMode mode) throws DeviceException, ThreadInterruptedException {
		String cache = (String) getCachedVariable(STATUS);
		
		if (isSimulated()) {
			mode = ReadMode.CACHED;
		}
		
		// Unlike the other getters, CACHED never queries here: every non-DEVICE mode, and always
		// simulation, returns the cache or the unknown text.
		if (mode != ReadMode.DEVICE) {
			if (cache == null) {
				return MessageManager.getUnknownStr();
			}
			return cache;
		}

		try {
			String rx = doGetStatus();
			// The reply is cached before processState so that a negative id sets ALARM at once;
			// the returned text then reads like "3 - Remote start".
			setCachedVariable(STATUS, rx);
			processState();

			Integer status_id = getStatusId();
			if (status_id != null) {
				String status_desc = getStatusDesc();
				if (status_desc != null)
					rx = status_id + " - " + status_desc;
			}
			
			return rx;
		} catch (CommunicationFailureException ex) {
			resetCachedVariable(STATUS);
			throw ex;
		}
	}
	
	// Readout
	
	protected double doGetBathTemperature() throws DeviceException, ThreadInterruptedException {
		String rx = sendReceive(CMD_GET_ACTUAL_BATH_TEMP);
		Double value = Double.NaN;
		// A null reply or the no-value marker gives NaN; any other non-numeric reply throws
		// NumberFormatException.
		if (rx != null && !rx.equals(EMPTY_STR))
			value = Double.valueOf(rx);
		return value;
	}

	public double getBathTemperature() throws DeviceException, ThreadInterruptedException
	{
		return getBathTemperature(ReadMode.DEVICE);
	}
	
	public double getBathTemperature(ReadMode mode) throws DeviceException, ThreadInterruptedException {
		Double cache = (Double) getCachedVariable(CURRENT_BATH_TEMPERATURE);
		
		if (isSimulated()) {
			mode = ReadMode.CACHED;
		}
		
		// DEVICE always queries; CACHED returns a set cache and otherwise falls through to a
		// query; CACHE_NO_FETCH returns the cache or throws. The getters below follow the same
		// pattern.
		if (mode != ReadMode.DEVICE && cache != null) {
			return cache;
		} else if (mode == ReadMode.CACHE_NO_FETCH && cache == null) {
			throw new UnavailableCacheException();
		}

		try {
			Double value = doGetBathTemperature();
			setCachedVariable(CURRENT_BATH_TEMPERATURE, value);
			// No processState here, because the state uses the external temperature, not the bath
			// temperature.
			return value;
		} catch (CommunicationFailureException ex) {
			resetCachedVariable(CURRENT_BATH_TEMPERATURE);
			throw ex;
		}
	}
	
	protected double doGetExternalTemperature() throws DeviceException, ThreadInterruptedException {
		String rx = sendReceive(CMD_GET_EXTERNAL_TEMP);
		Double value = Double.NaN;
		if (rx != null && !rx.equals(EMPTY_STR))
			value = Double.valueOf(rx);
		return value;
	}
	
	public double getExternalTemperature() throws DeviceException, ThreadInterruptedException
	{
		return getExternalTemperature(ReadMode.DEVICE);
	}

	public double getExternalTemperature(ReadMode mode) throws DeviceException, ThreadInterruptedException {
		Double cache = (Double) getCachedVariable(CURRENT_EXTERNAL_TEMPERATURE);
		
		
		if (isSimulated()) {
			mode = ReadMode.CACHED;
		}
		
		if (mode != ReadMode.DEVICE && cache != null) {
			return cache;
		} else if (mode == ReadMode.CACHE_NO_FETCH && cache == null) {
			throw new UnavailableCacheException();
		}

		try {
			Double value = doGetExternalTemperature();
			setCachedVariable(CURRENT_EXTERNAL_TEMPERATURE, value);

			// the state depends on the new readout
			processState();
			
			return value;
		} catch (CommunicationFailureException ex) {
			resetCachedVariable(CURRENT_EXTERNAL_TEMPERATURE);
			throw ex;
		}
	}
	
	// Setpoint
	
	protected double getSetpointTemp(int setpoint_no) throws DeviceException, ThreadInterruptedException {
		// Setpoint 1 queries "in_sp_00" and setpoint 3 "in_sp_02"; the reply must be a plain
		// number.
		assertValidSetpointNumber(setpoint_no);
		
		// setpoint numbers start at 1, device channels at 0
		int channel = setpoint_no-1;
		String rx = sendReceive(CMD_GET_SETPOINT + channel);
		return Double.valueOf(rx);
	}
	
	protected double doGetTemperatureSetpoint() throws DeviceException, ThreadInterruptedException {
		Double value = getSetpointTemp(1);
		return value;
	}
	
	public double getTemperatureSetpoint() throws DeviceException, ThreadInterruptedException
	{
		return getTemperatureSetpoint(ReadMode.DEVICE);
	}

	public double getTemperatureSetpoint(ReadMode mode) throws DeviceException, ThreadInterruptedException {
		Double cache = (Double) getCachedVariable(TEMPERATURE_SETPOINT_VAR);
		
		if (isSimulated()) {
			mode = ReadMode.CACHED;
		}
		
		if (mode != ReadMode.DEVICE && cache != null) {
			return cache;
		} else if (mode == ReadMode.CACHE_NO_FETCH && cache == null) {
			throw new UnavailableCacheException();
		}

		try {
			Double value = doGetTemperatureSetpoint();
			setCachedVariable(TEMPERATURE_SETPOINT_VAR, value);
			
			// A new setpoint can move the state between READY and BUSY, so it is recomputed.
			processState();
			
			return value;
		} catch (CommunicationFailureException ex) {
			resetCachedVariable(TEMPERATURE_SETPOINT_VAR);
			throw ex;
		}
	}
	
	// Start/Stop
	
	protected boolean doGetCirculatorState() throws DeviceException, ThreadInterruptedException {
		// Only the exact replies "0" and "1" are accepted; anything else raises a DeviceException.
		String rx = sendReceive(CMD_GET_CIRCULATOR_STATE);
		if (rx.equals(CIRCULATOR_STOPPED)) {
			return false;
		} else if (rx.equals(CIRCULATOR_STARTED)) {
			return true;
		} else {
			throw new DeviceException("Received bad circulator state: " + rx);
		}
	}
	
	public boolean getCirculatorState() throws DeviceException, ThreadInterruptedException
	{
		return getCirculatorState(ReadMode.DEVICE);
	}

	public boolean getCirculatorState(ReadMode mode) throws DeviceException, ThreadInterruptedException {
		Boolean cache = (Boolean) getCachedVariable(CIRCULATOR_STATE_VAR);
		
		if (isSimulated()) {
			mode = ReadMode.CACHED;
		}
		
		if (mode != ReadMode.DEVICE && cache != null) {
			return cache;
		} else if (mode == ReadMode.CACHE_NO_FETCH && cache == null) {
			throw new UnavailableCacheException();
		}

		try {
			Boolean value = doGetCirculatorState();
			setCachedVariable(CIRCULATOR_STATE_VAR, value);
			
			processState();
			
			return value;
		} catch (CommunicationFailureException ex) {
			resetCachedVariable(CIRCULATOR_STATE_VAR);
			throw ex;
		}
	}
	
	protected void doSetCirculatorState(boolean state) throws DeviceException, ThreadInterruptedException {
		if (state) {
			send(CMD_START_CIRCULATOR);
		} else {
			send(CMD_STOP_CIRCULATOR);
		}
	}

	public void setCirculatorState(boolean state) throws DeviceException, ThreadInterruptedException {
		try {
			doSetCirculatorState(state);
		} catch (CommunicationFailureException ex) {
			resetCachedVariable(CIRCULATOR_STATE_VAR);
			throw ex;
		}
		// The cache takes the requested state only after the command succeeded, without reading it
		// back; in simulation this alone switches the device on or off, and getStatusId follows
		// it.
		setCachedVariable(CIRCULATOR_STATE_VAR, state);
		
		processState();
	}
	
	// Write
	
	protected void assertValidSetpointNumber(int setpoint_no) throws DeviceException {
		// Setpoints 1 to 3 map to device channels 0 to 2.
		if (setpoint_no < 1 || setpoint_no > 3)
			throw new DeviceException("Bad setpoint: " + setpoint_no);
	}
	
	protected void setWorkingTemp(int setpoint_no, double value) throws DeviceException, ThreadInterruptedException {
		assertValidSetpointNumber(setpoint_no);
		int channel = setpoint_no-1;
		send(CMD_SET_TEMP + channel + " " + value);
	}
	
	protected void setCurrentWorkingTempSetpointNumber(int setpoint_no) throws DeviceException, ThreadInterruptedException {
		assertValidSetpointNumber(setpoint_no);
		int channel = setpoint_no-1;
		// Setpoint 1 sends "out_mode_01 0", selecting channel 0.
		send(CMD_SET_SETPOINT_NUMBER + channel);
	}
	
	protected void doSetTemperature(double value) throws DeviceException, ThreadInterruptedException {
		// The value is written first, so the channel is already updated when the device switches
		// to it.
		setWorkingTemp(1, value);
		setCurrentWorkingTempSetpointNumber(1);
	}
	
	public void setTemperature(double value) throws DeviceException, ThreadInterruptedException {
		
		try {

			// Runs before any command is sent, so an out-of-range value never reaches the device.
			assertTemperatureValid(value);
			
			doSetTemperature(value);
		} catch (CommunicationFailureException ex) {
			resetCachedVariable(TEMPERATURE_SETPOINT_VAR);
			throw ex;
		}
		setCachedVariable(TEMPERATURE_SETPOINT_VAR, value);
		processState();

		// In simulation the readouts jump to the target, so setting 30.0 gives external 30.0 and
		// bath 31.0; the state above was computed from the previous readout.
		if (isSimulated()) {
			setCachedVariable(CURRENT_BATH_TEMPERATURE, Double.valueOf(value)+1);
			setCachedVariable(CURRENT_EXTERNAL_TEMPERATURE, value);
		}
		
	}
	
	public long getStabilizationTime(double setpoint) throws DeviceException, ThreadInterruptedException {
		// Uses the cached external temperature and queries only if none is cached. Example: from
		// 20.0 to 30.0 at 2.0 per minute takes 5 minutes, 300000 ms; from 30.0 down to 20.0 at 1.0
		// takes 600000 ms.
		double current = getExternalTemperature(ReadMode.CACHED);
		double delta = setpoint - current;
		double rate = 1.;
		
		if (delta == 0) {
			return 0;
		} else if (delta > 0) {
			rate = (Double) getConfigEntry(SerialThermostat.CFG_POSITIVE_CHANGE_RATE);
		} else {
			rate = (Double) getConfigEntry(SerialThermostat.CFG_NEGATIVE_CHANGE_RATE);
		}
		
		double time = Math.abs(delta/rate);
		long millisec = (long) Math.floor(time*60*1000);  // rates are per minute, result in milliseconds
		return millisec;
	}
	
	public void waitReachSetpoint(long timeout, double tolerance) throws DeviceException, ThreadInterruptedException {
		// The setpoint is read once, and each second the cached external temperature is compared;
		// the wait ends only if something such as doUpdate refreshes that cache. The test is
		// strict, and the timeout is checked only after a miss, so at least one comparison always
		// happens.
		long start = System.currentTimeMillis();
		double setpoint = getTemperatureSetpoint(ReadMode.CACHED);
		while (true) {
			double readout = getExternalTemperature(ReadMode.CACHED);
			if (Math.abs(readout - setpoint) < tolerance)
				return;
			if (System.currentTimeMillis() - start > timeout)
				throw new DeviceException("Timeout waiting temperature stabilize on " + setpoint);
			ThreadTools.sleep(1000);
		}
	}
	
	public void waitReachSetpoint(double tolerance) throws DeviceException, ThreadInterruptedException {
		double setpoint = getTemperatureSetpoint(ReadMode.CACHED);
		// Allows 1.5 times the estimate, so 300000 ms becomes 450000 ms.
		long timeout = (long)(getStabilizationTime(setpoint) * 1.5);
		waitReachSetpoint(timeout, tolerance);
	}
	
	public void waitReachSetpoint() throws DeviceException, ThreadInterruptedException {
		waitReachSetpoint(1.);
	}
	
	public void assertTemperatureValid(double value) throws DeviceException {
		Double min = (Double)getConfigEntry(CFG_MIN_VALUE);
		Double max = (Double)getConfigEntry(CFG_MAX_VALUE);
		// Bounds are inclusive: with the default range 100.0 is accepted and 100.1 rejected. Both
		// entries must be set, since a null bound fails on unboxing.
		if (value < min || value > max)
			throw new DeviceException("Temperature value out of range: " + min + " to " + max);
	}
	
	@Override
	public double getValue(ReadMode mode) throws BaseException {
		return getExternalTemperature(mode);
	}

	
}
