/*
 * Downloads an image over FTP on each timer tick. onInit parses the source URL into host, optional
 * port and user:password, creates the client, sets passive or active mode from space-separated
 * source parameters, and selects binary transfer. onTimer fetches the URL's file path and decodes
 * the bytes; it does nothing while mClient is null.
 */
package org.renveno.imaging.sources;

import java.awt.image.BufferedImage;
import java.net.URL;

import org.renveno.BaseException;
import org.renveno.data.DataTools;
import org.renveno.data.IOTools;
import org.renveno.imaging.ImageSource;
import org.renveno.net.FTPClient;

public class FTP extends ImageSource.FileBufferedImageSource {
  
  FTPClient mClient = null;
  URL mURL = null;


  @Override
  protected void onInit() throws BaseException {
    try {
      mURL = new URL(getSourceName());
      String user_info = mURL.getUserInfo();
      String user = null, pwd = null;
      if (user_info != null) {
        // The limit of 2 keeps a password containing ':' whole, e.g. "bob:a:b" gives user bob and
        // password a:b.
        String tokens[] = user_info.split(":", 2);
        user = tokens[0];
        if (tokens.length > 1)
        pwd = tokens[1];
      }
      // URL.getPort() returns -1 when the URL has no port, and that case is passed on as null.
      mClient = new FTPClient(mURL.getHost(), mURL.getPort() > 0 ? Integer.valueOf(mURL.getPort()) : null, user, pwd);
      String pars[] = getSourcePars().split(" ");
      if (DataTools.contains(pars, "passive")) 
        mClient.setPassiveMode(true);
      else if (DataTools.contains(pars, "active"))
        mClient.setPassiveMode(false);
      
      mClient.setTransferType(FTPClient.FTPTransferType.BINARY);
    } catch (Exception ex) {
      clear(); // no chance to create a buffered images with reader access
    }
  }

  @Override
  protected void onTimer() throws BaseException {
    if (mClient == null) return;
    byte[] arr = mClient.get(mURL.getFile());
    BufferedImage img = IOTools.createImageFromByteArray(arr);
    pushNewImage(img);
  }
  
  
  @Override
  public void dispose() {
    super.dispose();
    if (mClient != null) {
      mClient.disconnect();
      mClient = null;
    }
  }

}
