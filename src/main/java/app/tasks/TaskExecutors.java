package app.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class TaskExecutors {

    public static final TaskExecutors INSTANCE = new TaskExecutors();
    /**
     * An {@link Executor} that runs tasks on the main thread.
     */
    public final Executor mainThreadExecutor = new MainThreadExecutor();

    /**
     * The number of processor cores.
     */
    public static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * The number of core threads.
     */
    public static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    /**
     * The max number of threads allowed.
     */
    public static final int MAX_POOL_SIZE = 2 * CPU_COUNT + 1;

    /**
     * Creates a new background executor.
     */
    public static ExecutorService newBackgroundExecutor() {
        // With 4 cores this gives 5 core and 9 maximum threads. The queue is unbounded, so extra
        // tasks wait for core threads, and threads beyond the core count start only if the queue
        // refuses a task.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(
                CORE_POOL_SIZE,
                MAX_POOL_SIZE,
                1L,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<>()
        );
        // Core threads also stop after one idle second, so an idle pool keeps no threads.
        executor.allowCoreThreadTimeOut(true);

        return executor;
    }

    /**
     * @return a main-thread executor
     */
    public static Executor getMainThreadExecutor() {
        return INSTANCE.mainThreadExecutor;
    }

    /**
     * An {@link Executor} that posts to the main thread.
     */
    public static final class MainThreadExecutor implements Executor {
        @Override
        public final void execute(Runnable r) {
            // post queues r for a later turn of the main loop, even when called on the main
            // thread.
            new Handler(Looper.getMainLooper()).post(r);
        }
    }
}
