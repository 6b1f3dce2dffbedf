package org.renveno.bssc;
import java.io.File;
import java.util.logging.Level;

import org.renveno.BaseException;
import org.renveno.ThreadInterruptedException;
import org.renveno.ctrl.Controller;
import org.renveno.ctrl.Device;
import org.renveno.ctrl.IO;
import org.renveno.ctrl.Motor;
import org.renveno.ctrl.ReadMode;
import org.renveno.ctrl.SerialReader;
import org.renveno.dev.namur.SerialThermostat;
import org.renveno.dev.tecan.TecanMembranePump;
import org.renveno.dev.tecan.TecanPeristalticPump;
import org.renveno.dev.tecan.TecanPump;
import org.renveno.dev.tecan.TecanSyringe;
import org.renveno.dev.tecan.TecanValve;
import org.renveno.imaging.ImageViewer;
import org.renveno.task.Lock;

/**
 * Controller class.
 */
public class scControl 
extends Controller
implements ImageViewer.ImageViewerListener {
	
	protected TecanSyringe mSyringe = null;
	protected TecanValve mCleaningValve = null;
	protected TecanMembranePump mMembranePump = null;
	protected TecanPeristalticPump mWaterPump = null;
	protected TecanPeristalticPump mDetergentPump = null;
	protected Motor mFocusMotor = null;
	protected Motor mTableMotorX = null;
	protected Motor mTableMotorY = null;
	protected Motor mTableMotorZ = null;
	protected IO.DigitalOutput mCleanVenturi = null;
	protected IO.DigitalOutput mOverflowVenturi = null;
	protected IO.DigitalOutput mDryValve = null;
	protected IO.AnalogOutput mLightLevel = null;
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
	protected IO.DigitalOutput mCoverUnlock = null;
	protected IO.DigitalInput mOverlapSensor = null;
	protected IO.DigitalInput mNeedleReferenceX = null;
	protected IO.DigitalInput mNeedleReferenceY = null;
	protected IO.DigitalOutput mPowerSpectroAndBCR = null;
	protected IO.DigitalInput mPodNotInPlace = null;
	protected scDevPlate[] mPlates = null;
	protected scDevPlateTable mPlateTable = null;
	protected SerialThermostat mThermostatExposureTemperature = null;
	protected SerialThermostat mThermostatStorageTemperature = null;
	protected scDevSamplePath mSamplePath = null;
	protected scDevCeaningStation mCeaningStation = null;
	protected IO.DigitalInput mPlateIsParked = null;
	protected IO.AnalogInput mSampleDetectionCounter = null;
	protected IO.AnalogInput mWaterLevel = null;
	protected IO.AnalogInput mDetergentLevel = null;	
	protected IO.AnalogInput mWasteLevel = null;
	protected SerialReader mBarcodeReader = null;
	protected IO.DigitalOutput mBarcodeTrigger = null;
	protected scDevSpectrometer mSpectrometer = null;
	private scServer mServer = new scServer();
	/**
	 * Alarm ids that make assertHighLevelCommandAllowed refuse a command, unless the
	 * allow_critical_alarms preference is set.
	 */
	int[] mCriticalAlarms = {2, 4, 5, 12, 14, 23};

	private boolean mHardwareInitRequest = false;
	
	protected TecanSyringe getSyringe() {
		return mSyringe;
	}
	
	protected TecanValve getSyringeValve() {
		// Without a syringe there is no valve to return.
		if (mSyringe == null)
			return null;
		return mSyringe.getValve();
	}
	
	protected TecanValve getCleaningValve() {
		return mCleaningValve;
	} 
	
	protected TecanPump getMembranePump() {
		return mMembranePump;
	}
	
	protected TecanPeristalticPump getWaterPump() {
		return mWaterPump;
	}
	
	protected TecanPeristalticPump getDetergentPump() {
		return mDetergentPump;
	} 
	
	protected Motor getFocusMotor() {
		return mFocusMotor;
	} 
	
	protected IO.DigitalOutput getVenturi() {
		return mCleanVenturi;
	} 

	protected IO.DigitalOutput getOverflowVenturi() {
		return mOverflowVenturi;
	}
	
	
	protected IO.DigitalOutput getDryValve() {
		return mDryValve;
	}
	
	protected IO.AnalogOutput getLightLevel() {
		return mLightLevel;
	}
	
	protected IO.DigitalInput getCoverOpen() {
		return mCoverOpen;
	}
	
	protected IO.DigitalInput getCollisionDetection() {
		return mCollisionDetection;
	}

	protected IO.DigitalInput getPower24Error() {
		return mPower24Error;
	}
	
	protected IO.DigitalInput getWaterEmpty() {
		return mWaterEmpty;
	}
	
	protected IO.DigitalInput getDetergentEmpty() {
		return mDetergentEmpty;
	}

	protected IO.DigitalInput getWasteFull() {
		return mWasteFull;
	}

	protected IO.DigitalInput getOverflowVacuumError() {
		return mOverflowVacuumError;
	}

	protected IO.DigitalInput getCleanVacuumError() {
		return mCleanVacuumError;
	}
	
	protected IO.DigitalInput getFlooding() {
		return mFlooding;
	}

	protected IO.DigitalInput getVacuumError() {
		return mVacuumError;
	}

	protected IO.DigitalInput getPodNotInPlace() {
		return mPodNotInPlace;
	}
	

	protected IO.DigitalOutput getCoverUnlock() {
		return mCoverUnlock;
	}
	
	protected IO.DigitalInput getOverlapSensor() {
		return mOverlapSensor;
	}
	
	protected IO.DigitalInput getNeedleReferenceX() {
		return mNeedleReferenceX;
	}
	
	protected IO.DigitalInput getNeedleReferenceY() {
		return mNeedleReferenceY;
	}

	
	protected IO.DigitalOutput getPowerSpectroAndBCR() {
		return mPowerSpectroAndBCR;
	}

	  
	protected IO.DigitalInput getPlateIsParked() {
		return mPlateIsParked;
	}
	
	protected IO.AnalogInput getSampleDetectionCounter() {
		return mSampleDetectionCounter;
	} 

	protected IO.AnalogInput getWaterLevel() {
		return mWaterLevel;
	} 

	protected IO.AnalogInput getDetergentLevel() {
		return mDetergentLevel;
	} 
	
	protected IO.AnalogInput getWasteLevel() {
		return mWasteLevel;
	}
	
	protected IO.DigitalOutput getBarcodeTrigger() {
		return mBarcodeTrigger;
	} 
	
	protected scDevCeaningStation getCleaningStation() {
		return mCeaningStation;
	}
	
	protected SerialReader getBarcodeReader() {
		return mBarcodeReader;
	}
	
	protected scDevSpectrometer getSpectrometer() {
		return mSpectrometer;
	}
	
	protected Motor getTableX() {
		return mTableMotorX;
	} 

	protected Motor getTableY() {
		return mTableMotorY;
	} 

	protected Motor getTableZ() {
		return mTableMotorZ;
	} 

	protected scDevPlateTable getPlateTable() {
		return mPlateTable;
	} 
	
	protected int getNumberOfPlatePositions() {
		return mPlateTable.getPlates();
	} 

	protected int getCurrentPlateId(int index) {
		return mPlateTable.getPlateID(index);
	}
	
	protected scDevPlate getCurrentPlate(int index) {
		if (mPlateTable == null)
			return null;
		return mPlateTable.getPlate(index);
	} 
	
	
	
	protected int getNumberOfPlateTypes() {
		return 4;
	}
	
	/**
	 * Plate type ids start at 1.
	 */
	protected scDevPlate getPlate(int pid) {
		// Ids run from 1 to getNumberOfPlateTypes(). Id 1 maps to mPlates[0] and id 4 to
		// mPlates[3]. Id 5 gives null.
		if (pid < 1 || pid > getNumberOfPlateTypes())
			return null;
		return mPlates[pid-1];
	} 

	
	/**
	 * The type names are compared after trimming and ignoring case, and the first match wins. Type
	 * must not be null.
	 */
	protected scDevPlate getPlate(String type) {
		for (scDevPlate dev: mPlates) {
			if (dev.getType().trim().equalsIgnoreCase(type.trim()))
				return dev;
		}
		return null;
	} 
	
	protected SerialThermostat getExposureTemperatureThermostat() {
		return mThermostatExposureTemperature;
	} 

	protected SerialThermostat getStorageTemperatureThermostat() {
		return mThermostatStorageTemperature;
	} 
	
	/**
	 * get the sample path device. 
	 */
	protected scDevSamplePath getSamplePath() {
		return mSamplePath;
	} 

	/*
	 * MANAGE SAMPLE PATH
	 */
	private boolean bCleaned = false;
	
	/**
	 * Flag set by onCleanStarted() so we know when the
	 * cleaning sequence is launched by a calibration or a cleaning task
	 */
	private boolean bCleanStarted = false;
	
	private void assertNotCleaned() throws org.renveno.ctrl.State.StateException {
		if (isCleaned())
			throw new org.renveno.ctrl.State.StateException("Sample path is empty");

	}
	
	private void onCleanStarted() {
		bCleanStarted = true;
	}
	
	/**
	 * The background image is grabbed on every clean, but bCleaned is only set when a calibration
	 * or cleaning task called onCleanStarted(). The start flag is always cleared, so a later clean
	 * without a new start does not count.
	 */
	private void onCleaned() {
		if (!isSimulated())
			grabBackgroundImage();
		if (bCleanStarted)
			bCleaned = true;
		bCleanStarted = false;
	}
	
	/**
	 * Soiling forgets any pending clean start, so a clean that ends after this point is not
	 * counted.
	 */
	private void onSoiled() {
		bCleaned = false;
		bCleanStarted = false;

		clearSpectrometerReadout();
	}
	
	private void assertGreenSample() throws org.renveno.ctrl.State.StateException {
		if (getSampleType() == scPrefs.SampleType.yellow)
			throw new org.renveno.ctrl.State.StateException("Controller is in yellow sample mode.");
		else if (getSampleType() == scPrefs.SampleType.red)
			throw new org.renveno.ctrl.State.StateException("Controller is in red sample mode.");
	}


	private void assertNotRedSample() throws org.renveno.ctrl.State.StateException {
		if (getSampleType() == scPrefs.SampleType.red)
			throw new org.renveno.ctrl.State.StateException("Controller is in red sample mode.");
	}


	/*
	 * ASSERTIONS (checks for pre-conditions) 
	 */
	
	private void assertExportedWriteCommandAllowed() throws org.renveno.ctrl.State.StateException {
		// The controller must be initialized, not in error and not running a task.
		org.renveno.ctrl.State st = getState();
		st.assertInitialized();
		st.assertNotInError();
		assertNotExecutingTask();		
	}
	
	private void assertHighLevelCommandAllowed() throws org.renveno.ctrl.State.StateException {
		String aux = "";
		// All active critical alarms are gathered into one message. The alarm check comes before
		// the abort check, so active alarms are reported even during an abort.
		if (!getPrefs().allow_critical_alarms) {
			for (int alm: mCriticalAlarms)
				if (hasAlarmActive(alm))
					aux += "\n- " + getAlarmDesc(alm) + " ";
		}
		if (aux.length() > 0)
			throw new org.renveno.ctrl.State.StateException("Command refused due to active alarms:" + aux);
		else if (mAbortLock.isLocked())
			throw new org.renveno.ctrl.State.StateException("Command refused: ongoing abort");
	}

	/**
	 * Device access depends only on the controller having started.
	 */
	protected boolean isDeviceAccessAllowed() throws org.renveno.ctrl.State.StateException {
		org.renveno.ctrl.State st = getState();
		return st.isStarted();
	}


	protected void assertDeviceAccessAllowed() throws org.renveno.ctrl.State.StateException {
		if (!isDeviceAccessAllowed())
			throw new org.renveno.ctrl.State.StateException("Controller state is: " + getState().getDescription());
	}

	protected void assertPlateParked() throws BaseException {
		if (!isPlateDetectorParked())
			throw new BaseException("Plate is not parked");
	}

	protected void assertCleaningStationParked() throws BaseException {
		if (!isCleaningStationParked())
			throw new BaseException("Cleaning station is not parked");
	}
	
	/*
	 * WELL LOADING
	 */

	private scDevPlateTable.Well mLoadedWell = null;

	private scPrefs.ViscosityLevel mLoadedViscosity = null;
	

	public scDevPlateTable.Well getLoadedWell() {
		// The well is returned only while a sample is loaded. The stored field is ignored
		// otherwise.
		if (isSampleLoaded())
			return mLoadedWell;
		return null;
	}
	

	/**
	 * 
	 * @param well
	 * @throws BaseException
	 */
	public void assertWellAvailable(scDevPlateTable.Well well) throws BaseException {
		// Plate -1 is only accepted in single-plate mode, where it means plate 0.
		int plate_index = well.plate;
		if (plate_index == -1 && isSinglePlate())
			plate_index = 0;
		scDevPlate plate = getCurrentPlate(plate_index);
		// One exception is built here and thrown for a missing plate, a bad row or a bad column.
		BaseException invalid_well_exception = new BaseException("Invalid well: " + well.toString());
		if (plate == null)
			throw invalid_well_exception;
		// Row -1 is accepted only in single-plate mode on a plate with exactly one row. Otherwise
		// rows must be 0..rows-1 and columns 0..columns-1.
		if ((isSinglePlate() && well.row == -1 && plate.getRows() == 1) ||
				(well.row < plate.getRows() && well.row >= 0)) {
			if (well.column < plate.getColumns() && well.column >= 0) {
				// Plate detection is checked only when barcode scanning is enabled both globally
				// and for this plate.
				if (isPlateBarcodeScanEnabled() && plate.getScanPlateCodebar())
					if (getPlateID(well.plate) == null)
						throw new BaseException("Plate " + (well.plate+1) + " not detected");
			} else
				throw invalid_well_exception;
		} else
			throw invalid_well_exception;
	}
	

	public scPrefs.ViscosityLevel getLoadedViscosity() {
		// The viscosity is returned only while a sample is loaded.
		if (isSampleLoaded())
			return mLoadedViscosity;
		return null;
	}
	
	
	/*
	 * SAMPLE PLATE LOADING 
	 */

	private void checkPlateLoadingState() throws ThreadInterruptedException {
		// This only runs when there is more than one plate. LOADING is entered only from an idle
		// state and left, to READY, only from LOADING. Other errors leave the state unchanged, but
		// an interrupt is passed on.
		if (!isSinglePlate()) {
			try {
				if (isPlateLoadPosition()) {
					if (getState().isIdle())
						setState(org.renveno.ctrl.State.LOADING, "Loading sample plate");
				} else if (getState() == org.renveno.ctrl.State.LOADING)
					setState(org.renveno.ctrl.State.READY);
			} catch (ThreadInterruptedException ex) {
				throw ex;
			} catch (BaseException ex) {} 
		}
	}
	
	
	/*
	 * HARDWARE STATUS
	 */
	
	public String getHardwareStatus() {
		try {
			// Checks run in priority order and only the first problem is reported. Any exception
			// gives "Unknown".
			if (mPower24Error == null || mCollisionDetection == null || mFlooding == null || !getState().isStarted())
				return "Unknown";
			org.renveno.ctrl.State plc_state = getPLCState(); 
			if (plc_state == org.renveno.ctrl.State.UNKNOWN)
				return "Unknown PLC State";
			if (plc_state != org.renveno.ctrl.State.RUNNING)
				return "PLC " + plc_state.getDescription();
			if (getEthercatState() != org.renveno.ctrl.State.RUNNING)
				return "Ethercat off";
			if (mPower24Error.isActive(ReadMode.CACHED))
				return "No 24V";
			if (mCollisionDetection.isActive(ReadMode.CACHED))
				return "Collision";
			if (mFlooding.isActive(ReadMode.CACHED))
				return "Flooding";
			return "OK";
		} catch (Exception ex) {
			return "Unknown";
		}
	}
	
	
	/**
	 * Active when any one of water empty, detergent empty or waste full is active. The constructor
	 * reads mWaterEmpty, so it must be set first.
	 */
	class FluidTanksStatus extends IO.DigitalInput {
		FluidTanksStatus() {
			super("Fluid Tanks", mWaterEmpty.getParent());
		}
		@Override
		public boolean read(ReadMode mode) throws Device.DeviceException, ThreadInterruptedException {
			// A DEVICE read refreshes the three sensors and then combines their cached values.
			if (mode == ReadMode.DEVICE)
				return read_hw();
			return mWaterEmpty.isActive(mode) || 
					mDetergentEmpty.isActive(mode) || 
					mWasteFull.isActive(mode);
		}
		@Override
		protected boolean read_hw() throws Device.DeviceException, ThreadInterruptedException {
			mWaterEmpty.update();
			mDetergentEmpty.update();
			mWasteFull.update();
			// This reads back in CACHED mode because a DEVICE read would call read_hw() again.
			return this.read(ReadMode.CACHED);
		}
		/**
		 * When several sensors are active, water is reported first, then detergent, then waste.
		 */
		public String getStatus() {
			try {
				if (mWaterEmpty.isActive(ReadMode.CACHED))
					return "Water Empty";
				if (mDetergentEmpty.isActive(ReadMode.CACHED))
					return "Detergent Empty";
				if (mWasteFull.isActive(ReadMode.CACHED))
					return "Waste Full";						
				return "OK";									
			} catch (Exception ex) {
				return "Unknown";
			}
		}
	}


	/**
	 * Return a digital input device which tells the state of three 
	 * sensors: can be water or detergent empty, or waste full 
	 */
	protected FluidTanksStatus getFluidTanksStatus() {
		if (mWaterEmpty == null)
			return null;
		// A new instance is built on every call.
		return new FluidTanksStatus();
	}
	
	
	@Override
	public synchronized void start() throws BaseException {
		assertStateOK();
		log("Start control");
		setState(org.renveno.ctrl.State.STARTING);
		pingAllDevices();
		String offline_devices = "";
		// Offline devices are gathered into one message for onCommunicationFailureException. A
		// pending hardware init request then selects init over reset.
		for (Device device : getDevices()) 
			if (!device.isOnline())
				offline_devices += " \n" + device.getName();
		if (offline_devices.length() > 0)
			onCommunicationFailureException(new BaseException("Communication timeout with the devices:" + offline_devices));
		if (isHardwareInitPending())
			init(this);
		else
			reset(this);
	}

	
	@Override
	public synchronized void stop() throws BaseException {
		log("Stop control");
		assertStateNotError();		
		setState(org.renveno.ctrl.State.STOPPED);
		setCurrentLiquidPosition(null);
		setImageProcOverlays(null);
	}


	
	/*
	 * Held while an abort is in progress
	 */
	private final Lock mAbortLock = new Lock();
	
	/**
	 * The abort lock is held for the whole abort, so assertHighLevelCommandAllowed refuses new
	 * commands until the finally block releases it.
	 */
	public void abort(Object origin) throws BaseException {
		mAbortLock.get();
		try {
			logExportedWriteCommand(origin, "Abort"); 
			if (origin == getViewer() && getLocalLockout())
				setLocalLockout(this, false);
			getState().assertStarted();
			// This is read before stopTask(), which ends the running task and would otherwise hide
			// whether one was running.
			boolean was_executing_task = isExecutingTask();
			stopRegulateLiquidPosition();
			// A failure in this first stop is ignored so that stopTask() still runs.
			try {
				stopAllDevices();
			} catch (Exception ex) {}
			stopTask();
			// Devices are stopped a second time only after a running task was stopped. Failures
			// here are not swallowed.
			if (was_executing_task) {
				setLastTaskResultId(0);
				stopAllDevices();
			}
			if (isStateInterlock()) {
				log("Interlocked", Level.WARNING);
				safeClearInterlock(this);
			}
		} finally {
			// A MOVING state is put back to READY even when the abort throws.
			if (getState() == org.renveno.ctrl.State.MOVING)
				setState(org.renveno.ctrl.State.READY);
			mAbortLock.release();
		}
	}
	

	/*
	 * SCRIPTS
	 */
	private final String INIT_SCRIPT ="init.py";	
	private final String RESET_SCRIPT ="reset.py";	
	private final String PUSH_SCRIPT ="push.py";
	private final String PULL_SCRIPT ="pull.py";
	private final String FILL_SCRIPT ="fill.py";
	private final String RECUPERATE_SCRIPT ="recuperate.py";
	private final String FLOW_SCRIPT ="flow.py";
	private final String CLEAN_SCRIPT ="clean.py";
	private final String CALIBRATE_SEU_SCRIPT ="calibrate.py";
	private final String TRANSFER_SCRIPT ="transfer.py";
	private final String MIX_SCRIPT ="mix.py";
	private final String CONCENTRATION_SCRIPT ="concentration.py";
	/**
	 * A null origin turns into "null" and so is never a script origin.
	 */
	protected boolean isOriginScript(Object origin) {
		return String.valueOf(origin).equals("Script");
	}
	

	private static final String TASK_DIALOG_TITLE = "Task Message";

	
	/**
	 * 
	 * @param remote
	 * @param sync
	 * @return
	 */
	private long getTaskFlags(boolean remote, boolean sync) {
		// Remote tasks get 8 and local tasks get 2. Sync adds 1, so remote sync gives 9 and local
		// async gives 2.
		long ret = remote ? 8L : 2L;
		if (sync)
			ret |= 1L;
		return ret;
	}
	

	/**
	 * Reset with HW initialization 
	 */
	public synchronized void init(Object origin) throws BaseException {
		logExportedWriteCommand(origin, "Initialize");
		onSoiled();
		onSampleUnloaded();
		// Only calls from this controller's own scServer instance count as remote. The check
		// compares identity.
		boolean remote = (origin == mServer);
		// The pending init request is cleared before the init script runs.
		mHardwareInitRequest = false;
		resetAlarms(13);
		resetScriptManager();
		execScript(getScriptPath() + File.separator + INIT_SCRIPT, null, getTaskFlags(remote, false), "Initializing Hardware");
	}
	

	/**
	 * Reset without HW re-initialization
	 */
	public synchronized void reset(Object origin) throws BaseException {
		logExportedWriteCommand(origin, "Reset");
		onSampleUnloaded();
		boolean remote = (origin == mServer);
		resetScriptManager();
		execScript(getScriptPath() + File.separator + RESET_SCRIPT, null, getTaskFlags(remote, false), "Resetting");
	}


	public synchronized void restart(Object origin, boolean initialize_hardware) throws BaseException {
		logExportedWriteCommand(origin, "Restart (initialize hardware = " + initialize_hardware + ")"); 
		boolean remote = (origin == mServer);
		// The base restart gets true for local origins and false for remote ones.
		super.restart(!remote);
		if (initialize_hardware) {
			onSampleUnloaded();
			onSoiled();
			// Hardware init is only requested here. It is cleared again by init().
			requestHardwareInit(true);
		}
	}
	

	
	/**
	 * 
	 * @return
	 */
	private int getViscosityID() {
		return getViscosityID(getPrefs().viscosity_level);
	}
	
	
	/**
	 * 
	 * @param level
	 * @return
	 */
	private int getViscosityID(scPrefs.ViscosityLevel level) {
		// The first enum constant maps to 1, the second to 2, and so on.
		return level.ordinal()+1;
	}

	
	/**
	 * 
	 * @param msg
	 * @return
	 */
	private boolean requestUserConfirmationToStartTask(String msg, String status) {
		// Option 0 confirms and option 1 cancels. The result is true only for 0.
		int result = requestUserConfirmationToStartTask(msg, status, 0, 1);
		return (result == 0);
	}


	/**
	 * 
	 * @param msg
	 * @param options
	 * @return
	 */
	private int requestUserConfirmationToStartTask(String msg, String status, int options, int cancel_option) {
		// The controller is put in RUNNING before the dialog is shown.
		if (status != null)
			setState(org.renveno.ctrl.State.RUNNING, status);
		else
			setState(org.renveno.ctrl.State.RUNNING);
		int result = showOptionBox(TASK_DIALOG_TITLE, msg, options);
		// -1: dialog closed without a choice
		if (result == -1 || result == cancel_option) {
			log("Task canceled by user");
			 if (getState() == org.renveno.ctrl.State.RUNNING)
				setState(org.renveno.ctrl.State.READY);
			result = cancel_option;
		} else
			requestChainedTask();
		return result;
	}

	
	/**
	 * 
	 * @param msg
	 */
	private void showTaskOutputMessage(String msg) {
		showMessageBox(TASK_DIALOG_TITLE, msg);
	}

	
	

	/**
	 * 
	 * @throws BaseException
	 */
	public synchronized int calibrate(Object origin) throws BaseException {
		logExportedWriteCommand(origin, "Calibrate Sample Path");
		assertHighLevelCommandAllowed(); 
		// onSoiled() must come before onCleanStarted() because it clears bCleanStarted. Swapped,
		// the calibration would never mark the path as cleaned.
		onSoiled();
		onCleanStarted();
		boolean remote = (origin == mServer);
		// The remote flag reaches the script as "true" or "false".
		String[] args = {String.valueOf(remote)};
		execScript(getScriptPath() + File.separator + CALIBRATE_SEU_SCRIPT, 
				args, getTaskFlags(remote, false), "Calibrating");
		return getLastTaskID();
	}
		

	/**
	 * 
	 * @param volume
	 * @param speed
	 * @throws BaseException
	 */
	public synchronized int push(Object origin, double volume, double speed) throws BaseException {
		logExportedWriteCommand(origin, "Push");
		assertHighLevelCommandAllowed(); 
		onSoiled();
		boolean remote = (origin == mServer);
		// Values are passed as Java double text, for example 5 becomes "5.0".
		String[] args = new String[]{String.valueOf(volume), String.valueOf(speed)};
		execScript(getScriptPath() + File.separator + PUSH_SCRIPT, 
				args, getTaskFlags(remote, false), "Pushing");
		return getLastTaskID();
	}
		

	/**
	 * 
	 * @param volume
	 * @param speed
	 * @throws BaseException
	 */
	public synchronized int pull(Object origin, double volume, double speed) throws BaseException {
		logExportedWriteCommand(origin, "Pull");
		assertHighLevelCommandAllowed(); 
		onSoiled();
		boolean remote = (origin == mServer);
		String[] args = new String[]{String.valueOf(volume), String.valueOf(speed)};
		execScript(getScriptPath() + File.separator + PULL_SCRIPT, 
				args, getTaskFlags(remote, false), "Pulling");
		return getLastTaskID();
	}


	public int fill(Object origin, int well_plate, int well_row, int well_col, double sample_volume, double speed)
			throws BaseException {
		// Unless told otherwise, fill uses the spectrometer only when it is enabled.
		return fill(origin, well_plate, well_row, well_col, sample_volume, speed, isSpectrometerEnabled());
	}
}
