/*
 * Gives a region-bound cache client that maps string, hash, list, set, counter and raw-byte
 * operations onto the matching Redis commands of an XCache/Redis server. Most public operations
 * follow the same path: a CacheLimiter count or size check, then a trace span, an audit record and
 * an observation record, then the command run through doJedisRequestAndReturn. That helper fetches
 * a client for the region URL, turns any failure into a KDException and closes the client. Write
 * methods turn their TimeUnit timeout into seconds through toExpireTime, which falls back to one
 * hour or the redis.defaulttimeout system property. The only instance state is the region and its
 * value limiter, both fixed in the constructor, and pipelining is refused.
 */
package kd.bos.cache.redis;

import com.google.common.collect.Lists;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;

import kd.bos.audit.Audit;
import kd.bos.audit.Auditable;
import kd.bos.cache.CacheConfigKeys;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.redis.lua.LuaManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.observe.ObserveLogRecord;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;
import kd.bos.redis.RedisTracker;
import kd.bos.redis.xcache.XCacheCommands;
import kd.bos.redis.xcache.XCacheJedisClient;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

import redis.clients.jedis.ListPosition;
import redis.clients.jedis.commands.MultiKeyCommands;

public class XCacheSessionlessCache implements DistributeSessionlessCache {
   /**
    * Name of the system property read on every default-timeout lookup; when it holds an integer it
    * takes precedence over DEFAULT_TIMEOUT.
    */
   private static final String DEFAULT_TIMEOUT_KEY = "redis.defaulttimeout";
   /**
    * Fallback expiry in seconds, assigned one hour (3600) by the static block at the end of the
    * class.
    */
   private static final int DEFAULT_TIMEOUT;
   /**
    * Audit name passed to every Audit.audit call in this class.
    */
   private static final String AUDIT_NAMES = "xcache,xcache_sessionless";
   private static final String TRACE_NAME = "XCacheSessionlessCache";
   private static final String VALUE = "value";
   private static final String REMOVE_STR = "remove";
   private static final String CONTAINS_STR = "contains";
   private static final String GET_KEYS_WITH_PREFIX = "getKeysWithPrefix";
   private static final String VALUES = "values";
   private static final String VALUES_SIZE = "valuesSize";
   private static final String INDEX = "index";
   private static final String INCRBY_STR = "incrBy";
   private static final String ADD_TO_SET = "addToSet";
   public static final String OPT_PUT = "put";
   public static final String OPT_REMOVE_TYPE = "removeType";
   public static final String OPT_PUT_TYPE = "putType";
   public static final String OPT_GET_TYPE = "getType";
   /**
    * Suffix appended to each size tag, so a 120-byte value is tagged "120 Byte".
    */
   public static final String ADD_BYTE_STRING = " Byte";
   /**
    * Never null after construction; it selects the server URL on each request and the value
    * limiter.
    */
   private final String region;
   /**
    * Per-region limiter that encodes keys and values to bytes and checks item sizes before any
    * command is sent.
    */
   private final CacheValueLimiter cacheValueLimiter;

   public XCacheSessionlessCache(String region) {
      // A null region becomes "", so CacheConfigKeys.getXCacheUrl and CacheValueLimiter.getLimiter
      // are never handed null through this field.
      this.region = region == null ? "" : region;
      this.cacheValueLimiter = CacheValueLimiter.getLimiter(this.region);
   }

   @Override
   public void pipelinedMode() {
      // Pipelining is refused outright, so singleMode has nothing to undo and syncAndReturn has
      // nothing queued.
      throw unSupportedException("pipelinedMode");
   }

   @Override
   public void singleMode() {
   }

   @Override
   public List<Object> syncAndReturn() {
      // No pipeline is ever opened, so there are no queued replies to hand back.
      return Collections.emptyList();
   }

   @Override
   public void put(String key, String value) {
      // The timeout comes from getDefaultTimeout at call time, so a change to the system property
      // affects later puts.
      this.put(key, value, getDefaultTimeout());
   }

   private void doJedisRequest(Consumer<JedisClient> consumer, String opt, Object... args) {
	   // Adapts a void action to doJedisRequestAndReturn by returning null, so both kinds of
	   // request share the same client handling and error wrapping.
	   doJedisRequestAndReturn((jedis) -> { consumer.accept(jedis); return null; }, opt, args);
   }

   // Runs the request on a client for this region and wraps any failure in a KDException.
   private <T> T doJedisRequestAndReturn(Function<JedisClient,T> function, String opt, Object... args) {
	   // The URL is resolved on every call rather than kept in a field.
	   String url = CacheConfigKeys.getXCacheUrl(region);
	   // A client is obtained per request and closed in the finally block; no client outlives one
	   // call.
	   JedisClient jedis = getJedis(url);
	   boolean isBroken = false;
	   try {
		   return function.apply(jedis);
	   } catch (Exception e) {
		   // The flag is only handed to release, which in this class ignores it.
		   isBroken = true;
		   // The error code and message are built from the exception, the operation name and its
		   // arguments; opt and args serve only this message. Any exception from the lambda is
		   // wrapped here, including size checks run inside it and the IndexOutOfBoundsException
		   // from insertList.
		   Pair<ErrorCode,String> exceptionInfo = RedisExceptionHelper.buildJedisExceptionInfo(e, opt, url, args);
		   throw new KDException(e, exceptionInfo.getKey(), new Object[]{exceptionInfo.getValue()});
	   } finally {
		   // Runs on success and on failure, so the client is closed even when the lambda throws.
		   release(jedis, isBroken);
	   }
   }

   @Override
   public void put(String key, String value, int timeout, TimeUnit timeUnit) {
	   // Converted before the span opens; a timeout below one second or non-positive ends up as
	   // the default, as toExpireTime shows.
	   int timeoutSeconds = toExpireTime(timeout, timeUnit);
	   // The three resources close in reverse order once the command returns, so the observation
	   // record ends first, then the audit, then the span.
	   try (TraceSpan span = Tracer.create(TRACE_NAME, OPT_PUT)) {
		   try (Auditable audit = Audit.audit(AUDIT_NAMES, new Object[] { OPT_PUT, key })) {
			   try (ObserveLogRecord obs = RedisObserveCollector.startSave("setex", key)) {
				   span.addTag("key", key);
				   // Only a truncated form of the value goes into the span tag, while the size tag
				   // below reflects the full value.
				   span.addTag(VALUE, TruncateUtils.truncateValue(value));
				   long valueSize = SizeUtils.size(value);
				   obs.setDataCount(valueSize);
				   span.addTag(VALUES_SIZE, valueSize + ADD_BYTE_STRING);
				   span.addTag("timeout", "" + timeoutSeconds);
				   // Key encoding and the value check run before any client is fetched, so an
				   // oversized value fails without a round trip to the server.
				   byte[] keyBytes = cacheValueLimiter.encode(key);
				   byte[] valueBytes = cacheValueLimiter.checkAndEncodeStringValue(key, value);
				   CacheLimiter.checkCountTotalSize(valueSize);
				   doJedisRequest((jedis) -> {
					   // SETEX writes value and expiry in one command, so the key never exists
					   // without its TTL.
					   jedis.setex(keyBytes, timeoutSeconds, valueBytes);
				   }, "setex", key, timeoutSeconds, value);
			   }
		   }
	   }

   }

