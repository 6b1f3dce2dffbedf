/*
 * Tests device-control parts one at a time over dummy motors, simulated Modbus IO or lambdas, and
 * each test builds its own parts. Each part whose entries a test writes has
 * setConfigPersisted(false) called first, before those entries are set. The interlock and the
 * regulated variable stay active after setup, so they are disposed in finally blocks. The last two
 * tests cover alarm logging into a temp folder and timespan formatting under another default time
 * zone, which is restored afterwards.
 */
package org.renveno.ctrl;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.TimeZone;

import javax.swing.JTable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.renveno.BaseException;
import org.renveno.data.DataTools;
import org.renveno.dev.modbus.mbDevBeckhoff;
import org.renveno.dev.modbus.mbIO;

/**
 * Device-control parts over dummy motors and simulated IO: named positions of a motor group, a
 * zoom, an actuator, an interlock, a scan, and a variable regulated by its PID.
 */
public class ControlPartsTest {

    /**
     * Returns the dummy motor already initialized, because the tests move it or read its position
     * right away.
     */
    static Motor dummy(String name) throws Exception {
        Motor motor = new Motor.DummyMotor(name);
        motor.initialize();
        return motor;
    }

    @Test
    public void motorGroupMovesToItsNamedPositions() throws Exception {
        // The entry keys below join a position name and a motor name, such as "Load X" for motor X
        // at position Load.
        MotorGroup table = new MotorGroup("Table", new Motor[]{dummy("X"), dummy("Y")}, new String[]{"Load", "Park"});
        table.setConfigPersisted(false);
        table.setConfigEntry("Load X", 10.0);
        table.setConfigEntry("Load Y", -4.0);
        table.setConfigEntry("Park X", 0.0);
        table.setConfigEntry("Park Y", 0.0);
        // With true passed, the DEVICE read that follows expects the target already reached.
        table.setPosition("Load", true);
        assertArrayEquals(new double[]{10, -4}, table.getMotorPositions(ReadMode.DEVICE), 1e-9);
        // The position name is found from the motor positions, here (10, -4) matching the Load
        // entries.
        assertEquals("Load", table.getPositionStr(ReadMode.DEVICE));
        table.setPosition("Park", true);
        assertTrue(table.isInPosition("Park", ReadMode.DEVICE));
    }

    @Test
    public void zoomLevelMovesItsMotorAndSetsItsLight() throws Exception {
        double[] light = {0};
        // The lambda records each light level the zoom hands to its light setter; with 3 passed,
        // level 2 is accepted and level 4 is refused.
        Zoom zoom = new Zoom("Zoom", dummy("Zoom motor"), level -> light[0] = level, 3);
        zoom.setConfigPersisted(false);
        zoom.initialize();
        // A freshly initialized zoom reports level 1.
        assertEquals(1, zoom.getZoomLevel());
        zoom.setConfigEntry(Zoom.CFG_MOTOR_POSITION(2), 20.0);
        zoom.setConfigEntry(Zoom.CFG_LIGHT_LEVEL(2), 0.7);
        // Level 2 moves the motor to its configured 20 and passes 0.7 to the light lambda.
        zoom.setZoomLevel(2);
        assertEquals(20, zoom.getZoomMotor().getPosition(ReadMode.DEVICE), 1e-9);
        assertEquals(0.7, light[0], 1e-9);
        assertThrows(BaseException.class, () -> zoom.setZoomLevel(4));
    }

    @Test
    public void actuatorWaitsForItsInputToFollowTheOutput() throws Exception {
        // Set to simulated before IO is built on it, so the test needs no coupler answering at
        // that address.
        mbDevBeckhoff coupler = new mbDevBeckhoff("Coupler", "127.0.0.1");
        coupler.setSimulated(true);
        // Output and input both use channel 0 of the same coupler.
        Actuator shutter = new Actuator("Shutter", new mbIO.mbDO("Out", coupler, 0), new mbIO.mbDI("Open", coupler, 0));
        shutter.setConfigPersisted(false);
        shutter.setSimulated(true);
        shutter.initialize();
        // The wait flag is true, so the next assertions expect the input to be detected active and
        // the state to be ON.
        shutter.setActive(true, true);
        assertTrue(shutter.isDetectedActive(ReadMode.DEVICE));
        assertEquals(State.ON, shutter.getState());
        // Without waiting the actuator is left MOVING, and while it moves isActivated throws a
        // StateException instead of answering.
        shutter.setActive(false, false);
        assertEquals(State.MOVING, shutter.getState());
        assertThrows(State.StateException.class, () -> shutter.isActivated(ReadMode.DEVICE));
    }

    /** A guard that keeps a motor out of the region above 50. */
    static class Ceiling extends Interlock {
        /**
         * The single guarded motor sits at index 0 of both the device array and the position
         * array.
         */
        Ceiling(Motor motor) throws BaseException { super("Ceiling", new Device[]{motor}); }
        public void initialize() { }
        /**
         * Valid up to 50 inclusive: 50 is allowed, 50.1 is refused.
         */
        protected boolean isPositionValid(Device[] devices, double[] positions) { return positions[0] <= 50; }
        /**
         * Clears the interlock by moving the motor back to 0, under the ceiling.
         */
        protected void doSafeClearInterlock() throws BaseException { ((Motor) getDevices()[0]).move(0); }
    }

