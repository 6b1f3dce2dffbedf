/*
 * Drives a humidity and temperature generator over a serial port whose values arrive as
 * unsolicited comma-separated records rather than through doUpdate. Each record reaching
 * onRecString is parsed into five numbers. The setpoints and humidity readout from it are stored
 * with a time stamp and passed to the listener, which is also told when the device comes online. A
 * one-second daemon timer started by doInitialize does one of two jobs. For a simulated device it
 * feeds the simulator; otherwise it takes the device offline once no record has arrived within the
 * configured timeout. Setpoints go out as text commands, and the retrying setters wait until a
 * later record echoes the new value.
 */
package org.renveno.dev.misc;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.renveno.BaseException;
import org.renveno.ThreadInterruptedException;
import org.renveno.ThreadTools;
import org.renveno.ctrl.Device;
import org.renveno.ctrl.ReadMode;
import org.renveno.ctrl.SerialPortDevice;

public class DG4 extends SerialPortDevice {

  //=============================================================================================
  //=== Interface
  //=============================================================================================

  public interface DG4Listener {

    /**
     * Called for every parsed record, and on each timer tick in simulation, with the values in
     * record order; a field that failed to parse arrives as NaN.
     */
    void onDG4PolledData(double setpoint_temp, double readout_temp, double setpoint_rh, double readout_rh, double readout_rt);

    /**
     * Called with true on the first record after being offline, and with false when the timer
     * finds the timeout elapsed.
     */
    void onDG4OnlineChanged(boolean online);
  }

  //=============================================================================================
  //=== Class members
  //=============================================================================================

  DG4Listener mListener = null;

  /**
   * Non-null only while monitoring runs; startMonitoring and stopMonitoring use it as the running
   * flag.
   */
  private Timer mTimer1s = null;
  /**
   * Milliseconds without a record before the device is set offline; zero or less disables the
   * check.
   */
  int           mTimeout = 0;


  //=== For simulation ==========================================================================

  public static class SimulatedData {

    /**
     * Static, so every simulated DG4 shares one simulated chamber; these are the starting values
     * before any set point is applied.
     */
    private static double mCurrentSimulatedTemperature = 15.0;
    private static double mCurrentSimulatedSampleTemperature = 25.0;
    private static double mCurrentSimulatedHumidity = 64.0;


    /**
     * Each call is one simulation step. Every value with a non-NaN set point moves a fifth of the
     * way toward it (a twentieth for the sample temperature) and snaps to it once within 1.0.
     * Example: humidity 64 toward 40 goes 59.2, 55.36, and so on. The gap shrinks by a factor of
     * 0.8 per call and snaps on the 15th call.
     */
    public static double[] getSimulatedData(Double rh_set_point, Double temp_set_point, Double sample_set_point) {

      // Humidity
      if (!Double.isNaN(rh_set_point) && mCurrentSimulatedHumidity != rh_set_point) {
        mCurrentSimulatedHumidity += (rh_set_point - mCurrentSimulatedHumidity) / 5.0;
        if (Math.abs(mCurrentSimulatedHumidity - rh_set_point) < 1.0)
          mCurrentSimulatedHumidity = rh_set_point;
      }

      // Chamber temperature
      if (!Double.isNaN(temp_set_point) && mCurrentSimulatedTemperature != temp_set_point) {
        mCurrentSimulatedTemperature += (temp_set_point - mCurrentSimulatedTemperature) / 5.0;
        if (Math.abs(mCurrentSimulatedTemperature - temp_set_point) < 1.0)
          mCurrentSimulatedTemperature = temp_set_point;
      }

      // Sample temperature
      if (!Double.isNaN(sample_set_point) && mCurrentSimulatedSampleTemperature != sample_set_point) {
        mCurrentSimulatedSampleTemperature += (sample_set_point - mCurrentSimulatedSampleTemperature) / 20.0;
        if (Math.abs(mCurrentSimulatedSampleTemperature - sample_set_point) < 1.0)
          mCurrentSimulatedSampleTemperature = sample_set_point;
      }

      double[] ret = new double[3];
      // Noise of up to 0.1 (0.2 for humidity) is added and each result is clamped to 0..99.99; the
      // array order is chamber temperature, humidity, sample temperature.
      ret[0] = Math.min(Math.max(mCurrentSimulatedTemperature + Math.random() * 0.1, 0.0), 99.99);            // Chamber temperature
      ret[1] = Math.min(Math.max(mCurrentSimulatedHumidity + Math.random() * 0.2, 0.0), 99.99);               // Humidity
      ret[2] = Math.min(Math.max(mCurrentSimulatedSampleTemperature + Math.random() * 0.1, 0.0), 99.99);      // Sample temperature
      return ret;
    }

  }


  //=============================================================================================
  //=== Constructor
  //=============================================================================================

