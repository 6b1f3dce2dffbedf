/*
 * Drives one axis of an IAI controller over Modbus by mapping the generic Motor operations
 * (status, position, move, stop, speed change) onto register and coil reads and writes. The
 * constructor binds every register and coil address to the parent device and this axis's unit id.
 * doReadStatus reads one ten-word block, decodes its flag bits into a MotorStatus and caches the
 * position with a timestamp, which doReadPosition reuses for 10 ms. doInitialize resets alarms and
 * writes the servo control word unless simulated, then pushes acceleration and in-position band
 * from the config entries. main is a standalone serial test harness with a Swing panel.
 */
package org.renveno.dev.iai;

import javax.swing.JFrame;

import org.renveno.ThreadInterruptedException;
import org.renveno.ctrl.DeviceDialog;
import org.renveno.ctrl.Motor;
import org.renveno.ctrl.MotorPanel;
import org.renveno.ctrl.ReadMode;
import org.renveno.dev.modbus.mbDevSerial;
import org.renveno.dev.modbus.mbIO.mbDO;
import org.renveno.dev.modbus.mbIO.mbMDO;
import org.renveno.dev.modbus.mbIO.mbMReg;
import org.renveno.dev.modbus.mbIO.mbMRegRO;
import org.renveno.dev.modbus.mbIO.mbReg;
import org.renveno.dev.modbus.mbIO.mbRegRO;

public class IAIMotor extends Motor {

	private int unit_id;

	/**
	 * ALL_STATUS_REGISTER_INDEX and CURRENT_POSITION_REGISTER_INDEX share 0x9000, so the first two
	 * words of the status block are the position words. SYSTEM_AND_DEVICE_STATUS_REGISTER and
	 * DEVICE_STATUS_REGISTER_1_INDEX likewise share 0x9005.
	 */
	public static final int ALL_STATUS_REGISTER_INDEX = 0x9000;
	public static final int SYSTEM_AND_DEVICE_STATUS_REGISTER = 0x9005;
	public static final int TARGET_POSITION_SPECIFICATION_INDEX = 0x9900;
	public static final int IN_POSITION_BAND_SPECIFICATION_INDEX = 0x9902;
	public static final int SPEED_SPECIFICATION_INDEX = 0x9904;
	public static final int PUSH_CURRENT_LIMIT_INDEX = 0x9907;
	public static final int CONTROL_FLAG_SPECIFICATION_INDEX = 0x9908;
	public static final int CURRENT_POSITION_REGISTER_INDEX = 0x9000;
	public static final int PRESENT_ALARM_REGISTER_INDEX = 0x9002;
	public static final int DEVICE_STATUS_REGISTER_1_INDEX = 0x9005;
	public static final int DEVICE_STATUS_REGISTER_2_INDEX = 0x9006;
	public static final int CURRENT_SPEED_REGISTER_INDEX = 0x900A;
	public static final int CURRENT_AMPERE_REGISTER_INDEX = 0x900C;
	public static final int COMPLETED_POSITION_REGISTER_INDEX = 0x9014;
	public static final int ACCELERATION_DECCELERATION_SPEC_INDEX = 0x9906;
	public static final int DEVICE_CONTROL_REGITER_1_INDEX = 0x0D00;
	public static final int DEVICE_CONTROL_REGITER_2_INDEX = 0x0D01;
	public static final int POSITON_NUMBER_SPECIFICATION_INDEX = 0x0D03;
	public static final int SAFETY_SPEED_DO_INDEX = 0x0401;
	public static final int SERVO_ON_DO_INDEX = 0x0403;
	public static final int ALARM_RESET_DO_INDEX = 0x0407;
	public static final int BRAKE_FORCED_RELEASED_DO_INDEX = 0x0408;
	public static final int PAUSE_COMMAND_DO_INDEX = 0x040A;
	public static final int HOMING_DO_INDEX = 0x040B;
	public static final int POSITION_START_DO_INDEX = 0x040C;
	public static final int JOGINCH_SWITCH_DO_INDEX = 0x0411;
	public static final int TEACHING_MODE_DO_INDEX = 0x0414;
	public static final int POSITION_DATA_LOAD_INDEX = 0x0415;
	public static final int JOG_POS_DO_INDEX = 0x0416;
	public static final int JOG_NEG_DO_INDEX = 0x0417;
	public static final int PIO_MODBUS_SWITCH_INDEX = 0x0427;
	public static final int DECELERATION_STOP_INDEX = 0x042C;
	/**
	 * 1048 is 0x0418, the coil address right after JOG_NEG_DO_INDEX (0x0417).
	 */
	public static final int start_position_index = 1048;

