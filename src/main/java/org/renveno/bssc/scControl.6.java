package org.renveno.bssc;

import org.renveno.BaseException;
import org.renveno.ThreadTools;
import org.renveno.ctrl.Controller;
import org.renveno.ctrl.IO;
import org.renveno.ctrl.ReadMode;
import org.renveno.data.DataTools;
import org.renveno.dev.ads.adsDev;
import org.renveno.dev.namur.SerialThermostat;
import org.renveno.imaging.ImageViewer;
import org.renveno.imaging.ROI;
import org.renveno.task.Activity;
import org.renveno.task.ActivityTask;
import org.renveno.task.PyScript;

public class scControl extends Controller implements ImageViewer.ImageViewerListener {

	// DEVICES    
	protected adsDev mTwincatPLC = null;
	protected adsDev mTwincatIO = null;
	protected IO.DigitalInput mCoverOpen = null;
	protected IO.DigitalInput mCollisionDetection = null;
	protected IO.DigitalInput mPower24Error = null;
	protected IO.DigitalInput mWaterEmpty = null;
	protected IO.DigitalInput mDetergentEmpty = null;
	protected IO.DigitalInput mWasteFull = null;
	protected IO.DigitalInput mOverflowVacuumError = null;
	protected IO.DigitalInput mCleanVacuumError = null;
	protected IO.DigitalInput mFlooding = null;
	protected IO.DigitalInput mVacuumError = null;
	protected IO.DigitalOutput mPowerSpectroAndBCR = null;
	protected scDevPlateTable mPlateTable = null;
	protected SerialThermostat mThermostatStorageTemperature = null;
	protected scDevSamplePath mSamplePath = null;
	protected IO.DigitalInput mPlateIsParked = null;
	protected IO.AnalogInput mSampleDetectionCounter = null;
	protected IO.AnalogInput mWaterLevel = null;
	protected IO.AnalogInput mDetergentLevel = null;
	protected IO.AnalogInput mWasteLevel = null;
	protected IO.AnalogInput mEthercatState = null;
	protected scDevSpectrometer mSpectrometer = null;
	private scServer mServer= new scServer();

	protected final scFluidDetection mFluidDetection = new scFluidDetection();

	// PLATEAU FUNCTIONS
	public synchronized int setSampleStorageTemperature(Object origin, final double value, boolean sync, final boolean wait_stabilize) throws BaseException {
		logExportedWriteCommand(origin, "Set Sample Storage Temperature=" + String.valueOf(value));
		assertStorageTemperatureThermostatConfigured();
		assertExportedWriteCommandAllowed();
		mThermostatStorageTemperature.assertOnline(false);
		// Only calls coming through the server count as remote, and that choice selects the task
		// flags.
		boolean remote = (origin == mServer);
		// Checks run before the task is queued, so a missing or offline thermostat throws here
		// instead of inside the task. NaN switches the circulator off and sets no setpoint. Any
		// other value sets the setpoint first, then turns the circulator on only if the cached
		// state shows it off.
		execActivity("SetSampleStorageTemperature", new ActivityTask() {
			public Object run() throws BaseException {
				if (Double.isNaN(value)){
					mThermostatStorageTemperature.setCirculatorState(false);
				} else {
					mThermostatStorageTemperature.setTemperature(value);
					if (!mThermostatStorageTemperature.getCirculatorState(ReadMode.CACHE_NO_FETCH))
						mThermostatStorageTemperature.setCirculatorState(true);
					if (wait_stabilize) {
						mThermostatStorageTemperature.waitReachSetpoint();
					}
				}
				return "OK";
			}
		}, getTaskFlags(remote, sync), "Changing sample storage temperature");
		return getLastTaskID();
	}

