package org.renveno.bssc;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.util.logging.Level;

import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.WindowConstants;

import org.renveno.BaseException;
import org.renveno.ctrl.Controller;
import org.renveno.ctrl.Motor;
import org.renveno.data.DataTools;
import org.renveno.data.IOTools;
import org.renveno.dev.tecan.TecanSyringe;
import org.renveno.imaging.ImageOverlay;
import org.renveno.imaging.ImageViewer;
import org.renveno.imaging.ImagingTools;
import org.renveno.imaging.OverlayManager;
import org.renveno.imaging.Pen;
import org.renveno.imaging.ROI;
import org.renveno.math.Sorter;
import org.renveno.net.Event;
import org.renveno.net.Exportable;
import org.renveno.task.Activity;

public class scControl extends Controller implements ImageViewer.ImageViewerListener {

	protected TecanSyringe mSyringe = null;
	protected Motor mTableMotorZ = null;
	protected scDevSamplePath mSamplePath = null;
	protected ImageViewer mImageViewer = null;
	protected final scFluidDetection mFluidDetection = new scFluidDetection();
	protected OverlayManager mOverlayManager = null;

	/** Detection and estimation of the amount of liquid in a well

	 * @param well_plate plate index
	 * @param well_row well row index
	 * @param well_col well column index
	 * @return estimated liquid volume, 0 when no liquid was detected
	 * @throws BaseException
	 */
	public double getLiquidVolumeInWell(int well_plate, int well_row, int well_col) throws BaseException
	{
		// Fails before any motion or config check, so an invalid plate index is reported even when
		// detection is disabled.
		scDevPlate plate = getCurrentPlate(well_plate);
		if (plate == null) throw new BaseException("Invalid plate");

		if (! isSampleVolumeDetectionInWellEnabled()) {
			log("Sample volume detection in well is disabled, assuming no liquid", Level.WARNING);
			return 0;
		}
		double ret = Double.NaN;
		try {
			// Every move in this method runs at this reduced speed; the outer finally restores the
			// default speed even when a move or the detection throws.
			mTableMotorZ.setSpeed(20.0);
			// move well to the top
			movePlateWell(well_plate, well_row, well_col, scDevPlateTable.WellPosition.TOP);
			Thread.yield();
			ret = Double.NaN;
			// Detection is started before the descent so that the liquid can be seen during the
			// move to the bottom.
			startSampleWellDetection(-1);
			try {
				try {
					// A canceled wait on the descent is swallowed, so the volume is still read
					// from whatever the detection collected up to that point.
					movePlateWell(well_plate, well_row, well_col, scDevPlateTable.WellPosition.BOTTOM);
				} catch (Motor.CanceledWaitMoveException ex) {}
				ret = getSampleVolumeWell();
			} finally {
				// Always stopped, even if the move or the volume read throws, so detection never
				// stays running past this call.
				stopSampleWellDetection();
			}
			movePlateWell(well_plate, well_row, well_col, scDevPlateTable.WellPosition.TOP);
			// NaN means nothing was detected and is reported as 0, matching the disabled case
			// above.
			if (Double.isNaN(ret)) ret = 0.0;
		} finally {
			mTableMotorZ.setDefaultSpeed();
		}
		return ret;
	}

	/** Returns an estimation of the remaining free volume in a well

	 * @param well_plate plate index
	 * @param well_row well row index
	 * @param well_col well column index
	 * @return well free volume
	 * @throws BaseException
	 */
	public double getFreeVolumeInWell(int well_plate, int well_row, int well_col) throws BaseException
	{
		double ret = getWellVolume(well_plate, well_row, well_col) - getLiquidVolumeInWell(well_plate, well_row, well_col);
		// Clamped so that overfilled wells report 0, e.g. well volume 200 with 250 detected gives
		// 0 rather than -50.
		return Math.max(ret, 0.0);
	}

	//////////////////////////////////
	//          Image viewer        //

	/** Exports image viewer events */
	ImageViewerExporter mImageViewerExporter = new ImageViewerExporter();

