/*
 * Swing panel that shows and drives a peristaltic pump: a toggle switches it on or off, a check
 * box sets the direction, and three spinners set speed, start speed and cutoff speed in counts per
 * second. User actions go from the control listeners through guarded handlers into the device cast
 * from getDevice(), while fillOut copies the device's readings back into the controls. Two flags
 * gate that traffic: mInitialized, set by initialize() only after min and max speed can be read,
 * and mUpdatingViewers, held during fillOut so that control changes made by the panel are not
 * written back to the pump.
 */
package org.renveno.dev.tecan;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.renveno.BaseException;
import org.renveno.MessageManager;
import org.renveno.ctrl.DevicePanel;
import org.renveno.ctrl.ReadMode;
import org.renveno.data.Logger;

/**
 * Expects getDevice() to return a TecanPeristalticPump; every device call casts to it, and each
 * call sits inside, or is called from inside, a try block that catches the failure.
 */
public class TecanPeristalticPumpPanel extends DevicePanel {

    public TecanPeristalticPumpPanel() {
        // Builds the controls only; nothing here reads or writes the device.
        initComponents();
    }

    /**
     * Maps the control name to a PeristalticPumpParameter constant by lower-casing it and calling
     * valueOf, so the name must match a constant after lower-casing, e.g. "Start_Speed" becomes
     * start_speed; an unknown name throws IllegalArgumentException, which setPumpParameter catches
     * and reports through onException.
     */
    protected void setParameter(String name, int value) throws BaseException {
        TecanPeristalticPump device = (TecanPeristalticPump) getDevice();
        device.setParameter(TecanPeristalticPump.PeristalticPumpParameter.valueOf(name.toLowerCase()), value);
    }

    /**
     * Writes the toggle's selection as the pump's on/off state; fillOut shows the On text when the
     * device reads back true.
     */
    protected void setState(boolean value) throws BaseException {
        TecanPeristalticPump device = (TecanPeristalticPump) getDevice();
        device.write(value);
    }

    /**
     * Passes the check box state straight to the device, with true meaning clockwise.
     */
    protected void setDirectionClockwise(boolean value) throws BaseException {
        TecanPeristalticPump device = (TecanPeristalticPump) getDevice();
        device.setDirectionClockwise(value);
    }

