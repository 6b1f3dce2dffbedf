/*
 * Exception for an unsupported type; it keeps the type object, and the message adds the type, plus
 * any details after a dash.
 */
package org.renveno;

public class UnsupportedTypeException extends BaseException{
    public final Object type;

    public UnsupportedTypeException(Object type) {
        super(MessageManager.getUnsupportedTypeExceptionMsg() + ": " + type);
        this.type = type;
    }

    public UnsupportedTypeException(Object type, String details) {
        super(MessageManager.getUnsupportedTypeExceptionMsg() + ": " + type + " - " + details);
        this.type = type;
    }
    
}
