/*
 * Stand-in for the javax.comm serial port API (not served), handing on to jSerialComm: a port name
 * is a device path, e.g. /dev/ttyUSB0 or a socat pseudo-terminal.
 */
package javax.comm;

import java.io.IOException;

public class CommPortIdentifier {
    private final String name;

    private CommPortIdentifier(String name) {
        this.name = name;
    }

    public static CommPortIdentifier getPortIdentifier(String name) throws IOException {
        if (name == null || name.length() == 0) throw new IOException("No port name");
        return new CommPortIdentifier(name);
    }

    /**
     * Opens the port; the owner and the time to wait for it are not used.
     */
    public SerialPort open(String owner, int timeout) throws IOException {
        com.fazecast.jSerialComm.SerialPort port = com.fazecast.jSerialComm.SerialPort.getCommPort(name);
        if (!port.openPort()) throw new IOException("Cannot open serial port " + name);
        return new SerialPort(port);
    }
}
