/*
 * Keeps an ordered in-memory history of alarms, each identified by a numeric ID and an origin
 * object, and can mirror it to a text file, a database and a Swing table. setAlarm raises an alarm
 * once per origin and ID while it stays active. It appends a file record with a blank end field
 * and inserts a database row. resetAlarms marks alarms inactive and patches the end time into that
 * same file offset and row. Acknowledging only changes memory, the log and the row colours.
 * Descriptions live in a static map shared by every instance and are copied to the ALARM table
 * whenever database logging is on.
 */
package org.renveno.ctrl;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.RandomAccessFile;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.renveno.Disposable;
import org.renveno.MessageManager;
import org.renveno.data.DataException;
import org.renveno.data.DataTools;
import org.renveno.data.IOTools;
import org.renveno.data.Logger;
import org.renveno.data.Parser;
import org.renveno.db.DbTools;

/**
 * Serves as the listener for its own popup menu items, and as a Disposable whose dispose releases
 * the file and database handles.
 */
public class AlarmManager implements ActionListener, Disposable
{
    /**
     * Hard cap on list length: when positive and reached, addAlarm drops the oldest entry whatever
     * its state. Zero or a negative value disables the cap.
     */
    int             mMaximumSizeHistory;
    /**
     * Soft limit: when positive and reached, addAlarm first drops the oldest inactive acknowledged
     * alarm, then, if the list is still full, the oldest inactive one. Active alarms are never
     * removed by this limit, so the list can grow past it.
     */
    int             mTargetSizeHistory;
    /**
     * Static, so descriptions set through any instance are visible to all of them. Maps alarm ID
     * to description and is read when an alarm is raised and when the ALARM table is synced.
     */
    private static  Hashtable   <Integer,String>    htDesc = new Hashtable();
    /**
     * Oldest first. An alarm's index here is its row in the live table, which getAlarm, the model
     * and the renderer all rely on.
     */
    ArrayList       <Alarm> mAlarmList = new ArrayList();
    Logger          mLog = null;
    private Connection mConnection = null;
    private String  mPath = null;
    private boolean mLogToFile = false;
    private boolean mLogToDB = false;
    private JTable  mTable = null;
    private AbstractTableModel mTableModel = null;
    private JPopupMenu mPopupMenu;
    /**
     * This order fixes the layout of the live model, the file records and the parsed file rows:
     * begin, end, origin, description.
     */
    private static final String[] columnNames = { MessageManager.getBeginStr(),
                                                  MessageManager.getEndStr(),
                                                  MessageManager.getOriginStr(),
                                                  MessageManager.getDescriptionStr()
                                                };

    /**
     * Open log file, or null when file logging is off or opening failed; appendFile and updateFile
     * return early on null.
     */
    RandomAccessFile mFile = null;
    private final static String sep = ";";
    /**
     * Width of the DESCRIPTION column when the ALARM table is created; longer descriptions are cut
     * to this many characters before storing.
     */
    private static int mDBDescriptionSize = 200;
    private static int mDBOriginSize = 50;
    public static String ALARMS_TABLE_NAME = "ALARMS";
    public static String ALARM_DESC_TABLE_NAME = "ALARM";
    /**
     * Supplies the ORIGIN_ID stored for each alarm from the origin's string form; it is recreated
     * on each setLogToDB.
     */
    Logger.OriginTable mOriginTable = null;
    /**
     * Prepared once per connection with generated keys enabled, so setAlarm can read back the new
     * row's identity ID.
     */
    PreparedStatement mInsertStatement = null;
    
    
    public AlarmManager()
    {
        // -1 turns the hard cap off, leaving only the target of 100 entries.
        this( -1 , 100 );
    }

    public AlarmManager( int maximum_size_history, int target_size_history )
    {
        mTargetSizeHistory = target_size_history;
        mMaximumSizeHistory = maximum_size_history;
    }

    public void setMaximumSizeHistory( int maximum_size_history )
    {
        mMaximumSizeHistory = maximum_size_history;
    }

    public void setTargetSizeHistory( int target_size_history )
    {
        mTargetSizeHistory = target_size_history;
    }

