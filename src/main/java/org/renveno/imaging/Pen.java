/*
 * Bundles a color, a width and an optional AWT stroke pattern with a mutable XOR drawing flag. The
 * color-only constructor leaves the stroke null, with width 1 and solid type. The typed
 * constructor builds a BasicStroke whose dash length is 2 for dotted or 5 for dashed. setXOR keeps
 * a mode color only while XOR is on.
 */
package org.renveno.imaging;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;

public class Pen {
    public enum StrokeType { solid, dotted, dashed };
    
    final Stroke mStroke;
    final float mWidth;
    final Color mColor;
    final StrokeType mType;
    
    /**
     * Null whenever XOR is off, because setXOR clears it in that case.
     */
    Color mXORMode = null;
    
    private boolean mXOR = false;
    
    protected static Stroke normal_stoke = new BasicStroke(1.0f);
    
    public Pen(Color color) {
        // getStroke returns null for pens built this way, so drawing code must handle a missing
        // stroke.
        mStroke = null;
        mWidth = 1.0f;
        mColor = color;
        mType = StrokeType.solid;
    }
    
    public Pen(StrokeType type, float width, Color color) {
        mType = type;
        mWidth = width;
        mColor = color;
        switch( mType ) {
            case solid:
                mStroke = new BasicStroke(mWidth);
                break;
            case dotted:
                // A single-element dash array makes the drawn and gap segments equal in length, 2
                // units here and 5 for dashed.
                mStroke = new BasicStroke(mWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL,
                        1.0f, new float[] { 2.0f }, 0.0f);
                break;
            case dashed:
                mStroke = new BasicStroke(mWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL,
                        1.0f, new float[] { 5.0f }, 0.0f);
                break;
            default:
                mStroke = null;
        }
    }

    public Stroke getStroke() {
        return mStroke;
    }

    public float getWidth() {
        return mWidth;
    }

    public Color getColor() {
        return mColor;
    }
    
    public void setXOR(boolean value) {
        // White is the default XOR color when none is given.
        setXOR(value, Color.WHITE);
    }
    
    public void setXOR(boolean value, Color mode) {
        mXOR = value;
        mXORMode = (value ? mode : null);
    }
    
    public Color getXORMode() {
        return mXORMode;
    }

    public boolean isXOR() {
        return mXOR;
    }
}
