/*
 * Tests the session cache against a real redis-server. It covers per-session data kept in a hash
 * named Session-<id>, the registry of session ids with their accounts, and the consistent hashing
 * that spreads keys over buckets. The server is shared by the class, and each test instance takes
 * a freshly flushed client, so every test starts with an empty server.
 */
package kd.bos.cache.redis;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.ClassRule;
import org.junit.Test;

import redis.clients.jedis.Jedis;

public class RedisSessionableCacheTest {
    @ClassRule
    public static RedisServer redis = new RedisServer();
    private final Jedis jedis = redis.flushedJedis();

    @Test
    public void sessionData() {
        RedisSessionableCache cache = new RedisSessionableCache();
        cache.put("s1", "k1", "v1");
        Map<String, String> map = new HashMap<>();
        map.put("k2", "v2");
        map.put("p3", "v3");
        cache.put("s1", map);
        cache.put("s2", "k1", "other");
        assertEquals("v1", jedis.hget("Session-s1", "k1"));
        assertEquals("v2", cache.get("s1", "k2"));
        // Values come back in the order of the requested fields, with null for the missing x.
        assertEquals(Arrays.asList("v1", null, "v3"), cache.get("s1", new String[] {"k1", "x", "p3"}));
        assertEquals(3, cache.getAll("s1").size());
        assertTrue(cache.contains("s1", "p3"));
        assertEquals(new HashSet<>(Arrays.asList("k1", "k2", "p3")), new HashSet<>(cache.getKeys("s1")));
        // Only fields starting with the given prefix are returned, so k1 and k2 are left out.
        assertEquals(Arrays.asList("p3"), cache.getKeysWithPrefix("s1", "p"));
        cache.remove("s1", "k1");
        assertFalse(cache.contains("s1", "k1"));
        cache.remove("s1", new String[] {"k2", "p3"});
        assertTrue(cache.getKeys("s1").isEmpty());
        cache.expireAfter("s2", 30);
        // The TTL must lie in (20, 30] seconds, leaving room for a slow run between the call and
        // the read.
        assertTrue(jedis.ttl("Session-s2") <= 30 && jedis.ttl("Session-s2") > 20);
        cache.remove("s2");
        assertFalse(jedis.exists("Session-s2"));
    }

    @Test
    public void sessionRegistry() {
        RedisSessionableCache cache = new RedisSessionableCache();
        // hour suffixes: "17" is an hour slot, "45" and "ab" are not and fall back to "02"
        cache.addSessionId("id-17", "acc1");
        cache.addSessionId("id-45", "acc2");
        cache.addSessionId("id-ab", "acc3");
        // Each registry key must end with one of the two hour slots named above and carry a TTL
        // above 172000 seconds.
        for (String key : jedis.keys("allsessionidswithtenant*")) {
            assertTrue(key, key.endsWith("17") || key.endsWith("02"));
            assertTrue(jedis.ttl(key) > 172000);
        }
        assertEquals(3, cache.getSessionCount());
        assertEquals(new HashSet<>(Arrays.asList("id-17", "id-45", "id-ab")), cache.getSessionIds());

        // A registered id alone is not an existing session; storing data under the id makes it
        // one.
        assertFalse(cache.existsSession("id-17"));
        cache.put("id-17", "k", "v");
        assertTrue(cache.existsSession("id-17"));

        // The property is set only for the scan and cleared in finally, so other tests see the
        // default. Each call returns one part, and sessionSplits calls together must yield every
        // id with its account.
        System.setProperty("session.timeout", "0");
        Map<String, String> found = new HashMap<>();
        try {
            for (int i = 0; i < RedisSessionableCache.sessionSplits; i++) {
                found.putAll(cache.getPartSessionIdsWithAccountId());
            }
        } finally {
            System.clearProperty("session.timeout");
        }
        Map<String, String> expected = new HashMap<>();
        expected.put("id-17", "acc1");
        expected.put("id-45", "acc2");
        expected.put("id-ab", "acc3");
        assertEquals(expected, found);

        // removeSessionId takes several ids at once; afterwards only id-ab is left in both the
        // count and the id set.
        cache.removeSessionId("id-17", "id-45");
        assertEquals(1, cache.getSessionCount());
        assertEquals(new HashSet<>(Arrays.asList("id-ab")), cache.getSessionIds());
    }

    @Test
    public void bucketsAreStableAndSpread() {
        List<String> buckets = new ArrayList<>();
        for (int i = 0; i < 16; i++) {
            buckets.add("b" + i);
        }
        // Sixteen buckets and 1000 keys: a key must map to the same bucket on a second call, and
        // every bucket must receive at least one key.
        ConsistentHashingBucket hashing = new ConsistentHashingBucket(buckets);
        Set<String> used = new HashSet<>();
        for (int i = 0; i < 1000; i++) {
            String bucket = hashing.getBucket("session" + i);
            assertEquals(bucket, hashing.getBucket("session" + i));
            used.add(bucket);
        }
        assertEquals(new HashSet<>(buckets), used);
    }
}
