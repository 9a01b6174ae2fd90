/*
 * Adapts an OnFailureListener to a task completion callback. When a task completes neither
 * successfully nor by cancellation, the listener is handed the task's exception. That call is made
 * through the supplied executor, not on the completing thread.
 */
package app.tasks;

import java.util.concurrent.Executor;

import tasks.OnFailureListener;
import tasks.Task;
import tasks.TaskCallback;

/**
 * A {@link TaskCallback} that handles listeners for failure events {@link OnFailureListener#onFailure(Exception)}.
 *
 * @param <TResult> the type returned by the task
 */
public final class FailureNotifier<TResult> implements TaskCallback<TResult> {
    public final Object lock = new Object();

    public OnFailureListener listener;

    public Executor executor;

    public FailureNotifier(Executor executor, OnFailureListener listener) {
        this.listener = listener;
        this.executor = executor;
    }

    @Override
    public final void onComplete(final Task<TResult> task) {
        // Successful and cancelled tasks produce no call, so the listener only sees actual
        // failures.
        if (task.isSuccessful() || task.isCanceled()) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public final void run() {
                // Held while the listener runs, so calls made through this notifier never overlap
                // even on a multi-threaded executor.
                synchronized (lock) {
                    // A null listener is skipped rather than called.
                    if (listener != null) {
                        listener.onFailure(task.getException());
                    }
                }
            }
        });
    }
}
