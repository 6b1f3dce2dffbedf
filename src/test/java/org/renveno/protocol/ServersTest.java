/*
 * Exports Pump, or its Diffractometer subclass, through each ServerManager server type: EPICS,
 * Tango, RMI, web service and TINE. Each is then called through its matching client. Each test
 * builds a ServerConfig with the type and any port or URL it needs, and start creates and starts
 * the server. The Tango and TINE servers export from their own thread, so those tests poll until a
 * first read works. The frame helper reads a snapshot through an image source of the same type,
 * and MD2Tango and MD2Tine reach the motor accessors.
 */
package org.renveno.protocol;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import javax.jws.WebService;

import org.junit.jupiter.api.Test;
import org.renveno.dev.md.MD;
import org.renveno.dev.md.MD2Tango;
import org.renveno.dev.md.MD2Tine;

/**
 * Each server type of ServerManager over one exported object, called through its own client.
 */
public class ServersTest {

    /** The object a controller exports: a property and methods with and without a parameter. */
    @WebService
    public static class Pump {
        /**
         * Speed starts at 1.5, the value each test expects before it writes.
         */
        double speed = 1.5;
        public double getSpeed() { return speed; }
        public void setSpeed(double value) { speed = value; }
        public String ping() { return "pong"; }
        public double twice(double value) { return 2 * value; }
        public String join(String a, String b) { return a + "-" + b; }
    }

    /** A diffractometer's server side, under the names MD2Tango and MD2Tine use. */
    public static class Diffractometer extends Pump {
        double omega = 10;
        public double getOmegaPosition() { return omega; }
        public void setOmegaPosition(double value) { omega = value; }
        public double getOmega() { return omega; }
        public void setOmega(double value) { omega = value; }
        public void setSyncMoveMotors(String value) {
            // Takes comma-separated motor=value moves and applies only the omega one: for
            // "phi=3,omega=45" omega becomes 45. substring(6) skips the six characters of
            // "omega=".
            for (String move : value.split(",")) if (move.startsWith("omega=")) omega = Double.parseDouble(move.substring(6));
        }
        /**
         * Both limits come as one text, lower and upper split by a comma; the TINE test gets them
         * back from MD2Tine as {-180, 180}.
         */
        public String GetMotorLimits(String motor) { return "-180,180"; }
        /**
         * The Tango test reads ON from its State command, not this READY value.
         */
        public org.renveno.ctrl.State getState() { return org.renveno.ctrl.State.READY; }
        /** A task's info as a controller gives it: a field with nothing to tell is null. */
        public String[] getLastTaskInfo() { return new String[]{"init.py", null}; }
        /**
         * Ignores task_id and answers with the last task's info.
         */
        public String[] getTaskInfo(int task_id) { return getLastTaskInfo(); }
        /** The diffractometer camera's picture, as a PNG file's bytes. */
        public byte[] getSnapshot() throws java.io.IOException {
            java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
            // A black 16 × 8 image; the Tango and TINE tests check the width 16 of the decoded
            // frame.
            javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(16, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
            return png.toByteArray();
        }
    }

    /** The first frame an image source of that type reads from a server. */
    static java.awt.image.BufferedImage frame(String type, String name, String pars) throws Exception {
        // The listener runs on the source's thread. The queue passes frames to the caller, and
        // offer drops frames once ten are waiting instead of blocking that thread.
        java.util.concurrent.ArrayBlockingQueue<java.awt.image.BufferedImage> frames = new java.util.concurrent.ArrayBlockingQueue<>(10);
        org.renveno.imaging.ImageSource camera = org.renveno.imaging.ImageSource.newImageSource(type);
        camera.setWorkingFolder(System.getProperty("java.io.tmpdir"));
        camera.setImageType("png");
        camera.setSourceName(name);
        camera.setSourcePars(pars);
        camera.setListener(new org.renveno.imaging.ImageListener() {
            // Null images are skipped, so only real frames are queued.
            public void onNewImage(Object origin, java.awt.image.BufferedImage image) { if (image != null) frames.offer(image); }
            // Exceptions are ignored; a source that never delivers makes poll return null after
            // ten seconds.
            public void onException(Object origin, Exception ex) { }
        });
        camera.initialize();
        camera.setInterval(100);
        try {
            // Gives null after ten seconds without a frame, and the caller's getWidth then throws
            // a NullPointerException.
            return frames.poll(10, java.util.concurrent.TimeUnit.SECONDS);
        } finally {
            // Runs even after a timeout, so the source stops before the next test.
            camera.dispose();
        }
    }

