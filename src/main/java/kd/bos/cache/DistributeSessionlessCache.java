/*
 * Declares the shared cache operations that belong to no session: plain string keys, named hashes,
 * lists, counters, sets, and raw byte keys and fields. Overloads tell these kinds apart by
 * argument types. One String key works on a plain value, while a String followed by a Map, or by a
 * second String and a value, works on a hash. Each timed write has a plain-int form that forwards
 * to the TimeUnit form in seconds. Pipelining is optional: by default entering it throws, leaving
 * it does nothing and no replies come back.
 */
package kd.bos.cache;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * A distributed cache shared by all sessions: strings, hashes ("type" names the hash), lists,
 * counters, sets and byte values. Timeouts given as a plain int are seconds.
 */
public interface DistributeSessionlessCache {

    void put(String key, String value);

    void put(String key, String value, int timeout, TimeUnit timeUnit);

    default void put(String key, String value, int timeoutSeconds) {
        put(key, value, timeoutSeconds, TimeUnit.SECONDS);
    }

    String get(String key);

    /**
     * Reads the given fields of hash type; here the first argument is the hash name, not a key as
     * in get(String).
     */
    List<String> get(String type, String[] keys);

    void put(String type, Map<String, String> keyValues);

    void put(String type, Map<String, String> keyValues, int timeout, TimeUnit timeUnit);

    default void put(String type, Map<String, String> keyValues, int timeoutSeconds) {
        put(type, keyValues, timeoutSeconds, TimeUnit.SECONDS);
    }

    Object eval(String luaScripts, String luaKey, List<String> args);

    void remove(String key);

    void remove(String[] keys);

    /**
     * Removes fields from hash type, whereas remove(String[]) deletes whole keys.
     */
    void remove(String type, String[] keys);

    boolean contains(String key);

    /**
     * Sets one field of hash type; put(String, String) with just two strings would instead be a
     * key and its value.
     */
    void put(String type, String key, String value);

    void put(String type, String key, String value, int timeout, TimeUnit timeUnit);

    default void put(String type, String key, String value, int timeoutSeconds) {
        put(type, key, value, timeoutSeconds, TimeUnit.SECONDS);
    }

    String get(String type, String key);

    void remove(String type, String key);

    boolean contains(String type, String key);

    void removeType(String type);

    Map<String, String> getAll(String type);

    List<String> getKeys(String type);

    List<String> getKeysWithPrefix(String type, String prefix);

    /**
     * Searches plain keys by prefix; getKeysWithPrefix(String, String) searches the fields of one
     * hash.
     */
    List<String> getKeysWithPrefix(String prefix);

    void expireAfter(String keyOrType, int timeout, TimeUnit timeUnit);

    void expireAfterImmediateEffect(String keyOrType, int timeout, TimeUnit timeUnit);

    int addList(String listName, String[] values);

    int addList(String listName, String[] values, int timeout, TimeUnit timeUnit);

    default int addList(String listName, String[] values, int timeoutSeconds) {
        return addList(listName, values, timeoutSeconds, TimeUnit.SECONDS);
    }

    int resetList(String listName, String[] values, int timeout, TimeUnit timeUnit);

    int insertList(String listName, int index, String[] values);

    String[] getList(String listName);

    String[] getList(String listName, int index, int length);

    void setListObject(String listName, int index, String value);

    String getListObject(String listName, int index);

    void removeListObject(String listName, int index);

    void removeListObjects(String listName, int index, int length);

    int getListLength(String listName);

    long inc(String key, int timeout, TimeUnit timeUnit);

    long inc(String key);

    long incrBy(String key, int number);

    long decr(String key, int timeout, TimeUnit timeUnit);

    long decr(String key);

    int addToSet(String setName, String[] values);

    int addToSet(String setName, String[] values, int timeout, TimeUnit timeUnit);

    default int addToSet(String setName, String[] values, int timeoutSeconds) {
        return addToSet(setName, values, timeoutSeconds, TimeUnit.SECONDS);
    }

    void removeSetValues(String setName, String[] values);

    int getSetLength(String setName);

    String[] getSetValues(String setName);

    void put(byte[] key, byte[] value, int timeoutSeconds);

    byte[] get(byte[] key);

    void hset(String key, byte[] field, byte[] value);

    void hset(String key, byte[] field, byte[] value, int timeoutSeconds);

    void hmset(String key, Map<byte[], byte[]> hash);

    void hmset(String key, Map<byte[], byte[]> hash, int timeoutSeconds);

    byte[] hget(String key, byte[] field);

    Map<byte[], byte[]> hgetAll(String key);

    List<byte[]> hmget(String key, byte[]... fields);

    /**
     * A byte[] value picks this overload; put("k", null) does not compile because null fits the
     * String, Map and byte[] forms alike.
     */
    void put(String key, byte[] value);

    void put(String key, byte[] value, int timeoutSeconds);

    byte[] getByteValue(String key);

    void remove(byte[] key);

    /**
     * Pipelining is not offered unless a cache overrides this.
     */
    default void pipelinedMode() {
        throw new UnsupportedOperationException("pipelinedMode");
    }

    default void singleMode() {
    }

    /**
     * With no pipeline nothing is queued, so the default reply list is empty rather than an error.
     */
    default List<Object> syncAndReturn() {
        return Collections.emptyList();
    }
}
