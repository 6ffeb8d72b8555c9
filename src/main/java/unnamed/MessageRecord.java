/*
 * Holds a command record: a string key, a type, the sink to notify, a payload and integer
 * parameters. createKey builds a key from the year, month and day of AppUtils2.getToday() followed
 * by a sequence number from a static counter. The first constructor takes a given key, sets the
 * type to 1 and copies param4 into param1. The second generates a key and copies each argument
 * into its field.
 */
package unnamed;

import java.util.Calendar;

/**
 * Keyed record of a command with its handler, payload and integer parameters.
 */
public final class MessageRecord {


    private static int counter = 1;

    public String key;

    public int type;

    public Navigator sink;
    public Object payload;

    // Integer parameters
    public int param1, param2, param3, param4;


    public static String createKey() {
        String sequence = String.valueOf(counter++);
        final StringBuffer keyBuffer = new StringBuffer();

        // Pad sequence out to 4 digits
        while (sequence.length() < 4) {
            // For example, counter 7 gives "0007", while 12345 stays "12345", because padding only
            // adds zeros up to four digits.
            sequence = '0' + sequence;
        }

        final Calendar today2 = AppUtils2.getToday();

        // Locks the Calendar returned by getToday while its three fields are read, so code that
        // synchronizes on the same object cannot change it between reads.
        synchronized (today2) {
            keyBuffer.append(today2.get(Calendar.YEAR));
            // Calendar.MONTH counts from 0, so 1 is added: January appends 1.
            keyBuffer.append(today2.get(Calendar.MONTH) + 1);
            keyBuffer.append(today2.get(Calendar.DAY_OF_MONTH));
            keyBuffer.append(sequence);
        }

        return keyBuffer.toString();
    }


    public MessageRecord(final String key, final int param1, final Navigator param2, final Object param3, final int param4, final int param5, final int param6) {
        this.key = key;
        this.type = 1;
        this.sink = param2;
        this.payload = param3;
        this.param1 = param4;

        this.param2 = 0;
        this.param3 = 0;
    }


    public MessageRecord(final int param1, final Navigator param2, final Object param3, final int param4, final int param5, final int param6) {
        this.key = createKey();
        this.type = param1;
        this.sink = param2;
        this.payload = param3;
        this.param1 = param4;
        this.param2 = param5;
        this.param3 = param6;
    }
}
