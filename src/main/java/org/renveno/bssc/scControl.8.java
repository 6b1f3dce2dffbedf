package org.renveno.bssc;
import java.util.logging.Level;

import org.renveno.BaseException;
import org.renveno.ctrl.Controller;
import org.renveno.ctrl.Device;
import org.renveno.ctrl.IO;
import org.renveno.ctrl.Motor;
import org.renveno.ctrl.ReadMode;
import org.renveno.ctrl.SerialReader;
import org.renveno.dev.namur.SerialThermostat;
import org.renveno.dev.tecan.TecanSyringe;
import org.renveno.dev.tecan.TecanValve;
import org.renveno.imaging.ImageViewer;
import org.renveno.task.Invoker;

/**
 * This is the controller front end for the plate table, motors, syringes and thermostat, with
 * devices addressed by name. Every write is logged, checked with assertDeviceAccessAllowed and
 * followed by notifyListeners.
 */
public class scControl extends Controller implements ImageViewer.ImageViewerListener
{ 
    /** references to the devices (used for shortcut) */
    protected Motor mTableMotorX = null;
    protected Motor mTableMotorY = null;
    protected Motor mTableMotorZ = null;
    protected IO.DigitalInput mNeedleReferenceX = null;
    protected IO.DigitalInput mNeedleReferenceY = null;
    protected scDevPlateTable mPlateTable = null;
    
    protected SerialReader mBarcodeReader = null;
    protected IO.DigitalOutput mBarcodeTrigger = null;   
        
    /** forced enabling per plate, reset on each codebar scan */
    private boolean[] mForceEnablePlate = null;
    
    /** last scanned plate codebar values */
    private String[] mPlateID = null;
        
