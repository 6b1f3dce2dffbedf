/*
 * Draws 320×240 grey capillary images in memory and runs scFluidDetection on them: finding the
 * capillary walls, measuring contrast, finding a liquid front that moved between frames, and
 * finding a dark meniscus column inside an ROI. Each test builds its own detector, so no state is
 * shared between tests.
 */
package org.renveno.bssc;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;
import org.renveno.imaging.ROI;

/**
 * The program's image processing without its native library: the capillary found in a frame,
 * the contrast that auto focus and auto light maximise, and a liquid front found as it moves.
 */
public class FluidDetectionTest {

    /** A horizontal capillary (outer walls from row 78 to row 162) filled with liquid up to x. */
    static BufferedImage capillary(int liquid_end) {
        // The background is 200. The walls are 40 at rows 78–81 and 158–161. The inside is 180 at
        // rows 82–157. The liquid is 90 over columns 0 to liquid_end−1. The expected ymax of 162
        // is the first row past the lower wall.
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(200, 200, 200));
        g.fillRect(0, 0, 320, 240);
        g.setColor(new Color(40, 40, 40));
        g.fillRect(0, 78, 320, 4);
        g.fillRect(0, 158, 320, 4);
        g.setColor(new Color(180, 180, 180));
        g.fillRect(0, 82, 320, 76);
        g.setColor(new Color(90, 90, 90));
        // A liquid_end of 0 fills no columns, which gives an empty capillary.
        g.fillRect(0, 82, liquid_end, 76);
        g.dispose();
        return image;
    }

    @Test
    public void capillaryEdgesAndContrast() {
        scFluidDetection detection = new scFluidDetection();
        ROI roi = detection.detectCapillary(capillary(0));
        assertEquals(78, roi.ymin);
        assertEquals(162, roi.ymax);
        // An all-black frame has no walls, so no ROI is expected, and it has zero contrast.
        assertNull(detection.detectCapillary(new BufferedImage(320, 240, BufferedImage.TYPE_BYTE_GRAY)));
        assertEquals(0, detection.getContrastValue(new BufferedImage(320, 240, BufferedImage.TYPE_BYTE_GRAY)), 1e-9);
        assertTrue(detection.getContrastValue(capillary(100)) > 1);
    }

    @Test
    public void flowDetectionFindsTheMovingFront() {
        scFluidDetection detection = new scFluidDetection();
        detection.setROI(new ROI(2, 78, 316, 162));
        detection.setParameters(30, 3, true);
        // The tests expect the first frame to report nothing and the next frame, with the front
        // moved from 100 to 160, to report it. Feeding the same frame again is expected to report
        // nothing, since nothing moved.
        assertFalse(detection.doFlowDetection(capillary(100)).found);
        scFluidDetection.FluidDetectionReturn found = detection.doFlowDetection(capillary(160));
        assertTrue(found.found);
        // The reported column must fall in the band between the old front and the new one, give or
        // take a few pixels.
        assertTrue(found.position[0] >= 98 && found.position[0] <= 162, "front at " + found.position[0]);
        assertFalse(detection.doFlowDetection(capillary(160)).found);
    }

    @Test
    public void staticDetectionGivesTheMeniscusColumnInsideARoi() {
        BufferedImage image = capillary(0);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(40, 40, 40));
        // A dark band over columns 147–152 acts as the meniscus, centred on 150. The ROI starts at
        // x=100, and the position is still expected in image columns.
        g.fillRect(147, 82, 6, 76);
        g.dispose();
        scFluidDetection detection = new scFluidDetection();
        detection.setROI(new ROI(100, 78, 316, 162));
        detection.setParameters(30, 3, false);
        scFluidDetection.FluidDetectionReturn found = detection.doStaticDetection(image);
        assertTrue(found.found);
        assertTrue(Math.abs(found.position[0] - 150) <= 3, "meniscus at " + found.position[0]);
    }
}