	public synchronized int getWellLiquidVolume(Object origin, final int well_plate, final int well_row, final int well_col) throws BaseException {
		// Caller indices are 1-based and are shifted to 0-based here. The well is looked up before
		// logging so the log can name it.
		final scDevPlateTable.Well well = mPlateTable.getWell(well_plate - 1, well_row - 1, well_col - 1);
		logExportedWriteCommand(origin, "Get well " + well.toString() + " liquid volume");
		assertExportedWriteCommandAllowed();
		scDevPlate plate = getCurrentPlate(well_plate - 1);
		if (plate == null) {
			throw new BaseException("Invalid plate");
		}                
		if (!isSampleVolumeDetectionInWellEnabled()) {
			throw new BaseException("Sample volume detection in well is disabled");
		}
		// Runs before the activity is queued, so it happens even if the volume measurement later
		// fails.
		onSoiled();
		boolean remote = (origin == mServer);               
		execActivity("GetWellLiquidVolume", new ActivityTask() {
			public Object run() throws BaseException {
				return getLiquidVolumeInWell(well_plate - 1, well_row - 1, well_col - 1);
			}
		}, getTaskFlags(remote, false), "Getting well liquid volume");
		return getLastTaskID();
	}

	// IMPLEMENTATION

	private final String EFFECTIVE_LOADED_VOLUME_SCRIPT = "fill.py";
	private final String EFFECTIVE_LOADED_VOLUME_FUNCTION = "getLostVolumeCompensation";

	public double getEffectiveLoadedVolume(double volume, scPrefs.ViscosityLevel viscosity) throws BaseException {
		log("Get effective loaded volume");
		PyScript py_script = new PyScript(DataTools.addArray(new String[] {getScriptPath()}, getScriptLibraryPath()));
		try {
			// The module name is the script file name minus its last three characters, so
			// "fill.py" becomes "fill".
			py_script.execute("from " + EFFECTIVE_LOADED_VOLUME_SCRIPT.substring(0, EFFECTIVE_LOADED_VOLUME_SCRIPT.length() - 3) + " import " + EFFECTIVE_LOADED_VOLUME_FUNCTION + " as function");
			// The volume is inserted as Java's double text, for example 50.0 becomes "50.0".
			// Viscosity is passed as its numeric ID, not its name.
			py_script.execute("delta=function(" + volume + "," + String.valueOf(getViscosityID(viscosity)) + ")");
			String delta=py_script.eval("delta");
			// The script returns a correction that is added to the requested volume: volume 50.0
			// with delta 5.5 gives 55.5. Any failure, including a delta that does not parse as a
			// number, surfaces as the same generic BaseException.
			Double effective_volume = Double.valueOf(delta) + volume;
			return effective_volume;
		} catch (Exception ex) {
			throw new BaseException("Error executing script");
		}
	}


	// ACCESSORS
	protected boolean mLocalLockout = false;
	public void setLocalLockout(Object origin, boolean value) throws BaseException {
		logExportedWriteCommand(origin, "Set LocalLockout=" + String.valueOf(value));
		// The lockout is stored first. Status is refreshed only in READY, but listeners are always
		// notified.
		mLocalLockout = value;
		if (getState() == org.renveno.ctrl.State.READY) {
			setDefaultStatus();
		}
		updateListenersState();
	}
	
	public boolean getLocalLockout() {
		return mLocalLockout;
	}
	
	private double mSampleVolumeWell = Double.NaN;
	public double getSampleVolumeWell() {
		// Simulated mode returns a fixed 50.0. Otherwise the value stays NaN until assigned.
		if (isSimulated())
			return 50.0;
		return mSampleVolumeWell;
	}

	private double mSampleDetectedPositionZ = Double.NaN;
	public double getSampleDetectedPositionZ() {
		// Simulated mode returns a fixed 25.0. Otherwise the value stays NaN until assigned.
		if (isSimulated())
			return 25.0;
		return mSampleDetectedPositionZ;
	}