	/**  {@link ImageViewer} exporter for exposing the fluid detection calls and sending image viewer events.
	 */
	protected class ImageViewerExporter extends Exportable {

		public void onFlowDetection(int[] position) {
			scControl.this.onFluidDetectionFlow(position);
		}

		public void onStaticDetection(int[] position) {
			scControl.this.onFluidDetectionStatic(position);
		}
	}

	/** If set to <code>false</code> fluid detection is disabled and the image is not processed. */
	public boolean isFluidDetectionEnabled() {
		return getConfig().img_proc.enabled;
	}

	public boolean isFluidDetectionActive() {
		return getConfig().img_proc.enabled && mFluidDetectionState != FluidDetectionState.off;
	}

	protected enum FluidDetectionState {off, flow, stat, drying, remote};
	private FluidDetectionState mFluidDetectionState = null;
	/** Timestamp of the last time when the dirty pixel rate was too high for the drying detection */
	private volatile long mDryingDetectionTimestamp;

	protected void setFluidDetectionState(FluidDetectionState value) {
		// The remote state bypasses the config, the permanent mode mapping and the change event.
		if (value == FluidDetectionState.remote) {
			mFluidDetectionState = value;
		} else {
			if (! getConfig().img_proc.enabled) {
				value = FluidDetectionState.off;
			} else {
				// Asking for off while a permanent mode is configured selects that mode's state
				// instead, so permanent detection cannot be switched off this way.
				if (value == FluidDetectionState.off) {
					switch (getConfig().img_proc.mode) {
						case Permanent_Flow: value = FluidDetectionState.flow; break;
						case Permanent_Static: value = FluidDetectionState.stat; break;
						case Permanent_Drying: value = FluidDetectionState.drying; break;
					}
				}
				else if (value == FluidDetectionState.flow && getConfig().img_proc.mode == scConfig.FluidDetectionMode.Permanent_Static) {
					value = FluidDetectionState.stat;
				}
				else if (value == FluidDetectionState.stat && getConfig().img_proc.mode == scConfig.FluidDetectionMode.Permanent_Flow) {
					value = FluidDetectionState.flow;
				}
			}
			// The null check makes the first call always publish its state; later calls only
			// publish and clear the image processing overlays on a real change.
			if (mFluidDetectionState == null || mFluidDetectionState != value) {
				mFluidDetectionState = value;
				log("Set fluid detection state = " + value.toString());
				mImageViewerExporter.sendEvent(new Event("state", mFluidDetectionState.toString()));
				setImageProcOverlays(null);
			}
		}
	}

	/** Start the background task of fluid detection

	 * If <code>static_detection</code> is <code>true</code> start the static liquid detection
	 * method, otherwise start the  flow method.
	 *
	 * @param static_detection set to <code>false</code> for enabling the flow detection method
	 */
	public void startFluidDetection(boolean static_detection) {
		if (mFluidDetectionState == FluidDetectionState.off) {}
		// The position is cleared and the detector re-initialised before the state changes, so the
		// first frame in the new state does not see a stale position.
		setCurrentLiquidPosition(null);
		mFluidDetection.init();
		if (static_detection) setFluidDetectionState(FluidDetectionState.stat);
		else setFluidDetectionState(FluidDetectionState.flow);
	}

	public void startFluidDetection() {
		startFluidDetection(false);
	}

	public void stopFluidDetection() {
		setFluidDetectionState(FluidDetectionState.off);
		setCurrentLiquidPosition(null);
		stopRegulateLiquidPosition();
	}

	/*
	 * Method for detection of the evaporation/drying of the sample in capillary.
	 * Drying is complete when the dirty pixel rate stays below the configured maximum
	 * for the configured duration.
	 */

	public boolean isDryingDetectionActive() {
		return mFluidDetectionState == FluidDetectionState.drying;
	}

	public void startDryingDetection() {
		// The timestamp starts the quiet period now; drying can complete no sooner than the
		// configured duration after this call.
		mDryingComplete = false;
		mDryingDetectionTimestamp = System.currentTimeMillis();
		setFluidDetectionState(FluidDetectionState.drying);
	}

