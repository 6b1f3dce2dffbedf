/*
 * Keeps the overlays drawn over an image viewer, pushes them to the viewer's renderer after each
 * change, and turns mouse and key input on that renderer into interactive selection and
 * drag-moving of overlays. The public add, remove and update methods lock mOverlays, edit the
 * lists through _add and _remove, then call the private update(), which hands a snapshot array to
 * the renderer. Mouse handlers map pointer positions to image coordinates, then either grow the
 * active selection overlay or move a dotted copy of a movable overlay. Registered listeners hear
 * of progress, completion and aborts, and can accept or veto moves.
 */
package org.renveno.imaging;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import org.renveno.BaseException;
import org.renveno.MessageManager;
import org.renveno.math.PointDouble;

/////////////////////////////////////////////////////////////////
// class: OverlayManager
/////////////////////////////////////////////////////////////////
/**
* class to manage visual overlays of acquired images
*/

public class OverlayManager implements ImageOverlay.CalibrationProvider
{
    private ImageViewer mImageViewer;
	/**
	 * Every overlay handed to the renderer; the list also serves as the lock for overlay edits and
	 * renderer updates.
	 */
	final ArrayList<ImageOverlay> mOverlays;
	/**
	 * Subset of mOverlays that a left press can pick up; setMovable only admits overlays already
	 * in mOverlays, and _remove drops entries from both lists.
	 */
	final ArrayList<ImageOverlay> mMovableOverlays;
	private final ArrayList <OverlayManagerListener> mListeners;
	/**
	 * Overlay being drawn with the mouse; while it is non-null, presses shape this selection
	 * instead of starting a move.
	 */
	ImageOverlay mSelectionOverlay;
	/**
	 * The real overlay being dragged; it keeps its place until release, unless a motion listener
	 * accepts an intermediate position.
	 */
	ImageOverlay mOriginalMovingOverlay;
	/**
	 * Dotted copy drawn at the pointer during a drag; it is added to mOverlays and removed when
	 * the drag ends.
	 */
	ImageOverlay mMovingOverlay;
	/**
	 * Image-coordinate pointer position at drag start or at the last accepted position; the drag
	 * offset is measured from it.
	 */
	Point mMovingOverlayReferencePoint;
	public static final Pen PEN_MOVING_OVERLAY = new Pen(Pen.StrokeType.dotted, 1.0f, new Color(0x80, 0x80, 0x40));

    /////////////////////////////////////////////////////////////////
    // constructor
    /////////////////////////////////////////////////////////////////
    public OverlayManager()
	{
        mOverlays = new ArrayList <ImageOverlay>();
		mMovableOverlays = new ArrayList <ImageOverlay>();
        mListeners = new ArrayList <OverlayManagerListener>();
        mSelectionOverlay = null;
        mOriginalMovingOverlay = null;
        mMovingOverlay = null;
        mMovingOverlayReferencePoint = null;
    }

    /////////////////////////////////////////////////////////////////
    // public methods
    /////////////////////////////////////////////////////////////////

    protected void setImageViewer(ImageViewer iv)
    {
    	// Removes the same adapter instances that are added below, so switching viewers leaves no
    	// handlers on the old renderer.
    	if (mImageViewer != null)
    	{
            mImageViewer.getRenderer().setOverlays(null);
			mImageViewer.getRenderer().removeMouseListener(mMouseAdapter);
			mImageViewer. getRenderer().removeMouseMotionListener(mMouseAdapter);
			mImageViewer. getRenderer().removeKeyListener(mKeyListener);
		}
    	mImageViewer = iv;
        synchronized (mOverlays)
		{
			// Pushes the current overlays to the new viewer at once; update() does nothing when
			// the viewer is null.
			update();
		}
    	if (mImageViewer != null)
    	{
            // Focusable so the key listener can receive presses; mousePressed also requests focus
            // for the same reason.
            mImageViewer. getRenderer().setFocusable(true);
			mImageViewer. getRenderer().addMouseListener(mMouseAdapter);
			mImageViewer. getRenderer().addMouseMotionListener(mMouseAdapter);
			mImageViewer. getRenderer().addKeyListener(mKeyListener);
        }
	}

