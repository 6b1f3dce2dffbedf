package org.renveno.ctrl;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.logging.Level;

import org.apache.commons.net.telnet.TelnetClient;
import org.apache.commons.net.telnet.TelnetNotificationHandler;
import org.renveno.MessageManager;
import org.renveno.ThreadInterruptedException;
import org.renveno.ThreadTools;
import org.renveno.data.DataTools;
import org.renveno.platform.PlatformTools;

/**
 * A general Telnet device.
 *
 */
public class TelnetDevice extends ConnectedDevice implements Runnable, TelnetNotificationHandler {

    /**
     * Set by doConnect. After login only the listener thread reads mInputStream; everyone else
     * gets received text through msg_buf.
     */
    InputStream mInputStream = null;
    PrintStream mOutputStream = null;
    String mHostAddress = null;
    int mHostPort; // default telnet port is 23
    TelnetClient mTC = null;
    String mUser = null;
    String mPassword = null;

    /**
     * Creates a new instance of a TelnetDevice.
     *
     * @param name the device name.
     */
    public TelnetDevice(String name) {
        super(name);
        // Without a host address the device stays unconfigured; the other constructors call
        // configure right after this.
        setConfigured(false);
    }

    /**
     * Creates a new instance of a TelnetDevice.
     *
     * @param name the device name.
     * @param host_address the internet address (IP) of the host.
     */
    public TelnetDevice(String name, String host_address) {
        this(name);
        configure(host_address);
    }

    /**
     * Creates a new instance of a TelnetDevice.
     *
     * @param name the device name.
     * @param host_address the internet address (IP) of the host.
     * @param port the host port. Default telnet port is 23.
     */
    public TelnetDevice(String name, String host_address, int port) {
        this(name);
        configure(host_address, port);
    }

    /**
     * Creates a new instance of a TelnetDevice.
     *
     * @param name the device name.
     * @param host_address the internet address (IP) of the host.
     * @param usr user name.
     * @param pwd user password.
     */
    public TelnetDevice(String name, String host_address, String usr, String pwd) {
        this(name);
        configure(host_address, usr, pwd);
    }

    /**
     * Creates a new instance of a TelnetDevice.
     *
     * @param name the device name.
     * @param host_address the internet address (IP) of the host.
     * @param port the host port. Default telnet port is 23.
     * @param usr user name.
     * @param pwd user password.
     */
    public TelnetDevice(String name, String host_address, int port, String usr, String pwd) {
        this(name);
        configure(host_address, port, usr, pwd);
    }

    /**
     * Telnet timeout.
     */
    public class TelnetTimeoutException extends Device.DeviceException {

        /**
         * Inner classes, so they can only be created with an enclosing TelnetDevice instance.
         */
        public TelnetTimeoutException() {
            super(MessageManager.getCommunicationTimeoutExceptionMsg());
        }
    }

    /**
     * Telnet transmit exception.
     */
    public class TelnetWriteException extends Device.DeviceException {

        public TelnetWriteException(Throwable cause) {
            super(MessageManager.getTXDataExceptionMsg(), cause);
        }
    }

    @Override
    protected void doInitialize() throws DeviceInitializationException, ThreadInterruptedException {
        try {
            // A new client for each initialization. The handler is registered before any connect
            // so option negotiation during connect gets logged.
            mTC = new TelnetClient();
            mTC.registerNotifHandler(this);
            super.doInitialize();
        } catch (Exception ex) {
            // Any failure, including one from super.doInitialize(), surfaces as
            // DeviceInitializationException.
            throw new DeviceInitializationException(ex);
        }
    }

    @Override
    protected void doPing() throws DeviceException, ThreadInterruptedException {
        assertConnected();
    }

    /**
     * Sets the host address (IP).
     *
     * @param host_address the host address.
     */
    public void configure(String host_address) {
        // 23 is the standard telnet port; the credential overload uses it as well.
        configure(host_address, 23);
    }

