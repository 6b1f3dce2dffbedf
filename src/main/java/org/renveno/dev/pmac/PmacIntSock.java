/*
 * Sends commands to a controller over TCP port 1025 and reads its replies. Each request is an
 * 8-byte header (request type, request code, then three 16-bit words sent high byte first),
 * optionally followed by a payload, written in one call. connect must run first: it waits out a
 * per-url pause since the last disconnect, opens the socket, runs a fixed startup exchange and
 * flushes. Every public command then checks the connection, calls flush, builds a CmdPacket and
 * goes through sendReceiveArray, which discards pending input, sends, reads and retries on
 * timeout. Every method shares the single sock field.
 */
package org.renveno.dev.pmac;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.logging.Level;

import org.renveno.BaseException;
import org.renveno.ThreadTools;
import org.renveno.data.DataTools;
import org.renveno.net.SocketTools;
import org.renveno.net.TransportProtocol;

/**
 * Relies on the parent PmacInt for getTimeout, getRetries and log, which set the wait limits, the
 * retry count and the logging used below.
 */
public class PmacIntSock extends PmacInt {

	// Commands
	// // package 8 bytes: byte-bRequestType (bidirectional) byte-bRequest word-wValue word-wIndex word-wLength
	// // Allowed bytes
	// // byte-bRequestType and byte-bRequest
	final byte VR_UPLOAD = (byte) 0xC0;
	/**
	 * Each packet built here puts one of these two values in its first byte: GETMEM, SETMEM and
	 * IPADDRESS use VR_UPLOAD, and all other requests use VR_DOWNLOAD.
	 */
	final byte VR_DOWNLOAD = (byte) 0x40;

	// // byte-Request for download (control) commands
	final byte VR_PMAC_SENDLINE = (byte) 0xB0;
	final byte VR_PMAC_GETLINE = (byte) 0xB1;
	final byte VR_PMAC_FLUSH = (byte) 0xB3;
	final byte VR_PMAC_GETMEM = (byte) 0xB4;
	final byte VR_PMAC_SETMEM = (byte) 0xB5;
	final byte VR_PMAC_SETBIT = (byte) 0xBA;
	final byte VR_PMAC_SETBITS = (byte) 0xBB;
	final byte VR_PMAC_PORT = (byte) 0xBE;
	final byte VR_PMAC_GETRESPONSE = (byte) 0xBF;
	final byte VR_PMAC_READREADY = (byte) 0xC2;
	final byte VR_CTRL_RESPONSE = (byte) 0xC4;
	final byte VR_PMAC_GETBUFFER = (byte) 0xC5;
	final byte VR_PMAC_WRITEBUFFER = (byte) 0xC6;
	final byte VR_PMAC_WRITEERROR = (byte) 0xC7;
	final byte VR_FWDOWNLOAD = (byte) 0xCB;
	// // byte-bRequest for upload (control) commands
	final byte VR_IPADDRESS = (byte) 0xE0;

	// Timeouts
	private final int FLUSH_TIMEOUT = 2560;
	/**
	 * TCP port used by connect; the host comes from the url.
	 */
	private final int PMAC_PORT = 1025;

	// Dimensions
	private final int ETHERNET_CMD_SIZE = 8;
	/**
	 * Caps the length of outgoing command strings and the wLength accepted in parsed replies.
	 * Receive buffers are this value plus the 8 header bytes.
	 */
	private final int MAX_SIZE_BDATA = 1492;
	/**
	 * Largest DPR transfer in bytes, which is 350 ints. receiveArray also uses it as a threshold:
	 * a chunk of at least this size means more data should be requested.
	 */
	private final int MAX_SIZE_DPR_DATA = (1400);
	// internal class
	private class CmdPacket {
		/**
		 * In-memory form of the wire header; sendPacket serialises it and receivePacket fills it.
		 */
		byte RequestType;
		byte Request;
		short wValue;
		short wIndex;
		short wLength;
		byte bData[] = null;
	}