    public PointDouble convertPositionToReferencePosition(Point value)
    {
		// Without a viewer the mapping is the identity, so (12, 30) becomes (12.0, 30.0).
		if (mImageViewer == null)
			return new PointDouble(value.getX(), value.getY());
		else
			return mImageViewer.convertPositionToReferencePosition(value);
    }

    public Point convertReferencePositionToPosition(PointDouble value)
    {
		// Without a viewer the int casts truncate toward zero, so (3.9, -2.5) becomes (3, -2).
		if (mImageViewer == null)
			return new Point((int)value.getX(), (int)value.getY());
		else
			return mImageViewer.convertReferencePositionToPosition(value);
    }

    public double getCalibrationScaleX()
    {
		// A scale of 1.0 without a viewer makes calibrated values equal pixel values.
		if (mImageViewer == null)
			return 1.0;
		else
			return mImageViewer.getCalibrationScaleX();
	}
    public double getCalibrationScaleY()
	{
		if (mImageViewer == null)
			return 1.0;
		else
			return mImageViewer.getCalibrationScaleY();
	}

	public boolean isListener(OverlayManagerListener listener)
	{
		synchronized (mListeners)
		{
			return mListeners.contains(listener);
		}
	}

	public void addListener(OverlayManagerListener listener)
	{
		synchronized (mListeners)
		{
			// Duplicates are ignored, so each listener receives each event once however often it
			// is added.
			if (!mListeners.contains(listener))
				mListeners.add(listener);
		}
	}

	public void removeListener(OverlayManagerListener listener)
	{
		synchronized (mListeners)
		{
			if (mListeners.contains(listener))
				mListeners.remove(listener);
		}
	}

	public void removeAllListeners()
	{
		synchronized (mListeners)
		{
			mListeners.clear();
		}
	}

	public OverlayManagerListener[] getListeners()
	{
		synchronized (mListeners)
		{
			// Notification loops iterate this copy, so a listener may add or remove listeners from
			// inside a callback.
			return mListeners.toArray(new OverlayManagerListener[0]);
		}
	}

    // add overlay to the list
    private void _add(ImageOverlay ov)
    {
        // Callers hold the mOverlays lock; null and already present overlays are ignored.
        if
        (
            ov != null &&
            mOverlays.contains(ov) == false
        )
        {
        	// Gives the overlay this manager as its calibration provider, so its conversions go
        	// through the current viewer or the identity fallback.
        	ov.setCalibrationProvider(this);
			mOverlays.add(ov);
		}
    }

    // remove overlay from list
    private void _remove(ImageOverlay ov)
    {
        if (ov != null)
        {
        	// Removing the original of an active drag also takes its dotted copy off the display
        	// and clears the drag offset.
        	if (ov == mOriginalMovingOverlay && mMovingOverlay != null)
        	{
				mOverlays.remove(mMovingOverlay);
				mMovingOverlay = null;
				mMovingOverlayReferencePoint = null;
			}
        	// Removing the selection overlay also removes the instruction text shown with it.
        	if (ov == mSelectionOverlay && mSelectionOverlay != null)
        	{
				if (mSelectionOverlay != null)
				{
					mOverlays.remove(mSelectionOverlay);
					mSelectionOverlay = null;
					mOverlays.remove(mSelectionMessageOverlay);
					mSelectionMessageOverlay = null;
				}
			}
            if (mOverlays.contains(ov))
			{
				mOverlays.remove(ov);
			}
            if (mMovableOverlays.contains(ov))
			{
				mMovableOverlays.remove(ov);
			}
        }
    }

    public boolean contains(ImageOverlay ov)
    {
		synchronized (mOverlays)
		{
			return mOverlays.contains(ov);
		}
	}

	public void setMovable(ImageOverlay ov, boolean value)
	{
		synchronized (mOverlays)
		{
			// Overlays not yet added are ignored, so add must come before setMovable.
			if (ov != null && mOverlays.contains(ov))
			{
				if (value)
				{
					if (mMovableOverlays.contains(ov) == false)
					{
						mMovableOverlays.add(ov);
					}
				}
				else
				{
					if (mMovableOverlays.contains(ov))
					{
						mMovableOverlays.remove(ov);
						// Making the dragged overlay unmovable ends the drag as aborted, which
						// notifies motion listeners.
						if (mOriginalMovingOverlay == ov)
							stopMouseMove();
					}
				}
			}
        }
	}

