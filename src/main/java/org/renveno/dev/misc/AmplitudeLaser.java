package org.renveno.dev.misc;

import java.util.ArrayList;
import java.util.logging.Level;

import org.renveno.ThreadInterruptedException;
import org.renveno.ctrl.ReadMode;
import org.renveno.ctrl.SerialPortDevice;
import org.renveno.data.DataTools;
import org.renveno.data.SerializationXML;

/**
 * Driver for a laser controller on a serial port with a framed binary protocol: SYN, STX, length,
 * source, destination, a 16-bit opcode, data and a CRC-16. Every command waits for a reply
 * carrying the same opcode.
 */
public class AmplitudeLaser extends SerialPortDevice {
    
    /**
     * SYN opens every frame and is left out of both the length and the CRC.
     */
    final byte SYN = 0x16;
    final byte STX = 0x02;
    public static final String DIAGNOSTICS_VAR = "Diagnostics";
    
    public AmplitudeLaser(String name, String port) {
        super(name, port, 115200, 8, 1, 0);
    }
    
    @Override
    protected void doUpdate() throws DeviceException, ThreadInterruptedException {
        // Both reads bypass the cache and refresh it.
        getStatus(ReadMode.DEVICE);
        getDiagnostics(ReadMode.DEVICE);
    }

    @Override
    protected void doPing() throws DeviceException, ThreadInterruptedException {
        // A single status round trip is enough to show the link answers.
        getStatus(ReadMode.DEVICE);
    }

    @Override
    protected void doInitialize() throws DeviceInitializationException, ThreadInterruptedException {
        super.doInitialize();
        if (isSimulated())
        {
            // In simulation the getters return the cache without contacting the device. Default
            // objects are stored here so that they return a non-null value.
            setCachedVariable("Status", new AmplitudeLaser.Status());
            setCachedVariable(DIAGNOSTICS_VAR, new AmplitudeLaser.Diagnostics());
        }
        // waitAnswer applies this timeout to each single byte, not to the whole reply.
        setTimeout(500);
    }
    
    // CRC-16 (polynomial 0xA001), bits are processed from LSB to MSB
    private int calcCrc(int index, int crc)
    {
        // Only the low 8 bits of index are used, so a sign-extended negative byte gives the same
        // result as its unsigned value. Starting from 0, crc always stays within 0 to 0xFFFF.
        for (int i=0;i<8;i++)
        {
            if (((crc&1)^(index&1))!=0)
            {
                crc >>= 1;
                crc^=0xA001;
            }
            else
            {
                crc >>= 1;
            }
            index >>= 1;
        }
        return crc;
    }
    
    private synchronized void sendMessage(int opcode) throws DeviceException {
        sendMessage(opcode,new byte[]{});
    }
    
    private synchronized void sendMessage(int opcode, byte[] data) throws DeviceException {
        final byte source = 0x00;
        final byte destination = 0x0a;
        byte[] tx = new byte[9+data.length];
        tx[0] = SYN;
        tx[1] = STX;
        // The length byte counts everything after SYN: STX, length, source, destination, two
        // opcode bytes, the data and two CRC bytes. So 8+n must fit in one byte. readStatus sends
        // 16 02 08 00 0A 53 30 followed by two CRC bytes.
        tx[2] = (byte)(8+data.length);
        tx[3] = source;
        tx[4] = destination;
        tx[5] = (byte)((opcode>>8)&0xFF);
        tx[6] = (byte)(opcode&0xFF);
        System.arraycopy(data, 0, tx, 7, data.length);
        
        int crc = 0;
        // The CRC covers STX through the last data byte. For a frame without data that is tx[1] to
        // tx[6].
        for (int i=1;i<7+data.length;i++)
        {
            // SYN is not part of the crc
            crc = calcCrc(tx[i],crc);
        }
        // The CRC goes out high byte first.
        tx[7+data.length] = (byte)((crc>>8)&0xFF);
        tx[8+data.length] = (byte)(crc&0xFF);
        
        write(tx);
    }
    
