/*
 * Slider that shows its value in a small popup above itself while the mouse holds it. A press
 * builds the popup and its menu item, each drag rewrites the item's text with the current value
 * and shows it again, and the release hides and drops them. The value seen during a drag stays in
 * mScrolledPosition until the next press or release.
 */
package org.renveno.gui;

import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;

public class TextBoxSlider extends JSlider 
{
    public TextBoxSlider() 
    {
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent evt) 
            {
                onMouseReleased(evt);
            }
            @Override
            public void mousePressed(MouseEvent evt) 
            {
                onMousePressed(evt);
            }
        });
        
        addMouseMotionListener(new MouseAdapter() {
            @Override
            public void mouseDragged(MouseEvent evt) 
            {
                onMouseDragged(evt);
            }
        });
    }
    
    // Shows the value in a popup above the slider while dragging
    private void showValue(Object value)
    {
        try
        {
            // Outside a press and release the popup is null and nothing is shown; any exception
            // while showing is swallowed.
            if (item == null  ||  pop == null)
                return;
            item.setText(value.toString());
            Rectangle b = this.getBounds();

            // Placed near the middle of the slider and 20 pixels above its top: a 200-pixel-wide
            // slider puts it at x 76.
            int x = b.width / 2 - 24;
            int y = -20;
            pop.show(TextBoxSlider.this, x, y);
            // Unarmed so the item is not drawn highlighted.
            item.setArmed(false);
        }
        catch (Exception ex)
        {
            
        }
    }
    
    private Object mScrolledPosition = null;
    
    private void showScrollPosition(MouseEvent evt)
    {
        mScrolledPosition = this.getValue();
        showValue(mScrolledPosition);
    }
    
    public Object getScrolledValue()
    {
        // Falls back to the slider's value when no drag value is held.
        if (mScrolledPosition == null)
            return this.getValue();
        
        return mScrolledPosition;
    }

    JPopupMenu pop = null;
    JMenuItem item = null;

    public void onMouseDragged(MouseEvent evt) 
    {
        showScrollPosition(evt);
    }
    
    public void onMousePressed(MouseEvent evt) 
    {
        mScrolledPosition = null;
        pop = new JPopupMenu();
        item = new JMenuItem();
        pop.add(item);
        pop.setDoubleBuffered(true);
        pop.setVisible(true);
        showValue("      ");
        showScrollPosition(evt);
    }
    
    public void onMouseReleased(MouseEvent evt) 
    {
        // Expects the popup made by the matching press; clearing both fields makes later showValue
        // calls return early.
        mScrolledPosition = null;
        pop.setVisible(false);
        pop = null;
        item = null;
    }
}
