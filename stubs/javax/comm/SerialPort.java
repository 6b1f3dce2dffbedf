/*
 * Stand-in for the javax.comm serial port API (not served), handing on to jSerialComm: a port name
 * is a device path, e.g. /dev/ttyUSB0 or a socat pseudo-terminal.
 */
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

import com.fazecast.jSerialComm.SerialPortDataListener;

public class SerialPort {
    public static final int STOPBITS_1 = 1;
    public static final int PARITY_NONE = 0;

    private final com.fazecast.jSerialComm.SerialPort port;
    private SerialPortEventListener listener = null;
    private volatile boolean notifyOnDataAvailable = false;

    SerialPort(com.fazecast.jSerialComm.SerialPort port) {
        this.port = port;
        port.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 0, 0);
    }

    public InputStream getInputStream() throws IOException {
        return port.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return port.getOutputStream();
    }

    public void addEventListener(SerialPortEventListener l) throws TooManyListenersException {
        if (listener != null) throw new TooManyListenersException();
        listener = l;
        port.addDataListener(new SerialPortDataListener() {
            public int getListeningEvents() {
                return com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_DATA_AVAILABLE;
            }

            public void serialEvent(com.fazecast.jSerialComm.SerialPortEvent event) {
                SerialPortEventListener l = listener;
                if (notifyOnDataAvailable && l != null) l.serialEvent(new SerialPortEvent(SerialPort.this, SerialPortEvent.DATA_AVAILABLE));
            }
        });
    }

    public void removeEventListener() {
        port.removeDataListener();
        listener = null;
    }

    public void notifyOnDataAvailable(boolean enable) {
        notifyOnDataAvailable = enable;
    }

    /**
     * @param stop_bits 1, 2 or 3 (1.5)
     * @param parity 0 none, 1 odd, 2 even, 3 mark, 4 space
     */
    public void setSerialPortParams(int baud_rate, int data_bits, int stop_bits, int parity) throws IOException {
        // Any stop-bit value other than 2 or 3 silently gives one stop bit, and a refused setting
        // raises IOException; javax.comm instead throws UnsupportedCommOperationException for
        // parameters it cannot set.
        int stop = stop_bits == 2 ? com.fazecast.jSerialComm.SerialPort.TWO_STOP_BITS
                : stop_bits == 3 ? com.fazecast.jSerialComm.SerialPort.ONE_POINT_FIVE_STOP_BITS : com.fazecast.jSerialComm.SerialPort.ONE_STOP_BIT;
        if (!port.setComPortParameters(baud_rate, data_bits, stop, parity)) throw new IOException("Unsupported serial port parameters");
    }

    /**
     * Reads wait at most the time given (ms); 0 waits until data arrives.
     */
    public void enableReceiveTimeout(int timeout) {
        port.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_SEMI_BLOCKING, timeout, 0);
    }

    public void close() {
        port.removeDataListener();
        port.closePort();
    }
}
