/*
 * Exception naming the parameters that were rejected, with one or several names or none at all.
 */
package org.renveno;

import org.renveno.data.DataTools;

public class InvalidParametersException extends BaseException {

    public final String[] par_names;

    public InvalidParametersException() {
        super( MessageManager.getInvalidParametersExceptionMsg() );
        par_names = null;
    }

    public InvalidParametersException( String invalidParameter ) {
        // One name uses the singular message and goes into a one-element array, so par_names reads
        // the same for one or many.
        super( MessageManager.getInvalidParameterExceptionMsg() + ": " + invalidParameter );
        par_names = new String[]{ invalidParameter };
    }

    public InvalidParametersException( String[] invalidParameters ) {
        super( MessageManager.getInvalidParametersExceptionMsg() + ": " + DataTools.toString( invalidParameters ) );
        // The caller's array is stored as given, so later changes to it show through par_names.
        par_names = invalidParameters;
    }

}
