/*
 * Keeps each session's key/value data in a Redis hash named "Session-" plus the session id. It
 * also keeps a registry that maps session ids to account ids, spread over bucket hashes. A
 * registry key is the name ConsistentHashingBucket picks for the id, plus a two-digit suffix from
 * 00 to 23 taken from the id's last two characters. Every Redis operation opens a trace span, an
 * audit record and an observe record, borrows a JedisClient, wraps any failure in a KDException,
 * and closes the client in finally. getPartSessionIdsWithAccountId moves on to the next bucket
 * each time it is called and scans only the hour suffixes outside the recent session-timeout
 * window.
 */
package kd.bos.cache.redis;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.audit.Audit;
import kd.bos.audit.Auditable;
import kd.bos.cache.CacheConfigKeys;
import kd.bos.cache.DistributeSessionableCache;
import kd.bos.cache.SessionableCacheExt;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.ha.component.ComponentStatusManager;
import kd.bos.ha.component.KeepAliveListener;
import kd.bos.ha.component.KeepAliveService;
import kd.bos.instance.Instance;
import kd.bos.observe.ObserveLogRecord;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.SafeLogUtils;

import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;

/**
 * 自携带用户会话信息的分布式缓存
 *
 */
public class RedisSessionableCache extends AbstractRedisSessionCache implements DistributeSessionableCache, SessionableCacheExt{
	private final static String AUDIT_NAMES = "redis,redis_sessionable";
	private final static String TRACE_NAME = "RedisSessionableCache";
	/**
	 * Registry key stem with the cluster name appended, so each cluster's registry keys are
	 * distinct even on a shared Redis.
	 */
	private final static String SESSION_MANAGER_MAP_KEY = "allsessionidswithtenant" + Instance.getClusterName();
	private final static String SESSION_ID = "sessionId";
	private final static String VALUES_SIZE = "valuesSize";
	private final static String REMOVE_STR = "remove";
	/**
	 * Built once in the static block from the split key list; it chooses the registry bucket for a
	 * session id and lists every bucket for the full scans.
	 */
	private static final ConsistentHashingBucket hashBucket;
	private static String sessionKeyPrefix = "Session-";
	/**
	 * Shared cursor for getPartSessionIdsWithAccountId; the static block replaces it with a
	 * clock-derived start, and getNextBucketPos advances it before each use.
	 */
	private static AtomicInteger bucketGetPos = new AtomicInteger(0);
	public static final int sessionSplits = 16;
	private static final String defalultSessionSubfixTime = "02";
	/**
	 * Lets the one-time deletion of the bare split keys (with no hour suffix) run at most once per
	 * JVM.
	 */
	private static final AtomicBoolean hasCleanOldSessionSplitKey = new AtomicBoolean(false);
	/**
	 * Holds the 16 bare split names, stem plus 0..15, which seed hashBucket and are the keys
	 * removed by the one-time cleanup.
	 */
	private static final List<String> sessionSplitKeyList = new ArrayList<>(sessionSplits);
	static{
		for (int i = 0; i < sessionSplits; i++) {
			sessionSplitKeyList.add(SESSION_MANAGER_MAP_KEY + i);
		}
		hashBucket = new ConsistentHashingBucket(sessionSplitKeyList);
		try {
			// Picks the starting bucket from the wall clock in slots of sleepSeconds. With the
			// default of 5 the cycle is 16 * 5 = 80 s, so at epoch second 1000: 1000 % 80 = 40 and
			// 40 / 5 = 8, giving pos 8. A sleep setting of 0 throws ArithmeticException, which the
			// catch logs, and the cursor stays at 0.
			int sleepSeconds = Integer.getInteger("sessionmanager.sleepsecond", 5);
			long seconds = System.currentTimeMillis() / 1000;
			int cycleSeconds = (sessionSplits * sleepSeconds);
			seconds = seconds % cycleSeconds;
			int pos = (int) seconds / sleepSeconds;
			bucketGetPos = new AtomicInteger(pos < 0 ? 0 : pos);
		} catch (Throwable e) {
			SafeLogUtils.error(RedisSessionableCache.class, "set bucket Pos error", e);
		}
	}

