package org.renveno.bssc;
import java.io.File;
import java.util.logging.Level;

import javax.swing.JOptionPane;

import org.renveno.BaseException;
import org.renveno.ThreadInterruptedException;
import org.renveno.ctrl.Controller;
import org.renveno.ctrl.Device;
import org.renveno.ctrl.IO;
import org.renveno.ctrl.Interlock;
import org.renveno.ctrl.Motor;
import org.renveno.ctrl.SerialReader;
import org.renveno.data.DataTools;
import org.renveno.dev.ads.adsDev;
import org.renveno.dev.ads.adsIndex;
import org.renveno.dev.namur.SerialThermostat;
import org.renveno.imaging.ImageViewer;
import org.renveno.task.Activity;

/**
 * Supervises the instrument: maps hardware inputs to numbered alarms, drives the controller state
 * from those alarms and from device connectivity, and tracks the sample loading, flow and cleaning
 * flags.
 */
public class scControl extends Controller implements ImageViewer.ImageViewerListener {
    protected adsDev mTwincatPLC = null;
    protected adsDev mTwincatIO = null;
    protected adsDev mTwincatNC = null;

    protected Motor mTableMotorX = null;
    protected Motor mTableMotorY = null;
    protected Motor mTableMotorZ = null;
    protected IO.DigitalOutput mOverflowVenturi = null;

    protected IO.DigitalInput mCoverOpen = null;
    protected IO.DigitalInput mCollisionDetection = null;
    protected IO.DigitalInput mPower24Error = null;
    protected IO.DigitalInput mWaterEmpty = null;
    protected IO.DigitalInput mDetergentEmpty = null;
    protected IO.DigitalInput mWasteFull = null;
    protected IO.DigitalInput mFlooding = null;
    protected IO.DigitalInput mVacuumError = null;

    protected IO.DigitalOutput mCoverUnlock = null;
    protected IO.DigitalInput mPodNotInPlace = null;

    protected scDevPlateTable mPlateTable = null;

    protected SerialThermostat mThermostatExposureTemperature = null;
    protected SerialThermostat mThermostatStorageTemperature = null;

    protected scDevCeaningStation mCeaningStation = null;

    protected IO.AnalogInput mSampleDetectionCounter = null;
    protected SerialReader mBarcodeReader = null;

    protected IO.AnalogInput mEthercatState = null;

    private Interlock mPlateInterlock = null;
    private Interlock mPumpsInterlock = null;

    protected ImageViewer mImageViewer = null;
    protected final scFluidDetection mFluidDetection = new scFluidDetection();

    /**
     * Alarms raised by cover open (2), 24V power error (4), PLC not running (5), flooding (12),
     * vacuum error (14) and EtherCAT not running (23). The array order decides which active alarm
     * is named in the ALARM status.
     */
    int[] mCriticalAlarms = new int[]{2, 4, 5, 12, 14, 23};
    /**
     * Fluid tank alarms are checked after the critical ones, so a critical alarm always wins the
     * status text.
     */
    int[] mFluidTankAlarms = {7, 8, 9};//Water, detergent and waste

    /**
     * Zero means the overflow venturi output is off. Otherwise it holds the time it was switched
     * on, in milliseconds.
     */
    private long mOverflowVenturiActivatedTimestamp = 0;

    /**
     * Counts down one per timer tick. When it reaches zero the current liquid position is cleared.
     */
    private int mCounterBeamLocation = 0;

    /**
     * An explicit server in the config wins. Without one, a non-empty symbol name selects the PLC
     * server. A null config, or one with neither, falls back to the IO server.
     */
    private adsDev getAdsDev(scConfig.TwincatConfig.IndexConfig ic) throws BaseException {
        if (ic != null) {
            if (ic.server != null) {
                switch (ic.server) {
                    case IO:
                        return mTwincatIO;
                    case PLC1:
                        return mTwincatPLC;
                    case NC:
                        return mTwincatNC;
                }
            }
            if (ic.symbol != null && ic.symbol.length() > 0) {
                return mTwincatPLC;
            }
        }
        return mTwincatIO;
    }

