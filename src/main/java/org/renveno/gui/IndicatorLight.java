/*
 * Shows a text label next to a coloured lamp icon, with an optional one-second blink. setColor
 * swaps the label's icon for the image that getIcon loads from the classpath and remembers the
 * colour in mColor. The blink timer reads mColor on every tick, so colour changes made while
 * blinking are picked up on the next tick. setBlinking starts or stops one lazily created Swing
 * timer, and stopping it restores the steady icon. The text and layout properties are passed
 * straight to the inner label.
 */
package org.renveno.gui;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;
import javax.swing.Timer;

public class IndicatorLight extends javax.swing.JPanel 
{    
    /**
     * The placeholder text and icon set in initComponents are replaced, so a new light starts with
     * empty text and the None icon.
     */
    public IndicatorLight() 
    {
        initComponents();
        
        setText("");
        setColor(Color.None);
    }
    
    /**
     * These are java.awt.Color RGB values, written fully qualified because the nested enum Color
     * hides that name inside this class.
     */
    public static final java.awt.Color BLUE_COLOR = new java.awt.Color(0, 123, 255);
    public static final java.awt.Color YELLOW_COLOR = new java.awt.Color(236, 233, 0);
    public static final java.awt.Color GREEN_COLOR = new java.awt.Color(104, 205, 54);
    public static final java.awt.Color RED_COLOR = new java.awt.Color(255, 54, 3);

    public static enum Color
    {
        None,
        Green,
        Red,
        Yellow,
        Blue
    }
    
    /**
     * Builds the single label and a GroupLayout in which the label starts after the container gap
     * and stretches from a preferred 67 by 31 pixels to fill the panel.
     */
    private void initComponents() {

        lbState = new javax.swing.JLabel();

        setAlignmentX(10.5F);
        setName("Form"); // NOI18N

        lbState.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/renveno/resources/ViewerNone.png"))); // NOI18N
        lbState.setText("Text");
        lbState.setIconTextGap(8);
        lbState.setName("lbState"); // NOI18N

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(lbState, javax.swing.GroupLayout.DEFAULT_SIZE, 67, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(lbState, javax.swing.GroupLayout.DEFAULT_SIZE, 31, Short.MAX_VALUE)
                .addGap(0, 0, 0))
        );
    }

    
    public void setText(String text)
    {
        lbState.setText(text);
    }

    public String getText()
    {
        return lbState.getText();
    }

    /**
     * Kept apart from the icon because blinking replaces the icon with the None image while this
     * keeps the chosen colour.
     */
    private Color mColor = Color.None;
    
    public void setColor(Color color)
    {
        lbState.setIcon(getIcon(color));
        mColor = color;
    }
    
    public Color getColor()
    {
        return mColor;
    }
    
    private boolean mBlinking = false;
    private Timer mBlinkingTimer = null;
    /**
     * Counts only ticks that found a colour set; its parity picks lit or unlit, and it is not
     * reset between blink runs, so a restarted blink may begin on either phase.
     */
    private int mBlinkingCounter = 0;
    
    public boolean getBlinking()
    {
        return mBlinking;
    }
    
    public void setBlinking(boolean value)
    {
        // Repeated calls with the same value do nothing, so the timer is never started twice, and
        // the stop branch is only reached after a start, when the timer exists.
        if (mBlinking != value)
        {
            mBlinking = value;
            if (mBlinking)
            {
                // One timer is kept for the panel's lifetime and restarted on later blinks; its
                // first tick comes after 1000 ms, so the steady icon shows until then.
                if (mBlinkingTimer== null)
                    mBlinkingTimer = new Timer(1000,  new java.awt.event.ActionListener() {
                        public void actionPerformed(ActionEvent e) 
                        {
                            // Alternate between the current color and the "off" icon
                            if (mColor != Color.None){
                                // Even counts show the colour and odd ones the None icon: with Red
                                // set, count 0 shows Red, 1 shows None, 2 shows Red again.
                                if ((mBlinkingCounter++ % 2) == 0)
                                {
                                    lbState.setIcon(getIcon(mColor));
                                }
                                else
                                {
                                    lbState.setIcon(getIcon(Color.None));
                                }
                            }
                        }
                    });
                mBlinkingTimer.start();
            }
            else
            {
                // The label shows the current colour again once blinking stops.
                mBlinkingTimer.stop();
                lbState.setIcon(getIcon(mColor));
            }
        }
    }

    public void setHorizontalTextPosition(int position)
    {
        lbState.setHorizontalTextPosition(position);
    }

    public int getHorizontalTextPosition()
    {
        return lbState.getHorizontalTextPosition();
    }


    public void setIconTextGap(int gap)
    {
        lbState.setIconTextGap(gap);
    }    

    public int getIconTextGap()
    {
        return lbState.getIconTextGap();
    }
    
    /**
     * Loads a fresh icon on each call; None takes the default branch, and a null color throws
     * NullPointerException from the switch.
     */
    public static ImageIcon getIcon(Color color)
    {
        switch (color)
        {
            case Red:
                return new ImageIcon(IndicatorLight.class.getResource("/org/renveno/resources/ViewerRed.png"));
            case Green:
                return new ImageIcon(IndicatorLight.class.getResource("/org/renveno/resources/ViewerGreen.png"));
            case Yellow:
                return new ImageIcon(IndicatorLight.class.getResource("/org/renveno/resources/ViewerYellow.png"));
            case Blue:
                return new ImageIcon(IndicatorLight.class.getResource("/org/renveno/resources/ViewerBlue.png"));
            default:
                return new ImageIcon(IndicatorLight.class.getResource("/org/renveno/resources/ViewerNone.png"));
        }        
    }
    
    private javax.swing.JLabel lbState;
}
