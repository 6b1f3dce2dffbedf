/*
 * A Swing label that shows the latest image passed to onNewImage, scaled by a rendering mode, with
 * overlay objects painted over it. onNewImage stores the image under mImageLock, resizes the
 * component through Invoker when the computed size changes, and asks for a repaint. paintComponent
 * then reads the image, overlays and clip under separate locks and draws either straight to the
 * component or through an offscreen buffer, optionally sending the overlays to an output file
 * instead. Zoom, display size and coordinate conversions are all worked out from the current image
 * and mode, so they follow whatever image arrived last.
 */
package org.renveno.imaging;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;

import javax.swing.JLabel;

import org.renveno.data.IOTools;
import org.renveno.task.Invoker;

public class ImageRenderer extends JLabel implements ImageListener {

	
	public interface ImageRendererListener {
		public void onImageRendererResize(Dimension size);
	}
	ImageRendererListener mListener = null;
	public void setListener( ImageRendererListener listener ) {
		mListener = listener;
	}
	
	public ImageRendererListener getListener() {
		return mListener;
	}
	
	ImageOverlay[] mOverlays = null;
	boolean mEnableOverlays = true;
	boolean mDoubleBuffered = false;
	boolean mAutoRepaint = true;
	BufferedImage mRenderedImage = null;
	private String mOutputFile = null;
	BufferedImage mOutputImage = null;
	
	/**
	 * Fills mOutputImage before the overlays are painted onto it whenever an output file is set.
	 */
	Color mOutputBackgroundColor = new Color(1,2,3);
	
	/**
	 * When false, paintComponent returns before drawing anything.
	 */
	private boolean mUpdatesEnabled = true;
	public void enableUpdates(boolean value) {
		mUpdatesEnabled=value;
	}
	
	
	public enum RenderingMode { 
		/** (no zoom or fit) */
		Normal, 
		/** zoom to fit window, keep aspect ratio */
		Fit, 
		/** stretch to fit window */
		Stretch, 
		/** zoom image */
		Zoomed, 
		
		/**
		 * In these modes the scaled image is drawn directly and overlays are painted on the
		 * component graphics in display coordinates, not onto the image before scaling.
		 */
		Fit_Fixed_Overlays,
		Stretch_Fixed_Overlays,
		Zoomed_Fixed_Overlays,
		;
		
		public boolean isZoomed() {
			return this == Zoomed || this == Zoomed_Fixed_Overlays;
		}
		public boolean isFit() {
			return this == Fit || this == Fit_Fixed_Overlays;
		}
		public boolean isStretch() {
			return this == Stretch || this == Stretch_Fixed_Overlays;
		}
		
		public boolean isFixedOverlays() {
			return this == Zoomed_Fixed_Overlays ||
				   this == Fit_Fixed_Overlays ||
				   this == Stretch_Fixed_Overlays;
		}
	};
	private RenderingMode mRenderingMode = RenderingMode.Normal;
	
	public void setRenderingMode(RenderingMode mode) {
		if( mode == null ) mode = RenderingMode.Normal;
		mRenderingMode = mode;
	}
	
	public RenderingMode getRenderingMode() {
		return mRenderingMode;
	}
	
	public void useDoubleBuffer(boolean value) {
		mDoubleBuffered = value;
	}
	
	public void autoRepaint(boolean value) {
		mAutoRepaint = value;
	}
	
	private final Object mImageLock = new Object();
	private final Object mOverlaysLock = new Object();
	private final Object mClipLock = new Object();
	
	private Shape mClip = null;
	public void setClip(Shape clip) {
		synchronized (mClipLock) {
			mClip = clip;
		}
	}
	
	public Shape getClip() {
		synchronized (mClipLock) {
			return mClip;
		}
	}
	
	private Image mOffscreenImage = null;
	/**
	 * Rebuilds the buffer only when the component size differs from the buffer's, so repeated
	 * paints at one size reuse it; callers hold mImageLock.
	 */
	private void checkOffscreenImage() {
		Dimension d = getSize();
		if (mOffscreenImage == null ||
			mOffscreenImage.getWidth(null) != d.width ||
			mOffscreenImage.getHeight(null) != d.height) {
			mOffscreenImage = createImage(d.width, d.height);
		}
	}
	
