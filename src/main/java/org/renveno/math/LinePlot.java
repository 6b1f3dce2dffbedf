/*
 * Swing panel that draws one or more series on a JLChart with a Y1 and a Y2 axis plus a shared X
 * axis. Each series is described by a LinePlotData whose name is its key. setData looks for a view
 * with that name on either Y axis and refills it, or creates a new one. Every simpler setData
 * overload wraps its arguments into a LinePlotData array and ends in that method. The static
 * showDialog helpers place a new panel in a 400 by 300 window, converting int arrays with
 * Convert.IntToDouble first.
 */
package org.renveno.math;

import fr.esrf.tangoatk.widget.util.chart.JLChart;
import fr.esrf.tangoatk.widget.util.chart.JLDataView;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JFrame;
import javax.swing.JPanel;

public class LinePlot extends JPanel
{
    /**
     * Created once in the constructor; every setter and every setData call works on this chart's
     * axes.
     */
    final JLChart mPlot;

    String mTitle = "";

    public LinePlot()
    {
        // initComponents already sets a BorderLayout, and the chart is then added to the panel's
        // default center region.
        initComponents();

        mPlot = new JLChart();
        setLayout(new BorderLayout());
        add(mPlot);

        mPlot.getXAxis().setAnnotation(2);
        // All three axes start auto-scaled, and each set...Scale method turns this off for its own
        // axis.
        mPlot.getY1Axis().setAutoScale(true);
        mPlot.getY2Axis().setAutoScale(true);
        mPlot.getXAxis().setAutoScale(true);
    }

    public LinePlot(double[] y)
    {
        this(null, y);
    }

    public LinePlot(double[] x, double[] y)
    {
        this();
        setData(new LinePlotData(x, y, ""));
    }

    public static class LinePlotData
    {
        public String name;
        public Color color = Color.BLUE;
        /**
         * A marker size or bar width above zero switches on markers or bar drawing in setData,
         * while zero keeps a plain line.
         */
        public int marker_size = 0;
        public int line_size = 1;
        public int bar_width = 0;
        /** 2 puts the graph on the Y2 axis, anything else on the Y1 axis */
        public int axis = 1;
        public double[] y;
        public double[] x;

        public LinePlotData(double[] y, String name)
        {
            this(null, y, name);
        }

        public LinePlotData(double[] x, double[] y, String name)
        {
            this(x, y, name, 1);
        }

        public LinePlotData(double[] x, double[] y, String name, int axis)
        {
            this(x, y, name, Color.BLUE, axis);
        }

        public LinePlotData(double[] x, double[] y, String name, Color color)
        {
            this(x, y, name, color, 1);
        }

        public LinePlotData(double[] x, double[] y, String name, Color color, int axis)
        {
            this.name = name;
            this.color = color;
            this.axis = axis;
            this.y = y;
            this.x = x;

            // With no x values the series is plotted against its indexes, so y = {5, 7, 9} gets x
            // = {0, 1, 2}. When x is also null, a null y throws NullPointerException here.
            if (this.x == null)
            {
                this.x = new double[this.y.length];
                for (int i=0; i<this.x.length; i++)
                {
                    this.x[i] = i;
                }
            }
        }
    }

    public void setData(double[] x, double[] y, String name)
    {
        setData(new LinePlotData(x, y, name));
    }

    /**
     * Plot the data on the Y1 axis, no name
     */
    public void setData(double[] x, double[] y)
    {
        setData(x, y, "");
    }

    /**
     * Plot on the Y1 axis, no name, x is the index
     */
    public void setData(double[] y)
    {
        setData(null, y);
    }

    public void setData(LinePlotData data)
    {
        setData(new LinePlotData[] {data});
    }

    /**
     * Use existing data view for graphs with the specified name
     */
    public void setData(LinePlotData[] data)
    {
        // Each entry is processed on its own. Views are never removed here, so series whose names
        // are not in this array stay on the chart from earlier calls.
        for (LinePlotData d : data)
        {
            // If no name, set blank
            if (d.name == null)
            {
                // The blank name is written into the caller's object, and all unnamed series then
                // share one view.
                d.name = "";
            }

            // Find out whether a plot with this name exists
            JLDataView view = null;
            // Y1 is searched before Y2, so if both axes hold a view with this name, the Y1 one is
            // reused.
            for (int i=0; i<mPlot.getY1Axis().getViewNumber(); i++)
            {
                if (d.name.equals(mPlot.getY1Axis().getDataView(i).getName()))
                {
                    view = mPlot.getY1Axis().getDataView(i);
                    break;
                }
            }

            if (view == null)
            {
                for (int i=0; i<mPlot.getY2Axis().getViewNumber(); i++)
                {
                    if (d.name.equals(mPlot.getY2Axis().getDataView(i).getName()))
                    {
                        view = mPlot.getY2Axis().getDataView(i);
                        break;
                    }
                }
            }

            // Set the data, name and color
            if (view == null)
            {
                view = new JLDataView();
            }

            // A reused view gets its data and the styling below replaced, while settings not set
            // here keep their earlier values.
            view.setData(d.x, d.y);
            view.setColor(d.color);
            view.setLineWidth(d.line_size);
            view.setName(d.name);
            view.setMarkerSize(d.marker_size);
            view.setMarkerColor(d.color);

            // Bar view when a bar width is set, line view otherwise
            if (d.bar_width > 0)
            {
                view.setViewType(1);
                view.setBarWidth(d.bar_width);
            }
            else
            {
                view.setViewType(0);
            }

            // Markers only when a marker size is set
            if (d.marker_size > 0)
            {
                view.setMarker(1);
            }
            else
            {
                view.setMarker(0);
            }

            // The view is added to the axis chosen by d.axis even when it was found on an axis
            // above.
            if (d.axis == 2)
            {
                mPlot.getY2Axis().addDataView(view);
            }
            else
            {
                mPlot.getY1Axis().addDataView(view);
            }
        }
        // One repaint follows after all series are updated.
        mPlot.repaint();
    }

