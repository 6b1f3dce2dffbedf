/*
 * Exception for a class that cannot be found, its message joining a shared prefix and, when known,
 * the class name.
 */
package org.renveno;

public class ClassNotFoundException extends BaseException {

    public final String class_name;

    public ClassNotFoundException( String cannotFindClass ) {
        super( MessageManager.getClassNotFoundExceptionMsg() + ": " + cannotFindClass );
        class_name = cannotFindClass;
    }

    public ClassNotFoundException( final Exception cannotFindClass ) {
        super( MessageManager.getClassNotFoundExceptionMsg(), cannotFindClass );
        // No name is known when only wrapping another exception.
        class_name = null;
    }

}
