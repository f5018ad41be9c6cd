package com.cytaza.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Writes and reads values for ExternalizableLite objects.
 */
public class ExternalizableLiteUtil {

    private ExternalizableLiteUtil() {
    }

    /**
     * Reads an array written by writeLongArray: its length, then its values.
     */
    public static long[] readLongArray(DataInput in) throws IOException {
        // A negative length read here makes the allocation throw NegativeArraySizeException.
        long[] array = new long[in.readInt()];
        for (int i = 0; i < array.length; i++) {
            array[i] = in.readLong();
        }
        return array;
    }

    /**
     * Writes the length as an int, then each value, the order readLongArray reads them back in.
     */
    public static void writeLongArray(DataOutput out, long[] array) throws IOException {
        out.writeInt(array.length);
        for (int i = 0; i < array.length; i++) {
            out.writeLong(array[i]);
        }
    }
}