    /**
     * Releases the file, the insert statement and the origin table. The connection itself is not
     * closed, and errors are swallowed.
     */
    public void dispose()
    {
        try
        {
            if ( mFile != null )
            {
                mFile.close(); 
                mFile = null;
            }
            if ( mInsertStatement != null )
            {
                try { mInsertStatement.close(); }catch ( Exception ex ){}
                mInsertStatement = null;
            }
            if ( mOriginTable != null )
            {
                mOriginTable.dispose();
                mOriginTable = null;
            }
        }
        catch ( Exception ex )
        {
        }
    }

    public void setLogger( Logger logger )
    {
        mLog = logger;
    }

    /**
     * Switches file logging to a new file. Any previous file is closed first, and a null or empty
     * path turns file logging off.
     */
    public void setLogToFile( String log_file_path )
    {
        if ( mFile != null )
        {
            try
            {
                 mFile.close();
                 mFile = null;
            }
            catch ( Exception ex)
            {
            }
        }
        mPath = log_file_path;
        if ( mPath == null || mPath.length() == 0 )
            mLogToFile = false;
        else
        {
            mLogToFile = true;
            IOTools.createFolder( mPath );
            // A new file is opened on each call, so earlier files stay on disk and loadTable can
            // read any of them later.
            String filename = getPath() + File.separator + DataTools.getCurTimeStr( "yyyyMMdd_HHmmss" ) + ".alm";
            try
            {
                 // If opening fails, mFile stays null while mLogToFile is true, so file writes are
                 // silently skipped.
                 mFile = new RandomAccessFile( filename,"rw");
            } 
            catch ( Exception ex )
            {
            }
        }
    }

    /**
     * With alm_id null, every entry of htDesc is synced. Otherwise only the given ID is synced,
     * using alm_desc, or its map entry when alm_desc is null. Existing rows are updated only when
     * the text differs, and missing ones are inserted.
     */
    private void updateDbDescTable(Integer alm_id,String alm_desc) throws SQLException
    {
        PreparedStatement stselect = mConnection.prepareStatement("select DESCRIPTION from " + ALARM_DESC_TABLE_NAME + " WHERE ID=?");
        PreparedStatement stinsert = mConnection.prepareStatement("insert into " + ALARM_DESC_TABLE_NAME + "(ID,DESCRIPTION) values (?,?)");
        PreparedStatement stupdate = mConnection.prepareStatement("update " + ALARM_DESC_TABLE_NAME + " set DESCRIPTION=? WHERE ID=?");
        try
        {
        Integer[] ids = alm_id == null ? htDesc.keySet().toArray(new Integer[0]):new Integer[]{alm_id};
        for ( Integer id:ids )
        {
            String desc = alm_desc == null ? htDesc.get(id):alm_desc;
            // A 250-character description is stored as its first 200 characters. The comparison
            // below uses the truncated text, so an unchanged long description is not rewritten
            // each time.
            if ( desc.length() > mDBDescriptionSize )
                desc = desc.substring(0, mDBDescriptionSize );
            stselect.setInt(1,id);
            ResultSet rs = stselect.executeQuery();
            if ( rs.next() )
            {
                String cur = rs.getString(1);
                if ( !cur.equals(desc) )
                {
                    stupdate.setString(1, desc);
                    stupdate.setInt(2, id);
                    stupdate.execute();
                }
            }
            else
            {
                stinsert.setInt(1,id);
                stinsert.setString(2, desc);
                stinsert.execute();
            }
        }
        }
        finally
        {
            // The three statements are prepared per call and closed here even when a query fails;
            // the SQLException then propagates to the caller.
            stselect.close();
            stinsert.close();
            stupdate.close();
        }
    }

