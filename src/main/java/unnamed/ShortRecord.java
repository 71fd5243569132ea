/*
 * A Packet subtype that adds a single short status field.
 */
package unnamed;

public class ShortRecord extends Packet
{
    public short status;

    public ShortRecord()
    {
    }
}
