/*
 * Builds a Swing editor for a CompositeFilter, with a list of available ImageFilter classes on the
 * left and the composite's current filters on the right. Buttons instantiate the selected class by
 * reflection and append it, remove or clear filters, reorder them, toggle their enabled flag, open
 * a FilterConfigPanel dialog for the selected filter, or save and load the whole composite as XML.
 * Every handler reads and changes the shared mFilter, so configure must run before any button is
 * used. After each change, refresh rebuilds the right-hand list from the composite, and update
 * recomputes button states and notifies the optional listener. A nested dialog hosts the panel,
 * and static helpers create, configure and show it without blocking.
 */
package org.renveno.imaging;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.List;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import org.renveno.data.DataException;
import org.renveno.data.DataTools;
import org.renveno.data.SerializationXML;
import org.renveno.gui.GUITools;
import org.renveno.reflection.ReflectionTools;

public class CompositeFilterPanel extends JPanel 
{
    /** Creates new form CompositeFilterPanel */
    public CompositeFilterPanel() 
    {
        // All widget fields stay null until this call creates them, so nothing else may touch them
        // before it.
        initComponents();
    }
    
    /**
     * Composite being edited; null until configure stores it. Most handlers reach it inside try
     * blocks, so a missing composite surfaces as a caught exception.
     */
    CompositeFilter mFilter;
    /**
     * Kept parallel to mAvailableFilterList: row i of that list names the class at index i here,
     * which the add handler depends on.
     */
    ArrayList<Class> mAvailableFilters = new ArrayList<Class>();
    
    /**
     * Receives the composite after every refresh and enable change, and is also handed to any
     * configuration dialog opened from this panel.
     */
    private FilterConfigPanel.FilterConfigPanelListener mListener = null;

    public FilterConfigPanel.FilterConfigPanelListener getListerer() {
        return mListener;
    }

