/*
 * Stand-in for the platform's audit record: on close writes one debug line with the names, the
 * arguments (byte arrays as text) and elapsed ms.
 */
package kd.bos.audit;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class Auditable implements AutoCloseable {
    private static final Log log = LogFactory.getLog(Audit.class);
    private final String names;
    private final Object[] args;
    private final long start = System.currentTimeMillis();

    Auditable(String names, Object[] args) {
        this.names = names;
        this.args = args;
    }

    @Override
    public void close() {
        if (log.isDebugEnabled()) {
            log.debug("audit " + names + " " + text(args) + " cost=" + (System.currentTimeMillis() - start) + "ms");
        }
    }

    private static String text(Object arg) {
        if (arg instanceof byte[]) {
            return new String((byte[]) arg, StandardCharsets.UTF_8);
        }
        if (arg instanceof Object[]) {
            return Arrays.stream((Object[]) arg).map(Auditable::text).collect(Collectors.joining(", ", "[", "]"));
        }
        return String.valueOf(arg);
    }
}
