package org.renveno.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Utility to manage (create) Derby embedded databases.
 * You may want to change the default home dir using the 
 *  <code>derby.system.home</code> system property (use method {@link #setHomeDirectory} for this)
 *  - uses the current path by default
 */
public class DerbyEmbedded
{
  /**
   *  System property holding the Derby home directory
   */
  private static final String DERBY_HOME_PROPERTY       = "derby.system.home";

  /**
   *  System property telling Derby whether to append to its log
   */
  private static final String DERBY_APPEND_LOG_PROPERTY = "derby.infolog.append";

  /**
   * Name of the embedded driver
   */
  public static String DERBY_EMBEDDED_DRIVER   = "org.apache.derby.jdbc.EmbeddedDriver";

  /**
   * Set only after the driver class loads and is instantiated. stop reads it, and clears it once
   * the engine has shut down.
   */
  private static boolean mStarted = false;

  /**
   * Gets whether the jdbc driver is already loaded.
   *
   * @return <code>true</code> if the driver is already loaded
   */
  public static boolean isStarted()
  {
    return mStarted;
  }

  /**
   * Preset the property for Embedded Derby to "append."
   * Useful only if using Derby embedded driver directly.
   *
   * @param value Value to set
   * @see <code>derby.infolog.append</code> property
   */
  public static void setAppendLog(final boolean value)
  {
    // Derby reads this property when the engine boots, so set it before start.
    System.setProperty(DERBY_APPEND_LOG_PROPERTY, String.valueOf(value));
  }

  /**
   * Sets the property for home directory by Derby.
   * Use with care - changing the home directory could leave some previous data
   * not in the new tree
   */
  public static void setHomeDirectory(final String home)
  {
    // Null removes the property, and Derby then falls back to the current directory.
    if(home==null)
      System.clearProperty(DERBY_HOME_PROPERTY);
    else
      System.setProperty(DERBY_HOME_PROPERTY, home);
  }
  
  /**
   * Gets the current property for home directory by Derby.
   */
  public static String getHomeDirectory()
  {
    return System.getProperty(DERBY_HOME_PROPERTY);
  }

  /**
   * Starts (loads) the Derby embedded driver.
   * If cannot create the embedded driver throws exception and does not sets "started" to <code>true</code>
   *
   * @throws org.renveno.db.DbException.DriverLoadException If there is any error loading the driver
   */
  public static void start() throws DbException.DriverLoadException
  {
    try
      {
        Class.forName(DERBY_EMBEDDED_DRIVER).newInstance();
        mStarted = true;
      }
    catch(Exception e)
      {
        throw(new DbException.DriverLoadException(DERBY_EMBEDDED_DRIVER, e));
      }
  }

  /**
   * Stops (shutdown) the embedded Derby server.
   * <!>This only shutdown local server, the remote server is unaffected by this
   *
   * @return Returns <code>true</code> if the engine was
   * successfully shutdown for stand-alone Derby (see log for details)
   */
  public static boolean stop()
  {
    if(mStarted)
      {
        // the shutdown=true attribute shuts down Derby
        try
          {
            // A full engine shutdown is reported by throwing. Only SQL state XJ015 is taken as
            // success, and any other state gives false.
            DriverManager.getConnection("jdbc:derby:;shutdown=true");
          }
        catch(SQLException se)
          {
            if(se.getSQLState().equals("XJ015"))
              {
                mStarted = false;
                return true;
              }
            return false;
          }
      }

    // Also reached when the driver was never started.
    return false;
  }

  /**
   * Creates a new (while already started) connection to a database and with no user/password and not creating the database.
   *
   * @param db_name The derby name of the database
   * @return A new connection
   * @throws DbException In case of error creating the connection
   */
  public static Connection newConnection(String db_name) throws DbException
  {
    return newConnection(db_name, null, null);
  }

  /**
   * Creates a new (while already started) connection to a database and with no user/password
   *
   * @param db_name The derby name of the database
   * @param create Create the database if it does not exists
   * @return A new connection
   * @throws DbException In case of error creating the connection
   */
  public static Connection newConnection(String db_name,boolean create) throws DbException
  {
    return newConnection(db_name, null, null,create);
  }
  
  /**
   * Creates a new (while already started) connection to a database and not creating the database.
   *
   * @param db_name The derby name of the database
   * @param usr The name of the user
   * @param pwd Password to use on server
   * @return A new connection
   * @throws DbException In case of error creating the connection
   */
  public static Connection newConnection(String db_name,String usr,String pwd) throws DbException
  {
    return newConnection(db_name, usr, pwd, false);
  }
  
  /**
   * Creates a new (while already started) connection to a database.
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
    // The prefix has no "//host:port/" part, so db_name is resolved by the local embedded engine,
    // relative to its home directory.
    return DerbyClient.createConnection(DerbyClient.DERBY_URL_PREFIX,db_name,usr,pwd,create);
  }

}
