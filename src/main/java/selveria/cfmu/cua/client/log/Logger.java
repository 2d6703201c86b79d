package selveria.cfmu.cua.client.log;

import java.util.Map;
import java.util.logging.Level;

/**
 * Log of the client stubs, handed on to the java.util.logging logger "selveria.cfmu.cua": errors
 * at WARNING, traces at FINE.
 */
public final class Logger {

    private static final java.util.logging.Logger LOGGER =
            java.util.logging.Logger.getLogger("selveria.cfmu.cua");

    private Logger() {
    }

    public static void log(String message) {
        LOGGER.log(Level.WARNING, message);
    }

    public static void log(String message, Throwable t) {
        LOGGER.log(Level.WARNING, message, t);
    }

    public static boolean traceEnabled() {
        return LOGGER.isLoggable(Level.FINE);
    }

    public static void trace(String message) {
        LOGGER.log(Level.FINE, message);
    }

    public static void trace(String message, Map<String, Object> properties) {
        LOGGER.log(Level.FINE, message + " " + properties);
    }
}
