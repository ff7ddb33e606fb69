package kd.bos.cache.database;

import kd.bos.cache.CacheConfigKeys;
import kd.bos.cache.SessionlessHaListener;

/**
 * Checks the session cache's Redis URL. RedisSessionableCache loads it by name.
 */
public class SessionCacheKeepListener extends SessionlessHaListener {

    public SessionCacheKeepListener() {
        super(System.getProperty(CacheConfigKeys.getSessionableConfigKey()));
    }
}
