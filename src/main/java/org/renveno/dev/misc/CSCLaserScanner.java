/*
 * Drives a USB laser marking board through a native library loaded with JNA, mapping this device's
 * configuration entries onto the board's setup calls. doConnect opens the board, loads its
 * firmware, and pushes system, correction, interaction, laser-mode and first-pen settings. The
 * prepare methods then queue mark vectors, jumps and an end command, and arm the board with
 * readyMark. startMarking runs the library's ReadDataThread in a Java thread when a finite marking
 * count is set, or in a native thread created through Kernel32 for cyclic marking, where a 10 ms
 * timer watches the thread's exit code. Both paths share the single InteractData structure with
 * the library and finish in onMarkingEnded, which returns the device from BUSY to READY. In
 * simulation most library calls are skipped, while the Java-side state still changes.
 */
package org.renveno.dev.misc;

import com.sun.jna.Function;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.FloatByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.ShortByReference;
import com.sun.jna.win32.StdCallLibrary;

import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;

import org.renveno.BaseException;
import org.renveno.ThreadTools;
import org.renveno.ctrl.ConnectedDevice;
import org.renveno.ctrl.Device;
import org.renveno.math.PointDouble;

/**
 * CSC laser system hardware interface, driven through the CSCInterface library.<br>
 * <br>
 * The 'Offset X' and 'Offset Y' configuration entries are added to the coordinates of every marked point.
 */
public class CSCLaserScanner extends ConnectedDevice
{

    /**
     * Library proxy, null until the first doConnect and kept afterwards; methods that return early
     * in simulation never touch it.
     */
    CSCInterface mCSC = null;
    /**
     * Single status structure shared with the library: it is registered through SetInteractInfo
     * and passed to ReadDataThread, and this class updates its fields in resetData, readyMark and
     * setMarkingTimes.
     */
    InteractData mInteractData = new InteractData();

    /**
     * Exists only while a cyclic run uses a native thread; created in startMarking and cancelled
     * in onMarkingEnded or doDisconnect.
     */
    Timer mTimerMonitoringMarker;

    /**
     * Offset added to the coordinates of marked points.
     */
    public static final String CFG_OFFSET_X = "Offset X";
    public static final String CFG_OFFSET_Y = "Offset Y";
    /**
     * The range and step entries, with the exchange and invert flags, are read back as Double and
     * Boolean and passed to SetSystemParameters on each connect.
     */
    public static final String CFG_RANGE_X = "Range X";
    public static final String CFG_RANGE_Y = "Range Y";
    public static final String CFG_MARK_STEP = "Mark Step";
    public static final String CFG_JUMP_STEP = "Jump Step";
    public static final String CFG_EXCHANGE_XY = "Exchange XY";
    public static final String CFG_INVERT_X = "Invert X";
    public static final String CFG_INVERT_Y = "Invert Y";
    public static final String CFG_START_MARK_MODE = "Start Mark Mode";
    /**
     * Correction offsets and ratios are read as Double and sent to SetCorrectParameters_0 during
     * doConnect.
     */
    public static final String CFG_CORRECT_X = "Correction X";
    public static final String CFG_CORRECT_Y = "Correction Y";
    public static final String CFG_CORRECT_RATIO_X = "Correction Ratio X";
    public static final String CFG_CORRECT_RATIO_Y = "Correction Ratio Y";
    /**
     * Holds a LaserMode value whose ordinal is sent to SetLaserMode, so YAG sends 0 and SPI_FIBER
     * sends 3.
     */
    public static final String CFG_LASER_MODE = "Laser Mode";
    public static final String CFG_LASER_STANDBY = "Laser Standby";
    /**
     * Zero selects cyclic marking in a native thread; any other count runs marking in a Java
     * thread. The value is copied into InteractData.overallMarkCounts by resetData and
     * setMarkingTimes.
     */
    public static final String CFG_MARKING_TIMES = "Marking Times";

    /**
     * These entries fill pen slot 0 during doConnect; all of them except the mark count are read
     * back as Float.
     */
    public static final String CFG_DEFAULT_PEN_MARK_COUNTS = "Pen Mark Counts";
    public static final String CFG_DEFAULT_PEN_MARK_SPEED = "Pen Mark Speed";
    public static final String CFG_DEFAULT_PEN_JUMP_SPEED = "Pen Jump Speed";
    public static final String CFG_DEFAULT_PEN_JUMP_DELAY = "Pen Jump Delay";
    public static final String CFG_DEFAULT_PEN_POLYOGN_DELAY = "Pen Polygon Delay";
    public static final String CFG_DEFAULT_PEN_LASER_ON_DELAY = "Pen Laser On Delay";
    public static final String CFG_DEFAULT_PEN_LASER_OFF_DELAY = "Pen Laser Off Delay";
    public static final String CFG_DEFAULT_PEN_POLYGON_KILLER_TIME = "Pen Polygon Killer Time";
    public static final String CFG_DEFAULT_PEN_LASER_FREQUENCY = "Pen Laser Frequency";
    public static final String CFG_DEFAULT_PEN_CURRENT = "Pen Current";
    public static final String CFG_DEFAULT_PEN_FIRST_PULSE_KILLER_LENGTH = "Pen First Pulse Killer Length";
    public static final String CFG_DEFAULT_PEN_PULSE_WIDTH = "Pen Laser Pulse Width";
    public static final String CFG_DEFAULT_PEN_FIRST_PULSE_WIDTH = "Pen Laser First Pulse Width";
    public static final String CFG_DEFAULT_PEN_INCREMENT_STEP = "Pen Increment Step";
    public static final String CFG_DEFAULT_PEN_DOT_SPACE = "Pen Dot Space";


    /**
     * Only names the device; the board and library are not touched until doConnect.
     */
    public CSCLaserScanner(String name)
    {
        super(name);
        setConfigPersisted(true);
    }

