/*
 * Empty final subclass of ExtendedPacket2 that adds no fields or methods.
 */
package unnamed;

public final class ProtocolPacket  extends ExtendedPacket2 {
}
