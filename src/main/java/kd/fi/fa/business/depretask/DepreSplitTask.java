/*
 * Splits the depreciation of fixed asset cards for one org, depreciation use and period into split
 * detail rows, and keeps one split summary record (fa_depre_sum) for them. The constructor
 * resolves the period from the asset book and may refuse when vouchers exist. It then loads the
 * dimension fields and the split schema, and picks or creates the summary in depreSum together
 * with a DepreSplitResult accumulator. Callers invoke execute one or more times, for chosen cards
 * or for all cards in threaded batches of 999, and finish with close, which checks recorded
 * errors, may split every card again, deletes or rebuilds summary data and saves depreSum. The two
 * repair methods clear details and the summary total first and then run close themselves, while
 * errors from batches and setup are collected in depreSplitResult and only become a KDBizException
 * in failOnSplitErrors.
 */
package kd.fi.fa.business.depretask;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.concurrent.ArrayBlockingQueue;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.fi.fa.business.depreciation.ObjectPool;
import kd.fi.fa.business.enums.SplitMode;
import kd.fi.fa.business.enums.depre.FaOperationOpTypeEnum;
import kd.fi.fa.business.enums.depre.FaOperationStatusEnum;
import kd.fi.fa.business.po.FaOperationLogInsertPo;
import kd.fi.fa.business.utils.FaBillParamUtils;
import kd.fi.fa.business.utils.FaConstants;
import kd.fi.fa.business.utils.FaDepreUtil;
import kd.fi.fa.business.utils.FaOperationLogUtils;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.common.util.ContextUtil;
import kd.fi.fa.common.util.Fa;

/**
 * @description 资产分摊
 */

public class DepreSplitTask implements Serializable {

    private final Log logger = LogFactory.getLog(DepreSplitTask.class);
    /**
     * Static, so its three threads are shared by every task instance; generateAllCards uses it
     * only when the platform thread pool parameter is off.
     */
    private static final ThreadPool threadPool = ThreadPools.newFixedThreadPool( DepreSplitTask.class.getName(), 3);
    private static final long serialVersionUID = 5572804628069170149L;

    protected static final String ALGOKEY = "DepreSplitTask";
    /**
     * Batch size for generateAllCards: each DepreSplitThread receives at most this many master
     * card ids.
     */
    private static final int DATA_SIZE = 999;
    /**
     * 获取卡片的SQL
     */
    private static final String querySql = "SELECT T.frealcardmasterid masterId FROM T_FA_CARD_FIN T " +
            "WHERE T.FORG = ? AND T.FDEPREUSEID = ? AND T.FENDPERIODID > ? AND T.FBIZPERIODID = ? ";

    /**
     * 查询没有对应财务卡片的分摊明细
     */
    private static final String checkSQL = "select top 1 t1.fid from t_fa_depresplitdetail t1 "
            + "where not exists (select 1 from t_fa_card_fin t2 where t1.ffincardid = t2.fid and t2.forg=? and t2.fdepreuseid=?) "
            + "and t1.forgid=? and t1.fdepreuseid=? and t1.fperiodid=?";
    // 折旧版本
    protected String version;
    // 重新生成所有卡片
    protected boolean generateAll;
    // 重新生成所有卡片
    protected boolean reGenerateAll;
    // 分摊结构被修改
    protected boolean splitSchemaChanged = false;

    // 是否启用分摊明细汇总
    protected boolean generaSum;

    // 资产账簿
    protected DynamicObject assetBook;
    // 折旧汇总
    protected DynamicObject depreSum;
    // 分摊方案
    protected DynamicObject depreSchema;

    // 查询维度SQL
    protected String schemaSql;
    /**
     * Replaced in init by the fields parsed from the split schema; passed on to generatePartCards
     * and to the summary entry setup.
     */
    protected List<String> schemaFields = new ArrayList<>(5);

    protected Long depreUseId;
    // 折旧期间
    protected Long periodId;
    protected Long orgId;
    // 收尾时是否生成汇总
    protected boolean generateSum;

    // 分摊汇总维度
    protected SortedMap<String, String> sumDimFieldMap;
    // 分摊明细维度
    protected SortedMap<String, String> detailDimFieldMap;

