/*
 * Static logging front end over android.util.Log that keeps two pieces of shared state, a debug
 * flag and the signed-in user id. Debug-level calls pass through the flag, info calls always log,
 * and warning and error calls prefix the stored id. The many alias methods all funnel into log,
 * info, warn or error.
 */
package app.ui.fragments;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.zendelix.sdk.objects.ooi.verbose.User;

/** App log: debug lines only in debuggable builds; warnings and errors carry the signed-in user id. */
public class Logger2 {

    /**
     * Starts true, so debug lines written before init are kept; init then sets it from
     * FLAG_DEBUGGABLE.
     */
    private static boolean debug = true;
    private static String userId;

    public static void init(Context context) {
        debug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static void setUser(User user) {
        // A null user clears the id, so later warnings and errors carry no prefix.
        userId = user != null ? user.getId() : null;
    }

    private static String withUser(String message) {
        // For example, id "42" and message "failed" give "[42] failed".
        return userId != null ? "[" + userId + "] " + message : message;
    }

    public static void log(String tag, String message) {
        // String.valueOf writes a null message as the text "null".
        if (debug) Log.d(tag, String.valueOf(message));
    }

    public static void log(String message) { log("App", message); }

    public static void d(String tag, String message) { log(tag, message); }

    public static void debug(String tag, String message) { log(tag, message); }

    public static void debug(String message) { log("App", message); }

    public static void logDebug(String message) { log("App", message); }

    public static void info(String tag, String message) { Log.i(tag, String.valueOf(message)); }

    public static void logInfo(String message) { info("App", message); }

    public static void warn(String tag, String message) { Log.w(tag, withUser(message)); }

    public static void warning(String tag, String message) { warn(tag, message); }

    public static void logWarning(String tag, String message) { warn(tag, message); }

    public static void error(String tag, String message) { Log.e(tag, withUser(message)); }

    public static void e(String tag, String message) { error(tag, message); }

    public static void logError(String tag, String message) { error(tag, message); }
}
