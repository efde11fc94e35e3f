package com.valneria.mobile_phone.lamembers.config;

import com.valneria.mobile_phone.lamembers.support.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Thread pool executor for background tasks.
 * Prevents repeated thread creation across application.
 */
public class TaskExecutor {
    private static final AtomicReference<TaskExecutor> instance = new AtomicReference<>();
    private ExecutorService executor;

    private TaskExecutor() {
        IllegalStateException exception = new IllegalStateException("please use getInstance()");
        StackTraceElement[] element = exception.getStackTrace();
        // element[0] is this constructor and element[1] is its caller. Any construction not made
        // from inside TaskExecutor throws.
        if (element != null && !element[1].getClassName().equals(TaskExecutor.class.getName())) {
            throw exception;
        }
        Logger.logInfo("Init thread pool");
        // Pool size is the CPU count plus two, e.g. 8 cores give 10 threads. It is fixed for the
        // life of the instance.
        executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() + 2);
    }

    /**
     * @return Singleton instance of TaskExecutor
     */
    public static TaskExecutor getInstance() {
        TaskExecutor work;
        // Lock-free singleton. If two threads race, only one compareAndSet succeeds, and the loser
        // loops back to return the stored instance.
        do {
            work = instance.get();
            if (work != null) {
                return work;
            }
            work = new TaskExecutor();
        } while (!instance.compareAndSet(null, work));
        return work;
    }

    /**
     * Executes the given Runnable in the thread pool.
     *
     * @param runnable Task to be executed
     */
    public void execute(Runnable runnable) {
        // Returns right after queuing, so the log line below does not mean the task has finished.
        executor.execute(runnable);

        Logger.logInfo("runnable is execute");

    }

}
