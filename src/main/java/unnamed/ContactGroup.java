/*
 * Holds a named, ordered bucket of Channel contacts, with a dirty flag that ContactList clears
 * after sorting it. Groups compare by a cached lowercase key built from type and name. Type 91
 * marks the recent-chat bucket, which prepends entries and records itself in each contact's
 * recentGroup instead of group.
 */
package unnamed;

public final class ContactGroup implements Indexer
{
  public ListStore items;
  public int type;
  public String name;
  private String sortKey;
  public boolean dirty;
  public boolean expanded = true;
  public int index;

  public ContactGroup(String name)
  {
    this.items = new ListStore();
    this.name = name;
  }

  /**
   * Compares the other group's key against this one's, the reverse of the usual argument order.
   */
  public final int indexOf(Object other)
  {
    ContactGroup o = (ContactGroup) other;
    return o.sortKey().compareTo(this.sortKey());
  }

  private String sortKey()
  {
    if (this.sortKey == null) {
      // Computed once: type 91 "Recent Chat" gives "/recent chat" and type 98 "Online" gives
      // "98online"; later changes to type or name are not reflected.
      if (this.type == 91)
        this.sortKey = new StringBuffer().append("/").append(this.name).toString().toLowerCase();
      else {
        this.sortKey = new StringBuffer().append(this.type).append(this.name).toString().toLowerCase();
      }
    }
    return this.sortKey;
  }

  public final void addItem(Channel contact)
  {
    if (this.type == 91) {
      contact.recentGroup = this;
      this.items.insertElementAt(contact, 0);
    } else {
      if (this.items.size() == 0)
        this.dirty = false;
      contact.group = this;
      this.items.addElement(contact);
    }
    this.dirty = true;
  }

  /**
   * Only removing the last of two or more items leaves dirty false; every other path ends with
   * dirty true.
   */
  public final void removeItem(Channel contact)
  {
    if (this.items.size() == 1) {
      this.dirty = false;
    } else if (this.items.size() == 0) {
      this.dirty = false;
    } else {
      Channel lastItem = (Channel)this.items.elementAt(this.items.size() - 1);
      if (lastItem == contact) {
        this.items.removeElementAt(this.items.size() - 1);
        this.dirty = false;
        return;
      }
    }
    this.dirty = true;
    this.items.removeElement(contact);
  }
}
