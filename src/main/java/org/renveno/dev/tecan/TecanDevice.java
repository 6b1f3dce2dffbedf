package org.renveno.dev.tecan;

import org.renveno.ThreadInterruptedException;
import org.renveno.ctrl.Device;
import org.renveno.ctrl.SerialPortDevice;
import org.renveno.data.DataTools;

/**
 * Base for Tecan devices on a serial port. Commands are framed either as OEM (STX, address,
 * alternating sequence, ETX, XOR checksum) or as DT ('/' + address + command + CR). A nonzero low
 * nibble in the reply status becomes a DeviceException.
 */
public class TecanDevice extends Device {

    protected int mDeviceNumber;

    protected SerialPortDevice mPort;

    protected TecanDevice(String name,
            SerialPortDevice port,
            int device_number) {
        super(name, port);
        mDeviceNumber = device_number;
        mPort = port;
    }

    /**
     * For devices that do not implement Device protocol (i.e. valves)
     *
     * @param name
     * @param parent
     */
    protected TecanDevice(String name, TecanDevice parent) {
        super(name, parent);
        // Child devices have no port of their own; doPing returns early for them.
        mDeviceNumber = 0; // Doesn't matter, it won't be used
        mPort = null;
    }
    final int TIMEOUT = 2000;
    final byte STX = 2;
    final byte ETX = 3;
    final byte CR = 0x0d;
    final byte LF = 0x0a;

    protected String send(String cmd) throws DeviceException, ThreadInterruptedException {
        // The simulated reply " 0" has status ' ' (0x20). Its low nibble is 0, so no error is
        // raised. Its 0x20 bit is set, so isBusy reports idle, and receiveString yields "0".
        if (isSimulated() || mPort.isSimulated()) {
            return " 0";
        }

        //
        // Send and catch answer
        //
        String msg;
        try {
            if (mProtocol == Protocol.OEM) {
                byte[] rx = mPort.waitAnswer(encodeTxMsgOEM(cmd), 
                        new byte[]{STX},
                        new byte[]{ETX},
                        1,              // checksum length
                        TIMEOUT);

                //
                // Get response
                //
                msg = decodeRxMsgOEM(rx);
            } else {
                String rx = mPort.waitAnswer(encodeTxMsgDT(cmd), TIMEOUT);

                //
                // Get response
                //
                msg = decodeRxMsgDT(rx);
            }
        } catch (CommunicationFailureException ex) {
            // Only a communication failure marks the device offline. Any other DeviceException
            // means it did answer, so it stays online.
            setOnline(false);
            throw ex;
        } catch (DeviceException ex) {   // All errors but CommunicationFailureException
            setOnline(true);
            throw ex;
        }
        setOnline(true); // It answered

        //
        // Extract status (first char in msg)
        //
        char status_char = msg.charAt(0); // Primera cifra de los dos bytes de status

        //
        // Error code is the low nibble of the status
        //
        int error_code = (byte) status_char & 0x0f;

        //
        // Throw exception if there was any
        //
        if (error_code > 0) {
            // The error code is the low nibble of the first status char: '`' (0x60) gives 0, 'b'
            // (0x62) gives 2 ("Invalid command"). Codes that getErrorDesc does not list give a
            // null message.
            throw new DeviceException(getErrorDesc(error_code));
        }

        return msg;
    }

    //
    // Avoid ping to skipping
    //
    @Override
    protected void doPing() throws DeviceException, ThreadInterruptedException {
        // This check should be inside isBusy...
        if (mPort == null) {
            return;
        }
        // fetch busy state.
        isBusy();
    }

    /**
     * Dilutor terminal protocol:
     * <start><device address><command><CR>
     * <start> :: '/'
     * <device address> :: device number
     * <CR> :: '\r'
     */
    private String encodeTxMsgDT(String msg) throws DeviceException {
        // Device 1 with "Q" gives "/1Q\r".
        return "/" + String.valueOf(mDeviceNumber) + msg + '\r';
    }

    private String decodeRxMsgDT(String rx) throws DeviceException {
        String header = "/0"; // '/0'

        String trailer = DataTools.convertByteArrayToString(new byte[]{ETX, CR, LF});
        // A reply "/0`123" + ETX CR LF returns "`123", status char first.
        if (!rx.endsWith(trailer)) {
            throw new ProtocolErrorException("Bad trailer");
        }


        // Manual data extraction from buffer
        int start_index = rx.indexOf(header);
        if (start_index < 0) {
            throw new ProtocolErrorException("Bad header");
        }

        String msg = rx.substring(start_index + header.length(), rx.length() - trailer.length());
        return msg;
    }
    /**
     * Toggles between 1 and 2 on every frame encoded.
     */
    private byte mSeqNo = 1;         // 1, 2

    /**
     * Encodes <msg> to TECAN OEM basic mode protocol.
     * @param msg Message to encode
     * @return Encoded message;
     *      <STX> <device address> <seq. number> <message> <ETX> <checksum>
     */
    private byte[] encodeTxMsgOEM(String msg) throws DeviceException {
        // The frame is the message plus 5 bytes. For "Q" on device 1 with sequence 1: 02 31 31 51
        // 03, then checksum 0x50.
        byte[] tx = new byte[ msg.length() + 5 ];
        // 0: STX
        tx[0] = STX;
        // 1: TECAN Device number
        tx[1] = (byte) (mDeviceNumber | 0x30);
        // 2: ASCII Seq number (1/2)
        tx[2] = (byte) (mSeqNo | 0x30);
        // 3: message
        System.arraycopy(DataTools.convertStringToByteArray(msg), 0,
                tx, 3,
                msg.length());
        // length-2 : ETX
        tx[tx.length - 2] = ETX;
        // length - 1: Checksum
        tx[tx.length - 1] = calcChecksum(tx);

        // Update sequence
        if (mSeqNo == 1) {
            mSeqNo = 2;
        } else {
            mSeqNo = 1;
        }

        return tx;
    }

