/*
 * Called with a task's result when the task succeeds.
 */
package tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
