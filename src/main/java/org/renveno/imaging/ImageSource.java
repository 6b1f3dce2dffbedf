/*
 * Defines the base for image producers that pass frames to one ImageListener. It also holds static
 * helpers that turn a type name into a source class and create an instance. Built-in types come
 * from the package that holds Disabled, and classes registered with addKnownType are found by
 * their full class name. A caller sets the name, parameters and listener, calls initialize (which
 * runs onInit), then sets the interval, and subclasses call pushNewImage, which drops frames while
 * paused and keeps the last one. Three nested variants add a periodic timer, a timer that skips
 * reloading an unchanged file, and a queued render thread with timeout monitoring and
 * reconnection.
 */
package org.renveno.imaging;

import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;

import javax.swing.JFileChooser;

import org.renveno.BaseException;
import org.renveno.data.DataTools;
import org.renveno.data.IOTools;
import org.renveno.data.Loggable;
import org.renveno.gui.GUITools;
import org.renveno.imaging.sources.Disabled;
import org.renveno.net.Exportable;
import org.renveno.reflection.ReflectionTools;

public abstract class ImageSource extends Loggable
{
    /**
     * Simple class name of Disabled; getBuiltInTypes puts it first, and ImageViewerConfig uses it
     * as its default source type.
     */
    public static final String DISABLED_SOURCE_TYPE = Disabled.class.getSimpleName();
    
    /**
     * Name and parameters whose meaning each subclass decides; FileBufferedImageSource resolves
     * mSourceName to a file path.
     */
    String mSourceName="";
    String mSourcePars="";
    /**
     * The single receiver of frames and exceptions; marked transient, so it is skipped if the
     * object is serialized.
     */
    transient ImageListener mImageListener = null;
	int mInterval = 0;
    /**
     * Last file passed to pushNewImage(String); initialize resets it to null, and
     * FileBufferedImageSource compares against it to avoid reloading.
     */
    String mCurrentDisplayedFile = null;
    
    //BUILT-INS/////////////////
    public static String[] getBuiltInTypes() {
    	ArrayList<String> types = new ArrayList<String>();
    	types.add(DISABLED_SOURCE_TYPE);
		// If the reflection lookup throws, the exception is swallowed and only the disabled type
		// is returned; the loop skips the disabled name so it appears once.
		try {
			String[] source_classes = ReflectionTools.getShortClassNames(org.renveno.imaging.sources.Disabled.class.getPackage());
			for (String type : source_classes) {
				if (!type.equals(DISABLED_SOURCE_TYPE)) {
					types.add(type);
				}
			}
		} catch (Exception ex) {}
		return types.toArray(new String[0]);
    }
    public static boolean isBuiltInType(String source_name) {
    	// Matching is case-insensitive, so "disabled" and "Disabled" both count as built-in.
    	source_name = source_name.toLowerCase();
    	for (String type : getBuiltInTypes()) {
    		if (type.toString().toLowerCase().equals(source_name))
    			return true;
    	}
    	return false;
    }
    
    /////USER KNOWN TYPES
    private static ArrayList<Class> mUserKnownTypes = null;
    public static void addKnownType(Class c) {
    	if (mUserKnownTypes == null)
    		mUserKnownTypes = new ArrayList<Class>();
    	if (!mUserKnownTypes.contains(c))
    		mUserKnownTypes.add(c);
    }
    
