/*
 * Controls a USB light with four colour channels through a native library loaded with JNA, and
 * every call goes through a synchronized wrapper. doConnect opens a handle by device path, by
 * serial number, or as the first device with the fixed vendor and product ids; the other methods
 * pass that handle to the library. sendReceive frames each command with start byte, length,
 * opcode, data, checksum and end byte, writes it, then reads, validates and unwraps the reply.
 * Static helpers enumerate attached devices and describe each one. setLightLevel keeps the last
 * levels sent so getValue can report their average.
 */
package org.renveno.dev.misc;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.ShortByReference;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIFunctionMapper;
import com.sun.jna.win32.W32APITypeMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.renveno.BaseException;
import org.renveno.MessageManager;
import org.renveno.ctrl.ConnectedDevice;
import org.renveno.ctrl.Device;
import org.renveno.ctrl.Writable;
import org.renveno.data.DataTools;

public class DiconLight extends ConnectedDevice implements Writable {

  /**
   * Ids used to find or open devices; the vendor id exceeds a signed short, so the cast keeps its
   * low 16 bits.
   */
  public static final short VENDOR_ID = (short) 0xC251;
  public static final short PRODUCT_ID = 0x1303;
  /**
   * First and last byte of every command and reply frame.
   */
  public static final byte STX = (byte) 0xA9;
  public static final byte ETX = (byte) 0x5C;

  /**
   * Used by doConnect only when no device path is set.
   */
  private String mSerialNumber = null;
  private String mDevicePath = null;


  /**
   * Opens the first matching device on connect and waits 2000 ms for replies; the two-argument
   * constructor leaves the timeout as the base class sets it.
   */
  public DiconLight(final String name) {
    this(name, null);
    setTimeout(2000);
  }


  public DiconLight(final String name, final String device_path) {
    super(name);
    mDevicePath = device_path;
  }


  public void setSerialNumber(String sn) {
    mSerialNumber = sn;
  }


  public void setDevicePath(String dp) {
    mDevicePath = dp;
  }


  /**
   * JNA options that pass Java strings as UTF-16 and resolve names to the W-suffixed Win32
   * functions.
   */
  static Map UNICODE_OPTIONS = new HashMap() {
    {
      put(Library.OPTION_TYPE_MAPPER, W32APITypeMapper.UNICODE);
      put(Library.OPTION_FUNCTION_MAPPER, W32APIFunctionMapper.UNICODE);
    }
  };

  interface Kernel32 extends StdCallLibrary {
    Kernel32 INSTANCE = (Kernel32) Native.loadLibrary("kernel32", Kernel32.class, UNICODE_OPTIONS);

    public int CreateEventW(Pointer eventAttributes, boolean manualReset, boolean initialState, String name);

  }

  /**
   * Created once per instance as an unnamed manual-reset event that starts unsignalled, and passed
   * to every read call.
   */
  private final int mEventHandle;

  {
    //--Create event used by the read call--
    mEventHandle = Kernel32.INSTANCE.CreateEventW(Pointer.NULL, true, false, null);
  }

  //==== USB Communication library ===============================================================
  interface DiconLightInterface extends StdCallLibrary {

    String LIBRARY_NAME = "USBCommDLL";
    /**
     * SYNC_INSTANCE serializes every call on one lock, so separate instances and the static
     * enumeration never call into the library at the same time.
     */
    DiconLightInterface INSTANCE = (DiconLightInterface) Native.loadLibrary(LIBRARY_NAME, DiconLightInterface.class);
    DiconLightInterface SYNC_INSTANCE =
      (DiconLightInterface) Native.synchronizedLibrary(INSTANCE);

    public int USBComm_GetVersion();
    public byte USBComm_CalculateChecksum(byte[] data, int len);
    public int USBComm_GetLastError();
    public int USBComm_OpenFirstDevice(short vid, short pid);
    public int USBComm_OpenDevice(short vid, short pid, String sn);
    public int USBComm_OpenDevicePath(String path);
    public int USBComm_InitDeviceEnumeration(short vid, short pid);
    public int USBComm_EnumerateDevices();
    public void USBComm_Close(int hdl);
    public int USBComm_Write(int hdl, byte[] data, IntByReference pLen);
    public int USBComm_Read(int hdl, byte[] data, IntByReference pLen, int timeout,
                            int eventHandle);
    public int USBComm_Flush(int hdl);
    public int USBComm_GetSerialNumber(int hdl, byte[] data, IntByReference pLen);
    public int USBComm_GetProductDescription(int hdl, byte[] data, IntByReference pLen);
    public int USBComm_GetManufacturer(int hdl, byte[] data, IntByReference pLen);
    public int USBComm_GetDevicePath(int hdl, byte[] data, IntByReference pLen);
    public int USBComm_GetDeviceIDs(int hdl, ShortByReference vid, ShortByReference pid,
                                    ShortByReference version);

  }

