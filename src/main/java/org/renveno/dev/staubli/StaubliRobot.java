package org.renveno.dev.staubli;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;

import org.renveno.BaseException;
import org.renveno.ThreadInterruptedException;
import org.renveno.ThreadTools;
import org.renveno.ctrl.ConnectedDevice;
import org.renveno.ctrl.Device;
import org.renveno.ctrl.Motor;
import org.renveno.data.DataTools;
import org.renveno.math.Convert;
import org.renveno.net.NetException;
import org.renveno.net.SocketClient;
import org.renveno.net.TransportProtocol;
import org.renveno.task.ActivityManager;
import org.renveno.task.Invoker;

/**
 * <h3>StaubliRobot:</h3>
 * When coordinates are required, 6 values are expected: x, y, z, rx, ry, rz.
 * <h4>Typical use:</h4>
 * <em>[robot connection]</em>
 * <pre>  
 * StaubliRobot robot = new StaubliRobot("Staubli", ip)
 * robot.connect();
 * Motor motor = robot.getCartesianMotor(StaubliCartesianMotor.CartesianAxis.x);
 * motor.moveTo(15);
 * </pre>
 * <em>[Scripting connection]</em>
 * <pre>  
 * StaubliRobot robot = new StaubliRobot("Staubli", ip)
 * robot.connect();
 * robot.moveToCoordinates(new double[] {1,12,8,0,0,0});
 * </pre>
 */
public class StaubliRobot extends ConnectedDevice {

    // <editor-fold defaultstate="collapsed" desc=" Fields ">
    /**
     * The Communication network client
     */
    SocketClient mStaubliClient;
    /**
     * Second connection, on the command port plus one, that receives the '%'-separated status
     * records parsed by the monitoring client.
     */
    SocketClient mStaubliUpdate;
    StaubliJointMotor mAxis1;
    StaubliJointMotor mAxis2;
    StaubliJointMotor mAxis3;
    StaubliJointMotor mAxis4;
    StaubliJointMotor mAxis5;
    StaubliJointMotor mAxis6;
    StaubliCartesianMotor mAxisX;
    StaubliCartesianMotor mAxisY;
    StaubliCartesianMotor mAxisZ;
    StaubliCartesianMotor mAxisRX;
    StaubliCartesianMotor mAxisRY;
    StaubliCartesianMotor mAxisRZ;
    String mServerAddress;
    int mServerPort;
    //Array of doubles used to store joint position values
    double[] mJointPosition = new double[]{Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN};
    //Array of doubles used to store cartesiuan position values
    double[] mCartesianPosition = new double[]{Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN};
    //The current speed, updated from the monitoring stream
    double mCurrentSpeed;
    //The current Staubli status
    Motor.MotorStatus mRobotStatus;
    //The last command that was returned. Initial value
    String mLastReturnedString = null;
    //The complete return value of the command, as emitted by the Staubli
    String mCommandReturnString;
    //Last update 
    String mUpdateValues = null;
    /**
     * Scratch split of the latest status record, overwritten by both position parsers.
     */
    String[] mSplittedReturn;
    //Auto or Manual Mode of the Staubli
    String mWorkingMode;
    //Open loop, in position and opened/closed status of the pincers
    boolean mOpenLoop;
    boolean mInPosition;
    boolean mPincerOpened;
    StaubliScript mScript;
    /**
     * Time before the movement is considered failed
     */
    double mMovementTimeout;
    /**
     * Default port for regular communication
     */
    public static final int DEFAULT_PORT = 9001;
    /**
     * Default port for update stream
     */
    public static final int DEFAULT_UPDATE_PORT = DEFAULT_PORT + 1;
    /**
     * Scheduled from the constructor, so keep-alive commands start before connect() is called.
     */
    keepAliveThread mKeepAliveThread;
    Timer mKeepAliveTimer;
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" Inner Classes ">
    // <editor-fold defaultstate="collapsed" desc=" StaubliMonitoringClient ">
    public class StaubliMonitoringClient extends SocketClient {

        /**
         * Creating the monitoring client switches the owning robot to asynchronous mode.
         */
        public StaubliMonitoringClient(String server_address, int server_port) {
            super(server_address, server_port, TransportProtocol.STREAM);
            StaubliRobot.this.setAsynchronous(true);
        }

