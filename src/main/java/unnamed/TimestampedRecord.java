/*
 * Extends the packet type with a single public time value held as a long.
 */
package unnamed;

public class TimestampedRecord extends Packet2 {
   public long time;
}
