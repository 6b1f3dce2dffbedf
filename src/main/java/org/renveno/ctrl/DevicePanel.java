/*
 * Abstract Swing panel that binds to one Device and keeps its display in step with it. configure
 * stores the device, sets the border title and then calls the subclass's initialize, while update
 * picks the subclass's fillOut when the device is online and clear otherwise. Two independent
 * timers drive refreshing: a display timer (Swing or java.util, chosen by setTimerThreaded) that
 * calls onTimer, which defaults to update, and an auto-update timer that asks the device itself to
 * update. A registered DeviceConfigPanel reports manual changes through actionPerformed, which
 * logs them and notifies the Controller. Enabling is tracked in a private flag and pushed down to
 * child components by type.
 */
package org.renveno.ctrl;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.TitledBorder;

import org.renveno.BaseException;
import org.renveno.Disposable;
import org.renveno.InitializationException;
import org.renveno.MessageManager;
import org.renveno.data.DataTools;
import org.renveno.data.Logger;
import org.renveno.gui.GUITools;

/**
 * Base panel displaying and controlling a Device
 */
public abstract class DevicePanel extends JPanel implements ActionListener, Disposable {



  public DevicePanel() {
    this(true);
  }


  /**
   * Instance field initializers run after super() returns and before this body, so mTitle already
   * holds the default device string when the titled border is built. Subclass constructors that
   * use the no-argument form reach here first and then install their own border and layout.
   */
  public DevicePanel(boolean titled_border) {
    super();

    if (titled_border)
      this.setBorder(BorderFactory.createTitledBorder(mTitle));

    initComponents();
  }




  private Device mDevice = null;
  private String mTitle = MessageManager.getDeviceStr();

  /**
   * True only for a TitledBorder, so a subclass that sets any other border, or
   * setShowTitle(false), makes this false, and setTitle then stops touching the border.
   */
  public boolean getShowTitle()   { return this.getBorder() instanceof TitledBorder; }

  public void setShowTitle(boolean value) {
    if (value)
      this.setBorder(BorderFactory.createTitledBorder(mTitle));
    else
      this.setBorder(null);
  }

  public String getTitle()  { return mTitle; }

  /**
   * A null title is stored but leaves the current border text as it was; a later
   * setShowTitle(true) would build its border from that null value.
   */
  public void setTitle(String value) {
    mTitle = value;
    if (mTitle != null && getShowTitle())
      ((TitledBorder)this.getBorder()).setTitle(mTitle);
  }


  ///////////////////////////////////////////////////////////////////////////////
  public class DevicePanelInitializationException extends BaseException {

    /**
     * As a non-static inner class it reads mDevice of the enclosing panel, so the message names
     * the device when one is configured and omits it otherwise; the panel word gets a lowercase
     * first letter to sit mid-sentence.
     */
    public DevicePanelInitializationException(Throwable cause) {
      super(
          MessageManager.getInitializingExceptionMsg() +
          ((mDevice != null) ? " " + mDevice.getName() : "") +
          " " + DataTools.setFirstCharToLowerCase(MessageManager.getPanelStr()),
          cause);
      }

    } // end class DevicePanelInitializationException
  ///////////////////////////////////////////////////////////////////////////////
  


  private void initComponents() {

    // Placeholder layout with no children: a 158 by 93 gap that can grow without limit. Subclasses
    // replace it in their own initComponents.
    GroupLayout layout = new GroupLayout(this);
    this.setLayout(layout);
    layout.setHorizontalGroup(
      layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGap(0, 158, Short.MAX_VALUE)
    );
    layout.setVerticalGroup(
      layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGap(0, 93, Short.MAX_VALUE)
    );
  }


  /// COLOR CONSTANTS /////////////////////////////////////////////////////////
  // Display
  public final Color OKColor             = new Color(102, 204, 51);
  public final Color LightOKColor        = new Color(204, 255, 204);
  public final Color FaultColor          = new Color(255, 51, 0);
  public final Color WarningColor        = new Color(255, 255, 00);
  public final Color InterlockColor      = new Color(255, 140, 0);
  public final Color DisplayBackColor    = new Color(255, 255, 224);
  // Edit
  public final Color EditBackColor       = new Color(255, 255, 255);
  public final Color DisabledBackColor   = new Color(240, 240, 240);



  /**
   * Stops only the display timer and swallows any failure so disposal always completes; the
   * auto-update timer is handled separately through setAutoUpdate. configure calls this first so a
   * timer started for a previous device stops before the new one is set.
   */
  public void dispose() {
    try {
      stopTimer();
      }
    catch (Exception e) {
      }
    }