  //==== Communication ===========================================================================

  @Override
  protected void doConnect() throws DeviceException {
    try {
      // A missing native library shows up in this block as an UnsatisfiedLinkError and is reported
      // as a connection failure.
      DiconLightInterface.SYNC_INSTANCE.USBComm_GetVersion();
      // Opening order: explicit device path first, then serial number with the fixed ids, else the
      // first device with those ids.
      if (mDevicePath != null)
        mHandler = DiconLightInterface.SYNC_INSTANCE.USBComm_OpenDevicePath(mDevicePath);
      else if (mSerialNumber != null)
        mHandler = DiconLightInterface.SYNC_INSTANCE
          .USBComm_OpenDevice(VENDOR_ID, PRODUCT_ID, mSerialNumber);
      else
        mHandler = DiconLightInterface.SYNC_INSTANCE.USBComm_OpenFirstDevice(VENDOR_ID, PRODUCT_ID);
    }
    catch (UnsatisfiedLinkError error) {
      throw new ConnectionFailureException("Missing library: " +
                                           DiconLightInterface.LIBRARY_NAME);
    }

    // Zero and -1 count as invalid handles; the field is cleared so doDisconnect will not try to
    // close it.
    if (mHandler == null || mHandler == 0 || mHandler == -1) {
      mHandler = null;
      throw new ConnectionFailureException();
    }
  }

  /**
   * Native handle of the open device, null while disconnected.
   */
  Integer mHandler = null;


  @Override
  protected void doDisconnect() throws DeviceException {
    if (mHandler != null)
      DiconLightInterface.SYNC_INSTANCE.USBComm_Close(mHandler);
    mHandler = null;
  }


  public byte[] sendReceive(final byte[] tx) throws DeviceException {
    return sendReceive(tx, getTimeout());
  }


  /**
   * Sends the bytes exactly as given and returns the raw reply; the opcode overloads add framing
   * around this.
   */
  public byte[] sendReceive(final byte[] tx, final int timeout) throws DeviceException {
    assertConnected();

    DataTools.convertByteArrayToString(tx);

    // The length reference carries the byte count into the write call.
    IntByReference len = new IntByReference(tx.length);
    int ret = DiconLightInterface.SYNC_INSTANCE.USBComm_Write(mHandler, tx, len);

    if (ret == 0)
      throw new CommunicationFailureException(MessageManager.getTXDataExceptionMsg());

    byte[] rx = new byte[1024];
    // Before the read the length holds the buffer capacity of 1024. The library writes back how
    // many bytes arrived, and that sets the size of the returned copy.
    len.setValue(rx.length);
    DataTools.convertByteArrayToString(rx);
    ret = DiconLightInterface.SYNC_INSTANCE.USBComm_Read(mHandler, rx, len, timeout, mEventHandle);

    // A zero result from the read is reported as a timeout.
    if (ret == 0)
      throw new CommunicationFailureException(MessageManager.getTimeoutExceptionMsg());

    return DataTools.getSubArray(rx, 0, len.getValue());
  }


  public byte[] sendReceive(final byte opc) throws DeviceException {
    return sendReceive(opc, null);
  }


  /**
   * A null data array is sent as an empty payload. The length byte counts opcode, data and
   * checksum, so it always equals the frame size minus three.
   */
  public byte[] sendReceive(final byte opc, byte[] data) throws DeviceException {
    if (data == null)
      data = new byte[0];

    //--Frame: STX, length, opcode, data, checksum, ETX--
    byte[] tx = new byte[5 + data.length];
    tx[0] = STX;
    tx[1] = (byte) (2 + data.length);
    tx[2] = opc;
    byte checksum = (byte) (tx[1] + tx[2]);

    for (int i = 0; i < data.length; i++) {
      tx[3 + i] = data[i];
      checksum += data[i];
    }

    // Byte arithmetic wraps, so the sum is modulo 256 and this makes length, opcode, data and
    // checksum total zero. Example: opcode 0x09 with no data has length 2, sum 11 and checksum
    // 245, giving A9 02 09 F5 5C.
    checksum = (byte) (256 - checksum);
    tx[tx.length - 2] = checksum;
    tx[tx.length - 1] = ETX;

    byte[] rx = sendReceive(tx);

    // A valid reply has at least six bytes: start, length, echoed opcode, status, checksum, end.
    // Its length byte follows the same frame-size-minus-three rule as the request.
    if (rx.length < 6 || rx[0] != STX || rx[1] != rx.length - 3 || rx[2] != opc ||
        rx[rx.length - 1] != ETX)
      throw new ProtocolErrorException();

    // A non-zero status byte is reported with its value.
    if (rx[3] != 0)
      throw new CommunicationFailureException("Receiver error code: " + rx[3]);

    // Returns the bytes between the status byte and the checksum; for a six-byte reply this is
    // empty.
    byte[] ret = DataTools.getSubArray(rx, 4, rx.length - 6);
    return ret;
  }