   private JedisClient getJedis(String url) {
	   return RedisFactory.getJedisClient(url);
   }

   @Override
   public String get(String key) {
	  // The count check runs before any span or audit record is created.
	  CacheLimiter.checkCount();
	  try (TraceSpan span = Tracer.create(TRACE_NAME, "get")) {
		  try (Auditable audit = Audit.audit(AUDIT_NAMES, new Object[] { "get", key })) {
			  try (ObserveLogRecord obs = RedisObserveCollector.startQuery("get", key)) {
				  span.addTag("key", key);
				  String value = this.doJedisRequestAndReturn((jedis) -> {
					  // Redis answers null for a missing key, and that null is what the caller
					  // receives.
					  return jedis.get(key);
				  }, "get", key);
				  long valueSize = SizeUtils.size(value);
				  obs.setDataCount(valueSize);
				  span.addTag(VALUES_SIZE, valueSize + ADD_BYTE_STRING);
				  return value;
		  	  }
		  }
	  }
   }

	@Override
	public List<String> get(String type, String[] keys) {
		CacheLimiter.checkCount();
		try (TraceSpan span = Tracer.create(TRACE_NAME, OPT_GET_TYPE)) {
			try (Auditable audit = Audit.audit(AUDIT_NAMES, new Object[] { OPT_GET_TYPE, type, keys })) {
				try (ObserveLogRecord obs = RedisObserveCollector.startQuery("hmget", type)) {
					span.addTag("keys", TruncateUtils.truncateKeys(keys));
					span.addTag("type", type);

					return this.doJedisRequestAndReturn((jedis) -> {
						// HMGET returns one entry per requested field in request order, with null
						// for each missing field.
						List<String> values = jedis.hmget(type, keys);
						long valueSize = SizeUtils.size(values);
						obs.setDataCount(valueSize);
						span.addTag(VALUES_SIZE, valueSize + ADD_BYTE_STRING);
						// Because the returned-size check runs inside the lambda, any exception it
						// throws is wrapped into a KDException just like a Redis error.
						CacheReturnValueCheckUtil.check(valueSize);
						return values;
					}, "hmget", type, keys);
				}
			}
		}
	}

   @Override
   public void put(String type, Map<String, String> keyValues) {
      this.put(type, keyValues, getDefaultTimeout());
   }

   @Override
   public Object eval(String lua, String key, List<String> params) {
       throw unSupportedException("eval");
   }

   @Override
   public void put(String type, Map<String, String> keyValues, int timeout, TimeUnit timeUnit) {
	   int timeoutSeconds = toExpireTime(timeout, timeUnit);
	   try (TraceSpan span = Tracer.create(TRACE_NAME, OPT_PUT_TYPE)) {
		   try (Auditable audit = Audit.audit(AUDIT_NAMES, new Object[] { OPT_PUT_TYPE, type })) {
			   try (ObserveLogRecord obs = RedisObserveCollector.startSave("hmset", type)) {
				   span.addTag("type", type);
				   span.addTag("keyValue", TruncateUtils.truncateValues(keyValues));
				   span.addTag("timeoutSeconds", String.valueOf(timeoutSeconds));
				   // The observed size covers all fields and values of the map as measured by
				   // SizeUtils.
				   long valueSize = SizeUtils.size(keyValues);
				   obs.setDataCount(valueSize);
				   span.addTag(VALUES_SIZE, SizeUtils.size(keyValues) + ADD_BYTE_STRING);
				   // A null or empty map sends no command, but the span tags and the observation
				   // above are still recorded.
				   if (null != keyValues && !keyValues.isEmpty()) {
					   // The hash key is encoded with UTF-8 directly, whereas fields and values go
					   // through the limiter.
					   byte[] byteType = type.getBytes(StandardCharsets.UTF_8);
					   CacheLimiter.checkCountTotalSize(valueSize);
					   // Performs the per-item size check as well as encoding; on the Lua branch
					   // the encoded map is not sent, so only its check takes effect there.
					   Map<byte[], byte[]> byteKeyValuesMap = cacheValueLimiter.checkAndEncodeMapValue(type, keyValues);
					   doJedisRequest((jedis) -> {
						   // The type test is made on the object returned by
						   // RedisTracker.getOriginalObject, not on jedis itself; an XCache client
						   // gets the fields and the expiry in one Lua call.
						   if (RedisTracker.getOriginalObject(jedis) instanceof XCacheJedisClient) {
							   LuaManager.hmset(jedis, type, keyValues, timeoutSeconds);
						   } else {
							   // Fallback branch sends HMSET and then EXPIRE as two separate
							   // commands.
							   jedis.hmset(byteType, byteKeyValuesMap);
							   _expireKey(jedis, type, timeoutSeconds);
						   }
					   }, "hmsetex", type, keyValues);
				   }
			   }
		   }
	   }
   }

   @Override
   public void remove(String key) {
	  CacheLimiter.checkCount();
      try (TraceSpan span = Tracer.create(TRACE_NAME, REMOVE_STR)) {
    	  try (Auditable audit = Audit.audit(AUDIT_NAMES, new Object[] { REMOVE_STR, key })) {
    		  try (ObserveLogRecord obs = RedisObserveCollector.startSave("del", key)) {
    			  span.addTag("key", key);
    			  this.doJedisRequest((jedis) -> {
    				  // DEL on an absent key is not an error in Redis, so removing a missing key
    				  // does nothing.
    				  jedis.del(key);
    			  }, "del", key);
    		  }
    	  }
      }
   }

	@Override
	public void remove(byte[] key) {
		CacheLimiter.checkCount();
		// The "byte" suffix keeps traces and audits of this overload apart from the String one.
		try (TraceSpan span = Tracer.create(TRACE_NAME, REMOVE_STR + "byte")) {
			try (Auditable audit = Audit.audit(AUDIT_NAMES, new Object[] { REMOVE_STR + "byte", key })) {
				try (ObserveLogRecord obs = RedisObserveCollector.startSave("del", key)) {
					this.doJedisRequest((jedis) -> {
						jedis.del(key);
					}, "del", key);
				}
			}
		}
	}

   @Override
   public void remove(String[] keys) {
      CacheLimiter.checkCount();
      try (TraceSpan span = Tracer.create(TRACE_NAME, REMOVE_STR)) {
    	  try (Auditable audit = Audit.audit(AUDIT_NAMES, new Object[] { REMOVE_STR, keys })) {
    		  // The observation is labelled with the first key only, or with "" when keys is null
    		  // or empty.
    		  try (ObserveLogRecord obs = RedisObserveCollector.startSave("del", keys != null && keys.length > 0 ? keys[0] : "")) {
    			  span.addTag("keys", TruncateUtils.truncateKeys(keys));
    			  this.doJedisRequest((jedis) -> {
    				  // A client implementing MultiKeyCommands deletes all keys in one DEL; any
    				  // other client gets one DEL per key, so a failure partway leaves the earlier
    				  // keys already deleted.
    				  if (jedis instanceof MultiKeyCommands) {
    					  ((MultiKeyCommands)jedis).del(keys);
    				  } else {
    					  for (String key : keys) {
    						  jedis.del(key);
    					  }
    				  }
    			  }, "del", (Object[])keys);
    		  }
    	  }
      }
   }

