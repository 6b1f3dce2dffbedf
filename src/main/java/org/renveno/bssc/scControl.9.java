package org.renveno.bssc;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;

import org.renveno.BaseException;
import org.renveno.ThreadTools;
import org.renveno.ctrl.Controller;
import org.renveno.ctrl.Device;
import org.renveno.ctrl.IO;
import org.renveno.ctrl.Motor;
import org.renveno.ctrl.ReadMode;
import org.renveno.data.DataTools;
import org.renveno.dev.ads.adsDev;
import org.renveno.dev.ads.adsIndex;
import org.renveno.dev.namur.Huber125w;
import org.renveno.dev.namur.SerialThermostat;
import org.renveno.dev.tecan.TecanPeristalticPump;
import org.renveno.dev.tecan.TecanPump;
import org.renveno.dev.tecan.TecanValve;
import org.renveno.imaging.ImageViewer;
import org.renveno.task.Invoker;

/**
 * Controller that drives named devices. Setters log the write, check device access, act, and then
 * notify listeners. Communication failures are passed to onCommunicationFailureException.
 */
public class scControl extends Controller implements ImageViewer.ImageViewerListener 
{		
	
	// ================================================
	//     DEVICES
	// ================================================
	


	
	
	
	// ** TABLE

	protected Motor mTableMotorZ = null;
	protected IO.DigitalOutput mOverflowVenturi = null;
	protected IO.DigitalInput mOverflowVacuumError = null;
	protected scDevPlateTable mPlateTable = null;

	
	
	
	// ** SAMPLE PATH
	
	protected scDevSamplePath mSamplePath = null;
	
	

	// ** CLEANING STATION
	
	protected scDevCeaningStation mCeaningStation = null;
		
	
	
	
	// ** OTHER DEVICES

	protected IO.AnalogInput mSampleDetectionCounter = null;
	
	protected scDevSpectrometer mSpectrometer = null;

	
	
	// ================================================
	//     SET DEVICES STATE/POSITION
	// ================================================
	


	
	
	
	
	// ** THERMOSTATS
	
	public void setThermostatCirculatorState(final String device_name, final boolean value) throws BaseException
	{
		SerialThermostat device = (SerialThermostat)Device.getByName(device_name);
		
		try
		{
			logWriteProperty("Set "+ device_name + " circulator state = " + String.valueOf(value));
			assertDeviceAccessAllowed();
			
			device.setCirculatorState(value);
			
			
			// Huber: start the pump at an initial speed, then switch to the default speed after a delay (retrying until it succeeds)
			if (device instanceof Huber125w)
			{
				int init_pump_speed = 4500;
				int defalut_pump_speed = 2500;
				int defalut_pump_speed_interval = 30000;
				int retry_interval = 10000;

				// A second activation while a speed change is pending does not touch the speed or
				// start another timer. Deactivating cancels the pending switch to the default
				// speed.
				if (value && mHuberPumpTimer == null)						// Activating pump: set initial speed
				{				
					log("Setting " + device_name + " pump speed to " + init_pump_speed);
					((Huber125w)device).setPumpSpeed(init_pump_speed);
					
					// The timer thread is a daemon, so a pending speed change does not keep the
					// JVM alive. The task first runs after 30000 ms and then every 10000 ms until
					// setPumpSpeed succeeds. On success it cancels itself and clears the field, so
					// the next activation can start a new timer.
					mHuberPumpTimer = new Timer("Timer Huber Pump", true);			
					mHuberPumpTimer.schedule(new TimerTask(){
						public void run()
						{
							try
							{
								log("Setting " + device_name + " pump speed to " + defalut_pump_speed);
								((Huber125w)device).setPumpSpeed(defalut_pump_speed);
								cancel();
								mHuberPumpTimer = null;
							}
							catch(BaseException ex)
							{
								log("Error restoring " + device_name + " pump speed: " + ex.getMessage());
							}
						}				
					}, defalut_pump_speed_interval, retry_interval);
				}
				else if (!value && mHuberPumpTimer != null)					// Deactivating pump
				{
					mHuberPumpTimer.cancel();
					mHuberPumpTimer = null;
				}
			}

			notifyListeners();
		}
		catch (Device.CommunicationFailureException ex)
		{
			onCommunicationFailureException(ex);
		}
	}	
	private Timer mHuberPumpTimer = null;
	
