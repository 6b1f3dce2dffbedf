package org.renveno.bssc;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.WindowConstants;
import org.renveno.BaseException;
import org.renveno.ThreadInterruptedException;
import org.renveno.ThreadTools;
import org.renveno.ctrl.Controller;
import org.renveno.ctrl.Device;
import org.renveno.ctrl.IO.DigitalInput;
import org.renveno.ctrl.IO.DigitalOutput;
import org.renveno.ctrl.IO;
import org.renveno.ctrl.Interlock;
import org.renveno.ctrl.Motor;
import org.renveno.ctrl.ReadMode;
import org.renveno.ctrl.Scan;
import org.renveno.ctrl.SerialPortDevice;
import org.renveno.ctrl.SerialReader;
import org.renveno.data.DataTools;
import org.renveno.data.IOTools;
import org.renveno.data.JARTools;
import org.renveno.data.Logger;
import org.renveno.dev.ads.adsDev;
import org.renveno.dev.ads.adsIO.adsAI;
import org.renveno.dev.ads.adsIO.adsAO;
import org.renveno.dev.ads.adsIO.adsDI;
import org.renveno.dev.ads.adsIO.adsDO;
import org.renveno.dev.ads.adsIndex;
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
import org.renveno.dev.tecan.TecanPump;
import org.renveno.dev.tecan.TecanSyringe;
import org.renveno.dev.tecan.TecanValve;
import org.renveno.imaging.ImageOverlay;
import org.renveno.imaging.ImageViewer;
import org.renveno.imaging.ImagingTools;
import org.renveno.imaging.OverlayManager;
import org.renveno.imaging.Pen;
import org.renveno.imaging.ROI;
import org.renveno.math.ArrayFunctions;
import org.renveno.math.Sorter;
import org.renveno.net.Event;
import org.renveno.net.Exportable;
import org.renveno.task.Activity;
import org.renveno.task.ActivityTask;
import org.renveno.task.Invoker;
import org.renveno.task.Lock;
import org.renveno.task.PyScript;


/**
 * Implements the image viewer listener so that doInitialize can register the controller for new
 * frames (onNewImage), but only when image processing is enabled in the configuration.
 */
public class scControl extends Controller implements ImageViewer.ImageViewerListener {

	/**
	 * BaseException subtype that always carries the fixed message "Collision Detected".
	 */
	public static class CollisionDetectionException extends BaseException
	{
		public CollisionDetectionException() {
			super("Collision Detected");
		}
	}

	/**
	 * Host interface for a user interface. When a viewer is passed to the constructor, its log and
	 * alarm tables are bound to the logger and alarm manager, and doInitialize takes its image
	 * viewer instead of creating a new one.
	 */
	public static interface scViewer extends Controller.ControllerViewer {
		public ImageViewer getImageViewer();
		public javax.swing.JTable getLogTable();
		public javax.swing.JTable getAlarmTable();
	}

	/**
	 * Name of the shared serial port device; doInitialize passes the same literal to the
	 * SerialPortDevice constructor, so Device.getByName finds the port under this constant.
	 */
	public static final String DEVICE_TECAN_SERIAL = "Tecan Serial";

	// Device id's
	public static final String DEVICE_EXPOSURE_TEMPERATURE = "Exposure Temperature";
	/**
	 * Many of these DEVICE_ names equal the literal given to the matching constructor in
	 * doInitialize, so scripts can pass them to the name-based wrappers further down, which
	 * resolve devices with Device.getByName. Changing a literal in only one place breaks that
	 * lookup.
	 */
	public static final String DEVICE_STORAGE_TEMPERATURE  = "Storage Temperature";
	public static final String DEVICE_SYRINGE              = "Syringe";
	public static final String DEVICE_SYRINGE_VALVE        = "Syringe Valve";
	public static final String DEVICE_CLEANING_VALVE       = "Cleaning Valve";
	public static final String DEVICE_MEMBRANE_PUMP        = "Membrane Pump";
	public static final String DEVICE_DETERGENT_PUMP 	   = "Detergent Pump";
	public static final String DEVICE_PER_WATER_PUMP 	   = "Peristaltic Water Pump";
	public static final String DEVICE_PER_DETERGENT_PUMP   = "Peristaltic Detergent Pump";
	/**
	 * Name given to the Modbus slave created in doInitialize.
	 */
	public static final String DEVICE_MODBUS_CONTROLLER    = "Beckhoff BC9120";
	/**
	 * The three ADS device names share one net id and differ only in the port number passed to
	 * adsDev.
	 */
	public static final String DEVICE_TWINCAT_PLC		   = "Twincat PLC";
	public static final String DEVICE_TWINCAT_IO		   = "Twincat IO";
	public static final String DEVICE_TWINCAT_NC		   = "Twincat NC";
	/**
	 * The two venturi outputs are driven active-high and are switched off by stopAllDevices;
	 * checkVacuumSwitchAlarms compares them with their vacuum switch inputs.
	 */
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

	/**
	 * Names of the vacuum switch inputs stored in mOverflowVacuumError and mCleanVacuumError. The
	 * code treats the active level of each as the error condition, so "OK" in the name does not
	 * decide the sense of the reading.
	 */
	public static final String DEVICE_OVERFLOW_VENTURI_OK  = "Overflow Venturi OK";
	public static final String DEVICE_CLEAN_VENTURI_OK 	   = "Clean Venturi OK";

	public static final String DEVICE_FLOODING			   = "Flooding";
	public static final String DEVICE_VACUUM_STATE		   = "Vacuum State";
	public static final String DEVICE_PLATE				   = "Plate";

	/**
	 * isSinglePlate picks the 2D table name for single-plate models and the 3D name for the
	 * others; only one of the two is ever built per initialization.
	 */
	public static final String DEVICE_PLATE_TABLE_2D = "Plate Table";
	public static final String DEVICE_PLATE_TABLE_3D = "Plates Table";

	/**
	 * Outputs that drive the cleaning station pistons and rotation; they are created only for
	 * multi-plate models and reach the code only through scDevCeaningStation.
	 */
	public static final String DEVICE_SAMPLE_PATH = "Sample Path";
	public static final String DEVICE_CLEANING_STATION = "Cleaning Station";
	public static final String DEVICE_BOTTOM_PISTON_OUT = "Bottom Piston Out";
	public static final String DEVICE_TOP_PISTON_OUT = "Top Piston Out";
	public static final String DEVICE_ROTATE_WASH = "Rotate Wash";
	public static final String DEVICE_ROTATE_DRY = "Rotate Dry";

	/**
	 * Reset output and position feedback inputs handed to scDevCeaningStation along with the
	 * outputs above.
	 */
	public static final String DEVICE_CLEANING_STATION_RST	  = "Cleaning Station Reset";
	public static final String DEVICE_BOTTOM_PISTON_IS_UP     = "Bottom Piston Up";		 
	public static final String DEVICE_BOTTOM_PISTON_IS_DOWN	  = "Bottom Piston Down";	 
	public static final String DEVICE_TOP_PISTON_IS_UP 		  = "Top Piston Up";
	public static final String DEVICE_TOP_PISTON_IS_DOWN	  = "Top Piston Down";
	public static final String DEVICE_ROTATE_IS_WASH 		  = "Rotate On Wash";
	public static final String DEVICE_ROTATE_IS_DRY			  = "Rotate On Dry";
	/**
	 * Parked-plate detector; isPlateDetectorParked reads it, and onTimer compares it with the
	 * table position.
	 */
	public static final String DEVICE_PLATE_IS_PARKED         = "Plate Is Parked";

	/**
	 * Analog counter that onDeviceValueChanged watches while sample well detection is running.
	 */
	public static final String DEVICE_SAMPLE_DET_COUNTER      = "Sample Detection Counter";

	/**
	 * Serial barcode reader and, further down, its trigger output; both are passed to the 3D
	 * table's scanCodebar.
	 */
	public static final String DEVICE_BARCODE_READER		  = "Barcode Reader";

	/**
	 * Cover unlock output; onStateChanged keeps it active only in LOADING on multi-plate models.
	 */
	public static final String DEVICE_COVER_UNLOCK 			  = "Cover Unlock";
	
	public static final String DEVICE_OVERLAP_SENSOR 		  = "Overlap Sensor";
	
	/**
	 * Needle reference inputs used by needle scan and needle check on the 3D table.
	 */
	public static final String DEVICE_NEEDLE_REFERENCE_X 	  = "Needle Reference X";
	public static final String DEVICE_NEEDLE_REFERENCE_Y 	  = "Needle Reference Y";
	
	/**
	 * Output that powers both the spectrometer and the barcode reader; the reset activity turns it
	 * off and on again.
	 */
	public static final String DEVICE_POWER_SPECTRO_AND_BCR   = "Power Spectro And BCR";
	
	public static final String DEVICE_BARCODE_TRIGGER 	      = "Barcode Trigger";
	
	/**
	 * Optional level inputs; each is created only when its ADS index is configured, and the
	 * getters clamp the reading to 0..100.
	 */
	public static final String DEVICE_WATER_LEVEL		      = "Water Level";
	public static final String DEVICE_DETERGENT_LEVEL	      = "Detergent Level";
	public static final String DEVICE_WASTE_LEVEL			  = "Waste Level";
	
	/**
	 * Optional pod input; while it is active, onTimer raises the pod-not-in-place alarm.
	 */
	public static final String DEVICE_POD_IN_PLACE			  = "Pod In Place";
	
	/**
	 * Analog input whose low four bits getEthercatState compares with 8.
	 */
	public static final String DEVICE_ETHERCAT_STATE		  = "Ethercat State";
	
	public static final String DEVICE_SPECTROMETER			  = "Spectrometer";
	
	public static final String DEVICE_TABLE_POSITION 		  = "Table Position";
	
	public static final String DEVICE_HARDWARE_STATUS		  = "Hardware Status";
	
	/**
	 * Name used by FluidTanksStatus, the combined view of the three tank sensors.
	 */
	public static final String DEVICE_FLUID_TANKS		      = "Fluid Tanks";
	
	/**
	 * The shared instance; it stays null until createInstance and becomes null again after
	 * disposeInstance.
	 */
	static scControl singleton = null;

	/**
	 * Returns null before createInstance or after disposeInstance, so callers that run outside the
	 * normal start-up order must check for null.
	 */
	public static scControl getInstance() { return singleton; }

	/**
	 * Builds the controller only on the first call; later calls return the existing instance and
	 * ignore the view and arguments passed to them.
	 */
	public static scControl createInstance(scViewer view, String[] arguments) {
		if (singleton==null) singleton = new scControl(view, arguments);
		return singleton;
	}

	/**
	 * Disposes the instance and clears the reference, so a later createInstance builds a fresh
	 * controller.
	 */
	public static void disposeInstance() {
		if (singleton!=null) { singleton.dispose(); singleton = null; }
	}

	/**
	 * Serial port shared by the syringe, the cleaning valve and both peristaltic pumps; each of
	 * them is addressed on it with an address taken from cfg.serial.
	 */
	protected SerialPortDevice mSerialTecan = null;

	/**
	 * Serial-bus devices. Each is rebuilt on every doInitialize; the valve and the pumps fall back
	 * to simulation when their configured address is 0.
	 */
	protected TecanSyringe 	mSyringe = null;
	protected TecanValve    mCleaningValve = null;
	protected TecanMembranePump mMembranePump = null;
	protected TecanPeristalticPump mWaterPump = null;
	protected TecanPeristalticPump mDetergentPump = null;
	/**
	 * Rebuilt in doInitialize after the previous instance is disposed; it carries the focus motor
	 * and the light level only when Modbus is configured.
	 */
	protected mbDev mModbusSlave = null;

	/**
	 * Either a Modbus motor or axis 4 of mTwincatNC, depending on isModbusConfigured.
	 */
	protected Motor mFocusMotor = null;

	/**
	 * Three ADS devices on the same net id; getAdsDev decides which one each configured I/O point
	 * belongs to.
	 */
	protected adsDev mTwincatPLC = null;
	protected adsDev mTwincatIO = null;
	protected adsDev mTwincatNC = null;
	/**
	 * Table axes 1 to 3 of mTwincatNC. The controller listens to the Z axis so that any value
	 * change on it ends sample well detection.
	 */
	protected Motor  mTableMotorX = null;
	protected Motor  mTableMotorY = null;
	protected Motor  mTableMotorZ = null;

	/**
	 * Venturi outputs; a change of the overflow venturi is timestamped in onDeviceValueChanged for
	 * the vacuum fault check.
	 */
	protected IO.DigitalOutput mCleanVenturi = null;
	protected IO.DigitalOutput mOverflowVenturi = null;

	protected IO.DigitalOutput mDryValve = null;
	/**
	 * Analog light output; doInitialize sets its scale and offset and limits it to 0..100, the
	 * span that autoSetLight scans.
	 */
	protected IO.AnalogOutput  mLightLevel = null;

	/**
	 * Alarm inputs. doInitialize sets each one's active level, and onDeviceValueChanged sets the
	 * matching alarm when the new value equals that level and resets it otherwise.
	 */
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
	
	/**
	 * Created only for multi-plate models and null otherwise, so callers must check isSinglePlate
	 * before using it.
	 */
	protected IO.DigitalOutput mCoverUnlock = null;	
	/**
	 * Used by scanPlateOverlap; it is only assigned in the multi-plate branch of doInitialize.
	 */
	protected IO.DigitalInput  mOverlapSensor = null;	
	
	/**
	 * Needle reference inputs; scanAndPark skips the needle check when the X input is simulated.
	 */
	protected IO.DigitalInput  mNeedleReferenceX = null;
	protected IO.DigitalInput  mNeedleReferenceY = null;
	
	/**
	 * Power output for the spectrometer and the barcode reader; null on single-plate models.
	 */
	protected IO.DigitalOutput mPowerSpectroAndBCR = null;
	
	/**
	 * Null unless the pod-in-place index is configured; onTimer checks for null before reading it.
	 */
	protected IO.DigitalInput  mPodNotInPlace = null;
	
	

	/**
	 * One plate definition per plate type, indexed by type id minus one (see getPlate).
	 */
	protected scDevPlate[] mPlates = null;
	/**
	 * Either the 2D or the 3D table; many methods cast it to the 3D type after
	 * assertNotSinglePlate.
	 */
	protected scDevPlateTable mPlateTable = null;

	/**
	 * Thermostats whose class is chosen by getThermostatType; a construction failure leaves the
	 * field null and aborts initialization.
	 */
	protected SerialThermostat mThermostatExposureTemperature = null;
	protected SerialThermostat mThermostatStorageTemperature = null;

	/**
	 * Combines the focus motor and the light output; the cleaning station exists only on
	 * multi-plate models.
	 */
	protected scDevSamplePath  mSamplePath = null;
	protected scDevCeaningStation  mCeaningStation = null;

	/**
	 * Null on single-plate models; when simulated, isPlateDetectorParked uses the table's cached
	 * default position instead.
	 */
	protected IO.DigitalInput mPlateIsParked = null;
	/**
	 * Null unless configured; its value changes drive onSampleWellDetection while detection is
	 * started.
	 */
	protected IO.AnalogInput  mSampleDetectionCounter = null;

	protected IO.AnalogInput  mWaterLevel = null;
	protected IO.AnalogInput  mDetergentLevel = null;
	protected IO.AnalogInput  mWasteLevel = null;

	/**
	 * Null on single-plate models; the controller is registered as a listener so that readouts are
	 * logged.
	 */
	protected SerialReader mBarcodeReader = null;
	protected IO.DigitalOutput mBarcodeTrigger = null;
	
	/**
	 * Always created; getEthercatState masks its reading to the low four bits.
	 */
	protected IO.AnalogInput  mEthercatState = null;
	
	protected scDevSpectrometer mSpectrometer = null;

	/**
	 * Both interlocks are disposed and rebuilt on every initialization. The plate interlock type
	 * must match the table type, because doInitialize casts the table to build it.
	 */
	private Interlock mPlateInterlock = null;
	private Interlock mPumpsInterlock = null;
	/**
	 * Rebuilt on each initialization with a reference to this controller; the regulation methods
	 * below start and stop it.
	 */
	private scLiquidPositionPID mLiquidPositionPID = null;

	/**
	 * Identity of this object marks remote callers: methods compare origin == mServer to choose
	 * confirmation dialogs, task flags and log prefixes.
	 */
	private scServer mServer = new scServer();

	/**
	 * Either the viewer's own image viewer or one created in doInitialize; null after a failed
	 * imaging setup or after dispose.
	 */
	protected ImageViewer mImageViewer = null;

	/**
	 * Final and created with the controller, so it survives re-initialization; doInitialize only
	 * reconfigures it.
	 */
	protected final scFluidDetection mFluidDetection = new scFluidDetection();

	/**
	 * The image viewer's overlay manager; all overlay updates skip drawing while it is null.
	 */
	protected OverlayManager mOverlayManager = null;

	/**
	 * Local lockout flag: cleared on every initialization and by an abort coming from the viewer;
	 * it changes the READY status text to "Lockout".
	 */
	protected boolean mLocalLockout = false;

	// Alarm codes
	final int ALARM_DEVICE_OFFLINE               = 1;
	/**
	 * Alarm codes passed to defineAlarm. checkCriticalAlarms compares against the literals 12, 14
	 * and 2, and setStateInterlock and isStateInterlock use 18, so those four values must stay
	 * equal to these constants.
	 */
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
	 * Base codes for thermostat alarms: a negative status id maps to offset minus id, so status -3
	 * becomes 503 with the first offset and 603 with the second. checkThermostatState uses the
	 * literals 500 and 600 rather than these fields.
	 */
	final int JULABO_ALARMS_OFFSET 	   = 500;
	final int HUBER_ALARMS_OFFSET 	   = 600;

	/**
	 * Holds only the collision alarm; the collision itself is handled in onDeviceValueChanged,
	 * which moves the controller to FAULT.
	 */
	int[] mFatalAlarms = { ALARM_COLLISION_DETECTION };
	/**
	 * Checked in this order by checkCriticalAlarms, checkDeviceState and
	 * assertHighLevelCommandAllowed unless prefs.allow_critical_alarms is set; the first active
	 * entry is the one named in the ALARM status.
	 */
	int[] mCriticalAlarms = { ALARM_COVER_OPEN,
							  ALARM_24V,
							  ALARM_PLC_NOT_RUNNING,
							  ALARM_FLOODING,
							  ALARM_VACUUM,
							  ALARM_ETHERCAT_OFF
		};
	/**
	 * Tank alarms, checked after the critical ones in checkDeviceState and after a clean task in
	 * onTaskEnded, again only when critical alarms are not allowed.
	 */
	int[] mFluidTankAlarms = { ALARM_WATER_EMPTY,
							   ALARM_DETERGENT_EMPTY,
							   ALARM_WASTE_FULL };

	/**
	 * Private so that instances come only from createInstance; the base constructor receives the
	 * configuration and preference classes, and the alarm table is fully defined before any device
	 * exists.
	 */
	private scControl(scViewer view, String[] arguments)
	{
		super(view, scConfig.class, scPrefs.class, true, arguments);

		// Without a viewer the logger and alarm manager keep no UI tables.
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
		
		// Both thermostat status tables are registered whatever thermostat type is configured.
		// Only negative ids become alarms: -5 becomes alarm 505 with its description. The keys
		// must be Integer objects for the cast to succeed.
		Hashtable thermostat_status = JulaboCF31.getStatusTable();
		Enumeration julabo_status_keys = thermostat_status.keys();
		while (julabo_status_keys.hasMoreElements()) {
			int id = (Integer) julabo_status_keys.nextElement();
			if (id<0) {
				String desc = (String) thermostat_status.get(id);
				defineAlarm(JULABO_ALARMS_OFFSET - id, desc);
			}
		}

		// Same mapping for the second thermostat class with the 600 base, so -5 becomes 605.
		thermostat_status = Huber125w.getStatusTable();
		Enumeration huber_status_keys = thermostat_status.keys();
		while (huber_status_keys.hasMoreElements()) {
			int id = (Integer) huber_status_keys.nextElement();
			if (id<0) {
				String desc = (String) thermostat_status.get(id);
				defineAlarm(HUBER_ALARMS_OFFSET - id, desc);
			}
		}

		// Makes sure the history folder exists before grabBackgroundImage copies timestamped
		// backgrounds into it.
		IOTools.createFolder(getImageHistoryPath());

		Logger.trace(this, "Controller instantiated");
	}

	/**
	 * The cast holds because the constructor only accepts an scViewer.
	 */
	public scViewer getViewer()
	{ return (scViewer)super.getViewer(); }

	/**
	 * Copies the Python helper libraries into the default script library folder and the task
	 * scripts into the script folder, reading them from the resources path of this class.
	 */
	protected void onCreateScriptFolder() {
		try {
			String resource_file_path = JARTools.getResourcesPath(this.getClass());
			// All files share one try block. If one extraction throws, the files after it are not
			// extracted and the error goes to onException.
			JARTools.extractResourceFile(resource_file_path + "sc.py", getDefaultScriptLibraryPath() + File.separator + "sc.py");
			JARTools.extractResourceFile(resource_file_path + "ControllerRemoteClient.py", getDefaultScriptLibraryPath() + File.separator + "ControllerRemoteClient.py");
			JARTools.extractResourceFile(resource_file_path + "ExporterClient.py", getDefaultScriptLibraryPath() + File.separator + "ExporterClient.py");
			JARTools.extractResourceFile(resource_file_path + "StandardClient.py", getDefaultScriptLibraryPath() + File.separator + "StandardClient.py");
			// The task scripts the controller runs.
			for (String script : new String[] {INIT_SCRIPT, RESET_SCRIPT, PUSH_SCRIPT, PULL_SCRIPT, FILL_SCRIPT, RECUPERATE_SCRIPT, FLOW_SCRIPT,
					CLEAN_SCRIPT, CALIBRATE_SEU_SCRIPT, TRANSFER_SCRIPT, MIX_SCRIPT, CONCENTRATION_SCRIPT})
				JARTools.extractResourceFile(resource_file_path + script, getScriptPath() + File.separator + script);
		}
		catch (Exception ex) { onException(ex, true, false); }
	}

