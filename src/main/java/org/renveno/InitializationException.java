/*
 * Exception for a failed initialization, with a message made of a shared prefix, a space and the
 * description.
 */
package org.renveno;

public class InitializationException extends BaseException {

    /**
     * Keeps the description as given; an Object argument is turned into text by string
     * concatenation.
     */
    public final Object object;

    public InitializationException( Object desc ) {
        super( MessageManager.getInitializingExceptionMsg() + " " + desc );
        object = desc;
    }

    public InitializationException( Object desc, Exception ex ) {
        super( MessageManager.getInitializingExceptionMsg() + " " + desc, ex );
        object = desc;
    }

    /**
     * String arguments pick these overloads at compile time, yet they build the same message as
     * the Object ones.
     */
    public InitializationException( String desc ) {
        super( MessageManager.getInitializingExceptionMsg() + " " + desc );
        object = desc;
    }

    public InitializationException( String desc, Exception ex ) {
        super( MessageManager.getInitializingExceptionMsg() + " " + desc, ex );
        object = desc;
    }

}