	/**
	 * Null before connect and after disconnect; isConnected and every exchange depend on it.
	 */
	private Socket sock = null;

	/**
	 * Parsed by SocketTools for the host name and transport, and used as the key into
	 * mDisconnectionTimestamps.
	 */
	private final String url;

	public PmacIntSock(final String url) {
		this.url = url;
	}

	private void sendPacket(CmdPacket cp) throws BaseException {

		// The packet is the header plus any payload, so a null or empty bData sends only the 8
		// header bytes; a 2-byte command gives 10 bytes.
		int len = ETHERNET_CMD_SIZE;
		if ((cp.bData != null) && (cp.bData.length > 0)) {
			len += cp.bData.length;
		}

		byte buf[] = new byte[len];

		// Type of request
		buf[0] = cp.RequestType;
		// Request
		buf[1] = cp.Request;
		// wValue
		buf[2] = (byte) (cp.wValue >> 8 & 0xFF);
		// Words are split high byte first: wValue 2560 (0x0A00) becomes 0x0A then 0x00.
		buf[3] = (byte) (cp.wValue & 0xFF);
		// wIndex
		buf[4] = (byte) (cp.wIndex >> 8 & 0xFF);
		buf[5] = (byte) (cp.wIndex & 0xFF);
		// wLength
		buf[6] = (byte) (cp.wLength >> 8 & 0xFF);
		buf[7] = (byte) (cp.wLength & 0xFF);

		// data
		if ((cp.bData != null) && (cp.bData.length > 0)) {

			System.arraycopy(cp.bData, 0, buf, ETHERNET_CMD_SIZE, cp.bData.length);
		}

		// Header and payload go out in a single write of the whole buffer.
		try {
			// all at once
			sock.getOutputStream().write(buf);
		} catch (IOException ex) {
			throw new CommunicationException("Socket error", ex);
		}
	}

	/**
	 * Reads and drops whatever is already buffered, so an earlier late reply is not taken as the
	 * answer to the next request. IO errors here are ignored.
	 */
	private void flushReceivedBytes() {
		try {
			while (sock.getInputStream().available() > 0) {
				final byte buf[] = new byte[MAX_SIZE_BDATA + 8];
				sock.getInputStream().read(buf, 0, buf.length);
			}
		} catch (IOException ex) {
			// never mind
		}
	}

	/**
	 * Polls available() with short sleeps and throws ReceptionTimeoutException once more than
	 * getTimeout() ms have passed. It only ensures at least one byte is ready, not a full reply.
	 */
	private void waitAvailableBytes() throws BaseException, IOException {
		// Wait for bytes
		long init = System.currentTimeMillis();
		while (true) {
			if (sock.getInputStream().available() > 0) {
				return;
			}

			// Timeout
			if (System.currentTimeMillis() - init > getTimeout()) {
				throw new ReceptionTimeoutException();
			}
			ThreadTools.sleepWaitLoop();
		}
	}

	private CmdPacket receivePacket() throws BaseException {
		try {
			waitAvailableBytes();

			// Parse packet
			CmdPacket cp = new CmdPacket();
			final byte buf[] = new byte[MAX_SIZE_BDATA + ETHERNET_CMD_SIZE];
			// all at once
			int nbytes = sock.getInputStream().read(buf, 0, buf.length);

			if (nbytes < ETHERNET_CMD_SIZE) {
				throw new CommunicationException("Package too small");
			}

			// Request type
			cp.RequestType = buf[0];
			// Request
			cp.Request = buf[1];
			// wValue
			cp.wValue = (short) (buf[3] + ((short) buf[2] << 8));
			// wIndex
			cp.wIndex = (short) (buf[5] + ((short) buf[4] << 8));
			// wLength
			cp.wLength = (short) (buf[7] + ((short) buf[6] << 8));
			if (cp.wLength > MAX_SIZE_BDATA) {
				throw new CommunicationException("wLength too big");
			}

			// The whole reply must arrive in one read: a wLength of 4 needs exactly 12 bytes.
			if (cp.wLength != (nbytes - ETHERNET_CMD_SIZE)) {
				throw new CommunicationException("Bad message size");
			}

			cp.bData = new byte[cp.wLength];
			System.arraycopy(buf, ETHERNET_CMD_SIZE, cp.bData, 0, cp.wLength);

			return cp;
		} catch (IOException ex) {
			throw new CommunicationException("Socket error", ex);
		}
	}

