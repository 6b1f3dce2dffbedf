package org.renveno.bssc;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.logging.Level;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSpinner;
import javax.swing.SpinnerListModel;
import javax.swing.Timer;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import org.renveno.BaseException;
import org.renveno.ctrl.AnalogOutputPanel;
import org.renveno.ctrl.Device;
import org.renveno.ctrl.DeviceDialog;
import org.renveno.ctrl.DigitalInputPanel;
import org.renveno.ctrl.DigitalOutputPanel;
import org.renveno.ctrl.MotorPanel;
import org.renveno.ctrl.ThermostatPanel;
import org.renveno.data.Logger;
import org.renveno.dev.misc.OceanOpticsSpectrometerPanel;
import org.renveno.dev.tecan.TecanPumpPanel;
import org.renveno.dev.tecan.TecanValve;
import org.renveno.dev.tecan.TecanValvePanel;
import org.renveno.gui.GUITools;
import org.renveno.gui.IndicatorLight;
import org.renveno.imaging.ImageViewer;
import org.renveno.imaging.OverlayManager;
import org.renveno.imaging.ProfileCursor;
import org.jdesktop.application.FrameView;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.SingleFrameApplication;
import org.jdesktop.application.TaskMonitor;

// Main window of the application: device dialogs, panels, menus and status bar.
public class scView extends FrameView implements scControl.scViewer, OverlayManager.OverlayManagerListener,
	scPnPlateView.PlateViewListener, Device.DeviceListener
{
	private JButton btNeedleScan;
	private JButton btScanPlates;
	private JButton btScanSamples;
	private JButton btScanSupports;
	private DigitalInputPanel dipCoverOpen;
	private DigitalInputPanel dipDetergentLevel;
	private DigitalInputPanel dipFluidTanks;
	private DigitalInputPanel dipVacuum;
	private DigitalInputPanel dipWasteLevel;
	private DigitalInputPanel dipWaterLevel;
	private ImageViewer ivSample;
	private JLabel lbMixWellPlate;
	private JLabel lbMixWellRow;
	private JLabel lbWellPlate;
	private JLabel lbWellPlateRec;
	private JLabel lbWellRow;
	private JLabel lbWellRowRec;
	private JCheckBoxMenuItem mnuDevBarcodeReader;
	private JCheckBoxMenuItem mnuDevCleaningStation;
	private JCheckBoxMenuItem mnuDevFocus;
	private JCheckBoxMenuItem mnuDevPlateTable;
	private JCheckBoxMenuItem mnuDevPumps;
	private JCheckBoxMenuItem mnuDevSamplePath;
	private JCheckBoxMenuItem mnuDevSpectrometer;
	private JCheckBoxMenuItem mnuDevSyringe;
	private JCheckBoxMenuItem mnuDevTableX;
	private JCheckBoxMenuItem mnuDevTableY;
	private JCheckBoxMenuItem mnuDevTableZ;
	private JCheckBoxMenuItem mnuDevThermostatSEU;
	private JCheckBoxMenuItem mnuDevThermostatSample;
	private JCheckBoxMenuItem mnuDevValves;
	private JPanel pnNotDetected1;
	private JPanel pnNotDetected2;
	private JPanel pnNotDetected3;
	private scPnPlateView pnPlate1;
	private scPnPlateView pnPlate2;
	private scPnPlateView pnPlate3;
	private JPanel pnTimeChart;
	private JProgressBar progressBar;
	private JSpinner spMixWellPlate;
	private JSpinner spMixWellRow;
	private JSpinner spPipetingFromPlate;
	private JSpinner spPipetingFromRow;
	private JSpinner spPipetingToPlate;
	private JSpinner spPipetingToRow;
	private JSpinner spSampleViscosity;
	private JSpinner spWellPlate;
	private JSpinner spWellPlateRec;
	private JSpinner spWellRow;
	private JSpinner spWellRowRec;
	private JLabel statusAnimationLabel;
	private JLabel statusMessageLabel;

	private final Timer messageTimer;
	private final Timer busyIconTimer;
	private final Icon idleIcon;
	
	/**
	 * Number of busy animation frames; the timer handler wraps its index at this length.
	 */
	private final Icon[] busyIcons = new Icon[15];
	private int busyIconIndex = 0;
	final scPnPlateView[] mPlatePanels;

	private static final Color mSelectedWellColor = null;
	
	/**
	 * Thermostat panel whose setpoint and circulator changes go through the controller by device
	 * name instead of being applied by the panel itself.
	 */
	protected class ControlledThermostatPanel extends ThermostatPanel
	{

		@Override
		protected void setTemperature(double value) throws BaseException
		{
			// The controller must be an scControl, or this cast throws ClassCastException. Each
			// manual change is logged at WARNING before it is forwarded, so hand-made changes show
			// in the log even if the command then fails.
			scControl ctr = (scControl)getController();
			ctr.log(this, "Manual command to set " + getDeviceName() + " temperature = " + String.valueOf(value), Level.WARNING);
			ctr.setThermostatTemperature(getDeviceName(), value);
		}

		@Override
		protected void setCirculatorState(boolean value) throws BaseException
		{
			scControl ctr = (scControl)getController();
			ctr.log(this, "Manual command to set " + getDeviceName() + " circulator state = " + String.valueOf(value), Level.WARNING);
			ctr.setThermostatCirculatorState(getDeviceName(), value);
		}
	}
	
	/**
	 * Valve panel that routes position changes through the controller, logging them as manual
	 * commands.
	 */
	protected class ControlledValvePanel extends TecanValvePanel
	{

		@Override
		protected void setPosition(TecanValve.Position value) throws BaseException
		{
			scControl ctr = (scControl)getController();
			ctr.log(this, "Manual command to set " + getDeviceName() + " position: " + value.toString(), Level.WARNING);
			ctr.setValvePosition(getDeviceName(), value);
		}
	}
	
	/**
	 * Pump panel that routes on/off changes through the controller, logging them as manual
	 * commands.
	 */
	public class ControlledPumpPanel extends TecanPumpPanel
	{
		@Override
		protected void setState(boolean value) throws BaseException
		{
			scControl ctr = (scControl)getController();
			ctr.log(this, "Manual command: Turn " + getDeviceName() + " " + (value ? "On" : "Off"), Level.WARNING);
			ctr.setPumpState(getDeviceName(), value);
		}

	}
	
	/**
	 * Digital output panel that routes on/off changes through the controller, logging them as
	 * manual commands.
	 */
	public class ControlledDigitalOutputPanel extends DigitalOutputPanel
	{

		@Override
		protected void setActive(boolean value) throws BaseException
		{
			scControl ctr = (scControl)getController();
			ctr.log(this, "Manual command: Turn " + getDeviceName() + " " + (value ? "On" : "Off"), Level.WARNING);
			ctr.setDigDevState(getDeviceName(), value);
		}
	}
	
    public enum AccessLevel
    {User, Admin}

    /**
     * A new view starts at User access.
     */
    AccessLevel mAccessLevel = AccessLevel.User;
    private final URL mIconURL = getClass().getResource("/org/renveno/bssc/resources/embltiny.png");
    
    //Main dialogs
    DeviceDialog ddSyringe = new DeviceDialog(getFrame(), false);
    /**
     * Field initializers like these run after super(app) returns and before the constructor body,
     * so every dialog and panel exists before initComponents() is called.
     */
    ControlledSyringePanel pnSyringe = new ControlledSyringePanel();
    DeviceDialog ddThermostatSEU = new DeviceDialog(getFrame(), false);
    ControlledThermostatPanel pnThermostatSEU = new ControlledThermostatPanel();
    DeviceDialog ddThermostatSample = new DeviceDialog(getFrame(), false);
    ControlledThermostatPanel pnThermostatSample = new ControlledThermostatPanel();
    DeviceDialog ddSpectrometer = new DeviceDialog(getFrame(), false);
    OceanOpticsSpectrometerPanel pnSpectrometer = new OceanOpticsSpectrometerPanel();
    scPnSpectroSampleMeasure pnSpectrometerSampleMeasure = new scPnSpectroSampleMeasure();
    DeviceDialog ddSamplePath = new DeviceDialog(getFrame(), false);
    scPnSamplePath pnSamplePath = new scPnSamplePath();
    
    //Valve dialog
    DeviceDialog ddValves = new DeviceDialog(getFrame(), false);
    ControlledValvePanel pnSyringeValve = new ControlledValvePanel();
    ControlledValvePanel pnCleaningValve = new ControlledValvePanel();
    
    //Pumps dialog
    DeviceDialog ddPumps = new DeviceDialog(getFrame(), false);
    ControlledPumpPanel pnMembranePump = new ControlledPumpPanel();
    ControlledDigitalOutputPanel pnVenturi = new ControlledDigitalOutputPanel();
    ControlledDigitalOutputPanel pnVenturiOverflow = new ControlledDigitalOutputPanel();
    ControlledDigitalOutputPanel pnDryValve = new ControlledDigitalOutputPanel();
    ControlledPeristalticPumpPanel pnDetergentPump = new ControlledPeristalticPumpPanel();
    ControlledPeristalticPumpPanel pnWaterPump = new ControlledPeristalticPumpPanel();
    
    //Motors dialogs
    DeviceDialog ddFocus = new DeviceDialog(getFrame(), false);
    AnalogOutputPanel pnLight = new AnalogOutputPanel();
    MotorPanel pnFocus = new MotorPanel();
    DeviceDialog ddTableX = new DeviceDialog(getFrame(), false);
    MotorPanel pnTableX = new MotorPanel();
    DeviceDialog ddTableY = new DeviceDialog(getFrame(), false);
    MotorPanel pnTableY = new MotorPanel();
    DeviceDialog ddTableZ = new DeviceDialog(getFrame(), false);
    MotorPanel pnTableZ = new MotorPanel();
    
    //Plate table dialog
    DeviceDialog ddPlateTable = new DeviceDialog(getFrame(), false);
    scPnPlateTable pnPlateTable = new scPnPlateTable();
    scPnPlate pnPlate = new scPnPlate();
    
    //Cleaning Station dialog
    DeviceDialog ddCleaningStation = new DeviceDialog(getFrame(), false);
    scPnCleaningStation pnCleaningStation = new scPnCleaningStation();
    
    //Barcode reader dialog
    DeviceDialog ddBarcodeReader = new DeviceDialog(getFrame(), false);
    scPnBarcodeReader pnBarcodeReader = new scPnBarcodeReader();

    final DigitalInputPanel[] mDIPanels;
    final DeviceDialog[] mDeviceDialogs;
    final JComponent[] mComponentsPlateTable3D;
    final JPanel[] mPlateNotDetectedPanels;

    OverlayManager mOverlayManager;
    ProfileCursor mProfileCursor;
    JPopupMenu mPopupMenu = new JPopupMenu();
    JMenuItem mnuSetBeamLocation = new JMenuItem("Define Beam Location");
    JMenu mnuBeamShape = new JMenu("Beam Shape");
    JRadioButtonMenuItem mnuBeamRectangle = new JRadioButtonMenuItem("Rectangle");
    JRadioButtonMenuItem mnuBeamEllipse = new JRadioButtonMenuItem("Ellipse");
    JMenuItem mnuSetROI = new JMenuItem("Define Capillary ROI");
    JMenuItem mnuResetROI = new JMenuItem("Reset Capillary ROI");
    JMenuItem mnuImageProfile = new JCheckBoxMenuItem("Image Profile");
    scPnFluidTanks mPnFluidTanks;
	private static final boolean HORIZONTAL_SPINNERS = true;
	
	private static final boolean SHOW_TEMPERATURE_HISTORY_CHART = true;
    
	public scView(SingleFrameApplication app)
	{
		super(app);
		
		initComponents();
		
		// This is a compile-time constant, so the branch not taken never runs.
		if(HORIZONTAL_SPINNERS)
			GUITools.setHorizontalSpinners(getFrame());
		
		if(SHOW_TEMPERATURE_HISTORY_CHART)
			pnTimeChart.setVisible(true);
		else
			pnTimeChart.setVisible(false);

		// status bar initialization - message timeout, idle icon and busy animation, etc
		ResourceMap resourceMap = getResourceMap();
		// The resource must be defined, since the Integer returned here is unboxed to an int.
		int messageTimeout = resourceMap.getInteger("StatusBar.messageTimeout");
		messageTimer = new Timer(messageTimeout, new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				statusMessageLabel.setText("");
			}
		});
		// Fires once, so a message is cleared a single time after the timeout instead of on every
		// interval.
		messageTimer.setRepeats(false);
		int busyAnimationRate = resourceMap.getInteger("StatusBar.busyAnimationRate");
		for (int i = 0; i < busyIcons.length; i++)
		{
			// Loads keys StatusBar.busyIcons[0] through StatusBar.busyIcons[14], one per slot of
			// busyIcons.
			busyIcons[i] = resourceMap.getIcon("StatusBar.busyIcons[" + i + "]");
		}
		busyIconTimer = new Timer(busyAnimationRate, new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Advances the busy animation one frame per tick and wraps at the array length, so
				// with 15 icons index 14 goes back to 0.
				busyIconIndex = (busyIconIndex + 1) % busyIcons.length;
				statusAnimationLabel.setIcon(busyIcons[busyIconIndex]);
			}
		});
		idleIcon = resourceMap.getIcon("StatusBar.idleIcon");
		statusAnimationLabel.setIcon(idleIcon);
		progressBar.setVisible(false);

		//  connecting action tasks to status bar via TaskMonitor
		TaskMonitor taskMonitor = new TaskMonitor(getApplication().getContext());
		taskMonitor.addPropertyChangeListener(new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent evt)
			{
				String propertyName = evt.getPropertyName();
				if ("started".equals(propertyName))
				{
					// Only the first overlapping task restarts the animation from frame 0; later
					// "started" events leave a running animation alone.
					if (!busyIconTimer.isRunning())
					{
						statusAnimationLabel.setIcon(busyIcons[0]);
						busyIconIndex = 0;
						busyIconTimer.start();
					}
					progressBar.setVisible(true);
					progressBar.setIndeterminate(true);
				}
				else if ("done".equals(propertyName))
				{
					busyIconTimer.stop();
					statusAnimationLabel.setIcon(idleIcon);
					progressBar.setVisible(false);
					// Reset to 0 so the next task's bar does not begin at the previous task's last
					// value.
					progressBar.setValue(0);
				}
				else if ("message".equals(propertyName))
				{
					String text = (String)(evt.getNewValue());
					// A null message clears the label instead of showing the text "null".
					statusMessageLabel.setText((text == null) ? "" : text);
					// Restarting gives each new message the full timeout, even if an earlier one
					// was still showing.
					messageTimer.restart();
				}
				else if ("progress".equals(propertyName))
				{
					// A "progress" event switches the bar from indeterminate to a definite value,
					// even after a "started" event made it indeterminate.
					int value = (Integer)(evt.getNewValue());
					progressBar.setVisible(true);
					progressBar.setIndeterminate(false);
					progressBar.setValue(value);
				}
			}
		});

		// Every dialog listed here gets the height limit and fixed size set below, so a new dialog
		// must be added here to get them too.
		mDeviceDialogs = new DeviceDialog[]{ddSyringe, ddValves, ddPumps, ddFocus, ddTableX, ddTableY, ddTableZ,
			ddPlateTable, ddThermostatSEU, ddThermostatSample, ddSpectrometer, ddSamplePath, ddCleaningStation, ddBarcodeReader};

		mDIPanels = new DigitalInputPanel[]{dipCoverOpen, dipVacuum,
			dipFluidTanks, dipWaterLevel, dipDetergentLevel, dipWasteLevel};

		// Plate panels initialization
		mPlatePanels = new scPnPlateView[]{pnPlate1, pnPlate2, pnPlate3};
		for(scPnPlateView plate_panel : mPlatePanels)
			plate_panel.setDraggingWellColor(mSelectedWellColor);
			
		// Config panels and menu items of the device dialogs
		ddSyringe.addConfigPanel();
		ddSyringe.setMenuItem(mnuDevSyringe);
		ddValves.setMenuItem(mnuDevValves);
		ddPumps.setMenuItem(mnuDevPumps);
		ddFocus.addConfigPanel();
		ddFocus.setMenuItem(mnuDevFocus);
		ddTableX.addConfigPanel();
		ddTableX.setMenuItem(mnuDevTableX);
		ddTableY.addConfigPanel();
		ddTableY.setMenuItem(mnuDevTableY);
		ddTableZ.addConfigPanel();
		ddTableZ.setMenuItem(mnuDevTableZ);
		ddPlateTable.addConfigPanel();
		ddPlateTable.setMenuItem(mnuDevPlateTable);
		ddThermostatSEU.addConfigPanel();
		ddThermostatSEU.setMenuItem(mnuDevThermostatSEU);
		ddSpectrometer.addConfigPanel(pnSpectrometer);
		ddSpectrometer.setMenuItem(mnuDevSpectrometer);
		ddThermostatSample.addConfigPanel();
		ddThermostatSample.setMenuItem(mnuDevThermostatSample);
		ddSamplePath.addConfigPanel();
		ddSamplePath.setMenuItem(mnuDevSamplePath);
		ddCleaningStation.addConfigPanel();
		ddCleaningStation.setMenuItem(mnuDevCleaningStation);
		ddBarcodeReader.setMenuItem(mnuDevBarcodeReader);
		
		for(DeviceDialog dlg : mDeviceDialogs)
		{
			dlg.setMaximumHeight(632);
			dlg.setResizable(false);
		}

		//Visual customization
		for(DigitalInputPanel di_panel : mDIPanels)
		{
			di_panel.setColorOn(IndicatorLight.Color.Red);
			di_panel.setColorOff(IndicatorLight.Color.Green);
			di_panel.setTextOn("Error");
			di_panel.setTextOff("OK");
		}
		dipWaterLevel.setTextOn("Empty");
		dipDetergentLevel.setTextOn("Empty");
		dipWasteLevel.setTextOn("Full");
		dipCoverOpen.setTextOn("Open");
		dipCoverOpen.setTextOff("Closed");
		dipCoverOpen.setColorOn(IndicatorLight.Color.Yellow);

		// Calls the handler with a null event to set up the initial flow speed state, so that
		// handler must not use its event argument.
		slFlowSpeedStateChanged(null);

		GUITools.setIcon(getFrame(), mIconURL);

		// create image viewer overlay
		mOverlayManager = new OverlayManager();
		mOverlayManager.addListener(this);
		ivSample.setOverlayManager(mOverlayManager);
		mProfileCursor = new ProfileCursor(ivSample);

		// create popup menu on the image viewer
		mPopupMenu.add(mnuSetBeamLocation);
		mnuBeamShape.add(mnuBeamRectangle);
		mnuBeamShape.add(mnuBeamEllipse);
		mPopupMenu.add(mnuBeamShape);
		mPopupMenu.addSeparator();
		mPopupMenu.add(mnuSetROI);
		mPopupMenu.add(mnuResetROI);
		mPopupMenu.addSeparator();
		mPopupMenu.add(mnuImageProfile);

		// Add menu items listeners
		mnuSetROI.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					onDefineROI();
				}
				catch(BaseException ex)
				{
					GUITools.showMessageBox(getFrame(), "Exception", Logger.getExceptionDesc(ex));
				}
			}
		});
		mnuResetROI.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					onResetROI();
				} catch(BaseException ex)
				{
					GUITools.showMessageBox(getFrame(), "Exception", Logger.getExceptionDesc(ex));
				}
			}
		});
		mnuSetBeamLocation.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					onDefineBeamLocation();
				}
				catch(BaseException ex)
				{
					GUITools.showMessageBox(getFrame(), "Exception", Logger.getExceptionDesc(ex));
				}
			}
		});
		// The radio items are refreshed from the controller each time the submenu opens. Both are
		// set explicitly, so exactly one shows as selected.
		mnuBeamShape.addMenuListener(new MenuListener()
		{
			@Override
			public void menuSelected(MenuEvent e)
			{
				try
				{
					boolean ellipse = getControl().getBeamShapeEllipse();
					mnuBeamEllipse.setSelected(ellipse);
					mnuBeamRectangle.setSelected(!ellipse);
				}
				catch(BaseException ex)
				{
					GUITools.showMessageBox(getFrame(), "Exception", Logger.getExceptionDesc(ex));
				}
			}

			@Override
			public void menuDeselected(MenuEvent e)
			{
			}

			@Override
			public void menuCanceled(MenuEvent e)
			{
			}
		});
		mnuBeamRectangle.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					// Passes this view as the source of the change.
					getControl().setBeamShapeEllipse(scView.this, false);
				}
				catch(BaseException ex)
				{
					GUITools.showMessageBox(getFrame(), "Exception", Logger.getExceptionDesc(ex));
				}
			}
		});
		mnuBeamEllipse.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					getControl().setBeamShapeEllipse(scView.this, true);
				}
				catch(BaseException ex)
				{
					GUITools.showMessageBox(getFrame(), "Exception", Logger.getExceptionDesc(ex));
				}
			}
		});
		mnuImageProfile.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Catches any Exception, not only BaseException, so a failure to start or stop the
				// profile cursor is shown in a message box.
				try
				{
					if(mnuImageProfile.isSelected())
						mProfileCursor.start();
					else
						mProfileCursor.stop();
				}
				catch(Exception ex)
				{
					GUITools.showMessageBox(getFrame(), "Exception", Logger.getExceptionDesc(ex));
				}
			}
		});

		ivSample.setPopupMenu(mPopupMenu);
		
		// Plate table controls are kept in one array so they can be handled as a group.
		mComponentsPlateTable3D = new JComponent[] {spWellPlate, lbWellPlate, spWellRow, lbWellRow,
			spWellPlateRec, lbWellPlateRec, spWellRowRec, lbWellRowRec,
			spPipetingFromPlate, spPipetingFromRow, spPipetingToPlate, spPipetingToRow,
			spMixWellPlate, lbMixWellPlate, spMixWellRow, lbMixWellRow,
			btScanSamples, btScanSupports, btScanPlates, btNeedleScan};
		
		mPlateNotDetectedPanels = new JPanel[] {pnNotDetected1, pnNotDetected2, pnNotDetected3};
		
		// Bounded by mPlatePanels.length, so mPlateNotDetectedPanels needs at least as many
		// entries; both hold three. All "not detected" panels start hidden.
		for (int i = 0; i < mPlatePanels.length; i++)
			mPlateNotDetectedPanels[i].setVisible(false);

		// Fluid tanks panel
		mPnFluidTanks = new scPnFluidTanks();

		// Fills the viscosity spinner with every ViscosityLevel in declaration order. The
		// spinner's model must be a SpinnerListModel, or the cast below throws ClassCastException.
		ArrayList<scPrefs.ViscosityLevel> list = new ArrayList<scPrefs.ViscosityLevel>();
		for(scPrefs.ViscosityLevel level : scPrefs.ViscosityLevel.values())
			list.add(level);
		((SpinnerListModel)spSampleViscosity.getModel()).setList(list);
		
		setChartBackground();
	}
}
