/*
 * Wraps one call to a Navigator's handleEvent so that it can run from a timer or a thread. It
 * passes the stored mode, index and payload, and zero and null for the remaining arguments.
 */
package unnamed;

import java.util.TimerTask;

public final class ActionTask extends TimerTask {
    private Navigator target;
    private int mode;
    private int index;
    private Object payload;
    
    public ActionTask(final Navigator target, final int mode, final int index, final Object payload) {
        this.target = target;
        this.mode = mode;
        this.index = index;
        this.payload = payload;
    }
    
    public final void run() {
        try {
            target.handleEvent(this.mode, this.index, 0, 0, this.payload, null, null);
        }
        catch (final AppException e) {
            // An AppException passes through unchanged. Any other exception flushes the log and is
            // rethrown as an AppException tagged with the target's class.
            throw e;
        }
        catch (final Exception e2) {
            new StringBuffer().append("[thread task exception] = ").append(e2.getMessage()).toString();
            LogFacade.flushLog();
            throw new AppException(target.getClass(), e2);
        }
    }
}
