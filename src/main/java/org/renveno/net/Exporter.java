/*
 * Makes one object reachable over the network and sends events to its connected clients.
 * setExportPort opens an ExporterServer that belongs to this instance. The onExecuteMethod,
 * onReadProperty and onWriteProperty entry points handle remote requests. Each first checks the
 * request with isAllowed, then calls the inherited execute, readProperty or writeProperty and
 * returns any result as a String. Failures are logged at FINE level and rethrown, with
 * non-BaseException errors wrapped in ExternalException. The server's connection callback is
 * passed on to the overridable onConnected. dispose closes the server before the inherited cleanup
 * runs.
 */
package org.renveno.net;

import java.net.SocketAddress;
import java.util.logging.Level;

import org.renveno.BaseException;
import org.renveno.ExternalException;
import org.renveno.InitializationException;
import org.renveno.data.DataTools;
import org.renveno.data.Logger;
import org.renveno.reflection.Exposer;

/**
 * A class that can export methods and properties over the network and fire events.
 * If which subclasses to implement a remote interface easily.
 */
public class Exporter extends Exposer
{
    public Exporter()
    {
        super();
    }
    public Exporter(Object obj)
    {
        super(obj);
    }
    public Exporter(Object obj, boolean export_properties)
    {
        super(obj,export_properties);
    }
    public Exporter(Object obj, Class cls)
    {
        super(obj,cls);
    }

    public Exporter(Object obj, Class cls, boolean export_properties)
    {
        super(obj,cls,export_properties);
    }

    /**
     * Closes and clears the current server and swallows any exception from its dispose, so
     * setExportPort and dispose always carry on afterwards; when no server exists it does nothing.
     */
    private void disposeSocket()
    {
        try
        {
            if(mSocketServer!=null)
            {
                mSocketServer.dispose();
                mSocketServer=null;
            }
        }
        catch(Exception ex)
        {
        }
    }

    @Override
    public void dispose()
    {
        // The socket server is released before the inherited dispose runs.
        this.disposeSocket();
        super.dispose();
    }

    /**
     * Null while no port is open; in that state getExportPort returns 0 and getTransportProtocol
     * returns null.
     */
    private ExporterServer mSocketServer = null;

    public ExporterServer getSocketServer()
    {
        return mSocketServer;
    }

    /**Set the port in which this object can be remotely configured and communication is established
     * through an ExporterClient
     * @param port
     * @throws BaseException
     */
    public void setExportPort(int port, TransportProtocol protocol) throws BaseException
    {
        // Any previous server is always closed first. Calling again with a new port therefore
        // replaces it, and calling with zero or a negative port only closes it.
        disposeSocket();
        if(port>0)
        {
            try
            {
                // The anonymous subclass forwards the server's connection callback to this
                // Exporter's onConnected, so subclasses of Exporter can react to new clients.
                mSocketServer = new ExporterServer(port, protocol, this)
                {
                    @Override
                    protected void onConnected(SocketAddress address)
                    {
                        Exporter.this.onConnected(address);
                    }
                };
            }
            catch(Exception ex)
            {
                // Reset so that a failed open leaves the object with no port, the same state
                // disposeSocket leaves.
                mSocketServer = null;
                // The message is built from toString, the protocol name and the port. For port
                // 5000 it ends in " in port " followed by the protocol name and " 5000".
                throw new InitializationException(this.toString() + " in port " + protocol.getName() + " " + port,ex);
            }
        }
    }
    public TransportProtocol getTransportProtocol()
    {
        if(mSocketServer==null) return null;
        return mSocketServer.getTransportProtocol();
    }
    public int getExportPort()
    {
        // A result of 0 means no open port. Exportable.setRemoteAccessPort compares this value
        // with the requested port to decide whether to reopen.
        if(mSocketServer==null) return 0;
        return mSocketServer.getPort();
    }

    /**Send a socket message to all listeners*/
    public void sendEvent(Event event)
    {
        // Passing null as the address selects every listener rather than a single client.
        sendEvent(event, null);
    }
    /**Send a socket message to a client*/
    public void sendEvent(Event event, SocketAddress address)
    {
        // With no open server the event is dropped without logging or error.
        if(this.mSocketServer!=null)
        {
            log("Raising event: " + event.toString() + (address!=null?" to " + address.toString(): ""), Level.FINER);
            mSocketServer.sendEvent(event, address);
        }
    }

    /**Called when a remote client connects to the server*/
    protected void onConnected(SocketAddress address)
    {
    }

