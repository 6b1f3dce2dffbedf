/*
 * Drives one motor axis on a PMAC controller by turning the generic Motor operations into
 * controller commands and variable reads and writes on the parent PmacDev. Moves and stops go out
 * as jog command strings, optionally prefixed with the coordinate system. Status is a bit word
 * read either from two configured status registers or from the device. Per-motor parameters are
 * read and written through variables whose names are built from the motor number plus a fixed
 * index. The pending destination field links doMove, doReadStatus and doChangeSpeed, so a speed
 * change during a move can re-issue the jog. Homing runs either a stored program or a direct home
 * command, and then polls until it ends.
 */
package org.renveno.dev.pmac;

import javax.swing.JFrame;

import org.renveno.ThreadInterruptedException;
import org.renveno.ctrl.Device;
import org.renveno.ctrl.DeviceDialog;
import org.renveno.ctrl.Motor;
import org.renveno.ctrl.MotorPanel;
import org.renveno.ctrl.ReadMode;
import org.renveno.data.Logger;

public class PmacMotor extends Motor
{
    /**
     * A value of -1 in these int fields means unset; the String fields left null make the code
     * fall back to addresses the device supplies.
     */
    private int mMotorNumber = -1;
    private int mCoordinateSystem = -1;
    private int mHomingProgram = -1;
    private String mHomingProgramFlag = null;
    private String mStatus1Add = null;
    private String mStatus2Add = null;
    private String mPositionAdd = null;
    private String mRestoreAfterAbortAdd = null;

    /**
     * Starts the motor unconfigured, so an instance built this way needs a configure call before
     * use; every other constructor chains here and then configures.
     */
    public PmacMotor( String name, PmacDev device )
    {
        super( name, device );
        setConfigured( false );
    }

    public PmacMotor( String name, PmacDev device, int motor_number )
    {
        this( name, device );
        configure( motor_number );
    }

    public PmacMotor( String name, PmacDev device, int motor_number,
                        String restore_after_abort_add )
    {
        this( name, device );
        configure( motor_number, restore_after_abort_add );
    }

    public PmacMotor( String name, PmacDev device, int motor_number, int homing_program )
    {
        this( name, device );
        configure( motor_number, homing_program );
    }

    public PmacMotor( String name, PmacDev device, int motor_number, int homing_program,
                        String restore_after_abort_add )
    {
        this( name, device );
        configure( motor_number, homing_program, restore_after_abort_add );
    }

    public PmacMotor( String name, PmacDev device, int motor_number, int homing_program,
                        String homing_program_flag, String restore_after_abort_add )
    {
        this( name, device );
        configure( motor_number, homing_program, homing_program_flag, restore_after_abort_add );
    }

    public PmacMotor( String name, PmacDev device, int motor_number, int coordinate_system,
                        int homing_program, String homing_program_flag,
                        String status1_add, String status2_add, String position_add,
                        String restore_after_abort_add )
    {
        this( name, device );
        configure( motor_number, coordinate_system, homing_program, homing_program_flag,
                status1_add, status2_add, position_add, restore_after_abort_add );
    }

    /**
     * The short overloads all funnel into the four-argument form, defaulting the homing program to
     * -1 and the homing flag and restore address to null.
     */
    public final void configure( int motor_number )
    {
        configure( motor_number, -1 );
    }

    public final void configure( int motor_number, int homing_program )
    {
        configure( motor_number, homing_program, null );
    }

    public final void configure( int motor_number, String restore_after_abort_add )
    {
        configure( motor_number, -1, restore_after_abort_add );
    }

    public final void configure( int motor_number, int homing_program,
                        String restore_after_abort_add )
    {
        configure( motor_number, homing_program, null, restore_after_abort_add );
    }

