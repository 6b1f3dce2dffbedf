/*
 * Swing panel that shows a motor's position in one text field, in a coordinate system picked from
 * a popup menu, and lets the user type a new target. Typed keys switch the field between display
 * mode and edit mode. While editing, fillOut leaves the text alone, and Enter parses the text and
 * starts a move that does not wait for completion. onTimer can ask the motor to re-read its
 * position before calling update. initialize registers the panel as motor listener and enables the
 * field, and dispose unregisters it.
 */
package org.renveno.ctrl;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTextField;

import org.renveno.BaseException;
import org.renveno.data.DataTools;

public class MotorPosition extends DevicePanel implements Motor.MotorListener {

    public MotorPosition() {
        super(false);
        initComponents();

        // Puts the field in display mode, which also calls update and sets the background colour.
        setEditing(false);

        Motor.CoordinateSystem[] css = Motor.CoordinateSystem.values();
        final JRadioButtonMenuItem[] cs_menu_items = new JRadioButtonMenuItem[css.length];

        int index = 0;
        for (Motor.CoordinateSystem cs : Motor.CoordinateSystem.values()) {
            cs_menu_items[index] = new JRadioButtonMenuItem(cs.toString());
            // Selecting an item switches the panel's system, marks as selected only the item whose
            // text matches the chosen system's name, and redraws the position.
            cs_menu_items[index].addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    try {
                        setCoordinateSystem(cs);
                        for (JRadioButtonMenuItem menu : cs_menu_items) {
                            menu.setSelected(menu.getText().equals(cs.toString()));
                        }
                        fillOut();
                    } catch (Exception ex) {
                        onException(ex, false, true);
                    }
                }
            });
            // Pre-selects the item matching the current system, which is device unless it was
            // changed before this point.
            cs_menu_items[index].setSelected(cs_menu_items[index].getText().equals(getCoordinateSystem().toString()));
            mnuCoordinateSystem.add(cs_menu_items[index++]);
        }
        mPopupMenu.add(mnuCoordinateSystem);
        mPopupMenu.addSeparator();
        JMenuItem mnuSetUserNeutralPosition = new JMenuItem("Set user origin to current position");
        mnuSetUserNeutralPosition.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    // Stores the current device-coordinate position as the motor's user neutral
                    // position, then refreshes the displayed text.
                    getMotor().setUserNeutralPosition(getMotor().getPosition(Motor.CoordinateSystem.device));
                    fillOut();
                } catch (Exception ex) {
                    onException(ex, false, true);
                }
            }
        });
        mPopupMenu.add(mnuSetUserNeutralPosition);

        // Popup triggers are checked on both press and release because which of the two events is
        // the trigger differs between platforms.
        mMouseAdapter = new MouseAdapter() {

            @Override
            public void mouseReleased(MouseEvent e) {
                checkPopup(e);
            }

            @Override
            public void mousePressed(MouseEvent e) {
                checkPopup(e);
            }

            private void checkPopup(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    try {
                        // Any failure to show the menu is ignored.
                        mPopupMenu.show(e.getComponent(), e.getX(), e.getY());
                    } catch (Exception ex) {
                    }
                }
            }
        };
        // Only the text field gets this listener, so the menu opens over the field.
        txtPosition.addMouseListener(mMouseAdapter);
    }
    /**
     * Field initializers run before the constructor body, so these menus exist when the
     * constructor fills them.
     */
    MouseAdapter mMouseAdapter = null;
    JPopupMenu mPopupMenu = new JPopupMenu();
    JMenu mnuCoordinateSystem = new JMenu("Coordinate System");

    /**
     * Overridable hook that the Enter key uses; by default it forwards to the motor, passing sync
     * unchanged.
     */
    protected void move(double value, Motor.CoordinateSystem coordinate_system, boolean sync) throws BaseException {
        getMotor().move(value, coordinate_system, sync);
    }

    /**
     * Builds the single centred text field and routes focus loss and typed keys to the handlers
     * below.
     */
    private void initComponents() {
        txtPosition = new javax.swing.JTextField();

        txtPosition.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        txtPosition.addFocusListener(new java.awt.event.FocusAdapter() {

            @Override
            public void focusLost(java.awt.event.FocusEvent evt) {
                txtPositionFocusLost(evt);
            }
        });
        txtPosition.addKeyListener(new java.awt.event.KeyAdapter() {

            @Override
            public void keyTyped(java.awt.event.KeyEvent evt) {
                txtPositionKeyTyped(evt);
            }
        });

        // Horizontally the field has a preferred width of 52 and can grow without limit;
        // vertically it keeps its default sizes.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(txtPosition, javax.swing.GroupLayout.DEFAULT_SIZE, 52, Short.MAX_VALUE));
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(txtPosition));
    }
    private Boolean mEditing = null; // make sure it is always set on first call

    /**
     * Acts only on a change: leaving edit mode calls update to refresh the shown position, and
     * every change recolours the background.
     */
    private void setEditing(boolean value) {
        // Comparing Boolean objects with != works because autoboxing and Boolean.valueOf both
        // return the shared TRUE or FALSE instance; a null mEditing never matches.
        if (mEditing != Boolean.valueOf(value)) {
            mEditing = value;
            if (!mEditing) {
                update();   // set the current position
            }
            checkBackColor();
        }
    }

    /**
     * Unboxes mEditing, so it relies on the constructor's setEditing(false) having set it.
     */
    private boolean isEditing() {
        return mEditing;
    }

    private void txtPositionKeyTyped(KeyEvent evt) {
        try {
            char c = evt.getKeyChar();
            // When the panel is disabled, any key just leaves edit mode.
            if (!isEnabled()) {
                setEditing(false);
            } else {
                // Digits, minus, both decimal separators and the deletion keys enter edit mode and
                // reach the field as usual.
                if (Character.isDigit(c) || (c == '-') || (c == '.') || (c == ',') || (c == KeyEvent.VK_BACK_SPACE) || (c == KeyEvent.VK_DELETE)) {
                    setEditing(true);

                } else if (c == KeyEvent.VK_ESCAPE || c == KeyEvent.VK_TAB) {
                    // Escape and Tab abandon the typed text; leaving edit mode refreshes the
                    // display.
                    setEditing(false);

                } else if (c == KeyEvent.VK_ENTER) {
                    // Enter parses the text with DataTools and moves in the panel's coordinate
                    // system with sync false. The finally block leaves edit mode whether or not
                    // parsing or moving fails, and the rethrown failure reaches onException
                    // through the outer catch.
                    try {
                        Double position = DataTools.convertStringToDouble(txtPosition.getText());
                        move(position, mCoordinateSystem, false);
                    } catch (Exception ex) {
                        throw ex;
                    } finally {
                        setEditing(false);
                    }
                } else {
                    // Any other character is consumed so it never reaches the field; typing 'a',
                    // for example, leaves the text unchanged.
                    evt.consume();
                }
            }
        } catch (Exception ex) {
            onException(ex, false, true);
        }

    }

    /**
     * Clicking elsewhere drops unfinished input without moving.
     */
    private void txtPositionFocusLost(java.awt.event.FocusEvent evt) {
        setEditing(false);
    }
    private JTextField txtPosition;

    /**
     * A device that is not a Motor makes this cast throw ClassCastException.
     */
    public Motor getMotor() throws BaseException {
        return (Motor) getDevice();
    }

    @Override
    public void dispose() {
        try {
            // Any failure while unregistering is ignored, so the inherited disposal always runs.
            Motor m = getMotor();
            if (m != null) {
                m.removeMotorListener(this);
            }
        } catch (Exception ex) {
        }
        super.dispose();
    }

    @Override
    public void clear() {
        // setText runs under mTextLock, the same lock fillOut uses, so the two writers never
        // overlap.
        synchronized (mTextLock) {
            txtPosition.setText("");
        }
    }

    @Override
    protected void initialize() {
        // Registers for motor events, enables the field in display mode and shows the first
        // position.
        try {
            getMotor().addMotorListener(this);
            enableControls(true);
            setEditing(false);
            update();
        } catch (Exception ex) {
            onException(ex, true, false);
        }
    }
    /**
     * When true, each timer tick first asks the motor to re-read its position.
     */
    boolean mAutoUpdate = false;

    public void setRefreshInterval(int interval_ms, boolean auto_update) {
        mAutoUpdate = auto_update;
        setRefreshInterval(interval_ms);
    }

    public void setRefreshInterval(int interval_ms) {
        // A positive interval starts the inherited timer; zero or a negative value stops it.
        if (interval_ms > 0) {
            startTimer(interval_ms);
        } else {
            stopTimer();
        }
    }

    protected void checkBackColor() {
        // A read-only field gets the disabled colour even in edit mode; otherwise the edit colour
        // or the display colour applies.
        if (!txtPosition.isEditable()) {
            txtPosition.setBackground(DisabledBackColor);
        } else if (isEditing()) {
            txtPosition.setBackground(EditBackColor);
        } else {
            txtPosition.setBackground(DisplayBackColor);
        }
    }

    @Override
    protected void enableControls(boolean enabled) {
        // Disabling leaves edit mode first, so typed text is replaced by the position before the
        // field turns read-only.
        if (!enabled) {
            setEditing(false);
        }
        txtPosition.setEditable(enabled);
        checkBackColor();
    }

    @Override
    protected void onTimer() {
        if (mAutoUpdate) {
            // Failures of updatePosition are ignored, so update still runs.
            try {
                getMotor().updatePosition();
            } catch (Exception ex) {
            }
        }
        update();
    }

    private final Object mTextLock = new Object();

    @Override
    protected void fillOut() {
        try {
            // Skipped while editing so a refresh never overwrites what the user is typing.
            if (!isEditing()) {
                String new_text = getMotor().getPositionStr(mCoordinateSystem, getDefaultReadMode());
                // For free rotation in device or later-declared systems, text starting with 360
                // loses its first two characters, so "360.00" shows as "0.00".
                if (getMotor().getMoveType() == Motor.MoveType.FreeRotation) {
                    if (mCoordinateSystem.ordinal() >= Motor.CoordinateSystem.device.ordinal()) {
                        if (new_text.startsWith("360")) {
                            new_text = new_text.substring(2);
                        }
                    }
                }
                // Writes only when the text differs, which avoids a setText call on every tick.
                if (!new_text.equals(txtPosition.getText())) {
                    synchronized (mTextLock) {
                        txtPosition.setText(new_text);
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure, such as getPositionStr throwing, blanks the field.
            clear();
        }
    }
    // Motor.MotorListener
    @Override
    public void onMoveStarting(Motor device, double destination, double current) throws BaseException {
    }

    /**
     * These callbacks, like onMoveStarting above, are empty, so move and referencing events change
     * nothing in the panel.
     */
    @Override
    public void onMoveStarted(Motor device) {
    }

    @Override
    public void onMoveEnded(Motor device, Exception exception) {
    }

    @Override
    public void onReferencingStarting(Motor device, double current) throws BaseException {
    }

    @Override
    public void onReferencingStarted(Motor device) {
    }

    @Override
    public void onReferencingEnded(Motor device, Exception exception) {
    }
    /**
     * System in which positions are shown and typed moves are made; device by default.
     */
    Motor.CoordinateSystem mCoordinateSystem = Motor.CoordinateSystem.device;

    public Motor.CoordinateSystem getCoordinateSystem() {
        return mCoordinateSystem;
    }

    /**
     * Does not redraw; the menu action calls fillOut after setting it.
     */
    public void setCoordinateSystem(Motor.CoordinateSystem value) {
        mCoordinateSystem = value;
    }

}
