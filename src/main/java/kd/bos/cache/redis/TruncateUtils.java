/*
 * Shortens text for error messages and trace tags to at most 256 characters plus a marker.
 */
package kd.bos.cache.redis;

import java.util.Arrays;
import java.util.Map;

/**
 * The text put into trace tags, cut to a fixed length with a marker.
 */
public final class TruncateUtils {
    private static final int MAX_LENGTH = 256;
    private static final String MARKER = "...(truncated)";

    public static String truncateValue(String value) {
        if (value == null || value.length() <= MAX_LENGTH) {
            return value;
        }
        // A 300-character value becomes its first 256 characters plus the 14-character marker, 270
        // in all.
        return value.substring(0, MAX_LENGTH) + MARKER;
    }

    public static String truncateKeys(String[] keys) {
        return truncateValues(keys);
    }

    public static String truncateValues(String[] values) {
        // Arrays.toString turns a null array into "null", which comes back unchanged.
        return truncateValue(Arrays.toString(values));
    }

    public static String truncateValues(Map<String, String> keyValues) {
        return truncateValue(String.valueOf(keyValues));
    }

    private TruncateUtils() {
    }
}