        /**
         * Each stream record is '%'-separated: fields 0-5 joints, 6 speed, 7 loop flag, 8
         * in-position flag, 9 working mode, 10 and 11 pincer opened/closed sensors, 12-17
         * cartesian x, y, z, rx, ry, rz.
         */
        @Override
        public void onReceivedStream(byte[] pack) throws BaseException {
            try {
                // Get latest data (ideally, parser should be able to grab last stream)
                if (pack.length > 100) {//Arbitrary value
                    // Packets over 100 bytes are cut to at most their first 200 bytes; shorter
                    // packets are parsed whole.
                    pack = DataTools.getSubArray(pack,0,Math.min(pack.length,200));
                }

                mUpdateValues = DataTools.convertByteArrayToString(pack).trim();

                // Fetch status
                updateRobotStatus();

                // Update variables
                mJointPosition = _getJointPosition();
                mCartesianPosition = _getCartesianPosition();

                // Update motors
                for (int i = 0; i <= 5; i++) {
                    // Motor numbers are 1-based, so index i feeds motor i + 1; mOpenLoop and
                    // mInPosition were refreshed just above, which is why the status fetch comes
                    // first.
                    getJointMotor(i + 1).updateCache(mJointPosition[i],
                            mOpenLoop, mInPosition);
                }
                getCartesianMotor(StaubliCartesianMotor.CartesianAxis.x).updateCache(mCartesianPosition[0],
                        mOpenLoop, mInPosition);
                getCartesianMotor(StaubliCartesianMotor.CartesianAxis.y).updateCache(mCartesianPosition[1],
                        mOpenLoop, mInPosition);
                getCartesianMotor(StaubliCartesianMotor.CartesianAxis.z).updateCache(mCartesianPosition[2],
                        mOpenLoop, mInPosition);
                getCartesianMotor(StaubliCartesianMotor.CartesianAxis.rx).updateCache(mCartesianPosition[3],
                        mOpenLoop, mInPosition);
                getCartesianMotor(StaubliCartesianMotor.CartesianAxis.ry).updateCache(mCartesianPosition[4],
                        mOpenLoop, mInPosition);
                getCartesianMotor(StaubliCartesianMotor.CartesianAxis.rz).updateCache(mCartesianPosition[5],
                        mOpenLoop, mInPosition);

                // Update robot variables
                mCurrentSpeed = Double.parseDouble(getSpeed());
                mWorkingMode = getWorkingMode();
                try {
                    mPincerOpened = isPincerOpened();
                } catch (BaseException ex) {
                    log(ex);
                }

                // Update device
                setUpdated();
            } catch (Exception ex) {
                // A failure anywhere above, such as an empty speed field, skips setUpdated(), so
                // doUpdate() callers keep waiting until their timeout.
                log(ex);
            }
        }
    }
    // </editor-fold>

    public class keepAliveThread extends TimerTask {

        StaubliRobot mRobot;
        String response = "";

        public keepAliveThread(StaubliRobot robot1) {
            this.mRobot = robot1;
        }

        @Override
        public void run() {
            try {
                // Goes through execute(), so it shares the command connection and the last-reply
                // fields with user commands; failures are only logged and the next tick retries.
                mRobot.execute("keepAlive;");
            } catch (BaseException ex) {
                log(ex);
            }
        }
    }
    // </editor-fold>

    public StaubliRobot(String name, String server_address) throws DeviceInitializationException, ThreadInterruptedException {
        // 2000 is the command-client timeout passed to SocketClient.
        this(name, server_address, DEFAULT_PORT, TransportProtocol.STREAM, 2000);
    }

