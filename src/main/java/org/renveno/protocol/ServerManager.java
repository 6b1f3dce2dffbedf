/*
 * Manages a single Server, built either from a ServerConfig or from a type plus positional
 * parameters. createServer fills in naming defaults derived from the server name and disposes any
 * previous server. It then instantiates the type-specific server, requests property export, sets
 * the exposed interface and passes on this manager's logger. The expected order is createServer,
 * then startServer, with stopServer or disposeServer afterwards. The Tango server is also kept in
 * its own field and reused by later createServer calls instead of being built again; only dispose
 * releases it through that field.
 */
package org.renveno.protocol;

import java.io.Serializable;

import org.renveno.BaseException;
import org.renveno.MessageManager;
import org.renveno.data.IOTools;
import org.renveno.data.Loggable;
import org.renveno.net.TransportProtocol;

/**
 * This class allows to manage the server functions, offering
 * the possibility to create a server simply providing a
 * {@link ServerConfig} object that defines all the fundamental aspects of the server
 *
 */
public class ServerManager extends Loggable
{
    /**
     * Null means no server is configured; getServerType reports it as Off.
     */
    private ServerType mServerType = null;
    private Server mServer = null;
    /**
     * Kept separately from mServer so a Tango server survives switching to another type.
     */
    private TangoServer mTangoServer = null;

  /**
   * Exception thrown if server configuration fails
   */
  public static class CreateServerException extends BaseException {
      private CreateServerException(Exception ex) {
          super(MessageManager.getCreateServerExceptionMsg(), ex);
      }
  }

  /**
   * Exception thrown if start of server fails
   */
  public static class StartServerException extends BaseException {
      private StartServerException(Exception ex) {
          super(MessageManager.getStartServerExceptionMsg(), ex);
      }
  }


  /**
   * Gets the server type
   * @return {@link ServerType} being used to setup server
   */
  public ServerType getServerType() {
      if (mServerType == null) {
          return ServerType.Off;
      }
      return mServerType;
  }

  /**
   * Gets the server
   * @return server being used
   */
  public Server getServer() {
    return mServer;
  }

  /**
     *  Supported server types
     */
    public enum ServerType {
        Off,
        Exporter,
        Tango,
        Tine,
        Epics,
        RMI,
        WebService
    }

  /**
   * Holds the configuration for the Server to be started
   */
  public static class ServerConfig implements Serializable {
      /**
       * Fields belonging to types other than the selected one are ignored.
       */
      public ServerType type = ServerType.Off;
      public org.renveno.net.TransportProtocol exporter_protocol = org.renveno.net.TransportProtocol.STREAM;
      public int exporter_port = 9000;
      public String tango_host = "localhost:20000";
      public boolean tango_use_database = false;
      public int tango_local_port = 12000;
      /**
       * This and the following null name fields are filled in from the server name by
       * createServer.
       */
      public String tango_dev_name_nodb = null;
      public String tango_server_name = null;
      public String tango_instance_name = null;
      public String tine_context = "TEST";
      public String tine_subsystem = "TEST";
      public String tine_device_server = null;
      public int tine_port_offset = 100;
      public String epics_server_name = null;
      public String epics_context_type = "CHANNEL_ACCESS_SERVER_JAVA";
      public int epics_monitor_interval = 0;
      public boolean epics_monitor_on_change = true;
      public String webservice_url = "http://localhost:8080/SRV";
  }

    private String mConfigPath = null;

    /**
     * Set location path for config files
     * @param path base folder of config files
     */
    public void setConfigPath(String path) {
        mConfigPath = path;
    }

    /**
     * Instantiate a server. Nothing is done if a server of the same type is already set up
     * @param server_name server name
     * @param ds_config server configuration
     * @throws CreateServerException
     */
    public void createServer(String server_name, ServerConfig ds_config, Object server_impl) throws BaseException {
        // The interface class is the runtime class of the implementation, so server_impl must be
        // non-null.
        createServer(server_name, ds_config, server_impl, server_impl.getClass());
    }

