/*
 * Shows a live, read-mostly view of every sequencer, interlock, PID controller and device in a
 * Swing tree, and lets the user act on them through popup menus and double-clicks. A one-second
 * Swing timer calls update, which rebuilds the whole tree as nested Object arrays through getData
 * and hands them to GUITools.updateTree. In each array the first element is the node label and the
 * rest are leaf strings or child arrays. A right-click stores the name of the clicked item in one
 * selection field, and actionPerformed reads that field, performs the command and then clears all
 * the fields. A double-click either navigates to a device node or, with expert access, runs an
 * exposed method or property through an Exposer. Method and server listings are cached per object
 * in htMethodData, so they are computed only the first time an object is shown.
 */
package org.renveno.ctrl;

import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.Timer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.renveno.BaseException;
import org.renveno.MessageManager;
import org.renveno.data.DataTools;
import org.renveno.data.IOTools;
import org.renveno.data.Loggable;
import org.renveno.data.Logger;
import org.renveno.gui.GUITools;
import org.renveno.gui.frmEdit;
import org.renveno.gui.frmTable;
import org.renveno.net.Exportable;
import org.renveno.net.Exporter;
import org.renveno.protocol.Server;
import org.renveno.protocol.ServerManager;
import org.renveno.reflection.Exposer;
import org.renveno.reflection.ReflectionTools;

/** Inspector for devices, sequencers and variables.
 */
public class Inspector extends JPanel implements ActionListener, GUITools.TreeMouseListener {
	
	/**
	 * Created and started in the constructor with a 1000 ms period. The close handler in
	 * getInspectorDialog stops it, and its activation handler restarts it.
	 */
	Timer mUpdateTimer;
	
	// Controller
	JPopupMenu mPopupMenuController = new JPopupMenu();
	/**
	 * Each item's text is also its action command, so these labels must match the strings that
	 * actionPerformed compares, ignoring case.
	 */
	JMenuItem mnuViewControllerConfig = new JMenuItem("View Configuration File");
	JMenuItem mnuViewControllerPrefs = new JMenuItem("View Preferences File");
	JMenuItem mnuViewControllerLog = new JMenuItem("View Log File");
	JMenuItem mnuViewTaskStatistics = new JMenuItem("View Task Statistics");
	
	// Generic Device
	JPopupMenu mPopupMenuDevice = new JPopupMenu();
	/**
	 * actionPerformed matches these labels for the selected device; a command that matches none of
	 * them is treated as a method signature and passed to execMethod.
	 */
	JMenuItem mnuUpdate = new JMenuItem("Update");
	JMenuItem mnuPing = new JMenuItem("Ping");
	JMenuItem mnuBusy = new JMenuItem("Check Busy");
	JMenuItem mnuResetVars = new JMenuItem("Reset Cached Variables");
	JMenuItem mnuAutoUpdate = new JMenuItem("Set Auto Update");
	JMenuItem mnuConfigDlg = new JMenuItem("Configuration Dialog");
	JMenuItem mnuViewConfig = new JMenuItem("View Configuration File");
	JMenuItem mnuViewHistoryChart = new JMenuItem("History Chart");
	
	// Interlock
	JPopupMenu mPopupMenuInterlock = new JPopupMenu();
	/**
	 * onMenuPopup sets the selected and enabled state of these items from the interlock's current
	 * state and the expert access flag before each display.
	 */
	JRadioButtonMenuItem mnuInterlockEnable = new JRadioButtonMenuItem("Enable");
	JRadioButtonMenuItem mnuInterlockDisable = new JRadioButtonMenuItem("Disable");
	JMenuItem mnuInterlockSafeClear = new JMenuItem("Safe Clear");
	
	// PID controller
	JPopupMenu mPopupMenuPID = new JPopupMenu();
	/**
	 * mPopupMenuPIDPars is filled in the constructor with one item per tunable parameter; those
	 * items are not kept in fields and are identified only by their label text.
	 */
	JMenuItem mnuPIDView = new JMenuItem("Chart");
	JMenuItem mnuPIDSetpoint = new JMenuItem("Setpoint");
	JRadioButtonMenuItem mnuPIDStart = new JRadioButtonMenuItem("Start");
	JRadioButtonMenuItem mnuPIDStop = new JRadioButtonMenuItem("Stop");
	JMenu mPopupMenuPIDPars = new JMenu("Set Parameter");
	
	/**
	 * Tree paths are recognized by comparing node labels at fixed positions against these strings,
	 * so renaming a constant changes which clicks onMenuPopup and onDoubleClick react to.
	 */
	private static final String DEVICES_ROOT_NAME = "Devices";
	private static final String COMPOSITE_DEVICES_NODE_NAME = "Composite";
	private static final String MOTOR_DEVICES_NODE_NAME = "Motor";
	private static final String IO_DEVICES_NODE_NAME = "IO";
	private static final String SERIAL_DEVICES_NODE_NAME = "Serial";
	private static final String CONTROLED_VARIABLE_DEVICES_NODE_NAME = "Controlled variables";
	private static final String MISC_DEVICES_NODE_NAME = "Miscellaneous";
	private static final String SEQUENCERS_ROOT_NAME = "Sequencers";
	private static final String SEQUENCERS_DEVICES_NODE_NAME = "Devices";
	private static final String METHODS_NODE_NAME = "Methods";
	private static final String ATTRIBUTES_NODE_NAME = "Attributes";
	private static final String PROPERTIES_NODE_NAME = "Properties";
	private static final String CHILDREN_NODE_NAME = "Children";
	private static final String COMPONENTS_NODE_NAME = "Components";
	private static final String PARENT_NODE_NAME = "Parent";
    private static final String DS_NODE_NAME = "Server";
	private static final String INTERLOCK_ROOT_NAME = "Interlocks";
	private static final String PID_ROOT_NAME = "PID controllers"; 
	/**
	 * This order matches the order in which getDeviceData adds category nodes, and it is the order
	 * in which navigateToDevice and isDeviceExpanded search the categories.
	 */
	private static final String[] DEVICE_CATEGORIES_NODE_NAMES = {
		COMPOSITE_DEVICES_NODE_NAME, MOTOR_DEVICES_NODE_NAME,
		IO_DEVICES_NODE_NAME, SERIAL_DEVICES_NODE_NAME,
		CONTROLED_VARIABLE_DEVICES_NODE_NAME, MISC_DEVICES_NODE_NAME };
	
	/**
	 * Gates method and property execution on double-click and the enabling of interlock and PID
	 * actions; it is false until setExpertAccess is called.
	 */
	private boolean mExpertAccess = false;
	
	/**
	 * Because this is true, a device node sits at depth four (root, Devices, category, device),
	 * and every path-length test below uses the larger of its two values.
	 */
	private static final boolean mCategorizedDevices = true;
	
