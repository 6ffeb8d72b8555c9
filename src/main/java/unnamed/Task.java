/*
 * Models a task record that can be built from a settings store keyed by numbers, built from source
 * fields, or read back from a data stream. Identity comes from a static counter seeded with the
 * clock, and equals compares only that id. readFrom and writeTo must keep one shared field order.
 * The two display strings are never stored; they are rebuilt from the timestamp. Comparison orders
 * tasks by timestamp, newest first.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Task implements Indexer, Persistable {
    /**
     * Seeded once from the clock at class load. Each id handed out takes the next value, so ids in
     * one run never repeat.
     */
    private static long idCounter = System.currentTimeMillis();

    public long uniqueId;
    public int flags;
    public String title = "";
    public int syncId = -1;
    public int type;
    public long timestamp;
    public String text = "";
    public String subtitle = "";
    public String extra = "";
    public byte mode;
    public byte state;
    public String dateText;
    public String timeText;
    public String path;
    public int priority = 2;

    public Task() {
        this.uniqueId = idCounter++;
        this.icon = "";
    }

    private String icon = "";

    /**
     * Fills a task from numbered settings. Text joins values 1001 and 1000, each defaulting to
     * empty, through FileIndex.appendNameAddress. The display strings come from the same instant
     * as timestamp.
     */
    public Task(SettingsStore st) {
        final long now = System.currentTimeMillis();
        final StringBuffer buf = new StringBuffer();
        // The this() chain does not run here, so this is the only counter value this constructor
        // takes.
        uniqueId = idCounter++;
        title = st.getString(101);
        type = FileIndex.folderIdOf(st.getString(102));
        timestamp = now;
        text = FileIndex.appendNameAddress(buf, st.getStringOr(1001, ""), st.getStringOr(1000, ""));
        subtitle = st.getString(1001);
        extra = st.getString(1002);
        mode = (byte) 0;
        // A missing key 1153 counts as "0", which gives state 0. Any other value, such as "yes",
        // gives 1.
        state = "0".equals(st.getStringOr(1153, "0")) ? (byte) 0 : (byte) 1;
        icon = st.getStringOr(1200, "");
        dateText = AppUtils2.formatTime24(now);
        timeText = AppUtils2.formatDateMillis(now);
        path = st.getStringOr(1152, "");
        // "H" = high (0), "L" = low (1), anything else = normal (2)
        String priorityText = st.getStringOr(107, "");
        if (priorityText.equals("H")) {
            priority = 0;
        } else if (priorityText.equals("L")) {
            priority = 1;
        } else {
            priority = 2;
        }
    }

    public static Task fromSource(SettingsStore st) {
        // new Task() already takes one counter value, and the next line replaces it with another,
        // so each call moves the counter forward by two.
        Task task = new Task();
        long now = System.currentTimeMillis();
        StringBuffer buf = new StringBuffer();
        task.uniqueId = idCounter++;
        task.title = st.getString(101);
        task.type = FileIndex.folderIdOf(st.getString(102));
        task.timestamp = now;
        task.text = st.getString(2002);
        task.subtitle = "";
        task.extra = st.getString(1002);
        task.mode = (byte) 0;
        task.state = (byte) 0;
        task.icon = "";
        task.dateText = AppUtils2.formatTime24(now);
        task.timeText = AppUtils2.formatDateMillis(now);
        // Joins folder and name with a slash. For example, "inbox" and "a.txt" give "inbox/a.txt".
        task.path = st.getString(2000) + "/" + st.getString(2001);
        task.priority = 2;
        return task;
    }

    public void readFrom(DataInputStream input) {
        try {
            this.uniqueId = input.readLong();
            this.flags = input.readInt();
            this.title = input.readUTF();
            this.type = input.readInt();
            this.timestamp = input.readLong();
            this.text = input.readUTF();
            this.subtitle = input.readUTF();
            this.extra = input.readUTF();
            this.mode = input.readByte();
            this.state = input.readByte();
            this.icon = input.readUTF();
            // The display strings are not in the stream; they are rebuilt from the timestamp just
            // read.
            this.dateText = AppUtils2.formatTime24(this.timestamp);
            this.timeText = AppUtils2.formatDateMillis(this.timestamp);
            this.path = input.readUTF();
            this.priority = input.readByte();
            this.syncId = input.readInt();
            // A stored id of zero gets a fresh counter value, so it is not treated as a real id.
            if (this.uniqueId == 0) {
                this.uniqueId = idCounter++;
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public void writeTo(DataOutputStream output) {
        try {
            output.writeLong(this.uniqueId);
            output.writeInt(this.flags);
            output.writeUTF(this.title);
            output.writeInt(this.type);
            output.writeLong(this.timestamp);
            output.writeUTF(this.text);
            output.writeUTF(this.subtitle);
            output.writeUTF(this.extra);
            output.writeByte(this.mode);
            output.writeByte(this.state);
            output.writeUTF(this.icon);
            output.writeUTF(this.path);
            // writeByte keeps only the low 8 bits, which is enough for priorities 0 to 2.
            output.writeByte(this.priority);
            output.writeInt(this.syncId);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Orders newest first
    public int indexOf(Object other) {
        // With timestamps 200 and 100, the result is -1, so the task at 200 sorts first. Equal
        // timestamps give 0.
        Task rhs = (Task) other;
        if (this.timestamp == rhs.timestamp) {
            return 0;
        }
        if (this.timestamp > rhs.timestamp) {
            return -1;
        }
        return 1;
    }

    public void init() {
        // timeText is null after the default constructor, so the display strings are filled only
        // then; strings already set are left alone.
        if (this.timeText == null) {
            this.dateText = AppUtils2.formatTime24(this.timestamp);
            this.timeText = AppUtils2.formatDateMillis(this.timestamp);
        }
    }

    public boolean equals(Object other) {
        // Only uniqueId counts; tasks with identical content but different ids are not equal.
        return ((Task) other).uniqueId == this.uniqueId;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