    /**
     * Laser type, passed to setLaserMode() as its ordinal.
     */
    enum LaserMode
    {
        /**
         * Declaration order fixes the ordinal sent to the library, so inserting or reordering
         * constants changes the laser type selected.
         */
        YAG, // YAG=0
        CO2, // CO2=1
        IPG_FIBER, // IPG_FIBER=2
        SPI_FIBER  // SPI_FIBER=3
    }

    /**
     * doConnect casts these entries back to Double, Boolean, Float, Integer and LaserMode, so the
     * literals here use exactly those types, for example 100f for a pen speed and 100 for the pen
     * mark count.
     */
    @Override
    public void resetConfig()
    {
        super.resetConfig();

        setConfigEntry(CFG_OFFSET_X, 0.0);
        setConfigEntry(CFG_OFFSET_Y, 0.0);
        setConfigEntry(CFG_RANGE_X, 110.0);
        setConfigEntry(CFG_RANGE_Y, 110.0);
        setConfigEntry(CFG_MARK_STEP, 0.03);
        setConfigEntry(CFG_JUMP_STEP, 0.2);
        setConfigEntry(CFG_EXCHANGE_XY, false);
        setConfigEntry(CFG_INVERT_X, false);
        setConfigEntry(CFG_INVERT_Y, false);
        setConfigEntry(CFG_CORRECT_X, 0.0);
        setConfigEntry(CFG_CORRECT_Y, 0.0);
        setConfigEntry(CFG_CORRECT_RATIO_X, 1.0);
        setConfigEntry(CFG_CORRECT_RATIO_Y, 1.0);
        setConfigEntry(CFG_LASER_MODE, LaserMode.YAG);
        setConfigEntry(CFG_LASER_STANDBY, false);
        setConfigEntry(CFG_MARKING_TIMES, 0);   // 0 means marking continuously

        setConfigEntry(CFG_DEFAULT_PEN_MARK_COUNTS, 100);
        setConfigEntry(CFG_DEFAULT_PEN_MARK_SPEED, 100f);    //#0
        setConfigEntry(CFG_DEFAULT_PEN_JUMP_SPEED, 1000f);  //#1
        setConfigEntry(CFG_DEFAULT_PEN_JUMP_DELAY, 600f);   //#2
        setConfigEntry(CFG_DEFAULT_PEN_POLYOGN_DELAY, 100f);//#3
        setConfigEntry(CFG_DEFAULT_PEN_LASER_ON_DELAY, 300f);//#4
        setConfigEntry(CFG_DEFAULT_PEN_LASER_OFF_DELAY, 500f);//#5
        setConfigEntry(CFG_DEFAULT_PEN_POLYGON_KILLER_TIME, 100f);//#6
        setConfigEntry(CFG_DEFAULT_PEN_LASER_FREQUENCY, 20f);//#7
        setConfigEntry(CFG_DEFAULT_PEN_CURRENT, 45f);    //#8
        setConfigEntry(CFG_DEFAULT_PEN_FIRST_PULSE_KILLER_LENGTH, 500f);//#9
        setConfigEntry(CFG_DEFAULT_PEN_PULSE_WIDTH, 6f);//#10
        setConfigEntry(CFG_DEFAULT_PEN_FIRST_PULSE_WIDTH, 500f);//#11
        setConfigEntry(CFG_DEFAULT_PEN_INCREMENT_STEP, 10f);//#12
        setConfigEntry(CFG_DEFAULT_PEN_DOT_SPACE, 0.1f);    //#13
    }

    /**
     * Set only after OpenUSB_Board succeeds and cleared at the start of a disconnect; doDisconnect
     * closes the board only while it is set.
     */
    boolean mBoardOpen = false;
    /**
     * Ten native-layout pen slots allocated in doConnect; the pen accessors index into it, so they
     * need a completed connect.
     */
    private MarkParameter[] mLaserPenSet;

