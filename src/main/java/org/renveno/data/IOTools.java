package org.renveno.data;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.channels.FileChannel;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/**
 * Library of common Input / Output functions, similar to DataTools.
 */

public class IOTools {
    
    /**
     * Always closes the stream after writing, so callers must not write to it again. For a
     * ByteArrayOutputStream the close has no effect, so toByteArray still works afterwards.
     */
    public static void writeImageToStream(BufferedImage image, OutputStream os, String image_type) throws DataException {
        try {
            boolean written = ImageIO.write(image, image_type, os);
            if (!written && image.getColorModel().hasAlpha()) {
                // Java 11 and later write no JPEG from an image with alpha: its colours are written.
                BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
                rgb.getGraphics().drawImage(image, 0, 0, null);
                written = ImageIO.write(rgb, image_type, os);
            }
            if (!written) {
                throw new IOException("No image writer for type " + image_type);
            }
            os.close();
        } catch (IOException ex) {
            try {
                os.close();
            } catch (IOException e) {
            }
            throw new DataException.DataOutputException(ex);
        }
    }

    /**
     * Saves a buffered image into a bitmap file
     *
     * @param image Image to save to file
     * @param file_name Name of the file to be created
     * @param image_type Image type: png, jpeg, jpg, ...
     * @throws DataException
     */
    public static void createFileFromImage(BufferedImage image, String file_name, String image_type) throws DataException {
        try {
            FileOutputStream file = new FileOutputStream(file_name);
            writeImageToStream(image, file, image_type);
        } catch (FileNotFoundException ex) {
            throw new DataException.DataFileException(ex);
        }
    }

