package org.renveno.ctrl;

import org.renveno.MessageManager;
import org.renveno.ThreadInterruptedException;
import org.renveno.data.DataTools;
import org.renveno.data.Logger;

/**
 * A device composed by other devices. It is assumed that all
 * included devices are physically connected to the rest of the device (often
 * but not necessarily connected to the same connection).
 */
public class CompositeDevice extends Device {

    /**
     * Holds no null entries; see the constructor.
     */
    final Device[] mComponents;

    public CompositeDevice(String name, Device[] components) {
        this(name, null, components);
    }

    public CompositeDevice(String name, Device parent, Device[] components) {
        super(name, parent);
        // Null entries are dropped, so the loops below never check for null.
        mComponents = (Device[]) DataTools.removeArrayNullElements(components);
    }

    public class ComponentDisposedException extends DeviceException {

        public final String name;

        public ComponentDisposedException(String name) {
            super(MessageManager.getComponentDisposedExceptionMsg() + ": " + name);
            this.name = name;
        }
    }

    /**
     * Exception that is thrown when one of the devices included in composite
     * fails to update.
     */
    public class ComponentUpdateException extends DeviceException {

        public ComponentUpdateException(String msg) {
            super(MessageManager.getComponentUpdateExceptionMsg() + ": " + msg);
        }
    }

    /**
     * Get a reference to the devices composing this device.
     */
    public Device[] getComponents() {
        // Returns a copy, so callers cannot change the component list. If there are no components,
        // an empty array is returned.
        if (mComponents == null) {
            return new Device[0];
        }
        return mComponents.clone();
    }

    /**
     * Get a device composing this device by name. UnknownDeviceException is
     * thrown if the device is not found.
     */
    public Device getComponent(String name) throws UnknownDeviceException {
        for (Device dev : getComponents()) {
            // Returns the first component whose full name ends with the given name. For example,
            // "x" matches "stage_x".
            if (dev.getName().endsWith(name)) {
                return dev;
            }
        }
        throw new UnknownDeviceException(name);
    }

    @Override
    protected void doUpdate() throws DeviceException, ThreadInterruptedException {
        // msg starts as a newline only. A non-blank result after trimming therefore means at least
        // one component failed.
        String msg = "\n";
        for (Device dev : getComponents()) {
            // A disposed component aborts the update at once, and the components after it are not
            // updated.
            if (dev.isDisposed()) {
                throw new ComponentDisposedException(dev.getName());
            }
            // Other failures do not stop the loop. Every component is updated and all errors are
            // reported together.
            try {
                dev.update();
            } catch (Exception ex) {
                msg += Logger.getExceptionDesc(ex) + "\n";
            }
        }
        if (msg.trim().length() > 0) {
            throw new ComponentUpdateException(msg);
        }
    }

    @Override
    protected void doPing() throws DeviceException, ThreadInterruptedException {
        for (Device dev : getComponents()) {
            if (dev.isDisposed()) {
                throw new ComponentDisposedException(dev.getName());
            }
            // Calls doPing directly, and the first failure propagates.
            dev.doPing();
        }
    }

    /**
     * Return true if this device and all included devices are online and not
     * disposed.
     */
    @Override
    public boolean isOnline() {
        if (isDisposed()) {
            return false;
        }
        // With no components, the device counts as online as long as it is not disposed itself.
        for (Device dev : getComponents()) {
            if (dev.isDisposed() || !dev.isOnline()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Return true if at least one of the components is busy. Please notice that
     * this device will be considered stopped if no components are available
     *
     */
    @Override
    public boolean isBusy() throws DeviceException, ThreadInterruptedException {
        for (Device dev : getComponents()) {
            if (!dev.isDisposed() && dev.isBusy()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reset cached status of all included devices
     */
    @Override
    public void resetCachedVariables() {
        super.resetCachedVariables();
        for (Device dev : getComponents()) {
            if (!dev.isDisposed()) {
                dev.resetCachedVariables();
            }
        }
    }

    /**
     * @see Device#initialize()
     */
    @Override
    protected void doInitialize() throws DeviceInitializationException, ThreadInterruptedException {
        for (Device dev : getComponents()) {
            // Only components not yet initialized are initialized, so shared components are not
            // initialized twice.
            if (!dev.isInitialized()) {
                dev.initialize();
            }
        }
    }
}
