/*
 * Stand-in for the ATK chart component (ATK widgets are not served): draws its data views as
 * lines, bars or markers against an X axis and two Y axes, with time or value annotation, a
 * header, labels, zoom by dragging a rectangle, and the chart popup menu.
 */
package fr.esrf.tangoatk.widget.util.chart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class JLChart extends JComponent {

    protected JPopupMenu chartMenu = new JPopupMenu();

    private final JLAxis xAxis = new JLAxis(), y1Axis = new JLAxis(), y2Axis = new JLAxis();
    private String header = null;
    private boolean headerVisible = true;
    private Font headerFont = new Font("Dialog", Font.BOLD, 14);
    private Font labelFont = new Font("Dialog", Font.PLAIN, 11);
    private boolean labelVisible = true;
    private int labelPlacement = 0;
    private Color chartBackground = Color.WHITE;
    private Dimension margin = new Dimension(5, 5);
    private double displayDuration = Double.POSITIVE_INFINITY;
    private double[] zoomX, zoomY1, zoomY2;
    private Rectangle plotArea = new Rectangle();
    private java.awt.Point dragStart, dragEnd;

    public JLChart() {
        setBackground(Color.WHITE);
        setOpaque(true);
        setFont(labelFont);
        // The popup menu starts with only this Exit zoom item, while ATK's JLChart menu also
        // offers entries such as chart properties, printing and saving data.
        JMenuItem exitZoom = new JMenuItem("Exit zoom");
        exitZoom.addActionListener(e -> exitZoom());
        chartMenu.add(exitZoom);
        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (e.isPopupTrigger()) chartMenu.show(JLChart.this, e.getX(), e.getY());
                else if (plotArea.contains(e.getPoint())) dragStart = e.getPoint();
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                if (dragStart != null) { dragEnd = e.getPoint(); repaint(); }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger()) chartMenu.show(JLChart.this, e.getX(), e.getY());
                else if (dragStart != null && dragEnd != null && Math.abs(dragEnd.x - dragStart.x) > 3 && Math.abs(dragEnd.y - dragStart.y) > 3) zoom(dragStart, dragEnd);
                dragStart = dragEnd = null;
                repaint();
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
    }

    public JLAxis getXAxis() { return xAxis; }
    public JLAxis getY1Axis() { return y1Axis; }
    public JLAxis getY2Axis() { return y2Axis; }
    public void setHeader(String s) { header = s; repaint(); }
    public void setHeaderVisible(boolean b) { headerVisible = b; repaint(); }
    public void setHeaderFont(Font f) { headerFont = f; }
    public void setLabelFont(Font f) { labelFont = f; }
    public void setLabelVisible(boolean b) { labelVisible = b; repaint(); }
    /** 0: bottom, else right */
    public void setLabelPlacement(int p) { labelPlacement = p; }
    public void setChartBackground(Color c) { if (c != null) chartBackground = c; }
    public void setMargin(Dimension d) { margin = d; }
    /**
     * The listener is ignored in this stub, unlike ATK's JLChart, which keeps it and calls it when
     * the user clicks on the chart.
     */
    public void setJLChartListener(IJLChartListener l) { }
    public void addSeparator() { chartMenu.addSeparator(); }
    public void addMenuItem(JMenuItem item) { chartMenu.add(item); }

    /** The x span kept by addData, in x units (ms for time). */
    public void setDisplayDuration(double duration) { displayDuration = duration; }

    /** Adds a point; points older than the display duration are dropped. */
    public void addData(JLDataView v, double x, double y) {
        v.add(x, y, displayDuration);
        repaint();
    }

    public boolean isZoomed() { return zoomX != null; }

    public void exitZoom() {
        zoomX = zoomY1 = zoomY2 = null;
        repaint();
    }

    private void zoom(java.awt.Point a, java.awt.Point b) {
        double[] rx = xRange(), r1 = y1Axis.getRange(y1Axis.getViews(), 1, zoomY1), r2 = y2Axis.getRange(y2Axis.getViews(), 1, zoomY2);
        zoomX = new double[]{toValue(Math.min(a.x, b.x), rx, true), toValue(Math.max(a.x, b.x), rx, true)};
        zoomY1 = new double[]{toValue(Math.max(a.y, b.y), r1, false), toValue(Math.min(a.y, b.y), r1, false)};
        zoomY2 = new double[]{toValue(Math.max(a.y, b.y), r2, false), toValue(Math.min(a.y, b.y), r2, false)};
    }

    private double toValue(int pixel, double[] range, boolean horizontal) {
        double f = horizontal ? (pixel - plotArea.x) / (double) plotArea.width : (plotArea.y + plotArea.height - pixel) / (double) plotArea.height;
        return range[0] + f * (range[1] - range[0]);
    }

    private JLDataView[] allViews() {
        ArrayList<JLDataView> ret = new ArrayList<JLDataView>();
        for (JLDataView v : y1Axis.getViews()) ret.add(v);
        for (JLDataView v : y2Axis.getViews()) ret.add(v);
        return ret.toArray(new JLDataView[0]);
    }

    private double[] xRange() {
        return xAxis.getRange(allViews(), 0, zoomX);
    }

    /**
     * Only time annotation or label format 2 gives clock text, and every other value falls back to
     * the automatic number text, although ATK's JLAxis also offers label formats such as
     * scientific and integer ones.
     */
    private String format(JLAxis axis, double value, double span) {
        if (axis.annotation == 1 || axis.labelFormat == 2) {
            return new SimpleDateFormat(span < 60000 ? "HH:mm:ss.S" : "HH:mm:ss").format(new Date((long) value));
        }
        if (Math.abs(value) >= 1e5 || (Math.abs(value) < 1e-3 && value != 0)) return String.format("%.2e", value);
        return span < 10 ? String.format("%.3f", value) : String.format("%.1f", value);
    }

    @Override
    protected void paintComponent(Graphics g0) {
        Graphics2D g = (Graphics2D) g0;
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setFont(labelFont);
        FontMetrics fm = g.getFontMetrics();
        int top = margin.height + 5, bottom = getHeight() - margin.height - 2 * fm.getHeight() - 5;
        if (headerVisible && header != null && header.length() > 0) {
            g.setFont(headerFont);
            g.setColor(Color.BLACK);
            g.drawString(header, (getWidth() - g.getFontMetrics().stringWidth(header)) / 2, top + g.getFontMetrics().getAscent());
            top += g.getFontMetrics().getHeight() + 5;
            g.setFont(labelFont);
        }
        JLDataView[] views = allViews();
        if (labelVisible && views.length > 0) bottom -= fm.getHeight() + 5;
        boolean y2 = y2Axis.getViewNumber() > 0;
        int left = margin.width + fm.stringWidth("-0000.00") + fm.getHeight() + 10;
        int right = getWidth() - margin.width - (y2 ? fm.stringWidth("-0000.00") + fm.getHeight() + 10 : 15);
        plotArea = new Rectangle(left, top, Math.max(right - left, 10), Math.max(bottom - top, 10));
        g.setColor(chartBackground);
        g.fill(plotArea);

        double[] rx = xRange();
        drawXAxis(g, fm, rx);
        drawYAxis(g, fm, y1Axis, y1Axis.getRange(y1Axis.getViews(), 1, zoomY1), plotArea.x, true);
        if (y2) drawYAxis(g, fm, y2Axis, y2Axis.getRange(y2Axis.getViews(), 1, zoomY2), plotArea.x + plotArea.width, false);

        java.awt.Shape clip = g.getClip();
        g.clip(plotArea);
        for (JLDataView v : y1Axis.getViews()) drawView(g, v, rx, y1Axis.getRange(y1Axis.getViews(), 1, zoomY1));
        for (JLDataView v : y2Axis.getViews()) drawView(g, v, rx, y2Axis.getRange(y2Axis.getViews(), 1, zoomY2));
        g.setClip(clip);
        g.setColor(Color.GRAY);
        g.draw(plotArea);

        if (labelVisible) {
            int x = plotArea.x, y = getHeight() - margin.height - fm.getDescent();
            for (JLDataView v : views) {
                g.setColor(v.color);
                g.fillRect(x, y - fm.getAscent() / 2 - 2, 12, 4);
                g.setColor(v.labelColor);
                String text = v.getName() + (v.unit.length() > 0 ? " (" + v.unit + ")" : "");
                g.drawString(text, x + 16, y);
                x += 30 + fm.stringWidth(text);
            }
        }
        if (dragStart != null && dragEnd != null) {
            g.setColor(Color.DARK_GRAY);
            g.drawRect(Math.min(dragStart.x, dragEnd.x), Math.min(dragStart.y, dragEnd.y), Math.abs(dragEnd.x - dragStart.x), Math.abs(dragEnd.y - dragStart.y));
        }
    }

    private int px(double x, double[] r) { return plotArea.x + (int) Math.round((x - r[0]) / (r[1] - r[0]) * plotArea.width); }
    private int py(double y, double[] r) { return plotArea.y + plotArea.height - (int) Math.round((y - r[0]) / (r[1] - r[0]) * plotArea.height); }

    private void drawXAxis(Graphics2D g, FontMetrics fm, double[] r) {
        int ticks = Math.max(2, plotArea.width / 100);
        for (int i = 0; i <= ticks; i++) {
            double v = r[0] + (r[1] - r[0]) * i / ticks;
            int x = px(v, r);
            if (xAxis.gridVisible) { g.setColor(Color.LIGHT_GRAY); g.drawLine(x, plotArea.y, x, plotArea.y + plotArea.height); }
            g.setColor(xAxis.axisColor);
            String s = format(xAxis, v, r[1] - r[0]);
            g.drawString(s, x - fm.stringWidth(s) / 2, plotArea.y + plotArea.height + fm.getHeight());
        }
        String title = xAxis.name != null ? xAxis.name : xAxis.axeName;
        if (title != null) g.drawString(title, plotArea.x + (plotArea.width - fm.stringWidth(title)) / 2, plotArea.y + plotArea.height + 2 * fm.getHeight() + 2);
    }

    private void drawYAxis(Graphics2D g, FontMetrics fm, JLAxis axis, double[] r, int x, boolean left) {
        int ticks = Math.max(2, plotArea.height / 50);
        for (int i = 0; i <= ticks; i++) {
            double v = r[0] + (r[1] - r[0]) * i / ticks;
            int y = py(v, r);
            if (axis.gridVisible) { g.setColor(Color.LIGHT_GRAY); g.drawLine(plotArea.x, y, plotArea.x + plotArea.width, y); }
            g.setColor(axis.axisColor);
            String s = format(axis, v, r[1] - r[0]);
            g.drawString(s, left ? x - fm.stringWidth(s) - 4 : x + 4, y + fm.getAscent() / 2);
        }
        String title = axis.name != null ? axis.name : axis.axeName;
        if (title != null && title.length() > 0) {
            Graphics2D g2 = (Graphics2D) g.create();
            int tx = left ? margin.width + fm.getAscent() : getWidth() - margin.width - fm.getDescent();
            g2.rotate(-Math.PI / 2, tx, plotArea.y + plotArea.height / 2);
            g2.drawString(title, tx - fm.stringWidth(title) / 2, plotArea.y + plotArea.height / 2);
            g2.dispose();
        }
    }

    private void drawView(Graphics2D g, JLDataView v, double[] rx, double[] ry) {
        double[][] points = v.getPoints();
        g.setStroke(new BasicStroke(v.lineWidth));
        int lastX = 0, lastY = 0;
        boolean connected = false;
        for (double[] p : points) {
            if (Double.isNaN(p[1]) || Double.isNaN(p[0])) { connected = false; continue; }
            int x = px(p[0], rx), y = py(p[1], ry);
            if (v.viewType == 1) {
                g.setColor(v.color);
                int base = py(Math.max(ry[0], Math.min(ry[1], 0)), ry);
                g.fillRect(x - v.barWidth / 2, Math.min(y, base), Math.max(v.barWidth, 1), Math.abs(base - y));
            } else if (v.lineWidth > 0) {
                g.setColor(v.color);
                if (connected) g.drawLine(lastX, lastY, x, y);
            }
            if (v.marker != 0 && v.markerSize > 0) {
                g.setColor(v.markerColor);
                g.fillOval(x - v.markerSize / 2, y - v.markerSize / 2, v.markerSize, v.markerSize);
            }
            lastX = x; lastY = y; connected = true;
        }
        g.setStroke(new BasicStroke(1));
    }
}