	/**
	 * Returns the raw bytes of the first read, header included. While the last chunk reached
	 * MAX_SIZE_DPR_DATA it fetches more and appends it: chunks of 1400 then 300 bytes give 1700
	 * bytes. The loop also ends on the empty array getFollowingData returns on timeout.
	 */
	private byte[] receiveArray() throws BaseException {
		try {
			waitAvailableBytes();

			// Read data
			final byte buf[] = new byte[MAX_SIZE_BDATA + ETHERNET_CMD_SIZE];
			// all at once
			int nbytes = sock.getInputStream().read(buf, 0, buf.length);
			if (nbytes == 0) {
				throw new CommunicationException("No data");
			}
			byte[] ret = new byte[nbytes];
			System.arraycopy(buf, 0, ret, 0, nbytes);
			byte[] aux;
			while (nbytes >= MAX_SIZE_DPR_DATA) {
				aux = getFollowingData();
				ret = DataTools.addArray(ret, aux);
				nbytes = aux.length;
			}
			return ret;
		} catch (IOException ex) {
			throw new CommunicationException("Socket error", ex);
		}
	}

	private String receiveString() throws BaseException {
		final byte buf[] = receiveArray();
		return DataTools.convertByteArrayToString(buf);
	}

	/**
	 * Waits for a reply, reads one chunk and drops its content; only the arrival of some bytes is
	 * checked.
	 */
	private void receiveAck() throws BaseException {
		try {
			waitAvailableBytes();

			// Read data
			final byte buf[] = new byte[MAX_SIZE_BDATA + ETHERNET_CMD_SIZE];
			// all at once
			int nbytes = sock.getInputStream().read(buf, 0, buf.length);
			if (nbytes == 0) {
				throw new CommunicationException("No data");
			}
		} catch (IOException ex) {
			throw new CommunicationException("Socket error", ex);
		}
	}

	/**
	 * Sends FLUSH with FLUSH_TIMEOUT as wValue and no payload, clearing stale input before it and
	 * waiting for an acknowledgement after it. connect and each public command call it first.
	 */
	private void flush() throws BaseException {
		CmdPacket tx = new CmdPacket();
		tx.RequestType = VR_DOWNLOAD;
		tx.Request = VR_PMAC_FLUSH; // 0xB3
		tx.wValue = FLUSH_TIMEOUT;
		tx.wIndex = 0;
		tx.wLength = 0;
		tx.bData = null;
		// send and receive
		flushReceivedBytes();
		sendPacket(tx);
		receiveAck();
	}

	/**
	 * Input is rejected if it is blank or longer than MAX_SIZE_BDATA characters; wLength is set
	 * from the character count.
	 */
	private void sendLine(String in) throws BaseException {
		if (in.trim().length() == 0) {
			throw new BaseException("Bad input: empty string");
		}
		if (in.length() > MAX_SIZE_BDATA) {
			throw new BaseException("Bad input: string too big");
		}

		CmdPacket tx = new CmdPacket();
		tx.RequestType = VR_DOWNLOAD;
		tx.Request = VR_PMAC_SENDLINE;
		tx.wValue = 0;
		tx.wIndex = (short) 0;
		tx.wLength = (short) in.length();
		tx.bData = DataTools.convertStringToByteArray(in);
		// send and receive
		flushReceivedBytes();
		sendPacket(tx);
		receiveAck();
	}

