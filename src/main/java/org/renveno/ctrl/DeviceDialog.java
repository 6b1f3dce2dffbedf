/*
 * Dialog that hosts one or more DevicePanels, or a single DeviceConfigPanel, and can add a
 * DeviceConfigPanel under each device panel whose device persists its configuration. Each
 * configure call disposes the previous config panels and removes the components it added last
 * time, which are tracked in mComponents. It then lays out the new panels vertically, horizontally
 * or in tabs, builds the title from device names, packs, and reapplies the stored enabled flags.
 * The selection of a linked menu item follows the dialog's visibility and is cleared when the
 * window closes. dispose tears down config panels and device panels before the window itself.
 */
package org.renveno.ctrl;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.LayoutManager;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.BoxLayout;
import javax.swing.GroupLayout;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.renveno.Disposable;

public class DeviceDialog extends JDialog implements Disposable	{

	/** Creates new form DeviceDialog */
	public DeviceDialog(Frame parent, boolean modal)	{

		super( parent, modal );
		initComponents();

	}

	public DeviceDialog(Window parent, boolean modal)	{

		// Maps the flag to APPLICATION_MODAL or MODELESS.
		super( parent, ((modal == true)?Dialog.ModalityType.APPLICATION_MODAL:Dialog.ModalityType.MODELESS) );
		initComponents();

	}

	public void dispose()	{

		// Each config panel is disposed before its device panel, and the standalone config panel
		// is disposed after them.
		if( mPanels != null )	{
			for( DevicePanel panel: mPanels )	{
				disposeConfigPanel(panel);
				panel.dispose();
			}
			mPanels = null;
		}
		
		if( mConfigPanel != null )	{
			mConfigPanel.dispose();
			mConfigPanel = null;
		}
		
		super.dispose();
	}

	private void disposeConfigPanel( DevicePanel panel )	{

		if( hasConfigPanel(panel) )	{
			DeviceConfigPanel pnConfig = panel.getConfigPanel();
			if( pnConfig != null )
				pnConfig.dispose();
		}
	}

	/**
	 * Used before reconfiguring: disposes the config panels but leaves the device panels and
	 * mPanels in place.
	 */
	private void disposeConfigPanels()	{

		if( mPanels != null )	{
			for( DevicePanel panel: mPanels )
				disposeConfigPanel(panel);
		}
		if( mConfigPanel != null )
			mConfigPanel.dispose();
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents()	{
		// windowClosed fires after disposal, and its handler clears the menu item's selection.
		setDefaultCloseOperation( JFrame.DISPOSE_ON_CLOSE );
		addWindowListener(new WindowAdapter()	{
			public void windowClosed( WindowEvent evt )	{
				onClosed( evt );
			}
		});

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGap(0, 400, Short.MAX_VALUE)
				);
		layout.setVerticalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGap(0, 300, Short.MAX_VALUE)
				);

