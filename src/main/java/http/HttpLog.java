/*
 * Sends HTTP request log lines to the map logger under one tag, with switches to mute them and to
 * add failure details.
 */
package http;

import com.mapbox.mapboxsdk.log.Logger;

public class HttpLog {

    public static boolean enabled = true;
    public static boolean verbose = false;

    public static void log(int severity, String message) {
        if (enabled) {
            // Nothing is logged while enabled is false.
            Logger.log(severity, "Mbgl-HttpRequest", message);
        }
    }

    public static void logFailure(int type, String url, String message) {
        String reason;
        int severity;

        // severities are Android log priorities: 3 = debug, 4 = info, 5 = warn
        switch(type) {
            // Types 0 and 1 are named; any other value is treated as permanent.
            case 0: reason = "connection"; severity = 4; break;
            case 1: reason = "temporary"; severity = 3; break;
            default: reason = "permanent"; severity = 5; break;
        }

        // With verbose off the message is dropped, leaving a trailing space after the url.
        String output = String.format("Request failed due to a %s error: %s %s", reason, url, verbose ? message : "");

        HttpLog.log(severity, output);
    }

}
