/*
 * Combines several motors into one composite device that moves, stops and references them
 * together, and maps their combined positions onto named positions kept in the device
 * configuration. Each named position is stored as one configuration entry per motor. The key is
 * the readable position name plus that motor's configured name, and motor index i matches entry i
 * of the configured names. Moves are padded, checked and passed to Motor's simultaneous-move
 * helpers. A listener attached during initialization re-evaluates the current named position after
 * every motion, referencing or position change, and fires a changed event when the result differs
 * from the last one seen.
 */
package org.renveno.ctrl;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.renveno.BaseException;
import org.renveno.InvalidParametersException;
import org.renveno.MessageManager;
import org.renveno.ThreadInterruptedException;
import org.renveno.data.DataTools;
import org.renveno.task.Invoker;

/**
 * Composite device that encapsulates a group of motors that can move simultaneously.
 *
 */
public class MotorGroup extends CompositeDevice
{
    /**
     * With a null position list, resetConfig writes no entries and getPositionStr only checks the
     * stored slot, so it reports STORED or UNKNOWN.
     */
    public MotorGroup(String name, Motor[] motors)
    {
        this(name, motors, (String[])null);
    }
    
    /**
     * Constructs a motor group whose predefined positions are the entries of the given enum class.
     * Each position is saved in the configuration as ${POSITION} ${MOTOR_NAME} entries.
     * @param name
     * @param motors
     * @param predefined_positions_enum_class
     */
    public MotorGroup(String name, Motor[] motors, Class predefined_positions_enum_class)
    {
        // The conversion runs before the enum check, so a non-enum class yields an empty position
        // list and leaves the enum class null, which makes getPosition return null.
        this(name, motors, convertEnumToStringArray(predefined_positions_enum_class));
        if (predefined_positions_enum_class.isEnum())
        {
            mPredefinedPositionsEnumClass = predefined_positions_enum_class;
        }
    }
    
    /**
     * Constructs a motor group from an array of strings defining the predefined position names.
     * Each position is saved in the configuration as ${POSITION} ${MOTOR_NAME} entries.
     * @param name
     * @param motors
     * @param predefined_positions
     */
    public MotorGroup(String name, Motor[] motors, String[] predefined_positions)
    {
        super(name, motors);
        mPredefinedPositions = predefined_positions;
        // Names are captured from the constructor's motors in array order; getConfigString indexes
        // this array by motor index, so it must stay aligned with the order of getMotors.
        mConfigMotorNames = new String[motors.length];
        for (int i=0; i<motors.length; i++)
        {
            mConfigMotorNames[i] = motors[i].getName();
        }
        setConfigPersisted(true);
    }

    @Override
    public void dispose()
    {
        // Listener removal is attempted only once, and any failure is swallowed so that
        // super.dispose always runs.
        if (!isDisposed())
        {
            try
            {
                for (Motor m : getMotors())
                {
                    m.removeMotorListener(mMotorListener);
                    m.removeMotorMotionListener(mMotorListener);
                }
            }
            catch (Exception ex)
            {
            }
        }
        super.dispose();
    }
    
    /**
     * A single shared instance is registered on every motor in doInitialize, so dispose can remove
     * exactly the object that was added.
     */
    private final MotorEventsListener mMotorListener = new MotorEventsListener();

    /**
     * Only move end, referencing end and position change matter here; each one re-evaluates the
     * named position, and the other callbacks do nothing.
     */
    class MotorEventsListener implements Motor.MotorListener, Motor.MotorMotionListener
    {
        public void onMoveStarting(Motor device, double destination, double current) throws BaseException
        {

        }

        public void onMoveStarted(Motor device)
        {

        }

        public void onMoveEnded(Motor device, Exception ex)
        {
            verifyPredefinedPositionChange();
        }

        public void onReferencingStarting(Motor device, double desired_position) throws BaseException
        {

        }

        public void onReferencingEnded(Motor device, Exception ex)
        {
            // Referencing can leave the group at a different named position, so it is treated like
            // the end of a move.
            onMoveEnded(device, ex);
        }

