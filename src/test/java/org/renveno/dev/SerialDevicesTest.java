package org.renveno.dev;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.renveno.ctrl.Device;
import org.renveno.ctrl.ReadMode;
import org.renveno.ctrl.SerialPortDevice;
import org.renveno.ctrl.SerialReader;
import org.renveno.dev.misc.AmplitudeLaser;
import org.renveno.dev.misc.DG4;
import org.renveno.dev.namur.Huber125w;
import org.renveno.dev.namur.JulaboCF31;
import org.renveno.dev.namur.SerialThermostat;
import org.renveno.dev.tecan.TecanMembranePump;
import org.renveno.dev.tecan.TecanPeristalticPump;
import org.renveno.dev.tecan.TecanSyringe;
import org.renveno.dev.tecan.TecanValve;

import standin.BarcodeReaderStandIn;
import standin.SerialDevices;

/**
 * The serial drivers against the stand-in devices on pseudo-terminal lines (socat).
 */
public class SerialDevicesTest {

    @TempDir
    static Path dir;
    static SerialDevices devices;

    @BeforeAll
    static void start() throws Exception {
        devices = new SerialDevices(dir.toString());
    }

    @AfterAll
    static void stop() {
        devices.close();
    }

    @Test
    public void tecanSyringeValveAndPumpsFollowTheirCommands() throws Exception {
        SerialPortDevice port = new SerialPortDevice("Tecan Serial", devices.port("tecan"), 38400);
        port.initialize();
        TecanSyringe syringe = new TecanSyringe("Syringe", port, 1);
        syringe.initialize();
        syringe.sendInit();
        syringe.waitReady(10000);
        assertTrue(syringe.isMicrostep());
        assertTrue(syringe.readMicrostep());
        syringe.setSpeed(3000);
        assertEquals(3000, syringe.getSpeed());
        syringe.moveAbs(2400);
        assertTrue(syringe.isBusy());
        syringe.waitReady(10000);
        assertEquals(2400, syringe.getPosition());
        syringe.push(100, 0);
        syringe.waitReady(10000);
        assertEquals(2400 + syringe.convertVolumeToSteps(100), syringe.getPosition());
        Device.DeviceException ex = assertThrows(Device.DeviceException.class, () -> syringe.moveAbs(30000));
        assertNotNull(ex.getMessage());

        TecanValve valve = new TecanValve("Cleaning Valve", port, 3);
        valve.setPosition(TecanValve.Position.output);
        assertEquals(TecanValve.Position.output, valve.getPosition());

        TecanMembranePump membrane = new TecanMembranePump("Membrane Pump", syringe, 2, true);
        membrane.write(true);
        assertFalse(syringe.getAuxiliaryOutput(2));
        assertTrue(membrane.read(ReadMode.DEVICE));

        TecanPeristalticPump pump = new TecanPeristalticPump("Peristaltic Water Pump", port, 2);
        pump.sendInit();
        pump.setSpeed(500);
        assertEquals(500, pump.getSpeed(ReadMode.DEVICE));
        pump.write(true);
        assertTrue(pump.isBusy());
        pump.write(false);
        assertFalse(pump.isBusy());
        port.dispose();
    }

    void thermostatFollowsItsSetpoint(SerialThermostat thermostat) throws Exception {
        thermostat.initialize();
        thermostat.setTemperature(30.0);
        assertEquals(30.0, thermostat.getTemperatureSetpoint(ReadMode.DEVICE), 1e-9);
        thermostat.setCirculatorState(true);
        assertTrue(thermostat.getCirculatorState(ReadMode.DEVICE));
        double start = thermostat.getBathTemperature(ReadMode.DEVICE);
        Thread.sleep(1500);
        double later = thermostat.getBathTemperature(ReadMode.DEVICE);
        assertTrue(later > start && later < 30.0, start + " -> " + later);
        assertEquals(later + 0.3, thermostat.getExternalTemperature(ReadMode.DEVICE), 0.2);
        thermostat.getStatus(ReadMode.DEVICE);
        assertEquals(3, thermostat.getStatusId());
        assertEquals("Remote start", thermostat.getStatusDesc());
        thermostat.setCirculatorState(false);
        assertFalse(thermostat.getCirculatorState(ReadMode.DEVICE));
        thermostat.dispose();
    }

    @Test
    public void julaboThermostat() throws Exception {
        JulaboCF31 julabo = new JulaboCF31("Exposure Temperature", devices.port("thermostat-exposure"), 19200, 7, 1, 0);
        thermostatFollowsItsSetpoint(julabo);
        assertEquals("Value too large", julabo.getStatusDesc(-11));
    }

    @Test
    public void huberThermostatAndPumpSpeed() throws Exception {
        Huber125w huber = new Huber125w("Storage Temperature", devices.port("huber"));
        huber.initialize();
        huber.setPumpSpeed(4);
        assertEquals(4, huber.getPumpSpeed());
        thermostatFollowsItsSetpoint(huber);
    }

    @Test
    public void barcodeReaderDeliversTheScannedCode() throws Exception {
        ArrayBlockingQueue<String> codes = new ArrayBlockingQueue<String>(4);
        SerialReader reader = new SerialReader("Barcode Reader", devices.port("barcode"));
        reader.addListener(codes::add);
        reader.initialize();
        ((BarcodeReaderStandIn) devices.devices.get("barcode")).scan("PLATE-0042");
        assertEquals("PLATE-0042", codes.poll(5, TimeUnit.SECONDS));
        reader.dispose();
    }

    @Test
    public void dg4RecordsReachTheListenerAndSetpointsAreConfirmed() throws Exception {
        ArrayBlockingQueue<double[]> records = new ArrayBlockingQueue<double[]>(100);
        DG4 dg4 = new DG4(devices.port("dg4"), 9600, 3000, new DG4.DG4Listener() {
            public void onDG4PolledData(double temp_sp, double temp, double rh_sp, double rh, double rt) {
                records.offer(new double[]{temp_sp, temp, rh_sp, rh, rt});
            }
            public void onDG4OnlineChanged(boolean online) {
            }
        });
        dg4.initialize();
        assertNotNull(records.poll(5, TimeUnit.SECONDS));
        dg4.setRH(42.5, 3);
        dg4.setDewPointTemp(12.25, 3);
        records.clear();
        double[] record = records.poll(5, TimeUnit.SECONDS);
        assertEquals(12.25, record[0], 1e-9);
        assertEquals(42.5, record[2], 1e-9);
        dg4.dispose();
    }

    @Test
    public void amplitudeLaserEchoesAndReportsStatusAndValues() throws Exception {
        AmplitudeLaser laser = new AmplitudeLaser("Laser", devices.port("laser"));
        laser.initialize();
        assertEquals("hello", laser.echo("hello"));
        assertEquals("2.03", laser.readVersion());
        assertEquals(650.0, laser.readOscCurrent(), 1e-9);
        laser.setFrequencyMod2(500);
        assertEquals(500.0, laser.readFrequencyMod2(), 1e-9);
        laser.dispose();
    }
}
