/*
 * Runs a data upgrade on the t_fa_asset_finentry table, guarded by a lock so only one run happens
 * at a time. executeUpgradeService takes the lock without waiting and then calls execute. execute
 * first needs a SUCCESS row for fa_card_fin in the upgrade log, and returns a message instead of
 * working if there is none. It then rewrites the original-card references on existing entries, and
 * afterwards copies entries for original initial physical cards that have none. Writes go out in
 * batches of BATCH_NUM, and execute returns null when the upgrade finishes.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * 资产卡片财务分录数据升级
 */
public class FaInitAssetFinEntryDataUpService {

    private static final Log logger = LogFactory.getLog(FaInitAssetFinEntryDataUpService.class);

    private static final DBRoute DB_FA = DBRoute.of("fa");

    /**
     * Batches are flushed once they hold exactly this many rows; whatever is left over is written
     * by a final call.
     */
    private static final int BATCH_NUM = 10000;

    private static final String LOCK_KEY = "fi/fa/FaInitAssetFinEntryDataUpService";

    /**
     * tryLock returns at once, so a second concurrent run fails with KDBizException instead of
     * waiting. The try-with-resources releases the lock, and the outer catch logs any exception,
     * lock failure included, before rethrowing it.
     */
    public String executeUpgradeService() {
        try {
            try (DLock lock = DLock.create(LOCK_KEY).fastMode()) {
                boolean lockResult = lock.tryLock();
                if (!lockResult){
                    throw new KDBizException(ResManager.loadKDString("正在升级中，请勿重复执行。",
                            "FaInitAssetFinEntryDataUpService_0", "fi-fa-business"));
                }
                return execute();
            }
        } catch (Exception e) {
            logger.error("资产卡片财务分录数据升级发生异常：", e);
            throw e;
        }
    }

    private String execute(){
        // A count of zero means the frealcardmasterid upgrade has not been run. The update step
        // joins on that column, so it would find no pairs.
        String queryFinHasUpSql = "select count(1) as count from t_fa_masterid_upgrade_log where fbilltype = 'fa_card_fin' and fbizstatus = 'SUCCESS'";
        int successCount = DB.query(DB_FA, queryFinHasUpSql, rs -> {
            if (rs.next()) {
                return rs.getInt("count");
            }
            return 0;
        });

        if(successCount == 0){
            logger.error("请先升级财务卡片frealcardmasterid字段后再试。");
            return ResManager.loadKDString("请先升级财务卡片frealcardmasterid字段后再试。",
                    "FaInitAssetFinEntryDataUpService_1", "fi-fa-business");
        }

        long startTime = System.currentTimeMillis();
        // 处理原始财务卡片升级
        updateAssetFinEntryData();
        logger.info("资产卡片财务分录原始财务卡片升级完成，耗时：" + (System.currentTimeMillis() - startTime) + "ms");

        insertAssetFinEntryData();
        logger.info("升级全部完成，总耗时：" + (System.currentTimeMillis() - startTime) + "ms");

        return null;
    }

    private void insertAssetFinEntryData(){

        SqlBuilder queryInitRealOriginalSql = new SqlBuilder();
        // The left join with b.fid is null keeps only backed-up, original-data initial physical
        // cards whose own fid has no finentry rows yet.
        queryInitRealOriginalSql.append("select a.fid, a.fmasterid from t_fa_card_real a left join t_fa_asset_finentry b", new Object[0]);
        queryInitRealOriginalSql.append(" on a.fid = b.fid", new Object[0]);
        queryInitRealOriginalSql.append(" where b.fid is null and fisbak = '1' and foriginaldata = '1' and fisinitialcard = '1'", new Object[0]);
        DataSet dataSet = DB.queryDataSet(this.getClass().getName() + "queryInitRealOriginalData", DB_FA, queryInitRealOriginalSql);
        Map<Object, Object> masterId2Id = new HashMap<>(FaUtils.getInitialCapacity43(BATCH_NUM));
        while (dataSet.hasNext()) {
            Row next = dataSet.next();
            // The map is keyed by fmasterid; if two cards share a master id, the later row's fid
            // replaces the earlier one.
            masterId2Id.put(next.get("fmasterid"), next.get("fid"));
        }
        dataSet.close();

        if (!masterId2Id.isEmpty()){
            genAssetFinEntryByRealMap(masterId2Id);
        }

    }

