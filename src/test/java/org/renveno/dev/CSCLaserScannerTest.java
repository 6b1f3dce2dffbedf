package org.renveno.dev;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.renveno.dev.misc.CSCLaserScanner;
import org.renveno.math.PointDouble;

/**
 * The laser scanner's Windows library cannot load here; simulated, it still builds its JNA
 * structures for a polygon and marks it.
 */
public class CSCLaserScannerTest {

    @Test
    public void simulatedScannerPreparesAndMarksAPolygon() throws Exception {
        CSCLaserScanner scanner = new CSCLaserScanner("Scanner");
        scanner.setSimulated(true);
        scanner.setConfigPersisted(false);
        scanner.initialize();
        // a finite number of markings runs in a Java thread (cyclic marking needs a Windows thread)
        scanner.setConfigEntry("Marking Times", 2);
        try {
            scanner.preparePolygone(new PointDouble[]{new PointDouble(-2, -2), new PointDouble(2, -2), new PointDouble(2, 2), new PointDouble(-2, -2)});
            scanner.startMarking();
            for (int i = 0; i < 50 && scanner.isMarking(); i++) Thread.sleep(100);
            assertFalse(scanner.isMarking());
        } finally {
            scanner.dispose();
        }
    }
}