	@Override
	protected void paintComponent(Graphics g) {

		
		// Keeps the component's own Graphics, because g may be swapped for the offscreen buffer's
		// graphics and the finished buffer must be drawn here.
		Graphics scg_gr = g;
		
		if( !mUpdatesEnabled ) return;

		Shape clip = getClip(); 
		
		if( clip != null ) {
			// A non-rectangular Shape clips to its bounding rectangle.
			Rectangle r = clip.getBounds();
			// clipRect intersects with the existing clip and is applied before any offscreen swap,
			// so it limits only what reaches the component.
			g.clipRect(r.x, r.y, r.width, r.height);
		}
		
		BufferedImage image = _getRenderedImage();
		
		Image offscreen = null;
		if( mDoubleBuffered ) {
			synchronized( mImageLock ) {
				checkOffscreenImage();
				offscreen = mOffscreenImage;
			}
			g = offscreen.getGraphics();
		}
		
		ImageOverlay[] overlays = getOverlays();
		
		// Records the graphics the display image ends up on; any other Graphics created below is
		// disposed against this reference.
		Graphics orig_g = g;

		if( image != null ) {
			if( mRenderingMode == RenderingMode.Normal ) {
				g.drawImage(image, 0, 0, null);
			} else if( mRenderingMode.isFixedOverlays() ) {
				g.drawImage(getDisplayImage(image), 0, 0, null);
			} else {
				// zoom/stretch image to fill window
				
				
				if( ImagingTools.isGrayscale(image) && mEnableOverlays && overlays != null && overlays.length > 0 ) {
					image =  ImagingTools.copy(image, BufferedImage.TYPE_INT_RGB);
				} else {					
					image =  ImagingTools.copy(image);
				}
				
				// Overlays are now drawn in image pixel coordinates and are scaled together with
				// the image when it is drawn further down.
				g = image.createGraphics();				
			}
		}

		if( overlays != null && mEnableOverlays ) {

			// With an output file set, overlays go onto mOutputImage over a background fill
			// instead of onto the screen or the image copy.
			if( mOutputFile != null ) {
				if( g != orig_g ) g.dispose();
				g = mOutputImage.getGraphics();
				g.setColor(mOutputBackgroundColor);
				g.fillRect(0, 0, mOutputImage.getWidth(), mOutputImage.getHeight());
			}
			
			// Overlays paint in array order; an exception from one is caught and ignored, so later
			// overlays and the rest of the paint still run.
			for( ImageOverlay overlay : overlays ) {
				try {
					overlay.paint(g);
				} catch( Exception ex ) {
				}
			}
			
			if( mOutputFile != null ) {
				try {
					// The format is the text after the last dot of the name, e.g. "out.png" gives
					// "png".
					IOTools.createFileFromImage(mOutputImage,mOutputFile, mOutputFile.substring(mOutputFile.lastIndexOf('.')+1));
				} catch( Exception ex ) {
					
				}
			}
		}
		
		// For Fit, Stretch and Zoomed, the image copy (with overlays unless they went to the
		// output file) is scaled and drawn at the origin.
		if( mRenderingMode != RenderingMode.Normal && !mRenderingMode.isFixedOverlays() ) {
			orig_g.drawImage(getDisplayImage(image), 0, 0, null);
		}
		if( g != orig_g ) g.dispose();
		
		// With double buffering, the whole frame reaches the screen in one draw, after which the
		// buffer's graphics is released.
		if( offscreen != null ) {
			scg_gr.drawImage(offscreen, 0, 0, null);
			orig_g.dispose();
		}
	}
	
	/**
	 * Normal mode has zoom 1.0, so the image comes back unscaled; if stretching throws, the
	 * unscaled image is returned.
	 */
	public BufferedImage getDisplayImage(BufferedImage image) {
		if( image != null && (mRenderingMode != RenderingMode.Normal || isZoomed()) ) {
			Dimension d = getDisplaySize();
			try {
				image = ImagingTools.stretch(image, d.width, d.height);
			} catch( Exception ex ) {
				
			}
		}
		return image; 
	}
	
	public boolean isZoomed() {
		// Stretch yields NaN, and NaN != 1.0 is true, so stretch modes count as zoomed.
		return getZoom() != 1.0;
	}
	
	/**
	 * Used only by the Zoomed modes.
	 */
	double mZoomLevel = 2.0;
	
	public void setZoom(Double zoom) {
		// A null zoom leaves the current level unchanged.
		if( zoom != null ) {
			mZoomLevel = zoom;
		}
	}

	public double getZoom() {
		switch( mRenderingMode ) {
			case Fit_Fixed_Overlays:
			case Fit: {
				
				// Expects an image to have been received; the zoom is the smaller ratio, e.g. an
				// 800x600 component and a 400x400 image give min(2.0, 1.5) = 1.5.
				BufferedImage image = _getRenderedImage();
				
				double d1 = getSize().getWidth() / image.getWidth();
				double d2 = getSize().getHeight() / image.getHeight();
				
				return Math.min(d1, d2);
			}

			case Stretch_Fixed_Overlays:
			case Stretch: 
				// Width and height scale by different factors here, so there is no single zoom
				// value.
				return Double.NaN;

			case Zoomed_Fixed_Overlays:
			case Zoomed:
				return mZoomLevel;
				
			case Normal:
			default: return 1.0;
		}
	}
	
