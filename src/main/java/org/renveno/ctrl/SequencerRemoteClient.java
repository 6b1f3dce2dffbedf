/*
 * Remote client for a sequencer server over the DATAGRAM transport. Each constructor resolves a
 * host and port, taken from a URL or defaulting to the local host address, and defaults to 1 retry
 * and a 3000 timeout. Each public method gets a proxy for SequencerRemoteInterface from the
 * ExporterClient base and forwards a single call to it.
 */
package org.renveno.ctrl;

public class SequencerRemoteClient extends org.renveno.net.ExporterClient {

    public SequencerRemoteClient(String url) {
        this(org.renveno.net.SocketTools.getDNS(url), org.renveno.net.SocketTools.getPort(url));
    }

    public SequencerRemoteClient(String url, int retries, int timeout) {
        this(org.renveno.net.SocketTools.getDNS(url), org.renveno.net.SocketTools.getPort(url), retries, timeout);
    }

    public SequencerRemoteClient(int server_port) {
        this(org.renveno.net.SocketTools.getLocalHostAddress(), server_port, 1, 3000);
    }

    public SequencerRemoteClient(String server_address, int server_port) {
        this(server_address, server_port, 1, 3000);
    }

    public SequencerRemoteClient(String server_address, int server_port, int retries, int timeout) {
        super(server_address, server_port, org.renveno.net.TransportProtocol.DATAGRAM, retries, timeout);
    }

    /**
     * A proxy is requested on every call, so no proxy state is kept in this class.
     */
    private Sequencer.SequencerRemoteInterface getSequencerRemoteInterface() {
        return (Sequencer.SequencerRemoteInterface) getProxy(Sequencer.SequencerRemoteInterface.class);
    }

    public void request() throws org.renveno.BaseException {
        getSequencerRemoteInterface().remctr();
    }

    public void release() throws org.renveno.BaseException {
        getSequencerRemoteInterface().release();
    }

    /**
     * The remote log call takes the level first, which is the reverse of this method's order.
     */
    public void appendServerLog(String msg, java.util.logging.Level level) throws org.renveno.BaseException {
        getSequencerRemoteInterface().log(level, msg);
    }

    public String getWorkingPath() throws org.renveno.BaseException {
        return getSequencerRemoteInterface().path();
    }

}
