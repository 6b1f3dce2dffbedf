package org.renveno.bssc;
import java.awt.image.BufferedImage;
import java.util.logging.Level;

import org.renveno.BaseException;
import org.renveno.ctrl.Device;
import org.renveno.ctrl.IO;
import org.renveno.ctrl.Interlock;
import org.renveno.ctrl.Motor;
import org.renveno.ctrl.ReadMode;
import org.renveno.ctrl.Scan;
import org.renveno.ctrl.SerialReader;
import org.renveno.data.DataTools;
import org.renveno.dev.tecan.TecanPeristalticPump;
import org.renveno.dev.tecan.TecanSyringe;
import org.renveno.imaging.ImageViewer;
import org.renveno.imaging.ROI;
import org.renveno.math.ArrayFunctions;
import org.renveno.task.Invoker;
import org.renveno.task.Lock;

//
// scControl
//
public class scControl extends org.renveno.ctrl.Controller implements ImageViewer.ImageViewerListener
{	
    //
    // devices
    //
    
    protected TecanSyringe mSyringe = null;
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
    protected IO.DigitalInput mOverlapSensor = null;
    protected scDevPlate[] mPlates = null;
    protected scDevPlateTable mPlateTable = null;
    protected scDevSamplePath mSamplePath = null;
    protected scDevCeaningStation mCeaningStation = null;
    protected SerialReader mBarcodeReader = null;
    protected IO.DigitalOutput mBarcodeTrigger = null;
    private Interlock mPlateInterlock = null;
    private scLiquidPositionPID mLiquidPositionPID = null;
    
    private scServer mServer = new scServer();
    protected ImageViewer mImageViewer = null;
    
    // image processing
    protected final scFluidDetection mFluidDetection = new scFluidDetection();
    
	// --------------------------------------------------------------------------------------------
    
    private boolean mSoftwareResetAfterInit = false;
    
    //
    // fluid detection
    //
    
    private final Lock mAbortLock = new Lock();

    protected enum FluidDetectionState { off, flow, stat, drying, remote}
    
    /**
     * Null until a detection state is first set, so checks against flow are false before then.
     */
    private FluidDetectionState mFluidDetectionState = null;
    
    private boolean mTaskInterruptedByLiquidDetection = false;
    
    //--------------------------------------------------------------------
	// image processing
	//--------------------------------------------------------------------
    
	private final Object overlay_manager_lock = new Object();
    
    // logs exported write command together with its origin
    protected void logExportedWriteCommand(Object origin, String log)
    {
        // Server and viewer origins get a prefix at WARNING. This controller's own calls log at
        // INFO without a prefix. Any other origin logs at WARNING without a prefix.
        String prefix = "";
        Level level;
        if (origin == mServer) {
            prefix = "Remote command: ";
            level = Level.WARNING;
        } else if (origin == getViewer()) {
            prefix = "Manual command: ";
            level = Level.WARNING;
        } else if (origin == this) {
            level = Level.INFO;
        } else {
            level = Level.WARNING;
        }
        log(origin, prefix + log, level);
    }
    
    @Override
    protected void onTaskStarted(String name)
    {
        // Every task starts with the liquid-detection interruption flag cleared.
        mTaskInterruptedByLiquidDetection = false;
    }
    
