/*
 * Part of a stand-in for the LTI-CIVIL video capture library (native, not served): one camera
 * that delivers frames of the image file named by the system property "camera.image", or a moving
 * test pattern when none is named.
 */
package com.lti.civil;

public class VideoFormat {
    /** 1: RGB 24 bits, 2: RGB 32 bits */
    final int type, width, height;
    final float fps;

    VideoFormat(int type, int width, int height, float fps) {
        this.type = type;
        this.width = width;
        this.height = height;
        this.fps = fps;
    }

    public int getFormatType() { return type; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public float getFPS() { return fps; }
}
