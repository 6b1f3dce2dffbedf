package org.renveno.reflection;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;

import org.renveno.BaseException;
import org.renveno.MessageManager;
import org.renveno.data.IOTools;
import org.renveno.data.JARTools;

/**
 * This class provide means to load Java classes.
 */
public class Loader {
    
    //_____________________________________________________________________________________________
    public static class LoaderException extends BaseException {
        public final String class_name;
        private LoaderException(String message) { super(message); class_name = null; }
        private LoaderException(Exception ex) { super(MessageManager.getClassLoadExceptionMsg(), ex); class_name = null; }
        private LoaderException(String class_name, Exception ex) { super(MessageManager.getClassLoadExceptionMsg() + ": " + class_name, ex); this.class_name = class_name; }
    }
    
    public static class NotClassFileException extends LoaderException {
        private NotClassFileException() { super(MessageManager.getNotClassFileExceptionMsg()); }
    }
    
    public static class ClassLoaderInstantiationException extends LoaderException {
        private ClassLoaderInstantiationException(Exception ex) { super(MessageManager.getInstantiationExceptionMsg() + " classloader", ex); }
    }
    
    //_____________________________________________________________________________________________
    /**
     * Loads a Class object.
     * @param class_loader ClassLoader previously created by the user. Several calls to loadClass can be done with the same class loader.
     * @param class_name Name of the class to be loaded.
     * 
     * @return Class object containing compiled class
     */
    public static Class loadClass(URLClassLoader class_loader, String class_name) throws LoaderException {
        // Every failure, including a class that is not found, is wrapped with the class name.
        try { return class_loader.loadClass(class_name); }
        catch(Exception ex) { throw new LoaderException(class_name, ex); }
    }

    /**
     * Loads Class objects.
     * @param class_loader ClassLoader previously created by the user. Several calls to loadClass can be done with the same class loader.
     * @param class_names Names of the classes to be loaded.
     * 
     * @return Class objects containing compiled classes
     */
    public static Class[] loadClass(URLClassLoader class_loader, String[] class_names) throws LoaderException {
        // A null list gives null and an empty list gives an empty array. The first class that
        // fails aborts the whole call, and earlier results are discarded.
        if (class_names == null) return null;
        Class[] classes = new Class[class_names.length];
        for (int i = 0; i < class_names.length; i++)
            try { classes[i] = loadClass(class_loader, class_names[i]); }
            catch(Exception ex) { throw new LoaderException(class_names[i], ex); }
        return classes;
    }
    
    /**
     * Loads Class objects from a folder.
     * @param folder_name Folder containing the compiled (*.class) files.
     * @param class_names Names of the classes to be loaded.
     * 
     * @return Class objects containing compiled classes
     */
    public static Class[] loadClass(String folder_name, String[] class_names) throws LoaderException {
        // Each call creates a new loader, so classes loaded by separate calls are different Class
        // objects unless the parent loader already provides them.
        URLClassLoader class_loader = newClassLoader(folder_name);
        return loadClass(class_loader, class_names);
    }
    
    /**
     * Loads a Class object from file.
     * @param filename Name of the file containing the generated Class object.
     * 
     * @return Class object containing compiled class
     */
    public static Class loadClass(String filename) throws LoaderException {
        try {
            String extension = IOTools.getFileExtension(filename);
            String folder_name = IOTools.getFolderName(filename);
            String class_name = IOTools.getFilePrefix(filename);
            // The file's folder becomes the class path root and the class is looked up by its file
            // prefix. For example, "out/Foo.class" loads "Foo" from "out".
            if (!extension.toLowerCase().equals("class")) throw new NotClassFileException();

            URLClassLoader class_loader = newClassLoader(folder_name);
            return loadClass(class_loader, class_name);
        } catch(Exception ex) { throw new LoaderException(filename, ex); }
    }
    
