/*
 * One finished game's mode, points, lines, level and play time, kept in the record store. save
 * appends a record, and load reads them all back, keeping one mode's records sorted by points.
 * Each record is four ints then a long (24 bytes), and both methods must keep that order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/** The result of one game; the records table keeps them in the record store "bluelava-records". */
public final class Record
{
  public int mode;
  public int points;
  public int lines;
  public int level;
  public long time;

  public Record(int mode, int points, int lines, int level, long time)
  {
    this.mode = mode;
    this.points = points;
    this.lines = lines;
    this.level = level;
    this.time = time;
  }

  public final void save()
  {
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeInt(mode);
      out.writeInt(points);
      out.writeInt(lines);
      out.writeInt(level);
      out.writeLong(time);
      byte[] data = bytes.toByteArray();
      // The true argument creates the store on first use.
      RecordStore store = RecordStore.openRecordStore("bluelava-records", true);
      // The finally closes the store even if addRecord fails. Any exception, opening included, is
      // swallowed, so the game goes on.
      try
      {
        store.addRecord(data, 0, data.length);
      }
      finally
      {
        store.closeRecordStore();
      }
    }
    catch (Exception e)
    {
    }
  }

  /** The best five records of a game mode, most points first. */
  public static Vector load(int mode)
  {
    Vector table = new Vector();
    try
    {
      RecordStore store = RecordStore.openRecordStore("bluelava-records", true);
      // With no filter or comparator, records arrive in the platform's order, so sorting happens
      // below.
      RecordEnumeration e = store.enumerateRecords(null, null, false);
      while (e.hasNextElement())
      {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(e.nextRecord()));
        Record record = new Record(in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readLong());
        if (record.mode == mode)
        {
          int i = 0;
          // This is an insertion sort: a new record goes after every one with equal or more
          // points, so ties keep read order. With a table of 500 and 300, a new 300 lands at index
          // 2.
          while (i < table.size() && ((Record) table.elementAt(i)).points >= record.points)
          {
            i++;
          }
          table.insertElementAt(record, i);
        }
      }
      e.destroy();
      store.closeRecordStore();
    }
    catch (Exception e)
    {
    }
    // The table is trimmed only after all records are read, so the best five remain.
    if (table.size() > 5)
    {
      table.setSize(5);
    }
    return table;
  }
}
