package kd.bos.cache.redis.lua;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.redis.JedisClient;

/**
 * Writes that set their expiry in the same step: each runs one Lua script with EVAL. ARGV[1] is
 * the timeout in seconds, the rest the values.
 */
public final class LuaManager {
    private static final String HSET_EXPIRE = "for i = 2, #ARGV, 2 do redis.call('HSET', KEYS[1], ARGV[i], ARGV[i + 1]) end "
            + "redis.call('EXPIRE', KEYS[1], ARGV[1]) return 1";
    private static final String RESET_LIST = "redis.call('DEL', KEYS[1]) local n = 0 "
            + "for i = 2, #ARGV do n = redis.call('RPUSH', KEYS[1], ARGV[i]) end "
            + "if n > 0 then redis.call('EXPIRE', KEYS[1], ARGV[1]) end return n";

    public static void hmset(JedisClient jedis, String key, Map<String, String> keyValues, int seconds) {
        List<String> args = new ArrayList<>();
        args.add(String.valueOf(seconds));
        for (Map.Entry<String, String> entry : keyValues.entrySet()) {
            args.add(entry.getKey());
            args.add(entry.getValue());
        }
        jedis.eval(HSET_EXPIRE, key, args);
    }

    public static void hset(JedisClient jedis, String key, String field, String value, int seconds) {
        jedis.eval(HSET_EXPIRE, key, Arrays.asList(String.valueOf(seconds), field, value));
    }

    /**
     * @return the new length of the list, 0 when there are no values
     */
    public static long resetList(JedisClient jedis, String key, String[] values, int seconds) {
        List<String> args = new ArrayList<>();
        args.add(String.valueOf(seconds));
        if (values != null) {
            args.addAll(Arrays.asList(values));
        }
        return (Long) jedis.eval(RESET_LIST, key, args);
    }

    private LuaManager() {
    }
}
