/*
 * Starts either the desktop application or, when "-nogui" is passed or no display is available,
 * the console controller with the same arguments. In GUI mode the framework calls initialize
 * first, which stores the arguments, and then startup. startup applies the look and feel, shows
 * the view, creates the controller from that view and the arguments, and starts its asynchronous
 * initialization. An exit listener then governs closing: it refuses during initialization, hides
 * the window instead when running as a service, and disposes the controller once exit proceeds.
 */
package org.renveno.bssc;

import java.awt.Window;
import java.util.EventObject;

import org.renveno.ctrl.State;
import org.renveno.data.DataTools;
import org.renveno.data.JARTools;
import org.renveno.data.Logger;
import org.renveno.data.SerializationXML;
import org.renveno.gui.GUITools;
import org.renveno.platform.PlatformTools;
import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;

public class scApp extends SingleFrameApplication {

    /**
     * Set in initialize, which the framework runs before startup reads it to build the controller.
     */
    String[] arguments = null;
    
    @Override
    protected void startup() {
        applyLookAndFeel();
        final scView view = new scView(this);
        this.show(view);
        // The controller is created only after the view is shown and initializes asynchronously,
        // so startup returns while initialization runs; canExit checks its state later.
        final scControl ctr = scControl.createInstance(view, arguments);
        ctr.initializeAsync();
        addExitListener(new Application.ExitListener() {
            @Override
            public void willExit(EventObject eo) {
                scControl.disposeInstance();
            }
            @Override
            public boolean canExit(EventObject eo) {
                // While the controller is still initializing, closing is refused; a prompt answer
                // of 0 exits the JVM directly, which bypasses willExit and so the controller
                // dispose.
                if(ctr.getState() == State.INIT) {
                    if(ctr.showOptionBox("Warning", "Cannot close application during initialization\nDo you want to force quit?", 0) == 0)
                        System.exit(0);
                    return false;
                }
                Object src = eo != null ? eo.getSource() : null;
                // In service mode an exit that comes from an event with a source only hides the
                // frame and keeps the application running; an exit with no event or no source goes
                // through.
                if(ctr.isService() && src != null) {
                    view.getFrame().setVisible(false);
                    return false;
                }
                return true;
            }
        });

    }

    static void applyLookAndFeel(){
        try{ 
            // Reads the stored config only to get the look-and-feel flag; any exception while
            // reading or applying it is ignored, so startup continues with the current look.
            final scConfig cfg = (scConfig) SerializationXML.readFromFile(scControl.DEFAULT_CONFIG_FILE);
            GUITools.setSystemLookAndFeel(cfg.systemlook);
        } catch (Exception ex) {
        }
    
    }
    
    @Override
    protected void initialize(String[] args) {
         arguments = args;
    }

    @Override
    protected void configureWindow(Window root) {
    }

    public static scApp getApplication() {
        return Application.getInstance(scApp.class);
    }

    
    public static void main(String[] args) {
        final String title = JARTools.getResourceBundleValue(scApp.class, "Application.title");
        final String version = JARTools.getResourceBundleValue(scApp.class, "Application.version");
        Logger.trace("Launcher", title + "  - version: " + version);

        // Start GUI version
        if(!DataTools.contains(args, "-nogui") && !GUITools.isHeadless()){
            PlatformTools.setPlatformSpecifics(scApp.class);
            launch(scApp.class, args);
        }
        // Start Console app version
        else
            scControl.main(args);
    }
}