    /**
     * The default allows every request. Exportable overrides it to delegate to
     * isRemoteMethodCallAllowed. The method argument is either a method name or "get"/"set"
     * followed by a property name.
     */
    protected boolean isAllowed(SocketAddress origin, String method)
    {
        return true;
    }

    private void assertAllowed(SocketAddress origin, String method) throws BaseException
    {
        if(!isAllowed(origin, method)) throw new NetException.OriginNotAllowedException();
    }

    /**Executes a method on request of a remote client*/
    public String onExecuteMethod(String method, String[] pars,SocketAddress origin) throws BaseException
    {
        String ret=null;
        log("Execute method: " + method + " [" + SocketTools.getSocketString(origin) + "]",Level.FINER);
        try
        {
            // The check sits inside the try, so a refused request is logged by the same catch
            // blocks as any other failure.
            assertAllowed(origin, method);
            Object obj_ret = execute(method,pars);
            if(obj_ret==null)
            {
                ret = null;
            }else
            {
                // A non-null result is turned into text through DataTools.convertClass. A null
                // result stays null and is not converted.
                ret = DataTools.convertClass(obj_ret,String.class).toString();
            }
            log("Finished executing method: " + method + " [" + SocketTools.getSocketString(origin) + "]",Level.FINEST);
            return ret;
        }
        catch(BaseException ex)
        {
            log("Exception executing method: " + method + " [" + SocketTools.getSocketString(origin) + "]" + " - "+Logger.getExceptionDesc(ex),Level.FINE);
            throw ex;
        }
        catch(Exception ex)
        {
            log("Exception executing method: " + method + " [" + SocketTools.getSocketString(origin) + "]" + " - "+Logger.getExceptionDesc(ex),Level.FINE);
            // BaseException passes through unchanged, while any other exception, including runtime
            // ones, is wrapped in ExternalException.
            throw new ExternalException(ex);
        }
    }

    /**Reads a property on request of a remote client*/
    public String onReadProperty(String property,SocketAddress origin) throws BaseException
    {
        String ret=null;
        log("Read property : " + property + " [" + SocketTools.getSocketString(origin) + "]",Level.FINER);
        try
        {
            // Property reads are checked under "get" plus the name. For example, reading "Speed"
            // is checked as "getSpeed", so a single isAllowed rule covers both the getter method
            // and the property.
            assertAllowed(origin, "get" + property);
            Object obj_ret = readProperty(property);
            if(obj_ret==null)
            {
                ret = null;
            }else
            {
                ret = DataTools.convertClass(obj_ret,String.class).toString();
            }
            log("Finished reading property: " + property + " [" + SocketTools.getSocketString(origin) + "]",Level.FINEST);
            return ret;
        }
        catch(BaseException ex)
        {
            log("Exception reading property: " + property + " [" + SocketTools.getSocketString(origin) + "]" + " - "+Logger.getExceptionDesc(ex),Level.FINE);
            throw ex;
        }
        catch(Exception ex)
        {
            log("Exception reading property: " + property + " [" + SocketTools.getSocketString(origin) + "]" + " - "+Logger.getExceptionDesc(ex),Level.FINE);
            throw new ExternalException(ex);
        }
    }

    /**Writes a property on request of a remote client*/
    public void onWriteProperty(String property, String value, SocketAddress origin) throws BaseException
    {
        log("Write property : " + property + " [" + SocketTools.getSocketString(origin) + "]",Level.FINER);
        try
        {
            // Property writes are checked as "set" plus the name, for example "setSpeed". The
            // value reaches writeProperty as the raw string sent by the client.
            assertAllowed(origin, "set" + property);
            writeProperty(property, value);
            log("Finished writing property: " + property + " [" + SocketTools.getSocketString(origin) + "]",Level.FINEST);
        }
        catch(BaseException ex)
        {
            log("Exception writing property: " + property + " [" + SocketTools.getSocketString(origin) + "]" + " - "+Logger.getExceptionDesc(ex),Level.FINE);
            throw ex;
        }
        catch(Exception ex)
        {
            log("Exception writing property: " + property + " [" + SocketTools.getSocketString(origin) + "]" + " - "+Logger.getExceptionDesc(ex),Level.FINE);
            throw new ExternalException(ex);
        }
    }

    public String toString()
    {
        // This text also appears in the InitializationException message that setExportPort builds.
        if(getObject()!=null) return getObject().toString() + " Exporter";
        return "Exporter";
    }

}
