package org.renveno.dev.modbus;

import org.renveno.ThreadInterruptedException;
import org.renveno.ctrl.Device;
import org.renveno.ctrl.IO;

/**
 * Static collection of Modbus implementations for IO classes.
 */
public class mbIO {
	
	/**
	 * Modbus Discrete Input.
	 * Reads a single input discrete (MBF 0x02).
	 */
	public static class mbDI extends IO.DigitalInput {
		/**
		 * Unit id, index and offsets are fixed at construction. The address sent on the bus is
		 * always mIndex plus mOffset.
		 */
		protected int mUnitID;
		protected int mIndex;
		/**
		 * Copied from the device once in the constructor, so a later change to the device's DI
		 * offset does not reach an existing input.
		 */
		protected int mOffset;
		/* Public Constructors */
		public mbDI (mbDev dev, int index) {
			// Constructors without a unit id pass unit 0.
			this(null, dev, 0, index);
		}
		public mbDI (mbDev dev, int unit_id, int index) {
			this(null, dev, unit_id, index);
		}
		public mbDI (String name, mbDev dev, int index) {
			this(name, dev, 0, index);
		}
		public mbDI (String name, mbDev dev, int unit_id, int index) {
			super(name, dev);
			mUnitID = unit_id;
			mIndex = index;
			// This relies on super having stored dev as the parent, so the cast only holds when
			// dev is an mbDev and the call comes after super.
			mOffset = ((mbDev) getParent()).getOffsetReadDI();
		}
		/* Implementation of DI interface */
		@Override
		protected boolean read_hw()
		throws Device.DeviceException, ThreadInterruptedException {
			try {
				// This is a one-element read. With index 3 and offset 100 it reads discrete 103
				// and returns element 0 of the result.
				return ((mbDev) getParent()).readInputDiscretes_FC2(mUnitID, mIndex + mOffset, 1)[0];
			} catch (mbDev.ModbusCommunicationException ex) {
				// Only the cause of the Modbus failure is carried over, so callers see a
				// CommunicationFailureException and never the Modbus type.
				throw new Device.CommunicationFailureException(ex.getCause());
			}
		}
	}
	
	/**
	 * Modbus Coil Output.
	 * Reads a single coil discrete (MBF 0x01) and writes a single coil (MBF 0x05).
	 */
	public static class mbDO extends IO.DigitalOutput {
		protected int mUnitID;
		protected int mIndex;
		/**
		 * Read and write use separate device offsets, so one index can address a different coil
		 * for writing than for reading.
		 */
		protected int mOffsetWrite;
		protected int mOffsetRead;
		/* Public Constructors */
		public mbDO (mbDev dev, int index) {
			this(null, dev, 0, index);
		}
		public mbDO (mbDev dev, int unit_id, int index) {
			this(null, dev, unit_id, index);
		}
		public mbDO (String name, mbDev dev, int index) {
			this(name, dev, 0, index);
		}
		public mbDO (String name, mbDev dev, int unit_id, int index) {
			super(name, dev);
			mUnitID = unit_id;
			mIndex = index;
			mOffsetRead = ((mbDev) getParent()).getOffsetReadDO();
			mOffsetWrite = ((mbDev) getParent()).getOffsetWriteDO();
		}
		/* Implementation of DO interface */
		@Override
		protected void write_hw(boolean value)
		throws Device.DeviceException, ThreadInterruptedException {
			try {
				((mbDev) getParent()).writeCoil_FC5(mUnitID, mIndex + mOffsetWrite, value);
			} catch (mbDev.ModbusCommunicationException ex) {
				throw new Device.CommunicationFailureException(ex.getCause());
			}
		}
		@Override
		protected boolean read_hw()
		throws Device.DeviceException, ThreadInterruptedException {
			try {
				// Reads back from index plus the read offset, which is the written coil only when
				// both offsets are equal.
				return ((mbDev) getParent()).readCoils_FC1(mUnitID, mIndex + mOffsetRead, 1)[0];
			} catch (mbDev.ModbusCommunicationException ex) {
				throw new Device.CommunicationFailureException(ex.getCause());
			}
		}
	}

