package unnamed;

import java.util.Vector;

/**
 * Look-ups on Vectors of Records: plain lists (indexOf, addWithLimit), lists kept in uid order
 * (insert, findIndex, addIfAbsent) and lists kept in SortComparator order (insertSorted,
 * indexOfSorted).
 */
public final class ListSearch {

    public static int indexOf(Vector list, Record record) {
        for (int i = 0; i < list.size(); i++) {
            if (record.equals(list.elementAt(i))) {
                return i;
            }
        }
        return -1;
    }

    /** Binary search by uid in a list kept in uid order. */
    public static int findIndex(Vector list, Record record) {
        int low = 0;
        int high = list.size() - 1;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            int c = ((Record) list.elementAt(mid)).compareByUid(record);
            if (c < 0) {
                low = mid + 1;
            } else if (c > 0) {
                high = mid - 1;
            } else {
                return mid;
            }
        }
        return -1;
    }

    /** Inserts in uid order. */
    public static void insert(Vector list, Record record) {
        int low = 0;
        int high = list.size();
        while (low < high) {
            int mid = (low + high) >>> 1;
            if (((Record) list.elementAt(mid)).compareByUid(record) <= 0) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        list.insertElementAt(record, low);
    }

    public static boolean addIfAbsent(Vector list, Record record) {
        if (findIndex(list, record) >= 0) {
            return false;
        }
        insert(list, record);
        return true;
    }

    /**
     * Puts the record first; an entry already listed is left where it is and gives false, and a
     * full list drops its last entry.
     */
    public static boolean addWithLimit(Vector list, Record record, int limit) {
        if (indexOf(list, record) >= 0) {
            return false;
        }
        while (list.size() >= limit) {
            list.removeElementAt(list.size() - 1);
        }
        list.insertElementAt(record, 0);
        return true;
    }

    /** First index whose entry does not compare below the record. */
    private static int lowerBound(Vector list, Record record, SortComparator comparator) {
        int low = 0;
        int high = list.size();
        while (low < high) {
            int mid = (low + high) >>> 1;
            if (comparator.compare(list.elementAt(mid), record) < 0) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        return low;
    }

    public static int indexOfSorted(Vector list, Record record, SortComparator comparator) {
        for (int i = lowerBound(list, record, comparator); i < list.size()
                && comparator.compare(list.elementAt(i), record) == 0; i++) {
            if (record.equals(list.elementAt(i))) {
                return i;
            }
        }
        return -1;
    }

    /** Inserts after the entries that compare equal; false if the record is already there. */
    public static boolean insertSorted(Vector list, Record record, SortComparator comparator) {
        int i = lowerBound(list, record, comparator);
        for (; i < list.size() && comparator.compare(list.elementAt(i), record) == 0; i++) {
            if (record.equals(list.elementAt(i))) {
                return false;
            }
        }
        list.insertElementAt(record, i);
        return true;
    }
}
