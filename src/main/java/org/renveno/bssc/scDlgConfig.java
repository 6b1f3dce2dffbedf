/*
 * Edits the configuration as XML text: setConfig writes the scConfig into the text area, and OK
 * parses the text back, keeping the parsed object and a true result only when parsing and the cast
 * succeed. A parse error shows a message and leaves the dialog open for correction. In read-only
 * mode the text cannot be edited and OK is disabled, so the dialog can only close with a false
 * result.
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
 * Shows the configuration as the XML of its file, to edit when not read-only. OK applies it only
 * when the text reads back as a configuration.
 */
public class scDlgConfig extends JDialog {

    private final JTextArea txtConfig = new JTextArea(36, 80);
    private final JButton btOK = new JButton("OK");
    private scConfig mConfig = null;
    private boolean mResult = false;

    /**
     * The dialog is modal whatever modal says, since its caller reads the result when show returns.
     */
    public scDlgConfig(JFrame parent, boolean modal, boolean read_only) {
        super(parent, "Configuration", true);
        txtConfig.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        txtConfig.setEditable(!read_only);
        btOK.setEnabled(!read_only);
        JButton cancel = new JButton("Cancel");
        btOK.addActionListener(e -> onOK());
        cancel.addActionListener(e -> dispose());
        JPanel buttons = new JPanel();
        buttons.add(btOK);
        buttons.add(cancel);
        getContentPane().add(new JScrollPane(txtConfig), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setName("scDlgConfig");
        pack();
    }

    public void setConfig(scConfig config) {
        try {
            // If serializing fails the error is shown and the text area keeps its earlier content.
            txtConfig.setText(SerializationXML.writeToString(config));
            // Puts the caret at the start so a long document opens at its top.
            txtConfig.setCaretPosition(0);
        } catch (Exception ex) {
            GUITools.showMessageBox(this, "Configuration", Logger.getExceptionDesc(ex));
        }
    }

    private void onOK() {
        try {
            // Text that parses to some other type fails the cast and lands in the same error
            // message.
            mConfig = (scConfig) SerializationXML.readFromString(txtConfig.getText(), true);
            // Set only after parsing and casting succeed, so a true result means the text was read
            // back.
            mResult = true;
            dispose();
        } catch (Exception ex) {
            GUITools.showMessageBox(this, "Configuration", "Invalid configuration: " + Logger.getExceptionDesc(ex));
        }
    }

    public boolean getResult() {
        return mResult;
    }

    public scConfig getConfig() {
        return mConfig;
    }
}