    private void initComponents() {//GEN-BEGIN:initComponents
        // <editor-fold defaultstate="collapsed" desc=" Generated Code ">
        btState = new JToggleButton();
        jLabel1 = new JLabel();
        jLabel2 = new JLabel();
        jLabel3 = new JLabel();
        spCutoffSpeed = new JSpinner();
        spStartSpeed = new JSpinner();
        spSpeed = new JSpinner();
        ckClockwise = new JCheckBox();

        // The border title is a fixed literal, while the toggle's initial Off text comes from the
        // message bundle.
        setBorder(BorderFactory.createTitledBorder("Peristaltic Pump"));
        setName("Form");
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("org/renveno/resources/MessagesBundle");
        btState.setText(bundle.getString("OffStr"));
        btState.setName("btState");
        // Swing fires an ActionListener on user clicks, not on setSelected, so the setSelected
        // calls in fillOut do not reach this handler.
        btState.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btStateActionPerformed(evt);
            }
        });

        jLabel1.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel1.setText("Speed (cts/s):");
        jLabel1.setName("jLabel1");
        jLabel2.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel2.setText("Start Speed (cts/s):");
        jLabel2.setName("jLabel2");
        jLabel3.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel3.setText("Cutoff Speed (cts/s):");
        jLabel3.setName("jLabel3");
        spCutoffSpeed.setName("spCutoffSpeed");
        // A JSpinner change listener fires on every model value change, whether typed, stepped
        // with the arrows or set by fillOut, so all three spinners funnel through
        // setPumpParameter's guard.
        spCutoffSpeed.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                spCutoffSpeedStateChanged(evt);
            }
        });

        spStartSpeed.setName("spStartSpeed");
        spStartSpeed.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                spStartSpeedStateChanged(evt);
            }
        });

        spSpeed.setName("spSpeed");
        spSpeed.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                spSpeedStateChanged(evt);
            }
        });

        // Places the text before the box, so the label sits to the left of the tick.
        ckClockwise.setText("Clockwise");
        ckClockwise.setHorizontalTextPosition(SwingConstants.LEADING);
        ckClockwise.setName("ckClockwise");
        ckClockwise.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ckClockwiseActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        // Two columns: the toggle sits above the right-aligned labels in the first, and the
        // spinners and check box align to the trailing edge of the second; the labels may stretch
        // up to Short.MAX_VALUE, while the button keeps a 74 pixel width followed by a 30 pixel
        // gap.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addGroup(layout.createSequentialGroup()
                                                .addComponent(btState, GroupLayout.PREFERRED_SIZE, 74, GroupLayout.PREFERRED_SIZE)
                                                .addGap(30, 30, 30))
                                        .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                                        .addComponent(jLabel1, GroupLayout.DEFAULT_SIZE, 104, Short.MAX_VALUE)
                                                        .addComponent(jLabel3, GroupLayout.DEFAULT_SIZE, 104, Short.MAX_VALUE)
                                                        .addComponent(jLabel2, GroupLayout.DEFAULT_SIZE, 104, Short.MAX_VALUE))
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)))
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(spCutoffSpeed, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 58, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(spStartSpeed, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 64, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(spSpeed, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 65, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(ckClockwise, GroupLayout.Alignment.TRAILING))
                                .addContainerGap())
        );
        // Gives the three spinners one shared width, the largest of their preferred 58, 64 and 65,
        // so all three end up 65 pixels wide.
        layout.linkSize(SwingConstants.HORIZONTAL, new Component[]{spCutoffSpeed, spSpeed, spStartSpeed});

        // Rows: the toggle and check box share the top row, then comes a gap preferring 27 pixels
        // that grows with the panel, then the speed, start speed and cutoff speed rows, each
        // baseline-aligned with its label.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(btState, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(ckClockwise))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 27, Short.MAX_VALUE)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(spSpeed, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jLabel1))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(spStartSpeed, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jLabel2))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jLabel3)
                                        .addComponent(spCutoffSpeed, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
        );
        // Same linking vertically, so all three spinners take the tallest one's height.
        layout.linkSize(SwingConstants.VERTICAL, new Component[]{spCutoffSpeed, spSpeed, spStartSpeed});
    }// </editor-fold>//GEN-END:initComponents

    /**
     * The (Integer) cast relies on the default SpinnerNumberModel that new JSpinner() creates,
     * which holds Integer values starting at 0.
     */
    private void spCutoffSpeedStateChanged(ChangeEvent evt) {//GEN-FIRST:event_spCutoffSpeedStateChanged
        setPumpParameter("cutoff_speed", (Integer) spCutoffSpeed.getModel().getValue());
    }//GEN-LAST:event_spCutoffSpeedStateChanged

    private void spStartSpeedStateChanged(ChangeEvent evt) {//GEN-FIRST:event_spStartSpeedStateChanged
        setPumpParameter("start_speed", (Integer) spStartSpeed.getModel().getValue());
    }//GEN-LAST:event_spStartSpeedStateChanged

    private void spSpeedStateChanged(ChangeEvent evt) {//GEN-FIRST:event_spSpeedStateChanged
        setPumpParameter("speed", (Integer) spSpeed.getModel().getValue());
    }//GEN-LAST:event_spSpeedStateChanged

    /**
     * Returns at once while uninitialized or while fillOut is copying values; otherwise it writes
     * the new selection, and update() runs only if that write succeeded, since a failure jumps to
     * onException.
     */
    private void btStateActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btStateActionPerformed
        try {
            if (!mInitialized || mUpdatingViewers) {
                return;
            }

            Boolean state = btState.isSelected();
            setState(state);

            update();
        } catch (Exception ex) {
            onException(ex, false, true);
        }
    }//GEN-LAST:event_btStateActionPerformed

    /**
     * Same guard and write-then-update order as the state toggle, applied to the pump direction.
     */
    private void ckClockwiseActionPerformed(ActionEvent evt) {//GEN-FIRST:event_ckClockwiseActionPerformed
        try {
            if (!mInitialized || mUpdatingViewers) {
                return;
            }

            Boolean direction = ckClockwise.isSelected();
            setDirectionClockwise(direction);

            update();
        } catch (Exception ex) {
            onException(ex, false, true);
        }
    }//GEN-LAST:event_ckClockwiseActionPerformed

    /**
     * Shared gate for the three spinners: while initialization has failed or a fillOut pass is
     * running, the value is dropped, so the spinner keeps a value the pump never received until
     * fillOut next resets it to the device value.
     */
    private void setPumpParameter(String name, int value) {
        try {
            if (!mInitialized || mUpdatingViewers) {
                return;
            }

            setParameter(name, value);
        } catch (Exception ex) {
            onException(ex, false, true);
        }
    }

    @Override
    public void clear() {
        btState.setSelected(false);
        btState.setText("");
    }
    /**
     * Stays false until initialize() has read min and max speed; while false, every user handler
     * returns without touching the device.
     */
    private boolean mInitialized = false;

    @Override
    protected void initialize() {
        // Cleared first, so a re-initialization that fails leaves the panel inert instead of
        // keeping an earlier success.
        mInitialized = false;
        TecanPeristalticPump device = null;
        try {
            device = (TecanPeristalticPump) getDevice();

            // These two cached reads act only as a probe that the device answers; their results
            // are discarded.
            device.getParameter(TecanPeristalticPump.PeristalticPumpParameter.min_speed, ReadMode.CACHED);
            device.getParameter(TecanPeristalticPump.PeristalticPumpParameter.max_speed, ReadMode.CACHED);

            mInitialized = true;
        } catch (Exception ex) {
            // If getDevice() or the cast fails, device is still null and the error is dropped
            // without a report; only a failure after the cast is wrapped in
            // DevicePanelInitializationException and passed to onException.
            if (device != null) {
                onException(new DevicePanelInitializationException(ex), false, false);
            }
        }
    }
    // <editor-fold defaultstate="collapsed" desc=" Generated Fields ">
    // set while fillOut copies device values into the controls, so the listeners don't write them back
    private boolean mUpdatingViewers = false;
    private JToggleButton btState;
    private JCheckBox ckClockwise;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JSpinner spCutoffSpeed;
    private JSpinner spSpeed;
    private JSpinner spStartSpeed;
    // </editor-fold>

    @Override
    protected void fillOut() {
        try {
            // Set before any control is touched, so the change events fired by the setValue calls
            // below reach setPumpParameter and stop there; the finally block clears it even when a
            // read fails.
            mUpdatingViewers = true;
            TecanPeristalticPump device = (TecanPeristalticPump) getDevice();

            // The power state uses the panel's default read mode, while the direction comes from
            // the device's own getter. The toggle's On/Off text is set here from MessageManager
            // because setSelected alone leaves the text unchanged.
            boolean state = device.read(getDefaultReadMode());
            boolean direction = device.isDirectionClockwise();

            btState.setSelected(state);
            if (state) {
                btState.setText(MessageManager.getOnStr());
            } else {
                btState.setText(MessageManager.getOffStr());
            }
            ckClockwise.setSelected(direction);

            // pump
            int syringe_speed = device.getParameter(TecanPeristalticPump.PeristalticPumpParameter.speed, getDefaultReadMode());
            // setValue runs only when the values differ; e.g. a device speed of 500 with the
            // spinner at 0 sets 500 and fires one change event, which the mUpdatingViewers guard
            // swallows.
            if (syringe_speed != (Integer) spSpeed.getModel().getValue()) {
                spSpeed.getModel().setValue(syringe_speed);
            }
            int syringe_start_speed = device.getParameter(TecanPeristalticPump.PeristalticPumpParameter.start_speed, getDefaultReadMode());
            if (syringe_start_speed != (Integer) spStartSpeed.getModel().getValue()) {
                spStartSpeed.getModel().setValue(syringe_start_speed);
            }
            int syringe_cutoff_speed = device.getParameter(TecanPeristalticPump.PeristalticPumpParameter.cutoff_speed, getDefaultReadMode());
            if (syringe_cutoff_speed != (Integer) spCutoffSpeed.getModel().getValue()) {
                spCutoffSpeed.getModel().setValue(syringe_cutoff_speed);
            }
        } catch (Exception ex) {
            // A failed read ends the pass at that point, leaving the later controls unchanged, and
            // the exception goes to Logger.trace rather than to onException.
            Logger.trace(this, ex);
        } finally {
            mUpdatingViewers = false;
        }
    }
}
