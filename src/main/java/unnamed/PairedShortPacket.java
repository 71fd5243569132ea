/*
 * Packet subtype carrying two short codes, with no behaviour of its own.
 */
package unnamed;

public final class PairedShortPacket extends Packet {
    public short primaryCode;
    public short secondaryCode;

    public PairedShortPacket() {
    }
}
