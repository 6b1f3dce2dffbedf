/*
 * Draws a two-dimensional table of doubles as a colored 3D surface inside a Swing panel, using a
 * jzy3d chart with mouse control and a colorbar legend. Each setData call stores the table and
 * runs buildGraph, which replaces the chart and its canvas, fixes the x/y ranges and grid steps,
 * then calls updateGraph to build a surface whose heights come from OrthonormalRegularMapper
 * looking up table cells. Colormap, z range and axis labels are kept in fields and take effect
 * only at the next build; setRangeZ and setRangeZAuto start that build themselves once a chart
 * exists. Static showDialog and meshPlot helpers put a new plot in a frame or in a caller's panel.
 */
package org.renveno.math;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

import org.renveno.gui.GUITools;
import org.renveno.task.Invoker;
import org.jzy3d.chart.Chart;
import org.jzy3d.chart.controllers.mouse.ChartMouseController;
import org.jzy3d.colors.Color;
import org.jzy3d.colors.ColorMapper;
import org.jzy3d.colors.colormaps.ColorMapGrayscale;
import org.jzy3d.colors.colormaps.ColorMapRainbow;
import org.jzy3d.colors.colormaps.IColorMap;
import org.jzy3d.global.Settings;
import org.jzy3d.maths.Coord3d;
import org.jzy3d.maths.Range;
import org.jzy3d.plot3d.builder.Builder;
import org.jzy3d.plot3d.builder.Mapper;
import org.jzy3d.plot3d.builder.concrete.OrthonormalGrid;
import org.jzy3d.plot3d.primitives.AbstractDrawable;
import org.jzy3d.plot3d.primitives.Point;
import org.jzy3d.plot3d.primitives.Polygon;
import org.jzy3d.plot3d.primitives.Shape;
import org.jzy3d.plot3d.rendering.legends.colorbars.ColorbarLegend;

/**
 * A 3D mesh plot of a 2D data table, with a colorbar legend.
 */
public class MeshPlot extends JPanel {
    
    /**
     * Row-major table: the first index follows y (rows), the second follows x (columns); it is
     * held by reference, not copied.
     */
    private double          [][]    mTable              ;
    private Chart                   mChart              ;
    private Mapper                  mMapper             ;
    private Range                   mYrange             ;
    private Range                   mXrange             ;
    /**
     * Grid steps equal the table's row and column counts, so each grid node falls on one cell.
     */
    private int                     mYsteps             ;
    private int                     mXsteps             ;    
    private Shape                   mSurface            ;
    private String mLabelX          = "X"               ;
    private String mLabelY          = "Y"               ;    
    /**
     * Read only when a surface is built, so changing it does not redraw an existing chart.
     */
    private IColorMap               mColormap   =null   ;
    /**
     * Explicit {min, max} for the color scale; null means the surface's own z bounds are used.
     */
    private double                  []mRangeZ   =null   ;
    /**
     * True while the x/y ranges come from the table size rather than from setRange, so a later
     * setData derives them again for the new dimensions.
     */
    private boolean                 mRangeFromData=false;
    
    /**
     * Creates new form MeshPlot
     */
    public MeshPlot() {
        initComponents();        
        
        // No chart exists yet, so this only stores the default rainbow colormap for the first
        // build.
        setColormap(Colormap.TEMPERATURE);
        setVisible(true);                
        // The flag is set on the shared jzy3d Settings instance, not on this plot's chart.
        Settings.getInstance().setHardwareAccelerated(true);
    }
    
    public MeshPlot(double xmin, double xmax, double ymin, double ymax){
        this();
        // Ranges set here survive later setData calls because setRange clears mRangeFromData.
        setRange(xmin,xmax,ymin,ymax);
    }
    
    /**
     * Labels are copied onto the axes only inside buildGraph, so they must be set before setData
     * to appear.
     */
    public void setLabels(String x_axis, String y_axis) {
        mLabelX = x_axis;
        mLabelY = y_axis;        
    }
    
    public void setRange(double xmin, double xmax, double ymin, double ymax){
        mXrange = new Range(xmin,xmax);
        mYrange = new Range(ymin,ymax);
        mRangeFromData = false;
    }
    
    /**
     * Stored even without a chart; the first buildGraph then uses it for the color scale.
     */
    public void setRangeZ(double min, double max) {
        mRangeZ =new double[]{min,max};
        if (mChart!=null) {
            buildGraph();
        }
    }
    
    public void setRangeZAuto() {
        mRangeZ =null;
        if (mChart!=null) {
            buildGraph();
        }
    }
    
    public enum Colormap {
            GRAYSCALE,
            TEMPERATURE
    }
    
    public void setColormap(Colormap colormap) {
        switch (colormap) {
            case GRAYSCALE:
                mColormap = new ColorMapGrayscale();
                break;
            case TEMPERATURE:
                mColormap = new ColorMapRainbow();
                break;
        }
    }
    
