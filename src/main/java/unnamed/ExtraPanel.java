package unnamed;

/**
 * Adds no members to its superclass.
 */
public final class ExtraPanel extends ExtendedPacket2 {
}
