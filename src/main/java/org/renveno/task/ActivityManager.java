package org.renveno.task;

import org.renveno.BaseException;
import org.renveno.ExternalException;
import org.renveno.MessageManager;
import org.renveno.ThreadTools;
import org.renveno.data.Loggable;

/**
 * Allows to manage the launch and execution of an activity. An activity is any class that implements an interface called "ActivityTask".
 *
 * <p>
 * Any activity can be launched synchronously or asynchronously (see the start method). An asynchronous launch means: launch implementation inside a separate thread.
 */
public class ActivityManager extends Loggable {

    /**
     * These are volatile because other threads poll them (isRunning, wait, checkResult) while the
     * activity thread writes them.
     */
    volatile boolean mRunning = false;
    volatile boolean mInterrupted = false;
    private ActivityTask mTask = null;
    volatile String mTaskName = "";
    volatile BaseException mBackgroundException;
    volatile Object mResult = null;

    /**
     * Activity capable of receiving ActivityListener
     *
     */
    public interface ActivityListener {

        /**
         *
         * Invoked when an activity starts to execute (i.e. start it's run method)
         *
         * @param task activity
         */
        void onActivityStarted(ActivityTask task);

        /**
         *
         * Invoked when an activity finishes to execute (i.e. ends it's run method)
         *
         * @param task activity
         * @param result execution result
         * @param exception or null if no error
         */
        void onActivityFinished(ActivityTask task, Object result, BaseException exception);
    }

    ActivityListener mListener = null;

    /**
     * ActivityListener
     *
     * @return listener
     */
    public ActivityListener getListener() {
        return mListener;
    }

    /**
     * ActivityListener
     *
     * @param listener
     */
    public void setListener(ActivityListener listener) {
        mListener = listener;
    }

    /**
     * Activity exception
     */
    public class ActivityException extends BaseException {

        private ActivityException(String string) {
            super(string);
        }
    }

    /**
     * Activity timeout exception (waiting for the activity to complete)
     */
    public class ActivityTimeoutException extends BaseException {

        private ActivityTimeoutException() {
            super(MessageManager.getActivityTimeoutExceptionMsg());
        }
    }

    /**
     * Activity still running exception (trying to start another has been started)
     */
    public class ActivityStillRunningException extends BaseException {

        private ActivityStillRunningException() {
            super(MessageManager.getActivityStillRunningExceptionMsg());
        }
    }

    /**
     * Invoked when an activity starts to execute (i.e. start it's run method)
     *
     */
    protected void onStartedExecution() {
        // The self check keeps the hook from forwarding to itself when this object is its own
        // task.
        if (mTask instanceof Activity) {
            if (mTask != this) {
                ((Activity) mTask).onStartedExecution();
            }
        }
    }

    /**
     * onFinishedExecution
     */
    protected void onFinishedExecution() {
        if (mTask instanceof Activity) {
            if (mTask != this) {
                ((Activity) mTask).onFinishedExecution();
            }
        }
    }

    /**
     * Body
     *
     * @param task
     */
    private void runTask(ActivityTask task) {
        mRunning = true;
        try {
            onStartedExecution();
            if (mListener != null) {
                mListener.onActivityStarted(task);
            }
            // Task exceptions never propagate from here. Callers see them through checkResult(),
            // wait() or the listener.
            Object ret = task.run();
            mResult = ret;
        } catch (BaseException ex) {
            mBackgroundException = ex;
        } catch (Exception ex) {
            // Non-BaseException failures are wrapped, so callers handle a single exception type.
            mBackgroundException = new ExternalException(ex);
        } finally {
            // Done in finally so that a failed task also clears the running flag and records its
            // end time. Both happen before the finished hooks, so listeners see isRunning() false.
            mRunning = false;
            mEndTime = System.currentTimeMillis();
        }
        onFinishedExecution();
        if (mListener != null) {
            // The result is null when the task failed, because start resets it and it is only set
            // on success.
            mListener.onActivityFinished(task, mResult, mBackgroundException);
        }
    }

    /**
     * Create the separate thread
     */
    class ActivityThread extends Thread {

        ActivityTask mTask;

        public ActivityThread(ActivityTask task) {
            super();
            mTask = task;
            // The thread name reads mTaskName, which start assigns before constructing this
            // thread.
            setName("Thread-Activity " + getTaskName());
            // The daemon flag is copied when the thread is created; a later setDaemon affects only
            // future starts.
            setDaemon(ActivityManager.this.isDaemon());
        }

        @Override
        public void run() {
            runTask(mTask);
        }

        /**
         * Exit thread
         */
        public void exit() {
            // This only interrupts. The task stops only if it reacts to interrupts or polls
            // requestedStop().
            interrupt();
        }
    }

    /**
     * Returns the exception that interrupted the current running task (if any) or null
     *
     * @return exception
     */
    public BaseException getBackgroundException() {
        return mBackgroundException;
    }

    /**
     * Returns true if object is executing the task
     *
     * @return running flag
     */
    public boolean isRunning() {
        return mRunning;
    }

    /**
     * Asserts that object is not executing a task
     *
     * @throws ActivityStillRunningException
     */
    public void assertNotRunning() throws ActivityStillRunningException {
        if (isRunning()) {
            throw new ActivityStillRunningException();
        }
    }

    /**
     * Returns the result of activity (null if terminated with exception)
     *
     * @return result
     */
    public Object getResult() {
        return mResult;
    }

