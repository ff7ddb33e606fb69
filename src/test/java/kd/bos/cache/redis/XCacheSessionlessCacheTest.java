package kd.bos.cache.redis;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.ClassRule;
import org.junit.Test;

import redis.clients.jedis.Jedis;

public class XCacheSessionlessCacheTest {
    @ClassRule
    public static RedisServer redis = new RedisServer();
    private final Jedis jedis = redis.flushedJedis();

    @Test
    public void xcacheUrlTakesTheLuaPaths() {
        System.setProperty("xcache.url.x", "xcache://127.0.0.1:" + redis.port);
        long evals = redis.evalCalls();
        exercise(new XCacheSessionlessCache("x"));
        assertEquals("hash put, field put and resetList run as Lua", evals + 3, redis.evalCalls());
    }

    @Test
    public void redisUrlTakesThePlainPaths() {
        System.setProperty("xcache.url.r", redis.url);
        long evals = redis.evalCalls();
        exercise(new XCacheSessionlessCache("r"));
        assertEquals(evals, redis.evalCalls());
    }

    private void exercise(XCacheSessionlessCache cache) {
        cache.put("s", "v");
        assertEquals("v", jedis.get("s"));
        assertEquals("v", cache.get("s"));
        assertTrue(cache.contains("s"));
        // A put without timeout is expected to get an expiry above 3500 seconds.
        assertTrue(jedis.ttl("s") > 3500);
        cache.remove(new String[] {"s"});
        assertFalse(jedis.exists("s"));

        Map<String, String> map = new HashMap<>();
        map.put("a", "1");
        map.put("b", "2");
        cache.put("h", map, 100, TimeUnit.SECONDS);
        // The hash was put with 100 seconds, yet after this field put the test expects a TTL above
        // 3500 seconds.
        cache.put("h", "c", "3");
        assertEquals("3", jedis.hget("h", "c"));
        assertEquals(3, cache.getAll("h").size());
        // Values follow the order of the requested fields.
        assertEquals(Arrays.asList("1", "3"), cache.get("h", new String[] {"a", "c"}));
        assertEquals(new HashSet<>(Arrays.asList("a", "b", "c")), new HashSet<>(cache.getKeys("h")));
        assertTrue(jedis.ttl("h") > 3500);
        cache.remove("h", "a");
        assertFalse(cache.contains("h", "a"));

        assertEquals(2, cache.addList("l", new String[] {"a", "b"}));
        // Trace: [a, b] with x and y inserted at 1 becomes [a, x, y, b]; reading from 2 to the end
        // then gives [y, b].
        cache.insertList("l", 1, new String[] {"x", "y"});
        assertEquals(Arrays.asList("a", "x", "y", "b"), jedis.lrange("l", 0, -1));
        assertArrayEquals(new String[] {"y", "b"}, cache.getList("l", 2, Integer.MAX_VALUE));
        assertEquals(2, cache.resetList("l", new String[] {"n1", "n2"}, 60, TimeUnit.SECONDS));
        assertArrayEquals(new String[] {"n1", "n2"}, cache.getList("l"));
        // Both URL kinds must apply the resetList timeout, leaving a TTL in (50, 60].
        assertTrue(jedis.ttl("l") <= 60 && jedis.ttl("l") > 50);

        // Trace: inc on a new key gives 1 with a 30-second TTL, incrBy 5 gives 6 and decr gives 5,
        // and the TTL set by inc must remain.
        assertEquals(1, cache.inc("n", 30, TimeUnit.SECONDS));
        assertEquals(6, cache.incrBy("n", 5));
        assertEquals(5, cache.decr("n"));
        assertTrue(jedis.ttl("n") <= 30 && jedis.ttl("n") > 20);

        assertEquals(2, cache.addToSet("set", new String[] {"a", "b"}));
        // Removing a leaves only b in the set.
        cache.removeSetValues("set", new String[] {"a"});
        assertArrayEquals(new String[] {"b"}, cache.getSetValues("set"));

        // Pipelining and eval must both throw UnsupportedOperationException for this cache.
        try {
            cache.pipelinedMode();
            fail("pipelining is refused");
        } catch (UnsupportedOperationException expected) {
        }
        try {
            cache.eval("return 1", "k", Collections.emptyList());
            fail("eval is refused");
        } catch (UnsupportedOperationException expected) {
        }
    }
}
