/*
 * Stand-in for the MJPEG stream reader of the IP camera library (not served): reads the JPEG
 * images of a multipart MJPEG stream (HTTP multipart/x-mixed-replace), one at a time.
 */
package org.itmc.ipcamera.media.protocol.http;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class MJpegInputStream extends FilterInputStream {

    public MJpegInputStream(InputStream in) {
        super(in);
    }

    /** The next image: the bytes from a JPEG start marker (FF D8) to its end marker (FF D9). */
    public byte[] readJpegAsByteArray() throws IOException {
        int previous = -1, b;
        while (true) {
            if ((b = read()) < 0) throw new EOFException();
            if (previous == 0xFF && b == 0xD8) break;
            previous = b;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xFF);
        out.write(0xD8);
        previous = -1;
        while (true) {
            if ((b = read()) < 0) throw new EOFException();
            out.write(b);
            if (previous == 0xFF && b == 0xD9) return out.toByteArray();
            previous = b;
        }
    }
}
