/*
 * Device panel for spectrometer sample measurement: buttons store a reference or dark readout in
 * the controller or take a sample readout, and fillOut shows the three values, the absorbance
 * computed from them and the controller's real path length. A command is followed by a refresh,
 * and any failure while refreshing blanks every field.
 */
package org.renveno.bssc;

import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.renveno.ctrl.DevicePanel;
import org.renveno.data.DataTools;

/**
 * Sample measurement with the spectrometer: the reference (strobe on, no sample) and dark (strobe
 * off) readouts stored by the controller, and a sample readout, which give the absorbance
 * log10((reference - dark) / (sample - dark)).
 */
public class scPnSpectroSampleMeasure extends DevicePanel {

    private final JTextField txtReference = new JTextField(), txtDark = new JTextField(),
            txtSample = new JTextField(), txtAbsorbance = new JTextField(), txtPathLength = new JTextField();
    private final JButton btReference = new JButton("Store Reference"), btDark = new JButton("Store Dark"),
            btMeasure = new JButton("Measure Sample");
    /**
     * The sample readout lives only in this panel; it starts as NaN, returns to NaN on initialize
     * and is set only by Measure Sample.
     */
    private double mSample = Double.NaN;

    public scPnSpectroSampleMeasure() {
        JPanel values = new JPanel(new GridLayout(0, 2, 4, 2));
        for (Object[] item : new Object[][]{{"Reference", txtReference}, {"Dark", txtDark}, {"Sample", txtSample}, {"Absorbance", txtAbsorbance}, {"Path length", txtPathLength}}) {
            values.add(new JLabel((String) item[0]));
            ((JTextField) item[1]).setEditable(false);
            values.add((JTextField) item[1]);
        }
        JPanel commands = new JPanel(new FlowLayout(FlowLayout.LEFT));
        for (JButton bt : new JButton[]{btReference, btDark, btMeasure}) {
            commands.add(bt);
            bt.addActionListener(e -> onCommand(e.getSource()));
        }
        setLayout(new GridLayout(0, 1));
        add(values);
        add(commands);
    }

    private void onCommand(Object source) {
        try {
            scControl ctr = (scControl) getController();
            if (source == btReference)
                ctr.storeSpectrometerReadout(false);
            else if (source == btDark)
                ctr.storeSpectrometerDarkReadout(false);
            else
                mSample = ctr.readSpectrometer(true);
            update();
        } catch (Exception ex) {
            onException(ex, false, true);
        }
    }

    @Override
    protected void initialize() {
        mSample = Double.NaN;
    }

    @Override
    protected void fillOut() {
        try {
            scControl ctr = (scControl) getController();
            double reference = ctr.getSpectrometerReadout();
            double dark = ctr.getSpectrometerDarkReadout();
            txtReference.setText(DataTools.convertDoubleToString(reference, 2));
            txtDark.setText(DataTools.convertDoubleToString(dark, 2));
            txtSample.setText(DataTools.convertDoubleToString(mSample, 2));
            // A missing dark readout counts as 0: reference 1000, dark 100 and sample 190 give
            // log10(900 / 90) = 1. While no sample has been measured mSample is NaN, so the
            // absorbance is NaN too.
            double absorbance = Math.log10((reference - (Double.isNaN(dark) ? 0 : dark)) / (mSample - (Double.isNaN(dark) ? 0 : dark)));
            txtAbsorbance.setText(DataTools.convertDoubleToString(absorbance, 3));
            // The path length comes straight from the controller and is shown with two decimals.
            txtPathLength.setText(DataTools.convertDoubleToString(ctr.getSpectrometerRealPathLenght(), 2));
        } catch (Exception ex) {
            // A failure on any read blanks every field, including values that were read before it.
            clear();
        }
    }

    @Override
    public void clear() {
        for (JTextField txt : new JTextField[]{txtReference, txtDark, txtSample, txtAbsorbance, txtPathLength})
            txt.setText("");
    }
}
