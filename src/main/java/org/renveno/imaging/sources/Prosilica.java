/*
 * Wraps a camera driven through the Pv native API as an asynchronous image source. onInit
 * initializes the shared native library, opens a camera chosen by unique ID or else the first one
 * listed, applies "name=value" settings from the source parameters in master mode, then starts
 * streaming. Starting reads the camera geometry and pixel format, sizes a ring of transfer frames
 * and one BufferedImage to match, and queues the frames. The library then calls onFrameEvent,
 * which converts each frame into that shared image, pushes it and requeues the frame. A static
 * instance counter decides when the native library is uninitialized, and reset replays values
 * remembered by setParameter.
 */
package org.renveno.imaging.sources;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Level;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JOptionPane;

import org.renveno.BaseException;
import org.renveno.InitializationException;
import org.renveno.InvalidParametersException;
import org.renveno.MessageManager;
import org.renveno.ThreadTools;
import org.renveno.UnsupportedTypeException;
import org.renveno.data.DataTools;
import org.renveno.data.Logger;
import org.renveno.imaging.ImageSource;
import org.renveno.imaging.ImagingException;

import prosilica.Pv;
import prosilica.Pv.tCameraInfo;
import prosilica.Pv.tError;
import prosilica.Pv.tFloat32;
import prosilica.Pv.tFrame;
import prosilica.Pv.tHandle;
import prosilica.Pv.tImageFormat;
import prosilica.Pv.tString;
import prosilica.Pv.tUint32;

public class Prosilica extends ImageSource.AsyncImageSource implements Pv.FrameListener
{
    /**
     * Number of tFrame buffers allocated and queued with the driver; each one is queued again
     * after its image is pushed, so this many transfers can be pending at once.
     */
    protected final static int     FramesCount = 5;
    
    /**
     * Cleared by stopCamera, and set by startCamera to its result and by reset in its finally
     * block. onTimeout resets only while it is true, reset refuses while it is false, and
     * setCamera keeps remembered parameters only while it is true.
     */
    private boolean                mStarted    = true;
    
    /**
     * Shared by all instances: it counts instances that ran init without a matching shutdown, and
     * the native library is uninitialized only when it drops back to zero.
     */
    private static int             mInitializedInstances = 0;
    private static boolean         mPVLibInitialized = false;
    private boolean                mInitialized = false;
    
    /**
     * Unique ID of the selected camera; values of zero or below mean none. reset reopens this same
     * ID.
     */
    private long                   mUniqueID       = -1;
    /**
     * Maps each parameter name to the last text passed to setParameter; reset writes every entry
     * again in master mode.
     */
    private Hashtable              mParameters     = new Hashtable();
    
    /**
     * False only when the source parameters equal "monitor" (ignoring case). It picks the access
     * flags used to open the camera and decides whether acquisition mode and parameters are
     * written.
     */
    private boolean                master          = true;
    
    /**
     * Handle of the open camera, null when closed; every Pv call in this class passes it.
     */
    private tHandle                iHandle         = null;
    /**
     * A single image reused for every frame, so whatever receives it from pushNewImage sees it
     * overwritten by the next frame.
     */
    private BufferedImage          iImage          = null;
    private tFrame[]               iFrames         = null;
    /**
     * BGR staging buffer; setupCamera allocates it only for pixel formats other than Mono8 and
     * Mono16, the only case in which frameToImage reads it.
     */
    private ByteBuffer             iBuffer         = null;
    /**
     * Set by setCancel while stopping so that callbacks arriving during shutdown are dropped
     * rather than converted and queued again.
     */
    private boolean                iCancel;
    /**
     * Filled by setupCamera with the current width and height and returned by getFrameSize.
     */
    private Dimension              iSize           = new Dimension();
    
    /**
     * Auto reconnect is turned off; recovery is instead handled by onTimeout calling reset.
     */
    public Prosilica()
    {
        iHandle = null;
        iImage  = null;
        iFrames = null;
        iSize   = new Dimension();        
        setAutoReconnect(false);
        setTimeout(2000);
    }
    
