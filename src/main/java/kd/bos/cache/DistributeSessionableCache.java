package kd.bos.cache;

import java.util.List;
import java.util.Map;

/**
 * A distributed cache of per-session data: one hash of keys and values for each session id.
 */
public interface DistributeSessionableCache {

    void put(String sessionId, String key, String value);

    void put(String sessionId, Map<String, String> keyValues);

    String get(String sessionId, String key);

    List<String> get(String sessionId, String[] keys);

    Map<String, String> getAll(String sessionId);

    boolean contains(String sessionId, String key);

    List<String> getKeys(String sessionId);

    List<String> getKeysWithPrefix(String sessionId, String prefix);

    void remove(String sessionId, String key);

    void remove(String sessionId, String[] keys);

    void remove(String sessionId);

    void expireAfter(String sessionId, int second);
}
