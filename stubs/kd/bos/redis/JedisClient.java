/*
 * Stand-in for the platform's Redis client: a plain Jedis connection to one URL, plus the eval
 * form that the caches call. close() ends the connection.
 */
package kd.bos.redis;

import java.net.URI;
import java.util.Collections;
import java.util.List;

import redis.clients.jedis.Jedis;

public class JedisClient extends Jedis {

    public JedisClient(URI uri) {
        super(uri);
    }

    /**
     * Runs the script with key as its single KEYS entry.
     */
    public Object eval(String script, String key, List<String> args) {
        return eval(script, Collections.singletonList(key), args);
    }
}
