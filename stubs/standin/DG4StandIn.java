/*
 * Stand-in device (not the real instrument): a humidity generator that sends a record line
 * "DG4,temp_sp,temp_read,rh_sp,rh_read,rt_read" twice a second and takes the setpoint commands
 * "dg1:hNN.NN" (relative humidity) and "dg1:dNN.NN" (dew point temperature); the readings move
 * toward their setpoints.
 */
package standin;

import java.io.IOException;
import java.util.Locale;

public class DG4StandIn extends SerialStandIn {

    private double tempSetpoint = 15.0, temp = 15.0, rhSetpoint = 60.0, rh = 60.0;

    public DG4StandIn(java.net.Socket line) throws IOException {
        super(line);
    }

    @Override
    public Thread start() {
        Thread records = new Thread(() -> {
            try {
                while (true) {
                    Thread.sleep(500);
                    synchronized (this) {
                        temp += (tempSetpoint - temp) / 5;
                        rh += (rhSetpoint - rh) / 5;
                        send(String.format(Locale.ROOT, "DG4,%.2f,%.2f,%.2f,%.2f,%.2f\r\n", tempSetpoint, temp, rhSetpoint, rh, 22.5));
                    }
                }
            } catch (Exception ex) {
                // The line was closed.
            }
        }, "DG4StandIn records");
        records.setDaemon(true);
        records.start();
        return super.start();
    }

    @Override
    protected void serve() throws IOException {
        String command = readUntil("\r\n").trim();
        if (command.length() < 6 || !command.startsWith("dg1:")) return;
        double value = Double.parseDouble(command.substring(5).replace(',', '.'));
        synchronized (this) {
            if (command.charAt(4) == 'h') rhSetpoint = value;
            else if (command.charAt(4) == 'd') tempSetpoint = value;
        }
    }
}
