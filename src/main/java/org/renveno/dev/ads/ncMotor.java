/*
 * Drives one numbered NC axis of an ADS device through the generic Motor contract. Each axis
 * operation becomes a read or write at an ADS index whose group is a fixed base plus the axis
 * index, so the same class serves any axis. Status and position are polled from the state and
 * process-data groups. Commands such as reset, stop, calibration and moves are writes to the
 * functions group, and some of them carry packed byte payloads. The last move target and the last
 * speed are kept in fields, so a speed change can re-send the current target; a move needs a speed
 * set beforehand.
 */
package org.renveno.dev.ads;

import org.renveno.InvalidParametersException;
import org.renveno.ThreadInterruptedException;
import org.renveno.ThreadTools;
import org.renveno.ctrl.Device;
import org.renveno.ctrl.Motor;
import org.renveno.ctrl.ReadMode;
import org.renveno.data.DataTools;

public class ncMotor extends org.renveno.ctrl.Motor {

    /**
     * Base index groups; the axis index is added to each, so axis 3 uses functions group 0x4203
     * and process-data group 0x4303.
     */
    protected static final int NC_AXES_PARS_GROUP = 0x4000;
    protected static final int NC_AXES_STATE_GROUP = 0x4100;
    protected static final int NC_AXES_FUNCTIONS_GROUP = 0x4200;
    protected static final int NC_AXES_PROCESS_DATA_GROUP = 0x4300;

    /**
     * Axis index added to every group base; set by configure.
     */
    int mIndex;

    /**
     * Position modes sent as the 4-byte header of motion payloads; each modulo variant keeps the
     * low byte 5 of MODULO with a higher byte above it, e.g. 517 is 0x205.
     */
    protected enum ncPosType {
        NOT_DEFINED(0),
        ABSOLUTE(1),
        RELATIVE(2),
        CONTINUOUS_POSITIVE(3),
        CONTINUOUS_NEGATIVE(4),
        MODULO(5),
        MODULO_SHORTEST(261),
        MODULO_POSITIVE(517),
        MODULO_NEGATIVE(773),
        STOP_AND_LOCK(0x1000),
        HALT(0x2000),
        ;

        int id;

        ncPosType(int id){
            this.id=id;
        }

        public int getID(){
            return id;
        }

        /**
         * Only the first four bytes of this array are copied into payloads.
         */
        public byte []getArray(){
            return DataTools.convertIntToByteArray(id);
        }
    }

    /**
     * Command kinds used by the combined position-and-velocity payload, where they take the first
     * four bytes.
     */
    protected enum ncCmdType {
        POSITION_INSTANTANEOUSLY(1),
        VELOCITY_INSTANTANEOUSLY(2),
        POSITION_VELOCITY_INSTANTANEOUSLY(3),
        POSITION_SWICH_POSITION(9),
        VELOCITY_SWICH_POSITION(10),
        POSITION_VELOCITY_SWICH_POSITION(11),
        ;

        int id;

        ncCmdType(int id){
            this.id=id;
        }

        public int getID(){
            return id;
        }

        public byte []getArray(){
            return DataTools.convertIntToByteArray(id);
        }
    }


    /**
     * Rejects a device whose port is not 500 before the axis index is stored.
     */
    public ncMotor(String name,adsDev device,int index)
            throws InvalidParametersException
    {
        super(name,device);
        if(device.getPort()!=500) throw new InvalidParametersException("ADS Device");
        configure(index);
    }

    public void configure(int index){
        mIndex=index;
    }

    @Override
    protected void doInitialize() throws Device.DeviceInitializationException, ThreadInterruptedException {
        // Device-initialisation failures pass through unchanged, and any other failure is wrapped,
        // so callers see one exception type. A real axis is reset and then enabled, so it starts
        // with no pending error and ready to move. A simulated axis skips both writes.
        try{
            super.doInitialize();
            if (!isSimulated()) {
                reset();
                enableMove();
            }
        }catch(Device.DeviceInitializationException ex){
            throw ex;
        }catch(Exception ex){
            throw new Device.DeviceInitializationException(ex);
        }
    }


    protected adsDev getDevice(){
        return (adsDev)getParent();
    }

    protected int getFunctionsGroup(){
        return NC_AXES_FUNCTIONS_GROUP+mIndex;
    }

    protected int getStateGroup(){
        return NC_AXES_STATE_GROUP+mIndex;
    }

    protected int getProcessDataGroup(){
        return NC_AXES_PROCESS_DATA_GROUP+mIndex;
    }

    /**
     * Prefers the ADS description of the code. A text beginning with "ADS error" counts as no
     * match, and the parent's description is used instead.
     */
    protected String getErrorDesc(int error_mask){
        String desc=adsInterface.getErrorDesc(error_mask);
        if(!desc.startsWith("ADS error"))return desc;
        return super.getErrorDesc(error_mask);
    }