    ///KNOWN TYPES////////////////////////
    public static String[] getKnownTypes() {
    	// Built-in short names come first, then the full class names of registered types in
    	// registration order.
    	String[] ret = getBuiltInTypes();
    	if (mUserKnownTypes != null) {
	    	for (Class c : mUserKnownTypes.toArray(new Class[0])) {
	    		ret = (String[])DataTools.addArray(ret, new String[]{c.getName()});
	    	}
    	}
    	return ret;
	}
    public static boolean isKnownType(String source_name) {
    	// Only built-in names are checked here; registered user types do not count.
    	return isBuiltInType(source_name);
	}
    
    
    ///TYPE CLASS/////////////////////
    public static String getDefaultSourceClassName(String source_name) {
		// Names that are not built-in are treated as full class names and returned unchanged;
		// built-in ones get their first letter upper-cased, e.g. "disabled" becomes "Disabled".
		if (!isBuiltInType(source_name))
			return source_name;
		
		String first = source_name.substring(0, 1);
		String class_name = source_name.replaceFirst(first, first.toUpperCase());
		return class_name;
	}
	public static Class getTypeClass(String class_name) throws org.renveno.BaseException {
		try {
			// Example: "disabled" becomes "org.renveno.imaging.sources.Disabled"; any other name
			// goes to Class.forName as given.
			if (isBuiltInType(class_name)) {
				class_name = ImageSource.getDefaultSourceClassName(class_name);
				// Built-in names always resolve inside org.renveno.imaging.sources.
				class_name = "org.renveno.imaging.sources."+class_name;
			}
			Class c = Class.forName(class_name);
			return c;
		} catch (Exception ex) {
			// When Class.forName fails, a registered class with exactly this full name is returned
			// instead, so registered classes that Class.forName cannot load still resolve.
			if (mUserKnownTypes != null) {
		    	for (Class cls : mUserKnownTypes.toArray(new Class[0])) {
		    		if (class_name.equals(cls.getName()))
		    			return cls;
		    	}
	    	}
       		// Any other failure is reported as ClassNotFoundException carrying the name as
       		// resolved above.
       		throw new org.renveno.ClassNotFoundException(class_name);
       	}
	}
	
	///INSTANTIATION///////////////
    public static ImageSource newImageSource(String class_name) throws org.renveno.BaseException {
		Class c = getTypeClass(class_name);
		try {
			// Needs an accessible no-argument constructor; any reflection failure becomes
			// InstantiationException, while lookup failures from getTypeClass propagate unchanged.
			return (ImageSource)c.newInstance();
		} catch (Exception ex) {
			throw new org.renveno.InstantiationException(class_name);
           }
	}
    public static ImageSource newDisabled() {
    	return new Disabled();
    }
	
	///BROWSE SOURCE///////////
	public static boolean canBrowseSourceName(String source_type) {
		try {
			Class c = getTypeClass(source_type);
			Method m = c.getMethod("browseSource");
			// getMethod always finds browseSource because ImageSource declares it public, so the
			// result is true only when a subclass overrides it.
			if (m == null || m.getDeclaringClass() == ImageSource.class)
				return false;
			return true;
		} catch (Exception ex) {}
		return false;
	}
    public static String[] browseSource(String source_type) {
    	try {
    		// Builds a fresh, uninitialized instance just to ask it; any failure, including a type
    		// that cannot be created, yields null.
    		ImageSource is = newImageSource(source_type);
    		return is.browseSource();
    	} catch (Exception ex) {}
    	return null;
    }
    public  String[] browseSource() throws Exception {
    	// The default has nothing to browse; subclasses override this to return candidate names,
    	// which also makes canBrowseSourceName return true.
    	return null;
    }
    
    
    
    ///BROWSE FILE
    protected String browseFile(String file_type_desc, String[] file_ext) throws Exception {
    	// Opens a modal chooser starting at "." and filtered to the given extensions; returns the
    	// absolute path, or null if the user does not approve.
    	JFileChooser chooser = GUITools.newFileChooser(".", file_type_desc, file_ext);
        int rVal = chooser.showOpenDialog(null);
        if (rVal == JFileChooser.APPROVE_OPTION) {
        	return chooser.getSelectedFile().getAbsolutePath();
        }
        return null;
    }
    
    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    //TYPE QUERYING: override to provide more specific type information
    public String getType() {
    	// Lower-cased simple class name, e.g. "disabled" for Disabled, so it matches the names
    	// isBuiltInType accepts.
    	return getClass().getSimpleName().toLowerCase();
    }
    public boolean isDisabled() {
    	return false;
    }
    