	public RedisSessionableCache() {
		super();
		// The listener is only registered when the ha.component.enable system property is true,
		// this URL is not yet listened, and the inherited listenUrl() returns true. The class is
		// loaded by name through reflection, and any failure to load or register it is swallowed
		// so construction still completes.
		if(Boolean.getBoolean("ha.component.enable") && !isUrlListened() && listenUrl()) {
			try {
				String className = "kd.bos.cache.database.SessionCacheKeepListener";
				Class<?> clazz = Class.forName(className);
				Constructor<?> declaredConstructor = clazz.getDeclaredConstructor();
				KeepAliveListener sessionCacheKeepListener = (KeepAliveListener) declaredConstructor.newInstance();
				KeepAliveService.registerKeepAliveListener(sessionCacheKeepListener);
			} catch (Exception ex) {
			}
		}
	}

	private String getSessionMapKey(String sessionid){
		// An id shorter than two characters throws here, outside the try, so the caller's
		// exception handling applies.
		String time = sessionid.substring(sessionid.length() - 2);
	        try{
	            // The whole two-character suffix is parsed. An id ending "…17" maps to bucket +
	            // "17"; an id ending "…45" or in a non-digit falls back to bucket + "02".
	            int i = Integer.parseInt(time);
		        if (i >= 0 && i<=23){
		            return (hashBucket.getBucket(sessionid) + time);
		        }
	        }catch(Exception ex){
	           // Parse failures are logged through SafeLogUtils.none and are not rethrown; control
	           // falls through to the default "02" suffix.
	           SafeLogUtils.none(RedisSessionableCache.class,"",ex);
	        }

			return hashBucket.getBucket(sessionid) + defalultSessionSubfixTime;
	}

	/**
	 * isBroken is accepted but not read; the client is closed in both the success and the failure
	 * path.
	 */
	protected void release(JedisClient jedis, boolean isBroken) {
		if (jedis != null) {
			jedis.close();
		}
	}

	@Override
	protected JedisClient createJedisClient() {
		return RedisFactory.getJedisClient(getRedisUrl());
	}

	@Override
	public String getRedisUrl() {
		// Returns null when the system property named by the sessionable config key is not set.
		String configKey = CacheConfigKeys.getSessionableConfigKey();
		return System.getProperty(configKey);
	}

	@Override
	boolean isSessionable() {
		return true;
	}

	@Override
	public int getSessionCount() {
		// The three resources close in reverse order when the method exits, including when it
		// throws.
		try(TraceSpan tspan = Tracer.create(TRACE_NAME, "getSessionCount"); Auditable auditable = Audit.audit(AUDIT_NAMES, "getSessionCount"); ObserveLogRecord observeLogRecord = RedisObserveCollector.startQuery("hlen","")) {
			JedisClient jedis = getJedis();
			boolean isBroken = false;
			int count = 0;
			try {
				// Sums HLEN over every bucket and every zero-padded hour suffix, so it makes
				// buckets × 24 Redis calls. For example i = 7 reads suffix "07" and i = 15 reads
				// "15".
				for (String key:hashBucket.getBuckets()){
					for (int i = 0; i < 24; i++) {
						// A failing HLEN aborts the whole count; no partial total is returned.
						Long l = jedis.hlen(key + ((i<=9)?("0"+i):(""+i)));
						count += l.intValue();
					}
				}
			}catch (Exception e){
				isBroken = true;
				Pair<ErrorCode,String> pair = buildJedisExceptionInfo(e, "getSessionCount");
				throw new KDException(e, pair.getKey(),new Object[]{pair.getValue()});
			}finally {
				release(jedis, isBroken);
			}
			return count;
		}
	}