    @Override
    protected MotorStatus doReadStatus() throws DeviceException {
        // Decodes the process-data status word. The axis is busy while bit 0 is clear, and the
        // error code is read only when bit 31 is set. It counts as referenced only with bit 1 set
        // and bit 0x800 clear. The limits come from the control word, each flagged when its bit is
        // clear, so a control word of 0x7 reports neither limit.
        Motor.MotorStatus ret=new Motor.MotorStatus();
        int sts=readMotorStatus();
        ret.busy=(sts&0x00000001)==0x00000000;
        ret.error_mask=0;
        if ((sts & 0x80000000) != 0x00000000)ret.error_mask=readErrorCode();
        ret.referenced= ((sts&0x00000002)!=0x00000000)&&
                ((sts&0x00000800)==0x00000000);
        ret.in_position=(sts&0x00000004)!=0x00000000;
        ret.open_loop=(sts&0x00100000)==0x00000000;
        int ctr=readMotorControl();
        ret.lim_inf=(ctr&0x00000004)==0x00000000;
        ret.lim_sup=(ctr&0x00000002)==0x00000000;

        return ret;
    }

    /**
     * Target of the last move, null until the first one; doChangeSpeed reuses it.
     */
    Double mPosition=null;

    @Override
    protected void doMove(double position) throws DeviceException, ThreadInterruptedException {
        // A move needs a speed from doChangeSpeed first.
        if(mSpeed==null)throw new UndefinedPropertyException("Speed");
        try{
            startAxis(position,mSpeed, ncPosType.ABSOLUTE);
        }catch(adsDev.adsException ex){
            //fall back to a plain end position command
            setNewEndPosition(position,ncPosType.ABSOLUTE);
        }
        // Recorded only after one of the two command paths returns, so a failed fallback leaves
        // the previous target.
        mPosition=position;
    }

    @Override
    protected void doReference() throws DeviceException, ThreadInterruptedException {
        // Status is read again after the reset, because calibration starts only once the error is
        // gone; if it remains, MotorInErrorException is thrown.
        if(getStatus(ReadMode.DEVICE).error_mask!=0){
            reset();
        }
        if(getStatus(ReadMode.DEVICE).error_mask==0){
            enableMove();
            referenceAxis();
            update();
            return;
        }
        throw new MotorInErrorException();
    }

    @Override
    protected void doStop() throws DeviceException, ThreadInterruptedException {
        // A pending error is reset first, then the stop function is written.
        if(getStatus(ReadMode.DEVICE).error_mask!=0){
            reset();
        }
        int AXIS_STOP=0x02;
        getDevice().write(new adsIndex(getFunctionsGroup(), AXIS_STOP),(byte)0);
    }

    @Override
    protected double doReadPosition() throws DeviceException, ThreadInterruptedException {
        int CTR_SET_POS=0xA;
        int ACTUAL_POS=0x10002;
        int ACTUAL_POS_MODULO=0x10003;

        int FOLLOWING_ERROR=0x2000F;

        int ACTUAL_POS_NO_COMPENSATION=0x1000B;
        int ACTUAL_VELO=0x10005;
        int ACTUAL_ACC=0x10006;

        // Reads the actual axis position as a double from the state group.
        double ret=getDevice().readDouble(new adsIndex(getStateGroup(),ACTUAL_POS));
        return ret;
    }

    /**
     * Speed last set, null until doChangeSpeed; doMove requires it.
     */
    Double mSpeed=null;

    @Override
    protected void doChangeSpeed(double speed) throws DeviceException, ThreadInterruptedException {
        // The speed is stored before the device write, so a later move uses it even if the
        // immediate update fails. When a target is known, it is re-sent with the new velocity to
        // take effect at once; an ADS error from that write leaves only the stored speed.
        mSpeed=speed;
        try{
            if(mPosition!=null) setNewEndPosition(mPosition, speed,
                ncPosType.ABSOLUTE,
                ncCmdType.POSITION_VELOCITY_INSTANTANEOUSLY);
        }catch(adsDev.adsException ex){
        }
    }

    protected void enableMove()
        throws DeviceException, ThreadInterruptedException {
        // Sets the low three control bits and keeps the others, sets the velocity override to 100,
        // then waits 10 ms before returning.
        int ctr=readMotorControl();
        writeMotorControl(ctr|0x7);
        writeVelocityOverride(100);
        ThreadTools.sleep(10);
    }

    protected void disableMove()
        throws DeviceException {
        // Clears only bit 0 and leaves bits 1 and 2, set by enableMove, as they are.
        writeMotorControl(readMotorControl()&(~0x1));
    }

    protected void writeMotorControl(int control)
        throws DeviceException {
        int CONTROL=0x1;
        getDevice().writeInt(new adsIndex(getProcessDataGroup(), CONTROL),control);
    }

