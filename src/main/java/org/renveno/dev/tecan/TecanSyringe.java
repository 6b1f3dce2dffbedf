/*
 * Drives a Tecan syringe pump by sending text commands through the inherited send and receive
 * calls, and caches the plunger position and parameter values so most reads can skip the device.
 * Volumes and volume speeds become plunger steps and step speeds through the configured syringe
 * volume and the step range, and that range depends on microstep mode. push, pull and flow all end
 * in moveAbs, which checks the target, may first take up mechanical play, sends an absolute move
 * and caches the target. Flows below the minimum step speed run in a daemon thread that steps once
 * per second, and isBusy reports busy while that thread is registered. Until microstep mode is
 * read or set, the step limits assume the normal 0..3000 range.
 */
package org.renveno.dev.tecan;

import org.renveno.BaseException;
import org.renveno.ThreadInterruptedException;
import org.renveno.ThreadTools;
import org.renveno.ctrl.Device;
import org.renveno.ctrl.ReadMode;
import org.renveno.ctrl.SerialPortDevice;
import org.renveno.data.Logger;

public class TecanSyringe extends TecanDevice
{
    /**
     * Valve on the same serial port and device address as the syringe, created with the PUMP_XC3P
     * valve type.
     */
    TecanValve mValve;

    /**
     * Wait limit passed to waitReady when setMicrostep parks the plunger at 0.
     */
    private static final int TIMEOUT_DEFAULT       = 20000;

    /**
     * Config keys read by this class: syringe volume for the volume conversions, default speed for
     * push, pull and slow flow, microstep for checkMicrostepMode, and backlash for
     * compensateMechanicalPlay.
     */
    public static final String CFG_SYRINGE_VOLUME  = "Syringe Volume";
    public static final String CFG_DEAD_VOLUME     = "Dead Volume";
    public static final String CFG_DEFAULT_SPEED   = "Default Speed";
    public static final String CFG_MODEL           = "Model";
    public static final String CFG_MICROSTEP       = "Microstep";
    public static final String CFG_MOVE_TIMEOUT    = "Move Timeout";
    public static final String CFG_BACKLASH        = "Backlash";

    public TecanSyringe(String name, SerialPortDevice port, int device)
    {
        super(name, port, device);
        mValve = new TecanValve(name + " Valve", port, device, TecanValve.Type.PUMP_XC3P);
        setConfigPersisted(true);
    }

    /**
     * Stops any slow flow, then brings the controller's microstep mode in line with the config. In
     * simulation the speed parameters are stored through setParameter so that later simulated
     * getParameter calls, which only read the cache, find values. Any failure is rethrown as a
     * DeviceInitializationException.
     */
    @Override
    public void doInitialize() throws Device.DeviceInitializationException, ThreadInterruptedException {
        try {
            stopSlowFlowThread();
            checkMicrostepMode();

            if (isSimulated()) {
                setParameter(SyringeParameter.speed, DEFAULT_SPEED);
                setParameter(SyringeParameter.start_speed, 900);
                setParameter(SyringeParameter.cutoff_speed, 900);
            }
        } catch (Exception ex) {
            throw new Device.DeviceInitializationException(ex);
        }
    }

    /**
     * Defaults: volume 1000, dead volume 140, default speed 100 (volume per second), microstep on,
     * backlash 0. With backlash 0, compensateMechanicalPlay returns at once.
     */
    @Override
    public void resetConfig() {
        super.resetConfig();
        setConfigEntry(CFG_SYRINGE_VOLUME, (double)1000); // syringe volume
        setConfigEntry(CFG_DEAD_VOLUME, (double)140);
        setConfigEntry(CFG_DEFAULT_SPEED, (double)100);
        setConfigEntry(CFG_MODEL, "Tecan");
        setConfigEntry(CFG_MICROSTEP, true);
        setConfigEntry(CFG_MOVE_TIMEOUT, 60000);
        setConfigEntry(CFG_BACKLASH, 0);
    }

    /**
     * A registered slow flow thread counts as busy even between its single moves, while the
     * controller itself is idle.
     */
    @Override
    public boolean isBusy() throws Device.DeviceException, ThreadInterruptedException {
        if (mSlowFlowThread != null) {
            return true;
        }
        return super.isBusy();
    }

    /**
     * A periodic update always refreshes the cached position from the device.
     */
    @Override
    protected void doUpdate() throws Device.DeviceException, ThreadInterruptedException {
        getPosition(ReadMode.DEVICE);
    }

