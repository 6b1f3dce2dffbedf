/*
 * Part of a plain stand-in for the jzy3d 3D chart library (not served; a 3D renderer is not
 * rebuilt): MeshPlot's mesh is drawn as a flat colour map with its colour bar.
 */
package org.jzy3d.colors;

import org.jzy3d.colors.colormaps.IColorMap;

/** Maps a value of [min, max] through a colour map; values outside (or NaN) get the outside colour. */
public class ColorMapper {
    public final IColorMap map;
    public final float min, max;
    public final Color outside;

    public ColorMapper(IColorMap map, float min, float max, Color outside) {
        this.map = map;
        this.min = min;
        this.max = max;
        this.outside = outside;
    }

    public Color getColor(double value) {
        if (Double.isNaN(value) || value < min || value > max) return outside;
        return map.getColor(max > min ? (value - min) / (max - min) : 0.5);
    }
}