	/**
	 * In this class the mbMReg and mbMRegRO wrappers are read as word blocks or written with
	 * two-word arrays {high, low}. The mbReg and mbRegRO wrappers are read and written one int at
	 * a time.
	 */
	final mbMRegRO mAllStatusRegister;
	final mbMRegRO mSystemAndDeviceStatusRegister;
	final mbMReg mTargetPositionSpecificationRegister;
	final mbMReg mInPositionBandSpecificationRegister;
	final mbMReg mSpeedSpecificationRegister;
	final mbMReg mPushCurrentLimitRegister;
	final mbMReg mControlFlagSpecificationRegister;
	final mbMRegRO mCurrentPosition;
	final mbRegRO mPresentAlarm;
	final mbRegRO mCurrentSpeedRegister;
	final mbRegRO mCurrentAmpereRegister;
	final mbRegRO mCompletedPositionRegister;
	final mbRegRO mDeviceStatus_1_Register;
	final mbRegRO mDeviceStatus_2_Register;
	final mbReg mAccelerationDeccelerationSpecRegister;
	final mbReg mDeviceControlRegister_1;
	final mbReg mDeviceControlRegister_2;
	final mbReg mPositionNumberSpecification;

	/**
	 * Coil wrappers, each written with a boolean.
	 */
	final mbDO mSafetySpeed;
	final mbDO mServoOn;
	final mbDO mAlarmReset;
	final mbDO mBrakeForcedReleased;
	final mbDO mPauseCommand;
	final mbDO mHoming;
	final mbDO mPositionStart;
	final mbDO mJogInchSwitch;
	final mbDO mTeachingMode;
	final mbDO mPositionDataoad;
	final mbDO mJogPos;
	final mbDO mJogNeg;
	final mbDO mPioModbusSwitch;
	final mbDO mDecelerationStop;
	final mbMDO mStartPosition;

	/**
	 * Config keys; resetConfig supplies their defaults, and doInitialize reads them and casts each
	 * to Double.
	 */
	public static final String CFG_ACCELERATION = "Acceleration";
	public static final String CFG_IN_POSITION_BAND = "In Position Band";