	public void stopDryingDetection() {
		stopFluidDetection();
		mDryingComplete = false;
	}

	private volatile boolean mDryingComplete = false;

	public boolean isDryingComplete() {
		return mDryingComplete;
	}

	protected void onFluidDetectionFlow(int[] position) {
		if (mFluidDetectionState == FluidDetectionState.flow) {
			setCurrentLiquidPosition(position);
			processLiquidPosition();
		}
	}

	protected void onFluidDetectionStatic(int[] position) {
		if (mFluidDetectionState == FluidDetectionState.stat) {
			setCurrentLiquidPosition(position);
			processLiquidPosition();
		}
	}

	protected void onDryingDetection(int dirty_pixels_rate) {
		// Once set, completion stays latched until drying detection is started or stopped again.
		if (!mDryingComplete) {
			// Any frame at or above the maximum rate restarts the quiet period; completion needs
			// the rate to stay below it for longer than the configured duration.
			if (dirty_pixels_rate >= getConfig().img_proc.drying_max_dirty_pixel_rate) {
				mDryingDetectionTimestamp = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - mDryingDetectionTimestamp > getConfig().img_proc.drying_detection_duration) {
				mDryingComplete = true;
			}
		}
	}

	private boolean mTaskInterruptedByLiquidDetection = false;

	/** When true indicates that the syringe was stopped because the liquid has reached the stop position */
	public boolean isTaskInterruptedByLiquidDetection() {
		return mTaskInterruptedByLiquidDetection;
	}

	/** Process the liquid position: while a fill or flow script is running and the syringe is busy,
	 * the syringe is slowed down or stopped when the liquid reaches the beam region.
	 *
	 * This method is called by
	 * {@link #onFluidDetectionFlow(int[])} and <br>
	 * {@link #onFluidDetectionStatic(int[])} <br>
	 * (when new location of liquid was detected).
	 *
	 */
	protected void processLiquidPosition() {
		int [] position = getCurrentLiquidPosition();
		if (position == null)
			return;
		boolean detected = (position.length > 0);
		if (!detected) {
			return;
		}

		// Positions are ignored unless the controller state is ready.
		if(!getState().isReady()) return;

		try {
			// Process location only if:
			if(isScriptRunning()) {

				// ... only when Fill script is running
				if(getScriptName().endsWith("fill.py")) {

					int load_offset = mSamplePath.getLoadOffsetPixels();

					// ... only when the syringe is busy
					if(mSyringe.isBusy()) {
						for (int pos : position) {
							// stop when the liquid passes the end of the beam plus the load offset
							int stop_position = getBeamEnd();
							// E.g. beam end 300 and load offset 20 give a stop position of 320.
							stop_position += load_offset;
							if (pos >= stop_position) {
								// The first position past the stop point stops the syringe and
								// ends processing; the remaining positions are not examined.
								mTaskInterruptedByLiquidDetection = true;
								log("Stopping fill sample (pos=" + pos + ")", Level.WARNING);
								stopSyringe(mSyringe.getName());
								if (mFluidDetectionState == FluidDetectionState.flow) {
									setFluidDetectionState(FluidDetectionState.stat);
								}
								return;
							} else if (pos >= Math.min(getBeamStart(), 100)) {
								int cur_speed = mSyringe.getSpeed();
								int final_speed = cur_speed;
								switch (getPrefs().viscosity_level) {
									case low: final_speed = 20; break;
									case medium: final_speed = 10; break;
									case high: final_speed = 5; break;
								}
								// The speed is only ever lowered here, e.g. at 8 cts/s with medium
								// viscosity (10) it stays at 8.
								final_speed = Math.min(cur_speed, final_speed);
								if (cur_speed != final_speed) {
									log("Decelerating syringe to " + final_speed + " cts/s", Level.INFO);
									mSyringe.setSpeed(final_speed);
								}
							}
						}
						return;
					}
				} else if (getScriptName().endsWith("flow.py")) {
					int flow_offset = mSamplePath.getFlowOffsetPixels();
					if(mSyringe.isBusy()) {
						for (int pos : position) {
							// Stops when any position lies between the beam start minus the flow
							// offset and the beam middle, both inclusive.
							if (pos >= getBeamStart() - flow_offset && pos <= getBeamMiddle()) {
								mTaskInterruptedByLiquidDetection = true;
								log("Stopping flow sample (pos=" + pos + ")", Level.INFO);
								stopSyringe(mSyringe.getName());
								// After a stop, flow detection switches to static detection
								// because the liquid no longer moves.
								if (mFluidDetectionState == FluidDetectionState.flow) {
									setFluidDetectionState(FluidDetectionState.stat);
								}
								return;
							}
						}
						return;
					}
				}
			}
		} catch (Exception ex) {
			log(ex);
		}
	}

