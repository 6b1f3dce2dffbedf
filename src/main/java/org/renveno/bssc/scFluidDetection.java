/*
 * Finds liquid positions as image column indexes by collapsing pixel differences into a per-column
 * profile and searching it for strong positive and negative peaks. Flow detection subtracts the
 * previous frame from the current one. Static detection subtracts the stored background, when one
 * is set, and differentiates the column sums. Both fill the single shared FluidDetectionReturn and
 * the work buffers sized by checkBufferSub, so each call returns the same object and the next call
 * overwrites it. With the native flag on, detection is done by a JNA-loaded library, whose binding
 * exists only after setUseNativeLibrary(true).
 */
package org.renveno.bssc;

import com.sun.jna.Native;
import com.sun.jna.win32.StdCallLibrary;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;

import org.renveno.Disposable;
import org.renveno.data.DataTools;
import org.renveno.imaging.ImagingFunctions;
import org.renveno.imaging.ImagingTools;
import org.renveno.imaging.ROI;
import org.renveno.math.ArrayFunctions;

public class scFluidDetection implements Disposable 
{
	/**
	 * Previous frame for flow detection. When null, the next doFlowDetection call only stores its
	 * frame and reports nothing.
	 */
	DataBuffer last_frame = null;
	/**
	 * Subtracted in static detection and in the pixel statistics. When null, no subtraction is
	 * done and the statistics methods return -1.
	 */
	DataBuffer background = null;
	boolean use_native_library = false;
	boolean display_img_proc_buffer = false;
	/**
	 * May be null, undefined or out of bounds. Readers go through getSafeROI instead of using it
	 * directly.
	 */
	ROI mROI = null;
    
    public scFluidDetection() 
    {
    	init();
    }  
    
	public void dispose()
	{
		// Only drops the reference to the native binding. Any exception is swallowed.
		try{ CloseRuntimeNativeLibraryLink(); }catch (Exception ex){}
  	}
    public void init()
    {
    	// Clears only the previous frame, so the next flow call becomes a priming call again. The
    	// background is kept.
    	last_frame = null;
    }
    public void setUseNativeLibrary(boolean value)
    {
    	use_native_library = value;
    	// The library is loaded only when the flag is turned on. Turning the flag off leaves the
    	// binding loaded.
    	if(use_native_library)
    		OpenRuntimeNativeLibraryLink();
    }
    public boolean getUseNativeLibrary()
    {
    	return use_native_library;
    }
    public void setDisplayImgProcBuffer(boolean value)
    {
    	display_img_proc_buffer = value;
    }
    public boolean getDisplayImgProcBuffer()
    {
    	return display_img_proc_buffer;
    }
    public void setROI(ROI value)
    {
    	mROI = value;
    	// With the native path on, value must not be null, because its fields are read here to
    	// forward the bounds.
    	if(use_native_library)
    		fd.SetROI(value.xmin, value.ymin, value.xmax, value.ymax);
    }
    public ROI getROI()
    {
    	return mROI;
    }
    public ROI getSafeROI(int full_width, int full_height) 
    {
		ROI roi = mROI;
		ROI full_image = new ROI(0,0, full_width, full_height);
		// For example, with a null or undefined ROI on a 640x480 image, the result is
		// ROI(0,0,640,480).
		if(roi == null || !roi.isDefined() || !roi.isInside(full_image))
			roi = full_image;	
		
		return roi;
	}
    public void setParameters(int min_peak_distance, int max_number_of_peaks, boolean detect_single_peaks)
    {
    	// Non-positive values fall back to defaults. For example, setParameters(0, -1, true)
    	// stores a distance of 100 and a limit of 3 peaks.
    	if(max_number_of_peaks <= 0)
    		max_number_of_peaks = 3;
    	if(min_peak_distance <= 0)
    		min_peak_distance = 100;
    	
    	mMinPeakDistance = min_peak_distance;
    	mMaxNumberOfPeaks = max_number_of_peaks;
    	mDetectSinglePeaks = detect_single_peaks;
    }
    public void setBackground(BufferedImage image)
    {
    	if(image == null)
    	{
    		background = null;
    		return;
    	}
    	
    	// Raster.getData returns a copy of the image data, so later changes to the image do not
    	// affect the stored background.
    	background = ((BufferedImage)image).getData().getDataBuffer();
    	
    	if(use_native_library)
    	{
    		// The native path needs a byte-backed image; any other buffer type makes this cast
    		// throw.
    		DataBufferByte buf = (DataBufferByte)((BufferedImage)image).getData().getDataBuffer();
    		fd.SetBackground(buf.getData(), image.getWidth(), image.getHeight());
    	}
    }
    /**
     * JNA binding with the stdcall convention. The detection calls fill positions, and their
     * return value is used as the count written.
     */
    public interface FluidDetection extends StdCallLibrary 
    {
    	void SetROI(int xmin, int ymin, int xmax, int ymax);
		void SetBackground(byte[] data, int width, int height);
		int FlowDetection(byte[] data, int width, int height, int[] positions, int max_positions);
		int StaticDetection(byte[] data, int width, int height, int[] positions, int max_positions);
	}
	/**
	 * Result holder reused across calls. position holds column indexes, and sum_buffer points at
	 * the internal column-sum array rather than a copy.
	 */
	public class FluidDetectionReturn
	{
		public Boolean found = false;
		public int[] position;
		public int[] sum_buffer;
		
