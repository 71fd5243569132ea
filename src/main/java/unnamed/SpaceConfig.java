/*
 * Keeps a list of entries, each with a number, a title, an image type, an image address and a
 * text, using arrays held by ConfigItem. The list is filled from a server byte record by parse,
 * from its own stream format by readFrom, or from built-in defaults by load, and writeTo writes it
 * back out. setItemCount must run before any filling because it reallocates the per-entry arrays.
 * Most accessors are synchronized and bounds-checked, returning null or 0 out of range.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class SpaceConfig extends ConfigItem
{

    private long uins[];
    private byte imageTypes[];

    public SpaceConfig()
    {
        // Key 6 identifies this record to the base class.
        configKey = 6;
    }

    /**
     * Replaces uins and imageTypes with new arrays sized to the count, so any earlier entries are
     * dropped.
     */
    public final synchronized void setItemCount(byte itemCount)
    {
        super.setItemCount(itemCount);
        uins = new long[itemCount];
        imageTypes = new byte[itemCount];
    }

    public final synchronized int getCount()
    {
        return super.itemCount;
    }

    public final synchronized String getName(int i)
    {
        if(i < 0 || i >= super.itemCount)
            return null;
        else
            return super.titles[i];
    }

    public final synchronized Image getImage(int i)
    {
        if(i < 0 || i >= super.itemCount)
            return null;
        else
            return super.images[i];
    }

    /**
     * Only type 2 entries have a face id, parsed from the address string, so "-4" gives -4; other
     * types and text that is not a number give -1.
     */
    public final synchronized short getFaceId(int i)
    {
        short faceId = -1;
        if(imageTypes[i] == 2)
            try
            {
                new StringBuffer("QQSpaceConfigItem.getFaceID(): index = ").append(i).append("faceID = ").append(super.imageUrls[i]).toString();
                faceId = Short.parseShort(super.imageUrls[i]);
            }
            catch(Exception exception) { }
        return faceId;
    }

    public final synchronized long getUin(int i)
    {
        if(i < 0 || i >= super.itemCount)
            return 0L;
        else
            return uins[i];
    }

    public final void openItem(int i)
    {
        super.openItem(i);
    }

    /**
     * Record layout: a 4-byte id and a 1-byte count, then for each entry a 4-byte number, a title,
     * a 1-byte image type, an address and a text, each string preceded by a 2-byte length. A
     * 6-byte title moves j by 2 + 6.
     */
    public final synchronized void parse(byte data[])
    {
        int j = 0;
        super.configId = ByteUtils.readInt(data, 0);
        j += 4;
        super.itemCount = data[4];
        j++;
        setItemCount(super.itemCount);
        for(int i = 0; i < super.itemCount; i++)
        {
            uins[i] = ByteUtils.readInt(data, j);
            j += 4;
            new StringBuffer("uin = ").append(uins[i]).toString();
            int k = ByteUtils.readShort(data, j);
            j += 2;
            super.titles[i] = ByteUtils.readUtfString(data, j, k);
            j += k;
            imageTypes[i] = data[j];
            j++;
            k = ByteUtils.readShort(data, j);
            j += 2;
            String s = ByteUtils.readUtfString(data, j, k);
            j += k;
            new StringBuffer("imageType = ").append(imageTypes[i]).append(",imageAddr = ").append(s).toString();
            // The address is stored or loaded according to the image type just read.
            setAddress(i, s);
            new StringBuffer("imageType = ").append(imageTypes[i]).append(",imageAddr = ").append(super.imageUrls[i]).toString();
            k = ByteUtils.readShort(data, j);
            j += 2;
            super.texts[i] = ByteUtils.readUtfString(data, j, k);
            j += k;
        }

        // The parsed list is stored through Registry right away.
        Registry.save(this);
    }

    // 类型 2: 头像编号, 1: 本地资源图片, 3: 网络图片
    private void setAddress(int i, String s)
    {
        // A type 1 address gets a leading slash added before it is loaded from resources, and a
        // load failure leaves both the image and the address unset. Types other than 1, 2 and 3
        // are ignored.
        if(imageTypes[i] == 2)
        {
            super.imageUrls[i] = s;
            return;
        }
        if(imageTypes[i] == 1)
        {
            try
            {
                if(!s.startsWith("/"))
                    s = "/" + s;
                images[i] = Image.createImage(s);
                super.imageUrls[i] = s;
            }
            catch(Exception exception) { }
            return;
        }
        if(imageTypes[i] == 3)
            super.loadImageFromUrl(i, s, false);
    }

    public final void writeTo(DataOutputStream out) throws IOException
    {
        // Field order must match readFrom exactly, and each entry needs non-null imageData because
        // its length and bytes are written.
        out.writeLong(super.configId);
        out.writeByte(super.itemCount);
        for(int i = 0; i < super.itemCount; i++)
        {
            out.writeLong(uins[i]);
            out.writeUTF(super.titles[i]);
            out.writeByte(imageTypes[i]);
            out.writeUTF(super.imageUrls[i]);
            out.writeInt(super.imageData[i].length);
            out.write(super.imageData[i]);
            out.writeUTF(super.texts[i]);
        }

    }

    public final void readFrom(DataInputStream in) throws IOException
    {
        super.configId = in.readLong();
        super.itemCount = in.readByte();
        setItemCount(super.itemCount);
        for(int i = 0; i < super.itemCount; i++)
        {
            uins[i] = in.readLong();
            super.titles[i] = in.readUTF();
            imageTypes[i] = in.readByte();
            super.imageUrls[i] = in.readUTF();
            super.imageData[i] = new byte[in.readInt()];
            in.readFully(super.imageData[i]);
            // The image is rebuilt from the stored bytes instead of being fetched again from its
            // address.
            setImageData(i, super.imageData[i]);
            super.texts[i] = in.readUTF();
        }

    }

    public final void load()
    {
        // Defaults: id 0 and two type 2 entries with face ids -4 and -3, whose texts hold request
        // parameter strings.
        super.configId = 0L;
        super.itemCount = 2;
        setItemCount(super.itemCount);
        uins[0] = 9901L;
        uins[1] = 9902L;
        super.titles[0] = "\u624B\u673AQQ\u4E50\u56ED";
        super.titles[1] = "\u6211\u7684Qzone";
        imageTypes[0] = 2;
        imageTypes[1] = 2;
        super.imageUrls[0] = "-4";
        super.imageUrls[1] = "-3";
        super.texts[0] = "SUBJECT=&DESC=&RESPCONDITION=AUTO&RESPDESC=&RESPCONTENTTYPES=WAP&RESPDEST=http://portal.example/forward.jsp?from=QQ_kjava_240320_2007_2%26bid=42&RESPCONTENTS=";
        super.texts[1] = "SUBJECT=&DESC=&RESPCONDITION=AUTO&RESPDESC=&RESPCONTENTTYPES=WAP&RESPDEST=http://portal.example/forward.jsp?from=QQ_kjava_240320_2007_2%26bid=44%26B_UID=||QQNO||&RESPCONTENTS=";
    }
}
