/*
 * A chain link in IntHashtable buckets. It holds an int key, a mutable value and a type byte that
 * SerializableTable uses to choose how the value is written; its hash code is the key itself.
 */
package unnamed;

public final class HashEntry {
    public Object value;
    HashEntry next;
    public final int key;
    public final byte type;

    HashEntry(IntHashtable owningTable, byte type, int key, Object value, HashEntry next) {
        this.type = type;
        this.value = value;
        this.next = next;
        this.key = key;
    }

    public final int hashCode() {
        return key;
    }

    public final String toString() {
        return new StringBuffer().append(key).append(
                "=").append(value).toString();
    }
}
