/*
 * Drives a cleaning station made of a bottom piston, a top piston and a wash/dry rotation, each
 * commanded by digital outputs and confirmed by a pair of end-position sensors. The private
 * setters switch outputs and, in simulation, also set the matching sensor values. The per-axis
 * getters decode each sensor pair into an end state or moving, and throw when both sensors of a
 * pair are active. The per-axis set*Position methods switch the output, wait, verify the result
 * and roll back on failure. move combines them into named station positions, lowering the top
 * piston first each time.
 */
package org.renveno.bssc;

import org.renveno.ThreadInterruptedException;
import org.renveno.ctrl.CompositeDevice;
import org.renveno.ctrl.Device;
import org.renveno.ctrl.IO;

/**
 * Composite of eleven I/O devices; they are registered with the parent and also kept in fields for
 * direct access.
 */
public class scDevCeaningStation extends CompositeDevice{
    IO.DigitalOutput bottom_piston_out;
    IO.DigitalOutput top_piston_out;
    IO.DigitalOutput rotate_wash;
    IO.DigitalOutput rotate_dry;
    
    IO.DigitalInput bottom_piston_is_up;
    IO.DigitalInput bottom_piston_is_down;
    IO.DigitalInput top_piston_is_up;
    IO.DigitalInput top_piston_is_down;
    IO.DigitalInput rotate_is_wash;
    IO.DigitalInput rotate_is_dry;
    
    /**
     * Pulsed on and then off by reset().
     */
    IO.DigitalOutput cleaning_station_reset;
   
    /**
     * Raised when both end sensors of one axis report active, a reading that no position decodes
     * to.
     */
    public class ConfictingDetectionException extends DeviceException {
        public ConfictingDetectionException(IO.DigitalInput di1, IO.DigitalInput di2) {
            super("Sensor error: Conflicting reading of devices " + di1.getName() + " and " + di2.getName());
}   }
   
    public scDevCeaningStation(
            String name, 
            IO.DigitalOutput bottom_piston_out, 
            IO.DigitalOutput top_piston_out, 
            IO.DigitalOutput rotate_wash, 
            IO.DigitalOutput rotate_dry,
            IO.DigitalInput bottom_piston_is_up,
            IO.DigitalInput bottom_piston_is_down,
            IO.DigitalInput top_piston_is_up,
            IO.DigitalInput top_piston_is_down,
            IO.DigitalInput rotate_is_wash,
            IO.DigitalInput rotate_is_dry,
            IO.DigitalOutput cleaning_station_reset   )
    {
       // The same eleven devices are handed to the composite parent, so they are handled as its
       // children.
       super(
            name,
            new Device[]{
                bottom_piston_out, 
                top_piston_out, 
                rotate_wash, 
                rotate_dry,
                bottom_piston_is_up,
                bottom_piston_is_down,
                top_piston_is_up,
                top_piston_is_down,
                rotate_is_wash,
                rotate_is_dry,
                cleaning_station_reset
            });
    	this.bottom_piston_out = bottom_piston_out;
        this.top_piston_out = top_piston_out;
        this.rotate_wash = rotate_wash;
        this.rotate_dry = rotate_dry;
        this.bottom_piston_is_up = bottom_piston_is_up;
        this.bottom_piston_is_down = bottom_piston_is_down;
        this.top_piston_is_up = top_piston_is_up;
        this.top_piston_is_down = top_piston_is_down;
        this.rotate_is_wash = rotate_is_wash;
        this.rotate_is_dry = rotate_is_dry;
        this.cleaning_station_reset = cleaning_station_reset;
        
        setConfigPersisted(true);
    }
    
    /**
     * Combined station states produced by getPosition; error and moving are only ever reported,
     * and move rejects them as targets.
     */
    public enum DevicePosition 
    {
        parked,
        middle_wash,
        middle_dry,
        top_wash,
        top_dry,
       
        error,
        moving
    }
     
    public static enum PistonPosition 
    {
        down,
        moving,
        up
    }
    public static enum RotationPosition 
    {
        wash,
        moving,
        dry
    }
    
    @Override
    public void resetConfig()
    {
        super.resetConfig();
    }
    
