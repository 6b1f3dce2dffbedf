/*
 * Drives a motion controller through a PmacInt interface, chosen at construction as a native board
 * by number or a socket by URL, on top of the ConnectedDevice connect, ping and dispose lifecycle.
 * Commands, control commands and DPRAM transfers go through synchronized methods that check the
 * connection and return placeholders in simulation. They also turn communication failures into an
 * onCommunicationFailure call plus a PmacCommunicationException. Variable access sends names
 * starting with 0x to DPRAM words, trying the timer-driven PollingBlock caches first, and sends
 * all other names as text commands whose replies are parsed as numbers. Program execution uses one
 * shared ProgramManager activity. It launches a program, then polls a status flag or the
 * coordinate-system status until the program ends, times out or is interrupted, aborting in the
 * last two cases.
 */
package org.renveno.dev.pmac;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;

import org.renveno.BaseException;
import org.renveno.ThreadInterruptedException;
import org.renveno.ThreadTools;
import org.renveno.ctrl.ConnectedDevice;
import org.renveno.ctrl.Device;
import org.renveno.data.DataTools;
import org.renveno.data.Logger;
import org.renveno.task.Activity;
import org.renveno.task.Lock;

/**
 * Owns the PmacInt connection, the list of polling blocks and the single program manager;
 * subclasses can override the flag-address hooks near the end.
 */
public class PmacDev extends ConnectedDevice
{
    // Pmac Interface object
    PmacInt pmac = null;
    
    // Max length of direct DPRAM read
  	private static final int MAX_DPRAM_BLOCK_SIZE = 350;

  	// Pmac communication failure exceptions
    public class PmacCommunicationException extends ConnectedDevice.ConnectionFailureException
    {
    	/**
    	 * Wraps the interface's communication exception so callers can catch it as a
    	 * ConnectionFailureException.
    	 */
    	public PmacCommunicationException(PmacInt.CommunicationException reason)
    	{
    		super(reason);
    	}
    }

	/**
	 * The native variant turns off disconnect-on-communication-failure, so a failed transfer
	 * leaves the device connected; the socket constructor keeps the inherited setting.
	 */
	public PmacDev(String name, int device_no)
    {
        super(name);
        pmac = new PmacIntNative(device_no);
        setDisconnectOnCommunicationFailure(false);
    }

	public PmacDev(String name, String url)
    {
        super(name);
  		pmac = new PmacIntSock(url);
    }
    
    /**
     * Sets the default Retries entry to 3 after the inherited reset; doConnect hands getRetries()
     * to the interface on each connect.
     */
    @Override
    public void resetConfig()
    {
        super.resetConfig();
        setConfigEntry("Retries", 3);
    }

	/**
	 * Timeout and retries are pushed to the interface even in simulation, but only a real device
	 * opens the link; any BaseException becomes a ConnectionFailureException.
	 */
	@Override
    protected synchronized void doConnect() throws DeviceException
    {
        try
        {
             pmac.setTimeout(getTimeout());
             pmac.setRetries(getRetries());
            if (!isSimulated()) pmac.connect();
        }
        catch (BaseException ex)
        {
            // Failed
            throw new ConnectionFailureException(ex);
        }
    }
    
	/**
	 * Disconnect errors are only logged, so a failing link never blocks the device from being
	 * marked disconnected.
	 */
	@Override
    protected synchronized void doDisconnect()
    {
        try
        {
        	if (!isSimulated()) pmac.disconnect();
        }
        catch (BaseException ex)
        {
        	log(ex);
        }
    }

    /**
     * Polling timers are stopped before the superclass and the interface are disposed, so no timer
     * tick reaches getDPR on a disposed interface.
     */
    @Override
    public void dispose()
    {
        removeAllPollingBlocks();
        super.dispose();
        pmac.dispose();
    }

    /**
     * A ping is a global-status query, so it fails on a communication error or on a reply that is
     * not valid hex; in simulation it always succeeds.
     */
    @Override
    protected void doPing() throws DeviceException, ThreadInterruptedException
    {
        if (!isSimulated()) getGlobalStatus();
    }

    /**
     * pmac is null while the superclass constructor runs, because field initializers run after it,
     * so any call made then only updates the base class.
     */
    @Override
	public void setLogLevel(Level logging_level)
    {
        super.setLogLevel(logging_level);
        if (pmac != null) pmac.setLogLevel(logging_level);
    }

    @Override
	public void setLogger(Logger logger)
    {
        super.setLogger(logger);
        if (pmac != null) pmac.setLogger(logger);
    }

    /**
     * Sends a command and returns the response string parts
     * @param in Command string
     * @return Response string parts
     * @throws DeviceException
     */
    public synchronized String[] getResponse(String in) throws DeviceException, ThreadInterruptedException
    {
        // The connection check runs before the simulation shortcut, so even a simulated device
        // must be connected. Communication failures notify the base class before rethrowing,
        // interrupts are passed through unchanged and logged only at FINE, and every other error
        // is wrapped in DeviceException.
        assertConnected();
        try
        {
        	if (isSimulated()) return new String[] { "" };
            return pmac.getResponse(in);
        }
        catch (PmacInt.CommunicationException ex)
        {
            log("Communication failure in getResponse: " + in + " - " + ex.getMessage(), Level.WARNING);
            onCommunicationFailure();
            throw new PmacCommunicationException(ex);
        }
        catch (ThreadInterruptedException ex)
        {
            log("Error in getResponse: " + in + " - " + ex.getMessage(), Level.FINE);
            throw ex;
        }
        catch (BaseException ex)
        {
            log("Error in getResponse: " + in + " - " + ex.getMessage(), Level.WARNING);
        	throw new DeviceException("Error requesting response: " + in, ex);
        }
    }

    /**
     * Sends a control command and returns the response string parts
     * @param in Control command string
     * @return Response string parts
     * @throws DeviceException
     */
    public synchronized String[] getControlResponse(String in) throws DeviceException
    {
        // Same error mapping as getResponse but through the interface's control channel, and
        // without a separate path for ThreadInterruptedException.
        assertConnected();
        try
        {
        	if (isSimulated()) return new String[] { "" };
            return pmac.getControlResponse(in);
        }
        catch (PmacInt.CommunicationException ex)
        {
            log("Communication failure in getControlResponse: " + in + " - " + ex.getMessage(), Level.WARNING);
            onCommunicationFailure();
            throw new PmacCommunicationException(ex);
        }
        catch (BaseException ex)
        {
            log("Error in getControlResponse: " + in + " - " + ex.getMessage(), Level.WARNING);
        	throw new DeviceException("Error requesting control response: " + in, ex);
        }
    }
    
