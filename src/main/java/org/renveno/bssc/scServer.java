/*
 * Every method fetches the scControl singleton and forwards to it: commands and setters pass this
 * object as their origin, while plain getters pass nothing. Enum settings arrive as strings and
 * are turned into constants with valueOf before the controller sees them. Methods returning int
 * after starting work return the controller's task id, which the task methods below accept to
 * poll, read or check the result.
 */
package org.renveno.bssc;

import javax.jws.WebService;

import org.renveno.BaseException;
import org.renveno.ctrl.State;
import org.renveno.reflection.Exposer;

/**
 * The remote interface of the sample changer, exported by the controller's server (Exporter,
 * Tango, TINE, EPICS, RMI or WebService). Each call is handed to the controller with this object
 * as its origin, so the controller treats it as remote: no dialogs, the remote checks, remote
 * tasks. Commands that start a task return the task's id; its result is read with the task
 * methods. Wells are numbered from 1.
 */
@WebService
public class scServer {

	private scControl getControl() {
		// Looked up on every call instead of kept in a field, so each request goes to whatever
		// instance getInstance returns at that moment.
		return scControl.getInstance();
	}

	// Controller --------------------------------------------------------------------------------
	public State getState() {
		return getControl().getState();
	}

	public String getStatus() {
		return getControl().getStatus();
	}

	public String getHardwareStatus() {
		return getControl().getHardwareStatus();
	}

	public void abort() throws BaseException {
		// Passing this marks the call as remote, unlike the same controller call made from the
		// user interface.
		getControl().abort(this);
	}

	public void init() throws BaseException {
		getControl().init(this);
	}

	public void reset() throws BaseException {
		getControl().reset(this);
	}

	public void restart(boolean initialize_hardware) throws BaseException {
		getControl().restart(this, initialize_hardware);
	}

	public void setLocalLockout(boolean value) throws BaseException {
		getControl().setLocalLockout(this, value);
	}

	public boolean getLocalLockout() {
		return getControl().getLocalLockout();
	}

	// Tasks -------------------------------------------------------------------------------------
	@Exposer.ArrayMaxSize(size = 7)
	public String[] getLastTaskInfo() {
		// The annotation caps the exported array at seven entries for the exporting layer, so the
		// controller's task info must fit that size.
		return getControl().getLastTaskInfo();
	}

	public String[] getTaskInfo(int task_id) throws BaseException {
		return getControl().getTaskInfo(task_id);
	}

	public boolean isTaskRunning(int task_id) throws BaseException {
		return getControl().isTaskRunning(task_id);
	}

	public String getTaskOutput(int task_id) throws BaseException {
		// Forwards to the string form of the task output, so remote clients receive text whatever
		// type the task produced.
		return getControl().getTaskOutputStr(task_id);
	}

	public String getTaskException(int task_id) throws BaseException {
		return getControl().getTaskExceptionStr(task_id);
	}

	/**
	 * The task's output; an error if it is still running or failed.
	 */
	public String checkTaskResult(int task_id) throws BaseException {
		// Unlike getTaskOutput, this raises an error instead of returning while the task runs or
		// after it failed.
		return getControl().checkTaskResult(task_id);
	}

	public int calibrate() throws BaseException {
		// Starts the task and returns its id at once; completion is read through the task methods.
		return getControl().calibrate(this);
	}

	public int push(double volume, double speed) throws BaseException {
		return getControl().push(this, volume, speed);
	}

	public int pull(double volume, double speed) throws BaseException {
		return getControl().pull(this, volume, speed);
	}

	public int fill(int plate, int row, int column, double volume, double speed, boolean read_spectrometer) throws BaseException {
		// The read_spectrometer flag goes to the controller unchanged with the fill.
		return getControl().fill(this, plate, row, column, volume, speed, read_spectrometer);
	}

	public int recuperate(int plate, int row, int column, double wash_time, double rinse_time, double dry_time, double speed) throws BaseException {
		// The wash, rinse and dry times and the speed go to the controller unchanged; the call
		// returns the task id.
		return getControl().recuperate(this, plate, row, column, wash_time, rinse_time, dry_time, speed);
	}

