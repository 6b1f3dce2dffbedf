/*
 * Models hardware I/O channels as devices whose online state follows their parent unless they have
 * none, are disposed or are simulated. Digital, analog and multi-register input and output classes
 * each keep their last value in the cached variable "Status". Reads return that cache or fetch
 * through the abstract read_hw hook, depending on the ReadMode. Writes fire a changing event, call
 * write_hw unless simulated, update the cache, mark the device online and fire a changed event if
 * the value differs. A CommunicationFailureException clears the caches, marks the device offline
 * and is rethrown.
 */
package org.renveno.ctrl;

import org.renveno.ThreadInterruptedException;
import org.renveno.data.DataTools;

public abstract class IO extends Device
{
	/**
	 * Simulation is inherited from the parent only here, at construction; a later change to the
	 * parent's simulated flag is not copied.
	 */
	public IO(String name, Device parent)
	{
		super(name, parent);

		if (parent != null && parent.isSimulated())
		{
			setSimulated(true);
		}
	}

	/**
	 * With a live, non-simulated parent, this channel's online state is the parent's. Otherwise
	 * the device's own flag from super is used.
	 */
	@Override
	public boolean isOnline()
	{
		Device parent = getParent();

		if (parent == null || isDisposed() || isSimulated())
		{
			return super.isOnline();
		}

		return parent.isOnline();
	}

	/**
	 * Only a transition to online calls setUpdated; going offline leaves the update mark alone.
	 */
	@Override
    protected void setOnline(boolean value)
	{
	    super.setOnline(value);

	    if (value)
	    {
	        setUpdated();
	    }
	}

	/**
	 * Single boolean channel whose value is cached as a Boolean under "Status".
	 */
	public static abstract class DigitalInput extends IO implements DI
	{
		public DigitalInput(String name, Device parent)
		{
			super(name, parent);
		}

		/**
		 * DEVICE always fetches from hardware. Other modes use the cache when it exists, and
		 * CACHE_NO_FETCH throws UnavailableCacheException when it does not. Any other mode with an
		 * empty cache falls through to a hardware fetch. When simulated, only the cache is
		 * returned.
		 */
		public boolean read(ReadMode mode) throws DeviceException, ThreadInterruptedException
		{
			Boolean cache = (Boolean)getCachedVariable("Status");

			if (isSimulated())
			{
				return (boolean)cache;
			}

			if (mode == ReadMode.DEVICE || cache == null)
			{
				if (mode == ReadMode.CACHE_NO_FETCH && cache == null)
				{
					throw new UnavailableCacheException();
				}

				try
				{
					Boolean ret = read_hw() == true;

					setCachedVariable("Status", ret);
					setOnline(true);
				
					// A changed event fires on the first value or on a change, e.g. cached false
					// and hardware true gives the event (true, false). Repeated equal reads stay
					// silent.
					if (cache == null || !((Boolean)cache).equals(ret))
					{
						triggerChangedEvent(ret, cache);
					}

					return ret;
				}
				catch (CommunicationFailureException ex)
				{
					// Clearing every cached variable forces the next non-DEVICE read to go to
					// hardware instead of returning a stale value.
					resetCachedVariables();
					setOnline(false);
					throw ex;
				}
			}
			else
			{
				return (boolean)cache;
			}
		}

		public boolean read() throws DeviceException, ThreadInterruptedException
		{
			return read(ReadMode.DEVICE);
		}

	    @Override
        protected void doUpdate() throws DeviceException, ThreadInterruptedException
	    {
	        read(ReadMode.DEVICE);
	    }

        /**
         * Enabling simulation before initialization counts as a change even if the flag was
         * already set, for example when inherited from the parent. This ensures the cache gets
         * seeded. The seed is the inactive level: with active level true, "Status" becomes false.
         * Disabling simulation drops "Status" so the next read hits hardware.
         */
        @Override
		public void setSimulated(boolean value)
		{
			boolean changed = (value != this.isSimulated());

			if (value && !this.isInitialized())
			{
				changed = true;
			}

			super.setSimulated(value);

			if (changed)
			{
				if (value)
				{
					setSimulatedValue(!getActiveLevel());
				}
				else
				{
					resetCachedVariable("Status");
				}
			}
		}

