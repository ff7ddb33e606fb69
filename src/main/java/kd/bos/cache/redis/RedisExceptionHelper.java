package kd.bos.cache.redis;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

import redis.clients.jedis.exceptions.JedisConnectionException;

/**
 * Builds the error code and message that the caches rethrow a failure with.
 */
public final class RedisExceptionHelper {

    /**
     * A KDException keeps its own code and message. A connection failure gives
     * redisNotAvailable, any other failure redisError, with a message naming the operation, the
     * URL and the arguments.
     */
    public static Pair<ErrorCode, String> buildJedisExceptionInfo(Exception e, String opt, String url, Object... args) {
        if (e instanceof KDException) {
            return new Pair<>(((KDException) e).getErrorCode(), e.getMessage());
        }
        ErrorCode code = e instanceof JedisConnectionException ? BosErrorCode.redisNotAvailable : BosErrorCode.redisError;
        String message = "redis " + opt + " failed on " + url + ", args " + text(args) + ": " + e.getMessage();
        return new Pair<>(code, message);
    }

    /**
     * Byte arrays are shown as UTF-8 text, and each value is cut short.
     */
    private static String text(Object arg) {
        if (arg instanceof Object[]) {
            return Arrays.stream((Object[]) arg).map(RedisExceptionHelper::text).collect(Collectors.joining(", ", "[", "]"));
        }
        String text = arg instanceof byte[] ? new String((byte[]) arg, StandardCharsets.UTF_8) : String.valueOf(arg);
        return TruncateUtils.truncateValue(text);
    }

    private RedisExceptionHelper() {
    }
}
