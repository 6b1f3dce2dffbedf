package org.renveno.bssc;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.util.TimerTask;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.Timer;
import javax.swing.border.TitledBorder;

import org.renveno.BaseException;
import org.renveno.ctrl.AnalogOutputPanel;
import org.renveno.ctrl.Device;
import org.renveno.ctrl.DeviceDialog;
import org.renveno.ctrl.DevicePanel;
import org.renveno.ctrl.DigitalInputPanel;
import org.renveno.ctrl.MotorPanel;
import org.renveno.ctrl.ReadMode;
import org.renveno.ctrl.State;
import org.renveno.ctrl.ThermostatCompactPanel;
import org.renveno.dev.misc.OceanOpticsSpectrometerPanel;
import org.renveno.gui.GUITools;
import org.renveno.gui.IndicatorLight;
import org.renveno.gui.TimeChart;
import org.renveno.imaging.OverlayManager;
import org.jdesktop.application.FrameView;

/**
 * Main frame view of the application. It receives callbacks from the control, the overlay manager,
 * the plate views and the fluid level sensors, and owns one dialog per instrument. The dialogs are
 * created with the frame but stay empty until initialize() configures them.
 */
public class scView extends FrameView implements scControl.scViewer, 
OverlayManager.OverlayManagerListener, scPnPlateView.PlateViewListener, Device.DeviceListener
{
    public enum AccessLevel
    {
        User,
        Admin
    }

    AccessLevel mAccessLevel = AccessLevel.User;

    // dialogs
    DeviceDialog ddSyringe = new DeviceDialog(getFrame(), false);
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
    DeviceDialog ddValves = new DeviceDialog(getFrame(), false);
    ControlledValvePanel pnSyringeValve = new ControlledValvePanel();
    ControlledValvePanel pnCleaningValve = new ControlledValvePanel();
    DeviceDialog ddPumps = new DeviceDialog(getFrame(), false);
    ControlledPumpPanel pnMembranePump = new ControlledPumpPanel();
    ControlledDigitalOutputPanel pnVenturi = new ControlledDigitalOutputPanel();
    ControlledDigitalOutputPanel pnVenturiOverflow = new ControlledDigitalOutputPanel();
    ControlledDigitalOutputPanel pnDryValve = new ControlledDigitalOutputPanel();
    ControlledPeristalticPumpPanel pnDetergentPump = new ControlledPeristalticPumpPanel();
    ControlledPeristalticPumpPanel pnWaterPump = new ControlledPeristalticPumpPanel();
    DeviceDialog ddFocus = new DeviceDialog(getFrame(), false);
    AnalogOutputPanel pnLight = new AnalogOutputPanel();
    MotorPanel pnFocus = new MotorPanel();
    DeviceDialog ddTableX = new DeviceDialog(getFrame(), false);
    MotorPanel pnTableX = new MotorPanel();
    DeviceDialog ddTableY = new DeviceDialog(getFrame(), false);
    MotorPanel pnTableY = new MotorPanel();
    DeviceDialog ddTableZ = new DeviceDialog(getFrame(), false);
    MotorPanel pnTableZ = new MotorPanel();
    DeviceDialog ddPlateTable = new DeviceDialog(getFrame(), false);
    scPnPlateTable pnPlateTable = new scPnPlateTable();
    scPnPlate pnPlate = new scPnPlate();
    DeviceDialog ddCleaningStation = new DeviceDialog(getFrame(), false);
    scPnCleaningStation pnCleaningStation = new scPnCleaningStation();
    DeviceDialog ddBarcodeReader = new DeviceDialog(getFrame(), false);
    scPnBarcodeReader pnBarcodeReader = new scPnBarcodeReader();
    
    final JComponent mComponentsPlateTable3D[];
    final JPanel mPlateNotDetectedPanels[];

    private DigitalInputPanel dipCoverOpen;
    private DigitalInputPanel dipDetergentLevel;
    private DigitalInputPanel dipFluidTanks;
    private DigitalInputPanel dipVacuum;
    private DigitalInputPanel dipWasteLevel;
    private DigitalInputPanel dipWaterLevel;
    private ThermostatCompactPanel jcpSEU;
    private ThermostatCompactPanel jcpSampleStorage;
    private JMenu mnuAccessLevel;
    private JCheckBoxMenuItem mnuDevBarcodeReader;
    private JCheckBoxMenuItem mnuDevCleaningStation;
    private JCheckBoxMenuItem mnuDevSpectrometer;
    private JPanel pnFluidTanks;
    private scPnPlateView pnPlate1;
    private scPnPlateView pnPlate2;
    private scPnPlateView pnPlate3;
    private JPanel pnTemperatureSEU;
    private JPanel pnTemperatureSample;
    private JLabel statusAnimationLabel;
    private TimeChart tcFluidLevel;
    private TimeChart tcTemperature;
    private JTabbedPane tpTab;
    private final Timer busyIconTimer;
    private final Icon idleIcon;
    final scPnPlateView[] mPlatePanels;
    
    //
    private scDevPlateTable.Well mLoadedWell = null;
    private final static Color mSelectedWellColor = null;
    
    private boolean mTecanEnabled = false;
    private boolean mModbusEnabled = false;
    private boolean mTwincatEnabled = false;
    private boolean mThermostatSEUEnabled = false;
    private boolean mThermostatSampleEnabled = false;

    java.util.Timer mTimerGraphFluidTanks = null;

    java.util.Timer mTimerGraphTemperature = null;
    
    /**
     * Configures the control window
     */
    public void initialize()
    {
        try
        {
            final scControl ctr = getControl();
            final scConfig cfg = ctr.getConfig();
            final boolean single_plate = ctr.isSinglePlate();
            
            // With no admin password configured, the user gets admin access without a prompt, and
            // the access level menu is disabled because there is nothing to switch to.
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
            
            // The 3D plate table components only apply to the three-plate setup and are hidden in
            // single plate mode.
            for( JComponent component : mComponentsPlateTable3D )
            {
                component.setVisible(! single_plate );
            }
                                    
            setChartBackground();
            
            // Loops over mPlatePanels but indexes mPlateNotDetectedPanels, so that array must be
            // at least as long as mPlatePanels.
            for(int i = 0; i < mPlatePanels.length; i++)
            {
                mPlateNotDetectedPanels[i].setVisible(false);
            }
            
            initializePlateViewers();
                        
            ctr.getPlateTable().addListener(this);
            
            // ---- fluid reservoirs
            
            initializeFluidTanksViewers();
            
            dipCoverOpen.configure(ctr.getCoverOpen());
            dipWaterLevel.configure(ctr.getWaterEmpty(), "Water Level");
            dipDetergentLevel.configure(ctr.getDetergentEmpty(), "Detergent Level");
            dipWasteLevel.configure(ctr.getWasteFull(), "Waste Level");
            dipVacuum.configure(ctr.getVacuumError());            
            dipFluidTanks.configure(ctr.getFluidTanksStatus());
                        
            for(DigitalInputPanel di_panel : new DigitalInputPanel[]{dipWaterLevel,
            dipDetergentLevel, dipWasteLevel})
            {
                di_panel.setTextOff("OK");
            }
            updateFluidTanksLevel();
            
            //
            updateWellSelectionControls();
            updateRecuperateWellSelectionControls();
            updatePipetingFromSelectionControls();
            updatePipetingToSelectionControls();
            updateMixWellSelectionControls();
            
            
            // instruments --------------------------------------------------
            
            // --- syringe
            
            pnSyringe.configure(ctr.getSyringe());
            ddSyringe.configure(pnSyringe);
            
            // --- thermostats
            
            jcpSEU.configure(ctr.getExposureTemperatureThermostat());
            jcpSampleStorage.configure(ctr.getStorageTemperatureThermostat());
            
            pnThermostatSEU.configure(ctr.getExposureTemperatureThermostat());
            ddThermostatSEU.configure(pnThermostatSEU);
            pnThermostatSample.configure(ctr.getStorageTemperatureThermostat());
            ddThermostatSample.configure(pnThermostatSample);
            
            // spectrometer
            
            pnSpectrometer.configure(ctr.getSpectrometer());
            pnSpectrometer.setTimerInterval(1000);
            pnSpectrometer.setAutoUpdate(1000);            
            pnSpectrometerSampleMeasure.configure(ctr.getSpectrometer());
            pnSpectrometerSampleMeasure.setTimerInterval(1000);
            ddSpectrometer.configure(new DevicePanel[]{pnSpectrometerSampleMeasure, pnSpectrometer});
            pnSpectrometer.setPreferredSize(new Dimension(pnSpectrometer.getPreferredSize().width, 300));
            // The spectrometer panel is given a 300 px preferred height, and the dialog is set to
            // 630 px tall so both tabs fit.
            ddSpectrometer.setSize(ddSpectrometer.getWidth(), 630);

            // sample path            
            
            pnSamplePath.configure(ctr.getSamplePath());
            ddSamplePath.configure(pnSamplePath);
            
            // valves
            
            pnSyringeValve.configure(ctr.getSyringeValve());
            pnCleaningValve.configure(ctr.getCleaningValve());
            ddValves.configure(new DevicePanel[]{pnSyringeValve, pnCleaningValve},
            "Valves", DeviceDialog.Layout.horizontal);
            
            // pumps
            
            pnMembranePump.configure(ctr.getMembranePump());
            pnWaterPump.configure(ctr.getWaterPump());
            pnDetergentPump.configure(ctr.getDetergentPump());
            pnVenturi.configure(ctr.getVenturi());
            pnVenturiOverflow.configure(ctr.getOverflowVenturi());
            pnDryValve.configure(ctr.getDryValve());
            
            ddPumps.configure(new DevicePanel[]{pnWaterPump, pnDetergentPump,
            pnMembranePump, pnVenturi, pnVenturiOverflow, pnDryValve}, "Pumps");
            
            // --- focus
            
            pnLight.configure(ctr.getLightLevel());
            pnLight.setAutoUpdate(5000);
            pnFocus.configure(ctr.getFocusMotor());
            // The focus joystick is disabled whenever Modbus is configured.
            pnFocus.setJoystickEnabled(! ctr.isModbusConfigured());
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
            pnPlate.configure(ctr.getPlate(1), "Plate Types");
            pnPlateTable.configure(ctr.getPlateTable());
            ddPlateTable.configure(new DevicePanel[]{pnPlateTable, pnPlate},
            "Plate Table", DeviceDialog.Layout.tabbed);
            
            // The configuration flags are cached only here, after the instruments have been
            // configured.
            mTecanEnabled = ctr.isTecanConfigured();
            mModbusEnabled = ctr.isModbusConfigured();
            mTwincatEnabled = ctr.isTwincatConfigured();
            mThermostatSEUEnabled = ctr.isExposureTemperatureThermostatConfigured();
            mThermostatSampleEnabled = ctr.isStorageTemperatureThermostatConfigured();
            
            // table panels
            ((TitledBorder)pnTemperatureSample.getBorder()).setTitle("Storage Temperature");
            pnTemperatureSample.repaint();
            ((TitledBorder)pnTemperatureSEU.getBorder()).setTitle("Exposure Temperature");
            pnTemperatureSEU.repaint();
            
            //
            
            if( ! single_plate )
            {
                pnCleaningStation.configure(ctr.getCleaningStation());
                ddCleaningStation.configure(pnCleaningStation);
                pnCleaningStation.setAutoUpdate(1000);
                
                // barcode reader
                
                pnBarcodeReader.configure(ctr.getBarcodeReader());
                ddBarcodeReader.configure(pnBarcodeReader);
            }
            
            mnuDevCleaningStation.setVisible(! ctr.isSinglePlate());
            // The barcode reader menu follows its own configuration flag, not the plate mode, so
            // it can be visible while its dialog is unconfigured in single plate mode.
            mnuDevBarcodeReader.setVisible(ctr.isBarcodeReaderConfigured());
            mnuDevSpectrometer.setVisible(ctr.isSpectrometerConfigured());
            
            setAccessLevelDisplay();
            
            
            // ---- temperature time chart
            
            tcTemperature.configure(
                new TimeChart.TimeChartGraph[]{
                new TimeChart.TimeChartGraph("Storage Temperature", Color.BLUE),
                new TimeChart.TimeChartGraph("Exposure Temperature", Color.RED)},
                null, null, 10 * 60 * 1000); // 10 minutes in milliseconds
            formatTimeChart(tcTemperature);
            
            
            // Cancelling the previous timer keeps a repeated initialize() from leaving two tasks
            // feeding the same chart.
            if( mTimerGraphTemperature != null )
            {
                mTimerGraphTemperature.cancel();
                mTimerGraphTemperature = null;
            }
            
            // Daemon thread, so the chart timer never keeps the JVM alive on exit.
            mTimerGraphTemperature = new java.util.Timer(
            "Timer- temperature chart", true);
            // First sample after 2000 ms, then one every 2000 ms.
            mTimerGraphTemperature.schedule(
                new TimerTask()
            {
                // Set after each sample and cleared after each failure, so only the first failure
                // of an outage adds terminators to the chart. It starts true, so a failure on the
                // very first run also adds them.
                private boolean running = true;
                
                @Override
                public void run()
                {
                    try
                    {
                        // Throwing here sends a stopped control down the same path as a read
                        // failure, so the chart gets one break and no stale samples.
                        if( ! ctr.getState().isStarted() )
                        {
                            throw new BaseException("Stopped");
                        }
                        // Slots stay NaN for a thermostat that is not configured, so that graph
                        // gets no value. Slot order must match the graph order given to configure:
                        // storage first, exposure second.
                        double reg[] = new double[]{Double.NaN, Double.NaN};
                        if( ctr.isStorageTemperatureThermostatConfigured() )
                        {
                            reg[0] = ctr.getTemperatureSampleStorage();
                        }
                        if( ctr.isExposureTemperatureThermostatConfigured() )
                        {
                            reg[1] = ctr.getTemperatureSampleExposure();
                        }
                        
                        tcTemperature.add(reg);
                        running = true;
                    }
                    catch(Exception ex)
                    {
                        // Exceptions from addTerminators are swallowed because an exception
                        // escaping a java.util.Timer task cancels that Timer, and the chart would
                        // never update again.
                        try
                        {
                            if( running )
                            {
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
            
            if( show_fluid_tanks_history )
            {
                try
                {
                    // add fluid presence history panel
                    
                    if( ! GUITools.containsComponent(tpTab, pnFluidTanks) )
                    {
                        // Tab index 3 assumes tpTab already holds at least three tabs. Otherwise
                        // add() throws IndexOutOfBoundsException, the catch below swallows it, and
                        // the tab stays absent.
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
                    tpTab.remove(pnFluidTanks);
                }
            }                        
            
            //
            
            if( show_fluid_tanks_history )
            {
                // 24 * 60 * 60 * 1000 = 86400000 ms, one day. It still fits in an int.
                tcFluidLevel.configure(
                new TimeChart.TimeChartGraph[]{
                new TimeChart.TimeChartGraph("Water Level", Color.BLUE),
                new TimeChart.TimeChartGraph("Detergent Level", Color.GREEN),
                new TimeChart.TimeChartGraph("Waste Level", Color.RED)},
                null, null, 24 * 60 * 60 * 1000); // X axis range is 1 day
                formatTimeChart(tcFluidLevel);
                // Levels are plotted on a fixed 0 to 100 scale.
                tcFluidLevel.setY1AxisScale(0.0, 100.0);
                
                //
                
                if( mTimerGraphFluidTanks != null )
                {
                    mTimerGraphFluidTanks.cancel();
                    mTimerGraphFluidTanks = null;
                }
                
                mTimerGraphFluidTanks = new java.util.Timer("Timer- fluid tanks chart", true);
                
                // First sample after 2000 ms, then one every 300 * 1000 = 300000 ms, which is 5
                // minutes.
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
                            // Each level is read in its own try, so one failing sensor leaves only
                            // its slot as NaN and the other two are still plotted. Slot order must
                            // match the graph order: water, detergent, waste.
                            double reg[] = new double[]
                            {Double.NaN, Double.NaN, Double.NaN};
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
            // Any failure stops the remaining setup at that point and is handed to onException.
            onException(ex, false, false);
        }
    }
    
    private void formatTimeChart(TimeChart tc)
    {
        tc.setLabelFont(new Font("Tahoma", 0, 11));
        tc.setLabelColor(new Color(0, 0, 0));
        tc.setAxisColor(new Color(92, 120, 141));
    }
    
    /**
     * Configures one or three plate views depending on the plate mode, then clears the current and
     * loaded wells and the well colors. The view configuration must run first so the resets apply
     * to the configured views.
     */
    private void initializePlateViewers() throws BaseException
    {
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
        
        resetCurrentWell();
        mLoadedWell = null;
        resetWellColors();
    }
    
    /**
     * The animation is started only when it is not already running, so repeated calls while active
     * do not reset it to the first frame. When inactive, a ready state shows the first busy frame
     * as a still icon, and any other state shows the idle icon.
     */
    private void setStateIcon(State state)
    {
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
                statusAnimationLabel.setIcon(busyIcons[0]);
            }
            else
            {
                statusAnimationLabel.setIcon(idleIcon);
            }
        }
    }
    
    private scPrefs.SampleType mFormerSampleType = null;
    
    /**
     * Shows the sample type only while the control is started. Otherwise it shows Unknown.
     */
    private void updateSampleTypeIcon()
    {
        try
        {
            scPrefs.SampleType type = null;
            {
                if( getControl().getState().isStarted() )
                {
                    type = getControl().getSampleType();
                }
            }
            // Skips the label update when the type is unchanged. Null counts as a type here, so
            // repeated unknown states are skipped too.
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
     * Starts as the empty string. A null position is also turned into "", so while the position
     * stays unknown the first calls return early and the label keeps its initial text.
     */
    private String mFormerPlatePosition = "";
    
    private void updatePlatePosition()
    {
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
            // An unchanged position leaves the label as it is.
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
                // Only the Parked and Load Position texts get a green light. Any other known
                // position gets yellow.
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
    
    /**
     * The load button needs a READY or LOADING state, no local lockout, and a plate table that is
     * not at the load position, read from the cached value. The scan button also depends on the
     * barcode scan setting. Any exception disables both buttons.
     */
    private void updatePlatePositionButtons()
    {
        try
        {
            final scControl ctr = getControl();
            final State state = ctr.getState();
            final boolean plate_buttons_enabled =
            (state == State.READY || state == State.LOADING) &&
            ! ctr.getLocalLockout();
            
            btLoadSamples.setEnabled(plate_buttons_enabled &&
            ! ctr.getPlateTable().isLoadPosition(ReadMode.CACHED));
            if( ctr.isPlateBarcodeScanEnabled() )
            {
                // A LOADING state enables scanning even when local lockout is set, because of the
                // || with plate_buttons_enabled.
                btScanSamples.setEnabled(plate_buttons_enabled ||
                ctr.getState() == State.LOADING);
            }
            else
            {
                // Without plate barcode scanning, the table must also be away from its default
                // position for the scan button to be enabled.
                btScanSamples.setEnabled((plate_buttons_enabled ||
                ctr.getState() == State.LOADING) &&
                ! ctr.getPlateTable().isDefaultPosition(ReadMode.CACHED));
            }
        }
        catch(Exception ex)
        {
            btLoadSamples.setEnabled(false);
            btScanSamples.setEnabled(false);
        }
    }

}
