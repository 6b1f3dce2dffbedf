/*
 * Receives a video stream over RTP and turns it into still images on each timer tick. The timer
 * calls start(), which opens an RTPManager session and then waits for a Player to appear. The
 * receive-stream callback creates and realizes a Player for each new stream, and the controller
 * callback starts it and publishes it in mPlayer, which ends that wait. Each later tick grabs one
 * frame from the published Player, or tears the session down when no bytes have arrived for over
 * ten seconds, so the next tick reconnects. mPlayer and mManager are shared between the timer
 * thread and the media callbacks, which is why they are volatile and copied into locals before
 * use.
 */
package org.renveno.imaging.sources;

import java.awt.image.BufferedImage;
import java.net.InetAddress;
import java.util.logging.Level;

import javax.media.Buffer;
import javax.media.ControllerErrorEvent;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.Manager;
import javax.media.Player;
import javax.media.RealizeCompleteEvent;
import javax.media.control.BufferControl;
import javax.media.control.FrameGrabbingControl;
import javax.media.protocol.DataSource;
import javax.media.rtp.Participant;
import javax.media.rtp.RTPControl;
import javax.media.rtp.RTPManager;
import javax.media.rtp.ReceiveStream;
import javax.media.rtp.ReceiveStreamListener;
import javax.media.rtp.SessionAddress;
import javax.media.rtp.SessionListener;
import javax.media.rtp.event.ByeEvent;
import javax.media.rtp.event.NewParticipantEvent;
import javax.media.rtp.event.NewReceiveStreamEvent;
import javax.media.rtp.event.ReceiveStreamEvent;
import javax.media.rtp.event.RemotePayloadChangeEvent;
import javax.media.rtp.event.SessionEvent;
import javax.media.rtp.event.StreamMappedEvent;

import org.renveno.BaseException;
import org.renveno.imaging.ImageSource;
import org.renveno.imaging.ImagingException;
import org.renveno.imaging.MediaTools;
import org.renveno.net.SocketTools;