   @Override
   public void remove(String type, String[] keys) {
      CacheLimiter.checkCount();
      try (TraceSpan span = Tracer.create(TRACE_NAME, OPT_REMOVE_TYPE)) {
    	  try (Auditable audit = Audit.audit(AUDIT_NAMES, new Object[] { OPT_REMOVE_TYPE, keys })) {
    		  try (ObserveLogRecord obs = RedisObserveCollector.startSave("hdel", type)) {
    			  span.addTag("type", type);
    			  span.addTag("keys", TruncateUtils.truncateKeys(keys));
    			  this.doJedisRequest((jedis) -> {
    				  // HDEL removes only the listed fields; Redis deletes the hash itself once
    				  // its last field is gone.
    				  jedis.hdel(type, keys);
    			  }, "hdel", type, keys);
    		  }
    	  }
      }
   }

   @Override
   public boolean contains(String key) {
      CacheLimiter.checkCount();
      try (TraceSpan span = Tracer.create(TRACE_NAME, CONTAINS_STR)) {
    	  try (Auditable audit = Audit.audit(AUDIT_NAMES, new Object[] { CONTAINS_STR, key })) {
    		  try (ObserveLogRecord obs = RedisObserveCollector.startQuery("exists", key)) {
    			  span.addTag("key", key);
    			  return this.doJedisRequestAndReturn((jedis) -> {
    				  return jedis.exists(key);
    			  }, "exists", key);
    		  }
    	  }
      }
   }

   @Override
   public void put(String type, String key, String value) {
      this.put(type, key, value, getDefaultTimeout());
   }

   @Override
   public void put(String type, String key, String value, int timeout, TimeUnit timeUnit) {
	   int timeoutSeconds = toExpireTime(timeout, timeUnit);
	   try (TraceSpan span = Tracer.create(TRACE_NAME, OPT_PUT_TYPE)) {
		   try (Auditable audit = Audit.audit(AUDIT_NAMES, new Object[] { OPT_PUT_TYPE, type, key })) {
			   try (ObserveLogRecord obs = RedisObserveCollector.startSave("hset", type)) {
				   span.addTag("type", type);
				   span.addTag("key", key);
				   span.addTag(VALUE, TruncateUtils.truncateValue(value));
				   // The counted size adds the field name to the value, whereas the plain string
				   // put counts only the value.
				   long valueSize = SizeUtils.size(value) + SizeUtils.size(key);
				   obs.setDataCount(valueSize);
				   span.addTag(VALUES_SIZE, valueSize + ADD_BYTE_STRING);
				   span.addTag("timeoutSeconds", String.valueOf(timeoutSeconds));
				   // Type, field and value all pass through the limiter here, unlike the map put,
				   // which encodes the type with UTF-8.
				   byte[] byteType = cacheValueLimiter.encode(type);
				   byte[] byteKey = cacheValueLimiter.encode(key);
				   byte[] byteValue = cacheValueLimiter.encode(value);
				   // Checks the single field/value pair against the per-item limit before the
				   // total-size check and before any client is fetched.
				   cacheValueLimiter.checkByteMapItemValue(type, byteKey, byteValue);
				   CacheLimiter.checkCountTotalSize(valueSize);
				   doJedisRequest((jedis) -> {
					   // As in the map put, the tracker wrapper is unwrapped before the type
					   // test. The fallback is HSET followed by a separate EXPIRE.
					   if (RedisTracker.getOriginalObject(jedis) instanceof XCacheJedisClient) {
						   // The Lua call receives the original strings, so the encoded bytes
						   // above serve only the fallback and the checks.
						   LuaManager.hset(jedis, type, key, value, timeoutSeconds);
					   } else {
						   jedis.hset(byteType, byteKey, byteValue);
						   // On the fallback each hset renews the whole hash's TTL, not just this
						   // field's.
						   _expireKey(jedis, type, timeoutSeconds);
					   }
				   }, "hsetex", type, key, value);
			   }
		   }
	   }
   }

   @Override
   public String get(String type, String key) {
      CacheLimiter.checkCount();
      try (TraceSpan span = Tracer.create(TRACE_NAME, OPT_GET_TYPE)) {
    	  try (Auditable audit = Audit.audit(AUDIT_NAMES, new Object[] { OPT_GET_TYPE, type, key })) {
    		  try (ObserveLogRecord obs = RedisObserveCollector.startQuery("hget", type)) {
    			  span.addTag("key", key);
    			  span.addTag("type", type);
    			  String value = this.doJedisRequestAndReturn((jedis) -> {
    				  return jedis.hget(type, key);
    			  }, "hget", type, key);
    			  // Measured after the call, so a missing field (null) is still recorded in the
    			  // observation.
    			  long valueSize = SizeUtils.size(value);
    			  obs.setDataCount(valueSize);
    			  span.addTag(VALUES_SIZE, valueSize + ADD_BYTE_STRING);
    			  return value;
    		  }
    	  }
      }
   }

   @Override
   public void remove(String type, String key) {
      CacheLimiter.checkCount();
      try (TraceSpan span = Tracer.create(TRACE_NAME, OPT_REMOVE_TYPE)) {
    	  try (Auditable audit = Audit.audit(AUDIT_NAMES, new Object[] { OPT_REMOVE_TYPE, type, key })) {
    		  try (ObserveLogRecord obs = RedisObserveCollector.startSave("hdel", type)) {
    			  span.addTag("key", key);
    			  span.addTag("type", type);
    			  this.doJedisRequest((jedis) -> {
    				  // The single field is wrapped in an array to match the varargs HDEL
    				  // signature.
    				  jedis.hdel(type, new String[] { key });
    			  }, "hdel", type, key);
    		  }
    	  }
      }
   }

   @Override
   public boolean contains(String type, String key) {
      CacheLimiter.checkCount();
      try (TraceSpan span = Tracer.create(TRACE_NAME, CONTAINS_STR)) {
    	  try (Auditable audit = Audit.audit(AUDIT_NAMES, new Object[] { CONTAINS_STR, type, key })) {
    		  try (ObserveLogRecord obs = RedisObserveCollector.startQuery("hexists", type)) {
    			  span.addTag("key", key);
    			  span.addTag("type", type);
    			  return this.doJedisRequestAndReturn((jedis) -> {
    				  // HEXISTS is false both for a missing field and for a missing hash.
    				  return jedis.hexists(type, key);
    			  }, "hexists", type, key);
    		  }
    	  }
      }
   }

   @Override
   public void removeType(String type) {
      CacheLimiter.checkCount();
      try (TraceSpan span = Tracer.create(TRACE_NAME, OPT_REMOVE_TYPE)) {
    	  try (Auditable audit = Audit.audit(AUDIT_NAMES, new Object[] { OPT_REMOVE_TYPE, type })) {
    		  try (ObserveLogRecord obs = RedisObserveCollector.startSave("del", type)) {
    			  span.addTag("type", type);
    			  this.doJedisRequest((jedis) -> {
    				  // DEL removes the whole key, whatever its Redis type.
    				  jedis.del(type);
    			  }, "del", type);
    		  }
    	  }
      }
   }

