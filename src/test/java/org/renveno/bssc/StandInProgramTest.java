package org.renveno.bssc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.renveno.ctrl.ReadMode;
import org.renveno.ctrl.State;
import org.renveno.data.SerializationXML;
import org.renveno.dev.namur.SerialThermostat;

import standin.SerialDevices;

/**
 * The program out of simulation: its thermostats and Tecan bus on the serial stand-ins, its PLC and
 * NC axes on the TwinCAT stand-in, its focus and light on the Modbus stand-in, its spectrometer on
 * the OmniDriver stand-in. It resets at start, initialises the hardware on request and runs a fill
 * with a spectrometer reading through them.
 */
public class StandInProgramTest {

    @TempDir
    static Path dir;
    static SerialDevices devices;
    static standin.ModbusDevices modbus;
    static scControl ctr;

    @BeforeAll
    static void start() throws Exception {
        scConfig cfg = new scConfig();
        cfg.simulation = false;
        cfg.spetrometer_address = "127.0.0.1";
        cfg.modbus.enabled = true;
        startOnStandIns(dir.toString(), cfg);
        for (int i = 0; i < 600 && ctr.getState() != State.READY; i++) Thread.sleep(100);
        assertEquals(State.READY, ctr.getState(), ctr.getStatus());
    }

    /** Starts the serial and Modbus stand-ins and the program on them, with cfg's model and settings. */
    static void startOnStandIns(String folder, scConfig cfg) throws Exception {
        // The program polls stdin on its timer; surefire's own reader holds the test JVM's stdin,
        // which stalls each poll (and the sensor polling with it) for seconds.
        System.setIn(new java.io.ByteArrayInputStream(new byte[0]));
        devices = new SerialDevices(folder);
        int modbusPort = ProgramTest.freePort();
        modbus = new standin.ModbusDevices(modbusPort, null);
        new File("config").mkdirs();
        cfg.udpport = ProgramTest.freePort();
        cfg.ds.type = org.renveno.protocol.ServerManager.ServerType.Exporter;
        cfg.ds.exporter_port = ProgramTest.freePort();
        cfg.serial.tecan_portname = devices.port("tecan");
        cfg.serial.julabo_seu_portname = devices.port("thermostat-exposure");
        cfg.serial.julabo_sample_portname = devices.port("thermostat-storage");
        cfg.serial.barcode_reader_portname = devices.port("barcode");
        cfg.modbus.ip = "127.0.0.1:" + modbusPort;
        SerializationXML.writeToFile(cfg, "config/config.xml");
        ctr = scControl.createInstance(null, new String[0]);
        ctr.initialize();
    }

    @AfterAll
    static void stop() {
        scControl.disposeInstance();
        devices.close();
        modbus.close();
    }

    @Test
    public void thermostatsAndSyringeAnswerThroughTheirLines() throws Exception {
        SerialThermostat storage = ctr.getStorageTemperatureThermostat();
        assertEquals(20.0, storage.getBathTemperature(ReadMode.DEVICE), 0.5);
        ctr.setThermostatTemperature("Storage Temperature", 8.0);
        assertEquals(8.0, storage.getTemperatureSetpoint(ReadMode.DEVICE), 1e-9);
        assertEquals(0, ctr.getSyringePosition("Syringe", ReadMode.DEVICE));
        org.renveno.net.ExporterClient client = new org.renveno.net.ExporterClient("127.0.0.1",
                ctr.getConfig().ds.exporter_port, org.renveno.net.TransportProtocol.STREAM, 1, 60000);
        // Out of simulation the hardware is initialised on request (or when 24 V returns).
        client.execute("init");
        for (int i = 0; i < 1200 && ctr.isTaskRunning(ctr.getLastTaskID()); i++) Thread.sleep(100);
        assertEquals("Hardware initialized", ctr.getTaskOutputStr(ctr.getLastTaskID()).trim());
        client.execute("setSpectrometerEnabled", new Object[]{true});
        int measure = Integer.parseInt(client.execute("measureConcentration", new Object[]{1, 1, 2}));
        for (int i = 0; i < 1200 && ctr.isTaskRunning(measure); i++) Thread.sleep(100);
        assertTrue(ctr.getTaskOutputStr(measure).matches("(?s)Absorbance of well 1-1-2: -?\\d+\\.\\d{3}\\s*"), ctr.getTaskOutputStr(measure));
        int id = Integer.parseInt(client.execute("fill", new Object[]{1, 1, 1, 20.0, 0.0, true}));
        client.dispose();
        for (int i = 0; i < 1200 && ctr.isTaskRunning(id); i++) Thread.sleep(100);
        assertTrue(ctr.getTaskOutputStr(id).matches("(?s)Filled 20.0 ul from well 1-1-1, absorbance -?\\d+\\.\\d{3}\\s*"), ctr.getTaskOutputStr(id));
        assertTrue(ctr.getSyringePosition("Syringe", ReadMode.DEVICE) > 0);
    }

    @Test
    public void focusMotorAndLightGoThroughTheModbusCoupler() throws Exception {
        net.wimpi.modbus.procimg.Register light = modbus.image.getRegister(0x4400 + ctr.getConfig().modbus.reg_light_output);
        light.setValue(0);
        ctr.setLightLevel(ctr, 0);
        // light off is the top of the dimmer's inverted scale
        assertEquals(32767, light.getValue());
        // the focus positions come from the calibration of the instrument
        ctr.setConfigEntry("Sample Path", scDevSamplePath.CFG_FOCUS_FAR, 1200.0);
        ctr.setConfigEntry("Focus", "Default Speed", 2000.0);
        ctr.setMotorSpeed("Focus", 2000.0);
        int before = modbus.image.getInputRegister(0x4000).getValue();
        ctr.setFocusPosition(ctr, scDevSamplePath.FocusPosition.far, true);
        assertEquals(scDevSamplePath.FocusPosition.far, ctr.getCurrentFocusPosition());
        assertNotEquals(before, modbus.image.getInputRegister(0x4000).getValue());
        assertEquals(1200.0, ctr.getFocusMotor().getPosition(ReadMode.DEVICE), 1.0);
    }

    @Test
    public void tableAxisMovesOnTheNcStandIn() throws Exception {
        ctr.setMotorSpeed("Table X", 50.0);
        ctr.moveMotor("Table X", 12.5);
        assertEquals(12.5, ctr.getMotorPosition("Table X", ReadMode.DEVICE), 0.01);
        assertTrue(ctr.getMotorStatus("Table X").in_position);
    }
}
