/*
 * Runs a Callable on a given Executor and exposes its outcome as a Task backed by a
 * TaskCompletionSource. The returned value becomes the task's result, and any thrown Exception
 * becomes its failure.
 */
package app.tasks;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import tasks.Task;
import tasks.TaskCompletionSource;

public final class CallTasks {
    public final <TResult> Task<TResult> callAsync(final Executor executor,
                                                   final Callable<TResult> callable) {

        final TaskCompletionSource<TResult> completionSource = new TaskCompletionSource<>();
        try {
            executor.execute(new Runnable() {
                @Override
                public final void run() {
                    try {
                        completionSource.setResult(callable.call());
                    } catch (final Exception exception) {
                        completionSource.setException(exception);
                    }
                }
            });
        } catch (Exception exception) {
            // Covers executors that throw on submission, such as a shut-down pool rejecting the
            // Runnable, so the task fails instead of never completing.
            completionSource.setException(exception);
        }

        // Returned at once, usually before the callable has run.
        return completionSource.getTask();
    }
}
