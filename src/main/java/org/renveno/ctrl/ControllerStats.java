/*
 * Runs SQL queries over a controller's database: the distinct task names, whether the log and
 * alarm tables exist, and the logs, alarms and task runs in a time period. One of the initialize
 * methods must run first; each disposes of any earlier connection before opening one from a URL or
 * adopting one handed in. Every result set comes from query, which binds the parameters into a
 * prepared statement and returns the live result. Callers of getLogs, getAlarms and getTasks read
 * that result themselves, and dispose closes only a connection this class opened.
 */
package org.renveno.ctrl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;

import org.renveno.data.Logger;
import org.renveno.db.DbException;
import org.renveno.db.DbTools;

/**
 * Queries on the tasks, logs and alarms that a controller records in its database.
 */
public class ControllerStats {

    static final String TASKS_TABLE_NAME = "Tasks";

    private Connection mConnection = null;
    /** A connection opened from a URL is closed here; one handed in belongs to its owner. */
    private boolean mOwnConnection = false;

    public void initialize(String url) throws DbException {
        dispose();
        mConnection = DbTools.createConnection(url);
        mOwnConnection = true;
    }

    public void initialize(Connection connection) throws DbException {
        // mOwnConnection stays false here, because dispose has just reset it, so a later dispose
        // leaves this connection open for its owner.
        dispose();
        mConnection = connection;
    }

    /**
     * The names of the tasks recorded, or none without a database.
     */
    public String[] getTaskNames() {
        ArrayList<String> ret = new ArrayList<String>();
        ResultSet rs = null;
        try {
            // With no connection, or when the query fails, the exception is swallowed and the list
            // stays empty, so the caller gets an empty array rather than an error.
            rs = query("SELECT DISTINCT NAME FROM " + TASKS_TABLE_NAME + " ORDER BY NAME");
            while (rs.next()) ret.add(rs.getString(1));
        } catch (Exception ex) {
        } finally {
            try {
                // query leaves the statement open behind its result set, so it is closed here
                // through the result set.
                if (rs != null) rs.getStatement().close();
            } catch (SQLException ex) {
            }
        }
        return ret.toArray(new String[0]);
    }

    public boolean hasLogs() {
        return hasTable(Logger.LOGS_TABLE_NAME);
    }

    public boolean hasAlarms() {
        return hasTable(AlarmManager.ALARMS_TABLE_NAME);
    }

    private boolean hasTable(String table) {
        try {
            // Both a missing connection and a DbException from the lookup count as no table.
            return mConnection != null && DbTools.existsTable(mConnection, table);
        } catch (DbException ex) {
            return false;
        }
    }

    public ResultSet getLogs(Calendar from, Calendar to) throws DbException {
        return query("SELECT L.TIMESTAMP, V.NAME AS LEVEL, O.NAME AS ORIGIN, L.DESCRIPTION FROM " + Logger.LOGS_TABLE_NAME + " L"
                + " JOIN " + Logger.LEVEL_TABLE_NAME + " V ON L.LEVEL_ID = V.ID JOIN " + Logger.ORIGIN_TABLE_NAME + " O ON L.ORIGIN_ID = O.ID"
                + " WHERE L.TIMESTAMP BETWEEN ? AND ? ORDER BY L.TIMESTAMP", time(from), time(to));
    }

    /**
     * @param summary one row per alarm with its count, else one row per occurrence
     */
    public ResultSet getAlarms(Calendar from, Calendar to, boolean summary) throws DbException {
        // Both forms share these joins and filter on the alarm's start time alone, so an alarm
        // that began inside the period counts even if it ended after it.
        String tables = " FROM " + AlarmManager.ALARMS_TABLE_NAME + " A JOIN " + AlarmManager.ALARM_DESC_TABLE_NAME + " D ON A.ALARM_ID = D.ID"
                + " JOIN " + Logger.ORIGIN_TABLE_NAME + " O ON A.ORIGIN_ID = O.ID WHERE A.STARTTIME BETWEEN ? AND ?";
        if (summary) {
            return query("SELECT D.DESCRIPTION, COUNT(*) AS TOTAL" + tables + " GROUP BY D.DESCRIPTION ORDER BY D.DESCRIPTION", time(from), time(to));
        }
        return query("SELECT A.STARTTIME, A.ENDTIME, D.DESCRIPTION, O.NAME AS ORIGIN" + tables + " ORDER BY A.STARTTIME", time(from), time(to));
    }

    /**
     * Tasks started in the period with one of the results asked for (success 1, error -1,
     * aborted 0), of one name or "ALL".
     *
     * @param summary one row per task name with its count, else one row per run
     */
    public ResultSet getTasks(boolean success, boolean error, boolean aborted, String task, Calendar from, Calendar to, boolean summary) throws DbException {
        ArrayList<String> results = new ArrayList<String>();
        if (success) results.add("1");
        if (error) results.add("-1");
        if (aborted) results.add("0");
        // When no result is asked for, the always-false condition makes the query return no rows
        // instead of writing an empty IN list. Asking for success and aborted, for example, gives
        // "RESULTID IN (1,0)".
        String where = " FROM " + TASKS_TABLE_NAME + " WHERE STARTTIME BETWEEN ? AND ?"
                + (results.isEmpty() ? " AND 1 = 0" : " AND RESULTID IN (" + String.join(",", results) + ")");
        Object[] pars = {time(from), time(to)};
        // task must not be null, since equals is called on it. Any other name adds a third
        // parameter, so pars grows to match the extra placeholder.
        if (!task.equals("ALL")) {
            where += " AND NAME = ?";
            pars = new Object[]{time(from), time(to), task};
        }
        if (summary) {
            return query("SELECT NAME, COUNT(*) AS TOTAL" + where + " GROUP BY NAME ORDER BY NAME", pars);
        }
        return query("SELECT NAME, STARTTIME, ENDTIME, RESULTID, TASKOUTPUT, TASKEXCEPTION" + where + " ORDER BY STARTTIME", pars);
    }

    private static Timestamp time(Calendar c) {
        // Only the instant in milliseconds is kept, so from and to must not be null.
        return new Timestamp(c.getTimeInMillis());
    }

    private ResultSet query(String sql, Object... pars) throws DbException {
        try {
            // Reporting no connection as an SQLException lets it leave as a DbException like any
            // other query failure.
            if (mConnection == null) throw new SQLException("Not connected");
            PreparedStatement s = mConnection.prepareStatement(sql);
            // JDBC parameters count from 1, hence i + 1.
            for (int i = 0; i < pars.length; i++) s.setObject(i + 1, pars[i]);
            return s.executeQuery();
        } catch (SQLException ex) {
            throw new DbException(ex);
        }
    }

    public void dispose() {
        try {
            // A connection handed in through initialize(Connection) is not closed; either way the
            // fields are reset, so dispose can be called again.
            if (mOwnConnection && mConnection != null) mConnection.close();
        } catch (SQLException ex) {
        }
        mConnection = null;
        mOwnConnection = false;
    }
}
