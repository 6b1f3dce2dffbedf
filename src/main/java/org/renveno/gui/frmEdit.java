/*
 * Shows a string in a scrollable editor pane inside its own window, with a popup menu to copy the
 * whole text or save it to a file. An inner document listener records whether the text changed
 * since the last load, new document or save, and each change of that flag rebuilds the title (a
 * trailing "*") and turns the Save item on or off. openFile, newDocument and saveAs each end by
 * clearing the flag. When the user closes the window, windowClosing asks whether to save changes
 * and decides whether the frame is disposed or left open.
 */
package org.renveno.gui;

import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.renveno.BaseException;
import org.renveno.MessageManager;
import org.renveno.data.IOTools;
import org.renveno.data.Logger;

/**
 * Frame for displaying and editing Strings.
 * 
 */
public class frmEdit extends javax.swing.JFrame implements ActionListener, ClipboardOwner, WindowListener {


    /** Creates a new instance of frmEdit */
    public frmEdit () {
        // The popup menu exists only after initComponents, so the menu items are added to it
        // afterwards; the menu labels double as the action commands that actionPerformed compares
        // against.
        initComponents();
        mnuCopy = new JMenuItem(MessageManager.getCopyStr());
        mnuCopy.addActionListener(this);

        mnuSave = new JMenuItem(MessageManager.getSaveStr());
        mnuSave.addActionListener(this);

        mnuPopup.add(mnuCopy);
        mnuPopup.add(mnuSave);

        // This must come after mnuSave is created: any text change calls updateTitle through the
        // listener, and updateTitle enables or disables mnuSave.
        epText.getDocument().addDocumentListener(mDocListener);

        addWindowListener(this);
    }

    JMenuItem mnuCopy;
    JMenuItem mnuSave;

    /** 
     * This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        mnuPopup = new javax.swing.JPopupMenu();
        jScrollPane1 = new javax.swing.JScrollPane();
        epText = new javax.swing.JEditorPane();

        // windowClosing replaces this with DISPOSE_ON_CLOSE or DO_NOTHING_ON_CLOSE before the
        // frame acts on a close request.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        epText.setComponentPopupMenu(mnuPopup);
        jScrollPane1.setViewportView(epText);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 395, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 310, Short.MAX_VALUE)
        );

        pack();
    }//GEN-END:initComponents

    
    public static void main(String args[]) {
        EventQueue.invokeLater(new Runnable () {
            public void run () {
                new frmEdit().setVisible(true);
            }
        });
    }
    
    /**
     * Created when the field initializers run, which is before the constructor body attaches it to
     * the document.
     */
    MyDocumentListener mDocListener = new MyDocumentListener();

    public JEditorPane getEditor() throws BaseException {
        return epText;
    }

    public void setEditable(boolean value) {
        epText.setEditable(value);
        // updateTitle sets the Save item again from the changed flag, so this state lasts only
        // until the flag next flips.
        mnuSave.setEnabled(value); // enable or disable Save menuItem as needed
    }

    public void setEditorWidth(int width) {
        epText.setSize(width, epText.getHeight());
    }

    String mFilename=null;

    public void setText (String text) {
       epText.setText(text);
       // Moves the view back to the top of the text after it is replaced.
       epText.setCaretPosition(0);
    }

    @Override
    public void setFont(Font f) {
        epText.setFont(f);
    }

    public void setTabSize(int size) {
        // Swing's plain-text views read the "tabSize" document property to decide how many columns
        // a tab takes.
        epText.getDocument().putProperty("tabSize", size);
    }

    public String getText () throws BaseException {
       return epText.getText();
    }

    /**
     * setText fires document events that set the changed flag and add "*"; the reset afterwards
     * clears it, so a freshly loaded file shows as unchanged.
     */
    public void openFile(String filename) throws BaseException {
        mFilename=filename;
        setTitlePrefix(filename);
        String text = IOTools.getStringFromFile(filename);
        setText(text);
        mDocListener.reset();
    }

    public void newDocument(String filename) throws BaseException {
        mFilename=null; // clear the filename
        setTitlePrefix(MessageManager.getUntitledStr()); // set the title
        setText(""); // Clear the data
        mDocListener.reset(); // clear the modified flag
    }

    /**
     * With no filename yet, a save dialog picks one; cancelling leaves mFilename null and the
     * changed flag set, which checkClosing relies on.
     */
    public void save() throws BaseException {
        if (mFilename==null) {
            JFileChooser chooser = new JFileChooser();
            int rVal = chooser.showSaveDialog(this);
            if (rVal != JFileChooser.APPROVE_OPTION) {
                return; // the user cancelled the dialog
            }
            mFilename = chooser.getSelectedFile().getAbsolutePath();
        }
        // save the file
        saveAs(mFilename);
    }