   @Override
   public Map<String, String> getAll(String type) {
      CacheLimiter.checkCount();
      try (TraceSpan span = Tracer.create(TRACE_NAME, "getAll")) {
    	  try (Auditable audit = Audit.audit(AUDIT_NAMES, new Object[] { "getAll", type })) {
    		  try (ObserveLogRecord obs = RedisObserveCollector.startQuery("hgetAll", type)) {
    			  span.addTag("type", type);
    			  return this.doJedisRequestAndReturn((jedis) -> {
    				  // HGETALL yields an empty map for a missing key.
    				  Map<String, String> values = jedis.hgetAll(type);
    				  long valueSize = SizeUtils.size(values);
    				  obs.setDataCount(valueSize);
    				  span.addTag(VALUES_SIZE, SizeUtils.size(values) + ADD_BYTE_STRING);
    				  CacheReturnValueCheckUtil.check(valueSize);
    				  return values;
    			  }, "hgetAll", type);
    		  }
    	  }
      }
   }

   @Override
   public List<String> getKeys(String type) {
      // A null prefix makes getKeysWithPrefix keep every field name.
      return this.getKeysWithPrefix(type, null);
   }

   @Override
   public List<String> getKeysWithPrefix(String type, String prefix) {
      CacheLimiter.checkCount();
      try (TraceSpan span = Tracer.create(TRACE_NAME, GET_KEYS_WITH_PREFIX)) {
    	  try (Auditable audit = Audit.audit(AUDIT_NAMES, new Object[] { GET_KEYS_WITH_PREFIX, type, prefix })) {
    		  try (ObserveLogRecord obs = RedisObserveCollector.startQuery("hkeys", type)) {
    			  span.addTag("type", type);
    			  if (prefix != null) {
    				  span.addTag("prefix", prefix);
    			  }
    			  return this.doJedisRequestAndReturn((jedis) -> {
    				  // All field names are fetched and filtered on this side, so the transfer
    				  // grows with the hash size rather than with the number of matches.
    				  Set<String> set = jedis.hkeys(type);
    				  // Guards against a null reply from the client; an empty hash normally comes
    				  // back as an empty set and yields an empty list below.
    				  if (set == null) {
    					  return Collections.emptyList();
    				  } else {
    					  List<String> result = new ArrayList<>();
    					  if (prefix == null) {
    						  result.addAll(set);
    					  } else {
    						  for (String key : set) {
    							  // Example: fields "a1", "a2" and "b1" with prefix "a" yield
    							  // ["a1", "a2"], in the set's iteration order.
    							  if (key.startsWith(prefix)) {
    								  result.add(key);
    							  }
    						  }
    					  }
    					  return result;
    				  }
    			  }, "hkeys", type);
    		  }
    	  }
      }
   }

   @Override
   public List<String> getKeysWithPrefix(String prefix) {
      // Unlike most methods here, this one makes no CacheLimiter check and adds no span tags.
      try (TraceSpan span = Tracer.create(TRACE_NAME, GET_KEYS_WITH_PREFIX)) {
    	  try (Auditable audit = Audit.audit(AUDIT_NAMES, new Object[] { GET_KEYS_WITH_PREFIX, prefix })) {
    		  try (ObserveLogRecord obs = RedisObserveCollector.startQuery("keys", prefix)) {
    			  return this.doJedisRequestAndReturn((jedis) -> {
    				  // KEYS treats its argument as a glob pattern over the whole keyspace, so
    				  // prefix "order:" becomes "order:*" and any *, ? or [ inside the prefix also
    				  // act as wildcards.
    				  Set<String> set = jedis.keys(prefix + "*");
    				  // A non-empty reply is copied into a new ArrayList; otherwise the shared
    				  // immutable empty list is returned.
    				  return set != null && !set.isEmpty() ? Lists.newArrayList(set) : Collections.emptyList();
    			  }, "keys", prefix + "*");
    		  }
    	  }
      }
   }

   @Override
   public void expireAfter(String keyOrType, int timeout, TimeUnit timeUnit) {
      // Both variants apply the expiry at once; this class has no deferred form.
      this.expireAfterImmediateEffect(keyOrType, timeout, timeUnit);
   }

   @Override
   public void expireAfterImmediateEffect(String keyOrType, int timeout, TimeUnit timeUnit) {
	   CacheLimiter.checkCount();
	   // A timeout that rounds down to zero seconds or below becomes the default rather than an
	   // immediate expiry.
	   int timeoutSeconds = toExpireTime(timeout, timeUnit);
	   // This path skips doJedisRequest: there is no trace, audit or observation, a Redis error is
	   // not turned into a KDException here, and try-with-resources closes the client.
	   try (JedisClient jedis = this.getJedis(CacheConfigKeys.getXCacheUrl(this.region))) {
		   // EXPIRE on an absent key changes nothing.
		   jedis.expire(keyOrType, timeoutSeconds);
	   }
   }

   /**
    * Sends EXPIRE whatever the value of seconds; compare expireByteKey, which skips non-positive
    * values.
    */
   private void _expireKey(JedisClient jedis, String key, int seconds) {
	   jedis.expire(key, seconds);
   }

   /**
    * Skips EXPIRE for zero or negative seconds, so the byte-key hash writes then leave the key's
    * current TTL, or lack of one, untouched.
    */
   private void expireByteKey(JedisClient jedis, byte[] key, int seconds) {
	   if (seconds > 0) {
		   jedis.expire(key, seconds);
	   }
   }

   @Override
   public int addList(String key, String[] values) {
      return this.addList(key, values, getDefaultTimeout());
   }

   @Override
   public int addList(String key, String[] values, int timeout, TimeUnit timeUnit) {
	   int timeoutSeconds = toExpireTime(timeout, timeUnit);
	   try (TraceSpan span = Tracer.create(TRACE_NAME, "addList")) {
		   try (Auditable audit = Audit.audit(AUDIT_NAMES, new Object[] { "addList", key })) {
			   try (ObserveLogRecord obs = RedisObserveCollector.startSave("rpush", key)) {
				   span.addTag("key", key);
				   span.addTag(VALUES, TruncateUtils.truncateValues(values));
				   long valueSize = SizeUtils.size(values);
				   obs.setDataCount(valueSize);
				   span.addTag(VALUES_SIZE, valueSize + ADD_BYTE_STRING);
				   // The key is encoded with UTF-8 directly, while the values go through the
				   // limiter.
				   byte[] byteKey = key.getBytes(StandardCharsets.UTF_8);
				   byte[][] byteValues = cacheValueLimiter.checkAndEncodeListValue(key, values);
				   CacheLimiter.checkCountTotalSize(valueSize);
				   return this.doJedisRequestAndReturn((jedis) -> {
					   // RPUSH appends at the tail and returns the list length after the push, not
					   // the number added: two values pushed onto a three-element list give 5.
					   Long size = jedis.rpush(byteKey, byteValues);
					   // EXPIRE follows every append, so each addList restarts the lifetime of the
					   // whole list.
					   _expireKey(jedis, key, timeoutSeconds);
					   return size.intValue();
				   }, "rpush", key, values);
			   }
		   }
	   }

   }

