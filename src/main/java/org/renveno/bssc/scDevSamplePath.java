/*
 * Controls the sample path optics as a composite device built from a focus motor and an analog
 * light output, with persisted settings for volumes, offsets, image scale, focus limits and light
 * level. The focus is set by name (near, far or middle), resolved to a motor position from the
 * stored near and far limits, and the chosen name is saved so restoreFocusPosition can reapply it.
 * Light levels 0 to 10 are mapped onto output values around a configured default, and the chosen
 * level is saved for restoreLightLevel. The protected config methods store calibration values and
 * save them.
 */
package org.renveno.bssc;

import org.renveno.ThreadInterruptedException;
import org.renveno.ctrl.CompositeDevice;
import org.renveno.ctrl.Device;
import org.renveno.ctrl.IO;
import org.renveno.ctrl.Motor;

public class scDevSamplePath extends CompositeDevice {

  public final static String CFG_DEAD_VOLUME = "Dead Volume";
  public final static String CFG_DETECTED_VOLUME = "Detected Volume";

  public final static String CFG_TEMP_EXCHANGE_OFFSET = "Temp Exch Offset";
  public final static String CFG_SPECTRO_POSITION = "Spectro Position";
  public final static String CFG_IMAGE_SCALE = "Image Scale";

  public final static String CFG_FOCUS_NEAR = "Focus Near";
  public final static String CFG_FOCUS_FAR = "Focus Far";
  public final static String CFG_LIGHT_DEFAULT = "Light Default";

  public final static String CFG_LOAD_OFFSET = "Load Offset";
  public final static String CFG_FLOW_OFFSET = "Flow Offset";

  public final static String CFG_FOCUS_POSITION = "Focus Position"; // near/far/middle
  public final static String CFG_LIGHT_LEVEL = "Light Level"; // 0...10

  /**
   * Focus and light hardware are kept both as composite children and as typed fields for direct
   * commands.
   */
  final Motor mFocusMotor;
  final IO.AnalogOutput mLightLevel;

  public scDevSamplePath(String name, Motor focus_motor, IO.AnalogOutput light_level) {
    super(name, new Device[]{focus_motor, light_level});
    setConfigPersisted(true);

    mFocusMotor = focus_motor;
    mLightLevel = light_level;
  }

  @Override
  public void resetConfig() {
    clearConfig();

    setConfigEntry(CFG_DEAD_VOLUME, (double) 140);
    setConfigEntry(CFG_DETECTED_VOLUME, (double) 120);

    setConfigEntry(CFG_TEMP_EXCHANGE_OFFSET, (double) 18);

    // Volume per image pixel; the pixel conversions divide volumes by this value.
    setConfigEntry(CFG_IMAGE_SCALE, (double) (1.0 / 51.0));

    // Focus limits and light default stay NaN until configFocus and configLightDefault store real
    // values.
    setConfigEntry(CFG_FOCUS_NEAR, Double.NaN);
    setConfigEntry(CFG_FOCUS_FAR, Double.NaN);
    setConfigEntry(CFG_LIGHT_DEFAULT, Double.NaN);

    setConfigEntry(CFG_LOAD_OFFSET, (double) 0);
    setConfigEntry(CFG_FLOW_OFFSET, (double) 0);

    setConfigEntry(CFG_FOCUS_POSITION, FocusPosition.middle);
    setConfigEntry(CFG_LIGHT_LEVEL, 5);

    setConfigEntry(CFG_SPECTRO_POSITION, 45.0);
  }

  public double getCameraVolumeScale() {
    return (Double) getConfigEntry(CFG_IMAGE_SCALE);
  }
  public double getDeadVolume() {
    return (Double) getConfigEntry(CFG_DEAD_VOLUME);
  }
  public double getTempExchangeOffset() {
    return (Double) getConfigEntry(CFG_TEMP_EXCHANGE_OFFSET);
  }
  
  public double getSpectoPosition() {
    return (Double) getConfigEntry(CFG_SPECTRO_POSITION);
  }
  
  
  public double getDetectedVolume() {
    return (Double) getConfigEntry(CFG_DETECTED_VOLUME);
  }

  public double getFocusNear() {
    return (Double) getConfigEntry(CFG_FOCUS_NEAR);
  }
  public double getFocusFar() {
    return (Double) getConfigEntry(CFG_FOCUS_FAR);
  }

  /**
   * Halfway between the two limits, e.g. near 2.0 and far 6.0 give 4.0; NaN if either limit is
   * still unset.
   */
  public double getFocusMiddle() {
    Double near = getFocusNear();
    Double far = getFocusFar();

    if (Double.isNaN(far) || Double.isNaN(near)) {
      return Double.NaN;
    } else {
      return (near + far) / 2;
    }
  }

  public enum FocusPosition {

    near,
    far,
    middle
  }

  /**
   * The switch covers every FocusPosition value, so pos is always taken from the config; the name
   * is stored and saved before the motor is commanded.
   */
  public void setFocusPosition(FocusPosition position, boolean wait_end) throws DeviceException, ThreadInterruptedException {
    double pos = 0;
    switch (position) {
      case near:
        pos = getFocusNear();
        break;

      case far:
        pos = getFocusFar();
        break;

      case middle:
        pos = getFocusMiddle();
        break;
    }
    setConfigEntry(CFG_FOCUS_POSITION, position);
    saveConfig();
    mFocusMotor.move(pos, wait_end);
  }

