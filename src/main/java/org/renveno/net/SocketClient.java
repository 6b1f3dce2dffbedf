/*
 * A client for one server address and port that sends byte requests and returns byte replies over
 * a datagram or stream transport. For datagrams it sends a packet and blocks on a socket receive
 * bounded by mTimeout. For streams, connect opens a socket and starts a StreamSocketWorker thread
 * that pushes each incoming message into mAnswerStream, and receiveStream polls that list until a
 * message arrives or the timeout passes. sendReceive serializes whole request/reply exchanges on
 * mSendReceiveLock and discards stale input before sending. For datagrams it also retries
 * timed-out attempts up to mRetries times.
 */
package org.renveno.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.logging.Level;

import org.renveno.BaseException;
import org.renveno.ThreadInterruptedException;
import org.renveno.ThreadTools;
import org.renveno.data.DataTools;
import org.renveno.data.Loggable;
import org.renveno.data.Logger;

public class SocketClient extends Loggable {

	String mServerAddress;
	int mServerPort;
	int mRetries;
	int mTimeout;

	public SocketClient(String server_address, int server_port, TransportProtocol protocol) {
		// Uses a default timeout of 5000 ms, applied as the socket timeout and as the polling
		// limit in receiveStream.
		this(server_address, server_port, protocol, 5000);
	}

	public SocketClient(String server_address, int server_port, TransportProtocol protocol, int timeout) {
		// Makes a single attempt per exchange, so a datagram timeout is not retried.
		this(server_address, server_port, protocol, 1, timeout);
	}

	/**
	 * mDefaultTimeout keeps the constructor value so restoreTimeout can undo a per-call override.
	 * Field initializers run before this body, so mConstantLocalPort is already true here. A
	 * datagram client therefore opens its socket at once and keeps one local port. A failure is
	 * only logged, and sendDatagram creates the socket later on demand.
	 */
	public SocketClient(String server_address, int server_port, TransportProtocol protocol, int retries, int timeout) {

		mServerAddress = server_address;
		mServerPort = server_port;
		mRetries = retries;
		mTimeout = timeout;
		mDefaultTimeout = timeout;

		mProtocol = protocol;
		if (mProtocol == TransportProtocol.DATAGRAM && mConstantLocalPort) {
			try {
				createSocket();
			} catch (NetException ex) {
				log(Logger.getExceptionDesc(ex), Level.SEVERE);
			}
		}

	}

	public void dispose() {

		// Errors while closing are swallowed so that super.dispose always runs.
		try {
			log("Disposing", Level.FINE);
			closeSocket();

		} catch (Exception ex) {
		}

		// the superclass dispose
		super.dispose();

	}

	int mLocalPort = -1;
	DatagramSocket mDatagramSocket = null;
	Socket mStreamSocket = null;
	TransportProtocol mProtocol = null;
	/**
	 * Queue of received stream messages. The worker thread fills it through onReceivedStream, and
	 * receiveStream takes messages oldest first. Steps that change it synchronize on the list
	 * itself.
	 */
	final ArrayList mAnswerStream = new ArrayList();

	/**
	 * A stream socket is created unconnected, so its getLocalPort is -1 until connect binds it.
	 */
	private void createSocket() throws NetException.NetInitializationException {

		try {
			switch (mProtocol) {

			case DATAGRAM:
				mDatagramSocket = new DatagramSocket();
				mDatagramSocket.setSoTimeout(mTimeout);
				mLocalPort = mDatagramSocket.getLocalPort();

				break;
			case STREAM:
				mStreamSocket = new Socket();
				mLocalPort = mStreamSocket.getLocalPort();
			}

			log("Created socket on port: " + mProtocol.getName() + " " + mLocalPort, Level.FINE);

		} catch (SocketException ex) {
			throw new NetException.NetInitializationException(this, ex);
		}

	}

	/**
	 * Nulling the references is what makes isConnected report false and lets sendDatagram and
	 * connect create a fresh socket.
	 */
	private void closeSocket() {

		if (mDatagramSocket != null || mStreamSocket != null) {
			log("Closing socket", Level.FINE);

			if (mDatagramSocket != null) {
				mDatagramSocket.close();
				mDatagramSocket = null;
			}

			if (mStreamSocket != null) {
				try {
					mStreamSocket.close();
				} catch (IOException ex) {
				}
				mStreamSocket = null;
			}
		}

		mLocalPort = -1;

	}

	/**
	 * Only an existing datagram socket is affected, and errors are ignored. Stream receives
	 * instead read mTimeout in receiveStream.
	 */
	private void setDatagramTimeout(int timeout) {

		try {
			if (mDatagramSocket != null)
				mDatagramSocket.setSoTimeout(timeout);
		} catch (Exception ex) {
		}

	}

	public void setTimeout(int timeout) {
		mTimeout = timeout;
		setDatagramTimeout(mTimeout);
	}

	public void restoreTimeout() {
		mTimeout = mDefaultTimeout;
		setDatagramTimeout(mTimeout);
	}

