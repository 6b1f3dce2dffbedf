/*
 * Abstract PID controller: a subclass supplies the measured value through getReadout and applies
 * the result through setOutput, while a Timer calls runPID once per sampling period after start.
 * Each sample forms the error, adds to the integral, takes the difference-based derivative,
 * weights them by the gains, clamps the result to the output range and sends it only if it clears
 * the deadband. setSetpoint, start and stop reset the integral and derivative history. A static
 * registry finds instances by name, and an optional chart plots every sample while it is visible.
 */
package org.renveno.ctrl;

import java.awt.Color;
import java.awt.Window;
import java.util.ArrayList;
import java.util.TimerTask;

import org.renveno.data.Loggable;
import org.renveno.gui.TimeChart;
import org.renveno.task.Timer;

/**
 * Periodically sampled PID controller for an arbitrary signal.
 */
public abstract class PID extends Loggable {

    /**
     * Registry searched by getByName; constructors add to it and dispose removes from it.
     */
    protected static final ArrayList<PID> instances = new ArrayList<PID>();
    /**
     * In seconds: the timer period is this times 1000 ms, and it scales both the integral and the
     * derivative.
     */
    protected double mSamplingTime = 1.0;
    protected double mKp = 1.0, mKi = 0, mKd = 0;
    /**
     * NaN means no setpoint; samples then reset the control variables and send nothing.
     */
    protected double mSetpoint = Double.NaN;
    protected double mReadout = Double.NaN;
    protected double mError = 0;
    protected double mIntegral = 0;
    protected double mDerivative = 0;
    /**
     * mDelta holds the raw weighted sum, and mOutput holds that sum after clamping and the
     * deadband.
     */
    protected double mDelta = Double.NaN;
    protected double mOutput = Double.NaN;
    protected double mDeadband = 0;
    /**
     * Infinite defaults mean no clamping until setOutputRange narrows them.
     */
    protected double mMinOutput = Double.NEGATIVE_INFINITY;
    protected double mMaxOutput = Double.POSITIVE_INFINITY;
    private Timer mTimer = null;
    private String mName;

    private static class PIDChart extends TimeChart {

        static final TimeChartGraph[] charts = new TimeChartGraph[]{
            new TimeChartGraph("Setpoint", Color.BLUE, 1),
            new TimeChartGraph("Readout", Color.CYAN, 1),
            new TimeChartGraph("Error", Color.BLACK, 2),
            new TimeChartGraph("Integral", Color.GRAY, 2),
            new TimeChartGraph("Derivative", Color.LIGHT_GRAY, 2),
            new TimeChartGraph("Delta", Color.ORANGE, 2),
            new TimeChartGraph("Output", Color.RED, 2)
        };

        PIDChart() {
            super(charts, "Setpoint / Readout", "Error / Output", 15 * 10000);
        }

        /**
         * The seven values must follow the order of the charts array.
         */
        public synchronized void add(double setpoint, double readout, double error, double integral, double derivative, double delta, double output) {
            add(new double[]{setpoint, readout, error, integral, derivative, delta, output});
        }
    }
    PIDChart mPIDChart = null;

    /**
     * Creates a PID; a null name defaults to the class name. An existing PID
     * with the same name is replaced in the instance list.
     */
    public PID(String name) {
        // A null name falls back to the simple class name and evicts nothing, so several unnamed
        // instances of one class can coexist.
        if (name == null) {
            name = getClass().getSimpleName();
        } else {
            PID pid = getByName(name);
            if (pid != null) {
                instances.remove(pid);
            }
        }
        instances.add(this);
        mName = name;
    }

    @Override
    public synchronized void dispose() {
        // A second call returns at once; failures while stopping or deregistering are ignored.
        if (isDisposed()) {
            return;
        }
        super.dispose();
        try {
            stop();
            instances.remove(this);
        } catch (Exception ex) {
        }
    }

    public final String getName() {
        return mName;
    }

    /**
     * Iterates over an array snapshot and returns the first match, or null.
     */
    public static PID getByName(String name) {
        for (PID pid : instances.toArray(new PID[0])) {
            if (pid.mName.equals(name)) {
                return pid;
            }
        }
        return null;
    }

    /**
     * A NaN argument leaves that parameter unchanged; configure(2, NaN, NaN, NaN), for example,
     * sets only Kp.
     */
    public synchronized void configure(double kp, double ki, double kd, double sampling_time) {
        if (!Double.isNaN(kp)) {
            mKp = kp;
        }
        if (!Double.isNaN(ki)) {
            mKi = ki;
        }
        if (!Double.isNaN(kd)) {
            mKd = kd;
        }
        if (!Double.isNaN(sampling_time)) {
            // While running, a new period replaces the timer: the first sample comes after the
            // shorter of the old and new periods, then one every new period. Going from 1.0 s to
            // 0.2 s gives 200 ms then 200 ms; going from 0.2 s to 1.0 s gives 200 ms then 1000 ms.
            if ((mTimer != null) && (mSamplingTime != sampling_time)) {
                mTimer.cancel();
                mTimer = new Timer("Timer-" + getName() + " sampling", true);
                startTimer((int) (Math.min(mSamplingTime, sampling_time) * 1000d), (int) (sampling_time * 1000d));
            }
            // Assigned only after rescheduling, because the rescheduling above reads the old
            // value.
            mSamplingTime = sampling_time;
        }
    }

