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
        transport.prepareStreams(port.getInputStream(), port.getOutputStream());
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