    @Override
    protected void doConnect() throws DeviceException
    {
        // Cleared first, so a failure before the board opens leaves nothing for doDisconnect to
        // close.
        mBoardOpen = false;
        if (mCSC == null)
        {
            // Touching SYNC_INSTANCE triggers the interface's static library load. A missing
            // library surfaces as an Error during class initialization, which is why Throwable is
            // caught rather than Exception.
            try
            {
                mCSC = CSCInterface.SYNC_INSTANCE;
            }
            catch (Throwable t)
            {
                throw new DeviceException("Cannot find library " + CSCInterface.LIBRARY_NAME);
            }
        }

        // Port 0 and a null device id are passed; 1 means success, and any other value aborts the
        // connect.
        int ret = mCSC.OpenUSB_Board(0, Pointer.NULL);// connect to Laser through USB
        if (ret != 1)
        {
            throw new DeviceException("Open USB Board failed");
        }
        // Set before the firmware load, so if any later step throws, doDisconnect still closes the
        // open board.
        mBoardOpen = true;

        boolean b = mCSC.LoadFPGA_FirmwareProgram();// load hardware program
        if (!b)
        {
            throw new DeviceException("Load Hardware Program failed");
        }

        // The start mark mode argument is a fixed 0.
        setSystemParameters(
                (Double) getConfigEntry(CFG_RANGE_X),
                (Double) getConfigEntry(CFG_RANGE_Y),
                (Double) getConfigEntry(CFG_MARK_STEP),
                (Double) getConfigEntry(CFG_JUMP_STEP),
                (Boolean) getConfigEntry(CFG_EXCHANGE_XY),
                (Boolean) getConfigEntry(CFG_INVERT_X),
                (Boolean) getConfigEntry(CFG_INVERT_Y),
                0 //Start Mark Mode
        );

        setCorrectParameters(
                (Double) getConfigEntry(CFG_CORRECT_X),
                (Double) getConfigEntry(CFG_CORRECT_Y),
                (Double) getConfigEntry(CFG_CORRECT_RATIO_X),
                (Double) getConfigEntry(CFG_CORRECT_RATIO_Y)
        );

        // Registers mInteractData with the library before any marking data is prepared.
        setInteractInfo();

        setLaserMode(((LaserMode) getConfigEntry(CFG_LASER_MODE)).ordinal(), (Boolean) getConfigEntry(
                CFG_LASER_STANDBY));

        // toArray allocates ten contiguous structures in one native block, which is the layout
        // LoadMarkParameters receives as an array.
        mLaserPenSet = (MarkParameter[]) new MarkParameter().toArray(10);// allocate new MARKPARA [10];

        // The pen is filled from the Pen configuration entries and then copied into slot 0;
        // isBitmap 0 selects vector marking, since the field comment gives 1 for bitmap.
        LaserPen default_pen = new LaserPen();// pen parameters
        default_pen.laserOffDelay = (Float) getConfigEntry(CFG_DEFAULT_PEN_LASER_OFF_DELAY);//#5
        default_pen.polygonKillerTime = (Float) getConfigEntry(CFG_DEFAULT_PEN_POLYGON_KILLER_TIME);//#6
        default_pen.jumpDelay = (Float) getConfigEntry(CFG_DEFAULT_PEN_JUMP_DELAY); //#2
        default_pen.jumpSpeed = (Float) getConfigEntry(CFG_DEFAULT_PEN_JUMP_SPEED); //#1
        default_pen.firstPulseKillerLength = (Float) getConfigEntry(CFG_DEFAULT_PEN_FIRST_PULSE_KILLER_LENGTH);//#9
        default_pen.current = (Float) getConfigEntry(CFG_DEFAULT_PEN_CURRENT); //#8

        default_pen.polygonDelay = (Float) getConfigEntry(CFG_DEFAULT_PEN_POLYOGN_DELAY);//#3

        default_pen.markSpeed = (Float) getConfigEntry(CFG_DEFAULT_PEN_MARK_SPEED); //#0
        default_pen.laserOnDelay = (Float) getConfigEntry(CFG_DEFAULT_PEN_LASER_ON_DELAY);//#4
        default_pen.pulseWidth = (Float) getConfigEntry(CFG_DEFAULT_PEN_PULSE_WIDTH); //#10
        default_pen.firstPulseWidth = (Float) getConfigEntry(CFG_DEFAULT_PEN_FIRST_PULSE_WIDTH);//#11
        default_pen.incrementStep = (Float) getConfigEntry(CFG_DEFAULT_PEN_INCREMENT_STEP);//#12
        default_pen.laserFrequency = (Float) getConfigEntry(CFG_DEFAULT_PEN_LASER_FREQUENCY);//#7
        default_pen.dotSpace = (Float) getConfigEntry(CFG_DEFAULT_PEN_DOT_SPACE); //#13

        default_pen.markCounts = (Integer) getConfigEntry(CFG_DEFAULT_PEN_MARK_COUNTS);
        default_pen.isBitmap = 0;

        // setLaserPen uploads all ten slots, then selectLaserPen makes slot 0 the first pen used.
        setLaserPen(
                default_pen,
                0       // first pen
        );
        selectLaserPen(0);// select first pen

    }


    @Override
    protected void doDisconnect() throws DeviceException
    {
        if (mCSC != null && mBoardOpen)
        {
            // Cleared before stopping, so a repeated disconnect skips the board block even if
            // stopMarking throws.
            mBoardOpen = false;
            try
            {
                // stopMarking returns at once when nothing is marking, and throws while a finite
                // Java-thread run is active. The finally block closes the board in both cases; a
                // 10 ms pause separates a successful stop from the close.
                stopMarking();
                ThreadTools.sleepNoInterruptedException(10);
            }
            finally
            {
                mCSC.CloseUSB_Board();
            }
        }

        if (mTimerMonitoringMarker != null)
        {
            mTimerMonitoringMarker.cancel();
            mTimerMonitoringMarker = null;
        }
    }

    /**
     * Read on every call, so a change to Offset X affects the next setMarkVector without
     * reconnecting.
     */
    public double getOffsetX()
    {
        return (Double) getConfigEntry(CFG_OFFSET_X);
    }

    public double getOffsetY()
    {
        return (Double) getConfigEntry(CFG_OFFSET_Y);
    }

    /**
     * In Java-thread mode the answer is the marking flag, which the thread clears when it ends. In
     * native mode a zero handle means there is no thread; otherwise GetExitCodeThread reports
     * STILL_ACTIVE until the thread returns.
     */
    private boolean isMarkingThreadRunning() throws BaseException
    {
        if (mMarkingInJavaThread)
        {
            return mIsMarking;
        }
        if (mMarkingThreadHandle == 0)
        {
            return false;
        }
        Kernel32 kernel32 = Kernel32.SYNC_INSTANCE;
        IntByReference exit_code = new IntByReference(0);
        // GetExitCodeThread returns 0 on failure, which is turned into a BaseException rather than
        // guessed as a state.
        if (kernel32.GetExitCodeThread(mMarkingThreadHandle, exit_code) == 0)
        {
            throw new BaseException("Cannot retrieve marking thread exit code");
        }
        boolean running = exit_code.getValue() == Kernel32.STILL_ACTIVE;
        return running;
    }

