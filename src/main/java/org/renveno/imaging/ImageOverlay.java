/*
 * Base type for shapes painted over an image, holding a position, a size and drawing settings
 * (pen, colour, XOR mode, font, stroke, rotation, visibility, solidity and text) that paint
 * applies to the Graphics before calling each subclass's draw. When calibration is switched on and
 * a provider is set, the setters also store the geometry in reference units through the provider,
 * and the getters rebuild pixel values from those, so the shape can follow a change of scale. Hit
 * testing goes from contains to isInside or isOnContour, which the subclasses override for lines,
 * polylines and ellipses. The nested classes supply the concrete shapes, most of which take their
 * settings from a Pen given at construction.
 */
package org.renveno.imaging;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import org.renveno.BaseException;
import org.renveno.data.DataTools;
import org.renveno.data.SerializationXML;
import org.renveno.gui.GUITools;
import org.renveno.math.DimensionDouble;
import org.renveno.math.Geometry;
import org.renveno.math.PointDouble;

/** Base class for overlay objects */
public abstract class ImageOverlay {

    /**
     * Pixel extent from the position to the far corner; it can be negative when the far corner
     * lies left of or above the position.
     */
    private Dimension mSize = new Dimension(0,0);
    private Point mPosition = new Point(0,0);
    /**
     * Drawing colour; null leaves the Graphics colour as it is.
     */
    private Color mColor = null;
    private boolean mXOR = false;
    /**
     * Colour handed to Graphics.setXORMode while mXOR is true.
     */
    private Color mXORMode = null;
    private Font mFont = null;
    private Stroke mStroke = null;
    private boolean mVisible = true;
    private String mText = "";
    private Pen mPen = null;
    private boolean mSolid = false;
    /**
     * Rotation angle in radians; null means never set, so paint applies no transform and
     * getRotation reports 0.
     */
    private Double mRotation = null;

    /** Constant that specifies undefined position */
    public static final Point UNDEFINED_POINT = new Point(-1,-1);

    /**
     * Draws the shape in the Graphics state prepared by paint; paint calls it only when the
     * overlay is visible.
     */
    protected abstract void draw(Graphics2D g2d);

    // -----------------------------------------------------------------
    // Properties
    // -----------------------------------------------------------------

    public void setSize(final Dimension value) {
        // Keeps a reference copy scaled by the provider, e.g. a width of 100 with a scale of 0.5
        // is stored as 50, so getSize returns 100 again while the scale stays the same.
        if (isCalibrated() && mCalibrationProvider!=null) {
            double w = value.getWidth()*mCalibrationProvider.getCalibrationScaleX();
            double h = value.getHeight()*mCalibrationProvider.getCalibrationScaleY();
            setReferenceSize(new DimensionDouble(w, h));
        }
        // The pixel size is stored in every case, so it stays current if calibration is later
        // turned off.
        mSize.setSize(value);
    }

    public Dimension getSize() {
        // Rebuilds the pixel size from the reference size, dividing by the current scale; with a
        // scale of 0.25, a reference width of 50 gives 200.
        if (isCalibrated() && mCalibrationProvider!=null) {
            DimensionDouble d = getReferenceSize();
            double w = d.getWidth()/mCalibrationProvider.getCalibrationScaleX();
            double h = d.getHeight()/mCalibrationProvider.getCalibrationScaleY();
            Dimension ret = new Dimension();
            // setSize(double, double) rounds up to whole pixels.
            ret.setSize(w,h);
            return ret;
        } else
            return mSize; 
    }

    public void setPosition(final Point value) {
        // The reference position follows the provider's conversion, not a plain scale.
        if (isCalibrated() && mCalibrationProvider!=null) {
            PointDouble rp = mCalibrationProvider.convertPositionToReferencePosition(value);
            mReferencePosition.setLocation(rp.getX(),rp.getY());
        }
        // Stored in place by copying, so the caller's Point is not kept.
        mPosition.setLocation(value);
    }

    public Point getPosition() {
        // The pixel position is converted from the reference position each time, so it follows a
        // change of calibration.
        if (isCalibrated() && mCalibrationProvider!=null) {
            PointDouble rp = getReferencePosition();
            Point ret = mCalibrationProvider.convertReferencePositionToPosition(rp);
            return ret; 
        } else
            return mPosition;
    }

    /**
     * Diagonal of the size; a 3 by 4 size gives 5, and a negative width or height gives the same
     * length.
     */
    public double getLenght() {
        final Dimension size = getSize();
        return Math.sqrt(Math.pow(size.getWidth(), 2)+Math.pow(size.getHeight(), 2)); 
    }