    /**
     * Sets the host address (IP) and port.
     *
     * @param host_address the host address.
     * @param host_port the host port. Default telnet port is 23.
     */
    public void configure(String host_address, int host_port) {
        configure(host_address, host_port, null, null);
    }

    /**
     * Sets the host address (IP) and user credentials.
     *
     * @param host_address the host address.
     * @param usr user name.
     * @param pwd user password.
     */
    public void configure(String host_address, String usr, String pwd) {
        configure(host_address, 23, usr, pwd);
    }

    /**
     * Sets the host address (IP) and port.
     *
     * @param host_address the host address.
     * @param host_port the host port.
     * @param usr user name.
     * @param pwd user password.
     */
    public void configure(String host_address, int host_port, String usr, String pwd) {
        mHostAddress = host_address;
        mHostPort = host_port;
        mUser = usr;
        mPassword = pwd;
        // A null usr skips the login exchange in doConnect. The address is not checked until
        // connect.
        setConfigured(true);
    }
    /**
     * Used to end login lines, appended to commands in waitAnswer, and the default terminator for
     * getString and waitString. Logging passes it to replaceAll as a regular expression.
     */
    private String mLineSeparator = PlatformTools.getLineSeparator();

    /**
     * Gets the line separator.
     *
     * @return the line separator.
     */
    public String getLineSeparator() {
        return mLineSeparator;
    }

    /**
     * Sets the line separator.
     *
     * @param value the line separator.
     */
    public void setLineSeparator(String value) {
        mLineSeparator = value;
    }
    /**
     * REMOVE by default; run() applies it to each received chunk separately.
     */
    private EscapeSequenceStrategy mEscapeSequenceStrategy = EscapeSequenceStrategy.REMOVE;

    /**
     * Sets the escape sequence strategy.
     *
     * @param value the escape sequence strategy.
     */
    public void setEscapeSequenceStrategy(EscapeSequenceStrategy value) {
        mEscapeSequenceStrategy = value;
    }

    /**
     * Defines escape sequence strategies.
     *
     */
    public enum EscapeSequenceStrategy {

        /**
         * DO_NOTHING passes text unchanged; REMOVE drops ESC sequences; REPLACE_BY_NEWLINE puts
         * one platform line separator in place of each sequence, never two in a row.
         */
        DO_NOTHING,
        REMOVE,
        REPLACE_BY_NEWLINE
    }

    /**
     * Logs received telnet option negotiations.
     *
     * @param negotiation_code the negotiation command code.
     * @param option_code the telnet option code.
     */
    public void receivedNegotiation(int negotiation_code, int option_code) {
        // Codes 1 to 4 match TelnetNotificationHandler's RECEIVED_DO, RECEIVED_DONT, RECEIVED_WILL
        // and RECEIVED_WONT. Any other code is logged with the command shown as null.
        String command = null;
        if (negotiation_code == 1) {
            command = "DO";
        } else if (negotiation_code == 2) {
            command = "DONT";
        } else if (negotiation_code == 3) {
            command = "WILL";
        } else if (negotiation_code == 4) {
            command = "WONT";
        }
        log("Received " + command + " for option code " + option_code);
    }

    @Override
    protected synchronized void doConnect() throws DeviceException {
        try {
            mTC.connect(mHostAddress, mHostPort);
            mInputStream = mTC.getInputStream();
            mOutputStream = new PrintStream(mTC.getOutputStream(), true);
            // The login exchange runs before the listener starts because wait() reads mInputStream
            // directly, and a running listener would consume the prompts. Matching ignores case,
            // so "Login: " also matches.
            if (mUser != null) {
                wait(new String[] { "login: ", "user: " }, true);
                // The user name goes out only after a prompt arrives. A failed wait aborts the
                // connect before the listener thread exists.
                mOutputStream.write(DataTools.convertStringToByteArray(mUser + mLineSeparator));
                wait("password: ", true);
                mOutputStream.write(DataTools.convertStringToByteArray(mPassword + mLineSeparator));
            }
            mListeningThread = new Thread(this, "Thread-" + getName() + " listener");
            // Daemon, so an open connection does not keep the JVM alive.
            mListeningThread.setDaemon(true);
            mListeningThread.start();
        } catch (ConnectionFailureException ex) {
            // Rethrown unchanged so it is not wrapped a second time.
            throw ex;
        } catch (Exception ex) {
            throw new ConnectionFailureException(ex);
        }
    }
    Thread mListeningThread;