  /**
   * Called by configure right after a non-null device is stored and the title and config panel
   * have been updated.
   */
  protected abstract void initialize();




  /**
   * Called by update only while the panel is showing and the device reports online, with
   * isUpdating() returning true.
   */
  protected abstract void fillOut();


  /**
   * Called by update when there is no device or it is offline, and by configure when the device is
   * set to null.
   */
  public abstract void clear();



  /**
   * True only while update is inside fillOut or clear, so code reacting to component changes can
   * check isUpdating() to tell refresh-driven changes apart.
   */
  private boolean mUpdating = false;

  public boolean isUpdating()  { return mUpdating; }


  public void update() {

    // A panel that is not on screen is not refreshed at all, so no device read happens while it is
    // hidden.
    if (! this.isShowing())
      return;

    Device dev = null;
    // getDevice throws when no device is configured; the exception is swallowed so that case falls
    // through to clear.
    try {
      dev = this.getDevice();
      }
    catch (Exception e) {
      }

    mUpdating = true;
    try {
      if (dev != null && dev.isOnline())
        fillOut();
      else
        clear();
      }
    finally {
      // Reset in finally so an exception from fillOut or clear cannot leave the flag stuck at
      // true.
      mUpdating = false;
      }
    }


  /**
   * Without a controller the exception is only traced; otherwise it is forwarded with the
   * controller's own message display turned off, and display_message decides whether this panel
   * shows a box. Ending with update redraws the panel, so it shows clear() if the device went
   * offline. Any failure inside is swallowed because update or the message box could raise again
   * and re-enter here.
   */
  protected void onException(Exception ex, boolean severe, boolean display_message) {

    try {
      Controller controller = getController();
      if (controller == null)
        Logger.trace(this, ex);
      else
        controller.onException(this, ex, severe, false);

      if (display_message)
        GUITools.showMessageBox(getTopLevelAncestor(), MessageManager.getExceptionStr(), Logger.getExceptionDesc(ex));

      update(); // update status in the panel on error
      }
    catch (Exception e) {
      // do nothing to prevent error loop
      }
    }


  public void configure(Device device) {
    configure(device, null);
    }

  /**
   * Order matters: timers stop before the device changes, the title defaults to the device name,
   * the config panel is pointed at the new device, and only then does initialize run (or clear for
   * a null device), so initialize sees the final title and config panel.
   */
  public void configure(Device device, String title) {

    dispose();

    mDevice = device;

    if (title == null && mDevice != null)
      title = mDevice.getName();

    setTitle(title);

    if (mConfigPanel != null)
      mConfigPanel.setDevice(mDevice);

    if (mDevice == null)
      clear();
    else
      initialize();

    this.repaint();
    }



  /**
   * Protected so subclasses can supply another controller; onException and onConfigurationChanged
   * both go through it and handle a null result.
   */
  protected Controller getController() throws BaseException {
    return Controller.getInstance();
    }


  /**
   * Throws instead of returning null, so subclass fillOut code can use the result directly and let
   * its catch handle the missing-device case.
   */
  public Device getDevice() throws InitializationException {

    if (mDevice == null)
      throw new InitializationException(MessageManager.getDeviceStr());

    return mDevice;
    }

  public String getDeviceName() {
    if (mDevice != null)
      return mDevice.getName();

    return MessageManager.getDeviceStr();
    }

  @Override
  public String toString() {
    // Also names the auto-update thread, as Timer- followed by this text.
    return getDeviceName() + " " + MessageManager.getPanelStr();
    }


  /// DISABLED - ENABLED CONFIGURATION //////////////////////////
  private boolean mEnabled = true;

  /**
   * Does not call super.setEnabled, so the JPanel's own enabled property stays unchanged; only
   * mEnabled and the children change. Repeating the current value does nothing, and since mEnabled
   * starts true an initial setEnabled(true) is a no-op.
   */
  @Override
  public void setEnabled(boolean enabled) {
    if (enabled != mEnabled) {
      enableControls(enabled);
      mEnabled = enabled;
      }
    }

  @Override
  public boolean isEnabled() {
    return mEnabled;
    }

