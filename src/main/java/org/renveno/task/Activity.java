package org.renveno.task;

import java.util.Date;
import java.util.TimerTask;

import org.renveno.BaseException;

/**
 * Activity base class with self scheduling capabilities (see void schedule). See org.renveno.task.ActivityManager). An Activity pattern is a type of active object that does not implement a message processing interface (see org.renveno.task.ActiveObject).
 */
public abstract class Activity extends ActivityManager implements ActivityTask {

    /**
     * Timer scheduler
     */
    Timer mTimerScheduler = null;

    /**
     * Guards mTimerScheduler
     */
    private final Object mSchedulerLock = new Object();

    /**
     *
     * Starts the activity, in a separate thread unless sync is set.
     *
     * <p>
     * If previous activity is still running the method throws an exception
     *
     * @param task_name specify a name for this task (default is toString())
     * @param sync synchronous launch (returns when activity completes)
     * @throws org.renveno.BaseException
     */
    public void start(String task_name, boolean sync) throws BaseException {
        start(task_name, this, sync);
    }

    /**
     *
     * Starts the activity, in a separate thread unless sync is set. If previous activity is still running the method throws an exception
     *
     * @param sync synchronous launch (returns when activity completes)
     * @throws org.renveno.BaseException
     */
    public void start(boolean sync) throws BaseException {
        start(this, sync);
    }

    /**
     * Starts the activity asynchronously in a separate thread.
     *
     * <p>
     * If previous activity is still running the exception is stored as background exception
     */
    public void start() {
        start((String) null);
    }

    /**
     * Starts the activity asynchronously in a separate thread.
     *
     * <p>
     * If previous activity is still running the exception is stored as background exception
     *
     * @param task_name specify a name for this task (default is toString())
     */
    public void start(String task_name) {
        try {
            if (task_name == null) {
                start(this, false);
            } else {
                start(task_name, this, false);
            }
        } catch (BaseException ex) {
            // Asynchronous start never throws: a still-running activity is recorded instead, and
            // can be read with getBackgroundException().
            mBackgroundException = ex;
        }
    }

    /**
     *
     * Schedules an activity to run at a specified time
     *
     * @param time
     */
    public void schedule(Date time) {
        // A time already in the past is clamped to a delay of 0, so the activity runs at once.
        schedule(Math.max(0L, time.getTime() - System.currentTimeMillis()));
    }

    /**
     *
     * Schedules an activity to run at a specified time
     *
     * @param delay in milliseconds from now
     */
    public void schedule(long delay) {
        schedule(toString(), delay, 0);
    }

    /**
     *
     * Schedules an activity to run at a specified time
     *
     * @param task_name specify a name for this task (default is toString())
     * @param delay in milliseconds from now
     */
    public void schedule(String task_name, long delay) {
        schedule(task_name, delay, 0);
    }

    /**
     *
     * Schedules an activity to run at a specified time
     *
     * @param time
     * @param period period of repetition in milliseconds (0 or none means no repetition)
     */
    public void schedule(Date time, long period) {
        schedule(Math.max(0L, time.getTime() - System.currentTimeMillis()), period);
    }

    /**
     *
     * Schedules an activity to run at a specified time
     *
     * @param delay in milliseconds from now
     * @param period period of repetition in milliseconds (0 or none means no repetition)
     */
    public void schedule(long delay, long period) {
        schedule(toString(), delay, period);
    }

    /**
     *
     * Schedules an activity to run at a specified time
     *
     * @param task_name specify a name for this task (default is toString())
     * @param time
     * @param period period of repetition in milliseconds (0 or none means no repetition)
     */
    public void schedule(String task_name, Date time, long period) {
        schedule(task_name, Math.max(0L, time.getTime() - System.currentTimeMillis()), period);
    }

    /**
     *
     * Schedules an activity to run at a specified time
     *
     * @param task_name specify a name for this task (default is toString())
     * @param delay in milliseconds from now
     * @param period period of repetition in milliseconds (0 or none means no repetition)
     */
    public void schedule(String task_name, long delay, long period) {
        // Only one scheduler exists at a time. Rescheduling cancels the previous timer together
        // with its pending runs.
        final Timer scheduler = new Timer("Timer-Scheduler for Activity" + task_name, true);
        TimerTask task = new TimerTask() {

            @Override
            public void run() {
                // If the previous run is still going when the timer fires, this tick is skipped
                // and logged. A periodic schedule keeps running.
                if (isRunning()) {
                    log("Activity scheduler error: former activity still running");
                } else {
                    // This uses the non-throwing start, so a failure is stored as a background
                    // exception instead of escaping the timer thread.
                    Activity.this.start(task_name);
                    if (period <= 0) {
                        // A one-shot schedule discards its timer after firing, so
                        // isSchedulerRunning() turns false.
                        synchronized (mSchedulerLock) {
                            if (mTimerScheduler == scheduler) {
                                stopScheduler();
                            }
                        }
                    }
                }
            }
        };
        synchronized (mSchedulerLock) {
            stopScheduler();
            mTimerScheduler = scheduler;
            if (period > 0) {
                scheduler.schedule(task, delay, period);
            } else {
                scheduler.schedule(task, delay);
            }
        }
    }

    /**
     * Stops and dispose activity scheduler
     */
    public void stopScheduler() {
        synchronized (mSchedulerLock) {
            if (mTimerScheduler != null) {
                mTimerScheduler.cancel();
                mTimerScheduler = null;
            }
        }
    }

    /**
     * Invoked when an activity starts to execute (i.e. start it's run method)
     */
    @Override
    protected void onStartedExecution() {
    }

    /**
     * Invoked when an activity finishes to execute (i.e. ends it's run method)
     */
    @Override
    protected void onFinishedExecution() {
    }

    @Override
    public void dispose() {
        super.dispose();
        try {
            // Scheduler errors are ignored so that dispose always completes.
            stopScheduler();
        } catch (Exception ex) {
        }
    }

    /**
     *
     * Returns true if activity is scheduled (see schedule)
     */
    public boolean isSchedulerRunning() {
        // True from schedule() until a one-shot fires, stopScheduler() is called, or dispose runs.
        return (mTimerScheduler != null);
    }
}
