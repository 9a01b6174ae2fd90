package http;

public class UrlUtils {

    // Append Mapbox query parameter to identify requests made while on an offline render
    public static String appendQueryParams(String host, String url, int sessionCount, boolean offlineUsage) {
        if (isMapboxHost(host)) {
            // The separator is "?" only when sessionCount is 0; with offlineUsage false the URL
            // still gains a bare "?" or "&" for Mapbox hosts.
            url = sessionCount == 0 ? url + "?" : url + "&";
            if (offlineUsage) url += "offline=true";
        }
        return url;
    }

    public static boolean isMapboxHost(String host) {
        // Matches the bare domain or any subdomain, so "api.mapbox.com" passes but "notmapbox.com"
        // does not; a null host throws.
        return host.equals("mapbox.com") || host.endsWith(".mapbox.com")
                || host.equals("mapbox.cn") || host.endsWith(".mapbox.cn");
    }

}