	public Set<String> getSessionIds() {
		Set<String> set = new HashSet<>();
		try(TraceSpan tspan = Tracer.create(TRACE_NAME, "getSessionIds"); Auditable auditable = Audit.audit(AUDIT_NAMES, "getSessionIds"); ObserveLogRecord observeLogRecord = RedisObserveCollector.startQuery("hkeys","")) {
			JedisClient jedis = getJedis();
			boolean isBroken = false;
			
			try {
				// Takes the union of field names across all bucket/hour hashes; the HashSet drops
				// any id found in more than one hash.
				for (String key: hashBucket.getBuckets()){
					for (int i = 0; i < 24; i++) {
						Set<String> hkeys = jedis.hkeys(key + ((i<=9)?("0"+i):(""+i)));
						set.addAll(hkeys);
					}
				}
			} catch (Exception e) {
				isBroken = true;
				Pair<ErrorCode,String> pair = buildJedisExceptionInfo(e, "getSessionIds");
				throw new KDException(e, pair.getKey(), new Object[] { pair.getValue() });
			} finally {
				release(jedis, isBroken);
			}
			return set;
		}
	}
	
	private int getNextBucketPos() {
		// Wraps to 0 at the bucket count, so with 16 buckets a cursor of 15 becomes 0.
		// updateAndGet makes concurrent callers receive successive positions.
		int max = hashBucket.getBuckets().size();
		return bucketGetPos.updateAndGet(pos -> pos + 1 >= max ? 0 : pos + 1); // 从0开始使用
	}

	public Map<String, String> getPartSessionIdsWithAccountId() {// 每次获取一个分桶，防止map过大
		Map<String, String> m = new HashMap<>();
		try (TraceSpan tspan = Tracer.create(TRACE_NAME, "getPartSessionIdsWithAccountId");
				Auditable auditable = Audit.audit(AUDIT_NAMES, "getPartSessionIdsWithAccountId");
				ObserveLogRecord observeLogRecord = RedisObserveCollector.startQuery("hscan","");) {
			JedisClient jedis = getJedis();
			boolean isBroken = false;
			try {
				if (sessionSplitKeyList != null && sessionSplitKeyList.size() > 0) {
					try {
						// 统一清空旧数据，只执行一次
						if (hasCleanOldSessionSplitKey.compareAndSet(false, true)) {
							// Deletes the bare split keys, which differ from the registry keys
							// that carry an hour suffix.
							for (int i = sessionSplitKeyList.size() - 1; i >= 0; i--) {
								jedis.del(sessionSplitKeyList.get(i));
							}
						}
					} catch (Exception e) {
						SafeLogUtils.error(this.getClass(), "remove old sessionsplitkey error ", e);
					}
				}
				Map<String,String> foundMap = new HashMap<String, String>();
				
				// Each call scans a single bucket, so a full pass over all buckets takes as many
				// calls as there are buckets.
				String bucketKey=hashBucket.getBuckets().get(getNextBucketPos());				
				ScanParams sParams = new ScanParams();
				sParams.count(1000);// 每次扫描返回的条数
				// Only hour suffixes outside the recent timeout window are scanned; sessions
				// registered under recent hours are skipped.
				boolean[] needcheck = getNeedCheckTimeArea();								
				for(int i=0; i< needcheck.length;i++){
					//compute the key.
					if(needcheck[i]){
						String temp =(i<=9)?("0"+i):(""+i);
						String key =bucketKey+temp;
						scanBucket(jedis, sParams, key, foundMap);
					}
				}
				
				// Results are gathered in foundMap first and copied into m only when the scan
				// finishes without a thrown exception.
				if(foundMap != null)
					m.putAll(foundMap);
				} catch (Exception e) {
					isBroken = true;
					Pair<ErrorCode, String> pair = buildJedisExceptionInfo(e, "getPartSessionIdsWithAccountId");
					throw new KDException(e, pair.getKey(), new Object[] { pair.getValue() });
				} finally {
					release(jedis, isBroken);
				}
		}
		return m;
	}