    // Sends the initialization command to the syringe
    public void sendInit() throws Device.DeviceException, ThreadInterruptedException {    
        // The slow flow thread is stopped before init so it cannot send moves to a controller that
        // is reinitialising.
        stopSlowFlowThread();
        send("WR");
        // After init, getAcceleration reports DEFAULT_ACCELERATION again.
        mAcceleration = DEFAULT_ACCELERATION;
    }

    /**
     * The current mode is read first so that setMicrostep only sends a command when the configured
     * value differs from the controller's.
     */
    public void checkMicrostepMode() throws Device.DeviceException, ThreadInterruptedException {
        readMicrostep();
        setMicrostep( (Boolean)getConfigEntry(CFG_MICROSTEP));
    }

    /**
     * Null means the mode is unknown; isMicrostep and getMaxPos then treat it as normal mode.
     */
    Boolean mMicrostepMode = null;

    /**
     * Changes only when the mode is unknown or differs. The plunger is first sent to position 0 at
     * default speed and awaited. Errors from that park are swallowed so the mode command is still
     * sent. Cached variables are always cleared afterwards, because positions and speeds in one
     * mode do not match the other step scale.
     */
    public void setMicrostep(boolean value) throws Device.DeviceException, ThreadInterruptedException {
        try {
            if (mMicrostepMode == null || value != mMicrostepMode.booleanValue()) {
                setDefaultSpeed();
                try {
                    moveAbs(0);
                    waitReady(TIMEOUT_DEFAULT);
                } catch (Exception ex) {
                    // ignore, because we have to try to change the microstep mode.
                }
                if (value) {
                    send("N1R");
                }
                else {
                    send("N0R");
                }
                mMicrostepMode = value;
            }
        } finally {
            resetCachedVariables();
        }
    }

    /**
     * Unknown mode reads as false.
     */
    public Boolean isMicrostep() {
        if (mMicrostepMode == null) {
            return false;
        }
        else {
            return mMicrostepMode;
        }
    }

    /**
     * Infers the mode from the controller's dead volume increments: a reading above 200 means
     * microstep, 200 or less means normal. The result replaces mMicrostepMode.
     */
    public boolean readMicrostep() throws Device.DeviceException, ThreadInterruptedException {
        int dv = getDeadVolume();
        if (dv > 200) {
            mMicrostepMode = true;
        }
        else {
            mMicrostepMode = false;
        }
        return mMicrostepMode;
    }

    private int MIN_POS = 0;
    private int MAX_POS = 3000;

    /**
     * Upper step limit in microstep mode, eight times MAX_POS.
     */
    private int MAX_MICROSTEP_POS = 24000;

    public int getMinPos() {
        return MIN_POS;
    }

    /**
     * Example: in microstep mode the range is 0..24000, otherwise 0..3000.
     */
    public int getMaxPos() {
        if (isMicrostep()) {
            return MAX_MICROSTEP_POS;
        }
        else {
            return MAX_POS;
        }
    }

    @Override
    public double getValue(ReadMode mode) throws BaseException {
        return (double)getPosition(mode);
    }

    /**
     * Direction of the last commanded move. Unknown only before the first move, and then no
     * backlash move is made.
     */
    enum MoveDirection{
        Positive,
        Negative,
        Unknown
    }

    MoveDirection mLastMoveDirection = MoveDirection.Unknown;

    // When the move direction changes, first moves by the backlash amount
    // to compensate mechanical play
    private void compensateMechanicalPlay(int destination) throws Device.DeviceException, ThreadInterruptedException {
        // Takes up play only when a reversal is coming. With backlash 10, the plunger at 500 after
        // a negative move, and destination 800, it first moves to 510 at default speed, waits,
        // restores the former speed, and then moveAbs sends 800. Distances of at most the
        // backlash, an unknown last direction, or a take-up point outside the step range skip the
        // extra move.
        Integer backlash;
        backlash = (Integer)getConfigEntry(CFG_BACKLASH);
        if (backlash == 0) {
            return;
        }

        int position;
        // Uses the cached position, which is the last target sent rather than a fresh device
        // reading.
        position = getPosition(ReadMode.CACHED);

        if (Math.abs(destination - position) <= backlash) {
            return;
        }

        MoveDirection direction = (destination > position) ? MoveDirection.Positive : MoveDirection.Negative;

        if (mLastMoveDirection == MoveDirection.Unknown) {
            return;
        }

        if (direction == MoveDirection.Unknown) {
            return;
        }

        int backlash_move;
        backlash_move = (direction == MoveDirection.Positive ) ? (position + backlash) : (position - backlash);

        // A take-up move that would leave the valid range is dropped, not clipped.
        if (backlash_move < getMinPos() || backlash_move > getMaxPos()) {
            return;
        }

        if (mLastMoveDirection != direction) {
            // The speed is saved before setDefaultSpeed so the user's speed is back in place for
            // the real move that follows.
            int former_speed = getSpeed();
            try {
                setDefaultSpeed();
                send("A" + String.valueOf(backlash_move) + "R");
                waitReady();
                setSpeed(former_speed);
            }
            catch (Device.DeviceException ex) {
                setSpeed(former_speed);
                throw ex;
            }
        }
    }