    protected int readMotorControl()
        throws DeviceException {
        int CONTROL=0x1;
        return getDevice().readInt(new adsIndex(getProcessDataGroup(), CONTROL));
    }

    protected void writeVelocityOverride(double vo)
        throws DeviceException {
        // Scaled by 10000 and truncated, so 100 becomes 1000000.
        int VELOCITY_OVERRIDE=0x21;
        getDevice().writeInt(new adsIndex(getProcessDataGroup(), VELOCITY_OVERRIDE),
                (int)(vo*10000.0));
    }

    protected int readMotorStatus()
        throws DeviceException {
        int STATUS=0x81;
        return getDevice().readInt(new adsIndex(getProcessDataGroup(), STATUS));
    }

    protected int readErrorCode()
        throws DeviceException {
        int ERROR_CODE=0xB1;
        return getDevice().readInt(new adsIndex(getProcessDataGroup(), ERROR_CODE));
    }

    protected void reset()
        throws DeviceException {
        int AXIS_RESET=0x1;
        getDevice().write(new adsIndex(getFunctionsGroup(), AXIS_RESET),(byte)0);
    }

    protected void clear()
        throws DeviceException {
        int AXIS_CLEAR=0x3;
        getDevice().write(new adsIndex(getFunctionsGroup(), AXIS_CLEAR),(byte)0);
    }

    /**
     * The payload is 12 bytes: the position type at offset 0, then the position double at offset
     * 4.
     */
    protected void setNewEndPosition(double position,ncPosType position_type)
        throws DeviceException {
        int NEW_ENDPOS=0x11;
        byte []pos_type=position_type.getArray();
        byte []pos=DataTools.convertDoubleToByteArray(position);
        byte []tx=new byte[12];
        System.arraycopy(pos_type, 0, tx, 0, 4);
        System.arraycopy(pos, 0, tx, 4, 8);
        getDevice().write(new adsIndex(getFunctionsGroup(), NEW_ENDPOS),tx);
    }

    /**
     * The payload is 32 bytes: command type at 0, position type at 4, position at 8 and speed at
     * 16; bytes 24 to 31 stay zero.
     */
    protected void setNewEndPosition(double position,double speed,
            ncPosType position_type,ncCmdType command_type)
        throws DeviceException {
        int NEW_ENDPOSVEL=0x12;
        byte []pos_type=position_type.getArray();
        byte []cmd_type=command_type.getArray();
        byte []pos=DataTools.convertDoubleToByteArray(position);
        byte []vel=DataTools.convertDoubleToByteArray(speed);
        byte []tx=new byte[32];
        System.arraycopy(cmd_type, 0, tx, 0, 4);
        System.arraycopy(pos_type, 0, tx, 4, 4);
        System.arraycopy(pos, 0, tx, 8, 8);
        System.arraycopy(vel, 0, tx, 16, 8);
        getDevice().write(new adsIndex(getFunctionsGroup(), NEW_ENDPOSVEL),tx);
    }

    /**
     * Same 12-byte layout as setNewEndPosition, sent to function offset 0x1A.
     */
    protected void setActualPosition(double position,ncPosType position_type)
        throws DeviceException {
        int NEW_ENDPOS=0x1A;
        byte []pos_type=position_type.getArray();
        byte []pos=DataTools.convertDoubleToByteArray(position);
        byte []tx=new byte[12];
        System.arraycopy(pos_type, 0, tx, 0, 4);
        System.arraycopy(pos, 0, tx, 4, 8);
        getDevice().write(new adsIndex(getFunctionsGroup(), NEW_ENDPOS),tx);
    }

    protected void referenceAxis()
        throws DeviceException {
        int AXIS_CALIBRATION=0x10;
        getDevice().write(new adsIndex(getFunctionsGroup(), AXIS_CALIBRATION),(byte)0);
    }

    protected void setReferenceFlag()
        throws DeviceException {
        int SET_REF_FLAG=0x1B;
        getDevice().write(new adsIndex(getFunctionsGroup(), SET_REF_FLAG),(byte)0);
    }

    /**
     * The payload is 20 bytes: position type at 0, position at 4 and velocity at 12.
     */
    protected void startAxis(double position,double velocity,ncPosType position_type)
        throws DeviceException {
        int START_AXIS=0x20;
        byte []pos_type=position_type.getArray();
        byte []pos=DataTools.convertDoubleToByteArray(position);
        byte []vel=DataTools.convertDoubleToByteArray(velocity);
        byte []tx=new byte[20];
        System.arraycopy(pos_type, 0, tx, 0, 4);
        System.arraycopy(pos, 0, tx, 4, 8);
        System.arraycopy(vel, 0, tx, 12, 8);
        getDevice().write(new adsIndex(getFunctionsGroup(), START_AXIS),tx);
    }

}