    /**
     * Leaves the coordinate system and the status and position addresses as they were, so on a
     * fresh instance the coordinate system is still -1 and gets resolved in doInitialize.
     */
    public final void configure( int motor_number, int homing_program,
                        String homing_program_flag, String restore_after_abort_add )
    {
        mMotorNumber = motor_number;
        mHomingProgram = homing_program;
        mHomingProgramFlag = homing_program_flag;
        mRestoreAfterAbortAdd = restore_after_abort_add;
        setConfigured( true );
    }

    public final void configure( int motor_number, int coordinate_system,
                        int homing_program, String homing_program_flag,
                        String status1_add, String status2_add, String position_add,
                        String restore_after_abort_add )
    {
        mMotorNumber = motor_number;
        mCoordinateSystem = coordinate_system;
        mHomingProgram = homing_program;
        mHomingProgramFlag = homing_program_flag;
        mStatus1Add = status1_add;
        mStatus2Add = status2_add;
        mPositionAdd = position_add;
        mRestoreAfterAbortAdd = restore_after_abort_add;
        setConfigured( true );
    }

    @Override
    protected void doInitialize() throws DeviceInitializationException, ThreadInterruptedException
    {
        // The base class initializes first, so the parent device is ready before it is queried for
        // the coordinate system.
        super.doInitialize();
        if (!isSimulated())
        {
        }

        //get coordinate system number if needed
        if (mCoordinateSystem == -1)
        {
            try
            {
                mCoordinateSystem = getDevice().getMotorCoordinateSystem( mMotorNumber );
            }
            catch( DeviceException ex )
            {
                throw new DeviceInitializationException( ex );
            }
        }
    }

    protected PmacDev getDevice()
    {
        return (PmacDev) getParent();
    }

    @Override
    protected MotorStatus doReadStatus() throws DeviceException, ThreadInterruptedException
    {
        MotorStatus ret = new MotorStatus();

        // Busy is always reported false, and referenced is only the inverse of a running homing
        // program.
        boolean is_running_homing_program = isRunningHomingProgram();
        long status = getMotorStatus();
        ret.busy = false;
        // For example, a status word with bits 0 and 45 set gives in position and upper limit,
        // unless the homing program is running.
        ret.open_loop = (status & (long)1<<42) != 0;
        ret.in_position = ((status & (long)1<<0) != 0) && !is_running_homing_program;
        ret.referenced = !is_running_homing_program; // this is not implemented
        ret.lim_sup = (status & (long)1<<45) != 0;
        ret.lim_inf = (status & (long)1<<46) != 0;
        ret.error_mask = 0;

        // Drops the pending destination once the motor settles, runs open loop or is homing, so a
        // later speed change won't re-send an old target.
        if (ret.in_position || ret.open_loop || !ret.referenced)
            destination = null;

        return ret;
    }

    /**
     * Target of the last jog, in counts; null when no move is pending.
     */
    private Integer destination = null;

    private static final int INDEX_JOG_SPEED = 22; //I122
    private static final int INDEX_ACCELERATION = 19; //I119
    private static final int INDEX_PROG_ACCELERATION = 17; //I117
    private static final int INDEX_POSITIVE_SOFTWARE_LIMIT = 13; //I113
    private static final int INDEX_NEGATIVE_SOFTWARE_LIMIT = 14; //I114

    @Override
    protected void doMove( double position ) throws DeviceException, ThreadInterruptedException
    {
        // Cleared before sending, so if moveMotor throws there is no stale target; it is set only
        // after the command goes out.
        destination = null;
        //convert in encoder counts
        int pos = (int)position;
        moveMotor( pos );
        destination = pos;
    }

