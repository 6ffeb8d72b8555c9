/*
 * Maps an object to an int position through indexOf.
 */
package unnamed;

public interface Indexer
{

    public abstract int indexOf(Object obj);
}
