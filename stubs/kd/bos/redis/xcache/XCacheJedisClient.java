/*
 * Stand-in for the platform's XCache client. The XCache server cannot be had, so the endpoint
 * named by an xcache://host:port URL is served by a plain redis-server.
 */
package kd.bos.redis.xcache;

import java.net.URI;

import kd.bos.redis.JedisClient;

public class XCacheJedisClient extends JedisClient implements XCacheCommands {

    public XCacheJedisClient(URI uri) {
        super(uri);
    }
}
