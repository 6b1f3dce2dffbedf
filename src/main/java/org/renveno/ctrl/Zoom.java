package org.renveno.ctrl;

import java.util.logging.Level;

import org.renveno.BaseException;
import org.renveno.InvalidParametersException;
import org.renveno.ThreadInterruptedException;

public class Zoom extends CompositeDevice {

    Motor mMotorZoom;
    Writable mLighting;
    /**
     * Zoom levels are 1-based, from 1 to mZoomLevels. Any other value is rejected or treated as
     * invalid by the methods below.
     */
    private final int mZoomLevels;
    private int mCurrentZoomLevel = -1; // to force an update of the levels via event trigger

    public Zoom(String name, Motor zoom, Writable lighting) {
        this(name, zoom, lighting, 10);
    }

    public Zoom(String name, Motor zoom, Writable lighting, int zoom_levels) {
        // Lighting becomes a child device only if it is also a Device. Otherwise it is only driven
        // through setValue.
        super(name, ((lighting != null && lighting instanceof Device) ? new Device[]{zoom, (Device) lighting} : new Device[]{zoom}));
        mMotorZoom = zoom;
        mLighting = lighting;
        mZoomLevels = zoom_levels;
        this.setConfigPersisted(true);
    }

    public Writable getLighting() {
        return mLighting;
    }

    public Motor getZoomMotor() {
        return mMotorZoom;
    }

    /**
     * Config keys are built from the level number, e.g. level 3 gives "Zoom 3 Motor Position".
     * resetConfig must create the same keys.
     */
    public static String CFG_MOTOR_POSITION(int zoom_level) {
        return "Zoom " + zoom_level + " Motor Position";
    }

    public static String CFG_SCALE_X(int zoom_level) {
        return "Zoom " + zoom_level + " Scale X";
    }

    public static String CFG_SCALE_Y(int zoom_level) {
        return "Zoom " + zoom_level + " Scale Y";
    }

    public static String CFG_LIGHT_LEVEL(int zoom_level) {
        return "Zoom " + zoom_level + " Light Level";
    }

    @Override
    public void resetConfig() {
        clearConfig();
        // With the default 10 levels this writes 40 entries, all 0.0, so every level starts at
        // motor position 0 with zero scale.
        for (int i = 1; i <= mZoomLevels; i++) {
            setConfigEntry(CFG_MOTOR_POSITION(i), 0.0);
            setConfigEntry(CFG_SCALE_X(i), 0.0);
            setConfigEntry(CFG_SCALE_Y(i), 0.0);
            setConfigEntry(CFG_LIGHT_LEVEL(i), 0.0);
        }
    }

    @Override
    protected void doInitialize() throws DeviceInitializationException, ThreadInterruptedException {
        super.doInitialize();
        if (isSimulated()) {
            //set the initial simulated zoom motor position to that of the first zoom level
            mMotorZoom.setSimulatedValue((Double) getConfigEntry(CFG_MOTOR_POSITION(1)));
        }
        // If no level is checked, closest_zoom_level stays 0, and setZoomLevel(0) throws, which
        // ends up as a DeviceInitializationException.
        int closest_zoom_level = 0;
        double min_dif = -1;
        try {
            if (mMotorZoom.getStatus(ReadMode.CACHED).referenced) {
                double cur_pos = mMotorZoom.getPosition();
                for (int i = 1; i <= mZoomLevels; i++) {
                    double zoom_pos = (Double) getConfigEntry(CFG_MOTOR_POSITION(i));
                    double dif = Math.abs(zoom_pos - cur_pos);
                    // min_dif < 0 marks "no candidate yet". Strict < keeps the lower level on
                    // ties. Example: positions 0, 100, 200 with the motor at 140 pick level 2.
                    if (min_dif < 0 || dif < min_dif) {
                        min_dif = dif;
                        closest_zoom_level = i;
                    }
                }
                setZoomLevel(closest_zoom_level);
            } else {
                log("Zoom motor is not referenced", Level.SEVERE);
            }
        } catch (InvalidParametersException ex) {
            throw new DeviceInitializationException(ex);
        } catch (DeviceException ex) {
            throw new DeviceInitializationException(ex);
        }
    }

    /**
     * @return the number of zoom levels that are supported
     */
    public int getZoomLevels() {
        return mZoomLevels;
    }

    /**
     * Sets the curent zoom level to the specified value.
     *
     * @param zoom_level the desired zoom level
     * @throws InvalidParametersException if the supplied zoom level
     *          is invalid
     * @throws DeviceException if there is any other
     *          problem
     */
    public void setZoomLevel(int zoom_level) throws InvalidParametersException, DeviceException, ThreadInterruptedException {
        setZoomLevel(zoom_level, true);
    }

