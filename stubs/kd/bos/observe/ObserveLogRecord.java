/*
 * Stand-in for the platform's observe record: on close writes one observe line when the cost or
 * the data count reached its threshold, and nothing otherwise.
 */
package kd.bos.observe;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ObserveLogRecord implements AutoCloseable {
    private static final Log log = LogFactory.getLog(ObserveLogApi.class);
    private final String app;
    private final String form;
    private final String metric;
    private final Map<String, String> labels;
    private final long start = System.currentTimeMillis();
    private long costThreshold;
    private long dataCountThreshold;
    private long dataCount;

    ObserveLogRecord(String app, String form, String metric, Map<String, String> labels) {
        this.app = app;
        this.form = form;
        this.metric = metric;
        this.labels = labels;
    }

    public void setCostThreshold(long costThresholdMs) {
        this.costThreshold = costThresholdMs;
    }

    public void setDataCountThreshold(long dataCountThreshold) {
        this.dataCountThreshold = dataCountThreshold;
    }

    public void setDataCount(long dataCount) {
        this.dataCount = dataCount;
    }

    @Override
    public void close() {
        long cost = System.currentTimeMillis() - start;
        if (cost >= costThreshold || dataCount >= dataCountThreshold) {
            log.info("observe app=" + app + " form=" + form + " metric=" + metric + " labels=" + labels
                    + " cost=" + cost + "ms dataCount=" + dataCount);
        }
    }
}
