/*
 * Checks the rules around cache calls against a real Redis: the per-region value limit, the
 * return-size and calls-per-second limits, which calls leave observe records, and the codes and
 * messages that failures carry. Each test clears its limit properties in finally, because the
 * limits read them on every call.
 */
package kd.bos.cache.redis;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.ClassRule;
import org.junit.Test;

import com.google.common.base.Strings;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.observe.ObserveLogApi;
import kd.bos.observe.ObserveLogRecord;

import redis.clients.jedis.Jedis;

/**
 * The size limits, observe records and error reporting that every cache call rests on.
 */
public class CacheRulesTest {
    @ClassRule
    public static RedisServer redis = new RedisServer();
    /**
     * The dbSize and get assertions below need this connection to start on an empty database.
     */
    private final Jedis jedis = redis.flushedJedis();

    @Test
    public void valueLimitPerRegion() {
        String value = Strings.repeat("x", 20);
        System.setProperty("redis.value.maxsize.small", "10");
        try {
            for (Runnable put : new Runnable[] {
                    () -> new RedisSessionlessCache("small").put("k", value),
                    () -> new XCacheSessionlessCache("small").put("k", value),
                    () -> new RedisSessionlessCache("small").put("h", "f", value) }) {
                try {
                    put.run();
                    fail("a 20-byte value is over the limit of 10");
                } catch (KDException expected) {
                    assertEquals(BosErrorCode.redisOverLimit, expected.getErrorCode());
                }
            }
            // The size check runs before anything is written, so none of the refused puts left a
            // key.
            assertEquals(0L, (long) jedis.dbSize());
            // Region big has no property and no global redis.value.maxsize is set, so the same 20
            // bytes pass.
            new RedisSessionlessCache("big").put("k", value);
            assertEquals(value, jedis.get("k"));
        } finally {
            System.clearProperty("redis.value.maxsize.small");
        }
    }

    @Test
    public void returnSizeAndCallCountLimits() {
        RedisSessionlessCache cache = new RedisSessionlessCache("r1");
        Map<String, String> map = new HashMap<>();
        map.put("a", Strings.repeat("x", 50));
        cache.put("h", map);
        // The hash counts 1 + 50 = 51 bytes, over the 20 set here; the put above ran before this
        // limit existed.
        System.setProperty("redis.return.maxsize", "20");
        try {
            cache.getAll("h");
            fail("a 51-byte hash is over the return limit of 20");
        } catch (KDException expected) {
            assertEquals(BosErrorCode.redisOverLimit, expected.getErrorCode());
        } finally {
            System.clearProperty("redis.return.maxsize");
        }
        assertEquals(map, cache.getAll("h"));

        // CacheLimiter counts per wall-clock second across the JVM, so the fourth call within one
        // second throws. Twenty quick calls cannot stay under 3 per second.
        System.setProperty("redis.limit.count", "3");
        try {
            for (int i = 0; i < 20; i++) {
                cache.get("k");
            }
            fail("a burst of 20 calls is over 3 a second");
        } catch (KDException expected) {
            assertEquals(BosErrorCode.redisOverLimit, expected.getErrorCode());
        } finally {
            System.clearProperty("redis.limit.count");
        }
    }

    @Test
    public void observeRecordsOnlyLargeOrSlowCalls() {
        List<String> log = RedisServer.captureLog(ObserveLogApi.class);
        RedisSessionlessCache cache = new RedisSessionlessCache("r1");
        cache.put("warm", "v");
        log.clear();
        cache.put("small", "v");
        cache.get("small");
        for (String line : log) {
            // The pattern matches a one-digit cost, under 10 ms, so any record a small call leaves
            // must show 10 ms or more.
            assertFalse("a small call is recorded only when slow: " + line, line.matches(".* cost=\\dms .*"));
        }
        log.clear();
        cache.put("save", Strings.repeat("x", 200 * 1024));
        // Written through the raw connection so that only the get below is recorded; 2 * 1024 *
        // 1024 = 2097152 is the dataCount expected.
        jedis.set("query", Strings.repeat("x", 2 * 1024 * 1024));
        cache.get("query");
        assertEquals(log.toString(), 2, log.size());
        assertTrue(log.get(0), log.get(0).contains("metric=bos_corelib_redis_save") && log.get(0).contains("key=save"));
        assertTrue(log.get(1), log.get(1).contains("metric=bos_corelib_redis_query") && log.get(1).contains("command=get")
                && log.get(1).contains("key=query") && log.get(1).contains("dataCount=2097152"));

        log.clear();
        // A null byte key must still produce a key tag, empty and followed by a comma or closing
        // brace.
        try (ObserveLogRecord record = RedisObserveCollector.startSave("set", (byte[]) null)) {
            record.setDataCount(200 * 1024);
        }
        assertTrue(log.toString(), log.get(0).matches(".*key=[,}].*"));
    }

    @Test
    public void failuresAreReported() throws Exception {
        String downUrl = new RedisServer().url;
        System.setProperty("redis.sessionless.url.down", downUrl);
        try {
            // 10000 characters is far past the 256 that TruncateUtils keeps, so the message shows
            // the marker and stays under 1000 characters.
            new RedisSessionlessCache("down").put("k", Strings.repeat("x", 10000));
            fail("nothing listens at " + downUrl);
        } catch (KDException expected) {
            assertEquals(BosErrorCode.redisNotAvailable, expected.getErrorCode());
            String message = expected.getMessage();
            assertTrue(message, message.contains("set") && message.contains(downUrl) && message.contains("truncated"));
            assertTrue(message, message.length() < 1000);
        } finally {
            System.clearProperty("redis.sessionless.url.down");
        }

        RedisSessionlessCache cache = new RedisSessionlessCache("r1");
        cache.put("text", "abc");
        try {
            // The server refuses INCR on a non-numeric value; that is not a connection failure, so
            // the code is redisError.
            cache.inc("text");
            fail("INCR on text is an error");
        } catch (KDException expected) {
            assertEquals(BosErrorCode.redisError, expected.getErrorCode());
        }
    }
}
