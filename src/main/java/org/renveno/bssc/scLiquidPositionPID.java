package org.renveno.bssc;

import org.renveno.ctrl.PID;
import org.renveno.dev.tecan.TecanSyringe;

/**
 * Holds the liquid meniscus where it was when the regulation started. The readout is the position
 * (pixels) of the liquid front seen by the fluid detection; the output, a correction in pixels, is
 * turned into a volume with the sample path's camera scale and moved by the syringe. A push (the
 * plunger down) draws the liquid forward, toward larger positions, as a fill does.
 */
public class scLiquidPositionPID extends PID {

	final scControl mControl;

	public scLiquidPositionPID(scControl control) {
		super("Liquid Position");
		mControl = control;
		// Half the error is corrected each second, at most 50 pixels, and errors under 2 pixels are
		// left alone.
		configure(0.5, 0, 0, 1.0);
		setOutputRange(-50, 50);
		setDeadband(2);
	}

	/**
	 * @return the position of the liquid front, NaN when no meniscus is known
	 */
	public double getRegulatedPositionPixels() {
		return getReadout();
	}

	@Override
	protected double getReadout() {
		int[] position = mControl.getCurrentLiquidPosition();
		if (position == null || position.length == 0)
			return Double.NaN;
		int front = position[0];
		for (int pos : position)
			front = Math.max(front, pos);
		return front;
	}

	@Override
	protected void setOutput(double output) {
		try {
			TecanSyringe syringe = mControl.getSyringe();
			if (syringe.isBusy())
				return;
			double volume = Math.abs(output) * mControl.getSamplePath().getCameraVolumeScale();
			if (output > 0)
				syringe.push(volume, 0);
			else
				syringe.pull(volume, 0);
		} catch (Exception ex) {
			log(ex);
		}
	}
}
