/*
 * Static helpers for loading, converting, copying and transforming java.awt BufferedImage objects,
 * plus lookup-table, bitwise and convolution filters. Most operations build their output through
 * newBufferedImage. That method copies size and type from a reference image and swaps TYPE_CUSTOM
 * for TYPE_INT_RGB. The operations then paint the source onto the new image with Graphics or a
 * java.awt.image operation. Methods with an in_place flag write into the source image itself when
 * it is true. transform chains grayscale, stretch, mirror and rotate in that order, and its zoom
 * overload turns failures into a printed message and a null result.
 */
package org.renveno.imaging;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ColorConvertOp;
import java.awt.image.ColorModel;
import java.awt.image.ConvolveOp;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;
import java.awt.image.Kernel;
import java.awt.image.LookupOp;
import java.awt.image.LookupTable;
import java.awt.image.RGBImageFilter;
import java.awt.image.Raster;
import java.awt.image.RescaleOp;
import java.awt.image.ShortLookupTable;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.renveno.BaseException;
import org.renveno.InvalidParametersException;
import org.renveno.UnsupportedFormatException;
import org.renveno.data.Logger;

/**
 * General image processing operations.
 */
public class ImagingTools {

    /**
     * Create a BufferedImage from an array of bytes.
     */
    public static BufferedImage createImageFromArray(byte[] array) throws BaseException {

        // When no reader recognises the bytes, ImageIO.read returns null rather than throwing, so
        // callers can receive null here; only an I/O failure becomes a BaseException, with the
        // cause attached.
        try {
            return ImageIO.read(new ByteArrayInputStream(array));
        } catch (IOException ex) {
            throw new BaseException("Error creating image", ex);
        }
    }

    /**
     * Return true if given string is an image from an URL.
     */
    public static boolean isImageURL(String filename) {

        return filename.contains("://");
    }

    /**
     * Create a BufferedImage from a file in the filesystem.
     */
    public static BufferedImage createImageFromFile(String filename) throws BaseException {

        // A null name gives null instead of an exception.
        if (filename == null) {
            return null;
        }

        try {
            ImageIcon icon = null;

            // URLs go through the toolkit's URL loader; anything else is taken as a filesystem
            // path.
            if (isImageURL(filename)) {
                icon = new ImageIcon(Toolkit.getDefaultToolkit().createImage(
                        new URL(filename)));
            } else {
                icon = new ImageIcon(Toolkit.getDefaultToolkit().createImage(filename));
            }

            // ImageIcon waits for the image to load, and a negative width or height is treated as
            // a failed load.
            if (icon == null || icon.getIconWidth() < 0 || icon.getIconHeight() < 0) {
                throw new InvalidParametersException();
            }
            return convertImageToBufferedImage(icon.getImage());

        } catch (Exception ex) {
            // The internal InvalidParametersException only signals the failed load, so it is
            // dropped and the BaseException carries no cause; any other exception stays attached
            // as the cause.
            if (ex instanceof InvalidParametersException) {
                ex = null;
            }
            throw new BaseException("Error creating image from " + filename, ex);
        }
    }

    /**
     * Set data buffer of image.
     */
    static public void setImageData(BufferedImage image, DataBuffer buffer) {

        // The new raster reuses the image's current sample model at origin (0,0), so the buffer
        // must hold data in that layout and size; getData is used only to obtain that model.
        image.setData(Raster.createRaster(image.getData().getSampleModel(),
                buffer, new java.awt.Point(0, 0)));
    }

    /**
     * Check if image is grayscale.
     */
    static public boolean isGrayscale(BufferedImage image) {

        // Only the two built-in gray types count; a gray image stored as TYPE_CUSTOM returns
        // false.
        return image.getType() == BufferedImage.TYPE_BYTE_GRAY
                || image.getType() == BufferedImage.TYPE_USHORT_GRAY;
    }

