package unnamed;

import java.util.Hashtable;

/**
 * Logger with named channels ("ui4me.Core", "ringemail.Connection", ...), each switched on and
 * off with setEnabled; all are off at start. A line of an enabled channel is formatted with
 * Resources2.format and handed to the sink (the LogBuffer that MonitorScreen shows) as event
 * 1093634 with the line as its second object.
 */
public final class Log
{
    /** Receives every logged line (the application's LogBuffer); while null, lines are dropped. */
    public static Navigator sink;

    /**
     * Set of enabled channel names; each name is stored as its own value.
     */
    private static final Hashtable enabled = new Hashtable();

    private Log()
    {
    }

    public static void setEnabled(String channel, boolean on)
    {
        synchronized (enabled)
        {
            // Enabling a channel twice, or disabling one that is not on, changes nothing.
            if (on)
            {
                enabled.put(channel, channel);
            }
            else
            {
                enabled.remove(channel);
            }
        }
    }

    public static boolean isEnabled(String channel)
    {
        synchronized (enabled)
        {
            return enabled.containsKey(channel);
        }
    }

    public static boolean isLoggable(String channel)
    {
        return isEnabled(channel);
    }

    /** Writes msg as it is. */
    public static void logMessage(String channel, String msg)
    {
        if (isEnabled(channel))
        {
            emit(channel, msg, null);
        }
    }

    public static void print(String channel, String msg)
    {
        logMessage(channel, msg);
    }

    public static void info(String channel, String msg)
    {
        logMessage(channel, msg);
    }

    public static void debug(String channel, String msg)
    {
        logMessage(channel, msg);
    }

    /** Writes fmt with {0}.. replaced by args. */
    public static void log(String channel, String fmt, Object[] args)
    {
        // Checked before formatting, so a disabled channel costs no Resources2.format call.
        if (isEnabled(channel))
        {
            // With null args, fmt is written as it is, braces included.
            emit(channel, args == null ? fmt : Resources2.format(fmt, args), null);
        }
    }

    public static void log(String channel, String fmt, String arg)
    {
        log(channel, fmt, new Object[] { arg });
    }

    public static void info(String channel, String fmt, Object[] args)
    {
        log(channel, fmt, args);
    }

    public static void write(String channel, String fmt, Object[] args)
    {
        log(channel, fmt, args);
    }

    public static void write(String channel, String fmt, Object arg1, Object arg2)
    {
        log(channel, fmt, new Object[] { arg1, arg2 });
    }

    public static void debug(String channel, String fmt, String arg1, String arg2)
    {
        log(channel, fmt, new Object[] { arg1, arg2 });
    }

    /** Writes the formatted line followed by the throwable. */
    public static void log(String channel, Throwable t, String fmt, Object[] args)
    {
        if (isEnabled(channel))
        {
            // Same as log without a throwable, with t appended to the line.
            emit(channel, args == null ? fmt : Resources2.format(fmt, args), t);
        }
    }

    public static void logError(String channel, Throwable t, String fmt, Object[] args)
    {
        log(channel, t, fmt, args);
    }

    public static void error(String channel, Throwable t, String fmt, Object[] args)
    {
        log(channel, t, fmt, args);
    }

    private static void emit(String channel, String msg, Throwable t)
    {
        // Channel "ui4me.Core" and msg "start" give "[ui4me.Core] start". A throwable adds ": "
        // and its toString.
        StringBuffer line = new StringBuffer().append('[').append(channel).append("] ").append(msg);
        if (t != null)
        {
            line.append(": ").append(t.toString());
        }
        // Read once into a local, so a sink cleared by another thread between the test and the
        // call is not used.
        Navigator s = sink;
        if (s != null)
        {
            // The line is the second object and all numbers are 0.
            s.handleEvent(1093634, 0, 0, 0, null, line.toString(), null);
        }
    }
}
