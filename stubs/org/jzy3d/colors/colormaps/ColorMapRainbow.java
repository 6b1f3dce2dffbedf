/*
 * Part of a plain stand-in for the jzy3d 3D chart library (not served; a 3D renderer is not
 * rebuilt): MeshPlot's mesh is drawn as a flat colour map with its colour bar.
 */
package org.jzy3d.colors.colormaps;

import org.jzy3d.colors.Color;

/** Blue through cyan, green and yellow to red. */
public class ColorMapRainbow implements IColorMap {
    public Color getColor(double f) {
        java.awt.Color c = java.awt.Color.getHSBColor((float) (0.66 * (1 - f)), 1, 1);
        return new Color(c.getRed() / 255f, c.getGreen() / 255f, c.getBlue() / 255f, 1);
    }
}