    /**
     * Convert image to byte array.
     */
    static public byte[] convertImageToByteArray(BufferedImage image) throws UnsupportedFormatException {

        int height = 0, width = 0, imagetype = 0, data_type = 0;
        // A null image yields this empty array rather than null.
        byte[] byte_data = new byte[0];

        if (image != null) {

            // getData returns a copy of the whole image as one raster, so the bytes returned are
            // detached from the image's own pixels.
            DataBuffer buffer = image.getData().getDataBuffer();

            height = image.getHeight();
            width = image.getWidth();
            imagetype = image.getType();
            data_type = buffer.getDataType();

            // Only byte- and int-backed buffers are supported; int samples are turned into bytes
            // by DataTools, and any other buffer type raises UnsupportedFormatException.
            switch (data_type) {

                case DataBuffer.TYPE_BYTE:
                    DataBufferByte buffer_byte = (DataBufferByte) buffer;
                    byte_data = buffer_byte.getData();
                    break;

                case DataBuffer.TYPE_INT:
                    DataBufferInt buffer_int = (DataBufferInt) buffer;
                    int[] int_data = buffer_int.getData();
                    byte_data = org.renveno.data.DataTools.castIntArrayToByteArray(int_data);
                    break;

                default:
                    throw new UnsupportedFormatException(data_type);
            }

        }
        return byte_data;
    }

    /**
     * Create image from byte array.
     */
    static public BufferedImage convertByteArrayToImage(byte[] data,
            int width, int height, int image_type, int data_type)
            throws UnsupportedFormatException {

        // BufferedImage cannot be constructed with TYPE_CUSTOM, so such images are rebuilt as
        // TYPE_INT_RGB.
        if (image_type == BufferedImage.TYPE_CUSTOM) {
            image_type = BufferedImage.TYPE_INT_RGB;
        }
        BufferedImage image = new BufferedImage(width, height, image_type);
        DataBuffer buffer;

        // data_type must match how data was produced, e.g. DataBuffer.TYPE_INT for bytes taken
        // from an int-backed image, since int buffers are rebuilt with
        // DataTools.castByteArrayToIntArray.
        switch (data_type) {
            case DataBuffer.TYPE_BYTE:
                buffer = new DataBufferByte(data, data.length);
                break;

            case DataBuffer.TYPE_INT:
                int[] buf_int = org.renveno.data.DataTools.castByteArrayToIntArray(data);
                buffer = new DataBufferInt(buf_int, buf_int.length);
                break;

            default:
                throw new UnsupportedFormatException(data_type);
        }

        // The buffer replaces the fresh image's pixels, so its length has to fit the sample model
        // of the chosen image_type and size.
        setImageData(image, buffer);

        return image;
    }

    /**
     * Convert image to grayscale. If the image is already grayscale,
     * the received image is immediately returned.
     */
    static public BufferedImage convertToGrayscale(BufferedImage image) {

        if (image == null) {
            return null;
        }
        // Only TYPE_BYTE_GRAY is returned unchanged, as the same object; TYPE_USHORT_GRAY input is
        // still redrawn into a new byte gray image.
        if (image.getType() == BufferedImage.TYPE_BYTE_GRAY) {
            return image;
        }

        BufferedImage ret = new BufferedImage(image.getWidth(),
                image.getHeight(), BufferedImage.TYPE_BYTE_GRAY);

        // Drawing onto a TYPE_BYTE_GRAY target lets Java2D perform the color-to-gray conversion.
        Graphics g = ret.getGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();

        return ret;
    }

    /**
     * Create new buffered image with same size and type as reference.
     */
    static public BufferedImage newBufferedImage(BufferedImage reference) {
        // The casts pick the four-argument overload; sizes of -1 and a null type mean that both
        // are taken from the reference.
        return newBufferedImage(reference, (Integer) null, -1, -1);
    }

    /**
     * Create new buffered image with given size and same type as reference.
     */
    static public BufferedImage newBufferedImage(BufferedImage reference,
            int width, int height) {
        return newBufferedImage(reference, (Integer) null, width, height);
    }

    /**
     * Create new buffered image with given type and same size as reference.
     */
    static public BufferedImage newBufferedImage(BufferedImage reference,
            Integer image_type) {
        return newBufferedImage(reference, image_type, -1, -1);
    }

