/*
 * Stores bytes in a circular array, with the live data at readPos through readPos+count-1 modulo
 * capacity. write appends after that data, wraps to index 0, and grows the array when space runs
 * short. peek copies bytes at an offset without consuming them, and read copies and then advances
 * readPos and reduces count. No method is synchronized, and readPos, count and capacity are
 * public.
 */
package unnamed;

public final class RingBuffer {
    public int readPos = 0;
    public int count = 0;
    public int capacity;
    private byte[] buffer;

    public RingBuffer(int capacity) {
        this.capacity = capacity;
        readPos = 0;
        buffer = new byte[capacity];
    }

    public final void write(byte list[], int size) {
        int i = size;

        try {
            if (remainingCapacity() < i) {
                // grow and linearize, then append after the existing data
                int added = resize(capacity + (i + count));

                for (int count = 0; count < i; count++) {
                    buffer[added + readPos + count] = list[count];
                }
            } else if (readPos + count + i <= capacity) {
                for (int count = 0; count < i; count++) {
                    buffer[readPos + count + this.count] = list[count];
                }
            } else if ((readPos + count) <= capacity) {
                // data wraps: fill up to the end, then continue at the start
                int length = capacity - (readPos + count);

                // With capacity 10, readPos 6, count 2 and size 5, length is 2: bytes go to 8 and
                // 9, then the other 3 go to 0..2.
                int m;
                for (m = 0; m < length; m++) {
                    buffer[readPos + m + count] = list[m];
                }

                for (int n = 0; n < i - length; n++) {
                    buffer[n] = list[m + n];
                }
            } else if (readPos + count > capacity) {
                // The write position has already wrapped, so it starts at readPos+count-capacity.
                for (int n = 0; n < i; n++) {
                    buffer[readPos + count - capacity + n] = list[n];
                }
            }

            count += i;
            return;
        } catch (java.lang.Exception e) {
            // Any exception returns silently without adding to count.
            return;
        }
    }

    /**
     * Returns null unless at least offset+length bytes are stored. A run crossing the array end is
     * copied in two parts, and a start past the end is mapped back by subtracting capacity.
     */
    public final byte[] peek(int offset, int length) {
        if (count < offset) {
            return null;
        }
        if (count < offset + length) {
            return null;
        }

        byte[] result = new byte[length];

        if (readPos + offset <= capacity) {
            if (readPos + offset + length <= capacity) {
                for (int index = 0; index < length; index++) {
                    result[index] = buffer[readPos + offset + index];
                }
            } else {
                int index = 0;
                int left = capacity - (readPos + offset);

                int i;
                for (i = 0; i < left; i++) {
                    result[index + i] = buffer[readPos + offset + i];
                }

                for (int j = 0; j < length - left; j++) {
                    result[index + j + i] = buffer[j];
                }
            }
        } else {
            for (int index = 0; index < length; index++) {
                result[index] = buffer[readPos + offset - capacity + index];
            }
        }

        return result;
    }

    public final byte[] read(int length) {
        if (count < length) {
            return null;
        }

        byte[] result = peek(0, length);
        count -= length;

        // Advances readPos with wraparound. With capacity 10, readPos 8 and length 4, it becomes 4
        // - 2 = 2; reaching exactly the end gives 0.
        if (readPos + length < capacity) {
            readPos += length;
        } else {
            readPos = length - (capacity - readPos);
        }

        return result;
    }

    private int remainingCapacity() {
        return capacity - count;
    }

    /**
     * Copies the stored bytes in read order to index 0 through peek, so wrapped data becomes
     * contiguous. It returns count, which is where the next write begins.
     */
    private int resize(int capacity) {
        byte[] newArray = new byte[capacity];

        int length = count;
        byte[] orig = peek(0, length);

        for (int i = 0; i < length; i++) {
            newArray[i] = orig[i];
        }

        buffer = newArray;
        this.capacity = capacity;
        readPos = 0;
        return length;
    }
}
