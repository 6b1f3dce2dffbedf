/*
 * Anti-collision interlock for the plate table's X, Y and Z motors. A target passes if Z is at or
 * under the service-well top, if Z is at or under the plate-well top while X is at or under the
 * plate offset, or if X and Y lie within 0.3 of a service-well or plate-well center with Z at or
 * under that well's bottom value. Geometry is cached by initialize, which must run before any
 * check.
 */
package org.renveno.bssc;

import org.renveno.BaseException;
import org.renveno.ctrl.Device;
import org.renveno.ctrl.Interlock;

public class scInterlockTable2D extends Interlock
{
	double mServiceWellTopZ;
	double mServiceWellBottomZ;
	double mPlateWellTopZ;
	double mPlateOffsetX;
	double[] mPlateWellBottomZ;
	double[] mPlateWellCenterX;
	double[] mPlateWellCenterY;
	double[] mServiceWellCenterX;
	double mServiceWellCenterY;
	double tolerance;
	boolean mSimulatedY;
	
	final scDevPlateTable.scDevPlateTable2d mPlateTable;
	
	scInterlockTable2D(scDevPlateTable.scDevPlateTable2d plate_table) throws BaseException
	{
		super("Plate Table Anti-Collision", new Device[]{plate_table.mMotorX, plate_table.mMotorY, plate_table.mMotorZ});
		mPlateTable = plate_table;	
	}
	public void initialize()
	{
		mServiceWellTopZ = mPlateTable.getServiceWellTopZ();
		mServiceWellBottomZ = mPlateTable.getServiceWellBottomZ();
		// A failed lookup leaves the field at its default of 0, here and in the loops below.
		try{mPlateWellTopZ = mPlateTable.getPlateWellTopZ(0);}catch(Exception ex){} //TODO: Make it depend on the plate lid state and plate slot 
		mPlateOffsetX = mPlateTable.getPlateOffsetX(); //TODO: Make it depend on the plate
		
		mPlateWellBottomZ = new double[mPlateTable.getPlate().getColumns()];
		for(int i=0;i<mPlateTable.getPlate().getColumns(); i++)
		{
			try{ mPlateWellBottomZ[i] = mPlateTable.getPlateWellBottomZ(0,i); }catch(Exception ex){}
		}
		
		mPlateWellCenterX = new double[mPlateTable.getPlate().getColumns()];
		for(int i=0;i<mPlateTable.getPlate().getColumns(); i++)
		{
			try{ mPlateWellCenterX[i] = mPlateTable.getPlateWellX(0, i); }catch(Exception ex){}
		}
		
		mPlateWellCenterY = new double[mPlateTable.getPlate().getRows()];
		for(int i=0;i<mPlateTable.getPlate().getRows(); i++)
		{
			try{ mPlateWellCenterY[i] = mPlateTable.getPlateWellY(0, i); }catch(Exception ex){}
		}
		
		mServiceWellCenterX = new double[]{mPlateTable.getServiceWellWashX(), mPlateTable.getServiceWellRinseX(), mPlateTable.getServiceWellDryX()};
		mServiceWellCenterY = mPlateTable.getServiceWellY();
		
		tolerance = 0.3;
		mSimulatedY = mPlateTable.mMotorY.isSimulated();
	}
	@Override
	protected boolean isPositionValid(Device[] devices, double[] positions)
	{
		double x = positions[0];
		double y = positions[1];
		double z = positions[2];
		
		// These first two checks accept regardless of X and Y.
		if(z <= mServiceWellTopZ) //below the service well
			return true;
		if(z <= mPlateWellTopZ && x <= mPlateOffsetX) //below in the plate table
			return true;
		
		if(z <= mServiceWellBottomZ) //below the level where the plate table can reach
		{
			// When Y is simulated, the Y distance is ignored, so matching X alone is enough.
			if(mSimulatedY || Math.abs(y-mServiceWellCenterY) < tolerance)
				for(int i=0;i<mServiceWellCenterX.length;i++)
					if(Math.abs(x-mServiceWellCenterX[i]) < tolerance)
						return true;
		}
		
		scDevPlate plate = mPlateTable.getPlate();
		
		for(int col=0; col<plate.getColumns(); col++)
		{
			for(int row=0; row < plate.getRows(); row++)
			{
				// Each column uses its own bottom value, read from plate slot 0 during initialize.
				if(z <= mPlateWellBottomZ[col])
				{
					double wellX = mPlateWellCenterX[col];
					double wellY = mPlateWellCenterY[row];
					if(Math.abs(x-wellX) < tolerance && (mSimulatedY || Math.abs(y-wellY) < tolerance))
						return true;
				}
			}
		}
		
		return false;
	}
	@Override
	protected void doSafeClearInterlock() throws BaseException
	{
		// Moves only Z, to the table's clear position.
		mPlateTable.mMotorZ.move(mPlateTable.getClearZPosition(), true);
	}
}
