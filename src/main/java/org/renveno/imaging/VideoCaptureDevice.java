/*
 * Wraps a video capture library. One static capture system, created on first use by initLibrary
 * and shared by every instance, lists devices by description and enumerates their formats, while
 * each instance holds at most one open stream. open finds the device by description, can select a
 * format by matching the strings getVideoFormats builds, attaches a CaptureDeviceListener and
 * starts streaming; close stops and releases that stream. The listener converts frames to
 * BufferedImage and can drop frames to keep a minimum interval. dispose or disposeCaptureDevices
 * releases the shared system, and the next lookup creates a new one.
 */
package org.renveno.imaging;

import com.lti.civil.CaptureDeviceInfo;
import com.lti.civil.CaptureException;
import com.lti.civil.CaptureObserver;
import com.lti.civil.CaptureStream;
import com.lti.civil.CaptureSystem;
import com.lti.civil.CaptureSystemFactory;
import com.lti.civil.DefaultCaptureSystemFactorySingleton;
import com.lti.civil.Image;
import com.lti.civil.VideoFormat;
import com.lti.civil.awt.AWTImageConverter;

import java.awt.image.BufferedImage;

import org.renveno.BaseException;
import org.renveno.ExternalException;
import org.renveno.InitializationException;

public class VideoCaptureDevice
    {
    /**
     * Adapter from the library's observer to AWT images: subclasses implement the BufferedImage
     * and BaseException callbacks, and capture errors arrive wrapped in ExternalException.
     */
    public static abstract class CaptureDeviceListener implements CaptureObserver
        {
        public void onError(CaptureStream sender, CaptureException e)
            {
            onError(new ExternalException(e));
            }
        public void onNewImage(CaptureStream sender, Image image)
            {
            // frames arriving before the next due time are skipped
            if (0 >= mNextFrameDueTo || System.currentTimeMillis() > mNextFrameDueTo)
                {
                // Only frames that pass the interval check are converted, so skipped frames cost
                // no conversion.
                BufferedImage img = AWTImageConverter.toBufferedImage(image);
                 
                onNewImage(img); 
                // The next due time is taken after the handler returns, so the handler's running
                // time adds to the gap. With interval 200, a frame delivered with the clock at
                // 1000 ms sets due 1200; a frame at 1100 is skipped and the first after 1200 is
                // delivered. An interval of zero or less keeps the due time at 0, so every frame
                // is delivered.
                mNextFrameDueTo = (0 >= mInterval ? 0 : (System.currentTimeMillis() + mInterval));
                }
            }
        
        public abstract void onNewImage(BufferedImage image);
        public abstract void onError(BaseException error);          
        private long mNextFrameDueTo = 0;
        private int mInterval = 0;
        /**
         * Minimum milliseconds between delivered frames; it applies from the next delivered frame,
         * since the due time already set is not recalculated.
         */
        public void setInterval(int interval)
            {
            mInterval = interval;
            }
        }
 
    /**
     * Shared by all instances; system stays null until the first lookup and is null again after a
     * successful dispose.
     */
    private static final CaptureSystemFactory factory = DefaultCaptureSystemFactorySingleton.instance();

    private static CaptureSystem system;
    
    private static void initLibrary() throws CaptureException
        {
        // The system is created and initialised only once; later calls reuse it.
        if (system == null)
             {
             system = factory.createCaptureSystem();
             system.init();
             }
        }
    
    /**
     * Releasing the system affects every instance; open streams are not closed here, and if
     * dispose throws, system is kept and the exception ignored.
     */
    public static void disposeCaptureDevices()
        {
        if (system != null)
            {
            try
                {
                system.dispose();
                system = null;
                }
            catch (CaptureException ex)
                {
                }
            }
        }
    /**
     * Returns device descriptions in the library's list order; these are the keys getVideoFormats
     * and open accept. Any library failure yields an empty array.
     */
    public static String[] getCaptureDevices()
        {
        try
            {
            initLibrary();
            CaptureDeviceInfo[] info = (CaptureDeviceInfo[])system.getCaptureDeviceInfoList().toArray(new CaptureDeviceInfo[0]);
            String[] ret = new String[info.length];
            
            for (int i = 0; i < info.length; i++)
                {
                ret[i] = info[i].getDescription();
                }

            return ret;
            }
        catch (CaptureException ex)
            {
            return new String[0];                
            }
        }    

    /**
     * Returns the first device whose description equals desc, or null when none matches or the
     * library fails; a null desc matches nothing.
     */
    private static CaptureDeviceInfo getCaptureDevice(String desc)
        {
        try
            {
            initLibrary();
            CaptureDeviceInfo[] info = (CaptureDeviceInfo[])system.getCaptureDeviceInfoList().toArray(new CaptureDeviceInfo[0]);
            
            for (int i = 0; i < info.length; i++)
                {
                if (info[i].getDescription().equals(desc) )
                    return info[i];
                }
            }
        catch (CaptureException ex)
            {
            }
        return null;
        }    
    
    /**
     * Builds the label for formats[index] from its 1-based position, pixel type, size and rounded
     * frame rate: index 0, type 1, 640x480 at 29.97 fps gives "1- RGB 24bits 640x480 30fps". Other
     * types return "Unknown " without the position prefix.
     */
    private static String convertVideoFormatToString(VideoFormat[] formats, int index)
        {
        VideoFormat format = formats[index];
        String ret = "";
        ret += ((index + 1) + "- "); 
        switch (format.getFormatType())
            {
            case 1:
                ret += "RGB 24bits ";                
                break;                
            case 2:
                ret += "RGB 32bits ";                
                break;  
            default:
                return "Unknown ";
            }
        ret += (format.getWidth() + "x" + format.getHeight() + " ");
        ret += Math.round(format.getFPS()) + "fps";
        return ret;
        }
    /**
     * Opens the device's stream only to list its formats, then stops and disposes it. Returns null
     * for an unknown description and an empty array when the library fails; each string can be
     * passed to open as the format.
     */
    public static String[] getVideoFormats(String desc)
        {
        CaptureDeviceInfo device = getCaptureDevice(desc);
        
        if (device == null)
            return null;
        
        CaptureStream stream = null;
        VideoFormat[] formats;
        
        try
            {
            initLibrary();
            stream = system.openCaptureDeviceStream(device.getDeviceID());
            formats = (VideoFormat[]) stream.enumVideoFormats().toArray(new VideoFormat[0]);            
            stream.stop();
            stream.dispose();
            String[] ret = new String[formats.length];
            
            for (int i = 0; i < formats.length; i++)
                {
                ret[i] = convertVideoFormatToString(formats, i);
                }
            return ret;
            }
        catch (CaptureException ex)
            {
            if (stream != null)
                disposeQuietly(stream);
            return new String[0];                
            }
        }
    
    /**
     * Uses the description stored by a successful open; before open or after close desc is null,
     * which matches no device, so this returns null.
     */
    public String[] getVideoFormats()
        {
        return getVideoFormats(desc);    
        }

    /**
     * Stop and dispose are tried separately, so disposal still runs when stop fails; failures of
     * both are ignored.
     */
    private static void disposeQuietly(CaptureStream s)
        {
        try
            {
            s.stop();
            }
        catch (Exception ex)
            {
            }
        try
            {
            s.dispose();
            }
        catch (Exception ex)
            {
            }
        }

    /**
     * Opens without selecting a format, so the stream keeps the device's current one.
     */
    public boolean open(String desc, CaptureDeviceListener listener) throws BaseException
        {
        return open(desc, null, listener);
        }
        
    /**
     * Description and stream of the open device; both are set only after the stream has started
     * and are cleared together by close.
     */
    private String desc = null;
    private CaptureStream stream;
    public boolean open(String desc, String format, CaptureDeviceListener listener) throws BaseException
        {
        // Releasing any stream this instance already holds keeps it at one stream at most.
        close();
        CaptureDeviceInfo device = getCaptureDevice(desc);
    
        // false means no device has this description; a library failure throws instead.
        if (device == null)
            return false;
        
        CaptureStream cs = null;
        try
            {
            initLibrary();
            cs = system.openCaptureDeviceStream(device.getDeviceID());
            
            // A null format, or one matching no listed string, leaves the stream's format as it
            // is.
            if (format != null)
                {
                VideoFormat formats[] = (VideoFormat[]) cs.enumVideoFormats().toArray(new VideoFormat[0]);            
                
                for (int i = 0; i < formats.length; i++)
                    {
                    if (format.equals(convertVideoFormatToString(formats, i)))
                        {
                        cs.setVideoFormat(formats[i]);
                        break;
                        }
                    }
                }
            // The observer is set before start, so every frame produced after streaming begins
            // reaches the listener.
            cs.setObserver(listener);
            cs.start();
            this.desc = desc;
            stream = cs;
            return true;
            }
        catch (CaptureException ex)
            {
            // The partly opened stream is released and the error rethrown as
            // InitializationException; desc and stream stay null from the earlier close.
            if (cs != null)
                disposeQuietly(cs);
            throw new InitializationException("capture device", ex);
            }   
        }
    /**
     * Stop and dispose failures are ignored and the fields are cleared either way, so the instance
     * can be opened again.
     */
    public void close()
        {
        if (this.stream != null)
            {
            try
                {
                this.stream.stop();
                this.stream.dispose();
                }
            catch (Exception ex)
                {                
                }
            }
        this.stream = null;
        this.desc = null;        
        }
    /**
     * Same effect as disposeCaptureDevices.
     */
    public static void dispose()
        {
        if (system != null)
            {
            try
                {
                system.dispose();
                system = null;
                }
            catch (CaptureException ex)
                {
                }
            }
        }
    }
