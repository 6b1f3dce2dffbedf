/*
 * Modal dialog for choosing a capture device and one of its video formats. The constructor fills
 * the device box from VideoCaptureDevice.getCaptureDevices and the format box for the selected
 * device; each device change rebuilds the format list through VideoCaptureDevice.getVideoFormats,
 * which briefly opens the device. OK copies the choice into the public selected fields and hides
 * the dialog, while Cancel only hides it. getCaptureDeviceInfo shows the dialog over a temporary
 * frame and turns those fields into a SelectedCaptureDeviceInfo, or null when no device was
 * chosen.
 */
package org.renveno.imaging;

import javax.swing.DefaultComboBoxModel;

public class VideoCaptureDeviceSelectionDlg extends javax.swing.JDialog
    {
    /**
     * Results read after the dialog is hidden: selected_device stays null on Cancel, on closing
     * the window or when no device is listed; selected_format is one of the strings from
     * getVideoFormats, ready for VideoCaptureDevice.open, and selected_index is its position in
     * the format box or -1.
     */
    public String selected_device = null;
    public String selected_format = null;
    public int selected_index = -1;
    
    /**
     * Device descriptions in the same order as the device box, so a box index maps straight to an
     * entry.
     */
    private String[] devices = null;
    /**
     * Creates new form VideoCaptureDeviceSelectionDlg
     */
    public VideoCaptureDeviceSelectionDlg(java.awt.Frame parent, boolean modal)
        {
        super(parent, modal);
        initComponents();
        // Any exception while listing falls back to an empty list, which leaves both boxes empty.
        try
            {
            devices = VideoCaptureDevice.getCaptureDevices();
            }
        catch (Exception ex)
            {   
            devices = new String[0];
            }
        DefaultComboBoxModel modelDeviceName = new DefaultComboBoxModel();        
        
        for (String dev: devices)
            {
            modelDeviceName.addElement(dev);
            }
        cbDevice.setModel(modelDeviceName);
        // With no devices nothing is selected, and updateFormatList then returns at once.
        if (modelDeviceName.getSize() > 0)
            cbDevice.setSelectedIndex(0);
        
        // Fills the format box for the device selected at start.
        updateFormatList();
        }
    /**
     * Replaces the format model with that of the selected device. With no selection the old model
     * is kept, and a null format list gives an empty model. Each call opens the device to
     * enumerate formats.
     */
    private void updateFormatList()
        {
        int index = cbDevice.getSelectedIndex();
        
        if (index < 0)
            return;
        String dev = devices[index];
        
        DefaultComboBoxModel modelFormat = new DefaultComboBoxModel();        
        String[] formats = VideoCaptureDevice.getVideoFormats(dev);
        
        if (formats != null)
            for (int i = 0; i < formats.length; i++)
                modelFormat.addElement(formats[i]);
        
        cbFormat.setModel(modelFormat);
        }
    
    /**
     * Value returned by getCaptureDeviceInfo; format is null and format_index -1 when no format
     * was selected.
     */
    public static class SelectedCaptureDeviceInfo
        {
        public String name;
        public String format;
        public int format_index;
        SelectedCaptureDeviceInfo(String name, String format, int format_index)
            {
            this.name = name;
            this.format = format;
            this.format_index  = format_index;
            }
        }
    public static SelectedCaptureDeviceInfo getCaptureDeviceInfo()
        {
        // The dialog is modal, so setVisible blocks until OK or Cancel hides it or the window is
        // closed; the owner frame exists only for this call and is disposed afterwards.
        VideoCaptureDeviceSelectionDlg dialog = new VideoCaptureDeviceSelectionDlg(new javax.swing.JFrame(), true);
        dialog.setDefaultCloseOperation(javax.swing.JDialog.DISPOSE_ON_CLOSE);
        dialog.setLocationRelativeTo(null);        
        dialog.setVisible(true);
        dialog.getOwner().dispose();
        
        // null covers Cancel, a closed window and an empty device list alike.
        if (dialog.selected_device == null)
            return null;
        return new SelectedCaptureDeviceInfo(dialog.selected_device, dialog.selected_format, dialog.selected_index);
        }
    
    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents()
        {

        // Builds two labelled combo boxes and OK and Cancel buttons. The layout keeps the labels
        // in a left column 51 px from the boxes, which prefer 267 px and stretch with the dialog,
        // and right-aligns the two 74 px buttons below them.
        jLabel1 = new javax.swing.JLabel();
        cbDevice = new javax.swing.JComboBox();
        cbFormat = new javax.swing.JComboBox();
        jLabel2 = new javax.swing.JLabel();
        btOK = new javax.swing.JButton();
        btCancel = new javax.swing.JButton();

        // Closing the window disposes the dialog without running either button handler, so the
        // selection fields keep their defaults.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Select Capture Device");

        jLabel1.setText("Device:");

        // Choosing another device rebuilds the format list.
        cbDevice.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cbDeviceActionPerformed(evt);
            }
        });

        jLabel2.setText("Format:");

        btOK.setText("OK");
        btOK.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btOKActionPerformed(evt);
            }
        });

        btCancel.setText("Cancel");
        btCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btCancelActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jLabel1)
                            .addComponent(jLabel2))
                        .addGap(51, 51, 51)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                            .addComponent(cbFormat, 0, 267, Short.MAX_VALUE)
                            .addComponent(cbDevice, javax.swing.GroupLayout.Alignment.LEADING, 0, 267, Short.MAX_VALUE)))
                    .addGroup(layout.createSequentialGroup()
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 171, Short.MAX_VALUE)
                        .addComponent(btOK, javax.swing.GroupLayout.PREFERRED_SIZE, 74, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(37, 37, 37)
                        .addComponent(btCancel, javax.swing.GroupLayout.PREFERRED_SIZE, 74, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(cbDevice, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel1))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel2)
                    .addComponent(cbFormat, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 27, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(btCancel)
                    .addComponent(btOK))
                .addGap(22, 22, 22))
        );

        // Sizes the dialog to the preferred sizes given by the layout.
        pack();
        }

    /**
     * With an empty format box selected_index is -1 and selected_format stays null, so open would
     * keep the device's format. Hiding ends the modal setVisible call, after which the caller
     * reads the fields.
     */
    private void btOKActionPerformed(java.awt.event.ActionEvent evt)
        {
        int index = cbDevice.getSelectedIndex();
        
        if (index >= 0)
            {
            selected_device = devices[index];
            selected_index = cbFormat.getSelectedIndex();
            
            if (selected_index >= 0)
                {
                selected_format = (String)cbFormat.getModel().getElementAt(selected_index);
                }
            }
        setVisible(false);
        }

    /**
     * The selection fields are left untouched, so they keep null and -1.
     */
    private void btCancelActionPerformed(java.awt.event.ActionEvent evt)
        {
        setVisible(false);
        }

    private void cbDeviceActionPerformed(java.awt.event.ActionEvent evt)
        {
        updateFormatList();
        }

    private javax.swing.JButton btCancel;
    private javax.swing.JButton btOK;
    private javax.swing.JComboBox cbDevice;
    private javax.swing.JComboBox cbFormat;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    }