	private int mImageProcMissedFrames = 0;
	/** x coordinates of the intensity profile overlay, reused between frames */
	int[] x = null;

	/**
	 * Image processing thread
	 */
	class ImgProcActivity extends Activity {
		BufferedImage mImage;
		public Object run() throws BaseException {
			ImageOverlay[] ov = null;	// overlays
			scFluidDetection.FluidDetectionReturn ret = null; // return value
			double dirty_pixels_rate;
			mImage = ImagingTools.convertToGrayscale(mImage);
			String frame_no_text = "Frame=" + mImageViewer.getStats();

			switch(mFluidDetectionState) {

				case flow:
				case stat:
					/* computation */
					if (mFluidDetectionState == FluidDetectionState.flow) {
						ret = mFluidDetection.doFlowDetection(mImage);
					} else {
						ret = mFluidDetection.doStaticDetection(mImage);
					}

					int[] position = null;
					if (ret.found) {
						// Positions are sorted so the location label and the meniscus lines are in
						// ascending x order.
						position = Sorter.sort(ret.position);
					}

					/* overlays*/
					if (getConfig().img_proc.display_overlays) {
						// Slots 0 to 2 hold text, slot 3 the optional profile polyline (left null
						// when not drawn), slot 4 the location label.
						ov = new ImageOverlay[5];
						// text overlays
						ov[0] = new ImageOverlay.Text( ((mFluidDetectionState == FluidDetectionState.flow) ? "Mode = Flow " : "Mode = Static ") + frame_no_text,
								mOverlayFont, new Point(10, 20), mImgProcPen);
						ov[1] = new ImageOverlay.Text("Missed frames = " + mImageProcMissedFrames, mOverlayFont, new Point(10, 34), mImgProcPen);
						ov[2] = new ImageOverlay.Text("Processing Time = " + getExecutionTime(), mOverlayFont, new Point(10, 48), mImgProcPen);
						// graphical overlays
						if (getConfig().img_proc.display_ext_overlays && ret.sum_buffer != null) {
							// The x coordinate array is reallocated only when the image width
							// changes.
							if (x == null || x.length != mImage.getWidth()) {

								x = new int[mImage.getWidth()];
								for (int i = 0; i < mImage.getWidth(); i++)	x[i] = i;
							}
							int[] values = new int[mImage.getWidth()];
							for (int i = 0; i < mImage.getWidth(); i++)
								values[i] = (mImage.getHeight() - 1) - ret.sum_buffer[i] / mImage.getHeight();
							ov[3] = new ImageOverlay.Polyline(x, values, mImgProcPen);
						}
						// liquid location label
						if (ret.found) {

							ImageOverlay[] aux = new ImageOverlay[6 + position.length];
					        // Only the first four slots are copied; slot 4 is rewritten below and
					        // meniscus lines start at slot 5.
					        System.arraycopy(ov, 0, aux, 0, 4);
					        ov = aux;

							String label = "Location = " + DataTools.convertIntArrayToFormattedPrintString(position);
							for (int i = 0; i < position.length; i++) ov[5 + i] = new ImageOverlay.Line(new Point(position[i], 0), new Point(position[i],
								mImage.getHeight()), mImgProcPen);
							ov[4] = new ImageOverlay.Text(label, mOverlayFont, new Point(10, 62), mImgProcPen);
						} else ov[4] = new ImageOverlay.Text("Location = ?", mOverlayFont, new Point(10, 62), mImgProcPen);
					}

					/* event call*/
					if (ret.found) {
						if (mFluidDetectionState == FluidDetectionState.flow) {
							onFluidDetectionFlow(position);
						} else {
							onFluidDetectionStatic(position);
						}
					} else {
						if (mFluidDetectionState == FluidDetectionState.stat) {
							// Static mode reports an empty array when nothing is found, which
							// setCurrentLiquidPosition ignores, so the last known position is
							// kept.
							onFluidDetectionStatic(new int[]{});
						}
					}
					break;

				case drying:
					/* computation */
					dirty_pixels_rate = mFluidDetection.getDirtyPixelsRate(mImage, getConfig().img_proc.drying_dirty_pixel_threshold) * 1E6;
					if (!Double.isNaN(dirty_pixels_rate)) {
						onDryingDetection((int)dirty_pixels_rate);
					}

					/* overlays*/
					if (getConfig().img_proc.display_overlays) {
						ov = new ImageOverlay[3];
						// text overlay
						ov[0] = new ImageOverlay.Text("Mode=Drying " + frame_no_text, mOverlayFont, new Point(10, 20), mImgProcPen);
						// When the rate is NaN the cast shows 0, and no drying update was made for
						// this frame.
						ov[1] = new ImageOverlay.Text("Dirty pixels rate= " + (int)dirty_pixels_rate, mOverlayFont, new Point(10, 34), mImgProcPen);
						ov[2] = new ImageOverlay.Text("Drying complete = " + mDryingComplete, mOverlayFont, new Point(10, 48), mImgProcPen);
						// no graphical overlays
					}
					break;
			}

			// Overlays are cleared if detection was switched off while this frame was being
			// processed.
			if (ov != null && mFluidDetectionState != FluidDetectionState.off)	setImageProcOverlays(ov);
			else setImageProcOverlays(null);

			log("Image processing task finished", Level.FINEST);
			return null;
		}