    /**
     * Replaces database logging: the old statement and origin table are released, then the tables
     * are created if absent and the insert statement is prepared. Any failure traces the exception
     * and clears mConnection, so mLogToDB ends up false.
     */
    public void setLogToDB( Connection connection )
    {
        if ( mInsertStatement != null )
        {
            try { mInsertStatement.close(); }catch ( Exception ex ){}
            mInsertStatement = null;
        }
        if ( mOriginTable != null )
        {
            mOriginTable.dispose();
            mOriginTable = null;
        }
        mConnection = connection;
        if ( mConnection != null )
        {
            try
            {
                if ( mOriginTable == null )
                {
                    mOriginTable = new Logger.OriginTable();
                    mOriginTable.create( connection );
                }
                // ALARM must exist before ALARMS, whose foreign key on ALARM_ID references it.
                if ( !DbTools.existsTable( mConnection, ALARM_DESC_TABLE_NAME ))
                {
                    String create_string = "CREATE TABLE " + ALARM_DESC_TABLE_NAME + 
                                " (ID INT NOT NULL CONSTRAINT ALARM_PK PRIMARY KEY, " +
                                " DESCRIPTION VARCHAR(" + mDBDescriptionSize + ") NOT NULL) ";
                    try (Statement s = mConnection.createStatement())
                    {
                        s.execute(create_string);
                    }
                }
                // Pushes descriptions defined before logging was enabled. Because ALARMS rows
                // reference ALARM by foreign key, an alarm whose ID has no row there cannot be
                // inserted.
                updateDbDescTable(null,null);
                if ( !DbTools.existsTable( mConnection, ALARMS_TABLE_NAME ))
                {
                    // ID is an identity column, read back through generated keys to find the row
                    // that resetAlarms later updates; ENDTIME stays null until then.
                    String create_string = "CREATE TABLE " + ALARMS_TABLE_NAME + 
                                " (ID INT NOT NULL GENERATED ALWAYS AS IDENTITY CONSTRAINT ALARMS_PK PRIMARY KEY, " +
                                " STARTTIME TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                                " ENDTIME TIMESTAMP, " +
                                " ALARM_ID INT NOT NULL, " +
                                " ORIGIN_ID INT NOT NULL) ";  
                    Statement s = mConnection.createStatement();
                    try
                    {
                    s.execute(create_string);
                    String alter_string = "ALTER TABLE " + ALARMS_TABLE_NAME  +
                                    " ADD CONSTRAINT ALARM_ID_FK Foreign Key (ALARM_ID) REFERENCES  " + 
                                    ALARM_DESC_TABLE_NAME +  " (ID)";
                    s.execute(alter_string);
                    alter_string = "ALTER TABLE " + ALARMS_TABLE_NAME  +
                                    " ADD CONSTRAINT ALARM_ORIGIN_ID_FK Foreign Key (ORIGIN_ID) REFERENCES  " +
                                    org.renveno.data.Logger.ORIGIN_TABLE_NAME +  " (ID)";
                    s.execute(alter_string);
                    }
                    finally
                    {
                        s.close();
                    }
                }
                // The second argument 1 is Statement.RETURN_GENERATED_KEYS.
                mInsertStatement = mConnection.prepareStatement("insert into " + 
                        ALARMS_TABLE_NAME + "(STARTTIME,ENDTIME,ALARM_ID,ORIGIN_ID) values (?,?,?,?)",1);
            }
            catch ( Exception ex )
            {
                Logger.trace(this,ex);
                mConnection = null;
            }
        }
        mLogToDB = mConnection != null;
    }

    /**
     * Appends at the current end and returns the start offset of the written bytes, which setAlarm
     * stores with the alarm; -1 means no file or a failed write. Being synchronized alongside
     * updateFile keeps each seek and its write from interleaving with another call.
     */
    synchronized public long appendFile( String str )
    {
        if ( mFile == null )
            return -1;
        try
        {
            long position = mFile.length();
            mFile.seek( position );
            mFile.write(DataTools.convertStringToByteArray( str ));
            return position;
        }
        catch( Exception ex )
        {
        }
        return -1;
    }

    /**
     * Overwrites bytes in place starting at position. As many bytes as the converted string holds
     * are replaced, so the text must fit in the space reserved for it.
     */
    synchronized public void updateFile( String str, long position )
    {
        if ( mFile == null )
            return;

        if ( position == -1 )
            return;
        
        try
        {
            mFile.seek( position );
            mFile.write(DataTools.convertStringToByteArray( str ));
        }
        catch( Exception ex )
        {
        }
    }