  public DG4(final String port, int baud_rate, int timeout, DG4Listener listener) {
    super("DG4", port, baud_rate);

    // Asynchronous because the device pushes records that land in onRecString instead of being
    // requested by doUpdate.
    setAsynchronous(true);
    mListener = listener;
    mTimeout = timeout;

    // Starting the clock here makes isTimeout measure from construction until the first record
    // arrives.
    mTimeLastPolled = System.currentTimeMillis();
  }


  //=============================================================================================
  //=== Implementation
  //=============================================================================================

  @Override
  protected void doInitialize() throws DeviceInitializationException, ThreadInterruptedException {
    super.doInitialize();
    // Monitoring starts only after the base initialization returns, since an exception from super
    // skips this call.
    startMonitoring();
  }


  @Override
  public void dispose() {
    // The timer is stopped before the base dispose so no further tick is scheduled; a failure
    // while stopping does not block disposal.
    try {
      stopMonitoring();
    }
    catch (Exception ex) {
      //--Ignored--
    }

    super.dispose();
  }


  public synchronized void startMonitoring() {
    // Calling again while running does nothing, so at most one timer exists per instance.
    if (mTimer1s != null)
      return;

    // A daemon timer, so it does not keep the JVM alive; the first tick comes one second after
    // start, then one per second.
    mTimer1s = new Timer("Timer-" + getName() + " monitoring", true);
    mTimer1s.schedule(new TimerTask() {
      public void run() {
        onTimer();
      }
    }, 1000, 1000);
  }


  public synchronized void stopMonitoring() {
    if (mTimer1s != null)
      mTimer1s.cancel();
    // Clearing the reference lets a later startMonitoring create a fresh timer, since a cancelled
    // Timer cannot be reused.
    mTimer1s = null;
  }

  @Override
  protected synchronized void doUpdate() throws DeviceException, ThreadInterruptedException {
    //--Values arrive asynchronously through onRecString--
    throw new DeviceException("Device updates are asynchronous");
  }


  /**
   * Time of the last received record in milliseconds; written under mPollLock and compared in
   * isTimeout.
   */
  protected long mTimeLastPolled;
  /**
   * Volatile because these are written on the receive path and read by the timer thread and by the
   * retrying setters' wait loops.
   */
  protected volatile double mSetpointRH = Double.NaN;
  protected volatile double mSetpointTemp = Double.NaN;
  protected volatile double mReadoutRH = Double.NaN;
  /**
   * Groups a record's time stamp and setpoint writes with the timeout recheck in onTimer, so the
   * two cannot interleave.
   */
  private final Object mPollLock = new Object();


  private synchronized void onTimer() {
    // In simulation the simulator gets the current setpoints, with NaN for the sample temperature
    // so that value is left unchanged. The result is reported as if a record had arrived, and the
    // timeout check is skipped.
    if (isSimulated()) {
      double[] rnd = SimulatedData.getSimulatedData(mSetpointRH, mSetpointTemp, Double.NaN);
      setUpdated();

      //--Set readout and inform receiver--
      mReadoutRH = rnd[1];
      if (mListener != null)
        mListener.onDG4PolledData(mSetpointTemp, rnd[0], mSetpointRH, rnd[1], rnd[2]);
    }
    else if ((isOnline() && isTimeout())) {
      synchronized (mPollLock) {
        // Rechecked under the lock because a record may have refreshed mTimeLastPolled between the
        // first check and taking the lock.
        if (!isTimeout())
          return;
        setOnline(false);
        mReadoutRH = Double.NaN;
      }

      // The listener is called after mPollLock is released.
      if (mListener != null)
        mListener.onDG4OnlineChanged(false);
    }
  }


  /**
   * Example: with mTimeout 3000 and the last record 3500 ms ago, 3500 > 3000 gives true; at
   * exactly 3000 ms it is still false.
   */
  private synchronized boolean isTimeout() {
    //--No timeout configured--
    if (mTimeout <= 0)
      return false;

    //--Calculate if the timeout did elapse--
    return System.currentTimeMillis() - mTimeLastPolled > mTimeout;
  }

