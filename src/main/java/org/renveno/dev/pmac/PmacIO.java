/*
 * Adapts single controller variables to the generic digital and analog IO types; the PmacDev
 * parent does every variable read and write. Digital channels address one bit of a variable
 * through an address written as name or name:bit. That address is parsed on initialization, or on
 * first hardware access if that comes earlier. Analog channels move the variable as a 32-bit int,
 * and the Long variants split a 64-bit variable into a low and a high int word and join them back.
 * Errors from PmacDev are rethrown as Device.CommunicationFailureException with the same message
 * and cause.
 */
package org.renveno.dev.pmac;

import org.renveno.BaseException;
import org.renveno.ThreadInterruptedException;
import org.renveno.ctrl.Device;
import org.renveno.ctrl.IO;
import org.renveno.ctrl.ReadMode;

public class PmacIO {

	/**
	 * Reports one bit of a controller variable; variable stays null until the address has been
	 * parsed, and that null is what triggers parsing.
	 */
	public static class PmacDI extends IO.DigitalInput {

		final String address;
		private String variable = null;
		private int bit;

		public PmacDI(PmacDev dev, String address) {
			this(null, dev, address);
		}

		@Override
		protected void doInitialize() throws Device.DeviceInitializationException, ThreadInterruptedException {
			parseAddress();
		}
		
		/**
		 * Splits the address at colons: "V:3" gives variable "V" and bit 3, "V" alone gives bit 0,
		 * and "V:3:9" ignores the third part. "V:" (split drops the empty tail, so index 1 is
		 * missing), a non-numeric bit and a null address all end as DeviceInitializationException
		 * "Bad address format".
		 */
		protected void parseAddress() throws Device.DeviceInitializationException {
			try {
				if (address.contains(":")) {
					variable = address.split(":")[0];
					bit = Integer.valueOf(address.split(":")[1]);
				} else {
					variable = address;
					bit = 0;
				}
			} catch (Exception ex) {
				throw new Device.DeviceInitializationException(new BaseException("Bad address format"));
			}
		}

		public PmacDI(String name, PmacDev dev, String address) {
			super(name, dev);
			this.address = address;
		}

		public String getAddress() {
			return address;
		}

		@Override
		protected boolean read_hw() throws Device.DeviceException, ThreadInterruptedException {
			// Parses on demand when a read arrives before doInitialize has run, so the name and
			// bit are set before the variable is fetched.
			if (variable == null)parseAddress();
			try {
				// Tests the bit with the mask 1 << bit; Java takes an int shift count modulo 32,
				// so only bits 0 to 31 give distinct masks.
				return (((PmacDev)getParent()).getVariable(variable) & (1 << bit)) != 0;
			} catch (PmacDev.PmacCommunicationException ex) {
				throw new Device.CommunicationFailureException(ex.getMessage(), ex.getCause());
			}
		}

	}

	/**
	 * Uses the same address form and lazy parsing as PmacDI, and can also write a single bit back
	 * into the variable.
	 */
	public static class PmacDO extends IO.DigitalOutput {

		final String address;
		private String variable;
		private int bit;

		public PmacDO(PmacDev dev, String address) {
			this(null, dev, address);
		}

		public PmacDO(String name, PmacDev dev, String address) {
			super(name, dev);
			this.address = address;
		}

		@Override
		protected void doInitialize() throws Device.DeviceInitializationException, ThreadInterruptedException {
			parseAddress();
		}


		private void parseAddress() throws Device.DeviceInitializationException {
			try {
				if (address.contains(":")) {
					variable = address.split(":")[0];
					bit = Integer.valueOf(address.split(":")[1]);
				} else {
					variable = address;
					bit = 0;
				}
			} catch (Exception ex) {
				throw new Device.DeviceInitializationException(new BaseException("Bad address format"));
			}
		}

		public String getAddress() {
			return address;
		}

		@Override
		protected void write_hw(boolean value) throws Device.DeviceException, ThreadInterruptedException {
			if (variable == null)parseAddress();
			try {
				// Read-modify-write: the current value is fetched first so the other bits survive,
				// and it is cut to its low 32 bits here. With 0b1010, writing true to bit 0 sends
				// 0b1011, and writing false to bit 1 sends 0b1000.
				int aux = (int)((PmacDev)getParent()).getVariable(variable);

				if (value) {
					aux |= (1 << bit);
				} else {
					aux &= ~(1 << bit);
				}
				((PmacDev)getParent()).setVariable(variable, aux);
			} catch (PmacDev.PmacCommunicationException ex) {
				throw new Device.CommunicationFailureException(ex.getMessage(), ex.getCause());
			}
		}

		@Override
		protected boolean read_hw() throws Device.DeviceException, ThreadInterruptedException {
			if (variable == null)parseAddress();
			try {
				return (((PmacDev)getParent()).getVariable(variable) & (1 << bit)) != 0;
			} catch (PmacDev.PmacCommunicationException ex) {
				throw new Device.CommunicationFailureException(ex.getMessage(), ex.getCause());
			}
		}

	}

	public static class PmacAI extends IO.AnalogInput {

		final String address;

		public PmacAI(PmacDev dev, String address) {
			this(null, dev, address);
		}

		public PmacAI(String name, PmacDev dev, String address) {
			super(name, dev);
			this.address = address;
		}

		public String getAddress() {
			return address;
		}

		@Override
		protected int read_hw() throws Device.DeviceException, ThreadInterruptedException {
			try {
				// Maps the whole variable named by address, with no bit parsing; the cast keeps
				// only its low 32 bits.
				return (int)((PmacDev)getParent()).getVariable(address);	
			} catch (PmacDev.PmacCommunicationException ex) {
				throw new Device.CommunicationFailureException(ex.getMessage(), ex.getCause());
			}
		}

	}

