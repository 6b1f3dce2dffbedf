/*
 * Starts the whole program once, in simulation, for all tests. Before start it writes
 * config/config.xml with free ports for the UDP, Exporter and database servers, mail to a local
 * SMTP listener, a backup folder, and a plug-in source in plugins. The tests then drive it through
 * an ExporterClient and other clients. The tests must run in their @Order: each depends on state
 * left by earlier ones, such as a sample loaded by fill before flow, or a database filled with
 * earlier tasks, logs and alarms. @AfterAll disposes the program and checks that the plug-in was
 * stopped.
 */
package org.renveno.bssc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.ServerSocket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.renveno.BaseException;
import org.renveno.ctrl.State;
import org.renveno.data.IOTools;
import org.renveno.data.SerializationXML;
import org.renveno.net.Event;
import org.renveno.net.ExporterClient;
import org.renveno.net.TransportProtocol;
import org.renveno.protocol.ServerManager;

/**
 * The program in simulation, commanded through its server (scServer over the Exporter protocol)
 * as a remote client does: its task scripts run and its flags follow.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class ProgramTest {

    static scControl ctr;
    static ExporterClient client;
    static int udpPort;
    static int dbPort;
    /**
     * The SMTP thread completes this with the whole session text, or completes it exceptionally if
     * the socket fails. Test 11 waits on it.
     */
    static final java.util.concurrent.CompletableFuture<String> mail = new java.util.concurrent.CompletableFuture<String>();

    /** An SMTP server on this machine that takes one mail and keeps its text. */
    static int smtpListener() throws Exception {
        // Port 0 lets the system choose a free port. The backlog is 1 and the socket listens only
        // on loopback, since one connection is expected.
        ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            try (java.net.Socket s = server.accept()) {
                java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream()));
                java.io.PrintWriter out = new java.io.PrintWriter(s.getOutputStream(), true);
                StringBuilder text = new StringBuilder();
                // Sends the SMTP greeting. The loop below answers 354 to DATA and 221 to QUIT. It
                // answers 250 to each command before DATA and to the lone "." that ends the
                // message. Body lines get no reply, because text already holds "DATA" by then.
                out.print("220 lab\r\n"); out.flush();
                for (String line; (line = in.readLine()) != null; ) {
                    text.append(line).append('\n');
                    if (line.startsWith("DATA")) out.print("354 go on\r\n");
                    else if (line.startsWith("QUIT")) { out.print("221 bye\r\n"); out.flush(); break; }
                    else if (line.equals(".") || !text.toString().contains("DATA")) out.print("250 ok\r\n");
                    out.flush();
                }
                // The kept text includes the RCPT TO line and the body, which test 11 searches.
                mail.complete(text.toString());
                server.close();
            } catch (Exception ex) {
                mail.completeExceptionally(ex);
            }
        });
        // As a daemon, the thread does not keep the JVM alive if no mail ever arrives.
        thread.setDaemon(true);
        thread.start();
        return server.getLocalPort();
    }
    /**
     * The Exporter client's event callback fills this queue. add throws IllegalStateException once
     * it holds 1000 events.
     */
    static final ArrayBlockingQueue<Event> events = new ArrayBlockingQueue<Event>(1000);

    static int freePort() throws Exception {
        // The port is free only when it is probed; the socket is closed again before the program
        // binds it.
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    @BeforeAll
    static void start() throws Exception {
        // The program starts with no script folder left over from an earlier run.
        IOTools.deleteDirectory("script");
        new File("config").mkdirs();
        new File("plugins").mkdirs();
        // The plug-in records its start, stop and each state change in system properties, which
        // test 9 and stop() read back.
        java.nio.file.Files.writeString(new File("plugins/ProbePlugin.java").toPath(),
                "public class ProbePlugin extends org.renveno.ctrl.ControllerPlugin {\n"
                + "    protected void onStart() { System.setProperty(\"probe\", \"started\"); }\n"
                + "    protected void onStop() { System.setProperty(\"probe\", \"stopped\"); }\n"
                + "    public void onStateChanged(org.renveno.ctrl.State state, org.renveno.ctrl.State former, String status) {\n"
                + "        System.setProperty(\"probe.state\", String.valueOf(state));\n"
                + "    }\n"
                + "}\n");
        scConfig cfg = new scConfig();
        // udpPort is kept for the sequencer client in test 6, and dbPort for the JDBC URL in test
        // 10.
        cfg.udpport = udpPort = freePort();
        cfg.ds.type = ServerManager.ServerType.Exporter;
        cfg.ds.exporter_port = freePort();
        cfg.spetrometer_address = "127.0.0.1";
        cfg.db.embedded_db = true;
        cfg.db.address = "127.0.0.1";
        cfg.db.port = dbPort = freePort();
        cfg.db.usr = cfg.db.pwd = "lab";
        cfg.db.log_to_db = cfg.db.alarms_to_db = true;
        cfg.email.error_reporting = true;
        cfg.email.dest = "operator@lab.example";
        // Starts the SMTP listener here and puts its port in the "host:port" string.
        cfg.email.host = "127.0.0.1:" + smtpListener();
        IOTools.deleteDirectory("backup");
        new File("backup/source").mkdirs();
        java.nio.file.Files.writeString(new File("backup/source/plate.txt").toPath(), "A1 lysozyme");
        cfg.backup.enabled = true;
        cfg.backup.source = "backup/source";
        cfg.backup.destination = "backup/copy";
        // With a zero delay and a period of 1, a copy is made soon after start; test 11 waits for
        // backup/copy/plate.txt.
        cfg.backup.delay = 0;
        cfg.backup.period = 1;
        // The configuration is written before the program instance is created below.
        SerializationXML.writeToFile(cfg, "config/config.xml");
        // An empty stdin, as in StandInProgramTest, so the program's timer ticks each second.
        System.setIn(new java.io.ByteArrayInputStream(new byte[0]));
        ctr = scControl.createInstance(null, new String[0]);
        ctr.initialize();
        // Tasks are sent only once the program reports READY.
        waitReady();
        ctr.getPrefs().enable_spectrometer = true;
        // The simulated table moves at its configured speed: a faster one keeps the test short.
        for (String motor : new String[]{"Table X", "Table Y", "Table Z"}) {
            ctr.setConfigEntry(motor, "Default Speed", 50.0);
            ctr.setMotorSpeed(motor, 50.0);
        }
        // Each socket event from the server is put on the events queue.
        client = new ExporterClient("127.0.0.1", cfg.ds.exporter_port, TransportProtocol.STREAM, 1, 60000) {
            @Override
            public void onSocketEvent(Event event) { events.add(event); }
        };
    }

    @AfterAll
    static void stop() {
        // client is null when start() failed before creating it.
        if (client != null) client.dispose();
        scControl.disposeInstance();
        // Disposing the program must have called the plug-in's onStop, which sets "stopped".
        assertEquals("stopped", System.getProperty("probe"));
    }

    static void waitReady() throws Exception {
        // Waits up to 600 × 100 ms, about 60 s. The status is shown if READY is never reached.
        for (int i = 0; i < 600 && ctr.getState() != State.READY; i++) Thread.sleep(100);
        assertEquals(State.READY, ctr.getState(), ctr.getStatus());
    }

    /** Waits for the task and returns its output. */
    static String waitTask(String id) throws Exception {
        // The id is the string that execute returns, parsed as the task number. The wait lasts up
        // to 1200 × 100 ms, about 2 minutes. waitReady then makes sure the next task will be
        // accepted.
        for (int i = 0; i < 1200 && ctr.isTaskRunning(Integer.parseInt(id)); i++) Thread.sleep(100);
        waitReady();
        return client.execute("checkTaskResult", new Object[]{id});
    }

    @Test
    @Order(1)
    public void initRunsAtStartAndTheStateIsRemote() throws Exception {
        // At this point the last task is the one run at start-up, and its script is init.py.
        String[] info = ctr.getTaskInfo(ctr.getLastTaskID());
        assertTrue(info[0].endsWith("init.py"), info[0]);
        assertEquals("Hardware initialized", ctr.getTaskOutputStr(ctr.getLastTaskID()).trim());
        assertEquals("Ready", client.readProperty("State"));
        // The method list uses the same format as ReflectionTools.getMethodSignature with short
        // class names.
        assertTrue(String.join("\n", client.getMethodList()).contains("int fill(int,int,int,double,double,boolean)"));
    }

    @Test
    @Order(2)
    public void fillFlowRecuperateCleanFollowTheFlags() throws Exception {
        // Events left from start-up are dropped, so the poll below sees one that follows fill.
        events.clear();
        // The simulated spectrum is flat: no absorbance can be read from it.
        assertTrue(waitTask(client.execute("fill", new Object[]{1, 1, 1, 20.0, 0.0, true})).startsWith("Filled 20.0 ul from well 1-1-1, absorbance nan"));
        assertTrue(ctr.isSampleLoaded());
        // Waits at most 5 s for an event after fill.
        Event event = events.poll(5, TimeUnit.SECONDS);
        assertNotNull(event);
        // The order matters: flow needs the sample that fill loaded, recuperate unloads it, and
        // clean sets the cleaned flag.
        assertTrue(waitTask(client.execute("flow", new Object[]{20.0, 1.0})).startsWith("Flowed"));
        assertTrue(waitTask(client.execute("recuperate", new Object[]{1, 1, 2, 0.1, 0.1, 0.1, 0.0})).startsWith("Recuperated"));
        assertFalse(ctr.isSampleLoaded());
        assertTrue(waitTask(client.execute("clean", new Object[]{0.1, 0.1, 0.1})).startsWith("Cleaned"));
        assertTrue(ctr.isCleaned());
    }

    @Test
    @Order(3)
    public void aTaskRefusedInTheWrongStateSaysWhy() throws Exception {
        // Test 2 recuperated the sample, so the path is empty and flow is refused with its reason.
        // The state stays READY.
        BaseException ex = assertThrows(BaseException.class, () -> client.execute("flow", new Object[]{20.0, 1.0}));
        assertTrue(ex.getMessage().contains("Sample path is empty"), ex.getMessage());
        assertEquals(State.READY, ctr.getState());
    }

    @Test
    @Order(4)
    public void pipettingAndSyringeTasks() throws Exception {
        assertTrue(waitTask(client.execute("transfer", new Object[]{1, 1, 1, 1, 2, 2, 10.0})).startsWith("Transferred 10.0 ul"));
        assertTrue(waitTask(client.execute("mix", new Object[]{1, 2, 2, 10.0, 2})).startsWith("Mixed 10.0 ul 2 times"));
        assertTrue(waitTask(client.execute("push", new Object[]{15.0, 0.0})).startsWith("Pushed"));
        assertTrue(waitTask(client.execute("pull", new Object[]{15.0, 0.0})).startsWith("Pulled"));
        assertTrue(waitTask(client.execute("calibrate")).startsWith("Sample path calibrated"));
        // calibrate is expected to leave the sample path cleaned.
        assertTrue(ctr.isCleaned());
    }

    @Test
    @Order(5)
    public void lostVolumeCompensationComesFromFillScript() throws Exception {
        // Medium viscosity adds 5%, so 100 ul becomes 105; low viscosity adds nothing.
        assertEquals(105.0, ctr.getEffectiveLoadedVolume(100.0, scPrefs.ViscosityLevel.medium), 1e-9);
        assertEquals(100.0, ctr.getEffectiveLoadedVolume(100.0, scPrefs.ViscosityLevel.low), 1e-9);
    }

    @Test
    @Order(6)
    public void sequencerPortTakesAndReleasesRemoteControl() throws Exception {
        org.renveno.ctrl.SequencerRemoteClient udp = new org.renveno.ctrl.SequencerRemoteClient("127.0.0.1", udpPort, 1, 5000);
        try {
            // Commands are refused until this client has requested control.
            BaseException denied = assertThrows(BaseException.class, () -> udp.execute("getStatus"));
            assertTrue(denied.getMessage().contains(org.renveno.MessageManager.getRemoteCommandDeniedExceptionMsg()), denied.getMessage());
            udp.request();
            assertEquals(State.REMOTE, ctr.getState());
            assertEquals(ctr.getStatus(), udp.execute("getStatus"));
            udp.appendServerLog("Beamline took control", java.util.logging.Level.INFO);
            org.renveno.ctrl.SequencerRemoteClient other = new org.renveno.ctrl.SequencerRemoteClient("127.0.0.1", udpPort, 1, 5000);
            try {
                // A second client's request keeps the state REMOTE but takes control, so the first
                // client is refused afterwards.
                other.request();
                assertEquals(State.REMOTE, ctr.getState());
                assertThrows(BaseException.class, () -> udp.execute("getStatus"));
            } finally {
                other.dispose();
            }
            // Releasing control returns the program to READY.
            udp.release();
            assertEquals(State.READY, ctr.getState());
        } finally {
            udp.dispose();
        }
    }

    @Test
    @Order(7)
    public void aSecondConsoleInstanceFindsTheFirstAndStops() throws Exception {
        // Runs a second, console-only copy of the program in a child JVM with the same class path.
        // Its stdin is closed at once.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), scApp.class.getName(), "-nogui")
                .redirectErrorStream(true).start();
        p.getOutputStream().close();
        // All output is read before waitFor, so the child cannot block on a full pipe. It must
        // print the "another controller running" message and exit with a non-zero code.
        String out = new String(p.getInputStream().readAllBytes());
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertTrue(out.contains(org.renveno.MessageManager.getAnotherControllerRunningMsg()), out);
        assertNotEquals(0, p.exitValue());
    }

    @Test
    @Order(8)
    public void scServerOverEpicsAndWebService() throws Exception {
        ServerManager.ServerConfig ds = new ServerManager.ServerConfig();
        ds.type = ServerManager.ServerType.Epics;
        ServerManager epics = new ServerManager();
        // Separate Epics and web service servers are built around new scServer objects; each must
        // report the same status as the program.
        epics.createServer("BSSC", ds, new scServer());
        epics.startServer();
        org.renveno.protocol.EpicsClient client = new org.renveno.protocol.EpicsClient("BSSC");
        try {
            assertEquals(ctr.getStatus(), client.read("Status"));
        } finally {
            client.dispose();
            epics.dispose();
        }
        ds.type = ServerManager.ServerType.WebService;
        // The web service gets its own free port in its URL.
        ds.webservice_url = "http://127.0.0.1:" + freePort() + "/BSSC";
        ServerManager ws = new ServerManager();
        ws.createServer("BSSC", ds, new scServer());
        ws.startServer();
        try {
            // A SOAP 1.1 call to getStatus. The reply's <return> element must hold the current
            // status.
            String body = "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>"
                    + "<ns:getStatus xmlns:ns=\"http://bssc.renveno.org/\"/></S:Body></S:Envelope>";
            java.net.http.HttpResponse<String> rsp = java.net.http.HttpClient.newHttpClient().send(
                    java.net.http.HttpRequest.newBuilder(java.net.URI.create(ds.webservice_url))
                    .header("Content-Type", "text/xml; charset=utf-8").header("SOAPAction", "\"\"")
                    .POST(java.net.http.HttpRequest.BodyPublishers.ofString(body)).build(),
                    java.net.http.HttpResponse.BodyHandlers.ofString());
            assertTrue(rsp.body().contains("<return>" + ctr.getStatus() + "</return>"), rsp.body());
        } finally {
            ws.dispose();
        }
    }

    @Test
    @Order(9)
    public void pluginInThePluginsFolderIsCompiledStartedAndToldOfStates() throws Exception {
        // At start the program compiled the plug-in from plugins/ProbePlugin.java, started it, and
        // passed it the READY state.
        assertEquals("ProbePlugin", ctr.getPlugins()[0].getName());
        assertEquals("started", System.getProperty("probe"));
        assertEquals(State.READY.toString(), System.getProperty("probe.state"));
    }

    @Test
    @Order(10)
    public void tasksLogsAndAlarmsGoToTheDatabaseAndStatsReadThem() throws Exception {
        org.renveno.ctrl.ControllerStats stats = new org.renveno.ctrl.ControllerStats();
        // Opens a Derby network connection to the embedded database, on the port and with the
        // account set in start().
        stats.initialize("jdbc:derby://127.0.0.1:" + dbPort + "/ctrldb;user=lab;password=lab");
        try {
            assertTrue(java.util.Arrays.asList(stats.getTaskNames()).toString().contains("fill"));
            assertTrue(stats.hasLogs());
            assertTrue(stats.hasAlarms());
            java.util.Calendar from = java.util.Calendar.getInstance();
            from.add(java.util.Calendar.HOUR, -1);
            java.util.Calendar to = java.util.Calendar.getInstance();
            to.add(java.util.Calendar.HOUR, 1);
            // The time window runs from one hour before now to one hour after, so it holds every
            // task of this run.
            java.sql.ResultSet tasks = stats.getTasks(true, false, false, "ALL", from, to, true);
            int total = 0;
            while (tasks.next()) total += tasks.getInt("TOTAL");
            // Tests 1, 2 and 4 ran ten successful tasks, so at least 8 must be counted.
            assertTrue(total >= 8, "successful tasks: " + total);
            assertTrue(stats.getAlarms(from, to, false).next());
        } finally {
            stats.dispose();
        }
    }

    @Test
    @Order(11)
    public void aSevereLogIsMailedAndTheBackupCopiesTheFolder() throws Exception {
        // With error reporting on, a SEVERE log should be mailed to the configured address. The
        // listener's text is awaited for up to 30 s.
        ctr.log(ctr, "Syringe stalled", java.util.logging.Level.SEVERE);
        String text = mail.get(30, TimeUnit.SECONDS);
        assertTrue(text.contains("RCPT TO:<operator@lab.example>"), text);
        assertTrue(text.contains("Syringe stalled"), text);
        File copy = new File("backup/copy/plate.txt");
        // The copy is awaited for up to 100 × 100 ms, about 10 s.
        for (int i = 0; i < 100 && !copy.exists(); i++) Thread.sleep(100);
        assertEquals("A1 lysozyme", java.nio.file.Files.readString(copy.toPath()));
    }

    static void waitAlarm(int id, boolean active) throws Exception {
        // Polls for up to about 10 s until the alarm reaches the wanted state.
        for (int i = 0; i < 100 && ctr.hasAlarmActive(id) != active; i++) Thread.sleep(100);
        assertEquals(active, ctr.hasAlarmActive(id), "alarm " + id);
    }

    @Test
    @Order(12)
    public void cleanVacuumSwitchAlarmsFollowTheCleanVenturi() throws Exception {
        // The switch keeps reporting no vacuum while the clean venturi is on.
        ctr.getCleanVacuumError().setSimulatedValue(false);
        ctr.getVenturi().write(true);
        // With the venturi on and the switch reporting no vacuum, the clean vacuum alarm must
        // rise.
        waitAlarm(ctr.ALARM_CLEAN_VACUUM, true);
        ctr.getCleanVacuumError().setSimulatedValue(true);
        // Once the switch reports vacuum again, that alarm must clear.
        waitAlarm(ctr.ALARM_CLEAN_VACUUM, false);
        // The switch keeps reporting vacuum after the venturi is off.
        ctr.getVenturi().write(false);
        // With the venturi off and the switch still reporting vacuum, the switch alarm must rise.
        waitAlarm(ctr.ALARM_CLEAN_VACUUM_SWITCH, true);
    }
}
