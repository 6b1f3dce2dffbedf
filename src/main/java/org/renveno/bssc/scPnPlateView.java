/*
 * Draws a plate device as a grid of circular wells with row letters and column numbers, and turns
 * mouse activity on the wells into PlateViewListener callbacks. initialize reads the row, column
 * and standard-column counts from the plate device, and all geometry (plot region, spacing, well
 * centres, hit testing) is derived from those counts and the current panel size on every call. A
 * left press on a well schedules a drag that becomes active after 200 ms, and any release clears
 * it; a second adapter registered on the shared image viewer renderer handles drags that start in
 * the viewer. Per-well colours, the selected well and the dragged well are kept in fields that
 * paint reads to choose fill colour, border colour and size.
 */
package org.renveno.bssc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import org.renveno.BaseException;
import org.renveno.ctrl.Device;
import org.renveno.ctrl.DevicePanel;
import org.renveno.ctrl.State;
import org.renveno.data.DataTools;
import org.renveno.gui.GUITools;
import org.renveno.imaging.ImageRenderer;
import org.netbeans.lib.awtextra.AbsoluteLayout;

/**
 * Panel for one plate; it registers itself as a listener on its plate device during initialize so
 * that a saved configuration rebuilds the view.
 */
public class scPnPlateView extends DevicePanel implements Device.DeviceListener {
    
    /**
     * Builds the layout and attaches one mouse adapter for press, release and click on this panel;
     * the adapter keeps its own clicked_well so a double click is reported only when the click
     * before it landed on the same well.
     */
    public scPnPlateView(){
        super(false);
        initComponents();

        // Add a mouse adapter
        MouseAdapter mouse_adapter = new MouseAdapter(){

            @Override
            public void mouseReleased(MouseEvent e){
                // Only left-button releases can finish a drag, but the drag state below is cleared
                // for every button.
                if (e.getButton() == MouseEvent.BUTTON1) {

                    // Handle drag and drop
                    Component mouse_event_target = GUITools.getMouseEventTargetComponent(e);
                    // mDraggingWell is set only 200 ms after a press on a well, so a quick press
                    // and release never counts as a drag here.
                    if(mDraggingWell != null && mouse_event_target != null) {
                        if(mouse_event_target instanceof scPnPlateView) {
                            scPnPlateView plate_view = (scPnPlateView)mouse_event_target;
                            if (plate_view.isEnabled()) {
                                PlateViewListener plate_view_listener = plate_view.getListener();
                                if(plate_view_listener != null) {

                                    // Get the target well
                                    int relative_x = e.getXOnScreen() - plate_view.getLocationOnScreen().x;
                                    int relative_y = e.getYOnScreen() - plate_view.getLocationOnScreen().y;
                                    Well well = plate_view.getWell(relative_x, relative_y);
                                    // The target may be this panel or a sibling plate view;
                                    // dropping on the very well being dragged (same plate, row and
                                    // column) fires nothing.
                                    if (well != null && !well.equals(scPnPlateView.this.mDraggingWell)) {

                                        // Call the listener
                                        plate_view_listener.onWellDragged(e,
                                            scPnPlateView.this.mDraggingWell.plate,
                                            scPnPlateView.this.mDraggingWell.row,
                                            scPnPlateView.this.mDraggingWell.col,
                                            well.plate, well.row, well.col);
                                    }
                                }
                            }
                        }
                        else if(mouse_event_target instanceof ImageRenderer){
                            // For drops on an image renderer the listener of the panel where the
                            // drag started is used, and only while that panel is enabled.
                            if(mListener != null && scPnPlateView.this.isEnabled()) {
                                mListener.onWellDraggedToViewer(e,
                                    scPnPlateView.this.mDraggingWell.plate,
                                    scPnPlateView.this.mDraggingWell.row,
                                    scPnPlateView.this.mDraggingWell.col);
                            }                        
                        }
                    }
                }
                
                // Clear the dragging status
                scPnPlateView.this.setDraggingWell(null);
                // _setDraggingWell(null) has already reset the cursor of this panel, its
                // plate-view siblings and the parent; this line resets this panel's own cursor
                // once more after the drag is dropped.
                scPnPlateView.this.setCursor(Cursor.getDefaultCursor());

                // Check to trigger events
                if(scPnPlateView.this.isEnabled())
                        this.checkMouseEvent(e, false);
            }

            @Override
            public void mousePressed(MouseEvent e) {
                // Presses are checked even on a disabled panel because checkMouseEvent handles the
                // title double click before it tests isEnabled.
                this.checkMouseEvent(e, true);
            }

            // Shared by press (pressed true) and release (pressed false). Outside any well only
            // presses matter, and only as a possible title double click; inside a well a disabled
            // panel fires nothing, and otherwise the popup trigger is tested first, then a
            // double-click press, then a plain left press or release.
            private void checkMouseEvent(MouseEvent e, boolean pressed) {
                // Do nothing if listener is null
                if(mListener == null) return;

                try{
                    Well well = scPnPlateView.this.getWell(e.getX(), e.getY());
                    if(well == null) {
                        if (!pressed) return;
                        // An even click count treats the 2nd, 4th and later presses of a fast
                        // series as double clicks.
                        if(e.getClickCount() % 2 == 0) {
                            // The plot region starts at y 12, so only presses with y at most 15
                            // count, which is the strip where the titled border draws its text.
                            if(e.getY() <= (scPnPlateView.this.getWellPlotRegion().y + 3)) {
                                // Title double click
                                scPnPlateView.this.setDraggingWell(null);
                                mListener.onTitleDoubleClicked(e);
                            }
                        }
                        return;
                    }
                    if (!scPnPlateView.this.isEnabled()) return;
                    // The popup trigger can arrive on press or on release depending on the
                    // platform, which is why both mouse handlers route through this method.
                    if(e.isPopupTrigger())
                        mListener.onWellPopupMenu(e, well.plate, well.row, well.col);
                    else if (pressed && e.getClickCount()%2 == 0){
                        // A double click cancels any pending drag; it reaches the listener only if
                        // the last single click recorded by mouseClicked was on the same well, and
                        // that record is then consumed.
                        scPnPlateView.this.setDraggingWell(null);
                        if (well.equals(clicked_well))
                            mListener.onWellDoubleClicked(e, well.plate, well.row, well.col);
                        clicked_well = null;
                    }                        
                    else if(e.getButton() == MouseEvent.BUTTON1){
                        if(pressed) {
                            // The new Well takes its plate index from mPlateIndex; the drag does
                            // not start now but only when the 200 ms timer in setDraggingWell
                            // fires.
                            scPnPlateView.this.setDraggingWell(new Well(well.row, well.col));
                            mListener.onWellPressed(e, well.plate, well.row, well.col);
                        }
                        else{
                            mListener.onWellReleased(e, well.plate, well.row, well.col);
                        }
                    }
                }
                catch(Exception e2){
                    // Any exception from locating the well or from the listener is wrapped and
                    // reported through onException instead of reaching the AWT event thread.
                    scPnPlateView.this.onException(new BaseException("Error handling plate view mouse event - " + e2.getMessage()), false, false);
                }
            }

            @Override
            public void mouseClicked(MouseEvent e){
                // Reports left-button clicks on a well while enabled and a listener is set, and
                // records the well so a following double-click press can be matched against it.
                if (!scPnPlateView.this.isEnabled()) return;
                if(scPnPlateView.this.mListener == null) return;
                if (e.getButton() != MouseEvent.BUTTON1) return;
                Well well = scPnPlateView.this.getWell(e.getX(), e.getY());
                if(well == null) return;
                scPnPlateView.this.mListener.onWellClicked(e, mPlateIndex, well.row, well.col);
                clicked_well = new Well(well.row, well.col);
            }
            // Last well reported as clicked; set by mouseClicked and cleared by a double-click
            // press.
            private Well clicked_well = null;
        };
        
        // Add the mouse listener
        this.addMouseListener(mouse_adapter);
        
    }

    
    /**
     * Only the static configure helpers set this, on the single panel or on the first of three, so
     * one horizontal swipe across the viewer produces a single onDraggedViewer call.
     */
    private boolean mManageViewerDrag = false;
    
