package org.renveno.dev;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.renveno.ctrl.ReadMode;
import org.renveno.dev.misc.OceanOpticsSpectrometer;

/**
 * The network spectrometer at 127.0.0.1 through the OmniDriver stand-in.
 */
public class SpectrometerTest {

    @Test
    public void theLampSpectrumFollowsIntegrationTimeWhileTheStrobeIsOn() throws Exception {
        OceanOpticsSpectrometer spectro = new OceanOpticsSpectrometer("Spectro", "127.0.0.1");
        spectro.initialize();
        try {
            double[] wavelengths = spectro.getWavelenghts();
            assertEquals(wavelengths.length, spectro.getSpectrum(ReadMode.DEVICE).length);
            assertTrue(wavelengths[0] < 280 && wavelengths[wavelengths.length - 1] > 280);
            double dark = spectro.getIntensity(280, ReadMode.DEVICE);
            spectro.setStrobeEnabled(true);
            assertTrue(spectro.isStrobeEnabled());
            spectro.setIntegrationTime(10);
            assertEquals(10, spectro.getIntegrationTime());
            double dim = spectro.getIntensity(280, ReadMode.DEVICE);
            spectro.setIntegrationTime(40);
            double bright = spectro.getIntensity(280, ReadMode.DEVICE);
            assertEquals(4.0, (bright - dark) / (dim - dark), 0.5);
            spectro.setScansToAverage(3);
            assertEquals(3, spectro.getScansToAverage());
            spectro.setStrobeEnabled(false);
            assertFalse(spectro.isStrobeEnabled());
            assertTrue(spectro.getIntensity(280, ReadMode.DEVICE) < dim / 2);
            spectro.setExternalTriggerMode(OceanOpticsSpectrometer.TRIGGER_MODE_HARDWARE);
            assertEquals(OceanOpticsSpectrometer.TRIGGER_MODE_HARDWARE, spectro.getExternalTriggerMode());
            spectro.setInternalTriggerRate(5);
        } finally {
            spectro.dispose();
        }
    }
}
