/*
 * Stand-in for the ATK chart data view (ATK widgets are not served): a named series of x/y points
 * with the drawing attributes the project sets.
 */
package fr.esrf.tangoatk.widget.util.chart;

import java.awt.Color;
import java.util.ArrayList;

public class JLDataView {

    String name = "";
    String unit = "";
    Color color = Color.RED;
    Color markerColor = Color.RED;
    Color labelColor = Color.BLACK;
    int marker = 0;
    int markerSize = 6;
    int style = 0;
    int lineWidth = 1;
    int viewType = 0;
    int barWidth = 10;
    final ArrayList<double[]> points = new ArrayList<double[]>();

    public void setName(String name) { this.name = name; }
    public String getName() { return name; }
    public void setUnit(String unit) { this.unit = unit; }
    public void setColor(Color c) { color = c; }
    public void setMarkerColor(Color c) { markerColor = c; }
    public void setLabelColor(Color c) { labelColor = c; }
    /** 0: none, else a dot */
    public void setMarker(int marker) { this.marker = marker; }
    public void setMarkerSize(int size) { markerSize = size; }
    /** 0: solid */
    public void setStyle(int style) { this.style = style; }
    public void setLineWidth(int width) { lineWidth = width; }
    /** 0: line, 1: bar */
    public void setViewType(int type) { viewType = type; }
    public void setBarWidth(int width) { barWidth = width; }

    public synchronized void setData(double[] x, double[] y) {
        points.clear();
        for (int i = 0; i < Math.min(x.length, y.length); i++) points.add(new double[]{x[i], y[i]});
    }

    public synchronized void reset() {
        points.clear();
    }

    synchronized void add(double x, double y, double duration) {
        points.add(new double[]{x, y});
        while (points.size() > 1 && points.get(0)[0] < x - duration) points.remove(0);
    }

    synchronized double[][] getPoints() {
        return points.toArray(new double[0][]);
    }
}