	/**
	 * Requests the next part of a long reply with GETBUFFER. A reception timeout gives an empty
	 * array, which stops receiveArray's loop; other errors propagate.
	 */
	private byte[] getFollowingData() throws BaseException, IOException {
		CmdPacket tx = new CmdPacket();
		tx.RequestType = VR_DOWNLOAD;
		tx.Request = VR_PMAC_GETBUFFER;
		tx.wValue = 0;
		tx.wIndex = (short) 0;
		tx.wLength = MAX_SIZE_BDATA;
		tx.bData = null;
		// send and receive
		flushReceivedBytes();
		sendPacket(tx);
		try {
			waitAvailableBytes();
		} catch (ReceptionTimeoutException ex) {
			return new byte[0];
		}

		final byte buf[] = new byte[MAX_SIZE_BDATA + ETHERNET_CMD_SIZE];
		// all at once
		int nbytes = sock.getInputStream().read(buf, 0, buf.length);
		byte[] ret = new byte[nbytes];
		System.arraycopy(buf, 0, ret, 0, nbytes);
		return ret;
	}

	@Override
	public boolean isConnected() {
		if (sock == null) {
			return false;
		} else {
			return sock.isConnected();
		}
	}

	/**
	 * Static and shared by all instances, keyed by url, so a new connection waits even when a
	 * different instance closed the previous one.
	 */
	private static final Hashtable<String, Long> mDisconnectionTimestamps = new Hashtable<String, Long>();
	// Minimum time to wait between disconnections and new connections:
	private static final long DISCONNECTION_LATENCY = 500;

	@Override
	public void disconnect() throws BaseException {
		// /////////////////////////////////
		// Disconnect socket
		// /////////////////////////////////
		try {
			// A timestamp is stored only when a socket was open, so repeated disconnects do not
			// push the wait forward.
			if (sock != null) {
				sock.close();

				// Remember disconnection timestamp
				mDisconnectionTimestamps.put(url, System.currentTimeMillis());
			}

			sock = null;
		} catch (IOException ex) {
			throw new BaseException("Error in disconnection", ex);
		}
	}

	@Override
	public void connect() throws BaseException {
		log("Connecting", Level.FINE);
		try {
			// Closing any earlier socket first also records its timestamp, which the latency check
			// below then waits out.
			disconnect();

			// /////////////////////////////////
			// Open socket
			// /////////////////////////////////

			// Select protocol
			if (SocketTools.getTransportProtocol(url) == TransportProtocol.DATAGRAM) {
				throw new BaseException("PMAC UDP protocol not implemented");
			}

			// Open connection
			String dns = SocketTools.getDNS(url);

			// Resolve host
			InetAddress address = InetAddress.getByName(dns);
			SocketAddress sa = new InetSocketAddress(address, PMAC_PORT);

			// Wait minimum time after disconnection:
			final Long disconnection_timestamp = mDisconnectionTimestamps.get(url);
			if (disconnection_timestamp != null) {
				final long timespan = System.currentTimeMillis() - disconnection_timestamp;

				// A disconnect 200 ms ago gives a 300 ms sleep. A negative span, where the clock
				// went back, skips the wait.
				if ((timespan >= 0) && (timespan < DISCONNECTION_LATENCY)) {
					final long sleep_time = DISCONNECTION_LATENCY - timespan;
					log("Waiting minimum latency time after disconnection - sleeping " + sleep_time + "ms", Level.FINE);
					ThreadTools.sleep(sleep_time);
				}
			}

			sock = new Socket();
			// The connect timeout is never below 3000 ms, even when getTimeout() is smaller. The
			// startup exchange that follows sends its requests in a fixed order over the new
			// socket, each through flush and the retrying exchange.
			sock.connect(sa, Math.max(getTimeout(), 3000));

			// Set IP
			byte[] bret = getIPAddress(new byte[] { 0, 0, 0, 0 });
			String ret = getResponseString("I3=2I6=1I63=1I64=1?");
			ret = getResponseString("I9=2");
			// Get IP
			bret = getIPAddress(new byte[] { (byte) 212, (byte) 212, (byte) 18, 0 });

			// /////////////////////////////////
			// Flush after connection
			// /////////////////////////////////
			flush();

		} catch (UnknownHostException ex) {
			throw new BaseException("Invalid host name", ex);
		} catch (IOException ex) {
			throw new BaseException(ex.getMessage());
		}
	}

