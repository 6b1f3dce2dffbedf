/*
 * Stand-in for the ATK chart axis (ATK widgets are not served): range, grid, annotation and the
 * data views drawn against it.
 */
package fr.esrf.tangoatk.widget.util.chart;

import java.awt.Color;
import java.util.ArrayList;

public class JLAxis {

    String name = null;
    String axeName = "";
    boolean autoScale = true;
    double min = 0, max = 100;
    boolean gridVisible = false, subGridVisible = false;
    int labelFormat = 0;
    int annotation = 2;
    Color axisColor = Color.BLACK;
    final ArrayList<JLDataView> views = new ArrayList<JLDataView>();

    public void setName(String name) { this.name = name; }
    public void setAxeName(String name) { axeName = name; }
    public void setAutoScale(boolean b) { autoScale = b; }
    public void setMinimum(double d) { min = d; }
    public void setMaximum(double d) { max = d; }
    public void setGridVisible(boolean b) { gridVisible = b; }
    public void setSubGridVisible(boolean b) { subGridVisible = b; }
    /** 0: automatic, 2: time */
    public void setLabelFormat(int format) { labelFormat = format; }
    /** 1: time, 2: value */
    public void setAnnotation(int annotation) { this.annotation = annotation; }
    public void setAxisColor(Color c) { axisColor = c; }

    public synchronized void addDataView(JLDataView v) { if (!views.contains(v)) views.add(v); }
    public synchronized void removeDataView(JLDataView v) { views.remove(v); }
    public synchronized int getViewNumber() { return views.size(); }
    public synchronized JLDataView getDataView(int i) { return views.get(i); }

    synchronized JLDataView[] getViews() { return views.toArray(new JLDataView[0]); }

    /**
     * The range drawn: the fixed one, or that of the data (x: 0, y: 1) with some room.
     */
    double[] getRange(JLDataView[] data, int coordinate, double[] zoom) {
        if (zoom != null) return zoom;
        // The range here is always linear, while ATK's JLAxis can also be set to a logarithmic
        // scale.
        if (!autoScale) return new double[]{min, max};
        double lo = Double.POSITIVE_INFINITY, hi = Double.NEGATIVE_INFINITY;
        for (JLDataView v : data) {
            for (double[] p : v.getPoints()) {
                if (Double.isNaN(p[coordinate]) || Double.isInfinite(p[coordinate])) continue;
                lo = Math.min(lo, p[coordinate]);
                hi = Math.max(hi, p[coordinate]);
            }
        }
        if (lo > hi) return new double[]{0, 1};
        if (lo == hi) return new double[]{lo - 1, hi + 1};
        if (coordinate == 1) {
            double room = (hi - lo) * 0.05;
            return new double[]{lo - room, hi + room};
        }
        return new double[]{lo, hi};
    }
}
