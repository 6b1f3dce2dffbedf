/*
 * A small Swing panel shows a thermostat's setpoint and external temperature, and lets the user
 * enter a new setpoint or switch the circulator on and off. The bound device comes from
 * getDevice() and is cast to Thermostat on every use. fillOut pulls values from the device into
 * the read-only fields and the toggle button. The two button handlers push the user's choices to
 * the device and pass failures to onException. initComponents must run in the constructor before
 * any other method touches the fields.
 */
package org.renveno.ctrl;

import org.renveno.BaseException;
import org.renveno.MessageManager;
import org.renveno.data.DataTools;
import org.renveno.data.Logger;
import org.renveno.gui.GUITools;

public class ThermostatCompactPanel extends DevicePanel {

    /**
     * Creates new form ThermostatCompactPanel
     */
    public ThermostatCompactPanel() {
        // Builds the fields and layout; the action listeners registered here are the only route
        // from the buttons to the device.
        initComponents();
    }

    /**
     * Casts on every call, so a bound device that is not a Thermostat fails here with a
     * ClassCastException, which the button handler catches.
     */
    protected void setTemperature(double value) throws BaseException {
        Thermostat device = (Thermostat) getDevice();
        device.setTemperature(value);
    }

    protected void setCirculatorState(boolean value) throws BaseException {
        Thermostat device = (Thermostat) getDevice();
        device.setCirculatorState(value);
    }

    /**
     * Returns null when the input box yields null, which the caller treats as "do nothing";
     * otherwise the text is converted through DataTools.
     */
    protected Double requestUserInputTemperatureSetpoint() throws BaseException {
        String dlg_ret = GUITools.showInputBox(getTopLevelAncestor(), "Set Temperature", "Enter the desired temperature");
        if (dlg_ret == null) {
            return null;
        }
        return DataTools.convertStringToDouble(dlg_ret);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jLabel2 = new javax.swing.JLabel();
        txtTempSetpoint = new javax.swing.JTextField();
        txtExtTemp = new javax.swing.JTextField();
        jLabel3 = new javax.swing.JLabel();
        btCirculatorState = new javax.swing.JToggleButton();
        btSetTemperature = new javax.swing.JButton();

        // Not opaque, so the parent container's background shows behind the panel.
        setOpaque(false);
        setPreferredSize(new java.awt.Dimension(124, 96));

        jLabel2.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        jLabel2.setText("Setpoint:");

        // Both text fields are display-only; a new setpoint can only be entered through the input
        // box.
        txtTempSetpoint.setEditable(false);

        txtExtTemp.setEditable(false);

        jLabel3.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        jLabel3.setText("Actual:");

        // The initial "off" label comes from the resource bundle, while later labels come from
        // MessageManager in updateCirculatorStateViewer.
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("org/renveno/resources/MessagesBundle"); // NOI18N
        btCirculatorState.setText(bundle.getString("OffStr")); // NOI18N
        btCirculatorState.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btCirculatorStateActionPerformed(evt);
            }
        });

        btSetTemperature.setText(bundle.getString("SetStr")); // NOI18N
        btSetTemperature.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btSetTemperatureActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(btCirculatorState, javax.swing.GroupLayout.DEFAULT_SIZE, 53, Short.MAX_VALUE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btSetTemperature, javax.swing.GroupLayout.DEFAULT_SIZE, 53, Short.MAX_VALUE))
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(25, 25, 25)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                            .addComponent(jLabel3)
                            .addComponent(jLabel2))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(txtTempSetpoint, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 49, Short.MAX_VALUE)
                            .addComponent(txtExtTemp, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 49, Short.MAX_VALUE))))
                .addContainerGap())
        );

        // Keeps the two text fields the same width.
        layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {txtExtTemp, txtTempSetpoint});

        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(txtTempSetpoint, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel2))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(txtExtTemp, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel3))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(btCirculatorState, javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(btSetTemperature, javax.swing.GroupLayout.Alignment.TRAILING))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Keeps the two buttons the same height.
        layout.linkSize(javax.swing.SwingConstants.VERTICAL, new java.awt.Component[] {btCirculatorState, btSetTemperature});

    }// </editor-fold>//GEN-END:initComponents

    /**
     * Asks for a value, then sends it; a null from the dialog ends the handler without touching
     * the device, and the setpoint field is only refreshed by the next fillOut.
     */
    private void btSetTemperatureActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btSetTemperatureActionPerformed
        try {
            Double temperature = requestUserInputTemperatureSetpoint();
            if (temperature == null) {
                return;
            }
            setTemperature(temperature);
        } catch (Exception ex) {
            onException(ex, false, true);
        }
    }//GEN-LAST:event_btSetTemperatureActionPerformed

    /**
     * Swing has already flipped the toggle's selection when this runs, so isSelected() is the
     * state the user asked for.
     */
    private void btCirculatorStateActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btCirculatorStateActionPerformed
        boolean state = btCirculatorState.isSelected();
        try {
            setCirculatorState(state);
            // On success, only the label needs to follow the new selection.
            updateCirculatorStateViewer(state);
        } catch (Exception ex) {
            // On failure the selection is set back to the previous state, so the button does not
            // show a circulator state that was never sent.
            updateCirculatorStateViewer(!state);
            onException(ex, false, true);
        }
    }//GEN-LAST:event_btCirculatorStateActionPerformed

    /**
     * Calling setSelected from code fires no action event, so fillOut can use this without sending
     * the state back to the device.
     */
    private void updateCirculatorStateViewer(boolean value) {
        btCirculatorState.setSelected(value);
        btCirculatorState.setText(value ? MessageManager.getOnStr() : MessageManager.getOffStr());
    }

    @Override
    public void dispose() {
        super.dispose();
    }

    /**
     * Empties only the two text fields; the toggle button keeps its last selection and label.
     */
    @Override
    public void clear() {
        txtTempSetpoint.setText("");
        txtExtTemp.setText("");
    }

    @Override
    protected void initialize() {
        // Starts the panel with empty fields; any error goes to onException with different flags
        // from the button handlers.
        try {
            clear();
        } catch (Exception ex) {
            onException(ex, true, false);
        }
    }

    /**
     * Reads setpoint, external temperature and circulator state in that order, using the panel's
     * default read mode for each. The field labelled "Actual:" shows the external temperature, not
     * the bath temperature.
     */
    @Override
    protected void fillOut() {
        try {
            Thermostat device = (Thermostat) getDevice();
            // Both temperatures are written as text by DataTools.convertDoubleToString with a
            // second argument of 1.
            txtTempSetpoint.setText(DataTools.convertDoubleToString(device.getTemperatureSetpoint(getDefaultReadMode()), 1));
            txtExtTemp.setText(DataTools.convertDoubleToString(device.getExternalTemperature(getDefaultReadMode()), 1));
            boolean circ_state = device.getCirculatorState(getDefaultReadMode());
            updateCirculatorStateViewer(circ_state);
        } catch (Exception ex) {
            // If any read fails, even after the setpoint was already written, both fields are
            // emptied so no partial data stays on screen; the error is only traced, not shown to
            // the user.
            clear();
            Logger.trace(this, ex);
        }
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JToggleButton btCirculatorState;
    private javax.swing.JButton btSetTemperature;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JTextField txtExtTemp;
    private javax.swing.JTextField txtTempSetpoint;
    // End of variables declaration//GEN-END:variables
}