	public boolean isCoverOpen() throws BaseException {
		assertDeviceInstantiated(mCoverOpen);
		return mCoverOpen.isActive(ReadMode.CACHED);
	}

	public boolean isCollisionDetected() throws BaseException {
		assertDeviceInstantiated(mCollisionDetection);
		// Collision is reported as false whenever EtherCAT is not RUNNING, including UNKNOWN.
		if (getEthercatState() != org.renveno.ctrl.State.RUNNING)
			return false;
		return mCollisionDetection.isActive(ReadMode.CACHED);
	}

	public boolean isPowe12OK() throws BaseException {
		assertDeviceInstantiated(mPower24Error);
		// OK means the error input is inactive.
		return !mPower24Error.isActive(ReadMode.CACHED);
	}

	public boolean isWaterEmpty() throws BaseException {
		assertDeviceInstantiated(mWaterEmpty);
		return mWaterEmpty.isActive(ReadMode.CACHED);
	}

	public boolean isDetergentEmpty() throws BaseException {
		assertDeviceInstantiated(mDetergentEmpty);
		return mDetergentEmpty.isActive(ReadMode.CACHED);
	}

	public boolean isWasteFull() throws BaseException {
		assertDeviceInstantiated(mWasteFull);
		return mWasteFull.isActive(ReadMode.CACHED);
	}

	public boolean isOverflowVacuumOK() throws BaseException {
		assertDeviceInstantiated(mOverflowVacuumError);
		return !mOverflowVacuumError.isActive(ReadMode.CACHED);
	}

	public boolean isCleanVacuumOK() throws BaseException {
		assertDeviceInstantiated(mCleanVacuumError);
		return !mCleanVacuumError.isActive(ReadMode.CACHED);
	}

	public boolean isFlooding() throws BaseException {
		assertDeviceInstantiated(mFlooding);
		return mFlooding.isActive(ReadMode.CACHED);
	}

	public boolean isPlateDetectorParked() throws BaseException {
		assertNotSinglePlate();
		assertDeviceInstantiated(mPlateIsParked);
		// With a simulated park sensor, the table's default position stands in for the sensor.
		// This cast requires the plate table to be a scDevPlateTable3d.
		if (mPlateIsParked.isSimulated()) {
			return ((scDevPlateTable.scDevPlateTable3d) mPlateTable).isDefaultPosition(ReadMode.CACHED);
		} else {
			return mPlateIsParked.isActive(ReadMode.CACHED);
		}
	}

	public boolean isVacuumOK() throws BaseException {
		assertDeviceInstantiated(mVacuumError);
		return !mVacuumError.isActive(ReadMode.CACHED);
	}

	public boolean isPowerSpectroAndBCROn() throws BaseException {
		assertDeviceInstantiated(mPowerSpectroAndBCR);
		return mPowerSpectroAndBCR.isActive(ReadMode.CACHED);
	}

	private final Activity mResetPowerSpectroAndBCRActivity = new Activity() {
		// Power is held off for 1 s, then the spectrometer gets 7 s after power-on before it is
		// reinitialized. The full sequence is about 8 s.
		public Object run() throws BaseException {
			mPowerSpectroAndBCR.setActive(false);
			ThreadTools.sleep(1000);
			mPowerSpectroAndBCR.setActive(true);
			if (isSpectrometerConfigured()) {
				ThreadTools.sleep(7000);
				mSpectrometer.initialize();
			}
			return null;
		}
		@Override
		public String getTaskName() {
			return "Reset Power Spectro and BCR";
		}
	};

	public void resetPowerSpectroAndBCR() throws BaseException {
		resetPowerSpectroAndBCR(false);
	}
	
	public void resetPowerSpectroAndBCR(boolean wait_end) throws BaseException {
		assertDeviceInstantiated(mPowerSpectroAndBCR);
		// A call made while a reset is already running does not start a second one.
		if (!mResetPowerSpectroAndBCRActivity.isRunning())
			mResetPowerSpectroAndBCRActivity.start();
		// Waits at most 15000 ms, which covers the 1 s + 7 s sequence.
		if (wait_end)
			mResetPowerSpectroAndBCRActivity.wait(15000);
	}

