/*
 * Implements the MD hooks over TINE through one TineClient, opened for the server name at
 * construction. Single positions are read and written as double properties. Multi-motor moves and
 * limit queries exchange comma-separated strings. The state arrives as a NAME48I whose integer is
 * mapped onto the framework's State values.
 */
package org.renveno.dev.md;

import de.desy.tine.types.NAME48I;

import org.renveno.BaseException;
import org.renveno.InvalidFormatException;
import org.renveno.ctrl.Device;
import org.renveno.data.DataTools;
import org.renveno.protocol.TineClient;

/**
 * MD tine device proxy.
 * 
 */
public class MD2Tine extends MD
{    
    /**
     * Shared by every hook; the constructor sets it, or fails instead of leaving it null.
     */
    TineClient tine_client = null;
    private static final String SYNC_MOVE_PROP = "SyncMoveMotors";
    private static final String GET_LIMITS_PROP = "GetMotorLimits";
    private static final String STATE_PROP = "State";
    private static final String SEPARATOR = ",";
    
    public MD2Tine(String server_name) throws Device.DeviceInitializationException
    {
        super(server_name);
        
        try {
            tine_client = new TineClient(server_name);        
        }
        catch(BaseException ex)
        {
            // A connection failure aborts construction as a DeviceInitializationException wrapping
            // the cause.
            throw new Device.DeviceInitializationException(ex);
        }
    }
    
    protected String getMotorPropertyName(MotorID motor)
    {
        // these are the attributes to read/write the corresponding position
        switch(motor)
        {
        case x:
            return "AlignmentTableX";
        case y:
            return "AlignmentTableY";
        case z:
            return "AlignmentTableZ";
        case cx:
            return "CentringTableX";
        case cy:
            return "CentringTableY";
        case phi:
            return "Phi";
        case kappa:
            return "Kappa";
        case omega:
            return "Omega";
        default:
            return null;
        }
    }
    
    @Override
    protected double readPosition(MotorID motor) throws BaseException
    {
        // read the position
        return new TineClient.TineDouble(tine_client, getMotorPropertyName(motor)).read();
    }

    @Override
    protected void writePosition(MotorID motor, double pos) throws BaseException
    {
        // write
        new TineClient.TineDouble(tine_client, getMotorPropertyName(motor)).write(pos);        
    }
    
    @Override
    protected void writePosition(MotorID[] motor, double[] pos) throws BaseException
    {
        // Uses the MotorID constant names, not the property names, and leaves a trailing
        // separator. For example, motors [x, omega] with [1.5, 90.0] give "x=1.5,omega=90.0,".
        String cmd = "";
        
        // build command
        for( int i=0; i<motor.length; i++)
        {
            cmd += motor[i].toString() + "=" + String.valueOf(pos[i]) + SEPARATOR;
        }
        
        // send command
        new TineClient.TineString(tine_client, SYNC_MOVE_PROP).write(cmd);
    }
    
    /**
     * Only the first element's integer is used. Any value outside 1 to 5 becomes UNKNOWN, which
     * waitIdle treats as a failure.
     */
    @Override
    protected org.renveno.ctrl.State readState() throws BaseException
    {
        // read the state
        Object state_prop = new TineClient.TineProperty(tine_client, STATE_PROP, "NAME48I", 1).read();
        
        // convert
        switch (((NAME48I[])state_prop)[0].ival)
        {
        case 1:
            return org.renveno.ctrl.State.STANDBY;
        case 2:
            return org.renveno.ctrl.State.RUNNING;
        case 3:
            return org.renveno.ctrl.State.ALARM;
        case 4:
            return org.renveno.ctrl.State.FAULT;
        case 5:
            return org.renveno.ctrl.State.OFF;
        default:
            return org.renveno.ctrl.State.UNKNOWN;
        }
    }
    
    @Override
    protected double[] readLimits(MotorID motor) throws BaseException
    {
        // send command to read limits
        TineClient.TineCommand cmd = new TineClient.TineCommand(
            tine_client, GET_LIMITS_PROP, motor.toString());
        // The reply is split on commas, and its first two tokens are read as min and max, so
        // "-10.0,10.0" gives [-10.0, 10.0]; extra tokens are ignored.
        String lim_str = cmd.execute();
        
        String[] tokens = lim_str.split(SEPARATOR);
        // Fewer than two tokens, or a token that does not parse, both surface as
        // InvalidFormatException.
        try
        {
            double[] ret = new double[2];
            ret[0] = DataTools.convertStringToDouble(tokens[0]);
            ret[1] = DataTools.convertStringToDouble(tokens[1]);
            return ret;
        }
        catch(Exception ex)
        {
            throw new InvalidFormatException(ex);
        }
    }    
}
