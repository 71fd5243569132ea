package unnamed;

/**
 * Adds no members to its superclass.
 */
public final class ContactScreen extends BaseRecord {
}
