/*
 * Stand-in device (not the real instrument): a barcode reader that sends the code it reads, ended
 * by CR LF, when it is triggered (scan).
 */
package standin;

import java.io.IOException;

public class BarcodeReaderStandIn extends SerialStandIn {

    public BarcodeReaderStandIn(java.net.Socket line) throws IOException {
        super(line);
    }

    public void scan(String code) throws IOException {
        send(code + "\r\n");
    }

    @Override
    protected void serve() throws IOException {
        // A reader only sends; anything received is ignored.
        read();
    }
}
