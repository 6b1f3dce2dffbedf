/*
 * Gets each image by running a command through TangoClient, with the source name and parameters as
 * arguments, then writes the returned bytes to a file and publishes that file. Errors are logged,
 * and only the failure that follows three consecutive failures is rethrown.
 */
package org.renveno.imaging.sources;

import java.util.logging.Level;

import org.renveno.BaseException;
import org.renveno.data.IOTools;
import org.renveno.data.Logger;
import org.renveno.imaging.ImageSource;
import org.renveno.protocol.TangoClient;

public class Tango extends ImageSource.FileBufferedImageSource {

    @Override
    protected void onInit() throws BaseException {
        mErrorCounter = 0;
    }
    
    int mErrorCounter = 0;
    static final int RETRIES = 3;
    
    @Override
    protected synchronized void onTimer() throws BaseException {
        try {
            Object ret = TangoClient.execCommand(getSourceName(), getSourcePars());
            IOTools.createFileFromArray( getBufferedImageFileName(), (byte[])ret);
            pushNewImage(getBufferedImageFileName());
            mErrorCounter = 0;
        }
        catch (BaseException ex) {
            log(Logger.getExceptionDesc(ex), Level.FINE);
            // Failures 1 to 3 only count up. The 4th throws and sets the counter to -1, which
            // stops counting, so later failures are only logged until a success resets it to 0.
            if (mErrorCounter >= RETRIES) {
                mErrorCounter = -1;
                throw ex;
            }
            if (mErrorCounter>=0)
                mErrorCounter++;
        }
    }
    
    @Override
    protected String getBufferedImageFileName() {
        return IOTools.getFullFileName(getWorkingFolder() + java.io.File.separator + "image." + getImageType());
    }
}
