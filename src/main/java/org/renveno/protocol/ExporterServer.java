/*
 * Serves the object's interface through an Exporter listening on a configured port and transport.
 * setExportPort must be called first: without a positive port and a protocol, doStart throws
 * NotConfiguredException. Logger and log-level changes reach a running exporter as well as the
 * server. Events can be pushed to clients only while started and only over a non-datagram
 * transport.
 */
package org.renveno.protocol;

import java.net.SocketAddress;
import java.util.logging.Level;

import org.renveno.BaseException;
import org.renveno.NotConfiguredException;
import org.renveno.UnsupportedCommandException;
import org.renveno.data.Logger;
import org.renveno.net.Event;
import org.renveno.net.Exporter;
import org.renveno.net.TransportProtocol;

/*
 * Data exporter server
 */
public class ExporterServer extends Server {
    private int port = -1;
    private TransportProtocol protocol = null;
    private Exporter exporter = null;
    private boolean export_properties = false;

    @Override
    protected void doStart() throws BaseException {
        if (port > 0 && protocol != null) {
            // Each connection reported by the exporter is forwarded to this server's own
            // onConnected.
            exporter = new Exporter(getObject(), getInterface(), getExportProperties()) {
                @Override
                public void onConnected(SocketAddress address) {
                    ExporterServer.this.onConnected(address);
                }
            };
            exporter.setExportPort(port, protocol);
            exporter.setLogger(getLogger());
            exporter.setLogLevel(getLogLevel());
            // Called only after the exporter is configured.
            regenerateInterface();
        } else throw new NotConfiguredException(toString());
    }

    @Override
    protected void doStop() {
        if (exporter != null) {
            // Disposing and clearing the exporter makes sendEvent refuse until the next start.
            exporter.dispose();
            exporter = null;
        }
    }

    public void setExportPort(int port, TransportProtocol protocol) throws BaseException {
        this.port = port;
        this.protocol = protocol;
    }

    @Override
    public void sendEvent(Event event) throws BaseException {
        // A null address is handed on to Exporter.sendEvent.
        sendEvent(event, null);
    }

    @Override
    public void sendEvent(Event event, SocketAddress address) throws BaseException {
        if (exporter == null || protocol == null) throw new UnsupportedCommandException();
        // Datagram transport rejects events with UnsupportedCommandException.
        if (protocol == TransportProtocol.DATAGRAM) {
            throw new UnsupportedCommandException();
        }
        exporter.sendEvent(event, address);
    }

    @Override
    public void setLogger(Logger logger) {
        super.setLogger(logger);
        if (exporter != null) exporter.setLogger(logger);
    }

    @Override
    public void setLogLevel(Level logging_level) {
        super.setLogLevel(logging_level);
        if (exporter != null) exporter.setLogLevel(logging_level);
    }

    @Override
    public void resetLogLevel() {
        super.resetLogLevel();
        if (exporter != null) exporter.resetLogLevel();
    }

    @Override
    public String toString() {
        return "Exporter Server";
    }
}