    /**
     * Reads from DPRAM locations
     * @param offset Start DPRAM index (0 - 0xFFF)
     * @param size No of DPRAM locations to read (length of dpram)
     * @return Read DPRAM locations
     * @throws DeviceException
     */
    public synchronized int[] getDPR(int offset, int size) throws DeviceException
    {
        // Requests longer than MAX_DPRAM_BLOCK_SIZE are split into consecutive reads and joined
        // into one array.
        assertConnected();
        try
        {
        	// A simulated read returns size zeros.
        	if (isSimulated()) return new int[size];

        	if (size <= MAX_DPRAM_BLOCK_SIZE)
        	{
        		// Do single read
            	return pmac.getDPR(offset, size);
            }
        	else
        	{
        		// Example: offset 0x100, size 800 reads 350 words at 0x100, 350 at 0x25E and 100
        		// at 0x2BC, copying each into ret at index 0, 350 and 700.
        		int[] ret = new int[size];
        		int index = 0;

        		while (size > 0)
        		{
	        		int bytes = Math.min(size, MAX_DPRAM_BLOCK_SIZE);
	        		int[] aux = pmac.getDPR(offset + index, bytes);
	        		System.arraycopy(aux, 0, ret, index, bytes);
	        		index += bytes;
	        		size -= bytes;
        		}
        		
        		return ret;
        	}
        }
        catch (PmacInt.CommunicationException ex)
        {
            log("Communication failure in getDPR: " + offset + "," + size + " - " + ex.getMessage(), Level.WARNING);
            onCommunicationFailure();
            throw new PmacCommunicationException(ex);
        }
        catch (BaseException ex)
        {
            log("Error in getDPR: " + offset + "," + size + " - " + ex.getMessage(), Level.WARNING);
        	throw new DeviceException("Error reading DPRAM", ex);
        }
    }

    /**
     * Writes to DPRAM locations
     * @param offset Start DPRAM index (0 - 0xFFF)
     * @param in Values to write
     * @throws DeviceException
     */
    public synchronized void setDPR(int offset, int[] in) throws DeviceException
    {
        // Writes are split the same way as getDPR reads; with 700 values there are two writes of
        // 350, at offset and at offset + 350.
        assertConnected();
        try
        {
        	// A simulated write is dropped without touching the interface.
        	if (isSimulated()) return;

        	int size = in.length;
        	if (size <= MAX_DPRAM_BLOCK_SIZE)
        	{
        		// Do single write
            	pmac.setDPR(offset, in);
            }
        	else
        	{
        		int index = 0;

        		while (size > 0)
        		{
	        		int bytes = Math.min(size, MAX_DPRAM_BLOCK_SIZE);
	        		// Each chunk is cut from the input with DataTools.getSubArray, starting at the
	        		// same index that is added to the DPRAM offset.
	        		pmac.setDPR(offset + index, DataTools.getSubArray(in, index, bytes));
	        		index += bytes;
	        		size -= bytes;
        		}
        	}        		
        }
        catch (PmacInt.CommunicationException ex)
        {
            log("Communication failure in setDPR: " + offset + "," + in.length + " - " + ex.getMessage(), Level.WARNING);
            onCommunicationFailure();
            throw new PmacCommunicationException(ex);
        }
        catch (BaseException ex)
        {
            log("Error in setDPR: " + offset + "," + in.length + " - " + ex.getMessage(), Level.WARNING);
        	throw new DeviceException("Error writing DPRAM", ex);
        }
    }
    
    /**
     * Sends command, discarding the response.
     * @param in Command string
     * @throws DeviceException
     */
    public void sendCommand(String in) throws DeviceException, ThreadInterruptedException
    {
    	// Still waits for and checks the reply, so communication errors surface here as in
    	// getResponse.
    	getResponse(in);
    }

    /**
     * Sends command and returns the first part of the response
     * @param in Command string
     * @return Response string
     * @throws DeviceException
     * @throws ThreadInterruptedException 
     */
    public String getResponseString(String in) throws DeviceException, ThreadInterruptedException
    {
    	// Only element 0 is returned; in simulation that is the empty string.
    	return getResponse(in)[0];
    }

    /**
     * Sends control command and returns the first part of the response
     * @param in Command string
     * @return Response string
     * @throws DeviceException
     */
    public String getControlResponseString(String in) throws DeviceException
    {
    	return getControlResponse(in)[0];
    }

    /*
     * Class to manage polled DPRAM blocks for fast variable reading 
     */
    public class PollingBlock
    {
        /**
         * Block geometry: base is the first DPRAM offset and size the word count; interval is both
         * the first delay and the period in milliseconds.
         */
        int base = 0;
        int size = 0;
        int interval = 0;

        // Cache block and polling timer
        private int[] block = null;
        /**
         * Non-null only while the block is running; onTimer checks it so a tick that fires after
         * stop does nothing.
         */
        private Timer timer = null;
        
        PollingBlock(int base, int size, int interval)
        {
            this.base = base;
            this.size = size;
            this.interval = interval;
        }
        