    /**
     * After construction, joint positions read 0.0 (replaced by a zeroed array) while cartesian
     * positions stay NaN until the first stream record arrives.
     */
    public StaubliRobot(String name, String server_address, int server_port, TransportProtocol protocol, int timeout)
            throws DeviceInitializationException, ThreadInterruptedException {
        super(name);

        // Configure communication layer
        mJointPosition = new double[6];
        mServerAddress = server_address;
        mServerPort = server_port;
        mStaubliClient = new SocketClient(mServerAddress, mServerPort, protocol, timeout);
        // With the default command port 9001 this is 9002, matching DEFAULT_UPDATE_PORT.
        mStaubliUpdate = new StaubliMonitoringClient(mServerAddress, mServerPort + 1);

        // Create motors
        mAxis1 = new StaubliJointMotor(this, 1);
        mAxis2 = new StaubliJointMotor(this, 2);
        mAxis3 = new StaubliJointMotor(this, 3);
        mAxis4 = new StaubliJointMotor(this, 4);
        mAxis5 = new StaubliJointMotor(this, 5);
        mAxis6 = new StaubliJointMotor(this, 6);
        // All cartesian motors work in the world frame with the tPince tool.
        mAxisX = new StaubliCartesianMotor(this, StaubliCartesianMotor.CartesianAxis.x, StaubliCartesianMotor.ReferenceFrame.world, StaubliCartesianMotor.Tool.tPince);
        mAxisY = new StaubliCartesianMotor(this, StaubliCartesianMotor.CartesianAxis.y, StaubliCartesianMotor.ReferenceFrame.world, StaubliCartesianMotor.Tool.tPince);
        mAxisZ = new StaubliCartesianMotor(this, StaubliCartesianMotor.CartesianAxis.z, StaubliCartesianMotor.ReferenceFrame.world, StaubliCartesianMotor.Tool.tPince);
        mAxisRX = new StaubliCartesianMotor(this, StaubliCartesianMotor.CartesianAxis.rx, StaubliCartesianMotor.ReferenceFrame.world, StaubliCartesianMotor.Tool.tPince);
        mAxisRY = new StaubliCartesianMotor(this, StaubliCartesianMotor.CartesianAxis.ry, StaubliCartesianMotor.ReferenceFrame.world, StaubliCartesianMotor.Tool.tPince);
        mAxisRZ = new StaubliCartesianMotor(this, StaubliCartesianMotor.CartesianAxis.rz, StaubliCartesianMotor.ReferenceFrame.world, StaubliCartesianMotor.Tool.tPince);

        // Periodic keep-alive
        mKeepAliveThread = new keepAliveThread(this);
        // A daemon timer, so it does not keep the JVM alive.
        mKeepAliveTimer = new Timer(true);
        // First keep-alive after 200 ms, then every 200 ms.
        mKeepAliveTimer.schedule(mKeepAliveThread, 200, 200);

        resetCurrentPosition();
    }

    // <editor-fold defaultstate="collapsed" desc=" Connection ">
    @Override
    protected void doConnect() throws DeviceException {
        // Both connections must be up; a failure of either surfaces as a DeviceException wrapping
        // the NetException.
        try {
            mStaubliUpdate.connect();
            mStaubliClient.connect();
            if (!mStaubliClient.isConnected() || !mStaubliUpdate.isConnected()) {
                throw new NetException("Server disconnected");
            }
        } catch (NetException ex) {
            throw new DeviceException("Error connecting to device", ex);
        }
        if (mKeepAliveTimer == null) {
            mKeepAliveThread = new keepAliveThread(this);
            mKeepAliveTimer = new Timer(true);
            mKeepAliveTimer.schedule(mKeepAliveThread, 200, 200);
        }
    }

    @Override
    protected void doDisconnect() throws DeviceException {
        mStaubliClient.disconnect();
        mStaubliUpdate.disconnect();
        if (mKeepAliveTimer != null) {
            mKeepAliveTimer.cancel();
            mKeepAliveTimer = null;
        }
    }

    /**
     * Sends nothing; it waits until the stream delivers a record newer than the call, failing
     * after getTimeout() ms.
     */
    @Override
    protected synchronized void doUpdate() throws DeviceException, ThreadInterruptedException {
        long start = System.currentTimeMillis();
        while (getLastUpdateTimestamp() <= start) {
            if (System.currentTimeMillis() - start > getTimeout()) {
                throw new CommunicationFailureException("Timeout waiting for robot status");
            }
            ThreadTools.sleepWaitLoop();
        }
    }