        public void onReferencingStarted(Motor device)
        {

        }

        public void onPositionChanged(Motor motor, double position)
        {
            verifyPredefinedPositionChange();
        }

    }    
    
    /**
     * Gets the contained motor devices.
     */
    public Motor[] getMotors()
    {
        // Components that are not motors are dropped and the array is compacted. For example,
        // components [M1, X, M2] give [M1, M2], and the indices used everywhere else in this class
        // refer to this compacted order.
        Device[] components = getComponents();
        Motor[] ret = new Motor[components.length];
        int index = 0;
        for (int i=0; i<components.length; i++)
        {
            if (components[i] instanceof Motor)
            {
                ret[index++] = (Motor)components[i];
            }
        }
        if (index != ret.length)
        {
            Motor[] aux = new Motor[index];
            System.arraycopy(ret, 0, aux, 0, index);
            return aux;
        }
        else
        {
            return ret;
        }
    }
    
    /**
     * Gets the number of motors of the group.
     */
    public int getNumberMotors()
    {
        return getMotors().length;
    }
    
    /**
     * Only the first pos.length motors are listed. For example, with names [A, B, C] and pos [1,
     * 2], the result is "A=" plus A's formatted 1, followed by ", B=" plus B's formatted 2.
     */
    String getPositionsString(double[] pos)
    {
        String ret = "";
        Motor[] motors = getMotors();
        String[] names = getConfigMotorNames();
        for (int i=0; i<motors.length; i++)
        {
            if (i < pos.length)
            {
                if (ret.length() > 0)
                {
                    ret += ", ";
                }
                ret += names[i]+ "=" + motors[i].getPositionStr(pos[i]);
            }
        }
        return ret;
    }
    
    /**
     * Reads each motor through getPosition(mode) with no coordinate system; getMotorPositions
     * instead reads explicitly in device coordinates, which is the system that move and
     * changeDestination use.
     */
    public double[] getPositions(ReadMode mode) throws DeviceException, ThreadInterruptedException
    {
        Motor[] motors = getMotors();
        double[] ret = new double[motors.length];
        for (int i=0; i<motors.length; i++)
        {
            ret[i] = motors[i].getPosition(mode);
        }
        return ret;
    }
    public class NotInPositionException extends DeviceException
    {
        /**
         * Inner class so the message can be built with the group's own motor names; the offending
         * target array is kept in position for callers.
         */
        public NotInPositionException(double[] pos)
        {
            super(MessageManager.getNotInPositionExceptionMsg() + ": " + getPositionsString(pos));
            position = pos;
        }
        public final double[] position;
    }
    
    /**
     * While true, isBusy reports busy without polling any motor; subclasses toggle it through
     * setChangingPosition.
     */
    boolean mChangingPosition = false;

    @Override
    public void resetConfig()
    {
        // After clearing, a NaN entry is written for every motor of every predefined position
        // except UNKNOWN (matched case-insensitively). The keys therefore exist, but
        // getConfigPosition(String) still returns null for them because all values are NaN.
        super.clearConfig();
        
        if (mPredefinedPositions != null)
        {
            for (String position : mPredefinedPositions)
            {
                if (!position.toLowerCase().equals(UNKNOWN_POSITION.toLowerCase()))
                {
                    Motor[] motors = getMotors();
                    for (int i=0; i<motors.length; i++)
                    {
                        setConfigEntry(getConfigString(position, i), Double.NaN);
                    }
                }
            }
        }
    }
    
