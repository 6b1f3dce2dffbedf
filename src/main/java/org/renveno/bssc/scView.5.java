package org.renveno.bssc;

import java.awt.Color;
import java.net.URL;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.renveno.ctrl.Device;
import org.renveno.ctrl.DigitalInputPanel;
import org.renveno.ctrl.State;
import org.renveno.data.Logger;
import org.renveno.gui.GUITools;
import org.renveno.imaging.OverlayManager;
import org.jdesktop.application.FrameView;

public class scView extends FrameView implements scControl.scViewer, OverlayManager.OverlayManagerListener, scPnPlateView.PlateViewListener, Device.DeviceListener {
    // *** /V I E W   > I M A G E S ********************************

    private final URL mIconURL = getClass().getResource("/org/renveno/bssc/resources/embltiny.png");

    // *** /V I E W   > S A M P L E S   T A N K S   P A N E L *******

    /** @brief Sub-panel showing graphically the fluid tanks levels */
    scPnFluidTanks mPnFluidTanks;


    private boolean mInitHardware = false;
    private JButton btSampleFill;
    private JButton btSampleFlow;
    private JButton btSampleRecuperate;
    private JButton btSyringeBackward;
    private JButton btSyringeForward;
    private JComboBox cbFocus;
    private DigitalInputPanel dipDetergentLevel;
    private DigitalInputPanel dipWasteLevel;
    private DigitalInputPanel dipWaterLevel;
    private JLabel lbFlowSpeedValue;
    private JPanel pnSampleManipulation;
    private JSlider slFlowSpeed;
    private JSpinner spMixWellCol;
    private JSpinner spMixWellPlate;
    private JSpinner spMixWellRow;
    private JSpinner spPipetingFromCol;
    private JSpinner spPipetingFromPlate;
    private JSpinner spPipetingFromRow;
    private JSpinner spPipetingToCol;
    private JSpinner spPipetingToPlate;
    private JSpinner spPipetingToRow;
    private JSpinner spSampleFlowTime;
    private JSpinner spSampleViscosity;
    private JSpinner spSampleVolume;
    private JSpinner spWellCol;
    private JSpinner spWellColRec;
    private JSpinner spWellPlate;
    private JSpinner spWellPlateRec;
    private JSpinner spWellRow;
    private JSpinner spWellRowRec;

    /**
     * Hold-to-move: pressing starts the motion and releasing stops it. The enabled check keeps a
     * greyed-out button from starting or stopping the syringe.
     */
    private void onSyringeForwardPressed(java.awt.event.MouseEvent evt) {
        if (btSyringeForward.isEnabled ()) {
            onSyringeForward ();
        }
    } // onSyringeForwardPressed

    private void onSyringeForwardReleased(java.awt.event.MouseEvent evt) {
        if (btSyringeForward.isEnabled ()) {
            onSyringeStop ();
        }
    } // onSyringeForwardReleased

    private void onSyringeBackwardPressed(java.awt.event.MouseEvent evt) {
        if (btSyringeBackward.isEnabled ()) {
            onSyringeBackward ();
        }
    } // onSyringeBackwardPressed

    private void onSyringeBackwardReleased(java.awt.event.MouseEvent evt) {
        if (btSyringeBackward.isEnabled ()) {
            onSyringeStop ();
        }
    } // onSyringeBackwardReleased

    /**
     * Stops the syringe only while it is MOVING and focus left because another window was
     * activated. If the event is not a sun.awt.CausedFocusEvent, the cast throws, the catch
     * swallows it and nothing is stopped.
     */
    private void onSyringeForwardFocusLost(java.awt.event.FocusEvent evt) {
        try {
            if (getControl ().getState () == State.MOVING &&
                ((sun.awt.CausedFocusEvent)evt).getCause ().equals (sun.awt.CausedFocusEvent.Cause.ACTIVATION)) {
                onSyringeStop ();
            }
        } catch (Exception ex) {
        }
    } // onSyringeForwardFocusLost

