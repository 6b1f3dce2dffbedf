/*
 * Gets images by running a script on each timer tick and reading back the image file it writes.
 * onInit builds a ScriptManager whose library path holds the script's own folder followed by the
 * comma-separated folders in the parameters. Each tick starts the script, unless a run is still
 * active, and passes it the output file path. The callback then publishes that file, or logs the
 * error and clears the image once per run of failures.
 */
package org.renveno.imaging.sources;

import java.util.logging.Level;

import org.renveno.BaseException;
import org.renveno.data.DataTools;
import org.renveno.data.IOTools;
import org.renveno.data.Logger;
import org.renveno.imaging.ImageSource;
import org.renveno.task.ScriptManager;

public class Script extends ImageSource.FileBufferedImageSource implements ScriptManager.ScriptListener {
    
// script.py
// folder/libs1/**,folder/libs2/**,"c:/program files/libs3/**"
    protected ScriptManager smImgPoll = null;
    
    @Override
    protected void onInit() throws BaseException {
        String python_script = getSourceName();
        String additional_lib_folders[] = getSourcePars().split(",");
        // The script's folder comes first, followed by the extra folders in the order given.
        String library_path[] = DataTools.addArray(
            new String[] {
                    IOTools.getFullFolderName(python_script)
            }, 
            additional_lib_folders
        );
        smImgPoll = new ScriptManager(library_path, this);
        mInError = false;
    }
    
    @Override
    protected void onTimer() throws BaseException {
        // Skips the tick while an earlier run is still active, so runs never overlap.
        if (smImgPoll.isRunning())
            return;
        smImgPoll.runScript(getSourceName(), new Object[] {getBufferedImageFileName()}, false);
    }
    
    boolean mInError = false;

    @Override
    public void onScriptCallback(ScriptManager source, Object ret, BaseException e) {
        try {
            if (source == smImgPoll) {
                // Rethrowing sends script errors down the same path as a failed publish.
                if (e != null)
                    throw e;
                pushNewImage(getBufferedImageFileName());
                mInError = false;
            }
        }
        catch (Exception ex) {
            log(Logger.getExceptionDesc(ex), Level.FINE);
            // Clears only on the first failure after a success; for example, three failed runs in
            // a row clear once, and a success re-arms the flag.
            if (!mInError) {
                mInError = true;
                clear();
            }
            
        }
    }
    
    @Override
    public String[] browseSource() throws Exception {
        return new String[]{browseFile("Script Files", new String[] {"py","pyt", "jy", "java"})};
    }
    
    @Override
    protected String getBufferedImageFileName() {
        // For image type "png", this gives "image.png" in the working folder, the same path that
        // is passed to the script.
        return IOTools.getFullFileName(getWorkingFolder() + java.io.File.separator + "image." + getImageType());
    }    

}
