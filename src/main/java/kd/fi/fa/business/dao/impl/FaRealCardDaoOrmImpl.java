/*
 * Keeps physical asset card rows, their snapshots and the per-master lock rows in
 * t_fa_card_bus_ctr consistent across audit, unaudit and locking flows. copyCards saves a clone of
 * each card flagged isbak. It then re-points the reporting middle table, fa_change_dept entries
 * and, optionally, fa_card_version2 rows from the live card to that snapshot. restoreCards takes a
 * discard-to-keep id map and moves financial cards, depreciation tables, merge rows, change
 * entries and version rows onto the kept cards before deleting the others. Each lock row is either
 * one exclusive lock (bizstatus plus source bill, fsublocknum 0) or a counter of per-book
 * sub-locks, each with a detail row.
 */
package kd.fi.fa.business.dao.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.coderule.CodeRuleService;
import kd.fi.fa.business.dao.IFaRealCardDao;
import kd.fi.fa.business.dao.factory.FaFinCardDaoFactory;
import kd.fi.fa.business.dao.factory.FaRealCardDaoFactory;
import kd.fi.fa.business.po.FaCardBusCtrDetailPo;
import kd.fi.fa.business.po.FaCardVersionParameter;
import kd.fi.fa.business.utils.FaCodeRulerUtils;
import kd.fi.fa.business.utils.FaConstants;
import kd.fi.fa.business.utils.FaInitAssetFinEntryDataUpService;
import kd.fi.fa.business.utils.FaRptMediateUtil;
import kd.fi.fa.business.utils.FaShareOpUtils;
import kd.fi.fa.common.util.Fa;

public class FaRealCardDaoOrmImpl extends FaBillDaoOrmImpl implements IFaRealCardDao {
    /**
     * Column list for the deprecated single-card status update: index 0 is the key used both in
     * the filter and in the set call, index 1 is the status field that is written.
     */
    private static final String[] UPDATE_BIZSTATUS_FIELDS = {"id", "bizstatus"};

    private static final Log logger = LogFactory.getLog("kd.fi.fa.business.dao.impl.FaRealCardDaoOrmImpl");

    public FaRealCardDaoOrmImpl() {
        // Default entity is fa_card_real; restoreCards and deleteCardBySrcNumber name that entity
        // directly, so only the methods that read entityName follow the argument of the other
        // constructor.
        super("fa_card_real");
    }

    public FaRealCardDaoOrmImpl(String entityName) {
        super(entityName);
    }

    @Override
    @Deprecated
    public Map<Object, Object> copyCards(Object[] pks, IBizSetCardDataHandler handler) {
        // An empty key array returns an empty map without touching the database; this deprecated
        // variant passes no excluded change bill and writes no version rows.
        if (pks.length == 0) {
            return new HashMap<>(0);
        }
        ReResult rs = coreCopyCards(pks, handler, null);
        return rs.realId2BakRealIdMap;
    }

    /**
     * 复制卡片并将新数据挂到对应单据.
     *
     * @param pks
     * @param handler
     * @param orgId 组织id
     * @param excludeChangeId 需要排除的变动单ID
     * @return {key=当前状态卡片ID,value=快照卡片ID}
     */
    @Override
    @Deprecated
    public Map<Object, Object> copyCards(Object[] pks, IBizSetCardDataHandler handler, Long orgId,
        DynamicObjectCollection assetBooks, Map<String, Long[]> orgDepreUse2PeriodMap, Object excludeChangeId) {
        // orgId and excludeChangeId are forwarded, while assetBooks and orgDepreUse2PeriodMap are
        // not read; the null version parameter means no fa_card_version2 rows are written.
        return copyCards(pks, handler, orgId, excludeChangeId, null);
    }

    /**
     * 复制卡片并将新数据挂到对应单据
     *
     * @param pks
     * @param handler
     * @param orgId 组织id
     * @param excludeChangeId 需要排除的变动单ID
     * @param cardVersionParameter 实物卡片版本参数
     * @return
     */
    @Override
    public Map<Object, Object> copyCards(Object[] pks, IBizSetCardDataHandler handler, Long orgId, Object excludeChangeId,
        FaCardVersionParameter cardVersionParameter) {
        if (pks.length == 0) {
            return new HashMap<>(0);
        }
        // Snapshots and reference re-pointing finish first, so the version step works from the
        // complete live-to-snapshot map.
        ReResult rs = coreCopyCards(pks, handler, excludeChangeId);

        // Version rows are written only when the caller supplies version parameters; without them
        // fa_card_version2 is left untouched.
        if(cardVersionParameter != null) {
            updateCardVersion2ForAudit(orgId, rs, cardVersionParameter);
        }

        return rs.realId2BakRealIdMap;
    }

    /**
     * Loads the cards by primary key, saves a clone of each as a snapshot row, saves the live
     * cards with originaldata cleared, and then re-points every reference that should now name the
     * snapshot. Live cards and snapshots are paired through masterid, so if two keys share a
     * masterid the later card wins in both maps and only one pair survives for that master.
     */
    private ReResult coreCopyCards(Object[] pks, IBizSetCardDataHandler handler, Object excludeChangeId) {
        // 卡片
        DynamicObject[] cards = BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType(entityName));
        // Each copy sits at the same index as its source card; the id pairing after saving depends
        // on that alignment.
        DynamicObject[] cardsCopy = new DynamicObject[cards.length];

        Map<Object, Object> mainSrcCardIdMap = new HashMap<>(cards.length);
        for (int i = 0; i < cards.length; i++) {
            mainSrcCardIdMap.put(cards[i].get("masterid"), cards[i].getPkValue());

            // 变动前数据
            cardsCopy[i] = (DynamicObject)(new CloneUtils(true, true)).clone(cards[i]);
            cardsCopy[i].set("assetname", cards[i].get("assetname"));

            // isbak '1' marks the row as a snapshot; the card number lookups elsewhere in this
            // class filter on fisbak = '0' to leave such rows out.
            cardsCopy[i].set("isbak", "1");
            cardsCopy[i].set("createtime", new Date());

            // The handler is called only on the live card and only after the snapshot has been
            // cloned from it.
            if (handler != null) {
                handler.handle(cards[i]);
            }

            // 原始卡片
            cards[i].set("originaldata", Boolean.FALSE);
        }
        // 保存快照数据
        SaveServiceHelper.save(cardsCopy);
        // 处理原数据
        SaveServiceHelper.save(cards);

        // 更新中间表中的实物卡片ID
        Map<Object, Object> aft2befidMap = new HashMap<>(cards.length);
        // Both arrays have been saved by now, so each copy carries the id it was stored under; the
        // live id to snapshot id pairs feed the reporting middle table update.
        for (int i = 0; i < cards.length; i++) {
            aft2befidMap.put(cards[i].get("id"), cardsCopy[i].get("id"));
        }
        FaRptMediateUtil.updateRealcardId(aft2befidMap);

        Map<Object, Object> oldSrcCardIdMap = new HashMap<>(cardsCopy.length);
        // 原始卡片对应的主键MAP
        Map<Object, Object> initOriginalCardMaster2PKMap = new HashMap<>(cardsCopy.length);
        for (DynamicObject card : cardsCopy) {
            oldSrcCardIdMap.put(card.get("masterid"), card.getPkValue());
            // The map handed to the financial entry service is keyed by masterid and holds the
            // snapshot id, not the live card id.
            boolean isInitCard = card.getBoolean("initialcard");
            boolean originalData = card.getBoolean("originaldata");
            if (isInitCard && originalData) {
                initOriginalCardMaster2PKMap.put(card.get("masterid"), card.getPkValue());
            }
        }

        // 初始化原始卡片数据，需要自动产生一条初始化资产财务明细
        if (!initOriginalCardMaster2PKMap.isEmpty()) {
            FaInitAssetFinEntryDataUpService upService = new FaInitAssetFinEntryDataUpService();
            upService.genAssetFinEntryByRealMap(initOriginalCardMaster2PKMap);
        }

        // 使用主卡来替换变动卡和变动后卡字段
        Set<Map.Entry<Object, Object>> entrySet = mainSrcCardIdMap.entrySet();
        Iterator<Map.Entry<Object, Object>> it = entrySet.iterator();
        // Joins the two masterid maps into live id to snapshot id. For example {7=100} and {7=205}
        // give {100=205}. This map is both the return value and the lookup for change bill
        // entries.
        Map<Object, Object> realCardIdMap = new HashMap<>(entrySet.size());
        while (it.hasNext()) {
            Map.Entry<Object, Object> entry = it.next();
            realCardIdMap.put(entry.getValue(), oldSrcCardIdMap.get(entry.getKey()));
        }

