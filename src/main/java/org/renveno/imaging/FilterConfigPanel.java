/*
 * Builds a Swing form that edits an image filter's bean properties through reflection and writes
 * them back when Apply is pressed. configure finds each property's getter and adds one label and
 * one input per property: a check box for primitive boolean, a combo box for enums and a text
 * field otherwise. It fills parallel arrays of names, types and inputs, which the Apply handler
 * then walks to call the matching "set" methods, so configure must run before Apply is used.
 * FilterConfigDialog wraps the panel in a fixed-size window, and showConfigDialog creates, centres
 * and shows it.
 */
package org.renveno.imaging;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Method;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;

import layout.SpringUtilities;

import org.renveno.data.DataTools;
import org.renveno.gui.GUITools;
import org.renveno.reflection.ReflectionTools;

/**
 * Provides user interface to configure ImageFilters
 *
 */
public class FilterConfigPanel extends JPanel
{
	/**
	 * Number of properties from the last configure call; it sizes every array below and bounds the
	 * Apply loop.
	 */
	int mPropertyNumber;
	ImageFilter mFilter;
	JLabel[] labelList;
	JComponent[] inputList;

	/**
	 * Getter return types, one per property, used both to pick the input widget and to look up the
	 * setter that takes the same type.
	 */
	Class[] parameterTypes;
	/**
	 * Property names as returned by ReflectionTools.getBeanProperties, used as the suffix after
	 * get, is and set; index i here matches index i in labelList, inputList and parameterTypes.
	 */
	String[] mPropertyList;

	public FilterConfigPanel()
	{
		initComponents();
	}

	/**
	 * Optional; while null, Apply only updates and refreshes the filter.
	 */
	private FilterConfigPanelListener mListener = null;

	public FilterConfigPanelListener getListerer()
	{
		return mListener;
	}

	public void setListerer(FilterConfigPanelListener listener)
	{
		mListener = listener;
	}