	/**
	 * retry starts at 1, so getRetries() is the total number of attempts. With 3, the request is
	 * sent three times and the third timeout is rethrown. Each attempt clears input and resends
	 * the full packet; other BaseExceptions are not retried.
	 */
	private byte[] sendReceiveArray(CmdPacket tx) throws BaseException {
		// Retries reception
		int retry = 1;
		while (true) {
			try {
				flushReceivedBytes();
				sendPacket(tx);
				return receiveArray();
			} catch (ReceptionTimeoutException ex) {
				// Check retry
				if (retry >= getRetries()) {
					throw ex;
				}

				++retry;

				// The log shows at most the first 50 characters of the payload followed by "...".
				String aux = DataTools.convertByteArrayToString(tx.bData);
				if (aux.length() > 50) {
					aux = aux.substring(0, 50) + "...";
				}
				log("Reception timeout in \"" + aux + "\" - retrying", Level.FINE);
			}
		}
	}

	private String sendReceiveString(CmdPacket tx) throws BaseException {
		final byte buf[] = sendReceiveArray(tx);
		return DataTools.convertByteArrayToString(buf);
	}

	// send command, receive confirmation
	@Override
	public String[] getResponse(String in) throws BaseException {
		// The reply is trimmed and split on carriage returns, so "1\r2\r" gives {"1","2"}.
		if (!isConnected()) {
			throw new CommunicationException("Not Connected");
		}

		if (in.trim().length() == 0) {
			throw new BaseException("Bad input: empty string");
		}

		if (in.length() > MAX_SIZE_BDATA) {
			throw new BaseException("Bad input: string too big");
		}
		flush();
		// prepare communication
		CmdPacket tx = new CmdPacket();
		tx.RequestType = VR_DOWNLOAD;
		tx.Request = VR_PMAC_GETRESPONSE;
		tx.wValue = 0;
		tx.wIndex = (short) 0;
		tx.wLength = (short) in.length();
		tx.bData = DataTools.convertStringToByteArray(in);
		// communicate
		final String rec = sendReceiveString(tx);
		final String[] ret = rec.trim().split("\r");
		return ret;
	}

	/**
	 * Sends the given bytes as the payload of an IPADDRESS request and returns the raw reply
	 * bytes.
	 */
	public byte[] getIPAddress(byte[] ip) throws BaseException {
		if (!isConnected()) {
			throw new CommunicationException("Not Connected");
		}

		flush();
		// prepare communication
		CmdPacket tx = new CmdPacket();
		tx.RequestType = VR_UPLOAD;
		tx.Request = VR_IPADDRESS;
		tx.wValue = 0;
		tx.wIndex = (short) 0;
		tx.wLength = (short) ip.length;
		tx.bData = ip;
		// communicate
		return sendReceiveArray(tx);
	}

	/**
	 * split always returns at least one element, so index 0 exists even for an empty reply.
	 */
	public String getResponseString(String in) throws BaseException {
		return getResponse(in)[0];
	}

	@Override
	public String[] getControlResponse(String in) throws BaseException {
		if (!isConnected()) {
			throw new CommunicationException("Not connected");
		}
		if (in.trim().length() == 0) {
			throw new BaseException("Bad input: empty string");
		}

		// Only one character is allowed. It is lowercased and mapped to wValue as its code minus
		// 'a' plus 1, so 'B' gives 2.
		if (in.length() > 1) {
			throw new BaseException("Bad input: string too big");
		}

		// select number
		short val = (short) (DataTools.convertStringToByteArray(in.toLowerCase())[0] - (byte) ('a') + 1); // a=1, b=2
		flush();
		// prepare communication
		CmdPacket tx = new CmdPacket();
		tx.RequestType = VR_DOWNLOAD;
		tx.Request = VR_CTRL_RESPONSE;
		tx.wValue = val;
		tx.wIndex = (short) 0;
		// Sent without a payload; wLength gives the largest reply size.
		tx.wLength = MAX_SIZE_BDATA;
		tx.bData = null;
		final String rec = sendReceiveString(tx);
		final String[] ret = rec.trim().split("\r");
		return ret;
	}