    private boolean bInitialized = false;
    public boolean isInitialized() {
        return bInitialized;
    }
    public void initialize() throws org.renveno.BaseException {
        // The source counts as uninitialized while onInit runs, so if onInit throws it stays
        // uninitialized and the exception reaches the caller.
        bInitialized = false;
        mCurrentDisplayedFile=null;
        onInit();
        bInitialized=true;
    }
    @Override
    public void dispose() {
        // Cleared before the base disposal so isInitialized reports false from here on.
        bInitialized = false;
        super.dispose();
    }
    
    //SOURCE NAME
    public void setSourceName(String source_name) {
        mSourceName = source_name;
    }
    public String getSourceName() {
        return mSourceName;
    }
    
    //SOURCE PARS
    public void setSourcePars(String source_pars) {
        mSourcePars = source_pars;
    }
    public String getSourcePars() {
        return mSourcePars;
    }
    
    
    //SETUP LISTENER
    public void setListener(ImageListener iv) {
        mImageListener = iv;
    }
    public ImageListener getListener() {
        return mImageListener;
    }
    
    
    
    /**
     * Hook run after the interval really changes; does nothing by default.
     */
    protected void onChangeUpdateInterval(int interval) {

    }
    protected void refresh() throws org.renveno.BaseException {
        // Re-sends the last accepted image, which may be null, and ignores the pause state.
        if (mImageListener != null)
            mImageListener.onNewImage(this, mLastImage);
    }
    
    private boolean mPaused = false;
	public boolean isPaused() {
		return mPaused;
	}
    public void pause() {
    	// While paused, pushNewImage(BufferedImage) discards frames, so resume replays nothing and
    	// getLastImage keeps the frame from before the pause.
    	mPaused = true;
    }
    public void resume() {
    	mPaused = false;
    }

    private transient BufferedImage mLastImage  = null;
    public BufferedImage getLastImage() {
    	return mLastImage;
    }
    protected void pushNewImage(BufferedImage image) {
    	if (!mPaused) 
    	{
    		// The last image is updated only for accepted frames, so refresh and getLastImage
    		// never return a frame that arrived while paused.
    		mLastImage = image;
    		if (mImageListener != null) {
	            mImageListener.onNewImage(this, image);
	        }
    	}
    }
    protected void pushNewImage(String filename) throws BaseException {
    	// The file name is recorded before loading, so it changes even if loading throws.
    	mCurrentDisplayedFile = filename;
        BufferedImage image = ImagingTools.createImageFromFile(filename);
        pushNewImage(image);
    }
    protected void clear() {
    	try {
        	// Pushes a null file name to blank the display; any BaseException from that load is
        	// swallowed.
        	pushNewImage((String)null);
    	} catch (BaseException ex) {}
    }
    protected void pushException(Exception ex) {
    	// Without a listener the exception is silently dropped.
    	if (mImageListener != null) {
            mImageListener.onException(this, ex);
        }
    }
    
    
    
    
    
    
    ////UPDATE INTERVAL////////
    public int getInterval() {
        return mInterval;
    }
    public void setInterval(int interval) {
    	// Only a real change stores the value and fires onChangeUpdateInterval; setting the same
    	// interval again does nothing.
    	if (interval != mInterval) {
            mInterval = interval;
            onChangeUpdateInterval(interval);
        }
    }
   
   
    ///WORKING FOLDER////////
    protected String mWorkingFolder = ".";
    public void setWorkingFolder(String folder) {
        mWorkingFolder = folder;
        // Creates the folder as a side effect, so later writes into it have a place to go.
        org.renveno.data.IOTools.createFolder(mWorkingFolder);
    }
    public String getWorkingFolder() {
        return mWorkingFolder;
    }
    
    
    ///////IMAGE TYPE
    protected String mImageType = "jpg";
    public void setImageType(String image_type) {
        mImageType = image_type;
        // Also makes sure the current working folder exists.
        org.renveno.data.IOTools.createFolder(mWorkingFolder);
    }
    public String getImageType() {
        return mImageType;
    }
    
    
    /**
     * Subclass setup, run by initialize and, in AsyncImageSource, again by tryReconnect.
     */
    protected abstract void onInit() throws org.renveno.BaseException;
    
    
    /**
     * For sources whose output is drawn by the viewer itself: the listener must be an ImageViewer
     * to reach its remote interface and renderer; with any other listener, or none, both getters
     * return null.
     */
    public static abstract class ExternallyRenderedImageSource extends ImageSource {
    	
