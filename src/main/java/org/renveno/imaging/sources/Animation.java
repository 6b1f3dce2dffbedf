package org.renveno.imaging.sources;

import org.renveno.BaseException;
import org.renveno.data.IOTools;
import org.renveno.imaging.ImageSource;

/**
 * Animation stream - a series of images - example image2000.bmp .. image2004.bmp.
 * The number of trailing digits determines the width of the frame counter in the file names
 * The initial number determines the first file in the animation
 */
public class Animation extends  ImageSource.FileBufferedImageSource {
  private int mFileAnimationDigits;
  private int mFileAnimationIndex = 0, mFileAnimationFirstIndex = 0;
  private int mFileAnimationCounterFirstFrame = 0;

  @Override
  protected void onInit() throws BaseException {
    String prefix = IOTools.getFilePrefix(getSourceName());
    IOTools.getFileExtension(getSourceName());
    mFileAnimationDigits = 0;
    // Counts the trailing digits of the name without extension, e.g. "image2000" gives 4 digits
    // and a first index of 2000.
    for (int i = prefix.length() - 1; i >= 0; i--) {
      if (prefix.charAt(i) < '0' || prefix.charAt(i) > '9') break;
      mFileAnimationDigits++;
    }
    try {
    // With no trailing digits the parse fails and the first index stays 0.
    mFileAnimationFirstIndex = Integer.valueOf(prefix.substring(prefix.length() - mFileAnimationDigits, prefix.length()));
    } catch (Exception ex) { // failed to get digits to start initiail animation index
      mFileAnimationIndex = 0;
    }
    mFileAnimationIndex = mFileAnimationFirstIndex;
    // get the first frame display interval from sourcePars
    try {
      // The source parameter is the number of extra ticks the first frame is held before the
      // counter advances; a non-numeric value leaves 0.
      if(getSourcePars().length()>0) mFileAnimationCounterFirstFrame = Integer.valueOf(getSourcePars());
    }catch (Exception ex) { // failed to parse the first frame display interval
      mFileAnimationCounterFirstFrame = 0;
    }

  }


  @Override
  protected void onTimer() throws BaseException {
    // restart from the first frame if the next file is missing
    String filename = getDisplayAnimationFilename(mFileAnimationIndex);
    if (!IOTools.existPath(filename)) {
      // When the next file is missing, the counter goes back to the first index and the hold count
      // is reloaded, so every loop holds the first frame again.
      mFileAnimationIndex = mFileAnimationFirstIndex;
      filename = getDisplayAnimationFilename(mFileAnimationIndex);
      try {
      mFileAnimationCounterFirstFrame = Integer.valueOf(getSourcePars()) ;
      } catch (Exception ex) {
        mFileAnimationCounterFirstFrame = 0;
      }
    }

    pushNewImage(filename);

    // While the hold count is positive, the same file is rescanned and the index stays. A
    // parameter of 2 shows the first frame on three ticks.
    if (mFileAnimationCounterFirstFrame > 0) {
      mFileAnimationCounterFirstFrame--;
      requestRescanBufferedFile();
    } else {
      mFileAnimationIndex++;
    }

  }
  
  private String getDisplayAnimationFilename(int ind) {
    String extension = IOTools.getFileExtension(getSourceName());
    // Pads the index to the digit count of the source name, e.g. 4 digits, index 7 and "bmp" give
    // "0007.bmp". Larger indices print wider.
    String sufix_format = (mFileAnimationDigits > 0 ? "%0" + mFileAnimationDigits : "%") + "d." + "%s";
    String prefix = IOTools.getFilePrefix(getSourceName());
    // Drops the counter digits from the prefix and prepends the source folder.
    prefix = IOTools.getFullFolderName(getSourceName()) + java.io.File.separator + prefix.substring(0, prefix.length() - mFileAnimationDigits);
    String filename = prefix + String.format(sufix_format, ind, extension);
    return filename;
  }

  /**
   * Lets the user pick the first image of the series.
   */
  @Override
  public String[] browseSource() throws Exception {
    return new String[] {browseFile("Image files (*.jpg, *.bmp, *.png, *.tif)", new String[] {"jpg","bmp", "png","tif"})}; 
 }
  
}
