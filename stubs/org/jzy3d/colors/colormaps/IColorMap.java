/*
 * Part of a plain stand-in for the jzy3d 3D chart library (not served; a 3D renderer is not
 * rebuilt): MeshPlot's mesh is drawn as a flat colour map with its colour bar.
 */
package org.jzy3d.colors.colormaps;

import org.jzy3d.colors.Color;

public interface IColorMap {
    /** The colour of a value between 0 and 1. */
    Color getColor(double fraction);
}
