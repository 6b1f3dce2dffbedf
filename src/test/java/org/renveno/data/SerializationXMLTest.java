/*
 * Writes objects to XML files in temp folders and reads them back. The first is a plain config
 * with a nested object and an array. The second is a filter chain whose factor and offset must
 * come back even with an unknown element added. The last test checks that the day log of Logger
 * keeps INFO entries and drops FINEST ones.
 */
package org.renveno.data;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.renveno.imaging.CompositeFilter;
import org.renveno.imaging.ImageFilter;

public class SerializationXMLTest {

    public static class Config {
        public String name = "default";
        public int port = 9000;
        public double[] limits = {1.5, 2.5};
        public Inner inner = new Inner();
    }

    public static class Inner {
        public boolean enabled = false;
    }

    @Test
    public void writesAndReadsBackAConfigObject(@TempDir Path dir) throws Exception {
        // Every field gets a value other than its default, so a read that fell back to defaults
        // would fail the checks.
        Config cfg = new Config();
        cfg.name = "sample changer";
        cfg.port = 9534;
        cfg.limits = new double[]{-1.0, 3.0};
        cfg.inner.enabled = true;
        String file = dir.resolve("config.xml").toString();
        SerializationXML.writeToFile(cfg, file);

        Config read = (Config) SerializationXML.readFromFile(file);
        assertEquals("sample changer", read.name);
        assertEquals(9534, read.port);
        assertArrayEquals(new double[]{-1.0, 3.0}, read.limits);
        assertTrue(read.inner.enabled);
        assertTrue(SerializationXML.isEqual(cfg, read));
    }

    @Test
    public void filterChainReadsBackItsPrivateFieldsAndSkipsMembersGone(@TempDir Path dir) throws Exception {
        CompositeFilter chain = new CompositeFilter();
        chain.addFilter(new ImageFilter.RescaleFilter(2.5, 3.0));
        chain.addFilter(new ImageFilter.InvertFilter());
        Path file = dir.resolve("filters.xml");
        SerializationXML.writeToFile(chain, file.toString());
        // Adds an element named for no member of the filter before mOffset; reading must skip it
        // and still restore the offset.
        Files.writeString(file, Files.readString(file).replace("<mOffset>", "<mGone>1</mGone><mOffset>"));

        ImageFilter[] filters = ((CompositeFilter) SerializationXML.readFromFile(file.toString())).getFilters();
        assertEquals(2, filters.length);
        assertEquals(2.5, ((ImageFilter.RescaleFilter) filters[0]).getFactor());
        assertEquals(3.0, ((ImageFilter.RescaleFilter) filters[0]).getOffset());
        assertTrue(filters[1] instanceof ImageFilter.InvertFilter);
    }

    @Test
    public void loggerWritesItsDayLogFile(@TempDir Path dir) throws Exception {
        Logger logger = new Logger(dir.toString());
        logger.append("Tester", "first line", Level.INFO);
        logger.append("Tester", "filtered", Level.FINEST);
        // The log file is named after the current day, in yyyyMMdd form, inside the given folder.
        File log = new File(dir.toFile(), DataTools.getCurTimeStr("yyyyMMdd") + ".log");
        // Waits up to 50 times 20 ms, about 1 s, because the file may not exist yet when append
        // returns.
        for (int i = 0; i < 50 && !log.exists(); i++) Thread.sleep(20);
        String text = Files.readString(log.toPath());
        assertTrue(text.contains("INFO;Tester;first line;"), text);
        assertFalse(text.contains("filtered"));
    }
}
