package org.renveno.bssc;
import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import org.renveno.BaseException;
import org.renveno.ctrl.Controller;
import org.renveno.ctrl.Device;
import org.renveno.ctrl.IO;
import org.renveno.ctrl.Interlock;
import org.renveno.ctrl.Motor;
import org.renveno.ctrl.SerialPortDevice;
import org.renveno.ctrl.SerialReader;
import org.renveno.data.IOTools;
import org.renveno.data.JARTools;
import org.renveno.data.Logger;
import org.renveno.dev.ads.adsDev;
import org.renveno.dev.modbus.mbDev;
import org.renveno.dev.namur.Huber125w;
import org.renveno.dev.namur.JulaboCF31;
import org.renveno.dev.namur.SerialThermostat;
import org.renveno.dev.tecan.TecanMembranePump;
import org.renveno.dev.tecan.TecanPeristalticPump;
import org.renveno.dev.tecan.TecanSyringe;
import org.renveno.dev.tecan.TecanValve;
import org.renveno.imaging.ImageViewer;
import org.renveno.imaging.OverlayManager;

/**
 * Single controller for the instrument. It names its devices by the string ids below, defines the
 * whole alarm table when constructed and releases its devices in doDispose.
 */
public class scControl extends Controller implements ImageViewer.ImageViewerListener {

	public static class CollisionDetectionException extends BaseException
	{
		public CollisionDetectionException() {
			super("Collision Detected");
		}
	}

	/**
	 * Beyond the base viewer, the view supplies the image viewer and the tables that show the log
	 * and the alarms.
	 */
	public static interface scViewer extends Controller.ControllerViewer {
		public ImageViewer getImageViewer();
		public javax.swing.JTable getLogTable();
		public javax.swing.JTable getAlarmTable();
	}

	public static final String DEVICE_TECAN_SERIAL = "Tecan Serial";

	// Device id's
	public static final String DEVICE_EXPOSURE_TEMPERATURE = "Exposure Temperature";
	public static final String DEVICE_STORAGE_TEMPERATURE  = "Storage Temperature";
	public static final String DEVICE_SYRINGE              = "Syringe";
	public static final String DEVICE_SYRINGE_VALVE        = "Syringe Valve";
	public static final String DEVICE_CLEANING_VALVE       = "Cleaning Valve";
	public static final String DEVICE_MEMBRANE_PUMP        = "Membrane Pump";
	public static final String DEVICE_DETERGENT_PUMP 	   = "Detergent Pump";
	public static final String DEVICE_PER_WATER_PUMP 	   = "Peristaltic Water Pump";
	public static final String DEVICE_PER_DETERGENT_PUMP   = "Peristaltic Detergent Pump";
	public static final String DEVICE_MODBUS_CONTROLLER    = "Beckhoff BC9120";
	public static final String DEVICE_TWINCAT_PLC		   = "Twincat PLC";
	public static final String DEVICE_TWINCAT_IO		   = "Twincat IO";
	public static final String DEVICE_TWINCAT_NC		   = "Twincat NC";
	public static final String DEVICE_CLEAN_VENTURI        = "Clean Venturi";
	public static final String DEVICE_OVERFLOW_VENTURI     = "Overflow Venturi";
	public static final String DEVICE_DRY_VALVE			   = "Dry Valve";
	public static final String DEVICE_FOCUS				   = "Focus";
	public static final String DEVICE_TABLE_X			   = "Table X";
	public static final String DEVICE_TABLE_Y			   = "Table Y";
	public static final String DEVICE_TABLE_Z			   = "Table Z";
	public static final String DEVICE_LIGHT				   = "Light";
	public static final String DEVICE_COVER_STATE          = "Cover State";
	public static final String DEVICE_COLLISION_DETECTION  = "Collision Detection";
	public static final String DEVICE_POWER_24V            = "Power 24V";
	public static final String DEVICE_WATER_EMPTY		   = "Water Empty";
	public static final String DEVICE_DETERGENT_EMPTY 	   = "Detergent Empty";
	public static final String DEVICE_WASTE_FULL	 	   = "Waste Full";

	public static final String DEVICE_OVERFLOW_VENTURI_OK  = "Overflow Venturi OK";
	public static final String DEVICE_CLEAN_VENTURI_OK 	   = "Clean Venturi OK";

	public static final String DEVICE_FLOODING			   = "Flooding";
	public static final String DEVICE_VACUUM_STATE		   = "Vacuum State";
	public static final String DEVICE_PLATE				   = "Plate";