    @Override
    protected void doInitialize() throws DeviceInitializationException, ThreadInterruptedException
    {
        super.doInitialize();
        // In simulation the outputs are driven to the parked pattern (top down, then wash, then
        // bottom down), so the simulated sensors start in a consistent state; a DeviceException
        // here is swallowed so that initialization still completes.
        if (isSimulated()) 
        {
        try {
                //set park position at the beginning for simulations
                setTopPistonOut(false);
                setRotateWash(true);
                setBottomPistonOut(false);
            }
            catch (DeviceException ex) {
                //ignore if simulation doesnt work
            }
        }
	}

    @Override    
    public boolean isBusy() throws DeviceException, ThreadInterruptedException
    {
        // Busy while any axis has neither end sensor active; a conflicting sensor pair propagates
        // as an exception instead of counting as busy.
        if(getBottomPistonPosition() == PistonPosition.moving)
            return true;
        if(getTopPistonPosition() == PistonPosition.moving)
            return true;
        if(getRotationPosition() == RotationPosition.moving)
            return true;

        return false;
    }
    
    private void setBottomPistonOut(boolean value) throws DeviceException, ThreadInterruptedException
    {        
        // true drives the piston up. In simulation both end sensors are set to opposite values at
        // once, so a simulated move arrives immediately.
        bottom_piston_out.setActive(value);
        if (isSimulated())
        {
            bottom_piston_is_up.setSimulatedValue(value);
            bottom_piston_is_down.setSimulatedValue(!value);
        }

    }
 
    private void setTopPistonOut(boolean value) throws DeviceException, ThreadInterruptedException
    {        
        top_piston_out.setActive(value);
        if (isSimulated())
        {
            top_piston_is_up.setSimulatedValue(value);
            top_piston_is_down.setSimulatedValue(!value);
        }
    }
    
    private void setRotateWash(boolean value) throws DeviceException, ThreadInterruptedException
    {        
        // The two rotation outputs are always written as complements, so exactly one of them is
        // active; wash is written before dry.
        rotate_wash.setActive(value);
        rotate_dry.setActive(!value);
        if (isSimulated())
        {
            rotate_is_wash.setSimulatedValue(value);
            rotate_is_dry.setSimulatedValue(!value);
        }
    }
    

    public PistonPosition getBottomPistonPosition() throws DeviceException, ThreadInterruptedException
    {
        //throws an exception, if two sensors of the same device are active
        boolean is_up = bottom_piston_is_up.isActive();
        boolean is_down = bottom_piston_is_down.isActive();
        // Decoding: only up active gives up, only down gives down, neither gives moving (between
        // the ends), and both throws.
        if(is_up && is_down)
            throw new ConfictingDetectionException(bottom_piston_is_up, bottom_piston_is_down);
        if (is_down)
            return PistonPosition.down;
        if (is_up)
            return PistonPosition.up;
        return PistonPosition.moving;
    }
    
    public PistonPosition getTopPistonPosition() throws DeviceException, ThreadInterruptedException
    {
        //throws an exception, if two sensors of the same device are active
        boolean is_up = top_piston_is_up.isActive();
        boolean is_down = top_piston_is_down.isActive();
        if(is_up && is_down)
            throw new ConfictingDetectionException(top_piston_is_up, top_piston_is_down);
        if (is_down)
            return PistonPosition.down;
        if (is_up)
            return PistonPosition.up;
         return PistonPosition.moving;
   }
    public RotationPosition getRotationPosition() throws DeviceException, ThreadInterruptedException
    {
        //throws an exception, if two sensors of the same device are active
        boolean is_wash = rotate_is_wash.isActive();
        // Same decoding as the pistons, with wash and dry in place of up and down.
        boolean is_dry = rotate_is_dry.isActive();
        if(is_wash && is_dry)
            throw new ConfictingDetectionException(rotate_is_wash, rotate_is_dry);
        if (is_wash)
            return RotationPosition.wash;
        if (is_dry)
            return RotationPosition.dry;
        return RotationPosition.moving;

    }
    
