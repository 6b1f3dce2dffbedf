package org.renveno.ctrl;

import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.net.SocketAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;

import javax.swing.JDialog;

import org.renveno.BaseException;
import org.renveno.MessageManager;
import org.renveno.NotConfiguredException;
import org.renveno.UnsupportedCommandException;
import org.renveno.UnsupportedTypeException;
import org.renveno.data.Backup;
import org.renveno.data.DataTools;
import org.renveno.data.IOTools;
import org.renveno.data.JARTools;
import org.renveno.data.Logger;
import org.renveno.data.SerializationXML;
import org.renveno.db.DbTools;
import org.renveno.db.DerbyEmbedded;
import org.renveno.db.DerbyServer;
import org.renveno.gui.GUITools;
import org.renveno.net.Event;
import org.renveno.net.ExporterClient;
import org.renveno.net.FTPServer;
import org.renveno.net.Mail;
import org.renveno.net.SocketTools;
import org.renveno.net.TransportProtocol;
import org.renveno.protocol.Server;
import org.renveno.protocol.ServerManager;
import org.renveno.reflection.Plugin;
import org.renveno.reflection.ReflectionTools;
import org.renveno.task.Invoker;

/**
 * General abstract controller class and associated services
 *
 */
public abstract class Controller extends Sequencer implements Server.ServerListener
{
    /**
     * loaded plugins
     */
    private final ArrayList<ControllerPlugin> mPlugins = new ArrayList<ControllerPlugin>();
    
    /**
     * Manages alarms
     */
    private AlarmManager mAlarmMgr = null;
    
    /**
     * Controller viewer
     */
    private ControllerViewer mViewer = null;
    
    /**
     * Controller startup timestamp
     */
    private long mStartupTimestamp = 0;
    
    /**
     * Controller initialization timestamp
     */
    private long mInitializationTimestamp = 0;
    
    /**
     * Constructor
     *
     * @param viewer viewer for the controller
     * @param config_class controller configuration class
     * @param prefs_class controller preferences class
     * @param auto_notify true if listeners are automatically notified for controller notifications, false otherwise
     * @param arguments command line arguments
     */
    protected Controller(ControllerViewer viewer, Class config_class, Class prefs_class, boolean auto_notify, String[] arguments)
    {
        // getInstance looks the controller up by the same name passed to the base class here.
        super(CONTROLLER_INSTANCE_NAME, arguments);

        //Initialize controller startup time
        mStartupTimestamp = System.currentTimeMillis();
        
        //Set viewer
        setViewer(viewer);
        
        //Initialize folders
        boolean new_data_folder = false;
        // Folders are created before loadConfig runs, while mCfg is still null. The path getters
        // therefore return their built-in defaults under getPath(), not paths set in the
        // configuration.
        boolean new_script_folder = false;
        if (!IOTools.existPath(getDataPath()))
        {
            IOTools.createFolder(getDataPath());
            new_data_folder = true;
        }
        if (!IOTools.existPath(getScriptPath()))
        {
            IOTools.createFolder(getScriptPath());
            new_script_folder = true;
        }
        // These folders are created unconditionally. The existence checks above only decide
        // whether the creation hooks fire.
        IOTools.createFolder(getOutputPath());
        IOTools.createFolder(getImagePath());
        IOTools.createFolder(getConfigPath());
        IOTools.createFolder(getDefaultScriptLibraryPath());
        
        // The hooks fire only for a folder that did not exist before this start.
        if (new_data_folder)
            onCreateDataFolder();
        if (new_script_folder)
            onCreateScriptFolder();
        
        //Load controller configuration
        loadConfig(config_class);
        
        //Set flag indicating if another instance of this controller is running
        mOtherInstanceRunning = (mCfg != null) && (mCfg.udpport > 0) && !SocketTools.isUDPPortFree(mCfg.udpport);
        
        //Initialize Logging and Alarm
        initializeLogger();
        // The instance check above must follow loadConfig, because it needs mCfg.udpport. It must
        // precede the logger and alarm manager, which use stdout only instead of the log and alarm
        // files when another instance holds the port. The alarm manager takes getLogger(), so it
        // comes after the logger.
        initializeAlarmManager();
        
        //Set script libraries path
        setScriptLibPath(getScriptLibraryPath());
        // Script library and output paths are set after loadConfig, so configured scriptlib and
        // output paths apply.
        setScriptOutputPath(getScriptOutputPath());
        
        //Set logging reports mode
        setExtensiveReports((mCfg != null) && mCfg.log.extensive_reports);
        
        //Set controller notification mode
        setAutoNotify(auto_notify);
        
        //Set background property
        setBackground(isService() || mViewer == null);
        
        //Set config path
        Device.setConfigPath(getConfigPath());
        
        //Load user preferences
        if (prefs_class != null)
            loadPrefs(prefs_class);
        
        //Load plugins if enabled in configuration
        if ((getConfig() != null) && getConfig().loadplugins)
            loadPlugins(getPluginsPath());

        //Create server manager
        mServerManager = new ServerManager();
        // The server manager is created last, after plugins are loaded, and shares the config path
        // and logger. dispose expects it to exist.
        mServerManager.setConfigPath(getConfigPath());
        mServerManager.setLogger(getLogger());
    }
    
    /**
     * Sets viewer for the controller.
     * 
     * @note viewer can be set dynamically.
     *
     * @param viewer viewer for the controller
     */
    public void setViewer(ControllerViewer viewer)
    {
        //Remove old viewer from controller listeners
        if (mViewer != null)
            removeListener(mViewer);
        
        //Set new viewer
        mViewer = viewer;
        
        // The old viewer is removed from the listeners before the new one is stored, so a single
        // viewer set through this method receives notifications. A "hide" argument hides the
        // window of every viewer set. Background mode and stdin handling are applied again on
        // every call, including when the viewer becomes null.
        if (mViewer != null)
        {
            //Add new viewer to controller listeners
            addListener(viewer);

            //Hide main window if requested by command line argument
            if (hasArgument("hide") && getMainWindow() != null)
                getMainWindow().setVisible(false);
        }
        
        //Set background mode
        setBackground(isService() || mViewer == null);

        //Enable stdin handling
        setManageStdin(true);
    }
    
    /**
     * Check if controller is running in service mode (without user interfaces)
     * 
     * @return true if controller is running in service mode, false otherwise
     */
    public boolean isService()
    {
        // Service mode comes only from a "service" command line argument, not from the
        // configuration.
        return hasArgument("service");
    }

    /**
     * Gets controller viewer
     * 
     * @return controller viewer
     */
    public ControllerViewer getViewer()
    {
        return mViewer;
    }

    /**
     * True if there is another instance of this controller running, False otherwise
     */
    private boolean mOtherInstanceRunning;

    /**
     * Default handler for java loggers when they are not handled by the controller logger
     */
    private Logger mJavaLogsDefaultHandler;

    /**
     * Initializes the logger of the controller
     */
    private void initializeLogger()
    {
        // A second instance logs only to stdout, so it does not write into the log file of the
        // running one. The getLogPath shown here falls back to data/log and never returns null, so
        // the file is always set and stdout output depends on print_stdout.
        if (mOtherInstanceRunning)
        {
            //Output log to stdout 
            getLogger().setLogToStdout(true);
        }
        else
        {
            //Output loggers to log file if defined
            if (getLogPath() != null)
                getLogger().setLogToFile(getLogPath());
            
            //Output log to stdout if log file is not set
            getLogger().setLogToStdout((getLogPath() == null) || 
                        ((mCfg != null) && (mCfg.log != null) && mCfg.log.print_stdout));
        }
    }

    /**
     * Initializes the alarm manager of the controller
     */
    private void initializeAlarmManager()
    {
        //Create alarm manager
        mAlarmMgr = new AlarmManager(-1, 100);
        // A new manager replaces any previous one, and alarms it held are no longer reachable
        // through getAlarmManager. This runs in the constructor and again when initialize finds
        // the port released.
        mAlarmMgr.setLogger(getLogger());
        
        //Output alarms to log file if defined
        if (!mOtherInstanceRunning && (getAlarmPath() != null))
            mAlarmMgr.setLogToFile(getAlarmPath());
    }
    
    /**
     * Controller initialization (for first initializing)
     */
    final void onFirstInitializing()
    {
        //Log controller verison
        log("Initializing controller for " + getApplicationName() + " version = " + getVersion());

        //Start plugins if enabled in configuration
        if (getConfig().loadplugins)
            startPlugins();
    }
    
    /**
     * Initialize controller
     * 
     * @param pop_init_messages true to pop initialization messages, false otherwise
     */
    public final synchronized void initialize(boolean pop_init_messages)
    {
        //Reset initialization timestamp
        mInitializationTimestamp = 0;
        
        //Change state to init before updating the gui
        setState(org.renveno.ctrl.State.INIT);
        // INIT is set and painted at once, before the lengthy steps below, so the view shows it
        // while they run. The timestamp was cleared just before, so getInitializedUptime returns
        // an empty string until this method completes.
        repaintViewImmediately();

        //Reset last task ID
        this.mLastTaskID = -1;

        //Stop initialization if another instance of this controller is running
        if (mOtherInstanceRunning)
        {
            //Check if another instance of this controller is running
            mOtherInstanceRunning = (mCfg.udpport > 0) && !SocketTools.isUDPPortFree(mCfg.udpport);
            
            // The port is checked again because the other instance may have exited since
            // construction. If it is still taken, this process stops here.
            if (mOtherInstanceRunning)
            {
                //Ping service
                ExporterClient ec = new ExporterClient("localhost", mCfg.udpport, TransportProtocol.DATAGRAM, 1, 500);
                // Whether the ping is answered picks the message: a responding controller, or a
                // process that holds the port but does not answer.
                boolean alive = ec.ping();
                String message = alive ? MessageManager.getAnotherControllerRunningMsg() : MessageManager.getAnotherZombieControllerRunningMsg();

                //Log initialization error
                onException(new BaseException(message), false, pop_init_messages);
                // The error is reported before exiting so that it reaches the log, and the user
                // when pop_init_messages is true.
                ec.dispose();
                
                //Close controller on fault
                setState(org.renveno.ctrl.State.FAULT);
                // The process ends here with status 1, so the return below is never reached.
                System.exit(1);
                return;
            }
            
            //Restart services now that (Another instance is not running)
            initializeLogger();
            // The other instance is gone, so the logger and alarm manager are set up again to use
            // the log and alarm files instead of stdout only.
            initializeAlarmManager();
        }

        //Initialize Log Level and java loggers (without a configuration the controller stops below)
        if (mCfg != null)
        {
            getLogger().setTimePrecisionMilisseconds(mCfg.log.milliseconds);
            // Log level and time precision are applied again on every initialize, so configuration
            // changes take effect when the controller reinitializes.
            getLogger().setLevel(mCfg.log.getLevel());
            Logger.setJavaLoggersConsoleOutputLevel(Level.OFF);
        
            // Java loggers go either to this controller's logger or to a separate default handler,
            // never both. Switching handling on disposes the default handler; switching it off resets
            // the controller's handling and creates the default handler.
            if (mCfg.log.handle_java_loggers)
            {
                //Register Java loggers with this instance
                getLogger().setHandleJavaLoggers(mCfg.log.getJavaLoggersLevel());

                //Dispose pending java loggers default handler 
                if (mJavaLogsDefaultHandler != null)
                {
                    mJavaLogsDefaultHandler.dispose();
                    mJavaLogsDefaultHandler = null;
                }
            }
            else
            {
                //Remove existing java loggers
                getLogger().resetHandleJavaLoggers();
            
                //Create java loggers default handler 
                if (mJavaLogsDefaultHandler == null)
                {
                    // The default handler writes to stdout at java_loggers_level. It is created once
                    // and kept across later initializations until handling is switched on.
                    mJavaLogsDefaultHandler = new Logger();
                    mJavaLogsDefaultHandler.setHandleJavaLoggers(mCfg.log.getJavaLoggersLevel());
                    mJavaLogsDefaultHandler.setLevel(mCfg.log.getJavaLoggersLevel());
                    mJavaLogsDefaultHandler.setLogToStdout(true);
                }
            }
        
            //Configure log black box mode
            Logger.enableBlackBox(mCfg.log.blackbox_mode, getLogPath(), mCfg.log.blackbox_size);
        }
        
        //Initialize DB to output log and alarms
        initializeDB();
        
        //Log controller startup time
        log("Initialized log services - Startup: " + 
                DataTools.getTimeStr(MessageManager.getDateTimeFormat(), getStartupTimestamp()));
        
        //Initialize FTP Server
        initializeFTPSrv();
        
        //Initialize Backup
        initializeBackup();
        
        //Stop initialization if there is no configuration 
        if (mCfg == null)
        {
            //Log initialization error
            log("Error loading configuration", Level.WARNING);

            //Close controller on fault        
            this.setState(org.renveno.ctrl.State.FAULT);
            // Without a configuration the controller stays in FAULT and devices are not
            // initialized. The services set up above are left as they are.
            return;
        }
        else
        {
            //Update remote control port
            setRemoteControlPort(mCfg.udpport);
            
            //Enable remote control if needed
            setRemoteControlEnabled(mCfg.remotectrl);
        }
        
        //Set simulation mode
        setSimulated(mCfg.simulation);
        
        //Remove all alarms
        removeAllAlarms();

        //Dispose devices before reinitializing them
        disposeDevices();
        
        //Initialize controller
        super.initialize(pop_init_messages);
        
        //Update initialization timestamp
        mInitializationTimestamp = System.currentTimeMillis();
    }
    