		public void setImage(BufferedImage image) {
			mImage = image;
		}
	}

    ImgProcActivity mImgProcActivity = new ImgProcActivity();

	public void onNewImage(Object origin, BufferedImage image) {
		try {
			 if (image == null) {
				 // A null image re-initialises the fluid detection.
				 mFluidDetection.init();
			 } else if (! getState().isStarted() || ! isFluidDetectionActive()) {
				log("New image", Level.FINEST);

             } else if (! mImgProcActivity.isRunning()) {
				log("New image sent to image processing", Level.FINEST);
				mImgProcActivity.setImage(image);
				mImgProcActivity.start("Image processing", getConfig().img_proc.sync);
			} else {
				mImageProcMissedFrames++;
			}
		}
		catch (Exception ex) {
		}
	}

	public void onRendererResized(Object origin, Dimension size) {

	}

	//////////////////////////
	///    Beam Location   ///

	/** The start of the beam location (its minimum x coordinate) */
	public int getBeamStart() {
		return getPrefs().beam_location.xmin;
	}

	/** The end of the beam location (its maximum x coordinate) */
	public int getBeamEnd() {
		return getPrefs().beam_location.xmax;
	}

	/** The middle of the beam location */
	public int getBeamMiddle() {
		// Integer division rounds down, e.g. 101 and 200 give 150.
		return (getBeamStart() + getBeamEnd()) / 2;
	}

	private int mCounterBeamLocation = 0;
	private int[] mCurLiquidPos = null;

	/** Sets the approximate position of the liquid meniscus as estimated by the fluid detection algorithm.
	 * Null clears the position; an empty array or a single negative position is ignored.
	 */
	public void setCurrentLiquidPosition(int[] position) {
		if (position == null) {
			mCounterBeamLocation = 0;
			mCurLiquidPos = null;
		} else if (position.length != 0 && (position.length != 1 || position[0] >= 0)) {
			if (! DataTools.isEqual(mCurLiquidPos, position))
				log("Fluid Detection = " + DataTools.convertIntArrayToFormattedPrintString(position), Level.FINEST);
			mCurLiquidPos = position;
			mCounterBeamLocation = 2;
		}

		updateLiquidPositionOverlays();
	}

