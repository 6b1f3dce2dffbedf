/*
 * Runs the backup tool on a temp folder: main, given a source and a destination, copies the files
 * and subfolders and removes destination files the source lacks. The constructor refuses a
 * destination nested inside the source.
 */
package org.renveno.data;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class BackupTest {

    @Test
    public void mainMirrorsAFolder(@TempDir Path dir) throws Exception {
        Path src = dir.resolve("src"), dst = dir.resolve("dst");
        Files.createDirectories(src.resolve("sub"));
        Files.writeString(src.resolve("a.txt"), "alpha");
        Files.writeString(src.resolve("sub/b.txt"), "beta");
        Files.createDirectories(dst);
        // This file exists only in the destination and must be gone after the run.
        Files.writeString(dst.resolve("stale.txt"), "old");

        Backup.main(new String[]{src.toString(), dst.toString()});

        assertEquals("alpha", Files.readString(dst.resolve("a.txt")));
        assertEquals("beta", Files.readString(dst.resolve("sub/b.txt")));
        assertFalse(Files.exists(dst.resolve("stale.txt")));
    }

    @Test
    public void refusesADestinationInsideTheSource(@TempDir Path dir) throws Exception {
        assertThrows(DataException.class, () -> new Backup(dir.toString(), dir.resolve("inner").toString()));
    }
}