	/**
	 * Collects the devices whose offline state onTimer reports per device but which do not move
	 * the controller into COMMUNICATION_ERROR, because they are not in the set given to
	 * setDevices. Null and already disposed entries are skipped, so the result is safe to dispose.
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
			if (dev!=null && !dev.isDisposed()) devices.add(dev);
		}

		// Plates are included because they are rebuilt on each initialization like the devices
		// above.
		if (mPlates!=null) {
			for (Device dev : mPlates) {
				if (dev!=null && !dev.isDisposed()) devices.add(dev);
			}
		}
		return devices.toArray(new Device[0]);
	}

	/**
	 * Errors are swallowed so that one failing device does not keep the rest from being disposed;
	 * doInitialize calls this before creating replacements under the same names.
	 */
	private void disposeNonCriticalDevices() {
		for (Device dev : getNonCriticalDevices()) {
			if (dev!=null) {
				try { dev.dispose(); } catch (Exception ex) { }
			}
		}
	}

	/**
	 * Tears down the imaging objects, interlocks, regulator and plates, each in its own try so one
	 * failure does not stop the rest, and then drops the device references.
	 */
	protected void doDispose()
	{
		if (mImageViewer!=null) {
			try { mImageViewer.dispose(); } catch (Exception ex) { }
			mImageViewer = null;
		}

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

		// Assumes every plate slot is filled, which doInitialize guarantees by building all of
		// them.
		if (mPlates!=null) {
			for (Device dev : mPlates) {
				try { dev.dispose(); } catch (Exception ex) { }
			}
		}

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

    /**
     * Exported to the image viewer in configure; sendEvent on it publishes the roi, state and
     * background events, and its callbacks forward detection results to the controller.
     */
    ImageViewerExporter mImageViewerExporter = new ImageViewerExporter();
    /**
     * Last meniscus x positions in pixels; null means none is known. Written only by
     * setCurrentLiquidPosition.
     */
    private int[] mCurLiquidPos = null;

    /**
     * Builds and wires all devices in dependency order: ports and bus devices first, then the I/O
     * points on them, then the composite devices, initialization, interlocks, regulation and
     * imaging. Any failure that is thrown aborts initialization, so fields created earlier stay
     * set for the next attempt.
     */
    @Override
    protected void doInitialize() throws BaseException {
        // State kept from a previous run is cleared first, because initialization can run again on
        // the same instance.
        mCurLiquidPos = null;
        mLocalLockout = false;
        scConfig cfg = getConfig();
        scPrefs prefs = getPrefs();

        startServer("BSSC", mServer);
        setRemoteInterface(getClass());

        // Alarm 15 makes the permissive preference visible in the alarm list for as long as it is
        // set.
        if (prefs.allow_critical_alarms) {
            setAlarm(ALARM_CRITICAL_ALARMS_ALLOWED);
        }

        // Old non-critical devices are disposed before replacements with the same names are
        // created below.
        disposeNonCriticalDevices();

        // Devices instantiation
        log("Device instantiation", Level.FINE);
        // The port is simulated when the whole controller is simulated or no port name is
        // configured; the warning is logged only for a real controller that lacks configuration.
        mSerialTecan = new SerialPortDevice("Tecan Serial", cfg.serial.tecan_portname, cfg.serial.baudrate);
        if (isSimulated() || !isTecanConfigured()) {
            if (!isSimulated())
                log(mSerialTecan.getName() + " is disabled", Level.WARNING);
            mSerialTecan.setSimulated(true);
        }
        // Per-device logging is attached only when FINE is enabled, keeping serial traffic out of
        // normal logs.
        if (getLogger().isLogLevelEnabled(Level.FINE))
            mSerialTecan.setLogger(getLogger());

        // A thermostat that fails to build is cleared before the exception is rethrown, so no
        // half-built instance stays referenced and initialization stops.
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
            // Periodic auto-update keeps the cached readings fresh; the temperature getters read
            // them with CACHE_NO_FETCH and never query the device themselves.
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

        // The valve and the peristaltic pumps switch to simulation when their configured address
        // is 0, so a missing unit does not block initialization.
        mSyringe = new TecanSyringe("Syringe", mSerialTecan, cfg.serial.add_syringe);
        mCleaningValve = new TecanValve("Cleaning Valve", mSerialTecan, cfg.serial.add_valve);
        if (cfg.serial.add_valve == 0)
            mCleaningValve.setSimulated(true);
        // The membrane pump is built on top of the syringe rather than on its own serial address.
        mMembranePump = new TecanMembranePump("Membrane Pump", mSyringe, 2, true);

        mWaterPump = new TecanPeristalticPump("Peristaltic Water Pump", mSerialTecan, cfg.serial.add_peristaltic_pump);
        if (cfg.serial.add_peristaltic_pump == 0)
            mWaterPump.setSimulated(true);

        mDetergentPump = new TecanPeristalticPump("Peristaltic Detergent Pump", mSerialTecan, cfg.serial.add_detergent_pump);
        if (cfg.serial.add_detergent_pump == 0)
            mDetergentPump.setSimulated(true);

        // The Modbus slave is not in the non-critical list, so it is disposed here explicitly
        // before being replaced.
        if (mModbusSlave != null) {
            mModbusSlave.dispose();
            mModbusSlave = null;
        }
        // Always created; when Modbus is disabled it is simulated and the focus and light below
        // use ADS instead.
        mModbusSlave = new mbDevBeckhoff("Beckhoff BC9120", cfg.modbus.ip);
        if (isSimulated() || !isModbusConfigured()) {
            if (!isSimulated())
                log("Modbus is disabled", Level.WARNING);
            mModbusSlave.setSimulated(true);
        }

        // All three ADS devices share the configured net id and differ only in port; they become
        // simulated together when ADS is disabled.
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

        // Venturi outputs are active-high; the dry valve keeps the output's default level.
        mCleanVenturi = new adsDO("Clean Venturi", getAdsDev(cfg.twincat.clean_venturi), getAdsIndex(cfg.twincat.clean_venturi));
        mCleanVenturi.setActiveLevel(true);
        mOverflowVenturi = new adsDO("Overflow Venturi", getAdsDev(cfg.twincat.overflow_venturi), getAdsIndex(cfg.twincat.overflow_venturi));
        mOverflowVenturi.setActiveLevel(true);
        mDryValve = new adsDO("Dry Valve", getAdsDev(cfg.twincat.dry_valve), getAdsIndex(cfg.twincat.dry_valve));

        // Table axes 1 to 3 of the NC device. Listening to Z lets onDeviceValueChanged end well
        // detection whenever Z reports a change.
        mTableMotorX = new ncMotor("Table X", mTwincatNC, 1);
        mTableMotorY = new ncMotor("Table Y", mTwincatNC, 2);
        mTableMotorZ = new ncMotor("Table Z", mTwincatNC, 3);
        mTableMotorZ.addListener(this);

        // Focus and light go through Modbus when it is configured, and otherwise through NC axis 4
        // and an ADS analog output.
        if (isModbusConfigured()) {
            mFocusMotor = new mbMotor("Focus", mModbusSlave, cfg.modbus.reg_focus_input, cfg.modbus.reg_focus_output);
            mLightLevel = new mbMem("Light", mModbusSlave, cfg.modbus.reg_light_output);
        }
        else {
            mFocusMotor = new ncMotor("Focus", mTwincatNC, 4);
            mLightLevel = new adsAO("Light", getAdsDev(cfg.twincat.light_level), getAdsIndex(cfg.twincat.light_level), 2);
        }
        // An active level of false means the condition is signalled by a low reading:
        // onDeviceValueChanged raises the alarm when the value equals the active level.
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
        // The overflow vacuum and flooding inputs have opposite senses on single-plate and
        // multi-plate models, so their active level follows isSinglePlate.
        mOverflowVacuumError.setActiveLevel(!isSinglePlate());
        mCleanVacuumError = new adsDI("Clean Venturi OK", getAdsDev(cfg.twincat.clean_venturi_ok), getAdsIndex(cfg.twincat.clean_venturi_ok));
        mCleanVacuumError.setActiveLevel(false);
        mFlooding = new adsDI("Flooding", getAdsDev(cfg.twincat.flooding), getAdsIndex(cfg.twincat.flooding));
        mFlooding.setActiveLevel(isSinglePlate());
        mVacuumError = new adsDI("Vacuum State", getAdsDev(cfg.twincat.vacuum_ok), getAdsIndex(cfg.twincat.vacuum_ok));
        mVacuumError.setActiveLevel(false);
        // The pod input exists only when its index is configured; an active-low reading means the
        // pod is missing.
        if (isAdsIndexConfigured(cfg.twincat.pod_in_place)) {
            mPodNotInPlace = new adsDI("Pod In Place", getAdsDev(cfg.twincat.pod_in_place), getAdsIndex(cfg.twincat.pod_in_place));
            mPodNotInPlace.setActiveLevel(false);
        }
        else
            mPodNotInPlace = null;
        mEthercatState = new adsAI("Ethercat State", getAdsDev(cfg.twincat.ethercat_state), getAdsIndex(cfg.twincat.ethercat_state), 2);

        // One plate object per plate type, named Plate1 to Plate4 and initialized here directly
        // rather than through initializeDevices.
        mPlates = new scDevPlate[getNumberOfPlateTypes()];
        for (int i = 0; i < mPlates.length; i++) {
            mPlates[i] = new scDevPlate("Plate" + (i + 1));
            mPlates[i].initialize();
        }

        // Single-plate models use the 2D table; the fields for multi-plate-only hardware are set
        // to null so that code testing for null skips them.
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
            // Multi-plate models add cover unlock, overlap and needle sensors, the power output,
            // the park detector and the 3D table.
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

            // These outputs and position inputs are local because the cleaning station is their
            // only user.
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
            // The station is forced into simulation only when the whole controller is simulated.
            if (isSimulated())
                mCeaningStation.setSimulated(true);

            // The reader is simulated when the controller is simulated or no port is configured;
            // registering the controller as listener makes each readout appear in the log.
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

        // Each optional analog input stays null when its index is not configured; its getter then
        // fails in assertDeviceInstantiated.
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

        // Built after the focus motor and light output it combines.
        mSamplePath = new scDevSamplePath("Sample Path", mFocusMotor, mLightLevel);

        // The spectrometer is optional; isSpectrometerConfigured guards every later use.
        if (isSpectrometerConfigured()) {
            mSpectrometer = new scDevSpectrometer("Spectrometer", cfg.spetrometer_address);
            if (isSimulated())
                mSpectrometer.setSimulated(true);
        }
        else
            mSpectrometer = null;

        // Clears any spectrometer reference readout left from an earlier run.
        clearSpectrometerReadout();

        // Runs after every ADS point exists. Each child of the IO and PLC devices reports changes
        // to this controller, and becomes simulated when the controller is simulated, ADS is
        // disabled, or its own index is undefined, so one bad index does not fail the bus.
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

        // Bus failures are reported through onException instead of being thrown, so initialization
        // goes on to the EtherCAT check below.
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
        // In simulation the value 8 makes getEthercatState report RUNNING. On real hardware
        // initialization stops here with "Ethercat is off" unless the masked state is 8; a raw
        // reading of 0x18 masks to 8 and passes.
        mEthercatState.initialize();
        if (mEthercatState != null && mEthercatState.isSimulated())
            mEthercatState.setSimulatedValue(8);
        if (getEthercatState() != org.renveno.ctrl.State.RUNNING)
            throw new BaseException("Ethercat is off");
        // Light scale, offset and range are applied after its initialization so they take effect
        // on the fresh device.
        mSerialTecan.initialize();
        mLightLevel.initialize();
        mLightLevel.setScale(-0.0030519);
        mLightLevel.setOffset(100.0030518);
        mLightLevel.setRange(0.0, 100.0);

        log("Initializing critical devices", Level.FINE);
        // These are the devices that getDevices returns, whose online state checkDeviceState and
        // start examine, and whose failures put the controller into COMMUNICATION_ERROR.
        setDevices(new Device[]{mSyringe, mCleaningValve, mWaterPump, mDetergentPump, mCleanVenturi, mOverflowVenturi, mPlateTable, mTwincatPLC, mSamplePath});
        initializeDevices();

        // Initialize the non-critical devices separately
        log("Initializing non-critical devices", Level.FINE);
        // Non-critical devices are initialized one by one; the station and reader are null on
        // single-plate models.
        if (mCeaningStation != null)
            mCeaningStation.initialize();
        if (mBarcodeReader != null)
            mBarcodeReader.initialize();
        mThermostatExposureTemperature.initialize();
        mThermostatStorageTemperature.initialize();

        log("Initializing interlocks", Level.FINE);

        // The plate interlock type follows the table type; the 3D variant also needs the cleaning
        // station.
        if (mPlateInterlock != null)
            mPlateInterlock.dispose();
        if (isSinglePlate())
            mPlateInterlock = new scInterlockTable2D((scDevPlateTable.scDevPlateTable2d)mPlateTable);
        else
            mPlateInterlock = new scInterlockTable3D((scDevPlateTable.scDevPlateTable3d)mPlateTable, mCeaningStation);
        mPlateInterlock.initialize();
        mPlateInterlock.setLogger(getLogger());
        // Activation follows prefs.enable_interlock only here, which is why setPrefs asks for a
        // restart when that preference changes.
        mPlateInterlock.setActive(prefs.enable_interlock);

        if (mPumpsInterlock != null)
            mPumpsInterlock.dispose();
        mPumpsInterlock = new scInterlockPumps(mWaterPump, mDetergentPump);
        mPumpsInterlock.initialize();
        mPumpsInterlock.setLogger(getLogger());
        mPumpsInterlock.setActive(prefs.enable_interlock);

        if (isSpectrometerConfigured())
            mSpectrometer.initialize();

        log("Initializing liquid position regulation", Level.FINE);
        // The regulator is recreated so it works with the newly built sample path devices.
        if (mLiquidPositionPID != null)
            mLiquidPositionPID.dispose();
        mLiquidPositionPID = new scLiquidPositionPID(this);

        log("Initializing imaging", Level.FINE);

        // Any previous image viewer is disposed; the new one comes from the viewer when one is
        // available and is created otherwise.
        if (mImageViewer != null) {
            try {
                mImageViewer.dispose();
            }
            catch (Exception ex) {
            }
            mImageViewer = null;
        }
        try {
            if (getViewer() != null) {
                mImageViewer = getViewer().getImageViewer();
            }
            if (mImageViewer == null)
                mImageViewer = new ImageViewer();
            mImageViewer.configure(cfg.image, getImagePath(), getLogger(), mImageViewerExporter);
            // The controller registers itself as frame listener only when image processing is
            // enabled.
            mImageViewer.setListener(cfg.img_proc.enabled ? this : null);
            if (mImageViewer.getOverlayManager() == null)
                mImageViewer.setOverlayManager(new OverlayManager());
            mOverlayManager = mImageViewer.getOverlayManager();
            // Resets the detection state through setFluidDetectionState, which applies the
            // configured permanent mode.
            stopFluidDetection();
        }
        catch (Exception ex) {
            // On failure both imaging references are cleared, so methods that check for null
            // report an initialization error instead of using a broken viewer.
            if (mImageViewer != null)
                mImageViewer.setListener(null);
            mImageViewer = null;
            mOverlayManager = null;
            throw new BaseException("Error initializing image viewer - " + getExceptionDesc(ex));
        }

        log("Initializing image processing", Level.FINE);
        try {
            // Detection is configured only when processing is enabled and the viewer renders its
            // frames locally; the stored background image is loaded when its file exists.
            if (cfg.img_proc.enabled && !mImageViewer.isDisabled() && !mImageViewer.isExternallyRendered()) {
                mFluidDetection.setUseNativeLibrary(cfg.img_proc.use_native_library);
                mFluidDetection.setROI(prefs.capillary_location);
                mFluidDetection.setParameters(cfg.img_proc.min_peak_distance, cfg.img_proc.max_number_of_peaks, cfg.img_proc.detect_single_peaks);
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

        // Overlays are drawn only after the overlay manager exists.
        updateBeamMarkOverlay();
        updateROIOverlay();

        // A table interlocked at start-up is cleared through safeClearInterlock before the
        // controller goes on.
        if (mPlateInterlock.isActive() && mPlateInterlock.isInterlocked()) {
            log("Interlocked", Level.WARNING);
            safeClearInterlock(this);
        }

        // Recomputes the needle alarm from the stored reference offsets and enters LOADING when
        // the table already sits at the load position.
        checkNeedleAlarms();
        checkPlateLoadingState();

        // Simulated tank levels are given fixed values so the level readouts show something.
        if (mWaterLevel != null && mWaterLevel.isSimulated())
            mWaterLevel.setSimulatedValue(50);
        if (mDetergentLevel != null && mDetergentLevel.isSimulated())
            mDetergentLevel.setSimulatedValue(30);
        if (mWasteLevel != null && mWasteLevel.isSimulated())
            mWasteLevel.setSimulatedValue(20);

        // In simulation the table starts at its default position.
        if (isSimulated() && mPlateTable != null) {
            mPlateTable.moveDefaultPosition();
        }
        log("Finished initialization", Level.FINE);
    }//Water, detergent and waste

    /**
     * Set to the current time when the overflow venturi switches on and to 0 when it switches off;
     * checkVacuumSwitchAlarms escalates to FAULT only within 3000 ms of that moment.
     */
    private long mOverflowVenturiActivatedTimestamp = 0;

    /**
     * Timer ticks left before the last liquid position expires: setCurrentLiquidPosition sets it
     * to 2, and onTimer clears the position when it counts down to 0.
     */
    private int mCounterBeamLocation = 0;

    /**
     * An explicit server in the config wins; otherwise a non-empty symbol selects the PLC, and
     * everything else, including a null config, uses the IO device. A config with only a symbol
     * set resolves to mTwincatPLC.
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

    /**
     * Index resolution is delegated to the configuration, with the PLC device given for symbolic
     * names.
     */
    private adsIndex getAdsIndex(scConfig.TwincatConfig.IndexConfig ic) throws BaseException {
        return getConfig().twincat.getIndex(mTwincatPLC, ic);
    }

    private boolean isAdsIndexConfigured(scConfig.TwincatConfig.IndexConfig ic) {
        return getConfig().twincat.isConfigured(ic);
    }

    /**
     * Set by requestHardwareInit and cleared by init; together with alarm 13 it makes start run
     * init instead of reset.
     */
    private boolean mHardwareInitRequest = false;
    /**
     * Consumed in onTaskEnded when init.py ends: a reset follows only if init finished without an
     * exception.
     */
    private boolean mSoftwareResetAfterInit = false;

    /**
     * Records the request only; nothing runs until start or another call to init.
     */
    public void requestHardwareInit(boolean trigger_software_reset) {
        mHardwareInitRequest = true;
        mSoftwareResetAfterInit = trigger_software_reset;
    }

    /**
     * A pending init comes either from restored 24V (alarm 13) or from an explicit request.
     */
    public boolean isHardwareInitPending() {
        return hasAlarmActive(ALARM_HW_INIT_PENDING) || mHardwareInitRequest;
    }

    /**
     * Asks the user; on yes it references all three table axes and runs init. A true result tells
     * the caller not to repeat the motor reset.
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
     * A missing model falls back to V2D1, a single-plate model.
     */
    public scConfig.DeviceModel getModel() {
        if (getConfig().model == null) {
            return scConfig.DeviceModel.V2D1;
        } else {
            return getConfig().model;
        }
    }

    /**
     * A missing thermostat type falls back to the default type, which also selects the 500 alarm
     * base.
     */
    public scConfig.ThermostatType getThermostatType(){
        if(getConfig().thermostat == null){
            return scConfig.ThermostatType.Julabo;
        }else{
            return getConfig().thermostat;
        }
    }

    /**
     * All three tests below use the same model-name prefix: a model such as "V2D1" is single-row
     * and single-plate and has no pneumatic cleaning station.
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

    /**
     * Used by operations that only exist on the 2D table.
     */
    protected void assertSinglePlate() throws BaseException {
        if (!isSinglePlate()) {
            throw new BaseException("Bad plate table device");
        }
    }

    /**
     * Guards operations that cast the table to the 3D type.
     */
    protected void assertNotSinglePlate() throws BaseException {
        if (isSinglePlate()) {
            throw new BaseException("Bad plate table device");
        }
    }

    @Override
    public scPrefs getPrefs() {
        return (scPrefs) super.getPrefs();
    }

    /**
     * Alarm 15 and interlock activation are applied only in doInitialize, so changing either of
     * them needs a restart; otherwise only the ROI, the overlays and the listeners are refreshed
     * at once.
     */
    public synchronized void setPrefs(scPrefs prefs) throws BaseException {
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
            // Cover open raises alarm 2 and, while started, aborts a running task or else stops
            // all devices.
            if (source == mCoverOpen) {
                if ((boolean) value == mCoverOpen.getActiveLevel()) {
                    setAlarm(ALARM_COVER_OPEN);
                    if (getState().isStarted()) {
                        if (isExecutingTask()) {
                            abort(this);
                        } else {
                            stopAllDevices();
                        }
                    }
                } else {
                    // When the cover closes the alarm is cleared and the state rechecked, the
                    // cleaning station is parked, and the table axes are re-referenced; the first
                    // reading, with no former value, skips the re-referencing.
                    resetAlarms(ALARM_COVER_OPEN);
                    if (getState() == org.renveno.ctrl.State.ALARM) {
                        checkDeviceState();
                    }
                    if (!isSinglePlate() && getState().isStarted()) {
                        mCeaningStation.park();
                    }
                    if (former_value != null && getState().isStarted()) {
                        boolean do_reset_motors = true;
                        //A pending hardware init accepted by the user replaces the motor reset
                        if (isHardwareInitPending() && showHardwareInitMessage()) {
                            do_reset_motors = false;
                        }
                        if (do_reset_motors) {
                            // When any axis reports an error mask it is given a second before
                            // referencing.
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
                // A collision is raised only while both EtherCAT and the PLC report RUNNING; it
                // aborts and leaves the controller in FAULT until restart.
                if ((boolean) value == mCollisionDetection.getActiveLevel()) {
                    if (getEthercatState() == org.renveno.ctrl.State.RUNNING && getPLCState() == org.renveno.ctrl.State.RUNNING) {
                        setAlarm(ALARM_COLLISION_DETECTION);
                        setStateFault("Collision detected: check the state of the instrument and restart the control software");
                    }
                } else {
                    resetAlarms(ALARM_COLLISION_DETECTION);
                }
            } else if (source == mPower24Error) {
                // Loss of 24V raises alarm 4. Its return sets alarm 13, and the init dialog
                // appears only while the cover is closed and the controller is ready; the first
                // reading is not treated as a return.
                if ((boolean) value == mPower24Error.getActiveLevel()) {
                    setAlarm(ALARM_24V);
                } else {
                    resetAlarms(ALARM_24V);
                    if (former_value != null) {
                        if (getState() == org.renveno.ctrl.State.ALARM) {
                            checkDeviceState();
                        }
                        setAlarm(ALARM_HW_INIT_PENDING);
                        //If cover is closed
                        if (!isCoverOpen() && getState().isReady()) {
                            showHardwareInitMessage();
                        }
                    }
                }
            } else if (source == mVacuumError) {
                if ((boolean) value == mVacuumError.getActiveLevel()) {
                    setAlarm(ALARM_VACUUM);
                } else {
                    resetAlarms(ALARM_VACUUM);
                }
            } else if (source == mWaterEmpty) {
                if ((boolean) value == mWaterEmpty.getActiveLevel()) {
                    setAlarm(ALARM_WATER_EMPTY);
                } else {
                    resetAlarms(ALARM_WATER_EMPTY);
                }
            } else if (source == mDetergentEmpty) {
                if ((boolean) value == mDetergentEmpty.getActiveLevel()) {
                    setAlarm(ALARM_DETERGENT_EMPTY);
                } else {
                    resetAlarms(ALARM_DETERGENT_EMPTY);
                }
            } else if (source == mWasteFull) {
                if ((boolean) value == mWasteFull.getActiveLevel()) {
                    setAlarm(ALARM_WASTE_FULL);
                } else resetAlarms(ALARM_WASTE_FULL);
            } else if (source == mFlooding) {
                if ((boolean) value == mFlooding.getActiveLevel()) {
                    setAlarm(ALARM_FLOODING);
                } else {
                    resetAlarms(ALARM_FLOODING);
                }
            } else if (source == mEthercatState) {
                if (getEthercatState() == org.renveno.ctrl.State.RUNNING) {
                    resetAlarms(ALARM_ETHERCAT_OFF);
                } else{
                    setAlarm(ALARM_ETHERCAT_OFF);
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
                stopSampleWellDetection();
            }
        } catch (Exception ex) {
            log(ex);
        }
    }

    /**
     * Background activity that onTimer starts in states 201 and 202. In COMMUNICATION_ERROR it
     * pings the offline devices first, and it returns early when the controller is not started or
     * a stop was requested.
     */
    class DeviceChecker extends Activity {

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

    /**
     * Skipped while in the interlock state with alarm 18 active. Otherwise it raises or clears the
     * offline alarm for each critical device and moves the state: with every device online,
     * COMMUNICATION_ERROR or ALARM becomes READY unless a critical or tank alarm is active and not
     * allowed; with one device offline, READY or ALARM becomes COMMUNICATION_ERROR.
     */
    private void checkDeviceState() {
        //18: interlock alarm
        if (isStateInterlock() && hasAlarmActive(ALARM_INTERLOCK)) {
            return;
        }
        boolean all_devices_ok = true;
        for (Device device : getDevices()) {
            //1: device communication alarm
            if (device.isOnline()) {
                resetAlarms(device, ALARM_DEVICE_OFFLINE);
            } else {
                all_devices_ok = false;
                setAlarm(device, ALARM_DEVICE_OFFLINE);
            }
        }

        if (all_devices_ok) {
            // Critical alarms are checked before tank alarms, so an active cover alarm names the
            // status even when a tank is empty.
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
    /**
     * Starts as UNKNOWN so the first timer tick always logs the PLC state and sets or clears alarm
     * 5.
     */
    private org.renveno.ctrl.State mPLCState = org.renveno.ctrl.State.UNKNOWN;
    /**
     * Last thermostat status ids; checkThermostatState rebuilds the thermostat alarms only when
     * the id changes.
     */
    private Integer mStatusExposureTemperatureThermostat = null;
    private Integer mStatusStorageTemperatureThermostat = null;

    /**
     * Consecutive timer ticks on which the parked sensor and the table position disagree.
     */
    private int mCounterPlateDetectorParked = 0;

    /**
     * Periodic housekeeping in a fixed order: PLC state, input polling (which can fire
     * onDeviceValueChanged), plate loading, interlocks, pod, vacuum switches, thermostats,
     * state-specific checks, non-critical offline alarms, expiry of the liquid position and the
     * park detection check.
     */
    @Override
    protected void onTimer() throws ThreadInterruptedException {
        org.renveno.ctrl.State plc_state = getPLCState();
        if (plc_state != mPLCState) {
            mPLCState = plc_state;
            log("PLC State: " + mPLCState.getName());
            if (plc_state == org.renveno.ctrl.State.RUNNING) {
                resetAlarms(ALARM_PLC_NOT_RUNNING);
            } else {
                setAlarm(ALARM_PLC_NOT_RUNNING);
            }
        }

        // Only inputs are polled; tryUpdate does not throw, so one unreachable point does not stop
        // the loop.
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
            setAlarm(ALARM_INTERLOCK);
        } else {
            resetAlarms(ALARM_INTERLOCK);
        }

        // The pump interlock raises alarm 20 and is cleared again on the same tick; clearing
        // failures are ignored and retried on the next tick.
        if (mPumpsInterlock.isActive() && mPumpsInterlock.isInterlocked()) {
            setAlarm(ALARM_PUMP_INTERLOCK);
            try {
                mPumpsInterlock.safeClearInterlock();
            } catch (BaseException ex) {
            }
        } else {
            resetAlarms(ALARM_PUMP_INTERLOCK);
        }

        try {
            if (mPodNotInPlace != null) {
                if (mPodNotInPlace.isActive()) {
                    setAlarm(ALARM_POD_NOT_IN_PLACE);
                } else {
                    resetAlarms(ALARM_POD_NOT_IN_PLACE);
                }
            }
        } catch (org.renveno.ctrl.Device.DeviceException ex) {
        }

        checkVacuumSwitchAlarms();

        mStatusExposureTemperatureThermostat = checkThermostatState(mThermostatExposureTemperature, mStatusExposureTemperatureThermostat, isExposureTemperatureThermostatConfigured());
        mStatusStorageTemperatureThermostat = checkThermostatState(mThermostatStorageTemperature, mStatusStorageTemperatureThermostat, isStorageTemperatureThermostatConfigured());

        //Check the main alarms
        switch (getState().getID()) {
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

        for (Device device : getNonCriticalDevices()) {
            if (device.isOnline()) {
                resetAlarms(device, ALARM_DEVICE_OFFLINE);
            } else {
                setAlarm(device, ALARM_DEVICE_OFFLINE);
            }
        }

        // The liquid position expires two ticks after its last update: from 2 it goes to 1, then
        // to 0, and at 0 it is cleared.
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
                // Agreement clears alarm 19 and the counter; the first mismatch only counts to 1,
                // and the second in a row (2 > 1) raises the alarm, filtering out a single tick
                // taken while the table is moving.
                if (isPlateClearedForCleaning() == isPlateDetectorParked()) {
                    resetAlarms(ALARM_PLATE_PARK_DETECTION);
                    mCounterPlateDetectorParked = 0;
                } else if (++mCounterPlateDetectorParked > 1) {
                    setAlarm(ALARM_PLATE_PARK_DETECTION);
                }
            } catch (ThreadInterruptedException ex) {
                // Interruption propagates so the timer thread can end; other errors are only
                // logged.
                throw ex;
            } catch (BaseException ex) {
                log(ex);
            }
        }
    }

    @Override
    protected void stopTimer() {
        super.stopTimer();
        mDeviceChecker.stop();
    }


    protected String getImageHistoryPath(){
        return getImagePath() + File.separator + "history";
    }
    /**
     * Fixed file name for the current background; initialization loads it and grabBackgroundImage
     * overwrites it.
     */
    protected String getBackgroundFilename() {
        return getImagePath() + File.separator + "background.png";
    }

    /**
     * Timestamped copy name in yyyyMMdd_HHmmss format, giving one history file per second at most.
     */
    protected String getBackgroundHistoryFilename() {
        return (getImageHistoryPath() + File.separator + "background_" + DataTools.getCurTimeStr("yyyyMMdd_HHmmss") + ".png");
    }

    @Override
    protected void onStateChanged(org.renveno.ctrl.State state, org.renveno.ctrl.State former_state, String status) {
        // Remote clients of the server get the state and status as events.
        sendServerEvent("state", state.toString());
        if (status.length() > 0)
            sendServerEvent("status", status);
        try {
            state.getID();
            if (!isSinglePlate() && state.isStarted()) {
                mCoverUnlock.setActive(state == org.renveno.ctrl.State.LOADING);
            }
        } catch (BaseException ex) {
            log(ex);
        }
    }

    /**
     * Status texts. The first four are used by setStatus to replace the default READY text; the
     * script texts match the status arguments given to execScript.
     */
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

    /**
     * Only the default READY text is rewritten, with priority loaded over cleaned over lockout.
     * Regulation adds a suffix, so a loaded sample under regulation shows "Loaded - Fixed liquid
     * position".
     */
    @Override
    public synchronized void setStatus(String status) {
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

    /**
     * Start-up scripts are recognized by name suffix; checkCriticalAlarms tolerates an open cover
     * while one of them runs.
     */
    private boolean isExecutingStartupScript() {
        return isScriptRunning() && (getScriptName().endsWith("reset.py") || getScriptName().endsWith("init.py"));
    }

    /**
     * Returns false after switching to ALARM for the first active tank alarm; with critical alarms
     * allowed it always returns true.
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

    /**
     * The interlock takes precedence over the other alarms. For flooding (12) or vacuum error (14)
     * the running task is aborted and the table is sent to its default position before ALARM is
     * entered; an open cover (2) is skipped while a start-up script runs.
     */
    private boolean checkCriticalAlarms() {
        if (hasAlarmActive(ALARM_INTERLOCK)) {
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

    /**
     * The task is aborted first, ignoring errors, so FAULT is entered even when abort fails.
     */
    private void setStateFault(String msg) {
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

    /**
     * The interlock state is an ALARM whose status is exactly alarm 18's description;
     * isStateInterlock depends on that text.
     */
    private void setStateInterlock() {
        setState(org.renveno.ctrl.State.ALARM, getAlarmDesc(18));
    }

    public boolean isStateInterlock() {
        return getState() == org.renveno.ctrl.State.ALARM && getAlarmDesc(18).equals(getStatus());
    }

    /**
     * Set only when fill.py ends successfully; the volume, well and viscosity are recorded
     * earlier, when the fill starts.
     */
    private boolean bSampleLoaded = false;

    /**
     * Set by flowAll after the whole loaded volume has been sent to flow.
     */
    private boolean bFlowedAll = false;

    private Double mLoadedSampleVolume = null;
    private scDevPlateTable.Well mLoadedWell = null;
    private scPrefs.ViscosityLevel mLoadedViscosity = null;

    /**
     * A sample counts as loaded only when the flag is set and a volume was recorded.
     */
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
     * Returns null while a fill is still running, even though the volume was already recorded.
     */
    private Double getLoadedSampleVolume() {
        if (!bSampleLoaded) {
            return null;
        }
        return mLoadedSampleVolume;
    }

    /**
     * Records the fill parameters before the script runs; the loaded flag stays false until
     * onSampleLoaded.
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

    /**
     * Clears every loaded-sample record; called before fills, cleans and resets, and when a fill
     * fails.
     */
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

    /**
     * A clean counts as finished only if a full clean or calibration set bCleanStarted and its
     * task then reached onCleaned.
     */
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


    /**
     * getHardwareStatus returns these literal texts for its first and last cases.
     */
    public static final String HARDWARE_STATUS_OK = "OK";
    public static final String HARDWARE_STATUS_UNKNOWN = "Unknown";
	
	protected TecanSyringe getSyringe() {
		return mSyringe;
	}
	
	/**
	 * Null before initialization; the syringe valve belongs to the syringe object.
	 */
	protected TecanValve getSyringeValve() {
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
	
	/**
	 * Valid only after initialization, because it reads the plate table.
	 */
	protected int getNumberOfPlatePositions() {
		return mPlateTable.getPlates();
	} 

	protected int getCurrentPlateId(int index) {
		return mPlateTable.getPlateID(index);
	}
	
	/**
	 * Returns null before initialization; otherwise the index is passed to the table unchanged.
	 */
	protected scDevPlate getCurrentPlate(int index) {
		if (mPlateTable == null)
			return null;
		return mPlateTable.getPlate(index);
	} 
	
	
	
	/**
	 * Fixed count that sizes mPlates and bounds getPlate.
	 */
	protected int getNumberOfPlateTypes() {
		return 4;
	}
	
	/**
	 * Plate type ids start at 1.
	 */
	protected scDevPlate getPlate(int pid) {
		// Plate type ids run from 1: id 1 gives mPlates[0], while 0 or 5 give null.
		if (pid < 1 || pid > getNumberOfPlateTypes())
			return null;
		return mPlates[pid-1];
	} 

	
	protected scDevPlate getPlate(String type) {
		// The first plate whose type matches after trimming and ignoring case is returned.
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
	
	/**
	 * Guards commands that need liquid in the path, such as a remote recuperate or flow.
	 */
	private void assertNotCleaned() throws org.renveno.ctrl.State.StateException {
		if (isCleaned())
			throw new org.renveno.ctrl.State.StateException("Sample path is empty");

	}
	
	private void onCleanStarted() {
		bCleanStarted = true;
	}
	
	/**
	 * The background image is grabbed right after a successful clean, when the path is empty,
	 * except in simulation. The path counts as cleaned only when a full clean or calibration had
	 * started.
	 */
	private void onCleaned() {
		if (!isSimulated())
			grabBackgroundImage();
		if (bCleanStarted)
			bCleaned = true;
		bCleanStarted = false;
	}
	
	/**
	 * Any operation that puts liquid in the path clears both cleaning flags and the spectrometer
	 * reference readout.
	 */
	private void onSoiled() {
		bCleaned = false;
		bCleanStarted = false;

		clearSpectrometerReadout();
	}
	
	/**
	 * Recuperate is allowed only in the green sample mode.
	 */
	private void assertGreenSample() throws org.renveno.ctrl.State.StateException {
		if (getSampleType() == scPrefs.SampleType.yellow)
			throw new org.renveno.ctrl.State.StateException("Controller is in yellow sample mode.");
		else if (getSampleType() == scPrefs.SampleType.red)
			throw new org.renveno.ctrl.State.StateException("Controller is in red sample mode.");
	}


	/**
	 * Most liquid commands are refused in the red sample mode.
	 */
	private void assertNotRedSample() throws org.renveno.ctrl.State.StateException {
		if (getSampleType() == scPrefs.SampleType.red)
			throw new org.renveno.ctrl.State.StateException("Controller is in red sample mode.");
	}


	/*
	 * ASSERTIONS (checks for pre-conditions) 
	 */
	
	private void assertExportedWriteCommandAllowed() throws org.renveno.ctrl.State.StateException {
		// Exported write commands need an initialized controller that is not in error and not
		// running a task.
		org.renveno.ctrl.State st = getState();
		st.assertInitialized();
		st.assertNotInError();
		assertNotExecutingTask();		
	}
	
	/**
	 * Lists every active critical alarm in one message, for example "Command refused due to active
	 * alarms:\n- Cover open ", unless critical alarms are allowed; a running abort refuses the
	 * command as well.
	 */
	private void assertHighLevelCommandAllowed() throws org.renveno.ctrl.State.StateException {
		String aux = "";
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
	 * Device access needs only a started state, which is looser than the exported-command check
	 * above.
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
	

	/**
	 * The well is hidden until the fill completes.
	 */
	public scDevPlateTable.Well getLoadedWell() {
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
		// Plate -1 means plate 0 on single-plate models. Row -1 is allowed only on a single-plate
		// model whose plate has one row; otherwise the row and column must lie within the plate,
		// so row 8 of an 8-row plate is invalid. With barcode scanning on, the plate must also
		// have a scanned or forced id.
		int plate_index = well.plate;
		if (plate_index == -1 && isSinglePlate())
			plate_index = 0;
		scDevPlate plate = getCurrentPlate(plate_index);
		BaseException invalid_well_exception = new BaseException("Invalid well: " + well.toString());
		if (plate == null)
			throw invalid_well_exception;
		if ((isSinglePlate() && well.row == -1 && plate.getRows() == 1) ||
				(well.row < plate.getRows() && well.row >= 0)) {
			if (well.column < plate.getColumns() && well.column >= 0) {
				if (isPlateBarcodeScanEnabled() && plate.getScanPlateCodebar())
					if (getPlateID(well.plate) == null)
						throw new BaseException("Plate " + (well.plate+1) + " not detected");
			} else
				throw invalid_well_exception;
		} else
			throw invalid_well_exception;
	}
	

	/**
	 * Hidden until the fill completes, like the loaded well.
	 */
	public scPrefs.ViscosityLevel getLoadedViscosity() {
		if (isSampleLoaded())
			return mLoadedViscosity;
		return null;
	}
	
	
	/*
	 * SAMPLE PLATE LOADING 
	 */

	private void checkPlateLoadingState() throws ThreadInterruptedException {
		// Multi-plate only: reaching the load position while idle enters LOADING, and leaving it
		// while LOADING returns to READY. Other errors are ignored, because this runs on every
		// timer tick.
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
		// Reports the first problem in priority order: missing devices or not started, PLC state,
		// EtherCAT, 24V, collision, flooding. A PLC that is running but has no 24V gives "No 24V".
		try {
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
	 * Synthetic digital input that is active when any of the three tank sensors is active; it
	 * takes the same parent device as the water sensor.
	 */
	class FluidTanksStatus extends IO.DigitalInput {
		FluidTanksStatus() {
			super("Fluid Tanks", mWaterEmpty.getParent());
		}
		@Override
		public boolean read(ReadMode mode) throws Device.DeviceException, ThreadInterruptedException {
			// A device read refreshes the three sensors and then evaluates the cached values;
			// read_hw calls read in cached mode, so the two methods do not recurse.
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
			return this.read(ReadMode.CACHED);
		}
		/**
		 * Names the first active condition in the order water, detergent, waste.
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
		// Returns null before initialization; otherwise a new wrapper on each call.
		if (mWaterEmpty == null)
			return null;
		return new FluidTanksStatus();
	}
	
	
	@Override
	public synchronized void start() throws BaseException {
		// Pings every critical device first; any offline device moves the controller to
		// COMMUNICATION_ERROR and throws, so neither script runs. Otherwise a pending hardware
		// init runs init.py, else reset.py.
		assertStateOK();
		log("Start control");
		setState(org.renveno.ctrl.State.STARTING);
		pingAllDevices();
		String offline_devices = "";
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
		// The liquid position and the image-processing overlays are cleared so nothing stale shows
		// while stopped.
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
	 * Serialized by mAbortLock, which the finally block always releases. The controller must be
	 * started. Devices are stopped once with errors ignored; after a task was stopped they are
	 * stopped again with errors passed on, and result id 0 is recorded. A MOVING state always
	 * returns to READY.
	 */
	public void abort(Object origin) throws BaseException {
		mAbortLock.get();
		try {
			logExportedWriteCommand(origin, "Abort"); 
			// An abort from the local viewer also ends the local lockout.
			if (origin == getViewer() && getLocalLockout())
				setLocalLockout(this, false);
			getState().assertStarted();
			boolean was_executing_task = isExecutingTask();
			stopRegulateLiquidPosition();
			try {
				stopAllDevices();
			} catch (Exception ex) {}
			stopTask();
			if (was_executing_task) {
				setLastTaskResultId(0);
				stopAllDevices();
			}
			if (isStateInterlock()) {
				log("Interlocked", Level.WARNING);
				safeClearInterlock(this);
			}
		} finally {
			if (getState() == org.renveno.ctrl.State.MOVING)
				setState(org.renveno.ctrl.State.READY);
			mAbortLock.release();
		}
	}
	

	/*
	 * SCRIPTS
	 */
	private final String INIT_SCRIPT ="init.py";	
	/**
	 * Task script file names resolved under getScriptPath; onCreateScriptFolder extracts them, and
	 * onTaskEnded matches finished tasks by these suffixes.
	 */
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
	 * Callers whose string form is "Script" skip the exported-command checks in detectCapillary,
	 * autoFocus and autoSetLight.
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
		// Remote tasks get bit 8 and local tasks bit 2; sync adds bit 1. A local synchronous task
		// gets 3, a remote asynchronous one 8. onTaskEnded treats a task without bit 2 as remote.
		long ret = remote ? 8L : 2L;
		if (sync)
			ret |= 1L;
		return ret;
	}
	

	/**
	 * Reset with HW initialization 
	 */
	public synchronized void init(Object origin) throws BaseException {
		// Init discards the cleaning and loaded-sample records, clears the pending-init request
		// and alarm 13, and starts init.py asynchronously.
		logExportedWriteCommand(origin, "Initialize");
		onSoiled();
		onSampleUnloaded();
		boolean remote = (origin == mServer);
		mHardwareInitRequest = false;
		resetAlarms(ALARM_HW_INIT_PENDING);
		resetScriptManager();
		execScript(getScriptPath() + File.separator + INIT_SCRIPT, null, getTaskFlags(remote, false), "Initializing Hardware");
	}
	

	/**
	 * Reset without HW re-initialization
	 */
	public synchronized void reset(Object origin) throws BaseException {
		// Unlike init, reset keeps the cleaning state and only forgets the loaded sample.
		logExportedWriteCommand(origin, "Reset");
		onSampleUnloaded();
		boolean remote = (origin == mServer);
		resetScriptManager();
		execScript(getScriptPath() + File.separator + RESET_SCRIPT, null, getTaskFlags(remote, false), "Resetting");
	}


	public synchronized void restart(Object origin, boolean initialize_hardware) throws BaseException {
		// The base restart receives true for local callers. With hardware init requested, the
		// flags are cleared and an init followed by a reset is queued for the next start.
		logExportedWriteCommand(origin, "Restart (initialize hardware = " + initialize_hardware + ")"); 
		boolean remote = (origin == mServer);
		super.restart(!remote);
		if (initialize_hardware) {
			onSampleUnloaded();
			onSoiled();
			requestHardwareInit(true);
		}
	}
	

	
	/**
	 * 
	 * @return
	 */
	private int getViscosityID() {
		// Viscosity ids are 1-based: the first enum constant gives 1.
		return getViscosityID(getPrefs().viscosity_level);
	}
	
	
	/**
	 * 
	 * @param level
	 * @return
	 */
	private int getViscosityID(scPrefs.ViscosityLevel level) {
		return level.ordinal()+1;
	}

	
	/**
	 * 
	 * @param msg
	 * @return
	 */
	private boolean requestUserConfirmationToStartTask(String msg, String status) {
		// Uses option set 0 with cancel option 1, which match JOptionPane's YES_NO_OPTION and
		// NO_OPTION, so only a "yes" (0) returns true.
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
		// The RUNNING state is entered before the dialog opens. A closed dialog (-1) or the cancel
		// option logs a cancel, returns READY and reports the cancel option; any other answer
		// requests a chained task before the caller starts its script.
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
		// Calibration dirties the path and marks a clean as started, so a successful calibrate.py
		// sets the cleaned flag in onTaskEnded.
		logExportedWriteCommand(origin, "Calibrate Sample Path");
		assertHighLevelCommandAllowed(); 
		onSoiled();
		onCleanStarted();
		boolean remote = (origin == mServer);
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
		// Returns the id of the started task; volume and speed are passed to push.py as text.
		logExportedWriteCommand(origin, "Push");
		assertHighLevelCommandAllowed(); 
		onSoiled();
		boolean remote = (origin == mServer);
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
		// Same pattern as push, running pull.py.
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
		// Spectrometer reading defaults to the current preference, which is false when no
		// spectrometer is configured.
		return fill(origin, well_plate, well_row, well_col, sample_volume, speed, isSpectrometerEnabled());
	}
	
	/**
	 * Detection modes; remote is set by onExposureCellFilled and is accepted by
	 * setFluidDetectionState without any mapping.
	 */
	protected enum FluidDetectionState
	{
		off,
		flow,
		stat,
		drying,
		remote
	}
	
	/**
	 * Null until the first call to setFluidDetectionState, which doInitialize makes through
	 * stopFluidDetection.
	 */
	private FluidDetectionState mFluidDetectionState = null;
			
	public synchronized int fill( Object origin, int well_plate, int well_row, 
			int well_col, double sample_volume, double speed, boolean read_spectro ) 
			throws BaseException
	{
		// Arguments are 1-based and converted to 0-based wells: plate 1, row 2, column 3 gives
		// Well(0,1,2), while the script still receives "1", "2" and "3".
		scDevPlateTable.Well well = mPlateTable.getWell( well_plate-1, well_row-1, well_col-1 );
		
		
		this.logExportedWriteCommand( origin, "Fill well=" + well.toString() + " " +
				"volume=" + String.valueOf(sample_volume) + " " +
				"speed=" + String.valueOf(speed) + " spectro="+String.valueOf(read_spectro) );
		
		this.assertNotRedSample();
		this.assertHighLevelCommandAllowed();
		this.assertWellAvailable( well );
		
		if( read_spectro == true )
			this.assertSpectrometerConfigured();
		
		boolean remote = origin == mServer;
		
		// Remote callers may not fill over a loaded sample; local callers confirm in a dialog
		// instead, and a cancel returns -1 without starting a task.
		if( remote )
			this.assertNoSampleLoaded();
		else
		{ if( !this.requestUserConfirmationToStartTask( "Fill " +
				String.valueOf(sample_volume)+ "ul from well " +
				well.toString() + "?", "Filling" ) )
			return -1;
		}
		
		this.clearWellDetectionMeasurements();
		
		this.onSoiled();
		{ final String[] args = { String.valueOf(remote), String.valueOf(well_plate),
				String.valueOf(well_row), String.valueOf(well_col), 
				String.valueOf(sample_volume), String.valueOf(speed),
				String.valueOf(this.getViscosityID()),
				String.valueOf(read_spectro) };
			
			this.execScript( this.getScriptPath() + File.separator +
					"fill.py", args, this.getTaskFlags(remote, false), "Filling" );
		}
		
		// The fill is recorded only after its script starts; onTaskEnded later marks it loaded or
		// discards it.
		this.onStartedSampleLoading( sample_volume, 
				new scDevPlateTable.Well( well_plate-1, well_row-1, well_col-1 ) );
		
		return this.getLastTaskID();
	}
	
	public synchronized int recuperate( Object origin, int well_plate, int well_row, 
			int well_col, double wash_time, double rince_time, double dry_time, double speed )
			throws BaseException
	{
		scDevPlateTable.Well well = mPlateTable.getWell( well_plate-1, well_row-1, well_col-1 );
				
		this.logExportedWriteCommand( origin, "Recuperate well=" + well.toString() );
		
		this.assertGreenSample();
		this.assertHighLevelCommandAllowed();
		this.assertWellAvailable( well );		
		
		boolean remote = origin == mServer;
		
		// A remote recuperate needs liquid in the path; a local one asks for confirmation.
		if( remote )
			this.assertNotCleaned();
		else if( !this.requestUserConfirmationToStartTask( "Recuperate sample into well " +
				well.toString() + "?", "Recuperating" ) ) 
			return -1;
		// The loaded volume is read before the sample is forgotten; -1 tells the script the volume
		// is unknown.
		Double sample_volume = this.getLoadedSampleVolume();
		
		if( sample_volume == null )
		{ sample_volume = -1.0; }
		
		this.onSampleUnloaded();
		{ final String[] args = { String.valueOf(remote), String.valueOf(well_plate),
				String.valueOf(well_row), String.valueOf(well_col), String.valueOf(speed),
				String.valueOf(this.getViscosityID()),String.valueOf(sample_volume) };
			
			this.execScript( this.getScriptPath() + File.separator +
					"recuperate.py", args, this.getTaskFlags(remote, false), "Recuperating" );
		}
		
		return this.getLastTaskID();
	}
	
	public synchronized int clean( Object origin, double wash_time, double rince_time, 
			double dry_time ) throws BaseException
	{		
		this.logExportedWriteCommand( origin, 
				"Clean wash=" + String.valueOf(wash_time) + " " + 
				"rinse=" + String.valueOf(rince_time) + " " +
				"dry=" + String.valueOf(dry_time) );
				
		this.assertNotRedSample();
		this.assertHighLevelCommandAllowed();
		
		boolean remote = origin == mServer;
				
		// Only a local clean with a loaded sample asks for confirmation.
		if( !remote && this.isSampleLoaded() && 
			!this.requestUserConfirmationToStartTask(
					"Proceed cleaning? Samples in tubing system will be lost!", "Cleaning" ) ) 
				return -1;
		
		this.onSoiled();
		
		// Only a complete clean marks cleaning as started: clean(-1,-1,-1) or clean(10,5,5) do,
		// while clean(10,0,5) does not, so the cleaned flag stays false after that task.
		if( ( wash_time < 0.0 ) || ( ( wash_time > 0.0 ) && 
				( rince_time > 0.0 ) && (dry_time > 0.0) ) )
			this.onCleanStarted();
		
		this.onSampleUnloaded();
		{ 
			// The fifth argument is true for any non-green sample type.
			final String[] args = { String.valueOf(remote), String.valueOf(wash_time),
					String.valueOf(rince_time), String.valueOf(dry_time), 
					String.valueOf(this.getSampleType() != scPrefs.SampleType.green ),
					String.valueOf(this.getViscosityID()) };
			this.execScript( this.getScriptPath() + File.separator +
					"clean.py", args, this.getTaskFlags(remote, false), "Cleaning" );
		}
		
		return this.getLastTaskID();
	}
		
	synchronized void cleanAndFill( final Object origin, final int well_plate, final int well_row, 
			final int well_col, final double sample_volume ) throws BaseException
	{
		// The well is validated on the caller's thread before anything is queued.
		scDevPlateTable.Well well = mPlateTable.getWell( 
				well_plate-1, well_row-1, well_col-1 );

		this.logExportedWriteCommand( origin, 
				"Clean and fill " + "well=" + well.toString() + " " +
				"volume=" + String.valueOf(sample_volume) );
		
		this.assertNotRedSample();
		this.assertHighLevelCommandAllowed();
		this.assertWellAvailable( well );
		
		final boolean remote = origin == mServer;
		final boolean clean;
		
		// Local callers choose yes, no or cancel (options 1, cancel 2): yes cleans first, no only
		// fills, cancel returns without a task. Remote callers always clean.
		if( !remote )
		{ 
			int result = this.requestUserConfirmationToStartTask( 
					"Fill " + String.valueOf(sample_volume) + "ul from well " +
					well.toString() + ".\nProceed cleaning before filling?", 
					"Cleaning", 1, 2 );
			
			if( result == 2 ) 
				return;
			
			clean = result == 0;
				
		} else clean = true;
	
		// Both scripts run in a background activity so the caller returns immediately; any RUNNING
		// state left at the end returns to READY.
		Activity activity = new Activity()
		{ 
			@Override public Object run() throws BaseException
			{ try
				{
				  // The clean uses the viscosity of the sample still loaded, read before
				  // onSampleUnloaded forgets it.
				  scPrefs.ViscosityLevel loaded_viscosity = getLoadedViscosity();
				  int viscosity_id = ( loaded_viscosity != null ) ? 
							getViscosityID( loaded_viscosity ) : getViscosityID();
					if( clean )
					{
						final String[] args = { String.valueOf(remote), "-1", "-1", "-1", 
							String.valueOf(getSampleType() != scPrefs.SampleType.green ),
							String.valueOf(viscosity_id) };
											
						onSoiled();
						onCleanStarted();
						onSampleUnloaded();
						requestChainedTask();						
						// Flags 5 contain the sync bit but not bit 2, so onTaskEnded treats this
						// clean as remote and shows no result dialog.
						execScript( getScriptPath() + File.separator +
								"clean.py", args, 5L, "Cleaning" );
					} else requestChainedTask();
																
					clearWellDetectionMeasurements();
					onSoiled();
					
					// Speed -1 and wells given as -1 leave the choice to the scripts.
					double speed = -1.0;
					final String[] args = { String.valueOf(remote),	String.valueOf(well_plate),
							String.valueOf(well_row), String.valueOf(well_col), 
							String.valueOf(sample_volume), String.valueOf(speed),
							String.valueOf(getViscosityID()),
							String.valueOf(isSpectrometerEnabled()) };
					
					onStartedSampleLoading( sample_volume, new scDevPlateTable.Well( 
							well_plate-1, well_row-1, well_col-1 ) );
					// The fill starts with the sync bit set.
					execScript( getScriptPath() + File.separator + 
							"fill.py", args, getTaskFlags(remote, true), "Filling" );				
					return null;
					
				} finally
				{ if( scControl.this.getState() == org.renveno.ctrl.State.RUNNING )
				  { scControl.this.setState( org.renveno.ctrl.State.READY ); }
				}							
			}
		};
		activity.start();
	}
	
	public synchronized int flow( Object origin, double volume, double time ) throws BaseException
	{		
		// The dead volume under the beam mark is subtracted and the result rounded to 2 decimals:
		// 20 µl with a beam mark of 3.456 µl flows 16.54 µl.
		double adjusted_volume = DataTools.roundDouble( volume-this.getBeamMarkVolume(), 2 );
		
		this.logExportedWriteCommand( origin, "Flow " +
				"volume=" + String.valueOf(volume) + " " +
				"time=" + String.valueOf( time ) + 
				" (adjusted volume=" + String.valueOf(adjusted_volume) + ")" );
		
		this.assertNotRedSample();
		this.assertHighLevelCommandAllowed();
		
		boolean remote = origin == mServer;
		
		if( remote )
			this.assertNotCleaned();
		
		// A volume that the beam mark would absorb entirely is refused, as is a non-positive time.
		if( adjusted_volume <= 0.0 )
			throw new BaseException( "Sample volume is too small to flow " +
					"(beam mark dead volume = " + this.getBeamMarkVolume() + ")" );
		
		if( time <= 0.0 )
			throw new BaseException( "Time must be positive" );
		
		// Check if flow detection shall be enabled

		if( mFluidDetectionState == FluidDetectionState.stat )
		{ /* Enable flow detection if the desired flow rate is higher than a certain threshold
		   * (i.e. if it is reasonable to assume that a meniscus will move in frame) */
		
			double scale = mSamplePath.getCameraVolumeScale(); // ul/px
			// Static detection switches to flow detection when the requested rate exceeds 30
			// pixels' worth of volume per time unit: at 0.01 µl per pixel the threshold is 0.3,
			// and 16.54 µl over 10 gives 1.654, which switches.
			double min_vel_flow_px = 30.0;
			double min_vel_flow_ul = min_vel_flow_px*scale;
			double volume_speed = adjusted_volume/time;

			if( volume_speed > min_vel_flow_ul )
				this.setFluidDetectionState( FluidDetectionState.flow );
		}
		
		final String[] args = { String.valueOf(remote), String.valueOf(adjusted_volume),
				String.valueOf(time) };
		
		this.execScript( this.getScriptPath() + File.separator +
				"flow.py", args, this.getTaskFlags(remote, false), "Flowing" );
		
		return this.getLastTaskID();
	}
	
	public synchronized int flowAll( Object origin, double time ) throws BaseException
	{ 
		// Flows the whole loaded volume and marks the sample as fully flowed once the flow task
		// has started.
		this.assertSampleLoaded();
		double volume = this.getLoadedSampleVolume();
		this.flow( origin, volume, time );
		this.onFlowedAll();
		return this.getLastTaskID();
	}
	
	
	public synchronized int transfer( Object origin, 
			int from_well_plate, int from_well_row, int from_well_col,
			int to_well_plate, int to_well_row, int to_well_col, double sample_volume ) 
			throws BaseException
	{
		scDevPlateTable.Well well_from = mPlateTable.getWell( 
				from_well_plate-1, from_well_row-1, from_well_col-1 );
		
		scDevPlateTable.Well well_to = mPlateTable.getWell( 
				to_well_plate-1, to_well_row-1, to_well_col-1 );
		
		this.logExportedWriteCommand( origin, "Transfer "+
				"from well " + well_from.toString() + " to well " + well_to.toString() + " " +
				"volume=" + String.valueOf(sample_volume) );
		
		// Wells are compared after conversion to 0-based, so identical arguments are refused.
		if( well_from.equals( well_to ) )
			throw new BaseException( "Source and destination wells are the same" );
		
		this.assertNotRedSample();
		this.assertHighLevelCommandAllowed();
		this.assertWellAvailable( well_from );
		this.assertWellAvailable( well_to );
		
		boolean remote = origin == mServer;
		
		if( remote )
			this.assertNoSampleLoaded();
		else
		{ if( !this.requestUserConfirmationToStartTask( "Transfer " +
				String.valueOf(sample_volume)+ "ul from well " +
				well_from.toString() + " to  well "  +
				well_to.toString() + "?", "Pipetting" ) )
			return -1;
		}
		
		this.clearWellDetectionMeasurements();
		
		this.onSoiled();
		{ final String[] args = { String.valueOf(remote), String.valueOf(from_well_plate),
				String.valueOf(from_well_row), String.valueOf(from_well_col), 
				String.valueOf(to_well_plate), String.valueOf(to_well_row), String.valueOf(to_well_col),
				String.valueOf(sample_volume), String.valueOf(this.getViscosityID()) };
			
			this.execScript( this.getScriptPath() + File.separator +
					"transfer.py", args, this.getTaskFlags(remote, false), "Pipetting" );
		}
			
		return this.getLastTaskID();
	}
	
	public synchronized int mix( Object origin, int well_plate, int well_row, 
			int well_col, double sample_volume, int cycles ) throws BaseException
	{
		scDevPlateTable.Well well = mPlateTable.getWell( well_plate-1, well_row-1, well_col-1 );
		
		this.logExportedWriteCommand( origin, "Mixing " +
				"well " + well.toString() + " " +
				"volume=" + String.valueOf(sample_volume) + " " +
				"cycles=" + String.valueOf(cycles) );
		
		this.assertNotRedSample();
		this.assertHighLevelCommandAllowed();
		this.assertWellAvailable( well );
		
		boolean remote = origin == mServer;
		
		if( remote )
			this.assertNoSampleLoaded();
		else
		{ if( !this.requestUserConfirmationToStartTask( "Mix sample in well " +
				well.toString() + "?", "Pipetting" ) )
			return -1;
		}
		
		this.clearWellDetectionMeasurements();
		
		this.onSoiled();
		{ final String[] args = { String.valueOf(remote), String.valueOf(well_plate),
				String.valueOf(well_row), String.valueOf(well_col), 
				String.valueOf(sample_volume), String.valueOf(cycles), 
				String.valueOf(this.getViscosityID()) };
			
			this.execScript( this.getScriptPath() + File.separator +
					"mix.py", args, this.getTaskFlags(remote, false), "Mixing" );
		}
			
		return this.getLastTaskID();
	}
		
	/**
	 * No confirmation dialog, even for local callers; remote callers still need an empty path.
	 */
	public synchronized int measureConcentration( Object origin, int well_plate, 
			int well_row, int well_col ) throws BaseException
	{ 		
		scDevPlateTable.Well well = mPlateTable.getWell( well_plate-1, well_row-1, well_col-1 );
		
		this.logExportedWriteCommand( origin, 
				 "Measure concentration in well " + well.toString() );
		
		this.assertNotRedSample();
		this.assertHighLevelCommandAllowed();
		this.assertWellAvailable( well );
		
		boolean remote = origin == mServer;
		
		if( remote )
			this.assertNoSampleLoaded();
						
		this.clearWellDetectionMeasurements();
		
		this.onSoiled();
		{ final String[] args = { String.valueOf(remote), String.valueOf(well_plate),
				String.valueOf(well_row), String.valueOf(well_col),
				String.valueOf(this.getViscosityID()) };
		
			this.execScript( this.getScriptPath() + File.separator +
					"concentration.py", args, this.getTaskFlags(remote, false), 
					"Measuring Concentration" );
		}
		
		return this.getLastTaskID();
	}
	
	public synchronized int loadPlates( Object origin ) throws BaseException
	{ 		
		this.logExportedWriteCommand( origin, "Load Plates" );
		
		this.assertHighLevelCommandAllowed();
		
		final boolean remote = origin == mServer;
		
		// Leaving LOADING first lets the move run; the activity then re-enters LOADING through
		// checkPlateLoadingState once the table reaches the load position.
		if( this.getState() == org.renveno.ctrl.State.LOADING )
		{ this.setState( org.renveno.ctrl.State.READY ); }
				
		ActivityTask to_run = new ActivityTask()
		{ public Object run() throws BaseException 
		  { 
			scControl.this.movePlateLoadPosition();			
		  	scControl.this.checkPlateLoadingState();
		  	return "OK";					
		  }
		};
		
		this.execActivity( "Load Plates", to_run, 
				this.getTaskFlags(remote, false), "Moving to plate load position" );
	
		return this.getLastTaskID();
	}
	
	public synchronized int scanAndPark( Object origin ) throws BaseException
	{		
		this.logExportedWriteCommand( origin, "Scan and park" );
		
		this.assertHighLevelCommandAllowed();
		
		final boolean remote = origin == mServer;
		
		if( this.getState() == org.renveno.ctrl.State.LOADING )
		{ this.setState( org.renveno.ctrl.State.READY ); }
		
		ActivityTask to_run = new ActivityTask()
		{ public Object run() throws BaseException 
		  {
			scDevPlateTable.scDevPlateTable3d.NeedleCheckException needle_exception = null;
			scDevPlateTable.scDevPlateTable3d.PlateOverlapScanException overlap_exception = null;
			
			// On multi-plate models away from the default position, the needle check (skipped when
			// the needle sensor is simulated) and the overlap scan both run before either error is
			// raised. An overlap error wins and sends the table to the load position; a needle
			// error sends it home. Move failures are ignored so the original error reaches the
			// caller.
			if( !scControl.this.isSinglePlate() )
			{ if( !scControl.this.mPlateTable.isDefaultPosition() )
			  { 
				try
				{ if( !scControl.this.mNeedleReferenceX.isSimulated() )				
						scControl.this.checkPlateNeedle(); } 
				catch( scDevPlateTable.scDevPlateTable3d.NeedleCheckException ex )
				{ needle_exception = ex; }
				try
				{ scControl.this.scanPlateOverlap(); }				
				catch( scDevPlateTable.scDevPlateTable3d.PlateOverlapScanException ex )
				{ overlap_exception = ex; }				
				if( overlap_exception != null )
				{ 
					try
					{ 
						scControl.this.movePlateLoadPosition();
												  
					} catch( Exception ex ) { } // Ignore inner exception				
					throw overlap_exception; 	
				}			
				if( needle_exception != null )
				{
					try
					{ 
						scControl.this.movePlateDefault(); 
						
					} catch( Exception ex ) { } // Ignore inner exception
					throw needle_exception;
				}
			  }
			
			  // Plate barcodes are rescanned only when a reader is configured and scanning is
			  // enabled.
			  if( scControl.this.isBarcodeReaderConfigured() && 
					  scControl.this.isPlateBarcodeScanEnabled() )			
					scControl.this.scanPlateCodebars();			
			}			
			scControl.this.movePlateDefault(); 			
		  	String ret = "OK";		  			
		  	return ret;				
		  }
		};		
		this.execActivity( "Scan and Park", to_run, 
				this.getTaskFlags(remote, false), "Scanning and moving to park position" );
		
		return this.getLastTaskID();
	}
	
	public synchronized int scanSupports( Object origin ) throws BaseException
	{
		this.logExportedWriteCommand( origin, "Scan support" );
		
		this.assertHighLevelCommandAllowed();
		this.assertNotSinglePlate();
		this.assertBarcodeReaderConfigured();
		
		final boolean remote = origin == mServer;
		
		if( this.getState() == org.renveno.ctrl.State.LOADING )
		{ this.setState( org.renveno.ctrl.State.READY ); }
		
		ActivityTask to_run = new ActivityTask()
		{ public Object run() throws BaseException 
		  { 
		    // The table returns to the load position if it started there and otherwise to its
		    // default position.
		    boolean sample_load_position = scControl.this.mPlateTable.isLoadPosition();
		  	
			scControl.this.scanSupportCodebars();
																	
			if( sample_load_position ) 
				scControl.this.movePlateLoadPosition();
			
			else scControl.this.movePlateDefault(); 			
				
			String ret = "Scan of supports succedded";
			
			if( !remote )			
				scControl.this.showTaskOutputMessage( ret );
			
			return ret;
					
		  }
		};
		
		this.execActivity( 	"Scan supports", to_run, 
				this.getTaskFlags(remote, false), "Scanning support codebars" );
		
		return this.getLastTaskID();
	}
	
	public synchronized int scanPlates( Object origin ) throws BaseException
	{
		this.logExportedWriteCommand( origin, "Scan plates" );
		
		this.assertHighLevelCommandAllowed();
		this.assertNotSinglePlate();
		this.assertBarcodeReaderConfigured();
		
		final boolean remote = origin == mServer;
		
		if( this.getState() == org.renveno.ctrl.State.LOADING )
		{ this.setState( org.renveno.ctrl.State.READY ); }
		
		ActivityTask to_run = new ActivityTask()
		{ public Object run() throws BaseException 
		  { 
		    // Same return rule as scanSupports, for plate barcodes.
		    boolean sample_load_position = scControl.this.mPlateTable.isLoadPosition();
		  	
			scControl.this.scanPlateCodebars();
																	
			if( sample_load_position ) 
				scControl.this.movePlateLoadPosition();
			
			else scControl.this.movePlateDefault(); 			
				
			String ret = "Scan of plates succedded";
			
			if( !remote )			
				scControl.this.showTaskOutputMessage( ret );
			
			return ret;					
		  }
		};
		
		this.execActivity( 	"Scan plates", to_run, 
				this.getTaskFlags(remote, false), "Scanning plate codebars" );
		
		return this.getLastTaskID();
	}
	
	public synchronized int scanNeedle( Object origin ) throws BaseException
	{
		this.logExportedWriteCommand( origin, "Scan needle" );
		
		this.assertHighLevelCommandAllowed();
		
		final boolean remote = origin == mServer;
		
		if( this.getState() == org.renveno.ctrl.State.LOADING )
		{ this.setState( org.renveno.ctrl.State.READY ); }
		
		ActivityTask to_run = new ActivityTask()
		{ public Object run() throws BaseException 
		  {
			// A NeedleScanException parks the table before propagating; other exceptions propagate
			// without moving it.
			try
			{ 
				scControl.this.scanPlateNeedle(); 
			
			} catch( scDevPlateTable.scDevPlateTable3d.NeedleScanException ex )
			{ 
				scControl.this.movePlateDefault(); 		
				throw ex;
			}
			scControl.this.movePlateDefault(); 			
		  	String ret = "Needle scan succeeded";
		  	
		  	if( !remote )			
		  		scControl.this.showTaskOutputMessage( ret );
		  	
			return ret;					
		  }
		};
		
		this.execActivity( "Scan needle", to_run, this.getTaskFlags(remote, false),
						"Scanning needle" );
		
		return this.getLastTaskID();
	}
	
	public synchronized int checkNeedle( Object origin ) throws BaseException
	{
		this.logExportedWriteCommand( origin, "Check needle" );
		
		this.assertHighLevelCommandAllowed();
		
		final boolean remote = origin == mServer;
		
		if( this.getState() == org.renveno.ctrl.State.LOADING )
		{ this.setState( org.renveno.ctrl.State.READY ); }
		
		ActivityTask to_run = new ActivityTask()
		{ public Object run() throws BaseException 
		  { 
			// Same pattern as scanNeedle, for the needle check.
			try
			{ 
				scControl.this.checkPlateNeedle(); 
			
			} catch( scDevPlateTable.scDevPlateTable3d.NeedleCheckException ex )
			{ 
				scControl.this.movePlateDefault(); 		
				throw ex;
			}
			scControl.this.movePlateDefault(); 			
		  	String ret = "Needle check succeeded";
		  	
		  	if( !remote )			
		  		scControl.this.showTaskOutputMessage( ret );
		  	
			return ret;					
		  }
		};
		
		this.execActivity( "Check needle", to_run, this.getTaskFlags(remote, false),
				"Checking needle" );
		
		return this.getLastTaskID();
	}
	
	
	// ================================================================
	// Temperature control
	// ================================================================
	
	public Double getTemperatureSampleExposure() throws BaseException
	{ this.assertExposureTemperatureThermostatConfigured();
	  // Reads only cached values (CACHE_NO_FETCH) kept fresh by the thermostat's auto-update;
	  // assertOnline throws when the device is offline.
	  mThermostatExposureTemperature.assertOnline( false );
	  return mThermostatExposureTemperature.getExternalTemperature( ReadMode.CACHE_NO_FETCH );
	}
	
	public Double getTemperatureSampleExposureSetpoint() throws BaseException
	{ this.assertExposureTemperatureThermostatConfigured();
	  mThermostatExposureTemperature.assertOnline( false );
	  
	  // NaN signals a switched-off circulator instead of a stale setpoint.
	  if( !mThermostatExposureTemperature.getCirculatorState( ReadMode.CACHE_NO_FETCH ) )
		  return Double.NaN;	  
	  return mThermostatExposureTemperature.getTemperatureSetpoint( ReadMode.CACHE_NO_FETCH );
	}	
	
	public synchronized int setTemperatureSampleExposure( Object origin, final double value, 
			boolean sync, final boolean wait_stabilize ) throws BaseException
	{
		// The checks run on the caller's thread before the activity is queued, so configuration
		// and state errors reach the caller directly.
		this.logExportedWriteCommand( origin, "Set Sample Exposure Temperature = "+
				String.valueOf(value) );
		
		this.assertExposureTemperatureThermostatConfigured();
		this.assertExportedWriteCommandAllowed();
		
		mThermostatExposureTemperature.assertOnline( false );
				
		boolean remote = origin == mServer;

		this.execActivity( "SetSampleExposureTemperature", new ActivityTask()
		{ public Object run() throws BaseException
		  { 
            // NaN turns the circulator off; any other value sets the temperature, switches the
            // circulator on if needed and optionally waits for the setpoint.
            if( Double.isNaN( value ) )
            	mThermostatExposureTemperature.setCirculatorState( false );
            
            else
            { mThermostatExposureTemperature.setTemperature( value );

              if( !mThermostatExposureTemperature.getCirculatorState( ReadMode.CACHE_NO_FETCH ) )
            	mThermostatExposureTemperature.setCirculatorState( true );

              if( wait_stabilize == true )
                mThermostatExposureTemperature.waitReachSetpoint();
            }
            return "OK";
		  }
		}, this.getTaskFlags(remote, sync), "Changing sample exposure temperature" );
		
		return this.getLastTaskID();
	}
	
	/**
	 * Cached storage temperature, with the same online check as the exposure thermostat.
	 */
	public Double getTemperatureSampleStorage() throws BaseException
	{ this.assertStorageTemperatureThermostatConfigured();
	  mThermostatStorageTemperature.assertOnline( false );
	  return mThermostatStorageTemperature.getExternalTemperature( ReadMode.CACHE_NO_FETCH );
	}
	
	public Double getTemperatureSampleStorageSetpoint() throws BaseException
	{ this.assertStorageTemperatureThermostatConfigured();
	  mThermostatStorageTemperature.assertOnline( false );
	  
	  // NaN again means the circulator is off.
	  if( !mThermostatStorageTemperature.getCirculatorState( ReadMode.CACHE_NO_FETCH ) )
		  return Double.NaN;
	  
	  return mThermostatStorageTemperature.getTemperatureSetpoint( ReadMode.CACHE_NO_FETCH );
	}

	// PLATEAU FUNCTIONS
	public synchronized int setSampleStorageTemperature(Object origin, final double value, boolean sync, final boolean wait_stabilize) throws BaseException {
		// Same sequence as the exposure temperature setter, applied to the storage thermostat.
		logExportedWriteCommand(origin, "Set Sample Storage Temperature=" + String.valueOf(value));
		assertStorageTemperatureThermostatConfigured();
		assertExportedWriteCommandAllowed();
		mThermostatStorageTemperature.assertOnline(false);
		boolean remote = (origin == mServer);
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
		// The measured volume becomes the activity's output; the plate must exist and in-well
		// detection must be enabled before anything moves.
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
		// The well measurement dirties the sample path before the activity starts.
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
	/**
	 * The Python module name is the script name without its ".py" suffix, so the import reads
	 * "from fill import getLostVolumeCompensation as function".
	 */
	private final String EFFECTIVE_LOADED_VOLUME_FUNCTION = "getLostVolumeCompensation";

	/**
	 * Runs the fill script's compensation function in a fresh interpreter on the script and
	 * library paths and adds its result to the volume: 50 with a returned delta of -2.5 gives
	 * 47.5. Any failure becomes a generic script error.
	 */
	public double getEffectiveLoadedVolume(double volume, scPrefs.ViscosityLevel viscosity) throws BaseException {
		log("Get effective loaded volume");
		PyScript py_script = new PyScript(DataTools.addArray(new String[] {getScriptPath()}, getScriptLibraryPath()));
		try {
			py_script.execute("from " + EFFECTIVE_LOADED_VOLUME_SCRIPT.substring(0, EFFECTIVE_LOADED_VOLUME_SCRIPT.length() - 3) + " import " + EFFECTIVE_LOADED_VOLUME_FUNCTION + " as function");
			py_script.execute("delta=function(" + volume + "," + String.valueOf(getViscosityID(viscosity)) + ")");
			String delta=py_script.eval("delta");
			Double effective_volume = Double.valueOf(delta) + volume;
			return effective_volume;
		} catch (Exception ex) {
			throw new BaseException("Error executing script");
		}
	}
	public void setLocalLockout(Object origin, boolean value) throws BaseException {
		logExportedWriteCommand(origin, "Set LocalLockout=" + String.valueOf(value));
		// Refreshes the READY status text right away so "Lockout" appears or disappears.
		mLocalLockout = value;
		if (getState() == org.renveno.ctrl.State.READY) {
			setDefaultStatus();
		}
		updateListenersState();
	}
	
	public boolean getLocalLockout() {
		return mLocalLockout;
	}
	
	/**
	 * NaN until a well detection succeeds; simulation always reports 50.
	 */
	private double mSampleVolumeWell = Double.NaN;
	public double getSampleVolumeWell() {
		if (isSimulated())
			return 50.0;
		return mSampleVolumeWell;
	}

	/**
	 * Z position of the last detection; simulation always reports 25.
	 */
	private double mSampleDetectedPositionZ = Double.NaN;
	public double getSampleDetectedPositionZ() {
		if (isSimulated())
			return 25.0;
		return mSampleDetectedPositionZ;
	}

	/**
	 * The boolean getters below read cached inputs and fail when the input was not created; the
	 * "OK" variants invert an error input.
	 */
	public boolean isCoverOpen() throws BaseException {
		assertDeviceInstantiated(mCoverOpen);
		return mCoverOpen.isActive(ReadMode.CACHED);
	}

	public boolean isCollisionDetected() throws BaseException {
		assertDeviceInstantiated(mCollisionDetection);
		// No collision is reported while EtherCAT is not running, matching the event handler.
		if (getEthercatState() != org.renveno.ctrl.State.RUNNING)
			return false;
		return mCollisionDetection.isActive(ReadMode.CACHED);
	}

	public boolean isPowe12OK() throws BaseException {
		assertDeviceInstantiated(mPower24Error);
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

	/**
	 * Multi-plate only; a simulated detector is replaced by the table's cached default-position
	 * check.
	 */
	public boolean isPlateDetectorParked() throws BaseException {
		assertNotSinglePlate();
		assertDeviceInstantiated(mPlateIsParked);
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

	/**
	 * Power-cycles the spectrometer and barcode reader with one second off; when a spectrometer is
	 * configured it is re-initialized after a further seven seconds.
	 */
	private final Activity mResetPowerSpectroAndBCRActivity = new Activity() {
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
	
	/**
	 * A reset already in progress is not restarted; wait_end waits with a 15000 limit for it to
	 * end.
	 */
	public void resetPowerSpectroAndBCR(boolean wait_end) throws BaseException {
		assertDeviceInstantiated(mPowerSpectroAndBCR);
		if (!mResetPowerSpectroAndBCRActivity.isRunning())
			mResetPowerSpectroAndBCRActivity.start();
		if (wait_end)
			mResetPowerSpectroAndBCRActivity.wait(15000);
	}

	public int getSampleDetectionCount() throws BaseException {
		assertDeviceInstantiated(mSampleDetectionCounter);
		// Reads the counter from the device on every call.
		return mSampleDetectionCounter.read(ReadMode.DEVICE);
	}

	public double getCurrentWaterLevel() throws BaseException {
		assertDeviceInstantiated(mWaterLevel);
		// Readings are clamped to 0..100, so 130 gives 100 and -5 gives 0; read errors give NaN,
		// but a missing device still throws before the try.
		try {
			int value = mWaterLevel.read(ReadMode.CACHED);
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
		// A simulated PLC always reports RUNNING; a missing device or a read error gives UNKNOWN.
		try {
			if (mTwincatPLC != null) {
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
			// Masked value 8 means RUNNING and any other value STOPPED, so raw 0x18 is running and
			// raw 2 stopped. Errors, including a missing state input, give UNKNOWN.
			if (mTwincatIO != null) {
				// the low four bits hold the EtherCAT state
				int ethernet_state = (int) mEthercatState.read(ReadMode.CACHED) & 0x000F;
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
		// An empty ROI stands for an unset beam location.
		ROI ret = getPrefs().beam_location;
		if (ret == null){
			ret = new ROI();
		}
		return ret;
	}

	public void setBeamLocation(Object origin, int x1, int y1, int x2, int y2) throws BaseException {
		setBeamLocation(origin, new ROI(x1, y1, x2, y2));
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
		// Same change-only write for the beam shape.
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
		// Writes the sample type and notifies listeners, which changes which commands are allowed.
		if (value != getPrefs().sample_type) {
			getPrefs().sample_type = value;
			writePrefs();
			updateListenersState();
		}
	}

	public double getBeamMarkVolume() {
		ROI roi = getPrefs().beam_location;
		// Dead volume under the beam mark is its width times the camera scale: 40 pixels at 0.05
		// µl per pixel gives 2.0 µl. With no beam location it is 0.
		if (roi != null && roi.isDefined()) {
			double scale = mSamplePath.getCameraVolumeScale();
			double width = (double) roi.getWidth();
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
		// Always false when no reader is configured, which includes every single-plate model.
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
		// Effective only after a plate scan has sized the array; indexes out of range are ignored.
		if (isPlateBarcodeScanEnabled()) {
			if (mForceEnablePlate != null) {
				if (plate >= 0  && plate < mForceEnablePlate.length)
					mForceEnablePlate[plate] = value;
			}
		}
	}

	private boolean[] mForceEnablePlate = null;
	public boolean isPlateForceEnabled(int plate) {
		// Every plate scan resets all force flags to false.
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

	/**
	 * False whenever no spectrometer is configured, whatever the preference says.
	 */
	public boolean isSpectrometerEnabled() {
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
		// False whenever the detection counter is not configured.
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
		// Dead volume is reconfigured only when it differs from the current value.
		if (value != getSamplePath().getDeadVolume()) {
			getSamplePath().configDeadVolume(value);
		}
	}

	public void resetROI(Object origin) throws BaseException {
		// An empty ROI clears the capillary location.
		setROI(origin, new ROI());
	}

	public void setROI(Object origin, int x1, int y1, int x2, int y2) throws BaseException {
		setROI(origin, new ROI(x1, y1, x2, y2));
	}

	protected void setROI(Object origin, ROI roi) throws BaseException {
		logExportedWriteCommand(origin,"Set ROI= " + roi.xmin + "," + roi.ymin + "," + roi.xmax + "," + roi.ymax);
		assertExportedWriteCommandAllowed();
		changeROI(roi);
	}

	private synchronized void changeROI(ROI roi) throws BaseException {
		// Writes the preference, updates the detector and redraws only when the ROI changes.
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
		// Script callers skip the state checks, since the script itself already runs as a task.
		boolean origin_script = isOriginScript(origin);
		if (!origin_script)
			assertExportedWriteCommandAllowed();
		return detectCapillary();
	}

	public synchronized Object autoFocus(Object origin, boolean sync) throws BaseException {
		logExportedWriteCommand(origin, "Auto Focus"); 
		// Script callers run the focus search directly and get a boolean; other callers get a
		// local task whose output is "Success" or "Failure".
		boolean origin_script = isOriginScript(origin);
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
		// Same dispatch as autoFocus, for the light search.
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
		// Only remote callers are checked; local and script callers move the focus directly.
		boolean remote = (origin == mServer);
		if (remote)
			assertExportedWriteCommandAllowed();
		mSamplePath.setFocusPosition(position, wait_end);
	}

	public scDevSamplePath.FocusPosition getCurrentFocusPosition() throws BaseException {
		return mSamplePath.getFocusPosition();
	}

	public synchronized void setLightLevel(Object origin, int level) throws BaseException {
		logExportedWriteCommand(origin, "Move Light: " + String.valueOf(level));
		// Same rule as setFocusPosition: only remote callers are checked.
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
		// Remote callers are checked before regulation starts or stops.
		boolean remote = (origin == mServer);
		if (remote)
			assertExportedWriteCommandAllowed();
		if (value)
			startRegulateLiquidPosition();
		else
			stopRegulateLiquidPosition();
	}

	public int[] getROI() throws BaseException {
		// Returns {xmin, ymin, xmax, ymax} from the detector's current ROI.
		ROI roi = mFluidDetection.getROI();
		return new int[] {roi.xmin, roi.ymin, roi.xmax, roi.ymax};
	}

	// manual sample injector
	private void assertSyringeMoveAllowed() throws BaseException {
		// Manual syringe moves need an idle controller.
		org.renveno.ctrl.State st = getState();
		st.assertIdle();
	}

	public void moveSyringeForward(Object origin, double speed) throws BaseException {
		logExportedWriteCommand(origin, "Move Syringe Forward speed= " + speed);
		assertSyringeMoveAllowed();
		String device = getSyringe().getName();
		// Enters MOVING and drives toward an extreme absolute position with timeout 0, so the call
		// returns at once; stopSyringeMove ends the move and returns to READY.
		setState(org.renveno.ctrl.State.MOVING);
		setSyringeSpeed(device, speed);
		moveSyringe(device, Integer.MAX_VALUE, true, 0);
	}

	public void moveSyringeBackward(Object origin, double speed) throws BaseException{
		logExportedWriteCommand(origin, "Move Syringe Backward speed= " + speed);
		assertSyringeMoveAllowed();
		String device = getSyringe().getName();
		setState(org.renveno.ctrl.State.MOVING);
		setSyringeSpeed(device, speed);
		// Same as forward, toward the opposite extreme.
		moveSyringe(device, Integer.MIN_VALUE, true, 0);
	}

	private void assertSyringeStopAllowed() throws BaseException {
		org.renveno.ctrl.State st = getState();
		// Stopping is allowed during a manual move as well as when idle.
		if (st == org.renveno.ctrl.State.MOVING)
			return;
		st.assertIdle();
	}

	public void stopSyringeMove(Object origin) throws BaseException {
		logExportedWriteCommand(origin, "Stop Syringe");
		assertSyringeStopAllowed();
		String device = getSyringe().getName();
		stopSyringe(device);
		if (getState() == org.renveno.ctrl.State.MOVING)
			setState(org.renveno.ctrl.State.READY);
	}
    
    /**
     * Cleared when a task starts and set when processLiquidPosition stops the syringe.
     */
    private boolean mTaskInterruptedByLiquidDetection = false;
    
    //--------------------------------------------------------------------
	// image processing
	//--------------------------------------------------------------------
    
	private final Object overlay_manager_lock = new Object();
    
    // logs exported write command together with its origin
    protected void logExportedWriteCommand(Object origin, String log)
    {
        // Remote and manual commands log at WARNING with a prefix, the controller's own calls at
        // INFO, and any other origin, scripts included, at WARNING without a prefix.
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
    
    /**
     * Resets the liquid-stop flag for the new task.
     */
    @Override
    protected void onTaskStarted(String name)
    {
        mTaskInterruptedByLiquidDetection = false;
    }
    
    /**
     * Called when a task ends, normally or not. A null or empty output counts as cancelled, an
     * exception as failed, and a task without bit 2 as remote; only a successful local task shows
     * its output. Handling then follows the script name.
     */
    @Override
    // called when a task ends (either with normal termination
    // or cancelation) 
    protected void onTaskEnded(String name, Object output, BaseException ex)
    {
        boolean task_canceled = output == null || String.valueOf(output).length() == 0;
        boolean task_exception = ex != null;
        boolean task_concluded_ok = !task_exception && !task_canceled;
        // A local task started with flags 2 or 3 shows its output; the chained clean in
        // cleanAndFill, with flags 5, does not.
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
            
            // A failed clean leaves the hardware in an unknown state, so it is aborted unless an
            // abort already holds the lock.
            if (task_exception) {
                //
                // cleanup error: assume system status is wrong by default
                //
            
                try {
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
            
            // After a clean, tank alarms can move a READY controller to ALARM.
            if (getState() == org.renveno.ctrl.State.READY) {
                // check fluid tank alarms
                checkFluidTankAlarms();
            }
            
        } else if (name.endsWith("init.py")) {
            
            // software reset after init
            // must be checked also in case of exception
            if (mSoftwareResetAfterInit) {
                // The flag is cleared before checking for an exception, so a failed init does not
                // leave a reset pending.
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
                    // The reset runs through the invoker in sync mode; its errors are ignored.
                    Invoker.Invoke(task, Invoker.Mode.sync);
                }
            }
            
        } else if (name.endsWith("fill.py")) {
            
            // Automatic flow detection falls back to static detection when a fill or flow task
            // ends.
            if (mFluidDetectionState == FluidDetectionState.flow) {
                // stop liquid detection (auto mode)
                setFluidDetectionState(FluidDetectionState.stat);
            }
            
            // A failed fill forgets the sample and aborts; a successful one marks it loaded. A
            // cancelled fill does neither, so isSampleLoaded stays false.
            if (task_exception) {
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
            // After a successful local transfer, recuperate or mix, the user is offered a full
            // clean, started as a chained task.
            if (display_task_output) {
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
            // Readable used by Scan: the contrast of the current camera frame, failing when
            // imaging is unavailable or the frame cannot be processed.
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
	 * Scans the light output over its whole range in 100 steps, reading contrast at each step,
	 * smooths the curve and passes the index of its maximum to configLightDefault. The light level
	 * is restored afterwards whatever happens.
	 */
	private boolean autoSetLight() throws BaseException
	{
            double light_level = mLightLevel.getValue(ReadMode.DEVICE);
            double min_position = mLightLevel.getMinValue();
            double max_position = mLightLevel.getMaxValue();
            int steps = 100;

            try {

                double[][] scan_data = Scan.doScan(mLightLevel, min_position, max_position, 
                        steps, 40, new org.renveno.ctrl.Readable[] { mContrastMeasure }, false);

                double[] buffer = DataTools.getColumn(scan_data, Scan.INDEX_FIRST_READABLE);

                double threshold = 2;
                double[] filtered_buffer = ArrayFunctions.filterWeightedCentralMovingAverage(buffer, 3);

                double max = ArrayFunctions.getMaxIndex(filtered_buffer);

                light_level = max;
                mSamplePath.configLightDefault(light_level);
                return true;
            } 
            finally {
                try {
                    mSamplePath.restoreLightLevel();
                } catch (Exception e) {
                    this.onException(e, false, false);
                }
            }
	}
	
	/**
	 * References the focus motor, scans its whole range in 25 steps and finds contrast peaks at
	 * least 25/4 = 6 steps apart. With peaks at steps 5 and 18, the positions of rows 5 and 18
	 * become the near and far focus; fewer than two peaks give false. The focus position is
	 * restored in every case.
	 */
	private boolean autoFocus() throws BaseException
	{	    	    
	    double focus_position = mFocusMotor.getPosition();
	    double min_position = mFocusMotor.getMinPosition();
	    double max_position = mFocusMotor.getMaxPosition();
            int SCAN_STEPS = 25;

	    try {	        
	        
            mFocusMotor.reference();

	        double[][] scan_data = Scan.doScan(mFocusMotor, min_position, max_position, 
	                SCAN_STEPS, 0, new org.renveno.ctrl.Readable[] { mContrastMeasure }, false);
	        
	        double[] buffer = DataTools.getColumn(scan_data, Scan.INDEX_FIRST_READABLE);
	        
	        double threshold = 2;
	        double[] filtered_buffer = ArrayFunctions.filterWeightedCentralMovingAverage(buffer, 3);
	        int[] peaks = ArrayFunctions.getMaxPeaks(filtered_buffer, threshold, SCAN_STEPS / 4);
	        
	        if (peaks.length < 2) {
	            return false;
	        }
	        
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
                mSamplePath.restoreFocusPosition(false);
            } catch (Exception e) {
                this.onException(e, false, false);
            }
	    }
	}

	/**
	 * Held under overlay_manager_lock so that the ROI change and its overlay update do not
	 * interleave with setImageProcOverlays. A failed detection stores an empty ROI and returns
	 * false.
	 */
	private boolean detectCapillary() throws BaseException
	{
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
        // Errors are logged rather than thrown, and listeners are notified either way.
        logExportedWriteCommand(origin, "Safe clear interlock");
        try {
            mPlateInterlock.safeClearInterlock();
        } catch (Exception ex) {
            log(ex);
        }
        notifyListeners();
    }
    
    synchronized void safeMoveTableDown(Object origin) throws BaseException
    {
        // Z is referenced first and then moved synchronously to the table's clear height.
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
        // Regulation starts only when the regulator knows a setpoint; the READY status is
        // refreshed either way.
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
        // Stopping is harmless when not running; the status suffix is refreshed.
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
        // Switches to remote detection and reports the beam end as the liquid position, which
        // processLiquidPosition acts on only during a fill or flow script.
        log("onExposureCellFilled");
        
        // switch fluid detection to remote
        setFluidDetectionState(FluidDetectionState.remote);
        setCurrentLiquidPosition(new int[] {getBeamEnd()});
        processLiquidPosition();
    }
    
    /**
     * Tries every device even after failures, collects the names of those that failed and throws
     * one exception at the end. The cleaning station is parked while the cover is closed; with the
     * cover open only the top piston is lowered.
     */
    public void stopAllDevices() throws BaseException 
    {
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
	
    /**
     * Device reads log at FINER; cached reads are tagged "(cached)" and log at FINEST.
     */
    private void logReadProperty(String msg, Object value, ReadMode mode)
    {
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
     * Enters COMMUNICATION_ERROR, refreshes the offline alarms and always rethrows, so callers in
     * a catch block still receive the original exception.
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
        // A null or empty port name means the unit is not configured and is simulated.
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
        // No barcode reader exists on single-plate models, whatever the configuration says.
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
        // A null or empty address disables the spectrometer.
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

    /**
     * A null format uses the viewer's default format.
     */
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
    
    /**
     * False when no viewer exists.
     */
    public boolean isSavingAnimation()
    {
        if (mImageViewer == null) {
            return false;
        }
        
        return mImageViewer.isSavingAnimation();
    }
    
    public String getConfigEntry(String device_name, String name) throws BaseException
    {
    	// The log in finally records the request even when the lookup or read fails, with an empty
    	// value in that case.
    	Device device = Device.getByName(device_name);

    	String ret = "";
    	try
    	{
    		ret = device.getConfigEntry(name).toString();
    	}
    	finally
    	{
    		log("Get " + device_name + " config entry " + name + " = " + ret, Level.FINE);
    	}
    	return ret;
    }

    /**
     * Stores the value and saves the device configuration immediately.
     */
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
    	// The result is logged in finally even when the query throws.
    	Device device = Device.getByName(device_name);
    	
    	Boolean ret = null;
    	String msg = "";
    	try
    	{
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
    	// A zero or negative timeout skips the wait.
    	if (timeout > 0) {
    		device.waitReady(timeout);
    	}
    }

    public void waitEndOfMove(String motor_name, int timeout) throws BaseException
    {
    	log("Wait " + motor_name + " end of move timeout= " + String.valueOf(timeout), Level.FINE);

    	Motor device = (Motor) Device.getByName(motor_name);
    	if (timeout > 0) {
    		device.waitEndOfMove(timeout);
    	}
    }

    public void movePlateDefault() throws BaseException
    {
    	// Requires a started controller; lost communication becomes COMMUNICATION_ERROR.
    	scDevPlateTable device = mPlateTable;

		try {
			logWriteProperty("Move plate table to default");
			assertDeviceAccessAllowed();
			device.moveDefaultPosition();
		} catch (Device.CommunicationFailureException ex) { 
			onCommunicationFailureException(ex);
		}
    }
    
    /**
     * Plate codes from the last plate scan, one per table position; cleared when the table moves
     * to the load position because plates may then be swapped.
     */
    private String[] mPlateID = null;
    
    /**
     * Placeholder id for force-enabled plates without a scanned code; hasValidPlateID does not
     * count it as valid.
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
        // Returns null when scanning is off, no scan exists or the index is out of range; an
        // unscanned but force-enabled plate reports the placeholder.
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
    	// Forgets scanned codes only after a successful move, then re-evaluates LOADING.
    	scDevPlateTable device = mPlateTable;

		try {
			logWriteProperty("Move plate table to load position");
			assertDeviceAccessAllowed();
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
    	// Needs the 3D table and the overlap sensor.
    	assertNotSinglePlate();
    	scDevPlateTable.scDevPlateTable3d device = (scDevPlateTable.scDevPlateTable3d)mPlateTable;

		try {
			logWriteProperty("Scan plate overlap");
			assertDeviceAccessAllowed();
			device.scanPlateOverlap(mOverlapSensor);
		} catch (Device.CommunicationFailureException ex) { 
			onCommunicationFailureException(ex);
		}    	
    }
    
    public void scanSupportCodebars() throws BaseException
    {
    	// Each scanned support code is matched to a plate definition code; support positions take
    	// id j+1 on a match and -1 otherwise, so a match with mPlates[2] gives id 3. Only changed
    	// ids are written to the table.
    	assertNotSinglePlate();
    	assertBarcodeReaderConfigured();
    	scDevPlateTable.scDevPlateTable3d device = (scDevPlateTable.scDevPlateTable3d)mPlateTable;

		try {
			logWriteProperty("Scan support codebars");
			assertDeviceAccessAllowed();
			String[] ret = device.scanCodebar(mBarcodeReader, mBarcodeTrigger, scDevPlateTable.scDevPlateTable3d.CodebarScanType.SUPPORT);
			String log = "Scanned supports: ";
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
    
    public boolean scannedPlateCodebars()
    {
        return mPlateID != null;
    }
        
    /**
     * scan codebars of plates; should not be used for single plate setup 
     * @throws BaseException
     */
    public void scanPlateCodebars() throws BaseException
    {
    	// Stores the scanned codes and resets one force-enable flag per position to false.
    	assertNotSinglePlate();
    	assertBarcodeReaderConfigured();
        scDevPlateTable.scDevPlateTable3d device = (scDevPlateTable.scDevPlateTable3d) mPlateTable;
        try
        {
            logWriteProperty("Scan plate codebars");
            assertDeviceAccessAllowed();
            mPlateID = device.scanCodebar(mBarcodeReader, mBarcodeTrigger, scDevPlateTable.scDevPlateTable3d.CodebarScanType.PLATE);
            mForceEnablePlate = new boolean[mPlateID.length];
            String log = "Scanned plates: ";
            for (int i=0;i<mPlateID.length;i++)
            {
            	mForceEnablePlate[i] = false;
            	log += String.valueOf(mPlateID[i]);
                if (i != mPlateID.length-1) log += ","; 
            }
	        log(log);
        }
		catch (Device.CommunicationFailureException ex) {onCommunicationFailureException(ex);}
    }
    
    /**
     * scan position of the needle on the location of the reference sensors
     * @throws BaseException
     */
    public void scanPlateNeedle() throws BaseException
    {
    	// After the scan the needle alarm is recomputed from the new reference offsets.
    	assertNotSinglePlate();
        scDevPlateTable.scDevPlateTable3d device = (scDevPlateTable.scDevPlateTable3d) mPlateTable;
        try
        {
            logWriteProperty("Scan needle position");
            assertDeviceAccessAllowed();
            device.scanNeedle(mNeedleReferenceX, mNeedleReferenceY);
            checkNeedleAlarms();
        }
		catch (Device.CommunicationFailureException ex) {onCommunicationFailureException(ex);}
    }
    
    /**
     * evaluates the result from the needle scan and sets an alarm if offset is above tolerance
     */
    private void checkNeedleAlarms()
    {
        // For each axis the reference position is the plate offset minus the reference distance. A
        // deviation above 1.0 from the nominal position on any axis raises alarm 21, so an X
        // deviation of 1.2 raises it while 0.8 does not.
        if (!isSinglePlate())
        {
            double tolerance = 1.0; // tolerance for needle reference deviation
            scDevPlateTable.scDevPlateTable3d device = (scDevPlateTable.scDevPlateTable3d) mPlateTable;
            double refPosX = device.getPlateOffsetX() - device.getReferenceXDistance();
            double refPosY = device.getPlateOffsetY() - device.getReferenceYDistance();
            double refPosZ = device.getPlateOffsetZ() - device.getReferenceZDistance();
            // compare with nominal reference position
            if (Math.abs(device.getPerfectNeedleReferenceXPosition() - refPosX) > tolerance ||
            	Math.abs(device.getPerfectNeedleReferenceYPosition() - refPosY) > tolerance ||
            	Math.abs(device.getPerfectNeedleReferenceZPosition() - refPosZ) > tolerance )
            	setAlarm(ALARM_NEEDLE_LOCATION);
            else
            	resetAlarms(ALARM_NEEDLE_LOCATION);
        }
    }
    
    public void checkPlateNeedle() throws BaseException
    {
    	// Compares the needle against the reference sensors without updating the stored offsets.
    	assertNotSinglePlate();
        scDevPlateTable.scDevPlateTable3d device = (scDevPlateTable.scDevPlateTable3d) mPlateTable;
        try
        {
            logWriteProperty("Check needle position");
            assertDeviceAccessAllowed();
            device.checkNeedle(mNeedleReferenceX, mNeedleReferenceY);
        }
		catch (Device.CommunicationFailureException ex) {onCommunicationFailureException(ex);}
    }
    
	public void movePlateReferencePosition() throws BaseException
    {
    	// Moves the 3D table to the needle reference sensors.
    	assertNotSinglePlate();
        scDevPlateTable.scDevPlateTable3d device = (scDevPlateTable.scDevPlateTable3d) mPlateTable;
        try
        {
            logWriteProperty("Move plate table to needle reference");
            assertDeviceAccessAllowed();
            device.moveReferencePosition();
        }
		catch (Device.CommunicationFailureException ex) {onCommunicationFailureException(ex);}
    }
    
    public void movePlateOffset() throws BaseException
    {
    	assertNotSinglePlate();
        scDevPlateTable.scDevPlateTable3d device = (scDevPlateTable.scDevPlateTable3d) mPlateTable;
        try
        {
            logWriteProperty("Move plate table to plate offset");
            assertDeviceAccessAllowed();
            device.movePlateOffset();
        }
		catch (Device.CommunicationFailureException ex) {onCommunicationFailureException(ex);}
    }
    
    /**
     * On multi-plate models the cleaning station must be parked before the table moves to a well.
     */
    public void movePlateWell(int plate, int row, int column, scDevPlateTable.WellPosition well_position) throws BaseException
    {
        scDevPlateTable device = mPlateTable;
        try
        {
            scDevPlateTable.Well well = mPlateTable.getWell(plate, row, column);
            logWriteProperty("Move plate table to well=" + well.toString() + " position=" + well_position.toString());
            assertDeviceAccessAllowed();
            if (!isSinglePlate()) assertCleaningStationParked(); // additional secure measures for 3D plate table
            device.moveWell(plate, row, column, well_position);
        }
		catch (Device.CommunicationFailureException ex) {onCommunicationFailureException(ex);}
    }
    
    /**
     * Single-plate shortcut that always targets plate 0.
     */
    public void movePlateWell(int row, int column, scDevPlateTable.WellPosition well_position) throws BaseException
    {
        scDevPlateTable device = mPlateTable;
        assertSinglePlate();
        movePlateWell(0, row, column, well_position);
    }

    /**
     * Service wells exist only on the 2D table.
     */
    public void movePlateWell(scDevPlateTable.scDevPlateTable2d.ServiceWell well, scDevPlateTable.WellPosition well_position) throws BaseException
    {
        scDevPlateTable device = mPlateTable;
        try
        {
            logWriteProperty("Move plate table to service well " + well.toString() + " position=" + well_position.toString());
            assertSinglePlate();
            assertDeviceAccessAllowed();
            ((scDevPlateTable.scDevPlateTable2d) device).moveWell(well, well_position);
        }
		catch (Device.CommunicationFailureException ex) {onCommunicationFailureException(ex);}
    }
   
    /**
     * Single-plate models ask the table; multi-plate models read the park detector. The result is
     * logged in finally even on failure.
     */
    public boolean isPlateParked() throws BaseException
    { 
    	Boolean ret = null;
    	try
    	{
            if (isSinglePlate())
            {
            	assertDeviceInstantiated(mPlateTable);
            	ret = mPlateTable.isDefaultPosition();
            }
            else
            	ret = isPlateDetectorParked();
    	}
    	finally
    	{
    		logReadProperty("Get plate table parked",ret,ReadMode.DEVICE);
    	}
    	return ret;
    }
    
    public boolean isPlateLoadPosition() throws BaseException
    {
    	Boolean ret = null;
    	try
    	{
    		assertDeviceInstantiated(mPlateTable);
    		ret = mPlateTable.isLoadPosition();
    	}
    	finally
    	{
    		logReadProperty("Get plate table load position",ret,ReadMode.DEVICE);
    	}
    	return ret;
    }
    
    public boolean isPlateClearedForCleaning() throws BaseException
    {
    	// Single-plate models never restrict cleaning; multi-plate models require the table at its
    	// default X and Y.
    	Boolean ret = true; // for 2D always true (no restriction)
    	try
    	{
    		if (! isSinglePlate())
    		{
    			scDevPlateTable.scDevPlateTable3d table = (scDevPlateTable.scDevPlateTable3d) mPlateTable;
    			ret = table.isOnPosition(table.getDefaultX(), table.getDefaultY());
    		}
    	}
    	finally
    	{
    		logReadProperty("Get plate table cleared for cleaning",ret,ReadMode.DEVICE);
    	}
    	return ret;
    }

    /**
     * The name-based motor wrappers cast the looked-up device to Motor, so a name of another kind
     * fails with a ClassCastException.
     */
    public void stopMotor(String device_name) throws BaseException
    {
        Motor device = (Motor) Device.getByName(device_name);
        try
        {
            logWriteProperty("Stop " + device_name);
            assertDeviceAccessAllowed(); 
            device.stop();
            notifyListeners();
        }
		catch (Device.CommunicationFailureException ex) {onCommunicationFailureException(ex);}
    }
    
    
    public double getMotorPosition(String device_name) throws BaseException
    {
        return getMotorPosition(device_name,ReadMode.DEVICE);
    }
    
    
    /**
     * The value is logged in finally even when the read fails.
     */
    public double getMotorPosition(String device_name, ReadMode mode) throws BaseException
    {
        Motor device = (Motor) Device.getByName(device_name);
        Double value = null;
        try 
        {
            assertDeviceAccessAllowed(); 
            value = device.getPosition(mode);
        }
		catch (Device.CommunicationFailureException ex) {onCommunicationFailureException(ex);}
        finally {logReadProperty("Get " + device_name + " position", value, mode);}
        return value;
    }    

    
    public void moveMotor(String device_name, double position) throws BaseException
    {
        moveMotor(device_name, position, true);
    }

    
    public void moveMotor(String device_name, double position, boolean sync) throws BaseException
    {
        Motor device = (Motor) Device.getByName(device_name);
        try
        {
            logWriteProperty("Move " + device_name + " position = " + String.valueOf(position) + " sync = " + String.valueOf(sync));
            assertDeviceAccessAllowed();
            device.move(position, sync);
            notifyListeners();
        }
		catch (Device.CommunicationFailureException ex) {onCommunicationFailureException(ex);}
    }
    
    public Motor.MotorStatus getMotorStatus(String device_name) throws BaseException
    {
        return getMotorStatus(device_name,ReadMode.DEVICE);
    }
    
    
    public Motor.MotorStatus getMotorStatus(String device_name, ReadMode mode) throws BaseException
    {
        Motor device = (Motor) Device.getByName(device_name);
        Motor.MotorStatus value = null;
        try 
        {
            assertDeviceAccessAllowed(); 
            value = device.getStatus(mode);
        }
		catch (Device.CommunicationFailureException ex) {onCommunicationFailureException(ex);}
        finally {logReadProperty("Get " + device_name + " status", value, mode);}
        return value;
    }
    
    /**
     * Reports a referencing state without a device round trip, hence the cached tag in the log.
     */
    public boolean isMotorHoming(String device_name) throws BaseException
    {
        Motor device = (Motor) Device.getByName(device_name);
        Boolean value = null;
        try 
        {
            assertDeviceAccessAllowed(); 
            value = device.isReferencing();
        }
        finally {logReadProperty("Is " + device_name + " homing", value, ReadMode.CACHED);}
        return value;
    }
    
    public void setMotorSpeed(String device_name, double speed) throws BaseException
    {
        Motor device = (Motor) Device.getByName(device_name);
        try
        {
            logWriteProperty("Set " + device_name + " speed = " + String.valueOf(speed));
            assertDeviceAccessAllowed();
            device.setSpeed(speed);
            notifyListeners();
        }
		catch (Device.CommunicationFailureException ex) {onCommunicationFailureException(ex);}
    }
    
    public void moveMotorHome(String device_name) throws BaseException
    {
        moveMotorHome(device_name, true);
    }

    /**
     * Table axes are not referenced in simulation. The async mode references on an invoker thread
     * and reports errors through onException instead of to the caller.
     */
    public void moveMotorHome(final String device_name, final boolean sync) throws BaseException
    {
        log("Homing motor " + device_name);
        assertDeviceAccessAllowed();
        final Motor device = (Motor) Device.getByName(device_name);
        if (isSimulated() && (device == mTableMotorX || device == mTableMotorY || device == mTableMotorZ))
        {
        	// table motors are not referenced in simulation
        	return;
        }
        try
        {
        	if (sync)
        	{
        		device.reference();
        		notifyListeners();
        	}
        	else
        	{
        		Invoker.Invoke(new Runnable()
        		{
        			public void run()
        			{
        				try
        				{
        					device.reference();
        					scControl.this.notifyListeners();
        				}
        				catch (BaseException ex) {scControl.this.onException(ex, false, false);}
        			}
        		}, Invoker.Mode.async);
        	}
        }
		catch (Device.CommunicationFailureException ex) {onCommunicationFailureException(ex);}
    }	
    
    public void initSyringe(String device_name) throws BaseException
    {
        initSyringe(device_name, 10000);
    } 
    
    /**
     * On a failure other than lost communication, the valve is set to its input position, the
     * syringe waits until ready and init is sent once more; valve errors in that recovery are
     * ignored. A positive timeout then waits for ready.
     */
    public void initSyringe(String device_name, int timeout) throws BaseException
    {
        TecanSyringe device = (TecanSyringe) Device.getByName(device_name);
        log("Init Syringe");
        assertDeviceAccessAllowed();
        stopRegulateLiquidPosition();
        try
        {
        	device.sendInit();
        	device.checkMicrostepMode();
        }
		catch (Device.CommunicationFailureException ex) {onCommunicationFailureException(ex);}
        catch (Exception ex) // negative termination -> retry
        {
  			log("Error initializing " + device_name + ": " + getExceptionDesc(ex), Level.WARNING);
			try 
  			{
  				// set to input position
  				this.setValvePosition(device.getValve().getName(), TecanValve.Position.input);
  			}
            catch (Device.CommunicationFailureException ex1) {onCommunicationFailureException(ex1);}
  			catch (Exception ex1) {} // other valve errors are ignored
  			device.waitReady();
       		log("Retry initialize " + device_name);
       		device.sendInit();
        }
        try
        {
            if (timeout > 0) device.waitReady(timeout);
            notifyListeners();
        }
		catch (Device.CommunicationFailureException ex) {onCommunicationFailureException(ex);}
    }
    
    public void setSyringeMicrostep(String device_name, boolean value) throws BaseException
    {
        TecanSyringe device = (TecanSyringe) Device.getByName(device_name);
        try
        {
            logWriteProperty("Set " + device_name + " microstep mode  = " + value);
            assertDeviceAccessAllowed();
            stopRegulateLiquidPosition();
            device.setMicrostep(value);
            notifyListeners(); 
        }
		catch (Device.CommunicationFailureException ex) {onCommunicationFailureException(ex);}
    }
    
    /**
     * Reads the device's microstep state with no access check.
     */
    public boolean isSyringeMicrostep(String device_name) throws BaseException
    {
        TecanSyringe device = (TecanSyringe) Device.getByName(device_name);
        Boolean value = null;
        value = device.isMicrostep();
        return value;
    }
    
    public void moveSyringe(String device_name, int value) throws BaseException
    {
        moveSyringe(device_name, value, true);
    }    
    
    public void moveSyringe(String device_name, int value, boolean absolute) throws BaseException
    {
        TecanSyringe device = (TecanSyringe) Device.getByName(device_name);
        // The timeout comes from the syringe's "Move Timeout" configuration entry.
        moveSyringe(device_name, value, absolute, (Integer) device.getConfigEntry("Move Timeout"));
    }
    
    public void moveSyringe(String device_name, int value, boolean absolute, int timeout) throws BaseException
    {
        TecanSyringe device = (TecanSyringe) Device.getByName(device_name);
        try
        {
            logWriteProperty("Move " + device_name + " value = " + String.valueOf(value) + " absolute = " + String.valueOf(absolute) + " timeout = " + String.valueOf(timeout));
            assertDeviceAccessAllowed();
            stopRegulateLiquidPosition();
            // A positive timeout waits for the move to end; 0 returns at once.
            if (absolute) device.moveAbs(value);
            else device.moveRel(value);
            if (timeout > 0) device.waitReady(timeout);
            notifyListeners();
        }
		catch (Device.CommunicationFailureException ex) {onCommunicationFailureException(ex);}
    }
    
    
    public void pushSyringe(String device_name, double volume, double speed) throws BaseException
    {
        TecanSyringe device = (TecanSyringe) Device.getByName(device_name);
        // Speed 0 falls back to the syringe's cached speed parameter. The timeout is Move Timeout
        // plus whole seconds of volume/speed: 100 at speed 8 gives 12 s, adding 12000.
        if (speed == 0) speed = device.getParameter(TecanSyringe.SyringeParameter.speed, ReadMode.CACHED) ;
        int time = (int) (volume / speed);
        this.pushSyringe(device_name, volume, speed, (Integer) device.getConfigEntry("Move Timeout") + (time * 1000));
    }
    
    public void pushSyringe(String device_name, double volume, double speed, int timeout) throws BaseException
    {
        TecanSyringe device = (TecanSyringe) Device.getByName(device_name);
        try
        {
            logWriteProperty("Push " + device_name + " volume = " + String.valueOf(volume) + " speed = " + String.valueOf(speed) + " timeout = " + String.valueOf(timeout));
            assertDeviceAccessAllowed();
            stopRegulateLiquidPosition();
            device.push(volume, speed);
            if (timeout > 0) device.waitReady(timeout);
            notifyListeners();
        }
		catch (Device.CommunicationFailureException ex) {onCommunicationFailureException(ex);}
        
    }
    
    public void pullSyringe(String device_name, double volume, double speed) throws BaseException
    {
        TecanSyringe device = (TecanSyringe) Device.getByName(device_name);
        // Same timeout rule as push.
        if (speed == 0) speed = device.getParameter(TecanSyringe.SyringeParameter.speed, ReadMode.CACHED);
        int time = (int) (volume / speed);
        this.pullSyringe(device_name, volume, speed, (Integer) device.getConfigEntry("Move Timeout") + (time * 1000));
    }
    
    public void pullSyringe(String device_name, double volume, double speed, int timeout) throws BaseException
    {
        TecanSyringe device = (TecanSyringe) Device.getByName(device_name);      
        try
        {
            logWriteProperty("Pull " + device_name + " volume = " + String.valueOf(volume) + " speed = " + String.valueOf(speed) + " timeout = " + String.valueOf(timeout));
            assertDeviceAccessAllowed();
            stopRegulateLiquidPosition();
            device.pull(volume, speed);
            if (timeout > 0) device.waitReady(timeout);
            notifyListeners();    
        }
		catch (Device.CommunicationFailureException ex) {onCommunicationFailureException(ex);}
    }
    
    public void flowSyringe(String device_name, double volume, double time) throws BaseException
    {
        TecanSyringe device = (TecanSyringe) Device.getByName(device_name);
        // The flow time is added in milliseconds before truncation, so 2.5 s adds 2500.
        this.flowSyringe(device_name, volume, time, (int) ((Integer) device.getConfigEntry("Move Timeout") + (time * 1000)));
    }    
    
    public void flowSyringe(String device_name, double volume, double time, int timeout) throws BaseException
    {
        TecanSyringe device = (TecanSyringe) Device.getByName(device_name);
        try
        {
            logWriteProperty("Flow " + device_name + " volume = " + String.valueOf(volume) + " time = " + String.valueOf(time) + " timeout = " + String.valueOf(timeout));
            assertDeviceAccessAllowed();
            stopRegulateLiquidPosition();
            device.flow(volume, time);
            if (timeout > 0) device.waitReady(timeout);
            notifyListeners();         
        }
		catch (Device.CommunicationFailureException ex) {onCommunicationFailureException(ex);}
    }
    
    /**
     * Regulation is stopped before any syringe change, here and in the other syringe wrappers, so
     * the regulator does not fight the command.
     */
    public void setSyringeSpeed(String device_name, double speed) throws BaseException
    {
        TecanSyringe device = (TecanSyringe) Device.getByName(device_name);
        try
        {
            logWriteProperty("Set " + device_name + " speed = " + String.valueOf(speed));
            assertDeviceAccessAllowed();
            stopRegulateLiquidPosition();
            device.setVolumeSpeed(speed);
            notifyListeners();           
        }
		catch (Device.CommunicationFailureException ex) {onCommunicationFailureException(ex);}
    }
    
    public void stopSyringe(String device_name) throws BaseException
    {
        TecanSyringe device = (TecanSyringe) Device.getByName(device_name);     
        try
        {
            logWriteProperty("Stop " + device_name);
            assertDeviceAccessAllowed();
            stopRegulateLiquidPosition();
            device.stop();
            notifyListeners();
        }
		catch (Device.CommunicationFailureException ex) {onCommunicationFailureException(ex);}
    }
    
    public int getSyringePosition(String device_name) throws BaseException
    {
        return getSyringePosition(device_name,ReadMode.DEVICE);
    }
    
    
    public int getSyringePosition(String device_name, ReadMode mode) throws BaseException
    {
        TecanSyringe device = (TecanSyringe) Device.getByName(device_name);
        Integer value = null;
        try 
        {
            assertDeviceAccessAllowed(); 
            value = device.getPosition(mode);
        }
		catch (Device.CommunicationFailureException ex) {onCommunicationFailureException(ex);}
        finally {logReadProperty("Get " + device_name + " position", value, mode);}
        return value;
    }
    
    public double getSyringeVolumePosition(String device_name) throws BaseException
    {
        return getSyringeVolumePosition(device_name,ReadMode.DEVICE);
    }    
    
    public double getSyringeVolumePosition(String device_name, ReadMode mode) throws BaseException
    {
        TecanSyringe device = (TecanSyringe) Device.getByName(device_name);
        Double value = null;
        try 
        {
            assertDeviceAccessAllowed(); 
            value = device.getVolumePosition(mode);
        }
		catch (Device.CommunicationFailureException ex) {onCommunicationFailureException(ex);}
        finally {logReadProperty("Get " + device_name + " position", value, mode);}
        return value;
    } 
    
    
    public int convertSyringeVolumeToCounts(String device_name, double volume) throws BaseException
    {
        TecanSyringe device = (TecanSyringe) Device.getByName(device_name);
        assertDeviceAccessAllowed();
        return device.convertVolumeToSteps(volume);
    }
    
    public void setSyringeParameter(String device_name, String name, String value) throws BaseException
    {
        // A string value is parsed as an integer before being set.
        setSyringeParameter(device_name, name, Integer.valueOf(value).intValue());
    }
    
    public void setSyringeParameter(String device_name, String name, int value) throws BaseException
    {
        TecanSyringe device = (TecanSyringe) Device.getByName(device_name);
        try
        {
            logWriteProperty("Set " + device_name + " parameter " + name + " = " + value);
            assertDeviceAccessAllowed();          
            // Parameter names are lowercased to match the enum constants, so "Speed" and "speed"
            // both work.
            TecanSyringe.SyringeParameter par = TecanSyringe.SyringeParameter.valueOf(name.toLowerCase());
            device.setParameter(par, value);
            notifyListeners();            
        }
		catch (Device.CommunicationFailureException ex) {onCommunicationFailureException(ex);}
    }
    
    public int getSyringeParameter(String device_name, String name) throws BaseException
    {
        return getSyringeParameter(device_name,name,ReadMode.DEVICE);
    }
    
    
    public int getSyringeParameter(String device_name, String name, ReadMode mode) throws BaseException
    {
        TecanSyringe device = (TecanSyringe) Device.getByName(device_name);
        // Stays -1 only when the read throws, in which case the exception propagates.
        Integer value = -1;
        try 
        {  
            assertDeviceAccessAllowed(); 
            TecanSyringe.SyringeParameter par = TecanSyringe.SyringeParameter.valueOf(name.toLowerCase());
            value = device.getParameter(par, mode);
        }
		catch (Device.CommunicationFailureException ex) {onCommunicationFailureException(ex);}
        finally {logReadProperty("Get " + device_name + " parameter " + name, value, mode);}
        return value;
    }
    
    public void setThermostatTemperature(String device_name, double value) throws BaseException
    {
        SerialThermostat device = (SerialThermostat) Device.getByName(device_name);
        try
        {
            logWriteProperty("Set " + device_name + " temperature = " + String.valueOf(value));
            assertDeviceAccessAllowed();
            device.setTemperature(value);
            notifyListeners();           
        }
		catch (Device.CommunicationFailureException ex) {onCommunicationFailureException(ex);}
    }

	
	
	// ================================================
	//     SET DEVICES STATE/POSITION
	// ================================================
	


	
	
	
	
	// ** THERMOSTATS
	
	public void setThermostatCirculatorState(final String device_name, final boolean value) throws BaseException
	{
		// Switches the circulator. On the second thermostat class it also starts the pump at a
		// high speed and schedules the switch to the default speed.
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

				// The speed timer starts 30000 ms after switching on and retries every 10000 ms
				// until the speed is set, then cancels itself and clears the field. Switching off
				// cancels a pending timer; a second switch-on while one is pending starts no new
				// timer.
				if (value && mHuberPumpTimer == null)						// Activating pump: set initial speed
				{				
					log("Setting " + device_name + " pump speed to " + init_pump_speed);
					((Huber125w)device).setPumpSpeed(init_pump_speed);
					
					// A daemon timer, so it never keeps the application alive.
					final Timer huber_timer = new Timer("Timer Huber Pump", true);
					mHuberPumpTimer = huber_timer;
					mHuberPumpTimer.schedule(new TimerTask(){
						public void run()
						{
							try
							{
								log("Setting " + device_name + " pump speed to " + defalut_pump_speed);
								((Huber125w)device).setPumpSpeed(defalut_pump_speed);
								cancel();
								huber_timer.cancel();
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
	/**
	 * Pending pump-speed timer; null when none is pending.
	 */
	private Timer mHuberPumpTimer = null;
	
	public boolean getThermostatCirculatorState(final String device_name) throws BaseException
	{
		SerialThermostat device = (SerialThermostat)Device.getByName(device_name);
		return device.getCirculatorState(ReadMode.CACHED);
	}
	/**
	 * Previous venturi states and the ticks since each last changed; a counter of 0 suppresses
	 * alarms on the first tick after a change.
	 */
	private boolean mFormerOverflowVenturi = false;
	private boolean mFormerCleanVenturi = false;
	private int mOverflowVenturiCounter = 0;
	private int mCleanVenturiCounter = 0;
	/**
	 * Runs on each timer tick. With a venturi on, a vacuum error on a later tick raises alarm 10
	 * or 11; with it off, an absent error raises alarm 16 or 17. An overflow error within 3000 ms
	 * of switching on escalates to FAULT.
	 */
	protected void checkVacuumSwitchAlarms()
	{
		// OVERFLOW venturi
		try
		{
			boolean current_overflow_venturi = mOverflowVenturi.isActive(ReadMode.CACHED);
			if (mFormerOverflowVenturi != current_overflow_venturi)
			{
				mOverflowVenturiCounter = 0;
				mFormerOverflowVenturi = current_overflow_venturi;
			}
			if (current_overflow_venturi)
			{
				if (mOverflowVacuumError.isActive(ReadMode.CACHED) && mOverflowVenturiCounter > 0)		// no overflow air aspiration
				{
					if (!hasAlarmActive(ALARM_OVERFLOW_VACUUM))
					{
						setAlarm(ALARM_OVERFLOW_VACUUM);
						// The fault applies only while the activation timestamp is set and recent;
						// the alarm is raised once until it clears.
						if (mOverflowVenturiActivatedTimestamp != 0 && (System.currentTimeMillis() - mOverflowVenturiActivatedTimestamp < 3000))
							setStateFault("No overfow aspiration: check overflow venturi and main pneumatic valve");
					}
				}
				else
					resetAlarms(ALARM_OVERFLOW_VACUUM);
			}
			else
			{
				if (!mOverflowVacuumError.isActive(ReadMode.CACHED) && mOverflowVenturiCounter > 0)
					setAlarm(ALARM_OVERFLOW_VACUUM_SWITCH);
				else
					resetAlarms(ALARM_OVERFLOW_VACUUM_SWITCH);
			}
			mOverflowVenturiCounter++;
		}
		catch(Exception ex)
		{}
		
		// CLEAN venturi
		try
		{
			boolean current_clean_venturi = mCleanVenturi.isActive(ReadMode.CACHED);
			if (mFormerCleanVenturi != current_clean_venturi)
			{
				mCleanVenturiCounter = 0;
				mFormerCleanVenturi = current_clean_venturi;
			}
			if (current_clean_venturi)
			{
				// Alarm 11 means the venturi is on but the vacuum switch still reports an error.
				if (mCleanVacuumError.isActive(ReadMode.CACHED) && mCleanVenturiCounter > 0)
					setAlarm(ALARM_CLEAN_VACUUM);
				else
					resetAlarms(ALARM_CLEAN_VACUUM);
			}
			else
			{
				// Alarm 17 is the opposite case: the venturi is off but the vacuum switch reports
				// no error.
				if (!mCleanVacuumError.isActive(ReadMode.CACHED) && mCleanVenturiCounter > 0)
					setAlarm(ALARM_CLEAN_VACUUM_SWITCH);
				else
					resetAlarms(ALARM_CLEAN_VACUUM_SWITCH);
			}
			mCleanVenturiCounter++;
		}
		catch(Exception ex)
		{}
		
	}
	
	
	
	
	// ** THERMOSTAT ALARMS
	
	protected Integer checkThermostatState(final SerialThermostat device, Integer previous_status, final boolean is_enabled)
	{
		// Status
		Integer status_id = device.getStatusId();
		// The base follows the configured thermostat type. When the status id changes, all 100
		// codes of that base are cleared and a negative id sets its alarm: -7 gives 507 with the
		// 500 base. The circulator alarm is raised only for an online, configured thermostat whose
		// circulator is off.
		int thermostat_alarms_offset = (getThermostatType() == scConfig.ThermostatType.Julabo) ? 500 : 600;
		if (status_id != null && !status_id.equals(previous_status))
		{
			resetAlarms(device, thermostat_alarms_offset, thermostat_alarms_offset + 99);
			if (status_id < 0)
				setAlarm(device, thermostat_alarms_offset - status_id);
		}
		
		
		// Circulator
		try
		{
			if (device.isOnline() && is_enabled && !device.getCirculatorState(ReadMode.CACHED))
				setAlarm(device, ALARM_THERMOSTAT_CIRCULATOR_OFF);
			else
				resetAlarms(device, ALARM_THERMOSTAT_CIRCULATOR_OFF);
		}
		catch(Exception ex)
		{ }
		
		// The returned id becomes previous_status on the next tick.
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
		// The position name must match the enum constant exactly, because no case conversion is
		// applied.
		setValvePosition(device_name, TecanValve.Position.valueOf(position));
	}
	public void setValvePosition(final String device_name, TecanValve.Position position) throws BaseException
	{
		// The default wait for the valve to be ready is 10000.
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
			
			// A zero or negative timeout returns before the valve finishes.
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
			logReadProperty("Get " + device_name + " position", value, mode);
		}
		return value;
	}
	
	

	
	// ** DIGITAL DEVICES
	
	public void setDigDevState(final String device_name, final boolean state) throws BaseException
	{
		// The name must denote a digital output, otherwise the cast fails.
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
		// The name must denote a digital input; outputs of another class fail the cast.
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
		// Writes the on or off state of any pump device looked up by name.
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
		// Sends an init command to the named peristaltic pump.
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
			// The direction is read from cached state.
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
		setPeristalticPumpParameter(device_name, name, Integer.valueOf(value).intValue());
	}
	public void setPeristalticPumpParameter(final String device_name, final String name, final int value) throws BaseException
	{
		TecanPeristalticPump device = (TecanPeristalticPump)Device.getByName(device_name);

		try
		{
			logWriteProperty("Set " + device_name + " parameter " + name + " = " + value);
			assertDeviceAccessAllowed();
			// Names are lowercased to match the enum, as with the syringe parameters.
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
		// Restores the stored focus position, optionally waiting for the move to end.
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
		// Every position except parked requires the plate to be parked first.
		try
		{
			logWriteProperty("Move cleaning station to: " + position.toString());
			assertNotSinglePlate();
			
			assertDeviceAccessAllowed();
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
			// Multi-plate only; the position comes from cached station state.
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
			// Multi-plate only.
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
		// Raw one-byte ADS access by group and offset, with no state check.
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
		// Same access by symbol name.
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
	/**
	 * Both readouts stay NaN until stored; onSoiled clears only the reference readout.
	 */
	private double mSpectrometerDarkReadout = Double.NaN;
	/**
	 * Serializes spectrometer access, including the strobe switching around a read.
	 */
	private final Object mSpectrometerLock = new Object();
	

	public void storeSpectrometerReadout(boolean sync) throws BaseException
	{
		// Async mode re-invokes the sync path on an invoker thread and reports errors through
		// onException.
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
			// Cleared first, so it stays NaN when the spectrometer is disabled. A strobe-lit read
			// is stored and the strobe left off.
			mSpectrometerReadout = Double.NaN;
			if (isSpectrometerEnabled())
				synchronized(mSpectrometerLock)
				{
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
			// The dark readout is taken with the strobe off.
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
			// Plain read without touching the strobe.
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
			// With the strobe on, the read waits one second first; the strobe is always switched
			// off afterwards.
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
	/**
	 * Expected volume for the running detection: NaN only measures, a negative value stops Z at
	 * the liquid, and a positive value demands at least that much and retargets Z.
	 */
	private double mSampleWellLoadedVolume = Double.NaN;
	
	public void startSampleWellDetection() throws BaseException
	{ startSampleWellDetection(Double.NaN); }
	/**
	 * Does nothing except log when detection in wells is disabled. The counter is read once before
	 * auto-update starts and the measurements are cleared before the flags are set.
	 */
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
		// Only a running detection is stopped, so repeated calls are harmless.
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
	

	/**
	 * Records the Z position and the estimated volume of the well under the needle. With an
	 * expected volume of -1 it stops Z; with 40 expected and 35 found it fails "Not enough
	 * liquid"; with 40 expected and 60 found it retargets Z for 40. Detection always ends, and
	 * errors are only logged.
	 */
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
				
			stopSampleWellDetection();
		}
		catch(Exception ex)
		{
			log(ex);
		}
	}
	
	/**
	 * Capacity estimate from the plate definition; the plate index is 0-based.
	 */
	public double getWellVolume(final int well_plate, final int well_row, final int well_col) throws BaseException
	{ 
		scDevPlate plate = getCurrentPlate(well_plate);
		if (plate == null)
			throw new BaseException("Invalid plate");
		double volume = plate.getLiquidVolumeEstimate(well_row, well_col); 
		return volume;
	}

	/** Detection and estimation of the amount of liquid in a well

	 * @param well_plate plate index
	 * @param well_row well row index
	 * @param well_col well column index
	 * @return estimated liquid volume, 0 when no liquid was detected
	 * @throws BaseException
	 */
	public double getLiquidVolumeInWell(int well_plate, int well_row, int well_col) throws BaseException
	{
		// Sets Z to speed 20, moves to the top of the well, starts detection with -1 and descends
		// to the bottom. The cancelled wait when detection stops Z is expected and ignored. The
		// volume is then read, the needle goes back to the top, and NaN becomes 0. The default Z
		// speed is always restored.
		scDevPlate plate = getCurrentPlate(well_plate);
		if (plate == null) throw new BaseException("Invalid plate");

		if (! isSampleVolumeDetectionInWellEnabled()) {
			log("Sample volume detection in well is disabled, assuming no liquid", Level.WARNING);
			return 0;
		}
		double ret = Double.NaN;
		try {
			mTableMotorZ.setSpeed(20.0);
			// move well to the top
			movePlateWell(well_plate, well_row, well_col, scDevPlateTable.WellPosition.TOP);
			Thread.yield();
			ret = Double.NaN;
			startSampleWellDetection(-1);
			try {
				try {
					movePlateWell(well_plate, well_row, well_col, scDevPlateTable.WellPosition.BOTTOM);
				} catch (Motor.CanceledWaitMoveException ex) {}
				ret = getSampleVolumeWell();
			} finally {
				stopSampleWellDetection();
			}
			movePlateWell(well_plate, well_row, well_col, scDevPlateTable.WellPosition.TOP);
			if (Double.isNaN(ret)) ret = 0.0;
		} finally {
			mTableMotorZ.setDefaultSpeed();
		}
		return ret;
	}

	/** Returns an estimation of the remaining free volume in a well

	 * @param well_plate plate index
	 * @param well_row well row index
	 * @param well_col well column index
	 * @return well free volume
	 * @throws BaseException
	 */
	public double getFreeVolumeInWell(int well_plate, int well_row, int well_col) throws BaseException
	{
		// Clamped at zero, so 300 capacity with 350 measured gives 0.
		double ret = getWellVolume(well_plate, well_row, well_col) - getLiquidVolumeInWell(well_plate, well_row, well_col);
		return Math.max(ret, 0.0);
	}

	/**  {@link ImageViewer} exporter for exposing the fluid detection calls and sending image viewer events.
	 */
	protected class ImageViewerExporter extends Exportable {

		/**
		 * Exported callbacks that forward remote detection results into the same handlers the
		 * local processing uses.
		 */
		public void onFlowDetection(int[] position) {
			scControl.this.onFluidDetectionFlow(position);
		}

		public void onStaticDetection(int[] position) {
			scControl.this.onFluidDetectionStatic(position);
		}
	}

	/** If set to <code>false</code> fluid detection is disabled and the image is not processed. */
	public boolean isFluidDetectionEnabled() {
		// Configuration switch for image processing.
		return getConfig().img_proc.enabled;
	}

	public boolean isFluidDetectionActive() {
		// Active means enabled and not off.
		return getConfig().img_proc.enabled && mFluidDetectionState != FluidDetectionState.off;
	};
	/** Timestamp of the last time when the dirty pixel rate was too high for the drying detection */
	private volatile long mDryingDetectionTimestamp;

	protected void setFluidDetectionState(FluidDetectionState value) {
		// Remote is taken unchanged and without an event. With processing disabled every request
		// becomes off. Off maps to the configured permanent mode, and the permanent static or flow
		// modes override requests for the other one: flow under Permanent_Static becomes stat.
		// Event and overlay reset happen only on a real change.
		if (value == FluidDetectionState.remote) {
			mFluidDetectionState = value;
		} else {
			if (! getConfig().img_proc.enabled) {
				value = FluidDetectionState.off;
			} else {
				if (value == FluidDetectionState.off) {
					switch (getConfig().img_proc.mode) {
						case Permanent_Flow: value = FluidDetectionState.flow; break;
						case Permanent_Static: value = FluidDetectionState.stat; break;
						case Permanent_Drying: value = FluidDetectionState.drying; break;
					}
				}
				else if (value == FluidDetectionState.flow && getConfig().img_proc.mode == scConfig.FluidDetectionMode.Permanent_Static) {
					value = FluidDetectionState.stat;
				}
				else if (value == FluidDetectionState.stat && getConfig().img_proc.mode == scConfig.FluidDetectionMode.Permanent_Flow) {
					value = FluidDetectionState.flow;
				}
			}
			if (mFluidDetectionState == null || mFluidDetectionState != value) {
				mFluidDetectionState = value;
				log("Set fluid detection state = " + value.toString());
				mImageViewerExporter.sendEvent(new Event("state", mFluidDetectionState.toString()));
				setImageProcOverlays(null);
			}
		}
	}

	/** Start the background task of fluid detection

	 * If <code>static_detection</code> is <code>true</code> start the static liquid detection
	 * method, otherwise start the  flow method.
	 *
	 * @param static_detection set to <code>false</code> for enabling the flow detection method
	 */
	public void startFluidDetection(boolean static_detection) {
		if (mFluidDetectionState == FluidDetectionState.off) {}
		// The old position is cleared and the detector reset before the mode changes.
		setCurrentLiquidPosition(null);
		mFluidDetection.init();
		if (static_detection) setFluidDetectionState(FluidDetectionState.stat);
		else setFluidDetectionState(FluidDetectionState.flow);
	}

	public void startFluidDetection() {
		startFluidDetection(false);
	}

	public void stopFluidDetection() {
		// Also clears the position and stops regulation, which depends on detection.
		setFluidDetectionState(FluidDetectionState.off);
		setCurrentLiquidPosition(null);
		stopRegulateLiquidPosition();
	}

	/*
	 * Method for detection of the evaporation/drying of the sample in capillary.
	 * Drying is complete when the dirty pixel rate stays below the configured maximum
	 * for the configured duration.
	 */

	public boolean isDryingDetectionActive() {
		// True only in the drying state.
		return mFluidDetectionState == FluidDetectionState.drying;
	}

	public void startDryingDetection() {
		// The drying timer starts now, so completion needs a full quiet period from this moment.
		mDryingComplete = false;
		mDryingDetectionTimestamp = System.currentTimeMillis();
		setFluidDetectionState(FluidDetectionState.drying);
	}

	public void stopDryingDetection() {
		// Clears the completion flag after returning detection to its default state.
		stopFluidDetection();
		mDryingComplete = false;
	}

	private volatile boolean mDryingComplete = false;

	public boolean isDryingComplete() {
		return mDryingComplete;
	}

	protected void onFluidDetectionFlow(int[] position) {
		// Results that no longer match the current state are dropped.
		if (mFluidDetectionState == FluidDetectionState.flow) {
			setCurrentLiquidPosition(position);
			processLiquidPosition();
		}
	}

	protected void onFluidDetectionStatic(int[] position) {
		if (mFluidDetectionState == FluidDetectionState.stat) {
			setCurrentLiquidPosition(position);
			processLiquidPosition();
		}
	}

	protected void onDryingDetection(int dirty_pixels_rate) {
		// Each reading at or above the maximum rate restarts the timer; completion needs readings
		// below it for longer than the configured duration. With a 5000 duration, 6 s of low
		// readings completes drying.
		if (!mDryingComplete) {
			if (dirty_pixels_rate >= getConfig().img_proc.drying_max_dirty_pixel_rate) {
				mDryingDetectionTimestamp = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - mDryingDetectionTimestamp > getConfig().img_proc.drying_detection_duration) {
				mDryingComplete = true;
			}
		}
	}

	/** When true indicates that the syringe was stopped because the liquid has reached the stop position */
	public boolean isTaskInterruptedByLiquidDetection() {
		return mTaskInterruptedByLiquidDetection;
	}

	/** Process the liquid position: while a fill or flow script is running and the syringe is busy,
	 * the syringe is slowed down or stopped when the liquid reaches the beam region.
	 *
	 * This method is called by
	 * {@link #onFluidDetectionFlow(int[])} and <br>
	 * {@link #onFluidDetectionStatic(int[])} <br>
	 * (when new location of liquid was detected).
	 *
	 */
	protected void processLiquidPosition() {
		// Runs only with a known position while the controller is ready and a fill or flow script
		// keeps the syringe busy.
		int [] position = getCurrentLiquidPosition();
		if (position == null)
			return;
		boolean detected = (position.length > 0);
		if (!detected) {
			return;
		}

		if(!getState().isReady()) return;

		try {
			// Process location only if:
			if(isScriptRunning()) {

				// ... only when Fill script is running
				if(getScriptName().endsWith("fill.py")) {

					// During a fill, any position at or past the beam end plus the load offset
					// stops the syringe: beam end 300 and offset 20 stop at 320. Earlier, from
					// min(beam start, 100) on, the speed is reduced to the viscosity limit but
					// never raised.
					int load_offset = mSamplePath.getLoadOffsetPixels();

					// ... only when the syringe is busy
					if(mSyringe.isBusy()) {
						for (int pos : position) {
							// stop when the liquid passes the end of the beam plus the load offset
							int stop_position = getBeamEnd();
							stop_position += load_offset;
							if (pos >= stop_position) {
								mTaskInterruptedByLiquidDetection = true;
								log("Stopping fill sample (pos=" + pos + ")", Level.WARNING);
								stopSyringe(mSyringe.getName());
								if (mFluidDetectionState == FluidDetectionState.flow) {
									setFluidDetectionState(FluidDetectionState.stat);
								}
								return;
							} else if (pos >= Math.min(getBeamStart(), 100)) {
								// Viscosity sets the limit at 20, 10 or 5 counts per second, so a
								// current speed of 15 under the medium level drops to 10.
								int cur_speed = mSyringe.getSpeed();
								int final_speed = cur_speed;
								switch (getPrefs().viscosity_level) {
									case low: final_speed = 20; break;
									case medium: final_speed = 10; break;
									case high: final_speed = 5; break;
								}
								final_speed = Math.min(cur_speed, final_speed);
								if (cur_speed != final_speed) {
									log("Decelerating syringe to " + final_speed + " cts/s", Level.INFO);
									mSyringe.setSpeed(final_speed);
								}
							}
						}
						return;
					}
				} else if (getScriptName().endsWith("flow.py")) {
					// During a flow, a position between the beam start minus the flow offset and
					// the beam middle stops the syringe: beam 200..300 with offset 30 stops for
					// 170..250.
					int flow_offset = mSamplePath.getFlowOffsetPixels();
					if(mSyringe.isBusy()) {
						for (int pos : position) {
							if (pos >= getBeamStart() - flow_offset && pos <= getBeamMiddle()) {
								mTaskInterruptedByLiquidDetection = true;
								log("Stopping flow sample (pos=" + pos + ")", Level.INFO);
								stopSyringe(mSyringe.getName());
								if (mFluidDetectionState == FluidDetectionState.flow) {
									setFluidDetectionState(FluidDetectionState.stat);
								}
								return;
							}
						}
						return;
					}
				}
			}
		} catch (Exception ex) {
			log(ex);
		}
	}

	/**
	 * Frames that arrived while the previous one was still being processed; shown in the overlay.
	 */
	private int mImageProcMissedFrames = 0;
	/** x coordinates of the intensity profile overlay, reused between frames */
	int[] x = null;

	/**
	 * Image processing thread
	 */
	class ImgProcActivity extends Activity {
		/**
		 * Frame to process, set by onNewImage just before the activity starts.
		 */
		BufferedImage mImage;
		/**
		 * Processes one frame in the current detection mode, reports the result and replaces the
		 * processing overlays; the overlays are cleared when detection is off or disabled.
		 */
		public Object run() throws BaseException {
			ImageOverlay[] ov = null;	// overlays
			scFluidDetection.FluidDetectionReturn ret = null; // return value
			double dirty_pixels_rate;
			mImage = ImagingTools.convertToGrayscale(mImage);
			String frame_no_text = "Frame=" + mImageViewer.getStats();

			switch(mFluidDetectionState) {

				case flow:
				case stat:
					/* computation */
					if (mFluidDetectionState == FluidDetectionState.flow) {
						ret = mFluidDetection.doFlowDetection(mImage);
					} else {
						ret = mFluidDetection.doStaticDetection(mImage);
					}

					int[] position = null;
					if (ret.found) {
						position = Sorter.sort(ret.position);
					}

					/* overlays*/
					if (getConfig().img_proc.display_overlays) {
						// Slots 0 to 2 hold text, 3 the intensity profile and 4 the location
						// label; when liquid is found the array grows and meniscus lines fill from
						// slot 5 on.
						ov = new ImageOverlay[5];
						// text overlays
						ov[0] = new ImageOverlay.Text( ((mFluidDetectionState == FluidDetectionState.flow) ? "Mode = Flow " : "Mode = Static ") + frame_no_text,
								mOverlayFont, new Point(10, 20), mImgProcPen);
						ov[1] = new ImageOverlay.Text("Missed frames = " + mImageProcMissedFrames, mOverlayFont, new Point(10, 34), mImgProcPen);
						ov[2] = new ImageOverlay.Text("Processing Time = " + getExecutionTime(), mOverlayFont, new Point(10, 48), mImgProcPen);
						// graphical overlays
						if (getConfig().img_proc.display_ext_overlays && ret.sum_buffer != null) {
							if (x == null || x.length != mImage.getWidth()) {

								x = new int[mImage.getWidth()];
								for (int i = 0; i < mImage.getWidth(); i++)	x[i] = i;
							}
							int[] values = new int[mImage.getWidth()];
							// Each column's summed intensity becomes its mean, drawn up from the
							// bottom edge: height 100 and sum 5000 give mean 50, plotted at y 49.
							for (int i = 0; i < mImage.getWidth(); i++)
								values[i] = (mImage.getHeight() - 1) - ret.sum_buffer[i] / mImage.getHeight();
							ov[3] = new ImageOverlay.Polyline(x, values, mImgProcPen);
						}
						// liquid location label
						if (ret.found) {

							ImageOverlay[] aux = new ImageOverlay[6 + position.length];
					        System.arraycopy(ov, 0, aux, 0, 4);
					        ov = aux;

							String label = "Location = " + DataTools.convertIntArrayToFormattedPrintString(position);
							for (int i = 0; i < position.length; i++) ov[5 + i] = new ImageOverlay.Line(new Point(position[i], 0), new Point(position[i],
								mImage.getHeight()), mImgProcPen);
							ov[4] = new ImageOverlay.Text(label, mOverlayFont, new Point(10, 62), mImgProcPen);
						} else ov[4] = new ImageOverlay.Text("Location = ?", mOverlayFont, new Point(10, 62), mImgProcPen);
					}

					/* event call*/
					if (ret.found) {
						if (mFluidDetectionState == FluidDetectionState.flow) {
							onFluidDetectionFlow(position);
						} else {
							onFluidDetectionStatic(position);
						}
					} else {
						// Static detection reports an empty array when nothing is found, so
						// listeners know no liquid is visible.
						if (mFluidDetectionState == FluidDetectionState.stat) {
							onFluidDetectionStatic(new int[]{});
						}
					}
					break;

				case drying:
					/* computation */
					dirty_pixels_rate = mFluidDetection.getDirtyPixelsRate(mImage, getConfig().img_proc.drying_dirty_pixel_threshold) * 1E6;
					if (!Double.isNaN(dirty_pixels_rate)) {
						onDryingDetection((int)dirty_pixels_rate);
					}

					/* overlays*/
					if (getConfig().img_proc.display_overlays) {
						ov = new ImageOverlay[3];
						// text overlay
						ov[0] = new ImageOverlay.Text("Mode=Drying " + frame_no_text, mOverlayFont, new Point(10, 20), mImgProcPen);
						ov[1] = new ImageOverlay.Text("Dirty pixels rate= " + (int)dirty_pixels_rate, mOverlayFont, new Point(10, 34), mImgProcPen);
						ov[2] = new ImageOverlay.Text("Drying complete = " + mDryingComplete, mOverlayFont, new Point(10, 48), mImgProcPen);
						// no graphical overlays
					}
					break;
			}

			if (ov != null && mFluidDetectionState != FluidDetectionState.off)	setImageProcOverlays(ov);
			else setImageProcOverlays(null);

			log("Image processing task finished", Level.FINEST);
			return null;
		}

		public void setImage(BufferedImage image) {
			mImage = image;
		}
	}

    ImgProcActivity mImgProcActivity = new ImgProcActivity();

	public void onNewImage(Object origin, BufferedImage image) {
		// A null frame resets the detector. Frames are skipped while not started or inactive, and
		// are counted as missed while the previous frame is still being processed.
		try {
			 if (image == null) {
				 mFluidDetection.init();
			 } else if (! getState().isStarted() || ! isFluidDetectionActive()) {
				log("New image", Level.FINEST);

             } else if (! mImgProcActivity.isRunning()) {
				log("New image sent to image processing", Level.FINEST);
				mImgProcActivity.setImage(image);
				mImgProcActivity.start("Image processing", getConfig().img_proc.sync);
			} else {
				mImageProcMissedFrames++;
			}
		}
		catch (Exception ex) {
		}
	}

	public void onRendererResized(Object origin, Dimension size) {

	}

	//////////////////////////
	///    Beam Location   ///

	/** The start of the beam location (its minimum x coordinate) */
	public int getBeamStart() {
		return getPrefs().beam_location.xmin;
	}

	/** The end of the beam location (its maximum x coordinate) */
	public int getBeamEnd() {
		return getPrefs().beam_location.xmax;
	}

	/** The middle of the beam location */
	public int getBeamMiddle() {
		// Integer middle: beam 101..200 gives 150.
		return (getBeamStart() + getBeamEnd()) / 2;
	}

	/** Sets the approximate position of the liquid meniscus as estimated by the fluid detection algorithm.
	 * Null clears the position; an empty array or a single negative position is ignored.
	 */
	public void setCurrentLiquidPosition(int[] position) {
		// Null clears the position. An empty array or a single negative entry leaves it unchanged,
		// while [-1, 20] is stored. Storing resets the two-tick expiry.
		if (position == null) {
			mCounterBeamLocation = 0;
			mCurLiquidPos = null;
		} else if (position.length != 0 && (position.length != 1 || position[0] >= 0)) {
			if (! DataTools.isEqual(mCurLiquidPos, position))
				log("Fluid Detection = " + DataTools.convertIntArrayToFormattedPrintString(position), Level.FINEST);
			mCurLiquidPos = position;
			mCounterBeamLocation = 2;
		}

		updateLiquidPositionOverlays();
	}

	/** Read  mCurLiquidPos and return its value.
	 * @return position of meniscus liquid as estimated by the fluid detection thread.
	 * When null - means fluidDetection is off.
	 * When zero-length array - means no liquid position is known.
	 */
	public int[] getCurrentLiquidPosition() {
		// Null when detection is off, an empty array when no position is known, and otherwise the
		// stored positions.
		if (mFluidDetectionState == FluidDetectionState.off) return null;
		else if (mCurLiquidPos == null) return new int[]{};
		else return mCurLiquidPos;
	}

	////////////////////
	//  Image viewer  //


	protected void grabBackgroundImage() {
		// Saves the current frame in grayscale as the background file, optionally copies it to
		// history, hands it to the detector and announces it.
		try {
			if (mImageViewer == null) return;
			BufferedImage image = mImageViewer.getCurrentImage();
			image = ImagingTools.convertToGrayscale(image);
			String filename = getBackgroundFilename();
			IOTools.createFileFromImage(image, filename, "png");
			if (getConfig().image.save_history) {
				IOTools.copyFile(filename, getBackgroundHistoryFilename());
			}
			if (mFluidDetection != null) mFluidDetection.setBackground(image);
			mImageViewerExporter.sendEvent(new Event("background", filename));
		} catch (Exception ex) {
			log(ex);
		}
	}

	//////////////////////////
	//      Image Overlays  //

	Font mOverlayFont = new Font("Monospaced", Font.PLAIN, 12);
	/**
	 * Green marks image-processing overlays and red marks the beam.
	 */
	final Color mImgProcOverlayColor = new Color(0, 192, 0);
	final Color mBeamMarkOverlayColor = new Color(192, 0, 0);
	Pen mImgProcPen = new Pen(mImgProcOverlayColor);
	Pen mROIPen = new Pen(Pen.StrokeType.dotted, 1.0F, mImgProcOverlayColor);
    Pen mDetectionPen = new Pen(Pen.StrokeType.dashed, 2.0F, mImgProcOverlayColor);
    Pen mBeammarkPen = new Pen(Pen.StrokeType.dashed, 1.0F, mBeamMarkOverlayColor);
    ImageOverlay mBeamMarkOverlay = null;
    /**
     * Guards the manager updates and the stored overlay fields together, so each update removes
     * exactly the overlay it replaces.
     */
    final Object mOverlaysLock = new Object();

	protected void updateBeamMarkOverlay() {
		// An ellipse can be stored here because it is a kind of rectangle overlay; an undefined
		// location removes the mark.
		ImageOverlay.Rectangle beam_mark_overlay = null;
		ROI roi = getPrefs().beam_location;
		if (roi.isDefined()) {
			if (getPrefs().beam_shape_ellipse) {
				beam_mark_overlay = new ImageOverlay.Ellipse(new Point(roi.xmin, roi.ymin), new Point(roi.xmax, roi.ymax), mBeammarkPen);
			} else {
				beam_mark_overlay = new ImageOverlay.Rectangle(new Point(roi.xmin, roi.ymin), new Point(roi.xmax, roi.ymax), mBeammarkPen);
			}
		} else {
			beam_mark_overlay = null;
		}
		synchronized (mOverlaysLock) {
			if (mOverlayManager != null) {
				mOverlayManager.update(beam_mark_overlay, mBeamMarkOverlay);
			}
			mBeamMarkOverlay = beam_mark_overlay;
		}
	}

	private ImageOverlay mROIOverlay = null;

	/** Updates the capillary overlay according to the fluid detection setting and capillary location setting.
	 * If capillary location is undefined, or fluid detection is disabled then displayed overlay is removed.
	 */
	protected void updateROIOverlay() {
		ImageOverlay.Rectangle roi_overlay = null;
		// The overlay is removed when detection is disabled or the capillary location is unset.
		if (isFluidDetectionEnabled()) {
			ROI roi = getPrefs().capillary_location;
			if (roi != null) {
				if (roi.isDefined())
					roi_overlay = new ImageOverlay.Rectangle(new Point(roi.xmin, roi.ymin), new Point(roi.xmax, roi.ymax), mROIPen);
			} else {
				roi_overlay = null;
			}
		} else {
			roi_overlay = null;
		}
		synchronized (mOverlaysLock) {
			if (mOverlayManager != null) mOverlayManager.update(roi_overlay, mROIOverlay);
			mROIOverlay = roi_overlay;
		}
	}

	private ImageOverlay[] mLiquidPositionOverlays = null;

	/**
	 * Updates the liquid meniscus overlays in the image: a vertical line at each location of the liquid meniscus
	 * as estimated by the flow or static (whichever is active) method.
	 */
	protected void updateLiquidPositionOverlays() {
		// Lines span the capillary ROI vertically when one is defined, and otherwise the
		// renderer's full height.
		if (mImageViewer == null) return;
		getConfig();
		int[] pos = getCurrentLiquidPosition();
		ImageOverlay[] lpo = null;
		if (pos != null) {
			lpo = new ImageOverlay[pos.length];
			final int y1, y2;
			if (getPrefs().capillary_location.isDefined()) {
				y1 = getPrefs().capillary_location.ymin;
				y2 = getPrefs().capillary_location.ymax;
			} else {
				y1 = 0;
				y2 = mImageViewer.getRenderer().getPreferredSize().height;
			}
			for (int i = 0; i < pos.length; i++)
				lpo[i] = new ImageOverlay.Line(new Point(pos[i], y1), new Point(pos[i], y2), mDetectionPen);
		}
		synchronized (mOverlaysLock) {
			if (mOverlayManager != null) mOverlayManager.update(lpo, mLiquidPositionOverlays);
			mLiquidPositionOverlays = lpo;
		}
	}

    private ImageOverlay[] mImageProcOverlays = null;

    /**
     * Always takes overlay_manager_lock before mOverlaysLock, the same order detectCapillary uses,
     * so the two paths cannot deadlock. A copy of the array is kept for the next replacement.
     */
    protected void setImageProcOverlays(ImageOverlay[] ipov) {
    	synchronized (overlay_manager_lock) {
			synchronized (mOverlaysLock) {
				if (mOverlayManager != null) {
					mOverlayManager.update(ipov, mImageProcOverlays);
					if (ipov != null) mImageProcOverlays = ipov.clone();
					else mImageProcOverlays = null;
				} else mImageProcOverlays = null;
			}
		}
    }

	/**
	 * Main method starting the scControl.
	 * If arguments contain "-view" an image viewer window is opened.
	 *
	 * @param args command line arguments passed to the controller
	 */
	public static void main(String[] args) {
		// Creates the controller, with a minimal viewer when "-view" is given, logs to stdout,
		// initializes it and blocks until it is disposed; errors are printed.
		try {
			scControl ctr;
			if (DataTools.contains(args, "-view")) {
				/* view mode */
				ctr = scControl.createInstance(new scViewer() {

					ImageViewer iv = null;

					public ImageViewer getImageViewer() {
						// The image dialog is created on first use and ignores its close button.
						if (iv == null) {
							iv = new ImageViewer();
							JDialog img = new JDialog();
							img.setTitle("Image");
							img.add(iv);
							img.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
							img.setSize(600, 400);
							img.setVisible(true);
						}
						return iv;
					}

					public Window getWindow() {
						return null;
					}

                    public JTable getLogTable() {
                        return null;
                    }

                    public JTable getAlarmTable() {
                        return null;
                    }

                    public void initialize() {};

					public void onStateChanged(org.renveno.ctrl.State state, org.renveno.ctrl.State former_state, String status) {};

					public void onTimer(String timer_name) {};

					public void update() {};

					public void clear() {};

				}, args);
			} else {
				/* default mode */
				ctr = scControl.createInstance(null, args);
			}


			ctr.getLogger().setLogToStdout(true);

			ctr.initialize();
			ctr.waitDisposed();
		} catch (Exception e) {
			System.out.println(e);
		}
	}
}
