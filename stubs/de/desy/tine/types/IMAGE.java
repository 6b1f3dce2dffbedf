/*
 * Part of a plain stand-in for the TINE control system library (not served): equipment modules
 * registered in this JVM and the links that reach them.
 */
package de.desy.tine.types;

/** A video frame: header and pixel bytes. */
public class IMAGE {
    public static class FrameHeader {
        public int imageFormat, bytesPerPixel, sourceWidth, sourceHeight;
    }

    private final FrameHeader header = new FrameHeader();
    private byte[] buffer = new byte[0];

    public void setByteArray(byte[] bytes) { buffer = bytes; }
    public byte[] getImageFrameBuffer() { return buffer; }
    public FrameHeader getFrameHeader() { return header; }
}
