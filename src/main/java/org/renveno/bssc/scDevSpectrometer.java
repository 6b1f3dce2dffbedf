/*
 * Adapts the OceanOpticsSpectrometer driver to this system by adding persisted acquisition
 * settings and pushing them to the instrument during initialization. The constructor sets the IP
 * address only when it parses, and resetConfig extends the base defaults with trigger, strobe,
 * integration, averaging, boxcar, wavelength and path-length entries. The main method opens the
 * library's spectrometer panel in a window for manual testing until the window closes.
 */
package org.renveno.bssc;

import javax.swing.JFrame;

import org.renveno.BaseException;
import org.renveno.ThreadInterruptedException;
import org.renveno.ThreadTools;
import org.renveno.ctrl.Device;
import org.renveno.dev.misc.OceanOpticsSpectrometer;
import org.renveno.dev.misc.OceanOpticsSpectrometerPanel;
import org.renveno.net.SocketTools;

public class scDevSpectrometer extends OceanOpticsSpectrometer {

  public final static String CFG_INTERNAL_TRIGGER = "Internal Trigger";
  public final static String CFG_INTERNAL_TRIGGER_RATE = "Internal Trigger Rate";
  public final static String CFG_ADDRESS = "Address";

  public final static String CFG_INTEGRATION_TIME = "Integration Time";
  public final static String CFG_SCANS_TO_AVERAGE = "Scans To Average";
  public final static String CFG_BOXCAR_WIDTH = "Boxcar Width";
  public final static String CFG_WAVELENGHT = "Wavelength";
  public final static String CFG_EXTERNAL_STROBE_RATE = "External Strobe Rate";
  public final static String CFG_AUTO_TOGGLE_STROBE = "Auto Toggle Strobe";

  public final static String CFG_REAL_PATH_LENGHT = "Real Path Lenght";

  /**
   * An address that SocketTools.parseIP rejects leaves the inherited address setting untouched.
   */
  public scDevSpectrometer(String name, String address) throws DeviceException {
    super(name);
    if (SocketTools.parseIP(address) != null) {
      setIPAddress(address);
    }
    setConfigPersisted(true);
  }

  @Override
  protected void doInitialize() throws DeviceInitializationException, ThreadInterruptedException {
    // The base initialization runs first so the instrument is ready before the stored settings are
    // sent.
    super.doInitialize();

    if (isSimulated()) {
    }

    // Settings are sent in a fixed order, trigger mode before rates and acquisition parameters;
    // any BaseException is wrapped so initialize reports it as an initialization failure.
    try {
      // go with initial adquisition params
      if ((Boolean) getConfigEntry(CFG_INTERNAL_TRIGGER)) {
        setInternalTrigger();
      } else {
        setExternalTriggerMode(0);
      }
      setInternalTriggerRate((Integer) getConfigEntry(CFG_INTERNAL_TRIGGER_RATE));

      setExternalStrobeRate((Integer) getConfigEntry(CFG_EXTERNAL_STROBE_RATE));

      setIntegrationTime((Integer) getConfigEntry(CFG_INTEGRATION_TIME));
      setScansToAverage((Integer) getConfigEntry(CFG_SCANS_TO_AVERAGE));
      setBoxcarWidth((Integer) getConfigEntry(CFG_BOXCAR_WIDTH));
      setDefaultWavelenght((Double) getConfigEntry(CFG_WAVELENGHT));
      setAutoToggleStrobeLamp((Boolean) getConfigEntry(CFG_AUTO_TOGGLE_STROBE));
      // The strobe is always switched off at the end of initialization, whatever the stored
      // auto-toggle setting.
      setStrobeEnabled(false);

    } catch (BaseException ex) {
      throw new DeviceInitializationException(ex);
    }
  }

  @Override
  public void resetConfig() {
    // Calls the base reset first so its defaults are kept, then adds entries; int and double
    // literals must match the casts in doInitialize.
    super.resetConfig();

    setConfigEntry(CFG_INTERNAL_TRIGGER, true);
    setConfigEntry(CFG_INTERNAL_TRIGGER_RATE, 25);

    setConfigEntry(CFG_EXTERNAL_STROBE_RATE, 5);

    setConfigEntry(CFG_INTEGRATION_TIME, 25);
    setConfigEntry(CFG_SCANS_TO_AVERAGE, 10);
    setConfigEntry(CFG_BOXCAR_WIDTH, 0);
    setConfigEntry(CFG_WAVELENGHT, 280.0);
    setConfigEntry(CFG_AUTO_TOGGLE_STROBE, false);

    setConfigEntry(CFG_REAL_PATH_LENGHT, 0.8);
  }

  public double getRealPathLenght() throws BaseException {
    return (Double) getConfigEntry(CFG_REAL_PATH_LENGHT);
  }




  /**
   * Uses the first argument as the address when given, refreshes wavelengths, shows the panel with
   * a 200 ms timer and 1000 ms auto-update, and waits until the frame is closed before disposing
   * and exiting.
   */
  public static void main(String[] args) {
    OceanOpticsSpectrometer spectro = null;
    try {
      spectro = new scDevSpectrometer("Spectro", args.length > 0 ? args[0] : "203.0.113.10");
      spectro.initialize();
      spectro.getWavelenghts();
      OceanOpticsSpectrometerPanel pn = new OceanOpticsSpectrometerPanel();
      JFrame frame = new JFrame();
      pn.configure(spectro);
      frame.add(pn);
      frame.pack();
      frame.setSize(600, 400);
      frame.setVisible(true);

      pn.setTimerInterval(200);
      pn.setAutoUpdate(1000);

      while (frame.isVisible()) {
        ThreadTools.sleepWaitLoop();
      }
      pn.dispose();

    } catch (Exception ex) {
      System.err.println(ex);
    }

    if (spectro != null) {
      spectro.dispose();
    }
    System.exit(0);
  }
}
