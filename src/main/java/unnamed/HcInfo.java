package unnamed;

/**
 * Holder kept in FullInfoPacket; no message type fills it.
 */
public final class HcInfo {
}