    @Override
    protected void doInitialize() throws DeviceInitializationException, ThreadInterruptedException
    {
        // Components are initialized first, so the motors and the configuration are ready before
        // they are read below.
        super.doInitialize();
        
        Motor[] motors = getMotors();
        for (int i=0; i<motors.length; i++)
        {
            // Only on the first initialization is a simulated motor placed at its value for the
            // first predefined position. It falls back to 0.0 when that position is missing or
            // unconfigured.
            if (motors[i].isSimulated() && !isInitialized())
            {
                if ((mPredefinedPositions != null) && (mPredefinedPositions.length > 0) && !Double.isNaN(getConfigPosition(mPredefinedPositions[0], i)))
                {
                    motors[i].setSimulatedValue(getConfigPosition(mPredefinedPositions[0], i));
                }
                else
                {
                    motors[i].setSimulatedValue(0.0);
                }
            }
            // Listeners are added on every initialization, including reinitialization, so that
            // position changes drive verifyPredefinedPositionChange.
            motors[i].addMotorListener(mMotorListener);
            motors[i].addMotorMotionListener(mMotorListener);
        }

        // Clearing the last position means the next check fires a changed event for whatever
        // position it finds, as long as that name is not empty.
        mLastPosition = "";
        verifyPredefinedPositionChange();
    }
    
    /**
     * Returns busy if the changing flag is set or any motor is active. Motors are checked in order
     * and the first active one ends the scan.
     */
    public boolean isBusy(ReadMode mode) throws DeviceException, ThreadInterruptedException
    {
        if (mChangingPosition)
        {
            return true;
        }

        Motor[] motors = getMotors();
        for (Motor m : motors)
        {
            if (m.isActive(mode))
            {
                return true;
            }
        }
        return false;
    }
    protected void setChangingPosition(boolean value)
    {
        mChangingPosition = value;
    }

    @Override
    public boolean isBusy() throws DeviceException, ThreadInterruptedException
    {
        return isBusy(ReadMode.DEVICE);
    }

    @Override
    public org.renveno.ctrl.State getState()
    {
        for (Motor m : getMotors())
        {
            if (m.getState().isError())
            {
                return org.renveno.ctrl.State.FAULT;
            }
        }
        for (Motor m : getMotors())
        {
            if (m.getState().isAlarm())
            {
                return org.renveno.ctrl.State.ALARM;
            }
        }
        for (Motor m : getMotors())
        {
            try
            {
                if (m.isActive(ReadMode.CACHED))
                {
                    return org.renveno.ctrl.State.BUSY;
                }
            }
            catch (Exception ex)
            {
                return org.renveno.ctrl.State.UNKNOWN;
            }
        }
        return org.renveno.ctrl.State.READY;
    }
    /**
     * Shorter arrays are allowed (the missing motors are left untouched), but null or more entries
     * than motors is rejected.
     */
    private void assetPositionsParametersOK(double[] positions) throws InvalidParametersException
    {
        Motor[] motors = getMotors();
        if ((positions == null) ||
            (positions.length > motors.length))
        {
            throw new InvalidParametersException();
        }
    }
    public boolean isInPosition(double[] positions, ReadMode mode) throws InvalidParametersException, DeviceException, ThreadInterruptedException
    {
        // Null is answered before validation, so it returns false instead of throwing.
        if (positions == null)
        {
            return false;
        }
        assetPositionsParametersOK(positions);
        Motor[] motors = getMotors();
        // Only motors that have a target are compared. For example, two targets on a three-motor
        // group leave the third motor unchecked.
        for (int i=0; i<motors.length && i<positions.length; i++)
        {
            if (!motors[i].isInPosition(positions[i], mode))
            {
                return false;
            }
        }
        return true;
    }
    public void assertInPosition(double[] positions)throws InvalidParametersException, DeviceException, ThreadInterruptedException
    {
        // Each attempt reads from the device. If getRetries() returns zero or less, the loop never
        // runs and the exception is thrown directly.
        for (int i=0; i<getRetries(); i++)
        {
            if (isInPosition(positions, ReadMode.DEVICE))
            {
                return;
            }
        }
        throw new NotInPositionException(positions);
    }
    
    public double[] getMotorPositions(ReadMode mode) throws DeviceException, ThreadInterruptedException
    {
        Motor[] motors = getMotors();
        double[] ret = new double[motors.length];
        for (int i=0; i<motors.length; i++)
        {
            ret[i] = motors[i].getPosition(Motor.CoordinateSystem.device, mode);
        }
        return ret;
    }
    
