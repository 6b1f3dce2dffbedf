/*
 * Device panel for the plate table: read-only fields show the named position, the X, Y and Z
 * motors' cached positions and one plate id per slot. Buttons move the table to its default, load,
 * reference and plate offset positions, and a well group picks plate, row, column and a well
 * position to move to. The well spinners are filled at initialize and again whenever the plate
 * spinner changes, and the move turns their 1-based labels back into zero-based indices for the
 * controller.
 */
package org.renveno.bssc;

import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerListModel;

import org.renveno.BaseException;
import org.renveno.ctrl.DevicePanel;
import org.renveno.ctrl.ReadMode;
import org.renveno.data.DataTools;

/**
 * The plate table: its position and the plates in its slots, moves to its default and load
 * positions (and, for the three-plate table, to its reference and plate offset) and to a well.
 */
public class scPnPlateTable extends DevicePanel {

    /**
     * Fills the well selection spinners from the plate table: plates as Roman numerals ("I", "II",
     * ...), rows as letters and columns as numbers, sized from the plate in the selected slot. The
     * plate spinner is hidden for a single plate and the row spinner for a single row.
     */
    public static void updateWellSelectionControls(scControl ctr, JSpinner plate, JSpinner col, JSpinner row) throws BaseException {
        // One Roman-numeral label per plate slot, numbered from 1.
        int plates = ctr.getNumberOfPlatePositions();
        String[] plate_names = new String[plates];
        for (int i = 0; i < plates; i++)
            plate_names[i] = DataTools.convertArabicToRoman(i + 1);
        setListModel(plate, plate_names);
        plate.setVisible(plates > 1);

        // A hidden plate spinner means one slot, index 0; otherwise "III" converts to 3 and then
        // to slot index 2.
        int index = plates > 1 ? DataTools.convertRomanToArabic((String) plate.getValue()) - 1 : 0;
        scDevPlate p = ctr.getCurrentPlate(index);
        // With no plate in the chosen slot the row and column spinners keep their earlier lists.
        if (p == null)
            return;
        String[] rows = new String[p.getRows()];
        // Letters are made from 1-based indices, matching convertLetterToIndex in actionPerformed,
        // which is decremented again there.
        for (int i = 0; i < rows.length; i++)
            rows[i] = String.valueOf(DataTools.convertIndexToLetter(i + 1));
        setListModel(row, rows);
        // Only the row spinner hides for a single entry; the column spinner stays visible.
        row.setVisible(rows.length > 1);
        String[] cols = new String[p.getColumns()];
        for (int i = 0; i < cols.length; i++)
            cols[i] = String.valueOf(i + 1);
        setListModel(col, cols);
    }

    /**
     * Replaces the model only when the list changes, keeping the value when it is still listed.
     */
    private static void setListModel(JSpinner spinner, String[] values) {
        // Returning early on an unchanged list keeps the selection and stops needless model swaps
        // when the plate spinner's change listener calls back into this method.
        if (spinner.getModel() instanceof SpinnerListModel
                && ((SpinnerListModel) spinner.getModel()).getList().equals(Arrays.asList(values)))
            return;
        Object value = spinner.getValue();
        spinner.setModel(new SpinnerListModel(values));
        // A value missing from the new list leaves the spinner on the first entry: column "12"
        // becomes "1" when a 6-column plate is selected.
        if (Arrays.asList(values).contains(value))
            spinner.setValue(value);
    }

    private final JTextField txtPosition = new JTextField();
    private final JTextField txtX = new JTextField(), txtY = new JTextField(), txtZ = new JTextField();
    private final JTextField txtPlates = new JTextField();
    private final JButton btDefault = new JButton("Default"), btLoad = new JButton("Load");
    private final JButton btReference = new JButton("Reference"), btOffset = new JButton("Plate Offset");
    private final JSpinner spPlate = new JSpinner(), spRow = new JSpinner(), spCol = new JSpinner();
    private final JComboBox cbWellPosition = new JComboBox(scDevPlateTable.WellPosition.values());
    private final JButton btMoveWell = new JButton("Move to Well");

