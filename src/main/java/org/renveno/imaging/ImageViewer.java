/*
 * Shows the frames that an ImageSource delivers, and gives access to the displayed image for
 * snapshots and recordings. setSource disposes the previous source, restarts a one-second
 * frame-rate timer and rebuilds the component tree. Once registered as the source's listener,
 * onNewImage transforms each frame by scaling, rotation, mirroring and grayscale, runs the
 * optional filter, hands the result to the ImageRenderer, forwards it to the listener and
 * repaints. Snapshot, animation and MJPEG capture read back the renderer's last image; externally
 * rendered sources go through a temporary file instead. Calibration fields convert pixel positions
 * to reference units relative to a fix point.
 */
package org.renveno.imaging;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import org.renveno.BaseException;
import org.renveno.Disposable;
import org.renveno.InvalidParametersException;
import org.renveno.MessageManager;
import org.renveno.ThreadInterruptedException;
import org.renveno.ThreadTools;
import org.renveno.TimeoutException;
import org.renveno.data.DataException;
import org.renveno.data.IOTools;
import org.renveno.data.Logger;
import org.renveno.gui.GUITools;
import org.renveno.math.PointDouble;
import org.renveno.net.Exportable;

//The heavy weight panel is required by external apps to render the image
public class ImageViewer extends JLabel implements Disposable, ImageListener, ImageRenderer.ImageRendererListener,
        ImageOverlay.CalibrationProvider {

	/**
	 * Adds a resize callback to ImageListener. onImageRendererResize delivers it only when the
	 * registered listener implements this sub-interface.
	 */
	public interface ImageViewerListener extends ImageListener {
		public void onRendererResized(Object origin, Dimension displaySize);
	}

	/**
	 * Starts as a disabled source, so the state checks work before configure. dispose sets it to
	 * null and setSource replaces it.
	 */
	protected ImageSource mSource = ImageSource.newDisabled();
	protected String mSourceName = null;
	protected String mSourcePars = null;
	/**
	 * Stored here and forwarded to the source. dispose resets it to 0, so a value set before
	 * setSource is lost unless it is set again afterwards.
	 */
	protected int mInterval = 0;
	protected String mType = "jpg";
	protected String mWorkingFolder = ".";
	/**
	 * The inverse of the setThreadedRendering argument. When true, onNewImage only queues
	 * repaint(0); when false, it paints synchronously on the thread that delivered the frame.
	 */
	protected boolean mRenderingInGUIThread = true;

	/**
	 * Threaded rendering also turns on double buffering in the renderer, because painting then
	 * happens outside the GUI repaint cycle.
	 */
	public void setThreadedRendering(boolean value) {
		mRenderingInGUIThread = !value;
		mRenderer.useDoubleBuffer(value);
	}

	private OverlayManager mOverlayManager = null;
	/**
	 * A value of 1 means no resize; configure replaces non-positive values from the config with 1.
	 */
	protected double mScaling = 1;
	/**
	 * Normalized by (value + 360) % 360, so inputs between -360 and 720 land in [0, 360): for
	 * example -90 becomes 270 and 450 becomes 90.
	 */
	protected double mRotationAngle = 0;
	protected boolean mMirrored = false;
	protected boolean mGrayscale = false;
	Exportable mRemoteInterface = new Exportable();
	ImageListener mListener = null;
	ImageRenderer mRenderer = null;

	/**
	 * Builds the lightweight layout before the renderer exists, because mScrollPane is only
	 * created by setLightweight or setHeavyweight and is used further down. In headless mode no
	 * scroll pane or mouse adapter is created.
	 */
	public ImageViewer() {
		if (!GUITools.isHeadless())
			setLightweight();

		mRenderer = new ImageRenderer();
		mRenderer.setHorizontalAlignment(SwingConstants.LEFT);
		mRenderer.setText("");
		mRenderer.setVerticalAlignment(SwingConstants.TOP);
		mRenderer.setBackground(null);
		mRenderer.setName("ImageViewer Display");
		// Automatic repainting is off because onNewImage decides whether to queue a repaint or
		// paint directly.
		mRenderer.autoRepaint(false); // default is thread of onNewImage
		mRenderer.setListener(this);

		if (!GUITools.isHeadless()) {

			mScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
			mScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			// setLightweight ran while mRenderer was still null, so the renderer is placed into
			// the viewport here.
			mScrollPane.setViewportView(mRenderer);

			updateBackgroudColor();

			// The adapter is created once but only attached to the renderer by setPopupMenu. The
			// popup trigger is checked on both press and release because Swing platforms report it
			// on different events.
			mMouseAdapter = new MouseAdapter() {
				@Override
				public void mouseReleased(java.awt.event.MouseEvent e) {
					checkPopup(e);
				}

				@Override
				public void mousePressed(java.awt.event.MouseEvent e) {
					checkPopup(e);
				}

				private void checkPopup(java.awt.event.MouseEvent e) {
					if (e.isPopupTrigger()) {
						try {
							// Any failure while showing the menu is swallowed so mouse handling
							// keeps working.
							onMenuPopup(e);
						} catch (Exception ex) {
						}
					}
				}
			};
		}
	}

	/**
	 * These overloads fill in defaults: the current working folder, the current logger and no
	 * remote interface.
	 */
	public void configure(ImageViewerConfig cfg) throws BaseException {
		configure(cfg, mWorkingFolder);
	}

	public void configure(ImageViewerConfig cfg, String working_folder) throws BaseException {
		configure(cfg, working_folder, mLog);
	}

	public void configure(ImageViewerConfig cfg, String working_folder, Logger logger) throws BaseException {
		configure(cfg, working_folder, logger, null);
	}

	public void configure(ImageViewerConfig cfg, String working_folder, Logger logger, Exportable remote_interface)
			throws BaseException {
		// The source is disabled first so the old source is disposed before settings change. The
		// new source is created last, after the folder and image type are stored, because
		// setSource copies those into it before initialize. setInterval follows setSource since
		// dispose inside setSource resets the interval to 0.
		try {
			//set from config file
			setSource(ImageSource.DISABLED_SOURCE_TYPE, null, null);
			setThreadedRendering(cfg.threaded_rendering);
			setLogger(logger);

			if (remote_interface != null)
				setRemoteInterface(remote_interface);

			//renderer
			mScaling = cfg.scaling <= 0 ? 1 : cfg.scaling;
			mRotationAngle = (cfg.rotation_angle + 360) % 360;
			mMirrored = cfg.mirrored;
			mGrayscale = cfg.grayscale;
			mRenderer.setRenderingMode(cfg.rendering_mode);
			mRenderer.setZoom(cfg.zoom);

			// A calibration scale of 0 is treated as unset and becomes 1.0; this also keeps the
			// millimeters-to-pixels divisions from dividing by zero.
			mCalibrationScaleX = cfg.calibration_scale_x == 0.0 ? 1.0 : cfg.calibration_scale_x;
			mCalibrationScaleY = cfg.calibration_scale_y == 0.0 ? 1.0 : cfg.calibration_scale_y;
			mCalibrationFixX = cfg.calibration_fix_x;
			mCalibrationFixY = cfg.calibration_fix_y;

			//image source
			setWorkingFolder(working_folder);
			setImageType(cfg.type);
			setSource(cfg.source_type, cfg.source.trim(), cfg.pars);
			setInterval(cfg.interval);
		} catch (BaseException ex) {
			// On a BaseException the viewer is returned to a disabled source with interval 0
			// before the exception is rethrown.
			try {
				setSource(ImageSource.DISABLED_SOURCE_TYPE, null, null);
				setInterval(0);
			} catch (Exception e) {
			} //best effort to avoid unstable state
			throw ex;
		}
	}

	/**
	 * Mirrors configure, so the returned config can be passed back to configure to restore the
	 * same state.
	 */
	public ImageViewerConfig getConfig() {
		ImageViewerConfig cfg = new ImageViewerConfig();
		cfg.threaded_rendering = !mRenderingInGUIThread;
		cfg.scaling = mScaling;
		cfg.rotation_angle = mRotationAngle;
		cfg.mirrored = mMirrored;
		cfg.grayscale = mGrayscale;
		cfg.rendering_mode = mRenderer.getRenderingMode();
		cfg.zoom = mRenderer.mZoomLevel;
		cfg.calibration_scale_x = mCalibrationScaleX;
		cfg.calibration_scale_y = mCalibrationScaleY;
		cfg.calibration_fix_x = mCalibrationFixX;
		cfg.calibration_fix_y = mCalibrationFixY;
		// A null source means dispose ran; a built-in source class is recorded by its simple name
		// and any other class by its full name, and both go through getDefaultSourceClassName.
		if (mSource == null) {
			cfg.source_type = ImageSource.DISABLED_SOURCE_TYPE;
		} else if (ImageSource.isBuiltInType(mSource.getClass().getSimpleName())) {
			cfg.source_type = mSource.getClass().getSimpleName();
		} else {
			cfg.source_type = mSource.getClass().getName(); //external classes
		}
		cfg.source_type = ImageSource.getDefaultSourceClassName(cfg.source_type); //now save the class type
		cfg.source = mSourceName;
		cfg.pars = mSourcePars;
		cfg.type = mType;
		cfg.interval = mInterval;
		return cfg;
	}

	public void setListener(ImageViewerListener listener) {
		mListener = listener;
	}

	public void setListener(ImageListener listener) {
		mListener = listener;
	}

	public ImageRenderer getRenderer() {
		return mRenderer;
	}

	public ImageRenderer.RenderingMode getRenderingMode() {
		return mRenderer.getRenderingMode();
	}

	public void setRenderingMode(ImageRenderer.RenderingMode mode) {
		// Returning early keeps the current scaling; an actual mode change resets scaling to 1
		// before switching.
		if (mode == getRenderingMode())
			return;
		resetScaling();
		mRenderer.setRenderingMode(mode);
	}

	// ///////////////////////////////
	// zoom
	// ////////////////////////////////
	public void setZoom(double zoom) {
		// Zoom 1 switches to Normal mode. Any other value switches to Zoomed only if the current
		// mode is not already a zoomed mode, so a custom zoomed mode is kept.
		mRenderer.setZoom(zoom);

		if (zoom == 1) {
			setRenderingMode(ImageRenderer.RenderingMode.Normal);
		} else {
			if (!getRenderingMode().isZoomed()) //do not override
				setRenderingMode(ImageRenderer.RenderingMode.Zoomed);
		}
	}

	public double getZoom() {
		return mRenderer.getZoom();
	}

	public void zoomIn() {
		// Doubles only while zoom is at most 1, so repeated calls stop at 2: 0.5, then 1, then 2.
		if (getZoom() <= 1)
			setZoom(getZoom() * 2.0);
	}

	public void zoomOut() {
		// Halves only while zoom is at least 0.25, so repeated calls stop at 0.125.
		if (getZoom() >= 0.25)
			setZoom(getZoom() / 2.0);
	}

	public void resetZoom() {
		setZoom(1.0);
	}

	// ///////////////////////////////
	// remote
	// ////////////////////////////////
	public void setRemoteInterface(Exportable remote_interface) {
		mRemoteInterface = remote_interface;
	}

	// ///////////////////////////////
	// scaling and rotation
	// ////////////////////////////////
	public double getScaling() {
		return mScaling;
	}

	public void setScaling(double value) {
		// refresh asks the source to deliver again so the new scaling goes through onNewImage;
		// failures are ignored.
		mScaling = value;
		try {
			refresh();
		} catch (Exception ex) {
		}
	}

	public void scaleUp() {
		// Same bounds as zoom: scaling grows up to 2 and shrinks down to 0.125.
		if (mScaling <= 1)
			setScaling(mScaling * 2);
	}

	public void scaleDown() {
		if (mScaling >= 0.25)
			setScaling(mScaling / 2);
	}

	public void resetScaling() {
		setScaling(1);
	}

	public double getRotationAngle() {
		return mRotationAngle;
	}

	public void setRotationAngle(double value) {
		// Example: 270 + 90 from rotate gives 360, which normalizes to 0.
		value = (value + 360) % 360;
		mRotationAngle = value;
		try {
			refresh();
		} catch (Exception ex) {
		}
	}

	public void rotate() {
		setRotationAngle(mRotationAngle + 90);
	}

	public boolean getMirrored() {
		return mMirrored;
	}

	public void setMirrored(boolean value) {
		mMirrored = value;
		try {
			refresh();
		} catch (Exception ex) {
		}
	}

	public void toggleMirrored() {
		setMirrored(!mMirrored);
	}

	public boolean getGrayscale() {
		return mGrayscale;
	}

	public void setGrayscale(boolean value) {
		mGrayscale = value;
		try {
			refresh();
		} catch (Exception ex) {
		}
	}

	public void toggleGrayscale() {
		setGrayscale(!mGrayscale);
	}

	// ///////////////////////////////
	// calibration
	// ////////////////////////////////
	protected double mCalibrationScaleX = 1.0;
	protected double mCalibrationScaleY = 1.0;
	protected int mCalibrationFixX = 0;
	protected int mCalibrationFixY = 0;

	/**
	 * Uses integer division on the current image, so a 641x480 image gives (320, 240). Throws when
	 * the source is disabled.
	 */
	public Point getCenter() throws ImagingException {
		BufferedImage img = getCurrentImage();
		return new Point(img.getWidth() / 2, img.getHeight() / 2);
	}

	public double getCalibrationScaleX() {
		return mCalibrationScaleX;
	}

	public double getCalibrationScaleY() {
		return mCalibrationScaleY;
	}

	/**
	 * Average of both axes, used by the single-value conversions; scales 0.1 and 0.3 give 0.2.
	 */
	public double getCalibrationScale() {
		return (mCalibrationScaleX + mCalibrationScaleY) / 2.0;
	}

	public void setCalibrationScaleX(double value) {
		mCalibrationScaleX = value;
	}

	public void setCalibrationScaleY(double value) {
		mCalibrationScaleY = value;
	}

	public void setCalibrationScale(double value) {
		mCalibrationScaleX = value;
		mCalibrationScaleY = value;
	}

	public Point getCalibrationFixPoint() {
		return new Point(mCalibrationFixX, mCalibrationFixY);
	}

	public void setCalibrationFixPoint(Point value) {
		mCalibrationFixX = value.x;
		mCalibrationFixY = value.y;
	}

	/**
	 * The calibration scale is millimeters per pixel: with a scale of 0.05, 200 pixels give 10 mm.
	 */
	public double convertPixelsToMillimeters(double pixels) {
		return pixels * getCalibrationScale();
	}

	public double convertMillimetersToPixels(double millimeters) {
		return millimeters / getCalibrationScale();
	}

	public double convertPixelsToMillimetersX(double pixels) {
		return pixels * getCalibrationScaleX();
	}

	public double convertMillimetersToPixelsX(double millimeters) {
		return millimeters / getCalibrationScaleX();
	}

	public double convertPixelsToMillimetersY(double pixels) {
		return pixels * getCalibrationScaleY();
	}

	public double convertMillimetersToPixelsY(double millimeters) {
		return millimeters / getCalibrationScaleY();
	}

	/**
	 * Euclidean length after scaling each axis: (30, 40) pixels with both scales 0.1 become (3, 4)
	 * mm, which gives 5 mm.
	 */
	public double convertPixelsToMillimeters(double x, double y) {
		x = convertPixelsToMillimetersX(x);
		y = convertPixelsToMillimetersY(y);
		return Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
	}

	public double convertMillimetersToPixels(double x, double y) {
		x = convertMillimetersToPixelsX(x);
		y = convertMillimetersToPixelsY(y);
		return Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
	}

	/**
	 * Subtracts the fix point, then scales: fix (100, 50), point (110, 70) and scales 0.5 give
	 * (5.0, 10.0).
	 */
	public PointDouble convertPositionToReferencePosition(Point value) {
		double x = value.x - getCalibrationFixPoint().getX();
		double y = value.y - getCalibrationFixPoint().getY();
		x *= getCalibrationScaleX();
		y *= getCalibrationScaleY();
		return new PointDouble(x, y);
	}

	/**
	 * Inverse of convertPositionToReferencePosition: (5.0, 10.0) divided by 0.5 gives (10, 20),
	 * and adding the fix point gives (110, 70). Point.setLocation rounds the doubles to the
	 * nearest int.
	 */
	public Point convertReferencePositionToPosition(PointDouble value) {
		double x = value.getX() / getCalibrationScaleX();
		double y = value.getY() / getCalibrationScaleY();
		x += getCalibrationFixPoint().getX();
		y += getCalibrationFixPoint().getY();
		Point ret = new Point();
		ret.setLocation(x, y);
		return ret;
	}

	// ///////////////////////////////
	// image source updates
	// ////////////////////////////////
	boolean mDisplayedImage = false;
	final Object mNewImageSync = new Object(); //protect parameters
	/**
	 * Each call, null frames included, increments the frame counter used by runStatistics. A
	 * non-null frame clears the remembered source exception, so the next identical source error is
	 * logged at full level again. The transform runs before the filter, and a filter failure turns
	 * the frame into null. The renderer and the listener both receive the final image.
	 */
	public void onNewImage(Object origin, BufferedImage image) {
		synchronized (mNewImageSync) {
			iCount++;
			mDisplayedImage = (image == null) ? false : true;

			if (image != null) {
				mCurrentSourceException = null;
				image = ImagingTools.transform(image, mScaling, mRotationAngle, mMirrored, mGrayscale);
			}

			if (mFilter != null) { //generic or external filter
				try {
					image = mFilter.process(image);
				} catch (BaseException ex) {
					image = null;
				}
			}

			mRenderer.onNewImage(this, image); //always process, also nulls
			// Once the frame is cleared there is nothing to select on, so any running overlay
			// mouse selection is ended.
			if (mOverlayManager != null && image == null)
				mOverlayManager.stopMouseSelection();

			if (mListener != null)
				mListener.onNewImage(this, image);

			//update renderer
			if (mRenderingInGUIThread) {
				mRenderer.repaint(0);
			} else {
				// When the renderer's clip already equals its display size, only the renderer is
				// painted. Otherwise the clip is set to the display size and the parent is
				// painted, which paints the renderer as a child.
				if (image != null)//plain clip
				{
					//paint without jscrollpane bars
					Dimension display_size = getRenderer().getDisplaySize();
					Rectangle clip = (display_size == null) ? null : new Rectangle(0, 0, display_size.width,
							display_size.height);
					Shape cur_clip = getRenderer().getClip();
					if (clip != null && cur_clip != null && clip.equals(getRenderer().getClip()))
						mRenderer.paint(mRenderer.getGraphics()); //clip already defined
					else {
						getRenderer().setClip(clip);
						JComponent parent = (JComponent) mRenderer.getParent();
						parent.paint(parent.getGraphics()); //this will call paintChildren
					}
				} else //clear clip only
				{
					// A null frame removes the clip so the parent repaint covers the whole area.
					getRenderer().setClip(null);
					JComponent parent = (JComponent) mRenderer.getParent();
					parent.paint(parent.getGraphics()); //this will call paintChildren
				}
			}
		} //sync
	}

	public void onImageRendererResize(Dimension size) {
		// Plain ImageListener instances do not receive resize notifications.
		if (mListener != null && mListener instanceof ImageViewerListener)
			((ImageViewerListener) mListener).onRendererResized(this, size);
	}

	// ///////////////////////////////
	// startup
	// ////////////////////////////////
	public boolean isDisabled() {
		// Returns false when the source is null, as it is after dispose.
		return mSource != null && mSource.isDisabled();
	}

	public boolean isPaused() {
		return getSource().isPaused();
	}

	public void pause() {
		getSource().pause();
	}

	public void resume() {
		getSource().resume();
	}

	public boolean isExternallyRendered() {
		return mSource != null && mSource instanceof ImageSource.ExternallyRenderedImageSource;
	}

	public boolean isFileBuffered() {
		return mSource != null && mSource instanceof ImageSource.FileBufferedImageSource;
	}

	public boolean isTimerUpdated() {
		return mSource != null && mSource instanceof ImageSource.TimerUpdatedImageSource;
	}

	/**
	 * Disabled sources always count as showing nothing, and externally rendered sources always
	 * count as showing something. Internally rendered sources report the state of the last
	 * delivered frame.
	 */
	public boolean isImageDisplayed() {
		if (isDisabled())
			return false; //for disabled source no null images are displayed

		if (isExternallyRendered())
			return true; //for external source no null images are displayed by app

		return mDisplayedImage; //for internal renderer cleared by null images
	}

	// ///////////////////////////////
	// lifecycle
	// ////////////////////////////////
	private void updateBackgroudColor() {
		// The panel exists only in heavyweight mode; it takes the look-and-feel "control" color.
		if (!GUITools.isHeadless() && mHeavyPanel != null) {
			Color sys_bc = UIManager.getColor("control");
			mHeavyPanel.setBackground(sys_bc);
		}
	}

	public void clear() {
		// Goes through the normal frame path: the renderer is cleared, overlay selection stops,
		// the listener receives null and the frame counter increases.
		onNewImage(this, null);
	}

	public void dispose() {
		//cancel any threads and thread dependant
		if (mTimerMonitoring != null) {
			// The monitoring timer is canceled here, and setSource creates a fresh one afterwards.
			mTimerMonitoring.cancel();
			mTimerMonitoring = null;
		}
		// Runs while mSource is still set, so the old source also receives interval 0; mInterval
		// stays 0 afterwards.
		setInterval(0);

		//dispose source before renderer
		try {
			if (mSource != null) {
				mSource.dispose();
				mSource = null;
			}
		} catch (Exception ex) {
		}

		try {
			if (mRenderer != null) {
				mRenderer.onNewImage(this, null);//clear image
			}
		} catch (Exception ex) {
		}
	}

	@Override
	public String toString() {
		return "Image Viewer";
	}

	// ///////////////////////////////
	// Source 
	// ////////////////////////////////
	public void setSource(Class type, String name, String pars) throws BaseException {
		// Every overload ends in setSource(ImageSource, String, String); type names go through
		// ImageSource.newImageSource.
		setSource(type.getName(), name, pars);
	}

	public void setSource(String type, String name, String pars) throws BaseException {
		ImageSource source = ImageSource.newImageSource(type);
		setSource(source, name, pars);
	}

	public void setSource(ImageSource source) throws BaseException {
		setSource(source, null);
	}

	public void setSource(ImageSource source, String name) throws BaseException {
		setSource(source, name, null);
	}

	/**
	 * Daemon timer created in setSource; it calls runStatistics every second and is canceled by
	 * dispose.
	 */
	private Timer mTimerMonitoring = null;
	/**
	 * Order matters. The old source is disposed and statistics are reset before the new timer
	 * starts, so the first rate covers only the new source. The renderer output file, overlays,
	 * clip and overlay manager are then cleared and the layout is chosen. The source receives
	 * logger, listener, name, parameters, type and folder, with initialize called last.
	 */
	public void setSource(ImageSource source, String name, String pars) throws BaseException {
		updateBackgroudColor();

		//dispose old
		dispose();
		initStats();
		mTimerMonitoring = new Timer("Timer-" + toString() + " monitoring", true);
		// Starts after 1000 ms and repeats every 1000 ms, so iCurrentFrameRate counts the frames
		// of the previous second.
		mTimerMonitoring.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				runStatistics();
			}
		}, 1000, 1000);

		//new image source object
		mSource = source;
		mSourceName = name;
		mSourcePars = pars;
		mDisplayedImage = false;
		getRenderer().setOutputFile(null); //not a file mode
		getRenderer().clearOverlays();
		getRenderer().setClip(null);
		if (mOverlayManager != null) {
			mOverlayManager.stopMouseSelection();
			mOverlayManager.removeAll();
		}

		//renderer
		if (!GUITools.isHeadless())
		{
			// Disabled and externally rendered sources get no scroll bars. Externally rendered
			// sources are placed on a heavyweight panel, and internally rendered images scroll as
			// needed.
			if (isDisabled()) {
				//lightweight renderer (inside scrollpane)
				setLightweight();

				mScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
				mScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			} else if (isExternallyRendered()) {
				setHeavyweight();

				//heavyweight renderer (scrollpane inside heavyweight panel)
				mScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
				mScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			} else {
				setLightweight();

				//lightweight renderer (inside scrollpane)
				mScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
				mScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			}
		}

		//init source
		if (mSource.getLogger() == null)
			mSource.setLogger(mLog);

		mSource.setListener(this);
		mSource.setSourceName(mSourceName);
		mSource.setSourcePars(mSourcePars);
		mSource.setImageType(mType);
		mSource.setWorkingFolder(mWorkingFolder);
		mSource.initialize();
	}

	private ImageFilter mFilter = null;

	public ImageFilter getFilter() {
		return mFilter;
	}

	public void setFilter(ImageFilter filter) {
		// If the source is already initialized, refreshing makes it deliver again so the new
		// filter applies immediately.
		mFilter = filter;

		//refresh filtering
		if (mSource.isInitialized()) {
			try {
				refresh();
			} catch (Exception ex) {
			}
		}
	}

	public void setOverlayManager(OverlayManager om) {
		// Links both ways, so the overlay manager can call back into this viewer.
		mOverlayManager = om;
		mOverlayManager.setImageViewer(this);
	}

	public OverlayManager getOverlayManager() {
		return mOverlayManager;
	}

	// ///////////////////////////////
	// popup menu
	// ////////////////////////////////
	JPopupMenu mPopupMenu = null;
	MouseAdapter mMouseAdapter = null;

	public void setPopupMenu(JPopupMenu menu) {
		// In headless mode the adapter was never created, so the menu is ignored.
		if (GUITools.isHeadless())
			return; //before changes

		if (menu == mPopupMenu)
			return;

		if (mPopupMenu != null) //remove from prior
		{
			// Removing before adding keeps one adapter registration when one menu replaces
			// another.
			getRenderer().removeMouseListener(mMouseAdapter);
		}

		mPopupMenu = menu;
		if (mPopupMenu != null) {
			getRenderer().addMouseListener(mMouseAdapter);
		}
	}

	public JPopupMenu getPopupMenu() {
		// No menu is offered while the renderer has no image.
		if (!getRenderer().isRenderingImage())
			return null;
		return mPopupMenu;
	}

	private Point mLastPopupMenuLocation = null;

	private void onMenuPopup(MouseEvent e) {
		// The menu opens only over a rendered image, and its renderer-relative position is
		// remembered for getLastPopupMenuLocation.
		if (getRenderer().isRenderingImage()) {
			if (mOverlayManager != null)
				mOverlayManager.stopMouseSelection(); //avoid accidental selection

			mLastPopupMenuLocation = new Point(e.getX(), e.getY());
			mPopupMenu.setLightWeightPopupEnabled(false); //false to allow mixing lw and hw components
			mPopupMenu.show(e.getComponent(), e.getX(), e.getY());
		}
	}

	protected Point getLastPopupMenuLocation() {
		return mLastPopupMenuLocation;
	}

	// ///////////////////////////////
	// cursor
	// ////////////////////////////////
	@Override
	public void setCursor(Cursor cursor) {
		// The renderer covers this component, so the cursor is applied to both to be visible.
		super.setCursor(cursor);
		getRenderer().setCursor(cursor);
	}

	// ///////////////////////////////
	// parameters
	// ////////////////////////////////
	public String getSourceType() {
		return mSource.getType();
	}

	public ImageSource getSource() {
		return mSource;
	}

	public int getInterval() {
		return mInterval;
	}

	public void setInterval(int interval) {
		mInterval = interval;
		if (mSource != null)
			mSource.setInterval(interval);
	}

	public void setWorkingFolder(String folder) {
		mWorkingFolder = folder;
		// The folder is created on disk on every call.
		IOTools.createFolder(mWorkingFolder);
		if (mSource != null)
			mSource.setWorkingFolder(folder);
	}

	public String getWorkingFolder() {
		return mWorkingFolder;
	}

	public void setImageType(String type) {
		mType = type;
		if (mSource != null)
			mSource.setImageType(type);
	}

	public String getImageType() {
		return mType;
	}

	public void repaintOverlays() {
		if (isDisabled())
			return;
		getRenderer().repaint();
	}

	// ///////////////////////////////
	// snapshot 
	// ///////////////////////////////
	public void refresh() {
		// Asks the source to deliver again. Failures are logged as warnings without a message box.
		try {
			mSource.refresh();
		} catch (BaseException ex) {
			onException(ex, false, false);
		}
	}

	//save
	private void saveBufferedImage(BufferedImage image, String filename, String image_type) throws ImagingException,
			DataException {
		if (image == null)
			throw new ImagingException.ImagingNullImageException();
		IOTools.createFileFromImage(image, filename, image_type);
	}

	public void saveCurrentImage(String filename) throws ImagingException, DataException {
		saveCurrentImage(filename, false);
	}

	public void saveCurrentImage(String filename, boolean overlays) throws ImagingException, DataException {
		// A file name without a dot gets the configured type appended. A three- or four-character
		// extension overrides the type: "shot.png" gives "png", and "shot.jpeg" gives "jpeg".
		// Other extension lengths keep the configured type.
		String image_type = getImageType();

		if (!IOTools.getFullFileName(filename).contains(".")) {
			filename += "." + image_type;
		} else {
			int len = filename.length();
			if (len > 4 && filename.substring(len - 4, len - 3).equals(".")) {
				image_type = filename.substring(len - 3);
			} else if (len > 5 && filename.substring(len - 5, len - 4).equals(".")) {
				image_type = filename.substring(len - 4);
			}
		}

		saveCurrentImage(filename, image_type, overlays);
	}

	public synchronized void saveCurrentImage(String filename, String image_type) throws ImagingException,
			DataException { //save latest using the requested image type
		saveCurrentImage(filename, image_type, false);
	}

	public synchronized void saveCurrentImage(String filename, String image_type, boolean overlays)
			throws ImagingException, DataException { //save latest using the requested image type

		if (!IOTools.getFullFileName(filename).contains(".")) {
			filename += "." + image_type;
		}

		// The extension is appended before the disabled check, but only the check decides whether
		// anything is written.
		if (isDisabled())
			throw new ImagingException.ImagingDisabledException();

		if (isExternallyRendered()) {
			((ImageSource.ExternallyRenderedImageSource) mSource).save(filename, image_type); //generic to file
		} else {
			// Without an image a null-image exception is thrown; with overlays set, the renderer's
			// image includes them.
			saveBufferedImage(mRenderer.getRenderedImage(overlays), filename, image_type);
		}
	}

	public BufferedImage getCurrentImage() throws ImagingException { //get_current_image
		return getCurrentImage(false);
	}

	public BufferedImage getCurrentImage(boolean overlays) throws ImagingException { //get_current_image
		if (isDisabled())
			throw new ImagingException.ImagingDisabledException();

		// An externally rendered source writes a snapshot to a temp file in the working folder.
		// The file is read back and then deleted in finally, even when reading fails.
		if (isExternallyRendered()) {
			//save snapshot from 3d party				
			String temp_filename = mWorkingFolder + File.separator + "temp." + getImageType();
			((ImageSource.ExternallyRenderedImageSource) mSource).save(temp_filename, getImageType()); //generic to file
			try {
				BufferedImage ret = IOTools.createImageFromFile(temp_filename);
				return ret;
			} catch (DataException ex) {
				throw new ImagingException.ExternalAppReadException(ex);
			} finally {
				IOTools.deleteFile(temp_filename);
			}
		} else {
			return mRenderer.getRenderedImage(overlays);
		}
	}

	public BufferedImage getNextImage(int timeout) throws ImagingException, ThreadInterruptedException {
		return getNextImage(timeout, false);
	}

	public BufferedImage getNextImage(int timeout, boolean overlays) throws ImagingException, ThreadInterruptedException {//get_next_image
		if (isDisabled())
			throw new ImagingException.ImagingDisabledException();

		// Externally rendered sources return a current snapshot at once, without waiting and
		// without overlays.
		if (isExternallyRendered()) { //generic file approach				
			return getCurrentImage();
		} else {
			// Compares object identity, so waiting ends as soon as the renderer holds a different
			// image object. The timeout is in milliseconds of elapsed time.
			BufferedImage cur = mRenderer.getRenderedImage(false); //compare without overlays
			long start = System.currentTimeMillis();
			while (cur == mRenderer.getRenderedImage(false)) {
				ThreadTools.sleepWaitLoop(); //poll until a new image arrives
				if (System.currentTimeMillis() - start > timeout)
					throw new ImagingException.ImagingNullImageException();
			}
			return mRenderer.getRenderedImage(overlays);
		}
	}

	// ///////////////////////////////
	// overlays
	// ///////////////////////////////
	public Point convertDisplayCoordToImageCoord(Point p) {
		return mRenderer.convertDisplayCoordToImageCoord(p);
	}

	public Point convertImageCoordToDisplayCoord(Point p) {
		return mRenderer.convertImageCoordToDisplayCoord(p);
	}

	public Point convertOverlayCoordToImageCoord(Point p) {
		return mRenderer.convertOverlayCoordToImageCoord(p);
	}

	public Point convertImageCoordToOverlayCoord(Point p) {
		return mRenderer.convertImageCoordToOverlayCoord(p);
	}

	public boolean isRenderingModeOverlaysFixed() {
		return mRenderer.isRenderingModeOverlaysFixed();
	}

	public ROI getCurrentImageRect() throws ImagingException {
		BufferedImage image = getCurrentImage();
		return new ROI(0, 0, image.getWidth(), image.getHeight());
	}

	public ROI getCurrentDisplayRect() throws ImagingException {
		Dimension d = mRenderer.getDisplaySize();
		return new ROI(0, 0, d.width, d.height);
	}

	public ROI getCurrentOverlayBounds() throws ImagingException {

		// Fixed-overlay modes bound overlays by the display size, while other modes bound them by
		// the current image size.
		if (isRenderingModeOverlaysFixed())
			return getCurrentDisplayRect();
		else
			return getCurrentImageRect();
	}

	// ///////////////////////////////
	// animation
	// ////////////////////////////////
	protected Thread mSaveAnimationThread = null;
	private boolean mSavingAnimation = false;
	private int mAnimationImages;
	private int mAnimationInterval;
	private String mAnimationPrefix;
	private String mAnimationFormat;

	/**
	 * Example: prefix "out" + separator + "frame", index 7 and format "png" give
	 * "out/frame0007.png". The 10000-image limit keeps indexes at four digits, up to 9999.
	 */
	private String getSaveAnimationFilename(int index) {
		return mAnimationPrefix + String.format("%04d", index) + "." + mAnimationFormat;
	}

	public boolean isSavingAnimation() {
		return mSavingAnimation;
	}

	public void saveAnimation(int number_of_images, int interval, String folder, String prefix, String format)
			throws ImagingException, InvalidParametersException {
		saveAnimation(number_of_images, interval, folder, prefix, format, false);
	}

	public void saveAnimation(int number_of_images, int interval, String folder, String prefix, String format,
			final boolean overlays) throws ImagingException, InvalidParametersException {
		// Only one animation or MJPEG capture may run at a time; mSavingAnimation is the guard.
		if (mSavingAnimation)
			throw new ImagingException.CurentlySavingAnimationException();

		if (number_of_images <= 0 || number_of_images > 10000 || interval <= 0)
			throw new InvalidParametersException();

		mAnimationImages = number_of_images;
		mAnimationInterval = interval;
		mAnimationPrefix = folder + File.separator + prefix;
		mAnimationFormat = format;
		mSavingAnimation = true;

		// Daemon thread: after each save it sleeps the interval minus the time spent saving, and
		// not after the last image. Any exception stops the loop and is logged, and the guard flag
		// is cleared either way.
		mSaveAnimationThread = new Thread("Thread-" + toString() + " save animation") {
			@Override
			public void run() {
				try {
					for (int i = 0; i < mAnimationImages; i++) {
						long start = System.currentTimeMillis();
						saveCurrentImage(getSaveAnimationFilename(i), mAnimationFormat, overlays);
						if (i < mAnimationImages - 1) {
							long timespan = System.currentTimeMillis() - start;
							long sleep = Math.max(0, mAnimationInterval - timespan);
							ThreadTools.sleep(sleep);
						}
					}
				} catch (Exception ex) {
					onException(ex, false, false);
				}

				mSavingAnimation = false;
				mSaveAnimationThread = null;
			}
		};
		mSaveAnimationThread.setDaemon(true);
		mSaveAnimationThread.start();
	}

	public void captureMJPEG(double time_s, String filename) throws ImagingException, InvalidParametersException {
		captureMJPEG(time_s, filename, false);
	}

	public void captureMJPEG(double time_s, String filename, boolean overlays) throws ImagingException,
			InvalidParametersException {//capture at current frame rate
		// Uses the count from the last second, clamped to 1..25: a paused source with 0 fps
		// records at 1 fps.
		double framerate = getCurrentFrameRate();
		if (framerate <= 0)
			framerate = 1;
		if (framerate > 25)
			framerate = 25; //limit frame rate

		captureMJPEG(framerate, time_s, filename, overlays);
	}

	public void captureMJPEG(double framerate, double time_s, String filename) throws ImagingException,
			InvalidParametersException {
		captureMJPEG(framerate, time_s, filename, false);
	}

	public void captureMJPEG(double framerate, double time_s, String filename, boolean overlays)
			throws ImagingException, InvalidParametersException {
		captureMJPEG(framerate, time_s, filename, overlays, true);
	}

	public void captureMJPEG(double framerate, double time_s, String filename, boolean overlays, boolean file_buffered)
			throws ImagingException, InvalidParametersException {
		// Both values are truncated: 10 fps for 2.5 s give 25 images at 100 ms; 3 fps give a 333
		// ms interval.
		captureMJPEG((int) (time_s * framerate), (int) (1000 / framerate), filename, overlays, file_buffered);
	}

	public void captureMJPEG(final int number_of_images, int interval, final String filename, final boolean overlays, boolean file_buffered)
			throws ImagingException, InvalidParametersException {
		if (mSavingAnimation)
			throw new ImagingException.CurentlySavingAnimationException();

		if (number_of_images <= 0 || interval <= 0)
			throw new InvalidParametersException();

		final double framerate = 1000.0 / interval;
		final long time_ms = number_of_images * interval;

		// Takes width and height from the current rendered image. With no image the resulting
		// failure is caught below, the flag is reset, and an ImagingException is thrown.
		final BufferedImage img = mRenderer.getRenderedImage();
		try {
			final MJPEGCreator mjpeg = new MJPEGCreator(filename, img.getWidth(), img.getHeight(), framerate, number_of_images, file_buffered);

			mAnimationInterval = interval;
			mAnimationImages = number_of_images;
			mSavingAnimation = true;
			// Each iteration fetches the renderer's current image and hands it to the creator. It
			// then sleeps for the rest of the interval or counts an overflow when the frame took
			// the whole interval.
			mSaveAnimationThread = new Thread("Thread-" + toString() + " save animation") {
				@Override
				public void run() {
					try {

						long job_start = System.currentTimeMillis();
						
						int frame_overflow = 0;
						for (int i = 0; i < mAnimationImages; i++) {
							long start = System.currentTimeMillis();

							final BufferedImage img = mRenderer.getRenderedImage(overlays);

							mjpeg.onNewImage(ImageViewer.this, img);

							//wait avoiding drift to save time in interval n by subtracting previous   
							long timespan = System.currentTimeMillis() - start;
							long sleep = mAnimationInterval - timespan;

							if (sleep > 0)
								ThreadTools.sleep(sleep);
							else
								frame_overflow++;									
						}
						

						Logger.trace(ImageViewer.this,"Finished capturing " + mAnimationImages + " images. Overflows: " + frame_overflow + " Capture Time: " + (System.currentTimeMillis() - job_start));
						
						long processing_start = System.currentTimeMillis();						
						// Waits for the creator to finish encoding, allowing 1000 ms per image: 50
						// images time out after 50 s.
						while (mjpeg.isRunning()) {
							if (System.currentTimeMillis() > processing_start + (number_of_images * 1000)) //allow 1000ms per image
								throw new TimeoutException();

							ThreadTools.sleep(100);
						}						
						Logger.trace(ImageViewer.this,"Finished generating " + filename + " Processing Time: " + (System.currentTimeMillis() - processing_start));
						

					} catch (Exception ex) {
						// The creator is stopped so no encoding keeps running after a failure, and
						// the error is logged without a message box.
						mjpeg.stop();
						onException(ex, false, false);
						Logger.trace(this, ex);
					}

					//after handling exceptions
					mSavingAnimation = false;
					mSaveAnimationThread = null;
				}
			};
			// The creator is started before the capture thread so it is ready for the first frame.
			mjpeg.start();

			mSaveAnimationThread.setDaemon(true);
			mSaveAnimationThread.start();

		} catch (Exception ex) {
			mSavingAnimation = false;
			throw new ImagingException("Error starting MJPEG generator", ex);
		}
	}

	// ///////////////////////////////
	// grab to file
	// ////////////////////////////////
	public synchronized void grabImageToFile(String filename)
			throws BaseException {
		// Checks the whole path for a dot. saveCurrentImage then derives the image type from the
		// extension.
		if (!filename.contains(".")) {
			filename += "." + getImageType();
		}

		saveCurrentImage(filename);
	}

	// ///////////////////////////////
	// statistics
	// ///////////////////////////////   
	protected long iCount, iLast, iCurrentFrameRate;

	/**
	 * Example: with iCount at 145 and iLast at 120, the rate is 25 fps and iLast becomes 145.
	 */
	protected void runStatistics() { //called from timer
		iCurrentFrameRate = iCount - iLast;
		iLast = iCount;
	}

	public String getStats() {
		// Formats as total frames and rate, for example "145 25fps".
		return iCount + " " + iCurrentFrameRate + "fps";
	}

	public long getCurrentFrameRate() {
		return iCurrentFrameRate;
	}

	private void initStats() {
		iCount = 0;
		iLast = 0;
		iCurrentFrameRate = 0;
	}

	// ///////////////////////////////
	// heavyweight panel util    
	// ////////////////////////////////    
	private Boolean isHeavyweight = null;
	JScrollPane mScrollPane;
	HeavyweightTranparentPanel mHeavyPanel;

	private void setHeavyweight() {
		// Rebuilds only on a change of state. A new heavyweight panel hosts a fresh scroll pane,
		// and the renderer is moved into it.
		if (isHeavyweight == null || isHeavyweight == false) //first or change of state
		{
			removeAll();

			mHeavyPanel = new HeavyweightTranparentPanel();
			mHeavyPanel.setName("ImageViewer Heavyweight Panel");
			setLayout(new BorderLayout());
			add(mHeavyPanel, BorderLayout.CENTER);

			mScrollPane = new JScrollPane();
			mScrollPane.setName("ImageViewer Scroll");
			mHeavyPanel.setLayout(new BorderLayout());
			mHeavyPanel.add(mScrollPane, BorderLayout.CENTER);

			if (mRenderer != null)
				mScrollPane.setViewportView(mRenderer);

			isHeavyweight = true;
		}
	}

	private void setLightweight() {
		// Drops the heavyweight panel and places a fresh scroll pane directly in this component.
		// mRenderer is null during the constructor call, which sets the viewport itself.
		if (isHeavyweight == null || isHeavyweight == true) //first or change of state
		{
			removeAll();

			mHeavyPanel = null;
			setLayout(new BorderLayout());

			mScrollPane = new JScrollPane();
			mScrollPane.setName("ImageViewer Scroll");
			add(mScrollPane, BorderLayout.CENTER);
			if (mRenderer != null)
				mScrollPane.setViewportView(mRenderer);

			isHeavyweight = false;
		}

	}

	// ///////////////////////////////
	// log
	// ///////////////////////////////
	Logger mLog = null;

	public void setLogger(Logger log) {
		// The logger is forwarded to the current source. setSource also gives it to new sources
		// that have none.
		mLog = log;
		if (mSource != null)
			mSource.setLogger(mLog);
	}

	private void log(String description) {
		log(description, Level.INFO);
	}

	private void log(String description, Level level) {
		if (mLog != null) {
			mLog.append(this, description, level);
		}
	}

	private void log(Exception ex, Level level) {
		if (mLog != null) {
			mLog.append(this, ex, level);
		}
	}

	public void log(Object origin, String description, Level level) {
		if (mLog != null) {
			mLog.append(origin, description, level);
		}
	}

	// ///////////////////////////////
	// errors
	// /////////////////////////////// 
	private Exception mCurrentSourceException = null;
	
	public void onException(Object origin, Exception ex) {
		// For the current source, an exception whose description matches the remembered one's
		// message is logged only at FINER. This suppresses repeated floods until a non-null frame
		// clears the remembered exception.
		if (origin == getSource()) {
			if(mCurrentSourceException!=null && Logger.getExceptionDesc(ex).equals(mCurrentSourceException.getMessage()))
			{
				//duplicated exception flood from repeat
				log(ex,Level.FINER);
				return;
			}
			mCurrentSourceException = ex;
		}

		onException(origin, ex, false, false);
	}

	public void onException(Exception ex, boolean severe, boolean display_message) {
		onException(this, ex, severe, display_message);
	}
	
	public void onException(Object origin, Exception ex, boolean severe, boolean display_message) {
		// Severe errors log at SEVERE with the severe title and others at WARNING. The message box
		// title ends with " - Image Viewer".
		Level lev = (severe) ? Level.SEVERE : Level.WARNING;
		String title = (severe) ? MessageManager.getSevereExceptionStr() : MessageManager.getExceptionStr();
		title += " - " + toString();
		log(ex, lev);
		if (display_message)
			GUITools.showMessageBox(this, title, Logger.getExceptionDesc(ex));
	}
}