    @Override
    protected synchronized void doDisconnect() {
        try {
            // Disconnecting the client closes its streams so the listener's read in run() can
            // return. Each step has its own try, so a failure here still clears the listener.
            if (mTC != null && mTC.isConnected()) {
                mTC.disconnect();
            }
        } catch (Exception ex) {
            log(ex);
        }
        try {
            if (mListeningThread != null) {
                mListeningThread.interrupt();
                mListeningThread = null;
            }
        } catch (Exception ex) {
            log(ex);
        }
    }

    /**
     * Waits to specific sequence of bytes sent by the controller.
     *
     * @param pattern the sequence to wait for.
     * @param ignore_case true if case is ignored.
     * @return the string received.
     * @throws Device.CommunicationFailureException
     */
    private String wait(String pattern, boolean ignore_case) throws CommunicationFailureException {
        return wait(new String[] { pattern }, ignore_case);
    }

    /**
     * Reads single bytes straight from the stream, each taken as one char, until the text ends
     * with one of the patterns. Returns everything read, pattern included. The endsWith check runs
     * only when the byte equals a pattern's last char. An empty pattern fails at charAt(-1) and
     * surfaces as CommunicationFailureException.
     */
    private String wait(String[] patterns, boolean ignore_case) throws CommunicationFailureException {
        try {
            char[] last = new char[patterns.length];
            for (int i = 0; i < patterns.length; i++) {
                last[i] = patterns[i].charAt(patterns[i].length() - 1);
            }
            StringBuffer buffer = new StringBuffer();
            boolean found = false;
            char ch = (mInputStream.available() > 0) ? (char) mInputStream.read() : (char) -1;
            long start = System.currentTimeMillis();
            while (true) {
                if (ch == (char) -1) {
                    if (System.currentTimeMillis() - start > getTimeout()) {
                        throw new CommunicationFailureException("Timeout");
                    }
                    ThreadTools.sleepWaitLoop();
                } else {
                    buffer.append(ch);
                    for (int i = 0; i < patterns.length; i++) {
                        if (ignore_case) {
                            if (Character.toUpperCase(ch) == Character.toUpperCase(last[i])) {
                                if (buffer.toString().toUpperCase().endsWith(patterns[i].toUpperCase())) {
                                    return buffer.toString();
                                }
                            }
                        } else {
                            if (ch == last[i]) {
                                if (buffer.toString().endsWith(patterns[i])) {
                                    return buffer.toString();
                                }
                            }
                        }
                    }
                }
                ch = (mInputStream.available() > 0) ? (char) mInputStream.read() : (char) -1;
            }
        } catch (CommunicationFailureException e) {
            throw e;
        } catch (Exception e) {
            throw new CommunicationFailureException(e);
        }
    }

    /**
     * Sends an array of byte to the device.
     *
     * @param tx the array of byte to write.
     * @throws Device.DeviceException
     */
    public synchronized void write(byte[] tx) throws DeviceException {
        _write(tx);
    }

    /**
     * Simulated devices accept writes silently. Being synchronized keeps writes from different
     * threads from interleaving, including those coming through write(String).
     */
    private synchronized void _write(byte[] tx) throws DeviceException {
        if (isSimulated()) {
            return;
        }
        assertConnected();
        // The separator is shown as <n> so a command fits on one log line.
        log("TX: " + DataTools.convertByteArrayToString(tx).replaceAll(getLineSeparator(), "<n>"), Level.FINE);
        try {
            mOutputStream.write(tx);
            mOutputStream.flush();
        } catch (IOException ex) {
            // The failure is reported through onCommunicationFailure before the caller sees
            // TelnetWriteException.
            onCommunicationFailure();
            throw new TelnetWriteException(ex);
        }
    }

