/*
 * Tracks open chat tabs twice: in a Hashtable keyed by ContactList.makeKey(type, address) for
 * lookup, and in a list kept in insertion order. add and remove update both.
 */
package unnamed;

import java.util.Hashtable;

public final class ChatTabRegistry {
   public ListStore order = new ListStore();
   public Hashtable tabs = new Hashtable();

   public final void add(ChatTab tab) {
      Integer key = ContactList.makeKey(tab.contact.type, tab.contact.address);
      this.tabs.put(key, tab);
      this.order.addElement(tab);
   }

   public final ChatTab get(int type, String address) {
      Integer key = ContactList.makeKey(type, address);
      return (ChatTab)this.tabs.get(key);
   }

   public final void remove(int type, String address) {
      Integer key = ContactList.makeKey(type, address);
      Object removed = this.tabs.remove(key);
      this.order.removeElement(removed);
   }

   public final ChatTab open(Channel contact, Channel self) {
      ChatTab tab;
      (tab = new ChatTab(contact, self, 0)).contact.unread = 0;
      this.add(tab);
      return tab;
   }
}
