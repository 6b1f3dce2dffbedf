package org.renveno.ctrl;

import java.util.ArrayList;
import java.util.HashMap;

import org.renveno.BaseException;
import org.renveno.ThreadInterruptedException;
import org.renveno.ThreadTools;
import org.renveno.data.DataTools;
import org.renveno.math.LinePlot;
import org.renveno.task.Activity;

/**
 * Hill Climbing Search Activity.
 * 
 * Searches the scannables' positions giving the maximum (or minimum) read value
 * within the given ranges.
 * 
 */
public class HillClimbingSearch extends Activity
{			
	private final Scan.Scannable[] mScannables;
	private final Readable mReadable;
	private final double[] mRangeMin;
	private final double[] mRangeMax;
	private final double mResolution;
	private final boolean mMaximumSearch;
	/**
	 * The search always maximizes internally. For a minimum search every reading is negated in
	 * evaluate() and negated back when stored in results.
	 */
	private final int mLatency;
	
	private double[] mStartPosition;
	private double[] mCurrentPosition;
	private double[] mRange;
	private double[] mStepSize;
	
	private boolean mSimulataneousScannableChange = false;
	private boolean mCompleteVicinityCheck = false;
	
	/**
	 * Value and positions reached after a search step.
	 */
	public static class StepInfo
	{
		public long timestamp;
		public double value;
		public double[] positions;
	}
	
	/**
	 * Hill Climbing Search Results.
	 */
	public class HillClimbingSearchResults
	{	
		public double optimal_value;
		public double[] optimal_positions;
		public double initial_value;
		public double[] initial_positions;
		StepInfo[] mStepsInfo;
		
		public int execution_time_ms;
		
		public int number_of_steps;
		public int number_of_evaluations;
		
		
		public String toString()
		{
			String ret = "Optimal value = " + DataTools.convertDoubleToString(optimal_value, 2);
			for(int i=0; i < mScannables.length; i++)
				ret += " " + mScannables[i].toString() + " = " + optimal_positions[i];
			return ret;
		}
	};
	

	/**
	 * HillClimbingSearch constructor.
	 * 
	 * @param scannables the scannables to move.
	 * @param range_min the minimum positions.
	 * @param range_max the maximum positions.
	 * @param latency latency between a scannables change and the reading.
	 * @param readable the value to read.
	 * @param resolution the smallest step size.
	 * @param maximum_search true to search the maximum, false for the minimum.
	 */
	public HillClimbingSearch(Scan.Scannable[] scannables, double[] range_min, double[] range_max, int latency, Readable readable, double resolution, boolean maximum_search)  throws BaseException
	{
		mScannables = scannables;
		mReadable = readable;
		mRangeMin = range_min;
		mRangeMax = range_max;
		mResolution = resolution;
		mLatency = latency;
		mMaximumSearch = maximum_search;
		
		// Scannables are moved with one simultaneous order by default.
		mSimulataneousScannableChange = true;
		mStartPosition = new double[mScannables.length]; 
		mCurrentPosition = new double[mScannables.length];
		mStepSize = new double[mScannables.length];
		mRange = new double[mScannables.length];
		
		for (int i = 0; i < mScannables.length; i++) {
			
			// Define the range
			mRange[i] = Math.abs(mRangeMax[i] - mRangeMin[i]);
			
			// Define center position
			mStartPosition[i] = (mRangeMin[i] + mRangeMax[i]) / 2;
			mCurrentPosition[i] = mStartPosition[i];
			mStepSize[i] = mRange[i]/4;
		}
	}
	
	/**
	 * Set the the scannables' move under one move order.
	 * 
	 * @param value true to change the scannables' positions with one move order.
	 */
	public void setSimultaneousScannableChange(boolean value)
	{
		mSimulataneousScannableChange = value;
	}
	
	/**
	 * Get the the scannables' move under one move order.
	 * 
	 * @return true if the scannables' positions will be changed with one move order.
	 */
	public boolean getSimultaneousScannableChange()
	{
		return mSimulataneousScannableChange;
	}
	

	/**
	 * Set whether every combination of neighbouring positions is checked,
	 * instead of moving one scannable at a time.
	 * 
	 * @param value true to check the complete vicinity.
	 */
	public void setCompleteVicinityCheck(boolean value)
	{
		mCompleteVicinityCheck = value;
	}
	
	/**
	 * Get whether every combination of neighbouring positions is checked.
	 * 
	 * @return true if the complete vicinity is checked.
	 */
	public boolean getCompleteVicinityCheck()
	{
		return mCompleteVicinityCheck;
	}
	

	/**
	 * Apply a list of position to every Scannable.
	 * 
	 * @param positions the positions to apply.
	 * 
	 * @throws BaseException
	 */
	public void applyPositions(double[] positions) throws BaseException
	{
		if(mSimulataneousScannableChange)
		{
			Scan.simultanousChangeScannable(mScannables, positions);
		}
		else
		{
			for(int i=0; i<mScannables.length; i++)
			{
				mScannables[i].setValue(positions[i]);
			}
		}
	}
	
