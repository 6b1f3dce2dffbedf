/*
 * Shows a valve device's position as four mutually exclusive radio buttons and turns user clicks
 * into position commands. Clicking any button runs onValvePosition, which finds the selected
 * button and sends its TecanValve.Position through setPosition to the device from getDevice.
 * fillOut works the other way: it reads the position with the panel's default read mode and marks
 * the matching button. Whether the extra position can be chosen depends on the device type, which
 * hasExtraPosition checks for both initialize and enableControls.
 */
package org.renveno.dev.tecan;

import org.renveno.BaseException;
import org.renveno.ctrl.DevicePanel;
import org.renveno.data.Logger;

public class TecanValvePanel extends DevicePanel {

    /** Creates new form TecanValvePanel */
    public TecanValvePanel() {
        initComponents();
    }

    /**
     * Casts the panel's device to TecanValve, so a different kind of device fails with
     * ClassCastException; device errors reach the caller as BaseException.
     */
    protected void setPosition(TecanValve.Position value) throws BaseException {
        TecanValve device = (TecanValve)getDevice();
        device.setPosition(value);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents

        // Putting all four buttons in one group lets only one be selected at a time, so after a
        // click only the clicked button is selected.
        buttonGroup1 = new javax.swing.ButtonGroup();
        rbPosValveInput = new javax.swing.JRadioButton();
        rbPosValveOutput = new javax.swing.JRadioButton();
        rbPosValveBypass = new javax.swing.JRadioButton();
        rbPosValveExtra = new javax.swing.JRadioButton();

        // The border title and button labels come from the message bundle; a missing key makes
        // getString throw MissingResourceException while the panel is built.
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("org/renveno/resources/MessagesBundle");
        setBorder(javax.swing.BorderFactory.createTitledBorder(bundle.getString("ValveStr")));
        setName("Form");

        buttonGroup1.add(rbPosValveInput);
        rbPosValveInput.setText(bundle.getString("InputStr"));
        rbPosValveInput.setName("rbPosValveInput");
        rbPosValveInput.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // All four buttons share this handler, which works out the position from the
                // selection state rather than from the event source.
                onValvePosition(evt);
            }
        });

        buttonGroup1.add(rbPosValveOutput);
        rbPosValveOutput.setText(bundle.getString("OutputStr"));
        rbPosValveOutput.setName("rbPosValveOutput");
        rbPosValveOutput.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onValvePosition(evt);
            }
        });

        buttonGroup1.add(rbPosValveBypass);
        rbPosValveBypass.setText(bundle.getString("BypassStr"));
        rbPosValveBypass.setName("rbPosValveBypass");
        rbPosValveBypass.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onValvePosition(evt);
            }
        });

        buttonGroup1.add(rbPosValveExtra);
        rbPosValveExtra.setText(bundle.getString("ExtraStr"));
        rbPosValveExtra.setName("rbPosValveExtra");
        rbPosValveExtra.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onValvePosition(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                    .addComponent(rbPosValveExtra, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(rbPosValveBypass, javax.swing.GroupLayout.DEFAULT_SIZE, 70, Short.MAX_VALUE)
                    .addComponent(rbPosValveOutput, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(rbPosValveInput, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Linking the horizontal size gives all four buttons the width of the widest one.
        layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {rbPosValveBypass, rbPosValveExtra, rbPosValveInput, rbPosValveOutput});

        // The extra button is 15 pixels high and sits below a wider, unrelated gap, which sets it
        // apart from the three 20-pixel buttons above.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(rbPosValveInput, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(rbPosValveOutput, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(rbPosValveBypass, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(rbPosValveExtra, javax.swing.GroupLayout.PREFERRED_SIZE, 15, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }//GEN-END:initComponents

    private void onValvePosition(java.awt.event.ActionEvent evt)
    {
        try
        {
            // The group allows only one selected button, so at most one setPosition call is made;
            // with none selected, nothing is sent.
            if(rbPosValveInput.isSelected()) {
                setPosition(TecanValve.Position.input);
            }
            else if(rbPosValveOutput.isSelected()) {
                setPosition(TecanValve.Position.output);
            }
            else if(rbPosValveBypass.isSelected()) {
                setPosition(TecanValve.Position.bypass);
            }
            else if(rbPosValveExtra.isSelected()) {
                setPosition(TecanValve.Position.extra);
            }
        }
        catch(Exception ex)
        {
            // Failures from the cast or the device go to the base class's onException instead of
            // escaping into the Swing event thread.
            onException(ex, false, true);
        }
    }

    private boolean inPropertyChange = false;

    @Override
    protected void fillOut() {
        try
        {
            TecanValve device = (TecanValve)getDevice();
            TecanValve.Position valve_pos = device.getPosition(getDefaultReadMode());
            // Calling setSelected does not fire the buttons' ActionListeners, so refreshing the
            // display never sends a position back to the device. Inside a ButtonGroup,
            // setSelected(false) does not clear the chosen button, so if the read position matches
            // none of the four, the previous selection stays shown.
            rbPosValveInput.setSelected(valve_pos == TecanValve.Position.input);
            rbPosValveOutput.setSelected(valve_pos == TecanValve.Position.output);
            rbPosValveBypass.setSelected(valve_pos == TecanValve.Position.bypass);
            rbPosValveExtra.setSelected(valve_pos == TecanValve.Position.extra);
        }
        catch(Exception ex)
        {
            // A failed read is only traced, and the buttons stay as they were.
            Logger.trace(this, ex);
        }
    }

    @Override
    public void clear() {
        rbPosValveInput.setSelected(false);
        rbPosValveOutput.setSelected(false);
        rbPosValveBypass.setSelected(false);
        rbPosValveExtra.setSelected(false);
        // The setSelected(false) calls above cannot unselect the group's chosen button;
        // clearSelection is what leaves all four empty.
        buttonGroup1.clearSelection();
    }

    @Override
    protected void initialize() {
        rbPosValveExtra.setEnabled(hasExtraPosition());
    }

    /**
     * Returns false only for a PUMP_XC3P device; any other type, and any failure while reading the
     * type, gives true, so the extra button stays usable.
     */
    private boolean hasExtraPosition() {
        try
        {
            TecanValve device = (TecanValve)getDevice();
            switch (device.getType()) {
                case PUMP_XC3P:
                    return false;
            }
        }
        catch(Exception ex)
        {
            onException(ex, true, false);
        }
        return true;
    }

    @Override
    protected void enableControls(boolean enabled) {
        super.enableControls(enabled);
        // The extra button is limited by device type again only when enabling, so bulk enabling
        // leaves it off for a PUMP_XC3P device.
        if(enabled)
            rbPosValveExtra.setEnabled(hasExtraPosition());
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.ButtonGroup buttonGroup1;
    private javax.swing.JRadioButton rbPosValveBypass;
    private javax.swing.JRadioButton rbPosValveExtra;
    private javax.swing.JRadioButton rbPosValveInput;
    private javax.swing.JRadioButton rbPosValveOutput;
    // End of variables declaration//GEN-END:variables

}