    /**
     * Maps a grid coordinate back to the nearest table cell by dividing its offset from the range
     * minimum by the cell spacing and rounding. With main's data (40 rows over y 20..80, 100
     * columns over x 1000..5000) the row spacing is 60/39 ≈ 1.54, so y = 80 gives row 39, and the
     * column spacing is 4000/99 ≈ 40.4, so x = 1000 gives column 0.
     */
    class OrthonormalRegularMapper extends Mapper{
        @Override
        public double f(double x, double y) {
            return mTable[(int)(Math.round( (y-mYrange.getMin()) / ((mYrange.getMax()-mYrange.getMin()) / (mTable.length-1))))][(int)(Math.round( (x-mXrange.getMin()) / ((mXrange.getMax()-mXrange.getMin()) / (mTable[0].length-1))))];
        }
    };
 
    /**
     * Rebuilds everything from mTable, which must be non-null with at least one row: a new chart
     * and mapper, ranges and steps, the surface, then the canvas swap and mouse controller. The
     * chart is created before updateGraph because the legend reads that chart's axis layout.
     */
    public void buildGraph(){
        Component former=null;
        if (mChart!=null) {
            former = (Component) mChart.getCanvas();            
        }
        mChart = new Chart();
        
        mMapper = new OrthonormalRegularMapper();
               
        // Without an explicit range, rows span 0..rows-1 so grid y values equal row indices; the
        // flag is set here so the x check below and later rebuilds follow the data too.
        if (mYrange==null || mRangeFromData) {
            mYrange = new Range(0,mTable.length-1);
            mRangeFromData = true;
        }        
        mYsteps = mTable.length;
        
        if (mXrange==null || mRangeFromData) {
            mXrange = new Range(0,mTable[0].length-1);
        }        
        mXsteps = mTable[0].length;        
              
        updateGraph();
        // The previous chart's canvas is removed so the panel holds a single canvas.
        if (former!=null) {            
            remove(former);
        }
        // Added without a constraint, so BorderLayout places it in the center.
        add((Component) mChart.getCanvas());                
        revalidate();
        ChartMouseController mouse = new ChartMouseController();        
        mChart.addController(mouse);                
        mChart.getAxeLayout().setXAxeLabel(mLabelX);
        mChart.getAxeLayout().setYAxeLabel(mLabelY);
        setVisible(true);
    }    
    
    public void setData(int[][] XY) {
        double[][] data = Convert.IntToDouble(XY);
        setData(data);
    }
    
    public void setData(byte[][] XY) {
        double[][] data = Convert.ByteToDouble(XY);
        setData(data);
    }
    
    /**
     * Kept by reference, so updateData can redraw after cells of this same array are changed in
     * place.
     */
    public void setData(double[][] XY) {
        mTable = XY;
        buildGraph();        
    }
    
    public double[][] getData(){
        return mTable;
    }
    
    /**
     * Overwrites in place the z of every point of every Polygon in the shape with the mapper's
     * value at that point's x and y; other drawables are left untouched.
     */
    protected static void remap(Shape shape,Mapper mapper){
        java.util.List<AbstractDrawable> polygons = shape.getDrawables();
        for(AbstractDrawable d:polygons){
            if(d instanceof Polygon){
                Polygon p = (Polygon)d;
                for(int i=0;i<p.size();i++){
                    Point pt = p.get(i);
                    Coord3d c = pt.xyz;
                    c.z = (float)mapper.f(c.x, c.y);
                }
            } 
        }
    }
  
    /**
     * Builds a new surface on the current chart from the grid and mapper and swaps it into the
     * scene graph; buildGraph must have set mChart, mMapper, the ranges and the steps first.
     */
    private void updateGraph(){
        Shape former = mSurface;
        
        mSurface = (Shape)Builder.buildOrthonormal(new OrthonormalGrid(mXrange, mXsteps, mYrange, mYsteps), mMapper);
        // The color scale runs over mRangeZ when set, otherwise over the new surface's z bounds,
        // so an automatic scale follows each rebuild.
        mSurface.setColorMapper(new ColorMapper(mColormap, (float)(mRangeZ==null?mSurface.getBounds().getZmin():mRangeZ[0]), (float)(mRangeZ==null?mSurface.getBounds().getZmax():mRangeZ[1]), new Color(1, 1, 1, .5f)));
        mSurface.setFaceDisplayed(true);
        mSurface.setWireframeDisplayed(true);
        mSurface.setWireframeColor(Color.BLACK);

        ColorbarLegend cbar       = new ColorbarLegend(mSurface, mChart.getView().getAxe().getLayout());        
        cbar.setStretchToFill(true);
        mSurface.setLegend(cbar);
        

        // Removing the former surface keeps repeated updates on one chart from stacking surfaces.
        if (former!=null) {            
            ((Chart)mChart).getScene().getGraph().remove(former,false);
        }
        ((Chart)mChart).getScene().getGraph().add(mSurface);        
    }
    