	/**
	 * Candidates further than mResolution outside the range are dropped, and those within that
	 * margin are clamped to the range. Clamping can make two candidates identical, hence the
	 * duplicate check. The list gets a copy, because pos is modified here.
	 */
	private void addVicinityPosition(ArrayList<double[]> list, double[] pos)
	{
		// Check if above min and below max
		for(int i=0; i < mScannables.length; i++)
		{
			if(pos[i] < mRangeMin[i] - mResolution)
				return;
			
			if(pos[i] > mRangeMax[i] + mResolution)
				return;
			
			pos[i] = Math.max(pos[i], mRangeMin[i]);
			pos[i] = Math.min(pos[i], mRangeMax[i]);
		}
		
		// Check if already present
		for(int i=0; i < list.size(); i++)
		{
			double[] item = list.get(i);
			if(DataTools.isEqual(item, pos))
				return;
		}

		// Add
		list.add((double[])DataTools.copyArray(pos));
	}
	
	private double[][] getVicinity()
	{
		ArrayList<double[]> list = new ArrayList<double[]>();
		
		// Complete mode tries every combination of -step, 0 and +step per scannable, which is 3^N
		// - 1 candidates, 26 for three scannables. The other mode tries at most 2N, moving one
		// scannable at a time.
		if(mCompleteVicinityCheck)
		{
			double[] pos = (double[])DataTools.copyArray(mCurrentPosition);
			
			double[][] values = new double[mScannables.length][];
			for(int i=0; i < mScannables.length; i++)
        	{
				double[] positions = new double[]{pos[i] - mStepSize[i], pos[i], pos[i] + mStepSize[i]};
				values[i] = positions;
        	}
			
			int[] table_position = new int[values.length];
			for(int i=0; i < table_position.length; i++)
        		table_position[i] = 0;
			
        	// table_position counts in base 3 with scannable 0 as the lowest digit, so each
        	// combination is visited once.
        	for(int i=0; i < (int)Math.pow(3, mScannables.length); i++)
        	{   
        		
        		double[] v = new double[mScannables.length];
        		for(int j=0; j < mScannables.length; j++)
        			v[j] = values[j][table_position[j]];
        		
        		
        		// Increment Index (Go on the next combination)
        		for(int j=0; j < mScannables.length; j++)
        		{
        			table_position[j]++;
        			if(table_position[j] < 3)
        				break;
        			else
        				table_position[j] = 0;
        		}
        		
				// Does not add initial position to vicinity
        		if(DataTools.isEqual(pos, v))
        			continue;
        		
        		addVicinityPosition(list, v);
	    	}
		}
		else
		{
			
			for(int i=0; i < mScannables.length; i++)
			{
				double[] pos = (double[])DataTools.copyArray(mCurrentPosition);
				pos[i] -= mStepSize[i];
				addVicinityPosition(list, pos);
		        
				pos = (double[])DataTools.copyArray(mCurrentPosition);
				pos[i] += mStepSize[i];
				addVicinityPosition(list, pos);
			}
		}

		double[][] ret = list.toArray(new double[0][0]);
		return ret;
	}
	
	
	
	private HashMap<String, Double> mEvaluations = new HashMap<String, Double>();
	
	/**
	 * Set the given positions and read the value, negated for a minimum search.
	 * @param position the positions to test.
	 * 
	 * @return  the analog value measured.
	 * 
	 * @throws BaseException
	 */
	private double evaluate(double[] position) throws BaseException
	{
		String position_string = null;
		// Readings are cached by the string form of the position only in one-at-a-time mode. In
		// complete mode every candidate is read from the device.
		if(!mCompleteVicinityCheck)
		{
			position_string = DataTools.toString(position);
			if(mEvaluations.containsKey(position_string))
				return (double)mEvaluations.get(position_string);
		}

		applyPositions(position);
		if(mLatency > 0)
			ThreadTools.sleep(mLatency);

		double value = mReadable.getValue(ReadMode.DEVICE);
		if(!mMaximumSearch)
			value = -value;

		// Counts only device reads; cache hits are not counted.
		mNumberOfEvaluations++;
		
		if(!mCompleteVicinityCheck)
			mEvaluations.put(position_string, value);
			
		return value;
	}
	
	private int mNumberOfSteps = 0;
	private int mNumberOfEvaluations = 0;
	private double mCurrentValue;

