/*
 * Stand-in for the platform's XCache command set. Nothing calls one of its commands, so it only
 * marks a client as talking to an XCache endpoint.
 */
package kd.bos.redis.xcache;

public interface XCacheCommands {
}
