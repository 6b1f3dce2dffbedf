/*
 * Part of a plain stand-in for the jzy3d 3D chart library (not served; a 3D renderer is not
 * rebuilt): MeshPlot's mesh is drawn as a flat colour map with its colour bar.
 */
package org.jzy3d.plot3d.rendering.legends.colorbars;

import org.jzy3d.chart.Chart;
import org.jzy3d.plot3d.primitives.AbstractDrawable;

/** The colour bar drawn beside the shape's colour map. */
public class ColorbarLegend {
    public final AbstractDrawable drawable;
    public boolean stretchToFill = false;

    public ColorbarLegend(AbstractDrawable drawable, Chart.AxeLayout layout) {
        this.drawable = drawable;
    }

    public void setStretchToFill(boolean b) { stretchToFill = b; }
}
