package org.renveno.net;

import java.net.SocketAddress;
import java.util.logging.Level;

import org.renveno.BaseException;
import org.renveno.data.DataTools;

/**
 * Listens to a socket port and uses a session protocol to frame messages
 */
public abstract class StandardServer extends SocketServer implements SessionProtocol.ProtocolListener{
	SessionProtocol mSessionProtocol = null;
	
	protected abstract String onMessageReceived(String msg, SocketAddress address);
	
	/**
	 * Constructor
	 * @param port	Socket port to listen (UDP or TCP)
	 * @param transport_protocol	Transport protocol
	 * @throws NetException
	 */
	public StandardServer(int port, TransportProtocol transport_protocol)throws NetException{
		super(port, transport_protocol);
		// Server-side framing. The datagram protocol keeps no retransmission buffer; the stream
		// protocol reports frames back to this listener.
		if(transport_protocol==TransportProtocol.DATAGRAM){
			mSessionProtocol =  new StandardDatagramProtocol(false,true);
		}else if(transport_protocol==TransportProtocol.STREAM){
			mSessionProtocol =  new StandardStreamProtocol(this,true);
		}
	}

	public StandardServer(int port, TransportProtocol transport_protocol, SessionProtocol session_protocol)throws NetException{
		super(port, transport_protocol);
		mSessionProtocol = session_protocol;
	}

	/**
	 * Close socket
	 * @throws NetException
	 */
	void close()throws NetException{
		super.close();
	}
	
	protected void onReceivedData(byte[] pack, SocketAddress address) throws BaseException {
		try{
			// For datagrams the framer returns the payload here. For streams it returns null and
			// calls onMessageReceived itself once per frame.
			byte[] msg = mSessionProtocol.onReceivedData(pack,address);
			if(msg!=null) onMessageReceived(msg, address);
		}catch(SessionProtocol.RetransmitionException ex){
			// A duplicate datagram gets the stored reply frame again, without calling the handler
			// a second time.
			send(ex.msg, (SocketAddress)ex.source);
		}
	}	
	
	public void onMessageReceived(byte[] msg, SocketAddress address)throws BaseException{
		String rx = DataTools.convertByteArrayToString(msg);
		log("Receive from " + address.toString() + " ->" + String.valueOf(rx), Level.FINE);
		String answer = onMessageReceived(rx,address);
		// A null answer sends nothing.
		if(answer!=null) send(answer,address);
	}
	
	/**Send message
	 * @param tx Message string
	 * @param address Address of socket
	 * @throws NetException
	 */
	protected void send(String tx,SocketAddress address) throws NetException{
		log("Sending to " + address.toString() + " ->" + String.valueOf(tx), Level.FINE);
		byte[] aux = DataTools.convertStringToByteArray(tx);
		// Datagram framing needs an id already recorded for this address, so replies go only to
		// peers that have sent a request.
		send(mSessionProtocol.createMessageFrame(aux, address), address);
	}

	/**Send message
	 * @param tx Message string
	 * @throws NetException
	 */
	protected void sendAll(String tx) throws NetException{
		log("Sending all ->" + String.valueOf(tx), Level.FINE);
		byte[] aux = DataTools.convertStringToByteArray(tx);
		// With the datagram protocol this throws, because no sequence number is kept for a null
		// address.
		sendAll(mSessionProtocol.createMessageFrame(aux, null));
	}
	
	@Override
	public String toString(){
		return  "Standard Server " + getSocketName();
	}
}
