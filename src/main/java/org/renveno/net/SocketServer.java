/*
 * A server that listens on one port over a datagram or stream transport and passes every received
 * message to the subclass's onReceivedData together with the sender's address. The constructor
 * opens the socket and starts a daemon SocketThread that loops. In datagram mode each pass
 * receives one packet. In stream mode each pass accepts one connection and starts an
 * AnswerSocketWorker, which registers itself in mConnections under its remote address. send,
 * flush, getStreamSocket and the broadcast helpers find stream peers through that table. close
 * clears mAlive, closes the connections and the listening socket, which unblocks the pending
 * receive or accept, and interrupts the thread.
 */
package org.renveno.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Level;

import org.renveno.BaseException;
import org.renveno.ThreadTools;
import org.renveno.data.DataTools;
import org.renveno.data.Loggable;
import org.renveno.data.Logger;

public abstract class SocketServer extends Loggable {

	protected abstract void onReceivedData(byte[] data, SocketAddress address) throws BaseException;

	protected boolean isAllowed(SocketAddress address) {
		// Accepts every address by default. Returning false makes AnswerSocketWorker close the
		// accepted socket and refuse it.
		return true;
	}

	/**
	 * Called on the server thread after a stream worker has started.
	 */
	protected void onConnected(SocketAddress address) {
	}

	/**
	 * Called from the worker's onClosed, and any exception it throws is ignored.
	 */
	protected void onDisconnected(SocketAddress address) {
	}

	public String toString() {
		return "Socket Server " + getSocketName();
	}

	public String getSocketName() {
		if (mTransportProtocol == null)
			return "";

		return "[" + mTransportProtocol.getName() + " " + String.valueOf(mPort) + "]";

	}

	int mPort = 0;
	/**
	 * Cleared by close. The thread loop, the receive paths and isSocketAlive check it so that
	 * nothing is handled after shutdown.
	 */
	boolean mAlive = true;
	TransportProtocol mTransportProtocol = null;
	DatagramSocket mDatagramSocket = null;
	SocketThread mThread = null;
	ServerSocket mStreamSocket = null;
	/**
	 * Used only for streams and null for datagrams. It maps each remote address to its
	 * AnswerSocketWorker, and multi-step accesses synchronize on it.
	 */
	final Hashtable mConnections;

	/**
	 * If a socket cannot be opened, for example because the port is taken, close releases whatever
	 * was opened. Errors from close are ignored so that the original cause is reported.
	 */
	public SocketServer(int port, TransportProtocol protocol) throws NetException {

		try {
			mPort = port;
			mTransportProtocol = protocol;

			switch (mTransportProtocol) {

			case DATAGRAM:
				mDatagramSocket = new DatagramSocket(port);
				mConnections = null;
				break;
			case STREAM:
				mStreamSocket = new ServerSocket(port);
				mConnections = new Hashtable();
				break;
			default:
				mConnections = null;
				break;
			}

			mThread = new SocketThread();
			mThread.setName("Thread-" + this.toString() + " protocol:" + protocol.getName() + " port:" + port);
			// A daemon thread does not keep the JVM running once other threads end.
			mThread.setDaemon(true);
			mThread.start();

		} catch (Exception ex) {

			try {
				close();
			} catch (Exception ex2) {
			}

			throw new NetException.NetInitializationException(this, ex);
		}
	}

	public void dispose() {

		try {
			close();
		} catch (Exception ex) {
		}

		super.dispose();
	}

	public int getPort() {
		return mPort;
	}

	public TransportProtocol getTransportProtocol() {
		return mTransportProtocol;
	}

	void close() throws NetException {

		log("Closing");

		// Cleared first so that the thread, woken by the socket closing, neither logs that
		// exception nor calls close again.
		mAlive = false;

		try {

			switch (mTransportProtocol) {

			case DATAGRAM:

				if (mDatagramSocket != null) {
					mDatagramSocket.close();
					mDatagramSocket = null;
				}

				break;
			case STREAM:

				try {
					// Client connections are closed before the listening socket. Failures here do
					// not stop the listener from closing.
					closeAllConnections();
				} catch (Exception ex) {
				}

				if (mStreamSocket != null) {
					mStreamSocket.close();
					ThreadTools.sleepNoInterruptedException(0);
					mStreamSocket = null;
				}

				break;
			}

			// Ends the loop if the thread is between blocking calls.
			mThread.interrupt();

		} catch (Exception ex) {
			throw new NetException.NetFinalizationException(this, ex);
		}

	}

