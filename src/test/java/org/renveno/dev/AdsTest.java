package org.renveno.dev;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.renveno.ctrl.ReadMode;
import org.renveno.ctrl.State;
import org.renveno.dev.ads.adsDev;
import org.renveno.dev.ads.adsIO;
import org.renveno.dev.ads.adsIndex;
import org.renveno.dev.ads.ncMotor;

/**
 * The ADS drivers as the program builds them (PLC, IO and NC devices on the local NetId), against
 * the in-process TwinCAT stand-in.
 */
public class AdsTest {

    /**
     * initialize is called before returning, so each caller gets a ready device and must dispose
     * it.
     */
    static adsDev connect(String name, int port) throws Exception {
        adsDev dev = new adsDev(name, "", port);
        dev.initialize();
        return dev;
    }

    @Test
    public void plcReadsWritesBySymbolAndOffsetKeepsItsStateAndNotifies() throws Exception {
        adsDev plc = connect("PLC", adsDev.PORT_PLC_1);
        try {
            adsIndex light = new adsIndex(".MAIN.LIGHT_LEVEL");
            plc.writeShort(light, (short) 1234);
            assertEquals(1234, plc.readShort(light));
            assertEquals(1234, plc.readShort(new adsIndex(0xF021, 0xC8)));
            adsIndex word = new adsIndex(0xF021, 0x300);
            plc.writeDouble(word, 2.5);
            assertEquals(2.5, plc.readDouble(word), 1e-12);

            ArrayBlockingQueue<Integer> changes = new ArrayBlockingQueue<Integer>(10);
            // The callback queues each reported value, and the poll below waits up to five seconds
            // for the write of 7 to be reported.
            Object handle = plc.addNotification(new adsIndex(0xF021, 0x400), 2, 1, 1, (index, count, data, time) -> changes.add(data));
            plc.writeShort(new adsIndex(0xF021, 0x400), (short) 7);
            assertEquals(7, changes.poll(5, TimeUnit.SECONDS).intValue());
            plc.removeNotification(handle);

            // After the stop and the restart the device still answers, and an unknown symbol fails
            // with a message that names it.
            plc.stopPLC();
            assertEquals(State.STOPPED, plc.getAdsState());
            plc.startPLC();
            assertEquals(State.RUNNING, plc.getAdsState());
            Exception unknown = assertThrows(org.renveno.ctrl.Device.DeviceException.class, () -> plc.read(new adsIndex(".MAIN.NOT_THERE")));
            assertTrue(unknown.getMessage().contains(".MAIN.NOT_THERE"), unknown.getMessage());
        } finally {
            plc.dispose();
        }
    }

    @Test
    public void ioChannelsReadAndWriteThroughTheDevice() throws Exception {
        adsDev io = connect("IO", adsDev.PORT_IO);
        try {
            adsIO.adsDI cover = new adsIO.adsDI("Cover State", io, new adsIndex(0x14005, 0x1A7));
            cover.initialize();
            assertTrue(cover.read(ReadMode.DEVICE));
            adsIO.adsDO valve = new adsIO.adsDO("Dry Valve", io, new adsIndex(0x13005, 0x112));
            valve.initialize();
            valve.write(true);
            assertTrue(valve.read(ReadMode.DEVICE));
            adsIO.adsAI water = new adsIO.adsAI("Water Level", io, new adsIndex(0xF030, 0x23C), 2);
            water.initialize();
            assertEquals(50, water.read(ReadMode.DEVICE));
            // This output uses the same offset as the light symbol above, so reading a short there
            // through the IO device shows the written 300.
            adsIO.adsAO light = new adsIO.adsAO("Light", io, new adsIndex(0xF021, 0xC8), 2);
            light.initialize();
            light.write(300);
            assertEquals(300, io.readShort(new adsIndex(0xF021, 0xC8)));
            // 70000 does not fit in a two-byte value, since it exceeds 65535, so the write must
            // throw.
            assertThrows(Exception.class, () -> light.write(70000));
        } finally {
            io.dispose();
        }
    }

    @Test
    public void ncAxisReferencesMovesAndStops() throws Exception {
        adsDev nc = connect("NC", adsDev.PORT_NC);
        try {
            ncMotor axis = new ncMotor("Table X", nc, 1);
            axis.initialize();
            // Referencing, given up to 20 s, leaves the axis at zero.
            axis.reference(20000);
            assertEquals(0.0, axis.getPosition(ReadMode.DEVICE), 1e-6);
            axis.setSpeed(10);
            axis.move(5.0);
            axis.waitReady(20000);
            assertEquals(5.0, axis.getPosition(ReadMode.DEVICE), 1e-6);
            // With false the move returns at once, so the stop after 300 ms must catch the axis
            // between 5 and 50, and a second read 300 ms later shows it has stayed put.
            axis.move(50.0, false);
            Thread.sleep(300);
            axis.stop();
            double stopped = axis.getPosition(ReadMode.DEVICE);
            assertTrue(stopped > 5.0 && stopped < 50.0, "stopped at " + stopped);
            Thread.sleep(300);
            assertEquals(stopped, axis.getPosition(ReadMode.DEVICE), 1e-6);
        } finally {
            nc.dispose();
        }
    }
}
