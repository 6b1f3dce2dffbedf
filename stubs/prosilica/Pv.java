/*
 * Stand-in for the Prosilica PvAPI camera library (JNI, not served): one GigE camera (unique id
 * 1001) with the attributes the source sets and reads, delivering frames into the queued buffers
 * while acquisition runs: the image file named by the system property "camera.image", or a moving
 * test pattern when none is named.
 */
package prosilica;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Simulates one camera through static state that every call shares: the single open handle, a
 * capture flag, a first-in-first-out list of queued frame and listener pairs, and at most one
 * acquisition thread. The calls have to come in order: CameraOpen, then CaptureStart, then
 * CaptureQueueFrame. CaptureQueueFrame refuses frames unless the handle is open and capture has
 * started. CommandRun("AcquisitionStart") then starts a daemon thread. Every 1000/FrameRate
 * milliseconds that thread takes the oldest queued frame, draws an image, and encodes it in the
 * current PixelFormat. It then calls that frame's listener, and it does nothing when the list is
 * empty. CaptureQueueClear and CameraClose hand every frame still waiting back to its listener
 * with the status eCancelled.
 */
public class Pv {

    public enum tError { eSuccess, eCancelled, eUnavailable, eNotFound, eWrongType, eBadParameter }

    public enum tImageFormat { eMono8, eMono16, eBgr24 }

    public static class tCameraInfo { public long UniqueId; }
    public static class tHandle { }
    public static class tString { public String Value; }
    public static class tUint32 { public long Value; }
    public static class tFloat32 { public float Value; }

    public static class tFrame {
        public ByteBuffer ImageBuffer;
        public long ImageSize;
        public tImageFormat Format;
        public int BitDepth;
        public tError Status;
    }

    public interface FrameListener {
        void onFrameEvent(tFrame frame);
    }

    static final long CAMERA_ID = 1001;
    private static final Map<String, Object> attributes = new HashMap<String, Object>();
    private static final ArrayList<Object[]> queue = new ArrayList<Object[]>();
    private static tHandle open = null;
    private static boolean capturing = false;
    private static Thread acquisition = null;
    private static int frameCount = 0;

    static {
        attributes.put("Width", 640L);
        attributes.put("Height", 480L);
        attributes.put("PixelFormat", "Mono8");
        attributes.put("AcquisitionMode", "Continuous");
        attributes.put("ExposureValue", 10000L);
        attributes.put("Gain", 0L);
        attributes.put("FrameRate", 10.0f);
        attributes.put("CameraName", "Stand-in camera");
    }

    /**
     * Unlike PvAPI, whose initialization sets up its driver and can fail, this does nothing and
     * always reports success.
     */
    public static tError Initialize() { return tError.eSuccess; }
    public static void UnInitialize() { }

    public static int CameraList(tCameraInfo[] list, int max) {
        if (max < 1 || list.length < 1) return 0;
        list[0] = new tCameraInfo();
        list[0].UniqueId = CAMERA_ID;
        return 1;
    }

    public static synchronized tError CameraOpen(long uid, int flags, tHandle handle) {
        if (uid != CAMERA_ID) return tError.eNotFound;
        open = handle;
        return tError.eSuccess;
    }

    public static synchronized tError CameraClose(tHandle handle) {
        if (handle != open) return tError.eBadParameter;
        CaptureQueueClear(handle);
        CaptureEnd(handle);
        open = null;
        return tError.eSuccess;
    }

    private static synchronized Object get(tHandle handle, String name) {
        if (handle != open) return null;
        if (name.equals("TotalBytesPerFrame")) {
            long pixels = (Long) attributes.get("Width") * (Long) attributes.get("Height");
            String f = (String) attributes.get("PixelFormat");
            return pixels * (f.equals("Mono16") ? 2 : f.equals("Bgr24") ? 3 : 1);
        }
        return attributes.get(name);
    }

    public static tError AttrExists(tHandle handle, String name) {
        return get(handle, name) != null ? tError.eSuccess : tError.eNotFound;
    }

    public static tError AttrStringGet(tHandle handle, String name, tString value) {
        Object v = get(handle, name);
        if (!(v instanceof String)) return v == null ? tError.eNotFound : tError.eWrongType;
        value.Value = (String) v;
        return tError.eSuccess;
    }

    public static tError AttrEnumGet(tHandle handle, String name, tString value) {
        return AttrStringGet(handle, name, value);
    }

    public static tError AttrUint32Get(tHandle handle, String name, tUint32 value) {
        Object v = get(handle, name);
        if (!(v instanceof Long)) return v == null ? tError.eNotFound : tError.eWrongType;
        value.Value = (Long) v;
        return tError.eSuccess;
    }

    public static tError AttrFloat32Get(tHandle handle, String name, tFloat32 value) {
        Object v = get(handle, name);
        if (!(v instanceof Float)) return v == null ? tError.eNotFound : tError.eWrongType;
        value.Value = (Float) v;
        return tError.eSuccess;
    }

    private static synchronized tError set(tHandle handle, String name, Object value) {
        Object v = get(handle, name);
        if (v == null) return tError.eNotFound;
        if (v.getClass() != value.getClass() || name.equals("TotalBytesPerFrame")) return tError.eWrongType;
        if (name.equals("PixelFormat") && !(value.equals("Mono8") || value.equals("Mono16") || value.equals("Bgr24"))) return tError.eBadParameter;
        attributes.put(name, value);
        return tError.eSuccess;
    }

