/*
 * Called with the exception when a task fails.
 */
package tasks;

public interface OnFailureListener {
    void onFailure(Exception exception);
}
