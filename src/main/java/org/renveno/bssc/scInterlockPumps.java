/*
 * Pump interlock for two pumps, where a requested pair of speeds is valid only if at most one pump
 * is nonzero and neither exceeds 3000. Clearing writes false to both pumps.
 */
package org.renveno.bssc;

import org.renveno.BaseException;
import org.renveno.ctrl.Device;
import org.renveno.ctrl.Interlock;
import org.renveno.dev.tecan.TecanPeristalticPump;

public class scInterlockPumps extends Interlock
{
	private final TecanPeristalticPump mWaterPump, mDetergentPump;
	
	scInterlockPumps(TecanPeristalticPump water_pump, TecanPeristalticPump detergent_pump) throws BaseException
	{
		super("Pumps Overflow Restrictions", new Device[]{water_pump, detergent_pump});
		mWaterPump = water_pump;
		mDetergentPump = detergent_pump;
	}
	public void initialize()
	{
		
	}
	@Override
	protected boolean isPositionValid(Device[] devices, double[] positions)
	{
		// The order of positions follows the device array given to super: water first, then
		// detergent.
		double water_pump_speed = positions[0];
		double detergent_pump_speed = positions[1];
		
		if(water_pump_speed != 0 && detergent_pump_speed != 0)
			return false;
		
		if(water_pump_speed > 3000) //TODO: set correct detergent, water min and max speed
			return false;
		if(detergent_pump_speed > 3000)
			return false;
		
		return true;
	}
	@Override
	protected void doSafeClearInterlock() throws BaseException
	{
		mWaterPump.write(false);
		mDetergentPump.write(false);
	}
}
