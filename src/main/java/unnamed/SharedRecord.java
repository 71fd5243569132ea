/*
 * Final subclass of BaseRecord that adds no fields or methods of its own.
 */
package unnamed;

public final class SharedRecord extends BaseRecord {
}