        if (!realCardIdMap.isEmpty()) {
            // Loads the fa_change_dept bills whose realentry after-card is one of the live cards,
            // reading only realcard and aftrealcard; the optional id filter leaves out the bill
            // being processed.
            List<QFilter> qFilterList = new ArrayList<>(2);
            QFilter realf = new QFilter("realentry.aftrealcard", "in", realCardIdMap.keySet());
            qFilterList.add(realf);

            if (excludeChangeId != null) {
                QFilter idFilter = new QFilter("id", "!=", excludeChangeId);
                qFilterList.add(idFilter);
            }

            String fields = "realcard,aftrealcard";
            DynamicObject[] hisChanges =
                BusinessDataServiceHelper.load("fa_change_dept", fields, qFilterList.toArray(new QFilter[1]));

            for (DynamicObject his : hisChanges) {
                DynamicObjectCollection hisEntries = his.getDynamicObjectCollection("realentry");
                for (DynamicObject entry : hisEntries) {
                    Object befRea = entry.get("realcard_id");
                    Object aftRea = entry.get("aftrealcard_id");

                    // Entries whose after-card is not in the map belong to other cards on the same
                    // bill and are left unchanged.
                    Object oldReal = realCardIdMap.get(aftRea);
                    if (oldReal == null) {
                        continue;
                    }

                    entry.set("aftrealcard_id", oldReal);
                    // The before-card is moved only when it equalled the after-card before the
                    // change, so an entry that pointed both fields at the live card ends with both
                    // on the snapshot, while a distinct before-card stays as it was.
                    if (befRea.equals(aftRea)) {
                        entry.set("realcard_id", oldReal);
                    }
                }
            }
            // Every loaded bill is saved, including bills whose entries were all skipped.
            SaveServiceHelper.save(hisChanges);
        }

