/*
 * Loads the image named by the source from disk on each timer tick. refresh requests a rescan of
 * the buffered file and then runs the base refresh, so the timer is not the only way to reread the
 * file.
 */
package org.renveno.imaging.sources;

import org.renveno.BaseException;
import org.renveno.imaging.ImageSource;

/**
 * Simple file-bases image input. 
 */
public class File extends  ImageSource.FileBufferedImageSource {

  @Override
  protected void onInit() throws BaseException {
    
  }

  @Override
  protected void onTimer() throws BaseException {
    pushNewImage(getSourceName());
  }  


  @Override
  protected void refresh() throws BaseException {
    requestRescanBufferedFile();
    super.refresh(); 
  }

  /**
   * Lets the user pick an image file.
   */
  @Override
  public String[] browseSource() throws Exception {
    return new String[] {browseFile("Image files (*.jpg, *.bmp, *.png, *.tif)", new String[] {"jpg","bmp", "png","tif"})}; 
 }
  
}
