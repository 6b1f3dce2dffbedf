/*
 * Thread that owns one connected socket, reads it in chunks and hands each chunk to a subclass
 * through onSocketMessage. The loop ends when the peer closes, the socket is closed or the thread
 * is interrupted. A failure is kept in mBackgroundException rather than escaping the thread, and
 * once the loop ends the socket is closed before onClosed runs. send and flush are synchronized so
 * writes from other threads don't interleave.
 */
package org.renveno.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.renveno.BaseException;
import org.renveno.ExternalException;
import org.renveno.data.DataTools;

/**
 * Background thread to listen and process received information
 */
public abstract class SocketWorker extends Thread {
	private Socket mAnswerSocket;
	protected Exception mBackgroundException = null;
	private boolean mAlive = true;
	
	SocketWorker(Socket answerSocket){
		mAnswerSocket = answerSocket;
		// Daemon status lets the JVM exit while a worker is still blocked in read.
		setDaemon(true);
	}

	boolean isSocketAlive(){
		return (mAlive && mAnswerSocket.isConnected() && !mAnswerSocket.isClosed());
	}
	
	@Override
	public String toString(){
		return  SocketTools.getSocketString(mAnswerSocket.getRemoteSocketAddress());
	}
	
	protected synchronized void send(byte[] tx) throws NetException.NetOutputException{
		try{
			OutputStream output = mAnswerSocket.getOutputStream();
			output.write(tx);
		}catch(IOException ex){ throw new NetException.NetOutputException(ex);}
	}

	protected synchronized void flush() throws NetException.NetOutputException{
		try{
			OutputStream output = mAnswerSocket.getOutputStream();
			output.flush();
		}catch(IOException ex){ throw new NetException.NetOutputException(ex);}
	}

	public Socket getSocket(){ return mAnswerSocket; }
	
	protected abstract void onSocketMessage(byte[] tx) throws BaseException;
	protected abstract void onClosed();
	
	/**
	 * Loop to receive bytes from socket
	 */
	public void run() {		
		mAlive = true;
		try{
			InputStream input = mAnswerSocket.getInputStream();			
			while(!isInterrupted()){
				try{
					byte[] rec = new byte[4096];
					int bytes = input.read(rec);
					// Checked after read returns, so a socket closed while blocked ends the loop
					// without delivering data; a negative count means end of stream.
					if(!isSocketAlive()) break;
					if (bytes < 0) break;
					// Only the bytes actually read are passed on, so a 10-byte read yields a
					// 10-byte array, not the 4096-byte buffer.
					byte[] brx = DataTools.getSubArray(rec, 0, bytes);
					onSocketMessage(brx);
				}catch(BaseException ex){
					throw ex;
				}
			}
		}catch(BaseException ex){
			mBackgroundException = ex;
		}catch(Exception ex){ 
			// Exceptions other than BaseException are wrapped in ExternalException so the stored
			// failure has one base type.
			mBackgroundException = new ExternalException(ex);
		}finally{
			if(mAnswerSocket!=null) try{ mAnswerSocket.close(); }catch(Exception ex){};
			mAlive = false;
			onClosed();
		}
	}
}