	public int getSampleDetectionCount() throws BaseException {
		assertDeviceInstantiated(mSampleDetectionCounter);
		return mSampleDetectionCounter.read(ReadMode.DEVICE);
	}

	public double getCurrentWaterLevel() throws BaseException {
		assertDeviceInstantiated(mWaterLevel);
		try {
			int value = mWaterLevel.read(ReadMode.CACHED);
			// Clamped to 0..100, so 120 reads as 100 and -5 as 0. A failed read returns NaN
			// instead of throwing, but a missing device still throws above.
			value = Math.max(0, Math.min((int) value, 100));
			return value;
		} catch (Exception ex) {
			return Double.NaN;
		}
	}

	public double getCurrentDetergentLevel() throws BaseException {
		assertDeviceInstantiated(mDetergentLevel);
		try {
			int value = mDetergentLevel.read(ReadMode.CACHED);
			value = Math.max(0, Math.min((int) value, 100));
			return value;
		} catch (Exception ex) {
			return Double.NaN;
		}
	}

	public double getCurrentWasteLevel() throws BaseException {
		assertDeviceInstantiated(mWasteLevel);
		try {
			int value = mWasteLevel.read(ReadMode.CACHED);
			value = Math.max(0, Math.min((int) value, 100));
			return value;
		} catch (Exception ex) {
			return Double.NaN;
		}
	}

	public org.renveno.ctrl.State getPLCState() {
		try {
			if (mTwincatPLC != null) {
				// A simulated PLC always reports RUNNING. A null device or a failed read gives
				// UNKNOWN.
				if (mTwincatPLC.isSimulated())  {
					return org.renveno.ctrl.State.RUNNING;
				} else {
					return mTwincatPLC.getAdsState();
				}
			}
		} catch (Exception ex) {
		}
		return org.renveno.ctrl.State.UNKNOWN;
	}

	public org.renveno.ctrl.State getEthercatState() {
		try {
			if (mTwincatIO != null) {
				// the low four bits hold the EtherCAT state
				int ethernet_state = (int) mEthercatState.read(ReadMode.CACHED) & 0x000F;
				// Only state 8 maps to RUNNING. Any other low nibble gives STOPPED, for example
				// 0x14 & 0xF = 4. A failed read, including a null input, is caught and gives
				// UNKNOWN.
				if (ethernet_state == 8) {
					return org.renveno.ctrl.State.RUNNING;
				} else {
					return org.renveno.ctrl.State.STOPPED;
				}
			}
		} catch (Exception ex) {
		}
		return org.renveno.ctrl.State.UNKNOWN;
	}
	public ROI getBeamLocation() throws BaseException {
		ROI ret = getPrefs().beam_location;
		// Never returns null. An unset beam location comes back as an empty ROI.
		if (ret == null){
			ret = new ROI();
		}
		return ret;
	}

	public void setBeamLocation(Object origin, int x1, int y1, int x2, int y2) throws BaseException {
		setBeamLocation(this, new ROI(x1, y1, x2, y2));
	}

	protected synchronized void setBeamLocation(Object origin, ROI roi) throws BaseException {
		logExportedWriteCommand(origin, "Set Beam Location= " + roi.xmin + "," + roi.ymin + "," + roi.xmax + "," + roi.ymax);
		assertExportedWriteCommandAllowed();
		// Preferences are written and the overlay redrawn only when the location actually changes.
		if (!roi.equals(getPrefs().beam_location)) {
			getPrefs().beam_location = roi;
			writePrefs();
			updateBeamMarkOverlay();
		}
	}

	public boolean getBeamShapeEllipse() {
		return getPrefs().beam_shape_ellipse;
	}