	/** Creates a new instance of IAIMotor */
	public IAIMotor(String name, IAIDev parent, int unit_id) {

		super(name, parent);
		setMonitoringInterval(200);

		// Each wrapper gets the same parent device and unit id, so all traffic from this motor is
		// addressed to one unit on the shared bus.
		mAllStatusRegister = new mbMRegRO(parent, unit_id, ALL_STATUS_REGISTER_INDEX);
		mSystemAndDeviceStatusRegister = new mbMRegRO(parent, unit_id, SYSTEM_AND_DEVICE_STATUS_REGISTER);
		mTargetPositionSpecificationRegister = new mbMReg(parent, unit_id, TARGET_POSITION_SPECIFICATION_INDEX);
		mInPositionBandSpecificationRegister = new mbMReg(parent, unit_id, IN_POSITION_BAND_SPECIFICATION_INDEX);
		mSpeedSpecificationRegister = new mbMReg(parent, unit_id, SPEED_SPECIFICATION_INDEX);
		mPushCurrentLimitRegister = new mbMReg(parent, unit_id, PUSH_CURRENT_LIMIT_INDEX);
		mControlFlagSpecificationRegister = new mbMReg(parent, unit_id, CONTROL_FLAG_SPECIFICATION_INDEX);
		mCurrentPosition = new mbMRegRO(parent, unit_id, CURRENT_POSITION_REGISTER_INDEX);
		mPresentAlarm = new mbRegRO(parent, unit_id, PRESENT_ALARM_REGISTER_INDEX);
		mCurrentSpeedRegister = new mbRegRO(parent, unit_id, CURRENT_SPEED_REGISTER_INDEX);
		mCurrentAmpereRegister = new mbRegRO(parent, unit_id, CURRENT_AMPERE_REGISTER_INDEX);
		mCompletedPositionRegister = new mbRegRO(parent, unit_id, COMPLETED_POSITION_REGISTER_INDEX);
		mDeviceStatus_1_Register = new mbRegRO(parent, unit_id, DEVICE_STATUS_REGISTER_1_INDEX);
		mDeviceStatus_2_Register = new mbRegRO(parent, unit_id, DEVICE_STATUS_REGISTER_2_INDEX);
		mAccelerationDeccelerationSpecRegister = new mbReg(parent, unit_id, ACCELERATION_DECCELERATION_SPEC_INDEX);
		mDeviceControlRegister_1 = new mbReg(parent, unit_id, DEVICE_CONTROL_REGITER_1_INDEX);
		mDeviceControlRegister_2 = new mbReg(parent, unit_id, DEVICE_CONTROL_REGITER_2_INDEX);
		mPositionNumberSpecification = new mbReg(parent, unit_id, POSITON_NUMBER_SPECIFICATION_INDEX);

		mSafetySpeed = new mbDO(parent, unit_id, SAFETY_SPEED_DO_INDEX);
		mServoOn = new mbDO(parent, unit_id, SERVO_ON_DO_INDEX);
		mAlarmReset = new mbDO(parent, unit_id, ALARM_RESET_DO_INDEX);
		mBrakeForcedReleased = new mbDO(parent, unit_id, BRAKE_FORCED_RELEASED_DO_INDEX);
		mPauseCommand = new mbDO(parent, unit_id, PAUSE_COMMAND_DO_INDEX);
		mHoming = new mbDO(parent, unit_id, HOMING_DO_INDEX);
		mPositionStart = new mbDO(parent, unit_id, POSITION_START_DO_INDEX);
		mJogInchSwitch = new mbDO(parent, unit_id, JOGINCH_SWITCH_DO_INDEX);
		mTeachingMode = new mbDO(parent, unit_id, TEACHING_MODE_DO_INDEX);
		mPositionDataoad = new mbDO(parent, unit_id, POSITION_DATA_LOAD_INDEX);
		mJogPos = new mbDO(parent, unit_id, JOG_POS_DO_INDEX);
		mJogNeg = new mbDO(parent, unit_id, JOG_NEG_DO_INDEX);
		mPioModbusSwitch = new mbDO(parent, unit_id, PIO_MODBUS_SWITCH_INDEX);
		mDecelerationStop = new mbDO(parent, unit_id, DECELERATION_STOP_INDEX);
		mStartPosition = new mbMDO(parent, unit_id, start_position_index);
		this.unit_id = unit_id;
	}

	@Override
	public void resetConfig() {

		super.resetConfig();
		// With these defaults, setAcceleration writes (int)(0.05 * 100.0) = 5, and
		// setInPositionBand writes {0, (int)(0.01 * 100.0)} = {0, 1}.
		setConfigEntry(CFG_ACCELERATION, 0.05);
		setConfigEntry(CFG_IN_POSITION_BAND, 0.01);
	}

	///////////////////////////// overrides for Device ////////////////////////
	@Override
	protected void doInitialize() throws DeviceInitializationException, ThreadInterruptedException {

		try {
			// The base initialization runs first, before any of this axis's registers are written.
			super.doInitialize();
			// In simulation, alarm reset and servo enable are skipped, but the two config-driven
			// writes below are still called.
			if (!isSimulated()) {
				resetAlarms();
				enableServo();
			}
			// These unbox Double config entries; a missing or non-Double entry throws, and the
			// catch below wraps that in DeviceInitializationException.
			setDefaultAcceleration();
			setDefaultInPositionBand();
		} catch (DeviceInitializationException ex) {
			// Rethrown unchanged so it is not wrapped a second time by the generic handler below.
			throw ex;
		} catch (Exception ex) {
			throw new DeviceInitializationException(ex);
		}
	}

	/**
	 * Cache shared by doReadStatus (writer) and doReadPosition (reader). Because mLastUpdate
	 * starts at 0, the first doReadPosition always triggers a status read, and mCurPosition stays
	 * NaN until then.
	 */
	private long mLastUpdate = 0;
	private double mCurPosition = Double.NaN;

