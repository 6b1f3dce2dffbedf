package org.renveno.bssc;

import java.util.ArrayList;

import org.renveno.BaseException;
import org.renveno.ctrl.Device;
import org.renveno.ctrl.Interlock;
import org.renveno.ctrl.Motor;
import org.renveno.ctrl.ReadMode;

/**
 * Anti-collision of the three-plate table. Smaller Z is higher. At or above the well tops (less the
 * safety margin) any position is allowed. Deeper, the needle must be inside a well of a plate in
 * place, or at one of the table's working positions (load, default, reference, plate offset); and
 * while the cleaning station is out of its parked position, it may only go up and down where it
 * is.
 */
public class scInterlockTable3D extends Interlock
{
	double mClearZ;
	double tolerance;
	/** x, y and bottom z of each well of the plates in place */
	final ArrayList<double[]> mWells = new ArrayList<double[]>();
	/** x, y and z of the working positions */
	final ArrayList<double[]> mPositions = new ArrayList<double[]>();

	final scDevPlateTable.scDevPlateTable3d mPlateTable;
	final scDevCeaningStation mCleaningStation;

	scInterlockTable3D(scDevPlateTable.scDevPlateTable3d plate_table, scDevCeaningStation cleaning_station) throws BaseException
	{
		// Positions arrive in this order: X, Y, Z.
		super("Plate Table Anti-Collision", new Device[]{plate_table.mMotorX, plate_table.mMotorY, plate_table.mMotorZ});
		mPlateTable = plate_table;
		mCleaningStation = cleaning_station;
	}

	/**
	 * Must run before checks and again whenever the plates change.
	 */
	public void initialize()
	{
		mClearZ = mPlateTable.getPlateWellsTopZ() - mPlateTable.getSafetyMarginTopZ();
		tolerance = (Double) mPlateTable.getConfigEntry(scDevPlateTable.CFG_TOLERANCE);

		mWells.clear();
		for(int plate = 0; plate < mPlateTable.getPlates(); plate++)
		{
			scDevPlate p = mPlateTable.getPlate(plate);
			if(p == null)
				continue;
			for(int col = 0; col < p.getColumns(); col++)
				for(int row = 0; row < p.getRows(); row++)
				{
					try{ mWells.add(new double[]{mPlateTable.getPlateWellX(plate, col), mPlateTable.getPlateWellY(plate, row), mPlateTable.getPlateWellBottomZ(plate, col)}); }catch(Exception ex){}
				}
		}

		mPositions.clear();
		mPositions.add(new double[]{mPlateTable.getPlateLoadX(), mPlateTable.getPlateLoadY(), mPlateTable.getPlateLoadZ()});
		mPositions.add(new double[]{mPlateTable.getDefaultX(), mPlateTable.getDefaultY(), mPlateTable.getDefaultZ()});
		mPositions.add(new double[]{mPlateTable.getPlateOffsetX() - mPlateTable.getReferenceXDistance(),
				mPlateTable.getPlateOffsetY() - mPlateTable.getReferenceYDistance(),
				mPlateTable.getPlateOffsetZ() - mPlateTable.getReferenceZDistance()});
		mPositions.add(new double[]{mPlateTable.getPlateOffsetX(), mPlateTable.getPlateOffsetY(), mPlateTable.getPlateOffsetZ()});
	}

	private boolean isCleaningStationParked()
	{
		try{ return mCleaningStation == null || mCleaningStation.isParked(); }catch(Exception ex){ return false; }
	}

	@Override
	protected boolean isPositionValid(Device[] devices, double[] positions)
	{
		double x = positions[0];
		double y = positions[1];
		double z = positions[2];

		if(z <= mClearZ)
			return true;

		if(!isCleaningStationParked())
		{
			try{
				return Math.abs(x - ((Motor)devices[0]).getPosition(ReadMode.CACHED)) < tolerance
						&& Math.abs(y - ((Motor)devices[1]).getPosition(ReadMode.CACHED)) < tolerance;
			}catch(Exception ex){ return false; }
		}

		for(double[] well : mWells)
			if(z <= well[2] && Math.abs(x - well[0]) < tolerance && Math.abs(y - well[1]) < tolerance)
				return true;

		// The working positions allow a little more than their own depth, as the needle check does.
		for(double[] pos : mPositions)
			if(z <= pos[2] + tolerance && Math.abs(x - pos[0]) < tolerance && Math.abs(y - pos[1]) < tolerance)
				return true;

		return false;
	}

	@Override
	protected void doSafeClearInterlock() throws BaseException
	{
		// Clearing raises Z to the table's clear position.
		mPlateTable.mMotorZ.move(mPlateTable.getClearZPosition(), true);
	}
}
