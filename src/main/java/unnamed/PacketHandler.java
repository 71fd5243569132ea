/*
 * Callback receiving a packet's type, subtype, text and raw bytes.
 */
package unnamed;

public abstract interface PacketHandler {
	public abstract void onPacket(byte type, byte subType, String text, byte[] data);
}
