/*
 * Stand-in for the javax.comm serial port API (not served), handing on to jSerialComm: a port name
 * is a device path, e.g. /dev/ttyUSB0 or a socat pseudo-terminal.
 */
package javax.comm;

import java.util.EventListener;

public interface SerialPortEventListener extends EventListener {
    void serialEvent(SerialPortEvent event);
}
