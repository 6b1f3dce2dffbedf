package org.renveno.db;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;

/**
 * General utility tools for data bases.
 */
public class DbTools {

  /**
   * Error code if table does not exist.
   */
  public final static String SQL_STS_TABLE_DOES_NOT_EXIST = "42X05";
  /**
   * Error code if schema does not exist.
   */
  public final static String SQL_STS_SCHEMA_DOES_NOT_EXIST = "42Y07";

  /**
   * Checks if a table exist in the database.
   * 
   * @param con Database connection
   * @param table_name Table name to check
   * @throws DbException Exception in case of error
   * @return <code>true</code> if the table exists
   */
  public static boolean existsTable(Connection con, String table_name) throws DbException
  {
    try (Statement s = con.createStatement())
    {

      // "where 1=3" is never true, so the query returns no rows. It still fails when the table or
      // schema is missing.
      s.executeQuery("select * from " + table_name + " where 1=3");
      return true;
    }
    catch(SQLException ex)
    {
      // Only the two states above mean "absent". Any other SQL state is rethrown as DbException.
      String error = ex.getSQLState();

      if(error.equals(SQL_STS_TABLE_DOES_NOT_EXIST))
        return false;
      if(error.equals(SQL_STS_SCHEMA_DOES_NOT_EXIST))
        return false;
      throw new DbException(ex);
    }
  }

  /**
   * Creates a connection to a given url.
   * Note: requires the driver is preloaded
   * @param connection_url Full url to connect to
   * @return New connection
   * @throws DbException Exception in case of error
   */
  public static Connection createConnection(String connection_url) throws DbException {
    try
      {
        // DriverManager only finds drivers that are already registered, so the matching start
        // method must run first.
        return DriverManager.getConnection(connection_url);
      }
    catch(SQLException ex)
      {
        throw(new DbException.DbConnectionException(connection_url,ex));
      }
  }

  /**
   * Gets an array of the preloaded drivers.
   *
   * @return The loaded drivers
   */
  public static Driver[] getLoadedDrivers()
  {
    Enumeration e = DriverManager.getDrivers();
    ArrayList<Driver> list = new ArrayList<Driver>();

    while(e.hasMoreElements())
    {
      list.add((Driver)e.nextElement());
    }

    return list.toArray(new Driver[0]);
  }
}
