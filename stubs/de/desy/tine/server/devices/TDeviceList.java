/*
 * Part of a plain stand-in for the TINE control system library (not served): equipment modules
 * registered in this JVM and the links that reach them.
 */
package de.desy.tine.server.devices;

import java.util.ArrayList;

public class TDeviceList extends ArrayList<TDevice> {
    /** @return the device of that name (case ignored), or null */
    public TDevice getDevice(String name) {
        for (TDevice d : this) {
            if (d.getName().equalsIgnoreCase(name)) return d;
        }
        return null;
    }
}
