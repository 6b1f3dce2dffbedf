package org.renveno.task;

import org.renveno.BaseException;
import org.renveno.ExternalException;
import org.renveno.reflection.Exposer;

/**
 * Command pattern where a object can send a message to another to call their methods indirectly (a listener is needed).
 *
 * <p>
 * A message can be sent asynchronously through a queue or post with a thread, or synchronously (wait for message processing completion).
 * </p>
 *
 * Commands can also have parameters. The method with the command name is called on the target through an Exposer, so the
 * implementation in the receiver object must match the parameters sent.
 */
public class Command extends Message {

    /**
     * Returns a parameterless command
     *
     * @param method_name
     */
    public Command(String method_name) {
        this(method_name, null);
    }

    /**
     * Create command
     *
     * @param method_name
     * @param pars parameter array
     */
    public Command(String method_name, Object[] pars) {
        // The parameter array becomes the message value and is passed as the argument list; null
        // means no parameters.
        super(method_name, pars);
    }

    @Override
    protected void execute(Object target) {
        try {
            Exposer exp = new Exposer(target);
            // The method named by the command is looked up on the target through Exposer. The
            // value is cast to Object[], so a Command must carry an array or null.
            Object ret = exp.execute(getName(), (Object[]) getValue());
            setResult(ret);
        } catch (BaseException ex) {
            setBackgroundException(ex);
        } catch (Exception ex) {
            // Other failures are wrapped, so the sender sees them through checkResult() as one
            // exception type.
            setBackgroundException(new ExternalException(ex));
        }
    }
}
