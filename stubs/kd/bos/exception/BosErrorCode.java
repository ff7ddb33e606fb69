/*
 * Stand-in for the platform's error codes: the ones the caches throw. Each message is its single
 * argument, so a KDException rethrown with its own message keeps that message unchanged.
 */
package kd.bos.exception;

public final class BosErrorCode {
    public static final ErrorCode redisWrite = new ErrorCode("bos.redisWrite", "{0}");
    public static final ErrorCode redisNotAvailable = new ErrorCode("bos.redisNotAvailable", "{0}");
    public static final ErrorCode redisError = new ErrorCode("bos.redisError", "{0}");
    public static final ErrorCode redisOverLimit = new ErrorCode("bos.redisOverLimit", "{0}");

    private BosErrorCode() {
    }
}
