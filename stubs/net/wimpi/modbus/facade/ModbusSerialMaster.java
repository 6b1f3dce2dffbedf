/*
 * Stand-in for jamod's Modbus serial master (see ModbusMaster): jamod 1.2's ASCII, RTU or BIN
 * transport over a serial port opened with jSerialComm (a port name is a device path, e.g. a socat
 * pseudo-terminal).
 */
package net.wimpi.modbus.facade;

import com.fazecast.jSerialComm.SerialPort;

import net.wimpi.modbus.ModbusException;
import net.wimpi.modbus.ModbusIOException;
import net.wimpi.modbus.ModbusSlaveException;
import net.wimpi.modbus.io.ModbusASCIITransport;
import net.wimpi.modbus.io.ModbusBINTransport;
import net.wimpi.modbus.io.ModbusRTUTransport;
import net.wimpi.modbus.io.ModbusSerialTransport;
import net.wimpi.modbus.msg.ExceptionResponse;
import net.wimpi.modbus.msg.ModbusRequest;
import net.wimpi.modbus.msg.ModbusResponse;
import net.wimpi.modbus.util.SerialParameters;

public class ModbusSerialMaster extends ModbusMaster {

    private final SerialParameters parameters;
    private SerialPort port = null;
    private ModbusSerialTransport transport = null;

    public ModbusSerialMaster(SerialParameters parameters) {
        this.parameters = parameters;
    }

    public void connect() throws Exception {
        port = SerialPort.getCommPort(parameters.getPortName());
        int stop = parameters.getStopbits() == 2 ? SerialPort.TWO_STOP_BITS : SerialPort.ONE_STOP_BIT;
        port.setComPortParameters(parameters.getBaudRate(), parameters.getDatabits(), stop, parameters.getParity());
        port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 1000, 0);
        if (!port.openPort()) throw new ModbusIOException("Cannot open serial port " + parameters.getPortName());
        String encoding = parameters.getEncoding().toLowerCase();
        transport = encoding.equals("rtu") ? new ModbusRTUTransport() : encoding.equals("bin") ? new ModbusBINTransport() : new ModbusASCIITransport();
        transport.setEcho(parameters.isEcho());
        transport.setCommPort(new Port(port));
    }

    /** jamod 1.2's serial transports take a gnu.io port: this one is the jSerialComm port. */
    private static class Port extends gnu.io.CommPort {
        private final SerialPort port;
        private int timeout = 1000, threshold = 0;

        Port(SerialPort port) {
            this.port = port;
            name = port.getSystemPortName();
        }

        /** A read waits for the threshold's bytes, or for the first bytes without one, within the timeout. */
        private void apply() {
            port.setComPortTimeouts(threshold > 0 ? SerialPort.TIMEOUT_READ_BLOCKING : SerialPort.TIMEOUT_READ_SEMI_BLOCKING, timeout, 0);
        }

        public void enableReceiveThreshold(int n) { threshold = n; apply(); }
        public void disableReceiveThreshold() { threshold = 0; apply(); }
        public int getReceiveThreshold() { return threshold; }
        public boolean isReceiveThresholdEnabled() { return threshold > 0; }
        public void enableReceiveTimeout(int ms) { timeout = ms; apply(); }
        public void disableReceiveTimeout() { timeout = 0; apply(); }
        public int getReceiveTimeout() { return timeout; }
        public boolean isReceiveTimeoutEnabled() { return timeout > 0; }
        /**
         * Framing calls do nothing here and framing always reads as disabled, whereas an RXTX port
         * rejects enableReceiveFraming with UnsupportedCommOperationException.
         */
        public void enableReceiveFraming(int b) { }
        public void disableReceiveFraming() { }
        public boolean isReceiveFramingEnabled() { return false; }
        public int getReceiveFramingByte() { return 0; }
        public void setInputBufferSize(int size) { }
        public int getInputBufferSize() { return 4096; }
        public void setOutputBufferSize(int size) { }
        public int getOutputBufferSize() { return 4096; }
        public java.io.InputStream getInputStream() { return port.getInputStream(); }
        public java.io.OutputStream getOutputStream() { return port.getOutputStream(); }
    }

    public void disconnect() {
        if (port != null) port.closePort();
        port = null;
        transport = null;
    }

    protected ModbusResponse execute(ModbusRequest request) throws ModbusException {
        if (transport == null) throw new ModbusIOException("Not connected");
        request.setHeadless();
        transport.writeMessage(request);
        ModbusResponse response = transport.readResponse();
        if (response instanceof ExceptionResponse) throw new ModbusSlaveException(((ExceptionResponse) response).getExceptionCode());
        return response;
    }
}
