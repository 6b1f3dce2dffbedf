/*
 * Single-selection table that tracks two rows: a current row, set by the caller and painted in the
 * full selection colour, and the selected row, painted lighter. setColumns installs a fresh model
 * and the custom renderer. append, updateRowData and clear change the model and then call update,
 * which drops an out-of-range current row, enables the optional navigation buttons and copies the
 * table's selection into mSelectedRow. Mouse and key listeners also call update, and one listener
 * is told of selection changes, double clicks and single-cell edits.
 */
package org.renveno.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.plaf.basic.BasicTableUI;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.renveno.data.DataTools;

import javax.swing.UIManager;

public class NavigationTable extends JTable implements TableModelListener
{
	/**
	 * Works only inside a NavigationTable, since it casts the table to read mCurrentRow and the
	 * colour getters.
	 */
	public static class NavigationTableRenderer extends DefaultTableCellRenderer
	{
		@Override
		public Component getTableCellRendererComponent(JTable table,
			Object value, boolean isSelected, boolean hasFocus, int row,
			int column)
		{
			Component comp = null;
			// A null cell value has no class and is drawn by the label renderer.
			Class cls = value != null ? value.getClass() : null;
			// Boolean values use the table's default Boolean renderer, a check box; everything
			// else uses this label, which super returns as comp.
			if (cls == Boolean.class)
			{
				comp = table.getDefaultRenderer(value.getClass()).getTableCellRendererComponent(table, value,
																							  isSelected, hasFocus,
																							  row, column);
			}
			else
				comp = super.getTableCellRendererComponent(table, value,
																					   isSelected, hasFocus,
																					   row, column);

			NavigationTable nav_table = (NavigationTable) table;
			// The current row wins over selection, so a row that is both shows the current-row
			// colours.
			if (row == nav_table.mCurrentRow)
			{
				comp.setBackground(((NavigationTable)table).getCurrentRowBackgroundColor());
				comp.setForeground(((NavigationTable)table).getCurrentRowForegroundColor());
			}
			else if (isSelected)
			{
				comp.setBackground(((NavigationTable)table).getSelectedRowBackgroundColor());
				comp.setForeground(((NavigationTable)table).getSelectedRowForegroundColor());
			}
			else
			{
				comp.setBackground(table.getBackground());
				comp.setForeground(table.getForeground());
			}

			// Selected cells get the focus border whether or not they hold focus; for labels
			// setBorder acts on this renderer, which is the returned comp.
			if (isSelected)
			{
				if (cls == Boolean.class)
					((JComponent)comp).setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
				else
					setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
			}
			else
			{
				if (cls == Boolean.class)
					((JComponent)comp).setBorder(UIManager.getBorder("Table.cellNoFocusBorder"));
				else
					setBorder(UIManager.getBorder("Table.cellNoFocusBorder"));
			}

			return comp;
		}
	}

    public static interface NavigationTableListener
	{
		public void onNavigationTableSelectionChanged(NavigationTable table, int row);
		public void onNavigationTableDoubleClicked(NavigationTable table, int row);
		public void onNavigationTableCellEdited(NavigationTable table, int row, int column, Object value);
	}

    private NavigationTableListener mListener = null;

	public void setListener(NavigationTableListener listener)
	{
		mListener = listener;
	}

	public NavigationTableListener getListener()
	{
		return mListener;
	}

	/**
	 * -1 means none in both fields; mSelectedRow holds the last selection reported to the
	 * listener.
	 */
	int mCurrentRow = -1;
	int mSelectedRow = -1;

	Color mBackColorCurrent = null;
	Color mBackColorSelected = null;
	Color mBackColor = null;

	public NavigationTable()
	{
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		getTableHeader().setReorderingAllowed(false);
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		setUI(new NavigationTableTableUI());
		addMouseListener(new NavigationTableMouseListener());
		addKeyListener(new NavigationTableKeyListener());
		// Models installed later by setColumns are registered by JTable.setModel, which adds the
		// table itself as their listener.
		getModel().addTableModelListener(this);
	}

	public class ColumnInfo
	{
		public ColumnInfo(String title, Class type)
		{
			this.title = title;
			this.type = type;
		}

		String title;
		Class type;
	}

	/**
	 * Every column gets String.class and no editable array, so all cells are read-only and no
	 * check boxes are drawn.
	 */
	public void setColumns(String[] column_titles)
	{
		Class[] column_types = new Class[column_titles.length];
		for (int i = 0; i < column_titles.length; i++)
			column_types[i] = String.class;
		setColumns(column_titles, column_types);
	}

