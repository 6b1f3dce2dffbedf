/*
 * Shows a digital input's state as an indicator-light icon plus text, using a tri-state Boolean in
 * which null means unknown. fillOut reads the input and clear resets to unknown, both through
 * setState, which redraws text and icon only when the state changes. Texts and colors for on and
 * off are configurable and applied at once. An optional Swing timer blinks the on icon once a
 * second while the input is active.
 */
package org.renveno.ctrl;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.Timer;

import org.renveno.MessageManager;
import org.renveno.gui.IndicatorLight;

public class DigitalInputPanel extends DevicePanel {

  /** Creates new form DigitalInputPanel */
  public DigitalInputPanel() {
    // setText and setIcon replace the designer's Off text and icon with the unknown state, since
    // mState starts null; the text and color field initializers have already run by now.
    initComponents();
    setText();
    setIcon();
    }


  private void initComponents() {//GEN-BEGIN:initComponents

    lbState = new JLabel();

    ResourceBundle bundle = ResourceBundle.getBundle("org/renveno/resources/MessagesBundle"); // NOI18N
    setBorder(BorderFactory.createTitledBorder(bundle.getString("DeviceStr"))); // NOI18N
    setName("Form"); // NOI18N

    lbState.setIcon(new ImageIcon(getClass().getResource("/org/renveno/resources/ViewerNone.png"))); // NOI18N
    lbState.setText(bundle.getString("OffStr")); // NOI18N
    lbState.setIconTextGap(8);
    lbState.setName("lbState"); // NOI18N

    GroupLayout layout = new GroupLayout(this);
    this.setLayout(layout);
    layout.setHorizontalGroup(
      layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(layout.createSequentialGroup()
        .addContainerGap()
        .addComponent(lbState, GroupLayout.DEFAULT_SIZE, 56, Short.MAX_VALUE)) );
      
    
    layout.setVerticalGroup(
      layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addComponent(lbState, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE) );
      
  }//GEN-END:initComponents






  protected void initialize() { }



  private void setText() {
    if (mState == null)
      lbState.setText(MessageManager.getUnknownStr());
    else if (mState)
      lbState.setText(mTextOn);
    else
      lbState.setText(mTextOff);
    }



  private void setIcon() {
    if (mState == null)
      lbState.setIcon(IndicatorLight.getIcon(IndicatorLight.Color.None));
    else if (mState)
      lbState.setIcon(IndicatorLight.getIcon(mColorOn));
    else
      lbState.setIcon(IndicatorLight.getIcon(mColorOff));
    }

  private void resetIcon() {
    lbState.setIcon(IndicatorLight.getIcon(IndicatorLight.Color.None));
    }


  private IndicatorLight.Color mColorOn = IndicatorLight.Color.Green;
  private IndicatorLight.Color mColorOff = IndicatorLight.Color.None;

  private String mTextOn = MessageManager.getOnStr();
  private String mTextOff = MessageManager.getOffStr();



  /**
   * Each setter redraws from the current state right away, so it takes effect even before any
   * device is configured.
   */
  public void setColorOn(IndicatorLight.Color value) {
    mColorOn = value;
    setIcon();
    }

  public void setColorOff(IndicatorLight.Color value) {
    mColorOff = value;
    setIcon();
    }


  public void setTextOn(String value) {
    mTextOn = value;
    setText();
    }

  public void setTextOff(String value) {
    mTextOff = value;
    setText();
    }




  Boolean mState = null;

  private void setState(Boolean state) {

    // Reference comparison works for equal values: the booleans autoboxed from fillOut are the
    // shared Boolean.TRUE and Boolean.FALSE instances, and null equals null.
    if (mState == state)
      return;

    mState = state;
    setText();
    setIcon();
    }
  

  public void clear() {
    setState(null);
    }



  protected void fillOut() {
    try {
      // A device that is not an IO.DigitalInput fails this cast; like a missing device or a read
      // error, it is caught below and shows as unknown.
      IO.DigitalInput device = (IO.DigitalInput)getDevice();

      boolean state = device.isActive(getDefaultReadMode());
      setState(state);
      }
    catch (Exception e) {
      setState(null);
      }
    }



  private boolean mBlinking = false;

  private Timer mBlinkingTimer = null;
  private int mBlinkingCounter = 0;


  public boolean getBlinking() { return mBlinking; }


  public void setBlinking(boolean value) {
    if (mBlinking != value) {
      mBlinking = value;
      if (mBlinking) {

        if (mBlinkingTimer == null) {
          // Created on the first enable and reused afterwards; later calls only start or stop it.
          mBlinkingTimer = new Timer(1000, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
              // alternate the "on" icon with no light while active
              if (mState != null && mState && mColorOn != IndicatorLight.Color.None) {
                // Counter parity alternates: even ticks draw the on icon and odd ticks no light,
                // so with the 1000 ms delay the light is lit one second and dark the next. Nothing
                // changes while the state is off or unknown or the on color is None.
                if (mBlinkingCounter++ % 2 == 0)
                  DigitalInputPanel.this.setIcon();
                else
                  DigitalInputPanel.this.resetIcon();
                }
              }
            });
          }
        mBlinkingTimer.start();
        }
      else {
        // Restores the steady icon, since the last tick may have left it dark. The timer exists
        // here because blinking was on before, and turning it on created it.
        mBlinkingTimer.stop();
        setIcon();
        }
      }
    }



  // Variables declaration - do not modify//GEN-BEGIN:variables
  private JLabel lbState;
  // End of variables declaration//GEN-END:variables

  }
