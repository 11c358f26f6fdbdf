/*
 * Small array helpers: typed empty arrays, a boolean search and Integer unboxing.
 */
package com.company.product.util;

import lombok.experimental.UtilityClass;

import java.util.Arrays;

@UtilityClass
public final class ArrayUtils {

    /**
     * These arrays have zero length, so one instance can serve every caller.
     */
    private static final byte[] EMPTY_BYTE = new byte[0];
    private static final int[] EMPTY_INT = new int[0];

    /**
     * An empty array of the given array's type.
     */
    public static <T> T[] empty(T[] array) {
        // An empty input is returned as is; otherwise copyOf with length zero keeps the runtime
        // component type.
        return array.length == 0 ? array : Arrays.copyOf(array, 0);
    }

    public static byte[] emptyByte() {
        return EMPTY_BYTE;
    }

    public static int[] emptyInt() {
        return EMPTY_INT;
    }

    /**
     * Whether the array holds the value.
     */
    public static boolean search(boolean[] array, boolean value) {
        for (boolean item : array) {
            if (item == value) {
                return true;
            }
        }
        return false;
    }

    public static int[] toPrimitive(Integer[] array) {
        // A null element throws NullPointerException on unboxing.
        return Arrays.stream(array).mapToInt(Integer::intValue).toArray();
    }
}
