/*
 * Contract for reporting progress with speed, polling cancellation and delivering a typed result.
 */
package app.offline;

public interface ProgressCallback<T> {

    void onProgress(long downloaded, long total, long speed);

    boolean isCancelled();

    void onComplete(T result);

}