	/**
	 * Modbus Input Register.
	 * Reads a single input register (MBF 0x04).
	 */
	public static class mbRegRO extends IO.AnalogInput {
		protected int mUnitID;
		protected int mIndex;
		protected int mOffset;
		/* Public Constructors */
		public mbRegRO (mbDev dev, int index) {
			this(null, dev, 0, index);
		}
		public mbRegRO (mbDev dev, int unit_id, int index) {
			this(null, dev, unit_id, index);
		}
		public mbRegRO (String name, mbDev dev, int index) {
			this(name, dev, 0, index);
		}
		public mbRegRO (String name, mbDev dev, int unit_id, int index) {
			super(name, dev);
			mUnitID = unit_id;
			mIndex = index;
			// Starts at 0 so a plain mbRegRO addresses raw register numbers. Subclasses replace it
			// through setOffset once this constructor has run.
			mOffset = 0;
		}
		/* Protected Members */
		protected void setOffset(int offset) {
			mOffset = offset;
		}
		/* Implementation of AI interface */
		@Override
		protected int read_hw()
		throws Device.DeviceException, ThreadInterruptedException {
			try {
				// The register value comes back as element 0 of a one-element array.
				return ((mbDev) getParent()).readInputRegisters_FC4(mUnitID, mIndex + mOffset, 1)[0];
			} catch (mbDev.ModbusCommunicationException ex) {
				throw new Device.CommunicationFailureException(ex.getCause());
			}
		}
	}
	
	/**
	 * Modbus Analog Input.
	 * Abstraction of mbRegRO. Uses input register which is read by device offset.
	 */
	public static class mbAI extends mbRegRO {
		/* Public Constructors */
		public mbAI (mbDev dev, int index) {
			this(null, dev, index);
		}
		public mbAI (String name, mbDev dev, int index) {
			super(name, dev, index);
			// mbAI has no unit id constructor, so it always talks to unit 0.
			setOffset(((mbDev) getParent()).getOffsetReadAI());
		}
	}

	/**
	 * Modbus Analog Memory Input.
	 * Abstraction of mbRegRO. Uses input register which is read by device offset.
	 */
	public static class mbMemRO extends mbRegRO {
		/* Public Constructors */
		public mbMemRO (mbDev dev, int index) {
			this(null, dev, index);
		}
		public mbMemRO (String name, mbDev dev, int index) {
			super(name, dev, index);
			// This is the same register type as mbAI, but it is placed by the device's MemRO
			// offset instead of its AI offset.
			setOffset(((mbDev) getParent()).getOffsetMemRO());
		}
	}

	/**
	 * Modbus Analog Register.
	 * Reads a single holding register (MBF 0x03) and writes a single holding register (MBF 0x06).
	 */
	public static class mbReg extends IO.AnalogOutput {
		protected int mUnitID;
		protected int mIndex;
		protected int mOffsetRead;
		protected int mOffsetWrite;
		/* Public Constructors */
		public mbReg (mbDev dev, int index) {
			this(null, dev, 0, index);
		}
		public mbReg (mbDev dev, int unit_id, int index) {
			this(null, dev, unit_id, index);
		}
		public mbReg (String name, mbDev dev, int index) {
			this(name, dev, 0, index);
		}
		public mbReg (String name, mbDev dev, int unit_id, int index) {
			super(name, dev);
			mUnitID = unit_id;
			mIndex = index;
			// Both offsets start at 0. Subclasses set them with setOffset after super has
			// returned.
			mOffsetRead = 0;
			mOffsetWrite = 0;
		}
		/* Protected Members */
		protected void setOffset(int offset_read, int offset_write) {
			mOffsetRead = offset_read;
			mOffsetWrite = offset_write;
		}
		/* Implementation of AO interface */
		@Override
		protected int read_hw()
		throws Device.DeviceException, ThreadInterruptedException {
			try {
				// With index 5 and read offset 200 this reads holding register 205, while a write
				// goes to 5 plus the write offset.
				return ((mbDev) getParent()).readMultipleRegisters_FC3(mUnitID, mIndex + mOffsetRead, 1)[0];
			} catch (mbDev.ModbusCommunicationException ex) {
				throw new Device.CommunicationFailureException(ex.getCause());
			}
		}
		@Override
		protected void write_hw(int value)
		throws Device.DeviceException, ThreadInterruptedException {
			try {
				((mbDev) getParent()).writeSingleRegister_FC6(mUnitID, mIndex + mOffsetWrite, value);
			} catch (mbDev.ModbusCommunicationException ex) {
				throw new Device.CommunicationFailureException(ex.getCause());
			}
		}
	}
	
