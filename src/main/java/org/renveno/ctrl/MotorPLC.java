/*
 * Drives a motor through PLC registers with a request handshake. Each motion command writes its
 * parameter and a command word with the request bit set, optionally waits before and after, checks
 * the denied-command flag and then clears the control word. Wiring is either separate control,
 * setpoint, status and position registers or one multi-register output and input, chosen by
 * whichever configure overload ran last. In multi-register mode a status read also caches the
 * position, which doReadPosition reuses for 200 ms. The sync mode comes from the "Sync Mode"
 * config entry at initialization.
 */
package org.renveno.ctrl;

import org.renveno.ThreadInterruptedException;

public class MotorPLC extends Motor
{

	boolean mModeMultiple = false;			///true when using a single multi-register output and input

	public MotorPLC(String name)
	{
		super(name);
		// The motor is not usable until one of the configure overloads supplies its registers.
		setConfigured(false);
	}

	public MotorPLC(String name, Device parent)
	{
		super(name, parent);
		setConfigured(false);
	}

	IO.AO mControl = null;
	IO.AO mSetpoint[] = null;
	IO.AI mPosition[] = null;
	IO.AI mStatus = null;

	IO.MAO mOutput = null;
	IO.MAI mInput = null;

	/**
	 * Control word bits; sendCommand ORs CTR_REQUEST into every command.
	 */
	final private int CTR_REQUEST = 0x0001;
	final private int CTR_MOVE_ABS = 0x0002;
	final private int CTR_MOVE_HOME = 0x0004;
	final private int CTR_SET_SPEED = 0x0008;
	final private int CTR_STOP = 0x0010;

	/**
	 * Status bits decoded by doReadStatus; the bits from 8 upward become MotorStatus.error_mask.
	 */
	final private int STS_ACK = 0x0001;
	final private int STS_OPEN_LOOP = 0x0002;
	final private int STS_IN_POSITION = 0x0004;
	final private int STS_HOMING_OK = 0x0008;
	final private int STS_LIM_INF = 0x0010;
	final private int STS_LIM_SUP = 0x0020;
	final private int STS_ERR_FOLLOWING = 0x0100;
	final private int STS_ERR_CMD_DENIED = 0x0200;
	public static final String CFG_SYNC_MODE = "Sync Mode";

	@Override
	public void resetConfig()
	{
		super.resetConfig();
		// The default config is Before, which waits for readiness before each command and does not
		// wait afterward.
		setConfigEntry(CFG_SYNC_MODE, SyncMode.Before.toString());
	}

	public void configure(IO.AO control, IO.AO[] setpoint, IO.AI status, IO.AI[] position)
	{
		mModeMultiple = false;
		mControl = control;
		mSetpoint = setpoint;
		mStatus = status;
		mPosition = position;
		setConfigured(true);
	}

	public void configure(IO.MAO output, IO.MAI input)
	{
		mModeMultiple = true;
		mOutput = output;
		mInput = input;
		setConfigured(true);
	}

	@Override
	protected void doInitialize() throws Device.DeviceInitializationException, ThreadInterruptedException
	{
		String sync_mode_str = (String) getConfigEntry(CFG_SYNC_MODE);
		SyncMode sync_mode = SyncMode.Before;
		try
		{
			// A missing or unrecognised entry makes valueOf throw; the exception is ignored and
			// Before is kept.
			sync_mode = SyncMode.valueOf(sync_mode_str);
		}
		catch (Exception ex)
		{
		}
		setSyncMode(sync_mode);
		super.doInitialize();
	}

	//<editor-fold defaultstate="collapsed" desc="SyncMode">
	public static enum SyncMode
	{

		None,
		Before,
		After,
		Full
	}
	//</editor-fold>
	private SyncMode mSyncMode = SyncMode.Full;

	public void setSyncMode(SyncMode mode)
	{
		mSyncMode = mode;
	}

	/**
	 * Output image for multi-register mode: parameter low word, parameter high word, control word.
	 * It is reused across calls, so a command without a parameter resends the words left by the
	 * previous one.
	 */
	private int[] cmd_img = new int[]
	{
		0, 0, 0
	};

