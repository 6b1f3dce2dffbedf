/*
 * Drives a spectrometer through the OmniDriver Wrapper and exposes its spectra, intensities and
 * acquisition settings to the ConnectedDevice framework. When an IP address is set it opens a
 * network spectrometer, and otherwise a USB one. doConnect opens the device and loads the
 * wavelength axis. doInitialize turns the strobe off and stops averaging through calls that assert
 * a connection. getSpectrum is the one path that reads data: it serves the cached "Status" array
 * or reads the device under a Lock, and getIntensity, getValue and doUpdate all go through it. In
 * simulation, each method that talks to the device returns early or returns a fixed value.
 * Trigger-rate commands bypass the Wrapper and send raw packets over a socket to STANDARD_PORT.
 */
package org.renveno.dev.misc;

import com.oceanoptics.omnidriver.api.wrapper.Wrapper;
import com.oceanoptics.omnidriver.features.continuousstrobe.ContinuousStrobe;
import com.oceanoptics.omnidriver.features.singlestrobe.SingleStrobe;

import org.renveno.BaseException;
import org.renveno.ThreadInterruptedException;
import org.renveno.UnsupportedCommandException;
import org.renveno.ctrl.ConnectedDevice;
import org.renveno.ctrl.ReadMode;
import org.renveno.math.ArrayFunctions;
import org.renveno.math.Sorter;
import org.renveno.net.FTPClient;
import org.renveno.net.SocketClient;
import org.renveno.net.TransportProtocol;
import org.renveno.task.Lock;

