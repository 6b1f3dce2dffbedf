/*
 * A Swing panel that works as a command console for a StaubliRobot. Each non-empty line confirmed
 * with Enter goes to the robot's execute method. The command is then appended to a scrolling
 * transcript together with the robot's last numerical result and last execution return value. Up
 * and Down walk through earlier commands, which are kept in a separate list and addressed by a
 * shared cursor. The robot is only assigned in initialize, so that must have run before Enter is
 * pressed. main builds a robot from command-line host and port, syncs and pings it, then shows the
 * panel in a frame.
 */
package org.renveno.dev.staubli;

import java.awt.AWTKeyStroke;
import java.awt.BorderLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.GroupLayout;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.renveno.InitializationException;
import org.renveno.ThreadInterruptedException;
import org.renveno.ctrl.ConnectedDevice;
import org.renveno.ctrl.Device;
import org.renveno.ctrl.DevicePanel;
import org.renveno.net.TransportProtocol;

public class StaubliTerminal extends DevicePanel {

    /**
     * Assigned only in initialize, from the device given to the panel; every Enter press relies on
     * it.
     */
    StaubliRobot robot;
    /**
     * Commands in entry order, each stored with a trailing newline; the arrow handlers read it
     * through index.
     */
    Vector mHistoric;
    /**
     * Full transcript shown in txtHistoric; it only grows, and the whole text is set again after
     * every command.
     */
    StringBuffer historyBuffer;
    /**
     * History cursor. After each command it is set to mHistoric.size(), one past the newest entry,
     * so the next Up shows the newest command.
     */
    int index;

    /**
     * Creates new form StaubliTerminal
     */
    public StaubliTerminal() {
        initComponents();
        mHistoric = new Vector();
        historyBuffer = new StringBuffer();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        jScrollPane1 = new javax.swing.JScrollPane();
        txtHistoric = new javax.swing.JTextArea();
        txtCommand = new javax.swing.JTextField();

        txtHistoric.setColumns(20);
        txtHistoric.setRows(5);
        jScrollPane1.setViewportView(txtHistoric);

        txtCommand.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                txtCommandKeyPressed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(txtCommand, javax.swing.GroupLayout.DEFAULT_SIZE, 361, Short.MAX_VALUE)
            .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 361, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 274, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(txtCommand, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
        );
    }

    private void txtCommandKeyPressed(java.awt.event.KeyEvent evt) {
        AWTKeyStroke ks = AWTKeyStroke.getAWTKeyStrokeForEvent(evt);

        // Enter on an empty field does nothing; arrow keys are checked separately below.
        if (ks.getKeyCode() == KeyEvent.VK_ENTER && txtCommand.getText().length() != 0) {
            //
            // Get command to execute.
            //
            String command = txtCommand.getText();

            //
            // Execute
            //
            try {
                robot.execute(command);
            } catch (Exception ex) {
                // A failure is reported but not rethrown, so the command is still recorded below
                // with whatever last results the robot holds.
                onException(ex, true, false);
            }

            //
            // Update history and results
            //
            txtHistoric.setText("");
            // The Up/Down handlers put this same string, newline included, back into the field.
            mHistoric.add(txtCommand.getText() + "\n");
            historyBuffer.append(txtCommand.getText() + "\n"
                    + "   Numerical Return:  " + robot.getLastNumericalResult()
                    + "\n" + "   Exec Return: " + robot.getLastExecutionReturnValue()
                    + "\n");
            txtHistoric.setText(historyBuffer.toString());
            // Example: after three commands index is 3, so one Up moves to 2 and shows the third
            // command.
            index = mHistoric.size();
            txtCommand.setText("");
        }

        if (ks.getKeyCode() == KeyEvent.VK_UP) {
            // At index 0 an Up gives -1, which is clamped back to 0; the field keeps showing the
            // first command.
            index--;
            if (index >= 0) {
                String hist_comm = (String) mHistoric.get(index);
                txtCommand.setText(hist_comm);
            } else {
                index = 0;
            }
        }

        if (ks.getKeyCode() == KeyEvent.VK_DOWN) {
            // Past the end it clamps to size-1 and the field text is left unchanged. With an empty
            // history this sets index to -1, and the next Up clamps it back to 0.
            index++;
            if (index <= mHistoric.size() - 1) {
                String hist_comm = (String) mHistoric.get(index);
                txtCommand.setText(hist_comm);
            } else {
                index = mHistoric.size() - 1;
            }
        }

    }

    @Override
    protected void initialize() {
        // The assigned device is cast to StaubliRobot. An InitializationException is passed to
        // onException and robot stays unset.
        try {
            //
            // Get assigned device.
            //
            robot = (StaubliRobot) getDevice();
        } catch (InitializationException ex) {
            onException(ex, true, false);
        }
    }

    @Override
    protected void fillOut() {
    }

    @Override
    public void clear() {
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) throws ClassNotFoundException,
            InstantiationException,
            IllegalAccessException,
            UnsupportedLookAndFeelException,
            Device.DeviceInitializationException,
            ThreadInterruptedException,
            ConnectedDevice.ConnectionFailureException {
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

        JFrame frame = new JFrame();
        // Host and port come from args[0] and args[1] when given, otherwise from the defaults
        // here. The port goes through Integer.parseInt, so a non-numeric argument throws
        // NumberFormatException.
        StaubliRobot robot = new StaubliRobot("StaubliRobot", args.length > 0 ? args[0] : "172.26.5.36", args.length > 1 ? Integer.parseInt(args[1]) : 9001, TransportProtocol.STREAM, 2000);
        // The robot is set to auto-update every 500 ms, then initialized and pinged before the
        // panel exists.
        robot.setAutoUpdate(500); // Update every 500 ms
        robot.initialize(); // Get things sync
        robot.ping();
        StaubliTerminal terminal = new StaubliTerminal();
        // The panel gets its device through configure; the terminal's own robot field is filled in
        // its initialize override.
        terminal.configure(robot);
        frame.getContentPane().add(terminal, BorderLayout.CENTER);
        frame.setSize(500, 650);
        frame.setVisible(true);
        frame.setEnabled(true);
        frame.setDefaultCloseOperation(
              JFrame.EXIT_ON_CLOSE
        );
    }

    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTextField txtCommand;
    private javax.swing.JTextArea txtHistoric;
}