    	ImageViewer getImageViewer() {
    		if (mImageListener != null && mImageListener instanceof ImageViewer)
    			return (ImageViewer)mImageListener;
    		return null;
    	}
    	
    	protected Exportable getRemoteInterface() {
    		ImageViewer iv = getImageViewer();
    		if (iv != null)
    			return iv.mRemoteInterface;
    		return null;
    	}
    	
    	protected ImageRenderer getRenderer() {
    		ImageViewer iv = getImageViewer();
    		if (iv != null)
    			return iv.getRenderer();
    		return null;
    	}
    	
    	protected void setOverlayOutputFile(String file_name) {
        	IOTools.deleteFile(file_name);
        	// Deletes any existing file first, then points the renderer at it; this requires the
        	// listener to be an ImageViewer that has a renderer.
        	getRenderer().setOutputFile(file_name);
        }
    	
    	public abstract void save(String file_name, String file_type);
    }
    
    
    
    /**
     * Calls onTimer on a daemon Timer every mInterval milliseconds; initialize runs one update at
     * once, so a frame can appear before the first tick.
     */
    public static abstract class TimerUpdatedImageSource extends ImageSource {
        protected boolean mTimerStarted = false;
        protected Timer mTimerUpdate = null;

        @Override
        public void initialize() throws org.renveno.BaseException {
            super.initialize();
            onTimerUpdate();
        }
        
        @Override
        public void dispose() {
            // Stops the timer before the base disposal so no further ticks are scheduled.
            mTimerStarted = false;
            if (mTimerUpdate != null) {
                mTimerUpdate.cancel();
                mTimerUpdate = null;
            }
            super.dispose();
        }
        
        @Override
        public void setInterval(int interval) {
        	// Replaces the base setInterval: the old timer is cancelled and a new one starts with
        	// no initial delay. An interval of 0 or less leaves no timer, so updates happen only
        	// on initialize. Example: setInterval(100) runs onTimer at once and then about every
        	// 100 ms.
        	if (interval != mInterval) 
        	{
                mTimerStarted = false;
                
                //STOP OLD TIMER
                if (mTimerUpdate != null) 
                {
                	mTimerUpdate.cancel();
                	mTimerUpdate = null;
                }
                
                mInterval = interval;
                
                //BUILD NEW TIMER
                if (mInterval > 0) 
                {
                	mTimerStarted = true;
                	// Daemon timer, so it does not keep the JVM running.
                	mTimerUpdate = new Timer("Timer-"+toString()+" update", true);
                	TimerTask task = new TimerTask() {

                        @Override
                        public void run() {
                            onTimerUpdate();
                        }
                    };
                    mTimerUpdate.schedule(task, 0, mInterval);
                }
                
                onChangeUpdateInterval(interval);
            }
        }
        
        
        /**
         * Prevents overlapping updates: the call from initialize runs on the caller's thread and
         * can coincide with a timer tick, and the later call returns without working.
         */
        volatile boolean in_timer = false;
        private void onTimerUpdate() {

            synchronized (this) {
                if (in_timer)
                    return;

                in_timer = true;
            }

            try {
            	// On failure the display is cleared before the listener hears of the exception.
            	onTimer();
            } catch (Exception ex) {
            	clear();
            	pushException(ex);            
            } finally {
                // Reset in finally so a failing update does not block all later ones.
                in_timer = false;
            }
        }
        protected abstract void onTimer() throws org.renveno.BaseException;
    }

    
    /**
     * Timer-driven source that reloads an image file only when the file name or its modification
     * time changes.
     */
    public static abstract class FileBufferedImageSource extends ImageSource.TimerUpdatedImageSource {
        
