package org.renveno.bssc;

import java.util.logging.Level;
import javax.swing.JFrame;

import org.renveno.BaseException;
import org.renveno.ctrl.Device;
import org.renveno.ctrl.DigitalOutputPanel;
import org.renveno.ctrl.ThermostatCompactPanel;
import org.renveno.ctrl.ThermostatPanel;
import org.renveno.dev.namur.SerialThermostat;
import org.renveno.dev.tecan.TecanPeristalticPumpPanel;
import org.renveno.dev.tecan.TecanPumpPanel;
import org.renveno.dev.tecan.TecanSyringePanel;
import org.renveno.dev.tecan.TecanValve;
import org.renveno.dev.tecan.TecanValvePanel;
import org.renveno.imaging.ImageOverlay;
import org.renveno.imaging.ImageViewer;
import org.renveno.imaging.OverlayManager;
import org.renveno.imaging.ROI;
import org.jdesktop.application.FrameView;

/**
 * The application's main frame.
 */
public class scView extends FrameView 
		implements OverlayManager.OverlayManagerListener, scPnPlateView.PlateViewListener, scControl.scViewer, Device.DeviceListener
{

	private ImageViewer ivSample;

	/**
	 * Finished selections are matched to these fields by reference. While a field is null, no
	 * overlay can match it.
	 */
	ImageOverlay mBeamLocationSelection = null;
	ImageOverlay mROISelection = null;

	
	/**
	 * Every Controlled panel logs the manual command at WARNING before forwarding it to scControl,
	 * so the request is logged even when the forwarded call then throws.
	 */
	protected class ControlledThermostatPanel extends ThermostatPanel{
		protected void setTemperature(double value) throws org.renveno.BaseException {
			// getController() must return an scControl; any other controller fails here with a
			// ClassCastException.
			scControl ctr = (scControl)getController();
			ctr.log(this, "Manual command to set " + getDeviceName() + " temperature = " + String.valueOf(value), Level.WARNING);
			ctr.setThermostatTemperature(getDeviceName(), value);
		}
		protected void setCirculatorState(boolean value) throws org.renveno.BaseException {
			scControl ctr = (scControl)getController();
			ctr.log(this, "Manual command to set " + getDeviceName() + " circulator state = " + String.valueOf(value), Level.WARNING);
			ctr.setThermostatCirculatorState(getDeviceName(), value);
		}
	}

	protected class ControlledThermostatCompactPanel extends ThermostatCompactPanel{
		protected void setTemperature(double value) throws org.renveno.BaseException {
			String device = getDeviceName();
			scControl ctr = (scControl)getController();
			ctr.log(this, "Manual command to set " + device + " temperature = " + String.valueOf(value), Level.WARNING);
			ctr.setThermostatTemperature(device, value);
			// Unlike ControlledThermostatPanel, a setpoint entered here also switches the
			// circulator on when it is off. The state is read first, so no extra command is sent
			// when it is already running.
			if(!ctr.getThermostatCirculatorState(device))
				ctr.setThermostatCirculatorState(device, true);
		}
		protected void setCirculatorState(boolean value) throws org.renveno.BaseException {
			scControl ctr = (scControl)getController();
			ctr.log(this, "Manual command to set " + getDeviceName() + " circulator state = " + String.valueOf(value), Level.WARNING);
			ctr.setThermostatCirculatorState(getDeviceName(), value);
		}
		@Override
		protected Double requestUserInputTemperatureSetpoint()
				throws BaseException {
			JFrame mainFrame = scApp.getApplication().getMainFrame();
			scDlgChangeTemperature dlg = new scDlgChangeTemperature(
					scView.this.getFrame(), true, (SerialThermostat) getDevice());
			dlg.setLocationRelativeTo(mainFrame);
			scApp.getApplication().show(dlg);
			return dlg.getResult();
		}
	}

	protected class ControlledPeristalticPumpPanel extends TecanPeristalticPumpPanel{
		protected void setParameter(String name, int value) throws org.renveno.BaseException {
			scControl ctr = (scControl)getController();
			ctr.log(this, "Manual command to set " + getDeviceName() + " parameter " + name + "=" + String.valueOf(value), Level.WARNING);
			ctr.setPeristalticPumpParameter(getDeviceName(), name, value);
		}
		protected void setState(boolean value) throws org.renveno.BaseException {
			scControl ctr = (scControl)getController();
			ctr.log(this, "Manual command: Turn " + getDeviceName() + " " + (value?"On":"Off") , Level.WARNING);
			ctr.setPumpState(getDeviceName(), value);
		}
		protected void setDirectionClockwise(boolean value) throws org.renveno.BaseException {
			scControl ctr = (scControl)getController();
			ctr.log(this, "Manual command: Set " + getDeviceName() + " direction " + (value?"clockwise":"counterclockwise"), Level.WARNING);
			ctr.setPeristalticPumpDirection(getDeviceName(), value);
		}
	}

	protected class ControlledValvePanel extends TecanValvePanel{
		protected void setPosition(TecanValve.Position value) throws org.renveno.BaseException {
			scControl ctr = (scControl)getController();
			ctr.log(this, "Manual command to set " + getDeviceName() + " position: " + value.toString(), Level.WARNING);
			ctr.setValvePosition(getDeviceName(), value);
		}
	}

	public class ControlledSyringePanel extends TecanSyringePanel{
		protected void setParameter(String name, int value) throws org.renveno.BaseException {
			scControl ctr = (scControl)getController();
			ctr.log(this, "Manual command to set " + getDeviceName() + " parameter " + name + "=" + String.valueOf(value), Level.WARNING);
			ctr.setSyringeParameter(getDeviceName(), name, value);
		}
		protected void stop() throws org.renveno.BaseException {
			scControl ctr = (scControl)getController();
			ctr.log(this, "Manual command to stop the " + getDeviceName(), Level.WARNING);
			ctr.stopSyringe(getDeviceName());
		}
		protected void move(int value, boolean immediate) throws org.renveno.BaseException {
			scControl ctr = (scControl)getController();
			ctr.log(this, "Manual command: " + (immediate?"Sync":"Async") + " move syringe to " + String.valueOf(value) , Level.WARNING);
			// Both branches pass true. The non-immediate call differs only by the extra trailing
			// 0.
			if(immediate)
				ctr.moveSyringe(getDeviceName(), value, true);
			else
				ctr.moveSyringe(getDeviceName(), value, true, 0);
		}
	}

	public class ControlledPumpPanel extends TecanPumpPanel{
		protected void setState(boolean value) throws org.renveno.BaseException {
			scControl ctr = (scControl)getController();
			ctr.log(this, "Manual command: Turn " + getDeviceName() + " " + (value?"On":"Off") , Level.WARNING);
			ctr.setPumpState(getDeviceName(), value);
		}
	}

	public class ControlledDigitalOutputPanel extends DigitalOutputPanel{
		protected void setActive(boolean isActive) throws org.renveno.BaseException {
			scControl ctr = (scControl)getController();
			ctr.log(this, "Manual command: Turn " + getDeviceName() + " " + (isActive?"On":"Off") , Level.WARNING);
			ctr.setDigDevState(getDeviceName(), isActive);
		}		
	}
	
	@Override
	public void onOverlayManagerSelectionFinished(ImageOverlay selection_overlay)
	{
		try{
			ROI selection = selection_overlay.getROI();
			// The ROI is clipped to the current overlay bounds before the controller sees it, so a
			// selection dragged past the image edge is not passed on at full size.
			selection.limitSizeToContainer(ivSample.getCurrentOverlayBounds());
			// An overlay that is neither field is ignored. These are separate ifs, so both calls
			// run if the two fields hold the same overlay.
			if(selection_overlay == mBeamLocationSelection)
				getControl().setBeamLocation(this, selection);
			if(selection_overlay == mROISelection)
				getControl().setROI(this, selection);
		}catch(Exception ex){
			// Failures are reported through onException and not rethrown to the overlay manager.
			onException(ex, false, true);
		}
	}
	
	@Override
	public boolean onOverlayManagerMoveFinished(ImageOverlay moving_overlay){
		// Every move is answered with false, whatever the overlay.
		return false;
	}
	
}
