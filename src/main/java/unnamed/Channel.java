package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * One roster contact (or chat party) of an IM service: its service type and id, nickname, group,
 * presence and status message. Contacts are kept by ContactList, sorted by ContactList's sort mode
 * and stored in the "cli3-im" record store.
 */
public final class Channel implements Indexer, Persistable
{
  /** Sort mode of the roster: 1 status, 2 alphabetically, 3 service; set by ContactList. */
  public static int sortMode = 1;

  /**
   * Service type number; together with address it makes the identity used by equals and hashCode.
   */
  public int type;
  /** Contact id on its service. */
  public String address = "";
  public String nickname = "";
  public String groupName = "";
  public String statusText = "";
  /** Presence: 0 offline, 1 online, 2 away, 3 free for chat, 4 busy, 5 idle. */
  public int status;
  public boolean offline = true;
  public ContactGroup group;
  public ContactGroup recentGroup;
  /** Messages received and not yet read. */
  public int unread;
  public String photoName = "";
  public int measuredWidth;
  public boolean requested;
  private String sortKey;

  public Channel()
  {
  }

  /** Recomputes the derived fields after any of the stored ones changed. */
  public final void commit()
  {
    this.offline = this.status == 0;
    // The cached key is dropped so the next compare rebuilds it from the new name and status. A
    // change of sortMode needs commit() on each contact before sorting again.
    this.sortKey = null;
  }

  public final void setNickname(String nickname)
  {
    // Null becomes "", so getName and sortKey never see null.
    this.nickname = nickname == null ? "" : nickname;
    commit();
  }

  /** The label shown for the contact: its nickname, or its id when it has none. */
  public final String getName()
  {
    if (this.nickname != null && this.nickname.length() != 0) {
      return this.nickname;
    }
    return this.address;
  }

  public final String getNickname()
  {
    return this.nickname;
  }

  /** The contact id. */
  public final String displayName()
  {
    return this.address;
  }

  private String sortKey()
  {
    if (this.sortKey == null) {
      String name = getName().toLowerCase();
      switch (sortMode) {
      case 2:
        this.sortKey = name;
        break;
      case 3:
        this.sortKey = AppUtils2.twoDigits(this.type) + name;
        break;
      // Status 2 and name "Ann" give "2ann". Offline (0) gives "9ann", which sorts after every
      // online code 1..5.
      default:
        // Online contacts first, by status code, then by name.
        this.sortKey = (this.status == 0 ? "9" : String.valueOf(this.status)) + name;
        break;
      }
    }
    return this.sortKey;
  }

  /** Positive when this contact sorts before the other one. */
  public final int indexOf(Object other)
  {
    // The other key is compared to this one, so a positive result means this contact's key is
    // smaller and it goes first.
    return ((Channel) other).sortKey().compareTo(sortKey());
  }

  public final boolean equals(Object other)
  {
    if (!(other instanceof Channel)) {
      return false;
    }
    Channel c = (Channel) other;
    // Nickname, status and group do not count, matching hashCode.
    return c.type == this.type && c.address.equals(this.address);
  }

  public final int hashCode()
  {
    return this.type * 31 + this.address.hashCode();
  }

  public final void readFrom(DataInputStream in)
  {
    try {
      // The field order must match writeTo exactly, as the stored record carries no field names.
      this.type = in.readInt();
      this.address = in.readUTF();
      this.nickname = in.readUTF();
      this.groupName = in.readUTF();
      this.statusText = in.readUTF();
      this.status = in.readInt();
      this.photoName = in.readUTF();
      // Derived fields are rebuilt from the loaded status and name.
      commit();
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  public final void writeTo(DataOutputStream out)
  {
    try {
      out.writeInt(this.type);
      out.writeUTF(this.address);
      out.writeUTF(this.nickname);
      out.writeUTF(this.groupName);
      out.writeUTF(this.statusText);
      out.writeInt(this.status);
      out.writeUTF(this.photoName);
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  // Rethrows any throwable without declaring it.
  private static RuntimeException sneakyThrow(Throwable thrown)
  {
    if (thrown instanceof RuntimeException) {
      return (RuntimeException) thrown;
    }
    // Checked exceptions such as IOException are wrapped and keep only their text.
    return new RuntimeException(thrown.toString());
  }
}
