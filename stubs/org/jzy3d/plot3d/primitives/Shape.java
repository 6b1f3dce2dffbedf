/*
 * Part of a plain stand-in for the jzy3d 3D chart library (not served; a 3D renderer is not
 * rebuilt): MeshPlot's mesh is drawn as a flat colour map with its colour bar.
 */
package org.jzy3d.plot3d.primitives;

import java.util.ArrayList;
import java.util.List;

import org.jzy3d.colors.Color;
import org.jzy3d.colors.ColorMapper;
import org.jzy3d.plot3d.rendering.legends.colorbars.ColorbarLegend;

public class Shape extends AbstractDrawable {
    private final ArrayList<AbstractDrawable> drawables = new ArrayList<AbstractDrawable>();
    public ColorMapper colorMapper;
    public boolean faceDisplayed = true, wireframeDisplayed = false;
    public Color wireframeColor = Color.BLACK;
    public ColorbarLegend legend;

    public void add(AbstractDrawable d) { drawables.add(d); }
    public List<AbstractDrawable> getDrawables() { return drawables; }
    public void setColorMapper(ColorMapper mapper) { colorMapper = mapper; }
    public void setFaceDisplayed(boolean b) { faceDisplayed = b; }
    public void setWireframeDisplayed(boolean b) { wireframeDisplayed = b; }
    public void setWireframeColor(Color c) { wireframeColor = c; }
    public void setLegend(ColorbarLegend l) { legend = l; }

    /** The z extent of the finite corners. */
    public Bounds getBounds() {
        Bounds b = new Bounds();
        for (AbstractDrawable d : drawables) {
            if (!(d instanceof Polygon)) continue;
            Polygon p = (Polygon) d;
            for (int i = 0; i < p.size(); i++) {
                float z = p.get(i).xyz.z;
                if (Float.isNaN(z)) continue;
                b.zmin = Math.min(b.zmin, z);
                b.zmax = Math.max(b.zmax, z);
            }
        }
        return b;
    }

    public static class Bounds {
        float zmin = Float.POSITIVE_INFINITY, zmax = Float.NEGATIVE_INFINITY;

        public float getZmin() { return zmin; }
        public float getZmax() { return zmax; }
    }
}