	/**
	 * Modbus Analog Output.
	 * Abstraction of mbReg. Uses holding register which is accessed by device offsets.
	 */
	public static class mbAO extends mbReg {
		/* Public Constructors */
		public mbAO (mbDev dev, int index) {
			this(null, dev, index);
		}
		public mbAO (String name, mbDev dev, int index) {
			super(name, dev, index);
			setOffset(((mbDev) getParent()).getOffsetReadAO(), ((mbDev) getParent()).getOffsetWriteAO());
		}
	}
	
	/**
	 * Modbus Analog Memory.
	 * Abstraction of mbReg. Uses holding register which is accessed by device offsets.
	 */
	public static class mbMem extends mbReg {
		/* Public Constructors */
		public mbMem (mbDev dev, int index) {
			this(null, dev, index);
		}
		public mbMem (String name, mbDev dev, int index) {
			super(name, dev, index);
			setOffset(((mbDev) getParent()).getOffsetReadMem(), ((mbDev) getParent()).getOffsetWriteMem());
		}
	}
	
	/**
	 * Modbus NVRAM.
	 * Abstraction of mbMem. Uses holding register which is accessed by device offsets.
	 */
	public static class mbNVRAM extends mbMem {
		/* Public Constructors */
		public mbNVRAM (mbDev dev, int index) {
			this(null, dev, index);
		}
		public mbNVRAM (String name, mbDev dev, int index) {
			super(name, dev, index);
			// mbMem's constructor has already set the Mem offsets. This call overwrites both with
			// the NVRAM offsets, so it has to run last.
			setOffset(((mbDev) getParent()).getOffsetReadNVRAM(), ((mbDev) getParent()).getOffsetWriteNVRAM());
		}
	}

	/**
	 * Modbus Multiple Discrete Input.
	 * Reads multiple input discretes (MBF 0x02).
	 */
	public static class mbMDI extends IO.MultipleDigitalInput {
		protected int mUnitID;
		protected int mIndex;
		protected int mOffset;
		/* Public Constructors */
		public mbMDI (mbDev dev, int index) {
			this(null, dev, 0, index);
		}
		public mbMDI (mbDev dev, int unit_id, int index) {
			this(null, dev, unit_id, index);
		}
		public mbMDI (String name, mbDev dev, int index) {
			this(name, dev, 0, index);
		}
		public mbMDI (String name, mbDev dev, int unit_id, int index) {
			super(name, dev);
			mUnitID = unit_id;
			mIndex  = index;
			// This is the same DI offset as mbDI, so single and multiple inputs with equal index
			// start at the same discrete.
			mOffset = ((mbDev) getParent()).getOffsetReadDI();
		}
		@Override
		protected boolean[] read_hw(int count)
		throws Device.DeviceException, ThreadInterruptedException {
			try {
				// Reads count consecutive discretes from index plus offset. For index 0, offset 10
				// and count 4 that is discretes 10 to 13.
				return ((mbDev) getParent()).readInputDiscretes_FC2(mUnitID, mIndex + mOffset, count);
			} catch (mbDev.ModbusCommunicationException ex) {
				throw new Device.CommunicationFailureException(ex.getCause());
			}
		}
	}
	
