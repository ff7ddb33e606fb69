/*
 * Provides a Redis-backed cache without session scoping, storing plain strings, hashes (a "type"
 * key holding fields), lists, sets, counters and raw byte values. Most public operations follow
 * the same path. First comes an availability check when HA is enabled, then size and count checks
 * through the limiter classes. A trace span, audit record and observe record are opened in a
 * try-with-resources, and a JedisClient is taken from getJedis. Any Redis exception is rewrapped
 * as a KDException, and the client always goes back through release. String-keyed expiry mostly
 * goes through _expireKey, which sends EXPIRE only the first time this process touches a key and
 * records the timeout in a RedisSessionlessTimerExpire shared through the static timerMap by every
 * instance on the same Redis URL. getRedisUrl is what sets that timer field, and the constructor
 * calls it before any operation can run.
 */
package kd.bos.cache.redis;

import com.google.common.collect.Lists;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import kd.bos.audit.Audit;
import kd.bos.audit.Auditable;
import kd.bos.cache.CacheConfigKeys;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.SessionlessHaListener;
import kd.bos.cache.redis.backendcheck.RedisBackendCheckService;
import kd.bos.cache.redis.lua.LuaManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.ha.component.ComponentStatusManager;
import kd.bos.ha.component.KeepAliveService;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.observe.ObserveLogRecord;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

import redis.clients.jedis.ListPosition;
import redis.clients.jedis.commands.MultiKeyCommands;

/**
 * The superclass supplies getJedis, buildJedisExceptionInfo, isUrlListened and listenUrl, while
 * this class supplies the URL through getRedisUrl and createJedisClient and answers false to
 * isSessionable.
 */
public class RedisSessionlessCache extends AbstractRedisSessionCache implements DistributeSessionlessCache {
    private static final String AUDIT_NAMES = "redis,redis_sessionless";
    private static final String TRACE_NAME = "RedisSessionlessCache";
    private static final String VALUE = "value";
    private static final String REMOVE_STR = "remove";
    private static final String CONTAINS_STR = "contains";
    private static final String GET_KEYS_WITH_PREFIX="getKeysWithPrefix";
    private static final String VALUES = "values";
    private static final String VALUES_SIZE = "valuesSize";

    private static final String INDEX = "index";
    private static final String INCRBY_STR = "incrBy";
    private static final String ADD_TO_SET = "addToSet";

    /**
     * Static and keyed by Redis URL, so every region that resolves to the same URL shares one
     * RedisSessionlessTimerExpire and with it one record of which keys were already given an
     * expiry; as a ConcurrentHashMap it cannot hold a null URL.
     */
    private static Map<String, RedisSessionlessTimerExpire> timerMap = new ConcurrentHashMap<>();

    private final String  DEFAULT_TIMEOUT_KEY = "redis.defaulttimeout";

    /**
     * Fallback expiry of 3600 seconds, used when redis.defaulttimeout is unset or not an integer.
     */
    private final int DEFAULT_TIMEOUT = 60 * 60;

    /**
     * Read once per instance at construction; setting the system property redis.notLua to true
     * forces the plain Jedis commands instead of LuaManager in the hash put, the single-field put
     * and resetList.
     */
    private final boolean NOT_LUA = Boolean.getBoolean("redis.notLua");

    /**
     * Largest entry count for which a String hash write may go through LuaManager.hmset; a map of
     * 121 entries or more always takes the plain HMSET path.
     */
    private final int MAP_SIZE = 120;

    /**
     * Compared with the SizeUtils size: a hash write needs a size below it to use Lua, and a
     * single-field write switches to plain HSET once its size reaches it.
     */
    private final int MAX_LUA_BYTES = 100 * 1024; // 100 KB

    private static Log log = LogFactory.getLog(RedisSessionlessCache.class);
    private String region;
    /**
     * Set by getRedisUrl from timerMap; _expireKey dereferences it, so it has to be set before any
     * expiring write, which the constructor guarantees by calling getRedisUrl.
     */
    private RedisSessionlessTimerExpire timerExpire;

    /**
     * Per-region limiter fetched once in the constructor; it turns keys and values into bytes and
     * checks their sizes before a write reaches Redis.
     */
    private final CacheValueLimiter cacheValueLimiter;

    private static final String EVAL_ENABLE_KEY = "redisCache.eval.enable";

    public RedisSessionlessCache(String region) {
        // A null region is kept as the empty string, so getRedisUrl and the limiter never see
        // null.
        this.region = (null == region) ? "" : region;
        this.cacheValueLimiter = CacheValueLimiter.getLimiter(this.region);

        // Besides returning the URL, this call installs timerExpire for the instance.
        String url = getRedisUrl();
        if(Boolean.getBoolean("ha.component.enable")) {
            // register the keep-alive listener only when this url is listened for the first time
            if (!isUrlListened() && listenUrl()) {
                KeepAliveService.registerKeepAliveListener(new SessionlessHaListener(url));
            }
        }
        // The backend check gets ten times the default timeout; with the one-hour default that is
        // 36000.
        RedisBackendCheckService.register(url, 10 * getDefaultTimeout());

    }

    /**
     * The broken flag is not consulted: the client is closed in every case, and only a null client
     * is skipped.
     */
    protected void release(JedisClient jedis, boolean isBroken) {
        if(jedis != null){
            jedis.close();
        }
    }

    /**
     * Reads redis.defaulttimeout on each call, so a change to the system property applies to the
     * next write without rebuilding the cache.
     */
    private int getDefaultTimeout(){
        String defaultTimeout = System.getProperty(DEFAULT_TIMEOUT_KEY);
        if(defaultTimeout!=null){
            try {
                // Whitespace is trimmed, so " 600 " gives 600; there is no range check, so 0 or a
                // negative number is returned as is and callers such as toExpireTime pass it on.
                return Integer.parseInt(defaultTimeout.trim());
            }
            catch (Exception t){
                // A value such as "1h" is logged and the 3600-second default is returned, so a bad
                // property never makes a write fail.
                log.error(DEFAULT_TIMEOUT_KEY+" is not legal integer: "+defaultTimeout);
            }
        }
        return DEFAULT_TIMEOUT;
    }

    /**
     * Resolves the URL from the system property named by this region's sessionless config key,
     * falling back to the property for the null-region key when the regional one is absent. It
     * then makes sure timerMap holds a timer for that URL and points timerExpire at it. The
     * constructor, createJedisClient and isAvailable all call it.
     */
    @Override
    protected final String getRedisUrl(){
        String configKey = CacheConfigKeys.getSessionlessConfigKey(region);
        String url = System.getProperty(configKey);
        if(url == null && region != null){
            configKey = CacheConfigKeys.getSessionlessConfigKey(null);
            url = System.getProperty(configKey);
        }

        // The unlocked check avoids the lock in the common case, and the second check inside the
        // synchronized block keeps two threads from each creating a timer for the same URL; when
        // neither property exists url is null and ConcurrentHashMap.containsKey throws
        // NullPointerException.
        if (!timerMap.containsKey(url) || timerExpire == null){
            synchronized (timerMap) {
                if (!timerMap.containsKey(url)){
                    timerMap.put(url, new RedisSessionlessTimerExpire(url, this));
                }
            }
            // Reads back whichever timer is in the map, so all instances on one URL point at the
            // same object even when this thread did not create it.
            timerExpire = timerMap.get(url);
        }
        return url;
    }

    @Override
    boolean isSessionable() {
        return false;
    }

    @Override
    public void put(String key, String value) {
        checkRedisUrl();
        put(key, value, getDefaultTimeout());
    }