public class OceanOpticsSpectrometer extends ConnectedDevice
//#################################################################################################
{
//Fields------------------------------------------------------------------------------------------
  protected int mDeviceNumber; 
  Thread mThread  = null;
  FTPClient mFtp = null;
  
  /**
   * Driver handle created in doConnect and set back to null in doDisconnect; every device call
   * goes through it.
   */
  private Wrapper mWrapper = null;
  /**
   * Index passed to each Wrapper call: -1 while disconnected, and set to 0 by doConnect for both
   * network and USB devices.
   */
  private int mDeviceID  = -1;
  private String mIPAddress  = null;
  /**
   * Wavelength used by the getIntensity overloads that take no wavelength, and so by getValue; it
   * stays 280 until setDefaultWavelenght changes it.
   */
  private double mDefaultWavelenght = 280;
  
//CONSTANTS---------------------------------------------------------------------------------------

//Constructors------------------------------------------------------------------------------------
  public OceanOpticsSpectrometer(String name) throws DeviceException
  { super(name); }

  /**
   * A non-empty address makes doConnect open a network spectrometer and lets the socket trigger
   * commands run; a null or empty one selects USB.
   */
  public OceanOpticsSpectrometer(String name, String ip_address) throws DeviceException
  { super(name);
    mIPAddress = ip_address;
  }
  
//Methods-----------------------------------------------------------------------------------------
  protected void doInitialize() throws DeviceInitializationException, ThreadInterruptedException
  {
    // The base initialization runs first. In simulation the branch below then fills the "Status"
    // cache with 2048 points of 1000.0 and a wavelength axis equal to the index, so wavelength 280
    // maps to index 280.
    super.doInitialize();
    
    if(isSimulated())
    {
      final double[] spectrum = new double[2048];
      mWavelenghts = new double[spectrum.length];
      for(int i=0; i<spectrum.length; i++)
      {
        spectrum[i] = 1000.0;
        mWavelenghts[i] = i;
      }
      setCachedVariable("Status", spectrum);
    }
    
    // Both calls assert a connection and return early in simulation; any BaseException they raise
    // is rethrown as DeviceInitializationException.
    try
    {
      //Strobe off by default on connection
      
      setStrobeEnabled(false);
      stopAveraging();
    }
    catch(BaseException ex)
    { throw new DeviceInitializationException(ex); }
  }
  
  protected void setIPAddress(final String ip)
  { mIPAddress = ip; }

  protected String getIPAddress()
  { return mIPAddress; }

  /**
   * Each update forces a device read, which refreshes the cache and fires the changed event.
   */
  protected void doUpdate() throws DeviceException, ThreadInterruptedException
  { getSpectrum(ReadMode.DEVICE); }

  /**
   * A cheap read of the integration time serves as the liveness check; a failure calls
   * onCommunicationFailure and throws.
   */
  protected void doPing() throws DeviceException, ThreadInterruptedException
  { getIntegrationTime(); }

  /**
   * Wavelength of each spectrum pixel, index-aligned with the arrays from getSpectrum; loaded by
   * doConnect or, in simulation, by doInitialize.
   */
  private double[] mWavelenghts = null;
  
  protected void doConnect() throws DeviceException
  {
    mWrapper = new Wrapper();
    
    //Connect to an ethernet device
    if(getIPAddress()!=null && getIPAddress().length() > 0)
    {
       // A negative return means the open failed; any other value is replaced by index 0 below.
       mDeviceID = mWrapper.openNetworkSpectrometer(getIPAddress());
       if(mDeviceID < 0)
         throw new ConnectionFailureException();

       mDeviceID = 0;
    }
    else //Connect to USB device
    {
        // Returns how many spectrometers were opened. None fails the connection, and with several,
        // only index 0 is used afterwards.
        int devices = mWrapper.openAllSpectrometers();
        if (devices <= 0)
           throw new ConnectionFailureException();

         mDeviceID = 0;
    }
 
    // Wavelengths are read once per connection; any error here becomes a
    // CommunicationFailureException.
    try
    { mWavelenghts = mWrapper.getWavelengths(mDeviceID); }
    catch(Exception ex)
    { throw new CommunicationFailureException(ex); }
  }
  
  protected void doDisconnect() throws DeviceException
  {
    // Dropping the Wrapper makes the next doConnect create a fresh one, and mDeviceID goes back to
    // -1 so the old index is not reused.
    if(mWrapper!=null)
    { mWrapper.closeAllSpectrometers(); mWrapper = null; }
    mDeviceID = -1;
  }
  
  public double[] getWavelenghts() throws NotConnectedException
  {
    assertConnected();
    // Returns the stored array itself, so changes made by a caller affect every later intensity
    // lookup.
    return mWavelenghts;
  }
   
  public double[] getSpectrum() throws DeviceException
  { return getSpectrum(ReadMode.DEVICE); }
  
  /**
   * Guards getSpectrum so only one thread talks to the device at a time; it is released on both
   * the success and the failure path.
   */
  Lock lock = new Lock();
  
  public double[] getSpectrum(ReadMode mode) throws DeviceException
  {
    assertConnected();
    // Read before the simulation and mode checks; it is also passed to triggerChangedEvent as the
    // previous value.
    double[] cache = (double[])getCachedVariable("Status");
    if(isSimulated())
      return cache;
    
    // Any mode other than DEVICE is served from the cache when it holds data. With an empty cache,
    // CACHE_NO_FETCH throws below, and other modes fall through to a device read.
    if(mode != ReadMode.DEVICE && cache!=null)
      return cache;
    
    if(mode == ReadMode.CACHE_NO_FETCH && cache==null)
      throw new UnavailableCacheException();
    
    double[] ret = null;
    // Only one caller reads the device at a time. A caller that finds the lock taken waits and
    // returns whatever is cached afterwards. That is null if the other read failed and reset the
    // cache. If waiting throws, a CommunicationFailureException is thrown.
    if(!lock.getIfFree())
    {
      //Another read is running: wait for it and return its cached value
      try
      {
        lock.waitFree();
        cache = (double[])getCachedVariable("Status");
        return cache;
      }
      catch(Exception ex)
      { throw new CommunicationFailureException(ex); }
    }
    
    try
    {
      ret = mWrapper.getSpectrum(mDeviceID);
      
      // An empty result, or one whose maximum is 0.0, counts as a failed read, so a silent device
      // is never cached as a valid spectrum.
      if(ret==null || ret.length==0)
        throw new BaseException("Bad data format");
      if(ArrayFunctions.getMax(ret)==0.0)
        throw new BaseException("No answer from device");
    }
    catch(Exception ex)
    {
      // Releasing first keeps waiting callers from blocking forever; the failure handler and cache
      // reset then run, and the caller gets the original error wrapped.
      lock.release();
      onCommunicationFailure();
      resetCachedVariables();
      throw new CommunicationFailureException(ex);
    }
    
    // Caching before the release lets waiters that wake on release read this new spectrum.
    setCachedVariable("Status", ret);
    lock.release();
    
    // Fires with the new spectrum and the cache seen on entry, which is null after a reset.
    triggerChangedEvent(ret, cache);
    return ret;
  }

  public int getIntegrationTime() throws NotConnectedException, CommunicationFailureException
  {
    assertConnected();
    try
    { 
      if(isSimulated()) return 25;
      // The driver's value is divided by 1000 here and multiplied by 1000 in setIntegrationTime,
      // so both methods use the same unit. A value of 25 here means 25000 in the driver, and
      // integer division drops the remainder, so 25999 reads back as 25.
      return mWrapper.getIntegrationTime(mDeviceID)/1000;
    }
    catch(Exception ex)
    { onCommunicationFailure(); throw new CommunicationFailureException(ex); }
  }
  
  public void setIntegrationTime(final int value) throws NotConnectedException, CommunicationFailureException
  {
    assertConnected();
    try
    { 
      if(isSimulated())
        return;
      mWrapper.setIntegrationTime(mDeviceID, value*1000); 
    }
    catch(Exception ex)
    { onCommunicationFailure(); throw new CommunicationFailureException(ex); }
  }

  public int getScansToAverage() throws NotConnectedException, CommunicationFailureException
  {
    assertConnected();
    try
    { 
      // Simulation reports 10 scans to average without contacting the device.
      if(isSimulated()) return 10;
      return mWrapper.getScansToAverage(mDeviceID);
    }
    catch(Exception ex)
    { onCommunicationFailure(); throw new CommunicationFailureException(ex); }
  }
  
  public void setScansToAverage(final int value) throws NotConnectedException, CommunicationFailureException
  {
    assertConnected();
    try
    { 
      if(isSimulated())
        return;
      mWrapper.setScansToAverage(mDeviceID, value); 
    }
    catch(Exception ex)
    { onCommunicationFailure(); throw new CommunicationFailureException(ex); }
  }
  
  public int getBoxcarWidth() throws NotConnectedException, CommunicationFailureException
  {
    // Unlike most accessors, the simulation check comes before assertConnected, so a simulated
    // device answers 0 even while disconnected.
    if(isSimulated()) return 0;
    assertConnected();
    try
    { return mWrapper.getBoxcarWidth(mDeviceID); }
    catch(Exception ex)
    { onCommunicationFailure(); throw new CommunicationFailureException(ex); }
  }
  
  public void setBoxcarWidth(final int value) throws NotConnectedException, CommunicationFailureException
  {
    if(isSimulated())
      return;
    assertConnected();
    try
    { mWrapper.setBoxcarWidth(mDeviceID, value); }
    catch(Exception ex)
    { onCommunicationFailure(); throw new CommunicationFailureException(ex); }
  }
  
  public void stopAveraging() throws NotConnectedException, CommunicationFailureException
  {
    assertConnected();
    try
    { 
      if(isSimulated())
        return;
      mWrapper.stopAveraging(mDeviceID); 
    }
    catch(Exception ex)
    { onCommunicationFailure(); throw new CommunicationFailureException(ex); }
  }
  
  public int getWavelenghtClosestIndex(double wavelenght) throws NotConnectedException
  {
    double[] wavelenghts = getWavelenghts();
    // Subtracts the target from each wavelength and takes absolute values, and the index of the
    // smallest distance wins. For example, axis {279.5, 280.3, 281.1} with target 280 gives
    // distances {0.5, 0.3, 1.1}, so the result is index 1.
    double[] distance = ArrayFunctions.abs(ArrayFunctions.offset(wavelenghts, -wavelenght));
    return Sorter.getLowerSortIndexes(distance, 1)[0];
  }
  
  public double getIntensity() throws DeviceException
  {
    return getIntensity(getDefaultWavelenght());
  }
  
  public double getIntensity(ReadMode mode) throws DeviceException
  {
    return getIntensity(getDefaultWavelenght(), mode);
  }

  public double getIntensity(final double wavelenght) throws DeviceException
  {
    return getIntensity(wavelenght, ReadMode.DEVICE);
  }
  
  public double getIntensity(final double wavelenght, ReadMode mode) throws DeviceException
  { 
    assertConnected();
    // Finds the pixel nearest the requested wavelength, reads the spectrum with the given mode and
    // returns that single element.
    int index = getWavelenghtClosestIndex(wavelenght);
    return getSpectrum(mode)[index];
  }
  
  //Strobe
  
  public void setAutoToggleStrobeLamp(final boolean enable) throws NotConnectedException, UnsupportedCommandException, CommunicationFailureException
  { 
    assertConnected();
    try
    { 
      if(isSimulated())
        return;
      mWrapper.setAutoToggleStrobeLampEnable(mDeviceID, enable); 
    }
    catch(Exception ex)
    { onCommunicationFailure(); throw new CommunicationFailureException(ex); }
  }
  
  public void setStrobeEnabled(final boolean enable) throws NotConnectedException, UnsupportedCommandException, CommunicationFailureException
  { 
    assertConnected();
    try
    { 
      if(isSimulated())
        return;
      // The driver takes an int flag, so true is sent as 1 and false as 0; isStrobeEnabled reads
      // the same flag back.
      mWrapper.setStrobeEnable(mDeviceID, enable ? 1 : 0); 
    }
    catch(Exception ex)
    { onCommunicationFailure(); throw new CommunicationFailureException(ex); }
  }
  
  public boolean isStrobeEnabled() throws NotConnectedException, UnsupportedCommandException, CommunicationFailureException
  { 
    assertConnected();
    try
    { 
      if(isSimulated())
        return false;
      // Only a value of exactly 1 counts as enabled.
      return mWrapper.getStrobeEnable(mDeviceID) ==1; 
    }
    catch(Exception ex)
    { onCommunicationFailure(); throw new CommunicationFailureException(ex); }
  }
  
  public void setContinousStrobe(int period_us) throws NotConnectedException, UnsupportedCommandException, CommunicationFailureException
  {
    assertConnected();
    if(isSimulated())
      return;
    // An unsupported feature throws UnsupportedCommandException before any controller is fetched;
    // in simulation this check is never reached.
    if(!mWrapper.isFeatureSupportedContinuousStrobe(mDeviceID))
      throw new UnsupportedCommandException("ContinuousStrobe");

    try
    {
      ContinuousStrobe cs = mWrapper.getFeatureControllerContinuousStrobe(mDeviceID);
      // period_us is passed unchanged as the continuous strobe delay.
      cs.setContinuousStrobeDelay(period_us); 
    }
    catch(Exception ex)
    { onCommunicationFailure(); throw new CommunicationFailureException(ex); }
  }
  
  public void setSingleStrobe(int delay_until_strobe_on_us, int delay_until_strobe_off_us) throws NotConnectedException, UnsupportedCommandException, CommunicationFailureException
  {
    assertConnected();
    if(isSimulated())
      return;
    if(!mWrapper.isFeatureSupportedSingleStrobe(mDeviceID))
      throw new UnsupportedCommandException("SingleStrobe");

    try
    {
      SingleStrobe ss = mWrapper.getFeatureControllerSingleStrobe(mDeviceID);
      // The high delay is set before the low delay, and each is passed unchanged.
      ss.setSingleStrobeHigh(delay_until_strobe_on_us); 
      ss.setSingleStrobeLow(delay_until_strobe_off_us); 
    }
    catch(Exception ex)
    { onCommunicationFailure(); throw new CommunicationFailureException(ex); }
  }
  
  /**
   * Opens a new stream socket for each packet and sends it, then always disconnects and disposes;
   * dispose still runs if disconnect throws. The IP check comes before the simulation check, so a
   * device without an address gets UnsupportedCommandException even in simulation. Only
   * BaseException is wrapped into CommunicationFailureException.
   */
  private void sendSocketPacket(final byte[] msg) throws UnsupportedCommandException, CommunicationFailureException
  {
    if(getIPAddress()==null || getIPAddress().length()==0)
      throw new UnsupportedCommandException();
    if(isSimulated())
      return;
    
    final SocketClient sock = new SocketClient(getIPAddress(), STANDARD_PORT, TransportProtocol.STREAM);
    try
    {
      try
      {
        sock.connect();
        sock.send(msg); 
      }
      finally
      {
        try
        { sock.disconnect(); }
        finally
        { sock.dispose(); }
      }
    }
    catch(BaseException ex)
    { throw new CommunicationFailureException(ex); }
  }
  
  public void setInternalTrigger() throws UnsupportedCommandException, CommunicationFailureException
  {
    // Sends a fixed 17-byte packet through sendSocketPacket, so it works only for a network
    // device.
    final byte[] msg = new byte[]{(byte)0xc7, (byte)0x61, 0x00, 0x04, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    sendSocketPacket(msg);
  }

  public void setInternalTriggerRate(int rate_ms) throws UnsupportedCommandException, CommunicationFailureException
  {
    // rate_ms times 12000 is written big-endian into bytes 2 to 5. For example, 5 gives 60000 =
    // 0x0000EA60, so those bytes become 00 00 EA 60. The product stays within int range only up to
    // 178956.
    int counts = rate_ms*1000*12;
    final byte[] msg = new byte[]{(byte)0xc7, (byte)0x62, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    // Each shift and mask keeps one byte, most significant first.
    msg[2] = (byte)(counts>>24&0xFF);
    msg[3] = (byte)(counts>>16&0xFF);
    msg[4] = (byte)(counts>>8&0xFF);
    msg[5] = (byte)(counts&0xFF);
    
    sendSocketPacket(msg);
  }
  
  public void setExternalStrobeRate(int rate_ms) throws UnsupportedCommandException, CommunicationFailureException
  {
    // Same encoding as setInternalTriggerRate; only the second byte of the packet differs.
    int counts = rate_ms*1000*12;
    final byte[] msg = new byte[]{(byte)0xc7, (byte)0x66, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    msg[2] = (byte)(counts>>24&0xFF);
    msg[3] = (byte)(counts>>16&0xFF);
    msg[4] = (byte)(counts>>8&0xFF);
    msg[5] = (byte)(counts&0xFF);
    
    sendSocketPacket(msg);
  }
  
  /**
   * TCP port that sendSocketPacket uses for every raw packet.
   */
  public static final int STANDARD_PORT = 7654;
  
  /**
   * Named int trigger modes; setExternalTriggerMode passes its argument to the driver unchanged,
   * without checking it against these.
   */
  public static final int TRIGGER_MODE_NORMAL = 0X0000;
  public static final int TRIGGER_MODE_EXTERNAL_SOFTWARE = 0X0001;
  public static final int TRIGGER_MODE_EXTERNAL_SYNCHRONIZATION = 0X0002;
  public static final int TRIGGER_MODE_HARDWARE = 0X0003;
  public static final int TRIGGER_MODE_SINGLE_SHOT = 0X0004;
  
  public int getExternalTriggerMode() throws NotConnectedException, UnsupportedCommandException, CommunicationFailureException
  { 
    assertConnected();
    try
    { 
      if(isSimulated())
        return 0;
      return mWrapper.getExternalTriggerMode(mDeviceID); 
    }
    catch(Exception ex)
    { onCommunicationFailure(); throw new CommunicationFailureException(ex); }
  }
  
  public void setExternalTriggerMode(final int mode) throws NotConnectedException, UnsupportedCommandException, CommunicationFailureException
  { 
    assertConnected();
    try
    { 
      if(isSimulated())
        return;
      mWrapper.setExternalTriggerMode(mDeviceID, mode); 
    }
    catch(Exception ex)
    { onCommunicationFailure(); throw new CommunicationFailureException(ex); }
  }
  
  public double getDefaultWavelenght()
  { return mDefaultWavelenght; }
  
  public void setDefaultWavelenght(double value)
  {
    mDefaultWavelenght = value;
  }
  
  /**
   * Intensity at the default wavelength, so the value a panel shows follows setDefaultWavelenght.
   */
  public double getValue(ReadMode mode) throws BaseException
  { return getIntensity(mode); }
}