	public Dimension getImageSize() {
		
		BufferedImage image = _getRenderedImage();
		if( image == null ) return null;
		
		return new Dimension(image.getWidth(), image.getHeight());
	}
	
	public Dimension getDisplaySize() {
		
		BufferedImage image = _getRenderedImage();
		
		if( image == null ) return null;
		
		double zoom = getZoom();
		
		int width, height;
		switch( mRenderingMode ) {
			case Fit_Fixed_Overlays:
			case Fit: 
				// With the 1.5 example above a 400x400 image displays as 600x600; floor keeps the
				// result inside the component.
				width = (int)Math.floor(image.getWidth() * zoom);
				height = (int)Math.floor(image.getHeight() * zoom);
				break;

			case Stretch_Fixed_Overlays:
			case Stretch: 
				width = getSize().width;
				height = getSize().height;
				break;

			case Zoomed_Fixed_Overlays:
			case Zoomed: 
				// The int cast truncates, which for positive sizes matches the floor used for Fit.
				width = (int)(image.getWidth() * zoom);
				height = (int)(image.getHeight() * zoom);
				break;

			case Normal: 
			default: 
				width =  image.getWidth();
				height = image.getHeight();
		}
		
		return new Dimension(width, height);
	}
	
	public Point convertDisplayCoordToImageCoord(Point p) {
	
		// In Normal mode, or when no image is present, the same Point object is returned.
		if( mRenderingMode != RenderingMode.Normal ) {
	
			BufferedImage image = this._getRenderedImage();
			
			Dimension d = getDisplaySize();
			
			if( image == null || d == null ) return p;
			
			Point ret = new Point();
			
			// Multiplying before dividing keeps integer precision, e.g. x 300 on a 600-wide
			// display of a 400-wide image gives 300*400/600 = 200.
			ret.x = p.x * image.getWidth()/d.width;
			ret.y = p.y * image.getHeight()/d.height;
			
			return ret;
		}
		
		return p;
	}
	
	public Point convertImageCoordToDisplayCoord(Point p) {
	
		if( mRenderingMode != RenderingMode.Normal ) {
	
			BufferedImage image = this._getRenderedImage();
			
			Dimension d = getDisplaySize();
			
			if( image == null || d == null ) return p;

			Point ret = new Point();
			
			ret.x = p.x * d.width / image.getWidth();
			ret.y = p.y * d.height / image.getHeight();
			
			return ret;
		}
		
		return p;
	}

	public Point convertOverlayCoordToImageCoord(Point p) {
		// Only non-fixed scaled modes convert; in Normal and fixed-overlay modes the point is
		// passed through unchanged.
		if( mRenderingMode != RenderingMode.Normal && !isRenderingModeOverlaysFixed()) {
			return convertDisplayCoordToImageCoord(p);
		}
		return p;
	}

	public Point convertImageCoordToOverlayCoord(Point p) {
		if( mRenderingMode != RenderingMode.Normal && !isRenderingModeOverlaysFixed() ) {
			return convertImageCoordToDisplayCoord(p);
		}
		return p;
	}
	
	public boolean isRenderingModeOverlaysFixed() {
		return mRenderingMode.isFixedOverlays();
	}
	
	/**
	 * Prints one page with the image at 80% size centred in the imageable area; e.g. a 500-pixel
	 * image on an area starting at 72 and 468 wide gives W=400 and L=72+234-200=106.
	 */
	public int print(Graphics g, PageFormat page_format, int page_index) throws ImagingException {
		
		// Fetched before the page check, so with no image this throws even for pages past the
		// first.
		BufferedImage image = getRenderedImage();
		
		if( page_index >= 1 ) return Printable.NO_SUCH_PAGE;
		
		final double Scale = 0.8;
		
		double W = image.getWidth() * Scale;
		double H = image.getHeight() * Scale;
		
		double L = page_format.getImageableX() + page_format.getImageableWidth()/2 - (W/2);
		double T = page_format.getImageableY() + page_format.getImageableHeight()/2 - (H/2);
		
		g.drawImage(image, 
				(int)L, (int)T, (int)(L+W), (int)(T+H), 
				0, 0, image.getWidth(), image.getHeight(), null);
				
		return Printable.PAGE_EXISTS;
	}

