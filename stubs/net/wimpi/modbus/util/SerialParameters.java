/*
 * Stand-in for jamod's SerialParameters with the 8-argument constructor of later jamod versions
 * (jamod 1.2, the version served, has another form); used by the stand-in ModbusSerialMaster.
 */
package net.wimpi.modbus.util;

public class SerialParameters {
    final String portName;
    final int baudRate, flowControlIn, flowControlOut, databits, stopbits, parity;
    final boolean echo;
    String encoding = "ascii";

    public SerialParameters(String portName, int baudRate, int flowControlIn, int flowControlOut, int databits, int stopbits, int parity, boolean echo) {
        this.portName = portName;
        this.baudRate = baudRate;
        this.flowControlIn = flowControlIn;
        this.flowControlOut = flowControlOut;
        this.databits = databits;
        this.stopbits = stopbits;
        this.parity = parity;
        this.echo = echo;
    }

    /** "ascii", "rtu" or "bin". */
    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getPortName() { return portName; }
    public int getBaudRate() { return baudRate; }
    public int getDatabits() { return databits; }
    public int getStopbits() { return stopbits; }
    public int getParity() { return parity; }
    public String getEncoding() { return encoding; }
    public boolean isEcho() { return echo; }
}