    /**
     * Create new buffered image with given size and type.
     */
    static public BufferedImage newBufferedImage(BufferedImage reference,
            Integer image_type, int width, int height) {

        if (reference == null) {
            return null;
        }
        // Non-positive sizes fall back to the reference, e.g. width -1 with a 640x480 reference
        // gives width 640.
        if (width <= 0) {
            width = reference.getWidth();
        }
        if (height <= 0) {
            height = reference.getHeight();
        }
        if (image_type == null) {
            image_type = reference.getType();
        }

        // TYPE_CUSTOM cannot be passed to the BufferedImage type constructor, so it becomes
        // TYPE_INT_RGB.
        if (image_type == BufferedImage.TYPE_CUSTOM) {
            image_type = BufferedImage.TYPE_INT_RGB;
        }

        ColorModel input_color_model = reference.getColorModel();
        BufferedImage ret;
        // The palette of an indexed reference is reused only when the target is also an indexed or
        // binary type, the only types that constructor accepts; otherwise the default model for
        // image_type applies.
        if (input_color_model instanceof java.awt.image.IndexColorModel
                && (image_type == BufferedImage.TYPE_BYTE_INDEXED || image_type == BufferedImage.TYPE_BYTE_BINARY)) {
            ret = new BufferedImage(width, height, image_type,
                    (java.awt.image.IndexColorModel) input_color_model);
        } else {
            ret = new BufferedImage(width, height, image_type);
        }

        return ret;
    }

    /**
     * Create copy of given BufferedImage.
     */
    static public BufferedImage copy(BufferedImage image) {
        // The cast selects the ROI overload, since a bare null would match both the ROI and
        // Integer versions.
        return copy(image, (ROI) null);
    }

    /**
     * Create copy of given BufferedImage inside rectangle.
     */
    static public BufferedImage copy(BufferedImage image, ROI roi) {
        return copy(image, roi, null);
    }

    /**
     * Create copy of given BufferedImage with given type.
     */
    static public BufferedImage copy(BufferedImage image, Integer image_type) {
        return copy(image, null, image_type);
    }

    /**
     * Create copy of given BufferedImage with given type inside rectangle.
     */
    static public BufferedImage copy(BufferedImage image, ROI roi,
            Integer image_type) {

        BufferedImage roi_image = image;

        if (image == null) {
            return null;
        }

        // getSubimage shares pixel data with the parent image, with the ROI's xmin and ymin as its
        // top-left corner; the redraw below into a new image makes the returned copy independent
        // of the parent.
        if (roi != null) {
            roi_image = image.getSubimage(roi.xmin, roi.ymin, roi.getWidth(),
                    roi.getHeight());
        }

        // With a null image_type the copy keeps the (sub)image's type; a type such as
        // TYPE_BYTE_GRAY makes the drawing convert the pixels, which is how copyToGrayscale works.
        BufferedImage ret = newBufferedImage(roi_image, image_type);

        Graphics g = ret.getGraphics();
        g.drawImage(roi_image, 0, 0, null);
        g.dispose();

        return ret;
    }

    /**
     * Create copy of given BufferedImage converted to grayscale.
     */
    static public BufferedImage copyToGrayscale(BufferedImage image) {
        return copyToGrayscale(image, null);
    }

    /**
     * Create copy of given BufferedImage converted to grayscale inside rectangle.
     */
    static public BufferedImage copyToGrayscale(BufferedImage image, ROI roi) {
        return copy(image, roi, BufferedImage.TYPE_BYTE_GRAY);
    }

    /**
     * Stretch image to given resolution.
     */
    static public BufferedImage stretch(BufferedImage input, int width, int height)
            throws BaseException {

        BufferedImage output;

        // Null input or a non-positive target size yields null rather than an exception.
        if (input == null || width <= 0 || height <= 0) {
            return null;
        }

        double input_width = input.getWidth();
        double input_height = input.getHeight();

        if (input_width <= 0 || input_height <= 0) {
            return null;
        }

        try {
            // The target keeps the input's type, with TYPE_CUSTOM replaced as in newBufferedImage.
            output = newBufferedImage(input, width, height);

            // The axes get independent factors, so aspect ratio is not kept: 200x100 stretched to
            // 400x50 gives w_scale 2.0 and h_scale 0.5.
            double w_scale = (double) width / (double) input.getWidth();
            double h_scale = (double) height / (double) input.getHeight();

            AffineTransform transf = new AffineTransform();
            transf.scale(w_scale, h_scale);

            Graphics2D g2d = output.createGraphics();
            g2d.drawImage(input, transf, null);
            g2d.dispose();

        } catch (Throwable ex) {
            // Any Throwable, including runtime errors from Java2D, is reported as BaseException.
            throw new BaseException("Error stretching image", ex);
        }

        return output;
    }

