package kd.bos.cache.redis;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.ErrorCode;
import kd.bos.redis.JedisClient;

/**
 * The base of the Redis caches: a new client per call, the record of which URLs already have a
 * keep-alive listener, and the error info that every failure is rethrown with.
 */
public abstract class AbstractRedisSessionCache {
    /**
     * (sessionable or not, URL) pairs that have a keep-alive listener in this JVM.
     */
    private static final Set<String> listenedUrls = ConcurrentHashMap.newKeySet();

    protected abstract JedisClient createJedisClient();

    protected abstract String getRedisUrl();

    abstract boolean isSessionable();

    public abstract boolean isAvailable();

    protected JedisClient getJedis() {
        return createJedisClient();
    }

    protected boolean isUrlListened() {
        return listenedUrls.contains(listenKey());
    }

    /**
     * @return true only for the call that records this cache's URL
     */
    protected boolean listenUrl() {
        return listenedUrls.add(listenKey());
    }

    private String listenKey() {
        return isSessionable() + "|" + getRedisUrl();
    }

    protected Pair<ErrorCode, String> buildJedisExceptionInfo(Exception e, String opt, Object... args) {
        return RedisExceptionHelper.buildJedisExceptionInfo(e, opt, getRedisUrl(), args);
    }
}
