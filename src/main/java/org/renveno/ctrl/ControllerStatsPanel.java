/*
 * Shows task, log or alarm records from a ControllerStats source for a date range in a sortable
 * table. One of the initialize overloads must run before querying. It connects mStats, either
 * through a list of JDBC URLs or through an open Connection, and initializeDB then rebuilds the
 * table model and the task combo from what that source offers. The Query button runs query(),
 * which picks logs, alarms or task rows from the task combo, and double-clicking a row drills into
 * it. StatsFrame wraps the panel in a window, and main opens one on the event thread.
 */
package org.renveno.ctrl;

import com.toedter.calendar.JDateChooser;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;

import org.renveno.data.DataTools;
import org.renveno.data.IOTools;
import org.renveno.data.Logger;
import org.renveno.db.DbException;
import org.renveno.db.DbTableModel;
import org.renveno.gui.GUITools;
import org.renveno.gui.frmTable;

/**
 * Panel whose state lives in mStats (the data source), mModel (the current table model) and the
 * combo boxes, all of which are rebuilt whenever the connection changes.
 */
public class ControllerStatsPanel extends JPanel
{
  /**
   * The URL chooser stays hidden until initialize is given more than one URL.
   */
  public ControllerStatsPanel()
  {
    initComponents();
    
    pnURLs.setVisible(false);
  }
  
