package org.renveno.protocol;

import java.net.SocketAddress;

import org.renveno.BaseException;
import org.renveno.MessageManager;
import org.renveno.ThreadInterruptedException;
import org.renveno.ThreadTools;
import org.renveno.UnsupportedCommandException;
import org.renveno.net.Event;
import org.renveno.reflection.Exposer;

/**
 * This class represents a server. The {@link #start()} method starts up the server,
 * the {@link #stop()} method stops it,
 * and the {@link #isStarted()} method returns the status.
 */
public abstract class Server extends Exposer
{
    volatile boolean started = false;
    ServerListener mListener = null;

    public void setListener(ServerListener listener) {
        mListener = listener;
    }

    public ServerListener getListener() {
        return mListener;
    }

    public class ServerIsStopedException extends BaseException {
        public ServerIsStopedException() {
            super(MessageManager.getServerIsStopedExceptionMsg());
        }
    }

    public interface ServerListener {
        void onServerConnected(SocketAddress address);
    }

    /**
     * Starts the server. If server is already started, it is stopped before being restarted
     * @throws BaseException
     */
    public final void start() throws BaseException {
        // A restart stops the running server before starting it again.
        if (started) {
            started = false;
            doStop();
        }
        doStart();
        // The flag is set only after doStart returns, so a failed first start leaves the server
        // reported as stopped.
        started = true;
    }

    /**
     * Immediately stops the server
     */
    public final void stop() {
        // The flag is cleared before doStop, so waitStopped and onConnected see the stopped state
        // even if doStop blocks or fails.
        started = false;
        doStop();
    }

    /**
     * Gets the server status
     * @return server status
     */
    public boolean isStarted() {
        return started;
    }

    /**
     * Wait Server to complete stop
     */
    public void waitStopped() throws ThreadInterruptedException {
        // Polls every 100 ms. It returns once another thread has called stop().
        while (isStarted()) {
            ThreadTools.sleep(100);
        }
    }

    /**
     * Starts the server
     * @throws BaseException
     */
    abstract protected void doStart() throws BaseException;

    /**
     * Stops the server
     */
    abstract protected void doStop();

    /**
     * Causes the connected listener to forward the client connection event
     * @param address client address
     */
    public void onConnected(SocketAddress address) {
        // Connection events are dropped while the server is stopped or has no listener.
        if (started && mListener != null) {
            mListener.onServerConnected(address);
        }
    }

    /**
     * Sends an event to each connected client. If the server does not support events,
     * an exception is thrown
     * @param event event to send
     * @throws BaseException
     */
    public void sendEvent(Event event) throws BaseException {
        sendEvent(event, null);
    }

    /**
     * Sends an event to a specific client. If the server does not support events,
     * an exception is thrown
     * @param event event to send
     * @param address target client socket address
     * @throws BaseException
     */
    public void sendEvent(Event event, SocketAddress address) throws BaseException {
        // By default events are unsupported. Servers that support them must override this method.
        throw new UnsupportedCommandException();
    }

    public String toString() {
        return "Server";
    }

    /**
     * Release all resources occupied by this instance
     */
    public void dispose() {
        // The listener is cleared first so no connection event is forwarded during shutdown. The
        // isDisposed check keeps a repeated dispose from stopping the server again.
        mListener = null;
        if (!isDisposed()) {
            super.dispose();
            try {
                stop();
            } catch (Exception ex) {}
        }
    }
}
