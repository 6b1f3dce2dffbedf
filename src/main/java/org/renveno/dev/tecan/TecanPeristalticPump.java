/*
 * Drives a Tecan pump on a serial port as a continuously turning peristaltic pump. write(true)
 * sends a terminate and then a move of MAX_MICROSTEP steps, so the pump keeps running until the
 * next terminate. write(false) only sends the terminate. Active state and direction live only in
 * fields and are never read back. Speed, start speed and cutoff speed are range-checked, sent as
 * commands and queried back, with values cached under the parameter name. Change events carry a
 * signed value: 0 when stopped, and the speed negated when the clockwise flag is false.
 */
package org.renveno.dev.tecan;

import org.renveno.BaseException;
import org.renveno.ThreadInterruptedException;
import org.renveno.ctrl.ReadMode;
import org.renveno.ctrl.SerialPortDevice;

public class TecanPeristalticPump extends TecanPump {

    public TecanPeristalticPump(String name, 
            SerialPortDevice port, 
            int device_number) {
        super(name, port, device_number);
    }

    /**
     * Delegates to TecanDevice.send, which returns the reply and throws DeviceException when the
     * status error nibble is non-zero.
     */
    protected String send(String cmd) throws DeviceException, ThreadInterruptedException
    {
        String ret = null;

        ret = super.send(cmd);

        return ret;
    }

    ////////////////////////////////////////////
    //
    // Capabilities
    //
    ////////////////////////////////////////////
    private int MIN_MICROSTEP = 0;          // MIN_MICROSTEP <= [steps] <= MAX_MICROSTEP
    /**
     * Used as the move length for continuous running; both turn methods reject values outside
     * [MIN_MICROSTEP, MAX_MICROSTEP].
     */
    private int MAX_MICROSTEP = 2000000000;
    /**
     * Local record only: set by write, cleared by sendInit, and returned by read without asking
     * the device.
     */
    private boolean mActive = false;
    private boolean mDirectionClockwise = true;

    ////////////////////////////////////////////
    //
    // Status read functions
    //
    ////////////////////////////////////////////
    /**
     * 
     * @return 
     * @throws org.renveno.ctrl.Device.DeviceException 
     * @throws org.renveno.ThreadInterruptedException 
     */
    @Override
    public boolean read(ReadMode mode) throws DeviceException, ThreadInterruptedException {
        // The mode is ignored, so even ReadMode.DEVICE returns the field.
        return mActive;
    }

    public void write(boolean active, boolean direction_clockwise) throws DeviceException, ThreadInterruptedException {
        // setDirectionClockwise already re-runs write with the old active state, and write(active)
        // then applies the requested one; each step fires its own changing event.
        triggerChangingEvent(active, direction_clockwise, getSpeed(ReadMode.CACHED));
        setDirectionClockwise(direction_clockwise);
        write(active);
    }

    /**
     * Terminates the current command and, if active, starts continuous
     * pumping in the configured direction.
     *
     * @param active True to start pumping
     * @throws org.renveno.ctrl.Device.DeviceException
     * @throws org.renveno.ThreadInterruptedException
     */
    public void write(boolean active) throws DeviceException, ThreadInterruptedException {
        //
        // Notify changes starting
        //

        triggerChangingEvent(active, mDirectionClockwise, getSpeed(ReadMode.CACHED));

        // The field is set before any command is sent, so a failing send leaves it showing the
        // requested state.
        mActive = active;

        // TR is sent on every write, stopping any running move before a new one starts.
        terminateCommand();

        // turnPump runs clockwise when its flag is false. So the clockwise field true gives
        // direction false, which sends Y1P; false sends Y1D.
        boolean direction = !isDirectionClockwise();

        if (active) {
            // A move of 2000000000 steps, which in practice runs until the next TR.
            turnPump(MAX_MICROSTEP, direction);
        }

        //
        // Post change event.
        //
        setUpdated();
        triggerChangedEvent();
    }

    ////////////////////////////////////////////
    //
    // Set/Get parameters functions
    //
    ////////////////////////////////////////////
    public void setDirectionClockwise(boolean direction_clockwise) throws DeviceException, ThreadInterruptedException {
        triggerChangingEvent(mActive, direction_clockwise, getSpeed(ReadMode.CACHED));
        mDirectionClockwise = direction_clockwise;

        // Re-applies the current active state so a running pump restarts in the new direction; a
        // stopped pump still receives TR.
        write(read());
    }

    public boolean isDirectionClockwise() {
        return mDirectionClockwise;
    }

