/*
 * Mirrors a source directory tree into a destination directory so that the destination ends up
 * holding the same files. The constructor checks both paths, stores their canonical forms and
 * creates the destination when needed. It refuses a destination that is the source or lies inside
 * it, since the copy would otherwise walk into its own output. run starts the recursive
 * backupFolder walk. Each folder is handled in two passes: copy new or changed files, then delete
 * destination entries that have no counterpart in the source. Hidden entries are skipped unless
 * the flag is set.
 */
package org.renveno.data;

import java.io.File;
import java.util.logging.Level;

import org.renveno.BaseException;
import org.renveno.task.Activity;

public class Backup extends Activity {

    /**
     * Canonical source path; every recursive call derives its paths from it.
     */
    final String mSource;
    final String mDestination;
    final boolean mCopyHiddenFile;

    public Backup(String source, String destination) throws BaseException {
        this(source, destination, false);
    }

    public Backup(String source, String destination, boolean copy_hidden_files) throws BaseException {
        IOTools.assertValidPathName(source);
        IOTools.assertValidPathName(destination);

        mSource = IOTools.getFullFileName(source);
        mDestination = IOTools.getFullFileName(destination);
        IOTools.assertExistDirectory(source);

        // This check must stay before isSubFolder, because isSubFolder also reports true for equal
        // paths and would give the less precise message.
        if (IOTools.isSamePath(mSource, mDestination)) {
            throw new DataException("Source and destination folders are the same");
        }
        if (IOTools.isSubFolder(mSource, mDestination)) {
            throw new DataException("Destination is a sub-directory of the source");
        }
        // createFolder builds any missing parent folders as well.
        if (!IOTools.existPath(mDestination) && !IOTools.createFolder(mDestination)) {
            throw new DataException("Error creating destination folder");
        }
        mCopyHiddenFile = copy_hidden_files;
    }

    private void backupFolder(String source, String destination) throws BaseException {
        IOTools.assertExistPath(source);
        // A hidden folder is skipped as a whole, so nothing beneath it is created or refreshed.
        if (!mCopyHiddenFile && IOTools.isHidden(source)) {
            return;
        }
        if (!IOTools.existPath(destination)) {
            IOTools.createFolder(destination);
        }
        
        if (IOTools.isSamePath(source, destination)) {
            throw new DataException("Source and destination folders are the same");            
        }        

        // Both listings hold canonical paths, which matches how dest_content is built from the
        // canonical destination.
        String[] src_contents = IOTools.getContents(source);
        String[] dest_contents = IOTools.getContents(destination);


        for (String src_content : src_contents) {
            String dest_content = destination + File.separator + IOTools.getShortFileName(src_content);
            if (IOTools.isDirectory(src_content)) {                
                backupFolder(src_content, dest_content);
            } else {
                if (!mCopyHiddenFile && IOTools.isHidden(src_content)) {
                    continue;
                }
                // A file is copied when its destination entry is missing, or when its timestamp or
                // length differs. For example, source and copy both stamped 1000 with equal
                // lengths are left alone.
                boolean copy = !DataTools.contains(dest_contents, dest_content);
                if (!copy) {
                    copy = IOTools.getLastModified(src_content) != IOTools.getLastModified(dest_content);
                }                
                if (!copy) {
                    copy = IOTools.getLenght(src_content) != IOTools.getLenght(dest_content);
                }
                if (copy) {
                    // Passing true copies the source timestamp onto the copy, so an unchanged file
                    // compares equal on the next run.
                    IOTools.copyFile(src_content, dest_content, true);
                    log("Copying " + src_content + " to " + dest_content);
                }
            }
        }

        /**
         * Deletes files that do not exist on the source
         */
        for (String dest_content : dest_contents) {
            // Entries are matched by short name only, so a destination folder survives as long as
            // a source entry of the same name exists.
            String src_content = source + File.separator + IOTools.getShortFileName(dest_content);
            boolean delete = !DataTools.contains(src_contents, src_content);
            if (delete && !mCopyHiddenFile && IOTools.isHidden(src_content)) {
                delete = false;
            }
            if (delete) {
                // delete removes whole directory trees, so an extra destination folder disappears
                // with its contents.
                IOTools.delete(dest_content);
                log("Deleting " + dest_content);
            }
        }

    }

    public Object run() throws BaseException {
        try {
            log("Initializing backup from  " + mSource + " to " + mDestination);
            backupFolder(mSource, mDestination);
            log("Finished");
            return true;
        } catch (BaseException ex) {
            // The failure is logged here and then rethrown, so callers still see it.
            log("Exception: " + Logger.getExceptionDesc(ex), Level.WARNING);
            throw ex;
        }

    }

    public String toString() {
        return "Backup";
    }

    /**
     * Takes the source and destination from the first two arguments and prints any exception,
     * including a missing argument, to standard output.
     */
    public static void main(String args[]) {
        try {
            Backup backup = new Backup(args[0], args[1]);
            backup.setLogLevel(Level.INFO);
            backup.start();
            backup.wait(0);
        } catch (Exception ex) {
            System.out.println(ex);
        }
    }
}
