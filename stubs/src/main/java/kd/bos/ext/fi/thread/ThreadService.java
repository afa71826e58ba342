// Stand-in for the platform API, written from this project's callers: the shared thread pools, one per task type.
package kd.bos.ext.fi.thread;

import java.util.EnumMap;
import java.util.Map;

import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

public final class ThreadService {
    private static final Map<TaskType, ThreadPool> POOLS = new EnumMap<>(TaskType.class);

    private ThreadService() {
    }

    public static void execute(Runnable task, TaskType type) {
        ThreadPool pool;
        synchronized (POOLS) {
            pool = POOLS.computeIfAbsent(type, t -> ThreadPools.newFixedThreadPool(t.name(), 4));
        }
        pool.executeIncludeRequestContext(task);
    }
}
