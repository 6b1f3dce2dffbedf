/*
 * Stand-in devices (not the real instruments) on serial lines of this machine. For each device
 * socat makes a pseudo-terminal, linked at <folder>/<name>, that the program opens as its serial
 * port; the stand-in answers through socat. Run: java -cp renveno.jar standin.SerialDevices [folder
 * [code...]] (default folder /tmp/renveno-tty). The barcode reader reads the codes given on the
 * command line, then those typed on its input, one at each trigger: a connection to 127.0.0.1:5503,
 * which the TwinCAT stand-in makes on each rising edge of the program's barcode trigger output.
 * Ports: tecan (Tecan DT bus: syringe 1, pumps 2 and 4, valve 3), thermostat-exposure and
 * thermostat-storage (Julabo CF31), huber (Huber), barcode, dg4, laser (Amplitude laser).
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SerialDevices {

    public static final String DEFAULT_FOLDER = "/tmp/renveno-tty";
    public static final int TRIGGER_PORT = 5503;

    private final List<Process> lines = new ArrayList<Process>();
    public final Map<String, SerialStandIn> devices = new LinkedHashMap<String, SerialStandIn>();
    public final String folder;
    private final ServerSocket trigger;

    public SerialDevices(String folder) throws IOException {
        this.folder = folder;
        new File(folder).mkdirs();
        devices.put("tecan", new TecanStandIn(line("tecan")));
        devices.put("thermostat-exposure", new ThermostatStandIn(line("thermostat-exposure"), true));
        devices.put("thermostat-storage", new ThermostatStandIn(line("thermostat-storage"), true));
        devices.put("huber", new ThermostatStandIn(line("huber"), false));
        devices.put("barcode", new BarcodeReaderStandIn(line("barcode")));
        devices.put("dg4", new DG4StandIn(line("dg4")));
        devices.put("laser", new AmplitudeLaserStandIn(line("laser")));
        for (SerialStandIn device : devices.values()) device.start();
        trigger = new ServerSocket(TRIGGER_PORT, 50, InetAddress.getLoopbackAddress());
        Thread triggers = new Thread(() -> {
            try {
                while (true) {
                    try (Socket edge = trigger.accept()) {
                        ((BarcodeReaderStandIn) devices.get("barcode")).trigger();
                    }
                }
            } catch (IOException ex) {
                // Closed.
            }
        }, "Barcode trigger");
        triggers.setDaemon(true);
        triggers.start();
    }

    /** The program's end of a device's line. */
    public String port(String name) {
        return folder + File.separator + name;
    }

    /** The stand-in's end of a device's line. */
    private java.net.Socket line(String name) throws IOException {
        return SerialStandIn.line(new File(port(name)), lines);
    }

    public void close() {
        try { trigger.close(); } catch (IOException ex) { }
        for (SerialStandIn device : devices.values()) device.stop();
        for (Process line : lines) line.destroy();
    }

    public static void main(String[] args) throws Exception {
        SerialDevices devices = new SerialDevices(args.length > 0 ? args[0] : DEFAULT_FOLDER);
        Runtime.getRuntime().addShutdownHook(new Thread(devices::close));
        for (String name : devices.devices.keySet()) System.out.println(name + ": " + devices.port(name));
        BarcodeReaderStandIn barcode = (BarcodeReaderStandIn) devices.devices.get("barcode");
        for (int i = 1; i < args.length; i++) barcode.give(args[i]);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String code; (code = input.readLine()) != null; ) {
            if (!code.trim().isEmpty()) barcode.give(code.trim());
        }
        Thread.currentThread().join();
    }
}
