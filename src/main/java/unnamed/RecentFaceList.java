package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A service entry in the contact list: one per space item of the config (index into ChannelData)
 * and the system message entry (id 10000). entries holds the messages not yet opened; every
 * message of the system entry is also kept in the system message list.
 */
public final class RecentFaceList extends Record {
    public long id;
    /**
     * Stays -1 for the system entry, whose constructor does not set it.
     */
    public int index = -1;
    private static Vector systemMessages = new Vector();

    public RecentFaceList(long id, String name) {
        this.id = id;
        this.uid = id;
        this.text = name;
        this.level = -4;
    }

    public RecentFaceList(long id, String name, short face, int index) {
        this.id = id;
        this.uid = id;
        this.text = name;
        this.level = face;
        this.index = index;
    }

    public final String describe() {
        return this.text;
    }

    public final void addRecent(MessageRecord message) {
        this.entries.addElement(message);
        if (this.id == 10000L) {
            // The system list keeps the newest first and is stored after every message.
            systemMessages.insertElementAt(message, 0);
            MainController2.userState.saveMessages();
        }
    }

    /**
     * Takes the oldest message not yet opened; with none left the entry stops blinking and leaves
     * the pending list.
     */
    public final MessageRecord popRecent() {
        // Null when nothing is waiting.
        if (this.entries.size() == 0) {
            return null;
        }
        MessageRecord message = (MessageRecord) this.entries.elementAt(0);
        this.entries.removeElementAt(0);
        // The entry leaves the pending list only once its last message is taken.
        if (this.entries.size() == 0) {
            setActive(false);
            MainController2.roomManager.removeMessage(this);
        }
        return message;
    }

    public final Image getImage() {
        return ChannelData.getImageAt(this.index);
    }

    public final void activate() {
        ChannelData.select(this.index);
    }

    public static Vector getSystemMessages() {
        return systemMessages;
    }
}