    protected void onInit() throws BaseException
    {
        try
        {
            // A source name that parses as a number selects that camera by unique ID; anything
            // else, including null, leaves -1 so the first listed camera is used.
            long uid = -1;
            try { uid = Long.parseLong(getSourceName()); }
            catch (Exception e) { uid = -1; }
            
            init();
            ThreadTools.sleep(100);

            // Any other parameter string, including a list of settings, gives master mode.
            master = !"monitor".equalsIgnoreCase(getSourcePars());
            
            // Up to three attempts to open the camera, with a pause and a warning between them;
            // the third failure is rethrown to the outer catch.
            int retry = 1;            
            while (true)
            {
                try
                {
                    if (uid > 0)
                        setCamera(uid);
                    else
                    {
                        tCameraInfo camera = getFirstCamera();
                        if (camera != null)
                            setCamera(camera);
                        else
                            throw new ImagingException.NoCameraDetectedException();
                    }
                    break;
                }
                catch (BaseException ex)
                {
                    if (retry == 3)
                        throw ex;
                    retry++;
                    ThreadTools.sleep(2000);
                    log("Error opening the camera - retry", Level.WARNING);
                }
            }
            if (master)
            { 
                String pars = getSourcePars();
                if (pars != null)
                {                
    	            // Tokens are separated by single spaces, e.g. "a=1 b=2.5" gives two calls to
    	            // setParameter. Tokens without exactly one '=' are skipped, and a failing
    	            // token is traced and pushed without stopping the rest.
    	            String[] camera_pars = pars.trim().split(" ");
    	            for (String par : camera_pars)
    	            {
    	                try 
    	                {
        	                if (par.length() > 0 )
        	                {
                                String[] aux = par.split("=");
                                if (aux.length == 2)
                                    setParameter(aux[0], aux[1]);
        	                }
    	                }
    	                catch (Exception e)
    	                {
    	                    Logger.trace(this, e);
    	                    pushException(e);
    	                }
    	            }
                }
            }
            
            start();
        }
        catch (BaseException e)
        {
            // On any failure the camera is released and dispose gives up this instance's share of
            // the native library before the error is wrapped.
            clear();
            dispose();
            throw new InitializationException(getClass().getSimpleName() + " video source: " + getSourceName(), e);
        }
    }

    protected void onTimeout()
    {
	    // A reset happens when capture is wanted but the camera is not streaming; in monitor mode
	    // it happens on every timeout regardless of the streaming state. Reset errors are ignored
	    // and the timer is restarted either way.
	    if (mStarted && (!isCameraStreaming() || !master))
	    {
	        try { reset(); } catch (Exception ex) { }
	    }
	    resetTimeOut();
    }
    
    private static void initPVLibraties() throws InitializationException
    {
        // Pv.Initialize runs only while the flag is false; a failing status throws and leaves the
        // flag false, so a later call tries again.
        if (!mPVLibInitialized)
        {
            Logger.trace(Prosilica.class, "Initializing PV Libraries");
            if (Pv.Initialize() != tError.eSuccess)
                throw new InitializationException("PvAPI");
            mPVLibInitialized = true;
        }
    }
    
    private static void disposePVLibraies()
    {
        if (mPVLibInitialized)
        {
            Logger.trace(Prosilica.class, "Disposing PV Libraries");
            Logger.persistBlackBox();
            // The flag is cleared only if UnInitialize returns normally.
            try { Pv.UnInitialize(); mPVLibInitialized = false; } catch (Exception e) {}
        }
    }
    
    private void init() throws InitializationException
    {
        // The count goes up first; if this instance was already initialized, shutdown lowers it
        // again and closes the camera, so the counter stays balanced across repeated init calls.
        mInitializedInstances++;
        if (mInitialized)
            shutdown();
        initPVLibraties();
        mInitialized = true;
    }
    
    private void shutdown() 
    {
        try
        {
            // The mInitialized guard makes repeated calls, from dispose and from onInit's failure
            // path, lower the count only once. Stop and close errors are swallowed so the last
            // instance can still release the library.
            if (mInitialized)
            {
                mInitialized = false;
                mInitializedInstances--;
                try { stopCamera(); } catch (Exception e) {}
                try { closeCamera(); } catch (Exception e) {}

                if (mInitializedInstances == 0)
                    disposePVLibraies();
            }
        }
        catch (Exception e) {}
    }
    
    public void dispose()
    {
        shutdown();
        super.dispose();
    }
    
