package kd.bos.cache.redis;

import java.util.Map;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * Counts cache calls and the bytes they write, JVM-wide, for the current second. Past
 * redis.limit.count calls or redis.limit.totalsize bytes in one second a call is refused; both are
 * read on every check, and unset means no limit.
 */
public final class CacheLimiter {
    private static long second;
    private static long count;
    private static long totalSize;

    public static void checkCount() {
        count(0);
    }

    public static void checkCountTotalSize(long size) {
        count(size);
    }

    public static void checkCountTotalSize(String value) {
        count(SizeUtils.size(value));
    }

    public static void checkCountTotalSize(byte[] value) {
        count(SizeUtils.byteSize(value));
    }

    public static void checkCountTotalByteSize(Map<byte[], byte[]> hash) {
        count(SizeUtils.byteSize(hash));
    }

    private static synchronized void count(long size) {
        long now = System.currentTimeMillis() / 1000;
        if (now != second) {
            second = now;
            count = 0;
            totalSize = 0;
        }
        count++;
        totalSize += size;
        Long maxCount = Long.getLong("redis.limit.count");
        if (maxCount != null && count > maxCount) {
            throw new KDException(BosErrorCode.redisOverLimit, "over " + maxCount + " cache calls in one second");
        }
        Long maxSize = Long.getLong("redis.limit.totalsize");
        if (maxSize != null && totalSize > maxSize) {
            throw new KDException(BosErrorCode.redisOverLimit, "over " + maxSize + " cache bytes in one second");
        }
    }

    private CacheLimiter() {
    }
}
