package tasks;

import java.util.concurrent.Executor;

import app.tasks.TaskExecutors;

public final class DefaultExecutors {
    private DefaultExecutors() {
    }

    /** Listeners run on the main thread. */
    public static Executor listenerExecutor() {
        return TaskExecutors.getMainThreadExecutor();
    }
}