	/**
	 * Modbus Multiple Coil Output.
	 * Reads multiple coil discretes (MBF 0x01) and writes multiple coils (MBF 0x0F).
	 */
	public static class mbMDO extends IO.MultipleDigitalOutput {
		protected int mUnitID;
		protected int mIndex;
		protected int mOffsetRead;
		protected int mOffsetWrite;
		/* Public Constructors */
		public mbMDO (mbDev dev, int index) {
			this(null, dev, 0, index);
		}
		public mbMDO (mbDev dev, int unit_id, int index) {
			this(null, dev, unit_id, index);
		}
		public mbMDO (String name, mbDev dev, int index) {
			this(name, dev, 0, index);
		}
		public mbMDO (String name, mbDev dev, int unit_id, int index) {
			super(name, dev);
			mUnitID = unit_id;
			mIndex  = index;
			// Read and write offsets are independent, as in mbDO.
			mOffsetRead = ((mbDev) getParent()).getOffsetReadDO();
			mOffsetWrite = ((mbDev) getParent()).getOffsetWriteDO();
		}
		@Override
		protected boolean[] read_hw(int count)
		throws Device.DeviceException, ThreadInterruptedException {
			try {
				return ((mbDev) getParent()).readCoils_FC1(mUnitID, mIndex + mOffsetRead, count);
			} catch (mbDev.ModbusCommunicationException ex) {
				throw new Device.CommunicationFailureException(ex.getCause());
			}
		}
		@Override
		protected void write_hw(boolean[] values)
		throws Device.DeviceException, ThreadInterruptedException  {
			try {
				((mbDev) getParent()).writeMultipleCoils_FC15(mUnitID, mIndex + mOffsetWrite, values);
			} catch (mbDev.ModbusCommunicationException ex) {
				throw new Device.CommunicationFailureException(ex.getCause());
			}
		}
	}

	/**
	 * Modbus Multiple Input Register.
	 * Reads multiple input registers (MBF 0x04).
	 */
	public static class mbMRegRO extends IO.MultipleAnalogInput {
		protected int mUnitID;
		protected int mIndex;
		protected int mOffset;
		
		/* Public Constructors */
		public mbMRegRO (mbDev dev, int index) {
			this(null, dev, 0, index);
		}
		public mbMRegRO (mbDev dev, int unit_id, int index) {
			this(null, dev, unit_id, index);
		}
		public mbMRegRO (String name, mbDev dev, int index) {
			this(name, dev, 0, index);
		}
		public mbMRegRO (String name, mbDev dev, int unit_id, int index) {
			super(name, dev);
			mUnitID = unit_id;
			mIndex = index;
			// Stays 0 until a subclass calls setOffset.
			mOffset = 0;
		}
		/* Protected Members */
		protected void setOffset(int offset) {
			mOffset = offset;
		}
		/* Implementation of MAI interface */
		@Override
		protected int[] read_hw(int count)
		throws Device.DeviceException, ThreadInterruptedException {
			try {
				// Reads count consecutive input registers starting at index plus offset.
				return ((mbDev) getParent()).readInputRegisters_FC4(mUnitID, mIndex + mOffset, count);
			} catch (mbDev.ModbusCommunicationException ex) {
				throw new Device.CommunicationFailureException(ex.getCause());
			}
		}
	}
	
	/**
	 * Modbus Multiple Analog Input.
	 * Abstraction of mbMRegRO. Uses input register which is read by device offset.
	 */
	public static class mbMAI extends mbMRegRO {
		/* Public Constructors */
		public mbMAI (mbDev dev, int index) {
			this(null, dev, index);
		}
		public mbMAI (String name, mbDev dev, int index) {
			super(name, dev, index);
			setOffset(((mbDev) getParent()).getOffsetReadAI());
		}
	}

	/**
	 * Modbus Multiple Analog Memory Input.
	 * Abstraction of mbMRegRO. Uses input register which is read by device offset.
	 */
	public static class mbMMemRO extends mbMRegRO {
		/* Public Constructors */
		public mbMMemRO (mbDev dev, int index) {
			this(null, dev, index);
		}
		public mbMMemRO (String name, mbDev dev, int index) {
			super(name, dev, index);
			setOffset(((mbDev) getParent()).getOffsetMemRO());
		}
	}