		/**
		 * Fires a changed event even when the new value equals the cached one.
		 */
		public void setSimulatedValue(boolean value)
		{
			Boolean cache = (Boolean)getCachedVariable("Status");

			setCachedVariable("Status", value);

			triggerChangedEvent(value, cache);
		}

		/**
		 * Raw level that isActive treats as active; defaults to true, i.e. active-high.
		 */
		boolean mActiveLevel = true;

		public void setActiveLevel(boolean value)
		{
			mActiveLevel = value;

			// Reseeds the simulated value only before initialization, so a running simulation
			// keeps its current state.
			if (isSimulated() && !isInitialized())
			{
				setSimulatedValue(!mActiveLevel);
			}
		}

		public boolean getActiveLevel()
		{
			return mActiveLevel;
		}

		public boolean isActive() throws DeviceException, ThreadInterruptedException
		{
			return isActive(ReadMode.DEVICE);
		}

		public boolean isActive(ReadMode mode) throws DeviceException, ThreadInterruptedException
		{
			// Compares the raw level with the active level, e.g. active level false and read false
			// gives true.
			return (read(mode) == mActiveLevel);
		}

		/**
		 * Maps the raw level to 1 for true and 0 for false, without applying the active level.
		 */
		public double getValue(ReadMode mode) throws DeviceException, ThreadInterruptedException
		{
			boolean value = read(mode);

			return value ? 1 : 0;
		}

		protected abstract boolean read_hw() throws DeviceException, ThreadInterruptedException;
	}

	/**
	 * Extends DigitalInput, so reads and writes share the same "Status" cache.
	 */
	public static abstract class DigitalOutput extends DigitalInput implements DO
	{
		public DigitalOutput(String name, Device parent)
		{
			super(name, parent);
		}

		/**
		 * The changing event fires while the old value is still cached. If it throws, neither
		 * hardware nor cache is touched. In the non-simulated branch the cache is updated only
		 * after write_hw returns.
		 */
		public void write(boolean value) throws DeviceException, ThreadInterruptedException
		{
			try
			{
				Boolean cache = (Boolean)getCachedVariable("Status");

				triggerChangingEvent(value, cache);

				if (isSimulated())
				{
					setCachedVariable("Status", value);
				}
				else
				{
					write_hw(value);
					setCachedVariable("Status", value);
				}

				setOnline(true);
				
				if (cache == null || !cache.equals(value))
				{
					triggerChangedEvent(value, cache);
				}
			}
			catch (CommunicationFailureException ex)
			{
				resetCachedVariables();
				setOnline(false);
				throw ex;
			}
		}

        /**
         * Translates logical state to a raw level, e.g. active level false and setActive(true)
         * writes false.
         */
        public void setActive(boolean value) throws DeviceException, ThreadInterruptedException
        {
            write(getActiveLevel() == value);
        }

        /**
         * Iterates over an array copy of Interlock.instances. Any interlock containing this output
         * that refuses makes the result false. Interlock.InterlockedException is rethrown as this
         * package's InterlockedException. An UnknownDeviceException skips that interlock.
         */
        public boolean canToggle() throws DeviceException
        {
            for (Interlock i: Interlock.instances.toArray(new Interlock[0]))
            {
                if (i.contains(this))
                {
                    try
                    {
                        if (!i.canToggle(this))
                        {
                            return false;
                        }
                    }
                    catch (Interlock.InterlockedException ex)
                    {
                        throw new InterlockedException();
                    }
                    catch (UnknownDeviceException ex)
                    {
                    }
                }
            }

            return true;
        }

		protected abstract void write_hw(boolean value) throws DeviceException, ThreadInterruptedException;
	}

	/**
	 * Single analog channel that caches raw integer counts. Its events carry values converted with
	 * scale and offset.
	 */
	public static abstract class AnalogInput extends IO implements AI
	{
		public AnalogInput(String name, Device parent)
		{
			super(name, parent);
		}

