/*
 * Device panel that shows the serial reader's last readout in a read-only field; Clear asks the
 * device to empty its readout and then refreshes the panel.
 */
package org.renveno.bssc;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JTextField;

import org.renveno.ctrl.DevicePanel;
import org.renveno.ctrl.SerialReader;

/**
 * The barcode reader's last readout, which Clear empties.
 */
public class scPnBarcodeReader extends DevicePanel {

    private final JTextField txtReadout = new JTextField(30);
    private final JButton btClear = new JButton("Clear");

    public scPnBarcodeReader() {
        txtReadout.setEditable(false);
        setLayout(new BorderLayout(4, 4));
        add(txtReadout, BorderLayout.CENTER);
        add(btClear, BorderLayout.EAST);
        btClear.addActionListener(e -> {
            try {
                ((SerialReader) getDevice()).clearReadout();
                update();
            } catch (Exception ex) {
                onException(ex, false, true);
            }
        });
    }

    @Override
    protected void initialize() {
    }

    @Override
    protected void fillOut() {
        try {
            String readout = ((SerialReader) getDevice()).getReadout();
            // A null readout is shown as an empty field.
            txtReadout.setText(readout == null ? "" : readout);
        } catch (Exception ex) {
            // Any read failure empties the field rather than leaving a stale readout.
            clear();
        }
    }

    @Override
    public void clear() {
        txtReadout.setText("");
    }
}
