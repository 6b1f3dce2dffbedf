package org.renveno;

/**
 * Simple holder of a disposed state.
 */
public class DisposableImpl {
    /* Creation */

    /**
     * Default constructor.
     */
    public DisposableImpl() {
    }

    private boolean mDisposed = false;

    /**
     * Mark this object as disposed.
     */
    public void dispose() {
        // Disposal is one-way: nothing here clears the flag again.
        mDisposed = true;
    }

    /**
     * Check whether this object is in the disposed state.
     * 
     * @return True if this object is disposed.
     */
    public boolean isDisposed() {
        return mDisposed;
    }

}