  public FocusPosition getFocusPosition() {
    FocusPosition pos = (FocusPosition) getConfigEntry(CFG_FOCUS_POSITION);
    return pos;
  }

  /**
   * Reapplies the saved focus name by recomputing its position from the current near and far
   * limits.
   */
  public void restoreFocusPosition(boolean wait_end) throws DeviceException, ThreadInterruptedException {
    FocusPosition val = (FocusPosition) getConfigEntry(CFG_FOCUS_POSITION);
    setFocusPosition(val, wait_end);
  }

  public double getLightDefault() {
    return (Double) getConfigEntry(CFG_LIGHT_DEFAULT);
  }

  /**
   * Levels outside 0 to 10 throw before anything is stored or sent to the output.
   */
  public void setLightLevel(int level) throws DeviceException, ThreadInterruptedException {
    if (level < 0 || level > 10) {
      throw new DeviceException("Invalid range");
    }

    // The level is saved only when it differs from the stored one, avoiding a config write on
    // repeated calls.
    double def = getLightDefault();

    // store new level
    if (getLightLevel() != level) {
      setConfigEntry(CFG_LIGHT_LEVEL, level);
      saveConfig();
    }

    int val = 0;

    // Level 0 always sends 0; levels 1 to 5 run linearly from min to the default and 6 to 10 from
    // the default to max, so level 5 sends the default itself.
    if (level == 0) {
      val = 0;
    } else {
      // Both bounds are truncated to int; with a default of 60, max is (120 + 100) / 3 = 73 and
      // min is 40, so level 3 sends round(3 * 20 / 5 + 40) = 52 and level 8 sends round(60 + 13 *
      // 3 / 5) = 68.
      int max = (int) ((2.0 * def + 100.0) / 3.0);
      int min = (int) (2.0 * def / 3.0);

      if (level <= 5) {
        val = (int) Math.round(level * (def - min) / 5 + min);
      } else {
        val = (int) Math.round(def + (max - def) * (level - 5) / 5);
      }
    }
    mLightLevel.setValue(val);
  }

  public int getLightLevel() {
    Integer level = (Integer) getConfigEntry(CFG_LIGHT_LEVEL);
    return level;
  }

  public void restoreLightLevel() throws DeviceException, ThreadInterruptedException {
    Integer val = (Integer) getConfigEntry(CFG_LIGHT_LEVEL);
    setLightLevel(val);
  }

  public double getLoadOffset() {
    return (Double) getConfigEntry(CFG_LOAD_OFFSET);
  }

  /**
   * Converts the load offset volume to pixels by dividing by the image scale and truncating, e.g.
   * offset 3.0 with scale 0.25 gives 12; a non-positive scale or offset gives 0.
   */
  public int getLoadOffsetPixels() {
    double scale = getCameraVolumeScale();
    double vol_offset = getLoadOffset();
    if (scale <= 0 || vol_offset <= 0) {
      return 0;
    }
    return (int) (vol_offset / scale);
  }

  public double getFlowOffset() {
    return (Double) getConfigEntry(CFG_FLOW_OFFSET);
  }

  /**
   * Same conversion as getLoadOffsetPixels applied to the flow offset.
   */
  public int getFlowOffsetPixels() {
    double scale = getCameraVolumeScale();
    double vol_offset = getFlowOffset();
    if (scale <= 0 || vol_offset <= 0) {
      return 0;
    }
    return (int) (vol_offset / scale);
  }

  /**
   * Clamps the default to the output's max or min when that limit is finite and not NaN, then
   * resets the stored level to 5 so the stored level maps exactly to the new default.
   */
  protected void configLightDefault(double default_value) throws DeviceException {
    if (!Double.isInfinite(mLightLevel.getMaxValue()) && !Double.isNaN(mLightLevel.getMaxValue()) && default_value > mLightLevel.getMaxValue()) {
      default_value = mLightLevel.getMaxValue();
    } else if (!Double.isInfinite(mLightLevel.getMinValue()) && !Double.isNaN(mLightLevel.getMinValue()) && default_value < mLightLevel.getMinValue()) {
      default_value = mLightLevel.getMinValue();
    }

    setConfigEntry(CFG_LIGHT_DEFAULT, default_value);
    setConfigEntry(CFG_LIGHT_LEVEL, 5);
    saveConfig();
  }

  /**
   * Stores new limits and resets the saved focus name to middle without moving the motor; a later
   * setFocusPosition or restoreFocusPosition applies them.
   */
  protected void configFocus(double near_pos, double far_pos) throws DeviceException {
    setConfigEntry(CFG_FOCUS_NEAR, near_pos);
    setConfigEntry(CFG_FOCUS_FAR, far_pos);

    setConfigEntry(CFG_FOCUS_POSITION, FocusPosition.middle);
    saveConfig();
  }

  protected void configDeadVolume(double value) throws DeviceException {
    setConfigEntry(CFG_DEAD_VOLUME, value);
    saveConfig();
  }

}
