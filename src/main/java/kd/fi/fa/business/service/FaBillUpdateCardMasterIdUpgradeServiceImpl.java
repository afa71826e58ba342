/*
 * Fills in a zero frealcardmasterid on a bill table with the master id of each row's real card.
 * executeUpgradeService calls queryAndUpgrade, which counts the pending rows and writes an
 * UNDERWAY log row. It then reads the distinct real card ids and hands them to a shared fixed
 * thread pool in batches. Each batch looks up master ids in t_fa_card_real, runs a batch update in
 * its own transaction, and adds its outcome to the shared UpgradeResult. The caller spins until
 * every batch has reported, then writes the final status to t_fa_masterid_upgrade_log.
 */
package kd.fi.fa.business.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.CollectionUtils;
import kd.fi.fa.business.FaUpgradeMasterIdBillTypeEnum;
import kd.fi.fa.business.service.api.FaBillUpdateCardMasterIdUpgradeService;

public class FaBillUpdateCardMasterIdUpgradeServiceImpl implements FaBillUpdateCardMasterIdUpgradeService {

    private static Log log = LogFactory.getLog(FaBillUpdateCardMasterIdUpgradeServiceImpl.class);

    /**
     * Pool size comes from a system property and defaults to 3. The pool is static, so every
     * instance of this service shares the same workers.
     */
    public static final int THREAD_SIZE = Integer.parseInt(System.getProperty("prop.fi.fa.depre.threadcount", "3"));
    private static final ThreadPool threadPool = ThreadPools.newFixedThreadPool("kd.fi.fa.business.service.FaBillUpdateCardMasterIdUpgradeServiceImpl", THREAD_SIZE);
    // 每个线程最大工作量
    private static final int MAX_SIZE_ONE_THREAD = 5000;
    // 错误信息保存字符串长度上限
    private static final int ERROR_MSG_LENGTH_LIMIT = 50;

    /**
     * Counts batches that have run to completion, successful or not. queryAndUpgrade compares it
     * with the number of batches it submitted.
     */
    private AtomicInteger finishThreadCount = new AtomicInteger(0);
    /**
     * Stays null until insertLog returns an id. executeUpgradeService uses this to decide between
     * inserting a new log row and updating the existing one.
     */
    private Long logId = null;
    private int totalSize = 0;
    /**
     * Shared by all batch threads, which change it only while holding its monitor.
     */
    UpgradeResult result = new UpgradeResult();
    private FaUpgradeMasterIdBillTypeEnum billTypeEnum;
    /**
     * Set when the object is built, so every cost written to the log is measured from
     * construction, not from the start of executeUpgradeService.
     */
    private Date startTime = new Date();

    /**
     * 构造方法
     */
    public FaBillUpdateCardMasterIdUpgradeServiceImpl(FaUpgradeMasterIdBillTypeEnum billTypeEnum) {
        this.billTypeEnum = billTypeEnum;
    }