	public boolean hasMovableOverlays()
	{
		return mMovableOverlays.size() > 0;
	}
	public boolean hasMouseSelection()
	{
		return mSelectionOverlay != null;
	}
	public ImageOverlay[] getMovableOverlays()
	{
		return mMovableOverlays.toArray(new ImageOverlay[0]);
	}

	// wrap _add with a sync() call and update
	public void add(ImageOverlay ov)
	{
		synchronized (mOverlays)
		{
			_add(ov);
			update();
		}
	}
    // wrap _remove with a sync() call and update
	public void remove(ImageOverlay ov)
	{
		synchronized (mOverlays)
		{
			_remove(ov);
			update();
		}
	}
	// wrap _add with a sync() call and update
	public void add(ImageOverlay[] ovs)
	{
		synchronized (mOverlays)
		{
			// A null array throws here, unlike update(add, remove); null entries are skipped by
			// _add.
			for (ImageOverlay ov : ovs)
			{
				_add(ov);
			}
			update();
		}
	}
    // wrap _remove with a sync() call and update
	public void remove(ImageOverlay[] ovs)
	{
		synchronized (mOverlays)
		{
			for (ImageOverlay ov : ovs)
			{
				_remove(ov);
			}
			update();
		}
	}

    /////////////////////////////////////////////////////////////////
    // remove & add a single overlay and update
    /////////////////////////////////////////////////////////////////
    public void update(ImageOverlay add, ImageOverlay remove)
    {
        synchronized (mOverlays)
        {
            // Removal runs before addition, so passing the same overlay as both leaves it in the
            // list, moved to the end.
            _remove(remove);
			_add(add);
            update();
        }
    }

    /////////////////////////////////////////////////////////////////
    // update the overlays in the image viewer
    /////////////////////////////////////////////////////////////////
    public void update(ImageOverlay[] add, ImageOverlay[] remove)
    {
        synchronized (mOverlays)
        {
            // Either array may be null and is then skipped.
            if (remove != null)
            {
                for (ImageOverlay ov : remove)
				{
            	   _remove(ov);
				}
    		}
    		if (add != null)
            {
               for (ImageOverlay ov : add)
			   {
                  _add(ov);
			   }
		    }
			update();
        }
    }

    public void removeAll()
    {
        synchronized (mOverlays)
        {
           // Only the lists are emptied; the selection, moving and mouse-tracking fields keep
           // their values.
           mOverlays.clear();
		   mMovableOverlays.clear();
           update();
       }
    }

	/**
	 * Zero-length type sample for toArray; being empty, it makes each toArray call allocate a
	 * fresh array.
	 */
	ImageOverlay[] image_overlay_sample = new ImageOverlay[0];

    private void update()
    {
        if (mImageViewer != null)
        {
            synchronized (mOverlays)
            {
				ImageOverlay[] overlays = null;
				// While the renderer is not rendering an image it receives null, so nothing is
				// drawn; the list itself is kept and reappears on a later update.
				if (mImageViewer.getRenderer().isRenderingImage())
				{
					overlays = mOverlays.toArray(image_overlay_sample);
				}
                mImageViewer.getRenderer().setOverlays(overlays);
                mImageViewer.repaintOverlays();
            }
        }
    }

	public void repaintOverlays()
	{
		mImageViewer.repaintOverlays();
	}

	Font mSelectionMessageFont = new Font(Font.MONOSPACED, Font.PLAIN,12);
	/**
	 * Instruction text shown next to a selection; created only when the selection message is
	 * enabled.
	 */
	private ImageOverlay.Text mSelectionMessageOverlay = null;

	public void onSelectionFinished(ImageOverlay selection_overlay)
	{
		for (OverlayManagerListener listener : getListeners())
		{
			// A listener that throws is skipped so the rest are still notified.
			try
			{
				listener.onOverlayManagerSelectionFinished(selection_overlay);
			}
			catch (Exception ex)
			{
			}
		}
	}

