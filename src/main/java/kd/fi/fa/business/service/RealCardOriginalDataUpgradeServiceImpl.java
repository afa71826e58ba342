/*
 * Recomputes the foriginaldata flag of real asset cards, one organization at a time, for each org
 * found in t_fa_assetbook. executeUpgradeService holds a distributed lock around the whole run.
 * innerExecute walks the orgs, handleCardByOrg picks one card per fmasterid as the original, and
 * updateCards writes the flags in a separate transaction for each batch. Master groups that
 * already have a card flagged original are left untouched. Each batch commits on its own, so a
 * failure partway leaves earlier orgs and batches already updated.
 */
package kd.fi.fa.business.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.fa.business.service.api.RealCardOriginalDataUpgradeService;

/**
 * @Description 升级实物卡片“原始数据”字段
 */
public class RealCardOriginalDataUpgradeServiceImpl implements RealCardOriginalDataUpgradeService {

    private static final Log logger = LogFactory.getLog(RealCardOriginalDataUpgradeServiceImpl.class);
    private static final String ALGO_KEY = RealCardOriginalDataUpgradeServiceImpl.class.getName();
    private static final DBRoute DB_FA = DBRoute.of("fa");
    /**
     * Counts distinct fmasterid values per batch, not cards, so one batch may update well over
     * 1000 rows.
     */
    private static final int BATCH_NUM = 1000;
    /**
     * Shared by executeUpgradeService and unlockUpgradeLock; the two must keep the same key or the
     * unlock would miss the running lock.
     */
    private static final String LOCK_KEY = "fi/fa/RealCardOriginalDataUpgradeService";

    @Override
    public void executeUpgradeService() {
        try {
            // 获取分布式锁，防止重复执行
            try (DLock dLock = DLock.create(LOCK_KEY).fastMode()) {
                // A failed tryLock means another run holds the key, and the business exception
                // stops this call before any data is read or written.
                if (!dLock.tryLock()) {
                    logger.info("升级实物卡片“原始数据”字段：未获取到分布式锁，正在升级中，不再重复处理");
                    throw new KDBizException(ResManager.loadKDString("正在升级中，请勿重复执行。",
                            "RealCardOriginalDataUpgradeServiceImpl_0", "fi-fa-business", new Object[0]));
                }

                innerExecute();
            }
        } catch (Exception e) {
            logger.error("升级实物卡片“原始数据”字段：发生异常", e);
            // Rethrown after logging so the caller still sees the failure; the inner
            // try-with-resources has already released the lock by the time this runs.
            throw e;
        }
    }

    /**
     * Forces release of the key used by executeUpgradeService, so a lock left held can be cleared
     * and the upgrade started again.
     */
    @Override
    public void unlockUpgradeLock() {
        // 强制解除分布式锁
        DLock.forceUnlock(LOCK_KEY);
    }

    private void innerExecute() {
        // 查询存在资产账簿的组织
        String queryAllBook = "select distinct forgid from t_fa_assetbook;";
        DataSet allBooks = DB.queryDataSet(ALGO_KEY, DB_FA, queryAllBook);
        Set<Long> orgIdSet = new HashSet<>(512);
        for (Row row : allBooks) {
            Long orgId = row.getLong("forgid");
            orgIdSet.add(orgId);
        }
        allBooks.close();

        logger.info("升级实物卡片“原始数据”字段：组织数[{}]", orgIdSet.size());
        int index = 1;
        // Orgs are handled one after another; an exception in one org ends the loop, but batches
        // of earlier orgs stay committed.
        for (long orgId : orgIdSet) {
            logger.info("升级实物卡片“原始数据”字段：开始处理组织[{}]", orgId);
            handleCardByOrg(orgId);
            logger.info("升级实物卡片“原始数据”字段：组织[{}]处理完毕，当前进度 {}/{}", orgId, index++, orgIdSet.size());
        }

        logger.info("升级实物卡片“原始数据”字段：升级完成");
    }

