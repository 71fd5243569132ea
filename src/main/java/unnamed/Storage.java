/*
 * Stores preferences as the records of a single RMS store, where each int key is a record ID. Keys
 * come from nextKey(), and init() must run first so that every key has a record before any get or
 * put. Values are kept as raw bytes: ints as four big-endian bytes, booleans as one byte, and
 * chars as two big-endian bytes each.
 */
package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Int-keyed preference store: key n is record n of one RMS store. Keys are handed out by
 * nextKey() from static initialisers; init() opens the store and makes sure every slot exists.
 */
public final class Storage {
    private static RecordStore store;
    private static int keyCount = 0;

    public static int nextKey() {
        // Pre-increment makes the first key 1, which matches RMS record IDs starting at 1.
        return ++keyCount;
    }

    public static void init(String storeName, int slots) {
        try {
            store = RecordStore.openRecordStore(storeName, true);
            // Starting from the existing record count means a reopened store only gains the
            // missing slots; for example, 3 records and 5 slots adds two.
            for (int i = store.getNumRecords(); i < slots; i++) {
                store.addRecord(null, 0, 0);
            }
        } catch (RecordStoreException e) {
            // With no store, the later get and put calls throw, and their catch turns that into
            // null reads and dropped writes.
            store = null;
        }
    }

    public static synchronized byte[] getBytes(int key) {
        try {
            return store.getRecord(key);
        } catch (Exception e) {
            return null;
        }
    }

    public static synchronized void putBytes(int key, byte[] data) {
        try {
            // A null array is written as an empty record.
            store.setRecord(key, data, 0, data == null ? 0 : data.length);
        } catch (Exception e) {
        }
    }

    public static int getInt(int key) {
        byte[] b = getBytes(key);
        if (b == null || b.length < 4) {
            return 0;
        }
        // For example, the bytes 0, 0, 1, 2 give 258.
        return ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
    }

    public static void putInt(int key, int value) {
        putBytes(key, new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value });
    }

    public static boolean getBoolean(int key) {
        byte[] b = getBytes(key);
        return b != null && b.length > 0 && b[0] != 0;
    }

    public static void putBoolean(int key, boolean value) {
        putBytes(key, new byte[] { (byte) (value ? 1 : 0) });
    }

    public static char[] readChars(int key) {
        byte[] b = getBytes(key);
        if (b == null) {
            return null;
        }
        // An odd trailing byte is dropped, so 5 bytes give 2 chars.
        char[] chars = new char[b.length / 2];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (((b[i * 2] & 0xFF) << 8) | (b[i * 2 + 1] & 0xFF));
        }
        return chars;
    }

    public static void writeChars(int key, char[] chars) {
        byte[] b = new byte[chars.length * 2];
        for (int i = 0; i < chars.length; i++) {
            b[i * 2] = (byte) (chars[i] >> 8);
            b[i * 2 + 1] = (byte) chars[i];
        }
        putBytes(key, b);
    }
}