    ////////////////////////////////////////////
    //
    // Set/Get parameters functions
    //
    ////////////////////////////////////////////
    public void sendInit() throws DeviceException, ThreadInterruptedException {
        // After ZR the fields are reset to stopped and counter-clockwise, without a change event.
        send("ZR");
        mActive = false;
        mDirectionClockwise = false;
    }

    private boolean turnPump(int microstep, boolean direction)
            throws DeviceException, ThreadInterruptedException {
        if (!direction) {
            turnPumpClockwise(microstep);
        } else {
            turnPumpCounterClockwise(microstep);
        }

        // Returns the direction argument unchanged.
        return direction;
    }

    /**
     * 
     * @throws org.renveno.ctrl.Device.DeviceException 
     * @throws org.renveno.ThreadInterruptedException 
     */
    private void turnPumpClockwise(int microstep) throws DeviceException, ThreadInterruptedException {
        if (microstep < MIN_MICROSTEP || microstep > MAX_MICROSTEP) {
            throw new InvalidValueException("Microstep", null, MIN_MICROSTEP, MAX_MICROSTEP);
        }

        // For example, continuous clockwise running sends "Y1P2000000000R".
        send("Y1P" + String.valueOf(microstep) + "R");
    }

    /**
     * 
     * @throws org.renveno.ctrl.Device.DeviceException 
     * @throws org.renveno.ThreadInterruptedException 
     */
    private void turnPumpCounterClockwise(int microstep) throws DeviceException, ThreadInterruptedException {
        if (microstep < MIN_MICROSTEP || microstep > MAX_MICROSTEP) {
            throw new InvalidValueException("Microstep", null, MIN_MICROSTEP, MAX_MICROSTEP);
        }
        // The counter-clockwise form, for example "Y1D2000000000R".
        send("Y1D" + String.valueOf(microstep) + "R");
    }

    private void terminateCommand() throws DeviceException, ThreadInterruptedException {

        send("TR");
    }
    ////////////////////////////////////////////
    //
    // Limits
    //
    ////////////////////////////////////////////
    /// Velocity
    private int MIN_SPEED = 5;      // 5 steps/s <= speed <= 5800 steps/s
    private int MAX_SPEED = 5800;

    /**
     * 
     * @param velocity 
     * @throws org.renveno.ctrl.Device.DeviceException 
     * @throws org.renveno.ThreadInterruptedException 
     */
    public void setSpeed(int velocity) throws DeviceException, ThreadInterruptedException {

        // The changing event fires before the range check, so an out-of-range speed notifies and
        // then throws without a changed event.
        triggerChangingEvent(mActive, mDirectionClockwise, velocity);

        if (velocity < MIN_SPEED || velocity > MAX_SPEED) {
            throw new InvalidValueException("Velocity", null, MIN_SPEED, MAX_SPEED);
        }

        // For example, velocity 1000 sends "V1000R". The cache is only updated when the call comes
        // through setParameter.
        send("V" + velocity + "R");

        triggerChangedEvent();
    }

    private int readSpeed() throws DeviceException, ThreadInterruptedException {

        // Query ?2; the reply after the status character is parsed by receiveInteger.
        return receiveInteger("?2");
    }

    public int getSpeed(ReadMode mode) throws DeviceException, ThreadInterruptedException {

        // Used by the write paths and events in CACHED mode, so the first call with an empty cache
        // queries the device.
        return getParameter(PeristalticPumpParameter.speed, mode);
    }
    /**
     * The ordering in the comment is not checked; each setter only checks its own range.
     */
    private int MIN_STARTSPEED = 50;     // 50 steps/sec <= startspeed < cutoffSpeed < speed
    private int MAX_STARTSPEED = 900;

    /**
     * 
     * @param velocity 
     * @throws org.renveno.ctrl.Device.DeviceException 
     * @throws org.renveno.ThreadInterruptedException 
     */
    public void setStartSpeed(int velocity) throws DeviceException, ThreadInterruptedException {
        if (velocity < MIN_STARTSPEED || velocity > MAX_STARTSPEED) {
            throw new InvalidValueException("Start speed", null, MIN_STARTSPEED, MAX_STARTSPEED);
        }

        // The lower-case v sets start speed; upper-case V in setSpeed sets top speed.
        send("v" + velocity + "R");
    }

    private int readStartSpeed() throws DeviceException, ThreadInterruptedException {

        return receiveInteger("?1");
    }
    private int MIN_CUTOFFSPEED = 50;     // 50 steps/sec <= startspeed < cutoffSpeed < speed
    private int MAX_CUTOFFSPEED = 900;