		FluidDetectionReturn(){}
	};
	
	FluidDetectionReturn ret = new FluidDetectionReturn();
	/**
	 * Signed pixel differences, their byte rescaling for display, and one column sum per image
	 * column.
	 */
	DataBuffer mBufferSub = null;
    DataBuffer mTranslatedBufferSub = null;
    int[] mSumBuffer = null;

	private int mMinPeakDistance = 100;
	private int mMaxNumberOfPeaks = 3;
	private boolean mDetectSinglePeaks;
	/**
	 * Output lists handed to getMinMaxPeaks, shared by all three peak searches.
	 */
	private final ArrayList<Integer> max_peaks=new ArrayList<Integer>();
	private final ArrayList<Integer> min_peaks=new ArrayList<Integer>();
    
	public synchronized FluidDetectionReturn doFlowDetection(BufferedImage image)
	{
		ret.found = false;
		
		if(use_native_library)
			return doFlowDetectionNative(image);
		
		// The first frame only primes last_frame, so the first call always returns found=false.
		if(last_frame == null)
		{
			last_frame = image.getData().getDataBuffer();
			return ret;
		}
		
		DataBuffer cur_frame = image.getData().getDataBuffer();
		int width = image.getWidth();
		int height = image.getHeight();
		int buffer_size = cur_frame.getSize();
		
		checkBufferSub(cur_frame, width, height);
		
		ROI roi = getSafeROI(width, height);
		
		// Reset to empty so that appendDetectedMeniscus counts the peak limit per call.
		ret.position = new int[0];
		ret.sum_buffer = mSumBuffer;
	
		ImagingFunctions.MinMax subbuf_minmax = ImagingFunctions.subtractImage(cur_frame, last_frame, width, roi, mBufferSub);
		ImagingFunctions.sumImageVertically(mBufferSub, width, roi, mSumBuffer);
		
		// The threshold scales with ROI height. For example, 50 rows gives ±500 for paired peaks,
		// while an isolated positive peak needs 1000.
		int threshold = roi.getHeight() * 10;
		searchPositivePeaksCloseToNegativePeaks(mSumBuffer, threshold, -threshold, mMinPeakDistance, roi);
		if(mDetectSinglePeaks)
		{
			searchIsolatedPositivePeaks(mSumBuffer, (int)(threshold*2.0), -threshold, mMinPeakDistance, roi, true);
			searchIsolatedNegativePeaks(mSumBuffer, threshold, (int)(-threshold*2.0), mMinPeakDistance, roi, true);
		}
		
		// Stored after detection, so the next call compares against this frame.
		last_frame = cur_frame;
		
		if(display_img_proc_buffer)
		{
			// Display mode overwrites the caller's image with the rescaled difference; this
			// happens only after detection has finished.
			ImagingFunctions.translateImage(mBufferSub, width, subbuf_minmax.min.intValue(), subbuf_minmax.max.intValue(),  roi, mTranslatedBufferSub);
			ImagingTools.setImageData(image, mTranslatedBufferSub);
		}
		
		return ret;
	}
	
	
	public synchronized FluidDetectionReturn doStaticDetection(BufferedImage image)
	{
		ret.found = false;
		
		if(use_native_library)
			return doStaticDetectionNative(image);
		
		DataBuffer buffer = image.getData().getDataBuffer();
		int width = image.getWidth();
		int height = image.getHeight();
		checkBufferSub(buffer, width, height);
		
		ROI roi = getSafeROI(width, height);

		if(background != null)
		{
			ImagingFunctions.MinMax subbuf_minmax = ImagingFunctions.subtractImage(background, buffer, width, roi, mBufferSub);
			// From here on, the column sums are taken over the difference instead of the raw
			// image.
			buffer = mBufferSub;
			if(display_img_proc_buffer)
			{
				ImagingFunctions.translateImage(mBufferSub, width, subbuf_minmax.min.intValue(), subbuf_minmax.max.intValue(),  roi, mTranslatedBufferSub);
				ImagingTools.setImageData(image, mTranslatedBufferSub);
			}
		}
		
		ret.sum_buffer = mSumBuffer;
		ret.position = new int[0];
		
		
        ImagingFunctions.sumImageVertically(buffer, width, roi, mSumBuffer);
        // Edges show up as peaks in the slope of the column profile. rect limits the slope to the
        // ROI interior, from xmin+1 to xmax-1.
        int[] derivative = ArrayFunctions.derivative(mSumBuffer);
        derivative = ArrayFunctions.rect(derivative, roi.xmin+1, roi.xmax-1);
        
        int[] minmaxder = ArrayFunctions.getMinMax(derivative);
        int minder = minmaxder[0];
        int maxder = minmaxder[1];
        
        // Example: with an ROI height of 50 and a largest slope of 900, the threshold is max(100,
        // 300) = 300.
        int threshold = Math.max(2*roi.getHeight(), maxder/3);
        int threshold_pos = threshold;
        int threshold_neg = -threshold;
		
		searchPositivePeaksCloseToNegativePeaks(derivative, threshold_pos, threshold_neg, mMinPeakDistance, roi);
        
        if(mDetectSinglePeaks)
		{
			searchIsolatedPositivePeaks(derivative, (int)(threshold_pos*1.5), threshold_neg, mMinPeakDistance, roi, true);
			searchIsolatedNegativePeaks(derivative, threshold_pos, (int)(threshold_neg*1.5), mMinPeakDistance, roi, true);
		}
        
        return ret;
	}
	