    /**
     * This method creates the command that is sent to the Staubli computer and
     * catch the return values. The command is sent through the
     * StaubliClient.sendReceive method After sending the command, the server
     * returns three different values: The command itself, the numerical return,
     * and the status of the command. These three parameters are split under the
     * array commandreturn, and analyzed. If an error occurs, an exception is
     * thrown.
     *
     * @param command The command to be sent, as a string
     * @return The value returned by the send method. The numerical return is
     * extracted from that returned string
     * @throws ThreadInterruptedException
     */
    public String sendReceive(String command) throws ThreadInterruptedException, DeviceException {
        // Keep-alives run every 200 ms, so they are logged at FINER to keep the FINE log readable.
        if (command.toLowerCase().contains("keepalive")) {
            log(command, Level.FINER);
        } else {
            log(command, Level.FINE);
        }

        byte[] msg = DataTools.convertStringToByteArray(command);

        try {
            assertConnected();
            byte[] ret = mStaubliClient.sendReceive(msg);
            System.out.println(command);
            // Stored before any check, so the getLast* accessors also reflect a rejected reply.
            mCommandReturnString = DataTools.convertByteArrayToString(ret).trim();
            String[] splitted = mCommandReturnString.split("%");
            String returnedcommand = splitted[0];
            String execreturn = "ok";
            // The reply is "command%numeric%status", e.g. "enablePower()%0%ok"; with fewer than
            // three fields the status is taken as "ok".
            if (splitted.length == 3) {
                execreturn = splitted[2];
            }
//          command sent = command returned and execution returned is not "invalid parameter value"
            if (!(returnedcommand + ";").equals(command)) {
                // The echo lacks the trailing ';', so the command must end in exactly one ';' with
                // no surrounding whitespace; execute() normalises input for this.
                throw new DeviceException(command + " :   command has not arrived to the server");
            } else if (execreturn.equals("invalid parameter value")) {
                // Only this status is treated as a failure; any other status text is returned as
                // success.
                throw new DeviceException(command + "    command can't be excuted by the robot, SEE ERROR LOGGER OF THE STAUBLI");
            }

            return mCommandReturnString;
        } catch (NetException ex) {
            System.err.println("Error sending command:" + command);
            // Notifies the device of the lost link before rethrowing.
            onCommunicationFailure();
            throw new DeviceException("Communication error", ex);
        }
    }

