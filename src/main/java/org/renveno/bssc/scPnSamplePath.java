/*
 * Builds a Swing panel of sample path controls and forwards each user request to the scControl
 * returned by getController. initComponents creates three titled sub-panels: detect, focus, light
 * and calibrate actions; three fixed focus positions; and a 0–10 light slider. Buttons are bound
 * through the application framework's ActionMap, so each action key must match a method annotated
 * with @Action here. The light level flows both ways: slider moves go to the controller, while
 * initialize and fillOut copy the device's level into the slider, with mUpdatingLightSlider
 * keeping that copy from being sent back. Exceptions from controller calls go to onException
 * instead of leaving the event handlers.
 */
package org.renveno.bssc;

import java.awt.Component;

import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.renveno.ctrl.DevicePanel;
import org.renveno.gui.GUITools;
import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

public class scPnSamplePath extends DevicePanel {

	/**
	 * Builds the whole component tree at construction; the slider shows 5 until initialize or
	 * fillOut copies in the device's level.
	 */
	public scPnSamplePath() {
		super(false);
		initComponents();
	}

	private void initComponents() {
		buttonGroup1 = new ButtonGroup();
		jPanel1 = new JPanel();
		btDetectCapillary = new JButton();
		brCalibrate = new JButton();
		btAutoFocus = new JButton();
		btAutoLight = new JButton();
		jPanel2 = new JPanel();
		btNear = new JButton();
		btMiddle = new JButton();
		btFar = new JButton();
		jPanel3 = new JPanel();
		slLight = new JSlider();

		setName("Form"); // NOI18N

		ResourceMap resourceMap = ((scApp)Application.getInstance(scApp.class)).getContext().getResourceMap(scPnSamplePath.class);
		// Titles and button texts come from the resource map keyed by this class, for example the
		// key "jPanel1.border.title".
		jPanel1.setBorder(BorderFactory.createTitledBorder(resourceMap.getString("jPanel1.border.title"))); // NOI18N
		jPanel1.setName("jPanel1"); // NOI18N

		ActionMap actionMap = ((scApp)Application.getInstance(scApp.class)).getContext().getActionMap(scPnSamplePath.class, this);
		// setAction installs the action's properties, including its text; the setText that follows
		// replaces that text with the resource string, so the label comes from resources while a
		// click still runs the bound method.
		btDetectCapillary.setAction(actionMap.get("onDetectCapillary")); // NOI18N
		btDetectCapillary.setText(resourceMap.getString("btDetectCapillary.text")); // NOI18N
		btDetectCapillary.setName("btDetectCapillary"); // NOI18N

		// The key must equal the @Action method name; ActionMap.get returns null for an unknown
		// key, which would leave the button without an action.
		brCalibrate.setAction(actionMap.get("onCalibrate")); // NOI18N
		brCalibrate.setText(resourceMap.getString("brCalibrate.text")); // NOI18N
		brCalibrate.setName("brCalibrate"); // NOI18N

		btAutoFocus.setAction(actionMap.get("onAutoFocus")); // NOI18N
		btAutoFocus.setText(resourceMap.getString("btAutoFocus.text")); // NOI18N
		btAutoFocus.setName("btAutoFocus"); // NOI18N

		btAutoLight.setAction(actionMap.get("onAutoSetLight")); // NOI18N
		btAutoLight.setText(resourceMap.getString("btAutoLight.text")); // NOI18N
		btAutoLight.setName("btAutoLight"); // NOI18N

		GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		// Horizontally, the three left buttons share one non-resizable column whose width is set
		// by the widest, each stretched to fill it; calibrate sits to their right after an
		// 18-pixel gap, with 20 pixels before the edge.
		jPanel1Layout.setHorizontalGroup(
			jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanel1Layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
					.addComponent(btAutoFocus, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addComponent(btDetectCapillary, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addComponent(btAutoLight, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
				.addGap(18, 18, 18)
				.addComponent(brCalibrate, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addGap(20, 20, 20))
		);

		// Vertically, calibrate shares a baseline with auto-focus, so it sits on the second row
		// beside it.
		jPanel1Layout.setVerticalGroup(
			jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanel1Layout.createSequentialGroup()
				.addComponent(btDetectCapillary)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(btAutoFocus)
					.addComponent(brCalibrate))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(btAutoLight)
				.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);

		jPanel2.setBorder(BorderFactory.createTitledBorder(resourceMap.getString("jPanel2.border.title"))); // NOI18N
		jPanel2.setName("jPanel2"); // NOI18N

		btNear.setAction(actionMap.get("onFocusNear")); // NOI18N
		btNear.setText(resourceMap.getString("btNear.text")); // NOI18N
		btNear.setName("btNear"); // NOI18N

		btMiddle.setAction(actionMap.get("onFocusMiddle")); // NOI18N
		btMiddle.setText(resourceMap.getString("btMiddle.text")); // NOI18N
		btMiddle.setName("btMiddle"); // NOI18N

		btFar.setAction(actionMap.get("onFocusFar")); // NOI18N
		btFar.setText(resourceMap.getString("btFar.text")); // NOI18N
		btFar.setName("btFar"); // NOI18N

		GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
		jPanel2.setLayout(jPanel2Layout);
		// The leading container gap grows from a minimum of 21, pushing the three focus buttons to
		// the right edge.
		jPanel2Layout.setHorizontalGroup(
			jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(GroupLayout.Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
				.addContainerGap(21, Short.MAX_VALUE)
				.addComponent(btNear)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(btMiddle)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(btFar)
				.addContainerGap())
		);

		// Gives the three focus buttons one common width, that of the widest.
		jPanel2Layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {btFar, btMiddle, btNear});

		jPanel2Layout.setVerticalGroup(
			jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanel2Layout.createSequentialGroup()
				.addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(btNear)
					.addComponent(btMiddle)
					.addComponent(btFar))
				.addContainerGap(15, Short.MAX_VALUE))
		);

