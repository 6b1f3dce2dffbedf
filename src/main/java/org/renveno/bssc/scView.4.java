package org.renveno.bssc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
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
import javax.swing.table.DefaultTableModel;
import org.renveno.ctrl.Device;
import org.renveno.ctrl.DigitalInputPanel;
import org.renveno.ctrl.ThermostatCompactPanel;
import org.renveno.gui.TimeChart;
import org.renveno.imaging.ImageViewer;
import org.renveno.imaging.OverlayManager;
import org.jdesktop.application.Application;
import org.jdesktop.application.FrameView;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public class scView extends FrameView implements scControl.scViewer,
                                                OverlayManager.OverlayManagerListener,
                                                scPnPlateView.PlateViewListener,
                                                Device.DeviceListener {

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
    private JButton btNeedleScan;
    private JButton btPull;
    private JButton btPush;
    private JButton btRecuperate;
    private JButton btRestart;
    private JButton btSampleFill;
    private JButton btSampleFlow;
    private JButton btSampleRecuperate;
    private JButton btScanPlates;
    private JButton btScanSamples;
    private JButton btScanSupports;
    private JButton btStartControl;
    private JButton btStopControl;
    private JButton btStopScript;
    private JButton btSyringeBackward;
    private JToggleButton btSyringeFixedLiquidPosition;
    private JButton btSyringeForward;
    private JButton btTransfer;
    private JComboBox cbFocus;
    private DigitalInputPanel dipCoverOpen;
    private DigitalInputPanel dipDetergentLevel;
    private DigitalInputPanel dipFluidTanks;
    private DigitalInputPanel dipVacuum;
    private DigitalInputPanel dipWasteLevel;
    private DigitalInputPanel dipWaterLevel;
    private ImageViewer ivSample;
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
    private ThermostatCompactPanel jcpSEU;
    private ThermostatCompactPanel jcpSampleStorage;
    private JLabel lbCirculatorExposure;
    private JLabel lbCirculatorStorage;
    private JLabel lbFlowSpeed;
    private JLabel lbFlowSpeedValue;
    private JLabel lbHardwareStatus;
    private JLabel lbMixWellPlate;
    private JLabel lbMixWellRow;
    private JLabel lbPlatePosition;
    private JLabel lbSampleType;
    private JLabel lbWellColumn;
    private JLabel lbWellColumn1;
    private JLabel lbWellColumnsRec;
    private JLabel lbWellPlate;
    private JLabel lbWellPlateRec;
    private JLabel lbWellRow;
    private JLabel lbWellRowRec;
    private JPanel mainPanel;
    private JMenuBar menuBar;
    private JMenu mnuAccessLevel;
    private JMenuItem mnuConfig;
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
    private JMenu mnuDevices;
    private JCheckBoxMenuItem mnuInspector;
    private JMenuItem mnuSaveImageAs;
    private JMenuItem mnuUserPreferences;
    private JPanel pnAdvanced;

    private void initComponents() {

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
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.LINE_AXIS));

        pnLeft.setMaximumSize(new Dimension(185, 32767));
        pnLeft.setName("pnLeft"); // NOI18N
        pnLeft.setPreferredSize(new Dimension(190, 631));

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

        lbCirculatorStorage.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/renveno/resources/ViewerNone.png"))); // NOI18N
        lbCirculatorStorage.setText(resourceMap.getString("lbCirculatorStorage.text")); // NOI18N
        lbCirculatorStorage.setIconTextGap(8);
        lbCirculatorStorage.setName("lbCirculatorStorage"); // NOI18N

        txtStorageTemperatureReadout.setEditable(false);
        txtStorageTemperatureReadout.setHorizontalAlignment(SwingConstants.TRAILING);
        txtStorageTemperatureReadout.setText(resourceMap.getString("txtStorageTemperatureReadout.text")); // NOI18N
        txtStorageTemperatureReadout.setName("txtStorageTemperatureReadout"); // NOI18N

        GroupLayout pnTemperatureSampleLayout = new GroupLayout(pnTemperatureSample);
        pnTemperatureSample.setLayout(pnTemperatureSampleLayout);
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

        ActionMap actionMap = Application.getInstance(scApp.class).getContext().getActionMap(scView.class, this);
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
        btSyringeForward.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent evt) {
                onSyringeForwardPressed(evt);
            }

            public void mouseReleased(java.awt.event.MouseEvent evt) {
                onSyringeForwardReleased(evt);
            }
        });
        btSyringeForward.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusLost(java.awt.event.FocusEvent evt) {
                onSyringeForwardFocusLost(evt);
            }
        });

        btSyringeBackward.setText(resourceMap.getString("btSyringeBackward.text")); // NOI18N
        btSyringeBackward.setToolTipText(resourceMap.getString("btSyringeBackward.toolTipText")); // NOI18N
        btSyringeBackward.setName("btSyringeBackward"); // NOI18N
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
        btRestart.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent evt) {
                btRestartMousePressed(evt);
            }
        });

        slFlowSpeed.setMajorTickSpacing(1);
        slFlowSpeed.setMaximum(20);
        slFlowSpeed.setMinimum(1);
        slFlowSpeed.setMinorTickSpacing(1);
        slFlowSpeed.setSnapToTicks(true);
        slFlowSpeed.setToolTipText(resourceMap.getString("slFlowSpeed.toolTipText")); // NOI18N
        slFlowSpeed.setValue(5);
        slFlowSpeed.setName("slFlowSpeed"); // NOI18N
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
        pnPlate1.setPlateIndex(0);
        pnPlate1.setPreferredSize(new Dimension(180, 215));

        pnNotDetected1.setName("pnNotDetected1"); // NOI18N

        jLabel21.setFont(resourceMap.getFont("jLabel21.font")); // NOI18N
        jLabel21.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel21.setText(resourceMap.getString("jLabel21.text")); // NOI18N
        jLabel21.setName("jLabel21"); // NOI18N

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

        btDefaultClean.setAction(actionMap.get("onDefaultClean")); // NOI18N
        btDefaultClean.setText(resourceMap.getString("btDefaultClean.text")); // NOI18N
        btDefaultClean.setName("btDefaultClean"); // NOI18N

        jLabel19.setHorizontalAlignment(SwingConstants.TRAILING);
        jLabel19.setText(resourceMap.getString("jLabel19.text")); // NOI18N
        jLabel19.setName("jLabel19"); // NOI18N

        jLabel20.setHorizontalAlignment(SwingConstants.TRAILING);
        jLabel20.setText(resourceMap.getString("jLabel20.text")); // NOI18N
        jLabel20.setName("jLabel20"); // NOI18N

        spSampleVolume.setModel(new SpinnerNumberModel(20.0, 1.0, 200.0, 1.0));
        spSampleVolume.setName("spSampleVolume"); // NOI18N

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

        tpTab.addTab("Samples", pnSamples); // NOI18N

        pnCommands.setMinimumSize(new Dimension(0, 258));
        pnCommands.setName("pnCommands"); // NOI18N

        pnLoadSample.setBorder(BorderFactory.createTitledBorder(resourceMap.getString("pnLoadSample.border.title"))); // NOI18N
        pnLoadSample.setName("pnLoadSample"); // NOI18N

        btFill.setAction(actionMap.get("onFill")); // NOI18N
        btFill.setName("btFill"); // NOI18N

        jLabel16.setHorizontalAlignment(SwingConstants.TRAILING);
        jLabel16.setText(resourceMap.getString("jLabel16.text")); // NOI18N
        jLabel16.setName("jLabel16"); // NOI18N

        spFillSampleVolume.setModel(new SpinnerNumberModel(20.0, 1.0, 200.0, 1.0));
        spFillSampleVolume.setName("spFillSampleVolume"); // NOI18N

        jLabel8.setHorizontalAlignment(SwingConstants.TRAILING);
        jLabel8.setText(resourceMap.getString("jLabel8.text")); // NOI18N
        jLabel8.setName("jLabel8"); // NOI18N

        spFillSpeed.setModel(new SpinnerNumberModel(10.0, 1.0, 30.0, 1.0));
        spFillSpeed.setName("spFillSpeed"); // NOI18N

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

        pnLoadSampleLayout.linkSize(new Component[]{spFillSampleVolume, spFillSpeed, spWellCol}, GroupLayout.VERTICAL);

        pnClean.setBorder(BorderFactory.createTitledBorder(resourceMap.getString("pnClean.border.title"))); // NOI18N
        pnClean.setName("pnClean"); // NOI18N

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

        spPipetingVolume.setModel(new SpinnerNumberModel(20.0, 1.0, 400.0, 1.0));
        spPipetingVolume.setName("spPipetingVolume"); // NOI18N

        spPipetingFromRow.setModel(new SpinnerListModel(new String[]{"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K"}));
        spPipetingFromRow.setName("spPipetingFromRow"); // NOI18N

        jLabel9.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel9.setText(resourceMap.getString("jLabel9.text")); // NOI18N
        jLabel9.setName("jLabel9"); // NOI18N

        spPipetingToPlate.setModel(new SpinnerListModel(new String[]{"I", "II", "III"}));
        spPipetingToPlate.setName("spPipetingToPlate"); // NOI18N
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

        spRecuperateSpeed.setModel(new SpinnerNumberModel(10.0, 1.0, 30.0, 1.0));
        spRecuperateSpeed.setName("spRecuperateSpeed"); // NOI18N

        spWellPlateRec.setModel(new SpinnerListModel(new String[]{"I", "II", "III"}));
        spWellPlateRec.setName("spWellPlateRec"); // NOI18N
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

        tpTab.addTab(resourceMap.getString("pnCommands.TabConstraints.tabTitle"), pnCommands); // NOI18N

        pnTemperature.setName("pnTemperature"); // NOI18N

        jcpSampleStorage.setName("jcpSampleStorage"); // NOI18N

        jcpSEU.setName("jcpSEU"); // NOI18N

        pnTimeChart.setBorder(BorderFactory.createTitledBorder(resourceMap.getString("pnTimeChart.border.title"))); // NOI18N
        pnTimeChart.setName("pnTimeChart"); // NOI18N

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

        tpTab.addTab(resourceMap.getString("pnFluidTanks.TabConstraints.tabTitle"), pnFluidTanks); // NOI18N

        pnLogs.setName("pnLogs"); // NOI18N
        pnLogs.setPreferredSize(new Dimension(400, 300));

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

        cbFocus.setModel(new DefaultComboBoxModel<>(new String[]{"near", "middle", "far"}));
        cbFocus.setName("cbFocus"); // NOI18N
        cbFocus.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cbFocusActionPerformed(evt);
            }
        });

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

        mnuExit.setAction(actionMap.get("quit")); // NOI18N
        mnuExit.setText(resourceMap.getString("mnuExit.text")); // NOI18N
        mnuExit.setName("mnuExit"); // NOI18N
        fileMenu.add(mnuExit);

        menuBar.add(fileMenu);

        mnuDevices.setText(resourceMap.getString("mnuDevices.text")); // NOI18N
        mnuDevices.setName("mnuDevices"); // NOI18N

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

        setComponent(mainPanel);
        setMenuBar(menuBar);
        setStatusBar(statusPanel);
    }
}