    /**
     * Both limits are inclusive. In normal mode 3000 passes and 3001 throws InvalidValueException.
     */
    protected void assertPositionValid(int position) throws Device.DeviceException {
        if (position < getMinPos() || position > getMaxPos()) {
            throw new Device.InvalidValueException("Position", position, getMinPos(), getMaxPos());
        }
    }

    /**
     * Moves plunger up and down, whatever it needs until it reaches the target
     * position measured in device steps. There is no check if the command was
     * successful. To do so the waitReady() method should be used.
     * @param position
     * @throws org.renveno.ctrl.Device.DeviceException
     * @throws org.renveno.ThreadInterruptedException
     */
    public void moveAbs(int position) throws Device.DeviceException, ThreadInterruptedException {
        // Integer.MAX_VALUE / Integer.MIN_VALUE select the end positions
        if (position == Integer.MAX_VALUE || position == Integer.MIN_VALUE) {
            // Example: moveAbs(Integer.MAX_VALUE) goes to 3000, or to 24000 in microstep mode.
            position = (position == Integer.MAX_VALUE) ? getMaxPos() : getMinPos();
        }
        assertPositionValid(position);
        // Compensation must run before the move command, and before mLastMoveDirection is updated,
        // so that it compares the new direction with the previous move.
        compensateMechanicalPlay(position);

        int former_position;
        // Read before sending, to work out the direction of this move.
        former_position = getPosition(ReadMode.CACHED);

        send("A" + String.valueOf(position) + "R");

        // A move to the current position counts as Negative, so a later positive move will trigger
        // backlash take-up.
        mLastMoveDirection = (position > former_position) ? MoveDirection.Positive : MoveDirection.Negative;
        setUpdated();
        // The target is cached at once, before the plunger arrives, so cached reads and the next
        // relative or volume move build on the target.
        setCachedVariable("Position", position);
    }

    /**
     * Moves plunger up and down, whatever it needs until it reaches the target
     * position measured in ml. It's based on value specified
     * by CFG_SYRINGE_VOLUME. It may fail if Steps/ul is not set correctly. In
     * that case does not return error or exception. You can check if the command
     * was successful using waitReady() method.
     * @param position - volume in ml
     * @throws org.renveno.ctrl.Device.DeviceException
     * @throws org.renveno.ThreadInterruptedException
     */
    public void moveAbsVolume(double position) throws Device.DeviceException, ThreadInterruptedException {
        // Truncating conversion: with volume 1000 and range 3000, 250 becomes 750 steps.
        int abs_pos_cts = convertVolumeToSteps(position);
        moveAbs(abs_pos_cts);
    }

    public int getPosition() throws Device.DeviceException, ThreadInterruptedException {
        return getPosition(ReadMode.DEVICE);
    }

    /**
     * DEVICE always queries with "?". Any other mode returns the cache when present.
     * CACHE_NO_FETCH throws when the cache is empty, and other modes fall back to a query.
     * Simulation forces CACHED so it does not read the device while a value is cached.
     */
    public int getPosition(ReadMode mode) throws Device.DeviceException, ThreadInterruptedException {
        Integer cache;
        cache = (Integer) getCachedVariable("Position");

        if (isSimulated()) {
            mode = ReadMode.CACHED;
        }

        if (mode != ReadMode.DEVICE && cache != null) {
            return cache;
        }
        if (mode == ReadMode.CACHE_NO_FETCH && cache == null) {
            throw new Device.UnavailableCacheException();
        }

        int ret;
        ret = receiveInteger("?");
        setUpdated();
        setCachedVariable("Position", ret);
        return ret;
    }

    public double getVolumePosition() throws Device.DeviceException, ThreadInterruptedException {
        return getVolumePosition(ReadMode.DEVICE);
    }

    public double getVolumePosition(ReadMode mode) throws Device.DeviceException, ThreadInterruptedException {
        // The volume is derived from the step position, so it follows the current microstep scale.
        int pos_counts = getPosition(mode);
        return convertStepsToVolume(pos_counts);
    }


