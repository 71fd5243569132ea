/*
 * Saves and restores Storable objects in device record stores, keyed by the object's string key.
 * An index store, qqindex, maps each key to a store name and record ID, and an in-memory list
 * mirrors it for lookups. init must run first: it compares the version kept in qqrms with the
 * current one, then loads the index, clears the config store, or deletes every store. save and
 * load resolve the key to a store name through the index or the text before the first dot, then
 * write or read one record there.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class Registry
{
    /**
     * Text of the single qqrms record once read; stays empty on first run or when the store cannot
     * be read.
     */
    private static String                 storedVersion;
    /**
     * In-memory mirror of qqindex holding FileEntry objects; load and save search only this list,
     * never the store itself.
     */
    private static Vector                 entries;
    
    static {
        Registry.storedVersion = "";
        Registry.entries = new Vector();
    }
    
    // 0: same version, 1/3: major or minor change (wipe all), 2: patch change (reset config)
    private static int readVersionStatus() {
        RecordStore store = null;
        int status = 0;
        try {
            store = RecordStore.openRecordStore("qqrms", true);
            final int numRecords = store.getNumRecords();
            // An empty qqrms means first run: the current version is written and status 0 lets
            // init load the index.
            if (numRecords == 0) {
                final byte[] bytes = "1.0.0".getBytes();
                store.addRecord(bytes, 0, bytes.length);
                status = 0;
            }
            else if (numRecords == 1) {
                final byte[] record = store.getRecord(1);
                Registry.storedVersion = new String(record);
                status = compareVersions(Registry.storedVersion, "1.0.0");
                // Only a patch change rewrites the stored version, so the next start reports 0;
                // statuses 1 and 3 leave it alone because init then deletes every store, qqrms
                // included.
                if (status == 2) {
                    final byte[] bytes = "1.0.0".getBytes();
                    store.setRecord(1, bytes, 0, bytes.length);
                }
            }
            else {
                status = 1;
            }
        }
        catch (RecordStoreException ex) {
            status = 1;
        }
        finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                }
                catch (RecordStoreNotOpenException ex2) {}
                catch (RecordStoreException ex3) {}
            }
        }
        return status;
    }
    
    /**
     * Rebuilds the list from every qqindex record. Any Throwable, including a record that
     * FileEntry cannot parse, empties the list and deletes every store, so a damaged index never
     * leaves a half-loaded list.
     */
    private static void loadIndex() {
        Registry.entries.removeAllElements();
        int failed = 0;
        RecordStore store = null;
        RecordEnumeration enumeration = null;
        try {
            store = RecordStore.openRecordStore("qqindex", true);
            enumeration = store.enumerateRecords(null, null, false);
            while (enumeration.hasNextElement()) {
                final byte[] nextRecord;
                if ((nextRecord = enumeration.nextRecord()) != null) {
                    final FileEntry fileEntry;
                    (fileEntry = new FileEntry()).readFrom(new DataInputStream(new ByteArrayInputStream(nextRecord)));
                    Registry.entries.addElement(fileEntry);
                }
            }
        }
        catch (Throwable t) {
            failed = 1;
        }
        finally {
            if (enumeration != null) {
                enumeration.destroy();
            }
            if (store != null) {
                try {
                    store.closeRecordStore();
                }
                catch (RecordStoreNotOpenException ex) {}
                catch (RecordStoreException ex2) {}
            }
        }
        if (failed != 0) {
            Registry.entries.removeAllElements();
            deleteAll();
        }
    }
    
    public static void init() {
        switch (readVersionStatus()) {
            case 0: {
                loadIndex();
                return;
            }
            // The index is loaded before config is cleared because clearStore finds the entries to
            // drop by walking the list; with the list still empty, stale config entries would stay
            // in qqindex.
            case 2: {
                loadIndex();
                clearStore("config");
                return;
            }
            // After the wipe the list stays empty and qqrms is gone, so the next start sees an
            // empty qqrms and writes the current version.
            case 1:
            case 3: {
                deleteAll();
            }
        }
    }
    
    private static void deleteAll() {
        String[] names;
        if ((names = RecordStore.listRecordStores()) == null || names.length == 0) {
            return;
        }
        // A store that fails to delete is skipped and the loop goes on with the rest.
        for (int i = 0; i < names.length; ++i) {
            new StringBuffer("RMSTools.deleteAll(): delete rms : ").append(names[i]).toString();
            try {
                RecordStore.deleteRecordStore(names[i]);
            }
            catch (RecordStoreException ex) {}
        }
    }
    
    /**
     * Returns 1 when major parts differ or the stored text does not parse to three parts, 3 when
     * minor differs, 2 when patch differs, and 0 when all match. Example: "1.2.3" against "1.0.0"
     * gives 3, and "1.0.5" gives 2.
     */
    private static int compareVersions(final String version, final String expected) {
        final int partCount = 3;
        final int[] storedParts = ByteUtils.parseDottedInts(version);
        final int[] expectedParts = ByteUtils.parseDottedInts(expected);
        if (storedParts == null || storedParts.length != partCount) {
            return 1;
        }
        if (expectedParts == null || expectedParts.length != partCount) {
            return 0;
        }
        if (storedParts[0] != expectedParts[0]) {
            return 1;
        }
        if (storedParts[1] != expectedParts[1]) {
            return 3;
        }
        if (storedParts[2] != expectedParts[2]) {
            return 2;
        }
        return 0;
    }
    
    private static synchronized void addIndexEntry(final FileEntry fileEntry) {
        ByteArrayOutputStream out = null;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("qqindex", true);
            // The entry takes the ID its own record is about to get, so removeIndexEntry can later
            // delete exactly that record.
            fileEntry.fileId = store.getNextRecordID();
            out = new ByteArrayOutputStream();
            fileEntry.writeTo(new DataOutputStream(out));
            out.flush();
            final byte[] byteArray = out.toByteArray();
            store.addRecord(byteArray, 0, byteArray.length);
        }
        catch (RecordStoreException ex) {}
        catch (IOException ex2) {}
        finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                }
                catch (RecordStoreException ex3) {}
            }
            if (out != null) {
                try {
                    out.close();
                }
                catch (IOException ex4) {}
            }
        }
    }
    
    /**
     * An indexed key returns its stored store name. Otherwise the text before the first '.' is
     * used, so "config.server" maps to "config", while a key with no dot or starting with one is
     * used whole.
     */
    private static String resolveStoreName(final String key) {
        for (int i = 0; i < Registry.entries.size(); ++i) {
            final FileEntry fileEntry;
            if ((fileEntry = (FileEntry)Registry.entries.elementAt(i)).matchesToken(key)) {
                return fileEntry.fileName;
            }
        }
        String name = null;
        final int dot;
        if ((dot = key.indexOf(46)) > 0) {
            final String prefix;
            if ((prefix = key.substring(0, dot)) != null && prefix.length() != 0) {
                name = prefix;
            }
        }
        else {
            name = key;
        }
        return name;
    }
    
    /**
     * The matching entry's fileSize field serves as the record ID; -1 means the key is not
     * indexed, which load treats as missing and writeRecord treats as a new record.
     */
    private static int findRecordId(final String key) {
        for (int i = 0; i < Registry.entries.size(); ++i) {
            final FileEntry fileEntry;
            if ((fileEntry = (FileEntry)Registry.entries.elementAt(i)).matchesToken(key)) {
                return fileEntry.fileSize;
            }
        }
        return -1;
    }
    
    /**
     * Returns true only after readFrom completes. An empty key, an unindexed key, an unreadable
     * record or an IOException while reading all give false.
     */
    public static boolean load(final Storable storable) {
        final String key;
        if ((key = storable.getKey()) == null || key.length() <= 0) {
            return false;
        }
        final String storeName = resolveStoreName(key);
        final int recordId;
        if ((recordId = findRecordId(key)) <= 0) {
            return false;
        }
        final byte[] data;
        if ((data = readRecord(storeName, recordId)) == null) {
            return false;
        }
        DataInputStream in = null;
        try {
            in = new DataInputStream(new ByteArrayInputStream(data));
            storable.readFrom(in);
            return true;
        }
        catch (IOException ex) {
            return false;
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                }
                catch (IOException ex2) {}
            }
        }
    }
    
    public static boolean save(final Storable storable) {
        final String key;
        if ((key = storable.getKey()) == null || key.length() <= 0) {
            return false;
        }
        final String storeName = resolveStoreName(key);
        ByteArrayOutputStream out = null;
        byte[] data = null;
        // Serialising happens before any store is opened, so a failing writeTo leaves the store
        // and index untouched.
        try {
            out = new ByteArrayOutputStream();
            storable.writeTo(new DataOutputStream(out));
            out.flush();
            data = out.toByteArray();
        }
        catch (IOException ex) {
            return false;
        }
        finally {
            if (out != null) {
                try {
                    out.close();
                }
                catch (IOException ex2) {}
            }
        }
        if (data == null) {
            return false;
        }
        final int recordId = findRecordId(key);
        final int written;
        if ((written = writeRecord(data, storeName, recordId)) < 0) {
            return false;
        }
        // An overwrite returns the same ID and needs no new entry. Example: the first save of a
        // key gets -1 from findRecordId, addRecord returns 5, and entry (store, 5, key) goes to
        // qqindex and the list. A later save finds 5, sets that record and adds nothing.
        if (recordId != written) {
            final FileEntry fileEntry;
            addIndexEntry(fileEntry = new FileEntry(storeName, written, key));
            Registry.entries.addElement(fileEntry);
        }
        return true;
    }
    
    private static synchronized byte[] readRecord(final String storeName, final int recordId) {
        byte[] record = null;
        RecordStore store = null;
        try {
            // Opening with create set means a missing store is created empty; getRecord then
            // throws and the method returns null.
            store = RecordStore.openRecordStore(storeName, true);
            record = store.getRecord(recordId);
        }
        catch (RecordStoreException ex) {}
        finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                }
                catch (Exception ex2) {}
            }
        }
        return record;
    }
    
    // Keeps at least 2000 bytes free in the store; returns -1 when nothing was written. Reads and
    // writes take turns: the host reads and rewrites a whole store at each open, and the
    // configuration and the picture downloads save into one store from several threads.
    private static synchronized int writeRecord(final byte[] data, final String storeName, final int recordId) {
        int result = -1;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            // The space left must be strictly over 2000: with 10000 bytes available, an 8500-byte
            // record leaves 1500 and nothing is written.
            if (store.getSizeAvailable() - data.length > 2000) {
                if (recordId <= 0) {
                    result = store.addRecord(data, 0, data.length);
                }
                else {
                    store.setRecord(recordId, data, 0, data.length);
                    result = recordId;
                }
            }
        }
        catch (Throwable t) {}
        finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                }
                catch (Exception ex) {}
            }
        }
        return result;
    }
    
    /**
     * Deletes the entry's qqindex record by its fileId. Failures are ignored, and the caller still
     * removes the entry from the list.
     */
    private static void removeIndexEntry(final FileEntry fileEntry) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("qqindex", true);
            store.deleteRecord(fileEntry.fileId);
        }
        catch (RecordStoreException ex) {}
        finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                }
                catch (Exception ex2) {}
            }
        }
    }
    
    /**
     * Deletes the named store if the device lists it, then drops every index entry naming it from
     * both qqindex and the list.
     */
    public static void clearStore(final String name) {
        new StringBuffer("clear record store : ").append(name).toString();
        String[] names;
        if ((names = RecordStore.listRecordStores()) == null || names.length == 0) {
            return;
        }
        int i = 0;
        while (i < names.length) {
            if (!names[i].equals(name)) {
                ++i;
            }
            else {
                try {
                    RecordStore.deleteRecordStore(name);
                }
                catch (RecordStoreException ex) {}
                break;
            }
        }
        int size = Registry.entries.size();
        int index = 0;
        while (index < size) {
            final FileEntry fileEntry;
            if ((fileEntry = (FileEntry)Registry.entries.elementAt(index)).fileName.equals(name)) {
                removeIndexEntry(fileEntry);
                // The index is not advanced after a removal because the next entry has shifted
                // into this slot; the size is reread so the loop stops at the new end.
                Registry.entries.removeElement(fileEntry);
                size = Registry.entries.size();
            }
            else {
                ++index;
            }
        }
    }
}