    private byte[] sendReceive(int opcode) throws DeviceException, ThreadInterruptedException {
        return sendReceive(opcode, new byte[]{});
    }
    
    private String sendReceive(int opcode, String data) throws DeviceException, ThreadInterruptedException {
        // The string is sent as the data bytes, and the reply's data bytes are converted back to a
        // string.
        return DataTools.convertByteArrayToString(sendReceive(opcode, DataTools.convertStringToByteArray(data)));
    }
    
    // Try once and retry if needed
    private synchronized byte[] sendReceive(int opcode, byte[] data) throws DeviceException, ThreadInterruptedException {
        int attempt=1;
        while (true)
        {
            try
            {
                final int INDEX_STX = 0; // first index of received message for crc (without SYN)
                final int INDEX_LENGHT = INDEX_STX+1;
                // Offset 4 skips the length, source and destination bytes. Data starts after the
                // two opcode bytes at offset 6, and the CRC takes the last two bytes.
                final int INDEX_OPC = INDEX_LENGHT+3;
                final int INDEX_DATA = INDEX_OPC+2;
                // Flushing before every attempt, retries included, discards bytes still pending
                // from an earlier exchange.
                flush();
                sendMessage(opcode, data);
                byte[] rx = waitAnswer();

                int crc = 0;
                for (int i=0;i<rx.length-2;i++) // leave out crc bytes from calculation
                {
                    crc = calcCrc(rx[i], crc);
                }
                // Get opcode from array (shift first opcode byte and add the second one)
                int rec_opcode = (DataTools.convertUnsignedByteToInt(rx[INDEX_OPC])<<8)+rx[INDEX_OPC+1];
                // again crc
                int rec_crc = (DataTools.convertUnsignedByteToInt(rx[rx.length-2])<<8)+rx[rx.length-1];
                // the length byte counts 8 framing bytes besides the data
                byte size_data = (byte)(rx[INDEX_LENGHT]-8);
                
                // Only the low CRC byte is compared, so adding rx[length-1] as a signed byte in
                // rec_crc does not change the check. Source and destination of the reply are not
                // checked.
                if (size_data<0 || rx[INDEX_STX]!=STX || rec_opcode!=opcode || (rec_crc&0xFF)!=(crc&0xFF))
                {
                    throw new ProtocolErrorException();
                }
                byte[] ret = DataTools.getSubArray(rx, INDEX_DATA, size_data);
                return ret;
            }
            catch (DeviceException ex)
            {
                // Any DeviceException leads to a full resend: flush, send, wait. At least one
                // attempt is always made, and at most getRetries() when that is 1 or more.
                // ThreadInterruptedException is not caught and ends the loop at once.
                if (attempt>=getRetries())
                {
                    throw ex;
                }
            }
            attempt++;
        }
    }
    
    private synchronized byte[]waitAnswer() throws DeviceException, ThreadInterruptedException {
        ArrayList<Byte> rec = new ArrayList<>();
        while (true)
        {
            // The loop ends only with a complete frame or when waitByte ends the wait.
            byte b = waitByte(getTimeout());
            if (rec.isEmpty())
            {
                // Bytes before the first SYN, such as leftovers from an earlier exchange, are
                // discarded. Once a frame has started, every byte counts toward it, even another
                // SYN.
                if (b==SYN)
                {
                    rec.add(b);
                }
            }
            else
            {
                rec.add(b);
                // rec.get(2) is the length byte, which counts every byte after SYN, so the frame
                // is complete at length+1 bytes. A reply with 2 data bytes has length 10 and ends
                // at the 11th byte collected. The size>3 test makes sure the length byte has
                // arrived.
                if (rec.size()>3 && rec.size()>=DataTools.convertUnsignedByteToInt(rec.get(2))+1)
                {
                    // SYN is dropped, so the returned array starts at STX and is exactly length
                    // bytes long. The offsets in sendReceive rely on this.
                    byte[] ret = new byte[rec.size()-1];
                    for (int i=0;i<ret.length;i++)
                    {
                        ret[i]=rec.get(1+i);
                    }
                    return ret;
                }
            }
        }               
    }
    
