package org.renveno.db;

import java.io.PrintWriter;
import java.net.InetAddress;
import java.sql.Connection;

import org.apache.derby.drda.NetworkServerControl;
import org.renveno.BaseException;
import org.renveno.InitializationException;
import org.renveno.net.SocketTools;

/**
 * Utility to manage a Derby network server, optionally with the embedded driver.
 * You may want to change the default home dir using the 
 *  <code>derby.system.home</code> system property (use method {@link #setHomeDirectory} for this)
 *  - uses the current path by default
 */
public class DerbyServer
{
  /**
   * Default port for the Derby server.
   */
  public static int DERBY_DEFAULT_PORT        = 1527;

  /**
   *  Instance of the server control
   */
  private NetworkServerControl srv            = null;

  /**
   *  Use an embedded derby to the server
   */
  private boolean embedded                    = false;

  /**
   *  Address used for the server
   */
  private InetAddress address                 = null;

  /**
   * Binding to this address accepts connections on every interface.
   */
  public static String ANY_HOST               = "0.0.0.0";

  /**
   * Port used by the server.
   */
  private int port                          = DERBY_DEFAULT_PORT;

  /**
   *  Output for the Derby console
   */
  private PrintWriter console_out          = null;

  /**
   *  User used for the server control
   */
  private String usr                       = null;

  /**
   *  Password used for the server control
   */
  private String pwd                       = null;

  /**
   *  Home directory used by derby
   */
  private String home                      = null;

  /**
   *  Singleton instance
   */
  private static DerbyServer singleton = null;

  /**
   * Singleton pattern.
   *
   * @return The singleton instance
   */
  public static DerbyServer createInstance()
  {
    // The first call creates the instance and later calls return the same one, so address, port,
    // user and console settings are shared by every caller.
    if(singleton==null)
      {
        singleton = new DerbyServer();
      }

    return singleton;  
  }

  /**
   * Default singleton constructor.
   */
  private DerbyServer()
  {
    // Defaults to localhost, so only local clients reach the server unless the address is changed.
    setServerAddressLocalhost();
  }

  /**
   * Explicitly set the address of the server.
   *
   * @param add IP address (set to force IP). Example "0.0.0.0";
   */
  public void setServerAddress(final String add)
  {
    try
      {
        // An unresolvable name is ignored and the previous address kept; a mistyped host leaves
        // the server on localhost.
        address = InetAddress.getByName(add);
      }
    catch(Exception ex)
      {
        // silent
      }
  }
  
  /**
   * Explicitly set the address of the server to "localhost".
   * This is the default. (security)
   */
  public void setServerAddressLocalhost()
  {
    setServerAddress("localhost");
  }
  
  /**
   * Explicitly set the address of the server to the "any" host (0.0.0.0).
   * (no security - use for debugging only)
   */
  public void setServerAddressAny()
  {
    setServerAddress(ANY_HOST);
  }
  
  /**
   * Explicitly set the address of the server to the default DNS domain.
   */
  public void setServerAddressDefault()
  {
    setServerAddress(SocketTools.getHostFullNameInDomain());
  }
  
  /**
   * Preset the property for Embedded Derby to "append."
   * Useful only if using Derby embedded driver directly.
   *
   * @param value Value to set
   * @see <code>derby.infolog.append</code> property
   */
  public void setAppendLog(final boolean value)
  {
    DerbyEmbedded.setAppendLog(value);
  }

  /**
   * Sets the property for home directory by Derby.
   * Use with care - changing the home directory could leave some previous data
   * not in the new tree
   */
  public void setHomeDirectory(final String home)
  {
    DerbyEmbedded.setHomeDirectory(home);
  }

  /**
   * Gets the current property for home directory by Derby.
   */
  public String getHomeDirectory()
  {
    return DerbyEmbedded.getHomeDirectory();
  }
  
  /**
   * Sets the server control user.
   * 
   * @param usr User name assigned to the server control
   * @param pwd Password to use (none if <code>null</code>)
   */
  public void setUser(final String usr,final String pwd)
  {
    this.usr = usr;
    this.pwd = pwd;
  }
  
  /**
   * Tells us if the server is running.
   * 
   * @return <code>true</code> if it is already running
   */
  public boolean isStarted()
  {
    // True once a control object exists. It does not show that the server answers; use ping for
    // that.
    return srv!=null;
  }
  
  /**
   * Gets the port used by the server.
   * 
   * @return Currently assigned port
   */
  public int getPort()
  {
    return port;
  }
  