	// STREAM functions
	public void assertConnected() throws NetException.NetNotConnectedException {
		// A datagram client has no connection to check, so it always passes.
		if (mProtocol == TransportProtocol.DATAGRAM) {
			return;
		}

		if (!isConnected()) {
			throw new NetException.NetNotConnectedException();
		}
	}

	public void checkConnected() throws NetException {
		if (mProtocol == TransportProtocol.DATAGRAM) {
			return;
		}

		if (!isConnected()) {
			// Reconnects on demand. assertConnected then throws if the new connection is not
			// alive.
			connect();
		}

		assertConnected();

	}

	public boolean isConnected() {
		// Datagram clients always report false, while connect and disconnect return early for them
		// anyway.
		if (mProtocol == TransportProtocol.DATAGRAM) {
			return false;
		}

		// The client counts as connected only while both the socket and its worker exist and the
		// worker reports its socket alive.
		if (mStreamSocket == null || mStreamSocketWorker == null) {
			return false;
		}

		return mStreamSocketWorker.isSocketAlive();
	}

	StreamSocketWorker mStreamSocketWorker = null;
	/**
	 * When false, sendReceive closes the datagram socket after each attempt, so the next attempt
	 * gets a new socket and local port.
	 */
	private boolean mConstantLocalPort = true;
	private int mDefaultTimeout;

	/**
	 * Reads the connected socket on its own thread and hands each message to onReceivedStream.
	 */
	protected class StreamSocketWorker extends SocketWorker {

		StreamSocketWorker(Socket socket) throws NetException {
			super(socket);

			setName("Thread-" + SocketClient.this.toString() + " answer socket worker");
		}

		protected void onClosed() {

			// Only logs. The worker reference is kept, and isConnected relies on isSocketAlive to
			// detect the closed connection.
			if (mBackgroundException != null) {
				SocketClient.this.log("Exception in connection thread: " + this.toString() + " - " + Logger.getExceptionDesc(mBackgroundException), Level.INFO);
			}

		}

		protected void onSocketMessage(byte[] msg) throws BaseException {
			SocketClient.this.onReceivedStream(msg);

		}
	}

	/**
	 * Serializes connect and disconnect so that two threads cannot rebuild the socket at the same
	 * time.
	 */
	final Object mLock = new Object();

	public void connect() throws NetException {

		if (mProtocol == TransportProtocol.DATAGRAM)
			return;

		synchronized (mLock) {

			// Rechecks under the lock so that a concurrent caller that already connected is not
			// torn down. Any previous socket is closed and a fresh one is connected, with mTimeout
			// as the connect timeout. Any failure, including an unknown host, becomes
			// NetConnectionErrorException.
			if (!isConnected()) {

				try {
					closeSocket();
					createSocket();

					SocketAddress server = new InetSocketAddress(InetAddress.getByName(mServerAddress), mServerPort);
					mStreamSocket.connect(server, mTimeout);

					// create the stream socket worker
					mStreamSocketWorker = new StreamSocketWorker(mStreamSocket);
					mStreamSocketWorker.start();

				} catch (Exception ex) {
					throw new NetException.NetConnectionErrorException(ex);
				}

			}

		}
	}

	public void disconnect() {

		if (mProtocol == TransportProtocol.DATAGRAM)
			return;

		synchronized (mLock) {
			if (isConnected()) {
				closeSocket();
			}
		}

	}

	// DATAGRAM functions
	protected void sendDatagram(byte[] tx) throws NetException {

		try {
			// The host name is resolved on every send. The socket is created lazily if closeSocket
			// ran after a previous attempt.
			InetAddress address = InetAddress.getByName(mServerAddress);
			DatagramPacket txPack = new DatagramPacket(tx, tx.length, address, mServerPort);

			if (mDatagramSocket == null)
				createSocket();
			mDatagramSocket.send(txPack);

		} catch (IOException ex) {
			throw new NetException.NetOutputException(ex);
		}

	}

	protected byte[] receiveDatagram() throws NetException {

		try {
			// Datagrams longer than 4096 bytes are truncated by the socket. The copy is trimmed to
			// the received length, so a 12-byte reply returns a 12-byte array.
			byte[] rxData = new byte[4096];
			DatagramPacket rxPack = new DatagramPacket(rxData, rxData.length);

			if (mDatagramSocket == null)
				createSocket();
			mDatagramSocket.receive(rxPack);

			return DataTools.getSubArray(rxPack.getData(), 0, rxPack.getLength());

		} catch (SocketTimeoutException ex) {
			// The retry loop in sendReceive and clearDatagramRXBuffer both depend on a timeout
			// arriving as NetTimeoutException.
			throw new NetException.NetTimeoutException();
		} catch (IOException ex) {
			throw new NetException.NetInputException(ex);
		}

	}

	// STREAM functions
	protected void sendStream(byte[] tx) throws NetException {
		// Requires a prior successful connect, which creates mStreamSocketWorker.
		mStreamSocketWorker.send(tx);
	}