	public boolean getThermostatCirculatorState(final String device_name) throws BaseException
	{
		SerialThermostat device = (SerialThermostat)Device.getByName(device_name);
		// Reads the cached state without a device round trip or an access check.
		return device.getCirculatorState(ReadMode.CACHED);
	}

	
	
	// ** VACUUM SWITCH ALARM
	
	private long mOverflowVenturiActivatedTimestamp = 0;
	private boolean mFormerOverflowVenturi = false;
	private boolean mFormerCleanVenturi = false;
	private int mOverflowVenturiCounter = 0;
	private int mCleanVenturiCounter = 0;
	protected void checkVacuumSwitchAlarms()
	{
		// OVERFLOW venturi
		try
		{
			boolean mCurrentOverflowVenturi = mOverflowVenturi.isActive(ReadMode.CACHED);
			// The counter restarts on every change of the venturi output. Because both alarms need
			// the counter above zero, the first poll after a change never raises an alarm, which
			// gives the vacuum switch one poll period to follow.
			if (mFormerOverflowVenturi != mCurrentOverflowVenturi)
			{
				mOverflowVenturiCounter = 0;
				mFormerOverflowVenturi = mCurrentOverflowVenturi;
			}
			if (mCurrentOverflowVenturi)
			{
				// Alarm 10 means the venturi is on but the vacuum switch still reports an error.
				// The state fault is only set when the activation timestamp is nonzero and under
				// 3000 ms old.
				if (mOverflowVacuumError.isActive(ReadMode.CACHED) && mOverflowVenturiCounter > 0)		// no overflow air aspiration
				{
					if (!hasAlarmActive(10))
					{
						setAlarm(10);
						if (mOverflowVenturiActivatedTimestamp != 0 && (System.currentTimeMillis() - mOverflowVenturiActivatedTimestamp < 3000))
							setStateFault("No overfow aspiration: check overflow venturi and main pneumatic valve");
					}
				}
				else
					resetAlarms(10);
			}
			else
			{
				// Alarm 16 is the opposite case: the venturi is off but the vacuum switch reports
				// no error.
				if (!mOverflowVacuumError.isActive(ReadMode.CACHED) && mOverflowVenturiCounter > 0)
					setAlarm(16);
				else
					resetAlarms(16);
			}
			mOverflowVenturiCounter++;
		}
		catch(Exception ex)
		{}
		
	}
	
	
	
	
	// ** THERMOSTAT ALARMS
	
	protected Integer checkThermostatState(final SerialThermostat device, Integer previous_status, final boolean is_enabled)
	{
		// Status
		Integer status_id = device.getStatusId();
		// Thermostat alarms use the block offset..offset+99, with 500 for Julabo and 600
		// otherwise. A negative status id maps to offset minus id, so status -3 on a Julabo gives
		// alarm 503.
		int thermostat_alarms_offset = (getThermostatType() == scConfig.ThermostatType.Julabo) ? 500 : 600;
		// The block is only reset when the status changes. A null status keeps the alarms from the
		// previous call.
		if (status_id != null && !status_id.equals(previous_status))
		{
			resetAlarms(device, thermostat_alarms_offset, thermostat_alarms_offset + 99);
			if (status_id < 0)
				setAlarm(device, thermostat_alarms_offset - status_id);
		}
		
		
		// Circulator
		try
		{
			// Alarm 6 is raised only for an online, enabled thermostat whose cached circulator
			// state is off. An exception leaves alarm 6 unchanged.
			if (device.isOnline() && is_enabled && !device.getCirculatorState(ReadMode.CACHED))
				setAlarm(device, 6);
			else
				resetAlarms(device, 6);
		}
		catch(Exception ex)
		{ }
		
		// The caller passes this back as previous_status on the next call, so an unchanged status
		// does not rewrite alarms.
		return status_id;
	}


	
	
