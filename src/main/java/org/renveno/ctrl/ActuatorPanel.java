/*
 * Swing panel that shows an Actuator as one output panel beside an on-input panel and an off-input
 * panel. initialize binds each panel to the matching device and hides the panels for inputs the
 * actuator lacks. fillOut refreshes only the panels that are present. A user toggle on the output
 * panel goes through MonitoredDigitalOutputPanel to Actuator.setActive.
 */
package org.renveno.ctrl;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.LayoutStyle;

import org.renveno.BaseException;
import org.renveno.MessageManager;

public class ActuatorPanel extends DevicePanel {

	/** Creates new form ActuatorPanel */
	public ActuatorPanel() {
		// initComponents must run before setTextOn and setTextOff, because those methods
		// dereference the child panel fields it creates.
		initComponents();
		setTextOn("On");
		setTextOff("Off");

	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {

		pnOutput = new MonitoredDigitalOutputPanel();
		pnInputOn = new DigitalInputPanel();
		pnInputOff = new DigitalInputPanel();

		setBorder(BorderFactory.createTitledBorder("Device"));
		setName("Form");

		pnOutput.setBorder(null);
		pnOutput.setName("pnOutput");

		pnInputOn.setBorder(null);
		pnInputOn.setName("pnInputOn");
		pnInputOn.setTextOff("");
		pnInputOn.setTextOn("On");

		pnInputOff.setBorder(null);
		pnInputOff.setName("pnInputOff");
		pnInputOff.setTextOff("Off");
		pnInputOff.setTextOn("<Not Set>");

		GroupLayout layout = new GroupLayout(this);
		setLayout(layout);
		// In GroupLayout, -1 is DEFAULT_SIZE, -2 is PREFERRED_SIZE and 32767 is an unbounded
		// maximum, so the three panels share the horizontal space and stretch with it.
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup().addContainerGap().addComponent(pnOutput, -1, -1, 32767).addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addComponent(pnInputOn, -1, -1, 32767).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(pnInputOff, -1, -1, 32767).addContainerGap()));
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(pnOutput, -2, 24, -2).addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(pnInputOn, -2, -1, -2).addComponent(pnInputOff, -2, -1, -2))).addContainerGap()));
	}//GEN-END:initComponents

	@Override
	protected void initialize() {
		try {
			Actuator device = (Actuator) getDevice();
			pnOutput.configure(device.getOutput());

			// Hiding the panel for a missing input keeps it from being configured with a null
			// device. fillOut applies the same null checks before updating.
			if (device.getInputOn() == null)
				pnInputOn.setVisible(false);
			else {
				pnInputOn.setVisible(true);
				pnInputOn.configure(device.getInputOn());
			}

			if (device.getInputOff() == null)
				pnInputOff.setVisible(false);
			else {
				pnInputOff.setVisible(true);
				pnInputOff.configure(device.getInputOff());
			}
		} catch (Exception ex) {
			onException(ex, false, true);
		}
	}
	private String mTextOn = MessageManager.getOnStr();
	private String mTextOff = MessageManager.getOffStr();

	/**
	 * The on text is applied to the output panel and becomes the active label of the on-input
	 * panel, with an empty inactive label. setTextOff gives the off-input panel the off text as
	 * its active label in the same way.
	 */
	public void setTextOn(String value) {
		pnOutput.setTextOn(value);
		pnInputOn.setTextOn(value);
		pnInputOn.setTextOff("");
	}

	public void setTextOff(String value) {
		pnOutput.setTextOff(value);
		pnInputOff.setTextOn(value);
		pnInputOff.setTextOff("");
	}

	@Override
	public void clear() {
		pnOutput.clear();
		pnInputOn.clear();
		pnInputOff.clear();
	}

	@Override
	protected void fillOut() {
		try {
			Actuator device = (Actuator) getDevice();
			pnOutput.update();
			if (device.getInputOn() != null)
				pnInputOn.update();
			if (device.getInputOff() != null)
				pnInputOff.update();
		} catch (Exception ex) {
		}
	}
	// Variables declaration - do not modify//GEN-BEGIN:variables
	private DigitalInputPanel pnInputOff;
	private DigitalInputPanel pnInputOn;
	private DigitalOutputPanel pnOutput;

	// End of variables declaration//GEN-END:variables
	class MonitoredDigitalOutputPanel extends DigitalOutputPanel {

		@Override
		protected void setActive(boolean value) throws BaseException {
			try {
				Actuator device = (Actuator) ActuatorPanel.this.getDevice();
				// Passing sync=false makes the actuator call startWaitReady rather than block in
				// waitReady.
				device.setActive(value, false);
			} catch (Exception ex) {
				onException(ex, false, true);
			}
		}
	}
}
