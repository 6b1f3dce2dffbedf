/*
 * Exception whose message is the localized timeout text, read from MessageManager at construction.
 */
package org.renveno;

public class TimeoutException extends BaseException {
    public TimeoutException() {
        super(MessageManager.getTimeoutExceptionMsg());
    }
}