    /**
     * Writes a plain string key. The availability check and timeout conversion come first, then
     * the region limiter encodes the key and checks and encodes the value, then the global
     * total-size check runs, and only after all of that is a connection taken.
     */
    @Override
    public void put(String key, String value, int timeout, TimeUnit timeUnit) {
        checkRedisUrl();
        int timeoutSeconds = toExpireTime(timeout, timeUnit);
        try(TraceSpan span = Tracer.create(TRACE_NAME, "put");
            Auditable audit = Audit.audit(AUDIT_NAMES, "put", key);
            ObserveLogRecord obs = RedisObserveCollector.startSave("set", key);) {

            span.addTag("key", key);
            span.addTag(VALUE, TruncateUtils.truncateValue(value));
            span.addTag("timeout", String.valueOf(timeoutSeconds));
            byte[] keyBytes = this.cacheValueLimiter.encode(key);
            byte[] valueBytes = this.cacheValueLimiter.checkAndEncodeStringValue(key, value);
            long size = SizeUtils.size(value);
            obs.setDataCount(size);
            span.addTag(VALUES_SIZE, size + " Byte");
            CacheLimiter.checkCountTotalSize(size);

            JedisClient jedis = getJedis();
            boolean isBroken = false;
            try {
                // toExpireTime has already replaced a non-positive timeout with the default, so
                // plain SET without expiry is reached only when redis.defaulttimeout itself is
                // zero or negative; for example put(k, v, 0, MINUTES) with no property set becomes
                // SETEX k 3600 v.
                if (timeoutSeconds > 0) {
                    jedis.setex(keyBytes, timeoutSeconds, valueBytes);
                } else {
                    jedis.set(keyBytes, valueBytes);
                }
            } catch (Exception e) {
                // isBroken is recorded for release, and the Jedis exception becomes a KDException
                // whose error code and message come from buildJedisExceptionInfo, so callers see
                // one exception type for any Redis failure.
                isBroken = true;
                Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e, "set", key, timeoutSeconds, value);
                throw new KDException(e, exceptionInfo.getKey(), exceptionInfo.getValue());
            } finally {
                release(jedis, isBroken);
            }
        }
    }

    @Override
    public String get(String key) {
        checkRedisUrl();
        // The count check runs before the span opens, so a call it rejects leaves no trace, audit
        // or observe record.
        CacheLimiter.checkCount();

        try(TraceSpan span = Tracer.create(TRACE_NAME, "get");
            Auditable audit = Audit.audit(AUDIT_NAMES, "get", key);
            ObserveLogRecord obs = RedisObserveCollector.startQuery("get", key);
        ) {

            span.addTag("key", key);

            JedisClient jedis = getJedis();
            boolean isBroken = false;
            try {
                String value = jedis.get(key);
                long size = SizeUtils.size(value);
                obs.setDataCount(size);
                span.addTag(VALUES_SIZE, size + " Byte");
                return value;
            } catch (Exception e) {
                isBroken = true;
                Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e, "get", key);
                throw new KDException(e, exceptionInfo.getKey(), exceptionInfo.getValue());
            } finally {
                release(jedis, isBroken);
            }
        }
    }

    /**
     * Reads several fields of the hash named by type in one HMGET; the list follows the order of
     * keys and holds null for each field that is absent.
     */
    @Override
    public List<String> get(String type, String[] keys) {
        checkRedisUrl();
        CacheLimiter.checkCount();

        try(TraceSpan span = Tracer.create(TRACE_NAME, "get");
            Auditable audit = Audit.audit(AUDIT_NAMES, "get", type, keys);
            ObserveLogRecord obs = RedisObserveCollector.startQuery("hmget", type);
        ) {

            span.addTag("keys", TruncateUtils.truncateKeys(keys));
            span.addTag("type", type);

            JedisClient jedis = getJedis();
            boolean isBroken = false;
            try {
                List<String> values = jedis.hmget(type, keys);
                long size = SizeUtils.size(values);
                obs.setDataCount(size);
                span.addTag(VALUES_SIZE, size + " Byte");
                // The summed size of the result is checked only after Redis has answered, so an
                // oversized result fails the call even though the data was already read.
                CacheReturnValueCheckUtil.check(size);
                return values;
            } catch (Exception e) {
                isBroken = true;
                Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e, "hmget", type, keys);
                throw new KDException(e, exceptionInfo.getKey(), exceptionInfo.getValue());
            } finally {
                release(jedis, isBroken);
            }
        }
    }

    /**
     * Uses getDefaultTimeout as the timeout for the whole hash.
     */
    @Override
    public void put(String type, Map<String, String> keyValues) {
        put(type, keyValues, getDefaultTimeout());
    }

    @Override
    @Deprecated
    public Object eval(String luaScripts, String luaKey, List<String> args) {
        KDException ex = new KDException(BosErrorCode.redisWrite, new Object[]{"The method of RedisSessionlessCache.eval is forbidden!"});
        // Unless the system property redisCache.eval.enable is true the call is refused; when it
        // is true the same refusal exception is still logged at error level on each call before
        // the script runs.
        if (!Boolean.getBoolean(EVAL_ENABLE_KEY)) {
            throw ex;
        } else {
            log.error(ex);
        }
        checkRedisUrl();

        // The script text is checked against the region limiter under luaKey, and the call is
        // counted before a connection is taken.
        cacheValueLimiter.checkStringValue(luaKey, luaScripts);
        CacheLimiter.checkCount();

        try(TraceSpan span = Tracer.create(TRACE_NAME, "eval");
            Auditable audit = Audit.audit(AUDIT_NAMES, "eval", luaKey);
            ObserveLogRecord obs = RedisObserveCollector.startSave("eval", luaKey);
        ) {

            span.addTag("key", luaKey);
            JedisClient jedis = getJedis();
            boolean isBroken = false;
            try {
                return jedis.eval(luaScripts, luaKey, args);
            } catch (Exception e) {
                isBroken = true;
                Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e, "eval", luaKey);
                throw new KDException(e, exceptionInfo.getKey(), exceptionInfo.getValue());
            } finally {
                release(jedis, isBroken);
            }
        }
    }


    /**
     * Writes several fields of one hash and sets its expiry. A null or empty map returns after the
     * span tags are written, before the limiter or Redis is touched.
     */
    @Override
    public void put(String type, Map<String, String> keyValues, int timeout, TimeUnit timeUnit) {

        checkRedisUrl();
        int timeoutSeconds = toExpireTime(timeout, timeUnit);
        try(TraceSpan span = Tracer.create(TRACE_NAME, "put");
            Auditable audit = Audit.audit(AUDIT_NAMES, "put", type);
        ) {

            try(ObserveLogRecord obs = RedisObserveCollector.startSave("hmset", type);){
                long size = SizeUtils.size(keyValues);
                obs.setDataCount(size);
                span.addTag("type", type);
                span.addTag("keyValue", TruncateUtils.truncateValues(keyValues));
                span.addTag(VALUES_SIZE, size + " Byte");

                if (null == keyValues || keyValues.isEmpty()) {
                    return;
                }

                byte[] byteType = type.getBytes(StandardCharsets.UTF_8);
                // The map is encoded and checked by the limiter on both paths, though the encoded
                // byte map is sent only on the plain HMSET path.
                Map<byte[], byte[]> byteKeyValuesMap = this.cacheValueLimiter.checkAndEncodeMapValue(type, keyValues);
                CacheLimiter.checkCountTotalSize(size);

                JedisClient jedis = getJedis();
                boolean isBroken = false;
                try {
                    // Lua is used only when it is not switched off, the map has at most 120
                    // entries, the deployment is not lightweight and the size is under the byte
                    // threshold. For example, 50 entries totalling 20 KB go through
                    // LuaManager.hmset, while 150 entries, or 10 entries totalling 200 KB, fall
                    // back to HMSET followed by _expireKey.
                    if(!NOT_LUA && (null==keyValues || keyValues.size() <= MAP_SIZE) && !Instance.isLightWeightDeploy()
                            && size < MAX_LUA_BYTES) {
                        LuaManager.hmset(jedis, type, keyValues, timeoutSeconds);
                    } else {
                        // On this path expiry goes through _expireKey, so EXPIRE is sent only when
                        // this process first touches the type.
                        jedis.hmset(byteType, byteKeyValuesMap);
                        _expireKey(jedis, type, timeoutSeconds);
                    }
                } catch (Exception e) {
                    isBroken = true;
                    Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e, "hmset", type, keyValues);
                    throw new KDException(e, exceptionInfo.getKey(), exceptionInfo.getValue());
                } finally {
                    release(jedis, isBroken);
                }
            }
        }
    }

    /**
     * Deletes one key of any kind; deleting a key that does not exist is not an error in Redis.
     */
    @Override
    public void remove(String key) {
        checkRedisUrl();
        CacheLimiter.checkCount();

        try(TraceSpan span = Tracer.create(TRACE_NAME, REMOVE_STR);
            Auditable audit = Audit.audit(AUDIT_NAMES, REMOVE_STR, key);
            ObserveLogRecord obs = RedisObserveCollector.startSave("del", key); ) {

            span.addTag("key", key);

            JedisClient jedis = getJedis();
            boolean isBroken = false;
            try {
                jedis.del(key);
            } catch (Exception e) {
                isBroken = true;
                Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e, "del", key);
                throw new KDException(e, exceptionInfo.getKey(), exceptionInfo.getValue());
            } finally {
                release(jedis, isBroken);
            }
        }
    }

    /**
     * Deletes several keys; the observe record is opened with an empty key because no single key
     * stands for the call.
     */
    @Override
    public void remove(String[] keys) {
        checkRedisUrl();
        CacheLimiter.checkCount();

        try(TraceSpan span = Tracer.create(TRACE_NAME, REMOVE_STR);
                Auditable audit = Audit.audit(AUDIT_NAMES, REMOVE_STR, keys);
                ObserveLogRecord obs = RedisObserveCollector.startSave("del", "");
            ) {

            span.addTag("keys", TruncateUtils.truncateKeys(keys));

            JedisClient jedis = getJedis();
            boolean isBroken = false;
            try {
                // When the client implements MultiKeyCommands all keys go in one DEL; otherwise
                // one DEL is sent per key, so a failure partway leaves the earlier keys already
                // deleted.
                if(jedis instanceof MultiKeyCommands){
                    ((MultiKeyCommands)jedis).del(keys);
                }else{
                    for(String k: keys){
                        jedis.del(k);
                    }
                }
            } catch (Exception e) {
                isBroken = true;
                Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e, "del", "", keys);
                throw new KDException(e, exceptionInfo.getKey(), exceptionInfo.getValue());
            } finally {
                release(jedis, isBroken);
            }
        }
    }

    /**
     * Deletes the listed fields of the hash type; Redis removes the hash itself once its last
     * field is gone.
     */
    @Override
    public void remove(String type, String[] keys) {
        checkRedisUrl();
        CacheLimiter.checkCount();

        try(TraceSpan span = Tracer.create(TRACE_NAME, REMOVE_STR);
                Auditable audit = Audit.audit(AUDIT_NAMES, REMOVE_STR, keys);
                ObserveLogRecord obs = RedisObserveCollector.startSave("hdel", type);
            ) {

            span.addTag("type", type);
            span.addTag("keys", TruncateUtils.truncateKeys(keys));

            JedisClient jedis = getJedis();
            boolean isBroken = false;
            try {
                jedis.hdel(type, keys);
            } catch (Exception e) {
                isBroken = true;
                Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e, "hdel", type, keys);
                throw new KDException(e, exceptionInfo.getKey(), exceptionInfo.getValue());
            } finally {
                release(jedis, isBroken);
            }
        }
    }

    /**
     * EXISTS answers for a key of any kind, so a hash, list or set key also returns true.
     */
    @Override
    public boolean contains(String key) {
        checkRedisUrl();
        CacheLimiter.checkCount();

        try(TraceSpan span = Tracer.create(TRACE_NAME, CONTAINS_STR);
            Auditable audit = Audit.audit(AUDIT_NAMES, CONTAINS_STR, key);
            ObserveLogRecord obs = RedisObserveCollector.startQuery("exists", key);) {

            span.addTag("key", key);

            JedisClient jedis = getJedis();
            boolean isBroken = false;
            try {
                return jedis.exists(key);
            } catch (Exception e) {
                isBroken = true;
                Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e, "exists", key);
                throw new KDException(e, exceptionInfo.getKey(), exceptionInfo.getValue());
            } finally {
                release(jedis, isBroken);
            }
        }
    }
    /**
     * Uses getDefaultTimeout as the timeout for this single-field write.
     */
    @Override
    public void put(String type, String key, String value) {
        put(type, key, value, getDefaultTimeout());
    }

    /**
     * Writes one field of the hash type. Type, field and value are encoded separately, and the
     * field and value are checked together as one map item under the hash name before the
     * total-size check.
     */
    @Override
    public void put(String type, String key, String value, int timeout, TimeUnit timeUnit) {
        checkRedisUrl();
        int timeoutSeconds = toExpireTime(timeout, timeUnit);
        try(TraceSpan span = Tracer.create(TRACE_NAME, "put");
            Auditable audit = Audit.audit(AUDIT_NAMES, "put", type, key);
            ObserveLogRecord obs = RedisObserveCollector.startSave("hset", type);
        ) {

            span.addTag("key", key);
            span.addTag(VALUE, TruncateUtils.truncateValue(value));
            span.addTag("type", type);

            byte[] byteType = this.cacheValueLimiter.encode(type);
            byte[] byteKey = this.cacheValueLimiter.encode(key);
            byte[] byteValue = this.cacheValueLimiter.encode(value);
            // The field name's size is added to the value's, so the byte threshold below applies
            // to both together.
            long size = SizeUtils.size(value) + SizeUtils.size(key);
            obs.setDataCount(size);
            span.addTag(VALUES_SIZE, size + " Byte");
            this.cacheValueLimiter.checkByteMapItemValue(type, byteKey, byteValue);
            CacheLimiter.checkCountTotalSize(size);

            JedisClient jedis = getJedis();
            boolean isBroken = false;
            try {
                // This branch is the reverse of the one in the hash put: plain HSET plus
                // _expireKey is used when Lua is switched off, the deployment is lightweight or
                // the size reaches the threshold, and otherwise LuaManager.hset gets the field and
                // the timeout together; with a single field there is no entry-count test.
                if(NOT_LUA || Instance.isLightWeightDeploy() || size >= MAX_LUA_BYTES) {
                    jedis.hset(byteType, byteKey, byteValue);
                    _expireKey(jedis, type, timeoutSeconds);
                } else {
                    LuaManager.hset(jedis, type, key, value, timeoutSeconds);
                }
            } catch (Exception e) {
                isBroken = true;
                Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e, "hset", type, key, value);
                throw new KDException(e, exceptionInfo.getKey(), exceptionInfo.getValue());
            } finally {
                release(jedis, isBroken);
            }
        }
    }

    /**
     * Reads one field with HGET; a missing hash or field gives null.
     */
    @Override
    public String get(String type, String key) {
        checkRedisUrl();
        CacheLimiter.checkCount();
        try(TraceSpan span = Tracer.create(TRACE_NAME, "get");
            Auditable audit = Audit.audit(AUDIT_NAMES, "get", type, key);
            ObserveLogRecord obs = RedisObserveCollector.startQuery("hget", type);
        ) {

            span.addTag("key", key);
            span.addTag("type", type);

            JedisClient jedis = getJedis();
            boolean isBroken = false;
            try {

                String value = jedis.hget(type, key);
                long size = SizeUtils.size(value);
                obs.setDataCount(size);
                span.addTag(VALUES_SIZE, size + " Byte");
                return value;
            } catch (Exception e) {
                isBroken = true;
                Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e, "hget", type, key);
                throw new KDException(e, exceptionInfo.getKey(), exceptionInfo.getValue());
            } finally {
                release(jedis, isBroken);
            }
        }
    }

    /**
     * Deletes one field with HDEL; a missing field is not an error.
     */
    @Override
    public void remove(String type, String key) {
        checkRedisUrl();
        CacheLimiter.checkCount();
        try(TraceSpan span = Tracer.create(TRACE_NAME, REMOVE_STR);
            Auditable audit = Audit.audit(AUDIT_NAMES, REMOVE_STR, type, key);
            ObserveLogRecord obs = RedisObserveCollector.startSave("hdel", type);
        ) {

            span.addTag("key", key);
            span.addTag("type", type);

            JedisClient jedis = getJedis();
            boolean isBroken = false;
            try {
                jedis.hdel(type, key);
            } catch (Exception e) {
                isBroken = true;
                Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e, "hdel", type, key);
                throw new KDException(e, exceptionInfo.getKey(), exceptionInfo.getValue());
            } finally {
                release(jedis, isBroken);
            }
        }
    }

    /**
     * True only when the hash exists and holds that field.
     */
    @Override
    public boolean contains(String type, String key) {
        checkRedisUrl();
        CacheLimiter.checkCount();
        try(TraceSpan span = Tracer.create(TRACE_NAME, CONTAINS_STR);
            Auditable audit = Audit.audit(AUDIT_NAMES, CONTAINS_STR, type, key);
            ObserveLogRecord obs = RedisObserveCollector.startQuery("hexists", type);
        ) {

            span.addTag("key", key);
            span.addTag("type", type);

            JedisClient jedis = getJedis();
            boolean isBroken = false;
            try {
                return jedis.hexists(type, key);
            } catch (Exception e) {
                isBroken = true;
                Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e, "hexists", type, key);
                throw new KDException(e, exceptionInfo.getKey(), exceptionInfo.getValue());
            } finally {
                release(jedis, isBroken);
            }
        }
    }

    /**
     * Deletes the whole key named by type with DEL, whatever kind of value it holds.
     */
    @Override
    public void removeType(String type) {
        checkRedisUrl();
        CacheLimiter.checkCount();
        try(TraceSpan span = Tracer.create(TRACE_NAME, "removeType");
            Auditable audit = Audit.audit(AUDIT_NAMES, "removeType", type);
            ObserveLogRecord obs = RedisObserveCollector.startSave("del", type);
            ) {

            span.addTag("type", type);

            JedisClient jedis = getJedis();
            boolean isBroken = false;
            try {
                jedis.del(type);
            } catch (Exception e) {
                isBroken = true;
                Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e, "del", type);
                throw new KDException(e, exceptionInfo.getKey(), exceptionInfo.getValue());
            } finally {
                release(jedis, isBroken);
            }
        }
    }

    /**
     * Returns all fields with HGETALL, which gives an empty map for a missing hash; the summed
     * size is checked after the read.
     */
    @Override
    public Map<String, String> getAll(String type) {
        checkRedisUrl();
        CacheLimiter.checkCount();
        try(TraceSpan span = Tracer.create(TRACE_NAME, "getAll");
            Auditable audit = Audit.audit(AUDIT_NAMES, "getAll", type);
            ObserveLogRecord obs = RedisObserveCollector.startQuery("hgetAll", type);
            ) {

            span.addTag("type", type);

            JedisClient jedis = getJedis();
            boolean isBroken = false;
            try {
                Map<String, String> values = jedis.hgetAll(type);
                long size = SizeUtils.size(values);
                obs.setDataCount(size);
                span.addTag(VALUES_SIZE, size + " Byte");
                CacheReturnValueCheckUtil.check(size);
                return values;
            } catch (Exception e) {
                isBroken = true;
                Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e, "hgetAll", type);
                throw new KDException(e, exceptionInfo.getKey(), exceptionInfo.getValue());
            } finally {
                release(jedis, isBroken);
            }
        }
    }

    /**
     * Same as getKeysWithPrefix with a null prefix, which keeps every field name.
     */
    @Override
    public List<String> getKeys(String type) {
        return getKeysWithPrefix(type, null);
    }

    /**
     * Lists the field names of the hash type with HKEYS and filters them in this process, so the
     * whole name set is fetched even when few names match the prefix.
     */
    @Override
    public List<String> getKeysWithPrefix(String type, String prefix) {
        checkRedisUrl();
        CacheLimiter.checkCount();
        try(TraceSpan span = Tracer.create(TRACE_NAME, GET_KEYS_WITH_PREFIX);
            Auditable audit = Audit.audit(AUDIT_NAMES, "getKyesWithPrefix", type, prefix);
            ObserveLogRecord obs = RedisObserveCollector.startQuery("hkeys", type);
            ) {

            span.addTag("type", type);
            if (prefix != null) {
                span.addTag("prefix", prefix);
            }

            JedisClient jedis = getJedis();
            List<String> result = null;
            boolean isBroken = false;
            try {
                Set<String> hkeys = jedis.hkeys(type);
                // A null set becomes an immutable empty list; otherwise a new ArrayList is filled
                // and returned.
                if (hkeys == null) {
                    result = Collections.emptyList();
                } else {
                    result = new ArrayList<>();
                    if (prefix == null) {
                        result.addAll(hkeys);
                    } else {
                        // Filtering is a case-sensitive startsWith on each name; for example
                        // fields {ab, ac, b} with prefix "a" give ab and ac, in the iteration
                        // order of the returned set.
                        for (String key : hkeys) {
                            if (key.startsWith(prefix)) {
                                result.add(key);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                isBroken = true;
                Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e, "hkeys", type);
                throw new KDException(e, exceptionInfo.getKey(), exceptionInfo.getValue());
            } finally {
                release(jedis, isBroken);
            }
            return result;
        }
    }

    /**
     * Lists top-level key names matching prefix followed by "*" through the Redis KEYS command,
     * which walks the server's whole keyspace. The prefix is read as a glob pattern, so "*", "?"
     * or "[" in it act as wildcards, and a null prefix becomes the literal text "null*". Unlike
     * the other reads it runs no CacheLimiter check.
     */
    @Override
    public List<String> getKeysWithPrefix(String prefix) {
        checkRedisUrl();
        try(TraceSpan span = Tracer.create(TRACE_NAME, GET_KEYS_WITH_PREFIX);
            Auditable audit = Audit.audit(AUDIT_NAMES, GET_KEYS_WITH_PREFIX, prefix);
            ){

            try(ObserveLogRecord obs = RedisObserveCollector.startQuery("keys", prefix);) {
                JedisClient jedis = getJedis();
                boolean isBroken = false;
                try {
                    Set<String> keys = jedis.keys(prefix + "*");
                    // A null or empty result becomes an immutable empty list; otherwise the set is
                    // copied into a new ArrayList.
                    if(keys == null || keys.isEmpty()){
                        return  Collections.emptyList();
                    }
                    return Lists.newArrayList(keys);
                } catch (Exception e) {
                    isBroken = true;
                    Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e, "keys", prefix + "*");
                    throw new KDException(e, exceptionInfo.getKey(), exceptionInfo.getValue());
                } finally {
                    release(jedis, isBroken);
                }
            }
        }
    }

    /**
     * Expiry goes through _expireKey, so EXPIRE reaches Redis only if this process has not touched
     * the key before; otherwise only the timeout recorded in the shared timer changes. The client
     * is closed by try-with-resources instead of release, and no span or audit record is made.
     */
    @Override
    public void expireAfter(String keyOrType, int timeout, TimeUnit timeUnit) {
        checkRedisUrl();
        CacheLimiter.checkCount();
        int timeoutSeconds = toExpireTime(timeout, timeUnit);
        try(JedisClient jedis = getJedis();
            ObserveLogRecord obs = RedisObserveCollector.startSave("expire", keyOrType);){
            _expireKey(jedis, keyOrType, timeoutSeconds);
        }
    }

    /**
     * Sends EXPIRE at once on each call, without the first-touch rule of _expireKey; it skips
     * checkRedisUrl and makes no span, audit or observe record, and a non-positive timeout still
     * becomes the default through toExpireTime.
     */
    @Override
    public void expireAfterImmediateEffect(String keyOrType, int timeout, TimeUnit timeUnit){
        CacheLimiter.checkCount();
        int timeoutSeconds = toExpireTime(timeout, timeUnit);
        try (JedisClient jedis = getJedis();) {
            jedis.expire(keyOrType,timeoutSeconds);
        }
    }

    /**
     * Expiry helper for the String-keyed writes; touchTimestampMap and cacheKeyExpried belong to
     * the RedisSessionlessTimerExpire shared by all instances on this URL.
     */
    private void _expireKey(JedisClient jedis, String key, int timeoutSeconds) {
        //only first time to expire key
        if(timerExpire.touchTimestampMap.putIfAbsent(key, System.currentTimeMillis())==null){
            jedis.expire(key, timeoutSeconds) ;
        }
        // The timeout is recorded on each call, so the latest timeout for the key replaces any
        // earlier one in the timer's map, while the TTL set on the server at first touch is left
        // as it was here.
        this.timerExpire.cacheKeyExpried.put(key, timeoutSeconds);
    }

    /**
     * Used by the byte-keyed hash writes instead of _expireKey: it sends EXPIRE on each write, so
     * each write restarts the TTL, and it sends nothing for zero or negative timeouts because
     * those callers pass seconds through without toExpireTime.
     */
    private void expireByteKey(JedisClient jedis, byte[] key, int timeoutSeconds) {
        if (timeoutSeconds > 0) {
            jedis.expire(key, timeoutSeconds);
        }
    }

    @Override
    public int addList(String listName, String[] values) {
        // When redis.key.checkTtl is true, an existing list without a TTL is rejected here before
        // anything is appended.
        this.checkTtl("addList", listName);
        return addList(listName, values, getDefaultTimeout());
    }

    /**
     * Appends to the tail with RPUSH and returns the length Redis reports after the push, not the
     * number added; for example a list of 3 plus 2 values returns 5.
     */
    @Override
    public int addList(String listName, String[] values, int timeout, TimeUnit timeUnit) {
        checkRedisUrl();
        int timeoutSeconds = toExpireTime(timeout, timeUnit);
        try(TraceSpan span = Tracer.create(TRACE_NAME, "addList");
            Auditable audit = Audit.audit(AUDIT_NAMES, "addList", listName);
            ObserveLogRecord obs = RedisObserveCollector.startSave("rpush", listName);
            ) {

            span.addTag("key", listName);
            span.addTag(VALUES, TruncateUtils.truncateValues(values));
            long v_size = SizeUtils.size(values);
            obs.setDataCount(v_size);
            span.addTag(VALUES_SIZE, v_size + " Byte");

            byte[] byteListName = listName.getBytes(StandardCharsets.UTF_8);
            byte[][] byteValues = this.cacheValueLimiter.checkAndEncodeListValue(listName, values);
            CacheLimiter.checkCountTotalSize(v_size);

            JedisClient jedis = getJedis();
            boolean isBroken = false;
            try {
                Long size = jedis.rpush(byteListName, byteValues);
                // Expiry follows the first-touch rule of _expireKey, so appending to a list this
                // process already touched does not extend its TTL.
                _expireKey(jedis, listName, timeoutSeconds);
                return size.intValue();
            } catch (Exception e) {
                isBroken = true;
                Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e, "rpush", listName, values);
                throw new KDException(e, exceptionInfo.getKey(), exceptionInfo.getValue());
            } finally {
                release(jedis, isBroken);
            }
        }

    }

    /**
     * Replaces the whole list with values and returns the new length. The size is checked as one
     * total through checkListSize instead of encoding each value, and the Lua choice here has no
     * byte threshold.
     */
    @Override
    public int resetList(String listName, String[] values, int timeout, TimeUnit timeUnit) {
        checkRedisUrl();
        int timeoutSeconds = toExpireTime(timeout, timeUnit);
        try(
                TraceSpan span = Tracer.create(TRACE_NAME, "resetList");
                Auditable audit = Audit.audit(AUDIT_NAMES, "resetList", listName);
                ObserveLogRecord obs = RedisObserveCollector.startSave("rpush", listName);
            ) {

            span.addTag("key", listName);
            span.addTag(VALUES, TruncateUtils.truncateValues(values));
            long v_size = SizeUtils.size(values);
            obs.setDataCount(v_size);
            span.addTag(VALUES_SIZE, SizeUtils.size(values) + " Byte");
            CacheLimiter.checkCountTotalSize(v_size);
            this.cacheValueLimiter.checkListSize(listName, v_size);

            JedisClient jedis = getJedis();
            boolean isBroken = false;
            try {

                Long size;
                // Without Lua the reset is DEL followed by RPUSH as two commands, so another
                // client can see the key missing in between.
                if(NOT_LUA || Instance.isLightWeightDeploy()) {
                    jedis.del(listName);
                    // Null or empty values leave the list deleted and return 0, with no expiry
                    // recorded since no key exists.
                    if (values != null && values.length > 0) {
                        size = jedis.rpush(listName, values);
                        _expireKey(jedis, listName, timeoutSeconds);
                    } else {
                        size = 0L;
                    }
                } else {
                    // LuaManager.resetList receives the timeout and returns the length itself;
                    // _expireKey is not called on this path.
                    size = LuaManager.resetList(jedis, listName, values, timeoutSeconds);
                }

                return size.intValue();

            } catch (Exception e) {
                isBroken = true;
                Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e, "rpush", listName, values);
                throw new KDException(e, exceptionInfo.getKey(), exceptionInfo.getValue());
            } finally {
                release(jedis, isBroken);
            }
        }
    }

    /**
     * Inserts values before the element now at index and returns values.length, the count
     * requested rather than one confirmed by Redis; no expiry is set or refreshed.
     */
    @Override
    public int insertList(String listName, int index, String[] values) {
        checkRedisUrl();
        try(TraceSpan span = Tracer.create(TRACE_NAME, "insertList");
            Auditable audit = Audit.audit(AUDIT_NAMES, "insertList", listName, index);
            ObserveLogRecord obs = RedisObserveCollector.startSave("lset", listName)) {

            span.addTag("key", listName);
            span.addTag(VALUES, TruncateUtils.truncateValues(values));
            span.addTag(INDEX, String.valueOf(index));
            long v_size = SizeUtils.size(values);
            span.addTag(VALUES_SIZE, v_size + " Byte");

            byte[] byteListName = this.cacheValueLimiter.encode(listName);
            byte[][] byteValues = this.cacheValueLimiter.checkAndEncodeListValue(listName, values);
            CacheLimiter.checkCountTotalSize(v_size);

            JedisClient jedis = getJedis();
            boolean isBroken = false;
            try {

                // LINDEX accepts negative indexes from the tail, so -1 inserts before the last
                // element; a null pivot means the index is outside the list or the list is
                // missing, and the IndexOutOfBoundsException is caught below and rethrown as a
                // KDException.
                byte[] pivot = jedis.lindex(byteListName, index);
                if (pivot == null) {
                    throw new IndexOutOfBoundsException("index:" + index);
                }
                // Each value is inserted before the pivot value in the given order, so the input
                // order is kept. For example, [a,b,c] with index 1 and values [x,y]: x goes before
                // b, then y goes before b, giving [a,x,y,b,c].
                for (int i = 0; i < byteValues.length; i++) {
                    // LINSERT finds the pivot by value, not by position, so if the same value
                    // occurs earlier in the list the new values go before that earlier occurrence.
                    jedis.linsert(byteListName, ListPosition.BEFORE, pivot, byteValues[i]);
                }
                return values.length;
            } catch (Exception e) {
                isBroken = true;
                Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e, "lindex|linsert", listName, index, values);
                throw new KDException(e, exceptionInfo.getKey(), exceptionInfo.getValue());
            } finally {
                release(jedis, isBroken);
            }
        }
    }

    /**
     * Asks for index 0 with length Integer.MAX_VALUE; the end index 2147483646 is computed as a
     * long below, so it does not overflow, and Redis stops at the last element.
     */
    @Override
    public String[] getList(String listName) {
        return getList(listName, 0, Integer.MAX_VALUE);
    }

    @Override
    public String[] getList(String listName, int index, int length) {
        checkRedisUrl();
        CacheLimiter.checkCount();
        try(TraceSpan span = Tracer.create(TRACE_NAME, "getList");
            Auditable audit = Audit.audit(AUDIT_NAMES, "getList", listName, index, length);
            ObserveLogRecord obs = RedisObserveCollector.startQuery("lrange", listName);) {

            span.addTag("key", listName);
            span.addTag(INDEX, String.valueOf(index));
            span.addTag("length", String.valueOf(length));

            JedisClient jedis = getJedis();
            boolean isBroken = false;
            try {
                // The end is index + length - 1 in long arithmetic so large lengths do not wrap;
                // for example index 2 and length 3 read elements 2 to 4, and index 0 with length 0
                // gives end -1, which Redis reads as the last element, returning the whole list.
                List<String> result = jedis.lrange(listName, index, (long) index + length - 1);
                if (result == null) {
                    return null;
                }
                long size = SizeUtils.size(result);
                obs.setDataCount(size);
                span.addTag(VALUES_SIZE, size + " Byte");
                // The result size is checked after the read, then the list is copied into an array
                // in Redis order.
                CacheReturnValueCheckUtil.check(size);
                return result.toArray(new String[result.size()]);
            } catch (Exception e) {
                isBroken = true;
                Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e, "lrange", listName, index, (long) index + length - 1);
                throw new KDException(e, exceptionInfo.getKey(), exceptionInfo.getValue());
            } finally {
                release(jedis, isBroken);
            }
        }
    }

    /**
     * Overwrites the element at index with LSET; Redis rejects an index outside the list or a
     * missing key, and that error is rethrown as a KDException, while the list's TTL stays as it
     * was.
     */
    @Override
    public void setListObject(String listName, int index, String value) {
        checkRedisUrl();
        try(TraceSpan span = Tracer.create(TRACE_NAME, "setListObject");
            Auditable audit = Audit.audit(AUDIT_NAMES, "setListObject", listName, index);
            ObserveLogRecord obs = RedisObserveCollector.startSave("lset", listName);){

            span.addTag("key", listName);
            span.addTag(VALUE, TruncateUtils.truncateValue(value));
            span.addTag(INDEX, String.valueOf(index));
            span.addTag(VALUES_SIZE, SizeUtils.size(value) + " Byte");

            byte[] byteListName = listName.getBytes(StandardCharsets.UTF_8);
            byte[] byteValue = this.cacheValueLimiter.checkAndEncodeStringValue(listName, value);
            // This overload of checkCountTotalSize is given the value string itself rather than a
            // computed size.
            CacheLimiter.checkCountTotalSize(value);
            JedisClient jedis = getJedis();
            boolean isBroken = false;
            try {
                jedis.lset(byteListName, index, byteValue);
            } catch (Exception e) {
                isBroken = true;
                Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e, "lset", listName, index, value);
                throw new KDException(e, exceptionInfo.getKey(), exceptionInfo.getValue());
            } finally {
                release(jedis, isBroken);
            }
        }
    }

    /**
     * Reads one element with LINDEX; an index outside the list or a missing list gives null rather
     * than an error.
     */
    @Override
    public String getListObject(String listName, int index) {

        checkRedisUrl();
        CacheLimiter.checkCount();
        try(TraceSpan span = Tracer.create(TRACE_NAME, "getListObject");
            Auditable audit = Audit.audit(AUDIT_NAMES, "getListObject", listName, index);
            ObserveLogRecord obs = RedisObserveCollector.startQuery("lindex", listName);) {

            span.addTag("key", listName);
            span.addTag(INDEX, String.valueOf(index));

            JedisClient jedis = getJedis();
            boolean isBroken = false;
            try {
                String value = jedis.lindex(listName, index);
                long size = SizeUtils.size(value);
                obs.setDataCount(size);
                span.addTag(VALUES_SIZE, size + " Byte");
                return value;
            } catch (Exception e) {
                isBroken = true;
                Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e, "lindex", listName, index);
                throw new KDException(e, exceptionInfo.getKey(), exceptionInfo.getValue());
            } finally {
                release(jedis, isBroken);
            }
        }
    }

    /**
     * Delegates with a length of 1.
     */
    @Override
    public void removeListObject(String listName, int index) {
        removeListObjects(listName, index, 1);
    }

    /**
     * Removes length elements starting at index in two steps, since Redis has no
     * delete-by-position command: each position is overwritten with the placeholder, then LREM
     * removes that many placeholder values from the head.
     */
    @Override
    public void removeListObjects(String listName, int index, int length) {
        checkRedisUrl();
        CacheLimiter.checkCount();

        try(TraceSpan span = Tracer.create(TRACE_NAME, "removeListObjects");
            Auditable audit = Audit.audit(AUDIT_NAMES, "removeListObjects", listName, index, length);
            ObserveLogRecord obs = RedisObserveCollector.startSave("lrem", listName);
            ) {

            span.addTag("key", listName);
            span.addTag(INDEX, String.valueOf(index));
            span.addTag("length", String.valueOf(length));

            JedisClient jedis = getJedis();
            // placeholder written over the range, then removed with lrem
            String tempValue = "${del}";
            boolean isBroken = false;
            try {
                // A missing list is left alone, since LSET on a missing key would fail.
                boolean exists = jedis.exists(listName);
                if (exists) {
                    // Example: [a,b,c,d] with index 1 and length 2 becomes [a,${del},${del},d],
                    // and LREM with count 2 leaves [a,d]; if the range runs past the end, LSET
                    // fails partway and the placeholders already written stay in the list.
                    for (int i = 0; i < length; i++) {
                        jedis.lset(listName, i + index, tempValue);
                    }
                    // A positive count makes LREM scan from the head and stop after that many
                    // matches.
                    jedis.lrem(listName, length, tempValue);
                }
            } catch (Exception e) {
                isBroken = true;
                Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e, "exists|lset|lrem", listName, index, length);
                throw new KDException(e, exceptionInfo.getKey(), exceptionInfo.getValue());
            } finally {
                release(jedis, isBroken);
            }
        }
    }

    /**
     * LLEN gives 0 for a missing key, so an absent list reports length 0.
     */
    @Override
    public int getListLength(String listName) {
        checkRedisUrl();
        CacheLimiter.checkCount();
        try(TraceSpan span = Tracer.create(TRACE_NAME, "getListLength");
            Auditable audit = Audit.audit(AUDIT_NAMES, "getListLength", listName);
            ObserveLogRecord obs = RedisObserveCollector.startQuery("llen", listName);
            ) {

            span.addTag("key", listName);

            JedisClient jedis = getJedis();
            boolean isBroken = false;
            try {
                Long length = jedis.llen(listName);
                return length.intValue();
            } catch (Exception e) {
                isBroken = true;
                Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e, "llen", listName);
                throw new KDException(e, exceptionInfo.getKey(), exceptionInfo.getValue());
            } finally {
                release(jedis, isBroken);
            }
        }
    }
    /**
     * INCR treats a missing key as 0, so the first call returns 1; expiry is then applied through
     * _expireKey under the first-touch rule.
     */
    @Override
    public long inc(String key, int timeout, TimeUnit timeUnit) {
        checkRedisUrl();
        CacheLimiter.checkCount();
        int timeoutSeconds = toExpireTime(timeout, timeUnit);
        try(TraceSpan span = Tracer.create(TRACE_NAME, "inc");
            Auditable audit = Audit.audit(AUDIT_NAMES, "inc", key);
            ObserveLogRecord obs = RedisObserveCollector.startSave("incr", key);){

            span.addTag("key", key);

            JedisClient jedis = getJedis();
            boolean isBroken = false;
            try {
                long v = jedis.incr(key);
                _expireKey(jedis, key, timeoutSeconds);
                return v;
            } catch (Exception e) {
                isBroken = true;
                Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e, "incr", key);
                throw new KDException(e, exceptionInfo.getKey(), exceptionInfo.getValue());
            } finally {
                release(jedis, isBroken);
            }
        }
    }

    /**
     * Increments without touching expiry, so a key created by this call has no TTL.
     */
    @Override
    public long inc(String key) {
        checkRedisUrl();
        CacheLimiter.checkCount();
        try(TraceSpan span = Tracer.create(TRACE_NAME, "inc");
            Auditable audit = Audit.audit(AUDIT_NAMES, "inc", key);
            ObserveLogRecord obs = RedisObserveCollector.startSave("incr", key);
        ) {

            span.addTag("key", key);

            JedisClient jedis = getJedis();
            boolean isBroken = false;
            try {
                return jedis.incr(key);
            } catch (Exception e) {
                isBroken = true;
                Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e, "incr", key);
                throw new KDException(e, exceptionInfo.getKey(), exceptionInfo.getValue());
            } finally {
                release(jedis, isBroken);
            }
        }
    }

    /**
     * Adds number with INCRBY, a negative number subtracting; no expiry is set, and a stored value
     * that is not an integer makes Redis fail the call, which surfaces as a KDException.
     */
    @Override
    public long incrBy(String key, int number) {
        checkRedisUrl();
        CacheLimiter.checkCount();
        try(
            TraceSpan span = Tracer.create(TRACE_NAME, INCRBY_STR);
            Auditable audit = Audit.audit(AUDIT_NAMES, INCRBY_STR, key);
            ObserveLogRecord obs = RedisObserveCollector.startSave(INCRBY_STR, key);
            ) {

            span.addTag("key", key);
            JedisClient jedis = getJedis();
            boolean isBroken = false;
            try {
                return jedis.incrBy(key, number);
            } catch (Exception e) {
                isBroken = true;
                Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e, INCRBY_STR, key, number);
                throw new KDException(e, exceptionInfo.getKey(), exceptionInfo.getValue());
            } finally {
                release(jedis, isBroken);
            }
        }
    }
    /**
     * DECR treats a missing key as 0, so the first call returns -1, and then _expireKey applies
     * the timeout.
     */
    @Override
    public long decr(String key, int timeout, TimeUnit timeUnit) {
        checkRedisUrl();
        CacheLimiter.checkCount();
        int timeoutSeconds = toExpireTime(timeout, timeUnit);
        try(TraceSpan span = Tracer.create(TRACE_NAME, "decr");
            Auditable audit = Audit.audit(AUDIT_NAMES, "decr", key);
            ObserveLogRecord obs = RedisObserveCollector.startSave("decr", key);
            ){

            span.addTag("key", key);
            JedisClient jedis = getJedis();
            boolean isBroken = false;
            try {
                long v = jedis.decr(key);
                _expireKey(jedis, key, timeoutSeconds);
                return v;
            } catch (Exception e) {
                isBroken = true;
                Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e, "decr", key);
                throw new KDException(e, exceptionInfo.getKey(), exceptionInfo.getValue());
            } finally {
                release(jedis, isBroken);
            }
        }
    }

    /**
     * Decrements without any expiry handling.
     */
    @Override
    public long decr(String key) {
        checkRedisUrl();
        CacheLimiter.checkCount();
        try(TraceSpan span = Tracer.create(TRACE_NAME, "decr");
            Auditable audit = Audit.audit(AUDIT_NAMES, "decr", key);
            ObserveLogRecord obs = RedisObserveCollector.startSave("decr", key);
        ) {

            span.addTag("key", key);
            JedisClient jedis = getJedis();
            boolean isBroken = false;
            try {
                return jedis.decr(key);
            } catch (Exception e) {
                isBroken = true;
                Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e, "decr", key);
                throw new KDException(e, exceptionInfo.getKey(), exceptionInfo.getValue());
            } finally {
                release(jedis, isBroken);
            }
        }
    }

    @Override
    public int addToSet(String setName, String[] values) {
        // When enabled, rejects an existing set that has no TTL before adding with the default
        // timeout.
        this.checkTtl(ADD_TO_SET, setName);
        return addToSet(setName, values, getDefaultTimeout());
    }

    /**
     * Enforced only when the system property redis.key.checkTtl is true. A TTL of -1 means the key
     * exists without expiry; a missing key gives -2 and passes, so the first write to a new key is
     * allowed.
     */
    private void checkTtl(String method, String key){
        if(Boolean.getBoolean("redis.key.checkTtl")){
            JedisClient jedis = getJedis();
            boolean isBroken = false;
            try{
                Long ttl = jedis.ttl(key);
                if(ttl==-1L){
                    throw  new KDException(BosErrorCode.redisWrite, new Object[]{"not set ttl for key :"+ key});
                }
            }catch (Exception e) {
                isBroken = true;
                Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e, method+"_ttl", key);
                throw new KDException(e, exceptionInfo.getKey(), exceptionInfo.getValue());
            } finally {
                release(jedis, isBroken);
            }
        }
    }

    /**
     * Converts timeout to whole seconds, truncating, and replaces any result of zero or less with
     * getDefaultTimeout; for example 500 MILLISECONDS truncates to 0 and becomes 3600 with the
     * default, while 2 MINUTES gives 120.
     */
    private int toExpireTime(int timeout, TimeUnit timeUnit){
        int expire = (int)timeUnit.toSeconds(timeout);
        if(expire<=0){
            expire = getDefaultTimeout();
        }
        return expire;
    }

    /**
     * SADD returns how many values were new to the set, so duplicates are not counted; for example
     * set {a} plus [a, b] returns 1. Expiry follows the first-touch rule of _expireKey.
     */
    @Override
    public int addToSet(String setName, String[] values, int timeout, TimeUnit timeUnit) {
        checkRedisUrl();
        int timeoutSeconds = toExpireTime(timeout, timeUnit);
        try(
            TraceSpan span = Tracer.create(TRACE_NAME, ADD_TO_SET);
            Auditable audit = Audit.audit(AUDIT_NAMES, ADD_TO_SET, setName);
            ObserveLogRecord obs = RedisObserveCollector.startSave("sadd", setName);)
        {

            span.addTag("key", setName);
            span.addTag(VALUES, TruncateUtils.truncateValues(values));
            long v_size = SizeUtils.size(values);
            obs.setDataCount(v_size);
            span.addTag(VALUES_SIZE, v_size + " Byte");

            byte[] byteSetName = this.cacheValueLimiter.encode(setName);
            byte[][] byteValues = this.cacheValueLimiter.checkAndEncodeListValue(setName, values);
            CacheLimiter.checkCountTotalSize(v_size);

            JedisClient jedis = getJedis();
            boolean isBroken = false;
            try {
                Long size = jedis.sadd(byteSetName, byteValues);
                _expireKey(jedis, setName, timeoutSeconds);
                return size.intValue();
            } catch (Exception e) {
                isBroken = true;
                Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e, "sadd", setName, values);
                throw new KDException(e, exceptionInfo.getKey(), exceptionInfo.getValue());
            } finally {
                release(jedis, isBroken);
            }
        }
    }

    /**
     * Removes members with SREM, ignoring members not in the set; only the total-size check runs,
     * not checkCount, and the set's TTL is unchanged.
     */
    @Override
    public void removeSetValues(String setName, String[] values) {
        checkRedisUrl();
        try(TraceSpan span = Tracer.create(TRACE_NAME, "removeSetValues");
            Auditable audit = Audit.audit(AUDIT_NAMES, "removeSetValues", setName);
            ObserveLogRecord obs = RedisObserveCollector.startSave("srem", setName);
        ) {

            span.addTag("key", setName);
            span.addTag(VALUES, TruncateUtils.truncateValues(values));
            long v_size = SizeUtils.size(values);
            span.addTag(VALUES_SIZE, v_size + " Byte");
            CacheLimiter.checkCountTotalSize(v_size);

            JedisClient jedis = getJedis();
            boolean isBroken = false;
            try {
                jedis.srem(setName, values);
            } catch (Exception e) {
                isBroken = true;
                Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e, "srem", setName, values);
                throw new KDException(e, exceptionInfo.getKey(), exceptionInfo.getValue());
            } finally {
                release(jedis, isBroken);
            }
        }
    }

    /**
     * SCARD gives 0 for a missing set.
     */
    @Override
    public int getSetLength(String setName) {
        checkRedisUrl();
        CacheLimiter.checkCount();
        try(TraceSpan span = Tracer.create(TRACE_NAME, "getSetLength");
            Auditable audit = Audit.audit(AUDIT_NAMES, "getSetLength", setName);
            ObserveLogRecord obs = RedisObserveCollector.startQuery("scard", setName);) {

            span.addTag("key", setName);

            JedisClient jedis = getJedis();
            boolean isBroken = false;
            try {
                Long length = jedis.scard(setName);
                return length.intValue();
            } catch (Exception e) {
                isBroken = true;
                Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e, "scard", setName);
                throw new KDException(e, exceptionInfo.getKey(), exceptionInfo.getValue());
            } finally {
                release(jedis, isBroken);
            }
        }
    }

    @Override
    public String[] getSetValues(String setName) {
        checkRedisUrl();
        CacheLimiter.checkCount();
        try(TraceSpan span = Tracer.create(TRACE_NAME, "getSetValues");
            Auditable audit = Audit.audit(AUDIT_NAMES, "getSetValues", setName);
            ObserveLogRecord obs = RedisObserveCollector.startQuery("smembers", setName);) {

            span.addTag("key", setName);

            JedisClient jedis = getJedis();
            boolean isBroken = false;
            try {
                Set<String> result = jedis.smembers(setName);
                long size = SizeUtils.size(result);
                obs.setDataCount(size);
                span.addTag(VALUES_SIZE, size + " Byte");
                CacheReturnValueCheckUtil.check(size);
                // A missing set comes back as an empty set; the array follows the returned set's
                // iteration order, which Redis does not fix.
                return result.toArray(new String[result.size()]);
            } catch (Exception e) {
                isBroken = true;
                Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e, "smembers", setName);
                throw new KDException(e, exceptionInfo.getKey(), exceptionInfo.getValue());
            } finally {
                release(jedis, isBroken);
            }
        }
    }

    /**
     * Builds clients from the URL that getRedisUrl resolves, which also attaches timerExpire if it
     * is not yet set.
     */
    @Override
    protected JedisClient createJedisClient() {
        return RedisFactory.getJedisClient(getRedisUrl());
    }

    /**
     * Stores raw bytes with getDefaultTimeout as the timeout.
     */
    public void put(byte[] key, byte[] value){
        put(key, value, getDefaultTimeout());
    }

	/**
	 * Byte-array write: the limiter check and the total-size checks on both key and value run
	 * before the span opens, and SETEX is always used. The timeout is read as seconds through
	 * toExpireTime, so 0 becomes the default.
	 */
	@Override
    public void put(byte[] key, byte[] value, int timeout){
        checkRedisUrl();
        this.cacheValueLimiter.checkByteValue(key, value);
        CacheLimiter.checkCountTotalSize(key);
        CacheLimiter.checkCountTotalSize(value);
        int timeoutSeconds = toExpireTime(timeout, TimeUnit.SECONDS);
        try(TraceSpan span = Tracer.create(TRACE_NAME, "putbyte");
            Auditable audit = Audit.audit(AUDIT_NAMES, "putbyte", key);
            ObserveLogRecord obs = RedisObserveCollector.startSave("setex", key);) {

            span.addTag("timeout", String.valueOf(timeoutSeconds));
            long size = SizeUtils.byteSize(value);
            obs.setDataCount(size);
            span.addTag(VALUES_SIZE, size + " Byte");

            JedisClient jedis = getJedis();
            boolean isBroken = false;
            try {
                jedis.setex(key, timeoutSeconds,value);
            } catch (Exception e) {
                isBroken = true;
                Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e, "putbyte", key, value, timeoutSeconds);
                throw new KDException(e, exceptionInfo.getKey(), exceptionInfo.getValue());
            } finally {
                release(jedis, isBroken);
            }
        }
    };

    /**
     * Raw GET; a missing key gives null, and no result-size check follows.
     */
    @Override
    public byte[] get(byte[] key){
        checkRedisUrl();
        CacheLimiter.checkCount();
        try(TraceSpan span = Tracer.create(TRACE_NAME, "getbyte");
            Auditable audit = Audit.audit(AUDIT_NAMES, "getbyte", key);
            ObserveLogRecord obs = RedisObserveCollector.startQuery("get", key);
        ) {
            JedisClient jedis = getJedis();
            boolean isBroken = false;
            try {
                byte[] value = jedis.get(key);
                long size = SizeUtils.byteSize(value);
                obs.setDataCount(size);
                span.addTag(VALUES_SIZE, size + " Byte");
                return value;
            } catch (Exception e) {
                isBroken = true;
                Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e, "get", new Object[] {key});
                throw new KDException(e, exceptionInfo.getKey(), exceptionInfo.getValue());
            } finally {
                release(jedis, isBroken);
            }
        }
    };

    /**
     * The String-key overloads from here to getByteValue encode the key as UTF-8 and delegate to
     * the byte-array methods, so they share those methods' checks and expiry rules.
     */
    @Override
    public void hset(String key, byte[] field, byte[] value){
        this.hset(key.getBytes(StandardCharsets.UTF_8), field, value);
    }

    @Override
    public void hset(String key, byte[] field, byte[] value, int timeoutSeconds){
        this.hset(key.getBytes(StandardCharsets.UTF_8), field, value, timeoutSeconds);
    }

    @Override
    public void hmset(String key, Map<byte[], byte[]> hash){
        this.hmset(key.getBytes(StandardCharsets.UTF_8), hash);
    }

    @Override
    public void hmset(String key, Map<byte[], byte[]> hash, int timeoutSeconds){
        this.hmset(key.getBytes(StandardCharsets.UTF_8), hash, timeoutSeconds);
    }

    @Override
    public byte[] hget(String key, byte[] field){
        return this.hget(key.getBytes(StandardCharsets.UTF_8), field);
    }

    @Override
    public Map<byte[], byte[]> hgetAll(String key){
        return this.hgetAll(key.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public List<byte[]> hmget(String key, byte[]... fields){
        return this.hmget(key.getBytes(StandardCharsets.UTF_8), fields);
    }

    @Override
    public void put(String key, byte[] value) {
        this.put(key.getBytes(StandardCharsets.UTF_8), value);
    }

    @Override
    public void put(String key, byte[] value, int timeoutSeconds) {
        this.put(key.getBytes(StandardCharsets.UTF_8), value, timeoutSeconds);
    }

    @Override
    public byte[] getByteValue(String key) {
        return this.get(key.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Uses getDefaultTimeout as the number of seconds.
     */
    public void hset(byte[] key, byte[] field, byte[] value){
        this.hset(key, field, value, getDefaultTimeout());
    }

    /**
     * Unlike the String hash writes this path never uses Lua and calls expireByteKey, so each
     * write resets the TTL, and timeoutSeconds is taken as given: zero or negative sets no new
     * expiry.
     */
    public void hset(byte[] key, byte[] field, byte[] value, int timeoutSeconds){
        checkRedisUrl();
        try(TraceSpan span = Tracer.create(TRACE_NAME, "hset");
            Auditable audit = Audit.audit(AUDIT_NAMES, "hset", key);
            ObserveLogRecord obs = RedisObserveCollector.startSave("hset", key);
        ) {

            this.cacheValueLimiter.checkByteMapItemValue(key, field, value);
            long size = SizeUtils.byteSize(value) + SizeUtils.byteSize(field);
            obs.setDataCount(size);
            CacheLimiter.checkCountTotalSize(size);
            span.addTag(VALUES_SIZE, size + " Byte");

            JedisClient jedis = getJedis();
            boolean isBroken = false;
            try {
                jedis.hset(key, field, value);
                this.expireByteKey(jedis, key, timeoutSeconds);
            } catch (Exception e) {
                isBroken = true;
                Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e, "hset", new Object[] {key});
                throw new KDException(e, exceptionInfo.getKey(), exceptionInfo.getValue());
            } finally {
                release(jedis, isBroken);
            }
        }
    }

    /**
     * Uses getDefaultTimeout as the number of seconds.
     */
    public void hmset(byte[] key, Map<byte[], byte[]> hash){
        this.hmset(key, hash, getDefaultTimeout());
    }

    /**
     * Writes many byte fields with HMSET, then resets the TTL through expireByteKey; a null or
     * empty map returns before any check, span or connection.
     */
    public void hmset(byte[] key, Map<byte[], byte[]> hash, int timeoutSeconds){
        checkRedisUrl();
        if (null == hash || hash.isEmpty()) {
            return;
        }

        this.cacheValueLimiter.checkByteMapValue(key, hash);
        CacheLimiter.checkCountTotalByteSize(hash);
        try(TraceSpan span = Tracer.create(TRACE_NAME, "hmset");
            Auditable audit = Audit.audit(AUDIT_NAMES, "hmset", key);
            ObserveLogRecord obs = RedisObserveCollector.startSave("hmset", key);){

            long size = SizeUtils.byteSize(hash);

            obs.setDataCount(size);
            span.addTag(VALUES_SIZE, size + " Byte");

            JedisClient jedis = getJedis();
            boolean isBroken = false;
            try {
                jedis.hmset(key, hash);
                expireByteKey(jedis, key, timeoutSeconds);
            } catch (Exception e) {
                isBroken = true;
                Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e, "hmset", new Object[] {key});
                throw new KDException(e, exceptionInfo.getKey(), exceptionInfo.getValue());
            } finally {
                release(jedis, isBroken);
            }
        }
    }

    /**
     * Reads one byte field, null when the hash or field is missing; unlike hgetAll and hmget no
     * result-size check follows.
     */
    public byte[] hget(byte[] key, byte[] field){
        checkRedisUrl();
        CacheLimiter.checkCount();

        try(TraceSpan span = Tracer.create(TRACE_NAME, "hget");
            Auditable audit = Audit.audit(AUDIT_NAMES, "hget", key);
            ObserveLogRecord obs = RedisObserveCollector.startQuery("hget", key);
        ) {

            JedisClient jedis = getJedis();
            boolean isBroken = false;
            try {
                byte[] value = jedis.hget(key, field);
                long size = SizeUtils.byteSize(value);
                obs.setDataCount(size);
                span.addTag(VALUES_SIZE, size + " Byte");

                return value;
            } catch (Exception e) {
                isBroken = true;
                Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e, "hget", new Object[] {key});
                throw new KDException(e, exceptionInfo.getKey(), exceptionInfo.getValue());
            } finally {
                release(jedis, isBroken);
            }
        }
    }
    /**
     * A missing hash comes back as an empty map; the summed byte size is checked after the read.
     */
    public Map<byte[], byte[]> hgetAll(byte[] key){
        checkRedisUrl();
        CacheLimiter.checkCount();

        try(TraceSpan span = Tracer.create(TRACE_NAME, "hgetAll");
            Auditable audit = Audit.audit(AUDIT_NAMES, "hgetAll", key);
            ObserveLogRecord obs = RedisObserveCollector.startQuery("hgetAll", key);
        ){

            JedisClient jedis = getJedis();
            boolean isBroken = false;
            try {
                Map<byte[], byte[]> values = jedis.hgetAll(key);
                long size = SizeUtils.byteSize(values);
                obs.setDataCount(size);
                span.addTag(VALUES_SIZE, size + " Byte");
                CacheReturnValueCheckUtil.check(size);
                return values;
            } catch (Exception e) {
                isBroken = true;
                Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e, "hgetAll", new Object[] {key});
                throw new KDException(e, exceptionInfo.getKey(), exceptionInfo.getValue());
            } finally {
                release(jedis, isBroken);
            }
        }
    }
    /**
     * Values come back in the order of fields, with null for each missing field.
     */
    public List<byte[]> hmget(byte[] key, byte[]... fields){
        checkRedisUrl();
        CacheLimiter.checkCount();
        try(TraceSpan span = Tracer.create(TRACE_NAME, "hmget");
                Auditable audit = Audit.audit(AUDIT_NAMES, "hmget", key);
                ObserveLogRecord obs = RedisObserveCollector.startQuery("hmget", key);
        ){

            JedisClient jedis = getJedis();
            boolean isBroken = false;
            try {
                List<byte[]> values = jedis.hmget(key, fields);
                long size = SizeUtils.byteSize(values);
                obs.setDataCount(size);
                span.addTag(VALUES_SIZE, size + " Byte");
                CacheReturnValueCheckUtil.check(size);
                return values;
            } catch (Exception e) {
                isBroken = true;
                Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e, "hmget", new Object[] {key});
                throw new KDException(e, exceptionInfo.getKey(), exceptionInfo.getValue());
            } finally {
                release(jedis, isBroken);
            }
        }
    }

    /**
     * Deletes a byte key; this path opens only a span and audit record, no observe record.
     */
    @Override
    public void remove(byte[] key){
        checkRedisUrl();
        CacheLimiter.checkCount();
        try(TraceSpan span = Tracer.create(TRACE_NAME, "removebyte");
            Auditable audit = Audit.audit(AUDIT_NAMES, "removebyte", key);
        ) {

            JedisClient jedis = getJedis();
            boolean isBroken = false;
            try {
                jedis.del(key);
            } catch (Exception e) {
                isBroken = true;
                Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e, "del", new Object[] {key});
                throw new KDException(e, exceptionInfo.getKey(), exceptionInfo.getValue());
            } finally {
                release(jedis, isBroken);
            }
        }
    };


    /**
     * Available unless ComponentStatusManager marks the current URL as in exception.
     */
    @Override
    public boolean isAvailable(){
        return !ComponentStatusManager.isException(this.getRedisUrl());
    }

    /**
     * Acts only when ha.component.enable is true; then an unavailable URL makes the operation fail
     * with redisNotAvailable before any connection is taken, and with HA off nothing is checked.
     */
    private void checkRedisUrl() {
        if (!Boolean.getBoolean("ha.component.enable")) {
            return;
        }
        if (this.isAvailable()) {
            return;
        }
        throw new KDException(BosErrorCode.redisNotAvailable, new Object[] {"redis server broken"});
    }
}
