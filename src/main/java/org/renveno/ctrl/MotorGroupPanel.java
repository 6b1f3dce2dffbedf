/*
 * Shows a motor group as three stacked titled sections and drives the group from them: indicator
 * lights with a button for each known position, one compact row per motor, and the Stop, Store and
 * Homing commands. initialize rebuilds the position and motor sections from the device. fillOut
 * refreshes the lights, enable states and motor rows, and clear blanks them. Position buttons
 * carry the raw position name as action command and a readable form as text, and all of them route
 * through actionPerformed. The command buttons call the group directly, and every command path
 * ends in update() so the panel redraws after success or failure.
 */
package org.renveno.ctrl;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SpringLayout;

import layout.SpringUtilities;

import org.renveno.BaseException;
import org.renveno.gui.GUITools;
import org.renveno.gui.IndicatorLight;

/**
 * Panel to visualize and control motor groups to predefined positions.
 */
public class MotorGroupPanel extends DevicePanel
{
	/**
	 * Creator.
	 */
	public MotorGroupPanel()
	{
		// initComponents must run before any setAdd accessor or initialize, since those
		// dereference the panels and buttons it creates.
		super(false);
		initComponents();
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	@SuppressWarnings("unchecked")
	private void initComponents()//GEN-BEGIN:initComponents
	{
		buttonGroup1 = new javax.swing.ButtonGroup();
		pnPredefinedPositions = new javax.swing.JPanel();
		pnCommands = new javax.swing.JPanel();
		btStop = new javax.swing.JButton();
		btStore = new javax.swing.JButton();
		btHoming = new javax.swing.JButton();
		pnMotors = new javax.swing.JPanel();

		setName("Form");

		pnPredefinedPositions.setBorder(javax.swing.BorderFactory.createTitledBorder("Predefined Positions"));
		pnPredefinedPositions.setName("pnPredefinedPositions");

		// The position and motor sections start as empty placeholders with a 231 px minimum width;
		// initialize replaces their layout and content once a device is known.
		javax.swing.GroupLayout pnPredefinedPositionsLayout = new javax.swing.GroupLayout(pnPredefinedPositions);
		pnPredefinedPositions.setLayout(pnPredefinedPositionsLayout);
		pnPredefinedPositionsLayout.setHorizontalGroup(
			pnPredefinedPositionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGap(0, 231, Short.MAX_VALUE)
		);
		pnPredefinedPositionsLayout.setVerticalGroup(
			pnPredefinedPositionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGap(0, 0, Short.MAX_VALUE)
		);

		pnCommands.setBorder(javax.swing.BorderFactory.createTitledBorder("Commands"));
		pnCommands.setName("pnCommands");

		btStop.setText("Stop");
		btStop.setName("btStop");
		btStop.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				btStopActionPerformed(evt);
			}
		});

		btStore.setText("Store");
		btStore.setName("btStore");
		btStore.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				btStoreActionPerformed(evt);
			}
		});

		btHoming.setText("Homing");
		btHoming.setName("btHoming");
		btHoming.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				btHomingActionPerformed(evt);
			}
		});

		javax.swing.GroupLayout pnCommandsLayout = new javax.swing.GroupLayout(pnCommands);
		pnCommands.setLayout(pnCommandsLayout);
		pnCommandsLayout.setHorizontalGroup(
			pnCommandsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(pnCommandsLayout.createSequentialGroup()
				.addGap(10, 10, 10)
				.addComponent(btStop)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addComponent(btStore)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addComponent(btHoming, javax.swing.GroupLayout.PREFERRED_SIZE, 67, javax.swing.GroupLayout.PREFERRED_SIZE)
				.addContainerGap())
		);

		// Linking horizontal size makes Stop, Store and Homing take the same width, that of the
		// widest of the three.
		pnCommandsLayout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {btHoming, btStop, btStore});

		pnCommandsLayout.setVerticalGroup(
			pnCommandsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(pnCommandsLayout.createSequentialGroup()
				.addGroup(pnCommandsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(btHoming)
					.addComponent(btStop, javax.swing.GroupLayout.PREFERRED_SIZE, 23, javax.swing.GroupLayout.PREFERRED_SIZE)
					.addComponent(btStore, javax.swing.GroupLayout.PREFERRED_SIZE, 23, javax.swing.GroupLayout.PREFERRED_SIZE))
				.addContainerGap())
		);

		pnMotors.setBorder(javax.swing.BorderFactory.createTitledBorder("Motors"));
		pnMotors.setName("pnMotors");

		javax.swing.GroupLayout pnMotorsLayout = new javax.swing.GroupLayout(pnMotors);
		pnMotors.setLayout(pnMotorsLayout);
		pnMotorsLayout.setHorizontalGroup(
			pnMotorsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGap(0, 231, Short.MAX_VALUE)
		);
		pnMotorsLayout.setVerticalGroup(
			pnMotorsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGap(0, 0, Short.MAX_VALUE)
		);

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
		setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addComponent(pnPredefinedPositions, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
			.addComponent(pnCommands, 0, 243, Short.MAX_VALUE)
			.addComponent(pnMotors, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
		);
		// Vertical order is positions, then motors, then commands, with zero gaps, and each
		// section is held at its preferred height rather than stretched.
		layout.setVerticalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addComponent(pnPredefinedPositions, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
				.addGap(0, 0, 0)
				.addComponent(pnMotors, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
				.addGap(0, 0, 0)
				.addComponent(pnCommands, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
				.addGap(0, 0, 0))
		);
	}// </editor-fold>//GEN-END:initComponents

	private void btStopActionPerformed(ActionEvent evt)//GEN-FIRST:event_btStopActionPerformed
	{//GEN-HEADEREND:event_btStopActionPerformed
		// A failure in stop is reported through onException, and update() still runs afterward, so
		// the lights and enable states show whatever state the group ended in.
		try
		{
			MotorGroup device = (MotorGroup) getDevice();
			device.stop();
		}
		catch (BaseException ex)
		{
			onException(ex, false, true);
		}
		update();
	}//GEN-LAST:event_btStopActionPerformed

	private void btStoreActionPerformed(ActionEvent evt)//GEN-FIRST:event_btStoreActionPerformed
	{//GEN-HEADEREND:event_btStoreActionPerformed
		try
		{
			MotorGroup device = (MotorGroup) getDevice();
			// Store follows the same report-then-refresh path as Stop.
			device.storeCurrentPosition();
		}
		catch (BaseException ex)
		{
			onException(ex, false, true);
		}
		update();
	}//GEN-LAST:event_btStoreActionPerformed

	private void btHomingActionPerformed(ActionEvent evt)//GEN-FIRST:event_btHomingActionPerformed
	{//GEN-HEADEREND:event_btHomingActionPerformed
		try
		{
			MotorGroup device = (MotorGroup) getDevice();
			// Homing of the whole group follows the same report-then-refresh path as Stop.
			device.reference(false);
		}
		catch (BaseException ex)
		{
			onException(ex, false, true);
		}
		update();
	}//GEN-LAST:event_btHomingActionPerformed

	/**
	 * Gets the selected motor group.
	 *
	 * @return The motor group
	 * @throws BaseException In case of error
	 */
	public MotorGroup getMotorGroup() throws BaseException
	{
		// The cast throws ClassCastException when the configured device is not a MotorGroup;
		// actionPerformed catches this through its general Exception handler.
		return (MotorGroup) getDevice();
	}
	// Variables declaration - do not modify//GEN-BEGIN:variables
	private javax.swing.JButton btHoming;
	private javax.swing.JButton btStop;
	private javax.swing.JButton btStore;
	private javax.swing.ButtonGroup buttonGroup1;
	private javax.swing.JPanel pnCommands;
	private javax.swing.JPanel pnMotors;
	private javax.swing.JPanel pnPredefinedPositions;
	// End of variables declaration//GEN-END:variables
	MotorPanelCompact[] mMotorPanels = new MotorPanelCompact[0];
	JLabel[] mViewers = new JLabel[0];
	JButton[] mButtons = new JButton[0];
	private boolean mInitialized = false;
	/*
	 * Show Predefined Positions panel when `true`; otherwise hide.
	 */
	public void setAddPredefinedPositions(boolean value)
	{
		pnPredefinedPositions.setVisible(value);
	}

	public boolean getAddPredefinedPositions()
	{
		return pnPredefinedPositions.isVisible();
	}

	public void setAddCommands(boolean value)
	{
		pnCommands.setVisible(value);
	}

	public boolean getAddCommands()
	{
		return pnCommands.isVisible();
	}

	/**
	 * Hiding a section only changes its visibility; initialize still rebuilds its contents.
	 */
	public void setAddMotors(boolean value)
	{
		pnMotors.setVisible(value);
	}

	public boolean getAddMotors()
	{
		return pnMotors.isVisible();
	}

	/**
	 * Show Reference/Homing button when `true`; otherwise hide.
	 */
	public void setAddReferenceButton(boolean value)
	{
		btHoming.setVisible(value);
	}

	public boolean getAddReferenceButton()
	{
		return btHoming.isVisible();
	}

	/**
	 * Show Store Position button when `true`; otherwise hide.
	 */
	public void setAddStorePositionButton(boolean value)
	{
		btStore.setVisible(value);
	}

	public boolean getAddStorePositionButton()
	{
		return btStore.isVisible();
	}

	/**
	 * Show Stop button when `true`; otherwise hide.
	 */
	public void setAddStopButton(boolean value)
	{
		btStop.setVisible(value);
	}

	public boolean getAddStopButton()
	{
		return btStop.isVisible();
	}

	@Override
	protected void initialize()
	{
		// The flag stays false unless every step below completes, so any exception leaves it
		// false.
		mInitialized = false;

		MotorGroup device = null;
		try
		{
			device = (MotorGroup) getDevice();
			//Motor Buttons Panel
			Motor[] motors = device.getMotors();
			// Old rows are removed and mMotorPanels is emptied first, so a failure part-way
			// through leaves no stale panels referenced for clear or fillOut to touch.
			pnMotors.removeAll();
			mMotorPanels = new MotorPanelCompact[0];
			MotorPanelCompact[] panels = new MotorPanelCompact[motors.length];
			if (motors.length > 0)
			{
				//Motors
				SpringLayout top = new SpringLayout();
				pnMotors.setLayout(top);

				JPanel pn_aux = new JPanel();
				pnMotors.add(pn_aux, BorderLayout.CENTER);
				// motor_names is indexed in step with motors and needs at least motors.length
				// entries; a shorter array throws inside the loop, and the catch below reports it
				// with the group's name.
				String[] motor_names = device.getConfigMotorNames();
				// One column with one row per motor, using 6 px horizontal and 4 px vertical gaps.
				GridLayout cmd_lm = new GridLayout(panels.length, 1, 6, 4);
				pn_aux.setLayout(cmd_lm);
				for (int i = 0; i < panels.length; i++)
				{
					panels[i] = new MotorPanelCompact();
					panels[i].configure(motors[i]);
					panels[i].setMotorLabel(motor_names[i] + ":");
					pn_aux.add(panels[i]);
				}

				// pnMotors holds only pn_aux, so the grid is 1 by 1, with an 8 px initial x offset
				// and 8 px horizontal padding and no vertical offset.
				SpringUtilities.makeCompactGrid(pnMotors, 1, 1, 8, 0, 8, 0);
			}
			mMotorPanels = panels;

			//Predefined positions
			String[] positions = device.getKnownPositions();
			mViewers = new JLabel[positions.length];
			mButtons = new JButton[positions.length];

			pnPredefinedPositions.removeAll();
			if (positions.length > 0)
			{
				// A left-aligned flow with no gaps keeps the position grid at its preferred size
				// in the top-left corner instead of stretching it.
				FlowLayout top = new FlowLayout(FlowLayout.LEFT);
				top.setVgap(0);
				top.setHgap(0);
				pnPredefinedPositions.setLayout(top);

				JPanel pn_cmd = new JPanel();
				pnPredefinedPositions.add(pn_cmd);
				SpringLayout cmd_lm = new SpringLayout();
				pn_cmd.setLayout(cmd_lm);

				mViewers = new JLabel[positions.length];
				mButtons = new JButton[positions.length];
				// Each iteration adds a light and then its button, so in the two-column grid below
				// each row pairs indicator i with button i; any other add order would misalign
				// them.
				for (int i = 0; i < positions.length; i++)
				{
					mViewers[i] = new JLabel("");
					mViewers[i].setIcon(IndicatorLight.getIcon(IndicatorLight.Color.None));
					mViewers[i].setPreferredSize(new Dimension(20, 20));
					pn_cmd.add(mViewers[i]);

					mButtons[i] = new JButton(MotorGroup.convertPositionEnumEntryToReadableString(positions[i]).trim());
					// The action command keeps the raw position name, which actionPerformed
					// matches against getKnownPositions; the button text is only for display.
					mButtons[i].setActionCommand(positions[i]);
					mButtons[i].addActionListener(this);
					pn_cmd.add(mButtons[i]);
				}

				// The grid has one row per position and two columns, with a 12 px initial x, a 4
				// px initial y, 18 px between columns and 6 px between rows.
				SpringUtilities.makeCompactGrid(pn_cmd, positions.length, 2, 12, 4, 18, 6);
				for (int i = 0; i < positions.length; i++)
				{
					// Widens each button to at least 100 px and keeps its height: a preferred
					// width of 72 becomes 100, and one of 130 stays 130.
					mButtons[i].setPreferredSize(new Dimension(Math.max(100, mButtons[i].getPreferredSize().width), mButtons[i].getPreferredSize().height));
				}
			}

			GUITools.repaint(this);
			// Reapplies the stored scale so the freshly created motor rows match the value set
			// before this rebuild.
			setScaleFactor(mScaleFactor);

			mInitialized = true;
		}
		catch (Exception ex)
		{
			// device is still null only when getDevice or its cast failed, and in that case
			// nothing is reported.
			if (device != null)
			{
				onException(new BaseException("Error initializing " + device.getName() + " panel", ex), false, false);
			}
		}
	}

	@Override
	public void clear()
	{
		// Resets each motor row and sets every indicator to the None colour; the buttons keep
		// their enabled state.
		for (MotorPanelCompact pn : mMotorPanels)
		{
			pn.clear();
		}
		for (javax.swing.JLabel lb : mViewers)
		{
			lb.setIcon(IndicatorLight.getIcon(IndicatorLight.Color.None));
		}
	}

	@Override
	protected void fillOut()
	{
		try
		{
			MotorGroup device = (MotorGroup) getDevice();

			// Position buttons, Homing and Store are enabled only when the panel is enabled and
			// the group reports not busy under the default read mode; Stop is not touched here.
			boolean move_enable = this.isEnabled() && !device.isBusy(getDefaultReadMode());

			for (int i = 0; i < mViewers.length; i++)
			{
				// The button text is converted back to a position entry for isInPosition, so the
				// readable conversion must round-trip. mButtons is as long as mViewers because
				// initialize sizes both from positions.length.
				boolean in_position = device.isInPosition(MotorGroup.convertReadableStringToPositionEnumEntry(mButtons[i].getText()).trim(), this.getDefaultReadMode());
				mViewers[i].setIcon(in_position ? IndicatorLight.getIcon(IndicatorLight.Color.Green) : IndicatorLight.getIcon(IndicatorLight.Color.None));
				mButtons[i].setEnabled(move_enable);
			}

			for (MotorPanelCompact pn : mMotorPanels)
			{
				pn.update();
			}
			btHoming.setEnabled(move_enable);
			btStore.setEnabled(move_enable);
		}
		catch (Exception ex)
		{
			// Any read failure blanks all lights and motor rows instead of leaving the previous
			// state displayed.
			clear();
		}
	}
	/**
	 * Kept so that initialize can reapply it to newly built motor rows.
	 */
	private double mScaleFactor = 1.0;

	public void setScaleFactor(double value)
	{
		try
		{
			mScaleFactor = value;
			// Only the motor rows are scaled. mScaleFactor is assigned before the loop, so it
			// holds the new value even if a row throws.
			for (MotorPanelCompact pn : mMotorPanels)
			{
				pn.setScaleFactor(value);
			}
		}
		catch (Exception ex)
		{
		}
	}

	public double getScaleFactor()
	{
		return mScaleFactor;
	}

	@Override
	public void actionPerformed(java.awt.event.ActionEvent e)
	{
		try
		{
			org.renveno.ctrl.MotorGroup table = getMotorGroup();
			// The command is trimmed before matching. Anything that is not a known position name
			// is handed to DevicePanel.actionPerformed and returns without calling update().
			String position = e.getActionCommand().trim();
			if (!org.renveno.data.DataTools.contains(table.getKnownPositions(), position))
			{
				///check that the entry is not a regular command and pass it to the parent class to handle.
				super.actionPerformed(e);
				return;
			}
			// Errors, including a failed getMotorGroup cast, go to onException, and then update()
			// refreshes the panel.
			table.setPosition(position, false);
		}
		catch (Exception ex)
		{
			onException(ex, false, true);
		}
		update();
	}
}
