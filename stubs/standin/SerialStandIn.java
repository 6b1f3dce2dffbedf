/*
 * Stand-in device (not the real instrument): base of the responders that answer on the far end of a
 * serial line. The line is a pseudo-terminal made by socat (see SerialDevices): the program opens
 * it as its serial port, and socat relays it to the stand-in over a local TCP connection.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public abstract class SerialStandIn implements Runnable {

    protected final InputStream in;
    protected final OutputStream out;
    private volatile boolean running = true;

    protected SerialStandIn(Socket line) throws IOException {
        in = line.getInputStream();
        out = line.getOutputStream();
    }

    /**
     * Makes the serial line whose program end is the pseudo-terminal linked at path; socat, kept
     * in processes, relays it to the returned connection.
     */
    public static Socket line(File path, java.util.List<Process> processes) throws IOException {
        path.getParentFile().mkdirs();
        path.delete();
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(10000);
            processes.add(new ProcessBuilder("socat", "pty,raw,echo=0,link=" + path, "tcp:127.0.0.1:" + server.getLocalPort())
                    .redirectErrorStream(true).start());
            Socket socket = server.accept();
            for (int i = 0; i < 100 && !path.exists(); i++) {
                try { Thread.sleep(50); } catch (InterruptedException ex) { break; }
            }
            return socket;
        }
    }

    /** Answers one request read from the line; returns when the request is answered. */
    protected abstract void serve() throws IOException;

    public Thread start() {
        Thread thread = new Thread(this, getClass().getSimpleName());
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    public void stop() {
        running = false;
    }

    @Override
    public void run() {
        try {
            while (running) serve();
        } catch (IOException ex) {
            // The line was closed.
        }
    }

    protected int read() throws IOException {
        int b = in.read();
        if (b < 0) throw new IOException("Line closed");
        return b;
    }

    /** Text up to the first of the end characters, which is dropped; other end characters before the text are skipped. */
    protected String readUntil(String ends) throws IOException {
        StringBuilder text = new StringBuilder();
        while (true) {
            char c = (char) read();
            if (ends.indexOf(c) >= 0) {
                if (text.length() > 0) return text.toString();
            } else {
                text.append(c);
            }
        }
    }

    protected synchronized void send(byte[] data) throws IOException {
        out.write(data);
        out.flush();
    }

    protected void send(String text) throws IOException {
        send(text.getBytes("ISO-8859-1"));
    }
}
