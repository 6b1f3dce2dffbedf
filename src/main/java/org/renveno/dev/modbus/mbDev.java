/*
 * Base class for Modbus devices that wraps the net.wimpi.modbus ModbusMaster facade, with one
 * synchronized method per request type: read coils, read discrete inputs, read input or holding
 * registers, and write single or multiple coils or registers. Every call first rejects a negative
 * index and checks the connection, then waits out the configured latency and sends the request on
 * mConnection. Only a successful request records the time used by the next latency check. Library
 * failures are mapped to this device's exception types, and I/O failures also call
 * onCommunicationFailure(). Subclasses assign mConnection in their connect code and override the
 * block offset getters, which default to an unavailable marker.
 */
package org.renveno.dev.modbus;

import net.wimpi.modbus.ModbusException;
import net.wimpi.modbus.ModbusIOException;
import net.wimpi.modbus.facade.ModbusMaster;
import net.wimpi.modbus.procimg.InputRegister;
import net.wimpi.modbus.procimg.Register;
import net.wimpi.modbus.procimg.SimpleRegister;
import net.wimpi.modbus.util.BitVector;

import org.renveno.MessageManager;
import org.renveno.ThreadInterruptedException;
import org.renveno.ThreadTools;
import org.renveno.ctrl.ConnectedDevice;
import org.renveno.ctrl.Device;

