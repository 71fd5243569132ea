/*
 * Packet carrying an array of texts and a raw byte payload.
 */
package unnamed;

public final class PayloadBundle extends Packet2 {
  public String[] texts;
  public byte[] payload;
}
