/*
 * Part of a stand-in for the Ocean Optics OmniDriver spectrometer library (not served): see
 * Wrapper.
 */
package com.oceanoptics.omnidriver.features.continuousstrobe;

public class ContinuousStrobe {
    int delay;

    /** The strobe period, in microseconds. */
    public void setContinuousStrobeDelay(int delay) { this.delay = delay; }
}