    /**
     * The target end is reached by one output change; waitBusy and waitReady are then called
     * before the sensors are read again to confirm arrival. On any DeviceException, if the axis
     * started at an end, the output is switched back to that end (errors from this restore are
     * discarded) and the original exception is rethrown. For example, a move from down to up that
     * still reads moving afterwards throws, and the piston is commanded back down. A
     * ThreadInterruptedException is not caught, so no restore happens in that case.
     */
    public void setBottomPistonPosition(PistonPosition position) throws DeviceException, ThreadInterruptedException
    {
        //avoid set invalid positions
        if(position == PistonPosition.moving)
            throw new DeviceException("Invalid position: " + position.toString());
        
        //avoid reset same position
        PistonPosition current_position = getBottomPistonPosition();
        // If the axis is already at the target, no output is touched. A current reading of moving
        // never matches here, because moving is rejected as a target above.
        if(current_position == position)
            return;
        
        try
        {
            //set absolute position (out/true == up; out/false == down)
            setBottomPistonOut(position == PistonPosition.up);
            waitBusy();
            waitReady();
            
            PistonPosition final_position = getBottomPistonPosition();
            if(final_position != position)
                throw new DeviceException("Bottom piston didn't reach destination: " + position.toString());
        }
        catch(DeviceException ex)
        {
            //restore previous position if device was not moving
            if(current_position != PistonPosition.moving)
            {
                try{setBottomPistonOut(current_position == PistonPosition.up);} catch(DeviceException e0){}
            }
            throw ex;
        }
    }
    /**
     * Same switch, wait, verify and restore sequence as the bottom piston, applied to the top
     * piston's output and sensors.
     */
    public void setTopPistonPosition(PistonPosition position) throws DeviceException, ThreadInterruptedException
    {
        //avoid set invalid positions
        if(position == PistonPosition.moving)
            throw new DeviceException("Invalid position: " + position.toString());
        
        //avoid reset same position
        PistonPosition current_position = getTopPistonPosition();
        if(current_position == position)
            return;
        
        try
        {
            //set absolute position (out/true == up; out/false == down)
            setTopPistonOut(position == PistonPosition.up);
            waitBusy();
            waitReady();
            
            PistonPosition final_position = getTopPistonPosition();
            if(final_position != position)
                throw new DeviceException("Top piston didn't reach destination: " + position.toString());
        }
        catch(DeviceException ex)
        {
            //restore previous position if device was not moving
            if(current_position != PistonPosition.moving)
            {
                try{setTopPistonOut(current_position == PistonPosition.up);} catch(DeviceException e0){}
            }
            throw ex;
        }
    }
    
    /**
     * Same switch, wait, verify and restore sequence, driving both rotation outputs through
     * setRotateWash.
     */
    public void setRotationPosition(RotationPosition position) throws DeviceException, ThreadInterruptedException
    {
        //avoid set invalid positions
        if(position == RotationPosition.moving)
            throw new DeviceException("Invalid position: " + position.toString());
        
        //avoid reset same position
        RotationPosition current_position = getRotationPosition();
        if(current_position == position)
            return;
        
        try
        {
            //set absolute position (true == wash; false == dry)
            setRotateWash(position == RotationPosition.wash);
            waitBusy();
            waitReady();
            
            RotationPosition final_position = getRotationPosition();
            if(final_position != position)
                throw new DeviceException("Rotation didn't reach destination: " + position.toString());
        }
        catch(DeviceException ex)
        {
            //restore previous position if device was not moving
            if(current_position != RotationPosition.moving)
            {
                try{setRotateWash(current_position == RotationPosition.wash);} catch(DeviceException e0){}
            }
            throw ex;
        }
    }
  
