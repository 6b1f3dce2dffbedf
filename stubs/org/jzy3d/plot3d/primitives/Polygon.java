/*
 * Part of a plain stand-in for the jzy3d 3D chart library (not served; a 3D renderer is not
 * rebuilt): MeshPlot's mesh is drawn as a flat colour map with its colour bar.
 */
package org.jzy3d.plot3d.primitives;

import java.util.ArrayList;

public class Polygon extends AbstractDrawable {
    private final ArrayList<Point> points = new ArrayList<Point>();

    public void add(Point p) { points.add(p); }
    public int size() { return points.size(); }
    public Point get(int i) { return points.get(i); }

    /** The mean z of the corners (NaN if one is). */
    public double getMeanZ() {
        double sum = 0;
        for (Point p : points) sum += p.xyz.z;
        return sum / points.size();
    }
}
