package unnamed;

/**
 * Reply to command 82; it carries nothing beyond the header.
 */
public final class ResultResp extends Packet2 {
}