	/**
	 * HLEN runs outside the inner try, so a failure there reaches the caller and becomes a
	 * KDException; failures during HSCAN are only logged.
	 */
	private void scanBucket(JedisClient jedis, ScanParams sParams, String bucketKey, Map<String, String> mResult) {
		Long len = jedis.hlen(bucketKey);
		int max = Integer.getInteger("session.bucket.max", 50000);
		// A hash larger than session.bucket.max (default 50000) is deleted whole instead of
		// scanned, and none of its entries are returned.
		if(len>max){
			jedis.del(bucketKey);
			SafeLogUtils.info(getClass(), "sessionbucket "+bucketKey +" over maxsize and to del,size is "+len);
			return;
		}
		
		// Skips the scan loop for missing or empty hashes, because HLEN on a missing key returns
		// 0.
		if (len == 0) {
			return;
		}
		
		try {
			String cursor = "0";
			ScanResult<Map.Entry<String, String>> sResult;
			// Follows the HSCAN cursor from "0" until Redis reports the iteration is complete;
			// COUNT 1000 is only a hint for each batch. Entries gathered before an error stay in
			// mResult.
			do {
				sResult = jedis.hscan(bucketKey, cursor, sParams);
				cursor = sResult.getCursor();
				sResult.getResult().forEach(v-> mResult.put(v.getKey(), v.getValue()));//通过过滤一次，得到结果
			} while (!sResult.isCompleteIteration());

		} catch (Exception e) {
			SafeLogUtils.error(this.getClass(), "hscan error ", e);
		}
	}

	/**
	 * @return 一天24个小时时段是否需要检查，最近session.timeout小时内的时段为false，其他为true.
	 */
	private boolean[] getNeedCheckTimeArea() {
		// 默认超时时间为28800s=8小时
		int sessionTimeoutHour = Integer.getInteger("session.timeout", 28800) / 3600;
		boolean[] bs = new boolean[24];
		Arrays.fill(bs, true);
		if (sessionTimeoutHour >= 24) {// check all
			return bs;
		}

		int curHourOfDay = getHourOfDay();
		// Marks the current hour and the hours before it, wrapping past midnight. At hour 3 with
		// an 8-hour timeout, slots 3, 2, 1, 0, 23, 22, 21 and 20 become false.
		for (int i = 0; i < sessionTimeoutHour; i++) {// [0,sessionTimeoutHour)
			int index = curHourOfDay - i;
			if (index < 0)
				index += 24;
			bs[index] = false;
		}
		return bs;
	}

	private static int getHourOfDay() {
		// The hour is taken from epoch milliseconds modulo one day, so it is the UTC hour, 0–23.
		// 3600000 * 24 = 86400000 fits in an int, and the cast applies to timeOfDay, which is
		// always below that value.
		long curTime = System.currentTimeMillis();
		// 86400000
		long timeOfDay = curTime % (3600000 * 24);
		int hour = (int) timeOfDay / 3600000;
		return hour;
	}
	
	private String getKey(String sessionId) {
		// Session data lives under "Session-" plus the id, separate from the registry keys built
		// by getSessionMapKey.
		return sessionKeyPrefix + sessionId;
	}

	@Override
	public void put(String sessionId, String key, String value) {
		try (TraceSpan tspan = Tracer.create(TRACE_NAME, "put");
				Auditable auditable = Audit.audit(AUDIT_NAMES, "put", sessionId, key);
				ObserveLogRecord observeLogRecord = RedisObserveCollector.startSave("hset",getKey(sessionId))) {
			tspan.addTag(SESSION_ID, sessionId);
			tspan.addTag("key", key);
			// The full value is placed on the trace span as well as its measured size.
			tspan.addTag("value", value);
			long valueSize = SizeUtils.size(value);
			observeLogRecord.setDataCount(valueSize);
			tspan.addTag(VALUES_SIZE,valueSize+" Byte");
			JedisClient jedis = getJedis();
			boolean isBroken = false;
			try {
				// HSET creates the session hash when it is missing; no expiry is set here, and
				// that is left to expireAfter.
				jedis.hset(getKey(sessionId), key, value);
			} catch (Exception e) {
				isBroken = true;
				Pair<ErrorCode,String> pair = buildJedisExceptionInfo(e, "hset",getKey(sessionId),key,value);
				throw new KDException(e, pair.getKey(),new Object[]{pair.getValue()});
			}finally {
				release(jedis, isBroken);
			}
		}
	}

