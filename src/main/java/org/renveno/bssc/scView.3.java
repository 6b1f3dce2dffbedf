package org.renveno.bssc;

import java.awt.Font;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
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
import javax.swing.Timer;
import org.renveno.ctrl.Device;
import org.renveno.ctrl.DeviceDialog;
import org.renveno.ctrl.DigitalInputPanel;
import org.renveno.ctrl.Inspector;
import org.renveno.ctrl.ThermostatCompactPanel;
import org.renveno.gui.GUITools;
import org.renveno.gui.TimeChart;
import org.renveno.gui.frmEdit;
import org.renveno.gui.frmImage;
import org.renveno.imaging.ImageViewer;
import org.renveno.imaging.OverlayManager;
import org.jdesktop.application.Action;
import org.jdesktop.application.FrameView;

public class scView extends FrameView implements scControl.scViewer, OverlayManager.OverlayManagerListener, scPnPlateView.PlateViewListener, Device.DeviceListener
{
    public enum AccessLevel
    {
        User,
        Admin;
    }

    /**
     * The view starts at User level. Admin is reached only through onAccessLevelAdmin after
     * checkAdminPwd returns true.
     */
    AccessLevel mAccessLevel = AccessLevel.User;

    @Action
    public void onOpenScript()
    {
        try
        {
            scControl ctr = getControl();
            // Three filters are offered: Java only, Python only (.py, .jy, .pyt), and both
            // together. The chooser opens in the control's script path.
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
            // Any result other than approval, such as cancel or error, opens nothing.
            if (rVal == JFileChooser.APPROVE_OPTION)
            {
                String filename = chooser.getSelectedFile().getAbsolutePath();
                frmEdit frm = new frmEdit();
                // Style 0 is Font.PLAIN. A monospaced face with 4-column tabs keeps indented
                // script text aligned.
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
            // Only the four listed extensions pass the filter. The chooser opens in the control's
            // image path.
            JFileChooser chooser = GUITools.newFileChooser(ctr.getImagePath(), "Image files (*.jpg, *.bmp, *.png, *.tif)", new String[]
                    {
                        "jpg", "bmp", "png", "tif"
                    });
            int rVal = chooser.showOpenDialog(getComponent());
            if (rVal == JFileChooser.APPROVE_OPTION)
            {
                // Image frames get the same 600x400 default size as script frames, without the
                // editor setup.
                String filename = chooser.getSelectedFile().getAbsolutePath();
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
     * One non-modal dialog per device, created with the view and owned by its frame. The menu
     * actions reuse these instances, so toggling a menu item shows and hides the same dialog and
     * keeps its state.
     */
    DeviceDialog ddSyringe = new DeviceDialog(getFrame(), false);
    DeviceDialog ddThermostatSEU = new DeviceDialog(getFrame(), false);
    DeviceDialog ddThermostatSample = new DeviceDialog(getFrame(), false);
    DeviceDialog ddSpectrometer = new DeviceDialog(getFrame(), false);
    DeviceDialog ddSamplePath = new DeviceDialog(getFrame(), false);
    DeviceDialog ddValves = new DeviceDialog(getFrame(), false);
    DeviceDialog ddPumps = new DeviceDialog(getFrame(), false);
    DeviceDialog ddFocus = new DeviceDialog(getFrame(), false);
    DeviceDialog ddTableX = new DeviceDialog(getFrame(), false);
    DeviceDialog ddTableY = new DeviceDialog(getFrame(), false);
    DeviceDialog ddTableZ = new DeviceDialog(getFrame(), false);
    DeviceDialog ddPlateTable = new DeviceDialog(getFrame(), false);
    DeviceDialog ddCleaningStation = new DeviceDialog(getFrame(), false);
    DeviceDialog ddBarcodeReader = new DeviceDialog(getFrame(), false);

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
     * Shared handler for all device menu items. The check state of the dialog's menu item decides
     * the action: checked shows the dialog, unchecked hides it. The menu item is read at call
     * time, so it must already hold the new state when the action fires.
     */
    private void onMnuDev(DeviceDialog dialog)
    {
        try
        {
            if (dialog.getMenuItem().isSelected())
            {
                // An unconfigured dialog is never shown. The menu item is unchecked again so that
                // its check mark still matches the dialog's visibility.
                if (dialog.isConfigured())
                {
                    showChildDialog(dialog);
                    // The refresh runs after the dialog is shown, so the first values it displays
                    // are current ones.
                    dialog.update();
                }
                else
                {
                    GUITools.showMessageBox(getFrame(), "Error", "Device dialog is not configured");
                    dialog.getMenuItem().setSelected(false);
                }
            }
            else
            {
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
        try
        {
            scControl ctr = getControl();
            // The slider's integer position is passed directly as the volume speed.
            double volume_speed = slFlowSpeed.getValue();
            // The flag is raised before the move is requested, so it is already set if the control
            // layer calls back during the move.
            mForwardMove = true;
            ctr.moveSyringeForward(this, volume_speed);
        }
        catch (Exception ex)
        {
            onException(ex, false, true);
        }
    }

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


    /**
     * Same forward move as onSyringeForward, but mForwardMove is left untouched, so this move is
     * not recorded in the direction flags.
     */
    @Action
    public void onSyringeFlow()
    {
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



    /**
     * Both direction flags are cleared before the stop request. They therefore read false even if
     * the stop call throws.
     */
    @Action
    public void onSyringeStop()
    {
        try
        {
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
        try
        {
            mAccessLevel = AccessLevel.User;
            updateState();
        }
        catch (Exception ex)
        {
            onException(ex, false, true);
        }
        // This runs even if updateState throws, so the radio buttons still match mAccessLevel.
        setAccessLevelDisplay();
    }

    @Action
    public void onAccessLevelAdmin()
    {
        // The level changes only when the password check succeeds. A cancelled or failed check
        // leaves the current level unchanged.
        try
        {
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
        // This runs outside the try block, so the radio buttons always resync with mAccessLevel.
        // Clicking Admin and failing the check would otherwise leave Admin shown as selected while
        // the level is still User.
        setAccessLevelDisplay();
    }

    @Action
    public void onCollisionMoveTableDown()
    {
        try
        {
            scControl ctr = getControl();
            ctr.safeMoveTableDown(this);
        }
        catch (Exception ex)
        {
            onException(ex, false, true);
        }
    }

    /**
     * Brings the radio buttons and an open inspector in line with mAccessLevel. A hidden or
     * never-opened inspector is skipped, because its expert access is set when onInspector creates
     * it.
     */
    private void setAccessLevelDisplay()
    {
        rbAccessLevelUser.setSelected(mAccessLevel == AccessLevel.User);
        rbAccessLevelAdmin.setSelected(mAccessLevel == AccessLevel.Admin);
        if (mInspectorDlg != null && mInspectorDlg.isShowing())
        {
            Inspector.setExpertAccess(mInspectorDlg, mAccessLevel == AccessLevel.Admin);
        }
    }

    JDialog mInspectorDlg = null;

    /**
     * Each time the menu item is checked, a new inspector dialog is built, using the access level
     * current at that moment. Unchecking disposes the last dialog built. The menu item is handed
     * to the inspector along with the dialog's owner frame.
     */
    @Action
    public void onInspector()
    {
        if (mnuInspector.isSelected())
        {
            mInspectorDlg = Inspector.getInspectorDialog(getFrame(), false, mnuInspector, mAccessLevel == AccessLevel.Admin);
            // Size is set before centering, because centering uses the dialog's size.
            mInspectorDlg.setSize(400, 400);
            GUITools.centerComponent(getFrame(), mInspectorDlg);
            // The look and feel is applied before the dialog is made visible, so it first appears
            // with the current style.
            GUITools.updateLookAndFeel(mInspectorDlg);
            mInspectorDlg.setVisible(true);
        }
        else
        {
            mInspectorDlg.dispose();
        }
    }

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
    private JPanel pnHardwareStatus;
    private JPanel pnLeft;
    private JPanel pnLoadSample;
    private JScrollPane pnLogs;
    private JPanel pnMixing;
    private JPanel pnMonitoring;
    private JPanel pnNotDetected1;
    private JPanel pnNotDetected2;
    private JPanel pnNotDetected3;
    private JPanel pnPermCmdBar;
    private JPanel pnPipetting;
    private scPnPlateView pnPlate1;
    private scPnPlateView pnPlate2;
    private scPnPlateView pnPlate3;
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
    private JPanel pnTimeChart;
    private JPanel pnTools;
    private JPanel pnTop;
    private JPanel pnUnloadSample;
    private JPanel pnUp;
    private JProgressBar progressBar;
    private JRadioButtonMenuItem rbAccessLevelAdmin;
    private JRadioButtonMenuItem rbAccessLevelUser;
    private JSlider slFlowSpeed;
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
    private JSpinner spSampleFlowTime;
    private JSpinner spSampleViscosity;
    private JSpinner spSampleVolume;
    private JSpinner spSpeed;
    private JSpinner spVolume;
    private JSpinner spWellCol;
    private JSpinner spWellColRec;
    private JSpinner spWellPlate;
    private JSpinner spWellPlateRec;
    private JSpinner spWellRow;
    private JSpinner spWellRowRec;
    private JLabel statusAnimationLabel;
    private JLabel statusMessageLabel;
    private JPanel statusPanel;
    private JTable tbAlarms;
    private JTable tbLogs;
    private TimeChart tcFluidLevel;
    private TimeChart tcTemperature;
    private JTabbedPane tpTab;
    private JTextField txtExposureTemperatureReadout;
    private JTextField txtRemoteHost;
    private JTextField txtScriptTime;
    private JTextField txtStorageTemperatureReadout;
    /**
     * These are final, so every constructor must assign them exactly once before it returns.
     */
    private final Timer messageTimer;
    private final Timer busyIconTimer;
    private final Icon idleIcon;
}