	// ** VALVE

	public void initValve(final String device_name) throws BaseException
	{
		initValve(device_name, 10000);
	}
	public void initValve(final String device_name, int timeout) throws BaseException
	{
		log("Init " + device_name);
		assertDeviceAccessAllowed();
	}
	
	
	public void setValvePosition(final String device_name, String position) throws BaseException
	{
		// TecanValve.Position.valueOf throws IllegalArgumentException for a name that is not an
		// enum constant.
		setValvePosition(device_name, TecanValve.Position.valueOf(position));
	}
	public void setValvePosition(final String device_name, TecanValve.Position position) throws BaseException
	{
		setValvePosition(device_name, position, 10000);
	}
	public void setValvePosition(final String device_name, TecanValve.Position position, int timeout) throws BaseException
	{
		TecanValve device = (TecanValve)Device.getByName(device_name);
		
		try
		{
			logWriteProperty("Set " + device_name + " position = " + position.toString());
			assertDeviceAccessAllowed();
			device.setPosition(position);
			
			// A timeout of zero or less returns without waiting for the valve to be ready.
			if (timeout > 0)
				device.waitReady(timeout);
			
			notifyListeners();
		}
		catch (Device.CommunicationFailureException ex)
		{
			onCommunicationFailureException(ex);
		}
	}	
	
	public TecanValve.Position getValvePosition(final String device_name) throws BaseException
	{
		return getValvePosition(device_name, ReadMode.DEVICE);
	}
	public TecanValve.Position getValvePosition(final String device_name, ReadMode mode) throws BaseException
	{
		TecanValve device = (TecanValve)Device.getByName(device_name);
		
		TecanValve.Position value = null;
		try
		{
			assertDeviceAccessAllowed();
			value = device.getPosition(mode);
		}
		catch (Device.CommunicationFailureException ex)
		{
			onCommunicationFailureException(ex);
		}
		finally
		{		
			// The read is logged in finally, so failed reads are logged too, with a null value.
			logReadProperty("Get " + device_name + " position", value, mode);
		}
		return value;
	}
	
	

	
	// ** DIGITAL DEVICES
	
	public void setDigDevState(final String device_name, final boolean state) throws BaseException
	{
		IO.DigitalOutput device = (IO.DigitalOutput)Device.getByName(device_name);

		try
		{
			logWriteProperty("Set " + device_name + " state = " + String.valueOf(state));
			assertDeviceAccessAllowed();
			device.setActive(state);
		}
		catch (Device.CommunicationFailureException ex)
		{
			onCommunicationFailureException(ex);
		}
	}

	public boolean getDigDevState(final String device_name) throws BaseException
	{
		return getDigDevState(device_name, ReadMode.DEVICE);
	}
	public boolean getDigDevState(final String device_name, ReadMode mode) throws BaseException
	{
		IO.DigitalInput device = (IO.DigitalInput)Device.getByName(device_name);
		
		Boolean value = null;
		try
		{
			assertDeviceAccessAllowed();
			value = device.isActive(mode);
		}
		catch (Device.CommunicationFailureException ex)
		{
			onCommunicationFailureException(ex);
		}
		finally
		{
			
			logReadProperty("Get " + device_name + " state", value, mode);
		}
		return value;
	}

	

	
	

	public void setPumpState(final String device_name, final boolean state) throws BaseException
	{
		TecanPump device = (TecanPump)Device.getByName(device_name);

		try
		{
			logWriteProperty("Set " + device_name + " state = " + String.valueOf(state));
			assertDeviceAccessAllowed();
			device.write(state);
		}
		catch (Device.CommunicationFailureException ex)
		{
			onCommunicationFailureException(ex);
		}
	}
	
	
	public boolean getPumpState(final String device_name) throws BaseException
	{
		return getPumpState(device_name, ReadMode.DEVICE);
	}
	public boolean getPumpState(final String device_name, ReadMode mode) throws BaseException
	{
		TecanPump device = (TecanPump)Device.getByName(device_name);
		
		Boolean value = null;
		try
		{
			assertDeviceAccessAllowed();
			value = device.read(mode);
		}
		catch (Device.CommunicationFailureException ex)
		{
			onCommunicationFailureException(ex);
		}
		finally
		{
			logReadProperty("Get " + device_name + " state", value, mode);
		}
		return value;
	}
	
	
	
	

