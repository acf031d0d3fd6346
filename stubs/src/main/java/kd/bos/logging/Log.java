// Stand-in for the platform interface kd.bos.logging.Log.
package kd.bos.logging;

/**
 * A logger.
 */
public interface Log {

    /**
     * Only info and error are declared in this stub; the platform's Log also has warn and debug.
     */
    void info(String message);

    void error(String message);

    void error(String message, Throwable t);
}
