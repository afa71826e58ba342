/*
 * Runs daily depreciation either as a dispatched business job or directly in the caller's thread.
 * asynExecuteTask builds a job whose parameters carry the asset book, its org and the lock flag.
 * The scheduler then calls execute, which unpacks those same parameters. Both paths end in a
 * DailyDepreImpl created for fa_new_depre and the org, which runs dailyDepre with the lock flag
 * and the asset book.
 */
package kd.fi.fa.business.depretask;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.common.util.ContextUtil;

public class FaDailyDepreTask extends AbstractTask {

    private static Log logger = LogFactory.getLog(FaDailyDepreTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // needLock must be present, since a missing value makes toString throw a
        // NullPointerException; assetBookId and orgId are null when the job was dispatched without
        // a book.
        boolean needLock = Boolean.parseBoolean(map.get("needLock").toString());
        Object assetBookId = map.get("assetBookId");
        Object orgId = map.get("orgId");
        doExecute(needLock, assetBookId, orgId);
    }

    private void doExecute(boolean needLock, Object assetBookId, Object orgId) {
        doExecute(needLock, assetBookId, false, orgId);
    }

    public void doExecute(boolean needLock, Object assetBookId, boolean passBizCheck, Object orgId) {
        // orgId is cast to Long, so it must be a Long or null.
        DailyDepreImpl dailyDepreImpl = new DailyDepreImpl(Boolean.TRUE, "fa_new_depre", (Long) orgId);
        dailyDepreImpl.dailyDepre(needLock, assetBookId);
    }

    public static void asynExecuteTask(boolean needLock) {
        asynExecuteTask(needLock, null);
    }

    public static void synExecuteDailyDepre(boolean needLock, Object assetBookId, Object orgId) {
        new FaDailyDepreTask().doExecute(needLock, assetBookId, orgId);
    }


    /**
     * 动态任务方式 执行每日折旧
     */
    public static void asynExecuteTask(boolean needLock, Object assetBookId) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setId("FaDailyDepreTask");
        jobInfo.setName(ResManager.loadKDString("执行每日折旧", "FaDailyDepreTask_0", "fi-fa-business"));
        jobInfo.setJobType(JobType.BIZ);
        jobInfo.setTaskClassname(FaDailyDepreTask.class.getName());
        jobInfo.setRunByUserId(ContextUtil.getUserId());
        Map<String, Object> params = new HashMap<>();
        params.put("userId", ContextUtil.getUserId());
        params.put("assetBookId", assetBookId);
        // The org comes from the cached fa_assetbook record's org_id; with no book given, the org
        // stays null.
        params.put("orgId", assetBookId == null ? null
                : BusinessDataServiceHelper.loadSingleFromCache(assetBookId, "fa_assetbook").getLong("org_id"));
        params.put("needLock", needLock);
        jobInfo.setParams(params);
        JobClient.dispatch(jobInfo);
    }


}
