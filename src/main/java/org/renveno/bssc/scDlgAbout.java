/*
 * Builds a modal About dialog whose title and three labels (name, version, description) come from
 * scApp's resource map, shown in one column above a Close button that disposes the dialog.
 */
package org.renveno.bssc;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

/**
 * The application's name, version and description.
 */
public class scDlgAbout extends JDialog {

    public scDlgAbout(JFrame parent) {
        super(parent, true);
        setName("scDlgAbout");
        // The title and all three labels read keys of this resource map, so renaming one of those
        // keys in the resources changes what the dialog shows.
        ResourceMap resources = Application.getInstance(scApp.class).getContext().getResourceMap(scApp.class);
        setTitle("About " + resources.getString("Application.title"));
        JPanel text = new JPanel(new GridLayout(0, 1, 4, 4));
        text.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        text.add(new JLabel(resources.getString("Application.title")));
        text.add(new JLabel("Version " + resources.getString("Application.version")));
        text.add(new JLabel(resources.getString("Application.description")));
        JButton close = new JButton("Close");
        close.addActionListener(e -> dispose());
        JPanel buttons = new JPanel();
        buttons.add(close);
        getContentPane().add(text, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // Close is the default button, so Enter dismisses the dialog too.
        getRootPane().setDefaultButton(close);
        pack();
    }
}
