/*
 * Hosts a JDIC WebBrowser that fills the whole panel through BorderLayout; navigate parses the
 * given string into a URL and loads it in that browser.
 */
package org.renveno.gui;

import java.awt.BorderLayout;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JPanel;

import org.jdesktop.jdic.browser.WebBrowser;

public class Browser extends JPanel {
    
    private final WebBrowser wb = new WebBrowser();
    
    /** Creates a new instance of Browser */
    public Browser() {
        setLayout(new BorderLayout());
        add(wb);
    }
    
    
    public void navigate(String url) throws MalformedURLException {
        wb.setURL(new URL(url));
    }
    
}