	/**
	 * Modbus Multiple Analog Register.
	 * Reads multiple holding registers (MBF 0x03) and writes multiple holding registers (MBF 0x10).
	 */
	public static class mbMReg extends IO.MultipleAnalogOutput {
		protected int mUnitID;
		protected int mIndex;
		protected int mOffsetRead;
		protected int mOffsetWrite;
		/* Public Constructors */
		public mbMReg (mbDev dev, int index) {
			this(null, dev, 0, index);
		}
		public mbMReg (mbDev dev, int unit_id, int index) {
			this(null, dev, unit_id, index);
		}
		public mbMReg (String name, mbDev dev, int index) {
			this(name, dev, 0, index);
		}
		public mbMReg (String name, mbDev dev, int unit_id, int index) {
			super(name, dev);
			mUnitID = unit_id;
			mIndex = index;
			mOffsetRead = 0;
			mOffsetWrite = 0;
		}
		/* Protected Members */
		protected void setOffset(int offset_read, int offset_write) {
			mOffsetRead = offset_read;
			mOffsetWrite = offset_write;
		}
		/* Implementation of MAO interface */
		@Override
		protected int[] read_hw(int count)
		throws Device.DeviceException, ThreadInterruptedException {
			try {
				// Reads start at the read offset and writes at the write offset, so a read and a
				// write of the same index can cover different registers.
				return ((mbDev) getParent()).readMultipleRegisters_FC3(mUnitID, mIndex + mOffsetRead, count);
			} catch (mbDev.ModbusCommunicationException ex) {
				throw new Device.CommunicationFailureException(ex.getCause());
			}
		}
		@Override
		protected void write_hw(int[] values)
		throws Device.DeviceException, ThreadInterruptedException  {
			try {
				((mbDev) getParent()).writeMultipleRegisters_FC16(mUnitID, mIndex + mOffsetWrite, values);
			} catch (mbDev.ModbusCommunicationException ex) {
				throw new Device.CommunicationFailureException(ex.getCause());
			}
		}
	}
	
	/**
	 * Modbus Multiple Analog Output.
	 * Abstraction of mbMReg. Uses holding register which is accessed by device offsets.
	 */
	public static class mbMAO extends mbMReg {
		/* Public Constructors */
		public mbMAO (mbDev dev, int index) {
			this(null, dev, index);
		}
		public mbMAO (String name, mbDev dev, int index) {
			super(name, dev, index);
			// Offsets are fixed at construction, like the single-register mbAO.
			setOffset(((mbDev) getParent()).getOffsetReadAO(), ((mbDev) getParent()).getOffsetWriteAO());
		}
	}
	
	/**
	 * Modbus Multiple Analog Memory.
	 * Abstraction of mbMReg. Uses holding register which is accessed by device offsets.
	 */
	public static class mbMMem extends mbMReg {
		/* Public Constructors */
		public mbMMem (mbDev dev, int index) {
			this(null, dev, index);
		}
		public mbMMem (String name, mbDev dev, int index) {
			super(name, dev, index);
			setOffset(((mbDev) getParent()).getOffsetReadMem(), ((mbDev) getParent()).getOffsetWriteMem());
		}
	}
	
	/**
	 * Modbus Multiple NVRAM.
	 * Abstraction of mbMReg. Uses holding register which is accessed by device offsets.
	 */
	public static class mbMNVRAM extends mbMReg {
		/* Public Constructors */
		public mbMNVRAM (mbDev dev, int index) {
			this(null, dev, index);
		}
		public mbMNVRAM (String name, mbDev dev, int index) {
			super(name, dev, index);
			// Unlike mbNVRAM, this extends mbMReg directly, so only one setOffset call runs.
			setOffset(((mbDev) getParent()).getOffsetReadNVRAM(), ((mbDev) getParent()).getOffsetWriteNVRAM());
		}
	}

}