    /**
     * Sends a string to the device.
     *
     * @param str the string to write
     * @throws Device.DeviceException
     */
    public void write(String str) throws DeviceException {
        _write(DataTools.convertStringToByteArray(str));
    }

    /**
     * Removes escape sequences.
     *
     * @param str the string containing escape sequences.
     * @return the string without escape sequences.
     */
    private String removeEscapeSequences(String str) {
        // Handles ESC plus one char, ESC # plus one char, and ESC [ parameters up to the first
        // letter. Example: ESC[1;32mOK becomes "OK". A sequence cut off at the end of str drops
        // the rest of the string.
        boolean in_scape_sequence = false;
        StringBuffer ret = new StringBuffer();
        char c;
        for (int i = 0; i < str.length(); i++) {
            c = str.charAt(i);
            if (c == 0x1b) { // ESC (escape sequences start with this)
                i++;
                if (i >= str.length()) {
                    break;
                }
                c = str.charAt(i);
                if (c == '#') {
                    i++;
                    if (i >= str.length()) {
                        break;
                    }
                    c = str.charAt(i);
                }
                // Consumes the parameters, digits and ';' alike, together with the closing letter.
                if (c == '[') {
                    do {
                        i++;
                        if (i >= str.length()) {
                            break;
                        }
                        c = str.charAt(i);
                    } while (!Character.isLetter(c));
                }
                if (i >= str.length()) {
                    break;
                }
                // Uses the platform separator, not mLineSeparator. The endsWith check keeps
                // adjacent sequences from producing blank lines.
                if (mEscapeSequenceStrategy == EscapeSequenceStrategy.REPLACE_BY_NEWLINE && !ret.toString().endsWith(PlatformTools.getLineSeparator())) {
                    ret.append(PlatformTools.getLineSeparator());
                }
            } else {
                ret.append(c);
            }
        }
        return ret.toString();
    }

    /**
     * Listener loop. Reads chunks of up to 1024 bytes until read() returns -1, then disconnects
     * the device. A read of 0 bytes delivers nothing.
     */
    public void run() {
        try {
            byte[] buff = new byte[1024];
            String rx;
            int ret_read = 0;
            do {
                ret_read = mInputStream.read(buff);
                if (ret_read > 0) {
                    rx = DataTools.convertByteArrayToString(buff, 0, ret_read);
                    if (mEscapeSequenceStrategy != EscapeSequenceStrategy.DO_NOTHING) {
                        rx = removeEscapeSequences(rx);
                    }
                    // A chunk made only of escape sequences ends up empty and is neither logged
                    // nor buffered.
                    if (rx.length() > 0) {
                        log("RX: " + rx.replaceAll(getLineSeparator(), "<n>"), Level.FINE);
                        onRecString(rx);
                    }
                }
            } while (ret_read >= 0);
        } catch (Exception e) {
            // Any exception ends the loop but still reaches disconnect() below.
            log("Error in listening thread: " + e.getMessage());
        }
        log("Exiting listening thread");
        disconnect();
    }
    /**
     * Received chunks in arrival order. Every access holds its lock because the listener thread
     * appends concurrently.
     */
    final ArrayList<String> msg_buf = new ArrayList<String>();

    /**
     * Creates an event onRecString. Descendent classes can override this method
     * to process received string.
     *
     * @param str the received string.
     */
    protected void onRecString(String str) {
        // An override that does not call super leaves msg_buf empty, so getString and waitString
        // never see data.
        synchronized (msg_buf) {
            msg_buf.add(str);
        }
    }

