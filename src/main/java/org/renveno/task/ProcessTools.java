package org.renveno.task;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintWriter;

import org.renveno.BaseException;
import org.renveno.MessageManager;
import org.renveno.ThreadInterruptedException;
import org.renveno.ThreadTools;
import org.renveno.data.IOTools;
import org.renveno.platform.PlatformTools;

/**
 * General utils to deal with processes.
 */
public class ProcessTools {

    public static class ProcessExecutionException extends BaseException {

        public final String command_line;

        ProcessExecutionException(String command_line) {
            super(MessageManager.getProcessExecutionExceptionMsg() + ": " + command_line);
            this.command_line = command_line;
        }
    }

    /**
     *
     * Kill all processes with the given name.
     *
     * @param process_name
     */
    public static void kill(String process_name) {
        try {
            switch (PlatformTools.getPlatform()) {
                case windows:
                    // A bare name gets "*" appended so taskkill matches it with any extension; for
                    // example, "app" becomes "app*".
                    if (!process_name.contains(".") && !process_name.contains("*")) {
                        process_name += "*";
                    }
                    Process p = Runtime.getRuntime().exec("taskkill /f /im " + process_name);
                    // Waits for taskkill to finish. On mac and linux nothing is done, and every
                    // error is ignored.
                    p.waitFor();
                    break;
                case mac:
                    break;
                case linux:
                    break;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Non blocking process status check
     *
     * @param process
     * @return
     */
    public static boolean isProcessRunning(Process process) {
        try {
            // exitValue() throws while the process is still running, so a thrown exception is read
            // as "running".
            process.exitValue();
            return false;
        } catch (Exception ex) {
        }
        return true;
    }

    /**
     * Wait process completion with timeout
     *
     * @param process
     * @param timeout_ms
     * @return true if process completed
     * @throws ThreadInterruptedException
     */
    public static boolean waitProcessQuit(Process process, int timeout_ms) throws ThreadInterruptedException {
        long start = System.currentTimeMillis();
        while (isProcessRunning(process)) {
            // There is no unlimited mode: with 0 this returns false once any time has passed and
            // the process is still running.
            if (System.currentTimeMillis() - start > timeout_ms) {
                return false;
            }
            ThreadTools.sleepWaitLoop();
        }
        return true;
    }

    /**
     * Send string to process stream
     *
     * @param process
     * @param str
     */
    public static void writeProcessStream(Process process, String str) {
        try {
            if (!isProcessRunning(process)) {
                return;
            }
            // The writer is not closed, so the process input stays open for later writes. The
            // flush is needed to deliver the line now.
            PrintWriter out = new PrintWriter(process.getOutputStream());
            out.println(str);
            out.flush();
        } catch (Exception ex) {
        }
    }

    /**
     * Kill process
     *
     * @param process
     */
    public static void kill(Process process) {
        if (!isProcessRunning(process)) {
            return;
        }
        // destroy() is only called while the process is running.
        process.destroy();
    }

    /**
     * execute_and_wait
     *
     * @param command_line
     * @param path_dir
     * @param env_vars
     * @param wait_end
     * @return Process
     * @throws org.renveno.BaseException
     */
    public static Process execute(String command_line, String path_dir, String[] env_vars, boolean wait_end) throws BaseException {
        try {
            if (path_dir == null) {
                // A null directory means the current working directory.
                path_dir = ".";
            }
            File dir = new File(path_dir);
            // Runtime.exec splits the command line on whitespace. A null env_vars inherits this
            // process's environment.
            Process p = Runtime.getRuntime().exec(command_line, env_vars, dir);
            if (wait_end) {
                // The outputs are drained while waiting, or a child that fills a pipe blocks.
                new Thread(() -> { try { p.getErrorStream().transferTo(OutputStream.nullOutputStream()); } catch (Exception ex) {} }).start();
                p.getInputStream().transferTo(OutputStream.nullOutputStream());
                p.waitFor();
            }
            return p;
        } catch (Exception ex) {
            // Any failure is reported as ProcessExecutionException carrying the command line.
            throw new ProcessExecutionException(command_line);
        }
    }

    /**
     * Execute a java class in a separate java process.
     *
     * @param c class to execute (must have a main method
     * @param wait when it completes
     * @return
     * @throws org.renveno.BaseException
     */
    public static Process execute(Class c, boolean wait) throws BaseException {
        return execute(c, wait, null);
    }

    /**
     * Execute a java class in a separate java process.
     *
     * @param c
     * @param wait when it completes
     * @param process_name or null for java
     * @return
     * @throws org.renveno.BaseException
     */
    public static Process execute(Class c, boolean wait, String process_name) throws BaseException {
        return execute(c, null, wait, process_name);
    }

    /**
     *
     * Execute a java class in a separate java process.
     *
     * @param c
     * @param pars parameters or null
     * @param wait when it completes
     * @return Process
     * @throws org.renveno.BaseException
     */
    public static Process execute(Class c, String[] pars, boolean wait) throws BaseException {
        return execute(c, pars, wait, null);
    }

    /**
     *
     *
     * Execute a java class in a separate java process. Parameters are appended separated by blanks, so they must not contain spaces.
     *
     * @param c
     * @param pars parameters or null
     * @param wait when it completes
     * @param process_name name of process (java by default)
     * @return Process
     * @throws org.renveno.BaseException
     */
    public static Process execute(Class c, String[] pars, boolean wait, String process_name) throws BaseException {
        String class_name = c.getName();
        c.getPackage();
        // The current directory serves both as the child's working directory and as the copy
        // destination on Windows.
        String path = IOTools.getFullFileName(".");
        String class_path = PlatformTools.getClassPath();
        boolean windows = PlatformTools.getPlatform() == PlatformTools.Platform.windows;
        String exe = PlatformTools.getJavaBin() + File.separator + (windows ? "java.exe" : "java");
        String executable = exe;
        if (pars == null) {
            pars = new String[0];
        }
        if (process_name != null) {
            switch (PlatformTools.getPlatform()) {
                case windows:
                    // On Windows, java.exe is copied under the given name so the child process
                    // shows that name and kill(process_name) can target it. Copy errors are
                    // ignored.
                    executable = process_name + ".exe";
                    try {
                        IOTools.copyFile(exe, path + File.separator + executable);
                    } catch (BaseException ex) {
                    }
                    break;
                case mac:
                case linux:
                    // On mac and linux the name is only passed as the system property "app".
                    executable += " -Dapp=" + process_name;
                    break;
            }
        }
        // On Windows the classpath is quoted (elsewhere the command line is split on spaces
        // without quote handling); parameters are joined with single spaces, so a parameter
        // containing a space becomes several.
        String quote = windows ? "\"" : "";
        String cmd = executable + " -classpath " + quote + class_path + quote + " " + class_name;
        for (String par : pars) {
            cmd += " " + par;
        }
        Process p = ProcessTools.execute(cmd, path, null, wait);
        return p;
    }
}