    public String getPath()
    {
        return mPath;
    }

    /**
     * Binds a JTable to the live alarm list. The model reads mAlarmList on every call, so
     * updateTable only has to fire a change event.
     */
    public void setTableControl( JTable table )
    {
        mTable = table;
        if ( table != null )
        {
            mTableModel = new AbstractTableModel()
            {
                @Override
                public String getColumnName( int col )
                {
                    return columnNames[col].toString();
                }
                                 
                public int getRowCount( )
                {
                    return mAlarmList.size();
                }

                public int getColumnCount( )
                {
                    return columnNames.length;
                }

                public Object getValueAt( int row, int col )
                {
                    // getAlarm returns null for a row that vanished between the row count and this
                    // call, which gives an empty cell.
                    Alarm alm = getAlarm( row );
                    if ( alm != null )
                    {
                        switch ( col )
                        {
                            case 0: return alm.getBegin();
                            case 1: return alm.getEnd();
                            case 2: return alm.getOrigin().toString();
                            case 3: return alm.getDescription();
                        }
                    }
                    return "";
                }

                @Override
                public boolean isCellEditable( int row, int col )
                {
                    return false;
                }
            };
            
            table.setModel( mTableModel );
            // The model must be set first so configureTable finds the four columns it sizes.
            configureTable(table,true,true,new ColouredRowColorRenderer());
            table.addMouseListener(new java.awt.event.MouseAdapter()
            {
                @Override
                public void mouseClicked(final MouseEvent e)
                {
                    // With no selection, getSelectedRow gives -1, getAlarm returns null and
                    // nothing is acknowledged.
                    if ( e.getClickCount() == 1 )
                        // Single click in a row -> acknowledge this alarm.
                        acknowledgeAlarm( mTable.getSelectedRow() );
                    else
                        // Multiple clicks -> acknowledge all alarms.
                        acknowledgeAlarms();
                }
                @Override
                public void mouseReleased(MouseEvent e)
                {
                    checkPopup(e);
                }
                @Override
                public void mousePressed(MouseEvent e)
                {
                    checkPopup(e);
                }
                // The popup trigger is checked on both press and release because platforms differ
                // in which event carries it.
                private void checkPopup(MouseEvent e)
                {
                    if (e.isPopupTrigger())
                    {
                        mPopupMenu.show(e.getComponent(), e.getX(), e.getY());
                    }
                }
            });
            // Built after the mouse listener is attached but before any click can reach
            // checkPopup. The item texts double as the action commands matched in actionPerformed.
            mPopupMenu = new JPopupMenu();
            JMenuItem mnuClear = new JMenuItem(MessageManager.getRemoveAllInactiveMsg());
            mnuClear.addActionListener(this);
            mPopupMenu.add(mnuClear);
            JMenuItem mnuAcknowledge = new JMenuItem(MessageManager.getAcknowledgeAllMsg());
            mnuAcknowledge.addActionListener(this);
            mPopupMenu.add(mnuAcknowledge);

        }
    }
    
    /**
     * Static so that loadTable can reuse it. The table's model must already have at least four
     * columns. The description column gets 600 pixels and the others 140, and a null renderer
     * falls back to a plain DefaultTableCellRenderer.
     */
    public static void configureTable( JTable table,
            boolean allow_reordering,
            boolean allow_resize,
            TableCellRenderer renderer )
    {
        TableColumn column = null;
        table.getTableHeader().setReorderingAllowed(allow_reordering);
        if (allow_resize)
        {
            table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        }
        else
        {
            table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        }
        for (int i = 0; i < columnNames.length; i++)
        {
            column = table.getColumnModel().getColumn(i);
            if ( i == columnNames.length-1 )
                column.setPreferredWidth(600);
            else
                column.setPreferredWidth(140);
            column.setResizable(allow_resize);
            if (renderer != null)
            {
                column.setCellRenderer(renderer);
            }
            else
            {
                column.setCellRenderer(new DefaultTableCellRenderer());
            }
        }
    }

