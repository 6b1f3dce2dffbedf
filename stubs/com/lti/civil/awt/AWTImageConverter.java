/*
 * Part of a stand-in for the LTI-CIVIL video capture library (native, not served): one camera
 * that delivers frames of the image file named by the system property "camera.image", or a moving
 * test pattern when none is named.
 */
package com.lti.civil.awt;

import java.awt.image.BufferedImage;

public class AWTImageConverter {
    public static BufferedImage toBufferedImage(com.lti.civil.Image image) {
        return image.image;
    }
}