    public synchronized void setOutputRange(double min, double max) {
        if (!Double.isNaN(min)) {
            mMinOutput = min;
        }
        if (!Double.isNaN(max)) {
            mMaxOutput = max;
        }
    }

    public synchronized void setDeadband(double value) {
        mDeadband = value;
    }

    public double getDeadband() {
        return mDeadband;
    }

    public boolean isStarted() {
        return mTimer != null;
    }

    public synchronized void start() {
        // The first sample comes after 10 ms. Calling start while running keeps the timer but
        // still resets the control variables.
        if (mTimer == null) {
            mTimer = new Timer("Timer-" + getName() + " sampling", true);

            startTimer(10, (int) (mSamplingTime * 1000d));
        }
        initControlVariables();
        if (mPIDChart != null) {
            mPIDChart.addTerminators();
        }
    }

    public synchronized void stop() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
            initControlVariables();
        }
    }

    /**
     * Creates one chart lazily and reuses it; the integral and derivative traces show only if
     * their gain is nonzero at the time of the call.
     */
    public synchronized void showChart(Window parent) {
        if (mPIDChart == null) {
            mPIDChart = new PIDChart();
        }
        mPIDChart.showDialog(parent, getName());
        mPIDChart.addTerminators();
        mPIDChart.setVisible("Derivative", mKd != 0);
        mPIDChart.setVisible("Integral", mKi != 0);
    }

    public synchronized void setSetpoint(double setpoint) {
        mSetpoint = setpoint;
        // Resets the history so an integral built up for the old setpoint doesn't carry over.
        initControlVariables();
    }

    /**
     * getOutput reports NaN after this until the next valid sample.
     */
    private void initControlVariables() {
        mError = 0;
        mIntegral = 0;
        mDerivative = 0;
        mDelta = Double.NaN;
        mOutput = Double.NaN;
    }

    /**
     * delay and interval are in ms, and mTimer must already be non-null.
     */
    private void startTimer(int delay, int interval) {
        mTimer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                runPID();
            }
        }, delay, interval);
    }

    private void runPID() {
        // Serialises samples with each other and with the synchronized setters and resets.
        synchronized (this) {
            try {
                // A throwing getReadout is logged and treated as a missing reading.
                mReadout = getReadout();
            } catch (Exception ex) {
                log(ex);
                mReadout = Double.NaN;
            }

            // With no setpoint or no reading, the history is reset and setOutput isn't called.
            if (Double.isNaN(mSetpoint)) {
                initControlVariables();
            } else if (Double.isNaN(mReadout)) {
                initControlVariables();
            } else {
                // With Kp 2, Ki 0.5, Kd 0, a 1 s period, setpoint 10 and readout 8 just after a
                // reset: error 2, integral 2, derivative 2 because the previous error is 0, and
                // delta 2*2+0.5*2 = 5.
                double error = mSetpoint - mReadout;
                // The integral uses the nominal period, not the measured time between ticks.
                mIntegral += error * mSamplingTime;       // I
                mDerivative = (error - mError) / mSamplingTime;   // D
                mError = error;
                mDelta = mKp * mError + mKi * mIntegral + mKd * mDerivative; // PID

                mOutput = mDelta;
                // With a maximum of 3, the 5 from the example becomes 3.
                mOutput = Math.min(mOutput, mMaxOutput); // clamp to output range
                mOutput = Math.max(mOutput, mMinOutput);
                // Below |deadband| nothing is sent and the output is recorded as 0; a deadband of
                // 0.5 blocks 0.3 but sends 3. setOutput failures are only logged.
                if (Math.abs(mOutput) >= Math.abs(getDeadband())) {
                    try {
                        setOutput(mOutput);
                    } catch (Exception ex) {
                        log(ex);
                    }
                } else {
                    mOutput = 0;
                }
            }
            // The chart is fed only while the controller is started and the chart dialog is
            // showing.
            if (isStarted() && (mPIDChart != null)) {
                if (mPIDChart.isShowing()) {
                    mPIDChart.add(mSetpoint, mReadout, mError, mIntegral, mDerivative, mDelta, mOutput);
                }
            }
        }
    }

    public double getOutput() {
        return mOutput;
    }

    public double getSetpoint() {
        return mSetpoint;
    }

    /**
     * The last readout, or NaN if the last read failed.
     */
    public double getValue() {
        return mReadout;
    }
    // abstracts defining the controlled variable ---------------------------------

    protected abstract double getReadout();

    /**
     * runPID calls both abstracts while holding this PID's lock.
     */
    protected abstract void setOutput(double output);
}
