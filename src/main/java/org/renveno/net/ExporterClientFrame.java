/*
 * A Swing window that connects to an exporter server through an ExporterClient, lists the server's
 * methods and properties in two read-only tables, and lets the user execute a method or read,
 * write or poll a property. initialize builds fresh table models, connects, fills the tables from
 * the signature strings and selects the first rows. updateControlState then enables each button
 * from the selected rows. Results, exceptions and, when Display Events is checked, server events
 * all reach the output list through append. Polling uses a daemon Timer whose task checks the
 * selection on the event loop and reads the property on the timer thread.
 */
package org.renveno.net;

import java.awt.Dimension;
import java.lang.reflect.Array;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;

import javax.swing.DefaultListModel;
import javax.swing.JPanel;
import javax.swing.table.DefaultTableModel;

import org.renveno.MessageManager;
import org.renveno.data.DataTools;
import org.renveno.data.Logger;
import org.renveno.gui.GUITools;
import org.renveno.reflection.Exposer;
import org.renveno.reflection.ReflectionTools;
import org.renveno.task.Invoker;

public class ExporterClientFrame extends javax.swing.JFrame
{
    /**
     * Created by the first initialize and reused after that, so a later refresh, which passes
     * null, -1 and null, calls connect again on the client built with the first address.
     */
    ExporterClient ec = null;
    /**
     * Signature strings from the last listing; together with properties, their lengths decide
     * which tables and panels are shown.
     */
    String[] methods;
    String[] properties;
    /**
     * Passed to the client on each initialize; stays OFF unless setLogLevel runs before it.
     */
    Level level = Level.OFF;
    
    public ExporterClientFrame()
    {
        initComponents();
    }
    
    public void setLogLevel(Level level)
    {
        this.level = level;
    }
        
    private void initialize(String url)
    {
        initialize(SocketTools.getDNS(url),
                   SocketTools.getPort(url),
                   SocketTools.getTransportProtocol(url));
    }

    /**
     * The null host, -1 port and null protocol are only used when no client exists yet, since an
     * existing ec is kept.
     */
    private void refresh()
    {
        initialize(null, -1, null);
    }

    /**
     * Non-null only while polling; each start replaces it with a new timer.
     */
    Timer mPollingTimer = null;
    /**
     * Used as both the first delay and the repeat period, so 1000 gives one read per second,
     * starting one second after the toggle.
     */
    int mPollingTimerInterval = 1000;
    private javax.swing.JButton btRefresh;
    private javax.swing.JButton btWrite;
    private javax.swing.JButton btExecute;
    private javax.swing.JButton btRead;
    private javax.swing.JToggleButton btPoll;
    private javax.swing.JList lstOutput;
    private javax.swing.JPanel pnHeader;
    private javax.swing.JPanel pnExecute;
    private javax.swing.JPanel pnProperties;
    private javax.swing.JScrollPane spMethods;
    private javax.swing.JScrollPane spOutput;
    private javax.swing.JScrollPane spProperties;
    private javax.swing.JTable tbMethods;
    private javax.swing.JTable tbProperties;
    private javax.swing.JTextField txtMethodPars;
    private javax.swing.JLabel txtName;
    private javax.swing.JTextField txtPropertyWrite;
    private javax.swing.JPanel pnOptions;
    private javax.swing.JCheckBox ckEvents;
    private javax.swing.JCheckBox ckTimestamps;
    
    public void setPollingTimerInterval(int interval_ms)
    {
        mPollingTimerInterval = interval_ms;
    }
    
