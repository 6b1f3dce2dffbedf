/*
 * Defines the base for stages in an image pipeline: each filter receives images through
 * onNewImage, transforms them with its own process method and pushes the result on through the
 * ImageSource it extends. When disabled, a filter forwards the incoming image unchanged; when
 * process throws, the exception is pushed and null is pushed as the image. Most nested classes are
 * one-line wrappers around ImagingTools operations, while DifferenceFilter and PluginFilter keep
 * state between frames. Their getter and setter pairs are the properties a configuration form can
 * edit.
 */
package org.renveno.imaging;

import java.awt.image.BufferedImage;
import java.io.Serializable;

import org.renveno.BaseException;
import org.renveno.reflection.Plugin;

/**
 * Basic ImageFilter class. Inherit from this class to create your new ImageFilter processing plugin.
 */
public abstract class ImageFilter extends  ImageSource implements ImageListener, Serializable
{

	public static class SubImageFilter extends ImageFilter
	{

		ROI mROI;

		public void setROI(ROI roi)
		{
			mROI = roi;
		}

		public ROI getROI()
		{
			return mROI;
		}

		/**
		 * Returns the stored ROI only when it is defined and lies inside the image shrunk by one
		 * pixel on each side; otherwise that inner region is used. For a 640 by 480 image the
		 * fallback is ROI(1, 1, 638, 478).
		 */
		public ROI getSafeROI(int full_width, int full_height)
		{
			ROI roi = mROI;
			final ROI full_image = new ROI(1, 1, full_width - 2, full_height - 2);
			if(roi == null || !roi.isDefined() || !roi.isInside(full_image))
				roi = full_image;
			return roi;
		}

		public BufferedImage process(BufferedImage image)  throws BaseException
		{
			// With a null image the stored ROI is passed as is, since there are no dimensions to
			// check it against.
			return ImagingTools.copy(image, (image == null) ? mROI : getSafeROI(image.getWidth(), image.getHeight()));
		}
	}

	public static class BufferFilter extends ImageFilter
	{

		public BufferedImage process(BufferedImage image)  throws BaseException
		{
			return ImagingTools.copy(image);
		}
	}

	public static class GrayscaleFilter extends ImageFilter
	{

		public BufferedImage process(BufferedImage image)   throws BaseException
		{
			return ImagingTools.convertToGrayscale(image);
		}
	}

	public static class BlurFilter extends ImageFilter
	{

		public BufferedImage process(BufferedImage image)  throws BaseException
		{
			return ImagingTools.blur(image);
		}
	}

	public static class EdgeDetectFilter extends ImageFilter
	{

		public BufferedImage process(BufferedImage image)  throws BaseException
		{
			return ImagingTools.edgeDetect(image);
		}
	}

	public static class PrewittFilter extends ImageFilter
	{

		public BufferedImage process(BufferedImage image)  throws BaseException
		{
			return ImagingTools.prewitt(image);
		}
	}

	public static class SharpenFilter extends ImageFilter
	{

		public BufferedImage process(BufferedImage image)  throws BaseException
		{
			return ImagingTools.sharpen(image);
		}
	}

	public static class SobelFilter extends ImageFilter
	{

		public BufferedImage process(BufferedImage image)  throws BaseException
		{
			return ImagingTools.sobel(image);
		}
	}

	public static class GaussianBlurFilter extends ImageFilter
	{

		public BufferedImage process(BufferedImage image)  throws BaseException
		{
			return ImagingTools.gaussianBlur(image);
		}
	}

	public static class DifferentialEdgeDetect extends ImageFilter
	{

		public BufferedImage process(BufferedImage image)  throws BaseException
		{
			return ImagingTools.differentialEdgeDetect(image);
		}
	}

	/** converts image to grayscale and substracts the previous acqiured image
	 *
	 */
	public static class DifferenceFilter extends ImageFilter
	{

		/**
		 * Grayscale copy of the last frame; null until the first frame arrives and set back to
		 * null whenever a null image arrives.
		 */
		private BufferedImage previous = null;

		@Override
		public BufferedImage process(BufferedImage image) throws BaseException
		{
			// Returns null for the first frame and for any frame after a null one, since there is
			// nothing to subtract from yet; later frames yield this frame minus the previous one,
			// both in grayscale.
			BufferedImage ret = null;
			if(image != null)
			{
				image = ImagingTools.copyToGrayscale(image);
				if(previous != null)
					ret = ImagingFunctions.subtractImage(image, previous);
			}

			previous = image;
			return ret;
		}
	}

	public static class StraightFilter extends ImageFilter
	{

		public BufferedImage process(BufferedImage image)  throws BaseException
		{
			return image;
		}
	}

	public static class InvertFilter extends ImageFilter
	{

		public BufferedImage process(BufferedImage image)  throws BaseException
		{
			return ImagingTools.invert(image, false);
		}
	}

	public static class LogFilter extends ImageFilter
	{

