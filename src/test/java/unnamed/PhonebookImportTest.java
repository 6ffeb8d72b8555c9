/*
 * setUp writes a two-card vCard file and points the pim.contacts.file property at it; tearDown
 * clears the property and deletes the file, so each test reads only its own file. The test imports
 * through PimContactImporter into a PimFixture store, checks the phone records and their stored
 * fields, edits one, and then imports again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * Importing the phone's address book (the JSR-75 stand-in reading a vCard file): fields by their
 * attributes, the phone tag, and a second import that updates instead of adding.
 */
public class PhonebookImportTest {

    @Rule
    public final PimFixture pim = new PimFixture();
    private File file;

    @Before
    public void setUp() throws Exception {
        file = File.createTempFile("contacts", ".vcf");
        FileOutputStream out = new FileOutputStream(file);
        // The second card has no VERSION, FN or UID line, and the work address escapes a comma, so
        // both cases must parse.
        out.write(("BEGIN:VCARD\r\nVERSION:3.0\r\nN:Doe;Jane;;;\r\nFN:Jane Doe\r\nUID:jane-1\r\n"
                + "EMAIL;TYPE=HOME:jane@home.example\r\nEMAIL;TYPE=WORK,PREF:jane@work.example\r\n"
                + "TEL;TYPE=CELL:+41 79 000 00 01\r\nTEL;TYPE=HOME:044 000 00 02\r\n"
                + "ADR;TYPE=HOME:;;Home Road 1;Bern;;3000;CH\r\nADR;TYPE=WORK:;;Office St\\, 5;Zurich;ZH;8000;CH\r\n"
                + "END:VCARD\r\nBEGIN:VCARD\r\nN:Roe;Rick\r\nTEL;TYPE=WORK:031 000 00 03\r\nEND:VCARD\r\n").getBytes("UTF-8"));
        out.close();
        System.setProperty("pim.contacts.file", file.getPath());
    }

    @After
    public void tearDown() {
        System.clearProperty("pim.contacts.file");
        file.delete();
    }

    @Test(timeout = 20000)
    public void phoneContactsAreImportedOnceAsPhoneRecords() throws Exception {
        // phone is checked after the import without being fetched again, so the import must fill
        // this same vector.
        Vector phone = pim.locator.getRecords(2, 0, 4);
        final int[] done = new int[1];
        AbstractEventHandler screen = new AbstractEventHandler() {
            public int handleEvent(int event, int code, int a2, int a3, Object o1, Object o2, Object o3) {
                // The importer reports its end with this event, whose code must be the 403 passed
                // in.
                if (event == 1093638) {
                    done[0] = code;
                }
                return 0;
            }
        };
        new PimContactImporter().importContacts(screen, 403);
        assertEquals(403, done[0]);
        assertEquals(2, phone.size());
        // After sorting, Jane Doe comes first and the card without FN second.
        pim.locator.sortRecords(0, 2);
        Contact3 jane = (Contact3) phone.elementAt(0);
        assertEquals("Jane Doe", jane.text.trim());
        // Of her two addresses, the one marked PREF becomes the detail.
        assertEquals("jane@work.example", jane.detail);
        // Her home number fills the second place and her mobile the third; Rick's only number, a
        // work one, fills the fourth.
        assertEquals(",044 000 00 02,+41 79 000 00 01,,,", jane.fields);
        assertEquals(1, jane.ownerId);
        Preferences stored = new Preferences();
        pim.locator.saveSyncMap(0, 2, jane.recordId, stored);
        // The escaped comma in the work street comes back as a plain comma.
        assertEquals("Office St, 5", stored.getString(220));
        assertEquals("Zurich", stored.getString(221));
        assertEquals(",,,031 000 00 03,,", ((Contact3) phone.elementAt(1)).fields);
        // phone contacts are never uploaded
        assertEquals(0, pim.locator.getSummaries(0, 4).size());
        // Nor is an add left queued for them.
        assertFalse(pim.locator.hasPendingAdd());

        // an edit stays in the phone store
        stored.putString(211, "044 999 99 99");
        // The edit follows the screens' save: the fields go into the record, then replaceRecord
        // stores it under the same uuid.
        PimLocator.fillRecord(0, stored, jane);
        pim.locator.getSummaries(0, 4);
        pim.locator.replaceRecord(0, jane.kind, jane.uuid, jane, stored);
        Preferences edited = new Preferences();
        pim.locator.saveSyncMap(0, 2, jane.recordId, edited);
        assertEquals("044 999 99 99", edited.getString(211));
        // The edited record is still not queued for the server.
        assertEquals(0, pim.locator.getSummaries(0, 4).size());

        // A second import of the same file updates rather than adds: the count stays 2 and Jane
        // keeps her uuid.
        new PimContactImporter().importContacts(screen, 403);
        assertEquals(2, phone.size());
        assertTrue(jane.uuid.equals(((Contact3) phone.elementAt(0)).uuid));
    }
}
