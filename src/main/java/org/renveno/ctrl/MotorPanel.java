package org.renveno.ctrl;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

import org.renveno.BaseException;
import org.renveno.MessageManager;
import org.renveno.gui.GUITools;
import org.renveno.task.Invoker;

/**
 * Panel with Jog-bar e pulsanti di controllo per un motore + una text-box per controllare la posizione
 */
public class MotorPanel extends DevicePanel implements Motor.MotorListener
{
    public MotorPanel()
    {
        initComponents();

        // Controls stay disabled until initialize() is called for a device.
        enableControls(false);
        // This overrides the scrollbar range set in initComponents, so it must run after it.
        setJogSpeedSteps(20);
        setupScrollbarButtons();
    }
    
    // The scrollbar's up and down buttons perform a small step when pressed
    private JButton mScrollButtonUp  = null, mScrollButtonDown = null;
    /**
     * Each press on an arrow button moves the motor by one small step. The event handed on is
     * null, which the step handlers do not read.
     */
    private MouseAdapter mMouseAdapterFor  = new MouseAdapter() { @Override public void mousePressed(MouseEvent me) { btMoveForSmallActionPerformed(null); }}; 
    private MouseAdapter mMouseAdapterBack = new MouseAdapter() { @Override public void mousePressed(MouseEvent me) { btMoveBackSmallActionPerformed(null); }}; 

    /**
     * Seeks for the two scrollbar's up and down buttons, and, if found, registers the step listeners on them
     */
    private void setupScrollbarButtons()
    {
        // Seek the up and down scrollbar buttons
        JButton bup = GUITools.getScrollBarButtonUp(scJog);
        // Buttons are compared by identity. When the UI is rebuilt the arrow buttons are replaced,
        // so the listener must move from the old button to the new one, and an unchanged button
        // must not receive a second listener. A button that is not found (null) is left unhooked.
        JButton bdown = GUITools.getScrollBarButtonDown(scJog);
        // Connects the listener to the newly (or reused) buttons
        if (bup != mScrollButtonUp)
        {
            // Disconnects the previous button
            if (mScrollButtonUp != null) mScrollButtonUp.removeMouseListener(mMouseAdapterFor);
            // Connects the next button
            if (bup != null) bup.addMouseListener(mMouseAdapterFor);
            // Stores the up button
            mScrollButtonUp = bup;
        }
        // Connects the listener to the newly (or reused) buttons
        if (bdown != mScrollButtonDown)
        {
            // Disconnects the previous button
            if (mScrollButtonDown != null) mScrollButtonDown.removeMouseListener(mMouseAdapterBack);
            // Connects the next button
            if (bdown != null) bdown.addMouseListener(mMouseAdapterBack);
            // Stores the down button
            mScrollButtonDown = bdown;
        }
    }
    
    
        
    public boolean getShowButtons() { return pnButtons.isVisible(); }
    public void setShowButtons(boolean value) { pnButtons.setVisible(value); }

    public boolean getShowStatus() { return pnStatus.isVisible(); }
    public void setShowStatus(boolean value) { pnStatus.setVisible(value); }

    public boolean getShowJog() { return pnJog.isVisible(); }
    public void setShowJog(boolean value) { pnJog.setVisible(value); }

    public boolean getShowPosition() { return pnPosition.isVisible(); }
    public void setShowPosition(boolean value) { pnPosition.setVisible(value); }

    
    /**
     * Attiva/disattiva il pulsante di referencing
     */
    private boolean mEnableReferencingButton = true;
    /**
     * This can only disable the button. updateControls() re-enables nothing once controls have
     * been disabled.
     */
    public void setEnableReferencingButton(boolean value)
    {
        mEnableReferencingButton = value;
        // Aggiorna lo stato dei controlli
        updateControls();
    }
    public boolean getEnableReferencingButton()
    {
        return mEnableReferencingButton;
    }

