/*
 * Wraps a Jython interpreter for running Python code and script files. The constructor initializes
 * Jython once per JVM, then gives each instance its own system state with the given library path
 * entries appended. The eval and execute methods run code on that interpreter; Python errors
 * become PythonScriptException and other failures become ExternalException. loadScript runs a file
 * and turns an instance of its class into a Java Script. The static helpers only read a file's
 * text: one extracts a leading docstring, the other checks whether the text mentions this package.
 */
package org.renveno.task;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.renveno.BaseException;
import org.renveno.ExternalException;
import org.renveno.MessageManager;
import org.renveno.data.DataException;
import org.renveno.data.IOTools;
import org.renveno.data.Logger;
import org.python.core.PyException;
import org.python.core.PyObject;
import org.python.core.PyString;
import org.python.core.PySystemState;
import org.python.util.PythonInterpreter;

/** A helper class for  using Jython scripts.
 */
public class PyScript {

    public static class PythonScriptException extends ExternalException {

        public final String desc;

        private PythonScriptException(String desc, PyException cause) {
            // The message is the script-error prefix alone when desc is null, otherwise the
            // prefix, ": " and desc.
            super(desc==null? MessageManager.getScriptExceptionMsg() : MessageManager.getScriptExceptionMsg()+": "+desc, cause);
            this.desc = desc;
        }

        public PythonScriptException(PyException cause) {
            this(getPyExceptionDesc(cause), cause);
        }

        /**
         * Prefers the exception value's text and falls back to the type's name, so desc can still
         * be null when both lookups fail.
         */
        static String getPyExceptionDesc(PyException ex) {
            String value = getPyExceptionValue(ex);
            if(value!=null)
                return value;
            //otherwise, try getting the type
            String type = getPyExceptionType(ex);
            return type;
        }

        static final String NoneStr = "None";
        /**
         * Returns null when the value is absent, renders as an empty string, or renders as the
         * literal "None".
         */
        static String getPyExceptionValue(PyException ex) {
            //first, try getting the value
            if(ex.value!=null)
            {
                Object value = ex.value.__str__();
                if(value!=null)
                {
                    String value_str = value.toString();
                    if(value_str.length()>0 && !value_str.equals(NoneStr))
                        return value_str;
                }
            }
            return null;
        }

        /**
         * Tries the type's __name__ attribute first, then the type's own string form, and returns
         * null if neither gives usable text.
         */
        static String getPyExceptionType(PyException ex) {
            if(ex.type!=null)
            {
                PyObject type = ex.type;
                if(type!=null)
                {
                    Object type_name = type.__findattr__("__name__");
                    if(type_name!=null && type_name.toString().length()>0 && !type_name.equals(NoneStr))
                        return type_name.toString();
                    else if(type.toString().length()>0 && !type.equals(NoneStr))
                        return type.toString();
                }
            }
            return null;
        }
    }

    PythonInterpreter interp = null;

    /**
     * Shared by all instances, so PythonInterpreter.initialize runs only on the first
     * construction.
     */
    private static boolean initialized = false;

    /** Initialize. Set library path.
     */
    public PyScript(String[] library_path) {
        if(!initialized)
        {
            PythonInterpreter.initialize(System.getProperties(), null, new String[0]);
            initialized = true;
        }
        // The library paths are appended to this fresh state, which is passed to this instance's
        // interpreter.
        PySystemState ss = new PySystemState();
        if(library_path!=null)
        {
            for(String path : library_path)
            {
                // Null and empty entries are skipped rather than added to sys.path.
                if(path!=null&&path.length()>0)
                    ss.path.append(new PyString(path));
            }
        }
        interp = new PythonInterpreter(null, ss);
    }

    public void reset() {
    }

    /** Evaluate a string with one Python expression */
    public String eval(String string) throws BaseException {
        try {
            return interp.eval(string).toString();
        } catch (PyException ex) {
            throw new PythonScriptException(ex);
        } catch (Exception ex) {
            throw new ExternalException(ex);
        }
    }

