/*
 * Runs a text script on the robot in a background activity. Each parsed line goes through the
 * robot's execute method, which strips comments, skips empty lines and adds a missing semicolon.
 * Lines starting with close, open, waitEndMove or delay first wait for the robot to update and
 * report ready, and the script waits once more after its last line. The replies are joined one per
 * line and returned. The robot's current-script name is cleared however the run ends, so a new
 * script can be started.
 */
package org.renveno.dev.staubli;

import java.io.File;

import org.renveno.BaseException;
import org.renveno.ThreadInterruptedException;
import org.renveno.ctrl.Device;
import org.renveno.data.Parser;
import org.renveno.task.Activity;

public class StaubliScript extends Activity {

    File mFile;
    StaubliRobot mRobot;

    public StaubliScript(File file, StaubliRobot robot) {
        mFile = file;
        mRobot = robot;
    }

    /**
     * Indicate if the command needs the staubli to be fully synchronised.
     * @param cmd
     * @return
     */
    private boolean isSynchronizedCommand(String cmd) {
        // The check is a case-sensitive prefix match, so any line beginning with one of these
        // words also waits, for example "openX".
        if (!(cmd.startsWith("close") || cmd.startsWith("open")
                || cmd.startsWith("waitEndMove") || cmd.startsWith("delay"))) {
            return false;
        } else {
            return true;
        }
    }

    private void syncRobot() throws Device.DeviceException, ThreadInterruptedException {
        mRobot.update();
        mRobot.waitReady(60000);
    }

    public Object run() throws BaseException, Device.DeviceException, ThreadInterruptedException {
        try {
            // Parse script
            String[] commands = Parser.parseTextFile(mFile.getAbsolutePath());
            StringBuffer output = new StringBuffer();
            
            // Execute all lines
            for (String cmd : commands) {
                if (isSynchronizedCommand(cmd)) {
                    syncRobot();
                }
                
                // Execute
                String ret = mRobot.execute(cmd);

                // Log output
                output.append(ret);
                output.append("\n");
            }
            
            // Wait end of script
            syncRobot();

            // Log results
            String ret = output.toString();

            return ret;
        } catch (BaseException ex) {
            System.err.println(ex);
            throw ex;
        } finally {
            mRobot.mCurrentScript = null;
        }
    }

    @Override
    public String toString() {
        return "Staubli Script: " + mFile.getName();
    }
}
