/*
 * Runs one worker of a dimension-based card split: it generates depreciation detail cards for its
 * own set of card ids inside a new transaction handle. Failures go into the split task's shared
 * result and a failed operation log entry. Settings come from the shared DepreSplitTask fields,
 * while realCardIds and reverseSumIds belong to this worker alone. On exit every worker calls the
 * task's threadCountAdd and removes itself from the shared queue. A worker that sees the task's
 * finished count equal to the expected total wakes whoever waits on the shared lock.
 */
package kd.fi.fa.business.depretask;

import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.fi.fa.business.depreciation.ObjectPool;
import kd.fi.fa.business.enums.SplitMode;
import kd.fi.fa.business.enums.depre.FaOperationOpTypeEnum;
import kd.fi.fa.business.enums.depre.FaOperationStatusEnum;
import kd.fi.fa.business.po.FaOperationLogInsertPo;
import kd.fi.fa.business.utils.FaOperationLogUtils;
import kd.fi.fa.common.util.ThrowableHelper;

import org.apache.log4j.Logger;

/**
 * 对卡片按维度拆分线程
 */
class DepreSplitThread implements Runnable {

    private static Logger logger = Logger.getLogger(DepreSplitThread.class);
    private final ArrayBlockingQueue<DepreSplitThread> queue;
    private final Object lock;
    /**
     * Expected number of workers, taken from listsize and compared with the task's finished count
     * to decide who sends the final notify.
     */
    private final int threadCount;
    private final DepreSplitTask splitTask;
    private final Set<Long> realCardIds;
    private final Set<Long> reverseSumIds;
    private final SplitMode splitMode;

    DepreSplitThread(DepreSplitResult depreSplitResult, ArrayBlockingQueue<DepreSplitThread> queue, Object lock, int listsize,
                     ObjectPool<Object> objPool, DepreSplitTask splitTask, Set<Long> realCardIds, Set<Long> reverseSumIds, SplitMode splitMode) {
        this.queue = queue;
        this.lock = lock;
        this.threadCount = listsize;
        this.splitTask = splitTask;
        this.realCardIds = realCardIds;
        this.reverseSumIds = reverseSumIds;
        this.splitMode = splitMode;
    }

    @Override
    public void run() {
        try {
            TXHandle tx = TX.requiresNew();
            Throwable txError = null;
            try {
                // Detail cards are built only for this worker's realCardIds; the other inputs,
                // including the summary's id and bill number, come from the shared split task.
                DepreSplitDetailUtils.genDepreDetailCards(splitTask.orgId, splitTask.depreUseId, splitTask.periodId,
                        splitTask.assetBook, realCardIds,
                        splitTask.depreSum.getLong("id"), splitTask.sumDimFieldMap, splitTask.detailDimFieldMap,
                        splitTask.dimSumSql, splitTask.dimDetailSql, splitTask.schemaSql, splitTask.schemaFields,
                        splitTask.generaSum, splitTask.depreSplitResult, splitTask.depreSum.getString("billno"),
                        splitTask.reGenerateAll, splitTask.generateAll, splitTask.splitSchemaChanged, reverseSumIds, splitMode,
                        splitTask.splitSumIds);
                // Commit happens only after generation returns; any throwable below marks the
                // handle for rollback and is rethrown to the outer handler.
                tx.commit();
            } catch (Throwable ex) {
                txError = ex;
                tx.markRollback();
                throw ex;
            } finally {
                if (tx != null) {
                    // When an earlier error exists, a failure while closing is attached to it as
                    // suppressed, so the original cause still reaches the outer catch.
                    if (txError != null) {
                        try {
                            tx.close();
                        } catch (Throwable closeEx) {
                            txError.addSuppressed(closeEx);
                        }
                    } else {
                        tx.close();
                    }
                }

            }
        } catch (Exception e) {
            // Only Exceptions are handled here, and an Error still passes on through the finally
            // below. The failure is added to the shared result and logged as a FAILED RESPLIT
            // operation with org, depreciation use and period.
            this.splitTask.depreSplitResult.addException(e);
            logger.error("DepreSplitThread:", e);
            String detailResult = "DepreSplitThread:" + ThrowableHelper.toString(e);
            String params = "DepreSplitThread.run -> " + String.format(ResManager.loadKDString("组织: %1$s, 折旧用途：%2$s, 期间：%3$s", "DepreSplitThread_0", "fi-fa-business", new Object[0]), splitTask.orgId, splitTask.depreUseId, splitTask.periodId);
            FaOperationLogInsertPo insertPo = new FaOperationLogInsertPo(splitTask.orgId, this.splitTask.depreUseId, splitTask.assetBook.getLong("id"), splitTask.periodId, 0, "DepreSplitThread", params, FaOperationOpTypeEnum.RESPLIT);
            FaOperationLogUtils.insertOperationLog(insertPo, FaOperationStatusEnum.FAILED, detailResult);
        } finally {
            // The finally runs on success and failure alike, so the count and the queue are
            // updated even when the split failed.
            splitTask.threadCountAdd();
            // Removal matches by identity because equals is not overridden; a false return means
            // this worker was no longer queued, recorded with the trace id and thread id.
            if (!this.queue.remove(this)) {
                splitTask.depreSplitResult.addException(new KDBizException("DepreSplitThread remove queue error." + RequestContext.get().getTraceId() + ",Thread:" + Thread.currentThread().getId()));
            }
            // Waiters on the shared lock are woken only when the finished count equals the
            // expected total; notifyAll must run while holding that lock's monitor.
            if (this.threadCount == splitTask.finishThreadCount) {
                synchronized (this.lock) {
                    this.lock.notifyAll();
                }
            }
        }
    }

}