  public void flush() throws DeviceException {
    assertConnected();
    int ret = DiconLightInterface.SYNC_INSTANCE.USBComm_Flush(mHandler);
    if (ret == 0)
      throw new CommunicationFailureException(MessageManager.getTimeoutExceptionMsg());
  }


  /**
   * Unlike the description, manufacturer and path getters, the text is returned untrimmed.
   */
  public String getSerialNumber() throws DeviceException {
    assertConnected();
    byte[] rx = new byte[1024];
    IntByReference len = new IntByReference(rx.length);
    int ret = DiconLightInterface.SYNC_INSTANCE.USBComm_GetSerialNumber(mHandler, rx, len);
    if (ret == 0)
      throw new CommunicationFailureException(MessageManager.getTimeoutExceptionMsg());
    return DataTools.convertByteArrayToString(DataTools.getSubArray(rx, 0, len.getValue()));
  }


  public String getProductDescription() throws DeviceException {
    assertConnected();
    byte[] rx = new byte[1024];
    IntByReference len = new IntByReference(rx.length);
    int ret = DiconLightInterface.SYNC_INSTANCE.USBComm_GetProductDescription(mHandler, rx, len);
    if (ret == 0)
      throw new CommunicationFailureException(MessageManager.getTimeoutExceptionMsg());
    return DataTools.convertByteArrayToString(DataTools.getSubArray(rx, 0, len.getValue())).trim();
  }


  public String getManufacturer() throws DeviceException {
    assertConnected();
    byte[] rx = new byte[1024];
    IntByReference len = new IntByReference(rx.length);
    int ret = DiconLightInterface.SYNC_INSTANCE.USBComm_GetManufacturer(mHandler, rx, len);
    if (ret == 0)
      throw new CommunicationFailureException(MessageManager.getTimeoutExceptionMsg());
    return DataTools.convertByteArrayToString(DataTools.getSubArray(rx, 0, len.getValue())).trim();
  }


  public String getDevicePath() throws DeviceException {
    assertConnected();
    byte[] rx = new byte[1024];
    IntByReference len = new IntByReference(rx.length);
    int ret = DiconLightInterface.SYNC_INSTANCE.USBComm_GetDevicePath(mHandler, rx, len);
    if (ret == 0)
      throw new CommunicationFailureException(MessageManager.getTimeoutExceptionMsg());
    return DataTools.convertByteArrayToString(DataTools.getSubArray(rx, 0, len.getValue())).trim();
  }


  /**
   * Ids go through convertUnsignedShortToInt so toString prints them as unsigned hex.
   */
  public static class DeviceInfo {

    public int VendorID, ProductID, Version;
    public String SerialNumber;
    public String Path;


    DeviceInfo(short vid, short pid, short ver, String path, String sn) {
      VendorID = DataTools.convertUnsignedShortToInt(vid);
      ProductID = DataTools.convertUnsignedShortToInt(pid);
      Version = DataTools.convertUnsignedShortToInt(ver);
      SerialNumber = sn;
      Path = path;
    }


    public String toString() {
      return "VendorID=0x" + Integer.toHexString(VendorID) + " ProductID=0x" +
             Integer.toHexString(ProductID) + " Version=0x" + Integer.toHexString(Version) +
             " SerialNumber=" + SerialNumber + " Path=" + Path;
    }

  }


  /**
   * Wraps the static helper for the open handle and turns its null result into a timeout failure.
   */
  public DeviceInfo getDeviceInfo() throws DeviceException {
    assertConnected();
    DeviceInfo ret = getDeviceInfo(mHandler);
    if (ret == null)
      throw new CommunicationFailureException(MessageManager.getTimeoutExceptionMsg());
    return ret;
  }