    private int readNumber(int opcode) throws DeviceException, ThreadInterruptedException {
        return readNumber(opcode, new byte[]{});
    }
    
    private int readNumber(int opcode, byte[] tx) throws DeviceException, ThreadInterruptedException {
        byte[] rx = sendReceive(opcode, tx);
        // A reply must carry 1 to 4 data bytes; none or more is a protocol error. Bytes are read
        // big-endian and unsigned, so {0x01, 0x2C} gives 300. Four bytes starting at 0x80 or above
        // come out negative.
        if (rx.length==0 || rx.length>4)
        {
            throw new ProtocolErrorException();
        }
        int ret = 0;
        for (byte b : rx)
        {
            ret <<= 8;
            ret += DataTools.convertUnsignedByteToInt(b);
        }
        return ret;
    }

    /**
     * The write helpers send the value big-endian. They call readNumber only to check the
     * acknowledgement, which must carry 1 to 4 data bytes, and they drop its value.
     */
    private void writeInt8(int opcode, int value) throws DeviceException, ThreadInterruptedException {
        byte[] tx = new byte[1];
        tx[0] = (byte)(value&0xFF);
        readNumber(opcode, tx);
    }

    /**
     * Only the low 16 bits are sent, so values above 65535 wrap.
     */
    private void writeInt16(int opcode, int value) throws DeviceException, ThreadInterruptedException {
        byte[] tx = new byte[2];
        tx[0] = (byte)((value>>8)&0xFF);
        tx[1] = (byte)(value&0xFF);
        readNumber(opcode, tx);
    }

    private void writeInt32(int opcode, int value) throws DeviceException, ThreadInterruptedException {
        byte[] tx = new byte[4];
        tx[0] = (byte)((value>>24)&0xFF);
        tx[1] = (byte)((value>>16)&0xFF);
        tx[2] = (byte)((value>>8)&0xFF);
        tx[3] = (byte)(value&0xFF);
        readNumber(opcode, tx);
    }
    
    // opcode               0x4130
    // description          Echo a string
    public String echo(String msg) throws DeviceException, ThreadInterruptedException {
        return sendReceive(0X4130, msg);
    }
    

    // opcode           0x4330
    // description      Open the shutter
    public void openShutter() throws DeviceException, ThreadInterruptedException {
        sendReceive(0X4330);
    }
    
    // opcode           0x4331
    // description      Close the shutter
    public void closeShutter() throws DeviceException, ThreadInterruptedException {
        sendReceive(0X4331);
    }
    
    // opcode           0x4332
    // description      Trigger mode- internal (BNC #2 is output)
    public void triggerInt() throws DeviceException, ThreadInterruptedException {
        sendReceive(0X4332);
    }
    
    // opcode           0x4333
    // description      Trigger mode- external  (BNC #2 is input)
    public void triggerExt() throws DeviceException, ThreadInterruptedException {
        sendReceive(0X4333);
    }
    
    // opcode           0x4334
    // description      Gate mode - internal (BNC #1 is output)
    public void gateInt() throws DeviceException, ThreadInterruptedException {
        sendReceive(0X4334);
    }
    
    // opcode           0x4335
    // description      Gate mode- external (BNC #1 is input)
    public void gateExt() throws DeviceException, ThreadInterruptedException {
        sendReceive(0X4335);
    }
    
    // opcode           0x4336
    // description      Enable laser diodes (oscillator and amplifier)
    public void enableLaserDiodes() throws DeviceException, ThreadInterruptedException {
        sendReceive(0X4336);
    }
    
    // opcode           0x4337
    // description      Disable laser diodes (oscillator and amplifier)
    public void disableLaserDiodes() throws DeviceException, ThreadInterruptedException {
        sendReceive(0X4337);
    }
    
    // opcode           0x433A
    // description      Open external
    public void openExternal() throws DeviceException, ThreadInterruptedException {
        sendReceive(0X433A);
    }
    
