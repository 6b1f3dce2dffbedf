package org.renveno.gui;

import fr.esrf.tangoatk.widget.util.chart.JLAxis;
import fr.esrf.tangoatk.widget.util.chart.JLChart;
import fr.esrf.tangoatk.widget.util.chart.JLDataView;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

import org.renveno.Disposable;
import org.renveno.MessageManager;

/**
 * A wrapper extending the JLChart which makes it easier to instantiate as well as 
 * some of it's advanced features.
 */
public class TimeChart extends JLChart implements Disposable {
    
    /**
     * data_views, graph_menus and graphs are parallel arrays: index i in each refers to the same
     * graph, and add() indexes are positions in them.
     */
    JLDataView data_views[] = new JLDataView[0];
    
    /**
     * Additional menu items added to the JLChart popup menu.
     * @see #configure
     */
    JMenu mnuView = null;
    JMenuItem mnuMarkers = null;
    JMenuItem mnuStopStart = null;
    
    JCheckBoxMenuItem graph_menus[] = new JCheckBoxMenuItem[0];
    
    /**
     * Data should be passed to this class using the allocated index of the
     * graph.
     */
    TimeChartGraph graphs[] = new TimeChartGraph[0];
    
    /** 
     * Can be passed to the TimeChart constructor to indicate that
     * the graph should have it's display duration set automatically 
     * instead of only showing the last data.
     */
    final public static int AUTO_DISPLAY_DURATION = -1;
    
    /**
     * The name is the lookup key for visibility, menus and the legend, so names should be unique
     * within one chart.
     */
    public static class TimeChartGraph {
        /** The string used for the menu, graph legend, and add() index */
        public String name = MessageManager.getValueStr();
        /** The color of the line */
        public Color color = Color.BLUE;
        /** 
         * The *default* axis that the graph will graph against,
         * this may not be the actual axis if a graph is added
         * with the same axis name but with a different default axis.
         * Will default to Y1 axis.
         * @see fr.esrf.tangoatk.widget.util.chart.JLAxis
         */
        public int axis = 1;
        
        public TimeChartGraph(String name) {
           this.name = name;
        }
        
         public TimeChartGraph(String name, int axis) {
           this.name = name;
           this.axis = axis;
        }
         
        public TimeChartGraph(String name, Color color) {
           this.name = name;
           this.color = color;
        }
        
        public TimeChartGraph(String name, Color color, int axis) {
           this.name = name;
           this.color = color;
           this.axis = axis;
        }
    }

    /**
     * Until configure is called there are no graphs, so indexed add calls throw while online.
     */
    public TimeChart() {
    }
    
    /**
     * Creates and configures a TimeChart with the given graphs and Y1 axis name.
     */
    public TimeChart(TimeChartGraph[] graphs, String name_y1) {
        configure(graphs, name_y1, AUTO_DISPLAY_DURATION);        
    }
    
    public TimeChart(TimeChartGraph[] graphs, String name_y1, int display_duration) {    
        configure(graphs, name_y1, display_duration);
    }
    
    public TimeChart(TimeChartGraph[] graphs, String name_y1, String name_y2) {
        this(graphs, name_y1, name_y2, AUTO_DISPLAY_DURATION);
    }
    
    public TimeChart(TimeChartGraph[] graphs, String name_y1, String name_y2, int display_duration) {    
        configure(graphs, name_y1, name_y2, display_duration);
    }
    
    public void configure(TimeChartGraph[] graphs, String name_y1, int display_duration) {
        configure(graphs, name_y1, null, display_duration);
    }
    
    public void configure(TimeChartGraph[] graphs, String name_y1, String name_y2, int display_duration) {
        configure(graphs, name_y1, name_y2, MessageManager.getTimeStr(), display_duration);
    }    
    