		/**
		 * Same cache and ReadMode rules as DigitalInput.read, but with integer counts.
		 */
		public int read(ReadMode mode) throws DeviceException, ThreadInterruptedException
		{
			Integer cache = (Integer)getCachedVariable("Status");

			if (isSimulated())
			{
				return (int)cache;
			}

			if (mode == ReadMode.DEVICE || cache == null)
			{
				if (mode == ReadMode.CACHE_NO_FETCH && cache == null)
				{
					throw new UnavailableCacheException();
				}

				try
				{
					Integer ret = read_hw();

					setCachedVariable("Status", ret);
					setOnline(true);
				
					if (cache == null || !cache.equals(ret))
					{
						triggerChangedEvent(ret, cache);
					}

					return ret;
				}
				catch (CommunicationFailureException ex)
				{
					resetCachedVariables();
					setOnline(false);
					throw ex;
				}
			}
			else
			{
				return (int)cache;
			}
		}
		
		public int read() throws DeviceException, ThreadInterruptedException
		{
			return read(ReadMode.DEVICE);
		}

		/**
		 * Listeners receive device units rather than counts, e.g. scale 0.5, offset 10 and counts
		 * 40 become 30.0. Null values pass through unchanged.
		 */
		@Override
		public void triggerChangedEvent(Object value, Object former_value)
		{
			if (value != null)
			{
				value = convertCountsToDevice((int)value);
			}

			if (former_value != null)
			{
				former_value = convertCountsToDevice((int)former_value);
			}

			super.triggerChangedEvent(value, former_value);
		}

	    @Override
        protected void doUpdate() throws DeviceException, ThreadInterruptedException
	    {
	        read(ReadMode.DEVICE);
	    }

        /**
         * Unlike the digital version, this only seeds on a real flag change. The seed is 0 counts,
         * which listeners see as the offset value.
         */
        @Override
		public void setSimulated(boolean value)
		{
			boolean changed = (value != this.isSimulated());

			super.setSimulated(value);

			if (changed)
			{
				if (value)
				{
					setSimulatedValue(0);
				}
				else
				{
					resetCachedVariable("Status");
				}
			}
		}

		public void setSimulatedValue(int value)
		{
			Integer cache = (Integer)getCachedVariable("Status");

			setCachedVariable("Status", value);

			triggerChangedEvent(value, cache);
		}

		/**
		 * Device value = counts * mScale + mOffset.
		 */
		private double mScale = 1.0;
		private double mOffset = 0.0;

		public void setScale(double value)
		{
			mScale = value;
		}

		public double getScale()
		{
			return mScale;
		}

		public void setOffset(double value)
		{
			mOffset = value;
		}

		public double getOffset()
		{
			return mOffset;
		}

		protected double convertCountsToDevice(int value)
		{
			double aux = value;
		
			aux *= mScale;
			aux += mOffset;

			return aux;
		}

		/**
		 * Inverse of convertCountsToDevice, rounded to the nearest count. With scale 0.5 and
		 * offset 10, 30.3 gives (30.3 - 10) / 0.5 = 40.6, which rounds to 41.
		 */
		protected int convertDeviceToCounts(double value)
		{
			value -= mOffset;
			value /= mScale;

			return (int)Math.round(value);
		}

		public double getValue(ReadMode mode) throws DeviceException, ThreadInterruptedException
		{
			int counts = read(mode);

			return convertCountsToDevice(counts);
		}

		protected abstract int read_hw() throws DeviceException, ThreadInterruptedException;
	}

	/**
	 * Writable analog channel whose changing and changed events both report device units.
	 */
	public static abstract class AnalogOutput extends AnalogInput implements AO, ReadWritable, Scan.Scannable
	{
		public AnalogOutput(String name, Device parent)
		{
			super(name, parent);
		}

		/**
		 * Converts counts to device units, matching triggerChangedEvent, so both events use the
		 * same units.
		 */
		@Override
		public void triggerChangingEvent(Object value, Object former_value) throws DeviceException
		{
			if (value != null)
			{
				value = convertCountsToDevice((int)value);
			}

			if (former_value != null)
			{
				former_value = convertCountsToDevice((int)former_value);
			}

			super.triggerChangingEvent(value, former_value);
		}

