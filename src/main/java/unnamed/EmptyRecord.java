/*
 * A BaseRecord subtype that adds no fields or behavior.
 */
package unnamed;

public final class EmptyRecord extends BaseRecord
{
}
