/*
 * Measures distances on an image viewer with a calibrated, two-headed arrow and a label that shows
 * its length. start registers this object as a listener of the viewer's overlay manager and arms a
 * mouse selection with a fresh selection arrow and a live label. While the user drags,
 * onOverlayManagerSelecting hides the previous result and refreshes the label. When the drag ends,
 * the selection's position and size go to define, which builds the persistent arrow and label, and
 * a new selection arrow is armed for the next measurement. stop removes the overlays and
 * unregisters the listener.
 */
package org.renveno.imaging;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.util.Timer;

import org.renveno.BaseException;
import org.renveno.data.DataTools;
import org.renveno.gui.GUITools;

public class Scaler implements OverlayManager.OverlayManagerMotionListener 
    {  
    /**
     * Shared with the viewer: every overlay added here and every callback this class receives goes
     * through it, and it is also the calibration provider of each arrow and label.
     */
    final OverlayManager mOverlayManager;
    final ImageViewer mViewer;
    /**
     * Arrow and label of the last finished measurement, null until define runs and again after
     * stop; volatile so the unsynchronized getters below see writes made under the lock.
     */
    volatile ImageOverlay.Arrow mArrow;
    /**
     * Arrow and label tied to the mouse selection in progress; the callbacks compare incoming
     * overlays to mSelectionArrow by identity.
     */
    volatile ImageOverlay.Arrow mSelectionArrow;
    volatile ImageOverlay.Text mText;
    volatile ImageOverlay.Text mSelectionText;
    /**
     * The pens, background and font are read only when newArrow and newText build an overlay, so
     * changing them affects the next measurement, not overlays already shown.
     */
    Pen mArrowPen = new Pen(new Color(0, 180, 0));
    Pen mTextPen = new Pen(new Color(0, 60, 0));
    Color mTextBackgroundColor = null;
    Font mTextOverlayFont = new Font("Monospaced", Font.PLAIN, 11);
    
    public void setArrowPen(Pen pen)
        {
        mArrowPen = pen;
        }
    public Pen getArrowPen()
        {
        return mArrowPen;
        }
    public void setTextPen(Pen pen)
        {
        mTextPen = pen;
        }
    public Pen getTextPen()
        {
        return mTextPen;
        }
    public void setTextBackColor(Color color)
        {
        mTextBackgroundColor = color;
        }
    public Color getTextBackColor()
        {
        return mTextBackgroundColor;
        } 
    public void setTextFont(Font font)
        {
        mTextOverlayFont = font;
        }
    public Font getTextFont()
        {
        return mTextOverlayFont;
        }
    
    private Timer mTimerUpdate = null;
    
    public Scaler(ImageViewer viewer)
        {
        mOverlayManager = viewer.getOverlayManager();
        mViewer = viewer;
        // Only the default text pen is switched to XOR drawing here; a pen given later to
        // setTextPen is used as it is.
        mTextPen.setXOR(true);
        }
    /**
     * Each arrow takes its calibration from the overlay manager, which setText relies on when it
     * reads the reference length.
     */
    private ImageOverlay.Arrow newArrow()
        {
        ImageOverlay.Arrow arrow = new ImageOverlay.Arrow(mArrowPen);
        arrow.setCalibrated(true);
        arrow.setBidirectional(true);
        arrow.setArrowSize(5);
        arrow.setCalibrationProvider(mOverlayManager);
        return arrow;
        }
    private ImageOverlay.Text newText()
        {
        // Labels start empty; setText fills in their text and position later.
        ImageOverlay.Text text = new ImageOverlay.Text("", mTextOverlayFont, mTextPen);
        text.setBackground(mTextBackgroundColor);
        text.setCalibrated(true);
        text.setCalibrationProvider(mOverlayManager);                    
        return text;
        }
    

    public synchronized void start() throws BaseException
        {
        // Calling stop first means a repeated start leaves one listener registration and no
        // overlays from the earlier run.
        stop();

        mOverlayManager.remove(mSelectionArrow);
        mOverlayManager.remove(mSelectionText);
        mOverlayManager.addListener(this);
        mSelectionArrow = newArrow();
        mSelectionText = newText();
        // The selection arrow is handed to the manager's mouse selection rather than added
        // directly, while the label is added as a plain overlay so it can show the length during
        // the drag.
        mOverlayManager.startMouseSelection(mSelectionArrow, false);
        mOverlayManager.add(mSelectionText);
        }    
    
    public synchronized void define(Point position, Dimension size)
        {
        // Any previous measurement is removed first, so at most one finished arrow and label are
        // shown; define also works without start, for placing a measurement from code.
        mOverlayManager.remove(mArrow);
        mOverlayManager.remove(mText);
        mArrow = newArrow();
        mArrow.setPosition(position);
        mArrow.setSize(size);
        mText = newText();
        
        mOverlayManager.add(mArrow);
        mOverlayManager.add(mText);
        
        setText(mText, mArrow);
        }
       
    public synchronized boolean isStarted()
        {
        // Started means registered as a listener, which in this class only start does and stop
        // undoes.
        return mOverlayManager.isListener(this);
        }
    
    public synchronized void stop()
        {
        mOverlayManager.remove(mArrow);
        mOverlayManager.remove(mSelectionArrow);
        mOverlayManager.remove(mText);
        mOverlayManager.remove(mSelectionText);
        mOverlayManager.removeListener(this);
        mArrow = null;
        mSelectionArrow = null;
        mText = null;
        }


    public void onOverlayManagerSelectionFinished(ImageOverlay selection_overlay)
        {
        // Identity check, so selections of other overlays made through the same manager are
        // ignored.
        if (selection_overlay == mSelectionArrow)
            { 
            try
                {
                // A new selection arrow is armed before the finished one becomes the measurement,
                // so the user can drag again at once; the live label is cleared and added back
                // with it.
                mSelectionArrow = newArrow();
                mSelectionText.setText("");
                mOverlayManager.remove(mSelectionText);
                mOverlayManager.startMouseSelection(mSelectionArrow, false);
                mOverlayManager.add(mSelectionText);
                }
            catch (BaseException ex)
                {
                }
            // A BaseException from re-arming is swallowed, so the finished selection is still
            // recorded, using the old selection arrow's position and size.
            define(selection_overlay.getPosition(), selection_overlay.getSize());
            }
        }

    public boolean onOverlayManagerMoveFinished(ImageOverlay moving_overlay)
        {
        return false;
        }

    public boolean onOverlayManagerMoving(ImageOverlay moving_overlay,
            Point position)
        {
        return false;
        }


    public void onOverlayManagerMoveAborted(ImageOverlay moving_overlay)
        {
        }

    public void onOverlayManagerSelectionAborted(ImageOverlay selection_overlay)
        {
        // An aborted drag only clears the live label; a previous measurement already hidden by
        // onOverlayManagerSelecting stays removed.
        if (selection_overlay == mSelectionArrow)
            {
            mSelectionText.setText("");
            }
        }

    public void onOverlayManagerSelecting(ImageOverlay selection_overlay)
        {
        if (selection_overlay == mSelectionArrow)
            {
            // While dragging, the last finished measurement is hidden and the live label follows
            // the selection arrow's current length.
            mOverlayManager.remove(mArrow);
            mOverlayManager.remove(mText);
            
            setText(mSelectionText, mSelectionArrow);
            }
        }

    
    /**
     * Display unit of the label; setText treats the measured length as millimetres and scales it
     * by 1/1000 for m and by 1000 for um.
     */
    public enum Unit
        {
        m,
        mm,
        um
        }
    
    private Unit mUnit = Unit.mm;
    
    public Unit getUnit()
        {
        return mUnit;
        }
    
    public void setUnit(Unit value)
        {
        mUnit = value;
        }
    
    /**
     * Digit count passed to DataTools.convertDoubleToString when the length is formatted.
     */
    private int mDigits = 2;
    
    public int getDigits()
        {
        return mDigits;
        }
    
    public void setDigits(int value)
        {
        mDigits = value;
        }
    
    private void setText(ImageOverlay text, ImageOverlay arrow)
        {
        try
            {
            arrow.getLenght();
            // The reference length is taken as millimetres; for example 12.5 is formatted from
            // 0.0125 for m and from 12500 for um, followed by the unit suffix.
            double size_mms = arrow.getReferenceLenght();

            String str = "";            

            switch (mUnit)
                {
                case m:
                    str = DataTools.convertDoubleToString(size_mms / 1000.0, getDigits()) + "m";  
                    break;
                case mm:
                    str = DataTools.convertDoubleToString(size_mms, getDigits()) + "mm";  
                    break;
                case um:
                    str = DataTools.convertDoubleToString(size_mms * 1000.0, getDigits()) + "um"; 
                    break;                    
                }
            
            // The position is cloned so moving it to the centre does not alter the arrow; position
            // (10, 20) and size (101, 40) give centre (60, 40), the half width truncated by
            // integer division.
            Point center = (Point)arrow.getPosition().clone();
            
            center.x += arrow.getSize().width / 2;
            center.y += arrow.getSize().height / 2;

            // The text origin comes from the centre, the string and the font metrics of the
            // viewer's renderer, so the label is placed relative to the arrow's midpoint.
            Point origin = GUITools.getTextPosition(center, str, mViewer.getRenderer().getGraphics().getFontMetrics(mTextOverlayFont));
            
            text.setPosition(origin);
            text.setText(str);
            }
        catch (Exception ex)
            {
            // Any failure is printed and leaves the label's text and position unchanged.
            System.err.println(ex);
            }
        }

    /**
     * Return null when no measurement is defined, otherwise the finished arrow's own size or
     * position.
     */
    public Dimension getSize()
        {
        if (mArrow == null)
            return null;
        return mArrow.getSize();
        }

    public Point getPosition()
        {
        if (mArrow == null)
            return null;
        return mArrow.getPosition();
        }
    
    public boolean isDefined()
        {        
        return mArrow != null;
        }
    }
