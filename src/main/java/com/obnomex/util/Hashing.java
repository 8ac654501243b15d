/*
 * Hash and equality helpers for value-style keys.
 */
package com.obnomex.util;

import android.os.Build;

import java.util.Arrays;
import java.util.Objects;

public class Hashing {

    /**
     * Uses the 31-multiplier of Arrays.hashCode on full longs and cuts to int only at the end. For
     * example, (1,2) gives 31+1=32, then 31·32+2=994.
     */
    public static int hashLongs(long... values) {
        if(values == null) return 0;
        long hash = 1;
        for(int i = 0; i<values.length; ++i) {
            hash = 31 * hash + values[i];
        }
        return (int) hash;
    }

    public static int hashObjects(Object... values) {
        return Arrays.hashCode(values);
    }

    /**
     * Objects.equals exists only from API 19, so older devices use the same null-safe test written
     * inline.
     */
    public static boolean equalsSafe(Object a, Object b) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? Objects.equals(a, b) : (a == b || a != null && a.equals(b));
    }

}