	@Override
	public void put(String sessionId, Map<String, String> keyValues) {
		try (TraceSpan tspan = Tracer.create(TRACE_NAME, "put");
				Auditable auditable = Audit.audit(AUDIT_NAMES, "put", sessionId);
				ObserveLogRecord observeLogRecord = RedisObserveCollector.startSave("hmset",getKey(sessionId))) {
			tspan.addTag(SESSION_ID, sessionId);
			// keyValues.toString() runs before any client is borrowed, so a null map fails here.
			tspan.addTag("keyValues", keyValues.toString());
			long valueSize = SizeUtils.size(keyValues);
			observeLogRecord.setDataCount(valueSize);
			tspan.addTag(VALUES_SIZE, valueSize+ " Byte");
			JedisClient jedis = getJedis();
			boolean isBroken = false;
			try {
				jedis.hmset(getKey(sessionId), keyValues);
			} catch (Exception e) {
				isBroken = true;
				Pair<ErrorCode,String> pair = buildJedisExceptionInfo(e, "hmset",getKey(sessionId),keyValues);
				throw new KDException( e, pair.getKey(), new Object[]{pair.getValue()});
			}finally {
				release(jedis, isBroken);
			}
		}
	}

	@Override
	public String get(String sessionId, String key) {
		try (TraceSpan tspan = Tracer.create(TRACE_NAME, "get");
				Auditable auditable = Audit.audit(AUDIT_NAMES, "get", sessionId, key);
				ObserveLogRecord observeLogRecord = RedisObserveCollector.startQuery("hget",getKey(sessionId))
			) {
			tspan.addTag(SESSION_ID, sessionId);
			tspan.addTag("key", key);
			JedisClient jedis = getJedis();
			boolean isBroken = false;
			try {
				// Jedis returns null when the hash or the field is absent, and that null is passed
				// back to the caller.
				String value = jedis.hget(getKey(sessionId), key);
				long valueSize = SizeUtils.size(value);
				observeLogRecord.setDataCount(valueSize);
				tspan.addTag(VALUES_SIZE, valueSize + " Byte");
				return value;
			} catch (Exception e) {
				isBroken = true;
				Pair<ErrorCode,String> pair = buildJedisExceptionInfo(e, "hget",getKey(sessionId),key);
				throw new KDException( e, pair.getKey(), new Object[]{pair.getValue()});
			}finally {
				release(jedis, isBroken);
			}
		}
	}

	@Override
	public void remove(String sessionId, String key) {
		try (TraceSpan tspan = Tracer.create(TRACE_NAME, REMOVE_STR);
				Auditable auditable = Audit.audit(AUDIT_NAMES, REMOVE_STR, sessionId, key);
				ObserveLogRecord observeLogRecord = RedisObserveCollector.startSave("hdel",getKey(sessionId))) {
			tspan.addTag(SESSION_ID, sessionId);
			tspan.addTag("key", key);
			JedisClient jedis = getJedis();
			boolean isBroken = false;
			try {
				// Removes one field; Redis deletes the hash itself once its last field is gone.
				jedis.hdel(getKey(sessionId), key);
			} catch (Exception e) {
				isBroken = true;
				Pair<ErrorCode,String> pair = buildJedisExceptionInfo(e, "hdel",getKey(sessionId),key);
				throw new KDException( e, pair.getKey(), new Object[]{pair.getValue()});
			}finally {
				release(jedis, isBroken);
			}
		}
	}

