/*
 * Lets a panel act as a source of ActionEvents: listeners register through add and remove, and
 * subclasses call triggerActionEvent with a command name to notify them.
 */
package org.renveno.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventListener;

import javax.swing.JPanel;
import javax.swing.event.EventListenerList;

public class EventTriggerPanel extends JPanel {
    private EventListenerList actionListenerList = new EventListenerList();

    /*
     * These methods keep track of the action listeners.
     */
    public void addActionListener(ActionListener actionListener) {
        this.actionListenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        this.actionListenerList.remove(ActionListener.class, actionListener);
    }

    /**
     * Builds one ActionEvent with this panel as source and the name as its action command, then
     * calls each registered ActionListener synchronously on the calling thread; an exception from
     * a listener stops the rest.
     */
    protected void triggerActionEvent(String action_name) {
        if (this.actionListenerList != null) {
            // Make an ActionEvent
            ActionEvent actionEvent = new ActionEvent(this,
                    ActionEvent.ACTION_PERFORMED,
                    action_name);
            // Get a list of listeners
            EventListener listener_list[] = this.actionListenerList.
                    getListeners(ActionListener.class);
            int n = listener_list.length;
            // Loop through and trigger each action event
            for (int i = 0; i < n; i++) {
                ((ActionListener)listener_list[i]).actionPerformed(actionEvent);
            }
        }
    }

}