	/** Creates new Inspector */
	public Inspector() {
		// Must run first because it creates tree, which the following lines configure.
		initComponents();
		// Swing timer: the periodic update runs in the Event Dispatch Thread
		mUpdateTimer = new javax.swing.Timer(1000, new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				// Skips the rebuild while the panel is not on screen; the timer keeps firing and
				// resumes refreshing as soon as the panel is shown.
				if(isShowing())
					update();
			}
		});
		mUpdateTimer.start();
		tree.setShowsRootHandles(true);
		tree.setEditable(false);
		tree.setLargeModel(true);
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.putClientProperty("JTree.lineStyle", "Angled");
		// Routes right-clicks to onMenuPopup and double-clicks to onDoubleClick, each with the
		// clicked row and path.
		GUITools.setTreeMouseListener(tree, this);
		// Device popup menu
		mPopupMenuDevice.add(mnuUpdate);
		mPopupMenuDevice.add(mnuPing);
		mPopupMenuDevice.add(mnuBusy);
		mPopupMenuDevice.add(mnuResetVars);
		mPopupMenuDevice.add(mnuAutoUpdate);
		mPopupMenuDevice.add(mnuViewHistoryChart);
		mPopupMenuDevice.addSeparator();
		mPopupMenuDevice.add(mnuConfigDlg);
		mPopupMenuDevice.add(mnuViewConfig);
		mPopupMenuDevice.setLightWeightPopupEnabled(false);
		// Controller popup menu
		mPopupMenuController.add(mnuViewControllerConfig);
		mPopupMenuController.add(mnuViewControllerPrefs);
		mPopupMenuController.add(mnuViewControllerLog);
		mPopupMenuController.add(mnuViewTaskStatistics);
		// Initialize handlers
		mnuUpdate.addActionListener(this);
		mnuPing.addActionListener(this);
		mnuBusy.addActionListener(this);
		mnuResetVars.addActionListener(this);
		mnuAutoUpdate.addActionListener(this);
		mnuViewHistoryChart.addActionListener(this);
		mnuViewConfig.addActionListener(this);
		mnuConfigDlg.addActionListener(this);
		mnuViewControllerConfig.addActionListener(this);
		mnuViewControllerPrefs.addActionListener(this);
		mnuViewControllerLog.addActionListener(this);
		mnuViewTaskStatistics.addActionListener(this);
		mPopupMenuController.setLightWeightPopupEnabled(false);
		// PID parameters
		String[] pars = new String[] { "Sampling Time", "Kp", "Ki", "Kd", "Min Output", "Max Output" };
		for(String par : pars) {
			JMenuItem par_menu = new JMenuItem(par);
			par_menu.addActionListener(this);
			mPopupMenuPIDPars.add(par_menu);
		}
		// PID popup menu
		mPopupMenuPID.add(mnuPIDView);
		mPopupMenuPID.add(mnuPIDSetpoint);
		mPopupMenuPID.add(mPopupMenuPIDPars);
		mPopupMenuPID.addSeparator();
		mPopupMenuPID.add(mnuPIDStart);
		mPopupMenuPID.add(mnuPIDStop);
		mnuPIDView.addActionListener(this);
		mnuPIDStart.addActionListener(this);
		mnuPIDStop.addActionListener(this);
		mnuPIDSetpoint.addActionListener(this);
		mPopupMenuPID.setLightWeightPopupEnabled(false);
		// Interlock popup menu
		mPopupMenuInterlock.add(mnuInterlockEnable);
		mPopupMenuInterlock.add(mnuInterlockDisable);
		mPopupMenuInterlock.addSeparator();
		mPopupMenuInterlock.add(mnuInterlockSafeClear);
		// Initialize handlers
		mnuInterlockEnable.addActionListener(this);
		mnuInterlockDisable.addActionListener(this);
		mnuInterlockSafeClear.addActionListener(this);
		// Update tree
		update();
		
	}
	
	/** Get the lists of methods (grouped by class) as a flat array of objects tree structure.
	 * The objects in the array are a String (the category name) followed either by a String representing the 
	 * method signature (a leaf node), or by an array of such elements (a child node). 
	 */
	private Object[] getMethodData(Object obj) {
		// Passes an empty array rather than null, so no superclass chain is computed. The result
		// holds only the Methods label and one group for the object's own class, with every
		// exposed signature except the hidden ones.
		return getMethodData(obj, new Class[0]);
	}
	/**
	 * Keyed by the inspected object (sequencer, device or server) and never cleared here, so each
	 * object's listing is built once and then reused on every refresh. getServerData stores its
	 * server nodes in the same table.
	 */
	Hashtable htMethodData = new Hashtable();
	/**
	 * Signatures removed from every method group built by getMethodData.
	 */
	private static String[] mHiddenMethods = {
		"void main(String[])"
	};
	/**
	 * Builds the Methods node: the label, then one group per retained ancestor class from the top
	 * down, then a group for the object's own class. Each signature is listed only under the
	 * highest class that reports it. Example: if A reports {f}, B extends A reports {f,g} and the
	 * object's class C extends B reports {f,g,h}, the groups are A {f}, B {g}, C {h}.
	 */
	private Object[] getMethodData(Object obj, Class[] base_classes) {
		// A cache hit is returned regardless of the base_classes argument, so the first call for
		// an object fixes its grouping.
		if(htMethodData.containsKey(obj))
			return (Object[])htMethodData.get(obj);
			
		// Get all the classes that this object implements, except the parent class and up.
		if(base_classes == null) {
			ArrayList<Class> list = new ArrayList();
			Class parent = obj.getClass().getSuperclass();
			// Walks up from the direct superclass and stops at Object, Loggable, Exportable or
			// Exporter. Inserting each class at index 0 leaves the list ordered from the topmost
			// kept ancestor down, for example [A, B] for C extends B extends A.
			while(parent != Object.class && parent != Loggable.class && parent != Exportable.class && parent != Exporter.class) {
				list.add(0, parent);
				parent = parent.getSuperclass();
			}
			base_classes = list.toArray(new Class[0]);
		}
		
		// Get all the remote methods for each class
		Exposer exposer = new Exposer();
		String[][] base_methods = new String[base_classes.length][];
		exposer.setInterface(obj);
		// Starts as every signature exposed for the object; the loop below strips out whatever the
		// base classes report.
		String[] specific_methods = DataTools.subtract(exposer.getMethodsSignature(), mHiddenMethods);
		for(int i = 0; i < base_classes.length; i++) {
			// Points the exposer at the same object as seen through base_classes[i], so the
			// following call returns the signatures reported for that class.
			exposer.setInterface(obj, base_classes[i]);
			exposer.getMethodsSignature();
			base_methods[i] = DataTools.subtract(exposer.getMethodsSignature(), mHiddenMethods); 
			// Remove from the specific methods the ones that are implemented in base classes 
			specific_methods = DataTools.subtract(specific_methods, base_methods[i]);
			// Remove from each base methods the ones that are implemented in lower base classes  
			for(int j = 0; j < i; j++)
				base_methods[i] = DataTools.subtract(base_methods[i], base_methods[j]);
		}
		// Build method tree
		Object[] ret = new Object[1 + (1 + base_classes.length)];
		ret[0] = METHODS_NODE_NAME;
		for(int i = 0; i < base_classes.length; i++) {
			ArrayList<Object> list = new ArrayList();
			list.add(base_classes[i].getSimpleName() + " methods");
			for(String method : base_methods[i])
				list.add(method);
			// Each group is a String array whose first element is its label, which makes it a
			// child node for GUITools.updateTree.
			ret[1 + i] = list.toArray(new String[0]);
		}
		ArrayList<Object> list = new ArrayList();
		list.add(obj.getClass().getSimpleName() + " methods");
		for(String method : specific_methods)
			list.add(method);
		ret[ret.length - 1] = list.toArray(new String[0]);

		htMethodData.put(obj, ret);
		
		return ret;		
	}

	/**
	 * Reads the property's current value unless it is write-only. A read-only property is then
	 * shown in a message box; any other property is prompted for a new value, with its current
	 * value included in the prompt. A read or write failure is reported in a message box and ends
	 * the call. Cancelling the prompt changes nothing.
	 */
	private void execProperty(Exposer exposer, String property_signature) {
		String property_name = ReflectionTools.getPropertyName(property_signature);
		Exposer.Property property = exposer.getProperty(property_name);
		Object value = null;
		String message = "";
		// For a write-only property, message stays empty, so the prompt shows only the request for
		// a new value.
		if(property.getAccessType() != Exposer.AccessType.WRITE_ONLY) {
			try {
				value = property.read();
				String value_str = DataTools.convertClass(value, String.class).toString();
				message = property_name + " = " + value_str;
			}
			catch (Exception ex) {
				GUITools.showMessageBox(this, MessageManager.getExceptionStr(), Logger.getExceptionDesc(ex));
				return;
			}
		}
		if(property.getAccessType() == Exposer.AccessType.READ_ONLY) {
			GUITools.showMessageBox(this, "Attribute", message);
		}
		else {
			message += "\nEnter new value:";
			String str = GUITools.showInputBox(this, "Attribute", message);
			if(str == null)
				return;
			try {
				// The user types '|' to mean the array separator. Only the first character of the
				// configured separator is used.
				str = str.replace('|', MessageManager.getArraySeparator().charAt(0));
				property.write(str);
			}
			catch (Exception ex) {
				GUITools.showMessageBox(this, MessageManager.getExceptionStr(), Logger.getExceptionDesc(ex));
				return;
			}
		}
	}
	
	/**
	 * Parses the name and parameter type names out of the signature and returns silently if either
	 * cannot be parsed. The call is made on obj's Exposer, and the result or error is shown in a
	 * message box.
	 */
	private void execMethod(Object obj, String method_signature) {
		String method_name = ReflectionTools.getMethodName(method_signature);
		String[] par_types = ReflectionTools.getMethodParTypeNames(method_signature);
		if(method_name == null || par_types == null)
			return;

		// Get the parameters:
		Object[] pars = new Object[par_types.length];
		if(par_types.length > 0) {
			String str = GUITools.showInputBox(this, "Method call", 
					"Execute method: " + method_signature + " ?" + 
					"\nEnter the parameters:");
			if(str == null)
				return;
			str = str.replace('|',MessageManager.getArraySeparator().charAt(0)); // '|' stands for the array separator
			// Arguments stay as the typed strings. Example: for "void move(double,double)", input
			// "1,2" gives {"1","2"}, input "5" gives {"5"}, and empty input gives no arguments.
			// When the first parameter is a String, empty input is passed as one empty-string
			// argument instead. Any comma always splits the input, so a text argument cannot
			// contain a comma.
			if(str.length() == 0 && !par_types[0].equals(String.class.getSimpleName()))
				pars = new Object[0]; // it's execute with no parameters
			else {
				if(!str.contains(","))
					pars = new Object[] { str }; // it's one parameter
				else
					pars = str.split(",");
			}
		}
		else {
			// Methods without parameters only ask for confirmation; JOptionPane.OK_OPTION and
			// YES_OPTION share the same value, so answering Yes proceeds.
			int res = GUITools.showOptionBox(this, "Method call", 
					"Execute method: " + method_signature + " ?", JOptionPane.YES_NO_OPTION);
			if(res != JOptionPane.OK_OPTION)
				return; // cancel
		}	

		// Get the exposer to execute the method on:
		Exposer exposer;
		// An object that is itself an Exposer is called directly, except a Sequencer, which is
		// wrapped in a new Exposer bound to it just as non-Exposer objects are.
		if((obj instanceof Exposer) && !(obj instanceof Sequencer))
			exposer = (Exposer)obj;
		else {
			exposer = new Exposer();
			exposer.setInterface(obj);
		}
		
		// Execute method:
		try {
			Object ret = exposer.execute(method_name, pars);
			String ret_str = String.valueOf(DataTools.convertClass(ret, String.class));
			GUITools.showMessageBox(this, "Success", "Return value = " + ret_str);
		}
		catch (Exception ex) {
			GUITools.showMessageBox(this, MessageManager.getExceptionStr(), Logger.getExceptionDesc(ex));
		}	
	}
	
	/**
	 * Takes effect the next time a popup is shown or a node is double-clicked; the tree itself is
	 * not rebuilt.
	 */
	public void setExpertAccess(boolean value) {
		mExpertAccess = value;
	}
	
	// Context menu support
	private String mSelectedDevice = null;
	private String mSelectedController = null;
	private String mSelectedInterlock = null;
	private String mSelectedPID = null;
	/**
	 * path[0] is the unnamed root and path[1] names the top-level section. A device sits at depth
	 * 4 under its category; a sequencer, interlock or PID controller sits at depth 3. A
	 * right-click on any other node clears the selection and shows no menu.
	 */
	public void onMenuPopup(MouseEvent e, int tree_row, TreePath tree_path) throws Exception {
		mSelectedDevice = null;
		mSelectedController = null;
		mSelectedInterlock = null;
		mSelectedPID = null;
		Object[] path = tree_path.getPath(); 
		if(path.length == (mCategorizedDevices ? 4 : 3) && path[1].toString().equals(DEVICES_ROOT_NAME)) {
			mSelectedDevice = path[path.length - 1].toString();
			Device dev = Device.getByName(mSelectedDevice);
			// Configuration dialog and file viewing are offered only for devices whose
			// configuration is persisted.
			mnuConfigDlg.setEnabled(dev.isConfigPersisted());
			mnuViewConfig.setEnabled(dev.isConfigPersisted());
			mPopupMenuDevice.show(e.getComponent(), e.getX(), e.getY());
		}
		else if(path.length == 3 && path[1].toString().equals(SEQUENCERS_ROOT_NAME)) {
			mSelectedController = path[path.length - 1].toString();
			Sequencer ctr = Sequencer.getByName(mSelectedController);
			// The controller-only actions in actionPerformed cast the selection to Controller, so
			// disabling them here for plain sequencers keeps those casts from being reached
			// through the menu. Task statistics also need a database connection.
			mnuViewControllerConfig.setEnabled(ctr instanceof Controller && ((Controller)ctr).hasConfigFile());
			mnuViewControllerPrefs.setEnabled(ctr instanceof Controller && ((Controller)ctr).hasPrefsFile());
			mnuViewControllerLog.setEnabled(ctr instanceof Controller);
			mnuViewTaskStatistics.setEnabled(ctr instanceof Controller && ((Controller)ctr).getDbConnection() != null);
			mPopupMenuController.show(e.getComponent(), e.getX(), e.getY());
		}
		else if(path.length == 3 && path[1].toString().equals(INTERLOCK_ROOT_NAME)) {
			mSelectedInterlock = path[path.length - 1].toString();
			Interlock interlock = Interlock.getByName(mSelectedInterlock);
			// The radio items mirror the current state. Only the switch to the other state can be
			// clicked, and only with expert access; Safe Clear additionally requires the interlock
			// to be currently interlocked.
			mnuInterlockEnable.setSelected(interlock.isActive());
			mnuInterlockDisable.setSelected(!interlock.isActive());
			mnuInterlockEnable.setEnabled(!interlock.isActive() && mExpertAccess);
			mnuInterlockDisable.setEnabled(interlock.isActive() && mExpertAccess);
			mnuInterlockSafeClear.setEnabled(interlock.isInterlocked() && mExpertAccess);
			mPopupMenuInterlock.show(e.getComponent(), e.getX(), e.getY());			
		}
		else if(path.length == 3 && path[1].toString().equals(PID_ROOT_NAME)) {
			mSelectedPID = path[path.length - 1].toString();
			PID pid = PID.getByName(mSelectedPID);
			mnuPIDStart.setSelected(pid.isStarted());
			mnuPIDStop.setSelected(!pid.isStarted());
			mnuPIDStart.setEnabled(!pid.isStarted() && mExpertAccess);
			mnuPIDStop.setEnabled(pid.isStarted() && mExpertAccess);
			mPopupMenuPIDPars.setEnabled(mExpertAccess);
			mnuPIDSetpoint.setEnabled(mExpertAccess);
			mPopupMenuPID.show(e.getComponent(), e.getX(), e.getY());			
		}
	}
	
	/**
	 * Tries the device path under each category in turn and stops at the first category whose path
	 * navigation succeeds. No navigation is attempted when categorization is off.
	 */
	private boolean navigateToDevice(String device_name) {
		boolean found = false;
		if(mCategorizedDevices) {
			found = false;
			for(String cat : DEVICE_CATEGORIES_NODE_NAMES) {
				found = GUITools.navigate(tree, new String[] { 
					"", DEVICES_ROOT_NAME, cat, device_name });
				if(found) return true;
			}
		}
		return found;
	}

	/**
	 * Same category search as navigateToDevice, but it only asks whether the device node is
	 * expanded and does not move the selection.
	 */
	private boolean isDeviceExpanded(String device_name) {
		boolean is_expanded = false;
		if(mCategorizedDevices) {
			for(String cat : DEVICE_CATEGORIES_NODE_NAMES) {
				is_expanded = GUITools.isExpanded(tree, new String[] { 
					"", DEVICES_ROOT_NAME, cat, device_name });
				if(is_expanded) return true;
			}
		}
		return is_expanded;		
	}

	/**
	 * Paths recognized here: a device under a sequencer (root, Sequencers, sequencer, Devices,
	 * name = 5); a device named under Properties (7); and, with expert access, method or server
	 * leaves of a sequencer (6) and method leaves of a device (7). The event is consumed only when
	 * a navigation succeeds.
	 */
	public void onDoubleClick(MouseEvent e, int tree_row, TreePath tree_path) throws Exception {
		mSelectedDevice = null;
		Object[] path = tree_path.getPath();
		// Navigate to device if a device node in a sequencer tree is double clicked
		if(path.length == (mCategorizedDevices ? 5 : 4) && path[1].toString().equals(SEQUENCERS_ROOT_NAME) &&
				path[3].toString().equals(SEQUENCERS_DEVICES_NODE_NAME)) {
			if(navigateToDevice(path[path.length - 1].toString()))
				e.consume(); 
		}
		// Navigate to device if a device name in a properties node is double clicked
		else if(path.length == (mCategorizedDevices ? 7 : 6) && path[1].toString().equals(DEVICES_ROOT_NAME) && 
				path[path.length - 3].toString().equals(PROPERTIES_NODE_NAME)) {
			if(path[path.length - 2].toString().equals(CHILDREN_NODE_NAME) || path[path.length - 2].toString().equals(COMPONENTS_NODE_NAME) ||
					path[path.length - 2].toString().equals(PARENT_NODE_NAME)) {
				if(navigateToDevice(path[path.length - 1].toString())) e.consume();
			}
		}
		else if(mExpertAccess) {
			// Call executable method in controller and update tree
			if(path.length == 6 && path[1].toString().equals(SEQUENCERS_ROOT_NAME) && 
					path[3].toString().equals(METHODS_NODE_NAME)) {
				Sequencer ctr = Sequencer.getByName(path[2].toString());
				String signature = path[5].toString();
				execMethod(ctr, signature);
			}
			// Set writable controller's server attributes and execute server's methods
			else if(path.length == 6 && path[1].toString().equals(SEQUENCERS_ROOT_NAME) && 
                    path[3].toString().equals(DS_NODE_NAME)) {
				Sequencer seq = Sequencer.getByName(path[2].toString());
				if(seq instanceof Controller) {
					Controller ctr = (Controller) seq;
					Server ds = ctr.getServer();
					if(ds != null) {
						if(path[4].toString().equals(METHODS_NODE_NAME)) {
							String signature = path[5].toString();
		                    execMethod(ds, signature);							
						}
						else if(path[4].toString().equals(ATTRIBUTES_NODE_NAME)) {
							String signature = path[5].toString();
		                    execProperty(ds, signature);
						}
					}
				}
			}
			// Call executable method in device
			if(path.length == (mCategorizedDevices ? 7 : 6) && path[1].toString().equals(DEVICES_ROOT_NAME) && 
					path[path.length - 3].toString().equals(METHODS_NODE_NAME)) {
				String devname = path[path.length - 4].toString();
				String signature = path[path.length - 1].toString();
				Device dev = Device.getByName(devname);
				execMethod(dev, signature);
			}
		}
	}

	/**
	 * The command is the clicked item's text. Every exception not caught inside a branch is
	 * reported by the outer catch, after which the tree is refreshed and the selection cleared.
	 * The two early returns in the PID branch skip that refresh and reset, leaving the fields to
	 * be cleared by the next onMenuPopup.
	 */
	public void actionPerformed(ActionEvent e) {
		try {
			String cmd = e.getActionCommand();
			if(mSelectedDevice != null) {
				Device dev = Device.getByName(mSelectedDevice);
				if(cmd.equalsIgnoreCase("Update")) {
					try { dev.update(); } catch (Exception ex) {
						GUITools.showMessageBox(this, MessageManager.getExceptionStr(), Logger.getExceptionDesc(ex)); }
				}
				else if(cmd.equalsIgnoreCase("Ping"))  {
					GUITools.showMessageBox(this, "Ping", dev.ping() ? "Success" : "Failure"); 
				}
				else if(cmd.equalsIgnoreCase("Check Busy"))  {
					try {
						GUITools.showMessageBox(this, "Check Busy", 
							"Device is " + (dev.isBusy() ? "Busy" : "Ready"));
					} catch (Exception ex) {
						GUITools.showMessageBox(this, MessageManager.getExceptionStr(), Logger.getExceptionDesc(ex));
					}
				}
				else if(cmd.equalsIgnoreCase("Reset Cached Variables")) dev.resetCachedVariables();
				else if(cmd.equalsIgnoreCase("Set Auto Update")) {
					String msg = "The device " + dev.getName() + " is ";
					if(dev.isAutoUpdated()) msg += "auto-updated (interval=" + dev.getAutoUpdateInterval() + "ms).";
					else msg += "not auto-updated.";
					msg += "\nEnter new interval (0 to disable):";
					String str = GUITools.showInputBox(this, 
							"Auto Update", msg);
					if(str != null) {
						try {
							// Non-numeric input is ignored and nothing changes. Negative values
							// are clamped to 0, which the prompt describes as disabling auto
							// update; for example "-5" becomes 0.
							int i = Integer.valueOf(str);
							dev.setAutoUpdate(Math.max(i, 0));
						}
						catch (Exception ex) { }
					}
				}
				else if(cmd.equalsIgnoreCase("History Chart")) {
					// Opens a chart of the device's cached readings in a window owned by this
					// panel's top-level window.
					Readable.ReadableChart chart = new Readable.ReadableChart(dev, 1000, ReadMode.CACHED);
					chart.showDialog((Window)getTopLevelAncestor(), dev.getName());
				}
				else if(cmd.equalsIgnoreCase("Configuration Dialog")) {
					DeviceConfigPanel pn = new DeviceConfigPanel();
					pn.setDevice(dev);
					DeviceDialog dlg = new DeviceDialog((Window)getTopLevelAncestor(), true);
					dlg.configure(pn);
					dlg.setResizable(false);
					// centers the dialog and applies the look and feel before showing it.
					showChildDialog(dlg);
				}
				else if(cmd.equalsIgnoreCase("View Configuration File")) { 
						// The file is editable only with expert access.
						showTextFile(dev.getConfigFile(), mExpertAccess); 
				}
				else execMethod(dev, cmd);
			}
			else if(mSelectedController != null) {
				Sequencer ctr = Sequencer.getByName(mSelectedController);
				if(cmd.equalsIgnoreCase("View Configuration File")) {
					// The cast relies on onMenuPopup disabling this item for sequencers that are
					// not Controllers.
					showTextFile(((Controller)ctr).getConfigFilename(), mExpertAccess);
				}
				else if(cmd.equalsIgnoreCase("View Preferences File")) {
					showTextFile(((Controller)ctr).getPrefsFilename(), mExpertAccess);
				}
				else if(cmd.equalsIgnoreCase("View Log File")) {
					// Only the two filters are offered. The description of the chosen filter
					// decides the viewer: black box files open as read-only text, and log files
					// open as a table filled by Logger.loadTable.
					JFileChooser chooser = GUITools.newFileChooser(((Controller)ctr).getLogPath(), new GUITools.FileChooserFilter[] {
							new GUITools.FileChooserFilter("Black Box Files (*.bbx))", new String[] { "bbx" }),
							new GUITools.FileChooserFilter("Log Files (*.log)", new String[] { "log" })
					});
					chooser.setAcceptAllFileFilterUsed(false);
					int rVal = chooser.showOpenDialog(this);
					if(rVal == JFileChooser.APPROVE_OPTION) {
						if(chooser.getFileFilter().getDescription().startsWith("Black Box"))
							showTextFile(chooser.getSelectedFile().getAbsolutePath(), false);
						else
							showLogFile(chooser.getSelectedFile().getAbsolutePath());
					}
				}
				else if(cmd.equalsIgnoreCase("View Task Statistics")) {
					// The frame is made visible before initialize fills it from the controller's
					// database connection.
					ControllerStatsPanel.StatsFrame frm = new ControllerStatsPanel.StatsFrame();
					showChildFrame(frm);
					frm.initialize(((Controller)ctr).getDbConnection());
				}
				else Inspector.this.execMethod(ctr, cmd);
			}
			else if(mSelectedInterlock != null) {
				Interlock interlock = Interlock.getByName(mSelectedInterlock);
				if(cmd.equalsIgnoreCase("Enable")) interlock.setActive(true);
				else if(cmd.equalsIgnoreCase("Disable")) interlock.setActive(false);
				else if(cmd.equalsIgnoreCase("Safe Clear")) interlock.safeClearInterlock();
			}
			else if(mSelectedPID != null) {
				PID pid = PID.getByName(mSelectedPID);
				if(cmd.equalsIgnoreCase("Start")) pid.start();
				else if(cmd.equalsIgnoreCase("Stop")) pid.stop();
				else if(cmd.equalsIgnoreCase("Chart")) pid.showChart((Window)getTopLevelAncestor());
				else if(cmd.equalsIgnoreCase("Setpoint")) {
		            String str = GUITools.showInputBox(this,
		    				"PID", "Type new setpoint:");
					if(str == null)
						return;
					else {
						try {
							// A parse or set failure is reported, and the return also skips the
							// refresh and selection reset at the end of the method.
							double setpoint = DataTools.convertStringToDouble(str);
							pid.setSetpoint(setpoint);
						} catch(Exception ex) {
							GUITools.showMessageBox(this, MessageManager.getExceptionStr(), Logger.getExceptionDesc(ex));
							return; // an exception occurred
						}						
					}
				}
				else {
					String str = GUITools.showInputBox(this,
							"PID", "Type new value for parameter " + cmd + ":");
					if(str == null)
						return;
					else {
						try {
							double par = DataTools.convertStringToDouble(str);
							// Each call passes the new value in one position and NaN in the
							// others. The argument order is Kp, Ki, Kd, sampling time; for
							// example, Ki = 0.5 calls configure(NaN, 0.5, NaN, NaN). Min and max
							// output are set the same way through setOutputRange.
							if(cmd.equalsIgnoreCase("Sampling Time"))
								pid.configure(Double.NaN, Double.NaN, Double.NaN, par);
							else if(cmd.equalsIgnoreCase("Kp"))
								pid.configure(par, Double.NaN, Double.NaN, Double.NaN);
							else if(cmd.equalsIgnoreCase("Ki"))
								pid.configure(Double.NaN, par, Double.NaN, Double.NaN);
							else if(cmd.equalsIgnoreCase("Kd"))
								pid.configure(Double.NaN, Double.NaN, par, Double.NaN);
							else if(cmd.equalsIgnoreCase("Min Output"))
								pid.setOutputRange(par, Double.NaN);
							else if(cmd.equalsIgnoreCase("Max Output"))
								pid.setOutputRange(Double.NaN, par);
						} catch(Exception ex) {
							GUITools.showMessageBox(this, MessageManager.getExceptionStr(), Logger.getExceptionDesc(ex));
							return; // an exception occurred
						}						
					}
				}
			}
		} catch(Exception ex) {
			GUITools.showMessageBox(this, MessageManager.getExceptionStr(), Logger.getExceptionDesc(ex));
		}
		// Exceptions not handled above are reported, and this refresh and the reset below still run.
		update();
		// Clearing the selection makes sure a later action event cannot act on a stale item.
		mSelectedDevice = null;
		mSelectedController = null;
		mSelectedInterlock = null;
		mSelectedPID = null;
	}
	
	/**
	 * Shows the file in a monospaced 12-point editor with tab size 4. Editability is applied after
	 * the file is loaded. A load failure propagates as BaseException to actionPerformed's handler.
	 */
	private void showTextFile(String filename, boolean editable) throws BaseException {
		frmEdit frm = new frmEdit();
		frm.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		frm.setTabSize(4);
		frm.setEditorWidth(2000);
		frm.openFile(filename);
    	frm.setEditable(editable);
		showChildFrame(frm);
	}
	
	private void showLogFile(String filename) throws BaseException {
		frmTable frm = new frmTable();
		Logger.loadTable(frm.getTable(), filename);
		frm.setTitle(filename);
		showChildFrame(frm);
	}	
	
	/**
	 * Every viewer opens as an independent 600x400 window, centered on this panel's top-level
	 * window and disposed when closed.
	 */
	private void showChildFrame(JFrame frm) {
		frm.setSize(600, 400);
		GUITools.centerComponent(getTopLevelAncestor(), frm);
		frm.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		GUITools.updateLookAndFeel(frm);
		frm.setVisible(true);
	}

	
	private void showChildDialog(JDialog dlg) {
		GUITools.centerComponent(getTopLevelAncestor(), dlg);
		GUITools.updateLookAndFeel(dlg);
		dlg.setVisible(true);
	}

	
	/**
	 * Called from the constructor and from the timer. The whole data tree is rebuilt on each call
	 * and passed to GUITools.updateTree.
	 */
	private synchronized void update() {
		GUITools.updateTree(tree, getData());
	}

	/** Gets the tree structure containing the data to display. 
	 * The objects in the array are Strings or a tree list in turn containing Strings for categories and leaves,
	 * or subtrees.
	 */
	private Object[] getData() {
		// The empty root label matches the "" that opens every path given to GUITools.navigate and
		// isExpanded. The order here fixes the top-level order: Sequencers, Interlocks, PID
		// controllers, Devices.
		return new Object[] { "", 
				getControllerData(), 
				getInterlockData(),
				getPIDData(),
				getDeviceData() };
	}
	
	private Object[] getControllerData() {
		ArrayList controllers_data = new ArrayList();
		controllers_data.add(SEQUENCERS_ROOT_NAME);
		// Copies the instances into an array before iterating, so the loop walks a snapshot.
		Sequencer[] controllers = (Sequencer[])Sequencer.instances.toArray(new Sequencer[0]);
		for(Sequencer controller : controllers) 
			controllers_data.add(getSequencerData(controller));
		return controllers_data.toArray();
	}
	
	/**
	 * Returns the sequencer's name followed by its Status, Devices, Properties, Remote Interface
	 * and Methods nodes. A Controller also gets Task Info, Server, Alarms and Plugins, in that
	 * order. A null sequencer yields null.
	 */
	private Object[] getSequencerData(Sequencer seq) {
		if(seq == null) return null;
		ArrayList status_list = new ArrayList();
		status_list.add("Status");
		status_list.add("State = " + seq.getState());
		status_list.add("Status = " + seq.getStatus());
		if(seq instanceof Controller) {
			status_list.add("Version = " + ((Controller)seq).getVersion());
			status_list.add("Uptime = " + ((Controller)seq).getUptime());
			status_list.add("Initialized Uptime = " + ((Controller)seq).getInitializedUptime());
		}
		status_list.add("Executing task = " + seq.getTaskName());
		status_list.add("Task output = " + seq.getTaskOutputStr());
		status_list.add("Task exception = " + seq.getTaskExceptionStr());
		status_list.add("Timer period = " + String.valueOf(seq.mTimerPeriod) + "ms");
		status_list.add("Timer execution time = " + String.valueOf(seq.mTimerExecTime) + "ms");
		status_list.add("Remote control host = " + seq.getRemoteHost());
		status_list.add("Background = " + seq.isBackground());
		status_list.add("Simulated = " + seq.isSimulated());
		status_list.add("Disposed = " + seq.isDisposed());
		ArrayList device_list = new ArrayList();
		device_list.add(DEVICES_ROOT_NAME);
		Device[] devices = seq.getDevices();
		String[] device_names = new String[devices.length];
		for(int i = 0; i < devices.length; i++) 
			device_names[i] = devices[i].getName();
		// Device leaves are sorted by name, independent of the order getDevices returns them.
		DataTools.orderStringArray(device_names);
		for(String device_name : device_names) 
			device_list.add(device_name);
		ArrayList remote_interface_list = new ArrayList();
		remote_interface_list.add("Remote Interface");
		String[] methods = seq.getMethodsSignature();
		for(String method : methods) remote_interface_list.add(method);
		ArrayList prop_list = new ArrayList();
		prop_list.add(PROPERTIES_NODE_NAME);
		prop_list.add("Class = " + seq.getClass().getSimpleName());
		String aux = "";
		// Each full path is followed by a comma, so the joined string ends with one; an empty list
		// gives an empty value.
		for(String path : seq.getScriptLibPath())
			aux += (IOTools.getFullFileName(path) + ",");
		prop_list.add("Script Path = " + aux);
		// Passing null makes getMethodData split the superclass chain into per-class groups,
		// unlike the one-argument overload.
		Object method_data = getMethodData(seq, null);
		if(seq instanceof Controller) {
			ArrayList task_info_list = new ArrayList();
			task_info_list.add("Task Info");
			String[] task_info = ((Controller)seq).getLastTaskInfo();
			if(task_info != null) {
				for(int i = 0; i < task_info.length; i++) {
					// Each task_info entry is labeled by the field name at the same index.
					task_info_list.add(Controller.TASK_INFO_FIELD_NAMES[i] + ": " + task_info[i]);
				}
			}
            Object[] ds_data = getServerData((Controller)seq);
			ArrayList alarm_list = new ArrayList();
			alarm_list.add("Alarms");
			Alarm[] alarms = ((Controller)seq).getAlarmsActive();
			for(Alarm alarm : alarms) alarm_list.add(alarm.toString());
			ArrayList plugin_list = new ArrayList();
			plugin_list.add("Plugins");
			ControllerPlugin[] plugins = ((Controller)seq).getPlugins();
			for(ControllerPlugin plugin : plugins)
				plugin_list.add(plugin.getName() + " version = " + plugin.getVersion());
			return new Object[] { seq.getName(), status_list.toArray(), device_list.toArray(), prop_list.toArray(),
					remote_interface_list.toArray(), method_data, task_info_list.toArray(), ds_data, 
					alarm_list.toArray(), plugin_list.toArray() };
		}	
		return new Object[] { seq.getName(), status_list.toArray(), device_list.toArray(), prop_list.toArray(),
				remote_interface_list.toArray(), method_data };
	}

	/**
	 * Each interlock lists its Active and Interlocked flags and its devices. A device's value,
	 * motor ranges and toggle ability are added only while that interlock's node is expanded, so
	 * collapsed interlocks cost no device reads. A read that fails or a device that is offline
	 * shows NaN, or false for Can toggle.
	 */
	private Object[] getInterlockData() {
		ArrayList ret = new ArrayList();
		ret.add(INTERLOCK_ROOT_NAME);
		Interlock[] instances = (Interlock[])Interlock.instances.toArray(new Interlock[0]);
		for(Interlock interlock : instances) {
			boolean is_expanded = GUITools.isExpanded(tree, new String[] { "", INTERLOCK_ROOT_NAME, interlock.getName() });
			ArrayList interlock_data = new ArrayList();
			interlock_data.add(interlock.getName());
			interlock_data.add("Active = " + interlock.isActive());
			interlock_data.add("Interlocked = " + interlock.isInterlocked());
			ArrayList devices_data = new ArrayList();
			devices_data.add("Devices");
			for(Device device : interlock.getDevices()) {
				ArrayList device_data = new ArrayList();
				device_data.add(device.getName());
				if(is_expanded) {
					double value = Double.NaN;
					try { if(device.isOnline()) value = device.getValue(ReadMode.CACHE_NO_FETCH); } catch (BaseException ex) {}
					device_data.add("Value = " + value);
					if(device instanceof Motor) {
						int digits = ((Motor)device).getPrecisionDigits();
						// Initial Range is the motor's own position limits in motor coordinates.
						// Current Range is the limits the interlock reports, left as NaN when that
						// query throws. Both are rounded to the motor's precision digits.
						device_data.add("Initial Range = " +
								DataTools.convertRoundedDoubleToString(((Motor)device).getMinPosition(Motor.CoordinateSystem.motor), digits) + 
								" to " + DataTools.convertRoundedDoubleToString(((Motor)device).getMaxPosition(Motor.CoordinateSystem.motor), digits));
						double min = Double.NaN;
						double max = Double.NaN;
						try { min = interlock.getMinPosition((Motor)device); } catch(Exception ex) {}
						try { max = interlock.getMaxPosition((Motor)device); } catch(Exception ex) {}
						device_data.add("Current Range = " +
								DataTools.convertRoundedDoubleToString(min, digits) + 
								" to " + DataTools.convertRoundedDoubleToString(max, digits));
					}
					if(device instanceof IO.AnalogOutput) {
					}
					if(device instanceof IO.DigitalOutput) {
						boolean can_toggle = false;
						try { can_toggle = interlock.canToggle((IO.DigitalOutput)device); } catch(Exception ex) {}
						device_data.add("Can toggle = " + can_toggle);
					}
				}
				devices_data.add(device_data.toArray());
			}
			interlock_data.add(devices_data.toArray());
			ret.add(interlock_data.toArray());
		}
		return ret.toArray();
	}

	/**
	 * Builds one node per PID instance from a snapshot of PID.instances, reading its fields
	 * directly for the display.
	 */
	private Object[] getPIDData() {
		ArrayList ret = new ArrayList();
		ret.add(PID_ROOT_NAME);
		PID[] instances = (PID[])PID.instances.toArray(new PID[0]);
		for(PID pid : instances) {
			ArrayList pid_data = new ArrayList();
			pid_data.add(pid.getName());
			pid_data.add("Started = " + pid.isStarted());
			pid_data.add("Sampling Time = " + pid.mSamplingTime);
			pid_data.add("Kp = " + pid.mKp);
			pid_data.add("Ki = " + pid.mKi);
			pid_data.add("Kd = " + pid.mKd);
			pid_data.add("Min Output = " + pid.mMinOutput);
			pid_data.add("Max Output = " + pid.mMaxOutput);
			pid_data.add("Setpoint = " + pid.mSetpoint);
			pid_data.add("Readout = " + pid.mReadout);
			pid_data.add("Error = " + pid.mError);
			pid_data.add("Integral = " + pid.mIntegral);
			pid_data.add("Derivative = " + pid.mDerivative);
			pid_data.add("Delta = " + pid.mDelta);
			pid_data.add("Output = " + pid.mOutput);
			ret.add(pid_data.toArray());
		}
		return ret.toArray();
	}

	/**
	 * Without a server only the bare Server label is returned. The node is cached in htMethodData
	 * under the server. The cache is reused only while its Type line, at index 1, matches the
	 * current server type, and the Started line is rebuilt on every reuse. A type change rebuilds
	 * the node and replaces the cache entry.
	 */
	private Object[] getServerData(Controller ctr) {
		Server ds = ctr.getServer();
		if(ds == null)
			return new Object[] { DS_NODE_NAME };
		// The server node is cached per server type; the Started line is rebuilt on each call.
		ServerManager.ServerType type = ctr.getServerType();
		if(htMethodData.containsKey(ds)) {
			Object[] cached = (Object[])htMethodData.get(ds);
			if(cached[1].equals("Type = " + type.toString()))
				return new Object[] { cached[0], cached[1], "Started = " + ds.isStarted(), cached[3], cached[4] };
		}
		ArrayList device_server_method_list = new ArrayList();
		ArrayList device_server_attribute_list = new ArrayList();
		device_server_method_list.add(METHODS_NODE_NAME);
		device_server_attribute_list.add(ATTRIBUTES_NODE_NAME);
		// When the type is Off, the Methods and Attributes nodes keep only their labels.
		if(type != ServerManager.ServerType.Off) { 
			for(String m : ds.getMethodsSignature()) device_server_method_list.add(m);
			for(String m : ds.getPropertiesSignature()) device_server_attribute_list.add(m);
		}
		Object[] ds_data = { DS_NODE_NAME, "Type = " + type.toString(), "Started = " + ds.isStarted(),
				device_server_method_list.toArray(), device_server_attribute_list.toArray() };
		htMethodData.put(ds, ds_data);
		return ds_data;
	}
	
	/**
	 * Each device goes into the first category whose instanceof test matches, in the order listed,
	 * so for example a CompositeDevice that is also a Motor goes under Composite. If building one
	 * device's node throws, the error is printed to standard error and only that device is left
	 * out. All six category nodes are always added, even when empty.
	 */
	private Object[] getDeviceData() {
		String[] device_names = Device.getAllDevices();
		ArrayList hierarchy = new ArrayList();
		ArrayList composite = new ArrayList();
		ArrayList motor = new ArrayList();
		ArrayList io = new ArrayList();
		ArrayList serial = new ArrayList();
		ArrayList ctr_var = new ArrayList();
		ArrayList misc = new ArrayList();
		hierarchy.add(DEVICES_ROOT_NAME);
		composite.add(COMPOSITE_DEVICES_NODE_NAME);
		motor.add(MOTOR_DEVICES_NODE_NAME);
		io.add(IO_DEVICES_NODE_NAME);
		serial.add(SERIAL_DEVICES_NODE_NAME);
		ctr_var.add(CONTROLED_VARIABLE_DEVICES_NODE_NAME);
		misc.add(MISC_DEVICES_NODE_NAME);
		for(String device_name : device_names) {
			try {
				Device dev = Device.getByName(device_name);
				if(dev instanceof CompositeDevice) composite.add(getDeviceInfo(device_name));
				else if(dev instanceof Motor) motor.add(getDeviceInfo(device_name));
				else if(dev instanceof IO) io.add(getDeviceInfo(device_name));
				else if(dev instanceof SerialPortDevice) serial.add(getDeviceInfo(device_name));
				else if(dev instanceof ControlledVariable) ctr_var.add(getDeviceInfo(device_name));
				else misc.add(getDeviceInfo(device_name));
			} catch (Exception ex) {
				System.err.println(Logger.convertExceptionToLogString(ex));
			}			
		}
		hierarchy.add(composite.toArray());
		hierarchy.add(motor.toArray());
		hierarchy.add(io.toArray());		
		hierarchy.add(serial.toArray());		
		hierarchy.add(ctr_var.toArray());		
		hierarchy.add(misc.toArray());
		return hierarchy.toArray();
	}

	/**
	 * Returns the device name followed by its Status, Properties, Configuration, Cached Variables
	 * and Methods nodes. A Motor gets a Position node appended, and a ControlledVariable gets a
	 * Control node. The Parent, Children and Components nodes inside Properties are the ones
	 * onDoubleClick uses for navigation.
	 */
	Object[] getDeviceInfo(String device_name) throws BaseException {
		Device dev = Device.getByName(device_name);
			ArrayList status_list = new ArrayList();
			boolean online = dev.isOnline();
			boolean initialized = dev.isInitialized();
			status_list.add("Status");
			status_list.add("State = " + dev.getState());
			status_list.add("Online = " + online);
			double value = Double.NaN;
			// Reads the value only when the device is online; it stays NaN when offline or when
			// the read throws.
			try { if(online) value = dev.getValue(ReadMode.CACHE_NO_FETCH); } catch (Exception ex) {}
			status_list.add("Value = " + value);
			// Long.MAX_VALUE marks a device never updated and shows an empty value. Otherwise
			// milliseconds become seconds with two decimals; for example 1530 ms shows "1.53s".
			status_list.add("Last update = " + (dev.getLastUpdateTimespan() != Long.MAX_VALUE ?
					DataTools.convertDoubleToString((double)dev.getLastUpdateTimespan() / 1000, 2) + "s" : ""));
			status_list.add("Configured = " + dev.isConfigured());
			status_list.add("Initialized = " + initialized);
			status_list.add("Persisted = " + dev.isConfigPersisted());
			status_list.add("Asynchronous = " + dev.isAsynchronous());
			status_list.add("Auto updated = " + dev.isAutoUpdated() + 
					(dev.isAutoUpdated() ? " (" + dev.getAutoUpdateInterval() + "ms)" : ""));
			status_list.add("Timeout = " + dev.getTimeout());
			status_list.add("Simulated = " + dev.isSimulated());
			status_list.add("Disposed = " + dev.isDisposed());
			
			ArrayList config_list = new ArrayList();
			config_list.add("Configuration");
			String[] config_keys = dev.getConfigKeys();
			for(String key : config_keys) 
				config_list.add(key + " = " + dev.getConfigEntry(key));
			
			ArrayList children_list = new ArrayList();
			children_list.add(CHILDREN_NODE_NAME);
			Device[] children = dev.getChildren();
			for(Device child : children) children_list.add(child.getName());
			
			ArrayList component_list = new ArrayList();
			component_list.add(COMPONENTS_NODE_NAME);
			if(dev instanceof CompositeDevice) {
				Device[] components = ((CompositeDevice)dev).getComponents();
				for(Device component : components) component_list.add(component.getName());
			}
			
			ArrayList prop_list = new ArrayList();
			prop_list.add(PROPERTIES_NODE_NAME);
			prop_list.add("Class = " + dev.getClass().getSimpleName());
			// The Parent node is always present so its label is stable; it has no leaf when the
			// device has no parent.
			if(dev.getParent() == null) prop_list.add(new Object[] { PARENT_NODE_NAME });
			else prop_list.add(new Object[] { PARENT_NODE_NAME, dev.getParent().toString() }); 
			prop_list.add(children_list.toArray());
			prop_list.add(component_list.toArray());

			ArrayList cached_variables = new ArrayList();
			cached_variables.add("Cached Variables");
			String[] cached_vars = dev.getCachedVariableNames();
			for(String var : cached_vars) {
				Object var_obj = dev.getCachedVariable(var);
				Long age = dev.getCachedVariableAge(var);
				String age_str = "?";
				String ttl_str = null;
				// Age and time to live are in milliseconds and shown in seconds, for example 250
				// shows "0.25s". A missing age shows "?", and a missing time to live is left out.
				if(age != null) age_str = DataTools.convertDoubleToString((double)age / 1000, 2) + "s";
				Integer ttl = dev.getCachedVariableTimeToLive(var);
				if(ttl != null) ttl_str = DataTools.convertDoubleToString((double)ttl / 1000, 2) + "s";
				// A motor status object becomes its own node. Its text is split on spaces, and
				// each "key:value" token becomes a "key = value" leaf; for example "Moving:true"
				// becomes "Moving = true". Empty tokens are skipped.
				if(var.equals("Status") && var_obj != null && var_obj instanceof Motor.MotorStatus) {
					ArrayList motor_status_list = new ArrayList();
					motor_status_list.add(var);
					String[] tokens = var_obj.toString().split(" ");
					for(String token : tokens) {
						token = token.trim().replace(":", " = ");
						if(token.length() > 0)
							motor_status_list.add(token);
					}
					motor_status_list.add("age = " + age_str);
					if(ttl_str != null)
						motor_status_list.add("time to live = " + ttl_str);
					cached_variables.add(motor_status_list.toArray());
				}
				else {
					String aux = var + " = " + var_obj + "  -  age = " + age_str;
					if(ttl_str != null)
						aux += "  -  time to live = " + ttl_str;
					cached_variables.add(aux);
				}
			}
			
			Object[] method_data = getMethodData(dev, null);
			
			Object[] ret = new Object[] {
					device_name, 
					status_list.toArray(), 
					prop_list.toArray(), 
					config_list.toArray(),
					cached_variables.toArray(),
					method_data
			};
			
			if(dev instanceof Motor) {
				ArrayList position_list = new ArrayList();
				position_list.add("Position");
				for(Motor.CoordinateSystem cs : Motor.CoordinateSystem.values()) {
					String position_str = "Unknown";
					// Each coordinate system shows "Unknown" when the motor is offline or its
					// cached position read throws.
					try { if(online) position_str = String.valueOf(((Motor)dev).getPositionStr(cs, ReadMode.CACHE_NO_FETCH)); } catch (BaseException ex) {}
					position_list.add(cs.toString() + " = " + position_str);
				}
				// The extra node is appended last, after Methods.
				ret = (Object[])DataTools.appendArrayElement(ret, position_list.toArray());
			}
			else if(dev instanceof ControlledVariable) {
				ArrayList control_list = new ArrayList();
				control_list.add("Control");
				String pv_readout = "Unknown";
				// This read has no local catch, so an exception here propagates to getDeviceData,
				// which then leaves this device out.
				if(online) pv_readout = String.valueOf(((ControlledVariable)dev).getProcessVariableReadout(ReadMode.CACHE_NO_FETCH));
				control_list.add("PV readout = " + pv_readout);
				control_list.add("Setpoint = " + ((ControlledVariable)dev).getSetpoint());
				control_list.add("PID output = " + ((ControlledVariable)dev).mOutput);
				control_list.add("MV value = " + ((ControlledVariable)dev).mManipulatedValue);
				control_list.add("Saturated = " + ((ControlledVariable)dev).isSaturated());
				ret = (Object[])DataTools.appendArrayElement(ret, control_list.toArray());
			}
			return ret;
	}

	/** This method is called from within the constructor to initialize the form.
	 */
	private void initComponents() {

		// The tree fills a scroll pane that GroupLayout stretches over the whole panel, with a 243
		// by 152 default size.
		jScrollPane1 = new javax.swing.JScrollPane();
		tree = new javax.swing.JTree();

		jScrollPane1.setName("jScrollPane1"); // NOI18N

		tree.setName("tree"); // NOI18N
		jScrollPane1.setViewportView(tree);

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 243, Short.MAX_VALUE)
		);
		layout.setVerticalGroup(
				layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 152, Short.MAX_VALUE)
		);
	}

	/** Sets the expert access of the Inspector controls contained in the dialog, which allows
	 * writing server attributes and executing methods. 
	 */                            
	public static void setExpertAccess(JDialog inspector_dialog, boolean expert_access) {
		for(int i = 0; i < inspector_dialog.getContentPane().getComponentCount(); i++) 
			if(inspector_dialog.getContentPane().getComponent(i) instanceof Inspector)
				((Inspector)inspector_dialog.getContentPane().getComponent(i)).setExpertAccess(expert_access);
	}

	/** Gets the inspector as a dialog window using a specified parent window, modality, and menu item to be
	 * automatically unselected when the dialog is closed.
	 */
	public static JDialog getInspectorDialog(Frame parent, boolean modal, final JMenuItem menu_item, boolean expert_access) {
		// Create a inspector dialog specifying menu item and expert access flag 
		JDialog dlg = new JDialog(parent,modal);
		dlg.setTitle("Inspector");
		final Inspector inspector = new Inspector();
		inspector.setExpertAccess(expert_access);
		dlg.add(inspector);
		dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dlg.addWindowListener(new java.awt.event.WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent evt) {
				// Stops the refresh once the dialog is closed and unselects the menu item that
				// opened it, if one was given.
				inspector.mUpdateTimer.stop();
				if(menu_item != null)
					menu_item.setSelected(false);
			}
			@Override
			public void windowActivated(WindowEvent evt) {
				// Restarts the refresh when a window reusing this listener is activated after its
				// timer was stopped.
				if(!inspector.mUpdateTimer.isRunning())
					inspector.mUpdateTimer.start();
			}
		});
		GUITools.updateLookAndFeel(dlg);
		return dlg;
	}

    // Variables declaration - do not modify                     
    private javax.swing.JScrollPane jScrollPane1;
    /**
     * Created in initComponents; everything in update, navigation and expansion checks operates on
     * this tree.
     */
    private javax.swing.JTree tree;
    // End of variables declaration                   
}
