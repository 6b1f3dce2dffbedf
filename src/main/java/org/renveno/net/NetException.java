package org.renveno.net;

import java.net.SocketAddress;

import org.renveno.BaseException;
import org.renveno.MessageManager;

/**
 * Generic network communication exception
 */
public class NetException extends BaseException
{
	/**
	 * Base of all network errors. Most subclasses take their message text from MessageManager
	 * rather than from the caller.
	 */
	public NetException(String message) 
	{
		super(message);
	}
	public NetException(String message, Throwable cause) 
	{
		super(message, cause);
	}
	
	public static class NetConnectionErrorException extends NetException
	{
		public NetConnectionErrorException(Throwable cause) 
		{
			super(MessageManager.getConnectionErrorExceptionMsg(), cause);
		}
	}
	
	/**
	 * Returned when the connection is refused
	 * 
	 */
	public static class NetConnectionRefusedException extends NetException
	{
	    /** String describing the connection(Socket) that was refused */
	    public final String desc;
	    /** The connection (socket Address) that was refused */
	    public final SocketAddress address;
	
	    
	    /**
	     * Refusal with no details: both desc and address stay null.
	     */
	    public NetConnectionRefusedException()
	    {
	      super(MessageManager.getConnectionRefusedExceptionMsg());
	      this.desc = null;
	      this.address=null;
	    }
	    
	    /**
	     * The caller's message is used both as the exception text and as desc; address stays null.
	     */
	    public NetConnectionRefusedException(String message)
		{
		  super(message);
		  this.desc = message;
		  this.address=null;
		}
	    
	    /**
	     * desc repeats the socket text that is appended to the message, for example "<refused
	     * msg>: <socket string>".
	     */
	    public NetConnectionRefusedException(SocketAddress address)
	    {
	      super(MessageManager.getConnectionRefusedExceptionMsg()+": "+SocketTools.getSocketString(address));
	      this.desc = SocketTools.getSocketString(address);
	      this.address=address;

	    }
	}
    /**
     * Returned when the connection time is timed out
     * 
     */
    public static class NetTimeoutException extends NetException
    {
      public NetTimeoutException()
      {
        super(MessageManager.getCommunicationTimeoutExceptionMsg());
      }
    }
    /**
     * Returned when the the server is not connected
     * 
     */
    public static class NetNotConnectedException extends NetException
    {
      /** The connection (socket Address) that was not connected */
      public final SocketAddress address;
      
      public NetNotConnectedException()
      {
        // The cause is passed as null explicitly.
        super(MessageManager.getNotConnectedExceptionMsg(), null);
        this.address=null;
      }
      public NetNotConnectedException(SocketAddress address)
      {
        super(MessageManager.getNotConnectedExceptionMsg()+": "+SocketTools.getSocketString(address), null);
        this.address=address;
      }
    }
    /**
     * Returned when there are problems when transmitting data
     * to a socket
     * 
     */
    public static class NetOutputException extends NetException
    {  
      public NetOutputException(Throwable cause) 
      {
        super(MessageManager.getTXDataExceptionMsg(), cause);
      }
      public NetOutputException(String message, Throwable cause) 
      {
  			super(message, cause);
      }
    }
    /**
     * Returned when there are problems when reading data
     * from a socket
     * 
     */
    public static class NetInputException extends NetException
    {
      public NetInputException(Throwable cause) 
      {
        super(MessageManager.getRXDataExceptionMsg(), cause);
      }
      public NetInputException(String message, Throwable cause) 
      {
  			super(message, cause);
      }
    }
    /**
     * Returned when there is a protocol error on the socket
     */
    public static class NetProtocolException extends NetException
    {
        public NetProtocolException() {
            super(MessageManager.getProtocolErrorExceptionMsg());
        }
        public NetProtocolException(String message) {
            super(message);
        }
        
        public NetProtocolException(String message, Throwable cause) {
            super(message, cause);
        }
    }
    /**
     * Exceptions thrown when there are problems with the initialization of an object or service
     */     
    public static class NetInitializationException extends NetException
    {
        public final Object object;

        public NetInitializationException(Object source, Throwable cause) 
        {
            // source must not be null, because its toString() is called while the message is
            // built.
            super(MessageManager.getInitializingExceptionMsg()+" "+source.toString(), cause);
            this.object = source;
        }
    }
    
    /**
     * Exceptions thrown when there are problems with the finalization of an object or service
     */
    public static class NetFinalizationException extends NetException
    {
        public final Object object;
        
        public NetFinalizationException(Object source, Throwable cause) 
        {
            super(MessageManager.getFinalizationExceptionMsg()+" "+source.toString(), cause);
            this.object = source;
        }
    }  
    /**
    * Exception thrown when a connection is not allowed due to origin
    */
   public static class OriginNotAllowedException extends NetException
   {
    
     public OriginNotAllowedException() 
     {
       super(MessageManager.getOriginNotAllowedExceptionMsg());
     }
   }
	/**
	 * Thrown when the port initialization encounter an error
	 * 
	 */
	public static class PortInitializationException extends BaseException
	{
      public final int port;
      public final String protocol;
      
	  public PortInitializationException(int port,TransportProtocol protocol) 
	  {
	    this(port,protocol.getName());
	  }
      public PortInitializationException(int port,String protocol) 
      {
        // The message has the form "<init msg>: <port str> <protocol> <port>", for example "...:
        // <port str> TCP 8080".
        super(MessageManager.getInitializingExceptionMsg()+": "+MessageManager.getPortStr()+" "+protocol+" "+String.valueOf(port));
        this.port=port;
        this.protocol=protocol;
      }
    }
}