    /**
     * Mirror image.
     */
    static public BufferedImage mirror(BufferedImage input) throws BaseException {

        BufferedImage output;

        if (input == null) {
            return null;
        }

        try {
            output = newBufferedImage(input);

            AffineTransform transf = new AffineTransform();
            // Translating and then flipping maps x to width - x, so for width 100 the pixel at x 0
            // lands at 100 and x 99 at 1, keeping the image inside the output.
            transf.setToTranslation(input.getWidth(), 0);
            transf.scale(-1, 1);

            Graphics2D g2d = output.createGraphics();
            g2d.drawImage(input, transf, null);
            g2d.dispose();

        } catch (Throwable ex) {
            throw new BaseException("Error mirroring image", ex);
        }

        return output;
    }

    /**
     * Rotate image. Positive angles are clockwise.
     */
    static public BufferedImage rotate(BufferedImage input, double angle_degrees)
            throws BaseException {

        BufferedImage output;
        // Degrees are converted to radians; because the image y axis points down, a positive angle
        // turns clockwise on screen.
        double angle_rads = (angle_degrees * Math.PI) / 180;
        int output_width, output_height;

        int input_width = input.getWidth();
        int input_height = input.getHeight();

        if (input_width <= 0 || input_height <= 0) {
            return null;
        }

        // Output is the bounding box of the rotated rectangle, truncated to int: 100x100 at 45
        // degrees gives 0.7071*100 + 0.7071*100 = 141.4, so 141x141, and 200x100 at 90 degrees
        // gives 100x200.
        output_width = (int) (Math.abs(Math.cos(angle_rads) * input_width)
                + Math.abs(Math.sin(angle_rads) * input_height));
        output_height = (int) (Math.abs(Math.sin(angle_rads) * input_width)
                + Math.abs(Math.cos(angle_rads) * input_height));

        try {
            output = newBufferedImage(input, output_width, output_height);

            AffineTransform transf = new AffineTransform();
            // Integer division centres the input in the new box, e.g. 200x100 at 90 degrees
            // translates by (-50, 50); the rotation turns about the input's centre (100, 50),
            // which then lands on the output centre (50, 100).
            transf.setToTranslation((output_width - input_width) / 2, (output_height - input_height) / 2);
            transf.rotate(angle_rads, input_width / 2, input_height / 2);

            Graphics2D g2d = output.createGraphics();
            g2d.drawImage(input, transf, null);
            g2d.dispose();

        } catch (Throwable ex) {
            throw new BaseException("Error rotating image", ex);
        }

        return output;
    }

    /**
     * Apply complete transformation.
     */
    static public BufferedImage transform(BufferedImage input,
            int width, int height, double angle_degrees,
            boolean mirrored, boolean grayscale) throws BaseException {

        if (input == null) {
            return null;
        }

        BufferedImage ret = input;

        // Steps run in a fixed order of grayscale, stretch, mirror and rotate, so the rotated
        // bounding box is computed from the stretched size.
        if (grayscale) {
            ret = ImagingTools.convertToGrayscale(ret);
        }
        // The size test uses the original input, which grayscale conversion does not resize.
        if (width != input.getWidth() || height != input.getHeight()) {
            ret = ImagingTools.stretch(ret, width, height);
        }
        if (mirrored) {
            ret = ImagingTools.mirror(ret);
        }
        if (angle_degrees != 0) {
            ret = ImagingTools.rotate(ret, angle_degrees);
        }

        return ret;
    }

    /**
     * Apply complete transformation with no exceptions.
     */
    static public BufferedImage transform(BufferedImage input,
            double zoom, double angle_degrees,
            boolean mirrored, boolean grayscale) {

        if (input == null) {
            return null;
        } else if (zoom == 1 && angle_degrees == 0 && !mirrored && !grayscale) {
            return input;
        }

        try {
            // Zoom scales both sides and truncates, e.g. zoom 0.5 on 640x481 gives 320x240.
            return transform(input, (int) (zoom * input.getWidth()),
                    (int) (zoom * input.getHeight()),
                    angle_degrees, mirrored, grayscale);

        } catch (BaseException ex) {
            // Failures are printed to standard output and reach the caller only as null.
            System.out.println(Logger.getExceptionDesc(ex));
            return null;
        }
    }

    /**
     * Convert image to given type.
     */
    static public BufferedImage convertType(BufferedImage src, int type) {

        // A ColorConvertOp without hints converts from the source's color space to that of a new
        // image of the requested type.
        ColorConvertOp op = new ColorConvertOp(null);
        BufferedImage dest = new BufferedImage(src.getWidth(), src.getHeight(), type);

        op.filter(src, dest);

        return dest;
    }

