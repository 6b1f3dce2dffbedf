package org.renveno.ctrl;

import java.awt.Window;
import java.util.ArrayList;

import org.renveno.BaseException;
import org.renveno.InvalidParametersException;
import org.renveno.ThreadInterruptedException;
import org.renveno.ThreadTools;
import org.renveno.data.DataTools;
import org.renveno.math.MeshPlot;
import org.renveno.task.Activity;
import org.renveno.task.Invoker;

/**
 * Grid Scan Activity.
 * 
 * The Grid Scan allows to scan scannables within a range with a given step
 * for every scannable and reads one value at every point, which are then returned to the user.
 * 
 * The results are return as a GridScanResult.
 * During the scan process, you can add a listener of type ScanListener.
 * 
 */
public class GridScan extends Activity
{
	/**
	 * Scan listener.
	 * During the scan you can add a listener to be notified every time a new
	 * data has been created.
	 */
	public static interface ScanListener
	{
		/**
		 * Called on every scan step.
		 * 
		 * @param indexes the scan indexes.
		 * @param scannables the scannables' values.
		 * @param value the data value.
		 */
		public void onData(int[] indexes, double[] scannables, double value);
	}
	
	
	private final Scan.Scannable[] mScannables;
	private final Readable mReadable;
	private final double[] mStartPosition;
	private final double[] mStopPosition;
	private final double[] mStepSize;
	private final int mLatency;
	
	private double[] mCurrentPosition;
	private int[] mCurrentIndex;

	
	private boolean mSimulataneousScannableChange = false;

	/**
	 * Grid Scan Results.
	 */
	public class GridScanResults
	{	
		/** The whole data recorded. */
		public double[][] data = new double[0][0]; // Position(s) of Scannables, Value
		
		/** The index of the minimum value found. */
		public double minumum_index;
		
		/** The index of the maximum value found. */
		public double maximum_index;
		
		
		/** 
		 * Return the number of points scanned.
		 * 
		 * @return  the number of points scanned.
		 */
		public int getPositions()
		{
			return data.length;
		}
		
		/**
		 * Return the position of the N scannables at a given index.
		 * 
		 * @param index the index of the scanned point.
		 * 
		 * @return the N values of the N scanables scanned.
		 */
		public double[] getPosition(int index)
		{
			if(index >= getPositions())
				return null;
			return DataTools.getSubArray(data[index], 0, data[index].length-1);
		}
		
		/**
		 * Return the data value at a given point
		 * 
		 * @param index  the index of the scanned point.
		 * 
		 * @return  the data value found during the scan.
		 */
		public double getValue(int index)
		{
			if(index >= getPositions())
				return Double.NaN;
			return data[index][data[index].length-1];
		}
	};
	

	/**
	 * GridScan constructor.
	 * 
	 * @param scannables the scannables to scan.
	 * @param start_position the scan start positions
	 * @param stop_position the scan stop positions.
	 * @param step_size the scannable step size (same for every scannable).
	 * @param latency latency between a scannables change and the reading.
	 * @param readable the value to read.
	 * 
	 * @throws BaseException
	 */
	public GridScan(Scan.Scannable[] scannables, double[] start_position, double[] stop_position, double step_size, int latency, Readable readable) throws BaseException
	{
		// The zero-filled array passed here becomes mStepSize itself, so filling it after
		// delegation sets every scannable's step to step_size.
		this(scannables, start_position, stop_position, new double[scannables.length], latency, readable);
		for(int i=0; i < scannables.length; i++)
			mStepSize[i] = step_size;
	}
	
