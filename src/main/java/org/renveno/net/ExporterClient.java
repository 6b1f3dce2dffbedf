/*
 * Client side of a line-based text protocol for talking to an exported object. Each request is a
 * four-letter command: LIST, PLST, NAME, EXEC, ASNC, READ or WRTE, sent through the inherited send
 * or sendReceive. Replies are decoded by processReturn using their ERR:, NULL or RET: prefix.
 * Incoming messages starting with "EVT:" are decoded into an Event and handed to the onSocketEvent
 * hook, while all other messages go to StandardClient. getProxy builds an implementation of a
 * given interface whose every call becomes an EXEC request. Proxies are cached per interface.
 */
package org.renveno.net;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.logging.Level;

import org.renveno.BaseException;
import org.renveno.data.DataTools;
import org.renveno.reflection.Exposer;
import org.renveno.reflection.Proxy;

/**
 * This class can be used to connect to a object through a socket.
 * The object server can then execute methods or properties and listen
 * to events fired from the object
 * <p>It can also be used to create Proxy objects that behave as objects
 * implementing a given interface
 * @see ExporterServer
 */
public class ExporterClient extends StandardClient
{
    public ExporterClient(String url)
    {
        // The URL is split by SocketTools into host, port and transport protocol, and the
        // three-argument constructor's defaults are kept.
        this(SocketTools.getDNS(url),SocketTools.getPort(url),SocketTools.getTransportProtocol(url));
    }

    public ExporterClient(String url,int retries,int timeout)
    {
        this(SocketTools.getDNS(url),SocketTools.getPort(url),SocketTools.getTransportProtocol(url), retries, timeout);
    }

    public ExporterClient(String server_address, int server_port,TransportProtocol protocol)
    {
        // Defaults passed to StandardClient: retries 1 and timeout 3000.
        this(server_address,server_port,protocol,1,3000);
    }

    public ExporterClient(String server_address, int server_port,TransportProtocol protocol,int retries,int timeout)
    {
        super(server_address,server_port,protocol,retries,timeout);
        setLogLevel(Level.INFO);
    }


    @Override
    protected void onMessageReceived(String cmd) throws BaseException
    {
        if(cmd.startsWith("EVT:"))
        {
            // Removes the four-character "EVT:" prefix, leaving the tab-separated form produced by
            // Event.serialize. A BaseException from deserialize propagates out of this method.
            String event_str = cmd.substring(4);
            Event event = Event.deserialize(event_str);
            onSocketEvent(event);
        }else
            super.onMessageReceived(cmd);
    }


    public static String createParameter(Object obj) throws BaseException
    {
        return (String) DataTools.convertClass(obj,String.class);
    }

    public String[] getMethodList() throws BaseException
    {
        checkConnected();

        String cmd="LIST";
        String ret;

        ret = sendReceive(cmd);
        ret = processReturn(ret);
        // A "NULL" reply becomes an empty array. Otherwise the payload is split on tabs, so
        // "RET:a\tb" yields {"a","b"}.
        if(ret==null) return new String[0];
        return ret.split("\t");
    }

    public String[] getPropertyList() throws BaseException
    {
        checkConnected();

        String cmd="PLST";
        String ret;
        ret = sendReceive(cmd);
        ret = processReturn(ret);

        if(ret==null) return new String[0];
        return ret.split("\t");
    }
    public String getServerObjectName() throws BaseException
    {
        checkConnected();
        String cmd="NAME";
        String ret;

        ret = sendReceive(cmd);
        return processReturn(ret);
    }
    /**
     * Does a NAME round trip. Any exception, including the one from checkConnected when not
     * connected, yields false.
     */
    public boolean ping()
    {
        try
        {
            getServerObjectName();
            return true;
        }
        catch(Exception ex)
        {
            return false;
        }
    }

    /**Executes a method in the server*/
    public String execute(String method) throws BaseException
    {
        return execute(method, (Object[])null);
    }
    /**Executes a method in the server*/
    public String execute(String method, Object[] pars) throws BaseException
    {
        return execute(method,pars,null);
    }
    /**Executes a method in the server*/
    public String execute(String method, Object[] pars, Integer timeout) throws BaseException
    {
        checkConnected();
        // Builds the command as "EXEC ", the method name, a space, then each parameter followed by
        // a tab. If DataTools.toString gives "1" and "2", method "add" becomes "EXEC add 1\t2\t".
        // Without parameters it is just "EXEC add ".
        String cmd="EXEC " + method + " ";
        if(pars!=null) for(Object par:pars)
        {
            cmd = cmd + DataTools.toString(par)+"\t";
        }
        String ret;

        ret = sendReceive(cmd,timeout);

        return processReturn(ret);
    }

