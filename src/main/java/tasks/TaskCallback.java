/*
 * Receives the task itself in onComplete, to read its result, exception or state.
 */
package tasks;

public interface TaskCallback<TResult> {
    void onComplete(Task<TResult> task);
}
