/*
 * Receiver of coded events carrying three ints and three objects, and source of keyed values.
 */
package unnamed;

public interface Navigator
{

    public abstract int handleEvent(int i, int j, int k, int l, Object obj, Object obj1, Object obj2);

    public abstract Object queryValue(int i, Object obj);
}