    @Override
    protected void doReference() throws DeviceException, ThreadInterruptedException
    {
        getDevice().assertNotRunningProgram();
        // Timeout in milliseconds for the homing wait below.
        int timeout = 60000;
        destination = null;

        String homing_program_flag = mHomingProgramFlag;
        if (homing_program_flag == null)
        {
            homing_program_flag = getDevice().getHomingProgramFlagAddress( mMotorNumber );
        }

        // With a program number above zero the stored program runs with the flag address;
        // otherwise a direct command such as "Home1" goes out for motor 1.
        if (mHomingProgram > 0)
        {
            //execute program
            getDevice().executeProgram( mHomingProgram, mCoordinateSystem,
                                            homing_program_flag, timeout );
        }
        else
        {
            //send command and monitor status
            getDevice().sendCommand( "Home" + mMotorNumber );
        }

        // The polling loop runs only when there is no program to hand over to or no flag; it reads
        // device status bit 34 directly, not the combined status from getMotorStatus, and it can
        // end by interruption or after 60000 ms.
        if (homing_program_flag == null || mHomingProgram <= 0)
        {
            //wait for homing end
            long start = System.currentTimeMillis();

            //monitor status bit 34
            while ((getDevice().getMotorStatus( mMotorNumber ) & (long)1<<34) != 0)
            {
                if (Thread.currentThread().isInterrupted())
                    throw new ThreadInterruptedException();
                if (System.currentTimeMillis() - start > timeout)
                {
                    throw new DeviceException( "Homing timeout" );
                }
                sleepMonitoringInterval();
            }
        }

        // Refreshes the cached state once homing is done.
        update();
    }

    @Override
    protected void doStop() throws DeviceException, ThreadInterruptedException
    {
        // Checked before stopMotor so the restore decision reflects what was running before the
        // stop.
        boolean is_homing_program = isRunningHomingProgram();
        destination = null;
        stopMotor();
        if (is_homing_program)
            restoreMotor();
    }

    @Override
    protected double doReadPosition() throws DeviceException, ThreadInterruptedException
    {
        double pos = getMotorPosition();
        return pos;
    }

    @Override
    protected void doChangeSpeed( double speed ) throws DeviceException, ThreadInterruptedException
    {
        //mm/s --> mm/ms
        speed /= 1000;
        //set speed, with a minimum, otherwise the axis will not move
        setMotorSpeed( Math.max( speed, 1e-3 ) );
        // Re-sends the jog to the pending target, if there is one, after the speed variable has
        // changed.
        if (destination != null)
            moveMotor( destination );
    }

    public double getAcceleration() throws DeviceException, ThreadInterruptedException
    {
        if (isSimulated())
            return .5;

        //convert in mm/s2
        return (getMotorAcceleration() / getUnitRatio() * 1000 * 1000);
    }

    public double getProgAcceleration() throws DeviceException, ThreadInterruptedException
    {
        if (isSimulated())
            return .5;

        //convert in mm/s2
        return (getMotorProgAcceleration() / getUnitRatio() * 1000 * 1000);
    }

    /**
     * Current minimum and maximum in counts are written to the limit variables; an unbounded side
     * turns into 0 in the setters.
     */
    public void setSoftwareLimits() throws DeviceException, ThreadInterruptedException
    {        
        setMotorNegativeLimit( getCurrentMinPosition( CoordinateSystem.counts ) );
        setMotorPositiveLimit( getCurrentMaxPosition( CoordinateSystem.counts ) );
    }
    
    public void resetSoftwareLimits() throws DeviceException, ThreadInterruptedException
    {        
        // Writes 0 to both limit variables, the same value the setters use for an infinite limit.
        setMotorNegativeLimit( 0 );
        setMotorPositiveLimit( 0 );
    }
    
    /** Return true if the position in counts is close to its pmac limit
     */
    public boolean isNearMaxPositionCts() throws DeviceException, ThreadInterruptedException
    {
        if (isSimulated())
            return false;

        // Reads the raw device position and returns true once its magnitude passes 1073741823
        // counts in either direction.
        double pos_cts = getPosition( ReadMode.DEVICE );

        if (pos_cts > 1073741823)
            return true;

        if (pos_cts < -1073741823)
            return true;

        return false;
    }

    double getMotorVariable( int index ) throws DeviceException, ThreadInterruptedException
    {
        // Name is "I" followed by motor number and index, so motor 1 and index 22 give "I122"; the
        // index must keep two digits for this to line up.
        return getDevice().getDoubleVariable( "I" + mMotorNumber + index );
    }

