/*
 * Record of one alarm occurrence. It is created active, with its begin time stamped at
 * construction. setInactive and setAcknowledged each stamp their own time only on the first call,
 * so repeated calls keep the original moment. Timestamps stay -1 until set, and every formatted
 * date or time getter returns an empty string for a value of zero or less. The file location and
 * unique ID are plain stored values that the protected setters can replace.
 */
package org.renveno.ctrl;

import org.renveno.MessageManager;
import org.renveno.data.DataTools;

public class Alarm {

    private final String desc;
    private final int id;
    private boolean mActive;
    private boolean mAcknowledged;
    /**
     * The -1 initial values act as "not yet happened" markers for the formatted getters below.
     */
    private long mBeginTimestamp = -1;
    private long mEndTimestamp = -1;
    private long mAcknowledgedTimestamp = -1;
    private long mFileLocation = -1;
    private long mUniqueID = -1;
    /**
     * Static counter shared by all instances; each constructor call increments it and seeds
     * mFileLocation with the new value, so the first alarm gets 1.
     */
    private static long mInstanceCount = 0;
    private final Object origin;

    public Alarm(int id, String desc, Object origin) {
        this.desc = desc;
        this.id = id;
        mActive = true;
        mAcknowledged = false;
        this.origin = origin;
        mBeginTimestamp = System.currentTimeMillis();
        mInstanceCount++;
        mFileLocation = mInstanceCount;
    }

    public int getID() {
        return id;
    }

    protected void setFileLocation(long value) {
        mFileLocation = value;
    }

    protected long getFileLocation() {
        return mFileLocation;
    }

    protected void setUniqueID(long value) {
        mUniqueID = value;
    }

    protected long getUniqueID() {
        return mUniqueID;
    }

    /**
     * With no description, a text is built from the localized alarm word and the id, for example
     * id 7 gives the alarm word followed by " #7".
     */
    public String getDescription() {
        if (desc == null) {
            return MessageManager.getAlarmStr() + " #" + id;
        } else {
            return desc;
        }
    }

    @Override
    public String toString() {
        // Fields are joined with " - ". An alarm that is still active has an empty end part, so
        // the result reads begin, " -  - ", origin, " - ", description.
        return getBegin() + " - " + getEnd() + " - " + getOriginName() + " - " + getDescription();
    }

    /**
     * The first transition records the end time. Later calls do nothing, so the stamp cannot be
     * pushed forward.
     */
    public void setInactive() {
        if (mActive) {
            mEndTimestamp = System.currentTimeMillis();
            mActive = false;
        }
    }

    public void setAcknowledged() {
        if (!mAcknowledged) {
            mAcknowledgedTimestamp = System.currentTimeMillis();
            mAcknowledged = true;
        }
    }

    public boolean isActive() {
        return mActive;
    }

    public boolean isAcknowledged() {
        return mAcknowledged;
    }

    public String getBeginTime() {
        // A begin stamp of zero or less, such as one set by the default value, produces "" instead
        // of a formatted epoch date.
        if (mBeginTimestamp <= 0) {
            return "";
        } else {
            return DataTools.getTimeStr(MessageManager.getTimeFormat(), mBeginTimestamp);
        }
    }

    public String getBeginDate() {
        if (mBeginTimestamp <= 0) {
            return "";
        } else {
            return DataTools.getTimeStr(MessageManager.getDateFormat(), mBeginTimestamp);
        }
    }

    public String getEndTime() {
        if (mEndTimestamp <= 0) {
            return "";
        } else {
            return DataTools.getTimeStr(MessageManager.getTimeFormat(), mEndTimestamp);
        }
    }

    public String getEndDate() {
        if (mEndTimestamp <= 0) {
            return "";
        } else {
            return DataTools.getTimeStr(MessageManager.getDateFormat(), mEndTimestamp);
        }
    }

    public String getAcknowledgedTime() {
        if (mAcknowledgedTimestamp <= 0) {
            return "";
        } else {
            return DataTools.getTimeStr(MessageManager.getTimeFormat(), mAcknowledgedTimestamp);
        }
    }

    public String getAcknowledgedDate() {
        if (mAcknowledgedTimestamp <= 0) {
            return "";
        } else {
            return DataTools.getTimeStr(MessageManager.getDateFormat(), mAcknowledgedTimestamp);
        }
    }

    /**
     * Same as getBeginDate and getBeginTime, but uses the combined date-time format. toString uses
     * it.
     */
    public String getBegin() {
        if (mBeginTimestamp <= 0) {
            return "";
        } else {
            return DataTools.getTimeStr(MessageManager.getDateTimeFormat(), mBeginTimestamp);
        }
    }

    public String getEnd() {
        if (mEndTimestamp <= 0) {
            return "";
        } else {
            return DataTools.getTimeStr(MessageManager.getDateTimeFormat(), mEndTimestamp);
        }
    }

    public String getAcknowledged() {
        if (mAcknowledgedTimestamp <= 0) {
            return "";
        } else {
            return DataTools.getTimeStr(MessageManager.getDateTimeFormat(), mAcknowledgedTimestamp);
        }
    }

    public long getBeginTimestamp() {
        return mBeginTimestamp;
    }

    public long getEndTimestamp() {
        return mEndTimestamp;

    }

    public long getAcknowledgedTimestamp() {
        return mAcknowledgedTimestamp;
    }

    public Object getOrigin() {
        return origin;
    }

    /**
     * A null origin is shown as the literal text "null", so toString never fails on it.
     */
    public String getOriginName() {
        if (origin == null) {
            return "null";
        } else {
            return origin.toString();
        }
    }
}
