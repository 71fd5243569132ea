package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Server-supplied settings entries, each marked by a type byte: type 1 is offered in the settings
 * menu (command 600), type 2 backs command 601. The key is fixed at 7.
 */
public final class ItemListForm extends ConfigItem {
    private byte[] types;

    public ItemListForm() {
        this.configKey = 7;
    }

    public final synchronized void setItemCount(byte count) {
        super.setItemCount(count);
        // A count byte limits the list to 127 entries. A negative count makes this allocation
        // throw.
        this.types = new byte[count];
    }

    private int indexOfType(byte type) {
        // When several entries share a type, the first one wins.
        for(int index = 0; index < this.itemCount; ++index) {
            if(this.types[index] == type) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Runs the text of the entry with this type; nothing happens when there is none.
     */
    public final synchronized void select(byte type) {
        this.openItem(this.indexOfType(type));
    }

    /**
     * The title of the entry with this type, or null when the configuration has none.
     */
    public final synchronized String getLabel(byte type) {
        int index = this.indexOfType(type);
        return index < 0 ? null : this.titles[index];
    }

    /**
     * Layout: 4-byte id, 1-byte count, then per item a 1-byte type and the length-prefixed title
     * and text.
     */
    public final synchronized void loadFromBytes(byte[] data) {
        int offset = 0;
        // Only 4 bytes are read here, but writeTo stores configId as 8, so the wire layout and the
        // stored layout differ.
        this.configId = ByteUtils.readInt(data, offset);
        offset += 4;
        this.itemCount = data[offset];
        offset += 1;
        // Must come before the loop, because it allocates types for this many entries.
        this.setItemCount(this.itemCount);
        for(int index = 0; index < this.itemCount; ++index) {
            this.types[index] = data[offset];
            offset += 1;
            // The length counts encoded bytes, since offset advances by it.
            int length = ByteUtils.readShort(data, offset);
            offset += 2;
            this.titles[index] = ByteUtils.readUtfString(data, offset, length);
            offset += length;
            length = ByteUtils.readShort(data, offset);
            offset += 2;
            this.texts[index] = ByteUtils.readUtfString(data, offset, length);
            offset += length;
        }
        // Saved only after every item has been parsed.
        Registry.save(this);
    }

    public final synchronized void writeTo(DataOutputStream out) throws IOException {
        out.writeLong(this.configId);
        out.writeByte(this.itemCount);
        for(int index = 0; index < this.itemCount; ++index) {
            out.writeByte(this.types[index]);
            // writeUTF throws when a string encodes to more than 65535 bytes.
            out.writeUTF(this.titles[index]);
            out.writeUTF(this.texts[index]);
        }
    }

    public final void readFrom(DataInputStream in) throws IOException {
        this.configId = in.readLong();
        this.itemCount = in.readByte();
        // Reads fields in exactly the order writeTo writes them; change both together.
        this.setItemCount(this.itemCount);
        for(int index = 0; index < this.itemCount; ++index) {
            this.types[index] = in.readByte();
            this.titles[index] = in.readUTF();
            this.texts[index] = in.readUTF();
        }
    }

    /**
     * No built-in entries: the menu shows its own disabled label until the server sends one.
     */
    public final void load() {
        this.configId = 0L;
        this.setItemCount((byte)0);
    }
}
