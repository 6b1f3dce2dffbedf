/*
 * Part of a plain stand-in for the jzy3d 3D chart library (not served; a 3D renderer is not
 * rebuilt): MeshPlot's mesh is drawn as a flat colour map with its colour bar.
 */
package org.jzy3d.colors;

public class Color {
    public static final Color BLACK = new Color(0, 0, 0, 1);

    public final float r, g, b, a;

    public Color(float r, float g, float b, float a) {
        this.r = r;
        this.g = g;
        this.b = b;
        this.a = a;
    }

    public java.awt.Color toAWT() {
        return new java.awt.Color(r, g, b, a);
    }
}
