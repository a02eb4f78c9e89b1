/*
 * Keeps one open record store, holding a single record, in a static field. openInput opens an
 * existing store and returns record 1 for reading, while openOutput opens or creates a store and
 * buffers writes in memory. close must follow either one: it writes any buffer as the record, then
 * closes the store and clears both fields.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// one record per record store
public final class Storage
{

    public static final DataInputStream openInput(String name)
        throws RecordStoreException
    {
        store = RecordStore.openRecordStore(name, false);
        return new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
    }

    public static final DataOutputStream openOutput(String name)
        throws RecordStoreException
    {
        store = RecordStore.openRecordStore(name, true);
        output = new ByteArrayOutputStream();
        return new DataOutputStream(output);
    }

    // commits what was written since openOutput, then closes the record store
    public static final void close()
        throws RecordStoreException
    {
        if(output != null)
        {
            byte data[] = output.toByteArray();
            // A store with no records gets the data through addRecord, which gives id 1 in a new
            // store; otherwise record 1 is overwritten.
            if(store.getNumRecords() == 0)
            {
                store.addRecord(data, 0, data.length);
            } else
            {
                store.setRecord(1, data, 0, data.length);
            }
            output = null;
        }
        store.closeRecordStore();
        store = null;
    }

    private static RecordStore store;
    private static ByteArrayOutputStream output;
}
