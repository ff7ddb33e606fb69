/*
 * Stand-in for the platform's component status: the addresses whose last keep-alive check failed.
 */
package kd.bos.ha.component;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ComponentStatusManager {
    private static final Set<String> exceptionUrls = ConcurrentHashMap.newKeySet();

    public static boolean isException(String url) {
        return exceptionUrls.contains(url);
    }

    static void setException(String url, boolean exception) {
        if (exception) {
            exceptionUrls.add(url);
        } else {
            exceptionUrls.remove(url);
        }
    }

    private ComponentStatusManager() {
    }
}