    /**
     * Calculates checksum of specified frame
     * @param msg Frame
     * @return Checksum
     */
    private byte calcChecksum(byte[] msg) {
        // XOR of every byte from the start up to and including the first ETX. The last byte, which
        // holds the checksum, is never included.
        byte checksum = 0;
        for (int i = 0; i < msg.length - 1; i++) {
            checksum ^= msg[i];
            if (msg[i] == ETX) {
                // Finished
                break;
            }
        }

        return checksum;
    }

    private String decodeRxMsgOEM(byte[] rx) throws DeviceException {
        //
        // Test
        //
        if (STX != rx[0]) {
            throw new ProtocolErrorException("No STX");
        }
        // The checksum is verified before the ETX position is checked.
        if (calcChecksum(rx) != rx[rx.length - 1]) {
            throw new ProtocolErrorException("Bad checksum");
        }
        if (ETX != rx[rx.length - 2]) {
            throw new ProtocolErrorException("No ETX");
        }

        return DataTools.convertByteArrayToString(rx, 2, rx.length - 4);
    }

    protected String receiveString(String cmd) throws DeviceException, ThreadInterruptedException {
        // Drops the status char, keeping only the data.
        String rx = send(cmd);
        // Returned string
        return rx.substring(1);
    }

    protected char receiveStatusChar(String cmd) throws DeviceException, ThreadInterruptedException {
        String rx = send(cmd);
        char status_char = rx.charAt(0);
        return status_char;
    }

    protected int receiveInteger(String cmd) throws DeviceException, ThreadInterruptedException {
        String rx = receiveString(cmd);

        try {
            // Any parse failure, including surrounding spaces, is reported as a
            // ProtocolErrorException naming the command.
            return Integer.parseInt(rx);
        } catch (Exception ex) {
            throw new ProtocolErrorException("Command " + cmd + " returned bad integer: " + rx);
        }
    }

    protected boolean receiveBoolean(String cmd) throws DeviceException, ThreadInterruptedException {
        String rx = receiveString(cmd);
        if (rx.startsWith("0")) {
            return false;
        } else if (rx.startsWith("1")) {
            return true;
        } else {
            throw new ProtocolErrorException("Command " + cmd + " returned bad boolean: " + rx);
        }
    }

    /**
     * During simulation the device is reported busy until this time (ms).
     */
    protected long mSimulatedBusyTime = 0;

    @Override
    public boolean isBusy() throws DeviceException, ThreadInterruptedException {
        if (isSimulated()) {
            boolean busy = System.currentTimeMillis() <= mSimulatedBusyTime;
            return busy;
        } else {
            // Busy while bit 0x20 of the status is clear: '@' (0x40) is busy, '`' (0x60) is idle.
            byte rx = (byte) receiveStatusChar("Q");
            // State first digit
            return ((rx & 0x20) == 0);
        }
    }

    public int getErrorCode() throws DeviceException, ThreadInterruptedException {
        byte rx = (byte) receiveStatusChar("Q");

        // First digit + nible -> error code
        rx &= 0xf;

        return rx;
    }

    public static enum Protocol {

        AUTO,
        OEM,
        DT
    };
    /**
     * This only selects how this object frames messages; the device's own setting is changed by
     * setDeviceProtocol.
     */
    Protocol mProtocol = Protocol.DT;

    public synchronized void setProtocol(Protocol protocol) throws DeviceException {
        // Remember protocol does not suffer any change.
        // Protocol change needs user intervention
        mProtocol = protocol;
    }

    /**
     * Changes the device-side protocol only. The local framing must be switched separately with
     * setProtocol; unknown values send nothing.
     */
    public synchronized void setDeviceProtocol(Protocol protocol) throws DeviceException, ThreadInterruptedException {
        switch (protocol) {
            case AUTO:
                send("U35R");
                break;
            case OEM:
                send("U36R");
                break;
            case DT:
                send("U37R");
                break;
            default:
                break;
        }
    }

    public synchronized void setDeviceBaudRate(int rate) throws DeviceException, ThreadInterruptedException {
        // Only 9600 and 38400 are accepted; any other rate throws before anything is sent.
        switch (rate) {

            case 9600:
                send("U41R");
                break;
            case 38400:
                send("U47R");
                break;
            default:
                throw new DeviceException("Baud rate not supported");
        }
    }

    public String getConfig() throws DeviceException, ThreadInterruptedException {
        // Cmd: '?' '7' '6'
        return receiveString("?76");
    }

    public static String getErrorDesc(int code) throws DeviceException {
        switch (code) {
            case 0x01:  // EINITIALIZATION_ERROR
                return "Initialization error";
            case 0x02:  // EINVALID_COMMAND
                return "Invalid command";
            case 0x03:  // EINVALID_OPERAND
                return "Invalid operand";
            case 0x04:  // EINVALID_COMMAND_SEQUENCE
                return "Invalid command sequence";
            case 0x06:  // EEEPROM_FAILURE
                return "EEPROM failure";
            case 0x07:  // EDEVICES_NOT_INITIALIZED
                return "Device not initialized";
            case 0x09:  // EPLUNGER_OVERLOAD
                return "Plunger overload";
            case 0x0A:  // EVALVE_OVERLOAD
                return "Valve overload";
            case 0x0B:  // EPLUNGER_MOVE_NOT_ALLOWED
                return "Plunger move not allowed";
            case 0x0F:  // ECOMMAND_OVERFLOW
                return "Command overflow";
        }

        return null;
    }
}