    // -----------------------------------------------------------------
    // Calibration
    // -----------------------------------------------------------------

    /** Interface specifying methods required for conversion between position and reference position */
    public interface CalibrationProvider {

        /** returns calibration scale in x direction */
        public double getCalibrationScaleX ();

        /** returns calibration scale in y direction */
        public double getCalibrationScaleY ();

        /** convert position to reference position */
        public PointDouble convertPositionToReferencePosition(Point p);

        /** convert reference position to position */
        public Point convertReferencePositionToPosition(PointDouble rp);

    }

    /**
     * When true and a provider is set, the getters read the reference geometry instead of the
     * pixel fields.
     */
    private boolean mCalibrated = false;
    /**
     * Reference values are copied into these objects by the setters, so the objects last for the
     * life of the overlay.
     */
    private DimensionDouble mReferenceSize = new DimensionDouble();
    private PointDouble mReferencePosition = new PointDouble();
    /**
     * Shared with copies made by copy, which are given this same instance.
     */
    private CalibrationProvider mCalibrationProvider = null;

    public void setCalibrationProvider(final CalibrationProvider provider) {
      mCalibrationProvider = provider;
    }

    public CalibrationProvider getCalibrationProvider() {
      return mCalibrationProvider;
    }

    public void setCalibrated(final boolean value) {
        mCalibrated = value;
    }

    /** returns true, if the calibration data is the correct data to be drawn */
    public boolean isCalibrated() {
        return mCalibrated;
    }


    /**
     * Copies the values; the object passed in is not kept.
     */
    public void setReferenceSize(DimensionDouble value) {
        mReferenceSize.setSize(value);

    }

    /**
     * Returns the stored object itself, not a copy.
     */
    public DimensionDouble getReferenceSize() {
        return mReferenceSize;  
    }

    public void setReferencePosition(PointDouble value) {
        mReferencePosition.setLocation(value);
    }

    public PointDouble getReferencePosition() {
        return mReferencePosition;
    }

    /**
     * Diagonal of the reference size, worked out as in getLenght.
     */
    public double getReferenceLenght() {
        DimensionDouble size = getReferenceSize();
        return Math.sqrt(Math.pow(size.getWidth(), 2)+Math.pow(size.getHeight(), 2)); 
    }

    // -----------------------------------------------------------------
    // Geometry
    // -----------------------------------------------------------------

    protected boolean isInside(int x, int y) {
        // Uses the rectangle from position to limit, through the ROI built by getROI.
        return getRect().contains(x,y);
    }



    /**
     * Accepts points within 5 pixels either side of the rectangle's outline.
     */
    protected boolean isOnContour(int x, int y) {
        Point p = getPosition();
        Dimension size = getSize();
        // Half-width of the band around the outline that counts as a hit.
        int tolerance = 5;

        // Outline grown by the tolerance on every side; for position (10,10) and size 40x20 it
        // spans x 5 to 55 and y 5 to 35.
        java.awt.Rectangle outer = new java.awt.Rectangle(p.x-tolerance, p.y-tolerance, size.width+2*tolerance, size.height+2*tolerance);
        // Outline shrunk by the tolerance; if the size is under 10 pixels the width or height
        // turns negative, this rectangle contains nothing and the whole outer area counts as
        // contour.
        java.awt.Rectangle inner = new java.awt.Rectangle(p.x+tolerance, p.y+tolerance, size.width-2*tolerance, size.height-2*tolerance);

        // A hit lies in the outer box but not in the inner one, so points deep inside are ignored.
        return outer.contains(x,y) && !inner.contains(x,y);
    }

    /**
     * Solid shapes are hit anywhere inside; hollow ones only near their outline.
     */
    protected boolean contains(int x, int y) {
        return (isSolid() && isInside(x,y)) || (!isSolid() && isOnContour(x, y));
    }

    /**
     * Sets the far corner by deriving the size; with position (10,20) and limit (40,25) the size
     * becomes 30 by 5.
     */
    public void setLimit(final Point value) {
        Point p = getPosition();
        // Goes through setSize so the reference size is updated too when calibrated.
        setSize(new Dimension(value.x-p.x, value.y-p.y));
    }

    /**
     * Far corner, position plus size, which may lie left of or above the position.
     */
    public Point getLimit() {
        Point p = getPosition();
        Dimension size = getSize(); 
        return new Point(p.x+size.width, p.y+size.height);
    }

