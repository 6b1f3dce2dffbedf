package org.renveno.ctrl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.logging.Level;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;

import org.renveno.MessageManager;
import org.renveno.ThreadInterruptedException;
import org.renveno.ThreadTools;
import org.renveno.TimeoutException;
import org.renveno.data.DataTools;
import org.renveno.platform.PlatformTools;

/**
 * This class encapsulates functionalities of serial port connected device.
 * Provides different methods to send and receive data to and from a serial
 * port.
 */
public class SerialPortDevice extends Device
		implements SerialPortEventListener {

	// Port identifier object
	CommPortIdentifier mPortId = null;

	// Input stream
	InputStream mInputStream = null;

	// Output stream
	OutputStream mOutputStream = null;

	// Serial port object
	SerialPort mSerialPort = null;

	// Port name
	String port = null;

	// Port communication parameters
	int baud_rate;
	int data_bits;
	int stop_bits;
	int parity;
	
	/**
	 * Class constructor. Calls constructor of the superclass.
	 * @param name Device name. Needed to find configuration properties
	 * specific for this device.
	 */
	public SerialPortDevice(String name) {

		// Call constructor of the superclass
		super(name);

		// Delayed configuration
		setConfigured(false);
	}

	/**
	 * Class constructor.
	 * @param name Device name.
	 * @param port Port name, e.g. "COM1".
	 * @param baud_rate Baud rate in bps.
	 */
	public SerialPortDevice(String name, String port, int baud_rate) {

		// Initialize basic parameters
		this(name);

		// Configure serial port
		configure(port, baud_rate);
	}

	/**
	 * Class constructor.
	 * @param name Device name.
	 * @param port Port name, e.g. "COM1".
	 * @param baud_rate Baud rate in bps.
	 * @param data_bits Number of data bits.
	 * @param stop_bits Number of stop bits.
	 * @param parity Parity mode.
	 */
	public SerialPortDevice(String name, String port, int baud_rate, int data_bits, int stop_bits, int parity) {

		// Initialize basic parameters
		this(name);

		// Configure serial port
		configure(port, baud_rate, data_bits, stop_bits, parity);
	}
	
    /**
     * Serial port timeout.
     */
    public class SerialPortTimeoutException extends Device.CommunicationFailureException {

        public SerialPortTimeoutException() {
            super(MessageManager.getSerialPortTimeoutExceptionMsg());
        }
    }

    /**
     * Serial port is not opened.
     */
    public class SerialPortNotOpenedException extends Device.CommunicationFailureException {

        public SerialPortNotOpenedException() {
            super(MessageManager.getPortNotOpenedExceptionMsg());
        }
    }

    /**
     * Serial port write exception.
     */
    public class SerialPortWriteException extends Device.CommunicationFailureException {

        public SerialPortWriteException(Throwable cause) {
            super(MessageManager.getSerialPortWriteExceptionMsg(), cause);
        }
    }

    /**
     * Serial port read exception.
     */
    public class SerialPortReadException extends Device.CommunicationFailureException {

        public SerialPortReadException(Throwable cause) {
            super(MessageManager.getSerialPortReadExceptionMsg(), cause);
        }
    }

    /**
     * Cannot execute serial methods in asynchronous mode exception.
     */
    public class SerialPortAsyncNotSupportedException extends Device.CommunicationFailureException {

        public SerialPortAsyncNotSupportedException() {
            super(MessageManager.getSerialPortAsyncNotSupportedExceptionMsg());
        }
    }

    /**
     * Serial port receive overload.
     */
    public class SerialPortReceiveOverloadException extends Device.CommunicationFailureException {

        public SerialPortReceiveOverloadException() {
            super(MessageManager.getSerialPortReceiveOverloadExceptionMsg());
        }
    }
	
	/**
	 * Serial port configuration method (8 data bits, 1 stop bit, no parity).
	 * @param port Port name, e.g. "COM1".
	 * @param baud_rate Baud rate in bps.
	 */
	public void configure(String port, int baud_rate) {

		configure(port, baud_rate, 8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
	}

	/**
	 * Serial port configuration method.
	 * @param port Port name, e.g. "COM1".
	 * @param baud_rate Baud rate in bps.
	 * @param data_bits Number of data bits.
	 * @param stop_bits Number of stop bits.
	 * @param parity Parity mode.
	 */
	public void configure(String port, int baud_rate, int data_bits, int stop_bits, int parity) {

		// Store port configuration parameters
		this.port      = port;
		// Values are only stored here; an already open port keeps its old parameters until the
		// next open().
		this.baud_rate = baud_rate;
		this.data_bits = data_bits;
		this.stop_bits = stop_bits;
		this.parity    = parity;

		// Done
		setConfigured(true);
	}

	/**
	 * The port is closed first, so re-initializing releases a port this device still holds before
	 * opening it again.
	 */
	protected void doInitialize() throws Device.DeviceInitializationException, ThreadInterruptedException {
		
		try {

			// Close serial port
			close();
			
			// Open serial port
			open();
		}
		catch (Device.DeviceInitializationException ex) {
			
			// Initialization exceptions pass through unchanged; any other exception is wrapped
			// exactly once.
			throw ex;
		}
		catch (Exception ex) {

			throw new Device.DeviceInitializationException(ex);
		}
	}

	public void dispose() {
		
		// Guard
		if (isDisposed())
			return;

		// Close serial port
		try {

			// Close errors are swallowed so super.dispose() always runs. The isDisposed() guard
			// makes repeated calls no-ops.
			close();
		}
		catch (Exception ex) {
		}
		
		// Parent dispose
		super.dispose();
	}

	/**
	 * Open serial port.
	 * @throws Device.DeviceException If an error occurs while initializing port.
	 */
	public synchronized void open() throws Device.DeviceException, ThreadInterruptedException {

		// Simulated device
		if (isSimulated())
			// Do nothing
			return;

		// The port is opened with a 2000 ms wait for ownership. If any step fails, close()
		// releases whatever was acquired. Each of its release steps has its own try, so a
		// half-built state with null streams is only logged.
		try {

			// Create port identifier object
			mPortId = CommPortIdentifier.getPortIdentifier(port);
	
			// Open serial port
			mSerialPort = (SerialPort)mPortId.open(getClass().getSimpleName(), 2000);
	
			// Create input stream
			mInputStream = mSerialPort.getInputStream();
	
			// Create output stream
			mOutputStream = mSerialPort.getOutputStream();
	
			// Add event listener
			mSerialPort.addEventListener(this);
			
			// Set notification
			mSerialPort.notifyOnDataAvailable(isAsynchronous());
	
			// Set parameters
			mSerialPort.setSerialPortParams(baud_rate, data_bits, stop_bits, parity);
		}
		catch (Exception ex) {

			// Cleanup
			close();
			
			// Generate Device.DeviceInitializationException exception
			throw new Device.DeviceInitializationException(ex);
		}
	}

	/**
	 * Query the status of the connection
	 */
	public boolean isOpen() {

		// Simulated device
		if (isSimulated())
			// Do nothing
			return true;
		
		// This reflects only whether a port object is held. open() sets it and close() clears it.
		return (mSerialPort != null);
	}

	public synchronized void close() throws ThreadInterruptedException {

		// Simulated device
		if (isSimulated())
			// Do nothing
			return;

		if (mSerialPort != null) {

			// Notification disable
			try {

				// Notification and the listener are removed before the streams close, so
				// serialEvent is no longer called on a stream being closed.
				mSerialPort.notifyOnDataAvailable(false);
			}
			catch (Exception ex) {

				log("Error disabling notification: "+ex.getMessage());
			}

			// Remove listener
			try {
				
				mSerialPort.removeEventListener();
			}
			catch (Exception ex) {

				log("Error removing listener: "+ex.getMessage());
			}

			// Reset receive timeout
			try {

				mSerialPort.enableReceiveTimeout(0);
			}
			catch (Exception ex) {

				log("Error resetting receive timeout: "+ex.getMessage());
			}
			
			// Close input stream
			try {

				mInputStream.close();
			}
			catch (Exception ex) {

				log("Error closing input stream: "+ex.getMessage());
			}

			// Close output stream
			try {

				mOutputStream.close();
			}
			catch (Exception ex) {

				log("Error closing output stream: "+ex.getMessage());
			}

			// Close port
			try {

				mSerialPort.close();
			}
			catch (Exception ex) {

				log("Error closing serial port: "+ex.getMessage());
			}

			// Nullify variables to let them go for GC
			mInputStream  = null;
			mOutputStream = null;
			mPortId       = null;
			// The weak reference is taken before the field is cleared, so it is the last reference
			// this object holds. A TimeoutException from the 5000 ms wait is only logged, and
			// close still returns normally.
			WeakReference<SerialPort> ref = new WeakReference<SerialPort>(mSerialPort);
			mSerialPort   = null;
			
			// Wait until the port object is finalized
			try {
				
				PlatformTools.waitFinalized(ref, 5000);
			}
			catch (TimeoutException ex) {
				
				log("Timeout waiting GC finalize object", Level.WARNING);
			}
		}
	}

	/**
	 * Search and return the active serial port notification thread.
	 * @return Active serial port notification thread (null if not found).
	 */
	protected Thread getSerialPortNotificationThread() {

		// Search current thread group
		Thread thread;
		ThreadGroup tg = Thread.currentThread().getThreadGroup();
		int num_threads = tg.activeCount();
		Thread[] threads = new Thread[num_threads];
		// Non-recursive: only threads of the current group
		num_threads = tg.enumerate(threads, false);
		// enumerate() returns the count actually copied, which can be below activeCount(), and it
		// silently drops threads that do not fit the array. The match is on the exact thread name
		// and a live thread.
		for (int i = 0; i < num_threads; i++) {

			// Get thread
			thread = threads[i];

			if ((thread.getName().equals("Win32SerialPort Notification thread")) &&
					(thread.isAlive()))
				// Found
				return thread;
		}

		// Not found
		return null;
	}

	/**
	 * Send ASCII bytes using serial port.
	 * @param tx Bytes to be sent.
	 * @throws Device.DeviceException..
	 */
	public synchronized void write(byte tx[]) throws Device.DeviceException {

		// Write data
		_write(tx);
		
		// Logging
		log(TX_PREFIX, tx);
	}
	/**
	 * No logging happens here, so each public write logs its own form: bytes for write(byte[]) and
	 * text for write(String). A simulated device sends nothing, but the caller still logs.
	 */
	private synchronized void _write(byte tx[]) throws Device.DeviceException {

		// Simulated device
		if (isSimulated())
			// Do nothing
			return;
		
		// Check if serial port is opened
		if (!isOpen())
			throw new SerialPortNotOpenedException();
		
		// A SerialPortWriteException is a CommunicationFailureException, so the retrying
		// waitAnswer overloads send the query again after it.
		try {

			// Send data to the serial port
			mOutputStream.write(tx);
		}
		catch (IOException ex) {

			throw new SerialPortWriteException(ex);
		}
	}	

	/**
	 * Send ASCII bytes using serial port.
	 * @param str String to be sent.
	 * @throws Device.DeviceException..
	 */
	public void write(String str) throws Device.DeviceException {

		// Write data
		_write(DataTools.convertStringToByteArray(str));
		
		// Logging
		log(TX_PREFIX, str);
	}

	// Lock shared by serialEvent and setAsynchronous
	final Object mSerialEventLock = new Object();

	/**
	 * Serial event handler.
	 * @param event Serial port event.
	 */
	public void serialEvent(SerialPortEvent event) {

		// Synchronized lock
		synchronized (mSerialEventLock) {

	    	// Not for synchronous mode
		    if (!isAsynchronous())
		    	return;
		    
			// The mode check runs under mSerialEventLock, so setAsynchronous cannot switch mode
			// mid-drain. Any exception discards the partially assembled line in rx_buf.
			try {

				switch (event.getEventType()) {
				
				// Other event types are ignored.
				case SerialPortEvent.DATA_AVAILABLE:
	
					// Read bytes from input stream until empty or end of stream
					int rx;
					// available() is tested before read(), so read() never blocks this
					// notification thread.
					while ((mInputStream.available() > 0) && ((rx = mInputStream.read()) != -1)) {
	
						// Process byte
						onRecByte((byte)rx);
					}
					break;
				}
			}
			catch (Exception e) {
	
				// Reset buffer
				rx_buf = new StringBuffer();
			}
		}
	}

	// Flag to enable event callbacks
	private boolean mEventCallbacksEnabled = true;

	/**
	 * Enables/disables event callbacks.
	 * @param enable Flag to denote event callbacks should be enabled.
	 */
	public void enableEventCallbacks(boolean enable) {

		// Store flag
		mEventCallbacksEnabled = enable;
	}

	/**
	 * Queries the state of the event callbacks.
	 * @return Flag indicating if event callbacks are enabled.
	 */
	public boolean isEventCallbacksEnabled() {

		return mEventCallbacksEnabled;
	}

	// Receiving buffer
	private StringBuffer rx_buf = new StringBuffer();

	/**
	 * Byte receiving method.
	 * @param rx Byte received.
	 */
	protected void onRecByte(byte rx) {
	
	    // CR and LF both end a line. An empty buffer is skipped, so "OK\r\n" yields one
	    // onRecString("OK") rather than an extra empty message.
	    switch(rx) {
	    case 0x0A:
	    case 0x0D: // LF/CR
	
	    	// Check if received string is end-of-msg
	   		if (rx_buf.length() > 0) {
	
	   			// Convert receive buffer to string
	   			String rec = rx_buf.toString();

	   			// Logging
	            log(RX_PREFIX, rec);
	
			    // Reporting message to monitoring clients
			    onRecString(rec);
	
			    // Reset receive buffer
			    rx_buf = new StringBuffer();
	    	}
	    	break;
	    	
	    // (char) on a negative byte sign-extends: byte 0xC3 becomes char 0xFFC3, not 0x00C3.
	    default:
	        
	    	// Append byte to buffer
	        rx_buf.append((char)rx);
	        break;
	    }
	}

	/**
	 * String receiving method.
	 * @param str String received.
	 */
	protected void onRecString(String str) {

		// Override in subclasses
	}

	/**
	 * Flushes serial port receiving buffer.
	 */
	public synchronized void flush() {

		// Only bytes already buffered are discarded. When the port is closed the stream is null,
		// and the resulting exception is swallowed.
		try {

			// Empty serial buffer
			while (mInputStream.available() > 0) 
				mInputStream.read();
		}
		catch (Exception ex) {

			// Do nothing
		}
	}

	/**
	 * Sets the communication mode.
	 * @param async Flag to indicate asynchronous mode.
	 */
	public synchronized void setAsynchronous(boolean async) {

	    // Synchronize with serialEvent method
	    synchronized (mSerialEventLock) {

	    	// Holding mSerialEventLock makes the switch wait for any serialEvent drain in
	    	// progress.
	    	super.setAsynchronous(async);

	    	// Update data notification on an open port
	    	if (mSerialPort != null)
	    		mSerialPort.notifyOnDataAvailable(async);
	    }
	}
	
	/**
	 * Blocking method that waits for a string.
	 * @param timeout Msecs to wait for data. If <=0 then infinite.
	 * @return Received string (null if simulated).
	 */
	public synchronized String waitString(int timeout)
			throws Device.DeviceException, ThreadInterruptedException {

		// The wait uses a CR LF trailer, no header and no extra bytes. The returned string
		// includes the CR LF.
		String trailer = DataTools.convertByteArrayToString(
				new byte[] {0x0D, 0x0A});

		return waitString(null, trailer, 0, timeout);
	}
	/**
	 * A null header accepts data from the first byte. Once the trailer has matched, each further
	 * byte counts down 'bytes'. For example, trailer "\r\n" with bytes 2 on input "OK\r\nAB"
	 * returns "OK\r\nAB".
	 */
	public synchronized String waitString(String header, String trailer, int bytes, int timeout)
			throws Device.DeviceException, ThreadInterruptedException {

		// Simulated device
		if (isSimulated())
			// Do nothing
			return null;

		// Save current async mode
		boolean was_async = isAsynchronous();
		
		// Process parameters
		boolean found_header  = (header == null);
		boolean found_trailer = (trailer == null);

		// Message buffer
		StringBuffer msg_buf = new StringBuffer();

		try {

			// Asynchronous mode is suspended so serialEvent cannot consume the bytes this loop
			// reads. The finally block restores it, even on timeout.
			if (was_async)
				// Set synchronous mode
				setAsynchronous(false);

			// Start time
			long init = System.currentTimeMillis();

			// Read from input stream until timeout
			int rx;
			// The timeout is measured from entry and tested only while no byte is pending.
			while (true) {

				if (mInputStream.available() > 0) {

					// Read one byte
					if ((rx = mInputStream.read()) != -1) {

						if (found_header) {

							// Store byte
							msg_buf.append((char)rx);

							// Check trailer
							if (!found_trailer) {

								// Check for end of frame
								if (msg_buf.toString().endsWith(trailer))
									// Trailer found
									found_trailer = true;
							}
							// If found trailer check number of additional bytes
							else
								bytes--;

							// If found trailer and no additionals go out
							if ((found_trailer) && (bytes == 0)) {

								// Convert to string
								String ret = msg_buf.toString();

								// Logging
								log(RX_PREFIX, ret);

								return ret;
							}
						}
						else {

							// Store byte
							msg_buf.append((char)rx);

							// Check header
							if (msg_buf.toString().endsWith(header)) {

								// Reset msgbuf to header
								msg_buf = new StringBuffer();
								// Everything before the header is dropped, and the header itself
								// is kept. With header "$", input "xx$AB\r\n" returns "$AB\r\n".
								msg_buf.append(header);

								// Header found
								found_header = true;
							}
						}
					}
				}
				else {
					
					// Timeout check
					if ((timeout > 0) && (System.currentTimeMillis() - init > timeout)) {

						// Timeout
						throw new SerialPortTimeoutException();
					}
					else {

						// Wait a little bit (DO NOT cpu busy loop)
						ThreadTools.sleepWaitLoop();
					}
				}
			}
		}
		catch (IOException ex) {

			// Timeouts and read failures both surface as CommunicationFailureException subclasses.
			throw new SerialPortReadException(ex);
		}
		finally {

			if (was_async)
				// Set async mode
				setAsynchronous(true);
		}
	}

	/**
	 * Blocking method that waits for a single byte.
	 * @param timeout Msecs to wait for data. If <=0 then infinite.
	 * @return Received byte.
	 */
	public synchronized byte waitByte(int timeout)
		throws Device.DeviceException, ThreadInterruptedException {

		// Only in SYNC mode
		if (isAsynchronous())
			throw new SerialPortAsyncNotSupportedException();

		// Save current time
		long init = System.currentTimeMillis();

		// This requires synchronous mode rather than switching to it, unlike waitString. It polls
		// getByte() with ThreadTools.sleep(1) between attempts.
		do {
			
			// Get byte
			int rx = getByte();
			// getByte() gives 0..255 for data and -1 for none. The byte cast maps 200 to -56.
			if (rx >= 0)
				// Done, return
				return (byte)rx;
			else {

				// Check for timeout
				if ((timeout > 0) && (System.currentTimeMillis() - init > timeout)) {

					// Timeout
					throw new SerialPortTimeoutException();
				}
				else {

					// Wait a little bit (DO NOT cpu busy loop)
					ThreadTools.sleep(1);
				}
			}
		} while (true);
	}

	/**
	 * Non-blocking method that gets the first byte in input stream.
	 * @return Received byte (-1 if no data available).
	 */
	public synchronized int getByte() throws Device.DeviceException {

		// Only in SYNC mode
		if (isAsynchronous())
			throw new SerialPortAsyncNotSupportedException();

		// Every byte read here is logged individually.
		try {

			// Check for bytes
			if (mInputStream.available() > 0) {

				// Return next element from stream
				int ret = mInputStream.read();

				// Logging
				if (ret >= 0)
					log(RX_PREFIX, new byte[] {(byte)ret});

				// Done, return
				return ret;
			}
			else
				// No data available
				return (byte)-1;
		}
		catch (IOException ex) {

			throw new SerialPortReadException(ex);
		}
	}

	// Maximum message size (used by waitBytes)
	final int MAX_MSG_SIZE = 10000;

	/**
	 * Checks whether the first len bytes of buf end with tail.
	 */
	private static boolean bufferEndsWith(byte[] buf, int len, byte[] tail) {

		if (len < tail.length)
			return false;
		for (int i = 0; i < tail.length; i++)
			if (buf[len - tail.length + i] != tail[i])
				return false;
		return true;
	}

	/**
	 * Blocking method that waits for a byte array (binary mode).
	 * @param header Header byte array. Header will be added to resulting array. If not matching will be skipped.
	 * @param trailer Trailer byte array. Trailer will be added to resulting array.
	 * @param bytes Additional number of bytes (after trailer) to add to resulting array.
	 * @param timeout Timeout in ms.
	 * @throws Device.DeviceException..
	 */
	public synchronized byte[] waitBytes(byte header[], byte trailer[],
			int bytes, int timeout) throws Device.DeviceException, ThreadInterruptedException {

		// Simulated device
		if (isSimulated())
			// Do nothing
			return null;

		// Save current async mode
		boolean was_async = isAsynchronous();
		
		// Process parameters
		boolean found_header  = (header == null);
		boolean found_trailer = (trailer == null);

		// Message buffer
	    byte[] buffer = new byte[MAX_MSG_SIZE];
	    // index is the count of valid bytes in buffer. At most MAX_MSG_SIZE bytes fit, and the
	    // next byte raises SerialPortReceiveOverloadException.
	    int index = 0;

		try {

			if (was_async)
				// Set synchronous mode
				setAsynchronous(false);
			
			// Start time
			long init = System.currentTimeMillis();

			// Read from input stream until timeout
			int rx;
			while (true) {

				if (mInputStream.available() > 0) {

					// Read one byte
					if ((rx = mInputStream.read()) != -1) {

				    	// Check maximum size
				    	if (index >= MAX_MSG_SIZE)
				    		throw new SerialPortReceiveOverloadException();

				    	// Store byte
						buffer[index++] = (byte)rx;

						// The trailer search starts only once index reaches header.length +
						// trailer.length. With a 2-byte header and 1-byte trailer, the search
						// begins at the third byte, so the header never serves as the trailer.
						if (found_header) {

							// Calculate minimum size of received message
					    	int minimum_size = bytes;
					    	if (header  != null) minimum_size += header.length;
					    	if (trailer != null) minimum_size += trailer.length;

					    	// Check trailer
							if ((!found_trailer) && (index >= minimum_size - bytes)) {

								// Check for end of frame (only if minimum size fullfilled)
								if (bufferEndsWith(buffer, index, trailer))
									// Trailer found
									found_trailer = true;
							}
							// If found trailer check number of additional bytes
							else if (found_trailer)
								bytes--;

							// If found trailer and no additionals go out
							if ((found_trailer) && (bytes == 0)) {

								// Convert to byte array
								byte[] ret = new byte[index];
								// Only the first index bytes are returned, not the whole buffer.
								System.arraycopy(buffer, 0, ret, 0, index);

								// Logging
								log(RX_PREFIX, ret);

								return ret;
							}
						}
						else if (bufferEndsWith(buffer, index, header)) {

							// Reset received bytes to header
							index = header.length;
							// The buffer restarts holding just the header, so noise received
							// before it is discarded.
							System.arraycopy(header, 0, buffer, 0, index);
							
							// Header found
							found_header = true;
						}
					}
				}
				// No new data available in serial buffer
				else {
					
					// Timeout check
					if ((timeout > 0) && (System.currentTimeMillis() - init > timeout)) {

						// Timeout
						throw new SerialPortTimeoutException();
					}
					else {
						
						// Wait a little bit (DO NOT cpu busy loop)
						ThreadTools.sleepWaitLoop();
					}
				}
			}
		}
		catch (IOException ex) {

			throw new SerialPortReadException(ex);
		}
		finally {

			// The previous asynchronous mode is restored on every exit path.
			if (was_async)
				// Set async mode
				setAsynchronous(true);
		}
	}

	/**
	 * Combined blocking method that waits for a string answer after sending a string query.
	 * @param tx Query to send.
	 * @param timeout Msecs to wait for data. If <=0 then infinite.
	 * @return Received string (null if simulated).
	 */
	public synchronized String waitAnswer(String tx, int timeout)
			throws Device.DeviceException, ThreadInterruptedException {

		// Flush serial port buffer
		flush();

		// Send command
		write(tx);

		// Wait for answer
		return waitString(timeout);
	}

	/**
	 * Combined blocking method that waits for a string answer after sending a string query.
	 * @param tx Query to send.
	 * @param header Header
	 * @param trailer Trailer
	 * @param bytes Bytes after trailer
	 * @param timeout Msecs to wait for data. If <=0 then infinite.
	 * @return Received string (null if simulated).
	 */
	public synchronized String waitAnswer(String tx,
			String header, String trailer, int bytes, int timeout)
		throws Device.DeviceException, ThreadInterruptedException {

		// Flush serial port buffer
		flush();

		// Send command
		write(tx);

		// Wait for answer
		return waitString(header, trailer, bytes, timeout);
	}

	/**
	 * Combined blocking method that waits for a byte array answer after sending a byte array query.
	 * @param tx Query to send.
	 * @param header Header byte array. Header will be added to resulting array. If not matching will be skipped.
	 * @param trailer Trailer byte array. Trailer will be added to resulting array.
	 * @param bytes Additional number of bytes (after trailer) to add to resulting array.
	 * @param timeout Timeout in ms.
	 * @return Received bytes array.
	 */
	public synchronized byte[] waitAnswer(byte tx[], byte header[], byte trailer[],
										  int bytes, int timeout)
			throws Device.DeviceException, ThreadInterruptedException  {

		// Flush serial port buffer
		flush();

		// Send command
		write(tx);

		// Wait for answer
		return waitBytes(header, trailer, bytes, timeout);
	}
	
	/**
	 * Blocking method that waits for a string answer after sending a string query. Retries
	 * the send/wait sequence in case of an error
	 * @param tx Query to send.
	 * @param timeout Msecs to wait for data. If <=0 then infinite.
	 * @param retries Number of retries before giving up.
	 * @return Received string (null if simulated).
	 */
	public synchronized String waitAnswer(String tx, int timeout, int retries)
			throws Device.DeviceException, ThreadInterruptedException {

		// Wait for answer
		int retry = 1;
		// retries counts total attempts: 3 allows up to three flush, send and wait cycles, and any
		// value of 1 or less allows one. Only CommunicationFailureException triggers a retry.
		while (true) {

			try {

				return waitAnswer(tx, timeout);
			}
			catch (Device.CommunicationFailureException ex) {

				// Check number of retries
				if (retry >= retries)
					throw ex;
				else
					retry++;
			}
		}
	}

	/**
	 * Combined blocking method that waits for a string answer after sending a string query.
	 * Retries the send/wait sequence in case of an error
	 * @param tx Query to send.
	 * @param header Header
	 * @param trailer Trailer
	 * @param bytes Byes after trailer
	 * @param timeout Msecs to wait for data. If <=0 then infinite.
	 * @param retries Number of retries before giving up.
	 * @return Received string (null if simulated).
	 */
	public synchronized String waitAnswer(String tx,
			String header, String trailer, int bytes, int timeout, int retries)
		throws Device.DeviceException, ThreadInterruptedException {

		// Read answer
		int retry = 1;
		// Each attempt flushes and resends the query. Other DeviceExceptions propagate at once.
		while (true) {

			try {

				return waitAnswer(tx, header, trailer, bytes, timeout);
			}
			catch (Device.CommunicationFailureException ex) {

				// Check number of retries
				if (retry >= retries)
					throw ex;
				else
					retry++;
			}
		}
	}

	/**
	 * Combined blocking method that waits for a byte array answer after sending a byte array query.
	 * Retries the send/wait sequence in case of an error
	 * @param tx Query to send.
	 * @param header Header byte array. Header will be added to resulting array. If not matching will be skipped.
	 * @param trailer Trailer byte array. Trailer will be added to resulting array.
	 * @param bytes Additional number of bytes (after trailer) to add to resulting array.
	 * @param timeout Timeout in ms.
	 * @param retries Number of retries before giving up.
	 * @return Received bytes array.
	 */
	public synchronized byte[] waitAnswer(byte tx[], byte header[], byte trailer[],
										  int bytes, int timeout, int retries)
			throws Device.DeviceException, ThreadInterruptedException  {

		// Read answer
		int retry = 1;
		// Attempts are counted the same way, and the last failure is rethrown unchanged.
		while (true) {

			try {

				return waitAnswer(tx, header, trailer, bytes, timeout);
			}
			catch (Device.CommunicationFailureException ex) {

				// Check number of retries
				if (retry >= retries)
					throw ex;
				else
					retry++;
			}
		}
	}

	/**
	 * Message logging definitions.
	 */
	private final String RX_PREFIX = "[RX]  ";
	private final String TX_PREFIX = "[TX]  ";

	// Logging level
	Level mMessageLogLevel = Level.FINER;

	/**
	 * Message logging method.
	 * @param prefix Prefix string (i.e. "[RX]", "[TX]")
	 * @param str Received string.
	 */
	private void log(String prefix, String str) {

		// Guard against not loggable levels
		if (!isLogLevelEnabled(mMessageLogLevel))
			return;

		// Log message
		log(prefix+str.trim(), mMessageLogLevel);
	}

	/**
	 * Message logging method (For binary ones).
	 * @param prefix Prefix string (i.e. "[RX]", "[TX]")
	 * @param arr Byte array.
	 */
    private void log(String prefix, byte[] arr) {

		// Guard against not loggable levels
		if (!isLogLevelEnabled(mMessageLogLevel))
			return;

		// Convert byte array into a printable string
		String str = prefix+DataTools.convertByteArrayToFormattedPrintString(arr);

		// Log message
		log(str, mMessageLogLevel);
    }
}
