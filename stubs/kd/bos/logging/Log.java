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
        logger.log(Level.SEVERE, message);
    }

    public void error(Throwable t) {
        logger.log(Level.SEVERE, t.getMessage(), t);
    }

    public void error(String message, Throwable t) {
        logger.log(Level.SEVERE, message, t);
    }

    public void warn(String message) {
        logger.log(Level.WARNING, message);
    }

    public void info(String message) {
        logger.log(Level.INFO, message);
    }

    public boolean isDebugEnabled() {
        return logger.isLoggable(Level.FINE);
    }

    public void debug(String message) {
        logger.log(Level.FINE, message);
    }

    public void debug(String message, Throwable t) {
        logger.log(Level.FINE, message, t);
    }
}
