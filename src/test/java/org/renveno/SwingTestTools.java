package org.renveno;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/**
 * Finds and clicks the buttons of windows that a test's code opens.
 */
public class SwingTestTools {

    public static <T extends Component> List<T> find(Container root, Class<T> type) {
        List<T> ret = new ArrayList<T>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) ret.add(type.cast(c));
            if (c instanceof Container) ret.addAll(find((Container) c, type));
        }
        return ret;
    }

    /**
     * Waits for a showing window with a button of that text, clicks it and returns the window.
     */
    public static Window clickButton(String text, long timeout) throws Exception {
        long end = System.currentTimeMillis() + timeout;
        while (System.currentTimeMillis() < end) {
            for (Window w : Window.getWindows()) {
                if (!w.isShowing()) continue;
                for (final AbstractButton b : find(w, AbstractButton.class)) {
                    if (text.equals(b.getText()) && b.isShowing()) {
                        SwingUtilities.invokeAndWait(new Runnable() { public void run() { b.doClick(); } });
                        return w;
                    }
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("No button " + text);
    }
}
