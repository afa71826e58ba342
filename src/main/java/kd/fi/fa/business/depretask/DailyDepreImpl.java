/*
 * Computes fixed-asset depreciation for one asset book. It serves four callers: the period
 * depreciation run, a pre-close check of which cards still need depreciation, per-period
 * prediction, and a recalculation of clear values. Financial card ids are gathered per book and
 * period, then cut into batches of oneThreadCardNum. Each batch is handed to
 * DepreBook.depreFinCards, either in a DepreThread on a pool or, in the distributed mode, as a
 * DisDepreMessage published to a queue. Callers that use threads hold a shared lock while
 * dispatching, then wait on it until finishThreadCount reaches the batch count. Workers report
 * exceptions, predicted values and cloned cards through a DepreThreadResult, and write per-batch
 * log entries under the log header whose id is kept in disLogId.
 */
package kd.fi.fa.business.depretask;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.CollectionUtils;
import kd.bos.util.JSONUtils;
import kd.fi.fa.business.depreciation.ClearValue;
import kd.fi.fa.business.depreciation.DepreAlgoInter;
import kd.fi.fa.business.depreciation.DepreBook;
import kd.fi.fa.business.depreciation.DepreForecast;
import kd.fi.fa.business.depreciation.FaDepreCheckUtils;
import kd.fi.fa.business.enums.SplitMode;
import kd.fi.fa.business.enums.depre.FaOperationOpTypeEnum;
import kd.fi.fa.business.enums.depre.FaOperationStatusEnum;
import kd.fi.fa.business.po.DisDepreMessage;
import kd.fi.fa.business.po.DisDepreMsgCache;
import kd.fi.fa.business.po.FaDisDepreLogEntryInsertPo;
import kd.fi.fa.business.po.FaDisDepreLogEntryUpdatePo;
import kd.fi.fa.business.po.FaDisDepreLogPo;
import kd.fi.fa.business.po.FaDisDepreLogPo4Repair;
import kd.fi.fa.business.po.FaOperationLogInsertPo;
import kd.fi.fa.business.depreciation.ObjectPool;
import kd.fi.fa.business.utils.FaBillParamUtils;
import kd.fi.fa.business.utils.FaDepreUtil;
import kd.fi.fa.business.utils.FaDisDepreLogUtils;
import kd.fi.fa.business.utils.FaOperationLogUtils;
import kd.fi.fa.business.utils.FaPeriodUtils;
import kd.fi.fa.business.utils.FunctionMutexHelper;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.common.util.ContextUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.ThrowableHelper;

public class DailyDepreImpl {
    /**
     * Serves as the thread pool name, the logger name and the tag of the card query in
     * queryByBookIdAndParse.
     */
    private static final String ALGO = "kd.fi.fa.business.depretask.DailyDepreImpl";
    /**
     * Read once from a system property and defaults to 3. It sizes the static pool and the
     * dispatch queue in depreNumForBatch, so it also caps how many batches of one daily run can be
     * queued at once.
     */
    public static final int THREAD_SIZE = Integer.parseInt(System.getProperty("prop.fi.fa.depre.threadcount", "3"));
    /**
     * Static, so every instance shares these THREAD_SIZE threads. It is used only when the
     * enableplatformthreadpool parameter is false; otherwise batches go to the platform
     * ThreadService.
     */
    private static final ThreadPool threadPool = ThreadPools.newFixedThreadPool(ALGO, THREAD_SIZE);
    private final Log logger = LogFactory.getLog(ALGO);
    /**
     * Counts finished batches of the current round. Each DepreThread increments it in its finally
     * block, and the dispatching method compares it with its batch count to stop waiting.
     * isNeedDeprePeriodClose and predictPeriodDepe reset it to 0 after each round so the next
     * round counts from zero.
     */
    private AtomicInteger finishThreadCount = new AtomicInteger(0);
    /**
     * Suffix appended to the book id to form the app-cache key written by getAmounts.
     */
    public static final String CACHE_KEY = "DailyDepreImpl_cacheKey";
    private static final DBRoute faDBRoute = DBRoute.of("fa");

    /**
     * Application cache for the "fa" app. It is written by getAmounts.
     */
    IAppCache cache = AppCache.get("fa");

    // 已折卡片数量
    private int depreFinCount = 0;
    /**
     * Batch size in cards. The batch count is ceil(cards / 1999); for example 4000 cards give
     * 4000/1999 = 2 with remainder 2, so 3 batches of 1999, 1999 and 2.
     */
    private int oneThreadCardNum = 1999;
    /**
     * Copied into every log header this instance inserts. It stays false unless a constructor
     * receives a non-null value.
     */
    private Boolean isManual = false;
    private String fromEntityName = " ";// 折旧批次日志关联单据
    /**
     * Id of the log header the current run writes to; 0 means none has been inserted. DepreThread
     * reads it through the enclosing instance when it writes batch entries, so it must be set
     * before batches are dispatched. predictPeriodDepe sets it back to 0 for periods it does not
     * log, and clearPrePeriodDepe stores an operation-log id here instead.
     */
    private Long disLogId = 0L;

    /**
     * Only the orgId constructor reads this from the org's system parameter. Instances built any
     * other way keep false and always take the local thread path in dailyDepre.
     */
    private boolean enabledisdepre = false;// 分布式折旧开关

    public DailyDepreImpl() {

    }

    /**
     * Null arguments leave the field defaults in place. enabledisdepre stays false with this
     * constructor.
     */
    public DailyDepreImpl(Boolean isManual, String fromEntityName) {
        if (isManual != null) {
            this.isManual = isManual;
        }
        if (fromEntityName != null) {
            this.fromEntityName = fromEntityName;
        }
    }

    /**
     * Rejects a null orgId before reading the distributed-depreciation switch for that org,
     * because the switch is an org-level parameter.
     */
    public DailyDepreImpl(Boolean isManual, String fromEntityName, Long orgId) {
        if (orgId == null) {
            throw new KDBizException(ResManager.loadKDString("orgId不能为空", "DailyDepreImpl_0", "fi-fa-business", new Object[0]));
        }
        this.enabledisdepre = SystemParamHelper.getBooleanParam("enabledisdepre", orgId, false);
        if (isManual != null) {
            this.isManual = isManual;
        }
        if (fromEntityName != null) {
            this.fromEntityName = fromEntityName;
        }
    }

    /**
     * Runs one depreciation for a book and never lets an error escape: every Throwable is caught
     * and written to the log header, or to a repair record if no header exists yet. needLock
     * decides whether the work runs under the book-level function mutex inside a new transaction.
     * enabledisdepre decides whether cards are depreciated here by threads or only published as
     * queue messages.
     */
    public void dailyDepre(boolean needLock, Object assetBookId) {
        String errMsg = ResManager.loadKDString("系统出现异常，异常原因：%s", "DailyDepreImpl_1", "fi-fa-business", new Object[0]);

        // Loaded before the try block so that org, use and period ids are still available to the
        // catch block when it builds the repair record.
        DynamicObject bookObj = (DynamicObject) BusinessDataServiceHelper.loadSingle(assetBookId, "fa_assetbook");
        Long orgId = bookObj.getLong("org_id");
        Long bookDepreusegId = bookObj.getLong("depreuse_id");
        Long bookCurperiodId = bookObj.getLong("curperiod_id");
        try {
            // 折旧批次日志
            FaDisDepreLogPo logPo = new FaDisDepreLogPo(orgId, bookDepreusegId, bookCurperiodId, (Long) assetBookId, 0, this.isManual, ContextUtil.getUserId(), fromEntityName, true);
            // The header is inserted first so that every later failure can be recorded against it.
            // If this insert itself throws, disLogId keeps its previous value (0 on a fresh
            // instance) and the catch block writes a repair record instead.
            this.disLogId = FaDisDepreLogUtils.insertDisDepreLog(logPo, true);

            // 检查卡片折旧主数据ID是否自动升级
            this.checkUpgradeMasterId(orgId);

            if (assetBookId == null) {
                throw new KDBizException(ResManager.loadKDString("资产账簿为空。", "DailyDepreImpl_2", "fi-fa-business", new Object[0]));
            }
            // The book must exist with status "C"; any other status stops the run through the
            // catch block, which records it on the header.
            QFilter[] filters = new QFilter[]{new QFilter("id", "=", assetBookId), new QFilter("status", "=", "C")};
            boolean booked = QueryServiceHelper.exists("fa_assetbook", filters);
            if (!booked) {
                throw new KDBizException(ResManager.loadKDString("资产账簿未启用。", "DailyDepreImpl_3", "fi-fa-business", new Object[0]));
            }

            // 折旧前未完事项校验(不包含：资产变动(卡片变动/卡片调整/卡片合并/卡片拆分)、重启工作量法卡片规划、投资性房地产期末计量)
            Map<String, Object[]> unFinishedCheckMap = this.checkUnFinishedBiz(bookObj);
            // Unfinished bills are not an error. The header is set to NEED_RE_DEPRE, with the JSON
            // of the check map as its detail, and the method returns without depreciating
            // anything.
            if (unFinishedCheckMap != null && !unFinishedCheckMap.isEmpty()) {
                FaDisDepreLogUtils.updateDisDepreLog4BillHead(this.disLogId, DepreStatusEnum2.NEED_RE_DEPRE, JSONUtils.toString(unFinishedCheckMap), true, true);
                return;
            }

            if (this.enabledisdepre) {
                if (needLock) {
                    // The extra false argument is passed only on the distributed path. On that
                    // path disDepreNumForBatch releases this lock itself, and only in its no-card
                    // branch.
                    FunctionMutexHelper.lockWithBook("fa_new_depre", bookObj, false, () -> {
                        // 执行折旧分片
                        TXHandle t = TX.requiresNew();
                        try {
                            this.disDepreNumForBatch(assetBookId, needLock, this.disLogId);
                            t.commit();
                        } catch (Throwable e) {
                            t.markRollback();
                            throw e;
                        } finally {
                            t.close();
                        }
                    });
                } else {
                    // Without needLock no transaction is opened here, so disDepreNumForBatch runs
                    // in whatever transaction context the caller has.
                    this.disDepreNumForBatch(assetBookId, needLock, this.disLogId);
                }
            } else {
                if (needLock) {
                    FunctionMutexHelper.lockWithBook("fa_new_depre", bookObj, () -> {
                        // 执行折旧
                        TXHandle t = TX.requiresNew();
                        try {
                            // A null numberSet makes depreNumForBatch take every eligible card of
                            // the book through queryByBookIdAndParse.
                            this.depreNumForBatch(assetBookId, null, this.disLogId);
                            t.commit();
                        } catch (Throwable e) {
                            t.markRollback();
                            throw e;
                        } finally {
                            t.close();
                        }
                    });
                } else {
                    // 执行折旧
                    TXHandle t = TX.requiresNew();
                    try {
                        this.depreNumForBatch(assetBookId, null, this.disLogId);
                        t.commit();
                    } catch (Throwable e) {
                        t.markRollback();
                        throw e;
                    } finally {
                        t.close();
                    }
                }
            }
        } catch (Throwable exp) {
            // The template's %s receives the full throwable text. The result is used only for the
            // repair record below.
            errMsg = String.format(errMsg, ThrowableHelper.toString(exp));
            // A non-zero id means the header was inserted, so the error is recorded on it;
            // otherwise a separate repair row with status FAI is inserted that carries the
            // formatted message.
            if (this.disLogId != 0) {
                FaDisDepreLogUtils.updateDisDepreLog4BillHeadOnError(this.disLogId, exp, false, true);
            } else {
                FaDisDepreLogPo4Repair logPoRepair = new FaDisDepreLogPo4Repair(orgId, bookDepreusegId, bookCurperiodId, (Long) assetBookId, ContextUtil.getUserId(), fromEntityName, DepreStatusEnum2.FAI);
                logPoRepair.setResult(errMsg);
                FaDisDepreLogUtils.insertDisDepreLog4Repair(logPoRepair);
            }
        }
    }

