/*
 * A Packet subtype holding two short cell coordinates.
 */
package unnamed;

public final class Position extends Packet
{
	public short cellX;
	public short cellY;
}
