package kd.bos.cache.redis;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * Refuses a read that returned more than redis.return.maxsize bytes; unset means no limit.
 */
public final class CacheReturnValueCheckUtil {

    public static void check(long size) {
        Long max = Long.getLong("redis.return.maxsize");
        if (max != null && size > max) {
            throw new KDException(BosErrorCode.redisOverLimit,
                    "a cache read returned " + size + " bytes, over the maximum of " + max + " bytes");
        }
    }

    private CacheReturnValueCheckUtil() {
    }
}