	@Override
	public boolean contains(String sessionId, String key) {
		try (TraceSpan tspan = Tracer.create(TRACE_NAME, "contains");
				Auditable auditable = Audit.audit(AUDIT_NAMES, "contains", sessionId, key);
				ObserveLogRecord observeLogRecord = RedisObserveCollector.startQuery("hexists",getKey(sessionId))) {
			tspan.addTag(SESSION_ID, sessionId);
			tspan.addTag("key", key);
			JedisClient jedis = getJedis();
			boolean isBroken = false;
			try {
				// HEXISTS is false both when the field is absent and when the whole session hash
				// is absent.
				Boolean result = jedis.hexists(getKey(sessionId), key);
				return result.booleanValue();
			} catch (Exception e) {
				isBroken = true;
				Pair<ErrorCode,String> pair = buildJedisExceptionInfo(e, "hexists",getKey(sessionId),key);
				throw new KDException( e, pair.getKey(), new Object[]{pair.getValue()});
			}finally {
				release(jedis, isBroken);
			}
		}

	}

	@Override
	public void remove(String sessionId) {
		try (TraceSpan tspan = Tracer.create(TRACE_NAME, REMOVE_STR);
				Auditable auditable = Audit.audit(AUDIT_NAMES, REMOVE_STR, sessionId);
				ObserveLogRecord observeLogRecord = RedisObserveCollector.startSave("del",getKey(sessionId))) {
			tspan.addTag(SESSION_ID, sessionId);
			JedisClient jedis = getJedis();
			boolean isBroken = false;
			try {
				// Deletes only the session data hash; the registry entry is removed separately
				// through removeSessionId.
				jedis.del(getKey(sessionId));
			} catch (Exception e) {
				isBroken = true;
				Pair<ErrorCode,String> pair = buildJedisExceptionInfo(e, "del",getKey(sessionId));
				throw new KDException( e, pair.getKey(), new Object[]{pair.getValue()});
			}finally {
				release(jedis, isBroken);
			}
		}
	}

	@Override
	public Map<String, String> getAll(String sessionId) {
		try (TraceSpan tspan = Tracer.create(TRACE_NAME, "getAll");
				Auditable auditable = Audit.audit(AUDIT_NAMES, "getAll", sessionId);
				ObserveLogRecord observeLogRecord = RedisObserveCollector.startQuery("hgetAll",getKey(sessionId))) {
			tspan.addTag(SESSION_ID, sessionId);
			JedisClient jedis = getJedis();
			boolean isBroken = false;
			try {
				// For a missing session Jedis returns an empty map, not null.
				Map<String, String> result = jedis.hgetAll(getKey(sessionId));
				long valueSize = SizeUtils.size(result);
				observeLogRecord.setDataCount(valueSize);
				tspan.addTag(VALUES_SIZE, valueSize+ " Byte");
				return result;
			} catch (Exception e) {
				isBroken = true;
				Pair<ErrorCode,String> pair = buildJedisExceptionInfo(e, "hgetAll",getKey(sessionId));
				throw new KDException(e, pair.getKey(), new Object[]{pair.getValue()});
			}finally {
				release(jedis, isBroken);
			}
		}
	}

	@Override
	public List<String> get(String sessionId, String[] keys) {
		try (TraceSpan tspan = Tracer.create(TRACE_NAME, "get");
				Auditable auditable = Audit.audit(AUDIT_NAMES, "get", sessionId, keys);
			 ObserveLogRecord record = RedisObserveCollector.startQuery("hmget",getKey(sessionId))) {
			tspan.addTag(SESSION_ID, sessionId);
			tspan.addTag("keys", Arrays.toString(keys));
			JedisClient jedis = getJedis();
			boolean isBroken = false;
			try {
				// The returned list follows the order of keys, with null in place of each missing
				// field.
				List<String> result = jedis.hmget(getKey(sessionId), keys);
				long valueSize = SizeUtils.size(result);
				record.setDataCount(valueSize);
				tspan.addTag(VALUES_SIZE, valueSize+ " Byte");
				return result;
			} catch (Exception e) {
				isBroken = true;
				Pair<ErrorCode,String> pair = buildJedisExceptionInfo(e, "hmget",getKey(sessionId),keys);
				throw new KDException(e, pair.getKey(), new Object[]{pair.getValue()});
			}finally {
				release(jedis, isBroken);
			}
		}
	}

