/*
 * Keeps the roster of Channel contacts, indexed by a hash of type and address, and files them into
 * ContactGroup buckets: named groups when groupMode is 1, otherwise the built-in Online and
 * Offline groups, plus a Recent Chat group fed by addRecent. placeContact picks a contact's
 * bucket, and the mode, option and sort setters either re-run it or flag buckets dirty. create
 * then sorts group items and the group list, and refreshVisible flattens the result, or a filtered
 * match list, into visibleItems. readFrom and writeTo share one stream layout. init resets
 * everything and runs create and refreshVisible, so the lists are ready after construction.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

public final class ContactList
  implements Persistable
{
  public ListStore contacts;
  /**
   * Keys come from makeKey(contact.type, contact.address); readFrom and delete keep this table in
   * step with contacts.
   */
  public Hashtable contactsById;
  public ListStore groups;
  public ListStore nicknames;
  private Hashtable groupsByName;
  /**
   * Final, and used as the lock in refreshVisible. Its rows mix ContactGroup headers with Channel
   * contacts, or hold only contacts while a filter is active.
   */
  public final ListStore visibleItems;
  public String ownName = "";
  private ContactGroup offlineGroup;
  private ContactGroup onlineGroup;
  private ContactGroup recentGroup;
  public boolean filterActive;
  private String filterText;
  private boolean onlineGroupShown;
  private boolean offlineGroupShown;
  /**
   * 0 splits contacts into Online and Offline; 1 uses named groups taken from each contact's
   * groupName.
   */
  private int groupMode = 0;
  /**
   * Bit 0x2 sends contacts with status 0 to the Offline group. Setting bit 0x1 hides empty named
   * groups in refreshVisible.
   */
  public int options = 2;
  public int sortMode;
  public boolean dirty;
  public int filterMode;
  private boolean recentAdded;
  /**
   * addRecent trims only when the group holds more than this many, so Recent Chat can reach
   * recentLimit + 1 entries (6 with the default 5).
   */
  private int recentLimit = 5;
  public boolean visibleFlag;
  private int onlineCount;
  public boolean notifyEnabled;

  public ContactList()
  {
    this.visibleItems = new ListStore();

    init();
  }

  public final void create()
  {
    this.contacts.size();
    this.onlineCount = 0;
    // onlineCount counts contacts whose status is above 0.
    for (int i = 0; i < this.contacts.size(); i++) {
      Channel contact = (Channel)this.contacts.elementAt(i);
      if (contact.status > 0) {
        this.onlineCount += 1;
      }
    }
    // One scratch array is reused for every sort; it starts with 10 slots and is replaced only
    // when a group has more items.
    Channel[] array = new Channel[10];
    if (this.groupMode == 1) {
      for (int i = 0; i < this.groups.size(); i++) {
        ContactGroup group = (ContactGroup)this.groups.elementAt(i);
        if (array.length < group.items.size()) {
          array = new Channel[group.items.size()];
        }
        group.items.copyInto(array);
        // Each group is sorted from a copy of its items and then marked clean.
        Sorter.mergeSort(group.items.getElementData(), group.items.size(), array);
        group.dirty = false;
      }
    } else {
      // Outside groupMode 1, only Online and Offline are sorted here.
      array = new Channel[this.onlineGroup.items.size()];
      this.onlineGroup.items.copyInto(array);
      if (this.onlineGroup.items.size() > 0) {
        Sorter.mergeSort(this.onlineGroup.items.getElementData(), this.onlineGroup.items.size(), array);
      }
      this.onlineGroup.dirty = false;
      if (array.length < this.offlineGroup.items.size()) {
        array = new Channel[this.offlineGroup.items.size()];
      }
      this.offlineGroup.items.copyInto(array);
      if (this.offlineGroup.items.size() > 0) {
        Sorter.mergeSort(this.offlineGroup.items.getElementData(), this.offlineGroup.items.size(), array);
      }
      this.offlineGroup.dirty = false;
    }

    // Recent Chat joins the group list once per init, because recentAdded is reset only there.
    if (!this.recentAdded) {
      this.recentAdded = true;
      this.groups.addElement(this.recentGroup);
      this.groupsByName.put("Recent Chat", this.recentGroup);
    }

    // In groupMode 0, Online stays listed even when empty. In other modes it is dropped while
    // empty and re-added once it has items; onlineGroupShown stops it from being added twice.
    if ((this.onlineGroup.items.size() <= 0) && (this.groupMode != 0))
    {
      if (this.onlineGroupShown) {
        this.onlineGroupShown = false;
        this.groups.removeElement(this.onlineGroup);
        this.groupsByName.put("Online", this.onlineGroup);
      }
    }
    else if (!this.onlineGroupShown) {
      this.onlineGroupShown = true;
      this.groups.addElement(this.onlineGroup);
      this.groupsByName.put("Online", this.onlineGroup);
    }

    // Offline follows the same show and hide rule as Online.
    if ((this.offlineGroup.items.size() <= 0) && (this.groupMode != 0))
    {
      if (this.offlineGroupShown) {
        this.offlineGroupShown = false;
        this.groups.removeElement(this.offlineGroup);
      }
    }
    else if (!this.offlineGroupShown) {
      this.offlineGroupShown = true;
      this.groups.addElement(this.offlineGroup);
      this.groupsByName.put("Offline", this.offlineGroup);
    }

    // The group list is ordered by group keys. Recent Chat's key starts with "/", Online's with
    // "98" and Offline's with "99", and groups created by placeContact have type 0, so their keys
    // start with "0".
    ContactGroup[] groupArray = new ContactGroup[this.groups.size()];
    this.groups.copyInto(groupArray);
    Sorter.mergeSort(this.groups.getElementData(), this.groups.size(), groupArray);

    this.dirty = false;
  }

  /**
   * The text is lowercased once here, and refreshVisible lowercases each name before the substring
   * test. filterMode 1 matches getName and any other value matches getNickname; filter must not be
   * null.
   */
  public final void setFilter(String filter, int filterMode)
  {
    this.filterActive = true;
    this.filterText = filter.toLowerCase();
    this.filterMode = filterMode;
  }

  /**
   * Only switches filtering off; the text and mode stay for the next setFilter.
   */
  public final void reset()
  {
    this.filterActive = false;
  }

  /**
   * Removes every contact of the given type from contacts, contactsById and its current group,
   * deleting through the cursor rather than the list.
   */
  public final void delete(int type)
  {
    Cursor2 cursor = this.contacts.openCursor();
    while (cursor.hasNext()) {
      Channel contact = (Channel)cursor.next();
      if (contact.type == type) {
        cursor.remove();
        this.contactsById.remove(makeKey(contact.type, contact.address));
        contact.group.removeItem(contact);
      }
    }
  }

  /**
   * Rebuilds visibleItems while holding its monitor, so code that synchronizes on it does not see
   * a half-built list.
   */
  public final void refreshVisible()
  {
    synchronized (this.visibleItems) {
      this.visibleItems.removeAllElements();

      int index;
      // With a filter, matching contacts are listed flat without group headers, then sorted.
      if (this.filterActive) {
        for (index = 0; index < this.contacts.size(); index++) {
          Channel contact = (Channel)this.contacts.elementAt(index);

          boolean isVisible = false;
          if (this.filterMode == 1)
            isVisible = contact.getName().toLowerCase().indexOf(this.filterText) != -1;
          else {
            isVisible = contact.getNickname().toLowerCase().indexOf(this.filterText) != -1;
          }
          if (isVisible) {
            this.visibleItems.addElement(contact);
          }
        }
        Channel[] vitems = new Channel[this.visibleItems.size()];
        this.visibleItems.copyInto(vitems);

        Sorter.mergeSort(this.visibleItems.getElementData(), this.visibleItems.size(), vitems);
      } else {
        index = 0;
        for (int i = 0; i < this.groups.size(); i++) {
          ContactGroup group = (ContactGroup)this.groups.elementAt(i);

          // A group is listed when it has items, when it is built in (type 90 or more), or when
          // bit 0x1 is clear and groupMode is not 0.
          if ((((this.options & 0x1) != 1) && (this.groupMode != 0)) || (group.items.size() != 0) || (group.type >= 90))
          {
            // index counts every row, so group.index is the header's row. For example, an expanded
            // Online group with two contacts takes rows 0 to 2, and the next header gets index 3.
            group.index = (index++);
            this.visibleItems.addElement(group);
            if (group.expanded) {
              for (int j = 0; j < group.items.size(); j++) {
                Channel contact = (Channel)group.items.elementAt(j);
                // Each listed contact is committed before it is added as a row.
                contact.commit();
                this.visibleItems.addElement(contact);
                index++;
              }
            }
          }
        }
      }
    }
  }

  /**
   * Boxes the hash of the type's digits followed by the key, so type 1 with "abc" hashes "1abc".
   * Different pairs can give the same key: type 1 with "2x" and type 12 with "x" both hash "12x".
   */
  public static Integer makeKey(int type, String key)
  {
    return new Integer(new StringBuffer().append(type).append(key).toString().hashCode());
  }

  /**
   * Re-files a contact after its status or groupName changes; the contact must already belong to a
   * group.
   */
  public final void updateContact(Channel contact)
  {
    // Offline contacts are split out when bit 0x2 is set or groupMode is 0.
    boolean showOffline = ((this.options & 0x2) == 2) || (this.groupMode == 0);

    if ((showOffline) && (contact.status == 0)) {
      if (contact.group != this.offlineGroup) {
        contact.group.removeItem(contact);
        this.offlineGroup.addItem(contact);
      } else {
        this.offlineGroup.dirty = true;
        this.dirty = true;
      }
      return;
    }

    // A contact that leaves status 0 is taken out of Offline and placed afresh.
    if ((showOffline) && (contact.group == this.offlineGroup)) {
      this.offlineGroup.removeItem(contact);
      placeContact(contact);
      return;
    }

    if (!contact.group.name.equals(contact.groupName)) {
      contact.group.removeItem(contact);
      placeContact(contact);
      return;
    }

    // Otherwise only the group with that name is flagged for re-sorting; an unknown name changes
    // nothing.
    ContactGroup targetGroup = (ContactGroup)this.groupsByName.get(contact.groupName);
    if (targetGroup != null) {
      targetGroup.dirty = true;
      this.dirty = true;
    }
  }

  /**
   * Chooses the bucket: an empty groupName goes to Online, groupMode 1 uses the named group
   * (created and listed on first use), and other modes use Online or Offline by status. For
   * example, in groupMode 1 with options 2, a status-0 contact in "Work" ends in Offline; with
   * options 0 it ends in "Work".
   */
  public void placeContact(Channel contact) {
    ContactGroup targetGroup = null;
    if ("".equals(contact.groupName)) {
      targetGroup = this.onlineGroup;
    } else if (this.groupMode == 1) {
      targetGroup = (ContactGroup)this.groupsByName.get(contact.groupName);
      if (targetGroup == null) {
        targetGroup = new ContactGroup(contact.groupName);
        this.groups.addElement(targetGroup);
        this.groupsByName.put(contact.groupName, targetGroup);
      }
    } else if (contact.status != 0) {
      targetGroup = this.onlineGroup;
    } else {
      targetGroup = this.offlineGroup;
    }

    // The offline rule overrides the choice above, even for an empty groupName.
    if ((((this.options & 0x2) == 2) || (this.groupMode == 0)) && (contact.status == 0))
    {
      this.offlineGroup.addItem(contact);
      return;
    }

    targetGroup.addItem(contact);
  }

  /**
   * Empties every listed group (Recent Chat included, once create has added it), then places each
   * contact again. Sorting and the visible rows wait for create and refreshVisible.
   */
  public final void setGroupMode(int groupMode)
  {
    if (this.groupMode != groupMode) {
      this.groupMode = groupMode;
      this.onlineGroup.dirty = true;
      this.offlineGroup.dirty = true;

      for (int i = 0; i < this.groups.size(); i++) {
        ContactGroup group = (ContactGroup)this.groups.elementAt(i);
        group.items.removeAllElements();
        group.dirty = false;
      }

      for (int i = 0; i < this.contacts.size(); i++) {
        Channel contact = (Channel)this.contacts.elementAt(i);
        placeContact(contact);
      }
    }
  }

  /**
   * Channel.sortMode is static and shared by all contacts. Each contact is committed after the
   * change, and every group is flagged so the next create re-sorts it.
   */
  public final void setSortMode(int sortMode)
  {
    if (this.sortMode != sortMode) {
      this.sortMode = sortMode;
      Channel.sortMode = sortMode;
      this.onlineGroup.dirty = true;
      this.offlineGroup.dirty = true;

      for (int i = 0; i < this.contacts.size(); i++) {
        Channel contact = (Channel)this.contacts.elementAt(i);
        contact.commit();
      }
      for (int i = 0; i < this.groups.size(); i++) {
        ContactGroup group = (ContactGroup)this.groups.elementAt(i);
        group.dirty = true;
      }
    }
  }

  /**
   * Groups are rebuilt only when bit 0x2 flips; other bit changes take effect at the next
   * refreshVisible.
   */
  public final void setOptions(int options)
  {
    boolean oldFlag = (this.options & 0x2) == 2;
    boolean newFlag = (options & 0x2) == 2;
    this.options = options;

    if (oldFlag != newFlag) {
      for (int i = 0; i < this.groups.size(); i++) {
        ContactGroup group = (ContactGroup)this.groups.elementAt(i);

        group.items.removeAllElements();
        group.dirty = true;
      }

      for (int i = 0; i < this.contacts.size(); i++) {
        Channel contact = (Channel)this.contacts.elementAt(i);
        // With the bit newly set, offline contacts go straight to Offline and the rest go through
        // placeContact.
        if (newFlag && (contact.status == 0)) {
          this.offlineGroup.addItem(contact);
        } else {
          if (!""
            .equals(contact.groupName)) {
            this.groupsByName.get(contact.groupName);
          }
          placeContact(contact);
        }
      }
    }
  }

  /**
   * id must come from makeKey; the result is null when no contact has that key.
   */
  public final Channel getContact(Integer id)
  {
    return (Channel)this.contactsById.get(id);
  }

  /**
   * Reads the layout writeTo produces: own name as UTF, a contact count, each contact, then a byte
   * where 1 sets notifyEnabled. contacts and contactsById are replaced, but groups and nicknames
   * are not cleared, so read contacts join whatever the groups already hold. Any failure is
   * rethrown unchecked.
   */
  public final void readFrom(DataInputStream dis)
  {
    try
    {
      this.ownName = dis.readUTF();

      this.contactsById.clear();

      int size = dis.readInt();
      this.contacts.removeAllElements();
      this.contacts.ensureCapacity(size);
      for (int i = 0; i < size; i++) {
        // Each group name is listed once in nicknames, the group choices of the request form.
        Channel contact = new Channel();
        contact.readFrom(dis);
        if (!"".equals(contact.groupName)) {
          boolean known = false;
          for (int j = 0; j < this.nicknames.size(); j++) {
            String name = (String)this.nicknames.elementAt(j);
            // Names are compared without case, so the first spelling seen is the one kept.
            if (name.toLowerCase().equals(contact.groupName.toLowerCase())) {
              known = true;
              break;
            }
          }
          if (!known) {
            this.nicknames.addElement(contact.groupName);
          }
        }
        contact.commit();
        placeContact(contact);
        this.contacts.addElement(contact);
        // A later contact with the same key replaces the earlier one in contactsById, while both
        // stay in contacts.
        this.contactsById.put(makeKey(contact.type, contact.address), contact);
      }
      this.notifyEnabled = (dis.readByte() == 1);
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * Writes fields in the order readFrom expects, with notifyEnabled as byte 1 or 0.
   */
  public final void writeTo(DataOutputStream dos)
  {
    try {
      dos.writeUTF(this.ownName);
      dos.writeInt(this.contacts.size());
      for (int i = 0; i < this.contacts.size(); i++) {
        Channel contact = (Channel)this.contacts.elementAt(i);
        contact.writeTo(dos);
      }
      dos.writeByte(this.notifyEnabled ? 1 : 0);
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * Returns false and changes nothing when an equal contact is already listed. Otherwise it trims,
   * prepends the contact and expands the group.
   */
  public final boolean addRecent(Channel contact)
  {
    for (int j = 0; j < this.recentGroup.items.size(); j++)
    {
      Channel c = (Channel)this.recentGroup.items.elementAt(j);
      if (c.equals(contact))
        return false;
    }
    // New entries go to the front, so the dropped last entry is the oldest.
    if (this.recentGroup.items.size() > this.recentLimit) {
      this.recentGroup.items.removeElementAt(this.recentGroup.items.size() - 1);
    }
    this.recentGroup.addItem(contact);
    this.recentGroup.expanded = true;
    return true;
  }

  /**
   * Gives every list a fresh object except visibleItems, which is final and only cleared so its
   * lock stays the same. The built-in groups get types 91, 98 and 99, which keep them listed when
   * empty, and only Online starts expanded.
   */
  public final void init()
  {
    this.onlineGroupShown = false;
    this.offlineGroupShown = false;
    this.recentAdded = false;
    this.onlineCount = 0;
    this.visibleFlag = true;
    this.ownName = "";
    this.notifyEnabled = false;
    this.contacts = new ListStore();
    this.contactsById = new Hashtable();
    this.nicknames = new ListStore();
    this.groups = new ListStore();
    this.groupsByName = new Hashtable();
    this.visibleItems.removeAllElements();

    this.recentGroup = new ContactGroup("Recent Chat");
    this.recentGroup.type = 91;
    this.recentGroup.expanded = false;
    this.onlineGroup = new ContactGroup("Online");
    this.onlineGroup.type = 98;
    this.onlineGroup.expanded = true;
    this.offlineGroup = new ContactGroup("Offline");
    this.offlineGroup.type = 99;
    this.offlineGroup.expanded = false;

    create();
    refreshVisible();
  }

  // Rethrows any throwable without declaring it.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    throw (T) thrown;
  }
}
