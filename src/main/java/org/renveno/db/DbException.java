/*
 * Gives database failures a common type over BaseException, with nested subclasses for connection
 * failures, whose message names the database, and driver load failures, which keep the driver
 * name.
 */
package org.renveno.db;

import java.sql.SQLException;

import org.renveno.BaseException;
import org.renveno.MessageManager;

/**
 * Data base exception.
 */
public class DbException extends BaseException
{
  public DbException(SQLException cause)
  {
    // The SQL exception's own message becomes this exception's message.
    super(cause.getMessage(), cause);
  }
  
  public DbException(String message, SQLException cause) {
    super(message, cause);
  }

  public DbException(String message, Throwable cause)
  {
    super(message, cause);
  }

  static public class DbConnectionException extends DbException
  {
    public DbConnectionException(String name, Throwable cause)
		{
			super("Error connecting to database: " + name, cause);
		}

    public DbConnectionException(String name, SQLException cause)
		{
			super("Error connecting to database: " + name, cause);
		}
  }

  static public class DriverLoadException extends DbException
  {
    /**
     * Null when built through the constructor without a name.
     */
    public final String name;

    public DriverLoadException(Throwable cause)
    {
      super(MessageManager.getDriverLoadExceptionMsg(), cause);
      this.name = null;
    }

    public DriverLoadException(String name, Throwable cause)
    {
      super(MessageManager.getDriverLoadExceptionMsg() + ": " + name, cause);
      this.name = name;
    }
  }
}
