/*
 * Stand-in device (not the real instrument): a circulating thermostat with the NAMUR-style command
 * set (in_pv_00 bath, in_pv_02 external, in_sp_00 setpoint, in_mode_05 circulator, status, version,
 * in_mode_04 sensor; out_sp_00 value, out_mode_05 1|0, out_mode_01 n) in one of two dialects:
 * Julabo (commands end LF CR, plain commands are acknowledged with XOFF, replies are XOFF text CR LF)
 * or Huber (commands end CR LF, plain commands get no reply, replies are text CR LF; PS? and PS@ n
 * for the pump speed). While the circulator runs the bath moves toward the setpoint.
 */
package standin;

import java.io.IOException;
import java.util.Locale;

public class ThermostatStandIn extends SerialStandIn {

    private final boolean julabo;
    private double setpoint = 20.0;
    private double bath = 20.0;
    private boolean running;
    private int pumpSpeed = 3;
    private long lastUpdate = System.currentTimeMillis();

    public ThermostatStandIn(java.net.Socket line, boolean julabo) throws IOException {
        super(line);
        this.julabo = julabo;
    }

    /** The bath approaches the setpoint by a tenth of the difference each second while circulating. */
    private void updateBath() {
        long now = System.currentTimeMillis();
        double seconds = (now - lastUpdate) / 1000.0;
        lastUpdate = now;
        if (running) bath = setpoint + (bath - setpoint) * Math.pow(0.9, seconds);
    }

    private static String format(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    @Override
    protected void serve() throws IOException {
        String command = readUntil("\r\n").trim();
        updateBath();
        String reply = null;
        String[] words = command.split(" ");
        switch (words[0]) {
            case "in_pv_00": reply = format(bath); break;
            case "in_pv_02": reply = format(bath + 0.3); break;
            case "in_sp_00": reply = format(setpoint); break;
            case "in_mode_05": reply = running ? "1" : "0"; break;
            case "in_mode_04": reply = "1"; break;
            case "version": reply = julabo ? "JULABO CF31 STAND-IN" : "HUBER STAND-IN"; break;
            case "status":
                reply = julabo ? (running ? "03 REMOTE START" : "02 REMOTE STOP") : (running ? "3" : "2");
                break;
            case "PS?": reply = String.valueOf(pumpSpeed); break;
            case "PS@": pumpSpeed = Integer.parseInt(words[1]); break;
            case "out_mode_05": running = words[1].equals("1"); break;
            case "out_sp_00": setpoint = Double.parseDouble(words[1]); break;
            case "out_mode_01": break;
            default: reply = julabo ? "-08 INVALID COMMAND" : "-8";
        }
        if (reply != null) send(julabo ? "\u0013" + reply + "\r\n" : reply + "\r\n");
        else if (julabo) send("\u0013");
    }
}
