/*
 * Stand-in for the platform's trace span: keeps its tags and start time, and on close writes one
 * debug line with name, operation, tags and elapsed ms.
 */
package kd.bos.trace;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class TraceSpan implements AutoCloseable {
    private static final Log log = LogFactory.getLog(Tracer.class);
    private final String name;
    private final String operation;
    private final long start = System.currentTimeMillis();
    private final Map<String, String> tags = new LinkedHashMap<>();

    TraceSpan(String name, String operation) {
        this.name = name;
        this.operation = operation;
    }

    public void addTag(String key, String value) {
        tags.put(key, value);
    }

    @Override
    public void close() {
        if (log.isDebugEnabled()) {
            log.debug("trace " + name + " " + operation + " tags=" + tags + " cost="
                    + (System.currentTimeMillis() - start) + "ms");
        }
    }
}