        /**
         * -1 means no known timestamp, which forces the next pushNewImage to load the file.
         */
        private long mFileLastModified = -1;
        
        @Override
        public void initialize() throws org.renveno.BaseException {
        	mFileLastModified = -1;
            super.initialize();
        }
        
        protected String getBufferedImageFileName() {

            // Expands mSourceName through IOTools into the full path of the file to watch.
            return org.renveno.data.IOTools.getFullFileName(mSourceName);
        }
        
        protected void requestRescanBufferedFile() {
            mFileLastModified = -1;
        }
        
        @Override
        protected void pushNewImage(String filename) throws org.renveno.BaseException {
        	// Null names (from clear) and names that ImagingTools.isImageURL accepts skip the
        	// check and always load. Example: the same path pushed twice with an equal
        	// last-modified value returns at the second call without loading, while a newer
        	// timestamp or a different path (compared case-insensitively) reloads.
        	if (filename!=null && !org.renveno.imaging.ImagingTools.isImageURL(filename)) {
                long last_modified = org.renveno.data.IOTools.getLastModified(filename);
                if (mCurrentDisplayedFile!=null && mCurrentDisplayedFile.equalsIgnoreCase(filename) &&
                    mFileLastModified == last_modified) {
                    return;
                }
                mFileLastModified = last_modified;
            }
            super.pushNewImage(filename);
        }
    }
    
    /**
     * Separates frame arrival from delivery: pushNewImage only queues, a daemon thread passes
     * queued frames to the listener, and a monitoring timer detects silence and reconnects.
     */
    public static abstract class AsyncImageSource extends ImageSource {
    	
    	private Timer mTimerMonitoring = null;
        /**
         * Milliseconds between monitoring checks, also used as the initial delay.
         */
        private static final int MONITORING_TIMER = 250;
        
        /**
         * Queue bound: pushNewImage removes the oldest frames while more than 5 are queued and
         * then adds one, so up to 6 frames can wait at once.
         */
        private static final int IMAGE_STACK_SIZE = 5;
        private final Stack<BufferedImage> mStack = new Stack<BufferedImage>();
        
        private Thread mRenderingThread;

        protected boolean mAutoReconnect = true;
        
        @Override
    	public void initialize() throws org.renveno.BaseException {
    		// Clears any pending reconnection so monitoring starts from a fresh state.
    		timestamp_last_reconenct_attempt = 0;
            timestamp_last_image = 0;
            
            super.initialize();
            
            
            // Cancels a timer and thread left from an earlier initialize, so initializing again
            // does not run two of each.
            if (mTimerMonitoring != null) {
                mTimerMonitoring.cancel();
                mTimerMonitoring = null;
            }
            if (mRenderingThread != null) {
                mRenderingThread.interrupt();
                mRenderingThread = null;
            }
            mRenderingThread = new Thread("Thread-"+toString()+" async image source") {
                @Override
                public void run() {
                    try {
                        // Polls every 10 ms and takes the oldest frame (index 0), so frames are
                        // delivered in arrival order. Rendering exceptions are swallowed so one
                        // bad frame does not stop the thread, and an interrupt during sleep ends
                        // the loop.
                        while (!isDisposed() && !isInterrupted()) {
                        	try {
	                            BufferedImage image = null;
	                            synchronized (mStack) {
	                                if (mStack.size() > 0)
	                                    image = mStack.remove(0);
	                            }
	                            if (image != null)
	                                renderImage(image);
                        	} catch (Exception ex) {}
                            sleep(10);
                        }
                    } catch (InterruptedException ex) {}
                }
            };
            mRenderingThread.setDaemon(true);
            mRenderingThread.start();

            mTimerMonitoring = new Timer("Timer-"+toString()+" async image source", true);
            mTimerMonitoring.schedule(new TimerTask() {
                @Override
                public void run() {
                    onTimerMonitoring();
                }
            }, MONITORING_TIMER, MONITORING_TIMER);
            
            // Starts the timeout window from the end of initialization.
            resetTimeOut();
    	}
       
        
        @Override
        public void dispose() {
        	
        	try {
        		if (mTimerMonitoring != null) {
	        		mTimerMonitoring.cancel();
	        		mTimerMonitoring = null;
        		}
        	} catch (Exception ex){}
        	
        	try {
	            if (mRenderingThread != null) {
	                if (mRenderingThread.isAlive())
	                    mRenderingThread.interrupt();
	                mRenderingThread = null;
	            }
        	} catch (Exception ex){}
            super.dispose();
        }
        @Override
        protected void pushNewImage(BufferedImage image) {
            // Each arriving frame counts as activity even if it is later dropped from the queue.
            resetTimeOut();
            synchronized (mStack) {
                while (mStack.size() > IMAGE_STACK_SIZE) {
                    mStack.remove(0);
                }
                mStack.push(image);
            }
        }
        
