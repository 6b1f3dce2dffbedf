/*
 * Device panel for the cleaning station: four read-only fields show its position, bottom and top
 * piston positions and rotation, refreshed by fillOut. Four buttons share one handler that sends
 * park, wash, dry or reset through the scControl controller and then refreshes the panel. Command
 * errors are reported through onException, while read errors blank every field.
 */
package org.renveno.bssc;

import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.renveno.ctrl.DevicePanel;

/**
 * The cleaning station: its position, pistons and rotation, and the commands to park it, move it
 * to wash or dry, and reset it.
 */
public class scPnCleaningStation extends DevicePanel {

    private final JTextField txtPosition = new JTextField(), txtBottomPiston = new JTextField(),
            txtTopPiston = new JTextField(), txtRotation = new JTextField();
    private final JButton btPark = new JButton("Park"), btWash = new JButton("Wash"),
            btDry = new JButton("Dry"), btReset = new JButton("Reset");

    public scPnCleaningStation() {
        JPanel status = new JPanel(new GridLayout(0, 2, 4, 2));
        // Each pair is a label and its field; a new status line needs a pair here and its field
        // added to fillOut and clear.
        for (Object[] item : new Object[][]{{"Position", txtPosition}, {"Bottom piston", txtBottomPiston}, {"Top piston", txtTopPiston}, {"Rotation", txtRotation}}) {
            status.add(new JLabel((String) item[0]));
            ((JTextField) item[1]).setEditable(false);
            status.add((JTextField) item[1]);
        }
        JPanel commands = new JPanel(new FlowLayout(FlowLayout.LEFT));
        for (JButton bt : new JButton[]{btPark, btWash, btDry, btReset}) {
            commands.add(bt);
            // All buttons share onCommand, which picks the command by comparing the event source.
            bt.addActionListener(e -> onCommand(e.getSource()));
        }
        setLayout(new GridLayout(0, 1));
        add(status);
        add(commands);
    }

    private void onCommand(Object source) {
        try {
            scControl ctr = (scControl) getController();
            // Reset is the final else, so any source other than Park, Wash or Dry resets the
            // station; a new button needs its own test before that branch.
            if (source == btPark)
                ctr.parkCleaningStation();
            else if (source == btWash)
                ctr.moveCleaningStationWash();
            else if (source == btDry)
                ctr.moveCleaningStationDry();
            else
                ctr.resetCleaningStation();
            // Refreshes right after the controller call so the fields show the state it left.
            update();
        } catch (Exception ex) {
            onException(ex, false, true);
        }
    }

    @Override
    protected void initialize() {
    }

    @Override
    protected void fillOut() {
        try {
            scDevCeaningStation station = (scDevCeaningStation) getDevice();
            // String.valueOf shows each value as the station returns it, with no formatting.
            txtPosition.setText(String.valueOf(station.getPosition()));
            txtBottomPiston.setText(String.valueOf(station.getBottomPistonPosition()));
            txtTopPiston.setText(String.valueOf(station.getTopPistonPosition()));
            txtRotation.setText(String.valueOf(station.getRotationPosition()));
        } catch (Exception ex) {
            // A failed read blanks all four fields together.
            clear();
        }
    }

    @Override
    public void clear() {
        for (JTextField txt : new JTextField[]{txtPosition, txtBottomPiston, txtTopPiston, txtRotation})
            txt.setText("");
    }
}