    /** Execute the Python code in the string. */
    public void execute(String python_code) throws BaseException {
        try {
            // Runs statements for their effects and returns nothing; use eval to get a value back.
            interp.exec(python_code);
        } catch (PyException ex) {
            throw new PythonScriptException(ex);
        } catch (Exception ex) {
            throw new ExternalException(ex);
        }
    }

    /** Execute a Python script.
     * @param  file_name  Name of the file which contains the script.
     * @param  args  Arguments to pass to the script. The script accesses them
     *                    through sys.argv, after the file name.
     * @return Output from the script.
     */
    public String execute(String file_name, String[] args) throws BaseException {
        String ret = "";
        try {
            Script.assertScriptExists(file_name);
            OutputStream stderr = new ByteArrayOutputStream();
            OutputStream stdout = new ByteArrayOutputStream();
            interp.setErr(stderr);
            interp.setOut(stdout);
            interp.exec("import sys");
            // values are passed as objects, not spliced into the code
            interp.set("_argv_item", file_name);
            interp.exec("sys.argv=[_argv_item]");
            if (args != null)
                for (int i = 0; i < args.length; i++) {
                    interp.set("_argv_item", args[i]);
                    interp.exec("sys.argv.append(_argv_item)");
                }
            interp.exec("del _argv_item");
            interp.execfile(file_name);
            // Returns trimmed stdout. Any non-blank stderr output raises a BaseException prefixed
            // "ERROR: ", even when the script itself raised nothing.
            ret = stdout.toString().trim();
            String err = stderr.toString().trim();
            if(err.length()>0)
                throw new BaseException("ERROR: "+err);
        } catch (BaseException ex) {
            // Rethrown unchanged so the stderr error and a missing-file error keep their own
            // types.
            throw ex;
        } catch (PyException ex) {
            throw new PythonScriptException(ex);
        } catch (Exception ex) {
            throw new ExternalException(ex);
        }
        return ret;
    }

    /**Interprets the script, wraps it with a Script and returns it*/
    public Script loadScript(String file_name) throws BaseException {
        try{
            Script.assertScriptExists(file_name);
            String class_name = IOTools.getFilePrefix(file_name);
            interp.execfile(file_name);
            //converting it to the Java Class
            PyObject py_script = interp.eval(class_name+"()");
            Script script = (Script)py_script.__tojava__(Script.class);
            return script;
        }catch(BaseException ex){
            Logger.trace(this, ex);
            throw ex;
        }catch(PyException ex){
            Logger.trace(this, ex);
            throw new PythonScriptException(ex);
        }catch(Exception ex){
            Logger.trace(this, ex);
            throw new ExternalException(ex);
        }
    }

    public static String getHeaderComment(String file_name) {
        String delimiter = "\"\"\"";
        if(!IOTools.existPath(file_name))
            return null;
        try {
            String str = IOTools.getStringFromFile(file_name);
            if(!str.startsWith(delimiter))
                return null;
            // The search starts after the opening quotes. A missing closing delimiter (-1) or an
            // empty docstring (index 3) gives null. For example, '"""Doc"""' has its closing
            // quotes at 6 and returns "Doc".
            int index = str.indexOf(delimiter, delimiter.length());
            if(index<=delimiter.length()||index>=str.length())
                return null;
            return str.substring(delimiter.length(), index).trim();
        } catch(Exception ex){
        }
        // Read failures are swallowed, so callers get null for those as well.
        return null;
    }

    public static boolean isScriptClass(String file_name) throws DataException {
        // A plain substring search over the whole file, so a mention inside a comment or a string
        // also counts.
        String token = "org.renveno.task";
        String str = IOTools.getStringFromFile(file_name);
        return str.indexOf(token) >= 0;
    }
}