    // opcode           0x433B
    // description      Close external
    public void closeExternal() throws DeviceException, ThreadInterruptedException {
        sendReceive(0X433B);
    }
    
    // opcode           0x433C
    // description      RC Standard
    public void setPulsePickerMode() throws DeviceException, ThreadInterruptedException {
        sendReceive(0X433C);
    }
    
    // opcode           0x433D
    // description      RC Align
    public void setAlignmentMode() throws DeviceException, ThreadInterruptedException {
        sendReceive(0X433D);
    }
    
    // opcode           0x433E
    // description      Oscillator output
    public void setOscillatorOutput() throws DeviceException, ThreadInterruptedException {
        sendReceive(0X433E);
    }
    
    // opcode           0x433F
    // description      Amplifier output
    public void setAmplifierOutput() throws DeviceException, ThreadInterruptedException {
        sendReceive(0X433F);
    }
    
    // opcode           0x5431
    // description      Set oscillator diode current
    // input            Current in mA
    public void setOscCurrent(double value_ma) throws DeviceException, ThreadInterruptedException {
        // The fraction is truncated: 350.9 mA is sent as 350.
        writeInt16(0X5431, (int)value_ma);
    }
    
    // opcode           0x5432
    // description      Set amplifier diode current
    // input            Current in A
    public void setAmpCurrent(double value_a) throws DeviceException, ThreadInterruptedException {
        // The fraction is truncated toward zero: 2.5 A is sent as 250, 1.239 A as 123.
        writeInt16(0X5432, (int)(value_a*100.0)); // resolution is 0.01A
    }
    
    // opcode           0x5435
    // description      Set frequency modulator 2 value
    // input            frequency in kHz
    public void setFrequencyMod2(double value_khz) throws DeviceException, ThreadInterruptedException {
        // Sent in Hz: 12.5 kHz becomes 12500.
        writeInt32(0X5435, (int)(value_khz*1000));
    }
    
    // opcode           0x5436
    // description      Set width modulator 2 value
    // input            width in ns
    public void setWidthMod2(double value_ns) throws DeviceException, ThreadInterruptedException {
        // Sent in units of 0.1 ns: 3.5 ns becomes 35.
        writeInt32(0X5436, (int)(value_ns*10));
    }
    
    // opcode           0x5437
    // description      Set delay modulator 2 value
    // input            delay in ns
    public void setDelayMod2(double value_ns) throws DeviceException, ThreadInterruptedException {
        // Sent in units of 0.01 ns: 12.34 ns becomes 1234.
        writeInt32(0X5437, (int)(value_ns*100));
    }
    
    // opcode           0x5438
    // description      Set preamplifier diode current
    // input            current in mA - 1mA precision
    public void setPreampCurrent(double value_ma) throws DeviceException, ThreadInterruptedException {
        writeInt16(0X5438, (int)value_ma);
    }
    
    // opcode           0x5439
    // description      Set efficiency of pulse picker
    // input            efficiency in percent
    public void setEfficiencyMod2(int value_perc) throws DeviceException, ThreadInterruptedException {
        writeInt8(0X5439, value_perc);
    }
    
    public Status getStatus(ReadMode mode) throws DeviceException, ThreadInterruptedException {
        Status cache = (Status)getCachedVariable("Status");
        // in simulation mode, just return cache
        if (isSimulated()) {
            return cache;
        }

        // Any mode other than DEVICE is served from the cache when it holds a value.
        // CACHE_NO_FETCH with an empty cache fails, and every other case reads the device.
        if (mode != ReadMode.DEVICE && cache != null) {
            return cache;
        }
        if (mode == ReadMode.CACHE_NO_FETCH && cache == null) {
            throw new UnavailableCacheException();
        }
        try {
            Status ret = readStatus();
            setCachedVariable("Status", ret);
            setOnline(true);
            // Listeners are told only of real changes, judged by Status.equals. The first read
            // after the cache was empty always fires.
            if (cache == null || !cache.equals(ret)) {
                triggerChangedEvent(ret, cache);
            }
            return ret;
        } catch (CommunicationFailureException ex) {
            // Only a CommunicationFailureException clears every cached variable and marks the
            // device offline. Other exceptions leave the cache and the online state as they were.
            resetCachedVariables();
            setOnline(false);
            throw ex;
        }
    }
    
