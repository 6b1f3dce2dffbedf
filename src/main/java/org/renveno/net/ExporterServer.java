/*
 * Dispatches text commands received by a StandardServer to an Exporter. The first space-separated
 * word picks the command, case-insensitively. The reply is RET: plus the value, NULL when there is
 * no value, or ERR: plus the exception message. Lists are joined with tabs, and asynchronous calls
 * run like synchronous ones but return null. sendEvent pushes EVT:-prefixed serialized events to
 * one or all clients unless the transport is datagram.
 */
package org.renveno.net;

import java.net.SocketAddress;
import java.util.logging.Level;

import org.renveno.BaseException;
import org.renveno.UnsupportedCommandException;

public class ExporterServer extends StandardServer
{
    public static final String CMD_NAME          = "NAME";
    public static final String CMD_METHOD_LIST   = "LIST";
    public static final String CMD_PROPERTY_LIST = "PLST";
    public static final String CMD_SYNC_CALL     = "EXEC";
    public static final String CMD_ASYNC_CALL    = "ASNC";
    public static final String CMD_PROPERTY_READ = "READ";
    public static final String CMD_PROPERTY_WRITE= "WRTE";
    public static final String RET_ERR   = "ERR:";
    public static final String RET_OK    = "RET:";
    public static final String RET_NULL  = "NULL";
    public static final String EVENT = "EVT:";
    /**
     * Follows every entry of a list reply, the last one included, and separates the arguments of a
     * call.
     */
    public static final String PARAMETER_SEPARATOR = "\t";
    
    @Override
    public String toString()
    {
        return "Exporter Server " + getSocketName();
    }
    /**
     * Receives every dispatched command; when it is null, onMessageReceived returns null for every
     * message.
     */
    Exporter mConsumer = null;
    
    public ExporterServer(int port, TransportProtocol protocol, Exporter consumer) throws BaseException
    {
        super(port, protocol);
         
        mConsumer = consumer;
    }
    
    @Override
    protected String onMessageReceived(String cmd, SocketAddress address)
    {
        if (mConsumer == null)
        {
            return null;
        }
        
        boolean no_answer = false;
        String answer = null;
        try
        {
            String[] tokens = cmd.split(" ");

            if (tokens[0].equalsIgnoreCase(CMD_SYNC_CALL) ||
                tokens[0].equalsIgnoreCase(CMD_ASYNC_CALL))
            {
                if (tokens[0].equalsIgnoreCase(CMD_ASYNC_CALL))
                {
                    no_answer = true;
                }
                // A command with no second word throws an index exception here, which the catch
                // turns into an ERR: reply.
                String method = tokens[1];
                String[] pars = null;
                // Arguments start after the command word, the method name and the two spaces
                // between them. Example: "EXEC add 1\t2" gives 4 + 3 + 2 = 9, so the arguments are
                // "1" and "2". With nothing after the name, pars stays null.
                int pars_index = tokens[0].length() + tokens[1].length() + 2;
                if (pars_index < cmd.length())
                {
                    pars = cmd.substring(pars_index).split(PARAMETER_SEPARATOR);
                }
                answer = mConsumer.onExecuteMethod(method, pars, address);
            }
            else if (tokens[0].equalsIgnoreCase(CMD_PROPERTY_READ))
            {
                String property = tokens[1];
                answer = mConsumer.onReadProperty(property, address);
            }
            else if (tokens[0].equalsIgnoreCase(CMD_PROPERTY_WRITE))
            {
                String property = tokens[1];
                String value = tokens[2];
                mConsumer.onWriteProperty(property, value, address);
                // A successful write leaves answer null, so it replies NULL.
                answer = null;
            }
            else if (tokens[0].equalsIgnoreCase(CMD_METHOD_LIST))
            {
                String[] methods = mConsumer.getMethodsSignature();
                // Example: methods {"a","b"} reply "RET:a\tb\t". A null or empty list replies NULL
                // rather than a bare RET:.
                answer = "";
                if (methods != null)
                {
                    for (String method : methods)
                    {
                        answer += method + PARAMETER_SEPARATOR;
                    }
                }
                if (answer.length() == 0)
                {
                    answer = null;
                }
            }
            else if (tokens[0].equalsIgnoreCase(CMD_PROPERTY_LIST))
            {
                String[] properties = mConsumer.getPropertiesSignature();
                answer = "";
                if (properties != null)
                {
                    for (String property : properties)
                    {
                        answer += property + PARAMETER_SEPARATOR;
                    }
                }
                if (answer.length() == 0)
                {
                    answer = null;
                }
            }
            else if (tokens[0].equalsIgnoreCase(CMD_NAME))
            {
                answer = mConsumer.toString();
                if (answer.length() == 0)
                {
                    answer = null;
                }
            }
            else
            {
                // An unknown command word becomes an ERR: reply through the catch below.
                throw new UnsupportedCommandException(tokens[0]);
            }
            
            if (answer == null)
            {
                answer = RET_NULL;
            }
            else
            {
                answer = RET_OK + answer;
            }
        }
        catch (Exception ex)
        {
            answer = RET_ERR + ex.getMessage();
        }
        
        // Async calls can still fail like sync ones, but the answer, an error included, is
        // dropped.
        if (no_answer)
        {
            answer = null;
        }
        
        return answer;
    }
    
    public void sendEvent(Event event)
    {
        sendEvent(event, null);
    }
        
    /**
     * With a null address the event goes to every client through sendAll, otherwise only to that
     * address. Send failures are only logged.
     */
    public void sendEvent(Event event, SocketAddress address)
    {
        // Datagram transport never carries events.
        if (mTransportProtocol == TransportProtocol.DATAGRAM)
        {
            return;
        }
        String log_str = "Raising event: " + event.toString();
        if (address != null)
        {
            log_str += " to " + address.toString();
        }
        log(log_str, Level.FINER);
              
        int index = 0;
        String msg = EVENT + event.serialize();
        
        try
        {
            if (address == null)
            {
                sendAll(msg);
            }
            else
            {
                send(msg, address);
            }
        }
        catch(Exception ex)
        {
            log(ex);
        }
    }
}
