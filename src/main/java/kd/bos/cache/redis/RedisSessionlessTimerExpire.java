package kd.bos.cache.redis;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;

/**
 * The deferred expiry of one Redis URL. RedisSessionlessCache sends EXPIRE for a key only the first
 * time it sees it and records every later timeout here; a daemon timer sends the last recorded
 * timeout of each key every few seconds and forgets the key.
 */
public class RedisSessionlessTimerExpire {
    private static final Log log = LogFactory.getLog(RedisSessionlessTimerExpire.class);
    private static final long PERIOD_MS = 3000L;

    /**
     * key → when EXPIRE was first sent for it
     */
    final Map<String, Long> touchTimestampMap = new ConcurrentHashMap<>();

    /**
     * key → the last timeout in seconds asked for
     */
    final Map<String, Integer> cacheKeyExpried = new ConcurrentHashMap<>();

    private final String url;

    /**
     * @param cache the cache that made this timer; the timer talks to url on a client of its own
     */
    public RedisSessionlessTimerExpire(String url, RedisSessionlessCache cache) {
        this.url = url;
        new Timer("redis-expire " + url, true).schedule(new TimerTask() {
            @Override
            public void run() {
                expireRecordedKeys();
            }
        }, PERIOD_MS, PERIOD_MS);
    }

    private void expireRecordedKeys() {
        if (cacheKeyExpried.isEmpty()) {
            return;
        }
        try (JedisClient jedis = RedisFactory.getJedisClient(url)) {
            for (Map.Entry<String, Integer> entry : cacheKeyExpried.entrySet()) {
                jedis.expire(entry.getKey(), entry.getValue());
                cacheKeyExpried.remove(entry.getKey(), entry.getValue());
                touchTimestampMap.remove(entry.getKey());
            }
        } catch (Exception e) {
            log.error("deferred expire on " + url + " failed: " + e.getMessage());
        }
    }
}
