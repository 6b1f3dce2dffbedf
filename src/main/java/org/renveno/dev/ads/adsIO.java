/*
 * Maps typed register values onto the byte, short and int accessors of adsDev and wraps them as
 * digital and analog IO points. read picks the accessor from adsType and moves negative raw values
 * of unsigned types back into their positive range. write checks the value against the type's
 * bounds before narrowing it. Each of the four IO classes holds an adsIndex and resolves it
 * through the device at construction when the device is already initialized. On every hardware
 * access they cast their parent to adsDev and turn adsDev.adsException into
 * Device.CommunicationFailureException.
 */
package org.renveno.dev.ads;

import org.renveno.BaseException;
import org.renveno.MessageManager;
import org.renveno.ThreadInterruptedException;
import org.renveno.ctrl.Device;
import org.renveno.ctrl.IO;

public class adsIO {
    /**
     * Carries the rejected value and its type; the message is the value, a MessageManager text,
     * then the type name.
     */
    public static class OutOfRangeException extends BaseException {
        public final adsType type;
        public final int value;
        public OutOfRangeException(adsType type, int value) {
            super(String.valueOf(value) + MessageManager.getTypeOutOfRangeExceptionMsg() + type.toString());
            this.type = type;
            this.value = value;
        }
    }

    public static class InvalidRegisterLenghtException extends BaseException {
        public InvalidRegisterLenghtException() {
            super(MessageManager.getInvalidRegisterLenghtExceptionMsg());
        }
    }

    /** Types of register values */
    public static enum adsType {
        /**
         * Each constant holds its width in bytes and its inclusive value range; UNSIGNED_SHORT's
         * maximum is 32767 << 1 | 1 = 65535, so the unsigned ranges are 0..255 and 0..65535.
         */
        BYTE(1, -128, 127), UNSIGNED_BYTE(1, 0, 0xFF), SHORT(2, Short.MIN_VALUE, Short.MAX_VALUE), UNSIGNED_SHORT(2, 0, Short.MAX_VALUE << 1 | 0x1), INT(4, Integer.MIN_VALUE, Integer.MAX_VALUE);
        
        int mLen, mMin, mMax;
        
        adsType(int len, int min, int max) {
            mLen = len;
            mMin = min;
            mMax = max;
        }
        
        public int getLenght() {
            return mLen;
        }

        /**
         * Maps a byte width to a type: width 1 gives the unsigned byte, while 2 and 4 give the
         * signed types, so a 2-byte register built from a length reads -32768..32767; any other
         * width throws InvalidRegisterLenghtException.
         */
        public static adsType getType(int len) throws InvalidRegisterLenghtException {
            switch (len) {
                case 1:
                    return UNSIGNED_BYTE;
                case 2:
                    return SHORT;
                case 4:
                    return INT;
            }
            throw new InvalidRegisterLenghtException();
        }
        
        public boolean isUnsigned() {
            return (this == UNSIGNED_BYTE || this == UNSIGNED_SHORT);
        }
        
        public int getMinValue() {
            return mMin;
        }

        public int getMaxValue() {
            return mMax;
        }
    }

    /** Reads register value
     * 
     * @param dev ADS device
     * @param index Register index
     * @param type Type of register value
     * @return Register value
     * @throws org.renveno.ctrl.Device.DeviceException
     */
    public static int read(adsDev dev, adsIndex index, adsType type) throws Device.DeviceException {
        int ret = 0;
        
        // BYTE and UNSIGNED_BYTE share one accessor, as do both short types; only the sign
        // handling below tells them apart.
        switch (type) {
            case BYTE:
            case UNSIGNED_BYTE:
                ret = dev.read(index);
                break;
            case SHORT:
            case UNSIGNED_SHORT:
                ret = dev.readShort(index);
                break;
            case INT:
                ret = dev.readInt(index);
                break;
        }
        
        // A negative raw value of an unsigned type is shifted by the size of its range: a short
        // read as -1 for UNSIGNED_SHORT becomes -1 + 65535 + 1 = 65535. INT is never adjusted.
        if (type.isUnsigned()) {
            if (ret < 0) {
                ret += type.getMaxValue()+1;
            }
        }
        
        return ret;
    }
    
    /** Writes value to the register
     * 
     * @param dev ADS device
     * @param index Register index
     * @param type Type of register value
     * @param value New value
     * @throws org.renveno.ctrl.Device.DeviceException
     * @throws org.renveno.dev.ads.adsIO.OutOfRangeException Value is out of range
     */
    public static void write(adsDev dev, adsIndex index, adsType type, int value) throws Device.DeviceException, OutOfRangeException {
        // The check runs on the unnarrowed int, so the casts below only drop bits of an in-range
        // value; UNSIGNED_BYTE 200, for example, is sent as (byte)200 = -56, which has the same
        // bit pattern.
        if (value < type.getMinValue() || value > type.getMaxValue())
            throw new OutOfRangeException(type, value);
        
        switch (type) {
            case BYTE:
            case UNSIGNED_BYTE:
                dev.write(index, (byte)value);
                break;
            case SHORT:
            case UNSIGNED_SHORT:
                dev.writeShort(index, (short)value);
                break;
            case INT:
                dev.writeInt(index, value);
                break;
        }
    }
    

    
    
