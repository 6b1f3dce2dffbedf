/*
 * Stand-in device (not the real instrument): base of the responders that answer on the far end of a
 * serial line. The line is a socat pseudo-terminal pair (see SerialDevices); the program opens
 * one end as its serial port, the stand-in reads and writes the other end as a file.
 */
package standin;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class SerialStandIn implements Runnable {

    protected final InputStream in;
    protected final OutputStream out;
    private volatile boolean running = true;

    protected SerialStandIn(String path) throws IOException {
        in = new FileInputStream(path);
        out = new FileOutputStream(path);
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
