/*
 * Stand-in devices (not the real instruments) for the Modbus drivers. A bus coupler's process image
 * served by jamod's own Modbus TCP and UDP slaves on 127.0.0.1 (Beckhoff layout: coils and inputs
 * from 0, read-only memory from 0x4000 read as input registers, memory from 0x4400 as holding
 * registers), with the PLC program of a motor at output 0x4400 / input 0x4000 (the focus motor of
 * the program: parameter low, high, command; position low, high, status with the handshake bits of
 * ctrl.MotorPLC), and an IAI actuator controller answering Modbus RTU on a socat serial line.
 * Run: java -cp renveno.jar standin.ModbusDevices [port [folder]] (default 5502 and
 * /tmp/renveno-tty; the program's modbus.ip is then 127.0.0.1:5502, the IAI line <folder>/iai).
 */
package standin;

import java.io.File;
import java.net.InetAddress;

import net.wimpi.modbus.ModbusCoupler;
import net.wimpi.modbus.net.ModbusTCPListener;
import net.wimpi.modbus.net.ModbusUDPListener;
import net.wimpi.modbus.procimg.SimpleDigitalIn;
import net.wimpi.modbus.procimg.Register;
import net.wimpi.modbus.procimg.SimpleDigitalOut;
import net.wimpi.modbus.procimg.SimpleProcessImage;
import net.wimpi.modbus.procimg.SimpleRegister;

public class ModbusDevices {

    public static final int DEFAULT_PORT = 5502;
    static final int MEMORY_RO = 0x4000, MEMORY = 0x4400, SIZE = 0x4500;
    static final int REQUEST = 0x1, MOVE_ABS = 0x2, MOVE_HOME = 0x4, SET_SPEED = 0x8, STOP = 0x10;
    static final int ACK = 0x1, IN_POSITION = 0x4, HOMING_OK = 0x8;

    public final SimpleProcessImage image = new SimpleProcessImage();
    private final ModbusTCPListener tcp;
    private final ModbusUDPListener udp;
    private final Thread plc;
    private volatile boolean running = true;
    public final IAIControllerStandIn iai;
    private final java.util.List<Process> lines = new java.util.ArrayList<Process>();

    public ModbusDevices(int port, String folder) throws Exception {
        for (int i = 0; i < 64; i++) {
            image.addDigitalIn(new SimpleDigitalIn(false));
            image.addDigitalOut(new SimpleDigitalOut(false));
        }
        for (int i = 0; i < SIZE; i++) {
            image.addRegister(i == MEMORY + 2 ? new CommandRegister() : new SimpleRegister(0));
            image.addInputRegister(new SimpleRegister(0));
        }
        ModbusCoupler.getReference().setProcessImage(image);
        ModbusCoupler.getReference().setMaster(false);
        InetAddress local = InetAddress.getByName("127.0.0.1");
        tcp = new ModbusTCPListener(3, local);
        tcp.setPort(port);
        tcp.start();
        udp = new ModbusUDPListener(local);
        udp.setPort(port);
        udp.start();
        plc = new Thread(this::runMotor, "ModbusDevices motor");
        plc.setDaemon(true);
        plc.start();
        iai = folder == null ? null : new IAIControllerStandIn(SerialStandIn.line(new File(folder, "iai"), lines));
        if (iai != null) iai.start();
    }

    /** The motor's command word: the PLC latches a request as soon as it is written. */
    private final java.util.concurrent.ConcurrentLinkedQueue<long[]> latched = new java.util.concurrent.ConcurrentLinkedQueue<long[]>();

    class CommandRegister implements Register {
        private int value;

        public synchronized int getValue() { return value; }
        public int toUnsignedShort() { return getValue(); }
        public short toShort() { return (short) getValue(); }
        public byte[] toBytes() { return new byte[]{(byte) (getValue() >> 8), (byte) getValue()}; }
        public void setValue(short value) { setValue((int) value); }
        public void setValue(byte[] bytes) { setValue(((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF)); }

        public synchronized void setValue(int value) {
            this.value = value & 0xFFFF;
            if ((value & REQUEST) != 0) {
                latched.add(new long[]{this.value, (holding(MEMORY) & 0xFFFF) | ((long) holding(MEMORY + 1) << 16)});
                // acknowledged at once, as a PLC does within its cycle, before the master reads again
                input(MEMORY_RO + 2, ACK | (image.getInputRegister(MEMORY_RO + 2).getValue() & HOMING_OK));
            }
        }
    }

    int holding(int ref) {
        return image.getRegister(ref).getValue();
    }

    void input(int ref, int value) {
        ((SimpleRegister) image.getInputRegister(ref)).setValue(value & 0xFFFF);
    }

    /** The PLC program of the motor: takes a command on its request bit, acknowledges it, moves. */
    private void runMotor() {
        double position = 0, target = 0, speed = 1000;
        boolean homed = false, acked = false;
        long last = System.currentTimeMillis();
        while (running) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                return;
            }
            long now = System.currentTimeMillis();
            double step = speed * (now - last) / 1000.0;
            last = now;
            position = Math.abs(target - position) <= step ? target : position + Math.signum(target - position) * step;
            long[] request = latched.poll();
            int command = request == null ? 0 : (int) request[0];
            long parameter = request == null ? 0 : request[1];
            if ((command & REQUEST) != 0) {
                acked = true;
                if ((command & MOVE_ABS) != 0) target = parameter;
                if ((command & MOVE_HOME) != 0) { target = 0; homed = true; }
                if ((command & SET_SPEED) != 0) speed = Math.max(1, parameter);
                if ((command & STOP) != 0) target = position;
            } else if ((holding(MEMORY + 2) & REQUEST) == 0 && position == target) {
                acked = false;
            }
            long counts = Math.round(position);
            input(MEMORY_RO, (int) counts);
            input(MEMORY_RO + 1, (int) (counts >> 16));
            input(MEMORY_RO + 2, (acked ? ACK : 0) | (position == target ? IN_POSITION : 0) | (homed ? HOMING_OK : 0));
        }
    }

    public void close() {
        running = false;
        tcp.stop();
        // jamod's UDP listener joins its receiver, which waits for a datagram: it stops with the process.
        if (iai != null) iai.stop();
        for (Process line : lines) line.destroy();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        ModbusDevices devices = new ModbusDevices(port, args.length > 1 ? args[1] : SerialDevices.DEFAULT_FOLDER);
        Runtime.getRuntime().addShutdownHook(new Thread(devices::close));
        System.out.println("Modbus TCP and UDP slave on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}
