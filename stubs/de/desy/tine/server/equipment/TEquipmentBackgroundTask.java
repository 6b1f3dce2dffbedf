/*
 * Part of a plain stand-in for the TINE control system library (not served): equipment modules
 * registered in this JVM and the links that reach them.
 */
package de.desy.tine.server.equipment;

/** A task the server runs at its interval. */
public abstract class TEquipmentBackgroundTask {
    int interval = 1000;

    public abstract void call();

    public void setBackgroundTaskInterval(int interval) {
        this.interval = interval;
    }
}
