/*
 * Routes log messages and exceptions by level. A level set on this object takes precedence over
 * the attached logger's level, and with neither the threshold is Level.OFF. Entries below the
 * threshold go to Logger.traceBlackBox, others go to the attached logger or, if none is set, to
 * Logger.logToStdout.
 */
package org.renveno.data;

import java.util.logging.Level;

import org.renveno.DisposableImpl;

public class Loggable extends DisposableImpl {
    
    private volatile Level mLoggingLevel = null;
    private volatile Logger mLogger = null;
    
    /**
     * The explicit level wins over the logger's own level; OFF as the fallback makes every level
     * except OFF count as below the threshold.
     */
    protected Level getLogLevel() {
        if (mLoggingLevel != null)
            return mLoggingLevel;
        if (mLogger != null)
            return mLogger.getLevel();
        return Level.OFF;
    }
    
    protected boolean isLogLevelEnabled (Level level) {
        return (level.intValue() >= getLogLevel().intValue());
    }
    
    public void setLogLevel (Level logging_level) {
        mLoggingLevel = logging_level;
    }
    
    /**
     * Clearing to null makes getLogLevel fall back to the attached logger's level.
     */
    public void resetLogLevel() {
        setLogLevel (null);
    }
    
    public void setLogger (Logger logger) {
        mLogger = logger;
    }
    
    public Logger getLogger() {
        return mLogger;
    }
    
    protected void log (Exception ex) {
        log (ex, Level.WARNING);
    }
    
    protected void log (Exception ex, Level level) {
        log (this, ex, level);
    }
    
    public void log (Object origin, Exception ex) {
        log (origin, ex, Level.WARNING);
    }
    
    /**
     * For example, with threshold WARNING (900), an INFO entry (800) is below it and goes to
     * traceBlackBox.
     */
    public void log (Object origin, Exception ex, Level level) {
        if (level.intValue() < getLogLevel().intValue())
            Logger.traceBlackBox (origin, ex, level);
        else if (mLogger != null)
            mLogger.append (origin, ex, level);
        else
            Logger.logToStdout (origin, ex, level);
    }
    
    protected void log (String description) {
        log (description, Level.INFO);
    }
    
    protected void log (String description, Level level) {
        log (this, description, level);
    }
    
    public void log (Object origin, String description) {
        log (origin, description, Level.INFO);
    }
    
    public void log (Object origin, String description, Level level) {
        if (level.intValue() < getLogLevel().intValue())
            Logger.traceBlackBox (origin, description, level);
        else if (mLogger != null)
            mLogger.append (origin, description, level);
        else
            Logger.logToStdout (origin, description, level);
    }
    
    /**
     * When set, toString returns this object's text instead of the default.
     */
    private Object mSource = null;
    
    @Override
    public String toString() {
        if (mSource == null)
            return super.toString();
        return mSource.toString();
    }
    
    public void setSource (Object source) {
        mSource = source;
    }
}
