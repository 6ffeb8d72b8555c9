/*
 * Saves the pending log lines into a record store. The store holds one record: the line count
 * followed by each line as a UTF string.
 */
package unnamed;

import java.io.DataOutputStream;
import java.util.Enumeration;


public class LogWriter
{

    public final RequestQueue pending = new RequestQueue();

    public void writeLog()
    {
        try
        {
            RecordDb recordstorewrapper = new RecordDb();
            recordstorewrapper.open("cli3-log");
            DataOutputStream dataoutputstream = recordstorewrapper.beginWrite();
            // Locking pending keeps its size and elements matching while they are written.
            synchronized(pending)
            {
                dataoutputstream.writeInt(pending.size);
                for(Enumeration enumeration = pending.elements(); enumeration.hasMoreElements() && pending.size > 0; dataoutputstream.writeUTF((String)enumeration.nextElement()))
                {
                }
            }
            // An empty store gets its first record; otherwise record 1 is overwritten, so the
            // store never holds more than one log.
            if(recordstorewrapper.size() == 0)
            {
                recordstorewrapper.addRecord();
            } else
            {
                recordstorewrapper.writeRecord(1);
            }
            recordstorewrapper.close();
        }
        catch(Exception exception)
        {
            // If any write step fails, the whole store is deleted; errors during the delete are
            // ignored.
            exception.printStackTrace();
            try
            {
                RecordDb recordstorewrapper1 = new RecordDb();
                recordstorewrapper1.open("cli3-log");
                recordstorewrapper1.deleteStore();
            }
            catch(Exception recordstoreexception) { }
        }
    }
}