	/**
	 * This method is called from within the constructor to
	 * initialize the form.
	 */
	//<editor-fold defaultstate="collapsed" desc=" Generated Code ">//GEN-BEGIN:initComponents
	private void initComponents()
	{

		jPanel1 = new JPanel();
		mOKButton = new JButton();
		jPanel4 = new JPanel();
		mainPanel = new JPanel();

		setBorder(BorderFactory.createEtchedBorder());
		setFocusable(false);
		// The width is held at 250 pixels in all three size hints; only the height may vary, up to
		// 1000.
		setMaximumSize(new Dimension(250, 1000));
		setMinimumSize(new Dimension(250, 50));
		setPreferredSize(new Dimension(250, 50));

		jPanel1.setMaximumSize(new Dimension(139, 28));
		jPanel1.setMinimumSize(new Dimension(139, 28));
		jPanel1.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 0));

		mOKButton.setText("Apply");
		mOKButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				mOKButtonActionPerformed(evt);
			}
		});
		jPanel1.add(mOKButton);

		// mainPanel starts with an empty GroupLayout of fixed gaps; configure replaces it with a
		// SpringLayout before adding property rows.
		GroupLayout mainPanelLayout = new GroupLayout(mainPanel);
		mainPanel.setLayout(mainPanelLayout);
		mainPanelLayout.setHorizontalGroup(
			mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGap(0, 236, Short.MAX_VALUE)
		);
		mainPanelLayout.setVerticalGroup(
			mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGap(0, 285, Short.MAX_VALUE)
		);

		GroupLayout jPanel4Layout = new GroupLayout(jPanel4);
		jPanel4.setLayout(jPanel4Layout);
		jPanel4Layout.setHorizontalGroup(
			jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanel4Layout.createSequentialGroup()
				.addComponent(mainPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addContainerGap())
		);
		jPanel4Layout.setVerticalGroup(
			jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanel4Layout.createSequentialGroup()
				.addComponent(mainPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addContainerGap())
		);

		GroupLayout layout = new GroupLayout(this);
		setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(jPanel4, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
			.addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, 246, Short.MAX_VALUE)
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addComponent(jPanel4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
	}// </editor-fold>//GEN-END:initComponents

	/**
	 * Each setter is found by "set" plus the property name and the stored getter type, and its
	 * value is read from the widget kind chosen in configure. If any lookup, conversion or call
	 * throws, the loop stops: earlier properties stay applied, later ones are untouched, and the
	 * exception is shown in a message box.
	 */
	private void mOKButtonActionPerformed(ActionEvent evt)//GEN-FIRST:event_mOKButtonActionPerformed
	{
		try
		{
			for(int i = 0;i < mPropertyNumber;i++)
			{
				final Method m = mFilter.getClass().getMethod("set" + mPropertyList[i], parameterTypes[i]);

				if(parameterTypes[i] == boolean.class )
					m.invoke(mFilter, ((JCheckBox)inputList[i]).isSelected() );
				else if(parameterTypes[i].isEnum())
					m.invoke(mFilter, ((JComboBox)inputList[i]).getSelectedItem() );
				else
				{
					Object param = new Object();
					param = ((JTextField)inputList[i]).getText() ;
					// The text is converted to the setter's parameter type by
					// DataTools.convertClass, so a double property receives a converted value
					// rather than the String typed in.
					m.invoke(mFilter, DataTools.convertClass(param, parameterTypes[i]) );
				}

				// Refresh and the listener run inside the loop, once per property, so a filter
				// with three properties is refreshed and reported three times per click.
				mFilter.refresh();
				if(mListener != null)
					mListener.onFilterConfigChanged(mFilter);
			}
		}
		catch(Exception ex)
		{
			JOptionPane.showMessageDialog(this, ex);
		}
		new JDialog();
	}//GEN-LAST:event_mOKButtonActionPerformed

	public Dimension getPanelSize()
	{
		return mainPanel.getPreferredSize();
	}

	/**
	 * Rebuilds the form for the given filter and allocates the arrays the Apply handler relies on.
	 */
	public void configure(ImageFilter filter)
	{
		mFilter = filter;
		mPropertyList = ReflectionTools.getBeanProperties(filter.getClass());

		parameterTypes = new Class[mPropertyList.length];
		mPropertyNumber = mPropertyList.length;
		labelList = new JLabel[mPropertyNumber];
		inputList = new JComponent[mPropertyNumber];

		mainPanel.setLayout(new SpringLayout());
		// The height grows 25 pixels per property plus 100; four properties give 250 by 200, which
		// FilterConfigDialog copies as its own size.
		setSize(new Dimension(250, (mPropertyNumber * 25) + 100));

		for(int i = 0;i < mPropertyNumber;i++ )
		{
			Object value = null;
			Method m = null;

			try
			{
				// "get" is tried first and "is" only when that lookup throws; if neither exists m
				// stays null, the invoke below throws and is ignored, and no row is added for this
				// property.
				m = filter.getClass().getMethod("get" + mPropertyList[i]);
			}
			catch(Exception ex)
			{
				try
				{
					m = filter.getClass().getMethod("is" + mPropertyList[i]);
				}
				catch(Exception e)
				{
				}
			}
			try
			{
				value = m.invoke(filter);
			}
			catch(Exception ex)
			{
			}

			if(m != null)
			{
				labelList[i] = new JLabel();
				labelList[i].setHorizontalAlignment(SwingConstants.RIGHT);
				labelList[i].setText(mPropertyList[i]);
				mainPanel.add(labelList[i]);

				Class type = m.getReturnType();
				parameterTypes[i] = type;
				// Only primitive boolean gets a check box; a Boolean wrapper property falls
				// through to the text field.
				if(type == boolean.class)
				{
					inputList[i] = new JCheckBox();
					if(value != null)
						((JCheckBox)inputList[i]).setSelected((Boolean)value);
					mainPanel.add(inputList[i]);
				}
				else if(type.isEnum())
				{
					inputList[i] = new JComboBox();
					final DefaultComboBoxModel model = new DefaultComboBoxModel();

					// getEnumConstants lists constants in declaration order, which becomes the
					// combo order; the getter's current value is then selected if it returned one.
					for(Object object : type.getEnumConstants())
					{
						model.addElement(object);
					}

					((JComboBox)inputList[i]).setModel(model);
					if(value != null)
						((JComboBox)inputList[i]).setSelectedItem(value);
					mainPanel.add(inputList[i]);
				}
				else
				{
					inputList[i] = new JTextField();
					if(value != null)
						((JTextField)inputList[i]).setText(String.valueOf(value));
				}
				mainPanel.add(inputList[i]);
			}
		}
		// Arranges the added components as a grid with two columns, label and input, starting 10
		// pixels in from the top left with 3-pixel gaps between cells.
		SpringUtilities.makeCompactGrid(mainPanel, mPropertyNumber, 2, //rows, cols
				10, 10, //initX, initY
				3, 3);
		setOpaque(true);
		mainPanel.setOpaque(true);
	}

	public interface FilterConfigPanelListener
	{
		public void onFilterConfigChanged(ImageFilter filter);
	}

	public static class FilterConfigDialog extends JDialog
	{
		final FilterConfigPanel mPanel;

		ImageFilter mFilter;

		private FilterConfigDialog(final Window parent, final boolean modal)
		{
			this(null, parent, modal);
		}

		/**
		 * Configures the panel only when a filter is given, titles the window after the filter's
		 * short class name, and takes its size from the size configure set on the panel.
		 */
		private FilterConfigDialog(final ImageFilter filter, final Window parent, final boolean modal)
		{
			super(parent);
			setModal(modal);

			mPanel = new FilterConfigPanel();

			if(filter != null)
				setFilter(filter);

			setTitle(ReflectionTools.getShortClassName(mFilter.getClass().getSimpleName()) + " Configuration");
			add(mPanel);

			setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

			setSize(mPanel.getSize());
			setResizable(false);
		}

		public void setFilter(ImageFilter filter)
		{
			mFilter = filter;
			mPanel.configure(mFilter);
		}

		public FilterConfigPanelListener getListerer()
		{
			return mPanel.getListerer();
		}

		public void setListerer(FilterConfigPanelListener listener)
		{
			mPanel.setListerer(listener);
		}
	}

	/**
	 * Opens a non-modal configuration window for the filter, centred on parent when one is given.
	 * Returns null without opening anything when the filter has no bean properties, or when
	 * building the window throws, after showing the exception in a message box.
	 */
	public static FilterConfigDialog showConfigDialog(ImageFilter filter, Window parent)
	{
		// no configuration settings returns zero length array
		if(ReflectionTools.getBeanProperties(filter.getClass()).length == 0)
			return null;

		FilterConfigDialog dlg;
		try
		{
			dlg = new FilterConfigDialog(filter, parent, false);

			GUITools.updateLookAndFeel(dlg);

			if(parent != null)
				GUITools.centerComponent(parent, dlg);

			dlg.setVisible(true);
			return dlg;
		}
		catch(Exception ex)
		{
			JOptionPane.showMessageDialog(parent, ex);
		}
		return null;
	}
	// Variables declaration//GEN-BEGIN:variables
	private JPanel jPanel1;
	private JPanel jPanel4;
	private JButton mOKButton;
	private JPanel mainPanel;
	// End of variables declaration//GEN-END:variables
}
