/*
 * Shows the configuration entries of one Device as a grid of name labels and editors, with Edit,
 * Apply and Cancel buttons below, and writes edited values back to the device. setDevice rebuilds
 * the whole form from the device's config keys and registers the panel as a device listener;
 * reload and the config-saved callback rebuild it again. Edit unlocks the editors through
 * setEditing. Apply parses every field into the type of the current entry, sets all entries, saves
 * and fires EV_CONFIGURATION_CHANGED, while Cancel copies the device values back into the fields.
 * Editors are editable only when editing is on and the panel's own enabled flag is set.
 */
package org.renveno.ctrl;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import org.renveno.BaseException;
import org.renveno.Disposable;
import org.renveno.MessageManager;
import org.renveno.data.DataTools;
import org.renveno.data.Logger;
import org.renveno.gui.EventTriggerPanel;
import org.renveno.gui.GUITools;

public class DeviceConfigPanel extends	EventTriggerPanel implements ActionListener, Device.DeviceListener, Disposable	{

	/** Creates new form DeviceConfigPanel */
	public DeviceConfigPanel()	{

		initComponents();
		// Button events come back to actionPerformed, which tells the buttons apart by their
		// action command, which is the button text.
		btEdit.addActionListener(this);
		btApply.addActionListener(this);
		btCancel.addActionListener(this);

	}