    /**
     * Runs on the timer thread every 10 ms during cyclic marking. Once the native ReadDataThread
     * has returned on its own, it stops the board and finishes the run through onMarkingEnded.
     */
    private void onMarkerMonitoringTimer()
    {
        try
        {
            // Skips ticks that arrive after the run has already been finished elsewhere, for
            // example by stopMarking.
            if (!isMarking())
            {
                return;
            }
            boolean running = isMarkingThreadRunning();
            if (running)
            {
                return;
            }
            // the native marking thread has quit: stop the board and clean up
            try
            {
                // The return in simulation still passes through the finally block, so
                // onMarkingEnded runs in both modes.
                if (isSimulated())
                {
                    return;
                }
                mCSC.StopMark();
            }
            finally
            {
                onMarkingEnded();
            }
        }
        catch (Exception ex)
        {
            // Exceptions are logged and not rethrown, because an exception escaping a TimerTask
            // ends the Timer thread and stops all later checks.
            log(ex);
        }
    }

    protected void setLaserMode(int laserType, boolean standby) throws DeviceException
    {
        if (isSimulated())
        {
            return;
        }
        // standby is sent as 1 or 0; a false result aborts the connect with a DeviceException.
        boolean b = mCSC.SetLaserMode(laserType, standby ? 1 : 0);
        if (!b)
        {
            throw new DeviceException("Set laser mode failed");
        }
    }

    protected void setInteractInfo()
    {
        if (isSimulated())
        {
            return;
        }
        // JNA writes the structure's current Java field values to native memory for this call.
        mCSC.SetInteractInfo(mInteractData);
    }

    protected void setSystemParameters(double rangeX, double rangeY, double markStep, double jumpStep,
                                       boolean exchangeXY, boolean invertX, boolean invertY, int startMarkMode)
            throws DeviceException
    {
        if (isSimulated())
        {
            return;
        }
        // Like the other int-returning library calls used here, 1 means success; any other value
        // becomes a DeviceException.
        int ret = mCSC.SetSystemParameters(rangeX, rangeY, markStep, jumpStep, exchangeXY, invertX, invertY,
                startMarkMode);
        if (ret != 1)
        {
            throw new DeviceException("Error setting system parameters");
        }
    }

    protected void setCorrectParameters(double xCorrection, double yCorrection, double ratioX, double ratioY)
            throws DeviceException
    {
        if (isSimulated())
        {
            return;
        }
        int ret = mCSC.SetCorrectParameters_0(xCorrection, yCorrection, ratioX, ratioY);
        if (ret != 1)
        {
            throw new DeviceException("Error setting correction parameters");
        }
    }

    protected void resetData() throws DeviceException
    {
        // Puts the shared status fields back to a fresh-run state and takes the run count from
        // Marking Times. The new values reach native memory only when the structure is next passed
        // to a library call. In simulation the fields still change, but ZeroCounter is skipped.
        mInteractData.overallMarkCounts = (Integer) getConfigEntry(CFG_MARKING_TIMES);
        mInteractData.readDataEnd = false;
        mInteractData.markEnd = false;
        mInteractData.producedData = 0;
        mInteractData.startMark = 0;
        if (isSimulated())
        {
            return;
        }
        int ret = mCSC.ZeroCounter();
        if (ret != 1)
        {
            throw new DeviceException("Error resetting data counter");
        }
    }

    protected void setMarkVector(PointDouble[] points, int laser_on_times_at_single_point) throws DeviceException
    {
        // Builds one native point per input point with the offsets added. For example, with Offset
        // X 1.5 and Offset Y 0, the point (2, -2) is sent as (3.5, -2). Conversion happens before
        // the simulation check, so a null point fails in both modes.
        SMKPOINT[] array = (SMKPOINT[]) new SMKPOINT().toArray(points.length);
        for (int i = 0; i < points.length; i++)
        {
            array[i].x = points[i].getX() + getOffsetX();
            array[i].y = points[i].getY() + getOffsetY();
        }
        if (isSimulated())
        {
            return;
        }
        // The last argument is passed through from the caller; both prepare methods pass 0.
        int ret = mCSC.MarkCommand_Vector(array, array.length, laser_on_times_at_single_point);
        if (ret != 1)
        {
            throw new DeviceException("Error setting mark vector");
        }
    }

    protected void jumpCommand(PointDouble start, PointDouble end) throws DeviceException
    {
        // Coordinates are passed as given; unlike setMarkVector, no configured offset is added
        // here.
        SMKPOINT p1 = new SMKPOINT(start.getX(), start.getY());
        SMKPOINT p2 = new SMKPOINT(end.getX(), end.getY());
        if (isSimulated())
        {
            return;
        }
        int ret = mCSC.JumpCommand(p1, p2);
        if (ret != 1)
        {
            throw new DeviceException("Error setting jump function");
        }
    }

    protected void endCommand() throws DeviceException
    {
        if (isSimulated())
        {
            return;
        }
        // Closes the queued command list; the prepare methods call it after the last jump and
        // before readyMark.
        int ret = mCSC.EndCommand();
        if (ret != 1)
        {
            throw new DeviceException("Error setting end function");
        }
    }

    protected void readyMark() throws DeviceException
    {
        // Tells the library that writing data is complete; the flag is set before the call, and
        // also in simulation.
        mInteractData.writeDataEnd = true;
        if (isSimulated())
        {
            return;
        }
        boolean ret = mCSC.ReadyMark();
        if (!ret)
        {
            throw new DeviceException("Error setting ready mark");
        }
    }

    /**
     * Runs the library's read data loop in a java thread.
     */
    class MarkingThread extends Thread
    {
        @Override
        public void run()
        {
            CSCLaserScanner.this.log("Start read data thread");
            try
            {
                // The library call blocks for the whole marking run. Because it goes through the
                // synchronized library instance, library calls from other threads wait until it
                // returns.
                if (!CSCLaserScanner.this.isSimulated())
                {
                    CSCLaserScanner.this.mCSC.ReadDataThread(CSCLaserScanner.this.mInteractData);
                }
            }
            catch (Throwable t)
            {
                CSCLaserScanner.this.log(t.toString(), Level.WARNING);
            }
            // Runs whether the call returned or threw, so the device always leaves BUSY when this
            // thread ends.
            CSCLaserScanner.this.onMarkingEnded();
            CSCLaserScanner.this.log("Quit read data thread");
        }
    }

