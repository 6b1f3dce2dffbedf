/*
 * Makes a JDialog close when Escape is pressed. Each constructor only passes its arguments on to
 * JDialog, whose setup calls the overridden createRootPane, so every instance gets the Escape
 * binding.
 */
package org.renveno.gui;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

public class CloseOnEscapeDialog extends JDialog {

    /**
     * Creates a new instance of CloseOnEscapeDialog
     */
    public CloseOnEscapeDialog() {
        super();
    }


    public CloseOnEscapeDialog(Dialog owner) {
        super(owner);
    }

    public CloseOnEscapeDialog(Dialog owner, boolean modal) {
        super(owner, modal);
    }

    public CloseOnEscapeDialog(Dialog owner, String title) {
        super(owner, title);
    }

    public CloseOnEscapeDialog(Dialog owner, String title, boolean modal) {
        super(owner, title, modal);
    }

    public CloseOnEscapeDialog(Dialog owner, String title, boolean modal, GraphicsConfiguration gc) {
        super(owner, title, modal, gc);
    }

    public CloseOnEscapeDialog(Frame owner) {
        super(owner);
    }

    public CloseOnEscapeDialog(Frame owner, boolean modal) {
        super(owner, modal);
    }

    public CloseOnEscapeDialog(Frame owner, String title) {
        super(owner, title);
    }

    public CloseOnEscapeDialog(Frame owner, String title, boolean modal) {
        super(owner, title, modal);
    }

    public CloseOnEscapeDialog(Frame owner, String title, boolean modal, GraphicsConfiguration gc) {
        super(owner, title, modal, gc);
    }


    @Override
    protected JRootPane createRootPane() {
        JRootPane root_pane = new JRootPane();
        KeyStroke stroke = KeyStroke.getKeyStroke("ESCAPE");
        Action actionListener = new AbstractAction() {
            public void actionPerformed(ActionEvent actionEvent) {
                // Escape always hides the dialog, even with DO_NOTHING_ON_CLOSE. It is disposed
                // only when the close operation is DISPOSE_ON_CLOSE, so with HIDE_ON_CLOSE the
                // dialog can be shown again.
                setVisible(false);
                if(getDefaultCloseOperation()==JDialog.DISPOSE_ON_CLOSE)
                    dispose();
            }
        };
        // Binding with WHEN_IN_FOCUSED_WINDOW fires the action whichever component inside the
        // dialog has focus.
        InputMap inputMap = root_pane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);

        // The input map ties the key to the name "ESCAPE", and the action map ties that name to
        // the action; the key reaches the action only through both entries.
        inputMap.put(stroke, "ESCAPE");
        root_pane.getActionMap().put("ESCAPE", actionListener);

        return root_pane;
    }
}
