/*
 * Shows a calibrated measurement reticle, a cross of tick marks, as a single overlay on the
 * viewer. ReticleOverlay converts its mark interval from reference units to pixels with the
 * overlay manager's calibration scales and draws ticks along both axes through its position. start
 * removes any existing copy, centers the overlay on the current image when movable and adds it;
 * stop removes it, and restore re-adds it without recentering. isStarted reflects whether the
 * overlay manager still holds it.
 */
package org.renveno.imaging;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.util.Timer;

import org.renveno.BaseException;
import org.renveno.math.DimensionDouble;
import org.renveno.math.PointDouble;

public class Reticle {

    final OverlayManager mOverlayManager;
    final ImageViewer mViewer;

    ReticleOverlay mReticleOverlay;
    
    private Pen mPen;
    
    /**
     * Dot overlay marked as calibrated, with the overlay manager passed in as its calibration
     * provider.
     */
    static class ReticleOverlay extends ImageOverlay.Dot {
        
        ReticleOverlay(Pen pen, ImageOverlay.CalibrationProvider cp) {
            super(new Point(100,100), pen);
            setCalibrated(true);
            setCalibrationProvider(cp);
        }

        /**
         * Spacing between marks in reference units, 10 by default.
         */
        private double mNormalMarkInterval = 10.0;
        public void setMarkInterval(double value) {
            mNormalMarkInterval = value;
        }
        
        /**
         * Marks on each side of the center, truncated; e.g. reference width 125 and interval 10
         * give 12, so 25 ticks in all.
         */
        private int getXMarks() {
            return (int)(getReferenceSize().getWidth() / mNormalMarkInterval);
        }
        
        private int getYMarks() {
            return (int)(getReferenceSize().getHeight() / mNormalMarkInterval);
        }
        
        @Override
        protected void draw(Graphics2D g) {
            Point p = getPosition();
            getSize();
            double scale_x = getCalibrationProvider().getCalibrationScaleX();
            double scale_y = getCalibrationProvider().getCalibrationScaleY();
                        
            // Pixel spacing taken from the tighter axis, floored, at least 1; e.g. interval 10
            // with scales 0.5 and 0.25 gives min(20,40)=20.
            int normal_mark_interval_px = (int)Math.floor(Math.max(Math.min(mNormalMarkInterval / scale_x, mNormalMarkInterval / scale_y), 1));
            
            int larger_mark_interval_px = 5;
            int largest_mark_interval_px = 2;
            
            // Cap for the center tick so it stays shorter than the spacing; 20 px spacing gives
            // 18.
            int max_cross_size = Math.max(normal_mark_interval_px - 2, 1);
            // Base half-length grows with spacing: 20 px gives 1+2=3.
            int normal_mark_lenght = 1 + normal_mark_interval_px / 8;
            
            for (int x =- getXMarks(); x <= getXMarks(); x++) {
                // Positions use the unfloored spacing interval/scale, so ticks step by exactly 20
                // px at scale 0.5.
                int center_x = (int)((p.x + x * mNormalMarkInterval / scale_x));
                int additional_lenght = normal_mark_lenght;
                // Every 5th tick gains twice the base and every 10th twice more; with base 3,
                // half-lengths are 3, 9 and 15. The center counts as a 10th tick and is then
                // capped: spacing 8 gives base 2, center 10, capped to 6.
                if (larger_mark_interval_px > 0) {
                    if (x % larger_mark_interval_px == 0)
                        additional_lenght += 2 * normal_mark_lenght;
                    if ((largest_mark_interval_px > 0) && (x % (larger_mark_interval_px * largest_mark_interval_px) == 0))
                        additional_lenght += 2 * normal_mark_lenght;
                }
                if ((x == 0) && (additional_lenght > max_cross_size))
                    additional_lenght = max_cross_size;
                // Vertical tick along the horizontal axis, centered on the reticle's y.
                g.drawLine(center_x, p.y - additional_lenght, center_x, p.y + additional_lenght);
            }
            // Same scheme for the vertical axis, with horizontal ticks spaced by the y scale.
            for (int y =- getYMarks(); y <= getYMarks(); y++) {
                int center_y = (int)(p.y + y * mNormalMarkInterval / scale_y);
                int additional_lenght = normal_mark_lenght;
                if (larger_mark_interval_px > 0) {
                    if (y % larger_mark_interval_px == 0)
                        additional_lenght += 2 * normal_mark_lenght;
                    if ((largest_mark_interval_px > 0) && (y % (larger_mark_interval_px * largest_mark_interval_px) == 0))
                        additional_lenght += 2 * normal_mark_lenght;
                }
                if ((y == 0) && (additional_lenght > max_cross_size))
                    additional_lenght = max_cross_size;
                g.drawLine(p.x - additional_lenght, center_y, p.x + additional_lenght, center_y);
            }
        }
        
    }
    
    /**
     * Whether start and restore let the user drag the reticle.
     */
    boolean mMovable = true;

    private Timer mTimerUpdate = null;

    public Reticle(ImageViewer viewer) {
        this(viewer, new Pen(new Color(0,160,0)));
    }
    
    public Reticle(ImageViewer viewer, Pen pen) {
        mOverlayManager = viewer.getOverlayManager();
        mViewer = viewer;
        mPen = pen;
        
        mReticleOverlay = new ReticleOverlay(mPen, mOverlayManager);
        setDefaultSize();
    }
    
    //position & size in pixels for non-calibrated image
    public void setPosition(Point position) {
        mReticleOverlay.setPosition(position);
    }
    
    //position & size in pixels for non-calibrated image
    public void setSize(Dimension size) {
        mReticleOverlay.setSize(size);
    }
    
    /**
     * Default overlay size is 120x80 pixels.
     */
    public void setDefaultSize() {
        setSize(new Dimension(120, 80));
    }
    
    public void setReferencePosition(PointDouble position) {
        mReticleOverlay.setReferencePosition(position);
    }    

    public void setReferenceSize(DimensionDouble size) {
        mReticleOverlay.setReferenceSize(size);
    }
    
    public void setUnit(double unit_mm) {
        mReticleOverlay.setMarkInterval(unit_mm);
    }
    
    public double getUnit() {
        return mReticleOverlay.mNormalMarkInterval;
    }
    
    /**
     * Applies to the manager at once as well as to later start and restore calls.
     */
    public void setMovable(boolean value) {
        mMovable = value;
        mOverlayManager.setMovable(mReticleOverlay, value);
    }

    public synchronized void start() throws BaseException {
        // Removing first keeps the overlay from being added twice.
        stop();
        try {
            // Places the reticle at half the image rect's width and height; on ImagingException,
            // or when not movable, the previously set position is kept.
            ROI roi = mViewer.getCurrentImageRect();
            if (mMovable)
                mReticleOverlay.setPosition(new Point(roi.getWidth() / 2, roi.getHeight() / 2));
        } catch (ImagingException ex) {
        }
        mOverlayManager.add(mReticleOverlay);
        if (mMovable)
            mOverlayManager.setMovable(mReticleOverlay, true);
    }
    
    public synchronized boolean isStarted() {
        return mOverlayManager.contains(mReticleOverlay);
    }
    
    public synchronized void stop() {
        mOverlayManager.remove(mReticleOverlay);
    }

    public synchronized void restore() {
        mOverlayManager.add(mReticleOverlay);
        if (mMovable)
            mOverlayManager.setMovable(mReticleOverlay, true);
    }
    
}
