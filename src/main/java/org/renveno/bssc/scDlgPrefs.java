/*
 * Edits the user preferences as XML text: setPrefs writes the scPrefs to the text area, and OK
 * parses the text back, storing the object and setting a true result only when that works. A parse
 * or cast error shows a message and keeps the dialog open; Cancel closes with a false result and
 * no preferences.
 */
package org.renveno.bssc;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.renveno.data.Logger;
import org.renveno.data.SerializationXML;
import org.renveno.gui.GUITools;

/**
 * Shows the user preferences as the XML of their file, to edit. OK applies them only when the
 * text reads back as preferences.
 */
public class scDlgPrefs extends JDialog {

    private final JTextArea txtPrefs = new JTextArea(30, 70);
    private scPrefs mPrefs = null;
    private boolean mResult = false;

    /**
     * The dialog is modal whatever modal says, since its caller reads the result when show returns.
     */
    public scDlgPrefs(JFrame parent, boolean modal) {
        super(parent, "User Preferences", true);
        txtPrefs.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        JButton ok = new JButton("OK"), cancel = new JButton("Cancel");
        ok.addActionListener(e -> onOK());
        cancel.addActionListener(e -> dispose());
        JPanel buttons = new JPanel();
        buttons.add(ok);
        buttons.add(cancel);
        getContentPane().add(new JScrollPane(txtPrefs), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setName("scDlgPrefs");
        pack();
    }

    public void setPrefs(scPrefs prefs) {
        try {
            // On a serialization failure the message is shown and the text area keeps what it
            // held.
            txtPrefs.setText(SerializationXML.writeToString(prefs));
            txtPrefs.setCaretPosition(0);
        } catch (Exception ex) {
            GUITools.showMessageBox(this, "User Preferences", Logger.getExceptionDesc(ex));
        }
    }

    private void onOK() {
        try {
            // XML of another type fails the cast and is reported as invalid preferences.
            mPrefs = (scPrefs) SerializationXML.readFromString(txtPrefs.getText(), true);
            // Only reached after a successful parse and cast, so getResult true means getPrefs
            // came from the edited text.
            mResult = true;
            dispose();
        } catch (Exception ex) {
            GUITools.showMessageBox(this, "User Preferences", "Invalid preferences: " + Logger.getExceptionDesc(ex));
        }
    }

    public boolean getResult() {
        return mResult;
    }

    public scPrefs getPrefs() {
        return mPrefs;
    }
}
