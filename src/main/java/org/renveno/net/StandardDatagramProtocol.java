/*
 * Frames each datagram with a four-digit decimal id and a space ahead of the payload, and uses the
 * id to match replies to requests. A client numbers its frames itself and accepts only a reply
 * carrying the id it last sent. A server remembers the last accepted id per peer "host:port",
 * drops repeats and echoes that id in its answer. With retransmission on, it also keeps the last
 * answer per peer and resends it for a repeated request.
 */
package org.renveno.net;

import java.net.SocketAddress;
import java.util.Hashtable;

import org.renveno.BaseException;
import org.renveno.data.DataTools;

public class StandardDatagramProtocol extends SessionProtocol{
	private final int RESET_MSG_ID = 0;
	private final int MIN_MSG_ID = 1;
	private final int MAX_MSG_ID = 9999;
	/**
	 * Keys are peer strings from SocketTools.getSocketString; values are the last accepted id.
	 */
	Hashtable mMsgSeq=null;
	/**
	 * Last reply frame per peer; only created when retransmission is on.
	 */
	Hashtable mMsgBuf=null;
	private final boolean bRetransmitPacks;
	/**
	 * Starts at -1 so the first frame a client sends carries id 0.
	 */
	private int iMsgNumber=-1;

	public StandardDatagramProtocol(boolean retransmit_packs, boolean is_server){
		super(null,is_server);
		bRetransmitPacks = retransmit_packs;
		mMsgSeq = new Hashtable();
		if(bRetransmitPacks) mMsgBuf = new Hashtable();
	}
	
	protected byte[] onReceivedData(byte[] data, SocketAddress address)throws BaseException{
		byte[] message = null;
		if(mIsServer){
			boolean bRetransmition = false;
			String sockstr = SocketTools.getSocketString(address);
			int rec_number = 0;
			rec_number = _getFrameID(data);
			if((rec_number<RESET_MSG_ID || rec_number>MAX_MSG_ID)){
				throw new NetException.NetProtocolException("Bad msg id");
			}
			Integer last = (Integer)mMsgSeq.get(sockstr);
			// Accepts a first request, a higher id, the reset id 0, or a jump of at least 999
			// (9999/10 in integer math); e.g. last 9999 then 1 passes as a wrap-around, while last
			// 50 then 50 or 49 counts as a repeat.
			if(last==null || rec_number>last || rec_number==RESET_MSG_ID || Math.abs(rec_number-last)>=MAX_MSG_ID/10){
				mMsgSeq.put(sockstr, rec_number);
				message = _getFrameMessage(data);
			}else if(bRetransmitPacks){
				byte[] last_msg = (byte[])mMsgBuf.get(sockstr);
				// A repeat with a stored reply is signalled by exception so the caller resends
				// that reply; otherwise message stays null and the repeat is dropped.
				if(last_msg!=null) throw new RetransmitionException(last_msg,address);
			}
		}else{
			int id = _getFrameID(data);
			if(id!=iMsgNumber){
				throw new NetException.NetProtocolException("Bad datagram id");
			}
			message = _getFrameMessage(data);
		}
		return message;
	}
	
	public byte[] createMessageFrame(byte[] message,SocketAddress address) throws NetException.NetProtocolException{
		if(mIsServer){
			if(message==null) throw new NetException.NetProtocolException("Invalid message");
			String sockstr = SocketTools.getSocketString(address);
			Object msg_no = mMsgSeq.get(sockstr);
			// A server can only answer a peer it has already received from, since the reply reuses
			// that peer's id.
			if(msg_no==null) throw new NetException.NetProtocolException("No sequence number for message");
			byte[] tx = _createFrame(message, (Integer)msg_no);
			if(bRetransmitPacks) mMsgBuf.put(sockstr,tx);
			return tx;
		}else{
			String ret = "";
			iMsgNumber++;
			// After 9999 the client wraps to 1, not 0, so id 0 appears only on the first frame.
			if(iMsgNumber>=MAX_MSG_ID+1) iMsgNumber=MIN_MSG_ID;
			return _createFrame(message, iMsgNumber);
		}
	}
	
	private byte[] _createFrame(byte[] message, Integer msg_no){
		// Id 7 becomes "0007 ", so the payload starts at byte 5.
		String header = String.format("%04d ",msg_no);
		return DataTools.addArray(DataTools.convertStringToByteArray(header), message);
	}
	
	private byte[] _getFrameMessage(byte[] frame)throws NetException.NetProtocolException{
		// A frame needs the 5-byte header plus at least one payload byte.
		if(frame.length<6) throw new NetException.NetProtocolException("Bad datagram size");
		return DataTools.getSubArray(frame, 5);
	}

	private int _getFrameID(byte[] frame)throws NetException.NetProtocolException{
		if(frame.length<6) throw new NetException.NetProtocolException("Bad datagram size");
		Integer rec;
		try{
			// The first four bytes are read as decimal text; anything that is not a number raises
			// "Bad header".
			rec = Integer.valueOf(DataTools.convertByteArrayToString(DataTools.getSubArray(frame, 0, 4)).trim());
		}catch(Exception ex){
			throw new NetException.NetProtocolException("Bad header");
		}
		return rec;
	}
}
