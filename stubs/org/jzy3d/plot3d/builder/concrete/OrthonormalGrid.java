/*
 * Part of a plain stand-in for the jzy3d 3D chart library (not served; a 3D renderer is not
 * rebuilt): MeshPlot's mesh is drawn as a flat colour map with its colour bar.
 */
package org.jzy3d.plot3d.builder.concrete;

import org.jzy3d.maths.Range;

/** A regular grid of xsteps by ysteps nodes over the two ranges. */
public class OrthonormalGrid {
    public final Range xrange, yrange;
    public final int xsteps, ysteps;

    public OrthonormalGrid(Range xrange, int xsteps, Range yrange, int ysteps) {
        this.xrange = xrange;
        this.xsteps = xsteps;
        this.yrange = yrange;
        this.ysteps = ysteps;
    }
}
