/*
 * Feeds frames from a video capture device into the image source. onInit first stops any earlier
 * session, then builds a listener that pushes each new image, or logs an error and stops, and
 * opens the device by source name and parameters. The mPlaying flag records a successful open, and
 * stop() uses it to decide whether to close the device. Interval changes go to the listener, and
 * both dispose and a failed init end with stop().
 */
package org.renveno.imaging.sources;

import java.awt.image.BufferedImage;
import java.util.logging.Level;

import org.renveno.BaseException;
import org.renveno.InitializationException;
import org.renveno.data.Logger;
import org.renveno.imaging.ImageSource;
import org.renveno.imaging.VideoCaptureDevice;
import org.renveno.imaging.VideoCaptureDeviceSelectionDlg;

/**
 * Integration of Video Capture Device into the display panel.
 */
public class CaptureDevice extends ImageSource.AsyncImageSource {
 
  private boolean         mPlaying = false;
  private VideoCaptureDevice mDevice = null;
  
  VideoCaptureDevice.CaptureDeviceListener civil_listener = null;

   public CaptureDevice() {
     mDevice = new VideoCaptureDevice();
  }
   
  
  @Override
  protected synchronized void onInit() throws BaseException {
    try {
      // Ends a session left by an earlier init, so a re-init does not leave the previous device
      // open.
      stop();

      civil_listener = new VideoCaptureDevice.CaptureDeviceListener() {
        @Override
        public void onNewImage(BufferedImage image) {
          pushNewImage(image);
        }
        @Override
        public void onError(BaseException ex) {
          log(Logger.getExceptionDesc(ex), Level.WARNING);
          stop();
        }
      };
      // The listener holds the update interval, and onChangeUpdateInterval updates it in the same
      // way later.
      civil_listener.setInterval(getInterval());

      if (! mDevice.open(getSourceName(), getSourcePars(), civil_listener)) 
        throw new BaseException("Device absent");
      
      // Set only after open succeeds, so stop() calls close only for a device that was opened.
      mPlaying = true;
    } catch (Exception ex) {
      // Closes a device opened earlier in this call before the failure is wrapped with the source
      // name.
      stop();
      throw new InitializationException(getClass().getSimpleName() + " video source: " + getSourceName(), ex);
    }
  }

  @Override
  protected void onChangeUpdateInterval(int new_ms_interval) {
    if (civil_listener != null)
      civil_listener.setInterval(new_ms_interval);
  }

  private void stop() {
    if (mPlaying) {
      mDevice.close();
    }
    mPlaying = false;
  }

  @Override
  public void dispose() {
    super.dispose();
    try { 
     stop();
   } catch (Exception ex) {
     
   }
  }

  
  /**
   * Activates a selection dialog for the video capture options
   * @return selected device name and format, or null if nothing was selected
   */
  @Override
  public String[] browseSource() throws Exception {
    VideoCaptureDeviceSelectionDlg.SelectedCaptureDeviceInfo info = VideoCaptureDeviceSelectionDlg.getCaptureDeviceInfo();
    if (info == null)
      return null;
    return new String[] {info.name, info.format};    
  }
  
}