		/**
		 * Config keys holding the allowed range in device units, as checked by assertValueAllowed.
		 */
		public static final String MINIMUM_VALUE = "Minimum Value";
		public static final String MAXIMUM_VALUE = "Maximum Value";

		/**
		 * Takes raw counts and does no range check. setValue is the path that enforces the
		 * configured range. Events follow the same order as DigitalOutput.write.
		 */
		public void write(int value) throws DeviceException, ThreadInterruptedException
		{
			try
			{
				Integer cache = (Integer)getCachedVariable("Status");

				triggerChangingEvent(value, cache);

				if (isSimulated())
				{
					setCachedVariable("Status", value);
				}
				else
				{
					write_hw(value);

					setCachedVariable("Status", value);
				}
				
				setOnline(true);

				if (cache == null || !cache.equals(value))
				{
					triggerChangedEvent(value, cache);
				}
			}
			catch (CommunicationFailureException ex)
			{
				resetCachedVariables();
				setOnline(false);
				throw ex;
			}
		}

		/**
		 * Stores the bounds as config entries; they are read back by getMinValue, getMaxValue and
		 * assertValueAllowed.
		 */
		public void setRange(double min, double max)
		{
			this.setConfigEntry(MINIMUM_VALUE, min);
			this.setConfigEntry(MAXIMUM_VALUE, max);
		}

		/**
		 * NaN signals that no minimum is configured.
		 */
		public double getMinValue()
		{
			if (this.hasConfigEntry(MINIMUM_VALUE) == false)
			{
				return Double.NaN;
			}

			return (double)this.getConfigEntry(MINIMUM_VALUE);
		}

		/**
		 * NaN signals that no maximum is configured.
		 */
		public double getMaxValue()
		{
			if (this.hasConfigEntry(MAXIMUM_VALUE) == false)
			{
				return Double.NaN;
			}

			return (double)this.getConfigEntry(MAXIMUM_VALUE);
		}

		/**
		 * A missing or NaN bound becomes infinite, leaving that side open. Both bounds are
		 * inclusive. For example, min 0 with no max accepts 5e6 and rejects -1.
		 */
		public void assertValueAllowed(double value) throws DeviceException
		{
			Double min = (Double)this.getConfigEntry(MINIMUM_VALUE);
			Double max = (Double)this.getConfigEntry(MAXIMUM_VALUE);

			if (min == null || Double.isNaN(min))
			{
				min = Double.NEGATIVE_INFINITY;
			}
		
			if (max == null || Double.isNaN(max))
			{
				max = Double.POSITIVE_INFINITY;
			}
		
			if (value < min || value > max)
			{
				throw new InvalidValueException(value, min, max);
			} 
		}

		/**
		 * The range is checked in device units before conversion. The value is then rounded to
		 * counts by convertDeviceToCounts.
		 */
		public void setValue(double value) throws DeviceException, ThreadInterruptedException
		{
			assertValueAllowed(value);

			int counts = convertDeviceToCounts(value);

			write(counts);
		}

		protected abstract void write_hw(int value) throws DeviceException, ThreadInterruptedException;
	}


	/**
	 * Minimal read contract for a single digital input.
	 */
	public interface DI
	{
		boolean read() throws DeviceException, ThreadInterruptedException;
	}

	/**
	 * Read and write contract for a single digital output.
	 */
	public interface DO
	{
		boolean read() throws DeviceException, ThreadInterruptedException;

		void write(boolean value) throws DeviceException, ThreadInterruptedException;
	}

	/**
	 * Minimal read contract for a single analog input, in raw counts.
	 */
	public interface AI
	{
		int read() throws DeviceException, ThreadInterruptedException;
	}

	/**
	 * Read and write contract for a single analog output, in raw counts.
	 */
	public interface AO
	{
		int read() throws DeviceException, ThreadInterruptedException;

		void write(int value) throws DeviceException, ThreadInterruptedException;
	}

