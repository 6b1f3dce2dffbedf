package org.renveno.imaging.sources;

import org.renveno.BaseException;
import org.renveno.ThreadTools;
import org.renveno.data.IOTools;
import org.renveno.imaging.ImageSource;
import org.renveno.net.Event;
import org.renveno.net.TransportProtocol;
import org.renveno.platform.win32;
import org.renveno.task.ProcessTools;

/**
 * <p>
 * 1) Communication aspects to the external application can be performed via i) redirection transport - via
 * pipes, ii) remote access transport - via TCP/IP sockets.  The latter one supports distributed environment
 * where the client and server can be physically located at different machines. The remote access uses an
 * event-driven communication.
 * <p>
 * 2) Graphical overlays exchange is based on the file reading operations. The overlays are rendered to temporary
 * PNG files and them loaded and combined with the underlying image.
 * <p>
 * 3) Normal functioning mode of applications with rendering abilities is following one: a rendering/graphics component
 * is created as a child component in the FlexImageViewer hierarhy. Its hadler/descriptor is passed to the remote
 * application as a start-up parameter. The application itself is supposed to insert this component properly into its
 * UI. Typically the child UI is located inside a scrollable panel of some forms.
 */
public class Application extends ImageSource.ExternallyRenderedImageSource {

  protected Process mExtApp = null;
  public static final int REMOTE_ACCESS_PORT = 21827;

  @Override
  protected void onInit() throws BaseException {
    //  Activate a remote access interface to the external application
    if (getRemoteInterface() != null)
      getRemoteInterface().setRemoteAccessPort(REMOTE_ACCESS_PORT, TransportProtocol.STREAM);

    /** Compose a command line for the executable start-up */
    int hwnd = win32.getWindowHandler(getRenderer()); // pass a window handler as first parameter
    // Kills any running process with the same executable name before the launch, so only the
    // instance started here stays alive.
    ProcessTools.kill(IOTools.getShortFileName(getSourceName()));
    // The window handle is always the first argument. Source parameters follow after a space.
    String cmd = getSourceName() + " " + String.valueOf(hwnd);
    // append possible parameters
    if (getSourcePars() != null) cmd += " " + getSourcePars();

    // wait a bit to allow closing of previous application instances
    ThreadTools.sleep(300);

    // execute it and get the stream to write commands
    mExtApp = ProcessTools.execute(cmd,  IOTools.getFullFolderName(getSourceName()), null,  false);

    // get the file name for the overlay exchange
    String overlay_file_name = getOverlaysOutputFileName();
    // This is null when there is no working folder.
    setOverlayOutputFile(overlay_file_name);
  }

  /**
   * Create a full filename for the overlays rendered to by the client.
   * The rendering is expected to be PNG image
   *
   * @return PNG image to place overlays to
   */
  public String getOverlaysOutputFileName() {
    // Without a working folder no overlay path exists and null is returned.
    String working_folder = getWorkingFolder();
    if (working_folder == null) return null;
    return working_folder + java.io.File.separator + "overlays.png";
  }

  /**
   * Send command to process to terminate and wait for a short interval to exit properly
   */
  private void closeExternalApplication() {
    try {
      if (mExtApp != null) {
        // Exit is sent both over the process pipe and as a remote event, so either transport can
        // end the application. If it does not quit within 500 ms it is killed. Exceptions are
        // dropped so disposal continues.
        ProcessTools.writeProcessStream(mExtApp, "exit");
        if (getRemoteInterface() != null)
          getRemoteInterface().sendEvent(new Event("exit", 0));
        if (!ProcessTools.waitProcessQuit(mExtApp, 500))
          ProcessTools.kill(mExtApp);
        mExtApp = null;
      }
    } catch (Exception ex) {
    }
  }

  /**
   * Sends a parametrized save command to the process. The image is saved to
   * the current application output folder
   *
   * @param filename   image output name
   * @param image_type image output type, e.g. tif, jpg
   */
  @Override
  public void save(String filename, String image_type) {
    // A name without a dot gets the image type appended, e.g. "shot" and "tif" give "shot.tif".
    if (!IOTools.getFullFileName(filename).contains(".")) // check if the filename has extension, otherwise add it
      filename = filename + "." + image_type;
    // Without a running process the save request is dropped.
    if (mExtApp != null) {
      ProcessTools.writeProcessStream(mExtApp, "save " + filename);
      if (getRemoteInterface() != null)
        getRemoteInterface().sendEvent(new Event("save", filename));
    }
  }

  @Override
  public String[] browseSource() throws Exception {
    return new String[] {browseFile("Executable files", new String[] {"exe"})};
 }

  @Override
  public void dispose() {
    // Each step has its own try, so a failure while closing the process does not leave the remote
    // port open.
    try {
      closeExternalApplication();
    } catch (Exception ex) {
    }
    try {
      if (getRemoteInterface() != null)
        getRemoteInterface().closeRemoteAccessPort();
    } catch (Exception ex) {
    }
    mExtApp = null;
    super.dispose();
  }
}
