/*
 * Empty final subclass of BaseRecord that adds no fields or behaviour.
 */
package unnamed;

public final class SettingsScreen extends BaseRecord {
}
