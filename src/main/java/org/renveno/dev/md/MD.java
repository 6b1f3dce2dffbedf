/*
 * Wraps a motorised device with eight motor axes. Subclasses implement the protected hooks for one
 * transport, and the public methods here call them and turn their failures into DeviceException. A
 * setPosition that writes a move then calls waitIdle, which polls getState at the monitoring
 * interval until the device is idle, the timeout passes, or a failure state appears. getState
 * reports any hook failure as UNKNOWN, and waitIdle treats UNKNOWN as a failure, so a lost
 * connection ends a wait rather than hanging it.
 */
package org.renveno.dev.md;

import java.util.ArrayList;

import org.renveno.BaseException;
import org.renveno.ThreadInterruptedException;
import org.renveno.ctrl.Device;

public abstract class MD extends Device
{
    /**
     * The constant names are also the strings accepted by the String overloads of getPosition and
     * setPosition, matched case-sensitively by valueOf.
     */
    public enum MotorID
    {
        x,
        y,
        z,
        cx,
        cy,
        omega,
        kappa,
        phi,
    }
    private static final double PRECISION = 0.001;
    
    
    /**
     * Set once by the constructor; subclasses use it to address the remote device.
     */
    final String mServerName;
    
    public MD(String server_name)
    {
        this("MD2", server_name);
    }
    
    public MD(String name, String server_name)
    {
        super(name);
        mServerName = server_name;
    }
    
    public String getServerName()
    {
        return mServerName;
    }

    // abstract methods
    protected abstract double readPosition(MotorID motor) throws BaseException;
    protected abstract double[] readLimits(MotorID motor) throws BaseException;
    protected abstract void writePosition(MotorID motor, double pos) throws BaseException;
    protected abstract void writePosition(MotorID[] motor, double[] pos) throws BaseException;
    protected abstract org.renveno.ctrl.State readState() throws BaseException;
    
    
    // public methods
    // ..read limits
    public double[] getLimits(MotorID motor) throws DeviceException
    {
        // Any exception from readLimits, unchecked ones included, becomes a DeviceException
        // carrying only the message; a DeviceException passes through unchanged.
        try
        {
            return readLimits(motor);
        }
        catch(DeviceException ex)
        {
            throw ex;
        }
        catch(Exception ex)
        {
            throw new DeviceException(ex.getMessage());
        }
    }
    
    // ..read position
    public double getPosition(String motor_name) throws DeviceException
    {
        // Throws IllegalArgumentException unless the name exactly matches a MotorID constant, so
        // "omega" works but "Omega" does not.
        return getPosition(MotorID.valueOf(motor_name));
    }
    
    public double getPosition(MotorID motor) throws DeviceException
    {
        // Unlike getLimits, only BaseException subtypes are converted here; unchecked exceptions
        // propagate as they are.
        try
        {
            return readPosition(motor);
        }
        catch(DeviceException ex)
        {
            throw ex;
        }
        catch(BaseException ex)
        {
            throw new DeviceException(ex.getMessage());
        }
    }
    
    public MDPosition getPosition() throws DeviceException
    {
        // Reads six motors one call at a time in the order shown; kappa and phi are not read, and
        // the first failing read aborts with no partial result.
        MDPosition ret = new MDPosition();
        
        ret.omega = getPosition(MotorID.omega);
        ret.x = getPosition(MotorID.x);
        ret.y = getPosition(MotorID.y);
        ret.z = getPosition(MotorID.z);
        ret.cx = getPosition(MotorID.cx);
        ret.cy = getPosition(MotorID.cy);
        return ret;
    }
    
    // ..write position
    public void setPosition(String motor_name, double pos) throws DeviceException, org.renveno.ctrl.State.StateException, ThreadInterruptedException
    {
        setPosition(MotorID.valueOf(motor_name), pos);
    }

    public void setPosition(MotorID motor, double pos) throws DeviceException, org.renveno.ctrl.State.StateException, ThreadInterruptedException
    {
        // NaN means no move: the call returns without writing and without waiting for idle.
        if( Double.isNaN(pos) ) return;
        
        try
        {
            writePosition(motor, pos);
        }
        catch(DeviceException ex)
        {
            throw ex;
        }
        catch(BaseException ex)
        {
            throw new DeviceException(ex.getMessage());
        }
        
        // Blocks for at most the default 30000 ms, so the call returns only once the move has
        // ended in an idle state or failed.
        waitIdle();
    }
   