    public void setZoomLevel(int zoom_level, boolean sync) throws InvalidParametersException, DeviceException, ThreadInterruptedException {
        if (zoom_level <= 0 || zoom_level > mZoomLevels) {
            throw new InvalidParametersException();
        }
        // The motor moves only when the level changes. mCurrentZoomLevel is updated after the move
        // call, so a move that throws keeps the old level.
        if (mCurrentZoomLevel != zoom_level) {
            mMotorZoom.assertReferenced(ReadMode.CACHED);
            mMotorZoom.move((Double) getConfigEntry(CFG_MOTOR_POSITION(zoom_level)), sync);
            mCurrentZoomLevel = zoom_level;
            triggerChangedEvent(mCurrentZoomLevel);
        }
        // The light level is re-applied even when the zoom level did not change.
        if (mLighting != null) {
            try {
                doSetLightLevel();
            } catch (DeviceException ex) {
                throw ex;
            } catch (ThreadInterruptedException ex) {
                throw ex;
            } catch (BaseException ex) {
                throw new DeviceException("Error changing light level", ex);
            }
        }
    }

    /**
     * Gets the current zoom level.
     */
    public int getZoomLevel() {
        return mCurrentZoomLevel;
    }

    /**
     * Gets the current light level.
     */
    public double getLightLevel() {
        return getLightLevel(getZoomLevel());
    }

    /**
     * Gets the light level for the given zoom level.
     */
    public double getLightLevel(int zoom_level) {
        return ((Double) getConfigEntry(CFG_LIGHT_LEVEL(zoom_level)));
    }

    protected void doSetLightLevel() throws BaseException {
        mLighting.setValue(getLightLevel());
    }

    /**
     * Gets the X-Scale factor for the current zoom level, for use in converting
     * measurements in pixels to nominal values.
     */
    public double getScaleX() {
        return getScaleX(mCurrentZoomLevel);
    }

    /**
     * Gets the X-Scale factor for the specified zoom level.
     */
    public double getScaleX(int zoom_level) {
        // Also returns NaN before the first setZoomLevel, while the current level is still -1.
        if (zoom_level <= 0 || zoom_level > mZoomLevels) {
            return Double.NaN;
        }
        return (Double) getConfigEntry(CFG_SCALE_X(zoom_level));
    }

    /**
     * Gets the Y-Scale factor for the current zoom level, for use in converting
     * measurements in pixels to nominal values.
     */
    public double getScaleY() {
        return getScaleY(mCurrentZoomLevel);
    }

    /**
     * Gets the Y-Scale factor for the specified zoom level.
     */
    public double getScaleY(int zoom_level) {
        if (zoom_level <= 0 || zoom_level > mZoomLevels) {
            return Double.NaN;
        }
        return (Double) getConfigEntry(CFG_SCALE_Y(zoom_level));
    }

    /**
     * Sets the X-Scale and Y-Scale factors for the current zoom level.
     */
    public void setScale(double scale_x, double scale_y) throws WriteConfigException {
        setScale(mCurrentZoomLevel, scale_x, scale_y);
    }

    /**
     * Sets the X-Scale and Y-Scale factors for the specified zoom level.
     */
    public void setScale(int zoom_level, double scale_x, double scale_y) throws WriteConfigException {
        // An invalid level is ignored silently, and nothing is saved.
        if (zoom_level <= 0 || zoom_level > mZoomLevels) {
            return;
        }
        setConfigEntry(CFG_SCALE_X(zoom_level), scale_x);
        setConfigEntry(CFG_SCALE_Y(zoom_level), scale_y);
        saveConfig();
    }

    /**
     * Gets the scale factor for the current zoom level, relative to the first
     * zoom level (which presumably has the largest magnification). This is
     * similar to the zoom magnification value, but only in relative terms. It
     * is useful, for example for adjusting motor speeds relative to the
     * current
     * zoom level.
     */
    public double getZoomScaleFactor() {
        return getZoomScaleFactor(mCurrentZoomLevel);
    }

    /**
     * Gets the scale factor for the specified zoom level, relative to the first
     * zoom level (which presumably has the largest magnification). This is
     * similar to the zoom magnification value, but only in relative terms. It
     * is useful, for example for adjusting motor speeds relative to the current
     * zoom level. Returns 1.0 for an invalid zoom level.
     */
    public double getZoomScaleFactor(int zoom_level) {
        if (zoom_level <= 0 || zoom_level > mZoomLevels) {
            return 1.0;
        }
        // This is the ratio of X scales, e.g. 0.5 / 2.0 = 0.25. After resetConfig both are 0.0, so
        // the result is NaN until they are set.
        return (Double) getConfigEntry(CFG_SCALE_X(zoom_level)) / (Double) getConfigEntry(CFG_SCALE_X(1));
    }
}
