package org.renveno.bssc;
import java.io.File;

import org.renveno.BaseException;
import org.renveno.ctrl.Controller;
import org.renveno.ctrl.IO;
import org.renveno.ctrl.ReadMode;
import org.renveno.data.DataTools;
import org.renveno.dev.namur.SerialThermostat;
import org.renveno.imaging.ImageViewer;
import org.renveno.task.Activity;
import org.renveno.task.ActivityTask;

public class scControl extends Controller implements ImageViewer.ImageViewerListener
{
	protected IO.DigitalInput mNeedleReferenceX		= null;
	protected scDevPlateTable mPlateTable = null;
	protected SerialThermostat mThermostatExposureTemperature = null;
	protected SerialThermostat mThermostatStorageTemperature = null; 
	protected scDevSamplePath mSamplePath = null;
	/**
	 * Remote commands are recognised by identity with this object, so it must be the origin the
	 * server passes in.
	 */
	private scServer mServer = new scServer();
	
	protected enum FluidDetectionState
	{
		off,
		flow,
		stat,
		drying,
		remote
	}
	
	/**
	 * This stays null until a state is set. A null state never enables flow detection in flow().
	 */
	private FluidDetectionState mFluidDetectionState = null;
			
	public synchronized int fill( Object origin, int well_plate, int well_row, 
			int well_col, double sample_volume, double speed, boolean read_spectro ) 
			throws BaseException
	{
		// Callers give 1-based plate, row and column. The table lookup takes 0-based indices,
		// while the script arguments below keep the 1-based values.
		scDevPlateTable.Well well = mPlateTable.getWell( well_plate-1, well_row-1, well_col-1 );
		
		
		// Logging comes before the checks, so rejected commands are logged too.
		this.logExportedWriteCommand( origin, "Fill well=" + well.toString() + " " +
				"volume=" + String.valueOf(sample_volume) + " " +
				"speed=" + String.valueOf(speed) + " spectro="+String.valueOf(read_spectro) );
		
		this.assertNotRedSample();
		this.assertHighLevelCommandAllowed();
		this.assertWellAvailable( well );
		
		if( read_spectro == true )
			this.assertSpectrometerConfigured();
		
		// A command counts as remote only when the origin is this controller's own server object.
		// Remote commands skip the confirmation dialog and get a stricter state check instead.
		boolean remote = origin == mServer;
		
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
		
		// The recorded well uses 0-based indices, unlike the script arguments.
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
		
		if( remote )
			this.assertNotCleaned();
		else if( !this.requestUserConfirmationToStartTask( "Recuperate sample into well " +
				well.toString() + "?", "Recuperating" ) ) 
			return -1;
		Double sample_volume = this.getLoadedSampleVolume();
		
		// With no recorded volume the script receives -1.0 instead of a number.
		if( sample_volume == null )
		{ sample_volume = -1.0; }
		
		// The sample is marked unloaded before the script starts, so the controller no longer
		// reports a loaded sample even if the script fails.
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
				
		if( !remote && this.isSampleLoaded() && 
			!this.requestUserConfirmationToStartTask(
					"Proceed cleaning? Samples in tubing system will be lost!", "Cleaning" ) ) 
				return -1;
		
		this.onSoiled();
		
		// Only a negative wash time (the script's "use defaults" form, as cleanAndFill passes -1)
		// or all three times positive count as a full clean. A partial clean such as wash=10,
		// rinse=0, dry=5 soils the path without marking a clean as started.
		if( ( wash_time < 0.0 ) || ( ( wash_time > 0.0 ) && 
				( rince_time > 0.0 ) && (dry_time > 0.0) ) )
			this.onCleanStarted();
		
		this.onSampleUnloaded();
		{ 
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
		
		if( !remote )
		{ 
			int result = this.requestUserConfirmationToStartTask( 
					"Fill " + String.valueOf(sample_volume) + "ul from well " +
					well.toString() + ".\nProceed cleaning before filling?", 
					"Cleaning", 1, 2 );
			
			if( result == 2 ) 
				return;
			
			// The dialog answer 2 cancels, 0 cleans first and any other answer fills without
			// cleaning. A remote caller always gets the clean.
			clean = result == 0;
				
		} else clean = true;
	
		// This method returns no task ID. The work runs in an Activity after the method has
		// returned, so errors from the scripts do not reach the caller.
		Activity activity = new Activity()
		{ 
			@Override public Object run() throws BaseException
			{ try
				{
				  scPrefs.ViscosityLevel loaded_viscosity = getLoadedViscosity();
				  // The clean uses the viscosity of what is still in the tubing. The fill below
				  // uses the current viscosity setting.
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
						// The chained-task request comes before the clean script is started, and
						// is also made when the clean is skipped.
						requestChainedTask();						
						execScript( getScriptPath() + File.separator +
								"clean.py", args, 5L, "Cleaning" );
					} else requestChainedTask();
																
					clearWellDetectionMeasurements();
					onSoiled();
					
					double speed = -1.0;
					final String[] args = { String.valueOf(remote),	String.valueOf(well_plate),
							String.valueOf(well_row), String.valueOf(well_col), 
							String.valueOf(sample_volume), String.valueOf(speed),
							String.valueOf(getViscosityID()),
							String.valueOf(isSpectrometerEnabled()) };
					
					// Here the loading state is set before the fill script starts, while fill()
					// sets it after its script has started.
					onStartedSampleLoading( sample_volume, new scDevPlateTable.Well( 
							well_plate-1, well_row-1, well_col-1 ) );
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
		// This is the volume left after the beam mark dead volume, rounded to 2 decimals. For
		// example 50.0 - 12.5 = 37.5. Zero or less is refused below.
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
			double min_vel_flow_px = 30.0;
			double min_vel_flow_ul = min_vel_flow_px*scale;
			double volume_speed = adjusted_volume/time;

			// For example, at 0.1 ul/px the threshold is 30 * 0.1 = 3 ul per time unit. Flowing
			// 37.5 ul over 10 gives 3.75, so flow detection is turned on.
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
		this.assertSampleLoaded();
		// The sample-loaded check above must come first. The volume is unboxed from a Double here,
		// and a null would throw.
		double volume = this.getLoadedSampleVolume();
		this.flow( origin, volume, time );
		// This is reached only if flow() did not throw. The returned ID is the flow task's ID.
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
		
		// The same-well check runs before the state checks, so it fails even when the controller
		// is busy.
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
		
		// A local caller gets no confirmation dialog here, unlike the other pipetting commands.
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
		
		// A controller left in LOADING is put back to READY before the activity is queued. The
		// same holds in the scan and needle commands below.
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
			
			// The needle and overlap checks run only with several plates and the table away from
			// its default position. If both checks fail, the overlap error wins: the table goes to
			// the load position and the needle error is dropped.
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
			
			  // The barcode scan is reached only when neither check threw. It also runs when the
			  // table was already at its default position.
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
		    // The table position is read before scanning. This lets the table return to the load
		    // position if it started there and to the default position otherwise.
		    boolean sample_load_position = scControl.this.mPlateTable.isLoadPosition();
		  	
			scControl.this.scanSupportCodebars();
																	
			if( sample_load_position ) 
				scControl.this.movePlateLoadPosition();
			
			else scControl.this.movePlateDefault(); 			
				
			String ret = "Scan of supports succedded";
			
			// The message is shown only to a local user. A remote caller gets the same text as the
			// task result.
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
	  mThermostatExposureTemperature.assertOnline( false );
	  // This returns the cached reading without asking the device.
	  return mThermostatExposureTemperature.getExternalTemperature( ReadMode.CACHE_NO_FETCH );
	}
	
	public Double getTemperatureSampleExposureSetpoint() throws BaseException
	{ this.assertExposureTemperatureThermostatConfigured();
	  mThermostatExposureTemperature.assertOnline( false );
	  
	  // A stopped circulator reports NaN rather than the stored setpoint.
	  if( !mThermostatExposureTemperature.getCirculatorState( ReadMode.CACHE_NO_FETCH ) )
		  return Double.NaN;	  
	  return mThermostatExposureTemperature.getTemperatureSetpoint( ReadMode.CACHE_NO_FETCH );
	}	
	
	public synchronized int setTemperatureSampleExposure( Object origin, final double value, 
			boolean sync, final boolean wait_stabilize ) throws BaseException
	{
		this.logExportedWriteCommand( origin, "Set Sample Exposure Temperature = "+
				String.valueOf(value) );
		
		this.assertExposureTemperatureThermostatConfigured();
		// This needs only the exported-write check, not the high-level command check, so it is not
		// gated by the sample or plate state.
		this.assertExportedWriteCommandAllowed();
		
		mThermostatExposureTemperature.assertOnline( false );
				
		boolean remote = origin == mServer;

		this.execActivity( "SetSampleExposureTemperature", new ActivityTask()
		{ public Object run() throws BaseException
		  { 
            // NaN switches the circulator off. Any other value is set as the setpoint, and a
            // stopped circulator is started after that.
            if( Double.isNaN( value ) )
            	mThermostatExposureTemperature.setCirculatorState( false );
            
            else
            { mThermostatExposureTemperature.setTemperature( value );

              if( !mThermostatExposureTemperature.getCirculatorState( ReadMode.CACHE_NO_FETCH ) )
            	mThermostatExposureTemperature.setCirculatorState( true );

              // Waiting for the setpoint holds the task open until the thermostat reports it
              // reached. The sync flag decides whether the caller waits for the task.
              if( wait_stabilize == true )
                mThermostatExposureTemperature.waitReachSetpoint();
            }
            return "OK";
		  }
		}, this.getTaskFlags(remote, sync), "Changing sample exposure temperature" );
		
		return this.getLastTaskID();
	}
	
	public Double getTemperatureSampleStorage() throws BaseException
	{ this.assertStorageTemperatureThermostatConfigured();
	  mThermostatStorageTemperature.assertOnline( false );
	  return mThermostatStorageTemperature.getExternalTemperature( ReadMode.CACHE_NO_FETCH );
	}
	
	public Double getTemperatureSampleStorageSetpoint() throws BaseException
	{ this.assertStorageTemperatureThermostatConfigured();
	  mThermostatStorageTemperature.assertOnline( false );
	  
	  // A stopped circulator reports NaN rather than the stored setpoint.
	  if( !mThermostatStorageTemperature.getCirculatorState( ReadMode.CACHE_NO_FETCH ) )
		  return Double.NaN;
	  
	  return mThermostatStorageTemperature.getTemperatureSetpoint( ReadMode.CACHE_NO_FETCH );
	}
	
}