    /**
     * This method enables the change of the data previously set using setData without changing the graph attributes. Make sure that the size of the
     * new array of double is equal to the size of the old one.
     */
    public void updateData() {

        // Chart, ranges and steps are not recomputed here; only the surface is rebuilt from the
        // current contents of mTable.
        Invoker.Invoke(new Runnable() {
            public void run() {
                updateGraph();
            }
        }, Invoker.Mode.sync_if_event_loop);

    }   
    
    
    private void initComponents() {
        setForeground(new java.awt.Color(240, 240, 240));
        addComponentListener(new java.awt.event.ComponentAdapter() {
            @Override
            public void componentResized(java.awt.event.ComponentEvent evt) {
                formComponentResized(evt);
            }
        });
        setLayout(new BorderLayout());
    }
       
    /**
     * Re-renders on resize so the canvas redraws at the new panel size; before the first setData
     * there is no chart to render.
     */
    private void formComponentResized(java.awt.event.ComponentEvent evt) {
        if (mChart!=null) {        
            mChart.render();
        }
    }
    
    /**
     * Cached dialog that getDialog reuses while it is showing.
     */
    JDialog mDialog = null;
    
    /**
     * Returns the cached dialog while it is on screen, ignoring the given parent and title;
     * otherwise builds a new 600×400 dialog and moves this panel into it, since a Swing component
     * can have only one parent.
     */
    public JDialog getDialog(Window parent, String title) {        
        if (mDialog==null || mDialog.isShowing()==false) {
            mDialog = new JDialog(parent);

            JPanel panel = new JPanel();
            panel.setLayout(new BorderLayout());

            panel.add(this,BorderLayout.CENTER);

            mDialog.getContentPane().setLayout(new BorderLayout());
            mDialog.getContentPane().add(panel, BorderLayout.CENTER);
            mDialog.setSize(600, 400);

            // With a null parent the dialog keeps its default position.
            if (parent != null) {
                GUITools.centerComponent(parent, mDialog);
            }        

            mDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            mDialog.setTitle(title);
        }
        return mDialog;
    }
    
    public void showDialog(Window parent, String title) {
        mDialog = getDialog(parent,title);
        mDialog.setVisible(true);
    }
    
    public static void showDialog(double[][] table){
        showDialog(table,(String)null);
    }
    
    public static void showDialog(int[][] table){
        double[][] dTable = Convert.IntToDouble(table);
        showDialog(dTable,(String)null);
    }
    
    public static void showDialog(byte[][] table){
        double[][] dTable = Convert.ByteToDouble(table);
        showDialog(dTable,(String)null);
    }
    
    public static void showDialog(int[][] table, String title){
        double[][] dTable = Convert.IntToDouble(table);
        showDialog(dTable,title);                       
    }
    
    public static void showDialog(byte[][] table, String title){
        double[][] dTable = Convert.ByteToDouble(table);
        showDialog(dTable,title);                       
    }    
    
    /**
     * Builds a new plot in a 400×400 JFrame rather than a dialog; closing the frame disposes it
     * without ending the application.
     */
    public static void showDialog(double[][] table, String title){
        MeshPlot p = new MeshPlot();
        p.setData(table);
        JFrame f = new JFrame();
        f.add(p);
        f.setTitle(title);
        f.setSize(400,400);
        f.setVisible(true);
        f.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    }
    
    public static void showDialog(double[][] table, String title, double xmin, double xmax, double ymin, double ymax){
        MeshPlot p = new MeshPlot(xmin,xmax,ymin,ymax);
        p.setData(table);
        JFrame f = new JFrame();
        f.add(p);
        f.setTitle(title);
        f.setSize(400,400);
        f.setVisible(true);
        f.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    }
    
    
    /**
     * Adds the plot to the given panel through meshPlot; no window is opened.
     */
    public static void showDialog(int[][] table, JPanel panel){
        double[][] dTable = Convert.IntToDouble(table);
        meshPlot(dTable,panel);
    }    
    
    public static void meshPlot(byte[][] table, JPanel panel){
        double[][] dTable = Convert.ByteToDouble(table);
        meshPlot(dTable,panel);
    }
    
    /**
     * Revalidating the caller's panel makes its layout take in the new child.
     */
    public static void meshPlot(double[][] table, JPanel panel){
        MeshPlot p = new MeshPlot();
        p.setData(table);
        panel.add(p);
        panel.revalidate();
    }
    
     /**
      * Demo: a 40×100 ramp z = x + y over x 1000..5000 and y 20..80, with one NaN cell and one
      * cell set to 200, shown in a dialog with no parent.
      */
     public static void main(String[] args) {
        MeshPlot p = new MeshPlot();
        double[][] data = ArrayFunctions.zeros(40,100);
        for (int y=0;y<data.length;y++) {
            for (int x=0;x<data[0].length;x++) {
                data[y][x]=y+x;
            }
        }
        data[32][93]=Double.NaN;
        data[10][10]=200;                
        p.setLabels("X", "Y");
        p.setRange(1000, 5000, 20,80);
        p.setData(data);
        p.showDialog((Window)null, "Mesh Plot");
    }
}
