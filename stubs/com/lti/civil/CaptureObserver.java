/*
 * Part of a stand-in for the LTI-CIVIL video capture library (native, not served): one camera
 * that delivers frames of the image file named by the system property "camera.image", or a moving
 * test pattern when none is named.
 */
package com.lti.civil;

public interface CaptureObserver {
    void onNewImage(CaptureStream sender, Image image);

    void onError(CaptureStream sender, CaptureException e);
}
