package app.tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import tasks.DefaultExecutors;
import tasks.OnFailureListener;
import tasks.OnSuccessListener;
import tasks.Task;
import tasks.TaskCallback;

public final class CompletableTask<TResult> extends Task<TResult> {

    public final Object lock = new Object();
    /**
     * Whether or not the task is finished.
     */
    public boolean completed;
    /**
     * When {@code completed} is true: if the task completed successfully, then this is the result it
     * returned. Otherwise, it is {@code null} if the task failed or was cancelled.
     */
    public TResult result;
    /**
     * When {@code completed} is true: if this value is non-null then the task failed by throwing it.
     * It takes precedence over {@code result}.
     */
    public Exception exception;
    /**
     * {@code true} if this task was cancelled.
     */
    public volatile boolean canceled;
    /**
     * The list of success and failure listeners.
     */
    public List<TaskCallback<TResult>> listeners = new ArrayList<>();

    /**
     * Returns the task's result.
     */
    @Override
    public final TResult getResult() {
        synchronized (lock) {
            if (exception != null) {
                // A failed task throws here with its failure as the cause; otherwise result is
                // returned, null if the task has not finished.
                throw new RuntimeException(exception);
            }
            return result;
        }
    }

    /**
     * Returns the task's failure.
     */
    @Override
    public final Exception getException() {
        synchronized (lock) {
            return exception;
        }
    }

    @Override
    public final boolean isCanceled() {
        // canceled is volatile, so it is read without taking lock.
        return canceled;
    }

    /**
     * {@code true} if the task finished successfully; {@code false} otherwise.
     */
    @Override
    public final boolean isSuccessful() {
        synchronized (lock) {
            // A cancelled task is never successful, even with a stored result.
            return completed && !isCanceled() && exception == null;
        }
    }

    /**
     * Is used to add a listener to the task. Error or success listeners are converted to this.
     *
     * @param listener to be notified of events
     * @return this task
     */
    public final Task<TResult> addListener(TaskCallback<TResult> listener) {
        boolean complete = false;
        synchronized (lock) {
            // Checking completion and adding the listener under one lock means a callback is
            // either in the list before notifyListeners runs or called directly below, never
            // missed.
            complete = isComplete();
            if (!complete) {
                listeners.add(listener);
            }
        }

        if (complete) {
            // When the task had already finished, this runs on the caller's thread outside the
            // lock.
            listener.onComplete(this);
        }

        return this;
    }

    /**
     * Sets the task's failure.
     */
    public final void setException(Exception exception) {
        synchronized (lock) {
            // Only the first setResult or setException counts; later calls are ignored.
            if (completed) {
                return;
            }
            completed = true;
            this.exception = exception;

            lock.notifyAll();

            // Runs while lock is held; Java monitors are reentrant, so callbacks that read task
            // state on this thread do not block.
            notifyListeners();
        }
    }

    /**
     * Sets the task's result.
     */
    public final void setResult(TResult result) {
        synchronized (lock) {
            if (completed) {
                return;
            }
            completed = true;
            this.result = result;

            lock.notifyAll();

            notifyListeners();
        }
    }

    @Override
    public final Task<TResult> addOnFailureListener(OnFailureListener listener) {
        return addOnFailureListener(DefaultExecutors.listenerExecutor(), listener);
    }

    /**
     * Adds a failure listener, which is invoked if the task fails.
     *
     * <p>If the task has already failed when this method is called, the listener is immediately
     * scheduled.
     *
     * <p>This method is thread-safe. Listeners are called in the order in which they are added.
     * If multiple listeners are added, an exception thrown by one will prevent others from being
     * called.
     *
     * @param executor Executor to run the listener on.
     * @param listener listener to be notified if the task fails.
     * @return this task.
     */
    public final Task<TResult> addOnFailureListener(Executor executor,
                                                    OnFailureListener listener) {
        return addListener(new FailureNotifier<>(executor, listener));
    }

    @Override
    public final Task<TResult> addOnSuccessListener(OnSuccessListener<TResult> listener) {
        return addOnSuccessListener(DefaultExecutors.listenerExecutor(), listener);
    }

    /**
     * Adds a success listener, which is invoked if the task is successful.
     *
     * <p>If the task has already completed when this method is called, the listener is immediately
     * scheduled.
     *
     * <p>This method is thread-safe. Listeners are called in the order in which they are added.
     * If multiple listeners are added, an exception thrown by one will prevent others from being
     * called.
     *
     * @param executor Executor to run the callback on.
     * @param listener listener to be notified if the Task succeeds.
     * @return this task.
     */
    public final Task<TResult> addOnSuccessListener(Executor executor,
                                                    OnSuccessListener<TResult> listener) {
        return addListener(new SuccessNotifier<>(executor, listener));
    }

    /**
     * Notifies the registered listeners, that the task has completed.
     */
    public final void notifyListeners() {
        //noinspection ConstantConditions
        synchronized (lock) {
            for (TaskCallback<TResult> listener : listeners) {
                try {
                    listener.onComplete(this);
                } catch (RuntimeException r) {
                    // A throwing callback ends the loop and leaves through setResult or
                    // setException; checked exceptions are wrapped first.
                    throw r;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            // After completion the list is null; addListener no longer touches it because
            // isComplete is then true.
            listeners = null;
        }
    }

    /**
     * Returns {@code true} if the task is complete; {@code false} otherwise.
     */
    public final boolean isComplete() {
        synchronized (lock) {
            return completed;
        }
    }
}
