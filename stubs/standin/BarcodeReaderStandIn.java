/*
 * Stand-in device (not the real instrument): a barcode reader that sends the code it reads, with no
 * terminator (the program ends a readout at the pause after it), when it is triggered: the next of
 * the codes it was given, or nothing when none is left.
 */
package standin;

import java.io.IOException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class BarcodeReaderStandIn extends SerialStandIn {

    private final Queue<String> codes = new ConcurrentLinkedQueue<String>();

    public BarcodeReaderStandIn(java.net.Socket line) throws IOException {
        super(line);
    }

    public void scan(String code) throws IOException {
        send(code);
    }

    /** A code for the reader to read at a later trigger. */
    public void give(String code) {
        codes.add(code);
    }

    public void trigger() throws IOException {
        String code = codes.poll();
        if (code != null) scan(code);
    }

    @Override
    protected void serve() throws IOException {
        // A reader only sends; anything received is ignored.
        read();
    }
}
