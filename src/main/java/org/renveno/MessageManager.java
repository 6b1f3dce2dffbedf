/*
 * Serves localized texts from a ResourceBundle chosen by the current locale. A static block loads
 * the bundle for the default locale when the class is initialized, and config swaps the locale and
 * bundle at runtime. Five format and separator strings are cached lazily in volatile fields, and
 * each config call drops them so they are reread from the new bundle. Every other public getter
 * looks its key up on each call. Subclasses and same-package code can read the bundles of other
 * packages through the protected getString overloads, which always use the current locale.
 */
package org.renveno;

import java.util.Locale;
import java.util.ResourceBundle;

public class MessageManager {
    /**
     * Locale used for every bundle lookup, both this class's own bundle and the per-package ones
     * reached through the protected getString overloads.
     */
    private static Locale mLocale = Locale.getDefault();
    /**
     * Bundle for this class's own package, org.renveno; it is set only by config and read by the
     * private getString.
     */
    private static ResourceBundle mResourceBundle;
    /**
     * Lazy caches, where null means the key has not yet been read from mResourceBundle. volatile
     * makes a value written by one thread visible to readers on other threads. Two threads calling
     * the same getter at once may both do the lookup, and the later write wins.
     */
    private static volatile String mDateFormat = null;
    private static volatile String mTimeFormat = null;
    private static volatile String mTimeWithMilissecondsFormat = null;
    private static volatile String mDateTimeFormat = null;
    private static volatile String mArraySeparator = null;

    static {
        // Loads the bundle when the class is initialized, so any getter works without an explicit
        // config call. A missing bundle ends the process here, before the first getter returns.
        config(Locale.getDefault());
    }

    private static String getBundleName(Package p) {
        // For package org.renveno this gives the base name "org.renveno.resources.MessagesBundle". It
        // resolves to files such as org/renveno/resources/MessagesBundle_de.properties on the class
        // path.
        return p.getName()+".resources.MessagesBundle";
    }

    private static ResourceBundle getBundle() {
        return mResourceBundle;
    }

    /**
     * Looks up the bundle for package p under the current mLocale. ResourceBundle.getBundle goes
     * from the most specific candidate to the base bundle. For locale pt_BR it tries
     * MessagesBundle_pt_BR, then MessagesBundle_pt, then the default locale's candidates, then
     * MessagesBundle itself. It keeps loaded bundles in its own cache, so repeated calls do not
     * reload them.
     */
    private static ResourceBundle getBundle(Package p) {
        try {
            return ResourceBundle.getBundle(getBundleName(p), mLocale);
        }
        catch (Throwable t) {
            System.out.println(t);
            System.exit(1);
            // Never runs, since System.exit does not return normally; Java still needs a return on
            // this path for the method to be valid.
            return null;
        }
    }

    /**
     * mLocale must be assigned before getBundle runs, because getBundle reads it. The caches are
     * cleared after the new bundle is in place, so the next cached-getter call reads from the new
     * bundle rather than keeping the previous locale's text.
     */
    public static void config(Locale locale) {
        mLocale = locale;
        // Always loads the bundle of MessageManager's own package, whatever package the caller of
        // config is in.
        mResourceBundle = getBundle(MessageManager.class.getPackage());
        clearBufferedVariables();
    }
    
    /**
     * Convenience form of config. For example, config("de", "CH") builds the locale de_CH, whose
     * lookup falls back to MessagesBundle_de when no bundle exists for that country.
     */
    public static void config(String language, String country) {
        config(new Locale(language, country));
    }

    /**
     * Reads key str from the bundle of c's package. A class in package x.y would read
     * x.y.resources.MessagesBundle, so other packages keep their own texts while sharing the
     * current locale.
     */
    protected static String getString(Class c, String str) {
        return getString(c.getPackage(), str);
    }

    /**
     * Fetches the package bundle on every call instead of storing it, so the result follows later
     * config calls. An unknown key throws MissingResourceException from ResourceBundle.getString,
     * while a missing bundle exits the process in getBundle.
     */
    protected static String getString(Package p, String str) {
        return getBundle(p).getString(str);
    }

    /**
     * Every public getter below goes through this method. An absent key throws the unchecked
     * MissingResourceException to the caller rather than returning a default.
     */
    private static String getString(String str) {
        // Reads from the bundle loaded by the last config call, in org.renveno.
        return mResourceBundle.getString(str);
    }

