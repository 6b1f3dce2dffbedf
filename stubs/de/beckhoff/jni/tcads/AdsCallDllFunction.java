/*
 * Stand-in for the Beckhoff TwinCAT ADS library (a JNI library, not served): an in-process PLC.
 * It answers one AMS NetId and a set of ports (TwinCAT.properties beside this class, which also
 * holds the initial memory and the symbols); its ADS and device state; a little-endian memory per
 * port, index group and offset where reads return what writes stored; symbol handles (group
 * 0xF003 gives the handle of a name, 0xF005 + handle its data); device notifications; the NC
 * axes of the NC port, which move toward their target at their speed; the parts that outputs
 * move, whose position inputs follow their output after a travel time; inputs on while NC axes
 * stand within ranges (position sensors); and trigger outputs, whose rising edge signals another
 * stand-in over a local connection.
 */
package de.beckhoff.jni.tcads;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import de.beckhoff.jni.JNIByteBuffer;
import de.beckhoff.jni.JNILong;

/**
 * All state is static and loaded once at class initialisation, so every caller in the JVM shares
 * one simulated PLC with no AMS router or network. Requests pass check, then read or write under
 * the class lock, and output changes schedule input updates and trigger connections on one daemon
 * timer.
 */
public class AdsCallDllFunction {

    static final int ERR_PORT_NOT_FOUND = 6, ERR_MACHINE_NOT_FOUND = 7, ERR_BAD_PARAMETER_SIZE = 0x705,
            ERR_SYMBOL_NOT_FOUND = 0x710, ERR_INVALID_NOTIFICATION = 0x714, ERR_CONTROLLER_NOT_ENABLED = 0x4260;

    private static final Properties model = new Properties();
    private static final Map<String, Byte> memory = new HashMap<String, Byte>();
    private static final ArrayList<String[]> symbols = new ArrayList<String[]>();
    private static final Map<String, String[]> moves = new HashMap<String, String[]>(), triggers = new HashMap<String, String[]>(),
            sensors = new HashMap<String, String[]>();
    private static final Map<Integer, Axis> axes = new HashMap<Integer, Axis>();
    private static final AdsCallbackObject callbacks = new AdsCallbackObject();
    private static final Map<Long, TimerTask> notifications = new HashMap<Long, TimerTask>();
    private static final Timer timer = new Timer("TwinCAT stand-in notifications", true);
    private static String netId;
    private static int[] ports;
    private static int ncPort, adsState = 5, devState = 0;
    private static long lastPort = 30000, lastNotification = 0;

    static {
        try (InputStream in = AdsCallDllFunction.class.getResourceAsStream("TwinCAT.properties")) {
            if (in != null) model.load(in);
        } catch (Exception ex) {
            throw new ExceptionInInitializerError(ex);
        }
        netId = model.getProperty("netid", "127.0.0.1.1.1");
        ports = Arrays.stream(model.getProperty("ports", "").trim().split("\\s+")).filter(s -> !s.isEmpty()).mapToInt(Integer::parseInt).toArray();
        ncPort = Integer.parseInt(model.getProperty("nc.port", "500"));
        for (int i = 1; i <= Integer.parseInt(model.getProperty("nc.axes", "0")); i++) axes.put(i, new Axis());
        for (String key : model.stringPropertyNames()) {
            String[] k = key.split("\\.");
            if (k[0].equals("mem")) {
                String[] bytes = model.getProperty(key).trim().split("\\s+");
                for (int i = 0; i < bytes.length; i++) memory.put(address(Integer.parseInt(k[1]), Long.parseLong(k[2], 16), Long.parseLong(k[3], 16) + i), (byte) Integer.parseInt(bytes[i], 16));
            } else if (k[0].equals("symbol")) {
                symbols.add(model.getProperty(key).trim().split("\\s+"));
            } else if (k[0].equals("move") || k[0].equals("trigger") || k[0].equals("at")) {
                String[] v = model.getProperty(key).trim().split("\\s+");
                (k[0].equals("move") ? moves : k[0].equals("at") ? sensors : triggers).put(address(Integer.parseInt(v[0]), Long.parseLong(v[1], 16), Long.parseLong(v[2], 16)), v);
            }
        }
    }

