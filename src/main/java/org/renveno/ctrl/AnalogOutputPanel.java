/*
 * Shows an analog output as a slider and writes the slider position to the bound IO.AnalogOutput
 * device. A user's drag reaches the device through slValueStateChanged, onValueScrollChanged and
 * then setValue. The reverse path is fillOut, which copies the device value back onto the slider.
 * The shared mInitialized and mUpdatingViewers flags stop writes before initialize has run and
 * while clear or fillOut move the slider from code, so device readbacks don't echo back as new
 * writes.
 */
package org.renveno.ctrl;

import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.renveno.BaseException;
import org.renveno.data.Logger;
import org.renveno.gui.TextBoxSlider;

/**
 * A panel to be used in controlling an {@link AnalogOutput}.
 */
public class AnalogOutputPanel extends AnalogInputPanel {

    /**
     * Create an AnalogOutputPanel to handle cases when a new instance needs to be created at
     * design time
     */
    public AnalogOutputPanel() {
        initComponents();
    }

    /**
     * The bound device must be an IO.AnalogOutput; with any other device the cast throws.
     */
    protected void setValue(int value) throws BaseException {
    	IO.AnalogOutput device = (IO.AnalogOutput) getDevice();
        device.setValue(value);
    }

    /**
     * Runs after the superclass constructor has built its own layout, so the new GroupLayout makes
     * the slider the only laid-out component. The 0..1000 range set here holds until initialize
     * reads the device limits.
     */
    private void initComponents() {
        slValue = new TextBoxSlider();

        ResourceBundle bundle = ResourceBundle.getBundle("org/renveno/resources/MessagesBundle");
        setBorder(BorderFactory.createTitledBorder(bundle.getString("DeviceStr")));

        slValue.setMajorTickSpacing(100);
        slValue.setMaximum(1000);
        slValue.setMinorTickSpacing(20);
        slValue.setPaintLabels(true);
        slValue.setPaintTicks(true);
        slValue.setValue(0);
        slValue.setFocusable(false);
        slValue.setName("slValue"); // NOI18N
        slValue.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent evt) {
                slValueStateChanged(evt);
            }
        });

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(slValue, GroupLayout.DEFAULT_SIZE, 206, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(slValue, GroupLayout.PREFERRED_SIZE, 37, Short.MAX_VALUE)
        );
    }

    private void slValueStateChanged(ChangeEvent evt) {
        // Acts only once a drag is released, so the device gets one write per drag rather than one
        // for every intermediate position.
        if (!slValue.getValueIsAdjusting()) {
            onValueScrollChanged();
        }
    }

    private void onValueScrollChanged() {
        try {
            if (!mInitialized || mUpdatingViewers) {
                return;
            }

            int slider_position = (Integer) slValue.getScrolledValue();
            setValue(slider_position);
        } catch (Exception ex) {
            onException(ex, false, true);
        }

    }

    @Override
    public void clear() {
        // The flag makes onValueScrollChanged ignore this reset, so clearing the panel doesn't
        // write the minimum to the device.
        mUpdatingViewers = true;
        slValue.setValue(slValue.getMinimum());
        mUpdatingViewers = false;
    }
    private boolean mInitialized = false;
    
    @Override
    protected void initialize() {
        try {
            IO.AnalogOutput device = (IO.AnalogOutput) getDevice();
            double min = device.getMinValue();
            double max = device.getMaxValue();

            // A NaN limit falls back to 0 for the minimum or 1000 for the maximum.
            if (Double.isNaN(min)) {
                min = 0;
            }
            if (Double.isNaN(max)) {
                max = 1000;
            }

            slValue.setMinimum((int) min);
            slValue.setMaximum((int) max);

            // Spacing comes from integer division of the range, e.g. 0..1000 gives major ticks
            // every 100, minor ticks every 20 and labels every 200; a range under 50 gives a minor
            // spacing of 0.
            int range = (int) (max - min);
            slValue.setMajorTickSpacing(range / 10);
            slValue.setMinorTickSpacing(range / 50);

            slValue.setLabelTable(slValue.createStandardLabels(range / 5));
            
        } catch (Exception ex) {
            Logger.trace(this, ex);
        }
        // Set even when reading the limits failed, so the slider then writes to the device with
        // whatever range was applied.
        mInitialized = true;
    }
    private boolean mUpdatingViewers = false;
    private TextBoxSlider slValue;

    @Override
    protected void fillOut() {
        mUpdatingViewers = true;
        try {
            if (!slValue.getValueIsAdjusting()) {
                IO.AnalogOutput device = (IO.AnalogOutput) getDevice();
                double device_position = device.getValue(getDefaultReadMode());
                int slider_position = (Integer) slValue.getScrolledValue();
                // The slider moves only when it differs from the device by more than half a unit:
                // slider 500 with device 500.3 stays put, while device 501.7 moves it to 501,
                // since the cast truncates.
                if (Math.abs(slider_position - device_position) > 0.5) {
                    slValue.setValue((int) device_position);
                }
            }
        } catch (Exception ex) {
        }
        // Exceptions are swallowed above, so this line always runs and the flag can't stay stuck
        // at true.
        mUpdatingViewers = false;
    }
}