    /**
     * Only these three of Pump's methods are reachable through an RMI proxy cast to this type.
     */
    public interface PumpInterface {
        String ping();
        String join(String a, String b);
        double twice(double value);
    }

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    /**
     * Creates one server named Pump for impl and starts it; the caller disposes the returned
     * manager.
     */
    static ServerManager start(ServerManager.ServerConfig cfg, Object impl) throws Exception {
        ServerManager manager = new ServerManager();
        manager.createServer("Pump", cfg, impl);
        manager.startServer();
        return manager;
    }

    @Test
    public void epicsServesPropertiesAndMethodsAsVariables() throws Exception {
        ServerManager.ServerConfig cfg = new ServerManager.ServerConfig();
        cfg.type = ServerManager.ServerType.Epics;
        Pump pump = new Pump();
        ServerManager manager = start(cfg, pump);
        EpicsClient client = new EpicsClient("Pump");
        try {
            assertEquals(1.5, ((Number) client.read("Speed")).doubleValue(), 1e-9);
            client.write("Speed", 3.0);
            // The write reaches the pump with a delay, so the test waits up to 50 × 100 ms for it.
            for (int i = 0; i < 50 && pump.getSpeed() != 3.0; i++) Thread.sleep(100);
            assertEquals(3.0, pump.getSpeed(), 1e-9);
            assertEquals("pong", client.execute("ping"));
            // The result comes back as text and is parsed here: twice(4.0) gives 8.0.
            assertEquals(8.0, Double.parseDouble(client.execute("twice", new Object[]{4.0})), 1e-9);
        } finally {
            client.dispose();
            manager.dispose();
        }
    }

    @Test
    public void tangoDeviceWithoutDatabase() throws Exception {
        ServerManager.ServerConfig cfg = new ServerManager.ServerConfig();
        cfg.type = ServerManager.ServerType.Tango;
        // The server listens on this port. The device name below carries the same port and
        // dbase=no, so it is reached without a Tango database.
        cfg.tango_local_port = freePort();
        Diffractometer pump = new Diffractometer();
        start(cfg, pump);
        String device = "tango://127.0.0.1:" + cfg.tango_local_port + "/embl/pump/1#dbase=no";
        // The device is exported once the server's own thread has run its initialisation.
        for (int i = 0; i < 100; i++) {
            try { TangoClient.readAttribute(device, "Speed"); break; } catch (Exception ex) { Thread.sleep(200); }
        }
        assertEquals(1.5, (Double) TangoClient.readAttribute(device, "Speed"), 1e-9);
        TangoClient.writeAttribute(device, "Speed", 2.5);
        assertEquals(2.5, pump.getSpeed(), 1e-9);
        assertEquals("pong", TangoClient.execCommand(device, "ping"));
        assertEquals(8.0, (Double) TangoClient.execCommand(device, "twice", 4.0), 1e-9);
        // Both string arguments go in one array; join gives a-b.
        assertEquals("a-b", TangoClient.execCommand(device, "join", new String[]{"a", "b"}));
        assertEquals(org.renveno.ctrl.State.ON, TangoClient.execCommand(device, "State"));
        // The null second field of getLastTaskInfo reads back as an empty string.
        assertArrayEquals(new String[]{"init.py", ""}, (String[]) TangoClient.readAttribute(device, "LastTaskInfo"));
        assertArrayEquals(new String[]{"init.py", ""}, (String[]) TangoClient.execCommand(device, "getTaskInfo", 1));
        // The Tango image source reads the 16-pixel-wide picture through getSnapshot.
        assertEquals(16, frame("Tango", device, "getSnapshot").getWidth());
        MD2Tango md = new MD2Tango(device);
        // Sets omega and reads it back through the diffractometer's omega accessors, which share
        // one field.
        md.setPosition(MD.MotorID.omega, 90.0);
        assertEquals(90.0, md.getPosition(MD.MotorID.omega), 1e-9);
    }