    /** An NC axis: position, target, speed and status. */
    static class Axis {
        double position = 0, target = 0, speed = 10;
        int control = 0x6, override = 1000000, error = 0;
        boolean moving = false, referencing = false, referenced = false;
        long last = System.currentTimeMillis();

        synchronized void update() {
            long now = System.currentTimeMillis();
            if (moving && (control & 1) != 0) {
                double step = speed * override / 1e6 * (now - last) / 1000.0;
                if (Math.abs(target - position) <= step) {
                    position = target;
                    moving = false;
                    if (referencing) referenced = true;
                    referencing = false;
                } else {
                    position += Math.signum(target - position) * step;
                }
            }
            last = now;
        }

        synchronized int status() {
            update();
            return (moving ? 0 : 1) | (referenced ? 2 : 0) | (!moving && position == target ? 4 : 0)
                    | ((control & 1) != 0 ? 0x100000 : 0) | (error != 0 ? 0x80000000 : 0);
        }

        synchronized int moveTo(double position, double speed) {
            update();
            if ((control & 1) == 0) return ERR_CONTROLLER_NOT_ENABLED;
            target = position;
            if (speed > 0) this.speed = speed;
            moving = true;
            return 0;
        }
    }

    private static String address(int port, long group, long offset) {
        return port + ":" + Long.toHexString(group) + ":" + Long.toHexString(offset);
    }