    /**
     *
     * @param delta - difference to cached value
     * @throws org.renveno.ctrl.Device.DeviceException
     * @throws org.renveno.ThreadInterruptedException
     */
    public void moveRel(int delta) throws Device.DeviceException, ThreadInterruptedException {
        // Relative to the cached position, which may be a target still being approached.
        Integer cache;
        cache = (Integer) getCachedVariable("Position");
        moveAbs(cache + delta);
        //Note: updates are done inside moveAbs() method
    }

    /**
     * Steps = volume × step range / syringe volume, truncated toward zero. With volume 1000, 0.2
     * gives 0 steps in normal mode but 4 steps in microstep mode (0.2 × 24000 / 1000 = 4.8).
     */
    public int convertVolumeToSteps(double value) {
        double step_range;
        step_range = getMaxPos() - getMinPos();

        double syringe_volume;
        syringe_volume = (Double)getConfigEntry(CFG_SYRINGE_VOLUME);

        int steps;
        steps = (int)(value * step_range / syringe_volume);

        return steps;
    }

    /**
     * Inverse of convertVolumeToSteps without truncation: 750 steps with volume 1000 and range
     * 3000 gives 250.0.
     */
    public double convertStepsToVolume(int value) {
        double step_range;
        step_range = getMaxPos() - getMinPos();

        double syringe_volume;
        syringe_volume = (Double)getConfigEntry(CFG_SYRINGE_VOLUME);

        double volume;
        volume = syringe_volume * (double)value/ step_range;

        return volume;
    }

    /**
     *
     * @return - speed in [ml/s]
     * @throws org.renveno.ctrl.Device.DeviceException
     */
    public double convertCountSpeedToVolumeSpeed(int value) throws Device.DeviceException {
        double syringe_volume;
        syringe_volume = (Double)getConfigEntry(CFG_SYRINGE_VOLUME);
        // A step speed of 6000 is taken as one full syringe per second, independent of microstep
        // mode. Example: 1400 with volume 1000 gives 1400/6000 × 1000 ≈ 233.3.
        double syringe_volumes_per_second = ((double)value) / 6000.0;
        double ml_per_second = syringe_volumes_per_second * syringe_volume;
        return ml_per_second;
    }

    /**
     *
     * @param value - speed in [ml/s]
     * @return
     * @throws org.renveno.ctrl.Device.DeviceException
     */
    public int convertVolumeSpeedToCountSpeed(double value) throws Device.DeviceException {
        double syringe_volume;
        syringe_volume = (Double)getConfigEntry(CFG_SYRINGE_VOLUME);
        // Inverse of convertCountSpeedToVolumeSpeed, truncated: 100 with volume 1000 gives 0.1 ×
        // 6000 = 600.
        double syringe_volumes_per_second = value/syringe_volume;
        double counts_per_second = syringe_volumes_per_second * 6000;
        return (int)counts_per_second;
    }

    /**
     * Moves plunger up, whatever it needs to add volume to it.
     * @param volume - volume in ml
     * @param speed - speed in ml/s. If it is 0 default speed will be used for
     * the move.
     * @throws org.renveno.ctrl.Device.DeviceException
     */
    public void push(double volume, double speed) throws Device.DeviceException, ThreadInterruptedException {
        // Zero is rejected along with negative values.
        if (volume <= 0) {
            throw new Device.InvalidNegativeValueException("Volume");
        }
        int steps;
        steps = convertVolumeToSteps(volume);
        // A volume too small to make one step returns silently without moving.
        if (steps <= 0) {
            return;
        }

        if (speed <= 0) {
            speed = (Double)getConfigEntry(CFG_DEFAULT_SPEED);
        }

        // The speed is resent only when it differs by more than 0.1, which avoids a command on
        // every call. A new speed outside the step range makes setSpeed throw before any move.
        if (Math.abs(speed - getVolumeSpeed()) > 0.1) {
            setVolumeSpeed(speed);
        }

        int position = getPosition(ReadMode.CACHED);

        if (isSimulated()) {
            // In simulation the busy time is the volume divided by the speed, so 50 at 100 per
            // second is busy for 500 ms.
            mSimulatedBusyTime = System.currentTimeMillis() + (long)((volume/speed) * 1000);
        }

        // Push raises the step position. The sum is still checked by assertPositionValid inside
        // moveAbs.
        moveAbs(position + steps);
    }

