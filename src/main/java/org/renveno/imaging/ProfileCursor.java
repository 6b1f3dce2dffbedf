/*
 * Draws a movable crosshair over the viewer's current image together with live intensity profiles:
 * the row through the crosshair as a polyline near the bottom, the column as one near the right
 * edge, and a text label with coordinates and pixel value. start adds the crosshair and label,
 * registers this object as motion listener and launches a daemon timer that calls update every 100
 * ms. stop cancels the timer and removes the overlays and the listener. Because isStarted depends
 * on listener registration, update returns at once after stop. Dragging the crosshair stores a
 * copy of the position and refreshes immediately.
 */
package org.renveno.imaging;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.Timer;
import java.util.TimerTask;

import org.renveno.BaseException;

public class ProfileCursor implements OverlayManager.OverlayManagerMotionListener {

    final OverlayManager mOverlayManager;
    final ImageViewer mViewer;

    /**
     * Image pixel coordinates of the crosshair; written by the unsynchronized move callback and
     * read by the timer thread in update.
     */
    private volatile Point mPosition = null;

    volatile ImageOverlay.Crosshairs mCrosshair; //movable
    volatile ImageOverlay.Line mGridX;
    volatile ImageOverlay.Line mGridY;
    volatile ImageOverlay.Text mTextOverlay;
    
    private static final Pen mFunctionPen = new Pen(Color.ORANGE);
    private static final Pen mGridPen = new Pen(Pen.StrokeType.dotted, 1.0f, new Color(139,69,19));
    private static final Pen mSelectionPen = new Pen(Pen.StrokeType.dotted, 1.0f, Color.ORANGE);
    private static final Font mTextOverlayFont = new Font("Monospaced",Font.PLAIN,10);
    
    private Timer mTimerUpdate = null;

    public ProfileCursor(ImageViewer viewer) {
        mOverlayManager = viewer.getOverlayManager();
        mViewer = viewer;
    }

    /**
     * Centers on the image; if fetching it throws, falls back to (100,100) unless a position from
     * an earlier run exists, and a null image keeps the previous position.
     */
    public synchronized void start() throws BaseException {
        try {
            BufferedImage img = mViewer.getCurrentImage();
            if (img != null)
                mPosition = new Point(img.getWidth() / 2, img.getHeight() / 2);
        } catch (Exception ex) {
            if (mPosition == null)
                mPosition = new Point(100, 100);
        }
        // Grids are reset so the first update rebuilds them for the current image size.
        mGridX = mGridY = null;
        mCrosshair = new ImageOverlay.Crosshairs(mPosition, mSelectionPen);
        mTextOverlay = new ImageOverlay.Text("", mTextOverlayFont, mGridPen);
        mOverlayManager.add(mCrosshair);
        mOverlayManager.add(mTextOverlay);
        mOverlayManager.setMovable(mCrosshair, true);
        mOverlayManager.addListener(this);
        // Daemon thread, so it does not keep the JVM alive; first run after 10 ms, then every 100
        // ms.
        mTimerUpdate = new Timer("Timer-ProffileCursor", true);
        mTimerUpdate.schedule(new TimerTask() {
            @Override
            public void run() {
                update();
            }
        }, 10, 100);
    }
    
    public synchronized boolean isStarted() {
        return mOverlayManager.isListener(this);
    }
    
    public synchronized void stop() {
        // Must follow start, since the timer is dereferenced without a null check.
        mTimerUpdate.cancel();
        mTimerUpdate = null;
        mOverlayManager.remove(mCrosshair);
        mOverlayManager.remove(mTextOverlay);
        mCrosshair = null;
        clearProfile();
        clearGrid();
        mOverlayManager.removeListener(this);
    }

    /**
     * Re-adds crosshair and label without touching the timer or listener; clearing the grid makes
     * the next update redraw it.
     */
    public synchronized void restore() {
        mOverlayManager.add(mCrosshair);
        mOverlayManager.add(mTextOverlay);
        mOverlayManager.setMovable(mCrosshair, true);
        clearGrid();
    }
    
    @Override
    public void onOverlayManagerSelectionFinished(ImageOverlay selection_overlay) {
    }

    @Override
    public boolean onOverlayManagerMoveFinished(ImageOverlay moving_overlay) {
        // Clamps the point from getPosition into [0, width-1] and [0, height-1], e.g. with width
        // 640, x=700 becomes 639 and x=-5 becomes 0; errors are ignored and the move still counts
        // as handled.
        if (moving_overlay == mCrosshair) {
            try {
                BufferedImage img = mViewer.getCurrentImage();
                Point position = moving_overlay.getPosition();
                position.x = Math.min(Math.max(0, position.x), img.getWidth() - 1);
                position.y = Math.min(Math.max(0, position.y), img.getHeight() - 1);
            } catch (Exception ex) {}
            return true;
        } else
            return false;
    }

    /**
     * Only points inside the current image are accepted; a null image or any exception rejects the
     * point.
     */
    private boolean acceptLocation(Point position) {
        try {
            BufferedImage img = mViewer.getCurrentImage();
            if (img == null)
                return false;
            return position.x >= 0 && position.y >= 0 &&
                    position.x < img.getWidth() && position.y < img.getHeight();
        } catch (Exception ex) {
            return false;
        }
    }
    