    /**
     * Shows a modal dialog of detected camera unique IDs. It returns a one-element array with the
     * chosen ID, which onInit can parse when it is used as the source name, or null when no camera
     * is found or the dialog is not confirmed.
     */
    public String[] browseSource() throws Exception
    {
        javax.swing.JComboBox cb = new javax.swing.JComboBox();
        tCameraInfo [] cam_info = getCameras();
        if (cam_info.length == 0)
            JOptionPane.showMessageDialog(null, MessageManager.getNoCameraDetectedExceptionMsg(), "Select Prosilica Camera", JOptionPane.INFORMATION_MESSAGE, null);
        else
        {
            DefaultComboBoxModel model = new DefaultComboBoxModel();
            for (int i = 0; i < cam_info.length; i++)
                model.addElement(String.valueOf(cam_info[i].UniqueId));
            cb.setModel(model);
             int ret = JOptionPane.showOptionDialog(null, cb, "Select Prosilica Camera", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, new Object[]{"OK","Cancel"},"");
            if (ret == 0 && cb.getItemCount() > 0)
            {
                return new String[] {cb.getSelectedItem().toString()};
            }
        }
        return null;
    }
    
    public tCameraInfo[] getCameras()
    {
        // Initializes the library on demand so cameras can be listed before any instance has run
        // onInit; failures are ignored here.
        if (!mPVLibInitialized)
        {
            try
            {
                initPVLibraties();
                ThreadTools.sleep(100);
            }
            catch (Exception e) {}
        }
        
        // At most 10 entries are requested; the result is cut down to the count Pv.CameraList
        // reports, so it is empty when no camera is found.
        tCameraInfo [] cameras = new tCameraInfo[10];
        int cameras_count = Pv.CameraList(cameras, 10);
        
        tCameraInfo[] ret = new tCameraInfo[cameras_count];
        for (int i = 0; i < cameras_count; i++)
            ret[i] = cameras[i];  
        return ret;
    }
    
    public tCameraInfo getFirstCamera()
    {
        tCameraInfo[] ret = getCameras();
        if (ret.length == 0)
            return null;
        else
            return ret[0];
    }
    
    public void setCamera(tCameraInfo camera) throws ImagingException
    {
        // A null camera maps to ID -1, which only stops and closes the current camera.
        if (camera == null)
            setCamera(-1);
        else
            setCamera(camera.UniqueId);
    }
    
    public void setCamera(long camera_unique_id) throws ImagingException
    {
        // For a positive ID the current camera is closed and the new one opened. Remembered
        // parameters are dropped only when capture is marked stopped; reset calls this while
        // mStarted is true, so they survive for replay.
        mUniqueID = camera_unique_id;
        if (camera_unique_id > 0)
        {
            closeCamera();
            
            if (!mStarted)
                mParameters.clear();
            
            if (!openCamera(camera_unique_id))
                throw new ImagingException.CameraOpenException(String.valueOf(mUniqueID));
        }
        else
        {
            stopCamera();
            closeCamera();
        }
    }
    
    public void setParameter(String name, String value) throws InvalidParametersException, UnsupportedTypeException
    {
        // Picks a type by trying float, then unsigned 32-bit integer, then string; a numeric type
        // is used only if the current value reads as that type and the text parses as it. For
        // "12", a float attribute gets 12.0 and an integer attribute gets 12. Writes are skipped
        // when the value is unchanged.
        tString str_val   = new tString();
        tFloat32 float_val = new tFloat32();
        tUint32 int_val   = new tUint32();
        tString options   = new tString();
        
        Float   new_float_value = null;
        Integer new_int_value = null;
        
        try { new_float_value = DataTools.convertStringToFloat(value); } catch (Exception e) {} 
        try { new_int_value = Integer.parseInt(value); } catch (Exception e) {}
        
        if (Pv.AttrExists(iHandle, name) != tError.eSuccess )
            throw new InvalidParametersException(name);
        
        // MulticastEnable has to be set as a string parameter
        String[] known_string_parameters = new String[]{"MulticastEnable"};
        
        // Names in this list return before reaching mParameters, so reset does not replay them.
        if (DataTools.contains(known_string_parameters, name))
        {   
            Pv.AttrStringSet(iHandle, name, value);
            return;
        }
        
        if (Pv.AttrFloat32Get(iHandle, name, float_val) == tError.eSuccess && new_float_value != null)
        {
            if (new_float_value.floatValue() != float_val.Value)
                Pv.AttrFloat32Set(iHandle, name, new_float_value);
        }
        else if (Pv.AttrUint32Get(iHandle, name, int_val) == tError.eSuccess && new_int_value != null)
        {
            if (new_int_value.intValue() != int_val.Value)
                Pv.AttrUint32Set(iHandle, name, new_int_value.intValue());
        }
        else
        {
            tError error;
            // Reached when neither numeric path applied; an attribute that also cannot be read as
            // a string is reported with the library's error name.
            if ((error = Pv.AttrStringGet(iHandle, name, str_val)) != tError.eSuccess)
            {
                throw new UnsupportedTypeException(name, error.name());
            }
            
            if (!value.equals(str_val.Value))
                Pv.AttrStringSet(iHandle, name, value);
        }
        // Recorded only once no exception has been thrown, so reset replays the accepted values.
        mParameters.put(name, value);
    }
    
