/*
 * A mutable holder for one short value that callers read and set.
 */
package unnamed;

public final class ValueHolder
{
    public short value; //值

    public ValueHolder()
    {
    }
}
