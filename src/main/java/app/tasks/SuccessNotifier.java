/*
 * Adapts an OnSuccessListener to a task completion callback. When a task completes successfully
 * and was not cancelled, the listener receives the task's result. That call is made through the
 * supplied executor, not on the completing thread.
 */
package app.tasks;

import java.util.concurrent.Executor;

import tasks.OnSuccessListener;
import tasks.Task;
import tasks.TaskCallback;

/**
 * A {@link TaskCallback} that handles listeners for success events {@link OnSuccessListener#onSuccess(Object)}.
 *
 * @param <TResult> the type returned by the task
 */
public final class SuccessNotifier<TResult> implements TaskCallback<TResult> {
    public final Object lock = new Object();

    public OnSuccessListener<TResult> listener;

    public Executor executor;

    public SuccessNotifier(Executor executor, OnSuccessListener<TResult> listener) {
        this.listener = listener;
        this.executor = executor;
    }

    @Override
    public final void onComplete(final Task<TResult> task) {
        // Failed tasks return here, and so does a successful one that also reports itself
        // cancelled.
        if (!task.isSuccessful() || task.isCanceled()) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public final void run() {
                //noinspection ConstantConditions
                synchronized (lock) {
                    // Holding the per-notifier lock keeps calls from this notifier from running
                    // concurrently; a null listener is skipped.
                    if (listener != null) {
                        // The result is read inside the runnable, so it is fetched on the
                        // executor's thread when the listener actually runs.
                        listener.onSuccess(task.getResult());
                    }
                }
            }
        });
    }
}
