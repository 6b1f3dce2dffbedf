package org.renveno.task;

import org.renveno.BaseException;
import org.renveno.UnsupportedFormatException;
import org.renveno.data.IOTools;

/**
 * All runs share one PyScript, so Python globals left behind by one script remain visible to the
 * next.
 */
public class ScriptManager extends Activity {
    private String[] mLibPath;
    private PyScript mPyScript = null;

    public ScriptManager() {
        this(new String[0]);
    }

    /**
     *
     * @param lib_path Library path for the Python interpreter.
     */
    public ScriptManager(String[] lib_path) {
        mLibPath = lib_path;
        mPyScript = new PyScript(mLibPath);
        // A start time of -1 means no script is running, and getScriptExecutionTime then reports
        // -1.
        setScriptStartTime(-1L);
    }

    public ScriptManager(String[] lib_path, ScriptListener callback) {
        this(lib_path);
        mCallback = callback;
    }

    /**
     * Callback interface, called when a script has finished.
     */
    public interface ScriptListener {
        void onScriptCallback(ScriptManager server, Object result, BaseException error);
    }

    public void setListener(ScriptListener callback) {
        mCallback = callback;
    }

    public String[] getLibPath() {
        return mLibPath;
    }

    /**
     * Checks whether the path is in the library path, ignoring case.
     */
    public boolean isInLibPath(String path) {
        if(mLibPath!=null)
        {
            for(String str : mLibPath)
            {
                // Null entries are skipped, and a null path never matches.
                if(str!=null&&str.equalsIgnoreCase(path))
                    return true;
            }
        }
        return false;
    }
    String mScriptName = "";
    String[] mStrArgs;
    ScriptType mType;
    private ScriptListener mCallback = null;
    Object[] mArgs;
    Object mParent;
    Script mScript = null;

    /**
     * Runs a script. After the script is run, the listener is
     * notified (if present).
     *
     * @param filename Script filename.
     * @param args Arguments to send to the script (may be empty).
     * @param sync Define if method is run synchronically (blocking) or
     *        a asynchronically (another thread will do the work).
     */
    public void runScript(String filename, Object[] args, boolean sync) throws BaseException {
        runScript(filename, null, args, sync);
    }

    public void runScript(String filename, Object parent, Object[] args, boolean sync) throws BaseException {
        // The name is cleared first, so a failed existence check leaves no stale name behind.
        mScriptName = "";
        Script.assertScriptExists(filename);
        setScriptStartTime(-1L);
        mScriptName = filename;
        mParent = parent;
        mArgs = args;
        mScript = null;
        // "pyt" always runs as a plain script. For "py", the choice depends on whether the file
        // mentions the task package. Any other extension is rejected.
        String ext = IOTools.getFileExtension(filename).toLowerCase();
        if (ext.equals("java")) {
            mType = ScriptType.java;
        } else if (ext.equals("jy")) {
            mType = ScriptType.jython;
        } else if (ext.equals("pyt")) {
            mType = ScriptType.python;
        } else if (ext.equals("py")) {
            if(PyScript.isScriptClass(filename))
                mType = ScriptType.jython;
            else
                mType = ScriptType.python;
        } else {
            throw new UnsupportedFormatException(ext);
        }
        switch(mType)
        {
            case python:
                if (args == null)
                    mStrArgs = null;
                else {
                    mStrArgs = new String[args.length];
                    for (int i = 0; i < args.length; i++)
                        mStrArgs[i] = String.valueOf(args[i]);
                }
                break;
            case jython:
                // Falls through to the java case when no interpreter is set.
                if(mPyScript!=null) {
                    mScript = mPyScript.loadScript(filename);
                    break;
                }
            case java:
                mScript = Script.getScript(filename);
                break;
        }
        // Set after loading, so compile and load time are not counted as execution time.
        setScriptStartTime(System.currentTimeMillis());
        start(filename, sync);
    }

    private enum ScriptType {
        java, jython, python
    };

    public String getScriptOutput() throws BaseException {
        return (String) checkResult();
    }

    /**
     * Suppose the script writes:
     * mouse movement good
     * put 4
     *
     * Calling this method with tag "put " returns
     * 4
     *
     * If the tag can't be found, null is returned.
     */
    public String parseScriptOutput(String tag) throws BaseException {
        // Only the first line whose trimmed text starts with tag is used. For example, "  put 4 "
        // with tag "put " gives "4". A tag with leading spaces never matches.
        String res = getScriptOutput();
        String[] lines = res.split("\n");
        for (String line : lines) {
            line = line.trim();
            if (line.startsWith(tag)) {
                return line.substring(tag.length());
            }
        }
        return null;
    }

    public String getScript() {
        return mScriptName;
    }

    @Override
    public void stop() {
        //eventually we could find a way to stop the script..
        mPyScript.reset();
        super.stop();
    }

    private long script_start_time;
    private long getScriptStartTime() {
        return script_start_time;
    }
    private void setScriptStartTime(long l) {
        script_start_time = l;
    }

    public Object run() throws BaseException {
        Object ret = null;
        // run before any runScript call has no type and is rejected.
        if(mType==null)
            throw new UnsupportedFormatException(null);
        switch(mType)
        {
            case python:
                ret = mPyScript.execute(mScriptName, mStrArgs);
                break;
            case jython:
                //run the script by calling the loaded script class
            case java:
                //just call execute
                ret = mScript.execute(mParent, mArgs);
                break;
        }
        return ret;
    }

    @Override
    protected void onFinishedExecution() {
        if (mCallback != null) {
            mCallback.onScriptCallback(this, getResult(), getBackgroundException());
        }
        // Cleared only after the callback, so the listener can still read the execution time.
        setScriptStartTime(-1L);
    }

    /**
     * Milliseconds since the script started, or -1 while none is running.
     */
    public long getScriptExecutionTime() {
        long start = getScriptStartTime();
        if(start==-1L)
            return -1L;
        else
            return System.currentTimeMillis() - start;
    }
}
