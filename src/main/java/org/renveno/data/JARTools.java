package org.renveno.data;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.renveno.BaseException;

/** 
 *  Utility class to deal with resources/JAR-file/ZIP-file level operations to aid in extraction of files and strings from existing resource bundles.
*/
public class JARTools {
    
    /** 
     * Retrieve the standard package location for using resource files (which is '[package_name]/resources/')
     */
    public static String getResourcesPath (Class app_class) {
        String package_name = app_class.getPackage().getName().replace (".", "/");
        return package_name + "/resources/";
    }
    
    /** 
     * Returns the contents of a folder as an array of file names. Returns null if folder does not exists, filenames are in package format name (slash separated folders) <br><br>
     * Note: Output is dependant on platform line break format.
     */
    public static String[] getResourceList (String res_name) {
        ClassLoader cl = JARTools.class.getClassLoader();
        return getResourceList (cl, res_name);
    }
    
    /** 
     * (See getResourceList (String res_name))
     */
    public static String[] getResourceList (ClassLoader cl, String res_name) {
        byte[] arr;
        try (InputStream in = cl.getResourceAsStream (res_name)) {
            arr = new byte[in.available()];
            in.read (arr);
        } catch (Exception ex) {
            return null;
        }
        String[] ret = DataTools.convertByteArrayToString (arr).trim().split  ("\n");
        return ret;
    }
    
    /** 
    * Wrapper access contents of a resource file <br>
    * Returns contents as byte array, Returns null if there is no resource file
    */
    public static byte[] getResourceContents (String res_name) throws DataException.DataInputException {
        ClassLoader cl = JARTools.class.getClassLoader();
        return getResourceContents (cl, res_name);
    }
    
    /** 
     * (See getResourceContents (String res_name))
     */
    public static byte[] getResourceContents (ClassLoader cl, String res_name) throws DataException.DataInputException {
        try (InputStream in = cl.getResourceAsStream (res_name)) {
            if (in == null)
                return null;
            int available = in.available();
            byte[] arr = new byte [in.available()];
            for (int written = 0; written < available; )
                written += in.read (arr, written, available - written);
            return arr;
        } catch (IOException ex) {
            throw new DataException.DataInputException (ex);
        }
    }
    
    /** 
     * Wrapper to access contents of a resource file as string, uses getResourceContents (String res_name)
     */
    public static String getResourceContentsString (String res_name) throws DataException.DataInputException {
        byte[] arr = getResourceContents (res_name);
        return DataTools.convertByteArrayToString (arr);
    }
    
    /** 
     * Gets contents of file, given its name, as string, see getResourceContentsString (String res_name)
     */
    public static String getResourceContentsString (ClassLoader cl, String res_name) throws DataException.DataInputException { 
        byte[] arr = getResourceContents (cl, res_name);
        return DataTools.convertByteArrayToString (arr);
    }
    
    /** 
     * Extracts a file from the resources, copying it to the given location
     */
    public static void extractResourceFile (String res_name, String filename) throws DataException.ResourceFileExctractionException {
        try {
            byte[] data = getResourceContents (res_name);
            IOTools.createFileFromArray (filename, data);
        } catch (DataException ex) {
            throw new DataException.ResourceFileExctractionException (ex);
        }
    }
    
    /** 
     * Extracts all files of a resource folder into the given path (see extractResourceFile)
     */
    public static void extractResourceFolder (String res_name, String path) throws BaseException {
        String[] filenames = JARTools.getResourceList (res_name);
        if (filenames == null)
            return;
        IOTools.createFolder (path);
        for (int i = 0; i < filenames.length; i++)
            JARTools.extractResourceFile (res_name + "/" + filenames[i], path + File.separator + filenames[i]);
    }
    
    /** 
     * Extracts a ZIP compressed archive into the target directory
     */
    public static void extractZipFile (String file_name, String path) throws DataException {
        try {
            file_name = IOTools.getFullFileName (file_name);
            try (ZipFile zipFile = new ZipFile (file_name)) {
            for (Enumeration entries = zipFile.entries(); entries.hasMoreElements();) {
                ZipEntry entry = (ZipEntry)entries.nextElement();
                if (entry.isDirectory())
                    continue;
                File target = getFileInside (path, entry.getName());
                String[] tokens = entry.getName().split ("/");
                if (tokens.length > 1) {
                    String[] dir = new String [tokens.length - 1];
                    System.arraycopy (tokens, 0, dir, 0, dir.length);
                    IOTools.createFolder (path, dir);
                }
                IOTools.copyInputStream (zipFile.getInputStream (entry), new BufferedOutputStream (new FileOutputStream (target)));
            }
            zipFile.close();  
            }
        } catch (IOException ex) {
            throw new DataException.ResourceFileExctractionException (ex);
        }
    }
    
    private static File getFileInside (String path, String name) throws IOException {
        File base = new File (path + File.separator).getCanonicalFile();
        File file = new File (path + File.separator + name).getCanonicalFile();
        String prefix = base.getPath().endsWith (File.separator) ? base.getPath() : base.getPath() + File.separator;
        if (!file.getPath().startsWith (prefix))
            throw new IOException ("Entry is outside of the target directory: " + name);
        return file;
    }
    
    /** 
     * Retrieves all file names from a JAR located in the given filesystem location
     */
    public static String[] getJarFileEntries (String file_name) throws DataException {
        try (JarFile file = new JarFile (file_name)) {
            ArrayList<String> ret = new ArrayList<String>();
            for (Enumeration e = file.entries(); e.hasMoreElements();) {
                JarEntry entry = (JarEntry)e.nextElement();
                ret.add (String.valueOf (entry));
            }
            return ret.toArray (new String [0]);
        } catch (IOException ex) {
            throw new DataException.DataInputException (ex);
        }
    }
    
    /** 
     * Retrieves a single property from a resources file
     */
    public static String getProperty (String res_name, String property) throws DataException.DataInputException {
        byte[] arr = getResourceContents (res_name);
        if (arr == null)
            return null;
        String str = DataTools.convertByteArrayToString (arr);
        String[] tokens = str.split ("\n");
        for (String s: tokens) {
            String[] t = s.trim().split ("=");
            if (t.length == 2) {
                String key = t[0].trim();
                String value = t[1].trim();
                if (key.equalsIgnoreCase (property))
                    return value;
            }
        }
        return null;
    }
    
    /** 
     * Tries to find the resource bundle properties file from a class name
     */
    public static ResourceBundle getResourceBundle (Class app_class) {
        try {
            return ResourceBundle.getBundle (app_class.getPackage().getName() + ".resources." + app_class.getSimpleName());
        } catch (Exception ex) {
            return null;
        }
    }
    
    /** 
     * Retrieve a given value corressponding to a key from a resource bundle file
     */
    public static String getResourceBundleValue (Class app_class, String key) {
        ResourceBundle rb = ResourceBundle.getBundle (app_class.getPackage().getName() + ".resources." + app_class.getSimpleName());
        if (rb == null)
            return "";
        return rb.getString (key);
    }
}
