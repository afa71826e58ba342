package kd.fi.fa.business.depretask;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.Acknowledger;
import kd.bos.mq.QueueConsumer;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.depreciation.DepreBook;
import kd.fi.fa.business.enums.SplitMode;
import kd.fi.fa.business.po.DisDepreMessage;
import kd.fi.fa.business.po.FaDisDepreLogEntryUpdatePo;
import kd.fi.fa.business.utils.FaDisDepreLogUtils;
import kd.fi.fa.business.utils.FunctionMutexHelper;
import kd.fi.fa.common.util.ThrowableHelper;

/**
 * Consumer of queue fi.fa.depre_queue: takes one batch that DailyDepreImpl.disDepreNumForBatch published, depreciates
 * and splits its cards as the local path does for one batch, and records the batch's outcome. The consumer that
 * finds no batch of the run left open closes the run: the split summary, the run log and the book lock.
 */
public class DisDepreMessageConsumer implements QueueConsumer {
    private static final Log logger = LogFactory.getLog(DisDepreMessageConsumer.class);
    private static final String queryBatchIds = "select fids_tag from t_fa_disdepre_task where fid = ? and fbatchno = ?";

    @Override
    public void onMessage(Object message, String messageId, Acknowledger acknowledger) {
        DisDepreMessage ms = (DisDepreMessage) message;
        try {
            // A batch already taken (or failed with its run) is not taken again.
            if (FaDisDepreLogUtils.updateDisDepreLogEntryInit2Doing(ms.getDisLogId(), ms.getDisBatchNo(), messageId, true) == 1) {
                consume(ms);
            }
        } catch (Exception e) {
            logger.error("FaDisDepreError:" + ThrowableHelper.toString(e));
        } finally {
            acknowledger.ack(messageId);
        }
    }

    private void consume(DisDepreMessage ms) {
        Long disLogId = ms.getDisLogId();
        DynamicObject bookObj = null;
        DepreSplitTask splitTask = null;
        Set<Long> realCardIdSet = new HashSet<>();
        try (TXHandle t = TX.requiresNew()) {
            try {
                bookObj = BusinessDataServiceHelper.loadSingle(ms.getAssetBookId(), "fa_assetbook");
                // The task row holds real card ids, a semicolon, then fin card ids, each followed by a comma.
                String[] ids = DB.query(DBRoute.of("fa"), queryBatchIds, new Object[]{disLogId, ms.getDisBatchNo()},
                        rs -> rs.next() ? rs.getString(1) : ";").split(";");
                Set<Long> finCardIdSet = new HashSet<>();
                for (String id : ids[0].split(",")) {
                    realCardIdSet.add(Long.valueOf(id));
                }
                for (String id : ids[1].split(",")) {
                    finCardIdSet.add(Long.valueOf(id));
                }
                Date beginDate = new Date();
                splitTask = new DepreSplitTask(bookObj.getLong("org_id"), bookObj.getLong("depreuse_id"),
                        bookObj.getLong("curperiod_id"), true, true, SplitMode.DETAILADDREVERSE);
                splitTask.setBeginDate(beginDate);
                DepreBook bookBox = new DepreBook(bookObj);
                bookBox.setBeginDate(beginDate);
                bookBox.setNoEnterWkRealSet(ms.getCache().getNoEnterWkRealSet());
                bookBox.depreFinCards(finCardIdSet, true, true, bookBox.isClearPreDepre());
                splitTask.execute(realCardIdSet);
                // A split failure of this batch fails the batch; the local path finds it when it closes the split.
                List<Throwable> splitErrors = splitTask.depreSplitResult.getExceptions();
                if (!splitErrors.isEmpty()) {
                    throw new KDException(splitErrors.get(0), new ErrorCode("1", ResManager.loadKDString("分摊失败。",
                            "DepreSplitTask_2", "fi-fa-business", new Object[0])));
                }
                FaDisDepreLogEntryUpdatePo logEntryUpdatePo = new FaDisDepreLogEntryUpdatePo(disLogId, ms.getDisBatchNo(),
                        DepreStatusEnum2.SUC, realCardIdSet.size());
                FaDisDepreLogUtils.updateDisDepreLog4SubTask(logEntryUpdatePo, false);
                t.commit();
            } catch (Throwable e) {
                t.markRollback();
                throw e;
            }
        } catch (Exception e) {
            logger.error("FaDepreError:" + ThrowableHelper.toString(e));
            // Also fails the run's batches not yet taken.
            FaDisDepreLogEntryUpdatePo logEntryUpdatePo = new FaDisDepreLogEntryUpdatePo(disLogId, ms.getDisBatchNo(),
                    DepreStatusEnum2.FAI, realCardIdSet.size());
            logEntryUpdatePo.setErrorLog("FaDepreError:" + ThrowableHelper.toString(e));
            FaDisDepreLogUtils.updateDisDepreLog4SubTask(logEntryUpdatePo, true);
        }

        // Only the consumer that finds no batch open and flips the log's substatus first closes the run.
        if (FaDisDepreLogUtils.haveInitOrDoingTask(disLogId) || FaDisDepreLogUtils.updateDisDepreLog4SubStatus(disLogId) == 0) {
            return;
        }
        String result = null;
        boolean failed = FaDisDepreLogUtils.haveFailedTask(disLogId);
        if (!failed) {
            try (TXHandle t = TX.required()) {
                try {
                    splitTask.close();
                } catch (Throwable e) {
                    t.markRollback();
                    throw e;
                }
            } catch (Exception e) {
                failed = true;
                result = ThrowableHelper.toString(e);
            }
        }
        if (failed && splitTask != null) {
            DepreSplitSumUtils.updateDepreStatus(splitTask.depreSum, "3");
        }
        FaDisDepreLogUtils.updateDisDepreLog4BillHead(disLogId, failed ? DepreStatusEnum2.FAI : DepreStatusEnum2.SUC, result, true, true);
        if (ms.getCache().isNeedLock() && bookObj != null) {
            FunctionMutexHelper.releaseLockWithBook("fa_new_depre", bookObj);
        }
    }
}
