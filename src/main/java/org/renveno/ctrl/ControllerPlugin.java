package org.renveno.ctrl;

import org.renveno.reflection.Plugin;

/**
 * Base class of the controller plug-ins, loaded from the controller's plugins folder, started
 * with the controller and told of its state changes.
 */
public abstract class ControllerPlugin extends Plugin implements Sequencer.SequencerListener {

    @Override
    protected Class getParentType() {
        return Controller.class;
    }

    /**
     * Attaches the plug-in to its controller.
     */
    public void initialize(Controller controller) throws PluginParentTypeException {
        setParent(controller);
    }

    public String getName() {
        return getClass().getSimpleName();
    }

    public String getVersion() {
        return "0.0.0";
    }

    public void initialize() {
    }

    public void onStateChanged(State state, State former_state, String status) {
    }

    public void update() {
    }

    public void clear() {
    }
}
