/*
 * Builds an MJPEG AVI through MJPEGGenerator from frames delivered to onNewImage between a start
 * and a stop call. In file-buffered mode each frame is written as a numbered "._jpg" file in the
 * platform temp directory. Once the frame count is reached, or stop is called with an open count,
 * GenerateFromBufferedFilesThread reads those files back in order into the generator. Otherwise
 * frames are queued in mStack and a polling thread passes the oldest one to the generator. The
 * thread that adds the last frame ends by calling stop, which finishes the AVI, and mStack and
 * mGenerator serve as locks between threads.
 */
package org.renveno.imaging;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Stack;

import org.renveno.data.IOTools;
import org.renveno.data.Logger;
import org.renveno.platform.PlatformTools;

import wpm.mjpeg.MJPEGGenerator;

/**
 * Video builder that uses MJPEGGenerator as the underlying library to create AVIs.
 */
class MJPEGCreator implements ImageListener {

    private MJPEGGenerator mGenerator = null;
    /**
     * Counts frames written to temp files or added to the generator so far, and is compared
     * against mNumberOfImages to end capture.
     */
    private int mCurrentImage = 0;
    private int mNumberOfImages = 0;
    private boolean mStarted = false;
    private String mFilename;
    private int mWidth;
    private int mHeight;
    private double mFramerate;
    Thread mThread;
    private final Stack<BufferedImage> mStack = new Stack<>();
    private boolean mFileBuffered;
    /**
     * False only for the open-count constructor, where the generator is created once the real
     * frame count is known.
     */
    private boolean mPredefinedNumberOfImages = true;
    private static int MAX_NUMBER_OF_IMAGES = 12000;

    /**
     * Creates a file-buffered video of up to 12000 images.
     */
    public MJPEGCreator(String filename, int width, int height, double framerate) {

        // The final frame count is unknown here. The generator is created once the number
        // of written frames is known.
        this(filename, width, height, framerate, MAX_NUMBER_OF_IMAGES, true);
        // Set after delegation, since the delegated constructor leaves this field at its true
        // initializer.
        mPredefinedNumberOfImages = false;
    }

    /**
     * Creates a video of a predefined number of images.
     */
    public MJPEGCreator(String filename, int width, int height, double framerate,
            int number_of_images, boolean file_buffered) {

        mNumberOfImages = number_of_images;
        mFilename = filename;
        mWidth = width;
        mHeight = height;
        mFramerate = framerate;
        mFileBuffered = file_buffered;
    }

    /**
     * Create the AVI generator.
     */
    private void createMJPEGGenerator() throws ImagingException {

        try {
            mGenerator = new MJPEGGenerator(new File(mFilename), mWidth, mHeight,
                    mFramerate, mNumberOfImages);
        } catch (Exception ex) {
            throw new ImagingException("Error starting MJPEG generator", ex);
        }
    }

    /**
     * Start the AVI creator.
     */
    public synchronized void start() throws ImagingException {

        // Restarting clears the output file, the counter and the queue.
        IOTools.deleteFile(mFilename);
        mCurrentImage = 0;
        mStack.clear();

        // A predefined count lets the generator be created now; an open count is reset to the
        // 12000 cap until stop fixes it.
        if (mPredefinedNumberOfImages) {
            createMJPEGGenerator();
        } else {
            mNumberOfImages = MAX_NUMBER_OF_IMAGES;
        }
        if (mFileBuffered) {
            // Temp frames are numbered from 1 again on each run, so files with the "_jpg" suffix
            // from a previous run are cleared first.
            IOTools.deleteFiles(PlatformTools.getTempDir(), "_jpg");

        } else {
            // Consume queued images and feed them to the generator
            mThread = new Thread("Thread-MPEG Creator") {
                @Override
                public void run() {
                    try {
                        while (!isInterrupted()) {
                            try {
                                BufferedImage image = null;

                                synchronized (mStack) {
                                    if (mStack.size() > 0) {
                                        // remove(0) takes the bottom of the stack, so frames are
                                        // encoded in arrival order.
                                        image = mStack.remove(0);
                                    }
                                }
                                if (image != null) {
                                    // mThread is checked under the generator lock: once stop has
                                    // cleared it and may be finishing the AVI, this thread adds no
                                    // more frames.
                                    synchronized (mGenerator) {
                                        // A stop by the caller clears mThread before the AVI is finished.
                                        if (mThread != this) {
                                            break;
                                        }
                                        mGenerator.addImage(image);
                                    }

                                    mCurrentImage++;
                                    System.gc();
                                }

                            } catch (Exception ex) {
                                Logger.trace(this, ex);
                            }
                            if (mCurrentImage >= mNumberOfImages) {
                                break;
                            }
                            // An interrupt from stop makes sleep throw, which leaves the loop.
                            sleep(10);
                        }

                    } catch (InterruptedException ex) {
                    }
                    // This also runs after a normal end, so reaching the count finishes the AVI;
                    // after an external stop, mStarted is already false and this call does
                    // nothing.
                    MJPEGCreator.this.stop();
                }
            };
            mThread.setDaemon(true);
            mThread.start();
        }

        mStarted = true;
    }

