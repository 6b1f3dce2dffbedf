/*
 * Declares the operations a thermostat device offers: reading external temperature, bath
 * temperature, setpoint, circulator state and a status string, each read taking a ReadMode, plus
 * setting the temperature and switching the circulator.
 */
package org.renveno.ctrl;

import org.renveno.ThreadInterruptedException;

public interface Thermostat {
    
    /**
     * Every method may throw Device.DeviceException or ThreadInterruptedException, so callers must
     * handle both.
     */
    double getExternalTemperature(ReadMode force_hw_read) throws Device.DeviceException, ThreadInterruptedException;
    double getBathTemperature(ReadMode force_hw_read) throws Device.DeviceException, ThreadInterruptedException;
    boolean getCirculatorState(ReadMode force_hw_read) throws Device.DeviceException, ThreadInterruptedException;
    double getTemperatureSetpoint(ReadMode force_hw_read) throws Device.DeviceException, ThreadInterruptedException;
    void setTemperature(double temperature) throws Device.DeviceException, ThreadInterruptedException;
    void setCirculatorState(boolean state) throws Device.DeviceException, ThreadInterruptedException;
    String getStatus(ReadMode force_hw_read) throws Device.DeviceException, ThreadInterruptedException;
            
}
