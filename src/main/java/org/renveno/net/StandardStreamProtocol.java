/*
 * Frames stream messages between STX (2) and ETX (3) bytes and reassembles them from chunks of any
 * size. State is kept across calls and not keyed by address, so one instance serves one stream.
 * Each complete message goes to onMessageReceived, and onReceivedData itself returns null.
 */
package org.renveno.net;

import java.net.SocketAddress;

import org.renveno.BaseException;
import org.renveno.data.DataTools;

public class StandardStreamProtocol extends SessionProtocol{
	public final int MAX_SIZE_STREAM_MSG = 500000;
	private boolean mReceivedSTX = false;
	private byte[] mBuffer=null;

	public StandardStreamProtocol(ProtocolListener socket, boolean is_server){
		super(socket, is_server);
	}
	
	protected byte[] onReceivedData(byte[] data, SocketAddress address) throws BaseException {
		byte[] aux = new byte[data.length];
		int aux_index = 0;
		for(byte b:data){
			if(b==2){ // STX
				mBuffer = null;
				aux_index = 0;
				mReceivedSTX = true;
			}else if(b==3){ // ETX
				if(mReceivedSTX){
					byte[] message = DataTools.getSubArray(aux, 0, aux_index);
					if(mBuffer!=null) message = DataTools.addArray(mBuffer, message);
					onMessageReceived(message, address);
					aux_index = 0;
					mReceivedSTX = false;
					mBuffer = null;
				}
			}else if(mReceivedSTX){
				aux[aux_index++] = b;
			}
		}
		// An unfinished frame is carried over in mBuffer and joined with the next chunk.
		if(aux_index>0){
			if(mBuffer==null) mBuffer = new byte[0];
			mBuffer = DataTools.addArray(mBuffer,DataTools.getSubArray(aux, 0, aux_index));
		}
		// A partial message over 500000 bytes is discarded, and scanning waits for a new STX.
		if(mBuffer!=null && mBuffer.length>MAX_SIZE_STREAM_MSG){
			mReceivedSTX = false;
			mBuffer = null;
		}
		return null;
	}	
	
	public byte[] createMessageFrame(byte[] message, SocketAddress address) throws NetException.NetProtocolException{
		if(message==null) throw new NetException.NetProtocolException("Null message");
		byte[] ret = new byte[message.length+2];
		// "ab" becomes the bytes 2, 'a', 'b', 3.
		ret[0] = 2; // STX
		System.arraycopy(message, 0, ret, 1, message.length);
		ret[ret.length-1] = 3; // ETX
		return ret;
	}
}