	private void sendCommand(int command, Long parameter) throws Device.DeviceException, ThreadInterruptedException
	{
		if (mSyncMode == SyncMode.Before || mSyncMode == SyncMode.Full)
		{
			waitReady();
		}

		if (mModeMultiple)
		{
			if (parameter != null)
			{
				// Splits the parameter into 16-bit words: 0x12345 gives cmd_img[0] = 0x2345 and
				// cmd_img[1] = 0x0001, and bits above 32 are dropped.
				cmd_img[0] = (int) (parameter & 0xFFFF);				///byte0..1 (lsb)
				cmd_img[1] = (int) ((parameter >> 16) & 0xFFFF);		///byte2..3 (msb)
			}
			cmd_img[2] = (command | CTR_REQUEST);
			mOutput.write(cmd_img);
		}
		else
		{
			if (parameter != null)
			{
				// Setpoint registers take successive 16-bit words, least significant first; bits
				// beyond 16 times the register count are dropped.
				for (IO.AO reg : mSetpoint)
				{
					int aux = (int) (parameter & 0xFFFF);
					reg.write(aux);
					parameter = parameter >> 16;
				}
			}
			mControl.write(command | CTR_REQUEST);			//write request
		}

		try
		{
			if (mSyncMode == SyncMode.After || mSyncMode == SyncMode.Full)
			{
				waitBusy();
			}

			// Uses the cached status, so no extra device read is made here. With
			// STS_ERR_CMD_DENIED = 0x0200, the test checks 0x02 in error_mask.
			MotorStatus status = getStatus(ReadMode.CACHED);
			//error_mask holds the status bits shifted right by 8
			if ((status.error_mask & (STS_ERR_CMD_DENIED >> 8)) != 0)
			{
				// A denied command still passes through the finally block, so the control word is
				// cleared before the exception propagates.
				throw new Device.DeniedCommandException();
			}
		}
		finally
		{
			try
			{
				//release control
				if (mModeMultiple)
				{
					// Clearing the output ends the request even when waiting or the status check
					// fails. Write errors here are ignored so they cannot replace an exception
					// from the try block.
					mOutput.write(new int[]
					{
						0, 0, 0
					});
				}
				else
				{
					mControl.write(0);
				}

			}
			catch (Exception ex)
			{
			}
		}
	}

	@Override
	public void doStop() throws Device.DeviceException, ThreadInterruptedException
	{
		sendCommand(CTR_STOP, null);
	}

	@Override
	protected void doMove(double position) throws Device.DeviceException, ThreadInterruptedException
	{
		// The position is truncated toward zero to a long: 12.7 becomes 12 and -3.9 becomes -3.
		sendCommand(CTR_MOVE_ABS, (long) position);
	}

	@Override
	protected void doReference() throws Device.DeviceException, ThreadInterruptedException
	{
		sendCommand(CTR_MOVE_HOME, null);
	}

	@Override
	protected void doChangeSpeed(double speed) throws Device.DeviceException, ThreadInterruptedException
	{
		sendCommand(CTR_SET_SPEED, (long) speed);
	}

	@Override
	protected double doReadPosition() throws Device.DeviceException, ThreadInterruptedException
	{
		long ret = 0;
		if (mModeMultiple)
		{
			// Reuses the position cached by doReadStatus when it is under 200 ms old; otherwise
			// reads the first two input registers.
			if ((System.currentTimeMillis() - last_position_update) < MAX_TIME_SINCE_POSITION_UPDATE)
			{
				ret = last_position;
			}
			else
			{
				int[] pos = mInput.read(2);
				ret = ((long) pos[1] << 16) + pos[0];
			}
		}
		else
		{
			// Registers are combined from last to first, each shifted in by 16 bits: mPosition[0]
			// = 0x2345 and mPosition[1] = 0x0001 give 0x12345.
			for (int i = mPosition.length - 1; i >= 0; i--)
			{
				ret = ret << 16;
				IO.AI reg = mPosition[i];
				ret += (reg.read() & 0x0000FFFF);
			}
		}
		return ret;
	}

	long last_position_update = 0;
	long last_position = 0;
	final static private long MAX_TIME_SINCE_POSITION_UPDATE = 200;

	@Override
	public MotorStatus doReadStatus() throws Device.DeviceException, ThreadInterruptedException
	{
		MotorStatus ret = new MotorStatus();
		int status;
		if (mModeMultiple)
		{
			// Input image: position low word, position high word, status word. The position part
			// is cached with its timestamp for doReadPosition.
			int[] input = mInput.read(3);
			status = input[2];
			last_position = ((long) input[1] << 16) + input[0];
			last_position_update = System.currentTimeMillis();
		}
		else
		{
			status = mStatus.read();
		}

		// busy mirrors the acknowledge bit.
		ret.busy = (status & STS_ACK) != 0;
		ret.open_loop = (status & STS_OPEN_LOOP) != 0;
		ret.in_position = (status & STS_IN_POSITION) != 0;
		ret.referenced = (status & STS_HOMING_OK) != 0;
		ret.lim_inf = (status & STS_LIM_INF) != 0;
		ret.lim_sup = (status & STS_LIM_SUP) != 0;
		ret.error_mask = status >> 8;
		return ret;
	}
}