	/** Read  mCurLiquidPos and return its value.
	 * @return position of meniscus liquid as estimated by the fluid detection thread.
	 * When null - means fluidDetection is off.
	 * When zero-length array - means no liquid position is known.
	 */
	public int[] getCurrentLiquidPosition() {
		if (mFluidDetectionState == FluidDetectionState.off) return null;
		else if (mCurLiquidPos == null) return new int[]{};
		else return mCurLiquidPos;
	}

	////////////////////
	//  Image viewer  //


	protected void grabBackgroundImage() {
		try {
			if (mImageViewer == null) return;
			BufferedImage image = mImageViewer.getCurrentImage();
			image = ImagingTools.convertToGrayscale(image);
			String filename = getBackgroundFilename();
			IOTools.createFileFromImage(image, filename, "png");
			if (getConfig().image.save_history) {
				IOTools.copyFile(filename, getBackgroundHistoryFilename());
			}
			if (mFluidDetection != null) mFluidDetection.setBackground(image);
			mImageViewerExporter.sendEvent(new Event("background", filename));
		} catch (Exception ex) {
			log(ex);
		}
	}

	//////////////////////////
	//      Image Overlays  //

	Font mOverlayFont = new Font("Monospaced", Font.PLAIN, 12);
	final Color mImgProcOverlayColor = new Color(0, 192, 0);
	final Color mBeamMarkOverlayColor = new Color(192, 0, 0);
	Pen mImgProcPen = new Pen(mImgProcOverlayColor);
	Pen mROIPen = new Pen(Pen.StrokeType.dotted, 1.0F, mImgProcOverlayColor);
    Pen mDetectionPen = new Pen(Pen.StrokeType.dashed, 2.0F, mImgProcOverlayColor);
    Pen mBeammarkPen = new Pen(Pen.StrokeType.dashed, 1.0F, mBeamMarkOverlayColor);
    ImageOverlay mBeamMarkOverlay = null;
    final Object mOverlaysLock = new Object();

	protected void updateBeamMarkOverlay() {
		ImageOverlay.Rectangle beam_mark_overlay = null;
		ROI roi = getPrefs().beam_location;
		if (roi.isDefined()) {
			if (getPrefs().beam_shape_ellipse) {
				beam_mark_overlay = new ImageOverlay.Ellipse(new Point(roi.xmin, roi.ymin), new Point(roi.xmax, roi.ymax), mBeammarkPen);
			} else {
				beam_mark_overlay = new ImageOverlay.Rectangle(new Point(roi.xmin, roi.ymin), new Point(roi.xmax, roi.ymax), mBeammarkPen);
			}
		} else {
			beam_mark_overlay = null;
		}
		// The new overlay replaces the previously tracked one, and the reference is updated under
		// the same lock so that the next update removes the right overlay.
		synchronized (mOverlaysLock) {
			if (mOverlayManager != null) {
				mOverlayManager.update(beam_mark_overlay, mBeamMarkOverlay);
			}
			mBeamMarkOverlay = beam_mark_overlay;
		}
	}

	private ImageOverlay mROIOverlay = null;

	/** Updates the capillary overlay according to the fluid detection setting and capillary location setting.
	 * If capillary location is undefined, or fluid detection is disabled then displayed overlay is removed.
	 */
	protected void updateROIOverlay() {
		ImageOverlay.Rectangle roi_overlay = null;
		if (isFluidDetectionEnabled()) {
			ROI roi = getPrefs().capillary_location;
			// A missing or undefined capillary location removes the overlay.
			if (roi != null) {
				if (roi.isDefined())
					roi_overlay = new ImageOverlay.Rectangle(new Point(roi.xmin, roi.ymin), new Point(roi.xmax, roi.ymax), mROIPen);
			} else {
				roi_overlay = null;
			}
		} else {
			roi_overlay = null;
		}
		synchronized (mOverlaysLock) {
			if (mOverlayManager != null) mOverlayManager.update(roi_overlay, mROIOverlay);
			mROIOverlay = roi_overlay;
		}
	}

