/*
 * Writes a filter plugin's Java source and has a PluginFilter compile it and run it on a 4 × 4
 * frame. The test then rewrites the source with another colour and checks that the next call runs
 * the new code.
 */
package org.renveno.imaging;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An image filter plugin given as a source file: compiled, run on frames, reloaded when edited.
 */
public class PluginFilterTest {

    /**
     * The class body sets pixel (0, 0) to rgb and returns the same image; rgb goes into the text
     * as a decimal number.
     */
    static String source(int rgb) {
        return "public class Paint extends org.renveno.imaging.ImageFilterPlugin {\n"
                + "    protected java.awt.image.BufferedImage process(java.awt.image.BufferedImage image) {\n"
                + "        image.setRGB(0, 0, " + rgb + "); return image;\n"
                + "    }\n"
                + "}\n";
    }

    @Test
    public void pluginProcessesFramesAndIsReloadedWhenItsFileChanges(@TempDir Path dir) throws Exception {
        File file = dir.resolve("Paint.java").toFile();
        Files.writeString(file.toPath(), source(0x112233));
        ImageFilter.PluginFilter filter = new ImageFilter.PluginFilter();
        filter.setFile(file.getPath());
        BufferedImage frame = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        // Masking with 0xFFFFFF drops the alpha byte that getRGB puts in the top 8 bits.
        assertEquals(0x112233, filter.process(frame).getRGB(0, 0) & 0xFFFFFF);
        Files.writeString(file.toPath(), source(0x445566));
        // Moves the modification time two seconds ahead, so the edit is seen as newer even when
        // both writes fall within the same second.
        file.setLastModified(file.lastModified() + 2000);
        assertEquals(0x445566, filter.process(frame).getRGB(0, 0) & 0xFFFFFF);
        filter.dispose();
    }
}
