package in.dortarix.godel.core;

/**
 * The session's logging state; the browser fragment resets it with the other singletons.
 */
public class LoggingUtil {
    private static LoggingUtil instance;

    public static synchronized LoggingUtil getInstance() {
        if (instance == null) {
            instance = new LoggingUtil();
        }
        return instance;
    }

    public void resetSingleton() {
        synchronized (LoggingUtil.class) {
            instance = null;
        }
    }
}
