/*
 * Drives a three-axis plate table. It maps configured plate positions to plate descriptions and
 * turns plate-relative well geometry into absolute motor coordinates. It sequences X, Y and Z
 * moves so that Z is lifted clear before horizontal travel. Offsets, safety margins, tolerance and
 * per-position plate IDs live in the device configuration and are read through typed getters on
 * each use. The abstract base holds the position tests and assertions shared by two nested
 * variants: a single-plate table with wash, rinse and dry service wells, and a three-plate table
 * with load and park moves, needle calibration, overlap scanning and codebar reading. Most move
 * steps block on the motor and then assert the reached position, throwing when it lies outside the
 * tolerance.
 */
package org.renveno.bssc;

import org.renveno.BaseException;
import org.renveno.InvalidParametersException;
import org.renveno.ThreadInterruptedException;
import org.renveno.ThreadTools;
import org.renveno.ctrl.CompositeDevice;
import org.renveno.ctrl.Device;
import org.renveno.ctrl.IO;
import org.renveno.ctrl.Motor;
import org.renveno.ctrl.ReadMode;
import org.renveno.ctrl.SerialReader;
import org.renveno.data.DataTools;
import org.renveno.dev.ads.adsDev;
import org.renveno.dev.ads.ncMotor;

/**
 * Subclasses supply the plate count, the well X/Y mapping, and the default, load and well moves;
 * everything else here works only through the three motors and the configuration entries.
 */
