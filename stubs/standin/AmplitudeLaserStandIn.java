/*
 * Stand-in device (not the real instrument): a femtosecond laser controller with a framed binary
 * protocol: SYN 0x16, STX 0x02, length (8 + data, counted from STX), source, destination, 16-bit
 * opcode, data, CRC-16 (polynomial 0xA001 over STX..data, sent high byte first). Echo (0x4130)
 * returns its data; actions (0x433x) are acknowledged without data; setpoints (0x543x) are kept and
 * echoed; readings (0x5330 status, 0x56xx) return their value in 4 bytes, big-endian.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class AmplitudeLaserStandIn extends SerialStandIn {

    /** The reading opcode of each setpoint. */
    private static final Map<Integer, Integer> READING = Map.of(0x5431, 0x5631, 0x5432, 0x5632, 0x5435, 0x5640,
            0x5436, 0x5642, 0x5437, 0x5641, 0x5438, 0x5643);

    private boolean shutterClosed = true;
    private boolean diodesEnabled;
    private final Map<Integer, Integer> values = new HashMap<Integer, Integer>();

    public AmplitudeLaserStandIn(java.net.Socket line) throws IOException {
        super(line);
        values.put(0x5630, 40000);   // frequency mod 1, Hz: 40 MHz in kHz units
        values.put(0x5631, 650);     // oscillator current, mA
        values.put(0x5632, 12);      // amplifier current, A
        values.put(0x5635, 250);     // oscillator temperature, 0.1 C
        values.put(0x5636, 260);
        values.put(0x5637, 123456);  // diode runtime, 0.01 h
        values.put(0x5638, 350);     // humidity, 0.1 %
        values.put(0x563D, 4242);    // serial number
        values.put(0x563E, 0x0203);  // version 2.03
        values.put(0x563F, 7);       // id
        values.put(0x5640, 1000000); // frequency mod 2, Hz
        values.put(0x5643, 900);     // preamp current, mA
    }

    static int crc(byte[] data, int from, int to) {
        int crc = 0;
        for (int i = from; i < to; i++) {
            int b = data[i];
            for (int bit = 0; bit < 8; bit++) {
                if (((crc ^ b) & 1) != 0) crc = (crc >> 1) ^ 0xA001;
                else crc >>= 1;
                b >>= 1;
            }
        }
        return crc;
    }

    @Override
    protected void serve() throws IOException {
        while (read() != 0x16) { }
        int stx = read();
        int length = read();
        if (stx != 0x02 || length < 8) return;
        byte[] frame = new byte[length];
        frame[0] = (byte) stx;
        frame[1] = (byte) length;
        for (int i = 2; i < length; i++) frame[i] = (byte) read();
        int crc = ((frame[length - 2] & 0xFF) << 8) | (frame[length - 1] & 0xFF);
        if (crc != crc(frame, 0, length - 2)) return;
        int opcode = ((frame[4] & 0xFF) << 8) | (frame[5] & 0xFF);
        byte[] data = java.util.Arrays.copyOfRange(frame, 6, length - 2);
        reply(opcode, answer(opcode, data));
    }

    private byte[] answer(int opcode, byte[] data) {
        if (opcode == 0x4130) return data;
        if ((opcode & 0xFFF0) == 0x4330) {
            if (opcode == 0x4330) shutterClosed = false;
            if (opcode == 0x4331) shutterClosed = true;
            if (opcode == 0x4336) diodesEnabled = true;
            if (opcode == 0x4337) diodesEnabled = false;
            return new byte[0];
        }
        if ((opcode & 0xFFF0) == 0x5430) {
            int value = 0;
            for (byte b : data) value = (value << 8) | (b & 0xFF);
            values.put(READING.getOrDefault(opcode, opcode), value);
            return data;
        }
        int value;
        if (opcode == 0x5330) {
            // every condition ok, oscillator stable, interlock closed; diodes and shutter as commanded
            value = 0x00270000 | 0x0000FC00 | 0x1 | 0x4 | 0x80 | (diodesEnabled ? 0xA : 0) | (shutterClosed ? 0x10 : 0);
        } else {
            value = values.getOrDefault(opcode, 0);
        }
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    private void reply(int opcode, byte[] data) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0x02);
        frame.write(8 + data.length);
        frame.write(0x0A);
        frame.write(0x00);
        frame.write(opcode >> 8);
        frame.write(opcode & 0xFF);
        frame.write(data, 0, data.length);
        byte[] body = frame.toByteArray();
        int crc = crc(body, 0, body.length);
        frame.write(crc >> 8);
        frame.write(crc & 0xFF);
        ByteArrayOutputStream tx = new ByteArrayOutputStream();
        tx.write(0x16);
        tx.write(frame.toByteArray());
        send(tx.toByteArray());
    }
}