    /**
     * Region spanning position and limit; getCenter and getRect both build on it.
     */
    public ROI getROI() {
        return new ROI(getPosition(),getLimit());
    }

    /**
     * Center taken from the ROI's horizontal and vertical centers.
     */
    public Point getCenter() {
        ROI roi = getROI();
        return new Point(roi.getHorizontalCenter(), roi.getVerticalCenter());  
    }

    /**
     * Used by isInside for hit testing.
     */
    public java.awt.Rectangle getRect() {
        return getROI().getRect();
    }

    public void setColor(final Color value) {
        mColor = value;
    }

    public Color getColor() {
        return mColor;
    }

    public void setXOR(final boolean value) {
        // Enabling without a colour uses white as the XOR colour; disabling clears the colour.
        setXOR(value, value?Color.WHITE:null); 
    }

    /**
     * Sets both fields directly, so the colour may be null even while XOR is on.
     */
    public void setXOR(final boolean value, final Color mode) {
        mXOR = value;
        mXORMode = mode;
    }

    public Color getXORMode() {
        return mXORMode;
    }    

    public boolean isXOR() {
        return mXOR;
    }    

    public void setVisible(final boolean value) {
        mVisible = value;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setSolid(final boolean value) {
        mSolid = value;
    }

    public boolean isSolid() {
        return mSolid;
    }

    public void setFont(Font value) {
        mFont = value;
    }

    public Font getFont() {
        return mFont;
    }

    /**
     * Reports 0 while no rotation has been set.
     */
    public double getRotation() {
        return mRotation==null?0:mRotation;
    }

    /**
     * Any call, even with 0, makes paint apply a rotation transform.
     */
    public void setRotation(double value) {
        mRotation = value;
    }

    public void setText(String value) {
        mText = value;
    }

    public String getText() {
        return mText;
    }

    public Pen getPen() {
        return mPen;
    }

    /**
     * Copies the pen's stroke, colour and XOR settings into this overlay's fields; the pen must be
     * non-null, since its getters are called.
     */
    public void setPen(final Pen p) {
        mPen = p;
        // Later changes to the pen are not seen, as its values are copied here.
        setStroke(p.getStroke());
        setColor(p.getColor());
        setXOR(p.isXOR(), p.getXORMode());
    }    

    protected void setStroke(Stroke stroke) {
        mStroke = stroke;
    }

    protected Stroke getStroke() {
        return mStroke;
    }

    // -----------------------------------------------------------------
    // Draw
    // -----------------------------------------------------------------

    public void paint(Graphics g) {
        // The Graphics passed in must be a Graphics2D, or the cast throws.
        Graphics2D g2d = (Graphics2D) g;

        // Holds the transform in force before rotating, so it can be put back after draw.
        AffineTransform save_transform = null;

        // Hidden overlays leave the Graphics untouched and draw nothing.
        if (isVisible()) {

            if (mColor!=null)
                g.setColor(mColor);

            // Set before draw so the shape's pixels are XORed with the existing image.
            if (mXOR)
                g.setXORMode(getXORMode());

            if (mFont!=null)
                g.setFont(mFont);

            if (mStroke!=null)
                g2d.setStroke(mStroke);

            // The old transform is saved only when a rotation was set, matching the restore after
            // draw.
            if (mRotation!=null) {
                save_transform = g2d.getTransform();
                // Rotates by the negated angle about the stored pixel position field, not about
                // the calibrated position that getPosition returns.
                g2d.transform(AffineTransform.getRotateInstance(-mRotation, mPosition.x, mPosition.y));
            }

            // Colour, font, stroke, XOR and rotation are already in place when the subclass draws.
            draw(g2d);

            // Returns the Graphics to normal painting so later drawing is not XORed.
            if (mXOR)
                g.setPaintMode();

            // The stroke is reset to the pen's normal stroke, not to the one in place before
            // paint.
            if (mStroke!=null)
                g2d.setStroke(Pen.normal_stoke);

            // Colour and font are left as set; only XOR, stroke and transform are put back.
            if (mRotation!=null) {
                g2d.setTransform(save_transform);
            }
        }
    }

    // -----------------------------------------------------------------
    // Utilities
    // -----------------------------------------------------------------

    public ImageOverlay copy() throws BaseException{
        // Deep copy through XML serialization with the provider field excluded from it.
        ImageOverlay ret = (ImageOverlay)SerializationXML.copyObject(this, new String[] {ImageOverlay.class.getName()+".mCalibrationProvider"});
        // The copy is given the same provider instance, so both share one calibration.
        ret.setCalibrationProvider(mCalibrationProvider);
        return ret;
    }

    // =================================================================
    // Graphic elements
    // =================================================================

    // -----------------------------------------------------------------
    // Image
    // -----------------------------------------------------------------

    public static class Image extends ImageOverlay.Rectangle {

        /**
         * Source image, drawn at its own pixel size.
         */
        final BufferedImage mImage;
        
        /**
         * Size comes from the image's dimensions, so hit testing covers the image area.
         */
        public Image(final Point p, final BufferedImage image, final Pen pen) {
            super(p, new Dimension(image.getWidth(),image.getHeight()), pen);
            mImage = image;
        }

        protected void draw(Graphics2D g2d) {
            Point p = getPosition();
            Dimension size = getSize();
            // Drawn with no image filter; its top-left corner sits at the overlay's position.
            g2d.drawImage(mImage, null, p.x, p.y);
        }
    }
    
    // -----------------------------------------------------------------
    // Line
    // -----------------------------------------------------------------

    public static class Line extends ImageOverlay {

        /**
         * Both ends start at (-1,-1), giving a zero size until update moves them.
         */
        public Line(final Pen pen){
            this(UNDEFINED_POINT, UNDEFINED_POINT, pen);
        }

        /**
         * Geometry is set before the pen so the pen settings are applied to a placed line.
         */
        public Line(final Point p1, final Point p2, final Pen pen) {
            update(p1,p2);
            setPen(pen);
        }

        protected void draw(Graphics2D g2d) {
            Point p1 = getPosition();
            Point p2 = getLimit();
            g2d.drawLine(p1.x,p1.y,p2.x,p2.y);
        }

        /**
         * The start becomes the position and the end is stored as the difference; from (0,0) to
         * (30,40) the size is 30 by 40 and the length 50.
         */
        public void update(final Point p1, final Point p2){
            setPosition(p1);
            setSize(new Dimension(p2.x-p1.x, p2.y-p1.y));
        }

        /**
         * Moves only the end point and keeps the current start.
         */
        public void update(final Point p2){
            Point p = getPosition();
            update(p, p2);  
        }

        /**
         * A line has no inside, so solid lines are hit the same way as hollow ones.
         */
        @Override
        protected boolean isInside(int x, int y) {
            return isOnContour(x, y);
        }


        /**
         * Measures the point's distance to the line through Geometry.getPointToLineDistance.
         */
        @Override
        protected boolean isOnContour(int x, int y) {
            Point p1 = getPosition();
            Point p2 = getLimit();

            // A hit needs a distance under 5 pixels.
            double distance = Geometry.getPointToLineDistance(p1.x, p1.y, p2.x, p2.y, x, y);
            return distance < 5;
        }

    }

    // -----------------------------------------------------------------
    // Polyline
    // -----------------------------------------------------------------

    public static class Polyline extends ImageOverlay {

        /**
         * Pixel x coordinates; the array passed to update is held, not copied, so changes through
         * index updates or moves show in the caller's array.
         */
        int[] x;
        int[] y;
        /**
         * Reference coordinates, filled only while calibration is on with a provider set;
         * calibrate rebuilds x and y from them.
         */
        double[] rx = null;
        double[] ry = null;

        /**
         * Starts with no points, giving position and size (0,0).
         */
        public Polyline(final Pen pen){
            this(null, null, pen);
        }

        /**
         * Points are stored before the pen is applied; at this stage calibration is off, so no
         * reference coordinates are built.
         */
        public Polyline(final int[] x, final int[] y, final Pen pen) {
            update(x, y);
            setPen(pen);
        }

        public Polyline(final Point[] points, final Pen pen) {
            update(points);
            setPen(pen);
        }

        /**
         * Refreshes pixel coordinates from the reference coordinates before drawing, so the
         * outline follows the current calibration.
         */
        protected void draw(Graphics2D g2d) {
            // Skips drawing when there are no points.
            calibrate();
            if (x!=null && y!=null)
                g2d.drawPolyline(x,y,x.length);
        }

        /**
         * Sets position and limit to the bounding box of all points, through the base setters;
         * Polyline's own setPosition would shift the points instead.
         */
        private void updatePositionAndSize() {
            // With no points the box collapses to (0,0) with zero size.
            if (getNumberPoints()==0) {
                super.setPosition(new Point(0,0));
                super.setLimit(new Point(0,0));
            } else {
                // Starting from the extreme int values makes any point lower the minimum and raise
                // the maximum.
                int min_x = Integer.MAX_VALUE;
                int max_x = Integer.MIN_VALUE;
                int min_y = Integer.MAX_VALUE;
                int max_y = Integer.MIN_VALUE;

                for (int x : this.x) {
                    if (x<min_x)
                        min_x = x;
                    if (x>max_x)
                        max_x = x;
                }

                for (int y : this.y) {
                    if (y<min_y)
                        min_y = y;
                    if (y>max_y)
                        max_y = y;
                }
                // For points (3,7) and (10,2) the position becomes (3,2), the limit (10,7) and the
                // size 7 by 5.
                super.setPosition(new Point(min_x,min_y));
                super.setLimit(new Point(max_x,max_y));
            }
        }

        /**
         * Counts points by the x array alone.
         */
        public int getNumberPoints() {
            if (x==null)
                return 0;
            else
                return x.length;
        }

        /**
         * Moves one point in place; an index out of range is ignored.
         */
        public void update(int index, int x, int y){
            // Also covers the empty polyline, where the count is 0.
            if (index<0 || index>=getNumberPoints())
                return;
            this.x[index] = x;
            this.y[index] = y;

            // When calibrated, the reference coordinate of the moved point must follow it.
            CalibrationProvider cp = getCalibrationProvider();
            if (isCalibrated() && cp!=null) {
                // With no reference arrays yet, all of them are built through the array update,
                // which also refreshes the bounds.
                if (rx==null || ry==null) {
                    update(this.x, this.y);
                    return;
                }
                // Converts only the moved point, leaving the other reference values as they were.
                PointDouble reference_pos = cp.convertPositionToReferencePosition(new Point(this.x[index], this.y[index]));
                rx[index] = reference_pos.getX(); 
                ry[index] = reference_pos.getY();
            }

            updatePositionAndSize();
        }

        public void update(int index, Point point){
            update(index,point.x,point.y);
        }

        /**
         * Replaces all points; x and y must have the same length, since both are indexed over
         * x.length when calibrated.
         */
        public void update(final int[] x, final int[] y){
            // Null arrays are accepted when calibration is off and give an empty polyline.
            this.x = x;
            this.y = y;
            CalibrationProvider cp = getCalibrationProvider();
            // Reference arrays are rebuilt only while calibrated; otherwise any earlier ones are
            // kept.
            if (isCalibrated() && cp!=null) {
                rx = new double[x.length];
                ry = new double[y.length];
                for(int i=0; i<x.length;i++) {
                    PointDouble reference_pos = cp.convertPositionToReferencePosition(new Point(x[i], y[i]));
                    rx[i] = reference_pos.getX(); 
                    ry[i] = reference_pos.getY();
                }
            }
            // Bounds follow every replacement of the points.
            updatePositionAndSize();
        }

        /**
         * Null is treated as an empty list of points.
         */
        public void update(Point[] points){
            if (points==null)
                points = new Point[0];
            int[] x = new int[points.length];
            int[] y = new int[points.length];

            for(int i=0; i<points.length;i++) {
                x[i] = points[i].x;
                y[i] = points[i].y; 
            }
            // New arrays are built here, so the Points passed in are not kept.
            update(x,y);
        }

        /**
         * Both getters recalibrate first and then return the internal arrays themselves.
         */
        public int[] getX() {calibrate(); return x;}
        public int[] getY() {calibrate(); return y;}

        /**
         * Adds one point at the end by building arrays one longer, so each call copies all
         * existing points.
         */
        public void append(int x, int y) {
            if (this.x==null)
                this.x = new int[0];
            if (this.y==null)
                this.y = new int[0];

            // An empty polyline gets first arrays of length 1.
            int[] ax = new int[this.x.length+1];
            int[] ay = new int[this.y.length+1];
            System.arraycopy(this.x, 0, ax, 0, this.x.length);
            ax[this.x.length] = x;
            System.arraycopy(this.y, 0, ay, 0, this.y.length);
            ay[this.y.length] = y;

            // The array update rebuilds reference coordinates and bounds for the new point.
            update(ax, ay); 
        }

        public void append(Point point) {
            append(point.x, point.y);
        }

        /**
         * Removes the point at the index from both arrays and then refreshes reference coordinates
         * and bounds through the array update.
         */
        public void remove(int index) {
            if (x==null || y==null) {

            } else
                if (index<0) {

                } else
                    if (index>=x.length) {

                    }
            // The arrays are replaced with what DataTools.removeArrayElement returns.
            x = (int[])DataTools.removeArrayElement(x, index);
            y = (int[])DataTools.removeArrayElement(y, index);
            // Recomputes the reference arrays when calibrated, so their length matches the new
            // point count.
            update(x, y);
        }

        /**
         * Writes pixel coordinates converted from the reference arrays back into x and y in place,
         * then refreshes the bounds.
         */
        protected void calibrate() {
            CalibrationProvider cp = getCalibrationProvider();
            // Runs only with points, calibration on, a provider set and reference arrays present;
            // otherwise the pixel arrays are used as they are.
            if (x!=null && isCalibrated() && cp!=null && rx!=null && ry!=null) {
                int[] ret = new int[x.length];
                for(int i=0; i<x.length;i++) {
                    Point pos = cp.convertReferencePositionToPosition(new PointDouble(rx[i],ry[i]));
                    x[i] = pos.x;
                    y[i] = pos.y;
                }
                // The converted points can move the bounding box, so it is recomputed.
                updatePositionAndSize();
            }
        }


        /**
         * A polyline has no inside, so solid polylines are hit the same way as hollow ones.
         */
        @Override
        protected boolean isInside(int x, int y) {
            return isOnContour(x, y);
        }

        /**
         * A hit is any point under 5 pixels from one of the segments joining consecutive points.
         */
        @Override
        protected boolean isOnContour(int x, int y) {
            // Polylines with fewer than two points have no segment, so nothing hits them.
            for(int i=0; i<getNumberPoints()-1; i++) { 
                Point p1 = new Point(this.x[i],this.y[i]);
                Point p2 = new Point(this.x[i+1],this.y[i+1]);
                double distance = Geometry.getPointToLineDistance(p1.x, p1.y, p2.x, p2.y, x, y);
                if (distance < 5)
                    return true;
            }
            return false;
        }

        /**
         * Moves the whole polyline so that its bounding box starts at the given point, instead of
         * only storing a position.
         */
        @Override
        public void setPosition(final Point value) {
            // An empty polyline has nothing to move, so the call does nothing.
            if (getNumberPoints()>0) {
                // Brings the box up to date first, so the offset is measured from the current
                // top-left corner.
                updatePositionAndSize();

                Point cur = getPosition();
                if (cur!=null) {
                    // With the box at (3,2) and a target of (13,12), every point is moved by
                    // (10,10).
                    int offsetx = value.x - cur.x;
                    int offsety = value.y - cur.y;
                    for (int i=0; i < getNumberPoints(); i++) {
                        x[i] += offsetx;
                        y[i] += offsety;
                    }
                    // Rebuilds reference coordinates and bounds from the moved points.
                    update(x, y);
                }
            }
        }

    }

    // -----------------------------------------------------------------
    // Crosshairs
    // -----------------------------------------------------------------

    public static class Crosshairs extends ImageOverlay.Dot {

        /**
         * Default crosshairs are centered at (-1,-1) and span the whole clip area.
         */
        public Crosshairs(final Pen pen){
            this(UNDEFINED_POINT, pen);
        }

        public Crosshairs(final Point p, final Pen pen){
            // A size of -1 selects the form that spans the clip.
            this(p, pen, new Dimension(-1, -1)); 
        }

        /**
         * The size is set after the Dot constructor has placed the center.
         */
        public Crosshairs(final Point p, final Pen pen, final Dimension size){
            super(p, pen);
            setSize(size);
        }

        protected void draw(Graphics2D g2d) {
            Point p = getPosition();
            Dimension size = getSize();
            // A negative width draws lines across the full clip area, which getClipBounds gives as
            // 2000 by 1000 at the origin when no clip is set.
            if (size.width<0) {
                // Lines run through the center from edge to edge of the clip bounds.
                java.awt.Rectangle rect = g2d.getClipBounds(new java.awt.Rectangle(0, 0, 2000, 1000));
                g2d.drawLine(p.x, rect.y, p.x, rect.y+rect.height);
                g2d.drawLine(rect.x, p.y, rect.x+rect.width, p.y);
            } else {
                // Otherwise the arms are centered on the point; a width of 10 runs from p.x-5 to
                // p.x+5.
                g2d.drawLine(p.x-size.width/2, p.y, p.x+size.width/2, p.y);
                g2d.drawLine(p.x, p.y-size.height/2, p.x, p.y+size.height/2);
            }
        }

    }

    
    // -----------------------------------------------------------------
    // Point
    // -----------------------------------------------------------------

    public static class Dot extends ImageOverlay {

        /**
         * An undefined dot sits at (-1,-1).
         */
        public Dot(final Pen pen){
            this(UNDEFINED_POINT, pen);
        }

        public Dot(final Point p, final Pen pen) {
            update(p);
            setPen(pen);
        }

        /**
         * Only the position is drawn; the size plays no part.
         */
        protected void draw(Graphics2D g2d) {
            Point p = getPosition();
            // A 1 by 1 outline fills a 2 by 2 pixel block, as drawRect covers one more pixel than
            // its width and height.
            g2d.drawRect(p.x,p.y,1,1);
        }

        public void update(final Point p){
            setPosition(p);
        }
    }

    // -----------------------------------------------------------------
    // Text
    // -----------------------------------------------------------------

    public static class Text extends ImageOverlay {

        /**
         * Fill colour behind each line of text; null draws no background.
         */
        private Color mBackgroundColor = null;

        /**
         * Places the text at (-1,-1) until a position is set.
         */
        public Text(String str, Font f, final Pen pen){
            this(str, f, UNDEFINED_POINT, pen);         
        }

        public Text(String str, Font f, final Point p, final Pen pen){
            setText(str);
            setFont(f);
            setPosition(p);
            setPen(pen);
        }

        public void setBackground(final Color color) {
            mBackgroundColor = color; 
        }

        /**
         * Draws each line of the text with its baseline at p.y for the first line and each later
         * line one font size plus 2 pixels lower; the font must be set, since its size is read.
         */
        protected void draw(Graphics2D g2d) {
            Point p = getPosition();
            // Text is split into lines at newline characters.
            String[] tokens = getText().split("\n");
            for (int i=0; i<tokens.length; i++) {
                // Spaces at both ends of each line are removed before drawing.
                String str = tokens[i].trim();  
                if (mBackgroundColor!=null) {
                    // Background size comes from GUITools.getTextSize for the trimmed line in this
                    // Graphics.
                    Dimension text_size = GUITools.getTextSize(str, g2d);
                    g2d.setColor(mBackgroundColor);
                    // With font size 12, line 0 fills from p.y-11 and line 1 from p.y+3.
                    g2d.fillRect(p.x, p.y-(getFont().getSize()-1)+(getFont().getSize()+2)*i, text_size.width, text_size.height+2);
                    // The overlay colour is restored so the text is not drawn in the background
                    // colour.
                    g2d.setColor(getColor());
                }
                // With font size 12, lines are drawn at p.y, p.y+14, p.y+28.
                g2d.drawString(str, p.x, p.y+(getFont().getSize()+2)*i);
            }
        }

        /**
         * Replaces the whole text, including all its lines.
         */
        public void update(final String str){
            setText(str);
        }

        public void update(final Point p){
            setPosition(p);
        }        

    }


    // -----------------------------------------------------------------
    // Rectangle
    // -----------------------------------------------------------------

    public static class Rectangle extends ImageOverlay {

        /**
         * Starts with position (-1,-1) and zero size.
         */
        public Rectangle(final Pen pen){
            this(UNDEFINED_POINT, UNDEFINED_POINT, pen);
        }

        /**
         * Places the rectangle by its top-left corner and size.
         */
        public Rectangle(final Point p, final Dimension d, final Pen pen) {
            update(p, d);
            setPen(pen);
        }

        /**
         * Places the rectangle by two corners, the second setting the size.
         */
        public Rectangle(final Point p1, final Point p2, final Pen pen) {
            update(p1,p2);
            setPen(pen);
        }

        /**
         * Draws through an ROI built from position and far corner, with its xmin, ymin, width and
         * height.
         */
        protected void draw(Graphics2D g2d) {
            Point p = getPosition();
            Dimension size = getSize();
            ROI r = new ROI(p.x,p.y,p.x+size.width,p.y+size.height);
            g2d.drawRect(r.xmin, r.ymin, r.getWidth(),r.getHeight());
        }

        /**
         * The first point becomes the position; the size is the difference, so a second point left
         * of or above the first gives a negative size.
         */
        public void update(final Point p1, final Point p2){
            setPosition(p1);
            setSize(new Dimension(p2.x-p1.x, p2.y-p1.y));
        }

        public void update(final Point p, final Dimension d){
            setPosition(p);
            setSize(d);
        }

        /**
         * Moves the far corner only and keeps the current position.
         */
        public void update(final Point p2){
            Point p = getPosition();
            update(p,p2);
        }
    }

    // -----------------------------------------------------------------
    // Ellipse
    // -----------------------------------------------------------------

    public static class Ellipse extends ImageOverlay.Rectangle {

        /**
         * Starts with both corners at (-1,-1), giving zero size.
         */
        public Ellipse(final Pen pen){
            this(UNDEFINED_POINT, UNDEFINED_POINT, pen);
        }

        public Ellipse(final Point p, final Dimension d, final Pen pen) {
            super(p,d,pen);
        }

        public Ellipse(final Point p1, final Point p2, final Pen pen) {
            super(p1,p2,pen);
        }

        /**
         * Draws the ellipse fitted in the ROI of position and far corner.
         */
        protected void draw(Graphics2D g2d) {
            Point p = getPosition();
            Dimension size = getSize(); 
            ROI r = new ROI(p.x,p.y,p.x+size.width,p.y+size.height);
            g2d.drawOval(r.xmin, r.ymin, r.getWidth(),r.getHeight());
        }

        /**
         * Tests the ellipse equation about the center with half the width and height as radii; a
         * value up to 1 is inside.
         */
        @Override
        protected boolean isInside(int x, int y) {
            final Dimension size = getSize();
            final Point p = getCenter();
            // Radii use integer halving; for size 20 by 10, center (10,5) and point (20,5) the
            // value is 100/100 + 0 = 1.
            double ellipse = Math.pow(x-p.x,2)/Math.pow(size.width/2,2)+Math.pow(y-p.y,2)/Math.pow(size.height/2,2);
            return ellipse <= 1.0;

        }

        /**
         * Counts as contour where the ellipse value lies between 0.95 and 1.05, a band around the
         * outline that scales with the ellipse's size.
         */
        @Override
        protected boolean isOnContour(int x, int y) {
            final Dimension size = getSize();
            final Point p = getCenter();
            double ellipse = Math.pow(x-p.x,2)/Math.pow(size.width/2,2)+Math.pow(y-p.y,2)/Math.pow(size.height/2,2);
            // The point (20,5) from the example above gives 1 and so is on the contour.
            return ellipse > 0.95 && ellipse < 1.05;  
        }

    }

    // -----------------------------------------------------------------
    // Arrow
    // -----------------------------------------------------------------

    public static class Arrow extends ImageOverlay.Line {

        /**
         * Starts as an undefined line at (-1,-1).
         */
        public Arrow(final Pen pen){
            super(pen);
        }

        public Arrow(final Point p1, final Point p2, final Pen pen) {
            super(p1,p2,pen);
        }

        /**
         * When true, draw adds a second head at the start point.
         */
        private boolean mBidirectional = false;
        public void setBidirectional(final boolean value) {
            mBidirectional = value;
        }
        public boolean isBidirectional() {
            return mBidirectional;
        }

        private int mArrowSize = 5;
        public void setArrowSize(final int value) {
            mArrowSize = value;
        }
        public int getArrowSize () {
            return mArrowSize;
        }

        /**
         * Draws the shaft from position to far corner and a head made of two short lines ending at
         * the far corner.
         */
        protected void draw(Graphics2D g2d) {
            Point p = getPosition();
            Dimension size = getSize(); 
            Point p2 = getLimit();
            // Fraction of the length equal to 4 pixels; for a length of 100 it is 0.04.
            double frac = 4.0/getLenght();
            Math.atan2(size.height, size.width);

            g2d.drawLine(p.x,p.y,p.x+size.width,p.y+size.height);
            // Each wing starts 4 pixels back along the shaft and 4 pixels to the side; for size
            // (100,0) this one starts at (p.x+96, p.y-4).
            g2d.drawLine(p.x+(int)((1-frac)*size.width+frac*size.height),p.y+(int)((1-frac)*size.height-frac*size.width), p.x+size.width,p.y+size.height);
            g2d.drawLine(p.x+(int)((1-frac)*size.width-frac*size.height),p.y+(int)((1-frac)*size.height+frac*size.width), p.x+size.width,p.y+size.height);

            // The second head mirrors the first, measured back from the far corner toward the
            // start.
            if (isBidirectional()) {
                // For size (100,0) these wings start at (p.x+4, p.y+4) and (p.x+4, p.y-4) and end
                // at the position.
                g2d.drawLine(p2.x-(int)((1-frac)*size.width+frac*size.height),p2.y-(int)((1-frac)*size.height-frac*size.width), p2.x-size.width, p2.y-size.height);
                g2d.drawLine(p2.x-(int)((1-frac)*size.width-frac*size.height),p2.y-(int)((1-frac)*size.height+frac*size.width), p2.x-size.width, p2.y-size.height);
            }
        }

    }

}
