/*
 * Array-backed list of long ids that avoids boxing. size counts the live prefix of values; slots
 * past it hold stale data that get never exposes.
 */
package util;

import java.util.Arrays;

/**
 * A growable list of entry ids that keeps them as plain longs.
 */
public final class ItemOrder {
    private long[] values;
    private int size;

    public ItemOrder() {
        this(16);
    }

    public ItemOrder(int capacity) {
        this.values = new long[Math.max(capacity, 1)];
    }

    public int size() {
        return this.size;
    }

    public long get(int index) {
        checkIndex(index, this.size);
        return this.values[index];
    }

    public void add(long value) {
        insert(this.size, value);
    }

    public void insert(int index, long value) {
        // The limit is size + 1 so that index == size appends.
        checkIndex(index, this.size + 1);
        ensureCapacity(this.size + 1);
        // Shifts the tail right by one; e.g. [5, 7] with insert(1, 9) moves 7 to slot 2, then
        // writes 9 to give [5, 9, 7].
        System.arraycopy(this.values, index, this.values, index + 1, this.size - index);
        this.values[index] = value;
        this.size++;
    }

    public long removeAt(int index) {
        long value = get(index);
        System.arraycopy(this.values, index + 1, this.values, index, this.size - index - 1);
        this.size--;
        return value;
    }

    /**
     * The first position of the value, or -1.
     */
    public int indexOf(long value) {
        for (int i = 0; i < this.size; i++) {
            if (this.values[i] == value) {
                return i;
            }
        }
        return -1;
    }

    public void ensureCapacity(int capacity) {
        if (capacity > this.values.length) {
            // Grows to at least double, e.g. 16 slots become 32 on the 17th add.
            this.values = Arrays.copyOf(this.values, Math.max(capacity, this.values.length * 2));
        }
    }

    public void clear() {
        // Keeps the array and its capacity; old values stay behind the size mark.
        this.size = 0;
    }

    private static void checkIndex(int index, int limit) {
        if (index < 0 || index >= limit) {
            throw new IndexOutOfBoundsException("index " + index + ", size " + limit);
        }
    }
}
