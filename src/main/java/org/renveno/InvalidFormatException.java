/*
 * Exception for badly formed input, with an optional description of the bad parts and an optional
 * cause.
 */
package org.renveno;

public class InvalidFormatException extends BaseException {

    public final String desc;

    public InvalidFormatException() {
        super( MessageManager.getInvalidFormatExceptionMsg() );
        desc = null;
    }

    public InvalidFormatException( final Throwable ex ) {
        super( MessageManager.getInvalidFormatExceptionMsg(), ex );
        desc = null;
    }

    /**
     * With a description, the message takes the invalid-parameters prefix rather than the
     * invalid-format one, and desc keeps the text.
     */
    public InvalidFormatException( String invalidParameters ) {
        super( MessageManager.getInvalidParametersExceptionMsg() + ": " + invalidParameters );
        desc = invalidParameters;
    }

    public InvalidFormatException( String invalidParameters, final Throwable ex ) {
        super( MessageManager.getInvalidParametersExceptionMsg() + ": " + invalidParameters, ex );
        desc = invalidParameters;
    }

}