	@Override
	protected MotorStatus doReadStatus() throws DeviceException, ThreadInterruptedException {

		// Reads ten words from 0x9000, so status[i] holds address 0x9000 + i; for example,
		// status[5] is $9005. The position combines status[0] as the high word with status[1] as
		// the low word: 0x0001 and 0x0002 give 65538.
		int[] status = mAllStatusRegister.read(10);
		mCurPosition = (status[0] << 16) + status[1];
		// The cached "Position" variable holds the raw value after transformPosition from the
		// motor to the counts coordinate system.
		setCachedVariable("Position", transformPosition(mCurPosition, CoordinateSystem.motor, CoordinateSystem.counts));
		//Device status Register 1 ($9005)
		boolean Emergency_stop = (status[5] & 0x8000) != 0;
		boolean Safety_speed_enabled_disabled = (status[5] & 0x4000) != 0;
		boolean Controller_ready = (status[5] & 0x2000) != 0;
		boolean Servo_ON_OFF = (status[5] & 0x1000) != 0;
		boolean Missed_work_in_push_motion_operation = (status[5] & 0x0800) != 0;
		boolean Major_failure = (status[5] & 0x0400) != 0;
		boolean Minor_failure = (status[5] & 0x0200) != 0;
		boolean Absolute_error = (status[5] & 0x0100) != 0;
		boolean Brake = (status[5] & 0x0080) != 0;
		boolean Pause = (status[5] & 0x0020) != 0;
		boolean HomingHome_return_completion = (status[5] & 0x0010) != 0;
		boolean Positioning_completionPosition_complete = (status[5] & 0x0008) != 0;

		//Deviec status Register 2 ($9006)
		boolean load_output_judgment_status = (status[6] & 0x2000) != 0;
		boolean torque_level_status = (status[6] & 0x1000) != 0;
		boolean teaching_mode_status = (status[6] & 0x0800) != 0;
		boolean position_data_load_command_status = (status[6] & 0x0400) != 0;
		boolean jog_pos_status = (status[6] & 0x0200) != 0;
		boolean jog_neg_status = (status[6] & 0x0100) != 0;
		int completed_position = (status[6] & 0x00FF);

		//Deviec status Register 3 ($9007)
		boolean emergency_stop_status = (status[7] & 0x8000) != 0;
		boolean motor_voltage_low_status = (status[7] & 0x4000) != 0;
		boolean operation_mode_status = (status[7] & 0x2000) != 0;

		boolean homing_return_status = (status[7] & 0x0800) != 0;
		boolean push_motion_operation_in_progress = (status[7] & 0x0400) != 0;
		boolean excitation_detection_status = (status[7] & 0x0200) != 0;
		boolean pio_modbus_switch_status = (status[7] & 0x0100) != 0;
		boolean moving = (status[7] & 0x0020) != 0;

		//Device status register at $9008
		boolean auto_servo_off = (status[8] & 0x2000) != 0;
		boolean eeprom_accessed = (status[8] & 0x1000) != 0;
		boolean servo_status = (status[8] & 0x0004) != 0;
		boolean servo_command_status = (status[8] & 0x0002) != 0;
		boolean drive_source_on = (status[8] & 0x0001) != 0;
		// Only four decoded bits feed the result: moving (0x0020 of $9007), home-return completion
		// (0x0010 of $9005), servo on (0x1000 of $9005) and major failure (0x0400 of $9005).
		MotorStatus motor_status = new MotorStatus();
		// in_position comes from the moving bit of $9007, not from the positioning-completion bit
		// of $9005.
		motor_status.in_position = !moving;
		motor_status.referenced = HomingHome_return_completion;
		motor_status.busy = false;
		motor_status.open_loop = !Servo_ON_OFF;
		// error_mask can only become 0 or 1, with bit 0 set by a major failure.
		motor_status.error_mask = 0;
		if (Major_failure) {
			motor_status.error_mask |= 1;
		}
		// Neither limit flag is read from the device; both are always reported false.
		motor_status.lim_inf = false;
		motor_status.lim_sup = false;
		// Stamped after decoding, so the 10 ms reuse window in doReadPosition starts when the read
		// has finished.
		mLastUpdate = System.currentTimeMillis();
		return motor_status;
	}