    public synchronized void configure(TimeChartGraph[] graphs, String name_y1, String name_y2, String name_x, int display_duration) {
        // init must run before the arrays are replaced. It hides the previous graphs through the
        // old arrays and strips the previous menu items, so calling configure again does not leave
        // stale views on the axes.
        init();
        data_views = new JLDataView[graphs.length];
        graph_menus = new JCheckBoxMenuItem[graphs.length];
        // The array is copied, but the TimeChartGraph objects are shared with the caller. Changing
        // a caller's graph name afterwards breaks lookups by name.
        this.graphs = graphs.clone();

        boolean y1_used = false;
        boolean y2_used = false;
        for(TimeChartGraph graph: graphs) {
            if (graph.axis == 1) {
                y1_used = true;
            }
            
            if (graph.axis == 2) {
                y2_used = true;
            }
        }

        this.setHeaderFont(new Font("Dialog", Font.BOLD, 18));
        int marker_size = 4;
        
        // When only one of axis 1 or axis 2 carries graphs, or neither does, both axis names are
        // blanked.
        if (!y1_used || !y2_used) {
            getY1Axis().setAxeName("");
            getY2Axis().setAxeName("");
        }
             
        getY1Axis().setName(name_y1);
        getY1Axis().setAutoScale(true);
        // Only one Y grid is drawn: Y1's when there is no Y2 name, otherwise Y2's.
        getY1Axis().setGridVisible(name_y2 == null);
        getY1Axis().setSubGridVisible(name_y2 == null);
        
        getY2Axis().setName(name_y2);
        getY2Axis().setAutoScale(true);
        getY2Axis().setGridVisible(name_y2 != null);
        getY2Axis().setSubGridVisible(name_y2 != null);
        
        getXAxis().setAutoScale(true);
        getXAxis().setName(name_x);
        getXAxis().setGridVisible(true);
        getXAxis().setSubGridVisible(true);
        
        getXAxis().setLabelFormat(2);
        getXAxis().setAnnotation(1);

        
        ActionListener graph_view_menu_listener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String graph = e.getActionCommand();
                // A JCheckBoxMenuItem with no explicit action command reports its text, which is
                // the graph name. With duplicate names, the menu toggles the first match.
                setVisible(graph, !isVisible(graph));
            }
        };
        
        mnuView = new JMenu(MessageManager.getViewStr());
        for(int i=0; i<graphs.length; ++i) {
            data_views[i] = new JLDataView();        
            data_views[i].setMarker(mMarkersVisible ? 1 : 0);
            data_views[i].setMarkerColor(graphs[i].color);
            data_views[i].setMarkerSize(marker_size);
            data_views[i].setStyle(0);
            data_views[i].setColor(graphs[i].color);
            data_views[i].setName(graphs[i].name);

            graph_menus[i] = new JCheckBoxMenuItem(graphs[i].name);
            graph_menus[i].addActionListener(graph_view_menu_listener);
            mnuView.add(graph_menus[i]);
        }
                
        mnuMarkers = new JMenuItem(isMarkersVisible() ? MessageManager.getRemoveMarkersStr() : MessageManager.getAddMarkersStr());
        ActionListener graph_toggle_markers_menu_listener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setMarkersVisible(! isMarkersVisible());
                mnuMarkers.setText(isMarkersVisible() ? MessageManager.getRemoveMarkersStr() : MessageManager.getAddMarkersStr());
            }
        };
        mnuMarkers.addActionListener(graph_toggle_markers_menu_listener);

        mnuStopStart = new JMenuItem(MessageManager.getStopStr());
        ActionListener graph_stop_start_menu_listener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setOnline(! isOnline());
                mnuStopStart.setText(isOnline() ? MessageManager.getStopStr() : MessageManager.getStartStr());
            }
        };
        mnuStopStart.addActionListener(graph_stop_start_menu_listener);

        addSeparator();
        addMenuItem(mnuView);
        addMenuItem(mnuMarkers);
        addMenuItem(mnuStopStart);

        for(TimeChartGraph graph: graphs) {
            setVisible(graph, true);
        }
        
        //if zero or more than the auto marker (-1)...
        if (display_duration >= 0) {
            setDisplayDuration(display_duration);
        }
        
        repaint();
    }
    
    public void init() {
        if (graphs != null) {
            for(TimeChartGraph graph: graphs) {
                setVisible(graph, false);  
            }
        }

        if (mnuView != null) {
            mnuView = null;
            mnuMarkers = null; 
            mnuStopStart = null;            
            for(int i=0; i<4; ++i) {
               // Removes the separator and three items that configure appended, in that order. The
               // count of 4 must match the additions at the end of configure, and those additions
               // must still be the last entries of the popup menu.
               chartMenu.remove(chartMenu.getComponentCount()-1);
            }            
        }
        
        data_views = new JLDataView[0];
        graph_menus = new JCheckBoxMenuItem[0];
        graphs = new TimeChartGraph[0];
    }
    
    public void setAxisColor(java.awt.Color c) {
        getXAxis().setAxisColor(c);
        getY1Axis().setAxisColor(c);
        getY2Axis().setAxisColor(c);
    }

    public void setLabelColor(java.awt.Color c) {
        for (JLDataView data_view: data_views)
            data_view.setLabelColor(c);
    }

    public void setLabelFont(java.awt.Font f) {
        super.setLabelFont(f);
    }

    public void setLabelVisible(boolean value) {
        super.setLabelVisible(value);
    }
    
    private TimeChartGraph getTimeChartGraph(String name) {
        int index = getIndex(name);
        if (index == -1) return null;
        return graphs[index];
    }
    
    private JLDataView getDataView(String name) {
        int index = getIndex(name);
        if (index == -1) return null;
        return data_views[index];
    }
    
    private JLAxis getDataViewAxis(String name) {
        TimeChartGraph graph = getTimeChartGraph(name);
        if (graph == null) return null;
        // Axis 2 maps to Y2 and any other value maps to Y1.
        if (graph.axis == 2) {
            return getY2Axis();
        } else{
            return getY1Axis();
        }
    }
    
    /**
     * Resolve an name to it's index in this graph.
     * @param name the name of the graph, used in the menus, the legend, and add()
     * @return returns -1 if no valid graph found
     */
    private int getIndex(String name) {
        for(int i=0; i<graphs.length; ++i){
            // A null name throws NullPointerException here. With duplicate names, the first match
            // wins.
            if (name.equals(graphs[i].name)) {
                return i;
            }
        }
        return -1;
    }
    
    public void setVisible(TimeChartGraph graph, boolean visible) {
        setVisible(graph.name, visible);
    }
    
    public void setVisible(String name, boolean visible) {
      // Acts only on a change, so a view is never added to an axis twice and the menu check stays
      // in step. The name must belong to a configured graph, because isVisible dereferences the
      // axis found for it.
      if (visible != isVisible(name)) {
        JLDataView view = getDataView(name);
        if (visible) {
            getDataViewAxis(name).addDataView(view);
        } else {
            getDataViewAxis(name).removeDataView(view);
        }

        JCheckBoxMenuItem menu = graph_menus[getIndex(name)];
        menu.setSelected(visible);

        repaint();
      }
    }

    public void setY1AxisAutoScale() {
        getY1Axis().setAutoScale(true);
    }
    
    public void setY1AxisScale(double min, double max) {
        // disable auto-scale
        getY1Axis().setAutoScale(false);
        // set the range
        getY1Axis().setMinimum(min);
        getY1Axis().setMaximum(max);
    }

    public void setY2AxisAutoScale() {
        getY2Axis().setAutoScale(true);
    }
    
    public void setY2AxisScale(double min, double max) {
        // disable auto-scale
        getY2Axis().setAutoScale(false);
        // set the range
        getY2Axis().setMinimum(min);
        getY2Axis().setMaximum(max);
    }
    
    /**
     * The online status, when false all add methods have no effect.
     * By default the online status is <i>true</i>.
     * See #isOnline
     * @see #setOnline
     * @see isOnline
     */
    public synchronized void setOnline(boolean online) {
        //add a terminator if going from online to offline
        //this allows a visual indication that data wasn't recorded
        if (!online) {
            addTerminators();
        }
        mOnline = online;
    }
    private boolean mOnline = true;
    
    /**
     * The online status, when false all add methods have no effect.
     * By default the online status is <i>true</i>.
     * See #isOnline
     * @see #setOnline
     * @see isOnline
     */
    public synchronized boolean isOnline() {
        // A disposed chart always reports offline, so after dispose every add call is ignored.
        if (isDisposed()) {
            return false;
        } else {
            return mOnline;
        }
    }
    
     public boolean isVisible(String name) {
       JLDataView view = getDataView(name);
       
       for(int i=0; i<getDataViewAxis(name).getViewNumber(); ++i) {
           if (getDataViewAxis(name).getDataView(i) == view)
               return true;
       }
       return false;
    }
    
    public synchronized void setMarkersVisible(boolean visible) {
       mMarkersVisible = visible;
       
       for (JLDataView data_view: data_views) {
            if (visible) {
                // 1 is the marker value configure assigns, and 0 is the value used when markers
                // are hidden.
                data_view.setMarker(1);
            } else {
                data_view.setMarker(0);
            }
       }
       
       repaint();
    }
    boolean mMarkersVisible = true;
    public boolean isMarkersVisible() {
        return mMarkersVisible;
    }
    
    /**
     * Resets all data and leaves zoom mode. The graph setup is kept.
     */
    public synchronized void clear() {
        for(int i=0; i<data_views.length; ++i) {
            data_views[i].reset();
        }
        
        if (isZoomed()) {
            exitZoom();
        }
    }
    
    private boolean mDisposed = false;
    public boolean isDisposed() {
        return mDisposed;
    }
    /**
     * Runs only once, and nothing resets mDisposed, so disposal cannot be undone.
     */
    public void dispose() {
        if (!mDisposed) {
            mDisposed = true;
            clear();
        }
    }
    
    public void addTerminator(int index) {
        add(index, Double.NaN);
    }
    public void addTerminators() {       
     // One NaN per view, so the length check in add(long, double[]) passes.
     double[] terminators = new double[data_views.length];
     for(int i=0; i<data_views.length; ++i) {
         terminators[i] = Double.NaN;
     }
     add(terminators);
    }     
    
    /**
     * Convenience method when only one JLDataView is used, to add
     * to the first one, just a value, it will not do anything for
     * a JLDataView index >= 1
     */
    public void add(double value) {
        // Throws ArrayIndexOutOfBoundsException while online if no graph is configured.
        add(0, value);
    }
    
    /**
     * Adds a value to the graph at the given index, using the current time.
     */
    synchronized public void add(int index, double value) {
        add(index, System.currentTimeMillis(), value);
    }
    
    /**
     * Adds a value with the given time to the graph at the given index.
     * Has no effect while offline.
     */
    synchronized public void add(int index, long time, double value) {
      // The offline check comes before the array access, so an out-of-range index is ignored
      // silently while offline and throws ArrayIndexOutOfBoundsException while online.
      if (!isOnline()) {
        return;
      }
      addData(data_views[index], time, value);
    }
    
    /**
     * Convenience method to add any number of values at once, the times
     * used for each will be the same and will be the current time.
     */
    synchronized public void add(double[] values) {
        // Every view receives the same timestamp.
        add(System.currentTimeMillis(), values);
    }
    
    /**
     * Adds one value per graph, all with the given time.
     * Has no effect while offline.
     */
    synchronized public void add(long time, double[] values) {
        if (!isOnline()) {
            return;
        }
        // A null or mismatched array drops the whole sample, so no view gets a partial write.
        if ((values == null) ||
            (data_views.length != values.length) ) {            
            // the number of values must match the number of views
            return;
        }
        for(int i=0; i<values.length; ++i) {
            addData(data_views[i], time, values[i]);
        }
    }

      
    JDialog mDialog = null;
    public JDialog getDialog(Window parent, String title) {
        // An existing dialog is reused only while it is showing. Closing it disposes the dialog
        // and, through the listener, this chart, which then stays offline.
        if (mDialog == null || (! mDialog.isShowing())) {
            mDialog = new JDialog(parent);
            JPanel panel = new JPanel();
            panel.setLayout(new BorderLayout());
            // Adding the chart here detaches it from any earlier parent, because a Swing component
            // has only one parent.
            panel.add(this, BorderLayout.CENTER);
            mDialog.getContentPane().setLayout(new BorderLayout());
            mDialog.getContentPane().add(panel, BorderLayout.CENTER);
            mDialog.setSize(600, 400);
            if (parent != null) {
                org.renveno.gui.GUITools.centerComponent(parent, mDialog);
            }
            mDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            mDialog.addWindowListener(new WindowAdapter() {
               public void windowClosed(WindowEvent evt) {
                  dispose();
               }
            });
            mDialog.setTitle(title);
        }
        return mDialog;
    }
    
    public void showDialog(Window parent, String title) {
        mDialog = getDialog(parent, title);
        mDialog.setVisible(true);
    }
    

}
