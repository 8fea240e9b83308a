// Stand-in for the host platform: the logger interface ("{}" placeholders).
package kd.bos.logging;

public interface Log {

    void info(String format, Object... args);

    void debug(String format, Object... args);

    void error(String message);

    void error(String message, Throwable t);

    void error(Throwable t);
}