    // 明细维度SQL
    protected String dimDetailSql;
    // 卡片分摊汇总维度
    protected String dimSumSql;

    // 分摊结果
    protected DepreSplitResult depreSplitResult;

    // 结束线程数
    protected int finishThreadCount = 0;

    // 开始时间
    private final long beginTime;

    // 记录执行批次
    private int execCount;
    // 是否从分摊设置发起
    private boolean isFromSplitSetup;
    // 发起分摊操作的开始时间
    private Date beginDate;
    // 是否从智能折旧分摊进来的
    private boolean isFromDepre = false;
    // 记录已生成凭证的【分摊汇总】的id
    private Set<Long> existedVouncherSumIds = new HashSet<>(1);
    // 记录未有生成凭证的【分摊汇总】的id
    private Set<Long> unGenVouncherSumIds = new HashSet<>(1);
    // 是否存在已生成凭证的分摊记录
    private boolean existedVouncherNotMulSplit = false;
    // 分摊模式
    private SplitMode splitMode;
    // 所有参与分摊过的分摊汇总id集合
    protected Set<Long> splitSumIds = new HashSet<>(1);
    // 重做折旧数据集合
    protected Set<Long> reverseSumIds = new HashSet<>(1);
    // 是否启用汇总多次生成凭证
    private boolean enableSumMutilVoucher = false;
    // 为true时不修改、不保存分摊汇总
    private boolean enabledisdepre = false;
    // 启用平台线程池
    private final boolean enablePlatformThreadPool;

    /**
     * 当期折旧分摊
     */
    public DepreSplitTask(Long orgId, Long depreUseId, Long periodId, Boolean generateSum,
                          boolean isFromDepre, SplitMode splitMode) {
        this.orgId = orgId;
        this.depreUseId = depreUseId;
        this.periodId = periodId;
        this.generateSum = generateSum;
        this.beginTime = System.currentTimeMillis();
        this.isFromDepre = isFromDepre;
        this.beginDate = new Date();
        this.splitMode = splitMode;
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter depreuseFilter = new QFilter("depreuse", "=", depreUseId);
        // Loads the asset book of this org and depreciation use from the cache; its id is used in
        // the operation logs and the whole object is handed to the summary and detail helpers.
        assetBook = BusinessDataServiceHelper.loadSingleFromCache("fa_assetbook", "id,curperiod.id,basecurrency", new QFilter[]{orgFilter, depreuseFilter});
        // A null period means the book's current period; this has to happen before check and init,
        // which both filter by periodId.
        if (this.periodId == null){
            this.periodId = (Long) assetBook.get("curperiod.id");
        }
        this.enablePlatformThreadPool = FaBillParamUtils.getBooleanValue(null,null,null,"enableplatformthreadpool");
        // When multiple vouchers per summary are off, a voucher in this or a later period stops
        // construction here, before init creates or saves any summary.
        this.enableSumMutilVoucher = SystemParamHelper.getBooleanParam("enable_sum_mutil_voucher", orgId, false);
        if (!enableSumMutilVoucher){
            this.check();
        }
        // Once init returns, depreSum and depreSplitResult are set on every path, which execute,
        // close and the repair methods depend on.
        this.init();
    }

    /**
     * 当期或后续期间已生成凭证时不允许分摊
     */
    private void check() {
        if (FaDepreUtil.hasVoucher(orgId, depreUseId, periodId, true)) {
            throw new KDBizException(ResManager.loadKDString("当期或后续期间折旧汇总已生成凭证，操作失败。",
                    "DepreSplitTask_0", "fi-fa-business", new Object[]{}));
        }
    }