    /**
     * Moves plunger down, whatever it needs to remove volume from it.
     * @param volume - volume in ml
     * @param speed - speed in ml/s. If it is 0 default speed will be used for
     * the move.
     * @throws org.renveno.ctrl.Device.DeviceException
     */
    public void pull(double volume, double speed) throws Device.DeviceException, ThreadInterruptedException {
        // Same steps as push, but toward lower positions.
        if (volume <= 0) {
            throw new Device.InvalidNegativeValueException("Volume");
        }
        int steps;
        steps = convertVolumeToSteps(volume);
        if (steps <= 0) {
            return;
        }

        if (speed <= 0) {
            speed = (Double)getConfigEntry(CFG_DEFAULT_SPEED);
        }

        if (Math.abs(speed - getVolumeSpeed()) > 0.1) {
            setVolumeSpeed(speed);
        }

        int position = getPosition(ReadMode.CACHED);

        if (isSimulated()) {
            mSimulatedBusyTime = System.currentTimeMillis() + (long)((volume/speed) * 1000);
        }

        // Pull lowers the step position, so pulling more than the cached position holds fails the
        // range check.
        moveAbs(position - steps);
    }

    /**
     * Set while a slow flow runs. Cleared by stopSlowFlowThread or by the thread itself when it
     * ends.
     */
    private Thread mSlowFlowThread = null;

    /**
     * Interrupting only asks the thread to stop. It exits at its next interrupt check or blocked
     * call, so one more move may still be sent.
     */
    private void stopSlowFlowThread() {
        if (mSlowFlowThread != null) {
            mSlowFlowThread.interrupt();
            mSlowFlowThread = null;
        }
    }

    /**
     * The slow flow thread waits on the controller through this, because the overridden isBusy
     * would stay true while that thread is registered.
     */
    private boolean superIsBusy() throws Device.DeviceException, ThreadInterruptedException {
        return super.isBusy();
    }

    public void flow(double volume, double time) throws Device.DeviceException, ThreadInterruptedException {
        if (volume <= 0) {
            throw new Device.InvalidNegativeValueException("Volume");
        }
        if (time <= 0) {
            throw new Device.InvalidNegativeValueException("Time");
        }

        // Example: volume 20 over 10 s with syringe 1000 gives 2 per second, so 2/1000 × 6000 = 12
        // counts per second, which is at least MIN_SPEED, so the fast path is taken.
        double volume_speed = volume / time;
        int count_speed = convertVolumeSpeedToCountSpeed(volume_speed);

        // Only the volume speed is clamped. count_speed stays above MIN_SPEED, so push runs at the
        // maximum speed and takes longer than asked.
        if (count_speed > MAX_SPEED) {
            // Too fast - instead of showing an error the maximum speed is used
            volume_speed = convertCountSpeedToVolumeSpeed(MAX_SPEED);
        }

        if (count_speed >= MIN_SPEED) {
            push(volume, volume_speed);
        }
        else {
            // too slow for the device: move stepwise in a background thread
            final int total_counts = convertVolumeToSteps(volume);
            final int position = getPosition(ReadMode.CACHED);
            // One move per started second: time 3.2 gives 4 moves.
            final int steps = Double.valueOf(Math.ceil(time)).intValue();
            final int interval = 1000; // interval in ms, between each single position set, not accurate at all
            final int final_position = position + total_counts;
            final int timeout = getTimeout();

            // The end point is checked before any motion, so an out-of-range flow fails before the
            // thread starts.
            assertPositionValid(final_position);

            setVolumeSpeed((Double)getConfigEntry(CFG_DEFAULT_SPEED));
            // Compensates here, as waitReady() inside the slow-flow thread would see isBusy() true.
            compensateMechanicalPlay(final_position);
            // Marking the direction Positive keeps the thread's moveAbs calls from taking up play
            // again, since that would call waitReady from inside the thread.
            mLastMoveDirection = MoveDirection.Positive;

            mSlowFlowThread = new Thread( "Thread-" + getName() + " slow flow")
            {
                // Each move but the last goes to the evenly spaced position + total × (i+1) /
                // steps with integer division, waits for the controller, then sleeps out the rest
                // of the one-second slot. Example: 10 steps over 4 moves gives 2, 5, 7, then the
                // exact end 10. An interrupt, a timeout or any other exception ends the loop, and
                // exceptions are only logged.
                @Override
                public void run() {
                    try {
                        int current_position = position;
                        for (int i = 0; i < steps; ++i) {
                            long start = System.currentTimeMillis();

                            if (isSimulated()) {
                                mSimulatedBusyTime = System.currentTimeMillis() + 500;
                            }

                            if ( i < steps - 1) {
                                current_position = position + (total_counts * (i+1) / steps);

                                // Skips the command when rounding leaves the position unchanged,
                                // as happens when there are fewer steps than seconds.
                                if ( current_position != getPosition(ReadMode.CACHED) )
                                    moveAbs(current_position);

                                while (superIsBusy()) {
                                    // A timeout of zero or less disables the limit. Elapsed time
                                    // counts from the start of the current one-second slot.
                                    if (timeout > 0) {
                                        if (System.currentTimeMillis() - start > timeout) {
                                            throw new TimeoutWaitReadyException();
                                        }
                                    }
                                    ThreadTools.sleepWaitLoop();
                                }

                                long timespan = System.currentTimeMillis() - start;

                                long sleep = Math.max(0, interval - timespan);
                                ThreadTools.sleep(sleep);
                                if (isInterrupted()) {
                                    break;
                                }
                            }
                            else {
                                // The last move goes to the exact end position, so rounding in the
                                // earlier moves never loses steps.
                                moveAbs(final_position);
                            }
                        }
                    }
                    catch (Exception ex) {
                        Logger.trace(this, ex);
                    }
                    // Cleared on normal end, on interrupt and after any logged exception, unless a
                    // newer slow flow has replaced this thread.
                    if (mSlowFlowThread == this) {
                        mSlowFlowThread = null;
                    }
                }
            };
            // Daemon, so a running slow flow does not keep the JVM alive.
            mSlowFlowThread.setDaemon(true);
            mSlowFlowThread.start();
        }
    }

