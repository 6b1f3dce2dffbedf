/*
 * Wraps one image as a Transferable in the image flavour only, so it can be put on a clipboard.
 */
package org.renveno.gui;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * An image on the clipboard.
 */
public class ImageSelection implements Transferable {

    private final Image mImage;

    public ImageSelection(Image image) {
        mImage = image;
    }

    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[]{DataFlavor.imageFlavor};
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return DataFlavor.imageFlavor.equals(flavor);
    }

    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        // Any flavour but the image flavour is refused with the standard exception, and the image
        // is handed out as it was given.
        if (!isDataFlavorSupported(flavor)) throw new UnsupportedFlavorException(flavor);
        return mImage;
    }
}
