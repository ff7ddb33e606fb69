/*
 * Counts sizes in bytes for the limit checks. Strings count their UTF-8 encoding and byte arrays
 * their length. Maps, lists and arrays sum their parts, and null at any level counts 0.
 */
package kd.bos.cache.redis;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The byte sizes of what the caches write and read: strings count their UTF-8 bytes, null counts 0.
 */
public final class SizeUtils {

    public static long size(String value) {
        // Characters are not bytes here: "é" counts 2 and "a" counts 1.
        return value == null ? 0 : value.getBytes(StandardCharsets.UTF_8).length;
    }

    public static long size(Map<String, String> keyValues) {
        long size = 0;
        if (keyValues != null) {
            for (Map.Entry<String, String> entry : keyValues.entrySet()) {
                size += size(entry.getKey()) + size(entry.getValue());
            }
        }
        return size;
    }

    public static long size(Collection<String> values) {
        long size = 0;
        if (values != null) {
            for (String value : values) {
                size += size(value);
            }
        }
        return size;
    }

    public static long size(String[] values) {
        // A null array is 0; otherwise each element is summed, so {"ab", null} gives 2.
        return values == null ? 0 : size(Arrays.asList(values));
    }

    public static long byteSize(byte[] value) {
        return value == null ? 0 : value.length;
    }

    public static long byteSize(Map<byte[], byte[]> hash) {
        long size = 0;
        if (hash != null) {
            for (Map.Entry<byte[], byte[]> entry : hash.entrySet()) {
                // Both sides of each entry count, so a field "f" with value "xyz" adds 1 + 3 = 4.
                size += byteSize(entry.getKey()) + byteSize(entry.getValue());
            }
        }
        return size;
    }

    public static long byteSize(List<byte[]> values) {
        long size = 0;
        if (values != null) {
            for (byte[] value : values) {
                size += byteSize(value);
            }
        }
        return size;
    }

    private SizeUtils() {
    }
}