	public boolean onMoveFinished(ImageOverlay moving_overlay)
	{
		for (OverlayManagerListener listener : getListeners())
		{
			try
			{
				// The first listener returning true accepts the move and the rest are not asked;
				// with no accepting listener the caller restores the old position.
				if (listener.onOverlayManagerMoveFinished(moving_overlay))
				{
					return true;
				}
			}
			catch (Exception ex)
			{
			}
		}
		return false;
	}

	public boolean onOverlayMoving(ImageOverlay moving_overlay, Point position)
	{
		for (OverlayManagerListener listener : getListeners())
		{
			// Only motion listeners are asked; as with onMoveFinished, the first true accepts the
			// position.
			if (listener instanceof OverlayManagerMotionListener)
			try
			{
				if (((OverlayManagerMotionListener)listener).onOverlayManagerMoving(moving_overlay, position))
					return true;
			}
			catch (Exception ex)
			{
			}
		}
		return false;
	}
	public void onOverlaySelecting(ImageOverlay selection_overlay)
	{
		for (OverlayManagerListener listener : getListeners())
		{
			if (listener instanceof OverlayManagerMotionListener)
			try
			{
				((OverlayManagerMotionListener)listener).onOverlayManagerSelecting(selection_overlay);
			}
			catch (Exception ex)
			{
			}
		}
	}
	public boolean onOverlayMoveAborted(ImageOverlay moving_overlay)
	{
		for (OverlayManagerListener listener : getListeners())
		{
			if (listener instanceof OverlayManagerMotionListener)
			try
			{
				((OverlayManagerMotionListener)listener).onOverlayManagerMoveAborted(moving_overlay);
			}
			catch (Exception ex)
			{
			}
		}
		// All motion listeners are notified, and the result is false in every case.
		return false;
	}
	public void onOverlaySelectionAborted(ImageOverlay selection_overlay)
	{
		for (OverlayManagerListener listener : getListeners())
		{
			if (listener instanceof OverlayManagerMotionListener)
			try
			{
				((OverlayManagerMotionListener)listener).onOverlayManagerSelectionAborted(selection_overlay);
			}
			catch (Exception ex)
			{
			}
		}
	}

	private boolean mDisplaySelectionMessage = true;

    public void startMouseSelection(ImageOverlay overlay)
    	throws BaseException
    {
		startMouseSelection(overlay, true);
	}
    public void startMouseSelection(ImageOverlay overlay, boolean display_selection_message)
    	throws BaseException
    {
		// Any selection already running ends as aborted, with listeners notified, before the new
		// one starts.
		stopMouseSelection();
		mSelectionOverlay = overlay;
		mDisplaySelectionMessage = display_selection_message;
		add(mSelectionOverlay);

		// The instruction text is placed at the last popup menu location, or at (100, 100) when
		// there is none.
		Point p = mImageViewer.getLastPopupMenuLocation();
		if (p == null)
			p = new Point(100, 100);

		if (mDisplaySelectionMessage)
		{
			// The text uses the selection overlay's pen, so it shares its style.
			mSelectionMessageOverlay =
				new ImageOverlay.Text(
					MessageManager.getFirstClickMsg(),
					mSelectionMessageFont,
					p,
					mSelectionOverlay.getPen()
				);
			add(mSelectionMessageOverlay);
		}
    }

    public void stopMouseSelection()
    {
		stopMouseSelection(true);
	}
    /**
     * The flag is false when a selection finished normally, so listeners hear only the finish and
     * not an abort.
     */
    private void stopMouseSelection(boolean aborted)
    {
		if (mSelectionOverlay != null)
		{
			ImageOverlay ov = mSelectionOverlay;
        	remove(mSelectionOverlay);
    		mSelectionOverlay = null;
			remove(mSelectionMessageOverlay);
			mSelectionMessageOverlay = null;
			if (aborted)
				onOverlaySelectionAborted(ov);
		}
    }

    public void stopMouseMove()
    {
		stopMouseMove(true);
	}
    /**
     * As for selection, aborted is false after a completed drag so only onMoveFinished is
     * reported.
     */
    private void stopMouseMove(boolean aborted)
    {
		if (mMovingOverlay != null)
		{
			ImageOverlay ov = mMovingOverlay;

			remove(mMovingOverlay);
    		mMovingOverlay = null;
    		mMovingOverlayReferencePoint = null;
    		if (aborted)
    			onOverlayMoveAborted(ov);
    	}
    }

