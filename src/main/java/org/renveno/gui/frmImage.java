/*
 * Shows an image centred in a scrollable label within its own window, with a popup menu whose
 * single item copies the image to the system clipboard. The image is held only as the label's
 * icon: setImage wraps it in an ImageIcon, and getImage and copy read it back from there. openFile
 * sets the title to the path and loads the image through IOTools.
 */
package org.renveno.gui;

import java.awt.EventQueue;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;

import org.renveno.BaseException;
import org.renveno.MessageManager;
import org.renveno.data.IOTools;
import org.renveno.data.Logger;

/**
 * Frame for displaying images.
 * 
 */
public class frmImage extends javax.swing.JFrame implements ClipboardOwner, ActionListener {

   /** Creates a new instance of frmImage */
    public frmImage() {
        // Menu item added after initComponents because the popup menu is created there.
        initComponents();
        mnuCopy = new JMenuItem(MessageManager.getCopyStr());
        mnuCopy.addActionListener(this);
        mnuPopup.add(mnuCopy);
        
    }
    

        JMenuItem mnuCopy;

      /** 
     * This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        mnuPopup = new javax.swing.JPopupMenu();
        jScrollPane1 = new javax.swing.JScrollPane();
        lbImage = new javax.swing.JLabel();

        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        lbImage.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        lbImage.setComponentPopupMenu(mnuPopup);
        jScrollPane1.setViewportView(lbImage);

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
                new frmImage().setVisible(true);
            }
        });
    }
    
    /**
     * Returns null until an image has been set; otherwise the image from the icon that setImage
     * installed.
     */
    public Image getImage () {
        ImageIcon icon = (ImageIcon)lbImage.getIcon();
        if (icon == null) {
            return null;
        }
        return icon.getImage();
    }

    public void setImage (Image image) {
        ImageIcon icon = new ImageIcon(image);
        lbImage.setIcon(icon);
    }

    String mFilename=null;

    /**
     * The window title is the plain path.
     */
    public void openFile(String filename) throws BaseException {
        mFilename=filename;
        setTitle(filename);
        IOTools.getStringFromFile(filename);
        BufferedImage img = IOTools.createImageFromFile(filename);
        setImage(img);
    }

    /**
     * Does nothing when no image is shown; otherwise puts the image on the system clipboard with
     * this frame as owner.
     */
    public void copy() throws BaseException {
        Image img = getImage();
        if (img != null) {
            ImageSelection imageSelection = new ImageSelection(img);
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            clipboard.setContents(imageSelection,this);
        }
    }

    
    /**
     * Matches the action command to the localized Copy label; errors are shown in a message box.
     */
    public void actionPerformed(ActionEvent e) {
        try {
            if (e.getActionCommand().equalsIgnoreCase(MessageManager.getCopyStr())) {
                copy();
            }
        } catch (Exception ex) {
            GUITools.showMessageBox(this, MessageManager.getExceptionStr(), Logger.getExceptionDesc(ex));
        }
    }

    public void lostOwnership (Clipboard clipboard, Transferable contents) {
    }

    // Variables declaration//GEN-BEGIN:variables
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JLabel lbImage;
    private javax.swing.JPopupMenu mnuPopup;
    // End of variables declaration//GEN-END:variables

}
