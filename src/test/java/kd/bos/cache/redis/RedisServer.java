/*
 * Starts a throwaway redis-server for a test class and points the cache URL properties at it. The
 * constructor reserves a free loopback port. As a JUnit class rule, before() starts the process,
 * waits until it answers PING and only then sets the properties, and after() kills it. Tests reach
 * the server through new Jedis clients from jedis() or flushedJedis(). They read the server's EVAL
 * count to tell Lua paths from plain ones, and use the static log capture and polling helpers to
 * wait for background work.
 */
package kd.bos.cache.redis;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.rules.ExternalResource;

import redis.clients.jedis.Jedis;

/**
 * A redis-server of the test's own on a free loopback port, with the caches' URL properties
 * pointed at it: redis.sessionless.url, redis.sessionable.url and xcache.url.
 */
public class RedisServer extends ExternalResource {
    final int port;
    final String url;
    private Process process;

    public RedisServer() {
        // Binding port 0 lets the OS pick a free port; the socket is closed at once so
        // redis-server can bind the same number.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        url = "redis://127.0.0.1:" + port;
    }

    @Override
    protected void before() throws Exception {
        start();
        System.setProperty("redis.sessionless.url", url);
        System.setProperty("redis.sessionable.url", url);
        // The xcache URL uses its own scheme on the same port, so caches configured for xcache
        // reach this same server.
        System.setProperty("xcache.url", "xcache://127.0.0.1:" + port);
    }

    @Override
    protected void after() {
        stop();
    }

    void start() throws Exception {
        // An empty --save value and --appendonly no keep the server from writing snapshots or an
        // append log, so nothing persists between runs; output and errors both go to
        // target/redis-<port>.log.
        process = new ProcessBuilder("redis-server", "--port", String.valueOf(port), "--bind", "127.0.0.1",
                "--save", "", "--appendonly", "no").redirectOutput(new File("target/redis-" + port + ".log"))
                .redirectErrorStream(true).start();
        // Polls with PING up to 100 times, 50 ms apart, so startup gets roughly five seconds
        // before the class fails; each attempt opens and closes its own client.
        for (int i = 0; i < 100; i++) {
            try (Jedis jedis = jedis()) {
                jedis.ping();
                return;
            } catch (Exception e) {
                Thread.sleep(50);
            }
        }
        throw new IllegalStateException("redis-server did not start on port " + port);
    }

    void stop() {
        process.destroy();
        try {
            // Waiting for exit keeps the next class from starting while this process still runs;
            // an interrupt is set again on the thread rather than swallowed.
            process.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    Jedis jedis() {
        return new Jedis("127.0.0.1", port);
    }

    /**
     * A client of a server emptied for the next test.
     */
    Jedis flushedJedis() {
        // Flushes every database, so the test holding this client starts empty; the client stays
        // open for the caller to use.
        Jedis jedis = jedis();
        jedis.flushAll();
        return jedis;
    }

    /**
     * How many EVAL calls the server has run: the caches' Lua paths.
     */
    long evalCalls() {
        try (Jedis jedis = jedis()) {
            // INFO ends lines with CRLF; a line reads like cmdstat_eval:calls=5,usec=120, and
            // cutting the 19 characters of the prefix up to the first comma leaves 5.
            for (String line : jedis.info("commandstats").split("\r?\n")) {
                if (line.startsWith("cmdstat_eval:calls=")) {
                    return Long.parseLong(line.substring(19, line.indexOf(',')));
                }
            }
            // Redis lists a command in commandstats only once it has been called, so no line means
            // no EVAL has run yet.
            return 0;
        }
    }

    /**
     * The messages written from now on to the logger of the given class.
     */
    static List<String> captureLog(Class<?> clazz) {
        List<String> messages = new ArrayList<>();
        // The handler stays attached to the java.util.logging logger for the rest of the JVM and
        // keeps each record's unformatted message; publish may run on another thread, hence the
        // lock on the list.
        Logger.getLogger(clazz.getName()).addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                synchronized (messages) {
                    messages.add(record.getMessage());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return messages;
    }

    static void waitUntil(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before the deadline, so a true condition returns at once; on
        // timeout the method returns silently and the caller must assert the condition itself.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
    }
}
