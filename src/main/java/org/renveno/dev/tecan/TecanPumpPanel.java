/*
 * Minimal Swing panel for any TecanPump: a single toggle button writes the pump's on/off state,
 * and fillOut reads that state back to set the button's selection and its On/Off text. The device
 * comes from getDevice() and is cast to TecanPump for every read and write, and initialize() does
 * no probing, so clicks go to the device without any readiness check.
 */
package org.renveno.dev.tecan;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JToggleButton;

import org.renveno.BaseException;
import org.renveno.MessageManager;
import org.renveno.ctrl.DevicePanel;
import org.renveno.data.Logger;

public class TecanPumpPanel extends DevicePanel {

    private JToggleButton btState;

    public TecanPumpPanel() {
        initComponents();
    }

    /**
     * Exceptions from the cast or the write propagate to onClick, which reports them.
     */
    protected void setState(boolean value) throws BaseException {
        TecanPump device = (TecanPump) getDevice();
        device.write(value);
    }

    private void initComponents() {//GEN-BEGIN:initComponents
        // <editor-fold defaultstate="collapsed" desc=" Generated Code ">
        btState = new JToggleButton();

        // Both the border title and the initial Off text come from the message bundle.
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("org/renveno/resources/MessagesBundle");
        setBorder(BorderFactory.createTitledBorder(bundle.getString("PumpStr")));
        setName("Form");
        btState.setText(bundle.getString("OffStr"));
        btState.setName("btState");
        btState.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onClick(evt);
            }
        });

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        // The button keeps a fixed 74 by 23 pixel size at the top left, and the trailing container
        // gaps absorb any extra space.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(btState, GroupLayout.PREFERRED_SIZE, 74, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(btState, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents

/**
 * Every click writes straight to the device; update() follows only a successful write, and any
 * failure goes to onException instead.
 */
private void onClick(ActionEvent evt) {//GEN-FIRST:event_onClick
    try {
        Boolean state = btState.isSelected();
        setState(state);

        update();
    } catch (Exception ex) {
        onException(ex, false, true);
    }
}//GEN-LAST:event_onClick

    @Override
    public void clear() {
        // Unselects the toggle and blanks its text; fillOut restores both from the device.
        btState.setSelected(false);
        btState.setText("");
    }

    /**
     * Nothing to prepare, since fillOut needs only the on/off state.
     */
    @Override
    protected void initialize() {
    }

    @Override
    protected void fillOut() {
        try {
            TecanPump device = (TecanPump) getDevice();
            // A read failure goes to Logger.trace and leaves the button's selection and text as
            // they were.
            boolean state = device.read(getDefaultReadMode());
            btState.setSelected(state);
            if (state) {
                btState.setText(MessageManager.getOnStr());
            } else {
                btState.setText(MessageManager.getOffStr());
            }
        } catch (Exception ex) {
            Logger.trace(this, ex);
        }
    }
}
