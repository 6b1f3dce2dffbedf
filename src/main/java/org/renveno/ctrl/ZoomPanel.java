/*
 * Connects a slider to a Zoom device's level and embeds a MotorPanel bound to that device's zoom
 * motor. initialize binds the motor panel and sizes the slider range to the device's level count.
 * fillOut periodically refreshes the motor panel and copies the device's current level into the
 * slider. User changes flow back only when the mouse is released over the slider. clear disables
 * the slider, and only a successful fillOut enables it again.
 */
package org.renveno.ctrl;

import org.renveno.BaseException;

/**
 * Provides a GUI for a zoom device: a slider to select the zoom level and a
 * panel for the zoom motor.
 */
public class ZoomPanel extends DevicePanel {

    public ZoomPanel() {
        super(false);
        initComponents();
    }

    private void initComponents() {

        buttonGroup1 = new javax.swing.ButtonGroup();
        jPanel1 = new javax.swing.JPanel();
        mZoomMotorPanel = new org.renveno.ctrl.MotorPanel();
        jLabel1 = new javax.swing.JLabel();
        slZoom = new javax.swing.JSlider();

        setName("Form"); // NOI18N

        jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder("Devices"));
        jPanel1.setName("jPanel1"); // NOI18N

        mZoomMotorPanel.setName("mZoomMotorPanel"); // NOI18N

        jLabel1.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        jLabel1.setName("jLabel1"); // NOI18N

        // The range defaults to 1..10; initialize sets the maximum from the device's
        // getZoomLevels. setZoomLevel rejects values above the device's count.
        slZoom.setMajorTickSpacing(1);
        slZoom.setMaximum(10);
        slZoom.setMinimum(1);
        slZoom.setPaintLabels(true);
        // With tick spacing 1 and snapping on, the knob always settles on a whole level number.
        slZoom.setSnapToTicks(true);
        slZoom.setValue(1);
        slZoom.setName("slZoom"); // NOI18N
        // Listening for mouse release instead of value changes means that programmatic setValue
        // calls in fillOut never send a level back to the device.
        slZoom.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseReleased(java.awt.event.MouseEvent evt) {
                slZoomMouseReleased(evt);
            }
        });

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // The label and slider share a row above the motor panel. The slider starts at 258 pixels
        // and can grow.
        jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(jPanel1Layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                .addGroup(jPanel1Layout.createSequentialGroup()
                                        .addComponent(jLabel1)
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(slZoom, javax.swing.GroupLayout.DEFAULT_SIZE, 258, Short.MAX_VALUE))
                                .addComponent(mZoomMotorPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addGap(26, 26, 26))
        );
        jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(jPanel1Layout.createSequentialGroup()
                        .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                .addGroup(jPanel1Layout.createSequentialGroup()
                                        .addGap(22, 22, 22)
                                        .addComponent(jLabel1))
                                .addGroup(jPanel1Layout.createSequentialGroup()
                                        .addContainerGap()
                                        .addComponent(slZoom, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)))
                        .addGap(11, 11, 11)
                        .addComponent(mZoomMotorPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // The whole panel has a fixed width of 292 pixels.
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, 292, javax.swing.GroupLayout.PREFERRED_SIZE)
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
        );
    }

    /**
     * Passing false as sync makes Zoom forward false to the motor move. On any error, the message
     * is reported and clear disables the slider until the next successful fillOut.
     */
    private void slZoomMouseReleased(java.awt.event.MouseEvent evt) {
        try {
            int val = slZoom.getValue();
            Zoom device = (Zoom) getDevice();
            device.setZoomLevel(slZoom.getValue(), false);
        } catch (Exception ex) {
            // report the error
            onException(new BaseException("Error setting zoom level", ex), false, false);
            clear();
        }
    }
    private boolean mInitialized = false;

    @Override
    protected void initialize() {
        // The flag is reset first, so it is true only if both configure and setMaximum complete.
        mInitialized = false;
        Zoom device = null;
        try {
            device = (Zoom) getDevice();

            mZoomMotorPanel.configure(device.getZoomMotor());
            // For example, a device with 6 levels gives a slider range of 1 to 6.
            slZoom.setMaximum(device.getZoomLevels());
            mInitialized = true;
        } catch (Exception ex) {
            // An error is reported only if the cast succeeded, because the message needs the
            // device name.
            if (device != null) {
                onException(new BaseException("Error initializing " + device.getName() + " panel", ex), false, false);
            }
        }
    }

    @Override
    public void clear() {
        mZoomMotorPanel.clear();
        // The slider is disabled so no level can be sent until a later fillOut succeeds and
        // re-enables it.
        slZoom.setEnabled(false);
    }
    private boolean filling_out = false;
    // Variables declaration - do not modify
    private javax.swing.ButtonGroup buttonGroup1;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JPanel jPanel1;
    private org.renveno.ctrl.MotorPanel mZoomMotorPanel;
    private javax.swing.JSlider slZoom;

    // End of variables declaration
    @Override
    protected void fillOut() {
        try {
            filling_out = true;
            mZoomMotorPanel.update();
            Zoom device = (Zoom) getDevice();
            slZoom.setEnabled(true);
            // While the user is dragging, the knob is not moved. Before any level is set,
            // getZoomLevel returns -1, and JSlider clamps that to the minimum, so the knob shows
            // 1.
            if (!slZoom.getValueIsAdjusting()) {
                slZoom.setValue(device.getZoomLevel());
            }
        } catch (Exception ex) {
            // ignore exceptions
            clear();
        }
		// This runs after both the normal path and the catch path, so the flag never stays set
		// after fillOut returns.
		filling_out = false;
	}
}
