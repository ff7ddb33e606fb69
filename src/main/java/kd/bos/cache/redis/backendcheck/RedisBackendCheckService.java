package kd.bos.cache.redis.backendcheck;

import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;

import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;

/**
 * Warns of keys that never expire: once per URL, a daemon task walks that Redis's keys and names
 * each one that has no TTL.
 */
public final class RedisBackendCheckService {
    private static final Log log = LogFactory.getLog(RedisBackendCheckService.class);
    private static final Set<String> urls = ConcurrentHashMap.newKeySet();

    /**
     * The first call for a URL starts its check every given seconds; later calls do nothing.
     */
    public static void register(String url, int seconds) {
        if (!urls.add(url)) {
            return;
        }
        new Timer("redis-backend-check " + url, true).schedule(new TimerTask() {
            @Override
            public void run() {
                check(url);
            }
        }, seconds * 1000L, seconds * 1000L);
    }

    private static void check(String url) {
        try (JedisClient jedis = RedisFactory.getJedisClient(url)) {
            ScanParams params = new ScanParams().count(1000);
            String cursor = ScanParams.SCAN_POINTER_START;
            do {
                ScanResult<String> result = jedis.scan(cursor, params);
                for (String key : result.getResult()) {
                    if (jedis.ttl(key) == -1L) {
                        log.warn("redis key without expiry on " + url + ": " + key);
                    }
                }
                cursor = result.getCursor();
            } while (!ScanParams.SCAN_POINTER_START.equals(cursor));
        } catch (Exception e) {
            log.error("backend check on " + url + " failed: " + e.getMessage());
        }
    }

    private RedisBackendCheckService() {
    }
}