    /**
     * Parameters reachable through setParameter and getParameter. Only speed, start_speed,
     * cutoff_speed, backlash and acceleration can be written; the rest are read-only limits or
     * constants.
     */
    public enum SyringeParameter
    {
        microstep,
        speed,
        default_speed,
        start_speed,
        cutoff_speed,

        /**
         * parameter allow to eliminate mechanical play of syringes with
         * two springs.
         */
        backlash,

        acceleration,
        min_pos,
        max_pos,
        min_speed,
        max_speed,
        min_acc,
        max_acc
    }

    /**
     * Step speed limits that setSpeed enforces. DEFAULT_SPEED is used by setDefaultSpeed and for
     * parking and backlash moves.
     */
    public static final int MIN_SPEED = 5;
    public static final int DEFAULT_SPEED = 1400;
    public static final int MAX_SPEED = 6000;

    /**
     * The cache entry is dropped first, so a failed write leaves no stale value. It is stored only
     * after the setter succeeds. Read-only parameters fall through to the default case and throw
     * ReadOnlyParameterException.
     */
    public void setParameter(SyringeParameter par, int value) throws Device.DeviceException, ThreadInterruptedException {
        resetCachedVariable(par.toString());
        switch (par) {

            case speed:
                setSpeed(value);    break;

            case start_speed:
                setStartSpeed(value);   break;

            case cutoff_speed:
                setCutoffSpeed(value);  break;

            case backlash:
                setBacklash(value);  break;

            case acceleration:
                setAcceleration(value); break;


            case microstep:
            case min_pos:
            case max_pos:
            case default_speed:
            case min_speed:
            case max_speed:
            case min_acc:
            case max_acc:

            default:
                throw new Device.ReadOnlyParameterException(par.toString());
        }
        setCachedVariable(par.toString(), value);
    }

    public int getParameter(SyringeParameter par) throws Device.DeviceException, ThreadInterruptedException {
        return getParameter(par, ReadMode.DEVICE);
    }

    /**
     * Same cache rules as getPosition. Device reads use the individual getters, and limits come
     * from constants. A null result, possible only for an unhandled enum value, becomes
     * UnknownErrorException.
     */
    public int getParameter(SyringeParameter par, ReadMode mode) throws Device.DeviceException, ThreadInterruptedException {
        Integer cache;
        cache = (Integer)getCachedVariable(par.toString());

        if (isSimulated()) {
            mode = ReadMode.CACHED;
        }

        if (mode != ReadMode.DEVICE && cache != null) {
            return cache;
        }
        if (mode == ReadMode.CACHE_NO_FETCH && cache == null) {
            throw new Device.UnavailableCacheException();
        }

        Integer ret = null;
        switch (par) {
            case speed:
                ret = getSpeed();
                break;
            case start_speed:
                ret = getStartSpeed();
                break;
            case cutoff_speed:
                ret = getCutoffSpeed();
                break;
            case backlash:
                ret = getBacklash();
                break;
            case acceleration:
                ret = getAcceleration();
                break;
            case default_speed:
                ret = DEFAULT_SPEED;
                break;
            case min_pos:
                ret = getMinPos();
                break;
            case max_pos:
                ret = getMaxPos();
                break;
            case min_speed:
                ret = MIN_SPEED;
                break;
            case max_speed:
                ret = MAX_SPEED;
                break;
            case min_acc:
                ret = MIN_ACCELERATION;
                break;
            case max_acc:
                ret = MAX_ACCELERATION;
                break;
            default:
                break;
        }

        if (ret == null) {
            throw new Device.UnknownErrorException();
        }

        setCachedVariable(par.toString(), ret);
        return ret;
    }

