/*
 * Stand-in for the Ocean Optics OmniDriver spectrometer library (not served): one spectrometer,
 * reached as a USB device or at a network address of this machine, where it also listens for
 * the 17-byte trigger packets on TCP port 7654. Its spectrum (2048 points, 200 to 850 nm) is a
 * lamp spectrum (while the strobe lamp is enabled or toggled by each scan) plus dark counts and
 * noise; the counts follow the integration time, averaging
 * scans lowers the noise, the boxcar width smooths it, and counts saturate at 65535.
 */
package com.oceanoptics.omnidriver.api.wrapper;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Random;

import com.oceanoptics.omnidriver.features.continuousstrobe.ContinuousStrobe;
import com.oceanoptics.omnidriver.features.singlestrobe.SingleStrobe;

/**
 * Simulates one spectrometer at index 0: every index check needs the open flag, getSpectrum reads
 * the integration, averaging, boxcar and strobe fields, and one daemon thread stores trigger
 * packets in the static fields.
 */
public class Wrapper {

    private static final int PIXELS = 2048, PACKET_PORT = 7654;
    private static ServerSocket packetListener = null;
    /** What the last trigger packets set: internal trigger, trigger and strobe rate counts. */
    static volatile boolean internalTrigger = false;
    static volatile int triggerRateCounts = 0, strobeRateCounts = 0;

    private boolean open = false;
    private int integrationTime = 100000, scansToAverage = 1, boxcarWidth = 0, strobe = 0, triggerMode = 0;
    private boolean autoToggleStrobe = false;
    private final ContinuousStrobe continuousStrobe = new ContinuousStrobe();
    private final SingleStrobe singleStrobe = new SingleStrobe();
    private final Random random = new Random();

    /** @return 0, or -1 when no spectrometer answers at the address */
    public int openNetworkSpectrometer(String address) {
        try {
            // Only loopback addresses open here, where OmniDriver reaches the spectrometer at any
            // address.
            if (!InetAddress.getByName(address).isLoopbackAddress()) return -1;
            startPacketListener();
            open = true;
            return 0;
        } catch (Exception ex) {
            return -1;
        }
    }

    public int openAllSpectrometers() {
        open = true;
        // Reports one spectrometer without looking for any, whereas OmniDriver returns the number
        // it found.
        return 1;
    }

    public void closeAllSpectrometers() {
        open = false;
    }

    private static synchronized void startPacketListener() throws Exception {
        if (packetListener != null) return;
        packetListener = new ServerSocket(PACKET_PORT, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread("Spectrometer stand-in packets") {
            public void run() {
                while (true) {
                    try (Socket s = packetListener.accept(); InputStream in = s.getInputStream()) {
                        byte[] p = in.readNBytes(17);
                        if (p.length < 6 || (p[0] & 0xFF) != 0xC7) continue;
                        int counts = ((p[2] & 0xFF) << 24) | ((p[3] & 0xFF) << 16) | ((p[4] & 0xFF) << 8) | (p[5] & 0xFF);
                        if (p[1] == 0x61) internalTrigger = true;
                        else if (p[1] == 0x62) triggerRateCounts = counts;
                        else if (p[1] == 0x66) strobeRateCounts = counts;
                    } catch (Exception ex) {
                    }
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    private void check(int index) {
        if (!open || index != 0) throw new IllegalStateException("No spectrometer " + index);
    }

    public double[] getWavelengths(int index) {
        check(index);
        double[] ret = new double[PIXELS];
        for (int i = 0; i < PIXELS; i++) ret[i] = 200 + 650.0 * i / (PIXELS - 1);
        return ret;
    }

    /**
     * Returns at once, not after the integration time or an external trigger as in OmniDriver; the
     * trigger mode is never read.
     */
    public double[] getSpectrum(int index) {
        double[] wl = getWavelengths(index), raw = new double[PIXELS];
        for (int i = 0; i < PIXELS; i++) {
            double lamp = strobe == 0 && !autoToggleStrobe ? 0 : Math.exp(-Math.pow((wl[i] - 520) / 180, 2)) + 0.6 * Math.exp(-Math.pow((wl[i] - 280) / 40, 2));
            double noise = 0;
            for (int s = 0; s < scansToAverage; s++) noise += random.nextGaussian() * 20;
            raw[i] = 100 + lamp * 300 * integrationTime / 1000.0 + noise / scansToAverage;
        }
        double[] ret = new double[PIXELS];
        for (int i = 0; i < PIXELS; i++) {
            double sum = 0;
            int n = 0;
            for (int j = Math.max(0, i - boxcarWidth); j <= Math.min(PIXELS - 1, i + boxcarWidth); j++, n++) sum += raw[j];
            ret[i] = Math.max(0, Math.min(65535, sum / n));
        }
        return ret;
    }

    /** In microseconds. */
    public int getIntegrationTime(int index) { check(index); return integrationTime; }
    public void setIntegrationTime(int index, int us) { check(index); integrationTime = us; }
    public int getScansToAverage(int index) { check(index); return scansToAverage; }
    public void setScansToAverage(int index, int n) { check(index); scansToAverage = Math.max(1, n); }
    public int getBoxcarWidth(int index) { check(index); return boxcarWidth; }
    public void setBoxcarWidth(int index, int n) { check(index); boxcarWidth = Math.max(0, n); }
    /**
     * Does nothing beyond the index check, since no acquisition runs here to be stopped.
     */
    public void stopAveraging(int index) { check(index); }
    public void setAutoToggleStrobeLampEnable(int index, boolean enable) { check(index); autoToggleStrobe = enable; }
    public void setStrobeEnable(int index, int enable) { check(index); strobe = enable; }
    public int getStrobeEnable(int index) { check(index); return strobe; }
    public boolean isFeatureSupportedContinuousStrobe(int index) { return open && index == 0; }
    public ContinuousStrobe getFeatureControllerContinuousStrobe(int index) { check(index); return continuousStrobe; }
    public boolean isFeatureSupportedSingleStrobe(int index) { return open && index == 0; }
    public SingleStrobe getFeatureControllerSingleStrobe(int index) { check(index); return singleStrobe; }
    public int getExternalTriggerMode(int index) { check(index); return triggerMode; }
    public void setExternalTriggerMode(int index, int mode) { check(index); triggerMode = mode; }
}