	class SocketThread extends Thread {

		public void run() {

			// Exceptions in one pass are logged only while the server is alive, and the loop
			// continues with the next pass. If the loop stops while mAlive is still true, close is
			// called to release the sockets.
			while (mAlive && !isInterrupted()) {
				try {
					switch (mTransportProtocol) {

					case DATAGRAM:

						runDatagramProtocol();
						break;

					case STREAM:

						runStreamProtocol();
						break;
					}

				} catch (Exception ex) {
					if (mAlive)
					 	log("Exception in running thread - " + Logger.getExceptionDesc(ex));
				}

			}

			if (mAlive) {
				try {
					close();
				} catch (Exception ex) {
				}
			}
		}

	}

	private void runDatagramProtocol() throws BaseException {

		// Blocks until a packet arrives. Packets longer than 4096 bytes are truncated, and a
		// trimmed copy is handed on with the sender's address.
		byte[] rx = new byte[4096];
		DatagramPacket rtx = new DatagramPacket(rx, rx.length);

		try {
			mDatagramSocket.receive(rtx);
		} catch (IOException ex) {
			throw new NetException.NetInputException(ex);
		}

		if (mAlive) {

			byte[] brx = DataTools.getSubArray(rtx.getData(), 0, rtx.getLength());
			onReceivedData(brx, rtx.getSocketAddress());

		}

	}

	private void runStreamProtocol() throws Exception {

		// Blocks until a client connects. A refusal from isAllowed is logged, and onConnected is
		// then not called.
		Socket answerSocket = mStreamSocket.accept();

		if (mAlive && answerSocket != null) {

			try {

				AnswerSocketWorker w = new AnswerSocketWorker(answerSocket);
				w.start();

				onConnected(answerSocket.getRemoteSocketAddress());

			} catch (NetException.NetConnectionRefusedException ex) {
				log(ex);
			}

		}

	}

	public class AnswerSocketWorker extends SocketWorker {

		/**
		 * First any existing worker for the same remote address is closed, then isAllowed is
		 * checked, and only then is the worker registered. A client reconnecting from the same
		 * address and port thus replaces its old entry.
		 */
		AnswerSocketWorker(Socket answerSocket) throws NetException.NetConnectionRefusedException {
			super(answerSocket);
			setName("Thread-" + SocketServer.this.toString() + " answer socket worker");

			// get the socket address
			SocketAddress socket_address = answerSocket.getRemoteSocketAddress();

			// if this connection already exist, close the old
			SocketServer.this.closeConnection(socket_address);

			// check if this connection is allowed or not
			boolean can_connect = SocketServer.this.isAllowed(socket_address);

			if (!can_connect) {
				try {
					answerSocket.close();
				} catch (IOException ex) {
				}
				throw new NetException.NetConnectionRefusedException(socket_address);
			}

			synchronized (SocketServer.this.mConnections) {
				SocketServer.this.mConnections.put(socket_address, this);
			}
		}

		public boolean isSocketAlive() {
			// Reports false once the server is closed, even if this socket is still open.
			return SocketServer.this.mAlive && super.isSocketAlive();
		}

		protected void onClosed() {

			if (mBackgroundException != null) {
				SocketServer.this.log("Exception in connection thread: " + this.toString() + " - " + Logger.getExceptionDesc(mBackgroundException), Level.INFO);
			}

			// Removes this worker's table entry by remote address and notifies onDisconnected.
			// Errors in either step are ignored.
			SocketAddress address = getSocket().getRemoteSocketAddress();

			synchronized (SocketServer.this.mConnections) {
				try {
					SocketServer.this.mConnections.remove(address);
				} catch (Exception ex) {
				}
			}

			try {
				SocketServer.this.onDisconnected(address);
			} catch (Exception ex) {
			}

		}

		protected void onSocketMessage(byte[] msg) throws BaseException {
			SocketServer.this.onReceivedData(msg, getSocket().getRemoteSocketAddress());

		}
	}

	protected void send(byte[] tx, SocketAddress address) throws NetException {

		// Datagrams can go to any address. Streams require a registered connection, or
		// NetNotConnectedException is thrown.
		switch (mTransportProtocol) {
		case DATAGRAM:
			sendDatagram(tx, address);
			break;
		case STREAM:
			sendStream(tx, address);
			break;
		}
	}

