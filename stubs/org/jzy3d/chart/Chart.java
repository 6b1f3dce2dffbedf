/*
 * Part of a plain stand-in for the jzy3d 3D chart library (not served; a 3D renderer is not
 * rebuilt): MeshPlot's mesh is drawn as a flat colour map with its colour bar.
 */
package org.jzy3d.chart;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.ArrayList;

import javax.swing.JComponent;

import org.jzy3d.chart.controllers.mouse.ChartMouseController;
import org.jzy3d.colors.ColorMapper;
import org.jzy3d.plot3d.primitives.AbstractDrawable;
import org.jzy3d.plot3d.primitives.Polygon;
import org.jzy3d.plot3d.primitives.Shape;

public class Chart {

    public static class AxeLayout {
        String xLabel = "X", yLabel = "Y";

        public void setXAxeLabel(String label) { xLabel = label; }
        public void setYAxeLabel(String label) { yLabel = label; }
    }

    public class Axe {
        public AxeLayout getLayout() { return layout; }
    }

    public class View {
        public Axe getAxe() { return new Axe(); }
    }

    public class Scene {
        public Graph getGraph() { return graph; }
    }

    public class Graph {
        final ArrayList<AbstractDrawable> drawables = new ArrayList<AbstractDrawable>();

        public synchronized void add(AbstractDrawable d) { drawables.add(d); render(); }
        public synchronized void remove(AbstractDrawable d, boolean update) { drawables.remove(d); if (update) render(); }
        synchronized AbstractDrawable[] get() { return drawables.toArray(new AbstractDrawable[0]); }
    }

    private final AxeLayout layout = new AxeLayout();
    private final Graph graph = new Graph();
    private final JComponent canvas = new JComponent() {
        @Override
        protected void paintComponent(Graphics g) {
            paintChart((Graphics2D) g, getWidth(), getHeight());
        }
    };

    public Object getCanvas() { return canvas; }
    public AxeLayout getAxeLayout() { return layout; }
    public View getView() { return new View(); }
    public Scene getScene() { return new Scene(); }
    /**
     * The controller is dropped, so the flat map drawn here never turns or zooms with the mouse as
     * a jzy3d chart does once a mouse controller is added.
     */
    public void addController(ChartMouseController controller) { }
    public void render() { canvas.repaint(); }

    private void paintChart(Graphics2D g, int width, int height) {
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, width, height);
        for (AbstractDrawable d : graph.get()) {
            // Only Shape drawables are painted, each as a flat colour map of x and y; any other
            // drawable in the graph is skipped, where jzy3d renders every drawable in 3D.
            if (d instanceof Shape) paintShape(g, (Shape) d, width, height);
        }
    }

    private void paintShape(Graphics2D g, Shape shape, int width, int height) {
        double xmin = Double.POSITIVE_INFINITY, xmax = Double.NEGATIVE_INFINITY, ymin = xmin, ymax = xmax;
        for (AbstractDrawable d : shape.getDrawables()) {
            Polygon p = (Polygon) d;
            for (int i = 0; i < p.size(); i++) {
                xmin = Math.min(xmin, p.get(i).xyz.x); xmax = Math.max(xmax, p.get(i).xyz.x);
                ymin = Math.min(ymin, p.get(i).xyz.y); ymax = Math.max(ymax, p.get(i).xyz.y);
            }
        }
        if (xmin >= xmax || ymin >= ymax) return;
        java.awt.FontMetrics fm = g.getFontMetrics();
        int left = 60, top = 20, bar = shape.legend != null ? 90 : 0;
        int w = Math.max(width - left - 20 - bar, 10), h = Math.max(height - top - 50, 10);
        ColorMapper mapper = shape.colorMapper;
        for (AbstractDrawable d : shape.getDrawables()) {
            Polygon p = (Polygon) d;
            int[] xs = new int[p.size()], ys = new int[p.size()];
            for (int i = 0; i < p.size(); i++) {
                xs[i] = left + (int) Math.round((p.get(i).xyz.x - xmin) / (xmax - xmin) * w);
                ys[i] = top + h - (int) Math.round((p.get(i).xyz.y - ymin) / (ymax - ymin) * h);
            }
            if (shape.faceDisplayed && mapper != null) {
                g.setColor(mapper.getColor(p.getMeanZ()).toAWT());
                g.fillPolygon(xs, ys, xs.length);
            }
            if (shape.wireframeDisplayed) {
                g.setColor(shape.wireframeColor.toAWT());
                g.drawPolygon(xs, ys, xs.length);
            }
        }
        g.setColor(java.awt.Color.BLACK);
        g.drawRect(left, top, w, h);
        for (int i = 0; i <= 4; i++) {
            String sx = String.format("%.4g", xmin + (xmax - xmin) * i / 4);
            g.drawString(sx, left + w * i / 4 - fm.stringWidth(sx) / 2, top + h + fm.getHeight());
            String sy = String.format("%.4g", ymin + (ymax - ymin) * i / 4);
            g.drawString(sy, left - fm.stringWidth(sy) - 4, top + h - h * i / 4 + fm.getAscent() / 2);
        }
        g.drawString(layout.xLabel, left + (w - fm.stringWidth(layout.xLabel)) / 2, top + h + 2 * fm.getHeight() + 4);
        g.drawString(layout.yLabel, 4, top + h / 2);
        if (shape.legend != null && mapper != null) {
            int bx = left + w + 20, bh = shape.legend.stretchToFill ? h : Math.min(h, 200);
            for (int i = 0; i < bh; i++) {
                g.setColor(mapper.getColor(mapper.min + (mapper.max - mapper.min) * (bh - 1 - i) / Math.max(bh - 1, 1)).toAWT());
                g.drawLine(bx, top + i, bx + 20, top + i);
            }
            g.setColor(java.awt.Color.BLACK);
            g.drawRect(bx, top, 20, bh);
            for (int i = 0; i <= 4; i++) {
                g.drawString(String.format("%.4g", mapper.min + (mapper.max - mapper.min) * i / 4), bx + 25, top + bh - bh * i / 4 + fm.getAscent() / 2);
            }
        }
    }
}
