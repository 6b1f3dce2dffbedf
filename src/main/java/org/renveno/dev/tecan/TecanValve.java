/*
 * Drives a Tecan valve or pump over a serial port, translating a five-value Position enum to and
 * from single-letter commands and replies. setPosition clears the cached "Position", sends the
 * matching command, then caches the requested value. getPosition either returns that cache or
 * queries the device with an opcode chosen by the device Type and parses the reply. getValue
 * reports the position as its enum ordinal.
 */
package org.renveno.dev.tecan;

import org.renveno.BaseException;
import org.renveno.ThreadInterruptedException;
import org.renveno.ctrl.Device;
import org.renveno.ctrl.ReadMode;
import org.renveno.ctrl.SerialPortDevice;

public class TecanValve extends TecanDevice {

    // Member variables
    public enum Type {
        VALVE_SVP4,
        PUMP_XC3P
    }
    ;
    private Type mType;

    public Type getType() {
        return mType;
    }

    public TecanValve(String name, SerialPortDevice port, int device) {
        this(name, port, device, Type.VALVE_SVP4);
    }

    public TecanValve(String name, SerialPortDevice port, int device, Type type) {
        super(name, port, device);

        mType = type;
    }
    
    /**
     * Protocol errors are swallowed here and yield null. setPosition calls super.send directly, so
     * its protocol errors still propagate.
     */
    @Override
    protected String send(String cmd)
            throws Device.DeviceException, ThreadInterruptedException {

        String ret = null;
        try {
            ret = super.send(cmd);
        } catch (Device.ProtocolErrorException ex) {
        }

        return ret;
    }

    public enum Position {

        unknown,
        input,
        output,
        bypass,
        extra
    }

    public void setPosition(Position pos)
            throws Device.DeviceException, ThreadInterruptedException {

        String tx = null;
        // Cleared first so that if sending throws, no stale position remains cached.
        resetCachedVariable("Position");

        // Position.unknown matches no case, so no command is sent for it.
        switch (pos) {

            case input:
                super.send("IR");
                break;

            case output:
                super.send("OR");
                break;

            case bypass:
                super.send("BR");
                break;

            case extra:
                super.send("ER");
                break;
        }

        setCachedVariable("Position", pos);

        setUpdated();
    }

    public Position getPosition()
            throws Device.DeviceException, ThreadInterruptedException {

        return getPosition(ReadMode.DEVICE);
    }

    public Position getPosition(ReadMode mode)
            throws Device.DeviceException, ThreadInterruptedException {

        Position cache = (Position) getCachedVariable("Position");
        // DEVICE always queries the device; other modes return a non-null cache, and
        // CACHE_NO_FETCH throws when nothing is cached.
        if (mode != ReadMode.DEVICE && cache != null) {
            return cache;
        }
        if (mode == ReadMode.CACHE_NO_FETCH && cache == null) {
            throw new Device.UnavailableCacheException();
        }
        
        String opc = "";
        switch (mType) {

            case VALVE_SVP4:
                opc = "?0";
                break;

            case PUMP_XC3P:
                opc = "?6";
                break;
        }

        String rec = receiveString(opc);
        // Only the first character decides, ignoring case, so a reply starting "O" maps to output.
        String pos = rec.substring(0, 1);
        Position ret;

        if (pos.equalsIgnoreCase("o")) {
            ret = Position.output;
        } else if (pos.equalsIgnoreCase("i")) {
            ret = Position.input;
        } else if (pos.equalsIgnoreCase("b")) {
            ret = Position.bypass;
        } else if (pos.equalsIgnoreCase("e")) {
            ret = Position.extra;
        } else {
            ret = Position.unknown;
        }

        // Clearing on unknown makes the next cached read query the device again.
        if (ret == Position.unknown)
            resetCachedVariable("Position");
        else
            setCachedVariable("Position", ret);

        setUpdated();

        return ret;
    }

    @Override
    public double getValue(ReadMode mode) throws BaseException {
        
        // Ordinals follow declaration order (unknown 0 through extra 4), so bypass reads as 3.0;
        // reordering the enum changes the reported values.
        return getPosition(mode).ordinal();
    }

}
