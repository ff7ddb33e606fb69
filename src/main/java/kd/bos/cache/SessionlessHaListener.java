package kd.bos.cache;

import kd.bos.ha.component.KeepAliveListener;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;

/**
 * Checks one Redis URL with a PING on a fresh client.
 */
public class SessionlessHaListener implements KeepAliveListener {
    private final String url;

    public SessionlessHaListener(String url) {
        this.url = url;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public void check() {
        try (JedisClient jedis = RedisFactory.getJedisClient(url)) {
            jedis.ping();
        }
    }
}