	/**
	 * These two ids differ by a single letter and must stay distinct strings, or both constants
	 * would name the same device.
	 */
	public static final String DEVICE_PLATE_TABLE_2D = "Plate Table";
	public static final String DEVICE_PLATE_TABLE_3D = "Plates Table";

	public static final String DEVICE_SAMPLE_PATH = "Sample Path";
	public static final String DEVICE_CLEANING_STATION = "Cleaning Station";
	public static final String DEVICE_BOTTOM_PISTON_OUT = "Bottom Piston Out";
	public static final String DEVICE_TOP_PISTON_OUT = "Top Piston Out";
	public static final String DEVICE_ROTATE_WASH = "Rotate Wash";
	public static final String DEVICE_ROTATE_DRY = "Rotate Dry";

	public static final String DEVICE_CLEANING_STATION_RST	  = "Cleaning Station Reset";
	public static final String DEVICE_BOTTOM_PISTON_IS_UP     = "Bottom Piston Up";		 
	public static final String DEVICE_BOTTOM_PISTON_IS_DOWN	  = "Bottom Piston Down";	 
	public static final String DEVICE_TOP_PISTON_IS_UP 		  = "Top Piston Up";
	public static final String DEVICE_TOP_PISTON_IS_DOWN	  = "Top Piston Down";
	public static final String DEVICE_ROTATE_IS_WASH 		  = "Rotate On Wash";
	public static final String DEVICE_ROTATE_IS_DRY			  = "Rotate On Dry";
	public static final String DEVICE_PLATE_IS_PARKED         = "Plate Is Parked";

	public static final String DEVICE_SAMPLE_DET_COUNTER      = "Sample Detection Counter";

	public static final String DEVICE_BARCODE_READER		  = "Barcode Reader";

	public static final String DEVICE_COVER_UNLOCK 			  = "Cover Unlock";
	
	public static final String DEVICE_OVERLAP_SENSOR 		  = "Overlap Sensor";
	
	public static final String DEVICE_NEEDLE_REFERENCE_X 	  = "Needle Reference X";
	public static final String DEVICE_NEEDLE_REFERENCE_Y 	  = "Needle Reference Y";
	
	public static final String DEVICE_POWER_SPECTRO_AND_BCR   = "Power Spectro And BCR";
	
	public static final String DEVICE_BARCODE_TRIGGER 	      = "Barcode Trigger";
	
	public static final String DEVICE_WATER_LEVEL		      = "Water Level";
	public static final String DEVICE_DETERGENT_LEVEL	      = "Detergent Level";
	public static final String DEVICE_WASTE_LEVEL			  = "Waste Level";
	
	public static final String DEVICE_POD_IN_PLACE			  = "Pod In Place";
	
	public static final String DEVICE_ETHERCAT_STATE		  = "Ethercat State";
	
	public static final String DEVICE_SPECTROMETER			  = "Spectrometer";
	
	public static final String DEVICE_TABLE_POSITION 		  = "Table Position";
	
	public static final String DEVICE_HARDWARE_STATUS		  = "Hardware Status";
	
	public static final String DEVICE_FLUID_TANKS		      = "Fluid Tanks";
	
	static scControl singleton = null;

	/**
	 * Returns null before createInstance and after disposeInstance.
	 */
	public static scControl getInstance() { return singleton; }

	/**
	 * Only the first call builds the controller. Later calls return the same instance and ignore
	 * their view and arguments until disposeInstance has run.
	 */
	public static scControl createInstance(scViewer view, String[] arguments) {
		if (singleton==null) singleton = new scControl(view, arguments);
		return singleton;
	}

	/**
	 * Disposes before clearing the reference, so a later createInstance builds a fresh controller.
	 */
	public static void disposeInstance() {
		if (singleton!=null) { singleton.dispose(); singleton = null; }
	}

	protected SerialPortDevice mSerialTecan = null;

	protected TecanSyringe 	mSyringe = null;
	protected TecanValve    mCleaningValve = null;
	protected TecanMembranePump mMembranePump = null;
	protected TecanPeristalticPump mWaterPump = null;
	protected TecanPeristalticPump mDetergentPump = null;
	protected mbDev mModbusSlave = null;

	protected Motor mFocusMotor = null;

	protected adsDev mTwincatPLC = null;
	protected adsDev mTwincatIO = null;
	protected adsDev mTwincatNC = null;
	protected Motor  mTableMotorX = null;
	protected Motor  mTableMotorY = null;
	protected Motor  mTableMotorZ = null;

