/*
 * Null-safe string comparison: two nulls match; one null never matches.
 */
package com.belnedex.common.utils;

public class StringUtils {
    /** Null-safe equality. */
    public static boolean isEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
