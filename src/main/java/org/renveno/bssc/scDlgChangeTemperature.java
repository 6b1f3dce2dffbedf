/*
 * Asks for a new thermostat setpoint with a spinner bounded by the thermostat's configured minimum
 * and maximum in steps of 0.5, next to the cached current setpoint and external temperature. Each
 * spinner change recomputes the estimated stabilization time label. OK copies the spinner value
 * into the result and disposes; Cancel only disposes, leaving the result null, which the caller
 * reads through getResult once the dialog closes.
 */
package org.renveno.bssc;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import org.renveno.ctrl.ReadMode;
import org.renveno.dev.namur.SerialThermostat;

/**
 * Asks for a new setpoint of a thermostat, within its configured range, showing its current
 * setpoint and temperature and the time the change should take.
 */
public class scDlgChangeTemperature extends JDialog {

    private final SerialThermostat mThermostat;
    private final JSpinner spSetpoint = new JSpinner();
    private final JLabel lbTime = new JLabel();
    /**
     * Set only by OK, so null after the dialog closes means Cancel or the window was closed.
     */
    private Double mResult = null;

    public scDlgChangeTemperature(Frame parent, boolean modal, SerialThermostat thermostat) {
        super(parent, "Change Temperature - " + thermostat.getName(), modal);
        setName("scDlgChangeTemperature");
        mThermostat = thermostat;
        // Both entries are cast to Double, so they must be present and numeric or the constructor
        // throws.
        double min = (Double) thermostat.getConfigEntry(SerialThermostat.CFG_MIN_VALUE);
        double max = (Double) thermostat.getConfigEntry(SerialThermostat.CFG_MAX_VALUE);
        double setpoint = read(true);
        // SpinnerNumberModel rejects a start value outside its bounds, so the setpoint is clamped,
        // or replaced by min when it could not be read: with min 4, max 40 and a setpoint of 45
        // the spinner starts at 40.
        double value = Double.isNaN(setpoint) ? min : Math.max(min, Math.min(max, setpoint));
        spSetpoint.setModel(new SpinnerNumberModel(value, min, max, 0.5));
        spSetpoint.addChangeListener(e -> updateTime());

        JPanel fields = new JPanel(new GridLayout(0, 2, 6, 4));
        fields.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        fields.add(new JLabel("Current setpoint"));
        // A failed cached read shows here as NaN.
        fields.add(new JLabel(String.format("%.2f", setpoint)));
        fields.add(new JLabel("Current temperature"));
        fields.add(new JLabel(String.format("%.2f", read(false))));
        fields.add(new JLabel("New setpoint"));
        fields.add(spSetpoint);
        fields.add(new JLabel("Estimated time"));
        fields.add(lbTime);
        JButton ok = new JButton("OK"), cancel = new JButton("Cancel");
        ok.addActionListener(e -> {
            mResult = (Double) spSetpoint.getValue();
            dispose();
        });
        cancel.addActionListener(e -> dispose());
        JPanel buttons = new JPanel();
        buttons.add(ok);
        buttons.add(cancel);
        getContentPane().add(fields, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(ok);
        // The change listener only fires on later edits, so the label is filled once for the
        // starting value.
        updateTime();
        pack();
    }

    /**
     * true reads the setpoint and false the external temperature, both from the cache; any failure
     * becomes NaN so the dialog still opens.
     */
    private double read(boolean setpoint) {
        try {
            return setpoint ? mThermostat.getTemperatureSetpoint(ReadMode.CACHED) : mThermostat.getExternalTemperature(ReadMode.CACHED);
        } catch (Exception ex) {
            return Double.NaN;
        }
    }

    private void updateTime() {
        try {
            // The time is divided by 1000 and shown with an "s" suffix; any failure blanks the
            // label instead of breaking the spinner listener.
            lbTime.setText((mThermostat.getStabilizationTime((Double) spSetpoint.getValue()) / 1000) + " s");
        } catch (Exception ex) {
            lbTime.setText("");
        }
    }

    /**
     * @return the new setpoint, or null if cancelled
     */
    public Double getResult() {
        return mResult;
    }
}