    /**
     * Typed setters check only that the attribute exists; the write status is not inspected and
     * nothing is recorded for reset.
     */
    public void setStringParameter(String name, String value) throws InvalidParametersException
    {
        if (Pv.AttrExists(iHandle, name) != tError.eSuccess )
            throw new InvalidParametersException(name);
        Pv.AttrStringSet(iHandle, name, value);
    }
    
    public void setIntegerParameter(String name, long value) throws InvalidParametersException
    {
        if (Pv.AttrExists(iHandle, name) != tError.eSuccess )
            throw new InvalidParametersException(name);
        Pv.AttrUint32Set(iHandle, name, value);
    }
    
    public void setFloatParameter(String name, float value) throws InvalidParametersException
    {
        if (Pv.AttrExists(iHandle, name) != tError.eSuccess )
            throw new InvalidParametersException(name);
        Pv.AttrFloat32Set(iHandle, name, value);
    }
    
    /**
     * Tries float, integer, then string reads and returns the first that succeeds as text, so a
     * float attribute comes back like "12.0".
     */
    public String getParameter(String name) throws InvalidParametersException
    {
        if (Pv.AttrExists(iHandle, name) != tError.eSuccess )
                throw new InvalidParametersException(name);
        
        tFloat32 float_val = new tFloat32();
        if ( Pv.AttrFloat32Get(iHandle, name, float_val) == tError.eSuccess  )
            return String.valueOf(float_val.Value);
        
        tUint32 int_val   = new tUint32();
        if ( Pv.AttrUint32Get(iHandle, name, int_val) == tError.eSuccess )
            return String.valueOf(int_val.Value);
        
        tString str_val = new tString(); 
        if ( Pv.AttrStringGet(iHandle, name, str_val) == tError.eSuccess )
            return str_val.Value;
        
        throw new InvalidParametersException(name);
    }

    /**
     * Each typed getter throws InvalidParametersException both when the attribute is absent and
     * when it cannot be read as the requested type.
     */
    public String getStringParameter(String name) throws InvalidParametersException
    {
        if (Pv.AttrExists(iHandle, name) == tError.eSuccess )
        {
            tString str_val = new tString(); 
            if ( Pv.AttrStringGet(iHandle, name, str_val) == tError.eSuccess )
                return str_val.Value;
        }
        throw new InvalidParametersException(name);
    }
    
    public long getIntegerParameter(String name) throws InvalidParametersException
    {
        if (Pv.AttrExists(iHandle, name) == tError.eSuccess )
        {
            tUint32 int_val   = new tUint32();
            if ( Pv.AttrUint32Get(iHandle, name, int_val) == tError.eSuccess )
                return int_val.Value;
        }
        throw new InvalidParametersException(name);
    }
    
    public float getFloatParameter(String name) throws InvalidParametersException
    {
        if (Pv.AttrExists(iHandle, name) == tError.eSuccess )
        {
            tFloat32 float_val = new tFloat32();
            if ( Pv.AttrFloat32Get(iHandle, name, float_val) == tError.eSuccess )
                return float_val.Value;
        }
        throw new InvalidParametersException(name);
    }
    
    public void start() throws ImagingException
    {
        // Setup and start failures raise different exceptions; setup also refreshes iSize, the
        // frame buffers and iImage before any frame is queued.
        if (setupCamera(iSize))
        {
            if (!startCamera())
                throw new ImagingException.CameraStartException();
        }
        else
            throw new ImagingException.CameraSetupException();
    }
    
    public void stop() throws ImagingException
    {
        if (!stopCamera())
            throw new ImagingException.CameraStopException();
    }
    
    public boolean isStreaming()
    {
        return isCameraStreaming();
    }
    
    public void reset() throws BaseException
    {
        // Refusing when capture is stopped keeps an explicit stop from being undone by timeouts.
        if (!mStarted)
            throw new ImagingException.VideoCaptureOffException();
            
        try
        {
            log("Attempt to reinitialize the camera", Level.FINE);
            
            setCamera(mUniqueID);
            
            if (master)
            {
                Enumeration keys = mParameters.keys();
                while (keys.hasMoreElements())
                {
                    String par = (String)keys.nextElement();
                    setParameter(par, (String)mParameters.get(par));
                }
            }
            start();
        }
        finally
        {
            // Forced true even when reopening or restarting fails, so later timeouts keep
            // retrying.
            mStarted = true;
        }
    }
    