    /**
     * Loads Class objects from JAR file.
     * @param filename Name of the JAR file containing the generated Class objects.
     * 
     * @return Class objects containing the compiled classes found in the JAR file
     */
    public static Class[] loadJar(String filename) throws LoaderException {
        try {
            ArrayList<String> classes = new ArrayList<String>();
            String[] files = JARTools.getJarFileEntries(filename);
            String extension, folder_name, class_name;
            for (String file: files) {
                extension = IOTools.getFileExtension(file);
                folder_name = IOTools.getFolderName(file);
                class_name = IOTools.getFilePrefix(file);
                // Only entries ending in ".class" (case-sensitive) are kept, except module
                // descriptors and entries under META-INF. The 6-character
                // suffix is removed and slashes become dots: "org/x/Foo.class" gives "org.x.Foo".
                if (!file.endsWith(".class") || file.endsWith("module-info.class") || file.startsWith("META-INF/")) continue;
                file = file.substring(0, file.length() - 6).replace("/", ".");
                classes.add(file);
            }
            
            // The JAR file itself is the loader's only URL.
            URLClassLoader class_loader = newClassLoader(filename);
            try { return loadClass(class_loader, classes.toArray(new String[0])); }
            catch(LoaderException ex) { class_loader.close(); throw ex; }
        } catch(Exception ex) { throw new LoaderException(filename, ex); }
    }
    
    /**
     * Loads Class objects from a folder and its sub folders.
     * @param pathname Pathname of the folder containing Class objects.
     * 
     * @return ClassLoader used to load the classes
     */
    public static ClassLoader loadClassPath(String pathname) throws LoaderException {
        return loadClassPath(null, pathname, "");
    }
    
    /**
     * One loader, created for the root, is shared by the whole recursion. The package prefix grows
     * per sub folder: root/a/b/C.class is loaded as "a.b.C".
     */
    private static ClassLoader loadClassPath(URLClassLoader class_loader, String pathname, String pack) throws LoaderException {
        if (class_loader == null) class_loader = newClassLoader(pathname);
        
        // Loading class files found in the package
        String[] class_files = IOTools.getContents(pathname, new String[] {"class"});
        for (String class_file: class_files) {
            String class_name = pack + IOTools.getFilePrefix(class_file);
            // The Class objects are not kept; callers get them again through the returned loader.
            Class cls = loadClass(class_loader, class_name);
        }
        
        // Java source files found in the package are listed but not processed
        String[] java_files = IOTools.getContents(pathname, new String[] {"java"});
        for (String java_file: java_files) {
        }
        
        // Loading sub packages
        String[] sub_folders = IOTools.getSubFolders(pathname);
        for (String sub_folder: sub_folders) {
            String sub_pack = pack + IOTools.getShortFileName(sub_folder) + ".";
            loadClassPath(class_loader, sub_folder, sub_pack);
        }
        
        return class_loader;
    }


    public static URLClassLoader newClassLoader(String folder_name) throws ClassLoaderInstantiationException {
        try {
            // File.toURI adds a trailing "/" only for an existing directory. URLClassLoader treats
            // URLs ending in "/" as directories and all others as JAR files.
            URL url = (new File(folder_name)).toURI().toURL();
            URLClassLoader class_loader = new URLClassLoader(new URL[]{url});
            return class_loader;
        } catch(Exception ex) { throw new ClassLoaderInstantiationException(ex); }
    }
    
    public static URLClassLoader newClassLoader(String[] folder_names) throws ClassLoaderInstantiationException {
        try {
            URL[] urls = new URL[folder_names.length];
            // A null array fails here and is reported as ClassLoaderInstantiationException. The
            // new loader's parent is the system class loader.
            for (int i = 0; i < folder_names.length; i++) urls[i] = (new File(folder_names[i])).toURI().toURL();
            URLClassLoader class_loader = new URLClassLoader(urls);
            return class_loader;
        } catch(Exception ex) { throw new ClassLoaderInstantiationException(ex); }
    }

}
