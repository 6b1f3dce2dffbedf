/*
 * Implements the controller link through a native library loaded with JNA as the Pcomm32
 * interface, for one device number. connect loads the library and opens the device, and retries
 * after unloading the library and killing an external process. Each command call turns the
 * library's int return into an unsigned 32-bit value and classifies its top four bits as an error
 * kind. The received byte count is taken from the remaining bits and used to decode the response
 * buffer.
 */
package org.renveno.dev.pmac;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.win32.StdCallLibrary;

import java.lang.ref.WeakReference;
import java.util.logging.Level;

import org.renveno.BaseException;
import org.renveno.ThreadInterruptedException;
import org.renveno.ThreadTools;
import org.renveno.TimeoutException;
import org.renveno.data.DataTools;
import org.renveno.platform.PlatformTools;
import org.renveno.task.ProcessTools;

public class PmacIntNative extends PmacInt {
	
    private final int MAX_STRING_SIZE = 1500;
    
    /**
     * Return codes carry a status in the top four bits of an unsigned 32-bit value; the helpers
     * below compare that nibble with these kinds.
     */
    private final long COMM_FAIL = 0xF0000000L;
    private final long COMM_ANYERR = 0x70000000L;
    private final long COMM_ERROR = 0xE0000000L;
    private final long COMM_BADCKSUM = 0xD0000000L;
    private final long COMM_TIMEOUT = 0xC0000000L;
    private final long COMM_EOT = 0x80000000L;
    private final long COMM_UNSOLICITED = 0x10000000L;

    private boolean IS_COMM_ERROR(long x)   {return  ((x&0xF0000000)==COMM_ERROR);}
    private boolean IS_COMM_EOT(long x)  {return ((x&0xF0000000)==COMM_EOT);}
    private boolean IS_COMM_TIMEOUT(long x)          {return ((x&0xF0000000)==COMM_TIMEOUT);}
    private boolean IS_COMM_BADCKSUM(long x)             {return  ((x&0xF0000000)==COMM_BADCKSUM);}
    private boolean IS_COMM_UNSOLICITED(long x)      {return ((x&0xF0000000)==COMM_UNSOLICITED);}
    /**
     * Only the bits 0x70000000 count here, so an EOT code alone (nibble 0x8) does not pass as an
     * error.
     */
    private boolean IS_COMM_ANYERROR(long x)             {return ((x&0x70000000)>0);}
    private boolean IS_COMM_FAIL(long x) {return ((x&0xF0000000)>0);}
    private boolean COMM_FAILED(long x)  {if(IS_COMM_FAIL(x)) {int i=0;} return(IS_COMM_ANYERROR(x) || x == 0);}

    /**
     * Yields 0 for an error code or a zero return, else the value without bit 31: 0x0000000C gives
     * 12 bytes.
     */
    private int BYTES_REC(long x)                    {if(COMM_FAILED(x)) return(0); return((int)(x& 0x7FFFFFFF));}
    
    
    private boolean bConnected = false;
    private int iDevice = -1;
    private final int device_number;
    public PmacIntNative(int device_no) {
    	super();
    	device_number = device_no;
    }

    private Pcomm32 pcom = null;
    
    private final static String PMAC_LIBRARY = "Pcomm32";
    

	void closeRuntimeLink() throws ThreadInterruptedException {
			if (pcom == null)return;
			// Drops this object's reference and passes a weak reference to
			// PlatformTools.waitFinalized with a 5000 ms limit. A timeout only logs a warning, so
			// disconnect still finishes.
			final WeakReference<Library> ref = new WeakReference<Library>(pcom);
			pcom = null;
			try {
				PlatformTools.waitFinalized(ref, 5000);
			} catch (TimeoutException ex) {
				log("Timeout waiting GC finalize library", Level.WARNING);
			}
	}
	
