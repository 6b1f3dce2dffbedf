package org.renveno.reflection;

import java.io.File;

import org.renveno.BaseException;
import org.renveno.MessageManager;
import org.renveno.data.IOTools;

/**
 * Base class of the plug-ins: classes loaded at run time from a .java (compiled here), a .class
 * or a .jar file, given a parent object, then started and stopped.
 */
public abstract class Plugin {

    public static class PluginLoadException extends BaseException {
        private PluginLoadException(String file, Throwable cause) { super(MessageManager.getPluginLoadExceptionMsg() + ": " + file, cause); }
    }

    public static class PluginParentTypeException extends BaseException {
        private PluginParentTypeException(Class type) { super(MessageManager.getPluginParentTypeExceptionMsg() + ": " + type.getName()); }
    }

    private Object mParent = null;
    private String mFile = null;
    private long mFileTimestamp = 0;

    /**
     * Loads the plug-in of a file, found from its own folder.
     */
    public static Plugin load(String file, Object parent) throws BaseException {
        return load(IOTools.getFolderName(IOTools.getFullFileName(file)), file, parent);
    }

    /**
     * Loads the plug-in of a file under root_path: a .java file is compiled, a .class file in a
     * sub-folder of the root is in the package of that name, a .jar gives its first Plugin class.
     */
    public static Plugin load(String root_path, String file, Object parent) throws BaseException {
        Plugin plugin;
        try {
            String full_name = IOTools.getFullFileName(file);
            String extension = IOTools.getFileExtension(full_name).toLowerCase();
            Class c = null;
            if (extension.equals("java")) {
                c = Compiler.compileClass(Plugin.class.getClassLoader(), full_name);
            } else if (extension.equals("class")) {
                String root = IOTools.getFullFileName(root_path);
                String class_name = full_name.substring(root.length() + 1, full_name.length() - 6).replace(File.separatorChar, '.');
                c = Loader.loadClass(Loader.newClassLoader(root), class_name);
            } else if (extension.equals("jar")) {
                for (Class jar_class : Loader.loadJar(full_name)) {
                    if (Plugin.class.isAssignableFrom(jar_class)) { c = jar_class; break; }
                }
            }
            if (c == null) throw new org.renveno.ClassNotFoundException(full_name);
            plugin = (Plugin) c.getDeclaredConstructor().newInstance();
            plugin.mFile = full_name;
            plugin.mFileTimestamp = new File(full_name).lastModified();
        } catch (Exception ex) {
            throw new PluginLoadException(file, ex);
        }
        plugin.setParent(parent);
        return plugin;
    }

    /**
     * The type the parent must have.
     */
    protected Class getParentType() {
        return Object.class;
    }

    protected void setParent(Object parent) throws PluginParentTypeException {
        if (parent != null && !getParentType().isInstance(parent)) throw new PluginParentTypeException(getParentType());
        mParent = parent;
    }

    public Object getParent() {
        return mParent;
    }

    /**
     * True when the file the plug-in came from changed since it was loaded.
     */
    public boolean hasChanged() {
        return mFile != null && new File(mFile).lastModified() != mFileTimestamp;
    }

    public void start() throws BaseException {
        onStart();
    }

    public void stop() throws BaseException {
        onStop();
    }

    protected void onStart() throws BaseException {
    }

    protected void onStop() throws BaseException {
    }
}
