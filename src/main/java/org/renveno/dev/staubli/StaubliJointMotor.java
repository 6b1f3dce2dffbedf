/*
 * Presents a single numbered joint of a robot as a Motor, sharing the robot's connection. The
 * Motor cache holds status and position: updateCache stores raw values, updateCacheVariables
 * converts from motor to counts first, and doUpdate and the read methods take them from there. A
 * move reads all current joint values, changes only this joint and sends the robot there, wrapping
 * any failure in a DeviceException.
 */
package org.renveno.dev.staubli;

import org.renveno.ThreadInterruptedException;
import org.renveno.ctrl.Device;
import org.renveno.ctrl.Motor;
import org.renveno.data.DataTools;
import org.renveno.net.SocketClient;

/**
 *
 * <p>Description: A joint motor representation of an axis of the
 * staubli robot</p>
 *
 */
public class StaubliJointMotor extends Motor{
    SocketClient mSocketClient;
    MotorStatus mMotorStatus;
    StaubliRobot mRobot;
    int mAxisID;
    double mPosition;

    StaubliJointMotor(StaubliRobot robot,int AxisID) {
        // The name is the robot name, a hyphen and the axis number, e.g. R1-3.
        super(robot.getName()+"-"+AxisID, robot);
        mSocketClient=robot.mStaubliClient;
        mAxisID=AxisID;
        mRobot=robot;
        mMotorStatus=new MotorStatus();

    }
    @Override
    public void doUpdate() throws DeviceException, ThreadInterruptedException {
        mMotorStatus = (MotorStatus) getCachedVariable("Status");
        Double position = (Double)getCachedVariable("Position");
        // Without a cached position, mPosition keeps its previous value.
        if(position!=null) mPosition = position;
    }

    @Override
    protected MotorStatus doReadStatus() throws DeviceException, ThreadInterruptedException {
        return (MotorStatus) getCachedVariable("Status");
    }

    @Override
    protected double doReadPosition() throws DeviceException, ThreadInterruptedException {
        return (Double) getCachedVariable("Position");
    }
    void updateCacheVariables(double pos){
        setCachedVariable("Position", transformPosition(pos,
                CoordinateSystem.motor,CoordinateSystem.counts));
        setUpdated();
    }

    @Override
    protected void doMove(double counts) throws DeviceException,ThreadInterruptedException{
        // Any exception from the command sequence, including a thread interruption, is rethrown as
        // a DeviceException labelled communication error, with the original as its cause.
        try{

            String command;
            // Starting from the current joint values leaves the other joints unchanged.
            command="jDestPos=herej();";
            mRobot.sendReceive(command);
            // The axis number picks the joint field, e.g. axis 3 and 45.0 give jDestPos.j3=45.0;.
            command="jDestPos.j"+mAxisID+"="+counts+";";
            mRobot.sendReceive(command);
            mRobot.moveToPoint("jDestPos",false);
            updatePosition();
        }catch(Exception e){
            throw new DeviceException("communication error", e);
        }
            
    }

    @Override
    protected void doStop() throws DeviceException, ThreadInterruptedException {
        String command="resetMotion();";
             
        // Halts motion through the robot's command channel; unlike doMove, exceptions here pass
        // through unwrapped.
        mRobot.sendReceive(command);
             
    }

    @Override
    protected void doChangeSpeed(double speed) throws DeviceException, ThreadInterruptedException {
        mRobot.setSpeed(DataTools.convertDoubleToString(speed));
    }

    @Override
    protected void doReference() throws DeviceException, ThreadInterruptedException {
    }


    void updateCache(double pos,boolean openloop,boolean inposition){
        // Always reports idle, error-free, within limits and referenced; the position is cached
        // untransformed.
        // doUpdate leaves no status while the cache is still empty.
        if(mMotorStatus==null) mMotorStatus=new MotorStatus();
        mMotorStatus.busy=false;
        mMotorStatus.error_mask=0;
        mMotorStatus.lim_inf=false;
        mMotorStatus.lim_sup=false;
        mMotorStatus.referenced=true;
        mMotorStatus.open_loop=openloop;
        mMotorStatus.in_position=inposition;
        setCachedVariable("Status", mMotorStatus);
        setCachedVariable("Position", pos);
        setOnline(true);
        setUpdated();
        
    }

}
