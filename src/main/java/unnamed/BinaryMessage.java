/*
 * A sized item carrying raw message bytes and a long date.
 */
package unnamed;

public final class BinaryMessage extends SizedItem {
  public long date;
  public byte[] content;
}