    /**
     * Stop the AVI creator.
     */
    public synchronized void stop() {

        try {
            if (mStarted) {
                // In open-count mode the count becomes the number of files written, e.g. 250; the
                // generator is created for 250 frames and the reader thread takes over, with
                // mStarted staying true until that thread calls stop.
                if (!mPredefinedNumberOfImages && mThread == null) {
                    mNumberOfImages = mCurrentImage;
                    createMJPEGGenerator();
                    mThread = new GenerateFromBufferedFilesThread();
                    mThread.start();
                    // The encoding thread's final stop finishes the AVI.
                    return;

                } else {
                    // A running encoding thread finishes the AVI in its own final stop.
                    if (mFileBuffered && mThread != null && mThread.isAlive()
                            && Thread.currentThread() != mThread) {
                        return;
                    }
                    // An external stop interrupts the queue consumer and clears mThread so that it
                    // drops out; a stop called from the thread itself skips this.
                    if (mThread != null && Thread.currentThread() != mThread) {
                        mThread.interrupt();
                        mThread = null;
                    }

                    // Holding the generator lock keeps finishAVI from interleaving with addImage
                    // in the consumer.
                    synchronized (mGenerator) {
                        mGenerator.finishAVI();
                    }

                    if (!mFileBuffered) {
                        synchronized (mStack) {
                            mStack.clear();
                        }
                    } else {
                        IOTools.deleteFiles(PlatformTools.getTempDir(), "_jpg");
                    }
                }
            }
        } catch (Exception ex) {
            org.renveno.data.Logger.trace(this, ex);
        }

        // Every path reaches this except the early returns that hand finishing over to a running
        // thread.
        mStarted = false;
    }

    /**
     * Check if the AVI stack is stopped or not.
     */
    public boolean isRunning() {

        return mStarted;
    }

    /**
     * Creates the video from the temporary image files.
     */
    class GenerateFromBufferedFilesThread extends Thread {

        GenerateFromBufferedFilesThread() {
            super("Thread-MPEG Creator");

            setDaemon(true);
        }

        @Override
        public void run() {

            int file = 0;

            try {
                // Files 1._jpg up to mNumberOfImages are read in order; an exception skips the
                // rest, but the stop call below still finishes the AVI.
                for (file = 1; file <= mNumberOfImages; file++) {
                    BufferedImage image = ImagingTools.createImageFromFile(PlatformTools.getTempDir()
                            + java.io.File.separator + String.valueOf(file)
                            + "._jpg");
                    mGenerator.addImage(image);
                }
            } catch (Exception ex) {
                org.renveno.data.Logger.trace(this, ex);
            }

            MJPEGCreator.this.stop();
        }
    }

    public void onNewImage(Object origin, BufferedImage image) {

        if (isRunning()) {
            try {
                if (mFileBuffered) {
                    // Frames past the count are ignored; the counter is raised before writing, so
                    // files are named from 1.
                    if (mCurrentImage < mNumberOfImages) {
                        mCurrentImage++;
                        IOTools.createFileFromImage(image, PlatformTools.getTempDir()
                                + java.io.File.separator + String.valueOf(mCurrentImage)
                                + "._jpg", "jpg");

                        // The frame that reaches the count starts encoding: for a count of 3,
                        // files 1._jpg to 3._jpg exist when the reader thread starts, and an open
                        // count creates the generator here for 12000 frames.
                        if (mCurrentImage >= mNumberOfImages) {

                            if (!mPredefinedNumberOfImages) {
                                createMJPEGGenerator();
                            }
                            mThread = new GenerateFromBufferedFilesThread();
                            mThread.start();
                        }
                    }
                } else {
                    synchronized (mStack) {
                        mStack.push(image);
                    }
                }
            } catch (Exception ex) {
                onException(this, ex);
            }
        }
    }

    public void onException(Object origin, Exception ex) {

        Logger.trace(this, ex);
        // Any failure while handling a frame stops the creator, which finishes what has been
        // written.
        stop();
    }
}
