/*
 * Runs the caches against a local Redis. It sets the three URL properties, then writes and prints
 * a string, a hash, a list with a 60-second timeout and a counter through the sessionless Redis
 * cache. It writes a string through the xcache cache, and finally registers one session and prints
 * the session count.
 */
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.redis.RedisSessionableCache;
import kd.bos.cache.redis.RedisSessionlessCache;
import kd.bos.cache.redis.XCacheSessionlessCache;

/**
 * Writes and reads back through the three caches against a redis-server on 127.0.0.1:6379.
 */
public class CacheExample {
    public static void main(String[] args) {
        System.setProperty("redis.sessionless.url", "redis://127.0.0.1:6379");
        System.setProperty("redis.sessionable.url", "redis://127.0.0.1:6379");
        // No xcache.url.example is set, so CacheConfigKeys.getXCacheUrl("example") falls back to
        // this value for the region-named cache below.
        System.setProperty("xcache.url", "xcache://127.0.0.1:6379");

        RedisSessionlessCache cache = new RedisSessionlessCache("example");
        cache.put("example:string", "hello");
        System.out.println("string: " + cache.get("example:string"));
        cache.put("example:hash", Collections.singletonMap("field", "value"));
        System.out.println("hash: " + cache.getAll("example:hash"));
        cache.resetList("example:list", new String[] {"a", "b", "c"}, 60, TimeUnit.SECONDS);
        System.out.println("list: " + String.join(",", cache.getList("example:list")));
        System.out.println("counter: " + cache.inc("example:counter", 60, TimeUnit.SECONDS));

        XCacheSessionlessCache xcache = new XCacheSessionlessCache("example");
        xcache.put("example:xcache", "hello xcache");
        System.out.println("xcache string: " + xcache.get("example:xcache"));

        RedisSessionableCache sessions = new RedisSessionableCache();
        sessions.addSessionId("example-session-07", "account-1");
        System.out.println("sessions: " + sessions.getSessionCount());
    }
}
