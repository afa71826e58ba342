// Stand-in for the platform API, written from this project's callers: dispatches a job by running its task class on
// a thread of its own, under a copy of the caller's request context with the job's user.
package kd.bos.schedule.executor;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.stub.Registry;

public final class JobClient {
    private static final Log LOG = LogFactory.getLog(JobClient.class);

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
        thread.start();
    }
}
