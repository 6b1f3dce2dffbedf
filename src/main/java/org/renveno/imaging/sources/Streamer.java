/*
 * Gets images from a streamer server over a stream socket and rebuilds each frame from a header
 * packet followed by data packets. onInit connects to "host:port" or to a bare host on the default
 * port. For a local host with non-empty parameters, it first restarts a local ImageStreamer
 * process launched with those parameters. The inner client fills a buffer that the header sizes
 * and pushes an image once the buffer is full. dispose() disconnects the client and shuts down any
 * process that was started.
 */
package org.renveno.imaging.sources;

import java.awt.image.BufferedImage;
import java.util.logging.Level;

import org.renveno.BaseException;
import org.renveno.InitializationException;
import org.renveno.ThreadTools;
import org.renveno.data.DataTools;
import org.renveno.imaging.ImageSource;
import org.renveno.imaging.ImageStreamer;
import org.renveno.imaging.ImagingTools;
import org.renveno.net.SocketClient;
import org.renveno.net.SocketTools;
import org.renveno.net.TransportProtocol;
import org.renveno.task.ProcessTools;

public class Streamer extends ImageSource.AsyncImageSource {
    
    StreamerClient mStreamerClient = null;
    String mStreamerProcessName = "VideoStreamer";
    Process mStreamerProcess = null;
    
    @Override
    protected synchronized void onInit() throws BaseException {
        try {
            // Re-initialization drops any earlier connection before making a new one.
            if (mStreamerClient != null) {
                mStreamerClient.disconnect();
                mStreamerClient.dispose();
                mStreamerClient = null;
            }
            
            if (getSourceName().contains(":")) {
                String[] tokens = getSourceName().split(":");
                String host = tokens[0];
                int port = Integer.parseInt(tokens[1]);
                mStreamerClient = new StreamerClient(host, port);
            }
            else {
                // A local streamer process is launched only for a bare local host name with
                // non-empty parameters; otherwise the server must already be running.
                if (SocketTools.isLocalhost(getSourceName()) && getSourcePars() != null && getSourcePars().trim().length()>0) {
                    closeStreamer();
                    startStreamer();
                }
                mStreamerClient = new StreamerClient(getSourceName());
            }
            mStreamerClient.connect();
        }
        catch (Exception ex) {
            // Any failure, including a bad port number, is wrapped so the caller sees which source
            // failed.
            throw new InitializationException(getClass().getSimpleName() + " video source: " + getSourceName(), ex);
        }
    }
    
    private void closeStreamer() {
        if (mStreamerProcess != null) {
            try {
                // Asks the process to exit, waits up to 2000 ms, and kills it if it is still
                // running; errors are ignored and the handle is always dropped.
                ProcessTools.writeProcessStream(mStreamerProcess, "exit");
                if (!ProcessTools.waitProcessQuit(mStreamerProcess, 2000))
                    ProcessTools.kill(mStreamerProcess);
            }
            catch (Exception ex) {}
            mStreamerProcess = null;
        }
    }
    
    /**
     * Static, so leftover processes with this name are killed only once per JVM, on the first
     * launch by any instance.
     */
    private static boolean bFirstStreamerInit = true;

    private void startStreamer() throws BaseException {
        if (bFirstStreamerInit) {
            ProcessTools.kill(mStreamerProcessName);
            bFirstStreamerInit = false;
        }
        // The parameters are split on semicolons into the process arguments, e.g. "a;b" gives two
        // arguments.
        String[] pars = getSourcePars().trim().split(";");
        mStreamerProcess = ProcessTools.execute(ImageStreamer.class, pars, false, mStreamerProcessName);
        // Gives the new process time to start listening before the client connects.
        ThreadTools.sleep(500); // wait a bit for full init
    }
    
    @Override
    public void dispose() {
        try {
            if (mStreamerClient != null) {
                mStreamerClient.disconnect();
                mStreamerClient.dispose();
                mStreamerClient = null;
            }
        }
        catch (Exception ex) {
        }           
        try {
            if (mStreamerProcess != null) {
                closeStreamer();
            }
        }
        catch (Exception ex) {
        }
        
        super.dispose();
        try {
            if (mStreamerClient != null) {
                mStreamerClient.dispose();
                mStreamerClient = null;
            }
        }
        catch (Exception ex) {
        }           
    }

    class StreamerClient extends SocketClient {
        
        int frame_height;
        int frame_width;
        int frame_image_type;
        int frame_data_type;
        int frame_data_size;
        byte buf_data[];
        
        public StreamerClient(String server_address) {
            // A bare host name uses the default port 13254.
            this(server_address, 13254);
        }
    
        public StreamerClient(String server_address, int server_port) {
            super(server_address, server_port, TransportProtocol.STREAM);
            setLogLevel(Level.INFO);
        }

        int buf_wr_ptr = 0;

        @Override
        public void onReceivedStream(byte[] pack) throws BaseException {
            // Only a 24-byte packet whose first of six ints equals the marker is a header. Any
            // other packet, including a 24-byte one without the marker, is treated as frame data.
            if (pack.length == 24) {
                int[] header = DataTools.castByteArrayToIntArray(pack);
                if (header[0] == 0x01020304) {
                    frame_height = header[1];
                    frame_width = header[2];
                    frame_image_type = header[3];
                    frame_data_type = header[4];
                    frame_data_size = header[5];
                    buf_wr_ptr = 0;
                    // A header with a non-positive size or negative dimensions clears the image
                    // and drops data until the next valid header.
                    if (frame_data_size <= 0 || frame_width < 0 || frame_height < 0) {
                        Streamer.this.clear();
                        buf_data = null;
                    }
                    else {
                        buf_data = new byte[frame_data_size];
                    }
                    return;
                }
            }
            if (buf_data != null) {
                // Data that would run past the size from the header clears the image and discards
                // the frame. For example, with a size of 1000 bytes and 900 written, a 200-byte
                // packet is rejected.
                if (buf_data.length >= buf_wr_ptr+pack.length) {
                    System.arraycopy(pack, 0, buf_data, buf_wr_ptr, pack.length);
                    buf_wr_ptr += pack.length;
                    // Once the buffer is full, the frame is converted with the header's width,
                    // height and type codes and pushed.
                    if (buf_wr_ptr >= buf_data.length) {
                        BufferedImage image = ImagingTools.convertByteArrayToImage(buf_data, frame_width, frame_height, frame_image_type, frame_data_type);
                        Streamer.this.pushNewImage(image);
                    }
                }
                else {
                    Streamer.this.clear();
                    buf_data = null;
                }
            }
        }

        @Override
        public String toString() {
            return "Streamer Client";
        }
    }
}