    /**
     * A JMenuItem's action command defaults to its text, so the items are told apart by comparing
     * against the same message strings used as their labels.
     */
    public void actionPerformed( ActionEvent e )
    {
        try
        {
            if ( e.getActionCommand().equals(MessageManager.getRemoveAllInactiveMsg()) )
                removeInactiveAlarms();
            else if ( e.getActionCommand().equals(MessageManager.getAcknowledgeAllMsg()) )
                acknowledgeAlarms();

        }
        catch ( Exception ex )
        {
            if ( mLog != null )
                mLog.append(this,ex);
        }
    }

    /**
     * The description is stored in the static map even when database logging is off, and
     * setLogToDB later copies every stored entry. Calling this before or after enabling logging
     * therefore gives the same table contents.
     */
    public void defineAlarm( int id, String desc )
    {
        htDesc.put(id,desc);
        if ( mLogToDB && mConnection != null )
        {
            try
            {
                updateDbDescTable(id,desc);
            }
            catch ( Exception ex )
            {
                Logger.trace(this,ex);
            }
        }
    }

    /**
     * Returns null for an ID that was never defined.
     */
    public String getAlarmDesc( int id )
    {
        String desc = htDesc.get(id);
        return desc;
    }

    /**
     * Raises an alarm only if none is active for the same origin object and ID, so repeated calls
     * while it is active do nothing. After a reset, the next call adds a new history entry.
     */
    synchronized public void setAlarm( Object origin, int id )
    {
        String desc = htDesc.get(id);
        if ( !hasAlarmActive( origin, id ) )
        {
            Alarm alm = new Alarm( id, desc, origin );
            if ( mLog != null )
                mLog.append( alm.getOrigin(),"Alarm active: " + alm.getDescription(),Level.WARNING);

            if ( mLogToFile )
            {
                // The blank end-time field is overwritten in place when the alarm is reset.
                long position = appendFile(
                        alm.getBegin() + sep + 
                        "                 " + sep + 
                        alm.getOrigin().toString() + sep +
                        alm.getDescription() + sep +
                        "\n" );
                // The offset is kept so resetAlarms can find the end field; -1 is stored when
                // appending failed.
                alm.setFileLocation( position );
            }
            if ( mLogToDB && mConnection != null )
            {
                try
                {
                    // Inserts with a null ENDTIME. A failure is only traced: the alarm is still
                    // added to the list, with setUniqueID not called.
                    mInsertStatement.setTimestamp(1, new Timestamp(alm.getBeginTimestamp()));
                    mInsertStatement.setTimestamp(2, null);
                    mInsertStatement.setInt(3, alm.getID());
                    // ORIGIN_ID is derived from the origin's string form, while in-memory matching
                    // uses object identity.
                    mInsertStatement.setInt(4,mOriginTable.getOriginID(origin.toString()));
                    mInsertStatement.execute();
                    ResultSet keys = mInsertStatement.getGeneratedKeys();
                    if ( keys.next() )
                    {
                        int uid = keys.getInt(1);
                        alm.setUniqueID(uid);
                    }
                }
                catch ( Exception ex )
                {
                    Logger.trace(this,ex);
                }
            }
            addAlarm(alm);
        }
    }

    /**
     * Each overload below picks alarms with the matching getAlarms filter and resets them;
     * inactive ones are skipped.
     */
    public void resetAlarms()
    {
        resetAlarms( getAlarms() );
    }

    public void resetAlarms( int id )
    {
        resetAlarms( getAlarms( id ) );
    }

    public void resetAlarms( int id_start, int id_end )
    {
        resetAlarms( getAlarms( id_start, id_end ) );
    }

    public void resetAlarms( Object origin )
    {
        resetAlarms( getAlarms( origin ) );
    }

    public void resetAlarms( Object origin, int id )
    {
        resetAlarms( getAlarms( origin, id ) );
    }

    public void resetAlarms( Object origin, int id_start, int id_end )
    {
        resetAlarms( getAlarms( origin, id_start, id_end ) );
    }

