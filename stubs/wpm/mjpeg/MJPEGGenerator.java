/*
 * Stand-in for the MJPEG AVI writer library (not served): writes images as the JPEG frames of an
 * AVI file (RIFF AVI with one MJPG video stream and an index).
 */
package wpm.mjpeg;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import javax.imageio.ImageIO;

/**
 * Writes each added image as a JPEG "00dc" chunk into an AVI file and records its offset and
 * length for the idx1 index. The constructor writes placeholder headers and ignores its frames
 * argument. finishAVI must be called last: it appends the index, then seeks back and rewrites the
 * headers with the real sizes and the count of images added.
 */
public class MJPEGGenerator {

    private final RandomAccessFile out;
    private final int width, height;
    private final double fps;
    private final ArrayList<long[]> index = new ArrayList<long[]>();
    private final long moviStart;

    /**
     * @param frames the number of frames expected (the header is completed at finishAVI)
     */
    public MJPEGGenerator(File file, int width, int height, double fps, int frames) throws Exception {
        this.width = width;
        this.height = height;
        this.fps = fps;
        out = new RandomAccessFile(file, "rw");
        out.setLength(0);
        writeHeader(0, 0);
        moviStart = out.getFilePointer() - 4;
    }

    public void addImage(BufferedImage image) throws Exception {
        BufferedImage rgb = image;
        if (image.getType() != BufferedImage.TYPE_INT_RGB || image.getWidth() != width || image.getHeight() != height) {
            rgb = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            rgb.getGraphics().drawImage(image, 0, 0, width, height, null);
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(rgb, "jpg", jpeg);
        byte[] data = jpeg.toByteArray();
        long offset = out.getFilePointer();
        out.write("00dc".getBytes());
        int32(data.length);
        out.write(data);
        if (data.length % 2 == 1) out.write(0);
        index.add(new long[]{offset - moviStart, data.length});
    }

    /** Writes the index and completes the headers. */
    public void finishAVI() throws Exception {
        long moviEnd = out.getFilePointer();
        out.write("idx1".getBytes());
        int32(index.size() * 16);
        for (long[] entry : index) {
            out.write("00dc".getBytes());
            int32(0x10);
            int32((int) entry[0]);
            int32((int) entry[1]);
        }
        long end = out.getFilePointer();
        out.seek(0);
        writeHeader((int) (end - 8), (int) (moviEnd - moviStart - 4));
        out.close();
    }

    private void writeHeader(int riffSize, int moviSize) throws IOException {
        int frames = index.size(), usPerFrame = (int) (1000000 / fps);
        out.write("RIFF".getBytes()); int32(riffSize); out.write("AVI ".getBytes());
        out.write("LIST".getBytes()); int32(4 + 64 + 12 + 64 + 48); out.write("hdrl".getBytes());
        out.write("avih".getBytes()); int32(56);
        int32(usPerFrame); int32(0); int32(0); int32(0x10); int32(frames); int32(0); int32(1); int32(0);
        int32(width); int32(height); int32(0); int32(0); int32(0); int32(0);
        out.write("LIST".getBytes()); int32(4 + 64 + 48); out.write("strl".getBytes());
        out.write("strh".getBytes()); int32(56);
        out.write("vidsMJPG".getBytes()); int32(0); int32(0); int32(0);
        int32(1000); int32((int) Math.round(fps * 1000)); int32(0); int32(frames); int32(0); int32(-1); int32(0);
        int32(0); int32(0);
        out.write("strf".getBytes()); int32(40);
        int32(40); int32(width); int32(height); int16(1); int16(24); out.write("MJPG".getBytes());
        int32(width * height * 3); int32(0); int32(0); int32(0); int32(0);
        out.write("LIST".getBytes()); int32(moviSize + 4); out.write("movi".getBytes());
    }

    private void int32(int v) throws IOException {
        out.write(new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)});
    }

    private void int16(int v) throws IOException {
        out.write(new byte[]{(byte) v, (byte) (v >> 8)});
    }
}
