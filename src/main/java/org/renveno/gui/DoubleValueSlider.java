/*
 * Presents a JSlider as a slider over decimal values, with minimum and maximum labels and a
 * read-only field showing the current value. Each double is stored in the slider as an integer
 * scaled by 10 to the power of mPrecisionDigits, and the getters divide back; update copies the
 * converted values into the labels and field. User moves reach onScrollChanged, which refreshes
 * the texts and notifies the single DoubleValueSliderListener, while setValue changes the slider
 * with that notification suppressed. Set precision before bounds and value, because changing it
 * does not rescale the integers the slider already holds.
 */
package org.renveno.gui;

import javax.swing.GroupLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.renveno.ThreadTools;
import org.renveno.data.DataTools;

public class DoubleValueSlider extends JPanel {

    /**
     * Creates new form DoubleValueSlider.
     */
    public DoubleValueSlider() {
        initComponents();
        // Replaces the placeholder texts from initComponents with values derived from the slider
        // itself.
        update();
    }

    /**
     * Only one listener is kept: setting another replaces it, and null turns notification off.
     */
    private DoubleValueSliderListener mListener = null;

    public void setListener(DoubleValueSliderListener listener) {
        mListener = listener;
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        lbMinimum = new JLabel();
        slSlider = new JSlider();
        lbMaximum = new JLabel();
        txtValue = new JTextField();

        lbMinimum.setText("0.0");
        lbMinimum.setName("lbMinimum"); // NOI18N

        // These are scaled integers; at the default precision of 1 they stand for a range of 1.0
        // to 100.0 with 50.0 selected.
        slSlider.setMaximum(1000);
        slSlider.setMinimum(10);
        slSlider.setValue(500);
        slSlider.setName("slSlider"); // NOI18N
        slSlider.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                slSliderStateChanged(evt);
            }
        });

        lbMaximum.setText("100.0");
        lbMaximum.setName("lbMaximum"); // NOI18N

        txtValue.setEditable(false);
        txtValue.setHorizontalAlignment(JTextField.CENTER);
        txtValue.setText("50.0");
        txtValue.setName("txtValue"); // NOI18N

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(lbMinimum)
                .addGap(0, 0, 0)
                .addComponent(slSlider, GroupLayout.DEFAULT_SIZE, 175, Short.MAX_VALUE)
                .addGap(0, 0, 0)
                .addComponent(lbMaximum)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(txtValue, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(lbMinimum, GroupLayout.DEFAULT_SIZE, 23, Short.MAX_VALUE)
            .addComponent(slSlider, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(lbMaximum, GroupLayout.DEFAULT_SIZE, 23, Short.MAX_VALUE)
            .addComponent(txtValue, GroupLayout.DEFAULT_SIZE, 23, Short.MAX_VALUE)
        );
    }//GEN-END:initComponents

    private void slSliderStateChanged(ChangeEvent evt) {//GEN-FIRST:event_slSliderStateChanged
        onScrollChanged();
    }//GEN-LAST:event_slSliderStateChanged

    private boolean mDisableChangeEvents = false;

    private void onScrollChanged() {
        // Any exception from the text update or the listener is dropped here, so it never
        // propagates into the slider's change notification.
        try {
            // Set only while setValue moves the slider, so programmatic changes update the display
            // but do not reach the listener.
            if (mDisableChangeEvents) {
                return;
            }

            update();
            if (mListener != null) {
                mListener.onSliderChanged(
                        this, getValue());
            }
        }
        catch (Exception ex) {
        }
    }

    private double convertScrollToDouble(int value) {
        return value / getScale();
    }

    private int convertDoubleToScroll(double value) {
        // Rounds to the nearest step: at precision 1, 2.34 becomes 23.4, rounds to 23 and reads
        // back as 2.3.
        return (int)Math.round(value * getScale());
    }

    private double getScale() {
        // Precision 0 gives a scale of 1 and precision 2 a scale of 100, so one slider step is
        // then 0.01.
        return Math.pow(10.0, (double)mPrecisionDigits);
    }

    public String getValueStr() {
        return DataTools.convertDoubleToString(getValue(), mPrecisionDigits);
    }

    public String getMinimumStr() {
        return DataTools.convertDoubleToString(getMinimum(), mPrecisionDigits);
    }

    public String getMaximumStr() {
        return DataTools.convertDoubleToString(getMaximum(), mPrecisionDigits);
    }

    private int mPrecisionDigits = 1;

    public int getPrecisionDigits() {
        return mPrecisionDigits;
    }
    public void setPrecisionDigits(int value) {
        // Only the value field's width is recomputed. The slider's integers are kept, so a slider
        // at 500 reads 50.0 at precision 1 but 5.0 at precision 2, and the label texts stay as
        // they were until the next update.
        mPrecisionDigits = value;
        updateValueFieldSize();
    }

    public double getValue() {
        return convertScrollToDouble(slSlider.getValue());
    }

    public void setValue(double value) {
        int scroll_value = convertDoubleToScroll(value);
        // A value that rounds to the current slider position is ignored, so it causes neither a
        // redraw nor an event.
        if (scroll_value != slSlider.getValue()) {
            mDisableChangeEvents = true;
            // JSlider fires its change event during setValue, and the flag makes onScrollChanged
            // return early, so update is called here directly.
            slSlider.setValue(scroll_value);
            update();
            mDisableChangeEvents = false;
        }
    }

    private void update() {
        txtValue.setText(getValueStr());
        lbMinimum.setText(getMinimumStr());
        lbMaximum.setText(getMaximumStr());
    }

    private void updateValueFieldSize() {
        // Allows about 8 pixels per character of the maximum text, never less than 30; "100.0"
        // gives 40.
        int width = Math.max(getMaximumStr().length() * 8, 30);
        // Compares with the field's current width, which is 0 before the panel is laid out, to
        // decide whether to rebuild. The rebuilt GroupLayout repeats the one from initComponents
        // with only the field width changed.
        if(width != txtValue.getWidth()) {
            GroupLayout layout = new GroupLayout(this);
            this.setLayout(layout);
            layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addComponent(lbMinimum)
                    .addGap(0, 0, 0)
                    .addComponent(slSlider, GroupLayout.DEFAULT_SIZE, 175, Short.MAX_VALUE)
                    .addGap(0, 0, 0)
                    .addComponent(lbMaximum)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(txtValue, GroupLayout.PREFERRED_SIZE, width, GroupLayout.PREFERRED_SIZE))
            );
            layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(lbMinimum, GroupLayout.DEFAULT_SIZE, 23, Short.MAX_VALUE)
                .addComponent(slSlider, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(lbMaximum, GroupLayout.DEFAULT_SIZE, 23, Short.MAX_VALUE)
                .addComponent(txtValue, GroupLayout.DEFAULT_SIZE, 23, Short.MAX_VALUE)
            );
        }
    }

    public boolean getShowMinimum() {
        return lbMinimum.isVisible();
    }
    public void setShowMinimum(boolean b) {
        lbMinimum.setVisible(b);
    }
    public boolean getShowMaximum() {
        return lbMaximum.isVisible();
    }
    public void setShowMaximum(boolean b) {
        lbMaximum.setVisible(b);
    }
    public boolean getShowValue() {
        return txtValue.isVisible();
    }
    public void setShowValue(boolean b) {
        txtValue.setVisible(b);
    }

    public void setMinimum(double value) {
        // Moving a bound can also push the slider's value into the new range; that change goes
        // through onScrollChanged and reaches the listener, because the flag is not set here.
        slSlider.setMinimum(convertDoubleToScroll(value));
        update();
    }

    public double getMinimum() {
        return convertScrollToDouble(slSlider.getMinimum());
    }

    public void setMaximum(double value) {
        // Only the maximum resizes the value field, because the field's width follows the maximum
        // text.
        slSlider.setMaximum(convertDoubleToScroll(value));
        updateValueFieldSize();
        update();
    }

    public double getMaximum() {
        return convertScrollToDouble(slSlider.getMaximum());
    }

    public boolean getValueIsAdjusting() {
        return slSlider.getValueIsAdjusting();
    }
    public void setValueIsAdjusting(boolean b) {
        slSlider.setValueIsAdjusting(b);
    }

    public double getExtent() {
        return convertScrollToDouble(slSlider.getExtent());
    }

    public void setExtent(double extent) {
        slSlider.setExtent(convertDoubleToScroll(extent));
    }

    // Standard Slider Properties
    public int getOrientation()
    {
        return slSlider.getOrientation();
    }
    public void setOrientation(int orientation)
    {
        slSlider.setOrientation(orientation);
    }

    public boolean getInverted()
    {
        return slSlider.getInverted();
    }
    public void setInverted(boolean b)
    {
        slSlider.setInverted(b);
    }

    public double getMajorTickSpacing()
    {
        return convertScrollToDouble(slSlider.getMajorTickSpacing());
    }
    /**
     * The argument is in decimal units and gets scaled: 10 at precision 1 becomes 100 slider
     * steps.
     */
    public void setMajorTickSpacing(int n)
    {
        slSlider.setMajorTickSpacing(convertDoubleToScroll(n));
    }

    public double getMinorTickSpacing()
    {
        return convertScrollToDouble(slSlider.getMinorTickSpacing());
    }
    public void setMinorTickSpacing(int n)
    {
        slSlider.setMinorTickSpacing(convertDoubleToScroll(n));
    }

    public boolean getSnapToTicks()
    {
        return slSlider.getSnapToTicks();
    }
    public void setSnapToTicks(boolean b)
    {
        slSlider.setSnapToTicks(b);
    }

    public boolean getPaintTicks()
    {
        return slSlider.getPaintTicks();
    }
    public void setPaintTicks(boolean b)
    {
        slSlider.setPaintTicks(b);
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JLabel lbMaximum;
    private JLabel lbMinimum;
    private JSlider slSlider;
    private JTextField txtValue;
    // End of variables declaration//GEN-END:variables


    public static void main(String args[]) {
        try {
            // The demo sets precision first, so the bounds 1 and 100 that follow become the slider
            // integers 10 and 1000.
            DoubleValueSlider dsl = new DoubleValueSlider();
            dsl.setPrecisionDigits(1);
            dsl.setMinimum(1);
            dsl.setMaximum(100);
            dsl.setMinorTickSpacing(10);
            dsl.setMajorTickSpacing(10);
            
            JFrame frame = new JFrame();
            frame.add(dsl);
            frame.pack();
            frame.setSize(300, 70);
            frame.setVisible(true);
			
            // Keeps the main thread waiting until the frame is hidden; the process then exits with
            // status 0, even after an error.
            while(frame.isVisible()) {
                ThreadTools.sleepWaitLoop();
            }
        }
        catch (Exception ex) {
            System.err.println(ex);
        }
        System.exit(0);
    }
    
    
    /**
     * Receives the slider and its decimal value after each change that setValue did not suppress.
     */
    public interface DoubleValueSliderListener {
        void onSliderChanged(
                DoubleValueSlider slider, double value);
    }
}