	public Color getSelectedRowBackgroundColor()
	{
		// Selected rows use the selection colour lightened through GUITools with 0.65, keeping
		// them apart from the current row's colour.
		return GUITools.getLighterColor(getSelectionBackground(), 0.65);
	}

	public Color getCurrentRowBackgroundColor()
	{
		return getSelectionBackground();
	}

	public Color getSelectedRowForegroundColor()
	{
		return getSelectionForeground();
	}

	public Color getCurrentRowForegroundColor()
	{
		return getSelectionForeground();
	}

    private class NavigationTableModel extends DefaultTableModel
	{
		final Class[] mColumnTypes;
		final boolean[] mEditableColumns;

		NavigationTableModel(Object[][] data, String[] column_titles, Class[] column_types, boolean[] editable_columns)
        {
			super(data, column_titles);
			mColumnTypes = (Class[])DataTools.copyArray(column_types);
			// The editable array is kept as passed, so later changes by the caller change
			// editability; column_types needs an entry per column or getColumnClass throws.
			mEditableColumns = editable_columns;
        }

		@Override
        public Class<?> getColumnClass(int columnIndex)
        {
			return mColumnTypes[columnIndex];
		}

		@Override
        public boolean isCellEditable(int rowIndex, int columnIndex)
        {
			// A null array makes every cell read-only.
			if (mEditableColumns != null  &&  mEditableColumns[columnIndex] == true)
				return true;
			return false;
        }
	}

	@Override
	public void tableChanged(TableModelEvent e)
	{
		// JTable's own handling runs first so the view matches the model before the listener is
		// told.
		super.tableChanged(e);

		// Report single-cell edits of editable cells to the listener
		if (e.getType() == TableModelEvent.UPDATE  &&  e.getColumn() >= 0  &&  e.getFirstRow() >= 0  &&  e.getFirstRow() == e.getLastRow())
		{
			int col = e.getColumn();
			int row = e.getFirstRow();

			TableModel model = getModel();
			// DefaultTableModel.setValueAt fires exactly this single-cell update, so writes by
			// updateRowData to editable columns are reported too; row inserts and deletes are not.
			if (model.isCellEditable(row, col))
			{
				Object value = getModel().getValueAt(row, col);
				if (mListener != null)
					mListener.onNavigationTableCellEdited(this, row, col, value);
			}
		}
	}

	public void setColumns(String[] column_titles, Class[] column_types)
	{
		setColumns(column_titles, column_types, null);
	}

	public void setColumns(String[] column_titles, Class[] column_types, boolean[] editable_columns)
	{
		Object[][] data = new Object[0][column_titles.length];

		NavigationTableModel model = new NavigationTableModel(data, column_titles, column_types, editable_columns);
		setModel(model);

		// The renderer is set after setModel because setModel rebuilds the column objects from the
		// new model, discarding renderers set on the old ones.
		NavigationTableRenderer renderer = new NavigationTableRenderer();
		mBackColor = renderer.getBackground();
		for (int i = 0; i < getColumnCount(); i++)
			getColumnModel().getColumn(i).setCellRenderer(renderer);
	}

	JButton btNext = null;
	JButton btPrev = null;
	JButton btMoveTo = null;
	JButton btRemove = null;
	/**
	 * Any button may be null and is then skipped; their enabled state is set on the next update.
	 */
	public void setNavigationButtons(JButton next, JButton prev, JButton move_to, JButton remove)
	{
		btNext = next;
		btPrev = prev;
		btRemove = remove;
		btMoveTo = move_to;
	}

	public int getTableRows()
	{
		// Needs the model to be a DefaultTableModel, as setColumns installs.
		return ((DefaultTableModel)getModel()).getRowCount();
	}

	public void resetSelectedTableRow()
	{
		setSelectedTableRow(-1);
	}
	
	private void _setSelectedTableRow(int row)
	{
		// The listener hears only real changes.
		if (row != mSelectedRow)
		{
			mSelectedRow = row;
			if (mListener != null)
				mListener.onNavigationTableSelectionChanged(this, row);
		}
	}

	public void setSelectedTableRow(int row)
	{
		// Does nothing on an empty table. Otherwise the selection is cleared first, reporting -1
		// if a row was selected, then the new row is selected and reported: reselecting row 2
		// tells the listener -1 and then 2. A row outside 0..rows-1 leaves nothing selected but is
		// still stored and reported.
		int rows = getTableRows();
		if (rows > 0)
		{
			resetCurrentTableRow();
			if (row >= 0  &&  row < rows)
				this.setRowSelectionInterval(row, row);
			_setSelectedTableRow(row);
		}
	}