	private void checkBufferSub(DataBuffer buffer, int width, int height)
    {
		int buffer_size = buffer.getSize();
		// Reallocation happens only when the sample count changes; otherwise the buffers from the
		// earlier call are reused.
		if(mBufferSub == null || mBufferSub.getSize() != buffer_size)
		{
			mBufferSub = new DataBufferInt(buffer_size);
	        mTranslatedBufferSub = new DataBufferByte(buffer_size);
	        mSumBuffer = new int[width];
		}
    }
	
	/**
	 * Averages each column's brightness over the ROI rows, then convolves with a box of 1.2 times
	 * the peak distance (120 ones for a distance of 100). Returns true if any convolved value is
	 * below 10.
	 */
	private boolean detectDarkLiquid(BufferedImage image, ROI roi) 
	{
		int width = image.getWidth();
		int[] aux = new int[width];
		int[] oper = new int[(int)(mMinPeakDistance*1.2)];
		for(int i=0;i<oper.length;i++) oper[i]=1;
		
		ImagingFunctions.sumImageVertically(image.getData().getDataBuffer(), width, roi, aux);
		aux = DataTools.getSubArray(aux, roi.xmin, roi.getWidth());
		aux = ArrayFunctions.scale(aux, 1./(double)roi.getHeight());
		
		int[] convolve = ArrayFunctions.convolve(aux, oper);
		
		for(int i : convolve)
		{
			if(i<10)
				return true;
		}
		
		return false;
	}
	
