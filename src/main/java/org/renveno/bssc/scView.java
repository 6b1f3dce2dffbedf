/*
 * Builds and drives the instrument's main window on the application framework's FrameView. The
 * window has a left column of status indicators and plate buttons, an image viewer above a command
 * bar and tabbed command panels, device dialogs opened from a Devices menu, and a status bar fed
 * by a TaskMonitor. Each user action reads its values from spinners or sliders, calls the single
 * controller returned by getControl, and sends any failure to onException. The controller calls
 * back through onStateChanged, update and onTimer; these enable or disable controls by state,
 * access level and lockout, and rewrite readouts only when a cached former value changes. Plate
 * panels report mouse gestures, which the view turns into fill, recuperate and transfer commands
 * while it tracks the selected well and the loaded well. The constructor only builds and wires
 * components; devices are bound to panels and dialogs, and the chart timers are started, in
 * initialize.
 */
package org.renveno.bssc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.TimerTask;
import java.util.logging.Level;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SpinnerListModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.table.DefaultTableModel;
import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.FrameView;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.SingleFrameApplication;
import org.jdesktop.application.TaskMonitor;
import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;
import org.renveno.BaseException;
import org.renveno.ctrl.AlarmManager;
import org.renveno.ctrl.AnalogOutputPanel;
import org.renveno.ctrl.Device;
import org.renveno.ctrl.DeviceDialog;
import org.renveno.ctrl.DevicePanel;
import org.renveno.ctrl.DigitalInputPanel;
import org.renveno.ctrl.DigitalOutputPanel;
import org.renveno.ctrl.Inspector;
import org.renveno.ctrl.MotorPanel;
import org.renveno.ctrl.ReadMode;
import org.renveno.ctrl.State;
import org.renveno.ctrl.ThermostatCompactPanel;
import org.renveno.ctrl.ThermostatPanel;
import org.renveno.data.DataTools;
import org.renveno.data.Logger;
import org.renveno.dev.misc.OceanOpticsSpectrometerPanel;
import org.renveno.dev.namur.SerialThermostat;
import org.renveno.dev.tecan.TecanPeristalticPumpPanel;
import org.renveno.dev.tecan.TecanPumpPanel;
import org.renveno.dev.tecan.TecanSyringePanel;
import org.renveno.dev.tecan.TecanValve;
import org.renveno.dev.tecan.TecanValvePanel;
import org.renveno.gui.GUITools;
import org.renveno.gui.IndicatorLight;
import org.renveno.gui.TimeChart;
import org.renveno.gui.frmEdit;
import org.renveno.gui.frmImage;
import org.renveno.gui.frmTable;
import org.renveno.imaging.ImageOverlay;
import org.renveno.imaging.ImageViewer;
import org.renveno.imaging.OverlayManager;
import org.renveno.imaging.ProfileCursor;
import org.renveno.imaging.ROI;


