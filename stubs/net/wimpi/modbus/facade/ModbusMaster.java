/*
 * Stand-in for the common Modbus master facade of later jamod versions (absent from jamod 1.2,
 * the version served): unit-first calls built on jamod 1.2's own requests, responses and
 * transactions. The TCP, UDP and serial masters here take the place of jamod 1.2's.
 */
package net.wimpi.modbus.facade;

import net.wimpi.modbus.ModbusException;
import net.wimpi.modbus.msg.ModbusRequest;
import net.wimpi.modbus.msg.ModbusResponse;
import net.wimpi.modbus.msg.ReadCoilsRequest;
import net.wimpi.modbus.msg.ReadCoilsResponse;
import net.wimpi.modbus.msg.ReadInputDiscretesRequest;
import net.wimpi.modbus.msg.ReadInputDiscretesResponse;
import net.wimpi.modbus.msg.ReadInputRegistersRequest;
import net.wimpi.modbus.msg.ReadInputRegistersResponse;
import net.wimpi.modbus.msg.ReadMultipleRegistersRequest;
import net.wimpi.modbus.msg.ReadMultipleRegistersResponse;
import net.wimpi.modbus.msg.WriteCoilRequest;
import net.wimpi.modbus.msg.WriteCoilResponse;
import net.wimpi.modbus.msg.WriteMultipleCoilsRequest;
import net.wimpi.modbus.msg.WriteMultipleRegistersRequest;
import net.wimpi.modbus.msg.WriteSingleRegisterRequest;
import net.wimpi.modbus.procimg.InputRegister;
import net.wimpi.modbus.procimg.Register;
import net.wimpi.modbus.util.BitVector;

public abstract class ModbusMaster {

    public abstract void connect() throws Exception;

    public abstract void disconnect();

    /** Sends the request and returns the slave's response. */
    protected abstract ModbusResponse execute(ModbusRequest request) throws ModbusException;

    private ModbusResponse execute(int unit, ModbusRequest request) throws ModbusException {
        request.setUnitID(unit);
        return execute(request);
    }

    public synchronized BitVector readCoils(int unit, int ref, int count) throws ModbusException {
        BitVector ret = ((ReadCoilsResponse) execute(unit, new ReadCoilsRequest(ref, count))).getCoils();
        ret.forceSize(count);
        return ret;
    }

    public synchronized boolean writeCoil(int unit, int ref, boolean state) throws ModbusException {
        return ((WriteCoilResponse) execute(unit, new WriteCoilRequest(ref, state))).getCoil();
    }

    public synchronized void writeMultipleCoils(int unit, int ref, BitVector coils) throws ModbusException {
        execute(unit, new WriteMultipleCoilsRequest(ref, coils));
    }

    public synchronized BitVector readInputDiscretes(int unit, int ref, int count) throws ModbusException {
        BitVector ret = ((ReadInputDiscretesResponse) execute(unit, new ReadInputDiscretesRequest(ref, count))).getDiscretes();
        ret.forceSize(count);
        return ret;
    }

    public synchronized InputRegister[] readInputRegisters(int unit, int ref, int count) throws ModbusException {
        return ((ReadInputRegistersResponse) execute(unit, new ReadInputRegistersRequest(ref, count))).getRegisters();
    }

    public synchronized Register[] readMultipleRegisters(int unit, int ref, int count) throws ModbusException {
        return ((ReadMultipleRegistersResponse) execute(unit, new ReadMultipleRegistersRequest(ref, count))).getRegisters();
    }

    public synchronized void writeSingleRegister(int unit, int ref, Register register) throws ModbusException {
        execute(unit, new WriteSingleRegisterRequest(ref, register));
    }

    public synchronized void writeMultipleRegisters(int unit, int ref, Register[] registers) throws ModbusException {
        execute(unit, new WriteMultipleRegistersRequest(ref, registers));
    }
}