        /**
         * Calling start again replaces the running timer, so a block never has two. Intervals
         * under 100 ms use org.renveno.task.Timer; longer ones use a daemon java.util.Timer.
         */
        public void start()
        {
        	// Stop current
        	stop();
        	
        	// Start new
    		if (interval < 100)
    			timer = new org.renveno.task.Timer("JLib Timer-" + PmacDev.this.getName() + " update", true);
    		else
    			timer = new Timer("Timer-" + PmacDev.this.getName() + " update", true);
        	
            // The task starts after one interval and repeats at that interval, with no update done
            // at start.
            timer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    onTimer();
                }
            }, interval, interval);
        }

        public void stop()
        {
            // Clearing the field after cancel also makes get() the only path that can refresh a
            // stopped block.
            if (timer != null) timer.cancel();
            timer = null;
        }

        private void onTimer()
        {
            // Errors from update are swallowed so the timer keeps running; an interrupt is
            // restored on the timer thread instead of being lost.
            if (timer != null)
            {
                try
                {
                    update();
                }
                catch (ThreadInterruptedException ex)
                {
                    Thread.currentThread().interrupt();
                }
                catch (Exception ex)
                {
                    // Ignore
                }
            }
        }

        public Integer get(int offset) throws ThreadInterruptedException
        {
            // Returns null for offsets outside the block so callers can try the next block.
            // Example: base 0x100, size 16, get(0x105) returns cached element 5.
            if (!contains(offset)) return null;
            
            int[] ret = getBlock();
            // An empty cache gets one synchronous refresh; if that also fails, null makes
            // getDPRVariable fall back to a direct read.
            if (ret == null)
            {
            	// Try update once
                update();
                ret = getBlock();
                if (ret == null) return null;
            }
            
            return ret[offset - base];
        }

        public boolean contains(int offset)
        {
            // Half-open range: base 0x100 with size 16 covers 0x100 to 0x10F.
            return (offset >= base) && (offset < base + size);
        }
        
        public boolean contains(String variable_name)
        {
        	// A name without 0x maps to -1, which is outside any block whose base is zero or more;
        	// a malformed 0x name throws and reads as false.
        	try
        	{
        		return contains(getDPROffset(variable_name));
        	}
            catch (Exception ex)
            {
            }
        	return false;
        }
        
        public synchronized int[] getBlock()
        {
        	// Reads and writes of the cache share this block's monitor, so a reader never sees the
        	// array while the timer thread is replacing it.
        	if (block == null) return null;
            return (int[]) DataTools.copyArray(block);
        }

        public synchronized void setBlock(int[] block)
        {
        	if (block == null)
        	{
        		this.block = null;
        		return;
        	}
            // A reply of the wrong length clears the cache instead of storing it, so get() never
            // indexes past a short array.
            if (block.length != size)
            {
            	this.block = null;
            	return;
            }
        	this.block = (int[]) DataTools.copyArray(block);
        }

        /**
         * Makes sure only one caller at a time reads the block from the device.
         */
        Lock lock = new Lock();
        
        public void update() throws ThreadInterruptedException
        {
        	// The caller that wins the lock reads and stores the block, and clears the cache on
        	// any error. The others wait until it finishes and then rely on the block it stored
        	// rather than reading again.
        	if (lock.getIfFree())
        	{
	        	try
	            {
	                int[] ret = getDPR(base, size);
	                setBlock(ret);
	            }
	            catch (Exception ex)
	            {
	                setBlock(null);
	            }
	        	lock.release();
        	}
        	else
        	{
        		try
        		{
					lock.waitFree();
				}
        		catch (Lock.LockException ex)
				{
	                // If waiting on the lock fails, the cache is cleared so readers fall back to a
	                // direct DPRAM read.
	                setBlock(null);
				}
        	}
        }
    }

    /*
     * Variable level methods
     */
    
    // Identify PMAC direct DPRAM variables. Format: 0x0800
    private boolean isDPRVariable(String name)
    {
    	// Case-insensitive: both 0x0800 and 0X0800 count as DPRAM names.
    	return name.toLowerCase().startsWith("0x");
    }

	// Get DPRAM offset from variable. Format: 0x0800
    private int getDPROffset(String name) throws DeviceException
    {
    	// Non-DPRAM names give -1 instead of throwing. Example: 0x0800 parses the hex text 0800 to
    	// offset 2048.
    	if (!isDPRVariable(name)) return -1;
    	try
    	{
    		return Integer.parseInt(name.substring(2), 16);
    	}
    	catch (Exception ex)
    	{
    		throw new DeviceException("Bad variable name " + name);
    	}
    }

	// Read DPRAM location, using polling if available
	private int getDPRVariable(int offset) throws DeviceException
    {
        // Polled data is used when any block covers the offset, so the value can be as old as that
        // block's last refresh.
        Integer polled_value;
		try
		{
			polled_value = getDPRPolledValue(offset);
		}
		catch (BaseException ex)
		{
			throw new DeviceException("Error reading DRP polling block at index " + offset, ex);
		}
        
        if (polled_value != null) return polled_value;
        
        // Without a covering block, one word is read directly and the reply length is checked
        // before use.
        int[] ret = getDPR(offset, 1);
        if ((ret == null) || (ret.length != 1)) throw new DeviceException("Bad format reading DPR at " + Integer.toHexString(offset));
        return ret[0];
    }
    
	// Write DPRAM location
	private synchronized void setDPRVariable(int offset, int value) throws DeviceException
    {
        // A single-word write; it does not update any polling block, so a polled read can return
        // the old value until the next refresh.
        setDPR(offset, new int[] { value });
    }

	// Generic PMAC variable setter. Variable can be PMAC register: M/P/Q/I etc. or local DPRAM index: 0x0300
    public void setVariable(String name, long value) throws DeviceException, ThreadInterruptedException
    {
    	// DPRAM names write the value cast to int; other names send an assignment command, e.g.
    	// P100 with 5 sends P100=5 and discards the reply.
    	if (isDPRVariable(name))
    	{
    		setDPRVariable(getDPROffset(name), (int) value);
    	}	
    	else
    	{
    		sendCommand(name + "=" + String.valueOf(value));
    	}
    }
    
    /**
     * On the DPRAM path the cast drops the fraction, so 2.9 is written as 2. Register names get
     * text built by DataTools.convertDoubleToString with '.' and 4.
     */
    public void setVariable(String name, double value) throws DeviceException, ThreadInterruptedException
    {
    	if (isDPRVariable(name))
    	{
    		setDPRVariable(getDPROffset(name), (int) value);
    	}
    	else
    	{
    		sendCommand(name + "=" + DataTools.convertDoubleToString(value, '.', 4));
    	}
    }
    
	// Generic PMAC variable getter. Variable can be PMAC register: M/P/Q/I etc. or local DPRAM index: 0x0300
    public long getVariable(String name) throws DeviceException, ThreadInterruptedException
    {
    	// Register replies must be plain decimal integers; any other text, including the empty
    	// reply from a simulated device, becomes a DeviceException that quotes the reply.
    	if (isDPRVariable(name))
    	{
    		return getDPRVariable(getDPROffset(name));
    	}
    	
		String ret = getResponseString(name);
		try
		{
			return Long.parseLong(ret);
		}
		catch (Exception ex)
		{
    		throw new DeviceException("Bad format reading " + name + ": " + ret);
    	}
    }

    /**
     * Same routing as getVariable, but register replies are parsed as doubles; DPRAM words are
     * widened from int.
     */
    public double getDoubleVariable(String name) throws DeviceException, ThreadInterruptedException
    {
    	if (isDPRVariable(name))
    	{
    		return getDPRVariable(getDPROffset(name));
    	}
    	
		String ret = getResponseString(name);
		try
		{
			return Double.parseDouble(ret);
		}
		catch (Exception ex)
		{
    		throw new DeviceException("Bad format reading " + name + ": " + ret);
    	}
    }
    
    /*
     * Address level methods
     */

	// Get the variable prefix from its PMAC address: M,P,Q,I etc.
    public String getAddressPrefix(String add) throws DeviceException
    {
		// Checks are case-sensitive and in this order, so p100 or 0X300 is rejected, unlike
		// isDPRVariable, which accepts either case of 0x.
		if (add.startsWith("P")) return "P";
		if (add.startsWith("M")) return "M";
		if (add.startsWith("Q")) return "Q";
		if (add.startsWith("I")) return "I";
		if (add.startsWith("0x")) return "0x";
		
		throw new DeviceException("Bad address format");        	
    }
    
	// Get the variable number from its PMAC address
    public int getAddressOffset(String add) throws DeviceException
    {
    	// Strips the prefix and parses the rest as decimal for registers and as hex for 0x
    	// addresses. Example: P100 gives 100 and 0x300 gives 768.
    	String prefix = getAddressPrefix(add);

    	try
    	{
	    	String offset = add.substring(prefix.length());
			if (prefix.equals("0x"))
				return (int) Long.parseLong(offset, 16);
			else
				return Integer.parseInt(offset);
    	}
		catch (Exception ex)
		{
			throw new DeviceException("Bad address format");        	
    	}
    }
    
    // Get the variable name associated to an address: M,P,Q,I and a variable number (thus base address)  
    public String composeVariable(String prefix, int offset)
    {
    	// Inverse of the prefix and offset split: 0x with 768 gives 0x300, and P with 101 gives
    	// P101.
    	if (prefix.equals("0x"))
    		return String.format("0x%x", offset);
    	else
    		return prefix + String.valueOf(offset);
    }
    
	// Assign consecutive PMAC variables starting at a base address
    public void setParameterList(String pars_add, double[] pars) throws DeviceException, ThreadInterruptedException
    {
		// Writes each value to the next consecutive variable. Example: P100 with three values sets
		// P100, P101 and P102 through setVariable(double).
		String prefix = getAddressPrefix(pars_add);
		int start = getAddressOffset(pars_add);
		
        for (int i = 0; i < pars.length; i++)
        {
            setVariable(composeVariable(prefix, start + i), pars[i]);
        }
    }

    public boolean updateVariable(String name) throws DeviceException, ThreadInterruptedException
    {
    	// Only DPRAM names can be refreshed; the first block covering the name is updated and true
    	// is returned. Register names and uncovered offsets return false.
    	if (isDPRVariable(name))
    	{
	        for (PollingBlock block : getPollingBlocks())
	        {
	            if (block.contains(name))
	            {
	            	block.update();
	            	return true;
	            }
	        }
    	}
        
        return false;
    }

    /*
     * Polling block methods
     */
    
    // Polling blocks
    final ArrayList<PollingBlock> mPollingBlocks = new ArrayList<PollingBlock>();

    public PollingBlock addPollingBlock(int base, int size, int interval)
    {
    	PollingBlock block = new PollingBlock(base, size, interval);
    	// The list is guarded by its own monitor, not the device's, so timer threads and device
    	// calls do not contend on it.
    	synchronized (mPollingBlocks)
    	{
    		// The block is listed before its timer starts, so it can be found and removed as soon
    		// as it is polling.
    		mPollingBlocks.add(block);
    	}
    	block.start();
    	
        return block;
    }
    
    public void removePollingBlock(PollingBlock block)
    {
    	if (block == null) return;
    	// The timer is stopped before the block is unlisted, so it makes no more device reads once
    	// this returns.
    	block.stop();
    	synchronized (mPollingBlocks)
    	{
    		mPollingBlocks.remove(block);
    	}
    }

    public void removeAllPollingBlocks()
    {
		// Iterates a snapshot, so removing from the live list during the loop is allowed.
		for (PollingBlock block : getPollingBlocks())
		{
			removePollingBlock(block);
		}
    }
    
    public PollingBlock[] getPollingBlocks()
    {
        synchronized (mPollingBlocks)
        {
            // Returns a copy of the list, letting callers loop without holding the lock while
            // blocks are added or removed.
            return mPollingBlocks.toArray(new PollingBlock[] {});
        }
    }

    private Integer getDPRPolledValue(int index) throws ThreadInterruptedException
    {
        // When blocks overlap, the earliest added block with a cached value wins.
        for (PollingBlock block : getPollingBlocks())
        {
            Integer ret = block.get(index);
            if (ret != null) return ret;
        }
        
        return null;
    }

    /*
     * PMAC program and state methods
     */
    
    public void restart() throws DeviceException, ThreadInterruptedException
    {
        // Sends *** as an ordinary command; its reply is discarded.
        sendCommand("***");
    }

    // Motor status bits
    
    // Flags
    public static final long MOTOR_STATUS_IN_POSITION 							= 0x0000000000000001L;
    /**
     * Motor flags are tested against the word from getMotorStatus. Several share values with the
     * CS and global masks below, e.g. MOTOR_STATUS_MAXIMUM_RAPID_SPEED and
     * CS_STATUS_RUNNING_PROGRAM, so a mask only means something against its own word.
     */
    public static final long MOTOR_STATUS_WARNING_FOLLOWING_ERROR 				= 0x0000000000000002L;
    public static final long MOTOR_STATUS_FATAL_FOLLOWING_ERROR 				= 0x0000000000000004L;
    public static final long MOTOR_STATUS_AMPLIFIER_FAULT_ERROR 				= 0x0000000000000008L;
    public static final long MOTOR_STATUS_BACKLASH_DIRECTION_FLAG 				= 0x0000000000000010L;
    public static final long MOTOR_STATUS_I2T_AMPLIFIER_FAULT_ERROR 			= 0x0000000000000020L;
    public static final long MOTOR_STATUS_INTEGRATED_FATAL_FOLLOWING_ERROR 		= 0x0000000000000040L;
    public static final long MOTOR_STATUS_TRIGGER_MOVE 							= 0x0000000000000080L;
    public static final long MOTOR_STATUS_PHASING_REFERENCE_ERROR 				= 0x0000000000000100L;
    public static final long MOTOR_STATUS_PHASING_SEARCH_READ_ACTIVE 			= 0x0000000000000200L;
    public static final long MOTOR_STATUS_HOME_COMPLETE 						= 0x0000000000000400L;
    public static final long MOTOR_STATUS_STOPPED_ON_POSITION_LIMIT 			= 0x0000000000000800L;
    public static final long MOTOR_STATUS_STOPPED_ON_DESIRED_POSITION_LIMIT 	= 0x0000000000001000L;
    public static final long MOTOR_STATUS_FOREGROUND_IN_POSITIONA 				= 0x0000000000002000L;
    public static final long MOTOR_STATUS_ASSIGNED_TO_CS 						= 0x0000000000008000L;
    public static final long MOTOR_STATUS_MAXIMUM_RAPID_SPEED 					= 0x0000000001000000L;
    public static final long MOTOR_STATUS_ALTERNATE_COMMAND_OUTPUT_MODE 		= 0x0000000002000000L;
    public static final long MOTOR_STATUS_SOFTWARE_POSITION_CAPTURE 			= 0x0000000004000000L;
    public static final long MOTOR_STATUS_ERROR_TRIGGER 						= 0x0000000008000000L;
    public static final long MOTOR_STATUS_FOLLOWING_ENABLED					= 0x0000000010000000L;
    public static final long MOTOR_STATUS_FOLLOWING_OFFSET_MODE					= 0x0000000020000000L;
    public static final long MOTOR_STATUS_PHASED_MOTOR							= 0x0000000040000000L;
    public static final long MOTOR_STATUS_ALTERNATE_SOURCE_DESTINATION			= 0x0000000080000000L;
    public static final long MOTOR_STATUS_USER_WRITTEN_SERVO_ENABLED			= 0x0000000100000000L;
    public static final long MOTOR_STATUS_USER_WRITTEN_PHASE_ENABLED			= 0x0000000200000000L;
    public static final long MOTOR_STATUS_HOME_SEARCH_IN_PROGRESS				= 0x0000000400000000L;
    public static final long MOTOR_STATUS_BLOCK_REQUEST							= 0x0000000800000000L;
    public static final long MOTOR_STATUS_ABORT_DECELERATION					= 0x0000001000000000L;
    public static final long MOTOR_STATUS_DESIRED_VELOCITY_ZERO					= 0x0000002000000000L;
    public static final long MOTOR_STATUS_DATA_BLOCK_ERROR						= 0x0000004000000000L;
    public static final long MOTOR_STATUS_DWELL_IN_PROGRESS						= 0x0000008000000000L;
    public static final long MOTOR_STATUS_INTEGRATION_MODE						= 0x0000010000000000L;
    public static final long MOTOR_STATUS_MOVE_TIMER_ACTIVE						= 0x0000020000000000L;
    public static final long MOTOR_STATUS_OPEN_LOOP_MODE						= 0x0000040000000000L;
    public static final long MOTOR_STATUS_AMPLIFIER_ENABLED						= 0x0000080000000000L;
    public static final long MOTOR_STATUS_EXTENDED_SERVO_ALGORITHM_ENABLED		= 0x0000100000000000L;
    public static final long MOTOR_STATUS_POSITIVE_END_LIMIT_SET				= 0x0000200000000000L;
    public static final long MOTOR_STATUS_NEGATIVE_END_LIMIT_SET				= 0x0000400000000000L;
    public static final long MOTOR_STATUS_MOTOR_ACTIVATED						= 0x0000800000000000L;
    
    // Coordinate system status bits
    public static final long CS_STATUS_IN_POSITION 								= 0x0000000000020000L;
    /**
     * Tested against getCoordinateSystemStatus, as in isRunningProgram(int).
     */
    public static final long CS_STATUS_WARNING_FOLLOWING_ERROR 					= 0x0000000000040000L;
    public static final long CS_STATUS_FATAL_FOLLOWING_ERROR 					= 0x0000000000080000L;
    public static final long CS_STATUS_AMPLIFIER_FAULT_ERROR 					= 0x0000000000100000L;
    public static final long CS_STATUS_RNTIME_ERROR	 							= 0x0000000000400000L;
    public static final long CS_STATUS_LOOKAHEAD_IN_PROGRESS 					= 0x0000000000800000L;
    public static final long CS_STATUS_RUNNING_PROGRAM 							= 0x0000000001000000L;
    public static final long CS_STATUS_SINGLE_STEP_MODE 						= 0x0000000002000000L;
    public static final long CS_STATUS_CONTINUOUS_MOTION_MODE					= 0x0000000004000000L;
    public static final long CS_STATUS_MOVE_SPEC_BY_TIME						= 0x0000000008000000L;

    /**
     * Global flags are tested against the word returned by getGlobalStatus.
     */
    public static final long GLOBAL_STATUS_PHASE_CLOCK_MISSING					= 0x0000000008000000L;
    public static final long GLOBAL_STATUS_MACRO_RING_CHECH_ERROR				= 0x0000000010000000L;
    public static final long GLOBAL_STATUS_MACRO_AUX_COMMUNICATIONS_ERROR		= 0x0000000020000000L;
    public static final long GLOBAL_STATUS_TWS_VARIABLE_PARITY_ERROR			= 0x0000000040000000L;
    public static final long GLOBAL_STATUS_CONFIGURATION_ERROR					= 0x0000000080000000L;
    public static final long GLOBAL_STATUS_ILEGAL_L_VARIABLE_DEFINITION			= 0x0000000100000000L;
    public static final long GLOBAL_STATUS_REAL_TIME_INTERRUPT_WARNING			= 0x0000000200000000L;
    public static final long GLOBAL_STATUS_FLASH_ERROR							= 0x0000000400000000L;
    public static final long GLOBAL_STATUS_DPRAM_ERROR							= 0x0000000800000000L;
    public static final long GLOBAL_STATUS_PROM_CHECKSUM_ACTIVE					= 0x0000001000000000L;
    public static final long GLOBAL_STATUS_ANY_MEMORY_CHECKSUM_ERROR			= 0x0000002000000000L;
    public static final long GLOBAL_STATUS_LEADSCREW_COMPENSATION_ON			= 0x0000004000000000L;
    public static final long GLOBAL_STATUS_WATCHDOG_TIMER 						= 0x0000008000000000L;
    public static final long GLOBAL_STATUS_DATA_GATHERING_FUNCTION_ON 			= 0x0000080000000000L;
    public static final long GLOBAL_STATUS_SERVO_ERROR 							= 0x0000100000000000L;
    public static final long GLOBAL_STATUS_REAL_TIME_INTERRUPT_REENTRY 			= 0x0000400000000000L;

    public long getMotorStatus(int motor) throws DeviceException, ThreadInterruptedException
    {
    	// Sends #<motor>? (e.g. #3?) and parses the reply as hex; simulation returns a fixed word
    	// without a query.
    	if (isSimulated()) return 0x880000008401L;
    	
        String aux = getResponseString("#" + motor + "?");
        try
        {
            return Long.parseLong(aux, 16);
        }
        catch (Exception ex)
        {
            throw new DeviceException("Bad motor status string: " + aux);
        }
    }

    public int getMotorCoordinateSystem(int motor) throws DeviceException, ThreadInterruptedException
    {
        long motor_status = getMotorStatus(motor);
        // The coordinate system is bits 20 to 22 of the motor status plus one. Example: status
        // 0x300000 shifts to 3 and gives CS 4, while zero bits give CS 1.
        int cs = (int) ((((motor_status) >> 20) & 0x07) + 1);
        return cs;
    }

    public double getMotorPositionCounts(int motor) throws DeviceException, ThreadInterruptedException
    {
        // Sends #<motor>P and parses the decimal reply; there is no simulation shortcut, so the
        // empty simulated reply throws.
        String aux = getResponseString("#" + motor + "P");
        try
        {
            double ret = Double.parseDouble(aux);
            return ret;
        }
        catch (Exception ex)
        {
            throw new DeviceException("Bad motor position string: " + aux);
        }
    }

    public double getMotorPositionScaleFactor(int motor) throws DeviceException, ThreadInterruptedException
    {
        String aux = getResponseString("I" + motor + "08");
        try
        {
            return Double.parseDouble(aux);
        }
        catch (Exception ex)
        {
            throw new DeviceException("Bad motor position scale factor string: " + aux);
        }
    }

    // Reads the coordinate system status word from the first 12 hex digits of the reply
    public long getCoordinateSystemStatus(int cs) throws DeviceException, ThreadInterruptedException
    {
    	// Example: cs 2 sends &2??. A reply shorter than 12 characters makes substring throw,
    	// which is reported as a DeviceException.
    	if (isSimulated()) return 0x00020000L;

        String ret = getResponseString("&" + cs + "??");
        try
        {
        	ret = ret.substring(0,12);
        	return Long.parseLong(ret, 16);
        }
        catch (Exception ex)
        {
            throw new DeviceException("Bad global status string: " + ret);
        }
    }
    
    public boolean isRunningProgram(int cs) throws DeviceException, ThreadInterruptedException
    {
        long status = getCoordinateSystemStatus(cs);
		// True when the CS_STATUS_RUNNING_PROGRAM bit is set in the coordinate-system word.
		return (status & CS_STATUS_RUNNING_PROGRAM) != 0;        	
    }    
    
    public boolean isRunningProgram(String status_flag) throws DeviceException, ThreadInterruptedException
    {
    	if (isSimulated()) return false;

    	// The flag counts as running only when it equals ProgramState.Running.ordinal(), which is
    	// 1; any other value, including 2 for Timeout, counts as not running.
    	long prog_status = getVariable(status_flag);
    	return prog_status == ProgramState.Running.ordinal();
    }

    /*
     * 
     * For classes derived from PmacDev to use
     * 
     */
    
    protected String getRestoreFlagAddress(int motor_number)
    {
        // The base class gives no address for any motor; subclasses override this and the next
        // hook.
        return null;
    }
    
    protected String getHomingProgramFlagAddress(int motor_number)
    {
        return  null;
    }
    
    /**
     * The ordinals are the numbers written to and compared with the PLC status flag (Idle 0,
     * Running 1, Timeout 2), so reordering the constants changes those numbers.
     */
    public enum ProgramState 
    {
    	Idle,
    	Running,
    	Timeout
    }

    public long getGlobalStatus() throws DeviceException, ThreadInterruptedException
    {
    	if (isSimulated()) return 0;

        // Sends ??? and parses the whole reply as hex.
        String ret = getResponseString("???");
        try
        {
        	return Long.parseLong(ret, 16);
        }
        catch (Exception ex)
        {
            throw new DeviceException("Bad global status string: " + ret);
        }
    }

    public void startPLCs() throws DeviceException, ThreadInterruptedException
    {
        // PLC start and stop both go through the I5 register; isPLCsRunning treats any nonzero I5
        // as running.
        setVariable("I5", 3);
    }

    public void stopPLCs() throws DeviceException, ThreadInterruptedException
    {
        setVariable("I5", 0);
    }

    public boolean isPLCsRunning() throws DeviceException, ThreadInterruptedException
    {
    	return getVariable("I5") != 0;
    }

    public int getMemSize() throws DeviceException, ThreadInterruptedException
    {
    	// The field is taken from I4909 with a mask and divisor chosen by I38. Example on the
    	// default path: I4909 = 0xC00 gives 3 and returns 19376, 0x400 gives 1 and returns 2992,
    	// and any other field value returns 0.
    	int mask = 0xC00;
    	int div = 0x00400;
    	if (getVariable("I38") == 2)
    	{
    		mask = 0x0C;
    		div = 0x01;
    	}
    		
    	switch ((int)(getVariable("I4909") & mask) / div)
    	{
	    	case 0x01:
	    		return 2992;
	    	case 0x03:
	    		return 19376;
    	}
    	
    	return 0;
    }
    
    public double getServoClockBaseFrequency() throws DeviceException, ThreadInterruptedException
    {
    	if (isSimulated()) return 9034.602d;

    	// Example: i7200 = 1000 gives a divisor of 2003, and 117964800 / 2003 is about 58894.06.
    	return 117964800.0 / (2 * getVariable("i7200") + 3);
    }
    
    public double getServoClockDivider() throws DeviceException, ThreadInterruptedException
    {
    	if (isSimulated()) return 1d;
    	
    	// The divider is the register plus one, so i7201 = 0 means divide by 1.
    	return getVariable("i7201") + 1;
    }
    
    public double getServoClockTimingMs() throws DeviceException, ThreadInterruptedException
    {
    	// Example: a base of 9000 with divider 2 gives 4500 per second, a period of about 0.000222
    	// and a result of about 0.222 ms.
    	double freq = getServoClockBaseFrequency() / getServoClockDivider();
    	double period = 1 / freq; 
    	return period * 1000;
    }
    
    public int getGatheringMode() throws DeviceException, ThreadInterruptedException
    {
    	return (int) getVariable("I500");
    }
    
    public void runProgram(int program_number, int coord_system) throws DeviceException, ThreadInterruptedException
    {
        // Example: program 5 in CS 1 sends &1B5R.
        sendCommand("&" + coord_system + "B" + program_number + "R");
    }

    public void runSubroutine(int program_number, int subroutine_number, int coord_system) throws DeviceException, ThreadInterruptedException
    {
        // The subroutine number is zero-padded to five digits: program 5, subroutine 12, CS 1
        // sends &1B5.00012R.
        sendCommand("&" + coord_system + "B" + program_number + "." + String.format("%05d", subroutine_number) + "R");
    }
    
    public void abort(int coord_system) throws DeviceException, ThreadInterruptedException
    {
        // Aborts only the given coordinate system, e.g. &2A; abortAll uses the control channel for
        // all of them.
        sendCommand("&" + coord_system + "A");
    }

	public void killAll() throws DeviceException, ThreadInterruptedException
	{
        getControlResponse("K");
	}
	
	public void abortAll() throws DeviceException, ThreadInterruptedException
	{
        getControlResponse("A");
	}

    public void setAllSoftwareLimits() throws BaseException
    {
		// Stops at the first motor that throws, so motors earlier in the list keep the change and
		// later ones are left as they were.
		for (PmacMotor m : getMotors())
		{
			m.setSoftwareLimits();
        }
    }

    public void resetAllSoftwareLimits() throws BaseException
    {
		for (PmacMotor m : getMotors())
		{
			m.resetSoftwareLimits();
        }
    }

    public PmacMotor[] getMotors()
    {
    	ArrayList<PmacMotor> motors = new ArrayList<PmacMotor>();

    	// Only direct children that are PmacMotor instances are included, in getChildren order.
    	for (Device d : getChildren())
    	{
    		if (d instanceof PmacMotor) motors.add((PmacMotor) d);
    	}
    	
		return motors.toArray(new PmacMotor[] {});
    }

    /**
     * Raised by ProgramManager.run after a timeout; the caller sees it only after the abort and
     * flag reset have been done.
     */
    class ProgramTimeoutException extends DeviceException
    {
    	ProgramTimeoutException()
    	{
    		super("Program timeout");
    	}
    }
    
    /**
     * Replaces a ThreadInterruptedException in ProgramManager.run, after the coordinate system has
     * been aborted.
     */
    class ProgramStoppedException extends DeviceException
    {
    	ProgramStoppedException()
    	{
    		super("Program stopped");
    	}
    }
    
    /**
     * JLib Activity to manage a PMAC Program that accounts for its Timeout and Aborting by
     * storing a fixed state value in a given PLC variable.
     */
    class ProgramManager extends Activity
    {
    	/**
    	 * -1 before any config call; getCurrentProgram reports this field.
    	 */
    	int program_number = -1;
    	/**
    	 * -1 selects runProgram; zero or more selects runSubroutine.
    	 */
    	int subroutine = -1;
    	int coord_system = 0;
    	String status_flag = null;
    	/**
    	 * Milliseconds; 0 or less disables the timeout checks.
    	 */
    	int timeout = 0;
    	String pars_add = null;
    	double[] pars = null;

        /**
         * Clears subroutine so a previous subroutine run cannot turn this into a subroutine call.
         */
        public void config(int program_number, int coord_system, String status_flag, int timeout, String pars_add, double[] pars)
        {
        	this.program_number = program_number;
        	this.subroutine = -1;
        	this.coord_system = coord_system;
        	this.status_flag = status_flag;
        	this.timeout = timeout;
        	this.pars_add = pars_add;
        	this.pars = pars;
    	}
        
        /**
         * Clears the flag and parameters so a later subroutine run does not reuse a previous
         * program's status variable or parameter list.
         */
        public void config(int program_number, int sub_routine, int coord_system, int timeout)
        {
        	this.program_number = program_number;
        	this.subroutine = sub_routine;
        	this.coord_system = coord_system;
        	this.status_flag = null;
        	this.timeout = timeout;
        	this.pars_add = null;
        	this.pars = null;
    	}
        
		/**
		 * Order matters. The not-running check comes first so a busy coordinate system or flag is
		 * rejected before anything is written. Parameters and the Running flag are set before
		 * launch, so the program sees them and the first poll sees Running. Returns null on normal
		 * completion.
		 */
		@Override
		public Object run() throws BaseException
		{
	        // PMAC program returns immediately, therefore we need to assert the status flag, if configured,
	        // or CS if not to check whether it is already running.
	    	if (status_flag != null)
	    		assertNotRunningProgram(status_flag);
	    	else
	    		assertNotRunningProgram(coord_system);
	    	
	        // Set parameters
	        if ((pars_add != null) && (pars != null) && (pars.length > 0)) setParameterList(pars_add, pars);

	        // Set status flag running
	    	if (status_flag != null) setVariable(status_flag, ProgramState.Running.ordinal());
	        
			// Run program
			if (subroutine >= 0)
				runSubroutine(program_number, subroutine, coord_system);
			else
				runProgram(program_number, coord_system);
			
			// The clock starts after the launch command, so the timeout covers only the polling
			// phase.
			long start = System.currentTimeMillis();
			
			// A simulated run waits one second, resets the flag to Idle and returns without
			// polling.
			if (isSimulated())
			{
				ThreadTools.sleep(1000);

				// Update status flag
				if (status_flag != null) setVariable(status_flag, ProgramState.Idle.ordinal());

				return null;
			}
	        
			// After a polling error the next pass first sleeps one interval and checks the
			// timeout. With a positive timeout, repeated errors still end in
			// ProgramTimeoutException; with timeout 0 the retries have no limit.
			boolean failed = false;
			while (true)
			{
		        // Catch order matters: interrupts and timeouts are caught before the BaseException
		        // catch, which would otherwise treat them as polling errors and keep looping.
		        try
		        {
		        	if (failed)
		        	{
		        		sleepMonitoringInterval();
		        		if ((timeout > 0) && (System.currentTimeMillis() - start > timeout)) throw new ProgramTimeoutException();
		        	}

		        	// Poll program status
		        	while (true)
		        	{
		        		// A pending interrupt on the activity thread becomes a
		        		// ThreadInterruptedException, which aborts the coordinate system and ends
		        		// in ProgramStoppedException.
		        		if (Thread.currentThread().isInterrupted()) throw new ThreadInterruptedException();
		        		
			    		if (status_flag != null)
						{
		    				if (!isRunningProgram(status_flag)) return null;
						}
		    			else
						{
							if (!isRunningProgram(coord_system)) return null;
					 	}
					
					 	if (timeout > 0)
					 	{
					 		// Example: with timeout 5000, a poll more than 5000 ms after launch
					 		// that still finds the program running throws, which aborts the
					 		// coordinate system and resets the flag to Idle.
					 		if (System.currentTimeMillis() - start > timeout) throw new ProgramTimeoutException();
					 	}
					
						sleepMonitoringInterval();
		        	}
		        }
		        catch (ThreadInterruptedException ex)
		        {
					// Abort
					PmacDev.this.abort(coord_system);
		
					// Update status flag
					if (status_flag != null) setVariable(status_flag, ProgramState.Idle.ordinal());

					// Return stop message
					throw new ProgramStoppedException();
		        }
		        catch (ProgramTimeoutException ex)
		        {
					// Abort
					PmacDev.this.abort(coord_system);
		
					// Update status flag
					if (status_flag != null) setVariable(status_flag, ProgramState.Idle.ordinal());

					// Rethrow timeout
					throw ex;
		        }
		        catch (BaseException ex)
		        {
		        	// Log and keep polling
		           	log(ex, Level.FINE);
		           	// Polling restarts after the delay set by failed; the program is not aborted
		           	// for a communication error.
		           	failed = true;
				}
			}
		}

		@Override
		public String toString()
		{
			return PmacDev.this.getName() + " Program Manager";
		}
    }

    /**
     * One manager per device, so each device can run only one managed program at a time;
     * executeProgram and executeSubroutine check assertNotRunning before configuring it.
     */
    final ProgramManager mProgramManager = new ProgramManager();

    // Start an activity to manage a PMAC Program that accounts for its Timeout and Aborting by
    // storing a fixed state value in a given PLC variable.
    public void executeProgram(int program_number, int coord_system, int timeout) throws DeviceException, ThreadInterruptedException
    {
    	// Convenience overloads fill in sync = true, no status flag and no parameters, and all end
    	// in the seven-argument executeProgram.
    	executeProgram(program_number, coord_system, timeout, true);
    }

    public void executeProgram(int program_number, int coord_system, int timeout, boolean sync) throws DeviceException, ThreadInterruptedException
    {
    	executeProgram(program_number, coord_system, null, timeout, sync);
    }
    
    public void executeProgram(int program_number, int coord_system, String status_flag, int timeout) throws DeviceException, ThreadInterruptedException
    {
    	executeProgram(program_number, coord_system, status_flag, timeout, true);
    }

    public void executeProgram(int program_number, int coord_system, String status_flag, int timeout, boolean sync) throws DeviceException, ThreadInterruptedException
    {
    	executeProgram(program_number, coord_system, status_flag, timeout, null, null, sync);
    }

    // Start an activity to manage a PMAC Program that accounts for its Timeout and Aborting by
    // storing a fixed state value in a given PLC variable. A float parameter list can also be
    // configured.
    public void executeProgram(int program_number, int coord_system, int timeout, String pars_add, double[] pars) throws DeviceException, ThreadInterruptedException
    {
    	executeProgram(program_number, coord_system, timeout, pars_add, pars, true);
    }
    
    public void executeProgram(int program_number, int coord_system, int timeout, String pars_add, double[] pars, boolean sync) throws DeviceException, ThreadInterruptedException
    {
    	executeProgram(program_number, coord_system, null, timeout, pars_add, pars, sync);
    }

    public void executeProgram(int program_number, int coord_system, String status_flag, int timeout, String pars_add, double[] pars) throws DeviceException, ThreadInterruptedException
    {
    	executeProgram(program_number, coord_system, status_flag, timeout, pars_add, pars, true);
    }
    
    public void executeProgram(int program_number, int coord_system, String status_flag, int timeout, String pars_add, double[] pars, boolean sync) throws DeviceException, ThreadInterruptedException
    {
    	try
    	{
    		// Failure to start, including a manager that is still running, is wrapped as Error
    		// starting program; config is only applied once the running check has passed.
    		mProgramManager.assertNotRunning();
    		mProgramManager.config(program_number, coord_system, status_flag, timeout, pars_add, pars);
			mProgramManager.start(mProgramManager, sync);
    	}
    	catch (BaseException ex)
    	{
    		throw new DeviceException("Error starting program", ex);
    	}
    	
    	// Without sync the call returns once the activity has started; the outcome is collected
    	// later with checkResult, getProgramResult or waitProgram.
    	if (!sync) return;
    	
   		try
		{
			// DeviceException subtypes such as ProgramTimeoutException and
			// ProgramStoppedException, and interrupts, reach the caller unchanged; only other
			// BaseExceptions are wrapped.
			mProgramManager.checkResult();
		}
   		catch (ThreadInterruptedException ex)
   		{
   			throw ex;
   		}
   		catch (DeviceException ex)
   		{
   			throw ex;
   		}
   		catch (BaseException ex)
    	{
    		throw new DeviceException("Error running program", ex);
    	}    	
    }
    
    // Start an activity to manage a PMAC subroutine that accounts for its Timeout and Aborting.
    public void executeSubroutine(int program_number, int sub_routine, int coord_system, int timeout) throws DeviceException, ThreadInterruptedException
    {
    	// Subroutines use the same manager and result handling as programs, but never take a
    	// status flag or parameter list, so progress is judged only from the coordinate-system
    	// status.
    	executeSubroutine(program_number, sub_routine, coord_system, timeout, true);
    }
    
    public void executeSubroutine(int program_number, int sub_routine, int coord_system, int timeout, boolean sync) throws DeviceException, ThreadInterruptedException
    {
    	try
    	{
    		mProgramManager.assertNotRunning();
    		mProgramManager.config(program_number, sub_routine, coord_system, timeout);
			mProgramManager.start(mProgramManager, sync);
    	}
    	catch (BaseException ex)
    	{
    		throw new DeviceException("Error starting subroutine", ex);
    	}
    	
   		try
		{
			if (sync) mProgramManager.checkResult();
		}
   		catch (ThreadInterruptedException ex)
   		{
   			throw ex;
   		}
   		catch (DeviceException ex)
   		{
   			throw ex;
   		}
   		catch (BaseException ex)
    	{
    		throw new DeviceException("Error running subroutine", ex);
    	}    	
    }
    
    // Stop the currently running Pmac program Activity 
    public void abortProgram() throws DeviceException
    {
    	try
    	{
    		// Polls until the activity reports it is no longer running, with no limit on the wait.
    		mProgramManager.stop();
    		
    		// Wait until stopped
    		while (mProgramManager.isRunning())
    		{
    			ThreadTools.sleepWaitLoop();
    		}
    	}
    	catch (BaseException ex)
    	{
    		throw new DeviceException("Error starting program", ex);
    	}
    }

    // Check whether an Activity is associated to the current Pmac program
    public boolean isProgramRunning()
    {
    	// Reflects only the local activity and does not query the controller; the int and String
    	// overloads of assertNotRunningProgram do query it.
    	return mProgramManager.isRunning();
    }
    
    // Wait for Activity to stop
    public void waitProgram(int timeout) throws BaseException
    {
    	mProgramManager.wait(timeout);
    }
    
    // Get the result of the last program executed
    public Object getProgramResult()
    {
    	return mProgramManager.getResult();
    }
    
    // Check whether an Activity is associated to the current Pmac program and wait for Activity to stop
    public Object checkResult() throws BaseException
    {
    	return mProgramManager.checkResult();
    }
    
    // Get the number of the current or last configured Pmac program
    public int getCurrentProgram()
    {
    	// Keeps the last configured number after the run finishes, and stays -1 before the first
    	// run.
    	return mProgramManager.program_number;
    }
    
    // Assert there is no pmac program running
    public void assertNotRunningProgram() throws DeviceException
    {
        if (isProgramRunning()) throw new DeviceException("Pmac program still running");
    }

    public void assertNotRunningProgram(int cs) throws DeviceException, ThreadInterruptedException
    {
        // Queries the coordinate-system status on the controller, so it can throw communication
        // errors as well as the still-running error.
        if (isRunningProgram(cs)) throw new DeviceException("Pmac program still running in CS " + cs);
    }
    
    public void assertNotRunningProgram(String status_flag) throws DeviceException, ThreadInterruptedException
    {
        // Reads the flag variable from the controller; in simulation isRunningProgram(String)
        // returns false, so this never throws the still-running error.
        if (isRunningProgram(status_flag)) throw new DeviceException("Pmac program still running  in flag " + status_flag);
    }
    
}