	public int clean(double wash_time, double rinse_time, double dry_time) throws BaseException {
		return getControl().clean(this, wash_time, rinse_time, dry_time);
	}

	public int flow(double volume, double time) throws BaseException {
		// Like the other commands, flow and flowAll return a task id to poll.
		return getControl().flow(this, volume, time);
	}

	public int flowAll(double time) throws BaseException {
		return getControl().flowAll(this, time);
	}

	public int transfer(int from_plate, int from_row, int from_column, int to_plate, int to_row, int to_column, double volume) throws BaseException {
		return getControl().transfer(this, from_plate, from_row, from_column, to_plate, to_row, to_column, volume);
	}

	public int mix(int plate, int row, int column, double volume, int cycles) throws BaseException {
		return getControl().mix(this, plate, row, column, volume, cycles);
	}

	public int measureConcentration(int plate, int row, int column) throws BaseException {
		return getControl().measureConcentration(this, plate, row, column);
	}

	public int measureWellLiquidVolume(int plate, int row, int column) throws BaseException {
		// Forwards to the controller's getWellLiquidVolume; the int returned is a task id, whose
		// result holds the volume.
		return getControl().getWellLiquidVolume(this, plate, row, column);
	}

	// Plates ------------------------------------------------------------------------------------
	public int loadPlates() throws BaseException {
		// The plate commands below each start a task and return its id.
		return getControl().loadPlates(this);
	}

	public int scanAndPark() throws BaseException {
		return getControl().scanAndPark(this);
	}

	public int scanSupports() throws BaseException {
		return getControl().scanSupports(this);
	}

	public int scanPlates() throws BaseException {
		return getControl().scanPlates(this);
	}

	public int scanNeedle() throws BaseException {
		return getControl().scanNeedle(this);
	}

	public int checkNeedle() throws BaseException {
		return getControl().checkNeedle(this);
	}

	public void forceEnablePlate(int plate, boolean value) {
		// Declares no exception, unlike the other plate setters.
		getControl().forceEnablePlate(this, plate, value);
	}

	public void setPlateBarcodeScanEnabled(boolean value) throws BaseException {
		getControl().setPlateBarcodeScanEnabled(this, value);
	}

	public boolean getPlateBarcodeScanEnabled() {
		return getControl().isPlateBarcodeScanEnabled();
	}

	// Temperatures and levels -------------------------------------------------------------------
	public int setTemperatureSampleExposure(double value, boolean wait_stabilize) throws BaseException {
		// Both temperature setters pass false in the controller's third argument and forward
		// wait_stabilize; they return a task id.
		return getControl().setTemperatureSampleExposure(this, value, false, wait_stabilize);
	}

	public int setTemperatureSampleStorage(double value, boolean wait_stabilize) throws BaseException {
		// Maps to the controller's setSampleStorageTemperature, whose name orders the words
		// differently.
		return getControl().setSampleStorageTemperature(this, value, false, wait_stabilize);
	}

	public double getTemperatureSampleExposure() throws BaseException {
		return getControl().getTemperatureSampleExposure();
	}

	public double getTemperatureSampleExposureSetpoint() throws BaseException {
		return getControl().getTemperatureSampleExposureSetpoint();
	}

	public double getTemperatureSampleStorage() throws BaseException {
		return getControl().getTemperatureSampleStorage();
	}

	public double getTemperatureSampleStorageSetpoint() throws BaseException {
		return getControl().getTemperatureSampleStorageSetpoint();
	}

	public double getWaterLevel() throws BaseException {
		// The three level getters read the controller's current levels without an origin.
		return getControl().getCurrentWaterLevel();
	}

	public double getDetergentLevel() throws BaseException {
		return getControl().getCurrentDetergentLevel();
	}

	public double getWasteLevel() throws BaseException {
		return getControl().getCurrentWasteLevel();
	}

	// Sample ------------------------------------------------------------------------------------
	/**
	 * green, yellow or red
	 */
	public void setSampleType(String value) throws BaseException {
		// valueOf needs the exact constant name; any other string throws IllegalArgumentException
		// before the controller is called.
		getControl().setSampleType(this, scPrefs.SampleType.valueOf(value));
	}

