/*
 * Part of a plain stand-in for the TINE control system library (not served): equipment modules
 * registered in this JVM and the links that reach them.
 */
package de.desy.tine.server.devices;

public class TDevice {
    private final String name;
    private final int number;

    public TDevice(int number) {
        this("DEVICE" + number, number);
    }

    public TDevice(String name, int number) {
        this.name = name;
        this.number = number;
    }

    public String getName() { return name; }

    /** The stand-in raises no alarms, so there is none to clear. */
    public void clearAlarm(int code) {
    }
}
