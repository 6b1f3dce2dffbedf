package org.renveno.ctrl;

import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JTextField;

import org.renveno.data.DataTools;

/**
 * A panel to be used in controlling an {@link AnalogInput}.
 */
public class AnalogInputPanel extends DevicePanel {

    /**
     * Create an AnalogInputPanel to handle cases when a new instance needs to be created at 
     * design time
     */
    public AnalogInputPanel() {
        // Builds the same layout whether the panel is created at design time or at run time; no
        // device is needed.
        initComponents();
    }

    private void initComponents() {
        txtValue = new JTextField();

        ResourceBundle bundle = ResourceBundle.getBundle("org/renveno/resources/MessagesBundle");
        setBorder(BorderFactory.createTitledBorder(bundle.getString("DeviceStr")));
        setName("Form"); // NOI18N

        txtValue.setEditable(false);
        txtValue.setHorizontalAlignment(javax.swing.JTextField.TRAILING);
        txtValue.setName("txtValue"); // NOI18N

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap(71, Short.MAX_VALUE)
                .addComponent(txtValue, GroupLayout.DEFAULT_SIZE, 86, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(txtValue, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
        );
    }

    /**
     * Nothing to set up here, because fillOut reads the device value each time.
     */
    @Override
    protected void initialize() {
    }

    @Override
    public void clear() {
        txtValue.setText("");
    }

    @Override
    protected void fillOut() {
        // Any failure blanks the field, so an old number never stays on screen. Failures include a
        // device that is not an AnalogInput, a read error or a null value.
        try {
            IO.AnalogInput device = (IO.AnalogInput) getDevice();
            Double display_value = device.getValue(getDefaultReadMode());
            // mPrecisionDigits sets the digits after the decimal point; the default is 2.
            txtValue.setText(DataTools.convertDoubleToString(display_value, mPrecisionDigits));
        } catch (Exception ex) {
            txtValue.setText("");
        }
    }
    private int mPrecisionDigits = 2;
    private JTextField txtValue;

    /**
     * Gets the number of digits to be displayed after the comma.
     *
     * @return number of digits after the comma
     */
    public int getPrecisionDigits() {
        return mPrecisionDigits;
    }

    /**
     * Sets the number of digits to be displayed after the comma.
     *
     * @param value number of digits after the comma.
     */
    public void setPrecisionDigits(int value) {
        mPrecisionDigits = value;
    }
}
