/*
 * Tests the sessionless Redis cache against a real redis-server, one data type per test: strings,
 * hashes, lists, counters, sets, byte values, expiry, scripted eval and the background check for
 * keys without expiry. Assertions read the server directly through a flushed Jedis client, so they
 * check what the cache wrote, not only what it returns. Behaviour switches come from system
 * properties, each set around the calls that read it and cleared in finally so later tests keep
 * the defaults. Lua and plain paths are told apart by the server's EVAL count.
 */
package kd.bos.cache.redis;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.ClassRule;
import org.junit.Test;

import kd.bos.cache.redis.backendcheck.RedisBackendCheckService;
import kd.bos.exception.KDException;

import redis.clients.jedis.Jedis;

public class RedisSessionlessCacheTest {
    @ClassRule
    public static RedisServer redis = new RedisServer();
    private final Jedis jedis = redis.flushedJedis();

    private static byte[] b(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The flag is set only while the constructor runs, so the test expects it to be read at
     * construction; caches built later take the Lua path again.
     */
    private static RedisSessionlessCache notLuaCache() {
        System.setProperty("redis.notLua", "true");
        try {
            return new RedisSessionlessCache("r1");
        } finally {
            System.clearProperty("redis.notLua");
        }
    }

    @Test
    public void strings() {
        RedisSessionlessCache cache = new RedisSessionlessCache("r1");
        cache.put("s1", "v1");
        cache.put("s2", "v2", 50, TimeUnit.SECONDS);
        cache.put("other", "v3");
        assertEquals("v1", jedis.get("s1"));
        assertEquals("v2", cache.get("s2"));
        // A put without timeout is expected to get a default expiry above 3500 seconds.
        assertTrue(jedis.ttl("s1") > 3500);
        assertTrue(jedis.ttl("s2") <= 50 && jedis.ttl("s2") > 40);
        assertTrue(cache.contains("s1"));
        // The prefix s matches s1 and s2 but not other.
        assertEquals(new HashSet<>(Arrays.asList("s1", "s2")), new HashSet<>(cache.getKeysWithPrefix("s")));
        cache.remove("s1");
        assertFalse(cache.contains("s1"));
        cache.remove(new String[] {"s2", "other"});
        assertEquals(Collections.emptyList(), cache.getKeysWithPrefix("s"));
        assertNull(cache.get("other"));

        // With redis.defaulttimeout at 100, a put without timeout is expected to expire in (90,
        // 100] seconds.
        System.setProperty("redis.defaulttimeout", "100");
        try {
            cache.put("d", "v");
            assertTrue(jedis.ttl("d") <= 100 && jedis.ttl("d") > 90);
        } finally {
            System.clearProperty("redis.defaulttimeout");
        }
    }

    @Test
    public void hashesOnLuaAndPlainPaths() {
        RedisSessionlessCache lua = new RedisSessionlessCache("r1");
        RedisSessionlessCache plain = notLuaCache();
        Map<String, String> map = new HashMap<>();
        map.put("a1", "1");
        map.put("a2", "2");
        map.put("b1", "3");
        // Both caches run the same checks; flushAll at the start of each pass clears what the
        // previous pass left, since the per-test flush happens only once.
        for (RedisSessionlessCache cache : Arrays.asList(lua, plain)) {
            jedis.flushAll();
            long evals = redis.evalCalls();
            cache.put("h", map);
            cache.put("h", "c", "4");
            // The Lua cache is expected to spend one EVAL on the map put and one on the field put;
            // the plain cache spends none.
            assertEquals(cache == lua ? evals + 2 : evals, redis.evalCalls());
            assertTrue(jedis.ttl("h") > 3500);
            Map<String, String> all = new HashMap<>(map);
            all.put("c", "4");
            assertEquals(all, jedis.hgetAll("h"));
            assertEquals(all, cache.getAll("h"));
            assertEquals("4", cache.get("h", "c"));
            // Values follow the order of the requested fields, with null for the missing x.
            assertEquals(Arrays.asList("1", null, "3"), cache.get("h", new String[] {"a1", "x", "b1"}));
            assertEquals(all.keySet(), new HashSet<>(cache.getKeys("h")));
            assertEquals(new HashSet<>(Arrays.asList("a1", "a2")), new HashSet<>(cache.getKeysWithPrefix("h", "a")));
            assertTrue(cache.contains("h", "a1"));
            cache.remove("h", "a1");
            cache.remove("h", new String[] {"a2", "b1"});
            assertEquals(Collections.singletonMap("c", "4"), jedis.hgetAll("h"));
            // removeType deletes the whole hash key, not only its fields.
            cache.removeType("h");
            assertFalse(jedis.exists("h"));
        }
    }

    @Test
    public void lists() {
        RedisSessionlessCache cache = new RedisSessionlessCache("r1");
        assertEquals(3, cache.addList("l", new String[] {"a", "b", "c"}));
        assertTrue(jedis.ttl("l") > 3500);
        // Inserting at index 1 puts x and y before b: [a, b, c] becomes [a, x, y, b, c], and the
        // returned 2 is the number inserted.
        assertEquals(2, cache.insertList("l", 1, new String[] {"x", "y"}));
        assertEquals(Arrays.asList("a", "x", "y", "b", "c"), jedis.lrange("l", 0, -1));
        assertArrayEquals(new String[] {"x", "y", "b"}, cache.getList("l", 1, 3));
        // Integer.MAX_VALUE as the second bound reads to the end of the list.
        assertArrayEquals(new String[] {"y", "b", "c"}, cache.getList("l", 2, Integer.MAX_VALUE));
        cache.setListObject("l", 0, "A");
        assertEquals("A", cache.getListObject("l", 0));
        // Trace: setting 0 to A gave [A, x, y, b, c]; removing index 0 gives [x, y, b, c];
        // removing positions 1 and 2 leaves [x, c].
        cache.removeListObject("l", 0);
        cache.removeListObjects("l", 1, 2);
        assertArrayEquals(new String[] {"x", "c"}, cache.getList("l"));
        assertEquals(2, cache.getListLength("l"));
        try {
            // Index 5 lies beyond the two-element list; the cache must throw KDException and leave
            // the list as it was.
            cache.insertList("l", 5, new String[] {"z"});
            fail("an index outside the list is refused");
        } catch (KDException expected) {
            assertEquals(Arrays.asList("x", "c"), jedis.lrange("l", 0, -1));
        }

        for (RedisSessionlessCache c : Arrays.asList(cache, notLuaCache())) {
            long evals = redis.evalCalls();
            // resetList replaces the list contents and returns the new length; only the Lua cache
            // is expected to spend one EVAL on it.
            assertEquals(2, c.resetList("l", new String[] {"n1", "n2"}, 60, TimeUnit.SECONDS));
            assertEquals(c == cache ? evals + 1 : evals, redis.evalCalls());
            assertEquals(Arrays.asList("n1", "n2"), jedis.lrange("l", 0, -1));
            if (c == cache) {
                // the plain path leaves a key it has seen before to the deferred expiry
                assertTrue(jedis.ttl("l") <= 60 && jedis.ttl("l") > 50);
            }
            // Resetting to an empty array returns 0 and is expected to delete the key.
            assertEquals(0, c.resetList("l", new String[0], 60, TimeUnit.SECONDS));
            assertFalse(jedis.exists("l"));
        }
    }

    @Test
    public void counters() {
        RedisSessionlessCache cache = new RedisSessionlessCache("r1");
        assertEquals(1, cache.inc("n"));
        // A counter made by inc without timeout gets no expiry, so its TTL reads -1.
        assertEquals(-1L, (long) jedis.ttl("n"));
        // Trace: 1 + 10 gives 11, then decr gives 10, which the server holds as the string 10.
        assertEquals(11, cache.incrBy("n", 10));
        assertEquals(10, cache.decr("n"));
        assertEquals(1, cache.inc("t", 30, TimeUnit.SECONDS));
        assertTrue(jedis.ttl("t") <= 30 && jedis.ttl("t") > 20);
        // decr on a missing key starts from 0 and returns -1, and the given timeout is applied to
        // the new key.
        assertEquals(-1, cache.decr("u", 30, TimeUnit.SECONDS));
        assertTrue(jedis.ttl("u") <= 30 && jedis.ttl("u") > 20);
        assertEquals("10", jedis.get("n"));
    }

    @Test
    public void sets() {
        RedisSessionlessCache cache = new RedisSessionlessCache("r1");
        assertEquals(3, cache.addToSet("set", new String[] {"a", "b", "c"}));
        // addToSet counts only new members: c is already present, so only d counts.
        assertEquals(1, cache.addToSet("set", new String[] {"c", "d"}));
        assertTrue(jedis.ttl("set") > 3500);
        cache.removeSetValues("set", new String[] {"a", "b"});
        assertEquals(2, cache.getSetLength("set"));
        assertEquals(new HashSet<>(Arrays.asList("c", "d")), new HashSet<>(Arrays.asList(cache.getSetValues("set"))));
        assertEquals(jedis.smembers("set"), new HashSet<>(Arrays.asList(cache.getSetValues("set"))));
    }

    @Test
    public void bytes() {
        RedisSessionlessCache cache = new RedisSessionlessCache("r1");
        cache.put("bk", b("bv"));
        // The third argument acts as seconds here, as the TTL check in (30, 40] shows.
        cache.put(b("bk2"), b("bv2"), 40);
        assertEquals("bv", jedis.get("bk"));
        assertArrayEquals(b("bv2"), cache.get(b("bk2")));
        assertArrayEquals(b("bv"), cache.getByteValue("bk"));
        assertTrue(jedis.ttl("bk2") <= 40 && jedis.ttl("bk2") > 30);
        cache.remove(b("bk"));
        assertFalse(jedis.exists("bk"));

        cache.hset("bh", b("f1"), b("v1"));
        Map<byte[], byte[]> hash = new HashMap<>();
        hash.put(b("f2"), b("v2"));
        cache.hmset("bh", hash);
        assertEquals("v2", jedis.hget("bh", "f2"));
        assertArrayEquals(b("v1"), cache.hget("bh", b("f1")));
        assertEquals(2, cache.hgetAll("bh").size());
        // hmget returns values in the order of the fields passed, f2 first.
        List<byte[]> values = cache.hmget("bh", b("f2"), b("f1"));
        assertArrayEquals(b("v2"), values.get(0));
        assertArrayEquals(b("v1"), values.get(1));
        assertTrue(jedis.ttl("bh") > 3500);
        // the byte hash paths take the timeout as given: 0 leaves a new hash without expiry
        cache.hset("bh0", b("f"), b("v"), 0);
        assertEquals(-1L, (long) jedis.ttl("bh0"));
    }

    @Test
    public void expiry() throws Exception {
        // On the plain-path cache, expireAfter is expected to take effect later, so the test polls
        // up to 10 seconds for the key to vanish and then asserts, since waitUntil returns
        // silently on timeout.
        RedisSessionlessCache cache = notLuaCache();
        cache.put("t", "k", "v");
        cache.expireAfter("t", 2, TimeUnit.SECONDS);
        RedisServer.waitUntil(() -> !jedis.exists("t"), 10000);
        assertFalse("the deferred expiry took effect", jedis.exists("t"));

        cache.put("i", "v");
        // expireAfterImmediateEffect must set the TTL at once, so the TTL is read right after the
        // call.
        cache.expireAfterImmediateEffect("i", 20, TimeUnit.SECONDS);
        assertTrue(jedis.ttl("i") <= 20);

        // These keys are written directly, without TTL, so that the appends below meet keys
        // lacking expiry.
        jedis.rpush("nottl", "a");
        jedis.sadd("nottls", "a");
        System.setProperty("redis.key.checkTtl", "true");
        try {
            // el is created by the cache and so carries a TTL, and the second append is accepted
            // with the check on.
            cache.addList("el", new String[] {"a"});
            cache.addList("el", new String[] {"b"});
            assertEquals(2L, (long) jedis.llen("el"));
            try {
                // With redis.key.checkTtl on, appending to a list with no TTL must throw
                // KDException and leave the list at one element; the set case below works the same
                // way.
                cache.addList("nottl", new String[] {"b"});
                fail("a list without TTL is refused");
            } catch (KDException expected) {
                assertEquals(1L, (long) jedis.llen("nottl"));
            }
            try {
                cache.addToSet("nottls", new String[] {"b"});
                fail("a set without TTL is refused");
            } catch (KDException expected) {
                assertEquals(1L, (long) jedis.scard("nottls"));
            }
        } finally {
            System.clearProperty("redis.key.checkTtl");
        }
    }

    @Test
    public void evalOnlyWhenEnabled() {
        RedisSessionlessCache cache = new RedisSessionlessCache("r1");
        String script = "return redis.call('SET', KEYS[1], ARGV[1])";
        try {
            // Without redisCache.eval.enable the call must throw KDException before the script
            // runs, so key e stays absent.
            cache.eval(script, "e", Collections.singletonList("v"));
            fail("eval is forbidden unless enabled");
        } catch (KDException expected) {
            assertFalse(jedis.exists("e"));
        }
        System.setProperty("redisCache.eval.enable", "true");
        try {
            // Once eval is enabled, the script's SET reply OK comes back as the result.
            assertEquals("OK", cache.eval(script, "e", Collections.singletonList("v")));
            assertEquals("v", jedis.get("e"));
        } finally {
            System.clearProperty("redisCache.eval.enable");
        }
    }

    @Test
    public void backendCheckNamesKeysWithoutExpiry() throws Exception {
        // The capture starts before the check is registered, so no message is missed.
        List<String> log = RedisServer.captureLog(RedisBackendCheckService.class);
        // inc without timeout leaves c without expiry, and the check is expected to name it in a
        // log message containing ": c".
        new RedisSessionlessCache("r1").inc("c");
        RedisBackendCheckService.register("redis://localhost:" + redis.port, 1);
        // The check runs in the background, so the test polls for up to 10 seconds, and the
        // assertion prints the captured log on failure.
        RedisServer.waitUntil(() -> log.toString().contains(": c"), 10000);
        assertTrue(log.toString(), log.toString().contains(": c"));
    }
}