    /**
     * Digital input backed by one register byte; any nonzero value reads as true.
     */
    public static class adsDI extends IO.DigitalInput {
        adsIndex mIndex;
        public adsDI(adsDev dev, adsIndex index) throws Device.DeviceException {
            this(null, dev, index);
        }
        public adsDI(String name, adsDev dev, adsIndex index) throws Device.DeviceException {
            super(name, dev);
            mIndex = index;
            
            // The symbol is resolved here only when a device is given, is already initialized and
            // the index is not yet resolved; in every other case the index is stored as passed in.
            if (dev != null && dev.isInitialized() && !mIndex.isResolved())
                dev.resolveSymbol(mIndex);
        }

        public adsIndex getIndex() { return mIndex; }        
        
        @Override
        protected boolean read_hw() throws Device.DeviceException, ThreadInterruptedException {
            try {
                // The library's ADS failure is rethrown as the framework's communication failure,
                // so callers see one exception type for bus errors.
                return ((adsDev)getParent()).read(mIndex) != 0;
            } catch (adsDev.adsException ex) {
                throw new Device.CommunicationFailureException(ex);
            }
        }
    }

    /**
     * Digital output written as a single byte, 1 for true and 0 for false, and read back with the
     * same nonzero test as adsDI.
     */
    public static class adsDO extends IO.DigitalOutput {
        adsIndex mIndex;
        public adsDO(adsDev dev, adsIndex index) throws Device.DeviceException {
            this(null, dev, index);
        }
        public adsDO(String name, adsDev dev, adsIndex index) throws Device.DeviceException {
            super(name, dev);
            mIndex = index;
            
            if (dev != null && dev.isInitialized() && !mIndex.isResolved())
                dev.resolveSymbol(mIndex);
        }
        
        public adsIndex getIndex() { return mIndex; }        
        
        @Override
        protected void write_hw(boolean value) throws Device.DeviceException, ThreadInterruptedException {
            try {
                ((adsDev)getParent()).write(mIndex, value ? (byte)0x1 : (byte)0x0);
            } catch (adsDev.adsException ex) {
                throw new Device.CommunicationFailureException(ex);
            }
        }

        @Override
        protected boolean read_hw() throws Device.DeviceException, ThreadInterruptedException {
            try {
                return ((adsDev)getParent()).read(mIndex) != 0;
            } catch (adsDev.adsException ex) {
                throw new Device.CommunicationFailureException(ex);
            }
        }
    }

    /**
     * Analog input whose width and sign come from mType; the int-length constructors pick the type
     * through adsType.getType, so length 2 means signed SHORT.
     */
    public static class adsAI extends IO.AnalogInput {
        adsIndex mIndex;
        adsType mType;
        public adsAI(adsDev dev, adsIndex index, adsType type) throws Device.DeviceException, ThreadInterruptedException {
            this(null, dev, index, type);
        }
        public adsAI(String name, adsDev dev, adsIndex index, adsType type) throws Device.DeviceException, ThreadInterruptedException {
            super(name, dev);
            mIndex = index;
            mType = type;
            
            if (dev != null && dev.isInitialized() && !mIndex.isResolved())
                dev.resolveSymbol(mIndex);
        }
        
        public adsAI(adsDev dev, adsIndex index, int len) throws Device.DeviceException, ThreadInterruptedException, InvalidRegisterLenghtException {
            this(null, dev, index, len);
        }
        
        public adsAI(String name, adsDev dev, adsIndex index, int len) throws Device.DeviceException, ThreadInterruptedException, InvalidRegisterLenghtException {
            this(name, dev, index, adsType.getType(len));
        }
        
        public adsIndex getIndex() { return mIndex; }        
        
        @Override
        protected int read_hw() throws Device.DeviceException, ThreadInterruptedException {
            try {
                // The value comes through adsIO.read, so values of unsigned types arrive already
                // in their positive range.
                return adsIO.read((adsDev)getParent(), mIndex, mType);
            } catch (adsDev.adsException ex) {
                throw new Device.CommunicationFailureException(ex);
            }
        }
    }

    /**
     * Analog output whose writes go through adsIO.write and therefore through its range check.
     */
    public static class adsAO extends IO.AnalogOutput {
        adsIndex mIndex;
        adsType mType;
        public adsAO(adsDev dev, adsIndex index, adsType type) throws BaseException {
            this(null, dev, index, type);
        }
        public adsAO(String name, adsDev dev, adsIndex index, adsType type) throws Device.DeviceException, ThreadInterruptedException {
            super(name, dev);
            mIndex = index;
            mType = type;

            if (dev != null && dev.isInitialized() && !mIndex.isResolved())
                dev.resolveSymbol(mIndex);
        }
        
        public adsAO(adsDev dev, adsIndex index, int len) throws Device.DeviceException, ThreadInterruptedException, InvalidRegisterLenghtException {
            this(null, dev, index, len);
        }
        
        public adsAO(String name, adsDev dev, adsIndex index, int len) throws Device.DeviceException, ThreadInterruptedException, InvalidRegisterLenghtException {
            this(name, dev, index, adsType.getType(len));
        }
        
        public adsIndex getIndex() { return mIndex; }        
        
        @Override
        protected void write_hw(int value) throws Device.DeviceException, ThreadInterruptedException {
            try {
                adsIO.write((adsDev)getParent(), mIndex, mType, value);
            } catch (OutOfRangeException ex) {
                throw new Device.DeviceException(ex.getMessage(), null);
            } catch (adsDev.adsException ex) {
                throw new Device.CommunicationFailureException(ex);
            }
        }

        @Override
        protected int read_hw() throws Device.DeviceException, ThreadInterruptedException {
            try {
                return adsIO.read((adsDev)getParent(), mIndex, mType);
            } catch (adsDev.adsException ex) {
                throw new Device.CommunicationFailureException(ex);
            }
        }
    }
}