	public static class PmacAO extends IO.AnalogOutput {

		final String address;

		public PmacAO(PmacDev dev, String address) {
			this(null, dev, address);
		}

		public PmacAO(String name, PmacDev dev, String address) {
			super(name, dev);
			this.address = address;
		}

		public String getAddress() {
			return address;
		}

		@Override
		protected void write_hw(int value) throws Device.DeviceException, ThreadInterruptedException {
			try {
				((PmacDev)getParent()).setVariable(address, value);
			} catch (PmacDev.PmacCommunicationException ex) {
				throw new Device.CommunicationFailureException(ex.getMessage(), ex.getCause());
			}
		}

		@Override
		protected int read_hw() throws Device.DeviceException, ThreadInterruptedException {
			try {
				return (int)((PmacDev)getParent()).getVariable(address);
			} catch (PmacDev.PmacCommunicationException ex) {
				throw new Device.CommunicationFailureException(ex.getMessage(), ex.getCause());
			}
		}
	}

	/**
	 * Reads one 64-bit variable as two int words: index 0 holds the low half and index 1 the high
	 * half.
	 */
	public static class PmacAILong extends IO.MultipleAnalogInput {

		final String address;

		public PmacAILong(PmacDev dev, String address) {
			this(null, dev, address);
		}

		public PmacAILong(String name, PmacDev dev, String address) {
			super(name, dev);
			this.address = address;
		}

		public String getAddress() {
			return address;
		}

		@Override
		protected int[] read_hw(int count) throws Device.DeviceException, ThreadInterruptedException {
			try {
				long var = ((PmacDev)getParent()).getVariable(address);
				int[] ret = new int[count];
								
				// With var 0x180000002 and count 2, ret[0] is 0x80000002 (a negative int) and
				// ret[1] is 1. A count of 0 yields an empty array, and counts above 2 leave the
				// extra entries 0.
				if (count >= 1)ret[0] = (int)(var & 0x00000000ffffffffL);
				if (count >= 2)ret[1] = (int)(var >> 32);
				return ret;
			} catch (PmacDev.PmacCommunicationException ex) {
				throw new Device.CommunicationFailureException(ex.getMessage(), ex.getCause());
			}
		}

		public long read(ReadMode mode) throws Device.DeviceException, ThreadInterruptedException {
			final int[] aux = read(2, mode);
			// Masking the low word stops its sign from spreading: {0x80000002, 1} gives
			// 0x100000000 + 0x80000002 = 0x180000002, while the raw negative int would subtract.
			return ((long)(aux[1]) << 32) + (aux[0] & 0xFFFFFFFFL);
		}

		public long read() throws Device.DeviceException, ThreadInterruptedException {
			return read(ReadMode.DEVICE);
		}
		/**
		 * Simulate reading from device. Use to change the value of the device without waiting for polling
		 * Will also trigger a change event
		 * @param value
		 */
		public void setSimulatedValue(long value) {
			// Builds the same low/high pair read_hw returns, stores it under the cache key
			// "Status", then fires the change event with both the long and the words.
			int[] cache = new int[2];
			cache[0] = (int)(value & 0x00000000ffffffffL);
			cache[1] = (int)(value >> 32);
			setCachedVariable("Status", cache);
			triggerChangedEvent(value, cache);
		}
	}

	/**
	 * Output counterpart of PmacAILong: one 64-bit variable written from, and read back as, a low
	 * and a high int word.
	 */
	public static class PmacAOLong extends IO.MultipleAnalogOutput {

		final String address;

		public PmacAOLong(PmacDev dev, String address) {
			this(null, dev, address);
		}

		public PmacAOLong(String name, PmacDev dev, String address) {
			super(name, dev);
			this.address = address;
		}

		public String getAddress() {
			return address;
		}

		@Override
		protected int[] read_hw(int count) throws Device.DeviceException, ThreadInterruptedException {
			try {
				final long var = ((PmacDev)getParent()).getVariable(address);
				int[] ret = new int[count];
				if (count >= 1)ret[0] = (int)(var & 0x00000000ffffffffL);
				if (count >= 2)ret[1] = (int)(var >> 32);
				return ret;
			} catch (PmacDev.PmacCommunicationException ex) {
				throw new Device.CommunicationFailureException(ex.getMessage(), ex.getCause());
			}
		}

		@Override
		protected void write_hw(int[] values) throws Device.DeviceException, ThreadInterruptedException {
			try {
				long var = 0;
				// The low word is masked to unsigned before the high word is added: {-1, 0} writes
				// 4294967295, while {-1, -1} writes -1. An empty array writes 0, and words past
				// index 1 are ignored.
				if (values.length >= 1)var = values[0] & 0xFFFFFFFFL;
				if (values.length >= 2)var += (long)(values[1]) << 32;
				((PmacDev)getParent()).setVariable(address, var);
			} catch (PmacDev.PmacCommunicationException ex) {
				throw new Device.CommunicationFailureException(ex.getMessage(), ex.getCause());
			}
		}

		public long read(ReadMode mode) throws Device.DeviceException, ThreadInterruptedException {
			final int[] aux = read(2, mode);
			return ((long)(aux[1]) << 32) + (aux[0] & 0xFFFFFFFFL);
		}

		public long read() throws Device.DeviceException, ThreadInterruptedException {
			return read(ReadMode.DEVICE);
		}

		public void write(long value) throws Device.DeviceException, ThreadInterruptedException {
			// The split inverts the join in read(mode): -1L becomes {-1, -1}, and 0x180000002
			// becomes {0x80000002, 1}.
			int[] aux = new int[2];
			aux[0] = (int)(value & 0x00000000ffffffffL);
			aux[1] = (int)(value >> 32);
			write(aux);
		}
	}

}
