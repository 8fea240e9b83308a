// Stand-in for the host platform: hands out loggers that write through java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Gives each class a java.util.logging logger under the class name. Info maps to INFO, debug to
 * FINE and errors to SEVERE, and fill replaces the "{}" placeholders with the arguments in order.
 */
public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        Logger logger = Logger.getLogger(clazz.getName());
        return new Log() {
            @Override
            public void info(String format, Object... args) {
                if (logger.isLoggable(Level.INFO)) {
                    logger.info(fill(format, args));
                }
            }

            @Override
            public void debug(String format, Object... args) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine(fill(format, args));
                }
            }

            @Override
            public void error(Throwable t) {
                logger.log(Level.SEVERE, t.getMessage(), t);
            }

            @Override
            public void error(String message) {
                logger.severe(message);
            }

            @Override
            public void error(String message, Throwable t) {
                logger.log(Level.SEVERE, message, t);
            }
        };
    }

    private static String fill(String format, Object... args) {
        StringBuilder sb = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = format.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            sb.append(format, from, at).append(arg);
            from = at + 2;
        }
        return sb.append(format.substring(from)).toString();
    }
}
