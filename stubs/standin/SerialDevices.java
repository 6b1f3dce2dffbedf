/*
 * Stand-in devices (not the real instruments) on serial lines of this machine. For each device
 * socat makes a pseudo-terminal, linked at <folder>/<name>, that the program opens as its serial
 * port; the stand-in answers through socat. Run: java -cp renveno.jar standin.SerialDevices [folder]
 * (default /tmp/renveno-tty). Lines typed on its input are sent by the barcode reader as scanned codes.
 * Ports: tecan (Tecan DT bus: syringe 1, pumps 2 and 4, valve 3), thermostat-exposure and
 * thermostat-storage (Julabo CF31), huber (Huber), barcode, dg4, laser (Amplitude laser).
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SerialDevices {

    public static final String DEFAULT_FOLDER = "/tmp/renveno-tty";

    private final List<Process> lines = new ArrayList<Process>();
    public final Map<String, SerialStandIn> devices = new LinkedHashMap<String, SerialStandIn>();
    public final String folder;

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
        for (SerialStandIn device : devices.values()) device.stop();
        for (Process line : lines) line.destroy();
    }

    public static void main(String[] args) throws Exception {
        SerialDevices devices = new SerialDevices(args.length > 0 ? args[0] : DEFAULT_FOLDER);
        Runtime.getRuntime().addShutdownHook(new Thread(devices::close));
        for (String name : devices.devices.keySet()) System.out.println(name + ": " + devices.port(name));
        BarcodeReaderStandIn barcode = (BarcodeReaderStandIn) devices.devices.get("barcode");
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String code; (code = input.readLine()) != null; ) {
            if (!code.trim().isEmpty()) barcode.scan(code.trim());
        }
        Thread.currentThread().join();
    }
}