	public void onException(Object origin, Exception ex) {
		
	}
	
	
	public void onNewImage(Object origin, BufferedImage image) {
	
		// While paused, incoming images are dropped, not stored, so the last image before pause
		// stays shown.
		if( mPaused ) return;
		
		if( image != null ) {
			Dimension d;
			
			// Fit and Stretch take the parent's size; Normal uses the image size and Zoomed the
			// image size times the zoom.
			if( mRenderingMode != RenderingMode.Normal && !mRenderingMode.isZoomed() ) {
				// renderer will automatically fit image to window size
				d = getParent().getSize();
			} else {
				// calculate actual image size, including zoom
				if(  mRenderingMode == RenderingMode.Normal ) {
					d = new Dimension(image.getWidth(), image.getHeight());
				} else {
					double zoom =  getZoom();
					d = new Dimension((int) (image.getWidth() * zoom), (int) (image.getHeight() * zoom));
				}
			}
			
			// Resizing and notifying the listener happen only when the target size differs from
			// the current preferred size.
			if( !d.equals(getPreferredSize()) ) {

				Invoker.Invoke(new Runnable() {
					public void run() {
						setPreferredSize(d);
						setSize(d);
						if( mListener != null ) mListener.onImageRendererResize(d);
					}
				}, Invoker.Mode.sync_if_event_loop);
					
			}
		}
		
		synchronized( mImageLock ) {
			// Clearing a present image also drops the offscreen buffer, so the next
			// double-buffered paint builds a new one.
			if( mRenderedImage != null && image == null ) {
				mOffscreenImage = null;
			}
			
			mRenderedImage = image;
		}
		
		// Schedules a repaint with no delay; with auto repaint off the caller must repaint.
		if( mAutoRepaint ) repaint(0);	
	}

	private boolean mPaused = false;
	public boolean isPaused() {
		return mPaused;
	}
	
	public void pause() {
		mPaused=true;
	}
	public void resume() {
		mPaused=false;
	}
	
	private BufferedImage _getRenderedImage() {
		synchronized( mImageLock ) {
			return mRenderedImage;
		}
	}
	
	public boolean isRenderingImage() {
		return _getRenderedImage() != null;
	}

	public BufferedImage getRenderedImage() throws ImagingException.ImagingNullImageException {
		return getRenderedImage(false);
	}

	public BufferedImage getRenderedImage(boolean draw_overlays) throws ImagingException.ImagingNullImageException {

		BufferedImage image =  _getRenderedImage();
		
		if( image == null ) throw new ImagingException.ImagingNullImageException();
		
		if( draw_overlays ) {
			
			ImageOverlay[] overlays = getOverlays();
			
			if( overlays != null && overlays.length > 0 ) {
				
				// The copy is converted to TYPE_INT_RGB only when the image is grayscale and
				// overlays are enabled.
				if( ImagingTools.isGrayscale(image) && mEnableOverlays && overlays != null && overlays.length > 0 ) {
					image =  ImagingTools.copy(image, BufferedImage.TYPE_INT_RGB);
				} else {					
					image =  ImagingTools.copy(image);
				}
				
				Graphics g = image.createGraphics();				
				for( ImageOverlay overlay : overlays ) {
					try {
						overlay.paint(g);
					} catch( Exception ex ) {
					}
				}
				
				g.dispose();
			}
		}
		
		return image;
	}

	
	public void enableOverlays(boolean value) {
		synchronized( mOverlaysLock ) {
			mEnableOverlays = value;
		}
	}
	
	public synchronized  void setOverlays(ImageOverlay[] overlays) {
		synchronized( mOverlaysLock ) { 
			// The array is cloned so later changes to the caller's array do not alter what is
			// painted; the overlay objects themselves are shared.
			mOverlays = overlays == null ? null : overlays.clone();
		}
	}
	
	public void clearOverlays() {
		synchronized( mOverlaysLock ) {
			mOverlays = null;
		}
	}
	
	/**
	 * The array is only ever replaced, never changed in place here, so callers can iterate it
	 * after the lock is released.
	 */
	private ImageOverlay[] getOverlays() {
		synchronized( mOverlaysLock ) {
			return mOverlays;
		}
	}
	
	protected void setOutputFile(String output_file) {
		setOutputFile(output_file, 768,576);
	}
	/**
	 * A null name turns file output off and releases the buffer; otherwise a TYPE_INT_RGB image of
	 * the given size receives the overlays on each paint.
	 */
	protected void setOutputFile(String output_file, int width, int height) {
		if( output_file == null ) {
			mOutputImage = null;
		} else {
			mOutputImage = new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB);
		}
		mOutputFile = output_file;
	}
}
