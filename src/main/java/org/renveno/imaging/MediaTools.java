/*
 * Turns a captured media frame into a BufferedImage and lists the capture devices known to the
 * media framework. Frames whose format is RGB, YUV or indexed colour go through BufferToImage; any
 * other format has its raw data passed as a byte array to ImagingTools.createImageFromArray.
 */
package org.renveno.imaging;

import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.media.Buffer;
import javax.media.CaptureDeviceInfo;
import javax.media.CaptureDeviceManager;
import javax.media.format.IndexedColorFormat;
import javax.media.format.RGBFormat;
import javax.media.format.VideoFormat;
import javax.media.format.YUVFormat;
import javax.media.util.BufferToImage;

import org.renveno.BaseException;

public class MediaTools
{
	/**
	 * create a suitable image from given frame
	 */
    public static BufferedImage createImageFromFrame(Buffer frame)
		throws BaseException
    {
		// check
		if (frame == null || frame.getData() == null)
			throw new ImagingException.EmptyFrameException();

		// use appropriate means of conversion
   		BufferedImage bi = null;
   		// The cast assumes every frame carries a video format; a frame with another format type
   		// fails here with a ClassCastException.
   		VideoFormat frame_video_format = (VideoFormat)frame.getFormat();
   		if (
   			frame_video_format instanceof RGBFormat ||
   			frame_video_format instanceof YUVFormat ||
   			frame_video_format instanceof IndexedColorFormat
   		)
   		{
			BufferToImage btoi = null;
			btoi = new BufferToImage(frame_video_format);
			bi = (BufferedImage)btoi.createImage(frame);
   		}
   		else
   		{
   			// The data must be a byte array here, otherwise the cast throws.
   			bi = ImagingTools.createImageFromArray((byte[])frame.getData());
   		}
		return bi;
    }

    public static CaptureDeviceInfo[] getCaptureDevices()
    {
		// A null format asks the device manager for every registered device, whatever formats it
		// supports.
		Vector info = CaptureDeviceManager.getDeviceList(null);
		return (CaptureDeviceInfo[])info.toArray(new CaptureDeviceInfo[0]);
	}
}
