package org.renveno.bssc;
import java.util.logging.Level;

import org.renveno.BaseException;
import org.renveno.ctrl.Controller;
import org.renveno.ctrl.Device;
import org.renveno.ctrl.IO;
import org.renveno.ctrl.IO.DigitalInput;
import org.renveno.ctrl.IO.DigitalOutput;
import org.renveno.ctrl.Interlock;
import org.renveno.ctrl.Motor;
import org.renveno.ctrl.SerialPortDevice;
import org.renveno.ctrl.SerialReader;
import org.renveno.data.DataTools;
import org.renveno.data.IOTools;
import org.renveno.dev.ads.adsDev;
import org.renveno.dev.ads.adsIO.adsAI;
import org.renveno.dev.ads.adsIO.adsAO;
import org.renveno.dev.ads.adsIO.adsDI;
import org.renveno.dev.ads.adsIO.adsDO;
import org.renveno.dev.ads.ncMotor;
import org.renveno.dev.modbus.mbDev;
import org.renveno.dev.modbus.mbDevBeckhoff;
import org.renveno.dev.modbus.mbIO.mbMem;
import org.renveno.dev.modbus.mbMotor;
import org.renveno.dev.namur.Huber125w;
import org.renveno.dev.namur.JulaboCF31;
import org.renveno.dev.namur.SerialThermostat;
import org.renveno.dev.tecan.TecanMembranePump;
import org.renveno.dev.tecan.TecanPeristalticPump;
import org.renveno.dev.tecan.TecanSyringe;
import org.renveno.dev.tecan.TecanValve;
import org.renveno.imaging.ImageViewer;
import org.renveno.imaging.OverlayManager;
import org.renveno.net.Event;

/**
 * Controller for the instrument. It builds every device from the config and registers itself as a
 * listener on the table Z motor, the barcode reader and each Twincat IO and PLC child device.
 */
public class scControl extends Controller implements ImageViewer.ImageViewerListener {

    protected SerialPortDevice mSerialTecan = null;
    protected TecanSyringe mSyringe = null;
    protected TecanValve mCleaningValve = null;
    protected TecanMembranePump mMembranePump = null;
    protected TecanPeristalticPump mWaterPump = null;
    protected TecanPeristalticPump mDetergentPump = null;
    protected mbDev mModbusSlave = null;
    protected Motor mFocusMotor = null;
    protected adsDev mTwincatPLC = null;
    protected adsDev mTwincatIO = null;
    protected adsDev mTwincatNC = null;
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
    protected IO.AnalogInput mEthercatState = null;
    protected scDevSpectrometer mSpectrometer = null;
    private Interlock mPlateInterlock = null;
    private Interlock mPumpsInterlock = null;
    private scLiquidPositionPID mLiquidPositionPID = null;
    private scServer mServer = new scServer();
    protected ImageViewer mImageViewer = null;
    protected final scFluidDetection mFluidDetection = new scFluidDetection();
    protected OverlayManager mOverlayManager = null;
    protected boolean mLocalLockout = false;

    ImageViewerExporter mImageViewerExporter = new ImageViewerExporter();
    private int[] mCurLiquidPos = null;

