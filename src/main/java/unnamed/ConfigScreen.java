/*
 * Empty final subclass of BaseRecord that adds no fields or behaviour.
 */
package unnamed;

public final class ConfigScreen extends BaseRecord {
}
