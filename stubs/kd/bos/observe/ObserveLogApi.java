/*
 * Stand-in for the platform's observe log: records are written to the log, not sent to an
 * observe server.
 */
package kd.bos.observe;

import java.util.Map;

public final class ObserveLogApi {

    /**
     * @param context not used by this stand-in; the caches pass null
     */
    public static ObserveLogRecord startRecord(String app, String form, String metric, Object context,
            Map<String, String> labels) {
        return new ObserveLogRecord(app, form, metric, labels);
    }

    private ObserveLogApi() {
    }
}
