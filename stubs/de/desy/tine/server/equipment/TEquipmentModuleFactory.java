/*
 * Part of a plain stand-in for the TINE control system library (not served): equipment modules
 * registered in this JVM and the links that reach them.
 */
package de.desy.tine.server.equipment;

import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts and stops the server of an equipment module: while it runs, links of this JVM reach
 * the module as /context/exportName/device.
 */
public class TEquipmentModuleFactory {

    private static final Map<String, TEquipmentModule> servers = new ConcurrentHashMap<String, TEquipmentModule>();
    private static int debugLevel = 0;

    private final TEquipmentModule module;
    private final ArrayList<TEquipmentBackgroundTask> tasks = new ArrayList<TEquipmentBackgroundTask>();
    private String context = "DEFAULT", subsystem = "DEFAULT", key = null;
    private boolean exitOnShutdown = true;
    private Timer timer = null;
    private final CountDownLatch stopped = new CountDownLatch(1);

    TEquipmentModuleFactory(TEquipmentModule module) {
        this.module = module;
    }

    /** The module serving /context/server, or null. */
    public static TEquipmentModule getServer(String context, String server) {
        return servers.get((context + "/" + server).toUpperCase());
    }

    public static void setDebugLevel(int level) {
        debugLevel = level;
    }

    public void setExitOnShutdown(boolean value) { exitOnShutdown = value; }
    public void setUseGlobalSynchronization(boolean value) { }
    public void setFecContext(String context) { this.context = context; }
    public void setFecSubsystem(String subsystem) { this.subsystem = subsystem; }

    public void addEquipmentBackgroundTask(TEquipmentBackgroundTask task) {
        tasks.add(task);
    }

    /** Makes the module reachable and starts its background tasks. */
    public synchronized void systemInit(String fecName, int portOffset, String exportName) {
        if (module.getExportName().length() == 0) module.setExportName(exportName);
        key = (context + "/" + module.getExportName()).toUpperCase();
        servers.put(key, module);
        timer = new Timer("TINE " + fecName, true);
        for (final TEquipmentBackgroundTask task : tasks) {
            timer.schedule(new TimerTask() {
                public void run() { task.call(); }
            }, task.interval, task.interval);
        }
        if (debugLevel > 0) System.out.println("TINE server " + fecName + " serving /" + context + "/" + module.getExportName() + " (" + subsystem + ")");
    }

    /** Waits until shutdown, at most timeout ms (-1: no limit). */
    public void systemWait(long timeout) {
        try {
            if (timeout < 0) stopped.await();
            else stopped.await(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    public synchronized void shutdown() {
        if (key != null) servers.remove(key);
        if (timer != null) timer.cancel();
        stopped.countDown();
        if (exitOnShutdown) System.exit(0);
    }
}