	/**
	 * GridScan constructor.
	 *  
	 * @param scannables the scannables to scan.
	 * @param start_position the scan start positions
	 * @param stop_position the scan stop positions.
	 * @param step_size the scannables' step sizes.
	 * @param latency latency between a scannables change and the reading.
	 * @param readable the value to read.
	 */
	public GridScan(Scan.Scannable[] scannables, double[] start_position, double[] stop_position, double[] step_size, int latency, Readable readable)  throws BaseException
	{
		mScannables = scannables;
		mReadable = readable;
		
		mStartPosition = start_position;
		mStopPosition = stop_position;
		mStepSize = step_size;
		mLatency = latency;
		
		// Scannables are moved with one simultaneous order by default;
		// setSimultaneousScannableChange(false) moves them one by one.
		mSimulataneousScannableChange = true;
		
		// The start, stop and step arrays are kept by reference and returned as-is by the getters,
		// so changing them later changes the scan.
		mCurrentIndex = new int[mStartPosition.length];
		mCurrentPosition = (double[]) DataTools.copyArray(mStartPosition);
		for (int i = 0; i < mCurrentPosition.length; i++) 
		{
			mCurrentIndex[i] = 0;
			// Positions are kept rounded to 8 decimals, matching the rounding applied after each
			// step in run().
			mCurrentPosition[i] = DataTools.roundDouble(mCurrentPosition[i], 8);
		}	
	}
	
	/**
	 * Return the scannables list set in the scan.
	 * 
	 * @return  the scannables list set in the scan.
	 */
	public Scan.Scannable[] getScannables() 
	{
		return mScannables;
	}
	
	/**
	 * Return the value to read.
	 * 
	 * @return  the value to read.
	 */
	public Readable getReadable()
	{
		return mReadable;
	}
	
	/**
	 * Return the start position.
	 * 
	 * @return  the start position.
	 */
	public double[] getStartPosition() 
	{
		return mStartPosition;
	}
	
	/**
	 * Return the stop position.
	 * 
	 * @return  the stop position.
	 */
	public double[] getStopPosition() 
	{
		return mStopPosition;
	}
	
	/**
	 * Get the step size.
	 * @return the scannables' step sizes.
	 */
	public double[] getStepSize() 
	{
		return mStepSize;
	}
	