    @Override
    // called when a task ends (either with normal termination
    // or cancelation) 
    protected void onTaskEnded(String name, Object output, BaseException ex)
    {
        // Output that is null or empty counts as a cancelation, so a task that ends without an
        // exception but returns an empty string is handled as canceled, not as concluded.
        boolean task_canceled = output == null || String.valueOf(output).length() == 0;
        boolean task_exception = ex != null;
        boolean task_concluded_ok = !task_exception && !task_canceled;
        // Tasks without flag 2 count as remote; their output is never shown here, even when they
        // conclude normally.
        boolean remote = !hasTaskFlag(2L);
        boolean display_task_output = task_concluded_ok && !remote;

        //
        // stop sample well detection
        //
        stopSampleWellDetection();
        
        //
        // handle task
        //
        if (name.endsWith("clean.py")) {
            
            if (task_exception) {
                //
                // cleanup error: assume system status is wrong by default
                //
            
                try {
                    // Abort runs only while mAbortLock is free. Abort errors are logged and not
                    // rethrown, so the output message and the tank alarm check still run.
                    if (mAbortLock.isFree()) {
                        abort(this);
                    }
                } catch (Exception e) {
                    log(e);
                }
            } else if (!task_canceled) {
                onCleaned();
            }
            
            if (display_task_output) {
                showTaskOutputMessage(String.valueOf(output));
            }
            
            if (getState() == org.renveno.ctrl.State.READY) {
                // check fluid tank alarms
                checkFluidTankAlarms();
            }
            
        } else if (name.endsWith("init.py")) {
            
            // software reset after init
            // must be checked also in case of exception
            if (mSoftwareResetAfterInit) {
                // Cleared before the exception check, so a failed init does not leave the reset
                // pending for the next init.
                mSoftwareResetAfterInit = false; 
                if (!task_exception) {
                    Runnable task = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                reset(scControl.this);
                            } catch (Exception ex) {
                            }
                        }
                    };
                    // The reset runs synchronously, and its exceptions are dropped so they cannot
                    // escape the task-end handler.
                    Invoker.Invoke(task, Invoker.Mode.sync);
                }
            }
            
        } else if (name.endsWith("fill.py")) {
            
            // Only flow is switched to stat; any other detection state is left as it is.
            if (mFluidDetectionState == FluidDetectionState.flow) {
                // stop liquid detection (auto mode)
                setFluidDetectionState(FluidDetectionState.stat);
            }
            
            if (task_exception) {
                // On a load error the sample is marked unloaded first, then the system is aborted.
                onSampleUnloaded();
                //
                // load error: assume system status is wrong by default
                //
                try {
                    if (mAbortLock.isFree()) {
                        abort(this);
                    }
                } catch (Exception e) {
                    log(e);
                }
            } else if (!task_canceled) {
                onSampleLoaded();
            }
            
            if (display_task_output) {
                showTaskOutputMessage(String.valueOf(output));
            }    
            
        } else if (name.endsWith("flow.py")) { 
            
            if (mFluidDetectionState == FluidDetectionState.flow) {
                // stop liquid detection (auto mode)
                setFluidDetectionState(FluidDetectionState.stat);
            }
            
            if (display_task_output) {
                showTaskOutputMessage(String.valueOf(output));
            }

        } else if (name.endsWith("calibrate.py")) { 
            
            if (task_concluded_ok) {
                onCleaned();
            }
            
            if (display_task_output) {
                showTaskOutputMessage(String.valueOf(output));
            }
            
        } else if (name.endsWith("transfer.py") || name.endsWith("recuperate.py") || name.endsWith("mix.py")) {
            if (display_task_output) {
                // Option 0 is the first button. The chained-task request must come before clean()
                // so the cleaning runs as a follow-up to this task.
                if (showOptionBox("Task Message", "Sample " + (name.endsWith("recuperate.py") ? "recuperated" : "tranfered") + ". Clean the system?", 0) == 0) {
                    requestChainedTask();
                    try {
                        clean(this, -1, -1, -1);
                    } catch (Exception e) {
                        log(e);
                    }
                }
            }       
        }
    }

	// --------------------------------------------------------------------------------------------
	//
	// image processing helpers
	//
	
	org.renveno.ctrl.Readable mContrastMeasure = new org.renveno.ctrl.Readable() {
            // Throws instead of returning a value, so a scan that uses this readable stops when no
            // image or contrast is available.
            @Override
            public double getValue(ReadMode mode) throws BaseException {
                if (mFluidDetection == null) {
                    throw new BaseException("Image processing object disposed");
                }

                if (mImageViewer == null) {
                    throw new BaseException("Image viewer initialization error");
                }

                BufferedImage img = mImageViewer.getCurrentImage();

                Double contrast = mFluidDetection.getContrastValue(img);
                if (contrast == null) {
                    throw new BaseException("Error processing image");
                }

                return contrast;
            }
        };
	
	/**
	 * Returns true or throws; it never returns false.
	 */
	private boolean autoSetLight() throws BaseException
	{
            double light_level = mLightLevel.getValue(ReadMode.DEVICE);
            double min_position = mLightLevel.getMinValue();
            double max_position = mLightLevel.getMaxValue();
            int steps = 100;

            try {

                // Steps the light output from its minimum to its maximum in 100 steps, reading the
                // image contrast at each step.
                double[][] scan_data = Scan.doScan(mLightLevel, min_position, max_position, 
                        steps, 40, new org.renveno.ctrl.Readable[] { mContrastMeasure }, false);

                double[] buffer = DataTools.getColumn(scan_data, Scan.INDEX_FIRST_READABLE);

                double threshold = 2;
                // A 3-point weighted moving average smooths the contrast curve before the maximum
                // is taken.
                double[] filtered_buffer = ArrayFunctions.filterWeightedCentralMovingAverage(buffer, 3);

                double max = ArrayFunctions.getMaxIndex(filtered_buffer);

                light_level = max;
                mSamplePath.configLightDefault(light_level);
                return true;
            } 
            finally {
                try {
                    // The light level is restored whether or not the scan succeeded. Restore
                    // errors are reported without masking the scan's result.
                    mSamplePath.restoreLightLevel();
                } catch (Exception e) {
                    this.onException(e, false, false);
                }
            }
	}
	
	private boolean autoFocus() throws BaseException
	{	    	    
	    double focus_position = mFocusMotor.getPosition();
	    double min_position = mFocusMotor.getMinPosition();
	    double max_position = mFocusMotor.getMaxPosition();
            int SCAN_STEPS = 25;

	    try {	        
	        
            // The focus motor is referenced before scanning, so the scan positions are relative to
            // a fresh reference.
            mFocusMotor.reference();

	        double[][] scan_data = Scan.doScan(mFocusMotor, min_position, max_position, 
	                SCAN_STEPS, 0, new org.renveno.ctrl.Readable[] { mContrastMeasure }, false);
	        
	        double[] buffer = DataTools.getColumn(scan_data, Scan.INDEX_FIRST_READABLE);
	        
	        double threshold = 2;
	        double[] filtered_buffer = ArrayFunctions.filterWeightedCentralMovingAverage(buffer, 3);
	        // Peaks must be at least SCAN_STEPS / 4 samples apart: 25 / 4 = 6 in integer division.
	        int[] peaks = ArrayFunctions.getMaxPeaks(filtered_buffer, threshold, SCAN_STEPS / 4);
	        
	        // With fewer than two peaks the stored focus configuration is left unchanged. The
	        // finally block still restores the focus position.
	        if (peaks.length < 2) {
	            return false;
	        }
	        
	        // The two peaks are ordered by scan index, so for peaks at indices 18 and 5 the near
	        // focus comes from index 5. The stored values are motor positions read from the scan
	        // rows, not indices.
	        int near_index = Math.min(peaks[0], peaks[1]);
	        int far_index = Math.max(peaks[0], peaks[1]);
	        
            double near_focus = Double.valueOf(scan_data[near_index][Scan.INDEX_SCANNABLE]);
            double far_focus = Double.valueOf(scan_data[far_index][Scan.INDEX_SCANNABLE]);
                                    
            // set middle point focus
            focus_position = (near_focus + far_focus) / 2.0;

            // save values in configuration
            mSamplePath.configFocus(near_focus, far_focus);
            
            return true;
            
	    } finally {

            try {
                // Runs on success, on failure and on exception. Its own errors go to onException
                // so they do not replace the scan's exception.
                mSamplePath.restoreFocusPosition(false);
            } catch (Exception e) {
                this.onException(e, false, false);
            }
	    }
	}

	private boolean detectCapillary() throws BaseException
	{
		// Detection and the ROI change happen under overlay_manager_lock, so no other holder of
		// the lock sees a half-updated overlay.
		synchronized (overlay_manager_lock) {
			
			if (mFluidDetection == null) {
				throw new BaseException("Image processing object disposed");
			}
			
			if (mImageViewer == null) {
				throw new BaseException("Image viewer initialization error");
			}
						
			BufferedImage img = mImageViewer.getCurrentImage();
			
			ROI roi = mFluidDetection.detectCapillary(img);			
			if (roi == null) {
				// When no capillary is found, the ROI is replaced by an empty one rather than
				// keeping the previous ROI.
				changeROI(new ROI());
				return false;
			}
	
			changeROI(roi);
			return true;
		}
	}

    // --------------------------------------------------------------------------------------------
    //
    // protected functions (functions that can be used by subclasses)
    //
    
    synchronized void safeClearInterlock(Object origin)
    {
        logExportedWriteCommand(origin, "Safe clear interlock");
        try {
            // Interlock errors are only logged; listeners are notified in either case.
            mPlateInterlock.safeClearInterlock();
        } catch (Exception ex) {
            log(ex);
        }
        notifyListeners();
    }
    
    synchronized void safeMoveTableDown(Object origin) throws BaseException
    {
        logExportedWriteCommand(origin, "Safe move table down");
        // move the motor down and wait
        mTableMotorZ.reference();
        mTableMotorZ.move(mPlateTable.getClearZPosition(), true);
        notifyListeners();
    }
    
    protected boolean isRegulatingLiquidPosition()
    {
        return mLiquidPositionPID.isStarted();
    }
    
    protected void startRegulateLiquidPosition()
    {
        // With a NaN setpoint regulation is not started, but the default status is still refreshed
        // when the state is READY.
        double setpoint = mLiquidPositionPID.getRegulatedPositionPixels();

        if (!Double.isNaN(setpoint)) {
            mLiquidPositionPID.start();
            mLiquidPositionPID.setSetpoint(setpoint);
            log("Started liquid position regulation: setpoint = " + setpoint);
        }
        
        if (getState() == org.renveno.ctrl.State.READY) {
            setDefaultStatus();
        }
    }
    
    protected void stopRegulateLiquidPosition()
    {
        // Stopping only when started keeps repeated calls from logging or stopping twice.
        if (mLiquidPositionPID.isStarted()) {
            mLiquidPositionPID.stop();
            log("Stopped liquid position regulation");
        }
        
        if (getState() == org.renveno.ctrl.State.READY) {
            setDefaultStatus();
        }
    }
    
    public void onExposureCellFilled()
    {   
        log("onExposureCellFilled");
        
        // switch fluid detection to remote
        setFluidDetectionState(FluidDetectionState.remote);
        // The liquid position becomes a single-element array holding the beam end.
        setCurrentLiquidPosition(new int[] {getBeamEnd()});
        processLiquidPosition();
    }
    
    public void stopAllDevices() throws BaseException 
    {
        // Each device is stopped independently; one failure does not skip the others. Failed
        // device names collect here, separated by spaces, and are reported in one exception at the
        // end.
        String excep_devices = "";
        
        // stop table motors
        try {
            mTableMotorX.stop();
        } catch (Exception ex) {
            excep_devices += mTableMotorX.getName() + " ";
        }
        
        try {
            mTableMotorY.stop();
        } catch (Exception ex) {
            excep_devices += mTableMotorY.getName() + " ";
        }
        
        try {
            mTableMotorZ.stop();
        } catch (Exception ex) {
            excep_devices += mTableMotorZ.getName() + " ";
        }
        
        // stop cleaning station
        if (!isSinglePlate()) {
            if (!isCoverOpen()) {
                
                try {
                    mCeaningStation.park();
                } catch (Exception ex) {
                    excep_devices += mCeaningStation.getName() + " ";
                }
            } else {
                try {
                    mCeaningStation.setTopPistonPosition(scDevCeaningStation.PistonPosition.down);
                } catch (Exception ex) {
                    excep_devices += mCeaningStation.getName() + " ";
                }
            }
        }
        
        // stop detergent pump
        try {
            mDetergentPump.write(false);
        } catch (Exception ex) {
            excep_devices += mDetergentPump.getName() + " ";
        }
        
        // stop water pump
        try {
            mWaterPump.write(false);
        } catch (Exception ex) {
            excep_devices += mWaterPump.getName() + " ";
        }
        
        try {
            mCleanVenturi.setActive(false);
        } catch (Exception ex) {
            excep_devices += mCleanVenturi.getName() + " ";
        }
        
        try {
            mOverflowVenturi.setActive(false);
        } catch (Exception ex) {
            excep_devices += mOverflowVenturi.getName() + " ";
        }
        try {
            mDryValve.setActive(false);
        } catch (Exception ex) {
            excep_devices += mDryValve.getName() + " ";
        }
        
        // stop syringe
        try {
            mSyringe.stop();
        } catch (Exception ex) {
            excep_devices += mSyringe.getName() + " ";
        }
        
        // Cached variables are reset even when some devices failed to stop.
        resetCachedVariables();
        
        if (excep_devices.length() > 0) {
            throw new BaseException("Exception stopping devices: " + excep_devices);
        }
    }
    
	// --------------------------------------------------------------------------------------------
	//
	// properties ctrl to device redirection
	//

	// default timeout
	private final int TIMEOUT_DEFAULT = 100 * 100;
	
    private void logReadProperty(String msg, Object value, ReadMode mode)
    {
        // Device reads log at FINER; any other read mode is marked "(cached)" and drops to FINEST.
        Level level = Level.FINER;
        if (value != null) {
            msg += " = " + value.toString();
        }
        if (mode != ReadMode.DEVICE) {
            msg += " (cached)";
            level = Level.FINEST;
        }
        this.log(msg, level);
    }
    
    private void logWriteProperty(String msg)
    {
        this.log(msg);
    }

    /**
     * Sets the communication error state and runs the device check, then rethrows the same
     * exception, so callers always see the original failure.
     */
    private void onCommunicationFailureException(BaseException ex) throws BaseException
    {
        setState(org.renveno.ctrl.State.COMMUNICATION_ERROR);
        checkDeviceState();
        throw ex;
    }

    public boolean isTwincatConfigured() 
    {
        return getConfig().twincat.enabled;
    }
    
    public boolean isModbusConfigured() 
    {
        return getConfig().modbus.enabled;
    }
    
    public boolean isTecanConfigured() 
    {
        // A null or empty port name both mean "not configured".
        if (getConfig().serial.tecan_portname == null) {
            return false;
        }
        
        return getConfig().serial.tecan_portname.length() > 0;
    }
    
    public boolean isExposureTemperatureThermostatConfigured() 
    {
        if (getConfig().serial.julabo_seu_portname == null) {
            return false;
        }
        
        return getConfig().serial.julabo_seu_portname.length() > 0;
    }
    
    public void assertExposureTemperatureThermostatConfigured() throws BaseException
    {
        if (!isExposureTemperatureThermostatConfigured()) {
            throw new BaseException("Exposure temperature thermostat is not configured");
        }
    }
    
    public boolean isStorageTemperatureThermostatConfigured() 
    {
        if (getConfig().serial.julabo_sample_portname == null) {
            return false;
        }
        
        return getConfig().serial.julabo_sample_portname.length() > 0;
    }
    
    public void assertStorageTemperatureThermostatConfigured() throws BaseException
    {
        if (!isStorageTemperatureThermostatConfigured()) {
            throw new BaseException("Storage temperature thermostat is not configured");
        }
    }
        
    public boolean isBarcodeReaderConfigured() 
    {
        // A single-plate system never has a barcode reader, whatever port name is configured.
        if (isSinglePlate()) {
            return false;
        }
        
        if (getConfig().serial.barcode_reader_portname == null) {
            return false;
        }
        
        return getConfig().serial.barcode_reader_portname.length() > 0;
    }
    
    public void assertBarcodeReaderConfigured() throws BaseException
    {
        if (!isBarcodeReaderConfigured()) {
            throw new BaseException("Barcode reader is not configured");
        }
    }
    
    public boolean isSpectrometerConfigured() 
    {
        if (getConfig().spetrometer_address == null) {
            return false;
        }
        
        return getConfig().spetrometer_address.length() > 0;
    }
    
    public void assertSpectrometerConfigured() throws BaseException
    {
        if (!isSpectrometerConfigured()) {
            throw new BaseException("Spectrometer is not configured");
        }
    }
    
    // supports sample well check (alidum device)
    public boolean isSampleWellDetectionConfigured()
    {
        return isAdsIndexConfigured(getConfig().twincat.sample_detection_counter);
    }
    
    public void assertSampleWellDetectionConfigured() throws BaseException
    {
        if (!isSampleWellDetectionConfigured()) {
            throw new BaseException("Alidum device is not configured");
        }
    }
    
    public boolean isWaterLevelConfigured()
    {
        return isAdsIndexConfigured(getConfig().twincat.water_level);
    }
    
    public boolean isDetergentConfigured()
    {
        return isAdsIndexConfigured(getConfig().twincat.detergent_level);
    }

    public boolean isWasteLevelConfigured()
    {
        return isAdsIndexConfigured(getConfig().twincat.waste_level);
    }

    public void saveSnapshot(String filename, String format) throws BaseException
    {
        log("Save snapshot to " + filename);
        if (mImageViewer == null) {
            throw new BaseException("Image viewer initialization error");
        }
        if (mImageViewer.isDisabled()) {
            throw new BaseException("Imaging disabled");
        }
                
        if (format == null) {
            mImageViewer.saveCurrentImage(filename);
        } else {
            mImageViewer.saveCurrentImage(filename, format);
        }
    }
    
    public void saveAnimation(int number_of_images, int interval, String folder, String prefix, String format) throws BaseException
    {
        log("Save animation");
        if (mImageViewer == null) {
            throw new BaseException("Image viewer initialization error");
        }
        if (mImageViewer.isDisabled()) {
            throw new BaseException("Imaging disabled");
        }
        
        mImageViewer.saveAnimation(number_of_images, interval, folder, prefix, format);
    }
    
    public boolean isSavingAnimation()
    {
        if (mImageViewer == null) {
            return false;
        }
        
        return mImageViewer.isSavingAnimation();
    }
    
    public String getConfigEntry(String device_name, String name) throws BaseException
    {
    	Device device = Device.getByName(device_name);

    	String ret = "";
    	try
    	{
    		// If the lookup throws, the finally block still logs, with an empty value.
    		ret = device.getConfigEntry(name).toString();
    	}
    	finally
    	{
    		log("Get " + device_name + " config entry " + name + " = " + ret, Level.FINE);
    	}
    	return ret;
    }

    public void setConfigEntry(String device_name, String name, Object val) throws BaseException
    {
    	log("Set " + device_name + " config entry " + name + " = " + String.valueOf(val), Level.INFO);

    	Device device = Device.getByName(device_name);

    	String ret = "";
    	device.setConfigEntry(name, val);
    	device.saveConfig();
    }

    public boolean isReady(String device_name) throws BaseException
    {
    	Device device = Device.getByName(device_name);
    	
    	Boolean ret = null;
    	String msg = "";
    	try
    	{
    		// If isReady throws, the log shows an empty result and the exception propagates.
    		ret = device.isReady();
    		msg = String.valueOf(ret);
    	}
    	finally
    	{
    		log("Is " + device_name + " ready = " + msg, Level.FINE);
    	}
    	return ret;
    }

    public void waitReady(String device_name, int timeout) throws BaseException
    {
    	log("Wait " + device_name + " ready timeout= " + String.valueOf(timeout), Level.FINE);

    	Device device = Device.getByName(device_name);
    	// A timeout of zero or less skips waiting entirely; the device lookup still runs.
    	if (timeout > 0) {
    		device.waitReady(timeout);
    	}
    }

    public void waitEndOfMove(String motor_name, int timeout) throws BaseException
    {
    	log("Wait " + motor_name + " end of move timeout= " + String.valueOf(timeout), Level.FINE);

    	// Throws ClassCastException when the named device is not a Motor.
    	Motor device = (Motor) Device.getByName(motor_name);
    	if (timeout > 0) {
    		device.waitEndOfMove(timeout);
    	}
    }

    public void movePlateDefault() throws BaseException
    {
    	scDevPlateTable device = mPlateTable;

		try {
			logWriteProperty("Move plate table to default");
			assertDeviceAccessAllowed();
			device.moveDefaultPosition();
		} catch (Device.CommunicationFailureException ex) { 
			onCommunicationFailureException(ex);
		}
    }
    
    private String[] mPlateID = null;
    
    /**
     * Returned for force-enabled plates that have no scanned ID. hasValidPlateID treats it as
     * invalid, just like null.
     */
    public static final String FORDE_ENABLE_PLATE_ID = "Unknown";
    
    public boolean hasValidPlateID(int plate)
    {
        String id = getPlateID(plate);
        if (id == null || id.equals(FORDE_ENABLE_PLATE_ID)) {
            return false;
        }
        
        return true;
    }
    
    // returns plate support ID
    public String getPlateID(int plate)
    {
        // Returns null when barcode scanning is disabled, when no IDs are stored, or when the
        // plate index is out of range.
        if (isPlateBarcodeScanEnabled() && mPlateID != null && plate >= 0 && plate < mPlateID.length) {
            String ret = mPlateID[plate];
            if (ret == null && isPlateForceEnabled(plate)) {
                return FORDE_ENABLE_PLATE_ID;
            }
            return ret;
        }

        return null;
    }
    
    public void movePlateLoadPosition() throws BaseException
    {
    	scDevPlateTable device = mPlateTable;

		try {
			logWriteProperty("Move plate table to load position");
			assertDeviceAccessAllowed();
			// The stored plate IDs are cleared only after the move succeeds. The loading-state
			// check below runs only if no exception escaped.
			device.moveLoadPosition();
			// reset support codebar memory
			mPlateID = null;
		} catch (Device.CommunicationFailureException ex) { 
			onCommunicationFailureException(ex);
		}
		
		checkPlateLoadingState();
    }
    
    public void scanPlateOverlap() throws BaseException
    {
    	assertNotSinglePlate();
    	// The cast needs a 3d plate table; assertNotSinglePlate runs first.
    	scDevPlateTable.scDevPlateTable3d device = (scDevPlateTable.scDevPlateTable3d)mPlateTable;

		try {
			logWriteProperty("Scan plate overlap");
			assertDeviceAccessAllowed();
			// The cast needs a 3d plate table, and a barcode reader must be configured, before the
			// scan starts.
			device.scanPlateOverlap(mOverlapSensor);
		} catch (Device.CommunicationFailureException ex) { 
			onCommunicationFailureException(ex);
		}    	
    }
    
    public void scanSupportCodebars() throws BaseException
    {
    	assertNotSinglePlate();
    	assertBarcodeReaderConfigured();
    	scDevPlateTable.scDevPlateTable3d device = (scDevPlateTable.scDevPlateTable3d)mPlateTable;

		try {
			logWriteProperty("Scan support codebars");
			assertDeviceAccessAllowed();
			String[] ret = device.scanCodebar(mBarcodeReader, mBarcodeTrigger, scDevPlateTable.scDevPlateTable3d.CodebarScanType.SUPPORT);
			String log = "Scanned supports: ";
			// Each scanned code maps to the 1-based index of the plate whose code matches it, or
			// -1 when the code is null or matches no plate. The table is updated only for slots
			// whose plate ID changed.
			for (int i = 0; i < ret.length; i++) {
				
				int cur_plate_id = mPlateTable.getPlateID(i);
				int new_plate_id = -1;
                String code = ret[i];

				log += String.valueOf(ret[i]);
				if (i != ret.length - 1) {
					log += ",";
				}

				if (code != null) {
					for (int j = 0; j < mPlates.length; j++) {
						scDevPlate plate = mPlates[j];
						if (plate == null) {
							continue;
						}
						if (plate.getCode().equals(code)) {
							new_plate_id = j + 1;  // plate IDs start at 1
							break;
						}
					}
				}

				if (cur_plate_id != new_plate_id) {
					// plate changed
					mPlateTable.setPlateID(i, new_plate_id);
				} 
			}
			
			log(log);
		} catch (Device.CommunicationFailureException ex) { 
			onCommunicationFailureException(ex);
		}
    }
    
    /**
     * True once plate IDs are stored; moving to the load position clears them.
     */
    public boolean scannedPlateCodebars()
    {
        return mPlateID != null;
    }
}
