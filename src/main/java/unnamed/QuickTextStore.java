/*
 * Loads and saves a list of quick texts kept as record 1 of the record store "im-qt", stored as an
 * int count followed by that many UTF strings. init reads the list when the store exists.
 * Otherwise it creates the store with a placeholder record, takes the texts from
 * ServiceNames.autoReplies and writes them back with save. save writes whatever texts holds, so
 * texts must be set first, as init does.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class QuickTextStore {
   public String[] texts;

   public final void init() throws RecordStoreException, IOException {
      try {
         boolean exists;
         RecordStore store = null;

         try {
            // With false as the second argument a missing store is not created; opening it throws
            // RecordStoreException, which marks the first run.
            store = RecordStore.openRecordStore("im-qt", false);
            exists = true;
         } catch (RecordStoreException e) {
            exists = false;
            RecordDb db = new RecordDb();

            try {
               db.open("im-qt");
               db.saveTo(1, NullPersistable.EMPTY);
            } finally {
               db.close();
            }

            this.texts = ServiceNames.autoReplies;
         } finally {
            // store is still null when opening failed.
            AppUtils2.closeRecordStore(store);
         }

         if (exists) {
            RecordDb db = new RecordDb();

            try {
               db.open("im-qt");
               DataInputStream stream = db.openRecord(1);
               int count = stream.readInt();
               this.texts = new String[count];

               for(int i = 0; i < count; ++i) {
                  this.texts[i] = stream.readUTF();
               }
            } finally {
               db.close();
            }
         } else {
            this.save();
         }
      } catch (Throwable thrown) {
         // Rethrows what was thrown unchanged; the checked ones are those init declares.
         throw rethrow(thrown);
      }
   }

   public final void save() throws IOException {
      RecordDb db = new RecordDb();

      try {
         db.open("im-qt");
         DataOutputStream stream = db.beginWrite();
         int count = this.texts.length;
         stream.writeInt(count);

         for(int i = 0; i < count; ++i) {
            stream.writeUTF(this.texts[i]);
         }

         db.writeRecord(1);
      } finally {
         db.close();
      }

   }

   // Rethrows any throwable, checked or not, without declaring it.
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The method never returns normally; its return type only lets callers write throw
      // rethrow(...).
      throw (T) thrown;
   }
}