	/**
	 * Return the latency time between a change of a scannables and 
	 * the following read of the analog value.
	 * 
	 * @return  the latency time between a change of a scannables and 
	 * the following read of the analog value.
	 */
	public int getLatency()
	{
		return mLatency;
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
	 * Every access to the listener list is synchronized, so listeners can be added or removed
	 * while a scan is notifying them.
	 */
	private final ArrayList<ScanListener> mListeners = new ArrayList<ScanListener>();

	/**
	 * Check if a given listener is registered on this GridScan.
	 * 
	 * @param listener  the listener to check.
	 * 
	 * @return true if the given listener is registered
	 */
	public boolean isListener(ScanListener listener)
	{
		if(isDisposed())
			return false;
		synchronized (mListeners)
		{
			return mListeners.contains(listener);
		}
	}
	
	/**
	 * Add a listener to this GridScan.
	 * 
	 * @param listener the listener to add
	 */
	public void addListener(ScanListener listener)
	{
		if(isDisposed())
			return;
        synchronized (mListeners)
        {
        	if(!mListeners.contains(listener))
        		mListeners.add(listener);
        }
	}
	
	/**
	 * Remove a listener from this GridScan.
	 * 
	 * @param listener the listener to remove.
	 */
	public void removeListener(ScanListener listener)
	{
		if(isDisposed())
			return;
        synchronized (mListeners)
        {
        	if(mListeners.contains(listener))
        		mListeners.remove(listener);
        }
	}
	
	/**
	 * Remove all listeners from this GridScan.
	 */
	public void removeAllListeners()
	{
        synchronized (mListeners)
        {
        	mListeners.clear();
        }
	}
	
	/**
	 * Get the GridScan listeners.
	 * 
	 * @return the GridScan listeners.
	 */
	public ScanListener[] getListeners()
	{
        synchronized (mListeners)
        {
        	// Returns a snapshot, so run() can iterate it while other threads change the
        	// registered listeners.
        	return mListeners.toArray(new ScanListener[0]);
        }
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
	 * Set specified position(s) to the scannable(s) and return the analog 
	 * value measured.
	 *  
	 * @param position the position of the scannable(s) to test
	 * 
	 * @return the analog value measured.
	 * 
	 * @throws BaseException
	 */
	public double evaluate(double[] position) throws BaseException
	{
		applyPositions(position);
		// Waits mLatency before reading so the readable reflects the new positions. A latency of
		// zero or less reads at once.
		if(mLatency > 0)
			ThreadTools.sleep(mLatency);

		double value = mReadable.getValue(ReadMode.DEVICE);
	
		return value;
	}
	
	/**
	 * Return the number of steps for a given scannable.
	 * 
	 * @param scannable the index of the scannable.
	 * 
	 * @return the number of steps for a given scannble.
	 * 
	 * @throws BaseException
	 */
	public int getNumberOfSteps(int scannable) throws BaseException
	{
		if(scannable >= mScannables.length)
			throw new InvalidParametersException();
		// Rounds the quotient to 8 decimals, as run() does with positions, then truncates toward zero.
		// Start 0, stop 7, step 0.7 gives 10 steps, so 11 points including both ends.
		return Math.abs((int)DataTools.roundDouble((mStopPosition[scannable] - mStartPosition[scannable]) / mStepSize[scannable], 8));
	}
	
	/** 
	 * Execute the GridScan.
	 *
	 * Use start() from Task to run a Scan.
	 */
	public Object run() throws BaseException
	{
		ArrayList<double[]> list = new ArrayList<double[]>();
		GridScanResults ret = new GridScanResults();
		
		// Min and max start at the extreme doubles so the first reading sets both. The strict
		// comparisons keep the first index on ties, and a NaN reading never updates them.
		double min = Double.MAX_VALUE;
		double max = -Double.MAX_VALUE;
		int points = 1;
		
		boolean finished = false;
		int index = 0;
		while(!finished)
		{
			double val = evaluate(mCurrentPosition);
			
			// Add Data
			double[] data = DataTools.addArray(mCurrentPosition, new double[]{val});
			list.add(data);
			
			// Track Minimum and Maximum
			if(val > max)
			{
				max = val;
				ret.maximum_index = index;
			}
			if(val < min)
			{
				min = val;
				ret.minumum_index = index;
			}
			
			
	        // Notify the Listeners
	        for (final ScanListener listener : getListeners()) 
	        {
	        	// Copies are taken because delivery is asynchronous and run() keeps changing
	        	// mCurrentIndex and mCurrentPosition in place.
	        	final int[] indexes = (int[]) DataTools.copyArray(mCurrentIndex);
	        	final double[] scannables = (double[]) DataTools.copyArray(mCurrentPosition);
	        	final double value = val;
	        	Invoker.Invoke(new Runnable()
	        	{
					@Override
					public void run() 
					{
						// A failing listener is only logged, so it can neither stop the scan nor
						// keep the other listeners from being notified.
						try
						{
							listener.onData(indexes, scannables, value);
						}
						catch(Throwable ex)
						{
							System.err.println(ex);
						}
					}
	        	}, Invoker.Mode.async);
			}
			
			
			// Check if scan finished
			for (int i = 0; i < mScannables.length; i++) 
			{
				// Advances like an odometer: scannable 0 moves fastest. When a position passes its
				// stop, it wraps to its start and the next scannable advances.
				mCurrentIndex[i]++;
				mCurrentPosition[i] += mStepSize[i];
				
				// Round value (To avoid accumulating errors)
				mCurrentPosition[i] = DataTools.roundDouble(mCurrentPosition[i], 8);
				
				if(mCurrentPosition[i] > mStopPosition[i])
				{
					mCurrentIndex[i] = 0;
					mCurrentPosition[i] = mStartPosition[i];
				}
				else
				{
					break;
				}
			}
				
			// The scan ends once every scannable has wrapped back to its start. This leaves
			// mCurrentIndex all zero and mCurrentPosition at the start, so run() can be repeated.
			if(DataTools.isEqual(mCurrentPosition, mStartPosition))
				finished = true;
			
			index++;
		}
			
		ret.data = list.toArray(new double[0][0]);
		return ret;
	}

	/**
	 * Implementation of the GridScanChart.
	 */
	public class GridScanChart2D extends MeshPlot implements ScanListener
	{
		/**
		 * Row is the index of scannable 1 and column the index of scannable 0, the same layout
		 * newChart2D fills.
		 */
		public synchronized void onData(int[] indexes, double[] scannables, double value) 
		{
			double[][] data = getData();
			data[indexes[1]][indexes[0]] = value;	
			updateData();
		}

	};
	
	/**
	 * Return a new Chart2D to display the GridScan.
	 * 
	 * @return the new Chart2D to display the GridScan.
	 * 
	 * @throws BaseException
	 */
	public GridScanChart2D newChart2D() throws BaseException
	{
   		// The chart is a 2D mesh, so exactly two scannables are required.
   		if(getScannables() == null || getScannables().length != 2)
    		throw new InvalidParametersException();

    	
    	// Read Results from result if available
    	GridScanResults res = null;
    	if(getResult() != null)
    		res = (GridScanResults)getResult();
    	
    	// Create the plot
		int m1_len = getNumberOfSteps(0) + 1;
		int m2_len = getNumberOfSteps(1) + 1;
		double[][] data = new double[m2_len][m1_len];
		
		int index = 0;
		// Point order in the results matches the odometer order of run(): point index = y * m1_len
		// + x. Without results, cells start as NaN and are filled as data arrives.
		for(int y=0; y < data.length; y++)
		{
			for(int x=0; x < data[0].length; x++)
			{
				data[y][x] = (res == null) ? Double.NaN : res.getValue(index);
				index++;
			}
		}
		
	
		GridScanChart2D plot = new GridScanChart2D();
		plot.setRange(getStartPosition()[0], getStopPosition()[0], getStartPosition()[1], getStopPosition()[1]);
		plot.setLabels(getScannables()[0].toString(), getScannables()[1].toString());
		plot.setData(data);
		
		// Add online display Plot to scan listener, if GridScan not finished
		if(getResult() == null)
			addListener(plot);

		return plot;
	}
	
	public static void main(String[] args)
	{
		try
		{
			final Motor.DummyMotor m1 = new Motor.DummyMotor("M1");
			final Motor.DummyMotor m2 = new Motor.DummyMotor("M2");
			IO.AnalogInput ai = new IO.AnalogInput("AI", null)
			{	
				@Override
				protected int read_hw() throws Device.DeviceException, ThreadInterruptedException 
				{
					ThreadTools.sleep(10);
					return (int)(10 * (m1.getPosition() /  (m2.getPosition() - 5)));				
				}

			};
			
			// Demo grid: 0 to 7 in steps of 0.7 gives 11 points and 2 to 9 in steps of 0.35 gives
			// 21, so 231 points in total.
			GridScan gs = new GridScan(new Scan.Scannable[]{m1, m2}, new double[]{0, 2}, new double[]{7, 9}, new double[]{0.7, 0.35}, 10, ai);
			
			// Online plot
			GridScanChart2D chart = gs.newChart2D();
			chart.showDialog((Window)null, "Online Plot");

			gs.start(true);
			
			GridScanResults res = (GridScanResults)gs.getResult();
			System.out.println("Min Index = " + res.minumum_index);
			System.out.println("Max Index = " + res.maximum_index);
			System.out.println("Data: ");
			for(int i=0; i < res.getPositions(); i++)
				System.out.println(i + " : " + DataTools.toString(res.getPosition(i)) + " = " + res.getValue(i));
			
			System.out.println("Execution Time = " + gs.getExecutionTime());
			
			// Off line plot
			chart = gs.newChart2D();
			chart.showDialog((Window)null, "Offline Plot");
		}
		catch(Exception ex)
		{
			System.err.println(ex);
		}
	}
}