    /**
     * scan codebars of plates; should not be used for single plate setup 
     * @throws BaseException
     */
    public void scanPlateCodebars() throws BaseException
    {
    	// assertNotSinglePlate must come before the cast to scDevPlateTable3d, because a single
    	// plate setup would fail the cast. Every 3D-only method here follows the same order.
    	assertNotSinglePlate();
    	assertBarcodeReaderConfigured();
        scDevPlateTable.scDevPlateTable3d device = (scDevPlateTable.scDevPlateTable3d) mPlateTable;
        try
        {
            // The request is logged before the access check, so refused attempts still appear in
            // the log. Communication failures go to onCommunicationFailureException and are not
            // thrown directly.
            logWriteProperty("Scan plate codebars");
            assertDeviceAccessAllowed();
            mPlateID = device.scanCodebar(mBarcodeReader, mBarcodeTrigger, scDevPlateTable.scDevPlateTable3d.CodebarScanType.PLATE);
            // Each scan replaces both arrays. The force-enable flags are sized to the new plate
            // count and all reset to false.
            mForceEnablePlate = new boolean[mPlateID.length];
            String log = "Scanned plates: ";
            for (int i=0;i<mPlateID.length;i++)
            {
            	mForceEnablePlate[i] = false;
            	log += String.valueOf(mPlateID[i]);
                // Entries are comma separated with no trailing comma. A null plate ID is written
                // as "null", for example "A1,null,B2".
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
    	assertNotSinglePlate();
        scDevPlateTable.scDevPlateTable3d device = (scDevPlateTable.scDevPlateTable3d) mPlateTable;
        try
        {
            logWriteProperty("Scan needle position");
            assertDeviceAccessAllowed();
            device.scanNeedle(mNeedleReferenceX, mNeedleReferenceY);
            // Needle alarms are re-evaluated only after a scan. checkPlateNeedle does not touch
            // alarm 21.
            checkNeedleAlarms();
        }
		catch (Device.CommunicationFailureException ex) {onCommunicationFailureException(ex);}
    }
    
    /**
     * evaluates the result from the needle scan and sets an alarm if offset is above tolerance
     */
    private void checkNeedleAlarms()
    {
        // With a single plate nothing is evaluated, so alarm 21 keeps whatever state it already
        // had.
        if (!isSinglePlate())
        {
            // Alarm 21 is set when any axis is off by more than 1.0 and cleared otherwise. For
            // example, a nominal X of 10.0 with refPosX 11.5 gives a deviation of 1.5, which
            // raises the alarm even if Y and Z match.
            double tolerance = 1.0; // tolerance for needle reference deviation
            scDevPlateTable.scDevPlateTable3d device = (scDevPlateTable.scDevPlateTable3d) mPlateTable;
            // The measured reference position on each axis is the plate offset minus the
            // configured reference distance.
            double refPosX = device.getPlateOffsetX() - device.getReferenceXDistance();
            double refPosY = device.getPlateOffsetY() - device.getReferenceYDistance();
            double refPosZ = device.getPlateOffsetZ() - device.getReferenceZDistance();
            // compare with nominal reference position
            if (Math.abs(device.getPerfectNeedleReferenceXPosition() - refPosX) > tolerance ||
            	Math.abs(device.getPerfectNeedleReferenceYPosition() - refPosY) > tolerance ||
            	Math.abs(device.getPerfectNeedleReferenceZPosition() - refPosZ) > tolerance )
            	setAlarm(21);
            else
            	resetAlarms(21);
        }
    }
    
    public void checkPlateNeedle() throws BaseException
    {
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
    
    public void movePlateWell(int plate, int row, int column, scDevPlateTable.WellPosition well_position) throws BaseException
    {
        scDevPlateTable device = mPlateTable;
        try
        {
            // The well is looked up before logging and before the access check, so an invalid
            // plate, row or column fails before anything is logged.
            scDevPlateTable.Well well = mPlateTable.getWell(plate, row, column);
            logWriteProperty("Move plate table to well=" + well.toString() + " position=" + well_position.toString());
            assertDeviceAccessAllowed();
            // The cleaning station check applies only to the 3D table and runs after the access
            // check.
            if (!isSinglePlate()) assertCleaningStationParked(); // additional secure measures for 3D plate table
            device.moveWell(plate, row, column, well_position);
        }
		catch (Device.CommunicationFailureException ex) {onCommunicationFailureException(ex);}
    }
    
    public void movePlateWell(int row, int column, scDevPlateTable.WellPosition well_position) throws BaseException
    {
        scDevPlateTable device = mPlateTable;
        // A single plate setup always addresses plate index 0. The 3D cleaning station check in
        // the delegate is therefore never reached.
        assertSinglePlate();
        movePlateWell(0, row, column, well_position);
    }

    public void movePlateWell(scDevPlateTable.scDevPlateTable2d.ServiceWell well, scDevPlateTable.WellPosition well_position) throws BaseException
    {
        scDevPlateTable device = mPlateTable;
        try
        {
            logWriteProperty("Move plate table to service well " + well.toString() + " position=" + well_position.toString());
            // assertSinglePlate runs before the cast to scDevPlateTable2d, but after the move has
            // already been logged.
            assertSinglePlate();
            assertDeviceAccessAllowed();
            ((scDevPlateTable.scDevPlateTable2d) device).moveWell(well, well_position);
        }
		catch (Device.CommunicationFailureException ex) {onCommunicationFailureException(ex);}
    }
   
    public boolean isPlateParked() throws BaseException
    { 
    	// ret starts as null so the finally block can still log when the read throws.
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
    	// The 3D table counts as cleared only while it is on its default X and Y position.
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

    public void stopMotor(String device_name) throws BaseException
    {
        // A name that does not belong to a Motor fails at this cast, outside the try block.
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
    
    public boolean isMotorHoming(String device_name) throws BaseException
    {
        Motor device = (Motor) Device.getByName(device_name);
        Boolean value = null;
        try 
        {
            assertDeviceAccessAllowed(); 
            // Communication failures are not routed through onCommunicationFailureException here;
            // they propagate to the caller. The read is logged as CACHED.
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

    public void moveMotorHome(final String device_name, final boolean sync) throws BaseException
    {
        log("Homing motor " + device_name);
        assertDeviceAccessAllowed();
        final Motor device = (Motor) Device.getByName(device_name);
        // In simulation the X, Y and Z table motors return without homing. They are matched by
        // reference identity, and the log entry and access check have already run.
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
        		// Without sync, homing runs on the Invoker in async mode and this method returns
        		// at once. A BaseException from the background run goes to onException instead of
        		// to the caller.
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
        // The default wait is 10000, in the same units as the Move Timeout based values below.
        initSyringe(device_name, 10000);
    } 
    
    public void initSyringe(String device_name, int timeout) throws BaseException
    {
        TecanSyringe device = (TecanSyringe) Device.getByName(device_name);
        log("Init Syringe");
        assertDeviceAccessAllowed();
        // Liquid position regulation is stopped before any syringe command. Every method in this
        // class that moves or reconfigures a syringe does this.
        stopRegulateLiquidPosition();
        try
        {
        	device.sendInit();
        	// Any failure other than a communication failure in init or the microstep check leads
        	// to one retry. The valve goes to input, the syringe waits until ready, then init is
        	// sent again. A failure of that second init is not caught here and propagates.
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
  			// The retry starts only after the syringe reports ready, so the second init is not
  			// sent while the valve move is still running.
  			device.waitReady();
       		log("Retry initialize " + device_name);
       		device.sendInit();
        }
        try
        {
            // A timeout of 0 or less skips waiting, so the call returns while the syringe may
            // still be moving.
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
    
    public boolean isSyringeMicrostep(String device_name) throws BaseException
    {
        TecanSyringe device = (TecanSyringe) Device.getByName(device_name);
        Boolean value = null;
        // Unlike the other syringe reads, this has no access check and no log entry.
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
        // The timeout is the device's "Move Timeout" config entry, which must be an Integer.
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
        if (speed == 0) speed = device.getParameter(TecanSyringe.SyringeParameter.speed, ReadMode.CACHED) ;
        // Speed 0 means use the cached speed parameter. The added time is truncated to whole
        // seconds and then turned into milliseconds. For example, volume 250 at speed 100 gives 2,
        // so 2000 is added to the configured Move Timeout.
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
        if (speed == 0) speed = device.getParameter(TecanSyringe.SyringeParameter.speed, ReadMode.CACHED);
        // Same timeout rule as pushSyringe: volume 250 at speed 100 adds 2000 to Move Timeout.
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
        // The fractional time is kept until the final int cast. For example, a Move Timeout of
        // 5000 with time 2.5 gives a timeout of 7500.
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
        // An access check is required, but the conversion is not logged.
        assertDeviceAccessAllowed();
        return device.convertVolumeToSteps(volume);
    }
    
    public void setSyringeParameter(String device_name, String name, String value) throws BaseException
    {
        // A non-numeric value fails in Integer.valueOf before anything is logged.
        setSyringeParameter(device_name, name, Integer.valueOf(value).intValue());
    }
    
    public void setSyringeParameter(String device_name, String name, int value) throws BaseException
    {
        TecanSyringe device = (TecanSyringe) Device.getByName(device_name);
        try
        {
            logWriteProperty("Set " + device_name + " parameter " + name + " = " + value);
            assertDeviceAccessAllowed();          
            // The name is lowercased to match a SyringeParameter constant. An unknown name throws
            // from valueOf and is not caught here.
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
        // The value starts at -1 so a failed read is logged as -1.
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
}
