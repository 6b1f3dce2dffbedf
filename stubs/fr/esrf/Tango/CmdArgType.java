/*
 * Stand-in for the Tango IDL's CmdArgType, absent from TangORB 9.7.0: the argument type codes
 * TangoServer switches on (the same values as TangoConst.Tango_DEV_*).
 */
package fr.esrf.Tango;

public class CmdArgType {
    public static final int _DEV_BOOLEAN = 1;
    public static final int _DEV_SHORT = 2;
    public static final int _DEV_LONG = 3;
    public static final int _DEV_DOUBLE = 5;
    public static final int _DEV_STRING = 8;
    public static final int _DEV_STATE = 19;
    public static final int _DEV_LONG64 = 23;
}
