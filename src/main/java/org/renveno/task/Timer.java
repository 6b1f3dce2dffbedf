package org.renveno.task;

/**
 * The library timer, used where a task runs at intervals under 100 ms.
 */
public class Timer extends java.util.Timer {

    public Timer(String name, boolean daemon) {
        super(name, daemon);
    }
}
