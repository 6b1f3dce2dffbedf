/*
 * Exception carrying the localized thread-interruption text, read from MessageManager when
 * constructed; ThreadTools throws it when a sleep is interrupted.
 */
package org.renveno;

public class ThreadInterruptedException extends BaseException {
    public ThreadInterruptedException() {
        super(MessageManager.getThreadInterruptedExceptionMsg());
    }
}