    public static tError AttrStringSet(tHandle handle, String name, String value) { return set(handle, name, value); }
    public static tError AttrEnumSet(tHandle handle, String name, String value) { return set(handle, name, value); }
    public static tError AttrUint32Set(tHandle handle, String name, long value) { return set(handle, name, value); }
    public static tError AttrFloat32Set(tHandle handle, String name, float value) { return set(handle, name, value); }

    public static synchronized tError CaptureStart(tHandle handle) {
        if (handle != open) return tError.eBadParameter;
        capturing = true;
        return tError.eSuccess;
    }

    public static synchronized tError CaptureEnd(tHandle handle) {
        capturing = false;
        if (acquisition != null) acquisition.interrupt();
        acquisition = null;
        return tError.eSuccess;
    }

    public static synchronized boolean CaptureQuery(tHandle handle) {
        return handle == open && capturing;
    }

    public static synchronized tError CaptureQueueFrame(tHandle handle, tFrame frame, FrameListener listener) {
        if (handle != open || !capturing) return tError.eUnavailable;
        queue.add(new Object[]{frame, listener});
        return tError.eSuccess;
    }

    /** The queued frames come back cancelled. */
    public static tError CaptureQueueClear(tHandle handle) {
        ArrayList<Object[]> cancelled;
        synchronized (Pv.class) {
            cancelled = new ArrayList<Object[]>(queue);
            queue.clear();
        }
        for (Object[] q : cancelled) {
            ((tFrame) q[0]).Status = tError.eCancelled;
            ((FrameListener) q[1]).onFrameEvent((tFrame) q[0]);
        }
        return tError.eSuccess;
    }

    public static synchronized tError CommandRun(tHandle handle, String command) {
        if (handle != open) return tError.eBadParameter;
        if (command.equals("AcquisitionStart") && acquisition == null) {
            acquisition = new Thread("Stand-in GigE camera") {
                public void run() {
                    while (!isInterrupted()) {
                        try {
                            Thread.sleep((long) (1000 / (Float) attributes.get("FrameRate")));
                            deliver();
                        } catch (InterruptedException ex) {
                            return;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            };
            acquisition.setDaemon(true);
            acquisition.start();
        } else if (command.equals("AcquisitionStop") && acquisition != null) {
            acquisition.interrupt();
            acquisition = null;
        } else if (!command.equals("AcquisitionStart") && !command.equals("AcquisitionStop")) {
            return tError.eNotFound;
        }
        return tError.eSuccess;
    }

    /** Fills the first queued frame with the next image and hands it to its listener. */
    private static void deliver() throws Exception {
        Object[] q;
        int width, height;
        String format;
        synchronized (Pv.class) {
            if (queue.isEmpty()) return;
            q = queue.remove(0);
            width = ((Long) attributes.get("Width")).intValue();
            height = ((Long) attributes.get("Height")).intValue();
            format = (String) attributes.get("PixelFormat");
        }
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D g = img.createGraphics();
        String file = System.getProperty("camera.image");
        if (file != null) {
            g.drawImage(ImageIO.read(new File(file)), 0, 0, width, height, null);
        } else {
            g.setPaint(new java.awt.GradientPaint(0, 0, Color.BLACK, width, 0, Color.WHITE));
            g.fillRect(0, 0, width, height);
            g.setColor(Color.GRAY);
            g.fillOval((frameCount * 10) % width, height / 2 - 20, 40, 40);
        }
        g.dispose();
        frameCount++;
        tFrame frame = (tFrame) q[0];
        ByteBuffer buffer = frame.ImageBuffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.clear();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rgb = img.getRGB(x, y), gray = (((rgb >> 16) & 0xFF) + ((rgb >> 8) & 0xFF) + (rgb & 0xFF)) / 3;
                if (format.equals("Mono16")) buffer.putShort((short) (gray << 4));
                else if (format.equals("Bgr24")) buffer.put((byte) rgb).put((byte) (rgb >> 8)).put((byte) (rgb >> 16));
                else buffer.put((byte) gray);
            }
        }
        buffer.rewind();
        frame.ImageSize = (long) width * height * (format.equals("Mono16") ? 2 : format.equals("Bgr24") ? 3 : 1);
        frame.Format = format.equals("Mono16") ? tImageFormat.eMono16 : format.equals("Bgr24") ? tImageFormat.eBgr24 : tImageFormat.eMono8;
        frame.BitDepth = format.equals("Mono16") ? 12 : 8;
        frame.Status = tError.eSuccess;
        ((FrameListener) q[1]).onFrameEvent(frame);
    }

    /** Converts a frame to blue, green, red bytes. */
    public static tError FrameToBGRBuffer(tFrame frame, ByteBuffer bgr) {
        ByteBuffer in = frame.ImageBuffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        in.rewind();
        bgr.clear();
        int pixels = (int) (frame.ImageSize / (frame.Format == tImageFormat.eMono16 ? 2 : frame.Format == tImageFormat.eBgr24 ? 3 : 1));
        for (int i = 0; i < pixels; i++) {
            if (frame.Format == tImageFormat.eBgr24) {
                bgr.put(in.get()).put(in.get()).put(in.get());
            } else {
                byte v = frame.Format == tImageFormat.eMono16 ? (byte) (in.getShort() >> (frame.BitDepth - 8)) : in.get();
                bgr.put(v).put(v).put(v);
            }
        }
        bgr.rewind();
        return tError.eSuccess;
    }
}
