/*
 * Stand-in device (not the real controller): a Delta Tau PMAC on 127.0.0.1 port 1025, answering the
 * 8-byte request header protocol (flush, IP address, get response, control response, DPR get/set)
 * with a small command interpreter: I, P, M and Q variables (set and query), #n motor addressing
 * with J=, J/, K, HOME, P and ? (48-bit status, hex), &n coordinate systems with B<prog>R, A and ??,
 * ??? and ***. Motors move to their jog target at their jog speed (Ix22, counts per ms); running
 * program n homes motor n.
 * Run: java -cp renveno.jar standin.PmacStandIn
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PmacStandIn {

    public static final int PORT = 1025;

    static class Axis {
        double position, target;
        long homingEnd;
        boolean killed;
        long last = System.currentTimeMillis();
    }

    private final ServerSocket server;
    private final Map<String, Double> variables = new HashMap<String, Double>();
    private final Map<Integer, Axis> axes = new HashMap<Integer, Axis>();
    private final int[] dpr = new int[16 * 1024];
    private final Map<Integer, Long> programEnd = new HashMap<Integer, Long>();
    private volatile boolean running = true;

    public PmacStandIn() throws IOException {
        server = new ServerSocket(PORT, 5, InetAddress.getByName("127.0.0.1"));
        for (int m = 1; m <= 8; m++) {
            variables.put("I" + m + "22", 32.0);
            variables.put("I" + m + "19", 0.01);
            variables.put("I" + m + "08", 96.0);
        }
        variables.put("I5", 0.0);
        variables.put("I38", 0.0);
        variables.put("I7200", 6527.0);
        variables.put("I7201", 0.0);
        Connections.accept(server, this::serve, "PmacStandIn");
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (running) {
                byte[] header = new byte[8];
                in.readFully(header);
                int request = header[1] & 0xFF;
                int value = ((header[2] & 0xFF) << 8) | (header[3] & 0xFF);
                int length = ((header[6] & 0xFF) << 8) | (header[7] & 0xFF);
                boolean hasData = request == 0xBF || request == 0xB0 || request == 0xE0 || request == 0xB5;
                byte[] data = new byte[hasData ? length : 0];
                in.readFully(data);
                out.write(answer(request, value, length, data));
                out.flush();
            }
        } catch (IOException ex) {
            // the client left
        }
    }

    synchronized byte[] answer(int request, int value, int length, byte[] data) throws IOException {
        switch (request) {
            case 0xBF: return (respond(new String(data, "ISO-8859-1")) + "\u0006").getBytes("ISO-8859-1");
            case 0xB0: return new byte[]{6};
            case 0xC4: return (control((char) ('a' + value - 1)) + "\u0006").getBytes("ISO-8859-1");
            case 0xE0: return data;
            case 0xB4: {
                ByteArrayOutputStream ret = new ByteArrayOutputStream();
                for (int i = 0; i < length / 4; i++) {
                    int word = dpr[value / 4 + i];
                    for (int b = 0; b < 4; b++) ret.write(word >> (8 * b));
                }
                return ret.toByteArray();
            }
            case 0xB5:
                for (int i = 0; i < data.length / 4; i++)
                    dpr[value / 4 + i] = (data[4 * i] & 0xFF) | (data[4 * i + 1] & 0xFF) << 8 | (data[4 * i + 2] & 0xFF) << 16 | (data[4 * i + 3] & 0xFF) << 24;
                return new byte[]{6};
            default: return new byte[]{6};
        }
    }

    private String control(char c) {
        if (c == 'k' || c == 'a') for (Axis a : axes.values()) { update(a); a.target = a.position; a.killed = c == 'k'; }
        return "";
    }

    private Axis axis(int n) {
        Axis a = axes.computeIfAbsent(n, k -> new Axis());
        update(a);
        return a;
    }

    private void update(Axis a) {
        long now = System.currentTimeMillis();
        double step = variables.getOrDefault("I" + axisNumber(a) + "22", 32.0) * (now - a.last);
        a.last = now;
        if (!a.killed) a.position = Math.abs(a.target - a.position) <= step ? a.target : a.position + Math.signum(a.target - a.position) * step;
    }

    private int axisNumber(Axis a) {
        for (Map.Entry<Integer, Axis> e : axes.entrySet()) if (e.getValue() == a) return e.getKey();
        return 1;
    }

    private static String number(double v) {
        return v == Math.rint(v) && Math.abs(v) < 1e15 ? String.valueOf((long) v) : String.format(Locale.ROOT, "%.4f", v);
    }

    static final Pattern TOKEN = Pattern.compile("(?i)\\*\\*\\*|\\?\\?\\?|\\?\\?|\\?|&(\\d+)|#(\\d+)|([IPMQ])(\\d+)(=(-?[\\d.]+))?|J=(-?[\\d.]+)|J/|HOME(\\d*)|HM|K|P|B(\\d+)(\\.\\d+)?|R|A|\\s+");

    /** Runs a command line; returns its reply lines, each ended by CR. */
    String respond(String line) {
        StringBuilder reply = new StringBuilder();
        Matcher m = TOKEN.matcher(line);
        int motor = 1, cs = 1, program = 0, index = 0;
        while (index < line.length() && m.find(index) && m.start() == index) {
            index = m.end();
            String t = m.group().toUpperCase();
            if (t.isBlank()) continue;
            if (m.group(1) != null) cs = Integer.parseInt(m.group(1));
            else if (m.group(2) != null) motor = Integer.parseInt(m.group(2));
            else if (m.group(3) != null) {
                String name = t.substring(0, 1) + Integer.parseInt(m.group(4));
                if (m.group(6) != null) variables.put(name, Double.parseDouble(m.group(6)));
                else reply.append(number(variables.getOrDefault(name, 0.0))).append('\r');
            } else if (m.group(7) != null) { Axis a = axis(motor); a.killed = false; a.target = Double.parseDouble(m.group(7)); }
            else if (t.equals("J/")) { Axis a = axis(motor); a.target = a.position; a.killed = false; }
            else if (t.equals("K")) axis(motor).killed = true;
            else if (t.startsWith("HOME") || t.equals("HM")) home(m.group(8) != null && !m.group(8).isEmpty() ? Integer.parseInt(m.group(8)) : motor);
            else if (t.equals("P")) reply.append(number(axis(motor).position)).append('\r');
            else if (t.equals("?")) reply.append(String.format("%012X", motorStatus(axis(motor)))).append('\r');
            else if (t.equals("??")) reply.append(String.format("%012X%012X%012X", programEnd.getOrDefault(cs, 0L) > System.currentTimeMillis() ? 0x1000000L : 0L, 0L, 0L)).append('\r');
            else if (t.equals("???")) reply.append("000000000000").append('\r');
            else if (m.group(9) != null) program = Integer.parseInt(m.group(9));
            else if (t.equals("R")) { programEnd.put(cs, System.currentTimeMillis() + 500); home(program); }
            else if (t.equals("A")) { programEnd.remove(cs); for (Axis a : axes.values()) { update(a); a.target = a.position; } }
            else if (t.equals("***")) { variables.clear(); axes.clear(); }
        }
        if (index < line.length()) return "\u0007ERR003\r";
        return reply.toString();
    }

    private void home(int motor) {
        if (motor <= 0) return;
        Axis a = axis(motor);
        a.killed = false;
        a.target = 0;
        a.homingEnd = System.currentTimeMillis() + 300;
    }

    private static long motorStatus(Axis a) {
        boolean homing = System.currentTimeMillis() < a.homingEnd;
        return (a.position == a.target && !homing ? 1L : 0L) | (homing ? 1L << 34 : 0L) | (a.killed ? 1L << 42 : 0L);
    }

    public void close() throws IOException {
        running = false;
        server.close();
    }

    public static void main(String[] args) throws Exception {
        new PmacStandIn();
        System.out.println("PMAC stand-in on 127.0.0.1:" + PORT);
        Thread.currentThread().join();
    }
}