   @Override
   public int resetList(String key, String[] values, int timeout, TimeUnit timeUnit) {
	   int timeoutSeconds = toExpireTime(timeout, timeUnit);
	   try (TraceSpan span = Tracer.create(TRACE_NAME, "resetList")) {
		   try (Auditable audit = Audit.audit(AUDIT_NAMES, new Object[] { "resetList", key })) {
			   // The observation is labelled "rpush" even though the fallback also sends DEL.
			   try (ObserveLogRecord obs = RedisObserveCollector.startSave("rpush", key)) {
				   span.addTag("key", key);
				   span.addTag(VALUES, TruncateUtils.truncateValues(values));
				   long valueSize = SizeUtils.size(values);
				   obs.setDataCount(valueSize);
				   span.addTag(VALUES_SIZE, valueSize + ADD_BYTE_STRING);
				   CacheLimiter.checkCountTotalSize(valueSize);
				   // Only the total size is checked against the list limit; nothing is encoded
				   // because the commands below take Strings.
				   cacheValueLimiter.checkListSize(key, valueSize);
				   return this.doJedisRequestAndReturn((jedis) -> {
					   // Here the unwrapped client is tested against XCacheCommands, not
					   // XCacheJedisClient as in the hash writes; a match resets the list in one
					   // Lua call.
					   if (RedisTracker.getOriginalObject(jedis) instanceof XCacheCommands) {
						   return (int)LuaManager.resetList(jedis, key, values, timeoutSeconds);
					   } else {
						   Long size = 0L;
						   // DEL first so the list ends up holding exactly the given values; with
						   // null or empty values it is only deleted and 0 is returned.
						   jedis.del(key);
						   if (values != null && values.length > 0) {
							   size = jedis.rpush(key, values);
							   _expireKey(jedis, key, timeoutSeconds);
						   }

						   return size.intValue();
					   }
				   }, "del|rpush", key, values);
			   }
		   }
	   }

   }

   @Override
   public int insertList(String key, int index, String[] values) {
      try (TraceSpan span = Tracer.create(TRACE_NAME, "insertList")) {
    	  try (Auditable audit = Audit.audit(AUDIT_NAMES, new Object[] { "insertList", key, index })) {
    		  try (ObserveLogRecord obs = RedisObserveCollector.startSave("linsert", key)) {
    			  span.addTag("key", key);
    			  span.addTag(VALUES, TruncateUtils.truncateValues(values));
    			  long valueSize = SizeUtils.size(values);
    			  obs.setDataCount(valueSize);
    			  span.addTag(VALUES_SIZE, valueSize + ADD_BYTE_STRING);
    			  span.addTag(INDEX, "" + index);
    			  // Unlike addList, the key here goes through the limiter's encoding.
    			  byte[] byteKey = cacheValueLimiter.encode(key);
    			  byte[][] byteValues = cacheValueLimiter.checkAndEncodeListValue(key, values);
    			  CacheLimiter.checkCountTotalSize(valueSize);
    			  return this.doJedisRequestAndReturn((jedis) -> {
    				  // LINDEX returns the element now at index; negative indexes count from the
    				  // tail as in Redis, so -1 is the last element.
    				  byte[] pivot = jedis.lindex(byteKey, index);
    				  if (pivot == null) {
    					  // Thrown inside the lambda, so the caller receives it wrapped in a
    					  // KDException.
    					  throw new IndexOutOfBoundsException(String.format("index: %s", index));
    				  } else {
    					  // insert in the given order so the values keep it before the pivot
    					  for (int i = 0; i < byteValues.length; ++i) {
    						  // Example: list [a, b, c] with index 1 has pivot b; inserting [x, y]
    						  // gives [a, x, b, c] and then [a, x, y, b, c].
    						  jedis.linsert(byteKey, ListPosition.BEFORE, pivot, byteValues[i]);

    					  }

    					  // Returns how many values were inserted, not the new list length.
    					  return values.length;
    				  }
    			  }, "lindex|linsert", key, index, values);
    		  }
    	  }
	  }

   }

   @Override
   public String[] getList(String key) {
      // A length of Integer.MAX_VALUE reads to the end of any list; stop becomes 2147483646.
      return this.getList(key, 0, Integer.MAX_VALUE);
   }

   @Override
   public String[] getList(String key, int index, int length) {
	   CacheLimiter.checkCount();
	   try (TraceSpan span = Tracer.create(TRACE_NAME, "getList")) {
		   try (Auditable audit = Audit.audit(AUDIT_NAMES, new Object[] { "getList", key, index, length })) {
			   try (ObserveLogRecord obs = RedisObserveCollector.startQuery("lrange", key)) {
				   span.addTag("key", key);
				   span.addTag(INDEX, "" + index);
				   span.addTag("length", "" + length);
				   // Computed in long so it cannot wrap: index 5 with length Integer.MAX_VALUE
				   // gives 2147483651, whereas int arithmetic would go negative. Index 2 with
				   // length 3 gives stop 4, the elements at 2, 3 and 4 inclusive.
				   long stop = (long) index + length - 1;
				   return this.doJedisRequestAndReturn((jedis) -> {
					   // LRANGE clamps stop to the list's end, and a missing key yields an empty
					   // list.
					   List<String> result = jedis.lrange(key, index, stop);
					   long valueSize = SizeUtils.size(result);
					   obs.setDataCount(valueSize);
					   span.addTag(VALUES_SIZE, valueSize + ADD_BYTE_STRING);
					   CacheReturnValueCheckUtil.check(valueSize);
					   // The check above runs before conversion, so an over-limit result is
					   // rejected before the array is built.
					   return result.toArray(new String[result.size()]);
				   }, "lrange", key, index, stop);
			   }
		   }
	   }

   }

   @Override
   public void setListObject(String key, int index, String value) {
      try (TraceSpan span = Tracer.create(TRACE_NAME, "setListObject")) {
	      try (Auditable audit = Audit.audit(AUDIT_NAMES, new Object[] { "setListObject", key, index })) {
	    	  try (ObserveLogRecord obs = RedisObserveCollector.startSave("lset", key)) {
	    		  span.addTag("key", key);
	    		  span.addTag(VALUE, TruncateUtils.truncateValue(value));
	    		  long valueSize = SizeUtils.size(value);
	    		  obs.setDataCount(valueSize);
	    		  span.addTag(VALUES_SIZE, valueSize + ADD_BYTE_STRING);
	    		  span.addTag(INDEX, "" + index);
	    		  // The key is encoded with UTF-8 directly; only the value passes the limiter
	    		  // check.
	    		  byte[] byteKey = key.getBytes(StandardCharsets.UTF_8);
	    		  byte[] byteValue = cacheValueLimiter.checkAndEncodeStringValue(key, value);
	    		  // The String overload of checkCountTotalSize is used here, not the precomputed
	    		  // size.
	    		  CacheLimiter.checkCountTotalSize(value);
	    		  this.doJedisRequest((jedis) -> {
	    			  // LSET fails on an out-of-range index or a missing key; that error reaches
	    			  // the caller as a KDException.
	    			  jedis.lset(byteKey, index, byteValue);
	    		  }, "lset", key, index, value);
	    	  }
	      }
      }

   }

   @Override
   public String getListObject(String key, int index) {
	  CacheLimiter.checkCount();
      try (TraceSpan span = Tracer.create(TRACE_NAME, "getListObject")) {
    	  try (Auditable audit = Audit.audit(AUDIT_NAMES, new Object[] { "getListObject", key, index })) {
    		  try (ObserveLogRecord obs = RedisObserveCollector.startQuery("lindex", key)) {
    			  span.addTag("key", key);
    			  span.addTag(INDEX, "" + index);
    			  String value = this.doJedisRequestAndReturn((jedis) -> {
    				  // LINDEX yields null for an index outside the list.
    				  return jedis.lindex(key, index);
    			  }, "lindex", key, index);
    			  long valueSize = SizeUtils.size(value);
    			  obs.setDataCount(valueSize);
    			  span.addTag(VALUES_SIZE, valueSize + ADD_BYTE_STRING);
    			  return value;
    		  }
    	  }
      }
   }