    /**
     * Public subtype that lets callers build pen values for setLaserPen; it adds no fields, so its
     * layout equals MarkParameter.
     */
    public static class LaserPen extends MarkParameter {}

    public void setLaserPen(LaserPen pen, int index) throws DeviceException
    {
        // Valid indexes are 0 to 9 after connect. Fields are copied into the existing slot, so the
        // caller's object is not kept, and later edits to it have no effect.
        if (index < mLaserPenSet.length && index >= 0)
        {
            mLaserPenSet[index].markCounts = pen.markCounts;
            mLaserPenSet[index].isBitmap = pen.isBitmap;
            mLaserPenSet[index].markSpeed = pen.markSpeed;
            mLaserPenSet[index].jumpSpeed = pen.jumpSpeed;
            mLaserPenSet[index].jumpDelay = pen.jumpDelay;
            mLaserPenSet[index].polygonDelay = pen.polygonDelay;
            mLaserPenSet[index].laserOnDelay = pen.laserOnDelay;
            mLaserPenSet[index].laserOffDelay = pen.laserOffDelay;
            mLaserPenSet[index].polygonKillerTime = pen.polygonKillerTime;
            mLaserPenSet[index].laserFrequency = pen.laserFrequency;
            mLaserPenSet[index].current = pen.current;
            mLaserPenSet[index].firstPulseKillerLength = pen.firstPulseKillerLength;
            mLaserPenSet[index].pulseWidth = pen.pulseWidth;
            mLaserPenSet[index].firstPulseWidth = pen.firstPulseWidth;
            mLaserPenSet[index].incrementStep = pen.incrementStep;
            mLaserPenSet[index].dotSpace = pen.dotSpace;
            if (isSimulated())
            {
                return;
            }
            // Uploads all ten slots every time, not only the changed one; in simulation the values
            // are stored but not sent.
            mCSC.LoadMarkParameters(mLaserPenSet, mLaserPenSet.length);
            return;
        }
        // Reports the allowed range as 0 to the slot count, that is 0 and 10.
        throw new Device.InvalidValueException("Index", Integer.valueOf(0), Integer.valueOf(mLaserPenSet.length));
    }

    public void selectLaserPen(int index) throws DeviceException
    {
        if (isSimulated())
        {
            return;
        }
        // The index is not checked on the Java side; the library's false result is the only error
        // signal.
        boolean ret = mCSC.SetFirstMarkParameter(index);
        if (!ret)
        {
            throw new DeviceException("Error setting first mark parameter");
        }
    }

    public MarkParameter getLaserPen(int index) throws DeviceException
    {
        if (index < mLaserPenSet.length && index >= 0)
        {
            // Returns the live slot rather than a copy; edits to it are stored in the pen set and
            // go out with the next setLaserPen upload.
            return mLaserPenSet[index];
        }
        throw new Device.InvalidValueException("Index", Integer.valueOf(0), Integer.valueOf(mLaserPenSet.length));
    }

    /**
     * A Marking Times value of zero counts as cyclic: 0 gives true and 3 gives false.
     */
    public boolean isCyclicMarking()
    {
        return getMarkingTimes() == 0;
    }

    public void setCylicMarking() throws Device.WriteConfigException
    {
        setMarkingTimes(0);
    }

    public int getMarkingTimes()
    {
        return (Integer) getConfigEntry(CFG_MARKING_TIMES);
    }

    public void setMarkingTimes(int value) throws Device.WriteConfigException
    {
        setConfigEntry(CFG_MARKING_TIMES, value);
        // Also updates the shared structure directly, so a startMarking without a new prepare uses
        // the new count.
        mInteractData.overallMarkCounts = value;
    }

    /**
     * Thread mode of the current or last run; chosen in startMarking and read by
     * isMarkingThreadRunning and stopMarking.
     */
    private boolean mMarkingInJavaThread = true;
    private MarkingThread mMarkingThread = null;
    /**
     * True from a successful startMarking until onMarkingEnded; in Java-thread mode it serves as
     * the running test.
     */
    private boolean mIsMarking = false;
    /**
     * Thread handle stored as an int, where 0 means no native thread; onMarkingEnded closes it and
     * resets it to 0.
     */
    int mMarkingThreadHandle = 0;

    public boolean isMarking() throws DeviceException
    {
        return mIsMarking;
    }

    /**
     * Synchronized because it can be reached from the Java marking thread, the timer thread and
     * stopMarking. A second call finds the timer and handle already cleared and only repeats the
     * flag and state update.
     */
    private synchronized void onMarkingEnded()
    {
        if (mTimerMonitoringMarker != null)
        {
            mTimerMonitoringMarker.cancel();
            mTimerMonitoringMarker = null;
        }
        if (mMarkingThreadHandle != 0)
        {
            Kernel32.SYNC_INSTANCE.CloseHandle(mMarkingThreadHandle);
            mMarkingThreadHandle = 0;
        }
        mIsMarking = false;
        // Only BUSY moves to READY, so a device already in another state keeps that state.
        if (getState() == org.renveno.ctrl.State.BUSY)
        {
            setState(org.renveno.ctrl.State.READY);
        }
    }