	/**
	 * Base for multi-register channels whose "Status" cache holds an array.
	 */
	public static class MIO extends IO
	{
		public MIO(String name, Device parent)
		{
			super(name, parent);

			// Runs inside the superclass constructor, but instanceof sees the runtime subclass. A
			// simulated multi-digital input is seeded with {true}, and other subclasses with {1}.
			if (isSimulated())
			{
				setCachedVariable("Status", (this instanceof MultipleDigitalInput) ? new boolean[] { true } : new int[] { 1 });
			}
		}
	}

	/**
	 * Multi-register digital input that caches a boolean[] under "Status".
	 */
	public static abstract class MultipleDigitalInput extends MIO implements MDI
	{
		public MultipleDigitalInput(String name, Device parent)
		{
			super(name, parent);
		}

		protected abstract boolean[] read_hw(int regs) throws DeviceException, ThreadInterruptedException;

		/**
		 * The cache counts as available only if it holds at least regs entries. When simulated, a
		 * missing or shorter cache is replaced by a new all-false array of length regs, discarding
		 * old values.
		 */
		public boolean[] read(int regs, ReadMode mode) throws DeviceException, ThreadInterruptedException
		{
			boolean[] cache = (boolean[])this.getCachedVariable("Status");

			if (isSimulated())
			{
				if (cache == null || cache.length < regs)
				{
					cache = new boolean[regs];

					this.setCachedVariable("Status", cache);
				}

				return (boolean[])cache;
			}

			boolean cache_available = (cache != null && cache.length >= regs);

			if (mode == ReadMode.DEVICE || cache_available == false)
			{
				if (mode == ReadMode.CACHE_NO_FETCH && cache_available == false)
				{
					throw new UnavailableCacheException();
				}
		
				try
				{
					boolean[] ret = read_hw(regs);

					this.setCachedVariable("Status", ret);
					this.setOnline(true);
				
					// Change detection compares whole arrays through DataTools.isEqual rather than
					// by reference.
					if (DataTools.isEqual(cache, ret) == false)
					{
						this.triggerChangedEvent(ret, cache);
					}

					return ret;
				}
				catch (CommunicationFailureException ex)
				{
					this.resetCachedVariables();
					this.setOnline(false);
					throw ex;
				}
			}
			else
			{
				return (boolean[])cache;
			}
		}

		public boolean[] read(int regs) throws DeviceException, ThreadInterruptedException
		{
			return read(regs, ReadMode.DEVICE);
		}

	    /**
	     * Re-reads as many registers as are currently cached, and at least one when the cache is
	     * missing or empty.
	     */
	    @Override
        protected void doUpdate() throws DeviceException, ThreadInterruptedException
	    {
			int regs = 1;

			boolean[] cache = (boolean[])this.getCachedVariable("Status");

			if (cache != null && cache.length > 0)
			{
				regs = cache.length;
			}

			this.read(regs, ReadMode.DEVICE);
	    }
	}

	/**
	 * Multi-register digital output sharing the boolean[] cache with its input base.
	 */
	public static abstract class MultipleDigitalOutput extends MultipleDigitalInput implements MDO
	{
		public MultipleDigitalOutput(String name, Device parent)
		{
			super(name, parent);
		}

		protected abstract void write_hw(boolean[] values) throws DeviceException, ThreadInterruptedException;

		/**
		 * The cache is replaced by the written array. Its length therefore sets how many registers
		 * the next doUpdate reads.
		 */
		public void write(boolean[] values) throws DeviceException, ThreadInterruptedException
		{
			try
			{
				boolean[] cache = (boolean[])this.getCachedVariable("Status");

				this.triggerChangingEvent(values, cache);

				if (!isSimulated())
				{
					this.write_hw(values);
				}
		
                this.setCachedVariable("Status", values);
                this.setOnline(true);
				
				if (DataTools.isEqual(cache, values) == false)
				{
					this.triggerChangedEvent(values, cache);
				}
			}
			catch (CommunicationFailureException ex)
			{
				this.resetCachedVariables();
				this.setOnline(false);
				throw ex;
			}
		}
	}

