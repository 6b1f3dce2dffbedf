/*
 * Part of a plain stand-in for the jzy3d 3D chart library (not served; a 3D renderer is not
 * rebuilt): MeshPlot's mesh is drawn as a flat colour map with its colour bar.
 */
package org.jzy3d.plot3d.builder;

import org.jzy3d.maths.Coord3d;
import org.jzy3d.plot3d.builder.concrete.OrthonormalGrid;
import org.jzy3d.plot3d.primitives.Point;
import org.jzy3d.plot3d.primitives.Polygon;
import org.jzy3d.plot3d.primitives.Shape;

public class Builder {
    /** One four-cornered polygon per grid cell, the corners' z given by the mapper. */
    public static Shape buildOrthonormal(OrthonormalGrid grid, Mapper mapper) {
        Shape shape = new Shape();
        double dx = grid.xsteps > 1 ? (grid.xrange.getMax() - grid.xrange.getMin()) / (grid.xsteps - 1) : 0;
        double dy = grid.ysteps > 1 ? (grid.yrange.getMax() - grid.yrange.getMin()) / (grid.ysteps - 1) : 0;
        for (int j = 0; j < grid.ysteps - 1; j++) {
            for (int i = 0; i < grid.xsteps - 1; i++) {
                Polygon p = new Polygon();
                double x0 = grid.xrange.getMin() + i * dx, y0 = grid.yrange.getMin() + j * dy;
                double[][] corners = {{x0, y0}, {x0 + dx, y0}, {x0 + dx, y0 + dy}, {x0, y0 + dy}};
                for (double[] c : corners) p.add(new Point(new Coord3d(c[0], c[1], mapper.f(c[0], c[1]))));
                shape.add(p);
            }
        }
        return shape;
    }
}
