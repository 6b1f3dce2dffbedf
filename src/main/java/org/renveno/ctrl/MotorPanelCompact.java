/*
 * One-row view of a single motor: a name label, a MotorPanel with its buttons, position, status
 * and title hidden, and a MotorPosition display. initialize points both subpanels at the same
 * Motor and sets the label from its name. fillOut updates both subpanels and clear clears both,
 * while the scale factor is delegated to the MotorPanel alone. MotorGroupPanel builds one of these
 * per motor and then overrides the label with setMotorLabel.
 */
package org.renveno.ctrl;

import org.renveno.BaseException;

/**
 * Compact 1-line panel to visualize and control 1D motors.
 */
public class MotorPanelCompact extends DevicePanel
{


	/**
	 * Creates new form
	 */
	public MotorPanelCompact()
	{
		super(false);
		// initComponents must run first, since every other method dereferences the subpanels it
		// creates.
		initComponents();
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	@SuppressWarnings("unchecked")
	private void initComponents()//GEN-BEGIN:initComponents
	{
		buttonGroup1 = new javax.swing.ButtonGroup();
		lbName = new javax.swing.JLabel();
		pnJoystick = new org.renveno.ctrl.MotorPanel();
		pnPosition = new org.renveno.ctrl.MotorPosition();

		setName("Form");

		lbName.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
		lbName.setText("X:");
		lbName.setName("lbName");

		pnJoystick.setName("pnJoystick");
		pnJoystick.setShowButtons(false);
		pnJoystick.setShowPosition(false);
		pnJoystick.setShowStatus(false);
		pnJoystick.setShowTitle(false);

		pnPosition.setName("pnPosition");

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
		setLayout(layout);
		// Horizontal order is the label, a 2 px gap, the joystick panel stretching from a 146 px
		// preferred width, and then the position display at its preferred width.
		layout.setHorizontalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addComponent(lbName)
				.addGap(2, 2, 2)
				.addComponent(pnJoystick, javax.swing.GroupLayout.DEFAULT_SIZE, 146, Short.MAX_VALUE)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(pnPosition, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
		);
		// The label and the joystick panel are centred on each other, and that pair and the
		// position display share a leading edge.
		layout.setVerticalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
				.addComponent(pnJoystick, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
				.addComponent(lbName))
			.addComponent(pnPosition, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
		);
	}// </editor-fold>//GEN-END:initComponents

	/**
	 * Gets the device as a table.
	 *
	 * @return The table
	 * @throws BaseException In case of error
	 */
	public Table getTable() throws BaseException
	{
		// The cast throws ClassCastException unless the device is a Table.
		return (Table) getDevice();
	}
	javax.swing.JLabel[] mViewers = null;
	javax.swing.JButton[] mButtons = null;
	private boolean mInitialized = false;
	// Variables declaration - do not modify//GEN-BEGIN:variables
	private javax.swing.ButtonGroup buttonGroup1;
	private javax.swing.JLabel lbName;
	private org.renveno.ctrl.MotorPanel pnJoystick;
	private org.renveno.ctrl.MotorPosition pnPosition;
	// End of variables declaration//GEN-END:variables

	@Override
	protected void initialize()
	{
		mInitialized = false;

		Motor device = null;
		try
		{
			device = (Motor) getDevice();
			// The label is set here from the device name, and a later setMotorLabel call replaces
			// it.
			lbName.setText(device.getName() + ":");
			pnJoystick.configure(device);
			pnPosition.configure(device);
		}
		catch (Exception ex)
		{
			// When getDevice or the cast fails, device is null and nothing is reported.
			if (device != null)
			{
				onException(new BaseException("Error initializing " + device.getName() + " panel", ex), false, false);
			}
		}
	}

	@Override
	public void clear()
	{
		pnJoystick.clear();
		pnPosition.clear();
	}

	@Override
	protected void fillOut()
	{
		try
		{
			// The cast sends a non-Motor device into the catch, which clears both subpanels.
			Motor device = (Motor) getDevice();
			pnJoystick.update();
			pnPosition.update();

		}
		catch (Exception ex)
		{
			clear();
		}
	}

	public void setScaleFactor(double value)
	{
		// Only the joystick panel is scaled, and getScaleFactor reads the value back from there.
		pnJoystick.setScaleFactor(value);
	}

	public double getScaleFactor()
	{
		return pnJoystick.getScaleFactor();
	}

	public void setMotorLabel(String label)
	{
		lbName.setText(label);
	}
}
