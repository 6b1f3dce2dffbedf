package org.renveno.bssc;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.renveno.ctrl.State;
import org.renveno.data.SerializationXML;
import org.renveno.net.ExporterClient;
import org.renveno.net.TransportProtocol;

import standin.BarcodeReaderStandIn;

/**
 * The multi-plate program (model V3D1, stubs/standin/config-v3d1.xml) out of simulation: its
 * cleaning station moves on the TwinCAT stand-in, and its barcode reader stand-in answers the
 * program's barcode trigger with the codes it was given.
 */
public class StandInMultiPlateTest {

    @TempDir
    static Path dir;
    static scControl ctr;
    static ExporterClient client;

    @BeforeAll
    static void start() throws Exception {
        StandInProgramTest.startOnStandIns(dir.toString(), (scConfig) SerializationXML.readFromFile("../../stubs/standin/config-v3d1.xml"));
        ctr = StandInProgramTest.ctr;
        // reset.py runs at start and parks the cleaning station
        for (int i = 0; i < 600 && ctr.getState() != State.READY && ctr.getState() != State.LOADING; i++) Thread.sleep(100);
        assertEquals("Reset", ctr.getTaskOutputStr(ctr.getLastTaskID()).trim());
        for (String motor : new String[]{"Table X", "Table Y", "Table Z"}) {
            ctr.setConfigEntry(motor, "Default Speed", 50.0);
            ctr.setMotorSpeed(motor, 50.0);
        }
        ctr.setConfigEntry("Plates Table", "Plate Load Y", 150.0);
        // the table stands at its default position, which is no longer the load position
        for (int i = 0; i < 50 && ctr.getState() != State.READY; i++) Thread.sleep(100);
        ctr.setConfigEntry("Plate1", "Code", "SUP-96");
        ctr.setConfigEntry("Plate1", "Scan Plate Codebar", true);
        client = new ExporterClient("127.0.0.1", ctr.getConfig().ds.exporter_port, TransportProtocol.STREAM, 1, 60000);
    }

    @AfterAll
    static void stop() {
        if (client != null) client.dispose();
        StandInProgramTest.stop();
    }

    static String run(String method, Object... args) throws Exception {
        String task = client.execute(method, args);
        int id = task == null ? ctr.getLastTaskID() : Integer.parseInt(task);
        for (int i = 0; i < 1200 && ctr.isTaskRunning(id); i++) Thread.sleep(100);
        String output = ctr.getTaskOutputStr(id);
        return output != null ? output.trim() : "Failed: " + ctr.getTaskInfo(id)[5];
    }

    @Test
    public void initialisesCleansAndReadsThePlateCodes() throws Exception {
        assertEquals("Hardware initialized", run("init"));
        // the park sensor is read from its last poll: it sees the table back at its default position
        for (int i = 0; i < 50 && !ctr.isPlateDetectorParked(); i++) Thread.sleep(100);
        String cleaned = run("clean", 0.1, 0.1, 0.1);
        assertTrue(cleaned.startsWith("Cleaned"), cleaned);
        BarcodeReaderStandIn barcode = (BarcodeReaderStandIn) StandInProgramTest.devices.devices.get("barcode");
        // the plate views as the program configures them; slot III has no plate yet
        javax.swing.JPanel parent = new javax.swing.JPanel();
        scPnPlateView[] views = {new scPnPlateView(), new scPnPlateView(), new scPnPlateView()};
        for (int i = 0; i < 3; i++) { views[i].setPlateIndex(i); views[i].setSize(300, 200); parent.add(views[i]); }
        scPnPlateView.configureThreePlateViews(ctr, views[0], views[1], views[2], null);
        int[] empty = pixels(views[2]);
        for (String code : new String[]{"SUP-96", "SUP-96", "SUP-96", "PLATE-C", "PLATE-B", "PLATE-A"}) barcode.give(code);
        assertEquals("Scan of supports succedded", run("scanSupports"));
        run("scanAndPark");
        assertArrayEquals(new String[]{"PLATE-A", "PLATE-B", "PLATE-C"}, new String[]{ctr.getPlateID(0), ctr.getPlateID(1), ctr.getPlateID(2)});
        scPnPlateView.configureThreePlateViews(ctr, views[0], views[1], views[2], null);
        assertFalse(java.util.Arrays.equals(empty, pixels(views[2])));
        // slot III's support code matches no plate definition: its view drops the former plate
        for (String code : new String[]{"SUP-XYZ", "SUP-96", "SUP-96"}) barcode.give(code);
        assertEquals("Scan of supports succedded", run("scanSupports"));
        scPnPlateView.configureThreePlateViews(ctr, views[0], views[1], views[2], null);
        assertArrayEquals(empty, pixels(views[2]));
    }

    static int[] pixels(java.awt.Component view) {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(view.getWidth(), view.getHeight(), java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        view.paint(g);
        g.dispose();
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }
}