    public void saveAs(String filename) throws BaseException {
        mFilename=filename;
        setTitlePrefix(filename);
        String text = getText();
        IOTools.createFileFromString(filename,text);
        mDocListener.reset();
    }

    /**
     * Copies the full text, not the selection; this frame is named as clipboard owner, and its
     * lostOwnership does nothing.
     */
    public void copy() throws BaseException {
        String text = getText();
        StringSelection stringSelection = new StringSelection( text );
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        clipboard.setContents( stringSelection, this );
    }

    /**
     * Returns whether the window may close. Example: the text was edited and never saved, and the
     * user answers Yes but cancels the file dialog; save returns with the flag still set, so this
     * returns false. No and any answer other than Yes or Cancel allow closing.
     */
    public boolean checkClosing() throws BaseException {
         if (mDocListener.hasChanged()) {
            int ret = GUITools.showOptionBox(this,MessageManager.getClosingStr(),MessageManager.getSaveChangedDocumentMsg(),JOptionPane.YES_NO_CANCEL_OPTION);
            switch (ret) {
                case JOptionPane.YES_OPTION:
                    save();
                    return !mDocListener.hasChanged();
                case JOptionPane.NO_OPTION:
                    break;
                case JOptionPane.CANCEL_OPTION:
                    return false;
                default:
                    break;
            }
        }
        return true;
    }

    String mTitlePrefix="";

    private void setTitlePrefix(String title) {
       mTitlePrefix = title;
       updateTitle();
    }

    /**
     * Title is the prefix plus "*" while there are unsaved changes.
     */
    private void updateTitle() {
        String title = mTitlePrefix;
        if (mDocListener.hasChanged()) {
            title += "*";
            mnuSave.setEnabled(true); // be sure to show save ENABLED
        } else {
            mnuSave.setEnabled(false); // be sure to show save DISABLED
        }
        setTitle(title);
    }

    /**
     * Tells the menu items apart by comparing the action command, case-insensitively, with the
     * localized labels; any exception is reported in a message box instead of propagating.
     */
    public void actionPerformed(ActionEvent e) {
        try {
            if (e.getActionCommand().equalsIgnoreCase(MessageManager.getSaveStr())) {
                save();
            } else if (e.getActionCommand().equalsIgnoreCase(MessageManager.getCopyStr())) {
                copy();
            }
        } catch (Exception ex) {
            GUITools.showMessageBox(this, MessageManager.getExceptionStr(), Logger.getExceptionDesc(ex));
        }
    }

    public void lostOwnership (Clipboard clipboard, Transferable contents) {
    }


    /**
     * Every insert, remove or attribute change marks the text as changed; setChanged and reset
     * update the title only when the flag actually flips, not on every keystroke.
     */
    class MyDocumentListener implements DocumentListener {
        private boolean mChanged=false;

        public boolean hasChanged() {
            return mChanged;
        }

        public void reset() {
            if (mChanged) {
                mChanged=false;
                updateTitle();
            }
        }

        private void setChanged() {
            if (!mChanged) {
                mChanged=true;
                updateTitle();
            }
        }

        public void insertUpdate(DocumentEvent e) {
            setChanged();
        }

        public void removeUpdate(DocumentEvent e) {
            setChanged();
        }

        public void changedUpdate(DocumentEvent e) {
            setChanged();
        }

    }

    public void windowStateChanged(WindowEvent e) {
        try {
            if (e.getID() == WindowEvent.WINDOW_CLOSING) {
                checkClosing();
            }
        } catch (Exception ex) {
            GUITools.showMessageBox(this, MessageManager.getExceptionStr(), Logger.getExceptionDesc(ex));
        }
    }

    /**
     * JFrame applies its default close operation after the listeners have run, so setting it here
     * decides the result: dispose when checkClosing agrees, do nothing when it refuses or throws.
     */
    public void windowClosing(WindowEvent e) {
      try {
            setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            if (e.getID() == WindowEvent.WINDOW_CLOSING) {
                boolean can_close = checkClosing();
                if (!can_close) {
                    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
                }
            }
        } catch (Exception ex) {
            setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            GUITools.showMessageBox(this, MessageManager.getExceptionStr(), Logger.getExceptionDesc(ex));
        }
    }

    public void windowOpened(WindowEvent e) {
    }

    public void windowClosed(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowActivated(WindowEvent e) {

    }

    public void windowDeactivated(WindowEvent e) {
    }
    // Variables declaration//GEN-BEGIN:variables
    private javax.swing.JEditorPane epText;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JPopupMenu mnuPopup;
    // End of variables declaration//GEN-END:variables

}