        ReResult rs = new ReResult();
        rs.realId2BakRealIdMap = realCardIdMap;
        return rs;
    }

    /**
     * Carries the live-to-snapshot map from coreCopyCards to the public copy methods and to the
     * version step.
     */
    static class ReResult {
        /**
         * {key=当前状态卡片ID,value=快照卡片ID}
         */
        Map<Object, Object> realId2BakRealIdMap;
    }

    /**
     * 实物审核时对卡片版本的处理
     * 
     * @param orgId 组织ID
     * @param rs 当前实物卡片与快照的映射
     * @param cardVersionParameter 实物卡片版本参数
     */
    private void updateCardVersion2ForAudit(Long orgId, ReResult rs, FaCardVersionParameter cardVersionParameter) {
        Map<Object,Object> realId2BakRealIdMap = rs.realId2BakRealIdMap;
        List<DynamicObject> insertCardVerson2List = new ArrayList<>(realId2BakRealIdMap.size());
        List<Object[]> params = new ArrayList<>(insertCardVerson2List.size());
        for(Map.Entry<Object, Object> entry : realId2BakRealIdMap.entrySet()) {
            MainEntityType faCardVersion2 = EntityMetadataCache.getDataEntityType("fa_card_version2");
            DynamicObject faCardVersion2Dy = new DynamicObject(faCardVersion2);
            faCardVersion2Dy.set("org", orgId);
            faCardVersion2Dy.set("cardmasterid", entry.getKey());
            faCardVersion2Dy.set("accountdate", cardVersionParameter.getAccountdate());
            faCardVersion2Dy.set("versiontime", new Date());
            faCardVersion2Dy.set("befrealcard", entry.getValue());
            faCardVersion2Dy.set("aftrealcard", entry.getKey());
            faCardVersion2Dy.set("srcbillid", cardVersionParameter.getSrcbillid());
            faCardVersion2Dy.set("srcbillentityname", cardVersionParameter.getSrcbillentityname());

            insertCardVerson2List.add(faCardVersion2Dy);

            params.add(new Object[] {entry.getValue(), entry.getKey(), entry.getKey()});
        }
        // 将已有版本的变动后卡片改为快照卡片
        if (params.size() > 0) {
            DB.executeBatch(DBRoute.of("fa"),
                "update t_fa_card_version2 set faftrealcardid =? where faftrealcardid = ? and fcardmasterid = ?",
                params);
        }

        // 保存当前实物的版本
        if(insertCardVerson2List.size() > 0) {
            SaveServiceHelper.save(insertCardVerson2List.toArray(new DynamicObject[insertCardVerson2List.size()]));
        }
    }

    /**
     * @param oldPKs2 1-> earlierVer
     * @param befAndAftChange
     * @param bizStatus
     * @param handler
     * @return
     */
    @Override
    @Deprecated
    public boolean restoreCards(Object[] oldPKs2, Map<Object, Object> befAndAftChange, BizStatusEnum bizStatus,
        IBizSetCardDataHandler handler) {
        // Deprecated path with no excluded change bill and no version handling.
        return restoreCards(oldPKs2, befAndAftChange, bizStatus, handler, null, null);
    }

    /**
     * @param oldPKs 1-> earlierVer
     * @param befAndAftChange 还原前后变动卡ID
     * @param bizStatus 要设置的业务状态
     * @param handler
     * @param excludeChangeId 需要排除的变动单ID
     * @return
     */
    @Override
    @Deprecated
    public boolean restoreCards(Object[] oldPKs, Map<Object, Object> befAndAftChange, BizStatusEnum bizStatus,
        IBizSetCardDataHandler handler, Object excludeChangeId) {
        // Same as the six-argument form without version handling.
        return restoreCards(oldPKs, befAndAftChange, bizStatus, handler, excludeChangeId, null);
    }

    /**
     * 还原卡片 并将默认卡片挂到单据上
     *
     * @param oldPKs2 快照卡片ID
     * @param befAndAftChange
     * @param bizStatus 要设置的业务状态
     * @param handler
     * @param excludeChangeId 需要排除的变动单ID
     * @param cardVersionParameter 实物参数
     * @return
     */
    @Override
    public boolean restoreCards(Object[] oldPKs2, Map<Object, Object> befAndAftChange, BizStatusEnum bizStatus,
        IBizSetCardDataHandler handler, Object excludeChangeId, FaCardVersionParameter cardVersionParameter) {
  
        // Each map entry pairs a card to discard (key) with the card that takes its place (value).
        // The middle table is updated first. Value cards then get the status and the key card's
        // originaldata and are saved, and only after that are references moved and key cards
        // deleted. The map is mutated: identity pairs are removed, so the caller sees the
        // shortened map afterwards.
        FaRptMediateUtil.updateRealcardId(befAndAftChange);

        // Value cards come from a fresh load, while key cards come from loadFromCache; both are
        // dereferenced in the loop without a null check, so every id in the map must resolve to a
        // card.
        DynamicObject[] aftChangeCards = BusinessDataServiceHelper.load(befAndAftChange.values().toArray(),
            MetadataServiceHelper.getDataEntityType("fa_card_real"));
        Map<Object, DynamicObject> aftChangeCardMap = Arrays.stream(aftChangeCards)
            .collect(Collectors.toMap(DataEntityBase::getPkValue, v -> v));
        Map<Object, DynamicObject> befChangeCardMap =
            BusinessDataServiceHelper.loadFromCache(befAndAftChange.keySet().toArray(), "fa_card_real");

        List<Object> keyValueEqualList = new ArrayList<>(befAndAftChange.size());
        for (Map.Entry<Object, Object> entry : befAndAftChange.entrySet()) {
            Object befChangeCardId = entry.getKey();
            DynamicObject befChangeCard = befChangeCardMap.get(befChangeCardId);
            Object aftChangeCardId = entry.getValue();
            DynamicObject aftChangeCard = aftChangeCardMap.get(aftChangeCardId);
            // Ids are compared as strings, so a Long key and a String value of the same number
            // count as equal; such pairs still get the status update but are skipped by all later
            // re-pointing and deletion.
            if (befChangeCardId.toString().equals(aftChangeCardId.toString())) {
                keyValueEqualList.add(befChangeCardId);
            }

            // A null bizStatus leaves each value card's status as loaded.
            if (bizStatus != null) {
                aftChangeCard.set("bizstatus", bizStatus);
            }

            boolean originalData = befChangeCard.getBoolean("originaldata");
            aftChangeCard.set("originaldata", originalData);

            // 回调处理卡片数据
            if (handler != null) {
                // The handler sees the value card after status and originaldata have been set and
                // before the save.
                handler.handle(aftChangeCard);
            }
        }

        SaveServiceHelper.save(aftChangeCards);

        // befChange 和 aftChange 相同的卡片无需后续处理
        for (Object equalKey : keyValueEqualList) {
            befAndAftChange.remove(equalKey);
        }

        // When every pair was an identity pair there is nothing to move or delete, and the method
        // returns with the value cards already saved.
        if (befAndAftChange.size() == 0) {
            return true;
        }

        // 处理财务卡片
        DynamicObject[] fincards = BusinessDataServiceHelper.load("fa_card_fin", "realcard",
            new QFilter[] {new QFilter("realcard", "in", befAndAftChange.keySet().toArray())});
        // The lookup autoboxes the long read from realcard_id to Long, so map keys must be Long
        // for a financial card to find its replacement id.
        if (fincards != null && fincards.length > 0) {
            for (DynamicObject fincard : fincards) {
                long oldId = fincard.getLong("realcard_id");
                Object newId = befAndAftChange.get(oldId);
                fincard.set("realcard_id", newId);
            }
            SaveServiceHelper.save(fincards);
        }

        //处理折旧明细、财务变动快照、合并关系中对实物卡片ID的引用关系
        if (befAndAftChange != null && befAndAftChange.size() > 0) {
            // Each batch row is (value, key): every statement sets the card id to the kept card
            // wherever it currently names the discarded one, in depreciation split detail,
            // depreciation detail, financial change snapshot and merge-in tables.
            List<Object[]> params = new ArrayList<>(befAndAftChange.size());
            for (Map.Entry<Object, Object> bakRealId2RealId : befAndAftChange.entrySet()) {
                params.add(new Object[] {bakRealId2RealId.getValue(), bakRealId2RealId.getKey()});
            }

            // 折旧分摊明细
            DB.executeBatch(DBRoute.of("fa"),
                "update t_fa_depresplitdetail set FREALCARDID = ?  where FREALCARDID = ? ", params);
            // 折旧明细
            DB.executeBatch(DBRoute.of("fa"),
                "update t_fa_depredetailentry set FREALCARDID = ?  where FREALCARDID = ? ", params);
            //财务变动快照
            DB.executeBatch(DBRoute.of("fa"),
                "update t_fa_changebak_fin set FREALCARDID = ?  where FREALCARDID = ? ", params);
            //合并关系
            DB.executeBatch(DBRoute.of("fa"),
                "update t_fa_merge_in set finrealcardbak = ?  where finrealcardbak = ? ", params);
        }

        // Change bill entries whose after-card is a discarded key are re-pointed the same way as
        // in the copy path, with the before-card following only when it matched the after-card.
        if (!befAndAftChange.isEmpty()) {
            // 处理变动后卡片
            QFilter realf = new QFilter("realentry.aftrealcard", "in", befAndAftChange.keySet());
            // Applied only when excludeChangeId is given.
            QFilter idFilter = new QFilter("id", "!=", excludeChangeId);
            DynamicObject[] hisChanges = BusinessDataServiceHelper.load("fa_change_dept", "aftrealcard,realcard",
                excludeChangeId == null ? new QFilter[] {realf} : new QFilter[] {realf, idFilter});
            for (DynamicObject his : hisChanges) {
                DynamicObjectCollection realEntries = his.getDynamicObjectCollection("realentry");
                for (DynamicObject realEntry : realEntries) {
                    Object befRea = realEntry.get("realcard_id");
                    Object aftRea = realEntry.get("aftrealcard_id");

                    Object oldReal = befAndAftChange.get(aftRea);
                    if (oldReal == null) {
                        continue;
                    }

                    realEntry.set("aftrealcard_id", oldReal);
                    if (befRea.equals(aftRea)) {
                        realEntry.set("realcard_id", oldReal);
                    }
                }
            }

            SaveServiceHelper.save(hisChanges);
        }
        // 还原前的初始化原始实物卡片主键列表
        List<Object> initOriginalRealCardIds = new ArrayList<>(befChangeCardMap.size());

        // Collected from the key cards already held in memory, so the list does not depend on
        // those rows surviving the delete below.
        for (DynamicObject realCard : befChangeCardMap.values()) {
            boolean isInitCard = realCard.getBoolean("initialcard");
            boolean isOriginal = realCard.getBoolean("originaldata");
            if (isInitCard && isOriginal) {
                initOriginalRealCardIds.add(realCard.getPkValue());
            }
        }

        // Deletes the discarded key cards through the inherited delete, after all references have
        // been moved off them.
        delete(befAndAftChange.keySet().toArray());

        // 说明是初始化过来的卡片，并且是初始化业务数据时还原的卡片，需要删除之前生成的资产财务明细
        if (!initOriginalRealCardIds.isEmpty()) {
            SqlBuilder deleteAssetFinEntrySql = new SqlBuilder();
            // Asset financial entry rows are matched by fid against the collected card ids.
            deleteAssetFinEntrySql.appendIn("delete from  t_fa_asset_finentry where fid ", initOriginalRealCardIds);
            DB.execute(DBRoute.of("fa"), deleteAssetFinEntrySql);
        }

        // Version cleanup runs last and uses the map with identity pairs already removed.
        if (cardVersionParameter != null) {
            updateCardVersion2ForUnAudit(befAndAftChange, cardVersionParameter);
        }

        return true;
    }

    /**
     * 实物反审核时对版本记录的处理
     * @param befAndAftChange
     * @param cardVersionParameter
     */
    private void updateCardVersion2ForUnAudit(Map<Object, Object> befAndAftChange,
        FaCardVersionParameter cardVersionParameter) {
        // 删除上一版本
        if (cardVersionParameter != null && cardVersionParameter.getSrcbillid() != null) {
            // Deletes the version rows written for this source bill, matched on srcbillid and
            // srcbillentityname; a single id and an id list are each honoured when set, each with
            // its own delete.
            QFilter[] cardVersonFilters =
                {new QFilter("srcbillid", "=", cardVersionParameter.getSrcbillid()), new QFilter(
                    "srcbillentityname", "=", cardVersionParameter.getSrcbillentityname())};
            // 删除版本数据
            DeleteServiceHelper.delete("fa_card_version2", cardVersonFilters);
        }

        // 按来源单据ID列表删除版本
        if (cardVersionParameter != null && cardVersionParameter.getSrcBillIdList() != null) {
            QFilter[] cardVersonFilters =
                {new QFilter("srcbillid", "in", cardVersionParameter.getSrcBillIdList()), new QFilter(
                    "srcbillentityname", "=", cardVersionParameter.getSrcbillentityname())};
            // 删除版本数据
            DeleteServiceHelper.delete("fa_card_version2", cardVersonFilters);
        }

        // 将上上一版本改为最新版本
        if (befAndAftChange.size() <= 0) {
            // With an empty map only the deletes above run.
            return;
        }
        // Moves version rows whose faftrealcardid is a discarded key onto the kept value card. For
        // example {205=100} turns after-card 205 into 100 in every version row, regardless of
        // master.
        List<Object[]> params = new ArrayList<>(befAndAftChange.size());
        for (Map.Entry<Object, Object> realCardIds : befAndAftChange.entrySet()) {
            params.add(new Object[] {realCardIds.getValue(), realCardIds.getKey()});
        }
        if (params.size() > 0) {
            DB.executeBatch(DBRoute.of("fa"),
                "update t_fa_card_version2 set faftrealcardid =?  where faftrealcardid = ? ", params);
        }
    }

    @Override
    @Deprecated
    public boolean updateBizStatus(Object pk, BizStatusEnum bizStatus) {
        // Single-card status change through the ORM: loads id and bizstatus for the key, sets the
        // new status and saves it; the result is true whenever no exception occurs.
        DynamicObject dbobj = BusinessDataServiceHelper.loadSingle(this.entityName, Fa.join(UPDATE_BIZSTATUS_FIELDS, ","),
            new QFilter(UPDATE_BIZSTATUS_FIELDS[0], "in", pk).toArray());
        dbobj.set(UPDATE_BIZSTATUS_FIELDS[0], pk);
        dbobj.set(UPDATE_BIZSTATUS_FIELDS[1], bizStatus);
        SaveServiceHelper.save(new DynamicObject[] {dbobj});
        return true;
    }

    @Override
    public boolean batchUpdateBizStatus(Object[] pks, BizStatusEnum toBizStatus) {
        // An empty array returns true at once; otherwise the result is true as well, so the
        // boolean only signals that the call finished.
        if (pks.length == 0) {
            return true;
        }
        Set<Long> pksSet = new HashSet<>(pks.length);
        Arrays.stream(pks).forEach(r -> pksSet.add(Long.parseLong(String.valueOf(r))));
        // 变更该卡业务状态（直接使用sql更新并删除缓存）
        boolean updateFlag = updateBizStatusBySql(pks, toBizStatus);
        // Rows changed by plain SQL are not reflected in cached entities, so the cache for the
        // card table is cleared, but only when the SQL call reports true.
        if (updateFlag) {
            cleanCache();
        }
        return true;
    }

    /**
     * Sets fbizstatus for every id in one UPDATE with an IN list over fid on the physical card
     * table.
     */
    private boolean updateBizStatusBySql(Object[] pks, BizStatusEnum toBizStatus) {
        SqlBuilder updateSqlBuilder = new SqlBuilder();
        updateSqlBuilder.append("update " + TABLE_NAME_REALCARD + " set fbizstatus = ?", toBizStatus);
        updateSqlBuilder.appendIn(" where fid ", pks);
        return DB.execute(DBRoute.of("fa"), updateSqlBuilder);
    }

    private void cleanCache() {
        // The cache manager is keyed by the same table name as the SQL update, and removeByDt
        // clears what is cached under that key.
        DataEntityCacheManager cacheManager = new DataEntityCacheManager(TABLE_NAME_REALCARD);
        cacheManager.removeByDt();
    }

    /**
     * Shared by the SQL update and the cache manager so both name the same table.
     */
    private static final String TABLE_NAME_REALCARD = "T_FA_CARD_REAL";

    @Override
    public void batchUpdateBizStatus(Object[] pks, BizStatusEnum toBizStatus, BizStatusEnum fromBizStatus,
        Set<Long> masterIds, Object sourceId, String sourceEntityType) {
        // Wraps the single source status in a list for the general form.
        List<BizStatusEnum> fromBizStatusList = new ArrayList<>(1);
        fromBizStatusList.add(fromBizStatus);
        batchUpdateBizStatus(pks, toBizStatus, fromBizStatusList, masterIds, sourceId, sourceEntityType);
    }

    /**
     * 更新资产卡片,账簿表业务状态
     *
     * @param pks 实物卡片,融资租赁卡片,金融资产卡片等卡片表id
     * @param toBizStatus 将此业务状态更新到悲观锁中
     * @param fromBizStatuses 替换业务状态列表（数组[A,B,C],[A]）
     * @param masterIds 更新资产卡片,账簿表业务状态、 需要校验的资产卡片主表id
     * @param sourceId 锁定源头数据id
     * @param sourceEntityType 锁定源头数据对象
     */
    @Override
    public void batchUpdateBizStatus(Object[] pks, BizStatusEnum toBizStatus, List<BizStatusEnum> fromBizStatuses,
        Set<Long> masterIds, Object sourceId, String sourceEntityType) {
        // Uses the lock row of each master id as an exclusive lock. Existing rows are taken over
        // by a guarded UPDATE, missing rows are inserted, and the card table's bizstatus then
        // changes unless the call is a depreciation-state transition. If any existing master id
        // cannot be taken, the call throws with a list of the blocking cards.
        if (pks == null || pks.length == 0) {
            logger.info("更新卡片的主键为空。");
            return;
        }
        // masterIds为空时不处理
        if (masterIds == null || masterIds.size() == 0) {
            logger.info("更新卡片的masterId为空。");
            return;
        }
        // 1.1. 批量查询资产卡片,资产卡片账簿表已生成数据记录
        SqlBuilder sbBusCtrt = new SqlBuilder();
        sbBusCtrt.append("select fid from t_fa_card_bus_ctr where ");
        sbBusCtrt.appendIn("fid", masterIds.toArray());
        Set<Long> busCtrSet = new HashSet<>(masterIds.size());
        try (DataSet busCtrDS = DB.queryDataSet("FaRealCardDaoOrmImpl_t_fa_card_bus_ctr", FaConstants.faDBRoute, sbBusCtrt)) {
            for (Object o : busCtrDS) {
                Row row = (Row) o;
                busCtrSet.add(row.getLong("fid"));
            }
        }
        // 1.2. 分别查找资产卡片,账簿表已生成数据记录或未生成数据记录 存在则锁定 / 不存在,新建记录
        Set<Long> existMasterIdSet = new HashSet<>(masterIds.size());
        Set<Long> notExistMasterIdSet = new HashSet<>(masterIds.size());
        // Splits the requested masters by whether a lock row already exists. For example masterIds
        // {1,2,3} with rows for 1 and 2 give exist {1,2} and notExist {3}.
        for (Long masterId : masterIds) {
            if (busCtrSet.contains(masterId)) {
                existMasterIdSet.add(masterId);
            } else {
                notExistMasterIdSet.add(masterId);
            }
        }
        // 以上筛选，暂不考虑异常数据
        // 2.将过滤后的资产卡片,账簿ids更新
        // 2.1. 将锁定或新建资产卡片,账簿表不为空分别逐条or批量更新or批量新建
        boolean fromReady = fromBizStatuses.size() == 1 && fromBizStatuses.get(0).name().equals(BizStatusEnum.READY.name());
        Set<String> fromBizStatusSet = new HashSet<>(2);
        for (BizStatusEnum bizStatus : fromBizStatuses) {
            fromBizStatusSet.add(bizStatus.name());
        }
        // 更新业务状态自身 [初始化] 、[删除待审核]
        boolean fromDeleteUnaudit = fromBizStatuses.size() == 2 &&
            fromBizStatusSet.contains(BizStatusEnum.READY.name()) &&
            fromBizStatusSet.contains(BizStatusEnum.DELETE.name());
        // 更新业务状态自身 [初始化]、[已折旧]
        boolean fromDepre = fromBizStatuses.size() == 2 &&
            fromBizStatusSet.contains(BizStatusEnum.READY.name()) &&
            fromBizStatusSet.contains(BizStatusEnum.DEPRE.name());
        // 已折旧 - 数据清理 
        boolean backDepre = fromBizStatuses.size() == 1 &&
            fromBizStatusSet.contains(BizStatusEnum.DEPRE.name());

        // 初始化 <-> 已折旧 校验
        if (fromDepre || backDepre) {
            // 被以下单据类型以外的业务占用的卡片不处理
            String checkEntity = "'fa_card_fin', " + "'fa_clearbill', " + "'fa_change_dept', "
                + "'fa_assetsplitbill', " + "'fa_asset_devalue', " + "'fa_depreadjustbill', " + "'fa_workload', "
                + "'fa_depre_sum', " + "'fa_depre'";

            SqlBuilder sbIgnore = new SqlBuilder();
            sbIgnore.append("select fid from t_fa_card_bus_ctr where ");
            sbIgnore.appendIn("fid", masterIds.toArray());
            sbIgnore.append(String.format(" and fsrcbillentityname not in (%s)", checkEntity));
            Set<Long> checkSet = new HashSet<>(masterIds.size());
            try (DataSet ignoreDataSet =
                DB.queryDataSet("FaRealCardDaoOrmImpl_check_bus_ctr", FaConstants.faDBRoute, sbIgnore)) {
                for (Object o : ignoreDataSet) {
                    Row row = (Row) o;
                    checkSet.add(row.getLong("fid"));
                }
            }
            // Cards whose lock row is held by a source entity outside the listed bill types are
            // dropped from both sets, so a depreciation transition skips them instead of failing
            // on them.
            existMasterIdSet.removeAll(checkSet);
            notExistMasterIdSet.removeAll(checkSet);
        }

        Date now = new Date();
        if (existMasterIdSet.size() > 0) {
            List<String> fromBizStrList = fromBizStatuses.stream().map(v -> v.name()).collect(Collectors.toList());
            // The guarded UPDATE takes only rows whose status is in the allowed list and whose
            // fsublocknum is 0, so any book sub-lock blocks the exclusive lock.
            SqlBuilder sb = new SqlBuilder();
            sb.append("update t_fa_card_bus_ctr set ");
            sb.append("fbizstatus = ?,", toBizStatus);
            sb.append("fmodifytime = ?,", now);
            sb.append("fsrcbillid = ?,", sourceId);
            sb.append("fsrcbillentityname = ?", sourceEntityType);
            sb.append(" where ");
            sb.appendIn("fid", existMasterIdSet.toArray());
            sb.appendIn("and fbizstatus", fromBizStrList.toArray());
            // 更新业务状态自身量 [初始化] 、[无任何业务] , [初始化] 、[删除待审核] , [初始化] 、[已折旧] , 不判断相关业务类型
            if (fromReady || fromDeleteUnaudit || fromDepre) {
                // 不考虑相关业务类型
            } else {
                // Reached only for source-status combinations other than the three READY-based
                // ones; then the row must already belong to the same source bill and entity, so
                // only the current holder can move it to the next status.
                sb.append("and fsrcbillid = ?",sourceId);
                sb.append("and fsrcbillentityname  = ?",sourceEntityType);
            }
            sb.append("and fsublocknum = 0");
            int updateRows = DB.update(FaConstants.faDBRoute, sb);

            // Each existing id must match exactly one row. For example exist {1,2} with card 2
            // sub-locked updates 1 row, which builds the message and throws.
            if (updateRows != existMasterIdSet.size()) {
                // 抛出错误,获得是哪张的资产卡片
                String alterNumber = getOtherHoldRealAlterString(toBizStatus, existMasterIdSet, sourceId, sourceEntityType);
                throw new KDBizException(String.format(
                    ResManager.loadKDString("操作异常,以下资产编码的卡片正在做如下业务：%s。", "FaRealCardDaoOrmImpl_0",
                        "fi-fa-business"), alterNumber));
            }
        }
        // Missing lock rows are created directly in the target status for this source, with no
        // sub-locks.
        if (notExistMasterIdSet.size() > 0) {
            MainEntityType cardBusCotrType = EntityMetadataCache.getDataEntityType("fa_card_bus_ctr");
            List<DynamicObject> notExistBusCtrList = new ArrayList<>(notExistMasterIdSet.size());
            for (Long masterId : notExistMasterIdSet) {
                DynamicObject cardBusCotrDy = new DynamicObject(cardBusCotrType);
                cardBusCotrDy.set("id", masterId);
                cardBusCotrDy.set("bizstatus", toBizStatus);
                cardBusCotrDy.set("srcbillid", sourceId);
                cardBusCotrDy.set("srcbillentityname", sourceEntityType);
                cardBusCotrDy.set("sublocknum", 0);
                cardBusCotrDy.set("modifytime", now);
                notExistBusCtrList.add(cardBusCotrDy);
            }
            SaveServiceHelper.save(notExistBusCtrList.toArray(new DynamicObject[notExistBusCtrList.size()]));
        }

        // 初始化 <-> 已折旧，还原数据不更新其余实物卡片业务状态
        if (fromDepre || backDepre) {
            // 做折旧数据清理时，业务状态从已折旧变为初始化，初始化业务状态可能有分锁需求
        } else {
            // 2.1. 偏向锁更新实物卡片
            batchUpdateBizStatus(pks, toBizStatus);
        }
    }

    /**
     * Column lists for the join in getOtherHoldRealAlterString: the lock row id and source bill
     * fields, plus the card number.
     */
    private final String[] busCtrArr = new String[] {"id", "srcbillid", "srcbillentityname"};
    private final String[] cardArr = new String[] {"number"};

    /**
     * 获得因其他业务占用不能锁定业务的资产编码
     *
     * @param toBizStatus 锁定的状态
     * @param existMasterIdSet 需要锁定的主键
     * @param sourceId 锁定的单据
     * @param sourceEntityType 锁定的单据entityname
     * @return 资产编码字符串
     */
    private String getOtherHoldRealAlterString(BizStatusEnum toBizStatus, Set<Long> existMasterIdSet, Object sourceId,
        String sourceEntityType) {

        // Builds the message for cards the guarded UPDATE could not take, in two groups.
        // Sub-locked cards are described by their detail rows' book name and source entity. Of the
        // remaining ids, those already locked by this same source in the target status are
        // dropped, and the rest are joined to their live card number and holding bill. The
        // caller's set is reduced in place, and the result is the HashSet's toString, so items
        // appear in square brackets separated by ", ".
        QFilter[] filters =
            new QFilter[] {new QFilter("id", "in", existMasterIdSet), new QFilter("sublocknum", ">", 0)};
        DynamicObjectCollection ctrs = QueryServiceHelper.query("fa_card_bus_ctr",
            "id,detailentryentity.dtholdlockdataid dtholdlockdataid,detailentryentity.dtholdlockentityname dtholdlockentityname",
            filters);
        Map<Long, String[]> masterID2ArrMap = new HashMap<>(16);
        Map<Long, String> bookId2Name = new HashMap<>(16);
        // j counts detail rows, not cards, and caps the described rows at 51; a card with several
        // details keeps only its last one in the map.
        int j = 0;
        Set<Long> existSubSet = new HashSet<>(existMasterIdSet.size());
        for (DynamicObject ctr : ctrs) {
            Long masterId = ctr.getLong("id");
            Long bookId = ctr.getLong("dtholdlockdataid");
            String entityNum = ctr.getString("dtholdlockentityname");
            existSubSet.add(masterId);
            // 限制显示数量
            if (j < 51) {
                String bookName = null;
                // Book names are looked up once per id; a book id with no fa_assetbook row aborts
                // with an error instead of a message.
                if (bookId2Name.get(bookId) == null) {
                    DynamicObject book = QueryServiceHelper.queryOne("fa_assetbook", "name",
                        new QFilter[] {new QFilter("id", "=", bookId)});
                    if (book == null) {
                        throw new KDBizException(String.format(
                            ResManager.loadKDString("操作异常，资产账簿ID“%1$s”在数据库不存在对应数据。",
                                "FaRealCardDaoOrmImpl_1", "fi-fa-business"), bookId));
                    }
                    bookName = book.getString("name");
                    bookId2Name.put(bookId, bookName);
                } else {
                    bookName = bookId2Name.get(bookId);
                }
                MainEntityType srcbillEntityType = EntityMetadataCache.getDataEntityType(entityNum);
                String billEntityDispName = srcbillEntityType.getDisplayName().getLocaleValue();
                // The second element already joins entity number and display name, so
                // getValidatorAlter renders these as [number,book_entity_display].
                masterID2ArrMap.put(masterId, new String[] {bookName, entityNum + "_" + billEntityDispName});
                j++;
            }
        }
        // 返回结果集
        Set<String> alterSet = new HashSet<>(100);
        // 1 存在账簿分锁占用
        if (masterID2ArrMap.size() > 0) {
            String alterNums = getValidatorAlter(masterID2ArrMap);
            alterSet.add(alterNums);
        }

        // Sub-locked cards are already explained, so only the others go on to the holder check.
        if (existSubSet.size() > 0) {
            existMasterIdSet.removeAll(existSubSet);
        }
        // If every failing card was sub-locked, the message holds only the first group.
        if (existMasterIdSet.size() == 0) {
            return alterSet.toString();
        }
        // 2 存在非本业务锁定,重复锁定,过滤出本业务相同业务,本单据锁定
        String[] toBizStatusArr = new String[] {toBizStatus.name()};
        // Rows that already belong to this source in the target status with no sub-lock are not
        // blockers, so they are removed from the set before the holders are listed.
        SqlBuilder sb = new SqlBuilder();
        sb.append("select fid as id from t_fa_card_bus_ctr where ");
        sb.appendIn("fid", existMasterIdSet.toArray());
        sb.appendIn("and fbizstatus", toBizStatusArr);
        sb.append("and fsrcbillid = ?",sourceId);
        sb.append("and fsrcbillentityname  = ?",sourceEntityType);
        sb.append("and fsublocknum  = 0");
        Set<Long> existSet = new HashSet<>(existMasterIdSet.size());
        try (DataSet dataSet = DB.queryDataSet("OtherHoldRealAlter", FaConstants.faDBRoute, sb)) {
            Iterator<Row> it = dataSet.iterator();
            while (it.hasNext()) {
                Row row = it.next();
                Long id = (Long) row.get("id");
                existSet.add(id);
            }
        }
        if (existMasterIdSet.size() != existSet.size())
            existMasterIdSet.removeAll(existSet);
        // 不同单据占用,关联单据使用
        Set<Long> exceptionMasterIdSet = new HashSet<>(100);
        // Caps the second group at 51 ids; the increment happens before the check, so the 51st id
        // is added and then the loop stops.
        int i = 0;
        for (Long masterId : existMasterIdSet) {
            exceptionMasterIdSet.add(masterId);
            // 限制显示数量
            if (++i >= 51) {
                break;
            }
        }
        SqlBuilder sbCtr = new SqlBuilder();
        sbCtr.append(
            "select fid as id,fsrcbillid as srcbillid,fsrcbillentityname as srcbillentityname from t_fa_card_bus_ctr where ");
        sbCtr.appendIn("fid", exceptionMasterIdSet.toArray());
        SqlBuilder sbR = new SqlBuilder();
        sbR.append("select fmasterid as masterid,fnumber as number from t_fa_card_real where ");
        sbR.appendIn("fmasterid", exceptionMasterIdSet.toArray());
        sbR.append("and fisbak = '0'");
        // Lock rows are joined to live cards (fisbak '0') on id = masterid; each joined row adds
        // [number,display name of the holding entity], so fsrcbillentityname must name a known
        // entity for the metadata lookup.
        try (DataSet dataSetCtr = DB.queryDataSet("OtherHoldRealAlterSrc", FaConstants.faDBRoute, sbCtr);
            DataSet dataSetR = DB.queryDataSet("OtherHoldRealAlterNumber", FaConstants.faDBRoute, sbR);
            DataSet numSrcDs = dataSetCtr.join(dataSetR).on("id", "masterid").select(busCtrArr, cardArr).finish()) {
            Iterator<Row> itR = numSrcDs.iterator();
            while (itR.hasNext()) {
                Row row = itR.next();
                String number = (String) row.get("number");
                String srcbillentityname = (String) row.get("srcbillentityname");
                MainEntityType srcbillEntityType = EntityMetadataCache.getDataEntityType(srcbillentityname);
                String billEntityDispName = srcbillEntityType.getDisplayName().getLocaleValue();
                alterSet.add("[" + number + "," + billEntityDispName + "]");
            }
        }
        return alterSet.toString();
    }

    @Override
    public DynamicObject[] queryCardBySrcNumber(Long orgId, Object srcNumber, Set<String> realIds) {
        // Loads id, billstatus and bizstatus of the cards created from one source bill number in
        // one org; the string set is matched against the card number field, not the id.
        return BusinessDataServiceHelper.load(entityName, "id,billstatus,bizstatus",
            getSrcNumberFilter(orgId, srcNumber, realIds));
    }

    @Override
    public int deleteCardBySrcNumber(Long orgId, Object srcNumber, Set<String> realIds) {
        // Both filters are built before anything is deleted, because the financial card filter
        // queries the same real cards that are removed at the end.
        QFilter[] realCardfilters = getSrcNumberFilter(orgId, srcNumber, realIds);
        QFilter[] finCardFilters = getFinCardFilters(orgId, srcNumber, realIds);
        // Financial cards, which reference the real cards by id, are removed first; sharing
        // records and code recycling follow, and the real cards are deleted last.
        FaFinCardDaoFactory.getInstance().deleteByFilter(finCardFilters);

        //分享用户删除实物卡片分享信息
        DynamicObject[] realDynamics = FaRealCardDaoFactory.getInstance()
                .query("id,numberrule,billnocoderule,barcoderule,billno", realCardfilters);
        FaShareOpUtils.deleteFaShare(Arrays.asList(realDynamics),
                "fa_card_real");

        //回收编码
        for (DynamicObject dataEntity : realDynamics) {
            // For each card, FaCodeRulerUtils.dealBillNo runs on the entity first, and
            // recycleNumber then receives its billno with the org id passed as a string.
            CodeRuleService instance = CodeRuleService.getInstance(dataEntity, orgId + "");
            FaCodeRulerUtils.dealBillNo(dataEntity);
            instance.recycleNumber("fa_card_real", dataEntity, orgId + "",
                    dataEntity.getString("billno"));
        }

        // Returns the number of real card rows deleted by the inherited dao.
        return dao.deleteByFilter(realCardfilters);
    }

    @Override
    public BizStatusEnum queryBizStatusByPk(Object pk) {
        // bizstatus must hold an enum constant name; valueOf throws IllegalArgumentException for
        // any other string.
        DynamicObject realCard = queryOne(comma("id", "bizstatus"), pk);
        return BizStatusEnum.valueOf(realCard.getString("bizstatus"));
    }

    /**
     * 获取来源单据编号的过滤条件.
     *
     * @param orgId
     * @param srcNumber
     * @param realNumbers
     * @return
     */
    private QFilter[] getSrcNumberFilter(Long orgId, Object srcNumber, Set<String> realNumbers) {
        // When the number set is null or empty the third slot of the returned array is left null,
        // and only source bill number and org carry a condition.
        QFilter idFilter = null;
        if (realNumbers != null && realNumbers.size() > 0) {
            idFilter = new QFilter("number", "in", realNumbers);
        }
        return new QFilter[] {new QFilter("srcbillnumber", "=", srcNumber), new QFilter("org", "=", orgId),
            idFilter};
    }

    /**
     * 获得财务卡片过滤条件.
     *
     * @param orgId
     * @param srcNumber
     * @param realNumbers
     * @return
     */
    private QFilter[] getFinCardFilters(Long orgId, Object srcNumber, Set<String> realNumbers) {
        // Re-queries the same cards as the real card filter and restricts financial cards to their
        // ids; with no matching cards the in-list is empty.
        DynamicObject[] realCards = queryCardBySrcNumber(orgId, srcNumber, realNumbers);
        Set<Object> idSet = getRealCardIdSet(realCards);
        QFilter[] finCardFilters = new QFilter[] {
            new QFilter("realcard", "in", idSet)
        };
        return finCardFilters;
    }

    /**
     * 获得卡片Id集合.
     *
     * @param realCards
     * @return
     */
    private Set<Object> getRealCardIdSet(DynamicObject[] realCards) {
        Set<Object> idSet = new HashSet<>(realCards.length);
        for (DynamicObject realCard : realCards) {
            idSet.add(realCard.getPkValue());
        }
        return idSet;
    }

    @Override
    public Optional<String> checkExistInitRealCardUnAudited(Object orgid) {
        // Looks for initial cards of the org whose bill status is not C and whose justrealcard is
        // '0'; any names found are joined with commas, otherwise the Optional is empty.
        DynamicObject[] realCardObjs = query("assetName",
            QFilter.of("initialcard = '1' and org = ? and " + "billStatus != ? and justrealcard = '0'", orgid,
                BillStatus.C.name()),
            null, 1);
        if (realCardObjs != null && realCardObjs.length > 0) {
            return Optional.of(Stream.of(realCardObjs).map(v -> v.getString("assetName")).collect(Collectors.joining(",")));
        }
        return Optional.empty();
    }

    /**
     * 资产锁定全账簿
     * 
     * @param initBizStatuse 新建记录时的初始业务状态
     * @param fromBizStatuses 允许更新的原业务状态
     * @param masterId2detailMap 资产卡片主表id与锁定明细
     */
    @Override
    public void batchLockCard2Book(BizStatusEnum initBizStatuse, List<BizStatusEnum> fromBizStatuses,
        Map<Long, FaCardBusCtrDetailPo> masterId2detailMap) {
        // Same as the four-argument form without the pending change bill check.
        batchLockCard2Book(initBizStatuse, fromBizStatuses, masterId2detailMap, null);
    }

    /**
     * 资产锁定全账簿
     * @param initBizStatuse 新建记录时的初始业务状态
     * @param fromBizStatuses 允许更新的原业务状态
     * @param masterId2detailMap 资产卡片主表id与锁定明细
     * @param extParameterMap 额外的校验参数
     */
    @Override
    public void batchLockCard2Book(BizStatusEnum initBizStatuse, List<BizStatusEnum> fromBizStatuses,
        Map<Long, FaCardBusCtrDetailPo> masterId2detailMap, Map<String, Object> extParameterMap) {
        // Takes one per-book sub-lock on each card's lock row. Cards held by outside business in a
        // non-lockable status, and cards on pending later change bills, are removed from the
        // caller's map without error. The rest are checked for a duplicate book-and-entity lock.
        // Then missing rows are inserted with one sub-lock and existing ones are incremented, and
        // the call fails if any existing row is not in an allowed status.
        if (initBizStatuse == null) {
            return;
        }
        if (fromBizStatuses == null || fromBizStatuses.size() == 0) {
            return;
        }
        if (masterId2detailMap == null || masterId2detailMap.size() == 0) {
            return;
        }
        // 1.保证初始化、[删除待审核]状态可锁定，其余跳过
        Set<String> startStatus = new HashSet<>(2);
        // 初始化
        startStatus.add(BizStatusEnum.READY.name());
        // 删除待审核
        startStatus.add(BizStatusEnum.DELETE.name());
        // 单据类型
        String checkEntity = "'fa_card_fin', " + "'fa_clearbill', " + "'fa_change_dept', " + "'fa_assetsplitbill', "
            + "'fa_asset_devalue', " + "'fa_depreadjustbill', " + "'fa_workload', " + "'fa_depre_sum', " + "'fa_depre'";
        // 1.1 查询被以上单据类型以外的业务占用且不处于可锁定状态的卡片
        SqlBuilder sbIgnore = new SqlBuilder();
        sbIgnore.append("select fid from t_fa_card_bus_ctr where ");
        sbIgnore.appendIn("fid", masterId2detailMap.keySet().toArray());
        sbIgnore.appendIn(" and fbizstatus not ", startStatus.toArray());
        sbIgnore.append(String.format(" and fsrcbillentityname not in (%s)", checkEntity));
        try (DataSet ignoreDataSet = DB.queryDataSet("FaRealCardDaoOrmImpl_check_bus_ctr", FaConstants.faDBRoute, sbIgnore)) {
            // 1.2 这些卡片直接跳过
            for (Object o : ignoreDataSet) {
                Row row = (Row)o;
                // Removing the id from the caller's map means that card gets no sub-lock and
                // raises no error.
                masterId2detailMap.remove(row.getLong("fid"));
            }
        }
        if (masterId2detailMap == null || masterId2detailMap.size() == 0) {
            return;
        }

        if (extParameterMap != null) {
            // extParameterMap must carry orgId as a Long and curPeriodEndDate as a Date; the casts
            // fail on any other types.
            Long orgId = (Long)extParameterMap.get("orgId");
            Date curPeriodEndDate = (Date)extParameterMap.get("curPeriodEndDate");
            QFilter[] filters =
                {new QFilter("org", "=", orgId), new QFilter("changedate", ">", curPeriodEndDate),
                    new QFilter("billstatus", "in", excludeChangeStatusList), new QFilter(
                    Fa.dot("realentry", "realcard"), "in", masterId2detailMap.keySet().toArray())};

            // 变动日期在当前期末日期之后且单据状态为A（新建）或B（已保存）的变动单涉及的卡片不锁定
            DynamicObjectCollection changeBills = QueryServiceHelper.query("fa_change_dept",
                selectFields, filters);
            for (DynamicObject bill : changeBills) {
                // The field read back is the same realentry.realcard path used in the filter, so
                // each removed key is the card that matched.
                masterId2detailMap.remove(bill.getLong(Fa.dot("realentry", "realcard")));
            }
        }

        if (masterId2detailMap == null || masterId2detailMap.size() == 0) {
            return;
        }

        // 2. 根据IDs查询已存在的资产卡片业务控制数据
        MainEntityType cardBusCtrType = EntityMetadataCache.getDataEntityType("fa_card_bus_ctr");
        // Loads by the map's keys; ids with no lock row are absent from the result, which is how
        // existing and missing cards are told apart below.
        DynamicObject[] cardBusCtrArr =
            BusinessDataServiceHelper.load(masterId2detailMap.keySet().toArray(), cardBusCtrType);
        // 2.2 验证已存在的同卡片同业务同对象
        validatorData4LockCard2Book(cardBusCtrArr, masterId2detailMap);
        List<Long> existedDataIds = new ArrayList<>(masterId2detailMap.size());
        // 2.3 收集已存在的记录id
        for (DynamicObject cardBusCtr : cardBusCtrArr) {
            existedDataIds.add(cardBusCtr.getLong("id"));
        }
        // 2.3.1 如果全都不存在直接插入数据（初始化）
        if (existedDataIds.size() == 0) {
            insertCardBusCtr(initBizStatuse, masterId2detailMap);
        } else {
            // 2.3.3.2 不存在数据
            int size = masterId2detailMap.size() - existedDataIds.size();
            if (size != 0) {
                Map<Long, FaCardBusCtrDetailPo> notExistedData = new HashMap<>(size, 1F);
                for (Map.Entry<Long, FaCardBusCtrDetailPo> cardBusCtr : masterId2detailMap.entrySet()) {
                    if (!existedDataIds.contains(cardBusCtr.getKey())) {
                        notExistedData.put(cardBusCtr.getKey(), cardBusCtr.getValue());
                    }
                }
                // 2.3.2 插入 并且配置对应的明细 (初始化)
                insertCardBusCtr(initBizStatuse, notExistedData);
            }
            // 2.3.3.1 存在数据，更新子业务数据+1
            Date now = new Date();
            List<String> fromBizStrList = fromBizStatuses.stream().map(v -> v.name()).collect(Collectors.toList());
            SqlBuilder sb = new SqlBuilder();
            sb.append("update t_fa_card_bus_ctr set ");
            sb.append("fmodifytime = ?,", now);
            // The increment is computed in the database rather than from the loaded value, and the
            // status guard makes the updated row count show whether every existing card was in an
            // allowed status.
            sb.append("fsublocknum = fsublocknum+1");
            sb.append(" where ");
            sb.appendIn("fid", existedDataIds.toArray());
            // 仅更新处于指定业务状态的记录
            sb.appendIn("and fbizstatus", fromBizStrList.toArray());
            int updateRows = DB.update(FaConstants.faDBRoute, sb);
            // 如果没有锁定成功,抛出错误提示
            if (updateRows != existedDataIds.size()) {
                // 2.4. 获得不处于指定业务状态的资产卡片
                String alterNumber = getNotSubBusMasterIds(existedDataIds, fromBizStatuses);
                throw new KDBizException(String.format(
                    ResManager.loadKDString("操作异常，以下资产编码的卡片获取账簿分锁失败，正在做其他业务：“%1$s”。",
                        "FaRealCardDaoOrmImpl_2", "fi-fa-business"), alterNumber));
            }
            // 3. 分别在子业务添加明细
            for (DynamicObject cardBusCtr : cardBusCtrArr) {
                // Each loaded row gets one new detail for the requested book and source entity;
                // the map lookup by id finds an entry because the rows were loaded from its keys.
                DynamicObjectCollection detailsDoList = cardBusCtr.getDynamicObjectCollection("detailentryentity");
                DynamicObject detailEntityEntry = detailsDoList.addNew();
                FaCardBusCtrDetailPo detail = masterId2detailMap.get(cardBusCtr.getLong("id"));
                detailEntityEntry.set("dtholdlockentityname", detail.getSourceEntityType());
                detailEntityEntry.set("dtholdlockdataid", detail.getAssetBookId());
                detailEntityEntry.set("dtmodifytime", now);
            }
            // 保存分锁明细
            SaveServiceHelper.save(cardBusCtrArr);
        }
    }

    /**
     * 相同卡片-账簿-初始化为子锁 验证
     * 
     * @param cardBusCtrArr
     * @param masterId2detailMap
     */
    private void validatorData4LockCard2Book(DynamicObject[] cardBusCtrArr,
        Map<Long, FaCardBusCtrDetailPo> masterId2detailMap) {
        // 检查 cardId bookId + srcBillType
        Map<Long, String[]> masterID2ArrMap = new HashMap<>(16);
        // Rejects a lock request whose book id and source entity already appear together in a
        // detail row of the same card. Keys are built as bookId_entity, for example
        // "900_fa_depre". All clashes are gathered first, and one exception then lists them
        // through getValidatorAlter.
        Map<Long, String> bookId2Name = new HashMap<>(16);
        for (DynamicObject cardBusCtr : cardBusCtrArr) {
            // 1.3 验证同一卡片-账簿-源头数据-锁定业务类型，不允许重复锁定
            // 1) 判断是否使用本源头业务已经上锁
            // 1.3.1 获取卡片已存在的子锁 LIST
            DynamicObjectCollection detailEntity = cardBusCtr.getDynamicObjectCollection("detailentryentity");
            // 1.3.2 从源头业务配置上拿到 账簿
            FaCardBusCtrDetailPo cardBusCtrDetailPo = masterId2detailMap.get(cardBusCtr.getLong("id"));
            String sublockdataid2EntityNameDB =
                cardBusCtrDetailPo.getAssetBookId() + "_" + cardBusCtrDetailPo.getSourceEntityType();
            // 1.3.3 检测是否存在源头+账簿重复的类型
            for (DynamicObject detail : detailEntity) {
                String detailKey = detail.getString("dtholdlockdataid") + "_" + detail.getString("dtholdlockentityname");
                // 存在相同的卡片-业务类型-源头数据锁
                if (sublockdataid2EntityNameDB.equals(detailKey)) {
                    Long bookId = detail.getLong("dtholdlockdataid");
                    String bookName = null;
                    if (bookId2Name.get(bookId) == null) {
                        DynamicObject book = QueryServiceHelper.queryOne("fa_assetbook", "name",
                            new QFilter[] {new QFilter("id", "=", bookId)});
                        if (book == null) {
                            throw new KDBizException(String.format(
                                ResManager.loadKDString("操作异常，资产账簿ID“%1$s”在数据库不存在对应数据。",
                                    "FaRealCardDaoOrmImpl_1", "fi-fa-business"), bookId));
                        }
                        bookName = book.getString("name");
                        bookId2Name.put(bookId, bookName);
                    } else {
                        bookName = bookId2Name.get(bookId);
                    }
                    String entityNum = detail.getString("dtholdlockentityname");
                    MainEntityType srcbillEntityType = EntityMetadataCache.getDataEntityType(entityNum);
                    String billEntityDispName = srcbillEntityType.getDisplayName().getLocaleValue();
                    masterID2ArrMap.put(cardBusCtr.getLong("id"), new String[] {bookName, billEntityDispName});
                    // One clash per card is enough for the message.
                    break;
                }
            }
        }
        // 2) 抛出异常
        // 存在业务类型错误数据,且单据数量大于0
        if (masterID2ArrMap.size() > 0) {
            String alterNums = getValidatorAlter(masterID2ArrMap);
            throw new KDBizException(String
                .format(ResManager.loadKDString("操作异常，以下资产编码的卡片目前正在做账簿业务，请稍后再试：“%1$s”。",
                    "FaRealCardDaoOrmImpl_3", "fi-fa-business"), alterNums));
        }
    }

    /**
     * 获得已被账簿分锁占用的卡片提示信息
     * 
     * @param masterID2ArrMap {key=主表id, value={账簿名称, 业务单据}}
     * @return 错误提示 格式,[卡片编码,账簿名称_业务单据]
     */
    private String getValidatorAlter(Map<Long, String[]> masterID2ArrMap) {
        // Output is comma-joined [number,first_second] items, one per live card (fisbak '0') of
        // the map's masters; masters with no live card contribute nothing.
        if (masterID2ArrMap == null || masterID2ArrMap.size() == 0) {
            return "";
        }
        SqlBuilder sbR = new SqlBuilder();
        sbR.append("select fmasterid,fnumber as number from t_fa_card_real where ");
        sbR.appendIn("fmasterid", masterID2ArrMap.keySet().toArray());
        sbR.append("and fisbak = '0'");
        StringBuilder alterSb = new StringBuilder();
        int i = 0;
        try (DataSet dataSetR = DB.queryDataSet("getValidatorAlter", FaConstants.faDBRoute, sbR)) {
            for (Object o : dataSetR) {
                Row real = (Row)o;
                String number = real.getString("number");
                Long masterid = real.getLong("fmasterid");
                String[] arrTemp = masterID2ArrMap.get(masterid);
                if (i == 0) {
                    alterSb.append("[").append(number).append(",").append(arrTemp[0]).append("_").append(arrTemp[1])
                        .append("]");
                } else {
                    alterSb.append(",").append("[").append(number).append(",").append(arrTemp[0]).append("_")
                        .append(arrTemp[1]).append("]");
                }
                i++;
            }
        }
        return alterSb.toString();
    }

    /**
     * 为不存在业务控制记录的卡片插入记录及分锁明细
     *
     * @param initBizStatuse 初始业务状态
     * @param masterId2detailMap 资产卡片主表id与锁定明细
     */
    private void insertCardBusCtr(BizStatusEnum initBizStatuse, Map<Long, FaCardBusCtrDetailPo> masterId2detailMap) {
        // New rows start with one sub-lock, srcbillid 0 and srcbillentityname fa_depre. That
        // entity is in the listed bill types, so the outside-business check in later calls does
        // not select these rows.
        MainEntityType cardBusCtrType = EntityMetadataCache.getDataEntityType("fa_card_bus_ctr");
        List<DynamicObject> notExistBusCtrList = new ArrayList<>(masterId2detailMap.size());
        Date now = new Date();
        for (Map.Entry<Long, FaCardBusCtrDetailPo> cardBusCtr : masterId2detailMap.entrySet()) {
            DynamicObject cardBusCotrDy = new DynamicObject(cardBusCtrType);
            // 资产卡片主键
            cardBusCotrDy.set("id", cardBusCtr.getKey());
            // 业务状态
            cardBusCotrDy.set("bizstatus", initBizStatuse.name());
            // 源头数据id
            cardBusCotrDy.set("srcbillid", 0L);
            cardBusCotrDy.set("srcbillentityname", "fa_depre");
            cardBusCotrDy.set("sublocknum", 1);
            cardBusCotrDy.set("modifytime", now);

            // 初始化资产分锁
            DynamicObjectCollection detailEntity = cardBusCotrDy.getDynamicObjectCollection("detailentryentity");
            DynamicObject detailEntityEntry = detailEntity.addNew();
            FaCardBusCtrDetailPo detail = cardBusCtr.getValue();
            detailEntityEntry.set("dtholdlockentityname", detail.getSourceEntityType());
            detailEntityEntry.set("dtholdlockdataid", detail.getAssetBookId());
            detailEntityEntry.set("dtmodifytime", now);
            notExistBusCtrList.add(cardBusCotrDy);
        }
        SaveServiceHelper.save(notExistBusCtrList.toArray(new DynamicObject[notExistBusCtrList.size()]));
    }

    /**
     * 批量解锁资产
     *
     * @param masterId2detailMap 资产卡片主表id与锁定明细
     */
    @Override
    public void batchUnLockCard2Book(Map<Long, FaCardBusCtrDetailPo> masterId2detailMap) {
        // Releases one per-book sub-lock per card: finds the detail row that matches book id and
        // source entity, deletes it, then decrements fsublocknum. A card whose row shows no
        // sub-lock aborts the whole call, while a card with no matching detail or no lock row at
        // all is skipped without error.
        if (masterId2detailMap == null || masterId2detailMap.size() == 0) {
            return;
        }
        MainEntityType cardBusCtrType = EntityMetadataCache.getDataEntityType("fa_card_bus_ctr");
        DynamicObject[] cardBusCtrArr =
            BusinessDataServiceHelper.load(masterId2detailMap.keySet().toArray(), cardBusCtrType);
        // 1. 子锁为0，不允许解锁
        Set<Long> sublocknumNotRightSet = new HashSet<>(16);
        // 2. 明细表：如果存在同账簿同业务类型的明细，减少子锁数、更新时间、删除该明细
        // 主键，表头更新时间
        Set<Long> updateMasterIdSet = new HashSet<>(masterId2detailMap.size());
        // 明细表id
        Set<Long> deleteEntryIDSet = new HashSet<>(masterId2detailMap.size());

        // 2.1 检查 cardId bookId + srcBillType
        for (DynamicObject cardBusCtrData : cardBusCtrArr) {
            // 2.1.1.1 子锁为0，不允许解锁
            int sublocknum = cardBusCtrData.getInt("sublocknum");
            if (sublocknum >= 1) {
                // 2.1.1.2 表体锁定业务信息，匹配锁定业务
                DynamicObjectCollection detailEntity = cardBusCtrData.getDynamicObjectCollection("detailentryentity");
                // 2.1.1.3 根据锁定明细寻找对应的分锁，并释放卡片锁
                FaCardBusCtrDetailPo cardBusCtrDetailPo = masterId2detailMap.get(cardBusCtrData.getLong("id"));
                String sublockdataid2EntityName =
                    cardBusCtrDetailPo.getAssetBookId() + "_" + cardBusCtrDetailPo.getSourceEntityType();
                // 2.2.1 检测是否存在
                for (DynamicObject detail : detailEntity) {
                    String detailKey =
                        detail.getString("dtholdlockdataid") + "_" + detail.getString("dtholdlockentityname");
                    // 存在相同的卡片-业务类型-源头数据锁
                    if (sublockdataid2EntityName.equals(detailKey)) {
                        // Only the first matching detail is released, so one call undoes one lock
                        // for that card.
                        updateMasterIdSet.add(cardBusCtrData.getLong("id"));
                        deleteEntryIDSet.add(detail.getLong("id"));
                        break;
                    }
                }
            } else {
                sublocknumNotRightSet.add(cardBusCtrData.getLong("id"));
            }
        }
        // 检查子锁
        if (sublocknumNotRightSet.size() > 0) {
            // 1. 子锁为0，不允许解锁
            String alterNums = getRealIDNumber(sublocknumNotRightSet);
            throw new KDBizException(String
                .format(ResManager.loadKDString("操作异常，以下资产编码的卡片目前没有做账簿业务，释放失败：“%1$s”。",
                    "FaRealCardDaoOrmImpl_4", "fi-fa-business"), alterNums));
        }

        // 释放分锁
        if (deleteEntryIDSet.size() > 0) {
            // 删除明细
            SqlBuilder deleteSb = new SqlBuilder();
            deleteSb.append("delete t_fa_card_bus_ctr_detail where ");
            deleteSb.appendIn("FEntryID ", deleteEntryIDSet.toArray());
            int deleteRows = DB.update(FaConstants.faDBRoute, deleteSb);
            if (deleteRows != deleteEntryIDSet.size()) {
                // 存在数据同时操作，抛出异常提示
                String alterNums = getRealIDNumber(updateMasterIdSet);
                throw new KDBizException(
                    String.format(ResManager.loadKDString("操作异常，以下资产编码的卡片释放账簿业务分锁失败，请稍后再试：“%1$s”。",
                        "FaRealCardDaoOrmImpl_5", "fi-fa-business"), alterNums));
            }
        }

        // 3.批量更新资产子锁
        if (updateMasterIdSet.size() == 0) {
            return;
        }
        Date now = new Date();
        SqlBuilder sb = new SqlBuilder();
        sb.append("update t_fa_card_bus_ctr set ");
        sb.append("fmodifytime = ?,", now);
        sb.append("fsublocknum = fsublocknum-1");
        sb.append(" where ");
        sb.appendIn("fid", updateMasterIdSet.toArray());
        // fsublocknum > 0 keeps the counter from going below zero; a shortfall in updated rows
        // throws and lists every card in the batch, not only the failing ones.
        sb.append("and fsublocknum > 0");
        int updateRows = DB.update(FaConstants.faDBRoute, sb);
        if (updateRows != updateMasterIdSet.size()) {
            String alterNums = getRealIDNumber(updateMasterIdSet);
            throw new KDBizException(String
                .format(ResManager.loadKDString("操作异常，以下资产编码的卡片“%1$s”释放账簿业务分锁失败，请稍后再试。",
                    "FaRealCardDaoOrmImpl_6", "fi-fa-business"), alterNums));
        }
    }

    /**
     * 根据卡片主表id集合获得资产编码
     *
     * @param masterIds
     * @return
     */
    private String getRealIDNumber(Set<Long> masterIds) {
        // Returns the comma-joined numbers of the live cards (fisbak '0') of the given masters, or
        // an empty string when there are none.
        if (masterIds == null || masterIds.size() == 0) {
            return "";
        }
        SqlBuilder sbR = new SqlBuilder();
        sbR.append("select fnumber as number from t_fa_card_real where ");
        sbR.appendIn("fmasterid", masterIds.toArray());
        sbR.append("and fisbak = '0'");
        StringBuilder alterSb = new StringBuilder();
        int i = 0;
        try (DataSet dataSetR = DB.queryDataSet("OtherHoldRealAlterNumber", FaConstants.faDBRoute, sbR)) {
            for (Object o : dataSetR) {
                Row real = (Row)o;
                String number = real.getString("number");
                if (i == 0) {
                    alterSb.append(number);
                } else {
                    alterSb.append(",").append(number);
                }
                i++;
            }
        }
        return alterSb.toString();
    }

    /**
     * 根据卡片主表id集合获得不处于指定业务状态的卡片编码
     *
     * @param masterIds 卡片主表id
     * @param fromBizStatuses 业务状态
     * @return 格式 [资产编码]业务单据名称，如果存在资产编码未查询到则忽略。
     */
    private String getNotSubBusMasterIds(List<Long> masterIds, List<BizStatusEnum> fromBizStatuses) {
        // The first query finds lock rows whose status is outside the allowed list and records the
        // display name of their holder entity when that name is not blank. The second turns each
        // live card of those masters into a [number]displayName item, with an empty name when none
        // was recorded.
        List<String> fromBizStrList = fromBizStatuses.stream().map(v -> v.name()).collect(Collectors.toList());
        SqlBuilder sbNotSub = new SqlBuilder();
        sbNotSub.append("select fid,fsrcbillentityname from t_fa_card_bus_ctr where ");
        sbNotSub.appendIn("fid", masterIds.toArray());
        sbNotSub.appendIn("and FBIZSTATUS not ", fromBizStrList.toArray());
        Set<Long> errorMasterIds = new HashSet<>(masterIds.size(), 1F);
        Map<Long, String> masterId2EntityLocalNameMap = new HashMap<>(masterIds.size(), 1F);

        try (DataSet dataSetR = DB.queryDataSet("getNotSubBusMasterIds", FaConstants.faDBRoute, sbNotSub)) {
            for (Object o : dataSetR) {
                Row ctr = (Row)o;
                errorMasterIds.add(ctr.getLong("fid"));
                String entityName = ctr.getString("fsrcbillentityname");
                if (entityName.trim().length() > 0) {
                    MainEntityType srcbillEntityType = EntityMetadataCache.getDataEntityType(entityName);
                    String billEntityDispName = srcbillEntityType.getDisplayName().getLocaleValue();
                    masterId2EntityLocalNameMap.put(ctr.getLong("fid"), billEntityDispName);
                }
            }
        }

        if (errorMasterIds == null || errorMasterIds.size() == 0) {
            return "";
        }
        SqlBuilder sbR = new SqlBuilder();
        sbR.append("select fmasterid,fnumber as number from t_fa_card_real where ");
        sbR.appendIn("fmasterid", errorMasterIds.toArray());
        sbR.append("and fisbak = '0'");
        StringBuilder alterSb = new StringBuilder();
        int i = 0;
        try (DataSet dataSetR = DB.queryDataSet("OtherHoldRealAlterNumber", FaConstants.faDBRoute, sbR)) {
            for (Object o : dataSetR) {
                Row real = (Row)o;
                // 业务单据名称
                Long masterId = real.getLong("fmasterid");
                String entityLocalName = masterId2EntityLocalNameMap.get(masterId);
                if (entityLocalName == null) {
                    entityLocalName = "";
                }
                // 资产编码
                String number = real.getString("number");
                if (i == 0) {
                    alterSb.append("[").append(number).append("]").append(entityLocalName);
                } else {
                    alterSb.append(",").append("[").append(number).append("]").append(entityLocalName);
                }
                i++;
            }
        }
        return alterSb.toString();
    }

    /**
     * 不校验的变动单状态
     */
    private static final List<String> excludeChangeStatusList = new ArrayList<>(2);

    static {
        // 新建
        excludeChangeStatusList.add("A");
        // 已保存
        excludeChangeStatusList.add("B");
    }

    /**
     * 需要获得的字段
     */
    private static final String selectFields = Fa.dot("realentry", "realcard");

}
