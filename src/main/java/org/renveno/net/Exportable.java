package org.renveno.net;

import java.net.SocketAddress;

import org.renveno.BaseException;
import org.renveno.data.Loggable;

/**
 * A class that can export methods remotely over the set method
 * port and fire events over the socket. If which subclasses
 * to implement a remote interface easily.
 * @see Exporter
 */
public class Exportable extends Loggable
{
    private Exporter mRemoteInterfaceExporter=null;
    /**If this method is called with a positive port, remote access is enabled and
     * remote clients can execute methods remotely
     */
    public void setRemoteAccessPort(int port, TransportProtocol protocol)  throws BaseException
    {
        setRemoteAccessPort(port, protocol, false);
    }
    public void setRemoteAccessPort(int port, TransportProtocol protocol, boolean export_properties)  throws BaseException
    {
        //If the port is different, close it and reinitialize
        if(mRemoteInterfaceExporter!=null && port!=mRemoteInterfaceExporter.getExportPort())
        {
            closeRemoteAccessPort();
        }
        if(port>0 && mRemoteInterfaceExporter==null)
        {
            try
            {
                mRemoteInterfaceExporter = new Exporter(this, export_properties)
                {
                    @Override
                    protected boolean isAllowed(SocketAddress origin, String method)
                    {
                        return Exportable.this.isRemoteMethodCallAllowed(origin, method);
                    }
                };
                mRemoteInterfaceExporter.setExportPort(port, protocol);
            }
            catch(Exception ex)
            {
                if(mRemoteInterfaceExporter!=null)
                {
                    mRemoteInterfaceExporter.dispose();
                    mRemoteInterfaceExporter = null;
                }
                throw new NetException.PortInitializationException(port, protocol);
            }
        }
        //Just in case the logger changed
        if(mRemoteInterfaceExporter!=null) mRemoteInterfaceExporter.setLogger(getLogger());
    }

    /**Stops listening at the given method port.
     */
    public void closeRemoteAccessPort() throws BaseException
    {
        if(mRemoteInterfaceExporter!=null)
        {
            mRemoteInterfaceExporter.dispose();
            mRemoteInterfaceExporter = null;
        }
    }
    /**Sends an event to all attached clients listening
     */
    public void sendEvent(Event event)
    {
        if(mRemoteInterfaceExporter != null) mRemoteInterfaceExporter.sendEvent(event);
    }
    public boolean isRemoteAccessPortOpened()
    {
        return (mRemoteInterfaceExporter!=null);
    }

    /**Called when a remote call is executed. Only executes the methods for which this returns true
     */
    protected boolean isRemoteMethodCallAllowed(SocketAddress origin, String method)
    {
        return true;
    }

    public void dispose()
    {
        if(mRemoteInterfaceExporter!=null)
        {
            mRemoteInterfaceExporter.dispose();
            mRemoteInterfaceExporter = null;
        }
        super.dispose();
    }

    public Exporter getExporter()
    {
        return mRemoteInterfaceExporter;
    }
}
