/*
 * Exception types for the imaging layer, all passing their message, and optionally a cause, up to
 * BaseException. Each nested subclass takes its text from MessageManager, so callers throw it with
 * no message of their own. A handler can catch ImagingException to cover every case here, or catch
 * one nested type to react to one failure, such as a camera that will not start.
 */
package org.renveno.imaging;

import org.renveno.MessageManager;

/**
 * Root of the imaging exceptions: viewer, sources, renderers and cameras.
 */
public class ImagingException extends org.renveno.BaseException {

    public ImagingException(String desc) {
        super(desc);
    }

    /**
     * Keeps the underlying throwable as the cause, so the original failure stays in the exception
     * chain for logging.
     */
    public ImagingException(String desc, Throwable cause) {
        super(desc, cause);
    }

    public static class ImagingNullImageException extends ImagingException {
        public ImagingNullImageException() {
            super(MessageManager.getNoImageExceptionMsg());
        }
    }

    public static class ImagingDisabledException extends ImagingException {
        public ImagingDisabledException() {
            super(MessageManager.getImagingDisabledExceptionMsg());
        }
    }

    public static class ExternalAppReadException extends ImagingException {
        /**
         * This is the only nested type that takes a cause, because a failed read from an external
         * application always wraps an earlier exception.
         */
        public ExternalAppReadException(Throwable cause) {
            super(MessageManager.getExternanApplicationReadExceptionMsg(), cause);
        }
    }

    public static class CurentlySavingAnimationException extends ImagingException {
        public CurentlySavingAnimationException() {
            super(MessageManager.getCurentlySavingAnimationExceptionMsg());
        }
    }

    public static class EmptyFrameException extends ImagingException {
        public EmptyFrameException() {
            super(MessageManager.getFrameContainsNoDataExceptionMsg());
        }
    }

    public static class NoCameraDetectedException extends ImagingException {
        public NoCameraDetectedException() {
            super(MessageManager.getNoCameraDetectedExceptionMsg());
        }
    }

    public static class CameraOpenException extends ImagingException {
        /**
         * The camera id follows the MessageManager text after ": ". For example, a camera_id of
         * "cam0" gives the message text followed by ": cam0".
         */
        public CameraOpenException(String camera_id) {
            super(MessageManager.getCameraOpenExceptionMsg() + ": " + camera_id);
        }
    }

    public static class CameraStartException extends ImagingException {
        public CameraStartException() {
            super(MessageManager.getCameraStartExceptionMsg());
        }
    }

    public static class CameraStopException extends ImagingException {
        public CameraStopException() {
            super(MessageManager.getCameraStopExceptionMsg());
        }
    }

    public static class CameraSetupException extends ImagingException {
        public CameraSetupException() {
            super(MessageManager.getCameraSetupExceptionMsg());
        }
    }

    public static class VideoCaptureOffException extends ImagingException {
        public VideoCaptureOffException() {
            super(MessageManager.getVideoCaptureOffExceptionMsg());
        }
    }
}
