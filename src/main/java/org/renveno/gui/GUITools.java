/*
 * Gathers static Swing helpers for the project's windows: modal message, input and password boxes,
 * file choosers with extension filters, look-and-feel switching and colours, component walking,
 * spinners with side arrows, painting, scrolling and trees. The tree helpers mirror nested
 * Object[] data into a DefaultTreeModel that updateTree marks with a client property, so later
 * calls edit the same nodes in place, and navigate and isExpanded look nodes up by their path of
 * names. setHorizontalSpinners has to run again after updateLookAndFeel, because refreshing a
 * spinner's UI puts the look and feel's own spinner UI back.
 */
package org.renveno.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JScrollBar;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.RootPaneContainer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.plaf.basic.BasicSpinnerUI;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.renveno.data.Logger;

/**
 * Static helpers for the windows, panels and dialogs of the project: message boxes, file
 * choosers, look and feel, trees, scrolling and painting.
 */
public class GUITools {

    public static boolean isHeadless() {
        return GraphicsEnvironment.isHeadless();
    }

    // Message boxes ------------------------------------------------------------------------------
    public static void showMessageBox(Component parent, String title, String msg) {
        JOptionPane.showMessageDialog(parent, msg, title, JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * @param type JOptionPane option type, e.g. YES_NO_OPTION
     * @return the JOptionPane answer, e.g. YES_OPTION
     */
    public static int showOptionBox(Component parent, String title, String msg, int type) {
        return JOptionPane.showConfirmDialog(parent, msg, title, type);
    }

    /**
     * @return the text entered, or null if cancelled
     */
    public static String showInputBox(Component parent, String title, String msg) {
        return JOptionPane.showInputDialog(parent, msg, title, JOptionPane.QUESTION_MESSAGE);
    }

    /**
     * @return the password entered, or null if cancelled
     */
    public static String showPasswordBox(Component parent, String msg) {
        JPasswordField field = new JPasswordField();
        // The field takes the focus when the dialog shows, so typing goes into it.
        JOptionPane pane = new JOptionPane(new Object[]{msg, field}, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION) {
            public void selectInitialValue() {
                field.requestFocusInWindow();
            }
        };
        // createDialog gives a modal dialog, so setVisible blocks until the user closes it; only
        // then is the answer read.
        JDialog dialog = pane.createDialog(parent, "Password");
        dialog.setVisible(true);
        dialog.dispose();
        // The value is the Integer of the button pressed; closing the window or pressing Cancel
        // gives anything but OK_OPTION, and then null is returned.
        return Integer.valueOf(JOptionPane.OK_OPTION).equals(pane.getValue()) ? new String(field.getPassword()) : null;
    }

    // File choosers ------------------------------------------------------------------------------
    /**
     * Accepts folders and the files with one of the extensions (without the dot).
     */
    public static class FileChooserFilter extends javax.swing.filechooser.FileFilter {
        final String mDescription;
        final String[] mExtensions;

        public FileChooserFilter(String description, String[] extensions) {
            mDescription = description;
            mExtensions = extensions;
        }

        @Override
        public boolean accept(File f) {
            // Folders always pass so the user can still move through the tree of directories.
            if (f.isDirectory()) return true;
            for (String ext : mExtensions) {
                // The match ignores case: "Report.CSV" passes with the extension "csv", because
                // both sides are lowered and a dot is put in front of the extension.
                if (f.getName().toLowerCase().endsWith("." + ext.toLowerCase())) return true;
            }
            return false;
        }

        @Override
        public String getDescription() {
            return mDescription;
        }
    }

    /**
     * A file chooser in the folder path with the filters; the last one is selected.
     */
    public static JFileChooser newFileChooser(String path, FileChooserFilter[] filters) {
        JFileChooser chooser = new AlternativeFileChooser(path);
        for (FileChooserFilter filter : filters) chooser.addChoosableFileFilter(filter);
        return chooser;
    }

    public static JFileChooser newFileChooser(String path, String description, String[] extensions) {
        return newFileChooser(path, new FileChooserFilter[]{new FileChooserFilter(description, extensions)});
    }

    // Look and feel ------------------------------------------------------------------------------
    public static void setSystemLookAndFeel(boolean system) {
        try {
            // If the look and feel cannot be loaded, the failure is only traced and the current
            // one stays. Windows already built keep their look until updateLookAndFeel is called
            // on them.
            UIManager.setLookAndFeel(system ? UIManager.getSystemLookAndFeelClassName() : UIManager.getCrossPlatformLookAndFeelClassName());
        } catch (Exception ex) {
            Logger.trace("GUITools", ex);
        }
    }

    public static void updateLookAndFeel(Component c) {
        SwingUtilities.updateComponentTreeUI(c);
    }

    public static Color getLookAndFeelControlBackgroundColor() {
        return UIManager.getColor("control");
    }

    public static Color getLookAndFeelControlBorderColor() {
        return UIManager.getColor("controlShadow");
    }

    public static Color getLookAndFeelControlTextColor() {
        return UIManager.getColor("controlText");
    }

    public static Color getLookAndFeelTitleTextColor() {
        return UIManager.getColor("TitledBorder.titleColor");
    }

    public static Font getLookAndFeelControlTextFont() {
        return UIManager.getFont("Label.font");
    }

    /**
     * Mixes the colour with white: a factor of 0 keeps it, 1 gives white.
     */
    public static Color getLighterColor(Color c, double factor) {
        // Each channel moves toward 255 by the given part of its distance, truncated: (100, 0,
        // 200) with 0.5 gives (177, 127, 227). A factor outside 0 to 1 can push a channel out of 0
        // to 255, and the Color constructor then throws.
        return new Color((int) (c.getRed() + (255 - c.getRed()) * factor),
                (int) (c.getGreen() + (255 - c.getGreen()) * factor),
                (int) (c.getBlue() + (255 - c.getBlue()) * factor));
    }

    // Components ---------------------------------------------------------------------------------
    /**
     * Places c in the middle of parent, or of the screen if parent is null.
     */
    public static void centerComponent(Component parent, Component c) {
        // setLocationRelativeTo centres a window on the screen when parent is null. Other
        // components are centred only inside a parent and only in the parent's own coordinates,
        // which fits a child of it: a 100-wide child in a 400-wide parent gets x = 150.
        if (c instanceof Window) {
            ((Window) c).setLocationRelativeTo(parent);
        } else if (parent != null) {
            c.setLocation((parent.getWidth() - c.getWidth()) / 2, (parent.getHeight() - c.getHeight()) / 2);
        }
    }

    public static void setIcon(Window window, URL url) {
        if (url != null) window.setIconImage(new ImageIcon(url).getImage());
    }

    /**
     * Enables or disables a container and every component in it.
     */
    public static void setPanelEnabled(Container panel, boolean enabled) {
        panel.setEnabled(enabled);
        for (Component c : panel.getComponents()) {
            // Nearly every Swing component is a Container, so the recursion reaches all levels,
            // and each container also gets setEnabled on entry.
            if (c instanceof Container) setPanelEnabled((Container) c, enabled);
            else c.setEnabled(enabled);
        }
    }

    public static boolean containsComponent(Container container, Component c) {
        // Only direct children are checked, by identity, not the deeper levels.
        for (Component child : container.getComponents()) {
            if (child == c) return true;
        }
        return false;
    }

    /**
     * The deepest component under the mouse pointer, wherever the event came from.
     */
    public static Component getMouseEventTargetComponent(MouseEvent e) {
        Component src = e.getComponent();
        // A source outside any window gives null rather than a component.
        Window window = src instanceof Window ? (Window) src : SwingUtilities.getWindowAncestor(src);
        if (window == null) return null;
        Point p = e.getLocationOnScreen();
        // The screen point is turned into window coordinates so the search starts at the top of
        // the window, whatever child the event was fired on.
        SwingUtilities.convertPointFromScreen(p, window);
        return SwingUtilities.getDeepestComponentAt(window, p.x, p.y);
    }

    /**
     * Gives every spinner in the container its arrows left and right of the value.
     */
    public static void setHorizontalSpinners(Container container) {
        for (Component c : container.getComponents()) {
            if (c instanceof JSpinner) {
                // A spinner already using this UI is left alone, and its own children are not
                // searched.
                if (!(((JSpinner) c).getUI() instanceof HorizontalSpinnerUI)) ((JSpinner) c).setUI(new HorizontalSpinnerUI());
            } else if (c instanceof Container) {
                setHorizontalSpinners((Container) c);
            }
        }
    }

    /**
     * BasicSpinnerUI adds its parts under the names "Next", "Previous" and "Editor"; this subclass
     * puts the arrows east and west and leaves the editor in the centre.
     */
    static class HorizontalSpinnerUI extends BasicSpinnerUI {
        @Override
        protected Component createNextButton() {
            Component c = new BasicArrowButton(SwingConstants.EAST);
            // Without the listeners the arrow would be drawn but would not step the value.
            installNextButtonListeners(c);
            return c;
        }

        @Override
        protected Component createPreviousButton() {
            Component c = new BasicArrowButton(SwingConstants.WEST);
            installPreviousButtonListeners(c);
            return c;
        }

        @Override
        protected LayoutManager createLayout() {
            return new BorderLayout() {
                @Override
                public void addLayoutComponent(Component comp, Object name) {
                    // Any name but "Next" or "Previous", such as the editor's, falls to CENTER.
                    super.addLayoutComponent(comp, "Next".equals(name) ? EAST : "Previous".equals(name) ? WEST : CENTER);
                }
            };
        }
    }

    /**
     * The scroll bar's increase button (the look and feel adds it first).
     */
    public static JButton getScrollBarButtonUp(JScrollBar bar) {
        ArrayList<JButton> buttons = getButtons(bar);
        // Null when the bar has no button among its direct children.
        return buttons.size() > 0 ? buttons.get(0) : null;
    }

    /**
     * The scroll bar's decrease button (the look and feel adds it second).
     */
    public static JButton getScrollBarButtonDown(JScrollBar bar) {
        ArrayList<JButton> buttons = getButtons(bar);
        // Null when fewer than two buttons are found.
        return buttons.size() > 1 ? buttons.get(1) : null;
    }

    private static ArrayList<JButton> getButtons(Container container) {
        ArrayList<JButton> ret = new ArrayList<JButton>();
        // Only direct children, in the order the container holds them.
        for (Component c : container.getComponents()) {
            if (c instanceof JButton) ret.add((JButton) c);
        }
        return ret;
    }

    // Painting -----------------------------------------------------------------------------------
    /**
     * Paints the component (a window: its contents) at once.
     */
    public static void paint(Component c) {
        // A window is painted through its root pane, which is a JComponent, so its contents are
        // drawn at once too.
        if (c instanceof RootPaneContainer) c = ((RootPaneContainer) c).getRootPane();
        // paintImmediately draws before returning; a component that is not a JComponent only gets
        // an asynchronous repaint, and null is ignored.
        if (c instanceof JComponent) ((JComponent) c).paintImmediately(0, 0, c.getWidth(), c.getHeight());
        else if (c != null) c.repaint();
    }

    /**
     * Lays out the component again and repaints it.
     */
    public static void repaint(Component c) {
        // Validating first lets layout changes take effect before the new paint.
        c.validate();
        c.repaint();
    }

    /**
     * Runs the task later in the event dispatch thread.
     */
    public static void beginInvoke(Runnable task) {
        SwingUtilities.invokeLater(task);
    }

    public static Dimension getTextSize(String text, Graphics2D g2d) {
        FontMetrics fm = g2d.getFontMetrics();
        // The height is the font's full line height, not the height of the given characters.
        return new Dimension(fm.stringWidth(text), fm.getHeight());
    }

    /**
     * The point where text must be drawn so that it is centred on center.
     */
    public static Point getTextPosition(Point center, String text, FontMetrics fm) {
        // x moves left by half the text width; y is the baseline, moved down by half of ascent
        // minus descent. A centre of (100, 50), a width of 40, an ascent of 12 and a descent of 4
        // give (80, 54).
        return new Point(center.x - fm.stringWidth(text) / 2, center.y + (fm.getAscent() - fm.getDescent()) / 2);
    }

    // Scrolling ----------------------------------------------------------------------------------
    public static void scrollTextAreaToEnd(JTextArea text_area) {
        // Putting the caret after the last character makes the text area scroll it into view.
        text_area.setCaretPosition(text_area.getDocument().getLength());
    }

    public static void scrollTableToIndex(JTable table, int index) {
        // Column 0 is enough to bring the row into view vertically; this only scrolls when the
        // table sits in a viewport.
        table.scrollRectToVisible(table.getCellRect(index, 0, true));
    }

    public static void scrollListToLast(JList list) {
        int last = list.getModel().getSize() - 1;
        // An empty list gives -1, and nothing is scrolled.
        if (last >= 0) list.ensureIndexIsVisible(last);
    }

    // Trees --------------------------------------------------------------------------------------
    public interface TreeMouseListener {
        /**
         * tree_row and tree_path are the node under the pointer.
         */
        void onMenuPopup(MouseEvent e, int tree_row, TreePath tree_path) throws Exception;

        void onDoubleClick(MouseEvent e, int tree_row, TreePath tree_path) throws Exception;
    }

    /**
     * Hands the popup trigger and the double click on a tree node to the listener; the node
     * becomes the selection.
     */
    public static void setTreeMouseListener(final JTree tree, final TreeMouseListener listener) {
        tree.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                onMouse(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                onMouse(e);
            }

            void onMouse(MouseEvent e) {
                boolean popup = e.isPopupTrigger();
                // The popup trigger comes on press on some platforms and on release on others, so
                // both events are checked. A double click is taken only on the press of the left
                // button, so it fires once and not again on release.
                boolean double_click = e.getID() == MouseEvent.MOUSE_PRESSED && e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e);
                if (!popup && !double_click) return;
                int row = tree.getRowForLocation(e.getX(), e.getY());
                TreePath path = tree.getPathForLocation(e.getX(), e.getY());
                // Clicks away from any node are ignored.
                if (path == null) return;
                // Selecting the node first means the listener and any menu act on the node that
                // was clicked.
                tree.setSelectionPath(path);
                try {
                    if (popup) listener.onMenuPopup(e, row, path);
                    else listener.onDoubleClick(e, row, path);
                } catch (Exception ex) {
                    // A failing listener does not reach Swing; the user sees the exception's
                    // description in a message box.
                    showMessageBox(tree, "Error", Logger.getExceptionDesc(ex));
                }
            }
        });
    }

    /**
     * Shows the nested data in the tree: element 0 of an array is the node's name, the others are
     * leaves (String) or sub-trees (Object[]). Nodes are updated in place, so what is expanded
     * stays expanded.
     */
    public static void updateTree(JTree tree, Object[] data) {
        DefaultTreeModel model;
        // The client property marks a model built here, so a model set by other code is replaced,
        // not edited.
        if (tree.getModel() instanceof DefaultTreeModel && tree.getClientProperty(GUITools.class) != null) {
            model = (DefaultTreeModel) tree.getModel();
        } else {
            // data[0] names the root, so data must hold at least one element.
            model = new DefaultTreeModel(new DefaultMutableTreeNode(String.valueOf(data[0])));
            tree.setModel(model);
            tree.putClientProperty(GUITools.class, model);
            updateNode(model, (DefaultMutableTreeNode) model.getRoot(), data);
            // Row 0 is the root; expanding it on first build shows the first level.
            tree.expandRow(0);
            return;
        }
        updateNode(model, (DefaultMutableTreeNode) model.getRoot(), data);
    }

    private static void updateNode(DefaultTreeModel model, DefaultMutableTreeNode node, Object data) {
        // A value that is not an array is a leaf whose name is its String.valueOf, with no
        // children.
        Object[] children = data instanceof Object[] ? (Object[]) data : new Object[]{data};
        String name = String.valueOf(children[0]);
        // Only a changed name fires nodeChanged, so unchanged nodes are not repainted or
        // collapsed.
        if (!name.equals(node.getUserObject())) {
            node.setUserObject(name);
            model.nodeChanged(node);
        }
        for (int i = 1; i < children.length; i++) {
            // Children are matched by position: existing ones are updated, missing ones are
            // inserted through the model so the tree hears of them.
            if (i - 1 < node.getChildCount()) {
                updateNode(model, (DefaultMutableTreeNode) node.getChildAt(i - 1), children[i]);
            } else {
                DefaultMutableTreeNode child = new DefaultMutableTreeNode();
                model.insertNodeInto(child, node, i - 1);
                updateNode(model, child, children[i]);
            }
        }
        // Extra children are removed from the end. A node with 3 children given a name and 2
        // entries loses its last child; a leaf in the data loses all of them.
        while (node.getChildCount() > children.length - 1) {
            model.removeNodeFromParent((DefaultMutableTreeNode) node.getLastChild());
        }
    }

    private static TreePath findPath(JTree tree, String[] path) {
        Object root = tree.getModel().getRoot();
        // An empty path, a root that is not a TreeNode, or a first name other than the root's
        // gives null.
        if (!(root instanceof TreeNode) || path.length == 0 || !path[0].equals(root.toString())) return null;
        TreeNode node = (TreeNode) root;
        TreePath ret = new TreePath(node);
        for (int i = 1; i < path.length; i++) {
            TreeNode next = null;
            // The first child whose toString equals the name wins, so of two children with the
            // same name only the first can be reached.
            for (int j = 0; j < node.getChildCount() && next == null; j++) {
                if (path[i].equals(node.getChildAt(j).toString())) next = node.getChildAt(j);
            }
            if (next == null) return null;
            node = next;
            ret = ret.pathByAddingChild(node);
        }
        return ret;
    }

    /**
     * Selects the node with the path of names and shows it.
     *
     * @return false if there is no such node
     */
    public static boolean navigate(JTree tree, String[] path) {
        TreePath tree_path = findPath(tree, path);
        if (tree_path == null) return false;
        tree.setSelectionPath(tree_path);
        // scrollPathToVisible also expands the parents, so a node inside a collapsed branch
        // becomes visible.
        tree.scrollPathToVisible(tree_path);
        return true;
    }

    public static boolean isExpanded(JTree tree, String[] path) {
        TreePath tree_path = findPath(tree, path);
        // A path with no node counts as not expanded.
        return tree_path != null && tree.isExpanded(tree_path);
    }
}
