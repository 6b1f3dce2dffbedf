/*
 * Gets images through a TineClient property that is polled at the current update interval, with
 * the received data delivered to onRecTine. The image type picks the transfer format: "IMAGE"
 * frames are converted by the property, while "BYTE" data is decoded as an encoded image file.
 * Errors are pushed as exceptions instead of being thrown.
 */
package org.renveno.imaging.sources;

import java.awt.image.BufferedImage;

import org.renveno.BaseException;
import org.renveno.data.IOTools;
import org.renveno.imaging.ImageSource;
import org.renveno.protocol.TineClient;

public class Tine extends ImageSource implements TineClient.TineListener {

    TineClient.TineProperty mTineFrame = null;
    
    @Override
    protected void onInit() throws BaseException {
        TineClient tine_device = new TineClient(getSourceName());
        // The buffer length is passed to the property along with the format.
        int buffer_lenght = 2000000;
        if (isTineVideoFormat())
            mTineFrame = new TineClient.TineProperty(tine_device, getSourcePars(), "IMAGE", buffer_lenght);
        else
            mTineFrame = new TineClient.TineProperty(tine_device, getSourcePars(), "BYTE", buffer_lenght);            
    }
    
    private boolean isTineVideoFormat() {
        // The check trims and ignores case, so "Image", " image " and an empty type all select the
        // video format.
        return getImageType().trim().toLowerCase().equals("image") 
           || getImageType().trim().toLowerCase().equals("");
    }

    @Override
    public void onChangeUpdateInterval(int interval) {
        super.onChangeUpdateInterval(interval);
        // Polling starts here rather than in onInit, and each interval change stops and restarts
        // it with the new interval.
        if (mTineFrame != null) {
            mTineFrame.stop();
            try {
                mTineFrame.poll(this, interval);
            }
            catch (Exception ex) {
                pushException(ex);
            }
        }
    }

    @Override
    public void onRecTine(TineClient.TineProperty property, Object ret, BaseException ex) {
        BufferedImage image = null;
        // A callback error pushes only the exception; no image, not even null, is pushed.
        if (ex != null) {
            pushException(ex);
            return;
        }
        try {
            if (ret != null) {
                if (isTineVideoFormat()) 
                    image = property.convertTineFrameToImage(ret);
                else
                    image = IOTools.createImageFromByteArray((byte[])ret);
            }
        }
        catch (Exception e) {
            // A conversion failure pushes the exception and then a null image. A null result also
            // pushes a null image.
            image = null;
            pushException(e);
        }
        pushNewImage(image);
    }
    
    @Override
    public void dispose() {
        try {
            if (mTineFrame != null) {
                mTineFrame.dispose();
                mTineFrame = null;
            }
        }
        catch (Exception ex) {}
        super.dispose();
    }
}
