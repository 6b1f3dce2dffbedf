package org.renveno.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.renveno.SwingTestTools;

public class FramesTest {

    @Test
    public void editorOpensSavesAndAsksToSaveOnClose(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("script.py");
        Files.writeString(file, "print 1\n");
        final frmEdit frm = new frmEdit();
        frm.openFile(file.toString());
        assertEquals("print 1\n", frm.getText());
        frm.getEditor().getDocument().insertString(0, "x = 2\n", null);
        assertTrue(frm.getTitle().endsWith("*"));
        frm.save();
        assertEquals("x = 2\nprint 1\n", Files.readString(file));
        assertFalse(frm.getTitle().endsWith("*"));

        frm.getEditor().getDocument().insertString(0, "# changed\n", null);
        SwingUtilities.invokeLater(() -> frm.setVisible(true));
        SwingUtilities.invokeLater(() -> frm.dispatchEvent(new WindowEvent(frm, WindowEvent.WINDOW_CLOSING)));
        SwingTestTools.clickButton(javax.swing.UIManager.getString("OptionPane.yesButtonText"), 5000);
        for (int i = 0; i < 100 && frm.isDisplayable(); i++) Thread.sleep(20);
        assertTrue(Files.readString(file).startsWith("# changed\n"));
        assertFalse(frm.isDisplayable());
    }

    @Test
    public void editorCloseCanBeCancelled() throws Exception {
        final frmEdit frm = new frmEdit();
        frm.setText("unsaved");
        SwingUtilities.invokeLater(() -> frm.setVisible(true));
        SwingUtilities.invokeLater(() -> frm.dispatchEvent(new WindowEvent(frm, WindowEvent.WINDOW_CLOSING)));
        SwingTestTools.clickButton(javax.swing.UIManager.getString("OptionPane.cancelButtonText"), 5000);
        Thread.sleep(200);
        assertTrue(frm.isDisplayable());
        frm.dispose();
    }

    @Test
    public void imageFrameCopiesItsImageToTheClipboard(@TempDir Path dir) throws Exception {
        BufferedImage img = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
        img.setRGB(3, 4, 0xff0000);
        Path file = dir.resolve("a.png");
        ImageIO.write(img, "png", file.toFile());
        frmImage frm = new frmImage();
        frm.openFile(file.toString());
        frm.copy();
        java.awt.Image copied = (java.awt.Image) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.imageFlavor);
        assertEquals(20, copied.getWidth(null));
        assertEquals(10, copied.getHeight(null));
        frm.dispose();
    }
}