    /**
     * set speed in [ml/s]
     */
    public void setVolumeSpeed(double speed) throws Device.DeviceException, ThreadInterruptedException {
        // Example: 0.1 with syringe 1000 becomes 600 steps per second. Speeds that fall outside
        // 5..6000 after conversion throw.
        int count_speed;
        count_speed = convertVolumeSpeedToCountSpeed(speed);
        setSpeed(count_speed);
    }

    /**
     *
     * @return - speed in [ml/s]
     * @throws org.renveno.ctrl.Device.DeviceException
     */
    public double getVolumeSpeed() throws Device.DeviceException, ThreadInterruptedException {
        // Uses getSpeed, so no device query is made once a speed has been set here.
        double volume_speed = convertCountSpeedToVolumeSpeed(getSpeed());
        return volume_speed;
    }

    /**
     * Only speeds that were sent are remembered in mSpeed, so getSpeed reflects the last accepted
     * value.
     */
    public void setSpeed(int speed) throws Device.DeviceException, ThreadInterruptedException {
        if ((speed >= MIN_SPEED) && (speed <= MAX_SPEED)) {
            send("V" + String.valueOf(speed) + "R");
            mSpeed = speed;
        }
        else {
            throw new Device.InvalidValueException("Speed", null, MIN_SPEED, MAX_SPEED);
        }
    }

    /**
     * Last speed set through setSpeed. Null until then, which makes getSpeed query the device with
     * "?2".
     */
    private Integer mSpeed = null;

    public int getSpeed() throws Device.DeviceException, ThreadInterruptedException {
        if (mSpeed == null) {
            // The queried value is not stored, so each call repeats the query until setSpeed runs.
            return receiveInteger("?2");
        }
        return mSpeed;
    }

    public void setDefaultSpeed() throws Device.DeviceException, ThreadInterruptedException {
        setSpeed(DEFAULT_SPEED);
    }

    /**
     * Start and cutoff speeds share MIN_SPEED as their lower bound but have their own upper
     * limits. Unlike setSpeed, their setters cache nothing, and each getter queries the device.
     */
    public final int MAX_START_SPEED = 1000;

    public void setStartSpeed(int speed) throws Device.DeviceException, ThreadInterruptedException {
        if ((speed >= MIN_SPEED) && (speed <= MAX_START_SPEED)) {
            send("v" + String.valueOf(speed) + "R");
        }
        else {
            throw new Device.InvalidValueException("Start speed", null, MIN_SPEED, MAX_START_SPEED);
        }
    }

    public int getStartSpeed() throws Device.DeviceException, ThreadInterruptedException {
        return receiveInteger("?1");
    }

    public final int MAX_CUTOFF_SPEED = 2700;

    public void setCutoffSpeed(int speed) throws Device.DeviceException, ThreadInterruptedException {
        if ((speed >= MIN_SPEED) && (speed <= MAX_CUTOFF_SPEED)) {
            send("c" + String.valueOf(speed) + "R");
        }
        else {
            throw new Device.InvalidValueException("Cutoff speed", null, MIN_SPEED, MAX_CUTOFF_SPEED);
        }
    }

    public int getCutoffSpeed() throws Device.DeviceException, ThreadInterruptedException {
        return receiveInteger("?3");
    }

    /**
     * Acceleration is sent as a multiple of MIN_ACCELERATION, so the range 2500..50000 maps to
     * codes 1..20.
     */
    public final int MIN_ACCELERATION = 2500;
    public final int MAX_ACCELERATION = 50000;
    public final int DEFAULT_ACCELERATION = 10000;

    private int mAcceleration = DEFAULT_ACCELERATION;

    /**
     * Sets acceleration in steps / second ^ 2
     * Steps are grouped by 2500, so 2500 = code 1, 5000 = code 2 etc..
     * Other value entered gets translated to lower set value, e.g. for 8000
     * acceleration 7500 will be set.
     * @param acc
     * @throws Device.DeviceException
     */
    public void setAcceleration(int acc) throws Device.DeviceException, ThreadInterruptedException {
        if ((acc >= MIN_ACCELERATION) && (acc <= MAX_ACCELERATION)) {
            // Integer division truncates: 8000 gives code 3. mAcceleration still stores 8000, so
            // getAcceleration returns the requested value.
            int code = acc / MIN_ACCELERATION;
            send("L" + String.valueOf(code) + "R");
            mAcceleration = acc;
        }
        else {
            throw new Device.InvalidValueException("Acceleration", null, MIN_ACCELERATION, MAX_ACCELERATION);
        }
    }