    /**
     * Reads the available (buffered) string.
     *
     * @return the string or null if no string was received yet.
     */
    private String read() {
        // Takes everything buffered; a caller that uses only part must put the rest back.
        synchronized (msg_buf) {
            if (msg_buf.size() == 0) {
                return null;
            }
            String ret = "";
            for (String s : msg_buf.toArray(new String[0])) {
                ret += s;
            }
            msg_buf.clear();
            return ret;
        }
    }

    /**
     * Discards the buffered strings.
     */
    public synchronized void flush() {
        try {
            // The text read is discarded and exceptions are ignored.
            read();
        } catch (Exception ex) {
        }
    }

    /**
     * Indicates whether there is available string.
     *
     * @return true if a string in available for reading.
     */
    public boolean hasAvailableString() {
        synchronized (msg_buf) {
            return msg_buf.size() > 0;
        }
    }

    /**
     * Reads the available string based on the line separator.
     *
     * @return the string.
     * @throws Device.DeviceException
     * @throws org.renveno.ThreadInterruptedException
     */
    public synchronized String getString() throws DeviceException, ThreadInterruptedException {
        return getString(getLineSeparator());
    }

    /**
     * Reads the available string.
     *
     * @param terminator end of transmission.
     * @return the string.
     * @throws Device.DeviceException
     * @throws org.renveno.ThreadInterruptedException
     */
    public synchronized String getString(final String terminator) throws DeviceException, ThreadInterruptedException {
        // The lock is held from read() until the remainder is re-added, so the listener cannot
        // append in between and the remainder stays first.
        synchronized (msg_buf) {
            String ret = read();
            if (ret == null || terminator == null) {
                return ret;
            }

            // there is terminator?
            int index_terminator = ret.lastIndexOf(terminator);
            // Splits at the last terminator: "A\nB\nC" with "\n" returns "A\nB" and re-buffers
            // "C". Without a terminator everything is put back and null returned.
            if (index_terminator < 0) {
                msg_buf.add(ret);
                return null;
            }

            // buffers remaining data
            if (index_terminator + terminator.length() < ret.length()) {
                msg_buf.add(ret.substring(index_terminator + terminator.length()));
            }

            // return data
            return ret.substring(0, index_terminator);
        }
    }

    public String waitString(int timeout, String terminator) throws DeviceException, ThreadInterruptedException {
        return waitString(timeout, terminator, 1);
    }

    /**
     * Waits for a string based on a terminator.
     *
     * @param timeout ms to wait for receiving (0 for infinite).
     * @param terminator end of transmission.
     * @param expexted_rows number of terminators to wait for.
     * @return the string received.
     * @throws Device.DeviceException
     * @throws org.renveno.ThreadInterruptedException
     */
    public synchronized String waitString(int timeout, String terminator, int expexted_rows) throws DeviceException, ThreadInterruptedException {
        // Simulated devices return null. Chunks accumulate in buf across polls until it holds
        // expexted_rows terminators.
        if (isSimulated()) {
            return null;
        }
        String buf = "";
        long init = System.currentTimeMillis();
        while (true) {
            synchronized (msg_buf) {
                String ret = read();
                if (ret != null) {
                    // Without a terminator the first available text is returned whole.
                    if (terminator == null) {
                        return ret;
                    }
                    buf += ret;
                    // Example with "\n" and expexted_rows 2: chunks "a\n" then "b\nc" give buf
                    // "a\nb\nc", so "a\nb" is returned and "c" re-buffered.
                    if (DataTools.countSubstrings(buf, terminator) >= expexted_rows) {
                        // there is terminator?
                        int index_terminator = buf.lastIndexOf(terminator);
                        if (index_terminator >= 0) {
                            // buffers remaining data
                            if (index_terminator + terminator.length() < buf.length()) {
                                msg_buf.add(buf.substring(index_terminator + terminator.length()));
                            }
                            // return data
                            return buf.substring(0, index_terminator);
                        }
                    }
                }
            }
            // A timeout of 0 or less waits forever. The check and the sleep sit outside the
            // msg_buf lock so the listener can append meanwhile. On timeout, text already moved
            // into buf is not put back into msg_buf.
            if (timeout > 0 && System.currentTimeMillis() - init > timeout) {
                throw new TelnetTimeoutException();
            }
            ThreadTools.sleepWaitLoop();
        }
    }