    final MouseAdapter mMouseAdapter = new MouseAdapter()
    {
	    // Tracks whether the left button is down, so drags with other buttons only update tracking
	    // and the cursor.
	    private boolean mButtonPressed = false;

	    public void mouseReleased(MouseEvent me)
	    {
		    // Popup triggers and non-left buttons are ignored so context menus do not disturb a
		    // selection or move.
		    if (!me.isPopupTrigger())
		    {
			if (me.getButton() == MouseEvent.BUTTON1)
			{
				try
				{
					mButtonPressed = false;
					onMouseUp(me.getX(), me.getY());
				}
				catch (BaseException ex)
				{
				}
			}
		    }
	    }
	    public void mousePressed(MouseEvent me)
	    {
		    mImageViewer.getRenderer().requestFocus();
		    if (!me.isPopupTrigger())
		    {
				if (me.getButton() == MouseEvent.BUTTON1)
				{
					try
					{
						mButtonPressed = true;
						// Even click counts are double-clicks: in a double-click the first press
						// (count 1) goes to onMouseDown and the second (count 2) to onDoubleClick;
						// a third quick press (count 3) counts as a single press again.
						if (me.getClickCount() % 2 == 0)
						{
							onDoubleClick(me.getX(), me.getY());
						}
						else
						{
							onMouseDown(me.getX(), me.getY());
						}
					}
					catch (BaseException ex)
					{
					}
				}
			}
	    }
	    public void mouseDragged(MouseEvent me)
	    {
		    try
		    {
				// Every drag first runs the motion handling, so tracking text and the polyline end
				// follow the pointer even when no left button is held.
				onMouseMove(me.getX(), me.getY());
			}
			catch (BaseException ex)
			{
			}
		    if (!me.isPopupTrigger())
		    {
			    if (mButtonPressed)
			    {
				    try
				    {
						onMouseDrag(me.getX(), me.getY());
					}
					catch (BaseException ex)
					{
					}
				}
		    }
	    }
	    public void mouseMoved(MouseEvent me)
	    {
			try
			{
				onMouseMove(me.getX(), me.getY());
			}
			catch (BaseException ex)
			{
			}
		}
    };

	final KeyAdapter mKeyListener = new KeyAdapter()
	{
		@Override
		public void keyPressed(KeyEvent e)
		{
			// Any key press aborts the active selection or, if none, the active drag.
			onKeyPressed(e);
		}

		@Override
		public void keyReleased(KeyEvent e)
		{
			onKeyReleased(e);
		}
	};

	Point getImageCoords(final int x, final int y)
	{
		Point p = new Point(x, y);
		// Maps a renderer position to image coordinates, the space that selection and movable
		// overlays are stored in.
		return mImageViewer.convertOverlayCoordToImageCoord(p);
	}
	Point getOverlayCoords(final int x, final int y)
	{
		Point p = new Point(x, y);
		return mImageViewer.convertImageCoordToOverlayCoord(p);
	}

