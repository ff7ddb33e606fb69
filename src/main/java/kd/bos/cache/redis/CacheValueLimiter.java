/*
 * Checks, before a write, that the bytes one call would store under a key stay within the region's
 * limit. Several of the methods also return the UTF-8 bytes to send. Instances are kept one per
 * region. Sizes count the UTF-8 bytes of strings and the lengths of byte arrays, summed over hash
 * entries or list elements.
 */
package kd.bos.cache.redis;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * The most bytes that one call may write under one key in a region: redis.value.maxsize.region,
 * else redis.value.maxsize, read on every check. Unset means no limit.
 */
public class CacheValueLimiter {
    private static final String MAX_SIZE_KEY = "redis.value.maxsize";
    /**
     * Shared across threads, so getLimiter hands every caller of a region the same instance.
     */
    private static final Map<String, CacheValueLimiter> limiters = new ConcurrentHashMap<>();
    private final String region;

    private CacheValueLimiter(String region) {
        this.region = region;
    }

    public static CacheValueLimiter getLimiter(String region) {
        return limiters.computeIfAbsent(region, CacheValueLimiter::new);
    }

    /**
     * Throws NullPointerException on a null value, unlike checkStringValue, whose SizeUtils count
     * treats null as 0 bytes.
     */
    public byte[] encode(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    public void checkStringValue(String key, String value) {
        check(key, SizeUtils.size(value));
    }

    public byte[] checkAndEncodeStringValue(String key, String value) {
        byte[] bytes = encode(value);
        check(key, bytes.length);
        return bytes;
    }

    public Map<byte[], byte[]> checkAndEncodeMapValue(String key, Map<String, String> keyValues) {
        Map<byte[], byte[]> bytes = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : keyValues.entrySet()) {
            bytes.put(encode(entry.getKey()), encode(entry.getValue()));
        }
        // The limit applies to the whole hash, field names included: {"a": 50 x's} counts 1 + 50 =
        // 51 bytes.
        check(key, SizeUtils.byteSize(bytes));
        return bytes;
    }

    public void checkByteMapItemValue(String key, byte[] field, byte[] value) {
        check(key, SizeUtils.byteSize(field) + SizeUtils.byteSize(value));
    }

    public void checkByteMapItemValue(byte[] key, byte[] field, byte[] value) {
        checkByteMapItemValue(new String(key, StandardCharsets.UTF_8), field, value);
    }

    public byte[][] checkAndEncodeListValue(String key, String[] values) {
        byte[][] bytes = new byte[values.length][];
        long size = 0;
        for (int i = 0; i < values.length; i++) {
            bytes[i] = encode(values[i]);
            size += bytes[i].length;
        }
        check(key, size);
        return bytes;
    }

    public void checkListSize(String key, long size) {
        check(key, size);
    }

    public void checkByteValue(byte[] key, byte[] value) {
        check(new String(key, StandardCharsets.UTF_8), SizeUtils.byteSize(value));
    }

    public void checkByteMapValue(byte[] key, Map<byte[], byte[]> hash) {
        check(new String(key, StandardCharsets.UTF_8), SizeUtils.byteSize(hash));
    }

    private void check(String key, long size) {
        // The region key is read first, then the global key, both fresh on each check. With
        // redis.value.maxsize.small=10, a 20-byte value throws for region small. Region big, with
        // no property of its own and no global one, passes.
        Long max = Long.getLong(MAX_SIZE_KEY + "." + region, Long.getLong(MAX_SIZE_KEY));
        if (max != null && size > max) {
            throw new KDException(BosErrorCode.redisOverLimit,
                    "value of key " + key + " is " + size + " bytes, over the maximum of " + max + " bytes");
        }
    }
}
