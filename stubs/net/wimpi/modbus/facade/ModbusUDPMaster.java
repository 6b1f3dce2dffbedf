/*
 * Stand-in for the Modbus UDP master of later jamod versions (see ModbusMaster), over jamod 1.2's
 * UDPMasterConnection and ModbusUDPTransaction. The address is "host" (port 502) or "host:port".
 */
package net.wimpi.modbus.facade;

import java.net.InetAddress;

import net.wimpi.modbus.ModbusException;
import net.wimpi.modbus.io.ModbusUDPTransaction;
import net.wimpi.modbus.msg.ModbusRequest;
import net.wimpi.modbus.msg.ModbusResponse;
import net.wimpi.modbus.net.UDPMasterConnection;

public class ModbusUDPMaster extends ModbusMaster {

    private final UDPMasterConnection connection;
    private Integer timeout = null;

    public ModbusUDPMaster(String address) {
        try {
            String[] a = address.split(":");
            connection = new UDPMasterConnection(InetAddress.getByName(a[0]));
            connection.setPort(a.length > 1 ? Integer.parseInt(a[1]) : 502);
        } catch (Exception ex) {
            throw new IllegalArgumentException(address, ex);
        }
    }

    /** Kept until the connection opens: jamod 1.2 sets it on the terminal that connect makes. */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
        if (connection.isConnected()) connection.setTimeout(timeout);
    }

    public void connect() throws Exception {
        connection.connect();
        if (timeout != null) connection.setTimeout(timeout);
    }

    public void disconnect() {
        connection.close();
    }

    protected ModbusResponse execute(ModbusRequest request) throws ModbusException {
        ModbusUDPTransaction transaction = new ModbusUDPTransaction(connection);
        transaction.setRequest(request);
        transaction.execute();
        return transaction.getResponse();
    }
}