    /**
     * Same rule as the forward button: stop only on focus loss caused by window activation while
     * MOVING. Any exception, including a failed cast, leaves the syringe untouched.
     */
    private void onSyringeBackwardFocusLost(java.awt.event.FocusEvent evt) {
        try {
            if (getControl ().getState () == State.MOVING &&
                ((sun.awt.CausedFocusEvent)evt).getCause ().equals (sun.awt.CausedFocusEvent.Cause.ACTIVATION)) {
                onSyringeStop ();
            }
        } catch (Exception ex) {
        }
    } // onSyringeBackwardFocusLost


    /**
     * Records whether Ctrl was held on this press. Each press overwrites the previous value.
     */
    private void btRestartMousePressed(java.awt.event.MouseEvent evt) {
        mInitHardware = evt.isControlDown ();
    } // btRestartMousePressed


    private void cbFocusActionPerformed(java.awt.event.ActionEvent evt) {
        try {
            scControl ctr = getControl ();
            // valueOf throws if the item text is not a FocusPosition constant name, or a null
            // pointer exception if nothing is selected. Both are reported with a message.
            scDevSamplePath.FocusPosition pos = scDevSamplePath.FocusPosition.valueOf (cbFocus.getSelectedItem ().toString ());
            // The command is sent only when the position differs, so re-selecting the current
            // value does not move the focus again.
            if (ctr.getSamplePath ().getFocusPosition () != pos) {
                ctr.setFocusPosition (this, pos, false);
            }
        } catch (Exception ex) {
            onException (ex, false, true);
        }
    } // cbFocusActionPerformed


    private void spWellPlateStateChanged(javax.swing.event.ChangeEvent evt) {
        updateWellSelectionControls ();
    } // spWellPlateStateChanged

    private void spPipetingFromPlateStateChanged(javax.swing.event.ChangeEvent evt) {
        updatePipetingFromSelectionControls ();
    } // spPipetingFromPlateStateChanged

    private void spPipetingToPlateStateChanged(javax.swing.event.ChangeEvent evt) {
        updatePipetingToSelectionControls ();
    } // spPipetingToPlateStateChanged


