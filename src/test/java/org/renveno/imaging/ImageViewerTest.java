/*
 * Writes two coloured PNG files as an animation source, lets an ImageViewer show them, then checks
 * three things it records: a saved snapshot, a three-picture series and a five-frame MJPEG AVI
 * file. A second test passes animation parameters to a streamer source through ImageSourcesTest's
 * helper and checks the red value of the first frame. Rendering and saving are awaited by polling
 * with short sleeps.
 */
package org.renveno.imaging;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The image viewer on a source: snapshots, image series and an MJPEG video of what it shows; a
 * streamer source that starts its own image streamer process.
 */
public class ImageViewerTest {

    @TempDir
    Path dir;

    @Test
    public void savesImagesSeriesAndAnMjpegVideo() throws Exception {
        // Writes cam0000.png in red and cam0001.png in blue.
        for (int i = 0; i < 2; i++) ImageIO.write(ImageSourcesTest.picture(i == 0 ? Color.RED : Color.BLUE), "png", dir.resolve("cam000" + i + ".png").toFile());
        ImageViewer viewer = new ImageViewer();
        viewer.setWorkingFolder(dir.toString());
        viewer.setSource("Animation", dir.resolve("cam0000.png").toString(), "0");
        viewer.setInterval(100);
        try {
            // Waits at most 100 × 100 ms, ten seconds, for the first image. On timeout the loop
            // ends quietly, and a late renderer then shows up as a failed assertion below.
            for (int i = 0; i < 100 && !viewer.getRenderer().isRenderingImage(); i++) Thread.sleep(100);
            File snapshot = dir.resolve("snapshot.png").toFile();
            viewer.saveCurrentImage(snapshot.getPath());
            // The snapshot must keep the picture's width of 32.
            assertEquals(32, ImageIO.read(snapshot).getWidth());
            viewer.saveAnimation(3, 100, dir.toString(), "series", "png");
            for (int i = 0; i < 100 && viewer.isSavingAnimation(); i++) Thread.sleep(100);
            // With three pictures and the prefix series, the last file is series0002.png, so
            // numbering starts at 0000 with four digits.
            assertTrue(dir.resolve("series0002.png").toFile().length() > 0);
            File video = dir.resolve("video.avi").toFile();
            viewer.captureMJPEG(5, 1.0, video.getPath());
            // the video is complete soon after its frames, not at the end of the encoding timeout
            for (int i = 0; i < 30 && viewer.isSavingAnimation(); i++) Thread.sleep(100);
            assertFalse(viewer.isSavingAnimation());
            byte[] avi = Files.readAllBytes(video.toPath());
            // An AVI file is a RIFF container: RIFF in bytes 0 to 3, a size in bytes 4 to 7 and
            // the form type AVI plus a space in bytes 8 to 11.
            assertEquals("RIFF", new String(avi, 0, 4));
            assertEquals("AVI ", new String(avi, 8, 4));
            // its five frames are JPEG pictures
            assertTrue(new String(avi, "ISO-8859-1").split("00dc").length - 1 >= 5);
        } finally {
            viewer.dispose();
        }
    }

    @Test
    public void streamerSourceStartsItsOwnStreamer() throws Exception {
        for (int i = 0; i < 2; i++) ImageIO.write(ImageSourcesTest.picture(Color.RED), "png", dir.resolve("spawn000" + i + ".png").toFile());
        ImageSourcesTest sources = new ImageSourcesTest();
        sources.dir = dir;
        // Fields are separated by semicolons: the source type, its first file, then further
        // settings for the spawned streamer.
        String pars = "Animation;" + dir.resolve("spawn0000.png") + ";0;100;false;false";
        // 255 is full red, from the red PNG files the streamer reads.
        assertEquals(255, ImageSourcesTest.red(sources.firstImage("Streamer", "127.0.0.1", pars, 100)));
    }
}
