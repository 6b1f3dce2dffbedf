/*
 * Part of a plain stand-in for the TINE control system library (not served): equipment modules
 * registered in this JVM and the links that reach them.
 */
package de.desy.tine.client;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import de.desy.tine.dataUtils.TDataType;
import de.desy.tine.server.equipment.TEquipmentModule;
import de.desy.tine.server.equipment.TEquipmentModuleFactory;

/**
 * A link to a property of a device /context/server/device: executed once, or attached to call
 * back at an interval (mode 3: every time, mode 2: when the data change).
 */
public class TLink {
    private final String context, server, device, property;
    private final TDataType dout, din;
    private final int access;
    private volatile int status = 0;
    private Timer timer = null;

    public TLink(String deviceName, String property, TDataType dout, TDataType din, int access) {
        String[] parts = deviceName.replaceFirst("^/", "").split("/");
        context = parts.length > 0 ? parts[0] : "";
        server = parts.length > 1 ? parts[1] : "";
        device = parts.length > 2 ? parts[2] : "";
        this.property = property;
        this.dout = dout;
        this.din = din;
        this.access = access;
    }

    /** @return 0 on success, else the error code (86: no such server) */
    public synchronized int execute(int timeout) {
        TEquipmentModule module = TEquipmentModuleFactory.getServer(context, server);
        status = module == null ? 86 : module.call(device, property, dout, din, access);
        return status;
    }

    public int attach(int mode, final TLinkCallback callback, int interval) {
        final boolean on_change = mode == 2;
        timer = new Timer("TLink " + property, true);
        timer.schedule(new TimerTask() {
            String last = null;

            public void run() {
                execute(interval);
                String now = status + ":" + toText(dout == null ? null : dout.getDataObject());
                if (!on_change || !now.equals(last)) callback.callback(TLink.this);
                last = now;
            }
        }, 0, Math.max(interval, 1));
        return 0;
    }

    private static String toText(Object data) {
        if (data instanceof double[]) return Arrays.toString((double[]) data);
        if (data instanceof int[]) return Arrays.toString((int[]) data);
        if (data instanceof char[]) return new String((char[]) data);
        if (data instanceof byte[]) return Arrays.toString((byte[]) data);
        return data instanceof Object[] ? Arrays.deepToString((Object[]) data) : String.valueOf(data);
    }

    public void cancel() {
        if (timer != null) timer.cancel();
        timer = null;
    }

    public int getLinkStatus() {
        return status;
    }

    public String getLastError() {
        return status == 0 ? "" : status == 86 ? "non-existent server /" + context + "/" + server : "TINE error " + status;
    }
}
