/*
 * Starts an FTPServer on a free port with two users sharing one temporary folder. As the user lab,
 * FTPClient in passive mode lists the root, changes folder, downloads a file and uploads another.
 * An upload by guest must then fail with NetException. The server is stopped in finally, so its
 * port is freed even when an assertion fails.
 */
package org.renveno.net;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The embedded FTP server serving a folder to one user, reached with the FTP client.
 */
public class FTPTest {

    @Test
    public void clientListsGetsAndPutsAndAReadOnlyUserCannotWrite(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("images"));
        Files.writeString(dir.resolve("images/well_A1.txt"), "drop");
        int port;
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        // Only the first user passes false as a fourth argument; the second user, without it, is
        // the one whose upload must fail.
        FTPServer server = new FTPServer(port, new FTPServer.UserInfo[]{
                new FTPServer.UserInfo("lab", "secret", dir.toString(), false),
                new FTPServer.UserInfo("guest", "guest", dir.toString())});
        server.start();
        try {
            FTPClient ftp = new FTPClient("127.0.0.1", port, "lab", "secret");
            ftp.connect();
            ftp.setPassiveMode(true);
            // The root lists only the images folder, not well_A1.txt, which lies inside it.
            assertArrayEquals(new String[]{"images"}, ftp.getDirectoryList("/"));
            ftp.setCurrentDirectory("images");
            assertEquals("drop", new String(ftp.get("well_A1.txt")));
            ftp.put("well_A2.txt", "second".getBytes());
            // The upload is read back straight from disk, under the served folder, and not through
            // FTP.
            assertEquals("second", Files.readString(dir.resolve("images/well_A2.txt")));
            ftp.disconnect();

            FTPClient guest = new FTPClient("127.0.0.1", port, "guest", "guest");
            guest.connect();
            guest.setPassiveMode(true);
            assertThrows(NetException.class, () -> guest.put("images/x.txt", "x".getBytes()));
            guest.disconnect();
        } finally {
            server.stop();
        }
    }
}