    /**
     * Serializes a buffered image into a byte array stream
     *
     * @param image Image to save to file
     * @param image_type Image type: png, jpeg, jpg, ...
     * @throws DataException
     */
    public static ByteArrayOutputStream createByteArrayStreamFromImage(BufferedImage image, String image_type) throws DataException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        writeImageToStream(image, os, image_type);
        return os;
    }

    /**
     * Serializes a buffered image into a byte array
     *
     * @param image Image to save to file
     * @param image_type Image type: png, jpeg, jpg, ...
     * @throws DataException
     */
    public static byte[] createByteArrayFileFromImage(BufferedImage image, String image_type) throws DataException {


        ByteArrayOutputStream stream = createByteArrayStreamFromImage(image, image_type);
        byte[] ret = stream.toByteArray();
        return ret;
    }

    /**
     * Reads a buffered image from a stream
     *
     * @param is The stream where the image is stored
     * @throws DataException
     */
    public static BufferedImage getImageFromStream(InputStream is) throws DataException {

        try {
            // ImageIO.read returns null when no registered reader recognises the data. That null
            // is passed on to the caller.
            BufferedImage ret;
            try {
                ret = ImageIO.read(is);
            } finally {
                // The stream is closed here, so the caller gives up ownership of it.
                is.close();
            }
            return ret;
        } catch (IOException ex) {
            throw new DataException.DataInputException(ex);
        }
    }

    /**
     * Reads a buffered image from file
     *
     * @param file_name Name of the file where the image has been stored
     * @throws DataException
     */
    public static BufferedImage createImageFromFile(String file_name) throws DataException {
        try {
            FileInputStream file = new FileInputStream(file_name);
            BufferedImage ret = getImageFromStream(file);
            return ret;
        } catch (FileNotFoundException ex) {
            throw new DataException.DataFileException(ex);
        }
    }

    /**
     * Reads a buffered image stored as a byte array stream
     *
     * @param is The stream where the image is stored
     * @throws DataException
     */
    public static BufferedImage createImageFromByteArrayStream(ByteArrayInputStream is) throws DataException {

        BufferedImage ret = getImageFromStream(is);
        return ret;
    }

    /**
     * Reads a buffered image stored as a byte array
     *
     * @param arr The byte array where the image is stored
     * @throws DataException
     */
    public static BufferedImage createImageFromByteArray(byte[] arr) throws DataException {
        ByteArrayInputStream is = new ByteArrayInputStream(arr);
        return createImageFromByteArrayStream(is);
    }

    /**
     * Creates a file where the byte array is stored as it is, not interpreting it as ASCII text
     *
     * @param filename The desired name of the file
     * @param arr The array to save into file
     * @throws DataException
     */
    public static void createFileFromArray(String filename, byte[] arr)
            throws DataException {
        // false truncates any existing file instead of appending to it.
        try (FileOutputStream fout = new FileOutputStream(filename, false)) {
            // A null array still leaves an empty file behind.
            if (arr != null) {
                PrintStream ps = new PrintStream(fout);
                ps.write(arr, 0, arr.length);
                if (ps.checkError()) {
                    throw new IOException("Error writing " + filename);
                }
            }
            fout.flush();
        } catch (FileNotFoundException ex) {
            throw new DataException.DataFileException((ex));
        } catch (IOException ex) {
            throw new DataException.DataOutputException((ex));
        }

    }

    /**
     * Creates a file where the string is stored as it is, not interpreting it as ASCII text
     *
     * @param filename The desired name of the file
     * @param str The string to save into file
     * @throws DataException
     */
    public static void createFileFromString(String filename, String str)
            throws DataException {
        createFileFromArray(filename, DataTools.convertStringToByteArray(str));
    }

    /**
     * Converts the contents of the file into a byte array ( That is, takes the content as it is, not as an ASCII text)
     *
     * @param filename The name of the file to read
     * @throws DataException
     */
    public static byte[] getArrayFromFile(String filename)
            throws DataException {
        byte[] ret = null;
        try (FileInputStream fin = new FileInputStream(filename)) {
            // The buffer is sized from available(), which for a FileInputStream is the number of
            // bytes left to read.
            int size = fin.available();
            ret = new byte[size];
            fin.read(ret);

        } catch (FileNotFoundException ex) {
            throw new DataException.DataFileException((ex));
        } catch (IOException ex) {
            throw new DataException.DataInputException((ex));
        }

        return ret;
    }

    /**
     * Converts the contents of the file into a string
     *
     * @param filename The name of the file to read
     * @throws DataException
     */
    public static String getStringFromFile(String filename)
            throws DataException {
        return DataTools.convertByteArrayToString(getArrayFromFile(filename));
    }

    /**
     * Stores a buffered reader into a file
     * @param filename
     * @param in
     * @throws DataException
     */
    public static void createFileFromBufferedReader(String filename, BufferedReader in)
            throws DataException {
        try {
            PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(filename)));
            String s = null;
            try {
                while ((s = in.readLine()) != null) {
                    // println writes the platform line separator, so line endings may change and a
                    // final newline is always added.
                    out.println(s);
                }
            } catch (Exception ex) {
                /* Read errors are ignored; whatever was read so far is kept */
            }
            out.close();
        } catch (FileNotFoundException ex) {
            throw new DataException.DataFileException((ex));
        } catch (IOException ex) {
            throw new DataException.DataOutputException((ex));
        }

    }

    /**
     * Stores an input stream into a file
     * @param filename
     * @param in
     * @throws DataException
     */
    public static void createFileFromInputStream(String filename, InputStream in)
            throws DataException {
        try {
            java.io.BufferedReader input = new java.io.BufferedReader(new java.io.InputStreamReader(in));
            createFileFromBufferedReader(filename, input);
            // The reader is closed here, not inside createFileFromBufferedReader.
            input.close();
        } catch (FileNotFoundException ex) {
            throw new DataException.DataFileException((ex));
        } catch (IOException ex) {
            throw new DataException.DataOutputException((ex));
        }

    }

    /**
     * Gets an InputStream contents as a string
     * @param in
     */
    public static String toString(InputStream in) {
        String ret = "";
        String aux = null;
        java.io.BufferedReader input = new java.io.BufferedReader(new java.io.InputStreamReader(in));
        try {
            while ((aux = input.readLine()) != null) {
                // Lines are joined without separators, so "a\nb" becomes "ab". A read error ends
                // the loop and returns what was gathered up to that point.
                ret = ret + aux;
            }
        } catch (Exception ex) {
        }
        return ret;
    }

    /**
     * Copies one file into another using FileChannel
     *
     * @param source Name of the file to read
     * @param target Name of the file to create
     * @throws DataException
     */
    public static void copyFile(String source, String target) throws DataException {
        copyFile(source, target, false);
    }

    /**
     * Copies one file into another using FileChannel
     *
     * @param source Name of the file to read
     * @param target Name of the file to create
     * @param preserve_properties
     * @throws DataException
     */
    public static void copyFile(String source, String target, boolean preserve_properties) throws DataException {

        try {
            java.nio.channels.FileChannel ic = new java.io.FileInputStream(source).getChannel();
            try {
                // FileOutputStream truncates an existing target before the transfer.
                java.nio.channels.FileChannel oc = new java.io.FileOutputStream(target).getChannel();
                try {
                    long size = ic.size();
                    long position = 0;
                    while (position < size) {
                        position += ic.transferTo(position, size - position, oc);
                    }
                } finally {
                    oc.close();
                }
            } finally {
                ic.close();
            }
            // Only the modification time is carried over. Backup depends on this to detect
            // unchanged files.
            if (preserve_properties) {
                File src = new File(source);
                File dest = new File(target);
                dest.setLastModified(src.lastModified());
            }
        } catch (FileNotFoundException ex) {
            throw new DataException.DataFileException(ex);
        } catch (IOException ex) {
            throw new DataException.DataOutputException(ex);
        }
    }

    /**
     * Splits a folder name into its components, based on the folder separator character which is platform dependent
     * @param folder_name The name of the folder to split
     * @return The split components
     */
    public static String[] splitFolderName(String folder_name) {
        String separator = File.separator;
        // String.split takes a regular expression, so a Windows backslash must be escaped. For
        // example, "a\b" splits into "a" and "b". A leading separator gives an empty first token.
        separator = separator.replace("\\", "\\\\");
        String[] tokens = folder_name.split(separator);
        return tokens;
    }

    /**
     * Creates a folder on the given path. If the parent folders do not exist, they are not created
     * @param path Path of the folder to create
     * @return True if the operation was succesful
     */
    private static boolean _createFolder(String path) {
        File f = new File(path);
        // A path that already exists counts as success, even when it is a file.
        if (!f.exists() && !f.mkdir()) {
            return false;
        }
        return true;
    }

    /**
     * Creates a folder. It creates all the parent folders if necessary. The path cannot have references such as . or ..
     * @param path
     * @return True if the operation was successfull
     */
    public static boolean createFolder(String path) {
        // A single mkdir is tried first. Only if it fails are the levels rebuilt one at a time
        // from the matching file-system root.
        if (!_createFolder(path)) {
            File[] roots = File.listRoots();
            for (File root : roots) {
                String str_root = root.getAbsolutePath().toLowerCase();
                // Roots are compared case-insensitively. A relative path matches no root and
                // returns false.
                if (path.toLowerCase().startsWith(str_root)) {
                    /**
                     * We create the sub-directories taking as reference the path root.
                     */
                    path = path.substring(str_root.length());
                    // For example, "/a/b" with root "/" becomes the tokens "a" and "b", and "/a"
                    // is created before "/a/b". File collapses the doubled separator.
                    return createFolder(str_root, splitFolderName(path));
                }
            }
            /**
             * Path is not contained within any of the system paths
             */
            return false;
        } else {
            return true;
        }
    }

    /**
     * Creates the given chain of folders below a location, one level after another
     * @param location Base directory
     * @param path Names of the nested folders to create
     * @return True if the operation was succesful
     */
    public static boolean createFolder(String location, String[] path) {
        // A null list means there is nothing to create and counts as success.
        if (path == null) {
            return true;
        }
        for (int i = 0; i < path.length; i++) {
            location = location + File.separator + path[i];
            // The loop stops at the first level that cannot be created. Levels made before it are
            // left in place.
            if (!_createFolder(location)) {
                return false;
            }
        }
        return true;

    }

    /**
     * Checks whether the given path exists
     * @param path The path to check
     * @return True if the path name exists
     */
    public static boolean existPath(String path) {
        File f = new File(path);
        return f.exists();
    }

    /**
     * Checks whether the given filename is a file.
     * @param path The path to check
     * @return True if the given file name exist and is a file
     */
    public static boolean isFile(String path) {
        File f = new File(path);
        if (!f.exists()) {
            return false;
        }
        return f.isFile();
    }

    /**
     * Checks whether the given path is a directory.
     * @param path The path to check
     * @return True if the given path exist and is a directory
     */
    public static boolean isDirectory(String path) {
        File f = new File(path);
        if (!f.exists()) {
            return false;
        }
        return f.isDirectory();
    }

    /**
     * Checks if the path exists. If not an InvalidPathException is risen
     * @param path The path to be checked
     * @throws DataException.InvalidPathException
     */
    public static void assertExistPath(String path) throws DataException.InvalidPathException {
        if (!existPath(path)) {
            throw new DataException.InvalidPathException(path);
        }
    }

    /**
     * Checks if the path points to an existing file. If not an InvalidFileException is risen
     * @param path The file to be checked
     * @throws DataException.InvalidFileException
     */
    public static void assertExistFile(String path) throws DataException.InvalidFileException {
        if (!isFile(path)) {
            throw new DataException.InvalidFileException(path);
        }
    }

    /**
     * Checks if the path points to an existing directory. If not an InvalidDirectoryException is risen
     * @param path The directory to be checked
     * @throws DataException.InvalidDirectoryException
     */
    public static void assertExistDirectory(String path) throws DataException.InvalidDirectoryException {
        if (!isDirectory(path)) {
            throw new DataException.InvalidDirectoryException(path);
        }
    }

    /**
     * Checks if two given paths are the same. Takes into account if references such as . or .. are used
     * @param path1
     * @param path2
     */
    public static boolean isSamePath(String path1, String path2) {
        try {
            File f1 = new File(path1);
            File f2 = new File(path2);
            String s1 = f1.getCanonicalPath();
            String s2 = f2.getCanonicalPath();
            // The comparison ignores case even on case-sensitive file systems. Any failure, such
            // as a null path, gives false.
            return s1.equalsIgnoreCase(s2);
        } catch (Exception ex) {
            return false;
        }
    }
    
    /**
     * Checks if path2 is a sub-path from path1
     * @param path1
     * @param path2
     */
    public static boolean isSubFolder(String path1, String path2){
        try {
            // This is a prefix test on canonical paths ending at a separator, so equal paths count
            // too. A path that cannot be made canonical leads to false.
            String parent = getFullFileName(path1).toUpperCase();
            if (!parent.endsWith(File.separator)) {
                parent = parent + File.separator;
            }
            return (getFullFileName(path2).toUpperCase() + File.separator).startsWith(parent);
        } catch (Exception ex){
            return false;
        }
        
    }

    /**
     * Filters which files are shown when obtaining the contents of a folder
     */
    static class ExtensionFilter implements FilenameFilter {

        private String[] extensions;

        /**
         * Extensions are matched as lower-case name suffixes with no dot added. For example, "txt"
         * accepts "notes.TXT" and also "mytxt", and a directory with such a name passes as well.
         */
        public ExtensionFilter(String extension) {
            extensions = new String[]{extension.toLowerCase()};
        }

        public ExtensionFilter(String[] extensions) {
            this.extensions = new String[extensions.length];
            for (int i = 0; i < extensions.length; i++) {
                this.extensions[i] = extensions[i].toLowerCase();
            }
        }

        public boolean accept(File dir,
                String name) {
            String aux = name.toLowerCase();
            for (String ext : extensions) {
                if (aux.endsWith(ext)) {
                    return true;
                }
            }
            return false;

        }
    }

    /**
     * Filters which subfolders are shown when obtaining the contents of a folder
     */
    static class SubFoldersFilter implements FilenameFilter {

        public boolean accept(File dir,
                String name) {

            // The full path is rebuilt because listFiles passes only the bare name.
            File file = new File(dir.getAbsolutePath() + File.separator + name);

            return file.isDirectory();
        }
    }

    public static String[] getContents(String path) {
        // The cast selects the array overload. A null array means no filter, so every entry is
        // returned.
        return getContents(path, (String[]) null);
    }

    public static String[] getSubFolders(String path) {
        return getContents(path, new SubFoldersFilter());
    }

    public static String[] getContents(String path, String extension) {
        return getContents(path, new String[]{extension});
    }

    public static String[] getContents(String path, String[] extension) {
        if (extension == null) {
            return getContents(path, (FilenameFilter) null);
        }
        return getContents(path, new ExtensionFilter(extension));
    }

    /**
     * Returns null when the path does not exist or cannot be listed. Each entry is a canonical path, or null if that
     * entry could not be made canonical. The order follows listFiles, which is unspecified.
     */
    public static String[] getContents(String path, FilenameFilter filter) {
        File f = new File(path);
        if (!f.exists()) {
            return null;
        }
        File[] contents;
        if (filter == null) {
            contents = f.listFiles();
        } else {
            contents = f.listFiles(filter);
        }
        if (contents == null) {
            return null;
        }
        String[] ret = new String[contents.length];
        for (int i = 0; i < contents.length; i++) {
            try {
                ret[i] = contents[i].getCanonicalPath();
            } catch (Exception ex) {
                ret[i] = null;
            }
        }
        return ret;
    }

    /**
     * Gets the file name excluding the folder path
     * @param filename The filename (possibly containing the path)
     * @return The filename without the path
     */
    public static String getShortFileName(String filename) {
        if (filename == null) {
            return null;
        } else {
            File file = new File(filename);
            // For example, "dir/a.tar.gz" gives "a.tar.gz".
            return file.getName();
        }
    }

    /**
     * Extracts the file extension from a filename
     * @param filename
     */
    public static String getFileExtension(String filename) {
        String short_name = getShortFileName(filename);

        if (!short_name.contains(".")) {
            return "";
        }
        // Only the part after the last dot is kept, so "a.tar.gz" gives "gz" and ".bashrc" gives
        // "bashrc".
        return short_name.substring(short_name.lastIndexOf('.') + 1);
    }

    /**
     * Gets the name of a file (excluding path) excluding its extension
     * @param filename
     */
    public static String getFilePrefix(String filename) {
        String short_name = getShortFileName(filename);
        if (!short_name.contains(".")) {
            return short_name;
        }
        // "a.tar.gz" gives "a.tar", and ".bashrc" gives an empty prefix.
        return short_name.substring(0, short_name.lastIndexOf('.'));
    }

    /**
     * Gets the absolute filename resolving any reference such as . or ..
     * @param filename The filename
     * @return The filename containing the path
     */
    public static String getFullFileName(String filename) {
        try {
            if (filename == null) {
                return null;
            } else {
                File file = new File(filename);

                return file.getCanonicalPath();
            }
        } catch (IOException ex) {
            // Returns null, and does not throw, when the path cannot be made canonical.
            return null;
        }
    }

    /**
     * Checks if a path is valid
     * @param path The path to check
     * @return True if the filename is valid
     */
    public static boolean isValidPathName(String path) {
        try {
            if (path == null) {
                return false;
            } else {
                File file = new File(path);

                // A path is valid when it can be made canonical. It does not have to exist.
                file.getCanonicalPath();
                return true;
            }
        } catch (IOException ex) {
            return false;
        }
    }

    public static void assertValidPathName(String path) throws DataException.InvalidPathException {
        if (!isValidPathName(path)) {
            throw new DataException.InvalidPathException(path);
        }
    }

    /**
     * Gets the folder of a filename
     * @param filename
     */
    public static String getFolderName(String filename) {
        if (filename == null) {
            return null;
        } else {
            File file = new File(filename);
            // getParent returns null for a bare name such as "a.txt", which is why
            // getFullFolderName makes the path canonical first.
            return file.getParent();
        }
    }

    /**
     * Gets the full path of the folder where the file is contained
     * @param filename
     */
    public static String getFullFolderName(String filename) {
        if (filename == null) {
            return null;
        } else {
            return getFolderName(getFullFileName(filename));
        }

    }

    public static boolean delete(String path) {
        File f = new File(path);
        // A missing path gives false, whatever its type.
        if (!f.exists()) {
            return false;
        }

        if (f.isDirectory()) {
            return deleteDirectory(path);
        } else {
            return deleteFile(path);
        }
    }

    public static boolean deleteFile(String path) {
        File f = new File(path);
        if (!f.exists()) {
            return false;
        }
        return f.delete();
    }

    public static boolean deleteDirectory(String path) {
        File f = new File(path);
        if (!f.exists()) {
            return false;
        }
        return deleteDirectory(f);
    }

    private static boolean deleteDirectory(File path) {
        if (path.exists()) {
            File[] files = path.listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                if (files[i].isDirectory() && !Files.isSymbolicLink(files[i].toPath())) {
                    // The results of the nested deletes are ignored. Only the final delete of this
                    // folder decides the result, and it fails if anything is left inside.
                    deleteDirectory(files[i]);
                } else {
                    files[i].delete();
                }
            }
        }
        return (path.delete());
    }

    public static void deleteFiles(String path, String extension) {
        deleteFiles(path, new String[]{extension});
    }

    /**
     * Deletes all the files in a folder which have the given extensions
     * @param path
     * @param extension
     */
    public static void deleteFiles(String path, String[] extension) {
        String[] files = getContents(path, extension);
        // A missing folder means there is nothing to delete.
        if (files == null) {
            return;
        }
        for (String file : files) {
            deleteFile(file);
        }
    }

    /**
     * Copies data from an input stream into an output stream
     * @param in Input stream
     * @param out Output stream
     * @throws DataException
     * 
     */
    public static void copyInputStream(InputStream in, OutputStream out) throws DataException {
        try {
            try {
                byte[] buffer = new byte[1024];
                int len;

                // read returns -1 at the end of the stream. A zero-length read just writes nothing.
                while ((len = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, len);
                }
            } finally {
                // Both streams are closed here once the copy ends.
                try {
                    in.close();
                } finally {
                    out.close();
                }
            }
        } catch (IOException ex) {
            throw new DataException.DataOutputException(ex);
        }
    }

    /**
     * Gets the last modification time stamp for a file
     * @param path
     * @return The last time stamp for modification
     */
    public static long getLastModified(String path) {
        File f = new File(path);
        // File.lastModified gives 0 for a missing file.
        return f.lastModified();
    }

    /**
    * Sets a new last modified time stamp for a file
     * @param path
     * @param time
    */
    public static void setLastModified(String path, long time) {
        File f = new File(path);
        f.setLastModified(time);
    }

    public static long getLenght(String path) {
        File f = new File(path);
        // File.length gives 0 for a missing file.
        return f.length();
    } 
    
    public static boolean isHidden(String path) {
        File f = new File(path);
        return f.isHidden();
    }    
    
    private static BufferedReader mStdinReader;

    /**
     * Waits until a new line is typed at stdin
     * @throws DataException
     */
    public static String waitLineStdin() throws DataException {
        try {
            if (mStdinReader == null) {
                mStdinReader = new BufferedReader(new InputStreamReader(System.in));
            }
            // Blocks until a line arrives. Returns null at the end of input.
            return mStdinReader.readLine();
        } catch (IOException ex) {
            throw new DataException.DataOutputException(ex);
        }
    }

    /**
     * Obtains any data currently at stdin as a string. This is not blocking so will always return as soon as possible
     * @throws DataException
     */
    public static String readLineStdin() throws DataException {

        try {
            int num_bytes = System.in.available();
            // When nothing is pending, null is returned rather than an empty string.
            if (num_bytes <= 0) {
                return null;
            }

            byte[] arr = new byte[num_bytes];
            // Everything pending is read at once, so the result may hold several lines.
            // Surrounding whitespace is trimmed.
            System.in.read(arr);

            return DataTools.convertByteArrayToString(arr).trim();

        } catch (IOException ex) {
            throw new DataException.DataOutputException(ex);
        }
    }

}
