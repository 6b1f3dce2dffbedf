package org.renveno.db;

import java.sql.Connection;

/**
 * Utility class for ODBC client connections.
 * You may need to configure the corresponding data source.
 *
 */
public class ODBCClient
{
  /**
   * Name of the client driver
   */
  public static String ODBC_CLIENT_DRIVER = "sun.jdbc.odbc.JdbcOdbcDriver";
  /**
   * Prefix used on connection urls.
   */
  public static String ODBC_URL_PREFIX = "jdbc:odbc:";

  /**
   * Set only after the driver class loads. newConnection does not check it.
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
   * Starts (loads) the ODBC jdbc driver.
   * If cannot load the driver throws exception and does not sets "started" to <code>true</code>
   *
   * @throws org.renveno.db.DbException.DriverLoadException If there is any error loading the driver
   */
  public static void start() throws DbException.DriverLoadException
  {
    try
      {
        // Loading the class lets the driver register itself with DriverManager.
        Class.forName(ODBC_CLIENT_DRIVER);
        mStarted = true;
      }
    catch(Exception e)
      {
        throw(new DbException.DriverLoadException(ODBC_CLIENT_DRIVER, e));
      }
  }

  /**
   * Creates a new connection to a database server while already started.
   *
   * @param data_source The name of the data source
   * @return A new connection
   * @throws DbException In case of error creating the connection
   */
  public static Connection newConnection(final String data_source) throws DbException
  {
    return newConnection(data_source,null,null);
  }

  /**
   * Creates a new connection to a database server while already started.
   *
   * @param data_source The name of the data source
   * @param usr The name of the user
   * @param pwd Password to use on server
   * @return A new connection
   * @throws DbException In case of error creating the connection
   */
  public static Connection newConnection(final String data_source,final String usr,final String pwd) throws DbException
  {
    // For example, data source "Sales", user "u" and password "p" give
    // "jdbc:odbc:Sales;UID=u;PWD=p". A null user or password omits that attribute.
    String url = ODBC_URL_PREFIX + data_source;

    if(usr!=null)
      url+=";UID="+usr;
    if(pwd!=null)
      url+=";PWD="+pwd;

    return DbTools.createConnection(url);
  }
}