public abstract class mbDev extends ConnectedDevice
//========================================================
//========================================================
{
    /**
     * Connection shared by every request method; it stays null until a subclass creates and
     * assigns it, and the subclasses here set it back to null on disconnect.
     */
    ModbusMaster mConnection = null;

    public mbDev(String name)
    {
        super(name);
    }

    public mbDev(String name, Device parent)
    {
        super(name, parent);
    }

//====================

    public class ModbusDeviceException extends DeviceException
    {
        /**
         * Used where only a message is available, such as the invalid-index case.
         */
        public ModbusDeviceException(String desc)
        {
            super(desc);
        }

        /**
         * Wraps a library exception under the shared Modbus error message and passes the original
         * on as the cause.
         */
        public ModbusDeviceException(Throwable cause)
        {
            super(MessageManager.getModbusErrorExceptionMsg(), cause);
        }
    }

//====================

    public class ModbusInvalidIndexException extends ModbusDeviceException
    {
        public ModbusInvalidIndexException()
        {
            // Thrown by assertIndexValid for negative coil or register indices.
            super(MessageManager.getInvalidIndexExceptionMsg());
        }
    }

//====================

    public class ModbusCommunicationException extends ConnectionFailureException
    {
        /**
         * Raised only for ModbusIOException, after onCommunicationFailure() has run, so its
         * ConnectionFailureException type lets callers treat it as a lost connection.
         */
        public ModbusCommunicationException(ModbusIOException cause)
        {
            super(cause);
        }
    }

//================================

    static final int UNAVAILABLE_BLOCK = -16777215;

    protected int getOffsetReadDI()
    {
        // Each offset getter here returns UNAVAILABLE_BLOCK, a negative marker meaning the device
        // has no such block; subclasses override the blocks their hardware offers and leave the
        // rest at this value.
        return UNAVAILABLE_BLOCK;
    }

    protected int getOffsetReadDO()
    {
        return UNAVAILABLE_BLOCK;
    }

    protected int getOffsetWriteDO()
    {
        return UNAVAILABLE_BLOCK;
    }

    protected int getOffsetReadAI()
    {
        return UNAVAILABLE_BLOCK;
    }

    protected int getOffsetReadAO()
    {
        return UNAVAILABLE_BLOCK;
    }

    protected int getOffsetWriteAO()
    {
        return UNAVAILABLE_BLOCK;
    }

    protected int getOffsetMemRO()
    {
        return UNAVAILABLE_BLOCK;
    }

    protected int getOffsetReadMem()
    {
        return UNAVAILABLE_BLOCK;
    }

    protected int getOffsetWriteMem()
    {
        return UNAVAILABLE_BLOCK;
    }

    protected int getOffsetReadNVRAM()
    {
        return UNAVAILABLE_BLOCK;
    }

    protected int getOffsetWriteNVRAM()
    {
        return UNAVAILABLE_BLOCK;
    }

//================================

    protected void assertIndexValid(int index) throws ModbusInvalidIndexException
    {
        // Only negatives are rejected: there is no upper bound and count is never checked, so
        // out-of-range addresses are left to the library and device to report.
        if (index < 0)  throw new ModbusInvalidIndexException();
    }

//================================

    protected void doPing() throws Device.DeviceException, ThreadInterruptedException
    //----------------------------
    {
        // This method issues no Modbus request of its own; a ping is just the connection check.
        assertConnected();
    }

//================================

    private long mLastMessageTimestamp = 0;
    /**
     * mLastMessageTimestamp holds the time of the last successful request; mLatencty is the
     * minimum gap in milliseconds between messages, and zero or less turns the wait off.
     */
    private int mLatencty = 0;
    public int getLatency()
    {
        return mLatencty;
    }

    public void setLatency(int value)
    {
        mLatencty = value;
    }

    /**
     * Sleeps just long enough that mLatencty ms have passed since the last successful message.
     * Example: latency 50 with the last message 20 ms ago sleeps 30 ms, and 60 ms ago sleeps not
     * at all. A negative timespan (clock moved back) skips the wait, and the first call, with the
     * timestamp at 0, never waits.
     */
    private void checkLatency() throws ThreadInterruptedException
    {
        if (mLatencty > 0)
        {
            long timespan = System.currentTimeMillis() - mLastMessageTimestamp;
            if (timespan >= 0 && timespan < mLatencty)
            {
                ThreadTools.sleep(mLatencty - timespan);
            }
        }
    }

//--------------------------------

    public static final int DEFAULT_UNIT_ID = 0;

    /**
     * Reads count coils from index. The method is synchronized on the device, so the latency wait,
     * the request and the timestamp update happen as one step per caller, and every other request
     * method shares this lock. The BitVector reply is copied bit by bit into a boolean array of
     * exactly count entries.
     */
    public synchronized boolean[] readCoils_FC1(int unit_id, int index, int count)
            throws DeviceException, ThreadInterruptedException
    {
        assertIndexValid(index);
        assertConnected();

        checkLatency();
        try
        {
            BitVector res = mConnection.readCoils(unit_id, index, count);
            boolean[] ret = new boolean[count];
            for (int i = 0; i < count; i++)  ret[i] = res.getBit(i);
            // The timestamp is set only after a successful reply, so a failed request does not
            // delay the next one.
            mLastMessageTimestamp = System.currentTimeMillis();
            return ret;
        }
        catch (ModbusIOException ex)
        {
            // ModbusIOException is caught before ModbusException so that transport failures notify
            // the connection logic first and then surface as a connection failure.
            onCommunicationFailure();
            throw new ModbusCommunicationException(ex);
        }
        catch (ModbusException ex)
        {
            // Any other library exception is a protocol-level error and is reported with the
            // library exception as cause.
            throw new ModbusDeviceException(ex);
        }
        catch (Exception ex)
        {
            // Interruption becomes ThreadInterruptedException so callers can stop; anything else
            // becomes a generic DeviceException.
            if (ex instanceof InterruptedException)    throw new ThreadInterruptedException();
            throw new DeviceException("Error processing command", ex);
        }
    }

    /**
     * Writes one coil and returns the boolean that the library's writeCoil gives back; errors are
     * handled as in readCoils_FC1.
     */
    public synchronized boolean writeCoil_FC5(int unit_id, int index, boolean state)
            throws DeviceException, ThreadInterruptedException
    {
        assertIndexValid(index);
        assertConnected();

        checkLatency();
        try
        {
            boolean ret = mConnection.writeCoil(unit_id, index, state);
            mLastMessageTimestamp = System.currentTimeMillis();
            return ret;
        }
        catch (ModbusIOException ex)
        {
            onCommunicationFailure();
            throw new ModbusCommunicationException(ex);
        }
        catch (ModbusException ex)
        {
            throw new ModbusDeviceException(ex);
        }
        catch (Exception ex)
        {
            if (ex instanceof InterruptedException)    throw new ThreadInterruptedException();
            throw new DeviceException("Error processing command", ex);
        }
    }

    public synchronized void writeMultipleCoils_FC15(int unit_id, int index, boolean[] state)
            throws DeviceException, ThreadInterruptedException
    {
        assertIndexValid(index);
        assertConnected();

        checkLatency();
        // The coil image is sized to state.length, so state[i] goes to address index + i.
        BitVector coils = new BitVector(state.length);
        for (int i = 0; i < state.length; i++)
        {
            coils.setBit(i, state[i]);
        }
        try
        {
            mConnection.writeMultipleCoils(unit_id, index, coils);
            mLastMessageTimestamp = System.currentTimeMillis();
        }
        catch (ModbusIOException ex)
        {
            onCommunicationFailure();
            throw new ModbusCommunicationException(ex);
        }
        catch (ModbusException ex)
        {
            throw new ModbusDeviceException(ex);
        }
        catch (Exception ex)
        {
            if (ex instanceof InterruptedException)    throw new ThreadInterruptedException();
            throw new DeviceException("Error processing command", ex);
        }
    }

    /**
     * Same flow as readCoils_FC1, but for read-only discrete inputs.
     */
    public synchronized boolean[] readInputDiscretes_FC2(int unit_id, int index, int count)
            throws DeviceException, ThreadInterruptedException
    {
        assertIndexValid(index);
        assertConnected();

        checkLatency();
        try
        {
            BitVector res = mConnection.readInputDiscretes(unit_id, index, count);
            boolean[] ret = new boolean[count];
            for (int i = 0; i < count; i++)  ret[i] = res.getBit(i);
            mLastMessageTimestamp = System.currentTimeMillis();
            return ret;
        }
        catch (ModbusIOException ex)
        {
            onCommunicationFailure();
            throw new ModbusCommunicationException(ex);
        }
        catch (ModbusException ex)
        {
            throw new ModbusDeviceException(ex);
        }
        catch (Exception ex)
        {
            if (ex instanceof InterruptedException)    throw new ThreadInterruptedException();
            throw new DeviceException("Error processing command", ex);
        }
    }

    public synchronized int[] readInputRegisters_FC4(int unit_id, int index, int count)
            throws DeviceException, ThreadInterruptedException
    {
        assertIndexValid(index);
        assertConnected();

        checkLatency();
        try
        {
            InputRegister[] res = mConnection.readInputRegisters(unit_id, index, count);
            int[] ret = new int[count];
            // Each InputRegister in the reply is converted with getValue() into an int array of
            // length count.
            for (int i = 0; i < count; i++)  ret[i] = res[i].getValue();
            mLastMessageTimestamp = System.currentTimeMillis();
            return ret;
        }
        catch (ModbusIOException ex)
        {
            onCommunicationFailure();
            throw new ModbusCommunicationException(ex);
        }
        catch (ModbusException ex)
        {
            throw new ModbusDeviceException(ex);
        }
        catch (Exception ex)
        {
            if (ex instanceof InterruptedException)    throw new ThreadInterruptedException();
            throw new DeviceException("Error processing command", ex);
        }
    }

    public synchronized int[] readMultipleRegisters_FC3(int unit_id, int index, int count)
            throws DeviceException, ThreadInterruptedException
    {
        assertIndexValid(index);
        assertConnected();

        checkLatency();
        try
        {
            // Holding registers are read and converted the same way as in readInputRegisters_FC4.
            Register[] res = mConnection.readMultipleRegisters(unit_id, index, count);
            int[] ret = new int[count];
            for (int i = 0; i < count; i++)  ret[i] = res[i].getValue();
            mLastMessageTimestamp = System.currentTimeMillis();
            return ret;
        }
        catch (ModbusIOException ex)
        {
            onCommunicationFailure();
            throw new ModbusCommunicationException(ex);
        }
        catch (ModbusException ex)
        {
            throw new ModbusDeviceException(ex);
        }
        catch (Exception ex)
        {
            if (ex instanceof InterruptedException)    throw new ThreadInterruptedException();
            throw new DeviceException("Error processing command", ex);
        }
    }

    public synchronized void writeSingleRegister_FC6(int unit_id, int index, int value)
            throws DeviceException, ThreadInterruptedException
    {
        assertIndexValid(index);
        assertConnected();

        checkLatency();
        // The value is wrapped in a SimpleRegister before the request is sent.
        SimpleRegister reg = new SimpleRegister(value);
        try
        {
            mConnection.writeSingleRegister(unit_id, index, reg);
            mLastMessageTimestamp = System.currentTimeMillis();
        }
        catch (ModbusIOException ex)
        {
            onCommunicationFailure();
            throw new ModbusCommunicationException(ex);
        }
        catch (ModbusException ex)
        {
            throw new ModbusDeviceException(ex);
        }
        catch (Exception ex)
        {
            if (ex instanceof InterruptedException)    throw new ThreadInterruptedException();
            throw new DeviceException("Error processing command", ex);
        }
    }

    public synchronized void writeMultipleRegisters_FC16(int unit_id, int index, int[] values)
            throws DeviceException, ThreadInterruptedException
    {
        assertIndexValid(index);
        assertConnected();

        checkLatency();
        SimpleRegister[] regs = new SimpleRegister[values.length];
        // One SimpleRegister per value, in order, so values[i] is written to index + i; e.g. index
        // 0x0800 with three values fills 0x0800 to 0x0802.
        for (int i = 0; i < values.length; i++)  regs[i] = new SimpleRegister(values[i]);
        try
        {
            mConnection.writeMultipleRegisters(unit_id, index, regs);
            mLastMessageTimestamp = System.currentTimeMillis();
        }
        catch (ModbusIOException ex)
        {
            onCommunicationFailure();
            throw new ModbusCommunicationException(ex);
        }
        catch (ModbusException ex)
        {
            throw new ModbusDeviceException(ex);
        }
        catch (Exception ex)
        {
            if (ex instanceof InterruptedException)    throw new ThreadInterruptedException();
            throw new DeviceException("Error processing command", ex);
        }
    }

//----------------------------

    public boolean[] readCoils_FC1(int index, int count) throws DeviceException, ThreadInterruptedException
    {
        // These overloads send to DEFAULT_UNIT_ID (0) and otherwise delegate to the synchronized
        // versions above, so they keep the same checks, latency wait and error mapping.
        return readCoils_FC1(DEFAULT_UNIT_ID, index, count);
    }

    public boolean writeCoil_FC5(int index, boolean state) throws DeviceException, ThreadInterruptedException
    {
        return writeCoil_FC5(DEFAULT_UNIT_ID, index, state);
    }

    public void writeMultipleCoils_FC15(int index, boolean[] state) throws DeviceException, ThreadInterruptedException
    {
        writeMultipleCoils_FC15(DEFAULT_UNIT_ID, index, state);
    }

    public boolean[] readInputDiscretes_FC2(int index, int count) throws DeviceException, ThreadInterruptedException
    {
        return readInputDiscretes_FC2(DEFAULT_UNIT_ID, index, count);
    }

    public int[] readInputRegisters_FC4(int index, int count) throws DeviceException, ThreadInterruptedException
    {
        return readInputRegisters_FC4(DEFAULT_UNIT_ID, index, count);
    }

    public int[] readMultipleRegisters_FC3(int index, int count) throws DeviceException, ThreadInterruptedException
    {
        return readMultipleRegisters_FC3(DEFAULT_UNIT_ID, index, count);
    }

    public void writeSingleRegister_FC6(int index, int value) throws DeviceException, ThreadInterruptedException
    {
        writeSingleRegister_FC6(DEFAULT_UNIT_ID, index, value);
    }

    public void writeMultipleRegisters_FC16(int index, int[] values) throws DeviceException, ThreadInterruptedException
    {
        writeMultipleRegisters_FC16(DEFAULT_UNIT_ID, index, values);
    }

//========================================================
// MANAGEMENT AND TESTING STUFF
//========================================================

    protected static void printReg(int add, int val)
    //--------------------------
    {
        // Prints address and value in both hex and decimal; e.g. add 0x0800 with val -1 prints
        // "ADD: 0800 2048   VAL: FFFFFFFF -1".
        System.out.println(String.format ("ADD: %04X %04d   VAL: %04X %d", add, add, val, val));
    }

    /**
     * Dumps size registers starting at offset, one per line, under an optional header that a null
     * name skips.
     */
    protected void printRegBlock(String name, int offset, int size)
    //-------------------------------------------------------------
    {
        if (name != null)
        {
            System.out.println("--------------------------------------------");
            System.out.println(name);
            System.out.println("--------------------------------------------");
        }
        int[] array = new int[size];

        for (int i = 0; i < array.length; i++)
        {
            int add = offset + i;
            int val;
            // Each address is read through a new mbIO.mbReg; any failure is shown as -1, so the
            // dump continues past unreadable registers.
            try { val = new mbIO.mbReg(this, add).read(); }
            catch (Exception ex) { val = -1; };
            array[i] = val;
            printReg(add, val);
        }
    }
}