    /**
     * The index refers to the compacted getMotors order; a value outside 0 to count-1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public double getMotorPosition(int index, ReadMode mode) throws DeviceException, ThreadInterruptedException
    {
        Motor[] motors = getMotors();
        return motors[index].getPosition(Motor.CoordinateSystem.device, mode);
    }
    
    public void move(double[] positions, boolean sync) throws ValueChangeException, DeviceException, ThreadInterruptedException, InvalidParametersException
    {
        move(positions, false, sync);
    }
    
    public void move(double[] positions, boolean max_speed, boolean sync) throws ValueChangeException, DeviceException, ThreadInterruptedException, InvalidParametersException
    {
        // max_speed is expressed as a time of 0; otherwise NaN is passed, leaving the timing to
        // Motor.simultaneousMove.
        move(positions, max_speed?0:Double.NaN, sync);
    }
    
    public void move(double[] positions, double time, boolean sync) throws ValueChangeException, DeviceException, ThreadInterruptedException, InvalidParametersException
    {
        try
        {
            Motor[] motors = getMotors();
            assetPositionsParametersOK(positions);
            // Padding keeps one entry per motor for the simultaneous move. For example, [5] on
            // three motors becomes [5, NaN, NaN].
            if (positions.length < motors.length)
            {
                // Motors without a given position are padded with NaN
                int missing = motors.length - positions.length;
                for (int i=0; i<missing; i++)
                {
                    positions = (double[]) DataTools.appendArrayElement(positions, Double.NaN);
                }
            }
            Motor.simultaneousMove(motors, Motor.CoordinateSystem.device, positions, time, sync);

            // The final position is only asserted when no destination was changed during the move;
            // if one was, the original targets no longer apply.
            if (sync)
            {
                if (!Motor.changedDestinations(motors, Motor.CoordinateSystem.device, positions))
                {
                    assertInPosition(positions);
                }
            }
            else
            {
                // An asynchronous move returns immediately and only starts the inherited wait for
                // readiness.
                startWaitReady();
            }
        }
        catch (Motor.SimultaneousPositionChangeException ex)
        {
            // The motor-level simultaneous change error is rethrown as this device's
            // ValueChangeException.
            throw new ValueChangeException(ex);
        }
    }
    
    public void moveRel(double[] offset, boolean sync) throws ValueChangeException, DeviceException, ThreadInterruptedException, InvalidParametersException
    {
        moveRel(offset, Double.NaN, sync);
    }
    
    public void moveRel(double[] offset, double time, boolean sync) throws ValueChangeException, DeviceException, ThreadInterruptedException, InvalidParametersException
    {
        // Offsets are applied to the current device positions. For example, current [10, 5] with
        // offset [2] gives [12, NaN], and a NaN offset also gives a NaN destination.
        Motor[] motors = getMotors();
        assetPositionsParametersOK(offset);
        double[] current = getMotorPositions(ReadMode.DEVICE);
        double[] destinations =  new double[motors.length];
        for (int i=0; i<motors.length; i++)
        {
            if ((i < offset.length) &&
                    !Double.isNaN(offset[i]))
            {
                destinations[i] = current[i] + offset[i];
            }
            else
            {
                destinations[i] = Double.NaN;
            }
        }
        move(destinations, time, sync);
    }
    
    public void changeDestination(double[] positions) throws ValueChangeException, DeviceException, ThreadInterruptedException, InvalidParametersException
    {
        changeDestination(positions, true);
    }
    public void changeDestination(double[] positions, double time) throws ValueChangeException, DeviceException, ThreadInterruptedException, InvalidParametersException
    {
        changeDestination(positions, true, time);
    }
    public void changeDestination(double[] positions, boolean evaluate_speeds) throws ValueChangeException, DeviceException, ThreadInterruptedException, InvalidParametersException
    {
        changeDestination(positions, evaluate_speeds, false);
    }
    /**
     * All changeDestination overloads end here. The defaults are evaluate_speeds true and
     * max_speed false, and max_speed maps to a time of 0 or NaN the same way move does.
     */
    public void changeDestination(double[] positions, boolean evaluate_speeds, boolean max_speed) throws ValueChangeException, DeviceException, ThreadInterruptedException, InvalidParametersException
    {
        changeDestination(positions, evaluate_speeds, max_speed?0:Double.NaN);
    }
    public void changeDestination(double[] positions, boolean evaluate_speeds, double time) throws ValueChangeException, DeviceException, ThreadInterruptedException, InvalidParametersException
    {
        Motor[] motors = getMotors();
        assetPositionsParametersOK(positions);

        try
        {
            Motor.changeDestinations(motors, Motor.CoordinateSystem.device, positions, evaluate_speeds, time);
        }
        catch (Motor.SimultaneousPositionChangeException ex)
        {
            throw new ValueChangeException(ex);
        }
    }