	public void dispose()	{

		// Passing null removes this panel from the current device's listeners and empties the
		// form.
		setDevice(null);

	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents()	{
		// setDevice casts this border to TitledBorder to set its title, so it must stay a titled
		// border.
		setBorder(BorderFactory.createTitledBorder(""));
		addAncestorListener(new AncestorListener() {
			public void ancestorMoved(AncestorEvent evt) {
			}
			public void ancestorAdded(AncestorEvent evt) {
			}
			public void ancestorRemoved(AncestorEvent evt) {
				onAncestorRemoved(evt);
			}
		});

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGap(0, 49, Short.MAX_VALUE)
				);
		layout.setVerticalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGap(0, 0, Short.MAX_VALUE)
				);
	}

	private void onAncestorRemoved(AncestorEvent evt)	{

		// Leaving the component tree in the middle of an edit discards the unapplied values by
		// reloading the fields from the device; a failure there is ignored and the buttons are
		// still reset.
		if( this.isEditing() )	{
			try	{
				restoreDeviceConfig();
			}
			catch( Exception ex )	{}
			setEditing(false);
		}

	}

	/**
	 * Null means the editing state has not yet been applied to the current controls; setDevice and
	 * setEnabled reset it so that the next setEditing call updates every control and button even
	 * when the value is unchanged.
	 */
	private Boolean mEditing = null;
	public boolean isEditing()	{

		if( mEditing == null )
			return false;
		return mEditing;

	}

	protected void setEditing(boolean editing)	{

		// Skips the update when the state is known and unchanged.
		if( mEditing == null || editing != mEditing )	{

			mEditing = editing;

			JComponent c;
			for( int i = 0; mParValues != null && i < mParValues.length; ++i )	{
				c = mParValues[i];
				// Check boxes are not touched here; MyCheckBox undoes clicks itself when editing
				// is off.
				boolean ctr_enabled = (mEditing && mEnabled);
				if( c instanceof JTextField )
					((JTextField)c).setEditable( ctr_enabled );
				else if( c instanceof MyComboBox )
					((MyComboBox)c).setEditable( ctr_enabled );
			}
			// Example: with editing on and the panel enabled, Edit is disabled and Apply and
			// Cancel are enabled; with the panel disabled, all three are disabled.
			btEdit.setEnabled( (!editing && mEnabled ) );
			btApply.setEnabled( (editing && mEnabled ) );
			btCancel.setEnabled( (editing && mEnabled ) );

			// Focus moves off a button that is about to be disabled, onto the one that takes over
			// its role.
			if( editing == true )	{
				if( btEdit.hasFocus() )
					btCancel.requestFocus();
			}
			else	{
				if( btCancel.hasFocus() || btApply.hasFocus() )
					btEdit.requestFocus();
			}
		}

	}

	Device mDevice = null;

	JLabel[]	mParNames = null;
	/**
	 * Parallel arrays: row i has the label mParNames[i], whose text is the config key plus ":",
	 * and the editor mParValues[i]; updateDeviceConfig and restoreDeviceConfig recover the key
	 * from the label text.
	 */
	JComponent[]	mParValues = null;
	JButton btEdit = new JButton( MessageManager.getEditStr() );
	JButton btApply = new JButton( MessageManager.getApplyStr() );
	JButton btCancel = new JButton( MessageManager.getCancelStr() );

	public void onDeviceValueChanging(Device source, Object value, Object former_value) throws BaseException	{}
	public void onDeviceValueChanged(Device source, Object value, Object former_value)	{
	}

	public void onDeviceChangedState(Device d, State state)	{
	}
	public void onDeviceConfigurationChanged(Device device)	{
	}
	public void onDeviceConfigurationSaved(Device device)	{

		try	{
			// Reload the form only when the config is changed from somewhere else than the Apply button
			if( !mApplyingConfigChanges )	{
				// The check runs when the callback arrives, so it only covers saves reported while
				// actionPerformed is still handling Apply; the rebuild itself is queued through
				// GUITools.beginInvoke.
				GUITools.beginInvoke( new Runnable()	{
					public void run()	{
						reload();
					}
				});
			}
		}
		catch( Exception ex ) {}

	}

	/**
	 * Check box that the user cannot change while the panel is not editing or is disabled.
	 */
	private class MyCheckBox extends JCheckBox implements ActionListener	{

		private MyCheckBox(String text, Icon icon, Boolean checked)	{

			super( text, icon, checked );
			addActionListener( this );

		}

		/** When not in edit mode, handle action events to state change internal value */
		public void actionPerformed( ActionEvent e )	{

			if( !isEditing() || !mEnabled )
				setSelected( !isSelected() );	// force restore of old value (can't listen to change events as the check buttons change state before arriving here)
		}

	};

	/**
	 * Combo box that, when not editing, paints a hidden read-only text field showing the selected
	 * item instead of itself, so a locked enum entry looks like the text fields.
	 */
	private class MyComboBox extends JComboBox	{

		final JTextField mTextField;
		boolean mEditing = false;

		MyComboBox()	{

			mTextField = new JTextField();
			mTextField.setVisible( false );
			mTextField.setEditable( false );
			add( mTextField );

		}

		public void setSelectedItem( Object obj )	{

			super.setSelectedItem( obj );
			// Keeps the overlay text in step with the selection, for example after
			// restoreDeviceConfig.
			mTextField.setText( String.valueOf(obj) );

		}

		public void setBounds( int x, int y, int width, int height )	{

			super.setBounds( x, y, width, height );
			mTextField.setBounds( x, y, width, height );

		}

		public void setEditable( boolean editable )	{

			mTextField.setText( String.valueOf( getSelectedItem() ) );
			// The text field lives in the combo's own coordinates, so it is sized from (0, 0) to
			// cover the whole box.
			mTextField.setBounds( 0, 0, getWidth(), getHeight() );

			mTextField.setVisible( !editable );
			// Disabling the combo is what blocks changes outside edit mode.
			setEnabled( editable );
			mEditing = editable;
			repaint();

		}

		/**
		 * This mEditing is the combo's own field, separate from the panel's, and it chooses which
		 * of the two components is drawn.
		 */
		public void paint( Graphics g )	{

			if( mEditing )
				super.paint( g );
			else
				mTextField.paint( g );

		}

	};


	private boolean mScrollable = true;
	public void setScrollable( boolean value )	{

		mScrollable = value;

	}
	public boolean isScrollable()	{

		return mScrollable;

	}

	public void setDevice(Device dev)	{

		boolean bChangedDevice = false;

		// Returns at once for the same device; reload sets mDevice to null first to force a
		// rebuild.
		if( dev == mDevice )
			return;

		mEditing = null;

		if( mDevice != null )	{
			bChangedDevice = true;
			// A disposed device is not asked to remove the listener.
			if( mDevice.isDisposed() == false )
				mDevice.removeListener( this );
		}

		mDevice = dev;
		// Drops the old rows and the button panel before the new ones are built.
		removeAll();

		if( dev == null )	{
			((TitledBorder)getBorder()).setTitle("");
			return;
		}

		((TitledBorder)getBorder()).setTitle( dev.getName() + " " + MessageManager.getConfigurationStr() );

		String[] keys = mDevice.getConfigKeys();
		String key;
		Object value;
		int num_rows = keys.length;

		mParNames = new JLabel[num_rows];
		mParValues = new JComponent[num_rows];

		// With no keys, no rows or buttons are added, but the panel still registers as a listener
		// below.
		if( num_rows > 0 )	{

			BoxLayout top = new BoxLayout( this, BoxLayout.Y_AXIS );
			setLayout( top );

			JPanel pnCmd = new JPanel();
			JPanel pnVars = new JPanel();

			JScrollPane spVars = null;
			// When scrollable, the rows sit in a scroll pane with only a vertical bar; otherwise
			// pnVars is added directly.
			if( mScrollable )	{
				spVars = new JScrollPane();
				spVars.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED );
				spVars.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
				spVars.setBorder( new EmptyBorder( 0, 0, 0, 0 ) );
				add( spVars );
			}
			else
				add( pnVars );

			add( pnCmd );

			// Two columns (label and editor), one row per key, with a 10 px horizontal and a 2 px
			// vertical gap.
			GridLayout vars_lm = new GridLayout( num_rows, 2, 10, 2 );
			pnVars.setLayout( vars_lm );
			for( int i = 0; i < num_rows; ++i )	{

				key = keys[i];
				value = mDevice.getConfigEntry( key );
				mParNames[i] = new JLabel( key + ":" );
				mParNames[i].setHorizontalAlignment( SwingConstants.RIGHT );
				pnVars.add( mParNames[i] );

				// The editor type follows the entry's runtime class: Boolean gives a check box, an
				// enum gives a combo listing every constant of that enum, and anything else gives
				// a text field; updateDeviceConfig and restoreDeviceConfig cast the editors by the
				// same rule.
				if( value instanceof Boolean )	{
					mParValues[i] = new MyCheckBox("", null, (Boolean)value );
					((JCheckBox)mParValues[i]).setMargin( new Insets(0, 0, 0, 0) );
				}
				else if( value.getClass().isEnum() == true )	{
					mParValues[i] = new MyComboBox();
					DefaultComboBoxModel model = new DefaultComboBoxModel();
					for( Object object: value.getClass().getEnumConstants() )
						model.addElement(object);
					((MyComboBox)mParValues[i]).setModel( model );
					((MyComboBox)mParValues[i]).setSelectedItem( value );
				}
				else
					mParValues[i] = new JTextField( getFieldString( value ) );

				pnVars.add( mParValues[i] );

			}


			FlowLayout cmd_lm = new FlowLayout();
			cmd_lm.setVgap( 5 );
			pnCmd.setLayout( cmd_lm );
			pnCmd.add( btEdit );
			pnCmd.add( btApply );
			pnCmd.add( btCancel );

			if( mScrollable )	{
				spVars.getViewport().add( pnVars );
				// Narrows pnVars by the width of the vertical scroll bar so the bar fits without
				// horizontal scrolling, which is turned off.
				pnVars.setPreferredSize( new Dimension( getPreferredSize().width - spVars.getVerticalScrollBar().getPreferredSize().width, pnVars.getPreferredSize().height ) );
			}
			
			// mEditing was reset to null above, so this applies the read-only state to the new
			// editors and buttons.
			setEditing( false );
		}

		mDevice.addListener( this );

		// Repaints only when the form of an earlier device was replaced.
		if( bChangedDevice )
			GUITools.repaint( this );

	}

	/**
	 * @return the mDevice
	 */
	public Device getDevice()	{
		return mDevice;
	}

	public String getDeviceName()	{

		if( mDevice != null )
			return mDevice.getName();
		return MessageManager.getDeviceStr();

	}

	public void reload()	{

		// Clearing mDevice keeps setDevice from returning early for the same device, so the form
		// is rebuilt from the current configuration.
		Device dev = mDevice;
		mDevice = null;
		setDevice(dev);
		GUITools.repaint(this);

	}

	protected void updateDeviceConfig() throws BaseException	{

		// Buffer the new configuration without applying it
		Hashtable new_config = new Hashtable();
		String key;
		JComponent control;
		Object new_value;
		Object current_value;
		// Each value is parsed by the type of the device's current entry: an Integer entry with
		// the text "12" gives Integer 12, while "abc" throws NumberFormatException here, before
		// any entry is set, leaving the device unchanged.
		for( int i = 0; i < mParNames.length; ++i )	{
			key = mParNames[i].getText();
			if( key.endsWith(":") )
				key = key.substring( 0, key.length()-1 );	// strip trailing ":"
			control = mParValues[i];
			current_value = mDevice.getConfigEntry( key );
			if( current_value instanceof Byte )
				new_value = Byte.valueOf( ((JTextField)control).getText() );
			else if( current_value instanceof Short )
				new_value = Short.valueOf( ((JTextField)control).getText() );
			else if( current_value instanceof Integer )
				new_value = Integer.valueOf( ((JTextField)control).getText() );
			else if( current_value instanceof Long )
				new_value = Long.valueOf( ((JTextField)control).getText() );
			else if( current_value instanceof Float )
				new_value = DataTools.convertStringToFloat( ((JTextField)control).getText() );
			else if( current_value instanceof Double )
				new_value = DataTools.convertStringToDouble( ((JTextField)control).getText() );
			else if( current_value instanceof Boolean )
				new_value = ((JCheckBox)control).isSelected();
			else if( current_value.getClass().isEnum() )
				new_value = ((MyComboBox)control).getSelectedItem();
			else
				new_value = ((JTextField)control).getText();
			new_config.put( key, new_value );
		}

		// Apply the new configuration
		Enumeration keys = new_config.keys();
		// Entries are set in the Hashtable's enumeration order, not in row order; an exception
		// from setConfigEntry stops the loop with the earlier entries already set.
		while( keys.hasMoreElements() )	{

			key = (String)keys.nextElement();
			mDevice.setConfigEntry( key, new_config.get(key) );

		}

	}

	protected void restoreDeviceConfig() throws BaseException	{

		// Restore the GUI field values from the device configuration entries
		String key;
		JComponent control;
		Object value;
		// Puts the device's current values back into the editors, using the same type rule as
		// setDevice.
		for( int i = 0; i < mParNames.length; ++i )	{
			key = mParNames[i].getText();
			if( key.endsWith(":") )
				key = key.substring( 0, key.length()-1 );	// strip trailing ":"
			control = mParValues[i];
			value = mDevice.getConfigEntry( key );
			if( value instanceof Boolean )
				((JCheckBox)control).setSelected( (Boolean)value );
			else if( value.getClass().isEnum() )
				((MyComboBox)control).setSelectedItem( value );
			else
				((JTextField)control).setText( getFieldString( value ) );
			
		}


	}

	private String getFieldString( Object value )	{

		// Float and Double go through DataTools with the argument 6; other values use
		// String.valueOf, so null shows as "null".
		if( value instanceof Float || value instanceof Double )
			return DataTools.convertDecimalToString( value, 6 );
		else
			return String.valueOf( value );

	}

	/**
	 * True only while actionPerformed handles Apply; it is reset after the try block even when
	 * Apply fails.
	 */
	private boolean mApplyingConfigChanges = false;
	public static final String EV_CONFIGURATION_CHANGED		= "config_changed";

	public void actionPerformed(ActionEvent e)	{

		try	{

			// Commands are compared with the localized button texts from MessageManager, which are
			// the buttons' default action commands.
			if( e.getActionCommand().equals( MessageManager.getEditStr() ) )	{
				setEditing( true );
			}
			else if( e.getActionCommand().equals( MessageManager.getApplyStr() ) )	{
				mApplyingConfigChanges = true;
				updateDeviceConfig();
				// If updateDeviceConfig throws, this line is skipped and the panel stays in edit
				// mode, so the user can correct the field after the message box.
				setEditing( false );
				// Persist the new configuration to config file
				mDevice.saveConfig();
				triggerActionEvent( EV_CONFIGURATION_CHANGED );
			}
			else if( e.getActionCommand().equals( MessageManager.getCancelStr() ) )	{
				restoreDeviceConfig();
				setEditing( false );
			}

		}
		catch( Exception ex )	{
			GUITools.showMessageBox( DeviceConfigPanel.this, MessageManager.getExceptionStr(), Logger.getExceptionDesc( ex ) );
		}
		mApplyingConfigChanges = false;

	}

	private boolean mEnabled = true;
	
	/**
	 * Keeps enabled state in mEnabled alone, without calling the Swing implementation; isEnabled
	 * reports the same flag.
	 */
	public void setEnabled( boolean enabled )	{
		
		if( enabled != mEnabled )	{
			mEnabled = enabled;

			// Restore configuration when disabling the panel
			if( mEnabled == false && isEditing() )	{
				try	{
					restoreDeviceConfig();
				}
				catch( Exception ex )	{}
			}

			// Forces setEditing to reapply the editor and button states under the new flag, which
			// also ends any edit in progress.
			mEditing = null;
			setEditing( false );
		}
		
	}
	
	public boolean isEnabled()	{
		
		return mEnabled;
		
	}
}