    /**
     * 折旧前未完事项校验(不包含：资产变动(卡片变动/卡片调整/卡片合并/卡片拆分)、重启工作量法卡片规划、投资性房地产期末计量)
     */
    private Map<String, Object[]> checkUnFinishedBiz(DynamicObject assetBookObj) throws IOException {
        // Capacity 9 is only a sizing hint; the map ends up with ten keys when any check finds
        // something.
        Map<String, Object[]> checkResultMap = new HashMap<>(9);
        DynamicObject currentPeriod = assetBookObj.getDynamicObject("curperiod");
        // A book without a current period yields an empty map, which dailyDepre treats as "nothing
        // unfinished" and goes on.
        if (currentPeriod == null) {
            return checkResultMap;
        }
        Long curPeriodId = assetBookObj.getLong(Fa.id("curperiod"));
        Long orgId = assetBookObj.getLong(Fa.id("org"));
        Long depreuseId = assetBookObj.getLong(Fa.id("depreuse"));
        Date beginDate = currentPeriod.getDate("begindate");
        Date endDate = currentPeriod.getDate("enddate");

        // 是否存在未审核卡片
        List<Object> unAuditCards = FaDepreCheckUtils.needAddCheckFinCard(orgId, depreuseId, beginDate, endDate);
        // 是否存在未审核合并卡片
        List<Object> unAuditMergedCards = FaDepreCheckUtils.needAddMergedCard(orgId, depreuseId, beginDate, endDate);
        // 是否有未审核清理单
        Object[] clearObjects = FaDepreCheckUtils.clearBillIds(orgId, beginDate, endDate, depreuseId);
        // 是否有未审核使用部门变更单
        Object[] useDeptChangeObjects = FaDepreCheckUtils.changeBillIdCommRealCardMethod(orgId, beginDate, endDate, "fa_change_dept");
        // 是否有未审核减值单
        Object[] devalsObjects = FaDepreCheckUtils.deavalBillIds(orgId, depreuseId, curPeriodId);
        // 是否有未审核拆分单
        Object[] splitObjects = FaDepreCheckUtils.splitBillIds(orgId, beginDate, endDate);
        // 是否有未审核工作量单
        Object[] workLoadObjects = FaDepreCheckUtils.workLoadBillIds(orgId, depreuseId, curPeriodId);
        // 是否有未审核合并卡调整清理单
        Object[] mergeObjects = FaDepreCheckUtils.mergeBillIds(orgId, beginDate, endDate);
        // 是否有预估卡片和实物卡无对应关系的实物卡片
        Object[] unAuditRealCards = FaDepreCheckUtils.needAuditCard(orgId, curPeriodId);
        // 是否有未审核重启运行状态卡片调整单
        Object[] unAuditRestartBills = FaDepreCheckUtils.restartBills(orgId, depreuseId, curPeriodId);

        // Returns the empty map only when all ten lookups come back empty. CollectionUtils and
        // ArrayUtils.isEmpty also accept null here.
        if (CollectionUtils.isEmpty(unAuditCards)
                && ArrayUtils.isEmpty(clearObjects)
                && ArrayUtils.isEmpty(useDeptChangeObjects)
                && ArrayUtils.isEmpty(splitObjects)
                && ArrayUtils.isEmpty(devalsObjects)
                && ArrayUtils.isEmpty(workLoadObjects)
                && CollectionUtils.isEmpty(unAuditMergedCards)
                && ArrayUtils.isEmpty(mergeObjects)
                && ArrayUtils.isEmpty(unAuditRealCards)
                && ArrayUtils.isEmpty(unAuditRestartBills)) {
            return checkResultMap;
        }

        // Once any single check finds something, all ten keys are filled, empty arrays included,
        // so the JSON stored on the header always lists every category. The two List results are
        // converted with toArray, so those two helpers must return non-null lists at this point.
        checkResultMap.put("unAuditCards", unAuditCards.toArray());
        checkResultMap.put("unAuditMergedCards", unAuditMergedCards.toArray());
        checkResultMap.put("clearObjects", clearObjects);
        checkResultMap.put("useDeptChangeObjects", useDeptChangeObjects);
        checkResultMap.put("devalsObjects", devalsObjects);
        checkResultMap.put("splitObjects", splitObjects);
        checkResultMap.put("workLoadObjects", workLoadObjects);
        checkResultMap.put("mergeObjects", mergeObjects);
        checkResultMap.put("unAuditRealCards", unAuditRealCards);
        checkResultMap.put("unAuditRestartBills", unAuditRestartBills);
        return checkResultMap;
    }

    /**
     * Any financial card of the org whose realcardmasterid is 0 aborts the run with a business
     * exception. In dailyDepre this check runs after the header insert, so the message lands on
     * that header.
     */
    private void checkUpgradeMasterId(Long orgId) {
        boolean exist = QueryServiceHelper.exists("fa_card_fin", new QFilter[]{new QFilter("org", "=", orgId), new QFilter("realcardmasterid", "=", 0)});
        if (exist) {
            throw new KDBizException(ResManager.loadKDString("财务卡片中的卡片主数据ID字段自动升级失败，请联系管理员。", "DailyDepreImpl_4", "fi-fa-business", new Object[0]));
        }
    }

    /**
     * 分表折旧
     *
     * @param assetBookId
     */
    private void depreNumForBatch(Object assetBookId, Set<String> numberSet, Long disLogId) {
        DynamicObject depreObj = null;
        boolean isFail = false;
        String errMsg = ResManager.loadKDString("系统出现异常，异常原因：%s", "DailyDepreImpl_1", "fi-fa-business", new Object[0]);

        DepreThreadResult depreThreadResult = new DepreThreadResult();
        Date beginDate = new Date();
        DepreSplitTask splitTash = null;
        try {
            long curTime = System.currentTimeMillis();
            DynamicObject bookObj = (DynamicObject) BusinessDataServiceHelper.loadSingle(assetBookId, "fa_assetbook");
            // The initial one-slot map is replaced by whichever query below runs.
            Map<Long, Long> finId2RealIdMap = new HashMap<>(1);
            // Only queryByBookIdAndParse fills this set. On the card-number path it stays empty,
            // but it is still handed to DepreBook.
            Set<Long> noEnterWkRealSet = new HashSet<>(100);
            if (numberSet == null) {
                finId2RealIdMap = queryByBookIdAndParse(bookObj, noEnterWkRealSet);
            } else {
                finId2RealIdMap = queryNumberByBookIdAndParse(bookObj, numberSet);
            }
            long bookOrgId = bookObj.getLong("org_id");
            long bookDepreusegId = bookObj.getLong("depreuse_id");
            long bookCurperiodId = bookObj.getLong("curperiod_id");
            Map<String, String> dimField = FaDepreUtil.getDimFieldMap();

            // put blocks once THREAD_SIZE threads sit in the queue, and each DepreThread removes
            // itself in its finally block. At most THREAD_SIZE batches are therefore queued at
            // once, while the rest of the dispatch loop waits.
            ArrayBlockingQueue<DepreThread> queue = new ArrayBlockingQueue<DepreThread>(DailyDepreImpl.THREAD_SIZE);
            int i = 0;
            Set<Long> finCardIdSet = new HashSet<>();
            Set<Long> realCardIdSet = new HashSet<>();
            // Ceiling of cards / oneThreadCardNum, which equals the number of batches the loop
            // below dispatches. With 0 cards it is 0 and the wait loop is skipped.
            int listsize = (finId2RealIdMap.size() % this.oneThreadCardNum == 0) ? (finId2RealIdMap.size() / this.oneThreadCardNum) : (finId2RealIdMap.size() / this.oneThreadCardNum + 1);
            // The dispatcher holds this monitor for the whole dispatch and then waits on it. The
            // last worker can therefore only reach notifyAll once the dispatcher has released the
            // monitor inside wait(), so the notification cannot fire before the wait starts.
            Object lock = new Object();
            ObjectPool<Object> objPool = new ObjectPool<>();
            DepreBook bookBox = new DepreBook(bookObj);
            bookBox.setBeginDate(beginDate);
            bookBox.setNoEnterWkRealSet(noEnterWkRealSet);
            logger.info("------用时：DailyDepreImpl 数据查询准备：" + (System.currentTimeMillis() - curTime) + "s.");

            // The split task owns the summary bill (depreSum). Each worker calls execute on it
            // with its real card ids, and it is closed once after all batches finish. depreObj is
            // captured here so the finally block can flag that bill when anything fails.
            splitTash = new DepreSplitTask(bookOrgId, bookDepreusegId, bookCurperiodId, true, true, SplitMode.DETAILADDREVERSE);
            splitTash.setBeginDate(beginDate);
            depreObj = splitTash.depreSum;

            // 更新日志表分配的卡片总数
            FaDisDepreLogUtils.updateDisLogAllCount(disLogId, finId2RealIdMap.size());

            int disBatchNo = 1;
            // When the parameter is true, batches run on the platform ThreadService under
            // TaskType.FA_DAILY_DEPRE; otherwise they run on this class's static pool.
            boolean enablePlatformThreadPool = FaBillParamUtils.getBooleanValue(null, null, null, "enableplatformthreadpool");

            synchronized (lock) {
                Iterator<Map.Entry<Long, Long>> ite = finId2RealIdMap.entrySet().iterator();
                while (ite.hasNext()) {
                    Map.Entry<Long, Long> finId2RealId;
                    // When a batch is full it is dispatched and the loop continues without calling
                    // next(), so the pending entry is read on the following pass. Every in-loop
                    // batch therefore holds exactly 1999 cards. With 3998 cards the loop ends with
                    // a full second batch still undispatched, and the block after the loop sends
                    // it, which keeps the count equal to listsize.
                    if (i == this.oneThreadCardNum) {
                        AssetBookDepreData data = new AssetBookDepreData(bookBox, finCardIdSet, realCardIdSet);
                        // Batch numbers start at 1 and rise by one per dispatched batch. The
                        // worker uses the number as the key of its log entry.
                        data.setDisBatchNo(disBatchNo++);
                        DepreThread thread = new DepreThread(data, depreThreadResult, queue, dimField, lock, listsize, this,
                                objPool, splitTash, true, true);
                        // put comes before execute so that the queue already contains the thread
                        // when its finally block calls remove. If that remove finds nothing, the
                        // worker records an exception.
                        queue.put(thread);

                        if (enablePlatformThreadPool) {
                            ThreadService.execute(thread, TaskType.FA_DAILY_DEPRE);// 平台线程池
                        } else {
                            threadPool.executeIncludeRequestContext(thread);
                        }

                        // New sets are needed because the dispatched thread keeps references to
                        // the old ones.
                        finCardIdSet = new HashSet<>();
                        realCardIdSet = new HashSet<>();
                        i = 0;
                        continue;
                    }
                    finId2RealId = ite.next();
                    finCardIdSet.add(finId2RealId.getKey());
                    realCardIdSet.add(finId2RealId.getValue());
                    i++;
                }

                // Sends the final batch, which is either a partial one or the last full one.
                if (!finCardIdSet.isEmpty()) {
                    AssetBookDepreData data = new AssetBookDepreData(bookBox, finCardIdSet, realCardIdSet);
                    data.setDisBatchNo(disBatchNo++);
                    DepreThread thread = new DepreThread(data, depreThreadResult, queue, dimField, lock, listsize, this,
                            objPool, splitTash, true, true);
                    queue.put(thread);

                    if (enablePlatformThreadPool) {
                        ThreadService.execute(thread, TaskType.FA_DAILY_DEPRE);// 平台线程池
                    } else {
                        threadPool.executeIncludeRequestContext(thread);
                    }
                }

                // Waits until every dispatched batch has finished. With no cards listsize is 0 and
                // there is no wait.
                while (listsize > 0) {
                    // The counter is re-checked after each wake-up, so a wake-up before all
                    // batches finish only leads back into wait. Setting listsize to -1 ends the
                    // loop.
                    lock.wait();
                    if (this.finishThreadCount.get() >= listsize) {
                        listsize = -1;
                    }
                }
            }
            // Only the first recorded exception is rethrown; the others survive only in their
            // batch log entries.
            List<Exception> exceptions = depreThreadResult.getExceptions();
            if (exceptions.size() > 0) {
                Exception exception = exceptions.get(0);
                throw exception;
            }

            // TX.required joins the transaction opened by dailyDepre, so closing the split task
            // and clearing the cache commit or roll back with that run.
            TXHandle t = TX.required();
            try {
                splitTash.close();
                // The exception list is read again after the split task is closed, so anything
                // recorded by then still aborts the run before success is logged.
                List<Exception> exceptions2 = depreThreadResult.getExceptions();
                if (exceptions2.size() > 0) {
                    Exception exception2 = exceptions2.get(0);
                    throw exception2;
                }
                logger.info("------用时：DailyDepreImpl折旧耗时：" + (System.currentTimeMillis() - curTime) + "s.");

                // 是否已折旧
                checkIfHasCardDepred(bookOrgId, bookDepreusegId, bookCurperiodId);
                // Drops cached card entities so that later reads load the values written by this
                // run.
                DataEntityCacheManager cacheManager = new DataEntityCacheManager("t_fa_card_fin");
                cacheManager.removeByDt();
            } catch (Throwable exp) {
                t.markRollback();
                throw exp;
            } finally {
                t.close();
            }
            // 更新单据头状态为成功
            FaDisDepreLogUtils.updateDisDepreLog4BillHead(disLogId, DepreStatusEnum2.SUC, null, true, true);
            logger.info("------用时：DailyDepreImpl折旧、汇总总耗时：" + (System.currentTimeMillis() - curTime) + "s.");
        } catch (KDException e) {
            isFail = true;
            errMsg = String.format(errMsg, ThrowableHelper.toString(e));
            throw e;
        } catch (Exception e) {
            isFail = true;
            errMsg = String.format(errMsg, ThrowableHelper.toString(e));
            throw new KDException(e, new ErrorCode("1", errMsg), new Object[0]);
        } finally {
            // The status update gets its own transaction on the "accountmappingversion" route. A
            // failure there is only logged, so the original exception still propagates.
            if (isFail) {
                logger.error("折旧汇总保存失败:" + errMsg);
                if (depreObj != null) {
                    try (TXHandle t = TX.required("accountmappingversion")) {
                        try {
                            DepreSplitSumUtils.updateDepreStatus(depreObj, "3");
                            t.commit();
                        } catch (Throwable e) {
                            logger.error("updateDepreStatus", e);
                            t.markRollback();
                            logger.error("折旧汇总保存失败后更新状态为3失败：" + ThrowableHelper.toString(e));
                        }
                    }
                }
            }
        }
    }