    public void startMarking() throws DeviceException
    {
        // Does nothing while a run is active; otherwise the device must be READY.
        if (!mIsMarking)
        {
            if (getState() != org.renveno.ctrl.State.READY)
            {
                throw new DeviceException("Bad device state: " + getState());
            }
            // a finite number of markings runs in a java thread, cyclic marking in a native thread
            mMarkingInJavaThread = mInteractData.overallMarkCounts != 0;
            // The count comes from the shared structure, set by resetData or setMarkingTimes;
            // without either, it holds Java's default 0 and the native cyclic path is taken. With
            // Marking Times 5 a Java thread runs; with 0 a native thread runs.
            if (mMarkingInJavaThread)
            {
                mMarkingThread = new MarkingThread();
                // Daemon, so an unfinished run does not keep the JVM alive.
                mMarkingThread.setDaemon(true);
                mMarkingThread.setName(getName() + " marking thread");
            }
            else
            {
                System.gc();
                Kernel32 loader = Kernel32.SYNC_INSTANCE;
                // ReadDataThread is looked up as a plain function, not through the synchronized
                // proxy. The native thread therefore holds no proxy lock, and StopMark can still
                // be called while it runs.
                Function function = Function.getFunction(CSCInterface.LIBRARY_NAME, "ReadDataThread", 1);
                IntByReference thread_id = new IntByReference(0);
                // The native thread starts at ReadDataThread with mInteractData as its argument,
                // so the library reads and writes this same structure memory while cyclic marking
                // runs. The field keeps it referenced for that whole time. CreateThread returns 0
                // on failure, which is reported with the Win32 last-error code.
                // A null stack size reference is passed as 0, which selects the default stack size.
                mMarkingThreadHandle = loader.CreateThread(0, null, function, mInteractData, 0, thread_id);
                if (mMarkingThreadHandle == 0)
                {
                    int error = loader.GetLastError();
                    throw new DeviceException("Error starting marking thread: " + error);
                }
                System.out.println(thread_id.getValue());
            }
            // The flag and BUSY are set only after thread creation has succeeded; a failed
            // CreateThread leaves the device READY and not marking.
            mIsMarking = true;
            setState(org.renveno.ctrl.State.BUSY);
            // The Java thread starts once the device is BUSY: simulated, it ends at once.
            if (mMarkingInJavaThread)
            {
                mMarkingThread.start();
            }
            if (!mMarkingInJavaThread)
            {
                // Daemon timer that first fires after 10 ms and then every 10 ms; it notices a
                // native thread that ended by itself.
                mTimerMonitoringMarker = new Timer("Timer-" + getName() + " update", true);
                mTimerMonitoringMarker.schedule(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        onMarkerMonitoringTimer();
                    }
                }, 10, 10);
            }
        }
    }

    public void stopMarking() throws DeviceException
    {
        if (mIsMarking)
        {
            // A finite Java-thread run cannot be stopped here; it ends only when ReadDataThread
            // returns.
            if (mMarkingInJavaThread)
            {
                throw new DeviceException("Only can stop marking in cycle mode");
            }
            // In simulation StopMark is skipped, but the wait and clean-up still run.
            if (!isSimulated() && !mCSC.StopMark())
            {
                throw new DeviceException("Stop marking failed");
            }
            try
            {
                long start = System.currentTimeMillis();
                // Polls every 5 ms and gives up with a log entry after getTimeout() milliseconds.
                // A failed exit-code query also ends the wait, since its exception is caught
                // below.
                while (isMarkingThreadRunning())
                {
                    if (System.currentTimeMillis() - start > getTimeout())
                    {
                        log("Timeout waiting marking thread to quit", Level.SEVERE);
                        break;
                    }
                    ThreadTools.sleep(5);
                }
            }
            catch (BaseException ex)
            {
            }
            // Runs after the wait in every case, closing the handle and returning the device to
            // READY.
            onMarkingEnded();
        }
    }

    public void preparePolygone(PointDouble[] polygone) throws DeviceException
    {
        // Queues one polygon: mark its points, jump from its last point to (0, 0), end the list
        // and arm the board. The array needs at least one point, because the jump starts at its
        // last entry.
        resetData();
        setMarkVector(polygone, 0);
        PointDouble start = new PointDouble(polygone[polygone.length - 1].getX(), polygone[polygone.length - 1].getY());
        PointDouble end = new PointDouble(0.0, 0.0);
        jumpCommand(start, end);
        endCommand();
        readyMark();
    }

    public void preparePolygones(PointDouble[][] polygones) throws DeviceException
    {
        resetData();
        // Each polygon is followed by a jump to the first point of the next one. For polygons A
        // and B this queues A, a jump from A's last point to B's first, then B, then a jump from
        // B's last point to (0, 0). Every inner array needs at least one point.
        for (int i = 0; i < polygones.length; i++)
        {
            PointDouble[] polygone = polygones[i];
            setMarkVector(polygone, 0);
            PointDouble start = new PointDouble(polygone[polygone.length - 1].getX(),
                    polygone[polygone.length - 1].getY());
            // jump to the next polygon, or back to the origin after the last one
            PointDouble end = new PointDouble(0.0, 0.0);
            if (i < polygones.length - 1)
            {
                end = new PointDouble(polygones[i + 1][0].getX(), polygones[i + 1][0].getY());
            }
            jumpCommand(start, end);
        }
        endCommand();
        readyMark();
    }

    public static void main(String[] args)
    {
        try
        {
            // Demo that initializes the device, checks the connection, queues a 4 by 4 square
            // centred on the origin (closed by repeating the first corner), then starts and stops
            // marking. With the default Marking Times of 0 the run is cyclic in a native thread,
            // which is the only mode stopMarking accepts.
            CSCLaserScanner scanner = new CSCLaserScanner("Scanner");
            scanner.initialize();
            scanner.assertConnected();
            System.out.println("CSC-USB-TEST-Demo");
            PointDouble[] rect = new PointDouble[5];
            rect[0] = new PointDouble(-2.0, -2.0);
            rect[1] = new PointDouble(2.0, -2.0);
            rect[2] = new PointDouble(2.0, 2.0);
            rect[3] = new PointDouble(-2.0, 2.0);
            rect[4] = new PointDouble(-2.0, -2.0);
            scanner.preparePolygone(rect);
            scanner.startMarking();
            scanner.stopMarking();
        }
        catch (Exception ex)
        {
            System.out.println(ex);
        }
    }

    @SuppressWarnings({"UnusedDeclaration"})
    interface Kernel32 extends StdCallLibrary
    {
        final String LIBRARY_NAME = "Kernel32";
        // Exit code that GetExitCodeThread reports while the thread is still running.
        public static final int STILL_ACTIVE = 259;

        final Kernel32 INSTANCE = (Kernel32) Native.loadLibrary(LIBRARY_NAME, Kernel32.class);
        // synchronizedLibrary serializes calls made through this instance across threads.
        final Kernel32 SYNC_INSTANCE = (Kernel32) Native.synchronizedLibrary(INSTANCE);

        // Passing 0 as lpThreadAttributes gives a null attributes pointer; the result is the new
        // thread's handle, or 0 on failure.
        public int CreateThread(
                int lpThreadAttributes,
                IntByReference dwStackSize,
                Function lpStartAddress,
                Structure lpParameter,
                int dwCreationFlags,
                IntByReference lpThreadId
        );
        // Returns non-zero on success and writes the thread's exit code into exitCode.
        public int GetExitCodeThread(int threadHandle, IntByReference exitCode);

        /**
         * Retrieves the calling thread's last-error code value.
         *
         * @return The calling thread's last-error code.
         */
        public int GetLastError();

        // Releases a thread handle; onMarkingEnded calls it once for each created thread.
        public boolean CloseHandle(int handle);
    }


    @SuppressWarnings({"UnusedDeclaration"})
    interface CSCInterface extends StdCallLibrary
    {
        // Used both for loading the library and for the direct ReadDataThread lookup in
        // startMarking.
        final String LIBRARY_NAME = "CSCInterface";

        // Loaded when the interface is first initialized; doConnect turns a failed load into a
        // DeviceException.
        final CSCInterface INSTANCE = (CSCInterface) Native.loadLibrary(LIBRARY_NAME, CSCInterface.class);
        final CSCInterface SYNC_INSTANCE = (CSCInterface) Native.synchronizedLibrary(INSTANCE);


        // Returns 1 on success, as doConnect checks.
        int OpenUSB_Board(int port, Pointer deviceId);

        boolean LoadFPGA_FirmwareProgram();

        boolean SetLaserMode(int laserType, int onOff);


        int SetSystemParameters(
                double rangeX,
                double rangeY,
                double markStep,
                double jumpStep,
                boolean exchangeXY,
                boolean invertX,
                boolean invertY,
                int startMarkMode
        );


        int SetCorrectParameters_0(double xOffset, double yOffset, double ratioX, double ratioY);

        int SetCorrectParameters_1(double xOffset, String filePath);


        int SetInteractInfo(InteractData msg);


        void LoadMarkParameters(MarkParameter params[], int count);

        boolean SetFirstMarkParameter(int index);


        boolean ReadyMark();


        boolean ReadyPreview();

        // Blocks for the length of a marking run; it is called from the Java marking thread or
        // started directly as a native thread's entry point.
        int ReadDataThread(InteractData msg);

        int ZeroCounter();

        boolean StopMark();

        boolean StopPreview();


        boolean SPI_SimmerCurrent(double current);


        boolean SPI_ModeSelect(int mode);// first pulse(mode=0)/full(mode=1)/100 pulse(mode>1)


        boolean SPI_WaveForm(int mode);


        int SetExternalStartSignalMode(int mode);

        /**
         * Retrieve the CSC library version number.
         */
        int GetCSCInterfaceVersion(String version);


        boolean OpenGuideLight();

        boolean CloseGuideLight();


        void CloseUSB_Board();

        boolean GetMarkStatus();// 0 mark is ended; 1 mark is running

        int GetMarkTime();

        boolean GetMarkCounts(ByteByReference currentCounts, ByteByReference totalCounts);

        /**
         * return USB connected board counts
         */
        int GetUSB_BoardCounts();

        // Retrieve the firmware version number from the USB interface.
        int GetUSB_FirmwareVersion(String version);

        // Retrieve the firmware version number from the FPGA.
        int GetFPGA_FirmwareVersion(String version);

        boolean GetLaserAndScannerStatus(IntByReference laserStatus, IntByReference scannerStatus);

        int ReadUSB_BoardSN(String serialNumber);

        boolean LaserSignalOn();

        boolean LaserSignalOff();

        boolean InitAD();

        int GetAD();

        boolean Write_IO_Port(byte data);

        short Read_IO_Port();

        boolean GetExternalStartStopSignal(IntByReference start, IntByReference stop);

        int InputCommand(byte ioPort);

        int OutputCommand(byte ioPort, int signalType, int delay, int pulseHoldTime);


        int SetStepMotorParameters(int mode, int speedMode, float startSpeed, float runSpeed, float stopSpeed, float acc1, float acc2, float dec1, float dec2, float limit1Distance);


        /**
         * Set the step motor to an un-limit status.
         * @param direction set the step motor run along which direction,0-x;1-y;2-z;3-r
         */
        boolean SetStepMotorLimitDirect(int direction);


        boolean GetStepMotorPosition(int motor, FloatByReference position);

        public void GetStepMotorHomeStatus(IntByReference xHomeStatus, IntByReference yHomeStatus, IntByReference zHomeStatus, IntByReference rHomeStatus);

        public void GetStepMotorLimitStatus(IntByReference xAxisCoord, IntByReference yAxisCoord, IntByReference zAxisCoord, IntByReference rAxisCoord);


        boolean ReturnHome_X();

        boolean StartStepMotor_X(float speed, int direction);

        boolean StopStepMotor_X();


        boolean ReturnHome_Y();

        boolean StartStepMotor_Y(float speed, int direction);

        boolean StopStepMotor_Y();


        boolean ReturnHome_Z();

        boolean StartStepMotor_Z(float speed, int direction);

        boolean StopStepMotor_Z();


        boolean ReturnHome_R();

        boolean StartStepMotor_R(float speed, int direction);

        boolean StopStepMotor_R();


        public int MoveStepMotorCommand_XY(double x, double y, double x2, double y2);

        public int MoveStepMotorCommand_Z(double z, double z2);


        public int RotateStepMotorCommand_R(float angle);

        int DelayCommand(int duration);

        // Callers pass the array length as count.
        int MarkCommand_Vector(SMKPOINT points[], int count, int markCounts);

        int MarkCommand_Bitmap(DIBPOINT pDibPoint[], int count, float power);

        int ChangePensCommand(byte pen);

        int EndCommand();

        int Goto_XY(SMKPOINT startPos, SMKPOINT endPos);

        int Offset_Z(double distance);

        int JumpCommand(SMKPOINT startPos, SMKPOINT endPos);

        int JumpCommand_Z(double s_pos_z);


        boolean EnableCorrect(int status);

        int GetCorrectionData(ShortByReference p0, ShortByReference p1, ShortByReference p2);
    }


    /**
     * Field order and types must match the library's pen record: two ints followed by fourteen
     * floats.
     */
    @Structure.FieldOrder({"markCounts", "isBitmap", "markSpeed", "jumpSpeed", "jumpDelay", "polygonDelay", "laserOnDelay", "laserOffDelay", "polygonKillerTime", "laserFrequency", "current", "firstPulseKillerLength", "pulseWidth", "firstPulseWidth", "incrementStep", "dotSpace"})
    protected static class MarkParameter extends Structure
    {
        public int markCounts;

        public int isBitmap;   // 1-bitmap
        /**
         * Marking speed.
         */
        public float markSpeed;
        /**
         * Jump speed.
         */
        public float jumpSpeed;
        /**
         * Jump delay as a time period.
         */
        public float jumpDelay;

        public float polygonDelay;
        public float laserOnDelay;
        public float laserOffDelay;
        public float polygonKillerTime;
        public float laserFrequency;
        public float current;
        public float firstPulseKillerLength;
        public float pulseWidth;
        public float firstPulseWidth;
        public float incrementStep;
        public float dotSpace;

        // toArray uses this no-argument constructor to create the pen slots.
        public MarkParameter()
        {
            super();
        }

        public static class ByReference extends MarkParameter implements Structure.ByReference {}

        public static class ByValue extends MarkParameter implements Structure.ByValue {}
    }


    /**
     * Power correction record; none of this class's methods take it.
     */
    @SuppressWarnings({"UnusedDeclaration"})
    @Structure.FieldOrder({"power", "current", "realPower"})
    protected static class PowerCorrectTable extends Structure
    {
        public float power;
        public float current;
        public int realPower;

        public static class ByReference extends PowerCorrectTable implements Structure.ByReference {}

        public static class ByValue extends PowerCorrectTable implements Structure.ByValue {}
    }


    /**
     * Order and types must match the native status record that the library reads and writes during
     * marking.
     */
    @Structure.FieldOrder({"writeDataEnd", "readDataEnd", "markEnd", "overallMarkCounts", "producedData", "startMark"})
    protected static class InteractData extends Structure
    {
        /**
         * if writedatathread has write to end,iWriteDataEnd=1
         */
        public boolean writeDataEnd;
        /**
         * if readdatathread has read to end,iReadDataEnd=1
         */
        public boolean readDataEnd;
        /**
         * if markthread has mark to end,i MarkEnd=1
         */
        public boolean markEnd;
        /**
         * overall mark times
         */
        public int overallMarkCounts;
        /**
         * Has produced data = ProducedData*55
         */
        public int producedData;
        /**
         * if OverallMarkCounts !=0, StartMark = 1
         */
        public int startMark;

        public static class ByReference extends InteractData implements Structure.ByReference {}

        public static class ByValue extends InteractData implements Structure.ByValue {}
    }

    /**
     * Point coordinates, in mm.
     */
    @Structure.FieldOrder({"x", "y"})
    protected static class SMKPOINT extends Structure
    {
        public double x;
        public double y;

        // No-argument form creating (0, 0), used by toArray in setMarkVector.
        public SMKPOINT()
        {
            this(0, 0);

        }

        public SMKPOINT(double x, double y)
        {
            super();
            this.x = x;
            this.y = y;
        }

        public static class ByReference extends SMKPOINT implements Structure.ByReference
        {
            public ByReference(double x, double y)
            {
                super(x, y);
            }
        }

        public static class ByValue extends SMKPOINT implements Structure.ByValue {}
    }

    /**
     * Point with a gray value for MarkCommand_Bitmap; none of this class's methods build it.
     */
    @SuppressWarnings({"UnusedDeclaration"})
    @Structure.FieldOrder({"x", "y", "gray"})
    protected static class DIBPOINT extends Structure
    {
        public double x;
        public double y;
        public int gray;

        public DIBPOINT(double x, double y, int gray)
        {
            super();
            this.x = x;
            this.y = y;
            this.gray = gray;
        }

        public static class ByReference extends DIBPOINT implements Structure.ByReference
        {
            public ByReference(double x, double y, int gray)
            {
                super(x, y, gray);
            }
        }

        public static class ByValue extends DIBPOINT implements Structure.ByValue
        {
            public ByValue(double x, double y, int gray)
            {
                super(x, y, gray);
            }
        }
    }
}