    /**
     * Returns acceleration value of last setAcceleration() call or DEFAULT_ACCELERATION
     * @return
     */
    public int getAcceleration() {
        return mAcceleration;
    }

    /**
     * Sets the amount of backlash increments in the syringe controller.
     * @param increments
     * @throws Device.DeviceException
     */
    public void setBacklash(int increments) throws Device.DeviceException, ThreadInterruptedException {
        // Sent without a range check. The value is separate from the CFG_BACKLASH config entry
        // that compensateMechanicalPlay uses.
        send("K" + String.valueOf(increments) + "R");
    }

    /**
     * Returns the amount of backlash steps set.
     */
    public int getBacklash() throws Device.DeviceException, ThreadInterruptedException {
        return receiveInteger("?12");
    }


    /**
     * Sets dead volume of syringe in increments.
     * @param increments - number of increments which fit into dead volume
     */
    public void seDeadVolume(int increments) throws Device.DeviceException, ThreadInterruptedException {
        send("k" + String.valueOf(increments) + "R");
    }

    /**
     * Returns dead volume increments which are set in syringe controller.
     */
    public int getDeadVolume() throws Device.DeviceException, ThreadInterruptedException {
        // readMicrostep also uses this reading to infer the mode.
        return receiveInteger("?24");
    }

    public void pause() throws Device.DeviceException, ThreadInterruptedException {
        send("H1");
    }

    public void resume() throws Device.DeviceException, ThreadInterruptedException {
        send("R");
    }

    public void stop() throws Device.DeviceException, ThreadInterruptedException {
        // Ends any simulated busy period first, so isBusy can report idle after a stop in
        // simulation.
        mSimulatedBusyTime = 0;

        stopSlowFlowThread();
        try {
            send("T");
        } finally {
            // The cached position is dropped even when the stop command fails, because the plunger
            // halted at an unknown point. The next cached read then queries the device.
            resetCachedVariable("Position");
        }
    }

    public final int AUXILIARY_OUTPUTS_NO = 3;

    /**
     * Local copy of the output bits: bit 0 is output 1, up to bit 2 for output 3. It is updated
     * before sending, so it can differ from the device if the send fails.
     */
    private byte mAuxiliaryOutputMask = 0;

    public void setAuxiliaryOutputs(byte mask) throws Device.DeviceException, ThreadInterruptedException {
        mAuxiliaryOutputMask = mask;
        // The mask is sent as its decimal value, e.g. outputs 1 and 3 on send "J5R".
        send("J" + String.valueOf(mask) + "R");
    }

    /**
     * Changes one bit and resends the whole mask: turning output 2 on with mask 1 gives 1 | 2 = 3.
     */
    public void setAuxiliaryOutput(int number, boolean value) throws Device.DeviceException, ThreadInterruptedException {
        if (number >= 1 && number <= AUXILIARY_OUTPUTS_NO) {
            if (value) {
                mAuxiliaryOutputMask |= (1<<(number-1));
            }
            else {
                mAuxiliaryOutputMask &= (~(1<<(number-1)));
            }
            setAuxiliaryOutputs(mAuxiliaryOutputMask);
        }
        else {
            throw new Device.InvalidValueException("Auxiliary Output", number, 1, AUXILIARY_OUTPUTS_NO);
        }
    }

    /**
     * Answers from the local mask only. Nothing is read from the device.
     */
    public boolean getAuxiliaryOutput(int number) throws Device.DeviceException {
        if (number >= 1 && number <= AUXILIARY_OUTPUTS_NO) {
            return ( (mAuxiliaryOutputMask & (1<<(number-1)))  > 0 );
        }
        else {
            throw new Device.InvalidValueException("Auxiliary Output", number, 1, AUXILIARY_OUTPUTS_NO);
        }
    }

    public final int AUXILIARY_INPUTS_NO = 2;

    public boolean getAuxiliaryInput(int number) throws Device.DeviceException, ThreadInterruptedException {
        if (number >= 1 && number <= AUXILIARY_INPUTS_NO) {
            // Inputs 1 and 2 are queried with "?13" and "?14".
            return receiveBoolean("?" + String.valueOf(12 + number) );
        }
        else {
            throw new Device.InvalidValueException("Auxiliary Input", number, 1, AUXILIARY_INPUTS_NO);
        }
    }

    public TecanValve getValve() {
        return mValve;
    }
}
