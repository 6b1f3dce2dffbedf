/*
 * Part of a stand-in for the Ocean Optics OmniDriver spectrometer library (not served): see
 * Wrapper.
 */
package com.oceanoptics.omnidriver.features.singlestrobe;

public class SingleStrobe {
    int high, low;

    /** Delays from the trigger to the strobe going on and off, in microseconds. */
    public void setSingleStrobeHigh(int delay) { high = delay; }
    public void setSingleStrobeLow(int delay) { low = delay; }
}