	public synchronized int getMaximumPixelVariation(BufferedImage image)
	{
		DataBuffer buffer = image.getData().getDataBuffer();
		int width = image.getWidth();
		int height = image.getHeight();
		checkBufferSub(buffer, width, height);
		
		ROI roi = getSafeROI(width, height);

		if(background != null)
		{
			ImagingFunctions.subtractImage(background, buffer, width, roi, mBufferSub);
			// Takes the largest absolute difference over the whole difference buffer. For example,
			// a minimum of -40 and a maximum of 25 give 40.
			int[] min_max = ArrayFunctions.getMinMax(((DataBufferInt)mBufferSub).getData());
			return Math.max(Math.abs(min_max[0]), Math.abs(min_max[1]));
		}
		else
			return -1;
	}
	public synchronized int getDirtyPixels(BufferedImage image, int threshold)
	{
		DataBuffer buffer = image.getData().getDataBuffer();
		int width = image.getWidth();
		int height = image.getHeight();
		checkBufferSub(buffer, width, height);
		
		ROI roi = getSafeROI(width, height);

		if(background != null)
		{
			ImagingFunctions.subtractImage(background, buffer, width, roi, mBufferSub);
			// Counts only differences at or above threshold, so pixels that turn darker than the
			// background in the sign used here are not counted.
			int dirty_pixels = ArrayFunctions.countGreaterOrEqual(((DataBufferInt)mBufferSub).getData(), threshold);
			return dirty_pixels;
		}
		else
			return -1;
	}
	public synchronized double getDirtyPixelsRate(BufferedImage image, int threshold)
	{
		int i = getDirtyPixels(image, threshold);
		if(i<0)
			return Double.NaN;
		
		int pixels = image.getWidth() * image.getHeight();
		
		if(pixels == 0)
			return Double.NaN;
		
		// Example: 1200 dirty pixels on a 640x480 image give 1200/307200 ≈ 0.0039.
		double rate = (double)i / (double)pixels;
		return rate;
	}
	/**
	 * Pairs each positive peak with the first unused negative peak closer than peak_distance, and
	 * reports their midpoint as an image column. For example, peaks 140 and 160 give 150.
	 */
	private void searchPositivePeaksCloseToNegativePeaks(int[] function, int pos_threshold, int neg_threshold, int peak_distance, ROI roi)
	{
		ArrayFunctions.getMinMaxPeaks(function, pos_threshold, neg_threshold, peak_distance, max_peaks, min_peaks);
		for (final int max_peak : max_peaks)
		{
			for (final int min_peak : min_peaks)
			{
				if (Math.abs(min_peak - max_peak) < peak_distance)
				{
					appendDetectedMeniscus((max_peak + min_peak) / 2);
					// The matched negative peak is removed so it cannot pair with a second
					// positive peak. The break must follow at once, because continuing over the
					// changed list would throw ConcurrentModificationException.
					min_peaks.remove(Integer.valueOf(min_peak));
					break;
				}
			}
		}
	}
	/**
	 * Reports positive peaks with no negative peak within peak_distance. It can move forward to
	 * the lowest value within half the distance, stopping once the value is at or below zero.
	 * Example: a peak at 200 with distance 100 scans columns 200 to 250.
	 */
	private void searchIsolatedPositivePeaks(int[] function, int pos_threshold, int neg_threshold, int peak_distance, ROI roi, boolean search_start_of_peak)
	{
		ArrayFunctions.getMinMaxPeaks(function, pos_threshold, neg_threshold, peak_distance, max_peaks, min_peaks);
		for (final int max_peak : max_peaks)
		{
			boolean isolated = true;
			for (final int min_peak : min_peaks)
			{
				if (Math.abs(min_peak - max_peak) < peak_distance)
				{
					isolated = false;
					break;
				}
			}
			if(isolated)
			{
				int index = max_peak;
				if(search_start_of_peak)
				{
					// Clamped so the scan never passes the last array element.
					int max_start_peak = Math.min(index + peak_distance/2, function.length-1);
					for(int i=index;i<=max_start_peak;i++)
					{
						if(function[i] < function[index])
							index = i;
						if(function[index] <= 0)
							break;
					}
				}
				appendDetectedMeniscus(index);
			}
		}
	}
	/**
	 * Mirror of the positive search: it walks backward toward the highest value. The break after
	 * appending means that at most the first isolated negative peak is reported per call.
	 */
	private void searchIsolatedNegativePeaks(int[] function, int pos_threshold, int neg_threshold, int peak_distance, ROI roi, boolean search_start_of_peak)
	{
		ArrayFunctions.getMinMaxPeaks(function, pos_threshold, neg_threshold, peak_distance, max_peaks, min_peaks);
		for (final int min_peak : min_peaks)
		{
			boolean isolated = true;
			for (final int max_peak : max_peaks)
			{
				if (Math.abs(min_peak - max_peak) < peak_distance)
				{
					isolated = false;
					break;
				}
			}
			if(isolated)
			{
				int index = min_peak;
				if(search_start_of_peak)
				{
					// Example: a peak at 300 with distance 100 scans back from 300 to 250, clamped
					// at 0.
					int min_start_peak = Math.max(index - peak_distance/2, 0);
					for(int i=index;i>=min_start_peak;i--)
					{
						if(function[i] > function[index])
							index = i;
						if(function[index] >= 0)
							break;
					}
				}
				appendDetectedMeniscus(index);
				break;
			}
		}
	}
	/**
	 * Rejects a position once the limit is reached or when it lies within mMinPeakDistance of one
	 * already kept. Example: with 150 kept and a distance of 100, 220 is dropped and 260 is added.
	 */
	private void appendDetectedMeniscus(int position)
	{
		if(ret.position.length >= mMaxNumberOfPeaks)
			return;
		
		for(int pos : ret.position)
			if(Math.abs(position - pos) < mMinPeakDistance)
				return;
		
		ret.position = DataTools.addArray(ret.position, new int[]{position});
		ret.found = true;
	}
	
