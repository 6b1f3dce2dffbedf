/*
 * Stand-in for the javax.comm serial port API (not served), handing on to jSerialComm: a port name
 * is a device path, e.g. /dev/ttyUSB0 or a socat pseudo-terminal.
 */
package javax.comm;

import java.util.EventObject;

public class SerialPortEvent extends EventObject {
    public static final int DATA_AVAILABLE = 1;

    private final int eventType;

    public SerialPortEvent(SerialPort source, int eventType) {
        super(source);
        this.eventType = eventType;
    }

    public int getEventType() {
        return eventType;
    }
}
