/*
 * Provides low-level pixel operations on BufferedImage objects and raw DataBuffers. Each
 * BufferedImage wrapper builds a whole-image ROI when none is given and passes the image width as
 * stride to a DataBuffer overload, which walks the ROI from xmin/ymin inclusive to xmax/ymax
 * exclusive at index x+y*stride, one element per pixel. Image subtraction passes its min and max
 * to translateImage, which rescales into 0..255 and writes the result back through
 * ImagingTools.setImageData. Pixel, row and column readers reduce colour with RGBPixelConvertMode,
 * and grayscale mode reads bytes from ImagingTools.copyToGrayscale. The file also converts between
 * byte[][] and 8-bit gray images, and finds the coordinates of matching values in double arrays.
 */
package org.renveno.imaging;

import java.awt.Point;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.util.ArrayList;

import org.renveno.data.DataTools;

/**
 * Class which implements various low level imaging functions
 */
public class ImagingFunctions
{
	/**
	 * Holds either two pixel values (subtractImage) or two array indexes (getMinMaxIndexes),
	 * depending on which method filled it.
	 */
	public static class MinMax
	{
		public Integer min;
		public Integer max;
	}

	/**
	 * Subtracts image2 from image1 into an int buffer and rescales the differences into a new
	 * 8-bit gray image using the min and max that the subtraction returns. image2 is indexed with
	 * image1's width as stride.
	 */
	public static BufferedImage subtractImage( BufferedImage image1, BufferedImage image2 )
	{
		ROI roi = new ROI(0,0,image1.getWidth(),image1.getHeight());

		// An int buffer keeps negative differences until they are rescaled.
		DataBuffer buffer_sub = new DataBufferInt(image1.getData().getDataBuffer().getSize());
		ImagingFunctions.MinMax min_max = ImagingFunctions.subtractImage(
				image1.getData().getDataBuffer(),
				image2.getData().getDataBuffer(),
				image1.getWidth(),
				roi,
				buffer_sub);

		BufferedImage ret = new BufferedImage(image1.getWidth(), image1.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
		// getData() returns a copy of the raster, so the translated values reach ret only through
		// setImageData.
		DataBuffer translation_buffer = ret.getData().getDataBuffer();
		ImagingFunctions.translateImage(buffer_sub, image1.getWidth(), min_max.min, min_max.max, roi, translation_buffer);
		ImagingTools.setImageData(ret, translation_buffer);
		return ret;
	}

	/**
	 * Stores v1-v2 at each ROI index of result and returns the smallest and largest input values
	 * v1 and v2, not the differences. For an empty ROI, the result keeps the starting values min
	 * 256 and max -256.
	 */
	public static ImagingFunctions.MinMax subtractImage( DataBuffer buffer1, DataBuffer buffer2, int stride, ROI roi, DataBuffer result )
	{
		int min_pix_val =  256;
		int max_pix_val = -256;

		for( int x=roi.xmin; x<roi.xmax; x++ )
		{
			for( int y=roi.ymin; y<roi.ymax; y++ )
			{
				int index = x+y*stride;
				int v1 = buffer1.getElem( index );
				int v2 = buffer2.getElem( index );

				result.setElem( index, v1-v2 );

				// Ordering the pair first means each value is checked against only one of the
				// running min or max.
				int mini, maxi;
				if(v1<v2)
				{
					mini=v1;
					maxi=v2;
				}
				else
				{
					mini=v2;
					maxi=v1;
				}

				if( mini < min_pix_val )
				{
					min_pix_val = mini;
				}
				if( maxi > max_pix_val )
				{
					max_pix_val = maxi;
				}
			}
		}

		ImagingFunctions.MinMax ret = new ImagingFunctions.MinMax();
		ret.max = max_pix_val;
		ret.min = min_pix_val;
		return ret;
	}

	/**
	 * Treats the ROI's x range as positions in a one-dimensional profile and returns where the
	 * smallest and largest values sit. The comparisons are strict, so the first occurrence wins a
	 * tie: for {5,9,2,9} over 0..4, max is index 1 and min is index 2.
	 */
	public static ImagingFunctions.MinMax getMinMaxIndexes( int[] buffer, ROI roi )
	{
		int maxval = Integer.MIN_VALUE;
		int minval = Integer.MAX_VALUE;
		int maxx = 0;
		int minx = 255;

		for( int i=roi.xmin; i<roi.xmax; i++ )
		{
			int pix = buffer[i];
			if( pix > maxval )
			{
				maxval = pix;
				maxx = i;
			}
			if( pix < minval )
			{
				minval = pix;
				minx = i;
			}
		}

		ImagingFunctions.MinMax ret = new ImagingFunctions.MinMax();
		ret.min = minx;
		ret.max = maxx;
		return ret;
	}

	public static int[] sumImageVertically( BufferedImage image )
	{
		return ImagingFunctions.sumImageVertically(image, null);
	}

	public static int[] sumImageVertically( BufferedImage image, ROI roi )
	{
		if( roi == null )
			roi = new ROI( 0, 0, image.getWidth(), image.getHeight() );

		// The array spans the full width and is indexed by absolute x, so columns outside the ROI
		// stay 0.
		int[] ret = new int[ image.getWidth() ];
		ImagingFunctions.sumImageVertically( image.getData().getDataBuffer(), image.getWidth(), roi, ret);
		return ret;
	}

	/**
	 * Sums each ROI column over rows ymin..ymax-1 into presult[x], so presult needs at least xmax
	 * entries. A column holding 10, 20 and 30 gives 60.
	 */
	public static void sumImageVertically( DataBuffer buffer, int stride, ROI roi, int[] presult )
	{
		int index=0;
		for( int x=roi.xmin; x<roi.xmax; x++ )
		{
			int aux = 0;
			for( int y=roi.ymin; y<roi.ymax; y++ )
			{
				index = x+y*stride;
				aux += buffer.getElem( index );
			}
			presult[x] = aux;
		}
	}

	/**
	 * Same as the int version, but the sums are accumulated as doubles.
	 */
	public static void sumImageVertically( DataBuffer buffer, int stride, ROI roi, double[] presult )
	{
		int index=0;
		for( int x=roi.xmin; x<roi.xmax; x++ )
		{
			double aux = 0;
			for( int y=roi.ymin; y<roi.ymax; y++ )
			{
				index = x+y*stride;
				aux += buffer.getElem( index );
			}
			presult[x] = aux;
		}
	}

	public static int[] sumImageHorizontally( BufferedImage image )
	{
		return ImagingFunctions.sumImageHorizontally(image, null);
	}

	public static int[] sumImageHorizontally( BufferedImage image, ROI roi )
	{
		if( roi == null )
			roi = new ROI( 0, 0, image.getWidth(), image.getHeight() );

		// The array spans the full height and is indexed by absolute y.
		int[] ret = new int[ image.getHeight() ];
		ImagingFunctions.sumImageHorizontally( image.getData().getDataBuffer(), image.getWidth(), roi, ret);
		return ret;
	}

	/**
	 * Sums each ROI row over columns xmin..xmax-1 into presult[y], so presult needs at least ymax
	 * entries.
	 */
	public static void sumImageHorizontally( DataBuffer buffer, int stride, ROI roi, int[] presult )
	{
		int index=0;
		for( int y=roi.ymin; y<roi.ymax; y++ )
		{
			int aux = 0;
			for( int x=roi.xmin; x<roi.xmax; x++ )
			{
				index = x+y*stride;
				aux += buffer.getElem( index );
			}
			presult[y] = aux;
		}
	}

	/**
	 * Same as the int version, but the sums are accumulated as doubles.
	 */
	public static void sumImageHorizontally( DataBuffer buffer, int stride, ROI roi, double[] presult )
	{
		int index=0;
		for( int y=roi.ymin; y<roi.ymax; y++ )
		{
			double aux = 0;
			for( int x=roi.xmin; x<roi.xmax; x++ )
			{
				index = x+y*stride;
				aux += buffer.getElem( index );
			}
			presult[y] = aux;
		}
	}

	/**
	 * Rescales the whole image into a new image of the same type.
	 */
	public static BufferedImage translateImage( BufferedImage image, int minVal, int maxVal )
	{
        ROI roi = new ROI(0,0,image.getWidth(),image.getHeight());

        BufferedImage ret = new BufferedImage(image.getWidth(), image.getHeight(), image.getType());
        DataBuffer translation_buffer = ret.getData().getDataBuffer();
        ImagingFunctions.translateImage(image.getData().getDataBuffer(), image.getWidth(), minVal, maxVal, roi, translation_buffer);
        ImagingTools.setImageData(ret, translation_buffer);
        return ret;
	}

	/**
	 * Maps minVal..maxVal linearly onto 0..255 with scale 255/range, truncates each result and
	 * clamps it. For minVal 10 and maxVal 60 the scale is 5.1: 35 gives 127, 70 gives 306 and is
	 * clamped to 255, and 5 gives -25 and is clamped to 0. When range is zero or negative, scale
	 * is 1 and values are only shifted by minVal.
	 */
	public static void translateImage( DataBuffer buffer, int stride, int minVal, int maxVal, ROI roi, DataBuffer translated_buffer )
	{
		int range = maxVal - minVal;
		double scale;
		if( range > 0 )
		{
			scale = 255.0 / range;
		}
		else
		{
			scale = 1.0;
		}

		int index=0;
		for( int x=roi.xmin; x<roi.xmax; x++ )
		{
			for( int y=roi.ymin; y<roi.ymax; y++ )
			{
				index = x+y*stride;
				int aux = (int) ( scale*(buffer.getElem( index )-minVal) );

				if( aux > 255 )
				{
					translated_buffer.setElem( index, 255 );
				}
				else if( aux < 0 )
				{
					translated_buffer.setElem( index, 0 );
				}
				else
				{
					translated_buffer.setElem(index, aux);
				}
			}
		}
	}

    /**
     * Chooses how one RGB pixel is reduced to a single int in convertRGBPixel and getPixelValue.
     */
    public enum RGBPixelConvertMode
    {
        average,
        luminance,
        blue,
        red,
        green,
        rgb,
        grayscale
    }

    static int convertRGBPixel(int rgb, RGBPixelConvertMode mode)
    {
        return convertRGBPixel(rgb, ColorModel.getRGBdefault(), mode);
    }

    /**
     * Decodes the channels through the model. Any mode without a case of its own, luminance or
     * grayscale, takes the weighted sum. For r=100, g=200, b=50, average gives 116 and the
     * weighted sum gives 153. getPixelValue handles grayscale itself before calling here.
     */
    static int convertRGBPixel(int rgb, ColorModel model, RGBPixelConvertMode mode)
    {
        int r = model.getRed(rgb);
        int g = model.getGreen(rgb);
        int b = model.getBlue(rgb);

        switch (mode)
        {
            case blue:
                return b;
            case green:
                return g;
            case red:
                return r;
            case rgb:
                return model.getRGB(rgb);
            case average:
                return (r + g + b) / 3;
            default:
                return (int) (0.3 * r + 0.59 * g + 0.11 * b);
        }
    }

	/**
	 * A value of -1 marks a field that has not been read.
	 */
	public static class Pixel
	{
		int type = -1;
		int red = -1;
		int green = -1;
		int blue = -1;
		int x = -1;
		int y = -1;
		int z = -1;

		@Override
		public String toString()
		{
			String msg = String.format("x=%03d  y=%03d", x, y);
			if( type >= 0 )
			{
				// Gray images print only z, since their channels carry no extra information.
				if( type == BufferedImage.TYPE_BYTE_GRAY )
				{
					msg += String.format(" [z=%03d]", z);
				}
				else
				{
					msg += String.format(" [r=%03d g=%03d b=%03d z=%03d]", red, green, blue, z);
				}
			}

			return msg;
		}
	}

	/**
	 * Always returns a Pixel with x and y set. The type, channels and z are filled only for a
	 * non-null image and in-bounds coordinates. Any exception is swallowed, and fields not yet
	 * assigned keep -1.
	 */
	public static Pixel getPixel( BufferedImage image, int col, int row )
	{
		Pixel ret = new Pixel();
		ret.x = col;
		ret.y = row;
		try
		{
			if( (image != null)
				&& (col >= 0) && (col < image.getWidth())
				&& (row >= 0) && (row < image.getHeight()) )
			{
				ret.type = image.getType();
                // getRGB returns a default-model ARGB int whatever the image type, so the default
                // model can decode it.
                ColorModel model = ColorModel.getRGBdefault();
                int rgb = image.getRGB(col, row);
				ret.red = model.getRed(rgb);
				ret.green = model.getGreen(rgb);
				ret.blue = model.getBlue(rgb);
				ret.z = getPixelValue(image, col, row);
			}
		}
		catch (Exception ex)
		{
			// ignore
		}

		return ret;
	}

	public static int getPixelValue( BufferedImage img, int col, int row )
	{
		return getPixelValue(img, col, row, RGBPixelConvertMode.grayscale);
	}

	/**
	 * Grayscale mode converts a one-pixel region and reads its byte. The other modes go through
	 * convertRGBPixel on the ARGB value.
	 */
	public static int getPixelValue( BufferedImage img, int col, int row, RGBPixelConvertMode mode )
	{
		int rgb = img.getRGB(col, row);
		if (mode == RGBPixelConvertMode.grayscale)
		{
			// convert a single-pixel region to grayscale and read its byte value
			BufferedImage aux = ImagingTools.copyToGrayscale(img, new ROI(col, row, col + 1, row + 1));
			byte[] byte_data = ((DataBufferByte) aux.getData().getDataBuffer()).getData();
			// The byte is signed in Java, so DataTools turns it into 0..255.
			return DataTools.convertUnsignedByteToInt(byte_data[0]);
		}

        return convertRGBPixel(rgb, mode);
	}

	public static int[] getRow( BufferedImage img, int row )
	{
		return getRow(img, row, RGBPixelConvertMode.grayscale);
	}

	/**
	 * Grayscale mode converts the whole row in one call. The other modes call getPixelValue once
	 * for each pixel.
	 */
	public static int[] getRow( BufferedImage img, int row, RGBPixelConvertMode mode )
	{
		int width  = img.getWidth();
		int[] ret = null;

		if( mode == RGBPixelConvertMode.grayscale )
		{
			BufferedImage aux = ImagingTools.copyToGrayscale(img, new ROI(0, row, width, row + 1));
			byte[] byte_data = ((DataBufferByte) aux.getData().getDataBuffer()).getData();
			ret = DataTools.convertByteArrayToIntArray(byte_data);
		}
		else
		{
			ret = new int[ width ];
			for( int i=0; i<width; i++ )
			{
				ret[i] = getPixelValue(img, i, row, mode);
			}
		}
		return ret;
	}

	public static int[] getColumn( BufferedImage img, int col )
	{
		return getColumn(img, col, RGBPixelConvertMode.grayscale);
	}

	/**
	 * Same approach as getRow, with a one-column region in grayscale mode.
	 */
	public static int[] getColumn( BufferedImage img, int col, RGBPixelConvertMode mode  )
	{
		int height = img.getHeight();
		int[] ret = null;

		if( mode == RGBPixelConvertMode.grayscale )
		{
			BufferedImage aux = ImagingTools.copyToGrayscale(img, new ROI(col, 0, col + 1, height));
			byte[] byte_data = ((DataBufferByte) aux.getData().getDataBuffer()).getData();
			ret = DataTools.convertByteArrayToIntArray(byte_data);
		}
		else
		{
			ret = new int[ height ];
			for( int i=0; i<height; i++ )
			{
				ret[i] = getPixelValue(img, col, i, mode);
			}
		}
		return ret;
	}

	/**
	 * Returns grayscale bytes as ret[row][col].
	 */
	public static byte[][] getImageData( BufferedImage img ) throws ImagingException.ImagingNullImageException
	{
		if( img == null ) throw new ImagingException.ImagingNullImageException();

		byte[] data_buffer = ((DataBufferByte)ImagingTools.convertToGrayscale(img).getData().getDataBuffer()).getData();
		int rows = img.getHeight();
		int cols = img.getWidth();
		// Using the width as stride assumes the converted buffer packs rows without padding.
		int stride = cols;

		// Extract the pix arrays
		byte[][] ret = new byte[rows][cols];
		for( int i=0; i<rows; i++ )
		{
			System.arraycopy(data_buffer, i*stride, ret[i], 0, cols);
		}

		return ret;
	}

	/**
	 * Builds an opaque 8-bit gray image from rows of bytes. Every row is taken to be as long as
	 * row 0, and an empty outer array fails at imdata[0].
	 */
	public static BufferedImage CreateImageFrom2DData( byte[][] imdata ) throws IOException
	{
		int rows = imdata.length;
		int col = imdata[0].length;
		int stride = col+1;

		byte[] arr = new byte[col * rows];
		for (int i = 0; i < rows; i++)
		{
			System.arraycopy(imdata[i], 0, arr, i * col, col);
		}

		DataBufferByte db = new DataBufferByte(new byte[][] { arr }, arr.length);
		// Pixel stride 1, scanline stride col and band offset 0 match the flattened row-major
		// array.
		ComponentSampleModel sm = new ComponentSampleModel(DataBuffer.TYPE_BYTE, col, rows, 1, col, new int[] { 0 });
		WritableRaster r = Raster.createWritableRaster(sm, db, new Point(0, 0));
		ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_GRAY);
		int nBits[] = { 8 };
		ColorModel colorModel = new ComponentColorModel(cs, nBits, false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
		BufferedImage ret = new BufferedImage(colorModel, r, false, null);

		return ret;
	}

	/**
	 * Adds an int[2] {column, row} for each element exactly equal to pixelvalue, in row-major
	 * order.
	 */
	public static ArrayList getPixelCoordinates( double[][] image, double pixelvalue)
	{
		ArrayList ret = new ArrayList();

		for (int i = 0; i < image.length; i++)
		{
			// The column count comes from row 0 for every row.
			for (int j = 0; j < image[0].length; j++)
			{
				if(image[i][j] == pixelvalue )
				{
					int[] coordinates = new int[2];
					coordinates[1] = i;
					coordinates[0] = j;
					ret.add(coordinates);
				}
			}
		}
		return ret;
	}

	/**
	 * Adds a row index once for each matching element, so a row with several matches appears
	 * several times.
	 */
	public static ArrayList getYpixelCoordinates( double[][] image, double pixelvalue)
	{
		ArrayList ret = new ArrayList();

		for (int i = 0; i < image.length; i++)
		{
			for (int j = 0; j < image[0].length; j++)
			{
				if(image[i][j] == pixelvalue )
				{
					int coordinates = i;
					ret.add(coordinates);
				}
			}
		}
		return ret;
	}

	public static ArrayList getYpixelCoordinates( double[] image, double pixelvalue)
	{
		ArrayList ret = new ArrayList();

		for (int i = 0; i < image.length; i++)
		{
			if(image[i] == pixelvalue )
			{
				int coordinates = i;
				ret.add(coordinates);
			}
		}
		return ret;
	}



	/**
	 * Adds a column index once for each matching element, in row-major order, so indexes can
	 * repeat.
	 */
	public static ArrayList getXpixelCoordinates( double[][] image, double pixelvalue)
	{
		ArrayList ret = new ArrayList();

		for (int i = 0; i < image.length; i++)
		{
			for (int j = 0; j < image[0].length; j++)
			{
				if(image[i][j] == pixelvalue )
				{
					int coordinates = j;
					ret.add(coordinates);
				}
			}
		}
		return ret;
	}
	
}
