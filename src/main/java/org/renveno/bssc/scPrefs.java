/*
 * Holds controller preferences as public fields with defaults: sample type, viscosity level, beam
 * and capillary regions, beam shape and feature switches.
 */
package org.renveno.bssc;

import org.renveno.ctrl.Controller;
import org.renveno.imaging.ROI;

public class scPrefs extends Controller.ControllerPrefs {

	public enum SampleType {

		green, yellow, red
	};

	/**
	 * Each enum field starts at its enum's first constant.
	 */
	public SampleType sample_type = SampleType.green;

	public enum ViscosityLevel {

		low, medium, high
	}

	public ViscosityLevel viscosity_level = ViscosityLevel.low;
	public ROI beam_location = new ROI();
	public ROI capillary_location = new ROI();
	public boolean beam_shape_ellipse = false;
	public boolean enable_spectrometer = false;
	public boolean enable_alidum = true;
	public boolean enable_barcode = true;
	public boolean allow_critical_alarms = false;
	public boolean enable_interlock = false;
}