    /**
     * Only active alarms are changed, so resetting twice writes no second end time. The table is
     * refreshed once at the end, and only when something changed.
     */
    synchronized private void resetAlarms( Alarm[] alarms )
    {
        boolean update = false;
        for ( Alarm alm:alarms )
        {
            if ( alm.isActive() )
            {
                alm.setInactive();
                if ( mLog != null )
                    mLog.append( alm.getOrigin(),"Alarm inactive: " + alm.getDescription(),Level.INFO );
                
                if ( mLogToFile )
                {
                    long position = alm.getFileLocation();
                    // The end field is assumed to start 18 bytes into the record, which holds when
                    // getBegin() yields 17 bytes. For example, a record at offset 1000 has its
                    // separator at 1017, and the end time is written from 1018 over the blank
                    // field.
                    updateFile(alm.getEnd(),position + 17L + sep.length());
                }
                if ( mLogToDB && mConnection != null )
                {
                    try (PreparedStatement stupdate = mConnection.prepareStatement("update " + ALARMS_TABLE_NAME + " set ENDTIME=? WHERE ID=?"))
                    {
                        stupdate.setTimestamp(1, new Timestamp(alm.getEndTimestamp()));
                        // Uses the identity ID read back in setAlarm.
                        stupdate.setInt(2,(int)alm.getUniqueID());
                        stupdate.execute();
                    }
                    catch ( Exception ex )
                    {
                        Logger.trace(this,ex);
                    }
                }
                update = true;
            }
        }
        if ( update )
            updateTable();
    }

    /**
     * Scans a snapshot and stops at the first active alarm.
     */
    public boolean hasAlarmActive()
    {
        for ( Alarm alm:getAlarms() )
        {
            if ( alm.isActive() )
                return true;
        }
        return false;
    }

    public boolean hasAlarmActive( int id )
    {
        for ( Alarm alm:getAlarms(id) )
        {
            if ( alm.isActive() )
                return true;
        }
        return false;
    }

    public boolean hasAlarmActive( Object origin )
    {
        for ( Alarm alm:getAlarms(origin) )
        {
            if ( alm.isActive() )
                return true;
        }
        return false;
    }

    /**
     * The origin is matched by reference (==), not equals, here and in every origin filter below.
     */
    public boolean hasAlarmActive( Object origin, int id )
    {
        for ( Alarm alm:getAlarms(origin,id) )
        {
            if ( alm.isActive() )
                return true;
        }
        return false;
    }

    /**
     * Filters work on a snapshot from getAlarms(), so each result reflects the list at that
     * moment.
     */
    public Alarm[] getAlarms( int id )
    {
        ArrayList <Alarm> list = new ArrayList();
        for ( Alarm alm:getAlarms() )
            if ( alm.getID() == id )
                list.add(alm);
        return list.toArray(new Alarm[0]);
    }

    public Alarm[] getAlarmsActive( int id )
    {
        ArrayList <Alarm> list = new ArrayList();
        for ( Alarm alm:getAlarms() )
            if ( alm.getID() == id && alm.isActive() )
                list.add(alm);
        return list.toArray(new Alarm[0]);
    }

    /**
     * Both bounds are inclusive: (10, 20) matches IDs 10 and 20.
     */
    public Alarm[] getAlarms( int id_start, int id_end )
    {
        ArrayList <Alarm> list = new ArrayList();
        for ( Alarm alm:getAlarms() )
            if ( alm.getID() >= id_start && alm.getID() <= id_end )
                list.add(alm);
        return list.toArray(new Alarm[0]);
    }

    public Alarm[] getAlarms( Object origin )
    {
        ArrayList <Alarm> list = new ArrayList();
        for ( Alarm alm:getAlarms() )
        {
            if ( alm.getOrigin() == origin )
                list.add(alm);
        }
        return list.toArray(new Alarm[0]);
    }

    public Alarm[] getAlarms( Object origin, int id )
    {
        ArrayList <Alarm> list = new ArrayList();
        for ( Alarm alm:getAlarms() )
            if ( alm.getID() == id && alm.getOrigin() == origin )
                list.add(alm);
        return list.toArray(new Alarm[0]);
    }

    public Alarm[] getAlarms( Object origin, int id_start, int id_end )
    {
        ArrayList <Alarm> list = new ArrayList();
        for ( Alarm alm:getAlarms() )
            if ( alm.getID() >= id_start && alm.getID() <= id_end && alm.getOrigin() == origin )
                list.add(alm);
        return list.toArray(new Alarm[0]);
    }