    /**
     * 分表折旧
     *
     * @param assetBookId
     */
    private void disDepreNumForBatch(Object assetBookId, boolean needLock, Long disLogId) {
        String errMsg = ResManager.loadKDString("系统出现异常，异常原因：%s", "DailyDepreImpl_1", "fi-fa-business", new Object[0]);
        Long bookOrgId = 0L, bookDepreusegId = 0L, bookCurperiodId = 0L;
        DynamicObject depreObj = null;

        try {
            DynamicObject bookObj = (DynamicObject) BusinessDataServiceHelper.loadSingle(assetBookId, "fa_assetbook");
            bookOrgId = bookObj.getLong("org_id");
            bookDepreusegId = bookObj.getLong("depreuse_id");
            bookCurperiodId = bookObj.getLong("curperiod_id");

            // 未启用多次生成凭证时，当期或后续期间已生成凭证则不允许折旧
            boolean enableSumMutilVoucher = SystemParamHelper.getBooleanParam("enable_sum_mutil_voucher", bookOrgId, false);
            // Without the multi-voucher parameter, an existing voucher in the current or a later
            // period stops the run before any card is queried.
            if (!enableSumMutilVoucher && FaDepreUtil.hasVoucher(bookOrgId,
                    bookDepreusegId,
                    bookCurperiodId, true)) {
                throw new KDBizException(ResManager.loadKDString("当期或后续期间折旧汇总已生成凭证，操作失败。", "DailyDepreImpl_5", "fi-fa-business",
                        new Object[0]));
            }

            // 卡片未进入工作量折旧阶段标识
            Set<Long> noEnterWkRealSet = new HashSet<>(100);

            Map<Long, Long> finId2RealIdMap = queryByBookIdAndParse(bookObj, noEnterWkRealSet);
            // 更新日志表分配的卡片总数
            FaDisDepreLogUtils.updateDisLogAllCount(disLogId, finId2RealIdMap.size());

            // 查找本期已生成的折旧汇总，过滤掉已生产凭证的（已生成凭证）
            QFilter[] filters = new QFilter[]{new QFilter("period", "=", bookObj.get("curperiod_id")),
                    new QFilter("assetbook", "=", assetBookId)};
            DynamicObjectCollection depres = QueryServiceHelper.query("fa_depre_sum", "id", filters);
            Set<Long> sumIdsSet = new HashSet<>(depres.size());
            if (depres.size() > 0) {
                List<String> sumIdsList = new ArrayList<>(depres.size());
                for (DynamicObject depre : depres) {
                    sumIdsSet.add(depre.getLong("id"));
                    sumIdsList.add(depre.getString("id"));
                }
                Set<Long> existedVouncherSumIds = FaDepreUtil.getIds4HaveVouncher(sumIdsList, "fa_depre_sum");
                sumIdsSet.removeAll(existedVouncherSumIds);
            }

            if (sumIdsSet.size() > 0) {
                // loadSingle loads a single bill from the remaining ids.
                depreObj = BusinessDataServiceHelper.loadSingle("fa_depre_sum",
                        "id,billno,totaldepreamount,version,deprestatus,billstatus",
                        new QFilter[]{new QFilter("id", "in", sumIdsSet)});
            }

            // With no reusable bill a new header is built from the book; a reused one is set to
            // status "1".
            if (depreObj == null) {
                depreObj = insertHeadByBook(assetBookId);
            } else {
                DepreSplitSumUtils.updateDepreStatus(depreObj, "1");
            }

            SaveServiceHelper.save(new DynamicObject[]{depreObj});

            // The assist entries of the summary are initialized from the fields of the org/use
            // depreciation scheme.
            DynamicObject depreSchema = DepreSplitDetailUtils.priproGet(bookOrgId, bookDepreusegId);
            List<String> schemaFields = DepreSplitDetailUtils.parsedepreScheme(depreSchema);
            DepreSplitSumUtils.initSumAssEntry(bookOrgId,
                    bookDepreusegId,
                    bookCurperiodId,
                    depreObj,
                    schemaFields);

            // With no cards nothing is published: the summary is set to status "2", the header to
            // SUC, and the book mutex is released here when this run took it.
            if (finId2RealIdMap.size() == 0) {
                DepreSplitSumUtils.updateDepreStatus(depreObj, "2");
                // 更新单据头状态为成功
                FaDisDepreLogUtils.updateDisDepreLog4BillHead(disLogId, DepreStatusEnum2.SUC, null, false, true);
                // 释放资产账簿上到的函数互斥锁(锁的是fa_assetbook行实例)
                if (needLock) {
                    FunctionMutexHelper.releaseLockWithBook("fa_new_depre", bookObj);
                }
                return;
            }

            int i = 0;
            StringBuilder realIdsSb = new StringBuilder();
            StringBuilder finIdsSb = new StringBuilder();
            int disBatchNo = 1;

            // One cache object is attached to every message of this run.
            DisDepreMsgCache cache = new DisDepreMsgCache();
            cache.setNoEnterWkRealSet(noEnterWkRealSet);
            cache.setEnabledisdepre(this.enabledisdepre);
            cache.setNeedLock(needLock);

            MessagePublisher msPublisher = MQFactory.get().createSimplePublisher("fi", "fi.fa.depre_queue");
            try {
                Iterator<Map.Entry<Long, Long>> ite = finId2RealIdMap.entrySet().iterator();
                while (ite.hasNext()) {
                    Map.Entry<Long, Long> finId2RealId;
                    // Same batching shape as depreNumForBatch: a full batch is sent without
                    // advancing the iterator, and the remainder is sent after the loop.
                    if (i == this.oneThreadCardNum) {
                        DisDepreMessage ms = new DisDepreMessage((Long) assetBookId, disLogId, disBatchNo);
                        ms.setCache(cache);
                        msPublisher.publishInDbTranscation(null, ms);

                        FaDisDepreLogEntryInsertPo logEntryPo = new FaDisDepreLogEntryInsertPo(disLogId, disBatchNo);
                        // The ids string is the real ids, then ";", then the financial ids, each
                        // id followed by a comma. For two cards, fin 11 to real 21 and fin 12 to
                        // real 22, it is "21,22,;11,12," in map iteration order.
                        String ids = realIdsSb.append(";").append(finIdsSb).toString();
                        logEntryPo.setIds(ids);
                        FaDisDepreLogUtils.insertInitDisDepreLogEntry(logEntryPo);

                        realIdsSb = new StringBuilder();
                        finIdsSb = new StringBuilder();
                        i = 0;
                        disBatchNo++;
                        continue;
                    }
                    finId2RealId = ite.next();
                    realIdsSb.append(finId2RealId.getValue()).append(",");
                    finIdsSb.append(finId2RealId.getKey()).append(",");
                    i++;
                }

                if (finIdsSb.length() != 0) {
                    DisDepreMessage ms = new DisDepreMessage((Long) assetBookId, disLogId, disBatchNo);
                    ms.setCache(cache);
                    msPublisher.publishInDbTranscation(null, ms);

                    FaDisDepreLogEntryInsertPo logEntryPo = new FaDisDepreLogEntryInsertPo(disLogId, disBatchNo);
                    String ids = realIdsSb.append(";").append(finIdsSb).toString();
                    logEntryPo.setIds(ids);
                    FaDisDepreLogUtils.insertInitDisDepreLogEntry(logEntryPo);
                    disBatchNo++;
                }
            } catch (Exception e) {
                throw e;
            } finally {
                // The publisher is closed whether or not publishing failed.
                if (msPublisher != null) {
                    msPublisher.close();
                }
            }
        } catch (Exception e) {
            // The summary bill is flagged "3" under TX.required; a failure of that update is only
            // logged. Every exception is then wrapped as a KDException with code "1".
            if (depreObj != null) {
                try (TXHandle t = TX.required()) {
                    try {
                        DepreSplitSumUtils.updateDepreStatus(depreObj, "3");
                        t.commit();
                    } catch (Throwable exp) {
                        t.markRollback();
                        logger.error("折旧汇总保存失败后更新状态为3失败：" + ThrowableHelper.toString(exp));
                    }
                }
            }
            errMsg = String.format(errMsg, ThrowableHelper.toString(e));
            throw new KDException(e, new ErrorCode("1", errMsg), new Object[0]);
        }
    }

