package org.renveno.bssc;

import java.awt.Color;
import java.awt.Dimension;
import java.util.logging.Level;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import org.renveno.ctrl.AlarmManager;
import org.renveno.ctrl.Device;
import org.renveno.ctrl.DigitalInputPanel;
import org.renveno.data.DataTools;
import org.renveno.data.Logger;
import org.renveno.gui.GUITools;
import org.renveno.gui.TimeChart;
import org.renveno.gui.frmTable;
import org.renveno.imaging.OverlayManager;
import org.jdesktop.application.Action;
import org.jdesktop.application.FrameView;
import org.jdesktop.layout.GroupLayout;

public class scView extends FrameView implements
    scControl.scViewer, OverlayManager.OverlayManagerListener, scPnPlateView.PlateViewListener, Device.DeviceListener {
    
	public enum AccessLevel
	{
		User,
		Admin
	}
	
	/**
	 * The view starts at User access. The configuration dialog gets Admin behaviour only when this
	 * field is Admin.
	 */
	AccessLevel mAccessLevel = AccessLevel.User;
	
	scPnSamplePath pnSamplePath = new scPnSamplePath();
	
	scPnFluidTanks mPnFluidTanks;

    private JToggleButton btSyringeFixedLiquidPosition;
    private DigitalInputPanel dipFluidTanks;
    private JPanel pnHardwareStatus;
    private JPanel pnMonitoring;
    private JSlider slLight;
    private JSpinner spCleanDryTime;
    private JSpinner spCleanRinseTime;
    private JSpinner spCleanWashTime;
    private JSpinner spFillSampleVolume;
    private JSpinner spFillSpeed;
    private JSpinner spFlowTime;
    private JSpinner spMixCycles;
    private JSpinner spMixVolume;
    private JSpinner spMixWellCol;
    private JSpinner spMixWellPlate;
    private JSpinner spMixWellRow;
    private JSpinner spPipetingFromCol;
    private JSpinner spPipetingFromPlate;
    private JSpinner spPipetingFromRow;
    private JSpinner spPipetingToCol;
    private JSpinner spPipetingToPlate;
    private JSpinner spPipetingToRow;
    private JSpinner spPipetingVolume;
    private JSpinner spRecuperateSpeed;
    private JSpinner spSpeed;
    private JSpinner spVolume;
    private JSpinner spWellCol;
    private JSpinner spWellColRec;
    private JSpinner spWellPlate;
    private JSpinner spWellPlateRec;
    private JSpinner spWellRow;
    private JSpinner spWellRowRec;
    private TimeChart tcFluidLevel;
    private TimeChart tcTemperature;

    /**
     * Applies the look and feel's control background color to the charts.
     */
	private void setChartBackground() {
    	// The same look-and-feel color is used for both the component background and the plot area
    	// of each chart.
    	Color chart_background = GUITools.getLookAndFeelControlBackgroundColor();
    	tcTemperature.setBackground(chart_background);
    	tcTemperature.setChartBackground(chart_background);
    	tcFluidLevel.setBackground(chart_background);
    	tcFluidLevel.setChartBackground(chart_background);
	}
    
    /**
     * Checks if there are any fluid tank level sensor available. Returns true if there are, and false if not.
     * Also returns true if the check fails.
     */
    private boolean hasFluidTankLevelSensors() {
        try {
            scControl ctr = getControl();
            return ctr.getWaterLevel() != null || ctr.getDetergentLevel() != null || ctr.getWasteLevel() != null;
        }
        catch (Exception ex) {
        }
        // Reached only when the check throws. Returning true then shows the fluid tanks panel
        // rather than the digital input panel.
        return true;
    }
	
	/**
	 * Shows either the fluid tanks panel or the digital input panel, depending on the available level sensors.
	 */
	private void initializeFluidTanksViewers() {
		// Both tank panels are sized from the hardware status panel, so they line up with it in
		// the monitoring panel.
		int dip_height = pnHardwareStatus.getPreferredSize().height;
        int dip_width = pnHardwareStatus.getPreferredSize().width;
        dipFluidTanks.setPreferredSize(new Dimension(dip_width, dip_height));
        // The fluid tanks panel gets the hardware status panel's width and twice its height; the
        // digital input panel gets the same size as the status panel.
        mPnFluidTanks.setPreferredSize(new Dimension(dip_width, dip_height*2));
        boolean show_fluid_tanks_panel = hasFluidTankLevelSensors();
        boolean showing_fluid_tanks_panel = GUITools.containsComponent(pnMonitoring, mPnFluidTanks);
        // The swap happens only when the wanted panel differs from the shown one.
        // GroupLayout.replace expects the first component to be in the layout, so calling it
        // unconditionally could target a panel that is not there.
        if (show_fluid_tanks_panel != showing_fluid_tanks_panel)
        	if (show_fluid_tanks_panel)
        		((GroupLayout) pnMonitoring.getLayout()).replace(dipFluidTanks, mPnFluidTanks);
        	else
        		((GroupLayout) pnMonitoring.getLayout()).replace(mPnFluidTanks, dipFluidTanks);
	}

	public String toString()
	{
		return "Interface";
	}

    /**
     * Shows the main window's about dialog.
     */
    @Action
    public void showAboutBox() {
        // The about box is created once and reused on later calls.
        if (aboutBox == null) {
            JFrame mainFrame = scApp.getApplication().getMainFrame();
            aboutBox = new scDlgAbout(mainFrame);
            aboutBox.setLocationRelativeTo(mainFrame);
        }
        scApp.getApplication().show(aboutBox);
    }
    
    //Instrument controller's actions
    
    /**
     * Starts the instrument control execution.
     */
    @Action
    public void onStartControl() {
        try {
	        scControl ctr = getControl();
	        ctr.log(this, "Manual command to start control", Level.WARNING);
	        ctr.start();
        }
        catch (Exception ex) {
        	onException(ex, true, true);
        }
    }
    
    /**
     * Stops the instrument control execution.
     */
    @Action
    public void onStopControl() {
        try {
	        scControl ctr = getControl();
	        ctr.log(this, "Manual command to stop control", Level.WARNING);
        	ctr.stop();
        }
        catch (Exception ex) {
        	onException(ex, false, true);
        }
    }
    
    @Action
    public void onExecScript() {
        try {
	    	//show the file dialog
	        scControl ctr = getControl();
			JFileChooser chooser = GUITools.newFileChooser(ctr.getScriptPath(),
				new GUITools.FileChooserFilter[] {
					new GUITools.FileChooserFilter("Java (*.java)", new String[] { "java" }),
					new GUITools.FileChooserFilter("Python Scripts (*.py)", new String[] { "py", "jy", "pyt" }),
					new GUITools.FileChooserFilter("Scripts files (*.py, *.java)", new String[] { "py", "jy", "pyt", "java" })
				}
        	);
        	int rVal = chooser.showOpenDialog(getComponent());
        	if (rVal == JFileChooser.APPROVE_OPTION) {
        		//get the filename
        		String filename = chooser.getSelectedFile().getAbsolutePath();
        		//get the parameters
        		String value = GUITools.showInputBox(getFrame(), "Script launcher", "Enter the script's parameters (if any):");
        		// A null value means the input box was cancelled, so the script is not run.
        		if (value != null) {
        			//trim the parameters
        			value = value.trim();
        			//execute it
        	        ctr.log(this, "Manual command to execute script: " + filename + " " + value, Level.WARNING);
        			// An empty parameter string is passed as null, not as an empty array.
        			// Otherwise the text is split on single spaces, so consecutive spaces yield
        			// empty tokens, e.g. "a  b" gives ["a", "", "b"].
        			String[] pars = null;
        			if (value.length() > 0)
        				pars = value.split(" ");
        			ctr.execScript(filename, pars, 2L);
        		}
        	}
        }
        catch (Exception ex) {
        	onException(ex, false, true);
        }
    }
    
    @Action
    public void onStopScript() {
        try {
	        scControl ctr = getControl();
	        ctr.log(this, "Manual command to stop the script execution", Level.WARNING);
        	// The syringe is stopped before the script, so a move started by the script does not
        	// continue after the script is halted.
        	ctr.stopSyringe(ctr.getSyringe().getName());
	        ctr.stopScript();
        }
        catch (Exception ex) {
        	onException(ex, true, true);
        }
    }
    
    @Action
    public void onSaveImageAs() {
        try {
	        scControl ctr = getControl();
  			JFileChooser chooser = GUITools.newFileChooser(ctr.getImagePath(),
  				new GUITools.FileChooserFilter[] {
  					new GUITools.FileChooserFilter("Bitmap files (*.bmp)", new String[] { "bmp" }),
  					new GUITools.FileChooserFilter("TIFF files (*.tif)", new String[] { "tif", "tiff" }),
  					new GUITools.FileChooserFilter("JPEG files (*.jpg)", new String[] { "jpg", "jpeg" }),
  					new GUITools.FileChooserFilter("PNG files (*.png)", new String[] { "png" }),
  					new GUITools.FileChooserFilter("Image files (*.jpg, *.bmp, *.png, *.tif)", new String[] { "jpg", "bmp", "png", "tif" })
  				}
          	);
  			// With the all-files filter disabled, the selected filter is always one of the listed
  			// ones, which the description parsing below depends on.
  			chooser.setAcceptAllFileFilterUsed(false);
          	int rVal = chooser.showSaveDialog(getComponent());
          	if (rVal == JFileChooser.APPROVE_OPTION) {
          		//get the filename
          		String filename = chooser.getSelectedFile().getAbsolutePath();
          		String format = null;
          		//get the formats extension
          		String filter_desc = chooser.getFileFilter().getDescription();
          		// The combined "Image files" filter leaves the format null, so saveSnapshot
          		// receives no explicit format for that choice.
          		if (!filter_desc.startsWith("Image")) {
          			// The extension is the three characters after the first dot of the filter
          			// description, e.g. "TIFF files (*.tif)" gives "tif" and "Bitmap files
          			// (*.bmp)" gives "bmp". This relies on every single-format description having
          			// exactly one dot, followed by a three-letter extension.
          			format = filter_desc.substring(filter_desc.indexOf(".", 0)+1, filter_desc.indexOf(".", 0)+4);
          		}
          		//save the snapshot to disk
          		ctr.saveSnapshot(filename, format);
          	}
        }
        catch (Exception ex) {
        	onException(ex, false, true);
        }
    }
    
    @Action
    public void onSaveAnimation() {
    	
    	String title = "Save Animation";
    	
        try {
	        scControl ctr = getControl();
	        //set some animation parameters
  			JFileChooser chooser = GUITools.newFileChooser(ctr.getImagePath(),
  				new GUITools.FileChooserFilter[] {
  					new GUITools.FileChooserFilter("Bitmap files (*.bmp)", new String[] { "bmp" }),
  					new GUITools.FileChooserFilter("TIFF files (*.tif)", new String[] { "tif", "tiff" }),
  					new GUITools.FileChooserFilter("JPEG files (*.jpg)", new String[] { "jpg", "jpeg" }),
  					new GUITools.FileChooserFilter("PNG files (*.png)", new String[] { "png" })
  				}
          	);
       		chooser.setDialogTitle(title);
  			chooser.setAcceptAllFileFilterUsed(false);
  			// The user picks a folder; the images are written into it using the given prefix.
  			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
  			
  			int interval;
  			int num_images;
  			String prefix;
  			String aux;
          	
          	//show the file dialog
          	int rVal = chooser.showSaveDialog(getComponent());
          	//if user clicks approve button
          	if (rVal == JFileChooser.APPROVE_OPTION) {
          		//show input boxed to select the view settings
        		if ((aux = GUITools.showInputBox(getFrame(), title, "Enter the interval (ms):")) != null) {
              		//get the interval (ms)
        			interval = Integer.valueOf(aux);
        		}
        		else
        			return;
        		
        		if ((aux = GUITools.showInputBox(getFrame(), title, "Enter the number of images:")) != null) {
              		//get the number of images
        			num_images = Integer.valueOf(aux);
        		}
        		else
        			return;
        		
        		if ((prefix = GUITools.showInputBox(getFrame(), title, "Enter the prefix:")) != null) {
        		}
        		else
        			return;
          		//get the folder to be used
          		String foldername = chooser.getSelectedFile().getAbsolutePath();
          		//get the image format extension
          		String filter_desc = chooser.getFileFilter().getDescription();
          		// Same three-character extraction as in onSaveImageAs, e.g. "PNG files (*.png)"
          		// gives "png". No combined filter is offered here, so a format is always derived.
          		String format = filter_desc.substring(filter_desc.indexOf(".", 0)+1, filter_desc.indexOf(".", 0)+4);
          		ctr.saveAnimation(num_images, interval, foldername, prefix, format);
          	}
        }
        catch (Exception ex) {
        	onException(ex, false, true);
        }
    }
    
    @Action
    public void onAbort() {
        try {
	        scControl ctr = getControl();
	        ctr.abort(this);
        }
        catch (Exception ex) {
        	onException(ex, false, true);
        }
    }
    
    //Hardware actions
    
    @Action
    public void onInitialize() {
        try {
	        scControl ctr = getControl();
	        ctr.init(this);
        }
        catch (Exception ex) {
        	onException(ex, false, true);
        }
    }
    
    @Action
    public void onReset() {
        try {
	        scControl ctr = getControl();
	        ctr.reset(this);
        }
        catch (Exception ex) {
        	onException(ex, false, true);
        }
    }
    
    /**
     * High level actions
     */
    @Action
    public void onDetectCapillary() {
    	pnSamplePath.onDetectCapillary();
    }
    
    @Action
    public void onAutoFocus() {
    	pnSamplePath.onAutoFocus();
    }

    @Action
    public void onAutoSetLight() {
    	pnSamplePath.onAutoSetLight();
    }

    @Action
    public void onScanSupports() {
        try {
	        scControl ctr = getControl();
	        ctr.scanSupports(this);
        }
        catch (Exception ex) {
        	onException(ex, false, true);
        }
    }
    
    @Action
    public void onScanPlates() {
        try {
	        scControl ctr = getControl();
	        ctr.scanPlates(this);
        }
        catch (Exception ex) {
        	onException(ex, false, true);
        }
    }
    
    @Action
    public void onNeedleScan() {
        try {
	        scControl ctr = getControl();
	        ctr.scanNeedle(this);
        }
        catch (Exception ex) {
        	onException(ex, false, true);
        }
    }
    
    @Action
    public void onCalibrate() {
    	pnSamplePath.onCalibrate();
    }
    
    @Action
    public void onRegulateLiquidPosition() {
        try {
	        scControl ctr = getControl();
	        boolean value = btSyringeFixedLiquidPosition.isSelected();
	        ctr.setRegulateLiquidPosition(this, value);
	        //makes sure they are the same
	        if (ctr.isRegulatingLiquidPosition() != btSyringeFixedLiquidPosition.isSelected())
	        	btSyringeFixedLiquidPosition.setSelected(ctr.isRegulatingLiquidPosition());
        }
        catch (Exception ex) {
        	onException(ex, false, true);
        }
    }

    private void slLightStateChanged(ChangeEvent evt) {
        try {
	        scControl ctr = getControl();
	        // Every change event from the slider sends its current value to the controller,
	        // including intermediate values while it is being dragged.
	        int value = slLight.getValue();
	        ctr.setLightLevel(this, value);
        }
        catch (Exception ex) {
        	onException(ex, false, true);
        }
    }

    private boolean mInitHardware = false;
    
    @Action
    public void onRestart() {
        try {
	        scControl ctr = getControl();
	        boolean init_hw = false;
			JCheckBox ckHWInit = new JCheckBox();
			ckHWInit.setText("Initialize the hardware after restarting (motor homing)");
	        int ret = JOptionPane.showConfirmDialog(getFrame(),
	        	ckHWInit,
	        	"Restart",
	        	JOptionPane.OK_CANCEL_OPTION
	        );
	        // Cancel or closing the first dialog abandons the restart entirely.
	        if (ret != JOptionPane.OK_OPTION)
	        	return;
        	// The checkbox choice is stored in mInitHardware before the confirmation. It stays
        	// stored even if the restart is then cancelled.
        	mInitHardware = ckHWInit.isSelected();
        	if (mInitHardware) {
		        ret = GUITools.showOptionBox(getFrame(), "Restart", "Attention, initializing hardware imply in syringe movements and sample can be lost.\nDo you want to proceed the restart initializing the hardware?", JOptionPane.YES_NO_CANCEL_OPTION);
		        //cancel or close aborts the restart; yes initializes the hardware
		        if (ret == JOptionPane.CANCEL_OPTION || ret == JOptionPane.CLOSED_OPTION)
		        	return;
		        // Only YES initializes the hardware. NO still restarts, but without
		        // initialization.
		        if (ret == JOptionPane.YES_OPTION)
		        	init_hw = true;
        	}
			ctr.restart(this, init_hw);
        }
        catch (Exception ex) {
        	onException(ex, false, true);
        }
    }
    
    //Liquid handling actions 

    @Action
    public void onPull() {
        try {
	        scControl ctr = getControl();
	        // The spinners hold Double values. A model of any other type makes this cast throw,
	        // which is reported through onException.
	        Double speed = (Double) spSpeed.getValue();
	        Double volume = (Double) spVolume.getValue();
	        ctr.pull(this, volume, speed);
        }
        catch (Exception ex) {
        	onException(ex, false, true);
        }
    }
    
    @Action
    public void onPush() {
        try {
	        scControl ctr = getControl();
	        Double speed = (Double) spSpeed.getValue();
	        Double volume = (Double) spVolume.getValue();
	        ctr.push(this, volume, speed);
        }
        catch (Exception ex) {
        	onException(ex, false, true);
        }
    }
    
    @Action
    public void onFill() {
        try {
			scControl ctr = getControl();
			// The column spinner holds strings, so a non-numeric value throws
			// NumberFormatException, which is passed to onException.
			Integer col = Integer.valueOf((String) spWellCol.getValue());
			// When the row spinner is hidden, row 1 is used. The row letter is converted to an
			// index and the plate is given as a Roman numeral.
			Integer row = spWellRow.isVisible() ? DataTools.convertLetterToIndex(((String) spWellRow.getValue()).charAt(0)) : 1;
			Integer plate = spWellPlate.isVisible() ? DataTools.convertRomanToArabic((String) spWellPlate.getValue()) : 1;
			Double volume = (Double) spFillSampleVolume.getValue();
			Double speed = (Double) spFillSpeed.getValue();
			ctr.fill(this, plate.intValue(), row.intValue(), col.intValue(), volume.doubleValue(), speed.doubleValue());
			//update the settings in the same screen for the recuperate operation.
			try { spWellPlateRec.setValue(spWellPlate.getValue()); } catch (Exception ex) { }
			try { spWellRowRec.setValue(spWellRow.getValue()); } catch (Exception ex) { }
			try { spWellColRec.setValue(spWellCol.getValue()); } catch (Exception ex) { }
        }
        catch (Exception ex) {
        	onException(ex, false, true);
        }
    }
    
    @Action
    public void onRecuperate() {
        try {
	        scControl ctr = getControl();
			Integer col = Integer.valueOf((String) spWellColRec.getValue());
			// Hidden row and plate spinners default to 1, as in onFill.
			Integer row = spWellRowRec.isVisible() ? DataTools.convertLetterToIndex(((String) spWellRowRec.getValue()).charAt(0)) : 1;
			Integer plate = spWellPlateRec.isVisible() ? DataTools.convertRomanToArabic((String) spWellPlateRec.getValue()) : 1;
	        // Recuperation reuses the clean times set for wash, rinse and dry.
	        Double wash_time = (Double) spCleanWashTime.getValue();
	        Double rinse_time = (Double) spCleanRinseTime.getValue();
	        Double dry_time = (Double) spCleanDryTime.getValue();
	        Double speed = (Double) spRecuperateSpeed.getValue();
	        ctr.recuperate(this, plate, row, col, wash_time, rinse_time, dry_time, speed);
        }
        catch (Exception ex) {
        	onException(ex, false, true);
        }
    }
    
    @Action
    public void onClean() {
        try {
	        scControl ctr = getControl();
	        Double time_wash = (Double) spCleanWashTime.getValue();
	        Double time_rinse = (Double) spCleanRinseTime.getValue();
	        Double time_dry = (Double) spCleanDryTime.getValue();
	        ctr.clean(this, time_wash, time_rinse, time_dry);
        }
        catch (Exception ex) {
        	onException(ex, false, true);
        }
    }

    @Action
    public void onFlow() {
        try {
	        scControl ctr = getControl();
	        Double volume = (Double) spFillSampleVolume.getValue();
	        // Flow reuses the fill sample volume spinner for its volume.
	        Double time = (Double) spFlowTime.getValue();
	        ctr.flow(this, volume, time);
        }
        catch (Exception ex) {
        	onException(ex, false, true);
        }
    }
    
    @Action
    public void onTransfer() {
        try {
	        scControl ctr = getControl();
			Integer col_from = Integer.valueOf((String) spPipetingFromCol.getValue());
			// Source and destination use the same defaults: row 1 and plate 1 when their spinners
			// are hidden.
			Integer row_from = spPipetingFromRow.isVisible() ? DataTools.convertLetterToIndex(((String) spPipetingFromRow.getValue()).charAt(0)) : 1;
			Integer plate_from = spPipetingFromPlate.isVisible() ? DataTools.convertRomanToArabic((String) spPipetingFromPlate.getValue()) : 1;
			Integer col_to = Integer.valueOf((String) spPipetingToCol.getValue());
			Integer row_to = spPipetingToRow.isVisible() ? DataTools.convertLetterToIndex(((String) spPipetingToRow.getValue()).charAt(0)) : 1;
			Integer plate_to = spPipetingToPlate.isVisible() ? DataTools.convertRomanToArabic((String) spPipetingToPlate.getValue()) : 1;
	        Double volume = (Double) spPipetingVolume.getValue();
	        ctr.transfer(this, plate_from, row_from, col_from, plate_to, row_to, col_to, volume);
        }
        catch (Exception ex) {
        	onException(ex, false, true);
        }
    }
    
    @Action
    public void onMix() {
        try {
	        scControl ctr = getControl();
			Integer col = Integer.valueOf((String) spMixWellCol.getValue());
			Integer row = spMixWellRow.isVisible() ? DataTools.convertLetterToIndex(((String) spMixWellRow.getValue()).charAt(0)) : 1;
			Integer plate = spMixWellPlate.isVisible() ? DataTools.convertRomanToArabic((String) spMixWellPlate.getValue()) : 1;
			Double volume = (Double) spMixVolume.getValue();
			// The cycle count spinner holds an Integer, unlike the volume spinners, which hold
			// Double.
			Integer cycles = (Integer) spMixCycles.getValue();
	    	ctr.mix(this, plate, row, col, volume, cycles);
        }
        catch (Exception ex) {
        	onException(ex, false, true);
        }
    }
    
    @Action
    public void onConfig() {
        try {
	        scControl ctr = getControl();
	        JFrame mainFrame = scApp.getApplication().getMainFrame();
	        //create and configure the dialog box
	        scDlgConfig dlg = new scDlgConfig(mainFrame, false, mAccessLevel != AccessLevel.Admin);
	        dlg.setLocationRelativeTo(mainFrame);
	        //set the config to the dialog and show it
	        dlg.setConfig(ctr.getConfig());
	        scApp.getApplication().show(dlg);
	        //check if the user clicked ok to set and save the new config.
	        if (dlg.getResult() == true) {
	        	ctr.log(this, "Manual change of the configuration", Level.WARNING);
	    		// The look and feel is applied from the new config before the config is handed to
	    		// the controller.
	    		GUITools.setSystemLookAndFeel(dlg.getConfig().systemlook);
	        	ctr.setConfig(dlg.getConfig());
	        }
        }
        catch (Exception ex) {
        	onException(ex, false, true);
        }
    }
    
    @Action
    public void onPrefs() {
        try {
        	JFrame mainFrame = scApp.getApplication().getMainFrame();
	        //create and configure the dialog box
	        scDlgPrefs dlg = new scDlgPrefs(mainFrame, false);
	        dlg.setLocationRelativeTo(mainFrame);
	        //set the prefs to the dialog and show it
	        dlg.setPrefs(getControl().getPrefs());
	        scApp.getApplication().show(dlg);
	        //check if the user clicked ok to set and save the new prefs.
	        if (dlg.getResult() == true) {
		        getControl().log(this, "Manual change of user preferences", Level.WARNING);
	        	getControl().setPrefs(dlg.getPrefs());
	        }
        }
        catch (Exception ex) {
        	onException(ex, false, true);
        }
    }
    
    @Action
    public void onOpenLog() {
        try {
	        scControl ctr = getControl();
			JFileChooser chooser = GUITools.newFileChooser(
				ctr.getLogPath(),
				"Log Files (*.log)",
				new String[] { "log" }
        	);
        	int rVal = chooser.showOpenDialog(getComponent());
        	if (rVal == JFileChooser.APPROVE_OPTION) {
        		String filename = chooser.getSelectedFile().getAbsolutePath();
        		frmTable frm = new frmTable();
        		// The log file is loaded into the table before the frame is shown, so a load
        		// failure shows no frame.
        		Logger.loadTable(frm.getTable(), filename);
        		frm.setTitle(filename);
        		frm.setSize(600, 400);
        		showChildFrame(frm);
        	}
        }
        catch (Exception ex) {
        	onException(ex, false, true);
        }
    }
    
    @Action
    public void onOpenAlarm() {
        try {
        	scControl ctr = getControl();
			JFileChooser chooser = GUITools.newFileChooser(
				ctr.getAlarmPath(),
				"Alarm Files (*.alm)",
				new String[] { "alm" }
        	);
        	int rVal = chooser.showOpenDialog(getComponent());
        	if (rVal == JFileChooser.APPROVE_OPTION) {
        		String filename = chooser.getSelectedFile().getAbsolutePath();
        		frmTable frm = new frmTable();
        		// Same as opening a log: a failure while loading the alarm file means no frame is
        		// shown.
        		AlarmManager.loadTable(frm.getTable(), filename);
        		frm.setTitle(filename);
        		frm.setSize(600, 400);
        		showChildFrame(frm);
        	}
        }
        catch (Exception ex) {
        	onException(ex, false, true);
        }
    }
	
    /**
     * Auxiliary dialog.
     */
    private JDialog aboutBox;
}