	public void initPeristalticPump(final String device_name) throws BaseException
	{
		TecanPeristalticPump device = (TecanPeristalticPump)Device.getByName(device_name);
		try
		{
			logWriteProperty("Init " + device_name);
			assertDeviceAccessAllowed();
			device.sendInit();
		}
		catch (Device.CommunicationFailureException ex)
		{
			onCommunicationFailureException(ex);
		}
	}

	
	public void setPeristalticPumpDirection(final String device_name, boolean state) throws BaseException
	{
		TecanPeristalticPump device = (TecanPeristalticPump)Device.getByName(device_name);
		try
		{
			logWriteProperty("Set " + device_name + " direction= " + String.valueOf(state));
			assertDeviceAccessAllowed();
			device.setDirectionClockwise(state);
		}
		catch (Device.CommunicationFailureException ex)
		{
			onCommunicationFailureException(ex);
		}
	}

	public boolean getPeristalticPumpDirection(final String device_name) throws BaseException
	{
		TecanPeristalticPump device = (TecanPeristalticPump)Device.getByName(device_name);
		
		Boolean value = null;
		try
		{
			assertDeviceAccessAllowed();
			// Only the finally block runs here, so any exception from the read reaches the caller.
			value = device.isDirectionClockwise();
		}
		finally
		{
			logReadProperty("Get " + device_name + " direction", value, ReadMode.CACHED);
		}
		return value;
	}
	
	
	public void setPeristalticPumpParameter(final String device_name, final String name, final String value) throws BaseException
	{
		// Integer.valueOf throws NumberFormatException for non-numeric text.
		setPeristalticPumpParameter(device_name, name, Integer.valueOf(value).intValue());
	}
	public void setPeristalticPumpParameter(final String device_name, final String name, final int value) throws BaseException
	{
		TecanPeristalticPump device = (TecanPeristalticPump)Device.getByName(device_name);

		try
		{
			logWriteProperty("Set " + device_name + " parameter " + name + " = " + value);
			assertDeviceAccessAllowed();
			// The name is lowercased before the enum lookup, so "SPEED" and "speed" resolve to the
			// same constant.
			TecanPeristalticPump.PeristalticPumpParameter par = TecanPeristalticPump.PeristalticPumpParameter.valueOf(name.toLowerCase());
			device.setParameter(par, value);
			
			notifyListeners();
		}
		catch (Device.CommunicationFailureException ex)
		{
			onCommunicationFailureException(ex);
		}
	}	
	
	public int getPeristalticPumpParameter(final String device_name, final String name) throws BaseException
	{
		return getPeristalticPumpParameter(device_name, name, ReadMode.DEVICE);
	}
	public int getPeristalticPumpParameter(final String device_name, final String name, ReadMode mode) throws BaseException
	{
		TecanPeristalticPump device = (TecanPeristalticPump)Device.getByName(device_name);
		
		// The value stays -1 if the read fails and onCommunicationFailureException returns
		// normally.
		Integer value = -1;
		try
		{
			assertDeviceAccessAllowed();
			TecanPeristalticPump.PeristalticPumpParameter par = TecanPeristalticPump.PeristalticPumpParameter.valueOf(name.toLowerCase());
			value = device.getParameter(par, mode);
		}
		catch (Device.CommunicationFailureException ex)
		{
			onCommunicationFailureException(ex);
		}
		finally
		{
			logReadProperty("Get " + device.getName() + " parameter " + name, value, mode);
		}
		return value;
	}
	

	
	
	
	// ** SAMPLE PATH
	
	
	public void restoreFocusPosition(boolean wait_end) throws BaseException
	{
		try
		{
			logWriteProperty("Restore focus position");
			assertDeviceAccessAllowed();
			mSamplePath.restoreFocusPosition(wait_end);
			notifyListeners();
		}
		catch (Device.CommunicationFailureException ex)
		{
			onCommunicationFailureException(ex);
		}
	}
	
