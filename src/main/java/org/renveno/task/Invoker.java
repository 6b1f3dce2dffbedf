package org.renveno.task;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

import org.renveno.ThreadTools;

/**
 * Tools to invoke a runnable task in a variaty of execution flavors (synchronous, asynchronous etc).
 */
public class Invoker {

    public enum Mode {
        sync, // synchronous in current thread
        async, // async in separate thread
        call_event_loop, // execute in event loop (Swing) and wait
        post_event_loop, // post in event loop
        enforce_event_loop, // sync if current thread is event loop otherwise call
        sync_if_event_loop, // sync if current thread is event loop otherwise post
        enforce_not_event_loop // if in event loop then start async thread otherwise sync
    }

    /**
     * Invoke
     *
     * @param task
     * @param mode
     * @param delay_ms timed task
     */
    public static void Invoke(final Runnable task, Mode mode, int delay_ms) {
        // With a delay, modes reduce to four launches: run on this thread, run on a new thread,
        // call into the event loop and wait, or post to it. Apart from running in place when
        // already on the event dispatch thread, the current-thread checks of the enforce modes
        // are not applied here.
        switch (mode) {
            case sync:
                launchTimedTask(task, delay_ms, true, false);
                break;
            case async:
            case enforce_not_event_loop:
                launchTimedTask(task, delay_ms, false, false);
                break;
            case call_event_loop:
            case enforce_event_loop:
            case sync_if_event_loop:
                launchTimedTask(task, delay_ms, true, true);
                break;
            case post_event_loop:
                launchTimedTask(task, delay_ms, false, true);
                break;
        }
    }

    /**
     * Launch a task
     *
     * @param task
     * @param mode
     */
    public static void Invoke(final Runnable task, Mode mode) {
        switch (mode) {
            case sync:
                task.run();
                break;
            case async:
                launchThread(task);
                break;
            case enforce_not_event_loop:
                // On the event dispatch thread the work moves to a new thread so the UI is not
                // blocked; elsewhere it runs in place.
                if (SwingUtilities.isEventDispatchThread()) {
                    launchThread(task);
                } else {
                    task.run();
                }
                break;
            case call_event_loop:
                try {
                    // Task exceptions are passed on to the caller, and an interrupt is kept on
                    // the calling thread.
                    SwingUtilities.invokeAndWait(task);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (InvocationTargetException e) {
                    throw new RuntimeException(e.getCause());
                }
                break;
            case enforce_event_loop:
                // On the event dispatch thread the task runs directly, because invokeAndWait
                // cannot be called from that thread.
                if (SwingUtilities.isEventDispatchThread()) {
                    task.run();
                } else {
                    try {
                        SwingUtilities.invokeAndWait(task);
                    } catch (Exception e) {
                    }
                }
                break;
            case sync_if_event_loop:
                if (SwingUtilities.isEventDispatchThread()) {
                    task.run();
                } else {
                    // Off the event dispatch thread the task is only queued, and this returns
                    // before it runs.
                    SwingUtilities.invokeLater(task);
                }
                break;
            case post_event_loop:
                SwingUtilities.invokeLater(task);
                break;
        }
    }

    /**
     *
     * launch
     */
    private static void launchThread(Runnable task) {
        // Daemon threads, so pending tasks never keep the JVM alive.
        Thread thread = new Thread(task, "Thread-Invoker:" + task.toString());
        thread.setDaemon(true);
        thread.start();
    }

    /**
     *
     * launch a timed task
     */
    private static void launchTimedTask(final Runnable task, final int milliseconds, final boolean sync, final boolean in_event_loop) {
        Runnable timed_task = new Runnable() {

            @Override
            public void run() {
                // A failure, including one during the delay, is passed on in synchronous mode and
                // dropped in a launched thread.
                try {
                    ThreadTools.sleep(milliseconds);
                    if (in_event_loop && !SwingUtilities.isEventDispatchThread()) {
                        try {
                            SwingUtilities.invokeAndWait(task);
                        } catch (InvocationTargetException e) {
                            throw new RuntimeException(e.getCause());
                        }
                    } else {
                        task.run();
                    }
                } catch (Exception ex) {
                    if (sync)
                        throw (ex instanceof RuntimeException) ? (RuntimeException) ex : new RuntimeException(ex);
                }
            }
        };

        // In synchronous mode the caller blocks for the delay plus the task's run time.
        if (sync) {
            timed_task.run();
        } else {
            Thread thread = new Thread(timed_task, "Thread-Invoker:" + task.toString());
            thread.setDaemon(true);
            thread.start();
        }
    }
}
