package org.renveno.task;

import java.util.ArrayList;
import java.util.logging.Level;

import org.renveno.BaseException;
import org.renveno.Disposable;
import org.renveno.MessageManager;
import org.renveno.data.Loggable;

/**
 * This class implements an Active Object that is a processing element that can send messagges to be sequentially
 * processed, so that an Active Object implements a mutual exclusion processing while being asynchronous.
 */
public class ActiveObject extends Loggable implements Message.MessageListener, Disposable {

    /**
     * exception
     */
    public static class MessageStateException extends BaseException {

        public MessageStateException() {
            super(MessageManager.getMessageStateExceptionMsg());
        }
    }
    /**
     * exception
     */
    public static class MessageBufferOverrunException extends BaseException {

        public MessageBufferOverrunException() {
            super(MessageManager.getMessageBufferOverrunExceptionMsg());
        }
    }
    /**
     * Separate event loop thread
     */
    private Thread mEventThread;
    /**
     * Event queue
     */
    private final ArrayList<Message> mEventList;

    /**
     * Default constructor
     */
    public ActiveObject() {
        this(null);
    }

    /**
     * Constructor with name assignment
     *
     * @param name
     */
    public ActiveObject(String name) {
        super();
        mName = name;
        mEventList = new ArrayList<>();
        // The thread name is built from toString(), which reads mName, so mName must be assigned
        // before this line. An unnamed object gets the thread "Thread-Active Object".
        mEventThread = new Thread("Thread-" + toString()) {

            @Override
            public void run() {
                runEventLoop();
            }
        };
        // The thread is a daemon, so an idle event loop never keeps the JVM from exiting.
        mEventThread.setDaemon(true);
        mEventThread.start();
    }

    /*-------------------------------------------------------------------------
     * Properties
     -------------------------------------------------------------------------*/
    private int mMaxMessageQueueSize = -1;

    /**
     * Max message buffer size (-1 means infinite)
     *
     * @return size
     */
    public int getMaxMessageQueueSize() {
        return mMaxMessageQueueSize;
    }

    /**
     * Max message buffer size (-1 means infinite)
     *
     * @param size
     */
    public void setMaxMessageQueueSize(int size) {
        mMaxMessageQueueSize = size;
    }

    @Override
    public void dispose() {
        super.dispose();
        // Interrupting wakes the loop if it is blocked in wait(). Clearing the field also ends the
        // loop, because the loop condition checks for null.
        if (mEventThread != null) {
            if (mEventThread.isAlive()) {
                mEventThread.interrupt();
            }
            mEventThread = null;
        }
        // Queued messages are dropped unprocessed. notifyAll wakes the loop so it re-checks
        // isDisposed() and exits.
        synchronized (mEventList) {
            mEventList.clear();
            mEventList.notifyAll();
        }
    }

    /**
     * Loops while active processing message list
     */
    private void runEventLoop() {
        // The loop ends on dispose, when mEventThread is cleared, or on interrupt.
        while (!isDisposed() && (mEventThread != null) && !Thread.currentThread().isInterrupted()) {
            try {
                Message msg = null;
                synchronized (mEventList) {
                    if (!mEventList.isEmpty()) {
                        // The head of the list is always the next message to run, because
                        // postMessage inserts in priority order.
                        msg = mEventList.remove(0);
                    } else {
                        // wait() releases the monitor. It is woken by postMessage or dispose, and
                        // the loop then re-checks the queue.
                        mEventList.wait();
                    }
                }
                if (msg != null) {
                    // The message runs outside the lock, so posters are not blocked while it
                    // executes. Messages still run one at a time because only this thread removes
                    // them.
                    processMessage(msg);
                }
            } catch (Exception ex) {  //  ThreadInterrupted or others
                // An interrupt caused by dispose lands here and is not logged.
                if (!isDisposed()) {
                    log(ex);
                }
            }
        }
    }

    /**
     * Message processing method
     *
     * @param msg
     */
    private void processMessage(Message msg) {
        log("Processing " + msg.toString(), Level.FINE);
        // execute() calls back onMessage on this object. Failures are stored in the message rather
        // than thrown here.
        msg.execute(this);
    }

    /**
     * Sends a message to be sequentially processed in this active object (waits until processed, with no timeout set).
     *
     * @param msg
     * @return implementation specific result object
     * @throws org.renveno.BaseException
     * @see onMessage(Message msg)
     */
    public Object sendMessage(Message msg) throws BaseException {
        return sendMessage(msg, 0);
    }

    /**
     * Sends a message to be sequentially processed in this active object (waits until processed, with a timeout set).
     *
     * @param msg
     * @param timeout_ms (process message) timeout or 0 for no timeout
     * @return implementation specific result object
     * @throws org.renveno.BaseException
     * @see onMessage(Message msg)
     */
    public Object sendMessage(Message msg, int timeout_ms) throws BaseException {
        // A timeout of 0 or less waits without limit. On timeout the exception is thrown, but the
        // message stays queued and may still run later.
        postMessage(msg);
        if (timeout_ms > 0) {
            msg.waitProcessed(timeout_ms);
        } else {
            msg.waitProcessed();
        }
        return msg.checkResult();
    }

    /**
     * Posts a message or sequentially processing in this active object.
     *
     * @param msg
     * @throws org.renveno.BaseException
     * @see onMessage(Message msg)
     */
    public void postMessage(Message msg) throws BaseException {
        // After dispose, posting does nothing and throws nothing.
        if (!isDisposed()) {
            // A message can be posted only once: initialize() sets a nonzero posted timestamp that
            // is never cleared, so a reused message throws MessageStateException.
            if (msg.isPosted()) {
                throw new MessageStateException();
            }
            synchronized (mEventList) {
                // A limit of 0 or less means unbounded. For example, with a limit of 3 and 3
                // queued, the fourth post throws.
                if ((mMaxMessageQueueSize > 0) && (mEventList.size() >= mMaxMessageQueueSize)) {
                    throw new MessageBufferOverrunException();
                }
                log("Posting " + msg.toString(), Level.FINE);
                // The message is initialized inside the lock, so its state is reset before the
                // event thread can take it.
                msg.initialize();
                int index = 0;
                // The queue stays ordered high, then normal, then low, first in first out within
                // each priority. For example, in [H, N, L] a new normal goes to index 2 (before L)
                // and a new high goes to index 1.
                switch (msg.getPriority()) {
                    case low:
                        index = mEventList.size();
                        break;
                    case normal:
                        while (index < mEventList.size() && mEventList.get(index).getPriority() != Message.Priority.low) {
                            index++;
                        }
                        break;
                    case high:
                        while (index < mEventList.size() && mEventList.get(index).getPriority() == Message.Priority.high) {
                            index++;
                        }
                }
                mEventList.add(index, msg);
                mEventList.notifyAll();
            }
        }
    }

    /**
     * Overridable.
     *
     * @param msg
     * @return implementation-specific result
     * @throws org.renveno.BaseException
     */
    public Object onMessage(Message msg) throws BaseException {
        // Default handler; subclasses override to give messages meaning.
        return true;
    }

    /*-------------------------------------------------------------------------
     * Properties
     -------------------------------------------------------------------------*/
    private String mName;

    /**
     * Object name
     *
     * @return name
     */
    public String getName() {
        return mName;
    }

    @Override
    public String toString() {
        if (getName() != null) {
            return getName();
        } else {
            return "Active Object";
        }
    }
}
