package org.renveno.ctrl;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import standin.TelnetStandIn;

/**
 * A device reached by telnet: login, then commands answered up to the prompt.
 */
public class TelnetDeviceTest {

    @Test
    public void logsInAndGetsTheAnswersOfItsCommands() throws Exception {
        TelnetStandIn console = new TelnetStandIn(0, "lab");
        TelnetDevice device = new TelnetDevice("Console", "127.0.0.1", console.getPort(), "lab", "secret");
        try {
            device.initialize();
            assertTrue(device.isOnline());
            device.waitString(2000, "> ");
            assertTrue(device.waitAnswer("echo ready", 2000, "> ").contains("ready"));
            assertTrue(device.waitAnswer("hostname", 2000, "> ").contains("standin"));
            // The awaited string does not arrive, so the 200 ms wait fails instead of returning
            // partial text.
            assertThrows(Device.DeviceException.class, () -> device.waitAnswer("echo late", 200, "never"));
        } finally {
            device.dispose();
            console.close();
        }
    }
}
