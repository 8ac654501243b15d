package com.obnomex.util;

/**
 * Parsing with a default for null or malformed input.
 */
public class NumberUtils {

    public static int parseInt(String value, int def) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Throwable t) {
            return def;
        }
    }

    public static long parseLong(String value, long def) {
        try {
            return Long.parseLong(value.trim());
        } catch (Throwable t) {
            return def;
        }
    }

    /**
     * "1" and "true" (any case) are true, "0" and "false" false; anything else gives def.
     */
    public static boolean parseBoolean(String value, boolean def) {
        if (value == null) {
            return def;
        }
        String v = value.trim();
        if (v.equals("1") || v.equalsIgnoreCase("true")) {
            return true;
        }
        if (v.equals("0") || v.equalsIgnoreCase("false")) {
            return false;
        }
        return def;
    }
}
