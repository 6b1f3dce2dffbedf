package org.renveno.data;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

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
    public void loggerWritesItsDayLogFile(@TempDir Path dir) throws Exception {
        Logger logger = new Logger(dir.toString());
        logger.append("Tester", "first line", Level.INFO);
        logger.append("Tester", "filtered", Level.FINEST);
        File log = new File(dir.toFile(), DataTools.getCurTimeStr("yyyyMMdd") + ".log");
        for (int i = 0; i < 50 && !log.exists(); i++) Thread.sleep(20);
        String text = Files.readString(log.toPath());
        assertTrue(text.contains("INFO;Tester;first line;"), text);
        assertFalse(text.contains("filtered"));
    }
}