    protected void onMouseDown(int x, int y)
    	throws BaseException
    {
		// From here on x and y are image coordinates, which the hit tests and overlay updates
		// below expect.
		Point point_image = getImageCoords(x, y);
		x = point_image.x;
		y = point_image.y;

		if (mSelectionOverlay != null)
		{
			Point p1 = new Point(x, y);
			// A rectangle or line starts collapsed to the pressed point and grows on drag and
			// release.
			if (mSelectionOverlay instanceof ImageOverlay.Rectangle)
			{
				((ImageOverlay.Rectangle)mSelectionOverlay).update(p1, p1);
			}
			else if (mSelectionOverlay instanceof ImageOverlay.Line)
			{
				((ImageOverlay.Line)mSelectionOverlay).update(p1, p1);
			}
			else if (mSelectionOverlay instanceof ImageOverlay.Polyline)
			{
				// An empty polyline gets two points, a fixed start and an end that follows the
				// pointer; later presses append a new following point, so [a, b] becomes [a, b,
				// p1].
				if (((ImageOverlay.Polyline)mSelectionOverlay).getNumberPoints() == 0)
					((ImageOverlay.Polyline)mSelectionOverlay).update(new Point[]{p1, p1});
				else
					((ImageOverlay.Polyline)mSelectionOverlay).append(p1);
			}
			else if (mSelectionOverlay instanceof ImageOverlay.Dot)
			{
				((ImageOverlay.Dot)mSelectionOverlay).update(p1);
				// to force redraw
				update();
				// a dot is finished with a single click, so the message update is skipped
				ImageOverlay selection_overlay = mSelectionOverlay;
				// A dot is complete after one press, so it finishes at once.
				onSelectionFinished(mSelectionOverlay);
				// only stop mouse selection if the selection_overlay has not been replaced
				if (selection_overlay == mSelectionOverlay)
					stopMouseSelection(false);
				return;
			}
			// Polylines are skipped because their text is refreshed on every move; for the others
			// the text moves 5 pixels right and one font size down, so a press at (40, 60) with a
			// 12-point font puts it at (45, 72).
			if (mDisplaySelectionMessage && !(mSelectionOverlay instanceof ImageOverlay.Polyline))
			{
            	mSelectionMessageOverlay.update(new Point(p1.x + 5, p1.y + mSelectionMessageOverlay.getFont().getSize()));
            	mSelectionMessageOverlay.update(MessageManager.getSecondClickMsg());
            }
            onOverlaySelecting(mSelectionOverlay);
			update();
		}
		else
		if (mImageViewer != null && mImageViewer.isImageDisplayed())
		{
			// look if we have clicked on a movable overlay
			for (ImageOverlay io : mMovableOverlays.toArray(image_overlay_sample))
			{
				// The first movable overlay containing the point wins because of the break below.
				if (io.contains(x, y))
				{
					// A dotted copy is dragged while the original stays in place until the drag is
					// released or a listener accepts a position.
					Point position = io.getPosition();
					// start the move
					mMovingOverlay = io.copy();
					mMovingOverlay.setPen(PEN_MOVING_OVERLAY);
					mMovingOverlay.setPosition(new Point(position.x, position.y));
					mMovingOverlayReferencePoint = new Point(x,y);
					mOriginalMovingOverlay = io;
					add(mMovingOverlay);
					break;
				}
			}
		}
		// Refreshes the cursor, for example to the move cursor once a drag has begun.
		checkCursorType(x, y);
    }

    protected void onDoubleClick(int x, int y)
    	throws BaseException
    {
		Point point_image = getImageCoords(x, y);
		x = point_image.x;
		y = point_image.y;

    	// manage the polygon select
		if (mSelectionOverlay != null && mSelectionOverlay instanceof ImageOverlay.Polyline)
		{
			// we remove the last point as it was set by the last single click
			((ImageOverlay.Polyline)mSelectionOverlay).remove(((ImageOverlay.Polyline)mSelectionOverlay).getNumberPoints()-1);
			// If the double-click was the first action, the first press made [p, p] and removing
			// the last point leaves [p], so the selection aborts with a notification; with two or
			// more points it finishes.
			if (((ImageOverlay.Polyline)mSelectionOverlay).getNumberPoints() < 2)
			{
				// too few points: abort
				stopMouseSelection();
			}
			else
			{
				// finish the selection
				onFinishedSelection();
			}
		}
    }

