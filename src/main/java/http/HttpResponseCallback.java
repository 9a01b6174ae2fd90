/*
 * Receives a finished HTTP response with caching headers and body, or a typed failure.
 */
package http;

public interface HttpResponseCallback {

    void onResponse(int code, String eTag, String response, String cacheControl, String expires, String lastModified, String rateLimitReset, byte[] body);

    void handleFailure(int type, String message);
}
