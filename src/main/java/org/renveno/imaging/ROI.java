/*
 * Axis-aligned region stored as min and max corner coordinates, normalized so each min does not
 * exceed its max whatever order the corners come in. The no-argument constructor yields an
 * undefined region spanning the whole int range, for which the size and center getters return -1
 * and getRect returns null. toString and fromString round-trip a defined region as four
 * comma-separated ints, and text that does not parse gives an undefined region. The limit methods
 * either clip a region to a container or shift it inside without resizing.
 */
package org.renveno.imaging;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

public class ROI {
    //rectangle begin location & end location (not same as width&height!!!)
    public int xmin;
    public int xmax;
    public int ymin;
    public int ymax;
    /**
     * False only for regions from the no-argument constructor or failed parsing, until
     * limitSizeToContainer adopts a defined container.
     */
    private boolean mDefined;
    
    public ROI() {
        xmin = Integer.MIN_VALUE;
        xmax = Integer.MAX_VALUE;
        ymin = Integer.MIN_VALUE;
        ymax = Integer.MAX_VALUE;
        mDefined = false;
    }
    
    public ROI(int x1, int y1, int x2, int y2) {
        // Corners are sorted per axis; e.g. (10,5,2,8) gives xmin 2, xmax 10, ymin 5, ymax 8.
        xmax = (x1 >= x2) ? x1 : x2;
        xmin = (x1 >= x2) ? x2 : x1;
        ymax = (y1 >= y2) ? y1 : y2;
        ymin = (y1 >= y2) ? y2 : y1;
        mDefined = true;
    }
    
    public ROI(Point p1, Point p2) {
        this(p1.x, p1.y, p2.x, p2.y);
    }
    
    public ROI(Rectangle r) {
        // Converts origin plus size to corners; x=3 and width 4 give xmax 7, so getWidth returns 4
        // again.
        this((int)r.getX(), (int)r.getY(), (int)r.getX() + (int)r.getWidth(), (int)r.getY() + (int)r.getHeight());
    }
    
    public int getWidth() {
        if (!mDefined)
            return -1;
        // Width is the plain difference with no +1, so xmin 2 and xmax 10 give 8.
        return xmax - xmin;
    }
    
    public int getHeight() {
        if (!mDefined)
            return -1;
        return ymax - ymin;
    }
    
    public int getVerticalCenter() {
        if (!mDefined)
            return -1;
        // Integer division rounds down; ymin 2 and ymax 7 give center 4.
        return ymin + getHeight() / 2;
    }
    
    public int getHorizontalCenter() {
        if (!mDefined)
            return -1;
        return xmin + getWidth() / 2;
    }
    
    public Rectangle getRect() {
        if (!mDefined)
            return null;
        return new Rectangle(xmin, ymin, xmax - xmin, ymax - ymin);
    }
    
    /**
     * Corner getters skip the mDefined check, so an undefined region yields Integer.MIN_VALUE and
     * MAX_VALUE corners.
     */
    public Point getUpperLeft() {
        return new Point(xmin, ymin);
    }
    
    public Point getLowerRight() {
        return new Point(xmax, ymax);
    }
    
    /**
     * An undefined region gives a Dimension of (-1,-1).
     */
    public Dimension getDimension() {
        return new Dimension(getWidth(), getHeight());
    }
    
    public boolean isDefined() {
        return mDefined;
    }
    
    /**
     * Zero extent on either axis counts as empty; an undefined region is not empty.
     */
    public boolean isEmpty() {
        return (xmin == xmax) || (ymin == ymax);
    }
    
    private static String delimiter = ",";
    
    @Override
    public String toString() {
        if (!isDefined())
            return "";
        return xmin + delimiter + ymin + delimiter + xmax + delimiter + ymax;
    }
    
    public static ROI fromString(String str) {
            try {
            // The comma is used as a regex; any token count other than four, or a number that
            // fails to parse, returns an undefined region.
            String[] tokens = str.split(delimiter);
            if (tokens.length == 4)
                return new ROI(
                    Integer.parseInt(tokens[0]),
                    Integer.parseInt(tokens[1]),
                    Integer.parseInt(tokens[2]),
                    Integer.parseInt(tokens[3])
                );
            } catch (Exception ex) {
            }
            return new ROI();
    }
    
    /**
     * Containment is inclusive, so a region equal to roi is inside it.
     */
    public boolean isInside(ROI roi) {
        if (roi == null)
            return false;
        else
            return (xmin >= roi.xmin) && (ymin >= roi.ymin) && (xmax <= roi.xmax) && (ymax <= roi.ymax);
    }
    
    /**
     * Intersects with the container; since an undefined region spans the int range, clipping it to
     * a defined (0,0,100,50) yields exactly that region and marks it defined.
     */
    public void limitSizeToContainer(ROI container) {
        xmin = Math.max(container.xmin, xmin);
        xmax = Math.min(container.xmax, xmax);
        ymin = Math.max(container.ymin, ymin);
        ymax = Math.min(container.ymax, ymax);
        mDefined = mDefined || container.mDefined;
    }
    
    /**
     * Shifts without resizing; e.g. container 0..100 and region 90..120 become 70..100. The right
     * and bottom edges are handled first, so a region larger than the container ends aligned to
     * its left and top.
     */
    public void limitPositionToContainer(ROI container) {
        if (xmax > container.xmax) {
            xmin -= xmax - container.xmax;
            xmax = container.xmax;
        }
        if (ymax > container.ymax) {
            ymin -= ymax - container.ymax;
            ymax = container.ymax;
        }
        if (xmin < container.xmin) {
            xmax += container.xmin - xmin;
            xmin = container.xmin;
        }
        if (ymin < container.ymin) {
            ymax += container.ymin - ymin;
            ymin = container.ymin;
        }
    }
    
    /**
     * Overloads rather than overrides Object.equals, so hash collections use identity; the
     * comparison ignores mDefined.
     */
    public boolean equals(ROI roi) {
        if (roi == null)
            return false;
        else
            return (xmin == roi.xmin) && (ymin == roi.ymin) && (xmax == roi.xmax) && (ymax == roi.ymax);       
    }
    
}