    /**
     * 执行分摊
     * @param realCardIds 指定分摊的卡片
     */
    public void execute(Set<Long> realCardIds) {
        // A repair method sets reGenerateAll or splitSchemaChanged and leaves the full rerun to
        // close, so any batch call arriving after that does nothing.
        if (reGenerateAll || splitSchemaChanged || depreSum == null) {
            logger.info(String.format(
                    "DepreSplitTask.execute返回，原因,:reGenerateAll=%s,splitSchemaChanged=%S,depreSum=NULL",
                    reGenerateAll, splitSchemaChanged));
            return;
        }

        long beginTime = System.currentTimeMillis();
        // A non-empty card set goes to generatePartCards whichever value generateAll has; a null
        // or empty set splits every card of the period. Example: execute(null) and
        // execute(emptySet) both run generateAllCards.
        if (isGenerateAll() && realCardIds != null && realCardIds.size() > 0) {
            // 分摊指定卡片
            generatePartCards(realCardIds);
        } else if (realCardIds == null || realCardIds.size() == 0) {
            generateAllCards();
        } else if (!isGenerateAll() && realCardIds != null && realCardIds.size() > 0) {
            // 分摊指定卡片
            generatePartCards(realCardIds);
        }

        // execCount is post-incremented, so the first call logs batch 0.
        logger.info("分摊执行到第：" + (execCount++) + "批。耗时：" + (System.currentTimeMillis() - beginTime) + "ms");
    }