  protected void enableControls(boolean enabled) {
    // Disabling the panels to prevent changing any GUI values
    // on a running configuration

    Component[] components = this.getComponents();
    // Each direct child is handled by type. Nested DevicePanel and DeviceConfigPanel instances are
    // tested before the generic JPanel branch so their own setEnabled runs; a DevicePanel would
    // otherwise match JPanel. Plain panels go through GUITools, tabbed panes have each JPanel tab
    // handled, and any other component is toggled directly.
    if (components != null && components.length > 0) {
      int count = components.length;
      for (int i=0; i < count; i++) {

        if (components[i] instanceof DeviceConfigPanel ||
            components[i] instanceof DevicePanel)
          components[i].setEnabled(enabled);
        else if (components[i] instanceof JPanel)
          GUITools.setPanelEnabled((JPanel)components[i], enabled);
        else if (components[i] instanceof JTabbedPane) {
          JTabbedPane tabs = ((JTabbedPane)components[i]);
          for (Component c: tabs.getComponents())
            if (c instanceof JPanel)
              GUITools.setPanelEnabled((JPanel)c, enabled);
          }
        else
          components[i].setEnabled(enabled);
        }
      }
    }


  /// TIMER ///////////////////////////////////////////////////////////////////
  private boolean mTimerThreaded = false;

  /**
   * The running state is captured before stopTimer, because stopTimer nulls mTimer and must still
   * cast it by the old mTimerThreaded value. The restart reuses the last interval.
   */
  public void setTimerThreaded(boolean value) {

    boolean running = mTimer != null;

    // stop the current timer with its own kind before switching
    stopTimer();

    mTimerThreaded = value;

    // restart the timer if existing to use the proper usage given by --> value
    if (running)
      startTimer(mTimerInterval);
    }


  private Object mTimer = null;
  private int mTimerInterval = -1;


