/*
 * Stores a width and height as doubles for use wherever a Dimension2D is expected, and every
 * constructor sets them through setSize.
 */
package org.renveno.math;

import java.awt.geom.Dimension2D;

/**
 * Dimension with double width and height
 */
@SuppressWarnings("serial")
public class DimensionDouble extends Dimension2D
{
    double mWidth;
    double mHeight;

    public DimensionDouble()
    {
        this(0, 0);
    }

    /**
     * Copies the other instance's current width and height, so later changes to either object do
     * not affect the other.
     */
    public DimensionDouble(DimensionDouble dd)
    {
        this(dd.getWidth(), dd.getHeight());
    }

    public DimensionDouble(double width, double height)
    {
        setSize(width, height);
    }

    public double getWidth()
    {
        return mWidth;
    }

    public double getHeight()
    {
        return mHeight;
    }

    public void setSize(double width, double height)
    {
        mWidth = width;
        mHeight = height;
    }
}
