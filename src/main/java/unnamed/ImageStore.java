/*
 * Holds a numbered list of entries, each with a title, an icon image, an image name and a text.
 * The list is filled in one of three ways: from a downloaded byte block, from a stored stream, or
 * from built-in defaults whose icons are read from bundled resources. The accessors are
 * synchronized on the instance and return null for an empty list or an index at or past the count.
 * writeTo and readFrom use the same field order, so a record written by one can be read back by
 * the other.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImageStore extends ConfigItem {
    /**
     * Style number placed between underscores in each icon file name, which gives names ending in
     * "_1_3.png".
     */
    private byte iconStyle = 1;

    public ImageStore() {
        // Sets the inherited configKey to 2 for this kind of item.
        this.configKey = 2;
    }

    public final synchronized int getCount() {
        return this.itemCount;
    }

    /**
     * Returns null when the list is empty or the index is at or past itemCount; otherwise it
     * returns the stored image, which is null if that entry's icon was never loaded.
     */
    public final synchronized Image getIcon(int index) {
        return this.itemCount <= 0 || index >= this.itemCount?null:this.images[index];
    }

    public final synchronized String getName(int index) {
        return this.itemCount <= 0 || index >= this.itemCount?null:this.titles[index];
    }

    public final synchronized void openItem(int index) {
        super.openItem(index);
    }

    /**
     * Appends "_", the style and "_3.png" to the URL and records the result as the entry's image
     * name; with iconStyle 1, "x" becomes "x_1_3.png".
     */
    public final String buildImageName(int index, String imageUrl) {
        String name = new StringBuffer(String.valueOf(imageUrl)).append("_").append(this.iconStyle).append("_").append(3).append(".png").toString();
        this.imageUrls[index] = name;
        return name;
    }

    /**
     * Reads a 4-byte configId at offset 0 and the entry count from the byte at offset 4. Then, for
     * each entry, it reads three strings in the order title, image URL, text, each stored as a
     * 2-byte length followed by that many UTF bytes.
     */
    public final synchronized void loadFromBytes(byte[] data) {
        int countOffset = 0 + 4;
        this.configId = ByteUtils.readInt(data, 0);
        int offset = countOffset + 1;
        this.itemCount = data[countOffset];
        this.setItemCount(this.itemCount);

        for(int index = 0; index < this.itemCount; ++index) {
            // Example: entries start at offset 5; a 3-byte title takes offsets 7 to 9, so the
            // image URL length is read at offset 10.
            short length = ByteUtils.readShort(data, offset);
            offset += 2;
            this.titles[index] = ByteUtils.readUtfString(data, offset, length);
            offset += length;
            length = ByteUtils.readShort(data, offset);
            // The URL is read just past its length field, and offset skips both in one step; the
            // URL is passed to loadImageFromUrl and is not stored here.
            String imageUrl = ByteUtils.readUtfString(data, offset + 2, length);
            offset += 2 + length;
            this.loadImageFromUrl(index, imageUrl, false);
            length = ByteUtils.readShort(data, offset);
            offset += 2;
            this.texts[index] = ByteUtils.readUtfString(data, offset, length);
            offset += length;
        }

        // Registry.save runs only after the whole block has been parsed.
        Registry.save(this);
    }

    /**
     * Writes configId as a long and the count as a byte. Then, for each entry, it writes the
     * title, the image name, the image byte length and bytes, and the text. readFrom must read in
     * exactly this order.
     */
    public final synchronized void writeTo(DataOutputStream stream) throws IOException {
        stream.writeLong(this.configId);
        stream.writeByte(this.itemCount);

        for(int index = 0; index < this.itemCount; ++index) {
            stream.writeUTF(this.titles[index]);
            stream.writeUTF(this.imageUrls[index]);
            stream.writeInt(this.imageData[index].length);
            stream.write(this.imageData[index]);
            stream.writeUTF(this.texts[index]);
        }

    }

    public final void readFrom(DataInputStream stream) throws IOException {
        this.configId = stream.readLong();
        this.itemCount = stream.readByte();
        this.setItemCount(this.itemCount);

        for(int index = 0; index < this.itemCount; ++index) {
            this.titles[index] = stream.readUTF();
            this.imageUrls[index] = stream.readUTF();
            // The int written before the image bytes sizes the buffer, so the stored image bytes
            // come back at their exact length.
            this.imageData[index] = new byte[stream.readInt()];
            // readFully keeps reading until the whole buffer is filled.
            stream.readFully(this.imageData[index]);
            this.setImageData(index, this.imageData[index]);
            this.texts[index] = stream.readUTF();
        }

    }

    /**
     * Restores the built-in defaults: nine entries with configId 0. After setItemCount(9), it
     * replaces the title, text and image URL arrays as a whole.
     */
    public final void load() {
        this.configId = 0L;
        this.itemCount = 9;
        this.setItemCount(this.itemCount);
        this.titles = new String[]{"\u95e8\u6237\u7f51", "\u804a\u5929\u5ba4", "\u6e38\u620f", "\u8d44\u8baf", "QQ", "\u97f3\u4e50", "\u90ae\u4ef6", "Qzone", "\u5f71\u9662"};
        this.texts = new String[]{"SUBJECT=&DESC=&RESPCONDITION=AUTO&RESPDESC=&RESPCONTENTTYPES=WAP&RESPDEST=http://portal.example/forward.jsp?from=QQ_kjava_240320_2007%26bid=0&RESPCONTENTS=", "SUBJECT=&DESC=&RESPCONDITION=AUTO&RESPDESC=&RESPCONTENTTYPES=LOCAL&RESPDEST=2&RESPCONTENTS=", "SUBJECT=&DESC=&RESPCONDITION=AUTO&RESPDESC=&RESPCONTENTTYPES=WAP&RESPDEST=http://portal.example/forward.jsp?from=QQ_kjava_240320_2007%26bid=4&RESPCONTENTS=", "SUBJECT=&DESC=&RESPCONDITION=AUTO&RESPDESC=&RESPCONTENTTYPES=LOCAL&RESPDEST=3&RESPCONTENTS=", "SUBJECT=&DESC=&RESPCONDITION=AUTO&RESPDESC=&RESPCONTENTTYPES=LOCAL&RESPDEST=1&RESPCONTENTS=", "SUBJECT=&DESC=&RESPCONDITION=AUTO&RESPDESC=&RESPCONTENTTYPES=LOCAL&RESPDEST=4&RESPCONTENTS=", "SUBJECT=&DESC=&RESPCONDITION=AUTO&RESPDESC=&RESPCONTENTTYPES=WAP&RESPDEST=http://portal.example/forward.jsp?from=QQ_kjava_240320_2007%26bid=41&RESPCONTENTS=", "SUBJECT=&DESC=&RESPCONDITION=AUTO&RESPDESC=&RESPCONTENTTYPES=WAP&RESPDEST=http://portal.example/forward.jsp?from=QQ_kjava_240320_2007%26bid=33&RESPCONTENTS=", "SUBJECT=&DESC=&RESPCONDITION=AUTO&RESPDESC=&RESPCONTENTTYPES=WAP&RESPDEST=http://portal.example/forward.jsp?from=QQ_kjava_240320_2007%26bid=12&RESPCONTENTS="};
        this.imageUrls = new String[]{"http://conf.portal.example/conf/img/9gg/3g", "http://conf.portal.example/conf/img/9gg/chat", "http://conf.portal.example/conf/img/9gg/game", "http://conf.portal.example/conf/img/9gg/news", "http://conf.portal.example/conf/img/9gg/qq", "http://conf.portal.example/conf/img/9gg/music", "http://conf.portal.example/conf/img/9gg/mail", "http://conf.portal.example/conf/img/9gg/qzone", "http://conf.portal.example/conf/img/9gg/qqlive"};
        String imageName = null;

        // An IOException while reading a resource ends the loop, so the icons from the failing
        // entry onward stay unloaded.
        try {
            for(int index = 0; index < 9; ++index) {
                // Each default icon comes from the application's resources: the shared URL prefix
                // is cut off and the rest becomes "/name_1_3.png", so a URL ending in "chat" loads
                // "/chat_1_3.png".
                imageName = this.imageUrls[index].substring("http://conf.portal.example/conf/img/9gg/".length(), this.imageUrls[index].length());
                imageName = new StringBuffer("/").append(imageName).append("_").append(this.iconStyle).append("_").append(3).append(".png").toString();
                this.images[index] = Image.createImage(imageName);
            }
        } catch (IOException e) {
            new StringBuffer("MatrixConfigItem.resetDefault() : image name = ").append(imageName).toString();
        }
    }
}