	public void restoreLightLevel() throws BaseException
	{
		try
		{
			logWriteProperty("Restore light level");
			assertDeviceAccessAllowed();
			mSamplePath.restoreLightLevel();
			notifyListeners();
		}
		catch (Device.CommunicationFailureException ex)
		{
			onCommunicationFailureException(ex);
		}
	}



	
	// ** CLEANING STATION
	
	
	public void moveCleaningStation(scDevCeaningStation.DevicePosition position) throws BaseException
	{	
		try
		{
			logWriteProperty("Move cleaning station to: " + position.toString());
			assertNotSinglePlate();
			
			assertDeviceAccessAllowed();
			// Parking is always allowed. Any other position requires the plate to be parked first,
			// and that is checked before the station moves.
			if (position != scDevCeaningStation.DevicePosition.parked)		// if other than parking, the plate must be parked
				assertPlateParked();
			mCeaningStation.move(position);
			
			notifyListeners();
		}
		catch (Device.CommunicationFailureException ex)
		{
			onCommunicationFailureException(ex);
		}	
	}
	
	
	public void parkCleaningStation() throws BaseException
	{
		moveCleaningStation(scDevCeaningStation.DevicePosition.parked);
	}
	
	public void moveCleaningStationWash() throws BaseException
	{
		moveCleaningStation(scDevCeaningStation.DevicePosition.top_wash);
	}
	
	public void moveCleaningStationDry() throws BaseException
	{
		moveCleaningStation(scDevCeaningStation.DevicePosition.top_dry);
	}
	
	
	public scDevCeaningStation.DevicePosition getCleaningStationPosition() throws BaseException
	{
		scDevCeaningStation.DevicePosition value = null;
		try
		{
			assertNotSinglePlate();
			assertDeviceAccessAllowed();
			value = mCeaningStation.getPosition();
		}
		finally
		{
			logReadProperty("Get cleaning station position", value, ReadMode.CACHED);
		}
		return value;
	}
	
	public boolean isCleaningStationParked() throws BaseException
	{
		return getCleaningStationPosition() == scDevCeaningStation.DevicePosition.parked;
	}
	

	public void resetCleaningStation() throws BaseException
	{
		try
		{
			logWriteProperty("Reset cleaning station");
			assertNotSinglePlate();
			assertDeviceAccessAllowed();
			mCeaningStation.reset();
			notifyListeners();
		}
		catch (Device.CommunicationFailureException ex)
		{
			onCommunicationFailureException(ex);
		}	
	}
	
	
	
	// ================================================
	//     TWINCAT
	// ================================================

	
	public byte readTwincat(final String device_name, final int group, final int offset) throws BaseException
	{
		adsDev device = (adsDev)Device.getByName(device_name);
		byte ret = device.read(new adsIndex(group, offset));
		return ret;
	}
	

	public void writeTwincat(final String device_name, final int group, final int offset, final byte value) throws BaseException
	{
		adsDev device = (adsDev)Device.getByName(device_name);
		device.write(new adsIndex(group, offset), value);
	}

	
	public byte readTwincat(final String device_name, final String symbol_name) throws BaseException
	{
		adsDev device = (adsDev)Device.getByName(device_name);
		byte ret = device.read(new adsIndex(symbol_name));
		return ret;
	}
	
	
	public void writeTwincat(final String device_name, final String symbol_name, final byte value) throws BaseException
	{
		adsDev device = (adsDev)Device.getByName(device_name);
		device.write(new adsIndex(symbol_name), value);
	}
	
	

	// ================================================
	//     SPECTROMETER
	// ================================================

	
	
	private double mSpectrometerReadout = Double.NaN;
	private double mSpectrometerDarkReadout = Double.NaN;
	private final Object mSpectrometerLock = new Object();
	