	protected IO.DigitalOutput mCleanVenturi = null;
	protected IO.DigitalOutput mOverflowVenturi = null;

	protected IO.DigitalOutput mDryValve = null;
	protected IO.AnalogOutput  mLightLevel = null;

	protected IO.DigitalInput  mCoverOpen = null;
	protected IO.DigitalInput  mCollisionDetection = null;
	protected IO.DigitalInput  mPower24Error = null;
	protected IO.DigitalInput  mWaterEmpty = null;
	protected IO.DigitalInput  mDetergentEmpty = null;
	protected IO.DigitalInput  mWasteFull = null;
	protected IO.DigitalInput  mOverflowVacuumError = null;
	protected IO.DigitalInput  mCleanVacuumError = null;
	protected IO.DigitalInput  mFlooding = null;
	protected IO.DigitalInput  mVacuumError = null;
	
	protected IO.DigitalOutput mCoverUnlock = null;	
	protected IO.DigitalInput  mOverlapSensor = null;	
	
	protected IO.DigitalInput  mNeedleReferenceX = null;
	protected IO.DigitalInput  mNeedleReferenceY = null;
	
	protected IO.DigitalOutput mPowerSpectroAndBCR = null;
	
	protected IO.DigitalInput  mPodNotInPlace = null;
	
	

	protected scDevPlate[] mPlates = null;
	protected scDevPlateTable mPlateTable = null;

	protected SerialThermostat mThermostatExposureTemperature = null;
	protected SerialThermostat mThermostatStorageTemperature = null;

	protected scDevSamplePath  mSamplePath = null;
	protected scDevCeaningStation  mCeaningStation = null;

	protected IO.DigitalInput mPlateIsParked = null;
	protected IO.AnalogInput  mSampleDetectionCounter = null;

	protected IO.AnalogInput  mWaterLevel = null;
	protected IO.AnalogInput  mDetergentLevel = null;
	protected IO.AnalogInput  mWasteLevel = null;

	protected SerialReader mBarcodeReader = null;
	protected IO.DigitalOutput mBarcodeTrigger = null;
	
	protected IO.AnalogInput  mEthercatState = null;
	
	protected scDevSpectrometer mSpectrometer = null;

	private Interlock mPlateInterlock = null;
	private Interlock mPumpsInterlock = null;
	private scLiquidPositionPID mLiquidPositionPID = null;

	/**
	 * Created with the instance, before the constructor body runs; doDispose clears it.
	 */
	private scServer mServer = new scServer();

	protected ImageViewer mImageViewer = null;

	protected final scFluidDetection mFluidDetection = new scFluidDetection();

	protected OverlayManager mOverlayManager = null;

	protected boolean mLocalLockout = false;

	// Alarm codes
	final int ALARM_DEVICE_OFFLINE               = 1;
	final int ALARM_COVER_OPEN                   = 2;
	final int ALARM_COLLISION_DETECTION          = 3;
	final int ALARM_24V                    		 = 4;
	final int ALARM_PLC_NOT_RUNNING              = 5;
	final int ALARM_THERMOSTAT_CIRCULATOR_OFF	 = 6;
	final int ALARM_WATER_EMPTY		         	 = 7;
	final int ALARM_DETERGENT_EMPTY 		     = 8;
	final int ALARM_WASTE_FULL 		             = 9;
	final int ALARM_OVERFLOW_VACUUM 		     = 10;
	final int ALARM_CLEAN_VACUUM 		         = 11;
	final int ALARM_FLOODING 		             = 12;
	final int ALARM_HW_INIT_PENDING 		     = 13;
	final int ALARM_VACUUM 				         = 14;
	final int ALARM_CRITICAL_ALARMS_ALLOWED 	 = 15;
	final int ALARM_OVERFLOW_VACUUM_SWITCH 	     = 16;
	final int ALARM_CLEAN_VACUUM_SWITCH 	     = 17;
	final int ALARM_INTERLOCK   	     		 = 18;
	final int ALARM_PLATE_PARK_DETECTION         = 19;
	final int ALARM_PUMP_INTERLOCK        		 = 20;
	
	final int ALARM_NEEDLE_LOCATION		         = 21;
	
	final int ALARM_POD_NOT_IN_PLACE        	 = 22;
	final int ALARM_ETHERCAT_OFF        	     = 23;
	