	private void sendDatagram(byte[] tx, SocketAddress address) throws NetException {

		DatagramPacket dtx = new DatagramPacket(tx, tx.length);
		dtx.setSocketAddress(address);

		try {
			mDatagramSocket.send(dtx);
		} catch (IOException ex) {
			throw new NetException.NetOutputException(ex);
		}

	}

	private void sendStream(byte[] tx, SocketAddress address) throws NetException {
		SocketWorker worker = getWorker(address);

		if (worker == null) {
			throw new NetException.NetNotConnectedException(address);
		}

		worker.send(tx);
	}

	private void flushStream(SocketAddress address) throws NetException {
		SocketWorker worker = getWorker(address);

		if (worker == null) {
			throw new NetException.NetNotConnectedException(address);
		}

		worker.flush();
	}

	protected Socket getStreamSocket(SocketAddress address) throws NetException {

		SocketWorker worker = getWorker(address);

		if (worker == null) {
			throw new NetException.NetNotConnectedException(address);
		}

		return worker.getSocket();

	}

	protected void sendAll(byte[] tx) {

		// Datagram mode has no connection list, so nothing is sent. For streams, sending works on
		// a snapshot of addresses, and a failure for one peer is logged without stopping the rest.
		switch (mTransportProtocol) {
		case DATAGRAM:
			break;
		case STREAM:

			SocketAddress[] addresses = getConnections();

			for (SocketAddress address : addresses) {
				try {
					send(tx, address);
				} catch (Exception ex) {
					log("Exception sending broadcast to " + SocketTools.getSocketString(address) + " - " + Logger.getExceptionDesc(ex));
				}
			}

			break;
		}
	}

	protected void flush(SocketAddress address) {

		// Failures are logged, not thrown.
		switch (mTransportProtocol) {
		case DATAGRAM:
			break;
		case STREAM:
			try {
				flushStream(address);
			} catch (Exception ex) {
				log("Exception flushing " + SocketTools.getSocketString(address) + " - " + Logger.getExceptionDesc(ex));
			}
			break;
		}

	}

	protected void flushAll() {

		switch (mTransportProtocol) {
		case DATAGRAM:
			break;
		case STREAM:

			SocketAddress[] addresses = getConnections();

			for (SocketAddress address : addresses) {
				flush(address);
			}

			break;
		}

	}

	/**
	 * Copies the keys under the lock so callers can iterate without holding it. Returns null in
	 * datagram mode, and closeAllConnections checks for that.
	 */
	protected SocketAddress[] getConnections() {

		switch (mTransportProtocol) {
		case DATAGRAM:
			return null;
		case STREAM:

			SocketAddress[] ret;
			synchronized (mConnections) {
				ret = new SocketAddress[mConnections.size()];

				int i = 0;
				Enumeration addresses = mConnections.keys();

				while (addresses.hasMoreElements()) {
					ret[i++] = (SocketAddress) addresses.nextElement();
				}
			}

			return ret;
		}

		return null;
	}

	/**
	 * Tries a direct hash lookup first. On a miss, it scans the keys with equals and looks up the
	 * matching stored key. It returns null when no key matches.
	 */
	private AnswerSocketWorker getWorker(SocketAddress address) {
		AnswerSocketWorker ret = null;
		synchronized (mConnections) {
			ret = (AnswerSocketWorker) mConnections.get(address);
		}

		if (ret != null)
			return ret;

		SocketAddress[] addresses = getConnections();

		for (SocketAddress add : addresses) {
			if (address.equals(add)) {
				return getWorker(add);
			}
		}

		return null;
	}

	protected void closeAllConnections() {
		SocketAddress[] connections = getConnections();

		if (connections == null)
			return;

		for (SocketAddress connection : connections) {
			closeConnection(connection);
		}
	}

	protected void closeConnection(SocketAddress address) {

		switch (mTransportProtocol) {

		case DATAGRAM:

			break;

		case STREAM:

			// Closes the matching worker's socket and removes its entry at once, without waiting
			// for the worker's onClosed. In datagram mode there are no connections, so it does
			// nothing.
			SocketAddress[] addresses = getConnections();

			for (SocketAddress add : addresses) {
				if (address.equals(add)) {
					AnswerSocketWorker worker = getWorker(add);

					log("Closing connection to socket " + SocketTools.getSocketString(add));

					if (worker != null) {
						try {
							worker.getSocket().close();
						} catch (Exception ex) {
							log(ex);
						}
					}

					mConnections.remove(add);
				}
			}

			break;
		}
	}
}
