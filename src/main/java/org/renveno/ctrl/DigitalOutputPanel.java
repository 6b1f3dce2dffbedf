/*
 * Lets the user switch a digital output with a toggle button and shows its state read back from
 * the device. A click writes the button's selection through setActive and then calls update, so
 * the button ends up showing what the device reports, or is cleared if the device is offline;
 * failures go to onException with a message box. fillOut sets the selection and the on or off text
 * from the device.
 */
package org.renveno.ctrl;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JToggleButton;

import org.renveno.BaseException;
import org.renveno.MessageManager;

public class DigitalOutputPanel extends DevicePanel {

  /** Creates new form DigitalOutputPanel */
  public DigitalOutputPanel() {
    // The bundle's Off text set in initComponents stays until fillOut or clear first runs.
    initComponents();
    }

  /**
   * Throws when no device is configured, or with a ClassCastException when it is not an
   * IO.DigitalOutput; onClick catches both.
   */
  protected void setActive(boolean value) throws BaseException {
    IO.DigitalOutput device = (IO.DigitalOutput)getDevice();
    device.setActive(value);
    }


  private void initComponents() {//GEN-BEGIN:initComponents

    btState = new JToggleButton();

    ResourceBundle bundle = ResourceBundle.getBundle("org/renveno/resources/MessagesBundle"); // NOI18N
    setBorder(BorderFactory.createTitledBorder(bundle.getString("DeviceStr"))); // NOI18N
    setName("Form"); // NOI18N

    btState.setText(bundle.getString("OffStr")); // NOI18N
    btState.setName("btState"); // NOI18N
    btState.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        onClick(evt);
      }
    });

    GroupLayout layout = new GroupLayout(this);
    this.setLayout(layout);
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
  }//GEN-END:initComponents


  private void onClick(ActionEvent evt) {//GEN-FIRST:event_onClick
    try {
      IO.DigitalOutput device = (IO.DigitalOutput)getDevice();
      Boolean selected = btState.isSelected();
      // The write comes first; update then re-reads the device, so the button shows the state read
      // back rather than only the clicked selection.
      setActive(selected);
      update();
      }
    catch (Exception e) {
      // Reported as non-severe with a message box; onException also calls update, which brings the
      // button back in line with the device.
      onException(e, false, true);
      }
  }//GEN-LAST:event_onClick




  private String mTextOn = MessageManager.getOnStr();
  private String mTextOff = MessageManager.getOffStr();



  public String getTextOn() {
    return mTextOn;
    }

  public void setTextOn(String value) {
    mTextOn = value;
    // Calls fillOut directly instead of update, so the label refreshes even when the panel is not
    // showing; with no device the exception is swallowed and the old text stays.
    fillOut();
    }


  public String getTextOff() {
    return mTextOff;
    }

  public void setTextOff(String value) {
    mTextOff = value;
    fillOut();
    }



  public void clear() {
    btState.setSelected(false);
    // Blank text marks the no-device or offline state, unlike the on and off texts.
    btState.setText("");
    }


  protected void initialize() {  }



  /**
   * Any failure leaves the button's selection and text as they were, without clearing.
   */
  protected void fillOut() {
    try {
      IO.DigitalOutput device = (IO.DigitalOutput)getDevice();
      boolean state = device.isActive(getDefaultReadMode());
      btState.setSelected(state);
      if (state)
        btState.setText(mTextOn);
      else
        btState.setText(mTextOff);
      }
    catch (Exception e) {
      }
    }



  // Variables declaration - do not modify//GEN-BEGIN:variables
  private JToggleButton btState;
  // End of variables declaration//GEN-END:variables

  }