    public Dimension getFrameSize()
    {
        return iSize;
    }
    
    @Override
    public synchronized void onFrameEvent(tFrame Frame) 
    {
        if (isCancelled() || Frame.Status == tError.eCancelled)
            return;

        frameToImage(Frame,iImage);
        pushNewImage(iImage);

        Pv.CaptureQueueFrame(iHandle, Frame, this);
    }
    
    private boolean openCamera(long UID)
    {
        log("Open camera " + String.valueOf(UID), Level.FINE);
        // The handle object is created once and reused; the result reports only whether
        // Pv.CameraOpen succeeded.
        if (iHandle == null)
        	iHandle = new tHandle();
        // Access flags: 4 for master, 2 for monitor
        int flags = master ? 4 : 2;       
        return (Pv.CameraOpen(UID,flags,iHandle) == tError.eSuccess);
    }
    
    private boolean closeCamera()
    {
        if (iHandle != null)
        {
            log("Close camera " + String.valueOf(mUniqueID), Level.FINE);
            tError ret = tError.eUnavailable;
            ret = Pv.CameraClose(iHandle);
            // The handle is dropped even when closing fails, so the next openCamera creates a
            // fresh one; the method returns false when no camera was open.
            iHandle = null;
            if (ret == tError.eSuccess)
                return true;
            else
                return false;
        }
        else
            return false;
    }
    
    private boolean setupCamera(Dimension Dim)
    {
        // Only master mode switches acquisition to continuous; a monitor only reads attributes.
        if (master)
            if (Pv.AttrEnumSet(iHandle,"AcquisitionMode","Continuous") != tError.eSuccess)
                return false;
        
        tUint32 Width  = new tUint32();
        tUint32 Height = new tUint32();
        tUint32 Length = new tUint32();
        tString Format = new tString();
        
        
        // All four reads must succeed or nothing is changed and false is returned. Example: a
        // 640x480 camera in a format other than Mono8 or Mono16 gets a TYPE_3BYTE_BGR image and a
        // 640*480*3 = 921600-byte staging buffer, while the frame buffers are sized from
        // TotalBytesPerFrame.
        if(     Pv.AttrUint32Get(iHandle,"TotalBytesPerFrame",Length) == tError.eSuccess
        &&      Pv.AttrUint32Get(iHandle,"Width",Width) == tError.eSuccess 
        &&      Pv.AttrUint32Get(iHandle,"Height",Height) == tError.eSuccess 
        &&      Pv.AttrEnumGet(iHandle,"PixelFormat",Format) == tError.eSuccess )
        {
            if (iFrames == null)
            {
                // Allocate memory for FrameCount transfer buffers
                iFrames = new tFrame[FramesCount];
                
                for (int i = 0; i < FramesCount; i++)
                {
                    iFrames[i] = new tFrame();
                    iFrames[i].ImageBuffer = ByteBuffer.allocateDirect((int)Length.Value);
                }
            }
            else
            {
                // Frames buffers may have been previously allocated. If they are large enough, let's reuse them. Otherwise, we'd have to allocate new buffers.
                for (int i = 0; i < FramesCount; i++) 
                    if (iFrames[i].ImageBuffer.capacity() < (int)Length.Value)
                        iFrames[i].ImageBuffer = ByteBuffer.allocateDirect((int)Length.Value);
            }
            
            // The image type chosen here must match the branch frameToImage takes for the frame
            // format, because it casts the raster's buffer to byte or ushort data.
            if (Format.Value.equals("Mono8"))       
                iImage = new BufferedImage((int)Width.Value,(int)Height.Value,BufferedImage.TYPE_BYTE_GRAY);
            else if (Format.Value.equals("Mono16"))          
                iImage = new BufferedImage((int)Width.Value,(int)Height.Value,BufferedImage.TYPE_USHORT_GRAY);
            else
            {
                iImage = new BufferedImage((int)Width.Value,(int)Height.Value,BufferedImage.TYPE_3BYTE_BGR);
                iBuffer = ByteBuffer.allocateDirect((int)(Width.Value*Height.Value*3));
            }
            
            Dim.width  = (int)Width.Value;
            Dim.height = (int)Height.Value;
            
            return true;
        }
        return false;
    }
    
