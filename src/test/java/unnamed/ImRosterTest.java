/*
 * Tests that a ContactList sorts Channel contacts into presence groups, orders them, and survives
 * a stored round trip. The add helper fills and commits a Channel, registers it in both the
 * contacts vector and the contactsById table, and places it; create then builds the groups. One
 * test changes statuses through commit and updateContact, then rebuilds. The other writes the list
 * with writeTo, reads it into a fresh list with readFrom, and checks the fields and group names.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** The roster (ContactList of Channel contacts): presence groups, order, and what is stored. */
public class ImRosterTest {

    /**
     * Registers the contact under both contacts and makeKey(type, id) before placeContact, so the
     * list and the keyed lookup agree.
     */
    private static Channel add(ContactList list, int type, String id, int status, String group) {
        Channel c = new Channel();
        c.type = type;
        c.address = id;
        c.status = status;
        c.groupName = group;
        c.commit();
        list.contacts.addElement(c);
        list.contactsById.put(ContactList.makeKey(type, id), c);
        list.placeContact(c);
        return c;
    }

    @Test
    public void presenceMovesContactsBetweenOnlineAndOffline() {
        ContactList list = new ContactList();
        // Under sort mode 1 the test expects status order: zed (status 1) comes before amy (status
        // 2) although "amy" sorts first by name.
        list.setSortMode(1);
        Channel zed = add(list, 0, "zed", 1, "Friends");
        Channel amy = add(list, 0, "amy", 2, "Friends");
        Channel bob = add(list, 0, "bob", 0, "Friends");
        list.create();
        assertEquals("Offline", bob.group.name);
        // by status: available before away, whatever the names
        assertEquals(zed, zed.group.items.elementAt(0));
        assertEquals(amy, zed.group.items.elementAt(1));

        // Each change is committed and passed to updateContact before create regroups: bob moves
        // from 0 to 1 (Online) and zed from 1 to 0 (Offline).
        bob.status = 1;
        bob.commit();
        list.updateContact(bob);
        zed.status = 0;
        zed.commit();
        list.updateContact(zed);
        list.create();

        assertEquals("Online", bob.group.name);
        assertEquals("Offline", zed.group.name);
        assertTrue(zed.offline);
    }

    @Test
    public void storedRosterComesBackWithItsGroups() throws Exception {
        ContactList list = new ContactList();
        Channel ann = add(list, 0, "ann", 2, "Work");
        ann.setNickname("Ann");
        ann.statusText = "at lunch";
        add(list, 3, "joe@gmail.com", 0, "Friends");
        // "work" differs from "Work" only in case; after the read the test expects two group
        // names, so it is not listed separately.
        add(list, 0, "kim", 1, "work");
        list.ownName = "000000000042";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        list.writeTo(new DataOutputStream(bytes));

        ContactList back = new ContactList();
        back.readFrom(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));

        assertEquals("000000000042", back.ownName);
        Channel c = back.getContact(ContactList.makeKey(0, "ann"));
        assertEquals("Ann", c.getName());
        assertEquals("at lunch", c.statusText);
        assertEquals(2, c.status);
        // All three contacts come back, including the one of type 3.
        assertEquals(3, back.contacts.size());
        // the group names offered when accepting a request, each once
        assertEquals(2, back.nicknames.size());
        assertTrue(back.nicknames.contains("Work") && back.nicknames.contains("Friends"));
    }
}
