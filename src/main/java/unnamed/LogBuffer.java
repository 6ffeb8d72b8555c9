/*
 * Keeps a bounded, timestamped log in memory: event 1093634 appends its extra object as one line,
 * prefixed with the formatted current time and ended by a newline, and drops the oldest lines past
 * 200; readText joins the queue into one string. Writer and reader both lock the lines queue, so
 * any other code that clears or walks it should take the same lock.
 */
package unnamed;

import java.util.Enumeration;

public final class LogBuffer implements Navigator {

    public final RequestQueue lines = new RequestQueue();
    private int maxLines = 200;
    private StringBuffer buffer;

    public LogBuffer() {
        System.currentTimeMillis();
        this.buffer = new StringBuffer();
    }

    public final String readText() {
        String result;
        synchronized (this.lines) {
            // The builder is shared, so it is reset and read only while the lock is held.
            this.buffer.setLength(0);
            Enumeration elements = this.lines.elements();
            while (elements.hasMoreElements() && lines.size > 0) {
                this.buffer.append(elements.nextElement());
            }
            result = this.buffer.toString();
        }
        return result;
    }

    @Override
    public final int handleEvent(int eventType, int arg1, int arg2, int globalX, Object data, Object extra, Object keys)
    {
        switch (eventType) {
            case 1093634:
                synchronized (this.lines) {
                    String dateTime = AppUtils2.formatTimeHms(System.currentTimeMillis());
                    this.lines.enqueue(new StringBuffer().append(dateTime).append(" ").append(extra).append("\n").toString());
                    // keep only the newest lines
                    while (this.lines.size > this.maxLines) {
                        this.lines.dequeue();
                    }
                    break;
                }
        }
        return 0;
    }

    public final Object queryValue(int param, Object data) {
        return null;
    }
}
