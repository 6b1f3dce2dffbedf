/*
 * Presents one cartesian component of a robot pose, in a chosen reference frame and tool, as a
 * Motor. Status and position live in the Motor cache: updateCache or updateCacheVariables fill it,
 * doUpdate copies it into fields, and the read methods return it directly. A move reads the
 * current pose, rewrites one component and sends the robot to the result, so the other five
 * components keep their values. Stopping and speed changes go through the shared robot.
 */
package org.renveno.dev.staubli;

import org.renveno.ThreadInterruptedException;
import org.renveno.ctrl.Device;
import org.renveno.ctrl.Motor;
import org.renveno.data.DataTools;
import org.renveno.net.SocketClient;

/**
 *
 * <p>Description: A cartesian Motor representation of an axis of the
 * staubli robot</p>
 */
public class StaubliCartesianMotor extends Motor {
    SocketClient mSocketClient;
    CartesianAxis mAxis;
    StaubliRobot mRobot;
    MotorStatus mMotorStatus;
    ReferenceFrame mReferenceFrame;
    Tool mTool;
    double mPosition;

    /**
     * Frame and tool constants are pasted by name into robot commands, so their spelling has to
     * match the identifiers the robot program uses.
     */
    public enum ReferenceFrame {
        world
    };

    public enum CartesianAxis {
        x, y, z, rx, ry, rz
    };

    public enum Tool {
        tPince, flange
    };
    StaubliCartesianMotor(StaubliRobot robot,
                          CartesianAxis axis,
                          ReferenceFrame referenceframe,
                          Tool tool) {
        // The name combines robot, axis and frame, e.g. robot R1, axis z, frame world gives
        // "cartesian R1 - axis z -  referencesystem: world".
        super("cartesian "+robot.getName()+" - axis "+axis+" -  referencesystem: "+referenceframe, robot);
        mSocketClient=robot.mStaubliClient;
        mAxis=axis;
        mReferenceFrame=referenceframe;
        mRobot=robot;
        mMotorStatus=new MotorStatus();
        mTool=tool;

    }

    @Override
    public void doUpdate() throws DeviceException, ThreadInterruptedException {
        mMotorStatus = (MotorStatus) getCachedVariable("Status");
        Object position=getCachedVariable("Position");
        // The cached position is optional here, so mPosition keeps its last value until an entry
        // exists.
        if(position!=null) mPosition=(Double)position;
    }

    @Override
    protected MotorStatus doReadStatus() throws DeviceException, ThreadInterruptedException {
            return (MotorStatus) getCachedVariable("Status");
    }

    @Override
    protected double doReadPosition() throws DeviceException, ThreadInterruptedException {
         // Unboxing throws a NullPointerException if no position has been cached yet.
         return (Double) getCachedVariable("Position");
    }

      void updateCacheVariables(double pos){
        // Converts from motor to counts coordinates before caching, whereas updateCache stores its
        // position unchanged.
        setCachedVariable("Position",transformPosition(pos,CoordinateSystem.motor,CoordinateSystem.counts));
        setUpdated();
    }

    @Override
    protected void doMove(double counts) throws DeviceException,
            ThreadInterruptedException {
                    String command;
                    // Capturing the current pose first keeps every other component at its present
                    // value.
                    command="pDestPos=here("+mTool+" , "+mReferenceFrame+");";
                    mRobot.sendReceive(command);
                    // Only the chosen component is overwritten, e.g. axis z and 250.0 give
                    // pDestPos.trsf.z=250.0;.
                    command="pDestPos.trsf."+mAxis+"="+counts+";";
                    mRobot.sendReceive(command);
                    mRobot.moveToPoint("pDestPos",false);
                    // Refreshes the position once the move call has returned.
                    updatePosition();
    }

    @Override
    protected void doStop() throws DeviceException,
            ThreadInterruptedException {
                String command="resetMotion();";
                mRobot.sendReceive(command);

    }

    @Override
    protected void doChangeSpeed(double speed) throws DeviceException,
            ThreadInterruptedException {
        mRobot.setSpeed(DataTools.convertDoubleToString(speed));
    }

    @Override
    protected void doReference() throws DeviceException,
            ThreadInterruptedException {
    }
    void updateCache(double pos,boolean openloop,boolean inposition){
          // Always reports idle, no error, no limit and referenced; only open_loop and in_position
          // come from the caller.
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