    void setMotorVariable( int index, double value ) throws DeviceException, ThreadInterruptedException
    {
        getDevice().setVariable( "I" + mMotorNumber + index, value );
    }

    double getMotorSpeed() throws DeviceException, ThreadInterruptedException
    {
        return getMotorVariable( INDEX_JOG_SPEED );
    }

    void setMotorSpeed( double value ) throws DeviceException, ThreadInterruptedException
    {
        setMotorVariable( INDEX_JOG_SPEED, value );
    }

    double getMotorAcceleration() throws DeviceException, ThreadInterruptedException
    {
        return getMotorVariable( INDEX_ACCELERATION );
    }

    void setMotorAcceleration( double value ) throws DeviceException, ThreadInterruptedException
    {
        setMotorVariable( INDEX_ACCELERATION, value );
    }

    double getMotorProgAcceleration() throws DeviceException, ThreadInterruptedException
    {
        return getMotorVariable( INDEX_PROG_ACCELERATION );
    }

    void setMotorProgAcceleration( double value ) throws DeviceException, ThreadInterruptedException
    {
        setMotorVariable( INDEX_PROG_ACCELERATION, value );
    }

    double getMotorNegativeLimit() throws DeviceException, ThreadInterruptedException
    {
        return getMotorVariable( INDEX_NEGATIVE_SOFTWARE_LIMIT );
    }

    void setMotorNegativeLimit( double value ) throws DeviceException, ThreadInterruptedException
    {
        // An infinite limit cannot be written, so 0 is sent instead.
        if (Double.isInfinite( value ))
            value = 0;

        setMotorVariable( INDEX_NEGATIVE_SOFTWARE_LIMIT, value );
    }

    double getMotorPositiveLimit() throws DeviceException, ThreadInterruptedException
    {
        return getMotorVariable( INDEX_POSITIVE_SOFTWARE_LIMIT );
    }

    void setMotorPositiveLimit( double value ) throws DeviceException, ThreadInterruptedException
    {
        if (Double.isInfinite( value ))
            value = 0;
        
        setMotorVariable( INDEX_POSITIVE_SOFTWARE_LIMIT, value );
    }

    long getMotorStatus() throws DeviceException, ThreadInterruptedException
    {
        // Both register addresses must be set to use them; otherwise the device's own status word
        // for the motor is used.
        if (mStatus1Add != null && mStatus2Add != null)
        {
            //combine the two status words
            long sts1 = (int)getDevice().getVariable( mStatus1Add );
            long sts2 = (int)getDevice().getVariable( mStatus2Add );
            // The first word sits 24 bits up, so bit 42 of the result is bit 18 of the first
            // register, and bits 45 and 46 are its bits 21 and 22.
            return (sts1 << 24) + sts2;
        }
        return getDevice().getMotorStatus( mMotorNumber );
    }

    double getMotorPosition() throws DeviceException, ThreadInterruptedException
    {
        // A configured position register overrides the device position lookup.
        if (mPositionAdd != null)
        {
            return getDevice().getVariable( mPositionAdd );
        }
        double aux = getDevice().getMotorPositionCounts( mMotorNumber );
        return aux;
    }

    void stopMotor() throws DeviceException, ThreadInterruptedException
    {
        // With a coordinate system above zero the command is prefixed, e.g. "&2#1J/" for system 2
        // and motor 1; otherwise it is "#1J/".
        if (mCoordinateSystem > 0)
            getDevice().sendCommand( "&" + mCoordinateSystem + "#" +
                    mMotorNumber + "J/" );
        else
            getDevice().sendCommand( "#" + mMotorNumber + "J/" );
    }

    /**
     * Builds the jog command the same way, e.g. "#1J=5000" to send motor 1 to 5000 counts.
     */
    void moveMotor( int destination ) throws DeviceException, ThreadInterruptedException
    {
        if (mCoordinateSystem > 0)
            getDevice().sendCommand( "&" + mCoordinateSystem + "#" +
                    mMotorNumber + "J=" + destination );
        else
            getDevice().sendCommand( "#" + mMotorNumber + "J=" + destination );
    }