    @Test
    public void rmiProxyCallsTheServer() throws Exception {
        ServerManager.ServerConfig cfg = new ServerManager.ServerConfig();
        cfg.type = ServerManager.ServerType.RMI;
        ServerManager manager = start(cfg, new Pump());
        try {
            // The proxy is built from the host, the server name, the implementing class and the
            // interface to expose.
            PumpInterface proxy = (PumpInterface) RmiClient.createProxy("127.0.0.1", "Pump", Pump.class, PumpInterface.class);
            assertEquals("pong", proxy.ping());
            assertEquals("a-b", proxy.join("a", "b"));
            assertEquals(8.0, proxy.twice(4.0), 1e-9);
        } finally {
            manager.dispose();
        }
    }

    @Test
    public void webServiceAnswersSoapCalls() throws Exception {
        ServerManager.ServerConfig cfg = new ServerManager.ServerConfig();
        cfg.type = ServerManager.ServerType.WebService;
        // The endpoint answers at the path /Pump on a port taken from freePort.
        cfg.webservice_url = "http://127.0.0.1:" + freePort() + "/Pump";
        ServerManager manager = start(cfg, new Pump());
        try {
            String body = "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>"
                    + "<ns:twice xmlns:ns=\"http://protocol.renveno.org/\"><arg0>4.0</arg0></ns:twice></S:Body></S:Envelope>";
            HttpResponse<String> rsp = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(cfg.webservice_url))
                    .header("Content-Type", "text/xml; charset=utf-8").header("SOAPAction", "\"\"")
                    .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
            // The response body is passed as the failure message, so the text of a SOAP fault
            // shows up in the report.
            assertEquals(200, rsp.statusCode(), rsp.body());
            // JAX-WS wraps the returned value in a return element.
            assertTrue(rsp.body().contains("<return>8.0</return>"), rsp.body());
        } finally {
            manager.dispose();
        }
    }

    @Test
    public void tineServerReachedThroughItsClient() throws Exception {
        ServerManager.ServerConfig cfg = new ServerManager.ServerConfig();
        cfg.type = ServerManager.ServerType.Tine;
        Diffractometer pump = new Diffractometer();
        ServerManager manager = start(cfg, pump);
        try {
            TineClient client = new TineClient("/TEST/Pump/Pump_0");
            // The server registers itself from its own thread.
            for (int i = 0; i < 50; i++) {
                // Reads Speed until the server answers, at most 50 × 100 ms; if that never
                // happens, the read after the loop fails.
                try { new TineClient.TineDouble(client, "Speed").read(); break; } catch (Exception ex) { Thread.sleep(100); }
            }
            assertEquals(1.5, new TineClient.TineDouble(client, "Speed").read(), 1e-9);
            new TineClient.TineDouble(client, "Speed").write(4.5);
            // Omega also becomes 4.5, which MD2Tine reads back below.
            new TineClient.TineDouble(client, "Omega").write(4.5);
            assertEquals(4.5, pump.getSpeed(), 1e-9);
            assertEquals("pong", new TineClient.TineCommand(client, "ping", "").execute());
            assertEquals(16, frame("Tine", "/TEST/Pump/Pump_0", "Snapshot").getWidth());
            MD2Tine md = new MD2Tine("/TEST/Pump/Pump_0");
            assertEquals(4.5, md.getPosition(MD.MotorID.omega), 1e-9);
            // The text -180,180 from GetMotorLimits comes back as two doubles.
            assertArrayEquals(new double[]{-180, 180}, md.getLimits(MD.MotorID.omega), 1e-9);
        } finally {
            manager.dispose();
        }
    }
}