    public Alarm[] getAlarmsActive()
    {
        ArrayList <Alarm> list = new ArrayList();
        for ( Alarm alm:getAlarms() )
            if ( alm.isActive() )
                list.add(alm);
        return list.toArray(new Alarm[0]);
    }

    /**
     * Returns a copy taken under the lock, so callers may remove alarms while iterating the
     * result.
     */
    synchronized public Alarm[] getAlarms()
    {
        return mAlarmList.toArray(new Alarm[0]);
    }

    /**
     * Example with a target of 100 and no cap: at 100 entries the oldest inactive acknowledged
     * alarm goes, otherwise the oldest inactive one. If all 100 are active, nothing goes and the
     * list reaches 101. A positive cap then drops index 0 even if that alarm is active.
     */
    synchronized private void addAlarm( Alarm alm )
    {
        if ( mTargetSizeHistory > 0 )
        {
            if ( mAlarmList.size() >= mTargetSizeHistory )
                removeFirstInactiveAcknowledgedAlarm();
            if ( mAlarmList.size() >= mTargetSizeHistory )
                removeFirstInactiveAlarm();
        }
        if ( mMaximumSizeHistory > 0 )
        {
            if ( mAlarmList.size() >= mMaximumSizeHistory )
                removeFirstAlarm();
        }
        mAlarmList.add(alm);
        updateTable();
    }

    /**
     * Logs only when an active alarm is dropped; no end time is written to the file or the
     * database.
     */
    synchronized public void removeAlarm( Alarm alm )
    {
        if ( alm.isActive() && mLog != null )
            mLog.append(alm.getOrigin(),"Alarm removed: " + alm.getDescription(),Level.INFO );
        mAlarmList.remove(alm);
        updateTable();
    }

    /**
     * An out-of-range index, including -1, returns null instead of throwing; the model, the
     * renderer and acknowledgeAlarm depend on this.
     */
    synchronized public Alarm getAlarm( int index )
    {
        try
        {
            return mAlarmList.get(index);
        }
        catch ( Exception rx )
        {
        }
        return null;
    }

    /**
     * True only while some alarm is both active and still unacknowledged.
     */
    public boolean hasAlarmActiveNotAcknowledged()
    {
        for ( Alarm alm:getAlarms() )
            if ( alm.isActive() && !alm.isAcknowledged() )
                return true;
        return false;
    }

    public void acknowledgeAlarms()
    {
        acknowledgeAlarms( getAlarms() );
    }

    public void acknowledgeAlarm( int index )
    {
        Alarm alm = getAlarm(index);
        if ( alm != null )
            acknowledgeAlarms(new Alarm[]{alm});
    }

    /**
     * Acknowledgement is kept only in memory and the log; file and database records are not
     * touched.
     */
    private void acknowledgeAlarms( Alarm[] alarms )
    {
        boolean update = false;
        for ( Alarm alm:alarms )
        {
            if ( !alm.isAcknowledged() )
            {
                alm.setAcknowledged();
                if ( mLog != null )
                    mLog.append( alm.getOrigin(),"Alarm acknowledged: " + alm.getDescription(),Level.FINE );

                update = true;
            }
        }
        if ( update )
            updateTable();
    }

    /**
     * mTableModel is set whenever mTable is, so checking mTable suffices.
     */
    public void updateTable()
    {
        if ( mTable != null )
            mTableModel.fireTableDataChanged();
    }

    /**
     * Scans oldest first, since the snapshot follows insertion order, and stops after one removal.
     */
    public void removeFirstInactiveAcknowledgedAlarm()
    {
        for ( Alarm alm:getAlarms() )
        {
            if ( !alm.isActive() && alm.isAcknowledged() )
            {
                removeAlarm(alm);
                return;
            }
        }

    }

    public void removeFirstInactiveAlarm()
    {
        for ( Alarm alm:getAlarms() )
        {
            if ( !alm.isActive() )
            {
                removeAlarm(alm);
                return;
            }
        }

    }