    public void setPosition(MotorID[] motor, Double[] pos) throws DeviceException, org.renveno.ctrl.State.StateException, ThreadInterruptedException
    {
        // Both arrays are paired index by index; a null element throws NullPointerException when
        // it is unboxed.
        double[] aux = new double[pos.length];
        
        for(int i=0; i<pos.length; i++) aux[i] = pos[i];
        setPosition(motor, aux);
    }
    
    public void setPosition(MotorID[] motor, double[] pos) throws DeviceException, org.renveno.ctrl.State.StateException, ThreadInterruptedException
    {
        try
        {
            // Unlike the single-motor overload, there is no NaN filter; the values go to the hook
            // as given.
            writePosition(motor, pos);
        }
        catch(DeviceException ex)
        {
            throw ex;
        }
        catch(BaseException ex)
        {
            throw new DeviceException(ex.getMessage());
        }
        
        waitIdle();
    }
    
    public void setPosition(MDPosition pos) throws DeviceException, org.renveno.ctrl.State.StateException, ThreadInterruptedException
    {
        // Builds parallel lists of motors and targets, skipping NaN fields. For example, a
        // position with only omega set to 90 yields motors [omega] and positions [90.0]. kappa and
        // phi are never moved here.
        ArrayList<MotorID> motors = new ArrayList<>();
        ArrayList<Double> positions = new ArrayList<>();
        
        if (! Double.isNaN(pos.x))
        {
            motors.add(MotorID.x);
            positions.add(pos.x);
        }
        if (! Double.isNaN(pos.y))
        {
            motors.add(MotorID.y);
            positions.add(pos.y);
        }
        if (! Double.isNaN(pos.z))
        {
            motors.add(MotorID.z);
            positions.add(pos.z);
        }
        if (! Double.isNaN(pos.cx))
        {
            motors.add(MotorID.cx);
            positions.add(pos.cx);
        }
        if (! Double.isNaN(pos.cy))
        {
            motors.add(MotorID.cy);
            positions.add(pos.cy);
        }
        if (! Double.isNaN(pos.omega))
        {
            motors.add(MotorID.omega);
            positions.add(pos.omega);
        }
        
        // Goes through the Double[] overload to unbox. If every field is NaN, the empty arrays are
        // still sent and waitIdle still runs.
        setPosition(motors.toArray(new MotorID[0]), positions.toArray(new Double[0]));
    }
    // device methods
    @Override
    public org.renveno.ctrl.State getState()
    {
        // Any failure, checked or not, is returned as UNKNOWN instead of thrown, so polling
        // callers see it as a state.
        try
        {
            return readState();
        }
        catch(Exception ex)
        {
            return org.renveno.ctrl.State.UNKNOWN;
        }
    }
    
    @Override
    protected void doPing() throws DeviceException, ThreadInterruptedException
    {
        // Reading the state serves as the liveness check. Interruption and DeviceException
        // propagate unchanged; other BaseExceptions are wrapped, keeping only the message.
        try
        {
            readState();
        }
        catch(ThreadInterruptedException ex) { throw ex;}
        catch(DeviceException ex) { throw ex; }
        catch(BaseException ex)
        {
            throw new DeviceException(ex.getMessage());
        }
    }

    // wait functions
    public void waitIdle() throws DeviceException, org.renveno.ctrl.State.StateException, ThreadInterruptedException
    {
        waitIdle(30000);
    }

    public void waitIdle(int timeout) throws DeviceException, org.renveno.ctrl.State.StateException, ThreadInterruptedException
    {
        // timeout is in milliseconds of wall-clock time, counted from before the first poll.
        long start = System.currentTimeMillis();
        while(true)
        {
            org.renveno.ctrl.State st = getState();
            
            // The order of tests matters. An idle state ends the wait even after the timeout, and
            // once the timeout has passed, the timeout wins over an error state. For example, with
            // timeout 30000, a device still not idle after 30001 ms gives
            // TimeoutWaitReadyException.
            if (st.isIdle())
            {
                break;
            }
            else if (System.currentTimeMillis() - start > timeout)
            {
                throw new TimeoutWaitReadyException();
            }
            else if (st.isError() || st.isAlarm() ||
                st == org.renveno.ctrl.State.OFF ||
                st == org.renveno.ctrl.State.UNKNOWN)
            {
                // OFF and UNKNOWN count as failures, so a hook failure that getState maps to
                // UNKNOWN ends the wait at once.
                throw new org.renveno.ctrl.State.StateException(st);
            }
            
            // Any other state keeps the loop polling after this inherited pause.
            sleepMonitoringInterval();
        }        
    }
}