    @Override
    public void executeUpgradeService() {
        log.info("startTime is [{}]; THREAD_SIZE is [{}]", startTime, THREAD_SIZE);
        // 如果枚举类型为null，直接返回
        if (null == billTypeEnum) {
            return;
        }
        try {
            queryAndUpgrade();
        } catch (Exception e) {
            log.error("executeUpgradeService异常：", e);
            // 生成异常日志
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    // A null logId means the UNDERWAY row was never written, so a fresh INTERRUPT
                    // row is inserted instead. Otherwise the existing row is updated with a result
                    // that holds only this exception, which leaves falready at 0.
                    if (logId == null) {
                        insertLog(totalSize, e);
                    } else {
                        UpgradeResult errorResult = new UpgradeResult();
                        errorResult.addErrorList(e);
                        updateLog(logId, errorResult);
                    }
                    tx.commit();
                } catch (Throwable e1) {
                    tx.markRollback();
                    log.error("updateMasterId4Bill记录异常日志存在错误，错误信息为：", e1);
                    throw e1;
                }
            }
            // The original exception is rethrown after logging, so callers still see the failure.
            throw e;
        }
        log.info("executeUpgradeService is end, endTime is [{}]", new Date());
    }

    /**
     * 数据查询与升级
     */
    private void queryAndUpgrade() {
        String tableName = billTypeEnum.getTableName();
        log.info("正在对表[{}]进行frealcardmasterid的升级！", tableName);

        // Picks out every bill row whose master id has not been filled in yet.
        String sql = "select frealcardid as realCardId from " + tableName + " where frealcardmasterid = 0;";
        // 获取当前需要升级的数据量
        setTotalSize(sql);
        // 记录当前的升级信息
        logId = insertLog(totalSize, null);
        // 如果当前表无需更新的数据，记录对应的升级日志，并直接返回
        if (totalSize == 0) {
            UpgradeResult emptyResult = new UpgradeResult();
            updateLog(logId, emptyResult);
            log.info("表[{}]不存在frealcardmasterid=0的数据，无需升级！", tableName);
            return;
        }
        // 获得所有需要升级的数据
        int batchCount = 0;
        // distinct collapses bill rows that share one real card, so each card id goes into exactly
        // one batch.
        try (DataSet dataSet = DB.queryDataSet("FaBillUpdateCardMasterIdUpgradeServiceImpl.queryAndUpgrade",
                DBRoute.of("fa"), sql).distinct()) {
            Set<Long> realCardSet = new HashSet<>(MAX_SIZE_ONE_THREAD);
            int i = 0;
            for (Iterator<Row> it = dataSet.iterator(); it.hasNext(); ) {
                // When a batch is full, this branch hands it off and does not advance the
                // iterator, so the row is read on the next pass. Example: 12,000 distinct ids give
                // batches of 5000, 5000 and 2000, and batchCount ends at 3.
                if (i == MAX_SIZE_ONE_THREAD) {
                    batchCount++;
                    UpgradeMasterIdData upgradeData = new UpgradeMasterIdData(realCardSet);
                    UpgradeThread thread = new UpgradeThread(upgradeData, this);
                    threadPool.executeIncludeRequestContext(thread);
                    realCardSet = new HashSet<>(MAX_SIZE_ONE_THREAD);
                    i = 0;
                } else {
                    Row row = it.next();
                    realCardSet.add(row.getLong("realCardId"));
                    i++;
                }
            }
            // Sends whatever is left below the 5000 limit as a final batch.
            if (CollectionUtils.isNotEmpty(realCardSet)) {
                batchCount++;
                log.info("batchCount is [{}]; 分批之后剩余realCardSet size is [{}]", batchCount, realCardSet.size());
                UpgradeMasterIdData upgradeData = new UpgradeMasterIdData(realCardSet);
                UpgradeThread thread = new UpgradeThread(upgradeData, this);
                threadPool.executeIncludeRequestContext(thread);
            }
            // Spins without sleeping until every submitted batch has counted itself done. It only
            // ends because UpgradeThread.run increments the counter in a finally block.
            do {
                // 任务全部执行完，跳出循环，停止查询
            } while (batchCount != finishThreadCount.get());
            // 更新升级执行结果
            updateLog(logId, result);
        }
    }

    /**
     * 获取当前表总升级数量
     * @param sql SQL
     */
    private void setTotalSize(String sql) {
        long startTime = System.currentTimeMillis();
        try (DataSet dataSet = DB.queryDataSet("FaBillUpdateCardMasterIdUpgradeServiceImpl.getTotalSize",
                DBRoute.of("fa"), sql)) {
            // Sets totalSize from the pending-row query. That number is written to ftotal and can
            // differ from the count of distinct card ids that are updated.
            totalSize = dataSet.count("realCardId",false);
        }
        log.info("setTotalSize cost [{}] ms", System.currentTimeMillis() - startTime);
    }

    /**
     * 从实物资产找出(realCardIds)的masterId存到Map中
     *
     * @param realCardIds 实物资产的id
     * @return map key为实物资产的realCardId, value为masterId
     */
    private Map<Long, Long> getRealCardIdMasterIdMap(List<Object> realCardIds) {
        Map<Long, Long> resultMap = new HashMap<>();
        SqlBuilder builder = new SqlBuilder();
        builder.append("select fid,fmasterid from t_fa_card_real where ");
        builder.appendIn("fid", realCardIds);

        try (DataSet dataSet = DB.queryDataSet("FaBillUpdateCardMasterIdUpgradeServiceImpl.getRealCardIdMasterIdMap",
                DBRoute.of("fa"), builder)) {
            for (Iterator<Row> it = dataSet.iterator(); it.hasNext(); ) {
                Row row = it.next();
                Long masterId = row.getLong("fmasterid");
                if (masterId == null || masterId.intValue() == 0) {
                    masterId = row.getLong("fid");
                }
                resultMap.put(row.getLong("fid"), masterId);
            }
        }
        return resultMap;
    }

    /**
     * 对数据(List<Obejct[]>)进行批量更新到数据库里
     *
     * @param params 即将更新的数据
     * @return 返回的是实际更新成功的数量；如果执行更新失败，则直接抛异常
     */
    private int updateByDB(List<Object[]> params) {
        int curBatchAlreadyCount = 0;
        String tableName = billTypeEnum.getTableName();

        try (TXHandle tx = TX.requiresNew()) {
            try {
                String updateSql = "update " + tableName + " set frealcardmasterid = ? where frealcardid = ?;";
                int[] results = DB.executeBatch(DBRoute.of("fa"), updateSql, params);
                if (results.length > 0) {
                    for (int count : results) {
                        curBatchAlreadyCount += count;
                    }
                }
                tx.commit();
            } catch (Throwable e) {
                tx.markRollback();
                // Rethrown after rollback so that doOneBatch records the failure in the shared
                // result.
                throw e;
            }
        }
        return curBatchAlreadyCount;
    }

    /**
     * 往中间表插入升级日志
     *
     * @param size 当前需要执行的总数目
     * @return 返回插入时的记录id
     */
    private Long insertLog(int size, Exception e) {
        BizStatusEnum bizStatusEnum = BizStatusEnum.UNDERWAY;
        Date endTime = null;
        Long cost = 0L;
        String errorMsg = "";
        String errorMsgTag = "";
        if (e != null) {
            bizStatusEnum = BizStatusEnum.INTERRUPT; // 升级过程中出现异常，则置为中断
            endTime = new Date();
            // Cost is in whole seconds, rounded down: 90,500 ms becomes 90.
            cost = (endTime.getTime() - startTime.getTime()) / 1000L;
            String clsName = e.getClass().getName();
            errorMsg = clsName.substring(0, clsName.length() > ERROR_MSG_LENGTH_LIMIT ? ERROR_MSG_LENGTH_LIMIT : clsName.length());
            errorMsgTag = e.getMessage();
        }

        // 获取主键
        long[] ids = DBServiceHelper.genLongIds("t_fa_masterid_upgrade_log", 1);
        // 构建语句
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("INSERT INTO t_fa_masterid_upgrade_log ");
        sqlBuilder.append("(fid, fbilltype, fcost, ftotal, fbizstatus, fstarttime, fendtime, ferrormsg, ferrormsg_tag, falready) ");
        sqlBuilder.append("VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?);", ids[0], billTypeEnum.getEntityName(), cost, size,
                bizStatusEnum.name(), startTime, endTime, errorMsg, errorMsgTag, 0);

        try (TXHandle tx = TX.requiresNew()) {
            try {
                boolean result = DB.execute(DBRoute.of("fa"), sqlBuilder);
                tx.commit();
                if (result) {
                    return ids[0];
                }
            } catch (Throwable e1) {
                tx.markRollback();
                throw e1;
            }
        }
        return null;
    }

    /**
     * 更新中间表日志信息
     *
     * @param fid    中间表主键
     * @param result 升级执行后的结果
     */
    private void updateLog(Long fid, UpgradeResult result) {
        if (null == fid) {
            return;
        }
        Date endTime = result.getEndTime();
        int alreadyCount = result.getAlreadyCount();
        List<Throwable> errorList = result.getErrorList();

        // 设置内容
        BizStatusEnum bizStatusEnum = BizStatusEnum.SUCCESS;
        Long cost = (endTime.getTime() - startTime.getTime()) / 1000L;
        String errorMsg = "";
        String errorMsgTag = "";
        if (CollectionUtils.isNotEmpty(errorList)) {
            bizStatusEnum = BizStatusEnum.INTERRUPT; // 升级过程中出现异常，则置为中断
            errorMsgTag = errorList.stream().map(Throwable::getMessage)
                    .collect(Collectors.joining(";"));
            errorMsg = errorMsgTag.substring(0, errorMsgTag.length() > ERROR_MSG_LENGTH_LIMIT ? ERROR_MSG_LENGTH_LIMIT : errorMsgTag.length());
        }

        // 构造语句
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("UPDATE t_fa_masterid_upgrade_log SET ");
        sqlBuilder.append("fendtime = ?,", endTime);
        sqlBuilder.append("fcost = ?,", cost);
        sqlBuilder.append("falready = ?,", alreadyCount);
        sqlBuilder.append("fbizstatus = ?,", bizStatusEnum.name());
        sqlBuilder.append("ferrormsg = ?,", errorMsg);
        sqlBuilder.append("ferrormsg_tag = ? ", errorMsgTag);
        sqlBuilder.append("WHERE fid = ?;", fid);
        try (TXHandle tx = TX.requiresNew()) {
            try {
                DB.update(DBRoute.of("fa"), sqlBuilder);
                tx.commit();
            } catch (Throwable e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * 每一批次的工作量，并对该批次进行数据运算、升级
     * @param data     封装装有将要升级的数据
     * @param result   结果
     */
    private void doOneBatch(UpgradeMasterIdData data, UpgradeResult result) {
        int curBatchAlreadyCount = 0;
        try {
            // 要查询的realCardId数据
            List<Object> realCardIdList = Arrays.asList(data.getRealCardIdSet().toArray());
            // 获得realCardId与masterId对应关系
            Map<Long, Long> realCardIdMasterIdMap = this.getRealCardIdMasterIdMap(realCardIdList);

            // 记录本次的升级任务
            List<Object[]> params = new ArrayList<>(16);
            for (Object realId : realCardIdList) {
                Long masterId = realCardIdMasterIdMap.get(realId);
                // A card missing from t_fa_card_real gets its own id as the master id, the same
                // fallback used for a zero fmasterid.
                if (masterId == null || masterId.intValue() == 0) {
                    masterId = (Long) realId;
                }
                // The order matches the update's placeholders: master id first, then real card id.
                params.add(new Object[]{masterId, realId});
            }
            // 数据批量更新
            curBatchAlreadyCount = this.updateByDB(params);
            // 记录执行结果
            synchronized (result) {
                result.setEndTime(new Date());
                result.addAlreadyCount(curBatchAlreadyCount);
            }
        } catch (Exception e) {
            log.error("doOneBatch异常：", e);
            synchronized (result) {
                result.setEndTime(new Date());
                result.addErrorList(e);
            }
        }
    }

    /**
     * 自增
     */
    public void threadCountIncrement() {
        finishThreadCount.getAndIncrement();
    }

    /**
     * 状态枚举类
     */
    private enum BizStatusEnum {
        /**
         * Its name() is the value stored in fbizstatus.
         */
        SUCCESS, INTERRUPT, UNDERWAY;
    }

    /**
     * 用于多线程时的数据封装
     */
    static class UpgradeMasterIdData {
        // 实物Id
        private final Set<Long> realCardIdSet;

        public UpgradeMasterIdData(Set<Long> realCardIdSet) {
            this.realCardIdSet = realCardIdSet;
        }

        public Set<Long> getRealCardIdSet() {
            return realCardIdSet;
        }
    }

    /**
     * 结果记录类
     */
    static class UpgradeResult {
        // 结束执行时间
        private Date endTime = new Date();
        // 错误信息
        private List<Throwable> errorList = new ArrayList<>();
        // 已经执行的数目
        private int alreadyCount = 0;

        /**
         * The end time starts as the creation time, so a result that no batch touched still yields
         * a valid cost.
         */
        public UpgradeResult() {}

        public Date getEndTime() {
            return endTime;
        }

        public List<Throwable> getErrorList() {
            return errorList;
        }

        public int getAlreadyCount() {
            return alreadyCount;
        }

        public void setEndTime(Date endTime) {
            this.endTime = endTime;
        }

        public void addErrorList(Throwable error) {
            this.errorList.add(error);
        }

        public void addAlreadyCount(int alreadyCount) {
            this.alreadyCount += alreadyCount;
        }
    }

    /**
     * 多线程执行
     */
    class UpgradeThread implements Runnable {
        // 封装装有将要升级的资产realCardId
        private final UpgradeMasterIdData data;
        private final FaBillUpdateCardMasterIdUpgradeServiceImpl serviceImpl;

        public UpgradeThread(UpgradeMasterIdData data, FaBillUpdateCardMasterIdUpgradeServiceImpl serviceImpl) {
            this.data = data;
            this.serviceImpl = serviceImpl;
        }

        @Override
        public void run() {
            try {
                doOneBatch(this.data, this.serviceImpl.result);
            } finally {
                // Increments in finally, even if doOneBatch throws, so the waiting loop in
                // queryAndUpgrade can still finish.
                this.serviceImpl.threadCountIncrement();
            }
        }
    }
}