    /**
     * 专门为清理前期间算法预测而开辟的快速开发路径
     */
    public Map<String, Map<String, Object>> clearPrePeriodDepe(Object orgId, Long depreUseId,
                                                               final DynamicObject predictPeriod, Set<String> numberSet, Set<Long> realIdSet) {
        // Passes a null clear-bizdate map to the full overload.
        return clearPrePeriodDepe(orgId, depreUseId, predictPeriod, numberSet, realIdSet, null);
    }

    /**
     * 专门为清理前期间算法预测而开辟的快速开发路径
     *
     * @param orgId
     * @param depreUseId
     * @param predictPeriod
     * @param numberSet
     * @param realIdSet
     * @param realMasterId2Bizdate
     * @return
     */
    public Map<String, Map<String, Object>> clearPrePeriodDepe(Object orgId, Long depreUseId,
                                                               final DynamicObject predictPeriod, Set<String> numberSet, Set<Long> realIdSet,
                                                               Map<Long, Date> realMasterId2Bizdate) {
        // An empty numberSet returns an empty map with nothing queried or logged. Beyond this
        // check, numberSet only sizes the result map and goes into the log parameters; cards are
        // selected by realIdSet.
        if (numberSet.size() == 0) {
            return new HashMap<String, Map<String, Object>>(1);
        }

        String errMsg = ResManager.loadKDString("系统出现异常，异常原因：%s", "DailyDepreImpl_1", "fi-fa-business", new Object[0]);

        try {
            // 先选出所有要折旧的卡片，有注销的选出注销前一期卡片，没有注销的选出当前期
            DynamicObject bookObj = BusinessDataServiceHelper.loadSingleFromCache("fa_assetbook",
                    new QFilter[]{new QFilter("org", "=", orgId),
                            new QFilter("depreuse", "=", depreUseId)});
            SqlBuilder sbSql = new SqlBuilder();
            Long predictPeriodId = predictPeriod.getLong("id");
            Long curPeriodId = bookObj.getDynamicObject("curperiod").getLong("id");
            // For an earlier predicted period, only cards whose business period equals that period
            // are taken. Otherwise cards live in the current period are taken: business period at
            // or before it, end period after it.
            if (predictPeriodId < curPeriodId) {
                sbSql.append("SELECT fid id, frealcardid realId FROM T_FA_CARD_FIN WHERE ");
                sbSql.appendIn(" frealcardmasterid ", realIdSet.toArray());
                sbSql.append(" and forg = ? ", new Object[]{orgId});
                sbSql.append(" and fdepreuseid = ? ", new Object[]{depreUseId});
                sbSql.append(" and fbizperiodid = ? ", new Object[]{predictPeriodId});
            } else {
                sbSql.append("SELECT fid id, frealcardid realId FROM T_FA_CARD_FIN WHERE ");
                sbSql.appendIn(" frealcardmasterid ", realIdSet.toArray());
                sbSql.append(" and forg = ? ", new Object[]{orgId});
                sbSql.append(" and fdepreuseid = ? ", new Object[]{depreUseId});
                sbSql.append(" and fendperiodid > ? ", new Object[]{curPeriodId});
                sbSql.append(" and fbizperiodid <= ? ", new Object[]{curPeriodId});
            }

            Map<Long, Long> finId2RealIdMap = new HashMap<>(numberSet.size(), 1);

            DataSet finDS = DB.queryDataSet("clearPrePeriodDepeQueryFin", faDBRoute, sbSql);
            try {
                for (Row row : finDS) {
                    finId2RealIdMap.put(row.getLong("id"), row.getLong("realId"));
                }
            } finally {
                if (finDS != null)
                    finDS.close();
            }

            Set<Long> cardId = new HashSet<Long>(2000);
            Set<Long> realCardId = new HashSet<Long>(2000);
            DepreThreadResult depreThreadResult = new DepreThreadResult();
            // The book is positioned at the predicted period, and clear-before-period mode changes
            // how DepreBook depreciates the cards.
            DepreBook bookBox = new DepreBook(bookObj, predictPeriod, null);
            bookBox.setClearPreDepre(true);
            bookBox.setRealMasterId2ClearBizdate(realMasterId2Bizdate);
            String logParams = String.format("orgId:%s; depreUseId:%s; predictPeriod:%s; numberSet:%s", orgId, depreUseId,
                    predictPeriod.toString(), JSON.toJSONString(numberSet));
            FaOperationLogInsertPo insertLogPo = new FaOperationLogInsertPo((Long) orgId,
                    depreUseId, (Long) bookObj.getLong("id"), curPeriodId, finId2RealIdMap.size(), fromEntityName,
                    logParams, FaOperationOpTypeEnum.CLEARPRE);
            // An operation log of type CLEARPRE is used here in place of a depreciation log
            // header, and its id is stored in disLogId.
            this.disLogId = FaOperationLogUtils.insertOperationLog(insertLogPo);
            Iterator<Map.Entry<Long, Long>> ite = finId2RealIdMap.entrySet().iterator();
            while (ite.hasNext()) {
                Map.Entry<Long, Long> finId2RealId = ite.next();
                cardId.add(finId2RealId.getKey());
                realCardId.add(finId2RealId.getValue());
            }
            AssetBookDepreData data = new AssetBookDepreData(bookBox, cardId, realCardId);
            // All cards run as one batch in the calling thread, with updateDB false and no card
            // lock, so nothing is saved. The values come back through depreThreadResult.
            depreForABatch(this, data, depreThreadResult, false, false);
            List<Exception> exceptions = depreThreadResult.getExceptions();
            if (exceptions.size() > 0) {
                Exception exception = exceptions.get(0);
                throw exception;
            }
            FaOperationLogUtils.updateOperationLog(this.disLogId, FaOperationStatusEnum.SUCCESS, null);
            // The result maps each card number to the field values that depreForABatch collected.
            return depreThreadResult.getPredictResultMap();
        } catch (KDException e) {
            errMsg = String.format(errMsg, ThrowableHelper.toString(e));
            FaOperationLogUtils.updateOperationLog(this.disLogId, FaOperationStatusEnum.FAILED, errMsg);
            throw e;
        } catch (Exception e) {
            errMsg = String.format(errMsg, ThrowableHelper.toString(e));
            FaOperationLogUtils.updateOperationLog(this.disLogId, FaOperationStatusEnum.FAILED, errMsg);
            throw new KDException(e, new ErrorCode("1", errMsg), new Object[0]);
        }
    }

    /**
     * 关账前检查需要折旧的卡片，返回需折旧的卡片编号
     *
     * @param assetBookId
     * @param cardAllIds
     * @return
     */
    public Set<String> isNeedDeprePeriodClose(Object assetBookId, Set<Long> cardAllIds) {
        String errMsg = ResManager.loadKDString("系统出现异常，异常原因：%s", "DailyDepreImpl_1", "fi-fa-business", new Object[0]);
        try {
            DynamicObject bookObj = (DynamicObject) BusinessDataServiceHelper.loadSingle(assetBookId, "fa_assetbook");
            Map<String, String> dimField = FaDepreUtil.getDimFieldMap();
            // Capacity 3 matches the at most three batches of one group.
            ArrayBlockingQueue<DepreThread> queue = new ArrayBlockingQueue<DepreThread>(3);
            int i = 0;
            Set<Long> cardId = new HashSet<Long>();
            int listsize;
            DepreThreadResult depreThreadResult = new DepreThreadResult();
            Object lock = new Object();
            ObjectPool<Object> objPool = new ObjectPool<Object>();
            DepreBook bookBox = new DepreBook(bookObj);

            int checkBatchNum = 3 * this.oneThreadCardNum;
            int checkBatchSize = cardAllIds.size() % checkBatchNum == 0 ? cardAllIds.size() / checkBatchNum :
                    cardAllIds.size() / checkBatchNum + 1;

            // The set is copied to an array so that groups can be taken by index. Group membership
            // follows the set's iteration order.
            Object[] cardidAllArray = new Object[cardAllIds.size()];
            cardidAllArray = cardAllIds.toArray(cardidAllArray);

            FaDisDepreLogPo logPo = new FaDisDepreLogPo((Long) bookObj.getLong("org.id"), (Long) bookObj.getLong("depreUse.id"),
                    (Long) bookObj.getLong("curperiod.id"), (Long) assetBookId, cardAllIds.size(), this.isManual,
                    ContextUtil.getUserId(), fromEntityName, false);
            this.disLogId = FaDisDepreLogUtils.insertDisDepreLog(logPo, true);

            int disBatchNo = 1;// 折旧批次,批次分配从１开始
            boolean enablePlatformThreadPool = FaBillParamUtils.getBooleanValue(null, null, null, "enableplatformthreadpool");

            for (int batchIndex = 0; batchIndex < checkBatchSize; batchIndex++) {
                Set<Long> cardIds = new HashSet<>(checkBatchNum);
                int maxIndex = (batchIndex + 1) * checkBatchNum;
                if (maxIndex > cardAllIds.size()) {
                    maxIndex = cardAllIds.size();
                }
                for (int arrayIndex = batchIndex * checkBatchNum; arrayIndex < maxIndex; arrayIndex++) {
                    cardIds.add((Long) cardidAllArray[arrayIndex]);
                }
                i = 0;
                cardId = new HashSet<Long>();
                // Batch count of this group, which can be below 3 for the last group. Each worker
                // is built with this value as the count it must see before notifying.
                listsize = cardIds.size() % this.oneThreadCardNum == 0 ? cardIds.size() / this.oneThreadCardNum : cardIds.size() / this.oneThreadCardNum + 1;

                synchronized (lock) {
                    Iterator<Long> ite = cardIds.iterator();
                    while (ite.hasNext()) {
                        if (i == this.oneThreadCardNum) {
                            AssetBookDepreData data = new AssetBookDepreData(bookBox, cardId, null);
                            data.setDisBatchNo(disBatchNo++);
                            DepreThread thread = new DepreThread(data, depreThreadResult, queue, dimField, lock, listsize, this, objPool,
                                    null, false, false);
                            queue.put(thread);

                            if (enablePlatformThreadPool) {
                                ThreadService.execute(thread, TaskType.FA_DAILY_DEPRE);// 平台线程池
                            } else {
                                threadPool.executeIncludeRequestContext(thread);
                            }

                            cardId = new HashSet<Long>();
                            i = 0;
                            continue;
                        }
                        cardId.add(ite.next());
                        i++;
                    }

                    if (!cardId.isEmpty()) {
                        AssetBookDepreData data = new AssetBookDepreData(bookBox, cardId, null);
                        data.setDisBatchNo(disBatchNo++);
                        DepreThread thread = new DepreThread(data, depreThreadResult, queue, dimField, lock, listsize, this, objPool,
                                null, false, false);
                        queue.put(thread);

                        if (enablePlatformThreadPool) {
                            ThreadService.execute(thread, TaskType.FA_DAILY_DEPRE);// 平台线程池
                        } else {
                            threadPool.executeIncludeRequestContext(thread);
                        }
                    }

                    // After the wait the counter is reset to 0 so the next group's workers count
                    // from zero.
                    while (listsize > 0) {
                        lock.wait();
                        if (this.finishThreadCount.get() >= listsize) {
                            listsize = -1;
                            this.finishThreadCount.set(0);
                        }
                    }
                    Set<String> needDepreFinNums = depreThreadResult.getNeedDepreFinNums();
                    // break leaves the group loop, so the success update below is skipped for the
                    // group that found cards.
                    if (needDepreFinNums.size() > 0) {
                        break;
                    }
                }
                // Marks the header SUC after each group that found nothing.
                FaDisDepreLogUtils.updateDisDepreLog4BillHead(this.disLogId, DepreStatusEnum2.SUC, null, false, true);
            }
            // Worker exceptions are checked only after the group loop ends.
            List<Exception> exceptions = depreThreadResult.getExceptions();
            if (exceptions.size() > 0) {
                Exception exception = exceptions.get(0);
                throw exception;
            }
            Set<String> needDepreFinNums = depreThreadResult.getNeedDepreFinNums();
            return needDepreFinNums;
        } catch (KDBizException e) {
            FaDisDepreLogUtils.updateDisDepreLog4BillHeadOnError(this.disLogId, e, false, true);
            throw e;
        } catch (KDException e) {
            FaDisDepreLogUtils.updateDisDepreLog4BillHeadOnError(this.disLogId, e, false, true);
            throw e;
        } catch (Exception e) {
            errMsg = String.format(errMsg, ThrowableHelper.toString(e));
            FaDisDepreLogUtils.updateDisDepreLog4BillHeadOnError(this.disLogId, e, false, true);
            throw new KDException(e, new ErrorCode("1", errMsg), new Object[0]);
        }
    }