    /**
     * Copies every finentry row whose fid is a map key into a new row under the mapped card id,
     * with a new entry id and the same seq and card references. For example, master M with 3
     * entries mapped to id X gives 3 new rows with fid X. The rows are counted first so genLongIds
     * can allocate exactly that many ids.
     */
    public void genAssetFinEntryByRealMap(Map<Object, Object> masterId2Id) {
        SqlBuilder queryAssetFinEntrySql = new SqlBuilder();
        queryAssetFinEntrySql.append("select fid, fseq, ffincardid, foriginalfincardid from t_fa_asset_finentry",
                new Object[0]);
        queryAssetFinEntrySql.appendIn(" where fid", new ArrayList(masterId2Id.keySet()));
        DataSet entryDataSet = DB.queryDataSet(this.getClass().getName() + "queryAssetFinEntryData", DB_FA, queryAssetFinEntrySql);
        // counting reads the data set to the end, so it runs on a copy and entryDataSet can still
        // be iterated below.
        DataSet countDataSet = entryDataSet.copy();
        int insertCount = countDataSet.count("fid", false);
        countDataSet.close();
        long[] assetFinEntryIds = DBServiceHelper.genLongIds("t_fa_asset_finentry", insertCount);
        int idIndex = 0;
        List<Object[]> insertParams = new ArrayList(FaUtils.getInitialCapacity43(BATCH_NUM));
        while (entryDataSet.hasNext()) {
            // The flush happens before the next row is added, so each full batch has exactly
            // BATCH_NUM rows. The remainder is written after the loop, and insertAssetFinEntry
            // does nothing when the list is empty.
            if (insertParams.size() == BATCH_NUM) {
                insertAssetFinEntry(insertParams);
                insertParams.clear();
            }

            Row next = entryDataSet.next();
            Object masterId = next.get("fid");
            Object seq = next.get("fseq");
            Object finCard = next.get("ffincardid");
            Object originalFinCardId = next.get("foriginalfincardid");

            Object id = masterId2Id.get(masterId);

            long entryId = assetFinEntryIds[idIndex++];

            insertParams.add(new Object[]{id, entryId, seq, finCard, originalFinCardId});
        }
        entryDataSet.close();
        insertAssetFinEntry(insertParams);
    }

    /**
     * 更新初始化财务卡片引用
     */
    private void updateAssetFinEntryData() {

        // Pairs each period-0 financial card with fbizperiodid 0 and an end period other than
        // 99999999999 (a) with the financial card on the same physical master and depreuse that
        // has a non-zero fbizperiodid and end period 99999999999 (b). With a = 101 and b = 202,
        // entries whose ffincardid is 202 get foriginalfincardid 101.
        String queryInitFinOriginal2NewDataSql = "select a.fid foriginalfincardid, a.frealcardmasterid, b.fid ffincardid from " +
                "(select fid, frealcardmasterid, fdepreuseid from t_fa_card_fin where fperiodid = 0 and fbizperiodid = 0 and fendperiodid != 99999999999) a " +
                "left join " +
                "(select fid, frealcardmasterid, fdepreuseid from t_fa_card_fin where fperiodid = 0 and fbizperiodid != 0 and fendperiodid = 99999999999) b " +
                "on a.frealcardmasterid = b.frealcardmasterid and a.fdepreuseid = b.fdepreuseid " +
                "where b.fid is not null";
        DataSet dataSet = DB.queryDataSet(this.getClass().getName() + "queryInitFInData", DB_FA, queryInitFinOriginal2NewDataSql);
        List<Object[]> params = new ArrayList(FaUtils.getInitialCapacity43(BATCH_NUM));
        for (Row row : dataSet) {
            if (params.size() == BATCH_NUM) {
                updateAssetFinEntry(params);
                params.clear();
            }
            // The element order matches the update's placeholders: the original card id first,
            // then the card id to match.
            params.add(new Object[]{row.get("foriginalfincardid"), row.get("ffincardid")});
        }
        dataSet.close();
        updateAssetFinEntry(params);
    }

    /**
     * 按财务卡片更新原始财务卡片引用
     */
    private void updateAssetFinEntry(List<Object[]> params) {

        if (params == null || params.isEmpty()) {
            return;
        }
        String updateSql =
            "update t_fa_asset_finentry set foriginalfincardid = ? where ffincardid = ?";
        // One batch statement per call. A card id that appears in several pairs is updated once
        // per pair, and the last pair wins.
        DB.executeBatch(DB_FA, updateSql, params);
    }

    private void insertAssetFinEntry(List<Object[]> params) {

        if (params == null || params.isEmpty()) {
            return;
        }
        String updateSql =
                "insert into t_fa_asset_finentry(fid, fentryid, fseq, ffincardid, foriginalfincardid) values (?, ?, ?, ?, ?)";
        DB.executeBatch(DB_FA, updateSql, params);
    }
}