	/**
	 * Thermostat alarm codes are the offset minus a negative status id, so they start at offset
	 * plus one. The fixed codes above must stay below 501 to keep clear of them.
	 */
	final int JULABO_ALARMS_OFFSET 	   = 500;
	final int HUBER_ALARMS_OFFSET 	   = 600;

	int[] mFatalAlarms = { ALARM_COLLISION_DETECTION };
	int[] mCriticalAlarms = { ALARM_COVER_OPEN,
							  ALARM_24V,
							  ALARM_PLC_NOT_RUNNING,
							  ALARM_FLOODING,
							  ALARM_VACUUM,
							  ALARM_ETHERCAT_OFF
		};
	int[] mFluidTankAlarms = { ALARM_WATER_EMPTY,
							   ALARM_DETERGENT_EMPTY,
							   ALARM_WASTE_FULL };

	private scControl(scViewer view, String[] arguments)
	{
		super(view, scConfig.class, scPrefs.class, true, arguments);

		// A null view is allowed; the log and alarm tables are then not attached.
		if (view!=null) {
			getLogger().setTableControl(view.getLogTable(), 100);
			getAlarmManager().setTableControl(view.getAlarmTable());
		}

		getAlarmManager().setTargetSizeHistory(13);
		defineAlarm(ALARM_DEVICE_OFFLINE, "Device is offline");
		defineAlarm(ALARM_COVER_OPEN,  "Cover open");
		defineAlarm(ALARM_COLLISION_DETECTION, "Collision detected");
		defineAlarm(ALARM_24V, "No 24V");
		defineAlarm(ALARM_PLC_NOT_RUNNING, "PLC not running");
		defineAlarm(ALARM_THERMOSTAT_CIRCULATOR_OFF, "Circulator is off");
		defineAlarm(ALARM_WATER_EMPTY, "Water tank empty");
		defineAlarm(ALARM_DETERGENT_EMPTY, "Detergent tank empty");
		defineAlarm(ALARM_WASTE_FULL, "Waste tank full");
		defineAlarm(ALARM_OVERFLOW_VACUUM, "Overflow vacuum error");
		defineAlarm(ALARM_CLEAN_VACUUM, "Clean vacuum error");
		defineAlarm(ALARM_FLOODING, "Flooding");
		defineAlarm(ALARM_HW_INIT_PENDING, "Hardware initialization pending");
		defineAlarm(ALARM_VACUUM, "Vacuum is not ok");
		defineAlarm(ALARM_CRITICAL_ALARMS_ALLOWED, "Critical alarms allowed");
		defineAlarm(ALARM_OVERFLOW_VACUUM_SWITCH, "Overflow vacuum switch reading is fixed at 1");
		defineAlarm(ALARM_CLEAN_VACUUM_SWITCH, "Clean vacuum switch reading is fixed at 1");		
		defineAlarm(ALARM_INTERLOCK, "Anti-collision interlock");
		defineAlarm(ALARM_PLATE_PARK_DETECTION, "Plate park detection error");
		defineAlarm(ALARM_PUMP_INTERLOCK, "Pump overflow interlock");
		defineAlarm(ALARM_NEEDLE_LOCATION, "Needle is bent");
		defineAlarm(ALARM_POD_NOT_IN_PLACE, "Pod is not in place");
		defineAlarm(ALARM_ETHERCAT_OFF, "Ethercat is off");
		
		Hashtable thermostat_status = JulaboCF31.getStatusTable();
		Enumeration julabo_status_keys = thermostat_status.keys();
		while (julabo_status_keys.hasMoreElements()) {
			int id = (Integer) julabo_status_keys.nextElement();
			if (id<0) {
				String desc = (String) thermostat_status.get(id);
				// Only negative status ids become alarms, numbered as the offset minus the id, so
				// id -3 becomes alarm 503. Ids must stay above -100, or they would reach 600 and
				// collide with the second thermostat's range.
				defineAlarm(JULABO_ALARMS_OFFSET - id, desc);
			}
		}

		thermostat_status = Huber125w.getStatusTable();
		Enumeration huber_status_keys = thermostat_status.keys();
		while (huber_status_keys.hasMoreElements()) {
			int id = (Integer) huber_status_keys.nextElement();
			if (id<0) {
				String desc = (String) thermostat_status.get(id);
				// Same mapping as above with its own offset, so id -3 becomes alarm 603.
				// Non-negative ids define no alarm.
				defineAlarm(HUBER_ALARMS_OFFSET - id, desc);
			}
		}

		// Created during construction, so the image history folder exists once the controller
		// does.
		IOTools.createFolder(getImageHistoryPath());

		Logger.trace(this, "Controller instantiated");
	}