    /**
     * Every motor gets a stop request even if an earlier one fails. Failed names are collected,
     * for example "M1 , M3 ", and reported in one exception at the end.
     */
    public void stop() throws DeviceException, ThreadInterruptedException
    {
        String excep_devices = "";
        for (Motor m : getMotors())
        {
            try
            {
                m.stop(false);
            }
            catch (DeviceException ex)
            {
                if (excep_devices.length() > 0)
                {
                    excep_devices += ", ";
                }
                excep_devices += m.getName() + " ";
            }
        }
        if (excep_devices.length() > 0)
        {
            throw new DeviceException("Exception stopping devices: " + excep_devices);
        }
    }
    
    public void setDefaultSpeed() throws DeviceException, ThreadInterruptedException
    {
        for (Motor m : getMotors())
        {
            m.setDefaultSpeed();
        }
    }
    
    public void reference(final boolean simultaneous, boolean sync) throws DeviceException, ThreadInterruptedException
    {
        // The asynchronous form runs the synchronous form on Invoker's async mode; failures there
        // are only logged and never reach the caller.
        if (!sync)
        {
            Invoker.Invoke(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        reference(simultaneous, true);
                    }
                    catch (Exception ex)
                    {
                        log(ex);
                    }
                }
            }, Invoker.Mode.async);
            return;
        }

        for (Motor m : getMotors())
        {
            // Each motor receives the inverse of simultaneous. A simultaneous reference then waits
            // for readiness, while a non-simultaneous one only starts the inherited wait.
            m.reference(!simultaneous);
        }
        if (simultaneous)
        {
            waitReady();
        }
        else
        {
            startWaitReady();
        }
    }
    
    public void reference(boolean sync) throws DeviceException, ThreadInterruptedException
    {
        reference(false, sync);
    }
    
    private Class mPredefinedPositionsEnumClass = null;
    private final String[] mPredefinedPositions;
    private String[] mConfigMotorNames;
    public static final String UNKNOWN_POSITION = "UNKNOWN";
    public static final String STORED_POSITION = "STORED";
    
    /**
     * Replacement names must match the number and order of getMotors, because getConfigString
     * indexes them by motor index.
     */
    protected void setConfigMotorNames(String[] names)
    {
        mConfigMotorNames = names;
    }

    public String[] getConfigMotorNames()
    {
        return mConfigMotorNames;
    }


    /**
     * For example, "PARK_POSITION" becomes "park position" before DataTools.capitalizeFirstLetters
     * is applied; the result forms the start of each configuration key.
     */
    protected static String convertPositionEnumEntryToReadableString(String entry)
    {
        // replace all _ with space
        entry = entry.replaceAll("_", " ");
        entry = entry.toLowerCase();
        entry = DataTools.capitalizeFirstLetters(entry);
        return entry;
    }
    /**
     * For example, " Motor One " is trimmed, its spaces become underscores, and it is upper-cased
     * to "MOTOR_ONE".
     */
    protected static String convertReadableStringToPositionEnumEntry(String entry)
    {
        entry = entry.trim();
        // replace all spaces with _
        entry = entry.replaceAll(" ", "_");
        entry = entry.toUpperCase();
        return entry;
    }
            
    private static String[] convertEnumToStringArray(Class enum_class)
    {
        ArrayList<String> list = new ArrayList<String>();
        if (enum_class.isEnum())
        {
            // Declared fields include non-constant ones; Enum.valueOf throws for those names and
            // they are skipped. Each constant's toString, not its name, becomes the position
            // string.
            for (Field f : enum_class.getDeclaredFields())
            {
                try
                {
                    Enum e = Enum.valueOf(enum_class, f.getName());
                    String str = e.toString();                    
                    list.add(str);
                }
                catch (Exception ex)
                {   
                }
            }
        }
        return list.toArray(new String[0]);
    }

    protected String getConfigString(String position, int motor_index)
    {
        // The key is the readable position name, a space, and the configured motor name.
        return convertPositionEnumEntryToReadableString(position) + " " + mConfigMotorNames[motor_index];
    }

    public double getConfigPosition(String position, int motor_index)
    {
        String key = getConfigString(position, motor_index);
        // A missing key yields NaN, the same value resetConfig writes, so callers treat both as
        // not configured.
        if (!hasConfigEntry(key))
        {
            return Double.NaN;
        }
        return (Double) getConfigEntry(key);
    }

    public double getConfigPosition(Enum position, int motor_index)
    {
        return getConfigPosition(position.toString(), motor_index);
    }

    /**
     * Returns null unless at least one motor has a non-NaN value. Partially configured positions
     * keep NaN for the unconfigured motors.
     */
    public double[] getConfigPosition(String position)
    {
        double[] ret = new double[getMotors().length];
        boolean is_configured = false;
        for (int i=0; i<getMotors().length; i++)
        {
            ret[i] = getConfigPosition(position, i);
            if (!Double.isNaN(ret[i]))
            {
                is_configured = true;
            }
        }
        if (is_configured)
        {
            return ret;
        }
        return null;
    }

    public double[] getConfigPosition(Enum position)
    {
        return getConfigPosition(position.toString());
    }

    public void setPosition(Enum position) throws DeviceException, ThreadInterruptedException
    {
        setPosition(position, true);
    }
    
    public void setPosition(Enum position, boolean sync) throws ValueChangeException, DeviceException, ThreadInterruptedException
    {
        setPosition(position.toString(), sync);
    }

    public void setPosition(String position) throws DeviceException, ThreadInterruptedException
    {
        setPosition(position, true);
    }

    public void setPosition(String position, boolean sync) throws ValueChangeException, DeviceException, ThreadInterruptedException
    {
        // The changing event receives the target name and the current cached position before the
        // move. An unconfigured position produces a null array, which move rejects with
        // InvalidParametersException; that is caught here, so the call returns without moving.
        triggerChangingEvent(position, getPositionStr(ReadMode.CACHED));
        double[] motor_positions = getConfigPosition(position);
        try
        {
            move(motor_positions, sync);
        }
        catch (InvalidParametersException ex)
        {
        }
    }

    public String getPositionStr(ReadMode mode) throws DeviceException, ThreadInterruptedException
    {
        // A device read refreshes all motor positions once and then compares against cached
        // values, so each named position is not read again from the hardware.
        if (mode == ReadMode.DEVICE)
        {
            getPositions(ReadMode.DEVICE);
            mode = ReadMode.CACHED;
        }
        
        // The first matching predefined position wins in array order, then the stored slot, and
        // UNKNOWN otherwise.
        if (mPredefinedPositions != null)
        {
            for (String pos : mPredefinedPositions)
            {
                if (isInPosition(pos, mode))
                {
                    return pos;
                }
            }
        }
        if (isInPosition(STORED_POSITION, mode))
        {
            return STORED_POSITION;
        }
        return UNKNOWN_POSITION;
    }

    public Enum getPosition(ReadMode mode) throws DeviceException, ThreadInterruptedException
    {
        // Maps the position string to the constant whose name equals it. Any failure, including no
        // enum class or no matching constant, yields null.
        try
        {
            String pos_str = getPositionStr(mode);
            if (mPredefinedPositionsEnumClass == null)
            {
                return null;
            }
            return Enum.valueOf(mPredefinedPositionsEnumClass, pos_str);
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    public boolean isInPosition(String pos, ReadMode mode) throws DeviceException, ThreadInterruptedException
    {
        // An unconfigured position or an invalid array counts as not in position instead of being
        // an error.
        double[] motor_positions = getConfigPosition(pos);
        if (motor_positions == null)
        {
            return false;
        }
        try
        {
            return isInPosition(motor_positions, mode);
        }
        catch (InvalidParametersException ex)
        {
            return false;
        }
    }

    public boolean isInPosition(Enum pos, ReadMode mode) throws DeviceException, ThreadInterruptedException
    {
        return isInPosition(pos.toString(), mode);
    }

    public String[] getPredefinedPositions()
    {
        return mPredefinedPositions;
    }

    public String[] getKnownPositions()
    {
        // Removes both the raw and the readable form of UNKNOWN from the predefined names.
        String[] ret = (String[]) DataTools.subtract(getPredefinedPositions(), new String[]
                {
                    UNKNOWN_POSITION, convertPositionEnumEntryToReadableString(UNKNOWN_POSITION)
                });
        return ret;
    }

    private String mLastPosition = "";
    final Object mPositionChangeLock = new Object();

    protected void verifyPredefinedPositionChange()
    {
        String position;
        // The lock makes reading and updating mLastPosition one step, so callbacks arriving on
        // several threads cannot both see the same old value and fire twice. Read failures leave
        // the result as UNKNOWN.
        synchronized (mPositionChangeLock)
        {
            position = UNKNOWN_POSITION;
            try
            {
                position = getPositionStr(ReadMode.CACHED);
            }
            catch (Exception e)
            {
            }

            if (!mLastPosition.equals(position))
            {
                triggerChangedEvent(position, mLastPosition);
                mLastPosition = position;
            }
        }
    }
    //************** Stored position **************
    public void storeCurrentPosition() throws DeviceException, ThreadInterruptedException
    {
        // Each motor's current device position is written under the readable STORED name and saved
        // immediately.
        String config_entry = convertPositionEnumEntryToReadableString(STORED_POSITION);
        Motor[] motors = getMotors();
        for (int i=0; i < motors.length; i++)
        {
            setConfigEntry(getConfigString(config_entry, i), motors[i].getPosition(ReadMode.DEVICE));
        }
        saveConfig();
    }

    public void restorePosition(boolean sync) throws ValueChangeException, DeviceException, ThreadInterruptedException
    {
        // Does nothing when no motor has a stored value; an invalid array is caught and likewise
        // ignored.
        double[] stored_position = getStoredPosition();
        if (stored_position != null)
        {
            try
            {
                move(stored_position, sync);
            }
            catch (InvalidParametersException ex)
            {
            }
        }
    }

    public void resetStoredPosition() throws DeviceException
    {
        // Removes the stored entry of every motor and saves, so hasStoredPosition becomes false.
        String config_entry = convertPositionEnumEntryToReadableString(STORED_POSITION);
        Motor[] motors = getMotors();
        for (int i=0; i < motors.length; i++)
        {
            removeConfigEntry(getConfigString(config_entry, i));
        }
        saveConfig();
    }

    public double[] getStoredPosition()
    {
        // Uses the same lookup as named positions, so the result is null unless at least one motor
        // has a non-NaN value.
        String config_entry = convertPositionEnumEntryToReadableString(STORED_POSITION);
        return getConfigPosition(config_entry);
    }

    public boolean hasStoredPosition()
    {
        // True as soon as any single motor has a stored non-NaN value.
        return getStoredPosition() != null;
    }
    
}