    /**
     * Matches the axis states against the combinations noted on each branch. Bottom down with top
     * up, or bottom down with rotation dry, is reported as error; any other combination is
     * reported as moving. For example, up/down/dry gives middle_dry, down/moving/dry gives error,
     * and down/down/moving gives moving. A sensor conflict on any axis throws instead of
     * returning.
     */
    public DevicePosition getPosition() throws DeviceException, ThreadInterruptedException
    {
        PistonPosition bottom = getBottomPistonPosition();
        PistonPosition top = getTopPistonPosition();
        RotationPosition rotate = getRotationPosition();
        if(bottom == PistonPosition.down && top == PistonPosition.down && getRotationPosition() == RotationPosition.wash)
        {
            return DevicePosition.parked; //down/ down/ wash
        }
        if(bottom == PistonPosition.up && top == PistonPosition.down && getRotationPosition() == RotationPosition.wash)
        {
            return DevicePosition.middle_wash; //up/ down/ wash
        }
        if(bottom == PistonPosition.up && top == PistonPosition.down && getRotationPosition() == RotationPosition.dry)
        {
            return DevicePosition.middle_dry; //up/ down/ dry
        }
        if(bottom == PistonPosition.up && top == PistonPosition.up && getRotationPosition() == RotationPosition.wash)
        {
            return DevicePosition.top_wash; //up/ up/ wash
        }
        if(bottom == PistonPosition.up && top == PistonPosition.up && getRotationPosition() == RotationPosition.dry)
        {
            return DevicePosition.top_dry; //up/ up/ dry
        }
        if(bottom == PistonPosition.down && top == PistonPosition.up)
        {
            return DevicePosition.error; //down/ up/ xxx
        }
        if(bottom == PistonPosition.down && getRotationPosition() == RotationPosition.dry)
        {
            return DevicePosition.error; //down/ xxx/ dry
        }
        return DevicePosition.moving;
    }
    
    public boolean isParked() throws DeviceException, ThreadInterruptedException
    {
        return getPosition() == DevicePosition.parked;
    }
    
    /**
     * Returns at once if the station already reads as the target; this check runs before
     * validation, so requesting error or moving while in that state returns without throwing.
     * Otherwise the top piston is lowered first. The bottom piston and the rotation are then set
     * in the order shown for each target, and the top piston is raised last for the top positions.
     * For parked, the rotation returns to wash before the bottom piston goes down. Any step that
     * throws leaves the later steps undone.
     */
    public void move(DevicePosition position) throws DeviceException, ThreadInterruptedException
    {
        //avoid resetting equal position
        if(getPosition() == position)
            return;
        //avoid setting inexisting positions
        if(position == DevicePosition.error || position == DevicePosition.moving)
            throw new DeviceException("Invalid position: " + position.toString());
        
        //always lower top piston, as a saveguard for colision
        setTopPistonPosition(PistonPosition.down);
        
       
        //moving command switch
        switch(position)
        {
            case parked: //down/ down/ wash
                setRotationPosition(RotationPosition.wash);
                setBottomPistonPosition(PistonPosition.down);
                break;
            case top_wash: //up/ up/ wash
                setBottomPistonPosition(PistonPosition.up);
                setRotationPosition(RotationPosition.wash);
                setTopPistonPosition(PistonPosition.up);
                break;
            case top_dry: //up/ up/ dry
                setBottomPistonPosition(PistonPosition.up);
                setRotationPosition(RotationPosition.dry);
                setTopPistonPosition(PistonPosition.up);
                break;
            case middle_wash: //up/ down/ wash
                setBottomPistonPosition(PistonPosition.up);
                setRotationPosition(RotationPosition.wash);
                break;
            case middle_dry: //up/ down/ dry
                setBottomPistonPosition(PistonPosition.up);
                setRotationPosition(RotationPosition.dry);
                break;

        }
    }
    public void park() throws DeviceException, ThreadInterruptedException
    {
        move(DevicePosition.parked);
    }
    /**
     * moveWash and moveDry go to the raised positions (top_wash, top_dry), not the middle ones.
     */
    public void moveWash() throws DeviceException, ThreadInterruptedException
    {
        move(DevicePosition.top_wash);
    }
    public void moveDry() throws DeviceException, ThreadInterruptedException
    {
        move(DevicePosition.top_dry);
    }

    /**
     * Drives the outputs straight to the parked pattern without waiting or checking sensors, then
     * pulses cleaning_station_reset on and off back to back with no delay between.
     */
    public void reset() throws DeviceException, ThreadInterruptedException
    {
        //set all pistons,sensors and releys to position
        setTopPistonOut(false);
        setRotateWash(true);
        setBottomPistonOut(false);
        cleaning_station_reset.setActive(true);
        cleaning_station_reset.setActive(false);              
    }
  
    
}