abstract public class scDevPlateTable extends
		CompositeDevice {

	/**
	 * Axis motors, also handed to CompositeDevice as its children in X, Y, Z order.
	 */
	Motor mMotorX, mMotorY, mMotorZ;

	/**
	 * Plate descriptions indexed by plate ID minus one; a configured ID n selects mPlates[n-1].
	 */
	scDevPlate[] mPlates;

	/**
	 * One slot per table position, filled by setPlateID; getPlate does not read it but resolves
	 * the configured ID on each call.
	 */
	scDevPlate[] mCurrentPlates;

	// configuration
	public final static String CFG_PLATE_OFFSET_X = "X Plate Offset";
	public final static String CFG_PLATE_OFFSET_Y = "Y Plate Offset";
	public final static String CFG_PLATE_OFFSET_Z = "Z Plate Offset";
	/**
	 * Z distances kept from a well's bottom and top; the top margin defaults to 4.0, and half of
	 * it sets the over-wells threshold used below.
	 */
	public final static String CFG_Z_SAFETY_MARGIN_BOTTOM = "Z Safety Bottom";
	public final static String CFG_Z_SAFETY_MARGIN_TOP = "Z Safety Top";
	/**
	 * Strict bound for every axis position test: the absolute difference between current and
	 * target must be below it.
	 */
	public final static String CFG_TOLERANCE = "Tolerance";
	/**
	 * Base key for the per-position plate ID; the three-plate table appends the 1-based position,
	 * and the single-plate table uses the key as is.
	 */
	public final static String CFG_PLATE_ID = "Plate ID";

	// error tolerance for detecting if the plate sensor has detected a sample well edge regardless of the edge type the sensor can detect (highest point, center plane, lowest point)
	public final static double SAMPLE_WELL_DETECTOR_OFFSET = 2.0;

	/**
	 * Labels returned by getCurrentPosition.
	 */
	public final static String PLATE_LOADING_POSITION = "Load Position";
	public final static String PARKED_POSITION = "Parked";
	public final static String UNKNOWN_POSITION = "Unknown";

	/**
	 * Vertical targets for moveWell: TOP stops the top safety margin short of the well top, MIDDLE
	 * goes SAMPLE_WELL_DETECTOR_OFFSET past the top, BOTTOM stops the bottom margin short of the
	 * well bottom.
	 */
	public enum WellPosition {
		TOP, MIDDLE, BOTTOM;
	}

	public scDevPlateTable(String name, Motor motorX, Motor motorY,
			Motor motorZ, scDevPlate[] plates) {
		super(name, new Device[] { motorX, motorY, motorZ });

		mMotorX = motorX;
		mMotorY = motorY;
		mMotorZ = motorZ;
		mPlates = plates;
		// getPlates() is an abstract call made during construction, so subclasses return a
		// constant without relying on their own fields; the three-plate table gets 3 slots.
		mCurrentPlates = new scDevPlate[this.getPlates()];
		for (int i = 0; i < mCurrentPlates.length; i++) {
			mCurrentPlates[i] = null;
		}

		this.setConfigPersisted(true);
	}

	/**
	 * Restores defaults: zero offsets, margins of 0.5 at the bottom and 4.0 at the top, tolerance
	 * 0.5, and every plate position unassigned (-1). Subclasses call this first and then add their
	 * own entries.
	 */
	public void resetConfig() {
		super.clearConfig();
		setConfigEntry(CFG_PLATE_OFFSET_X, 0.0);
		setConfigEntry(CFG_PLATE_OFFSET_Y, 0.0);
		setConfigEntry(CFG_PLATE_OFFSET_Z, 0.0);
		setConfigEntry(CFG_Z_SAFETY_MARGIN_BOTTOM, 0.5);
		setConfigEntry(CFG_Z_SAFETY_MARGIN_TOP, 4.0);
		setConfigEntry(CFG_TOLERANCE, 0.5);
		for (int i = 0; i < this.getPlates(); i++) {
			setConfigEntry(getPlateIDConfigEntry(i), -1);
		}
	}

	protected String getPlateIDConfigEntry(int plate) {
		// Position 0 maps to "Plate ID 1" and position 2 to "Plate ID 3".
		return CFG_PLATE_ID + " " + (plate + 1);
	}

	protected void doInitialize() throws DeviceInitializationException,
			ThreadInterruptedException {
		super.doInitialize();
	}

	/**
	 * These getters cast the stored value to Double, so entries must be stored as doubles, as
	 * resetConfig does with its 0.0 literals.
	 */
	public double getPlateOffsetX() {
		return (Double) getConfigEntry(CFG_PLATE_OFFSET_X);
	}

	public double getPlateOffsetY() {
		return (Double) getConfigEntry(CFG_PLATE_OFFSET_Y);
	}

	public double getPlateOffsetZ() {
		return (Double) getConfigEntry(CFG_PLATE_OFFSET_Z);
	}

	public double getSafetyMarginBottomZ() {
		return (Double) getConfigEntry(CFG_Z_SAFETY_MARGIN_BOTTOM);
	}

	public double getSafetyMarginTopZ() {
		return (Double) getConfigEntry(CFG_Z_SAFETY_MARGIN_TOP);
	}

	scDevPlate getPlate(int index) {
		// Resolves through the configured 1-based ID, so the result follows whatever the config
		// holds. An unassigned (-1), zero or too-large ID yields null. Example: ID 3 returns
		// mPlates[2].
		int id = getPlateID(index);
		if (id <= 0) {
			return null;
		} else if (id > mPlates.length) {
			return null;
		}
		return mPlates[id - 1];
	}

	abstract int getPlates();

	public int getPlateID(int index) {
		// An out-of-range position and a missing entry both report -1, the same value as an empty
		// position.
		if (index >= getPlates() || index < 0) {
			return -1; // error, raise an exception?
		} else {
			Object ret = getConfigEntry(getPlateIDConfigEntry(index));
			if (ret == null) {
				return -1;
			}
			// setPlateID and resetConfig store this entry as an Integer, which is what the cast
			// expects.
			return (Integer) ret;
		}
	}

	public void setPlateID(int index, int id) throws DeviceException {
		if (index >= getPlates() || index < 0) {
			throw new DeviceException("Bad plate index");
		} else {
			// Accepted IDs are -1 (empty) or 1..mPlates.length; 0 and other negatives are rejected
			// before anything is written.
			if (id < 1 && id != -1) {
				throw new DeviceException("Plate index out of range");
			} else if (id > mPlates.length) {
				throw new DeviceException("Plate index out of range");
			}
			// The config is saved before mCurrentPlates is updated, so if saveConfig throws the
			// slot keeps its old plate.
			setConfigEntry(getPlateIDConfigEntry(index), id);
			saveConfig();

			if (id > 0) {
				mCurrentPlates[index] = mPlates[id - 1];
			} else {
				mCurrentPlates[index] = null;
			}
		}
	}

	public void resetPlateID(int index) throws DeviceException {
		setPlateID(index, -1);
	}

	public boolean hasPlateLoaded(int index) throws DeviceException {
		// Loaded means a positive ID; -1 and an out-of-range index both count as empty.
		return getPlateID(index) > 0;
	}

	public void assertPlateLoaded(int index) throws DeviceException {
		// Every geometry helper below uses this as its precondition, so an invalid index becomes a
		// DeviceException instead of a null plate.
		if (index >= getPlates() || index < 0) {
			throw new DeviceException("Invalid plate position: " + index);
		} else if (!hasPlateLoaded(index)) {
			throw new DeviceException("No plate loaded in position " + index);
		}
	}

	public int getRows(int plate) {
		// An empty position reports 0 rows and 0 columns, so loops over it run no iterations.
		scDevPlate p = getPlate(plate);
		if (p == null) {
			return 0;
		}
		return p.getRows();
	}

	public int getColumns(int plate) {
		scDevPlate p = getPlate(plate);
		if (p == null) {
			return 0;
		}
		return p.getColumns();
	}

	public int getWells(int index) {
		// Example: a plate with 8 rows and 12 columns gives 96, and an empty position gives 0.
		return getRows(index) * getColumns(index);
	}

	public int getWells() {
		int ret = 0;

		// Only loaded positions add to the total, since empty ones contribute 0.
		for (int i = 0; i < getPlates(); i++) {
			ret += getWells(i);
		}
		return ret;
	}

	/*
	 * wells on plate index is greater than the plate table z top position
	 */
	protected boolean isOverPlateWells(int plate) throws BaseException {
		// In these comparisons a smaller Z value lies farther above the plate, and the threshold
		// sits half the top margin above the well top. Example: offset 100, well top 20 and margin
		// 4 give a limit of 78, so Z 75 counts as over the wells and Z 79 does not.
		this.assertPlateLoaded(plate);
		double curZ = mMotorZ.getPosition(ReadMode.DEVICE);
		double limit = this.getPlateOffsetZ()
				- this.getPlate(plate).getWellTop()
				- this.getSafetyMarginTopZ() / 2.0;
		return curZ < limit;
	}

	/*
	 * current z is above all well plates
	 */
	protected boolean isOverPlateWells() throws BaseException {
		// Empty positions are skipped, so with no plate loaded the result is true; any loaded
		// plate whose limit is not met makes it false.
		for (int i = 0; i < this.getPlates(); i++) {
			scDevPlate plate = this.getPlate(i);
			if (plate == null) {
				continue;
			}
			if (!this.isOverPlateWells(i)) {
				return false;
			}
		}
		return true;
	}

	protected double getPlateWellBottomZ(int plate, int col)
			throws DeviceException {
		this.assertPlateLoaded(plate);
		// Plate depths are measured from the plate Z offset, so absolute Z is the offset minus the
		// depth; the bottom depth depends on the column.
		double ret = this.getPlateOffsetZ()
				- this.getPlate(plate).getWellBottom(col);
		return ret;
	}

	protected double getPlateWellTopZ(int plate) throws DeviceException {
		this.assertPlateLoaded(plate);
		double ret = this.getPlateOffsetZ()
				- this.getPlate(plate).getWellTop();
		return ret;
	}

	protected double getPlateWellsTopZ() {
		// Starts at the plate Z offset and keeps the smallest top Z of the loaded plates, i.e. the
		// highest well top. Example: offset 100 with tops at 80 and 75 gives 75. A failure for one
		// position is ignored and leaves the running minimum unchanged.
		Double ret = this.getPlateOffsetZ();

		for (int i = 0; i < this.getPlates(); i++) {
			scDevPlate plate = this.getPlate(i);
			if (plate == null) {
				continue;
			}

			try {
				Double plate_top = this.getPlateWellTopZ(i);
				ret = Math.min(ret,  plate_top);
			} catch (BaseException ex) {
			}
		}
		return ret;
	}

	abstract protected double getPlateWellX(int plate, int col)
			throws DeviceException;

	abstract protected double getPlateWellY(int plate, int row)
			throws DeviceException;

	protected boolean isOnPosition(double z) throws BaseException {
		return this.isOnPosition(z, ReadMode.DEVICE);
	}

	protected boolean isOnPosition(double z, ReadMode mode)
			throws BaseException {
		double curZ = mMotorZ.getPosition(mode);
		// Only Z is compared here; the two-argument overload handles X and Y.
		double tolerance = (Double) this.getConfigEntry(CFG_TOLERANCE);
		return Math.abs(curZ - z) < tolerance;
	}

	protected boolean isXOnPosition(double x) throws BaseException {
		return isXOnPosition(x, ReadMode.DEVICE);
	}

	protected boolean isXOnPosition(double x, ReadMode mode)
			throws BaseException {
		double curX = mMotorX.getPosition(mode);
		double tolerance = (Double) this.getConfigEntry(CFG_TOLERANCE);
		return Math.abs(curX - x) < tolerance;
	}

	protected boolean isYOnPosition(double y) throws BaseException {
		return isYOnPosition(y, ReadMode.DEVICE);
	}

	protected boolean isYOnPosition(double y, ReadMode mode)
			throws BaseException {
		double curY = mMotorY.getPosition(mode);
		double tolerance = (Double) this.getConfigEntry(CFG_TOLERANCE);
		return Math.abs(curY - y) < tolerance;
	}

	protected boolean isOnPosition(double x, double y) throws BaseException {
		return this.isOnPosition(x, y, ReadMode.DEVICE);
	}

	protected boolean isOnPosition(double x, double y, ReadMode mode)
			throws BaseException {
		double curX = mMotorX.getPosition(mode);
		double curY = mMotorY.getPosition(mode);
		double tolerance = (Double) this.getConfigEntry(CFG_TOLERANCE);
		// Both axes must lie strictly inside the tolerance. With tolerance 0.5, errors of 0.3 and
		// 0.49 pass, while 0.5 fails.
		return Math.abs(curX - x) < tolerance
				&& Math.abs(curY - y) < tolerance;
	}

	protected boolean isOnPosition(double x, double y, double z)
			throws BaseException {
		return isOnPosition(x, y, z, ReadMode.DEVICE);
	}

	protected boolean isOnPosition(double x, double y, double z,
			ReadMode mode) throws BaseException {
		// Z is read and checked first; X and Y are read only when Z matches.
		if (!isOnPosition(z, mode)) {
			return false;
		}

		return this.isOnPosition(x, y, mode);
	}

	protected double getDistance(double x, double y, double z)
			throws BaseException {
		return getDistance(x, y, z, ReadMode.DEVICE);
	}

	protected double getDistance(double x, double y, double z, ReadMode mode)
			throws BaseException {
		double curX = mMotorX.getPosition(mode);
		double curY = mMotorY.getPosition(mode);
		double curZ = mMotorZ.getPosition(mode);
		// Euclidean distance built from two hypot calls. Example: differences of 3, 4 and 12 give
		// hypot(3,4)=5, then hypot(5,12)=13.
		return Math.hypot(Math.hypot(Math.abs(curX - x), Math.abs(curY - y)),
				Math.abs(curZ - z));
	}

	protected void assertMovedToPosition(double z) throws BaseException {
		if (!this.isOnPosition(z)) {
			throw new DeviceException("Motor Z didn't reach destination");
		}
	}

	protected void assertMovedToPosition(double x, double y)
			throws BaseException {
		if (!this.isOnPosition(x, y)) {
			throw new DeviceException(
					"Motors X and Y didn't reach destination");
		}
	}

	protected void assertMovedXToPosition(double x) throws BaseException {
		if (!this.isXOnPosition(x)) {
			throw new DeviceException("Motor X didn't reach destination");
		}
	}

	protected void assertMovedYToPosition(double y) throws BaseException {
		if (!this.isYOnPosition(y)) {
			throw new DeviceException("Motor Y didn't reach destination");
		}
	}

	protected void assertMovedToPosition(double x, double y, double z)
			throws BaseException {
		// Z is asserted before X/Y, so a Z failure is reported even when X/Y are also off.
		this.assertMovedToPosition(z);
		this.assertMovedToPosition(x, y);
	}

	protected boolean isOnWell(int plate, int row, int col)
			throws BaseException {
		return isOnWell(plate, row, col, ReadMode.DEVICE);
	}

	protected boolean isOnWell(int plate, int row, int col, ReadMode mode)
			throws BaseException {
		// Only X and Y are compared; Z may be anywhere.
		this.assertPlateLoaded(plate);
		double x = getPlateWellX(plate, col);
		double y = getPlateWellY(plate, row);
		return isOnPosition(x, y, mode);
	}

	protected boolean isInWell(int plate, int row, int col)
			throws BaseException {
		return isInWell(plate, row, col, ReadMode.DEVICE);
	}

	protected boolean isInWell(int plate, int row, int col, ReadMode mode)
			throws BaseException {
		this.assertPlateLoaded(plate);
		double curZ = mMotorZ.getPosition(mode);
		// Same threshold as isOverPlateWells(int). A Z value at or past it counts as inside the
		// well once X/Y also match.
		double limit = this.getPlateOffsetZ()
				- this.getPlate(plate).getWellTop()
				- this.getSafetyMarginTopZ() / 2.0;
		if (curZ < limit) {
			return false;
		}
		return this.isOnWell(plate, row, col, mode);
	}

	protected boolean isOverWell(int plate, int row, int col)
			throws BaseException {
		return this.isOverWell(plate, row, col, ReadMode.DEVICE);
	}

	protected boolean isOverWell(int plate, int row, int col,
			ReadMode mode) throws BaseException {
		this.assertPlateLoaded(plate);
		// isInWell runs after isOnWell and reads the motors again; true means aligned on the well
		// but still short of the threshold.
		return this.isOnWell(plate, row, col, mode)
				&& !this.isInWell(plate, row, col, mode);
	}

	abstract public void moveLoadPosition() throws BaseException;

	abstract public void moveDefaultPosition() throws BaseException;

	/**
	 * The no-argument forms read the motors live, while getCurrentPosition uses the CACHED mode.
	 */
	public boolean isDefaultPosition() throws BaseException {
		return isDefaultPosition(ReadMode.DEVICE);
	}

	abstract public boolean isDefaultPosition(ReadMode mode)
			throws BaseException;

	public boolean isLoadPosition() throws BaseException {
		return isLoadPosition(ReadMode.DEVICE);
	}

	abstract public boolean isLoadPosition(ReadMode mode)
			throws BaseException;

	abstract public void moveWell(int plate, int row, int col, WellPosition position)
			throws BaseException;

	/**
	 * Calls whichever overload the subclass supplies; the single-plate table narrows it to
	 * position 0.
	 */
	protected void assertMovedOverWells() throws BaseException {
		if (!isOverPlateWells()) {
			throw new DeviceException(
					"Motor Z didn't reach destination over plate");
		}
	}

	protected void assertMovedToWell(int plate, int row, int col)
			throws BaseException {
		if (!isOnWell(plate, row, col)) {
			throw new DeviceException(
					"Motors X and Y didn't reach destination on well");
		}
	}

	protected void assertInDefaultPosition() throws BaseException {
		if (!isDefaultPosition()) {
			throw new DeviceException("Plate table is not in position");
		}
	}

	public double getClearZPosition() {
		// The base clear height is the Z motor's lower travel limit, consistent with smaller Z
		// being higher in the tests above; the single-plate table overrides it with its default Z.
		return this.mMotorZ.getMinPosition();
	}

	public String getCurrentPosition() {
		try {

			// Checks run in a fixed order on cached readings: load first, then default, then
			// wells. On the single-plate table, load and default are the same spot, so this branch
			// reports PLATE_LOADING_POSITION there. Any exception maps to UNKNOWN_POSITION.
			if (this.isLoadPosition(ReadMode.CACHED)) {
				return PLATE_LOADING_POSITION;
			}
			if (this.isDefaultPosition(ReadMode.CACHED)) {
				return PARKED_POSITION;
			}
			Well well = this.getCurrentWell(ReadMode.CACHED);
			if (well == null) {
				return UNKNOWN_POSITION;
			}

			return "Well " + well.toString();
		} catch (Exception ex) {
			return UNKNOWN_POSITION;
		}
	}

	/**
	 * Well address with 0-based plate, row and column; -1 marks a part that is left out of the
	 * label.
	 */
	public static class Well {

		public int plate, row, column;

		Well(int plate, int row, int column) {
			this.plate = plate;
			this.row = row;
			this.column = column;
		}

		Well(int row, int column) {
			this(-1, row, column);
		}

		Well(int column) {
			this(-1, -1, column);
		}

		public boolean equals(Object o) {
			// Equal only when all three indices match, so a well with plate -1 differs from the
			// same row and column with plate 0.
			return o != null && o instanceof Well
					&& ((Well) o).row == row && ((Well) o).column == column
					&& ((Well) o).plate == plate;
		}

		public String toString() {
			try {
				// The label depends on which parts are set. Column only gives column+1. Row and
				// column give the letter form of row+1, a dash and column+1. A plate adds the
				// Roman form of plate+1 in front. Example: row -1 and column 4 give "5". A
				// conversion failure falls back to Object.toString.
				if (plate < 0) {
					if (row < 0) {
						return String.valueOf(column + 1);
					} else {
						return DataTools.convertIndexToLetter(row + 1) + "-"
								+ String.valueOf(column + 1);
					}
				} else {
					return DataTools.convertArabicToRoman(plate + 1) + "-"
							+ DataTools.convertIndexToLetter(row + 1) + "-"
							+ String.valueOf(column + 1);
				}
			} catch (Exception ex) {
				return super.toString();
			}
		}
	}

	public Well getCurrentWell() throws BaseException {
		return getCurrentWell(ReadMode.DEVICE);
	}

	public Well getCurrentWell(ReadMode mode) throws BaseException {
		// Walks positions, rows and columns in order and returns the first well whose Z threshold
		// and X/Y both match. Empty positions have 0 rows, so they are passed over without hitting
		// the loaded assertion. Returns null when nothing matches.
		for (int plate = 0; plate < getPlates(); plate++) {
			for (int row = 0; row < getRows(plate); row++) {
				for (int column = 0; column < getColumns(plate); column++) {
					if (isInWell(plate, row, column, mode)) {
						return getWell(plate, row, column);
					}
				}
			}
		}
		return null;
	}

	public Well getWell(int plate, int row, int column)
			throws BaseException {
		Well well = null;
		// The label drops parts that cannot vary. A single-position table leaves out the plate,
		// and if that plate has at most one row (or none is loaded) the row goes too. Example: on
		// the single-plate table with 8 rows, (0, 2, 5) becomes Well(-1, 2, 5).
		if (this.getPlates() <= 1) {
			if (this.getRows(0) <= 1) {
				well = new Well(-1, -1, column);
			} else {
				well = new Well(-1, row, column);
			}
		} else {
			well = new Well(plate, row, column);
		}
		return well;
	}

	public double getLiquidVolumeEstimate(int plate, int row, int col,
			double z) throws BaseException {
		this.assertPlateLoaded(plate);
		// Converts absolute Z to a plate-relative depth before asking the plate. Example: offset
		// 100 and z 70 pass a depth of 30.
		return this.getPlate(plate).getLiquidVolumeEstimate(row, col,
				this.getPlateOffsetZ() - z);
	}

	/*
	 * changes current destination for a well move if the position of this
	 * target z belongs to an earlier well position in the well movement target
	 * list
	 */
	public double changeTargetZ(int plate, int row, int col, double initial_z,
			double loaded_volume) throws BaseException {
		// Acts only while Z is moving; otherwise it returns NaN and nothing changes.
		this.assertPlateLoaded(plate);

		double target_z = Double.NaN;
		if (mMotorZ.isMoving()) {
			Double destination = mMotorZ.getDestination();
			// The plate works in depths. initial_z is turned into a depth, the returned target
			// depth is turned back into absolute Z, and then the detector offset is added.
			// Example: offset 100 and a target depth of 30 give 70 + 2 = 72.
			target_z = this.getPlateOffsetZ()
					- this.getPlate(plate).getTargetZ(row, col,
							this.getPlateOffsetZ() - initial_z, loaded_volume);
			target_z += SAMPLE_WELL_DETECTOR_OFFSET; // move the detector
			// above the sensor's
			// catch signal point
			if (target_z < destination) {
				// Only a target short of the current destination replaces it. With destination 80,
				// a target of 72 shortens the move, while 85 would leave it alone.
				mMotorZ.changeDestination(target_z);
			}
		}
		return target_z;
	}

	/**
	 * Single-plate table. The plate sits at position 0, and three service wells share one Y
	 * coordinate at separate X coordinates, with their own top and bottom Z.
	 */
	public static class scDevPlateTable2d extends scDevPlateTable {
		// configuration
		public final static String CFG_SERVICE_WELL_BOTTOM_Z = "Service Well Z Bottom";
		public final static String CFG_SERVICE_WELL_TOP_Z = "Service Well Z Top";
		public final static String CFG_SERVICE_WELL_Y = "Service Well Y";
		public final static String CFG_SERVICE_WELL_WASH_X = "Service Well Wash X";
		public final static String CFG_SERVICE_WELL_RINSE_X = "Service Well Rinse X";
		public final static String CFG_SERVICE_WELL_DRY_X = "Service Well Dry X";
		public final static String CFG_DEFAULT_Z = "Default Position Z Top";

		public final static String WASH_POSITION = "Wash";
		public final static String RINSE_POSITION = "Rinse";
		public final static String DRY_POSITION = "Dry";

		public scDevPlateTable2d(String name, Motor motorX, Motor motorY,
				Motor motorZ, scDevPlate[] plates) {
			super(name, motorX, motorY, motorZ, plates);
		}

		/**
		 * super.resetConfig runs first; its -1 plate ID under the shared CFG_PLATE_ID key is then
		 * replaced by 1, so plate 1 is assigned by default.
		 */
		public void resetConfig() {
			super.resetConfig();
			setConfigEntry(CFG_SERVICE_WELL_BOTTOM_Z, 0.0);
			setConfigEntry(CFG_SERVICE_WELL_TOP_Z, 0.0);
			setConfigEntry(CFG_SERVICE_WELL_Y, 0.0);
			setConfigEntry(CFG_SERVICE_WELL_WASH_X, 0.0);
			setConfigEntry(CFG_SERVICE_WELL_RINSE_X, 0.0);
			setConfigEntry(CFG_SERVICE_WELL_DRY_X, 0.0);
			setConfigEntry(CFG_DEFAULT_Z, 0.0);
			setConfigEntry(getPlateIDConfigEntry(0), 1);
		}

		/**
		 * One position, which also sizes mCurrentPlates in the base constructor.
		 */
		public int getPlates() {
			return 1;
		}

		protected String getPlateIDConfigEntry(int plate) {
			// The index is ignored because there is only one position, so the key carries no
			// number suffix.
			return CFG_PLATE_ID;
		}

		public double getServiceWellBottomZ() {
			return (Double) getConfigEntry(CFG_SERVICE_WELL_BOTTOM_Z);
		}

		public double getServiceWellTopZ() {
			return (Double) getConfigEntry(CFG_SERVICE_WELL_TOP_Z);
		}

		public double getServiceWellY() {
			return (Double) getConfigEntry(CFG_SERVICE_WELL_Y);
		}

		public double getServiceWellWashX() {
			return (Double) getConfigEntry(CFG_SERVICE_WELL_WASH_X);
		}

		public double getServiceWellRinseX() {
			return (Double) getConfigEntry(CFG_SERVICE_WELL_RINSE_X);
		}

		public double getServiceWellDryX() {
			return (Double) getConfigEntry(CFG_SERVICE_WELL_DRY_X);
		}

		public double getDefaultZ() {
			return (Double) getConfigEntry(CFG_DEFAULT_Z);
		}

		public double getClearZPosition() {
			return this.getDefaultZ();
		}

		scDevPlate getPlate() {
			return this.getPlate(0);
		}

		int getPlateID() {
			return this.getPlateID(0);
		}

		/*
		 * parking position
		 */
		public void moveLoadPosition() throws BaseException {
			// Loading and parking share the same spot on this table.
			moveDefaultPosition();
		}

		public void moveDefaultPosition() throws BaseException {

			// Park sequence: lift Z to the service wells' top minus the top margin and assert
			// clearance, move X/Y to the wash well and assert, then set Z to the default height.
			// The final Z move is not checked.
			double destX = this.getServiceWellWashX();
			double destY = this.getServiceWellY();
			double destZ = this.getServiceWellTopZ() - this.getSafetyMarginTopZ();

			mMotorZ.move(destZ, true);
			assertMovedOverServiceWells();

			Motor.simultaneousMove(new Motor[] { mMotorX, mMotorY }, new double[] {
					destX, destY }, true);
			assertMovedToWell(ServiceWell.WASH);

			mMotorZ.move(this.getDefaultZ(), true);
		}

		/**
		 * Default means the wash well X/Y at the default Z height, checked on all three axes.
		 */
		public boolean isDefaultPosition(ReadMode mode) throws BaseException {

			return this.isOnPosition(this.getServiceWellWashX(),
					this.getServiceWellY(), this.getDefaultZ(), mode);
		}

		public boolean isLoadPosition(ReadMode mode) throws BaseException {
			return this.isDefaultPosition(mode);
		}

		/*
		 * top: plate top, middle: plate top +2, bottom: plate bottom
		 */
		public void moveWell(int plate, int row, int col, WellPosition position)
				throws BaseException {
			// Only position 0 exists; any other index fails before a motor moves.
			if (plate != 0) {
				throw new BaseException(
						"The 2d plate table device supports one single plate");
			}

			// All targets are computed before any motion starts.
			double destX = this.getPlateWellX(plate, col);
			double destY = this.getPlateWellY(plate, row);
			double destZ = 0;

			switch (position) {
				case TOP:
					destZ = this.getPlateWellTopZ(0) - this.getSafetyMarginTopZ();
					break;
				case MIDDLE:
					destZ = this.getPlateWellTopZ(0) + SAMPLE_WELL_DETECTOR_OFFSET;
					break;
				case BOTTOM:
					destZ = this.getPlateWellBottomZ(0, col)
							- this.getSafetyMarginBottomZ();
					break;
			}

			// When already aligned on the target well, Z is not lifted first. Otherwise Z is
			// raised to clear whichever area the head is over, judged from X: the plate side uses
			// the plate top, the service side uses the service wells' top.
			if (!isOnWell(0, row, col)) {
				if (isOnPlate()) {
					mMotorZ.move(this.getPlateWellTopZ(0)
							- this.getSafetyMarginTopZ(), true);
					assertMovedOverWells();
				} else {
					mMotorZ.move(this.getServiceWellTopZ()
							- this.getSafetyMarginTopZ(), true);
					assertMovedOverServiceWells();

				}
			}

			Motor.simultaneousMove(new Motor[] { mMotorX, mMotorY }, new double[] {
					destX, destY }, true);
			assertMovedToWell(0, row, col);

			mMotorZ.move(destZ, true);
		}

		public double getPlateWellX(int plate, int col) throws DeviceException {
			// On this table the well centre is subtracted from the offset, the opposite sign from
			// the three-plate table.
			return this.getPlateOffsetX() - this.getPlate().getWellCenterX(col);
		}

		public double getPlateWellY(int plate, int row) throws DeviceException {
			return this.getPlateOffsetY() - this.getPlate().getWellCenterY(row);
		}

		/*
		 * is table over the plate, rather than over service wells
		 */
		protected boolean isOnPlate() throws BaseException {
			double curX = mMotorX.getPosition(ReadMode.DEVICE);
			double tolerance = (Double) this.getConfigEntry(CFG_TOLERANCE);
			// The plate side is X at or below the plate X offset plus the tolerance; anything
			// larger is treated as over the service wells.
			return curX <= this.getPlateOffsetX() + tolerance;
		}

		/*
		 * current z is above all well plates
		 */
		protected boolean isOverPlateWells() throws BaseException {
			// Restricts the check to position 0, so clearing Z over the plate depends only on that
			// plate.
			return super.isOverPlateWells(0);
		}

		public String getCurrentPosition() {
			String ret = super.getCurrentPosition();
			// Only when the base labels cannot place the head are the cached readings tested
			// against the service wells, in wash, rinse, dry order.
			if (ret.equals(UNKNOWN_POSITION)) {

				try {
					if (this.isInWell(ServiceWell.WASH, ReadMode.CACHED)) {
						return WASH_POSITION;
					} else if (this.isInWell(ServiceWell.RINSE,
							ReadMode.CACHED)) {
						return RINSE_POSITION;
					} else if (this
							.isInWell(ServiceWell.DRY, ReadMode.CACHED)) {
						return DRY_POSITION;
					} else {
						return ret;
					}
				} catch (Exception ex) {
					return ret;
				}
			}
			return ret;
		}

		public static enum ServiceWell {
			WASH, RINSE, DRY;
		}

		/*
		 * top: wells top, middle: wells top +1, bottom: wells bottom
		 */
		public void moveWell(ServiceWell well, WellPosition position)
				throws BaseException {

			double destX = 0.0;
			double destY = this.getServiceWellY();
			double destZ = 0.0;

			switch (well) {
				case WASH:
					destX = this.getServiceWellWashX();
					break;
				case RINSE:
					destX = this.getServiceWellRinseX();
					break;
				case DRY:
					destX = this.getServiceWellDryX();
					break;
			}

			// MIDDLE goes 1.0 past the service well top here, rather than the detector offset used
			// for plate wells.
			switch (position) {
				case TOP:
					destZ = this.getServiceWellTopZ() - this.getSafetyMarginTopZ();
					break;
				case MIDDLE:
					destZ = this.getServiceWellTopZ() + 1.0;
					break;
				case BOTTOM:
					destZ = this.getServiceWellBottomZ()
							- this.getSafetyMarginBottomZ();
					break;
			}

			// Lifts Z to the service clearance only when not aligned on the target well; the plate
			// side is not considered here.
			if (!isOnWell(well)) {
				mMotorZ.move(this.getServiceWellTopZ()
						- this.getSafetyMarginTopZ(), true);
				assertMovedOverServiceWells();
			}

			Motor.simultaneousMove(new Motor[] { mMotorX, mMotorY }, new double[] {
					destX, destY }, true);
			assertMovedToWell(well);

			mMotorZ.move(destZ, true);
		}

		public boolean isOnWell(ServiceWell well) throws BaseException {
			return this.isOnWell(well, ReadMode.DEVICE);
		}

		public boolean isOnWell(ServiceWell well, ReadMode mode)
				throws BaseException {

			double wellX = 0.0;
			// All service wells share one Y, so only X selects the well.
			double wellY = this.getServiceWellY();

			switch (well) {
				case WASH:
					wellX = this.getServiceWellWashX();
					break;
				case RINSE:
					wellX = this.getServiceWellRinseX();
					break;
				case DRY:
					wellX = this.getServiceWellDryX();
					break;
			}

			return isOnPosition(wellX, wellY, mode);
		}

		public boolean isInWell(ServiceWell well) throws BaseException {
			return isInWell(well, ReadMode.DEVICE);
		}

		public boolean isInWell(ServiceWell well, ReadMode mode)
				throws BaseException {
			double curZ = mMotorZ.getPosition(mode);
			// The threshold is half the top margin above the configured service top. Example: top
			// 30 and margin 4 give 28, so Z 29 counts as in the well when X/Y match.
			double limit = (Double) this.getConfigEntry(CFG_SERVICE_WELL_TOP_Z)
					- this.getSafetyMarginTopZ() / 2.0;
			if (curZ < limit) {
				return false;
			}

			return this.isOnWell(well, mode);
		}

		public boolean isOverWell(ServiceWell well) throws BaseException {
			return this.isOverWell(well, ReadMode.DEVICE);
		}

		public boolean isOverWell(ServiceWell well, ReadMode mode)
				throws BaseException {
			return this.isOnWell(well, mode) && !this.isInWell(well, mode);
		}

		public boolean isOverServiceWells() throws BaseException {
			return this.isOverServiceWells(ReadMode.DEVICE);
		}

		/*
		 * current z is above service wells
		 */
		public boolean isOverServiceWells(ReadMode mode)
				throws BaseException {
			double curZ = mMotorZ.getPosition(mode);
			// Same threshold as isInWell(ServiceWell), applied regardless of X/Y.
			double limit = (Double) this.getConfigEntry(CFG_SERVICE_WELL_TOP_Z)
					- this.getSafetyMarginTopZ() / 2.0;
			return curZ < limit;
		}

		protected void assertMovedOverServiceWells() throws BaseException {
			if (!isOverServiceWells()) {
				throw new DeviceException(
						"Motor Z didn't reach destination over service wells");
			}
		}

		protected void assertMovedToWell(ServiceWell well)
				throws BaseException {
			// Checks X and Y only, using live motor readings.
			if (!isOnWell(well)) {
				throw new BaseException(
						"Motors X and Y didn't reach destination on service well");
			}
		}

	}

	/**
	 * Three-position table. Plates are laid along Y, spaced by the plate Y distance. A load
	 * position is reached past the plate support, and the plate offsets can be calibrated against
	 * two needle reference sensors.
	 */
	public static class scDevPlateTable3d extends scDevPlateTable {
		// configuration
		public final static String CFG_PLATE_Y_DISTANCE = "Plate Y Distance";
		public final static String CFG_DEFAULT_X = "Default Position X";
		public final static String CFG_DEFAULT_Y = "Default Position Y";
		public final static String CFG_DEFAULT_Z = "Default Position Z";
		public final static String CFG_PLATE_LOAD_X = "Plate Load X";
		public final static String CFG_PLATE_LOAD_Y = "Plate Load Y";
		public final static String CFG_PLATE_LOAD_Z = "Plate Load Z";
		public final static String CFG_PLATE_SUPPORT_X = "Plate Support X";
		public final static String CFG_PLATE_SUPPORT_Y = "Plate Support Y";
		public final static String CFG_PLATE_SUPPORT_Z = "Plate Support Z";
		public final static String CFG_PLATE_SUPPORT_CLEAR_Z = "Support Clear Z";
		public final static String CFG_PLATE_COVER_FREE_Z = "Plate Cover Free Z";
		public final static String CFG_NEEDLE_FREE_X = "Needle Free X";
		public final static String CFG_OVERLAP_SCAN_Z = "Overlap Scan Z";
		public final static String CFG_OVERLAP_SENSOR_Y_OFFSET = "Overlap Sensor Off Y";
		public final static String CFG_CODEBAR_SCAN_X = "Codebar Scan X";
		public final static String CFG_CODEBAR_SCAN_START_Y = "Codebar Scan Start Y";
		public final static String CFG_SUPPORT_SCAN_Z = "Support Scan Z";
		public final static String CFG_PLATE_SCAN_Z = "Plate Scan Z";
		public final static String CFG_REF_X_DISTANCE = "Reference X Distance";
		public final static String CFG_REF_Y_DISTANCE = "Reference Y Distance";
		public final static String CFG_REF_Z_DISTANCE = "Reference Z Distance";
		public final static String CFG_REF_X_PERF_NEEDLE_POSITION = "Ref Perfect Needle X";
		public final static String CFG_REF_Y_PERF_NEEDLE_POSITION = "Ref Perfect Needle Y";
		public final static String CFG_REF_Z_PERF_NEEDLE_POSITION = "Ref Perfect Needle Z";

		/**
		 * Step for the needle scans; each pass walks from one end of its ±3 window toward the
		 * other, about 60 steps at most.
		 */
		final static double NEEDLE_REF_SCAN_STEP = 0.1; // Vectrabot units, mm
		
		// inner range represents the distance between one needle sensor finger and the center point of the other sensor finger
		final static double NEEDLE_REF_SCAN_X_RANGE = 3; // Vectrabot units, mm
		final static double NEEDLE_REF_SCAN_Y_RANGE = 3; // Vectrabot units, mm
		final static double NEEDLE_REF_SCAN_Z_RANGE = 3; // Vectrabot units, mm
		
		/**
		 * Multiplier on the default Z speed for approaches near the reference; 0.35 gives 35%
		 * speed.
		 */
		private final static double Z_SLOW_SPEED_FACTOR = 0.35; // factor applied to default Z speed 
		/**
		 * Half-width of the Z window that checkNeedle tests around the expected reference Z.
		 */
		private final static double NEEDLE_CHECK_TOLERANCE = 0.5;
		
		public scDevPlateTable3d(String name, Motor motorX, Motor motorY,
				Motor motorZ, scDevPlate[] plates) {
			super(name, motorX, motorY, motorZ, plates);
		}

		public double getDefaultX() {
			return (Double) getConfigEntry(CFG_DEFAULT_X);
		}

		public double getDefaultY() {
			return (Double) getConfigEntry(CFG_DEFAULT_Y);
		}

		public double getDefaultZ() {
			return (Double) getConfigEntry(CFG_DEFAULT_Z);
		}

		public double getPlateLoadX() {
			return (Double) getConfigEntry(CFG_PLATE_LOAD_X);
		}

		public double getPlateLoadY() {
			return (Double) getConfigEntry(CFG_PLATE_LOAD_Y);
		}

		public double getPlateLoadZ() {
			return (Double) getConfigEntry(CFG_PLATE_LOAD_Z);
		}

		public double getPlateSupportX() {
			return (Double) getConfigEntry(CFG_PLATE_SUPPORT_X);
		}

		public double getPlateSupportY() {
			return (Double) getConfigEntry(CFG_PLATE_SUPPORT_Y);
		}

		public double getPlateSupportZ() {
			return (Double) getConfigEntry(CFG_PLATE_SUPPORT_Z);
		}

		public double getPlateSupportClearZ() {
			return (Double) getConfigEntry(CFG_PLATE_SUPPORT_CLEAR_Z);
		}

		public double getPlateCoverFreeZ() {
			return (Double) getConfigEntry(CFG_PLATE_COVER_FREE_Z);
		}

		public double getNeedleFreeX() {
			return (Double) getConfigEntry(CFG_NEEDLE_FREE_X);
		}

		public double getOverlapScanZ() {
			return (Double) getConfigEntry(CFG_OVERLAP_SCAN_Z);
		}

		public double getOverlapSensorOffsetY() {
			return (Double) getConfigEntry(CFG_OVERLAP_SENSOR_Y_OFFSET);
		}

		public double getCodebarScanX() {
			return (Double) getConfigEntry(CFG_CODEBAR_SCAN_X);
		}

		public double getCodebarScanStartY() {
			return (Double) getConfigEntry(CFG_CODEBAR_SCAN_START_Y);
		}

		public double getSupportScanZ() {
			return (Double) getConfigEntry(CFG_SUPPORT_SCAN_Z);
		}

		public double getPlateScanZ() {
			return (Double) getConfigEntry(CFG_PLATE_SCAN_Z);
		}


		public double getPlateYDistance() {
			return (Double) getConfigEntry(CFG_PLATE_Y_DISTANCE);
		}

		public double getReferenceXDistance() {
			return (Double) getConfigEntry(CFG_REF_X_DISTANCE);
		}

		public double getReferenceYDistance() {
			return (Double) getConfigEntry(CFG_REF_Y_DISTANCE);
		}

		public double getReferenceZDistance() {
			return (Double) getConfigEntry(CFG_REF_Z_DISTANCE);
		}
		
		public double getPerfectNeedleReferenceXPosition() {
			return (Double) getConfigEntry(CFG_REF_X_PERF_NEEDLE_POSITION);
		}

		public double getPerfectNeedleReferenceYPosition() {
			return (Double) getConfigEntry(CFG_REF_Y_PERF_NEEDLE_POSITION);
		}

		public double getPerfectNeedleReferenceZPosition() {
			return (Double) getConfigEntry(CFG_REF_Z_PERF_NEEDLE_POSITION);
		}

		public void resetConfig() {
			super.resetConfig();
			// Default geometry values; scanNeedle later overwrites the three plate offsets in
			// place.
			setConfigEntry(CFG_PLATE_Y_DISTANCE, 92.0);
			setConfigEntry(CFG_DEFAULT_X, 0.0);
			setConfigEntry(CFG_DEFAULT_Y, 0.0);
			setConfigEntry(CFG_DEFAULT_Z, 0.0);
			setConfigEntry(CFG_PLATE_LOAD_X, 0.0);
			setConfigEntry(CFG_PLATE_LOAD_Y, 0.0);
			setConfigEntry(CFG_PLATE_LOAD_Z, 0.0);
			setConfigEntry(CFG_PLATE_SUPPORT_X, 138.0);
			setConfigEntry(CFG_PLATE_SUPPORT_Y, 0.0);
			setConfigEntry(CFG_PLATE_SUPPORT_Z, 0.0);
			setConfigEntry(CFG_PLATE_SUPPORT_CLEAR_Z, 3.5);
			setConfigEntry(CFG_PLATE_COVER_FREE_Z, 0.0);
			setConfigEntry(CFG_NEEDLE_FREE_X, 20.0);
			setConfigEntry(CFG_OVERLAP_SCAN_Z, 0.0);
			setConfigEntry(CFG_OVERLAP_SENSOR_Y_OFFSET, 0.0); // mm, plus sign
			setConfigEntry(CFG_CODEBAR_SCAN_X, 0.0);
			setConfigEntry(CFG_CODEBAR_SCAN_START_Y, 0.0); // first scan position
			setConfigEntry(CFG_SUPPORT_SCAN_Z, 0.0); // when scanning with no plate
			setConfigEntry(CFG_PLATE_SCAN_Z, 0.0); // when scanning with plate attached
			setConfigEntry(CFG_REF_X_DISTANCE, -59.7);
			setConfigEntry(CFG_REF_Y_DISTANCE, 14.4);
			setConfigEntry(CFG_REF_Z_DISTANCE, -15.1);
			setConfigEntry(CFG_REF_X_PERF_NEEDLE_POSITION, 93.9);
			setConfigEntry(CFG_REF_Y_PERF_NEEDLE_POSITION, 8.4);
			setConfigEntry(CFG_REF_Z_PERF_NEEDLE_POSITION, 29.1);
		}

		public int getPlates() {
			// Fixed at three, which sizes mCurrentPlates and the codebar result array.
			return 3;
		}

		public void moveLoadPosition() throws BaseException {
			// Returns without touching the motors when already within 1.0 of the load point.
			if (isLoadPosition()) {
				return;
			}

			double destX = this.getPlateLoadX();
			double destY = this.getPlateLoadY();
			double destZ = this.getPlateLoadZ();

			// Sequence: clear Z over the wells, ensure Y is behind the support, travel X/Y to load
			// X at support Y, lower to support Z plus the clearance, slide Y to load Y, then lower
			// to load Z. clearZ reverses the Y slide and the lift when leaving.
			clearZ();
			clearY();

			double intermY = this.getPlateSupportY();
			Motor.simultaneousMove(new Motor[] { mMotorX, mMotorY }, new double[] {
					destX, intermY }, true);
			assertMovedToPosition(destX, intermY);

			double intermZ = this.getPlateSupportZ()
					+ this.getPlateSupportClearZ();
			mMotorZ.move(intermZ, true);
			assertMovedToPosition(intermZ);

			mMotorY.move(destY, true);
			assertMovedYToPosition(destY);

			mMotorZ.move(destZ, true);
			assertMovedToPosition(destZ);
		}

		public void moveDefaultPosition() throws BaseException {
			// Skips all motion when already within tolerance of the default point.
			if (isDefaultPosition()) {
				return;
			}

			double destX = this.getDefaultX();
			double destY = this.getDefaultY();
			double destZ = this.getDefaultZ();

			clearZ();

			Motor.simultaneousMove(new Motor[] { mMotorX, mMotorY }, new double[] {
					destX, destY }, true);
			assertMovedToPosition(destX, destY);

			mMotorZ.move(destZ, true);
			assertMovedToPosition(destZ);
		}

		/*
		 * ensures that z is above all wells, and lifts over support supports if
		 * table is in its load position
		 */
		void clearZ() throws BaseException {
			// The clear height is the highest loaded well top minus the top margin. Nothing
			// happens when the Z value is already at or below it.
			double z_clear_pos = this.getPlateWellsTopZ()
					- this.getSafetyMarginTopZ();
			if (mMotorZ.getPosition(ReadMode.DEVICE) > z_clear_pos) {

				// check for plate load position
				double x = mMotorX.getPosition(ReadMode.DEVICE);
				double y = mMotorY.getPosition(ReadMode.DEVICE);
				double z = mMotorZ.getPosition(ReadMode.DEVICE);
				double limY = this.getPlateLoadY();
				double limZ = this.getPlateSupportZ()
						+ this.getPlateSupportClearZ();

				// X past the support and Y in front of it is treated as the load area. There, Z is
				// first set to support Z plus the clearance if its value is smaller, and then Y is
				// moved back to the support before the final lift.
				if (x > this.getPlateSupportX()) {
					limY = this.getPlateSupportY();
					if (y < limY) {
						// plate table is in load position
						if (z < limZ) {
							mMotorZ.move(limZ, true);
							assertMovedToPosition(limZ);
						}
						mMotorY.move(limY, true);
						assertMovedYToPosition(limY);
					}
				}

				// The final lift is verified with assertMovedOverWells, which uses the half-margin
				// threshold rather than z_clear_pos itself.
				mMotorZ.move(z_clear_pos, true);
				assertMovedOverWells();

			}
		}

		/*
		 * ensures that y is behind the plate support position
		 */
		void clearY() throws BaseException {
			// Uses the cached Y reading, so it relies on the last known position.
			double y = mMotorY.getPosition(ReadMode.CACHED);
			double limY = this.getPlateSupportY();
			if (y < limY) {
				mMotorY.move(limY, true);
				assertMovedYToPosition(limY);
			}
		}

		public boolean isDefaultPosition(ReadMode mode)
				throws BaseException {

			return this.isOnPosition(this.getDefaultX(), this.getDefaultY(),
					this.getDefaultZ(), mode);
		}

		public boolean isLoadPosition(ReadMode mode)
				throws BaseException {
			double distance = this
					.getDistance(this.getPlateLoadX(), this.getPlateLoadY(),
							this.getPlateLoadZ(), mode);
			// The load position uses a fixed 1.0 radius on the 3D distance instead of the per-axis
			// tolerance.
			return distance <= 1.0;
		}

		/*
		 * top: plate top, middle: plate top +2, bottom: plate bottom
		 */
		public void moveWell(int plate, int row, int col, WellPosition position)
				throws BaseException {
			this.assertPlateLoaded(plate);

			double destX = this.getPlateWellX(plate, col);
			double destY = this.getPlateWellY(plate, row);
			double destZ = 0;
			switch (position) {
				case TOP:
					destZ = this.getPlateWellTopZ(plate)
							- this.getSafetyMarginTopZ();
					break;
				case MIDDLE:
					destZ = this.getPlateWellTopZ(plate)
							+ SAMPLE_WELL_DETECTOR_OFFSET;
					break;
				case BOTTOM:
					destZ = this.getPlateWellBottomZ(plate, col)
							- this.getSafetyMarginBottomZ();
					break;
			}

			// Z is cleared only when X/Y are not already on the target well, so vertical moves
			// within one well skip the lift.
			if (!isOnWell(plate, row, col)) {
				clearZ();
			}

			Motor.simultaneousMove(new Motor[] { mMotorX, mMotorY }, new double[] {
					destX, destY }, true);
			assertMovedToWell(plate, row, col);

			mMotorZ.move(destZ, true);
		}

		protected double getPlateWellX(int plate, int col)
				throws DeviceException {
			this.assertPlateLoaded(plate);
			// X is the plate offset plus the well centre. Y also steps by position: offset 10,
			// distance 92, position 2 and well centre 9 give 10 + 184 + 9 = 203.
			return this.getPlateOffsetX()
					+ this.getPlate(plate).getWellCenterX(col);
		}

		protected double getPlateWellY(int plate, int row)
				throws DeviceException {
			this.assertPlateLoaded(plate);
			return this.getPlateY(plate)
					+ this.getPlate(plate).getWellCenterY(row);
		}

		protected double getPlateY(int plate) throws DeviceException {
			return this.getPlateOffsetY() + this.getPlateYDistance() * plate;
		}

		protected double getPlateCenterY(int plate) throws DeviceException {
			// Halfway between the starts of two positions. Example: offset 10 and distance 92 give
			// position 0 a centre of 56.
			return this.getPlateY(plate) + this.getPlateYDistance() / 2.0;
		}

		/*
		 * is table over the plates, rather than over load position
		 */
		protected boolean isOnPlates() throws BaseException {
			double curX = mMotorX.getPosition(ReadMode.DEVICE);
			double tolerance = (Double) this.getConfigEntry(CFG_TOLERANCE);
			// Over the plates means X at or beyond the X offset plus the tolerance.
			return curX >= this.getPlateOffsetX() + tolerance;
		}
		
		/**
		 * Chooses the scan Z. SUPPORT uses the support scan Z; PLATE uses the plate scan Z and
		 * skips positions whose plate does not ask for a codebar scan.
		 */
		public static enum CodebarScanType {SUPPORT, PLATE};

		/**
		 * Inner class, so each instance is tied to its table; the row form labels the matched row
		 * with the Roman plate and the letter row.
		 */
		public class PlateOverlapScanException extends
				DeviceException {

			PlateOverlapScanException() {
				super("Overlap scan failed");
			}

			PlateOverlapScanException(int plate, int row)
					throws InvalidParametersException {
				super("Overlap scan failed in "
						+ DataTools.convertArabicToRoman(plate + 1) + "-"
						+ DataTools.convertIndexToLetter(row + 1));
			}
		}

		/**
		 * Sweeps Y with a digital input watched; a trigger throws PlateOverlapScanException,
		 * naming the nearest row when one is close enough.
		 */
		public void scanPlateOverlap(IO.DigitalInput di) throws BaseException {
			// After Z is cleared, all three axes move together to the reference X, the support Y
			// and the overlap scan Z.
			double destX = this.getPlateOffsetX() - this.getReferenceXDistance();
			double destY = this.getPlateLoadY(); // start lower than the plate supports
			this.clearZ();
			double intermY = this.getPlateSupportY();
			Motor.simultaneousMove(new Motor[] { mMotorX, mMotorY, mMotorZ },
					new double[] { destX, intermY, this.getOverlapScanZ() }, true);
			this.assertMovedToPosition(destX, intermY, this.getOverlapScanZ());

			// Y then runs toward its maximum without blocking while the input is polled, with
			// ThreadTools.sleep(1) between polls. If the move finishes with no trigger, the method
			// returns normally.
			destY = mMotorY.getMaxPosition();
			mMotorY.move(destY, false); // initiate a non-blocking move
			while (mMotorY.isProcessingMove()) {
				if (di.isActive(ReadMode.DEVICE)) {
					// On a trigger, the sensor Y offset is added to the current Y to find where
					// the matching row would be, and Y is stopped.
					double pos = mMotorY.getPosition(ReadMode.DEVICE)
							+ this.getOverlapSensorOffsetY(); // position where a
					// complement
					// well would
					// be
					mMotorY.stop();

					// locate a plate well approaching the computed position
					double well_distance = 0;
					Well location = null;
					for (int plate_index = 0; plate_index < this.getPlates(); plate_index++) {
						scDevPlate plate = this.getPlate(plate_index);
						if (plate == null) {
							continue;
						}

						// error margin
						double tolerance = this.getPlateYDistance()
								/ (plate.getRows() + 1);

						for (int row = 0; row < plate.getRows(); row++) {
							double row_pos = this.getPlateWellY(plate_index, row);
							double distance = Math.abs(pos - row_pos);
							if (distance < tolerance) {
								if (location == null
										|| distance < well_distance) {
									well_distance = distance;
									// Column 0 only fills the field; the exception message uses
									// just the plate and the row.
									location = new Well(plate_index, row, 0);
								}
							}
						}
					}

					// Any trigger ends in an exception; the detailed form is used when a row was
					// matched.
					if (location != null) {
						throw new PlateOverlapScanException(location.plate,
								location.row);
					} else {
						throw new PlateOverlapScanException();
					}

				} else {
					ThreadTools.sleep(1);
				}
			}
		}

		public class NeedleScanException extends BaseException {

			NeedleScanException(String desc) {
				super("Error scanning needle: " + desc);
			}
		}

		/*
		 * scan according to a reference position
		 */
		public void scanNeedle(IO.DigitalInput refx, IO.DigitalInput refy)
				throws BaseException {
			// Calibrates from the configured ideal needle position. After Z is cleared, X and Y
			// are approached separately, then Z moves slowly to the reference Z plus the scan
			// range. The finally block restores the speed even if the move throws.
			double refX = this.getPerfectNeedleReferenceXPosition();
			double refY = this.getPerfectNeedleReferenceYPosition();
			double refZ = this.getPerfectNeedleReferenceZPosition();

			this.clearZ();
			mMotorX.move(refX, true);
			this.assertMovedXToPosition(refX);
			mMotorY.move(refY, true);
			this.assertMovedYToPosition(refY);
			double z_scanxy = refZ + NEEDLE_REF_SCAN_Z_RANGE; // move away from detection
			try {
				mMotorZ.setSpeed(mMotorZ.getDefaultSpeed() * Z_SLOW_SPEED_FACTOR);
				mMotorZ.move(z_scanxy, true);
			} finally {
				mMotorZ.setDefaultSpeed();
			}
			this.assertMovedToPosition(z_scanxy);

			// scan left
			double scan_x_first = refX - NEEDLE_REF_SCAN_X_RANGE;
			mMotorX.move(scan_x_first, true);
			this.assertMovedXToPosition(scan_x_first);
			if (refx.read(ReadMode.DEVICE)) {
				throw new NeedleScanException("bad sensor reading at start of first X scan");
			}
			do {
				if ((scan_x_first += NEEDLE_REF_SCAN_STEP) >= refX
					+ NEEDLE_REF_SCAN_X_RANGE) {
					throw new NeedleScanException("no sensor detection during first X scan");
				}
				mMotorX.move(scan_x_first, true);
				this.assertMovedXToPosition(scan_x_first);
			} while (!refx.read(ReadMode.DEVICE));

			// scan right
			double scan_x_second = refX + NEEDLE_REF_SCAN_X_RANGE;
			mMotorX.move(scan_x_second, true);
			this.assertMovedXToPosition(scan_x_second);
			if (refx.read(ReadMode.DEVICE)) {
				throw new NeedleScanException("bad sensor reading at start of second X scan");
			}
			do {
				if ((scan_x_second -= NEEDLE_REF_SCAN_STEP) <= refX
					- NEEDLE_REF_SCAN_X_RANGE) {
					throw new NeedleScanException("no sensor detection during second X scan");
				}
				mMotorX.move(scan_x_second, true);
				this.assertMovedXToPosition(scan_x_second);
			} while (!refx.read(ReadMode.DEVICE));
			// The centre is the midpoint of the two detected edges. Example: a first edge at
			// ref-0.8 and a second at ref+1.2 give ref+0.2. The head moves there before the edges
			// are checked for order.
			double newRefX = (scan_x_first + scan_x_second) / 2.0;
			mMotorX.move(newRefX, true);
			this.assertMovedXToPosition(newRefX);
			if (scan_x_first >= scan_x_second) {
				throw new NeedleScanException("invalid detection values in X scan");
			}

			// scan backwards
			double scan_y_first = refY - NEEDLE_REF_SCAN_Y_RANGE;
			mMotorY.move(scan_y_first, true);
			this.assertMovedYToPosition(scan_y_first);
			if (refy.read(ReadMode.DEVICE)) {
				throw new NeedleScanException("bad sensor reading at start of first Y scan");
			}
			do {
				if ((scan_y_first += NEEDLE_REF_SCAN_STEP) >= refY
						+ NEEDLE_REF_SCAN_Y_RANGE) {
					throw new NeedleScanException("no sensor detection during first Y scan");
				}
				mMotorY.move(scan_y_first, true);
				this.assertMovedYToPosition(scan_y_first);
			} while (!refy.read(ReadMode.DEVICE));

			// scan forwards
			double scan_y_second = refY + NEEDLE_REF_SCAN_Y_RANGE;
			mMotorY.move(scan_y_second, true);
			this.assertMovedYToPosition(scan_y_second);
			if (refy.read(ReadMode.DEVICE)) {
				throw new NeedleScanException("bad sensor reading at start of second Y scan");
			}
			do {
				if ((scan_y_second -= NEEDLE_REF_SCAN_STEP) <= refY
						- NEEDLE_REF_SCAN_Y_RANGE) {
					throw new NeedleScanException("no sensor detection during second Y scan");
				}
				mMotorY.move(scan_y_second, true);
				this.assertMovedYToPosition(scan_y_second);
			} while (!refy.read(ReadMode.DEVICE));
			double newRefY = (scan_y_first + scan_y_second) / 2.0;
			mMotorY.move(newRefY, true);
			this.assertMovedYToPosition(newRefY);
			if (scan_y_first >= scan_y_second) {
				throw new NeedleScanException("invalid detection values in Y scan");
			}

			// scan down until X or Y detection
			double scan_z = refZ - NEEDLE_REF_SCAN_Z_RANGE;
			mMotorZ.move(scan_z, true);
			this.assertMovedToPosition(scan_z);
			if (refx.read(ReadMode.DEVICE)) {
				throw new NeedleScanException("bad x sensor reading at Z scan");
			}
			if (refy.read(ReadMode.DEVICE)) {
				throw new NeedleScanException("bad y sensor reading at Z scan");
			}
			do
			{
				if ((scan_z += NEEDLE_REF_SCAN_STEP) >= refZ + NEEDLE_REF_SCAN_Z_RANGE)
				{
					throw new NeedleScanException("sensor didn't detect Z scan");
				}
				mMotorZ.move(scan_z, true);
				this.assertMovedToPosition(scan_z);
			} while (!(refx.read(ReadMode.DEVICE) || refy.read(ReadMode.DEVICE)));
			// The first Z value that shows detection is kept as the new Z reference.
			double newRefZ = scan_z; // still in the detection state

			// New offsets are the measured references plus the configured reference distances,
			// rounded to two decimals and saved. checkNeedle and moveReferencePosition subtract
			// the same distances to get back to this point.
			double new_plate_offset_x = newRefX
					+ this.getReferenceXDistance();
			double new_plate_offset_y = newRefY
					+ this.getReferenceYDistance();
			double new_plate_offset_z = newRefZ
					+ this.getReferenceZDistance();
			this.setConfigEntry(CFG_PLATE_OFFSET_X, DataTools.roundDouble(new_plate_offset_x, 2));
			this.setConfigEntry(CFG_PLATE_OFFSET_Y, DataTools.roundDouble(new_plate_offset_y, 2));
			this.setConfigEntry(CFG_PLATE_OFFSET_Z, DataTools.roundDouble(new_plate_offset_z, 2));

			this.saveConfig();
		}

		public class NeedleCheckException extends BaseException {

			NeedleCheckException(String desc) {
				super("Error checking needle position: " + desc);
			}
		}

		/*
		 * check against a reference position and previously scanned plate table offsets 
		 */
		public void checkNeedle(IO.DigitalInput refx, IO.DigitalInput refy)
				throws BaseException {
			// The expected reference comes from the stored offsets, inverting scanNeedle's
			// formula.
			double refX = this.getPlateOffsetX() - this.getReferenceXDistance();
			double refY = this.getPlateOffsetY() - this.getReferenceYDistance();
			double refZ = this.getPlateOffsetZ() - this.getReferenceZDistance();

			this.clearZ();
			mMotorX.move(refX, true);
			this.assertMovedXToPosition(refX);
			mMotorY.move(refY, true);
			this.assertMovedYToPosition(refY);
			
			// Both sensors must be off 0.5 short of the reference Z, and both must be on 0.5 past
			// it; whichever stays off is reported as misaligned.
			double z = refZ - NEEDLE_CHECK_TOLERANCE;
			try {
				mMotorZ.setSpeed(mMotorZ.getDefaultSpeed() * Z_SLOW_SPEED_FACTOR);
				mMotorZ.move(z, true);
			} finally {
				mMotorZ.setDefaultSpeed();
			}
			this.assertMovedToPosition(z);
			if (refx.read(ReadMode.DEVICE)) {
				throw new NeedleCheckException("sensor X active fixed active");
			}
			if (refy.read(ReadMode.DEVICE)) {
				throw new NeedleCheckException("sensor Y active fixed active");
			}
			
			z = refZ + NEEDLE_CHECK_TOLERANCE;
			mMotorZ.move(z, true);
			this.assertMovedToPosition(z);
			
			boolean error_x = !refx.read(ReadMode.DEVICE);
			boolean error_y = !refy.read(ReadMode.DEVICE);
			if (error_x && error_y) {
				throw new NeedleCheckException("X and Y are misaligned");
			} else if (error_x) {
				throw new NeedleCheckException("X is misaligned");
			} else if (error_y) {
				throw new NeedleCheckException("Y is misaligned");				
			}
		}
		
		public void moveReferencePosition() throws BaseException {
			// Same point as checkNeedle's expected reference, with the final Z descent at reduced
			// speed and checked.
			double refX = this.getPlateOffsetX() - this.getReferenceXDistance();
			double refY = this.getPlateOffsetY() - this.getReferenceYDistance();
			double refZ = this.getPlateOffsetZ() - this.getReferenceZDistance();

			this.clearZ();
			mMotorX.move(refX, true);
			this.assertMovedXToPosition(refX);
			mMotorY.move(refY, true);
			this.assertMovedYToPosition(refY);
			
			try {
				mMotorZ.setSpeed(mMotorZ.getDefaultSpeed() * Z_SLOW_SPEED_FACTOR);
				mMotorZ.move(refZ, true);
			} finally {
				mMotorZ.setDefaultSpeed();
			}
			this.assertMovedToPosition(refZ);
		}

		public void movePlateOffset() throws BaseException {
			// Moves to the raw plate offset point, clearing Z and Y first, then doing X, Y and Z
			// as separate checked moves.
			double destX = this.getPlateOffsetX();
			double destY = this.getPlateOffsetY();
			double destZ = this.getPlateOffsetZ();

			this.clearZ();
			this.clearY();
			
			mMotorX.move(destX, true);
			this.assertMovedXToPosition(destX);
			mMotorY.move(destY, true);
			this.assertMovedYToPosition(destY);
			
			try {
				mMotorZ.setSpeed(mMotorZ.getDefaultSpeed() * Z_SLOW_SPEED_FACTOR);
				mMotorZ.move(destZ, true);
			} finally {
				mMotorZ.setDefaultSpeed();
			}
			this.assertMovedToPosition(destZ);
		}

		private boolean hasPlateCodebar(int index) {
			// An empty position counts as having no codebar, so PLATE scans skip it.
			if (this.getPlate(index) != null) {
				return this.getPlate(index).getScanPlateCodebar();
			}
			return false;
		}

		public String[] scanCodebar(SerialReader codebar_reader,
				IO.DigitalOutput codebar_trigger, CodebarScanType type) throws BaseException {
			
			// The trigger is forced inactive first, so each read starts from an inactive state.
			codebar_trigger.setActive(false);
			
			// One entry per position; skipped positions stay null.
			String[] ret = new String[this.getPlates()];
			for (int i = 0; i < ret.length; i++) {
				ret[i] = null;
			}
			
			double codebar_z = (type == CodebarScanType.SUPPORT) ? this.getSupportScanZ() : this.getPlateScanZ();
			double destX = this.getCodebarScanX();
			
			double destY = Double.NaN;
			// Finds the highest scanned position, since scans run from high index to low. Example:
			// start Y 10, spacing 92 and position 2 give 194. If every position is skipped, the
			// all-null array returns without moving.
			for (int i = ret.length - 1; i >= 0; i--) {
				if (type == CodebarScanType.PLATE && !this.hasPlateCodebar(i)) {
					continue;
				}
				destY = this.getCodebarScanStartY() + i * this.getPlateYDistance();
				break;
			}
			if (Double.isNaN(destY)) {
				return ret; // return empty codebars
			}
			
			this.clearZ();
			Motor.simultaneousMove(new Motor[] { mMotorX, mMotorY },
					new double[] { destX, destY }, true);
			this.assertMovedToPosition(destX, destY);
			mMotorZ.move(codebar_z, true);
			this.assertMovedToPosition(codebar_z);
			
			for (int i = ret.length - 1; i >= 0; i--) {
				
				if (type == CodebarScanType.PLATE && !this.hasPlateCodebar(i)) {
					continue;
				}

				destY = this.getCodebarScanStartY() + i * this.getPlateYDistance();
				// The highest index was reached by the initial move, so Y moves only for the lower
				// ones.
				if (i < ret.length - 1) {
					mMotorY.move(destY, true);
					this.assertMovedYToPosition(destY);
				}
				
				// The readout is cleared, the trigger raised, and waitReady(2000) awaited. A
				// timeout is ignored, and whatever the reader then holds is stored before the
				// trigger drops.
				codebar_reader.clearReadout();
				codebar_trigger.setActive(true);
				try {
					codebar_reader.waitReady(2000);
				} catch (TimeoutWaitReadyException ex) {	
				}
				ret[i] = codebar_reader.getReadout();
				codebar_trigger.setActive(false);				
			}
			
			return ret;
		}
	}
	
	/**
	 * Standalone run against a simulated controller. It builds four plate descriptions, three axis
	 * motors and a three-position table, prints volume estimates down one well, then starts a move
	 * to a well bottom on another thread and retargets Z mid-move.
	 */
	public static void main(String[] args) {
		try {
			Device.setConfigPath("config");
			
			scDevPlate[] plates = new scDevPlate[4];
			
			for (int i = 0; i < plates.length; i++) {
				plates[i] = new scDevPlate("Plate" + (i+1));
				plates[i].initialize();
			}
			
			// The controller and the table are both marked simulated before initialize.
			adsDev nc = new adsDev("Twincat NC", "", 500);
			Motor motor_x = new ncMotor("Table X", nc, 1);
			Motor motor_y = new ncMotor("Table Y", nc, 2);
			Motor motor_z = new ncMotor("Table Z", nc, 3);
			
			final scDevPlateTable table = new scDevPlateTable3d("Plates Table", motor_x, motor_y, motor_z, plates);
			
			nc.setSimulated(true);
			table.setSimulated(true);
			
			table.initialize();

			
			int col = 8;
			int plate_no = 0;
			// Walks from the well top to the bottom of column 8 on position 0 in steps of 1.0,
			// printing the row 0 estimate at each Z. If position 0 has no plate, this throws into
			// the outer catch.
			for (double z = table.getPlateWellTopZ(0); z <= table.getPlateWellBottomZ(0, 8); z += SAMPLE_WELL_DETECTOR_OFFSET/2.0) {
				double v = table.getLiquidVolumeEstimate(0, 0, 8, z);
				System.out.println(v);
			}
			
			System.out.println("--------------------------");

			final long start = System.currentTimeMillis();
			
			// The move blocks, so it runs on its own thread while this thread samples Z.
			Thread thread = new Thread (new Runnable() {
				public void run() {
					try {
						table.moveWell(0, 0, 8, WellPosition.BOTTOM);
						System.out.println((System.currentTimeMillis() - start) + " - FINAL - "+ motor_z.getPosition());
					} catch (Exception ex) {
						System.out.println(ex);
					}
				}
			});
			thread.start();
			
			System.out.println((System.currentTimeMillis() - start) + " - INIT -"+ motor_z.getPosition());
			
			// After 2200 ms the current Z is passed to changeTargetZ with a loaded volume of 40;
			// if Z has already stopped, it returns NaN and leaves the move alone.
			Thread.sleep(2200);
			double pos = motor_z.getPosition();
			System.out.println((System.currentTimeMillis() - start) + " - INTERM -"+ pos );
			double new_target = table.changeTargetZ(0, 0, 8, pos, 40);
			System.out.println((System.currentTimeMillis() - start) + " - NEW TARGET -"+ new_target );			
			
		} catch (Exception ex) {
			System.out.println(ex);
		}
	}
}