	@Override
	public void expireAfter(String sessionId, int second) {
		try (TraceSpan tspan = Tracer.create(TRACE_NAME, "expireAfter");
				Auditable auditable = Audit.audit(AUDIT_NAMES, "expireAfter", sessionId, second);
				ObserveLogRecord observeLogRecord = RedisObserveCollector.startSave("expire",getKey(sessionId))) {
			tspan.addTag(SESSION_ID, sessionId);
			tspan.addTag("second", String.valueOf(second));
			JedisClient jedis = getJedis();
			boolean isBroken = false;
			try {
				// Sets the expiry of the session data hash only; registry entries expire by the
				// 48-hour rule in addSessionId.
				jedis.expire(getKey(sessionId), second);
			} catch (Exception e) {
				isBroken = true;
				Pair<ErrorCode,String> pair = buildJedisExceptionInfo(e, "expire",getKey(sessionId),second);
				throw new KDException(e, pair.getKey(), new Object[]{pair.getValue()});
			}finally {
				release(jedis, isBroken);
			}
		}
	}

	@Override
	public void remove(String sessionId, String[] keys) {
		try (TraceSpan tspan = Tracer.create(TRACE_NAME, REMOVE_STR);
				Auditable auditable = Audit.audit(AUDIT_NAMES, REMOVE_STR, sessionId, keys);
				ObserveLogRecord observeLogRecord = RedisObserveCollector.startSave("hdel",getKey(sessionId))) {
			tspan.addTag(SESSION_ID, sessionId);
			tspan.addTag("keys", Arrays.toString(keys));
			JedisClient jedis = getJedis();
			boolean isBroken = false;
			try {
				// HDEL with several fields runs as a single Redis command.
				jedis.hdel(getKey(sessionId), keys);
			} catch (Exception e) {
				isBroken = true;
				Pair<ErrorCode,String> pair = buildJedisExceptionInfo(e, "hdel",getKey(sessionId), (Object[]) keys);
				throw new KDException( e,pair.getKey(), new Object[]{pair.getValue()});
			}finally {
				release(jedis, isBroken);
			}
		}
	}

	@Override
	public List<String> getKeys(String sessionId) {
		// A null prefix makes getKeysWithPrefix return every field name without filtering.
		return getKeysWithPrefix(sessionId, null);
	}

	@Override
	public List<String> getKeysWithPrefix(String sessionId, String prefix) {
		try (TraceSpan tspan = Tracer.create(TRACE_NAME, "getKeys");
				Auditable auditable = Audit.audit(AUDIT_NAMES, "getKeysWithPrefix", sessionId, prefix);
				 ObserveLogRecord record = RedisObserveCollector.startQuery("hkeys",getKey(sessionId))) {
			tspan.addTag(SESSION_ID, sessionId);
			if (prefix != null) {
				tspan.addTag("prefix", prefix);
			}
			JedisClient jedis = getJedis();
			boolean isBroken = false;
			try {
				Set<String> set = jedis.hkeys(getKey(sessionId));
				// The empty result is the immutable Collections.emptyList, while non-empty results
				// are new ArrayLists; field order follows the returned Set and is not defined.
				if (set == null || set.size() == 0) {
					return Collections.emptyList();
				}
				List<String> result = null;
				if (prefix == null) {
					result = new ArrayList<>(set);
				} else {
					result = new ArrayList<>(5);
					for (String key : set) {
						// Matching uses startsWith, so an empty prefix matches every field name.
						if (key.startsWith(prefix)) {
							result.add(key);
						}
					}
				}
				return result;
			} catch (Exception e) {
				isBroken = true;
				Pair<ErrorCode,String> pair = buildJedisExceptionInfo(e, "hkeys",getKey(sessionId));
				throw new KDException(e,pair.getKey(), new Object[]{pair.getValue()});
			}finally {
				release(jedis, isBroken);
			}
		}
	}

