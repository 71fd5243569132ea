/*
 * A final subclass that adds nothing to ExtendedPacket2 and inherits all its behavior.
 */
package unnamed;

public final class ChannelScreen extends ExtendedPacket2 {
}