    @Override
    protected void doInitialize() throws BaseException {
        // Cleared on every run so no liquid position from an earlier session survives a
        // re-initialization.
        mCurLiquidPos = null;
        mLocalLockout = false;
        scConfig cfg = getConfig();
        scPrefs prefs = getPrefs();

        startServer("BSSC", mServer);
        setRemoteInterface(getClass());

        // The alarm is raised only when the preferences allow critical alarms.
        if (prefs.allow_critical_alarms) {
            setAlarm(15);
        }

        disposeNonCriticalDevices();

        // Devices instantiation
        log("Device instantiation", Level.FINE);
        mSerialTecan = new SerialPortDevice("Tecan Serial", cfg.serial.tecan_portname, cfg.serial.baudrate);
        // A device is simulated either because the whole controller is simulated or because its
        // settings are missing. The warning is logged only in the second case, where real hardware
        // was expected.
        if (isSimulated() || !isTecanConfigured()) {
            if (!isSimulated())
                log(mSerialTecan.getName() + " is disabled", Level.WARNING);
            mSerialTecan.setSimulated(true);
        }
        // Serial traffic is logged only at FINE level. The Twincat devices below always get the
        // logger.
        if (getLogger().isLogLevelEnabled(Level.FINE))
            mSerialTecan.setLogger(getLogger());

        // If the thermostat fails to build, the field is nulled before rethrowing so that no
        // half-built instance is kept. Later code in this method can therefore assume both
        // thermostats are non-null.
        try {
            if (getThermostatType() == scConfig.ThermostatType.Julabo)
                mThermostatExposureTemperature = new JulaboCF31("Exposure Temperature", cfg.serial.julabo_seu_portname, 19200, 7, 1, cfg.serial.julabo_parity);
            else
                mThermostatExposureTemperature = new Huber125w("Exposure Temperature", cfg.serial.julabo_seu_portname);
            mThermostatExposureTemperature.setConfigPersisted(true);
            if (isSimulated() || !isExposureTemperatureThermostatConfigured()) {
                if (!isSimulated())
                    log(mThermostatExposureTemperature.getName() + " is disabled", Level.WARNING);
                mThermostatExposureTemperature.setSimulated(true);
            }
            if (getLogger().isLogLevelEnabled(Level.FINE))
                mThermostatExposureTemperature.setLogger(getLogger());
            mThermostatExposureTemperature.setAutoUpdate(5000);
        }
        catch (Device.DeviceInitializationException ex) {
            mThermostatExposureTemperature = null;
            throw ex;
        }

        try {
            if (getThermostatType() == scConfig.ThermostatType.Julabo)
                mThermostatStorageTemperature = new JulaboCF31("Storage Temperature", cfg.serial.julabo_sample_portname, 19200, 7, 1, cfg.serial.julabo_parity);
            else
                mThermostatStorageTemperature = new Huber125w("Storage Temperature", cfg.serial.julabo_sample_portname);
            mThermostatStorageTemperature.setConfigPersisted(true);
            if (isSimulated() || !isStorageTemperatureThermostatConfigured()) {
                if (!isSimulated())
                    log(mThermostatStorageTemperature.getName() + " is disabled", Level.WARNING);
                mThermostatStorageTemperature.setSimulated(true);
            }
            if (getLogger().isLogLevelEnabled(Level.FINE))
                mThermostatStorageTemperature.setLogger(getLogger());
            mThermostatStorageTemperature.setAutoUpdate(5000);
        }
        catch (Device.DeviceInitializationException ex) {
            mThermostatStorageTemperature = null;
            throw ex;
        }

        mSyringe = new TecanSyringe("Syringe", mSerialTecan, cfg.serial.add_syringe);
        mCleaningValve = new TecanValve("Cleaning Valve", mSerialTecan, cfg.serial.add_valve);
        // A bus address of 0 marks the valve or pump as absent, so it is simulated.
        if (cfg.serial.add_valve == 0)
            mCleaningValve.setSimulated(true);
        mMembranePump = new TecanMembranePump("Membrane Pump", mSyringe, 2, true);

        mWaterPump = new TecanPeristalticPump("Peristaltic Water Pump", mSerialTecan, cfg.serial.add_peristaltic_pump);
        if (cfg.serial.add_peristaltic_pump == 0)
            mWaterPump.setSimulated(true);

        mDetergentPump = new TecanPeristalticPump("Peristaltic Detergent Pump", mSerialTecan, cfg.serial.add_detergent_pump);
        if (cfg.serial.add_detergent_pump == 0)
            mDetergentPump.setSimulated(true);

        // Disposes the Modbus slave left from an earlier run before a new one takes the field.
        if (mModbusSlave != null) {
            mModbusSlave.dispose();
            mModbusSlave = null;
        }
        mModbusSlave = new mbDevBeckhoff("Beckhoff BC9120", cfg.modbus.ip);
        if (isSimulated() || !isModbusConfigured()) {
            if (!isSimulated())
                log("Modbus is disabled", Level.WARNING);
            mModbusSlave.setSimulated(true);
        }

        // All three ADS devices share one net id and differ only by port.
        mTwincatPLC = new adsDev("Twincat PLC", cfg.twincat.net_id, 801);
        mTwincatIO = new adsDev("Twincat IO", cfg.twincat.net_id, 300);
        mTwincatNC = new adsDev("Twincat NC", cfg.twincat.net_id, 500);
        if (isSimulated() || !isTwincatConfigured()) {
            if (!isSimulated())
                log("Twincat is disabled", Level.WARNING);
            mTwincatPLC.setSimulated(true);
            mTwincatIO.setSimulated(true);
            mTwincatNC.setSimulated(true);
        }
        mTwincatPLC.setLogger(getLogger());
        mTwincatIO.setLogger(getLogger());
        mTwincatNC.setLogger(getLogger());

        mCleanVenturi = new adsDO("Clean Venturi", getAdsDev(cfg.twincat.clean_venturi), getAdsIndex(cfg.twincat.clean_venturi));
        mCleanVenturi.setActiveLevel(true);
        mOverflowVenturi = new adsDO("Overflow Venturi", getAdsDev(cfg.twincat.overflow_venturi), getAdsIndex(cfg.twincat.overflow_venturi));
        mOverflowVenturi.setActiveLevel(true);
        mDryValve = new adsDO("Dry Valve", getAdsDev(cfg.twincat.dry_valve), getAdsIndex(cfg.twincat.dry_valve));

        mTableMotorX = new ncMotor("Table X", mTwincatNC, 1);
        mTableMotorY = new ncMotor("Table Y", mTwincatNC, 2);
        mTableMotorZ = new ncMotor("Table Z", mTwincatNC, 3);
        mTableMotorZ.addListener(this);

        // The focus motor and light come from Modbus when it is configured, and otherwise from NC
        // axis 4 and an ADS analog output. The scale and range set further down apply to either
        // variant.
        if (isModbusConfigured()) {
            mFocusMotor = new mbMotor("Focus", mModbusSlave, cfg.modbus.reg_focus_input, cfg.modbus.reg_focus_output);
            mLightLevel = new mbMem("Light", mModbusSlave, cfg.modbus.reg_light_output);
        }
        else {
            mFocusMotor = new ncMotor("Focus", mTwincatNC, 4);
            mLightLevel = new adsAO("Light", getAdsDev(cfg.twincat.light_level), getAdsIndex(cfg.twincat.light_level), 2);
        }
        mCoverOpen = new adsDI("Cover State", getAdsDev(cfg.twincat.cover_open), getAdsIndex(cfg.twincat.cover_open));
        mCoverOpen.setActiveLevel(false);
        mCollisionDetection = new adsDI("Collision Detection", getAdsDev(cfg.twincat.colision_detection), getAdsIndex(cfg.twincat.colision_detection));
        mCollisionDetection.setActiveLevel(false);
        mPower24Error = new adsDI("Power 24V", getAdsDev(cfg.twincat.power_24V), getAdsIndex(cfg.twincat.power_24V));
        mPower24Error.setActiveLevel(false);
        mWaterEmpty = new adsDI("Water Empty", getAdsDev(cfg.twincat.water_empty), getAdsIndex(cfg.twincat.water_empty));
        mWaterEmpty.setActiveLevel(false);
        mDetergentEmpty = new adsDI("Detergent Empty", getAdsDev(cfg.twincat.detergent_empty), getAdsIndex(cfg.twincat.detergent_empty));
        mDetergentEmpty.setActiveLevel(false);
        mWasteFull = new adsDI("Waste Full", getAdsDev(cfg.twincat.waste_full), getAdsIndex(cfg.twincat.waste_full));
        mWasteFull.setActiveLevel(true);
        mOverflowVacuumError = new adsDI("Overflow Venturi OK", getAdsDev(cfg.twincat.overflow_venturi_ok), getAdsIndex(cfg.twincat.overflow_venturi_ok));
        // These two inputs take opposite polarities, and both flip between single-plate and
        // multi-plate machines.
        mOverflowVacuumError.setActiveLevel(!isSinglePlate());
        mCleanVacuumError = new adsDI("Clean Venturi OK", getAdsDev(cfg.twincat.clean_venturi_ok), getAdsIndex(cfg.twincat.clean_venturi_ok));
        mCleanVacuumError.setActiveLevel(false);
        mFlooding = new adsDI("Flooding", getAdsDev(cfg.twincat.flooding), getAdsIndex(cfg.twincat.flooding));
        mFlooding.setActiveLevel(isSinglePlate());
        mVacuumError = new adsDI("Vacuum State", getAdsDev(cfg.twincat.vacuum_ok), getAdsIndex(cfg.twincat.vacuum_ok));
        mVacuumError.setActiveLevel(false);
        // Optional sensor. It stays null when no ADS index is configured, so callers must check
        // for null.
        if (isAdsIndexConfigured(cfg.twincat.pod_in_place)) {
            mPodNotInPlace = new adsDI("Pod In Place", getAdsDev(cfg.twincat.pod_in_place), getAdsIndex(cfg.twincat.pod_in_place));
            mPodNotInPlace.setActiveLevel(false);
        }
        else
            mPodNotInPlace = null;
        mEthercatState = new adsAI("Ethercat State", getAdsDev(cfg.twincat.ethercat_state), getAdsIndex(cfg.twincat.ethercat_state), 2);

        // One plate per plate type, named from "Plate1". Each is initialized here, before the
        // table receives the array.
        mPlates = new scDevPlate[getNumberOfPlateTypes()];
        for (int i = 0; i < mPlates.length; i++) {
            mPlates[i] = new scDevPlate("Plate" + (i + 1));
            mPlates[i].initialize();
        }

        // A single-plate machine has a 2D table and no parking sensor, barcode reader,
        // spectrometer power, needle references, cover unlock or cleaning station. Those fields
        // are null and every use must check for that.
        if (isSinglePlate()) {
            mPlateTable = new scDevPlateTable.scDevPlateTable2d("Plate Table", mTableMotorX, mTableMotorY, mTableMotorZ, mPlates);
            mPlateIsParked = null;
            mBarcodeReader = null;
            mBarcodeTrigger = null;
            mPowerSpectroAndBCR = null;
            mNeedleReferenceX = null;
            mNeedleReferenceY = null;
            mCoverUnlock = null;
            mCeaningStation = null;
        }
        else {
            mCoverUnlock = new adsDO("Cover Unlock", getAdsDev(cfg.twincat.cover_unlock), getAdsIndex(cfg.twincat.cover_unlock));
            mOverlapSensor = new adsDI("Overlap Sensor", getAdsDev(cfg.twincat.overlap_sensor), getAdsIndex(cfg.twincat.overlap_sensor));
            mOverlapSensor.setActiveLevel(true);
            mNeedleReferenceX = new adsDI("Needle Reference X", getAdsDev(cfg.twincat.needle_ref_x), getAdsIndex(cfg.twincat.needle_ref_x));
            mNeedleReferenceX.setActiveLevel(false);
            mNeedleReferenceY = new adsDI("Needle Reference Y", getAdsDev(cfg.twincat.needle_ref_y), getAdsIndex(cfg.twincat.needle_ref_y));
            mNeedleReferenceY.setActiveLevel(false);
            mPowerSpectroAndBCR = new adsDO("Power Spectro And BCR", getAdsDev(cfg.twincat.power_spectro_bcr), getAdsIndex(cfg.twincat.power_spectro_bcr));
            mPlateIsParked = new adsDI("Plate Is Parked", getAdsDev(cfg.twincat.table_is_parked), getAdsIndex(cfg.twincat.table_is_parked));
            mPlateTable = new scDevPlateTable.scDevPlateTable3d("Plates Table", mTableMotorX, mTableMotorY, mTableMotorZ, mPlates);

            // These pistons, rotation outputs and their feedback inputs are owned only by the
            // cleaning station and are not kept as fields.
            DigitalOutput bottom_piston_out = new adsDO("Bottom Piston Out", getAdsDev(cfg.twincat.bottom_piston_out), getAdsIndex(cfg.twincat.bottom_piston_out));
            DigitalOutput top_piston_out = new adsDO("Top Piston Out", getAdsDev(cfg.twincat.top_piston_out), getAdsIndex(cfg.twincat.top_piston_out));
            DigitalOutput rotate_wash = new adsDO("Rotate Wash", getAdsDev(cfg.twincat.rotate_wash), getAdsIndex(cfg.twincat.rotate_wash));
            DigitalOutput rotate_dry = new adsDO("Rotate Dry", getAdsDev(cfg.twincat.rotate_dry), getAdsIndex(cfg.twincat.rotate_dry));
            DigitalOutput cleaning_station_reset = new adsDO("Cleaning Station Reset", getAdsDev(cfg.twincat.cleaning_station_reset), getAdsIndex(cfg.twincat.cleaning_station_reset));
            DigitalInput bottom_piston_is_down = new adsDI("Bottom Piston Down", getAdsDev(cfg.twincat.bottom_piston_is_down), getAdsIndex(cfg.twincat.bottom_piston_is_down));
            DigitalInput bottom_piston_is_up = new adsDI("Bottom Piston Up", getAdsDev(cfg.twincat.bottom_piston_is_up), getAdsIndex(cfg.twincat.bottom_piston_is_up));
            DigitalInput top_piston_is_down = new adsDI("Top Piston Down", getAdsDev(cfg.twincat.top_piston_is_down), getAdsIndex(cfg.twincat.top_piston_is_down));
            DigitalInput top_piston_is_up = new adsDI("Top Piston Up", getAdsDev(cfg.twincat.top_piston_is_up), getAdsIndex(cfg.twincat.top_piston_is_up));
            DigitalInput rotate_is_wash = new adsDI("Rotate On Wash", getAdsDev(cfg.twincat.rotate_is_wash), getAdsIndex(cfg.twincat.rotate_is_wash));
            DigitalInput rotate_is_dry = new adsDI("Rotate On Dry", getAdsDev(cfg.twincat.rotate_is_dry), getAdsIndex(cfg.twincat.rotate_is_dry));
            mCeaningStation = new scDevCeaningStation("Cleaning Station", bottom_piston_out, top_piston_out, rotate_wash, rotate_dry, bottom_piston_is_up, bottom_piston_is_down, top_piston_is_up, top_piston_is_down, rotate_is_wash, rotate_is_dry, cleaning_station_reset);
            // The cleaning station is simulated only when the whole controller is, never just
            // because of its config.
            if (isSimulated())
                mCeaningStation.setSimulated(true);

            mBarcodeReader = new SerialReader("Barcode Reader", cfg.serial.barcode_reader_portname);
            if (isSimulated() || !isBarcodeReaderConfigured()) {
                if (!isSimulated())
                    log(mBarcodeReader.getName() + " is disabled", Level.WARNING);
                mBarcodeReader.setSimulated(true);
            }
            if (getLogger().isLogLevelEnabled(Level.FINE))
                mBarcodeReader.setLogger(getLogger());
            mBarcodeReader.addListener(this);
            mBarcodeTrigger = new adsDO("Barcode Trigger", getAdsDev(cfg.twincat.codebar_trigger), getAdsIndex(cfg.twincat.codebar_trigger));
        }

        // Optional analog inputs stay null when not configured.
        if (isSampleWellDetectionConfigured())
            mSampleDetectionCounter = new adsAI("Sample Detection Counter", getAdsDev(cfg.twincat.sample_detection_counter), getAdsIndex(cfg.twincat.sample_detection_counter), 2);
        else
            mSampleDetectionCounter = null;

        if (isWaterLevelConfigured())
            mWaterLevel = new adsAI("Water Level", getAdsDev(cfg.twincat.water_level), getAdsIndex(cfg.twincat.water_level), 2);
        else
            mWaterLevel = null;

        if (isDetergentConfigured())
            mDetergentLevel = new adsAI("Detergent Level", getAdsDev(cfg.twincat.detergent_level), getAdsIndex(cfg.twincat.detergent_level), 2);
        else
            mDetergentLevel = null;

        if (isWasteLevelConfigured())
            mWasteLevel = new adsAI("Waste Level", getAdsDev(cfg.twincat.waste_level), getAdsIndex(cfg.twincat.waste_level), 2);
        else
            mWasteLevel = null;

        // Receives whichever focus motor and light were picked above.
        mSamplePath = new scDevSamplePath("Sample Path", mFocusMotor, mLightLevel);

        if (isSpectrometerConfigured()) {
            mSpectrometer = new scDevSpectrometer("Spectrometer", cfg.spetrometer_address);
            if (isSimulated())
                mSpectrometer.setSimulated(true);
        }
        else
            mSpectrometer = null;

        // Runs even when no spectrometer is configured.
        clearSpectrometerReadout();

        // Covers only the IO and PLC children present at this point, not NC. Each child is
        // simulated when everything is simulated, when Twincat is off, or when its own ADS index
        // is undefined, so one bad entry does not need real hardware.
        for (Device dev: (Device[]) DataTools.addArray(mTwincatIO.getChildren(), mTwincatPLC.getChildren())) {
            dev.addListener(this);
            // Set sub twincat devices to simulated if not enabled or badly configured
            if (isSimulated() || !isTwincatConfigured()
                    || (dev instanceof adsDI && !((adsDI)dev).getIndex().isDefined())
                    || (dev instanceof adsDO && !((adsDO)dev).getIndex().isDefined())
                    || (dev instanceof adsAI && !((adsAI)dev).getIndex().isDefined())
                    || (dev instanceof adsAO && !((adsAO)dev).getIndex().isDefined()))
                dev.setSimulated(true);
        }

        // Modbus and Twincat failures are reported through onException instead of aborting. A PLC
        // failure skips NC and IO initialization, because they share the same try block. The
        // Ethercat check below then decides whether to go on.
        try {
            mModbusSlave.initialize();
        }
        catch (Exception ex) {
            onException(ex, true, false);
        }
        try {
            mTwincatPLC.initialize();
            mTwincatNC.initialize();
            mTwincatIO.initialize();
        }
        catch (Exception ex) {
            onException(ex, true, false);
        }
        mEthercatState.initialize();
        // A fixed value is set before the state is read below.
        if (mEthercatState != null && mEthercatState.isSimulated())
            mEthercatState.setSimulatedValue(8);
        // Everything after this point needs a running Ethercat bus. Otherwise initialization stops
        // here.
        if (getEthercatState() != org.renveno.ctrl.State.RUNNING)
            throw new BaseException("Ethercat is off");
        mSerialTecan.initialize();
        mLightLevel.initialize();
        // The scale is negative, so the direction is reversed. Taking the value as raw times scale
        // plus offset, raw 0 gives about 100.003 and raw 32767 gives about 0.0014, within the 0 to
        // 100 range.
        mLightLevel.setScale(-0.0030519);
        mLightLevel.setOffset(100.0030518);
        mLightLevel.setRange(0.0, 100.0);

        log("Initializing critical devices", Level.FINE);
        // Only these devices go through initializeDevices. The remaining ones are initialized one
        // by one below.
        setDevices(new Device[]{mSyringe, mCleaningValve, mWaterPump, mDetergentPump, mCleanVenturi, mOverflowVenturi, mPlateTable, mTwincatPLC, mSamplePath});
        initializeDevices();

        // Initialize the non-critical devices separately
        log("Initializing non-critical devices", Level.FINE);
        if (mCeaningStation != null)
            mCeaningStation.initialize();
        if (mBarcodeReader != null)
            mBarcodeReader.initialize();
        // Both thermostats are non-null here, because any failure to build them was rethrown
        // above.
        mThermostatExposureTemperature.initialize();
        mThermostatStorageTemperature.initialize();

        log("Initializing interlocks", Level.FINE);

        // The interlock type follows the same isSinglePlate test that chose the table type, so the
        // casts match. Only the 3D interlock also watches the cleaning station.
        if (mPlateInterlock != null)
            mPlateInterlock.dispose();
        if (isSinglePlate())
            mPlateInterlock = new scInterlockTable2D((scDevPlateTable.scDevPlateTable2d)mPlateTable);
        else
            mPlateInterlock = new scInterlockTable3D((scDevPlateTable.scDevPlateTable3d)mPlateTable, mCeaningStation);
        mPlateInterlock.initialize();
        mPlateInterlock.setLogger(getLogger());
        // The interlock is always built, but it is enforced only if the preferences enable it.
        mPlateInterlock.setActive(prefs.enable_interlock);

        if (mPumpsInterlock != null)
            mPumpsInterlock.dispose();
        // Watches both peristaltic pumps.
        mPumpsInterlock = new scInterlockPumps(mWaterPump, mDetergentPump);
        mPumpsInterlock.initialize();
        mPumpsInterlock.setLogger(getLogger());
        mPumpsInterlock.setActive(prefs.enable_interlock);

        // Uses the same test that left mSpectrometer non-null.
        if (isSpectrometerConfigured())
            mSpectrometer.initialize();

        log("Initializing liquid position regulation", Level.FINE);
        if (mLiquidPositionPID != null)
            mLiquidPositionPID.dispose();
        // Built only after all devices exist, since it takes the controller itself.
        mLiquidPositionPID = new scLiquidPositionPID(this);

        log("Initializing imaging", Level.FINE);

        // Errors from disposing the old viewer are ignored so that re-initialization can go on.
        if (mImageViewer != null) {
            try {
                mImageViewer.dispose();
            }
            catch (Exception ex) {
            }
            mImageViewer = null;
        }
        try {
            // A viewer from the user interface is reused when there is one. Otherwise a standalone
            // viewer is created.
            if (getViewer() != null) {
                mImageViewer = getViewer().getImageViewer();
            }
            if (mImageViewer == null)
                mImageViewer = new ImageViewer();
            mImageViewer.configure(cfg.image, getImagePath(), getLogger(), mImageViewerExporter);
            // The controller listens for images only when image processing is enabled.
            mImageViewer.setListener(cfg.img_proc.enabled ? this : null);
            if (mImageViewer.getOverlayManager() == null)
                mImageViewer.setOverlayManager(new OverlayManager());
            mOverlayManager = mImageViewer.getOverlayManager();
            stopFluidDetection();
        }
        catch (Exception ex) {
            // On failure the listener is detached and both fields are cleared, so nothing refers
            // to a half-configured viewer.
            if (mImageViewer != null)
                mImageViewer.setListener(null);
            mImageViewer = null;
            mOverlayManager = null;
            throw new BaseException("Error initializing image viewer - " + getExceptionDesc(ex));
        }

        log("Initializing image processing", Level.FINE);
        try {
            // Fluid detection is set up only when processing is enabled and the viewer is neither
            // disabled nor rendered externally. The background image is loaded only if its file
            // exists.
            if (cfg.img_proc.enabled && !mImageViewer.isDisabled() && !mImageViewer.isExternallyRendered()) {
                mFluidDetection.setUseNativeLibrary(cfg.img_proc.use_native_library);
                mFluidDetection.setROI(prefs.capillary_location);
                mFluidDetection.setParameters(cfg.img_proc.min_peak_distance, cfg.img_proc.max_number_of_peaks, cfg.img_proc.detect_single_peaks);
                // Sends the capillary ROI to the exporter as a "roi" event holding its string
                // form.
                mImageViewerExporter.sendEvent(new Event("roi", prefs.capillary_location.toString()));
                mFluidDetection.setDisplayImgProcBuffer(cfg.img_proc.display_img_proc_buffer);
                String filename = getBackgroundFilename();
                if (IOTools.existPath(filename))
                    mFluidDetection.setBackground(IOTools.createImageFromFile(filename));
            }
        }
        catch (Exception ex) {
            throw new BaseException("Error initializing image processing - " + getExceptionDesc(ex));
        }

        // The overlays are drawn only after the viewer and ROI are in place.
        updateBeamMarkOverlay();
        updateROIOverlay();

        // A tripped interlock found at start-up is cleared only if the interlock is active.
        if (mPlateInterlock.isActive() && mPlateInterlock.isInterlocked()) {
            log("Interlocked", Level.WARNING);
            safeClearInterlock(this);
        }

        checkNeedleAlarms();
        checkPlateLoadingState();

        // Fixed fill levels so simulated runs have values to show.
        if (mWaterLevel != null && mWaterLevel.isSimulated())
            mWaterLevel.setSimulatedValue(50);
        if (mDetergentLevel != null && mDetergentLevel.isSimulated())
            mDetergentLevel.setSimulatedValue(30);
        if (mWasteLevel != null && mWasteLevel.isSimulated())
            mWasteLevel.setSimulatedValue(20);

        // A simulated table starts from its default position.
        if (isSimulated() && mPlateTable != null) {
            mPlateTable.moveDefaultPosition();
        }
        log("Finished initialization", Level.FINE);
    }

}
