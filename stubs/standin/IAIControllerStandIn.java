/*
 * Stand-in device (not the real instrument): an IAI actuator controller answering Modbus RTU
 * (function codes 1-6, 15, 16; CRC-16 low byte first; unit 0 is a broadcast without reply) on a
 * serial line. Position (0x9000-0x9001, 0.01 mm), alarm 0x9002, device status 0x9005 (ready, servo
 * on, homed, position complete) and 0x9007 (moving); a target written at 0x9900-0x9901 starts a move
 * at the speed of 0x9904-0x9905; device control 0x0D00 bit 0x1000 switches the servo; coil 0x042C
 * stops, coil 0x0407 resets the alarm.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Answers each Modbus RTU request whose CRC checks, after moving the position toward the target by
 * speed times the time since the last request. Unlike a real IAI controller, it moves even with
 * the servo off, reports itself homed from the start and never raises an alarm of its own.
 */
public class IAIControllerStandIn extends SerialStandIn {

    private final Map<Integer, Integer> registers = new HashMap<Integer, Integer>();
    private final Map<Integer, Boolean> coils = new HashMap<Integer, Boolean>();
    private double position = 0, target = 0, speed = 100;
    private long last = System.currentTimeMillis();

    public IAIControllerStandIn(java.net.Socket line) throws IOException {
        super(line);
    }

    static int crc(byte[] data, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
        }
        return crc;
    }

    private synchronized void update() {
        long now = System.currentTimeMillis();
        double step = speed * (now - last) / 1000.0;
        last = now;
        position = Math.abs(target - position) <= step ? target : position + Math.signum(target - position) * step;
        long counts = Math.round(position);
        registers.put(0x9000, (int) (counts >> 16) & 0xFFFF);
        registers.put(0x9001, (int) counts & 0xFFFF);
        boolean servo = (registers.getOrDefault(0x0D00, 0) & 0x1000) != 0;
        registers.put(0x9005, 0x2000 | (servo ? 0x1000 : 0) | 0x0010 | (position == target ? 0x0008 : 0));
        registers.put(0x9007, position == target ? 0 : 0x0020);
        registers.put(0x9008, servo ? 0x0007 : 0x0001);
    }

    private synchronized void write(int ref, int value) {
        registers.put(ref, value & 0xFFFF);
        if (ref == 0x9901) target = ((registers.getOrDefault(0x9900, 0) << 16) | value) & 0xFFFFFFFFL;
        if (ref == 0x9905) speed = Math.max(1, ((registers.getOrDefault(0x9904, 0) << 16) | value) & 0xFFFFFFFFL);
    }

    private synchronized void writeCoil(int ref, boolean value) {
        coils.put(ref, value);
        if (ref == 0x042C && value) target = position;
        if (ref == 0x0407 && value) registers.put(0x9002, 0);
    }

    @Override
    protected void serve() throws IOException {
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        int unit = read();
        int function = read();
        request.write(unit);
        request.write(function);
        for (int i = 0; i < 4; i++) request.write(read());
        if (function == 15 || function == 16) {
            int count = read();
            request.write(count);
            for (int i = 0; i < count; i++) request.write(read());
        }
        request.write(read());
        request.write(read());
        byte[] frame = request.toByteArray();
        if (crc(frame, frame.length - 2) != ((frame[frame.length - 2] & 0xFF) | (frame[frame.length - 1] & 0xFF) << 8)) return;
        update();
        int ref = (frame[2] & 0xFF) << 8 | (frame[3] & 0xFF);
        int count = (frame[4] & 0xFF) << 8 | (frame[5] & 0xFF);
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write(unit);
        reply.write(function);
        synchronized (this) {
            switch (function) {
                case 1: case 2: {
                    byte[] bits = new byte[(count + 7) / 8];
                    for (int i = 0; i < count; i++) if (coils.getOrDefault(ref + i, false)) bits[i / 8] |= 1 << (i % 8);
                    reply.write(bits.length);
                    reply.write(bits, 0, bits.length);
                    break;
                }
                case 3: case 4:
                    reply.write(count * 2);
                    for (int i = 0; i < count; i++) {
                        int value = registers.getOrDefault(ref + i, 0);
                        reply.write(value >> 8);
                        reply.write(value & 0xFF);
                    }
                    break;
                case 5:
                    writeCoil(ref, count == 0xFF00);
                    reply.write(frame, 2, 4);
                    break;
                case 6:
                    write(ref, count);
                    reply.write(frame, 2, 4);
                    break;
                case 15:
                    for (int i = 0; i < count; i++) writeCoil(ref + i, (frame[7 + i / 8] >> (i % 8) & 1) != 0);
                    reply.write(frame, 2, 4);
                    break;
                case 16:
                    for (int i = 0; i < count; i++) write(ref + i, (frame[7 + 2 * i] & 0xFF) << 8 | (frame[8 + 2 * i] & 0xFF));
                    reply.write(frame, 2, 4);
                    break;
                default:
                    reply.reset();
                    reply.write(unit);
                    reply.write(function | 0x80);
                    reply.write(1);
            }
        }
        if (unit == 0) return;
        byte[] data = reply.toByteArray();
        int crc = crc(data, data.length);
        reply.write(crc & 0xFF);
        reply.write(crc >> 8);
        send(reply.toByteArray());
    }
}
