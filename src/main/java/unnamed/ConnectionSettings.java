/*
 * Holds one connection slot's preferences: the constructor seeds keys 52 and 3 with 1, and
 * loadFromStore copies keys 51 and 2 into bits and type, using 0 when unset.
 */
package unnamed;

public final class ConnectionSettings extends Preferences
{
  public int bits;
  public int type;
  public int index;
  public int state;
  public boolean hidden;
  public boolean locked;
  public String label;
  public String alias = "";
  public long lastSeen = -1L;
  public int tick;
  public boolean muted;
  public long timestamp;
  public int rank;
  public boolean pinned;

  public ConnectionSettings() {
    putInt(52, 1);
    putInt(3, 1);
  }

  public final void loadFromStore() {
    this.bits = getInt(51, 0);
    this.type = getInt(2, 0);
  }
}