   @Override
   public void removeListObject(String key, int index) {
      // Removing one element is the range case with length 1.
      this.removeListObjects(key, index, 1);
   }

   @Override
   public void removeListObjects(String key, int index, int length) {
      CacheLimiter.checkCount();
      try (TraceSpan span = Tracer.create(TRACE_NAME, "removeListObjects")) {
    	  try (Auditable audit = Audit.audit(AUDIT_NAMES, new Object[] { "removeListObjects", key, index, length })) {
    		  try (ObserveLogRecord obs = RedisObserveCollector.startSave("lrem", key)) {
    			  span.addTag("key", key);
    			  span.addTag(INDEX, "" + index);
    			  span.addTag("length", "" + length);
    			  // mark the range with a placeholder, then remove all placeholders
    			  String payload = "${del}";
  				  this.doJedisRequest((jedis) -> {
  					  // For a missing key only EXISTS is sent, so removing from an absent list
  					  // does nothing.
  					  if (jedis.exists(key)) {
  						  for(int i = 0; i < length; ++i) {
  							  // Example: [a, b, c, d] with index 1 and length 2 becomes [a,
  							  // ${del}, ${del}, d], and the LREM below leaves [a, d].
  							  jedis.lset(key, i + index, payload);
  						  }
  						  // A positive count makes LREM remove at most length matches, scanning
  						  // from the head.
  						  jedis.lrem(key, length, payload);
  					  }
  				  }, "exists|lset|lrem", key, index, length);
    		  }
    	  }
      }
   }

   @Override
   public int getListLength(String key) {
      CacheLimiter.checkCount();
      try (TraceSpan span = Tracer.create(TRACE_NAME, "getListLength")) {
    	  try (Auditable audit = Audit.audit(AUDIT_NAMES, new Object[] { "getListLength", key })) {
    		  try (ObserveLogRecord obs = RedisObserveCollector.startQuery("llen", key)) {
    			  span.addTag("key", key);
    			  return this.doJedisRequestAndReturn((jedis) -> {
    				  // LLEN reports 0 for a missing key.
    				  return jedis.llen(key).intValue();
    			  }, "llen", key);
    		  }
    	  }
      }
   }

   @Override
   public long inc(String key, int timeout, TimeUnit timeUnit) {
	  CacheLimiter.checkCount();
	  int timeoutSeconds = toExpireTime(timeout, timeUnit);
	  try (TraceSpan span = Tracer.create(TRACE_NAME, "inc")) {
		  try (Auditable audit = Audit.audit(AUDIT_NAMES, new Object[] { "inc", key })) {
			  try (ObserveLogRecord obs = RedisObserveCollector.startSave("incr", key)) {
				  span.addTag("key", key);
				  return this.doJedisRequestAndReturn((jedis) -> {
					  // INCR treats a missing key as 0, so the first call returns 1.
					  long v = jedis.incr(key);
					  // The expiry is renewed after every increment, so the counter lives
					  // timeoutSeconds past its latest change.
					  _expireKey(jedis, key, timeoutSeconds);
					  return v;
				  }, "incr", key);
			  }
		  }
	  }

   }

   @Override
   public long inc(String key) {
      CacheLimiter.checkCount();
      try (TraceSpan span = Tracer.create(TRACE_NAME, "inc")) {
    	  try (Auditable audit = Audit.audit(AUDIT_NAMES, new Object[] { "inc", key })) {
    		  try (ObserveLogRecord obs = RedisObserveCollector.startSave("incr", key)) {
    			  span.addTag("key", key);
    			  return this.doJedisRequestAndReturn((jedis) -> {
    				  // No EXPIRE here; the key keeps whatever TTL it already has.
    				  return jedis.incr(key);
    			  }, "incr", key);
    		  }
    	  }
      }
   }

   @Override
   public long incrBy(String key, int increaseValue) {
      CacheLimiter.checkCount();
      try (TraceSpan span = Tracer.create(TRACE_NAME, INCRBY_STR)) {
    	  try (Auditable audit = Audit.audit(AUDIT_NAMES, new Object[] { INCRBY_STR, key })) {
    		  try (ObserveLogRecord obs = RedisObserveCollector.startSave(INCRBY_STR, key)) {
    			  span.addTag("key", key);
    			  return this.doJedisRequestAndReturn((jedis) -> {
    				  // A negative increaseValue decrements; the audit records the key but not the
    				  // amount.
    				  return jedis.incrBy(key, increaseValue);
    			  }, INCRBY_STR, key, increaseValue);
    		  }
    	  }
      }

   }

   @Override
   public long decr(String key, int timeout, TimeUnit timeUnit) {
	  CacheLimiter.checkCount();
	  int timeoutSeconds = toExpireTime(timeout, timeUnit);
	  try (TraceSpan span = Tracer.create(TRACE_NAME, "decr")) {
		  try (Auditable audit = Audit.audit(AUDIT_NAMES, new Object[] { "decr", key })) {
			  try (ObserveLogRecord obs = RedisObserveCollector.startSave("decr", key)) {
				  span.addTag("key", key);
				  return this.doJedisRequestAndReturn((jedis) -> {
					  // DECR treats a missing key as 0, so the first call returns -1.
					  long v = jedis.decr(key);
					  // As in inc, each decrement renews the TTL.
					  _expireKey(jedis, key, timeoutSeconds);
					  return v;
				  }, "decr", key);
			  }
		  }
	  }

   }

   @Override
   public long decr(String key) {
      CacheLimiter.checkCount();
      try (TraceSpan span = Tracer.create(TRACE_NAME, "decr")) {
    	  try (Auditable audit = Audit.audit(AUDIT_NAMES, new Object[] { "decr", key })) {
    		  try (ObserveLogRecord obs = RedisObserveCollector.startSave("decr", key)) {
    			  span.addTag("key", key);
    			  return this.doJedisRequestAndReturn((jedis) -> {
    				  return jedis.decr(key);
    			  }, "decr", key);
    		  }
    	  }
      }
   }

   @Override
   public int addToSet(String setKey, String[] values) {
      return this.addToSet(setKey, values, getDefaultTimeout());
   }

   @Override
   public int addToSet(String setKey, String[] values, int timeout, TimeUnit timeUnit) {
	   int timeoutSeconds = toExpireTime(timeout,timeUnit);
	   try (TraceSpan span = Tracer.create(TRACE_NAME, ADD_TO_SET)) {
		   try (Auditable audit = Audit.audit(AUDIT_NAMES, new Object[] { ADD_TO_SET, setKey })) {
			   try (ObserveLogRecord obs = RedisObserveCollector.startSave("sadd", setKey)) {
				   span.addTag("key", setKey);
				   span.addTag(VALUES, TruncateUtils.truncateValues(values));
				   long valueSize = SizeUtils.size(values);
				   obs.setDataCount(valueSize);
				   span.addTag(VALUES_SIZE, valueSize + ADD_BYTE_STRING);
				   byte[] byteKey = cacheValueLimiter.encode(setKey);
				   // Set members are size-checked and encoded with the same limiter routine as
				   // list values.
				   byte[][] byteValues = cacheValueLimiter.checkAndEncodeListValue(setKey, values);
				   CacheLimiter.checkCountTotalSize(valueSize);
				   return this.doJedisRequestAndReturn((jedis) -> {
					   // SADD counts only members that were new: [a, a, b] on an empty set returns
					   // 2, and re-adding existing members returns 0.
					   Long size = jedis.sadd(byteKey, byteValues);
					   // EXPIRE runs even when nothing new was added, so any addToSet call
					   // restarts the set's lifetime.
					   _expireKey(jedis, setKey, timeoutSeconds);
					   return size.intValue();
				   }, "sadd", setKey, values);
			   }
		   }
	   }
   }