	public void onReceivedStream(byte[] pack) throws BaseException {
		// Runs on the worker thread. Appending under the list's lock keeps it consistent with
		// receiveStream's removal.
		synchronized (mAnswerStream) {
			mAnswerStream.add(pack);
		}

	}

	protected byte[] receiveStream() throws NetException, ThreadInterruptedException {

		// Polls with ThreadTools.sleepWaitLoop instead of blocking. With mTimeout 5000 and no
		// message, it gives up after about 5000 ms and throws NetTimeoutException. Each call
		// consumes exactly one queued message.
		long start = System.currentTimeMillis();

		while (mAnswerStream.isEmpty()) {
			ThreadTools.sleepWaitLoop();

			if ((System.currentTimeMillis() - start) >= mTimeout)
				break;

		}

		if (mAnswerStream.isEmpty())
			throw new NetException.NetTimeoutException();

		byte[] rx = null;

		synchronized (mAnswerStream) {

			rx = (byte[]) mAnswerStream.get(0);
			mAnswerStream.remove(0);

		}

		return rx;
	}

	// generic
	public void send(byte[] cmd) throws NetException {
		try {
			// Stream sends do not connect on demand, so connect must have run first. Failures are
			// logged at FINE and rethrown.
			switch (mProtocol) {

			case DATAGRAM:
				sendDatagram(cmd);
				break;
			case STREAM:
				sendStream(cmd);
				break;
			}
		} catch (NetException ex) {
			log("Exception sending: " + Logger.getExceptionDesc(ex), Level.FINE);
			throw ex;
		}
	}

	public byte[] receive() throws NetException, ThreadInterruptedException {
		try {
			switch (mProtocol) {

			case DATAGRAM:
				return receiveDatagram();

			case STREAM:
				return receiveStream();
			}

			return null;

		} catch (NetException ex) {
			log("Exception receiving: " + Logger.getExceptionDesc(ex), Level.FINE);
			throw ex;
		}

	}

	/**
	 * Held for a whole exchange so that concurrent callers cannot interleave requests and take
	 * each other's replies. Java monitors are reentrant, so the timeout overload can call the
	 * plain one while holding it.
	 */
	private final Object mSendReceiveLock = new Object();

	public byte[] sendReceive(byte[] cmd, Integer timeout) throws NetException, ThreadInterruptedException {

		synchronized (mSendReceiveLock) {
			try {

				// Only a positive value overrides the timeout. With 200, the exchange waits 200
				// ms, and afterwards the timeout returns to the constructor value, not to any
				// earlier setTimeout value.
				if (timeout != null && timeout > 0) {
					setTimeout(timeout);
				}

				byte[] ret = sendReceive(cmd);
				return ret;

			} finally {

				if (timeout != null && timeout > 0) {
					restoreTimeout();
				}

			}

		}
	}

	public byte[] sendReceive(byte[] cmd) throws NetException, ThreadInterruptedException {

		synchronized (mSendReceiveLock) {
			byte[] ret = null;

			try {
				switch (mProtocol) {
				case DATAGRAM:

					// With mRetries 3, a request is sent up to three times and the third timeout
					// is rethrown. Other NetExceptions end the loop at once. When mRetries is 0 or
					// less, nothing is sent and null is returned.
					for (int i = 1; i <= mRetries; i++) {

						try {
							clearDatagramRXBuffer();

							send(cmd);
							byte[] rec = null;
							byte[] rx = receive();

							return rx;

						} catch (NetException.NetTimeoutException ex) {
							log("Timeout #" + i, Level.FINE);

							if (i < mRetries)
								continue;

							throw ex;
						} finally {
							// Runs after every attempt, whether it returned or threw.
							if (!mConstantLocalPort) {
								closeSocket();
							}
						}

					}
					break;
				case STREAM:
					synchronized (mAnswerStream) {
						// Drops messages left over from earlier exchanges so the reply read below
						// belongs to this request. Stream exchanges are sent once, without
						// retries.
						mAnswerStream.clear();
					}

					send(cmd);
					ret = receive();
					break;
				}

			} catch (NetException ex) {
				log("Exception: " + Logger.getExceptionDesc(ex), Level.INFO);
				throw ex;
			}

			return ret;

		}
	}

	/**
	 * Reads with a 1 ms timeout until any NetException, discarding late replies from earlier
	 * exchanges, then restores mTimeout.
	 */
	private void clearDatagramRXBuffer() {

		// discard any remaining bit in the DATAGRAM buffer
		setDatagramTimeout(1);

		try {
			while (true) {
				receiveDatagram();
			}
		} catch (NetException ex) {
			setDatagramTimeout(mTimeout);
		}
	}

	public String toString() {
		return "Socket Client " + getServerURL();
	}

	public String getServerURL() {
		// Returns an empty string until both protocol and address are set. Otherwise it gives the
		// lower-cased protocol name, "://", address, ":" and port.
		if (mProtocol == null || mServerAddress == null)
			return "";

		return mProtocol.getName().toLowerCase() + "://" + mServerAddress + ":" + mServerPort;
	}

}