     public void createServer(String server_name, ServerConfig ds_config, Object interface_obj, Class interface_cls) throws BaseException {
        // getServerType never returns null, so this is a type comparison only: a request for the
        // current type returns at once even if the name or interface differ, and an Off request
        // with nothing created also returns here.
        if (getServerType() != null && getServerType() == ds_config.type) {
            return;
        }
        // These defaults modify the caller's config; for server_name "Robot" they give
        // "embl/robot/1", "RobotDevSrv", "RobotHost", and "Robot" for TINE and EPICS.
        if (ds_config.tango_dev_name_nodb == null) {
            ds_config.tango_dev_name_nodb = "embl/" + server_name.toLowerCase() + "/1";
        }
        if (ds_config.tango_server_name == null) {
            ds_config.tango_server_name = server_name + "DevSrv";
        }
        if (ds_config.tango_instance_name == null) {
            ds_config.tango_instance_name = server_name + "Host";
        }
        if (ds_config.tine_device_server == null) {
            ds_config.tine_device_server = server_name;
        }
        if (ds_config.epics_server_name == null) {
            ds_config.epics_server_name = server_name;
        }
        // disposeServer resets mServerType, so the new type is recorded only after it.
        disposeServer();
        mServerType = ds_config.type;
        try {
            // Off matches no case, so mServer stays null and startServer later does nothing.
            switch (ds_config.type) {
                case Exporter:
                    mServer = new ExporterServer();
                    ((ExporterServer) mServer).setExportPort(ds_config.exporter_port, ds_config.exporter_protocol);
                    break;
                case Epics:
                    mServer = new EpicsServer(ds_config.epics_server_name, ds_config.epics_monitor_interval, ds_config.epics_monitor_on_change);
                    ((EpicsServer)mServer).setContextType(ds_config.epics_context_type);
                    break;
                case Tango:
                    mServer = mTangoServer;
                    if (mServer == null) {
                        // Built only when no cached Tango server exists, so tango_host is applied
                        // only on creation.
                        mTangoServer = TangoServer.createInstance(ds_config.tango_server_name, ds_config.tango_instance_name, ds_config.tango_local_port, ds_config.tango_dev_name_nodb, ds_config.tango_use_database);
                        mServer = mTangoServer;
                        mTangoServer.setTangoHost(ds_config.tango_host);
                    }
                    break;
                case Tine:
                    mServer = new TineServer(ds_config.tine_context, ds_config.tine_subsystem, ds_config.tine_device_server, ds_config.tine_port_offset,200, 0, false);
                    // TINE history and log homes follow the logger's path, and the TINE home
                    // follows the config path, when those are set.
                    if (this.getLogger() != null && this.getLogger().getPath() != null) {
                        ((TineServer) mServer).setHistoryHome(IOTools.getFullFileName(this.getLogger().getPath()));
                        ((TineServer) mServer).setLogHome(IOTools.getFullFileName(this.getLogger().getPath()));
                    }
                    if (mConfigPath != null) {
                        ((TineServer) mServer).setTineHome(IOTools.getFullFileName(mConfigPath));
                    }
                    break;
                case RMI:
                    // Only the name is used: RmiServer(name) binds in a local registry on port
                    // 1099.
                    mServer = new RmiServer(server_name);
                    break;
                case WebService:
                    mServer = new WebServiceServer(ds_config.webservice_url);
                    break;
            }
        } catch (Exception ex) {
            // A partly built server is disposed and the type cleared before the failure is
            // wrapped.
            disposeServer();
            mServerType = null;
            throw new CreateServerException(ex);
        }
        if (mServer != null) {
            // Export is requested for every type; RmiServer overrides this and always disables it.
            mServer.setExportProperties(true);
            mServer.setInterface(interface_obj, interface_cls);
            // Delegate current ServerManager logger to created Server
            mServer.setLogger(getLogger());
        }
    }