   @Override
   public void removeSetValues(String setKey, String[] values) {
      try (TraceSpan span = Tracer.create(TRACE_NAME, "removeSetValues")) {
    	  try (Auditable audit = Audit.audit(AUDIT_NAMES, new Object[] { "removeSetValues", setKey })) {
    		  try (ObserveLogRecord obs = RedisObserveCollector.startSave("srem", setKey)) {
    			  span.addTag("key", setKey);
    			  span.addTag(VALUES, TruncateUtils.truncateValues(values));
    			  long valueSize = SizeUtils.size(values);
    			  // The size is tagged on the span only; the observation gets no data count here.
    			  span.addTag(VALUES_SIZE, valueSize + ADD_BYTE_STRING);
    			  // This method makes the total-size check but no separate count check.
    			  CacheLimiter.checkCountTotalSize(valueSize);
    			  this.doJedisRequest((jedis) -> {
    				  // SREM ignores values that are not members.
    				  jedis.srem(setKey, values);
    			  }, "srem", setKey, values);
    		  }
    	  }
      }

   }

   @Override
   public int getSetLength(String key) {
      CacheLimiter.checkCount();
      try (TraceSpan span = Tracer.create(TRACE_NAME, "getSetLength")) {
    	  try (Auditable audit = Audit.audit(AUDIT_NAMES, new Object[] { "getSetLength", key })) {
    		  try (ObserveLogRecord obs = RedisObserveCollector.startQuery("scard", key)) {
    			  span.addTag("key", key);
    			  return this.doJedisRequestAndReturn((jedis) -> {
    				  return jedis.scard(key).intValue();
    			  }, "scard", key);
    		  }
    	  }
      }
   }

   @Override
   public String[] getSetValues(String setKey) {
      CacheLimiter.checkCount();
      try (TraceSpan span = Tracer.create(TRACE_NAME, "getSetValues")) {
    	  try (Auditable audit = Audit.audit(AUDIT_NAMES, new Object[] { "getSetValues", setKey })) {
    		  try (ObserveLogRecord obs = RedisObserveCollector.startQuery("smembers", setKey)) {
    			  span.addTag("key", setKey);
    			  return this.doJedisRequestAndReturn((jedis) -> {
    				  // SMEMBERS returns members in no defined order, and an empty set for a
    				  // missing key.
    				  Set<String> members = jedis.smembers(setKey);
    				  long valueSize = SizeUtils.size(members);
    				  obs.setDataCount(valueSize);
    				  span.addTag(VALUES_SIZE, valueSize + ADD_BYTE_STRING);
    				  CacheReturnValueCheckUtil.check(valueSize);
    				  return members.toArray(new String[members.size()]);
    			  }, "smembers", setKey);
    		  }
    	  }
      }
   }

   private void put(byte[] key, byte[] value) {
      // Reached from put(String, byte[]) after UTF-8 encoding of the key, with the default
      // timeout.
      this.put(key, value, getDefaultTimeout());
   }

   @Override
   public void put(byte[] key, byte[] value, int timeout) {
	   // Both checks run before the span opens, so an oversized item fails without a trace or
	   // audit record.
	   cacheValueLimiter.checkByteValue(key, value);
	   // Key and value are counted separately against the total size.
	   CacheLimiter.checkCountTotalSize(key);
	   CacheLimiter.checkCountTotalSize(value);
	   // The int timeout is taken as seconds and still falls back to the default when zero or
	   // negative.
	   int timeoutSeconds = toExpireTime(timeout, TimeUnit.SECONDS);
	   try (TraceSpan span = Tracer.create(TRACE_NAME, OPT_PUT + "byte")) {
		   try (Auditable audit = Audit.audit(AUDIT_NAMES, new Object[] { OPT_PUT + "byte", key })) {
			   try (ObserveLogRecord obs = RedisObserveCollector.startSave("setex", key)) {
				   span.addTag("timeout", "" + timeoutSeconds);
				   long valueSize = SizeUtils.byteSize(value);
				   obs.setDataCount(valueSize);
				   span.addTag(VALUES_SIZE, valueSize + ADD_BYTE_STRING);
				   this.doJedisRequest((jedis) -> {
					   jedis.setex(key, timeoutSeconds, value);
				   }, OPT_PUT + "byte", key, value, timeoutSeconds);
			   }
		   }
	   }

   }

   @Override
   public byte[] get(byte[] key) {
	  CacheLimiter.checkCount();
      try (TraceSpan span = Tracer.create(TRACE_NAME, "getbyte")) {
    	  try (Auditable audit = Audit.audit(AUDIT_NAMES, new Object[] { "getbyte", key })) {
    		  try (ObserveLogRecord obs = RedisObserveCollector.startQuery("get", key)) {
    			  byte[] value = this.doJedisRequestAndReturn((jedis) -> {
    				  return jedis.get(key);
    			  }, "get", key);
    			  // Measured after the call, so a missing key (null) is still recorded in the
    			  // observation.
    			  long valueSize = SizeUtils.byteSize(value);
    			  obs.setDataCount(valueSize);
    			  span.addTag(VALUES_SIZE, valueSize + ADD_BYTE_STRING);
    			  return value;
    		  }
    	  }
      }
   }

   @Override
   public void hset(String key, byte[] fieldName, byte[] fieldValue) {
      // Each String-key overload below encodes the key as UTF-8 and delegates to the byte[]
      // variant.
      this.hset(key.getBytes(StandardCharsets.UTF_8), fieldName, fieldValue);
   }

   @Override
   public void hset(String key, byte[] fieldName, byte[] fieldValue, int seconds) {
      this.hset(key.getBytes(StandardCharsets.UTF_8), fieldName, fieldValue, seconds);
   }

   @Override
   public void hmset(String key, Map<byte[], byte[]> hash) {
      this.hmset(key.getBytes(StandardCharsets.UTF_8), hash);
   }

   @Override
   public void hmset(String key, Map<byte[], byte[]> hash, int seconds) {
	   this.hmset(key.getBytes(StandardCharsets.UTF_8), hash, seconds);
   }

   @Override
   public byte[] hget(String key, byte[] fieldName) {
      return this.hget(key.getBytes(StandardCharsets.UTF_8), fieldName);
   }

   @Override
   public Map<byte[], byte[]> hgetAll(String key) {
      return this.hgetAll(key.getBytes(StandardCharsets.UTF_8));
   }

   @Override
   public List<byte[]> hmget(String key, byte[]... fieldNames) {
      return this.hmget(key.getBytes(StandardCharsets.UTF_8), fieldNames);
   }

   @Override
   public void put(String key, byte[] value) {
      this.put(key.getBytes(StandardCharsets.UTF_8), value);
   }