	/**
	 * Multi-register analog input caching raw int[] counts. No scale or offset is applied to its
	 * values or events.
	 */
	public static abstract class MultipleAnalogInput extends MIO implements MAI
	{
		public MultipleAnalogInput(String name, Device parent)
		{
			super(name, parent);
		}

		protected abstract int[] read_hw(int regs) throws DeviceException, ThreadInterruptedException;

		/**
		 * Same availability and simulation rules as MultipleDigitalInput.read, using an all-zero
		 * int[] as the simulated seed.
		 */
		public int[] read(int regs, ReadMode mode) throws DeviceException, ThreadInterruptedException
		{
			int[] cache = (int[])this.getCachedVariable("Status");

			if (isSimulated())
			{
				if (cache == null || cache.length < regs)
				{
					cache = new int[regs];

					this.setCachedVariable("Status", cache);
				}

				return (int[])cache;
			}

			boolean cache_available = (cache != null && cache.length >= regs);

			if (mode == ReadMode.DEVICE || cache_available == false)
			{
				if (mode == ReadMode.CACHE_NO_FETCH && cache_available == false)
				{
					throw new UnavailableCacheException();
				}
		
				try
				{
					int[] ret = read_hw(regs);

					this.setCachedVariable("Status", ret);
					this.setOnline(true);
				
					// A missing previous cache always counts as a change.
					if (cache == null || DataTools.isEqual(cache, ret) == false)
					{
						this.triggerChangedEvent(ret, cache);
					}

					return ret;
				}
				catch (CommunicationFailureException ex)
				{
					this.resetCachedVariables();
					this.setOnline(false);
					throw ex;
				}
			}
			else
			{
				return (int[])cache;
			}
		}

		public int[] read(int regs) throws DeviceException, ThreadInterruptedException
		{
			return read(regs, ReadMode.DEVICE);
		}

	    /**
	     * Reads as many registers as are currently cached, with a minimum of one.
	     */
	    @Override
        protected void doUpdate() throws DeviceException, ThreadInterruptedException
	    {
			int regs = 1;

			int[] cache = (int[])this.getCachedVariable("Status");

			if (cache != null && cache.length > 0)
			{
				regs = cache.length;
			}

			this.read(regs, ReadMode.DEVICE);
	    }
	}

	/**
	 * Multi-register analog output writing raw int[] counts.
	 */
	public static abstract class MultipleAnalogOutput extends MultipleAnalogInput implements MAO
	{
		public MultipleAnalogOutput(String name, Device parent)
		{
			super(name, parent);
		}

		protected abstract void write_hw(int[] values) throws DeviceException, ThreadInterruptedException;

		/**
		 * In simulation only the cache changes. Otherwise write_hw must succeed before the cache
		 * is replaced.
		 */
		public void write(int[] values) throws DeviceException, ThreadInterruptedException
		{
			try
			{
				int[] cache = (int[])this.getCachedVariable("Status");

				this.triggerChangingEvent(values, cache);

				if (!isSimulated())
				{
					this.write_hw(values);
				}
		
                this.setCachedVariable("Status", values);
                this.setOnline(true);
				
				if (cache == null || DataTools.isEqual(cache, values) == false)
				{
					this.triggerChangedEvent(values, cache);
				}
			}
			catch (CommunicationFailureException ex)
			{
				this.resetCachedVariables();
				this.setOnline(false);
				throw ex;
			}
		}
	}

	/**
	 * Read contract for multi-register digital inputs; regs is the number of registers requested.
	 */
	public interface MDI
	{
		boolean[] read(int regs) throws DeviceException, ThreadInterruptedException;
	}

	public interface MDO
	{
		boolean[] read(int regs) throws DeviceException, ThreadInterruptedException;

		void write(boolean[] values) throws DeviceException, ThreadInterruptedException;
	}

	public interface MAI
	{
		int[] read(int regs) throws DeviceException, ThreadInterruptedException;
	}

	/**
	 * Read and write contract for multi-register analog outputs, in raw counts.
	 */
	public interface MAO
	{
		int[] read(int regs) throws DeviceException, ThreadInterruptedException;

		void write(int[] values) throws DeviceException, ThreadInterruptedException;
	}
}
