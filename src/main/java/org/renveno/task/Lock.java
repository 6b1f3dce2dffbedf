package org.renveno.task;

import org.renveno.BaseException;
import org.renveno.MessageManager;
import org.renveno.ThreadInterruptedException;

/**
 * Semaphore implementation.
 */
public class Lock {

    /**
     * Exception
     */
    public static class LockException extends BaseException {

        public LockException() {
            super(MessageManager.getLockSameThreadExceptionMsg());
        }
    }
    /**
     * Is free flag
     */
    private boolean free = true;
    /**
     * Semafore object
     */
    private final Object semafore = new Object();
    /**
     * The thread that helds the lock
     */
    Thread holder_thread = null;

    /**
     * Constructor
     */
    public Lock() {
    }

    /**
     * Acquire the lock, waiting until it is free
     *
     * @throws LockException if the current thread already holds the lock
     * @throws ThreadInterruptedException
     */
    public synchronized void get() throws LockException, ThreadInterruptedException {
        try {
            // The lock is not reentrant: a second get() by the holder throws instead of waiting on
            // itself forever.
            if (!free && (holder_thread == Thread.currentThread())) {
                throw new LockException();
            }
            while (!free) {
                // wait() releases the monitor. The loop re-checks the flag after every wakeup.
                wait();
            }
            free = false;
            holder_thread = Thread.currentThread();
        } catch (InterruptedException ex) {
            // An interrupt is converted to the library's own exception type.
            throw new ThreadInterruptedException();
        }
    }

    /**
     * Get lock availability - instantaneous
     *
     * @return true if lock was acquired
     */
    public synchronized boolean getIfFree() {
        // Both methods are synchronized, so the check and the acquire are atomic. get() does not
        // wait here because the lock is free.
        if (isFree()) {
            try {
                get();
                return true;
            } catch (Exception ex) {
                return false;
            }
        }
        return false;
    }

    /**
     * Release the lock
     */
    public synchronized void release() {
        free = true;
        // Waking one waiter is enough, since only one can take the lock.
        notify();
    }

    /**
     * Wait until is realeased
     *
     * @throws LockException
     * @throws ThreadInterruptedException
     */
    public synchronized void waitFree() throws LockException, ThreadInterruptedException {
        get();
        // Acquiring and then releasing at once means the lock was free at some point; it may be
        // taken again immediately afterwards.
        release();
    }

    /**
     * Test free state
     *
     * @return true if free
     */
    public synchronized boolean isFree() {
        return free;
    }

    /**
     * Test locked state
     *
     * @return true if locked
     */
    public boolean isLocked() {
        // Not synchronized itself, but isFree() is.
        return !isFree();
    }
}