  /**
   * Returns null only when the id query fails; path and serial number stay null when their own
   * queries fail, so an entry can lack them.
   */
  static DeviceInfo getDeviceInfo(int handler) {
    byte[] rx = new byte[1024];
    ShortByReference vid = new ShortByReference();
    ShortByReference pid = new ShortByReference();
    ShortByReference ver = new ShortByReference();
    String path = null;
    String sn = null;

    int ret = DiconLightInterface.SYNC_INSTANCE.USBComm_GetDeviceIDs(handler, vid, pid, ver);
    if (ret == 0)
      return null;

    IntByReference len = new IntByReference(rx.length);
    ret = DiconLightInterface.SYNC_INSTANCE.USBComm_GetDevicePath(handler, rx, len);
    if (ret > 0) {
      path = DataTools.convertByteArrayToString(DataTools.getSubArray(rx, 0, len.getValue())).trim();
    }

    ret = DiconLightInterface.SYNC_INSTANCE.USBComm_GetSerialNumber(handler, rx, len);
    if (ret > 0)
      sn = DataTools.convertByteArrayToString(DataTools.getSubArray(rx, 0, len.getValue()));

    return new DeviceInfo(vid.getValue(), pid.getValue(), ver.getValue(), path, sn);
  }


  /**
   * Returns an empty array when enumeration cannot start or finds nothing; each enumerated handle
   * is closed once its info has been read.
   */
  public static DeviceInfo[] getConnectedDevices() {
    ArrayList<DeviceInfo> devices = new ArrayList<DeviceInfo>();

    int ret = DiconLightInterface.SYNC_INSTANCE.USBComm_InitDeviceEnumeration(VENDOR_ID, PRODUCT_ID);
    if (ret > 0) {
      int handler;
      // Each call yields the next handle, and the loop ends when it returns zero or less.
      while ((handler = DiconLightInterface.SYNC_INSTANCE.USBComm_EnumerateDevices()) > 0) {
        DeviceInfo info = getDeviceInfo(handler);
        if (info != null)
          devices.add(info);
        DiconLightInterface.SYNC_INSTANCE.USBComm_Close(handler);
      }
    }

    return devices.toArray(new DeviceInfo[0]);
  }


  public String getDiconSerialNumber() throws DeviceException {
    // Sends opcode 0x09 with no data; the reply payload is returned as trimmed text.
    byte[] rx = sendReceive((byte) 0x09);
    String ret = DataTools.convertByteArrayToString(rx).trim();
    return ret;
  }


  public void setLightLevel(int value) throws DeviceException {
    // Sets all four channels to one level with blinking off.
    setLightLevel(value, value, value, value);
  }


  public void setLightLevel(int red, int yellow, int green, int blue) throws DeviceException {
    setLightLevel(red, yellow, green, blue, 0);
  }


  public void setLightLevel(int red, int yellow, int green, int blue, int blink_rate) throws DeviceException {
    // Levels above 255 and blink rates above 100 are capped before sending. Each value goes out as
    // the low byte of its int, in the order red, yellow, green, blue, blink rate.
    if (blink_rate > 100)
      blink_rate = 100;
    if (red > 255)
      red = 255;
    if (yellow > 255)
      yellow = 255;
    if (green > 255)
      green = 255;
    if (blue > 255)
      blue = 255;
    sendReceive((byte) 0x01, new byte[] { (byte) red, (byte) yellow, (byte) green, (byte) blue, (byte) blink_rate });
    // The cached levels change only after sendReceive returns, since it throws on any failure.
    mValueRed = red;
    mValueYellow = yellow;
    mValueGreen = green;
    mValueBlue = blue;
  }


  /**
   * Each is -1 until the first successful setLightLevel, so getValue returns -1.0 before then.
   */
  private int mValueRed = -1;
  private int mValueYellow = -1;
  private int mValueGreen = -1;
  private int mValueBlue = -1;

  public double getValue() {
    // Average of the four cached levels; levels 255, 0, 0, 0 give 63.75.
    return (mValueRed + mValueYellow + mValueGreen + mValueBlue) / 4.;
  }


  public void setValue(double value) throws BaseException {
    // The fraction is truncated and the level applies to every channel, e.g. 127.9 sets all four
    // to 127.
    setLightLevel((int) value);
  }


  public static void main(String[] args) {
    // Lists attached devices, initializes the first one and prints its descriptions. It then
    // switches the light fully on and off again before disconnecting.
    try {
      System.out.println("Connected Devices:");
      DeviceInfo[] devices = DiconLight.getConnectedDevices();
      for (DeviceInfo dev : devices)
        System.out.println(dev);
      System.out.println("-----------------");

      DiconLight dl = new DiconLight("Light");
      dl.initialize();

      System.out.println("Manufacturer: " + dl.getManufacturer());
      System.out.println("Product Description: " + dl.getProductDescription());
      System.out.println("Device path: " + dl.getDevicePath());
      System.out.println("Serial Number: " + dl.getSerialNumber());
      System.out.println("Device Info: " + dl.getDeviceInfo());
      System.out.println("Dicon SN: " + dl.getDiconSerialNumber());
      dl.flush();

      dl.setLightLevel(255);
      dl.setLightLevel(0);

      dl.disconnect();
    }
    catch (Exception ex) {
      System.err.println(ex);
    }
  }

}
