/*
 * A SizedItem that adds nothing beyond the base constructor.
 */
package unnamed;

public final class DefaultView extends SizedItem
{
    public DefaultView()
    {
        super();
    }
}