	private FluidDetection fd = null;
	void CloseRuntimeNativeLibraryLink()
	{
		fd = null;
	}
	void OpenRuntimeNativeLibraryLink()
	{
		// Loads the library only once; later calls keep the existing binding.
		if(fd == null)
			fd = (FluidDetection)Native.loadLibrary("FluidDetection", FluidDetection.class);
	}
	public FluidDetectionReturn doFlowDetectionNative(BufferedImage image)
	{
		DataBufferByte buf = (DataBufferByte)image.getData().getDataBuffer();
		// The native call can report at most 10 positions.
		int[] pos_buf = new int[10];
		int num_pos = fd.FlowDetection(buf.getData(), image.getWidth(), image.getHeight(), pos_buf, pos_buf.length);
		if(num_pos > 0)
		{
			ret.found = true;
			ret.position = DataTools.getSubArray(pos_buf, 0, num_pos);
		}
		if(display_img_proc_buffer)
		{
			ImagingTools.setImageData(image, buf);
		}
		return ret;
	}
	public FluidDetectionReturn doStaticDetectionNative(BufferedImage image)
	{
		DataBufferByte buf = (DataBufferByte)image.getData().getDataBuffer();
		int[] pos_buf = new int[10];
		int num_pos = fd.StaticDetection(buf.getData(), image.getWidth(), image.getHeight(), pos_buf, pos_buf.length);
		if(num_pos > 0)
		{
			ret.found = true;
			ret.position = DataTools.getSubArray(pos_buf, 0, num_pos);
		}
		if(display_img_proc_buffer)
		{
			ImagingTools.setImageData(image, buf);
		}
		return ret;
	}
	/**
	 * Trims a 2-pixel border and builds a grayscale row-brightness profile, then smooths it,
	 * removes its linear trend and takes the absolute slope. The first two strong slope peaks
	 * bound the returned ROI vertically. Returns null on any exception.
	 */
	public ROI detectCapillary(BufferedImage image)
	{
		try
		{
			int width = image.getWidth();
			int height = image.getHeight();
			ROI roi = new ROI(2, 2, width-4, height-4);
			BufferedImage roi_image = ImagingTools.copyToGrayscale(image, roi);
			DataBufferByte buf = (DataBufferByte)roi_image.getData().getDataBuffer();
			int roi_width = roi_image.getWidth();
			int roi_height = roi_image.getHeight();
			double[] sum_buffer = new double[roi_height];
			ImagingFunctions.sumImageHorizontally(buf, roi_width, new ROI(0,0,roi_width,roi_height), sum_buffer);
			
			//filter the row profile and locate the capillary edges from its derivative
			double[] normalized_buffer = ArrayFunctions.scale(sum_buffer, 1./(double)roi_width);
			double[] filtered_buffer = ArrayFunctions.filterWeightedCentralMovingAverage(normalized_buffer, 10);
			double[] filtered_no_dc_buffer = ArrayFunctions.removeLinearOffset(filtered_buffer);
			double[] derivative = ArrayFunctions.derivative(filtered_no_dc_buffer);
			double[] abs_derivative = ArrayFunctions.abs(derivative);
			
			double[] min_max = ArrayFunctions.getMinMax(abs_derivative);
			double max_deriv = min_max[1];
			// Peaks must reach 30% of the steepest edge. For example, a maximum of 12 gives a
			// threshold of 3.6.
			double threshold = 0.3 * max_deriv;
			int[] peaks = ArrayFunctions.getMaxPeaks(abs_derivative, threshold, 50.0);
			
			// The negated comparison also rejects a NaN maximum, not just one below 1.
			if(peaks.length < 2 || !(max_deriv >= 1.0))
				return null;
			
			// Peak indexes are rows of the trimmed image, so roi.ymin (2) shifts them back to
			// full-image rows.
			roi = new ROI(2, roi.ymin + peaks[0], width-4, roi.ymin + peaks[1]);
			return roi;
		}catch(Exception e)
		 {}
		
		return null;
	}
	public Double getContrastValue(BufferedImage image)
	{
		try{
			int width = image.getWidth();
			int height = image.getHeight();
			ROI roi = getSafeROI(width, height);
			BufferedImage roi_image = ImagingTools.copyToGrayscale(image, roi);
			roi_image = ImagingTools.sobel(roi_image);
			byte[] data = ((DataBufferByte)roi_image.getData().getDataBuffer()).getData();
			// Mean Sobel response per ROI pixel. Any failure yields null instead of a value.
			return (double)ArrayFunctions.integrate(data)/data.length;
		}catch(Exception e)
		 {}
		
		return null;
	}
}
