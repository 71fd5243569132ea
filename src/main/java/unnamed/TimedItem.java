/*
 * Final SizedItem subclass that adds one more long time value.
 */
package unnamed;

public final class TimedItem  extends SizedItem {
    public long extraTime;
}