		pack();

	}

	private void onClosed( WindowEvent evt )	{

		if( mMenuItem != null )
			mMenuItem.setSelected( false );

	}


	/**
	 * @param args the command line arguments
	 */
	public static void main(String args[])	{

		// A stand-alone run shows an empty modal dialog and exits the JVM when it is closed.
		EventQueue.invokeLater(new Runnable()	{
			public void run()	{
				DeviceDialog dialog = new DeviceDialog(new JFrame(), true);
				dialog.addWindowListener(new WindowAdapter()	{
					public void windowClosing( WindowEvent e )	{
						System.exit(0);
					}
				});
				dialog.setVisible(true);
			}
		});
	}

	JMenuItem mMenuItem = null;
	DevicePanel[] mPanels = null;
	DeviceConfigPanel mConfigPanel = null;

	private boolean mAddConfigPanel = false;
	/**
	 * Static, so a panel registered through addConfigPanel(DevicePanel) on any dialog gets a
	 * config panel in every dialog; no entries are removed from it here.
	 */
	private final static ArrayList<DevicePanel> mPanelConfigList = new ArrayList<DevicePanel>();
	
	public void addConfigPanel()	{
		// Turns on config panels for every panel of this dialog.
		mAddConfigPanel = true;
	}
	public void addConfigPanel( DevicePanel panel )	{
		mPanelConfigList.add( panel );
	}
	private boolean hasConfigPanel( DevicePanel panel )	{
		return (mAddConfigPanel || mPanelConfigList.contains( panel ) );
	}
	public void setMenuItem( JMenuItem menu_item )	{

		mMenuItem = menu_item;

	}

	public JMenuItem getMenuItem()	{

		return mMenuItem;

	}

	public enum Layout	{
		vertical,
		horizontal,
		tabbed
	};

	public void configure( DevicePanel panel )	{

		configure( panel, null );

	}

	public void configure( DevicePanel panel, String title )	{

		if( panel == null )
			configure( new DevicePanel[0], title );
		else
			configure( new DevicePanel[] { panel }, title );

	}

	public void configure( DevicePanel[] panels )	{

		configure( panels, null );


	}

	public void configure( DevicePanel[] panels, String title )	{

		configure( panels, title, Layout.vertical );

	}

	public void configure( DevicePanel[] panels, String title, Layout layout )	{

		int num_panels = 0;
		if( panels != null )
			num_panels = panels.length;

		LayoutManager lm = null;

		// vertical and horizontal use a BoxLayout on the content pane; tabbed builds its own
		// layout.
		switch( layout )	{
		case vertical:
			lm = new BoxLayout( getContentPane(), BoxLayout.Y_AXIS );
			configure( panels, title, lm );
			break;
		case horizontal:
			lm = new BoxLayout( getContentPane(), BoxLayout.X_AXIS );
			configure( panels, title, lm );
			break;
		case tabbed:
			configureTabbed( panels, title );
			break;
		}
		// A positive mMaximumHeight caps the preferred size, the current size and the maximum
		// size; the default of -1 leaves them alone. Example: with a cap of 500 and a preferred
		// height of 650, the preferred size becomes (width, 500).
		if( mMaximumHeight > 0 )	{
			if( getPreferredSize().height > mMaximumHeight )
				setPreferredSize( new Dimension( getPreferredSize().width, mMaximumHeight ) );
			if( getHeight() > mMaximumHeight )
				setSize( getSize().width, mMaximumHeight );
			setMaximumSize( new Dimension( getMaximumSize().width, mMaximumHeight ) );
		}

		
	}

	/**
	 * Components added by the last configure call, removed at the start of the next one.
	 */
	ArrayList mComponents = new ArrayList();

	public void configure( DevicePanel[] panels, String title, LayoutManager lm )	{

		disposeConfigPanels();
		mPanels = panels;
		mConfigPanel = null;
		String aux = "";
		String dev_name;

		// Clear previous components
		for( Object obj: mComponents )	{
			this.remove( (Component)obj );
		}
		mComponents.clear();

		setLayout( lm );
		for( DevicePanel panel: panels )	{
			add( panel );
			mComponents.add( panel );

			dev_name = panel.getDeviceName();
			// The title joins distinct device names with " & ": names A, B, A give "A & B". The
			// test is a substring check on the joined text, so a name contained in an earlier name
			// is left out as well.
			if( aux.length() > 0 )	{
				if( aux.contains( dev_name ) == false )
					aux += " & " + dev_name;
			}
			else
				aux += dev_name;

			if( hasConfigPanel( panel ) )	{
				try	{
					// Only devices that report a persisted configuration get a config panel; an
					// exception from the check is swallowed and the panel is shown without one.
					if( panel.getDevice().isConfigPersisted() )	{
						DeviceConfigPanel pnConfig = new DeviceConfigPanel();
						add( pnConfig );
						mComponents.add( pnConfig );
						panel.setConfigPanel( pnConfig );
					}
				}
				catch( Exception ex )	{
				}
			}
		}

		if( title == null )
			title = aux;

		setTitle( title );

		pack();
		
		enablePanels( mEnabled, mConfigPanelEnabled );		

	}

	private void configureTabbed( DevicePanel[] panels, String title )	{

		disposeConfigPanels();
		mPanels = panels;
		mConfigPanel = null;
		String aux = "";

		// Clear previous components
		for( Object obj: mComponents )	{
			this.remove( (Component)obj );
		}
		mComponents.clear();
		setLayout( new BoxLayout( getContentPane(), BoxLayout.Y_AXIS ) );
			 
		// Add one tab per panel
		JPanel tab;
		JTabbedPane tbPanel = new JTabbedPane();
		add( tbPanel );
		// Tabs scroll instead of wrapping when they do not fit.
		tbPanel.setTabLayoutPolicy( JTabbedPane.SCROLL_TAB_LAYOUT );
		mComponents.add( tbPanel );

		for( DevicePanel panel: panels )	{

			tab = new JPanel();
			tab.setLayout( new BoxLayout( tab, BoxLayout.Y_AXIS ) );
			tab.add( panel );

			// Unlike the other layouts, names are not de-duplicated here: A, B, A give "A & B &
			// A".
			if( aux.length() > 0 )
				aux += " & ";
			aux += panel.getDeviceName();

			if( hasConfigPanel( panel ) )	{
				try	{
					if( panel.getDevice().isConfigPersisted() )	{
						DeviceConfigPanel pnConfig = new DeviceConfigPanel();
						tab.add( pnConfig );
						panel.setConfigPanel( pnConfig );
					}
				}
				catch( Exception ex )	{
				}
			}

			tbPanel.add( tab );
			// Each tab is titled by its panel's getTitle rather than by the device name.
			tbPanel.setTitleAt( tbPanel.getTabCount() - 1, panel.getTitle() );
		}

		if( title == null )
			title = aux;

		setTitle( title );

		pack();
		
		enablePanels( mEnabled, mConfigPanelEnabled );		

	}

	public void configure( DeviceConfigPanel panel )	{

		configure( panel, null );

	}

	public void configure( DeviceConfigPanel panel, String title )	{

		// With mPanels cleared, update does nothing and enablePanels reaches only this standalone
		// config panel.
		mPanels = null;
		mConfigPanel = panel;
		String aux = "";
		
		// Clear previous components
		for( Object obj: mComponents )	{
			this.remove( (Component)obj );
		}
		mComponents.clear();
		
		setLayout( new BorderLayout() );		
		mComponents.add( panel );
		this.add( panel );
		
		if( title == null )
			title = panel.getDeviceName();
		
		setTitle( title );
		pack();
		
		enablePanels( mEnabled, mConfigPanelEnabled );		

	}

	public boolean isConfigured()	{
		// True after any configure call that sets either panel array or standalone panel.
		return ( mPanels != null || mConfigPanel != null );
	}
	
	public void setVisible( boolean visible )	{

		super.setVisible( visible );

		// Keeps a check-style menu item in step with the dialog's visibility.
		if( mMenuItem != null )
			mMenuItem.setSelected( visible );

	}

	public void update()	{

		if( mPanels != null )	{
			for( DevicePanel panel: mPanels )	{
				panel.update();
			}
		}

	}

	protected void enablePanels( boolean enabled, boolean config_panel_enabled )	{
		
		mEnabled = enabled;	// make sure we record the state in order to compare with setEnabled()
		mConfigPanelEnabled = config_panel_enabled;
		
		if( mPanels != null )	{
			for( DevicePanel panel: mPanels )	{
				// Device panels follow enabled, their config panels follow config_panel_enabled
				// alone, and the standalone config panel needs both: enablePanels(true, false)
				// leaves device panels on and every config panel off.
				panel.setEnabled( enabled );
				if( hasConfigPanel( panel ) )	{
					DeviceConfigPanel pnConfig = panel.getConfigPanel();
					if( pnConfig != null )
						pnConfig.setEnabled( config_panel_enabled );
				}
			}
		}
		if( mConfigPanel != null )
			mConfigPanel.setEnabled( enabled && config_panel_enabled );
		
	}
	
	private Boolean mEnabled = true;
	private Boolean mConfigPanelEnabled = true;
	
	public void setEnabled( boolean enabled, boolean config_panel_enabled )	{

		// Skips the work when both flags already match; the configure methods call enablePanels
		// directly to apply the flags to new panels.
		if( enabled != mEnabled || config_panel_enabled != mConfigPanelEnabled )	{
			enablePanels( enabled, config_panel_enabled );
		}
		
	}

	public void setEnabled( boolean enabled )	{
		
		// Sets both flags to the same value.
		this.setEnabled( enabled, enabled );
		
	}
	
	public boolean isEnabled()	{
		
		return mEnabled;
		
	}

	/**
	 * -1 or any other value of zero or below means no height cap.
	 */
	private int mMaximumHeight = -1;

	public void setMaximumHeight( int value )	{
		mMaximumHeight = value;
	}
}
