/*
 * Final subclass of SizedItem that adds no fields or methods.
 */
package unnamed;

public final class ExtendedRecord extends SizedItem {
}
