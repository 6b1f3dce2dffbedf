/*
 * Stand-in device (not the real robot): a Staubli arm controller on 127.0.0.1. On its command port
 * it answers each VAL3 statement with "<statement without ;>%<number>%<status>" (status "ok", or
 * "invalid parameter value" for an unknown point or statement); on the next port it pushes status
 * records "j1%..%j6%speed%loop%inPosition%mode%pincerOpened%pincerClosed%x%y%z%rx%ry%rz" ten times a
 * second. Joints and the cartesian pose move toward their targets at the monitor speed.
 * Run: java -cp renveno.jar standin.StaubliStandIn [port] (default 9001, status on 9002).
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StaubliStandIn {

    private final ServerSocket commands, status;
    private final double[] joints = new double[6], jointTarget = new double[6];
    private final double[] pose = {300, 0, 400, 0, 180, 0}, poseTarget = pose.clone();
    private final double[] home = pose.clone();
    private final Map<String, double[]> points = new HashMap<String, double[]>();
    private final Map<String, Boolean> jointPoints = new HashMap<String, Boolean>();
    private double speed = 10;
    private boolean power, pincerOpened = true, moving = true;
    private volatile boolean running = true;

    public StaubliStandIn(int port) throws IOException {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        commands = new ServerSocket(port, 5, local);
        status = new ServerSocket(port + 1, 5, local);
        points.put("pHome", home);
        jointPoints.put("pHome", false);
        points.put("jHome", new double[6]);
        jointPoints.put("jHome", true);
        daemon(() -> accept(commands, this::serveCommands));
        daemon(() -> accept(status, this::serveStatus));
    }

    private static void daemon(Runnable run) {
        Thread thread = new Thread(run, "StaubliStandIn");
        thread.setDaemon(true);
        thread.start();
    }

    interface Session { void run(Socket socket) throws Exception; }

    private void accept(ServerSocket server, Session session) {
        while (running) {
            try {
                Socket socket = server.accept();
                daemon(() -> {
                    try (Socket s = socket) { session.run(s); } catch (Exception ex) { /* client left */ }
                });
            } catch (IOException ex) {
                return;
            }
        }
    }

    private synchronized void step(double seconds) {
        double rate = speed * 10 * seconds;
        boolean still = true;
        for (int i = 0; i < 6; i++) {
            if (moving) {
                joints[i] = approach(joints[i], jointTarget[i], rate);
                pose[i] = approach(pose[i], poseTarget[i], rate);
            }
            still &= joints[i] == jointTarget[i] && pose[i] == poseTarget[i];
        }
        if (still) moving = true;
    }

    private static double approach(double value, double target, double rate) {
        return Math.abs(target - value) <= rate ? target : value + Math.signum(target - value) * rate;
    }

    private synchronized boolean inPosition() {
        for (int i = 0; i < 6; i++) if (joints[i] != jointTarget[i] || pose[i] != poseTarget[i]) return false;
        return true;
    }

    private void serveStatus(Socket socket) throws Exception {
        OutputStream out = socket.getOutputStream();
        long last = System.currentTimeMillis();
        while (running) {
            Thread.sleep(100);
            long now = System.currentTimeMillis();
            step((now - last) / 1000.0);
            last = now;
            StringBuilder record = new StringBuilder();
            synchronized (this) {
                for (double j : joints) record.append(format(j)).append('%');
                record.append(format(speed)).append('%').append(power ? 1 : 0).append('%').append(inPosition() ? 1 : 0)
                        .append("%1%").append(pincerOpened ? 1 : 0).append('%').append(pincerOpened ? 0 : 1);
                for (double p : pose) record.append('%').append(format(p));
            }
            out.write(record.toString().getBytes("ISO-8859-1"));
            out.flush();
        }
    }

    private static String format(double value) {
        return String.format(Locale.ROOT, "%.3f", value);
    }

    private void serveCommands(Socket socket) throws Exception {
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            String command = new String(buffer, 0, n, "ISO-8859-1").trim();
            String[] reply = execute(command.endsWith(";") ? command.substring(0, command.length() - 1) : command);
            String text = (command.endsWith(";") ? command.substring(0, command.length() - 1) : command) + "%" + reply[0] + "%" + reply[1];
            out.write(text.getBytes("ISO-8859-1"));
            out.flush();
        }
    }

    static final Pattern NUMBERS = Pattern.compile("\\{([^}]*)\\}");

    private static double[] numbers(String text) {
        Matcher m = NUMBERS.matcher(text);
        if (!m.find()) throw new IllegalArgumentException(text);
        String[] parts = m.group(1).split(",");
        double[] ret = new double[6];
        for (int i = 0; i < 6; i++) ret[i] = Double.parseDouble(parts[i].trim());
        return ret;
    }

    /** Runs one statement; returns its number and status. */
    synchronized String[] execute(String s) {
        String ok = "ok", invalid = "invalid parameter value";
        try {
            if (s.equals("keepAlive") || s.startsWith("dio")) return new String[]{"0", ok};
            if (s.equals("enablePower()")) { power = true; return new String[]{"0", ok}; }
            if (s.equals("disablePower()")) { power = false; return new String[]{"0", ok}; }
            if (s.startsWith("setMonitorSpeed(")) { speed = Double.parseDouble(s.substring(16, s.length() - 1)); return new String[]{"0", ok}; }
            if (s.equals("open(tPince)")) { pincerOpened = true; return new String[]{"0", ok}; }
            if (s.equals("close(tPince)")) { pincerOpened = false; return new String[]{"0", ok}; }
            if (s.equals("stop") || s.equals("resetMotion()")) {
                System.arraycopy(joints, 0, jointTarget, 0, 6);
                System.arraycopy(pose, 0, poseTarget, 0, 6);
                return new String[]{"0", ok};
            }
            if (s.equals("stopMove()")) { moving = false; return new String[]{"0", ok}; }
            if (s.equals("restartMove()")) { moving = true; return new String[]{"0", ok}; }
            if (s.equals("resetMotion(jHome)")) s = "movej(jHome,tPince,mNomSpeed)";
            if (s.startsWith("movej(")) {
                String point = s.substring(6, s.indexOf(','));
                double[] target = points.get(point);
                if (target == null || !power) return new String[]{"0", invalid};
                // Only the point name is read here; the tool and motion-descriptor arguments are
                // ignored. A joint point sets only the joint targets and a cartesian point only
                // the pose targets, so the other set stays where it was, unlike a real arm, whose
                // tool pose always follows from its joint angles.
                System.arraycopy(target, 0, jointPoints.get(point) ? jointTarget : poseTarget, 0, 6);
                return new String[]{"0", ok};
            }
            if (s.equals("jDestPos=herej()")) { points.put("jDestPos", joints.clone()); jointPoints.put("jDestPos", true); return new String[]{"0", ok}; }
            if (s.startsWith("pDestPos=here(")) { points.put("pDestPos", pose.clone()); jointPoints.put("pDestPos", false); return new String[]{"0", ok}; }
            Matcher m = Pattern.compile("(\\w+)\\.j([1-6])=(.+)").matcher(s);
            if (m.matches() && points.containsKey(m.group(1))) {
                points.get(m.group(1))[Integer.parseInt(m.group(2)) - 1] = Double.parseDouble(m.group(3));
                return new String[]{"0", ok};
            }
            m = Pattern.compile("(\\w+)\\.trsf\\.(x|y|z|rx|ry|rz)=(.+)").matcher(s);
            if (m.matches() && points.containsKey(m.group(1))) {
                points.get(m.group(1))[java.util.Arrays.asList("x", "y", "z", "rx", "ry", "rz").indexOf(m.group(2))] = Double.parseDouble(m.group(3));
                return new String[]{"0", ok};
            }
            m = Pattern.compile("(\\w+)(\\.trsf)?=\\{.*\\}").matcher(s);
            if (m.matches()) {
                points.put(m.group(1), numbers(s));
                jointPoints.put(m.group(1), m.group(2) == null);
                return new String[]{"0", ok};
            }
            m = Pattern.compile("numRet=distance\\(position\\((\\w+), world\\), position\\(here\\(tPince, world\\), world\\)\\)").matcher(s);
            if (m.matches() && points.containsKey(m.group(1))) {
                double[] p = points.get(m.group(1));
                return new String[]{format(Math.sqrt(Math.pow(p[0] - pose[0], 2) + Math.pow(p[1] - pose[1], 2) + Math.pow(p[2] - pose[2], 2))), ok};
            }
        } catch (Exception ex) {
            // a malformed statement
        }
        return new String[]{"0", invalid};
    }

    public void close() throws IOException {
        running = false;
        commands.close();
        status.close();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9001;
        new StaubliStandIn(port);
        System.out.println("Staubli stand-in on 127.0.0.1:" + port + " (status " + (port + 1) + ")");
        Thread.currentThread().join();
    }
}
