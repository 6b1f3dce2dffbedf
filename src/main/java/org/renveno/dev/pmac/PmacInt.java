/*
 * Abstract link to a controller. Subclasses open and close the connection and send text commands
 * and single control characters that return response lines. They also read or write dual-ported
 * memory as int words, sharing a retry count and a timeout setting.
 */
package org.renveno.dev.pmac;

import org.renveno.BaseException;
import org.renveno.data.Loggable;

public abstract class PmacInt extends Loggable {
	
	@Override
	public void dispose() {
		// Disconnect errors are swallowed so that super.dispose() still runs.
		try {
			disconnect();
		} catch (Exception ex) {
		}
		super.dispose();
	}
	
	public static class CommunicationException extends BaseException {

		public CommunicationException(String desc) {
			super(desc);
		}
		public CommunicationException(Throwable cause) {
			super("Communication error", cause);
		}
		public CommunicationException(String desc, Throwable cause) {
			super(desc, cause);
		}

	}
	
	/**
	 * An inner, non-static class, so each instance needs an enclosing PmacInt.
	 */
	public class ReceptionTimeoutException extends CommunicationException {
		ReceptionTimeoutException() {
			super("Reception timeout");
		}
	}

	/**
	 * Attempt count, default 2; PmacIntNative.getResponse tries a command this many times.
	 */
	private int mRetries = 2;
	public void setRetries(int value) {mRetries = value;}
	public int getRetries() {return mRetries;}

	private int mTimeout = 2000;
	public void setTimeout(int value) {mTimeout = value;}
	public int getTimeout() {return mTimeout;}



	public abstract boolean isConnected();
	public abstract void disconnect() throws BaseException;
	public abstract void connect() throws BaseException;
	public abstract String[] getResponse(String command) throws BaseException;
	public abstract String[] getControlResponse(String command) throws BaseException;
	public abstract int[] getDPR(int offset, int size) throws BaseException;
	public abstract void setDPR(int offset, int[] values) throws BaseException;
}