// Main window of the application: device dialogs, panels, menus and status bar.
public class scView extends FrameView implements scControl.scViewer, OverlayManager.OverlayManagerListener,
	scPnPlateView.PlateViewListener, Device.DeviceListener
{
	/**
	 * Buttons that start scans. All four are listed in mComponentsPlateTable3D, so initialize
	 * hides them whenever the controller reports a single-plate table.
	 */
	private JButton btNeedleScan;
	private JButton btScanPlates;
	private JButton btScanSamples;
	private JButton btScanSupports;
	/**
	 * Digital input indicators. The constructor gathers all six into mDIPanels, where they get
	 * shared colours and texts; update refreshes them and onStateChanged clears them whenever the
	 * controller is not started.
	 */
	private DigitalInputPanel dipCoverOpen;
	private DigitalInputPanel dipDetergentLevel;
	private DigitalInputPanel dipFluidTanks;
	private DigitalInputPanel dipVacuum;
	private DigitalInputPanel dipWasteLevel;
	private DigitalInputPanel dipWaterLevel;
	/**
	 * Sample image viewer. The constructor gives it the overlay manager, a profile cursor and the
	 * right-click popup, and onStateChanged clears it in the INIT and CLOSING states.
	 */
	private ImageViewer ivSample;
	/**
	 * Labels paired with the plate and row spinners. They sit in mComponentsPlateTable3D, so they
	 * disappear together with their spinners in single-plate mode.
	 */
	private JLabel lbMixWellPlate;
	private JLabel lbMixWellRow;
	private JLabel lbWellPlate;
	private JLabel lbWellPlateRec;
	private JLabel lbWellRow;
	private JLabel lbWellRowRec;
	/**
	 * Device-menu check items. Each is attached to its dialog with setMenuItem, and onMnuDev reads
	 * its ticked state to decide whether to show or hide that dialog.
	 */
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
	/**
	 * Overlays shown inside each plate view when that plate's barcode scan failed. Index i here
	 * matches index i of mPlatePanels, and updatePlatePanels toggles them.
	 */
	private JPanel pnNotDetected1;
	private JPanel pnNotDetected2;
	private JPanel pnNotDetected3;
	/**
	 * The three plate views, with plate indices 0, 1 and 2 set in initComponents. In single-plate
	 * mode only pnPlate1 is configured and shown.
	 */
	private scPnPlateView pnPlate1;
	private scPnPlateView pnPlate2;
	private scPnPlateView pnPlate3;
	/**
	 * Panel holding the temperature history chart; the constructor fixes its visibility from
	 * SHOW_TEMPERATURE_HISTORY_CHART.
	 */
	private JPanel pnTimeChart;
	/**
	 * Hidden until the TaskMonitor reports a started task or a progress value. It is hidden and
	 * reset to zero again when the task is done.
	 */
	private JProgressBar progressBar;
	/**
	 * Plate and row spinners are parsed only while visible; the action methods use 1 for plate and
	 * row when they are hidden in single-plate mode. Column spinners are never hidden, so a column
	 * is always read.
	 */
	private JSpinner spMixWellPlate;
	private JSpinner spMixWellRow;
	private JSpinner spPipetingFromPlate;
	private JSpinner spPipetingFromRow;
	private JSpinner spPipetingToPlate;
	private JSpinner spPipetingToRow;
	/**
	 * Starts with a one-item string list from initComponents. The constructor replaces that list
	 * with every ViscosityLevel value, so getValue returns an enum constant that the viscosity
	 * methods cast directly.
	 */
	private JSpinner spSampleViscosity;
	private JSpinner spWellPlate;
	private JSpinner spWellPlateRec;
	private JSpinner spWellRow;
	private JSpinner spWellRowRec;
	/**
	 * Carries the busy animation icon and, through onTimer, the text with the alarm flag, access
	 * level and status.
	 */
	private JLabel statusAnimationLabel;
	private JLabel statusMessageLabel;

	/**
	 * One-shot timer that blanks the status message after the timeout read from the resource map.
	 */
	private final Timer messageTimer;
	/**
	 * Repeating timer that steps the animation through busyIcons. A task start or an active state
	 * starts it; task completion or a state that is no longer active stops it.
	 */
	private final Timer busyIconTimer;
	private final Icon idleIcon;
	
	/**
	 * Fifteen animation frames, loaded from the resource keys StatusBar.busyIcons[0] to
	 * StatusBar.busyIcons[14].
	 */
	private final Icon[] busyIcons = new Icon[15];
	/**
	 * Current animation frame. It wraps from 14 back to 0 and is reset to 0 each time the
	 * animation starts.
	 */
	private int busyIconIndex = 0;
	/**
	 * Plate views indexed by zero-based plate number. setCurrentWell indexes this array with
	 * well.plate, so that value must be 0, 1 or 2.
	 */
	final scPnPlateView[] mPlatePanels;

	/**
	 * Passed to every plate view both as the dragging-well colour and as the current-well colour,
	 * which is reapplied after each run.
	 */
	private static final Color mSelectedWellColor = null;
	
	/**
	 * Thermostat panel whose set-point and circulator commands go through the controller instead
	 * of straight to the device. Each command is preceded by a WARNING log entry, so manual
	 * changes appear in the log.
	 */
	protected class ControlledThermostatPanel extends ThermostatPanel
	{

		@Override
		protected void setTemperature(double value) throws BaseException
		{
			// The panel's controller is cast to scControl; a panel configured with any other
			// controller type would throw ClassCastException here.
			scControl ctr = (scControl)getController();
			// Logged before the command is sent, so the log records the manual request even when
			// the command then throws.
			ctr.log(this, "Manual command to set " + getDeviceName() + " temperature = " + String.valueOf(value), Level.WARNING);
			ctr.setThermostatTemperature(getDeviceName(), value);
		}

		@Override
		protected void setCirculatorState(boolean value) throws BaseException
		{
			// Same pattern as setTemperature: log at WARNING, then ask the controller to switch
			// the named thermostat's circulator.
			scControl ctr = (scControl)getController();
			ctr.log(this, "Manual command to set " + getDeviceName() + " circulator state = " + String.valueOf(value), Level.WARNING);
			ctr.setThermostatCirculatorState(getDeviceName(), value);
		}
	}
	
	/**
	 * Valve panel that routes manual position changes through the controller, logging the
	 * requested position first.
	 */
	protected class ControlledValvePanel extends TecanValvePanel
	{

		@Override
		protected void setPosition(TecanValve.Position value) throws BaseException
		{
			scControl ctr = (scControl)getController();
			ctr.log(this, "Manual command to set " + getDeviceName() + " position: " + value.toString(), Level.WARNING);
			// The controller receives the device name and the chosen position; any BaseException
			// propagates back to the panel that called this.
			ctr.setValvePosition(getDeviceName(), value);
		}
	}
	
	/**
	 * Pump panel that turns the named pump on or off through the controller after logging the
	 * manual command.
	 */
	public class ControlledPumpPanel extends TecanPumpPanel
	{
		@Override
		protected void setState(boolean value) throws BaseException
		{
			scControl ctr = (scControl)getController();
			// The log text reads "Turn <name> On" or "Turn <name> Off", depending on the boolean
			// value.
			ctr.log(this, "Manual command: Turn " + getDeviceName() + " " + (value ? "On" : "Off"), Level.WARNING);
			ctr.setPumpState(getDeviceName(), value);
		}

	}
	
	/**
	 * Digital output panel, used for the venturi and dry-valve outputs. Switching goes through the
	 * controller's setDigDevState after a WARNING log entry.
	 */
	public class ControlledDigitalOutputPanel extends DigitalOutputPanel
	{

		@Override
		protected void setActive(boolean value) throws BaseException
		{
			scControl ctr = (scControl)getController();
			ctr.log(this, "Manual command: Turn " + getDeviceName() + " " + (value ? "On" : "Off"), Level.WARNING);
			// Sends the on/off value for the named digital device; exceptions go back to the
			// panel.
			ctr.setDigDevState(getDeviceName(), value);
		}
	}
	
    /**
     * Two access levels. Admin is required for the device tuning and configuration forms, and the
     * level's toString appears in the status text written by onTimer.
     */
    public enum AccessLevel
    {User, Admin}

    /**
     * Starts at User. initialize switches to Admin and disables the access menu when no admin
     * password is configured.
     */
    AccessLevel mAccessLevel = AccessLevel.User;
    /**
     * Window icon resource. It is applied to the main frame in the constructor and to every child
     * frame in showChildFrame.
     */
    private final URL mIconURL = getClass().getResource("/org/renveno/bssc/resources/embltiny.png");
    
    //Main dialogs
    DeviceDialog ddSyringe = new DeviceDialog(getFrame(), false);
    /**
     * These field initializers run when the object is built, after the super(app) call, so
     * getFrame() is called on an initialised view. The panels stay unbound until initialize
     * configures them and hands them to their dialogs.
     */
    ControlledSyringePanel pnSyringe = new ControlledSyringePanel();
    DeviceDialog ddThermostatSEU = new DeviceDialog(getFrame(), false);
    /**
     * The two thermostat panels share one class: initialize binds this one to the exposure
     * thermostat and pnThermostatSample to the storage thermostat.
     */
    ControlledThermostatPanel pnThermostatSEU = new ControlledThermostatPanel();
    DeviceDialog ddThermostatSample = new DeviceDialog(getFrame(), false);
    ControlledThermostatPanel pnThermostatSample = new ControlledThermostatPanel();
    DeviceDialog ddSpectrometer = new DeviceDialog(getFrame(), false);
    /**
     * Also used as the config panel of ddSpectrometer in the constructor; initialize gives it a
     * 300-pixel preferred height.
     */
    OceanOpticsSpectrometerPanel pnSpectrometer = new OceanOpticsSpectrometerPanel();
    /**
     * Shown together with pnSpectrometer in ddSpectrometer, ahead of it; initialize gives both a
     * timer interval of 1000.
     */
    scPnSpectroSampleMeasure pnSpectrometerSampleMeasure = new scPnSpectroSampleMeasure();
    DeviceDialog ddSamplePath = new DeviceDialog(getFrame(), false);
    /**
     * Besides its own dialog, this panel serves the main-window calibration buttons:
     * onDetectCapillary, onAutoFocus, onAutoSetLight and onCalibrate all delegate to it.
     */
    scPnSamplePath pnSamplePath = new scPnSamplePath();
    
    //Valve dialog
    DeviceDialog ddValves = new DeviceDialog(getFrame(), false);
    /**
     * Two valve panels, laid out side by side in ddValves under the title "Valves".
     */
    ControlledValvePanel pnSyringeValve = new ControlledValvePanel();
    ControlledValvePanel pnCleaningValve = new ControlledValvePanel();
    
    //Pumps dialog
    DeviceDialog ddPumps = new DeviceDialog(getFrame(), false);
    /**
     * Six output panels grouped in ddPumps: the water and detergent pumps, the membrane pump, the
     * two venturi outputs and the dry valve.
     */
    ControlledPumpPanel pnMembranePump = new ControlledPumpPanel();
    ControlledDigitalOutputPanel pnVenturi = new ControlledDigitalOutputPanel();
    ControlledDigitalOutputPanel pnVenturiOverflow = new ControlledDigitalOutputPanel();
    ControlledDigitalOutputPanel pnDryValve = new ControlledDigitalOutputPanel();
    /**
     * Peristaltic pump panels whose parameter, state and direction commands are logged and then
     * forwarded to the controller.
     */
    ControlledPeristalticPumpPanel pnDetergentPump = new ControlledPeristalticPumpPanel();
    ControlledPeristalticPumpPanel pnWaterPump = new ControlledPeristalticPumpPanel();
    
    //Motors dialogs
    DeviceDialog ddFocus = new DeviceDialog(getFrame(), false);
    /**
     * Light-level panel shown above the focus motor panel in ddFocus; initialize sets its
     * auto-update to 5000.
     */
    AnalogOutputPanel pnLight = new AnalogOutputPanel();
    /**
     * Focus motor panel. Its joystick is enabled only when isModbusConfigured reports false.
     */
    MotorPanel pnFocus = new MotorPanel();
    DeviceDialog ddTableX = new DeviceDialog(getFrame(), false);
    /**
     * One motor panel per table axis, each in its own dialog; initialize sets each one's
     * auto-update to 1000.
     */
    MotorPanel pnTableX = new MotorPanel();
    DeviceDialog ddTableY = new DeviceDialog(getFrame(), false);
    MotorPanel pnTableY = new MotorPanel();
    DeviceDialog ddTableZ = new DeviceDialog(getFrame(), false);
    MotorPanel pnTableZ = new MotorPanel();
    
    //Plate table dialog
    DeviceDialog ddPlateTable = new DeviceDialog(getFrame(), false);
    /**
     * Plate table and plate-type panels, shown as tabs of ddPlateTable.
     */
    scPnPlateTable pnPlateTable = new scPnPlateTable();
    scPnPlate pnPlate = new scPnPlate();
    
    //Cleaning Station dialog
    DeviceDialog ddCleaningStation = new DeviceDialog(getFrame(), false);
    /**
     * Configured only for a multi-plate table. In single-plate mode its menu item is hidden and
     * its dialog stays unconfigured.
     */
    scPnCleaningStation pnCleaningStation = new scPnCleaningStation();
    
    //Barcode reader dialog
    DeviceDialog ddBarcodeReader = new DeviceDialog(getFrame(), false);
    /**
     * Configured only for a multi-plate table. Its menu item is visible only when
     * isBarcodeReaderConfigured is true.
     */
    scPnBarcodeReader pnBarcodeReader = new scPnBarcodeReader();

    /**
     * The six digital input panels, collected in the constructor for shared styling, periodic
     * update and clearing.
     */
    final DigitalInputPanel[] mDIPanels;
    /**
     * All fourteen device dialogs. The array is used to cap their height, to enable them by state
     * and access level, and to refresh the visible ones in update.
     */
    final DeviceDialog[] mDeviceDialogs;
    /**
     * Twenty controls that apply only to a multi-plate table: plate and row spinners, their labels
     * and four scan buttons. initialize hides all of them in single-plate mode.
     */
    final JComponent[] mComponentsPlateTable3D;
    /**
     * Not-detected overlays, in the same order as mPlatePanels.
     */
    final JPanel[] mPlateNotDetectedPanels;

    /**
     * Draws the beam and ROI selections on ivSample and reports each finished selection back to
     * this view.
     */
    OverlayManager mOverlayManager;
    /**
     * Shows an intensity profile while the Image Profile item is ticked.
     */
    ProfileCursor mProfileCursor;
    /**
     * Right-click menu of the image viewer: beam location and shape, define and reset the
     * capillary ROI, and the image profile toggle.
     */
    JPopupMenu mPopupMenu = new JPopupMenu();
    JMenuItem mnuSetBeamLocation = new JMenuItem("Define Beam Location");
    JMenu mnuBeamShape = new JMenu("Beam Shape");
    /**
     * The two shape items are not in a ButtonGroup. The menu listener sets both from the
     * controller each time the Beam Shape menu opens.
     */
    JRadioButtonMenuItem mnuBeamRectangle = new JRadioButtonMenuItem("Rectangle");
    JRadioButtonMenuItem mnuBeamEllipse = new JRadioButtonMenuItem("Ellipse");
    JMenuItem mnuSetROI = new JMenuItem("Define Capillary ROI");
    JMenuItem mnuResetROI = new JMenuItem("Reset Capillary ROI");
    /**
     * Declared as JMenuItem but created as a check box item, so isSelected reflects the tick state
     * in its listener.
     */
    JMenuItem mnuImageProfile = new JCheckBoxMenuItem("Image Profile");
    /**
     * Fluid tanks level panel. initializeFluidTanksViewers puts it in place of dipFluidTanks when
     * any level sensor exists.
     */
    scPnFluidTanks mPnFluidTanks;
	/**
	 * Compile-time switch; when true, the constructor calls GUITools.setHorizontalSpinners on the
	 * frame.
	 */
	private static final boolean HORIZONTAL_SPINNERS = true;
	
	/**
	 * Compile-time switch for the visibility of the temperature chart panel.
	 */
	private static final boolean SHOW_TEMPERATURE_HISTORY_CHART = true;
    
	/**
	 * Builds all components, wires the status bar to task events, links each device dialog to its
	 * menu item, styles the indicators and builds the image popup. The constructor itself never
	 * calls the controller; device binding happens in initialize.
	 */
	public scView(SingleFrameApplication app)
	{
		super(app);
		
		// Must come first. Every component field used below, such as pnTimeChart and
		// statusAnimationLabel, is created inside initComponents and would still be null before
		// this call.
		initComponents();
		
		// Applied once the frame's components exist; initialize applies it again.
		if(HORIZONTAL_SPINNERS)
			GUITools.setHorizontalSpinners(getFrame());
		
		// Shows or hides the temperature chart panel according to the compile-time switch.
		if(SHOW_TEMPERATURE_HISTORY_CHART)
			pnTimeChart.setVisible(true);
		else
			pnTimeChart.setVisible(false);

		// status bar initialization - message timeout, idle icon and busy animation, etc
		ResourceMap resourceMap = getResourceMap();
		// Read from the resource map; it becomes the delay of the one-shot message timer created
		// below.
		int messageTimeout = resourceMap.getInteger("StatusBar.messageTimeout");
		messageTimer = new Timer(messageTimeout, new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Runs once per timeout and blanks whatever message is showing.
				statusMessageLabel.setText("");
			}
		});
		// Non-repeating, so each message is cleared once. The "message" handler restarts the
		// timer, which gives a newer message the full timeout again instead of the remainder of
		// the old one.
		messageTimer.setRepeats(false);
		// Delay between animation frames, also read from the resource map.
		int busyAnimationRate = resourceMap.getInteger("StatusBar.busyAnimationRate");
		// Loads exactly busyIcons.length frames, so the array size decides how many resource keys
		// are read.
		for (int i = 0; i < busyIcons.length; i++)
		{
			busyIcons[i] = resourceMap.getIcon("StatusBar.busyIcons[" + i + "]");
		}
		busyIconTimer = new Timer(busyAnimationRate, new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Steps the frame cyclically; for example, index 14 becomes (14 + 1) % 15 = 0.
				busyIconIndex = (busyIconIndex + 1) % busyIcons.length;
				statusAnimationLabel.setIcon(busyIcons[busyIconIndex]);
			}
		});
		// Shown whenever no task is running and the state is not active.
		idleIcon = resourceMap.getIcon("StatusBar.idleIcon");
		statusAnimationLabel.setIcon(idleIcon);
		// Hidden at start; the TaskMonitor listener shows it.
		progressBar.setVisible(false);

		//  connecting action tasks to status bar via TaskMonitor
		TaskMonitor taskMonitor = new TaskMonitor(getApplication().getContext());
		// Maps the four TaskMonitor property names to the status bar. "started" begins the
		// animation and an indeterminate bar, "done" restores the idle look, "message" shows text,
		// and "progress" shows a determinate value.
		taskMonitor.addPropertyChangeListener(new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent evt)
			{
				String propertyName = evt.getPropertyName();
				if ("started".equals(propertyName))
				{
					// Starts the animation only if it is not already running, so a second task
					// starting while another runs does not reset the frame.
					if (!busyIconTimer.isRunning())
					{
						statusAnimationLabel.setIcon(busyIcons[0]);
						busyIconIndex = 0;
						busyIconTimer.start();
					}
					progressBar.setVisible(true);
					// The bar stays indeterminate until a "progress" event arrives with a value.
					progressBar.setIndeterminate(true);
				}
				else if ("done".equals(propertyName))
				{
					// Stops the animation, restores the idle icon, hides the bar and zeroes it so
					// the next task starts from empty.
					busyIconTimer.stop();
					statusAnimationLabel.setIcon(idleIcon);
					progressBar.setVisible(false);
					progressBar.setValue(0);
				}
				else if ("message".equals(propertyName))
				{
					String text = (String)(evt.getNewValue());
					// A null message clears the label instead of showing the text "null".
					statusMessageLabel.setText((text == null) ? "" : text);
					messageTimer.restart();
				}
				else if ("progress".equals(propertyName))
				{
					// The new value is unboxed from Integer; a progress of 40 shows the bar at 40
					// and switches off indeterminate mode.
					int value = (Integer)(evt.getNewValue());
					progressBar.setVisible(true);
					progressBar.setIndeterminate(false);
					progressBar.setValue(value);
				}
			}
		});

		// The order of this array does not matter: the array is only ever iterated as a whole.
		mDeviceDialogs = new DeviceDialog[]{ddSyringe, ddValves, ddPumps, ddFocus, ddTableX, ddTableY, ddTableZ,
			ddPlateTable, ddThermostatSEU, ddThermostatSample, ddSpectrometer, ddSamplePath, ddCleaningStation, ddBarcodeReader};

		// Six inputs that are styled together just below, refreshed in update and cleared when the
		// controller is not started.
		mDIPanels = new DigitalInputPanel[]{dipCoverOpen, dipVacuum,
			dipFluidTanks, dipWaterLevel, dipDetergentLevel, dipWasteLevel};

		// Plate panels initialization
		mPlatePanels = new scPnPlateView[]{pnPlate1, pnPlate2, pnPlate3};
		// Every plate view gets the same dragging colour.
		for(scPnPlateView plate_panel : mPlatePanels)
			plate_panel.setDraggingWellColor(mSelectedWellColor);
			
		// Config panels and menu items of the device dialogs
		ddSyringe.addConfigPanel();
		// Dialogs that called addConfigPanel get a configuration panel. The menu item link lets
		// onMnuDev read each dialog's tick and clear it when the dialog cannot be shown.
		ddSyringe.setMenuItem(mnuDevSyringe);
		// The valves, pumps and barcode reader dialogs get a menu item but no config panel.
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
		// The spectrometer dialog uses its device panel as the config panel, unlike the others,
		// which call addConfigPanel without an argument.
		ddSpectrometer.addConfigPanel(pnSpectrometer);
		ddSpectrometer.setMenuItem(mnuDevSpectrometer);
		ddThermostatSample.addConfigPanel();
		ddThermostatSample.setMenuItem(mnuDevThermostatSample);
		ddSamplePath.addConfigPanel();
		ddSamplePath.setMenuItem(mnuDevSamplePath);
		ddCleaningStation.addConfigPanel();
		ddCleaningStation.setMenuItem(mnuDevCleaningStation);
		ddBarcodeReader.setMenuItem(mnuDevBarcodeReader);
		
		// Every device dialog is capped at 632 pixels high and made non-resizable.
		for(DeviceDialog dlg : mDeviceDialogs)
		{
			dlg.setMaximumHeight(632);
			dlg.setResizable(false);
		}

		//Visual customization
		for(DigitalInputPanel di_panel : mDIPanels)
		{
			// Default style for all six inputs: red with "Error" when on, green with "OK" when
			// off.
			di_panel.setColorOn(IndicatorLight.Color.Red);
			di_panel.setColorOff(IndicatorLight.Color.Green);
			di_panel.setTextOn("Error");
			di_panel.setTextOff("OK");
		}
		// Overrides for the level and cover inputs. They keep the green "OK" off state unless
		// changed here; updateWaterLevel and its siblings later replace the off text with a
		// percentage.
		dipWaterLevel.setTextOn("Empty");
		dipDetergentLevel.setTextOn("Empty");
		dipWasteLevel.setTextOn("Full");
		dipCoverOpen.setTextOn("Open");
		dipCoverOpen.setTextOff("Closed");
		// The cover shows yellow "Open" rather than the default red "Error".
		dipCoverOpen.setColorOn(IndicatorLight.Color.Yellow);

		// Called once by hand so the value label shows the slider's initial value (5) before any
		// change event. The method ignores its event argument, so passing null is harmless.
		slFlowSpeedStateChanged(null);

		// Sets the frame icon from the class-path resource.
		GUITools.setIcon(getFrame(), mIconURL);

		// create image viewer overlay
		mOverlayManager = new OverlayManager();
		// Registers this view for the selection-finished and move-finished callbacks.
		mOverlayManager.addListener(this);
		// The viewer draws the manager's overlays.
		ivSample.setOverlayManager(mOverlayManager);
		// The cursor is bound to the viewer and stays idle until the Image Profile item starts it.
		mProfileCursor = new ProfileCursor(ivSample);

		// create popup menu on the image viewer
		mPopupMenu.add(mnuSetBeamLocation);
		// Builds the popup: beam location, the beam shape submenu, ROI define and reset, then the
		// profile toggle, with separators between the groups.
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
				// Errors from onDefineROI, including its state check, are shown straight to the
				// user in a message box rather than through onException.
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
					// Same handling as the ROI item: a BaseException becomes a message box.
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
					// Starts an interactive beam-location selection; the result arrives later in
					// onOverlayManagerSelectionFinished.
					onDefineBeamLocation();
				}
				catch(BaseException ex)
				{
					GUITools.showMessageBox(getFrame(), "Exception", Logger.getExceptionDesc(ex));
				}
			}
		});
		// Reads the controller's beam shape every time the submenu opens, so the two radio items
		// always show the current setting.
		mnuBeamShape.addMenuListener(new MenuListener()
		{
			@Override
			public void menuSelected(MenuEvent e)
			{
				try
				{
					// True means ellipse; exactly one of the two items ends up selected.
					boolean ellipse = getControl().getBeamShapeEllipse();
					mnuBeamEllipse.setSelected(ellipse);
					mnuBeamRectangle.setSelected(!ellipse);
				}
				catch(BaseException ex)
				{
					GUITools.showMessageBox(getFrame(), "Exception", Logger.getExceptionDesc(ex));
				}
			}

			// Nothing to do on close, because the state is read again on the next open.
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
					// Passes this view and the new shape to the controller; false selects the
					// rectangle.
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
					// True selects the ellipse.
					getControl().setBeamShapeEllipse(scView.this, true);
				}
				catch(BaseException ex)
				{
					GUITools.showMessageBox(getFrame(), "Exception", Logger.getExceptionDesc(ex));
				}
			}
		});
		// Starts or stops the profile cursor according to the item's new tick state.
		mnuImageProfile.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					if(mnuImageProfile.isSelected())
						mProfileCursor.start();
					else
						mProfileCursor.stop();
				}
				catch(Exception ex)
				{
					// Catches any exception, not only BaseException, and shows it in a message
					// box.
					GUITools.showMessageBox(getFrame(), "Exception", Logger.getExceptionDesc(ex));
				}
			}
		});

		// Attaches the finished popup to the image viewer.
		ivSample.setPopupMenu(mPopupMenu);
		
		// Controls that apply only to a multi-plate table, hidden by initialize in single-plate
		// mode. The column spinners and the command buttons are not in this list, so they stay
		// visible in both modes.
		mComponentsPlateTable3D = new JComponent[] {spWellPlate, lbWellPlate, spWellRow, lbWellRow,
			spWellPlateRec, lbWellPlateRec, spWellRowRec, lbWellRowRec,
			spPipetingFromPlate, spPipetingFromRow, spPipetingToPlate, spPipetingToRow,
			spMixWellPlate, lbMixWellPlate, spMixWellRow, lbMixWellRow,
			btScanSamples, btScanSupports, btScanPlates, btNeedleScan};
		
		// Same length and order as mPlatePanels; the loop below relies on that.
		mPlateNotDetectedPanels = new JPanel[] {pnNotDetected1, pnNotDetected2, pnNotDetected3};
		
		// Indexes this array with mPlatePanels.length, so both arrays must hold three entries.
		for (int i = 0; i < mPlatePanels.length; i++)
			mPlateNotDetectedPanels[i].setVisible(false);

		// Fluid tanks panel
		mPnFluidTanks = new scPnFluidTanks();

		// Copies the enum constants in declaration order, so the spinner steps through the levels
		// in that order.
		ArrayList<scPrefs.ViscosityLevel> list = new ArrayList<scPrefs.ViscosityLevel>();
		for(scPrefs.ViscosityLevel level : scPrefs.ViscosityLevel.values())
			list.add(level);
		((SpinnerListModel)spSampleViscosity.getModel()).setList(list);
		
		// Replaces the chart colours loaded from resources with the look-and-feel background.
		setChartBackground();
	}

    /**
     * Toggle bound to onRegulateLiquidPosition. Both that action and update reset it to the
     * controller's actual setting.
     */
    private JToggleButton btSyringeFixedLiquidPosition;
    /**
     * Its preferred size decides the size of the fluid tank viewers in
     * initializeFluidTanksViewers.
     */
    private JPanel pnHardwareStatus;
    /**
     * GroupLayout container in which dipFluidTanks and mPnFluidTanks are swapped.
     */
    private JPanel pnMonitoring;
    /**
     * Range 0 to 10, starting at 5; slLightStateChanged sends every change to the controller.
     */
    private JSlider slLight;
    private JSpinner spCleanDryTime;
    private JSpinner spCleanRinseTime;
    private JSpinner spCleanWashTime;
    /**
     * Volume value shared by onFill and onFlow.
     */
    private JSpinner spFillSampleVolume;
    private JSpinner spFillSpeed;
    /**
     * Time value used by onFlow.
     */
    private JSpinner spFlowTime;
    private JSpinner spMixCycles;
    private JSpinner spMixVolume;
    private JSpinner spMixWellCol;
    private JSpinner spPipetingFromCol;
    private JSpinner spPipetingToCol;
    private JSpinner spPipetingVolume;
    private JSpinner spRecuperateSpeed;
    private JSpinner spSpeed;
    private JSpinner spVolume;
    private JSpinner spWellCol;
    private JSpinner spWellColRec;
    /**
     * History chart of the three tank levels, scaled 0 to 100 and fed every five minutes by a
     * background timer.
     */
    private TimeChart tcFluidLevel;
    /**
     * History chart of the storage and exposure temperatures, fed every two seconds by a
     * background timer.
     */
    private TimeChart tcTemperature;

    /**
     * Applies the look and feel's control background color to the charts.
     */
	private void setChartBackground() {
    	// Sets both the component background and the chart area, overriding the resource colours
    	// applied in initComponents. The constructor calls this, and initialize calls it again.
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
            // Any non-null sensor is enough; for example, with only a waste sensor present, the
            // result is true.
            return ctr.getWaterLevel() != null || ctr.getDetergentLevel() != null || ctr.getWasteLevel() != null;
        }
        catch (Exception ex) {
        }
        return true;
    }
	
	/**
	 * Shows either the fluid tanks panel or the digital input panel, depending on the available level sensors.
	 */
	private void initializeFluidTanksViewers() {
		// The digital input keeps the status panel's preferred size while the tank panel gets
		// twice its height. If the status panel prefers 150 x 40, these become 150 x 40 and 150 x
		// 80.
		int dip_height = pnHardwareStatus.getPreferredSize().height;
        int dip_width = pnHardwareStatus.getPreferredSize().width;
        dipFluidTanks.setPreferredSize(new Dimension(dip_width, dip_height));
        mPnFluidTanks.setPreferredSize(new Dimension(dip_width, dip_height*2));
        // Compares what should be shown with what the layout currently holds.
        boolean show_fluid_tanks_panel = hasFluidTankLevelSensors();
        boolean showing_fluid_tanks_panel = GUITools.containsComponent(pnMonitoring, mPnFluidTanks);
        // Swaps only on a mismatch: each call puts in whichever component is missing and leaves a
        // correct layout alone. replace keeps the slot's position in the column.
        if (show_fluid_tanks_panel != showing_fluid_tanks_panel)
        	if (show_fluid_tanks_panel)
        		((GroupLayout) pnMonitoring.getLayout()).replace(dipFluidTanks, mPnFluidTanks);
        	else
        		((GroupLayout) pnMonitoring.getLayout()).replace(mPnFluidTanks, dipFluidTanks);
	}

	/**
	 * Fixed display name for this view, in place of Object's class-and-hash text.
	 */
	public String toString()
	{
		return "Interface";
	}

    /**
     * Shows the main window's about dialog.
     */
    @Action
    public void showAboutBox() {
        // The about box is created on first use and reused afterwards.
        if (aboutBox == null) {
            JFrame mainFrame = scApp.getApplication().getMainFrame();
            aboutBox = new scDlgAbout(mainFrame);
            aboutBox.setLocationRelativeTo(mainFrame);
        }
        // Displayed through the application object, like the other dialogs of this view.
        scApp.getApplication().show(aboutBox);
    }
    
    //Instrument controller's actions
    
    /**
     * Starts the instrument control execution.
     */
    @Action
    public void onStartControl() {
        // Logs the manual start at WARNING before asking the controller to start.
        try {
	        scControl ctr = getControl();
	        ctr.log(this, "Manual command to start control", Level.WARNING);
	        ctr.start();
        }
        catch (Exception ex) {
        	// A start failure is reported with the severe flag set, unlike most handlers here.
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
        	// Stop failures are reported as not severe.
        	ctr.stop();
        }
        catch (Exception ex) {
        	onException(ex, false, true);
        }
    }
    
    @Action
    public void onExecScript() {
        // Opens a chooser in the script folder with three filters and asks for a space-separated
        // parameter line. It then logs the request and passes the file and parameters to the
        // controller.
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
        	// Opened relative to the main component, so it appears over the main window.
        	int rVal = chooser.showOpenDialog(getComponent());
        	if (rVal == JFileChooser.APPROVE_OPTION) {
        		//get the filename
        		String filename = chooser.getSelectedFile().getAbsolutePath();
        		//get the parameters
        		String value = GUITools.showInputBox(getFrame(), "Script launcher", "Enter the script's parameters (if any):");
        		// A null answer from the input box skips execution, and the chosen file is
        		// dropped.
        		if (value != null) {
        			//trim the parameters
        			value = value.trim();
        			//execute it
        	        ctr.log(this, "Manual command to execute script: " + filename + " " + value, Level.WARNING);
        			// A blank line gives pars = null; otherwise the trimmed line is split on
        			// single spaces, so "a b  c" gives "a", "b", "" and "c".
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
        // Stops the syringe before stopping the script, so the syringe halt is requested first.
        try {
	        scControl ctr = getControl();
	        ctr.log(this, "Manual command to stop the script execution", Level.WARNING);
        	// The syringe to stop is identified by asking the controller for its syringe device's
        	// name.
        	ctr.stopSyringe(ctr.getSyringe().getName());
	        ctr.stopScript();
        }
        catch (Exception ex) {
        	// Failures here are reported as severe.
        	onException(ex, true, true);
        }
    }
    
    @Action
    public void onSaveImageAs() {
        // Saves the current snapshot after the user picks a file and one of five format filters.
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
  			// Turning off the accept-all filter guarantees the description is one of the five
  			// listed, which the format extraction below depends on.
  			chooser.setAcceptAllFileFilterUsed(false);
          	int rVal = chooser.showSaveDialog(getComponent());
          	if (rVal == JFileChooser.APPROVE_OPTION) {
          		//get the filename
          		String filename = chooser.getSelectedFile().getAbsolutePath();
          		String format = null;
          		//get the formats extension
          		String filter_desc = chooser.getFileFilter().getDescription();
          		// A single-format filter yields the three characters after the first dot: "Bitmap
          		// files (*.bmp)" gives "bmp" and "TIFF files (*.tif)" gives "tif". The combined
          		// "Image files" filter leaves format null.
          		if (!filter_desc.startsWith("Image")) {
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
    	
        // Asks for a target folder, an interval in ms, a number of images and a prefix, then hands
        // them with the format to the controller. Cancelling any prompt returns without saving
        // anything.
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
  			// Only directories can be picked; the chosen folder receives the images.
  			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
  			
  			// Declared without values; each is set by its prompt before use, and each prompt
  			// returns on cancel.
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
        		
        		// Integer.valueOf throws NumberFormatException for text such as "ten"; the outer
        		// catch hands it to onException.
        		if ((aux = GUITools.showInputBox(getFrame(), title, "Enter the number of images:")) != null) {
              		//get the number of images
        			num_images = Integer.valueOf(aux);
        		}
        		else
        			return;
        		
        		// The empty branch only tests for cancel; any text entered becomes the prefix.
        		if ((prefix = GUITools.showInputBox(getFrame(), title, "Enter the prefix:")) != null) {
        		}
        		else
        			return;
          		//get the folder to be used
          		String foldername = chooser.getSelectedFile().getAbsolutePath();
          		//get the image format extension
          		String filter_desc = chooser.getFileFilter().getDescription();
          		// There is no combined filter here, so a three-letter format is always found, for
          		// example "png" from "PNG files (*.png)".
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
	        // Abort is sent with this view and asks for no confirmation.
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
	        // Asks the controller to initialise the hardware; errors go to onException with a
	        // message.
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
	        // Same pattern for a hardware reset.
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
    	// Delegates to the sample-path panel, so the main tab and the sample-path dialog run the
    	// same code. That panel is bound to its device only in initialize.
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
	        // Supports, plates and needle scans each call one controller method with this view.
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
	        // The toggle has already flipped when the action runs, so its new state is the
	        // requested setting.
	        boolean value = btSyringeFixedLiquidPosition.isSelected();
	        // After the request, the controller's actual setting is read back, and the toggle is
	        // reset if the two disagree.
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
        // Fires on every value change of the slider, including the setValue calls made by update
        // when it copies the controller's light level.
        try {
	        scControl ctr = getControl();
	        int value = slLight.getValue();
	        ctr.setLightLevel(this, value);
        }
        catch (Exception ex) {
        	onException(ex, false, true);
        }
    }

    /**
     * Whether the user asked for hardware initialisation on restart. btRestartMousePressed sets it
     * from the Ctrl key, and onRestart sets it from the check box.
     */
    private boolean mInitHardware = false;
    
    @Action
    public void onRestart() {
        // Shows a check box in an OK/Cancel dialog and, if the box is ticked, asks again with
        // Yes/No/Cancel. Cancel or closing either dialog aborts. Yes restarts with initialisation;
        // No, or an unticked box, restarts without it.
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
	        // Anything other than OK, including closing the dialog, aborts the restart.
	        if (ret != JOptionPane.OK_OPTION)
	        	return;
        	mInitHardware = ckHWInit.isSelected();
        	if (mInitHardware) {
		        // Warns that initialising moves the syringe and asks for confirmation before
		        // init_hw can become true.
		        ret = GUITools.showOptionBox(getFrame(), "Restart", "Attention, initializing hardware imply in syringe movements and sample can be lost.\nDo you want to proceed the restart initializing the hardware?", JOptionPane.YES_NO_CANCEL_OPTION);
		        //cancel or close aborts the restart; yes initializes the hardware
		        if (ret == JOptionPane.CANCEL_OPTION || ret == JOptionPane.CLOSED_OPTION)
		        	return;
		        if (ret == JOptionPane.YES_OPTION)
		        	init_hw = true;
        	}
			// init_hw stays false unless the Yes button was chosen in the second dialog.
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
	        // The casts hold because both spinners use a SpinnerNumberModel built from double
	        // values, so the value is a Double.
	        Double speed = (Double) spSpeed.getValue();
	        Double volume = (Double) spVolume.getValue();
	        // Argument order is volume then speed, the reverse of the reads above.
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
	        // Same values as onPull, sent as a push.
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
			// Column text such as "5" is parsed to 5; the column spinner is always shown.
			Integer col = Integer.valueOf((String) spWellCol.getValue());
			// When the row spinner is hidden for a single-plate table, row 1 is used; the next
			// line does the same for plate 1.
			Integer row = spWellRow.isVisible() ? DataTools.convertLetterToIndex(((String) spWellRow.getValue()).charAt(0)) : 1;
			Integer plate = spWellPlate.isVisible() ? DataTools.convertRomanToArabic((String) spWellPlate.getValue()) : 1;
			Double volume = (Double) spFillSampleVolume.getValue();
			Double speed = (Double) spFillSpeed.getValue();
			// Values are unboxed to primitives for the controller call.
			ctr.fill(this, plate.intValue(), row.intValue(), col.intValue(), volume.doubleValue(), speed.doubleValue());
			//update the settings in the same screen for the recuperate operation.
			try { spWellPlateRec.setValue(spWellPlate.getValue()); } catch (Exception ex) { }
			// Copies the fill selection into the recuperate spinners, so unloading defaults to the
			// same well. Each copy has its own try because a list spinner rejects a value missing
			// from its list, and one rejection must not stop the others.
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
			// Builds the well the same way as onFill, but from the recuperate spinners.
			Integer col = Integer.valueOf((String) spWellColRec.getValue());
			Integer row = spWellRowRec.isVisible() ? DataTools.convertLetterToIndex(((String) spWellRowRec.getValue()).charAt(0)) : 1;
			Integer plate = spWellPlateRec.isVisible() ? DataTools.convertRomanToArabic((String) spWellPlateRec.getValue()) : 1;
	        Double wash_time = (Double) spCleanWashTime.getValue();
	        Double rinse_time = (Double) spCleanRinseTime.getValue();
	        Double dry_time = (Double) spCleanDryTime.getValue();
	        Double speed = (Double) spRecuperateSpeed.getValue();
	        // Passes the times from the clean panel together with the recuperate speed.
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
	        // Wash, rinse and dry times from the clean panel; each may be zero, since the spinners
	        // allow 0.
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
	        // Uses the fill volume spinner and the flow time spinner.
	        Double volume = (Double) spFillSampleVolume.getValue();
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
			// Source and destination wells are built independently; each hidden plate or row falls
			// back to 1.
			Integer col_from = Integer.valueOf((String) spPipetingFromCol.getValue());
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
			// The Integer cast holds because the cycles spinner's model was built with int values
			// (3, 1, 20, 1).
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
	        // The dialog is filled with the controller's current configuration, shown through the
	        // application, and its result is checked right after show returns.
	        scApp.getApplication().show(dlg);
	        //check if the user clicked ok to set and save the new config.
	        if (dlg.getResult() == true) {
	        	// Only an accepted dialog is logged and applied.
	        	ctr.log(this, "Manual change of the configuration", Level.WARNING);
	    		// The look and feel from the new configuration is applied before the configuration
	    		// is handed to the controller.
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
	        	// After the new preferences are set, the viscosity spinner is read back from the
	        	// controller, so it shows the level now in effect.
	        	updateSampelViscositySpinnerValue();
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
			// The chooser starts in the log folder and filters on the log extension.
			JFileChooser chooser = GUITools.newFileChooser(
				ctr.getLogPath(),
				"Log Files (*.log)",
				new String[] { "log" }
        	);
        	int rVal = chooser.showOpenDialog(getComponent());
        	if (rVal == JFileChooser.APPROVE_OPTION) {
        		String filename = chooser.getSelectedFile().getAbsolutePath();
        		frmTable frm = new frmTable();
        		// Loads the chosen log into a new table frame titled with its path, then shows it
        		// as a 600 x 400 child frame.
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
        		// Alarm files are loaded into a table the same way as logs, but through
        		// AlarmManager.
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

    @Action
    public void onOpenScript()
    {
        try
        {
            scControl ctr = getControl();
            // Same three filters as onExecScript, but the file is opened in an editor frame
            // instead of being executed.
            JFileChooser chooser = GUITools.newFileChooser(ctr.getScriptPath(), new GUITools.FileChooserFilter[]{new GUITools.FileChooserFilter("Java (*.java)", new String[]
                    {
                        "java"
                    }), new GUITools.FileChooserFilter("Python Scripts (*.py)", new String[]
                    {
                        "py", "jy", "pyt"
                    }), new GUITools.FileChooserFilter("Scripts files (*.py, *.java)", new String[]
                    {
                        "py", "jy", "pyt", "java"
                    })});

            int rVal = chooser.showOpenDialog(getComponent());
            if (rVal == JFileChooser.APPROVE_OPTION)
            {
                String filename = chooser.getSelectedFile().getAbsolutePath();
                frmEdit frm = new frmEdit();
                // Plain-style (0) monospaced 12-point font, 4-column tabs and an editor width of
                // 2000.
                frm.setFont(new Font("Monospaced", 0, 12));
                frm.setTabSize(4);
                frm.setEditorWidth(2000);
                frm.openFile(filename);
                frm.setSize(600, 400);
                showChildFrame(frm);
            }
        }
        catch (Exception ex)
        {
            onException(ex, false, true);
        }
    }

    @Action
    public void onOpenImage()
    {
        try
        {
            scControl ctr = getControl();
            // A single combined filter for the four image extensions.
            JFileChooser chooser = GUITools.newFileChooser(ctr.getImagePath(), "Image files (*.jpg, *.bmp, *.png, *.tif)", new String[]
                    {
                        "jpg", "bmp", "png", "tif"
                    });
            int rVal = chooser.showOpenDialog(getComponent());
            if (rVal == JFileChooser.APPROVE_OPTION)
            {
                String filename = chooser.getSelectedFile().getAbsolutePath();
                // Each image opens in its own new frame.
                frmImage frm = new frmImage();
                frm.openFile(filename);
                frm.setSize(600, 400);
                showChildFrame(frm);
            }
        }
        catch (Exception ex)
        {
            onException(ex, false, true);
        }
    }

    /**
     * Each device menu action passes its own dialog to onMnuDev; the check item has already
     * toggled when the action runs.
     */
    @Action
    public void onMnuDevSyringe()
    {
        onMnuDev(ddSyringe);
    }

    @Action
    public void onMnuDevValves()
    {
        onMnuDev(ddValves);
    }

    @Action
    public void onMnuDevPumps()
    {
        onMnuDev(ddPumps);
    }

    @Action
    public void onMnuDevFocus()
    {
        onMnuDev(ddFocus);
    }

    @Action
    public void onMnuDevTableX()
    {
        onMnuDev(ddTableX);
    }

    @Action
    public void onMnuDevTableY()
    {
        onMnuDev(ddTableY);
    }

    @Action
    public void onMnuDevTableZ()
    {
        onMnuDev(ddTableZ);
    }

    @Action
    public void onMnuDevPlateTable()
    {
        onMnuDev(ddPlateTable);
    }

    @Action
    public void onMnuDevThermostatSEU()
    {
        onMnuDev(ddThermostatSEU);
    }

    @Action
    public void onMnuDevSpectrometer()
    {
        onMnuDev(ddSpectrometer);
    }

    @Action
    public void onMnuDevThermostatSample()
    {
        onMnuDev(ddThermostatSample);
    }

    @Action
    public void onMnuDevSamplePath()
    {
        onMnuDev(ddSamplePath);
    }

    @Action
    public void onMnuDevCleaningStation()
    {
        onMnuDev(ddCleaningStation);
    }

    @Action
    public void onMnuDevBarcodeReader()
    {
        onMnuDev(ddBarcodeReader);
    }


    /**
     * A ticked item shows the dialog if it is configured, or reports an error and unticks itself.
     * An unticked item hides the dialog.
     */
    private void onMnuDev(DeviceDialog dialog)
    {
        try
        {
            if (dialog.getMenuItem().isSelected())
            {
                if (dialog.isConfigured())
                {
                    // Shown first and then refreshed, so its values are current when the user sees
                    // it.
                    showChildDialog(dialog);
                    dialog.update();
                }
                else
                {
                    GUITools.showMessageBox(getFrame(), "Error", "Device dialog is not configured");
                    // Unticked so the menu item does not claim an open dialog.
                    dialog.getMenuItem().setSelected(false);
                }
            }
            else
            {
                // The dialog is only hidden, so the same instance can be shown again.
                hideChildDialog(dialog);
            }
        }
        catch (Exception ex)
        {
            onException(ex, false, true);
        }
    }


    // ------------------------------------------------------------------------
    // Syringe
    // ------------------------------------------------------------------------
    private boolean mForwardMove = false;

    @Action
    public void onSyringeForward()
    {
        // Started on mouse press through onSyringeForwardPressed; the slider value, 1 to 20, is
        // the speed.
        try
        {
            scControl ctr = getControl();
            double volume_speed = slFlowSpeed.getValue();
            // Set before the command, so onStateChanged keeps this button enabled in MOVING while
            // the user still holds it.
            mForwardMove = true;
            ctr.moveSyringeForward(this, volume_speed);
        }
        catch (Exception ex)
        {
            onException(ex, false, true);
        }
    }

    /**
     * Counterpart of mForwardMove for the backward button.
     */
    private boolean mBackwardMove = false;

    @Action
    public void onSyringeBackward()
    {
        try
        {
            scControl ctr = getControl();
            double volume_speed = slFlowSpeed.getValue();
            mBackwardMove = true;
            ctr.moveSyringeBackward(this, volume_speed);
        }
        catch (Exception ex)
        {
            onException(ex, false, true);
        }
    }


    @Action
    public void onSyringeFlow()
    {
        // Moves forward like onSyringeForward but leaves mForwardMove unset, so onStateChanged
        // does not keep the forward button enabled on its account.
        try
        {
            scControl ctr = getControl();
            double volume_speed = slFlowSpeed.getValue();
            ctr.moveSyringeForward(this, volume_speed);
        }
        catch (Exception ex)
        {
            onException(ex, false, true);
        }
    }



    @Action
    public void onSyringeStop()
    {
        try
        {
            // Clears both direction flags before stopping, so neither button stays enabled just
            // because the state is MOVING.
            scControl ctr = getControl();
            mForwardMove = false;
            mBackwardMove = false;
            ctr.stopSyringeMove(this);
        }
        catch (Exception ex)
        {
            onException(ex, false, true);
        }
    }
    // ------------------------------------------------------------------------
    // End of Syringe
    // ------------------------------------------------------------------------


    @Action
    public void onAccessLevelUser()
    {
        // Drops to User and reruns onStateChanged through updateState, so every state-dependent
        // control reflects the new level.
        try
        {
            mAccessLevel = AccessLevel.User;
            updateState();
        }
        catch (Exception ex)
        {
            onException(ex, false, true);
        }
        // Outside the try, so the radio items are resynchronised even if updateState failed.
        setAccessLevelDisplay();
    }

    @Action
    public void onAccessLevelAdmin()
    {
        try
        {
            // Admin is granted only after a correct password. On a wrong or cancelled entry the
            // level is unchanged, and setAccessLevelDisplay below moves the radio selection back
            // to the current level.
            if (checkAdminPwd())
            {
                mAccessLevel = AccessLevel.Admin;
                updateState();
            }
        }
        catch (Exception ex)
        {
            onException(ex, false, true);
        }
        setAccessLevelDisplay();
    }

    @Action
    public void onCollisionMoveTableDown()
    {
        try
        {
            scControl ctr = getControl();
            // Asks the controller to move the table down after a collision.
            ctr.safeMoveTableDown(this);
        }
        catch (Exception ex)
        {
            onException(ex, false, true);
        }
    }

    private void setAccessLevelDisplay()
    {
        // Sets both radio items from the field, undoing any click that the password check refused.
        rbAccessLevelUser.setSelected(mAccessLevel == AccessLevel.User);
        rbAccessLevelAdmin.setSelected(mAccessLevel == AccessLevel.Admin);
        // Keeps an open inspector in step with the access level: expert access only for Admin.
        if (mInspectorDlg != null && mInspectorDlg.isShowing())
        {
            Inspector.setExpertAccess(mInspectorDlg, mAccessLevel == AccessLevel.Admin);
        }
    }

    /**
     * The inspector dialog last opened, or null before the first one.
     */
    JDialog mInspectorDlg = null;

    @Action
    public void onInspector()
    {
        // Ticking creates a new inspector each time, 400 x 400 and centred on the frame; unticking
        // disposes the current one.
        if (mnuInspector.isSelected())
        {
            // The menu item is passed to the inspector, and Admin level grants expert access.
            mInspectorDlg = Inspector.getInspectorDialog(getFrame(), false, mnuInspector, mAccessLevel == AccessLevel.Admin);
            mInspectorDlg.setSize(400, 400);
            GUITools.centerComponent(getFrame(), mInspectorDlg);
            GUITools.updateLookAndFeel(mInspectorDlg);
            mInspectorDlg.setVisible(true);
        }
        else
        {
            mInspectorDlg.dispose();
        }
    }

    /**
     * Groups the User and Admin radio items, so only one of them is selected at a time.
     */
    private ButtonGroup bgAccessLevel;
    private ButtonGroup bgCleaningValve;
    private ButtonGroup bgSyringeValve;
    private JButton btAbort;
    private JButton btAutoFocus;
    private JButton btAutoSetLight;
    private JButton btCalibrate;
    private JButton btClean;
    private JButton btCollisionMoveTableDown;
    private JButton btDefaultClean;
    private JButton btDetectCapillary;
    private JButton btExecScript;
    private JButton btFill;
    private JButton btFlow1;
    private JButton btForceEnable4;
    private JButton btForceEnable5;
    private JButton btForceEnable6;
    private JButton btLoadSamples;
    private JButton btMix;
    private JButton btPull;
    private JButton btPush;
    private JButton btRecuperate;
    private JButton btRestart;
    private JButton btSampleFill;
    private JButton btSampleFlow;
    private JButton btSampleRecuperate;
    private JButton btStartControl;
    private JButton btStopControl;
    private JButton btStopScript;
    private JButton btSyringeBackward;
    private JButton btSyringeForward;
    private JButton btTransfer;
    /**
     * Its items are "near", "middle" and "far". cbFocusActionPerformed and update convert them
     * with FocusPosition.valueOf, so they must match the enum constant names exactly.
     */
    private JComboBox cbFocus;
    private JLabel jLabel1;
    private JLabel jLabel10;
    private JLabel jLabel11;
    private JLabel jLabel12;
    private JLabel jLabel13;
    private JLabel jLabel14;
    private JLabel jLabel16;
    private JLabel jLabel17;
    private JLabel jLabel18;
    private JLabel jLabel19;
    private JLabel jLabel2;
    private JLabel jLabel20;
    private JLabel jLabel21;
    private JLabel jLabel22;
    private JLabel jLabel23;
    private JLabel jLabel24;
    private JLabel jLabel25;
    private JLabel jLabel26;
    private JLabel jLabel3;
    private JLabel jLabel6;
    private JLabel jLabel7;
    private JLabel jLabel8;
    private JLabel jLabel9;
    private JMenuItem jMenuItem1;
    private JMenuItem jMenuItem2;
    private JMenuItem jMenuItem3;
    private JMenuItem jMenuItem4;
    private JMenuItem jMenuItem5;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JSeparator jSeparator1;
    private JSeparator jSeparator2;
    private JSeparator jSeparator3;
    private JSeparator jSeparator4;
    private JSeparator jSeparator5;
    private JTextArea jTextArea1;
    /**
     * Created in initComponents as ControlledThermostatCompactPanel, so manual commands go through
     * the controller.
     */
    private ThermostatCompactPanel jcpSEU;
    private ThermostatCompactPanel jcpSampleStorage;
    private JLabel lbCirculatorExposure;
    private JLabel lbCirculatorStorage;
    private JLabel lbFlowSpeed;
    private JLabel lbFlowSpeedValue;
    private JLabel lbHardwareStatus;
    private JLabel lbPlatePosition;
    private JLabel lbSampleType;
    private JLabel lbWellColumn;
    private JLabel lbWellColumn1;
    private JLabel lbWellColumnsRec;
    private JPanel mainPanel;
    private JMenuBar menuBar;
    private JMenu mnuAccessLevel;
    private JMenuItem mnuConfig;
    private JMenu mnuDevices;
    private JCheckBoxMenuItem mnuInspector;
    private JMenuItem mnuSaveImageAs;
    private JMenuItem mnuUserPreferences;
    private JPanel pnAdvanced;
    private JScrollPane pnAlarms;
    private JPanel pnCalibration;
    private JPanel pnClean;
    private JPanel pnCollision;
    private JPanel pnCommands;
    private JPanel pnControl;
    private JPanel pnDown;
    private scPnPlateView pnFluidTankAlarms;
    private JPanel pnFluidTanks;
    private JPanel pnFluidTanksHistory;
    private JPanel pnLeft;
    private JPanel pnLoadSample;
    private JScrollPane pnLogs;
    private JPanel pnMixing;
    private JPanel pnPermCmdBar;
    private JPanel pnPipetting;
    private JPanel pnPlates;
    private JPanel pnSampleManipulation;
    private JPanel pnSampleType;
    private JPanel pnSamples;
    private JPanel pnScripts;
    private JSplitPane pnSplit;
    private JPanel pnSyringeControls;
    private JPanel pnSyringeMove;
    private JPanel pnTablePosition;
    private JPanel pnTemperature;
    private JPanel pnTemperatureSEU;
    private JPanel pnTemperatureSample;
    private JPanel pnTools;
    private JPanel pnTop;
    private JPanel pnUnloadSample;
    private JPanel pnUp;
    private JRadioButtonMenuItem rbAccessLevelAdmin;
    private JRadioButtonMenuItem rbAccessLevelUser;
    /**
     * Syringe speed slider, 1 to 20 in steps of 1, starting at 5.
     */
    private JSlider slFlowSpeed;
    private JSpinner spSampleFlowTime;
    private JSpinner spSampleVolume;
    private JPanel statusPanel;
    private JTable tbAlarms;
    private JTable tbLogs;
    private JTabbedPane tpTab;
    /**
     * Read-only readouts that updateTemperatureViewers fills with one decimal.
     */
    private JTextField txtExposureTemperatureReadout;
    /**
     * Read-only; update copies the controller's remote host into it when it changes.
     */
    private JTextField txtRemoteHost;
    private JTextField txtScriptTime;
    private JTextField txtStorageTemperatureReadout;

    private void initComponents() {

        // All components are created first, so the layout code below can refer to any of them.
        mainPanel = new JPanel();
        pnLeft = new JPanel();
        pnMonitoring = new JPanel();
        dipFluidTanks = new DigitalInputPanel();
        dipVacuum = new DigitalInputPanel();
        pnTemperatureSample = new JPanel();
        lbCirculatorStorage = new JLabel();
        txtStorageTemperatureReadout = new JTextField();
        pnTemperatureSEU = new JPanel();
        lbCirculatorExposure = new JLabel();
        txtExposureTemperatureReadout = new JTextField();
        pnHardwareStatus = new JPanel();
        lbHardwareStatus = new JLabel();
        pnPlates = new JPanel();
        btScanSamples = new JButton();
        btLoadSamples = new JButton();
        dipCoverOpen = new DigitalInputPanel();
        pnSampleType = new JPanel();
        lbSampleType = new JLabel();
        pnTablePosition = new JPanel();
        lbPlatePosition = new JLabel();
        pnTop = new JPanel();
        pnSplit = new JSplitPane();
        pnDown = new JPanel();
        pnPermCmdBar = new JPanel();
        lbFlowSpeed = new JLabel();
        pnSyringeControls = new JPanel();
        btSyringeForward = new JButton();
        btSyringeBackward = new JButton();
        btSyringeFixedLiquidPosition = new JToggleButton();
        btAbort = new JButton();
        btRestart = new JButton();
        slFlowSpeed = new JSlider();
        lbFlowSpeedValue = new JLabel();
        tpTab = new JTabbedPane();
        pnSamples = new JPanel();
        pnPlate1 = new scPnPlateView();
        pnNotDetected1 = new JPanel();
        jLabel21 = new JLabel();
        btForceEnable4 = new JButton();
        pnPlate2 = new scPnPlateView();
        pnNotDetected2 = new JPanel();
        jLabel23 = new JLabel();
        btForceEnable5 = new JButton();
        pnPlate3 = new scPnPlateView();
        pnNotDetected3 = new JPanel();
        jLabel24 = new JLabel();
        btForceEnable6 = new JButton();
        pnSampleManipulation = new JPanel();
        btDefaultClean = new JButton();
        jLabel19 = new JLabel();
        jLabel20 = new JLabel();
        spSampleVolume = new JSpinner();
        spSampleViscosity = new JSpinner();
        btSampleFill = new JButton();
        btSampleRecuperate = new JButton();
        btSampleFlow = new JButton();
        spSampleFlowTime = new JSpinner();
        pnCommands = new JPanel();
        pnLoadSample = new JPanel();
        btFill = new JButton();
        jLabel16 = new JLabel();
        spFillSampleVolume = new JSpinner();
        jLabel8 = new JLabel();
        spFillSpeed = new JSpinner();
        spWellPlate = new JSpinner();
        lbWellPlate = new JLabel();
        spWellRow = new JSpinner();
        spWellCol = new JSpinner();
        lbWellRow = new JLabel();
        lbWellColumn = new JLabel();
        pnClean = new JPanel();
        spCleanWashTime = new JSpinner();
        spCleanRinseTime = new JSpinner();
        spCleanDryTime = new JSpinner();
        jLabel11 = new JLabel();
        jLabel17 = new JLabel();
        jLabel12 = new JLabel();
        btClean = new JButton();
        jLabel22 = new JLabel();
        btFlow1 = new JButton();
        spFlowTime = new JSpinner();
        pnPipetting = new JPanel();
        btTransfer = new JButton();
        jLabel18 = new JLabel();
        spPipetingVolume = new JSpinner();
        spPipetingFromRow = new JSpinner();
        jLabel9 = new JLabel();
        spPipetingToPlate = new JSpinner();
        spPipetingToRow = new JSpinner();
        spPipetingFromPlate = new JSpinner();
        spPipetingFromCol = new JSpinner();
        jLabel14 = new JLabel();
        spPipetingToCol = new JSpinner();
        pnUnloadSample = new JPanel();
        jLabel13 = new JLabel();
        spRecuperateSpeed = new JSpinner();
        spWellPlateRec = new JSpinner();
        lbWellPlateRec = new JLabel();
        spWellRowRec = new JSpinner();
        spWellColRec = new JSpinner();
        lbWellRowRec = new JLabel();
        lbWellColumnsRec = new JLabel();
        btRecuperate = new JButton();
        pnMixing = new JPanel();
        btMix = new JButton();
        jLabel25 = new JLabel();
        spMixCycles = new JSpinner();
        lbMixWellPlate = new JLabel();
        spMixWellPlate = new JSpinner();
        lbMixWellRow = new JLabel();
        spMixWellRow = new JSpinner();
        lbWellColumn1 = new JLabel();
        spMixWellCol = new JSpinner();
        jLabel26 = new JLabel();
        spMixVolume = new JSpinner();
        pnTemperature = new JPanel();
        // Both compact thermostat panels are created as the controlled subclass declared in this
        // class.
        jcpSampleStorage = new ControlledThermostatCompactPanel();
        jcpSEU = new ControlledThermostatCompactPanel();
        pnTimeChart = new JPanel();
        tcTemperature = new TimeChart();
        pnFluidTanks = new JPanel();
        pnFluidTankAlarms = new scPnPlateView();
        dipWaterLevel = new DigitalInputPanel();
        dipDetergentLevel = new DigitalInputPanel();
        dipWasteLevel = new DigitalInputPanel();
        pnFluidTanksHistory = new JPanel();
        tcFluidLevel = new TimeChart();
        pnLogs = new JScrollPane();
        tbLogs = new JTable();
        pnAlarms = new JScrollPane();
        tbAlarms = new JTable();
        pnAdvanced = new JPanel();
        pnScripts = new JPanel();
        btExecScript = new JButton();
        btStopScript = new JButton();
        txtScriptTime = new JTextField();
        jLabel6 = new JLabel();
        pnControl = new JPanel();
        btStartControl = new JButton();
        btStopControl = new JButton();
        txtRemoteHost = new JTextField();
        jLabel7 = new JLabel();
        pnCalibration = new JPanel();
        btCalibrate = new JButton();
        btDetectCapillary = new JButton();
        btAutoFocus = new JButton();
        btAutoSetLight = new JButton();
        btNeedleScan = new JButton();
        pnSyringeMove = new JPanel();
        btPush = new JButton();
        btPull = new JButton();
        jLabel1 = new JLabel();
        spVolume = new JSpinner();
        jLabel2 = new JLabel();
        spSpeed = new JSpinner();
        pnTools = new JPanel();
        // Generic combo box; its model is set to the three focus names further down.
        cbFocus = new JComboBox<>();
        slLight = new JSlider();
        jLabel3 = new JLabel();
        jLabel10 = new JLabel();
        btScanSupports = new JButton();
        btScanPlates = new JButton();
        pnCollision = new JPanel();
        jScrollPane1 = new JScrollPane();
        jTextArea1 = new JTextArea();
        btCollisionMoveTableDown = new JButton();
        pnUp = new JPanel();
        jScrollPane2 = new JScrollPane();
        ivSample = new ImageViewer();
        menuBar = new JMenuBar();
        JMenu fileMenu = new JMenu();
        jMenuItem2 = new JMenuItem();
        jMenuItem3 = new JMenuItem();
        jMenuItem1 = new JMenuItem();
        jMenuItem5 = new JMenuItem();
        jSeparator3 = new JSeparator();
        mnuSaveImageAs = new JMenuItem();
        jMenuItem4 = new JMenuItem();
        jSeparator1 = new JSeparator();
        mnuAccessLevel = new JMenu();
        rbAccessLevelUser = new JRadioButtonMenuItem();
        rbAccessLevelAdmin = new JRadioButtonMenuItem();
        mnuUserPreferences = new JMenuItem();
        mnuConfig = new JMenuItem();
        jSeparator2 = new JSeparator();
        JMenuItem mnuExit = new JMenuItem();
        mnuDevices = new JMenu();
        mnuDevSyringe = new JCheckBoxMenuItem();
        mnuDevValves = new JCheckBoxMenuItem();
        mnuDevPumps = new JCheckBoxMenuItem();
        mnuDevFocus = new JCheckBoxMenuItem();
        mnuDevTableX = new JCheckBoxMenuItem();
        mnuDevTableY = new JCheckBoxMenuItem();
        mnuDevTableZ = new JCheckBoxMenuItem();
        mnuDevThermostatSEU = new JCheckBoxMenuItem();
        mnuDevThermostatSample = new JCheckBoxMenuItem();
        mnuDevBarcodeReader = new JCheckBoxMenuItem();
        mnuDevSpectrometer = new JCheckBoxMenuItem();
        jSeparator5 = new JSeparator();
        mnuDevPlateTable = new JCheckBoxMenuItem();
        mnuDevSamplePath = new JCheckBoxMenuItem();
        mnuDevCleaningStation = new JCheckBoxMenuItem();
        JMenu helpMenu = new JMenu();
        mnuInspector = new JCheckBoxMenuItem();
        jSeparator4 = new JSeparator();
        JMenuItem aboutMenuItem = new JMenuItem();
        statusPanel = new JPanel();
        JSeparator statusPanelSeparator = new JSeparator();
        statusMessageLabel = new JLabel();
        statusAnimationLabel = new JLabel();
        progressBar = new JProgressBar();
        bgSyringeValve = new ButtonGroup();
        bgCleaningValve = new ButtonGroup();
        bgAccessLevel = new ButtonGroup();

        mainPanel.setName("mainPanel"); // NOI18N
        // The left column and the right-hand area are laid out side by side.
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.LINE_AXIS));

        // The left column's width is capped, so extra window width goes to the right-hand area.
        pnLeft.setMaximumSize(new Dimension(185, 32767));
        pnLeft.setName("pnLeft"); // NOI18N
        pnLeft.setPreferredSize(new Dimension(190, 631));

        // Resource map for this class. The keys below combine a component name and a property,
        // such as "pnMonitoring.border.title".
        ResourceMap resourceMap = Application.getInstance(scApp.class).getContext().getResourceMap(scView.class);
        pnMonitoring.setBorder(BorderFactory.createTitledBorder(resourceMap.getString("pnMonitoring.border.title"))); // NOI18N
        pnMonitoring.setMaximumSize(new Dimension(200, 32767));
        pnMonitoring.setMinimumSize(new java.awt.Dimension(170, 0));
        pnMonitoring.setName("pnMonitoring"); // NOI18N
        pnMonitoring.setPreferredSize(new java.awt.Dimension(170, 364));

        dipFluidTanks.setName("dipFluidTanks"); // NOI18N

        dipVacuum.setName("dipVacuum"); // NOI18N

        pnTemperatureSample.setBorder(BorderFactory.createTitledBorder(resourceMap.getString("pnTemperatureSample.border.title"))); // NOI18N
        pnTemperatureSample.setName("pnTemperatureSample"); // NOI18N

        // Initial icon; updateTemperatureViewers replaces it with an indicator light once a status
        // is known.
        lbCirculatorStorage.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/renveno/resources/ViewerNone.png"))); // NOI18N
        lbCirculatorStorage.setText(resourceMap.getString("lbCirculatorStorage.text")); // NOI18N
        lbCirculatorStorage.setIconTextGap(8);
        lbCirculatorStorage.setName("lbCirculatorStorage"); // NOI18N

        // Display only; updateTemperatureViewers writes the text.
        txtStorageTemperatureReadout.setEditable(false);
        txtStorageTemperatureReadout.setHorizontalAlignment(SwingConstants.TRAILING);
        txtStorageTemperatureReadout.setText(resourceMap.getString("txtStorageTemperatureReadout.text")); // NOI18N
        txtStorageTemperatureReadout.setName("txtStorageTemperatureReadout"); // NOI18N

        GroupLayout pnTemperatureSampleLayout = new GroupLayout(pnTemperatureSample);
        pnTemperatureSample.setLayout(pnTemperatureSampleLayout);
        // The status label stretches while the readout keeps a fixed width of 40.
        pnTemperatureSampleLayout.setHorizontalGroup(
                pnTemperatureSampleLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(GroupLayout.TRAILING, pnTemperatureSampleLayout.createSequentialGroup()
                                .addContainerGap()
                                .add(lbCirculatorStorage, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .add(txtStorageTemperatureReadout, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE)
                                .add(4, 4, 4))
        );
        pnTemperatureSampleLayout.setVerticalGroup(
                pnTemperatureSampleLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(pnTemperatureSampleLayout.createParallelGroup(GroupLayout.BASELINE)
                                .add(lbCirculatorStorage, GroupLayout.DEFAULT_SIZE, 20, Short.MAX_VALUE)
                                .add(txtStorageTemperatureReadout, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        );

        pnTemperatureSEU.setBorder(BorderFactory.createTitledBorder(resourceMap.getString("pnTemperatureSEU.border.title"))); // NOI18N
        pnTemperatureSEU.setName("pnTemperatureSEU"); // NOI18N

        lbCirculatorExposure.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/renveno/resources/ViewerNone.png"))); // NOI18N
        lbCirculatorExposure.setText(resourceMap.getString("lbCirculatorExposure.text")); // NOI18N
        lbCirculatorExposure.setIconTextGap(8);
        lbCirculatorExposure.setName("lbCirculatorExposure"); // NOI18N

        txtExposureTemperatureReadout.setEditable(false);
        txtExposureTemperatureReadout.setHorizontalAlignment(SwingConstants.TRAILING);
        txtExposureTemperatureReadout.setName("txtExposureTemperatureReadout"); // NOI18N

        GroupLayout pnTemperatureSEULayout = new GroupLayout(pnTemperatureSEU);
        pnTemperatureSEU.setLayout(pnTemperatureSEULayout);
        pnTemperatureSEULayout.setHorizontalGroup(
                pnTemperatureSEULayout.createParallelGroup(GroupLayout.LEADING)
                        .add(GroupLayout.TRAILING, pnTemperatureSEULayout.createSequentialGroup()
                                .addContainerGap()
                                .add(lbCirculatorExposure, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .add(txtExposureTemperatureReadout, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE)
                                .add(4, 4, 4))
        );
        pnTemperatureSEULayout.setVerticalGroup(
                pnTemperatureSEULayout.createParallelGroup(GroupLayout.LEADING)
                        .add(pnTemperatureSEULayout.createParallelGroup(GroupLayout.BASELINE)
                                .add(lbCirculatorExposure, GroupLayout.DEFAULT_SIZE, 20, Short.MAX_VALUE)
                                .add(txtExposureTemperatureReadout, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        );

        pnHardwareStatus.setBorder(BorderFactory.createTitledBorder(resourceMap.getString("pnHardwareStatus.border.title"))); // NOI18N
        pnHardwareStatus.setName("pnHardwareStatus"); // NOI18N

        lbHardwareStatus.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/renveno/resources/ViewerNone.png"))); // NOI18N
        // Initial text. updateHardwareStatus starts with a null former status, so its first call
        // always rewrites this label.
        lbHardwareStatus.setText("Unknown");
        lbHardwareStatus.setIconTextGap(8);
        lbHardwareStatus.setName("lbHardwareStatus"); // NOI18N

        GroupLayout pnHardwareStatusLayout = new GroupLayout(pnHardwareStatus);
        pnHardwareStatus.setLayout(pnHardwareStatusLayout);
        pnHardwareStatusLayout.setHorizontalGroup(
                pnHardwareStatusLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(pnHardwareStatusLayout.createSequentialGroup()
                                .addContainerGap()
                                .add(lbHardwareStatus, GroupLayout.DEFAULT_SIZE, 110, Short.MAX_VALUE)
                                .addContainerGap())
        );
        pnHardwareStatusLayout.setVerticalGroup(
                pnHardwareStatusLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(lbHardwareStatus, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );

        GroupLayout pnMonitoringLayout = new GroupLayout(pnMonitoring);
        pnMonitoring.setLayout(pnMonitoringLayout);
        pnMonitoringLayout.setHorizontalGroup(
                pnMonitoringLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(pnMonitoringLayout.createSequentialGroup()
                                .addContainerGap()
                                .add(pnMonitoringLayout.createParallelGroup(GroupLayout.LEADING)
                                        .add(pnTemperatureSEU, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .add(pnTemperatureSample, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .add(dipFluidTanks, GroupLayout.DEFAULT_SIZE, 146, Short.MAX_VALUE)
                                        .add(dipVacuum, GroupLayout.DEFAULT_SIZE, 146, Short.MAX_VALUE)
                                        .add(pnHardwareStatus, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                .addContainerGap())
        );
        // Top-to-bottom order: hardware status, vacuum, fluid tanks, storage temperature, exposure
        // temperature. The fluid tanks slot is the one that initializeFluidTanksViewers swaps.
        pnMonitoringLayout.setVerticalGroup(
                pnMonitoringLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(pnMonitoringLayout.createSequentialGroup()
                                .add(pnHardwareStatus, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(dipVacuum, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(dipFluidTanks, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(pnTemperatureSample, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(pnTemperatureSEU, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addContainerGap())
        );

        pnPlates.setBorder(BorderFactory.createTitledBorder(resourceMap.getString("pnPlates.border.title"))); // NOI18N
        pnPlates.setName("pnPlates"); // NOI18N

        // Actions are looked up by the names of this class's @Action methods; a name with no
        // matching entry gives a null action.
        ActionMap actionMap = Application.getInstance(scApp.class).getContext().getActionMap(scView.class, this);
        // setAction comes before setText, so the resource text replaces whatever text the action
        // supplied.
        btScanSamples.setAction(actionMap.get("onScanSamples")); // NOI18N
        btScanSamples.setText(resourceMap.getString("btScanSamples.text")); // NOI18N
        btScanSamples.setName("btScanSamples"); // NOI18N

        btLoadSamples.setAction(actionMap.get("onLoadSamples")); // NOI18N
        btLoadSamples.setText(resourceMap.getString("btLoadSamples.text")); // NOI18N
        btLoadSamples.setName("btLoadSamples"); // NOI18N

        dipCoverOpen.setName("dipCoverOpen"); // NOI18N

        pnSampleType.setBorder(BorderFactory.createTitledBorder(resourceMap.getString("pnSampleType.border.title"))); // NOI18N
        pnSampleType.setName("pnSampleType"); // NOI18N

        lbSampleType.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/renveno/resources/ViewerNone.png"))); // NOI18N
        // Initial text; updateSampleTypeIcon replaces the text and icon once the controller
        // reports a sample type.
        lbSampleType.setText("Green");
        lbSampleType.setIconTextGap(8);
        lbSampleType.setName("lbSampleType"); // NOI18N

        GroupLayout pnSampleTypeLayout = new GroupLayout(pnSampleType);
        pnSampleType.setLayout(pnSampleTypeLayout);
        pnSampleTypeLayout.setHorizontalGroup(
                pnSampleTypeLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(pnSampleTypeLayout.createSequentialGroup()
                                .addContainerGap()
                                .add(lbSampleType, GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
                                .addContainerGap())
        );
        pnSampleTypeLayout.setVerticalGroup(
                pnSampleTypeLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(lbSampleType, GroupLayout.DEFAULT_SIZE, 20, Short.MAX_VALUE)
        );

        pnTablePosition.setBorder(BorderFactory.createTitledBorder(resourceMap.getString("pnTablePosition.border.title"))); // NOI18N
        pnTablePosition.setName("pnTablePosition"); // NOI18N

        lbPlatePosition.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/renveno/resources/ViewerNone.png"))); // NOI18N
        // Stays as set while the table position is empty, because updatePlatePosition starts with
        // an empty former position and returns early when nothing changed.
        lbPlatePosition.setText("Unknown");
        lbPlatePosition.setIconTextGap(8);
        lbPlatePosition.setName("lbPlatePosition"); // NOI18N

        GroupLayout pnTablePositionLayout = new GroupLayout(pnTablePosition);
        pnTablePosition.setLayout(pnTablePositionLayout);
        pnTablePositionLayout.setHorizontalGroup(
                pnTablePositionLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(pnTablePositionLayout.createSequentialGroup()
                                .addContainerGap()
                                .add(lbPlatePosition, GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
                                .addContainerGap())
        );
        pnTablePositionLayout.setVerticalGroup(
                pnTablePositionLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(lbPlatePosition, GroupLayout.DEFAULT_SIZE, 20, Short.MAX_VALUE)
        );

        GroupLayout pnPlatesLayout = new GroupLayout(pnPlates);
        pnPlates.setLayout(pnPlatesLayout);
        pnPlatesLayout.setHorizontalGroup(
                pnPlatesLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(pnPlatesLayout.createSequentialGroup()
                                .addContainerGap()
                                .add(pnPlatesLayout.createParallelGroup(GroupLayout.LEADING)
                                        .add(4, dipCoverOpen, GroupLayout.DEFAULT_SIZE, 136, Short.MAX_VALUE)
                                        .add(4, pnSampleType, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .add(4, btScanSamples, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE)
                                        .add(4, btLoadSamples, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE)
                                        .add(pnTablePosition, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                .addContainerGap())
        );
        // Top to bottom: load button, scan button, table position, cover indicator and sample
        // type, with the remaining space at the bottom.
        pnPlatesLayout.setVerticalGroup(
                pnPlatesLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(pnPlatesLayout.createSequentialGroup()
                                .addContainerGap()
                                .add(btLoadSamples)
                                .addPreferredGap(LayoutStyle.UNRELATED)
                                .add(btScanSamples)
                                .addPreferredGap(LayoutStyle.UNRELATED)
                                .add(pnTablePosition, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(dipCoverOpen, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(pnSampleType, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        GroupLayout pnLeftLayout = new GroupLayout(pnLeft);
        pnLeft.setLayout(pnLeftLayout);
        pnLeftLayout.setHorizontalGroup(
                pnLeftLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(pnMonitoring, GroupLayout.DEFAULT_SIZE, 172, Short.MAX_VALUE)
                        .add(pnPlates, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        // The monitoring box keeps a fixed 364-pixel height, and the plates box takes the rest.
        pnLeftLayout.setVerticalGroup(
                pnLeftLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(pnLeftLayout.createSequentialGroup()
                                .add(pnMonitoring, GroupLayout.PREFERRED_SIZE, 364, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.UNRELATED)
                                .add(pnPlates, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        mainPanel.add(pnLeft);

        pnTop.setName("pnTop"); // NOI18N
        pnTop.setPreferredSize(new Dimension(730, 631));

        // Vertical split at 310 pixels. A resize weight of 1.0 gives all extra height to the top
        // component, the image viewer.
        pnSplit.setDividerLocation(310);
        pnSplit.setOrientation(JSplitPane.VERTICAL_SPLIT);
        pnSplit.setResizeWeight(1.0);
        pnSplit.setName("pnSplit"); // NOI18N

        pnDown.setName("pnDown"); // NOI18N
        pnDown.setPreferredSize(new Dimension(400, 100));

        pnPermCmdBar.setBorder(BorderFactory.createTitledBorder(""));
        pnPermCmdBar.setName("pnPermCmdBar"); // NOI18N

        lbFlowSpeed.setHorizontalAlignment(SwingConstants.LEFT);
        lbFlowSpeed.setText(resourceMap.getString("lbFlowSpeed.text")); // NOI18N
        lbFlowSpeed.setName("lbFlowSpeed"); // NOI18N

        pnSyringeControls.setName("pnSyringeControls"); // NOI18N

        btSyringeForward.setText(resourceMap.getString("btSyringeForward.text")); // NOI18N
        btSyringeForward.setToolTipText(resourceMap.getString("btSyringeForward.toolTipText")); // NOI18N
        btSyringeForward.setName("btSyringeForward"); // NOI18N
        // Pressing starts the forward move and releasing stops it, so the syringe moves only while
        // the button is held.
        btSyringeForward.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent evt) {
                onSyringeForwardPressed(evt);
            }

            public void mouseReleased(java.awt.event.MouseEvent evt) {
                onSyringeForwardReleased(evt);
            }
        });
        // Stops a move when focus is lost to another window; see onSyringeForwardFocusLost.
        btSyringeForward.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusLost(java.awt.event.FocusEvent evt) {
                onSyringeForwardFocusLost(evt);
            }
        });

        btSyringeBackward.setText(resourceMap.getString("btSyringeBackward.text")); // NOI18N
        btSyringeBackward.setToolTipText(resourceMap.getString("btSyringeBackward.toolTipText")); // NOI18N
        btSyringeBackward.setName("btSyringeBackward"); // NOI18N
        // Same press-and-release wiring for the backward direction.
        btSyringeBackward.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent evt) {
                onSyringeBackwardPressed(evt);
            }

            public void mouseReleased(java.awt.event.MouseEvent evt) {
                onSyringeBackwardReleased(evt);
            }
        });
        btSyringeBackward.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusLost(java.awt.event.FocusEvent evt) {
                onSyringeBackwardFocusLost(evt);
            }
        });

        // The toggle runs onRegulateLiquidPosition each time it is clicked.
        btSyringeFixedLiquidPosition.setAction(actionMap.get("onRegulateLiquidPosition")); // NOI18N
        btSyringeFixedLiquidPosition.setText(resourceMap.getString("btSyringeFixedLiquidPosition.text")); // NOI18N
        btSyringeFixedLiquidPosition.setToolTipText(resourceMap.getString("btSyringeFixedLiquidPosition.toolTipText")); // NOI18N
        btSyringeFixedLiquidPosition.setName("btSyringeFixedLiquidPosition"); // NOI18N

        GroupLayout pnSyringeControlsLayout = new GroupLayout(pnSyringeControls);
        pnSyringeControls.setLayout(pnSyringeControlsLayout);
        pnSyringeControlsLayout.setHorizontalGroup(
                pnSyringeControlsLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(pnSyringeControlsLayout.createSequentialGroup()
                                .add(btSyringeBackward)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(btSyringeFixedLiquidPosition, GroupLayout.PREFERRED_SIZE, 52, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(btSyringeForward))
        );

        // The three syringe buttons share one width.
        pnSyringeControlsLayout.linkSize(new Component[]{btSyringeBackward, btSyringeFixedLiquidPosition, btSyringeForward}, GroupLayout.HORIZONTAL);

        pnSyringeControlsLayout.setVerticalGroup(
                pnSyringeControlsLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(pnSyringeControlsLayout.createParallelGroup(GroupLayout.BASELINE)
                                .add(btSyringeBackward)
                                .add(btSyringeForward)
                                .add(btSyringeFixedLiquidPosition))
        );

        btAbort.setAction(actionMap.get("onAbort")); // NOI18N
        btAbort.setText(resourceMap.getString("btAbort.text")); // NOI18N
        btAbort.setToolTipText(resourceMap.getString("btAbort.toolTipText")); // NOI18N
        btAbort.setName("btAbort"); // NOI18N

        btRestart.setAction(actionMap.get("onRestart")); // NOI18N
        btRestart.setText(resourceMap.getString("btRestart.text")); // NOI18N
        btRestart.setToolTipText(resourceMap.getString("btRestart.toolTipText")); // NOI18N
        btRestart.setName("btRestart"); // NOI18N
        // Records the Ctrl key on press, before the button's action fires.
        btRestart.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent evt) {
                btRestartMousePressed(evt);
            }
        });

        // Range 1 to 20, snapping to whole steps and starting at 5.
        slFlowSpeed.setMajorTickSpacing(1);
        slFlowSpeed.setMaximum(20);
        slFlowSpeed.setMinimum(1);
        slFlowSpeed.setMinorTickSpacing(1);
        slFlowSpeed.setSnapToTicks(true);
        slFlowSpeed.setToolTipText(resourceMap.getString("slFlowSpeed.toolTipText")); // NOI18N
        slFlowSpeed.setValue(5);
        slFlowSpeed.setName("slFlowSpeed"); // NOI18N
        // Keeps the numeric label next to the slider equal to its value.
        slFlowSpeed.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                slFlowSpeedStateChanged(evt);
            }
        });

        lbFlowSpeedValue.setText(resourceMap.getString("lbFlowSpeedValue.text")); // NOI18N
        lbFlowSpeedValue.setName("lbFlowSpeedValue"); // NOI18N

        GroupLayout pnPermCmdBarLayout = new GroupLayout(pnPermCmdBar);
        pnPermCmdBar.setLayout(pnPermCmdBarLayout);
        pnPermCmdBarLayout.setHorizontalGroup(
                pnPermCmdBarLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(pnPermCmdBarLayout.createSequentialGroup()
                                .addContainerGap()
                                .add(btRestart)
                                .addPreferredGap(LayoutStyle.RELATED, 116, Short.MAX_VALUE)
                                .add(pnSyringeControls, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.UNRELATED)
                                .add(lbFlowSpeed)
                                .add(2, 2, 2)
                                .add(lbFlowSpeedValue, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(slFlowSpeed, GroupLayout.PREFERRED_SIZE, 82, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.RELATED, 101, Short.MAX_VALUE)
                                .add(btAbort)
                                .addContainerGap())
        );
        // Restart and abort buttons share one width.
        pnPermCmdBarLayout.linkSize(new Component[]{btAbort, btRestart}, GroupLayout.HORIZONTAL);

        pnPermCmdBarLayout.setVerticalGroup(
                pnPermCmdBarLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(4, btRestart, GroupLayout.DEFAULT_SIZE, 25, Short.MAX_VALUE)
                        .add(4, pnSyringeControls, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .add(4, lbFlowSpeed, GroupLayout.PREFERRED_SIZE, 18, GroupLayout.PREFERRED_SIZE)
                        .add(4, lbFlowSpeedValue)
                        .add(4, slFlowSpeed, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .add(4, btAbort, GroupLayout.DEFAULT_SIZE, 25, Short.MAX_VALUE)
        );

        tpTab.setName("tpTab"); // NOI18N
        tpTab.setOpaque(true);
        tpTab.setPreferredSize(new Dimension(715, 257));

        pnSamples.setName("pnSamples"); // NOI18N

        pnPlate1.setBorder(BorderFactory.createTitledBorder(resourceMap.getString("pnPlate1.border.title"))); // NOI18N
        pnPlate1.setName("pnPlate1"); // NOI18N
        // Plate index 0; pnPlate2 and pnPlate3 get 1 and 2, matching their positions in
        // mPlatePanels.
        pnPlate1.setPlateIndex(0);
        pnPlate1.setPreferredSize(new Dimension(180, 215));

        pnNotDetected1.setName("pnNotDetected1"); // NOI18N

        jLabel21.setFont(resourceMap.getFont("jLabel21.font")); // NOI18N
        jLabel21.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel21.setText(resourceMap.getString("jLabel21.text")); // NOI18N
        jLabel21.setName("jLabel21"); // NOI18N

        // The names are offset: btForceEnable4, 5 and 6 run onForceEnable1, 2 and 3, which
        // force-enable plates 0, 1 and 2.
        btForceEnable4.setAction(actionMap.get("onForceEnable1")); // NOI18N
        btForceEnable4.setText(resourceMap.getString("btForceEnable4.text")); // NOI18N
        btForceEnable4.setName("btForceEnable4"); // NOI18N

        GroupLayout pnNotDetected1Layout = new GroupLayout(pnNotDetected1);
        pnNotDetected1.setLayout(pnNotDetected1Layout);
        pnNotDetected1Layout.setHorizontalGroup(
                pnNotDetected1Layout.createParallelGroup(GroupLayout.LEADING)
                        .add(pnNotDetected1Layout.createSequentialGroup()
                                .addContainerGap()
                                .add(pnNotDetected1Layout.createParallelGroup(GroupLayout.CENTER)
                                        .add(btForceEnable4)
                                        .add(jLabel21, GroupLayout.DEFAULT_SIZE, 121, Short.MAX_VALUE))
                                .addContainerGap())
        );
        pnNotDetected1Layout.setVerticalGroup(
                pnNotDetected1Layout.createParallelGroup(GroupLayout.LEADING)
                        .add(pnNotDetected1Layout.createSequentialGroup()
                                .addContainerGap(40, Short.MAX_VALUE)
                                .add(jLabel21)
                                .addPreferredGap(LayoutStyle.RELATED, 45, Short.MAX_VALUE)
                                .add(btForceEnable4)
                                .addContainerGap(51, Short.MAX_VALUE))
        );

        GroupLayout pnPlate1Layout = new GroupLayout(pnPlate1);
        pnPlate1.setLayout(pnPlate1Layout);
        pnPlate1Layout.setHorizontalGroup(
                pnPlate1Layout.createParallelGroup(GroupLayout.LEADING)
                        .add(pnPlate1Layout.createSequentialGroup()
                                .addContainerGap()
                                .add(pnNotDetected1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addContainerGap())
        );
        // The not-detected panel fills the plate view; updatePlatePanels hides the wells while it
        // is visible.
        pnPlate1Layout.setVerticalGroup(
                pnPlate1Layout.createParallelGroup(GroupLayout.LEADING)
                        .add(pnPlate1Layout.createSequentialGroup()
                                .add(pnNotDetected1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addContainerGap())
        );

        pnPlate2.setBorder(BorderFactory.createTitledBorder(resourceMap.getString("pnPlate2.border.title"))); // NOI18N
        pnPlate2.setName("pnPlate2"); // NOI18N
        pnPlate2.setPlateIndex(1);
        pnPlate2.setPreferredSize(new Dimension(180, 215));

        pnNotDetected2.setName("pnNotDetected2"); // NOI18N

        jLabel23.setFont(resourceMap.getFont("jLabel23.font")); // NOI18N
        jLabel23.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel23.setText(resourceMap.getString("jLabel23.text")); // NOI18N
        jLabel23.setName("jLabel23"); // NOI18N

        btForceEnable5.setAction(actionMap.get("onForceEnable2")); // NOI18N
        btForceEnable5.setText(resourceMap.getString("btForceEnable5.text")); // NOI18N
        btForceEnable5.setName("btForceEnable5"); // NOI18N

        GroupLayout pnNotDetected2Layout = new GroupLayout(pnNotDetected2);
        pnNotDetected2.setLayout(pnNotDetected2Layout);
        pnNotDetected2Layout.setHorizontalGroup(
                pnNotDetected2Layout.createParallelGroup(GroupLayout.LEADING)
                        .add(pnNotDetected2Layout.createSequentialGroup()
                                .addContainerGap()
                                .add(pnNotDetected2Layout.createParallelGroup(GroupLayout.CENTER)
                                        .add(btForceEnable5)
                                        .add(jLabel23, GroupLayout.DEFAULT_SIZE, 122, Short.MAX_VALUE))
                                .addContainerGap())
        );
        pnNotDetected2Layout.setVerticalGroup(
                pnNotDetected2Layout.createParallelGroup(GroupLayout.LEADING)
                        .add(pnNotDetected2Layout.createSequentialGroup()
                                .addContainerGap(40, Short.MAX_VALUE)
                                .add(jLabel23)
                                .addPreferredGap(LayoutStyle.RELATED, 45, Short.MAX_VALUE)
                                .add(btForceEnable5)
                                .addContainerGap(50, Short.MAX_VALUE))
        );

        GroupLayout pnPlate2Layout = new GroupLayout(pnPlate2);
        pnPlate2.setLayout(pnPlate2Layout);
        pnPlate2Layout.setHorizontalGroup(
                pnPlate2Layout.createParallelGroup(GroupLayout.LEADING)
                        .add(pnPlate2Layout.createSequentialGroup()
                                .addContainerGap()
                                .add(pnNotDetected2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addContainerGap())
        );
        pnPlate2Layout.setVerticalGroup(
                pnPlate2Layout.createParallelGroup(GroupLayout.LEADING)
                        .add(pnPlate2Layout.createSequentialGroup()
                                .add(pnNotDetected2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addContainerGap())
        );

        pnPlate3.setBorder(BorderFactory.createTitledBorder(resourceMap.getString("pnPlate3.border.title"))); // NOI18N
        pnPlate3.setName("pnPlate3"); // NOI18N
        pnPlate3.setPlateIndex(2);
        pnPlate3.setPreferredSize(new Dimension(180, 215));

        pnNotDetected3.setName("pnNotDetected3"); // NOI18N

        jLabel24.setFont(resourceMap.getFont("jLabel24.font")); // NOI18N
        jLabel24.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel24.setText(resourceMap.getString("jLabel24.text")); // NOI18N
        jLabel24.setName("jLabel24"); // NOI18N

        btForceEnable6.setAction(actionMap.get("onForceEnable3")); // NOI18N
        btForceEnable6.setText(resourceMap.getString("btForceEnable6.text")); // NOI18N
        btForceEnable6.setName("btForceEnable6"); // NOI18N

        GroupLayout pnNotDetected3Layout = new GroupLayout(pnNotDetected3);
        pnNotDetected3.setLayout(pnNotDetected3Layout);
        pnNotDetected3Layout.setHorizontalGroup(
                pnNotDetected3Layout.createParallelGroup(GroupLayout.LEADING)
                        .add(pnNotDetected3Layout.createSequentialGroup()
                                .addContainerGap()
                                .add(pnNotDetected3Layout.createParallelGroup(GroupLayout.CENTER)
                                        .add(btForceEnable6)
                                        .add(jLabel24, GroupLayout.DEFAULT_SIZE, 111, Short.MAX_VALUE))
                                .addContainerGap())
        );
        pnNotDetected3Layout.setVerticalGroup(
                pnNotDetected3Layout.createParallelGroup(GroupLayout.LEADING)
                        .add(pnNotDetected3Layout.createSequentialGroup()
                                .addContainerGap(40, Short.MAX_VALUE)
                                .add(jLabel24)
                                .addPreferredGap(LayoutStyle.RELATED, 45, Short.MAX_VALUE)
                                .add(btForceEnable6)
                                .addContainerGap(50, Short.MAX_VALUE))
        );

        GroupLayout pnPlate3Layout = new GroupLayout(pnPlate3);
        pnPlate3.setLayout(pnPlate3Layout);
        pnPlate3Layout.setHorizontalGroup(
                pnPlate3Layout.createParallelGroup(GroupLayout.LEADING)
                        .add(pnPlate3Layout.createSequentialGroup()
                                .addContainerGap()
                                .add(pnNotDetected3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addContainerGap())
        );
        pnPlate3Layout.setVerticalGroup(
                pnPlate3Layout.createParallelGroup(GroupLayout.LEADING)
                        .add(pnPlate3Layout.createSequentialGroup()
                                .add(pnNotDetected3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addContainerGap())
        );

        pnSampleManipulation.setBorder(BorderFactory.createTitledBorder("Sample Manipulation"));
        pnSampleManipulation.setName("pnSampleManipulation"); // NOI18N

        // Runs onDefaultClean, which passes -1.0 for every clean time instead of the spinner
        // values.
        btDefaultClean.setAction(actionMap.get("onDefaultClean")); // NOI18N
        btDefaultClean.setText(resourceMap.getString("btDefaultClean.text")); // NOI18N
        btDefaultClean.setName("btDefaultClean"); // NOI18N

        jLabel19.setHorizontalAlignment(SwingConstants.TRAILING);
        jLabel19.setText(resourceMap.getString("jLabel19.text")); // NOI18N
        jLabel19.setName("jLabel19"); // NOI18N

        jLabel20.setHorizontalAlignment(SwingConstants.TRAILING);
        jLabel20.setText(resourceMap.getString("jLabel20.text")); // NOI18N
        jLabel20.setName("jLabel20"); // NOI18N

        // Default 20, range 1 to 200, step 1. fillSample, onSampleFlow and onWellDragged read this
        // volume.
        spSampleVolume.setModel(new SpinnerNumberModel(20.0, 1.0, 200.0, 1.0));
        spSampleVolume.setName("spSampleVolume"); // NOI18N

        // The constructor replaces this list with the viscosity enum values.
        spSampleViscosity.setModel(new SpinnerListModel(new String[]{"item1"}));
        spSampleViscosity.setMinimumSize(new Dimension(68, 20));
        spSampleViscosity.setName("spSampleViscosity"); // NOI18N

        btSampleFill.setAction(actionMap.get("onSampleFill")); // NOI18N
        btSampleFill.setText(resourceMap.getString("btSampleFill.text")); // NOI18N
        btSampleFill.setName("btSampleFill"); // NOI18N

        btSampleRecuperate.setAction(actionMap.get("onSampleRecuperate")); // NOI18N
        btSampleRecuperate.setText(resourceMap.getString("btSampleRecuperate.text")); // NOI18N
        btSampleRecuperate.setName("btSampleRecuperate"); // NOI18N

        btSampleFlow.setAction(actionMap.get("onSampleFlow")); // NOI18N
        btSampleFlow.setText(resourceMap.getString("btSampleFlow.text")); // NOI18N
        btSampleFlow.setName("btSampleFlow"); // NOI18N

        // Flow time for the sample panel: default 5, range 1 to 600.
        spSampleFlowTime.setModel(new SpinnerNumberModel(5.0, 1.0, 600.0, 1.0));
        spSampleFlowTime.setName("spSampleFlowTime"); // NOI18N

        GroupLayout pnSampleManipulationLayout = new GroupLayout(pnSampleManipulation);
        pnSampleManipulation.setLayout(pnSampleManipulationLayout);
        pnSampleManipulationLayout.setHorizontalGroup(
                pnSampleManipulationLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(pnSampleManipulationLayout.createSequentialGroup()
                                .addContainerGap()
                                .add(pnSampleManipulationLayout.createParallelGroup(GroupLayout.LEADING)
                                        .add(btDefaultClean, GroupLayout.DEFAULT_SIZE, 120, Short.MAX_VALUE)
                                        .add(GroupLayout.TRAILING, pnSampleManipulationLayout.createSequentialGroup()
                                                .add(pnSampleManipulationLayout.createParallelGroup(GroupLayout.TRAILING)
                                                        .add(jLabel20)
                                                        .add(jLabel19))
                                                .addPreferredGap(LayoutStyle.RELATED)
                                                .add(pnSampleManipulationLayout.createParallelGroup(GroupLayout.LEADING)
                                                        .add(spSampleViscosity, GroupLayout.DEFAULT_SIZE, 71, Short.MAX_VALUE)
                                                        .add(spSampleVolume, GroupLayout.DEFAULT_SIZE, 71, Short.MAX_VALUE)))
                                        .add(pnSampleManipulationLayout.createSequentialGroup()
                                                .add(pnSampleManipulationLayout.createParallelGroup(GroupLayout.LEADING, false)
                                                        .add(btSampleFlow, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                        .add(btSampleFill, GroupLayout.PREFERRED_SIZE, 55, GroupLayout.PREFERRED_SIZE))
                                                .addPreferredGap(LayoutStyle.RELATED)
                                                .add(pnSampleManipulationLayout.createParallelGroup(GroupLayout.LEADING, false)
                                                        .add(2, spSampleFlowTime, GroupLayout.PREFERRED_SIZE, 57, GroupLayout.PREFERRED_SIZE)
                                                        .add(btSampleRecuperate, GroupLayout.PREFERRED_SIZE, 57, GroupLayout.PREFERRED_SIZE))))
                                .addContainerGap())
        );

        // The three sample buttons and the flow time spinner share one width.
        pnSampleManipulationLayout.linkSize(new Component[]{btSampleFill, btSampleFlow, btSampleRecuperate, spSampleFlowTime}, GroupLayout.HORIZONTAL);

        pnSampleManipulationLayout.setVerticalGroup(
                pnSampleManipulationLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(pnSampleManipulationLayout.createSequentialGroup()
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .add(btDefaultClean)
                                .addPreferredGap(LayoutStyle.UNRELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .add(pnSampleManipulationLayout.createParallelGroup(GroupLayout.BASELINE)
                                        .add(spSampleVolume, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .add(jLabel19))
                                .addPreferredGap(LayoutStyle.RELATED, 11, Short.MAX_VALUE)
                                .add(pnSampleManipulationLayout.createParallelGroup(GroupLayout.BASELINE)
                                        .add(spSampleViscosity, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .add(jLabel20))
                                .add(18, 18, Short.MAX_VALUE)
                                .add(pnSampleManipulationLayout.createParallelGroup(GroupLayout.BASELINE)
                                        .add(btSampleFill)
                                        .add(btSampleRecuperate))
                                .addPreferredGap(LayoutStyle.UNRELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .add(pnSampleManipulationLayout.createParallelGroup(GroupLayout.BASELINE)
                                        .add(btSampleFlow)
                                        .add(spSampleFlowTime, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addContainerGap(14, Short.MAX_VALUE))
        );

        GroupLayout pnSamplesLayout = new GroupLayout(pnSamples);
        pnSamples.setLayout(pnSamplesLayout);
        pnSamplesLayout.setHorizontalGroup(
                pnSamplesLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(pnSamplesLayout.createSequentialGroup()
                                .addContainerGap()
                                .add(pnPlate1, GroupLayout.DEFAULT_SIZE, 177, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.UNRELATED)
                                .add(pnPlate2, GroupLayout.DEFAULT_SIZE, 178, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.UNRELATED)
                                .add(pnPlate3, GroupLayout.DEFAULT_SIZE, 167, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.UNRELATED)
                                .add(pnSampleManipulation, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addContainerGap())
        );
        pnSamplesLayout.setVerticalGroup(
                pnSamplesLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(pnSamplesLayout.createSequentialGroup()
                                .addContainerGap()
                                .add(pnSamplesLayout.createParallelGroup(GroupLayout.LEADING)
                                        .add(2, pnPlate3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .add(pnSampleManipulation, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .add(pnSamplesLayout.createParallelGroup(GroupLayout.BASELINE)
                                                .add(pnPlate1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .add(pnPlate2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                                .addContainerGap())
        );

        // Samples is the first tab.
        tpTab.addTab("Samples", pnSamples); // NOI18N

        // Minimum height of 258, which the split pane respects when its divider is dragged.
        pnCommands.setMinimumSize(new Dimension(0, 258));
        pnCommands.setName("pnCommands"); // NOI18N

        pnLoadSample.setBorder(BorderFactory.createTitledBorder(resourceMap.getString("pnLoadSample.border.title"))); // NOI18N
        pnLoadSample.setName("pnLoadSample"); // NOI18N

        btFill.setAction(actionMap.get("onFill")); // NOI18N
        btFill.setName("btFill"); // NOI18N

        jLabel16.setHorizontalAlignment(SwingConstants.TRAILING);
        jLabel16.setText(resourceMap.getString("jLabel16.text")); // NOI18N
        jLabel16.setName("jLabel16"); // NOI18N

        // Default 20, range 1 to 200; shared by onFill and onFlow.
        spFillSampleVolume.setModel(new SpinnerNumberModel(20.0, 1.0, 200.0, 1.0));
        spFillSampleVolume.setName("spFillSampleVolume"); // NOI18N

        jLabel8.setHorizontalAlignment(SwingConstants.TRAILING);
        jLabel8.setText(resourceMap.getString("jLabel8.text")); // NOI18N
        jLabel8.setName("jLabel8"); // NOI18N

        // Default 10, range 1 to 30.
        spFillSpeed.setModel(new SpinnerNumberModel(10.0, 1.0, 30.0, 1.0));
        spFillSpeed.setName("spFillSpeed"); // NOI18N

        // Plates are chosen by Roman numeral; a change refreshes the row and column choices for
        // that plate.
        spWellPlate.setModel(new SpinnerListModel(new String[]{"I", "II", "III"}));
        spWellPlate.setName("spWellPlate"); // NOI18N
        spWellPlate.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                spWellPlateStateChanged(evt);
            }
        });

        lbWellPlate.setHorizontalAlignment(SwingConstants.TRAILING);
        lbWellPlate.setText(resourceMap.getString("lbWellPlate.text")); // NOI18N
        lbWellPlate.setName("lbWellPlate"); // NOI18N

        // Starts with rows A to K and columns 1 to 8; the update helpers pass these spinners to
        // scPnPlateTable.updateWellSelectionControls together with the plate spinner.
        spWellRow.setModel(new SpinnerListModel(new String[]{"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K"}));
        spWellRow.setName("spWellRow"); // NOI18N

        spWellCol.setModel(new SpinnerListModel(new String[]{"1", "2", "3", "4", "5", "6", "7", "8"}));
        spWellCol.setName("spWellCol"); // NOI18N

        lbWellRow.setHorizontalAlignment(SwingConstants.TRAILING);
        lbWellRow.setText(resourceMap.getString("lbWellRow.text")); // NOI18N
        lbWellRow.setName("lbWellRow"); // NOI18N

        lbWellColumn.setHorizontalAlignment(SwingConstants.TRAILING);
        lbWellColumn.setText(resourceMap.getString("lbWellColumn.text")); // NOI18N
        lbWellColumn.setName("lbWellColumn"); // NOI18N

        GroupLayout pnLoadSampleLayout = new GroupLayout(pnLoadSample);
        pnLoadSample.setLayout(pnLoadSampleLayout);
        pnLoadSampleLayout.setHorizontalGroup(
                pnLoadSampleLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(pnLoadSampleLayout.createSequentialGroup()
                                .add(0, 0, 0)
                                .add(pnLoadSampleLayout.createParallelGroup(GroupLayout.TRAILING)
                                        .add(jLabel8, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .add(jLabel16, 0, 62, Short.MAX_VALUE)
                                        .add(lbWellColumn, GroupLayout.DEFAULT_SIZE, 62, Short.MAX_VALUE)
                                        .add(GroupLayout.LEADING, lbWellRow, GroupLayout.DEFAULT_SIZE, 62, Short.MAX_VALUE)
                                        .add(GroupLayout.LEADING, lbWellPlate, GroupLayout.DEFAULT_SIZE, 62, Short.MAX_VALUE))
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(pnLoadSampleLayout.createParallelGroup(GroupLayout.CENTER)
                                        .add(spWellPlate, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
                                        .add(spWellRow, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
                                        .add(spWellCol, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
                                        .add(spFillSpeed, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
                                        .add(spFillSampleVolume, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE))
                                .add(11, 11, 11))
                        .add(pnLoadSampleLayout.createSequentialGroup()
                                .addContainerGap()
                                .add(btFill, GroupLayout.DEFAULT_SIZE, 107, Short.MAX_VALUE)
                                .addContainerGap())
        );

        pnLoadSampleLayout.linkSize(new Component[]{spFillSampleVolume, spFillSpeed, spWellCol, spWellPlate, spWellRow}, GroupLayout.HORIZONTAL);

        pnLoadSampleLayout.setVerticalGroup(
                pnLoadSampleLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(pnLoadSampleLayout.createSequentialGroup()
                                .addContainerGap()
                                .add(btFill)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(pnLoadSampleLayout.createParallelGroup(GroupLayout.BASELINE)
                                        .add(spWellPlate, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .add(lbWellPlate))
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(pnLoadSampleLayout.createParallelGroup(GroupLayout.BASELINE)
                                        .add(spWellRow, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .add(lbWellRow))
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(pnLoadSampleLayout.createParallelGroup(GroupLayout.BASELINE)
                                        .add(spWellCol, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .add(lbWellColumn))
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(pnLoadSampleLayout.createParallelGroup(GroupLayout.BASELINE)
                                        .add(jLabel8)
                                        .add(spFillSpeed, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(pnLoadSampleLayout.createParallelGroup(GroupLayout.BASELINE)
                                        .add(jLabel16)
                                        .add(spFillSampleVolume, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addContainerGap(21, Short.MAX_VALUE))
        );

        // Only these three spinners share a height.
        pnLoadSampleLayout.linkSize(new Component[]{spFillSampleVolume, spFillSpeed, spWellCol}, GroupLayout.VERTICAL);

        pnClean.setBorder(BorderFactory.createTitledBorder(resourceMap.getString("pnClean.border.title"))); // NOI18N
        pnClean.setName("pnClean"); // NOI18N

        // Wash and rinse default to 3 in 0 to 60, dry to 15 in 0 to 120; zero is allowed for each.
        spCleanWashTime.setModel(new SpinnerNumberModel(3.0, 0.0, 60.0, 1.0));
        spCleanWashTime.setName("spCleanWashTime"); // NOI18N

        spCleanRinseTime.setModel(new SpinnerNumberModel(3.0, 0.0, 60.0, 1.0));
        spCleanRinseTime.setName("spCleanRinseTime"); // NOI18N

        spCleanDryTime.setModel(new SpinnerNumberModel(15.0, 0.0, 120.0, 1.0));
        spCleanDryTime.setName("spCleanDryTime"); // NOI18N

        jLabel11.setHorizontalAlignment(SwingConstants.TRAILING);
        jLabel11.setText(resourceMap.getString("jLabel11.text")); // NOI18N
        jLabel11.setName("jLabel11"); // NOI18N

        jLabel17.setHorizontalAlignment(SwingConstants.TRAILING);
        jLabel17.setText(resourceMap.getString("jLabel17.text")); // NOI18N
        jLabel17.setName("jLabel17"); // NOI18N

        jLabel12.setHorizontalAlignment(SwingConstants.TRAILING);
        jLabel12.setText(resourceMap.getString("jLabel12.text")); // NOI18N
        jLabel12.setName("jLabel12"); // NOI18N

        btClean.setAction(actionMap.get("onClean")); // NOI18N
        btClean.setText(resourceMap.getString("btClean.text")); // NOI18N
        btClean.setName("btClean"); // NOI18N

        jLabel22.setHorizontalAlignment(SwingConstants.TRAILING);
        jLabel22.setText(resourceMap.getString("jLabel22.text")); // NOI18N
        jLabel22.setName("jLabel22"); // NOI18N

        btFlow1.setAction(actionMap.get("onFlow")); // NOI18N
        btFlow1.setText(resourceMap.getString("btFlow1.text")); // NOI18N
        btFlow1.setName("btFlow1"); // NOI18N

        // Same flow time limits as the sample panel.
        spFlowTime.setModel(new SpinnerNumberModel(5.0, 1.0, 600.0, 1.0));
        spFlowTime.setName("spFlowTime"); // NOI18N

        GroupLayout pnCleanLayout = new GroupLayout(pnClean);
        pnClean.setLayout(pnCleanLayout);
        pnCleanLayout.setHorizontalGroup(
                pnCleanLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(pnCleanLayout.createSequentialGroup()
                                .add(pnCleanLayout.createParallelGroup(GroupLayout.LEADING)
                                        .add(GroupLayout.TRAILING, pnCleanLayout.createSequentialGroup()
                                                .addContainerGap()
                                                .add(btClean, GroupLayout.DEFAULT_SIZE, 94, Short.MAX_VALUE))
                                        .add(GroupLayout.TRAILING, pnCleanLayout.createSequentialGroup()
                                                .add(0, 0, 0)
                                                .add(pnCleanLayout.createParallelGroup(GroupLayout.LEADING)
                                                        .add(pnCleanLayout.createSequentialGroup()
                                                                .add(pnCleanLayout.createParallelGroup(GroupLayout.TRAILING)
                                                                        .add(jLabel17, GroupLayout.DEFAULT_SIZE, 50, Short.MAX_VALUE)
                                                                        .add(jLabel11, GroupLayout.DEFAULT_SIZE, 50, Short.MAX_VALUE))
                                                                .addPreferredGap(LayoutStyle.RELATED)
                                                                .add(pnCleanLayout.createParallelGroup(GroupLayout.LEADING)
                                                                        .add(spCleanRinseTime, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
                                                                        .add(spCleanWashTime, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)))
                                                        .add(GroupLayout.TRAILING, pnCleanLayout.createSequentialGroup()
                                                                .add(jLabel12, GroupLayout.DEFAULT_SIZE, 50, Short.MAX_VALUE)
                                                                .addPreferredGap(LayoutStyle.RELATED)
                                                                .add(spCleanDryTime, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE))))
                                        .add(GroupLayout.TRAILING, pnCleanLayout.createSequentialGroup()
                                                .add(8, 8, 8)
                                                .add(pnCleanLayout.createParallelGroup(GroupLayout.TRAILING)
                                                        .add(btFlow1, GroupLayout.DEFAULT_SIZE, 96, Short.MAX_VALUE)
                                                        .add(pnCleanLayout.createSequentialGroup()
                                                                .add(jLabel22, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                                .addPreferredGap(LayoutStyle.RELATED)
                                                                .add(spFlowTime, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)))))
                                .addContainerGap())
        );
        pnCleanLayout.linkSize(new Component[]{spCleanDryTime, spCleanRinseTime, spCleanWashTime}, GroupLayout.HORIZONTAL);

        pnCleanLayout.setVerticalGroup(
                pnCleanLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(2, pnCleanLayout.createSequentialGroup()
                                .addContainerGap()
                                .add(btClean)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(pnCleanLayout.createParallelGroup(GroupLayout.BASELINE)
                                        .add(spCleanWashTime, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .add(jLabel11))
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(pnCleanLayout.createParallelGroup(GroupLayout.BASELINE)
                                        .add(spCleanRinseTime, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .add(jLabel17))
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(pnCleanLayout.createParallelGroup(GroupLayout.BASELINE)
                                        .add(spCleanDryTime, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .add(jLabel12))
                                .addPreferredGap(LayoutStyle.UNRELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .add(btFlow1)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(pnCleanLayout.createParallelGroup(GroupLayout.BASELINE)
                                        .add(jLabel22)
                                        .add(spFlowTime, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addContainerGap(13, Short.MAX_VALUE))
        );

        pnPipetting.setBorder(BorderFactory.createTitledBorder(resourceMap.getString("pnPipetting.border.title"))); // NOI18N
        pnPipetting.setName("pnPipetting"); // NOI18N

        btTransfer.setAction(actionMap.get("onTransfer")); // NOI18N
        btTransfer.setText(resourceMap.getString("btTransfer.text")); // NOI18N
        btTransfer.setName("btTransfer"); // NOI18N

        jLabel18.setHorizontalAlignment(SwingConstants.TRAILING);
        jLabel18.setText(resourceMap.getString("jLabel18.text")); // NOI18N
        jLabel18.setName("jLabel18"); // NOI18N

        // Transfer volume: default 20, range 1 to 400, a wider range than the fill volume.
        spPipetingVolume.setModel(new SpinnerNumberModel(20.0, 1.0, 400.0, 1.0));
        spPipetingVolume.setName("spPipetingVolume"); // NOI18N

        spPipetingFromRow.setModel(new SpinnerListModel(new String[]{"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K"}));
        spPipetingFromRow.setName("spPipetingFromRow"); // NOI18N

        jLabel9.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel9.setText(resourceMap.getString("jLabel9.text")); // NOI18N
        jLabel9.setName("jLabel9"); // NOI18N

        spPipetingToPlate.setModel(new SpinnerListModel(new String[]{"I", "II", "III"}));
        spPipetingToPlate.setName("spPipetingToPlate"); // NOI18N
        // The destination and source plate spinners each refresh their own row and column choices.
        spPipetingToPlate.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                spPipetingToPlateStateChanged(evt);
            }
        });

        spPipetingToRow.setModel(new SpinnerListModel(new String[]{"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K"}));
        spPipetingToRow.setName("spPipetingToRow"); // NOI18N

        spPipetingFromPlate.setModel(new SpinnerListModel(new String[]{"I", "II", "III"}));
        spPipetingFromPlate.setName("spPipetingFromPlate"); // NOI18N
        spPipetingFromPlate.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                spPipetingFromPlateStateChanged(evt);
            }
        });

        spPipetingFromCol.setModel(new SpinnerListModel(new String[]{"1", "2", "3", "4", "5", "6", "7", "8"}));
        spPipetingFromCol.setName("spPipetingFromCol"); // NOI18N

        jLabel14.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel14.setText(resourceMap.getString("jLabel14.text")); // NOI18N
        jLabel14.setName("jLabel14"); // NOI18N

        spPipetingToCol.setModel(new SpinnerListModel(new String[]{"1", "2", "3", "4", "5", "6", "7", "8"}));
        spPipetingToCol.setName("spPipetingToCol"); // NOI18N

        GroupLayout pnPipettingLayout = new GroupLayout(pnPipetting);
        pnPipetting.setLayout(pnPipettingLayout);
        pnPipettingLayout.setHorizontalGroup(
                pnPipettingLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(pnPipettingLayout.createSequentialGroup()
                                .add(pnPipettingLayout.createParallelGroup(GroupLayout.LEADING)
                                        .add(GroupLayout.TRAILING, pnPipettingLayout.createSequentialGroup()
                                                .add(jLabel18, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .addPreferredGap(LayoutStyle.RELATED)
                                                .add(spPipetingVolume, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE))
                                        .add(pnPipettingLayout.createSequentialGroup()
                                                .addContainerGap()
                                                .add(pnPipettingLayout.createParallelGroup(GroupLayout.TRAILING)
                                                        .add(btTransfer, GroupLayout.DEFAULT_SIZE, 101, Short.MAX_VALUE)
                                                        .add(GroupLayout.LEADING, pnPipettingLayout.createSequentialGroup()
                                                                .add(pnPipettingLayout.createParallelGroup(GroupLayout.LEADING)
                                                                        .add(spPipetingFromPlate, GroupLayout.PREFERRED_SIZE, 46, GroupLayout.PREFERRED_SIZE)
                                                                        .add(spPipetingFromRow, GroupLayout.PREFERRED_SIZE, 46, GroupLayout.PREFERRED_SIZE)
                                                                        .add(spPipetingFromCol, GroupLayout.PREFERRED_SIZE, 46, GroupLayout.PREFERRED_SIZE)
                                                                        .add(jLabel9, GroupLayout.PREFERRED_SIZE, 46, GroupLayout.PREFERRED_SIZE))
                                                                .addPreferredGap(LayoutStyle.RELATED, 9, Short.MAX_VALUE)
                                                                .add(pnPipettingLayout.createParallelGroup(GroupLayout.TRAILING)
                                                                        .add(jLabel14, GroupLayout.PREFERRED_SIZE, 46, GroupLayout.PREFERRED_SIZE)
                                                                        .add(spPipetingToPlate, GroupLayout.PREFERRED_SIZE, 46, GroupLayout.PREFERRED_SIZE)
                                                                        .add(spPipetingToRow, GroupLayout.PREFERRED_SIZE, 46, GroupLayout.PREFERRED_SIZE)
                                                                        .add(spPipetingToCol, GroupLayout.PREFERRED_SIZE, 46, GroupLayout.PREFERRED_SIZE))))))
                                .addContainerGap())
        );

        pnPipettingLayout.linkSize(new Component[]{jLabel14, spPipetingToCol, spPipetingToPlate, spPipetingToRow}, GroupLayout.HORIZONTAL);

        pnPipettingLayout.setVerticalGroup(
                pnPipettingLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(pnPipettingLayout.createSequentialGroup()
                                .addContainerGap()
                                .add(btTransfer)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(pnPipettingLayout.createParallelGroup(GroupLayout.LEADING)
                                        .add(pnPipettingLayout.createSequentialGroup()
                                                .add(jLabel9)
                                                .addPreferredGap(LayoutStyle.RELATED)
                                                .add(spPipetingFromPlate, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                .addPreferredGap(LayoutStyle.RELATED)
                                                .add(spPipetingFromRow, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                .addPreferredGap(LayoutStyle.RELATED)
                                                .add(spPipetingFromCol, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                        .add(pnPipettingLayout.createSequentialGroup()
                                                .add(jLabel14)
                                                .addPreferredGap(LayoutStyle.RELATED)
                                                .add(spPipetingToPlate, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                .addPreferredGap(LayoutStyle.RELATED)
                                                .add(spPipetingToRow, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                .addPreferredGap(LayoutStyle.RELATED)
                                                .add(spPipetingToCol, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                                .add(11, 11, 11)
                                .add(pnPipettingLayout.createParallelGroup(GroupLayout.BASELINE)
                                        .add(jLabel18)
                                        .add(spPipetingVolume, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addContainerGap())
        );

        pnUnloadSample.setBorder(BorderFactory.createTitledBorder(resourceMap.getString("pnUnloadSample.border.title"))); // NOI18N
        pnUnloadSample.setName("pnUnloadSample"); // NOI18N

        jLabel13.setHorizontalAlignment(SwingConstants.TRAILING);
        jLabel13.setText(resourceMap.getString("jLabel13.text")); // NOI18N
        jLabel13.setName("jLabel13"); // NOI18N

        // Default 10, range 1 to 30.
        spRecuperateSpeed.setModel(new SpinnerNumberModel(10.0, 1.0, 30.0, 1.0));
        spRecuperateSpeed.setName("spRecuperateSpeed"); // NOI18N

        spWellPlateRec.setModel(new SpinnerListModel(new String[]{"I", "II", "III"}));
        spWellPlateRec.setName("spWellPlateRec"); // NOI18N
        // Runs updateRecuperateWellSelectionControls, which refreshes the fill selection spinners
        // as well as these.
        spWellPlateRec.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                spWellPlateRecStateChanged(evt);
            }
        });

        lbWellPlateRec.setHorizontalAlignment(SwingConstants.TRAILING);
        lbWellPlateRec.setText(resourceMap.getString("lbWellPlateRec.text")); // NOI18N
        lbWellPlateRec.setName("lbWellPlateRec"); // NOI18N

        spWellRowRec.setModel(new SpinnerListModel(new String[]{"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K"}));
        spWellRowRec.setName("spWellRowRec"); // NOI18N

        spWellColRec.setModel(new SpinnerListModel(new String[]{"1", "2", "3", "4", "5", "6", "7", "8"}));
        spWellColRec.setName("spWellColRec"); // NOI18N

        lbWellRowRec.setHorizontalAlignment(SwingConstants.TRAILING);
        lbWellRowRec.setText(resourceMap.getString("lbWellRowRec.text")); // NOI18N
        lbWellRowRec.setName("lbWellRowRec"); // NOI18N

        lbWellColumnsRec.setHorizontalAlignment(SwingConstants.TRAILING);
        lbWellColumnsRec.setText(resourceMap.getString("lbWellColumnsRec.text")); // NOI18N
        lbWellColumnsRec.setName("lbWellColumnsRec"); // NOI18N

        btRecuperate.setAction(actionMap.get("onRecuperate")); // NOI18N
        btRecuperate.setText(resourceMap.getString("btRecuperate.text")); // NOI18N
        btRecuperate.setName("btRecuperate"); // NOI18N

        GroupLayout pnUnloadSampleLayout = new GroupLayout(pnUnloadSample);
        pnUnloadSample.setLayout(pnUnloadSampleLayout);
        pnUnloadSampleLayout.setHorizontalGroup(
                pnUnloadSampleLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(pnUnloadSampleLayout.createSequentialGroup()
                                .add(0, 0, 0)
                                .add(pnUnloadSampleLayout.createParallelGroup(GroupLayout.LEADING)
                                        .add(jLabel13, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .add(GroupLayout.TRAILING, lbWellColumnsRec, GroupLayout.DEFAULT_SIZE, 62, Short.MAX_VALUE)
                                        .add(lbWellRowRec, GroupLayout.DEFAULT_SIZE, 62, Short.MAX_VALUE)
                                        .add(GroupLayout.TRAILING, lbWellPlateRec, GroupLayout.DEFAULT_SIZE, 62, Short.MAX_VALUE))
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(pnUnloadSampleLayout.createParallelGroup(GroupLayout.LEADING, false)
                                        .add(spRecuperateSpeed, GroupLayout.DEFAULT_SIZE, 50, Short.MAX_VALUE)
                                        .add(GroupLayout.TRAILING, spWellPlateRec, GroupLayout.DEFAULT_SIZE, 50, Short.MAX_VALUE)
                                        .add(GroupLayout.TRAILING, spWellColRec, GroupLayout.DEFAULT_SIZE, 50, Short.MAX_VALUE)
                                        .add(GroupLayout.TRAILING, spWellRowRec, GroupLayout.DEFAULT_SIZE, 50, Short.MAX_VALUE))
                                .add(11, 11, 11))
                        .add(GroupLayout.TRAILING, pnUnloadSampleLayout.createSequentialGroup()
                                .addContainerGap()
                                .add(btRecuperate, GroupLayout.DEFAULT_SIZE, 107, Short.MAX_VALUE)
                                .addContainerGap())
        );
        pnUnloadSampleLayout.setVerticalGroup(
                pnUnloadSampleLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(GroupLayout.TRAILING, pnUnloadSampleLayout.createSequentialGroup()
                                .addContainerGap()
                                .add(btRecuperate)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(pnUnloadSampleLayout.createParallelGroup(GroupLayout.BASELINE)
                                        .add(spWellPlateRec, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .add(lbWellPlateRec))
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(pnUnloadSampleLayout.createParallelGroup(GroupLayout.BASELINE)
                                        .add(spWellRowRec, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .add(lbWellRowRec))
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(pnUnloadSampleLayout.createParallelGroup(GroupLayout.BASELINE)
                                        .add(spWellColRec, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .add(lbWellColumnsRec))
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(pnUnloadSampleLayout.createParallelGroup(GroupLayout.BASELINE)
                                        .add(jLabel13)
                                        .add(spRecuperateSpeed, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addContainerGap(47, Short.MAX_VALUE))
        );

        pnMixing.setBorder(BorderFactory.createTitledBorder(resourceMap.getString("pnMixing.border.title"))); // NOI18N
        pnMixing.setName("pnMixing"); // NOI18N

        btMix.setAction(actionMap.get("onMix")); // NOI18N
        btMix.setText(resourceMap.getString("btMix.text")); // NOI18N
        btMix.setName("btMix"); // NOI18N

        jLabel25.setHorizontalAlignment(SwingConstants.TRAILING);
        jLabel25.setText(resourceMap.getString("jLabel25.text")); // NOI18N
        jLabel25.setName("jLabel25"); // NOI18N

        // Integer model, unlike the other number spinners, so onMix casts the value to Integer.
        spMixCycles.setModel(new SpinnerNumberModel(3, 1, 20, 1));
        spMixCycles.setName("spMixCycles"); // NOI18N

        lbMixWellPlate.setHorizontalAlignment(SwingConstants.TRAILING);
        lbMixWellPlate.setText(resourceMap.getString("lbMixWellPlate.text")); // NOI18N
        lbMixWellPlate.setName("lbMixWellPlate"); // NOI18N

        spMixWellPlate.setModel(new SpinnerListModel(new String[]{"I", "II", "III"}));
        spMixWellPlate.setName("spMixWellPlate"); // NOI18N
        spMixWellPlate.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                spMixWellPlateStateChanged(evt);
            }
        });

        lbMixWellRow.setHorizontalAlignment(SwingConstants.TRAILING);
        lbMixWellRow.setText(resourceMap.getString("lbMixWellRow.text")); // NOI18N
        lbMixWellRow.setName("lbMixWellRow"); // NOI18N

        spMixWellRow.setModel(new SpinnerListModel(new String[]{"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K"}));
        spMixWellRow.setName("spMixWellRow"); // NOI18N

        lbWellColumn1.setHorizontalAlignment(SwingConstants.TRAILING);
        lbWellColumn1.setText(resourceMap.getString("lbWellColumn1.text")); // NOI18N
        lbWellColumn1.setName("lbWellColumn1"); // NOI18N

        spMixWellCol.setModel(new SpinnerListModel(new String[]{"1", "2", "3", "4", "5", "6", "7", "8"}));
        spMixWellCol.setName("spMixWellCol"); // NOI18N

        jLabel26.setHorizontalAlignment(SwingConstants.TRAILING);
        jLabel26.setText(resourceMap.getString("jLabel26.text")); // NOI18N
        jLabel26.setName("jLabel26"); // NOI18N

        // Default 20, range 1 to 200.
        spMixVolume.setModel(new SpinnerNumberModel(20.0, 1.0, 200.0, 1.0));
        spMixVolume.setName("spMixVolume"); // NOI18N

        GroupLayout pnMixingLayout = new GroupLayout(pnMixing);
        pnMixing.setLayout(pnMixingLayout);
        pnMixingLayout.setHorizontalGroup(
                pnMixingLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(pnMixingLayout.createSequentialGroup()
                                .addContainerGap()
                                .add(pnMixingLayout.createParallelGroup(GroupLayout.LEADING)
                                        .add(btMix, GroupLayout.DEFAULT_SIZE, 93, Short.MAX_VALUE)
                                        .add(pnMixingLayout.createSequentialGroup()
                                                .add(pnMixingLayout.createParallelGroup(GroupLayout.TRAILING)
                                                        .add(lbWellColumn1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                        .add(GroupLayout.LEADING, lbMixWellRow, GroupLayout.DEFAULT_SIZE, 39, Short.MAX_VALUE)
                                                        .add(GroupLayout.LEADING, lbMixWellPlate, GroupLayout.DEFAULT_SIZE, 39, Short.MAX_VALUE))
                                                .addPreferredGap(LayoutStyle.RELATED)
                                                .add(pnMixingLayout.createParallelGroup(GroupLayout.CENTER)
                                                        .add(spMixWellPlate, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
                                                        .add(spMixWellRow, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
                                                        .add(spMixWellCol, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)))
                                        .add(pnMixingLayout.createSequentialGroup()
                                                .add(jLabel25, GroupLayout.DEFAULT_SIZE, 39, Short.MAX_VALUE)
                                                .addPreferredGap(LayoutStyle.RELATED)
                                                .add(spMixCycles, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE))
                                        .add(pnMixingLayout.createSequentialGroup()
                                                .add(jLabel26, 0, 39, Short.MAX_VALUE)
                                                .addPreferredGap(LayoutStyle.RELATED)
                                                .add(spMixVolume, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)))
                                .addContainerGap())
        );
        pnMixingLayout.setVerticalGroup(
                pnMixingLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(pnMixingLayout.createSequentialGroup()
                                .addContainerGap()
                                .add(btMix)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(pnMixingLayout.createParallelGroup(GroupLayout.BASELINE)
                                        .add(spMixWellPlate, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .add(lbMixWellPlate))
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(pnMixingLayout.createParallelGroup(GroupLayout.BASELINE)
                                        .add(spMixWellRow, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .add(lbMixWellRow))
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(pnMixingLayout.createParallelGroup(GroupLayout.BASELINE)
                                        .add(spMixWellCol, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .add(lbWellColumn1))
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(pnMixingLayout.createParallelGroup(GroupLayout.BASELINE)
                                        .add(jLabel25)
                                        .add(spMixCycles, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(pnMixingLayout.createParallelGroup(GroupLayout.BASELINE)
                                        .add(jLabel26)
                                        .add(spMixVolume, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addContainerGap(21, Short.MAX_VALUE))
        );

        GroupLayout pnCommandsLayout = new GroupLayout(pnCommands);
        pnCommands.setLayout(pnCommandsLayout);
        pnCommandsLayout.setHorizontalGroup(
                pnCommandsLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(GroupLayout.TRAILING, pnCommandsLayout.createSequentialGroup()
                                .addContainerGap()
                                .add(pnLoadSample, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.UNRELATED)
                                .add(pnUnloadSample, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.UNRELATED)
                                .add(pnClean, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.UNRELATED)
                                .add(pnMixing, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.UNRELATED)
                                .add(pnPipetting, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addContainerGap())
        );
        pnCommandsLayout.setVerticalGroup(
                pnCommandsLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(pnCommandsLayout.createSequentialGroup()
                                .addContainerGap()
                                .add(pnCommandsLayout.createParallelGroup(GroupLayout.LEADING)
                                        .add(pnMixing, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .add(pnPipetting, GroupLayout.DEFAULT_SIZE, 215, Short.MAX_VALUE)
                                        .add(pnUnloadSample, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .add(pnLoadSample, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .add(pnClean, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                .addContainerGap())
        );

        // Commands is the second tab.
        tpTab.addTab(resourceMap.getString("pnCommands.TabConstraints.tabTitle"), pnCommands); // NOI18N

        pnTemperature.setName("pnTemperature"); // NOI18N

        jcpSampleStorage.setName("jcpSampleStorage"); // NOI18N

        jcpSEU.setName("jcpSEU"); // NOI18N

        pnTimeChart.setBorder(BorderFactory.createTitledBorder(resourceMap.getString("pnTimeChart.border.title"))); // NOI18N
        pnTimeChart.setName("pnTimeChart"); // NOI18N

        // Resource colours; setChartBackground replaces them in the constructor.
        tcTemperature.setBackground(resourceMap.getColor("tcTemperature.background")); // NOI18N
        tcTemperature.setJLChartListener(null);
        tcTemperature.setChartBackground(resourceMap.getColor("tcTemperature.chartBackground")); // NOI18N
        tcTemperature.setHeaderVisible(false);
        tcTemperature.setMargin(new Dimension(0, 0));
        tcTemperature.setName("tcTemperature"); // NOI18N

        GroupLayout pnTimeChartLayout = new GroupLayout(pnTimeChart);
        pnTimeChart.setLayout(pnTimeChartLayout);
        pnTimeChartLayout.setHorizontalGroup(
                pnTimeChartLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(tcTemperature, GroupLayout.DEFAULT_SIZE, 372, Short.MAX_VALUE)
        );
        pnTimeChartLayout.setVerticalGroup(
                pnTimeChartLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(tcTemperature, GroupLayout.DEFAULT_SIZE, 185, Short.MAX_VALUE)
        );

        GroupLayout pnTemperatureLayout = new GroupLayout(pnTemperature);
        pnTemperature.setLayout(pnTemperatureLayout);
        pnTemperatureLayout.setHorizontalGroup(
                pnTemperatureLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(pnTemperatureLayout.createSequentialGroup()
                                .addContainerGap()
                                .add(jcpSampleStorage, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.UNRELATED)
                                .add(jcpSEU, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.UNRELATED)
                                .add(pnTimeChart, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addContainerGap())
        );
        pnTemperatureLayout.setVerticalGroup(
                pnTemperatureLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(pnTemperatureLayout.createSequentialGroup()
                                .addContainerGap()
                                .add(pnTemperatureLayout.createParallelGroup(GroupLayout.LEADING)
                                        .add(pnTimeChart, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .add(pnTemperatureLayout.createParallelGroup(GroupLayout.BASELINE)
                                                .add(jcpSampleStorage, GroupLayout.DEFAULT_SIZE, 215, Short.MAX_VALUE)
                                                .add(jcpSEU, GroupLayout.DEFAULT_SIZE, 215, Short.MAX_VALUE)))
                                .addContainerGap())
        );

        // Temperature is the third tab.
        tpTab.addTab(resourceMap.getString("pnTemperature.TabConstraints.tabTitle"), pnTemperature); // NOI18N

        pnFluidTanks.setName("pnFluidTanks"); // NOI18N

        pnFluidTankAlarms.setBorder(BorderFactory.createTitledBorder(resourceMap.getString("pnFluidTankAlarms.border.title"))); // NOI18N
        pnFluidTankAlarms.setName("pnFluidTankAlarms"); // NOI18N
        pnFluidTankAlarms.setPlateIndex(0);

        dipWaterLevel.setName("dipWaterLevel"); // NOI18N

        dipDetergentLevel.setName("dipDetergentLevel"); // NOI18N

        dipWasteLevel.setName("dipWasteLevel"); // NOI18N

        GroupLayout pnFluidTankAlarmsLayout = new GroupLayout(pnFluidTankAlarms);
        pnFluidTankAlarms.setLayout(pnFluidTankAlarmsLayout);
        pnFluidTankAlarmsLayout.setHorizontalGroup(
                pnFluidTankAlarmsLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(pnFluidTankAlarmsLayout.createSequentialGroup()
                                .addContainerGap()
                                .add(pnFluidTankAlarmsLayout.createParallelGroup(GroupLayout.TRAILING)
                                        .add(GroupLayout.LEADING, dipWasteLevel, GroupLayout.DEFAULT_SIZE, 137, Short.MAX_VALUE)
                                        .add(GroupLayout.LEADING, dipWaterLevel, GroupLayout.DEFAULT_SIZE, 137, Short.MAX_VALUE)
                                        .add(GroupLayout.LEADING, dipDetergentLevel, GroupLayout.DEFAULT_SIZE, 137, Short.MAX_VALUE))
                                .addContainerGap())
        );
        pnFluidTankAlarmsLayout.setVerticalGroup(
                pnFluidTankAlarmsLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(pnFluidTankAlarmsLayout.createSequentialGroup()
                                .add(4, 4, 4)
                                .add(dipWaterLevel, GroupLayout.DEFAULT_SIZE, 50, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .add(dipDetergentLevel, GroupLayout.DEFAULT_SIZE, 50, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.RELATED, 11, Short.MAX_VALUE)
                                .add(dipWasteLevel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addContainerGap(14, Short.MAX_VALUE))
        );

        pnFluidTanksHistory.setBorder(BorderFactory.createTitledBorder(resourceMap.getString("pnFluidTanksHistory.border.title"))); // NOI18N
        pnFluidTanksHistory.setName("pnFluidTanksHistory"); // NOI18N

        tcFluidLevel.setBackground(resourceMap.getColor("tcFluidLevel.background")); // NOI18N
        tcFluidLevel.setJLChartListener(null);
        tcFluidLevel.setChartBackground(resourceMap.getColor("tcFluidLevel.chartBackground")); // NOI18N
        tcFluidLevel.setHeaderVisible(false);
        tcFluidLevel.setMargin(new Dimension(0, 0));
        tcFluidLevel.setName("tcFluidLevel"); // NOI18N

        GroupLayout pnFluidTanksHistoryLayout = new GroupLayout(pnFluidTanksHistory);
        pnFluidTanksHistory.setLayout(pnFluidTanksHistoryLayout);
        pnFluidTanksHistoryLayout.setHorizontalGroup(
                pnFluidTanksHistoryLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(tcFluidLevel, GroupLayout.DEFAULT_SIZE, 509, Short.MAX_VALUE)
        );
        pnFluidTanksHistoryLayout.setVerticalGroup(
                pnFluidTanksHistoryLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(tcFluidLevel, GroupLayout.DEFAULT_SIZE, 185, Short.MAX_VALUE)
        );

        GroupLayout pnFluidTanksLayout = new GroupLayout(pnFluidTanks);
        pnFluidTanks.setLayout(pnFluidTanksLayout);
        pnFluidTanksLayout.setHorizontalGroup(
                pnFluidTanksLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(pnFluidTanksLayout.createSequentialGroup()
                                .addContainerGap()
                                .add(pnFluidTankAlarms, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.UNRELATED)
                                .add(pnFluidTanksHistory, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addContainerGap())
        );
        pnFluidTanksLayout.setVerticalGroup(
                pnFluidTanksLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(2, pnFluidTanksLayout.createSequentialGroup()
                                .addContainerGap()
                                .add(pnFluidTanksLayout.createParallelGroup(GroupLayout.TRAILING)
                                        .add(1, pnFluidTanksHistory, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .add(1, pnFluidTankAlarms, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                .addContainerGap())
        );

        // Fluid tanks is the fourth tab, at index 3. initialize removes it when no level sensor
        // exists and reinserts it at that index.
        tpTab.addTab(resourceMap.getString("pnFluidTanks.TabConstraints.tabTitle"), pnFluidTanks); // NOI18N

        pnLogs.setName("pnLogs"); // NOI18N
        pnLogs.setPreferredSize(new Dimension(400, 300));

        // Four-by-four model with generic titles; getLogTable hands the table to callers that load
        // it.
        tbLogs.setModel(new DefaultTableModel(
                new Object[][]{
                        {null, null, null, null},
                        {null, null, null, null},
                        {null, null, null, null},
                        {null, null, null, null}
                },
                new String[]{
                        "Title 1", "Title 2", "Title 3", "Title 4"
                }
        ));
        tbLogs.setName("tbLogs"); // NOI18N
        pnLogs.setViewportView(tbLogs);

        tpTab.addTab(resourceMap.getString("pnLogs.TabConstraints.tabTitle"), pnLogs); // NOI18N

        pnAlarms.setName("pnAlarms"); // NOI18N
        pnAlarms.setPreferredSize(new Dimension(400, 300));

        // Same starting model for the alarm table exposed by getAlarmTable.
        tbAlarms.setModel(new DefaultTableModel(
                new Object[][]{
                        {null, null, null, null},
                        {null, null, null, null},
                        {null, null, null, null},
                        {null, null, null, null}
                },
                new String[]{
                        "Title 1", "Title 2", "Title 3", "Title 4"
                }
        ));
        tbAlarms.setName("tbAlarms"); // NOI18N
        pnAlarms.setViewportView(tbAlarms);

        // The Alarms tab follows the Logs tab.
        tpTab.addTab(resourceMap.getString("pnAlarms.TabConstraints.tabTitle"), pnAlarms); // NOI18N

        pnAdvanced.setName("pnAdvanced"); // NOI18N

        pnScripts.setBorder(BorderFactory.createTitledBorder("Scripts"));
        pnScripts.setName("pnScripts"); // NOI18N

        btExecScript.setAction(actionMap.get("onExecScript")); // NOI18N
        btExecScript.setText(resourceMap.getString("btExecScript.text")); // NOI18N
        btExecScript.setName("btExecScript"); // NOI18N

        btStopScript.setAction(actionMap.get("onStopScript")); // NOI18N
        btStopScript.setText(resourceMap.getString("btStopScript.text")); // NOI18N
        btStopScript.setName("btStopScript"); // NOI18N

        // Display only; update copies the controller's script execution time into it.
        txtScriptTime.setEditable(false);
        txtScriptTime.setHorizontalAlignment(SwingConstants.CENTER);
        txtScriptTime.setName("txtScriptTime"); // NOI18N

        jLabel6.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel6.setText(resourceMap.getString("jLabel6.text")); // NOI18N
        jLabel6.setName("jLabel6"); // NOI18N

        GroupLayout pnScriptsLayout = new GroupLayout(pnScripts);
        pnScripts.setLayout(pnScriptsLayout);
        pnScriptsLayout.setHorizontalGroup(
                pnScriptsLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(GroupLayout.TRAILING, pnScriptsLayout.createSequentialGroup()
                                .addContainerGap()
                                .add(pnScriptsLayout.createParallelGroup(GroupLayout.TRAILING)
                                        .add(btStopScript, GroupLayout.DEFAULT_SIZE, 94, Short.MAX_VALUE)
                                        .add(4, btExecScript, GroupLayout.DEFAULT_SIZE, 94, Short.MAX_VALUE)
                                        .add(4, jLabel6, GroupLayout.DEFAULT_SIZE, 94, Short.MAX_VALUE)
                                        .add(4, txtScriptTime, GroupLayout.PREFERRED_SIZE, 94, GroupLayout.PREFERRED_SIZE))
                                .addContainerGap())
        );
        pnScriptsLayout.setVerticalGroup(
                pnScriptsLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(pnScriptsLayout.createSequentialGroup()
                                .addContainerGap()
                                .add(btExecScript)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(btStopScript)
                                .add(18, 18, 18)
                                .add(jLabel6)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(txtScriptTime, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addContainerGap(64, Short.MAX_VALUE))
        );

        pnControl.setBorder(BorderFactory.createTitledBorder(resourceMap.getString("pnControl.border.title"))); // NOI18N
        pnControl.setName("pnControl"); // NOI18N

        // Start and stop control buttons; onStateChanged enables start only in STOPPED.
        btStartControl.setAction(actionMap.get("onStartControl")); // NOI18N
        btStartControl.setText(resourceMap.getString("btStartControl.text")); // NOI18N
        btStartControl.setName("btStartControl"); // NOI18N

        btStopControl.setAction(actionMap.get("onStopControl")); // NOI18N
        btStopControl.setText(resourceMap.getString("btStopControl.text")); // NOI18N
        btStopControl.setName("btStopControl"); // NOI18N

        txtRemoteHost.setEditable(false);
        txtRemoteHost.setHorizontalAlignment(SwingConstants.CENTER);
        txtRemoteHost.setName("txtRemoteHost"); // NOI18N

        jLabel7.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel7.setText(resourceMap.getString("jLabel7.text")); // NOI18N
        jLabel7.setName("jLabel7"); // NOI18N

        GroupLayout pnControlLayout = new GroupLayout(pnControl);
        pnControl.setLayout(pnControlLayout);
        pnControlLayout.setHorizontalGroup(
                pnControlLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(pnControlLayout.createSequentialGroup()
                                .addContainerGap()
                                .add(pnControlLayout.createParallelGroup(GroupLayout.CENTER)
                                        .add(btStartControl, GroupLayout.DEFAULT_SIZE, 94, Short.MAX_VALUE)
                                        .add(btStopControl, GroupLayout.DEFAULT_SIZE, 94, Short.MAX_VALUE)
                                        .add(jLabel7, GroupLayout.DEFAULT_SIZE, 94, Short.MAX_VALUE)
                                        .add(txtRemoteHost, GroupLayout.DEFAULT_SIZE, 94, Short.MAX_VALUE))
                                .addContainerGap())
        );
        pnControlLayout.linkSize(new Component[]{jLabel7, txtRemoteHost}, GroupLayout.HORIZONTAL);

        pnControlLayout.setVerticalGroup(
                pnControlLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(pnControlLayout.createSequentialGroup()
                                .addContainerGap()
                                .add(btStartControl)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(btStopControl)
                                .add(18, 18, 18)
                                .add(jLabel7)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(txtRemoteHost, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addContainerGap(64, Short.MAX_VALUE))
        );

        pnCalibration.setBorder(BorderFactory.createTitledBorder(resourceMap.getString("pnCalibration.border.title"))); // NOI18N
        pnCalibration.setName("pnCalibration"); // NOI18N

        // Calibration buttons. All but Calibrate follow the panel's enable state; Calibrate
        // additionally needs local commands.
        btCalibrate.setAction(actionMap.get("onCalibrate")); // NOI18N
        btCalibrate.setText(resourceMap.getString("btCalibrate.text")); // NOI18N
        btCalibrate.setName("btCalibrate"); // NOI18N

        btDetectCapillary.setAction(actionMap.get("onDetectCapillary")); // NOI18N
        btDetectCapillary.setText(resourceMap.getString("btDetectCapillary.text")); // NOI18N
        btDetectCapillary.setName("btDetectCapillary"); // NOI18N

        btAutoFocus.setAction(actionMap.get("onAutoFocus")); // NOI18N
        btAutoFocus.setText(resourceMap.getString("btAutoFocus.text")); // NOI18N
        btAutoFocus.setName("btAutoFocus"); // NOI18N

        btAutoSetLight.setAction(actionMap.get("onAutoSetLight")); // NOI18N
        btAutoSetLight.setText(resourceMap.getString("btAutoSetLight.text")); // NOI18N
        btAutoSetLight.setName("btAutoSetLight"); // NOI18N

        btNeedleScan.setAction(actionMap.get("onNeedleScan")); // NOI18N
        btNeedleScan.setText(resourceMap.getString("btNeedleScan.text")); // NOI18N
        btNeedleScan.setName("btNeedleScan"); // NOI18N

        GroupLayout pnCalibrationLayout = new GroupLayout(pnCalibration);
        pnCalibration.setLayout(pnCalibrationLayout);
        pnCalibrationLayout.setHorizontalGroup(
                pnCalibrationLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(pnCalibrationLayout.createSequentialGroup()
                                .addContainerGap()
                                .add(pnCalibrationLayout.createParallelGroup(GroupLayout.LEADING)
                                        .add(4, btAutoFocus, GroupLayout.DEFAULT_SIZE, 105, Short.MAX_VALUE)
                                        .add(4, btAutoSetLight, GroupLayout.DEFAULT_SIZE, 105, Short.MAX_VALUE)
                                        .add(btDetectCapillary, GroupLayout.DEFAULT_SIZE, 105, Short.MAX_VALUE)
                                        .add(4, btNeedleScan, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .add(2, btCalibrate, GroupLayout.DEFAULT_SIZE, 105, Short.MAX_VALUE))
                                .addContainerGap())
        );
        pnCalibrationLayout.setVerticalGroup(
                pnCalibrationLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(pnCalibrationLayout.createSequentialGroup()
                                .addContainerGap()
                                .add(btDetectCapillary)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(btAutoFocus)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(btAutoSetLight)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(btNeedleScan)
                                .add(18, 20, Short.MAX_VALUE)
                                .add(btCalibrate)
                                .addContainerGap(21, Short.MAX_VALUE))
        );

        pnSyringeMove.setBorder(BorderFactory.createTitledBorder(resourceMap.getString("pnSyringeMove.border.title"))); // NOI18N
        pnSyringeMove.setName("pnSyringeMove"); // NOI18N

        btPush.setAction(actionMap.get("onPush")); // NOI18N
        btPush.setText(resourceMap.getString("btPush.text")); // NOI18N
        btPush.setName("btPush"); // NOI18N

        btPull.setAction(actionMap.get("onPull")); // NOI18N
        btPull.setName("btPull"); // NOI18N

        jLabel1.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel1.setText(resourceMap.getString("jLabel1.text")); // NOI18N
        jLabel1.setName("jLabel1"); // NOI18N

        // Volume: default 10, range 1 to 1000. The speed spinner below defaults to 10 in 1 to 30.
        spVolume.setModel(new SpinnerNumberModel(10.0, 1.0, 1000.0, 1.0));
        spVolume.setName("spVolume"); // NOI18N

        jLabel2.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel2.setText(resourceMap.getString("jLabel2.text")); // NOI18N
        jLabel2.setName("jLabel2"); // NOI18N

        spSpeed.setModel(new SpinnerNumberModel(10.0, 1.0, 30.0, 1.0));
        spSpeed.setName("spSpeed"); // NOI18N

        GroupLayout pnSyringeMoveLayout = new GroupLayout(pnSyringeMove);
        pnSyringeMove.setLayout(pnSyringeMoveLayout);
        pnSyringeMoveLayout.setHorizontalGroup(
                pnSyringeMoveLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(pnSyringeMoveLayout.createSequentialGroup()
                                .addContainerGap()
                                .add(pnSyringeMoveLayout.createParallelGroup(GroupLayout.CENTER)
                                        .add(btPush, GroupLayout.DEFAULT_SIZE, 94, Short.MAX_VALUE)
                                        .add(btPull, GroupLayout.DEFAULT_SIZE, 94, Short.MAX_VALUE)
                                        .add(jLabel1, GroupLayout.PREFERRED_SIZE, 91, GroupLayout.PREFERRED_SIZE)
                                        .add(spVolume, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .add(jLabel2, GroupLayout.PREFERRED_SIZE, 94, GroupLayout.PREFERRED_SIZE)
                                        .add(spSpeed, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addContainerGap())
        );

        pnSyringeMoveLayout.linkSize(new Component[]{spSpeed, spVolume}, GroupLayout.HORIZONTAL);

        pnSyringeMoveLayout.linkSize(new Component[]{jLabel1, jLabel2}, GroupLayout.HORIZONTAL);

        pnSyringeMoveLayout.setVerticalGroup(
                pnSyringeMoveLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(pnSyringeMoveLayout.createSequentialGroup()
                                .addContainerGap()
                                .add(btPush)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(btPull)
                                .add(18, 18, 18)
                                .add(jLabel1)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(spVolume, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(jLabel2)
                                .add(3, 3, 3)
                                .add(spSpeed, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addContainerGap(21, Short.MAX_VALUE))
        );

        pnTools.setBorder(BorderFactory.createTitledBorder(resourceMap.getString("pnTools.border.title"))); // NOI18N
        pnTools.setName("pnTools"); // NOI18N

        // The focus names must equal the constants of FocusPosition for valueOf to succeed.
        cbFocus.setModel(new DefaultComboBoxModel<>(new String[]{"near", "middle", "far"}));
        cbFocus.setName("cbFocus"); // NOI18N
        cbFocus.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cbFocusActionPerformed(evt);
            }
        });

        // Range 0 to 10 in whole steps, starting at 5.
        slLight.setMajorTickSpacing(1);
        slLight.setMaximum(10);
        slLight.setMinorTickSpacing(1);
        slLight.setSnapToTicks(true);
        slLight.setValue(5);
        slLight.setName("slLight"); // NOI18N
        slLight.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                slLightStateChanged(evt);
            }
        });

        jLabel3.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel3.setText(resourceMap.getString("jLabel3.text")); // NOI18N
        jLabel3.setName("jLabel3"); // NOI18N

        jLabel10.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel10.setText(resourceMap.getString("jLabel10.text")); // NOI18N
        jLabel10.setName("jLabel10"); // NOI18N

        // Scan buttons in the tools box; both are also listed in mComponentsPlateTable3D.
        btScanSupports.setAction(actionMap.get("onScanSupports")); // NOI18N
        btScanSupports.setText(resourceMap.getString("btScanSupports.text")); // NOI18N
        btScanSupports.setName("btScanSupports"); // NOI18N

        btScanPlates.setAction(actionMap.get("onScanPlates")); // NOI18N
        btScanPlates.setText(resourceMap.getString("btScanPlates.text")); // NOI18N
        btScanPlates.setName("btScanPlates"); // NOI18N

        GroupLayout pnToolsLayout = new GroupLayout(pnTools);
        pnTools.setLayout(pnToolsLayout);
        pnToolsLayout.setHorizontalGroup(
                pnToolsLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(pnToolsLayout.createSequentialGroup()
                                .addContainerGap()
                                .add(pnToolsLayout.createParallelGroup(GroupLayout.LEADING)
                                        .add(4, jLabel10, GroupLayout.DEFAULT_SIZE, 101, Short.MAX_VALUE)
                                        .add(4, cbFocus, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .add(4, slLight, GroupLayout.DEFAULT_SIZE, 101, Short.MAX_VALUE)
                                        .add(btScanSupports, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .add(jLabel3, GroupLayout.DEFAULT_SIZE, 101, Short.MAX_VALUE)
                                        .add(btScanPlates, GroupLayout.DEFAULT_SIZE, 101, Short.MAX_VALUE))
                                .addContainerGap())
        );
        pnToolsLayout.setVerticalGroup(
                pnToolsLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(pnToolsLayout.createSequentialGroup()
                                .addContainerGap()
                                .add(btScanSupports)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(btScanPlates)
                                .addPreferredGap(LayoutStyle.RELATED, 18, Short.MAX_VALUE)
                                .add(jLabel3)
                                .add(2, 2, 2)
                                .add(slLight, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.RELATED, 9, Short.MAX_VALUE)
                                .add(jLabel10)
                                .add(3, 3, 3)
                                .add(cbFocus, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addContainerGap(17, Short.MAX_VALUE))
        );

        GroupLayout pnAdvancedLayout = new GroupLayout(pnAdvanced);
        pnAdvanced.setLayout(pnAdvancedLayout);
        pnAdvancedLayout.setHorizontalGroup(
                pnAdvancedLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(pnAdvancedLayout.createSequentialGroup()
                                .addContainerGap()
                                .add(pnScripts, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.UNRELATED)
                                .add(pnControl, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.UNRELATED)
                                .add(pnSyringeMove, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.UNRELATED)
                                .add(pnCalibration, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.UNRELATED)
                                .add(pnTools, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addContainerGap())
        );
        pnAdvancedLayout.setVerticalGroup(
                pnAdvancedLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(pnAdvancedLayout.createSequentialGroup()
                                .addContainerGap()
                                .add(pnAdvancedLayout.createParallelGroup(GroupLayout.LEADING)
                                        .add(pnCalibration, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .add(pnTools, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .add(2, pnSyringeMove, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .add(pnControl, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .add(pnScripts, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                .addContainerGap())
        );

        tpTab.addTab(resourceMap.getString("pnAdvanced.TabConstraints.tabTitle"), pnAdvanced); // NOI18N

        // Collision panel, built here and added as the last tab. onStateChanged removes it on the
        // first state that is not an error and adds it back when a collision is detected.
        pnCollision.setName("pnCollision"); // NOI18N

        jScrollPane1.setName("jScrollPane1"); // NOI18N

        jTextArea1.setBackground(new Color(236, 233, 216));
        jTextArea1.setColumns(20);
        jTextArea1.setEditable(false);
        jTextArea1.setFont(resourceMap.getFont("jTextArea1.font")); // NOI18N
        jTextArea1.setRows(5);
        jTextArea1.setText(resourceMap.getString("jTextArea1.text")); // NOI18N
        jTextArea1.setBorder(null);
        jTextArea1.setName("jTextArea1"); // NOI18N
        jTextArea1.setOpaque(false);
        jScrollPane1.setViewportView(jTextArea1);

        btCollisionMoveTableDown.setAction(actionMap.get("onCollisionMoveTableDown")); // NOI18N
        btCollisionMoveTableDown.setText(resourceMap.getString("btCollisionMoveTableDown.text")); // NOI18N
        btCollisionMoveTableDown.setName("btCollisionMoveTableDown"); // NOI18N

        GroupLayout pnCollisionLayout = new GroupLayout(pnCollision);
        pnCollision.setLayout(pnCollisionLayout);
        pnCollisionLayout.setHorizontalGroup(
                pnCollisionLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(GroupLayout.TRAILING, pnCollisionLayout.createSequentialGroup()
                                .addContainerGap()
                                .add(pnCollisionLayout.createParallelGroup(GroupLayout.TRAILING)
                                        .add(1, jScrollPane1, GroupLayout.DEFAULT_SIZE, 708, Short.MAX_VALUE)
                                        .add(btCollisionMoveTableDown))
                                .addContainerGap())
        );
        pnCollisionLayout.setVerticalGroup(
                pnCollisionLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(2, pnCollisionLayout.createSequentialGroup()
                                .addContainerGap()
                                .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 181, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.UNRELATED)
                                .add(btCollisionMoveTableDown)
                                .addContainerGap())
        );

        // Added at start, so it is present until the first onStateChanged call.
        tpTab.addTab(resourceMap.getString("pnCollision.TabConstraints.tabTitle"), pnCollision); // NOI18N

        GroupLayout pnDownLayout = new GroupLayout(pnDown);
        pnDown.setLayout(pnDownLayout);
        pnDownLayout.setHorizontalGroup(
                pnDownLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(GroupLayout.TRAILING, tpTab, GroupLayout.DEFAULT_SIZE, 733, Short.MAX_VALUE)
                        .add(pnPermCmdBar, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        pnDownLayout.setVerticalGroup(
                pnDownLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(pnDownLayout.createSequentialGroup()
                                .addContainerGap()
                                .add(pnPermCmdBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(tpTab, GroupLayout.PREFERRED_SIZE, 265, Short.MAX_VALUE))
        );

        tpTab.getAccessibleContext().setAccessibleName(resourceMap.getString("tpTab.AccessibleContext.accessibleName")); // NOI18N

        // In a vertical split, the bottom component holds the command bar and the tabs.
        pnSplit.setBottomComponent(pnDown);

        pnUp.setName("pnUp"); // NOI18N

        jScrollPane2.setName("jScrollPane2"); // NOI18N

        ivSample.setName("ivSample"); // NOI18N
        jScrollPane2.setViewportView(ivSample);

        GroupLayout pnUpLayout = new GroupLayout(pnUp);
        pnUp.setLayout(pnUpLayout);
        pnUpLayout.setHorizontalGroup(
                pnUpLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(2, jScrollPane2, GroupLayout.DEFAULT_SIZE, 733, Short.MAX_VALUE)
        );
        pnUpLayout.setVerticalGroup(
                pnUpLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(2, jScrollPane2, GroupLayout.DEFAULT_SIZE, 309, Short.MAX_VALUE)
        );

        // In a vertical split, the left component is the top one: the image viewer.
        pnSplit.setLeftComponent(pnUp);

        GroupLayout pnTopLayout = new GroupLayout(pnTop);
        pnTop.setLayout(pnTopLayout);
        pnTopLayout.setHorizontalGroup(
                pnTopLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(pnSplit, GroupLayout.DEFAULT_SIZE, 735, Short.MAX_VALUE)
        );
        pnTopLayout.setVerticalGroup(
                pnTopLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(pnSplit, GroupLayout.DEFAULT_SIZE, 639, Short.MAX_VALUE)
        );

        mainPanel.add(pnTop);

        menuBar.setName("menuBar"); // NOI18N

        fileMenu.setText(resourceMap.getString("fileMenu.text")); // NOI18N
        fileMenu.setName("fileMenu"); // NOI18N

        // File menu items are bound to their @Action methods by name.
        jMenuItem2.setAction(actionMap.get("onOpenLog")); // NOI18N
        jMenuItem2.setText(resourceMap.getString("jMenuItem2.text")); // NOI18N
        jMenuItem2.setName("jMenuItem2"); // NOI18N
        fileMenu.add(jMenuItem2);

        jMenuItem3.setAction(actionMap.get("onOpenAlarm")); // NOI18N
        jMenuItem3.setText(resourceMap.getString("jMenuItem3.text")); // NOI18N
        jMenuItem3.setName("jMenuItem3"); // NOI18N
        fileMenu.add(jMenuItem3);

        jMenuItem1.setAction(actionMap.get("onOpenScript")); // NOI18N
        jMenuItem1.setText(resourceMap.getString("jMenuItem1.text")); // NOI18N
        jMenuItem1.setName("jMenuItem1"); // NOI18N
        fileMenu.add(jMenuItem1);

        jMenuItem5.setAction(actionMap.get("onOpenImage")); // NOI18N
        jMenuItem5.setText(resourceMap.getString("jMenuItem5.text")); // NOI18N
        jMenuItem5.setName("jMenuItem5"); // NOI18N
        fileMenu.add(jMenuItem5);

        jSeparator3.setName("jSeparator3"); // NOI18N
        fileMenu.add(jSeparator3);

        mnuSaveImageAs.setAction(actionMap.get("onSaveImageAs")); // NOI18N
        mnuSaveImageAs.setText(resourceMap.getString("mnuSaveImageAs.text")); // NOI18N
        mnuSaveImageAs.setName("mnuSaveImageAs"); // NOI18N
        fileMenu.add(mnuSaveImageAs);

        jMenuItem4.setAction(actionMap.get("onSaveAnimation")); // NOI18N
        jMenuItem4.setName("jMenuItem4"); // NOI18N
        fileMenu.add(jMenuItem4);

        jSeparator1.setName("jSeparator1"); // NOI18N
        fileMenu.add(jSeparator1);

        mnuAccessLevel.setText(resourceMap.getString("mnuAccessLevel.text")); // NOI18N
        mnuAccessLevel.setName("mnuAccessLevel"); // NOI18N

        rbAccessLevelUser.setAction(actionMap.get("onAccessLevelUser")); // NOI18N
        bgAccessLevel.add(rbAccessLevelUser);
        // Selected by default to match the initial User level.
        rbAccessLevelUser.setSelected(true);
        rbAccessLevelUser.setText(resourceMap.getString("rbAccessLevelUser.text")); // NOI18N
        rbAccessLevelUser.setName("rbAccessLevelUser"); // NOI18N
        mnuAccessLevel.add(rbAccessLevelUser);

        rbAccessLevelAdmin.setAction(actionMap.get("onAccessLevelAdmin")); // NOI18N
        bgAccessLevel.add(rbAccessLevelAdmin);
        rbAccessLevelAdmin.setText(resourceMap.getString("rbAccessLevelAdmin.text")); // NOI18N
        rbAccessLevelAdmin.setName("rbAccessLevelAdmin"); // NOI18N
        mnuAccessLevel.add(rbAccessLevelAdmin);

        fileMenu.add(mnuAccessLevel);

        mnuUserPreferences.setAction(actionMap.get("onPrefs")); // NOI18N
        mnuUserPreferences.setText(resourceMap.getString("mnuUserPreferences.text")); // NOI18N
        mnuUserPreferences.setName("mnuUserPreferences"); // NOI18N
        fileMenu.add(mnuUserPreferences);

        mnuConfig.setAction(actionMap.get("onConfig")); // NOI18N
        mnuConfig.setText(resourceMap.getString("mnuConfig.text")); // NOI18N
        mnuConfig.setName("mnuConfig"); // NOI18N
        fileMenu.add(mnuConfig);

        jSeparator2.setName("jSeparator2"); // NOI18N
        fileMenu.add(jSeparator2);

        // "quit" is not a method of this class; the framework's action map chain resolves it.
        mnuExit.setAction(actionMap.get("quit")); // NOI18N
        mnuExit.setText(resourceMap.getString("mnuExit.text")); // NOI18N
        mnuExit.setName("mnuExit"); // NOI18N
        fileMenu.add(mnuExit);

        menuBar.add(fileMenu);

        mnuDevices.setText(resourceMap.getString("mnuDevices.text")); // NOI18N
        mnuDevices.setName("mnuDevices"); // NOI18N

        // Device items are check boxes; their tick, already toggled when the action runs, drives
        // onMnuDev.
        mnuDevSyringe.setAction(actionMap.get("onMnuDevSyringe")); // NOI18N
        mnuDevSyringe.setText(resourceMap.getString("mnuDevSyringe.text")); // NOI18N
        mnuDevSyringe.setName("mnuDevSyringe"); // NOI18N
        mnuDevices.add(mnuDevSyringe);

        mnuDevValves.setAction(actionMap.get("onMnuDevValves")); // NOI18N
        mnuDevValves.setText(resourceMap.getString("mnuDevValves.text")); // NOI18N
        mnuDevValves.setName("mnuDevValves"); // NOI18N
        mnuDevices.add(mnuDevValves);

        mnuDevPumps.setAction(actionMap.get("onMnuDevPumps")); // NOI18N
        mnuDevPumps.setText(resourceMap.getString("mnuDevPumps.text")); // NOI18N
        mnuDevPumps.setName("mnuDevPumps"); // NOI18N
        mnuDevices.add(mnuDevPumps);

        mnuDevFocus.setAction(actionMap.get("onMnuDevFocus")); // NOI18N
        mnuDevFocus.setText(resourceMap.getString("mnuDevFocus.text")); // NOI18N
        mnuDevFocus.setName("mnuDevFocus"); // NOI18N
        mnuDevices.add(mnuDevFocus);

        mnuDevTableX.setAction(actionMap.get("onMnuDevTableX")); // NOI18N
        mnuDevTableX.setText(resourceMap.getString("mnuDevTableX.text")); // NOI18N
        mnuDevTableX.setName("mnuDevTableX"); // NOI18N
        mnuDevices.add(mnuDevTableX);

        mnuDevTableY.setAction(actionMap.get("onMnuDevTableY")); // NOI18N
        mnuDevTableY.setText(resourceMap.getString("mnuDevTableY.text")); // NOI18N
        mnuDevTableY.setName("mnuDevTableY"); // NOI18N
        mnuDevices.add(mnuDevTableY);

        mnuDevTableZ.setAction(actionMap.get("onMnuDevTableZ")); // NOI18N
        mnuDevTableZ.setText(resourceMap.getString("mnuDevTableZ.text")); // NOI18N
        mnuDevTableZ.setName("mnuDevTableZ"); // NOI18N
        mnuDevices.add(mnuDevTableZ);

        mnuDevThermostatSEU.setAction(actionMap.get("onMnuDevThermostatSEU")); // NOI18N
        mnuDevThermostatSEU.setText(resourceMap.getString("mnuDevThermostatSEU.text")); // NOI18N
        mnuDevThermostatSEU.setName("mnuDevThermostatSEU"); // NOI18N
        mnuDevices.add(mnuDevThermostatSEU);

        mnuDevThermostatSample.setAction(actionMap.get("onMnuDevThermostatSample")); // NOI18N
        mnuDevThermostatSample.setText(resourceMap.getString("mnuDevThermostatSample.text")); // NOI18N
        mnuDevThermostatSample.setName("mnuDevThermostatSample"); // NOI18N
        mnuDevices.add(mnuDevThermostatSample);

        mnuDevBarcodeReader.setAction(actionMap.get("onMnuDevBarcodeReader")); // NOI18N
        mnuDevBarcodeReader.setText(resourceMap.getString("mnuDevBarcodeReader.text")); // NOI18N
        mnuDevBarcodeReader.setName("mnuDevBarcodeReader"); // NOI18N
        mnuDevices.add(mnuDevBarcodeReader);

        mnuDevSpectrometer.setAction(actionMap.get("onMnuDevSpectrometer")); // NOI18N
        mnuDevSpectrometer.setText(resourceMap.getString("mnuDevSpectrometer.text")); // NOI18N
        mnuDevSpectrometer.setName("mnuDevSpectrometer"); // NOI18N
        mnuDevices.add(mnuDevSpectrometer);

        jSeparator5.setName("jSeparator5"); // NOI18N
        mnuDevices.add(jSeparator5);

        mnuDevPlateTable.setAction(actionMap.get("onMnuDevPlateTable")); // NOI18N
        mnuDevPlateTable.setText(resourceMap.getString("mnuDevPlateTable.text")); // NOI18N
        mnuDevPlateTable.setName("mnuDevPlateTable"); // NOI18N
        mnuDevices.add(mnuDevPlateTable);

        mnuDevSamplePath.setAction(actionMap.get("onMnuDevSamplePath")); // NOI18N
        mnuDevSamplePath.setText(resourceMap.getString("mnuDevSamplePath.text")); // NOI18N
        mnuDevSamplePath.setName("mnuDevSamplePath"); // NOI18N
        mnuDevices.add(mnuDevSamplePath);

        mnuDevCleaningStation.setAction(actionMap.get("onMnuDevCleaningStation")); // NOI18N
        mnuDevCleaningStation.setText(resourceMap.getString("mnuDevCleaningStation.text")); // NOI18N
        mnuDevCleaningStation.setName("mnuDevCleaningStation"); // NOI18N
        mnuDevices.add(mnuDevCleaningStation);

        menuBar.add(mnuDevices);

        helpMenu.setText(resourceMap.getString("helpMenu.text")); // NOI18N
        helpMenu.setName("helpMenu"); // NOI18N

        // Check box item: ticking opens the inspector and unticking disposes it.
        mnuInspector.setAction(actionMap.get("onInspector")); // NOI18N
        mnuInspector.setText(resourceMap.getString("mnuInspector.text")); // NOI18N
        mnuInspector.setName("mnuInspector"); // NOI18N
        helpMenu.add(mnuInspector);

        jSeparator4.setName("jSeparator4"); // NOI18N
        helpMenu.add(jSeparator4);

        aboutMenuItem.setAction(actionMap.get("showAboutBox")); // NOI18N
        aboutMenuItem.setName("aboutMenuItem"); // NOI18N
        helpMenu.add(aboutMenuItem);

        menuBar.add(helpMenu);

        statusPanel.setName("statusPanel"); // NOI18N

        statusPanelSeparator.setName("statusPanelSeparator"); // NOI18N

        statusMessageLabel.setName("statusMessageLabel"); // NOI18N

        statusAnimationLabel.setHorizontalAlignment(SwingConstants.LEFT);
        statusAnimationLabel.setHorizontalTextPosition(SwingConstants.LEADING);
        statusAnimationLabel.setName("statusAnimationLabel"); // NOI18N

        progressBar.setName("progressBar"); // NOI18N

        GroupLayout statusPanelLayout = new GroupLayout(statusPanel);
        statusPanel.setLayout(statusPanelLayout);
        // Message on the left, progress bar and animation label on the right.
        statusPanelLayout.setHorizontalGroup(
                statusPanelLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(statusPanelSeparator, GroupLayout.DEFAULT_SIZE, 907, Short.MAX_VALUE)
                        .add(statusPanelLayout.createSequentialGroup()
                                .addContainerGap()
                                .add(statusMessageLabel)
                                .addPreferredGap(LayoutStyle.RELATED, 737, Short.MAX_VALUE)
                                .add(progressBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(statusAnimationLabel)
                                .addContainerGap())
        );
        statusPanelLayout.setVerticalGroup(
                statusPanelLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(statusPanelLayout.createSequentialGroup()
                                .add(statusPanelSeparator, GroupLayout.PREFERRED_SIZE, 2, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .add(statusPanelLayout.createParallelGroup(GroupLayout.BASELINE)
                                        .add(statusMessageLabel)
                                        .add(statusAnimationLabel)
                                        .add(progressBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .add(3, 3, 3))
        );

        // Installs the assembled main panel, menu bar and status bar on the FrameView.
        setComponent(mainPanel);
        setMenuBar(menuBar);
        setStatusBar(statusPanel);
    }

    private void onSyringeForwardPressed(java.awt.event.MouseEvent evt) {
        // The enabled check keeps a press on a greyed-out button from starting a move.
        if (btSyringeForward.isEnabled ()) {
            onSyringeForward ();
        }
    } // onSyringeForwardPressed

    private void onSyringeForwardReleased(java.awt.event.MouseEvent evt) {
        // Release stops the move only while the button is enabled. onStateChanged keeps it enabled
        // during its own move through mForwardMove, so the stop is reached.
        if (btSyringeForward.isEnabled ()) {
            onSyringeStop ();
        }
    } // onSyringeForwardReleased

    private void onSyringeBackwardPressed(java.awt.event.MouseEvent evt) {
        // Same guard for the backward button.
        if (btSyringeBackward.isEnabled ()) {
            onSyringeBackward ();
        }
    } // onSyringeBackwardPressed

    private void onSyringeBackwardReleased(java.awt.event.MouseEvent evt) {
        // Backward release stops the move; mBackwardMove keeps the button enabled while MOVING.
        if (btSyringeBackward.isEnabled ()) {
            onSyringeStop ();
        }
    } // onSyringeBackwardReleased

    /**
     * Stops the syringe only while it is MOVING and focus left because another window was
     * activated.
     */
    private void onSyringeForwardFocusLost(java.awt.event.FocusEvent evt) {
        try {
            if (getControl ().getState () == State.MOVING &&
                evt.getCause () == java.awt.event.FocusEvent.Cause.ACTIVATION) {
                // Stops a press-and-hold move when another window takes focus mid-press, since the
                // release may then not arrive at this button.
                onSyringeStop ();
            }
        } catch (Exception ex) {
        }
    } // onSyringeForwardFocusLost

    /**
     * Same rule as the forward button: stop only on focus loss caused by window activation while
     * MOVING. Any exception leaves the syringe untouched.
     */
    private void onSyringeBackwardFocusLost(java.awt.event.FocusEvent evt) {
        try {
            if (getControl ().getState () == State.MOVING &&
                evt.getCause () == java.awt.event.FocusEvent.Cause.ACTIVATION) {
                // Same as the forward case.
                onSyringeStop ();
            }
        } catch (Exception ex) {
        }
    } // onSyringeBackwardFocusLost


    private void btRestartMousePressed(java.awt.event.MouseEvent evt) {
        // True when Ctrl was held while pressing Restart.
        mInitHardware = evt.isControlDown ();
    } // btRestartMousePressed


    private void cbFocusActionPerformed(java.awt.event.ActionEvent evt) {
        try {
            scControl ctr = getControl ();
            // Converts the selected text with valueOf, so an item that does not name a
            // FocusPosition constant throws IllegalArgumentException, which goes to onException.
            scDevSamplePath.FocusPosition pos = scDevSamplePath.FocusPosition.valueOf (cbFocus.getSelectedItem ().toString ());
            // Only a different position is sent. When update sets the combo to the controller's
            // value, this listener fires again but finds the two equal and sends nothing.
            if (ctr.getSamplePath ().getFocusPosition () != pos) {
                ctr.setFocusPosition (this, pos, false);
            }
        } catch (Exception ex) {
            onException (ex, false, true);
        }
    } // cbFocusActionPerformed


    private void spWellPlateStateChanged(javax.swing.event.ChangeEvent evt) {
        // Each plate spinner listener refreshes its matching set of row and column spinners.
        updateWellSelectionControls ();
    } // spWellPlateStateChanged

    private void spPipetingFromPlateStateChanged(javax.swing.event.ChangeEvent evt) {
        updatePipetingFromSelectionControls ();
    } // spPipetingFromPlateStateChanged

    private void spPipetingToPlateStateChanged(javax.swing.event.ChangeEvent evt) {
        updatePipetingToSelectionControls ();
    } // spPipetingToPlateStateChanged


    private void slFlowSpeedStateChanged(javax.swing.event.ChangeEvent evt) {
        // For example, slider value 12 shows "12".
        lbFlowSpeedValue.setText (String.valueOf (slFlowSpeed.getValue ()));
    } // slFlowSpeedStateChanged

    private void spWellPlateRecStateChanged(javax.swing.event.ChangeEvent evt) {
        updateRecuperateWellSelectionControls ();
    } // spWellPlateRecStateChanged

    private void spMixWellPlateStateChanged(javax.swing.event.ChangeEvent evt) {
        updateMixWellSelectionControls ();
    } // spMixWellPlateStateChanged


    private void updateWellSelectionControls () {
        try {
            // Errors during these refreshes go to onException without a message box.
            scPnPlateTable.updateWellSelectionControls (getControl (), spWellPlate, spWellCol, spWellRow);
        } catch (Exception ex) {
            onException (ex, false, false);
        }
    } // updateWellSelectionControls

    private void updateRecuperateWellSelectionControls () {
        try {
            // Refreshes the fill selection spinners first, then the recuperate ones.
            scPnPlateTable.updateWellSelectionControls (getControl (), spWellPlate, spWellCol, spWellRow);
            scPnPlateTable.updateWellSelectionControls (getControl (), spWellPlateRec, spWellColRec, spWellRowRec);
        } catch (Exception ex) {
            onException (ex, false, false);
        }
    } // updateRecuperateWellSelectionControls

    private void updatePipetingFromSelectionControls () {
        try {
            scPnPlateTable.updateWellSelectionControls (getControl (), spPipetingFromPlate, spPipetingFromCol, spPipetingFromRow);
        } catch (Exception ex) {
            onException (ex, false, false);
        }
    } // updatePipetingFromSelectionControls

    private void updatePipetingToSelectionControls () {
        try {
            scPnPlateTable.updateWellSelectionControls (getControl (), spPipetingToPlate, spPipetingToCol, spPipetingToRow);
        } catch (Exception ex) {
            onException (ex, false, false);
        }
    } // updatePipetingToSelectionControls

    private void updateMixWellSelectionControls () {
        try
        {
            scPnPlateTable.updateWellSelectionControls (getControl (), spMixWellPlate, spMixWellCol, spMixWellRow);
        } catch (Exception ex) {
            onException (ex, false, false);
        }
    }

    private void showChildDialog(JDialog dlg) {
        // Centred on the main frame and set to hide on close, so menu actions can show the same
        // instance again.
        GUITools.centerComponent (getFrame (), dlg);
        dlg.setDefaultCloseOperation (JDialog.HIDE_ON_CLOSE);
        GUITools.updateLookAndFeel (dlg);
        dlg.setVisible (true);
    } //  showChildDialog

    private void hideChildDialog(JDialog dlg) {
        dlg.setVisible (false);
    } //  hideChildDialog

    private void showChildFrame(JFrame frm) {
        // Child frames get the window icon, are centred, and are disposed on close, since each one
        // is created anew.
        GUITools.setIcon (frm, mIconURL);
        GUITools.centerComponent (getFrame (), frm);
        frm.setDefaultCloseOperation (JFrame.DISPOSE_ON_CLOSE);
        GUITools.updateLookAndFeel (frm);
        frm.setVisible (true);
    } // showChildFrame

    private void hideChildFrame(JFrame frm) {
        frm.setVisible (false);
    } // hideChildFrame


    private boolean checkAdminPwd () throws org.renveno.BaseException {
        // A null result means the dialog was cancelled, which returns false without a message.
        String pwd = GUITools.showPasswordBox (getFrame (), "Enter the administrator password");
        if (pwd != null) {
            scConfig cfg = getControl ().getConfig ();
            // The entry is compared with the configured admin password; a mismatch shows "Invalid
            // password" and returns false.
            if (pwd.equals (cfg.pwd_admin)) {
                return true;
            }
            GUITools.showMessageBox (getFrame (), "Error", "Invalid password");
        }
        return false;
    } // checkAdminPwd


    private scControl getControl () throws org.renveno.BaseException {
        // Every action fetches the controller here. A null instance becomes a BaseException with
        // "Control object is disposed", which the caller's catch handles.
        scControl ctr = scControl.getInstance ();
        if (ctr == null) {
            throw new org.renveno.BaseException ("Control object is disposed");
        }
        return ctr;
    } // getControl


    /* @brief Generic exception handler.
     * @param ex: the exception just happened
     * @param severe: actions have to be taken stopping the whole application
     * @param display_message: set to true to display the exception message in a message box
     * */
    private void onException (final Exception ex, boolean severe, boolean display_message) {
        // Forwards to the controller's handler with the view, the severity and the display flag.
        // If the controller is unavailable or its handler throws, both the new and the original
        // exception are traced through Logger.
        try {
            scControl ctr = getControl ();
            ctr.onException (this, ex, severe, display_message);
        } catch (Exception e) {
            Logger.trace (this, e);
            Logger.trace (this, ex);
        }
    } // onException


    @org.jdesktop.application.Action
    public void onLoadSamples() {
        // Asks the controller to load the plates; failures are reported with a message.
        try {
            scControl ctr = getControl ();
            ctr.loadPlates (this);
        } catch (Exception ex) {
            onException (ex, false, true);
        }
    } // onLoadSamples

    @org.jdesktop.application.Action
    public void onScanSamples() {
        try {
            scControl ctr = getControl ();
            // Runs the controller's scan-and-park command.
            ctr.scanAndPark (this);
        } catch (Exception ex) {
            onException (ex, false, true);
        }
    } // onScanSamples


    @org.jdesktop.application.Action
    public void onDefaultClean() {
        try {
            scControl ctr = getControl ();
            // Pushes the viscosity spinner's level to the controller before the clean, so the
            // clean runs with it.
            applySampelViscositySpinnerValue ();
            // Passes -1.0 for all three clean times rather than reading the clean spinners.
            ctr.clean (this, -1.0, -1.0, -1.0);
        } catch (Exception ex) {
            onException (ex, false, true);
        }
    } // onDefaultClean

    private void fillSample (scDevPlateTable.Well well) {
        // Selects the well, applies the viscosity and then fills the well.
        try {
            scControl ctr = getControl ();
            // Selecting first highlights the well and updates the sample buttons, even if the fill
            // then fails.
            setCurrentWell (well);
            applySampelViscositySpinnerValue ();
            Double volume = (Double) spSampleVolume.getValue ();
            // A plain fill is sent only when no sample is loaded and the controller status is
            // exactly "Cleaned". In every other case the controller is asked to clean and then
            // fill.
            if (!ctr.isSampleLoaded () && ctr.getStatus ().equals ("Cleaned")) {
                // Plate views use zero-based indices while the controller takes one-based ones:
                // plate 0, row 2, column 4 becomes 1, 3, 5. Speed is passed as -1.0.
                ctr.fill (this, well.plate + 1, well.row + 1, well.column + 1, volume.doubleValue (), -1.0);
            } else {
                ctr.cleanAndFill (this, well.plate + 1, well.row + 1, well.column + 1, volume);
            }
        } catch (Exception ex) {
            onException (ex, false, true);
        }
    } // fillSample

    private void recuperateSample (scDevPlateTable.Well well) {
        try {
            scControl ctr = getControl ();
            // Selects the well and applies the viscosity before recuperating.
            setCurrentWell (well);
            applySampelViscositySpinnerValue ();
            // Zero-based indices are shifted by one as in fillSample; the time and speed arguments
            // are fixed values here.
            ctr.recuperate (this, well.plate + 1, well.row + 1, well.column + 1, -1.0, 0.0, 0.0, 0.0);
        } catch (Exception ex) {
            onException (ex, false, true);
        }
    } // recuperateSample


    @org.jdesktop.application.Action
    public void onSampleFill() {
        // Does nothing without a selected well; updateSampleControlsState also disables the button
        // in that case.
        scDevPlateTable.Well current_well = getCurrentWell ();
        if (current_well == null) {
            return;
        }
        fillSample (current_well);
    } // onSampleFill

    @org.jdesktop.application.Action
    public void onSampleRecuperate() {
        // Same guard for recuperation.
        scDevPlateTable.Well current_well = getCurrentWell ();
        if (current_well == null) {
            return;
        }
        recuperateSample (current_well);
    } // onSampleRecuperate

    @org.jdesktop.application.Action
    public void onSampleFlow() {
        try {
            scControl ctr = getControl ();
            // Uses the sample panel's volume and flow time.
            Double volume = (Double) spSampleVolume.getValue ();
            Double time = (Double) spSampleFlowTime.getValue ();
            ctr.flow (this, volume, time);
        } catch (Exception ex) {
            onException (ex, false, true);
        }
    } // onSampleFlow


    @org.jdesktop.application.Action
    public void onForceEnable1() {
        // Forces plate 0; onForceEnable2 and onForceEnable3 force plates 1 and 2.
        onForcePlateEnable (0);
    } // onForceEnable1

    @org.jdesktop.application.Action
    public void onForceEnable2() {
        onForcePlateEnable (1);
    } // onForceEnable2

    @org.jdesktop.application.Action
    public void onForceEnable3() {
        onForcePlateEnable (2);
    } // onForceEnable3


    public void onForcePlateEnable (int index) {
        try {
            scControl ctr = getControl ();
            // Forces the plate enabled, then refreshes the plate panels at once with the current
            // local-command state, so the forced state shows without waiting for the next update.
            ctr.forceEnablePlate (this, index, true);
            updatePlatePanels (ctr, isLocalCommandsEnabled ());
        } catch (Exception ex) {
            onException (ex, false, true);
        }
    } // onForcePlateEnable


    // *** /V I E W   > P A N E L   P L A T E   V I E W P E R *******

    // Implementation of scPnPlateView.PlateViewListener
    @Override
    public void onWellClicked (java.awt.event.MouseEvent e, int plate, int row, int col) {
    } // onWellClicked

    @Override
    public void onWellPressed (java.awt.event.MouseEvent e, int plate, int row, int col) {
        // A press on any well other than the selected one clears the selection.
        scDevPlateTable.Well well = new scDevPlateTable.Well (plate, row, col);
        if (!well.equals (mCurrentWell)) {
            resetCurrentWell ();
        }
    } // onWellPressed

    @Override
    public void onWellReleased (java.awt.event.MouseEvent e, int plate, int row, int col) {
        // Together with the press handler, a single click toggles selection: a click on an
        // unselected well selects it on release, and a second single click on it deselects it. A
        // double click's second release has a click count of 2, so the well stays selected.
        scDevPlateTable.Well well = new scDevPlateTable.Well (plate, row, col);
        if (well.equals (mCurrentWell)) {
            if (e.getClickCount () == 1) {
                resetCurrentWell ();
            }
        } else {
            // The selection colour is reset on every plate view before the new well is selected.
            setCurrentWellColor (mSelectedWellColor);
            setCurrentWell (plate, row, col);
        }
    } // onWellReleased

    @Override
    public void onWellPopupMenu (java.awt.event.MouseEvent e, int plate, int row, int col) {
    } // onWellPopupMenu

    @Override
    public void onWellDoubleClicked (java.awt.event.MouseEvent e, int plate, int row, int col) {
        // If the controller's loaded sample came from this well, it is recuperated; otherwise the
        // well is filled.
        try {
            scControl ctr = getControl ();
            scDevPlateTable.Well well = new scDevPlateTable.Well (plate, row, col);
            setCurrentWellColor (mSelectedWellColor);
            // Selecting first makes getCurrentWell return this well for the comparison below.
            setCurrentWell (well);
            if (ctr.isSampleLoaded () && mCurrentWell != null && getCurrentWell ().equals (ctr.getLoadedWell ())) {
                recuperateSample (well);
            } else {
                fillSample (well);
            }
        } catch (Exception ex) {
            onException (ex, false, true);
        }
    } // onWellDoubleClicked

    @Override
    public void onTitleDoubleClicked (java.awt.event.MouseEvent e) {
        try {
            // Ignored for a single-plate table; otherwise toggles between one enlarged plate and
            // all three.
            if (!getControl ().isSinglePlate ()) {
                if (isDisplayingAllPlateViewPanels ()) {
                    // The event's component is the plate view whose title was clicked.
                    displaySinglePlateViewPanel ((scPnPlateView) e.getComponent ());
                } else {
                    displayAllPlateViewPanels ();
                }
            }
        } catch (Exception ex) {
        }
    } // onTitleDoubleClicked

    @Override
    public void onWellDragged (java.awt.event.MouseEvent e,
                                int plate_from, int row_from, int col_from,
                                int plate_to, int row_to, int col_to)
    {
        try {
            scControl ctr = getControl ();
            // The destination becomes the selected well.
            setCurrentWell (plate_to, row_to, col_to);
            Double volume = (Double) spSampleVolume.getValue ();
            applySampelViscositySpinnerValue ();
            // Indices are made one-based for the controller, and the sample volume spinner
            // supplies the amount.
            ctr.transfer (this,
                          plate_from + 1, row_from + 1, col_from + 1,
                          plate_to + 1, row_to + 1, col_to + 1,
                          volume);
        } catch (Exception ex) {
            onException (ex, false, true);
        }
    } // onWellDragged

    @Override
    public void onWellDraggedToViewer (java.awt.event.MouseEvent e, int plate, int row, int col) {
        // Dragging a well onto the image viewer fills it, through the same path as a double click.
        fillSample (new scDevPlateTable.Well (plate, row, col));
    } // onWellDraggedToViewer

    @Override
    public void onWellDraggedFromViewer (java.awt.event.MouseEvent e, int plate, int row, int col) {
        // Dragging from the viewer back to a well recuperates the sample into that well.
        recuperateSample (new scDevPlateTable.Well (plate, row, col));
    } // onWellDraggedFromViewer

    @Override
    public void onDraggedViewer (java.awt.event.MouseEvent e, boolean left_to_right) {
    } // onDraggedViewer


    /**
     * The selected well in zero-based indices, or null when none is selected.
     */
    private scDevPlateTable.Well mCurrentWell = null;

    private void setCurrentWell (scDevPlateTable.Well well) {
        // Stores the well, clears the highlight on every plate view, then highlights the well on
        // its own view.
        mCurrentWell = well;
        for (scPnPlateView plate_panel : mPlatePanels) {
            plate_panel.resetCurrentWell ();
        }
        if (well != null) {
            // well.plate indexes mPlatePanels directly, so it must be 0, 1 or 2.
            mPlatePanels [well.plate].setCurrentWell (well.row, well.column);
        }
        // The fill and recuperate buttons follow whether a well is selected.
        updateSampleControlsState ();
    } // setCurrentWell

    private scDevPlateTable.Well getCurrentWell () {
        return mCurrentWell;
    } // getCurrentWell

    private void setCurrentWell (int plate, int row, int col) {
        // Convenience form taking a zero-based plate, row and column.
        setCurrentWell (new scDevPlateTable.Well (plate, row, col));
    } // setCurrentWell

    private void resetCurrentWell () {
        // Clearing the selection also disables the fill and recuperate buttons.
        setCurrentWell (null);
    } // resetCurrentWell

    private void setCurrentWellColor (Color c) {
        // Applied to every plate view, not only the one holding the selection.
        for (scPnPlateView plate_panel : mPlatePanels) {
            plate_panel.setCurrentWellColor (c);
        }
    } // setCurrentWellColor

    private void setWellColor (scDevPlateTable.Well well, Color c) throws org.renveno.BaseException {
        scControl ctr = getControl ();
        for (scPnPlateView plate_panel : mPlatePanels) {
            // A panel matches when the well's plate equals its index, or when the well's plate is
            // -1 on a single-plate table, in which case every panel matches.
            if (well.plate == plate_panel.getPlateIndex () ||
                (well.plate == -1 && ctr.isSinglePlate ())) {
                // A null colour restores the well's default look instead of painting it.
                if (c == null) {
                    plate_panel.resetWellColor (well.row, well.column);
                } else {
                    plate_panel.setWellColor (well.row, well.column, c);
                }
            }
        }
    } // setWellColor

    private void resetWellColors () {
        for (scPnPlateView plate_panel : mPlatePanels) {
            plate_panel.resetWellColors ();
        }
    } // resetWellColors

    private void applySampelViscositySpinnerValue () throws org.renveno.BaseException {
        // Sends the spinner's level to the controller only when it differs from the controller's.
        scControl ctr = getControl ();
        scPrefs.ViscosityLevel viscosity_level = (scPrefs.ViscosityLevel)spSampleViscosity.getValue ();
        if (viscosity_level != ctr.getViscosityLevel ()) {
            ctr.setViscosityLevel (this, viscosity_level);
        }
    } // applySampelViscositySpinnerValue

    private void updateSampelViscositySpinnerValue () throws org.renveno.BaseException {
        // The reverse of applySampelViscositySpinnerValue: copies the controller's level into the
        // spinner when they differ.
        scControl ctr = getControl ();
        scPrefs.ViscosityLevel viscosity_level = ctr.getViscosityLevel ();
        if (viscosity_level != (scPrefs.ViscosityLevel)spSampleViscosity.getValue ()) {
            spSampleViscosity.setValue (viscosity_level);
        }
    } // updateSampelViscositySpinnerValue


    private void displaySinglePlateViewPanel (scPnPlateView panel) {
        // Rows are set horizontal on the given panel, and only that panel stays visible.
        panel.setHorizontalRows (true);
        for (scPnPlateView plate_panel : mPlatePanels) {
            plate_panel.setVisible (plate_panel == panel);
        }
    } // displaySinglePlateViewPanel

    private void displayAllPlateViewPanels () {
        // Shows all three views and turns horizontal rows off again.
        for (scPnPlateView plate_panel : mPlatePanels) {
            plate_panel.setVisible (true);
            plate_panel.setHorizontalRows (false);
        }
    } // displayAllPlateViewPanels


    /**
     * The last loaded well seen by updateWells, or null.
     */
    private scDevPlateTable.Well mLoadedWell = null;

    private void updateWells () throws org.renveno.BaseException {
        scControl ctr = getControl ();
        // Compared by reference, so any different object from the controller triggers the
        // recolouring, even one that describes the same well.
        if (mLoadedWell != ctr.getLoadedWell ()) {
            if (mLoadedWell != null) {
                // The previously loaded well keeps a mark in the "already loaded" colour.
                setWellColor (mLoadedWell, mAlreadyLoadedWellColor);
            }
            mLoadedWell = ctr.getLoadedWell ();
            if (mLoadedWell != null) {
                setWellColor (mLoadedWell, mCurrentlyLoadedWellColor);
                // A selection on the well now loaded is cleared.
                if (mLoadedWell.equals (mCurrentWell)) {
                    resetCurrentWell ();
                }
            }
        }
    }
    /**
     * Colour for wells loaded earlier; the next constant marks the well loaded now.
     */
    private final static Color mAlreadyLoadedWellColor = new Color (0x7F, 0x9D, 0xB9);
    private final static Color mCurrentlyLoadedWellColor = new Color (0x00, 0x53, 0xFF);

    private boolean isDisplayingAllPlateViewPanels () {
        try {
            // A single-plate table always counts as showing all panels, and so does any failure to
            // reach the controller.
            if (getControl ().isSinglePlate ()) {
                return true;
            }
            for (scPnPlateView plate_panel : mPlatePanels) {
                if (!plate_panel.isVisible ()) {
                    return false;
                }
            }
            return true;
        } catch (Exception ex) {
            return true;
        }
    } // isDisplayingAllPlateViewPanels

    // *** /V I E W   > P A N E L   S A M P L E   M A N I P U L A T I O N *******

    private void updateSampleControlsState () {
        // Skipped while the panel is disabled, so enabling buttons here cannot undo the panel
        // being turned off.
        if (pnSampleManipulation.isEnabled ()) {
            boolean well_selected = getCurrentWell () != null;
            btSampleFill.setEnabled (well_selected);
            btSampleRecuperate.setEnabled (well_selected);

            // Flowing needs a loaded well, not merely a selected one.
            boolean well_loaded = mLoadedWell != null;
            btSampleFlow.setEnabled (well_loaded);
            spSampleFlowTime.setEnabled (well_loaded);
        }
    } // updateSampleControlsState


    // *** /V I E W   > P A N E L   D E V I C E   L I S T E N E R *******

    // Implementation of Device.DeviceListener
    @Override
    public void onDeviceChangedState (Device device, State state) {
    } // onDeviceChangedState

    @Override
    public void onDeviceConfigurationChanged (Device device) {
    } // onDeviceConfigurationChanged

    @Override
    public void onDeviceValueChanging (Device device, Object value, Object former_value) throws org.renveno.BaseException {
    } // onDeviceValueChanging

    /**
     * Dispatches level changes from the three level sensors registered in initialize, matching
     * each device by object identity; errors are ignored.
     */
    @Override
    public void onDeviceValueChanged (Device device, Object value, Object former_value) {
        try {
            scControl ctr = getControl ();
            if (device == ctr.getWaterLevel ()) {
                updateWaterLevel ();
            }
            else if (device == ctr.getDetergentLevel ()) {
                updateDetergentLevel ();
            }
            else if (device == ctr.getWasteLevel ()) {
                updateWasteLevel ();
            }
        } catch (Exception ex) {
        }
    } // onDeviceValueChanged

    @Override
    public void onDeviceConfigurationSaved (Device device) {
        try {
            scControl ctr = getControl ();
            // Saving the plate table's configuration rebuilds the plate views.
            if (device == ctr.getPlateTable ()) {
                // invokeLater runs the rebuild on the event dispatch thread, whatever thread
                // delivers the callback; errors there are ignored.
                SwingUtilities.invokeLater (new Runnable () {
                    @Override
                    public void run () {
                        try {
                            initializePlateViewers ();
                        } catch (Exception ex) {
                        }
                    }
                });
            }
        } catch (Exception ex) {
        }
    } // onDeviceConfigurationSaved


    private void updateWaterLevel () {
        // NaN stands for "no reading" and is kept when the controller throws.
        double value = Double.NaN;
        try {
            scControl ctr = getControl ();
            value = ctr.getCurrentWaterLevel ();
        } catch (Exception ex) {
        }
        if (Double.isNaN (value)) {
            // Without a reading the off text is "OK"; a reading of 47.6 becomes "48%" through
            // Math.round.
            dipWaterLevel.setTextOff ("OK");
        } else {
            dipWaterLevel.setTextOff (String.valueOf (Math.round (value)) + "%");
        }
        // The tank panel receives the same value, NaN included.
        mPnFluidTanks.setWaterLevel (value);
    } // updateWaterLevel

    private void updateDetergentLevel () {
        // Same scheme as updateWaterLevel, for the detergent sensor.
        double value = Double.NaN;
        try {
            scControl ctr = getControl ();
            value = ctr.getCurrentDetergentLevel ();
        } catch (Exception ex) {
        }
        if (Double.isNaN (value)) {
            dipDetergentLevel.setTextOff ("OK");
        } else {
            dipDetergentLevel.setTextOff (String.valueOf (Math.round (value)) + "%");
        }
        mPnFluidTanks.setDetergentLevel (value);
    } // updateDetergentLevel

    private void updateWasteLevel () {
        // Same scheme, for the waste sensor.
        double value = Double.NaN;
        try {
            scControl ctr = getControl ();
            value = ctr.getCurrentWasteLevel ();
        } catch (Exception ex) {
        }
        if (Double.isNaN (value)) {
            dipWasteLevel.setTextOff ("OK");
        } else {
            dipWasteLevel.setTextOff (String.valueOf (Math.round (value)) + "%");
        }
        mPnFluidTanks.setWasteLevel (value);
    } // updateWasteLevel

    private void updateFluidTanksLevel () {
        try {
            scControl ctr = getControl ();
            State state = ctr.getState ();
            // Levels are read only while the controller is started; otherwise the indicators keep
            // their last text.
            if (state.isStarted ()) {
                updateWaterLevel ();
                updateDetergentLevel ();
                updateWasteLevel ();
            }
        } catch (Exception ex) {
        }
    } // updateFluidTanksLevel


    private boolean mTecanEnabled = false;
    private boolean mModbusEnabled = false;
    private boolean mTwincatEnabled = false;
    /**
     * Thermostat flags captured in initialize. onStateChanged enables each compact thermostat
     * panel only when its flag is set, and update refreshes or clears the panel by the same flag.
     */
    private boolean mThermostatSEUEnabled = false;
    private boolean mThermostatSampleEnabled = false;
    /**
     * Daemon timers that feed the two history charts; initialize cancels any earlier instance
     * before creating a new one.
     */
    java.util.Timer mTimerGraphFluidTanks = null;
    java.util.Timer mTimerGraphTemperature = null;
    
    /**
     * Configures the control window
     */
    public void initialize()
    {
        // Binds the view to the controller's devices and configuration. Panels are configured
        // before being handed to their dialogs, and plate viewers are built before the plate table
        // listener is added. Running it again cancels and replaces the chart timers and adds or
        // removes the fluid tanks tab to match the sensors. Any failure goes to onException
        // without a message box.
        try
        {
            final scControl ctr = getControl();
            final scConfig cfg = ctr.getConfig();
            final boolean single_plate = ctr.isSinglePlate();
            
            // With no admin password configured, the user becomes Admin and the access menu is
            // disabled.
            if( cfg.pwd_admin == null )
            {
                mAccessLevel = AccessLevel.Admin;
                mnuAccessLevel.setEnabled(false);
            }
            else
            {
                mnuAccessLevel.setEnabled(true);
            }
            
            // -- set components panels visible or invisible
            
            GUITools.setHorizontalSpinners(getFrame());
            
            // Multi-plate-only controls are hidden for a single-plate table and shown otherwise.
            for( JComponent component : mComponentsPlateTable3D )
            {
                component.setVisible(! single_plate );
            }
                                    
            setChartBackground();
            
            // All not-detected overlays start hidden; updatePlatePanels shows them as needed.
            for(int i = 0; i < mPlatePanels.length; i++)
            {
                mPlateNotDetectedPanels[i].setVisible(false);
            }
            
            // Plate views are configured before listening to the plate table, whose
            // configuration-saved event rebuilds them.
            initializePlateViewers();
                        
            ctr.getPlateTable().addListener(this);
            
            // ---- fluid reservoirs
            
            initializeFluidTanksViewers();
            
            // Each indicator is bound to the controller's input device; the level inputs also get
            // a display name.
            dipCoverOpen.configure(ctr.getCoverOpen());
            dipWaterLevel.configure(ctr.getWaterEmpty(), "Water Level");
            dipDetergentLevel.configure(ctr.getDetergentEmpty(), "Detergent Level");
            dipWasteLevel.configure(ctr.getWasteFull(), "Waste Level");
            dipVacuum.configure(ctr.getVacuumError());            
            dipFluidTanks.configure(ctr.getFluidTanksStatus());
                        
            for(DigitalInputPanel di_panel : new DigitalInputPanel[]{dipWaterLevel,
            dipDetergentLevel, dipWasteLevel})
            {
                // The three level inputs start with "OK" as off text until a level is read.
                di_panel.setTextOff("OK");
            }
            // Reads the current levels if the controller is already started.
            updateFluidTanksLevel();
            
            //
            updateWellSelectionControls();
            // Each well-selection refresh sets its spinners for the current plate table.
            updateRecuperateWellSelectionControls();
            updatePipetingFromSelectionControls();
            updatePipetingToSelectionControls();
            updateMixWellSelectionControls();
            
            
            // instruments --------------------------------------------------
            
            // --- syringe
            
            pnSyringe.configure(ctr.getSyringe());
            // The panel is configured before the dialog receives it.
            ddSyringe.configure(pnSyringe);
            
            // --- thermostats
            
            jcpSEU.configure(ctr.getExposureTemperatureThermostat());
            // The compact panels on the Temperature tab are bound to the same thermostats as the
            // two thermostat dialogs.
            jcpSampleStorage.configure(ctr.getStorageTemperatureThermostat());
            
            pnThermostatSEU.configure(ctr.getExposureTemperatureThermostat());
            ddThermostatSEU.configure(pnThermostatSEU);
            pnThermostatSample.configure(ctr.getStorageTemperatureThermostat());
            ddThermostatSample.configure(pnThermostatSample);
            
            // spectrometer
            
            pnSpectrometer.configure(ctr.getSpectrometer());
            // The spectrometer panel gets 1000 both as its timer interval and as its auto-update
            // value.
            pnSpectrometer.setTimerInterval(1000);
            pnSpectrometer.setAutoUpdate(1000);            
            pnSpectrometerSampleMeasure.configure(ctr.getSpectrometer());
            pnSpectrometerSampleMeasure.setTimerInterval(1000);
            // The measurement panel comes before the spectrometer panel in the dialog.
            ddSpectrometer.configure(new DevicePanel[]{pnSpectrometerSampleMeasure, pnSpectrometer});
            pnSpectrometer.setPreferredSize(new Dimension(pnSpectrometer.getPreferredSize().width, 300));
            // Dialog height 630, just within the 632 cap set in the constructor.
            ddSpectrometer.setSize(ddSpectrometer.getWidth(), 630);

            // sample path            
            
            pnSamplePath.configure(ctr.getSamplePath());
            ddSamplePath.configure(pnSamplePath);
            
            // valves
            
            pnSyringeValve.configure(ctr.getSyringeValve());
            pnCleaningValve.configure(ctr.getCleaningValve());
            // Both valve panels side by side under the title "Valves".
            ddValves.configure(new DevicePanel[]{pnSyringeValve, pnCleaningValve},
            "Valves", DeviceDialog.Layout.horizontal);
            
            // pumps
            
            pnMembranePump.configure(ctr.getMembranePump());
            pnWaterPump.configure(ctr.getWaterPump());
            pnDetergentPump.configure(ctr.getDetergentPump());
            pnVenturi.configure(ctr.getVenturi());
            pnVenturiOverflow.configure(ctr.getOverflowVenturi());
            pnDryValve.configure(ctr.getDryValve());
            
            // All six pump and output panels in one dialog titled "Pumps".
            ddPumps.configure(new DevicePanel[]{pnWaterPump, pnDetergentPump,
            pnMembranePump, pnVenturi, pnVenturiOverflow, pnDryValve}, "Pumps");
            
            // --- focus
            
            pnLight.configure(ctr.getLightLevel());
            // The light panel refreshes with 5000; the focus panel gets 2000 below.
            pnLight.setAutoUpdate(5000);
            pnFocus.configure(ctr.getFocusMotor());
            // Joystick control only when isModbusConfigured is false.
            pnFocus.setJoystickEnabled(! ctr.isModbusConfigured());
            // Referencing of the focus motor is set to run asynchronously.
            pnFocus.setAsyncReferencing(true);
            ddFocus.configure(new DevicePanel[]{pnLight, pnFocus});
            pnFocus.setAutoUpdate(2000);
            
            // --- table
            
            pnTableX.configure(ctr.getTableX());
            pnTableX.setAutoUpdate(1000);
            ddTableX.configure(pnTableX);
            pnTableY.configure(ctr.getTableY());
            ddTableY.configure(pnTableY);
            pnTableY.setAutoUpdate(1000);
            pnTableZ.configure(ctr.getTableZ());
            ddTableZ.configure(pnTableZ);
            pnTableZ.setAutoUpdate(1000);
            
            // --- plate loader
            
            pnPlate.setAutoUpdate(1000);
            // Plate-type panel bound to getPlate(1) and titled "Plate Types"; it shows as a tab
            // beside the plate table panel.
            pnPlate.configure(ctr.getPlate(1), "Plate Types");
            pnPlateTable.configure(ctr.getPlateTable());
            ddPlateTable.configure(new DevicePanel[]{pnPlateTable, pnPlate},
            "Plate Table", DeviceDialog.Layout.tabbed);
            
            // Configuration flags read once here; the thermostat flags gate the compact panels in
            // onStateChanged and update.
            mTecanEnabled = ctr.isTecanConfigured();
            mModbusEnabled = ctr.isModbusConfigured();
            mTwincatEnabled = ctr.isTwincatConfigured();
            mThermostatSEUEnabled = ctr.isExposureTemperatureThermostatConfigured();
            mThermostatSampleEnabled = ctr.isStorageTemperatureThermostatConfigured();
            
            // table panels
            ((TitledBorder)pnTemperatureSample.getBorder()).setTitle("Storage Temperature");
            // Changing a TitledBorder's title does not repaint it, so each panel is repainted
            // after its title is set.
            pnTemperatureSample.repaint();
            ((TitledBorder)pnTemperatureSEU.getBorder()).setTitle("Exposure Temperature");
            pnTemperatureSEU.repaint();
            
            //
            
            if( ! single_plate )
            {
                // The cleaning station and barcode reader exist only on a multi-plate table; in
                // single-plate mode their dialogs stay unconfigured.
                pnCleaningStation.configure(ctr.getCleaningStation());
                ddCleaningStation.configure(pnCleaningStation);
                pnCleaningStation.setAutoUpdate(1000);
                
                // barcode reader
                
                pnBarcodeReader.configure(ctr.getBarcodeReader());
                ddBarcodeReader.configure(pnBarcodeReader);
            }
            
            // Menu items are hidden for devices that the controller reports as absent.
            mnuDevCleaningStation.setVisible(! ctr.isSinglePlate());
            mnuDevBarcodeReader.setVisible(ctr.isBarcodeReaderConfigured());
            mnuDevSpectrometer.setVisible(ctr.isSpectrometerConfigured());
            
            // Updates the radio items after the access level may have been forced to Admin above.
            setAccessLevelDisplay();
            
            
            // ---- temperature time chart
            
            tcTemperature.configure(
                new TimeChart.TimeChartGraph[]{
                new TimeChart.TimeChartGraph("Storage Temperature", Color.BLUE),
                new TimeChart.TimeChartGraph("Exposure Temperature", Color.RED)},
                null, null, 10 * 60 * 1000); // 10 minutes in milliseconds
            // Two series, storage in blue and exposure in red, with the fonts and colours from
            // formatTimeChart.
            formatTimeChart(tcTemperature);
            
            
            // Cancels the timer from an earlier initialize, so only one timer feeds the chart.
            if( mTimerGraphTemperature != null )
            {
                mTimerGraphTemperature.cancel();
                mTimerGraphTemperature = null;
            }
            
            // The second argument makes it a daemon thread, which does not keep the JVM alive.
            mTimerGraphTemperature = new java.util.Timer(
            "Timer- temperature chart", true);
            // Timer.schedule with a period uses fixed delay, so a slow sample pushes later ones
            // back rather than bunching them.
            mTimerGraphTemperature.schedule(
                new TimerTask()
            {
                // True while samples are flowing; it lets the catch add one break in the curve per
                // stop rather than one per tick.
                private boolean running = true;
                
                @Override
                public void run()
                {
                    try
                    {
                        // A stopped controller takes the exception path, which draws the break.
                        if( ! ctr.getState().isStarted() )
                        {
                            throw new BaseException("Stopped");
                        }
                        // An unconfigured thermostat leaves NaN in its slot.
                        double reg[] = new double[]{Double.NaN, Double.NaN};
                        if( ctr.isStorageTemperatureThermostatConfigured() )
                        {
                            reg[0] = ctr.getTemperatureSampleStorage();
                        }
                        if( ctr.isExposureTemperatureThermostatConfigured() )
                        {
                            reg[1] = ctr.getTemperatureSampleExposure();
                        }
                        
                        // Runs on the timer thread, not on the event dispatch thread.
                        tcTemperature.add(reg);
                        running = true;
                    }
                    catch(Exception ex)
                    {
                        try
                        {
                            if( running )
                            {
                                // Example: ticks 1 and 2 fail, with running true and then false,
                                // so terminators are added only on tick 1; a later successful tick
                                // sets running back to true.
                                tcTemperature.addTerminators();
                            }
                        }
                        catch(Exception e)
                        {
                        }
                        running = false;
                    }
                }
            }, 2 * 1000L, 2000L); // every 2 sec
            
            //
            
            boolean show_fluid_tanks_history = hasFluidTankLevelSensors();
            
            // The fluid tanks tab is shown only when a level sensor exists.
            if( show_fluid_tanks_history )
            {
                try
                {
                    // add fluid presence history panel
                    
                    if( ! GUITools.containsComponent(tpTab, pnFluidTanks) )
                    {
                        // Index 3 is the tab's place from initComponents, after Samples, Commands
                        // and Temperature.
                        final int index = 3;
                        tpTab.add(pnFluidTanks, index);                        
                        tpTab.setTitleAt(index, getResourceMap().
                            getString("pnFluidTanks.TabConstraints.tabTitle"));
                    }
                }
                catch(Exception ex)
                {
                }
            }
            else
            {
                // remove fluid presence history panel
                 
                if( GUITools.containsComponent(tpTab, pnFluidTanks) )
                {
                    // Without sensors the tab is removed.
                    tpTab.remove(pnFluidTanks);
                }
            }                        
            
            //
            
            if( show_fluid_tanks_history )
            {
                tcFluidLevel.configure(
                new TimeChart.TimeChartGraph[]{
                new TimeChart.TimeChartGraph("Water Level", Color.BLUE),
                new TimeChart.TimeChartGraph("Detergent Level", Color.GREEN),
                new TimeChart.TimeChartGraph("Waste Level", Color.RED)},
                null, null, 24 * 60 * 60 * 1000); // X axis range is 1 day
                // Three series: water in blue, detergent in green, waste in red.
                formatTimeChart(tcFluidLevel);
                // Levels are percentages, so the Y axis is fixed at 0 to 100.
                tcFluidLevel.setY1AxisScale(0.0, 100.0);
                
                //
                
                if( mTimerGraphFluidTanks != null )
                {
                    // Same replacement as for the temperature timer.
                    mTimerGraphFluidTanks.cancel();
                    mTimerGraphFluidTanks = null;
                }
                
                mTimerGraphFluidTanks = new java.util.Timer("Timer- fluid tanks chart", true);
                
                // One sample every 300 seconds, so the one-day window holds up to 86400 / 300 =
                // 288 points.
                mTimerGraphFluidTanks.schedule(
                    new TimerTask()
                {
                    private boolean running = true;
                    
                    @Override
                    public void run()
                    {
                        try
                        {
                            if( ! ctr.getState().isStarted() )
                            {
                                throw new BaseException("Stopped");
                            }
                            // Each sensor fills its own slot, and NaN remains for one that fails.
                            double reg[] = new double[]
                            {Double.NaN, Double.NaN, Double.NaN};
                            // Separate try blocks, so one failing sensor does not drop the other
                            // two values.
                            try
                            {
                                reg[0] = ctr.getCurrentWaterLevel();
                            }
                            catch(Exception ignored)
                            {
                            }
                            try
                            {
                                reg[1] = ctr.getCurrentDetergentLevel();
                            }
                            catch(Exception ignored)
                            {
                            }
                            try
                            {
                                reg[2] = ctr.getCurrentWasteLevel();
                            }
                            catch(Exception ignored)
                            {
                            }
                            
                            tcFluidLevel.add(reg);
                            running = true;
                        }
                        catch(Exception ex)
                        {
                            try
                            {
                                if( running )
                                {
                                    // Same break handling as the temperature chart.
                                    tcFluidLevel.addTerminators();
                                }
                            }
                            catch(Exception e)
                            {
                            }
                            running = false;
                        }
                    }
                }, 2 * 1000L, 300 * 1000L); // first after 2 sec, then every 5 minutes
            }
            
            // listen to the level sensors
                        
            if( ctr.getWaterLevel() != null )
            {
                // Only sensors that exist get this view as a listener, which feeds
                // onDeviceValueChanged.
                ctr.getWaterLevel().addListener(this);
            }
            if( ctr.getDetergentLevel() != null )
            {
                ctr.getDetergentLevel().addListener(this);
            }
            if( ctr.getWasteLevel() != null )
            {
                ctr.getWasteLevel().addListener(this);
            }
        }
        catch(Exception ex)
        {
            // Failures are reported without a message box.
            onException(ex, false, false);
        }
    }
    
    private void formatTimeChart(TimeChart tc)
    {
        // Fixed label font, label colour and axis colour shared by both charts.
        tc.setLabelFont(new Font("Tahoma", 0, 11));
        tc.setLabelColor(new Color(0, 0, 0));
        tc.setAxisColor(new Color(92, 120, 141));
    }
    
    private void initializePlateViewers() throws BaseException
    {
        // A single-plate table uses only pnPlate1, shown alone with horizontal rows; otherwise all
        // three views are configured and shown.
        final scControl ctr = getControl();
        
        if( ctr.isSinglePlate() )
        {
            scPnPlateView.configureSinglePlateView(ctr, pnPlate1, this);
            displaySinglePlateViewPanel(pnPlate1);
        }
        else
        {
            scPnPlateView.configureThreePlateViews(
            ctr, pnPlate1, pnPlate2, pnPlate3, this);
            displayAllPlateViewPanels();
        }
        
        // set selected well color at plate view panels
        
        setCurrentWellColor(mSelectedWellColor);
        
        // Clears the selection, forgets the loaded well and wipes the well colours, so no
        // highlight from the previous configuration remains. With mLoadedWell null, the next
        // updateWells marks the loaded well again.
        resetCurrentWell();
        mLoadedWell = null;
        resetWellColors();
    }
    
    private void setStateIcon(State state)
    {
        // Active states animate. Other states stop the animation and show either the first busy
        // frame, when ready, or the idle icon.
        if( state.isActive() )
        {
            if( ! busyIconTimer.isRunning() )
            {
                statusAnimationLabel.setIcon(busyIcons[0]);
                busyIconIndex = 0;
                busyIconTimer.start();
            }
        }
        else
        {
            if( busyIconTimer.isRunning() )
            {
                busyIconTimer.stop();
            }
            if( state.isReady() )
            {
                // The ready state shows the first animation frame as a still icon.
                statusAnimationLabel.setIcon(busyIcons[0]);
            }
            else
            {
                statusAnimationLabel.setIcon(idleIcon);
            }
        }
    }
    
    private scPrefs.SampleType mFormerSampleType = null;
    
    private void updateSampleTypeIcon()
    {
        try
        {
            scPrefs.SampleType type = null;
            {
                // The sample type is read only while started; otherwise it stays null.
                if( getControl().getState().isStarted() )
                {
                    type = getControl().getSampleType();
                }
            }
            // Nothing is redrawn when the type has not changed.
            if( type == mFormerSampleType )
            {
                return;
            }
            mFormerSampleType = type;
            
            if( type == null )
            {
                lbSampleType.setIcon(IndicatorLight.getIcon(
                    IndicatorLight.Color.None));
                lbSampleType.setText("Unknown");
            }
            else
            {
                // green, yellow and red each set a matching light and text; any other constant
                // leaves the label as it was.
                switch(type)
                {
                    case green:
                        lbSampleType.setIcon(IndicatorLight.getIcon(
                            IndicatorLight.Color.Green));
                        lbSampleType.setText("Green");
                    break;
                    case yellow:
                        lbSampleType.setIcon(IndicatorLight.getIcon(
                            IndicatorLight.Color.Yellow));
                        lbSampleType.setText("Yellow");
                    break;
                    case red:
                        lbSampleType.setIcon(IndicatorLight.getIcon(
                            IndicatorLight.Color.Red));
                        lbSampleType.setText("Red");
                    break;
                }
            }
        }
        catch(Exception ex)
        {
        }
    }
    
    /**
     * Starts empty, so an empty position on the first call counts as unchanged and the label keeps
     * its initial "Unknown".
     */
    private String mFormerPlatePosition = "";
    
    private void updatePlatePosition()
    {
        // Reads the table position while started, treats null as empty, and rewrites the label
        // only when the position changed.
        String plate_position = null;
        boolean parked = false;
        boolean loading = false;
        
        try
        {
            State state = getControl().getState();
            if( state.isStarted() )
            {
                scDevPlateTable plate = getControl().getPlateTable();
                if( plate != null )
                {
                    plate_position = plate.getCurrentPosition();
                }
            }
            if( plate_position == null )
            {
                plate_position = "";
            }
            if( plate_position.equals(mFormerPlatePosition) )
            {
                // no change
                return;
            }
            if( plate_position.length() == 0 )
            {
                lbPlatePosition.setText("Unknown");
                lbPlatePosition.setIcon(IndicatorLight.getIcon(
                    IndicatorLight.Color.None));
            }
            else
            {
                lbPlatePosition.setText(plate_position);
                // "Parked" and "Load Position" show green; any other non-empty position shows
                // yellow.
                if( plate_position.equals("Parked") )
                {
                    parked = true;
                    lbPlatePosition.setIcon(IndicatorLight.getIcon(
                        IndicatorLight.Color.Green));
                }
                else if( plate_position.equals("Load Position") )
                {
                    loading = true;
                    lbPlatePosition.setIcon(IndicatorLight.getIcon(
                        IndicatorLight.Color.Green));
                }
                else
                {
                    lbPlatePosition.setIcon(IndicatorLight.getIcon(
                        IndicatorLight.Color.Yellow));
                }
            }
            
            // save new position
            mFormerPlatePosition = plate_position;
        }
        catch(Exception ex)
        {
        }
    }
    
    private void updatePlatePositionButtons()
    {
        try
        {
            final scControl ctr = getControl();
            final State state = ctr.getState();
            // Plate buttons need READY or LOADING and no local lockout.
            final boolean plate_buttons_enabled =
            (state == State.READY || state == State.LOADING) &&
            ! ctr.getLocalLockout();
            
            // Load is also disabled when the table is already at its load position, as read from
            // the cache.
            btLoadSamples.setEnabled(plate_buttons_enabled &&
            ! ctr.getPlateTable().isLoadPosition(ReadMode.CACHED));
            // With barcode scanning, scan is also allowed in LOADING even under lockout. For
            // example, LOADING with lockout gives plate_buttons_enabled false but leaves scan
            // enabled.
            if( ctr.isPlateBarcodeScanEnabled() )
            {
                btScanSamples.setEnabled(plate_buttons_enabled ||
                ctr.getState() == State.LOADING);
            }
            else
            {
                // Without barcode scanning, scan is also disabled at the table's default position.
                btScanSamples.setEnabled((plate_buttons_enabled ||
                ctr.getState() == State.LOADING) &&
                ! ctr.getPlateTable().isDefaultPosition(ReadMode.CACHED));
            }
        }
        catch(Exception ex)
        {
            // Any failure disables both buttons.
            btLoadSamples.setEnabled(false);
            btScanSamples.setEnabled(false);
        }
    }

    private void updatePlateIDs() {
        try {
            scControl ctr = getControl();
            // Plate IDs are shown only on a multi-plate table; a plate without a valid ID gets
            // null.
            if (!ctr.isSinglePlate()) {
                for (int i = 0; i < mPlatePanels.length; i++) {
                    if (ctr.hasValidPlateID(i))
                        mPlatePanels[i].setCurrentID(ctr.getPlateID(i));
                    else
                        mPlatePanels[i].setCurrentID(null);
                }
            }
        } catch (Exception ex) {
        }
    }


    // Hardware status
    //======================================================================================
    private String mFormerHardwareStatus = null;

    private void updateHardwareStatus() {
        try {
            // A null status is shown as "Unknown", and an unchanged status skips the update.
            String hardware_status = getControl().getHardwareStatus();
            if (hardware_status == null) hardware_status = "Unknown";
            if (hardware_status.equals(mFormerHardwareStatus)) return;

            // Change status label and icon
            mFormerHardwareStatus = hardware_status;
            lbHardwareStatus.setText(hardware_status);
            // "Unknown" shows no light, "OK" shows green, and anything else shows red.
            if (hardware_status.equals("Unknown"))
                lbHardwareStatus.setIcon(IndicatorLight.getIcon(IndicatorLight.Color.None));
            else if (hardware_status.equals("OK"))
                lbHardwareStatus.setIcon(IndicatorLight.getIcon(IndicatorLight.Color.Green));
            else
                lbHardwareStatus.setIcon(IndicatorLight.getIcon(IndicatorLight.Color.Red));
        } catch (Exception ex) {
        }
    }

    // Thermostat status and temperatures
    //======================================================================================
    private String mFormerStorageThermostatStatus = null;
    private String mFormerExposureThermostatStatus = null;
    /**
     * NaN start values; see the comparisons at the end of updateTemperatureViewers.
     */
    private double mFormerStorageThermostatTemperature = Double.NaN;
    private double mFormerExposureThermostatTemperature = Double.NaN;

    private void updateTemperatureViewers() {
        // Each thermostat is read independently. The defaults stay "Unknown", no colour and NaN
        // when the controller is not started or a read throws.
        double storage_temperature = Double.NaN;
        // Boxed Double; the comparison below unboxes it.
        Double exposure_temperature = Double.NaN;
        IndicatorLight.Color storage_color = IndicatorLight.Color.None;
        IndicatorLight.Color exposure_color = IndicatorLight.Color.None;
        String storage_status = "Unknown";
        String exposure_status = "Unknown";

        // Exposure thermostat state
        try {
            // Get information if machine is running
            if (getControl().getState().isStarted()) {
                if (getControl().isExposureTemperatureThermostatConfigured()) {
                    SerialThermostat thermostat =
                            getControl().getExposureTemperatureThermostat();
                    // An offline thermostat shows "Offline" in red. An online one shows its state
                    // description, green for READY and yellow otherwise.
                    if (thermostat.isOnline()) {
                        // Get exposure temperature
                        exposure_temperature = getControl().getTemperatureSampleExposure();
                        State state = thermostat.getState();
                        exposure_status = state.getDescription();
                        // Descriptions longer than 8 characters keep only their first 8; a
                        // 12-character description loses its last 4.
                        if (exposure_status.length() > 8)
                            exposure_status = exposure_status.substring(0, 8);

                        // Get exposure color
                        if (state == State.READY)
                            exposure_color = IndicatorLight.Color.Green;
                        else
                            exposure_color = IndicatorLight.Color.Yellow;
                    } else {
                        exposure_status = "Offline";
                        exposure_color = IndicatorLight.Color.Red;
                    }
                } else
                    exposure_status = "Disabled";     // exposure thermostat not configured
            }
        } catch (Exception ex) {
        }

        // Storage thermostat state
        try {
            // Get information if machine is running
            if (getControl().getState().isStarted()) {
                if (getControl().isStorageTemperatureThermostatConfigured()) {
                    SerialThermostat thermostat = getControl().getStorageTemperatureThermostat();
                    // Same rules as for the exposure thermostat.
                    if (thermostat.isOnline()) {
                        // Get storage temperature
                        storage_temperature = getControl().getTemperatureSampleStorage();
                        State state = thermostat.getState();
                        storage_status = state.getDescription();
                        if (storage_status.length() > 8)
                            storage_status = storage_status.substring(0, 8);

                        // Get color
                        if (state == State.READY)
                            storage_color = IndicatorLight.Color.Green;
                        else
                            storage_color = IndicatorLight.Color.Yellow;
                    } else {
                        storage_status = "Offline";
                        storage_color = IndicatorLight.Color.Red;
                    }
                } else
                    storage_status = "Disabled";       // storage thermostat not configured
            }
        } catch (Exception ex) {
        }

        // Refresh views
        if (!storage_status.equals(mFormerStorageThermostatStatus)) {
            mFormerStorageThermostatStatus = storage_status;
            lbCirculatorStorage.setText(storage_status);
            lbCirculatorStorage.setIcon(IndicatorLight.getIcon(storage_color));
            // The readout is hidden for "Offline" and "Disabled" and shown otherwise, including
            // for "Unknown".
            txtStorageTemperatureReadout.setVisible(!storage_status.equals("Offline") && !storage_status.equals("Disabled"));
        }
        if (!exposure_status.equals(mFormerExposureThermostatStatus)) {
            mFormerExposureThermostatStatus = exposure_status;
            lbCirculatorExposure.setText(exposure_status);
            lbCirculatorExposure.setIcon(IndicatorLight.getIcon(exposure_color));
            txtExposureTemperatureReadout.setVisible(!exposure_status.equals("Offline") && !exposure_status.equals("Disabled"));
        }
        // NaN never equals NaN, so while there is no reading this branch rewrites the empty text
        // on every call.
        if (storage_temperature != mFormerStorageThermostatTemperature) {
            mFormerStorageThermostatTemperature = storage_temperature;
            txtStorageTemperatureReadout.setText(Double.isNaN(storage_temperature) ? "" :
                    DataTools.convertDoubleToString(storage_temperature, 1));
        }
        if (exposure_temperature != mFormerExposureThermostatTemperature) {
            mFormerExposureThermostatTemperature = exposure_temperature;
            txtExposureTemperatureReadout.setText(Double.isNaN(exposure_temperature) ? "" :
                    DataTools.convertDoubleToString(exposure_temperature, 1));
        }
    }

    /**
     * For each plate, decides whether its view is enabled, whether the not-detected overlay shows,
     * and whether that overlay's controls are enabled.
     */
    private void updatePlatePanels(scControl ctr, boolean local_commands_enabled) {
        for (int i = 0; i < mPlatePanels.length; i++) {
            // Get enable status
            scPnPlateView plate_panel = mPlatePanels[i];
            boolean plate_enabled = local_commands_enabled;
            boolean plate_scan_failed = false;
            boolean scanend_plate_codebars = ctr.scannedPlateCodebars();
            // A forced plate ignores a failed scan, both for enabling and for the overlay.
            boolean force_enable = ctr.isPlateForceEnabled(i);

            // Scan failed if barcode scanning is enabled and no valid plate ID was read
            if (ctr.isPlateBarcodeScanEnabled() && !ctr.hasValidPlateID(i)) {
                // A scan counts as failed only if barcode scanning is on, the plate has no valid
                // ID, and its plate reports that it scans a codebar.
                scDevPlate plate = ctr.getCurrentPlate(i);
                if ((plate != null)) {
                    if (plate.getScanPlateCodebar()) plate_scan_failed = true;
                }
            }
            // Example: local commands on, scan failed, plate not forced, so the view is disabled.
            if (plate_enabled && plate_scan_failed && !force_enable)
                plate_enabled = false;
            plate_panel.setEnabled(plate_enabled);

            // Set 'not detected' panel visibility
            boolean plate_not_detected_panel_visible =
                    plate_scan_failed && scanend_plate_codebars && !force_enable
                            && ctr.getState() != State.LOADING;
            // The overlay shows only when the scan failed, codebars have been scanned, the plate
            // is not forced and the state is not LOADING; the wells are hidden while it shows.
            // Visibility changes only on a difference.
            if (plate_not_detected_panel_visible != mPlateNotDetectedPanels[i].isVisible()) {
                mPlateNotDetectedPanels[i].setVisible(plate_not_detected_panel_visible);
                plate_panel.setWellsVisible(!plate_not_detected_panel_visible);
            }

            // Disable plate detection panel if local commands are not enabled
            GUITools.setPanelEnabled(mPlateNotDetectedPanels[i], local_commands_enabled);
        }
    }

    // Local commands enabled
    //======================================================================================

    private boolean isLocalCommandsEnabled() {
        // Local commands need READY and no local lockout; any failure counts as disabled.
        try {
            scControl ctr = getControl();
            State state = ctr.getState();

            return (state == State.READY) && !ctr.getLocalLockout();
        } catch (Exception ex) {
            return false;
        }
    }

    // scControl.scViewer implementation
    //======================================================================================
    public void onStateChanged(State state, State former_state, String status) {
        // Applies a state change to the whole window: status text, menus, dialogs, command panels,
        // buttons, indicators, overlays, the collision tab and well colours. updateState also
        // calls it, with the same state as new and former.
        boolean lockout = true;

        // Get state and lockout
        scControl ctr;
        try {
            ctr = getControl();
        } catch (Exception ex) {
            // Without a controller nothing is updated.
            return;
        }
        lockout = ctr.getLocalLockout();

        // Change status label
        statusMessageLabel.setText(status);


        // Enable/disable dialog boxes
        boolean can_configure =
                (state == State.READY) ||
                        (state == State.LOADING) ||
                        (state == State.STOPPED) ||
                        !state.isNormal();                 // for initialization error
        // Configuration and preferences are allowed in READY, LOADING and STOPPED, or in any state
        // that is not normal, such as an initialisation error.
        mnuConfig.setEnabled(can_configure);
        mnuUserPreferences.setEnabled(can_configure);

        // Enable/disable configuration/tuning dialog boxes
        boolean tunning_access =
                ((state == State.READY) ||
                        (state == State.LOADING) ||
                        (state == State.ALARM)) &&
                        (mAccessLevel == AccessLevel.Admin);
        // Tuning needs Admin and READY, LOADING or ALARM. The config-forms expression below
        // reduces to Admin alone.
        boolean tunning_forms_enabled = tunning_access;
        boolean config_forms_enabled =
                ((mAccessLevel == AccessLevel.User) ||
                        (mAccessLevel == AccessLevel.Admin)) &&
                        (mAccessLevel == AccessLevel.Admin);
        // All fourteen dialogs get the same two flags.
        for (DeviceDialog dlg : mDeviceDialogs)
            dlg.setEnabled(tunning_forms_enabled, config_forms_enabled);

        boolean local_commands_enabled = isLocalCommandsEnabled();

        // Enable/disable sample manipulation panel
        GUITools.setPanelEnabled(pnSampleManipulation, local_commands_enabled);

        // Runs after the sample panel is enabled or disabled, since it acts only on an enabled
        // panel.
        updateSampleControlsState();

        // Enable/disable plate buttons
        updatePlatePanels(ctr, local_commands_enabled);

        // Enable/disable command panels
        GUITools.setPanelEnabled(pnLoadSample, local_commands_enabled);
        GUITools.setPanelEnabled(pnUnloadSample, local_commands_enabled);
        GUITools.setPanelEnabled(pnClean, local_commands_enabled);
        GUITools.setPanelEnabled(pnMixing, local_commands_enabled);
        GUITools.setPanelEnabled(pnPipetting, local_commands_enabled);
        GUITools.setPanelEnabled(pnSyringeMove, local_commands_enabled);
        slFlowSpeed.setEnabled(local_commands_enabled);
        lbFlowSpeed.setEnabled(slFlowSpeed.isEnabled());
        lbFlowSpeedValue.setEnabled(slFlowSpeed.isEnabled());
        // Each syringe button is enabled with local commands, or during MOVING if it started that
        // move. For example, holding forward in READY leads to MOVING: forward stays enabled while
        // backward turns off.
        btSyringeForward.setEnabled(
                local_commands_enabled ||
                        ((state == State.MOVING) && mForwardMove)
        );
        btSyringeBackward.setEnabled(
                local_commands_enabled ||
                        ((state == State.MOVING) && mBackwardMove)
        );
        btSyringeFixedLiquidPosition.setEnabled(local_commands_enabled);

        // Enable/disable thermostat compact panels
        boolean local_commands_enabled_in_loading =
                ((state == State.READY) ||
                        (state == State.LOADING) ||
                        (state == State.ALARM)) && !lockout;
        // Compact thermostat panels need READY, LOADING or ALARM, no lockout, and a configured
        // thermostat.
        jcpSEU.setEnabled(local_commands_enabled_in_loading && mThermostatSEUEnabled);
        jcpSampleStorage.setEnabled(local_commands_enabled_in_loading && mThermostatSampleEnabled);

        // Enable/disable buttons
        btRestart.setEnabled(state.isInitialized() && !state.isRunning() && !lockout);
        // Abort is available in any started state, even under lockout.
        btAbort.setEnabled(state.isStarted());
        // Scripts start only in READY; stopping one needs RUNNING, a running script and no
        // lockout.
        btExecScript.setEnabled((state == State.READY) && !lockout);
        btStopScript.setEnabled((state == State.RUNNING) &&
                ctr.isScriptRunning() && !lockout);
        // Stop control is allowed in READY, LOADING, REMOTE or any alarm state, without lockout;
        // start is allowed only in STOPPED.
        btStopControl.setEnabled(
                ((state == State.READY) ||
                        (state == State.LOADING) ||
                        (state == State.REMOTE) ||
                        state.isAlarm()
                ) && !lockout);
        btStartControl.setEnabled(state == State.STOPPED);

        // Enable/disable pnCalibration panel
        GUITools.setPanelEnabled(pnCalibration, local_commands_enabled_in_loading);
        // Calibrate needs full local commands, a narrower condition than the rest of its panel, so
        // it is set after the panel.
        btCalibrate.setEnabled(local_commands_enabled);

        // Enable/disable pnTools panel
        GUITools.setPanelEnabled(pnTools, local_commands_enabled_in_loading);

        // Reset digital inputs and detergent/waste levels
        if (!state.isStarted()) {
            // Outside a started state, all inputs, tank levels and temperature viewers are reset.
            for (DigitalInputPanel di_panel : mDIPanels)
                di_panel.clear();

            mPnFluidTanks.clear();
            updateTemperatureViewers();
        }

        // Update hardware status
        updateHardwareStatus();

        // Update sample type indicator
        updateSampleTypeIcon();

        // Update sample viscosity level
        try {
            // Errors while syncing the viscosity spinner are ignored.
            updateSampelViscositySpinnerValue();
        } catch (Exception ex) {
        }

        // Update plate position
        updatePlatePosition();
        // The plate position label and buttons follow the new state.
        updatePlatePositionButtons();

        // Update fluid level
        updateFluidTanksLevel();

        // Image overlays
        boolean can_config_overlays = (state == State.READY) || (state == State.LOADING);

        // Clear image
        if ((state == State.INIT) || (state == State.CLOSING))
            getImageViewer().clear();

        // The beam and ROI items are usable only in READY or LOADING; the viewer image was cleared
        // above in INIT and CLOSING.
        mnuSetBeamLocation.setEnabled(can_config_overlays);
        mnuSetROI.setEnabled(can_config_overlays);
        mnuResetROI.setEnabled(can_config_overlays);
        mnuBeamShape.setEnabled(can_config_overlays);
        // The profile toggle is disabled only in error states.
        mnuImageProfile.setEnabled(!state.isError());

        // Status bar
        setStateIcon(state);

        // Show/hide collision panel
        if (state.isError()) {
            // In an error state with a detected collision, the collision tab is added once and
            // selected.
            try {
                if (ctr.isCollisionDetected() &&
                        !GUITools.containsComponent(tpTab, pnCollision)) {
                    tpTab.add(pnCollision);
                    // Added at the end, so its index is the last one.
                    tpTab.setTitleAt(tpTab.getComponentCount() - 1,
                            getResourceMap().getString("pnCollision.TabConstraints.tabTitle"));
                    tpTab.setSelectedComponent(pnCollision);
                }
            } catch (Exception ex) {
            }
        } else {
            if (GUITools.containsComponent(tpTab, pnCollision)) {
                // Outside error states the tab is removed; if it was selected, Commands is
                // selected instead.
                boolean selected = tpTab.getSelectedComponent() == pnCollision;
                tpTab.remove(pnCollision);
                if (selected)
                    tpTab.setSelectedComponent(pnCommands);
            }
        }

        // Remove previous colors of plates if the cover is open
        if (ctr.isSinglePlate()) {
            try {
                // Single-plate table: well colours are cleared while the cover reads open from the
                // cache.
                if (ctr.getCoverOpen().isActive(ReadMode.CACHED))
                    resetWellColors();
            } catch (Exception ex) {
            }
        } else if (state == State.LOADING) {
            // Multi-plate table: well colours are cleared in LOADING.
            resetWellColors();
        }

        // Reset current well color after running
        if ((former_state == State.RUNNING) && (state != State.RUNNING)) {
            // When a run ends, the selection colour is reapplied and the plate IDs are refreshed.
            // updateState never triggers this, because it passes the same state twice.
            setCurrentWellColor(mSelectedWellColor);

            updatePlateIDs();
        }
    }

    // Timer action
    //======================================================================================
    private boolean mBlinkState = true;

    public void onTimer(String status) {
        String alarm_str = "";
        final String separator = "   ";

        // Show ALM in alarm state
        try {
            scControl ctr = getControl();
            // Toggles on each call, so "ALM" blinks: it appears on every other call while an alarm
            // is active and not acknowledged.
            mBlinkState = !mBlinkState;
            if (mBlinkState && ctr.hasAlarmActiveNotAcknowledged())
                alarm_str = "ALM" + separator;
        } catch (Exception ex) {
        }

        // Example: "ALM   Admin   <status>   " with three-space separators; without the alarm
        // part, the text starts with the access level.
        statusAnimationLabel.setText(alarm_str + mAccessLevel.toString() + separator + status + separator);
    }

    // Periodical update (from scControl.scViewer)
    //======================================================================================
    public Window getWindow() {
        // The main frame is the window handed to the controller.
        return getFrame();
    }

    public void update() {
        // Periodic refresh from the controller: visible dialogs, inputs, tank alarms, plate
        // position, thermostats, remote host, script time, light, focus, liquid regulation, wells,
        // sample controls and temperatures, plus the plate panels when barcode scanning is on.
        // Most controls are written only when their value differs.
        try {
            scControl ctr = getControl();

            // Refresh device dialog boxes
            for (DeviceDialog dlg : mDeviceDialogs)
                if (dlg.isVisible())
                    dlg.update();

            // Refresh digital inputs values
            for (DigitalInputPanel di_panel : mDIPanels)
                di_panel.update();

            // Show if any tank state is On and alarm if the tank is empty/full
            {
                // The fluid tanks input's device is cast to scControl.FluidTanksStatus, and its
                // status text becomes the input's on text.
                dipFluidTanks.setTextOn(
                        ((scControl.FluidTanksStatus) dipFluidTanks.getDevice()).getStatus());

                // Show detergent, water and waste levels
                mPnFluidTanks.setWaterAlarm(ctr.isWaterEmpty());
                // The tank alarm flags come straight from the controller on each refresh.
                mPnFluidTanks.setDetergentAlarm(ctr.isDetergentEmpty());
                mPnFluidTanks.setWasteAlarm(ctr.isWasteFull());
            }

            // Plate position
            updatePlatePosition();
            updatePlatePositionButtons();

            // Update thermostat panels
            if (mThermostatSEUEnabled)
                jcpSEU.update();
            else
                jcpSEU.clear();
            if (mThermostatSampleEnabled)
                jcpSampleStorage.update();
            else
                jcpSampleStorage.clear();

            // Refresh host
            String remote_host = ctr.getRemoteHost();
            // Written only on change.
            if (!remote_host.equals(txtRemoteHost.getText()))
                txtRemoteHost.setText(remote_host);

            // Refresh script execution time
            String script_exec_time = ctr.getScriptExecutionTime();
            // Same change check for the script execution time.
            if (!script_exec_time.equals(txtScriptTime.getText()))
                txtScriptTime.setText(script_exec_time);

            // Refresh light level
            if (ctr.getSamplePath().getLightLevel() != slLight.getValue())
                slLight.setValue(ctr.getSamplePath().getLightLevel());

            // Refresh focus
            if (ctr.getSamplePath().getFocusPosition() !=
                    scDevSamplePath.FocusPosition.valueOf(cbFocus.getSelectedItem().toString()))
                cbFocus.setSelectedItem(ctr.getSamplePath().getFocusPosition().toString());

            // Automatic regulation of capillary liquid position
            if (ctr.isRegulatingLiquidPosition() != btSyringeFixedLiquidPosition.isSelected())
                btSyringeFixedLiquidPosition.setSelected(ctr.isRegulatingLiquidPosition());

            // Update wells
            updateWells();

            // Update sample controls state (sample in syringe, in capillary, in needle)
            updateSampleControlsState();

            // Update thermostats temperature
            updateTemperatureViewers();

            // Update plate codebars
            if (ctr.isPlateBarcodeScanEnabled())
                updatePlatePanels(ctr, isLocalCommandsEnabled());
        } catch (Exception ex) {
            // Errors during a refresh are reported without a message box.
            onException(ex, false, false);
        }
    }

    public void clear() {
        // Repaints the status bar and empties the script time and remote host fields.
        GUITools.repaint(statusPanel);

        txtScriptTime.setText("");
        txtRemoteHost.setText("");
    }

    // Log tab
    //======================================================================================
    public JTable getLogTable() {
        // The logs table, for callers that load it.
        return tbLogs;
    }

    // Alarm tab
    //======================================================================================
    public JTable getAlarmTable() {
        return tbAlarms;
    }

    // Image viewer
    //======================================================================================
    public ImageViewer getImageViewer() {
        // The viewer whose overlays and popup the constructor set up.
        return ivSample;
    }

    public void updateState() {
        try {
            State st = getControl().getState();
            // Reruns onStateChanged with the current state as both new and former state,
            // refreshing everything that depends on access level or lockout.
            onStateChanged(st, st, getControl().getStatus());
        } catch (Exception ex) {
        }
    }

    // Beam location
    //======================================================================================
    ImageOverlay mBeamLocationSelection = null;
    /**
     * Overlays of the pending selections; onOverlayManagerSelectionFinished tells them apart by
     * identity.
     */
    ImageOverlay mROISelection = null;

    /**
     * Allowed only when idle or LOADING. The overlay shape follows the controller's beam shape
     * setting, and the result arrives in onOverlayManagerSelectionFinished.
     */
    private void onDefineBeamLocation() throws BaseException {
        // Validate that the machine is not busy
        if (!((getControl().getState().isIdle()) || (getControl().getState() == State.LOADING)))
            throw new BaseException("Application state should be idle to start a mouse selection");

        // Create overlay with the configured beam shape
        if (getControl().getBeamShapeEllipse())
            mBeamLocationSelection = new ImageOverlay.Ellipse(OverlayManager.PEN_MOVING_OVERLAY);
        else
            mBeamLocationSelection = new ImageOverlay.Rectangle(OverlayManager.PEN_MOVING_OVERLAY);

        // Start mouse selection
        mOverlayManager.startMouseSelection(mBeamLocationSelection);
    }

    /**
     * Same precondition; the ROI overlay is always a rectangle.
     */
    private void onDefineROI() throws BaseException {
        // Validate that the machine is not busy
        if (!((getControl().getState().isIdle()) || (getControl().getState() == State.LOADING)))
            throw new BaseException("Application state should be idle to start a mouse selection");

        // Create overlay
        mROISelection = new ImageOverlay.Rectangle(OverlayManager.PEN_MOVING_OVERLAY);

        // Start mouse selection
        mOverlayManager.startMouseSelection(mROISelection);
    }

    /**
     * Same precondition; the controller performs the reset.
     */
    private void onResetROI() throws BaseException {
        // Validate that the machine is not busy
        if (!((getControl().getState().isIdle()) || (getControl().getState() == State.LOADING)))
            throw new BaseException("Application state should be idle to start a mouse selection");

        // Reset ROI
        getControl().resetROI(this);
    }

	/**
	 * Compact thermostat panel that logs commands and forwards them to the controller; setting a
	 * temperature also switches the circulator on if it is off.
	 */
	protected class ControlledThermostatCompactPanel extends ThermostatCompactPanel{
		protected void setTemperature(double value) throws org.renveno.BaseException {
			String device = getDeviceName();
			scControl ctr = (scControl)getController();
			ctr.log(this, "Manual command to set " + device + " temperature = " + String.valueOf(value), Level.WARNING);
			ctr.setThermostatTemperature(device, value);
			// Turns the circulator on only when the controller reports it off.
			if(!ctr.getThermostatCirculatorState(device))
				ctr.setThermostatCirculatorState(device, true);
		}
		protected void setCirculatorState(boolean value) throws org.renveno.BaseException {
			scControl ctr = (scControl)getController();
			ctr.log(this, "Manual command to set " + getDeviceName() + " circulator state = " + String.valueOf(value), Level.WARNING);
			ctr.setThermostatCirculatorState(getDeviceName(), value);
		}
		/**
		 * Opens a temperature dialog over the main frame for this panel's thermostat and returns
		 * the dialog's result.
		 */
		@Override
		protected Double requestUserInputTemperatureSetpoint()
				throws BaseException {
			JFrame mainFrame = scApp.getApplication().getMainFrame();
			// The panel's device is cast to SerialThermostat for the dialog.
			scDlgChangeTemperature dlg = new scDlgChangeTemperature(
					scView.this.getFrame(), true, (SerialThermostat) getDevice());
			dlg.setLocationRelativeTo(mainFrame);
			scApp.getApplication().show(dlg);
			return dlg.getResult();
		}
	}

	/**
	 * Peristaltic pump panel whose parameter, state and direction changes are logged and then sent
	 * to the controller.
	 */
	protected class ControlledPeristalticPumpPanel extends TecanPeristalticPumpPanel{
		protected void setParameter(String name, int value) throws org.renveno.BaseException {
			scControl ctr = (scControl)getController();
			ctr.log(this, "Manual command to set " + getDeviceName() + " parameter " + name + "=" + String.valueOf(value), Level.WARNING);
			ctr.setPeristalticPumpParameter(getDeviceName(), name, value);
		}
		protected void setState(boolean value) throws org.renveno.BaseException {
			scControl ctr = (scControl)getController();
			ctr.log(this, "Manual command: Turn " + getDeviceName() + " " + (value?"On":"Off") , Level.WARNING);
			ctr.setPumpState(getDeviceName(), value);
		}
		protected void setDirectionClockwise(boolean value) throws org.renveno.BaseException {
			scControl ctr = (scControl)getController();
			// The log says clockwise for true and counterclockwise for false.
			ctr.log(this, "Manual command: Set " + getDeviceName() + " direction " + (value?"clockwise":"counterclockwise"), Level.WARNING);
			ctr.setPeristalticPumpDirection(getDeviceName(), value);
		}
	}

	/**
	 * Syringe panel whose parameter, stop and move commands go through the controller, each with a
	 * WARNING log entry.
	 */
	public class ControlledSyringePanel extends TecanSyringePanel{
		protected void setParameter(String name, int value) throws org.renveno.BaseException {
			scControl ctr = (scControl)getController();
			ctr.log(this, "Manual command to set " + getDeviceName() + " parameter " + name + "=" + String.valueOf(value), Level.WARNING);
			ctr.setSyringeParameter(getDeviceName(), name, value);
		}
		protected void stop() throws org.renveno.BaseException {
			scControl ctr = (scControl)getController();
			ctr.log(this, "Manual command to stop the " + getDeviceName(), Level.WARNING);
			ctr.stopSyringe(getDeviceName());
		}
		/**
		 * The log says "Sync" for an immediate move and "Async" otherwise.
		 */
		protected void move(int value, boolean immediate) throws org.renveno.BaseException {
			scControl ctr = (scControl)getController();
			ctr.log(this, "Manual command: " + (immediate?"Sync":"Async") + " move syringe to " + String.valueOf(value) , Level.WARNING);
			// Both branches pass true as the third argument; the non-immediate branch adds a
			// trailing 0.
			if(immediate)
				ctr.moveSyringe(getDeviceName(), value, true);
			else
				ctr.moveSyringe(getDeviceName(), value, true, 0);
		}
	}
	
	@Override
	public void onOverlayManagerSelectionFinished(ImageOverlay selection_overlay)
	{
		try{
			// The selection is clipped to the viewer's overlay bounds, then applied as the beam
			// location or the ROI, depending on which pending overlay finished.
			ROI selection = selection_overlay.getROI();
			selection.limitSizeToContainer(ivSample.getCurrentOverlayBounds());
			if(selection_overlay == mBeamLocationSelection)
				getControl().setBeamLocation(this, selection);
			if(selection_overlay == mROISelection)
				getControl().setROI(this, selection);
		}catch(Exception ex){
			// Failures are reported with a message.
			onException(ex, false, true);
		}
	}
	
	@Override
	public boolean onOverlayManagerMoveFinished(ImageOverlay moving_overlay){
		// Always answers false to a finished move.
		return false;
	}
}