  /**
   * Any earlier timer is stopped first, so at most one display timer exists. The threaded form is
   * a daemon java.util.Timer with one delayed task that _onTimer reschedules, so onTimer runs off
   * the Swing event thread; the other form is a repeating javax.swing.Timer firing on the event
   * thread. Example: threaded at 500 ms, each run starts 500 ms after the previous onTimer
   * finished, so the period is 500 ms plus onTimer's duration.
   */
  public void startTimer(int interval_ms) {
    stopTimer();

    mTimerInterval = interval_ms;

    if (mTimerThreaded) {
      mTimer = new Timer(true);
      ((Timer)mTimer).schedule(new TmTask() , interval_ms);
      }
    else {
      mTimer = new javax.swing.Timer(interval_ms, new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          DevicePanel.this._onTimer();
          }
        } ); // ActionListener
      ((javax.swing.Timer)mTimer).start();
      }
    }

 /**
  * The cast is chosen by mTimerThreaded, so that flag must still describe the running timer when
  * this is called.
  */
 public void stopTimer() {
    if (mTimer != null) {
      if (mTimerThreaded)
        ((Timer)mTimer).cancel();
      else
        ((javax.swing.Timer)mTimer).stop();
      }
    mTimer = null;
    }


  class TmTask extends TimerTask {
    @Override
    public void run() {
      DevicePanel.this._onTimer();
      }

    } // end class TmTask


  /**
   * Zero or a negative interval stops the display timer instead of starting it.
   */
  public void setTimerInterval(int interval_ms) {
    if (interval_ms > 0)
      startTimer(interval_ms);
    else
      stopTimer();
    }


  private void _onTimer() {
    // The field is read once into a local so the checks below work on one value even if stopTimer
    // clears the field meanwhile; null means the timer was stopped and nothing runs.
    Object timer = mTimer;
    if (timer == null)
      return;

    try {
      if (this.isShowing())
        onTimer();
      }
    catch (Exception e) {
      // do nothing to prevent error loop
      }

    // the threaded timer runs once, so it is rescheduled here
    try {
      // Only the java.util.Timer form needs a new task. Once stopTimer has cancelled that timer,
      // schedule throws IllegalStateException, which is swallowed and ends the chain.
      if (timer instanceof Timer)
        ((Timer)timer).schedule(new TmTask(), mTimerInterval);
      }
    catch (Exception e) {
      // do nothing to prevent error loop
      }
    }


  protected void onTimer() {
    // Base class doesn't accesses the device directly
    // Derived classes can access the device directly
    // or let the base class accesses to the device 
    update();
    }

  //////////////////////////////////////////////////////////////////////////////
  // Periodic update of the device, not started by default


  int mAutoUpdateInterval = 0;

  /**
   * Daemon timer that refreshes the device itself, independent of the display timer and not
   * stopped by dispose.
   */
  private Timer mTimerAutoUpdate  = null;


  public boolean isAutoUpdated() {
    return getAutoUpdateInterval() > 0;
    }

  public void resetAutoUpdate() {
    setAutoUpdate(0);
    }

  /**
   * Zero or negative stops the timer and resets the interval to 0, which makes isAutoUpdated
   * return false.
   */
  public void setAutoUpdate(int interval_ms) {
    // test interval value to be robust
    if (interval_ms > 0)
      startTimerAutoUpdate(interval_ms);
    else
      stopTimerAutoUpdate();
    }


  public int getAutoUpdateInterval() {
    return mAutoUpdateInterval;
    }



  class AutoUpdateTask extends TimerTask {
    @Override
    public void run() {
      DevicePanel.this.onAutoUpdateTask();
      }

    } // end of inner class AutoUpdateTask


  /**
   * Works from a snapshot and reschedules itself after each run, like _onTimer. It calls the
   * device's own update, not the panel's, and skips it while hidden or once the interval is
   * zeroed; after cancellation the reschedule throws and is swallowed, ending the cycle.
   */
  private void onAutoUpdateTask() {
    Timer timer = mTimerAutoUpdate;
    if (timer == null)
      return;

    // refresh device
    try {
      if (this.isShowing() && mAutoUpdateInterval > 0)
        getDevice().update();
      }
    catch (Exception e) {
      // do nothing to prevent error loop
      }

    try {
      timer.schedule(new AutoUpdateTask(), mAutoUpdateInterval);
      }
    catch (Exception e) {
      // do nothing to prevent error loop
      }
    }


  /**
   * The previous timer is cancelled first; the new one runs on a named daemon thread, so it does
   * not keep the JVM alive. Example: setAutoUpdate(2000) runs the first device update after 2 s,
   * then again 2 s after each update finishes.
   */
  private void startTimerAutoUpdate(int interval_ms) {

    stopTimerAutoUpdate();

    mAutoUpdateInterval = interval_ms;

    mTimerAutoUpdate = new Timer("Timer-" + toString(), true);
    mTimerAutoUpdate.schedule(new AutoUpdateTask(), interval_ms);
    }


  private void stopTimerAutoUpdate() {
    if (mTimerAutoUpdate != null)
      mTimerAutoUpdate.cancel();

    mAutoUpdateInterval = 0;
    mTimerAutoUpdate = null;
    }


  ////////////////////////////////////////////////////////////////////////////
  protected void onConfigurationChanged() {

    // A missing device makes getDevice throw below; that and any controller failure are reported
    // as severe, with a message box.
    try {
      Controller controller = getController();
      if (controller != null) {

        // log config changes to have the trace that the config was done by mouse
        // described as 'config_changed' action by the config panel associated with the device panel
        controller.log(this, getDeviceName() + " manual configuration change", Level.WARNING);

        // notify the controller directly only if it isn't a listener of the device

        Device device = this.getDevice();
        if (!device.isListener(controller))
          controller.onDeviceConfigurationSaved(mDevice);
        }
      }
    catch (Exception e) {
      onException(e, true, true); // severe + show message
      }
    }


  DeviceConfigPanel mConfigPanel = null;

  /**
   * Listener registration follows the field: the old panel is detached so its events stop reaching
   * actionPerformed, and the new one gets the current device at once if there is one; configure
   * keeps it in sync afterwards.
   */
  protected void setConfigPanel(DeviceConfigPanel config_panel) {

    // unregister event
    if (mConfigPanel != null)
      mConfigPanel.removeActionListener(this);

    mConfigPanel = config_panel;

    // register event
    if (mConfigPanel != null) {
      mConfigPanel.addActionListener(this);

      if (mDevice != null)
        mConfigPanel.setDevice(mDevice);
      }
    }


  protected DeviceConfigPanel getConfigPanel() {
    return mConfigPanel;
    }

  
  public void actionPerformed(ActionEvent e) {

    // Only the registered config panel's config_changed command is handled; other sources or
    // commands are ignored.
    if (e.getSource() == mConfigPanel && e.getActionCommand().equals("config_changed"))
      onConfigurationChanged();
    }


  ///////////////////////////////////////////////////////////////////////////////////////////////
  private ReadMode mDefaultReadMode = ReadMode.CACHED;

  public ReadMode getDefaultReadMode() { return mDefaultReadMode; }
  
  /**
   * Subclasses' fillOut passes this mode when reading the device, so a change shows on the next
   * refresh.
   */
  public void setDefaultReadMode(ReadMode mode) { mDefaultReadMode = mode; }

  } // end class DevicePanel
