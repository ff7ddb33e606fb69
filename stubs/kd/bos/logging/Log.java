/*
 * Stand-in for the platform's logger: a thin logger over java.util.logging, with error at SEVERE,
 * warn at WARNING, info at INFO and debug at FINE.
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {
    private final Logger logger;

    Log(String name) {
        this.logger = Logger.getLogger(name);
    }

    public void error(String message) {
        log(Level.SEVERE, message, null);
    }

    public void error(Throwable t) {
        log(Level.SEVERE, t.getMessage(), t);
    }

    public void error(String message, Throwable t) {
        log(Level.SEVERE, message, t);
    }

    public void warn(String message) {
        log(Level.WARNING, message, null);
    }

    public void info(String message) {
        log(Level.INFO, message, null);
    }

    public boolean isDebugEnabled() {
        return logger.isLoggable(Level.FINE);
    }

    public void debug(String message) {
        log(Level.FINE, message, null);
    }

    public void debug(String message, Throwable t) {
        log(Level.FINE, message, t);
    }

    /**
     * Records the logger's name as the source, not this class.
     */
    private void log(Level level, String message, Throwable t) {
        logger.logp(level, logger.getName(), null, message, t);
    }
}