    protected void onMouseDrag(int x, int y)
    	throws BaseException
    {
		Point point_image = getImageCoords(x, y);
		x = point_image.x;
		y = point_image.y;


    	// 1) IN SELECTION
		if (mSelectionOverlay != null)
		{
			Point p2 = new Point(x, y);
			// Rectangles and lines move their far end; a polyline moves its last,
			// pointer-following point.
			if (mSelectionOverlay instanceof ImageOverlay.Rectangle)
			{
				((ImageOverlay.Rectangle)mSelectionOverlay).update(p2);
			}
			else if (mSelectionOverlay instanceof ImageOverlay.Polyline)
			{
				((ImageOverlay.Polyline)mSelectionOverlay).update(((ImageOverlay.Polyline)mSelectionOverlay).getNumberPoints() - 1, p2);
			}
			else if (mSelectionOverlay instanceof ImageOverlay.Line)
			{
				((ImageOverlay.Line)mSelectionOverlay).update(p2);
			}
			// The message reports from the overlay's position to the current point.
			Point p1 = mSelectionOverlay.getPosition();
			if (mDisplaySelectionMessage)
			{
            	mSelectionMessageOverlay.update(MessageManager.getSecondClickMsg() + "\n(" + p1.x + "," + p1.y + ")  to (" + p2.x + "," + p2.y + ")");
			}
            onOverlaySelecting(mSelectionOverlay);
			update();
		}

    	// 2) MOVING OVERLAY
		if (mMovingOverlay != null)
		{
			final Point absolute_start_position = mOriginalMovingOverlay.getPosition();

			// The offset is taken from the original's position: original at (50, 50), reference
			// (60, 70) and pointer (65, 68) put the copy at (55, 48).
			int pos_x = absolute_start_position.x + (x - mMovingOverlayReferencePoint.x);
			int pos_y = absolute_start_position.y + (y - mMovingOverlayReferencePoint.y);
			mMovingOverlay.setPosition(new Point(pos_x, pos_y));
			// Read back from the copy, so listeners get the position the copy actually took.
			final Point useful_position = mMovingOverlay.getPosition();

            if (onOverlayMoving(mOriginalMovingOverlay, useful_position))
            {
				// callback accepted the new position
				mOriginalMovingOverlay.setPosition(useful_position);
		    	// After an accepted step the reference moves to the pointer, because the original
		    	// now sits at the new position; without it the next offset would be applied twice.
		    	mMovingOverlayReferencePoint = new Point(x,y);
			}
			update();

		}
    }

    protected void onMouseUp(int x, int y)
    	throws BaseException
    {
		Point point_image = getImageCoords(x, y);
		x = point_image.x;
		y = point_image.y;

    	// 1) IN SELECTION
		if (mSelectionOverlay != null)
        {
			Point p2 = new Point(x, y);
			if (mSelectionOverlay instanceof ImageOverlay.Rectangle)
			{
				((ImageOverlay.Rectangle)mSelectionOverlay).update(p2);
			}
			else if (mSelectionOverlay instanceof ImageOverlay.Line)
			{
				((ImageOverlay.Line)mSelectionOverlay).update(p2);
			}
			update();

			// Polylines are not finished by a release; only a double-click ends them.
			if (!(mSelectionOverlay instanceof ImageOverlay.Polyline))
			{
				onFinishedSelection();
			}
		}

    	// 2) MOVING OVERLAY
		if (mMovingOverlay != null)
		{
			final Point start_position = mOriginalMovingOverlay.getPosition();
			// Kept so the original can be put back when no listener accepts the move.
			final Point restore = (Point)start_position.clone();
			int pos_x = start_position.x + (x - mMovingOverlayReferencePoint.x);
			int pos_y = start_position.y += (y - mMovingOverlayReferencePoint.y);
			mOriginalMovingOverlay.setPosition(new Point(pos_x, pos_y));

			if (!onMoveFinished(mOriginalMovingOverlay))
			{
				mOriginalMovingOverlay.setPosition(restore);
			}
            // The drag ends without an abort notification, as onMoveFinished already reported the
            // outcome.
            stopMouseMove(false);
         }
		 checkCursorType(x, y);
    }


	private void onFinishedSelection()
	{
		// A listener may start a new selection inside the callback; the check below keeps that new
		// selection alive.
		ImageOverlay selection_overlay = mSelectionOverlay;
	    onSelectionFinished(mSelectionOverlay);
		// only stop mouse selection if the selection_overlay has not been replaced
		if (selection_overlay == mSelectionOverlay)
			stopMouseSelection(false);
	}

