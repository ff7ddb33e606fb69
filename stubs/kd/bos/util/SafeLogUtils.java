/*
 * Stand-in for the platform's safe logging helper: writes to the given class's Log.
 */
package kd.bos.util;

import kd.bos.logging.LogFactory;

public final class SafeLogUtils {

    public static void error(Class<?> clazz, String message, Throwable t) {
        LogFactory.getLog(clazz).error(message, t);
    }

    public static void info(Class<?> clazz, String message) {
        LogFactory.getLog(clazz).info(message);
    }

    /**
     * For failures that are expected and handled: written at the lowest (debug) level.
     */
    public static void none(Class<?> clazz, String message, Throwable t) {
        LogFactory.getLog(clazz).debug(message, t);
    }

    private SafeLogUtils() {
    }
}
