package org.renveno.task;

import org.renveno.BaseException;
import org.renveno.ExternalException;
import org.renveno.MessageManager;
import org.renveno.ThreadInterruptedException;
import org.renveno.ThreadTools;

/**
 * Message pattern where a object can send a message to another object to process indirectly the message (a listener is needed).
 *
 * <p>
 * A message can be sent asynchronously through a queue or post with a thread or the like, or synchronously (wait for message processing completion).
 */
public class Message {

    /**
     * Priority of message execution
     */
    public enum Priority {

        low,
        normal,
        high
    }

    /**
     * MessageListener
     */
    interface MessageListener {

        /**
         * Callback to process the message
         *
         * @param msg to process
         * @return return an object (implementation-specific)
         * @throws org.renveno.BaseException
         */
        public Object onMessage(Message msg) throws BaseException;
    }

    /**
     * Exception
     */
    public class MessageProcessingTimeoutException extends BaseException {

        MessageProcessingTimeoutException() {
            super(MessageManager.getMessageProcessingTimeoutExceptionMsg());
        }
    }

    /**
     * Exception
     */
    public class MessageNotProcessedException extends BaseException {

        MessageNotProcessedException() {
            super(MessageManager.getMessageNotProcessedExceptionMsg());
        }
    }
    /**
     * post time
     */
    private volatile long mPostedTimestamp = 0,  mProcessedTimestamp = 0;

    /**
     * Get the post time
     *
     * @return time in ms
     */
    public long getPostedTimestamp() {
        return mPostedTimestamp;
    }

    /**
     * Get processing time
     *
     * @return time in ms
     */
    public long getProcessedTimestamp() {
        return mProcessedTimestamp;
    }

    private final String mName;
    private final Object mValue;

    public Message(String name, Object value) {
        mName = name;
        mValue = value;
    }

    public Message(int id, Object value) {
        // The numeric id is stored as the name; getId() parses it back.
        this(String.valueOf(id), value);
    }

    /**
     * New messages default to normal priority.
     */
    private Priority mPriority = Priority.normal;

    public void setPriority(Priority priority) {
        mPriority = priority;
    }

    public Priority getPriority() {
        return mPriority;
    }

    /**
     * Initialize for posting
     */
    protected void initialize() {
        // A nonzero posted timestamp marks the message as posted for good. The processed timestamp
        // is reset.
        mProcessedTimestamp = 0;
        mPostedTimestamp = System.currentTimeMillis();
        mResult = null;
        mBackgroundException = null;
    }

    @Override
    public String toString() {
        return "Message:" + mName + " Value:" + String.valueOf(mValue) + " Posted:" + String.valueOf(isPosted()) + " Processed:" + String.valueOf(isProcessed());
    }

    public Object getValue() {
        return mValue;
    }

    public String getName() {
        return mName;
    }

    public int getId() {
        // Works only for numeric names, such as those built from an int id; any other name throws
        // NumberFormatException.
        return Integer.parseInt(mName);
    }

    private Object mResult = null;
    private BaseException mBackgroundException = null;

    protected void setResult(Object result) {
        mResult = result;
        // The timestamp is set after the result, so a waiter that sees isProcessed() true finds
        // the result already stored.
        mProcessedTimestamp = System.currentTimeMillis();
    }

    protected void setBackgroundException(BaseException exception) {
        mBackgroundException = exception;
        mProcessedTimestamp = System.currentTimeMillis();
    }

    public boolean isProcessed() {
        // The timestamp doubles as the processed flag: 0 means not yet processed.
        return mProcessedTimestamp != 0;
    }

    public void waitProcessed() throws ThreadInterruptedException {
        while (!isProcessed()) {
            // Polls without a timeout; returns only once processed or when interrupted.
            ThreadTools.sleepWaitLoop();
        }
    }

    public void waitProcessed(int timeout_ms) throws ThreadInterruptedException, MessageProcessingTimeoutException {
        long init = System.currentTimeMillis();
        while (!isProcessed()) {
            // A timeout of 0 or less waits without limit. For example, 500 throws once more than
            // 500 ms have passed. A timed-out message stays wherever it was queued.
            if (timeout_ms > 0 && (System.currentTimeMillis() - init) > timeout_ms) {
                throw new MessageProcessingTimeoutException();
            }
            ThreadTools.sleepWaitLoop();
        }
    }

    public boolean isPosted() {
        return mPostedTimestamp != 0;
    }

    /**
     * Result of execution if previously posted (sending) to an ActiveObject
     *
     * @return object (implementation-dependent)
     */
    public synchronized Object getResult() {
        return mResult;
    }

    /**
     * Result of execution if previously posted (sending) to an ActiveObject
     *
     * @return object (implementation-dependent)
     * @throws org.renveno.BaseException
     */
    public synchronized Object checkResult() throws BaseException {
        // Order matters: first not processed, then the stored exception, then the result (which
        // may be null).
        if (!isProcessed()) {
            throw new MessageNotProcessedException();
        }
        if (mBackgroundException != null) {
            throw mBackgroundException;
        } else {
            return mResult;
        }
    }

    /**
     * Call a MessageListener method with this message as parameter. No exception is thrown as they are incapsulated as background exceptions in order to gather the result of all messages in the same way
     *
     * @param target ActiveObject or other MessageListener
     * @see ActiveObject
     * @see MessageListener
     */
    protected void execute(Object target) {
        try {
            // The target must implement MessageListener. Any other target's failure is caught
            // below and wrapped.
            Object ret = ((MessageListener) target).onMessage(this);
            setResult(ret);
        } catch (BaseException ex) {
            setBackgroundException(ex);
        } catch (Exception ex) {
            setBackgroundException(new ExternalException(ex));
        }
    }
}