  /**
   * Builds the widgets with their defaults: the task combo holds only "ALL", all three outcome
   * boxes are checked and Summary is selected. The 4x4 placeholder table model is replaced by
   * initializeDB, so its titles never appear once a source is set.
   */
  private void initComponents() {
    buttonGroup1 = new ButtonGroup();
    txtRows = new JLabel();
    jLabel1 = new JLabel();
    cbTaskName = new JComboBox();
    ckSuccess = new JCheckBox();
    ckError = new JCheckBox();
    ckAborted = new JCheckBox();
    btQuery = new JButton();
    jLabel2 = new JLabel();
    jLabel3 = new JLabel();
    rbSummary = new JRadioButton();
    rbDetailed = new JRadioButton();
    dcStart = new JDateChooser();
    dcEnd = new JDateChooser();
    pnURLs = new JPanel();
    jLabel4 = new JLabel();
    cbURLs = new JComboBox();
    jPanel1 = new JPanel();
    jScrollPane1 = new JScrollPane();
    mTable = new JTable();

    txtRows.setText("0 rows");

    jLabel1.setText("Task:");

    cbTaskName.setModel(new DefaultComboBoxModel(new String[] { "ALL" }));
    // A new task choice changes which filters apply, so the enabled state of the check boxes and
    // radio buttons is recomputed.
    cbTaskName.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        cbTaskNameActionPerformed(evt);
      }
    });

    ckSuccess.setSelected(true);
    ckSuccess.setText("Success");

    ckError.setSelected(true);
    ckError.setText("Error");

    ckAborted.setSelected(true);
    ckAborted.setText("Aborted");

    btQuery.setText("Query");
    btQuery.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        btQueryActionPerformed(evt);
      }
    });

    jLabel2.setText("Start:");

    jLabel3.setText("End:");

    // Putting both buttons in one group makes Summary and Details mutually exclusive, and query()
    // reads only rbSummary.
    buttonGroup1.add(rbSummary);
    rbSummary.setSelected(true);
    rbSummary.setText("Summary");

    buttonGroup1.add(rbDetailed);
    rbDetailed.setText("Details");

    dcStart.setDateFormatString("dd/MM/yyyy");

    dcEnd.setDateFormatString("dd/MM/yyyy");

    jLabel4.setText("URL:");

    cbURLs.setModel(new DefaultComboBoxModel(new String[] { " " }));
    // Picking another URL reconnects mStats and rebuilds the task list through applyCurrentURL.
    cbURLs.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        cbURLsActionPerformed(evt);
      }
    });

    GroupLayout pnURLsLayout = new GroupLayout(pnURLs);
    pnURLs.setLayout(pnURLsLayout);
    pnURLsLayout.setHorizontalGroup(
      pnURLsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGap(0, 615, Short.MAX_VALUE)
      .addGroup(pnURLsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
        .addGroup(pnURLsLayout.createSequentialGroup()
          .addContainerGap()
          .addComponent(jLabel4)
          .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
          .addComponent(cbURLs, 0, 562, Short.MAX_VALUE)
          .addContainerGap())));
    pnURLsLayout.setVerticalGroup(
      pnURLsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGap(0, 31, Short.MAX_VALUE)
      .addGroup(pnURLsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
        .addGroup(pnURLsLayout.createSequentialGroup()
          .addContainerGap()
          .addGroup(pnURLsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
            .addComponent(jLabel4)
            .addComponent(cbURLs, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
          .addGap(0, 0, 0))));

    // Sorting lets the view order differ from the model order, which is why the double-click
    // handler converts the view row to a model row before reading values.
    mTable.setAutoCreateRowSorter(true);
    mTable.setModel(new DefaultTableModel(new Object[][] {
        {null, null, null, null},
        {null, null, null, null},
        {null, null, null, null},
        {null, null, null, null}
      },
      new String [] {
        "Title 1", "Title 2", "Title 3", "Title 4"
      }
    ));
    mTable.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent evt) {
        mTableMouseClicked(evt);
      }
    });
    jScrollPane1.setViewportView(mTable);

    GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
    jPanel1.setLayout(jPanel1Layout);
    jPanel1Layout.setHorizontalGroup(
      jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 595, Short.MAX_VALUE)
    );
    jPanel1Layout.setVerticalGroup(
      jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(jPanel1Layout.createSequentialGroup()
        .addContainerGap()
        .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 213, Short.MAX_VALUE))
    );

    GroupLayout layout = new GroupLayout(this);
    this.setLayout(layout);
    layout.setHorizontalGroup(
      layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
        .addContainerGap()
        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
          .addComponent(jLabel2)
          .addGroup(layout.createSequentialGroup()
            .addComponent(txtRows, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE)
            .addGap(5, 5, 5)
            .addComponent(jLabel1)))
        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
          .addGroup(layout.createSequentialGroup()
            .addComponent(dcStart, GroupLayout.PREFERRED_SIZE, 95, GroupLayout.PREFERRED_SIZE)
            .addGap(18, 18, Short.MAX_VALUE)
            .addComponent(jLabel3)
            .addGap(2, 2, 2)
            .addComponent(dcEnd, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
          .addComponent(cbTaskName, GroupLayout.PREFERRED_SIZE, 236, GroupLayout.PREFERRED_SIZE))
        .addGap(18, 18, 18)
        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
          .addComponent(ckError)
          .addComponent(ckSuccess)
          .addComponent(ckAborted))
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
          .addComponent(rbSummary)
          .addComponent(rbDetailed))
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 33, Short.MAX_VALUE)
        .addComponent(btQuery)
        .addContainerGap())
      .addComponent(pnURLs, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
      .addGroup(layout.createSequentialGroup()
        .addContainerGap()
        .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        .addContainerGap())
    );

    // Both date choosers share one width.
    layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {dcEnd, dcStart});

    layout.setVerticalGroup(
      layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(layout.createSequentialGroup()
        .addComponent(pnURLs, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        .addGap(7, 7, 7)
        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
          .addGroup(layout.createSequentialGroup()
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
              .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                  .addComponent(txtRows)
                  .addComponent(jLabel1)
                  .addComponent(cbTaskName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                  .addComponent(jLabel2)
                  .addComponent(dcStart, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                  .addComponent(dcEnd, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                  .addComponent(jLabel3)))
              .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                  .addComponent(ckSuccess)
                  .addComponent(rbSummary))
                .addGap(0, 0, 0)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                  .addComponent(ckError)
                  .addComponent(rbDetailed))))
            .addGap(0, 0, 0))
          .addComponent(btQuery, GroupLayout.PREFERRED_SIZE, 34, GroupLayout.PREFERRED_SIZE))
        .addGap(0, 0, 0)
        .addComponent(ckAborted))
    );
  }

  private void btQueryActionPerformed(ActionEvent evt) {
    query();
  }

  /**
   * On a double-click, the handler finds the STARTTIME, ENDTIME, TOTAL and NAME columns by name.
   * Rows with a start and an end time are detail rows: they open the day's log file near the start
   * time when the Controller has a log path, and otherwise load log records around that time. Rows
   * with TOTAL and NAME are summary rows, and they rerun the query in detail mode for that task.
   */
  private void mTableMouseClicked(MouseEvent evt) {
    if (evt.getClickCount() == 2)
    {
      int row = mTable.getSelectedRow();
      if (row >= 0)
      {
        // The selected row index is in view order, and under a sort it would read the wrong model
        // row.
        row = mTable.convertRowIndexToModel(row);
        // Every cell is turned into a String with String.valueOf, so an empty cell becomes the
        // text "null" rather than a null reference.
        String[] values = new String[mModel.getColumnCount()];
        for (int i=0; i<mModel.getColumnCount(); i++)
        {
          mTable.convertColumnIndexToModel(i);
          values[i] = String.valueOf(mModel.getValueAt(row,i));
        }
        String start_str = null;
        String end_str = null;
        String total_str = null;
        String name_str = null;
        // Which pair of column names is present decides the action below. A column name missing
        // from the result leaves its variable null.
        for (int i=0; i<mModel.getColumnCount(); i++)
        {
          String col_name = mModel.getColumnName(i);
          if (col_name.equals("STARTTIME"))
            start_str = values[i];
          else
          if (col_name.equals("ENDTIME"))
            end_str = values[i];
          else
          if (col_name.equals("TOTAL"))
            total_str = values[i];
          else
          if (col_name.equals("NAME"))
            name_str = values[i];            
        }
        if (start_str != null && end_str != null)
        {
          // Try to find a log file in the path
          Controller ctr = Controller.getInstance();
          if (ctr != null)
          {
            String log_path = ctr.getLogPath();
            if (log_path != null)
            {
              // With a "yyyy-MM-dd HH:mm:ss" start value, removing the dashes leaves yyyyMMdd as
              // its first eight characters, so the file is <log path>/yyyyMMdd.log. Only the first
              // half of the concatenation reaches substring(0,8) once it has eight or more
              // characters.
              String filename = 
                  log_path + File.separator + 
                  (start_str.replaceAll("-","") + start_str.replaceAll("/","")).substring(0,8)+ ".log";
              // In that same layout, characters 11 to 18 are the HH:mm:ss time of day.
              String start_time = start_str.substring(11,19);
              if (IOTools.existPath(filename))
              {
                try
                {
                  frmTable frm = new frmTable();
                  Logger.loadTable(frm.getTable(),filename);
                  frm.setTitle(filename);
                  frm.setSize(600,400);
                  frm.setDefaultCloseOperation(frmTable.DISPOSE_ON_CLOSE);
                  frm.setVisible(true);
                  JTable table = frm.getTable();
                  int index = 0;
                  // The log table's second view column holds the time, and it is converted to a
                  // model index because the model is read directly below.
                  int time_col = table.convertColumnIndexToModel(1);
                  // Search first occurrence at or after start_time
                  for (index=0; index<table.getModel().getRowCount(); index++)
                  {
                    // A plain string compare works because zero-padded HH:mm:ss values sort in
                    // time order. If no row is at or after start_time, index ends equal to the row
                    // count.
                    String time = (String)table.getModel().getValueAt(index, time_col);
                    if (time.compareTo(start_time) >= 0)
                      break;
                  }
                  // Scrolls the log window to the first entry at or after the record's start time.
                  GUITools.scrollTableToIndex(table,index);
                }
                catch (Exception ex)
                {
                  GUITools.showMessageBox(this, "Exception", ex.toString());
                }
              }
          
            }
          }
          else
          if (mStats.hasLogs())
          {
            try
            {
              Calendar start = DataTools.convertStringToCalendar("yyyy-MM-dd HH:mm:ss", start_str);
              Calendar end = DataTools.convertStringToCalendar("yyyy-MM-dd HH:mm:ss", end_str);
              // add carries into the minutes, so 10:20:01 less 3 s gives 10:19:58.
              start.add(Calendar.SECOND, -3);
              // Together with the line above, this widens the window to 3 seconds on each side, so
              // log lines stamped just before or after the record are included.
              end.add(Calendar.SECOND, 3);
              ResultSet rs = mStats.getLogs(start, end);
              // The main table's contents are replaced by these log rows, and the row counter
              // below reflects the new contents.
              mModel.setData(rs);
            }
            catch (Exception ex)
            {
              mModel.clear();
              GUITools.showMessageBox(this, "Exception", ex.toString());
            }      
            txtRows.setText(mModel.getRowCount() + " rows");
          }
        }
        else
        if (total_str != null && name_str != null)
        {
          // Drill-down from a summary row: switching to Details and selecting the row's task name
          // makes query() return that task's individual runs for the same date range.
          rbDetailed.setSelected(true);
          cbTaskName.setSelectedItem(name_str);
          query();
        }
      }      
    }    
  }

  private void cbURLsActionPerformed(ActionEvent evt) {
    applyCurrentURL();
  }

  private void cbTaskNameActionPerformed(ActionEvent evt) {
    checkControlsEnable();
  }

  /**
   * mURLs keeps the last URL list given to initialize. mStats exists from construction on, mModel
   * is recreated by every initializeDB, and mInitializing stays true until the first initialize
   * finishes.
   */
  String[] mURLs = new String[0];
  ControllerStats mStats = new ControllerStats();
  DbTableModel mModel;
  private boolean mInitializing = true;

  /**
   * The order matters: the URL combo is refilled while mInitializing is set, the dates are reset,
   * and the first URL is connected. The task list is then rebuilt even when the connection fails,
   * because only DbException is caught and shown. An empty array fails at urls[0] with an
   * exception that is not caught here.
   */
  public void initialize(String[] urls)
  {
    mInitializing = true;

    mURLs = urls;
    pnURLs.setVisible(urls.length>1);
    
    // Fill in URLs combobox
    DefaultComboBoxModel model = (DefaultComboBoxModel)cbURLs.getModel();
    // Refilling the combo can fire its action listener. The mInitializing flag keeps
    // applyCurrentURL from connecting to a half-built list.
    model.removeAllElements();
    for (String s : urls)
      model.addElement(s);

    initializeCalendar();

    try
    {
      mStats.initialize(urls[0]);
    }
    catch (DbException ex)
    {
      GUITools.showMessageBox(this, "Exception", ex.toString());
    }
    initializeDB();
    
    mInitializing = false;
  }

  /**
   * Wraps one URL in an array, so the URL panel stays hidden.
   */
  public void initialize(String url) throws DbException
  {
    initialize(new String[]{url});
  }
  
  /**
   * Same sequence as the URL form, but it uses a ready Connection. The URL combo is emptied and
   * hidden, so applyCurrentURL's guard skips any reconnect.
   */
  public void initialize(Connection connection)
  {
    mInitializing = true;

    pnURLs.setVisible(false);
    
    // Clear URLs combobox
    DefaultComboBoxModel model = (DefaultComboBoxModel)cbURLs.getModel();
    model.removeAllElements();

    initializeCalendar();

    try
    {
      mStats.initialize(connection);
    }
    catch (DbException ex)
    {
      GUITools.showMessageBox(this, "Exception", ex.toString());
    }
    initializeDB();

    mInitializing = false;
  }

  /**
   * The task name is saved before initializeDB replaces the task combo's model, then reselected
   * afterwards so the user's choice survives a URL switch when the new source has the same task.
   * Any exception from the reselect is ignored.
   */
  private void applyCurrentURL()
  {
    String current_task = String.valueOf(cbTaskName.getSelectedItem());
    // Connect with the current url
    try
    {
      // The connection is skipped during initialize and when the combo is empty, so clearing or
      // refilling the combo does not open a connection. initializeDB below still runs in every
      // case.
      if (!mInitializing && cbURLs.getItemCount()>0)
        mStats.initialize((String)cbURLs.getSelectedItem());
    }
    catch (Exception ex)
    {
      GUITools.showMessageBox(this, "Exception", ex.toString());
    }
    initializeDB();
    // Try to keep last task name
    DefaultComboBoxModel model = (DefaultComboBoxModel)cbTaskName.getModel();
    try
    {
      cbTaskName.setSelectedItem(current_task);
    }
    catch (Exception ex)
    {
      
    }
    
  }

  /**
   * "Logs" disables all filters, because getLogs takes only dates. "Alarms" disables only the
   * outcome boxes, because getAlarms still takes the summary flag. Every other entry, including
   * "ALL", enables everything.
   */
  private void checkControlsEnable()
  {
    String task = cbTaskName.getSelectedItem().toString();

    boolean logs = false;
    boolean alarms = false;
    try
    {
      if (task.equals("Logs"))
        logs = true;
      else
      if (task.equals("Alarms"))
        alarms = true;
    }
    catch (Exception ex)
    {

    }

    ckSuccess.setEnabled(!logs && !alarms);
    ckError.setEnabled(!logs && !alarms);
    ckAborted.setEnabled(!logs && !alarms);
    rbSummary.setEnabled(!logs);
    rbDetailed.setEnabled(!logs);
  }

  /**
   * A fresh DbTableModel drops old rows. The combo order is "ALL", then the source's task names,
   * then "Logs" and "Alarms" only when the source has them, so query() can tell these special
   * entries apart by name.
   */
  private void initializeDB()
  {
    // Create model
    mModel = new DbTableModel();
    mTable.setModel(mModel);
    // Fill combobox with task names in selected database
    String[] tasks = mStats.getTaskNames();
    DefaultComboBoxModel model = new DefaultComboBoxModel();
    model.addElement("ALL");
    for (String s : tasks)
      model.addElement(s);
    if (mStats.hasLogs())
      model.addElement("Logs");
    if (mStats.hasAlarms())
      model.addElement("Alarms");
    cbTaskName.setModel(model);
  }
  
  /**
   * The default range runs from the first of the current month at 00:00:00 to now. For example, on
   * the 14th at 10:20 the start is the 1st at midnight and the end is the 14th at 10:20.
   */
  private void initializeCalendar()
  {
    Calendar current = new java.util.GregorianCalendar();
    dcStart.setCalendar(
            new java.util.GregorianCalendar(current.get(Calendar.YEAR), current.get(Calendar.MONTH), 1, 0, 0, 0));
    dcEnd.setCalendar(current);    
  }

  /**
   * Only the date part of each chooser is used, so the range covers whole days from the start
   * day's 00:00:00 to the end day's 23:59:59. For "ALL" and named tasks, the three outcome boxes,
   * the task name and the Summary flag are passed on to getTasks. A failure clears the table and
   * shows the exception, and the row counter is updated in both cases.
   */
  void query()
  {
    Calendar aux = dcStart.getCalendar();
    Calendar start = new java.util.GregorianCalendar(aux.get(Calendar.YEAR), aux.get(Calendar.MONTH), aux.get(Calendar.DATE), 0, 0, 0);
    aux = dcEnd.getCalendar();
    String task = cbTaskName.getSelectedItem().toString();
    Calendar end = new java.util.GregorianCalendar(aux.get(Calendar.YEAR), aux.get(Calendar.MONTH), aux.get(Calendar.DATE), 23, 59, 59);
    try
    {
      ResultSet rs;
      if (task.equals("Logs"))
        rs = mStats.getLogs(start, end);
      else
      if (task.equals("Alarms"))
        rs = mStats.getAlarms(start, end, rbSummary.isSelected());
      else
        rs = mStats.getTasks(ckSuccess.isSelected(), ckError.isSelected(), ckAborted.isSelected(), task, start, end, rbSummary.isSelected());
      mModel.setData(rs);
    }
    catch (Exception ex)
    {
      mModel.clear();
      GUITools.showMessageBox(this, "Exception", ex.toString());
    }

    txtRows.setText(mModel.getRowCount() + " rows");
  }
  
  /**
   * Releases whatever mStats holds. The panel does not call this itself, so its owner must call it
   * when finished.
   */
  public void dispose()
  {
    if (mStats != null)
      mStats.dispose();
  }
  
  /**
   * The panel is built on the Swing event thread, using a local Derby network URL unless
   * command-line arguments supply a list of URLs in its place.
   */
  public static void main(String []argv)
  {
    EventQueue.invokeLater(new Runnable() {
        public void run()
        {
          StatsFrame dlg = new StatsFrame();
          dlg.setVisible(true);
          String []urls = {"jdbc:derby://localhost:1527/ctrldb"}; 
          
          if (argv.length>0)
            urls = argv;
          dlg.initialize(urls);
        }
      });    
  }
  

  private JButton btQuery;
  private ButtonGroup buttonGroup1;
  private JComboBox cbTaskName;
  private JComboBox cbURLs;
  private JCheckBox ckAborted;
  private JCheckBox ckError;
  private JCheckBox ckSuccess;
  private JDateChooser dcEnd;
  private JDateChooser dcStart;
  private JLabel jLabel1;
  private JLabel jLabel2;
  private JLabel jLabel3;
  private JLabel jLabel4;
  private JPanel jPanel1;
  private JScrollPane jScrollPane1;
  private JTable mTable;
  private JPanel pnURLs;
  private JRadioButton rbDetailed;
  private JRadioButton rbSummary;
  private JLabel txtRows;

  /**
   * Window holding one panel, whose initialize overloads forward to the panel.
   */
  public static class StatsFrame extends JFrame
  {
    public StatsFrame()
    {
      setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
      setTitle("Task Statistics");

      GroupLayout layout = new GroupLayout(getContentPane());
      getContentPane().setLayout(layout);
      layout.setHorizontalGroup(
              layout.createParallelGroup(GroupLayout.Alignment.LEADING)
              .addComponent(mControllerStatsPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));
      layout.setVerticalGroup(
              layout.createParallelGroup(GroupLayout.Alignment.LEADING)
              .addComponent(mControllerStatsPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));

      pack();
    }

    /**
     * Field initializers run before the constructor body, so the panel already exists when the
     * constructor adds it to the layout.
     */
    private ControllerStatsPanel mControllerStatsPanel = new ControllerStatsPanel();

    public void initialize(String[] urls)
    {
      mControllerStatsPanel.initialize(urls);
    }
    public void initialize(String url)
    {
      initialize(new String[]{url});
    }
    public void initialize(Connection connection)
    {
      mControllerStatsPanel.initialize(connection);
    }
  }  
}
