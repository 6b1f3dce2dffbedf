/*
 * Streams each received image to every client of a stream socket server, optionally converting it
 * to grayscale first. Each frame goes out as a header of six ints followed by the image bytes. By
 * default the caller's thread writes to the clients in turn; otherwise each client gets its own
 * background task and misses frames while an earlier send to it is still running. The main method
 * connects a source built from command-line arguments to a streamer and runs until "exit" is read
 * from standard input.
 */
package org.renveno.imaging;

import java.awt.image.BufferedImage;
import java.net.SocketAddress;
import java.util.ArrayList;

import org.renveno.BaseException;
import org.renveno.Disposable;
import org.renveno.data.DataTools;
import org.renveno.data.IOTools;
import org.renveno.net.NetException;
import org.renveno.net.SocketServer;
import org.renveno.net.TransportProtocol;
import org.renveno.task.Activity;

public class ImageStreamer implements ImageListener, Disposable
{
	public static final int DEFAULT_PORT = 13254;
    /**
     * Marker written as the first header int of every frame.
     */
    public static final int HEADER_FLAG = 0x01020304;
    
	private ImageStreamerServer mServer;
	public ImageStreamer() throws NetException {
		this(DEFAULT_PORT);
	}
	public ImageStreamer(int port) throws NetException {
		mServer = new ImageStreamerServer(port);
	}
	
	/**
	 * True writes to all clients in turn on the calling thread; false sends to each client in its
	 * own background task.
	 */
	boolean mSyncClients=true; 
	boolean mGrayscale=false;
	public void setSyncClients(boolean value) {
		mSyncClients=value;
	}
	public void setGrayscale(boolean value) {
		mGrayscale=value;
	}
	
	private class ImageStreamerServer extends SocketServer {

        private ImageStreamerServer(int port) throws NetException {
            super(port, TransportProtocol.STREAM);
        }
        @Override
        protected void onReceivedData(byte[] pack, SocketAddress address) throws org.renveno.BaseException {
            
        }
        
        protected void pushImage(BufferedImage image) throws org.renveno.BaseException {
        	byte[] byte_data = org.renveno.imaging.ImagingTools.convertImageToByteArray(image);
            int data_type = image.getData().getDataBuffer().getDataType();
        	// Header order: marker, height, width, BufferedImage type, data buffer type, then the
        	// byte count of the payload that follows.
        	int[] header={HEADER_FLAG, image.getHeight(), image.getWidth(), image.getType(), data_type, byte_data.length};
            
        	final byte[] header_array=DataTools.castIntArrayToByteArray(header);
        	final byte[] data_array=byte_data;

        	if (!mSyncClients) 
        	{
	        	for (final SocketAddress address : getConnections()) 
	        	{
	        		// A client whose previous push is still running is skipped, so a slow client
	        		// drops frames instead of queuing them.
	        		if (!mPushImageRunningTasks.contains(address)) 
	                {
	        			class PushImageTask extends Activity {

	        	        @Override
	        	        public Object run() throws BaseException {
	        	        	try {
		        	            ImageStreamerServer.this.send(header_array, address);
		        	            ImageStreamerServer.this.flush(address);
		        	            ImageStreamerServer.this.send(data_array, address);
		        	            ImageStreamerServer.this.flush(address);
	        	        	} catch (Exception ex) {}
	        	        	// The address is removed once sending ends, even after a failure, so
	        	        	// the client can receive the next frame.
	        	        	synchronized (mPushImageRunningTasks) {
	        	        		mPushImageRunningTasks.remove(address);
	        	        	}
	        	            return null;
	        	        }
	        	        
	        		}
	        		synchronized (mPushImageRunningTasks) {
	        			mPushImageRunningTasks.add(address);
	        		}
	        		PushImageTask task = new PushImageTask();
	        		task.start(toString()+" push image task");
	            }
	        }
        	}
        	else {
        		sendAll(header_array);
        		flushAll();
        		sendAll(data_array); 
        		flushAll();
        	}
        }
        /**
         * Addresses that currently have a push task running.
         */
        ArrayList<SocketAddress> mPushImageRunningTasks = new ArrayList<SocketAddress>();        
    }
    
	final Object mNewImageSync=new Object();
	
	public void onNewImage(Object origin, BufferedImage image) {
		
		// Serializes calls from several threads so conversion and pushing run for one image at a
		// time.
		synchronized (mNewImageSync) 
		{
			try {
				
				if (mGrayscale)
					image=ImagingTools.convertToGrayscale(image);
				
				mServer.pushImage(image);
			} catch (BaseException ex) {
				// onException below is empty, so push failures are dropped.
				onException(this, ex);
			}
		}
	}
	public void onException(Object origin, Exception ex) {}
	public void dispose() {
		try {mServer.dispose();} catch (Exception ex) {}
	}
	@Override
	public String toString() {
		return "Image Streamer";
	}
	
	
	////MAIN
	public static void main(String[] args) {
		try {
			System.out.println("Starting");
			for (String arg : args) {
				System.out.println(arg);
			}
			
			//ARGS
			String source_type = "";
			String source_name = "";
			String source_pars = null;
			int interval = 100;
			boolean grayscale = false;
			boolean sync_clients = true;
			
			if (args.length > 0) 
				source_type=args[0];
			
			if (args.length > 1) 
				source_name=args[1];
			
			if (args.length > 2)
				source_pars=args[2];
			
			if (args.length > 3) 
				interval=Integer.valueOf(args[3]);
			
			if (args.length > 4) 
				grayscale=Boolean.valueOf(args[4]);
			
			if (args.length > 5) 
				sync_clients = Boolean.valueOf(args[5]);
			
			//STREAMER
			ImageStreamer streamer = new ImageStreamer();
			streamer.setSyncClients(sync_clients);
			streamer.setGrayscale(grayscale);
			
			//SOURCE
			ImageSource source = ImageSource.newImageSource(source_type);
			source.setSourceName(source_name);
			source.setSourcePars(source_pars);
			source.setListener(streamer);
			source.initialize();
			// Set after initialize; for timer-driven sources this is what starts the periodic
			// updates.
			source.setInterval(interval);
			
			
			// Checks stdin every 20 ms until the line "exit" arrives, which disposes the streamer
			// and returns.
			while (true)
            {
                //READ A LINE FROM STDIN
                String stdin_cmd = null;
                try {
                    stdin_cmd = IOTools.readLineStdin();
                } catch (BaseException ex){}

                if (stdin_cmd!= null && stdin_cmd.length() > 0) 
                {
                    if (stdin_cmd.equals("exit")) {
                        streamer.dispose();
                        return;
                    }
                }
                Thread.sleep(20);
            }	
		} catch (Exception ex) {
			// Any startup failure, such as a non-numeric interval argument, is printed and main
			// returns.
			System.out.println(ex.toString());
		}
	} 
}
