package org.renveno.dev.tecan;

import org.renveno.ThreadInterruptedException;
import org.renveno.ctrl.ReadMode;

/**
 * On/off pump driven by one auxiliary output of a syringe. mInversed flips the level written and
 * read, so the cache always holds the logical state.
 */
public class TecanMembranePump extends TecanPump {

    private TecanSyringe mSyringe;
    private int mOutputNumber;
    private boolean mInversed;

    /**
     * 
     * @param name 
     * @param syringe
     * @param output_number
     * @param inversed True if the output signal must be inversed (output on turns pump off)
     */
    public TecanMembranePump(String name, TecanSyringe syringe, int output_number, boolean inversed) {
        super(name, syringe);
        mSyringe = syringe;
        mOutputNumber = output_number;
        mInversed = inversed;

        // Inherits simulation from the parent syringe.
        if (getParent().isSimulated()) {
            setSimulated(true);
        }
    }
    private final String ACTIVE_VAR = "Active";

    @Override
    public boolean read(ReadMode mode) throws DeviceException, ThreadInterruptedException {
        //
        // If requested value is on cache return it.
        //
        Boolean cache = (Boolean) getCachedVariable(ACTIVE_VAR);

        // If simulation mode is on, set cached access.
        if (isSimulated() && cache == null) {
            mode = ReadMode.CACHED;
            if (cache == null) {
                setCachedVariable(ACTIVE_VAR, false);
                cache = false;
            }
        }

        // Return cache if requested
        if (mode != ReadMode.DEVICE && cache != null) {
            return cache;
        }

        if (mode == ReadMode.CACHE_NO_FETCH && cache == null) {
            throw new UnavailableCacheException();
        }


        // Read active
        boolean value = mSyringe.getAuxiliaryOutput(mOutputNumber);

        if (mInversed) {
            value = !value;
        }
        // Caches the logical state, after undoing the inversion.
        setCachedVariable(ACTIVE_VAR, value);
        setUpdated();
        return value;
    }

    @Override
    public void write(boolean active) throws DeviceException, ThreadInterruptedException {
        boolean value = active;
        // The changing event carries the requested logical state, before inversion.
        triggerChangingEvent(active);

        if (mInversed) {
            value = !value;
        }

        mSyringe.setAuxiliaryOutput(mOutputNumber, value);

        // Update cache
        setCachedVariable(ACTIVE_VAR, active);
        setUpdated();
        triggerChangedEvent();
    }

    @Override
    public boolean isBusy() throws DeviceException, ThreadInterruptedException {
        return mSyringe.isBusy();
    }
}