	@Override
	public int[] getDPR(int offset, int size) throws BaseException {
		// convert to bytes
		int offset_bytes = offset * 4;
		int size_bytes = size * 4;

		// offset and size count 32-bit words and are checked as bytes. Offset 100 with size 10
		// covers bytes 400 to 440, which must end within 65536. The size must be between 1 and
		// 1400 bytes.
		if (!isConnected()) {
			throw new CommunicationException("Not Connected");
		}

		if (((offset_bytes + size_bytes) > 64 * 1024) || (offset_bytes < 0)) {
			throw new BaseException("Bad input: outside DPRAM range");
		}

		if ((size_bytes > MAX_SIZE_DPR_DATA) || (size_bytes <= 0)) {
			throw new BaseException("Bad input: array size");
		}

		flush();
		// prepare communication
		CmdPacket tx = new CmdPacket();
		tx.RequestType = VR_UPLOAD;
		tx.Request = VR_PMAC_GETMEM;
		// Byte offsets of 32768 or more become negative shorts, but sendPacket still writes the
		// same 16 bits. For example, 40000 is sent as 0x9C 0x40.
		tx.wValue = (short) offset_bytes;
		tx.wIndex = (short) 0;
		tx.wLength = (short) size_bytes;
		tx.bData = null;
		// communicate
		byte[] arr = sendReceiveArray(tx);
		// interpret data
		int[] ret = new int[size];
		// Each int is built from 4 reply bytes, low byte first: 0x78 0x56 0x34 0x12 gives
		// 0x12345678. The reply must hold at least 4*size bytes.
		for (int i = 0; i < size; ++i) {
			ret[i] = ((arr[(i * 4) + 3] & 255) << 24) + ((arr[(i * 4) + 2] & 255) << 16)
					+ ((arr[(i * 4) + 1] & 255) << 8) + (arr[(i * 4)] & 255);
		}
		return ret;
	}

	@Override
	public void setDPR(int offset, int in[]) throws BaseException {
		// convert to bytes
		int offset_bytes = offset * 4;
		int size = in.length;
		int size_bytes = in.length * 4;

		if (!isConnected()) {
			throw new CommunicationException("Not Connected");
		}

		if (((offset_bytes + size_bytes) > 64 * 1024) || (offset_bytes < 0)) {
			throw new BaseException("Bad input: outside DPRAM range");
		}

		if ((size_bytes > MAX_SIZE_DPR_DATA) || (size_bytes <= 0)) {
			throw new BaseException("Bad input: array size");
		}

		// convert data
		byte[] arr = new byte[size_bytes];
		// Each int is split low byte first, the reverse of getDPR: 0x12345678 becomes 78 56 34 12.
		for (int i = 0; i < size; ++i) {
			arr[(i * 4) + 3] = (byte) (in[i] >> 24 & 255);
			arr[(i * 4) + 2] = (byte) (in[i] >> 16 & 255);
			arr[(i * 4) + 1] = (byte) (in[i] >> 8 & 255);
			arr[(i * 4)] = (byte) (in[i] & 255);
		}

		flush();
		// prepare communication
		CmdPacket tx = new CmdPacket();
		tx.RequestType = VR_UPLOAD;
		tx.Request = VR_PMAC_SETMEM;

		tx.wValue = (short) offset_bytes;
		tx.wIndex = (short) 0;
		tx.wLength = (short) size_bytes;
		// The reply to SETMEM is read, with retries, and then discarded, so a missing reply still
		// ends in a timeout exception.
		tx.bData = arr;

		// communicate
		sendReceiveArray(tx);
	}

	@Override
	public String toString() {
		return "Pmac interface: " + url;
	}
}