    /**
     * Multiplies input by factor and adds offset.
     */
    static public BufferedImage rescale(BufferedImage src, double factor, double offset,
            boolean in_place) {

        // Factor and offset are narrowed to float; RescaleOp clamps results to the sample range,
        // e.g. factor 2 on an 8-bit sample of 200 gives 255.
        RescaleOp op = new RescaleOp((float) factor, (float) offset, null);
        // With in_place true the source is both read and overwritten, and src itself is returned.
        BufferedImage dest = in_place ? src : newBufferedImage(src);

        op.filter(src, dest);

        return dest;
    }

    /**
     * Invert image.
     */
    static public BufferedImage invert(BufferedImage src, boolean in_place) {

        short[] lut_data = new short[256];

        // Each 8-bit value maps to 255 - i, e.g. 0 to 255 and 200 to 55.
        for (short i = 0; i < lut_data.length; i++) {
            lut_data[i] = (short) (255 - i);
        }

        return applyLookupTable(src, lut_data, in_place);
    }

    /**
     * Apply logarithm to image.
     */
    static public BufferedImage log(BufferedImage src, boolean in_place) {

        short[] lut_data = new short[256];
        // f scales ln(i + 1) so the top entry lands on 255: f = 255 / ln 256, about 45.99, so i
        // 255 gives 255, i 15 gives ln 16 * 45.99, about 127, and i 0 gives 0.
        double f = 255 / Math.log(lut_data.length);

        for (short i = 0; i < lut_data.length; i++) {
            lut_data[i] = (short) (Math.log(i + 1) * f);
        }

        return applyLookupTable(src, lut_data, in_place);
    }

    /**
     * Apply lookup table to image (works with grayscale images).
     */
    static public BufferedImage applyLookupTable(BufferedImage src,
            short[] lut_data, boolean in_place) {

        BufferedImage dest = in_place ? src : newBufferedImage(src);
        // Offset 0 with a 256-entry table indexes samples 0 to 255 directly, and the same array
        // serves every color band.
        LookupTable lut = new ShortLookupTable(0, lut_data);
        LookupOp op = new LookupOp(lut, null);

        op.filter(src, dest);

        return dest;
    }

    /**
     * Apply RGB lookup table to image.
     */
    static public BufferedImage applyLookupTable(BufferedImage src,
            short[] red_data, short[] green_data, short[] blue_data,
            boolean in_place) {

        BufferedImage dest = in_place ? src : newBufferedImage(src);
        // The arrays are taken in band order, so red_data, green_data and blue_data line up with
        // bands 0, 1 and 2 of the source.
        LookupTable lut = new ShortLookupTable(0, new short[][]{
            red_data, green_data, blue_data
        });
        LookupOp op = new LookupOp(lut, null);

        op.filter(src, dest);

        return dest;
    }

    /**
     * Convert all pixels with given color to transparent
     */
    public static BufferedImage makeColorTransparent(BufferedImage image, final Color color, boolean in_place) {

        final int width = image.getWidth();
        final int height = image.getHeight();

        // Colors are compared with alpha forced to opaque, so a pixel matches whatever its alpha:
        // for color 0x00FF00 the marker is 0xFF00FF00, and pixel 0x8000FF00 matches and becomes
        // 0x0000FF00, fully transparent but keeping its RGB.
        RGBImageFilter filter = new RGBImageFilter() {
            // the color we are looking for... Alpha bits are set to opaque
            int markerRGB = color.getRGB() | 0xFF000000;

            @Override
            public final int filterRGB(int x, int y, int rgb) {
                if ((rgb | 0xFF000000) == markerRGB) {
                    // Mark the alpha bits as zero - transparent
                    return 0xFFFFFF & rgb;
                } else {
                    // nothing to do
                    return rgb;
                }
            }
        };

        // Filtering runs through a producer chain, and convertImageToBufferedImage redraws the
        // resulting toolkit image into a TYPE_INT_ARGB image, so the alpha set by the filter is
        // kept.
        ImageProducer ip = new FilteredImageSource(image.getSource(), filter);
        return convertImageToBufferedImage(Toolkit.getDefaultToolkit().createImage(ip));
    }

