/*
 * Tests a chat's text buffer and the registry of chat tabs. ChatTab.appendMessage writes each
 * message into its MessageHistory, which the text helper reads back as a string. A MessageHistory
 * drops whole old lines once its capacity is reached. ChatTabRegistry keeps tabs keyed by service
 * type and contact id, alongside an order vector.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A chat's text (ChatTab, MessageHistory) and the registry of open chat tabs. */
public class ImChatTest {

    /**
     * The type and address are both set before commit, and the channel is committed before it
     * reaches a ChatTab or the registry.
     */
    private static Channel party(int type, String id) {
        Channel c = new Channel();
        c.type = type;
        c.address = id;
        c.commit();
        return c;
    }

    /**
     * Only the first length chars are read, because the array can be larger than the text it
     * holds: the 20-char history below ends up with 18.
     */
    private static String text(MessageHistory h) {
        return new String(h.chars, 0, h.length);
    }

    @Test
    public void eachMessageIsAddedAsItsOwnLine() {
        ChatTab tab = new ChatTab(party(0, "bob"), party(0, "me"), 0);
        tab.appendMessage(null, "hi there".toCharArray(), false, 1);
        tab.appendMessage("bob", "hello".toCharArray(), true, 1);

        String t = text(tab.buffer);
        int mine = t.indexOf("hi there");
        int his = t.indexOf("hello");
        assertTrue(mine >= 0 && his > mine);
        // own lines name the sender -1 ('`') in black, the contact's lines entry 1 ('b') in blue
        assertTrue(t.substring(0, mine).indexOf("\u00a9h`\u00ae") >= 0);
        assertTrue(t.substring(mine, his).indexOf("\u00a9bb0000ff\u00ae\u00a9hb\u00ae") >= 0);
        // Two messages give exactly two pieces; String.split drops a trailing empty piece, so a
        // final newline does not add a third.
        assertEquals(2, t.split("\n").length);
    }

    @Test
    public void aFullHistoryDropsItsOldestLines() {
        MessageHistory h = new MessageHistory(20);
        h.commit("first\n".toCharArray(), 6, true);
        h.commit("second\n".toCharArray(), 7, true);
        // Worked example: 6 + 7 = 13 chars are held, and adding 11 would make 24 > 20, so the
        // oldest line "first\n" (6) goes, leaving 18.
        h.commit("third line\n".toCharArray(), 11, true);

        assertEquals("second\nthird line\n", text(h));
    }

    @Test
    public void tabsAreKeptByServiceAndContact() {
        ChatTabRegistry tabs = new ChatTabRegistry();
        Channel me = party(0, "me");
        ChatTab bob = tabs.open(party(0, "bob"), me);
        // The same id "bob" under type 2 gets its own tab, so the service type is part of the key.
        ChatTab yahooBob = tabs.open(party(2, "bob"), me);

        assertSame(bob, tabs.get(0, "bob"));
        assertSame(yahooBob, tabs.get(2, "bob"));
        tabs.remove(0, "bob");
        assertNull(tabs.get(0, "bob"));
        // Removing also takes the tab out of order, leaving only the type-2 tab.
        assertEquals(1, tabs.order.size());
        assertSame(yahooBob, tabs.order.elementAt(0));
    }
}
