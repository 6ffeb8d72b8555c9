/*
 * Gives Navigator implementers a default queryValue that returns null.
 */
package unnamed;

public abstract class AbstractEventHandler implements Navigator
{

    public Object queryValue(int i, Object obj)
    {
        return null;
    }
}