    public void removeInactiveAcknowledgedAlarms()
    {
        for ( Alarm alm:getAlarms() )
        {
            if ( !alm.isActive() && alm.isAcknowledged() )
            {
                removeAlarm(alm);
            }
        }
    }

    /**
     * Handler for the popup's remove-inactive item.
     */
    public void removeInactiveAlarms()
    {
        for ( Alarm alm:getAlarms() )
        {
            if ( !alm.isActive() )
                removeAlarm(alm);
        }
    }

    public void removeAllAlarms()
    {
        for ( Alarm alm:getAlarms() )
        {
            removeAlarm(alm);
        }
    }

    /**
     * No log and no table refresh. addAlarm, its only caller in this class, refreshes after adding
     * and calls this only when the list holds at least the positive cap, so it is never empty.
     */
    public void removeFirstAlarm()
    {
        Alarm alm = mAlarmList.get(0);
        mAlarmList.remove(alm);
    }

    /**
     * Shows a fixed set of rows unrelated to the live list; each row needs at least four entries
     * for getValueAt.
     */
    public static void loadTable( JTable table,
            final String[][] data )
    {
        AbstractTableModel model = new AbstractTableModel()
        {
            @Override
            public String getColumnName( int col )
            {
                return columnNames[col].toString();
            }

            public int getRowCount( )
            {
                return data.length;
            }

            public int getColumnCount( )
            {
                return columnNames.length;
            }

            public Object getValueAt( int row, int col )
            {
                return data[row][col];
            }

            @Override
            public boolean isCellEditable( int row, int col )
            {
                return false;
            }

        };
        table.setModel( model );
        configureTable(table,true,true,new StaticColouredRowColorRenderer());
    }

    public static void loadTable( JTable table,
            final String filename ) throws DataException
    {
        // Splits each line into four fields on the same ';' separator that setAlarm writes.
        String [][] data = org.renveno.data.Parser.parseTextFile(  filename, AlarmManager.columnNames.length, sep );
        loadTable(table,data);
    }

    /**
     * Static because it only reads the model. Column 1 must hold Strings, which the String[][]
     * from loadTable provides.
     */
    private static class StaticColouredRowColorRenderer extends DefaultTableCellRenderer
    {
        @Override
        public Component getTableCellRendererComponent( final JTable table,
                final Object value,
                final boolean isSelected,
                final boolean hasFocus,
                final int row,
                final int column )
        {

            final Component comp = super.getTableCellRendererComponent( table, value,
                    isSelected, hasFocus, row, column );

            //
            // An empty end time means the alarm was still active.
            //
            String cell = (String)table.getModel().getValueAt(row, 1);
            if ( cell.trim().length() == 0 )
                comp.setForeground(Color.magenta);
            else
                comp.setForeground(Color.black );
            return ( comp );
        }

    }

    /**
     * An inner class because it reads the live alarm for each row through getAlarm.
     */
    private class ColouredRowColorRenderer extends DefaultTableCellRenderer
    {
        @Override
        public Component getTableCellRendererComponent(final JTable table,
                final Object value,
                final boolean isSelected,
                final boolean hasFocus,
                final int row,
                final int column)
        {
            //
            // Let the parent class create the component
            //
            final Component comp = super.getTableCellRendererComponent(table, value,
                    isSelected, hasFocus, row, column);

            //
            // Set colour
            //
            Alarm alm = getAlarm(row);
            if ( alm != null )
            {
                // Red means active and unacknowledged; magenta, active and acknowledged; blue,
                // inactive and unacknowledged; black, inactive and acknowledged, or no alarm at
                // that row.
                if ( alm.isActive() && !alm.isAcknowledged() )
                    comp.setForeground(Color.RED);
                else if ( alm.isActive() && alm.isAcknowledged() )
                    comp.setForeground(Color.MAGENTA);
                else if ( !alm.isActive() && !alm.isAcknowledged() )
                    comp.setForeground(Color.BLUE);
                else
                    comp.setForeground(Color.BLACK);
            }
            else
                comp.setForeground(Color.BLACK);
            return(comp);
        }
    }

}