	void openRuntimeLink() {
		if (pcom == null)pcom = (Pcomm32) Native.loadLibrary(PMAC_LIBRARY, Pcomm32.class);
	}
	

	@Override
	public boolean isConnected() {
		return bConnected;
	}
	BaseException ex_aux = null;
	@Override
	public void disconnect() throws BaseException {
		if (bConnected) {
		    if(iDevice >= 0)pcom.ClosePmacDevice(iDevice);
		    iDevice = -1;
		    closeRuntimeLink();
		    bConnected = false;
		}
	}

	@Override
	public void connect() throws BaseException {
		// A local count of two attempts, separate from getRetries(). A nonzero OpenPmacDevice
		// return counts as success. On a zero return the library is unloaded, an external process
		// is killed by name, and the thread sleeps 1000 ms before the next attempt.
		int retries = 2;
		for (int retry = 0; retry < retries; retry++) {
			// Clears any earlier connection. After a failed attempt bConnected is false, so this
			// does nothing and the failure path unloads the library itself.
			disconnect();
			openRuntimeLink();
			int ret = pcom.OpenPmacDevice(device_number);
			if (ret != 0) {
				bConnected = true;
				iDevice = device_number;
				return;
			}
			iDevice = -1;
			closeRuntimeLink();
			ProcessTools.kill("PMACSE");
			ThreadTools.sleep(1000);
		}
		
		String err = "Error Opening Pmac Device"; 
		throw new BaseException(err);
		
	}

	/**
	 * Refused, bad-checksum and unsolicited codes throw BaseException, while EOT and timeout throw
	 * CommunicationException. A code with no matching class throws CommunicationException.
	 */
	private void checkPmacReturnCode(long cmd_ret, String cmd) throws BaseException {
		// Only a nonzero top nibble is inspected; codes below 0x10000000 pass through as success.
		if(IS_COMM_FAIL(cmd_ret)) {
		    /* Determine the error type */
		    if((IS_COMM_ERROR(cmd_ret)))                                /* Command was refused */
		    	throw new BaseException("PMAC refused command");
		    else if(IS_COMM_EOT(cmd_ret))
		    	throw new CommunicationException("PMAC EOT");
		    else if(IS_COMM_TIMEOUT(cmd_ret))
		    	throw new CommunicationException("PMAC timeout");
		    else if(IS_COMM_BADCKSUM(cmd_ret))
		    	throw new BaseException("PMAC bad checksum");
		    else if(IS_COMM_UNSOLICITED(cmd_ret))
		    	throw new BaseException("PMAC unsolicited");
		    else
		    	throw new CommunicationException("PMAC unknown error");
		}
	}	
	@Override
	public String[] getResponse(String command) throws BaseException {
		if (!isConnected())throw new CommunicationException("Not Connected");
		
	    if(command.trim().length() == 0)throw new BaseException("Bad input: empty string");
	    if(command.length() > MAX_STRING_SIZE)throw new BaseException("Bad input: string too big");
		
	    /* Send Pmac command */
	    byte[] buffer_rec = new byte[MAX_STRING_SIZE];
    	long cmd_ret = 0;
	    // A zero return means nothing was received and is retried, and the last zero throws
	    // ReceptionTimeoutException. With getRetries() at 0 the loop is skipped, cmd_ret stays 0,
	    // and the call returns a single empty string.
	    for(int i = 0; i < getRetries(); i++) {

        	cmd_ret = pcom.PmacGetResponseExA(iDevice, buffer_rec, MAX_STRING_SIZE, command);

        	if (cmd_ret != 0)break;

        	if (i >= getRetries() - 1)throw new ReceptionTimeoutException();
        	log("Reception timeout in \"" + command + "\" - retrying", Level.WARNING);
	    }
        // The native int is read as unsigned: -2147483643 becomes 0x80000005, whose top nibble 0x8
        // makes checkPmacReturnCode throw "PMAC EOT".
        if (cmd_ret < 0)cmd_ret += 0x100000000L;
	    checkPmacReturnCode(cmd_ret, command);

	    int bytes_rec = Math.min(BYTES_REC(cmd_ret), MAX_STRING_SIZE);
	    String rec = DataTools.convertByteArrayToString(buffer_rec, 0, bytes_rec);
	    // Trimming drops leading and trailing whitespace and control characters, so a final
	    // carriage return leaves no empty last line.
	    String[] ret = rec.trim().split("\r");
	    
        return ret;
	}
	