		jPanel3.setBorder(BorderFactory.createTitledBorder(resourceMap.getString("jPanel3.border.title"))); // NOI18N
		jPanel3.setName("jPanel3"); // NOI18N

		// Ticks every 1 over the default minimum 0 up to 10, with snapping, so the slider yields
		// whole levels 0 to 10.
		slLight.setMajorTickSpacing(1);
		slLight.setMaximum(10);
		slLight.setMinorTickSpacing(1);
		slLight.setPaintLabels(true);
		slLight.setSnapToTicks(true);
		slLight.setValue(5);
		slLight.setName("slLight"); // NOI18N
		// Every value change reaches slLightStateChanged, including those made by setValue in
		// initialize and fillOut, and each intermediate value while dragging, since
		// getValueIsAdjusting is not checked.
		slLight.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent evt) {
				scPnSamplePath.this.slLightStateChanged(evt);
			}
		});

		GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
		jPanel3.setLayout(jPanel3Layout);
		// The slider prefers 212 pixels of width and stretches without limit.
		jPanel3Layout.setHorizontalGroup(
			jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanel3Layout.createSequentialGroup()
				.addContainerGap()
				.addComponent(slLight, GroupLayout.DEFAULT_SIZE, 212, Short.MAX_VALUE)
				.addContainerGap())
		);
		jPanel3Layout.setVerticalGroup(
			jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanel3Layout.createSequentialGroup()
				.addComponent(slLight, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addContainerGap(15, Short.MAX_VALUE))
		);

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
			.addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
			.addComponent(jPanel3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
		);
		// Sub-panels stack top to bottom with no gaps; the first keeps its preferred height while
		// the other two share any extra height.
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addGap(0, 0, 0)
				.addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addGap(0, 0, 0)
				.addComponent(jPanel3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
	}

	/**
	 * Sends the slider value to the controller only for user changes; when the flag is set the
	 * value came from the device, and passing it on would send the device's own level back to it.
	 */
	private void slLightStateChanged(ChangeEvent evt) {//GEN-FIRST:event_slLightStateChanged
		try {
			if (!mUpdatingLightSlider) {
				scControl ctr = (scControl) getController();
				int value = slLight.getValue();
				ctr.setLightLevel(this, value);
			}
		} catch (Exception ex) {
			onException(ex, false, true);
		}
	}//GEN-LAST:event_slLightStateChanged

	/**
	 * True only while initialize or fillOut sets the slider from the device; it must be cleared
	 * afterwards or every user move would be ignored.
	 */
	boolean mUpdatingLightSlider = false;

	@Override
	protected void initialize() {
		try {
			// The level is read before the flag is set, so a failed read leaves the flag false and
			// the slider at its old value.
			int cur_level = ((scDevSamplePath) getDevice()).getLightLevel();
			mUpdatingLightSlider = true;
			slLight.setValue(cur_level);
		} catch (Exception ex) {
			onException(ex, false, false);
		}
		// Cleared outside the try, so the flag never stays set after an exception.
		mUpdatingLightSlider = false;
		
	}

	boolean filling_out = false;

	@Override
	protected void fillOut() {
		// check whether the light level changed.
		try {
			scDevSamplePath dev = (scDevSamplePath) this.getDevice();
			// Only a differing level is applied: device 7 with slider 5 moves the slider to 7,
			// while 7 with 7 does nothing.
			if (dev.getLightLevel() != slLight.getValue()) {
				// while this is emitting an event, the flag keeps the change
				// handler from sending the value back to the controller.
				mUpdatingLightSlider = true;
				slLight.setValue(dev.getLightLevel());
			}
		} catch (Exception ex) {
		}
		// Reset outside the try, so it is cleared even when reading the device fails.
		mUpdatingLightSlider = false;
		
		
	}

	@Override
	public void clear() {
	}

	@Action
	public void onDetectCapillary() {
		try {
			scControl ctr = (scControl) getController();
			// The boolean from detectCapillary only picks which message box appears; by its text,
			// a false result means the ROI was reset.
			if (ctr.detectCapillary(this))
				GUITools.showMessageBox(ctr.getMainWindow(), "Capillary Detection", "Capillary detection succeeded");
			else
				GUITools.showMessageBox(ctr.getMainWindow(), "Capillary Detection", "Error detecting capillary: ROI was reset");
		} catch (Exception ex) {
			this.onException(ex, false, true);
		}
	}

	@Action
	public void onAutoFocus() {
		try {
			// As in every action method here, an exception from the cast or the controller call
			// goes to onException instead of leaving the Swing event handler.
			scControl ctr = (scControl) getController();
			ctr.autoFocus(this, false);
		} catch (Exception ex) {
			this.onException(ex, false, true);
		}
	}

	@Action
	public void onAutoSetLight() {
		try {
			scControl ctr = (scControl) getController();
			ctr.autoSetLight(this, false);
		} catch (Exception ex) {
			this.onException(ex, false, true);
		}
	}

	@Action
	public void onCalibrate() {
		// calibrate
		try {
			scControl ctr = (scControl) getController();
			ctr.calibrate(this);
		} catch (Exception ex) {
			this.onException(ex, false, true);
		}
	}

	@Action
	public void onFocusNear(){
		try {
			scControl ctr = (scControl) getController();
			// Each focus button maps to one fixed FocusPosition constant: near, middle or far.
			ctr.setFocusPosition(this, scDevSamplePath.FocusPosition.near, false);
		} catch (Exception ex) {
			this.onException(ex, false, true);
		}
	}

	@Action
	public void onFocusMiddle(){
		try {
			scControl ctr = (scControl) getController();
			ctr.setFocusPosition(this, scDevSamplePath.FocusPosition.middle, false);
		} catch (Exception ex) {
			this.onException(ex, false, true);
		}
	}

	@Action
	public void onFocusFar(){
		try {
			scControl ctr = (scControl) getController();
			ctr.setFocusPosition(this, scDevSamplePath.FocusPosition.far, false);
		} catch (Exception ex) {
			this.onException(ex, false, true);
		}
	}
	
	private JButton brCalibrate;
	private JButton btAutoFocus;
	private JButton btAutoLight;
	private JButton btDetectCapillary;
	private JButton btFar;
	private JButton btMiddle;
	private JButton btNear;
	private ButtonGroup buttonGroup1;
	private JPanel jPanel1;
	private JPanel jPanel2;
	private JPanel jPanel3;
	private JSlider slLight;
}
