/*
 * Describes an outstanding request: a string key, the sink to notify, a payload, an int parameter
 * array and extras. Callers use the static pending table to map keys to requests. Every
 * constructor funnels into the array form, which takes a fresh key from nextKey. A key is today's
 * date digits followed by a sequence number padded to at least four digits.
 */
package unnamed;

import java.util.Calendar;
import java.util.Hashtable;

/**
 * Object which stores information about a pending command.
 */
public final class PendingRequest {


    private static int counter;
    private static long lastDayStamp;
    private static String datePrefix;

    public static Hashtable pending = new Hashtable();

    public String key;

    public Navigator sink;
    public Object payload;

    public int[] params;

    public Object[] extras;


    public PendingRequest(){
        this(null, null, 0);
    }
    public PendingRequest(Navigator parent, Object payload, int param1){
        this(parent, payload, param1, 0, 0);
    }
    public PendingRequest(final Navigator parent, final Object payload, final int param1, final int param2, final int param3) {
        // The three ints become params[0] to params[2]; CarTagHandler passes params[0] back as the
        // event's second argument.
        this(parent, payload, new int[]{param1, param2, param3});
    }



    public PendingRequest(final Navigator parent, final Object payload, final int[] params) {
        this.key = nextKey();
        this.sink = parent;
        this.payload = payload;
        this.params = params;
    }

    /**
     * Synchronized on the class because counter, lastDayStamp and datePrefix are static and shared
     * by every caller.
     */
    private static synchronized String nextKey() {
        String sequence = String.valueOf(counter++);

        // Pad sequence out to 4 digits
        while (sequence.length() < 4) {
            sequence = '0' + sequence;
        }

        // The date prefix is cached for the day
        long stamp = System.currentTimeMillis();
        // Rounds the time down to the start of the local day using the zone's raw offset and
        // 86400000 ms per day. With offset 0, 90000000 becomes 90000000 - 3600000 = 86400000. The
        // Calendar is only consulted again, and the prefix rebuilt, when this value changes.
        long today = stamp - (stamp + AppUtils2.defaultZone.getRawOffset()) % 86400000L;

        if (today != lastDayStamp) {
            lastDayStamp = today;

            final StringBuffer datePrefixBuffer = new StringBuffer();
            final Calendar today2 = AppUtils2.getToday();

            synchronized (today2) {
                datePrefixBuffer.append(today2.get(Calendar.YEAR));
                datePrefixBuffer.append(today2.get(Calendar.MONTH) + 1);
                datePrefixBuffer.append(today2.get(Calendar.DAY_OF_MONTH));
            }

            datePrefix = datePrefixBuffer.toString();
        }

        return datePrefix + sequence;
    }


}