    private boolean startCamera()
    {
        // Every frame is queued before AcquisitionStart is sent; if that command fails, stopCamera
        // undoes the capture. mStarted records the outcome.
        if (Pv.CaptureStart(iHandle) == tError.eSuccess )
        {
            // Queue all buffers
            boolean ret = true;
            for (int i = 0; i < FramesCount && ret; i++)
            {
                if (Pv.CaptureQueueFrame(iHandle, iFrames[i], this) != tError.eSuccess)
                    ret = false;
            }
            if (ret) 
            {
                if (Pv.CommandRun(iHandle, "AcquisitionStart") == tError.eSuccess)
                    iCancel = false;
                else
                    ret = false;
                if (!ret)
                    stopCamera();
            }
            mStarted = ret; 
            return mStarted;
        }
        else
            return false;
    }
    
    private boolean stopCamera()
    {
        // Capture is marked stopped first so onTimeout will not reset it; the driver teardown runs
        // only when the camera reports capture in progress.
        mStarted = false;
        if(isCameraStreaming())
        {
            setCancel();               // tell frame done callback that we're done
            Pv.CommandRun(iHandle,"AcquisitionStop");   // stop the camera
            Pv.CaptureQueueClear(iHandle);              // dequeue all buffers
            Pv.CaptureEnd(iHandle);
            clear();
        }
        return true;
    }
    
    private boolean isCameraStreaming()
    {
        // With no handle the camera counts as not streaming.
        if(iHandle != null)
            return Pv.CaptureQuery(iHandle);
        return false;
    }
    
    private synchronized boolean isCancelled()
    {
        // Wake any threads waiting on this object before reporting the cancel state
        notifyAll();
        return iCancel;
    }
    
    /**
     * Shares the object lock with onFrameEvent, so it waits for any conversion in progress and
     * every later callback sees the cancel flag.
     */
    private synchronized void setCancel()
    {
        iCancel = true;
        notifyAll();
    }
    
    /**
     * Returns false only when the library's BGR conversion fails; the image then keeps its earlier
     * contents, and onFrameEvent pushes it regardless.
     */
    protected boolean frameToImage(tFrame Frame,BufferedImage Image)
    {
        boolean Aok = true;
        
        if (Frame.Format == tImageFormat.eMono8 || Frame.Format == tImageFormat.eBgr24)
        {
            DataBufferByte Buffer = (DataBufferByte)Image.getRaster().getDataBuffer();
            byte[] Data = Buffer.getData();

            // 8 bit mono or BGR24 data: copy directly into the image buffer
            if (Frame.ImageBuffer.hasArray())
                System.arraycopy(Frame.ImageBuffer.array(),0,Data,0,(int)Frame.ImageSize);
            else
            {
                // The relative get advances the buffer position; rewinding resets it so the next
                // read of this frame starts at zero.
                Frame.ImageBuffer.get(Data,0,(int)Frame.ImageSize);
                Frame.ImageBuffer.rewind();
            }
        }
        else if (Frame.Format == tImageFormat.eMono16)
        {
            DataBufferUShort Buffer = (DataBufferUShort)Image.getRaster().getDataBuffer();
            short[] Data = Buffer.getData();

            // Shift each 16 bit sample left according to the frame bit depth
            int Shift = 16 - Frame.BitDepth;
            
            Frame.ImageBuffer.order(ByteOrder.LITTLE_ENDIAN);
            // Samples are little-endian and are shifted up by 16 - BitDepth. For example, a 12-bit
            // frame shifts by 4, so 0x0FFF becomes 0xFFF0. The absolute getShort(i) leaves the
            // buffer position untouched.
            for (int i = 0, j = 0; i < Frame.ImageSize; i += 2, j++)
                Data[j] = (short)(Frame.ImageBuffer.getShort(i) << Shift);

            Frame.ImageBuffer.rewind();
        }
        else
        {
            DataBufferByte Buffer = (DataBufferByte)Image.getRaster().getDataBuffer();
            byte[] Data = Buffer.getData();
            // Convert other formats to a BGR buffer
            Aok = (Pv.FrameToBGRBuffer(Frame,iBuffer) == tError.eSuccess);
            if(Aok)
            {
                // Copies exactly the image data length, width*height*3 bytes, which equals
                // iBuffer's size from setupCamera.
                iBuffer.get(Data,0,Data.length);
                iBuffer.rewind();
            }
        }
        return Aok;
    }

}