    /**
     * Called only by config. Resetting each cache to null makes its getter reread the key on next
     * use. Any new cached field must be reset here too, or it would keep the previous locale's
     * text.
     */
    private static void clearBufferedVariables() {
        mDateFormat = null;
        mTimeFormat = null;
        mTimeWithMilissecondsFormat = null;
        mDateTimeFormat = null;
        mArraySeparator = null;
    }

    /**
     * The first call after class initialization or after config reads the key, and later calls
     * return the stored string. ResourceBundle.getString never yields null, so once set the field
     * stays non-null until the next config.
     */
    public static String getDateFormat() {
        if (mDateFormat == null) mDateFormat = getString("DateFormat");
        return mDateFormat;
    }

    public static String getTimeFormat() {
        if (mTimeFormat == null) mTimeFormat = getString("TimeFormat");
        return mTimeFormat;
    }

    /**
     * Same read-once scheme as getDateFormat, and likewise reset by config.
     */
    public static String getTimeWithMilissecondsFormat() {
        if (mTimeWithMilissecondsFormat == null) mTimeWithMilissecondsFormat = getString("TimeWithMilissecondsFormat");
        return mTimeWithMilissecondsFormat;
    }

    public static String getDateTimeFormat() {
        if (mDateTimeFormat == null) mDateTimeFormat = getString("DateTimeFormat");
        return mDateTimeFormat;
    }

    /**
     * Last of the five cached getters; the ones below it have no cache field to clear.
     */
    public static String getArraySeparator() {
        if (mArraySeparator == null) mArraySeparator = getString("ArraySeparator");
        return mArraySeparator;
    }

    /**
     * From here on no getter caches its result. Each call reads the current bundle, so a config
     * call takes effect at once, at the cost of one bundle lookup per call.
     */
    public static String getBeginStr() {
        return getString("BeginStr");
    }

    public static String getEndStr() {
        return getString("EndStr");
    }

    public static String getDateStr() {
        return getString("DateStr");
    }

    public static String getTimeStr() {
        return getString("TimeStr");
    }

    public static String getLevelStr() {
        return getString("LevelStr");
    }

    public static String getOriginStr() {
        return getString("OriginStr");
    }

    public static String getDescriptionStr() {
        return getString("DescriptionStr");
    }

    public static String getValueStr() {
        return getString("ValueStr");
    }

    public static String getTimestampStr() {
        return getString("TimestampStr");
    }

    public static String getClassStr() {
        return getString("ClassStr");
    }

    public static String getDeviceStr() {
        return getString("DeviceStr");
    }

    public static String getPanelStr() {
        return getString("PanelStr");
    }

    public static String getPortStr() {
        return getString("PortStr");
    }

    public static String getViewStr() {
        return getString("ViewStr");
    }

    public static String getStartStr() {
        return getString("StartStr");
    }

    public static String getStopStr() {
        return getString("StopStr");
    }

    public static String getOnStr() {
        return getString("OnStr");
    }

    public static String getOffStr() {
        return getString("OffStr");
    }

    public static String getUnknownStr() {
        return getString("UnknownStr");
    }

    public static String getRemoveMarkersStr() {
        return getString("RemoveMarkersStr");
    }

    public static String getAddMarkersStr() {
        return getString("AddMarkersStr");
    }

    public static String getCopyStr() {
        return getString("CopyStr");
    }

    public static String getSaveStr() {
        return getString("SaveStr");
    }

    public static String getEditStr() {
        return getString("EditStr");
    }

    public static String getApplyStr() {
        return getString("ApplyStr");
    }

    public static String getCancelStr() {
        return getString("CancelStr");
    }

    public static String getUntitledStr() {
        return getString("UntitledStr");
    }

    public static String getExceptionStr() {
        return getString("ExceptionStr");
    }

    public static String getSevereExceptionStr() {
        return getString("SevereExceptionStr");
    }

    public static String getClosingStr() {
        return getString("ClosingStr");
    }

    public static String getConfigurationStr() {
        return getString("ConfigurationStr");
    }

    public static String getRangeStr() {
        return getString("RangeStr");
    }

    public static String getRangeSepStr() {
        return getString("RangeSepStr");
    }

    public static String getErrorStr() {
        return getString("ErrorStr");
    }

    public static String getOpenLoopStr() {
        return getString("OpenLoopStr");
    }

    public static String getBusyStr() {
        return getString("BusyStr");
    }

    public static String getNotReferencedStr() {
        return getString("NotReferencedStr");
    }

    public static String getReferencingStr() {
        return getString("ReferencingStr");
    }

