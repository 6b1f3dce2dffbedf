/*
 * Shows a thermostat device's readings (setpoint, external readout, bath temperature, status text
 * and circulator on/off) and lets the user enter a new setpoint or switch the circulator.
 * initComponents builds three titled sub-panels and stacks them as Temperature, then Circulator,
 * then Status. fillOut pulls every value from the device cast to Thermostat, using the default
 * read mode, and writes it into read-only fields. The two button handlers run the other way: they
 * read the user's choice and send it through the protected setters. initialize and any failed
 * refresh both fall back to clear, which blanks the text fields.
 */
package org.renveno.ctrl;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

import org.renveno.BaseException;
import org.renveno.MessageManager;
import org.renveno.data.DataTools;
import org.renveno.data.Logger;
import org.renveno.gui.GUITools;

public class ThermostatPanel extends DevicePanel
{
	public ThermostatPanel()
  {
    super();
		
		initComponents();
  }
	
	private void initComponents() {
    jPanel1 = new JPanel();
    btCirculatorState = new JToggleButton();
    jPanel2 = new JPanel();
    txtStatus = new JTextField();
    jPanel3 = new JPanel();
    jLabel2 = new JLabel();
    txtTempSetpoint = new JTextField();
    txtExtTemp = new JTextField();
    jLabel3 = new JLabel();
    txtCurTemp = new JTextField();
    jLabel1 = new JLabel();
    btSetTemperature = new JButton();

    // With this off, the focused component's InputVerifier is not run when focus moves to this
    // panel.
    setVerifyInputWhenFocusTarget(false);

    jPanel1.setBorder(BorderFactory.createTitledBorder("Circulator"));

    btCirculatorState.setText("Off");
    // The anonymous listener only forwards to the private handler, so the handler logic stays
    // outside the generated layout code.
    btCirculatorState.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        btCirculatorStateActionPerformed(evt);
      }
    });

    GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
    jPanel1.setLayout(jPanel1Layout);
    // The toggle keeps a fixed 74-pixel width, and the trailing gap (at least 81) absorbs any
    // extra width instead of stretching the button.
    jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(btCirculatorState, GroupLayout.PREFERRED_SIZE, 74, GroupLayout.PREFERRED_SIZE)
                    .addContainerGap(81, Short.MAX_VALUE))
    );
    // The button sits at the top, and the flexible container gap below it takes any spare height.
    jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                    .addComponent(btCirculatorState)
                    .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
    );

    jPanel2.setBorder(BorderFactory.createTitledBorder("Status"));

    txtStatus.setEditable(false);
    txtStatus.setHorizontalAlignment(SwingConstants.CENTER);

		GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
    jPanel2.setLayout(jPanel2Layout);
    // The status field starts at 145 pixels and can grow to the full panel width between the two
    // container gaps.
    jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(txtStatus, GroupLayout.DEFAULT_SIZE, 145, Short.MAX_VALUE)
                    .addContainerGap())
    );
    jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                    .addComponent(txtStatus, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
    );

    jPanel3.setBorder(BorderFactory.createTitledBorder("Temperature"));

    jLabel2.setHorizontalAlignment(SwingConstants.TRAILING);
    jLabel2.setText("Setpoint:");

    txtTempSetpoint.setEditable(false);

    txtExtTemp.setEditable(false);

    jLabel3.setHorizontalAlignment(SwingConstants.TRAILING);
    jLabel3.setText("Readout:");

    txtCurTemp.setEditable(false);

    jLabel1.setHorizontalAlignment(SwingConstants.TRAILING);
    jLabel1.setText("Bath:");

    btSetTemperature.setText("Set");
    btSetTemperature.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        btSetTemperatureActionPerformed(evt);
      }
    });

    GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
    jPanel3.setLayout(jPanel3Layout);
    // There are two alternative rows: a right-aligned label column beside a field column, and the
    // Set button followed by a fixed 71-pixel gap. The leading flexible gap (at least 10) pushes
    // the label column right when the panel widens.
    jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(jPanel3Layout.createSequentialGroup()
                                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 10, Short.MAX_VALUE)
                                    .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                                            .addComponent(jLabel2, GroupLayout.DEFAULT_SIZE, 74, Short.MAX_VALUE)
                                            .addComponent(jLabel3, GroupLayout.DEFAULT_SIZE, 74, Short.MAX_VALUE)
                                            .addComponent(jLabel1, GroupLayout.DEFAULT_SIZE, 74, Short.MAX_VALUE))
                                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                    .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                            .addComponent(txtTempSetpoint, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 57, Short.MAX_VALUE)
                                            .addComponent(txtExtTemp, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 57, Short.MAX_VALUE)
                                            .addComponent(txtCurTemp, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 57, Short.MAX_VALUE)))
                            .addGroup(jPanel3Layout.createSequentialGroup()
                                    .addComponent(btSetTemperature, GroupLayout.PREFERRED_SIZE, 74, GroupLayout.PREFERRED_SIZE)
                                    .addGap(71, 71, 71)))
                    .addContainerGap())
    );
    // Linking the widths makes all three labels as wide as the widest one, so the field column
    // starts at the same x for every row.
    jPanel3Layout.linkSize(SwingConstants.HORIZONTAL, new Component[]{jLabel1, jLabel2, jLabel3});
    // The three value fields share one width so their right edges line up.
    jPanel3Layout.linkSize(SwingConstants.HORIZONTAL, new Component[]{txtCurTemp, txtExtTemp, txtTempSetpoint});

    // The Set button is on top, then three rows, each aligned on the text baseline so a label and
    // its field read on one line.
    jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                    .addComponent(btSetTemperature)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(jLabel2, GroupLayout.DEFAULT_SIZE, 21, Short.MAX_VALUE)
                            .addComponent(txtTempSetpoint, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(jLabel3)
                            .addComponent(txtExtTemp, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(jLabel1)
                            .addComponent(txtCurTemp, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addContainerGap())
    );

    GroupLayout layout = new GroupLayout(this);
    this.setLayout(layout);
    // All three sub-panels stretch to the full width of this panel.
    layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(jPanel3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
    );
    // The sub-panels are stacked at their preferred heights with zero gaps. The order here, not
    // the order of creation, fixes Temperature above Circulator above Status.
    layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                    .addComponent(jPanel3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addGap(0, 0, 0)
                    .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addGap(0, 0, 0)
                    .addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
    );
  }
	
	/**
	 * The cast throws ClassCastException if the assigned device is not a Thermostat. The button
	 * handler catches that along with any BaseException from the device.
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
	 * Returns null when the input box yields null, so the caller can tell "no value" apart from a
	 * number. Otherwise the text is parsed by DataTools, and any parse failure propagates to the
	 * caller.
	 */
	protected Double requestUserInputTemperatureSetpoint() throws BaseException {
		String dlg_ret = GUITools.showInputBox(getTopLevelAncestor(),
				"Set Temperature", "Enter the desired temperature");
		if (dlg_ret == null) {
			return null;
		}
		return DataTools.convertStringToDouble(dlg_ret);
	}
	
	/**
	 * A null from the dialog ends the handler without touching the device. Parse and device errors
	 * both end up in onException.
	 */
	private void btSetTemperatureActionPerformed(ActionEvent evt) {
		try {
			Double temperature = requestUserInputTemperatureSetpoint();
			if (temperature == null) {
				return;
			}
			setTemperature(temperature);
		} catch (Exception ex) {
			onException(ex, false, true);
		}
	}
	
	/**
	 * Keeps the toggle's selected state and its caption in step. For example, true selects it and
	 * shows MessageManager's "on" string.
	 */
	private void updateCirculatorStateViewer(boolean value) {
		btCirculatorState.setSelected(value);
		btCirculatorState.setText(value ? MessageManager.getOnStr() : MessageManager.getOffStr());
	}
	
	/**
	 * By the time this runs, Swing has already flipped the toggle's selection, so isSelected gives
	 * the state the user asked for. The caption is refreshed only after the device write returns.
	 * If setCirculatorState throws, the toggle stays selected as clicked while the caption keeps
	 * its old text until the next fillOut.
	 */
	private void btCirculatorStateActionPerformed(ActionEvent evt) {
		try {
			boolean state = btCirculatorState.isSelected();
			setCirculatorState(state);
			updateCirculatorStateViewer(state);
		} catch (Exception ex) {
			onException(ex, false, true);
		}
	}
		
	private double mPositionDelta = 0;
	
	
  @Override
	public void dispose()
	{
		// Adds nothing to DevicePanel's cleanup.
		super.dispose();
	}
	
	@Override
	public void clear()
	{
    // Only the four text fields are emptied. The circulator toggle keeps whatever state it last
    // showed.
    txtTempSetpoint.setText("");
    txtExtTemp.setText("");
    txtCurTemp.setText("");
    txtStatus.setText("");
	}
	
  // Variables declaration - do not modify                     
  private JToggleButton btCirculatorState;
  private JButton btSetTemperature;
  private JLabel jLabel1;
  private JLabel jLabel2;
  private JLabel jLabel3;
  private JPanel jPanel1;
  private JPanel jPanel2;
  private JPanel jPanel3;
  private JTextField txtCurTemp;
  private JTextField txtExtTemp;
  private JTextField txtStatus;
  private JTextField txtTempSetpoint;
  // End of variables declaration                   
	
	@Override
	protected void initialize() {
		try
		{
			// The panel starts with blank fields, and values appear only after the first fillOut.
			clear();
		}
		catch(Exception ex)
		{
			onException(ex, true, false);
		}
	}
	
	@Override
	protected void fillOut() {
		try
		{
			// Each value is read with the same default read mode, in this order: setpoint,
			// external readout, bath, circulator and status. A failure at any step skips the
			// remaining reads.
			Thermostat device = (Thermostat)getDevice();
			
			double setpoint = device.getTemperatureSetpoint(getDefaultReadMode());
			// All three temperatures are converted by DataTools with the same argument 2, so they
			// display consistently.
			txtTempSetpoint.setText(DataTools.convertDoubleToString(setpoint, 2));
			
			double readout = device.getExternalTemperature(getDefaultReadMode());
			txtExtTemp.setText(String.valueOf(DataTools.convertDoubleToString(readout, 2)));
			
			double bath = device.getBathTemperature(getDefaultReadMode());
			txtCurTemp.setText(String.valueOf(DataTools.convertDoubleToString(bath, 2)));
			
			boolean circ_state = device.getCirculatorState(getDefaultReadMode());
			// The toggle is driven from the device's reported state, which also corrects it after
			// a failed user switch.
			updateCirculatorStateViewer(circ_state);
			
			// String.valueOf turns whatever getStatus returns into display text.
			String status = String.valueOf(device.getStatus(getDefaultReadMode()));
			txtStatus.setText(status);
		}
		catch(Exception ex)
		{
			// Blanking every field means a partial read never leaves new values mixed with stale
			// ones. The exception is only traced, not shown to the user.
			clear();
			Logger.trace(this, ex);
		}
	}
}