		public BufferedImage process(BufferedImage image)  throws BaseException
		{
			return ImagingTools.log(image, false);
		}
	}

	public static class BitwiseOperationFilter extends ImageFilter
	{

		/**
		 * The second operand comes either from a fixed image or from another source's last image;
		 * each constructor sets exactly one of these and leaves the other null.
		 */
		final ImageSource mImageSource;
		final BufferedImage mImage;
		private ImagingTools.BitwiseOperation mBitwiseOperation = ImagingTools.BitwiseOperation.XOR;

		public void setOperation(ImagingTools.BitwiseOperation value)
		{
			mBitwiseOperation = value;
		}

		public ImagingTools.BitwiseOperation getOperation()
		{
			return mBitwiseOperation;
		}

		public BitwiseOperationFilter(final ImageSource source, final ImagingTools.BitwiseOperation op)
		{
			mImageSource = source;
			mImage = null;
			mBitwiseOperation = op;
		}

		public BitwiseOperationFilter(final BufferedImage img, final ImagingTools.BitwiseOperation op)
		{
			mImageSource = null;
			mImage = img;
			mBitwiseOperation = op;
		}

		public BufferedImage process(BufferedImage image)  throws BaseException
		{
			if(image == null)
				return null;

			// The fixed image takes priority; when no second operand is available the input passes
			// through unchanged.
			BufferedImage img = mImage;
			if(img == null && mImageSource != null)
				img = mImageSource.getLastImage();
			if(img != null)
				image = ImagingTools.doBitwiseOperation(image, img, mBitwiseOperation, false);
			return image;
		}
	}

	public static class RescaleFilter extends ImageFilter
	{

		private double mFactor = 1.0;

		public void setFactor(double value)
		{
			mFactor = value;
		}

		public double getFactor()
		{
			return mFactor;
		}
		private double mOffset = 0.0;

		public void setOffset(double value)
		{
			mOffset = value;
		}

		public double getOffset()
		{
			return mOffset;
		}

		public RescaleFilter()
		{
		}

		public RescaleFilter(final double factor, final double offset)
		{
			setFactor(factor);
			setOffset(offset);
		}

		public BufferedImage process(BufferedImage image)  throws BaseException
		{
			return ImagingTools.rescale(image, mFactor, mOffset, false);
		}
	}

	public static class PluginFilter extends ImageFilter
	{

		private String mFile = null;

		/**
		 * Setting the file at once stops any loaded plugin and loads the new one.
		 */
		public void setFile(String value)
		{
			mFile = value;
			load();
		}

		public String getFile()
		{
			return mFile;
		}
		/**
		 * Transient, so after deserialization it is null and process loads the plugin again on the
		 * next frame.
		 */
		transient ImageFilterPlugin mPlugin = null;

		/**
		 * Loads with this filter as the plugin's parent, which is what ImageFilterPlugin.getFilter
		 * casts back. Any failure while stopping or loading is printed, and a failed load leaves
		 * mPlugin null.
		 */
		private void load()
		{

			try
			{
				if(mPlugin != null)
					mPlugin.stop();
			}
			catch(Exception ex)
			{
				System.err.println(ex);
			}

			mPlugin = null;
			try
			{
				mPlugin = (ImageFilterPlugin)Plugin.load(mFile, this);
				mPlugin.start();
			}
			catch(Exception ex)
			{
				mPlugin = null;
				System.err.println(ex);
			}
		}

		public BufferedImage process(BufferedImage image)  throws BaseException
		{
			// Loading is retried on every frame while no plugin is loaded, and repeated whenever
			// the plugin reports a change; until a load succeeds, each frame yields null.
			if(mPlugin == null || mPlugin.hasChanged())
				load();

			if(mPlugin == null)
				return null;

			return mPlugin.execute(image);
		}

		@Override
		public void dispose()
		{
			// Stop failures are printed rather than thrown, so the base class cleanup always runs.
			try
			{
				if(mPlugin != null)
					mPlugin.stop();
			}
			catch(Exception ex)
			{
				System.err.println(ex);
			}

			mPlugin = null;
			super.dispose();
		}
	}

	/**
	 * This method is called when new image is available in the source which this image is attached to.
	 * @param image new image
	 */
	public void onNewImage(Object origin, BufferedImage image)
	{
		BufferedImage processed_image = null;
		try
		{
			processed_image = (mEnabled) ? process(image) : image;
		}
		catch(Exception ex)
		{
			pushException(ex);
		}

		pushNewImage(processed_image);
	}

	public void onException(Object origin, Exception ex)
	{
		pushException(ex);
	}

	abstract public BufferedImage process(BufferedImage image)  throws BaseException;

	@Override
	protected  void onInit() throws BaseException {}

	/**
	 * Defaults to true; when false, onNewImage forwards images without calling process.
	 */
	private boolean mEnabled = true;

	public void setEnabled(boolean value)
	{
		mEnabled = value;
	}

	public boolean isEnabled()
	{
		return mEnabled;
	}
}
