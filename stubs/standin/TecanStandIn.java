/*
 * Stand-in device (not the real instrument): Tecan pumps and valves sharing one serial bus, in the
 * DT protocol ("/" address command CR; reply "/0" status data ETX CR LF). Each address keeps its
 * plunger or rotor position, speeds, valve position and auxiliary outputs; moves take the time their
 * distance needs at the top speed, and the status says busy ('@') until they end, idle ('`') after.
 * Errors come in the low nibble of the status: 3 invalid operand, 2 invalid command, 7 not
 * initialized, 15 command overflow.
 */
package standin;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TecanStandIn extends SerialStandIn {

    static class Unit {
        boolean initialized;
        boolean microstep;
        long position;           // increments (syringe) or microsteps turned (pump)
        long target;
        long moveStart, moveEnd; // ms
        long from;
        int topSpeed = 1400, startSpeed = 900, cutoffSpeed = 900, slope = 14, backlash = 12, deadVolume = 30;
        char valve = 'i';
        int outputs;
        boolean paused;

        long positionNow() {
            long now = System.currentTimeMillis();
            if (now >= moveEnd || moveEnd == moveStart) return target;
            return from + (target - from) * (now - moveStart) / (moveEnd - moveStart);
        }

        boolean busy() {
            return System.currentTimeMillis() < moveEnd;
        }

        void moveTo(long destination) {
            from = positionNow();
            target = destination;
            moveStart = System.currentTimeMillis();
            moveEnd = moveStart + Math.abs(destination - from) * 1000 / Math.max(1, topSpeed * (microstep ? 8 : 1));
        }

        void stopMove() {
            target = positionNow();
            moveEnd = moveStart = System.currentTimeMillis();
        }
    }

    private final Map<Character, Unit> units = new HashMap<Character, Unit>();
    private static final Pattern COMMAND = Pattern.compile("(Y1P|Y1D|\\?|[A-Za-z])(-?\\d*)");

    public TecanStandIn(java.net.Socket line) throws IOException {
        super(line);
    }

    synchronized Unit unit(char address) {
        Unit unit = units.get(address);
        if (unit == null) units.put(address, unit = new Unit());
        return unit;
    }

    @Override
    protected void serve() throws IOException {
        String frame = readUntil("\r");
        int start = frame.indexOf('/');
        if (start < 0 || frame.length() < start + 2) return;
        Unit unit = unit(frame.charAt(start + 1));
        String command = frame.substring(start + 2);
        int error = 0;
        String data = "";
        synchronized (unit) {
            if (command.startsWith("?")) {
                data = query(unit, command.substring(1));
                if (data == null) { error = 2; data = ""; }
            } else if (!command.equals("Q")) {
                error = execute(unit, command);
            }
            int status = (unit.busy() ? 0x40 : 0x60) | error;
            send("/0" + (char) status + data + "\u0003\r\n");
        }
    }

    static String query(Unit unit, String what) {
        switch (what) {
            case "": return String.valueOf(unit.positionNow());
            case "0": case "6": return String.valueOf(unit.valve);
            case "1": return String.valueOf(unit.startSpeed);
            case "2": return String.valueOf(unit.topSpeed);
            case "3": return String.valueOf(unit.cutoffSpeed);
            case "12": return String.valueOf(unit.backlash);
            case "13": case "14": return "0";
            case "24": return String.valueOf(unit.microstep ? unit.deadVolume * 8 : unit.deadVolume);
            case "76": return "Tecan DT stand-in";
            default: return null;
        }
    }

    /** Runs the commands of one frame (only when it ends in R or is a single immediate command). */
    static int execute(Unit unit, String command) {
        boolean run = command.endsWith("R");
        String body = run ? command.substring(0, command.length() - 1) : command;
        Matcher m = COMMAND.matcher(body);
        int index = 0;
        while (index < body.length()) {
            if (!m.find(index) || m.start() != index) return 2;
            index = m.end();
            String op = m.group(1);
            long n = m.group(2).isEmpty() ? 0 : Long.parseLong(m.group(2));
            if (op.equals("T")) { unit.stopMove(); continue; }
            if (op.equals("H")) { unit.paused = true; continue; }
            if (!run) continue;
            if (unit.busy() && "AYWZ".indexOf(op.charAt(0)) >= 0) return 15;
            long max = unit.microstep ? 24000 : 3000;
            switch (op) {
                case "W": case "Z":
                    unit.initialized = true;
                    unit.moveTo(0);
                    break;
                case "A":
                    if (!unit.initialized) return 7;
                    if (n < 0 || n > max) return 3;
                    unit.moveTo(n);
                    break;
                case "Y1P": unit.moveTo(unit.positionNow() + n); break;
                case "Y1D": unit.moveTo(unit.positionNow() - n); break;
                case "N":
                    if (n != 0 && n != 1) return 3;
                    if (unit.microstep != (n == 1)) {
                        long p = unit.positionNow();
                        unit.microstep = n == 1;
                        unit.target = unit.from = unit.microstep ? p * 8 : p / 8;
                    }
                    break;
                case "V": unit.topSpeed = (int) n; break;
                case "v": unit.startSpeed = (int) n; break;
                case "c": unit.cutoffSpeed = (int) n; break;
                case "L": unit.slope = (int) n; break;
                case "K": unit.backlash = (int) n; break;
                case "k": unit.deadVolume = (int) n; break;
                case "I": case "O": case "B": case "E": unit.valve = Character.toLowerCase(op.charAt(0)); break;
                case "J": unit.outputs = (int) n; break;
                case "U": break;
                default: return 2;
            }
        }
        if (command.equals("R")) unit.paused = false;
        return 0;
    }
}
