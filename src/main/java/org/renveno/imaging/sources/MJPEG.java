/*
 * Reads Motion JPEG frames from an HTTP URL on its own thread. onInit interrupts any earlier
 * thread, disconnects the old connection, opens a new one, wraps its input in an MJpegInputStream
 * and starts a daemon thread running run(). That thread reads each JPEG as bytes, decodes it and
 * pushes the image until it is interrupted. A read failure is reported and ends the thread, while
 * a decode or push failure is reported and reading continues.
 */
package org.renveno.imaging.sources;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.renveno.BaseException;
import org.renveno.data.IOTools;
import org.renveno.imaging.ImageSource;
import org.itmc.ipcamera.media.protocol.http.MJpegInputStream;

public class MJPEG extends ImageSource.AsyncImageSource implements Runnable {
  
  URL mURL;
  
  MJpegInputStream mInputStream;
  HttpURLConnection mhurlc;
  Thread mThread = null;
  
  @Override
  protected void onInit() throws BaseException {
    cleanup();
    try {
      mURL = new URL(getSourceName());
      mhurlc = (HttpURLConnection)mURL.openConnection();
      mhurlc.connect();

      mInputStream = new MJpegInputStream(mhurlc.getInputStream());
      new BufferedReader(new InputStreamReader(mInputStream));      

      mThread = new Thread(this, "MJPEG processing thread");
      mThread.setDaemon(true);
      mThread.start();

    } catch (Exception ex) {
      throw new BaseException("Error initializing AXIS camera", ex);
    }
  }
  
  public void run() {
    // Copied to a local so that this thread keeps reading the stream it started with even after
    // onInit assigns a new one.
    MJpegInputStream in = mInputStream;
    while (!Thread.currentThread().isInterrupted()) {
    try {
      byte b[];
      try {
        b = in.readJpegAsByteArray();
      } catch (Exception ex) {
        // A failed read means the stream has ended or broken; report it and stop reading.
        pushException(ex);
        return;
      }
      BufferedImage img = IOTools.createImageFromByteArray(b); 
      pushNewImage(img);
      Thread.sleep(5); // slight delay for thread interruption
    } catch (InterruptedException ex) {
      return;
    } catch (Exception ex) {
      pushException(ex);
    }
    }
  }
  
  private void cleanup() {
    // finish and cleanup existing reading thread
    if (mThread != null) mThread.interrupt();
    // close the http connection
    if (mhurlc != null)  mhurlc.disconnect();
  }
  
  @Override
  public void dispose() {
    super.dispose();
    cleanup();
  }

}
