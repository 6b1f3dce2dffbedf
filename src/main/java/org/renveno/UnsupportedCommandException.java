/*
 * Exception for a command that is not supported; it optionally carries the command name and
 * appends it to the message.
 */
package org.renveno;

public class UnsupportedCommandException extends BaseException{
    public final String name;
    
    public UnsupportedCommandException(){
        super(MessageManager.getNotSupportedExceptionMsg());
        this.name = null;
    }
    
    public UnsupportedCommandException(String name){
        super(MessageManager.getNotSupportedExceptionMsg() + ": " + name);
        this.name = name;
    }
}