    /**
     * Registered on the shared image viewer renderer in initialize; it tracks drags that start in
     * the viewer and end on this panel or in the viewer itself.
     */
    MouseAdapter mImageViewerMouseAdapter = new MouseAdapter(){                

        @Override
        public void mouseReleased(MouseEvent e){
            if(e.getButton() == MouseEvent.BUTTON1) {
            
                Component mouse_event_target = GUITools.getMouseEventTargetComponent(e);
                // mDragging is true only after a left press on the renderer; it is not set by
                // presses on plate panels.
                if(mDragging && mouse_event_target!= null) {
                    if (mouse_event_target instanceof scPnPlateView){
                        scPnPlateView plate_view = (scPnPlateView)mouse_event_target;
                        // Every plate view adds its own adapter to the renderer, so each one
                        // handles only drops on itself; this keeps a drop from being reported by
                        // several panels.
                        if (plate_view == scPnPlateView.this && plate_view.isEnabled()) {
                            PlateViewListener plate_view_listener = plate_view.getListener();
                            if(plate_view_listener != null) {

                                // Get the target well
                                int relative_x = e.getXOnScreen() - plate_view.getLocationOnScreen().x;
                                int relative_y = e.getYOnScreen() - plate_view.getLocationOnScreen().y;
                                Well well = plate_view.getWell(relative_x, relative_y);
                                if (well != null && !well.equals(scPnPlateView.this.mDraggingWell)) {

                                    // Call the listener
                                    plate_view_listener.onWellDraggedFromViewer(e,
                                        well.plate, well.row, well.col);
                                }
                            }
                        }
                    }
                    else if(mouse_event_target == scControl.getInstance().getImageViewer().getRenderer()){
                        PlateViewListener plate_view_listener = scPnPlateView.this.getListener();
                        // A swipe must start within 200 px of one edge, end within 200 px of the
                        // other and move at most 100 px vertically; e.g. with width 1000, a press
                        // at x 150 and a release at x 900 with 40 px of vertical drift gives true,
                        // while a press at x 850 and a release at x 120 gives false.
                        if (scPnPlateView.this.mManageViewerDrag && plate_view_listener != null) {
                            int width = scControl.getInstance().getImageViewer().getRenderer().getWidth();
                            if(mDraggingPosition != null) {
                                Point position = e.getPoint();
                                if(Math.abs(mDraggingPosition.y-position.y)<=100){
                                    if(mDraggingPosition.x <= 200 && position.x >= width - 200)
                                        plate_view_listener.onDraggedViewer(e, true);
                                    else if(position.x <= 200 && mDraggingPosition.x >= width - 200)
                                        plate_view_listener.onDraggedViewer(e, false);
                                }
                            }
                        }
                    }
                }
            }

            // Clear the dragging status
            mDragging = false;
            // The start point is discarded on every release, so the next swipe needs a fresh
            // press.
            mDraggingPosition = null;
            scPnPlateView.this.setCursor(Cursor.getDefaultCursor());

        }
        
        private boolean mDragging = false;
        private Point mDraggingPosition = null;

        @Override
        public void mousePressed(MouseEvent e){

            if(e.getButton() != MouseEvent.BUTTON1) return;
            mDragging = true;
            mDraggingPosition = e.getPoint();
            // The hand cursor is set on this plate panel, not on the renderer being dragged in.
            scPnPlateView.this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }
    };

    
    // Called in the constructor
    private void initComponents(){
        setName("Form");
        
        // Losing focus cancels any pending or active well drag.
        this.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent evt) {
                scPnPlateView.this.onFocusLost(evt);
            }
        });

        // Wells are painted rather than added as components, so the absolute layout only positions
        // any child components that are added.
        setLayout(new AbsoluteLayout());

    }

    private void onFocusLost(FocusEvent evt) {
        setDraggingWell(null);
    }


    /**
     * While null, no well or title event is dispatched from the panel's mouse adapter.
     */
    private PlateViewListener mListener = null;

    /**
     * Set the listener that listens to plate view events
     * @param listener Listener
     */
    public void setListener(PlateViewListener listener){
        mListener = listener;
    }
    
    public PlateViewListener getListener(){
        return mListener;
    }

    /**
     * Well shown as dragged; it is set only by the delayed timer task and cleared by
     * setDraggingWell(null).
     */
    private Well mDraggingWell = null;
    /**
     * Latest timer scheduled by setDraggingWell; the delayed task compares against it to check
     * that its request is still current.
     */
    private Timer mDraggingWellTimer = null;
    private Color mDraggingWellColor = null;

    /**
     * Set the color of the well currently being dragged
     * @param color Color. null: Default
     */
    public void setDraggingWellColor(Color color){
        // The check repaints unless the same non-null colour is set again; passing null always
        // resets to the default highlight.
        if(mDraggingWellColor == null || color == null || !mDraggingWellColor.equals(color)){
            mDraggingWellColor = color;
            if (mDraggingWell != null)
                this.repaint();
        }
    }

    /**
     * Null clears at once. A non-null well is applied 200 ms later on the Swing event thread
     * through a daemon java.util.Timer. A release within those 200 ms calls this with null, which
     * cancels and clears mDraggingWellTimer, so the delayed task finds the field changed and the
     * press never becomes a drag.
     */
    private void setDraggingWell(final Well well){
        if(well == null)
            _setDraggingWell(well);
        else{
            // A daemon timer thread does not keep the JVM running after the window closes.
            final Timer timer = new Timer(true);
            mDraggingWellTimer = timer;
            timer.schedule(new TimerTask(){
                @Override
                public void run(){
                    // The state change and repaint are moved onto the event dispatch thread, where
                    // Swing components must be updated.
                    SwingUtilities.invokeLater(new Runnable(){
                        public void run(){
                            // The timer field is cleared or replaced when dragging is reset, so a
                            // task that fires after a reset leaves the dragging well unset.
                            if(mDraggingWellTimer == timer)
                                _setDraggingWell(well);
                        }
                    });
                }
            }, 200L);
        }
    }

    /**
     * Set the well being dragged now
     * @param well
     */
    private void _setDraggingWell(Well well) {
        // Cancelling the timer on null stops any pending delayed task from setting the well again
        // after the reset.
        mDraggingWell = well;
        if(well == null) {
            if(mDraggingWellTimer != null){
                mDraggingWellTimer.cancel();
                mDraggingWellTimer = null;
            }
            changeCursor(Cursor.getDefaultCursor());
        }
        else
            changeCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        this.repaint();
    }
        
    /**
     * The cursor is shared by all plate views under the same parent, so the hand cursor stays
     * while the pointer crosses into another plate during a drag. This panel is one of the
     * parent's components, so the parent's cursor is set as well.
     */
    private void changeCursor(Cursor cursor){
        
        // Set the caller cursor
        this.setCursor(cursor);

        // Set all siblings cursor to the same value
        boolean siblings = false;
        for (Component c : this.getParent().getComponents()){
            if (c instanceof scPnPlateView){
                c.setCursor(cursor);
                siblings = true;
            }
        }
        
        if (siblings){
            this.getParent().setCursor(cursor);
        }
    }

    private scDevPlate mPlate = null;

    /**
     * Looks up the plate with the given index on the controller and configures the panel with it.
     */
    public void setPlateID(int index) throws BaseException{
        
        scControl ctr = (scControl)this.getController();
        scDevPlate plate = ctr.getPlate(index);
        this.setPlate(plate);
        
    }
    
    public void setPlate(scDevPlate plate) throws BaseException{
        
        scControl ctr = (scControl)this.getController();
        this.configure(plate);
    }
    
    /**
     * Drops the plate and its well state; the view then draws no wells until a plate is configured.
     */
    @Override
    public void clear(){
        // Resets the plate and all well state so paint and getWell draw and hit nothing; the plate
        // index, listener and orientation are kept, and setCurrentID rebuilds the title without a
        // type or ID.
        mInitialized = false;
        mPlate = null;
        mWellColors.clear();
        mSelectedWell = null;
        mDraggingWell = null;
        setCurrentID(null);
    }
        
    /**
     * Stays -1 until setPlateIndex is called; it becomes each new Well's plate value and, plus
     * one, the number in the title.
     */
    private int mPlateIndex = -1;
    private int mRows = 0;
    private int mCols = 0;
    private int mDeepWellCols = 0;
    /**
     * Columns with an index below this count are standard wells; the remaining columns are drawn
     * as deep wells.
     */
    private int mStandardCols = 0;
    
    public int getPlateIndex(){
        return mPlateIndex;
    }
    
    public void setPlateIndex(int index){
        mPlateIndex = index;
    }
    
    /**
     * True lays rows top to bottom and columns left to right; false turns the grid so rows run
     * left to right and columns count upward from the bottom.
     */
    private boolean mHorizontalRows = true;
    
    public void setHorizontalRows(boolean value){
        mHorizontalRows = value;
        this.repaint();
    }
    
    private boolean mInitialized = false;
    
    @Override
    protected void initialize() {
        
        clear();

        try {
            // A device of any other type throws ClassCastException here, which the catch handles
            // by leaving mPlate null.
            mPlate = (scDevPlate)this.getDevice();
        
            mRows = mPlate.getRows();
            // Rows and columns must lie in 1..50; the lower bound also keeps the spacing divisors
            // (count + 1) above 1.
            if (mRows <= 0) throw new BaseException("Rows field must be a positive value");
            if (mRows > 50) throw new BaseException("Invalid number of rows");
            mCols = mPlate.getColumns();
            if (mCols <= 0) throw new BaseException("Columns  field must be a positive value");
            if (mCols > 50) throw new BaseException("Invalid number of columns");
            mDeepWellCols = mPlate.getDeepWellColumns();
            mStandardCols = mPlate.getStandardColumns();
            
            // Removing before adding keeps a repeated initialize, such as after a configuration
            // save, from registering the renderer adapter twice.
            scControl.getInstance().getImageViewer().getRenderer().removeMouseListener(this.mImageViewerMouseAdapter);
            scControl.getInstance().getImageViewer().getRenderer().addMouseListener(this.mImageViewerMouseAdapter);

            this.mPlate.addListener(this);
        
            mInitialized = true;
            
            setCurrentID(null);
            
            this.repaint();
        }
        catch (Exception ex){
            // An error is reported only when mPlate was already assigned; if the cast itself
            // failed, mPlate is still null from clear() and nothing is reported.
            if (mPlate != null)
                onException(new BaseException("Error initializing " + mPlate.getName() + " panel - " + ex.getMessage()),false,false);  
            // With mPlate null, paint draws no wells or labels and getWell returns null for every
            // point.
            mPlate = null;
        }
    }

    /**
     * Handle state change events.
     *
     * @param device Device
     * @param state State
     */
    public void onDeviceChangedState(Device device, State state) {
    }

    /**
     * Handle property change event.
     *
     * @param device Device
     */
    public void onDeviceConfigurationChanged(Device device) {
        // Do nothing...
    }

    /**
     * Property value changing event handler
     *
     * @param source Source device
     * @param value New value
     * @param former_value Former value
     * @throws BaseException if the value is not applicable and should be
     * rejected
     */
    public void onDeviceValueChanging(Device source, Object value, Object former_value) throws BaseException {
        // Do nothing...
    }

    /**
     * Property value changed event handler.
     *
     * @param source Source device
     * @param value New value
     * @param former_value Former value
     */
    public void onDeviceValueChanged(Device source, Object value, Object former_value) {
        // Do nothing...
    }

    /**
     * Configuration saved event. Re-initializes the panel.
     *
     * @param device Device
     */
    public void onDeviceConfigurationSaved(Device device) {
        // The save notification may arrive off the event thread, so the rebuild is posted to the
        // event dispatch thread.
        SwingUtilities.invokeLater(new Runnable(){
            public void run(){
                scPnPlateView.this.initialize();
            }
        });
    }
    
    @Override
    protected void fillOut() {
        // Do nothing
    }
    
    /**
     * 10 px left margin and 12 px top margin for the border title; e.g. a 300 x 200 panel gives
     * the region (10, 12, 290, 180).
     */
    private Rectangle getWellPlotRegion(){
        Rectangle r = new Rectangle();
        r.x = 10;
        r.y = 12;
        r.width = this.getWidth() - 10;
        r.height = this.getHeight() - 20;        
        return r;
    }
    
    /**
     * In horizontal mode the row letter sits at x 5 beside its row, 4 px below the well centre;
     * otherwise it sits under its column of wells, 5 px above the bottom edge.
     */
    private Point getRowLabelPosition(int row){
        Point p = new Point();        
        if (mHorizontalRows){
            p.x = 5;
            p.y = this.getWellCenter(row, 0).y + 4;
        }
        else{
            p.x = this.getWellCenter(row, 0).x-2;
            p.y = this.getHeight()-5;
        }
        return p;
    }

    private Point getColLabelPosition(int col){
        Point p = new Point();        
        if (mHorizontalRows){
            p.x = this.getWellCenter(0, col).x - 2;
            p.y = this.getHeight()-5;
        }
        else{
            p.x = 5;
            p.y = this.getWellCenter(0, col).y+4;
        }
        return p;
    }    
    
    /**
     * The axis is split into rows + 1 gaps so the wells sit at gaps 1..rows; e.g. 8 rows in a
     * region 180 px high gives 20, putting centres at y 32 through 172.
     */
    private int getRowOffset(){
        Rectangle r = this.getWellPlotRegion();
        if (mHorizontalRows)
            return r.height / (mRows + 1);
        else
            return r.width / (mRows + 1);
    }
    
    private int getColumnOffset(){
        Rectangle r = this.getWellPlotRegion();
        if (mHorizontalRows)
            return r.width / (mCols + 1);
        else
            return r.height / (mCols + 1);
    }
    
    /**
     * The smaller of the two spacings sets every well size, so wells stay round and never overlap
     * when the panel is stretched along one axis.
     */
    private int getMinOffset(){
        return Math.min(this.getRowOffset(), this.getColumnOffset());
    } 

    /**
     * Standard wells are 60% of the smaller spacing; with a spacing of 20 that is 12 px, against
     * 14 px for exclusive deep wells and 18 px for deep wells on a mixed plate.
     */
    private int getWellSize(){
        return (int)(0.6*this.getMinOffset());
    }    
    
    private int getExclusiveDeepWellSize(){
        return (int)(0.7*this.getMinOffset());
    }    
    
    private int getDeepWellSize(){
        return (int)(0.9*this.getMinOffset());
    }    
    
    private boolean isDeepWell(int col){
        return col >= mStandardCols;
    }
        
    /**
     * In vertical mode the column centre is measured up from the bottom of the region, so column 0
     * is the lowest; e.g. with a region at y 12, height 180 and column spacing 15, column 0 is
     * centred at y 177.
     */
    private Point getWellCenter(int row, int col){
        Rectangle r = this.getWellPlotRegion();
        Point p = new Point();        
        if (mHorizontalRows){
            p.x = r.x + this.getColumnOffset()*(col+1);
            p.y = r.y + this.getRowOffset()*(row+1);
        }
        else{
            p.x = r.x + this.getRowOffset()*(row+1);
            p.y = r.y + r.height - this.getColumnOffset()*(col+1);
        }
        return p;
    }  
    
    /**
     * Identifies a well by plate, row and column; the plate comes from mPlateIndex at
     * construction, so wells made before and after setPlateIndex never match.
     */
    class Well{
        public Well(int row, int col){
            this.row = row;
            this.col = col;
            this.plate = mPlateIndex;
        }
        @Override
        public boolean equals(Object well){
            // Plate is compared too, so a well from one plate view never equals a well in a view
            // with another index.
            return well instanceof Well && ((Well)well).row == row && ((Well)well).col == col && ((Well)well).plate == plate;
        }
        public int plate;
        public int row;
        public int col;                
    }
    
    /**
     * Callbacks fired by the mouse adapters; the plate arguments come from the mPlateIndex of the
     * panel where the well was created.
     */
    public interface PlateViewListener{
        void onWellClicked(MouseEvent e, int plate, int row, int col);
        void onWellPressed(MouseEvent e, int plate, int row, int col);
        void onWellReleased(MouseEvent e, int plate, int row, int col);
        void onWellPopupMenu(MouseEvent e, int plate, int row, int col);
        void onWellDoubleClicked(MouseEvent e, int plate, int row, int col);
        void onTitleDoubleClicked(MouseEvent e);
        void onWellDragged(MouseEvent e, int plate_from, int row_from, int col_from, int plate_to, int row_to, int col_to);
        void onWellDraggedToViewer(MouseEvent e, int plate, int row, int col);
        void onWellDraggedFromViewer(MouseEvent e, int plate, int row, int col);
        void onDraggedViewer(MouseEvent e, boolean left_to_right);
    }
    
    /**
     * Returns the first well whose circle holds the point, scanning column by column; e.g. a 12 px
     * well centred at (40, 32) is hit from (44, 35), 5 px away, but not from (47, 32), 7 px away.
     */
    private Well getWell(int x, int y){
        
        if (mPlate == null) return null;
        
        Point point = new Point(x,y);
        int well_size = this.getWellSize();
        // The same size choice as paint, so hit areas match the drawn circles; the 2 px growth of
        // a selected or dragged well is not counted.
        int deep_well_size = (mStandardCols == 0) ? this.getExclusiveDeepWellSize() : this.getDeepWellSize();
        
        for (int col=0; col<mCols; col++){
            for (int row=0; row<mRows; row++){
                Point center = this.getWellCenter(row, col);
                int size = isDeepWell(col) ? deep_well_size : well_size;
                double dist = center.distance(point);
                if (dist <= size/2.0)
                    return new Well(row, col);
            }
        }
        return null;
    }
    
    // Well does not override hashCode, so keys are matched with equals by iterating
    final Hashtable<Well, Color> mWellColors = new Hashtable<Well, Color>();

    /**
     * Set the specified well color
     *
     * @param row Well row
     * @param col Well column
     * @param c Color. null: default
     */ 
    public void setWellColor(int row, int col, Color c){
        // Keys are found by an equals scan, so an existing entry for the same well is overwritten
        // rather than duplicated.
        Well w = new Well(row, col);
        for (Well well : mWellColors.keySet()) {
            if (w.equals(well)){
                mWellColors.put(well, c);
                this.repaint();
                return;
            }
        }
        mWellColors.put(w, c);
        this.repaint();
    }
    
    /**
     * Reset the specified well color
     *
     * @param row Well row
     * @param col Well column
     */ 
    public void resetWellColor(int row, int col){
        // Removes the matching entry if present; the panel is repainted whether or not an entry
        // was found.
        Well w = new Well(row, col);
        for (Well well : mWellColors.keySet()) {
            if (w.equals(well)){
                mWellColors.remove(well);
                this.repaint();
                return;
            }
        }
        this.repaint();
    }
    
    /**
     * Reset all well colors to the default ones
     */
    public void resetWellColors(){
        mWellColors.clear();
        this.repaint();
    }

    private Color mSelectedWellColor = null;
    private Well mSelectedWell = null;

    /**
     * Set the current well color
     *
     * @param color Color. null: Default
     */ 
    public void setCurrentWellColor(Color color){
        // Same rule as setDraggingWellColor: only setting the same non-null colour again is
        // skipped, and a repaint happens only while a well is selected.
        if(mSelectedWellColor == null || color == null || !mSelectedWellColor.equals(color)){
            mSelectedWellColor = color;
            if (mSelectedWell != null)
                this.repaint();
        }
    }
    
    /**
     * Set the current well
     *
     * @param row Well row
     * @param col Well column
     */
    public void setCurrentWell(int row, int col){
        // The selected well records the current plate index, which must match for paint to
        // highlight it.
        mSelectedWell = new Well(row, col);
        this.repaint();
    }
    
    /**
     * Reset the current well
     */
    public void resetCurrentWell(){
        mSelectedWell = null;
        this.repaint();
    }
    
    String mCurrentID = null;
    
    /**
     * Set the current ID shown in the title
     */
    public void setCurrentID(String id){
        // The title is built as "Plate", the converted index + 1, the plate type and the ID, each
        // part added only when available; a BaseException from the conversion leaves the number
        // out. Only a TitledBorder gets the text.
        mCurrentID = id;
        if(this.getBorder() instanceof TitledBorder){
            String title = "Plate";
            try{ 
                title += (" " + DataTools.convertArabicToRoman(mPlateIndex+1)); 
            }
            catch(BaseException ex){}
            if(mPlate != null)
                title += " - " + mPlate.getType();
            if(mCurrentID != null)
                title += " - " + mCurrentID;
            ((TitledBorder)this.getBorder()).setTitle(title);
        }
        this.repaint();
    }
    
    /**
     * Reset the current ID
     */
    public void resetCurrentID(){
        setCurrentID(null);
    }
    
    public static final Color LIGHTER_GRAY = new Color(224, 224, 224);
    public static final Color LESS_DARK_GRAY = new Color(96, 96, 96);
    public static final Color LESS_LIGHT_GRAY = new Color(160, 160, 160);
    public static final Color DARKER_GRAY = new Color(40, 40, 40);
    
    /**
     * Colour priority: the dragging colour, then the selected colour, then the per-well colour,
     * then grey by well type. A selected or dragged well without its own colour is blended halfway
     * to white; e.g. LESS_LIGHT_GRAY (160,160,160) becomes (207,207,207) and Color.GRAY
     * (128,128,128) becomes (191,191,191).
     */
    private Color getWellColor(int row, int col){
        
        // Get the well color
        Color ret = null;
        Well w = new Well(row,col);
        boolean selected = w.equals(mSelectedWell);
        boolean dragging = w.equals(mDraggingWell);
        if (dragging && mDraggingWellColor != null) ret = mDraggingWellColor;
        else if(selected && mSelectedWellColor != null) ret = mSelectedWellColor;
        else{
            for (Well well : mWellColors.keySet()) {
                if (w.equals(well)){
                    ret = mWellColors.get(well);
                    break;
                }
            }
        }
           
        // Return a default color if it is null            
        if (ret == null)
            ret = isDeepWell(col) ? Color.GRAY : LESS_LIGHT_GRAY;
        if (selected && mSelectedWellColor == null || dragging && mDraggingWellColor == null)
            ret = new Color((ret.getRed()+255)/2, (ret.getGreen()+255)/2, (ret.getBlue()+255)/2);
        return ret;
    }
    
    private Color getWellBorderColor(int row, int col){
        Well w = new Well(row,col);
        boolean selected = w.equals(mSelectedWell);
        // A disabled panel draws every border grey; otherwise the selected well gets black and the
        // rest near black.
        return isEnabled() ? (selected ? Color.BLACK : DARKER_GRAY) : Color.GRAY;
    }
    
    private Color getLegendTextColor(int row, int col){
        Well w = new Well(row,col);
        // paint passes -1 for the other coordinate, which never matches a row or column, so a
        // label is darkened only when its own row or column holds the selected or dragged well.
        boolean highlighted_text = 
            (mSelectedWell != null && (row == mSelectedWell.row || col == mSelectedWell.col)) ||
            (mDraggingWell != null && (row == mDraggingWell.row || col == mDraggingWell.col));
        if (highlighted_text)
            return isEnabled() ? Color.DARK_GRAY : Color.GRAY;
        else return isEnabled() ? LESS_LIGHT_GRAY : Color.LIGHT_GRAY;
    }
    
    private Color getIDTextColor(){
        return isEnabled() ? Color.DARK_GRAY : Color.GRAY;
    }
    
    @Override
    public void setEnabled(boolean enabled){
        // Every drawn colour depends on isEnabled, so a change of state needs a repaint.
        super.setEnabled(enabled);
        this.repaint();
    }
    
    private boolean mDrawWells = true;
        
    /**
     * Hiding the wells leaves the row and column labels drawn.
     */
    public void setWellsVisible(boolean value){
        if (value != mDrawWells){
            mDrawWells = value;
            this.repaint();
        }
    }
    
    private static final Font mFont = new Font("Times New Roman", Font.PLAIN, 9);
    
    /**
     * Paints the background and border, then labels and wells, then children last so they sit on
     * top of the wells.
     */
    @Override
    public void paint(Graphics g){
        
        this.paintComponent(g);
        this.paintBorder(g);
        
        if (mPlate != null){
            
            int well_size = this.getWellSize();
            int deep_well_size = getDeepWellSize();
            int exc_deep_well_size = getExclusiveDeepWellSize();
            
            // Set the well font
            g.setFont(mFont);
            
            // Draw row legend
            for (int row=0; row<mRows; row++){
                Point row_label = getRowLabelPosition(row);
                g.setColor(getLegendTextColor(row,-1));
                g.drawString(String.valueOf(DataTools.convertIndexToLetter(row+1)), row_label.x, row_label.y);                
            }
            
            // Draw column legend
            for (int col=0; col<mCols; col++){
                Point col_label = getColLabelPosition(col);
                g.setColor(getLegendTextColor(-1, col));
                g.drawString(String.valueOf(col+1), col_label.x, col_label.y);
            }
            
            if (mDrawWells){
                // Draw all wells
                for (int col=0; col<mCols; col++){                
                    // Columns from mStandardCols onward use the deep size, or the exclusive deep
                    // size when the plate has no standard columns.
                    int size = isDeepWell(col) ? ((mStandardCols == 0) ? exc_deep_well_size : deep_well_size) : well_size;
                    for (int row=0; row<mRows; row++){
                        Point center = this.getWellCenter(row, col);

                        // Get and set the color
                        g.setColor(getWellColor(row,col));     
                        int sz = size; 
                        Well w = new Well(row,col);
                        // The selected or dragged well is drawn 2 px wider, so it stands out even
                        // when its colour is unchanged.
                        if(w.equals(mSelectedWell) || w.equals(mDraggingWell)) sz+=2;
                        g.fillOval(center.x-sz/2, center.y-sz/2, sz, sz);

                        // Draw the border
                        g.setColor(this.getWellBorderColor(row, col));                
                        g.drawOval(center.x-sz/2, center.y-sz/2, sz, sz);
                        g.setPaintMode();
                    }
                }
            }
        }
        
        this.paintChildren(g);
    }
    
    // Test listener that prints the plate view events
    static PlateViewListener mTestListener = new PlateViewListener(){
        // Prints each plate view event to standard output; usable as a listener for manual checks
        // of the event flow.
        public void onWellClicked(MouseEvent e, int plate, int row, int col){
            System.out.println(plate + " " + row + " " + col + " clicked");
        }
        public void onWellPressed(MouseEvent e, int plate, int row, int col){
            System.out.println(plate + " " + row + " " + col + " pressed");
        }
        public void onWellReleased(MouseEvent e, int plate, int row, int col){
            System.out.println(plate + " " + row + " " + col + " released");
        }
        public void onWellPopupMenu(MouseEvent e, int plate, int row, int col){
            System.out.println(plate + " " + row + " " + col + " popup");
        }
        public void onWellDoubleClicked(MouseEvent e, int plate, int row, int col){
            System.out.println(plate + " " + row + " " + col + " double clicked");
        }
        public void onTitleDoubleClicked(MouseEvent e){
            System.out.println("Title double clicked");        
        }
        public void onWellDragged(MouseEvent e, int plate_from, int row_from, int col_from, int plate_to, int row_to, int col_to){
            System.out.println("Dragged from :" + plate_from + " " + row_from + " " + col_from + " to: " + plate_to + " " + row_to + " " + col_to);
        }
        public void onWellDraggedToViewer(MouseEvent e, int plate, int row, int col){
            System.out.println("Dragged to viewer from :" + plate + " " + row + " " + col);
        }        
        public void onWellDraggedFromViewer(MouseEvent e, int plate, int row, int col){
            System.out.println("Dragged from viewer to :" + plate + " " + row + " " + col);
        }
        public void onDraggedViewer(MouseEvent e, boolean left_to_right) {
            System.out.println("Dragged viewer to the " + (left_to_right ? "right" : "left"));
        }
    };
    
    /**
     * The three panels must share one parent because changeCursor spreads the drag cursor across
     * plate-view siblings of the same parent. Plates 0, 1 and 2 go to the three panels in order,
     * all share one listener, and only the first manages viewer swipes.
     */
    public static void configureThreePlateViews(scControl ctr, scPnPlateView pnPlate1, scPnPlateView pnPlate2, scPnPlateView pnPlate3, PlateViewListener listener) throws BaseException{
        if (pnPlate1.getParent() != pnPlate2.getParent() || pnPlate2.getParent() != pnPlate3.getParent()) 
            throw new BaseException("Panels must belong to the same parent");
        
        // Set the plate
        pnPlate1.configure(ctr.getCurrentPlate(0));
        pnPlate2.configure(ctr.getCurrentPlate(1));
        pnPlate3.configure(ctr.getCurrentPlate(2));

        // Set the listeners
        pnPlate1.setListener(listener);
        pnPlate2.setListener(listener);
        pnPlate3.setListener(listener);
        pnPlate1.mManageViewerDrag = true;
    }
    
    /**
     * Configures one panel with plate 0 and lets it manage viewer swipes itself.
     */
    public static void configureSinglePlateView(scControl ctr, scPnPlateView pnPlate, PlateViewListener listener) throws BaseException{

        // Query the current plate once before configuring
        ctr.getCurrentPlate(0);
        
        // Set the plate
        pnPlate.configure(ctr.getCurrentPlate(0));

        // Set the listener
        pnPlate.setListener(listener);
        pnPlate.mManageViewerDrag = true;

    }
 
}