    public static class Status
    {
        boolean fiber_connection_ok;
        boolean supply_connection_ok;
        boolean oscilator_instability_ok;
        boolean preamp_temp_ok;
        boolean preamp_current_ok;
        boolean external_ok;
        boolean flow_ok;
        boolean amp_current_ok;
        boolean osc_current_ok;
        boolean temp_amp_ok;
        boolean temp_osc_ok;
        boolean osc_status_ok;
        boolean osc_stable;
        boolean laser_diode_status_ok;
        boolean amp_status_ok;
        boolean laser_diode_command_ok;
        boolean shutter_closed;
        boolean interlock_status;
        
        /**
         * getStatus uses this to decide whether a change event is fired.
         */
        @Override
        public boolean equals(Object obj) {
            return SerializationXML.isEqual(this, obj);
        }

    }
    
    // opcode                               0x5330
    // description                          Get status value
    // output                               status
    public Status readStatus() throws DeviceException, ThreadInterruptedException {
        int rx = readNumber(0X5330);
        AmplitudeLaser.Status ret = new AmplitudeLaser.Status();
        ret.fiber_connection_ok = (rx & 0x00010000L) != 0;
        ret.supply_connection_ok = (rx & 0x00020000L) != 0;
        ret.oscilator_instability_ok = (rx & 0x00040000L) != 0;
        ret.osc_stable = (rx & 0x00200000L) != 0;
        // No status bit is read for the two preamplifier flags, so they are always reported true.
        ret.preamp_temp_ok = true;
        ret.preamp_current_ok = true;
        ret.external_ok = (rx & 0x00000400L) != 0;
        ret.flow_ok = (rx & 0x00000800L) != 0;
        ret.amp_current_ok = (rx & 0x00001000L) != 0;
        ret.osc_current_ok = (rx & 0x00002000L) != 0;
        ret.temp_amp_ok = (rx & 0x00004000L) != 0;
        ret.temp_osc_ok = (rx & 0x00008000L) != 0;
        ret.osc_status_ok = (rx & 0x00000001L) != 0;
        ret.laser_diode_status_ok = (rx & 0x00000002L) != 0;
        ret.amp_status_ok = (rx & 0x00000004L) != 0;
        ret.laser_diode_command_ok = (rx & 0x00000008L) != 0;
        ret.shutter_closed = (rx & 0x00000010L) != 0;
        ret.interlock_status = (rx & 0x00000080L) != 0;
        return ret;
    }

    public static class Diagnostics
    {
        double osc_current; // mA
        double preamp_current; // mA
        double amp_current; // A
        double freq_mod_1; // MHz
        double freq_mod_2; // kHz
        double diode_runtime; // h
        double osc_diode_power; // µW
        double preamp_diode_power; // µW
        double amp_diode_power; // µW
        double osc_laser_power; // mW
        double preamp_laser_power; // mW
        double amp_laser_power; // mW
        
        @Override
        public boolean equals(Object obj) {
            return SerializationXML.isEqual(this, obj);
        }

    }
    