    private static ByteBuffer le(byte[] b) {
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static long check(AmsAddr addr) {
        if (!addr.getNetIdString().equals(netId)) return ERR_MACHINE_NOT_FOUND;
        for (int p : ports) if (p == addr.mPort) return 0;
        return ERR_PORT_NOT_FOUND;
    }

    /**
     * A fixed version from the AdsVersion defaults, not that of an installed DLL.
     */
    public static AdsVersion adsGetDllVersion() { return new AdsVersion(); }
    /**
     * Hands out 30001, 30002 and so on without contacting a router, and no later call checks these
     * numbers.
     */
    public static synchronized long adsPortOpen() { return ++lastPort; }
    /**
     * Closes nothing, unlike the library, which releases the opened port.
     */
    public static long adsPortClose() { return 0; }
    /**
     * The timeout is ignored, since calls here never wait.
     */
    public static long adsSyncSetTimeout(long timeout) { return 0; }
    public static AdsCallbackObject getAdsCallbackObject() { return callbacks; }

    /**
     * Fills in only the NetId and leaves mPort as it was, whereas the library also sets the port.
     */
    public static long getLocalAddress(AmsAddr addr) {
        addr.setNetIdString(netId);
        return 0;
    }

    public static synchronized long adsSyncReadStateReq(AmsAddr addr, AdsState ads, AdsState dev) {
        ads.state = adsState;
        dev.state = devState;
        return check(addr);
    }

    /**
     * The version argument is left untouched, while the library fills it with the device version.
     */
    public static long adsSyncReadDeviceInfoReq(AmsAddr addr, AdsDevName name, AdsVersion version) {
        name.name = "TwinCAT stand-in port " + addr.mPort;
        return check(addr);
    }

    public static synchronized long adsSyncWriteControlReq(AmsAddr addr, int ads, int dev, long length, JNIByteBuffer data) {
        long err = check(addr);
        if (err == 0) { adsState = ads; devState = dev; }
        return err;
    }

    /**
     * The length argument is ignored, and the whole buffer is filled whatever its size.
     */
    public static long adsSyncReadReq(AmsAddr addr, long group, long offset, long length, JNIByteBuffer data) {
        long err = check(addr);
        return err != 0 ? err : read(addr.mPort, group, offset, data.getByteArray());
    }

    /**
     * Likewise writes the whole buffer and ignores length.
     */
    public static long adsSyncWriteReq(AmsAddr addr, long group, long offset, long length, JNIByteBuffer data) {
        long err = check(addr);
        return err != 0 ? err : write(addr.mPort, group, offset, data.getByteArray());
    }

    /** Group 0xF003: the handle of the symbol whose name is written. */
    public static long adsSyncReadWriteReq(AmsAddr addr, long group, long offset, long rlength, JNIByteBuffer rdata, long wlength, JNIByteBuffer wdata) {
        long err = check(addr);
        if (err != 0) return err;
        if (group != 0xF003) return 0x702;
        String name = new String(wdata.getByteArray()).trim();
        for (int i = 0; i < symbols.size(); i++) {
            if (symbols.get(i)[0].equalsIgnoreCase(name) && Integer.parseInt(symbols.get(i)[1]) == addr.mPort) {
                if (rdata.getUsedBytesCount() < 4) return ERR_BAD_PARAMETER_SIZE;
                le(rdata.getByteArray()).putInt(i + 1);
                return 0;
            }
        }
        return ERR_SYMBOL_NOT_FOUND;
    }

    /**
     * Apart from bad symbol handles, any group and offset on an answered port succeeds, and bytes
     * never stored read as 0, where a real PLC refuses areas it lacks.
     */
    private static synchronized long read(int port, long group, long offset, byte[] data) {
        if (group == 0xF005) {
            String[] s = offset >= 1 && offset <= symbols.size() ? symbols.get((int) offset - 1) : null;
            return s == null ? ERR_SYMBOL_NOT_FOUND : read(port, Long.parseLong(s[2], 16), Long.parseLong(s[3], 16), data);
        }
        Axis axis = port == ncPort ? axes.get((int) (group & 0xFF)) : null;
        if (axis != null && (group & 0xFF00) == 0x4100 && offset == 0x10002) {
            axis.update();
            le(data).putDouble(axis.position);
            return 0;
        }
        if (axis != null && (group & 0xFF00) == 0x4300 && (offset == 0x1 || offset == 0x21 || offset == 0x81 || offset == 0xB1)) {
            le(data).putInt(offset == 0x1 ? axis.control : offset == 0x21 ? axis.override : offset == 0x81 ? axis.status() : axis.error);
            return 0;
        }
        for (int i = 0; i < data.length; i++) {
            String[] sensor = sensors.get(address(port, group, offset + i));
            Byte b = sensor != null ? sensor(sensor) : memory.get(address(port, group, offset + i));
            data[i] = b == null ? 0 : b;
        }
        return 0;
    }

    private static synchronized long write(int port, long group, long offset, byte[] data) {
        if (group == 0xF005) {
            String[] s = offset >= 1 && offset <= symbols.size() ? symbols.get((int) offset - 1) : null;
            return s == null ? ERR_SYMBOL_NOT_FOUND : write(port, Long.parseLong(s[2], 16), Long.parseLong(s[3], 16), data);
        }
        Axis axis = port == ncPort ? axes.get((int) (group & 0xFF)) : null;
        if (axis != null && (group & 0xFF00) == 0x4300 && (offset == 0x1 || offset == 0x21)) {
            synchronized (axis) {
                axis.update();
                if (offset == 0x1) axis.control = le(data).getInt();
                else axis.override = le(data).getInt();
            }
            return 0;
        }
        if (axis != null && (group & 0xFF00) == 0x4200) return axisFunction(axis, offset, data);
        for (int i = 0; i < data.length; i++) {
            Byte former = memory.put(address(port, group, offset + i), data[i]);
            if ((former == null ? 0 : former) != data[i]) changed(address(port, group, offset + i), data[i] != 0);
        }
        return 0;
    }

    /**
     * An output changed. The part it moves leaves both its position inputs off while it travels,
     * then sets the input of the output's state if the output still holds it; a trigger output's
     * rising edge connects to the stand-in it triggers and sends it a line.
     */
    private static void changed(final String output, final boolean on) {
        final String[] move = moves.get(output);
        if (move != null) {
            input(move, move[4], 0);
            input(move, move[5], 0);
            timer.schedule(new TimerTask() {
                public void run() {
                    synchronized (AdsCallDllFunction.class) {
                        Byte now = memory.get(output);
                        if ((now != null && now != 0) == on) input(move, on ? move[4] : move[5], 1);
                    }
                }
            }, Long.parseLong(move[3]));
        }
        final String[] trigger = triggers.get(output);
        if (trigger != null && on) {
            timer.schedule(new TimerTask() {
                public void run() {
                    String[] host = trigger[3].split(":");
                    try (Socket socket = new Socket(host[0], Integer.parseInt(host[1]))) {
                        socket.getOutputStream().write('\n');
                    } catch (IOException ex) {
                        // Nothing listens: the trigger reaches no device, as with its cable unplugged.
                    }
                }
            }, 0);
        }
    }

    /** A position sensor: 1 while each axis listed (axis:from:to) stands within its range. */
    private static Byte sensor(String[] sensor) {
        for (int i = 3; i < sensor.length; i++) {
            String[] range = sensor[i].split(":");
            Axis axis = axes.get(Integer.parseInt(range[0]));
            synchronized (axis) {
                axis.update();
                if (axis.position < Double.parseDouble(range[1]) || axis.position > Double.parseDouble(range[2])) return (byte) 0;
            }
        }
        return (byte) 1;
    }

    /** Sets an input given as group.offset (hex) on the port of a move; - is none. */
    private static void input(String[] move, String input, int value) {
        if (input.equals("-")) return;
        String[] a = input.split("\\.");
        memory.put(address(Integer.parseInt(move[0]), Long.parseLong(a[0], 16), Long.parseLong(a[1], 16)), (byte) value);
    }

    /** The NC axis functions: reset, stop, clear, calibrate, new end position, set position, start. */
    private static long axisFunction(Axis axis, long function, byte[] data) {
        synchronized (axis) {
            axis.update();
            ByteBuffer b = le(data);
            switch ((int) function) {
                case 0x1: case 0x3: axis.error = 0; return 0;
                case 0x2: axis.target = axis.position; axis.moving = false; axis.referencing = false; return 0;
                case 0x10: axis.referencing = true; return axis.moveTo(0, 0);
                case 0x11: return data.length < 12 ? ERR_BAD_PARAMETER_SIZE : axis.moveTo(target(axis, b.getInt(0), b.getDouble(4)), 0);
                case 0x12: return data.length < 24 ? ERR_BAD_PARAMETER_SIZE : axis.moveTo(target(axis, b.getInt(4), b.getDouble(8)), b.getDouble(16));
                case 0x1A: if (data.length < 12) return ERR_BAD_PARAMETER_SIZE; axis.position = axis.target = b.getDouble(4); return 0;
                case 0x1B: axis.referenced = true; return 0;
                case 0x20: return data.length < 20 ? ERR_BAD_PARAMETER_SIZE : axis.moveTo(target(axis, b.getInt(0), b.getDouble(4)), b.getDouble(12));
                default: return 0x701;
            }
        }
    }

    /** Type 2 is relative to the current position, others absolute. */
    private static double target(Axis axis, int type, double position) {
        return type == 2 ? axis.position + position : position;
    }

    /** Calls the listeners with the first bytes of the data each cycle (mode 4: when they change). */
    public static synchronized long adsSyncAddDeviceNotificationReq(final AmsAddr addr, final long group, final long offset, final AdsNotificationAttrib attrib, final long hUser, JNILong handle) {
        long err = check(addr);
        if (err != 0) return err;
        final long id = ++lastNotification;
        handle.setLong(id);
        TimerTask task = new TimerTask() {
            int last;
            boolean first = true;

            public void run() {
                byte[] bytes = new byte[Math.min(attrib.cbLength, 4)];
                read(addr.mPort, group, offset, bytes);
                int value = le(Arrays.copyOf(bytes, 4)).getInt();
                if (first || attrib.transMode != 4 || value != last) {
                    for (CallbackListenerAdsState l : callbacks.listeners) l.onEvent(addr, new AdsNotificationHeader(id, value, System.currentTimeMillis()), hUser);
                }
                first = false;
                last = value;
            }
        };
        notifications.put(id, task);
        timer.schedule(task, 0, Math.max(attrib.changeFilter / 10000, 10));
        return 0;
    }

    public static synchronized long adsSyncDelDeviceNotificationReq(AmsAddr addr, JNILong handle) {
        TimerTask task = notifications.remove(handle.getLong());
        if (task == null) return ERR_INVALID_NOTIFICATION;
        task.cancel();
        return 0;
    }
}