    public void setListerer(FilterConfigPanel.FilterConfigPanelListener listener) {
        this.mListener = listener;
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        jPanel3 = new JPanel();
        jPanel7 = new JPanel();
        jPanel5 = new JPanel();
        // An AWT List, so getSelectedIndex yields -1 when no row is selected; the handlers below
        // pass that value straight on as an index.
        mAvailableFilterList = new List();
        jLabel1 = new JLabel();
        jPanel1 = new JPanel();
        mRemoveButton = new JButton();
        mRemoveAllFiltersBurron = new JButton();
        mAddButton = new JButton();
        saveButton = new JButton();
        loadButton = new JButton();
        jPanel4 = new JPanel();
        jPanel8 = new JPanel();
        jPanel6 = new JPanel();
        mCompositeFilterElements = new List();
        jLabel2 = new JLabel();
        jPanel2 = new JPanel();
        mConfigureFilterButton = new JButton();
        mMoveUp = new JButton();
        mMoveDown = new JButton();
        btDisable = new JButton();
        btEnable = new JButton();

        setMaximumSize(new Dimension(412, 390));
        setMinimumSize(new Dimension(412, 150));
        // Splits the panel into two equal columns, filled in add order: jPanel3 (available
        // classes) first, then jPanel4 (composite contents).
        setLayout(new GridLayout(1, 2));

        jPanel5.setLayout(new BorderLayout());
        jPanel5.add(mAvailableFilterList, BorderLayout.CENTER);

        jLabel1.setText("Available Filters");
        jLabel1.setVerticalAlignment(SwingConstants.TOP);
        jPanel5.add(jLabel1, BorderLayout.PAGE_START);

        mRemoveButton.setText("<<");
        mRemoveButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                mRemoveButtonActionPerformed(evt);
            }
        });

        mRemoveAllFiltersBurron.setText("Reset");
        mRemoveAllFiltersBurron.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                mRemoveAllFiltersBurronActionPerformed(evt);
            }
        });

        mAddButton.setText(">>");
        mAddButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                mAddButtonActionPerformed(evt);
            }
        });

        saveButton.setText("Save");
        saveButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                saveButtonActionPerformed(evt);
            }
        });

        loadButton.setText("Load");
        loadButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                loadButtonActionPerformed(evt);
            }
        });

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(saveButton, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 76, Short.MAX_VALUE)
                    .addComponent(mAddButton, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 76, Short.MAX_VALUE)
                    .addComponent(mRemoveButton, GroupLayout.DEFAULT_SIZE, 76, Short.MAX_VALUE)
                    .addComponent(mRemoveAllFiltersBurron, GroupLayout.DEFAULT_SIZE, 76, Short.MAX_VALUE)
                    .addComponent(loadButton, GroupLayout.DEFAULT_SIZE, 76, Short.MAX_VALUE))
                .addContainerGap())
        );
        // Add and remove sit at the top, reset follows after an 18-pixel gap, and a stretchable
        // gap of at least 77 pixels pushes load and save to the bottom.
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(mAddButton)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(mRemoveButton)
                .addGap(18, 18, 18)
                .addComponent(mRemoveAllFiltersBurron)
                .addPreferredGap(ComponentPlacement.RELATED, 77, Short.MAX_VALUE)
                .addComponent(loadButton)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(saveButton))
        );

        GroupLayout jPanel7Layout = new GroupLayout(jPanel7);
        jPanel7.setLayout(jPanel7Layout);
        jPanel7Layout.setHorizontalGroup(
            jPanel7Layout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanel7Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanel5, GroupLayout.DEFAULT_SIZE, 150, Short.MAX_VALUE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
        // The button column starts 30 pixels down, so it begins roughly level with the list below
        // the "Available Filters" label rather than beside the label.
        jPanel7Layout.setVerticalGroup(
            jPanel7Layout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanel7Layout.createSequentialGroup()
                .addGroup(jPanel7Layout.createParallelGroup(Alignment.LEADING)
                    .addGroup(jPanel7Layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jPanel5, GroupLayout.DEFAULT_SIZE, 252, Short.MAX_VALUE))
                    .addGroup(jPanel7Layout.createSequentialGroup()
                        .addGap(30, 30, 30)
                        .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                .addContainerGap())
        );

        GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(Alignment.LEADING)
            .addComponent(jPanel7, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(Alignment.LEADING)
            .addComponent(jPanel7, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );

        add(jPanel3);

        jPanel6.setLayout(new BorderLayout());

        // Selection changes made by the user land here and recompute which buttons apply to the
        // newly selected filter.
        mCompositeFilterElements.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                mCompositeFilterElementsItemStateChanged(evt);
            }
        });
        // Fires on a double click or Enter in the list; its handler does nothing.
        mCompositeFilterElements.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                mCompositeFilterElementsActionPerformed(evt);
            }
        });
        jPanel6.add(mCompositeFilterElements, BorderLayout.CENTER);

        jLabel2.setText("Filters");
        jPanel6.add(jLabel2, BorderLayout.PAGE_START);

        mConfigureFilterButton.setText("Configure");
        mConfigureFilterButton.setFocusable(false);
        mConfigureFilterButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                mConfigureFilterButtonActionPerformed(evt);
            }
        });

        mMoveUp.setText("Move Up");
        mMoveUp.setFocusable(false);
        mMoveUp.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                mMoveUpActionPerformed(evt);
            }
        });

        mMoveDown.setText("Move Down");
        mMoveDown.setFocusable(false);
        mMoveDown.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                mMoveDownActionPerformed(evt);
            }
        });

        btDisable.setText("Disable");
        // Both toggle buttons start disabled and are only switched on once the selection handler
        // finds a real filter.
        btDisable.setEnabled(false);
        btDisable.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btDisableActionPerformed(evt);
            }
        });

        btEnable.setText("Enable");
        btEnable.setEnabled(false);
        btEnable.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btEnableActionPerformed(evt);
            }
        });

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(btDisable, GroupLayout.DEFAULT_SIZE, 89, Short.MAX_VALUE)
                    .addComponent(mConfigureFilterButton, GroupLayout.DEFAULT_SIZE, 89, Short.MAX_VALUE)
                    .addComponent(mMoveUp, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 89, Short.MAX_VALUE)
                    .addComponent(mMoveDown, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(btEnable, GroupLayout.DEFAULT_SIZE, 89, Short.MAX_VALUE))
                .addContainerGap())
        );

        // Forces configure, move up and move down to share one width, so the column stays even
        // whatever the label lengths.
        jPanel2Layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {mConfigureFilterButton, mMoveDown, mMoveUp});

        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(mConfigureFilterButton)
                .addGap(18, 18, 18)
                .addComponent(mMoveUp)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(mMoveDown)
                .addPreferredGap(ComponentPlacement.RELATED, 66, Short.MAX_VALUE)
                .addComponent(btEnable)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(btDisable)
                .addContainerGap())
        );

        GroupLayout jPanel8Layout = new GroupLayout(jPanel8);
        jPanel8.setLayout(jPanel8Layout);
        jPanel8Layout.setHorizontalGroup(
            jPanel8Layout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanel8Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanel6, GroupLayout.DEFAULT_SIZE, 146, Short.MAX_VALUE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        );
        jPanel8Layout.setVerticalGroup(
            jPanel8Layout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanel8Layout.createSequentialGroup()
                .addGroup(jPanel8Layout.createParallelGroup(Alignment.LEADING)
                    .addGroup(jPanel8Layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jPanel6, GroupLayout.DEFAULT_SIZE, 252, Short.MAX_VALUE))
                    .addGroup(jPanel8Layout.createSequentialGroup()
                        .addGap(30, 30, 30)
                        .addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                .addContainerGap())
        );

        GroupLayout jPanel4Layout = new GroupLayout(jPanel4);
        jPanel4.setLayout(jPanel4Layout);
        jPanel4Layout.setHorizontalGroup(
            jPanel4Layout.createParallelGroup(Alignment.LEADING)
            .addGroup(Alignment.TRAILING, jPanel4Layout.createSequentialGroup()
                .addComponent(jPanel8, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel4Layout.setVerticalGroup(
            jPanel4Layout.createParallelGroup(Alignment.LEADING)
            .addComponent(jPanel8, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );

        add(jPanel4);

    }//GEN-END:initComponents

    /**
     * Creates a new instance of the class whose row is selected on the left, using its no-argument
     * constructor, and appends it to the composite. With nothing selected the index is -1, so the
     * get call throws. The error is only printed to standard output and the composite is left
     * unchanged.
     */
    private void mAddButtonActionPerformed(ActionEvent evt)//GEN-FIRST:event_mAddButtonActionPerformed
    {//GEN-HEADEREND:event_mAddButtonActionPerformed
        try
        {
            mFilter.addFilter((ImageFilter)mAvailableFilters.get(mAvailableFilterList.getSelectedIndex()).newInstance());
            refresh();
        }
        catch (Exception ex)
        {
            System.out.println(ex);
        }
        
    }//GEN-LAST:event_mAddButtonActionPerformed
    
    /**
     * Configuration dialog currently open for the selected filter. The selection handler hides it
     * and drops the reference, so it never stays attached to a different filter.
     */
    FilterConfigPanel.FilterConfigDialog mFilterConfigDialog = null;

    /**
     * Opens the property editor for the selected filter. A failed lookup, such as index -1 or an
     * index past the end, is swallowed and null is passed on to showConfigDialog.
     */
    private void mConfigureFilterButtonActionPerformed(ActionEvent evt)//GEN-FIRST:event_mConfigureFilterButtonActionPerformed
    {//GEN-HEADEREND:event_mConfigureFilterButtonActionPerformed
        if (mFilter == null)
            return;
        
        ImageFilter filter = null;
        try
        {
            filter = mFilter.getFilters()[mCompositeFilterElements.getSelectedIndex()];
        }
        catch (Exception ex)
        {
        }
        mFilterConfigDialog = FilterConfigPanel.showConfigDialog(filter, (Window)getTopLevelAncestor());
        
        if (mFilterConfigDialog != null)
        {
            // Forwards this panel's listener so edits made in the dialog reach the same observer
            // as edits made here.
            mFilterConfigDialog.setListerer(mListener);
        }
        
    }//GEN-LAST:event_mConfigureFilterButtonActionPerformed
    
    
    
    /**
     * Removes by the right-hand list index, which matches the composite's order because refresh
     * builds the list from getFilters. Errors are printed, not shown.
     */
    private void mRemoveButtonActionPerformed(ActionEvent evt)//GEN-FIRST:event_mRemoveButtonActionPerformed
    {//GEN-HEADEREND:event_mRemoveButtonActionPerformed
        try
        {
            mFilter.removeFilter(mCompositeFilterElements.getSelectedIndex());
            refresh();
        }
        catch (Exception ex)
        {
            System.out.println(ex);
        }
    }//GEN-LAST:event_mRemoveButtonActionPerformed
    
    /**
     * Empties the composite and redraws. The available-class list is not affected.
     */
    private void mRemoveAllFiltersBurronActionPerformed(ActionEvent evt)//GEN-FIRST:event_mRemoveAllFiltersBurronActionPerformed
    {//GEN-HEADEREND:event_mRemoveAllFiltersBurronActionPerformed
        try
        {
            mFilter.removeAllFilters();
            refresh();
        }
        catch (Exception ex)
        {
            System.out.println(ex);
        }
    }//GEN-LAST:event_mRemoveAllFiltersBurronActionPerformed
    
    private void mCompositeFilterElementsActionPerformed(ActionEvent evt)//GEN-FIRST:event_mCompositeFilterElementsActionPerformed
    {//GEN-HEADEREND:event_mCompositeFilterElementsActionPerformed
    }//GEN-LAST:event_mCompositeFilterElementsActionPerformed
    
    private void saveButtonActionPerformed(ActionEvent evt)//GEN-FIRST:event_saveButtonActionPerformed
    {//GEN-HEADEREND:event_saveButtonActionPerformed
        saveFilter();
    }//GEN-LAST:event_saveButtonActionPerformed
    
    private void loadButtonActionPerformed(ActionEvent evt)//GEN-FIRST:event_loadButtonActionPerformed
    {//GEN-HEADEREND:event_loadButtonActionPerformed
        loadFilter();
    }//GEN-LAST:event_loadButtonActionPerformed
    
    /**
     * Recomputes every selection-dependent control. Besides user events it is called directly with
     * a null event by update and the move handlers, so the event argument must stay unused.
     */
    private void mCompositeFilterElementsItemStateChanged(ItemEvent evt)//GEN-FIRST:event_mCompositeFilterElementsItemStateChanged
    {//GEN-HEADEREND:event_mCompositeFilterElementsItemStateChanged
        // The open configuration dialog belongs to the previous selection, so it is hidden and
        // forgotten before anything else.
        if (mFilterConfigDialog != null)
        {
            mFilterConfigDialog.setVisible(false);
            mFilterConfigDialog = null;
        }

        int index = mCompositeFilterElements.getSelectedIndex();
        
        // Refresh clears the list and loses the selection, so when rows exist but none is selected
        // the first row is chosen. AWT List.select raises no ItemEvent, so this does not re-enter
        // the handler.
        if (index < 0 && mCompositeFilterElements.getItemCount() > 0)
        {
            mCompositeFilterElements.select(0);
            index = 0;
        }
        
        
        try
        {
            // With an empty list the index stays -1, and the array access throws, landing in the
            // catch below. A null mFilter ends up there too.
            ImageFilter filter = mFilter.getFilters()[index];
            String [] properties = ReflectionTools.getBeanProperties(filter.getClass());
            // Configure is only offered when the filter's class exposes at least one bean property
            // to edit.
            mConfigureFilterButton.setEnabled(properties.length > 0);
            // Exactly one of enable and disable is active, chosen from the filter's current flag.
            btEnable.setEnabled(!filter.isEnabled());
            btDisable.setEnabled(filter.isEnabled());
            
        }
        catch (Exception ex)
        {
            mConfigureFilterButton.setEnabled(false);
            btEnable.setEnabled(false);
            btDisable.setEnabled(false);
        }
        
        // Move up needs a row above; move down needs a row below. With 3 rows and index 2
        // selected, up is enabled and down is disabled, since 2 < 2 fails. With index -1 both are
        // disabled.
        mMoveUp.setEnabled(index > 0);
        mMoveDown.setEnabled(index >=0 && index < mCompositeFilterElements.getItemCount() - 1);
        
        mRemoveButton.setEnabled(index >= 0);

    }//GEN-LAST:event_mCompositeFilterElementsItemStateChanged
    
    /**
     * Captures the index before refresh, because refresh clears the list and its selection. After
     * moveFilterUp the moved filter sits at index - 1, so that row is reselected. Since select
     * raises no event, the state handler is called explicitly. For example, with 3 filters and row
     * 2 selected, refresh first reselects row 0, select(1) then moves the highlight to the moved
     * filter, and both move buttons come out enabled.
     */
    private void mMoveUpActionPerformed(ActionEvent evt)//GEN-FIRST:event_mMoveUpActionPerformed
    {//GEN-HEADEREND:event_mMoveUpActionPerformed
        try
        {
            int index = mCompositeFilterElements.getSelectedIndex();
            mFilter.moveFilterUp(index);
            refresh();
            mCompositeFilterElements.select(index - 1);
            mCompositeFilterElementsItemStateChanged(null);
        }
        catch (Exception ex)
        {
            JOptionPane.showMessageDialog(this, ex);
        }
    }//GEN-LAST:event_mMoveUpActionPerformed
    
    /**
     * Mirror of move up: the filter lands at index + 1, which is selected, and the controls are
     * recomputed. Errors here go to a message dialog rather than standard output.
     */
    private void mMoveDownActionPerformed(ActionEvent evt)//GEN-FIRST:event_mMoveDownActionPerformed
    {//GEN-HEADEREND:event_mMoveDownActionPerformed
        try
        {
            int index = mCompositeFilterElements.getSelectedIndex();
            mFilter.moveFilterDown(index);
            refresh();
            mCompositeFilterElements.select(index + 1);
            mCompositeFilterElementsItemStateChanged(null);
        }
        catch (Exception ex)
        {
            JOptionPane.showMessageDialog(this, ex);
        }
    }//GEN-LAST:event_mMoveDownActionPerformed
    
    /**
     * Turns off the selected filter and calls update, which swaps the toggle buttons and notifies
     * the listener. The list shows only class names, so no refresh is needed.
     */
    private void btDisableActionPerformed(ActionEvent evt)//GEN-FIRST:event_btDisableActionPerformed
    {//GEN-HEADEREND:event_btDisableActionPerformed
        try
        {
            int index = mCompositeFilterElements.getSelectedIndex();
            ImageFilter filter = mFilter.getFilters()[index];
            filter.setEnabled(false);
            update();
        }
        catch (Exception ex)
        {
            JOptionPane.showMessageDialog(this, ex);
        }
    }//GEN-LAST:event_btDisableActionPerformed
    
    /**
     * Same as disable but sets the flag to true. A failed index lookup is reported in a message
     * dialog.
     */
    private void btEnableActionPerformed(ActionEvent evt)//GEN-FIRST:event_btEnableActionPerformed
    {//GEN-HEADEREND:event_btEnableActionPerformed
        try
        {
            int index = mCompositeFilterElements.getSelectedIndex();
            ImageFilter filter = mFilter.getFilters()[index];
            filter.setEnabled(true);
            update();
        }
        catch (Exception ex)
        {
            JOptionPane.showMessageDialog(this, ex);
        }
    }//GEN-LAST:event_btEnableActionPerformed
    
    
    /**
     * Class.getClasses returns the public member classes and interfaces of ImageFilter, including
     * inherited public members. By default, then, only filters declared as members of ImageFilter
     * are offered.
     */
    public void configure(CompositeFilter filter)
    {
        configure(filter,ImageFilter.class.getClasses());
    }
    
    /**
     * Stores the composite, keeps only classes that are ImageFilter subtypes accepted by
     * ReflectionTools.isJavaBean, and passes their fully qualified names through
     * DataTools.orderStringArray. It then resolves them back to classes in that array's order,
     * lists the ones in ImageFilter's package first, and finally redraws the composite list.
     */
    public void configure(CompositeFilter filter,Class [] classes)
    {
        java.util.ArrayList<String> class_list = new java.util.ArrayList<String>();
        mFilter = filter;
        
        for (Class c:classes)
        {
            if (ImageFilter.class.isAssignableFrom(c) && ReflectionTools.isJavaBean(c))
            {
                class_list.add(c.getName());
            }
        }
        String [] ordered_class_names = class_list.toArray(new String[0]);
        
        DataTools.orderStringArray(ordered_class_names);
        
        Class [] ordered_classes = new Class[ordered_class_names.length];
        
        for (int i = 0; i < ordered_class_names.length; i++)
        {
            try
            {
                // Resolves each name again through the caller's class loader. A failure leaves
                // null in that slot.
                ordered_classes[i] = Class.forName(ordered_class_names[i]);
            }
            catch (Exception ex)
            {
                ordered_classes[i] = null;
            }
        }

        // Filters of this package first, then the others
        for (int i = 0; i < ordered_classes.length; i++)
        {
            // Member classes of ImageFilter share its package, so they all fall into this first
            // pass.
            if (ordered_classes[i].getPackage().equals(ImageFilter.class.getPackage()))
            {
                addFilterClass(ordered_classes[i]);
            }
        }
        for (int i = 0; i < ordered_classes.length; i++)
        {
            if (!ordered_classes[i].getPackage().equals(ImageFilter.class.getPackage()))
            {
                addFilterClass(ordered_classes[i]);
            }
        }
        
        refresh();
    }
    
    /**
     * Appends the display name and the class together, keeping row i of the visible list and index
     * i of mAvailableFilters pointing at the same class.
     */
    private void addFilterClass(Class filter_class)
    {
        mAvailableFilterList.add(ReflectionTools.getShortClassName(filter_class.getCanonicalName()));
        mAvailableFilters.add(filter_class);
    }
    
    /**
     * Recomputes the controls before notifying, so the listener sees the panel in its updated
     * state.
     */
    private void update()
    {
        mCompositeFilterElementsItemStateChanged(null);
        
        if (mListener != null)
            mListener.onFilterConfigChanged(mFilter);
    }
    
    /**
     * Rebuilds the right-hand list so that row i always shows mFilter.getFilters()[i], the
     * correspondence every index-based handler relies on. It must be called after any change to
     * the composite's contents or order. Clearing the list drops the selection, and update then
     * picks the first row again.
     */
    public void refresh()
    {
        mCompositeFilterElements.removeAll();
        for (ImageFilter f:mFilter.getFilters() )
        {
            mCompositeFilterElements.add(ReflectionTools.getShortClassName(f.getClass().getCanonicalName()));
        }
        update();
    }
    
    /**
     * Writes the whole composite through SerializationXML. Failures propagate to the caller as
     * DataException.
     */
    public void saveFilter(String filename) throws DataException
    {
        SerializationXML.writeToFile(mFilter,filename);
    }
    
    /**
     * Interactive save starting in the working directory. Cancelling writes nothing, and any error
     * is shown in a message dialog.
     */
    public void saveFilter()
    {
        try
        {
            JFileChooser filechooser = new JFileChooser(".");
            if (filechooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION)
            {
                saveFilter(filechooser.getSelectedFile().getAbsolutePath());
            }
        }
        catch (Exception ex)
        {
            JOptionPane.showMessageDialog(this, ex);
        }
    }
    
    /**
     * The cast fails with ClassCastException, not DataException, if the file holds an object of
     * another type.
     */
    public void loadFilter(String filename) throws DataException
    {
        CompositeFilter filter = (CompositeFilter)SerializationXML.readFromFile(filename);
        loadFilter(filter);
    }
    
    /**
     * Empties the composite held in mFilter and adds the given filters to it, so any caller
     * holding the object passed to configure sees the loaded contents.
     */
    public void loadFilter(CompositeFilter filter)
    {
        mFilter.removeAllFilters();
        
        for (ImageFilter f:filter.getFilters())
        {
            mFilter.addFilter(f);
        }
        
        refresh();
    }
    
    /**
     * Interactive load; cancelling leaves the composite untouched, and errors go to a message
     * dialog.
     */
    public void loadFilter()
    {
        try
        {
            JFileChooser filechooser = new JFileChooser(".");
            if (filechooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
            {
                loadFilter(filechooser.getSelectedFile().getAbsolutePath());
            }
        }
        catch (Exception ex)
        {
            JOptionPane.showMessageDialog(this, ex);
        }
        
    }
    
    /**
     * Dialog that hosts exactly one panel and forwards calls to it. The constructor is private, so
     * instances come from showCompositeFilterDialog.
     */
    public static class CompositeFilterDialog extends JDialog
    {
        final CompositeFilterPanel mPanel;

        private CompositeFilterDialog(Window parent,boolean modal)
        {
            super(parent);
            
            // The static helper passes false, so setVisible returns at once and the caller keeps
            // control.
            setModal(modal);
            
            setTitle("Composite Filter");
            
            mPanel = new CompositeFilterPanel();
            add(mPanel);
            
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            // Sized from the panel's preferred size and locked, so the panel's fixed layout is not
            // stretched.
            setSize(mPanel.getPreferredSize());
            setResizable(false);
        }    
        
        public void configure(CompositeFilter filter,Class [] classes)
        {
           mPanel.configure(filter, classes); 
        }
        
        public FilterConfigPanel.FilterConfigPanelListener getListerer() 
        {
            return mPanel.getListerer();
        }

        public void setListerer(FilterConfigPanel.FilterConfigPanelListener listener) 
        {
            mPanel.setListerer(listener);
        }
        
        public void loadFilter(String filename) throws DataException
        {
            mPanel.loadFilter(filename);
        }
    
        public void saveFilter(String filename) throws DataException
        {
            mPanel.saveFilter(filename);
        }
    
        public void loadFilter(CompositeFilter filter)
        {
            mPanel.loadFilter(filter);
        }
    }
    
    public static CompositeFilterDialog showCompositeFilterDialog(CompositeFilter filter,Window parent)
    {
        return showCompositeFilterDialog(filter, ImageFilter.class.getClasses(), parent);
    }
    
    /**
     * Creates a non-modal dialog and configures it before showing, so both lists are filled on
     * first paint. It applies the look and feel, centres the dialog over the parent when there is
     * one, and shows it. Any exception is reported and null is returned, so callers must check the
     * result.
     */
    public static CompositeFilterDialog showCompositeFilterDialog(CompositeFilter filter,Class [] classes,Window parent)
    {
        try 
        {
            CompositeFilterDialog dlg = new CompositeFilterDialog(parent,false);
            dlg.configure(filter,classes);
            GUITools.updateLookAndFeel(dlg);
            if (parent != null)
            {
                GUITools.centerComponent(parent, dlg);
            }
            dlg.setVisible(true);
            return dlg;
        }
        catch (Exception ex) {
            JOptionPane.showMessageDialog(parent, ex);
        }
        
        return null;
    }

    // Variables declaration//GEN-BEGIN:variables
    private JButton btDisable;
    private JButton btEnable;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanel4;
    private JPanel jPanel5;
    private JPanel jPanel6;
    private JPanel jPanel7;
    private JPanel jPanel8;
    private JButton loadButton;
    private JButton mAddButton;
    /**
     * Row i names the class at index i of mAvailableFilters.
     */
    private List mAvailableFilterList;
    /**
     * Row i shows the class of filter i in mFilter, as rebuilt by refresh.
     */
    private List mCompositeFilterElements;
    private JButton mConfigureFilterButton;
    private JButton mMoveDown;
    private JButton mMoveUp;
    private JButton mRemoveAllFiltersBurron;
    private JButton mRemoveButton;
    private JButton saveButton;
    // End of variables declaration//GEN-END:variables
    
    
    public static void main(String [] args)
    {
        try
        {
            // Falls back silently to the default look and feel if the system one cannot be set.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch (Exception ex)
        {
            
        }
        CompositeFilter comp = new CompositeFilter();
        CompositeFilterPanel panel = new CompositeFilterPanel();
        javax.swing.JFrame f = new javax.swing.JFrame();
        // Must come before the frame is shown, because refresh reads the composite and would fail
        // while mFilter is null.
        panel.configure(comp);
        f.add(panel);
        f.setVisible(true);
        // Sizes the frame to the panel's preferred size once it is visible, and closing the frame
        // ends the program.
        f.setSize(panel.getPreferredSize());
        f.setDefaultCloseOperation(javax.swing.JFrame.EXIT_ON_CLOSE);
    }
}
