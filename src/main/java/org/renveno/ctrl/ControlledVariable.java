/*
 * Runs a closed-loop controller that holds a readable process variable at a setpoint by adjusting
 * a writable manipulated variable. The inner PID reads the process variable through
 * getProcessVariableReadout and hands each output to setOutput. setOutput treats that output as an
 * increment to the current manipulated value, clamps the result to the configured limits and
 * records whether it clipped. doInitialize loads the persisted config entries into the PID and the
 * limits, moves the manipulated variable to its standby value and sets the state to STOPPED. start
 * and stop then switch the PID on or off, and stop also returns the output to standby.
 */
package org.renveno.ctrl;

import org.renveno.BaseException;
import org.renveno.ThreadInterruptedException;

/**
 * An analog variable whose value is controlled by another line (the mManipulatedVariable). The value
 * of the manipulated variable is changed until the CV reaches the setpoint.
 *
 * The class is not bound to a specific physical implementation.
 */
public class ControlledVariable extends Device {

    private final String mName;
    private final ReadWritable mManipulatedVariable; // this is writable, we control it
    private final Readable mProcessVariable;
    /**
     * NaN marks each of these three values as unset; mManipulatedValue is cached only while the
     * controller is started.
     */
    double mSetpoint = Double.NaN;
    double mOutput = Double.NaN;
    double mManipulatedValue = Double.NaN;
    ControlledVariablePID mPID;
    /**
     * While a limit is NaN, every comparison against it is false, so setOutput neither clamps on
     * that side nor sets the saturation flag.
     */
    private double mMinMV = Double.NaN;
    private double mMaxMV = Double.NaN;
    private double mStandbyMV = Double.NaN;
    private boolean mSaturated = false;
    public final static String CFG_PID_P = "PID Proportional";
    public final static String CFG_PID_I = "PID Integral";
    public final static String CFG_PID_D = "PID Derivative";
    public final static String CFG_PID_SAMPLING = "PID Sampling";
    public final static String CFG_PID_MAX_OUTPUT = "PID Max Output";
    public final static String CFG_PID_MIN_OUTPUT = "PID Min Output";
    public final static String CFG_MV_MAX_VALUE = "MV Max Value";
    public final static String CFG_MV_MIN_VALUE = "MV Min Value";
    public final static String CFG_MV_STANDBY_VALUE = "MV Standby Value";
    public final static String CFG_DEADBAND = "Deadband";
    public final static String CFG_SETPOINT_TOLERANCE = "Setpoint Tolerance";

    /**
     * Create a new ControlledVariable
     *
     * @param name the device name
     * @param manipulated_variable the variable used to control the ControlledVariable (analog output or power supply)
     * @param process_variable the registered process variable (analog input, encoder)
     *
     */
    public ControlledVariable(String name, ReadWritable manipulated_variable, Readable process_variable) {
        this(name, null, manipulated_variable, process_variable);
    }

    public ControlledVariable(String name, Device parent, ReadWritable manipulated_variable, Readable process_variable) {
        super(name, parent);

        mName = name;
        mManipulatedVariable = manipulated_variable;
        mProcessVariable = process_variable;

        // Must come after mName is assigned, because the PID constructor passes mName to its
        // superclass.
        mPID = new ControlledVariablePID();

        // required to save parameters
        setConfigPersisted(true);
    }

    @Override
    public void resetConfig() {
        // In these defaults a plain proportional gain of 1 with no integral or derivative term.
        // The NaN MV limits mean no clamping, and a NaN standby value means nothing is written at
        // initialize or stop.
        super.clearConfig();
        setConfigEntry(CFG_PID_P, 1.0d);
        setConfigEntry(CFG_PID_I, 0.0d);
        setConfigEntry(CFG_PID_D, 0.0d);
        setConfigEntry(CFG_PID_SAMPLING, 1.0);
        setConfigEntry(CFG_PID_MAX_OUTPUT, Double.NaN);
        setConfigEntry(CFG_PID_MIN_OUTPUT, Double.NaN);
        setConfigEntry(CFG_MV_MAX_VALUE, Double.NaN);
        setConfigEntry(CFG_MV_MIN_VALUE, Double.NaN);
        setConfigEntry(CFG_MV_STANDBY_VALUE, Double.NaN);
        setConfigEntry(CFG_SETPOINT_TOLERANCE, 1.0d);
        setConfigEntry(CFG_DEADBAND, 0.0d);
    }