    public static String getMovingStr() {
        return getString("MovingStr");
    }

    public static String getReadyStr() {
        return getString("ReadyStr");
    }

    public static String getUnknownErrorStr() {
        return getString("UnknownErrorStr");
    }

    public static String getInterlockedStr() {
        return getString("InterlockedStr");
    }

    public static String getSetStr() {
        return getString("SetStr");
    }

    public static String getResetStr() {
        return getString("ResetStr");
    }

    public static String getSetpointStr() {
        return getString("SetpointStr");
    }

    public static String getReadoutStr() {
        return getString("ReadoutStr");
    }

    public static String getActualStr() {
        return getString("ActualStr");
    }

    public static String getAlarmStr() {
        return getString("AlarmStr");
    }

    public static String getLogStr() {
        return getString("LogStr");
    }

    public static String getSaveChangedDocumentMsg() {
        return getString("SaveChangedDocumentMsg");
    }

    public static String getAnotherControllerRunningMsg() {
        return getString("AnotherControllerRunningMsg");
    }

    public static String getAnotherZombieControllerRunningMsg() {
        return getString("AnotherZombieControllerRunningMsg");
    }

    public static String getRemoveAllInactiveMsg() {
        return getString("RemoveAllInactiveMsg");
    }

    public static String getAcknowledgeAllMsg() {
        return getString("AcknowledgeAllMsg");
    }

    public static String getFirstClickMsg() {
        return getString("FirstClickMsg");
    }

    public static String getSecondClickMsg() {
        return getString("SecondClickMsg");
    }

    public static String getNextClickMsg() {
        return getString("NextClickMsg");
    }

    /**
     * Used by the ThreadInterruptedException constructor. The message therefore takes the language
     * configured when the exception is created, not when it is caught.
     */
    public static String getThreadInterruptedExceptionMsg() {
        return getString("ThreadInterruptedExceptionMsg");
    }

    /**
     * Read by the TimeoutException constructor in the same way, at creation time.
     */
    public static String getTimeoutExceptionMsg() {
        return getString("TimeoutExceptionMsg");
    }

    public static String getExternalExceptionMsg() {
        return getString("ExternalExceptionMsg");
    }

    public static String getUnsupportedTypeExceptionMsg() {
        return getString("UnsupportedTypeExceptionMsg");
    }

    public static String getUnsupportedFormatExceptionMsg() {
        return getString("UnsupportedFormatExceptionMsg");
    }

    public static String getFileNotFoundExceptionMsg() {
        return getString("FileNotFoundExceptionMsg");
    }

    /**
     * NotConfiguredException uses this as its message; its one-argument constructor appends ": "
     * and the object.
     */
    public static String getNotConfiguredExceptionMsg() {
        return getString("NotConfiguredExceptionMsg");
    }

    public static String getBadConfigurationExceptionMsg() {
        return getString("BadConfigurationExceptionMsg");
    }

    public static String getInvalidParametersExceptionMsg() {
        return getString("InvalidParametersExceptionMsg");
    }

    public static String getInvalidParameterExceptionMsg() {
        return getString("InvalidParameterExceptionMsg");
    }

    public static String getNotSupportedExceptionMsg() {
        return getString("NotSupportedExceptionMsg");
    }

    public static String getInitializingExceptionMsg() {
        return getString("InitializingExceptionMsg");
    }

    public static String getFinalizationExceptionMsg() {
        return getString("FinalizationExceptionMsg");
    }

    public static String getCommunicationErrorExceptionMsg() {
        return getString("CommunicationErrorExceptionMsg");
    }

    public static String getDeviceNotUpdatedExceptionMsg() {
        return getString("DeviceNotUpdatedExceptionMsg");
    }

    public static String getProtocolErrorExceptionMsg() {
        return getString("ProtocolErrorExceptionMsg");
    }

    public static String getUnknownDeviceExceptionMsg() {
        return getString("UnknownDeviceExceptionMsg");
    }

    public static String getWaitReadyTimeoutExceptionMsg() {
        return getString("WaitReadyTimeoutExceptionMsg");
    }

    public static String getWaitBusyTimeoutExceptionMsg() {
        return getString("WaitBusyTimeoutExceptionMsg");
    }

    public static String getNotInitializedExceptionMsg() {
        return getString("NotInitializedExceptionMsg");
    }

    public static String getNotOnlineExceptionMsg() {
        return getString("NotOnlineExceptionMsg");
    }

    public static String getValueChangeExceptionMsg() {
        return getString("ValueChangeExceptionMsg");
    }