	public void storeSpectrometerReadout(boolean sync) throws BaseException
	{
		// Async mode re-enters this method with sync=true on the Invoker. Errors there go to
		// onException instead of the caller.
		if (!sync)
			Invoker.Invoke(new Runnable()
			{
				public void run()
				{
					try
					{
						storeSpectrometerReadout(true);
					}
					catch(BaseException ex)
					{
						onException(ex, false, false);
					}
				}
			}, Invoker.Mode.async);

		else
		{
			// The readout is reset to NaN before reading, so a disabled spectrometer or a failed
			// read leaves NaN rather than an old value.
			mSpectrometerReadout = Double.NaN;
			if (isSpectrometerEnabled())
				synchronized(mSpectrometerLock)
				{
					// The reference is read with the strobe on and the dark readout with it off.
					// Both take the lock, so they cannot interleave with other reads.
					mSpectrometerReadout = readSpectrometer(true);
					log("Stored spectrometer reference readout: " + DataTools.convertDoubleToString(mSpectrometerReadout, 2));
					mSpectrometer.setStrobeEnabled(false);
				}
		}
	}
	
	
	public void storeSpectrometerDarkReadout(boolean sync) throws BaseException
	{
		if (!sync)
			Invoker.Invoke(new Runnable()
			{
				public void run()
				{
					try
					{
						storeSpectrometerDarkReadout(true);
					}
					catch(BaseException ex)
					{
						onException(ex, false, false);
					}
				}
			}, Invoker.Mode.async);

		else
		{
			mSpectrometerDarkReadout = Double.NaN;
			if (isSpectrometerEnabled())
				synchronized(mSpectrometerLock)
				{
					mSpectrometerDarkReadout = readSpectrometer(false);
					log("Stored spectrometer dark readout: " + DataTools.convertDoubleToString(mSpectrometerDarkReadout, 2));
				}
		}
	}


	public void clearSpectrometerReadout()
	{
		mSpectrometerReadout = Double.NaN;
	}
	public void clearSpectrometerDarkReadout()
	{
		mSpectrometerDarkReadout = Double.NaN;
	}


	public double getSpectrometerReadout() throws BaseException
	{
		assertSpectrometerEnabled();
		return mSpectrometerReadout;
	}
	
	public double getSpectrometerDarkReadout() throws BaseException
	{
		assertSpectrometerEnabled();
		return mSpectrometerDarkReadout;
	}

	public double getSpectrometerRealPathLenght() throws BaseException
	{
		assertSpectrometerConfigured();
		return mSpectrometer.getRealPathLenght();
	}

	
	
	
	
	public void setSpectrometerStrobeEnabled(boolean value) throws BaseException
	{
		mSpectrometer.setStrobeEnabled(value);
	}

	
	
	public double readSpectrometer() throws BaseException
	{ return readSpectrometer(ReadMode.DEVICE); }
	
	public double readSpectrometer(ReadMode mode) throws BaseException
	{
		assertSpectrometerConfigured();
		double ret = Double.NaN;
		synchronized(mSpectrometerLock)
		{
			ret = mSpectrometer.getValue(mode);
		} 
		return ret;
	}
	

	public double readSpectrometer(boolean strobe_on) throws BaseException
	{ return readSpectrometer(ReadMode.DEVICE, strobe_on); }

	public double readSpectrometer(ReadMode mode, boolean strobe_on) throws BaseException
	{
		assertSpectrometerConfigured();
		double ret = Double.NaN;
		synchronized(mSpectrometerLock)
		{
			// The lock covers enabling the strobe, the 1000 ms wait, the read and turning the
			// strobe off, so concurrent reads do not see each other's strobe state.
			mSpectrometer.setStrobeEnabled(strobe_on);
			if (strobe_on)
				ThreadTools.sleep(1000);		// wait after enabling the strobe before reading
			ret = mSpectrometer.getValue(mode);
			mSpectrometer.setStrobeEnabled(false);
		} 
		return ret;
	}






