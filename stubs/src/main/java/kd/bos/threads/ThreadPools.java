// Stand-in for the platform API, written from this project's callers: creates named fixed pools of daemon threads.
package kd.bos.threads;

import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class ThreadPools {
    private ThreadPools() {
    }

    public static ThreadPool newFixedThreadPool(String name, int size) {
        AtomicInteger count = new AtomicInteger();
        return new ThreadPool(Executors.newFixedThreadPool(size, task -> {
            Thread thread = new Thread(task, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }));
    }
}
