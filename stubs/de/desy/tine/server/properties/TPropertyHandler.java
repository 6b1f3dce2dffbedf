/*
 * Part of a plain stand-in for the TINE control system library (not served): equipment modules
 * registered in this JVM and the links that reach them.
 */
package de.desy.tine.server.properties;

import de.desy.tine.dataUtils.TDataType;
import de.desy.tine.definitions.TAccess;

public abstract class TPropertyHandler {
    /** @return 0 on success, else an error code */
    protected abstract int call(String device, TDataType dout, TDataType din, TAccess access);

    /** Runs the handler for the equipment module. */
    public final int handle(String device, TDataType dout, TDataType din, TAccess access) {
        return call(device, dout, din, access);
    }
}
