/*
 * Draws three vertical level gauges for the water, detergent and waste tanks inside a titled
 * panel, each with a coloured fill and a percentage or alarm text beneath it. The setters store
 * each reading in a volatile field and request a repaint only when the stored value changes. paint
 * then spreads the three gauges across the width and calls paintTank once per tank. clear resets
 * every level to NaN, which paintTank treats as no reading: the bar is left empty and no
 * percentage is shown. The waste gauge is inverted, so high readings rather than low ones turn it
 * yellow or red.
 */
package org.renveno.bssc;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.renveno.gui.GUITools;
import org.renveno.gui.IndicatorLight;

public class scPnFluidTanks extends JPanel {

    /**
     * Creates new form scPnFluidTanks
     */
    public scPnFluidTanks() {
        // Passing false turns off double buffering for this panel.
        super(false);
        setBorder(BorderFactory.createTitledBorder("Fluid Tanks"));
        initComponents();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        setName("Form"); // NOI18N

        // The layout holds no components, only a stretchable gap with a preferred size of 127 by
        // 86, so the whole area is left for paint to draw into.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 127, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 86, Short.MAX_VALUE)
        );
    }
    /**
     * A NaN level means there is no reading, and paintTank then draws only the outline. The fields
     * are volatile so that a write made on any thread is seen by paint.
     */
    private volatile double water_level = Double.NaN;
    private volatile double detergent_level = Double.NaN;
    private volatile double waste_level = Double.NaN;
    private volatile boolean water_alarm = false;
    private volatile boolean detergent_alarm = false;
    private volatile boolean waste_alarm = false;

    void clear() {
        water_level = Double.NaN;
        detergent_level = Double.NaN;
        waste_level = Double.NaN;
        water_alarm = false;
        detergent_alarm = false;
        waste_alarm = false;
        repaint();
    }

    /**
     * A repaint is requested only when the value differs. NaN never equals itself, so passing NaN
     * repaints every time, even when the level is already NaN.
     */
    void setWaterLevel(double value) {
        if (value != water_level) {
            water_level = value;
            repaint();
        }
    }

    void setDetergentLevel(double value) {
        if (value != detergent_level) {
            detergent_level = value;
            repaint();
        }
    }

    void setWasteLevel(double value) {
        if (value != waste_level) {
            waste_level = value;
            repaint();
        }
    }

    void setWaterAlarm(boolean value) {
        if (value != water_alarm) {
            water_alarm = value;
            repaint();
        }
    }

    void setDetergentAlarm(boolean value) {
        if (value != detergent_alarm) {
            detergent_alarm = value;
            repaint();
        }
    }

    void setWasteAlarm(boolean value) {
        if (value != waste_alarm) {
            waste_alarm = value;
            repaint();
        }
    }

    @Override
    public void paint(Graphics g) {
        super.paint(g);
        try {
            // These are the horizontal centres of the gauges. With a width of 200, detergent sits
            // at 40, water at 100 and waste at 160. Integer division truncates, so a width of 203
            // gives 40, 101 and 160.
            int first_location = (getWidth() / 5) * 1;
            int second_location = getWidth() / 2;
            int third_location = (getWidth() / 5) * 4;
            paintTank(g, "Water", second_location, water_level, water_alarm, false);
            paintTank(g, "Detergent", first_location, detergent_level, detergent_alarm, false);
            paintTank(g, "Waste", third_location, waste_level, waste_alarm, true);
        } catch (Exception ex) {
        }
    }
    private static final Color mGraphColor = new Color(127, 157, 185);

    /**
     * Draws one gauge centred on position. The outline is 10 pixels wide and runs from y 36 down
     * to 24 pixels above the panel bottom. The name sits above it at y 30, and the value text sits
     * 15 pixels below the outline.
     */
    private void paintTank(Graphics g, String name, int position, double value, boolean alarm, boolean inverse) {
        int width = 10;
        int top = 36;
        int bottom = getHeight() - 24;
        int height = bottom - top;
        double threshold_high = 90.0;
        double threshold_medium = 70.0;
        int header_position = 30;
        int trailer_position = bottom + 15;
        if (!Double.isNaN(value)) {
            // Maps a percentage onto the outline, with bottom as 0 and top as 100. With a height
            // of 110, bottom is 86 and top is 36, so 50 gives 50 * -50 / 100 + 86 = 61 and the bar
            // fills 25 of the 50 pixels.
            int level = (int) (value * (top - bottom) / 100.0 + bottom);
            // aux measures how bad the reading is: emptiness (100 - value) for normal tanks and
            // fullness for the inverse tank. A water level of 20 gives aux 80, which reaches the
            // medium threshold and paints yellow; a waste level of 92 gives aux 92 and paints red.
            double aux = inverse ? value : 100 - value;
            if (aux >= threshold_high) {
                g.setColor(IndicatorLight.RED_COLOR);
            } else if (aux >= threshold_medium) {
                g.setColor(IndicatorLight.YELLOW_COLOR);
            } else {
                g.setColor(IndicatorLight.GREEN_COLOR);
            }
            // The fill is drawn before the outline so the border stays on top of the bar.
            g.fillRect(position - width / 2, level, width, bottom - level);
        }
        g.setColor(GUITools.getLookAndFeelControlBorderColor());
        g.drawRect(position - width / 2, top, width, height);
        Font control_font = GUITools.getLookAndFeelControlTextFont();
        g.setColor(GUITools.getLookAndFeelTitleTextColor());
        g.setFont(control_font.deriveFont(10.0f));
        int text_width = SwingUtilities.computeStringWidth(g.getFontMetrics(), name);
        g.drawString(name, position - (text_width / 2), header_position);
        String value_str;
        // An alarm replaces the percentage with bold red text: FULL for the inverse tank and EMPTY
        // otherwise, whatever the level holds.
        if (alarm) {
            g.setFont(control_font.deriveFont(Font.BOLD));
            g.setColor(IndicatorLight.RED_COLOR);
            value_str = inverse ? "FULL" : "EMPTY";
        } else {
            g.setFont(control_font);
            g.setColor(GUITools.getLookAndFeelControlTextColor());
            if (!Double.isNaN(value)) {
                // Math.round gives the nearest whole percent, so 67.5 shows as 68%.
                value_str = String.valueOf(Math.round(value)) + "%";
            } else {
                value_str = "";
            }
        }
        text_width = SwingUtilities.computeStringWidth(g.getFontMetrics(), value_str);
        g.drawString(value_str, position - (text_width / 2), trailer_position);
    }
}
