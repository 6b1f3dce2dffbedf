/*
 * Modbus-over-TCP base that stores the device's IP address and, on connect, opens a
 * ModbusTCPMaster to it using the timeout from getTimeout(). Disconnecting closes the master and
 * drops it, so each connect starts fresh; subclasses add the device-specific block offsets.
 */
package org.renveno.dev.modbus;

import net.wimpi.modbus.facade.ModbusTCPMaster;

public abstract class mbDevTCP extends mbDev
//========================================================
//========================================================
{
    String mIP = null;

//-----
    public mbDevTCP(String name, String ip)
    //----------------------------------
    {
        super(name);
        configure(ip);
    }

//-----
    public void configure(String ip)
    //----------------------------------------------------------------
    {
        // The new address is used at the next doConnect(); an open connection keeps its old
        // address.
        mIP = ip;
    }

//-----
    public String getIP()
    //-------------------
    {
        return mIP;
    }

//========================================================

    protected synchronized void doConnect() throws DeviceException
    //--------------------------------------------------------------
    {
        if (mIP == null)  throw new DeviceException("IP not defined.");
        int port = 502;
        // The timeout is applied right after the master is created, before connect() runs.
        mConnection = new ModbusTCPMaster(mIP);
        ((ModbusTCPMaster)mConnection).setTimeout(getTimeout());
        try
        {
            mConnection.connect();
        }
        catch (Exception ex)
        {
            throw new DeviceException(ex.toString());
        }
    }

//-----
    protected synchronized void doDisconnect()
    //----------------------------------------
    {
        if (mConnection != null)
        {
            // Close errors are ignored so the reference is still cleared.
            try {  mConnection.disconnect();  } catch (Exception ex) {}
            mConnection = null;
        }
    }
}
