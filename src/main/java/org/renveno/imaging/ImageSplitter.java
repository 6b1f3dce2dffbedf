/*
 * Fans one image stream out to many ImageListeners and reports itself as the origin of each
 * forwarded event. Each listener is stored with an Invoker mode and a copy flag. onNewImage and
 * onException take a snapshot of the listeners, look each one up again so that listeners removed
 * in the meantime are skipped, and dispatch through Invoker while swallowing any exception a
 * listener throws. After disposal, adding, removing and membership checks do nothing.
 */
package org.renveno.imaging;

import java.awt.image.BufferedImage;
import java.util.HashMap;

import org.renveno.DisposableImpl;
import org.renveno.task.Invoker;

public class ImageSplitter extends DisposableImpl implements ImageListener
{
	private class ImageSplitterNotifInfo
	{
		Invoker.Mode invoke_mode;
        boolean copy;
		ImageSplitterNotifInfo(Invoker.Mode invoke_mode, boolean copy) {
			this.invoke_mode = invoke_mode;
            this.copy = copy;
		}
	}
	
	/**
	 * Keyed by listener, so adding the same listener again replaces its mode and copy flag.
	 */
	private final HashMap<ImageListener, ImageSplitterNotifInfo> mListeners = new HashMap<ImageListener, ImageSplitterNotifInfo>();
	
	public boolean isListener(ImageListener listener) {
		
		if (isDisposed()) return false;
		
		synchronized (mListeners) {
			return mListeners.containsKey(listener);
		}
	}
	
	public void addListener(ImageListener listener) {
		// Defaults to synchronous delivery of the shared image.
		addListener(listener, Invoker.Mode.sync);
	}
	
	public void addListener(ImageListener listener, Invoker.Mode invoke_mode) {
        addListener(listener, invoke_mode, false);
	}
	
	public void addListener(ImageListener listener, Invoker.Mode invoke_mode, boolean copy) {
		
		if (isDisposed()) return;
		
		synchronized (mListeners) {
			mListeners.put(listener, new ImageSplitterNotifInfo(invoke_mode, copy));
		}
	}
	
	public void removeListener(ImageListener listener) {
		
		if (isDisposed()) return;
		
		synchronized (mListeners) {
			if (mListeners.containsKey(listener))
				mListeners.remove(listener);
		}
	}
	
	public void removeAllListeners() {
		
		synchronized (mListeners) {
			mListeners.clear();
		}
	}
	
	public ImageListener[] getListeners() {
		synchronized (mListeners) {
			return mListeners.keySet().toArray(new ImageListener[0]);
		}
	}
	
	public void onNewImage(Object origin, final BufferedImage image) {
		for (final ImageListener listener : (ImageListener[])getListeners()) {
			ImageSplitterNotifInfo info;
			synchronized (mListeners) {
				info = mListeners.get(listener);
			}
			if (info == null) continue;
            // With copy set, the listener receives its own ImagingTools.copy of the frame instead
            // of the shared instance.
            final BufferedImage img = (info.copy) ? ImagingTools.copy(image) : image;
			Runnable task=new Runnable() {
				public void run() {
					try {
						listener.onNewImage(ImageSplitter.this, img);
					} catch (Exception ex) {}
				}
			};
			Invoker.Invoke(task, info.invoke_mode);
       }
	}
	public void onException(Object origin, final Exception ex) {
		for (final ImageListener listener : (ImageListener[])getListeners()) {
			ImageSplitterNotifInfo info;
			synchronized (mListeners) {
				info = mListeners.get(listener);
			}
			if (info == null) continue;
			Runnable task=new Runnable() {
				public void run() {
					try {
						listener.onException(ImageSplitter.this, ex);
					} catch (Exception ex1) {}
				}
			};
			Invoker.Invoke(task, info.invoke_mode);
       }
	}
	@Override
	public void dispose() {
    	super.dispose();
        mListeners.clear();
	}
}
