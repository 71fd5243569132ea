package unnamed;

/**
 * Created by FullInfoPacket's constructor and discarded.
 */
public final class InfoInitializer {
}
