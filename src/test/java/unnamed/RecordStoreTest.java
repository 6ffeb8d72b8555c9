package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A record store written and read back: the session record (user, account list, agreement flag)
 * that the program keeps in "cli3" across starts.
 */
public class RecordStoreTest {

    @Test
    public void sessionRecordReadsBack() {
        // Keeps record stores in memory for this test.
        MemoryRecordStores.install();
        LoginResult saved = new LoginResult();
        saved.username = "bob";
        saved.secure = true;
        saved.port = 2;
        saved.setAddresses("a@x.org,b@x.org", 2);
        RecordDb db = new RecordDb().open("cli3");
        // -1 adds a new record. As the store's first record it gets id 1, which the second open
        // reads back.
        db.saveTo(-1, saved);
        db.close();

        LoginResult loaded = new LoginResult();
        db = new RecordDb().open("cli3");
        db.loadFrom(1, loaded);
        db.close();
        assertEquals("bob", loaded.username);
        assertEquals("b@x.org", loaded.addresses[1]);
        assertTrue(loaded.secure);
    }
}