	public String getSampleType() {
		// Returns the enum's toString, the text a client sees for the current type.
		return getControl().getSampleType().toString();
	}

	/**
	 * low, medium or high
	 */
	public void setViscosityLevel(String value) throws BaseException {
		// Same exact-name rule as setSampleType, against scPrefs.ViscosityLevel.
		getControl().setViscosityLevel(this, scPrefs.ViscosityLevel.valueOf(value));
	}

	public String getViscosityLevel() {
		return getControl().getViscosityLevel().toString();
	}

	public void setSpectrometerEnabled(boolean value) throws BaseException {
		// Forwards to the controller method spelled setSpectrometeEnabled.
		getControl().setSpectrometeEnabled(this, value);
	}

	public boolean getSpectrometerEnabled() {
		return getControl().isSpectrometerEnabled();
	}

	public void setSampleVolumeDetectionInWellEnabled(boolean value) throws BaseException {
		getControl().setSampleVolumeDetectionInWellEnabled(this, value);
	}

	public boolean getSampleVolumeDetectionInWellEnabled() {
		return getControl().isSampleVolumeDetectionInWellEnabled();
	}

	public void setSamplePathDeadVolume(double value) throws BaseException {
		getControl().setSamplePathDeadVolume(this, value);
	}

	public double getSamplePathDeadVolume() {
		// Read from the sample path object directly rather than through a controller getter.
		return getControl().getSamplePath().getDeadVolume();
	}

	// Sample path and imaging -------------------------------------------------------------------
	public void setBeamLocation(int x1, int y1, int x2, int y2) throws BaseException {
		// The four coordinates are forwarded unchanged for the controller to interpret.
		getControl().setBeamLocation(this, x1, y1, x2, y2);
	}

	public void setBeamShapeEllipse(boolean value) throws BaseException {
		getControl().setBeamShapeEllipse(this, value);
	}

	public boolean getBeamShapeEllipse() {
		return getControl().getBeamShapeEllipse();
	}

	public void setROI(int x1, int y1, int x2, int y2) throws BaseException {
		// setROI, resetROI and getROI all go through the controller, which owns the region.
		getControl().setROI(this, x1, y1, x2, y2);
	}

	public void resetROI() throws BaseException {
		getControl().resetROI(this);
	}

	public int[] getROI() throws BaseException {
		return getControl().getROI();
	}

	public boolean detectCapillary() throws BaseException {
		return getControl().detectCapillary(this);
	}

	public void autoFocus() throws BaseException {
		// autoFocus and autoSetLight both pass false as the controller's flag after the origin.
		getControl().autoFocus(this, false);
	}

	public void autoSetLight() throws BaseException {
		getControl().autoSetLight(this, false);
	}

	/**
	 * near, middle or far
	 */
	public void setFocusPosition(String position) throws BaseException {
		// valueOf needs an exact FocusPosition constant name; anything else throws before reaching
		// the controller.
		getControl().setFocusPosition(this, scDevSamplePath.FocusPosition.valueOf(position), false);
	}

	public void setLightLevel(int level) throws BaseException {
		getControl().setLightLevel(this, level);
	}

	public int getLightLevel() throws BaseException {
		return getControl().getCurrentLightLevel();
	}

	public void setRegulateLiquidPosition(boolean value) throws BaseException {
		// Switches the controller's liquid position regulation on or off.
		getControl().setRegulateLiquidPosition(this, value);
	}

	public boolean getRegulateLiquidPosition() {
		return getControl().isRegulatingLiquidPosition();
	}

	public void moveSyringeForward(double speed) throws BaseException {
		// The speed is forwarded unchanged for both directions.
		getControl().moveSyringeForward(this, speed);
	}

	public void moveSyringeBackward(double speed) throws BaseException {
		getControl().moveSyringeBackward(this, speed);
	}

	public void stopSyringeMove() throws BaseException {
		// Forwarded with this as origin, like the move calls.
		getControl().stopSyringeMove(this);
	}
}