    private void slFlowSpeedStateChanged(javax.swing.event.ChangeEvent evt) {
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
            scPnPlateTable.updateWellSelectionControls (getControl (), spWellPlate, spWellCol, spWellRow);
        } catch (Exception ex) {
            onException (ex, false, false);
        }
    } // updateWellSelectionControls

    private void updateRecuperateWellSelectionControls () {
        try {
            // The fill well spinners are refreshed before the recuperate ones, so both sets
            // reflect the current plate table.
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
    } // updateMixWellSelectionControls


    /*
     * @brief Icons for the busy animation.
     */
    private final Icon[] busyIcons = new Icon[15];
    private int busyIconIndex = 0; ///< Current icon

    /**
     * @brief Application about box.
     */
    private JDialog aboutBox;

    /** @brief One view panel per plate */
    final scPnPlateView[] mPlatePanels;

    private void showChildDialog(JDialog dlg) {
        GUITools.centerComponent (getFrame (), dlg);
        // Closing only hides the dialog, so the same instance can be shown again.
        dlg.setDefaultCloseOperation (JDialog.HIDE_ON_CLOSE);
        GUITools.updateLookAndFeel (dlg);
        dlg.setVisible (true);
    } //  showChildDialog

    private void hideChildDialog(JDialog dlg) {
        dlg.setVisible (false);
    } //  hideChildDialog

    private void showChildFrame(JFrame frm) {
        GUITools.setIcon (frm, mIconURL);
        GUITools.centerComponent (getFrame (), frm);
        // Closing a child frame disposes it, unlike child dialogs, which are only hidden.
        frm.setDefaultCloseOperation (JFrame.DISPOSE_ON_CLOSE);
        GUITools.updateLookAndFeel (frm);
        frm.setVisible (true);
    } // showChildFrame

    private void hideChildFrame(JFrame frm) {
        frm.setVisible (false);
    } // hideChildFrame


    /**
     * Cancelling the box (null) returns false silently. A wrong entry shows an error and also
     * returns false. The comparison is exact and case-sensitive.
     */
    private boolean checkAdminPwd () throws org.renveno.BaseException {
        String pwd = GUITools.showPasswordBox (getFrame (), "Enter the administrator password");
        if (pwd != null) {
            scConfig cfg = getControl ().getConfig ();
            if (pwd.equals (cfg.pwd_admin)) {
                return true;
            }
            GUITools.showMessageBox (getFrame (), "Error", "Invalid password");
        }
        return false;
    } // checkAdminPwd


    /**
     * Every caller relies on this throw to land in its own catch block when the controller
     * singleton is gone.
     */
    private scControl getControl () throws org.renveno.BaseException {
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
        // If the controller itself is unavailable, both the secondary failure and the original
        // exception are only logged. The severity and display flags are then ignored.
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
            ctr.scanAndPark (this);
        } catch (Exception ex) {
            onException (ex, false, true);
        }
    } // onScanSamples


    @org.jdesktop.application.Action
    public void onDefaultClean() {
        try {
            scControl ctr = getControl ();
            applySampelViscositySpinnerValue ();
            ctr.clean (this, -1.0, -1.0, -1.0);
        } catch (Exception ex) {
            onException (ex, false, true);
        }
    } // onDefaultClean

    private void fillSample (scDevPlateTable.Well well) {
        try {
            scControl ctr = getControl ();
            // The target well is highlighted before the command is sent, so it stays selected even
            // if the command throws.
            setCurrentWell (well);
            applySampelViscositySpinnerValue ();
            // If the spinner value is not a Double, the cast throws and the error goes to
            // onException with a message shown.
            Double volume = (Double) spSampleVolume.getValue ();
            if (!ctr.isSampleLoaded () && ctr.getStatus ().equals ("Cleaned")) {
                // Wells are zero-based in the view and one-based for the controller. For example,
                // plate 0, row 2, column 4 is sent as 1, 3, 5. A plain fill happens only when
                // nothing is loaded and the status is exactly "Cleaned"; every other case cleans
                // first.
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
            setCurrentWell (well);
            applySampelViscositySpinnerValue ();
            ctr.recuperate (this, well.plate + 1, well.row + 1, well.column + 1, -1.0, 0.0, 0.0, 0.0);
        } catch (Exception ex) {
            onException (ex, false, true);
        }
    } // recuperateSample


    @org.jdesktop.application.Action
    public void onSampleFill() {
        scDevPlateTable.Well current_well = getCurrentWell ();
        // Without a selected well the action does nothing and shows no message.
        if (current_well == null) {
            return;
        }
        fillSample (current_well);
    } // onSampleFill

    @org.jdesktop.application.Action
    public void onSampleRecuperate() {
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
            Double volume = (Double) spSampleVolume.getValue ();
            Double time = (Double) spSampleFlowTime.getValue ();
            ctr.flow (this, volume, time);
        } catch (Exception ex) {
            onException (ex, false, true);
        }
    } // onSampleFlow


    @org.jdesktop.application.Action
    public void onForceEnable1() {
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


    /**
     * index is zero-based: onForceEnable1 passes 0. Panels are refreshed afterwards so the forced
     * plate's state shows immediately.
     */
    public void onForcePlateEnable (int index) {
        try {
            scControl ctr = getControl ();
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
        scDevPlateTable.Well well = new scDevPlateTable.Well (plate, row, col);
        // A press on a different well clears the selection first, so the following release always
        // reaches the "select" branch.
        if (!well.equals (mCurrentWell)) {
            resetCurrentWell ();
        }
    } // onWellPressed

    @Override
    public void onWellReleased (java.awt.event.MouseEvent e, int plate, int row, int col) {
        scDevPlateTable.Well well = new scDevPlateTable.Well (plate, row, col);
        // A release on the selected well with a single click deselects it, so clicking a selected
        // well toggles it off. A double click keeps the selection for onWellDoubleClicked.
        if (well.equals (mCurrentWell)) {
            if (e.getClickCount () == 1) {
                resetCurrentWell ();
            }
        } else {
            setCurrentWellColor (mSelectedWellColor);
            setCurrentWell (plate, row, col);
        }
    } // onWellReleased

    @Override
    public void onWellPopupMenu (java.awt.event.MouseEvent e, int plate, int row, int col) {
    } // onWellPopupMenu

    @Override
    public void onWellDoubleClicked (java.awt.event.MouseEvent e, int plate, int row, int col) {
        try {
            scControl ctr = getControl ();
            scDevPlateTable.Well well = new scDevPlateTable.Well (plate, row, col);
            setCurrentWellColor (mSelectedWellColor);
            setCurrentWell (well);
            // Double-clicking the loaded well recuperates it. Any other well is filled, which may
            // mean cleaning out the loaded sample first.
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
            // Has no effect in single-plate mode. Otherwise it toggles between showing only the
            // clicked panel and showing all panels. A source that is not an scPnPlateView fails
            // the cast silently.
            if (!getControl ().isSinglePlate ()) {
                if (isDisplayingAllPlateViewPanels ()) {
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
            // The drop target becomes the selection. Both ends are converted to one-based
            // coordinates for the controller.
            setCurrentWell (plate_to, row_to, col_to);
            Double volume = (Double) spSampleVolume.getValue ();
            applySampelViscositySpinnerValue ();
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
        fillSample (new scDevPlateTable.Well (plate, row, col));
    } // onWellDraggedToViewer

    @Override
    public void onWellDraggedFromViewer (java.awt.event.MouseEvent e, int plate, int row, int col) {
        recuperateSample (new scDevPlateTable.Well (plate, row, col));
    } // onWellDraggedFromViewer

    @Override
    public void onDraggedViewer (java.awt.event.MouseEvent e, boolean left_to_right) {
    } // onDraggedViewer


    private scDevPlateTable.Well mCurrentWell = null;

    private void setCurrentWell (scDevPlateTable.Well well) {
        mCurrentWell = well;
        for (scPnPlateView plate_panel : mPlatePanels) {
            plate_panel.resetCurrentWell ();
        }
        if (well != null) {
            // well.plate indexes mPlatePanels directly, so it must lie in
            // 0..mPlatePanels.length-1. Unlike setWellColor, -1 is not accepted here and throws
            // ArrayIndexOutOfBoundsException.
            mPlatePanels [well.plate].setCurrentWell (well.row, well.column);
        }
        // The sample buttons follow every change of selection, including clearing it.
        updateSampleControlsState ();
    } // setCurrentWell

    private scDevPlateTable.Well getCurrentWell () {
        return mCurrentWell;
    } // getCurrentWell

    private void setCurrentWell (int plate, int row, int col) {
        setCurrentWell (new scDevPlateTable.Well (plate, row, col));
    } // setCurrentWell

    private void resetCurrentWell () {
        setCurrentWell (null);
    } // resetCurrentWell

    private void setCurrentWellColor (Color c) {
        for (scPnPlateView plate_panel : mPlatePanels) {
            plate_panel.setCurrentWellColor (c);
        }
    } // setCurrentWellColor

    private void setWellColor (scDevPlateTable.Well well, Color c) throws org.renveno.BaseException {
        scControl ctr = getControl ();
        for (scPnPlateView plate_panel : mPlatePanels) {
            // Plate -1 matches every panel, but only in single-plate mode. A null colour restores
            // the panel's default well colour instead of setting one.
            if (well.plate == plate_panel.getPlateIndex () ||
                (well.plate == -1 && ctr.isSinglePlate ())) {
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
        scControl ctr = getControl ();
        // The spinner value is pushed to the controller only when it differs, so an unchanged
        // level issues no command. Each sample command calls this first so it runs with the level
        // shown.
        scPrefs.ViscosityLevel viscosity_level = (scPrefs.ViscosityLevel)spSampleViscosity.getValue ();
        if (viscosity_level != ctr.getViscosityLevel ()) {
            ctr.setViscosityLevel (this, viscosity_level);
        }
    } // applySampelViscositySpinnerValue

    private void updateSampelViscositySpinnerValue () throws org.renveno.BaseException {
        scControl ctr = getControl ();
        scPrefs.ViscosityLevel viscosity_level = ctr.getViscosityLevel ();
        // This is the reverse direction of the method above: the controller's level is copied into
        // the spinner, and only on change, so the spinner does not fire change events needlessly.
        if (viscosity_level != (scPrefs.ViscosityLevel)spSampleViscosity.getValue ()) {
            spSampleViscosity.setValue (viscosity_level);
        }
    } // updateSampelViscositySpinnerValue


    private void displaySinglePlateViewPanel (scPnPlateView panel) {
        // The chosen panel is laid out with horizontal rows before the others are hidden.
        panel.setHorizontalRows (true);
        for (scPnPlateView plate_panel : mPlatePanels) {
            plate_panel.setVisible (plate_panel == panel);
        }
    } // displaySinglePlateViewPanel

    private void displayAllPlateViewPanels () {
        for (scPnPlateView plate_panel : mPlatePanels) {
            plate_panel.setVisible (true);
            plate_panel.setHorizontalRows (true);
        }
    } // displayAllPlateViewPanels


    private scDevPlateTable.Well mLoadedWell = null;

    private void updateWells () throws org.renveno.BaseException {
        scControl ctr = getControl ();
        // Reference comparison, not equals: a new Well object with the same coordinates still
        // counts as a change and is repainted.
        if (mLoadedWell != ctr.getLoadedWell ()) {
            if (mLoadedWell != null) {
                // The previously loaded well keeps a marker colour so it stays distinguishable
                // from wells never loaded.
                setWellColor (mLoadedWell, mAlreadyLoadedWellColor);
            }
            mLoadedWell = ctr.getLoadedWell ();
            if (mLoadedWell != null) {
                setWellColor (mLoadedWell, mCurrentlyLoadedWellColor);
                // A well that becomes loaded stops being the selection, so the selection highlight
                // does not hide the loaded colour.
                if (mLoadedWell.equals (mCurrentWell)) {
                    resetCurrentWell ();
                }
            }
        }
    } // updateWells


    // *** /V I E W   > P A N E L   P L A T E   V I E W P E R   C O L O R S *********

    private final static Color mSelectedWellColor = null;
    private final static Color mAlreadyLoadedWellColor = new Color (0x7F, 0x9D, 0xB9);
    private final static Color mCurrentlyLoadedWellColor = new Color (0x00, 0x53, 0xFF);

    /**
     * Single-plate mode counts as "all displayed". Any error also answers true.
     */
    private boolean isDisplayingAllPlateViewPanels () {
        try {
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
        // While the manipulation panel is disabled, the buttons keep whatever state they had. Fill
        // and recuperate need a selected well; flow needs a loaded well.
        if (pnSampleManipulation.isEnabled ()) {
            boolean well_selected = getCurrentWell () != null;
            btSampleFill.setEnabled (well_selected);
            btSampleRecuperate.setEnabled (well_selected);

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
     * Devices are matched by identity against the controller's level sensors. Other devices are
     * ignored, and errors are swallowed.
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
            if (device == ctr.getPlateTable ()) {
                // The viewers are rebuilt on the Swing event thread. Failures there are swallowed.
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
        // NaN stands for "no reading", whether the controller is gone or returned NaN. The label
        // then shows "OK"; otherwise it shows the rounded percent, for example 42.6 gives "43%".
        // The NaN still goes to the tank graphic.
        double value = Double.NaN;
        try {
            scControl ctr = getControl ();
            value = ctr.getCurrentWaterLevel ();
        } catch (Exception ex) {
        }
        if (Double.isNaN (value)) {
            dipWaterLevel.setTextOff ("OK");
        } else {
            dipWaterLevel.setTextOff (String.valueOf (Math.round (value)) + "%");
        }
        mPnFluidTanks.setWaterLevel (value);
    } // updateWaterLevel

    private void updateDetergentLevel () {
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
            // Levels are read only once the controller state reports started.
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
    private boolean mThermostatSEUEnabled = false;
    private boolean mThermostatSampleEnabled = false;
    java.util.Timer mTimerGraphFluidTanks = null;
    java.util.Timer mTimerGraphTemperature = null;

} // scView
