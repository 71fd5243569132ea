/*
 * Extended packet holding a name string and a long timestamp value.
 */
package unnamed;

public final class TimedName extends ExtendedPacket2 {
  public String name;
  public long timestamp5;
}