    public static String getPositionChangeExceptionMsg() {
        return getString("PositionChangeExceptionMsg");
    }

    public static String getNotInPositionExceptionMsg() {
        return getString("NotInPositionException");
    }

    public static String getStartReferencingExceptionMsg() {
        return getString("StartReferencingExceptionMsg");
    }

    public static String getMonitoringThreadExceptionMsg() {
        return getString("MonitoringThreadExceptionMsg");
    }

    public static String getMoveTimeoutExceptionMsg() {
        return getString("MoveTimeoutExceptionMsg");
    }

    public static String getCanceledWaitMoveExceptionMsg() {
        return getString("CanceledWaitMoveExceptionMsg");
    }

    public static String getMotorOpenLoopExceptionMsg() {
        return getString("MotorOpenLoopExceptionMsg");
    }

    public static String getFileReadExceptionMsg() {
        return getString("FileReadExceptionMsg");
    }

    public static String getFileWriteExceptionMsg() {
        return getString("FileWriteExceptionMsg");
    }

    public static String getInvalidFormatExceptionMsg() {
        return getString("InvalidFormatExceptionMsg");
    }

    public static String getWriteConfigExceptionMsg() {
        return getString("WriteConfigExceptionMsg");
    }

    public static String getReadConfigExceptionMsg() {
        return getString("ReadConfigExceptionMsg");
    }

    public static String getWritePrefsExceptionMsg() {
        return getString("WritePrefsExceptionMsg");
    }

    public static String getReadPrefsExceptionMsg() {
        return getString("ReadPrefsExceptionMsg");
    }

    public static String getComponentDisposedExceptionMsg() {
        return getString("ComponentDisposedExceptionMsg");
    }

    public static String getComponentUpdateExceptionMsg() {
        return getString("ComponentUpdateExceptionMsg");
    }

    public static String getInvalidValueExceptionMsg() {
        return getString("InvalidValueExceptionMsg");
    }

    public static String getUnavailableCacheExceptionMsg() {
        return getString("UnavailableCacheExceptionMsg");
    }

    public static String getInvalidNegativeExceptionMsg() {
        return getString("InvalidNegativeExceptionMsg");
    }

    public static String getInvalidPositionExceptionMsg() {
        return getString("InvalidPositionExceptionMsg");
    }

    public static String getOngoingOperationExceptionMsg() {
        return getString("OngoingOperationExceptionMsg");
    }

    public static String getNoOngoingMoveExceptionMsg() {
        return getString("NoOngoingMoveExceptionMsg");
    }

    public static String getOngoingMoveExceptionMsg() {
        return getString("OngoingMoveExceptionMsg");
    }

    public static String getMotorInErrorExceptionMsg() {
        return getString("MotorInErrorExceptionMsg");
    }

    public static String getReferencingExceptionMsg() {
        return getString("ReferencingExceptionMsg");
    }

    public static String getOngoingReferencingExceptionMsg() {
        return getString("OngoingReferencingExceptionMsg");
    }

    public static String getConnectionErrorExceptionMsg() {
        return getString("ConnectionErrorExceptionMsg");
    }

    public static String getNotConnectedExceptionMsg() {
        return getString("NotConnectedExceptionMsg");
    }

    public static String getDeniedCommandExceptionMsg() {
        return getString("DeniedCommandExceptionMsg");
    }

    public static String getTimeBaseExceptionMsg() {
        return getString("TimeBaseExceptionMsg");
    }

    public static String getInvalidStateExceptionMsg() {
        return getString("InvalidStateExceptionMsg");
    }

    public static String getTaskStoppedExceptionMsg() {
        return getString("TaskStoppedExceptionMsg");
    }

    public static String getDeviceNotInstantiatedExceptionMsg() {
        return getString("DeviceNotInstantiatedExceptionMsg");
    }

    public static String getNotStartedExceptionMsg() {
        return getString("NotStartedExceptionMsg");
    }

    public static String getScriptStillRunningExceptionMsg() {
        return getString("ScriptStillRunningExceptionMsg");
    }

    public static String getNoScriptRunningExceptionMsg() {
        return getString("NoScriptRunningExceptionMsg");
    }

    public static String getActivityStillRunningExceptionMsg() {
        return getString("ActivityStillRunningExceptionMsg");
    }

    public static String getNoActivityRunningExceptionMsg() {
        return getString("NoActivityRunningExceptionMsg");
    }

    public static String getInvalidTaskExceptionMsg() {
        return getString("InvalidTaskExceptionMsg");
    }

