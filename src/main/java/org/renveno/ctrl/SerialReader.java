package org.renveno.ctrl;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.renveno.ThreadInterruptedException;
import org.renveno.data.DataTools;

/**
 * A message ends when no byte arrives for mTimeoutByte ms, about 25 character times. At 9600 baud
 * with 8 data and 1 stop bit: 1000 * 9 / 9600 * 25 = 23.4, stored as 23 ms. Parity bits are not
 * counted. Asynchronous mode is set in the constructor because open() reads it to enable data
 * notification.
 */
public class SerialReader extends SerialPortDevice {
	
	/**
	 * Maximum string size.
	 */
	private static final int MAX_SIZE = 100;
	
	/**
	 * Timeout byte in ms.
	 */
	long mTimeoutByte;
	
	/**
	 * Last byte received timestamp.
	 */
	long mLastByteTimestamp;

	/**
	 * Data buffer for incoming bytes.
	 */
	byte[] mBuffer = new byte[MAX_SIZE];
	
	/**
	 * Buffer index.
	 */
	int mIndex = 0;
	
	/**
	 * Timer.
	 */
	private Timer mTimer = null;
	
	/**
	 * Readout received
	 */
	private volatile String mReadout = null;
	
	
    /**
     * Interface for receiving asynchronous read events.
     */
    public interface SerialReaderListener {

        /**
         * Called when a message has beed read.
         * @param msg Message string.
         */
        public void onReadout(String msg);
    }

    /**
     * Listeners list.
     */
    private final ArrayList<SerialReaderListener> mListeners = new ArrayList<SerialReaderListener>();

    /**
     * Add a device listener.
     * @param listener Device listener.
     */
    public void addListener(SerialReaderListener listener) {
    	
    	// Check if already in the list
        synchronized (mListeners) {
        	
            // Adding a listener already present, by equals, has no effect.
            if (!mListeners.contains(listener))
                mListeners.add(listener);
        }
    }
    /**
     * Removes device listeners.
     * @param listener Device listener to be removed.
     */
    public void removeListener(SerialReaderListener listener) {

    	// Check if already in the list
        synchronized (mListeners) {
        	
            if (mListeners.contains(listener))
                mListeners.remove(listener);
        }
    }
    
	/**
	 * Class constructor.
	 * @param name Device name.
	 * @param port Port name, e.g. "COM1".
	 */
	public SerialReader(String name, String port) throws Device.DeviceException {

		// Call parent's constructor
		// 9600N1 (9600, 8 data bits, no parity, 1 stop bit)
		this(name, port, 9600);
	}
	
	/**
	 * Class constructor.
	 * @param name Device name.
	 * @param port Port name, e.g. "COM1".
	 * @param baud_rate Baud rate in bps
	 */
	public SerialReader(String name, String port, int baud_rate) throws Device.DeviceException {

		// Call parent's constructor
		// 8 data bits, no parity, 1 stop bit
		this(name, port, baud_rate, 8, 1, 0);
	}

	/**
	 * Class constructor.
	 * @param name Device name.
	 * @param port Port name, e.g. "COM1".
	 * @param baud_rate Baud rate in bps
	 * @param data_bits Number of data bits
	 * @param stop_bits Number of stop bits
	 * @param parity Parity mode
	 */
	public SerialReader(String name, String port, int baud_rate,
            			int data_bits, int stop_bits, int parity) throws Device.DeviceException {

		// Call parent's constructor
		super(name, port, baud_rate, data_bits, stop_bits, parity);
		
		// Asynchronous
		setAsynchronous(true);
		
		// Calculate timeout (25 byte times)
		mTimeoutByte = (long)((1000. * (data_bits+stop_bits)) / (baud_rate) * 25.);
		
		// Read timestamp
		mLastByteTimestamp = System.currentTimeMillis();
	}

	/**
	 * Byte receiving method.
	 * @param rx Byte received.
	 */
	@Override
	synchronized protected void onRecByte(byte rx)
	{
		// Stop timer
		if (mTimer != null) mTimer.cancel();
		
		// Wrap around when buffer is full
		if (mIndex >= MAX_SIZE) mIndex = 0;
		
		// Store incoming byte
		mBuffer[mIndex] = rx;
		// After MAX_SIZE bytes, writing restarts at 0. A 130-byte burst without a pause yields
		// only its last 30 bytes.
		mIndex++;
		
		// Start timer
		mTimer = new org.renveno.task.Timer("Timer-"+getName()+" end of message", true);
		// Each byte cancels the pending timer and schedules a fresh one, so only the timer after
		// the last byte fires. A cancelled Timer cannot be reused, so a new one is built per byte.
		mTimer.schedule(new TimerTask() {

			@Override
			public void run() {

				// This runs on the timer thread. onTimer shares this object's monitor with
				// onRecByte, so resetting mIndex cannot interleave with storing a byte.
				onTimer();
			}
		}, mTimeoutByte);
	}
	
	/**
	 * On timer method.
	 */
	private synchronized void onTimer() {
		
		// Convert
		mReadout = DataTools.convertByteArrayToString(DataTools.getSubArray(mBuffer, 0, mIndex));
		
		// Set variable
		setCachedVariable("Status", mReadout);

		// This device has been updated
		setUpdated();

		// Fire changed event
		triggerChangedEvent(mReadout);
		
		// Notify listeners
		synchronized(mListeners) {
			// Listeners are called while holding mListeners, so add and remove calls from other
			// threads wait until notification ends.
			for (SerialReaderListener listener : mListeners)
				try {
					// A listener's exception is discarded so the remaining listeners are still
					// notified.
					listener.onReadout(mReadout);
				} catch (Exception ex) {}
		}
		
		// Reset index
		mIndex = 0;
	}

	/**
	 * Returns current readout.
	 * @return Readout.
	 */
	public String getReadout() {
		return mReadout;
	}
	
	/**
	 * Clears readout.
	 */
	public synchronized void clearReadout() {
		mReadout = null;
	}

	/**
	 * Method that returns if the device is waiting for a readout.
	 */
	@Override
    public boolean isBusy() throws Device.DeviceException, ThreadInterruptedException {
    	
    	// The device stays busy until the first message completes, and again after clearReadout
    	// until the next one.
    	return mReadout == null;
    }
}