    public Diagnostics getDiagnostics(ReadMode mode) throws DeviceException, ThreadInterruptedException {
        Diagnostics cache = (Diagnostics)getCachedVariable(DIAGNOSTICS_VAR);
        // in simulation mode, just return cache
        if (isSimulated()) {
            return cache;
        }

        if (mode != ReadMode.DEVICE && cache != null) {
            return cache;
        }
        if (mode == ReadMode.CACHE_NO_FETCH && cache == null) {
            throw new UnavailableCacheException();
        }
        try {
            // Each value costs one round trip. The cache is written only after all twelve succeed,
            // so a failure midway never stores a partial snapshot. Unlike getStatus, no change
            // event is fired.
            Diagnostics ret = new Diagnostics();
            ret.osc_current = readOscCurrent();
            ret.preamp_current = readPreampCurrent();
            ret.amp_current = readAmpCurrent();
            ret.freq_mod_1 = readFrequencyMod1();
            ret.freq_mod_2 = readFrequencyMod2();
            ret.diode_runtime = readDiodeRuntime();
            ret.osc_diode_power = readOscDiodePower();
            ret.preamp_diode_power = readPreampDiodePower();
            ret.amp_diode_power = readAmpDiodePower();
            ret.osc_laser_power = readOscLaserPower();
            ret.preamp_laser_power = readPreampLaserPower();
            ret.amp_laser_power = readAmpLaserPower();
            setCachedVariable(DIAGNOSTICS_VAR, ret);
            setOnline(true);
            return ret;
        } catch (CommunicationFailureException ex) {
            resetCachedVariables();
            setOnline(false);
            throw ex;
        }
    }
    
    // opcode           0x5630
    // description      Get frequency modulator 1
    // output           frequency in MHz
    public double readFrequencyMod1() throws DeviceException, ThreadInterruptedException {
        return readNumber(0X5630)/1000.0;
    }
    
    // opcode         0x5631
    // description    Get oscillator diode current
    // output         current in mA
    public double readOscCurrent() throws DeviceException, ThreadInterruptedException {
        return readNumber(0X5631);
    }
    
    // opcode         0x5632
    // description    Get amplifier diode current
    // output         current in A
    public double readAmpCurrent() throws DeviceException, ThreadInterruptedException {
        return readNumber(0X5632)/100.0; // resolution is 0.01A
    }
    
    // opcode           0x5633
    // description      Get delay modulator 1
    // output           delay in ns
    public double readDelayMod1() throws DeviceException, ThreadInterruptedException{
        return readNumber(0X5633)/100.0;
    }
    
    // opcode           0x5634
    // description      Get width modulator 1
    // output           width in ns
    public double readWidthMod1() throws DeviceException, ThreadInterruptedException {
        return readNumber(0X5634)/10.0;
    }
    
    // opcode           0x5635
    // description      Get oscillator temperature
    // output           temperature in °C
    public double readOscTemperature() throws DeviceException, ThreadInterruptedException {
        return readNumber(0X5635)/10.0;
    }
    
    // opcode           0x5636
    // description      Get amplifier temperature
    // output           temperature in °C
    public double readAmpTemperature() throws DeviceException, ThreadInterruptedException {
        return readNumber(0X5636)/10.0;
    }
    
    // opcode           0x5637
    // description      Get diode lifetime hours
    // output           lifetime in h
    public double readDiodeRuntime() throws DeviceException, ThreadInterruptedException {
        return readNumber(0X5637)/100.0; // resolution is 1/100 h
    }
    
    // opcode           0x5638
    // description      Get humidity of laser controller
    // output           humidity in %
    public double readHumidity() throws DeviceException, ThreadInterruptedException {
        return readNumber(0X5638)/10.0;
    }
    
    // opcode           0x5639
    // description      Get diode power of oscillator
    // output           power in µW
    public double readOscDiodePower() throws DeviceException, ThreadInterruptedException {
        return readNumber(0X5639);
    }
    
    // opcode           0x563A
    // description      Get diode power of amplifier
    // output           power in µW
    public double readAmpDiodePower() throws DeviceException, ThreadInterruptedException {
        return readNumber(0X563A)/10.0; //0.1 µW resolution
    }
    
    // opcode           0x563B
    // description      get laser power of oscillator
    // output           power in mW
    public double readOscLaserPower() throws DeviceException, ThreadInterruptedException {
        // The raw value is in thousandths: 1500 gives 1.5 mW.
        return readNumber(0X563B)/1000.0;
    }
    
    // opcode           0x563C
    // description      get laser power of amplifier
    // output           power in mW
    public double readAmpLaserPower() throws DeviceException, ThreadInterruptedException {
        return readNumber(0X563C)/1000.0;
    }
    
