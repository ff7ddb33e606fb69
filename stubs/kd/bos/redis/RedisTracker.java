/*
 * Stand-in for the platform's client tracker. Nothing here wraps clients, so the original object
 * is the one given.
 */
package kd.bos.redis;

public final class RedisTracker {

    public static Object getOriginalObject(Object client) {
        return client;
    }

    private RedisTracker() {
    }
}
