/*
 * Seeds the inherited Preferences store with default values for numbered keys, then in load copies
 * selected keys into typed fields and arrays. The constructor allocates the arrays before any put.
 * load writes into them by fixed index, so the array sizes must stay matched to those indexes:
 * limits has eight slots, options seven, and flags, sizes, counts and soundFiles three each. Most
 * fallbacks passed to the getters in load equal the values the constructor seeded.
 */
package unnamed;

public final class ConfigDefaults extends Preferences {


    public boolean enabled = true;

    public int retryCount;

    public boolean[] options;

    private boolean[] flags;

    public int[] limits;

    private int[] sizes;

    private int[] counts;

    // sound files
    private String[] soundFiles;

    public boolean secure;

    public int lowerBound;

    public int upperBound;

    public int bufferSize;


    /**
     * Shared fallback for the limit keys 201 to 207, used both when seeding and when loading.
     * Since it is a mutable static, changing it before construction changes the seeded defaults of
     * every later instance.
     */
    public static int DEFAULT_LIMIT = 100;


    public ConfigDefaults() {

        this.flags = new boolean[3];
        this.limits = new int[8];
        this.sizes = new int[3];
        this.soundFiles = new String[3];
        this.counts = new int[3];
        this.options = new boolean[7];

        // Default values
        this.putBoolean(1500, true);
        this.putBoolean(631, false);
        this.putBoolean(620, true);
        this.putInt(1, 0);
        this.putInt(2, 0);

        this.putInt(3, 3);
        this.putBoolean(4, true);

        this.putBoolean(101, true);
        this.putBoolean(102, true);
        this.putBoolean(103, true);

        // Key 3 is put a second time here, replacing the 3 stored above, so the seeded retry count
        // ends up as 5.
        this.putInt(3, 5);
        this.putInt(633, 15);
        this.putInt(401, 1);
        this.putInt(402, 1);
        this.putInt(403, 1);

        this.putInt(203, DEFAULT_LIMIT);
        this.putInt(201, DEFAULT_LIMIT);
        this.putInt(202, DEFAULT_LIMIT);
        this.putInt(204, DEFAULT_LIMIT);
        this.putInt(205, DEFAULT_LIMIT);
        this.putInt(206, DEFAULT_LIMIT);
        this.putInt(207, DEFAULT_LIMIT);

        this.putInt(211, 20);
        this.putInt(212, 20);
        this.putInt(213, 20);

        this.putString(600, "203.0.113.20");
        this.putString(601, "203.0.113.20");
        this.putInt(610, 2948);
        this.putInt(611, 2948);

        // Sounds
        this.putString(301, "mail.mid");
        this.putString(302, "user.mid");
        this.putString(303, "admin.mid");
        this.putString(634, "re1.mid");
        // Keys 401 to 403 repeat the values already put above, so the stored counts stay at 1.
        this.putInt(401, 1);
        this.putInt(402, 1);
        this.putInt(403, 1);
        this.putInt(635, 1);

        this.putBoolean(500, false);
        this.putBoolean(501, false);
        this.putBoolean(502, false);
        this.putBoolean(503, false);
        this.putBoolean(504, false);
        this.putBoolean(505, false);
        this.putBoolean(506, false);
        this.putBoolean(507, false);
        this.putInt(510, 0);
        this.putInt(511, 0);
        this.putInt(5, 8);
    }


    public final void load() {
        // enabled starts as true and is read with true as the fallback, so it only turns false
        // when key 1500 holds false.
        this.enabled = getBoolean(1500, true);
        this.getBoolean(630, false);
        this.getInt(1, 0);
        this.getInt(2, 0);

        // Falls back to 5, the last value the constructor seeded for key 3.
        this.retryCount = this.getInt(3, 5);
        this.getBoolean(4, true);

        this.flags[0] = this.getBoolean(101, true);
        this.flags[1] = this.getBoolean(102, true);
        this.flags[2] = this.getBoolean(103, true);

        // Limits
        this.limits[0] = this.getInt(201, DEFAULT_LIMIT);
        this.limits[1] = this.getInt(202, DEFAULT_LIMIT);
        this.limits[2] = this.getInt(203, DEFAULT_LIMIT);
        this.limits[3] = this.getInt(204, DEFAULT_LIMIT);
        this.limits[4] = this.getInt(205, DEFAULT_LIMIT);
        this.limits[5] = this.getInt(204, DEFAULT_LIMIT);
        this.limits[6] = this.getInt(206, DEFAULT_LIMIT);
        this.limits[7] = this.getInt(207, DEFAULT_LIMIT);

        // Sizes
        this.sizes[0] = this.getInt(211, 20);
        this.sizes[1] = this.getInt(212, 20);
        this.sizes[2] = this.getInt(213, 20);

        // getString is given no fallback here; keys 301 to 303 have values because the constructor
        // seeded them.
        this.soundFiles[0] = this.getString(301);
        this.soundFiles[1] = this.getString(302);
        this.soundFiles[2] = this.getString(303);

        // Counts
        this.counts[0] = this.getInt(401, 1);
        this.counts[1] = this.getInt(402, 1);
        this.counts[2] = this.getInt(403, 1);

        this.secure = this.getBoolean(500, false);

        this.options[0] = this.getBoolean(501, false);
        this.options[1] = this.getBoolean(502, false);
        this.options[2] = this.getBoolean(503, false);
        this.options[3] = this.getBoolean(504, false);
        this.options[4] = this.getBoolean(505, false);
        this.options[5] = this.getBoolean(506, false);
        this.options[6] = this.getBoolean(507, false);

        this.lowerBound = this.getInt(510, 0);
        this.upperBound = this.getInt(511, 0);
        // Key 5 is seeded with 8, matching the fallback used here.
        this.bufferSize = this.getInt(5, 8);
    }
}
