/*
 * Point2D backed by two double fields that getX, getY and setLocation read and write directly; the
 * no-argument form starts at the origin and the copy constructor copies coordinates.
 */
package org.renveno.math;

import java.awt.geom.Point2D;

public class PointDouble extends Point2D {
    double mX;
    double mY;
    
    public PointDouble(){
        this(0,0);
    }
    
    public PointDouble(PointDouble dd) {
        this(dd.getX(),dd.getY());        
    }
    
    public PointDouble(double x, double y) {
        setLocation(x,y);
    }
    
    @Override
    public double getX() {        
        return mX;
    }

    @Override
    public double getY() {
        return mY;
    }

    @Override
    public void setLocation(double x,double y) {
        mX=x;
        mY=y;
    }
}