    /**
     * Throws after checking if the one is still running or an error occurred
     *
     * @return result
     * @throws org.renveno.BaseException
     */
    public Object checkResult() throws BaseException {
        // Throws ActivityStillRunningException while running, then any stored exception; otherwise
        // returns the result, which may be null.
        assertNotRunning();
        if (mBackgroundException != null) {
            throw mBackgroundException;
        } else {
            return mResult;
        }
    }

    /**
     * Wait until activity return (or terminates with exception)
     *
     * @param timeout_ms approx timeout or 0 for no timeout
     * @throws org.renveno.BaseException
     */
    public void wait(int timeout_ms) throws BaseException {
        // This polls instead of blocking, so no monitor is needed. An int argument selects this
        // overload; a long argument selects Object.wait(long), which requires holding the monitor.
        // A timeout of 0 or less waits without limit.
        long init = System.currentTimeMillis();
        while (true) {
            if (!isRunning()) {
                if (mBackgroundException != null) {
                    // A finished activity with a stored exception throws it again on every call.
                    throw mBackgroundException;
                } else {
                    break;
                }
            } else {
                // For example, with 1000 this throws on the first check taken more than 1000 ms
                // after the call while still running.
                if (timeout_ms > 0 && (System.currentTimeMillis() - init) > timeout_ms) {
                    throw new ActivityTimeoutException();
                }
            }
            ThreadTools.sleepWaitLoop();
        }
    }

    /**
     *
     * times
     */
    private long mStartTime = -1, mEndTime = -1;

    /**
     * getExecutionTimeMilliseconds
     *
     * @return time in ms (0 if not yet run, elapsed time if still running)
     */
    public long getExecutionTime() {
        if (mStartTime < 0) {
            return 0;
        }
        // The test is > 0 because -1 marks an unfinished run. For example, start 1000 and end 1500
        // gives 500; while running, the elapsed time so far is returned.
        if (mEndTime > 0) {
            return mEndTime - mStartTime;
        } else {
            return System.currentTimeMillis() - mStartTime;
        }
    }

    /**
     * getStartTime
     *
     * @return start time in ms
     */
    public long getStartTime() {
        return mStartTime;
    }

    /**
     * getEndTime
     *
     * @return end time of execution in ms
     */
    public long getEndTime() {
        return mEndTime;
    }

    ActivityThread mThread = null;
    private boolean mDaemon = true;

    /**
     *
     * set daemon
     *
     * @param value
     */
    public void setDaemon(boolean value) {
        mDaemon = value;
    }

    /**
     *
     * set daemon
     *
     * @return daemon
     */
    public boolean isDaemon() {
        return mDaemon;
    }

    /**
     * Starts the activity in a separate thread.
     *
     * @param sync synchronous launch (returns when activity completes)
     * @param task who does the action (implementation specific, up to the subclasser)
     * @throws org.renveno.BaseException
     */
    public synchronized void start(ActivityTask task, boolean sync) throws BaseException {
        start(task.toString(), task, sync);
    }

    /**
     * Starts the activity in a separate thread.
     *
     * <p>
     * If previous activity is still running the method throws an exception
     *
     * @param task_name specify a name for this task (default is toString())
     * @param task who does the action (implementation specific, up to the subclasser)
     * @param sync synchronous launch (returns when activity completes)
     * @throws org.renveno.BaseException
     */
    public synchronized void start(String task_name, ActivityTask task, boolean sync) throws BaseException {
        // start is synchronized and sets mRunning before returning, so two concurrent starts
        // cannot both pass this check. A synchronous run holds the monitor for its whole duration,
        // so other starts block rather than throw.
        assertNotRunning();
        mResult = null;
        mBackgroundException = null;
        // Set before the thread launches, so isRunning() is already true when start returns and
        // wait() does not return early.
        mRunning = true;
        mInterrupted = false;
        // Resetting the end time makes getExecutionTime report elapsed time until the run
        // finishes.
        mEndTime = -1;
        mStartTime = System.currentTimeMillis();
        mTaskName = task_name;
        mTask = task;
        if (sync) {
            mThread = null;
            runTask(mTask);
        } else {
            // mThread is kept after the run ends, so isAsynchronousStarted() describes the last
            // launch.
            mThread = new ActivityThread(mTask);
            mThread.start();
        }
    }

    /**
     * Returns true if current/last task has been started asynchronously (see start method).
     *
     * @return flag
     */
    public boolean isAsynchronousStarted() {
        return mThread != null;
    }

    /**
     * Stops the thread (use with caution as it interrupts the activity execution while in action) and sets the stop request flag (see requestedStop).
     */
    public void stop() {
        // Only the first stop interrupts. Later calls do nothing until the next start clears
        // mInterrupted.
        if (!mInterrupted) {
            try {
                if ((mThread != null) && isRunning()) {
                    mThread.exit();
                }
            } catch (Exception ex) {
            }
            // The flag is set even when nothing is running, so requestedStop() still reports true.
            mInterrupted = true;
        }
    }

    /**
     * Returns true if activity has been requested to interrupt its job (terminate). This flag is set when method stop is called. Activities can be programmed to repeatedly check this flag and interrupt.
     *
     * @return flag
     */
    public boolean requestedStop() {
        return mInterrupted;
    }

    /**
     * Returns the name of current task or empty if none
     *
     * @return task
     */
    public String getTaskName() {
        return mTaskName;
    }

    /**
     * Returns the activity
     *
     * @return task
     */
    public ActivityTask getTask() {
        return mTask;
    }

    @Override
    public void dispose() {
        try {
            // The task is stopped before the base dispose runs. Errors are ignored so disposal
            // always completes.
            stop();
        } catch (Exception ex) {
        }
        super.dispose();
    }
}