	@Override
	protected void doUpdate() throws DeviceException, ThreadInterruptedException {
		updateStatus();
	}

	@Override
	protected double doReadPosition() throws DeviceException, ThreadInterruptedException {

		//if its more than 10 millis since last update, then re-read
		//the status, else just return mCurPosition.
		if (System.currentTimeMillis() - mLastUpdate > 10) {
			// The returned MotorStatus is discarded; only the side effect on mCurPosition and
			// mLastUpdate matters here.
			doReadStatus();
		}
		return mCurPosition;
	}

	@Override
	protected void doMove(double counts) throws DeviceException, ThreadInterruptedException {
		// The cast truncates toward zero, and negatives are then clamped. For example, 1234.9
		// becomes 1234, while -5.2 becomes -5 and then 0. The high word is always written as 0.
		int discreteposition = (int) counts;
		discreteposition = Math.max(0, discreteposition);
		int[] data = {0, discreteposition};
		// Cleared before the target write; doStop is the only shown code that sets this coil.
		mDecelerationStop.write(false);
		mTargetPositionSpecificationRegister.write(data);
	}

	@Override
	protected void doStop() throws DeviceException, ThreadInterruptedException {
		// Sets the deceleration-stop coil. doMove clears it again before the next move.
		mDecelerationStop.write(true);
	}

	@Override
	protected void doChangeSpeed(double speed) throws DeviceException, ThreadInterruptedException {
		// Truncated like the position, but not clamped: 150.7 is written as {0, 150}.
		int discretespeed = (int) speed;
		int[] data = {0, discretespeed};
		mSpeedSpecificationRegister.write(data);
	}

	@Override
	protected void doReference() throws DeviceException, ThreadInterruptedException {
	}

	/**
	 * Reads the configured band in millimetres and forwards it to setInPositionBand.
	 */
	public void setDefaultInPositionBand() throws DeviceException, ThreadInterruptedException {

		setInPositionBand((Double) getConfigEntry(CFG_IN_POSITION_BAND));
	}

	public void setInPositionBand(double value_mm) throws DeviceException, ThreadInterruptedException {

		// Millimetres times 100, truncated, as the low word with a zero high word: 0.25 mm is
		// written as {0, 25}.
		mInPositionBandSpecificationRegister.write(new int[]{0, (int) (value_mm * 100.0)});
	}

	/**
	 * Reads the configured acceleration in g and forwards it to setAcceleration.
	 */
	public void setDefaultAcceleration() throws DeviceException, ThreadInterruptedException {

		setAcceleration((Double) getConfigEntry(CFG_ACCELERATION));
	}

	public void setAcceleration(double value_g) throws DeviceException, ThreadInterruptedException {

		// g times 100, truncated, as a single word: 0.05 g is written as 5.
		mAccelerationDeccelerationSpecRegister.write((int) (value_g * 100.0));
		// Reads the register back from the device (ReadMode.DEVICE) immediately after the write;
		// the value is not used here.
		mAccelerationDeccelerationSpecRegister.read(ReadMode.DEVICE);
	}

	public double getAcceleration() throws DeviceException, ThreadInterruptedException {

		// Undoes the x100 scaling of setAcceleration: a raw 5 returns 0.05.
		return (double) (mAccelerationDeccelerationSpecRegister.read()) / 100.0;
	}

	private void setServoState(boolean state) {
	}

	/**
	 * pause sets the pause coil and release clears it.
	 */
	private void pause() throws DeviceException, ThreadInterruptedException {
		mPauseCommand.write(true);
	}

	private void release() throws DeviceException, ThreadInterruptedException {
		mPauseCommand.write(false);
	}

	/**
	 * doJogModeswitch writes false and doInchModeswitch writes true to the same jog/inch coil.
	 */
	private void doJogModeswitch() throws DeviceException, ThreadInterruptedException {
		mJogInchSwitch.write(false);
	}

	private void doInchModeswitch() throws DeviceException, ThreadInterruptedException {
		mJogInchSwitch.write(true);
	}

	/**
	 * doJogPos and doJogNeg each set their own coil to true.
	 */
	private void doJogPos() throws DeviceException, ThreadInterruptedException {
		mJogPos.write(true);
	}

	private void doJogNeg() throws DeviceException, ThreadInterruptedException {
		mJogNeg.write(true);
	}

