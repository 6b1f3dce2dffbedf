package org.renveno.dev;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramSocket;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.renveno.ctrl.ReadMode;
import org.renveno.dev.iai.IAIDev;
import org.renveno.dev.iai.IAIMotor;
import org.renveno.dev.modbus.mbDev;
import org.renveno.dev.modbus.mbDevBeckhoff;
import org.renveno.dev.modbus.mbDevUDP;
import org.renveno.dev.modbus.mbIO;
import org.renveno.dev.modbus.mbMotor;

import net.wimpi.modbus.procimg.SimpleDigitalIn;
import standin.ModbusDevices;

/**
 * The Modbus drivers against jamod's own slave (TCP and UDP on 127.0.0.1) and the IAI controller
 * stand-in on a serial line (RTU).
 */
public class ModbusTest {

    @TempDir
    static Path dir;
    static ModbusDevices slave;
    static String address;

    @BeforeAll
    static void start() throws Exception {
        int port;
        try (DatagramSocket s = new DatagramSocket(0)) { port = s.getLocalPort(); }
        slave = new ModbusDevices(port, dir.toString());
        address = "127.0.0.1:" + port;
    }

    @AfterAll
    static void stop() {
        slave.close();
    }

    @Test
    public void tcpFunctionsAndChannelsOfABeckhoffCoupler() throws Exception {
        mbDevBeckhoff dev = new mbDevBeckhoff("Beckhoff BC9120", address);
        dev.initialize();
        try {
            dev.writeCoil_FC5(3, true);
            dev.writeMultipleCoils_FC15(4, new boolean[]{true, false, true});
            assertArrayEquals(new boolean[]{true, true, false, true}, dev.readCoils_FC1(3, 4));
            slave.image.setDigitalIn(2, new SimpleDigitalIn(true));
            assertArrayEquals(new boolean[]{false, false, true}, dev.readInputDiscretes_FC2(0, 3));
            dev.writeSingleRegister_FC6(0x4410, 1234);
            dev.writeMultipleRegisters_FC16(0x4411, new int[]{5, 6});
            assertArrayEquals(new int[]{1234, 5, 6}, dev.readMultipleRegisters_FC3(0x4410, 3));

            mbIO.mbDO output = new mbIO.mbDO("Valve", dev, 7);
            output.write(true);
            assertTrue(output.read(ReadMode.DEVICE));
            mbIO.mbMem light = new mbIO.mbMem("Light", dev, 6);
            light.write(321);
            assertEquals(321, light.read(ReadMode.DEVICE));
            assertEquals(321, slave.image.getRegister(0x4406).getValue());

            mbMotor focus = new mbMotor("Coupler Focus", dev, 0, 0);
            focus.setConfigPersisted(false);
            focus.initialize();
            focus.setConfigEntry(org.renveno.ctrl.Motor.CFG_DEFAULT_SPEED, 2000.0);
            focus.reference();
            focus.waitReady(10000);
            focus.move(2500);
            focus.waitReady(10000);
            assertEquals(2500, focus.getPosition(ReadMode.DEVICE), 1e-9);
            assertTrue(focus.getStatus(ReadMode.DEVICE).referenced);
        } finally {
            dev.dispose();
        }
    }

    @Test
    public void udpReadsInputRegistersAndWritesMemory() throws Exception {
        mbDev dev = new mbDevUDP("UDP coupler", address) {
        };
        dev.initialize();
        try {
            dev.writeSingleRegister_FC6(0x4420, 77);
            assertEquals(77, dev.readMultipleRegisters_FC3(0x4420, 1)[0]);
            assertEquals(3, dev.readInputRegisters_FC4(0x4000, 3).length);
        } finally {
            dev.dispose();
        }
    }

    @Test
    public void iaiActuatorOverSerialRtu() throws Exception {
        IAIDev serial = new IAIDev("IAI", dir.resolve("iai").toString());
        IAIMotor motor = new IAIMotor("Motor 1", serial, 1);
        motor.setConfigPersisted(false);
        try {
            serial.initialize();
            motor.initialize();
            motor.setConfigEntry("Unit Ratio", 100.0);
            motor.setConfigEntry("Max Position", 210.0);
            motor.setSpeed(20.0);
            motor.move(1.5);
            motor.waitReady(10000);
            assertEquals(1.5, motor.getPosition(ReadMode.DEVICE), 0.01);
            assertFalse(motor.getStatus(ReadMode.DEVICE).open_loop);
        } finally {
            serial.dispose();
        }
    }
}
