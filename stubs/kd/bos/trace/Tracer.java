/*
 * Stand-in for the platform's tracer: spans are written to the log, not sent to a trace server.
 */
package kd.bos.trace;

public final class Tracer {

    public static TraceSpan create(String name, String operation) {
        return new TraceSpan(name, operation);
    }

    private Tracer() {
    }
}
