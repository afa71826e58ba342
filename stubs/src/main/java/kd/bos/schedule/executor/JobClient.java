// Stand-in for the platform API, written from this project's callers: dispatches a job by running its task class on
// a thread of its own, under a copy of the caller's request context with the job's user; the start waits for them.
package kd.bos.schedule.executor;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.stub.Registry;

public final class JobClient {
    private static final Log LOG = LogFactory.getLog(JobClient.class);
    private static final List<Thread> DISPATCHED = new ArrayList<>();

    private JobClient() {
    }

    public static void dispatch(JobInfo job) {
        RequestContext context = RequestContext.get().copy();
        if (job.getRunByUserId() != null) {
            context.setCurrUserId(job.getRunByUserId());
        }
        Thread thread = new Thread(() -> {
            RequestContext.set(context);
            try {
                ((AbstractTask) Registry.newInstance(job.getTaskClassname())).execute(context, job.getParams());
            } catch (RuntimeException e) {
                LOG.error("job " + job.getId() + " failed", e);
            }
        }, "job-" + job.getId());
        thread.setDaemon(true);
        synchronized (DISPATCHED) {
            DISPATCHED.add(thread);
        }
        thread.start();
    }

    /** Waits until every dispatched job, also those dispatched meanwhile, has ended (the start calls it). */
    public static void awaitDispatched() throws InterruptedException {
        while (true) {
            Thread next;
            synchronized (DISPATCHED) {
                if (DISPATCHED.isEmpty()) {
                    return;
                }
                next = DISPATCHED.remove(0);
            }
            next.join();
        }
    }
}
