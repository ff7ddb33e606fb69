/*
 * Stand-in for the platform's log factory: a Log named after the class.
 */
package kd.bos.logging;

public final class LogFactory {

    public static Log getLog(Class<?> clazz) {
        return new Log(clazz.getName());
    }

    private LogFactory() {
    }
}