    @Override
    protected void doInitialize() throws DeviceInitializationException, ThreadInterruptedException {
        super.doInitialize();

        // The PID is stopped before it is reconfigured, and it stays stopped until start is
        // called.
        mPID.stop();
        // These casts expect every config entry to be stored as a Double; any other type throws
        // ClassCastException.
        double p = (Double) getConfigEntry(CFG_PID_P);
        double i = (Double) getConfigEntry(CFG_PID_I);
        double d = (Double) getConfigEntry(CFG_PID_D);
        double sampling = (Double) getConfigEntry(CFG_PID_SAMPLING);
        mPID.configure(p, i, d, sampling);

        double min_output = (Double) getConfigEntry(CFG_PID_MIN_OUTPUT);
        double max_output = (Double) getConfigEntry(CFG_PID_MAX_OUTPUT);
        mPID.setOutputRange(min_output, max_output);

        double deadband = (Double) getConfigEntry(CFG_DEADBAND);
        mPID.setDeadband(deadband);

        mMinMV = (Double) getConfigEntry(CFG_MV_MIN_VALUE);
        mMaxMV = (Double) getConfigEntry(CFG_MV_MAX_VALUE);
        mStandbyMV = (Double) getConfigEntry(CFG_MV_STANDBY_VALUE);
        if (!Double.isNaN(mStandbyMV)) {
            setManipulatedValue(mStandbyMV);
        }

        setState(org.renveno.ctrl.State.STOPPED);
    }

    @Override
    public boolean isBusy() throws DeviceException, ThreadInterruptedException {
        // reachedSetpoint returns true while the readout is still outside the tolerance, so the
        // device reports busy until the process variable settles.
        return reachedSetpoint();
    }

    /**
     * Check the process variable against the setpoint.
     *
     * @return true if the controller is started, a setpoint is defined and the process variable
     * is still outside the setpoint tolerance, false otherwise.
     *
     */
    public boolean reachedSetpoint() throws DeviceException, ThreadInterruptedException {
        if (getState() != org.renveno.ctrl.State.STARTED) {
            return false;
        }

        if (Double.isNaN(mSetpoint)) {
            return false;
        }

        double readout = Double.NaN;
        try {
            readout = mProcessVariable.getValue(ReadMode.DEVICE);
        } catch (ThreadInterruptedException ex) {
            throw ex;
        } catch (BaseException ex) {
            // Interrupts pass through unchanged; any other read error is wrapped so callers only
            // see device exceptions.
            throw new CommunicationFailureException(ex);
        }

        double tolerance = getTolerance();
        // With setpoint 50 and tolerance 1, a readout of 51.5 gives true and a readout of 50.8
        // gives false.
        return Math.abs(readout - mSetpoint) > tolerance;
    }

    /**
     * Get the setpoint tolerance for the setpoint reached condition, see {@link
     * #reachedSetpoint() }.
     */
    protected double getTolerance() {
        double tolerance = (Double) getConfigEntry(CFG_SETPOINT_TOLERANCE);
        return tolerance;
    }

    /**
     * Get the deadband.
     */
    protected double getDeadband() {
        double deadband = (Double) getConfigEntry(CFG_DEADBAND);
        return deadband;
    }

    /**
     * Set the value of the setpoint.
     *
     * @param value
     */
    public void setSetpoint(double value) {
        // The setpoint is kept here as well, because reachedSetpoint compares the readout against
        // it.
        mPID.setSetpoint(value);
        mSetpoint = value;
    }

    public double getSetpoint() {
        return mSetpoint;
    }

    public double getOutput() {
        return mOutput;
    }