    /**
     * Builds the kill command string with the same prefix rule.
     */
    void killMotor() throws DeviceException, ThreadInterruptedException
    {
        if (mCoordinateSystem > 0)
            getDevice().sendCommand( "&" + mCoordinateSystem + "#" +
                    mMotorNumber + "K" );
        else
            getDevice().sendCommand( "#" + mMotorNumber + "K" );
    }

    public void restoreMotor() throws DeviceException, ThreadInterruptedException
    {
        //set the restore flag, if an address is available

        String restore_add = mRestoreAfterAbortAdd;
        if (restore_add == null)
            restore_add = getDevice().getRestoreFlagAddress( mMotorNumber );

        if (restore_add != null && restore_add.length() > 0)
        {
            getDevice().setVariable( restore_add, 1L );
        }
    }

    /**
     * Only the program number is compared, so with no homing program (-1) this is true only if the
     * device reports -1 as its current program.
     */
    boolean isRunningHomingProgram()
    {
        return getDevice().isProgramRunning()
                && getDevice().getCurrentProgram() == mHomingProgram;
    }

    public static void main( String[] args )
    {
        try
        {
            // Test harness: the local device number is used unless an address is passed as the
            // first argument.
            int pmac_dev = 0;
            int motor_no = 1; //pmac motor number to address (not by coordinate number)
            Double unit_ratio = 10000.;
            String unit = "deg";
            MoveType move_type = MoveType.FreeRotation;
            String reg_restore = "M1000";
            Double min_pos = -400000.;
            Double max_pos = 400000.;
            Double max_speed = 180.;
            Double default_speed = 100.;
            Double small_step = 10.;
            Double large_step = 45.;
            Double home_offset = 0.;
            Boolean home_clear = true;

            //create device instance
            // An argument gives the controller's network address, else the local device is used.
            PmacDev pmac = args.length > 0 ? new PmacDev( "Pmac " + args[0], args[0] ) : new PmacDev( "Pmac " + pmac_dev, pmac_dev );
            pmac.initialize();

            if (!pmac.isOnline()) throw new Exception( "Cannot open PMAC device" );

            // Motor number 1 doubles as the homing program number, and "M1000" is the restore
            // register.
            PmacMotor m = new PmacMotor( "Motor " + motor_no, pmac, motor_no, motor_no, reg_restore );

            // The configuration is reset and filled in before initialize, so initialization sees
            // these values.
            m.resetConfig();

            m.setConfigEntry(  "Max Position", max_pos );
            m.setConfigEntry(  "Min Position", min_pos );
            m.setConfigEntry(  "Max Speed", max_speed );
            m.setConfigEntry(  "Default Speed", default_speed );
            m.setConfigEntry(  "Home Offset", home_offset );
            m.setConfigEntry(  "Home Clear", home_clear );
            m.setConfigEntry(  "Unit", unit );
            m.setConfigEntry(  "Unit Ratio", unit_ratio );
            m.setConfigEntry(  "Small Step", small_step );
            m.setConfigEntry(  "Large Step", large_step );
            m.setConfigEntry(  "Move Type", move_type );

            //save configuration when all is ok
            m.saveConfig();

            m.initialize();

            //open test panel
            DeviceDialog dialog = new DeviceDialog( new JFrame(), true );
            MotorPanel pn = new MotorPanel();
            if (m != null)
            {
                pn.configure( m );
                pn.setTimerInterval( 200 );
                pn.setAutoUpdate( 500 );
            }
            dialog.addConfigPanel();
            dialog.configure( pn );
            dialog.setVisible( true );
        }
        catch( Exception ex )
        {
            System.out.println( Logger.getExceptionDesc( ex ) );
        }

        // Exits whether or not setup failed; errors are only printed.
        System.exit( 0 );
    }
}
