/*
 * Wraps a throwable from outside this code, joining a shared prefix with the cause's own message.
 */
package org.renveno;

public class ExternalException extends BaseException {

    public ExternalException( Throwable cause ) {
        super( MessageManager.getExternalExceptionMsg() + ": " + cause.getMessage(), cause );
    }

    public ExternalException( String desc, Throwable cause ) {
        super( desc, cause );
    }

    public String getCauseDetails() {
        return getCause().toString();
    }

}