    protected void setManipulatedValue(double value) {
        try {
            mManipulatedVariable.setValue(value);
            // The cache is updated only after a successful write; after a failure NaN forces the
            // next read to go to the device.
            mManipulatedValue = value;
        } catch (BaseException ex) {
            mManipulatedValue = Double.NaN;
            log(ex);
        }
    }

    public double getManipulatedVariableValue() {
        // Outside the STARTED state the cache is discarded, so every call reads the device.
        if (getState() != org.renveno.ctrl.State.STARTED) {
            mManipulatedValue = Double.NaN;
        }
        if (Double.isNaN(mManipulatedValue)) {
            try {
                mManipulatedValue = mManipulatedVariable.getValue(ReadMode.DEVICE);
            } catch (BaseException ex) {
                mManipulatedValue = Double.NaN;
                log(ex);
            }
        }
        return mManipulatedValue;
    }

    protected void setOutput(double value) {
        mOutput = value;
        double current_mv = getManipulatedVariableValue();
        // If the current value or the PID output is NaN, nothing is written to the manipulated
        // variable.
        if (!Double.isNaN(current_mv) && !Double.isNaN(mOutput)) {
            // Example: current 10, output 2.5 and max 12 give 12.5, which is clamped to 12 and
            // flags saturation.
            double new_mv = current_mv + mOutput;
            if (new_mv > mMaxMV) {
                new_mv = mMaxMV;
                mSaturated = true;
            } else if (new_mv < mMinMV) {
                new_mv = mMinMV;
                mSaturated = true;
            } else {
                mSaturated = false;
            }
            setManipulatedValue(new_mv);
        }
    }

    /**
     * Get the current value of the process variable.
     *
     */
    public double getProcessVariableReadout() {
        return getProcessVariableReadout(ReadMode.DEVICE);
    }

    protected double getProcessVariableReadout(ReadMode mode) {
        double readout = Double.NaN;
        try {
            readout = mProcessVariable.getValue(mode);
            // A successful read marks the device online; an UnavailableCacheException leaves the
            // online state alone and returns NaN; any other error marks it offline and also
            // returns NaN.
            setOnline(true);
        } catch (UnavailableCacheException ex) {
            // do nothing
        } catch (BaseException ex) {
            setOnline(false);
            log(ex);
        }
        return readout;
    }

    /**
     * @see Readable#getValue()
     */
    @Override
    public double getValue(ReadMode mode) throws BaseException {
        assertOnline();
        return getProcessVariableReadout(mode);
    }

    /**
     * true if the controller has reached the minMV or maxMV hard limits.
     *
     * @return
     */
    public boolean isSaturated() {
        return mSaturated;
    }

    public void start() {
        // Clearing the cache makes the first PID step read the real manipulated value from the
        // device.
        mManipulatedValue = Double.NaN;
        mPID.start();
        setState(org.renveno.ctrl.State.STARTED);
    }

    public void stop() {
        mPID.stop();
        mOutput = Double.NaN;
        mSaturated = false;
        if (!Double.isNaN(mStandbyMV)) {
            setManipulatedValue(mStandbyMV);
        }
        setState(org.renveno.ctrl.State.STOPPED);
    }

    @Override
    public void dispose() {
        // The PID is disposed first so that it stops driving the output before the device itself
        // is disposed.
        mPID.dispose();
        super.dispose();
    }

    /**
     * Internal PID reading the process variable and driving the manipulated variable.
     */
    private class ControlledVariablePID extends PID {

        public ControlledVariablePID() {
            super(mName);
            // These default gains are replaced from the config entries in doInitialize.
            configure(1.0d, 0.0d, 0, 1.0d);
        }

        @Override
        protected double getReadout() {
            // Read errors come back as NaN instead of being thrown, so the PID never sees an
            // exception, and setOutput then skips the write.
            double readout = getProcessVariableReadout(ReadMode.DEVICE);
            return readout;

        }

        @Override
        protected void setOutput(double output) {
            ControlledVariable.this.setOutput(output);
        }
    }
}
