/*
 * Stand-in for the platform's Redis client factory: a new client for each call, with no pool.
 */
package kd.bos.redis;

import java.net.URI;

import kd.bos.redis.xcache.XCacheJedisClient;

public final class RedisFactory {

    /**
     * @param url redis://[:password@]host:port[/db], or xcache://host:port for an XCache endpoint
     */
    public static JedisClient getJedisClient(String url) {
        URI uri = URI.create(url);
        return "xcache".equals(uri.getScheme()) ? new XCacheJedisClient(uri) : new JedisClient(uri);
    }

    private RedisFactory() {
    }
}
