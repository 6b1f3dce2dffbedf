package org.renveno.db;

import java.sql.Connection;

/**
 * Utility class for Derby client connections.
 * Useful if we have a separated Derby server to connect to.
 *
 */
public class DerbyClient
{
  /**
   * Name of the client driver
   */
  public static String DERBY_CLIENT_DRIVER   = "org.apache.derby.jdbc.ClientDriver";
  /**
   * Prefix used on connection urls
   */
  public static String DERBY_URL_PREFIX = "jdbc:derby:";
  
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
   * Starts (loads) the Derby client driver.
   * If cannot load the client driver throws exception and does not sets "started" to <code>true</code>
   *
   * @throws org.renveno.db.DbException.DriverLoadException If there is any error loading the driver
   */
  public static void start() throws DbException.DriverLoadException
  {
    try
      {
        // Loading the class lets the driver register itself with DriverManager.
        Class.forName(DERBY_CLIENT_DRIVER);
        mStarted = true;
      }
    catch(Exception e)
      {
        throw(new DbException.DriverLoadException(DERBY_CLIENT_DRIVER, e));
      }
  }

  /**
   * Creates a new (while already started) connection to a database server with no user/password and not creating the database
   * while not checking the server is actually running.
   * Use for local servers.
   *
   * @param server Address of the remote server
   * @param db_name The name of the database to connect
   * @return A new connection
   * @throws DbException In case of error creating the connection
   */
  public static Connection newConnection(String server,String db_name) throws DbException
  {
    return newConnection(server, db_name, null, null);
  }
  
  /**
   * Creates a new (while already started) connection to a database server with no user/password
   * while not checking the server is actually running.
   * Use for local servers.
   *
   * @param server Address of the remote server
   * @param db_name The name of the database to connect
   * @param create Create the database or not
   * @return A new connection
   * @throws DbException In case of error creating the connection
   */
  public static Connection newConnection(String server,String db_name,boolean create) throws DbException
  {
    return newConnection(server, db_name, null, null, create);
  }
  
  /**
   * Creates a new (while already started) connection to a database server
   * while not checking the server is actually running and not creating the database if does not exists
   * Use for local servers.
   *
   * @param server Address of the remote server
   * @param db_name The name of the database to connect
   * @param usr The name of the user
   * @param pwd Password to use on server
   * @return A new connection
   * @throws DbException In case of error creating the connection
   */
  public static Connection newConnection(String server,String db_name,String usr,String pwd) throws DbException
  {
    return newConnection(server, db_name, usr, pwd, false);
  }
  
  /**
   * Creates a new (while already started) connection to a database server
   * while not checking the server is actually running.
   * Use for local servers.
   *
   * @param server Address of the remote server
   * @param db_name The name of the database to connect
   * @param usr The name of the user
   * @param pwd Password to use on server
   * @param create Create the database or not
   * @return A new connection
   * @throws DbException In case of error creating the connection
   */
  public static Connection newConnection(String server,String db_name,String usr,String pwd,boolean create) throws DbException
  {
    // Uses DerbyServer.DERBY_DEFAULT_PORT, 1527.
    return newConnection(server, DerbyServer.DERBY_DEFAULT_PORT, db_name, usr, pwd, create);
  }
  
  /**
   * Creates a new (while already started) connection to a database server with no user/password and not creating the database,
   * while not checking the server is actually running.
   * Use for local servers.
   *
   * @param server Address of the remote server
   * @param port Port in the remote server
   * @param db_name The derby name of the database
   * @return A new connection
   * @throws DbException In case of error creating the connection
   */
  public static Connection newConnection(String server,int port,String db_name) throws DbException
  {
    return newConnection(server, port, db_name, null, null);
  }

  /**
   * Creates a new (while already started) connection to a database server with no user/password
   * while not checking the server is actually running.
   * Use for local servers.
   *
   * @param server Address of the remote server
   * @param port Port in the remote server
   * @param db_name The derby name of the database
   * @param create Create the database or not
   * @return A new connection
   * @throws DbException In case of error creating the connection
   */
  public static Connection newConnection(String server,int port,String db_name,boolean create) throws DbException
  {
    return newConnection(server, port, db_name, null, null, create);
  }
  
  /**
   * Creates a new (while already started) connection to a database server 
   * while not checking the server is actually running and not creating the database.
   * Use for local servers.
   *
   * @param server Address of the remote server
   * @param port Port in the remote server
   * @param db_name The derby name of the database
   * @param usr The name of the user
   * @param pwd Password to use on server
   * @return A new connection
   * @throws DbException In case of error creating the connection
   */
  public static Connection newConnection(String server,int port,String db_name,String usr,String pwd) throws DbException
  {
    return newConnection(server, port, db_name, usr, pwd, false);
  }

  /**
   * Creates a new (while already started) connection to a database server 
   * while not checking the server is actually running.
   * Use for local servers.
   *
   * @param server Address of the remote server
   * @param port Port in the remote server
   * @param db_name The derby name of the database
   * @param usr The name of the user
   * @param pwd Password to use on server
   * @param create Create the database or not
   * @return A new connection
   * @throws DbException In case of error creating the connection
   */  
  public static Connection newConnection(String server,int port,String db_name,String usr,String pwd,boolean create) throws DbException
  {
    String url = DERBY_URL_PREFIX + "//" + server + ":" + port + "/";
    
    return createConnection(url,db_name,usr,pwd,create);
  }
  
  protected static Connection createConnection(String url,String db_name,String usr,String pwd,boolean create) throws DbException 
  {
    String connection_url = url + db_name;

    if(create)
      connection_url+=";create=true";
    else
      connection_url+=";create=false";
    if(usr!=null)
      connection_url+=";user="+usr;
    if(pwd!=null)
      connection_url+=";password="+pwd;
    
    return DbTools.createConnection(connection_url);
  }
}