    public void setTitle(String title)
    {
        // Sets the chart header text, not a window title.
        mPlot.setHeader(title);
    }

    public void setY1AxisAutoScale()
    {
         mPlot.getY1Axis().setAutoScale(true);
    }

    public void setY1AxisScale(double min, double max)
    {
         // Auto scaling is switched off first so the given minimum and maximum take effect, and
         // setY1AxisAutoScale turns it back on.
         mPlot.getY1Axis().setAutoScale(false);
         mPlot.getY1Axis().setMinimum(min);
         mPlot.getY1Axis().setMaximum(max);
    }

    public void setY1AxisName(String name)
    {
        mPlot.getY1Axis().setName(name);
    }

    public void setY1AxisGridVisible(boolean value)
    {
        mPlot.getY1Axis().setGridVisible(value);
        // The sub grid follows the main grid setting.
        mPlot.getY1Axis().setSubGridVisible(value);
    }

    public void setY2AxisAutoScale()
    {
         mPlot.getY2Axis().setAutoScale(true);
    }

    public void setY2AxisScale(double min, double max)
    {
         mPlot.getY2Axis().setAutoScale(false);
         mPlot.getY2Axis().setMinimum(min);
         mPlot.getY2Axis().setMaximum(max);
    }

    public void setY2AxisName(String name)
    {
        mPlot.getY2Axis().setName(name);
    }

    public void setY2AxisGridVisible(boolean value)
    {
        mPlot.getY2Axis().setGridVisible(value);
        mPlot.getY2Axis().setSubGridVisible(value);
    }

    public void setXAxisAutoScale()
    {
         mPlot.getXAxis().setAutoScale(true);
    }

    public void setXAxisScale(double min, double max)
    {
         mPlot.getXAxis().setAutoScale(false);
         mPlot.getXAxis().setMinimum(min);
         mPlot.getXAxis().setMaximum(max);
    }

    public void setXAxisName(String name)
    {
        mPlot.getXAxis().setName(name);
    }

    public void setXAxisGridVisible(boolean value)
    {
        mPlot.getXAxis().setGridVisible(value);
        mPlot.getXAxis().setSubGridVisible(value);
    }

    public static void main(String[] args)
    {
        // Demo entry point: plots five points against their indexes in a window titled Test.
        double[] a = {1, 2, 3, 4, 5};
        showDialog(a, "Test");
    }

    private void initComponents()
    {
        setLayout(new java.awt.BorderLayout());
    }

    public static void showDialog(int[] xInt, int[] yInt)
    {
        // The int overloads only convert their arrays to double and forward to the double
        // versions.
        double[] x = org.renveno.math.Convert.IntToDouble(xInt);
        double[] y = org.renveno.math.Convert.IntToDouble(yInt);

        showDialog(x, y, (String)null);
    }

    public static void showDialog(int[] yInt)
    {
        double[] y = org.renveno.math.Convert.IntToDouble(yInt);

        showDialog(y, (String)null);
    }

    public static void showDialog(int[] xInt, int[] yInt, String title)
    {
        double[] x = org.renveno.math.Convert.IntToDouble(xInt);
        double[] y = org.renveno.math.Convert.IntToDouble(yInt);

        showDialog(x, y, title);
    }

    public static void showDialog(int[] yInt, String title)
    {
        double[] y = org.renveno.math.Convert.IntToDouble(yInt);

        showDialog(y, title);
    }

    public static void showDialog(double[] x, double[] y )
    {
        showDialog(x, y, (String)null);
    }

    public static void showDialog(double[] y)
    {
        showDialog(y, (String)null);
    }

    public static void showDialog(double[] x, double[] y, String title)
    {
        // DISPOSE_ON_CLOSE releases this window when it is closed without calling System.exit.
        JFrame frm = new JFrame();
        frm.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frm.setSize(400, 300);
        LinePlot plot = new LinePlot();
        // The chart header stays empty, and the title is used both as the series name and as the
        // window title.
        plot.setTitle("");

        plot.setXAxisGridVisible(true);
        plot.setY1AxisGridVisible(true);

        plot.setData(x, y, title);

        //Display the window.
        frm.setContentPane(plot);
        frm.setTitle(title);
        frm.setVisible(true);
    }

    public static void showDialog(double[] y, String title)
    {
        showDialog(null, y, title);
    }

    public static void showDialog(LinePlotData[] graphs, String title)
    {
        JFrame frm = new JFrame();
        frm.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frm.setSize(400, 300);
        LinePlot plot = new LinePlot();
        plot.setTitle("");

        plot.setXAxisGridVisible(true);
        plot.setY1AxisGridVisible(true);

        // Each graph keeps its own name, colour and axis, and the title is used only for the
        // window.
        plot.setData(graphs);

        //Display the window.
        frm.setContentPane(plot);
        frm.setTitle(title);
        frm.setVisible(true);
    }
}