	public synchronized void setBeamShapeEllipse(Object origin, boolean value) throws BaseException {
		logExportedWriteCommand(origin, "Set Beam Shape = " + (value ? "Ellipse" : "Rectangle"));
		assertExportedWriteCommandAllowed();
		if (value != getPrefs().beam_shape_ellipse) {
			getPrefs().beam_shape_ellipse = value;
			writePrefs();
			updateBeamMarkOverlay();
		}
	}

	public scPrefs.SampleType getSampleType() {
		return getPrefs().sample_type;
	}

	protected synchronized void setSampleType(Object origin, scPrefs.SampleType value) throws BaseException {
		logExportedWriteCommand(origin, "Set SampleType = " + value.toString());
		assertExportedWriteCommandAllowed();
		if (value != getPrefs().sample_type) {
			getPrefs().sample_type = value;
			writePrefs();
			updateListenersState();
		}
	}

	public double getBeamMarkVolume() {
		ROI roi = getPrefs().beam_location;
		if (roi != null && roi.isDefined()) {
			double scale = mSamplePath.getCameraVolumeScale();
			double width = (double) roi.getWidth();
			// Volume is the ROI width times the camera volume scale: width 40 with scale 0.5 gives
			// 20.0. A null or undefined ROI gives 0.
			return width * scale;
		} else
			return 0;
	}

	public scPrefs.ViscosityLevel getViscosityLevel() {
		return getPrefs().viscosity_level;
	}

	protected synchronized void setViscosityLevel(Object origin, scPrefs.ViscosityLevel value) throws BaseException {
		logExportedWriteCommand(origin, "Set Viscosity Level = " + value.toString());
		assertExportedWriteCommandAllowed();
		if (value != getPrefs().viscosity_level) {
			getPrefs().viscosity_level = value;
			writePrefs();
		}
	}

	public boolean isPlateBarcodeScanEnabled() {
		// Without a configured reader this is always false, whatever the stored preference says.
		if (!isBarcodeReaderConfigured())
			return false;
		return getPrefs().enable_barcode;
	}

	protected synchronized void setPlateBarcodeScanEnabled(Object origin, boolean value) throws BaseException{
		logExportedWriteCommand(origin, "Set Plate Barcode Scan Enabled = " + String.valueOf(value));
		assertBarcodeReaderConfigured();
		assertExportedWriteCommandAllowed();
		if (value != getPrefs().enable_barcode) {
			getPrefs().enable_barcode = value;
			writePrefs();
		}
	}

	public synchronized void forceEnablePlate(Object origin, int plate, boolean value) {
		logExportedWriteCommand(origin, "Force Enable Plate " + plate + " = " + String.valueOf(value));
		// Flags are stored only while barcode scanning is enabled. A null array or a plate outside
		// 0..length-1 is ignored without error.
		if (isPlateBarcodeScanEnabled()) {
			if (mForceEnablePlate != null) {
				if (plate >= 0  && plate < mForceEnablePlate.length)
					mForceEnablePlate[plate] = value;
			}
		}
	}

	private boolean[] mForceEnablePlate = null;
	public boolean isPlateForceEnabled(int plate) {
		// Reads false whenever barcode scanning is disabled or the plate index is out of range.
		if (isPlateBarcodeScanEnabled()) {
			if (mForceEnablePlate != null) {
				if (plate >= 0  && plate < mForceEnablePlate.length)
					return mForceEnablePlate[plate];
			}
		}
		return false;
	}
	
	public void assertSpectrometerEnabled() throws BaseException {
		assertSpectrometerConfigured();
		if (!isSpectrometerEnabled())
			throw new BaseException("Automatic spectrometer reading is not enabled");
	}

	public boolean isSpectrometerEnabled() {
		// Unconfigured hardware always reads as disabled, whatever the preference says.
		if (!isSpectrometerConfigured())
			return false;					
		return getPrefs().enable_spectrometer;
	}

