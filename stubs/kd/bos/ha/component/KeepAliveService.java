/*
 * Stand-in for the platform's keep-alive service: from the first registration on, one daemon
 * thread runs every listener every few seconds and records the outcome in ComponentStatusManager.
 */
package kd.bos.ha.component;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public final class KeepAliveService {
    private static final long PERIOD_MS = 2000L;
    private static final List<KeepAliveListener> listeners = new CopyOnWriteArrayList<>();
    private static Timer timer;

    public static synchronized void registerKeepAliveListener(KeepAliveListener listener) {
        listeners.add(listener);
        if (timer == null) {
            timer = new Timer("keep-alive", true);
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    checkAll();
                }
            }, 0L, PERIOD_MS);
        }
    }

    private static void checkAll() {
        for (KeepAliveListener listener : listeners) {
            boolean failed = false;
            try {
                listener.check();
            } catch (Exception e) {
                failed = true;
            }
            ComponentStatusManager.setException(listener.getUrl(), failed);
        }
    }

    private KeepAliveService() {
    }
}