    /**
     * Returns the com client to enable monitoring
     *
     * @return
     */
    public SocketClient getClient() {
        // Returns the monitoring-stream client, not the command client.
        return mStaubliUpdate;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" Motors Management ">
    public StaubliJointMotor getJointMotor(int motorID) {
        // IDs run from 1 to 6; anything else yields null.
        switch (motorID) {
            case 1:
                return mAxis1;
            case 2:
                return mAxis2;
            case 3:
                return mAxis3;
            case 4:
                return mAxis4;
            case 5:
                return mAxis5;
            case 6:
                return mAxis6;
            default:
                return null;
        }
    }

    /**
     * Compared against getDistance(), in the robot's distance units; isInPosition(point) requires
     * strictly less.
     */
    public double getTolerance() {
        return 0.001;
    }

    public StaubliCartesianMotor getCartesianMotor(StaubliCartesianMotor.CartesianAxis axis) {
        switch (axis) {
            case x:
                return mAxisX;
            case y:
                return mAxisY;
            case z:
                return mAxisZ;
            case rx:
                return mAxisRX;
            case ry:
                return mAxisRY;
            case rz:
                return mAxisRZ;
            default:
                return null;
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" Variables Monitoring ">
    /**
     * Returns the last executed command
     *
     * @return The requested variable
     */
    public String getLastExecutedCommand() {
        // Returns "" before any reply has been received.
        try {
            String lastCommand = mCommandReturnString.split("%")[0];
            return lastCommand;
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Returns the numerical result of the last command executed
     */
    public String getLastNumericalResult() {
        try {
            String returnedNumericResult = mCommandReturnString.split("%")[1];
            return returnedNumericResult.trim();
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Returns the execution of the last command executed
     *
     * @return
     */
    public String getLastExecutionReturnValue() {
        try {
            String executionReturnValue;
            // Returns "" when the reply has fewer than three fields.
            if (mCommandReturnString.split("%").length > 1) {
                executionReturnValue = mCommandReturnString.split("%")[2];
            } else {
                executionReturnValue = "";
            }

            return executionReturnValue;
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Returns the current working mode
     *
     */
    public String getWorkingMode() {
        // In simulation the mode is always "1", with no stream needed.
        if (isSimulated()) {
            return "1";
        }

        try {
            String CurrentWorkingMode;
            // Returns "" when the record has fewer than ten fields or none has arrived.
            if (mUpdateValues.split("%").length > 8) {
                CurrentWorkingMode = mUpdateValues.split("%")[9];
            } else {
                CurrentWorkingMode = "";
            }

            return CurrentWorkingMode;
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Indicates if the pincer are currently opened.
     * @return False is closed, true is opened.
     */
    public boolean isPincerOpened() throws BaseException {
        boolean ret = false;
        boolean pinceropened = false;
        boolean pincerclosed = false;

        // Needs at least twelve fields; with fewer both flags stay false and the check below
        // throws.
        if (mUpdateValues.split("%").length > 10) {
            pinceropened = 1 == Integer.parseInt(mUpdateValues.split("%")[10]);
            pincerclosed = 1 == Integer.parseInt(mUpdateValues.split("%")[11]);
        }

        // Exactly one sensor must be set; both or neither means the sensor reading cannot be
        // trusted.
        if (pinceropened != pincerclosed) {
            ret = pinceropened;
        } else {
            throw new BaseException("Pincer detector error");
        }

        return ret;
    }

    /**
     * Holds the name of the last point sent by a synchronous moveToPoint, or "Unknown".
     */
    String mCurrentPosition = "Unknown";

    /**
     * Returns the current position of the robot
     *
     * @return
     */
    public String getCurrentPosition() {
        return mCurrentPosition;
    }

    public void resetCurrentPosition() {
        mCurrentPosition = "Unknown";
    }

    /**
     * Move the robot to the given position. It might be required to check if
     * the motion is completed, using isBusy
     *
     * @param point The position, saved in the Staubli
     * @param sync
     * @throws DeviceException
     * @throws ThreadInterruptedException
     */
    public void moveToPoint(String point, boolean sync)
            throws DeviceException, ThreadInterruptedException {
        // Asynchronous moves return at once; failures inside MovementThread are only logged.
        if (!sync) {
            Invoker.Invoke(new MovementThread(point), Invoker.Mode.async);
            return;
        }

        // Position is "Unknown" while the move is being issued, so a failure below leaves it that
        // way.
        resetCurrentPosition();
        
        moveToPoint(point);
        ThreadTools.sleep(300); // Wait for status to change
        // Still in position after 300 ms means the robot has not started moving, so the move is
        // sent once more.
        if (mInPosition) {
            // Send the move a second time
            moveToPoint(point);
            ThreadTools.sleep(300);
        }

        // Set once the commands are sent, without waiting for the motion to end; use waitEndOfMove
        // or isInPosition(point) to confirm.
        mCurrentPosition = point;
    }

    public void waitEndOfMove() throws DeviceException, ThreadInterruptedException {
        // Timeout in ms is 20000 / speed, e.g. speed 50 gives 400 ms; an empty speed field throws
        // NumberFormatException.
        waitEndOfMove(Convert.DoubleToInt((1/Double.parseDouble(getSpeed())*20000)));
    }

    public void waitEndOfMove(int move_timeout) throws DeviceException, ThreadInterruptedException {
        long start = System.currentTimeMillis();
        // Refresh first so the in-position flag polled below comes from a recent record, not one
        // from before the move.
        update();
        while (!mInPosition) {
            if (System.currentTimeMillis() - start > move_timeout) {
                throw new CommunicationFailureException("Timeout waiting end of movement");
            }
            ThreadTools.sleepWaitLoop();
        }
    }

    /**
     * Check if the staubli is in position by checking coordinates. Slow to execute.
     * @param point
     * @throws DeviceException
     * @throws ThreadInterruptedException
     */
    public boolean isInPosition(String point) throws DeviceException, ThreadInterruptedException {
        double distanceToPoint = getDistance(point);
        // Costs a command round trip each call, unlike isInPosition(), which reads the cached
        // stream flag.
        return distanceToPoint < getTolerance();
    }

    /**
     * Amost the same as isInPosition, but throws exception if Staubli is not in position
     * @param point
     * @throws DeviceException
     * @throws ThreadInterruptedException
     */
    public void assertMovedToPosition(String point) throws DeviceException, ThreadInterruptedException {

        if (!isInPosition(point)) {
            throw new DeviceException("Not in position: " + point);
        }
    }

    /**
     * Sends instructions to the Staubli to move the robot to point.
     * @param point
     */
    private String moveToPoint(String point) throws DeviceException, ThreadInterruptedException {
        // Joint move with the tPince tool at mNomSpeed.
        String command = "movej(" + point + ",tPince,mNomSpeed);";
        return execute(command);
    }

    /**
     * Moves robot to a certain point in space, expects a 6 coordinates
     * array.
     */
    public String moveToCoordinates(double[] coordinates) throws DeviceException, ThreadInterruptedException {
        // Needs at least six elements; extras are ignored. {1,12,8,0,0,0} gives "pTemp.trsf={1.0,
        // 12.0, 8.0, 0.0, 0.0, 0.0};".
        String command = "pTemp.trsf={" + coordinates[0] + ", " + coordinates[1] + ", " + coordinates[2]
                + ", " + coordinates[3] + ", " + coordinates[4] + ", " + coordinates[5] + "};";

        // Blocks only until the move is issued, not until it ends; the result is always "ok" when
        // no exception is thrown.
        sendReceive(command);
        moveToPoint("pTemp", true);
        return "ok";
    }

    /**
     * Enables the power of the robot, which means that the joint motors are
     * all servo-ed on.
     * @throws DeviceException
     * @throws ThreadInterruptedException
     */
    public String enablePower() throws DeviceException, ThreadInterruptedException {
        String command = "enablePower();";
        return sendReceive(command);
    }

    /**
     * Disables the power of the robot, which means that the joint motors are
     * all servo-ed off.
     * @throws DeviceException
     * @throws ThreadInterruptedException
     */
    public String disablePower() throws DeviceException, ThreadInterruptedException {
        String command = "disablePower();";
        return sendReceive(command);
    }

    /**
     * Change the speed of the robot
     *
     * @param speed The speed
     */
    public void setSpeed(String speed) throws DeviceException, ThreadInterruptedException {
        String command = "setMonitorSpeed(" + speed + ");";
        sendReceive(command);
    }

    /**
     * Retrieves the current speed of the robot
     *
     * @return The curent speed
     */
    public String getSpeed() throws DeviceException, ThreadInterruptedException {
        try {
            // Returns "" until a record with at least seven fields arrives.
            String currentSpeed = mUpdateValues.split("%")[6];
            return currentSpeed;
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Returns the current joint positions of the robot
     *
     * @return
     */
    public double[] getJointPosition() {
        return mJointPosition;
    }

    public double[] getCartesianPosition() {
        return mCartesianPosition;
    }

    /**
     * Returns the distance between current position and the taught point
     * @param point A point taught inside the robot controller
     * @return The distance
     * @throws DeviceException
     * @throws ThreadInterruptedException
     */
    public double getDistance(String point) throws DeviceException, ThreadInterruptedException {
        // Distance from the taught point to the current tPince position, both in world; the robot
        // returns it as the numeric field of the reply.
        String command = "numRet=distance(position(" + point + ", world), "
                + "position(here(tPince, world), world));";
        String[] fields = sendReceive(command).split("%");
        // An empty or non-numeric numeric field throws NumberFormatException.
        double distance = Double.parseDouble(fields.length > 1 ? fields[1].trim() : "");
        return distance;
    }

    /**
     * Retrieve the robot status
     */
    public void updateRobotStatus()  {
        // Without a stream, the robot is reported as in position and in open loop, so waits on
        // motion end return at once.
        if (getClient().isConnected()) {
            try {
                // Field 8 equal to 1 means in position; field 7 equal to 0 means open loop. On a
                // parse error both flags keep their previous values.
                mInPosition = 1 == Integer.parseInt(mUpdateValues.split("%")[8]);
                mOpenLoop = 0 == Integer.parseInt(mUpdateValues.split("%")[7]);
            } catch (Exception ex) {
                System.err.println(ex);
            }
        } else {
            mInPosition = true;
            mOpenLoop = true;
        }
    }

    public boolean isOpenLoop() {
        return mOpenLoop;
    }

    /**
     * Based only on the cached stream flag; no command is sent.
     */
    @Override
    public boolean isBusy() throws DeviceException, ThreadInterruptedException {
        return !isInPosition();
    }

    public boolean isInPosition() {
        return mInPosition;
    }

    private double[] _getJointPosition() throws DeviceException, ThreadInterruptedException {
        double[] ret = new double[]{Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN};

        try {
            // Fields are parsed in order and the first bad one stops parsing: a non-numeric field
            // 3 leaves joints 0-2 set and 3-5 NaN.
            mSplittedReturn = mUpdateValues.split("%");
            for (int i = 0; i <= 5; i++) {
                ret[i] = Double.parseDouble(mSplittedReturn[i]);
            }
        } catch (Exception ex) {
        }
        return ret;
    }

    private double[] _getCartesianPosition() throws DeviceException, ThreadInterruptedException {
        double[] ret = new double[]{Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN};

        try {
            mSplittedReturn = mUpdateValues.split("%");
            for (int i = 0; i <= 5; i++) {
                // Cartesian values occupy fields 12-17 of the record.
                ret[i] = Double.parseDouble(mSplittedReturn[i + 12]);
            }
        } catch (Exception ex) {
        }
        return ret;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" Script Management ">
    /**
     * Define the temporary point pTemp in Staubli, for example:
     * <code>"robot.setPoint(9.1,3.2,1.2,2.2,2.9,0.2);"</code>
     *
     * @return The value returned by the Staubli
     */
    public String setPoint(double x, double y, double z, double rx, double ry, double rz) throws NetException, ThreadInterruptedException, DeviceException, Exception {
        String X = Double.toString(x);
        String Y = Double.toString(y);
        String Z = Double.toString(z);
        String Rx = Double.toString(rx);
        String Ry = Double.toString(ry);
        String Rz = Double.toString(rz);

        // Unlike moveToCoordinates, only defines pTemp and does not move.
        String command = "pTemp.trsf={" + X + "," + Y + "," + Z + "," + Rx + "," + Ry + "," + Rz + "};";
        String ret = execute(command);
        return ret;
    }

    /**
     * Define the temporary joint position jTemp of the Staubli, for example:
     * <code>"robot.setJoint(9.1,3.2,1.2,2.2,2.9,0.2);"</code>
     *
     * @return The value returned by the Staubli
     */
    public String setJoint(double j1, double j2, double j3, double j4, double j5, double j6) throws NetException, ThreadInterruptedException, DeviceException, Exception {

        String J1 = Double.toString(j1);
        String J2 = Double.toString(j2);
        String J3 = Double.toString(j3);
        String J4 = Double.toString(j4);
        String J5 = Double.toString(j5);
        String J6 = Double.toString(j6);

        String command = "jTemp={" + J1 + "," + J2 + "," + J3 + "," + J4 + "," + J5 + "," + J6 + "};";
        String ret = execute(command);
        return ret;
    }

    /**
     * Move the Staubli implicitly to the "HOME" position
     *
     * @return The value returned by the Staubli
     */
    public String moveHome() throws DeviceException, ThreadInterruptedException, Exception {
        String command = "movej(pHome,flange,mNomSpeed);";
        return sendReceive(command);
    }

    /**
     * This method makes sure that the command that is about to be executed will
     * be runable by the Staubli: comments are removed, empty commands are
     * ignored and a ";" is put at the end of the command if needed.
     *
     * @param command command in text
     */
    public String execute(String command) throws DeviceException, ThreadInterruptedException {
        // Make sure we are connected
        assertConnected();

        // Trimmed so the ';' check and the echo comparison in sendReceive are not defeated by
        // surrounding whitespace.
        command = command.trim();

        // Remove any comments
        if (command.contains("//")) {
            // Everything from the first "//" is dropped, including a "//" inside a string
            // argument.
            command = command.substring(0, command.indexOf("//"));
        }

        // Ignore empty commands
        if (command.length() == 0) {
            // A blank or comment-only line is never sent, and its result is "".
            return "";
        }

        // sendReceive compares the echo plus ';' against the command, so the terminator must be
        // present.
        if (!command.endsWith(";")) {
            command = command + ";";
        }

        return sendReceive(command);
    }

    /**
     * Volatile because it is set here and cleared from the script's thread.
     */
    volatile String mCurrentScript = null;

    public boolean isExecutingScript() {
        return mCurrentScript != null;
    }

    public String getCurrentScript() {
        return mCurrentScript;
    }

    /**
     * This method opens a Staubli script file and runs the
     * file on the staubli by running each line one after one another
     *
     * @param file File that is run
     */
    public void executeScript(File file) throws FileNotFoundException, IOException, DeviceException, ThreadInterruptedException {
        executeScript(file, null);
    }

    public void executeScript(File file, ActivityManager.ActivityListener listener) throws DeviceException, ThreadInterruptedException {
        // Only one script at a time; the name is cleared by the script when it ends, even on
        // failure.
        if (isExecutingScript()) {
            throw new DeviceException("Another script is running");
        }

        // Execute
        mScript = new StaubliScript(file, this);
        mScript.setListener(listener);
        // Set before start() so a concurrent call already sees a script running.
        mCurrentScript = file.getName();
        mScript.start();
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" Specific Commands ">
    /**
     * Methode that enables the pinces defreezing
     */
    public String pincerDefreezingOn() throws DeviceException, ThreadInterruptedException, Exception {
        String command = "dioDefreeze=true;";
        return sendReceive(command);
    }

    /**
     * Methode that disables the pinces defreezing
     */
    public String pincerDefreezingOff() throws DeviceException, ThreadInterruptedException, Exception {
        String command = "dioDefreeze=false;";
        return sendReceive(command);
    }

    /**
     * dior set the ventillation to true
     */
    public String ventillationOn() throws DeviceException, ThreadInterruptedException {
        String command = "dioVentillation=true;";
        return sendReceive(command);
    }

    /**
     * dior set the ventillation to false
     */
    public String ventillationOff() throws DeviceException, ThreadInterruptedException {
        String command = "dioVentillation=false;";
        return sendReceive(command);
    }

    /**
     * Methode that opens the pinces
     */
    public String openPincer() throws DeviceException, ThreadInterruptedException {
        String command = "open(tPince);";
        return sendReceive(command);
    }

    /**
     * Methode that closes the pinces
     */
    public String closePincer() throws DeviceException, ThreadInterruptedException {
        String command = "close(tPince);";
        return sendReceive(command);
    }

    /**
     * Stops the running script, if any, and sends a stop command to the robot.
     */
    public String abort() throws DeviceException, ThreadInterruptedException {
        // The script is stopped first so it sends no further lines after the stop command.
        if (mScript != null) {
            mScript.stop();
        }

        String command = "stop;";
        return sendReceive(command);
    }

    /**
     * Method that makes the robot return to the inital position It doesn't
     * really return to a home position, it reverses the deplacement up to where
     * the robot has stopped.
    */
    public String abortAndReturnToInitialPosition() throws DeviceException, ThreadInterruptedException {
        String command = "resetMotion(jHome);";
        return sendReceive(command);
    }

    /**
     * Stops the current movement of the robot.
    */
    public String stopMovement() throws DeviceException, ThreadInterruptedException {        
        String command = "stopMove();";
        return sendReceive(command);
    }

    /**
     * Restarts the stopped movement of the robot.
     */
    public String restartMovement() throws DeviceException, ThreadInterruptedException {
        String command = "restartMove();";
        return sendReceive(command);
    }
    // </editor-fold>

    public static void main(String[] args) throws BaseException {
        StaubliRobot cs = new StaubliRobot("StaubliRobot", args.length > 0 ? args[0] : "203.0.113.13", args.length > 1 ? Integer.parseInt(args[1]) : 9001, TransportProtocol.STREAM, 5000);
        cs.initialize();
        double pos = cs.getCartesianMotor(StaubliCartesianMotor.CartesianAxis.x).getPosition();
        System.err.println("motorpos:  " + pos);
    }

    /**
     * Runs a synchronous move on another thread; failures are logged, never rethrown to the
     * caller.
     */
    public class MovementThread implements Runnable {

        String mPoint;

        public MovementThread(String point) {
            mPoint = point;
        }

        public void run() {
            try {
                moveToPoint(mPoint, true);
            } catch (BaseException ex) {
                log(ex);
            }
        }
    }
}
