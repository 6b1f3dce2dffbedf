package org.renveno.ctrl;

import org.renveno.MessageManager;
import org.renveno.ThreadInterruptedException;

/**
 * A device that needs connecting.
 */
public abstract class ConnectedDevice extends Device {

    /**
     * Exception that is thrown when a failure communicating with a device
     * occurs.
     */
    public class ConnectionFailureException extends CommunicationFailureException {

        public ConnectionFailureException() {
            super(MessageManager.getConnectionErrorExceptionMsg());
        }

        public ConnectionFailureException(String desc) {
            super(MessageManager.getConnectionErrorExceptionMsg() + ": " + desc);
        }

        public ConnectionFailureException(Throwable cause) {
            super(MessageManager.getConnectionErrorExceptionMsg(), cause);
        }
    }

    /**
     * Exception that is thrown when a device which is not connected is
     * required.
     */
    public class NotConnectedException extends CommunicationFailureException {

        public NotConnectedException() {
            super(MessageManager.getNotConnectedExceptionMsg());
        }
    }

    /**
     * Actual code to connect to the device. Throws ConnectionFailureException
     * if connection fails.
     */
    abstract protected void doConnect() throws DeviceException;

    /**
     * Actual code to disconnect from the device.
     */
    abstract protected void doDisconnect() throws DeviceException;

    public ConnectedDevice(String name) {
        super(name);
    }

    public ConnectedDevice(String name, Device parent) {
        super(name, parent);
    }

    /**
     * Return true if the device is connected.
     *
     */
    @Override
    public boolean isOnline() {
        // A device still in CREATED state is never online, whatever the base class reports.
        if (getState() == org.renveno.ctrl.State.CREATED) {
            return false;
        }

        return super.isOnline();
    }

    @Override
    protected void doInitialize() throws DeviceInitializationException, ThreadInterruptedException {
        // A connection failure during initialization is logged, not thrown. Initialization
        // completes with the device offline, and checkConnected() can retry later.
        try {
            connect();
        } catch (Exception ex) {
            log(ex);
        }
    }

    /**
     * Connect if not already connected and return the connection state.
     */
    synchronized public boolean checkConnected() {
        // Tries to reconnect only when offline and ignores the failure. The caller learns the
        // outcome from the return value.
        if (!isOnline()) {
            try {
                connect();
            } catch (Exception ex) {

            }
        }
        return isOnline();
    }

    /**
     * Throws an exception if the device is not connected and cannot be
     * connected.
     */
    public void assertConnected() throws NotConnectedException {
        assertConnected(true);
    }

    public void assertConnected(boolean check_device) throws NotConnectedException {
        // With check_device false, only the current state is checked and no connection is
        // attempted.
        boolean online = (check_device) ? checkConnected() : isOnline();
        if (!online) {
            throw new NotConnectedException();
        }
    }

    /**
     * Connect to the device.
     *
     * @throws ConnectionFailureException when the device is not available.
     */
    synchronized public void connect() throws ConnectionFailureException {
        try {
            // Every connect first disconnects. Calling it on an online device therefore drops the
            // link and opens it again.
            disconnect();
            // Simulated devices go online without doConnect().
            if (!isSimulated()) {
                doConnect();
            }
            setOnline(true);
        } catch (ConnectionFailureException ex) {
            disconnect();
            throw ex;
        } catch (Exception ex) {
            disconnect();
            throw new ConnectionFailureException(ex);
        }
    }

    /**
     * Disconnect from the device.
     */
    synchronized public void disconnect() {
        // Marked offline before doDisconnect(), so the state is offline even if doDisconnect()
        // throws; that exception is ignored.
        setOnline(false);
        try {
            if (!isSimulated()) {
                doDisconnect();
            }
        } catch (Exception ex) {
        }
    }
    /**
     * Disconnecting on communication failure is on by default.
     */
    private boolean mDisconnectOnCommunicationFailure = true;

    public void setDisconnectOnCommunicationFailure(boolean value) {
        mDisconnectOnCommunicationFailure = value;
    }

    public boolean getDisconnectOnCommunicationFailure() {
        return mDisconnectOnCommunicationFailure;
    }

    @Override
    protected void onCommunicationFailure() {
        if (getDisconnectOnCommunicationFailure()) {
            disconnect();
        }
    }

    /**
     * Check the device by connecting to it, unless it is simulated. By
     * connecting we check also the physical presence of the device.
     *
     * @see ConnectedDevice#doConnect()
     * @see ConnectedDevice#doDisconnect()
     * @see ConnectedDevice#connect()
     */
    @Override
    protected void doPing() throws DeviceException, ThreadInterruptedException {
        // Each ping on a real device is a full disconnect and reconnect.
        if (!isSimulated()) {
            connect();
        }
    }

    /**
     * Disconnect the device
     */
    @Override
    public void dispose() {
        // Disconnects before the base class disposes the device. A failure to disconnect does not
        // stop disposal.
        try {
            disconnect();
        } catch (Exception ex) {
        }
        super.dispose();
    }
}