	@Override
	public void addSessionId(String sessionId, String accountid) {
		try (TraceSpan tspan = Tracer.create(TRACE_NAME, "addSessionId");
				Auditable auditable = Audit.audit(AUDIT_NAMES, "addSessionId", sessionId, accountid);
				ObserveLogRecord observeLogRecord = RedisObserveCollector.startSave("hset",sessionId)) {
			tspan.addTag(SESSION_ID, sessionId);
			long dataSize = SizeUtils.size(accountid);
			tspan.addTag(VALUES_SIZE,dataSize+" Byte");
			observeLogRecord.setDataCount(dataSize);
			JedisClient jedis = getJedis();
			boolean isBroken = false;
			try {
				String key = getSessionMapKey(sessionId);

				// The account id is stored as the field value under the session id in the registry
				// hash selected by the id's last two characters.
				jedis.hset(key, sessionId, accountid);
				// EXPIRE applies to the whole registry hash, not to this one field, so each add
				// pushes the hash's expiry 172800 s (48 h) ahead for every id it holds.
				jedis.expire(key, 3600 * 48);
			} catch (Exception e) {
				isBroken = true;
				Pair<ErrorCode,String> pair = buildJedisExceptionInfo(e, "addSessionId",sessionId,accountid);
				throw new KDException(e, pair.getKey(),new Object[]{pair.getValue()});
			}finally {
				release(jedis, isBroken);
			}
		}
	}

	@Override
	public void removeSessionId(String... sessionId) {
		try (TraceSpan tspan = Tracer.create(TRACE_NAME, "removeSessionId");
				Auditable auditable = Audit.audit(AUDIT_NAMES, "removeSessionId", sessionId);
				ObserveLogRecord observeLogRecord = RedisObserveCollector.startSave("hdel","")) {
			JedisClient jedis = getJedis();
			boolean isBroken = false;
			try {
				// Each id is removed from the registry hash its own suffix selects. If one HDEL
				// fails, the ids removed before it stay removed; empty varargs make no Redis
				// calls.
				for(String s:sessionId){
					jedis.hdel(getSessionMapKey(s),s);
				}
			} catch (Exception e) {
				isBroken = true;
				Pair<ErrorCode,String> pair = buildJedisExceptionInfo(e, "removeSessionId",(Object[]) sessionId);
				throw new KDException( e, pair.getKey(),new Object[]{pair.getValue()});
			}finally {
				release(jedis, isBroken);
			}
		}
	}

	@Override
	public boolean existsSession(String sessionId) {
		try (TraceSpan tspan = Tracer.create(TRACE_NAME, "existsSession");
				Auditable auditable = Audit.audit(AUDIT_NAMES, "existsSession", sessionId);
				ObserveLogRecord observeLogRecord = RedisObserveCollector.startQuery("exists",getKey(sessionId))) {
			tspan.addTag(SESSION_ID, sessionId);
			JedisClient jedis = getJedis();
			boolean isBroken = false;
			try {
				// Checks the session data hash, not the registry, so an id can be registered while
				// this returns false, and the reverse.
				Boolean result = jedis.exists(getKey(sessionId));
				return result.booleanValue();
			} catch (Exception e) {
				isBroken = true;
				Pair<ErrorCode,String> pair = buildJedisExceptionInfo(e, "existsSession",sessionId);
				throw new KDException(e,pair.getKey(), new Object[]{pair.getValue()});
			}finally {
				release(jedis, isBroken);
			}
		}
	}

	public boolean isAvailable() {
		// Availability comes from ComponentStatusManager's status for the configured Redis URL; no
		// Redis call is made.
		return !ComponentStatusManager.isException(getRedisUrl());
	}
}
