/*
 * Shows a device's numeric value in a read-only, right-aligned text field, read with the panel's
 * default read mode and formatted to a set number of digits, and blanks the field when there is
 * nothing to show.
 */
package org.renveno.ctrl;

import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JTextField;

import org.renveno.data.DataTools;

public class DeviceValuePanel extends DevicePanel {


  /** Creates new form DeviceValuePanel */
  public DeviceValuePanel() {
    // Runs after the base constructor, replacing its placeholder layout and titled border with
    // this field's layout and a border titled from the resource bundle.
    initComponents();
    }


  private void initComponents() {

    txtValue = new JTextField();

    ResourceBundle bundle = ResourceBundle.getBundle("org/renveno/resources/MessagesBundle"); // NOI18N
    setBorder(BorderFactory.createTitledBorder(bundle.getString("DeviceStr"))); // NOI18N
    setName("Form"); // NOI18N

    txtValue.setEditable(false);
    txtValue.setHorizontalAlignment(javax.swing.JTextField.TRAILING);

    txtValue.setName("txtValue"); // NOI18N

    GroupLayout layout = new GroupLayout(this);
    this.setLayout(layout);
    layout.setHorizontalGroup(
      layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(layout.createSequentialGroup()
        .addContainerGap(71, Short.MAX_VALUE)
        .addComponent(txtValue, GroupLayout.DEFAULT_SIZE, 86, Short.MAX_VALUE))
    );
    layout.setVerticalGroup(
      layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addComponent(txtValue,
        GroupLayout.Alignment.TRAILING,
        GroupLayout.PREFERRED_SIZE,
        20,
        GroupLayout.PREFERRED_SIZE)
    );
  }





  protected void initialize() {  }

  public void clear() {
    txtValue.setText("");
    }

  protected void fillOut() {
    try {
      Device device = getDevice();
	    Double display_value = device.getValue(getDefaultReadMode());
	    // mPrecisionDigits, 2 by default, is passed to the formatter; a change through
	    // setPrecisionDigits appears only on the next fillOut.
	    txtValue.setText(DataTools.convertDoubleToString(display_value, mPrecisionDigits));
      }
    catch (Exception e) {
	    // Any read or formatting failure, a missing device included, blanks the field just as
	    // clear does.
	    txtValue.setText("");
      }
    }


  private int mPrecisionDigits = 2;

  public int getPrecisionDigits() { return mPrecisionDigits; }

  public void setPrecisionDigits(int value) { mPrecisionDigits = value; }


  private JTextField txtValue;

  }
