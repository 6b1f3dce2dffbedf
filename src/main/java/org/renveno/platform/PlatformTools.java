package org.renveno.platform;

import java.io.File;
import java.lang.ref.WeakReference;

import org.renveno.ThreadInterruptedException;
import org.renveno.ThreadTools;
import org.renveno.TimeoutException;

/**
 * Facts about the platform the program runs on: operating system, Java binary, class path,
 * temporary folder and line separator.
 */
public class PlatformTools {

    public enum Platform {
        windows, mac, linux
    }

    public static Platform getPlatform() {
        String os = System.getProperty("os.name").toLowerCase();
        if (os.startsWith("windows")) {
            return Platform.windows;
        }
        if (os.startsWith("mac")) {
            return Platform.mac;
        }
        return Platform.linux;
    }

    /**
     * Class path of the running program, for child java processes.
     */
    public static String getClassPath() {
        return System.getProperty("java.class.path");
    }

    /**
     * Folder of the java binary of the running program.
     */
    public static String getJavaBin() {
        return System.getProperty("java.home") + File.separator + "bin";
    }

    public static String getTempDir() {
        String ret = System.getProperty("java.io.tmpdir");
        return ret.endsWith(File.separator) ? ret.substring(0, ret.length() - 1) : ret;
    }

    public static String getLineSeparator() {
        return System.getProperty("line.separator");
    }

    /**
     * Settings that must be made before the application's GUI starts: on mac the menu bar goes
     * to the screen and carries the application's name.
     */
    public static void setPlatformSpecifics(Class app_class) {
        if (getPlatform() == Platform.mac) {
            System.setProperty("apple.laf.useScreenMenuBar", "true");
            System.setProperty("com.apple.mrj.application.apple.menu.about.name", app_class.getSimpleName());
        }
    }

    /**
     * Waits until the object of ref is garbage collected.
     */
    public static void waitFinalized(WeakReference<?> ref, int timeout) throws TimeoutException, ThreadInterruptedException {
        long start = System.currentTimeMillis();
        while (ref.get() != null) {
            if (System.currentTimeMillis() - start > timeout) {
                throw new TimeoutException();
            }
            System.gc();
            ThreadTools.sleep(10);
        }
    }
}