    /**
     * Numero di livelli della jog-bar
     */
    private int mJogSpeedSteps;
    public void setJogSpeedSteps(int steps)
    {
        // Imposta i parametri della scrollbar
        mJogSpeedSteps = steps;
        // The extent is a fifth of the steps, never below 1, so the thumb stays visible even for
        // very few steps.
        int extent = Math.max(mJogSpeedSteps / 5, 1);
        // A click in the track moves a tenth of the steps, at least 1; with 20 steps that is 2
        // levels.
        scJog.setBlockIncrement(Math.max(mJogSpeedSteps / 10, 1));
        // A zero unit increment keeps the arrow buttons from moving the thumb; their presses are
        // handled by the step listeners instead.
        scJog.setUnitIncrement(0);
        // JScrollBar caps the value at maximum minus extent, so a maximum of steps + extent makes
        // the reachable values exactly -steps..+steps, with 0 in the middle. For 20 steps this
        // gives min -20, max 24 and values -20..20.
        scJog.setValues(0, extent, -mJogSpeedSteps, mJogSpeedSteps + extent);
    }
    public int getJogSpeedSteps()
    {
        return mJogSpeedSteps;
    }
    
    
    /**
     * Muove assolutamente fino a una coordinata
     * @param value la coordinata di destinazione
     * @param coordinate_system il sistema di coordinate utilizzato quando viene espressa la destinazione
     * @param sync indica se il comando di posizione deve attendere la fine del movimento
     */
    protected void moveAbs(double value, Motor.CoordinateSystem coordinate_system, Boolean sync) throws BaseException
    {
        // All absolute moves from this panel go through here, so a subclass can redirect them. The
        // same applies to the other protected motion hooks below.
        getMotor().move(value, coordinate_system, sync);
    }

    /**
     * Muove relativamente di una distanza
     * @param value la distanza dello spostamento
     * @param coordinate_system il sistema di coordinate utilizzato quando viene espressa la distanza
     * @param sync indica se il comando di posizione deve attendere la fine del movimento
     */
    protected void moveRel(double value, Motor.CoordinateSystem coordinate_system, Boolean sync) throws BaseException
    {
        getMotor().moveRel(value, coordinate_system, sync);
    }
    
    /**
     * Ferma il motore
     */
    protected void stop() throws BaseException
    {
        getMotor().stop();
    }
    
    /**
     * Fa il referencing del motore
     */
    protected void reference() throws BaseException
    {
        getMotor().reference();
    }
    
    /**
     * Imposta la velocità del motore
     */
    protected void setSpeed(double value) throws BaseException
    {
        getMotor().setSpeed(value);
    }
    
    /**
     * Flag che indica se l'operazione di referencing viene eseguita in modo asincrono
     */
    private boolean bAsyncReferencing = true;
    public void setAsyncReferencing(boolean value) { bAsyncReferencing = value; }
    public boolean isAsyncReferencing() { return bAsyncReferencing; }

    /**
     * Fattore di scala per i movimenti
     */
    private double mScaleFactor = 1.0;
    /**
     * In this class the factor scales only the jog speed; step moves are not scaled.
     */
    public void setScaleFactor(double value) { mScaleFactor = value; }
    public double getScaleFactor() { return mScaleFactor; }
    
