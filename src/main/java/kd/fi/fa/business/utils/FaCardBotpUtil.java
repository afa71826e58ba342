/*
 * Repairs, copies, creates and deletes BOTP link records between asset financial cards and real
 * cards. It does this either through the entity's own link entry and the save operation, or by
 * batched SQL on the fa-route "_lk"/"_tc" tables and on the bill tracker table. Each public method
 * stands alone: it resolves table ids from the metadata cache and builds one parameter array per
 * affected card or row. It then runs the fa-route statements in one transaction and the tracker
 * statements in a separate new one. No state is shared between calls except the logger.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.fa.common.util.Fa;

public class FaCardBotpUtil {

    private static final Log log = LogFactory.getLog(FaCardBotpUtil.class);

    /**
     * 修复BOTP
     *
     * @param finCardIdArr
     */
    public static void repairBotp(Object[] finCardIdArr) {
        // A null or empty id array does nothing, so callers need not pre-check.
        if (finCardIdArr == null || finCardIdArr.length == 0) {
            return;
        }
        DynamicObject[] finCardArr = BusinessDataServiceHelper.load(finCardIdArr,
                MetadataServiceHelper.getDataEntityType("fa_card_fin"));
        List<DynamicObject> saveFinCards = new ArrayList<>(finCardArr.length);
        for (DynamicObject finCard : finCardArr) {
            // Only cards whose link entry is completely empty are repaired; a card with any
            // existing link row is left unchanged and is not saved again.
            DynamicObjectCollection billHeads = finCard.getDynamicObjectCollection("billhead_lk");
            if (billHeads.isEmpty()) {
                long realCardId = finCard.getLong("realcard_id");
                DynamicObject billHead = billHeads.addNew();
                // The link row points at the real card as its source: the source table id comes
                // from the fa_card_real table definition, and both the source bill id and source
                // id are the card's realcard_id.
                Long realCardTableId = EntityMetadataCache.loadTableDefine("fa_card_real", "fa_card_real").getTableId();
                billHead.set("seq", 1);
                billHead.set("billhead_lk_stableid", realCardTableId);
                billHead.set("billhead_lk_sbillid", realCardId);
                billHead.set("billhead_lk_sid", realCardId);
                saveFinCards.add(finCard);
            }
        }
        if (!saveFinCards.isEmpty()) {
            OperateOption operateOption = OperateOption.create();
            // Saving goes through the normal save operation with this variable set to "true", then
            // the result is passed to FaCommonUtils.handleOperationResult.
            operateOption.setVariableValue("ignore_validate_initial_fincard", "true");
            OperationResult result = OperationServiceHelper.executeOperate("save", "fa_card_fin", saveFinCards.toArray(new DynamicObject[0]), operateOption);
            FaCommonUtils.handleOperationResult(result);
        }
    }

    /**
     * 删除初始化财务卡片与实物卡片的botp关系
     *
     * @param finCardIdArr
     */
    public static void deleteBotp4InitFinCard(Object[] finCardIdArr) {
        if (finCardIdArr == null || finCardIdArr.length == 0) {
            return;
        }
        // The rows to delete are matched by the initial financial card table id, not the
        // fa_card_fin table id, so only relations recorded against fa_initcard_fin are removed.
        Long initFinCardTableId = EntityMetadataCache.loadTableDefine("fa_initcard_fin", "fa_initcard_fin").getTableId();
        // Each array is (card id, table id), matching the two placeholders of both delete
        // statements, so the same list serves both batches.
        List<Object[]> params = new ArrayList<>(finCardIdArr.length);
        for (Object id : finCardIdArr) {
            params.add(new Object[]{
                    id,
                    initFinCardTableId
            });
        }
        // The fa-route deletion and the tracker deletion run in two independent new transactions,
        // so a failure while deleting tracker rows does not undo the tc rows already deleted.
        try (TXHandle tx = TX.requiresNew()) {
            final DBRoute routeFa = DBRoute.of("fa");
            {
                String deleteFinTc = "delete from t_fa_card_fin_tc where ftid = ? and fttableid = ?;";
                try {
                    DB.executeBatch(routeFa, deleteFinTc, params);
                } catch (Exception e) {
                    tx.markRollback();
                    throw e;
                }
            }
        }

        try (TXHandle tx = TX.requiresNew()) {
            final DBRoute routeSys = DBRoute.of("sys");
            {
                // Tracker rows are matched on the target bill id and target table, i.e. where the
                // card was the target of the relation.
                String deleteSysBotp = "delete from t_botp_billtracker where ftbillid = ? and fttableid = ?;";
                try {
                    DB.executeBatch(routeSys, deleteSysBotp, params);
                } catch (Exception e) {
                    tx.markRollback();
                    throw e;
                }
            }
        }
    }

    /**
     * 修复botp
     *
     * @param oriFinId2FinIdMap    KEY：源单财务卡片id；VALUE：目标单财务卡片id
     * @param oriFinId2OriRealIdMap KEY：源单财务卡片id；VALUE：源单实物卡片id
     * @param finIdRealIdMap    KEY：目标单财务卡片id；VALUE：目标单实物卡片id
     */
    public static void oriFinCardBotpHandler4Audit(Map<Long, Long> oriFinId2FinIdMap,
                                                   Map<Long, Long> oriFinId2OriRealIdMap,
                                                   Map<Long, Long> finIdRealIdMap) {
        // Only the first map is checked. oriFinId2OriRealIdMap and finIdRealIdMap must be
        // non-null, and an empty oriFinId2OriRealIdMap just adds no rows.
        if (oriFinId2FinIdMap == null || oriFinId2FinIdMap.isEmpty()) {
            return;
        }
        // Both table ids are looked up once and reused in every parameter row below.
        Long finCardTableId = EntityMetadataCache.loadTableDefine("fa_card_fin", "fa_card_fin").getTableId();
        Long realCardTableId = EntityMetadataCache.loadTableDefine("fa_card_real", "fa_card_real").getTableId();
        final DBRoute routeFa = DBRoute.of("fa");
        final DBRoute routeSys = DBRoute.of("sys");
        List<Object[]> updateTcParams = new ArrayList<>(oriFinId2FinIdMap.size());
        // Example: oriFinId2FinIdMap {100→200} and finIdRealIdMap {200→300} turn the tc row with
        // ftid 100 into ftid = ftbillid = 200 and fsbillid = fsid = 300. A target id missing from
        // finIdRealIdMap binds null to the source columns.
        for (Map.Entry<Long, Long> entry : oriFinId2FinIdMap.entrySet()) {
            updateTcParams.add(new Object[]{
                    entry.getValue(),
                    entry.getValue(),
                    finIdRealIdMap.get(entry.getValue()),
                    finIdRealIdMap.get(entry.getValue()),
                    entry.getKey(),
                    finCardTableId
            });
        }
        List<Object[]> insertTcParams = new ArrayList<>(oriFinId2OriRealIdMap.size());
        // One global id is generated per original card; the same id is used as fid both for its
        // new tc row and for its new tracker row.
        long[] ids = DB.genGlobalLongIds(oriFinId2OriRealIdMap.size());
        int i = 0;
        // Example: entry {100→50} inserts a tc row with fid ids[i], ftbillid = ftid = 100 in the
        // financial card table, and fsbillid = fsid = 50 in the real card table.
        for (Map.Entry<Long, Long> entry : oriFinId2OriRealIdMap.entrySet()) {
            insertTcParams.add(new Object[]{
                    ids[i],
                    entry.getKey(),
                    finCardTableId,
                    entry.getKey(),
                    entry.getValue(),
                    realCardTableId,
                    entry.getValue()
            });
            i++;
        }
        List<Object[]> updateTrackerParams = new ArrayList<>(oriFinId2FinIdMap.size());
        for (Map.Entry<Long, Long> entry : oriFinId2FinIdMap.entrySet()) {
            updateTrackerParams.add(new Object[]{
                    entry.getValue(),
                    entry.getKey(),
                    finCardTableId
            });
        }
        List<Object[]> insertTrackerParams = new ArrayList<>(oriFinId2OriRealIdMap.size());
        Date createTime = new Date();
        int j = 0;
        // This loop walks the same unmodified map as the tc insert loop, so ids[j] pairs with the
        // same entry that got ids[i] above.
        for (Map.Entry<Long, Long> entry : oriFinId2OriRealIdMap.entrySet()) {
            insertTrackerParams.add(new Object[] {
                    ids[j],
                    entry.getKey(),
                    finCardTableId,
                    entry.getValue(),
                    realCardTableId,
                    createTime
            });
            j++;
        }
        // The update must run before the insert: once the old rows are moved to the new card id,
        // the inserted rows for the original id do not collide with them in the ftid match.
        String updateTcSql = "update t_fa_card_fin_tc set ftid = ?,ftbillid = ?,fsbillid = ?,fsid = ? where ftid = ? and fttableid = ?;";
        // Each original financial card gets a tc row again, with its original real card as its
        // source.
        String insertTcSql = "INSERT INTO t_fa_card_fin_tc (fid, ftbillid, fttableid, ftid, fsbillid, fstableid, fsid) VALUES(?, ?, ?, ?, ?, ?, ?);";
        // TX.required joins any caller transaction; the tracker statements below run in their own
        // new transaction after this block closes.
        try (TXHandle tx = TX.required()) {
            try {
                // 更新TC
                DB.executeBatch(routeFa, updateTcSql, updateTcParams);

                // 填充原单实物卡片的botp关系
                DB.executeBatch(routeFa, insertTcSql, insertTcParams);
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
        // Tracker rows that had the original financial card as target are moved to the new
        // financial card; then new rows link each original card back to its original real card.
        String updateTrackerSql = "update t_botp_billtracker set ftbillid = ? where ftbillid = ? and fttableid = ?;";
        String insertTrackerSql = "INSERT INTO t_botp_billtracker (fid, ftbillid, fttableid, fsbillid, fstableid, fcreatetime) VALUES(?, ?, ?, ?, ?, ?);";
        try (TXHandle tx = TX.requiresNew()) {
            try {
                // 更新BOTP
                DB.executeBatch(routeSys, updateTrackerSql, updateTrackerParams);
                // 填充原单实物卡片的botp关系
                DB.executeBatch(routeSys, insertTrackerSql, insertTrackerParams);
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * 资产原财务卡片反审核时botp更新逻辑 <br/>
     * 功能说明：<br/>
     *   修复botp关系，将botp更新回用户开始[开始建账/历史引绩]录入的实物卡片。<br/>
     *   需要注意：<br/>
     *   （1）“资产原财务卡片”带出的botp关系并不存在原单的实物卡片
     *   （2）“资产原财务卡片”带出的botp关系体现为“与资产卡片-新单botp”
     * @param oriFinId2RealIdMap      KEY：原单财务卡片id；VALUE：原单实物卡片id
     */
    public static void assetOriFinCardBotpHandler4UnAudit(Map<Long, Long> oriFinId2RealIdMap) {
        // Only one map is needed here: the key is the original financial card, the value the real
        // card to point back to.
        if (oriFinId2RealIdMap == null || oriFinId2RealIdMap.isEmpty()) {
            return;
        }
        Long finCardTableId = EntityMetadataCache.loadTableDefine("fa_card_fin", "fa_card_fin").getTableId();
        Long realCardTableId = EntityMetadataCache.loadTableDefine("fa_card_real", "fa_card_real").getTableId();
        final DBRoute routeFa = DBRoute.of("fa");
        final DBRoute routeSys = DBRoute.of("sys");
        List<Object[]> updateTcParams = new ArrayList<>(oriFinId2RealIdMap.size());
        // Example: {100→50} sets fsbillid = fsid = 50 on every tc row whose target id is 100 in
        // the financial card table.
        for (Map.Entry<Long, Long> entry : oriFinId2RealIdMap.entrySet()) {
            updateTcParams.add(new Object[]{
                    entry.getValue(),
                    entry.getValue(),
                    entry.getKey(),
                    finCardTableId
            });
        }
        List<Object[]> updateTrackerParams = new ArrayList<>(oriFinId2RealIdMap.size());
        for (Map.Entry<Long, Long> entry : oriFinId2RealIdMap.entrySet()) {
            // The parameter order differs from the tc update: the key becomes the new ftbillid and
            // the value selects rows by source bill id. For {100→50}, tracker rows from real card
            // 50 to the financial card table get ftbillid 100.
            updateTrackerParams.add(new Object[]{
                    entry.getKey(),
                    entry.getValue(),
                    realCardTableId,
                    finCardTableId
            });
        }
        String updateTcSql = "update t_fa_card_fin_tc set fsbillid = ?,fsid = ? where ftid = ? and fttableid = ?;";
        // As in the audit handler, the fa update joins any caller transaction, while the tracker
        // update gets a separate new transaction whose rollback covers only the tracker statement.
        try (TXHandle tx = TX.required()) {
            try {
                DB.executeBatch(routeFa, updateTcSql, updateTcParams);
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
        String updateTrackerSql = "update t_botp_billtracker set ftbillid = ? where fsbillid = ? and fstableid = ? and fttableid = ?;";
        try (TXHandle tx = TX.requiresNew()) {
            try {
                DB.executeBatch(routeSys, updateTrackerSql, updateTrackerParams);
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * 创建botp关系 <p/>
     * 说明：关联关系：资产卡片 - 实物卡片 - 资产财务卡片 <br/>
     * 本方法对缺失botp关系的资产卡片补全botp标记
     *
     * @param finCards 财务卡片
     */
    public static void createBotpRelation(DynamicObject[] finCards) {
        final DBRoute dbRouteFa = DBRoute.of("fa");
        // Every card's id is collected here, whether or not it already has a relation; the
        // existence check below narrows the list.
        List<Long> finCardPks = Arrays.stream(finCards).map(v -> v.getLong("id")).collect(Collectors.toList());
        // 查询出额存在botp关系的卡片
        SqlBuilder sqlBuilder = new SqlBuilder();
        // A card counts as already linked if it has any row in the link table, whatever its
        // source.
        sqlBuilder.append("select distinct fid from t_fa_card_fin_lk where ");
        sqlBuilder.appendIn(" fid ", finCardPks.toArray());
        DataSet existBotpCard = DB.queryDataSet("fi/fa/assetCard/createBotp", dbRouteFa, sqlBuilder);
        Set<Long> existBotpCardSet = new HashSet<>(32);
        for (Row row : existBotpCard) {
            Long finCardId = row.getLong("fid");
            existBotpCardSet.add(finCardId);
        }
        // The DataSet is closed only after the loop, so an exception inside the loop leaves it
        // open.
        existBotpCard.close();
        log.info("已经存在botp关系的卡片不再重复生成：{}", existBotpCardSet);
        // If every card already has a link row, nothing is written.
        List<Long> genBotpCardIds = finCardPks.stream().filter(v -> !existBotpCardSet.contains(v)).collect(Collectors.toList());
        if (genBotpCardIds.isEmpty()) {
            return;
        }

        Map<Long, Long> cardIdMap = new HashMap<>(32); // k:fin v:real
        // This check runs over all passed cards, including already linked ones, so a card with id
        // 0 or no real card fails the whole call even when it needs no new relation.
        for (DynamicObject finCard : finCards) {
            long finCardId = finCard.getLong("id");
            if (finCardId == 0) {
                throw new KDBizException(ResManager.loadKDString("发现异常数据，财务卡片id为0。", "AbstractAssetCardOp_1", "fi-fa-opplugin", new Object[0]));
            }
            long realCardId = finCard.getLong(Fa.id("realcard"));
            if (realCardId == 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("未找到财务卡片[%s]对应的实物卡片。", "AbstractAssetCardOp_2", "fi-fa-opplugin", new Object[0]), finCardId));
            }
            cardIdMap.put(finCardId, realCardId);
        }
        Long realCardTableId = EntityMetadataCache.loadTableDefine("fa_card_real", "fa_card_real").getTableId();
        Long finCardTableId = EntityMetadataCache.loadTableDefine("fa_card_fin", "fa_card_fin").getTableId();
        // Three ids per card needing a relation, consumed in order for its lk, tc and tracker
        // rows; with 2 such cards, 6 ids are generated and ids[0..2] go to the first card.
        long[] ids = DB.genGlobalLongIds(genBotpCardIds.size() * 3);
        int idIndex = 0;
        List<Object[]> paramsOfLk = new ArrayList<>(finCards.length);
        List<Object[]> paramsOfTc = new ArrayList<>(finCards.length);
        List<Object[]> paramsOfBillTracker = new ArrayList<>(finCards.length);
        // 创建时间
        java.util.Date createTime = new java.util.Date();
        for (Long finCardId : genBotpCardIds) {
            Long realCardId = cardIdMap.get(finCardId);
            // In the lk table fid is the financial card id itself, and the generated id goes into
            // fpkid.
            paramsOfLk.add(new Object[] { // 对应资产卡片-实物卡片botp关系
                    // ID
                    finCardId,
                    // BOS标准流水ID - 已由序列号保证
                    ids[idIndex++],
                    // 序号
                    1,
                    // 源单据所属实体ID(表ID)
                    realCardTableId,
                    // 源单据ID
                    realCardId,
                    // 源单据主键ID
                    realCardId
            });
            paramsOfTc.add(new Object[] { // 对应资产卡片-实物卡片botp关系
                    // BOS标准流水ID - 已由序列号保证
                    ids[idIndex++],
                    // 目标单据ID
                    finCardId,
                    // 目标单据所属实体ID(表ID)
                    finCardTableId,
                    // 目标单据主键ID
                    finCardId,
                    // 源数据单据ID
                    realCardId,
                    // 源单据所属实体id - fa_card_real
                    realCardTableId,
                    // 源数据主键id
                    realCardId
            });
            paramsOfBillTracker.add(new Object[] {
                    // bos标准流水ID - 已由序列号保证
                    ids[idIndex++],
                    // 源单据所属实体id - fa_card_real
                    realCardTableId,
                    // 源单据ID
                    realCardId,
                    // 目标单据所属实体id -  fa_card_fin
                    finCardTableId,
                    // 目标单据ID
                    finCardId,
                    // 创建时间
                    createTime,
            });
        }
        // Column orders of the three statements match the parameter arrays built above; changing
        // either side requires changing both.
        String insertLk = "INSERT INTO t_fa_card_fin_lk (fid, fpkid, fseq, fstableid, fsbillid, fsid) VALUES(?, ?, ?, ?, ?, ?);";
        String insertTc = "INSERT INTO t_fa_card_fin_tc (fid, ftbillid, fttableid, ftid, fsbillid, fstableid, fsid) VALUES(?, ?, ?, ?, ?, ?, ?);";
        String insertBillTracker = "INSERT INTO t_botp_billtracker (fid, fstableid, fsbillid, fttableid, ftbillid, fcreatetime) VALUES(?, ?, ?, ?, ?, ?);";
        // 插入botp关系 - 财务库
        try (TXHandle h1 = TX.required()) {
            try {
                log.info("开始插入资产卡片botp关系：财务库");
                DB.executeBatch(dbRouteFa, insertLk, paramsOfLk);
                DB.executeBatch(dbRouteFa, insertTc, paramsOfTc);
                log.info("插入资产卡片botp关系完成：财务库");
                // 写入botp brtacker - 系统库
                try (TXHandle h2 = TX.requiresNew()) {
                    try {
                        log.info("开始插入资产卡片botp关系：系统库");
                        // This insert uses DBRoute.basedata, while the other tracker statements in
                        // this class use DBRoute.of("sys").
                        DB.executeBatch(DBRoute.basedata, insertBillTracker, paramsOfBillTracker);
                        log.info("插入资产卡片botp关系完成：系统库");
                    } catch (Exception e) {
                        log.error("资产卡片创建botp关系出错（系统库）", e);
                        h2.markRollback();
                        throw e;
                    }
                }
            } catch (Exception e) {
                log.error("资产卡片创建botp关系出错（财务库）", e);
                h1.markRollback();
                throw e;
            }
        }
    }

    /**
     * botp关系copy修复
     * @param sourceTargetIdMap key：源实物卡片id；value：目标实物卡片id
     * @param entityName
     */
    public static void copyRepairTC(Map<Long, Long> sourceTargetIdMap, String entityName) {
        if (sourceTargetIdMap == null || sourceTargetIdMap.isEmpty()) {
            return;
        }

        // The tc table name is built from the given entity's alias plus "_tc", so the entity must
        // have a matching tc table in the fa route.
        String tcTableName = EntityMetadataCache.getDataEntityType(entityName).getAlias() + "_tc";
        Set<Long> existTcTargetIds = new HashSet<>();
        SqlBuilder querySql4Target = new SqlBuilder();
        querySql4Target.append("select ftbillid from " + tcTableName + " where ");
        // This first query finds targets that already have tc rows; those targets are skipped so
        // the copy is not repeated for them.
        querySql4Target.appendIn(" ftbillid ", sourceTargetIdMap.values().toArray(new Long[0]));
        try(DataSet dataSet = DB.queryDataSet("FaCardBotpUtil.copyRepairTC_querySql4Target", DBRoute.of("fa"), querySql4Target)){
            for(Row row : dataSet){
                existTcTargetIds.add(row.getLong("ftbillid"));
            }
        }

        // Example: map {10→20, 11→21} where 21 already has tc rows leaves only source 10 to copy.
        Set<Long> needCopySourceIds = new HashSet<>();
        for(Map.Entry<Long, Long> sourceTargetEntry : sourceTargetIdMap.entrySet()){
            if(!existTcTargetIds.contains(sourceTargetEntry.getValue())){
                needCopySourceIds.add(sourceTargetEntry.getKey());
            }
        }
        log.info("FaCardBotpUtil.copyRepairTC -> sourceTargetIdMap size is [{}], existTcTargetIds size is [{}], needCopySourceIds size is [{}]", sourceTargetIdMap.size(), existTcTargetIds.size(), needCopySourceIds.size());

        if (CollectionUtils.isEmpty(needCopySourceIds)){
            return;
        }

        SqlBuilder querySql = new SqlBuilder();
        querySql.append("select fid, ftbillid, fttableid, ftid, fsbillid, fstableid, fsid from "+tcTableName+" where ");
        // The source card's own tc rows are selected by ftbillid, i.e. rows where the source card
        // is the target of a relation.
        querySql.appendIn(" ftbillid ", needCopySourceIds.toArray(new Long[0]));

        try(DataSet dataSet = DB.queryDataSet("FaCardBotpUtil.copyRepairTC_querySql", DBRoute.of("fa"), querySql)){
            // The count is taken on a copy so the original DataSet can still be iterated
            // afterwards for the rows themselves.
            DataSet dataSetCp = dataSet.copy();
            int countSize = dataSetCp.count("fid", true);
            dataSetCp.close();
            List<Object[]> paramsOfTc = new ArrayList<>(countSize);
            // Ids come from the tc table's own id sequence, not from global ids; one id per
            // counted row.
            long[] ids = DB.genLongIds(tcTableName, countSize);
            int i = 0;
            for(Row row : dataSet){
                Long cardId = row.getLong("ftbillid");
                // Each copied row keeps its source columns and source table and is retargeted to
                // the new card. For example, two tc rows of source 10 become two rows with
                // ftbillid = ftid = 20.
                Long targetCardId = sourceTargetIdMap.get(cardId);
                paramsOfTc.add(new Object[]{
                        ids[i],
                        targetCardId,
                        row.getLong("fttableid"),
                        targetCardId,
                        row.getLong("fsbillid"),
                        row.getLong("fstableid"),
                        row.getLong("fsid")
                });
                i++;
            }
            if(CollectionUtils.isNotEmpty(paramsOfTc)){
                String insertTc = "INSERT INTO " + tcTableName + " (fid, ftbillid, fttableid, ftid, fsbillid, fstableid, fsid) VALUES(?, ?, ?, ?, ?, ?, ?);";
                log.info("开始插入_tc表[{}]关系数据", tcTableName);
                DB.executeBatch(DBRoute.of("fa"), insertTc, paramsOfTc);
                log.info("插入_tc表[{}]关系数据完成", tcTableName);
            }
        }
    }
}
