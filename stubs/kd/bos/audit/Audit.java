/*
 * Stand-in for the platform's audit: records are written to the log, not sent to an audit server.
 */
package kd.bos.audit;

public final class Audit {

    public static Auditable audit(String names, Object... args) {
        return new Auditable(names, args);
    }

    private Audit() {
    }
}
