/*
 * Wraps Thread.sleep in two ways. sleep and sleepWaitLoop turn an interruption into
 * ThreadInterruptedException. sleepNoInterruptedException instead keeps sleeping for the remaining
 * time and sets the interrupt flag again only after the whole interval has passed.
 */
package org.renveno;

public class ThreadTools {
    /**
     * Milliseconds, since the value is passed straight to Thread.sleep.
     */
    public static final int WAIT_LOOP_INTERVAL = 5;

    public static void sleepWaitLoop() throws ThreadInterruptedException {
        sleep(WAIT_LOOP_INTERVAL);
    }

    public static void sleep(long milisseconds) throws ThreadInterruptedException {
        try {
            Thread.sleep(milisseconds);
        }
        catch (InterruptedException ex) {
            // Thread.sleep clears the interrupt flag before throwing, so after this exception the
            // thread no longer reads as interrupted.
            throw new ThreadInterruptedException();
        }
    }

    // Sleeps for the whole interval despite interruptions, restoring the interrupt flag afterwards.
    public static void sleepNoInterruptedException(long milisseconds) {
        long intervalMiliSeconds = milisseconds;
        long startTimeInMiliSeconds = System.currentTimeMillis();
        boolean interrupted = false;
        boolean running = true;
        while (running) {
            try {
                Thread.sleep(intervalMiliSeconds);
                running = false;
            }
            catch (InterruptedException ex) {
                interrupted = true;
                // Remaining time is measured against the original request: for 100 ms with an
                // interrupt 30 ms in, the next sleep is 70 ms.
                intervalMiliSeconds = milisseconds-(System.currentTimeMillis()-startTimeInMiliSeconds);
                // A late interrupt can leave zero or less, which ends the loop, since Thread.sleep
                // would reject a negative value.
                if (intervalMiliSeconds <= 0)
                    running = false;
            }
        };
        // The flag is restored only after the loop. If it were set inside, the next Thread.sleep
        // would throw at once and the loop would spin until the time ran out.
        if (interrupted)
            Thread.currentThread().interrupt();
    }
}
