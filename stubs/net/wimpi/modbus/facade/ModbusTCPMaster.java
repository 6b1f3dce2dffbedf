/*
 * Stand-in for the Modbus TCP master of later jamod versions (see ModbusMaster), over jamod 1.2's
 * TCPMasterConnection and ModbusTCPTransaction. The address is "host" (port 502) or "host:port".
 */
package net.wimpi.modbus.facade;

import java.net.InetAddress;

import net.wimpi.modbus.ModbusException;
import net.wimpi.modbus.io.ModbusTCPTransaction;
import net.wimpi.modbus.msg.ModbusRequest;
import net.wimpi.modbus.msg.ModbusResponse;
import net.wimpi.modbus.net.TCPMasterConnection;

public class ModbusTCPMaster extends ModbusMaster {

    private final TCPMasterConnection connection;

    public ModbusTCPMaster(String address) {
        try {
            String[] a = address.split(":");
            connection = new TCPMasterConnection(InetAddress.getByName(a[0]));
            connection.setPort(a.length > 1 ? Integer.parseInt(a[1]) : 502);
        } catch (Exception ex) {
            throw new IllegalArgumentException(address, ex);
        }
    }

    public void setTimeout(int timeout) {
        connection.setTimeout(timeout);
    }

    public void connect() throws Exception {
        connection.connect();
    }

    public void disconnect() {
        connection.close();
    }

    protected ModbusResponse execute(ModbusRequest request) throws ModbusException {
        ModbusTCPTransaction transaction = new ModbusTCPTransaction(connection);
        transaction.setRequest(request);
        transaction.execute();
        return transaction.getResponse();
    }
}