	/**
	 * Move to the best position of the vicinity, if better than the current one.
	 * @throws BaseException
	 */
	private void runStep() throws BaseException
	{	
		double[] best_pos = null;
		Double best_finess = mCurrentValue;
		double[][] vicinity = getVicinity();
		for(double[] pos : vicinity)
		{
			double f = evaluate(pos);
			// Moves only on a strict improvement over the current value, so on ties the position
			// stays where it is.
			if(f > best_finess)
			{
				best_finess = f;
				best_pos = pos;
			}
		}
		
		if(best_pos != null)
		{
			mCurrentValue = best_finess;
			// best_pos is a fresh copy from getVicinity, so the arrays already stored in StepInfo
			// entries keep their values.
			mCurrentPosition = best_pos;
		}
			
		mNumberOfSteps++;
		
		System.err.println("Step " + mNumberOfSteps + " Value=" + mCurrentValue + " Positions=" + DataTools.toString(mCurrentPosition));
	}
	
	private void addStepInfo(ArrayList<StepInfo> list)
	{
		// Put in the right field
		double optimal_value = (mMaximumSearch ? mCurrentValue : -mCurrentValue);
		StepInfo si = new StepInfo();
		si.positions = mCurrentPosition;
		si.value = optimal_value;
		si.timestamp = System.currentTimeMillis();
		list.add(si);
	}
	
	/** 
	 * Execute the HillClimbingSearch
	 *
	 * Use start() from Task to run a search.
	 */
	public Object run() throws BaseException
	{
		HillClimbingSearchResults ret = new HillClimbingSearchResults();
		
		long start = System.currentTimeMillis();
		mEvaluations.clear();
		mNumberOfSteps = 0;
		mNumberOfEvaluations = 0;		
		
		ArrayList<StepInfo> steps_info = new ArrayList<StepInfo>();
		mCurrentValue = evaluate(mCurrentPosition);
		ret.initial_value = (mMaximumSearch ? mCurrentValue : -mCurrentValue);
		ret.initial_positions = mCurrentPosition;
		
		boolean completed = false;
		do
		{
			System.err.println(mCurrentValue);
			double last_value = mCurrentValue;
			runStep();
			addStepInfo(steps_info);
			// Adjust Step size
			completed = true;
			// The loop ends only when every step size was already at mResolution before this step.
			// In one-at-a-time mode the step must also have brought no improvement. Steps halve
			// every round in complete mode, and only after a round without improvement otherwise.
			// With step 25 and resolution 0.1, eight halvings reach 0.0977, which is raised to
			// 0.1.
			for(int i=0; i < mScannables.length; i++)
			{
				if(mStepSize[i] > mResolution)
					completed = false; 
				
				if(!mCompleteVicinityCheck)
				{
					if(last_value == mCurrentValue)
					{
						mStepSize[i] = mStepSize[i] / 2;
					}
					else
					{
						completed = false;
					}
				}
				else
				{
					mStepSize[i] = mStepSize[i] / 2;
				}
				
				if(mStepSize[i] < mResolution)
					mStepSize[i] = mResolution;
			}

		}
		while(!completed);
		
		// The last device move may have been a rejected candidate, so the best position is applied
		// again.
		applyPositions(mCurrentPosition);
		
		long end = System.currentTimeMillis();

		// Put in the right field
		ret.optimal_value = ((mMaximumSearch) ? mCurrentValue : -mCurrentValue);
		ret.optimal_positions = mCurrentPosition;
		ret.number_of_evaluations = mNumberOfEvaluations;
		ret.number_of_steps = mNumberOfSteps;
		ret.execution_time_ms = (int)(end - start);
		
		ret.mStepsInfo = steps_info.toArray(new StepInfo[0]);
		double[] values = new double[steps_info.size()];
		for(int k=0; k < values.length; k++)
		{
			values[k] = steps_info.get(k).value;
		}

		LinePlot.showDialog(values);
		
	    
		return ret;
	}
	
	public static void main(String[] args)
	{
		try
		{
			final Motor.DummyMotor m1 = new Motor.DummyMotor("M1");
			final Motor.DummyMotor m2 = new Motor.DummyMotor("M2");
			final Motor.DummyMotor m3 = new Motor.DummyMotor("M3");
			
			IO.AnalogInput ai = new IO.AnalogInput("AI", null)
			{	
				@Override
				protected int read_hw() throws Device.DeviceException, ThreadInterruptedException 
				{
					return (int)(10* m1.getPosition() + 10*m2.getPosition() + 10*m3.getPosition());
				}				
			};
			
			HillClimbingSearch hcs = new HillClimbingSearch(new Scan.Scannable[]{m1, m2, m3}, new double[]{0, 0, 0}, new double[]{100, 100, 100}, 0, ai, 0.1, true);
			hcs.setCompleteVicinityCheck(true);
			
			hcs.start(true);

			
			HillClimbingSearchResults res = (HillClimbingSearchResults)hcs.getResult();
			System.out.println(res);

			System.out.println("Execution Time = " + res.execution_time_ms);
			System.out.println("Steps = " + res.number_of_steps);
			System.out.println("Evaluations = " + res.number_of_evaluations);
		}
		catch(Exception ex)
		{
			System.err.println(ex);
		}
	}
}
