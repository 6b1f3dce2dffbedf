package org.renveno.dev;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.renveno.ctrl.Device;
import org.renveno.ctrl.ReadMode;
import org.renveno.dev.staubli.StaubliCartesianMotor;
import org.renveno.dev.staubli.StaubliRobot;
import org.renveno.net.TransportProtocol;

import standin.StaubliStandIn;

/**
 * The Staubli robot driver against the robot stand-in on 127.0.0.1.
 */
public class StaubliTest {

    static StaubliStandIn controller;
    static StaubliRobot robot;

    @BeforeAll
    static void start() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        controller = new StaubliStandIn(port);
        robot = new StaubliRobot("Robot", "127.0.0.1", port, TransportProtocol.STREAM, 2000);
        robot.initialize();
        robot.update();
    }

    @AfterAll
    static void stop() throws Exception {
        robot.dispose();
        controller.close();
    }

    @Test
    public void powerPointsCoordinatesMotorsAndPincer() throws Exception {
        robot.enablePower();
        robot.setSpeed("50");
        robot.moveToCoordinates(new double[]{320, 10, 380, 0, 180, 0});
        robot.waitEndOfMove(10000);
        assertEquals(0.0, robot.getDistance("pTemp"), 1e-6);
        assertTrue(robot.isInPosition("pTemp"));
        StaubliCartesianMotor z = robot.getCartesianMotor(StaubliCartesianMotor.CartesianAxis.z);
        z.move(350);
        robot.waitEndOfMove(10000);
        robot.update();
        assertEquals(350, z.getPosition(ReadMode.CACHED), 1e-3);
        robot.getJointMotor(3).move(45);
        robot.waitEndOfMove(10000);
        robot.update();
        assertEquals(45, robot.getJointPosition()[2], 1e-3);
        robot.closePincer();
        robot.update();
        Thread.sleep(300);
        assertFalse(robot.isPincerOpened());
        Device.DeviceException refused = assertThrows(Device.DeviceException.class, () -> robot.execute("movej(pNowhere,tPince,mNomSpeed)"));
        assertTrue(refused.getMessage().contains("can't be excuted"), refused.getMessage());
        robot.abort();
    }

    @Test
    public void scriptRunsEachLineAndReturnsTheReplies(@TempDir Path dir) throws Exception {
        Path script = dir.resolve("pick.val3");
        Files.writeString(script, "enablePower()\n// go over the puck\npTemp.trsf={300,0,420,0,180,0}\nmovej(pTemp,tPince,mNomSpeed)\nopen(tPince)\n");
        robot.executeScript(script.toFile());
        for (int i = 0; i < 100 && robot.isExecutingScript(); i++) Thread.sleep(100);
        assertFalse(robot.isExecutingScript());
        assertTrue(robot.isPincerOpened());
        assertEquals(420, robot.getCartesianPosition()[2], 1e-3);
    }
}