    /**
     * 重分摊当期全部分摊明细。
     */
    public void execute4Repair() {
        /**
         * 1、删除分摊明细
         * 2、重置总的折旧金额
         */
        reGenerateAll = true;
        // The deletion and the zero total commit in their own new transaction before close runs,
        // so they stay committed even if close later fails.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                QFilter orgFilter = new QFilter("org", "=", orgId);
                QFilter depreuseFilter = new QFilter("depreuse", "=", depreUseId);
                QFilter periodFilter = new QFilter("period", "=", periodId);
                // Removes every split detail of the org, use and period, not only those tied to
                // depreSum.
                DeleteServiceHelper.delete("fa_depresplitdetail", new QFilter[]{orgFilter, depreuseFilter, periodFilter});

                depreSum.set("totaldepreamount", 0L);
                SaveServiceHelper.save(new DynamicObject[]{depreSum});
                tx.commit();
            } catch (Throwable e) {
                // Any failure rolls back both the delete and the reset and is rethrown, so close
                // never runs on half-cleared data.
                tx.markRollback();
                throw e;
            }
        }
        try (TXHandle h = TX.required("fa_execute4Repair_close")) {
            try {
                // With reGenerateAll now true, close reruns generateAllCards and deletes the other
                // summaries that have no voucher.
                this.close();
                h.commit();
            } catch (Throwable e) {
                h.markRollback();
                throw e;
            }
        }

        String params = "DepreSplitTask.execute4Repair -> " + String.format(ResManager.loadKDString("组织: %1$s, 折旧用途：%2$s, 期间：%3$s", "DepreSplitTask_1", "fi-fa-business", new Object[0]), this.orgId, this.depreUseId, this.periodId);
        // The operation log is written only after close returns; an exception from close skips it.
        FaOperationLogInsertPo insertPo = new FaOperationLogInsertPo(this.orgId, this.depreUseId, (Long)this.assetBook.getLong("id"), this.periodId, 0, "fa_fetchdepredata", params, FaOperationOpTypeEnum.RESPLIT);
        FaOperationLogUtils.insertOperationLog(insertPo, FaOperationStatusEnum.SUCCESS, (String)null);
    }

    /**
     * Same two-transaction shape as execute4Repair, but it sets splitSchemaChanged instead of
     * reGenerateAll, so close splits all cards again without deleting the other unvouchered
     * summaries; which details get removed depends on generaSum.
     */
    public void executeRepair4Muti() {
        splitSchemaChanged =true;
        /**
         * 启用分摊汇总时删除当期全部分摊明细；
         * 否则删除当前汇总关联的分摊明细，并还原被重做的分摊明细行(fisreversesd=0)。
         */

        try (TXHandle tx = TX.requiresNew()) {
            try {
                if (generaSum) {
                    // 1、删除当期分摊明细
                    QFilter orgFilter = new QFilter("org", "=", orgId);
                    QFilter depreuseFilter = new QFilter("depreuse", "=", depreUseId);
                    QFilter periodFilter = new QFilter("period", "=", periodId);
                    DeleteServiceHelper.delete("fa_depresplitdetail", new QFilter[]{orgFilter, depreuseFilter, periodFilter});
                } else {
                    // 2、查询当前汇总关联的分摊明细
                    Set<Long> detailIds = new HashSet<>(1000);
                    Set<Long> reversesplitdetailidSet = new HashSet<>(1000);
                    SqlBuilder sbSql = new SqlBuilder();
                    // Each entry row of this summary carries the detail id it produced and a
                    // reverse split detail id, zero when it has none.
                    sbSql.append("SELECT fdetailsid detailsid,fsplitamount splitamount,freversesplitdetailid FROM t_fa_depredetailentry WHERE ");
                    sbSql.append("fid = ? ", depreSum.getLong("id"));
                    try (DataSet finDS = DB.queryDataSet("executeRepair4Muti", FaConstants.faDBRoute, sbSql)) {
                        for (Row row : finDS) {
                            detailIds.add(row.getLong("detailsid"));
                            // 记录还原重做分摊明细的detailsid
                            Long reversesplitdetailid = row.getLong("freversesplitdetailid");
                            // Only non-zero reverse ids are collected for the restore step below.
                            if (reversesplitdetailid != 0) {
                                reversesplitdetailidSet.add(reversesplitdetailid);
                            }
                        }
                    }
                    // 删除分摊明细 行中所有关联的汇总数据的分摊记录
                    if (detailIds.size() > 0) {
                        QFilter[] deleteFilteres = new QFilter[]{
                                new QFilter("id", "in", detailIds.toArray())
                        };
                        // Deletes just the details referenced by this summary's entries, leaving
                        // details of other summaries in place.
                        DeleteServiceHelper.delete("fa_depresplitdetail", deleteFilteres);
                    }
                    // 还原重做分摊明细 行
                    if (reversesplitdetailidSet.size() > 0) {
                        SqlBuilder sb = new SqlBuilder();
                        sb.append("update t_fa_depredetailentry set ");
                        sb.append("fisreversesd = '0' ");
                        sb.append(" where ");
                        // Restores the entry rows whose detail ids were recorded as reversed by
                        // this summary, so they no longer count as redone.
                        sb.appendIn("fdetailsid", reversesplitdetailidSet.toArray());
                        DB.update(FaConstants.faDBRoute,sb);
                    }
                }

                /*
                 3、重置总的折旧金额。
                 */
                depreSum.set("totaldepreamount", 0L);
                SaveServiceHelper.save(new DynamicObject[]{depreSum});
                tx.commit();
            } catch (Throwable e) {
                tx.markRollback();
                throw e;
            }
        }
        try (TXHandle h = TX.required("fa_execute4Repair_close")) {
            try {
                this.close();
                h.commit();
            } catch (Throwable e) {
                h.markRollback();
                throw e;
            }
        }
        String params = "DepreSplitTask.executeRepair4Muti -> " + String.format(ResManager.loadKDString("组织: %1$s, 折旧用途：%2$s, 期间：%3$s", "DepreSplitTask_1", "fi-fa-business", new Object[0]), this.orgId, this.depreUseId, this.periodId);
        FaOperationLogInsertPo insertPo = new FaOperationLogInsertPo(this.orgId, this.depreUseId, (Long)this.assetBook.getLong("id"), this.periodId, 0, "fa_fetchdepredata", params, FaOperationOpTypeEnum.LATESTDEPRERESPLIT);
        FaOperationLogUtils.insertOperationLog(insertPo, FaOperationStatusEnum.SUCCESS, (String)null);
    }

    /**
     * 收尾工作
     *
     */
    public void close() {
        // Errors recorded by the constructor or by earlier batches stop the close before anything
        // is deleted or saved.
        failOnSplitErrors();
        if (existedVouncherNotMulSplit) {
            logger.info(String.format(ResManager.loadKDString("核算组织ID[%1$s]折旧用途ID[%2$s]期间[%3$s]存在已生成的凭证记录，不能重分摊。",
                    "DepreSplitTask_4", "fi-fa-business", new Object[0]), orgId, depreUseId, periodId));
            throw new KDBizException(String.format(ResManager.loadKDString("存在已生成的凭证记录，不能重分摊。",
                    "DepreSplitTask_3", "fi-fa-business", new Object[0])));
        }
        // Without generateSum the close ends after the error checks: no regeneration, no summary
        // entries and no save.
        if (!generateSum) {
            return;
        }

        if(isFromSplitSetup && generateAll) {
            // 从分摊设置发起且全部重新生成时，不处理汇总
            return;
        }
        

        logger.info("分摊明细完成耗时：" + ((System.currentTimeMillis() - beginTime) / 1000) + "s");

        // Either flag means a repair method or a version change cleared the details, so every card
        // is split again here; that run collects its errors, hence the check right after.
        if (reGenerateAll || splitSchemaChanged) {
            // 重新生成了所有卡片的分摊
            generateAllCards();
            failOnSplitErrors();
        }
        
        if (reGenerateAll) {
            // 删除其余未生成凭证的汇总记录
            // 要去掉当前的分摊汇总
            unGenVouncherSumIds.remove(depreSum.getLong("id"));

            DeleteServiceHelper.delete( //
                    EntityMetadataCache.getDataEntityType("fa_depre_sum"), //
                    unGenVouncherSumIds.toArray() //
            );

        }
        // initSplitSum cleared the depresplitsum entries when generaSum is on, so they are rebuilt
        // here from the accumulated result and the sum dimensions, with reverseSumIds passed
        // along.
        if (generaSum) {
            // 生成汇总分录
            DepreSplitSumUtils.genDepreSumEntry(depreSum, depreSplitResult, sumDimFieldMap, orgId, depreUseId, periodId, reverseSumIds,generaSum);
        } else {
            try {
                // 从数据库刷新分摊汇总总金额
                DynamicObject depre = QueryServiceHelper.queryOne("fa_depre_sum", "totaldepreamount", new QFilter[]{new QFilter("id", "=", this.depreSum.getPkValue())});
                this.depreSum.set("totaldepreamount", depre.getBigDecimal("totaldepreamount"));
            } catch (Exception e) {
                // A failed reread is recorded rather than thrown, and the following
                // failOnSplitErrors turns it into the generic failure.
                this.depreSplitResult.addException(e);
            }
        }
        failOnSplitErrors();
        // 保存汇总数据
        if(isFromDepre){
            // Only splits started from depreciation stamp the current user and time as auditor
            // before the save.
            depreSum.set("auditor", ContextUtil.getUserId());
            depreSum.set("auditdate", new Date());
        }
        DepreSplitSumUtils.save(depreSum,generaSum);
        // 日志
        String ss = ((System.currentTimeMillis() - beginTime) / 1000) + "s";
        logger.info("分摊总耗时：" + ss);
    }

    /**
     * Refuses to go on once a batch, the setup or a regeneration has recorded an error.
     */
    private void failOnSplitErrors() {
        // Batches and setup store their errors instead of throwing, so this is where any of them
        // becomes one business exception; the recorded causes are not put into its message.
        if (depreSplitResult.getExceptions().size() > 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("分摊失败。",
                    "DepreSplitTask_2", "fi-fa-business", new Object[0])));
        }
    }
    
    // 分批多线程分摊全部卡片
    private void generateAllCards() {
        // 1、重置累计器
        depreSplitResult.resetAmount();

        // 2、创建线程锁
        final Object lock = new Object();
        // Capacity three: put waits while three threads are already held; the queue, lock and
        // object pool are shared by every thread of this run.
        ArrayBlockingQueue<DepreSplitThread> queue = new ArrayBlockingQueue(3);
        // 对象池
        final ObjectPool<Object> objPool = new ObjectPool<>();

        // 3、执行
        Object[] params = new Object[]{orgId, depreUseId, periodId, periodId};
        // 获取卡片ID
        Set<Long> allCardIds = DB.query(DBRoute.of("fa"), querySql, params, rs -> {
            // The query binds org, depreciation use, the period for the end period comparison and
            // the period again for the business period; duplicate master ids collapse in the set.
            Set<Long> ids = new HashSet<>(200);
            while (rs.next()) {
                ids.add(rs.getLong("masterId"));
            }
            return ids;
        });
        // 卡片总数量
        int totalSize = allCardIds.size();
        // No cards means no thread starts, so the wait loop below is never reached.
        if (totalSize == 0) {
            // 无卡片数据返回
            return;
        }
        // Ceiling division gives the number of batches: for 2500 cards, (2499 / 999) + 1 = 3,
        // split as 999, 999 and 502.
        int pageSize = ((totalSize - 1) / DATA_SIZE) + 1;
        Set<Long> cardIds = new HashSet<>(1);
        try {
            // 略微复杂的分页用法
            int i = 0;
            // 需要锁定整个处理过程
            synchronized (lock) {
                // When i reaches DATA_SIZE that pass reads no card; it only ships the full batch
                // and resets i, so the next card is taken on the following pass and none is
                // skipped.
                for (Iterator<Long> ite = allCardIds.iterator(); ite.hasNext();) {
                    if (i == DATA_SIZE) {
                        DepreSplitThread t = new DepreSplitThread(depreSplitResult, queue, lock, pageSize, objPool, this, cardIds, reverseSumIds, splitMode);
                        // The thread is queued before it is started, and put waits while the queue
                        // is full.
                        queue.put(t);
                        // The platform thread service or the class-wide pool, chosen once in the
                        // constructor from the bill parameter.
                        if (enablePlatformThreadPool) {
                            ThreadService.execute(t, TaskType.FA_DEPRE_SPLIT);
                        }else {
                            threadPool.executeIncludeRequestContext(t);
                        }
                        // A new set is needed because the thread just started keeps the previous
                        // one.
                        cardIds = new HashSet<>();
                        i = 0;
                    } else {
                        i++;
                        cardIds.add(ite.next());
                    }
                }
                // The last batch always leaves the loop unshipped, since a full batch is only sent
                // on the pass after it fills: for 2500 cards this sends the remaining 502 ids, for
                // 1998 cards the second 999.
                if (!cardIds.isEmpty()) {
                    DepreSplitThread t = new DepreSplitThread(depreSplitResult, queue, lock, pageSize, objPool, this, cardIds, reverseSumIds, splitMode);
                    queue.put(t);
                    if (enablePlatformThreadPool) {
                        ThreadService.execute(t, TaskType.FA_DEPRE_SPLIT);
                    }else {
                        threadPool.executeIncludeRequestContext(t);
                    }
                }

                // 等待唤醒
                while (pageSize > 0) {
                    try {
                        // wait releases the lock so that a worker using the same lock can run and
                        // wake this loop; the finished count is checked after every wake-up.
                        lock.wait();
                    } catch (InterruptedException e) {
                        // An interrupt ends the waiting early and is only logged, so batches may
                        // still be running when the method returns.
                        logger.error("DepreTask Split Threads Error:", e);
                        break;
                    }
                    if (finishThreadCount >= pageSize) {
                        // A negative pageSize ends the loop once the finished count has reached
                        // the number of batches.
                        pageSize = -1;
                    }
                }
            }
        } catch (Throwable e) {
            // Failures here, including an interrupted put, are stored for failOnSplitErrors
            // instead of being thrown.
            depreSplitResult.addException(e);
        }
    }

    /**
     * Splits only the given master card ids by passing the whole task state (flags, dimension maps
     * and SQL fragments, schema fields, summary id and bill number) to DepreSplitDetailUtils,
     * which reports into depreSplitResult.
     */
    private void generatePartCards(Set<Long> realCardIds) {
        DepreSplitDetailUtils.genDepreDetailCards(orgId, depreUseId, periodId, assetBook, realCardIds, this.depreSum.getLong("id"),
                sumDimFieldMap, detailDimFieldMap, dimSumSql, dimDetailSql, schemaSql, schemaFields, generaSum, depreSplitResult,this.depreSum.getString("billno"),reGenerateAll,generateAll,splitSchemaChanged,reverseSumIds,splitMode,splitSumIds);
    }

    /**
     * Order matters: the dimension maps feed the SQL fragments, the schema feeds the scheme SQL
     * and fields, and generaSum has to be known before initSplitSum builds its field list.
     */
    private void init() {
        // 汇总项
        this.sumDimFieldMap = DepreSplitSumUtils.getDimFields();
        // 明细项
        this.detailDimFieldMap = DepreSplitDetailUtils.getDimFields();

        this.dimSumSql = DepreSplitDetailUtils.getDimSql(sumDimFieldMap, "T3");
        this.dimDetailSql = DepreSplitDetailUtils.getDimSql(detailDimFieldMap, "T3");

        // 分摊方案
        this.depreSchema = DepreSplitDetailUtils.priproGet(orgId, depreUseId);

        // 维度查询字段
        this.schemaSql = DepreSplitDetailUtils.getDepreScheme(this.depreSchema, "T3", "T4");
        // 分摊结构字段
        this.schemaFields = DepreSplitDetailUtils.parsedepreScheme(this.depreSchema);

        // 是否启用分摊明细汇总
        this.generaSum = SystemParamHelper.getBooleanParam("isuse_depredetail", orgId, false);

        // 初始化汇总相关
        this.initSplitSum();
    }

    private void initSplitSum() {
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter depreuseFilter = new QFilter("depreuse", "=", depreUseId);
        QFilter periodFilter = new QFilter("period", "=", periodId);
        // 查询属性改为动态生成
        String sumFields = "";
        // With detail summing on, every field of the depresplitsum entry plus seq and the subentry
        // fields are loaded so that the entry can be cleared and rebuilt; the leading comma
        // appends them to the fixed field list.
        if (generaSum) {
            List<String> fields = new ArrayList<>(10);
            EntityType depreSplitSum = (EntityType) EntityMetadataCache.getDataEntityType("fa_depre_sum").getAllEntities().get("depresplitsum");
            if (depreSplitSum != null) {
                Map<String, IDataEntityProperty> tt = depreSplitSum.getFields();
                for (String key : tt.keySet()) {
                    fields.add("depresplitsum." + key);
                }
            }
            // 增加特殊属性
            fields.add("depresplitsum.seq");
            // 增加分录
            fields.add("depresplitsubentry.seq");
            fields.add("depresplitsubentry.asstype");
            fields.add("depresplitsubentry.assid");
            sumFields = "," + Fa.join(fields, ",");
        }

        // 处理汇总
         DynamicObject[] depres = BusinessDataServiceHelper.load("fa_depre_sum",
                 "id,billno,totaldepreamount,version,deprestatus,billstatus,org,period,modifier,modifytime,auditor,auditdate,sumassentry.sumentryasstype"+sumFields,
                 new QFilter[] { orgFilter, depreuseFilter, periodFilter }, "createtime");
         // Summaries come ordered by createtime; every id goes into splitSumIds and the vouchered
         // ones are looked up in one call.
         if (depres.length > 0) {
             List<String> tempSumIds = new ArrayList<>(depres.length);

            for (DynamicObject depre : depres) {
                tempSumIds.add(depre.getString("id"));
                splitSumIds.add(depre.getLong("id"));
            }
            // If no summary exists this set stays empty, so nothing is treated as vouchered.
            existedVouncherSumIds = FaDepreUtil.getIds4HaveVouncher(tempSumIds,"fa_depre_sum");
        }
        List< DynamicObject> unGenVouncherDepres = new ArrayList<>(depres.length);
        for (DynamicObject depre : depres) {
            Long id = depre.getLong("id");
            // 已生成凭证的汇总不修改
            if (!existedVouncherSumIds.contains(id)) {
                unGenVouncherDepres.add(depre);
                unGenVouncherSumIds.add(id);
            }
        }
      
        // 有无部分分摊
        if (unGenVouncherDepres == null || unGenVouncherDepres.size() == 0) {
            // No summary without a voucher: a new one is built, and generateAll makes the starting
            // total zero below.
            generateAll = true;
            // 新增修改标识
            this.depreSum = DepreSplitSumUtils.initDepresplitSum(orgId, depreUseId, periodId, assetBook);
            if (!enabledisdepre) {
                if (!isFromDepre) {
                    this.depreSum.set("auditor", 0L);
                    this.depreSum.set("auditdate", null);
                    // 无值为新增
                    this.depreSum.set("billstatus", "A");
                }
                this.depreSum.set("deprestatus", "1");
            }
        } else if (unGenVouncherDepres.size() == 1) {
            this.depreSum = unGenVouncherDepres.get(0);
            if (!enabledisdepre) {
                // 存在更新
                this.depreSum.set("modifier", ContextUtil.getUserId() );
                this.depreSum.set("modifytime", new Date());
                this.depreSum.set("deprestatus", "1");
            }
        } else {
            // 多条时取最后一条
            int size = unGenVouncherDepres.size();

            // Several unvouchered summaries: the last in createtime order is reused. Example:
            // summaries 11 (with voucher), 12 and 13 give depreSum 13, unGenVouncherSumIds {12,
            // 13} and reverseSumIds {11, 12}.
            this.depreSum = unGenVouncherDepres.get(size - 1);
            if (!enabledisdepre) {
                // 存在更新
                
                this.depreSum.set("modifier", ContextUtil.getUserId() );
                this.depreSum.set("modifytime", new Date());
                this.depreSum.set("deprestatus", "1");
            }
         }
        //需要被重做折旧汇总数据，去除本期汇总其他都需要reverse
        reverseSumIds.addAll(splitSumIds);
        // Every other summary of the period, vouchered or not, is marked for reversal; only
        // depreSum is excluded.
        reverseSumIds.remove(depreSum.getLong("id"));
        //重算折旧金额
        BigDecimal oldTatal = reGenerateAll || generateAll ? BigDecimal.ZERO : this.depreSum.getBigDecimal("totaldepreamount");
        // The accumulator starts at zero for a new summary and at the stored total when an
        // existing one is reused.
        depreSplitResult = new DepreSplitResult(oldTatal);
        if (!enabledisdepre) {
            // 新增
            TXHandle handle = null;
            try {
                // The summary is written in a transaction of its own, independent of any caller
                // transaction.
                handle = TX.requiresNew();
                // Only a summary not loaded from the database is inserted; an existing one is
                // updated only when started from depreciation and not yet in status B.
                if (!this.depreSum.getDataEntityState().getFromDatabase()) {
                    // 不存在
                    SaveServiceHelper.save(new DynamicObject[]{this.depreSum});
                } else if(isFromDepre && !"B".equals(this.depreSum.getString("billstatus"))){
                    // 从折旧发起时置为已审核
                    this.depreSum.set("billstatus","B");
                    this.depreSum.set("deprestatus", "1");
                    SaveServiceHelper.update(this.depreSum);
                }
                handle.commit();
            } catch (Exception e) {
                // A failed save is recorded and rolled back, not thrown, so construction completes
                // and the error surfaces in close.
                depreSplitResult.addException(e);
                if (handle != null) {
                    handle.markRollback();
                }
            } finally {
                if (handle != null) {
                    handle.close();
                }
            }
            // 保存摘要
            DepreSplitSumUtils.initSumAssEntry(orgId, depreUseId, periodId, this.depreSum, schemaFields);
        }
        if(generaSum){
            // 先清空分录重新生成
            DynamicObjectCollection depreSumEntries =  this.depreSum.getDynamicObjectCollection("depresplitsum");
            depreSumEntries.clear();
        }

    }
    /**
     * 设置重新生成标志位
     *
     */
    private boolean innerNeedReSplit() {

        // 版本检查
        // 如果版本不同
        String newVersion = DepreSplitSumUtils.isSameVersion(generaSum ? sumDimFieldMap : detailDimFieldMap, depreSchema,
              this.depreSum.getString("version"));
        // A non-null result means the stored version differs from the current dimensions and
        // schema: the new version is stored, the total is zeroed and both flags are set, so
        // execute then returns early and close splits every card again.
        if (newVersion != null) {// 折旧版本不一致，重置上次金额
            depreSum.set("version", newVersion);
            splitSchemaChanged = true;
            depreSum.set("totaldepreamount", BigDecimal.ZERO);
            reGenerateAll = true;
         }
        return splitSchemaChanged;
    }

    public String getVersion() {
        return version;
    }

    private boolean isGenerateAll() {
        return generateAll;
    }

    /**
     * Synchronized on the task itself, not on the lock object; generateAllCards compares
     * finishThreadCount with its batch count after each wake-up.
     */
    protected synchronized void threadCountAdd() {
        finishThreadCount++;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public boolean isEnabledisdepre() {
        return enabledisdepre;
    }

    /**
     * initSplitSum reads this flag while the constructor runs.
     */
    public void setEnabledisdepre(boolean enabledisdepre) {
        this.enabledisdepre = enabledisdepre;
    }
}
