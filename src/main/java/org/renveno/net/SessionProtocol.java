package org.renveno.net;

import java.net.SocketAddress;

import org.renveno.BaseException;
import org.renveno.net.NetException.NetProtocolException;

/**
 * Each session has it's own Session Protocol,
 *  that is used to wrap messages before sending
 * and remove the wrapping information of received
 * data before handling the message.
 */
public abstract class SessionProtocol
{
    /** Start of text character */
    public final static byte STX=0x2;
    /** End of text character */
    public final static byte ETX=0x3;
    /** Data link escape escape */
    public final static byte DLE=0x10;
    /** Acknwoledge character */
    public final static byte ACK=0x6;
    /** Negative Acknwoledge character */
    public final static byte NACK=0x15;
    
    /** 
     * Only ONE listeners is asocciated with the
     * Protocol and is called when session-protocol 
     * after handling the wrapping when a message is 
     * decoded.
     */
    final ProtocolListener mListener;
    
    /** makes the difference between server and client */
    final boolean mIsServer;
    
    
    /**
     * The listener may be null. In that case decoded messages are dropped in onMessageReceived.
     */
    public SessionProtocol(ProtocolListener listener,boolean is_server)
    {
    	mListener=listener;
    	mIsServer=is_server;
    }
    /** 
     * removes the wrapping data and calls the listeners
     *  
     *  @param message is the original message
     *  @param address is the address of the sender
     *  @return any message to send back to the client(like acknoledgement)
     *  @throws BaseException 
     */
    protected abstract byte[] onReceivedData(byte[] message,SocketAddress address) throws BaseException;
    /** called when a message is received on the socket */
    protected void onMessageReceived(byte[] message,SocketAddress address) throws BaseException
    {
        // Exceptions thrown by the listener reach the caller unchanged.
        if (mListener!=null) mListener.onMessageReceived(message, address);
    }
    /**
     * Just wraps the message so it can be sent as a single message frame by the 
     * Message Oriented transport (TCP/IP, UDP/IP).
     * @param message is the message obtained from the client listeners
     * @return the message in the wrapped format
     * @throws NetProtocolException 
     */
    public abstract byte[] createMessageFrame(byte[] message,SocketAddress address) throws NetProtocolException; 
   
    
    /**
     * An inner (non-static) class, so every instance is bound to an enclosing SessionProtocol. Its
     * constructor is package-private, so only this package can create one.
     */
    public class RetransmitionException extends BaseException
	   {
	  	 public byte[] msg; 
	  	 public Object source;
	       RetransmitionException(byte[] msg,Object source)
	       { 
	   	  // The text is always "Retransmition"; the data to resend and its origin travel in msg
	   	  // and source.
	   	  super("Retransmition"); this.msg=msg; this.source=source;
	       }
	   }
    /**
     * Classes implementing this interface receive a call when is a 
     * message is decoded by a session protocol
     * 
     */
    public interface ProtocolListener
    {
        /**
         * Is called when an data is received over the socket
         * 
         * @param message is the message received 
         * 
         */
         void onMessageReceived(byte[] message,SocketAddress address) throws BaseException;
    }
}