    /**
     * Releases controller resources
     */
    public synchronized void dispose()
    {
        //Check if controller is already disposed
        if (isDisposed())
            return;

        //Change controller state to closing
        setState(org.renveno.ctrl.State.CLOSING);
        
        //Stop plugins
        try
        {
            // Plugins are stopped first, while the DB, servers and logger they may use still run.
            // A failure is ignored so shutdown continues. Once isDisposed reports true, repeated
            // calls return at once.
            stopPlugins();
        }
        catch (Exception ex) {}
        
        //Release database connection and embedded server
        disposeDB();

        //Release FTP Server
        disposeFTPSrv();
        
        //Release Backup
        disposeBackup();
        
        //Release server manager
        mServerManager.dispose();
        
        //Dispose devices
        disposeDevices();
        
        //Dispose controller
        super.dispose();
        
        //Log controller shutting down
        log("Stopping log services - Startup: " + DataTools.getTimeStr(MessageManager.getDateTimeFormat(), getStartupTimestamp()) + 
                " Initialization: " + DataTools.getTimeStr(MessageManager.getDateTimeFormat(), getInitializationTimestamp()));
        
        //Clear controller startup and initialization times
        mStartupTimestamp = 0;
        // From here on getUptime and getInitializedUptime return empty strings.
        mInitializationTimestamp = 0;
        
        //Release Java logger handled by this controller
        if (mJavaLogsDefaultHandler != null)
            mJavaLogsDefaultHandler.dispose();
        
        //Close log black box streams
        try
        {
            // The black box and then the logger are closed last, so every earlier step can still
            // log. Their errors are ignored because nothing is left to report them.
            Logger.closeBlackBox();
        }
        catch (Exception ex) {}
        
        //Release logger resouces
        try
        {
            getLogger().dispose();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Get controller startup timestamp
     * 
     * @return controller timestamp in miliseconds
     */
    public long getStartupTimestamp()
    {
        return mStartupTimestamp;
    }
    
    /**
     * Get controller initialization timestamp
     * 
     * @return controller initialization timestamp in miliseconds
     */
    public long getInitializationTimestamp()
    {
        return mInitializationTimestamp;
    }
    
    /**
     * Gets controller uptime
     * 
     * @return controller uptime as a string
     */
    public String getUptime()
    {
        // Zero means not started or already disposed and gives an empty string; otherwise the
        // elapsed milliseconds are formatted.
        return (mStartupTimestamp > 0) ? DataTools.getTimespanStr(System.currentTimeMillis() - mStartupTimestamp) : "";
    }
    
    /**
     * Gets time elapsed since the controller was initialized
     * 
     * @return time since initialization as a string
     */
    public String getInitializedUptime()
    {
        // Zero until initialize completes, and zero again after dispose.
        return (mInitializationTimestamp > 0) ? DataTools.getTimespanStr(System.currentTimeMillis() - mInitializationTimestamp) : "";
    }
    
    /**
     * Gets controller version. 
     * 
     * @return controller version
     */
    public String getVersion()
    {
        try
        {
            // The version comes from the Application.version key of the resource bundle tied to
            // the application class. Any failure, a null class included, gives "0.0.0".
            return JARTools.getResourceBundleValue(getApplicationClass(), "Application.version");
        }
        catch (Throwable ex)
        {
            return "0.0.0";
        }
    }
    
    /**
     * Get controller application name
     * 
     * @return controller application name
     */
    public String getApplicationName()
    {
        try
        {
            return JARTools.getResourceBundleValue(getApplicationClass(), "Application.title");
        }
        catch (Throwable ex)
        {
            // Any failure to read Application.title gives "Unknown".
            return "Unknown";
        }
    }
    
    /**
     * Get controller application class (important for gui applications using application manager) 
     * 
     * @return controller application class
     */
    @SuppressWarnings("unchecked")
    private Class getApplicationClass()
    {
        // The application framework is reached only through reflection, so the controller also
        // runs without that library. In that case, and on any other error, this returns null.
        try
        {
            //Get singleton instance for apllication manager
            Class base_app_class = Class.forName("org.jdesktop.application.Application");
            Object application = base_app_class.getMethod("getInstance").invoke(null);
            // A class named NoApplication means no application is registered, and this
            // controller's package is searched for a subclass instead.
            Class app_class = application.getClass();
            
            //Check if application is not defined in application manager
            if (app_class.getSimpleName().equals("NoApplication"))
            {
                //Get package and classes 
                String[] classes = ReflectionTools.getClassNames(this.getClass().getPackage());
                
                //Check all classes
                for (String class_name : classes)
                {
                    //Get class and check if is assigable from base application
                    Class c = Class.forName(class_name);
                    // The first match in the order returned by getClassNames wins. If none
                    // matches, the NoApplication class itself is returned.
                    if (base_app_class.isAssignableFrom(c))
                    {
                        //Get class
                        app_class = c;
                        break;
                    }
                }
            }
            
            return app_class;
        }
        catch (Throwable ex)
        {
            return null;
        }
    }

    /**
     * Exception for writting config errors
     */
    public static class WriteConfigException extends BaseException
    {
        public WriteConfigException(Throwable cause)
        {
            super(MessageManager.getWriteConfigExceptionMsg(), cause);
        }
    }

    /**
     * Exception for reading config errors
     */
    public static class ReadConfigException extends BaseException
    {
        public ReadConfigException(Throwable cause)
        {
            super(MessageManager.getReadConfigExceptionMsg(), cause);
        }
    }
    
    /**
     * Configuration settings of the controller
     */
    public static class ControllerConfig implements Serializable
    {
        /**
         * Simulation mode
         */
        public boolean simulation = false;
        
        /**
         * UDP port of the controller remote control
         */
        public int udpport = 9000;
        
        /**
         * True to enable remote control, False otherwise
         */
        public boolean remotectrl = true;
        
        /**
         * True to load plugins from the plugin folder
         */
        public boolean loadplugins = true;
        
        /**
         * True to save task ID in file, False otherwise 
         */
        public boolean persist_task_id = false;
        
        /**
         * Maximum number of tasks info to store in memory
         */
        public int task_info_history = 100;
        
        /**
         * Configuration paths
         */
        public PathConfig path = new PathConfig();
        
        /**
         * Configuration logging service
         */
        public LogConfig log = new LogConfig();
        
        /**
         * Configuration for controller device server
         */
        public ServerManager.ServerConfig ds = new ServerManager.ServerConfig();
        
        /**
         * Configuration for database
         */
        public DBConfig db = new DBConfig();
        
        /**
         * Configuration for email
         */
        public EmailConfig email = new EmailConfig();
        
        /**
         * Configuration for ftp
         */
        public FTPServerConfig ftp = new FTPServerConfig();
     
        /**
         * Configuration for backup
         */
        public BackupConfig backup = new BackupConfig();
        
        /**
         * Clones a controller configuration
         *
         * @return controller configuration with the same values
         */
        public ControllerConfig copy() throws BaseException
        {
            return (ControllerConfig) SerializationXML.copyObject(this);
        }

        /**
         * Loads controller configuration from a file
         *
         * @param filename filename where controller configuration is stored
         * @return controller configuration loaded from the file
         */
        public static ControllerConfig read(String filename) throws ReadConfigException
        {
            // Sections missing from the file are filled with defaults after reading, so callers
            // can dereference log, path, ds, db, email, ftp and backup without null checks. Any
            // failure, including a result of another type, becomes ReadConfigException.
            ControllerConfig cfg = null;
            try
            {
                //Read controller configuration from the specified file 
                cfg = (ControllerConfig) SerializationXML.readFromFile(filename);
                
                //Create log config
                if (cfg.log == null)
                    cfg.log = new LogConfig();
                
                //Create path config
                if (cfg.path == null)
                    cfg.path = new PathConfig();
                
                //Create server manager config
                if (cfg.ds == null)
                    cfg.ds = new ServerManager.ServerConfig();
                
                //Create DB config
                if (cfg.db == null)
                    cfg.db = new DBConfig();
                
                //Create email config
                if (cfg.email == null)
                    cfg.email = new EmailConfig();
                
                if (cfg.ftp == null)
                    cfg.ftp = new FTPServerConfig();
                
                if (cfg.backup == null)
                    cfg.backup = new BackupConfig();
            }
            catch (Exception ex)
            {
                throw new ReadConfigException(ex);
            }
            
            return cfg;
        }

        /**
         * Writes controller configuration to a file
         *
         * @param filename filename where controller configuration will be writed
         */
        public void write(String filename) throws WriteConfigException
        {
            try
            {
                //Write controller configuration to the specified file
                SerializationXML.writeToFile(this, filename);
            }
            catch (Exception ex)
            {
                throw new WriteConfigException(ex);
            }
        }

        /**
         * Check if two controller configurations are equal 
         *
         * @param cfg controller configuration to compare
         * @return true if both configurations are equal, False otherwise
         */
        public boolean equals(Object cfg)
        {
            return SerializationXML.isEqual(this, cfg);
        }
    }

    /**
    * Contains information of the paths of the controller
    */
    public static class PathConfig implements Serializable
    {
        /**
         * Scripts path
         */
        public String script = null;
        
        /**
         * Extra script library paths (comma separated)
         */
        public String scriptlib = null;
        
        /**
         * Root data path
         */
        public String data = null;
        
        /**
         * Scripts output path
         */
        public String output = null;
        
        /**
         * Control data path
         */
        public String controldata = null;
        
        /**
         * Controller log file path
         */
        public String log = null;
        
        /**
         * Controller alarm log file path
         */
        public String alarm = null;
        
        /**
         * Image files path
         */
        public String image = null;
        
        /**
         * Plug-ins files path
         */
        public String plugins = null;
    }
    
    /**
    * Contains information about the log configuration of the controller
    */
    public static class LogConfig implements Serializable
    {
        /**
         * Log level
         */
        public String level = Level.INFO.toString();
        
        /**
         * Log using milliseconds
         */
        public boolean milliseconds = false;
        
        /**
         * Print log to stdout if file is being used
         */
        public boolean print_stdout = false;
        
        /**
         * Mode of the black box recorder
         */
        public Logger.BlackBoxMode blackbox_mode = Logger.BlackBoxMode.Disabled;
        
        /**
         * Size of the black box recorder
         */
        public int blackbox_size = 200;
        
        /**
         * Handle java loggers
         */
        public boolean handle_java_loggers = false;
        
        /**
         * Java loggers log level
         */
        public String java_loggers_level = Level.INFO.toString();
        
        /**
         * Extensive reports mode
         */
        public boolean extensive_reports;
        
        /**
         * Gets log level for this config as a java Level
         * 
         * @return log level as a java Level
         */
        public Level getLevel()
        {
            // An unparsable level is both returned as INFO and overwritten with INFO in this
            // object, so the next writeConfig stores the corrected value.
            try
            {
                return Level.parse(level);
            }
            catch (Exception ex)
            {
                //Set default level
                level = Level.INFO.toString();
                return Level.INFO;
            }
        }

        /**
         * Sets the log level of this config
         * 
         * @param level log level to set
         */
        public void setLevel(Level level)
        {
            // level must not be null here, whereas setJavaLoggersLevel ignores null.
            this.level = level.toString();
        }

        /**
         * Gets Java loggers level for this config as a java Level
         * 
         * @return Java loggers level as a java Level
         */
        public Level getJavaLoggersLevel()
        {
            try
            {
                // Same fallback as getLevel: an unparsable java_loggers_level becomes INFO in the
                // field as well.
                return Level.parse(java_loggers_level);
            }
            catch (Exception ex)
            {
                //Set default level
                java_loggers_level = Level.INFO.toString();
                return Level.INFO;
            }
        }

        /**
         * Sets the Java loggers level of this config
         * 
         * @param level Java loggers level to set
         */
        public void setJavaLoggersLevel(Level level)
        {
            // A null level leaves the current value unchanged.
            if (level != null)
                java_loggers_level = level.toString();
        }
    }
    
    /**
     * Internal storage for controller configuration
     */
    private volatile ControllerConfig mCfg = null;

    /**
     * Sets controller configuration
     *
     * @param cfg controller configuration
     */
    public void setConfig(ControllerConfig cfg) throws BaseException
    {
        // Copies the configuration, writes it to the config file and reinitializes asynchronously,
        // so later edits to cfg by the caller do not reach the controller. mCfg is volatile so
        // other threads see the new reference without locking.
        setConfig(cfg, true);
    }

    /**
     * Sets controller configuration
     *
     * @param cfg controller configuration
     * @param initialize if true will reinitialize controller
     */
    protected synchronized void setConfig(ControllerConfig cfg, boolean initialize) throws BaseException
    {
        //Log configuration change
        log("Configuration change");
        
        //Clone controller configuration to avoid unexpected modifications
        mCfg = cfg.copy();
        
        //Write configuration into the proper file
        writeConfig();
        
        //Reset controller if needed
        if (initialize)
            initializeAsync();
    }

    /**
     * Gets current controller configuration
     *
     * @return controller configuration
     */
    public ControllerConfig getConfig()
    {
        return mCfg;
    }
    
    /**
     * Read controller configuration from the default configuration file as specified by getConfigFilename
     * 
     * @return controller configuration
     * @throws ReadConfigException if there is any error reading the configuration
     */
    protected ControllerConfig readConfig() throws BaseException 
    {
        return ControllerConfig.read(getConfigFilename());
    }

    /**
     * Check if configuration file exists
     * 
     * @return true if configuration file exists, false otherwise
     */
    protected boolean hasConfigFile() 
    {
        return IOTools.existPath(getConfigFilename());
    }

    /**
     * Write controller configuration to the default configuration file as specified by getConfigFilename
     * If configuration is null then the writting operation is not performed
     */
    protected void writeConfig() throws BaseException
    {
        // Nothing is written while there is no configuration, so a null mCfg never replaces the
        // file.
        if (mCfg != null)
            mCfg.write(getConfigFilename());
    }

    /**
     * Loads controller configuration depending on corresponding variable flags
     * If there is an error reading the configuration is uses the default configuration.
     *
     * @param config_class controller configuration class
     */
    private synchronized void loadConfig(Class config_class)
    {
        // Called from the constructor before the logger is set up. Without a config file, a fresh
        // instance of config_class with its field defaults is used. A read error falls back to the
        // static getDefault() of config_class, and if that also fails mCfg is left null.
        ControllerConfig cfg = null;
        try
        {
            if (hasConfigFile())
            {
                // cast throws when the file holds a configuration of another class, which sends
                // control to the fallback below.
                cfg = (ControllerConfig) config_class.cast(readConfig());
            }
            else
            {
                //Create empty config
                cfg = (ControllerConfig) config_class.newInstance();
            }
       }
        catch (Exception ex)
       {
            //Initialize std logger to show config errors
            initializeLogger();

            //Show error message
            onException(ex, true, true);

            // The logger is initialized early above only so the read error can be reported. The
            // constructor sets it up again once mCfg is stored.
            try
            {
                //Check config class
                if (!ControllerConfig.class.isAssignableFrom(config_class))
                    throw new UnsupportedTypeException(config_class);
                
                //Get default config object using reflection
                Method default_factory = config_class.getMethod("getDefault");
                // getDefault must be a public static method without arguments, since it is invoked
                // with a null target.
                cfg = (ControllerConfig) default_factory.invoke(null);
            }
            catch (Exception e)
            {
                //Show error message
                onException(e, true, true);
            }
        }
         
        //Store configuration 
        mCfg = cfg;
    }
    
   /**************************************************************************/
    /***                      User preferences handling                         ***/
    /**************************************************************************/

    /**
     * Exception for writting preferences errors
     */
    public static class WritePrefsException extends BaseException
    {
        public WritePrefsException(Throwable cause)
        {
            super(MessageManager.getWritePrefsExceptionMsg(), cause);
        }
    }

    /**
     * Exception for reading preferences errors
     */
    public static class ReadPrefsException extends BaseException
    {
        public ReadPrefsException(Throwable cause)
        {
            super(MessageManager.getReadPrefsExceptionMsg(), cause);
        }
    }
    
    /**
     * User preferences of the controller
     */
    public static class ControllerPrefs implements Serializable
    {
        
        /**
         * Clones controller peferences
         *
         * @return controller peferences with the same values
         */
        public ControllerPrefs copy() throws BaseException
        {
            return (ControllerPrefs) SerializationXML.copyObject(this);
        }

        /**
         * Loads controller preferences from a file
         *
         * @param filename filename where controller preferences are stored
         * @return controller preferences loaded from the file
         */
        public static ControllerPrefs read(String filename) throws ReadPrefsException
        {
            ControllerPrefs prefs = null;
            try
            {
                //Read preferences configuration from the specified file 
                prefs = (ControllerPrefs) SerializationXML.readFromFile(filename);
            }
            catch (Exception ex)
            {
                throw new ReadPrefsException(ex);
            }
            
            return prefs;
        }

        /**
         * Writes controller preferences to a file
         *
         * @param filename filename where controller preferences will be writed
         */
        public void write(String filename) throws WritePrefsException
        {
            try
            {
                //Write user's preferences to the specified file
                SerializationXML.writeToFile(this, filename);
            }
            catch (Exception ex)
            {
                throw new WritePrefsException(ex);
            }
        }

        /**
         * Check if two controller preferences configurations are equal
         *
         * @param prefs controller preferences to compare
         * @return true if both configurations are equal, False otherwise
         */
        public boolean equals(Object prefs)
        {
            return SerializationXML.isEqual(this, prefs);
        }   
    }

    /**
     * Internal storage for controller preferences
     */
    private volatile ControllerPrefs mPrefs = null;
    
    /**
     * Sets controller preferences
     *
     * @param prefs controller peferences
     */
    public void setPrefs(ControllerPrefs prefs) throws BaseException
    {
        // Copies the preferences, writes prefs.xml and reinitializes asynchronously, the same
        // sequence as setConfig.
        setPrefs(prefs, true);
    }

    /**
     * Sets controller prefs configuration
     *
     * @param prefs controller peferences
     * @param initialize if true will reinitialize controller
     */
    protected synchronized void setPrefs(ControllerPrefs prefs, boolean initialize) throws BaseException
    {
        //Log preferences change
        log("Preferences change");
        
        //Clone controller preferences to avoid unexpected modifications
        mPrefs = prefs.copy();
        
        //Write controller preferences into the proper file
        writePrefs();

        //Reset controller if needed
        if (initialize)
            initializeAsync();
    }

    /**
     * Gets current controller preferences
     *
     * @return controller preferences
     */
    public ControllerPrefs getPrefs()
    {
        return mPrefs;
    }
    
    /**
     * Read controller preferences from the default preferences file as specified by getPrefsFilename
     * 
     * @return controller preferences
     * @throws ReadPrefsException if there is any error reading the preferences
     */
    protected ControllerPrefs readPrefs() throws BaseException 
    {
        return ControllerPrefs.read(getPrefsFilename());
    }

    /**
     * Check if preferences file exists
     * 
     * @return true if preferences file exists, false otherwise
     */
    protected boolean hasPrefsFile() 
    {
        return IOTools.existPath(getPrefsFilename());
    }

    /**
     * Write controller preferences to the default configuration file as specified by getPrefsFilename
     * If config is null then the writting operation is not performed
     */
    protected void writePrefs() throws BaseException
    {
        if (mPrefs != null)
            mPrefs.write(getPrefsFilename());
    }

    /**
     * Loads controller preferences.
     * If there is an error reading the configuration is null.
     *
     * @param prefs_class controller prefs class
     */
    private synchronized void loadPrefs(Class prefs_class)
    {
        // Unlike the configuration, there is no default fallback. A read error leaves mPrefs null,
        // and a missing file gives a fresh instance of prefs_class.
        ControllerPrefs prefs = null;
        try
        {
            if (hasPrefsFile())
            {
                prefs = (ControllerPrefs) prefs_class.cast(readPrefs());
            }
            else
            {
                //Create empty prefs
                prefs = (ControllerPrefs) prefs_class.newInstance();
            }
       }
        catch (Exception ex)
       {
            //Show error message
            onException(ex, true, true);
        }
         
        //Store controller preferences 
        mPrefs = prefs;
    }

    /**************************************************************************/
    /***                      Database Management                           ***/
    /**************************************************************************/
    /**
     * Connection with internal database
     */
    private Connection mDbConnection = null;
    
    /**
     * Embedded database server (used if a server port is configured)
     */
    private Object mEmbeddedDbServer = null;
    
    /**
     * Tasks table name
     */
    private static final String TASKS_TABLE_NAME = "Tasks";

    //Tasks table field sizes (if dabase schema is modified, thos constants and all dependencies must be updated!) 
    private static final int mDBTaskNameSize = 50;
    private static final int mDBTaskOutputSize = 100;
    private static final int mDBTaskExceptionSize = 200;

    /**
    * Contains information about the DB configuration of the controller
    */
    public static class DBConfig implements Serializable
    {
        /**
         * True to use an embedded database server, false to use a default database server
         */
        public boolean embedded_db = false;
        
        /**
         * Database name
         */
        public String name = "ctrldb";
        
        /**
         * Server Port: 0 stands for default, positive number stands for specific port, negative number stands for not using server (embedded mode)
         */
        public int port = 0;
        
        /**
         * User name
         */
        public String usr = null;
        
        /**
         * User password
         */
        public String pwd = null;
        
        /**
         * Server address (null to use default address)
         */
        public String address = null;
        
        /**
         * True to log controller logs into DB, False otherwise
         */
        public boolean log_to_db = false;
        
        /**
         * True to log controller alarms into DB, False otherwise
         */
        public boolean alarms_to_db = false;
        
        /**
         * True to log tasks of the controller into DB, False otherwise
         */
        public boolean tasks_to_db = true;
        
        /**
         * Logger level
         */
        public String loglevel = Level.WARNING.toString();
        
        /**
         * Print log on stdout of derby server (if appropriate)
         */
        public boolean print_stdout = true;
    }
    
    /**
     * Gets the name of the embedded db to use by the controller
     * 
     * @return name of the embedded db
     */
    protected String getEmbeddedDbName()
    {
        // A name is returned only when embedded_db is on. Null here skips every database step in
        // initializeDB.
        if ((mCfg == null)
                || (mCfg.db == null)
                || !mCfg.db.embedded_db
                || (mCfg.db.name == null))
        {
            return null;
        }
        else
        {
            return mCfg.db.name;
        }
    }
    
    /**
     * Gets the connection of the embedded db used by the controller
     * 
     * @return connection of the embedded db
     */
    protected Connection getDbConnection()
    {
        return mDbConnection;
    }
    
    /**
     * Initialize database connection used by the controller
     */
    private void initializeDB()
    {
        //Dispose previous database connection
        disposeDB();
        
        if (getEmbeddedDbName() != null)
        {
            try
            {
                // A negative port runs the database in-process with the embedded driver. Zero or a
                // positive port starts a network server, and zero keeps its default port. Both
                // keep their files under the data path.
                if (mCfg.db.port < 0)
                {
                    //Configure home directory
                    DerbyEmbedded.setHomeDirectory(getDataPath());
                    DerbyEmbedded.setAppendLog(true);

                    //Start embedded db service
                    if (!DerbyEmbedded.isStarted())
                        DerbyEmbedded.start();

                    //Create new connection to embedded db
                    mDbConnection = DerbyEmbedded.newConnection(getEmbeddedDbName(), mCfg.db.usr, mCfg.db.pwd, true);
                }
                else
                {
                    //Create database server
                    mEmbeddedDbServer = DerbyServer.createInstance();

                    //Configure home directory
                    ((DerbyServer) mEmbeddedDbServer).setHomeDirectory(getDataPath());
                    ((DerbyServer) mEmbeddedDbServer).setAppendLog(true);

                    //Configure Port (if 0 uses default)
                    if (mCfg.db.port > 0)
                        ((DerbyServer) mEmbeddedDbServer).setPort(mCfg.db.port);

                    //Configure server address (null uses default address)
                    if (mCfg.db.address != null)
                        ((DerbyServer) mEmbeddedDbServer).setServerAddress(mCfg.db.address);
                    else
                        ((DerbyServer) mEmbeddedDbServer).setServerAddressDefault();

                    //Configure user name and password
                    if (mCfg.db.usr != null)
                        ((DerbyServer) mEmbeddedDbServer).setUser(mCfg.db.usr, mCfg.db.pwd);

                    //Configure Console Output
                    if (mCfg.db.print_stdout)
                        ((DerbyServer) mEmbeddedDbServer).setConsoleOutput(new PrintWriter(System.out));

                    // Start server
                    ((DerbyServer) mEmbeddedDbServer).start(true);

                    //Create new connection to embedded db
                    mDbConnection = DerbyServer.newConnection(getEmbeddedDbName(), mCfg.db.usr, mCfg.db.pwd, true);
                }

                //Tables creation
                if (mCfg.db.tasks_to_db && !DbTools.existsTable(mDbConnection, TASKS_TABLE_NAME))
                {
                    // Column widths come from the size constants that onTaskBeginning and
                    // onTaskCompletion use to truncate text, so they must change together. The
                    // table is created only when missing, so changed sizes do not alter an
                    // existing table.
                    final String create_string = "CREATE TABLE " + TASKS_TABLE_NAME + " ("
                            + "ID INT NOT NULL GENERATED ALWAYS AS IDENTITY CONSTRAINT TASKS_PK PRIMARY KEY, "
                            + " NAME VARCHAR(" + mDBTaskNameSize + ") NOT NULL, "
                            + " STARTTIME TIMESTAMP NOT NULL, "
                            + " ENDTIME TIMESTAMP, "
                            + " TASKOUTPUT VARCHAR(" + mDBTaskOutputSize + "), "
                            + " TASKEXCEPTION VARCHAR(" + mDBTaskExceptionSize + "),"
                            + " RESULTID INT, "
                            + " TASKFLAGS BIGINT NOT NULL) ";
                    Statement s = mDbConnection.createStatement();
                    try
                    {
                        s.execute(create_string);
                    }
                    finally
                    {
                        s.close();
                    }
                }
            }
            catch (Exception ex)
            {
                // A failure here is only logged. mDbConnection may then be null, and logs, alarms
                // and tasks stay off the database.
                log(ex);
            }
            
            //Initialize logs and alarms views
            if (mDbConnection != null)
            {
                if (mCfg.db.log_to_db)
                {
                    // An unparsable loglevel falls back to WARNING, which is written back into the
                    // config object.
                    Level level = Level.WARNING;
                    try
                    {
                        level = Level.parse(mCfg.db.loglevel);
                    }
                    catch (Exception ex)
                    {
                        //Set default log level
                        mCfg.db.loglevel = level.toString(); 
                    }
                    
                    getLogger().setLogToDB(mDbConnection, level);
                }

                if (mCfg.db.alarms_to_db)
                    getAlarmManager().setLogToDB(mDbConnection);
                
                // A negative port, the embedded mode, adds no port text to the message.
                String str_log = "Database initialized";
                if (mCfg.db.port == 0)
                    str_log += " on default port";
                if (mCfg.db.port > 0)
                    str_log += " on port " + mCfg.db.port;
                log(str_log, Level.WARNING);
            }
        }
    }
    
    /**
     * Releases database connection used by the controller
     */
    private void disposeDB()
    {
        // The closing message is logged before the logger is detached from the database, so it can
        // still be stored there. Logger and alarm manager are detached before the connection
        // closes.
        try
        {
            //Log db shutdown
            if (mDbConnection != null)
                log("Database closed", Level.WARNING);
            
            //Turn db services off
            getLogger().setLogToDB(null);
            getAlarmManager().setLogToDB(null);
            
            //Close the connection
            if (mDbConnection != null)
            {
                mDbConnection.close();
                mDbConnection = null;
            }
            
            //Stop server if used
            if (mEmbeddedDbServer != null)
            {
                ((DerbyServer) mEmbeddedDbServer).stop();
            }
            else
            {
                //Shutdown by default using embeded driver
                if (DerbyEmbedded.isStarted())
                {
                }
                // Without a network server the embedded driver is stopped, whether or not it was
                // started.
                DerbyEmbedded.stop();
            }
        }
        catch (Exception ex)
        {
            log(ex);
        }
    }
    
    /**
     * Information about tasks when they are not stored in the database
     */
    private Hashtable<Integer, String[]> mTasksTable = new Hashtable<Integer, String[]>();
    
    /**
     * Last task ID used. If negative this value is not inizialized. 
     */
    private int mLastTaskID = -1;
    
    /**
     * Gets latest used (or current) task ID
     *
     */
    public int getLastTaskID()
    {
        return mLastTaskID;
    }
    
    /**
     * Gets current task ID if controller is running a task or null otherwise
     *
     */
    public Integer getTaskID()
    {
        // mLastTaskID keeps the last ID after the task ends, so the executing flag is what
        // separates the current task from a past one.
        if (!isExecutingTask())
            return null;
        
        return mLastTaskID;
    }
    
    /**
     * Run when a task is beginning
     */
    @Override
    void onTaskBeginning(String name)
    {
        // Assigns the new task ID. When tasks go to the DB, the ID is the generated identity key,
        // and the name is cut to mDBTaskNameSize characters to fit the NAME column. Otherwise the
        // ID is a counter kept in mLastTaskID, and initialize resets it to -1. Any error is
        // logged, and mLastTaskID keeps whatever value it had reached.
        try
        {
            //Initialize task information fields
            final Timestamp start = new Timestamp(getTaskInitTimestamp());
            final long flags = getTaskFlags();

            //Add new task to database connection
            if ((mDbConnection != null) && mCfg.db.tasks_to_db)
            {
                //Correct task name size if needed
                if (name.length() > mDBTaskNameSize)
                    name = name.substring(0, mDBTaskNameSize);
                
                //prepare and execute statement for inserting new task 
                PreparedStatement st = mDbConnection.prepareStatement("insert into Tasks(NAME,STARTTIME,ENDTIME,TASKOUTPUT,TASKEXCEPTION,RESULTID,TASKFLAGS) values (?,?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS);
                try
                {
                    st.setString(1, name);
                    st.setTimestamp(2, start);
                    st.setTimestamp(3, null);
                    st.setString(4, null);
                    st.setString(5, null);
                    st.setString(6, null);
                    st.setLong(7, flags);
                    st.execute();

                    //Get task ID 
                    ResultSet keys = st.getGeneratedKeys();
                    try
                    {
                        if (keys.next())
                            mLastTaskID = keys.getInt(1);
                    }
                    finally
                    {
                        keys.close();
                    }
                }
                finally
                {
                    //Close statement
                    st.close();
                }
            }
            //Store new task if database is not available
            else
            {
                //Get task ID file name
                String taskid_filename = getDataPath() + File.separator + "taskid.xml";
                
                //Get the latest used task id
                if (mLastTaskID < 0)
                {
                    //Initialize as zero
                    mLastTaskID = 0;
                    
                    //Read latest used task ID from file if requested
                    if (mCfg.persist_task_id)
                    {
                        // A failed read of the persisted ID, such as a missing file on first use,
                        // is ignored. Numbering then continues from zero, so the first task gets
                        // ID 1.
                        try
                        {
                            //Read task ID from file
                            mLastTaskID = (Integer) SerializationXML.readFromFile(taskid_filename);
                        }
                        catch (Exception ex) {}
                    }
                }

                //Increment task id
                mLastTaskID++;

                //Save task ID to file if requested
                if (mCfg.persist_task_id)
                {
                    try
                    {
                        // The ID is rewritten on every task start, so the next process, or the
                        // next initialize, resumes after it. Write errors are ignored and only
                        // lose that persistence.
                        SerializationXML.writeToFile(mLastTaskID, taskid_filename);
                    }
                    catch (Exception ex) {}
                }
                
                //Add new task data to hash table
                mTasksTable.put(mLastTaskID, 
                        new String[]{String.valueOf(name), 
                            String.valueOf(flags), 
                            start.toString(), null, null, null, null});
                
                //Remove old tasks information 
                int history_size = mCfg.task_info_history;
                // A history of zero is treated as one, so only the newest task is kept. A negative
                // history disables trimming, and the table keeps every task.
                if (history_size == 0)
                    history_size = 1;
                if (history_size > 0)
                {
                    // Only the single entry that leaves the window is removed per task. The table
                    // therefore holds at most history_size entries as long as task_info_history
                    // does not change and IDs step by one. Example: a history of 100 and a new ID
                    // of 150 remove ID 50 and keep 51 to 150.
                    int remove_id = mLastTaskID - history_size;
                    if (remove_id > 0)
                        mTasksTable.remove(remove_id);
                }
            }
        }
        catch (Exception e)
        {
            log(e);
        }
    }

    /**
     * Run when task is completed
     */
    @Override
    void onTaskCompletion(String name)
    {
        // Fills in end time, output, exception and result for the task in mLastTaskID, taken to be
        // the one that just finished. Nothing is done before any task has started, while the ID is
        // still negative.
        try
        {
            //If there is not latest or current task don't do anything
            if (mLastTaskID < 0)
                return;

            //Identify task
            int id = mLastTaskID;

            //Get task end time field
            Integer result_id = null;
            // The result is derived in this order. It is null when there is neither output nor
            // exception, and success when there is output. The exception check then overrides it:
            // aborted for TaskStoppedException, failure for any other exception.
            final Timestamp end = new Timestamp(getTaskEndTimestamp());
            
            //Get task output
            String output = null;
            String exception = null;
            if (getTaskOutput() != null)
            {
                //Get task output string
                output = getTaskOutputStr();
                
                //Corect task output size if needed
                if (output.length() > mDBTaskOutputSize)
                    output = output.substring(0, mDBTaskOutputSize);
                
                //Default result ID = success if there is no exception
                result_id = TASK_RESULT_SUCCESS;
            }

            //Get task exeption
            if (getTaskException() != null)
            {
                //Get task exception string
                exception = getTaskExceptionStr();

                //Corect task exception size if needed
                if (exception.length() > mDBTaskExceptionSize)
                    exception = exception.substring(0, mDBTaskExceptionSize);

                //Task exception reported
                if (getTaskException() instanceof TaskStoppedException)
                    result_id = TASK_RESULT_ABORTED;
                else
                    result_id = TASK_RESULT_FAILURE;
            }

            //Update task information
            if ((mDbConnection != null) && mCfg.db.tasks_to_db)
            {
                //prepare and execute statement for updating the task 
                try (PreparedStatement st = mDbConnection.prepareStatement("update Tasks set ENDTIME = ?, TASKOUTPUT = ?, TASKEXCEPTION = ?, RESULTID = ? where ID=?"))
                {
                    st.setTimestamp(1, end);
                    st.setString(2, output);
                    st.setString(3, exception);
                    // A missing result is stored as SQL NULL, so RESULTID stays empty rather than
                    // holding one of the TASK_RESULT values.
                    if (result_id != null)
                        st.setInt(4, result_id);
                    else
                        st.setNull(4, Types.INTEGER);
                    st.setLong(5, id);
                    st.execute();
                }
            }
            else
            {
                //Update hash table information
                String[] info = mTasksTable.get(id);
                // The in-memory entry must still exist. After it is trimmed by the history limit,
                // the lookup yields null and the update ends in the catch below, which only logs.
                info[3] = end.toString();
                info[4] = output;
                info[5] = exception;
                // String.valueOf on a null Integer stores the text "null". getTaskResultId later
                // fails to parse it and reports null.
                info[6] = String.valueOf(result_id);
            }
        }
        catch (Exception e)
        {
            log(e);
        }
    }
    
    /**
     * Names of the fields of the tasks information
     * 
     * Note: if fields order is changed then all functions using them need to be updated
     */
    final static String[] TASK_INFO_FIELD_NAMES = new String[]{ "Name", "Flags", "Start", "End", "Output", "Exception", "Result" };
    
    /**
     * Exception for reading invalid task information
     */
    public static class InvalidTaskException extends BaseException
    {
        public final int id;
        public InvalidTaskException(int id)
        {
            super(MessageManager.getInvalidTaskExceptionMsg() + ": " + String.valueOf(id));
            
            this.id = id;
        }
    }

    /**
     * Exception reading task that is still running
     */
    public static class TaskStillRunningException extends BaseException
    {
        public TaskStillRunningException()
        {
            super(MessageManager.getTaskStillRunningExceptionMsg());
        }
    }

    /**
     * Generic exception for reading task resutls
     */
    public static class TaskException extends BaseException
    {
        public final String desc;
        public TaskException(String desc)
        {
            super(desc);
            
            this.desc = desc;
        }
    }
    
    /**
     * Reads task information for the last task which was executed by the controller
     * 
     * @return a string string array with the last task information:
     * - Task Name
     * - Task Flags
     * - Intialization time
     * - Timestamp of task completation (null for task that it is stoll running)
     * - Task output string from the task (null if there is no output or task is still running)
     * - Task exception string from the task (null if there is no exception or task is still running)
     * - Task result ID as an integer (TASK_RESULT_SUCCESS, TASK_RESULT_FAILURE or TASK_RESULT_ABORTED or null for task that is still running)
     */
    public String[] getLastTaskInfo()
    {
        try
        {
            // Returns null instead of throwing, for example before the first task, when
            // mLastTaskID is -1.
            return getTaskInfo(mLastTaskID);
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    /**
     * Reads task information for the task with the provided id
     *
     * @param task_id task id of the information to read
     * @return a string array with the task information:
     * - Task Name
     * - Task Flags
     * - Intialization time
     * - Timestamp of task completation (null for task that it is still running)
     * - Task output string from the task (null if there is no output or task is still running)
     * - Task exception string from the task (null if there is no exception or task is still running)
     * - Task result ID as an integer (TASK_RESULT_SUCCESS, TASK_RESULT_FAILURE or TASK_RESULT_ABORTED or null for task that is still running)
     */
    public String[] getTaskInfo(int task_id) throws InvalidTaskException
    {
        // Reads from the Tasks table when a DB connection exists and tasks_to_db is set, otherwise
        // from mTasksTable. In the in-memory case the stored array itself is returned, so changes
        // made by the caller alter the kept record.
        String[] ret = null;
        try
        {
            // Both sources give the seven fields in TASK_INFO_FIELD_NAMES order. The SELECT column
            // list must keep that order, because the getters below read by index.
            if ((mDbConnection != null) && mCfg.db.tasks_to_db)
            {
                final PreparedStatement statement = mDbConnection.prepareStatement("select NAME,TASKFLAGS,STARTTIME,ENDTIME,TASKOUTPUT,TASKEXCEPTION,RESULTID from Tasks WHERE ID=?");
                try
                {
                    statement.setInt(1, task_id);
                    ResultSet rs = statement.executeQuery();
                    try
                    {
                        if (rs.next())
                        {
                            // Every column, timestamps and numbers included, is read as text through
                            // getString.
                            ret = new String[TASK_INFO_FIELD_NAMES.length];
                            for (int i=0; i<ret.length; i++)
                                ret[i] = rs.getString(1+i);
                        }
                    }
                    finally
                    {
                        rs.close();
                    }
                }
                finally
                {
                    statement.close();
                }
            }
            else
            {
                //Get task information from hash table
                ret = mTasksTable.get(task_id);
            }
        }
        catch (Exception ex)
        {
            // A database error is reported the same way as an unknown ID.
            ret = null;
        }

        if (ret == null)
            throw new InvalidTaskException(task_id);
        
        return ret;
    }
    
    /**
     * Read task name for a task with the provided id
     * 
     * @param id task id
     * @return task name for the task
     */
    public String getTaskName(int id) throws InvalidTaskException
    {
        String[] info = getTaskInfo(id);
        return (info == null) ? null : info[0];
    }
    
    /**
     * Check if a task with the provided id is still running
     * 
     * @param id task id
     * @return true if the task is still running, false otherwise
     */
    public boolean isTaskRunning(int id) throws InvalidTaskException
    {
        // A task counts as running while its end time is absent. String.valueOf turns a null field
        // into "null", so one test covers a null from the DB and one from the in-memory table.
        String[] info = getTaskInfo(id);
        // getTaskInfo never returns null; it throws InvalidTaskException. An unknown ID therefore
        // propagates as that exception instead of giving false.
        if (info == null)
            return false;

        //Task is running if complettion time is null
        return String.valueOf(info[3]).toLowerCase().trim().equals("null");
    }

    /**
     * Read task output string from a task with the provided id
     * 
     * @param id task id
     * @return task output string for the task
     */
    public String getTaskOutputStr(int id) throws InvalidTaskException
    {
        String[] info = getTaskInfo(id);
        return (info == null) ? null : info[4];
    }
    
    /**
     * Read task exeption string from a task with the provided id
     * 
     * @param id task id
     * @return task exception string for the task
     */
    public String getTaskExceptionStr(int id) throws InvalidTaskException
    {
        String[] info = getTaskInfo(id);
        return (info == null) ? null : info[5];
    }
    
    /**
     * Check the task result for a task with the provided id
     * 
     * @param id task id
     * @return task output string for the task
     */
    public String checkTaskResult(int id) throws InvalidTaskException, TaskStillRunningException, TaskException
    {
        // The checks run in this order: still running, then non-blank exception text, then output.
        // isTaskRunning reads the task information a second time.
        String[] info = getTaskInfo(id);
        
        //Throw exception is task is still running
        if (isTaskRunning(id))
            throw new TaskStillRunningException();
        
        //Throw generic exception for reported task exception
        String exception_str = info[5];
        // Exception text made only of whitespace is not treated as a failure.
        if ((exception_str != null) && (exception_str.trim().length() > 0))
            throw new TaskException(exception_str);
        
        //Return output string
        String output_str = info[4];
        // With no output this returns the text "null", not a null reference.
        return String.valueOf(output_str); 
    }
    
    /**
     * Updates result ID field for the latest task defined by the controller
     * 
     * @param result_id result ID
     */
    public void setLastTaskResultId(int result_id)
    {
        setTaskResultId(mLastTaskID, result_id);
    }
           
    /**
     * Updates result ID field for the task with the provided id
     * 
     * @param id task id
     * @param result_id result ID
     */
    public void setTaskResultId(int id, int result_id)
    {
        try
        {
            //Update task information
            if ((mDbConnection != null) && mCfg.db.tasks_to_db)
            {
                try (PreparedStatement st = mDbConnection.prepareStatement("update Tasks set RESULTID = ? where ID=?"))
                {
                    st.setInt(1, result_id);
                    st.setLong(2, id);
                    st.execute();
                }
            }
            else
            {
                //Update hash table infomation
                String[] info = mTasksTable.get(id);
                info[6] = String.valueOf(result_id);
            }
        }
        catch (Exception ex)
        {
            log(ex);
        }
    }
    
    /**
     * Gets result ID field for the task with the provided id
     * 
     * @param id task id
     * @return result Id or null if the result is not available (task startet but not finished)
     */
    public Integer getTaskResultId(int id) throws InvalidTaskException
    {
        String[] info = getTaskInfo(id);
        if (info == null)
            return null;

        try
        {
            // Integer.parseInt rejects both the text "null" and a null field, so a task without a
            // result, running or finished, gives null.
            return Integer.parseInt(info[6]);
            
        }
        catch (Exception ex)
        {
            return null;
        }
    }
    
   /**************************************************************************/
    /***                      Mail Managing                                 ***/
    /**************************************************************************/
    /**
     * Email configuration
     */
    public static class EmailConfig implements Serializable
    {
        /**
         * Error log by email
         */
        public boolean error_reporting = false;
        /**
         * destination
         */
        public String dest = "";
        /**
         * source
         */
        public String from = "";
        /**
         * hostMail
         */
        public String host = "";
        /**
         * usr
         */
        public String usr = "";
        /**
         * pwd
         */
        public String pwd = "";
    }

   /**************************************************************************/
    /***                      Overrided log with email                      ***/
    /**************************************************************************/
    
    @Override
    public void log(Object origin, Exception ex, Level level)
    {
        super.log(origin, ex, level);
        
        // Only SEVERE entries are mailed, and the level is compared by reference with
        // Level.SEVERE. The base log call always runs first.
        if ((mCfg != null) 
                && (mCfg.email != null)
                && mCfg.email.error_reporting
                && (level == Level.SEVERE))
            formatErrotMessage(origin, Logger.getExceptionDesc(ex), ex);
    }
    
    @Override
    public void log(Object origin, String description, Level level)
    {
        super.log(origin, description, level);
        
        if ((mCfg != null) 
                && (mCfg.email != null)
                && mCfg.email.error_reporting
                && (level == Level.SEVERE))
            formatErrotMessage(origin, description, null);
    }
    
    /**
     * Formats error messages and sends them by email
     */
    private void formatErrotMessage(Object origin, String description, Exception ex)
    {
        //Prepare message fields
        String subject = "Error";
        // The plain-text body holds time, startup, initialization, origin and description. When an
        // exception is given, its stack trace is added and the subject changes.
        String msg = "Time:";
        msg += "\n" + DataTools.getCurTimeStr(MessageManager.getDateTimeFormat());

        msg += "\n\nStartup:";
        msg += "\n" + DataTools.getTimeStr(MessageManager.getDateTimeFormat(), getStartupTimestamp());

        msg += "\n\nInitialization:";
        msg += "\n" + DataTools.getTimeStr(MessageManager.getDateTimeFormat(), getInitializationTimestamp());

        msg += "\n\nOrigin:";
        msg += "\n" + String.valueOf(origin);

        msg += "\n\nDescription:";
        msg += "\n" + String.valueOf(description);

        if (ex != null)
        {
            //Add exception stack trace
            msg += "\n\nStack trace:";
            msg += "\n" + DataTools.getStackTrace(ex);

            subject = "Severe Exception";
        }
        
        //Send email
        sendMail(subject, msg);
    }

    /**
     * Send an email
     */
    protected void sendMail(final String subject, final String msg)
    {
        // Mail is posted on a daemon thread, so logging does not wait for the mail server and a
        // pending mail does not keep the JVM alive. Settings are read from mCfg when the thread
        // runs, not when it is created.
        if ((mCfg != null) && (mCfg.email != null))
        {
            //Run mail posting in its own thread
            Thread thread = new Thread(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        //Use local host name as email source if not specified
                        String from = mCfg.email.from;
                        if ((from == null) || (from.trim().length() == 0))
                            from = SocketTools.getLocalHostName();
                
                        //Send email
                        Mail.postMail(mCfg.email.dest, null, null, subject, msg, null, from, mCfg.email.host, mCfg.email.usr, mCfg.email.pwd, false);
                    }
                    catch (Exception ex)
                    {
                        //Log exception
                        log(ex);
                    }
                }
            });

            //Use daemon thread for sending emails
            thread.setDaemon(true);
            thread.start();
        }
    }
    
    /**************************************************************************/
    /***                      FTP Server Management                         ***/
    /**************************************************************************/
    /**
     * FTP embedded server configuration 
     */
    public static class FTPServerConfig implements Serializable
    {
        public boolean embedded_ftpsrv = false;
        public String home = ".";
        public String usr = "usr";
        public String pwd = "pwd";
        public boolean readonly = false;
        public int port = -1;
    }
    
    private Object mFTPServer = null;
    
    /**
     * Initialize embedded FTP Server
     */
    private void initializeFTPSrv()
    {
        //Dispose previous ftp server
        disposeFTPSrv();

        //Initialize ftp server if requested
        if ((mCfg != null) && (mCfg.ftp != null) && mCfg.ftp.embedded_ftpsrv)
        {
            // One user account is served, with home and readonly taken from the configuration. On
            // failure the reference is cleared, so disposeFTPSrv skips it.
            try
            {
                //Create new FTP Server
                final FTPServer.UserInfo user_info = new FTPServer.UserInfo(mCfg.ftp.usr, mCfg.ftp.pwd, mCfg.ftp.home, mCfg.ftp.readonly);
                mFTPServer = new FTPServer(mCfg.ftp.port, new FTPServer.UserInfo[]{user_info});
                
                //Start embedded ftp server
                ((FTPServer) mFTPServer).start();
            }
            catch (Exception ex)
            {
                log(ex);
                mFTPServer = null;
            }
        }
    }
    
    /**
     * Dispose embedded FTP Server
     */
    private void disposeFTPSrv()
    {
        try
        {
            if (mFTPServer != null)
            {
                ((FTPServer) mFTPServer).stop();
                mFTPServer = null;
            }
        }
        catch (Exception ex)
        {
            //Show exception
            System.out.println(ex.toString());
        }
    }
    
    /**************************************************************************/
    /***                      Backup Management                             ***/
    /**************************************************************************/
    /**
     * Backup configuration 
     */
    public static class BackupConfig implements Serializable
    {
        public boolean enabled = false;
        public String source = ".";
        public String destination = "";
        /**
         * delay and period are seconds, multiplied by 1000 in initializeBackup. Defaults: first
         * run after 300 s (300000 ms), then every 28800 s (8 h).
         */
        public int delay = 5*60;
        public int period = 8*60*60;
        public boolean copy_hidden_files = false;
    }
    
    /**
     * Exception for a backup operation already running
     */
    public static class OngoingBackupException extends BaseException
    {
        public OngoingBackupException()
        {
            super(MessageManager.getOngoingOperationExceptionMsg() + ": Backup");
        }
    }
    
    private Backup mBackup = null;
    
    /**
     * Initialize backup
     */
    private void initializeBackup()
    {
        //Dispose previous backup server
        disposeBackup();

        //Initialize backup if requested
        if ((mCfg != null) && (mCfg.backup != null) && mCfg.backup.enabled)
        {
            // A negative delay creates the backup without scheduling it, so it only runs through
            // startBackup. A period of zero or less schedules a single run. The conversion to
            // milliseconds is int arithmetic, so values above 2147483 seconds overflow.
            try
            {
                //Create backup object
                mBackup = new Backup(mCfg.backup.source, mCfg.backup.destination, mCfg.backup.copy_hidden_files);
                mBackup.setLogger(getLogger());
                
                //Schedule backup with configured time triggers
                if (mCfg.backup.delay >= 0)
                {
                    //Schedule backup with delay and repeat time
                    if (mCfg.backup.period > 0)
                        mBackup.schedule(mCfg.backup.delay * 1000, mCfg.backup.period * 1000);
                    //Schedule backup with delay without repetition
                    else
                        mBackup.schedule(mCfg.backup.delay * 1000);
                }
            }
            catch (Exception ex)
            {
                //Show exception
                log("Error initializing backup: " + Logger.getExceptionDesc(ex), Level.SEVERE);
                // A failed setup leaves mBackup null, so startBackup then throws
                // NotConfiguredException.
                mBackup = null;
            }
        }
    }
    
    /**
     * Dispose backup
     */
    private void disposeBackup()
    {
        try
        {
            if (mBackup != null)
            {
                mBackup.dispose();
                mBackup = null;
            }
        }
        catch (Exception ex)
        {
            //Show exception
            System.out.println(ex.toString());
        }
    }
    
    /**
     * Checks if backup operation is running or not
     * 
     * @return true if backup operation is running, false otherwise
     */
    public boolean isOngoingBackup() throws BaseException
    {
        return (mBackup != null) && mBackup.isRunning();
    }
    
    /**
     * Starts backup operation
     */
    public void startBackup() throws BaseException
    {
        //Notify backup exception if is not configured
        if (mBackup == null)
            throw new NotConfiguredException("Backup");
        
        //Notify if backup is already running
        if (mBackup.isRunning())
            throw new OngoingBackupException();
    
        //Initialize backup
        mBackup.start();
    }
    
    /**************************************************************************/
    /***                      Server Events Callbacks                       ***/
    /**************************************************************************/

    public void onServerConnected(SocketAddress address) 
    {
    }
    
    @Override
    public void onDeviceConfigurationSaved(Device device)
    {
        try
        {
            //Log configuration change
            log(device.getName() + " configuration saved", Level.INFO);
            
            //Initialize device if controller is already initialized
            if (getState().isStarted())
                device.initialize();
        }
        catch (BaseException ex)
        {
            onException(ex, true, false);
        }
    }

    /**************************************************************************/
    /***                      Alarms Managing                               ***/
    /**************************************************************************/
    
    /**
     * Defines an alarm with the specified description
     *
     * @param id alarm id
     * @param desc alarm description
     */
    protected void defineAlarm(int id, String desc)
    {
        mAlarmMgr.defineAlarm(id, desc);
    }

    /**
     * Gets the description for the alarm with the specified alarm id
     *
     * @param id alarm id
     * @return alarm description or null if the alarm is not defined
     */
    public String getAlarmDesc(int id)
    {
        return mAlarmMgr.getAlarmDesc(id);
    }

    /**
     * Set the specified alarm for a device
     *
     * @param origin device assigned to the origin of the alarm
     * @param id alarm id
     */
    protected void setAlarm(Object origin, int id)
    {
        // A null origin assigns the alarm to the controller itself.
        if (origin == null)
            origin = this;
        
        mAlarmMgr.setAlarm(origin, id);
    }   
    
    /**
     * Set the specified alarm for the controller
     *
     * @param id alarm id
     */
    protected void setAlarm(int id)
    {
        mAlarmMgr.setAlarm(this, id);
    }   
    
    /**
     * Resets any alarm for the controller with the specified alarm id
     *
     * @param id alarm id
     */
    protected void resetAlarms(int id)
    {
        mAlarmMgr.resetAlarms(this, id);
    }

    /**
     * Resets any alarm for the controller with alarm ID between the minimun and maximum id 
     *
     * @param id_start minimun id
     * @param id_end maximum id
     */
    protected void resetAlarms(int id_start, int id_end)
    {
        mAlarmMgr.resetAlarms(this, id_start, id_end);
    }

    /**
     * Resets any alarm the for device
     *
     * @param origin device assigned to the origin of the alarm
     */
    protected void resetAlarms(Object origin)
    {
        mAlarmMgr.resetAlarms(origin);
    }

    /**
     * Resets any alarm for the device with the specified alarm id
     *
     * @param origin device assigned to the origin of the alarm
     * @param id alarm id
     */
    protected void resetAlarms(Object origin, int id)
    {
        mAlarmMgr.resetAlarms(origin, id);
    }

    /**
     * Resets any alarm for the device with alarm ID between the minimun and maximum id 
     *
     * @param origin device assigned to the origin of the alarm
     * @param id_start minimun id
     * @param id_end maximum id
     */
    protected void resetAlarms(Object origin, int id_start, int id_end)
    {
        mAlarmMgr.resetAlarms(origin, id_start, id_end);
    }

    /**
     * Resets all alarms (all objects with that alarm ID)
     */
    protected void resetAlarms()
    {
        mAlarmMgr.resetAlarms();
    }

    /**
     * Acknowledges all active alarms
     */
    protected void acknowledgeAlarms()
    {
        mAlarmMgr.acknowledgeAlarms();
    }

    /**
     * Remove inactive acknowledged alarms
     */
    protected void removeInactiveAcknowledgedAlarms()
    {
        mAlarmMgr.removeInactiveAcknowledgedAlarms();
    }

    /**
     * Remove inactive alarms
     */
    protected void removeInactiveAlarms()
    {
        mAlarmMgr.removeInactiveAlarms();
    }

    /**
     * Remove all alarms
     */
    protected void removeAllAlarms()
    {
        mAlarmMgr.removeAllAlarms();
    }

    /**
     * Gets specified alarm
     *
     * @return alarm
     */
    public Alarm getAlarm(int index)
    {
        return mAlarmMgr.getAlarm(index);
    }

    /**
     * Checks whether any alarm is active
     *
     * @return true if any alarms are active, false otherwise
     */
    public boolean hasAlarmActive()
    {
        return mAlarmMgr.hasAlarmActive();
    }

    /**
     * Checks whether an alarm with the specified id is active
     *
     * @param id alarm id
     * @return true if any alarms are active, false otherwise
     */
    public boolean hasAlarmActive(int id)
    {
        return mAlarmMgr.hasAlarmActive(id);
    }

    /**
     * Checks whether there are active not acknowledged alarms
     *
     * @return true if alarms are not acknowledged, false otherwise
     */
    public boolean hasAlarmActiveNotAcknowledged()
    {
        return mAlarmMgr.hasAlarmActiveNotAcknowledged();
    }

    /**
     * Gets current active alarms
     *
     * @return vector with all active alarms
     */
    public Alarm[] getAlarmsActive()
    {
        return mAlarmMgr.getAlarmsActive();
    }

    /**
     * Gets current active alarms with an specific alarm id
     *
     * @param id alarm id to retrieve
     * @return vector with all active alarms with the specified id
     */
    public Alarm[] getAlarmsActive(int id)
    {
        return mAlarmMgr.getAlarmsActive(id);
    }

    /**
     * Gets the internal alarm manager used by the controller
     *
     * @return alarm manager
     */
    public AlarmManager getAlarmManager()
    {
        return mAlarmMgr;
    }

    /**
     * Sets the alarm manager used by the controller
     *
     * @param alarm_manager alarm manager
     */
    protected void setAlarmManager(AlarmManager alarm_manager)
    {
        mAlarmMgr = alarm_manager;
    }
    
    /**************************************************************************/
    /***                            Timer Handling                          ***/
    /**************************************************************************/
    
    /**
     * Current time stored as string in a known time format
     */
    private String mCurTimeStr = "";

    /**
     * Base timer callback
     */
    @Override
    protected final void onBaseTimer()
    {
        // Runs on every base timer tick and polls stdin when enabled. The viewer is notified only
        // when the formatted time string changes, so the view updates at the resolution of the
        // time format, not on every tick.
        super.onBaseTimer();
        
        //Manage stdin if is active
        if (mManageStdin)
            manageStdin();
        
        //Check if there is a time slot change and notify controller    
        String cur_time_str = DataTools.getCurTimeStr(MessageManager.getTimeFormat());
        if (!cur_time_str.equals(mCurTimeStr))
        {
            mCurTimeStr = cur_time_str;
            onViewTimer(mCurTimeStr);
        }
    }
    
    /**************************************************************************/
    /***                  Device initialization and disposing               ***/
    /**************************************************************************/
    
    /**
     * Initializes all devices used by the controller
     * 
     * @return true if all devices are initialized correctly, false otherwise
     */
    protected boolean initializeDevices()
    {
        //Initialize devices
        boolean ret = super.initializeDevices();
        
        //Register event handling for devices
        registerDeviceEvents();
        
        // Device events are registered even when some devices failed to initialize; the return
        // value only reports that failure.
        return ret;
    }
    
    /**
     * Disposes all devices used by the controller
     */
    protected void disposeDevices()
    {
        //Unregister events for devices
        unregisterDeviceEvents();

        //Unregister motor events for all devices
        unregisterMotorEvents();

        //Unregister motor motion events for all devices
        unregisterMotorMotionEvents();

        //Dispose devices
        super.disposeDevices();
    }
    
    /**************************************************************************/
    /***                    Managing STDIN and associated commands          ***/
    /**************************************************************************/
    
    /**
     * True if controller will manage stdin read buffer, False otherwise
     */
    private boolean mManageStdin = false;

    /**
     * Enables or disables contoller management of stdin buffer
     *
     * @param value false to disable contoller management of the stdin buffer
     */
    protected void setManageStdin(boolean value)
    {
        mManageStdin = value;
    }

    /**
     * Gets current state for contoller management of stdin buffer
     *
     * @return true if contoller is managing stdin buffer, False otherwise
     */
    protected boolean getManageStdin()
    {
        return mManageStdin;
    }
    
    /**
     * Mode used to notify commands read from stdin
     */
    private Invoker.Mode mStdinNotificationMode = Invoker.Mode.async;

    /**
     * Manages the controller and device commands sent through the std input buffer.
     * The following commands are managed: exit, quit and uptime
     * Controllers can override this method to handle specific commands
     */
    private void manageStdin()
    {
        //Read line from stdin
        String stdin_cmd = null;
        // Read errors count as no input, and empty lines are skipped. A command is dispatched
        // through Invoker in mStdinNotificationMode, which is async by default.
        try 
        {
            stdin_cmd = IOTools.readLineStdin();
        }
        catch (BaseException ex) {}

        //Process read command if not null nor empty
        if ((stdin_cmd != null) && (stdin_cmd.length() > 0))
        {
            final String cmd = stdin_cmd;
            Runnable task = new Runnable() 
            {
                public void run()
                {
                    onStdinCmd(cmd);
                }
            };

            //Invoke manual command
            Invoker.Invoke(task, mStdinNotificationMode);
        }
    }

    /**
     * Closes controller
     */
    public void exit()
    {
        //Dispose controller resources
        dispose();

        //Exit application if user interface is active
        try
        {
            // dispose has already run. The application framework, if present, is asked to exit
            // through reflection, and System.exit(0) is used when that lookup or call fails.
            Object application = Class.forName("org.jdesktop.application.Application").getMethod("getInstance").invoke(null);
            application.getClass().getMethod("exit").invoke(application);
        }
        catch (Exception ex)
        {
            System.exit(0);
        }
    }    

    /**
     * Manage the commands sent through the std input buffer.
     * The following commands are managed: exit, quit, uptime, show, hide and inspector
     * Controllers can override this method to handle specific commands
     */
    protected void onStdinCmd(String cmd)
    {
        //Log command
        log("Received console command: " + cmd);

        //Process command
        if (cmd.equalsIgnoreCase("exit") || cmd.equalsIgnoreCase("quit"))
        {
            //Close controller
            exit();
        }
        else if (cmd.equalsIgnoreCase("uptime"))
        {
            //Write controller uptime
            System.out.println(getUptime());
        }
        else if (!GUITools.isHeadless())
        {
            // Window commands are handled only with a display; in headless mode show, hide and
            // inspector are ignored.
            if (cmd.equalsIgnoreCase("show"))
            {
                //Show main window
                if (getMainWindow() != null)
                    getMainWindow().setVisible(true);
            }
            else if (cmd.equalsIgnoreCase("hide"))
            {
                //hide main window
                if (getMainWindow() != null)
                    getMainWindow().setVisible(false);
            }
            else if (cmd.equalsIgnoreCase("inspector"))
            {
                //Show inspector dialog
                EventQueue.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        // The dialog is built on the event dispatch thread through invokeLater, as
                        // Swing requires.
                        JDialog dlg = Inspector.getInspectorDialog(null, false, null, true);
                        dlg.setSize(400, 400);
                        dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                        dlg.setVisible(true);
                    }
                });
            }
        }
    } 

    /**************************************************************************/
    /***                     Server Managing                           ***/
    /**************************************************************************/
    
    /**
     * Server manager
     */
    private ServerManager mServerManager;
    
    /**
     * Starts server manager service with the specified server name, type and parameters
     *
     * @param server_name server name
     * @param server_type server type
     * @param parameters server parameters
     * @param server_impl server implementation
     */
    protected boolean startServer(String server_name, ServerManager.ServerType server_type, Object[] parameters, Object server_impl) throws BaseException
    {
        // The runtime class of server_impl is used as the interface class.
        return startServer(server_name, server_type, parameters, server_impl, server_impl.getClass());
    }
    
    /**
     * Starts server manager service with the specified server name, type and parameters
     *
     * @param server_name server name
     * @param server_type server type
     * @param parameters server parameters
     * @param interface_obj interface server implementation
     * @param interface_cls interface class of the server implementation
     */
    protected boolean startServer(String server_name, ServerManager.ServerType server_type, Object[] parameters, Object interface_obj, Class interface_cls) throws BaseException
    {
        // Failures are logged and reported as false, not thrown.
        try
        {
            //Create server
            mServerManager.createServer(server_name, server_type, parameters, interface_obj, interface_cls);
            
            //Start Server
            mServerManager.startServer();
            
            //Server started
            return true;
        }
        catch (Exception ex)
        {
            //Log exception
            log(getExceptionDesc(ex), Level.SEVERE);
        }

        //Server not started
        return false;
    }
    
    /**
     * Starts server manager service with the specified server name
     *
     * @param server_name server name
     * @param server_impl server implementation
     */
    protected boolean startServer(String server_name, Object server_impl) throws BaseException
    {
        return startServer(server_name, server_impl, server_impl.getClass());
    }
    
    /**
     * Starts server manager service with the specified server name
     *
     * @param server_name server name
     * @param interface_obj interface server implementation
     * @param interface_cls interface class of the server implementation
     */
    protected boolean startServer(String server_name, Object interface_obj, Class interface_cls)
    {
        //Start server
        if (mCfg.ds != null)
        {
            // Server settings come from mCfg.ds, and this controller is passed as the server
            // listener. When ds is null, no server is created and true is still returned.
            try
            {
                //Create server
                mServerManager.createServer(server_name, mCfg.ds, interface_obj, interface_cls);

                //Start Server
                mServerManager.startServer(this);
            }
            catch (Exception ex)
            {
                //Log exception
                log(getExceptionDesc(ex), Level.SEVERE);
                return false;
            }
        }

        //Server started
        return true;
    }
    
    /**
     * Gets assigned server type 
     * 
     * @return server type
     */
    protected ServerManager.ServerType getServerType()
    {
        return mServerManager.getServerType();
    }

    /**
     * Gets controller server object
     * 
     * @return controller server object
     */
    protected Server getServer()
    {
        return mServerManager.getServer();
    }

    /**
     * Sends a server event through controller server to all connected clients
     * 
     * @param name event name
     * @param value event value
     */
    protected void sendServerEvent(String name, Object value)
    {
        sendServerEvent(name, value, null);
    }

    /**
     * Sends a server event through controller server to a specified address
     * 
     * @param name event name
     * @param value event value
     * @param address client address if server allows point to point messages otherwise send message to all clients except this specied address (optional: null for sending message to all clients)
     */
    protected void sendServerEvent(String name, Object value, SocketAddress address)
    {
        // A null server means none was started, and nothing is sent. UnsupportedCommandException
        // is dropped without logging; other errors are logged.
        try
        {
            Server server = getServer();
            if (server != null)
            {
                //Create controller event
                Event ev = new Event(name, value);

                //Sent event to clients through server
                getServer().sendEvent(ev, address);
            }
        }
        catch (UnsupportedCommandException ex)
        {
        }
        catch (Exception ex)
        {
            log(ex);
        }
    }

    /**************************************************************************/
    /***                            Plugin Manager                          ***/
    /**************************************************************************/

    /**
     * Loads a plug-in from the corresponding class
     *
     * @param class_name name of the class of the plug-in (including the full name of the package)
     */
    protected void loadPlugin(String class_name)
    {
        try
        {
            //Load plug-in and store it in case of successful loading
            Class plugin_class = Class.forName(class_name);
            // The class needs an accessible constructor without arguments. The plugin is listed
            // only after its initialize succeeds.
            ControllerPlugin plugin = (ControllerPlugin) plugin_class.newInstance();
            if (plugin != null)
            {
                //Initialize plug-in
                plugin.initialize(this);
                
                //Add plugin to list and log
                mPlugins.add(plugin);
                log("Loaded plugin from class " + class_name);
            }
        }
        catch (Exception ex)
        {
            //Plugin error loading
            log("Error loading plugin from class " + class_name + ": " + getExceptionDesc(ex), Level.WARNING);
            Logger.trace(this, "Error loading plugin from class " + class_name + ": \n" + ex.toString());
            
        }
    }

     /**
     * True if plugins were loaded, false otherwise
     */
    private boolean bLoadedPlugins = false;
    
    /**
     * Default controller path (Directory of execution)
     */
    public static final String DEFAULT_PATH = ".";

    /**
     * Loads all plug-ins from the specified path
     *
     * @param path path of the plugin
     */
    protected void loadPlugins(String path)
    {
        // Plugins are loaded once per controller; later calls return at once.
        if (bLoadedPlugins)
            return;

        //Get all plug-ins from the specified path
        String [] plugin_files = IOTools.getContents(path, new String[]{"java", "class", "jar"});
        // The top folder is searched for java, class and jar files, its subfolders only for class
        // files.
        String [] sub_folders = IOTools.getSubFolders(path);
        if (sub_folders != null)
        {
            //Get plugins from subfolders
            for (String sub_folder:sub_folders)
            {
                String[] aux = IOTools.getContents(sub_folder, new String[]{"class"});
                plugin_files = DataTools.addArray(plugin_files, aux);
            }
        }
        
        //Load all plug-ins
        if (plugin_files != null)
        {
            for (String plugin_file : plugin_files)
            {
                // Each file is loaded on its own. Any Exception or Error, such as a class that
                // fails to link, is logged and the next file is tried.
                try
                {
                    //Load plug-in and store it in case of successful loading
                    ControllerPlugin plugin = (ControllerPlugin) Plugin.load(path, plugin_file, this);
                    if (plugin != null)
                    {
                        //Add plugin to list and log
                        mPlugins.add(plugin);
                        log("Loaded plugin from file " + plugin_file);
                    }
                }
                catch (Exception ex)
                {
                    //Plugin error loading
                    log("Error loading plugin from file " + plugin_file + ": " + getExceptionDesc(ex), Level.WARNING);
                    Logger.trace(this, "Error loading plugin from file " + plugin_file + ": \n" + ex.toString());
                }
                catch (Throwable t)
                {
                    //Plugin error loading
                    log("Error loading plugin from file " + plugin_file + ": " + t.toString(), Level.WARNING);
                    Logger.trace(this, "Error loading plugin from file " + plugin_file + ": \n" + t.toString());
                }
            }
        }

        //Set flag
        bLoadedPlugins = true;
    }
    
    /**
     * Starts all loaded plug-ins
     */
    protected void startPlugins()
    {
        for (ControllerPlugin plugin : mPlugins)
        {
            log("Starting plugin " + plugin.getName() + " version=" + plugin.getVersion());
            // A plugin becomes a listener only after start succeeds, so one that fails to start
            // gets no notifications. Exceptions and Errors are logged and the loop continues.
            try
            {
                //Start plug-in 
                plugin.start();

                //Add plugin as lister to the controller
                addListener(plugin);
            }
            catch (Exception ex)
            {
                log("Error starting plugin: " + getExceptionDesc(ex), Level.WARNING);
            }
            catch (Throwable t)
            {
                //Plugin error starting
                log("Error starting plugin: " + t.toString(), Level.WARNING);
            }
        }
    }

    /**
     * Stops all loaded plug-ins
     */
    protected void stopPlugins()
    {
        for (ControllerPlugin plugin : mPlugins)
        {
            log("Stopping plugin " + plugin.getName() + " version=" + plugin.getVersion());
            // The plugin is removed as a listener before stop, so no notification reaches it while
            // it stops. Only Exceptions are caught here.
            try
            {
                //Remove plugin as lister from the controller
                removeListener(plugin);

                //Stop plug-in 
                plugin.stop();
            }
            catch (Exception ex)
            {
                log("Error stopping plugin: " + getExceptionDesc(ex), Level.WARNING);
            }
        }
    }
    
    /**
     * @return List of plugin loadad by the controller
     */
    public ControllerPlugin[] getPlugins()
    {
        // Returns a new array, so callers cannot change the loaded list through it.
        return mPlugins.toArray(new ControllerPlugin[0]);
    }

    /**************************************************************************/
    /***                          Path and File Functions                   ***/
    /**************************************************************************/

    /**
     * Gets the base path of the controller
     */
    public String getPath()
    {
        // Every default path below derives from this, while the DEFAULT_* constants assume it
        // stays ".".
        return DEFAULT_PATH;
    }
    
    /**
     * Default path of the config folder
     */
    public static final String DEFAULT_CONFIG_PATH = DEFAULT_PATH + File.separator + "config";
    
    /**
     * Gets the Config path where configuration files are stored
     */
    public String getConfigPath()
    {
        return getPath() + File.separator + "config";
    }
    
    /**
     * Default path and filename where the controller configuration is stored (in xml format)
     */
    public static final String DEFAULT_CONFIG_FILE = DEFAULT_CONFIG_PATH + File.separator + "config.xml";

    /**
     * Gets the filename where the controller configuration is stored (in xml format)
     */
    public String getConfigFilename()
    {
        // Example: with base path "." and "/" as separator this is "./config/config.xml".
        return getConfigPath() + File.separator + "config.xml";
    }
    
    /**
     * Default path and filename where the controller user preferences are stored (in xml format)
     */
    public static final String DEFAULT_PREFS_FILE = DEFAULT_CONFIG_PATH + File.separator + "prefs.xml";
    
   /**
    * Gets the filename where the controller user preferences are stored (in xml format)
    */
    public String getPrefsFilename()
    {
        return getConfigPath() + File.separator + "prefs.xml";
    }

    /**
     * Gets data path where controller data files are stored
     * The default input path is [Controller Path]/data. It can be modified by specifying a custom path in the controller configuration Path field
     */
    public String getDataPath()
    {
        // A configured path is trimmed and used as given; null or blank falls back to getPath()
        // plus "data". Output, control, log, alarm and image defaults sit under this path, so a
        // custom data path moves them too.
        if ((mCfg != null) && (mCfg.path.data != null) && (mCfg.path.data.trim().length() > 0))
            return mCfg.path.data.trim();
        else
            return getPath() + File.separator + "data";
    }
    
    /**
     * Gets path where output files are stored
     * The default input path is [Controller Path]/data/output. It can be modified by specifying a custom path in the controller configuration Path field
     */
    public String getOutputPath()
    {
        // Example: data set to "/srv/d" and no output setting give "/srv/d/output".
        if ((mCfg != null) && (mCfg.path.output != null) && (mCfg.path.output.trim().length() > 0))
            return mCfg.path.output.trim();
        else
            return getDataPath() + File.separator + "output";
    }
    
    /**
     * Gets path where script files are stored
     * The default input path is [Controller Path]/script. It can be modified by specifying a custom path in the controller configuration Path field
     */
    public String getScriptPath()
    {
        if ((mCfg != null) && (mCfg.path.script != null) && (mCfg.path.script.trim().length() > 0))
            return mCfg.path.script.trim();
        else
            return getPath() + File.separator + "script";
    }
    
    /**
     * Gets path of script librarys used by the Controller
     * The default input path is [Controller Path]/script/lib. A user can specify extra libraries adding them (comma separated) in the controller configuration scriptlib field
     * 
     * @return all libraries paths used by the Controller. The first library path is always getDefaultScriptLibraryPath and extra libraries are added to that one
     */
    public String[] getScriptLibraryPath()
    {
        // The default library always comes first, and each extra entry is trimmed, with blank ones
        // dropped. Example: scriptlib " a, ,b " with default paths gives [./script/lib, a, b].
        String[] ret = new String[]{getDefaultScriptLibraryPath()};

        //Add extra libraries paths configured by controller if specified
        if ((mCfg != null) && (mCfg.path.scriptlib != null) && (mCfg.path.scriptlib.trim().length() > 0))
        {
            //Split libraries by comma
            String[] libs = mCfg.path.scriptlib.trim().split(",");
            
            //Add libraries to list
            for (int i=0; i<libs.length; i++)
            {
                String path = libs[i].trim();
                if (path.length() > 0)
                     ret = (String[]) DataTools.appendArrayElement(ret, path);
            }
        }

        return  ret;
    }
        
    /**
     * Gets default path of script librarys used by the Controller
     * The default input path is [Controller Path]/script/lib
     */
    protected String getDefaultScriptLibraryPath()
    {
        // Follows getScriptPath, so a custom script path also moves the default library.
        return getScriptPath() + File.separator + "lib";
    }
    
    /**
     * Gets path of script outputs created by the Controller
     * The default input path is [Controller Path]/data/output It can be modified by specifying a custom path in the controller configuration Path field
     */
    public String getScriptOutputPath()
    {
        return getOutputPath();
    }
    
    /**
     * Gets control data path where controller's control files are stored
     * The default input path is [Controller Path]/data/control. It can be modified by specifying a custom path in the controller configuration Path field
     */
    public String getControlDataPath()
    {
        if ((mCfg != null) && (mCfg.path.controldata != null) && (mCfg.path.controldata.trim().length() > 0))
            return mCfg.path.controldata.trim();
        else
            return getDataPath() + File.separator + "control";
    }
    
    /**
     * Gets plugins path where plugins files are stored
     * The default input path is [Controller Path]/plugins. It can be modified by specifying a custom path in the controller configuration Path field
     */
    public String getPluginsPath()
    {
        if ((mCfg != null) && (mCfg.path.plugins != null) && (mCfg.path.plugins.trim().length() > 0))
            return mCfg.path.plugins.trim();
        else
            return getPath() + File.separator + "plugins";
    }

    /**
     * Gets path of the file used for controller logs
     * The default input path is [Controller Path]/data/log It can be modified by specifying a custom path in the controller configuration Path field
     */
    public String getLogPath()
    {
        // Falls back under the data path, so with this code it never returns null.
        if ((mCfg != null) && (mCfg.path.log != null) && (mCfg.path.log.trim().length() > 0))
            return mCfg.path.log.trim();
        else
            return getDataPath() + File.separator + "log";
    }

    /**
     * Gets path of the file used for controller alarms
     * The default input path is [Controller Path]/data/alarm It can be modified by specifying a custom path in the controller configuration Path field
     */
    public String getAlarmPath()
    {
        if ((mCfg != null) && (mCfg.path.alarm != null) && (mCfg.path.alarm.trim().length() > 0))
            return mCfg.path.alarm.trim();
        else
            return getDataPath() + File.separator + "alarm";
    }

    /**
     * Gets path where images are stored
     * The default input path is [Controller Path]/data/image It can be modified by specifying a custom path in the controller configuration Path field
     */
    public String getImagePath()
    {
        if ((mCfg != null) && (mCfg.path.image != null) && (mCfg.path.image.trim().length() > 0))
            return mCfg.path.image.trim();
        else
            return getDataPath() + File.separator + "image";
    }    
    
    /**************************************************************************/
    /***             Events Managing (Controller listeners)                  ***/
    /**************************************************************************/

    /**
     * Shows a message box
     * 
     * @param title title of the message box 
     * @param msg message to display
     */
    public void showMessageBox(String title, String msg)
    {
        showMessageBox(getMainWindow(), title, msg);
    }

    /**
     * Shows an option box
     * 
     * @param title title of the option box 
     * @param msg message to display
     * @param type option box button type
     * @return selected option
     */
    public int showOptionBox(String title, String msg, int type)
    {
        return showOptionBox(getMainWindow(), title, msg, type);
    }

    /**
     * Shows an input box
     * 
     * @param title title of the input box 
     * @param msg message to display
     * @return input value
     */
    public String showInputBox(String title, String msg)
    {
        return showInputBox(getMainWindow(), title, msg);
    }

    /**
     * Gets main window
     *
     * @return main window of the viewer or null if there is no viewer
     */
    public Window getMainWindow()
    {
        ControllerViewer viewer = getViewer();
        return ((viewer == null) ? null : viewer.getWindow());
    }
    
    /**
     * Notify controller is running a new timer event
     * 
     * @param time current time in string format
     */
    protected void onViewTimer(String time)
    {
        // No task is created without a viewer. The task captures the time string, so the viewer
        // receives the value from the tick that triggered it.
        if (getViewer() == null)
            return;

        //Create task to update view timer
        Runnable task = new Runnable() 
        {
            public void run()
            {
                getViewer().onTimer(time);
            }
        };

        //Invoke update of time
        Invoker.Invoke(task, mNotificationMode);
    }

    /**
     * Repaints controller view immediately (reflect changes)
     * 
     */
    protected void repaintViewImmediately()
    {
        Window main_window = getMainWindow();
        if (main_window == null)
            return;

        //Create task to repaint view immediately
        Runnable task = new Runnable()
        {
            public void run()
            {
                // The window is fetched again when the task runs, so a viewer replaced meanwhile
                // gets its own window painted. The task runs in the enforce_event_loop mode.
                GUITools.paint(getMainWindow());
            }
        };

        //Invoke task
        Invoker.Invoke(task, Invoker.Mode.enforce_event_loop);
    }
    
    /**
     * Controller viewer interface
     */
    public interface ControllerViewer extends SequencerListener
    {
        public void onTimer(String time);
        public Window getWindow();
    }
    
    /**
     * These values are stored in RESULTID and in the in-memory result field; onTaskCompletion
     * picks them from output and exception.
     */
    public final static int TASK_RESULT_SUCCESS = 1;
    public final static int TASK_RESULT_ABORTED = 0;
    public final static int TASK_RESULT_FAILURE = -1;
    
    /**
     * Gets the controller instance registered by name
     */
    static Controller getInstance()
    {
        //Get this controller instance by name
        try
        {
            // Looks up the instance registered under CONTROLLER_INSTANCE_NAME; any lookup error
            // gives null.
            return (Controller) Controller.getByName(Controller.CONTROLLER_INSTANCE_NAME);
        }
        catch (Exception ex)
        {
            return null;
        }
    }
    
    /**
     * Controller instance name
     */
    public final static String CONTROLLER_INSTANCE_NAME = "Controller";
}
