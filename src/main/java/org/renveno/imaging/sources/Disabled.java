package org.renveno.imaging.sources;

import org.renveno.BaseException;
import org.renveno.imaging.ImageSource;

/**
 * Disables the panel and shows no image
 */
public class Disabled extends ImageSource {

  @Override
  public boolean isDisabled() { 
    return true; 
  }
  
  
  @Override
  protected void onInit() throws BaseException  {
    // Clears on init so no earlier image remains shown.
    clear();
  }

}