    public static String getTaskStillRunningExceptionMsg() {
        return getString("TaskStillRunningExceptionMsg");
    }

    public static String getRemoteControlDisabledExceptionMsg() {
        return getString("RemoteControlDisabledExceptionMsg");
    }

    public static String getRemoteCommandDeniedExceptionMsg() {
        return getString("RemoteCommandDeniedExceptionMsg");
    }

    public static String getRemoteHostNotSetExceptionMsg() {
        return getString("RemoteHostNotSetExceptionMsg");
    }

    public static String getWrongRemoteHostExceptionMsg() {
        return getString("WrongRemoteHostExceptionMsg");
    }

    public static String getInitializationErrorExceptionMsg() {
        return getString("InitializationErrorExceptionMsg");
    }

    public static String getPortNotOpenedExceptionMsg() {
        return getString("PortNotOpenedExceptionMsg");
    }

    public static String getOpenPortExceptionMsg() {
        return getString("OpenPortExceptionMsg");
    }

    public static String getSerialPortTimeoutExceptionMsg() {
        return getString("SerialPortTimeoutExceptionMsg");
    }

    public static String getSerialPortWriteExceptionMsg() {
        return getString("SerialPortWriteExceptionMsg");
    }

    public static String getSerialPortReadExceptionMsg() {
        return getString("SerialPortReadExceptionMsg");
    }

    public static String getReadOnlyParameterExceptionMsg() {
        return getString("ReadOnlyParameterExceptionMsg");
    }

    public static String getSerialPortAsyncNotSupportedExceptionMsg() {
        return getString("SerialPortAsyncNotSupportedExceptionMsg");
    }

    public static String getSerialPortReceiveOverloadExceptionMsg() {
        return getString("SerialPortReceiveOverloadExceptionMsg");
    }

    public static String getModbusErrorExceptionMsg() {
        return getString("ModbusErrorExceptionMsg");
    }

    public static String getInvalidIndexExceptionMsg() {
        return getString("InvalidIndexExceptionMsg");
    }

    public static String getTypeOutOfRangeExceptionMsg() {
        return getString("TypeOutOfRangeExceptionMsg");
    }

    public static String getInvalidRegisterLenghtExceptionMsg() {
        return getString("InvalidRegisterLenghtExceptionMsg");
    }

    public static String getScriptExceptionMsg() {
        return getString("ScriptExceptionMsg");
    }

    public static String getProcessExecutionExceptionMsg() {
        return getString("ProcessExecutionExceptionMsg");
    }

    public static String getMessageProcessingTimeoutExceptionMsg() {
        return getString("MessageProcessingTimeoutExceptionMsg");
    }

    public static String getMessageNotProcessedExceptionMsg() {
        return getString("MessageNotProcessedExceptionMsg");
    }

    public static String getMessageStateExceptionMsg() {
        return getString("MessageStateExceptionMsg");
    }

    public static String getMessageBufferOverrunExceptionMsg() {
        return getString("MessageBufferOverrunExceptionMsg");
    }

    public static String getLockSameThreadExceptionMsg() {
        return getString("LockSameThreadExceptionMsg");
    }

    public static String getActivityTimeoutExceptionMsg() {
        return getString("ActivityTimeoutExceptionMsg");
    }

    public static String getActivityStartStillRunningExceptionMsg() {
        return getString("ActivityStartStillRunningExceptionMsg");
    }

    public static String getNotClassFileExceptionMsg() {
        return getString("NotClassFileExceptionMsg");
    }

    public static String getNotJavaFileExceptionMsg() {
        return getString("NotJavaFileExceptionMsg");
    }

    public static String getClassLoadExceptionMsg() {
        return getString("ClassLoadExceptionMsg");
    }

    public static String getPluginLoadExceptionMsg() {
        return getString("PluginLoadExceptionMsg");
    }

    public static String getPluginParentTypeExceptionMsg() {
        return getString("PluginParentTypeExceptionMsg");
    }

    public static String getCompilerErrorExceptionMsg() {
        return getString("CompilerErrorExceptionMsg");
    }

    public static String getUndefinedMethodExceptionMsg() {
        return getString("UndefinedMethodExceptionMsg");
    }

    public static String getUndefinedPropertyExceptionMsg() {
        return getString("UndefinedPropertyExceptionMsg");
    }

    public static String getInvalidMethodSignatureExceptionMsg() {
        return getString("InvalidMethodSignatureExceptionMsg");
    }