    /**
     * This method returns a buffered image with the contents of an image.
     */
    public static BufferedImage convertImageToBufferedImage(Image image) {
        // BufferedImage input passes through as the same object, without a copy.
        if (image instanceof BufferedImage) {
            return (BufferedImage) image;
        }

        // Create a buffered image using the default color model
        int type = BufferedImage.TYPE_INT_ARGB;
        // ARGB keeps any transparency in the source; the image's size is read without an observer.
        BufferedImage bimage = new BufferedImage(image.getWidth(null), image.getHeight(null), type);

        // Copy image to buffered image
        Graphics g = bimage.createGraphics();

        // Paint the image onto the buffered image
        g.drawImage(image, 0, 0, null);
        g.dispose();

        return bimage;
    }

    /**
     * Selects which bit operation doBitwiseOperation applies to each pair of packed ARGB pixels.
     */
    public static enum BitwiseOperation {

        XOR, AND, OR
    }

    static public BufferedImage doBitwiseOperation(BufferedImage img1, BufferedImage img2,
            BitwiseOperation op, boolean in_place) {

        // Only the overlapping area is processed; outside it dest keeps its contents, which are
        // img1's pixels when in place and blank otherwise.
        int width = StrictMath.min(img1.getWidth(), img2.getWidth());
        int height = StrictMath.min(img1.getHeight(), img2.getHeight());
        BufferedImage dest;

        // A new destination has img1's size and type.
        dest = in_place ? img1 : newBufferedImage(img1);

        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {

                switch (op) {
                    case XOR:
                        // getRGB returns packed ARGB, so alpha is combined too: XOR of opaque red
                        // 0xFFFF0000 and opaque green 0xFF00FF00 gives 0x00FFFF00, whose alpha is
                        // 0.
                        dest.setRGB(x, y, (img1.getRGB(x, y) ^ img2.getRGB(x, y)));
                        break;

                    case AND:
                        dest.setRGB(x, y, (img1.getRGB(x, y) & img2.getRGB(x, y)));
                        break;

                    case OR:
                        dest.setRGB(x, y, (img1.getRGB(x, y) | img2.getRGB(x, y)));
                }
            }
        }
        return dest;
    }

    static public BufferedImage and(BufferedImage img1, BufferedImage img2, boolean in_place) {

        return doBitwiseOperation(img1, img2, BitwiseOperation.AND, in_place);
    }

    static public BufferedImage or(BufferedImage img1, BufferedImage img2, boolean in_place) {

        return doBitwiseOperation(img1, img2, BitwiseOperation.OR, in_place);
    }

    static public BufferedImage xor(BufferedImage img1, BufferedImage img2, boolean in_place) {

        return doBitwiseOperation(img1, img2, BitwiseOperation.XOR, in_place);
    }

    /**
     * Apply convolution to image.
     */
    static public BufferedImage convolve(BufferedImage input, Kernel kernel)
            throws BaseException {

        // A null input or kernel gives null.
        if (input == null || kernel == null) {
            return null;
        }

        try {

            // TYPE_3BYTE_BGR and TYPE_CUSTOM inputs are first converted to TYPE_INT_RGB, so for
            // them the result has that type rather than the input's.
            if (input.getType() == BufferedImage.TYPE_3BYTE_BGR
                    || input.getType() == BufferedImage.TYPE_CUSTOM) {
                input = ImagingTools.convertType(input, BufferedImage.TYPE_INT_RGB);
            }
            BufferedImageOp op = new ConvolveOp(kernel);
            // A null destination makes ConvolveOp create a compatible image, and its default edge
            // handling zero-fills the border pixels that the kernel cannot cover.
            return op.filter(input, null);

        } catch (Throwable ex) {

            throw new BaseException("Error convoluting image", ex);
        }
    }

    /**
     * Apply convolution to image.
     */
    static public BufferedImage convolve(BufferedImage input,
            int width, int height, float[] data) throws BaseException {

        Kernel kernel = new Kernel(width, height, data);

        return convolve(input, kernel);
    }

    /**
     * Apply convolution to image using square kernel notation.
     */
    static public BufferedImage convolve(BufferedImage input, float[] data)
            throws BaseException {

        // The side is the truncated square root: 25 values give a 5x5 kernel, while 10 values give
        // 3x3 and the tenth value is ignored.
        int size = (int) StrictMath.sqrt(data.length);
        Kernel kernel = new Kernel(size, size, data);

        return convolve(input, kernel);
    }

    /**
     * Apply 3x3 convolution to image.
     */
    static public BufferedImage convolve(BufferedImage input,
            float a11, float a12, float a13,
            float a21, float a22, float a23,
            float a31, float a32, float a33) throws BaseException {

        // Values are row-major, with a11 at top-left and a33 at bottom-right.
        return convolve(input, 3, 3, new float[]{a11, a12, a13,
                    a21, a22, a23, a31, a32, a33});
    }

    /**
     * Apply blur convolution filter.
     */
    static public BufferedImage blur(BufferedImage input) throws BaseException {

        // Nine weights of 0.1111 sum to 0.9999, averaging each 3x3 neighbourhood.
        return convolve(input, 0.1111f, 0.1111f, 0.1111f,
                0.1111f, 0.1111f, 0.1111f,
                0.1111f, 0.1111f, 0.1111f);
    }

    /**
     * Apply sharpen convolution filter.
     */
    static public BufferedImage sharpen(BufferedImage input) throws BaseException {

        // A centre of 4 minus four neighbours of 0.75 sums to 1, so flat areas keep their level
        // while differences are boosted.
        return convolve(input, 0f, -3f / 4f, 0f,
                -3f / 4f, 4f, -3f / 4f,
                0f, -3f / 4f, 0f);
    }

    /**
     * Apply edge detection convolution filter.
     */
    static public BufferedImage edgeDetect(BufferedImage input) throws BaseException {

        // Weights sum to 3 - 4*0.75 = 0, so flat areas become black and only intensity changes
        // remain.
        return convolve(input, (float) 0f, -3f / 4f, 0f,
                -3f / 4f, 3f, -3f / 4f,
                0f, -3f / 4f, 0f);
    }

    /**
     * Apply Sobel convolution filter.
     */
    static public BufferedImage sobel(BufferedImage input) throws BaseException {

        // Weights sum to 0 and are antisymmetric about the centre, positive toward top-left and
        // negative toward bottom-right, so the filter responds to diagonal gradients.
        return convolve(input, (float) 2f, 2f, 0f,
                2f, 0f, -2f,
                0f, -2f, -2f);
    }

    /**
     * Apply Prewitt convolution filter.
     */
    static public BufferedImage prewitt(BufferedImage input) throws BaseException {

        // This kernel is also zero-sum, rising from -2 at top-left to 2 at bottom-right, so it
        // responds to diagonal gradients with the opposite sign to sobel.
        return convolve(input, (float) -2f, -1f, 0f,
                -1f, 0f, 1f,
                0f, 1f, 2f);
    }

    /**
     * Apply differential edge detection convolution filter.
     */
    static public BufferedImage differentialEdgeDetect(BufferedImage input) throws BaseException {

        // Only corners are weighted, -1 at top-left and bottom-right and +1 at the other two,
        // summing to 0.
        return convolve(input, (float) -1f, 0f, 1f,
                0f, 0f, 0f,
                1f, 0f, -1f);
    }

    /**
     * Apply Gaussian blur convolution filter.
     */
    static public BufferedImage gaussianBlur(BufferedImage input) throws BaseException {

        // The integer weights of this 5x5 kernel sum to 159 (rows 17, 38, 49, 38, 17), so dividing
        // by 159 keeps overall brightness; the 25 entries make convolve(input, data) build a 5x5
        // kernel.
        float[] data = new float[]{
            (float) 2 / (float) 159, (float) 4 / (float) 159, (float) 5 / (float) 159,
            (float) 4 / (float) 159, (float) 2 / (float) 159,
            (float) 4 / (float) 159, (float) 9 / (float) 159, (float) 12 / (float) 159,
            (float) 9 / (float) 159, (float) 4 / (float) 159,
            (float) 5 / (float) 159, (float) 12 / (float) 159, (float) 15 / (float) 159,
            (float) 12 / (float) 159, (float) 5 / (float) 159,
            (float) 4 / (float) 159, (float) 9 / (float) 159, (float) 12 / (float) 159,
            (float) 9 / (float) 159, (float) 4 / (float) 159,
            (float) 2 / (float) 159, (float) 4 / (float) 159, (float) 5 / (float) 159,
            (float) 4 / (float) 159, (float) 2 / (float) 159
        };

        return convolve(input, data);
    }
}
