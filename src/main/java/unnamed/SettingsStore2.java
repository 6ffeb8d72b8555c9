/*
 * Persists at most ten connection slots in a stream. writeTo writes a count followed by every
 * non-null slot, and readFrom files each record under the position of its key-2 id in
 * ConfigKeys.slotIds. The constructor starts with one default slot whose key 2 is 0 and key 3 is
 * 1.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class SettingsStore2 implements Persistable
{
  public ConnectionSettings[] slots;
  public int state;
  public int version = 2;

  public SettingsStore2()
  {
    this.slots = new ConnectionSettings[10];
    this.slots[ConfigKeys.slotIds[0]] = new ConnectionSettings();
    this.slots[ConfigKeys.slotIds[0]].putInt(2, 0);
    this.slots[ConfigKeys.slotIds[0]].putInt(3, 1);
  }

  /**
   * Returns the position of slotId in ConfigKeys.slotIds, or -1 when it is absent.
   */
  public static int slotIndexOf(int slotId) {
    for (int i = 0; i < ConfigKeys.slotIds.length; i++) {
      if (ConfigKeys.slotIds[i] == slotId)
        return i;
    }
    return -1;
  }

  /**
   * Records whose key 2 is missing or not in slotIds are read and dropped. A later record for the
   * same id replaces an earlier one, and slots absent from the stream keep their current contents.
   * Keys 50 and 51 are zeroed before loadFromStore, so bits always loads as 0.
   */
  public final void readFrom(DataInputStream dis) {
    try {
      int count = dis.readInt();
      for (int i = 0; i < count; i++) {
        ConnectionSettings slot = new ConnectionSettings();
        slot.readFrom(dis);
        int slotId = slot.getInt(2, -1);
        if (slotId != -1) {
          int slotIdx = slotIndexOf(slotId);
          if (slotIdx != -1) {
            this.slots[slotIdx] = slot;
            this.slots[slotIdx].index = slotIdx;

            this.slots[slotIdx].putInt(50, 0);
            this.slots[slotIdx].putInt(51, 0);
            this.slots[slotIdx].loadFromStore();

            this.slots[slotIdx].getInt(3, 0);
          }
        }
      }
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  public final void writeTo(DataOutputStream data) {
    try {
      int usedSlots = 0;
      for (int i = 0; i < this.slots.length; i++) {
        if (this.slots[i] != null) {
          usedSlots++;
        }
      }
      // The count goes first because readFrom reads exactly that many records.
      data.writeInt(usedSlots);
      for (int i = 0; i < this.slots.length; i++)
        if (this.slots[i] != null)
          this.slots[i].writeTo(data);
    }
    catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  // Rethrows any throwable without declaring it.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