    /**
     * Modalità che gestisce la posizione corrente del motore, che cioè richiama il metodo di movimento assoluto
     */
    protected class ControlledMotorPosition extends MotorPosition
    {
        /**
         * Lets a position field route its absolute moves through this panel's moveAbs().
         */
        @Override
        protected void move(double position, Motor.CoordinateSystem coordinate_system, boolean block) throws BaseException
        {
            moveAbs(position, coordinate_system, block);
        }
    }
    
    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents()//GEN-BEGIN:initComponents
    {
        pnButtons = new javax.swing.JPanel();
        btStop = new javax.swing.JButton();
        btReferencing = new javax.swing.JButton();
        pnPosition = new javax.swing.JPanel();
        btMoveBackBig = new javax.swing.JButton();
        btMoveBackSmall = new javax.swing.JButton();
        txtPosition = new MotorPosition();
        btMoveForBig = new javax.swing.JButton();
        btMoveForSmall = new javax.swing.JButton();
        pnJog = new javax.swing.JPanel();
        scJog = new javax.swing.JScrollBar();
        lbLimSup = new javax.swing.JTextField();
        lbLimInf = new javax.swing.JTextField();
        pnStatus = new javax.swing.JPanel();
        lbStatus = new javax.swing.JLabel();
        
        // The bundle must define the keys StopStr, ReferencingStr and NotInitializedExceptionMsg,
        // or getString throws while the panel is being built.
        ResourceBundle bundle = ResourceBundle.getBundle("org/renveno/resources/MessagesBundle");
        btStop.setText(bundle.getString("StopStr"));
        btStop.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btStopActionPerformed(evt);
            }
        });
        
        btReferencing.setText(bundle.getString("ReferencingStr"));
        btReferencing.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btReferencingActionPerformed(evt);
            }
        });
        
        GroupLayout pnButtonsLayout = new GroupLayout(pnButtons);
        pnButtons.setLayout(pnButtonsLayout);
        pnButtonsLayout.setHorizontalGroup(
            pnButtonsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnButtonsLayout.createSequentialGroup()
                .addGap(32, 32, 32)
                .addComponent(btStop)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 52, Short.MAX_VALUE)
                .addComponent(btReferencing)
                .addGap(32, 32, 32))
        );
        pnButtonsLayout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new Component[] {btReferencing, btStop});
        
        pnButtonsLayout.setVerticalGroup(
            pnButtonsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnButtonsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(btStop)
                .addComponent(btReferencing))
        );
        pnButtonsLayout.linkSize(javax.swing.SwingConstants.VERTICAL, new Component[] {btReferencing, btStop});
        
        
        btMoveBackBig.setText("<<");
        btMoveBackBig.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btMoveBackBigActionPerformed(evt);
            }
        });
        
        btMoveBackSmall.setText("<");
        btMoveBackSmall.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btMoveBackSmallActionPerformed(evt);
            }
        });
        
        btMoveForBig.setText(">>");
        btMoveForBig.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btMoveForBigActionPerformed(evt);
            }
        });
        btMoveForSmall.setText(">");
        btMoveForSmall.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btMoveForSmallActionPerformed(evt);
            }
        });
        
        GroupLayout pnPositionLayout = new GroupLayout(pnPosition);
        pnPosition.setLayout(pnPositionLayout);
        pnPositionLayout.setHorizontalGroup(
            pnPositionLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnPositionLayout.createSequentialGroup()
                .addComponent(btMoveBackBig)
                .addGap(0, 0, 0)
                .addComponent(btMoveBackSmall)
                .addGap(0, 0, 0)
                .addComponent(txtPosition, GroupLayout.DEFAULT_SIZE, 54, Short.MAX_VALUE)
                .addGap(0, 0, 0)
                .addComponent(btMoveForSmall)
                .addGap(0, 0, 0)
                .addComponent(btMoveForBig))
        );
        pnPositionLayout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new Component[] {btMoveBackBig, btMoveBackSmall, btMoveForBig, btMoveForSmall});
        
        pnPositionLayout.setVerticalGroup(
            pnPositionLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnPositionLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(btMoveBackBig)
                .addComponent(btMoveBackSmall)
                .addComponent(btMoveForBig)
                .addComponent(btMoveForSmall)
                .addComponent(txtPosition, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        );
        pnPositionLayout.linkSize(javax.swing.SwingConstants.VERTICAL, new Component[] {btMoveBackBig, btMoveBackSmall, btMoveForBig, btMoveForSmall, txtPosition});
        
        // These range values are placeholders; the constructor replaces them through
        // setJogSpeedSteps().
        scJog.setBlockIncrement(1);
        scJog.setMaximum(12);
        scJog.setMinimum(-10);
        scJog.setOrientation(javax.swing.JScrollBar.HORIZONTAL);
        scJog.setVisibleAmount(2);
        scJog.setRequestFocusEnabled(true);
        scJog.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent evt) {
                scJogMousePressed(evt);
            }
            @Override
            public void mouseReleased(MouseEvent evt) {
                scJogMouseReleased(evt);
            }
        });
        scJog.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent evt) {
                scJogMouseDragged(evt);
            }
        });
        // Needed to re-hook the step listeners whenever the scrollbar re-adds its arrow buttons.
        scJog.addContainerListener(new ContainerAdapter() {
            @Override
            public void componentAdded(ContainerEvent evt) {
                scJogComponentAdded(evt);
            }
        });
        scJog.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent evt) {
                scJogFocusGained(evt);
            }
            @Override
            public void focusLost(FocusEvent evt) {
                scJogFocusLost(evt);
            }
        });
        
        // The two limit fields serve only as coloured indicators, set in fillOut().
        lbLimSup.setEditable(false);
        lbLimInf.setEditable(false);
        GroupLayout pnJogLayout = new GroupLayout(pnJog);
        pnJog.setLayout(pnJogLayout);
        pnJogLayout.setHorizontalGroup(
            pnJogLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnJogLayout.createSequentialGroup()
                .addComponent(lbLimInf, GroupLayout.PREFERRED_SIZE, 8, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addComponent(scJog, GroupLayout.DEFAULT_SIZE, 234, Short.MAX_VALUE)
                .addGap(0, 0, 0)
                .addComponent(lbLimSup, GroupLayout.PREFERRED_SIZE, 8, GroupLayout.PREFERRED_SIZE))
        );
        pnJogLayout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new Component[] {lbLimInf, lbLimSup});
        
        pnJogLayout.setVerticalGroup(
            pnJogLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(scJog, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
            .addComponent(lbLimSup, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addComponent(lbLimInf, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        );
        pnJogLayout.linkSize(javax.swing.SwingConstants.VERTICAL, new Component[] {lbLimInf, lbLimSup, scJog});
        
        lbStatus.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        // Shown until the first fillOut() replaces it.
        lbStatus.setText(bundle.getString("NotInitializedExceptionMsg"));
        GroupLayout pnStatusLayout = new GroupLayout(pnStatus);
        pnStatus.setLayout(pnStatusLayout);
        pnStatusLayout.setHorizontalGroup(
            pnStatusLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(lbStatus, GroupLayout.DEFAULT_SIZE, 250, Short.MAX_VALUE)
        );
        pnStatusLayout.setVerticalGroup(
            pnStatusLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(lbStatus)
        );
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(pnStatus, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(pnJog, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(pnPosition, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(pnButtons, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(pnPosition, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(pnJog, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(2, 2, 2)
                .addComponent(pnStatus, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(2, 2, 2)
                .addComponent(pnButtons, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        );
        // Gives the position row and the button row the same height.
        layout.linkSize(javax.swing.SwingConstants.VERTICAL, new Component[] {pnButtons, pnPosition});
        
    }//GEN-END:initComponents
    
    /**
     * Unhooks this panel from the motor before disposing. Any failure, such as no device being
     * set, is ignored so that disposal always proceeds.
     */
    @Override
    public void dispose()
    {
        try
        {
            Motor m = getMotor();
            if (m != null) m.removeMotorListener(this);
        }
        catch (Exception ex) { }
        
        super.dispose();
    }
    
    private Motor.CoordinateSystem getRelativeStepCoordinateSystem()
    {
        // Relies on the declaration order of Motor.CoordinateSystem: every system declared up to
        // and including motor is stepped in motor coordinates, and later ones are stepped in the
        // displayed system.
        if (txtPosition.getCoordinateSystem().ordinal() <= Motor.CoordinateSystem.motor.ordinal())
            return Motor.CoordinateSystem.motor;
        else
            return txtPosition.getCoordinateSystem();
    }
    private void btMoveBackBigActionPerformed(ActionEvent evt)//GEN-FIRST:event_btMoveBackBigActionPerformed
    {//GEN-HEADEREND:event_btMoveBackBigActionPerformed
        try
        {
            Motor motor = getMotor();
            // Step moves are asynchronous (sync false), so the event thread does not wait for the
            // motor.
            moveRel( -motor.getLargeStep(), getRelativeStepCoordinateSystem(), false);
        }
        catch (Exception ex) { onException(ex, false, true); }
}//GEN-LAST:event_btMoveBackBigActionPerformed
    
    private void btMoveBackSmallActionPerformed(ActionEvent evt)//GEN-FIRST:event_btMoveBackSmallActionPerformed
    {//GEN-HEADEREND:event_btMoveBackSmallActionPerformed
        try
        {
            Motor motor = getMotor();
            moveRel( -motor.getSmallStep(), getRelativeStepCoordinateSystem(), false);
        }
        catch (Exception ex) { onException(ex, false, true); }
}//GEN-LAST:event_btMoveBackSmallActionPerformed
    
    private void btMoveForSmallActionPerformed(ActionEvent evt)//GEN-FIRST:event_btMoveForSmallActionPerformed
    {//GEN-HEADEREND:event_btMoveForSmallActionPerformed
        try
        {
            Motor motor = getMotor();
            moveRel(motor.getSmallStep(), getRelativeStepCoordinateSystem(), false);
        }
        catch (Exception ex) { onException(ex, false, true); }
}//GEN-LAST:event_btMoveForSmallActionPerformed
    
    private void btMoveForBigActionPerformed(ActionEvent evt)//GEN-FIRST:event_btMoveForBigActionPerformed
    {//GEN-HEADEREND:event_btMoveForBigActionPerformed
        try
        {
            Motor motor = getMotor();
            moveRel(motor.getLargeStep(), getRelativeStepCoordinateSystem(), false);
        }
        catch (Exception ex) { onException(ex, false, true); }
}//GEN-LAST:event_btMoveForBigActionPerformed
    
    private void btStopActionPerformed(ActionEvent evt)//GEN-FIRST:event_btStopActionPerformed
    {//GEN-HEADEREND:event_btStopActionPerformed
        try
        {
            stop();
        }
        catch (Exception ex) { onException(ex, false, true); }
}//GEN-LAST:event_btStopActionPerformed
    
    private void btReferencingActionPerformed(ActionEvent evt)//GEN-FIRST:event_btReferencingActionPerformed
    {//GEN-HEADEREND:event_btReferencingActionPerformed
        
        // Errors are reported inside the runnable because in async mode they would not reach this
        // handler.
        Invoker.Invoke(new Runnable() {
            public void run() {
                try { reference(); }
                catch (Exception ex) { onException(ex, false, true); }
            }
        }, bAsyncReferencing ? Invoker.Mode.async : Invoker.Mode.sync);
}//GEN-LAST:event_btReferencingActionPerformed
    
    /**
     * True while a jog move started by this panel is running. Only then do stopJogging() and the
     * restart check act.
     */
    private boolean mJogging = false;
    /**
     * Integer.MIN_VALUE can never be a scrollbar value, so after a reset the next drag event is
     * always processed, even at the same level.
     */
    private int mCurrentJogSpeed = Integer.MIN_VALUE;
    /**
     * Jog by dragging: the scrollbar value is a signed speed level, and the motor runs toward the
     * current max (positive) or min (negative) limit until the value returns to 0. If the motor
     * can change speed on the fly, speed is |level / mJogSpeedSteps| × default speed × scale
     * factor; with 20 steps, level -5 gives a quarter of the default speed. Otherwise the full
     * default × scale speed is set once, when jogging starts. Any failure ends jogging, centres
     * the bar and stops the motor, and the error is swallowed.
     */
    private void scJogMouseDragged(MouseEvent evt)//GEN-FIRST:event_scJogMouseDragged
    {//GEN-HEADEREND:event_scJogMouseDragged
        try
        {
            // Skip if no speed change
            if (mCurrentJogSpeed == scJog.getValue()) return;
            // Stores the selected speed
            mCurrentJogSpeed = scJog.getValue();
            // Assert that we are not in error
            assertNotInError();
            // Retrieves the motor
            Motor m = getMotor();
            
            // Updates the current position
            m.getPosition(ReadMode.CACHED);
            
            // Defines the destination
            double destination = 0;
            double speed = mCurrentJogSpeed;
            // The target is half a tolerance inside the current limit, so the move ends within
            // range rather than on the bound. A level of 0 leaves the destination unused.
            if (speed > 0)
                destination = m.getCurrentMaxPosition(Motor.CoordinateSystem.motor) - m.getTolerance() / 2.0;
            else if (speed < 0)
                destination = m.getCurrentMinPosition(Motor.CoordinateSystem.motor) + m.getTolerance() / 2.0;
            
            // If no speed then stop it
            if (speed == 0)
            {
                // Ends jogging so that a later level starts a fresh move
                mJogging = false;
                // Stops the motor
                stop();
            }
            else
            {
                // Mi assicuro che la posizione di destinazione corrente sia quella che voglio impostare
                if (mJogging)
                {
                    // A NaN setpoint means no move is running. In that case the check below is
                    // skipped.
                    double motor_cur_destination = m.getSetpoint(Motor.CoordinateSystem.motor);
                    // NaN = no setpoint, per cui non c'è più un motor in movimento
                    if (!Double.isNaN(motor_cur_destination))
                    {
                        // Se la distanza tra destinazione corrente e quella desiderata supera un certo valore
                        // cambiamo movimento
                        double destination_offset = Math.abs(motor_cur_destination - destination);
                        // Restart only when the running target differs by more than both the
                        // tolerance and the interlock search resolution. This keeps small limit
                        // changes from stopping the motor on every drag event.
                        if (destination_offset > m.getTolerance() && destination_offset > m.getInterlockMinMaxSearchResolution(Motor.CoordinateSystem.motor))
                        {
                            // Interrompe il movimento corrente
                            mJogging = false;
                            // Clearing mJogging first makes the code below set the speed again and
                            // issue a fresh absolute move to the new destination.
                            stop();
                        }
                    }
                }
                
                // If can change speed on the fly then sets the desired speed
                if (m.canChangeSpeedOnTheFly())
                    setSpeed(Math.abs(speed / mJogSpeedSteps) * m.getDefaultSpeed() * mScaleFactor);
                else if (!mJogging)
                    setSpeed(m.getDefaultSpeed() * mScaleFactor);
                
                // Starts the background move, only if not running
                if (!mJogging)
                    moveAbs(destination, Motor.CoordinateSystem.motor, false);
                
                // Jogging
                mJogging = true;
            }
        }
        catch (Exception ex)
        {
            // Stops jogging
            mJogging = false;
            try
            {
                // Move scroll bar
                moveScrollbarToMiddle();
                // Stop motor
                stop();
            }
            catch (Exception ex2) { }
        }
    }//GEN-LAST:event_scJogMouseDragged
    
    /**
     * Acts only while jogging. The bar is centred before the stop, and the UI refresh is queued on
     * the event thread. The speed is then reset to the default speed without the scale factor.
     */
    private void stopJogging()
    {
        try
        {
            Motor m = getMotor();
            // Arresta il Jogging
            if (mJogging)
            {
                // Cleared before stop() so that a failing stop cannot leave the panel believing it
                // still jogs.
                mJogging = false;
                // Riporta la scrollbar al centro senza aggiornare subito l'interfaccia utente
                moveScrollbarToMiddle(false);
                // Ferma il motore
                stop();
                // Aggiorna l'interfaccia utente
                GUITools.beginInvoke(new Runnable() { public void run() { update(); } });
                // Reset della velocità
                setSpeed(m.getDefaultSpeed());
            }
        }
        catch (Exception ex) { }
    }
    
    private void scJogMouseReleased(MouseEvent evt)//GEN-FIRST:event_scJogMouseReleased
    {//GEN-HEADEREND:event_scJogMouseReleased
        // Stopping comes before centring, so the motor is halted while mJogging is still set.
        stopJogging();
        // Centres the bar even if no jog was running, for example after a failed drag, since
        // stopJogging() centres only while jogging.
        moveScrollbarToMiddle(false);
    }//GEN-LAST:event_scJogMouseReleased
    
    /**
     * Riporta la scrollbar al centro
     */
    private void moveScrollbarToMiddle()
    {
        moveScrollbarToMiddle(false);
    }
    /**
     * Riporta la scrollbar al centro
     */
    private void moveScrollbarToMiddle(boolean repaint_immediately)
    {
        // The sentinel is reset even when the bar is already centred, so the next drag always
        // re-evaluates the speed.
        mCurrentJogSpeed = Integer.MIN_VALUE;
        if (scJog.getValue() != 0)
        {
            scJog.setValue(0);
            if (repaint_immediately)
            {
                // updateUI() rebuilds the scrollbar's look, which re-adds its arrow buttons.
                // scJogComponentAdded then re-hooks the step listeners through
                // setupScrollbarButtons().
                scJog.updateUI();
                GUITools.repaint(scJog);
            }
            else
                GUITools.beginInvoke(new Runnable() {public void run() { scJog.updateUI(); }});
        }
    }
    
    private void scJogFocusLost(FocusEvent evt)//GEN-FIRST:event_scJogFocusLost
    {//GEN-HEADEREND:event_scJogFocusLost
        // Losing focus mid-drag would otherwise leave the motor jogging with no release event.
        stopJogging();
        // Sposto la scrollbar nella parte centrale
        moveScrollbarToMiddle();
    }//GEN-LAST:event_scJogFocusLost
    
    /**
     * Every press restarts from level 0, so a drag begins at zero speed.
     */
    private void scJogMousePressed(MouseEvent evt)//GEN-FIRST:event_scJogMousePressed
    {//GEN-HEADEREND:event_scJogMousePressed
        // Sposto la scrollbar nella parte centrale
        moveScrollbarToMiddle();
    }//GEN-LAST:event_scJogMousePressed
    
    private void scJogFocusGained(FocusEvent evt)//GEN-FIRST:event_scJogFocusGained
    {//GEN-HEADEREND:event_scJogFocusGained
    }//GEN-LAST:event_scJogFocusGained
    
    private void scJogComponentAdded(ContainerEvent evt)//GEN-FIRST:event_scJogComponentAdded
    {//GEN-HEADEREND:event_scJogComponentAdded
        // Attiva il controllo dei due bottoni (invocati dalla componente aggiunta, che si suppone debba essere un bottone)
        setupScrollbarButtons();
    }//GEN-LAST:event_scJogComponentAdded
    
    
    /**
     * This throws if the device is not a Motor.
     */
    public Motor getMotor() throws BaseException
    {
        return (Motor)getDevice();
    }
    
    @Override
    public void clear()
    {
        txtPosition.clear();
    }
    
    /**
     * Viene invocato con l'inizializzazione del device
     */
    @Override
    protected void initialize()
    {
        // Sets the motor listener
        try
        {
            // The listener is registered first so that move and referencing events reach the panel
            // before the first update. Controls are enabled only if the panel itself is enabled.
            getMotor().addMotorListener(this);
            if (isEnabled()) enableControls(true);
            update();
            txtPosition.configure(getDevice());
        }
        catch (Exception ex) { onException(ex, true, false); }
    }
    
    @Override
    public void setDefaultReadMode(ReadMode mode)
    {
        // The position field uses the same read mode as the panel.
        super.setDefaultReadMode(mode);
        txtPosition.setDefaultReadMode(mode);
    }
    
    private void setStatus(String msg, Color color)
    {
        lbStatus.setText(msg);
        lbStatus.setForeground(color);
    }
    
    /**
     * Riempie i controlli con i valori acquisiti dall'hardware
     */
    @Override
    protected void fillOut()
    {
        // Limit colours follow this priority: a hardware limit switch (fault), then within
        // tolerance of the configured min/max (warning), then within tolerance of the current,
        // possibly interlock-reduced, min/max (interlock), else OK. The status text uses a fixed
        // priority, with errors first and ready last.
        try
        {
            // Get the motor
            Motor m = getMotor();
            
            // Get the motor status
            Motor.MotorStatus sts = m.getStatus(getDefaultReadMode());
            
            // Get the motor's coordinate system and position
            Motor.CoordinateSystem cs = getCoordinateSystem();
            // Position and tolerances are all compared in the displayed coordinate system.
            double position = m.getPosition(cs, getDefaultReadMode());
            
            // Update the general limits (which end up on the joystick bar)
            // Hardware limits
            if (sts.lim_inf)
                lbLimInf.setBackground(FaultColor);
            // The user defined min position?
            else if (Math.abs(position - m.getMinPosition(cs)) < m.getTolerance(cs))
                lbLimInf.setBackground(WarningColor);
            // Interlock requested limit?
            else if (Math.abs(position - m.getCurrentMinPosition(cs)) < m.getTolerance(cs))
                lbLimInf.setBackground(InterlockColor);
            // No warning and no interlocked in progress => all OK
            else
                lbLimInf.setBackground(OKColor);
            
            if (sts.lim_sup)
                lbLimSup.setBackground(FaultColor);
            // The user defined max position?
            else if (Math.abs(position - m.getMaxPosition(cs)) < m.getTolerance(cs))
                lbLimSup.setBackground(WarningColor);
            // Interlock requested limit?
            else if (Math.abs(position - m.getCurrentMaxPosition(cs)) < m.getTolerance(cs))
                lbLimSup.setBackground(InterlockColor);
            // No warning and no interlocked in progress => all OK
            else
                lbLimSup.setBackground(OKColor);
            // End Of limits update
            
            // Gestisce l'etichetta di stato del motore
            if (sts.error_mask != 0)
                setStatus(sts.getErrorDesc(), FaultColor);
            else if (sts.open_loop)
                setStatus(MessageManager.getOpenLoopStr(), FaultColor);
            else if (sts.busy)
                setStatus(MessageManager.getBusyStr(), OKColor);
            else if (m.isReferencing())
                setStatus(MessageManager.getReferencingStr(), WarningColor);
            else if (!sts.referenced)
                setStatus(MessageManager.getNotReferencedStr(), WarningColor);
            else if (!sts.in_position)
                setStatus(MessageManager.getMovingStr(), OKColor);
            else if (m.isProcessingMove())
                setStatus(MessageManager.getMovingStr(), OKColor);
            else
                setStatus(MessageManager.getReadyStr(), OKColor);
            
        }
        catch (NullPointerException ex)
        {
            // The position field is still updated after every caught exception, since its update
            // follows the try block.
            setStatus(MessageManager.getUnknownErrorStr(), FaultColor);
        }
        // If interlocked exception
        catch (Device.InterlockedException ex)
        {
            // When interlocked, both limit indicators show the interlock colour regardless of
            // position.
            lbLimInf.setBackground(InterlockColor);
            lbLimSup.setBackground(InterlockColor);
            setStatus(MessageManager.getInterlockedStr(), InterlockColor);
        }
        // Altra eccezione di device
        catch (Device.DeviceException ex)
        {
            setStatus(MessageManager.getCommunicationErrorExceptionMsg(), FaultColor);
        }
        // Errore sconosciuto
        catch (Exception ex)
        {
            setStatus(MessageManager.getUnknownErrorStr(), FaultColor);
        }
        
        // Aggiorna la posizione
        txtPosition.update();
    }
    
    /**
     * Periodic refresh of status, limits and position.
     */
    @Override
    protected void onTimer()
    {
        // Aggiorna lo stato del motore
        update();
    }
    
    // *** Proprietà relative alla posizione ***
    // Delegano i valori/metodi relativi alla posizione attuale, al controllo interno
    
    /**
     * Sistema di coordinate utilizzato quando si rappresenta la posizione
     */
    public Motor.CoordinateSystem getCoordinateSystem() { return txtPosition.getCoordinateSystem(); }
    public void setCoordinateSystem(Motor.CoordinateSystem value) { txtPosition.setCoordinateSystem(value); }
    
    // ***
    
    /**
     * Aggiorna lo stato dei controlli, in funzione dell'abilitazione del pannello e dei controlli
     */
    private boolean mControlsEnabled = true;
    /**
     * Because mControlsEnabled is recorded by enableControls, this keeps disabled controls
     * disabled. It only reapplies the flags while controls are on.
     */
    private void updateControls()
    {
        enableControls(isEnabled() && mControlsEnabled);
    }
    /**
     * Attiva/disattiva tutti i controls
     */
    @Override
    protected void enableControls(boolean enabled)
    {
        // Register whether controls are enabled
        mControlsEnabled = enabled;
        // Update the enable/disable of each control
        btMoveBackSmall.setEnabled(enabled);
        btMoveBackBig.setEnabled(enabled);
        btMoveForSmall.setEnabled(enabled);
        btMoveForBig.setEnabled(enabled);
        btStop.setEnabled(enabled);
        // The referencing button also needs its own flag, and the jog bar needs the joystick flag.
        btReferencing.setEnabled(mEnableReferencingButton & enabled);
        scJog.setEnabled(enabled && mJoystickEnabled);
        txtPosition.setEnabled(enabled);
    }
    
    private boolean mJoystickEnabled = true;
    /**
     * Like setEnableReferencingButton, this cannot turn the jog bar back on while controls are
     * disabled.
     */
    public void setJoystickEnabled(boolean enabled)
    {
        mJoystickEnabled = enabled;
        // Update controls
        updateControls();
    }
    
    // *** Eventi del motore ***
    
    /**
     * Invocato se il movimento sta per iniziare
     * @throws BaseException Eccezioni sollevate dall'hardware
     */
    public void onMoveStarting(Motor device, double destination, double current) throws BaseException
    {
        if (device == getMotor())
        {
        }
    }
    
    /**
     * Invocato se il movimento è iniziato
     */
    public void onMoveStarted(Motor device)
    {
        try
        {
            if (device == getMotor())
            {
            }
        }
        catch (BaseException ex) { }
    }
    
    /**
     * Invocato quando termina l'operazione di movimento (sia correttamente sia con errore)
     */
    public void onMoveEnded(Motor device, Exception ex)
    {
        try
        {
            if (device == getMotor())
            {
                // Refreshes the status after every move end, including failed ones.
                update();
            }
        }
        catch (BaseException e) { }
    }
    
    /**
     * Viene invocato quando si sta per iniziare un processo di referencing
     */
    public void onReferencingStarting(Motor device, double current) throws BaseException
    {
        if (device == getMotor())
        {
        }
    }
    
    /**
     * Viene invocato quando il referencing è iniziato
     */
    public void onReferencingStarted(Motor device)
    {
        try
        {
            if (device == getMotor())
            {
                // Disabilita tutti i controlli
                enableControls(false);
                // Painted at once so the disabled controls show while referencing runs.
                GUITools.paint(this);
            }
        }
        catch (BaseException ex) { }
    }
    
    /**
     * Viene invocato quando il referencing termina
     */
    public void onReferencingEnded(Motor device, Exception ex)
    {
        // Controls are re-enabled after referencing whether it ended with an error or not, but
        // only if the panel is enabled.
        try
        {
            if (device == getMotor())
            {
                // Abilita tutti i controlli
                if (isEnabled())
                    enableControls(true);
            }
        }
        catch (BaseException e) { }
    }
    
    /**
     * Assert that we are not in an error condition and if that is the case throws the exception
     */
    public void assertNotInError() throws BaseException
    {
        // Se il motore è in open loop
        Motor.MotorStatus sts = getMotor().getStatus(ReadMode.CACHED);
        
        // Only open loop counts as an error here, read from the cached status; other fault bits do
        // not block jogging.
        if (sts.open_loop)
        {
            throw new BaseException(MessageManager.getErrorStr());
        }
    }
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btMoveBackBig;
    private javax.swing.JButton btMoveBackSmall;
    private javax.swing.JButton btMoveForBig;
    private javax.swing.JButton btMoveForSmall;
    private javax.swing.JButton btReferencing;
    private javax.swing.JButton btStop;
    private javax.swing.JTextField lbLimInf;
    private javax.swing.JTextField lbLimSup;
    private javax.swing.JLabel lbStatus;
    private javax.swing.JPanel pnButtons;
    private javax.swing.JPanel pnJog;
    private javax.swing.JPanel pnPosition;
    private javax.swing.JPanel pnStatus;
    private javax.swing.JScrollBar scJog;
    private org.renveno.ctrl.MotorPosition txtPosition;
    // End of variables declaration//GEN-END:variables
    
}