    public void startPollingTimer()
    {
        // Cancelling any earlier timer first keeps at most one timer alive, so repeated starts do
        // not stack reads.
        stopPollingTimer();
        // A zero or negative interval leaves polling off.
        if (mPollingTimerInterval > 0)
        {
            // A daemon timer thread does not keep the JVM running after the window is gone.
            mPollingTimer  = new Timer(true);
            mPollingTimer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    onPollingTimer();
                }
            }, (long)mPollingTimerInterval, (long)(mPollingTimerInterval));
        }
    }

    /**
     * With no timer running this only clears the field and prints nothing.
     */
    public void stopPollingTimer()
    {
        if (mPollingTimer != null)
        {
            append("Stopped polling");
            mPollingTimer.cancel();
        }
        mPollingTimer = null;
    }
    
    /**
     * Runs on the event loop for both the first connect and each refresh, replacing both table
     * models and the output model before talking to the server.
     */
    private void initialize(String dns, int port, TransportProtocol protocol)
    {
        // Cells are never editable, so the tables only display data and selection alone drives the
        // buttons.
        DefaultTableModel methods_table_model = new DefaultTableModel()
        {
            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex)
            {
                return false;
            }
        };
        
        DefaultTableModel properties_table_model = new DefaultTableModel()
        {
            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex)
            {
                return false;
            }
        };
        
        methods_table_model.setColumnIdentifiers(new String[]{"Method", "Type", "Parameters"});
        properties_table_model.setColumnIdentifiers(new String[]{"Property", "Type", "Access"});
        
        tbMethods.setModel(methods_table_model);
        tbProperties.setModel(properties_table_model);
        // A new list model discards all earlier output on each initialize.
        lstOutput.setModel(new DefaultListModel<String>());
        methods_table_model.setRowCount(0);
        properties_table_model.setRowCount(0);
        // Called before connecting, with no rows selected, so a failed connect leaves every action
        // button disabled and only the exception text in the output list.
        updateControlState();

        try
        {
            if (ec == null)
            {
                // The anonymous subclass forwards each socket event to onEvent.
                ec = new ExporterClient(dns, port, protocol)
                {
                    @Override
                    public void onSocketEvent(final Event event)
                    {
                        onEvent(event);
                    }
                };
            }
            ec.setLogLevel(level);
            // Shown before connect so the address is visible even if connecting throws.
            this.txtName.setText(ec.getServerURL());
            ec.connect();

            String server = ec.getServerObjectName();
            methods = ec.getMethodList();
            properties = ec.getPropertyList();

            // A table is hidden only when it is empty and the other one is not; with both empty,
            // both stay visible. Example: 3 methods and 0 properties hide the properties table and
            // the Write/Poll/Read panel.
            spProperties.setVisible(properties.length > 0 || methods.length == 0);
            pnProperties.setVisible(spProperties.isVisible());
            spMethods.setVisible(methods.length > 0 || properties.length == 0);
            pnExecute.setVisible(spMethods.isVisible());
            txtName.setText(server + " " + ec.getServerURL());

            for (String method : methods)
            {
                // DataTools turns the parameter type names into one string, and the array
                // separator's first character becomes a comma, because getCurrentMethodPars splits
                // this column on commas to count parameters.
                String paramter_list = (String) DataTools.convertClass(ReflectionTools.getMethodParTypeNames(method), String.class);
                paramter_list = paramter_list.trim().replace(MessageManager.getArraySeparator().charAt(0), ',');
                methods_table_model.addRow(new String[]{ReflectionTools.getMethodName(method),
                            ReflectionTools.getMethodReturnTypeName(method),
                            paramter_list});
            }

            for (String property : properties)
            {
                properties_table_model.addRow(new String[]{ReflectionTools.getPropertyName(property),
                            ReflectionTools.getPropertyTypeName(property),
                            ReflectionTools.getPropertyAccessType(property).toString()});
            }

            // Selecting the first rows gives the following updateControlState a current method and
            // property to enable buttons for.
            if (tbMethods.getRowCount() > 0){
                tbMethods.setRowSelectionInterval(0, 0);
            }
            
            if (tbProperties.getRowCount() > 0){
                tbProperties.setRowSelectionInterval(0, 0);
            }

            updateControlState();
        }
        catch (Exception ex)
        {
            append(ex);
        }
    }
    
    /**
     * Execute needs any selected method, and the parameter field needs one with at least one
     * parameter. Read and Poll need a selected property that is not WRITE_ONLY; Write and its
     * field need one that is not READ_ONLY. Poll is also untoggled and the timer stopped, so every
     * click or key release in a table ends polling.
     */
    private void updateControlState()
    {
        Exposer.AccessType at = getCurrentPropertyAccessType();
        String[] pars = getCurrentMethodPars();
        btExecute.setEnabled(pars != null);
        btRead.setEnabled(at != null && at != Exposer.AccessType.WRITE_ONLY);
        btWrite.setEnabled(at != null && at != Exposer.AccessType.READ_ONLY);
        btPoll.setSelected(false);
        stopPollingTimer();
        btPoll.setEnabled(at != null && at != Exposer.AccessType.WRITE_ONLY);
        txtMethodPars.setEnabled(pars != null && pars.length > 0);
        txtPropertyWrite.setEnabled(btWrite.isEnabled());
    }
        
    /**
     * Counts real Java arrays and strings containing the message array separator, the same two
     * cases _append prints as indexed lines; null is not an array.
     */
    private boolean isArray(Object obj)
    {
        if (obj == null)
        {
            return false;
        }
        if (obj.getClass().isArray())
        {
            return true;
        }
        else if (obj instanceof String && ((String)obj).contains(MessageManager.getArraySeparator()))
        {
            return true;
        }
        return false;
    }

    /**
     * An array gets a header line followed by one indexed line per element; any other value shares
     * the Return line.
     */
    private void appendReturn(Object obj)
    {
        if (isArray(obj))
        {
            append(getTimeStr() + "Return: ");
            append(obj);
        }
        else
        {
            append(getTimeStr() + "Return: " + obj);
        }
    }

    /**
     * Called from the event loop, from the polling timer thread and from the client's event
     * callback. The list update is handed to Invoker in its sync_if_event_loop mode.
     */
    private void append(final Object obj)
    {
        Invoker.Invoke(new Runnable()
        {
            @Override
            public void run()
            {
                _append(obj);
            }

        }, Invoker.Mode.sync_if_event_loop);
    }

    /**
     * Null is dropped. A string holding the array separator is trimmed and split on it, as
     * String.split reads the separator as a regular expression. Each array element is sent back
     * through append as "[i] value", so a String[]{"x","y"} prints "[0] x" and "[1] y". Any other
     * value becomes one message.
     */
    private synchronized void _append(Object obj)
    {
        if (obj == null)
        {
            return;
        }
        if (obj instanceof String)
        {
            String str = (String) obj;
            if (str.contains(MessageManager.getArraySeparator()))
            {
                obj = str.trim().split(MessageManager.getArraySeparator());
            }
        }
        if (obj.getClass().isArray())
        {
            for (int i = 0; i < Array.getLength(obj); i++)
            {
                append("[" + i + "] " + String.valueOf(Array.get(obj, i)));
            }
        }
        else
        {
            String msg;
            if (obj instanceof Exception)
            {
                msg = "Exception: " + Logger.getExceptionDesc((Exception)obj);
            }
            else if (obj instanceof String)
            {
                msg = (String) obj;
            }
            else
            {
                msg = DataTools.toString(obj);
            }

            // Splitting on newlines gives each line its own row. The " \n" that starts command
            // headers therefore adds a blank-looking spacer row first.
            String[] tokens = msg.split("\n");
            for (String token : tokens)
            {
                ((DefaultListModel<String>) lstOutput.getModel()).addElement(token);
            }
            GUITools.scrollListToLast(lstOutput);
        }
     }

    /**
     * Every event is printed to standard output; only with Display Events checked is it also
     * added, indented, to the output list.
     */
    public void onEvent(Event event)
    {
        System.out.println(event.toString());
        if (ckEvents.isSelected())
        {
            append("                " + getTimeStr() + " Received Event: " + event.getName() + " = " + String.valueOf(event.getValue()));
        }
    }

    private void btRefreshActionPerformed(java.awt.event.ActionEvent evt)
    {
        try
        {
            refresh();
        }
        catch (Exception ex)
        {
            append(ex);
        }
    }
    
    private String getCurrentPropertyName()
    {
        if (tbProperties.getSelectedRow() < 0)
        {
            return null;
        }
        // The view row is mapped to the model row because the auto-created row sorter can reorder
        // rows; column 0 holds the name. The same pattern is used by every getter below.
        int index = tbProperties.convertRowIndexToModel(tbProperties.getSelectedRow());
        String property = (String) tbProperties.getModel().getValueAt(index, 0);
        return property;
    }
    
    private String getCurrentPropertyType()
    {
        if (tbProperties.getSelectedRow() < 0)
        {
            return null;
        }
        int index = tbProperties.convertRowIndexToModel(tbProperties.getSelectedRow());
        String property = (String) tbProperties.getModel().getValueAt(index, 1);
        return property;
    }

    /**
     * Column 2 is parsed back into the enum. A value that is not a constant name, or no selected
     * row, gives null, and null disables Read, Write and Poll.
     */
    private Exposer.AccessType getCurrentPropertyAccessType()
    {
        if (tbProperties.getSelectedRow() < 0)
        {
            return null;
        }
        int index = tbProperties.convertRowIndexToModel(tbProperties.getSelectedRow());
        String property = (String) tbProperties.getModel().getValueAt(index, 2);
        try
        {
            return Exposer.AccessType.valueOf(property);
        }
        catch (Exception ex)
        {
            return null;
        }
    }
    
    private String getCurrentMethodName()
    {
        if (tbMethods.getSelectedRow() < 0)
        {
            return null;
        }
        int index = tbMethods.convertRowIndexToModel(tbMethods.getSelectedRow());
        String method = (String) tbMethods.getModel().getValueAt(index, 0);
        return method;
    }
    
    private String getCurrentMethodType()
    {
        if (tbMethods.getSelectedRow() < 0)
        {
            return null;
        }
        int index = tbMethods.convertRowIndexToModel(tbMethods.getSelectedRow());
        String method = (String) tbMethods.getModel().getValueAt(index, 1);
        return method;
    }

    /**
     * Returns null with no selection, an empty array when the parameter column is blank, and
     * otherwise the comma-separated type names. Example: "int,String" gives two entries. Execute
     * is enabled by non-null and the parameter field by a non-zero length.
     */
    private String[] getCurrentMethodPars()
    {
        if (tbMethods.getSelectedRow() < 0)
        {
            return null;
        }
        int index = tbMethods.convertRowIndexToModel(tbMethods.getSelectedRow());
        String signature = ((String) tbMethods.getModel().getValueAt(index, 2)).trim();
        if (signature.length() == 0)
        {
            return new String[0];
        }
        return signature.split(",");
    }

    private void btExecuteActionPerformed(java.awt.event.ActionEvent evt)
    {
        try
        {
            // Each explicit action untoggles Poll and stops the timer before running.
            btPoll.setSelected(false);
            stopPollingTimer();
            String method = getCurrentMethodName();
            String[] cur_method_pars = getCurrentMethodPars();
            if (method == null || cur_method_pars == null)
            {
                return;
            }

            String pars_str = txtMethodPars.getText().trim();
            // Typed text is ignored for a method with no parameters.
            if (cur_method_pars.length == 0)
            {
                pars_str = "";
            }

            // Only commas separate values, with no further parsing. "1, 2" sends "1" and " 2", and
            // empty text sends one empty string, since splitting "" yields a one-element array.
            String[] pars = pars_str.split(",");
            String msg = " \n" + getTimeStr() + "Execute: " + method;
            if (pars_str.length() > 0)
            {
                msg += " pars=" + pars_str;
            }
            append(msg);
            // The call runs on the event loop thread that handled the click, and its result goes
            // through appendReturn.
            Object ret = ec.execute(method, pars);
            appendReturn(ret);
        }
        catch (Exception ex)
        {
            append(ex);
        }
    }                                          
    private void btReadActionPerformed(java.awt.event.ActionEvent evt)
    {
        try
        {
            btPoll.setSelected(false);
            stopPollingTimer();
            String property = getCurrentPropertyName();
            if (property == null)
            {
                return;
            }

            append(" \n" + getTimeStr() + "Read: " + property);
            Object ret = ec.readProperty(property);
            appendReturn(ret);
        }
        catch (Exception ex)
        {
            append(ex);
        }
    }                                          

    /**
     * Toggling on does one read at once and then starts the timer for the following reads;
     * toggling off stops the timer. With no property selected the button stays toggled but nothing
     * is read or started.
     */
    private void btPollActionPerformed(java.awt.event.ActionEvent evt)
    {
        try
        {
            if (btPoll.isSelected())
            {            
                String property = getCurrentPropertyName();
                if (property == null)
                {
                    return;
                }
                append(" \n" + getTimeStr() + "Poll: " + property);
                Object ret = ec.readProperty(property);
                appendReturn(ret);
                startPollingTimer();            
            }
            else
            {
                stopPollingTimer();
            }
        }
        catch (Exception ex)
        {
            append(ex);
        }
    }                                          

    private void brWriteActionPerformed(java.awt.event.ActionEvent evt)
    {
        try
        {
            btPoll.setSelected(false);
            stopPollingTimer();
            String property = getCurrentPropertyName();
            if (property == null)
            {
                return;
            }
            // The text field's contents are sent unchanged as the value. After the Write line,
            // nothing more is printed unless an exception occurs.
            Object value_str = txtPropertyWrite.getText();
            append(" \n" + getTimeStr() + "Write: " + property + " value=" + value_str);
            ec.writeProperty(property, value_str);
        }
        catch (Exception ex)
        {
            append(ex);
        }
    }
    
    /**
     * Runs on the timer thread. The read happens here, off the event loop, while the Swing state
     * checks and the display run on the event loop.
     */
    private void onPollingTimer()
    {
        try
        {
            // A one-element array carries the name out of the event-loop runnable, because an
            // anonymous class can only capture final locals.
            final String[] property = new String[1];
            // invokeAndWait holds the timer thread until the check has run, so property[0] is
            // settled before the test below.
            javax.swing.SwingUtilities.invokeAndWait(new Runnable()
            {
                @Override
                public void run()
                {
                    // If Poll was untoggled since the last tick, property stays null and this tick
                    // reads nothing.
                    if (btPoll.isSelected() == false)
                    {
                        return;
                    }
                    property[0] = getCurrentPropertyName();
                    if (property[0] == null)
                    {
                        // Losing the property selection ends polling from within the event loop.
                        btPoll.setSelected(false);
                        stopPollingTimer();
                    }
                }
            });
            if (property[0] != null)
            {
                final Object ret = ec.readProperty(property[0]);                
                // The result is handed to Invoker in post_event_loop mode for display.
                Invoker.Invoke(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        appendReturn(ret);
                    }
                }, Invoker.Mode.post_event_loop);
            }
        }
        catch (Exception ex)
        {
            append(ex);
        }
    }    
    
    /**
     * Gives a bracketed timestamp with a trailing space when Display Timestamps is checked,
     * otherwise an empty string, so callers can always prefix it.
     */
    private String getTimeStr()
    {
        if (ckTimestamps.isSelected())
        {
            return "[" + DataTools.getCurTimeStr(MessageManager.getTimeWithMilissecondsFormat()) + "] ";
        }
        return "";
    }

    /**
     * Stacks, top to bottom: the header with name label and Refresh, the methods table, the
     * parameter field with Execute, the properties table, the value field with Write, Poll and
     * Read, the output list, and the option checkboxes.
     */
    private void initComponents() {
        this.pnHeader = new javax.swing.JPanel();
        this.txtName = new javax.swing.JLabel();
        this.btRefresh = new javax.swing.JButton();
        this.spMethods = new javax.swing.JScrollPane();
        this.tbMethods = new javax.swing.JTable();
        this.pnExecute = new javax.swing.JPanel();
        this.txtMethodPars = new javax.swing.JTextField();
        this.btExecute = new javax.swing.JButton();
        this.spProperties = new javax.swing.JScrollPane();
        this.tbProperties = new javax.swing.JTable();
        this.pnProperties = new javax.swing.JPanel();
        this.txtPropertyWrite = new javax.swing.JTextField();
        this.pnOptions = new javax.swing.JPanel();
        this.ckEvents = new javax.swing.JCheckBox();
        this.ckTimestamps = new javax.swing.JCheckBox();
        this.btWrite = new javax.swing.JButton();
        this.btRead = new javax.swing.JButton();
        this.btPoll = new javax.swing.JToggleButton();
        this.spOutput = new javax.swing.JScrollPane();
        this.lstOutput = new javax.swing.JList<String>();
        
        // Sorting by column is what makes the getters convert view rows to model rows.
        this.tbMethods.setAutoCreateRowSorter(true);
        this.tbProperties.setAutoCreateRowSorter(true);

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        getContentPane().setLayout(new javax.swing.BoxLayout(getContentPane(), javax.swing.BoxLayout.Y_AXIS));

        txtName.setText("Client");
        txtName.setAlignmentX(0.0F);
        pnHeader.setLayout(new javax.swing.BoxLayout(pnHeader, javax.swing.BoxLayout.LINE_AXIS));
        pnHeader.add(txtName);
        
        btRefresh.setText("Refresh");
        btRefresh.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btRefreshActionPerformed(evt);
            }
        });
        pnHeader.add(javax.swing.Box.createHorizontalGlue());
        pnHeader.add(btRefresh);
        getContentPane().add(pnHeader);
        
        // Clicks and key releases in either table re-run updateControlState, which also ends
        // polling.
        tbMethods.addMouseListener(new java.awt.event.MouseAdapter()
        {
            public void mouseClicked(java.awt.event.MouseEvent e)
            {
                updateControlState();
            }
        });
        tbMethods.addKeyListener(new java.awt.event.KeyAdapter()
        {
            public void keyReleased(java.awt.event.KeyEvent e)
            {
                updateControlState();
            }
        });
        tbMethods.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        spMethods.setViewportView(tbMethods);
        getContentPane().add(spMethods);

        pnExecute.setLayout(new javax.swing.BoxLayout(pnExecute, javax.swing.BoxLayout.LINE_AXIS));
        pnExecute.add(txtMethodPars);
        
        btExecute.setText("Execute");
        btExecute.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btExecuteActionPerformed(evt);
            }
        });
        pnExecute.add(btExecute);
        getContentPane().add(pnExecute);

        tbProperties.addMouseListener(new java.awt.event.MouseAdapter()
        {
            public void mouseClicked(java.awt.event.MouseEvent e)
            {
                updateControlState();
            }
        });
        tbProperties.addKeyListener(new java.awt.event.KeyAdapter()
        {
            public void keyReleased(java.awt.event.KeyEvent e)
            {
                updateControlState();
            }
        });
        tbProperties.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        spProperties.setViewportView(tbProperties);
        getContentPane().add(spProperties);

        pnProperties.setLayout(new javax.swing.BoxLayout(pnProperties, javax.swing.BoxLayout.LINE_AXIS));
        pnProperties.add(txtPropertyWrite);
        
        btWrite.setText("Write");
        btWrite.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                brWriteActionPerformed(evt);
            }
        });
        pnProperties.add(btWrite);
        btPoll.setText("Poll");
        btPoll.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btPollActionPerformed(evt);
            }
        });
        pnProperties.add(btPoll);
        
        btRead.setText("Read");
        btRead.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btReadActionPerformed(evt);
            }
        });
        pnProperties.add(btRead);
        getContentPane().add(pnProperties);
        
        ckEvents.setText("Display Events");
        ckTimestamps.setText("Display Timestamps");
        pnOptions.setLayout(new javax.swing.BoxLayout(pnOptions, javax.swing.BoxLayout.LINE_AXIS));
        pnOptions.add(ckEvents);
        pnOptions.add(ckTimestamps);
        pnOptions.add(new JPanel());
        spOutput.setViewportView(lstOutput);
        getContentPane().add(spOutput);
        getContentPane().add(pnOptions);
        
        setTitle("Exporter Client");
        spMethods.setMinimumSize(new Dimension(50, 25));
        spProperties.setMinimumSize(new Dimension(50, 25));
        // The output area starts with the same preferred size as the methods table.
        spOutput.setPreferredSize(spMethods.getPreferredSize());
        pack();
    }
    
    public static void main(String[] args)
    {

         try
         {
             if (args.length == 0)
             {
                 args = new String[]{"tcp://localhost:9001"};
             }

            final String url = args[0];
            final Level level = Level.OFF;

            if (!DataTools.contains(args, "javalf"))
            {
                GUITools.setSystemLookAndFeel(true);
            }

            java.awt.EventQueue.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    ExporterClientFrame ecf = new ExporterClientFrame();
                    ecf.setSize(400, 500);
                    ecf.setVisible(true);
                    ecf.setLogLevel(level);                    
                    ecf.initialize(url);
                }
            });
        }
        catch (Exception ex)
        {
            System.err.println(ex);
        }
    }

}
