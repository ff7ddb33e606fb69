package kd.bos.cache.redis;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import kd.bos.observe.ObserveLogApi;
import kd.bos.observe.ObserveLogRecord;

/**
 * Observability collector for Redis get/set paths.
 * Call startSave/startQuery when entering get/set.
 */
public class RedisObserveCollector {
    private static final String APP = "bos";
    private static final String FORM = "cache";
    private static final String METRIC_SAVE = "bos_corelib_redis_save";
    private static final String METRIC_QUERY = "bos_corelib_redis_query";

    /** Save: cost threshold of 10ms */
    private static final long SAVE_COST_THRESHOLD_MS = 10L;
    /** Save: data count threshold of 100KB */
    private static final long SAVE_DATACOUNT_THRESHOLD = 100 * 1024L;

    /** Query: cost threshold of 10ms */
    private static final long QUERY_COST_THRESHOLD_MS = 10L;
    /** Query: data count threshold of 1MB */
    private static final long QUERY_DATACOUNT_THRESHOLD = 1024 * 1024L;

    /**
     * Start redis save observability record.
     * Thresholds: dataCount 100KB, cost 10ms.
     *
     * @param command Redis command name, e.g. SET, HMSET
     * @param key     cache key (shared for batch operations)
     */
    public static ObserveLogRecord startSave(String command, String key) {
        // Capacity 4 holds the two labels without resizing (threshold 3).
        Map<String, String> labels = new HashMap<>(4);
        labels.put("command", command);
        // A null key is stored as "" so the labels map never holds a null value. Keep the byte[]
        // overload in step with this.
        labels.put("key", key == null ? "" : key);
        ObserveLogRecord record = ObserveLogApi.startRecord(
                APP, FORM, METRIC_SAVE, null, labels);
        record.setCostThreshold(SAVE_COST_THRESHOLD_MS);
        // Save limit is 100 * 1024 = 102400; a query allows 1048576. Both calls come after
        // startRecord because they change the record it returns.
        record.setDataCountThreshold(SAVE_DATACOUNT_THRESHOLD);
        return record;
    }

    /**
     * Start redis save observability record.
     * The key is decoded as UTF-8.
     *
     * @param command Redis command name
     * @param key     cache key byte array
     */
    public static ObserveLogRecord startSave(String command, byte[] key) {
        // A null byte key stays null here, so it ends up as an empty "key" label. Bytes that are
        // not valid UTF-8 are replaced, so the label may not match the raw key exactly.
        return startSave(command, key == null ? null : new String(key, StandardCharsets.UTF_8));
    }

    /**
     * Start redis query observability record.
     * Thresholds: dataCount 1MB, cost 10ms.
     *
     * @param command Redis command name, e.g. GET, HGETALL
     * @param key     cache key (shared for batch operations)
     */
    public static ObserveLogRecord startQuery(String command, String key) {
        Map<String, String> labels = new HashMap<>(4);
        labels.put("command", command);
        labels.put("key", key == null ? "" : key);
        ObserveLogRecord record = ObserveLogApi.startRecord(
                APP, FORM, METRIC_QUERY, null, labels);
        record.setCostThreshold(QUERY_COST_THRESHOLD_MS);
        record.setDataCountThreshold(QUERY_DATACOUNT_THRESHOLD);
        return record;
    }

    /**
     * Start redis query observability record.
     * The key is decoded as UTF-8.
     *
     * @param command Redis command name
     * @param key     cache key byte array
     */
    public static ObserveLogRecord startQuery(String command, byte[] key) {
        return startQuery(command, key == null ? null : new String(key, StandardCharsets.UTF_8));
    }

    /**
     * Only static factory methods are exposed, so instances are never created.
     */
    private RedisObserveCollector() {
    }
}
