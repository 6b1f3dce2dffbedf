/*
 * Part of a stand-in for the LTI-CIVIL video capture library (native, not served): one camera
 * that delivers frames of the image file named by the system property "camera.image", or a moving
 * test pattern when none is named.
 */
package com.lti.civil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/** Delivers a frame to its observer at the frame rate of its format. */
public class CaptureStream {
    private final List<VideoFormat> formats = Arrays.asList(new VideoFormat(1, 640, 480, 15), new VideoFormat(1, 320, 240, 30));
    private VideoFormat format = formats.get(0);
    private CaptureObserver observer;
    private Thread thread = null;
    private int frame = 0;

    public List enumVideoFormats() throws CaptureException { return formats; }
    public void setVideoFormat(VideoFormat f) throws CaptureException { format = f; }
    public void setObserver(CaptureObserver o) { observer = o; }

    public synchronized void start() throws CaptureException {
        if (thread != null) return;
        thread = new Thread("Stand-in camera") {
            public void run() {
                while (!isInterrupted()) {
                    try {
                        observer.onNewImage(CaptureStream.this, new Image(nextFrame()));
                        Thread.sleep((long) (1000 / format.fps));
                    } catch (InterruptedException ex) {
                        return;
                    } catch (Exception ex) {
                        observer.onError(CaptureStream.this, new CaptureException(ex.toString()));
                    }
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void stop() throws CaptureException {
        if (thread != null) thread.interrupt();
        thread = null;
    }

    public void dispose() throws CaptureException {
        stop();
    }

    private BufferedImage nextFrame() throws Exception {
        BufferedImage ret = new BufferedImage(format.width, format.height, BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D g = ret.createGraphics();
        String file = System.getProperty("camera.image");
        if (file != null) {
            g.drawImage(ImageIO.read(new File(file)), 0, 0, format.width, format.height, null);
        } else {
            g.setPaint(new java.awt.GradientPaint(0, 0, Color.DARK_GRAY, format.width, format.height, Color.LIGHT_GRAY));
            g.fillRect(0, 0, format.width, format.height);
            g.setColor(Color.WHITE);
            g.fillRect((frame * 8) % format.width, 0, 10, format.height);
        }
        g.dispose();
        frame++;
        return ret;
    }
}
