package kd.bos.cache;

/**
 * The system properties that hold the caches' Redis URLs.
 */
public final class CacheConfigKeys {
    private static final String SESSIONABLE_URL = "redis.sessionable.url";
    private static final String SESSIONLESS_URL = "redis.sessionless.url";
    private static final String XCACHE_URL = "xcache.url";

    public static String getSessionableConfigKey() {
        return SESSIONABLE_URL;
    }

    /**
     * @return redis.sessionless.url for a null or empty region, else redis.sessionless.url.region
     */
    public static String getSessionlessConfigKey(String region) {
        return region == null || region.isEmpty() ? SESSIONLESS_URL : SESSIONLESS_URL + "." + region;
    }

    /**
     * @return the URL from xcache.url.region, else from xcache.url
     */
    public static String getXCacheUrl(String region) {
        return System.getProperty(XCACHE_URL + "." + region, System.getProperty(XCACHE_URL));
    }

    private CacheConfigKeys() {
    }
}
