package mapmodule;

/**
 * Reports errors that would otherwise fail silently; in strict mode they are thrown as {@link StrictModeException}.
 */
public class ErrorReporter {

    /**
     * Volatile so that reportError, which takes no lock, sees the latest setting.
     */
    public static volatile boolean strictMode = false;

    public static synchronized void setStrictMode(boolean enabled) {
        strictMode = enabled;
    }

    /**
     * Outside strict mode, this overload and the others do nothing.
     */
    public static void reportError(String message) {
        if (strictMode) {
            throw new StrictModeException(message);
        }
    }

    public static void reportError(String message, Throwable ex) {
        if (strictMode) {
            throw new StrictModeException(String.format("%s - %s", message, ex));
        }
    }

    public static void reportError(Throwable ex) {
        if (strictMode) {
            throw new StrictModeException(String.format("%s", ex));
        }
    }
}
