package kd.bos.cache.redis;

import java.nio.charset.StandardCharsets;
import java.util.List;

import com.google.common.hash.Hashing;

/**
 * Maps each key to one of a fixed list of buckets, always the same one for the same key.
 */
public class ConsistentHashingBucket {
    private final List<String> buckets;

    public ConsistentHashingBucket(List<String> buckets) {
        this.buckets = buckets;
    }

    public List<String> getBuckets() {
        return buckets;
    }

    public String getBucket(String key) {
        int index = Hashing.consistentHash(Hashing.murmur3_32_fixed().hashString(key, StandardCharsets.UTF_8), buckets.size());
        return buckets.get(index);
    }
}
