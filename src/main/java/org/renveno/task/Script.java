package org.renveno.task;

import java.util.ArrayList;

import org.renveno.BaseException;
import org.renveno.ExternalException;
import org.renveno.FileNotFoundException;
import org.renveno.MessageManager;
import org.renveno.data.DataTools;
import org.renveno.data.IOTools;
import org.python.core.PyException;

/** Class that wraps and calls methods from a compiled class script.
 *  User script should be a class that extends Script
 */
public abstract class Script {

    /**
     * Used by every loading path before the file is touched, so a missing script is reported as
     * FileNotFoundException.
     */
    public static void assertScriptExists(String filename) throws FileNotFoundException {
        if(!IOTools.existPath(filename))
            throw new FileNotFoundException(filename);
    }

    /**
     * An inner class, so it can only be created with an enclosing Script instance, as in execute.
     * desc holds the cause's message and may be null or empty.
     */
    public class ScriptException extends ExternalException {

        public final String desc;

        public ScriptException(Throwable cause) {
            super(cause.getMessage()!=null && cause.getMessage().length()>0? MessageManager.getScriptExceptionMsg()+": "+cause.getMessage() : MessageManager.getScriptExceptionMsg(), cause);
            desc = cause.getMessage();
        }

        @Override
        public String getCauseDetails() {
            return "Stack trace:\n"+DataTools.getSimpleStackTrace(getCause(), 5);
        }
    }

    /**
     * Return the content of the block comment at the beginning of the specified file, usually containing the description
     * of the script.
     * If the file or the block comment does not exist or could not be read, null is returned.
     */
    public static String getHeaderComment(String file_name) {
        String start_delimiter = "/*";
        String end_delimiter = "*/";
        if(!IOTools.existPath(file_name))
            return null;
        try {
            String str = IOTools.getStringFromFile(file_name);
            if(!str.startsWith(start_delimiter))
                return null;
            int index = str.indexOf(end_delimiter, end_delimiter.length());
            if(index<=start_delimiter.length()||index>=str.length())
                return null;
            return str.substring(start_delimiter.length(), index).trim();
        } catch(Exception ex){
        }
        return null;
    }

    /**
     * Python errors keep their own exception type. BaseException and interruption are wrapped as
     * ScriptException, which carries the cause's message, and anything else becomes
     * ExternalException.
     */
    public Object execute(Object parent, Object[] args) throws BaseException {
        try {
            return run(parent, args);
        } catch (PyException ex) {
            throw new PyScript.PythonScriptException(ex);
        } catch (BaseException ex) {
            throw new ScriptException(ex);
        } catch (InterruptedException ex) {
            throw new ScriptException(ex);
        } catch (Exception ex) {
            throw new ExternalException(ex);
        }
    }

    /**
     * Script must implement this only.
     */
    protected abstract Object run(Object parent, Object[] args) throws Exception;

    /**
     * Storing loaded script-classes in order to reuse them without recompilation.
     */
    private static class ScriptClassInfo {
        /**
         * One cache entry per compiled Java script, keyed by its full file name. The timestamp
         * decides whether the compiled class is still current.
         */
        Class script_class;
        String classname;
        String filename;
        long file_change_timestamp;

        ScriptClassInfo(Class script_class, String classname, String filename, long file_change_timestamp) {
            this.script_class = script_class;
            this.classname = classname;
            this.filename = filename;
            this.file_change_timestamp = file_change_timestamp;
        }

    }
    
    /**
     * Shared by all callers. Entries are updated in place when a file is recompiled and are never
     * removed.
     */
    private static ArrayList<ScriptClassInfo> mLoadedScriptClasses = new ArrayList<ScriptClassInfo>();
    
    /**
     * Main method for invoking scripts.
     * Creates Script by invoking Java compiler on the specified file name of Script.
     *
     * Optimalnost:
     * ocenem starost skripte
     * sprehodimo se po tabeli shranjenih ovoji
     * pogledamo ce najdemo razred
     *   ce najdemo:
     *   ga uporabimo
     *   ce ne najdemo
     *     naredimo novega
     *     ga v tabelo
     *
     * @param filename Path to Java script.
     */
    public static Script getScript(String filename) throws BaseException {
        try {
            assertScriptExists(filename);
            String class_name = IOTools.getFilePrefix(filename);
            String extension = IOTools.getFileExtension(filename);
            String fullfilename = IOTools.getFullFileName(filename);
            // Compared for equality only, so any change in modification time, even to an older
            // time, forces recompilation.
            long file_change_timestamp = IOTools.getLastModified(fullfilename);
            Class script_class = null;
            ScriptClassInfo script_class_info = null;
            try {
                //iterating through the stored classes
                for(ScriptClassInfo class_info : mLoadedScriptClasses) {
                    //if found same file name:
                    if(class_info.filename.equals(fullfilename)) {
                        //if the script has not changed, reuse its class
                        if(class_info.file_change_timestamp == file_change_timestamp)
                            script_class = class_info.script_class;
                        // The entry is kept even when it is stale, so a recompile updates it
                        // instead of adding a duplicate.
                        script_class_info = class_info;
                        break;
                    }
                }
            } catch(Exception ex) {
            }
            //if the class is not in list
            if(script_class == null) {
                //if it is a py script
                if(extension.toLowerCase().startsWith("py")){
                    PyScript py_script = new PyScript(new String[0]); //py script with no library path
                    Script script = py_script.loadScript(filename);
                    return script;
                }else{
                    //if it is a java script
                    script_class = org.renveno.reflection.Compiler.compileClass(filename);
                    //storing/updating the class in list
                    if(script_class_info == null) {
                        script_class_info = new ScriptClassInfo(script_class, class_name, fullfilename, file_change_timestamp);
                        mLoadedScriptClasses.add(script_class_info);
                    } else {
                        script_class_info.file_change_timestamp = file_change_timestamp;
                        script_class_info.script_class = script_class;
                    }
                }
            }
            // Requires an accessible no-argument constructor. A class that does not extend Script
            // fails the cast and becomes ExternalException.
            Object instance = script_class.newInstance();
            Script script = (Script)instance;
            return script;
        } catch(BaseException ex){
            throw ex;
        } catch(Exception ex){
            throw new ExternalException(ex);
        }
    }
    
    @Override
    public String toString() {
        return "Script";
    }
}
