/*
 * Checks the keep-alive path end to end. The caches start a listener thread only when
 * ha.component.enable is true. Once the server stops, both the sessionless and sessionable caches
 * report unavailable and fail calls, and they recover after a restart.
 */
package kd.bos.cache.redis;

import static org.junit.Assert.*;

import org.junit.ClassRule;
import org.junit.Test;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class AvailabilityTest {
    @ClassRule
    public static RedisServer redis = new RedisServer();

    private static boolean keepAliveThread() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("keep-alive"));
    }

    @Test
    public void keepAliveMarksAndClearsTheUrl() throws Exception {
        new RedisSessionlessCache("r1");
        new RedisSessionableCache();
        // The thread search covers the whole JVM, so this holds only if nothing earlier in the run
        // started a thread named keep-alive.
        assertFalse("no listener without ha.component.enable", keepAliveThread());

        System.setProperty("ha.component.enable", "true");
        try {
            RedisSessionlessCache sessionless = new RedisSessionlessCache("r1");
            RedisSessionableCache sessionable = new RedisSessionableCache();
            assertTrue(keepAliveThread());
            assertTrue(sessionless.isAvailable() && sessionable.isAvailable());

            redis.stop();
            // Polls for up to 10 seconds because the caches do not see the outage at once.
            RedisServer.waitUntil(() -> !sessionless.isAvailable() && !sessionable.isAvailable(), 10000);
            assertFalse(sessionless.isAvailable());
            assertFalse(sessionable.isAvailable());
            try {
                sessionless.get("k");
                fail("the URL is marked broken");
            } catch (KDException expected) {
                assertEquals(BosErrorCode.redisNotAvailable, expected.getErrorCode());
                // The failure carries this fixed message rather than the per-operation text
                // RedisExceptionHelper builds.
                assertEquals("redis server broken", expected.getMessage());
            }

            redis.start();
            RedisServer.waitUntil(() -> sessionless.isAvailable() && sessionable.isAvailable(), 10000);
            assertTrue(sessionless.isAvailable() && sessionable.isAvailable());
            sessionless.put("k", "v");
            assertEquals("v", sessionless.get("k"));
        } finally {
            // Clearing the property keeps later tests in the same JVM from starting listeners.
            System.clearProperty("ha.component.enable");
        }
    }
}
