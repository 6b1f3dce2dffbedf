package org.renveno.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

/**
 * Standard table model for databases.
 */
public class DbTableModel extends AbstractTableModel
{
  ArrayList<Object[]> mData    = new ArrayList<Object[]>();
  int                 mColumns = 0;
  String[]            mHeaders = new String[0];

  public String getColumnName(int i)
  {
    return mHeaders[i];
  }

  public int getColumnCount()
  {
    return mColumns;
  }

  public int getRowCount()
  {
    return mData.size();
  }

  public Object getValueAt(int row, int col)
  {
    // row and col are both 0-based here, while JDBC columns in setData are 1-based.
    return mData.get(row)[col];
  }
  
  /**
   * Sets the table model content from the given SQL query on an existing connection.
   * 
   * @param con An existing JDBC sql connection
   * @param sql A valid SQL query to execute for getting the data
   * @throws DbException In case of exception
   */
  public void setData(Connection con, String sql) throws DbException
  {
    // On SQLException the model is emptied and listeners are notified before the error is
    // rethrown, so a view never keeps stale rows.
    try
    {
      Statement s = con.createStatement();
      try
      {
        ResultSet rs = s.executeQuery(sql);
        try
        {
          setData(rs);
        }
        finally
        {
          rs.close();
        }
      }
      finally
      {
        s.close();
      }
    }
    catch(SQLException e)
    {
      mData = new ArrayList<Object[]>();
      mColumns = 0;
      mHeaders = new String[0];
      fireTableChanged(null);
      throw new DbException(e);
    }
  }

  /**
   * Sets the table model content from the given result set.
   * 
   * @param rs A valid jdbc sql result set
   * @throws DbException In case of exception
   */
  public void setData(ResultSet rs) throws DbException
  {
    mData = new ArrayList<Object[]>();
    try
    {
      ResultSetMetaData meta_data = rs.getMetaData();

      mColumns = meta_data.getColumnCount();
      mHeaders = new String[mColumns];
      for(int i = 1; i <= mColumns; i++)
      {
        mHeaders[i - 1] = meta_data.getColumnName(i);
      }
      try {
        // Rewinding lets a scrollable result set that was already read be loaded from its first
        // row.
        rs.beforeFirst();
      } catch (Exception ex) {
        // silent, forward-only result sets cannot be rewound
      }
      while(rs.next())
      {
        Object[] record = new Object[mColumns];

        for(int i = 0; i < mColumns; i++)
        {
          // Every cell is read with getString, so cells hold String or null whatever the column
          // type.
          record[i] = rs.getString(i + 1);
        }
        mData.add(record);
      }
    }
    catch(SQLException e)
    {
      mData = new ArrayList<Object[]>();
      mColumns = 0;
      mHeaders = new String[0];
      throw new DbException(e);
    }
    finally
    {
      // Listeners are notified on success and failure alike.
      fireTableChanged(null);
    }
  }
  
  /**
   * Clear the table model contents.
   */
  public void clear()
  {
    try 
    {
      mData = new ArrayList<Object[]>();
      mColumns = 0;
      mHeaders = new String[0];
    }
    finally
    {
      fireTableChanged(null);
    }
  }
}
