package unnamed;

/**
 * A record paired with a time.
 * 
 */
public final class TimedEntry {

    public Contact3 entry;
    /**
     * Long.MAX_VALUE marks "no time set"; it is greater than any real time.
     */
    public long time = Long.MAX_VALUE;

}
