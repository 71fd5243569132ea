/*
 * Stores record data in separate public arrays of numbers, flags and strings, extending the base
 * record type.
 */
package unnamed;

public final class ColumnarRecord extends BaseRecord {
   public long[] timestamps;
   public long[] ids;
   public byte[] entryFlags;
   public long[] sizes;
   public long[] offsets;
   public short[] codes;
   public String[] names;
   public short[] levels;
   public byte[] tags;
   public short[] counts;
   public String[] labels;
}
