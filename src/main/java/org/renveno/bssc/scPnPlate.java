/*
 * Lets the user pick a plate type with a spinner and shows the current plate id at each plate
 * position in a read-only field. Changing the spinner value fetches that plate from the scControl
 * controller and passes it to configure. initialize sets the spinner range to run from 1 to the
 * controller's plate type count, and mInitialized records whether that step finished. fillOut
 * refreshes the text field from the controller. The border title and jLabel1 text are read from
 * the resource map of the scApp application instance.
 */
package org.renveno.bssc;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.renveno.BaseException;
import org.renveno.ctrl.Device;
import org.renveno.ctrl.DevicePanel;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

public class scPnPlate extends DevicePanel {

    /**
     * Creates new form scPnPlate
     */
    public scPnPlate() {
        super(false);
        initComponents();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        jPanel2 = new JPanel();
        jLabel4 = new JLabel();
        spPlateID = new JSpinner();
        jLabel5 = new JLabel();
        txtCurPlateId = new JTextField();
        jLabel1 = new JLabel();

        setName("Form"); // NOI18N

        // Strings are looked up in the resource map for this class, reached through the scApp
        // application context, under the keys used below.
        ResourceMap resourceMap = ((scApp) Application.getInstance(scApp.class)).getContext().getResourceMap(scPnPlate.class);
        jPanel2.setBorder(BorderFactory.createTitledBorder(resourceMap.getString("jPanel2.border.title"))); // NOI18N
        jPanel2.setName("jPanel2"); // NOI18N

        jLabel4.setName("jLabel4"); // NOI18N

        // The first model starts at 1 with no lower bound and a maximum of 2. The null minimum is
        // what initialize checks to tell that the model has not yet been sized from the
        // controller.
        spPlateID.setModel(new SpinnerNumberModel(Integer.valueOf(1), null, Integer.valueOf(2), Integer.valueOf(1)));
        spPlateID.setName("spPlateID"); // NOI18N
        // The anonymous listener forwards every spinner value change to spPlateIDStateChanged.
        spPlateID.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                spPlateIDStateChanged(evt);
            }
        });

        jLabel5.setName("jLabel5"); // NOI18N

        txtCurPlateId.setEditable(false);
        txtCurPlateId.setHorizontalAlignment(JTextField.CENTER);
        txtCurPlateId.setName("txtCurPlateId"); // NOI18N

        jLabel1.setText(resourceMap.getString("jLabel1.text")); // NOI18N
        jLabel1.setName("jLabel1"); // NOI18N

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        // Horizontally the row holds jLabel4, then the 48-pixel spinner, then a gap of at least 14
        // pixels that absorbs extra width. After that come jLabel5 and jLabel1, right-aligned in
        // one column, and then the 55-pixel current plate field.
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel4)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(spPlateID, GroupLayout.PREFERRED_SIZE, 48, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 14, Short.MAX_VALUE)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel5, GroupLayout.Alignment.TRAILING)
                    .addComponent(jLabel1, GroupLayout.Alignment.TRAILING))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(txtCurPlateId, GroupLayout.PREFERRED_SIZE, 55, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
        // Vertically all components share one baseline row, with jLabel4 fixed at 14 pixels; the
        // trailing container gap takes any extra height.
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(txtCurPlateId, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel4, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel5)
                    .addComponent(spPlateID, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel1))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // The titled inner panel stretches to the full width but keeps its preferred height.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        );
    }

    private void spPlateIDStateChanged(ChangeEvent evt) {
        try {
            // The model holds Integer values, so the cast unboxes to the index passed to
            // setPlateID. Any failure, including one from the controller lookup, is passed to
            // onException.
            setPlateID((Integer) spPlateID.getValue());
        } catch (Exception ex) {
            onException(ex, true, true);
        }
    }

    /**
     * The controller must be an scControl, or the cast throws. The index is the spinner value,
     * which runs from 1 once initialize has set the range.
     */
    public void setPlateID(int index) throws BaseException {
        scControl ctr = (scControl) getController();
        scDevPlate plate = ctr.getPlate(index);
        setPlate(plate);
    }

    public void setPlate(scDevPlate plate) throws BaseException {
        scControl ctr = (scControl) getController();
        configure(plate);
    }

    @Override
    public void clear() {
    }
    /**
     * Set to false at the start of each initialize call, and set to true only when the spinner
     * range was handled without an exception.
     */
    private boolean mInitialized = false;
    private JLabel jLabel1;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JPanel jPanel2;
    private JSpinner spPlateID;
    private JTextField txtCurPlateId;

    @Override
    protected void initialize() {
        mInitialized = false;
        Device device = null;
        try {
            device = getDevice();
            // The replacement model starts on this selection.
            int cur_plate = 1;
            int num_plates = ((scControl) getController()).getNumberOfPlateTypes();
            // The model is replaced only when it has no lower bound or the plate type count has
            // changed, because a new model resets the selection to 1. getMaximum() holds an
            // Integer, so equals with the autoboxed int compares values.
            if (((SpinnerNumberModel) spPlateID.getModel()).getMinimum() == null
                    || !((SpinnerNumberModel) spPlateID.getModel()).getMaximum().equals(num_plates)) {
                spPlateID.setModel(new SpinnerNumberModel(cur_plate, 1, num_plates, 1));
            }
            mInitialized = true;
        } catch (Exception ex) {
            // An error is reported only if getDevice succeeded, since the message uses the device
            // name. A failure inside getDevice itself is not reported.
            if (device != null) {
                onException(new BaseException("Error initializing " + device.getName() + " panel - " + ex.getMessage()), false, false);
            }
        }
    }

    @Override
    protected void fillOut() {
        // An exception anywhere in the loop skips setText, so the field keeps its previous text.
        try {
            scControl ctr = (scControl) getController();
            String current = "";
            // Builds a space-separated list of ids, one per plate position, with a trailing space:
            // ids 3 and 1 give "3 1 ". With no positions, the field is set to an empty string.
            for (int i = 0; i < ctr.getNumberOfPlatePositions(); i++) {
                current += String.valueOf(ctr.getCurrentPlateId(i)) + " ";
            }
            txtCurPlateId.setText(current);
        } catch (Exception ex) {
        }
    }
}
