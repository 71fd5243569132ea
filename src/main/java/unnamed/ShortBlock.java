/*
 * A Packet2 subtype that carries a single short value.
 */
package unnamed;

public final class ShortBlock extends Packet2
{

  /** 数值 **/
  public short value;
}