	// ================================================
	//     SAMPLE WELL DETECTION
	// ================================================

	
	private boolean mSampleWellDetection = false;
	private double mSampleWellLoadedVolume = Double.NaN;
	private double mSampleVolumeWell = Double.NaN;
	private double mSampleDetectedPositionZ = Double.NaN;
	
	public void startSampleWellDetection() throws BaseException
	{ startSampleWellDetection(Double.NaN); }
	public void startSampleWellDetection(final double loaded_volume) throws BaseException
	{
		// Check
		if (!isSampleVolumeDetectionInWellEnabled())
		{
			log("Sample volume detection in well is disabled");
			return;
		}
		
		// Init
		log("Start sample volume detection in well (loaded volume=" + loaded_volume + ")");
		// Clearing first keeps results from an earlier detection from being read as this run's.
		clearWellDetectionMeasurements();
		
		// Update count and activate auto-update
		mSampleDetectionCounter.update();
		mSampleDetectionCounter.setAutoUpdate(1);

		// Set flags
		mSampleWellLoadedVolume = loaded_volume;
		mSampleWellDetection = true;
		
	}
	private void clearWellDetectionMeasurements()
	{
		mSampleVolumeWell = Double.NaN;
		mSampleDetectedPositionZ = Double.NaN;
	}
	
	public void stopSampleWellDetection()
	{
		if (isSampleWellDetectionStarted())
		{
			log("Stop sample well detection");
			mSampleWellDetection = false;
			mSampleWellLoadedVolume = Double.NaN;
			mSampleDetectionCounter.resetAutoUpdate();
		}
	}
	public boolean isSampleWellDetectionStarted()
	{ return mSampleWellDetection; }
	

	private void onSampleWellDetection() throws BaseException
	{
		try
		{
			double z = mTableMotorZ.getPosition(ReadMode.DEVICE);
			scDevPlateTable.Well well = mPlateTable.getCurrentWell(ReadMode.CACHED);
			if (well == null)
				throw new BaseException("Needle is not in a well");
			
			mSampleDetectedPositionZ = z;
			mSampleVolumeWell = mPlateTable.getLiquidVolumeEstimate(well.plate, well.row, well.column, z);
			log("Sample well detection. z=" + DataTools.convertDoubleToString(z, 2) + " volume="+ DataTools.convertDoubleToString(mSampleVolumeWell, 2), Level.INFO);
			// With a NaN loaded volume the detection only records z and volume. A negative value
			// stops the z motor at the liquid surface. A non-negative value must not exceed the
			// estimated volume, and the z target is moved to reach it.
			if (!Double.isNaN(mSampleWellLoadedVolume))
			{
				if (mSampleWellLoadedVolume < 0)
				{
					mTableMotorZ.stop(false);
					log("Interrupted z movement due to liquid detection", Level.INFO);
				}
				else
				{
					if (mSampleVolumeWell < mSampleWellLoadedVolume)
					{
						throw new BaseException("Not enough liquid: expecting " + mSampleWellLoadedVolume);
					}
					else
					{
						double target_z = mPlateTable.changeTargetZ(well.plate, well.row, well.column, z, mSampleWellLoadedVolume);		// change the final target z, to reach the expected volume
						log("Changed target z=" + target_z + " Volume=" + mSampleWellLoadedVolume, Level.WARNING);
					}
				}
				mSampleWellLoadedVolume = Double.NaN;
			}
				
			// Detection is one-shot: the first detection stops it and turns off the counter
			// auto-update.
			stopSampleWellDetection();
		}
		catch(Exception ex)
		{
			// Errors, including the two thrown above, are only logged and never reach the caller.
			log(ex);
		}
	}
	
	public double getWellVolume(final int well_plate, final int well_row, final int well_col) throws BaseException
	{ 
		scDevPlate plate = getCurrentPlate(well_plate);
		// getCurrentPlate may return null for the given index, and that is reported as an invalid
		// plate.
		if (plate == null)
			throw new BaseException("Invalid plate");
		double volume = plate.getLiquidVolumeEstimate(well_row, well_col); 
		return volume;
	}

}
