package org.renveno.bssc;

import java.awt.Color;
import java.awt.Window;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import org.renveno.BaseException;
import org.renveno.ctrl.Device;
import org.renveno.ctrl.DeviceDialog;
import org.renveno.ctrl.DigitalInputPanel;
import org.renveno.ctrl.ReadMode;
import org.renveno.ctrl.State;
import org.renveno.ctrl.ThermostatCompactPanel;
import org.renveno.data.DataTools;
import org.renveno.dev.namur.SerialThermostat;
import org.renveno.gui.GUITools;
import org.renveno.gui.IndicatorLight;
import org.renveno.imaging.ImageOverlay;
import org.renveno.imaging.ImageViewer;
import org.renveno.imaging.OverlayManager;
import org.jdesktop.application.FrameView;

/**
 * Swing frame view for the controller. It gets state changes, periodic updates and timer ticks
 * through scControl.scViewer, and enables or disables its panels and buttons from the state, the
 * local lockout and the access level.
 */
public class scView extends FrameView implements
        scControl.scViewer, OverlayManager.OverlayManagerListener,
        scPnPlateView.PlateViewListener, Device.DeviceListener {

    // Access levels
    //======================================================================================
    public enum AccessLevel {User, Admin}

    /**
     * Starts as User. Only Admin enables the device dialogs for tuning or configuration, and the
     * level name is shown in the animated status label.
     */
    AccessLevel mAccessLevel = AccessLevel.User;

    // Digital input panels
    //======================================================================================
    final DigitalInputPanel[] mDIPanels;

    // Dialog boxes to edit device configuration
    //======================================================================================
    final DeviceDialog[] mDeviceDialogs;

    // Panels shown when a plate is not detected
    //======================================================================================
    final JPanel[] mPlateNotDetectedPanels;

    // Overlay manager painting on the image viewer
    //======================================================================================
    OverlayManager mOverlayManager;

    // Menu items
    //======================================================================================
    JMenuItem mnuSetBeamLocation = new JMenuItem("Define Beam Location");
    JMenu mnuBeamShape = new JMenu("Beam Shape");
    JMenuItem mnuSetROI = new JMenuItem("Define Capillary ROI");
    JMenuItem mnuResetROI = new JMenuItem("Reset Capillary ROI");
    JMenuItem mnuImageProfile = new JCheckBoxMenuItem("Image Profile");

    // Fluid tanks panel
    //======================================================================================
    scPnFluidTanks mPnFluidTanks;

    // Syringe moves in progress
    //======================================================================================
    private boolean mForwardMove = false;

    /**
     * When one of these flags is set, the matching syringe button stays enabled while the state is
     * MOVING, even though local commands are then off.
     */
    private boolean mBackwardMove = false;

    // GUI components
    //======================================================================================
    private JButton btAbort;
    private JButton btCalibrate;
    private JButton btExecScript;
    private JButton btRestart;
    private JButton btStartControl;
    private JButton btStopControl;
    private JButton btStopScript;
    private JButton btSyringeBackward;
    private JToggleButton btSyringeFixedLiquidPosition;
    private JButton btSyringeForward;
    private JComboBox cbFocus;
    private DigitalInputPanel dipFluidTanks;
    private ImageViewer ivSample;
    private ThermostatCompactPanel jcpSEU;
    private ThermostatCompactPanel jcpSampleStorage;
    private JLabel lbCirculatorExposure;
    private JLabel lbCirculatorStorage;
    private JLabel lbFlowSpeed;
    private JLabel lbFlowSpeedValue;
    private JLabel lbHardwareStatus;
    private JMenuItem mnuConfig;
    private JMenuItem mnuUserPreferences;
    private JPanel pnCalibration;
    private JPanel pnClean;
    private JPanel pnCollision;
    private JPanel pnCommands;
    private JPanel pnLoadSample;
    private JPanel pnMixing;
    private JPanel pnPipetting;
    private JPanel pnSampleManipulation;
    private JPanel pnSyringeMove;
    private JPanel pnTools;
    private JPanel pnUnloadSample;
    private JSlider slFlowSpeed;
    private JSlider slLight;
    private JLabel statusAnimationLabel;
    private JLabel statusMessageLabel;
    private JPanel statusPanel;
    private JTable tbAlarms;
    private JTable tbLogs;
    private JTabbedPane tpTab;
    private JTextField txtExposureTemperatureReadout;
    private JTextField txtRemoteHost;
    private JTextField txtScriptTime;
    private JTextField txtStorageTemperatureReadout;

    // Plate viewers
    //======================================================================================
    final scPnPlateView[] mPlatePanels;

    private static final Color mSelectedWellColor = null;

    // Thermostat panels enabled
    //======================================================================================
    private boolean mThermostatSEUEnabled = false;
    private boolean mThermostatSampleEnabled = false;

    /**
     * Only runs for multi-plate machines. A plate with no valid ID gets a null ID. An exception
     * stops the loop quietly, so earlier panels keep their new IDs and later ones keep their old
     * IDs.
     */
    private void updatePlateIDs() {
        try {
            scControl ctr = getControl();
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
            String hardware_status = getControl().getHardwareStatus();
            if (hardware_status == null) hardware_status = "Unknown";
            // Label and icon are only touched when the status text changes. The former value
            // starts as null, so the first call always paints. A null status is shown as "Unknown"
            // with no light, "OK" gets green and any other text gets red.
            if (hardware_status.equals(mFormerHardwareStatus)) return;

            // Change status label and icon
            mFormerHardwareStatus = hardware_status;
            lbHardwareStatus.setText(hardware_status);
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
    private double mFormerStorageThermostatTemperature = Double.NaN;
    private double mFormerExposureThermostatTemperature = Double.NaN;

    /**
     * Each thermostat is read in its own try block, so a failure on one does not blank the other.
     * A block that is skipped or that throws leaves its defaults: "Unknown", no light and a NaN
     * temperature, which shows as an empty readout.
     */
    private void updateTemperatureViewers() {
        double storage_temperature = Double.NaN;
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
                    if (thermostat.isOnline()) {
                        // Get exposure temperature
                        exposure_temperature = getControl().getTemperatureSampleExposure();
                        State state = thermostat.getState();
                        exposure_status = state.getDescription();
                        // Keeps at most 8 characters. An 11-character description shows only its
                        // first 8.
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
            // The readout is hidden only for "Offline" and "Disabled". For "Unknown" it stays
            // visible but holds an empty text.
            txtStorageTemperatureReadout.setVisible(!storage_status.equals("Offline") && !storage_status.equals("Disabled"));
        }
        if (!exposure_status.equals(mFormerExposureThermostatStatus)) {
            mFormerExposureThermostatStatus = exposure_status;
            lbCirculatorExposure.setText(exposure_status);
            lbCirculatorExposure.setIcon(IndicatorLight.getIcon(exposure_color));
            txtExposureTemperatureReadout.setVisible(!exposure_status.equals("Offline") && !exposure_status.equals("Disabled"));
        }
        // NaN never equals NaN, so while a temperature is NaN this branch and the one below run on
        // every call and set the readout to "" again.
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
     * Plate panels and not-detected panels are indexed together, so both arrays need one entry per
     * plate. A scan counts as failed only when barcode scanning is on, the plate has no valid ID,
     * and a current plate exists that expects its barcode to be scanned. A forced plate ignores a
     * failed scan.
     */
    private void updatePlatePanels(scControl ctr, boolean local_commands_enabled) {
        for (int i = 0; i < mPlatePanels.length; i++) {
            // Get enable status
            scPnPlateView plate_panel = mPlatePanels[i];
            boolean plate_enabled = local_commands_enabled;
            boolean plate_scan_failed = false;
            boolean scanend_plate_codebars = ctr.scannedPlateCodebars();
            boolean force_enable = ctr.isPlateForceEnabled(i);

            // Scan failed if barcode scanning is enabled and no valid plate ID was read
            if (ctr.isPlateBarcodeScanEnabled() && !ctr.hasValidPlateID(i)) {
                scDevPlate plate = ctr.getCurrentPlate(i);
                if ((plate != null)) {
                    if (plate.getScanPlateCodebar()) plate_scan_failed = true;
                }
            }
            if (plate_enabled && plate_scan_failed && !force_enable)
                plate_enabled = false;
            plate_panel.setEnabled(plate_enabled);

            // Set 'not detected' panel visibility
            boolean plate_not_detected_panel_visible =
                    plate_scan_failed && scanend_plate_codebars && !force_enable
                            && ctr.getState() != State.LOADING;
            // The not-detected panel is only shown once barcodes have been scanned and the state
            // is not LOADING. Wells are hidden exactly while that panel is visible, because both
            // change in the same step.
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
        // Local commands need the READY state and no local lockout. Any failure to reach the
        // control counts as disabled.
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
        // Rebuilds the enabled state of every control from the new state. If the control cannot be
        // obtained, nothing changes.
        boolean lockout = true;

        // Get state and lockout
        scControl ctr;
        try {
            ctr = getControl();
        } catch (Exception ex) {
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
        mnuConfig.setEnabled(can_configure);
        mnuUserPreferences.setEnabled(can_configure);

        // Enable/disable configuration/tuning dialog boxes
        boolean tunning_access =
                ((state == State.READY) ||
                        (state == State.LOADING) ||
                        (state == State.ALARM)) &&
                        (mAccessLevel == AccessLevel.Admin);
        boolean tunning_forms_enabled = tunning_access;
        // This evaluates to true exactly for Admin.
        boolean config_forms_enabled =
                ((mAccessLevel == AccessLevel.User) ||
                        (mAccessLevel == AccessLevel.Admin)) &&
                        (mAccessLevel == AccessLevel.Admin);
        // Tuning needs Admin and READY, LOADING or ALARM. Configuration needs Admin in any state.
        for (DeviceDialog dlg : mDeviceDialogs)
            dlg.setEnabled(tunning_forms_enabled, config_forms_enabled);

        boolean local_commands_enabled = isLocalCommandsEnabled();

        // Enable/disable sample manipulation panel
        GUITools.setPanelEnabled(pnSampleManipulation, local_commands_enabled);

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
        // The syringe buttons stay usable during MOVING for the direction in progress. Otherwise
        // they follow local commands.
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
        // Thermostat panels are allowed in READY, LOADING or ALARM without lockout, and each one
        // also needs its own enabled flag.
        jcpSEU.setEnabled(local_commands_enabled_in_loading && mThermostatSEUEnabled);
        jcpSampleStorage.setEnabled(local_commands_enabled_in_loading && mThermostatSampleEnabled);

        // Enable/disable buttons
        btRestart.setEnabled(state.isInitialized() && !state.isRunning() && !lockout);
        // Abort ignores the lockout, so it is available whenever the machine is started.
        btAbort.setEnabled(state.isStarted());
        btExecScript.setEnabled((state == State.READY) && !lockout);
        btStopScript.setEnabled((state == State.RUNNING) &&
                ctr.isScriptRunning() && !lockout);
        btStopControl.setEnabled(
                ((state == State.READY) ||
                        (state == State.LOADING) ||
                        (state == State.REMOTE) ||
                        state.isAlarm()
                ) && !lockout);
        // Start is only possible from STOPPED.
        btStartControl.setEnabled(state == State.STOPPED);

        // Enable/disable pnCalibration panel
        GUITools.setPanelEnabled(pnCalibration, local_commands_enabled_in_loading);
        // The calibration panel follows the looser rule used by the thermostat panels, but the
        // calibrate button itself needs local commands.
        btCalibrate.setEnabled(local_commands_enabled);

        // Enable/disable pnTools panel
        GUITools.setPanelEnabled(pnTools, local_commands_enabled_in_loading);

        // Reset digital inputs and detergent/waste levels
        if (!state.isStarted()) {
            // When not started, inputs and tank levels are cleared. The temperature viewers are
            // redrawn with their "Unknown" defaults, because both thermostat blocks are skipped.
            for (DigitalInputPanel di_panel : mDIPanels)
                di_panel.clear();

            mPnFluidTanks.clear();
            updateTemperatureViewers();
        }

        // Update hardware status
        updateHardwareStatus();

        // Update sample type indicator
        updateSampleTypeIcon();

        // Update plate position
        updatePlatePosition();
        updatePlatePositionButtons();

        // Update fluid level
        updateFluidTanksLevel();

        // Image overlays
        boolean can_config_overlays = (state == State.READY) || (state == State.LOADING);

        // Clear image
        if ((state == State.INIT) || (state == State.CLOSING))
            getImageViewer().clear();

        mnuSetBeamLocation.setEnabled(can_config_overlays);
        mnuSetROI.setEnabled(can_config_overlays);
        mnuResetROI.setEnabled(can_config_overlays);
        mnuBeamShape.setEnabled(can_config_overlays);
        mnuImageProfile.setEnabled(!state.isError());

        // Status bar
        setStateIcon(state);

        // Show/hide collision panel
        if (state.isError()) {
            try {
                // The containsComponent check adds the collision tab only once. It is appended, so
                // its title goes on the last index.
                if (ctr.isCollisionDetected() &&
                        !GUITools.containsComponent(tpTab, pnCollision)) {
                    tpTab.add(pnCollision);
                    tpTab.setTitleAt(tpTab.getComponentCount() - 1,
                            getResourceMap().getString("pnCollision.TabConstraints.tabTitle"));
                    tpTab.setSelectedComponent(pnCollision);
                }
            } catch (Exception ex) {
            }
        } else {
            if (GUITools.containsComponent(tpTab, pnCollision)) {
                // Selection is read before removal, so the view falls back to the commands tab
                // only when the collision tab was the one showing.
                boolean selected = tpTab.getSelectedComponent() == pnCollision;
                tpTab.remove(pnCollision);
                if (selected)
                    tpTab.setSelectedComponent(pnCommands);
            }
        }

        // Remove previous colors of plates if the cover is open
        if (ctr.isSinglePlate()) {
            // Single plate: well colors are reset while the cached cover input is active.
            // Multi-plate: they are reset on every call made in LOADING.
            try {
                if (ctr.getCoverOpen().isActive(ReadMode.CACHED))
                    resetWellColors();
            } catch (Exception ex) {
            }
        } else if (state == State.LOADING) {
            resetWellColors();
        }

        // Reset current well color after running
        if ((former_state == State.RUNNING) && (state != State.RUNNING)) {
            // Leaving RUNNING resets the current well color and rereads the plate IDs.
            setCurrentWellColor(mSelectedWellColor);

            updatePlateIDs();
        }
    }

    // Timer action
    //======================================================================================
    private boolean mBlinkState = true;

    /**
     * The blink flips on every tick, so "ALM" appears on every other tick while an unacknowledged
     * alarm exists. If getControl throws, the blink does not flip and no "ALM" is shown. Example
     * text: "ALM   Admin   Ready   ".
     */
    public void onTimer(String status) {
        String alarm_str = "";
        final String separator = "   ";

        // Show ALM in alarm state
        try {
            scControl ctr = getControl();
            mBlinkState = !mBlinkState;
            if (mBlinkState && ctr.hasAlarmActiveNotAcknowledged())
                alarm_str = "ALM" + separator;
        } catch (Exception ex) {
        }

        statusAnimationLabel.setText(alarm_str + mAccessLevel.toString() + separator + status + separator);
    }

    // Periodical update (from scControl.scViewer)
    //======================================================================================
    public Window getWindow() {
        return getFrame();
    }

    /**
     * Periodic refresh. The first exception stops the rest of this tick and is passed to
     * onException. Device dialogs are refreshed only while visible.
     */
    public void update() {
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
                // The cast requires the fluid tanks input panel to hold a
                // scControl.FluidTanksStatus device.
                dipFluidTanks.setTextOn(
                        ((scControl.FluidTanksStatus) dipFluidTanks.getDevice()).getStatus());

                // Show detergent, water and waste levels
                mPnFluidTanks.setWaterAlarm(ctr.isWaterEmpty());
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
            // Fields are set only when the text differs, so unchanged values are not rewritten on
            // every tick.
            if (!remote_host.equals(txtRemoteHost.getText()))
                txtRemoteHost.setText(remote_host);

            // Refresh script execution time
            String script_exec_time = ctr.getScriptExecutionTime();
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
            onException(ex, false, false);
        }
    }

    public void clear() {
        // Repaints the status panel and empties the remote host and script time fields.
        GUITools.repaint(statusPanel);

        txtScriptTime.setText("");
        txtRemoteHost.setText("");
    }

    // Log tab
    //======================================================================================
    public JTable getLogTable() {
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
        return ivSample;
    }

    /**
     * Replays the current state as both new and former state, so the branch that runs on leaving
     * RUNNING never fires from here.
     */
    public void updateState() {
        try {
            State st = getControl().getState();
            onStateChanged(st, st, getControl().getStatus());
        } catch (Exception ex) {
        }
    }

    // Beam location
    //======================================================================================
    ImageOverlay mBeamLocationSelection = null;
    ImageOverlay mROISelection = null;

    /**
     * Beam selection starts only when the state is idle or LOADING, and otherwise throws. The
     * overlay shape follows the configured beam shape, and the overlay object is kept in
     * mBeamLocationSelection.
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
     * Same state rule as the beam selection. The capillary ROI is always a rectangle, kept in
     * mROISelection.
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
     * Same state rule. The reset itself is done by the control, with this view passed in.
     */
    private void onResetROI() throws BaseException {
        // Validate that the machine is not busy
        if (!((getControl().getState().isIdle()) || (getControl().getState() == State.LOADING)))
            throw new BaseException("Application state should be idle to start a mouse selection");

        // Reset ROI
        getControl().resetROI(this);
    }
}