        private void renderImage(BufferedImage image) {
        	// Calls the base method, which applies pause and notifies the listener, bypassing this
        	// class's queuing override.
        	super.pushNewImage(image);
        }

        protected void setAutoReconnect(boolean value) {
            mAutoReconnect = value;
        }
        
        
        
        
        //////TIME OUT
        private int mTimeout = 3000;
        protected void setTimeout(int value) {
        	mTimeout = value;
        }
        /**
         * Minimum milliseconds between reconnection attempts after a timeout; default 5000.
         */
        private int mReconnectionInterval = 5000;
        protected void setReconnectionInterval(int value) {
        	mReconnectionInterval = value;
        }
  
        /**
         * Zero marks the timed-out state rather than a real time.
         */
        long timestamp_last_image = 0;
        /**
         * Zero means no reconnection is pending.
         */
        long timestamp_last_reconenct_attempt = 0;
        
        protected boolean isTimeOut() {
            return timestamp_last_image == 0;
        }
        protected void setTimeOut() {
            timestamp_last_image = 0;
        }
        protected void resetTimeOut() {
            timestamp_last_image = System.currentTimeMillis();
        }
	    protected boolean detectedTimeout() {
	    	return (System.currentTimeMillis() - timestamp_last_image > mTimeout);
	    }
	    
	    private void onTimerMonitoring() {
	    	// Example with the defaults: the last frame arrives at t=0, and a check near t=3250
	    	// sees more than 3000 ms passed, clears, marks the timeout and stamps the attempt
	    	// time. The first reconnection is tried on the first check more than 5000 ms later,
	    	// near t=8250. Success clears the stamp and restarts the timeout window, and failure
	    	// restamps it for another 5000 ms wait.
	    	if (isTimeOut()) {
            	//TRY RECONNECTION
	    		if (mAutoReconnect 
	    			&& timestamp_last_reconenct_attempt > 0 
	    			&& (System.currentTimeMillis() - timestamp_last_reconenct_attempt > mReconnectionInterval)) 
                {
                	try {
                		tryReconnect();
                		timestamp_last_reconenct_attempt = 0;
                	    resetTimeOut();
                	} catch (Exception ex) {
                		timestamp_last_reconenct_attempt = System.currentTimeMillis();
                		log("Reconnection failure: "+ex.getMessage(), Level.FINE);
                	}
                }
            }
            else if (detectedTimeout())
            {
            	log("Timeout", Level.FINE);
            	clear();
            	setTimeOut();
            	timestamp_last_reconenct_attempt=System.currentTimeMillis();
            	onTimeout();
            }
        }
        
        //NEED TO RECONNECT
	    protected void tryReconnect() throws org.renveno.BaseException {
	    	// Default reconnection just runs onInit again; throwing keeps the source timed out for
	    	// a later retry.
	    	onInit();
		}
        /**
         * Hook run after each detected timeout; does nothing by default.
         */
        protected void onTimeout() {

        }
    }

}