	public int getSelectedTableRow()
	{
		if (getTableRows() <= 0)
			return -1;
		return this.getSelectedRow();
	}

	public void setCurrentTableRow(int row)
	{
		// update turns an out-of-range value into -1: with 3 rows, setCurrentTableRow(5) leaves
		// -1.
		mCurrentRow = row;
		update();
	}

	public int getCurrentTableRow()
	{
		return mCurrentRow;
	}

	/**
	 * Clears the row selection and reports -1; mCurrentRow is left for update to check.
	 */
	public void resetCurrentTableRow()
	{
		if (this.getRowCount() > 0)
		{
			this.removeRowSelectionInterval(0, this.getRowCount() - 1);
			_setSelectedTableRow(-1);
		}

		update();
	}

	public boolean hasNextRow()
	{
		// True when the current row has a row after it: with 3 rows, current 1 gives true and
		// current 2 false.
		return getCurrentTableRow() >= 0  &&  getCurrentTableRow() < getTableRows() - 1;
	}

	public boolean hasPrevRow()
	{
		return getCurrentTableRow() >= 0  &&  getCurrentTableRow() > 0;
	}

	public void clear()
	{
        DefaultTableModel table_model = (DefaultTableModel)getModel();
		// With no rows left, update also resets the current row to -1.
		table_model.setRowCount(0);
		_setSelectedTableRow(-1);

		update();
	}

	public void append(Object[] data)
	{
        DefaultTableModel table_model = (DefaultTableModel)getModel();
		table_model.addRow(data);
		update();
	}

	public void updateRowData(int row, Object[] data)
	{
        DefaultTableModel table_model = (DefaultTableModel)getModel();
		// data must not be longer than the column count; only cells that differ by Objects.equals
		// are written, so unchanged cells fire no model event.
		for (int col = 0; col < data.length; col++)
			if (!Objects.equals(table_model.getValueAt(row, col), data[col]))
				table_model.setValueAt(data[col], row, col);

		update();
	}

	public void update()
	{
		// The current row is clamped first so Next and Previous are judged against a valid row;
		// the repaint redraws the row colours.
		updateCurrentTableRow();
		updateTableButtons();
		if (getSelectedRow() != mSelectedRow)
			_setSelectedTableRow(getSelectedRow());
		repaint();
	}

	private void updateTableButtons()
	{
		// Next and Previous follow the current row, Remove and Move to follow the selection.
		if (btNext != null)
			btNext.setEnabled(hasNextRow());
		if (btPrev != null)
			btPrev.setEnabled(hasPrevRow());
		if (btRemove != null)
			btRemove.setEnabled(getSelectedTableRow() >= 0);
		if (btMoveTo != null)
			btMoveTo.setEnabled(getSelectedTableRow() >= 0);
	}

	public void updateCurrentTableRow()
	{
		int rows = getTableRows();
		if (mCurrentRow >= rows  ||  mCurrentRow < 0)
			mCurrentRow = -1;
	}

	/**
	 * Installed in the constructor in place of the look-and-feel table UI.
	 */
	private class NavigationTableTableUI extends BasicTableUI
	{
		public NavigationTableTableUI()
		{
		}
	}

	private class NavigationTableKeyListener implements KeyListener
	{
		public void keyTyped(KeyEvent e)
		{
		}

		public void keyPressed(KeyEvent e)
		{
			if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
				resetCurrentTableRow();
		}

		public void keyReleased(KeyEvent e)
		{
			// Any other key runs update on release, after the table has moved its selection on
			// press, so arrow-key moves reach the listener and the buttons.
			if (e.getKeyCode() != KeyEvent.VK_ESCAPE)
				update();
		}
	}

	private class NavigationTableMouseListener implements MouseListener
	{
		public void mouseClicked(MouseEvent e)
		{
			// Reports mSelectedRow, the selection last copied by update, which is -1 if nothing
			// was selected.
			if (e.getClickCount() == 2)
			{
				if (mListener != null)
					mListener.onNavigationTableDoubleClicked(NavigationTable.this, mSelectedRow);
			}
		}

		public void mousePressed(MouseEvent e)
		{
			// Keeps the buttons and the reported selection in step with clicks.
			update();
		}

		public void mouseReleased(MouseEvent e)
		{
		}

		public void mouseEntered(MouseEvent e)
		{
		}

		public void mouseExited(MouseEvent e)
		{
		}
	}
}
