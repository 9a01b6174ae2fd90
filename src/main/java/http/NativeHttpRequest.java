/*
 * Starts an HTTP request that reports through a callback, and cancels it.
 */
package http;

public interface NativeHttpRequest {

    void start(HttpResponseCallback callback, long nativePtr, String resourceUrl, String etag, String lastModified, boolean offlineUsage);

    void cancel();
}