    @Test
    public void interlockRefusesAMoveThroughForbiddenPositions() throws Exception {
        Motor z = dummy("Z");
        Ceiling ceiling = new Ceiling(z);
        // Activated before any move: the move to 40 passes the check and the move to 60 is
        // refused.
        ceiling.setActive(true);
        try {
            z.move(40);
            assertThrows(BaseException.class, () -> z.move(60));
            // The refused move leaves the motor where the allowed move put it.
            assertEquals(40, z.getPosition(ReadMode.DEVICE), 1e-9);
        } finally {
            ceiling.dispose();
        }
    }

    @Test
    public void scanRecordsTheReadablesAtEachStep() throws Exception {
        Motor x = dummy("Scan X");
        Readable square = mode -> Math.pow(x.getPosition(ReadMode.DEVICE), 2);
        // From 0 to 4 in 4 steps gives positions 0, 1, 2, 3 and 4, so there are five rows: row 3
        // holds position 3, and row 4 reads 4 squared, 16.
        double[][] data = Scan.doScan(x, 0, 4, 4, 0, new Readable[]{square});
        assertEquals(5, data.length);
        assertEquals(3, data[3][Scan.INDEX_SCANNABLE], 1e-9);
        assertEquals(16, data[4][Scan.INDEX_FIRST_READABLE], 1e-9);
    }

    @Test
    public void pidBringsTheProcessToItsSetpoint() throws Exception {
        // a heater: the temperature approaches the power times two
        double[] power = {0}, temperature = {20};
        ReadWritable heater = new ReadWritable() {
            public void setValue(double value) { power[0] = value; }
            public double getValue(ReadMode mode) { return power[0]; }
        };
        // Each read moves the temperature 20% of the way toward twice the power: from 20 with
        // power 30 the next read gives 20 + (60 - 20) * 0.2 = 28, so holding 60 needs a power near
        // 30, below the caps of 100.
        Readable sensor = mode -> temperature[0] += (2 * power[0] - temperature[0]) * 0.2;
        ControlledVariable oven = new ControlledVariable("Oven", heater, sensor);
        oven.setConfigPersisted(false);
        oven.setConfigEntry(ControlledVariable.CFG_PID_P, 0.5);
        oven.setConfigEntry(ControlledVariable.CFG_PID_I, 0.5);
        oven.setConfigEntry(ControlledVariable.CFG_PID_SAMPLING, 0.02);
        oven.setConfigEntry(ControlledVariable.CFG_MV_MAX_VALUE, 100.0);
        oven.setConfigEntry(ControlledVariable.CFG_PID_MAX_OUTPUT, 100.0);
        oven.initialize();
        oven.setSetpoint(60);
        oven.start();
        try {
            // Polls up to 200 times at 50 ms, about 10 s, for the temperature to come within 1 of
            // 60.
            for (int i = 0; i < 200 && Math.abs(temperature[0] - 60) > 1; i++) Thread.sleep(50);
            assertEquals(60, temperature[0], 1);
        } finally {
            // Disposed in finally so the running regulator stops even when the assertion fails.
            oven.dispose();
        }
    }

    @Test
    public void alarmFileListsResetAlarmsWithBeginAndEnd(@TempDir Path dir) throws Exception {
        AlarmManager alarms = new AlarmManager();
        alarms.defineAlarm(1, "Cover open");
        alarms.defineAlarm(2, "Vacuum error");
        alarms.setLogToFile(dir.toString());
        // Both alarms are set and then reset, so the log holds a begin time and an end time for
        // each.
        alarms.setAlarm(this, 1);
        alarms.setAlarm(this, 2);
        alarms.resetAlarms(1);
        alarms.resetAlarms(2);
        JTable table = new JTable();
        // The alarm log is expected to be the only file in the temp folder.
        AlarmManager.loadTable(table, dir.toFile().listFiles()[0].getPath());
        assertEquals(2, table.getRowCount());
        // Two digits per field, with slashes in the date part and colons in the time part.
        String time = "\\d\\d/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d";
        for (int row = 0; row < 2; row++) {
            assertTrue(table.getValueAt(row, 0).toString().matches(time), table.getValueAt(row, 0).toString());
            assertTrue(table.getValueAt(row, 1).toString().matches(time), table.getValueAt(row, 1).toString());
        }
        // Alarm 2 was set second and is read from row 1, with its text in column 3.
        assertEquals("Vacuum error", table.getValueAt(1, 3));
    }

    @Test
    public void taskTimeIsTheSpanInAnyTimeZone() {
        TimeZone zone = TimeZone.getDefault();
        // Tokyo runs nine hours ahead of UTC, so a span formatted as a time of day would show
        // 09:00:09 instead of 00:00:09.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            assertEquals("00:00:09", DataTools.getTimespanStr(9000));
        } finally {
            // The default zone applies to the whole JVM, so it is restored even when the assertion
            // fails.
            TimeZone.setDefault(zone);
        }
    }
}