	protected synchronized void setSpectrometeEnabled(Object origin, boolean value) throws BaseException{
		logExportedWriteCommand(origin, "Set Spectromete Enabled = " + String.valueOf(value));
		assertSpectrometerConfigured();
		assertExportedWriteCommandAllowed();
		if (value != getPrefs().enable_spectrometer) {
			getPrefs().enable_spectrometer = value;
			writePrefs();
		}
	}

	public boolean isSampleVolumeDetectionInWellEnabled() {
		// Unconfigured well detection always reads as disabled, whatever the preference says.
		if (!isSampleWellDetectionConfigured())
			return false;
		return getPrefs().enable_alidum;
	}
	
	protected synchronized void setSampleVolumeDetectionInWellEnabled(Object origin, boolean value) throws BaseException {
		logExportedWriteCommand(origin, "Set Sample Well Detection Enabled = " + String.valueOf(value));
		assertSampleWellDetectionConfigured();
		assertExportedWriteCommandAllowed();
		if (value != getPrefs().enable_alidum) {
			getPrefs().enable_alidum = value;
			writePrefs();
		}
	}

	protected synchronized void setSamplePathDeadVolume(Object origin, double value) throws BaseException {
		logExportedWriteCommand(origin, "Set Sample Path Dead Volume = " + value);
		assertExportedWriteCommandAllowed();
		// This is an exact double comparison, so any difference at all triggers reconfiguration.
		if (value != getSamplePath().getDeadVolume()) {
			getSamplePath().configDeadVolume(value);
		}
	}

	public void resetROI(Object origin) throws BaseException {
		setROI(origin, new ROI());
	}

	public void setROI(Object origin, int x1, int y1, int x2, int y2) throws BaseException {
		setROI(this, new ROI(x1, y1, x2, y2));
	}

	protected void setROI(Object origin, ROI roi) throws BaseException {
		logExportedWriteCommand(origin,"Set ROI= " + roi.xmin + "," + roi.ymin + "," + roi.xmax + "," + roi.ymax);
		assertExportedWriteCommandAllowed();
		changeROI(roi);
	}

	private synchronized void changeROI(ROI roi) throws BaseException {
		// Preferences, fluid detection and the overlay are updated only when the ROI differs from
		// the stored capillary location.
		if (!roi.equals(getPrefs().capillary_location)) {
			getPrefs().capillary_location = roi;
			writePrefs();
			if (mFluidDetection != null) {
				mFluidDetection.setROI(roi);
			}
			updateROIOverlay();
		}
	}

	public synchronized boolean detectCapillary(Object origin) throws BaseException {
		logExportedWriteCommand(origin, "Detect Capillary");
		// Calls from a script skip the write-permission check.
		boolean origin_script = isOriginScript(origin);
		if (!origin_script)
			assertExportedWriteCommandAllowed();
		return detectCapillary();
	}

	public synchronized Object autoFocus(Object origin, boolean sync) throws BaseException {
		logExportedWriteCommand(origin, "Auto Focus"); 
		boolean origin_script = isOriginScript(origin);
		// A script origin runs inline and gets the boolean result directly. Other origins get the
		// activity's result, which is "Success" or "Failure" when run synchronously.
		if (origin_script)
			return autoFocus();
		assertExportedWriteCommandAllowed();
		return execActivity("AutoFocus", new ActivityTask() {
			public Object run() throws BaseException {
				return autoFocus() ? "Success" : "Failure";
			}
		}, getTaskFlags(false, sync), "Auto Focusing"); 
	}
	public synchronized Object autoSetLight(Object origin, boolean sync) throws BaseException {
		logExportedWriteCommand(origin, "Auto Set Light");
		boolean origin_script = isOriginScript(origin);
		if (origin_script)
			return autoSetLight();
		assertExportedWriteCommandAllowed();
		return execActivity("AutoSetLight", new ActivityTask() {
			public Object run() throws BaseException {
				return autoSetLight() ? "Success" : "Failure";
			}
		}, getTaskFlags(false, sync), "Auto Setting Light"); 
	}