public class RTP extends ImageSource.TimerUpdatedImageSource 
                 implements ControllerListener, SessionListener, ReceiveStreamListener {
    
    private String host;
    private int port;
    
    private String local_host = null;
    private int local_port = -1;
     
    volatile Player 	       mPlayer = null;
    volatile RTPManager     mManager = null;
    
    @Override
    public void dispose() {
        super.dispose();
        try {
            stop();
        }
        catch (Exception ex) {}
    }

    @Override
    protected void onInit() throws BaseException {
        // The source name must be "host:port"; a missing port or a non-numeric port throws here.
        String toks[] = getSourceName().split(":");
        host = toks[0];
        port = Integer.parseInt(toks[1]);
        
        // The optional parameters give "localhost:localport"; any parse failure is swallowed and
        // leaves whatever was assigned before it. For example, empty parameters give local_host ""
        // and then fail on the missing port, and the checks below turn that into null and -1.
        try {
            toks = getSourcePars().split(":");
            local_host = toks[0];
            local_port = Integer.parseInt(toks[1]);
        }
        catch (Exception ex) {}
        
        if (local_host != null && local_host.length()==0)
            local_host = null;
        // With no explicit local host the port is reset, so start() falls back to the remote port.
        if (local_host == null)
            local_port = -1;
    }

    /**
     * Byte count and time of the last change, used for the receive timeout; -1 means no reading
     * yet.
     */
    int mNbRX = -1;
    long mLastRXTimestamp = -1;
    
    @Override
    protected void onTimer() throws BaseException {
        BufferedImage image = null;
        // start() blocks for up to 15 s, so the first tick after a stop may take that long.
        if (!isStarted())
            start();
        RTPManager manager = mManager;
        Player player = mPlayer;
        if (player != null && manager != null) {
            //Get global reception statistics
            int rx = manager.getGlobalReceptionStats().getBytesRecd();
            // The first reading always differs from -1, so a timeout needs at least two ticks with
            // no change and more than 10 s since the count last moved. The stop clears mPlayer, so
            // the next tick restarts the session.
            if (mNbRX == rx && (System.currentTimeMillis() - mLastRXTimestamp) > 10*1000) {// 10secs of timeout
                log("Frame Timeout", Level.FINE);
                stop();
            }
            else {
                if (mNbRX != rx)
                    mLastRXTimestamp = System.currentTimeMillis();
                mNbRX = rx;
                image = getImage(player);
            }
        }
        // When there is no player or the session has just stopped, image is still null and null is
        // pushed.
        pushNewImage(image);
    }

    /**
     * Throws when the player has no frame-grabbing control; otherwise it converts the buffer that
     * the control returns.
     */
    public static BufferedImage getImage(Player player)  throws BaseException {
        FrameGrabbingControl fgc = (FrameGrabbingControl) 
                player.getControl(FrameGrabbingControl.class.getName());
        if (fgc == null)
            throw new ImagingException.ImagingNullImageException();
        // Frame buffer.
        Buffer buf = fgc.grabFrame();
        BufferedImage img = MediaTools.createImageFromFrame(buf);
        return img;
    }    

    private boolean isStarted() {
        return mPlayer != null;
    }

    private boolean mStarting = false;    
    private void start() {
        // Guards against re-entry while the blocking wait below is in progress.
        if (mStarting) // processing in another thread
            return;
        mStarting = true;
        // Tears down any earlier session first, so only one manager and player exist at a time.
        stop();
        log("Starting", Level.FINE);
        try {
            mPlayer = null;
            mNbRX = -1;
            mLastRXTimestamp = -1;
            InetAddress local_host_ip = null;
            mManager = RTPManager.newInstance();
            mManager.addSessionListener(this);
            mManager.addReceiveStreamListener(this);

            InetAddress remote_host_ip = InetAddress.getByName(host);
            if (local_host == null)
                local_host_ip = SocketTools.getClosestLocalIP(remote_host_ip);
            else
                local_host_ip = InetAddress.getByName(local_host);
            // This writes the field, so the fallback to the remote port persists for later
            // restarts.
            if (local_port < 0)
                local_port = port;
            
            SessionAddress local_addr, remote_addr;
            // For multicast the third SessionAddress argument is the time-to-live, here 1.
            if (remote_host_ip.isMulticastAddress()) {
                // multicast: bind to the group address unless a local host is given
                if (local_host == null)
                    local_addr = new SessionAddress( remote_host_ip, port, 1);
                else
                    local_addr = new SessionAddress( local_host_ip, local_port, 1);
                remote_addr = new SessionAddress( remote_host_ip, port, 1);
            }
            else {
                local_addr = new SessionAddress( local_host_ip, local_port);
                remote_addr = new SessionAddress( remote_host_ip, port);
            }
            
            log("Local address=" + local_addr.toString() + " Remote address=" + remote_addr.toString(), Level.FINE);
            mManager.initialize( local_addr);
            
            BufferControl bc = (BufferControl)mManager.getControl("javax.media.control.BufferControl");
            if (bc != null) {
                // The JMF buffer length is in milliseconds.
                bc.setBufferLength( 350);
            }
            // Adding the target starts reception; streams then arrive through
            // update(ReceiveStreamEvent), which realizes a Player that controllerUpdate stores in
            // mPlayer.
            mManager.addTarget( remote_addr);

            int timeWaited = 0;
            // Polls every 100 ms, for at most 150 rounds, for controllerUpdate to publish a
            // player; if none appears, isStarted() stays false and the next tick tries again.
            while (mPlayer == null && timeWaited < 15000) {
                Thread.sleep(100); 
                timeWaited += 100;
            }
            if (mPlayer != null)
                log("Started", Level.INFO);
        } 
        catch (Exception e) {
            log(e);
            stop();
        }
        // This runs after the catch, so a failed start still allows later attempts.
        mStarting = false;
    }
    
    private void stop() {
        log("Stopping", Level.FINE);
        // Each field is cleared before its object is closed, so isStarted() and other threads see
        // no player or manager while teardown runs.
        Player player = mPlayer;
        mPlayer = null;
        if (player != null) {
            player.stop();
            player.close();
        }
        RTPManager manager = mManager;
        mManager = null;
        if (manager != null) {
            manager.removeTargets("Stop");
            // Close the RTPManager
            manager.removeSessionListener(this);
            manager.removeReceiveStreamListener(this);
            try {
                // Failures here are ignored so that dispose() still runs.
                manager.initialize(new SessionAddress());
            }
            catch (Exception ex) {}
            manager.dispose();
        }
    }   


    /**
     * ControllerListener for the Players.
     *   - Realize completed, start the player.
     */
    @Override
    public void controllerUpdate(ControllerEvent evt) {
        log("Controller Update event: " + evt.toString(), Level.FINE);

        Player p = (Player)evt.getSourceController();
        if (evt instanceof RealizeCompleteEvent) {
            if (p != null) {
                Player old = mPlayer;
                // The new player is started before it is published, so onTimer never grabs from an
                // unstarted player; any earlier, different player is closed afterwards.
                p.start();
                mPlayer = p;
                if (old != null && old != p) {
                    old.stop();
                    old.close();
                }
                log("Completed the connection, now ready to capture images", Level.FINE);
            }
        }
        else if (evt instanceof ControllerErrorEvent) {
            // Problem with the player.
            log("Controller error: " + evt.toString(), Level.FINE);
            // A failing player that was never published is closed here, and stop() then tears down
            // the whole session, including the published player.
            if (p != null && p != mPlayer)
                p.close();
            stop();
        }
    }
    
    /**
     * SessionListener: logs the name of new participants.
     */
    @Override
    public void update(SessionEvent evt) {
        log("Session Update event: " + evt.toString(), Level.FINE);

	if( evt instanceof NewParticipantEvent ) {
	    Participant p = ((NewParticipantEvent)evt).getParticipant();
            log("A new participant had just joined: " + 
                p.getCNAME(), Level.FINE);
        }
    }

    
    /**
     * ReceiveStreamLister for updates on the receive stream
     *  - when a new receive stream is discovered, create a player
     * for the stream.
     *  - other events are only logged.
     */
    @Override
    public void update(ReceiveStreamEvent evt) {
        log("Stream Update event: " + evt.toString(), Level.FINE);

        Participant participant = evt.getParticipant();// could be null.
        ReceiveStream stream = evt.getReceiveStream();// could be null.

        if (evt instanceof RemotePayloadChangeEvent) {
            log("Received an RTP PayloadChangeEvent: cannot handle");
	} 
	else if (evt instanceof NewReceiveStreamEvent) { 
            // Creating the Player is the only action taken for a stream; realize() is asynchronous
            // and completes through controllerUpdate.
            try {
                stream = ((NewReceiveStreamEvent)evt).getReceiveStream();
                DataSource ds = stream.getDataSource();
                
                // Find out the formats.
                RTPControl ctl = (RTPControl)ds.getControl("javax.media.rtp.RTPControl");
                String msg = "Recevied new RTP stream";
                if (participant != null) 
                    msg = msg + " from " + participant.getCNAME();
                if (ctl != null) 
                    msg = msg + ": " + ctl.getFormat();
                
                log(msg, Level.FINE);
                Player p = javax.media.Manager.createPlayer(ds);
                if (p != null) {
                    p.addControllerListener(this);
                    p.realize();
                }
	    } 
            catch (Exception e) {
                // A failure is logged, and that stream gets no player.
                log(e);
                return;
            }
        }
        else if (evt instanceof StreamMappedEvent) {
            if (stream != null && stream.getDataSource() != null) {
                DataSource ds = stream.getDataSource();
                // Find out the formats.
                RTPControl ctl = (RTPControl)ds.getControl("javax.media.rtp.RTPControl");
                String msg = "The previously unidentified stream has now been identified";
                if (participant != null) 
                    msg = msg + " as sent by  " + participant.getCNAME();
                if (ctl != null) 
                    msg = msg + ": " + ctl.getFormat();
                log(msg, Level.FINE);
            }
        }
        else if (evt instanceof ByeEvent) {
            log("Got \"bye\" from: " + (participant != null ? participant.getCNAME() : "unknown"), Level.FINE);
            //stream ended
        }
    }    
}