    private adsIndex getAdsIndex(scConfig.TwincatConfig.IndexConfig ic) throws BaseException {
        return getConfig().twincat.getIndex(mTwincatPLC, ic);
    }

    private boolean isAdsIndexConfigured(scConfig.TwincatConfig.IndexConfig ic) {
        return getConfig().twincat.isConfigured(ic);
    }

    private boolean mHardwareInitRequest = false;
    private boolean mSoftwareResetAfterInit = false;

    public void requestHardwareInit(boolean trigger_software_reset) {
        mHardwareInitRequest = true;
        mSoftwareResetAfterInit = trigger_software_reset;
    }

    public boolean isHardwareInitPending() {
        // Alarm 13 is raised when 24V power returns, so a power cycle counts as a pending init
        // even without an explicit request.
        return hasAlarmActive(13) || mHardwareInitRequest;
    }

    /**
     * Returns true only when the user accepts. The three axes are referenced before init runs.
     * Declining leaves alarm 13 and any pending request in place.
     */
    private boolean showHardwareInitMessage() throws BaseException {

        if (showOptionBox("Power 24V", "24V has been restored and a hardware initialization is required.\nAttention, sample can be lost.\nDo you want to do it right now?", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            mTableMotorX.reference();
            mTableMotorY.reference();
            mTableMotorZ.reference();
            log("Cold start requested by user", Level.WARNING);
            init(this);
            return true;
        }
        return false;
    }


    protected ImageViewer getImageViewer() {
        return mImageViewer;
    }

    @Override
    public scConfig getConfig() {
        return (scConfig) super.getConfig();
    }

    /**
     * A config without a model is treated as V2D1, so it counts as single plate and single row.
     */
    public scConfig.DeviceModel getModel() {
        if (getConfig().model == null) {
            return scConfig.DeviceModel.V2D1;
        } else {
            return getConfig().model;
        }
    }

    public scConfig.ThermostatType getThermostatType(){
        if(getConfig().thermostat == null){
            return scConfig.ThermostatType.Julabo;
        }else{
            return getConfig().thermostat;
        }
    }

    /**
     * The cleaning station type, the row layout and the plate count all come from the model name
     * prefix. Renaming a model changes all three.
     */
    public boolean isPneumaticCleaningStation() {
        return !getModel().toString().startsWith("V2D");
    }

    public boolean isSingleRow() {
        return getModel().toString().startsWith("V2D");
    }

    public boolean isSinglePlate() {
        return getModel().toString().startsWith("V2D");
    }

    protected void assertSinglePlate() throws BaseException {
        if (!isSinglePlate()) {
            throw new BaseException("Bad plate table device");
        }
    }

    protected void assertNotSinglePlate() throws BaseException {
        if (isSinglePlate()) {
            throw new BaseException("Bad plate table device");
        }
    }

    @Override
    public scPrefs getPrefs() {
        return (scPrefs) super.getPrefs();
    }

    public synchronized void setPrefs(scPrefs prefs) throws BaseException {
        // Changing either of these two flags goes through the restart path. Any other change is
        // applied live to the ROI and overlays.
        boolean needs_restart = (prefs.allow_critical_alarms != getPrefs().allow_critical_alarms) || (prefs.enable_interlock != getPrefs().enable_interlock);
        setPrefs(prefs, needs_restart);
        if (!needs_restart) {
            if (mFluidDetection != null) {
                mFluidDetection.setROI(getPrefs().capillary_location);
            }
            updateROIOverlay();
            updateBeamMarkOverlay();
            updateListenersState();
        }
    }

    @Override
    public void onDeviceConfigurationSaved(Device device) {
        log(device.getName() + " configuration saved", Level.INFO);
        try {
            if (getState().isStarted()) {
                device.initialize();
            }
            if (mPlateInterlock != null) {
                mPlateInterlock.initialize();
            }
        } catch (Device.DeviceInitializationException ex) {
            // A communication failure behind the init error gets its own handling first. Errors
            // from that handling are dropped so the general exception handler still runs.
            if (ex.getCause() != null && ex.getCause() instanceof Device.CommunicationFailureException) {
                try {
                    onCommunicationFailureException(ex);
                } catch (Exception e) {
                }
            }
            onException(ex, true, false);
        } catch (ThreadInterruptedException ex) {
        }
    }


    @Override
    public void onDeviceValueChanged(Device source, Object value, Object former_value) {
        log(source.getName() + " value=" + value.toString(), Level.FINE);
        try {
            notifyListeners();
            if (source == mCoverOpen) {
                // Inputs are compared with their configured active level, so an input's polarity
                // can be inverted in config without changing code.
                if ((boolean) value == mCoverOpen.getActiveLevel()) {
                    setAlarm(2);
                    if (getState().isStarted()) {
                        if (isExecutingTask()) {
                            abort(this);
                        } else {
                            stopAllDevices();
                        }
                    }
                } else {
                    resetAlarms(2);
                    if (getState() == org.renveno.ctrl.State.ALARM) {
                        checkDeviceState();
                    }
                    if (!isSinglePlate() && getState().isStarted()) {
                        mCeaningStation.park();
                    }
                    // A null former value means this is the first reading after startup. In that
                    // case no motor reset or init prompt is triggered.
                    if (former_value != null && getState().isStarted()) {
                        boolean do_reset_motors = true;
                        //A pending hardware init accepted by the user replaces the motor reset
                        if (isHardwareInitPending() && showHardwareInitMessage()) {
                            do_reset_motors = false;
                        }
                        if (do_reset_motors) {
                            // If any axis reports an error, referencing waits one second first.
                            if (mTableMotorX.getStatus().error_mask != 0 || mTableMotorY.getStatus().error_mask != 0 || mTableMotorZ.getStatus().error_mask != 0) {
                                Thread.sleep(1000);
                            }
                            mTableMotorX.reference();
                            mTableMotorY.reference();
                            mTableMotorZ.reference();
                        }
                    }
                }
            } else if (source == mCollisionDetection) {
                if ((boolean) value == mCollisionDetection.getActiveLevel()) {
                    // A collision reading counts only while both the EtherCAT bus and the PLC run.
                    // During a bus or PLC outage the input can read active without a real
                    // collision.
                    if (getEthercatState() == org.renveno.ctrl.State.RUNNING && getPLCState() == org.renveno.ctrl.State.RUNNING) {
                        setAlarm(3);
                        setStateFault("Collision detected: check the state of the instrument and restart the control software");
                    }
                } else {
                    resetAlarms(3);
                }
            } else if (source == mPower24Error) {
                if ((boolean) value == mPower24Error.getActiveLevel()) {
                    setAlarm(4);
                } else {
                    resetAlarms(4);
                    // On the first reading the 24V restore path is skipped, so alarm 13 is raised
                    // only on a real power return.
                    if (former_value != null) {
                        if (getState() == org.renveno.ctrl.State.ALARM) {
                            checkDeviceState();
                        }
                        setAlarm(13);
                        //If cover is closed
                        if (!isCoverOpen() && getState().isReady()) {
                            showHardwareInitMessage();
                        }
                    }
                }
            } else if (source == mVacuumError) {
                if ((boolean) value == mVacuumError.getActiveLevel()) {
                    setAlarm(14);
                } else {
                    resetAlarms(14);
                }
            } else if (source == mWaterEmpty) {
                if ((boolean) value == mWaterEmpty.getActiveLevel()) {
                    setAlarm(7);
                } else {
                    resetAlarms(7);
                }
            } else if (source == mDetergentEmpty) {
                if ((boolean) value == mDetergentEmpty.getActiveLevel()) {
                    setAlarm(8);
                } else {
                    resetAlarms(8);
                }
            } else if (source == mWasteFull) {
                if ((boolean) value == mWasteFull.getActiveLevel()) {
                    setAlarm(9);
                } else resetAlarms(9);
            } else if (source == mFlooding) {
                if ((boolean) value == mFlooding.getActiveLevel()) {
                    setAlarm(12);
                } else {
                    resetAlarms(12);
                }
            } else if (source == mEthercatState) {
                if (getEthercatState() == org.renveno.ctrl.State.RUNNING) {
                    resetAlarms(23);
                } else{
                    setAlarm(23);
                }
            } else if (source == mOverflowVenturi) {
                if ((boolean) value) {
                    mOverflowVenturiActivatedTimestamp = System.currentTimeMillis();
                }else{
                    mOverflowVenturiActivatedTimestamp = 0;
                }
            } else if (source == mBarcodeReader) {
                log(mBarcodeReader.getName() + " readout: " + String.valueOf(value), Level.FINE);
            } else if (source == mSampleDetectionCounter) {
                if (isSampleWellDetectionStarted()) {
                    onSampleWellDetection();
                }
            } else if (source == mTableMotorZ) {
                // Any change of the Z motor stops sample well detection.
                stopSampleWellDetection();
            }
        } catch (Exception ex) {
            log(ex);
        }
    }

    class DeviceChecker extends Activity {

        /**
         * Runs outside the timer thread. Offline devices are pinged first, and the device check is
         * skipped once the controller stops or a stop is requested.
         */
        public Object run() throws BaseException {
            try {
                if (scControl.this.getState() == org.renveno.ctrl.State.COMMUNICATION_ERROR) {
                    scControl.this.pingOfflineDevices();
                }
                if (!scControl.this.getState().isStarted() || requestedStop()) {
                    return null;
                }
                scControl.this.checkDeviceState();
            } catch (Exception ex) {
                log(ex);
            }
            return null;
        }
    }

    DeviceChecker mDeviceChecker = new DeviceChecker();

    private void checkDeviceState() {
        //18: interlock alarm
        if (isStateInterlock() && hasAlarmActive(18)) {
            return;
        }
        boolean all_devices_ok = true;
        for (Device device : getDevices()) {
            //1: device communication alarm
            if (device.isOnline()) {
                resetAlarms(device, 1);
            } else {
                all_devices_ok = false;
                setAlarm(device, 1);
            }
        }

        // Leaving COMMUNICATION_ERROR or ALARM goes to READY only when no critical or fluid tank
        // alarm is active, unless critical alarms are allowed by prefs.
        if (all_devices_ok) {
            if (getState() == org.renveno.ctrl.State.COMMUNICATION_ERROR || getState() == org.renveno.ctrl.State.ALARM) {
                if (!getPrefs().allow_critical_alarms) {
                    for (int alm : mCriticalAlarms) {
                        if (hasAlarmActive(alm)) {
                            setState(org.renveno.ctrl.State.ALARM, "Alarm - " + getAlarmDesc(alm));
                            return;
                        }
                    }
                    for (int alm : mFluidTankAlarms) {
                        if (hasAlarmActive(alm)) {
                            setState(org.renveno.ctrl.State.ALARM, "Alarm - " + getAlarmDesc(alm));
                            return;
                        }
                    }
                }
                setState(org.renveno.ctrl.State.READY);
                updateBeamMarkOverlay();
                updateROIOverlay();
            }
        } else if (getState() == org.renveno.ctrl.State.READY || getState() == org.renveno.ctrl.State.ALARM) {
            setState(org.renveno.ctrl.State.COMMUNICATION_ERROR);
        }
    }

    boolean flag = true;
    private org.renveno.ctrl.State mPLCState = org.renveno.ctrl.State.UNKNOWN;
    private Integer mStatusExposureTemperatureThermostat = null;
    private Integer mStatusStorageTemperatureThermostat = null;

    private int mCounterPlateDetectorParked = 0;

    @Override
    protected void onTimer() throws ThreadInterruptedException {
        org.renveno.ctrl.State plc_state = getPLCState();
        // PLC state is logged and alarm 5 is updated only on a transition, not on every tick.
        if (plc_state != mPLCState) {
            mPLCState = plc_state;
            log("PLC State: " + mPLCState.getName());
            if (plc_state == org.renveno.ctrl.State.RUNNING) {
                resetAlarms(5);
            } else {
                setAlarm(5);
            }
        }

        // Only inputs are polled. Outputs keep the values last written.
        for (Device dev : mTwincatIO.getChildren()) {
            if (dev instanceof IO.DigitalInput || dev instanceof IO.AnalogInput) {
                dev.tryUpdate();
            }
        }
        for (Device dev : mTwincatPLC.getChildren()) {
            if (dev instanceof IO.DigitalInput || dev instanceof IO.AnalogInput) {
                dev.tryUpdate();
            }
        }

        checkPlateLoadingState();

        if (mPlateInterlock.isActive() && mPlateInterlock.isInterlocked()) {
            setAlarm(18);
        } else {
            resetAlarms(18);
        }

        // The pump interlock is cleared automatically on every tick, and a failed clear is
        // ignored. Alarm 20 is reset on the first tick after the interlock is no longer active.
        if (mPumpsInterlock.isActive() && mPumpsInterlock.isInterlocked()) {
            setAlarm(20);
            try {
                mPumpsInterlock.safeClearInterlock();
            } catch (BaseException ex) {
            }
        } else {
            resetAlarms(20);
        }

        try {
            if (mPodNotInPlace != null) {
                if (mPodNotInPlace.isActive()) {
                    setAlarm(22);
                } else {
                    resetAlarms(22);
                }
            }
        } catch (org.renveno.ctrl.Device.DeviceException ex) {
        }

        checkVacuumSwitchAlarms();

        // The previous thermostat status is passed back in, so it persists across ticks.
        mStatusExposureTemperatureThermostat = checkThermostatState(mThermostatExposureTemperature, mStatusExposureTemperatureThermostat, isExposureTemperatureThermostatConfigured());
        mStatusStorageTemperatureThermostat = checkThermostatState(mThermostatStorageTemperature, mStatusStorageTemperatureThermostat, isStorageTemperatureThermostatConfigured());

        //Check the main alarms
        switch (getState().getID()) {
            // For state IDs 106, 108 and 110 the critical alarms are checked on every tick. For
            // IDs 201 and 202 the device check runs in the background, and only one runs at a
            // time.
            case 106:
            case 108:
            case 110: {
                checkCriticalAlarms();
            }

            break;
            case 201:
            case 202:
                //Check devices state
                if (!mDeviceChecker.isRunning()) {
                    mDeviceChecker.start("Device checker");
                }
                break;
            default:
                break;
        }

        // Non-critical devices only get a per-device alarm 1. Their connectivity never changes the
        // controller state.
        for (Device device : getNonCriticalDevices()) {
            if (device.isOnline()) {
                resetAlarms(device, 1);
            } else {
                setAlarm(device, 1);
            }
        }

        if (mCounterBeamLocation > 0) {
            mCounterBeamLocation--;
            if (mCounterBeamLocation == 0) {
                setCurrentLiquidPosition(null);
            }
        }

        //Alarm 19 only after two timer cycles in a row disagree
        if (!isSinglePlate()) {
            try {
                mPlateTable.update();
                if (isPlateClearedForCleaning() == isPlateDetectorParked()) {
                    resetAlarms(19);
                    mCounterPlateDetectorParked = 0;
                } else if (++mCounterPlateDetectorParked > 1) {
                    setAlarm(19);
                }
            } catch (ThreadInterruptedException ex) {
                // Interruption is rethrown so the timer can stop. Other plate table errors are
                // only logged.
                throw ex;
            } catch (BaseException ex) {
                log(ex);
            }
        }
    }

    @Override
    protected void stopTimer() {
        super.stopTimer();
        // Stops the device checker so it does not keep pinging after the timer is gone.
        mDeviceChecker.stop();
    }


    protected String getImageHistoryPath(){
        return getImagePath() + File.separator + "history";
    }
    protected String getBackgroundFilename() {
        return getImagePath() + File.separator + "background.png";
    }

    protected String getBackgroundHistoryFilename() {
        // The timestamp has second resolution, so two saves within the same second produce the
        // same file name.
        return (getImageHistoryPath() + File.separator + "background_" + DataTools.getCurTimeStr("yyyyMMdd_HHmmss") + ".png");
    }

    @Override
    protected void onStateChanged(org.renveno.ctrl.State state, org.renveno.ctrl.State former_state, String status) {
        try {
            state.getID();
            // On multi-plate models the cover is unlocked only in LOADING. Any other started state
            // relocks it.
            if (!isSinglePlate() && state.isStarted()) {
                mCoverUnlock.setActive(state == org.renveno.ctrl.State.LOADING);
            }
        } catch (BaseException ex) {
            log(ex);
        }
    }

    protected static final String STATUS_REGULATING = "Fixed liquid position";
    protected static final String STATUS_LOADED = "Loaded";
    protected static final String STATUS_CLEANED = "Cleaned";
    protected static final String STATUS_LOCKOUT = "Lockout";
    protected static final String STATUS_INIT_SCRIPT = "Initializing Hardware";
    protected static final String STATUS_RESET_SCRIPT = "Resetting";
    protected static final String STATUS_PUSH_SCRIPT = "Pushing";
    protected static final String STATUS_PULL_SCRIPT = "Pushing";
    protected static final String STATUS_FILL_SCRIPT = "Filling";
    protected static final String STATUS_RECUPERATE_SCRIPT = "Recuperating";
    protected static final String STATUS_FLOW_SCRIPT = "Flowing";
    protected static final String STATUS_CLEAN_SCRIPT = "Cleaning";
    protected static final String STATUS_CALIBRATE_SEU_SCRIPT = "Calibrating";
    protected static final String STATUS_TRANSFER_SCRIPT = "Pipetting";
    protected static final String STATUS_MIX_SCRIPT = "Mixing";
    protected static final String STATUS_CONCENTRATION_SCRIPT = "Measuring Concentration";
    protected static final String STATUS_AUTO_FOCUSING = "Auto Focusing";
    protected static final String STATUS_AUTO_SETTING_LIGHT = "Auto Setting Light";

    @Override
    public synchronized void setStatus(String status) {
        // Only the default READY status is rewritten. The priority is loaded, then cleaned, then
        // lockout. Regulating is appended, for example "Loaded - Fixed liquid position".
        if (status.equals(getDefaultStatus(org.renveno.ctrl.State.READY))) {
            if (isSampleLoaded()) {
                status = STATUS_LOADED;
            } else if (isCleaned()) {
                status = STATUS_CLEANED;
            } else if (getLocalLockout()) {
                status = STATUS_LOCKOUT;
            }
            if (isRegulatingLiquidPosition()) {
                status = status + " - " + STATUS_REGULATING;
            }
        }
        super.setStatus(status);
    }

    private boolean isExecutingStartupScript() {
        // Startup scripts are recognized only by the script file name suffix.
        return isScriptRunning() && (getScriptName().endsWith("reset.py") || getScriptName().endsWith("init.py"));
    }

    /**
     * Returns false when an active fluid tank alarm has put the controller into ALARM.
     */
    private boolean checkFluidTankAlarms() {
        if (!getPrefs().allow_critical_alarms) {
            for (int alm : mFluidTankAlarms) {
                if (hasAlarmActive(alm)) {
                    setState(org.renveno.ctrl.State.ALARM, "Alarm - " + getAlarmDesc(alm));
                    return false;
                }
            }
        }
        return true;
    }

    private boolean checkCriticalAlarms() {
        // The interlock takes precedence over all other alarms and is checked even when critical
        // alarms are allowed.
        if (hasAlarmActive(18)) {
            setStateInterlock();
            return false;
        }
        if (!getPrefs().allow_critical_alarms) {
            for (int alm : mCriticalAlarms) {
                if (hasAlarmActive(alm)) {
                    //12: flooding, 14: vacuum error, 2: cover open
                    if (alm == 12 || alm == 14) {
                        try {
                            abort(this);
                        } catch (Exception ex) {
                        }
                        try {
                            //Move system to default position
                            movePlateDefault();
                        } catch (Exception ex) {
                        }
                    } else if (alm == 2 && isExecutingStartupScript()) {
                        continue;
                    }
                    setState(org.renveno.ctrl.State.ALARM, "Alarm - " + getAlarmDesc(alm));
                    return false;
                }
            }
        }
        return true;
    }

    private void setStateFault(String msg) {
        // The abort is attempted before entering FAULT, and its failure does not prevent the state
        // change.
        try {
            abort(this);
        } catch (Exception ex) {
        }
        if (msg != null) {
            setState(org.renveno.ctrl.State.FAULT, "Fault - " + msg);
        } else {
            setState(org.renveno.ctrl.State.FAULT);
        }
    }

    private void setStateInterlock() {
        setState(org.renveno.ctrl.State.ALARM, getAlarmDesc(18));
    }

    public boolean isStateInterlock() {
        // The interlock state is recognized by its status text. Any later status change ends it as
        // far as this check is concerned.
        return getState() == org.renveno.ctrl.State.ALARM && getAlarmDesc(18).equals(getStatus());
    }

    private boolean bSampleLoaded = false;

    private boolean bFlowedAll = false;

    private Double mLoadedSampleVolume = null;
    private scDevPlateTable.Well mLoadedWell = null;
    private scPrefs.ViscosityLevel mLoadedViscosity = null;

    protected boolean isSampleLoaded() {
        return getLoadedSampleVolume() != null;
    }

    private void assertSampleLoaded() throws org.renveno.ctrl.State.StateException {
        if (!isSampleLoaded()) {
            throw new org.renveno.ctrl.State.StateException("No sample loaded");
        }
    }

    private void assertNoSampleLoaded() throws org.renveno.ctrl.State.StateException {
        if (isSampleLoaded()) {
            throw new org.renveno.ctrl.State.StateException("There is a loaded sample");
        }
    }

    /**
     * While loading is in progress the volume is already set but reported as null, so
     * isSampleLoaded stays false until onSampleLoaded.
     */
    private Double getLoadedSampleVolume() {
        if (!bSampleLoaded) {
            return null;
        }
        return mLoadedSampleVolume;
    }

    /**
     * Starting a load clears both the loaded and the flowed-all flags, and records the viscosity
     * level in effect at that moment.
     */
    private void onStartedSampleLoading(double volume, scDevPlateTable.Well well) {
        bSampleLoaded = false;

        bFlowedAll = false;

        mLoadedSampleVolume = volume;
        mLoadedWell = well;
        mLoadedViscosity = getViscosityLevel();
    }

    private void onSampleLoaded() {
        bSampleLoaded = true;

        bFlowedAll = false;
    }

    private void onSampleUnloaded() {
        bSampleLoaded = false;

        mLoadedSampleVolume = null;
        mLoadedWell = null;
        mLoadedViscosity = null;
    }

    private void assertNotFlowedAll() throws org.renveno.ctrl.State.StateException {
        if (bFlowedAll) {
            throw new org.renveno.ctrl.State.StateException("Already flowed sample");
        }
    }

    private void onFlowedAll() {
        bFlowedAll = true;
    }

    private boolean bCleaned = false;
    private boolean bCleanStarted = false;

    protected boolean isCleaned() {
        return bCleaned;
    }

    private void assertCleaned() throws org.renveno.ctrl.State.StateException {
        if (!isCleaned()) {
            throw new org.renveno.ctrl.State.StateException("Sample path must be cleaned");
        }
    }


    public static final String HARDWARE_STATUS_OK = "OK";
    public static final String HARDWARE_STATUS_UNKNOWN = "Unknown";
}