	private ImageOverlay[] mLiquidPositionOverlays = null;

	/**
	 * Updates the liquid meniscus overlays in the image: a vertical line at each location of the liquid meniscus
	 * as estimated by the flow or static (whichever is active) method.
	 */
	protected void updateLiquidPositionOverlays() {
		if (mImageViewer == null) return;
		getConfig();
		int[] pos = getCurrentLiquidPosition();
		ImageOverlay[] lpo = null;
		// Null (detection off) removes all meniscus lines; an empty array gives an empty set.
		if (pos != null) {
			lpo = new ImageOverlay[pos.length];
			final int y1, y2;
			// Lines span the capillary when its location is defined, otherwise the full renderer
			// height.
			if (getPrefs().capillary_location.isDefined()) {
				y1 = getPrefs().capillary_location.ymin;
				y2 = getPrefs().capillary_location.ymax;
			} else {
				y1 = 0;
				y2 = mImageViewer.getRenderer().getPreferredSize().height;
			}
			for (int i = 0; i < pos.length; i++)
				lpo[i] = new ImageOverlay.Line(new Point(pos[i], y1), new Point(pos[i], y2), mDetectionPen);
		}
		synchronized (mOverlaysLock) {
			if (mOverlayManager != null) mOverlayManager.update(lpo, mLiquidPositionOverlays);
			mLiquidPositionOverlays = lpo;
		}
	}

    private ImageOverlay[] mImageProcOverlays = null;
	private final Object overlay_manager_lock = new Object();

    protected void setImageProcOverlays(ImageOverlay[] ipov) {
    	// Lock order is overlay_manager_lock, then mOverlaysLock; other methods take only
    	// mOverlaysLock, so the order is never reversed.
    	synchronized (overlay_manager_lock) {
			synchronized (mOverlaysLock) {
				if (mOverlayManager != null) {
					mOverlayManager.update(ipov, mImageProcOverlays);
					// A shallow copy is stored, so later changes to the caller's array do not
					// alter what the next update removes.
					if (ipov != null) mImageProcOverlays = ipov.clone();
					else mImageProcOverlays = null;
				} else mImageProcOverlays = null;
			}
		}
    }

	/**
	 * Main method starting the scControl.
	 * If arguments contain "-view" an image viewer window is opened.
	 *
	 * @param args command line arguments passed to the controller
	 */
	public static void main(String[] args) {
		try {
			scControl ctr;
			if (DataTools.contains(args, "-view")) {
				/* view mode */
				ctr = scControl.createInstance(new scViewer() {

					ImageViewer iv = null;

					public ImageViewer getImageViewer() {
						// The image dialog is created on first request only.
						if (iv == null) {
							iv = new ImageViewer();
							JDialog img = new JDialog();
							img.setTitle("Image");
							img.add(iv);
							// Closing the dialog does nothing, so the viewer that is handed out
							// stays valid.
							img.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
							img.setSize(600, 400);
							img.setVisible(true);
						}
						return iv;
					}

					public Window getWindow() {
						return null;
					}

                    public JTable getLogTable() {
                        return null;
                    }

                    public JTable getAlarmTable() {
                        return null;
                    }

                    public void initialize() {};

					public void onStateChanged(org.renveno.ctrl.State state, org.renveno.ctrl.State former_state, String status) {};

					public void onTimer(String timer_name) {};

					public void update() {};

					public void clear() {};

				}, args);
			} else {
				/* default mode */
				ctr = scControl.createInstance(null, args);
			}


			ctr.getLogger().setLogToStdout(true);

			ctr.initialize();
			// Blocks until the controller is disposed.
			ctr.waitDisposed();
		} catch (Exception e) {
			System.out.println(e);
		}
	}

		////////////////////
		//  viewer iface  //

	public interface scViewer extends Controller.ControllerViewer {

		public ImageViewer getImageViewer();

		public JTable getLogTable();

        public JTable getAlarmTable();

	}

}
