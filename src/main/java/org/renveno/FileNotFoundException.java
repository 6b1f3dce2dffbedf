/*
 * Exception for a missing file, its message joining a shared prefix and, when known, the file
 * name.
 */
package org.renveno;

public class FileNotFoundException extends BaseException {

    public final String file_name;

    public FileNotFoundException( String cannotFindFile ) {
        super( MessageManager.getFileNotFoundExceptionMsg() + ": " + cannotFindFile );
        file_name = cannotFindFile;
    }

    public FileNotFoundException( final Exception cannotFindFile ) {
        super( MessageManager.getFileNotFoundExceptionMsg(), cannotFindFile );
        // Wrapping another exception gives no name, so file_name stays null.
        file_name = null;
    }

}
