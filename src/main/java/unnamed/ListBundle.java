/*
 * Packet carrying arrays of ids, codes, labels and levels as public fields.
 */
package unnamed;

public final class ListBundle extends Packet2 {
  public long[] ids;
  public short[] codes;
  public String[] labels;
  public short[] levels;
}