    /**
     * 预测各期折旧值
     *
     * @param orgId
     * @param depreUseId
     * @param predictPeriod
     * @param needTemPredictData
     * @param addFinishDepreDataToMax
     * @param numberSet
     * @return
     */
    public Map<String, Map<String, Map<String, Object>>> predictPeriodDepe(Object orgId, Long depreUseId,
                                                                           DynamicObject predictPeriod,
                                                                           boolean needTemPredictData,
                                                                           boolean addFinishDepreDataToMax,
                                                                           Set<String> numberSet) {
        // The overload builds a parameter object whose ignoreUseStatus stays false.
        DeprePredictParam param = new DeprePredictParam(orgId, depreUseId, predictPeriod, needTemPredictData, addFinishDepreDataToMax,
                numberSet);
        return predictPeriodDepe(param);
    }

    /**
     * Predicts depreciation period by period. Each period's DepreBook receives the cards cloned
     * from the previous period's run (predictPrefinCardMap), so every period continues from the
     * one before. Results are keyed "org_depreuse_period"; for org 100, use 7 and period 55 the
     * key is "100_7_55". Each value maps a card number to its predicted fields. Periods with no
     * cards to compute keep their history data.
     */
    public Map<String, Map<String, Map<String, Object>>> predictPeriodDepe(DeprePredictParam param) {
        Object orgId = param.getOrgId();
        Long depreUseId = param.getDepreUseId();
        DynamicObject predictPeriod = param.getPredictPeriod();
        boolean needTemPredictData = param.isNeedTemPredictData();
        boolean addFinishDepreDataToMax = param.isAddFinishDepreDataToMax();
        Set<String> numberSet = param.getNumberSet();
        boolean ignoreUseStatus = param.isIgnoreUseStatus();

        String errMsg = ResManager.loadKDString("系统出现异常，异常原因：%s", "DailyDepreImpl_1", "fi-fa-business", new Object[0]);

        try {
            boolean enablePlatformThreadPool = FaBillParamUtils.getBooleanValue(null, null, null, "enableplatformthreadpool");

            Map<String, Map<String, Map<String, Object>>> predictResultMap = new HashMap<String, Map<String, Map<String, Object>>>(10000);
            Map<String, Map<String, Object>> finishDepredPreReultMap = new HashMap<String, Map<String, Object>>(256);

            DynamicObject bookObj = BusinessDataServiceHelper.loadSingleFromCache("fa_assetbook",
                    new QFilter[]{new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreUseId)});// assetbook
            DynamicObjectCollection periodList = DepreForecast.getPeriodList(bookObj, predictPeriod);// 参与折旧的期间
            Map<Long, DynamicObject> predictPrefinCardMap = new HashMap<Long, DynamicObject>();
            int needDeprePeriodIndex = 0;// 用于判断第一个待折旧期间
            int offSet = 0;// 用于判断是否只有当期折旧

            for (int periodIndex = 0; periodIndex < periodList.size(); periodIndex++) {// 遍历各期
                DynamicObject prePeriod = (DynamicObject) periodList.get(periodIndex);
                StringBuilder keySb = new StringBuilder();
                keySb.append(orgId). append("_").append(depreUseId).append("_").append(prePeriod.getLong("id"));
                String orgId_depreUseId_prePeriodId = keySb.toString();
                boolean isFirstPeriod = periodIndex == 0;
                boolean isLastedPeriod = periodIndex == periodList.size() - 1;

                // 根据组织，账簿，期间取出折旧记录计算金额
                Map<String, Map<String, Object>> hisDepreData = FaDepreUtil.depreHisCardHandle((Long) orgId, depreUseId,
                        prePeriod.getLong("id"), numberSet);
                // History data holds values already recorded for cards that are not recomputed,
                // while cardIds are the financial cards to run through DepreBook.
                Set<Long> cardIds = FaDepreUtil.queryForDeprePredictFinId((Long) orgId, depreUseId, prePeriod.getLong("id"), numberSet);

                // 启用维护中和报废的计算
                if (ignoreUseStatus) {
                    // In ignore-status mode these cards are taken out of the history data and
                    // added to the computed set, so their values are predicted instead of copied.
                    Map<String, Long> unNeedDepreFinMap = FaDepreUtil.queryUnNeedDepreFinMap4IgnoreUseStatus((Long) orgId,
                            depreUseId, prePeriod.getLong("id"), numberSet);
                    if (unNeedDepreFinMap != null && !unNeedDepreFinMap.isEmpty()) {
                        for (Map.Entry<String, Long> entry : unNeedDepreFinMap.entrySet()) {
                            hisDepreData.remove(entry.getKey());
                            cardIds.add(entry.getValue());
                        }
                    }
                }

                // With nothing to compute, the period gets its history data, or an empty map when
                // there is none. offSet counts such skipped periods for the logging rule below.
                if (cardIds.size() == 0) {
                    if (hisDepreData != null && hisDepreData.size() > 0) {
                        if (predictResultMap.get(orgId_depreUseId_prePeriodId) == null) {
                            predictResultMap.put(orgId_depreUseId_prePeriodId, hisDepreData);
                        }
                    } else {
                        predictResultMap.put(orgId_depreUseId_prePeriodId, new HashMap<String, Map<String, Object>>());
                    }
                    offSet++;
                    continue;
                }

                // Fixed capacity 3, independent of THREAD_SIZE, so put blocks once three batches
                // of this period are queued.
                ArrayBlockingQueue<DepreThread> queue = new ArrayBlockingQueue<DepreThread>(3);
                int i = 0;
                Set<Long> cardId = new HashSet<Long>();
                int listsize = cardIds.size() % this.oneThreadCardNum == 0 ? cardIds.size() / this.oneThreadCardNum : cardIds.size() / this.oneThreadCardNum + 1;
                DepreThreadResult depreThreadResult = new DepreThreadResult();
                Object lock = new Object();
                ObjectPool<Object> objPool = new ObjectPool<Object>();
                DepreBook bookBox = new DepreBook(bookObj, prePeriod, predictPrefinCardMap);
                bookBox.setIgnoreUseStatus(ignoreUseStatus);

                // For fa_card_fin callers a header is inserted only for the first computed period
                // and for the period where the computed index plus skipped periods reaches the
                // last index; the periods in between run with disLogId 0. With four periods and
                // none skipped, indices 0 and 3 are logged and 1 and 2 are not. Other callers get
                // a header for every computed period.
                if (("fa_card_fin".equals(fromEntityName)) && ((needDeprePeriodIndex != 0)
                        && (needDeprePeriodIndex + offSet != periodList.size() - 1))) {
                    this.disLogId = 0L;
                } else {
                    FaDisDepreLogPo logPo = new FaDisDepreLogPo((Long) orgId, depreUseId, prePeriod.getLong("id"),
                            bookObj.getLong("id"), cardIds.size(), this.isManual, ContextUtil.getUserId(),
                            fromEntityName, false);
                    this.disLogId = FaDisDepreLogUtils.insertDisDepreLog(logPo, true);
                }
                needDeprePeriodIndex++;

                int disBatchNo = 1;// 折旧批次,批次分配从１开始
                synchronized (lock) {
                    Iterator<Long> ite = cardIds.iterator();
                    while (ite.hasNext()) {
                        if (i == this.oneThreadCardNum) {
                            AssetBookDepreData data = new AssetBookDepreData(bookBox, cardId, null);
                            // false makes depreForABatch clone the batch's cards for the next
                            // period; the last period skips the cloning.
                            data.setLastedPeriod(isLastedPeriod);
                            data.setDisBatchNo(disBatchNo++);
                            DepreThread thread = new DepreThread(data, depreThreadResult, queue, null, lock, listsize, this, objPool,
                                    null, false, false);
                            queue.put(thread);

                            if (enablePlatformThreadPool) {
                                ThreadService.execute(thread, TaskType.FA_DAILY_DEPRE);// 平台线程池
                            } else {
                                threadPool.executeIncludeRequestContext(thread);
                            }

                            cardId = new HashSet<Long>();
                            i = 0;
                            continue;
                        }
                        cardId.add(ite.next());
                        i++;
                    }

                    if (!cardId.isEmpty()) {
                        AssetBookDepreData data = new AssetBookDepreData(bookBox, cardId, null);
                        data.setLastedPeriod(isLastedPeriod);
                        data.setDisBatchNo(disBatchNo++);
                        DepreThread thread = new DepreThread(data, depreThreadResult, queue, null, lock, listsize, this, objPool,
                                null, false, false);
                        queue.put(thread);

                        if (enablePlatformThreadPool) {
                            ThreadService.execute(thread, TaskType.FA_DAILY_DEPRE);// 平台线程池
                        } else {
                            threadPool.executeIncludeRequestContext(thread);
                        }
                    }

                    while (listsize > 0) {
                        lock.wait();
                        if (this.finishThreadCount.get() >= listsize) {
                            listsize = -1;
                        }
                    }
                }

                // The previous map is cleared once its period is done and replaced by this
                // period's clones, gathered from all batches.
                predictPrefinCardMap.clear();
                predictPrefinCardMap = depreThreadResult.getPredictPrefinCardMap();// Map<id, DynamicObj>
                if (predictResultMap.get(orgId_depreUseId_prePeriodId) == null) {
                    predictResultMap.put(orgId_depreUseId_prePeriodId, new HashMap<String, Map<String, Object>>());
                }

                // History is merged first and predicted values second, so a computed card
                // overwrites history under the same number.
                Map<String, Map<String, Object>> predictResultInnerMap = predictResultMap.get(orgId_depreUseId_prePeriodId);// 数据合并
                // 将本期不折旧，原单据折旧的金额算上再存入
                if (hisDepreData != null && hisDepreData.size() != 0) {
                    predictResultInnerMap.putAll(hisDepreData);
                }
                // 处理折旧的部分，放入预测结果
                if (depreThreadResult.getPredictResultMap().size() != 0) {
                    predictResultInnerMap.putAll(depreThreadResult.getPredictResultMap());
                }

                // addFinishDepreDataToMax:是否添加卡片使用状态为维护中，报废的数据
                // isFirstPeriod:是否是参与折旧计算的第一期
                if (addFinishDepreDataToMax && !isFirstPeriod) {
                    DynamicObject previousPrePeriod = (DynamicObject) periodList.get(periodIndex - 1);
                    StringBuilder previousPeriodkeySb = new StringBuilder();
                    previousPeriodkeySb.append(orgId). append("_").append(depreUseId).append("_").append(previousPrePeriod.getLong("id"));
                    Map<String, Map<String, Object>> predictResultNextPeriodInnerMap = predictResultMap.get(previousPeriodkeySb.toString());
                    Map<String, Map<String, Object>> predictResultPrePeriodInnerMap = predictResultMap
                            .get(orgId_depreUseId_prePeriodId);
                    Set<String> previousPeriodNumberSet = predictResultNextPeriodInnerMap.keySet();
                    Set<String> prePeriodNumberSet = predictResultPrePeriodInnerMap.keySet();
                    Set<String> finishDepreNumberSet = new HashSet<>(previousPeriodNumberSet.size(), 1);
                    finishDepreNumberSet.addAll(previousPeriodNumberSet);
                    finishDepreNumberSet.removeAll(prePeriodNumberSet);
                    int previousPrePeriodYear = previousPrePeriod.getInt("periodyear");
                    DynamicObject maxPrePeriod = (DynamicObject) periodList.get(periodList.size() - 1);
                    int maxPrePeriodYear = maxPrePeriod.getInt("periodyear");
                    for (String number : finishDepreNumberSet) {
                        Map<String, Object> predictResult = predictResultNextPeriodInnerMap.get(number);
                        Map<String, Object> newPredictResult = new HashMap<>();
                        newPredictResult.putAll(predictResult);
                        newPredictResult.put("monthdepre", BigDecimal.ZERO);// 每月折旧重置为0
                        newPredictResult.put("addidepreamount", 0);// 增量折旧额重置为0
                        if (maxPrePeriodYear != previousPrePeriodYear) {
                            newPredictResult.put("addupyeardepre", BigDecimal.ZERO);// 累计年折旧额重置为0
                        }
                        finishDepredPreReultMap.put(number, newPredictResult);
                    }
                }
                // Reset after the wait so the next period's workers count from zero.
                this.finishThreadCount.set(0);

                // A worker exception aborts the whole prediction before this period's header is
                // marked SUC.
                List<Exception> exceptions = depreThreadResult.getExceptions();
                if (exceptions.size() > 0) {
                    Exception exception = exceptions.get(0);
                    throw exception;
                }
                FaDisDepreLogUtils.updateDisDepreLog4BillHead(this.disLogId,
                        DepreStatusEnum2.SUC, null, true, true);
            }

            // 月结各期，需要将卡片使用状态为维护中，报废添加在预测期为curPrefinCardMap最大的map
            if (addFinishDepreDataToMax && periodList.size() > 1) {
                DynamicObject preMaxPeriod = (DynamicObject) periodList.get(periodList.size() - 1);
                StringBuilder keySb = new StringBuilder();
                keySb.append(orgId).append("_").append(depreUseId). append("_").append(preMaxPeriod.getLong("id"));
                String orgId_depreUseId_preMaxPeriodId = keySb.toString();
                for (Map.Entry<String, Map<String, Map<String, Object>>> predictResult : predictResultMap.entrySet()) {
                    String key = predictResult.getKey();
                    if (key.equals(orgId_depreUseId_preMaxPeriodId)) {
                        Map<String, Map<String, Object>> value = predictResult.getValue();
                        value.putAll(finishDepredPreReultMap);
                    }
                }
            }

            // needTemPredictData returns every period's results; otherwise only the requested
            // period's entry is returned, as an empty map when that period produced none.
            if (needTemPredictData)
                return predictResultMap;

            Map<String, Map<String, Map<String, Object>>> lastPeriodpredictResultMap = new HashMap<String, Map<String, Map<String, Object>>>(1, 1);
            StringBuilder keySb = new StringBuilder();
            keySb.append(orgId). append("_").append(depreUseId). append("_").append(predictPeriod.getLong("id"));
            String orgId_depreUseId_prePeriodId = keySb.toString();
            Map<String, Map<String, Object>> preResult = predictResultMap.get(orgId_depreUseId_prePeriodId);
            if (preResult == null) {
                lastPeriodpredictResultMap.put(orgId_depreUseId_prePeriodId, new HashMap<String, Map<String, Object>>());
            } else {
                lastPeriodpredictResultMap.put(orgId_depreUseId_prePeriodId, preResult);
            }
            return lastPeriodpredictResultMap;
        } catch (KDBizException e) {
            FaDisDepreLogUtils.updateDisDepreLog4BillHeadOnError(this.disLogId, e, false, true);
            throw e;
        } catch (KDException e) {
            FaDisDepreLogUtils.updateDisDepreLog4BillHeadOnError(this.disLogId, e, false, true);
            throw e;
        } catch (Exception e) {
            errMsg = String.format(errMsg, ThrowableHelper.toString(e));
            FaDisDepreLogUtils.updateDisDepreLog4BillHeadOnError(this.disLogId, e, false, true);
            throw new KDException(e, new ErrorCode("1", errMsg), new Object[0]);
        }
    }

    /**
     * Recomputes depreciation from the clear period through the end period in the calling thread.
     * The first period starts from the given clear values and each later period continues from the
     * previous period's card list. For the last period it returns, per realcardmasterid,
     * accumdepre minus the clear addupdepre and depredamount minus the clear depreciated amount;
     * for example an accumulated 1200 against a cleared 1000 gives addedAccumDepre 200. Every such
     * master id must have an entry in realMasterId2ClrValueMap.
     */
    public Map<Long, Map<String, BigDecimal>> depreClearValue2Restartbill(Object orgId, Long depreUseId, Long clearPeriodId, Long endPeriodId, Map<Long, ClearValue> realMasterId2ClrValueMap) {
        try {
            DynamicObject bookObj = BusinessDataServiceHelper.loadSingleFromCache("fa_assetbook",
                    new QFilter[]{new QFilter("org", "=", orgId),
                            new QFilter("depreuse", "=", depreUseId)});
            DynamicObjectCollection periodList = DepreForecast.getPeriodList(bookObj, clearPeriodId, endPeriodId);
            // An empty or null period range returns an empty map.
            if (periodList == null || periodList.size() == 0) {
                return new HashMap<Long, Map<String, BigDecimal>>(1);
            }

            List<DepreAlgoInter> depreCardList = null;
            DepreBook bookBox = new DepreBook(bookObj, true, clearPeriodId);
            for (int periodIndex = 0; periodIndex < periodList.size(); periodIndex++) {
                DynamicObject prePeriod = (DynamicObject) periodList.get(periodIndex);
                boolean isFirstPeriod = periodIndex == 0;
                boolean isLastedPeriod = periodIndex == periodList.size() - 1;

                bookBox.initCurPeriod(prePeriod);
                if (isFirstPeriod) {
                    depreCardList = bookBox.depreClearValue2Restartbill(realMasterId2ClrValueMap, null);
                } else {
                    depreCardList = bookBox.depreClearValue2Restartbill(null, depreCardList);
                }
                if (isLastedPeriod) {
                    // 只关心最后一期的累计折旧变化量
                    Map<Long, Map<String, BigDecimal>> resultMap = new HashMap<Long, Map<String, BigDecimal>>(depreCardList.size(), 1);
                    for (DepreAlgoInter depreCard : depreCardList) {
                        DynamicObject finDy = depreCard.getFinCard();
                        // Cards of another depreciation use are left out of the result.
                        if (depreUseId != finDy.getLong("depreuse_id")) {
                            continue;
                        }
                        Long realMasterId = finDy.getLong("realcardmasterid");
                        BigDecimal accumDepre = finDy.getBigDecimal("accumdepre");
                        ClearValue clearValue = realMasterId2ClrValueMap.get(realMasterId);
                        BigDecimal initAccumDepre = clearValue.getClearAddupdepre();
                        BigDecimal clearDepredAmount = clearValue.getClearDepredAmount();
                        Map<String, BigDecimal> result = new HashMap<String, BigDecimal>(2, 1);
                        result.put("addedAccumDepre", accumDepre.subtract(initAccumDepre));
                        result.put("reStartAddedDepredAmount", finDy.getBigDecimal("depredamount").subtract(clearDepredAmount));
                        resultMap.put(realMasterId, result);
                    }
                    return resultMap;
                }
            }
            return new HashMap<Long, Map<String, BigDecimal>>(1);
        } catch (KDBizException e) {
            throw e;
        } catch (KDException e) {
            throw e;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Builds an unsaved summary bill for the book's current period. The business date is today
     * when today lies inside the period, otherwise the period's end date; a run after the period
     * ends is therefore dated on its last day.
     */
    private DynamicObject insertHeadByBook(Object bookPK) {
        DynamicObject book = BusinessDataServiceHelper.loadSingle(bookPK, "fa_assetbook");
        DynamicObject depre = (DynamicObject) EntityMetadataCache.getDataEntityType("fa_depre_sum")
                .createInstance();
        depre.set("org", book.getDynamicObject("org"));
        depre.set("assetbook", book);
        depre.set("depreuse", book.getDynamicObject("depreuse"));
        DynamicObject curPeriod = book.getDynamicObject("curperiod");
        depre.set("period", curPeriod);
        Date begin = curPeriod.getDate("begindate");
        Date end = curPeriod.getDate("enddate");
        Date now = new Date();
        if (now.compareTo(begin) < 0 || now.compareTo(end) > 0) {
            depre.set("bizdate", end);
        } else {
            depre.set("bizdate", now);
        }
        setDefaultHead(depre);
        return depre;
    }

    private void setDefaultHead(DynamicObject depre) {
        // The bill number is the current time down to the second, so two headers created within
        // the same second share a number.
        depre.set("billno", new SimpleDateFormat("yyyyMMdd HH:mm:ss").format(new Date()));
        depre.set("totaldepreamount", Integer.valueOf(0));
        depre.set("billstatus", BillStatus.C.toString());
        depre.set("createtime", new Date());
        depre.set("auditdate", new Date());
        depre.set("creator", ContextUtil.getUserId());
        depre.set("auditor", ContextUtil.getUserId());
    }

    /**
     * 校验本期是否已折旧
     *
     * @param bookOrgId
     * @param bookDepreusegId
     * @param bookCurperiodId
     * @return
     */
    private boolean checkIfHasCardDepred(Long bookOrgId, Long bookDepreusegId, Long bookCurperiodId) {
        QFilter qfOrg = new QFilter("org", "=", bookOrgId);
        QFilter qfDepreuse = new QFilter("depreuse", "=", bookDepreusegId);
        QFilter qfPeriod = new QFilter("period", "=", bookCurperiodId);
        return QueryServiceHelper.exists("fa_depresplitdetail", new QFilter[]{qfOrg, qfDepreuse, qfPeriod});
    }

    /**
     * 根据账簿查询卡片
     *
     * @param bookObj
     * @param noEnterWkRealSet
     * @return
     */
    private Map<Long, Long> queryByBookIdAndParse(DynamicObject bookObj, Set<Long> noEnterWkRealSet) {
        long bookOrgId = bookObj.getLong("org_id");
        long bookDepreuseId = bookObj.getLong("depreuse_id");
        long bookCurperiodId = bookObj.getLong("curperiod_id");
        Long periodtypeId = bookObj.getLong("periodtype.id");
        Long previousPeriodid = FaPeriodUtils.getPreviousPeriodId(bookCurperiodId, periodtypeId);
        // Depreciation methods of type "5" are loaded, and their ids fill
        // depremethodId_isWorkLoadSet.
        QFilter[] depreMethodFilters = new QFilter[]{new QFilter("type", "=", "5")};
        Map<Object, DynamicObject> depremethodCacheMap = BusinessDataServiceHelper.loadFromCache("fa_depremethod",
                depreMethodFilters);
        Set<Long> depremethodId_isWorkLoadSet = new HashSet<Long>(1, 1);
        for (DynamicObject depremethod : depremethodCacheMap.values()) {
            String type = depremethod.getString("type");
            if (type.equals("5")) {
                depremethodId_isWorkLoadSet.add((Long) depremethod.getPkValue());
            }
        }
        Map<Long, Long> cardIds = new HashMap<>(3000);
        Set<Long> wkRealcardIdSet = new HashSet<>(100);

        // 过滤掉剩余待折旧金额为0的卡
        String sql = "SELECT fid id, frealcardid realId,foriginalval originalval,faccumdepre accumdepre,fdecval decval,fpreresidualval preresidualval,fbizperiodid bizperiodid,"
                + " fdepremethodid depremethodId " + "  FROM T_FA_CARD_FIN WHERE fbillstatus=? and forg = ? and fdepreuseid=? and fendperiodid > ? "
                + "and (fbizperiodid in (?,0) " + "or (fbizperiodid = ? and fisneeddepre='1')) " + "and (fclearperiodid = 0 or fclearperiodid = ?)";
        // Parameters in placeholder order: status "C", org, use, current period for fendperiodid,
        // previous period for the IN list, current period for fbizperiodid, and current period for
        // fclearperiodid.
        DataSet ds = DB.queryDataSet(ALGO, DBRoute.of("fa"), sql,
                new Object[]{"C", bookOrgId, bookDepreuseId, bookCurperiodId, previousPeriodid, bookCurperiodId,
                        bookCurperiodId});
        try {
            for (Row row : ds) {
                Long bizperiodid = row.getLong("bizperiodid");
                // Only previous-period and period-0 rows are value-checked; current-period rows
                // are always kept. A row with original 10000, accumulated 8000, decrease 1500 and
                // residual 500 leaves 0 and is skipped.
                if (bizperiodid.longValue() == previousPeriodid.longValue() || bizperiodid == 0) {
                    BigDecimal originalval = row.getBigDecimal("originalval");
                    BigDecimal accumdepre = row.getBigDecimal("accumdepre");
                    BigDecimal decval = row.getBigDecimal("decval");
                    BigDecimal preresidualval = row.getBigDecimal("preresidualval");
                    BigDecimal leftValueToDepre = originalval.subtract(accumdepre).subtract(decval).subtract(preresidualval);// 剩余的金额
                    // 剩余待折旧的金额为0
                    boolean noValueToDepre = leftValueToDepre.compareTo(BigDecimal.ZERO) == 0;
                    if (noValueToDepre) {
                        continue;
                    }
                }
                cardIds.put(row.getLong("id"), row.getLong("realId"));
                if (depremethodId_isWorkLoadSet.contains(row.getLong("depremethodId")))
                    wkRealcardIdSet.add(row.getLong("realId"));
            }
        } finally {
            if (ds != null)
                ds.close();
        }

        // 未录工作量的卡片不参与
        Set<Long> existedWkRealcardIdSet = new HashSet<>(100);

        // Only when workload cards were found are their workload rows for the current period
        // looked up.
        if (wkRealcardIdSet.size() > 0) {
            SqlBuilder queryWkql = new SqlBuilder();
            queryWkql.append("SELECT frealcardid FROM t_fa_workload " + " ");
            queryWkql.append(" WHERE forgid = ? ", new Object[]{bookOrgId});
            queryWkql.append(" and fdepreuseid = ? ", new Object[]{bookDepreuseId});
            queryWkql.append(" and FPERIODID = ? ", new Object[]{bookCurperiodId});
            queryWkql.appendIn("and frealcardid ", wkRealcardIdSet.toArray());
            DataSet dsWk = DB.queryDataSet("queryByBookIdAndParse_selectwk", new DBRoute("fa"), queryWkql);
            try {
                for (Row rowWk : dsWk) {
                    existedWkRealcardIdSet.add(rowWk.getLong("frealcardid"));
                }
            } finally {
                if (dsWk != null)
                    dsWk.close();
            }
        }

        // What remains are workload cards with no workload row this period; they are recorded for
        // DepreBook rather than removed from the result.
        wkRealcardIdSet.removeAll(existedWkRealcardIdSet);
        if (wkRealcardIdSet.size() > 0) {
            noEnterWkRealSet.addAll(wkRealcardIdSet);
        }

        // 过滤掉当期存在折旧调整单的卡片
        String selectFields = Fa.comma(
                Fa.dot("entryentity", "realcard"),
                "auditdate");
        QFilter[] filters = new QFilter[]{new QFilter("org", "=", bookOrgId), new QFilter("depreuse", "=", bookDepreuseId),
                new QFilter("period", "=", bookCurperiodId)};
        DynamicObjectCollection depreAdjustBills = QueryServiceHelper.query("fa_depreadjustbill", selectFields, filters);
        Set<Object> realIdSet = (Set<Object>) depreAdjustBills.stream()
                .map(v -> v.get(Fa.dot("entryentity", "realcard")))
                .collect(Collectors.toSet());

        // Adjustment-bill real cards are matched against realcardmasterid here, whereas
        // queryNumberByBookIdAndParse matches them against realcard.
        filters = new QFilter[]{new QFilter("org", "=", bookOrgId),
                new QFilter("depreuse", "=", bookDepreuseId),
                new QFilter("bizperiod", "<=", bookCurperiodId),
                new QFilter("endperiod", ">", bookCurperiodId),
                new QFilter("realcardmasterid", "in", realIdSet)};
        DynamicObjectCollection finCards = QueryServiceHelper.query("fa_card_fin", "id", filters);
        Set<Object> _finIds = (Set<Object>) finCards.stream()
                .map(v -> v.get("id"))
                .collect(Collectors.toSet());

        // Removal is by the id objects returned from the query, which must equal the Long keys of
        // cardIds.
        for (Object finId : _finIds) {
            cardIds.remove(finId);
        }

        return cardIds;
    }

    /**
     * 根据编号查询卡片
     *
     * @param bookObj
     * @param numberSet
     * @return
     */
    private Map<Long, Long> queryNumberByBookIdAndParse(DynamicObject bookObj, Set<String> numberSet) {
        long bookOrgId = bookObj.getLong("org_id");
        long bookDepreuseId = bookObj.getLong("depreuse_id");
        long bookCurperiodId = bookObj.getLong("curperiod_id");
        Long bookId = (Long) bookObj.getPkValue();
        Long periodtypeId = bookObj.getLong("periodtype.id");
        Long previousPeriodid = FaPeriodUtils.getPreviousPeriodId(bookCurperiodId, periodtypeId);
        Map<Long, Long> cardIds = new HashMap<>(200);

        SqlBuilder sbSql = new SqlBuilder();
        sbSql.append("SELECT fid id, frealcardid realId ,"
                + "foriginalval originalval,faccumdepre accumdepre,fdecval decval,fpreresidualval preresidualval,fbizperiodid bizperiodid"
                + " FROM T_FA_CARD_FIN WHERE ");
        sbSql.append("fbillstatus = ? ", new Object[]{"C"});
        sbSql.append(" and forg = ? ", new Object[]{bookOrgId});
        sbSql.append(" and fdepreuseid = ? ", new Object[]{bookDepreuseId});
        sbSql.append(" and fendperiodid > ? ", new Object[]{bookCurperiodId});
        sbSql.append(" and (fbizperiodid in (?,0) ", new Object[]{previousPeriodid});// 上期或期初
        sbSql.append(" or (fbizperiodid = ? ", new Object[]{bookCurperiodId});// 当前期
        sbSql.append(" and fisneeddepre='1')) ");// 需要折旧
        sbSql.append(" and (fclearperiodid = 0 or fclearperiodid = ?) ", new Object[]{bookCurperiodId});// 不是当前期清理的卡片
        // appendIn adds one bound value per number.
        sbSql.appendIn(" and fnumber ", numberSet.toArray());
        DataSet finDS = DB.queryDataSet("queryNumberByBookIdAndParse", DailyDepreImpl.faDBRoute, sbSql);
        try {
            for (Row row : finDS) {
                Long bizperiodid = row.getLong("bizperiodid");
                if (bizperiodid.longValue() == previousPeriodid.longValue() || bizperiodid == 0) {
                    BigDecimal originalval = row.getBigDecimal("originalval");
                    BigDecimal accumdepre = row.getBigDecimal("accumdepre");
                    BigDecimal decval = row.getBigDecimal("decval");
                    BigDecimal preresidualval = row.getBigDecimal("preresidualval");
                    BigDecimal leftValueToDepre = originalval.subtract(accumdepre).subtract(decval).subtract(preresidualval);// 剩余的金额
                    // 剩余待折旧的金额为0
                    boolean noValueToDepre = leftValueToDepre.compareTo(BigDecimal.ZERO) == 0;
                    if (noValueToDepre) {
                        continue;
                    }
                }
                cardIds.put(row.getLong("id"), row.getLong("realId"));
            }
        } finally {
            if (finDS != null)
                finDS.close();
        }

        // 过滤掉正在卡片调整的单据
        String selectFields = Fa.comma(
                Fa.dot("entryentity", "realcard"),
                "auditdate");
        QFilter[] filters = new QFilter[]{new QFilter("org", "=", bookOrgId), new QFilter("depreuse", "=", bookDepreuseId),
                new QFilter("period", "=", bookCurperiodId)};
        DynamicObjectCollection depreAdjustBills = QueryServiceHelper.query("fa_depreadjustbill", selectFields, filters);
        Set<Object> realIdSet = (Set<Object>) depreAdjustBills.stream()
                .map(v -> v.get(Fa.dot("entryentity", "realcard")))
                .collect(Collectors.toSet());

        filters = new QFilter[]{new QFilter("org", "=", bookOrgId),
                new QFilter("depreuse", "=", bookDepreuseId),
                new QFilter("bizperiod", "<=", bookCurperiodId),
                new QFilter("endperiod", ">", bookCurperiodId),
                new QFilter("realcard", "in", realIdSet)};
        DynamicObjectCollection finCards = QueryServiceHelper.query("fa_card_fin", "id", filters);
        Set<Object> _finIds = (Set<Object>) finCards.stream()
                .map(v -> v.get("id"))
                .collect(Collectors.toSet());

        for (Object finId : _finIds) {
            cardIds.remove(finId);
        }

        return cardIds;
    }

    /**
     * 用来分析性能
     *
     * @param bookid
     * @param size
     * @param depreStatus
     * @param times
     * @param hasCardDepred
     * @param errMsg
     */
    private void getAmounts(String bookid, int size, DepreStatusEnum depreStatus, long times, boolean hasCardDepred, String errMsg) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("finishcard", depreFinCount + "");
        map.put("cardSize", size + "");
        map.put("status", depreStatus.getValue());
        map.put("times", times + "");
        map.put("hasCardDepred", hasCardDepred + "");
        map.put("errMsg", errMsg);
        cache.put(bookid + CACHE_KEY, map);
    }

    /**
     * Worker for one batch. In a new transaction it inserts a "doing" log entry, depreciates the
     * batch, runs the split task for the batch's real cards, and updates the entry to SUC. On an
     * exception it records the error in the shared result and marks the entry FAI outside the
     * rolled-back transaction. Its finally block always counts the batch, removes it from the
     * queue and, as the last one, wakes the dispatcher.
     */
    class DepreThread implements Runnable {
        private final ArrayBlockingQueue<DepreThread> queue;
        private final AssetBookDepreData data;
        private final DepreThreadResult depreResult;
        private final Map<String, String> dimField;
        private final Object lock;
        /**
         * Batch count of the round this worker belongs to. It is compared with finishThreadCount
         * to decide who notifies.
         */
        private final int threadCount;
        private final DailyDepreImpl dailyDepreImpl;
        private final ObjectPool<Object> objPool;
        private final boolean updateDB;
        private final DepreSplitTask splitTask;
        private final boolean isAddCardLock;

        DepreThread(AssetBookDepreData data, DepreThreadResult depreResult, ArrayBlockingQueue<DepreThread> queue,
                    Map<String, String> dimField, Object lock, int listsize, DailyDepreImpl dailyDepreImpl,
                    ObjectPool<Object> objPool,
                    DepreSplitTask splitTask, boolean updateDB, boolean isAddCardLock) {
            this.queue = queue;
            this.data = data;
            this.depreResult = depreResult;
            this.lock = lock;
            this.objPool = objPool;
            this.dimField = dimField;
            this.threadCount = listsize;
            this.dailyDepreImpl = dailyDepreImpl;
            this.splitTask = splitTask;
            this.updateDB = updateDB;
            this.isAddCardLock = isAddCardLock;
        }

        @Override
        public void run() {
            try {
                try (TXHandle t = TX.requiresNew()) {
                    try {
                        FaDisDepreLogEntryInsertPo logEntryInsertPo = new FaDisDepreLogEntryInsertPo(DailyDepreImpl.this.disLogId,
                                this.data.getDisBatchNo());
                        FaDisDepreLogUtils.insertDoingDisDepreLogEntry(logEntryInsertPo);

                        depreForABatch(this.dailyDepreImpl, this.data, this.dimField, this.objPool, this.depreResult, this.updateDB,
                                this.isAddCardLock);
                        // Only depreNumForBatch passes a split task; prediction and the pre-close
                        // check pass null.
                        if (this.splitTask != null) {
                            this.splitTask.execute(this.data.realCardIdSet);
                        }

                        // The logged count prefers the real card ids and falls back to the
                        // financial ids, because prediction and the pre-close check pass null real
                        // ids.
                        Integer allConut = 0;
                        if (this.data.realCardIdSet != null) {
                            allConut = this.data.realCardIdSet.size();
                        } else if (this.data.finCardIdSet != null) {
                            allConut = this.data.finCardIdSet.size();
                        }

                        FaDisDepreLogEntryUpdatePo logEntryUpdatePo = new FaDisDepreLogEntryUpdatePo(DailyDepreImpl.this.disLogId,
                                this.data.getDisBatchNo(), DepreStatusEnum2.SUC, allConut);
                        FaDisDepreLogUtils.updateDisDepreLog4SubTask(logEntryUpdatePo, false);
                        t.commit();
                    } catch (Throwable e) {
                        t.markRollback();
                        throw e;
                    }
                } catch (Exception e) {
                    DailyDepreImpl.this.logger.error("FaDepreError:" + ThrowableHelper.toString(e));
                    this.depreResult.addException(e);

                    String detailResult = "FaDepreError:" + ThrowableHelper.toString(e);

                    Integer allConut = 0;
                    if (this.data.realCardIdSet != null) {
                        allConut = this.data.realCardIdSet.size();
                    } else if (this.data.finCardIdSet != null) {
                        allConut = this.data.finCardIdSet.size();
                    }

                    FaDisDepreLogEntryUpdatePo logEntryUpdatePo = new FaDisDepreLogEntryUpdatePo(DailyDepreImpl.this.disLogId, this.data.getDisBatchNo(), DepreStatusEnum2.FAI, allConut);
                    logEntryUpdatePo.setErrorLog(detailResult);
                    FaDisDepreLogUtils.updateDisDepreLog4SubTask(logEntryUpdatePo, true);
                }
            } finally {
                // The counter is incremented before the notify check, so the last finishing worker
                // sees the full count.
                this.dailyDepreImpl.threadCountAdd();

                // remove fails only when the queue does not contain this thread; the failure is
                // reported through the shared result rather than thrown.
                if (!this.queue.remove(this)) {
                    this.depreResult.addException(new KDBizException("DailyDepreImpl remove queue error." + RequestContext.get().getTraceId()
                            + ",Thread:" + Thread.currentThread().getId()));
                }
                // Only a worker that reads a count equal to threadCount notifies. The synchronized
                // block waits until the dispatcher has released the lock inside wait().
                if (this.threadCount == this.dailyDepreImpl.finishThreadCount.get()) {
                    synchronized (this.lock) {
                        this.lock.notifyAll();
                    }
                }
            }
        }
    }

    /**
     * Forwards to the five-argument depreForABatch; dimField and objPool are not passed on.
     */
    private void depreForABatch(DailyDepreImpl dailyDepreImpl, AssetBookDepreData data, Map<String, String> dimField,
                                ObjectPool<Object> objPool, DepreThreadResult depreResult, boolean updateDB, boolean isAddCardLock) {
        this.depreForABatch(dailyDepreImpl, data, depreResult, updateDB, isAddCardLock);
    }

    /**
     * Input of one batch: the shared DepreBook and the batch's id sets. realCardIdSet is null for
     * prediction and the pre-close check.
     */
    static class AssetBookDepreData {
        DepreBook bookBox;
        Set<Long> finCardIdSet;// 财务卡片Id
        Set<Long> realCardIdSet;// 实物卡片Id
        /**
         * Defaults to true, so only predictPeriodDepe's non-last periods make depreForABatch clone
         * cards.
         */
        boolean isLastedPeriod = true;// 标识是否最后一期
        int disBatchNo;// 折旧批次,批次分配从1开始

        public AssetBookDepreData(DepreBook bookBox, Set<Long> finCardIdSet, Set<Long> realCardIdSet) {
            this.bookBox = bookBox;
            this.finCardIdSet = finCardIdSet;
            this.realCardIdSet = realCardIdSet;
        }

        public boolean isLastedPeriod() {
            return this.isLastedPeriod;
        }

        public void setLastedPeriod(boolean isLasted) {
            this.isLastedPeriod = isLasted;
        }

        @Override
        public String toString() {
            // Formats as the book id followed by the financial ids in brackets.
            return String.format("%s[%s]", this.bookBox.getBook().get("id"), this.finCardIdSet.toString());
        }

        public int getDisBatchNo() {
            return disBatchNo;
        }

        public void setDisBatchNo(int disBatchNo) {
            this.disBatchNo = disBatchNo;
        }
    }

    /**
     * 折旧
     *
     * @param data
     * @param depreResult
     * @param updateDB    预测不折旧，不更新数据
     */
    private void depreForABatch(DailyDepreImpl dailyDepreImpl, AssetBookDepreData data, DepreThreadResult depreResult, boolean updateDB,
                                boolean isAddCardLock) {

        List<DepreAlgoInter> cardBoxDepred = data.bookBox.depreFinCards(data.finCardIdSet, updateDB, isAddCardLock, data.bookBox.isClearPreDepre());
        if (cardBoxDepred == null || cardBoxDepred.isEmpty()) {
            return;
        }
        // Increments the instance's running card total, which getAmounts reports.
        dailyDepreImpl.finCardCountAdd(cardBoxDepred.size());

        if (!updateDB) {
            Set<String> isNeedFinIds = cardBoxDepred.stream()
                    .filter(v -> v.isNeedDepre())
                    .map(v -> v.getCardNumber())
                    .collect(Collectors.toSet());
            depreResult.setNeedDepreFinNums(isNeedFinIds);
            Map<String, Map<String, Object>> resultList = new HashMap<String, Map<String, Object>>(1000);
            for (DepreAlgoInter depreCard : cardBoxDepred) {
                // Cards that are neither in clear-before-period mode nor flagged as needing
                // prediction data are left out of the predicted values.
                if (!depreCard.isClearPreDepre() && !depreCard.isNeedPredictData()) {
                    continue;
                }
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("number", depreCard.getFinCard().getString("number"));
                map.put("originalval", depreCard.getFinCard().get("originalval"));
                map.put("monthdepre", depreCard.getFinCard().get("monthdepre"));
                map.put("accumdepre", depreCard.getFinCard().get("accumdepre"));
                map.put("networth", depreCard.getFinCard().get("networth"));
                map.put("decval", depreCard.getFinCard().get("decval"));
                map.put("netamount", depreCard.getFinCard().get("netamount"));
                map.put("addupyeardepre", depreCard.getFinCard().get("addupyeardepre"));
                map.put("preusingamount", depreCard.getFinCard().get("preusingamount"));
                map.put("depredamount", depreCard.getFinCard().get("depredamount"));
                map.put("preresidualval", depreCard.getFinCard().get("preresidualval"));
                map.put("addidepreamount", depreCard.getFinCard().get("addidepreamount"));
                map.put("curmonthdepre", depreCard.getFinCard().get("curmonthdepre"));
                resultList.put(depreCard.getCardNumber(), map);
            }
            depreResult.setPredictResultMap(resultList);
        }

        if (!data.isLastedPeriod) {
            Map<Long, DynamicObject> predictPrefinCardMap = new HashMap<Long, DynamicObject>(cardBoxDepred.size());
            for (DepreAlgoInter depreCard : cardBoxDepred) {
                // The id is set explicitly on the clone and used as the key the next period's
                // DepreBook receives.
                DynamicObject finCard = (DynamicObject) new CloneUtils(true, true).clone(depreCard.getFinCard());
                finCard.set("id", depreCard.getFinCard().get("id"));
                predictPrefinCardMap.put((Long)depreCard.getFinCard().get("id"), finCard);
            }
            depreResult.putPredictPrefinCardMap(predictPrefinCardMap);
        }
    }

    /**
     * Called from worker threads, so the counter is atomic.
     */
    public void threadCountAdd() {
        this.finishThreadCount.getAndIncrement();
    }

    /**
     * synchronized because several workers add their batch counts concurrently to this plain int.
     */
    public synchronized void finCardCountAdd(int count) {
        this.depreFinCount += count;
    }

    /**
     * Carries predictPeriodDepe's arguments. ignoreUseStatus is set only through its setter and
     * defaults to false.
     */
    public static class DeprePredictParam {

        private Object orgId;

        private Long depreUseId;

        private DynamicObject predictPeriod;

        private boolean needTemPredictData;

        private boolean addFinishDepreDataToMax;

        private Set<String> numberSet;

        private boolean ignoreUseStatus = false;// 预测时是否考虑维护中和报废状态

        public DeprePredictParam(Object orgId, Long depreUseId, DynamicObject predictPeriod, boolean needTemPredictData,
                                 boolean addFinishDepreDataToMax, Set<String> numberSet) {
            this.orgId = orgId;
            this.depreUseId = depreUseId;
            this.predictPeriod = predictPeriod;
            this.needTemPredictData = needTemPredictData;
            this.addFinishDepreDataToMax = addFinishDepreDataToMax;
            this.numberSet = numberSet;
        }

        public Object getOrgId() {
            return this.orgId;
        }

        public Long getDepreUseId() {
            return this.depreUseId;
        }

        public DynamicObject getPredictPeriod() {
            return this.predictPeriod;
        }

        public boolean isNeedTemPredictData() {
            return this.needTemPredictData;
        }

        public boolean isAddFinishDepreDataToMax() {
            return this.addFinishDepreDataToMax;
        }

        public Set<String> getNumberSet() {
            return this.numberSet;
        }

        public boolean isIgnoreUseStatus() {
            return this.ignoreUseStatus;
        }

        public void setIgnoreUseStatus(boolean ignoreUseStatus) {
            this.ignoreUseStatus = ignoreUseStatus;
        }
    }
}