    protected void onMouseMove(int x, int y)
    	throws BaseException
    {
		Point point_image = getImageCoords(x, y);
		x = point_image.x;
		y = point_image.y;

    	// 1) IN SELECTION
		if (mSelectionOverlay != null)
		{
			Point p = new Point(x,y);
			// The last polyline point follows the pointer, giving the rubber-band segment to the
			// next click.
			if (mSelectionOverlay instanceof ImageOverlay.Polyline)
			{
				((ImageOverlay.Polyline)mSelectionOverlay).update(((ImageOverlay.Polyline)mSelectionOverlay).getNumberPoints() - 1, p);
			}
			if (mDisplaySelectionMessage)
			{
            	mSelectionMessageOverlay.update(MessageManager.getNextClickMsg() + "\n(" + p.x + "," + p.y + ") ");
			}
            onOverlaySelecting(mSelectionOverlay);
			update();
		}

        // check the cursor type to display
        checkCursorType(x, y);

        // 2) IMAGE DISPLAYED
        if (mImageViewer != null && mImageViewer.isImageDisplayed())
        {
        	// 3) MOUSE TRACKING
        	if (mMouseTrackingOverlay != null)
        	{
            	// Each value is padded to three characters, so (12, 7) shows as "x= 12  y=  7".
            	String format = "x=%3d  y=%3d";
				mMouseTrackingOverlay.update(String.format(format, x, y));
				// The tracking text is added on the first move over a displayed image rather than
				// when tracking starts.
				if (contains(mMouseTrackingOverlay) == false)
				{
					add(mMouseTrackingOverlay);
				}
            }
		}
	}

	public void onKeyPressed(KeyEvent e)
	{
		if (mSelectionOverlay != null)
		{
			// An active selection takes priority; a drag is only aborted when no selection is
			// running.
			stopMouseSelection();
		}
		else if (mMovingOverlay != null)
		{
			stopMouseMove();
		}
	}

	public void onKeyReleased(KeyEvent e)
	{
	}

    /////////////////////////////////////////////////////////////////
    // private methods
    /////////////////////////////////////////////////////////////////

    private void checkCursorType(int x, int y)
    {
		// Crosshair while selecting, move cursor while dragging or over a movable overlay,
		// otherwise the viewer's own cursor.
		Cursor cursor = mImageViewer.getCursor();
		if (mImageViewer != null && mImageViewer.isImageDisplayed())
		{
			if (mSelectionOverlay != null)
			{
				cursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
			}
			else if (mMovingOverlay != null)
			{
				cursor = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
			}
			else
			{
				// Every movable overlay is tested, and any hit gives the move cursor.
				for (ImageOverlay io : mMovableOverlays.toArray(image_overlay_sample))
				{
					if (io.contains(x,y))
					{
						cursor = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
					}
				}
			}
		}
		// only change the cursor if needed
		if (cursor != mImageViewer.getRenderer().getCursor())
			mImageViewer.getRenderer().setCursor(cursor);
	}


	ImageOverlay.Text mMouseTrackingOverlay = null;

	public void startMouseTracking(Font font, Point position, Pen pen)
	{
		stopMouseTracking();
        // The text starts empty and is not added yet; onMouseMove fills and adds it.
        mMouseTrackingOverlay = new ImageOverlay.Text("", font, position, pen);
	}

    public void stopMouseTracking()
    {
    	if (mMouseTrackingOverlay != null)
        {
        	// Removing it takes it off the display; a later start creates a new text overlay.
        	remove(mMouseTrackingOverlay);
    		mMouseTrackingOverlay = null;
    	}
    }

	/**
	 * Move callbacks return whether the move is accepted; a false result from every listener
	 * restores the overlay.
	 */
	public interface OverlayManagerListener
    {
		public void onOverlayManagerSelectionFinished(ImageOverlay moving_overlay);
		// if true the move is accepted
		public boolean onOverlayManagerMoveFinished(ImageOverlay moving_overlay);
	}
	/**
	 * this is the interface for objects that want to be called back when the user is moving the overlay
	 */
	public interface OverlayManagerMotionListener extends OverlayManagerListener
	{
		// notifies listeners while a selection is in progress
		public void onOverlayManagerSelecting(ImageOverlay selection_overlay);
		/**
		 * Sent when a selection ends from a key press, a setMovable change, a new selection or too
		 * few polyline points.
		 */
		public void onOverlayManagerSelectionAborted(ImageOverlay selection_overlay);

		// if true the new moving position is accepted
		public boolean onOverlayManagerMoving(ImageOverlay moving_overlay, Point newposition);
        /**
         * Sent when a drag ends other than by release, such as a key press or the overlay being
         * made unmovable.
         */
        public void onOverlayManagerMoveAborted(ImageOverlay moving_overlay);
	}

}
