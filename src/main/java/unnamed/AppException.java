/*
 * Unchecked exception whose message holds the class and message of the wrapped cause. Each
 * constructor prints the cause's stack trace when it runs; only the text is passed to the
 * superclass, so the cause is not kept.
 */
package unnamed;

public final class AppException extends RuntimeException
{

    public AppException(Throwable throwable)
    {
        super(new StringBuffer().append(throwable.getClass()).append(" ").append(throwable.getMessage()).toString());
        throwable.printStackTrace();
    }

    public AppException(Class class1, Exception exception)
    {
        super(new StringBuffer().append(class1.getName()).append(" throw ").append(exception.getClass()).append(" ").append(exception.getMessage()).toString());
        exception.printStackTrace();
    }

    public AppException(String s, Throwable throwable)
    {
        super(new StringBuffer().append(s).append(" throw ").append(throwable.getClass()).append(" ").append(throwable.getMessage()).toString());
        throwable.printStackTrace();
    }
}
