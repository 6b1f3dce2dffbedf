package org.renveno;

/**
 * Internal "disposable" interface.
 */
public interface Disposable {

    /**
     * Dispose the object.
     */
    public void dispose();

}