	public synchronized void setFocusPosition(Object origin, scDevSamplePath.FocusPosition position, boolean wait_end) throws BaseException {
		logExportedWriteCommand(origin, "Move Focus: " + position.toString());
		boolean remote = (origin == mServer);
		// Only server calls are checked for write permission. Local calls move the focus directly.
		if (remote)
			assertExportedWriteCommandAllowed();
		mSamplePath.setFocusPosition(position, wait_end);
	}

	public scDevSamplePath.FocusPosition getCurrentFocusPosition() throws BaseException {
		return mSamplePath.getFocusPosition();
	}

	public synchronized void setLightLevel(Object origin, int level) throws BaseException {
		logExportedWriteCommand(origin, "Move Light: " + String.valueOf(level));
		boolean remote = (origin == mServer);
		if (remote)
			assertExportedWriteCommandAllowed();
		mSamplePath.setLightLevel(level);
	}

	public int getCurrentLightLevel() throws BaseException {
		return mSamplePath.getLightLevel();
	}

	public synchronized void setRegulateLiquidPosition(Object origin, boolean value) throws BaseException {
		logExportedWriteCommand(origin, "Regulate Liquid Position: " + String.valueOf(value));
		boolean remote = (origin == mServer);
		if (remote)
			assertExportedWriteCommandAllowed();
		if (value)
			startRegulateLiquidPosition();
		else
			stopRegulateLiquidPosition();
	}

	public int[] getROI() throws BaseException {
		ROI roi = mFluidDetection.getROI();
		return new int[] {roi.xmin, roi.ymin, roi.xmax, roi.ymax};
	}

	// manual sample injector
	private void assertSyringeMoveAllowed() throws BaseException {
		// Manual syringe moves require the controller to be idle.
		org.renveno.ctrl.State st = getState();
		st.assertIdle();
	}

	public void moveSyringeForward(Object origin, double speed) throws BaseException {
		logExportedWriteCommand(origin, "Move Syringe Forward speed= " + speed);
		assertSyringeMoveAllowed();
		String device = getSyringe().getName();
		// MOVING is set before motion starts, so stopSyringeMove accepts the stop even though the
		// state is no longer idle.
		setState(org.renveno.ctrl.State.MOVING);
		setSyringeSpeed(device, speed);
		// Integer.MAX_VALUE as the target drives the syringe forward until stopped.
		// Integer.MIN_VALUE is used the same way for backward moves.
		moveSyringe(device, Integer.MAX_VALUE, true, 0);
	}

	public void moveSyringeBackward(Object origin, double speed) throws BaseException{
		logExportedWriteCommand(origin, "Move Syringe Backward speed= " + speed);
		assertSyringeMoveAllowed();
		String device = getSyringe().getName();
		setState(org.renveno.ctrl.State.MOVING);
		setSyringeSpeed(device, speed);
		moveSyringe(device, Integer.MIN_VALUE, true, 0);
	}

	private void assertSyringeStopAllowed() throws BaseException {
		org.renveno.ctrl.State st = getState();
		// MOVING is accepted so a manual move can be stopped. Any other state must be idle.
		if (st == org.renveno.ctrl.State.MOVING)
			return;
		st.assertIdle();
	}

	public void stopSyringeMove(Object origin) throws BaseException {
		logExportedWriteCommand(origin, "Stop Syringe");
		assertSyringeStopAllowed();
		String device = getSyringe().getName();
		stopSyringe(device);
		// Returns to READY only when the stop ends a manual move. An idle controller keeps its
		// state.
		if (getState() == org.renveno.ctrl.State.MOVING)
			setState(org.renveno.ctrl.State.READY);
	}

}