    /**
     * Waits for a string sent by the device.
     *
     * @param timeout ms to wait for receiving (0 for infinite).
     * @return the string received.
     * @throws Device.DeviceException
     * @throws org.renveno.ThreadInterruptedException
     */
    public synchronized String waitString(int timeout) throws DeviceException, ThreadInterruptedException {
        return waitString(timeout, getLineSeparator());
    }

    /**
     * Waits for a answer to a given command based on the line separator.
     *
     * @param tx the command to send.
     * @param timeout ms to wait for receiving (0 for infinite).
     * @return the string received.
     * @throws Device.DeviceException
     * @throws org.renveno.ThreadInterruptedException
     */
    public synchronized String waitAnswer(String tx, int timeout) throws DeviceException, ThreadInterruptedException {
        return waitAnswer(tx, timeout, getLineSeparator());
    }

    /**
     * Waits for a answer to a given command based on the line separator.
     *
     * @param tx the command to send.
     * @param timeout ms to wait for receiving (0 for infinite).
     * @param retries number of retries.
     * @return the string received.
     * @throws Device.DeviceException
     * @throws org.renveno.ThreadInterruptedException
     */
    public synchronized String waitAnswer(String tx, int timeout, int retries) throws DeviceException, ThreadInterruptedException {
        return waitAnswer(tx, timeout, retries, 1);
    }

    public synchronized String waitAnswer(String tx, int timeout, int retries, int expexted_rows) throws DeviceException, ThreadInterruptedException {
        return waitAnswer(tx, timeout, retries, getLineSeparator(), expexted_rows);
    }

    /**
     * Waits for a answer to a given command based on a terminator.
     *
     * @param tx the command to send.
     * @param timeout ms to wait for receiving (0 for infinite).
     * @param terminator end of transmission.
     * @return the string received.
     * @throws Device.DeviceException
     * @throws org.renveno.ThreadInterruptedException
     */
    public String waitAnswer(String tx, int timeout, String terminator) throws DeviceException, ThreadInterruptedException {
        return waitAnswer(tx, timeout, terminator, 1);
    }

    public synchronized String waitAnswer(String tx, int timeout, String terminator, int expexted_rows) throws DeviceException, ThreadInterruptedException {
        // Discards earlier unread output so it is not taken as the answer.
        flush();
        if (terminator != null) {
            // The line separator, not the terminator, ends the command. With a null terminator tx
            // is sent unchanged.
            tx += getLineSeparator(); // sends the line terminator
        }
        write(tx);
        return waitString(timeout, terminator, expexted_rows);
    }

    /**
     * Waits for a answer to a given command.
     *
     * @param tx the command to send.
     * @param timeout ms to wait for receiving (0 for infinite).
     * @param retries number of retries.
     * @param terminator end of transmission.
     * @param expexted_rows number of terminators to wait for.
     * @return the string received.
     * @throws Device.DeviceException
     * @throws org.renveno.ThreadInterruptedException
     */
    public synchronized String waitAnswer(String tx, int timeout, int retries, String terminator, int expexted_rows) throws DeviceException, ThreadInterruptedException {
        DeviceException last_ex = null;
        // Each attempt flushes and resends the command. retries of 1 or less means one attempt.
        // Only DeviceException is retried, and the last one is rethrown.
        for (int retry = 1;; retry++) {
            try {
                return waitAnswer(tx, timeout, terminator, expexted_rows);
            } catch (DeviceException ex) {
                last_ex = ex;
                if (retry >= retries) {
                    throw last_ex;
                }
            }
        }
    }
}
