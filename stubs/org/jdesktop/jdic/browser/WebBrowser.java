/*
 * Plain stand-in for the JDIC native web browser component (not served): shows the page of a URL
 * in a Swing HTML pane (HTML 3.2, no scripts).
 */
package org.jdesktop.jdic.browser;

import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

public class WebBrowser extends JScrollPane {

    private final JEditorPane pane = new JEditorPane();

    public WebBrowser() {
        pane.setEditable(false);
        setViewportView(pane);
    }

    public void setURL(URL url) {
        try {
            pane.setPage(url);
        } catch (Exception ex) {
            pane.setContentType("text/plain");
            pane.setText("Cannot open " + url + ": " + ex);
        }
    }
}
