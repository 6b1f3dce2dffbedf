/*
 * Part of a stand-in for the Beckhoff TwinCAT ADS library (a JNI library, not served): an
 * in-process PLC with memory, symbols, notifications and NC axes (see AdsCallDllFunction).
 */
package de.beckhoff.jni;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Little-endian conversions. */
public class Convert {
    public static short ByteArrToShort(byte[] b) { return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getShort(); }
    public static int ByteArrToInt(byte[] b) { return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getInt(); }
    public static byte[] ShortToByteArr(short v) { return ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(v).array(); }
    public static byte[] IntToByteArr(int v) { return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array(); }
}
