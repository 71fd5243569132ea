/*
 * Orders Friend entries by groupIndex, then by an adjusted status, then by sortOrder, each
 * ascending; a null on either side compares as equal.
 */
package unnamed;

public final class SortComparator {
    /**
     * For two entries in the same group: A has status 10 with no flag, which stays 10; B has
     * status 10 with flag bit 4, which becomes 5. So compare(A, B) returns 1, and B sorts first.
     * Status 20 becomes 70, or 65 with the flag, which places it after the usual small status
     * values.
     */
    public final int compare(Object first, Object second) {
        if(first != null && second != null) {
            Friend left = ((Friend)first);
            Friend right = ((Friend)second);
            if(left.groupIndex < right.groupIndex) {
                return -1;
            }

            if(left.groupIndex > right.groupIndex) {
                return 1;
            }

            if(left.groupIndex == right.groupIndex) {
                int leftStatus = left.status;
                int rightStatus = right.status;
                // status 20 sorts behind the others; flag bit 4 moves an entry slightly ahead
                if(leftStatus == 20) {
                    leftStatus += 50;
                }

                if(rightStatus == 20) {
                    rightStatus += 50;
                }

                if((left.flags & 4L) != 0L) {
                    leftStatus -= 5;
                }

                if((right.flags & 4L) != 0L) {
                    rightStatus -= 5;
                }

                if(leftStatus < rightStatus) {
                    return -1;
                }

                if(leftStatus > rightStatus) {
                    return 1;
                }

                if(leftStatus == rightStatus) {
                    if(left.sortOrder < right.sortOrder) {
                        return -1;
                    }

                    if(left.sortOrder > right.sortOrder) {
                        return 1;
                    }

                    // When group, adjusted status and sortOrder all match, the entries are equal,
                    // and their order then depends on the sort that uses this comparator.
                    if(left.sortOrder == right.sortOrder) {
                        return 0;
                    }
                }
            }

            return 0;
        }

        return 0;
    }
}