	/**
	 * Writes control word 0x1100 to control register 1 and then calls update(); disableServo
	 * writes 0x0000 to the same register.
	 */
	private void enableServo() throws DeviceException, ThreadInterruptedException {
		mDeviceControlRegister_1.write(0x1100);
		update();
	}

	private void disableServo() throws DeviceException, ThreadInterruptedException {
		mDeviceControlRegister_1.write(0x0000);
		update();
	}

	void resetAlarms() throws DeviceException, ThreadInterruptedException {

		// Pulsed by setting and then clearing the coil, so it is left off and the next call again
		// produces a false-to-true transition.
		mAlarmReset.write(true);
		mAlarmReset.write(false);
	}

	/**
	 * doForceBrake and doForceReleased write true and false to the same brake coil.
	 */
	private void doForceBrake() throws DeviceException, ThreadInterruptedException {
		mBrakeForcedReleased.write(true);
	}

	private void doForceReleased() throws DeviceException, ThreadInterruptedException {
		mBrakeForcedReleased.write(false);
	}

	/**
	 * getCurrentSpeed, getPresentAlarm and getPushCurrent each return one raw register word with
	 * no scaling.
	 */
	private int getCurrentSpeed() throws DeviceException, ThreadInterruptedException {
		int discretespeed = mCurrentSpeedRegister.read();
		int ret = discretespeed;
		return ret;
	}

	private int getPresentAlarm() throws DeviceException, ThreadInterruptedException {
		int alarm = mPresentAlarm.read();
		return alarm;
	}

	private int getPushCurrent() throws DeviceException, ThreadInterruptedException {
		int current = mCurrentAmpereRegister.read();
		return current;
	}

	public static void main(String[] args) {
		try {
			int unit_id = 1;
			// Takes the port name from the first argument, or a fixed default. The link runs at
			// 38400 with 8 data bits and RTU encoding.
			IAIDev serial = new IAIDev("IAI", args.length > 0 ? args[0] : "COM12", 38400, 8, 1, 0, mbDevSerial.Encoding.rtu);
			IAIMotor m = new IAIMotor("Motor 1", serial, unit_id);
			m.setConfigPersisted(false);
			try {
				// The serial device is initialized and checked for a connection before the motor,
				// since motor initialization writes registers over it.
				serial.initialize();
				serial.assertConnected();
				m.initialize();
				m.resetConfig();
				// With Unit Ratio 100 and millimetre units, the harness limits travel to 0 through
				// 210 mm.
				m.setConfigEntry("Max Position", 210.0);
				m.setConfigEntry("Min Position", 0.0);
				m.setConfigEntry("Unit Ratio", 100.0);
				m.setConfigEntry("Max Speed", 2.0);
				m.setConfigEntry("Default Speed", 1.0);
				m.setConfigEntry("Small Step", 0.1);
				m.setConfigEntry("Large Step", 1.0);
				m.setConfigEntry("Home Offset", 0.0);
				m.setConfigEntry("Home Clear", false);
				m.setConfigEntry("Unit", "mm");
				m.setConfigEntry("Move Type", Motor.MoveType.Translation);
				m.setSpeed(0.0);
				m.setDefaultSpeed();
				DeviceDialog dialog = new DeviceDialog(new JFrame(), true);
				dialog.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
				MotorPanel pn = new MotorPanel();
				if (m != null) {
					pn.configure(m);
					pn.setTimerInterval(100);
					pn.setAutoUpdate(250);
				}
				// Once the config panel is added, the dialog shows the motor panel, which polls on
				// a 100 timer interval with auto-update set to 250.
				dialog.addConfigPanel();
				dialog.configure(pn);
				dialog.setVisible(true);
				// Read after setVisible returns, and printed to stderr.
				int alarm = m.getPresentAlarm();
				System.err.println(alarm);
			} finally {
				// The nested finally makes serial.dispose run even if disableServo throws.
				try {
					m.disableServo();
				} finally {
					serial.dispose();
				}
			}
		} catch (Exception ex) {
			// Any failure, including one from the finally blocks, is only printed.
			System.err.println(ex);
		}
		// The harness exits with status 1 on both the success and the failure path.
		System.exit(1);
	}
}
