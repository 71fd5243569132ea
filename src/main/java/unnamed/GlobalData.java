/*
 * Keeps app-wide settings: six short values, two string lists, three ordered names, a launch
 * counter and a time offset. The constructor passes this object to Registry.load(), and the
 * mutating methods pass it to Registry.save() under the key from getKey(). writeTo() and
 * readFrom() define the stored layout and must list the fields in the same order. Short values are
 * addressed by keys 0 to 5 and the lists by keys 6 and 7.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

public final class GlobalData implements Storable
{
    /**
     * Wall-clock milliseconds of the last updateTime() call.
     */
    private long lastUpdate = 0L;
    public long dispersion = 0L;
    private short mode = 0;
    private short level = 1;
    private short speed = 0;
    private short brightness = 0;
    private int launchCount = 0;

    private Vector listA = new Vector();
    private Vector listB = new Vector();

    private short sound = 0;
    private short vibrate = 0;
    public String slotName1 = "QQ1";
    public String slotName2 = "QQ2";
    public String slotName3 = "QQ3";

    private String scope = "global";

    public final void updateTime(long val)
    {
        // Stamps the local time, recomputes the offset against the supplied time and saves.
        this.lastUpdate = new Date().getTime();
        this.dispersion = computeDispersion(val, this.lastUpdate);
        Registry.save(this);
    }

    // returns the new offset only when it grew by at least the threshold, else the stored dispersion
    private long computeDispersion(long radioTime, long localTime)
    {
        // Example: with a stored 0, local 5,000,000 and supplied 3,500,000, the offset and the
        // change are both 1,500,000, so the new offset is taken. An offset of 900,000, or a drop,
        // keeps the stored value.
        long offset = localTime - radioTime;
        new StringBuffer("GlobalData.getTimeDispersion(): dispersion = ").append(offset).toString();
        long change = offset - this.dispersion;
        long threshold = 1000000L;
        if (change >= threshold)
        {
            return offset;
        }
        return this.dispersion;
    }

    public final void setValue(int key, short val)
    {
        switch (key) {
        case 0:
            this.mode = val;
            break;
        case 1:
            this.level = val;
            break;
        case 2:
            this.speed = val;
            break;
        case 3:
            this.sound = val;
            break;
        case 4:
            this.vibrate = val;
            break;
        case 5:
            this.brightness = val;
            // Brightness also switches CommEngine: any non-zero value disables it, and zero
            // enables it.
            if (this.brightness != 0) {
                CommEngine.setEnabled(false);
            } else {
                CommEngine.setEnabled(true);
            }
            break;
        }

        // Saves even when the key matched no case.
        Registry.save(this);
    }

    public final short getValue(int key) {
        // Stays -1 when the key is unknown.
        short val = -1;

        switch (key) {
        case 0:
            val = this.mode;
            break;
        case 1:
            val = this.level;
            break;
        case 2:
            val = this.speed;
            break;
        case 3:
            val = this.sound;
            break;
        case 4:
            val = this.vibrate;
            break;
        case 5:
            val = this.brightness;
            break;
        }

        return val;
    }

    public final void setList(int key, Vector val)
    {
        if (val == null) {
            return;
        }

        // Key 7 maps to listA and key 6 to listB; any other key changes nothing and skips the
        // save. The vector is stored by reference.
        switch (key) {
        case 7:
            this.listA = val;
            Registry.save(this);
            break;
        case 6:
            this.listB = val;
            Registry.save(this);
            break;
        }
    }

    public final Vector getList(int key)
    {
        Vector list = null;

        switch (key) {
        case 7:
            list = this.listA;
            break;
        case 6:
            list = this.listB;
            break;
        }

        return list;
    }

    /**
     * Moves s to the front of the three slots and shifts the others down: with A,B,C, setName(C)
     * gives C,A,B. A name found in no slot leaves the slots unchanged but still triggers a save.
     */
    public final void setName(String s)
    {
        if (s.equals(this.slotName1)) {
            return;
        }
        if (s.equals(this.slotName2)) {
            this.slotName2 = this.slotName1;
            this.slotName1 = s;
        } else if (s.equals(this.slotName3)) {
            this.slotName3 = this.slotName2;
            this.slotName2 = this.slotName1;
            this.slotName1 = s;
        }
        Registry.save(this);
    }

    public final int incrementCount() {
        this.launchCount += 1;
        Registry.save(this);
        return this.launchCount;
    }

    public final String getKey()
    {
        return this.scope;
    }

    public final void writeTo(DataOutputStream dos) throws IOException
    {
        dos.writeLong(this.lastUpdate);
        dos.writeLong(this.dispersion);
        dos.writeShort(this.mode);
        dos.writeShort(this.level);
        dos.writeShort(this.speed);
        dos.writeShort(this.brightness);
        dos.writeInt(this.launchCount);
        dos.writeShort(this.sound);
        dos.writeShort(this.vibrate);

        dos.writeUTF(this.slotName1);
        dos.writeUTF(this.slotName2);
        dos.writeUTF(this.slotName3);
        dos.writeInt(this.listA.size());
        // Elements are cast to String, so both lists must hold only strings.
        for (int i = 0; i < this.listA.size(); i++)
        {
            String s = (String)this.listA.elementAt(i);
            dos.writeUTF(s);
        }
        dos.writeInt(this.listB.size());
        for (int i = 0; i < this.listB.size(); i++)
        {
            String s = (String)this.listB.elementAt(i);
            dos.writeUTF(s);
        }
    }

    public final void readFrom(DataInputStream dis) throws IOException
    {
        this.lastUpdate = dis.readLong();
        this.dispersion = dis.readLong();
        this.mode = dis.readShort();
        this.level = dis.readShort();
        this.speed = dis.readShort();
        this.brightness = dis.readShort();
        this.launchCount = dis.readInt();
        this.sound = dis.readShort();
        this.vibrate = dis.readShort();

        this.slotName1 = dis.readUTF();
        this.slotName2 = dis.readUTF();
        this.slotName3 = dis.readUTF();

        // Elements are appended to the current vectors, which the field initialisers leave empty
        // before the constructor loads.
        int size = dis.readInt();
        String s;
        for (int i = 0; i < size; i++) {
            s = dis.readUTF();
            this.listA.addElement(s);
        }
        size = dis.readInt();
        for (int i = 0; i < size; i++) {
            s = dis.readUTF();
            this.listB.addElement(s);
        }
    }

    /**
     * Always returns true.
     */
    public static boolean isSupported() {
        return true;
    }

    public GlobalData() {
        Registry.load(this);
    }
}
