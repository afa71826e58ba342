// Stand-in for the platform API, written from this project's callers: a fixed pool of worker threads; each task runs
// with the request context of the thread that handed it in.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;

import kd.bos.context.RequestContext;

public class ThreadPool {
    private final ExecutorService executor;

    ThreadPool(ExecutorService executor) {
        this.executor = executor;
    }

    public void executeIncludeRequestContext(Runnable task) {
        executor.execute(withContext(task));
    }

    /** The task wrapped so that it runs under the caller's request context. */
    public static Runnable withContext(Runnable task) {
        RequestContext context = RequestContext.get().copy();
        return () -> {
            RequestContext.set(context);
            try {
                task.run();
            } finally {
                RequestContext.set(null);
            }
        };
    }
}