    private void handleCardByOrg(long orgId) {
        SqlBuilder queryAllRealCardSql = new SqlBuilder();
        queryAllRealCardSql.append("select fid, fmasterid, foriginaldata from t_fa_card_real where forgid = ?;", orgId);
        DataSet realCards = DB.queryDataSet(ALGO_KEY, DB_FA, queryAllRealCardSql);
        if (realCards.isEmpty()) {
            realCards.close();
            return;
        }

        DataSet sourceCards = realCards;
        // Sorting by fmasterid then fid keeps each group's cards adjacent and in id order, which
        // the index counting below depends on; sourceCards keeps the unsorted set so both can be
        // closed.
        realCards = realCards.orderBy(new String[] { "fmasterid", "fid asc" });
        // 封装该组织下的所有卡片，方便后续遍历
        List<RealCardInfo> realCardInfos = new ArrayList<>(16);
        // 记录原始数据为1的卡片标识
        Set<Long> originalDataMasterIds = new HashSet<>();
        for (Row row : realCards) {
            Long id = row.getLong("fid");
            Long masterId = row.getLong("fmasterid");
            Boolean originalData = row.getBoolean("foriginaldata");
            realCardInfos.add(new RealCardInfo(id, masterId));
            if (originalData) {
                originalDataMasterIds.add(masterId);
            }
        }
        realCards.close();
        sourceCards.close();

        // 记录本批次的实物卡片ID
        Set<Long> realCardIdSet = new HashSet<>(BATCH_NUM);
        // 本批次各卡片标识对应的原始数据卡片ID
        Map<Long, Long> masterIdToOriIdMap = new HashMap<>(BATCH_NUM, 1.0f);
        // 当前标识
        long curMasterId = 0L;
        // 当前卡片的排序
        int curCardIdx = 0;
        for (RealCardInfo realCardInfo : realCardInfos) {
            Long id = realCardInfo.getId();
            Long masterId = realCardInfo.getMasterId();
            // 若当前卡片标识下已有原始数据为1的卡片，则跳过
            if (originalDataMasterIds.contains(masterId)) {
                continue;
            }

            // Long is unboxed here, so values are compared. Batches are flushed only at a group
            // boundary, so all cards of one fmasterid land in the same batch and its chosen id in
            // the map is final.
            if (masterId != curMasterId) {
                // 该标识下的卡片，已遍历完
                // 若当前批次的卡片标识个数已经达到1000，则提交事务，更新该批次卡片
                if (masterIdToOriIdMap.size() >= BATCH_NUM) {
                    Set<Long> oriRealCardIdSet = new HashSet<>(masterIdToOriIdMap.values());
                    // 排除本批次下原始数据,即从本批次下剔除原始数据,那剩下的就是非原始数据
                    realCardIdSet.removeAll(oriRealCardIdSet);
                    updateCards(oriRealCardIdSet, realCardIdSet);
                    realCardIdSet.clear();
                    masterIdToOriIdMap.clear();
                }
                curMasterId = masterId;
                // 重新排序
                curCardIdx = 1;
            } else {
                curCardIdx++;
            }

            realCardIdSet.add(id);
            // 原始数据取该标识下的第二张卡片，不存在第二张时取第一张
            if (!(curCardIdx == 1 || curCardIdx == 2)) {
                continue;
            }

            // Card 1 is put first and card 2 overwrites it: for fids 10, 11, 12 under one master
            // the map ends at 11 and 12 is never put, so the flush sets 11 to '1' and 10 and 12 to
            // '0'.
            masterIdToOriIdMap.put(masterId, id);
        }

        // 该组织下剩余的卡片，若不足1000，也需要更新
        if (!masterIdToOriIdMap.isEmpty()) {
            Set<Long> oriRealCardIdSet = new HashSet<>(masterIdToOriIdMap.values());
            realCardIdSet.removeAll(oriRealCardIdSet);
            updateCards(oriRealCardIdSet, realCardIdSet);
            realCardIdSet.clear();
            masterIdToOriIdMap.clear();
        }
    }

    private void updateCards(Set<Long> oriRealCardIdSet, Set<Long> notOriRealCardIdSet) {
        // Each batch runs in a new transaction; on any error both updates of this batch are marked
        // for rollback and the error is rethrown, while batches committed earlier are not
        // affected.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                // 原始数据置为1
                if (!oriRealCardIdSet.isEmpty()) {
                    SqlBuilder updateOriDataSql = new SqlBuilder();
                    updateOriDataSql.append("update t_fa_card_real set foriginaldata = '1' where ");
                    updateOriDataSql.appendIn(" fid ", oriRealCardIdSet.toArray());
                    DB.execute(DB_FA, updateOriDataSql);
                }

                // 原始数据置为0
                if (!notOriRealCardIdSet.isEmpty()) {
                    SqlBuilder updateNotOriDataSql = new SqlBuilder();
                    updateNotOriDataSql.append("update t_fa_card_real set foriginaldata = '0' where ");
                    updateNotOriDataSql.appendIn(" fid ", notOriRealCardIdSet.toArray());
                    DB.execute(DB_FA, updateNotOriDataSql);
                }
            } catch (Throwable e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * Holds the id and fmasterid of one card in sorted order, so the database result can be closed
     * before the batch loop runs.
     */
    static class RealCardInfo {
        /**
         * 卡片ID
         */
        private Long id;
        /**
         * 卡片标识
         */
        private Long masterId;

        public RealCardInfo(Long id, Long masterId) {
            this.id = id;
            this.masterId = masterId;
        }

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public Long getMasterId() {
            return masterId;
        }

        public void setMasterId(Long masterId) {
            this.masterId = masterId;
        }
    }

}
