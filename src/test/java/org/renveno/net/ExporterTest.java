/*
 * Exports a Pump object through an Exporter and reaches it with ExporterClient over TCP and over
 * UDP. The tests cover method calls, property reads and writes, a thrown exception and the
 * property list. Over TCP they also check an event pushed from the exporter to the client. Results
 * come back as strings, so add(2, 3) reads as "5".
 */
package org.renveno.net;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.renveno.BaseException;

public class ExporterTest {

    /**
     * The exported object: add and fail are called as methods, while getSpeed and setSpeed make up
     * the property Speed.
     */
    public static class Pump {
        int speed = 3;
        public int add(int a, int b) { return a + b; }
        public void fail() throws BaseException { throw new BaseException("pump failed"); }
        public int getSpeed() { return speed; }
        public void setSpeed(int value) { speed = value; }
    }

    static int freePort() throws Exception {
        // Binding port 0 makes the system pick a free port, which is released again when the
        // socket closes.
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    @Test
    public void tcpExecutesReadsWritesAndDeliversEvents() throws Exception {
        Pump pump = new Pump();
        Exporter exporter = new Exporter(pump, true);
        int port = freePort();
        exporter.setExportPort(port, TransportProtocol.STREAM);
        // The client's event callback runs on another thread; the queue hands the event to the
        // test thread, which waits on poll.
        final ArrayBlockingQueue<Event> events = new ArrayBlockingQueue<Event>(5);
        ExporterClient client = new ExporterClient("tcp://127.0.0.1:" + port) {
            @Override
            public void onSocketEvent(Event event) { events.add(event); }
        };
        try {
            assertEquals("5", client.execute("add", new Object[]{2, 3}));
            assertEquals("3", client.readProperty("Speed"));
            client.writeProperty("Speed", 7);
            assertEquals(7, pump.speed);
            // The exception thrown on the exporter's side reaches the client as a BaseException
            // that keeps the original message.
            BaseException ex = assertThrows(BaseException.class, () -> client.execute("fail"));
            assertTrue(ex.getMessage().contains("pump failed"));
            // Each entry pairs a property name with its access. Speed has both a getter and a
            // setter, so it is listed as READ_WRITE.
            assertTrue(String.join(" ", client.getPropertyList()).contains("Speed READ_WRITE"));

            exporter.sendEvent(new Event("Speed", 7));
            // Waits up to five seconds; null means the event never arrived.
            Event event = events.poll(5, TimeUnit.SECONDS);
            assertNotNull(event);
            assertEquals("Speed", event.getName());
            assertEquals(7, event.getValue());
        } finally {
            client.dispose();
            exporter.dispose();
        }
    }

    @Test
    public void udpExecutes() throws Exception {
        Exporter exporter = new Exporter(new Pump(), true);
        int port = freePort();
        // The DATAGRAM export port is reached through the udp scheme of the client's address.
        exporter.setExportPort(port, TransportProtocol.DATAGRAM);
        ExporterClient client = new ExporterClient("udp://127.0.0.1:" + port);
        try {
            assertEquals("9", client.execute("add", new Object[]{4, 5}));
            assertEquals("3", client.readProperty("Speed"));
        } finally {
            client.dispose();
            exporter.dispose();
        }
    }
}