	@Override
	public String[] getControlResponse(String command) throws BaseException {
	    if(command.trim().length() == 0)throw new BaseException("Bad input: empty string");
	    // Exactly one character is accepted; unlike getResponse, the input is checked before the
	    // connection.
	    if(command.length() > 1)throw new BaseException("Bad input: string too big");
	    if(!isConnected())throw new CommunicationException("Not Connected");
	
	    // Letter to control code: 'a' -> 1, 'b' -> 2, ...
	    byte ctrl_char = (byte)((byte)(DataTools.convertStringToByteArray(command.toLowerCase())[0]) - 'a' + 1);
	
	    /* Send command and wait for response */
	    byte[] buffer_rec = new byte[MAX_STRING_SIZE];
	    // Upper case is lowered first, so "B" and "b" both send code 2 (0x62 - 0x61 + 1); this
	    // call has no retry loop.
	    long cmd_ret = pcom.PmacGetControlResponseExA(iDevice, buffer_rec, MAX_STRING_SIZE, ctrl_char);
	    if (cmd_ret < 0)cmd_ret += 0x100000000L;
	    checkPmacReturnCode(cmd_ret, command);
	    
	    int bytes_rec = Math.min(BYTES_REC(cmd_ret), MAX_STRING_SIZE);
	    String rec = DataTools.convertByteArrayToString(buffer_rec, 0, bytes_rec);
	    String[] ret = rec.trim().split("\r");
	    
        return ret;
	}
	
	@Override
	public int[] getDPR(int offset, int size) throws BaseException {
		if (!isConnected())throw new CommunicationException("Not Connected");
        int[] ret = new int[size];
        // offset and size count 32-bit words and are scaled to bytes: offset 3 with size 2 reads 8
        // bytes from byte 12 into the returned array.
        long cmd_ret = pcom.PmacDPRGetMem(iDevice, offset*4, size*4, ret);
        if (cmd_ret < 0)cmd_ret += 0x100000000L;
        
        return ret;
	}
	
	@Override
	public void setDPR(int offset, int[] values) throws BaseException {
		if (!isConnected())throw new CommunicationException("Not Connected");
        long cmd_ret = pcom.PmacDPRSetMem(iDevice, offset*4, values.length*4, values);
        if (cmd_ret < 0)cmd_ret += 0x100000000L;
	}
	
	@Override
	public String toString() {
		return "Pmac interface: " + device_number;
	}

	/**
	 * JNA maps each method to the library export of the same name using the stdcall convention;
	 * the native side fills the response byte arrays up to nMaxBytes.
	 */
	public static interface Pcomm32 extends StdCallLibrary {
	
		public int OpenPmacDevice( int nDeviceNum);
		public int ClosePmacDevice( int nDeviceNum);
		public int LockPmac( int nDeviceNum);
		public int ReleasePmac( int nDeviceNum);
		public int PmacFlush( int nDeviceNum);
		public int PmacGetResponseExA( int nDeviceNum, byte[] pchResponse, int nMaxBytes, String pchCommand);
		public int PmacGetControlResponseExA( int nDeviceNum, byte[] pchResponse, int nMaxBytes, byte cControlCommand);
        public int PmacDPRGetMem( int nDeviceNum, int nOffset, int nNumBytes, int[] nBuffer);
        public int PmacDPRSetMem( int nDeviceNum, int nOffset, int nNumBytes, int[] nBuffer);
	};

}
