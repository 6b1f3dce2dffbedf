/*
 * Client that wraps outgoing commands in a session frame and unwraps replies, choosing the framing
 * by transport unless one is supplied. Incoming stream bytes go to the session protocol, which
 * calls back onMessageReceived with each complete message. That message is turned into a string
 * and its bytes are handed to the superclass's onReceivedStream. Stream sends connect on first
 * use; datagram commands work only through sendReceive, which resends when the reply fails framing
 * checks.
 */
package org.renveno.net;

import java.net.SocketAddress;
import java.util.logging.Level;

import org.renveno.BaseException;
import org.renveno.data.DataTools;

/**
 * Connects to a server and uses a session protocol to frame messages
 */
public class StandardClient extends SocketClient implements SessionProtocol.ProtocolListener{
	SessionProtocol mSessionProtocol = null;
	
	void onMessageReceived(String msg) throws BaseException{
		super.onReceivedStream(DataTools.convertStringToByteArray(msg));
	}
	
	public StandardClient(String server_address, int server_port, TransportProtocol transport_protocol,int retries, int timeout) {
		super(server_address,server_port,transport_protocol,retries, timeout);
		
		// Datagram framing is created in client mode without reply buffering; stream framing
		// reports complete messages back to this object.
		if(transport_protocol==TransportProtocol.DATAGRAM){
			mSessionProtocol =  new StandardDatagramProtocol(false,false);
		}else if(transport_protocol==TransportProtocol.STREAM){
			mSessionProtocol =  new StandardStreamProtocol(this,false);
		}
	}
	
	public StandardClient(String server_address, int server_port, TransportProtocol transport_protocol,int retries, int timeout, SessionProtocol session_protocol) {
		super(server_address,server_port,transport_protocol,retries, timeout);
		mSessionProtocol = session_protocol;
	}

	public void onReceivedStream(byte[] pack) throws BaseException{
		// Overrides the superclass hook so raw bytes pass through the framing first, tagged with
		// the peer address of the stream worker's socket.
		mSessionProtocol.onReceivedData(pack,mStreamSocketWorker.getSocket().getRemoteSocketAddress());
	}
	
	public void onMessageReceived(byte[] msg, SocketAddress address) throws BaseException{
		String str = DataTools.convertByteArrayToString(msg);
		onMessageReceived(str);
	}

	/**Send command without return message
	 * @param cmd	Command
	 * @throws BaseException	
	 */
	public void send(String cmd)throws BaseException{
		log("TX:" + String.valueOf(cmd), Level.FINE);
		byte[] tx = DataTools.convertStringToByteArray(cmd);
		switch(mProtocol){
		case DATAGRAM:
			// One-way sends are refused over datagrams; only sendReceive supports them.
			throw new BaseException("Not supported");
		case STREAM:
			// Connects when needed, so that the stream worker used on the next line exists.
			if(!isConnected()) connect();
			tx = mSessionProtocol.createMessageFrame(tx,mStreamSocketWorker.getSocket().getRemoteSocketAddress());
			send(tx);
			break;
		}
	}
	
	/**Send command and receive answer
	 * @param cmd	Command
	 * @param timeout	Timeout (ms)
	 * @return	Return message
	 * @throws BaseException
	 */
	public String sendReceive(String cmd, Integer timeout)throws BaseException{
		log("TX:" + String.valueOf(cmd), Level.FINE);
		byte[] tx = DataTools.convertStringToByteArray(cmd);
		byte[] rx = null;
		switch(mProtocol){
		case DATAGRAM:
			{
			SocketAddress address = mDatagramSocket.getRemoteSocketAddress();
			// The frame, and with it its id, is built once before the loop, so every retry resends
			// the same id and a late reply to it still matches.
			tx = mSessionProtocol.createMessageFrame(tx,address);
			for(int i=1;i<=mRetries;i++){
				try{
					rx = sendReceive(tx, timeout);
					// A NetProtocolException, such as a reply whose id differs from the one sent,
					// retries up to mRetries times and is rethrown on the last try; with mRetries
					// of zero or less the loop does not run and rx stays null.
					rx = mSessionProtocol.onReceivedData(rx,address);
					break;
				}catch(NetException.NetProtocolException ex){
					if(i<mRetries) continue;
					throw ex;
				}
			}
			break;
			}
		case STREAM:
			if(!isConnected()) connect();
			tx = mSessionProtocol.createMessageFrame(tx,mStreamSocketWorker.getSocket().getRemoteSocketAddress());
			// The stream reply is used as the superclass returns it, without passing through the
			// session protocol here.
			rx = sendReceive(tx, timeout);
			break;
		}
		String str = DataTools.convertByteArrayToString(rx);
		log("RX:" + String.valueOf(str), Level.FINE);
		return str;
	}
		
	/**Send command and listen for answer
	 * @param cmd	Command
	 * @return	Return message
	 * @throws BaseException
	 */
	public String sendReceive(String cmd)throws BaseException{
		return sendReceive(cmd, null);
	}
	
	@Override
	public String toString(){
		return "Standard Client " + getServerURL() ;
	}
}