  /**
   * Sets the port used by the server.
   *
   * @param port Port of the server
   */
  public void setPort(int port)
  {
    // Takes effect at the next start. A running server keeps its port.
    this.port = port;
  }

  /**
   * Preset options for console output.
   * 
   * @param console_out Pre set the output for console logs
   */
  public void setConsoleOutput(final PrintWriter console_out)
  {
    this.console_out = console_out;
  }

  /**
   * Ping the server to see if it is up.
   * 
   * @return <code>true</code> if the server responds, <code>false</code> if not
   */
  public boolean ping()
  {
    try
      {
        if(srv==null)
          return false;

        srv.ping();
        return true;
      }
    catch(Exception e)
      {
        return false;
      }
  }

  /**
   * Starts the Derby server interface on the configured address and port, and optionally loads the embedded Derby driver.
   *
   * @param embedded Use the embedded Derby driver in the current instance (programmable)
   * @throws org.renveno.InitializationException in case of server initialization error
   */
  public void start(boolean embedded) throws InitializationException
  {
    try
      {
        this.embedded = embedded;
        // Address, port, user and password are read now. Setters called after start do not affect
        // the running server.
        NetworkServerControl ctl = new NetworkServerControl(address,port,usr,pwd);
        ctl.start(console_out);
        srv = ctl;
        // The embedded driver is loaded only after the network server has started. If that start
        // throws, the driver is not loaded.
        if(embedded)
          DerbyEmbedded.start();
      }
    catch(Exception e)
      {
        throw(new InitializationException(this,e));
      }
  }

  /**
   * Stops (shutdown) the Derby server and, if used, the embedded Derby engine.
   * <!>This only shutdown local server, the remote server is unaffected by this
   *
   * @throws org.renveno.db.DbException in case of error stopping the server
   */
  public void stop() throws DbException
  {
    try {
      try
      {
        if(srv!=null)
        {
          // When embedded, shutdown runs only if SocketTools.isProxyDirect accepts the server host
          // and port. Otherwise a BaseException is raised, and the embedded engine is still
          // stopped in the finally block.
          if((embedded)&&(!SocketTools.isProxyDirect(address.getHostName(), port)))
            throw new BaseException("No direct proxy to embedded server address: " + ANY_HOST);
          srv.shutdown();
          srv = null;
        }
      }
      finally 
      {
        if(embedded)
        {
          // The result of the embedded stop is ignored. Errors from shutdown or the check above
          // surface as DbException.
          DerbyEmbedded.stop();
        }
      }
    }
    catch(Exception ex)
    {
      throw new DbException("Cannot stop derby server",ex);
    }
  }
 
  /**
   * Creates a new (while already started) connection to a database and with no user/password and not creating the database.
   * Implies the local machine.
   *
   * @param db_name The derby name of the database
   * @return A new connection
   * @throws DbException In case of error creating the connection
   */
  public static Connection newConnection(String db_name) throws DbException
  {
    // Connects through the embedded driver, not through the network server's port.
    return DerbyEmbedded.newConnection(db_name);
  }
  
  /**
   * Creates a new (while already started) connection to a database and with no user/password.
   * Implies the local machine.
   *
   * @param db_name The derby name of the database
   * @param create Create the database if it does not exists
   * @return A new connection
   * @throws DbException In case of error creating the connection
   */
  public static Connection newConnection(String db_name,boolean create) throws DbException
  {
    return DerbyEmbedded.newConnection(db_name,create);
  }
  
  /**
   * Creates a new (while already started) connection to a database and not creating the database.
   * Implies the local machine.
   *
   * @param db_name The derby name of the database
   * @param usr The name of the user
   * @param pwd Password to use on server
   * @return A new connection
   * @throws DbException In case of error creating the connection
   */
  public static Connection newConnection(String db_name,String usr,String pwd) throws DbException
  {
    return DerbyEmbedded.newConnection(db_name, usr, pwd);
  }
  
  /**
   * Creates a new (while already started) connection to a database.
   * Implies the local machine.
   *
   * @param db_name The derby name of the database
   * @param usr The name of the user
   * @param pwd Password to use on server
   * @param create Create the database or not
   * @return A new connection
   * @throws DbException In case of error creating the connection
   */
  public static Connection newConnection(String db_name,String usr,String pwd,boolean create) throws DbException
  {
    return DerbyEmbedded.newConnection(db_name, usr, pwd,create);
  }
}
