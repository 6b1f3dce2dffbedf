/*
 * Exception for an unsupported format; it keeps the offending object and appends its string form
 * to the message.
 */
package org.renveno;

public class UnsupportedFormatException extends BaseException{
    public final Object object;

    public UnsupportedFormatException(Object object) {
        super( MessageManager.getUnsupportedFormatExceptionMsg() + ": " + object);
        this.object = object;
    }
   
}