    public static String getClassNotFoundExceptionMsg() {
        return getString("ClassNotFoundExceptionMsg");
    }

    public static String getInstantiationExceptionMsg() {
        return getString("InstantiationExceptionMsg");
    }

    public static String getStartServerExceptionMsg() {
        return getString("StartServerExceptionMsg");
    }

    public static String getCreateServerExceptionMsg() {
        return getString("CreateServerExceptionMsg");
    }

    public static String getServerIsStopedExceptionMsg() {
        return getString("ServerIsStopedExceptionMsg");
    }

    public static String getMonitorErrorExceptionMsg() {
        return getString("MonitorErrorExceptionMsg");
    }

    public static String getNullPropertyExceptionMsg() {
        return getString("NullPropertyExceptionMsg");
    }

    public static String getOriginNotAllowedExceptionMsg() {
        return getString("OriginNotAllowedExceptionMsg");
    }

    public static String getConnectionRefusedExceptionMsg() {
        return getString("ConnectionRefusedExceptionMsg");
    }

    public static String getCommunicationTimeoutExceptionMsg() {
        return getString("CommunicationTimeoutExceptionMsg");
    }

    public static String getTXDataExceptionMsg() {
        return getString("TXDataExceptionMsg");
    }

    public static String getRXDataExceptionMsg() {
        return getString("RXDataExceptionMsg");
    }

    public static String getNoImageExceptionMsg() {
        return getString("NoImageExceptionMsg");
    }

    public static String getImagingDisabledExceptionMsg() {
        return getString("ImagingDisabledExceptionMsg");
    }

    public static String getExternanApplicationReadExceptionMsg() {
        return getString("ExternanApplicationReadExceptionMsg");
    }

    public static String getCurentlySavingAnimationExceptionMsg() {
        return getString("CurentlySavingAnimationExceptionMsg");
    }

    public static String getFrameContainsNoDataExceptionMsg() {
        return getString("FrameContainsNoDataExceptionMsg");
    }

    public static String getNoCameraDetectedExceptionMsg() {
        return getString("NoCameraDetectedExceptionMsg");
    }

    public static String getCameraOpenExceptionMsg() {
        return getString("CameraOpenExceptionMsg");
    }

    public static String getCameraStartExceptionMsg() {
        return getString("CameraStartExceptionMsg");
    }

    public static String getCameraStopExceptionMsg() {
        return getString("CameraStopExceptionMsg");
    }

    public static String getCameraSetupExceptionMsg() {
        return getString("CameraSetupExceptionMsg");
    }

    public static String getVideoCaptureOffExceptionMsg() {
        return getString("VideoCaptureOffExceptionMsg");
    }

    public static String getDriverLoadExceptionMsg() {
        return getString("DriverLoadExceptionMsg");
    }

    public static String getDataWriteExceptionMsg() {
        return getString("DataWriteExceptionMsg");
    }

    public static String getDataReadExceptionMsg() {
        return getString("DataReadExceptionMsg");
    }

    public static String getSerializationExceptionMsg() {
        return getString("SerializationExceptionMsg");
    }

    public static String getDeserializationExceptionMsg() {
        return getString("DeserializationExceptionMsg");
    }

    public static String getUnsupportedClassConversionExceptionMsg() {
        return getString("UnsupportedClassConversionExceptionMsg");
    }

    public static String getUndefinedDataExceptionMsg() {
        return getString("UndefinedDataExceptionMsg");
    }

    public static String getInvalidPathExceptionMsg() {
        return getString("InvalidPathExceptionMsg");
    }

    public static String getInvalidFileExceptionMsg() {
        return getString("InvalidFileExceptionMsg");
    }

    public static String getInvalidDirectoryExceptionMsg() {
        return getString("InvalidDirectoryExceptionMsg");
    }

    public static String getResourceFileExtractionExceptionMsg() {
        return getString("ResourceFileExtractionExceptionMsg");
    }

    public static String getDataParsingExceptionMsg() {
        return getString("DataParsingExceptionMsg");
    }

    public static String getFileFormatExceptionMsg() {
        return getString("FileFormatExceptionMsg");
    }

    public static String getStreamWriteExceptionMsg() {
        return getString("StreamWriteExceptionMsg");
    }

    /**
     * A new getter needs its key in the base bundle at least. Locales without the key inherit the
     * base text through the parent chain, while a key absent everywhere fails only when its getter
     * is called.
     */
    public static String getStreamReadExceptionMsg() {
        return getString("StreamReadExceptionMsg");
    }
}
