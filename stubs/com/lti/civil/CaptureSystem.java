/*
 * Part of a stand-in for the LTI-CIVIL video capture library (native, not served): one camera
 * that delivers frames of the image file named by the system property "camera.image", or a moving
 * test pattern when none is named.
 */
package com.lti.civil;

import java.util.Collections;
import java.util.List;

public class CaptureSystem {
    static final CaptureDeviceInfo CAMERA = new CaptureDeviceInfo("standin:0", "Stand-in camera");
    private boolean initialized = false;

    public void init() throws CaptureException { initialized = true; }
    public void dispose() throws CaptureException { initialized = false; }

    public List getCaptureDeviceInfoList() throws CaptureException {
        if (!initialized) throw new CaptureException("Not initialized");
        return Collections.singletonList(CAMERA);
    }

    public CaptureStream openCaptureDeviceStream(String id) throws CaptureException {
        if (!CAMERA.id.equals(id)) throw new CaptureException("No capture device " + id);
        return new CaptureStream();
    }
}