    public void setCutOffSpeed(int velocity) throws DeviceException, ThreadInterruptedException {
        if (velocity < MIN_CUTOFFSPEED || velocity > MAX_CUTOFFSPEED) {
            throw new InvalidValueException("Cutoff speed", null, MIN_CUTOFFSPEED, MAX_CUTOFFSPEED);
        }

        // For example, 300 sends "c300R".
        send("c" + velocity + "R");
    }

    private int readCutOffSpeed() throws DeviceException, ThreadInterruptedException {

        return receiveInteger("?3");
    }
    // LimitS
    private int MIN_SLOP = 1;     // 1 <= slop <=20 steps
    private int MAX_SLOP = 20;

    public void setSlop(int slop) throws DeviceException, ThreadInterruptedException {
        if (slop < MIN_SLOP || slop > MAX_SLOP) {
            throw new InvalidValueException("Slop", null, MIN_SLOP, MAX_SLOP);
        }
        // There is no read method for slop, and its value is not cached.
        send("L" + String.valueOf(slop) + "R");
    }

    public enum PeristalticPumpParameter {

        speed, // Speed (when continuous)
        start_speed, // Start speed (when microstep)
        cutoff_speed, // Cutoff speed (when velocity > cutoffSpeed )
        min_speed, // Min speed when pumping
        max_speed  // Max speed when pumping
    }

    public void setParameter(PeristalticPumpParameter par, int value) throws DeviceException, ThreadInterruptedException {
        // The cache is cleared first, so if the setter throws, the next read fetches from the
        // device instead of returning a stale value.
        resetCachedVariable(par.toString()); // Force read later
        switch (par) {
            case speed:
                setSpeed(value);
                break;
            case start_speed:
                setStartSpeed(value);
                break;
            case cutoff_speed:
                setCutOffSpeed(value);
                break;
            default:
                // min_speed and max_speed are fixed constants and cannot be written.
                throw new ReadOnlyParameterException(par.toString());
        }
        // Reached only after a successful setter, so the cache holds the value that was sent.
        setCachedVariable(par.toString(), value);
    }

    public int getParameter(PeristalticPumpParameter par) throws DeviceException, ThreadInterruptedException {
        // The one-argument form always queries the device.
        return getParameter(par, ReadMode.DEVICE);
    }

    public int getParameter(PeristalticPumpParameter par, ReadMode mode) throws DeviceException, ThreadInterruptedException {

        //
        // If requested value is on cache return it.
        //
        Integer cache = (Integer) getCachedVariable(par.toString());

        // Return cache if requested
        if (mode != ReadMode.DEVICE && cache != null) {
            // Any mode other than DEVICE returns a cached value when one exists.
            return cache;
        }

        // CACHE_NO_FETCH with an empty cache throws; the other non-DEVICE modes go on to fetch.
        if (mode == ReadMode.CACHE_NO_FETCH && cache == null) {
            throw new UnavailableCacheException();
        }

        Integer ret = null;

        switch (par) {
            case speed:
                ret = readSpeed();
                break;
            case start_speed:
                ret = readStartSpeed();
                break;
            case cutoff_speed:
                ret = readCutOffSpeed();
                break;
            case min_speed:
                // Limits come from the fields without a device query, but they are still cached.
                ret = MIN_SPEED;
                break;
            case max_speed:
                ret = MAX_SPEED;
                break;
        }

        // Every enum constant has a case above, so this is reached only if one is added without a
        // case.
        if (ret == null) {
            throw new DeviceException("Unknown error");
        }
        setCachedVariable(par.toString(), ret);
        return ret;
    }

    public double getValue(ReadMode mode) throws BaseException {

        boolean active = read(mode);

        // The speed comes from the cache, fetched once if the cache is empty, and the direction
        // comes from the field.
        return getValue(active, mDirectionClockwise, getSpeed(ReadMode.CACHED));
    }

    private double getValue(boolean active, boolean direction, int speed) throws DeviceException {
        if (!active) {
            return 0;
        }

        // Example: active, speed 1000 and the clockwise flag false give -1000.
        if (!direction) {
            speed = -speed;
        }

        return speed;
    }

    private void triggerChangingEvent(boolean active, boolean direction, int speed) throws DeviceException {
        // The event carries only the signed value, so direction and speed are folded together as
        // in getValue.
        double value = getValue(active, direction, speed);
        triggerChangingEvent(value);
    }
}
