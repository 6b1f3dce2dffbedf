/*
 * Exception for a class that could not be instantiated, with a message joining a shared prefix and
 * the class name.
 */
package org.renveno;

public class InstantiationException extends BaseException {

    public final String class_name;

    public InstantiationException( String cannotInstantiate ) {
        super( MessageManager.getInstantiationExceptionMsg() + ": " + cannotInstantiate );
        class_name = cannotInstantiate;
    }

    /**
     * The name is kept in both overloads; this one also records the loading failure as cause.
     */
    public InstantiationException( String cannotInstantiate, final Exception cannotLoad ) {
        super( MessageManager.getInstantiationExceptionMsg() + ": " + cannotInstantiate, cannotLoad );
        class_name = cannotInstantiate;
    }

}