    /**
     * Index arrays 0..width-1 and 0..height-1, reused as polyline coordinates until the image size
     * changes.
     */
    int[] x = null;
    int[] y = null;
    /**
     * Profile overlays currently shown, replaced as a pair on each update.
     */
    ImageOverlay graph_x = null;
    ImageOverlay graph_y = null;

    @Override
    public boolean onOverlayManagerMoving(ImageOverlay moving_overlay, Point position) {
        if (moving_overlay == mCrosshair) {
            // Moves outside the image return false and leave the stored position unchanged.
            if (acceptLocation(position)) {
                mPosition = (Point)position.clone();
                update();
                return true;
            }
        }
        return false;
    }

    @Override
    public void onOverlayManagerSelecting(ImageOverlay selection_overlay) {
    }
    
    /**
     * Conversion used for row, column and pixel-value readouts; grayscale unless changed.
     */
    ImagingFunctions.RGBPixelConvertMode mRGBPixelConvertMode = ImagingFunctions.RGBPixelConvertMode.grayscale;
    
    public void setRGBPixelConvertMode(ImagingFunctions.RGBPixelConvertMode mode) {
        mRGBPixelConvertMode = mode;
    }
    
    public ImagingFunctions.RGBPixelConvertMode getRGBPixelConvertMode() {
        return mRGBPixelConvertMode;
    }
    
    /**
     * Band in pixels reserved at the right and bottom edges for the profile graphs.
     */
    private final static int GRAPH_HEIGHT = 100;
    private synchronized void update() {
        if (!isStarted())
            return;
        try {
            BufferedImage img = mViewer.getCurrentImage();
            // Rebuilds the grid when missing or when its extent no longer matches the image; e.g.
            // for 640x480 the vertical line sits at x=539, the horizontal at y=379, and the label
            // moves to (439,377).
            if (mGridY == null || mGridY.getRect().getHeight() != img.getHeight()
                    || mGridX == null || mGridX.getRect().getWidth() != img.getWidth()) {
                mOverlayManager.remove(mGridX);
                mOverlayManager.remove(mGridY);
                mGridY = new ImageOverlay.Line(new Point(img.getWidth() - GRAPH_HEIGHT - 1, 0),
                        new Point(img.getWidth() - GRAPH_HEIGHT - 1, img.getHeight()), mGridPen);
                mGridX = new ImageOverlay.Line(new Point(0, img.getHeight() - GRAPH_HEIGHT - 1),
                        new Point(img.getWidth(), img.getHeight() - GRAPH_HEIGHT - 1), mGridPen);                
                mOverlayManager.add(mGridY);
                mOverlayManager.add(mGridX);
                mTextOverlay.update(new Point(img.getWidth() - GRAPH_HEIGHT - 1 - 100, img.getHeight() - GRAPH_HEIGHT - 1 - 2));
            }
            if (x == null || x.length != img.getWidth()) {
                x = new int[img.getWidth()];
                for (int i = 0; i < img.getWidth(); i++) {
                    x[i] = i;
                }
            }
            if (y == null || y.length != img.getHeight()) {
                y = new int[img.getHeight()];
                for (int i = 0; i < img.getHeight(); i++) {
                    y[i] = i;
                }
            }
            
            int[] x_values = new int[img.getWidth()];
            int[] row = ImagingFunctions.getRow(img, mPosition.y, mRGBPixelConvertMode);
            for (int i = 0; i < img.getWidth(); i++) {
                // A row value v is drawn at height-1-(int)(v/2.56); e.g. height 480 and v=200 give
                // 479-78=401, while v=0 lands on the bottom row.
                x_values[i] = img.getHeight() - 1 - (int)(row[i] / 2.56);
            }
            ImageOverlay newx = new ImageOverlay.Polyline(x, x_values, mFunctionPen);
            
            int[] y_values = new int[img.getHeight()];
            int[] col = ImagingFunctions.getColumn(img, mPosition.x, mRGBPixelConvertMode);
            for (int i = 0; i < img.getHeight(); i++) {
                // Column values are measured leftward from the right edge; e.g. width 640 and
                // v=128 give 639-50=589.
                y_values[i] = img.getWidth() - 1 - (int)(col[i] / 2.56);
            }
            // Value and index arrays swap places here so the column profile runs vertically.
            ImageOverlay newy = new ImageOverlay.Polyline(y_values, y, mFunctionPen);
            
            mTextOverlay.update("(" + mPosition.x + "," + mPosition.y + ") " +
                    ImagingFunctions.getPixelValue(img, mPosition.x, mPosition.y, mRGBPixelConvertMode));
            
            // Swaps the old pair for the new one; on the first update the old entries are null.
            mOverlayManager.update(new ImageOverlay[]{newx, newy} , new ImageOverlay[]{graph_x, graph_y});
            
            graph_x = newx;
            graph_y = newy;
        } catch(Exception ex) {
            // Any failure, such as a missing image, removes only the profile graphs; the grid and
            // label stay.
            clearProfile();
        }
    }
    
    private synchronized void clearProfile() {
        mOverlayManager.remove(new ImageOverlay[]{graph_x, graph_y});
        graph_x = graph_y = null;
    }
    
    private synchronized void clearGrid() {
        mOverlayManager.remove(new ImageOverlay[]{mGridX, mGridY});
        mGridX = mGridY = null;
    }
    
    @Override
    public void onOverlayManagerSelectionAborted(ImageOverlay selection_overlay) {
    }

    @Override
    public void onOverlayManagerMoveAborted(ImageOverlay moving_overlay) {
    }

}
