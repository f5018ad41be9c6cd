/*
 * Keeps primitive longs in a backing array, where only the first size slots hold values. add grows
 * the array when it is full, and get, remove, indexOf and toArray work only on that first part.
 */
package com.cytaza.util;

/**
 * A growable list of primitive longs.
 */
public class LongList {

    private long[] elements;
    private int size = 0;

    public LongList() {
        // Default starting capacity of ten slots.
        this(10);
    }

    public LongList(int initialCapacity) {
        elements = new long[initialCapacity];
    }

    public void add(long value) {
        if (size == elements.length) {
            // Growing to 2n+1 rather than 2n lets a list created with capacity 0 still grow: 0, 1,
            // 3, 7, and so on.
            long[] grown = new long[elements.length * 2 + 1];
            System.arraycopy(elements, 0, grown, 0, size);
            elements = grown;
        }
        elements[size++] = value;
    }

    public long get(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("Index: " + index + ", size: " + size);
        }
        return elements[index];
    }

    /**
     * Removes the value at index and returns it.
     */
    public long remove(int index) {
        // Goes through get so an out-of-range index throws before any elements move.
        long value = get(index);
        // Shifts the tail left by one slot; with size 4 and index 1, elements 2 and 3 move to
        // slots 1 and 2. The old last slot now lies beyond size and is ignored.
        System.arraycopy(elements, index + 1, elements, index, size - index - 1);
        size--;
        return value;
    }

    /**
     * Returns the index of the first occurrence of value, or -1.
     */
    public int indexOf(long value) {
        for (int i = 0; i < size; i++) {
            if (elements[i] == value) {
                return i;
            }
        }
        return -1;
    }

    public int size() {
        return size;
    }

    public long[] toArray() {
        long[] array = new long[size];
        System.arraycopy(elements, 0, array, 0, size);
        return array;
    }
}