	public scViewer getViewer()
	{ return (scViewer)super.getViewer(); }

	protected void onCreateScriptFolder() {
		try {
			String resource_file_path = JARTools.getResourcesPath(this.getClass());
			// All four files share one try block. If one extraction throws, the files after it are
			// not extracted and the error goes to onException.
			JARTools.extractResourceFile(resource_file_path + "sc.py", getScriptLibraryPath() + File.separator + "sc.py");
			JARTools.extractResourceFile(resource_file_path + "ControllerRemoteClient.py", getScriptLibraryPath() + File.separator + "ControllerRemoteClient.py");
			JARTools.extractResourceFile(resource_file_path + "ExporterClient.py", getScriptLibraryPath() + File.separator + "ExporterClient.py");
			JARTools.extractResourceFile(resource_file_path + "StandardClient.py", getScriptLibraryPath() + File.separator + "StandardClient.py");
		}
		catch (Exception ex) { onException(ex, true, false); }
	}

	/**
	 * Gathers the listed devices first, then every plate, into one array.
	 */
	private Device[] getNonCriticalDevices() {
		ArrayList<Device> devices = new ArrayList<Device>();
		for (Device dev : new Device[] { mSerialTecan,
										 mThermostatExposureTemperature,
										 mThermostatStorageTemperature,
										 mTwincatNC,
										 mTwincatIO,
										 mCeaningStation,
										 mPlateIsParked,
										 mBarcodeReader,
										 mFocusMotor,
										 mLightLevel,
										 mSpectrometer  }) {
			// Null and already disposed devices are left out, so the returned array holds only
			// live devices and never a null.
			if (dev!=null && !dev.isDisposed()) devices.add(dev);
		}

		if (mPlates!=null) {
			for (Device dev : mPlates) {
				if (dev!=null && !dev.isDisposed()) devices.add(dev);
			}
		}
		return devices.toArray(new Device[0]);
	}

	private void disposeNonCriticalDevices() {
		for (Device dev : getNonCriticalDevices()) {
			if (dev!=null) {
				// Errors are ignored so that one device failing to release does not keep the
				// remaining ones from being disposed.
				try { dev.dispose(); } catch (Exception ex) { }
			}
		}
	}

	protected void doDispose()
	{
		// Every release below is wrapped on its own and its errors are swallowed, so one faulty
		// device cannot stop the others from being torn down.
		if (mImageViewer!=null) {
			try { mImageViewer.dispose(); } catch (Exception ex) { }
			mImageViewer = null;
		}

		// This field is final and created with the controller, so it is disposed here but never
		// cleared.
		if (mFluidDetection!=null) {
			try { mFluidDetection.dispose(); } catch (Exception ex) { }
		}

		if (mPlateInterlock!=null) {
			try { mPlateInterlock.dispose(); } catch (Exception ex) { }
		}

		if (mPumpsInterlock!=null) {
			try { mPumpsInterlock.dispose(); } catch (Exception ex) { }
		}

		if (mLiquidPositionPID!=null) {
			try { mLiquidPositionPID.dispose(); } catch (Exception ex) { }
		}

		// Each plate is released in its own try, so a plate that throws, or a null entry (whose
		// dereference is caught too), does not stop the rest.
		if (mPlates!=null) {
			for (Device dev : mPlates) {
				try { dev.dispose(); } catch (Exception ex) { }
			}
		}

		// Clearing these references only drops them from the controller; it does not dispose them.
		mServer = null;
		mSyringe = null;
		mCleaningValve = null;
		mDetergentPump = null;
		mMembranePump = null;
		mWaterPump = null;
		mFocusMotor = null;
		mLightLevel = null;
		mModbusSlave = null;
		mCleanVenturi = null;
		mOverflowVenturi = null;
		mDryValve = null;
		mTwincatPLC = null;
		mTwincatIO = null;
		mTwincatNC = null;
		mTableMotorX = null;
		mTableMotorY = null;
		mTableMotorZ = null;
		mPlates = null;
		mPlateTable = null;
		mThermostatExposureTemperature = null;
		mThermostatStorageTemperature = null;
		mSamplePath = null;
		mCeaningStation = null;
		mPlateIsParked = null;
		mSampleDetectionCounter = null;
		mWaterLevel = null;
		mDetergentLevel = null;
		mWasteLevel = null;
		mBarcodeReader = null;
		mBarcodeTrigger = null;

		Logger.trace(this, "Controller disposed");
	}

}