    /**
     * Instantiate a server from a type and a list of type-specific parameters
     * @param server_name server name
     * @param server_type server type
     * @param parameters type-specific parameters
     * @throws CreateServerException
     */
    public void createServer(String server_name, ServerType server_type, Object[] parameters, Object server_impl) throws BaseException {
        createServer(server_name, server_type, parameters, server_impl, server_impl.getClass());
    }

    /**
     * Parameters by type are: Exporter [port, protocol], Epics [name, monitor interval, monitor on
     * change, context type], Tango [server name, instance name, local port, device name, use
     * database, host], Tine [device server, context, subsystem, port offset] and WebService [url].
     * RMI and Off read none. A wrong type, a missing entry or a null numeric value makes the cast,
     * indexing or unboxing throw before any server is created.
     */
    public void createServer(String server_name, ServerType server_type, Object[] parameters, Object interface_obj, Class interface_cls) throws BaseException {
        ServerConfig cfg = new ServerConfig();
        cfg.type = server_type;
        switch (server_type) {
            case Exporter:
                cfg.exporter_port = (Integer) parameters[0];
                cfg.exporter_protocol = (org.renveno.net.TransportProtocol) parameters[1];
                break;
            case Epics:
                cfg.epics_server_name = (String) parameters[0];
                cfg.epics_monitor_interval = (Integer) parameters[1];
                cfg.epics_monitor_on_change = (Boolean) parameters[2];
                cfg.epics_context_type = (String) parameters[3];
                break;
            case Tango:
                cfg.tango_server_name = (String) parameters[0];
                cfg.tango_instance_name = (String) parameters[1];
                cfg.tango_local_port = (Integer) parameters[2];
                cfg.tango_dev_name_nodb = (String) parameters[3];
                cfg.tango_use_database = (Boolean) parameters[4];
                cfg.tango_host = (String) parameters[5];
                break;
            case Tine:
                cfg.tine_device_server = (String) parameters[0];
                cfg.tine_context = (String) parameters[1];
                cfg.tine_subsystem = (String) parameters[2];
                cfg.tine_port_offset = (Integer)parameters[3];
                break;
            case WebService:
                cfg.webservice_url = (String) parameters[0];
                break;
        }
        createServer(server_name, cfg, interface_obj, interface_cls);
    }

    /**
     * Starts server
     * @throws StartServerException
     */
    public void startServer() throws BaseException {
        startServer(null);
    }

    /**
     * Starts server
     * @param listener callback
     * @throws StartServerException
     */
    public void startServer(org.renveno.protocol.Server.ServerListener listener) throws BaseException {
        // Without a created server this is a no-op.
        if (mServer != null) {
            try {
                mServer.start();
                // The listener is attached only after a successful start; a failed start disposes
                // the server and throws StartServerException.
                mServer.setListener(listener);
            } catch (Exception ex) {
                disposeServer();
                throw new StartServerException(ex);
            }
        }
    }

    /**
     * Stops server (If Server has been created)
     */
    public void stopServer() {
        if (mServer != null) {
            // The instance is kept, so startServer can start it again.
            mServer.stop();
        }
    }

    /**
     * Disposes current instantiated Server (If Server has been created but not disposed)
     */
    public void disposeServer() {
        if (mServer != null) {
            try {
                // Disposal errors are ignored so the references below are always cleared, letting
                // the next createServer for the same type build a new server.
                mServer.dispose();
            } catch (Exception ex) {}
            mServer = null;
            mServerType = null;
        }
    }

    /**
     * Dispose object
     */
    public void dispose() {
        super.dispose();
        // A Tango server is skipped here because it is disposed through mTangoServer below, and a
        // TineServer is only dereferenced here.
        if (mServer != null && !(mServer instanceof TangoServer)) {
            if (!(mServer instanceof TineServer)) {
                try {
                    mServer.dispose();
                } catch (Exception ex) {}
            }
            mServer = null;
        }
        if (mTangoServer != null) {
            try {
                mTangoServer.dispose();
            } catch (Exception ex) {}
            mTangoServer = null;
        }
    }
}