    // opcode           0x563D
    // description      get serial number
    // output           9 digits
    public int readSN() throws DeviceException, ThreadInterruptedException {
        return readNumber(0X563D);
    }
    
    // opcode           0x563E
    // description      get laser version
    // output           {9 digits, 2 digits}
    public String readVersion() throws DeviceException, ThreadInterruptedException {
        // meaning X.YY where Y < 10 is always a 0
        int v = readNumber(0X563E);
        // The high byte is the major number and the low byte the minor, padded to two digits.
        // 0x0105 gives "1.05" and 0x010C gives "1.12". Bits above 15 are ignored.
        return String.valueOf((v>>8)&0xFF)+"."+String.format("%02d",v&0xFF);
    }
    
    // opcode           0x563F
    // description      get laser model ID
    // output           2 digits?
    public int readID() throws DeviceException, ThreadInterruptedException {
        return readNumber(0X563F);
    }
    
    // opcode           0x5640
    // description      get frequency modulator 2
    // output           frequency in kHz
    public double readFrequencyMod2() throws DeviceException, ThreadInterruptedException {
        return readNumber(0X5640)/1000.0; //1 Hz resolution
    }
    
    // opcode           0x5641
    // description      get delay modulator 2
    // output           delay in ns
    public double readDelayMod2() throws DeviceException, ThreadInterruptedException {
        return readNumber(0X5641)/100.0; //0.01ns resolution
    }
    
    // opcode           0x5642
    // description      get width modulator 2
    // output           width in ns
    public double readWidthMod2() throws DeviceException, ThreadInterruptedException {
        return readNumber(0X5642)/10.0; //0.1ns resolution
    }
    
    // opcode           0x5643
    // description      Get diode current of preamplifier
    // output           current in mA
    public double readPreampCurrent() throws DeviceException, ThreadInterruptedException {
        return readNumber(0X5643);
    }
    
    // opcode           0x5644
    // description      Get diode power of preamplifier
    // output           power in µW
    public double readPreampDiodePower() throws DeviceException, ThreadInterruptedException {
        return readNumber(0X5644);
    }
    
    // opcode           0x5645
    // description      Get preamplifier temperature
    // output           temperature in °C
    public double readPreampTemperature() throws DeviceException, ThreadInterruptedException {
        return readNumber(0X5645)/10.0;
    }
    
    // opcode           0x5646
    // description      Get laser power of preamplifier
    // output           power in mW
    public double readPreampLaserPower() throws DeviceException, ThreadInterruptedException {
        return readNumber(0X5646)/1000.0;
    }
    
    public static void main(String[] args) {

        try {
            // Manual check against a real port. The read results are discarded, the reads bypass
            // the cache, and dispose runs even when a call fails.
            AmplitudeLaser laser = new AmplitudeLaser("Laser", args.length > 0 ? args[0] : "COM11");
            laser.setLogLevel(Level.INFO);
            try {
                laser.initialize();
                laser.echo("hello");
                laser.readID();
                laser.readSN();
                laser.readVersion();
                laser.readStatus();
                laser.readDiodeRuntime();
                laser.readHumidity();
                laser.readFrequencyMod1();
                laser.readDelayMod1();
                laser.readWidthMod1();
                laser.readFrequencyMod2();
                laser.readDelayMod2();
                laser.readWidthMod2();
                laser.readOscCurrent();
                laser.readOscTemperature();
                laser.readOscDiodePower();
                laser.readOscLaserPower();
                laser.readAmpCurrent();
                laser.readAmpTemperature();
                laser.readAmpDiodePower();
                laser.readAmpLaserPower();
                laser.readPreampCurrent();
                laser.readPreampTemperature();
                laser.readPreampDiodePower();
                laser.readPreampLaserPower();
                // The run ends with the shutter closed.
                laser.closeShutter();
            } finally {
                laser.dispose();
            }
        } catch (Exception ex) {
            System.err.println(ex);
        }
    }

}
