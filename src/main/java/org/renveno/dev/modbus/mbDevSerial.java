/*
 * Serial-line Modbus device that keeps its port settings in a SerialParameters object and opens a
 * ModbusSerialMaster from it on connect. Flow control and echo live in fields that configure()
 * copies into SerialParameters, so setFlowControlIn, setFlowControlOut and setEcho take effect
 * only on the next configure() call. The unit identifier defaults to BROADCAST_ADDRESS (0).
 */
package org.renveno.dev.modbus;

import net.wimpi.modbus.facade.ModbusSerialMaster;
import net.wimpi.modbus.util.SerialParameters;

public class mbDevSerial extends mbDev
//============================================================
{
    /**
     * The library receives the constant's name as the encoding string; e.g. rtu becomes "rtu".
     */
    public enum Encoding { ascii, rtu, bin };

    public static final int BROADCAST_ADDRESS = 0;
    SerialParameters mSerialParameters =  null;
    int mUnitIdentifier;
    
    int mFlowControlIn = 0;
    int mFlowControlOut = 0;
    boolean mEcho = false;

//-----
    public mbDevSerial(String name, String port, int baud_rate, int data_bits, int stop_bits, int parity, Encoding encoding)
    //--------------------------------------------------------------------------------------------------------------------------------------
    {
        this(name, port, baud_rate, data_bits, stop_bits, parity, encoding, BROADCAST_ADDRESS);
    }

//-----
    public mbDevSerial(String name, String port, int baud_rate, int data_bits, int stop_bits, int parity, Encoding encoding, int unit_id)
    //--------------------------------------------------------------------------------------------------------------------------------------
    {
        super(name);
        // The constructor runs configure() while flow control and echo still hold their defaults
        // (0, 0, false).
        configure(port, baud_rate, data_bits, stop_bits, parity, encoding, unit_id);
    }

//-----

    public void setFlowControlIn(int value)
    {
        mFlowControlIn = value;
    }
    
    public void setFlowControlOut(int value)
    {
        mFlowControlOut = value;
    }
    
    public void setEcho(boolean value)
    {
        mEcho = value;
    }

//-----
    public void configure(String port, int baud_rate, int data_bits, int stop_bits, int parity, Encoding encoding, int unit_id)
    //--------------------------------------------------------------------------------------------------------------------------------------
    {
        // Replaces the whole SerialParameters object, reading the flow-control and echo fields as
        // they are at this moment.
        mSerialParameters = new SerialParameters(port, baud_rate, mFlowControlIn, mFlowControlOut, data_bits, stop_bits, parity, mEcho);
        mSerialParameters.setEncoding(String.valueOf(encoding));
        mUnitIdentifier = unit_id; 
    }

//-----
    protected synchronized void doConnect() throws DeviceException
    //--------------------------------------------------------------
    {
        if (mSerialParameters == null)  throw new DeviceException("Parameters not defined.");
        // A new master is built on every connect, so parameters changed through configure() apply
        // on reconnect.
        mConnection = new ModbusSerialMaster(mSerialParameters);
        try
        {
            mConnection.connect();
        }
        catch (Exception ex)
        {
            // Only the toString() text of the failure is carried into the DeviceException message.
            throw new DeviceException(ex.toString());
        }
    }

//-----
    protected synchronized void doDisconnect()
    //----------------------------------------
    {
        if (mConnection != null)
        {
            // Errors while closing are ignored, and clearing the reference makes the next
            // doConnect() build a fresh master.
            try {  mConnection.disconnect();  } catch (Exception ex) {}
            mConnection = null;
        }
    }
}
