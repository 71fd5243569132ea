/*
 * Reads a host with PacketEncoder.readByteString, then a signed big-endian short port, so ports
 * above 32767 come back negative.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ServerEntry {
    public String host;
    public short port;

    public final void readFrom(DataInputStream in) throws IOException {
        this.host = PacketEncoder.readByteString(in);
        this.port = in.readShort();
    }
}