   @Override
   public void put(String key, byte[] value, int seconds) {
	   this.put(key.getBytes(StandardCharsets.UTF_8), value, seconds);
   }

   @Override
   public byte[] getByteValue(String key) {
      return this.get(key.getBytes(StandardCharsets.UTF_8));
   }

   private void hset(byte[] key, byte[] fieldName, byte[] fieldValue) {
      // Uses the default timeout, which expireByteKey applies only when it is above zero.
      this.hset(key, fieldName, fieldValue, getDefaultTimeout());
   }

   private void hset(byte[] key, byte[] fieldName, byte[] fieldValue, int seconds) {
	   try (TraceSpan span = Tracer.create(TRACE_NAME, "hset")) {
		   try (Auditable audit = Audit.audit(AUDIT_NAMES, new Object[] { "hset", key })) {
			   try (ObserveLogRecord obs = RedisObserveCollector.startSave("hset", key)) {
				   // Runs inside the open span, unlike the byte put, whose checks precede tracing.
				   cacheValueLimiter.checkByteMapItemValue(key, fieldName, fieldValue);
				   // Counted size is field name plus field value; the key is not included.
				   long valueSize = SizeUtils.byteSize(fieldValue) + SizeUtils.byteSize(fieldName);
				   obs.setDataCount(valueSize);
				   CacheLimiter.checkCountTotalSize(valueSize);
				   span.addTag(VALUES_SIZE, valueSize + ADD_BYTE_STRING);
				   this.doJedisRequest((jedis) -> {
					   jedis.hset(key, fieldName, fieldValue);
					   // Unlike the String-key writes, the seconds value never passes through
					   // toExpireTime, so zero means no EXPIRE at all.
					   expireByteKey(jedis, key, seconds);
				   }, "hset", key);
			   }
		   }
	   }

   }

   public void hmset(byte[] key, Map<byte[], byte[]> hash) {
      this.hmset(key, hash, getDefaultTimeout());
   }

   public void hmset(byte[] key, Map<byte[], byte[]> hash, int seconds) {
	   // A null or empty hash makes the whole method a no-op: no check, no trace and no command.
	   if (null != hash && !hash.isEmpty()) {
		   cacheValueLimiter.checkByteMapValue(key, hash);
		   // Checks the total byte size of all fields and values before the span opens.
		   CacheLimiter.checkCountTotalByteSize(hash);
		   try (TraceSpan span = Tracer.create(TRACE_NAME, "hmset")) {
			   try (Auditable audit = Audit.audit(AUDIT_NAMES, new Object[] { "hmset", key })) {
				   try (ObserveLogRecord obs = RedisObserveCollector.startSave("hmset", key)) {
					   long valueSize = SizeUtils.byteSize(hash);
					   obs.setDataCount(valueSize);
					   span.addTag(VALUES_SIZE, valueSize + ADD_BYTE_STRING);
					   this.doJedisRequest((jedis) -> {
						   jedis.hmset(key, hash);
						   // EXPIRE is skipped for non-positive seconds, the same rule as in the
						   // byte hset.
						   expireByteKey(jedis, key, seconds);
					   }, "hmset", key);
				   }
			   }
		   }

	   }
   }

   public byte[] hget(byte[] key, byte[] fieldName) {
		CacheLimiter.checkCount();
		try (TraceSpan span = Tracer.create(TRACE_NAME, "hget")) {
			try (Auditable audit = Audit.audit(AUDIT_NAMES, new Object[] { "hget", key })) {
				try (ObserveLogRecord obs = RedisObserveCollector.startQuery("hget", key)) {
					byte[] value = this.doJedisRequestAndReturn((jedis) -> {
						// A missing hash or field gives null, which is passed to the caller.
						return jedis.hget(key, fieldName);
					}, "hget", key);
					long valueSize = SizeUtils.byteSize(value);
					obs.setDataCount(valueSize);
					span.addTag(VALUES_SIZE, valueSize + ADD_BYTE_STRING);
					return value;
				}
			}
		}
   }

   public Map<byte[], byte[]> hgetAll(byte[] key) {
      CacheLimiter.checkCount();
      try (TraceSpan span = Tracer.create(TRACE_NAME, "hgetAll")) {
	      try (Auditable audit = Audit.audit(AUDIT_NAMES, new Object[] { "hgetAll", key })) {
			  try (ObserveLogRecord obs = RedisObserveCollector.startQuery("hgetAll", key)) {
				  return this.doJedisRequestAndReturn((jedis) -> {
							  Map<byte[], byte[]> values = jedis.hgetAll(key);
							  long valueSize = SizeUtils.byteSize(values);
							  obs.setDataCount(valueSize);
							  span.addTag(VALUES_SIZE, valueSize + ADD_BYTE_STRING);
							  // Runs inside the lambda, so any exception from this check is
							  // wrapped into a KDException.
							  CacheReturnValueCheckUtil.check(valueSize);
							  return values;
							  }, "hgetAll", key);
			  }
		  }
      	}
   }

   public List<byte[]> hmget(byte[] key, byte[]... fieldNames) {
      CacheLimiter.checkCount();
      try (TraceSpan span = Tracer.create(TRACE_NAME, "hmget")) {
    	  try (Auditable audit = Audit.audit(AUDIT_NAMES, new Object[] { "hmget", key })) {
    		  try (ObserveLogRecord obs = RedisObserveCollector.startQuery("hmget", key)) {
    			  return this.doJedisRequestAndReturn((jedis) -> {
    				  // One entry per requested field in request order, null where a field is
    				  // absent.
    				  List<byte[]> values = jedis.hmget(key, fieldNames);
    				  long valueSize = SizeUtils.byteSize(values);
    				  obs.setDataCount(valueSize);
    				  span.addTag(VALUES_SIZE, valueSize + ADD_BYTE_STRING);
    				  CacheReturnValueCheckUtil.check(valueSize);
    				  return values;
    			  }, "hmget", key);
    		  }
    	  }
      }

   }

   /**
    * Protected so a subclass can act on isBroken; this version ignores the flag and closes every
    * client the same way.
    */
   protected void release(JedisClient jedis, boolean isBroken) {
      if (jedis != null) {
         jedis.close();
      }
   }

   private static UnsupportedOperationException unSupportedException(String methodName) {
      // The method name in the message tells which unsupported operation was called.
      return new UnsupportedOperationException(String.format("XCache not supported this method[%s]", methodName));
   }

   private int toExpireTime(int timeout, TimeUnit timeUnit) {

		// TimeUnit.toSeconds truncates: 1500 milliseconds give 1 second, 999 milliseconds give 0
		// and so the default, and 90 minutes give 5400.
		int expire = (int) timeUnit.toSeconds(timeout);
		// Zero or negative results become the default, so passing 0 requests the default expiry
		// rather than an immediate one.
		if (expire <= 0) {
			expire = getDefaultTimeout();
		}
		return expire;
   }

   private int getDefaultTimeout() {
      // Integer.getInteger returns the fallback when the property is absent or not an integer; the
      // property is read anew on each call.
      return Integer.getInteger(DEFAULT_TIMEOUT_KEY, DEFAULT_TIMEOUT);// $NON-NLS-1$
   }

   static {
      // One hour, or 3600 seconds.
      DEFAULT_TIMEOUT = (int)TimeUnit.HOURS.toSeconds(1L);
   }
}
