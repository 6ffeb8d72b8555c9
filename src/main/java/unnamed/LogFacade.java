/*
 * Static entry point that saves the shared log to storage.
 */
package unnamed;

public final class LogFacade
{

    private static LogWriter logger = new LogWriter();

    public static void flushLog()
    {
        logger.writeLog();
    }

}
