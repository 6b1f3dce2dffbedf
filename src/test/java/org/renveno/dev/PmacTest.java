package org.renveno.dev;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.renveno.ctrl.Motor;
import org.renveno.ctrl.ReadMode;
import org.renveno.dev.pmac.PmacDev;
import org.renveno.dev.pmac.PmacIO;
import org.renveno.dev.pmac.PmacMotor;

import standin.PmacStandIn;

/**
 * The PMAC driver over its network protocol, against the PMAC stand-in on 127.0.0.1.
 */
public class PmacTest {

    static PmacStandIn controller;
    static PmacDev pmac;

    @BeforeAll
    static void start() throws Exception {
        controller = new PmacStandIn();
        pmac = new PmacDev("Pmac", "127.0.0.1");
        pmac.initialize();
        assertTrue(pmac.isOnline());
    }

    @AfterAll
    static void stop() throws Exception {
        pmac.dispose();
        controller.close();
    }

    @Test
    public void variablesMemoryAndResponses() throws Exception {
        pmac.setVariable("P100", 42);
        assertEquals(42, pmac.getVariable("P100"));
        pmac.setVariable("Q7", 2.5);
        assertEquals(2.5, pmac.getDoubleVariable("Q7"), 1e-9);
        assertArrayEquals(new String[]{"42", "2.5000"}, pmac.getResponse("P100 Q7"));
        pmac.setDPR(0x100, new int[]{-2, 7});
        assertArrayEquals(new int[]{-2, 7}, pmac.getDPR(0x100, 2));
        // a 64-bit variable whose low word has its top bit set
        PmacIO.PmacAOLong counter = new PmacIO.PmacAOLong("Counter", pmac, "M200");
        counter.write(new int[]{0x80000001, 1});
        assertEquals(0x180000001L, new PmacIO.PmacAILong("Counter in", pmac, "M200").read());
    }

    @Test
    public void motorMovesAndAProgramHomesIt() throws Exception {
        PmacMotor motor = new PmacMotor("Motor 2", pmac, 2, 2, "M1000");
        motor.setConfigPersisted(false);
        motor.initialize();
        // 32000 counts/s: the default of 1 would take 50 minutes to go and come back
        motor.setConfigEntry(Motor.CFG_DEFAULT_SPEED, 32000.0);
        motor.setDefaultSpeed();
        motor.move(3000);
        motor.waitReady(10000);
        assertEquals(3000, pmac.getMotorPositionCounts(2), 1e-9);
        assertEquals(3000, motor.getPosition(ReadMode.DEVICE), 1e-9);
        motor.reference();
        assertEquals(0, pmac.getMotorPositionCounts(2), 1e-9);
        pmac.runProgram(5, 1);
        assertTrue(pmac.isRunningProgram(1));
    }
}
