/*
 * Implements the MD hooks over Tango. Each motor maps to a position attribute on the device named
 * by the server name. Single moves write that attribute, multi-motor moves run one command, and
 * state and limits come from attribute reads.
 */
package org.renveno.dev.md;

import java.util.Hashtable;

import org.renveno.BaseException;
import org.renveno.data.DataTools;
import org.renveno.protocol.TangoClient;

/**
 * MD tango device proxy.
 * 
 */
public class MD2Tango extends MD
{    
    public MD2Tango(String server_name)
    {
        super(server_name);
    }
    
    /**
     * Every MotorID constant has a mapping; a null motor throws NullPointerException at the
     * switch.
     */
    protected String getMotorAttributeName(MotorID motor)
    {
        // these are the attributes to read/write the corresponding position
        switch(motor)
        {
        case x:
            return "PhiTableXAxisPosition";
        case y:
            return "PhiTableYAxisPosition";
        case z:
            return "PhiTableZAxisPosition";
        case cx:
            return "CentringTableXAxisPosition";
        case cy:
            return "CentringTableYAxisPosition";
        case phi:
            return "KappaPhiPosition";
        case kappa:
            return "KappaPosition";
        case omega:
            return "OmegaPosition";
        default:
            return null;
        }
    }
    
    /**
     * The attribute value is cast to Double and unboxed, so a value of another type throws
     * ClassCastException.
     */
    @Override
    protected double readPosition(MotorID motor) throws BaseException
    {
        // read the position
        return (Double)TangoClient.readAttribute(getServerName(), getMotorAttributeName(motor));
        
        
    }
    
    @Override
    protected double[] readLimits(MotorID motor) throws BaseException
    {
        // read attribute information
        Hashtable properties = TangoClient.readAttributeInfo(mServerName, getMotorAttributeName(motor));

        // Each limit starts as NaN and stays NaN if its property is missing or does not parse, so
        // a missing max still lets the min be returned.
        double[] ret = { Double.NaN, Double.NaN };        
        try {
            ret[0] = DataTools.convertStringToDouble((String) properties.get("min_value"));                        
        } catch(Exception ex) {}
        try {    
            ret[1] = DataTools.convertStringToDouble((String) properties.get("max_value"));
        } catch(Exception ex) {}
        return ret;
    }
    
    @Override
    protected void writePosition(MotorID motor, double pos) throws BaseException
    {
        
        // write
        TangoClient.writeAttribute(mServerName, getMotorAttributeName(motor), Double.valueOf(pos));        
    }

    @Override
    protected void writePosition(MotorID[] motor, double[] pos) throws BaseException
    {
        String SYNC_MOVE_CMD = "SyncMoveMotors";
        
        String[] motors = new String[motor.length];
        for( int i=0; i<motor.length; i++)
        {
            motors[i] = getMotorAttributeName(motor[i]);
        }
        // Target values and attribute names are paired by index in one argument, so all listed
        // motors are moved by a single command.
        TangoClient.DoubleStringArray par = new TangoClient.DoubleStringArray(pos, motors);
        
        // send command
        TangoClient.execCommand(mServerName, SYNC_MOVE_CMD, par);
    }
    
    /**
     * The State attribute value is cast directly to the framework's State type.
     */
    @Override
    protected org.renveno.ctrl.State readState() throws BaseException
    {
        // read the state
        return (org.renveno.ctrl.State)TangoClient.readAttribute(mServerName, "State");
    }
}
