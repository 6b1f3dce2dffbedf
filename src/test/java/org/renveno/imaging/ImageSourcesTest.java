package org.renveno.imaging;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.renveno.net.FTPServer;

/**
 * Image sources chosen by type name, each delivering frames to its listener.
 */
public class ImageSourcesTest {

    @TempDir
    Path dir;

    static BufferedImage picture(Color color) {
        BufferedImage image = new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 32, 24);
        g.dispose();
        return image;
    }

    File write(String name, Color color) throws Exception {
        File file = dir.resolve(name).toFile();
        ImageIO.write(picture(color), "png", file);
        return file;
    }

    /** The first frame a source of that type delivers, within 10 s. */
    BufferedImage firstImage(String type, String name, String pars, int interval) throws Exception {
        ArrayBlockingQueue<BufferedImage> images = new ArrayBlockingQueue<BufferedImage>(100);
        ImageSource source = ImageSource.newImageSource(type);
        source.setWorkingFolder(dir.toString());
        source.setImageType("png");
        source.setSourceName(name);
        source.setSourcePars(pars);
        source.setListener(new ImageListener() {
            public void onNewImage(Object origin, BufferedImage image) { if (image != null) images.offer(image); }
            public void onException(Object origin, Exception ex) { }
        });
        source.initialize();
        source.setInterval(interval);
        try {
            BufferedImage image = images.poll(10, TimeUnit.SECONDS);
            assertNotNull(image, type + " delivered no frame");
            return image;
        } finally {
            source.dispose();
        }
    }

    static int red(BufferedImage image) {
        return new Color(image.getRGB(image.getWidth() / 2, image.getHeight() / 2)).getRed();
    }

    @Test
    public void fileAnimationAndScriptSources() throws Exception {
        assertEquals(255, red(firstImage("File", write("frame.png", Color.RED).getPath(), "", 100)));
        write("seq0000.png", Color.RED);
        write("seq0001.png", Color.BLUE);
        assertEquals(32, firstImage("Animation", dir.resolve("seq0000.png").toString(), "", 100).getWidth());
        Path script = dir.resolve("grab.py");
        Files.writeString(script, "import sys\nfrom javax.imageio import ImageIO\nfrom java.io import File\n"
                + "ImageIO.write(ImageIO.read(File('" + write("scripted.png", Color.RED).getPath() + "')), 'png', File(sys.argv[1]))\n");
        assertEquals(255, red(firstImage("Script", script.toString(), "", 200)));
    }

    @Test
    public void ftpSourceReadsTheServersFile() throws Exception {
        write("camera.png", Color.RED);
        int port;
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        FTPServer server = new FTPServer(port, new FTPServer.UserInfo[]{new FTPServer.UserInfo("lab", "secret", dir.toString())});
        server.start();
        try {
            assertEquals(255, red(firstImage("FTP", "ftp://lab:secret@127.0.0.1:" + port + "/camera.png", "passive", 200)));
        } finally {
            server.stop();
        }
    }

    @Test
    public void streamerShowsWhatAnImageStreamerServes() throws Exception {
        ImageStreamer streamer = new ImageStreamer();
        write("served0000.png", Color.RED);
        write("served0001.png", Color.RED);
        ImageSource served = ImageSource.newImageSource("Animation");
        served.setSourceName(dir.resolve("served0000.png").toString());
        served.setSourcePars("");
        served.setListener(streamer);
        served.initialize();
        served.setInterval(100);
        try {
            assertEquals(255, red(firstImage("Streamer", "127.0.0.1:" + ImageStreamer.DEFAULT_PORT, "", 100)));
        } finally {
            served.dispose();
            streamer.dispose();
        }
    }

    @Test
    public void streamerShowsACustomLayoutImage() throws Exception {
        ImageStreamer streamer = new ImageStreamer();
        java.awt.image.DirectColorModel cm = new java.awt.image.DirectColorModel(32, 0xff000000, 0xff0000, 0xff00, 0);
        BufferedImage custom = new BufferedImage(cm, cm.createCompatibleWritableRaster(32, 24), false, null);
        assertEquals(BufferedImage.TYPE_CUSTOM, custom.getType());
        Thread pusher = new Thread(() -> {
            while (!Thread.interrupted()) {
                streamer.onNewImage(null, custom);
                try { Thread.sleep(100); } catch (InterruptedException ex) { return; }
            }
        });
        pusher.start();
        try {
            assertEquals(32, firstImage("Streamer", "127.0.0.1:" + ImageStreamer.DEFAULT_PORT, "", 100).getWidth());
        } finally {
            pusher.interrupt();
            streamer.dispose();
        }
    }

    @Test
    public void mjpegSourceReadsAMultipartHttpStream() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(picture(Color.RED), "jpg", jpeg);
        ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        Thread camera = new Thread(() -> {
            try (Socket s = server.accept()) {
                s.getInputStream().read(new byte[4096]);
                OutputStream out = s.getOutputStream();
                out.write("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=frame\r\n\r\n".getBytes());
                for (int i = 0; i < 50; i++) {
                    out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.size() + "\r\n\r\n").getBytes());
                    out.write(jpeg.toByteArray());
                    out.write("\r\n".getBytes());
                    Thread.sleep(100);
                }
            } catch (Exception ex) {
                // the source closed the stream
            }
        });
        camera.setDaemon(true);
        camera.start();
        assertTrue(red(firstImage("MJPEG", "http://127.0.0.1:" + server.getLocalPort() + "/video", "", 100)) > 200);
        server.close();
    }

    /** JPEG over RTP (RFC 2435) from a sender on this machine: type 1 (4:2:0), Q 50. */
    @Test
    public void rtpSourcePlaysAJpegStream() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        javax.imageio.ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        javax.imageio.ImageWriteParam quality = writer.getDefaultWriteParam();
        quality.setCompressionMode(javax.imageio.ImageWriteParam.MODE_EXPLICIT);
        quality.setCompressionQuality(0.5f);
        writer.setOutput(ImageIO.createImageOutputStream(jpeg));
        writer.write(null, new javax.imageio.IIOImage(picture(Color.RED), null, null), quality);
        byte[] file = jpeg.toByteArray();
        int scan = 2;
        while (!(file[scan] == (byte) 0xFF && file[scan + 1] == (byte) 0xDA)) scan += 2 + ((file[scan + 2] & 0xFF) << 8 | (file[scan + 3] & 0xFF));
        scan += 2 + ((file[scan + 2] & 0xFF) << 8 | (file[scan + 3] & 0xFF));
        byte[] data = java.util.Arrays.copyOfRange(file, scan, file.length - 2);
        int port;
        try (java.net.DatagramSocket probe = new java.net.DatagramSocket(0)) { port = probe.getLocalPort() & ~1; }
        java.net.DatagramSocket socket = new java.net.DatagramSocket();
        Thread sender = new Thread(() -> {
            try {
                for (int frame = 0; frame < 250; frame++) {
                    for (int offset = 0, seq = 0; offset < data.length; offset += 1000) {
                        int n = Math.min(1000, data.length - offset);
                        java.nio.ByteBuffer packet = java.nio.ByteBuffer.allocate(20 + n);
                        packet.put((byte) 0x80).put((byte) ((offset + n == data.length ? 0x80 : 0) | 26)).putShort((short) (frame * 10 + seq++));
                        packet.putInt(frame * 3600).putInt(0x1234);
                        packet.putInt(offset).put((byte) 1).put((byte) 50).put((byte) 4).put((byte) 3).put(data, offset, n);
                        socket.send(new java.net.DatagramPacket(packet.array(), packet.position(), java.net.InetAddress.getLoopbackAddress(), port));
                    }
                    Thread.sleep(40);
                }
            } catch (Exception ex) {
                // the test ended
            }
        });
        sender.setDaemon(true);
        sender.start();
        try {
            assertTrue(red(firstImage("RTP", "127.0.0.1:" + port, "", 200)) > 200);
        } finally {
            sender.interrupt();
            socket.close();
        }
    }

    @Test
    public void cameraSourcesDeliverTheirFrames() throws Exception {
        System.setProperty("camera.image", write("camera.png", Color.RED).getPath());
        assertEquals(255, red(firstImage("CaptureDevice", "Stand-in camera", null, 100)));
        // a monochrome camera: the red picture comes as gray
        BufferedImage mono = firstImage("Prosilica", "1001", "", 100);
        assertEquals(red(mono), new Color(mono.getRGB(16, 12)).getBlue());
    }
}