    public scPnPlateTable() {
        JPanel status = new JPanel(new GridLayout(0, 2, 4, 2));
        for (Object[] item : new Object[][]{{"Position", txtPosition}, {"X", txtX}, {"Y", txtY}, {"Z", txtZ}, {"Plates", txtPlates}}) {
            status.add(new JLabel((String) item[0]));
            ((JTextField) item[1]).setEditable(false);
            status.add((JTextField) item[1]);
        }
        JPanel moves = new JPanel(new FlowLayout(FlowLayout.LEFT));
        moves.add(btDefault);
        moves.add(btLoad);
        moves.add(btReference);
        moves.add(btOffset);
        JPanel well = new JPanel(new FlowLayout(FlowLayout.LEFT));
        well.setBorder(BorderFactory.createTitledBorder("Well"));
        well.add(spPlate);
        well.add(spRow);
        well.add(spCol);
        well.add(cbWellPosition);
        well.add(btMoveWell);
        setLayout(new GridLayout(0, 1));
        add(status);
        add(moves);
        add(well);
        for (JButton bt : new JButton[]{btDefault, btLoad, btReference, btOffset, btMoveWell})
            bt.addActionListener(this);
        // Choosing another plate resizes the row and column spinners to the plate in that slot;
        // the plate list itself is left as is while unchanged.
        spPlate.addChangeListener(e -> {
            try {
                updateWellSelectionControls((scControl) getController(), spPlate, spCol, spRow);
            } catch (Exception ex) {
                onException(ex, false, false);
            }
        });
    }

    @Override
    protected void initialize() {
        try {
            scControl ctr = (scControl) getController();
            // Reference and plate offset moves exist only for the multi-plate table, so both
            // buttons hide for a single plate.
            btReference.setVisible(!ctr.isSinglePlate());
            btOffset.setVisible(!ctr.isSinglePlate());
            updateWellSelectionControls(ctr, spPlate, spCol, spRow);
        } catch (Exception ex) {
            onException(ex, false, false);
        }
    }

    @Override
    protected void fillOut() {
        try {
            scControl ctr = (scControl) getController();
            scDevPlateTable table = (scDevPlateTable) getDevice();
            txtPosition.setText(table.getCurrentPosition());
            // Cached motor positions are shown to two decimals, without querying the motors.
            txtX.setText(DataTools.convertDoubleToString(table.mMotorX.getPosition(ReadMode.CACHED), 2));
            txtY.setText(DataTools.convertDoubleToString(table.mMotorY.getPosition(ReadMode.CACHED), 2));
            txtZ.setText(DataTools.convertDoubleToString(table.mMotorZ.getPosition(ReadMode.CACHED), 2));
            ArrayList<String> plates = new ArrayList<String>();
            for (int i = 0; i < ctr.getNumberOfPlatePositions(); i++)
                plates.add(String.valueOf(ctr.getCurrentPlateId(i)));
            txtPlates.setText(String.join(" ", plates));
        } catch (Exception ex) {
            clear();
        }
    }

    @Override
    public void clear() {
        for (JTextField txt : new JTextField[]{txtPosition, txtX, txtY, txtZ, txtPlates})
            txt.setText("");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Events not coming from a button are left to the DevicePanel handler.
        if (!(e.getSource() instanceof JButton)) {
            super.actionPerformed(e);
            return;
        }
        try {
            scControl ctr = (scControl) getController();
            if (e.getSource() == btDefault)
                ctr.movePlateDefault();
            else if (e.getSource() == btLoad)
                ctr.movePlateLoadPosition();
            else if (e.getSource() == btReference)
                ctr.movePlateReferencePosition();
            else if (e.getSource() == btOffset)
                ctr.movePlateOffset();
            else if (e.getSource() == btMoveWell) {
                // Hidden spinners stand for a single plate or row and give 1; all three 1-based
                // values are then reduced by one, so plate "II", row index 3 and column "5" become
                // 1, 2 and 4.
                int plate = spPlate.isVisible() ? DataTools.convertRomanToArabic((String) spPlate.getValue()) : 1;
                int row = spRow.isVisible() ? DataTools.convertLetterToIndex(((String) spRow.getValue()).charAt(0)) : 1;
                int col = Integer.valueOf((String) spCol.getValue());
                ctr.movePlateWell(plate - 1, row - 1, col - 1, (scDevPlateTable.WellPosition) cbWellPosition.getSelectedItem());
            }
            // Refreshes once the move call returns so the position fields follow it.
            update();
        } catch (Exception ex) {
            onException(ex, false, true);
        }
    }
}