    /**Executes a method in the server and doesn't wait for the return value*/
    public void executeAsync(String method) throws BaseException
    {
        executeAsync(method, (Object[])null);
    }
    /**Executes a method in the server and doesn't wait for the return value*/
    public void executeAsync(String method, Object[] pars) throws BaseException
    {
        executeAsync(method,pars,0);
    }
    /**Executes a method in the server and doesn't wait for the return value*/
    public void executeAsync(String method, Object[] pars, Integer timeout) throws BaseException
    {
        // There is no connection check and no reply is read, so an error on the server side never
        // reaches the caller.
        String cmd="ASNC " + method + " ";
        if(pars!=null) for(Object par:pars)
        {
            cmd = cmd + DataTools.toString(par)+"\t";
        }
        send(cmd);
    }

    private String processReturn(String str) throws BaseException
    {
        // Prefixes are tested in this order. "ERR:x" throws BaseException with message "x", "NULL"
        // gives null, and "RET:42" gives "42". Any other reply raises NetProtocolException.
        if(str.startsWith("ERR:"))
        {
            String error = str.substring(4);
            throw new BaseException(error);
        }
        else if(str.startsWith("NULL"))
        {
            return null;
        }
        else if(str.startsWith("RET:"))
        {
            return str.substring(4);
        }else
        {
            throw new NetException.NetProtocolException();
        }
    }

    public String readProperty(String property)  throws BaseException
    {
        return readProperty(property,null);
    }
    public String readProperty(String property, Integer timeout)  throws BaseException
    {
        checkConnected();
        String cmd="READ " + property;
        String ret;

        ret = sendReceive(cmd,timeout);

        return processReturn(ret);
    }

    public void writeProperty(String property,Object value)  throws BaseException
    {
        writeProperty(property,value,null);
    }
    public void writeProperty(String property,Object value, Integer timeout)  throws BaseException
    {
        checkConnected();
        // String.valueOf sends a null value as the text "null". Unlike execute, the value is not
        // passed through DataTools.
        String cmd="WRTE " + property + " " + String.valueOf(value);
        String ret;

        ret = sendReceive(cmd,timeout);
        processReturn(ret);
    }

    /**
     * Serves proxy calls for one interface by forwarding each call to the server and converting
     * the reply.
     */
    protected class ExporterProxyListener implements Proxy.ProxyListener
    {
        final Class mInterface;
        final Exposer mInterfaceExposer;
        public ExporterProxyListener(Class interf)
        {
            mInterface = interf;
            // This local Exposer wraps only the interface and is used just to look up method
            // signatures, never to invoke anything.
            mInterfaceExposer = new Exposer(interf);
        }

        public Object execute(Object instance, String method_name, Object[] args) throws Throwable
        {
            Class[] arg_types=null;
            if(args!=null)
            {
                arg_types=new Class[args.length];
                for(int i=0;i<args.length;i++)
                {
                    arg_types[i]=(args[i]==null) ? null : args[i].getClass();
                }
            }

            // The call goes out as a synchronous EXEC with the proxy's arguments, so a server
            // error surfaces as a BaseException from the proxied method.
            String str = ExporterClient.this.execute(method_name, args);

            // The interface method matching the name and arguments supplies the return type. The
            // reply string is then converted to that type, for example "42" to an Integer for an
            // int-returning method.
            Method m = mInterfaceExposer.getCompatibleMethod(method_name,args).method;
            
            Class return_type = m.getReturnType();

            Object ret = DataTools.convertClass(str,return_type);
            return ret;
        }
    }

    /**
     * Maps each interface to the single proxy object created for it by getProxy.
     */
    private final Hashtable<Class,Object> mProxies = new Hashtable<Class, Object>();

    public Object getProxy(Class interf)
    {
        // The proxy is built on first request, and later calls with the same interface return the
        // same object.
        if(!mProxies.containsKey(interf))
        {
            ExporterProxyListener proxy_listener = new ExporterProxyListener(interf);
            mProxies.put(interf, Proxy.newInstance(interf, proxy_listener));
        }
        return mProxies.get(interf);
    }
    @Override
    public String toString()
    {
        return "Exporter Client "+getServerURL();
    }   

    /**
     * Empty hook that receives every event decoded from an "EVT:" message; subclasses override it
     * to react to server events.
     */
    public void onSocketEvent(Event event)
    {
        
    }
}