  @Override
  protected void onRecString(String recString) {
    try {
      //--Comma separated record; fields 1 to 5 hold the polled values--
      String[] tokens = recString.split(",");
      // Shorter records are dropped without logging, and fields past the sixth are ignored. For
      // example "x,20.0,19.8,50.0,49.7,21.3" gives temperature setpoint 20.0, readout 19.8,
      // humidity setpoint 50.0, readout 49.7, and 21.3 as the last value.
      if (tokens.length >= 6) {
        double v1 = Double.NaN;
        double v2 = Double.NaN;
        double v3 = Double.NaN;
        double v4 = Double.NaN;
        double v5 = Double.NaN;

        // Each field is parsed on its own, so one bad field becomes NaN without losing the others;
        // parseDouble ignores surrounding whitespace such as a trailing line break.
        try {
          v1 = Double.parseDouble(tokens[1]);
        }
        catch (Exception ex) {
          //--Ignored--
        }

        try {
          v2 = Double.parseDouble(tokens[2]);
        }
        catch (Exception ex) {
          //--Ignored--
        }

        try {
          v3 = Double.parseDouble(tokens[3]);
        }
        catch (Exception ex) {
          //--Ignored--
        }

        try {
          v4 = Double.parseDouble(tokens[4]);
        }
        catch (Exception ex) {
          //--Ignored--
        }

        try {
          v5 = Double.parseDouble(tokens[5]);
        }
        catch (Exception ex) {
          //--Ignored--
        }

        onRecPolledData(v1, v2, v3, v4, v5);
      }
    }
    catch (Exception ex) {
      // Any other failure, including one thrown by a listener further down, is logged and not
      // rethrown.
      log("Error handling polled data: " + ex);
    }
  }


  private void onRecPolledData(double temp_sp, double temp_read, double rh_sp, double rh_read, double rt_read) {
    // This is stamped before the listener runs, and isTimeout measures from it.
    synchronized (mPollLock) {
      mTimeLastPolled = System.currentTimeMillis();
      mSetpointRH = rh_sp;
      mSetpointTemp = temp_sp;
      mReadoutRH = rh_read;
    }

    // The online notice goes out before the data notice, so a listener sees the device online
    // before its first values.
    if (!isOnline()) {
      setOnline(true);
      if (mListener != null)
        mListener.onDG4OnlineChanged(true);
    }

    setUpdated();

    if (mListener != null)
      mListener.onDG4PolledData(temp_sp, temp_read, rh_sp, rh_read, rt_read);
  }


  @Override
  public double getValue(ReadMode mode) throws BaseException {
    // The read mode is ignored; the humidity readout is NaN before the first record and again
    // after a timeout.
    assertOnline();
    return mReadoutRH;
  }

  //==== Interface implementation =============================================================


  public synchronized void setRH(double rh) throws DeviceException {
    // Locale.ROOT keeps the decimal point a dot, and %05.2f pads to at least five characters, so 5
    // is sent as "dg1:h05.00" and 45.5 as "dg1:h45.50".
    String tx = String.format(Locale.ROOT, "dg1:h%05.2f\r\n", rh);
    write(tx);

    // A simulated device sends no records, so the setpoint is stored here for the simulator and
    // for the retry wait.
    if (isSimulated())
      mSetpointRH = rh;
  }


  public synchronized void setDewPointTemp(double temp) throws DeviceException {
    // Same format as setRH with "d" as the command letter, e.g. 12.3 is sent as "dg1:d12.30".
    String tx = String.format(Locale.ROOT, "dg1:d%05.2f\r\n", temp);
    write(tx);

    if (isSimulated())
      mSetpointTemp = temp;
  }


  /**
   * Each attempt writes the setpoint and waits up to 1100 ms for a record to report it. After the
   * given number of failed attempts it throws, and it throws at once when retries is zero or less.
   */
  public synchronized void setRH(double rh, int retries) throws DeviceException, ThreadInterruptedException {
    for (int i = 0; i < retries; i++) {
      if (i > 0) {
        log("Relative humidit setpoint didn't change: retry" + i);
      }

      long start = System.currentTimeMillis();
      setRH(rh);

      //--Wait for the polled setpoint to reflect the new value--
      do {
        // The setpoint is updated from onRecString, which does not take this object's lock, so it
        // can change while this thread holds it. The match is exact, so the reported value must
        // parse to the same double as rh.
        if (mSetpointRH == rh)
          return;

        //--Leave CPU to other processes--
        ThreadTools.sleepWaitLoop();
      }
      while (System.currentTimeMillis() - start < 1100);
    }

    throw new DeviceException("Error setting relative humidity: setpoint didn't change");
  }


  public synchronized void setDewPointTemp(double temp, int retries) throws DeviceException, ThreadInterruptedException {
    for (int i = 0; i < retries; i++) {
      if (i > 0) {
        log("Temperature setpoint didn't change: retry" + i);
      }

      long start = System.currentTimeMillis();
      setDewPointTemp(temp);

      //--Wait for the polled setpoint to reflect the new value--
      do {
        // Same exact-match wait as the humidity setter, against the temperature setpoint taken
        // from the records.
        if (mSetpointTemp == temp)
          return;

        //--Leave CPU to other processes--
        ThreadTools.sleepWaitLoop();
      }
      while (System.currentTimeMillis() - start < 1100);
    }

    throw new DeviceException("Error setting temperature: setpoint didn't change");
  }

}
