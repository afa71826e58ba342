/*
 * Handles the audit and unaudit of the finance asset cards (fa_card_fin) whose ids are held in
 * pks. On audit, the cards are split by whether their organization has current-period split
 * enabled. Original cards of enabled organizations are cloned into new latest cards, and their
 * asset entries are repointed to those clones. Real cards whose finance cards are now all audited
 * get status READY, and dynamic records are saved. On unaudit, depreciation values are rebuilt
 * from the earliest finance card of each real card in the book, dynamic records and other card
 * versions are deleted, and status goes back to ADD. With split enabled, unaudit also removes the
 * latest cards and points entries back to the originals.
 */
package kd.fi.fa.business.operate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.BillStatus;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.dao.IFaFinCardDao;
import kd.fi.fa.business.dao.factory.FaFinCardDaoFactory;
import kd.fi.fa.business.dao.factory.FaRealCardDaoFactory;
import kd.fi.fa.business.depretask.DepreSplitSum;
import kd.fi.fa.business.utils.AttachmentUtils;
import kd.fi.fa.business.utils.FaAssetBookDataUpgradeLogUtils;
import kd.fi.fa.business.utils.FaCardBotpUtil;
import kd.fi.fa.business.utils.FaCardInitFieldUtil;
import kd.fi.fa.business.utils.FaCommonUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.FaChangeItemUtil;

/**
 * Stateless apart from the pks passed in, so one instance serves one batch of finance card ids for
 * either operation.
 */
public class FaFinCardCmd implements IFaOpCmd {

    private static Log log = LogFactory.getLog(FaFinCardCmd.class);
    /**
     * Fields read on unaudit, both for the cards being reset and for the earliest card of each
     * real card that supplies the restored depreciation values.
     */
    private static final String[] DEPRE_VALUE_SELECTOR = {"period", "bizperiod", "endperiod", "isneeddepre", "realcard",
            Fa.dot("realcard", "masterid"), "assetbook", "originalval", "monthdepre", "addupyeardepre",
            Fa.dot("realcard", "initialcard"), "accumdepre", "depredamount", "networth", "netamount", "decval",
            "addidepreamount", "org", "depreuse"};
    private static final String queryAllFin2Fields = Fa.comma("fid", "realcard", "assetbook", "billstatus");

    /**
     * Finance card ids to act on; findFinCards4Audit casts each to Long, so Long elements are
     * expected.
     */
    private final Object[] pks;

    public FaFinCardCmd(Object[] pks) {
        this.pks = pks;
    }

    /**
     * Audits the batch. Real-card status must be updated only after findFinCards4Audit has created
     * any latest cards, because the master ids it collects are added to the set checked for READY.
     */
    @Override
    public void doAudit() {
        // 查询当前审核的原始财务卡片是否需要查询最新财务卡片并刷新
        Set<Long> oriFinRealMasterIds = new HashSet<>(pks.length);
        // Besides returning the cards, this call fills oriFinRealMasterIds with the real-card
        // master ids of split-enabled cards; those master ids are the real cards referenced by the
        // newly created latest cards.
        Collection<DynamicObject> finCardPlainObjs = findFinCards4Audit(pks, oriFinRealMasterIds);
        Set<Object> realCardPks = finCardPlainObjs.stream().map(v -> v.get("realcard.id")).collect(Collectors.toSet());
        realCardPks.addAll(oriFinRealMasterIds);
        // A real card is excluded if any of its finance cards is not yet in status C; for example,
        // a real card with one audited book and one saved book keeps its status until the second
        // is audited.
        QFilter[] unAuditFilter = {new QFilter("realcard.id", "in", realCardPks),
                new QFilter("billstatus", "!=", BillStatus.C.toString())};
        DynamicObjectCollection finCardUnAuditPlainObjs = QueryServiceHelper.query("fa_card_fin", "realcard.id", unAuditFilter);
        Set<Object> realCardNotReadyPks = finCardUnAuditPlainObjs.stream().map(v -> v.get("realcard.id")).collect(Collectors.toSet());
        realCardPks.removeAll(realCardNotReadyPks);
        // 卡片状态更新为已生效
        FaRealCardDaoFactory.getInstance().batchUpdateBizStatus(realCardPks.toArray(), BizStatusEnum.READY);

        // The same condition is checked in reverse on unaudit, so records created here are the
        // ones deleted there.
        List<DynamicObject> dynamicCards = new ArrayList<>(16);
        MainEntityType type = EntityMetadataCache.getDataEntityType("fa_card_dynamic");
        for (DynamicObject finCard : finCardPlainObjs) {
            // 非初始化卡片且累计折旧或减值准备不为零时，生成动态记录
            if (!finCard.getBoolean("realcard.initialcard") && (BigDecimal.ZERO.compareTo(finCard.getBigDecimal("accumdepre")) != 0
                    || BigDecimal.ZERO.compareTo(finCard.getBigDecimal("decval")) != 0)) {
                DynamicObject dynamicCard = new DynamicObject(type);
                // The dynamic record refers to the real card by its master id rather than by
                // realcard.id, and doUnaudit deletes by master id to match.
                dynamicCard.set("realcard", finCard.getLong("realcardmasterid"));
                dynamicCard.set("assetbook", finCard.getLong("assetbook.id"));
                dynamicCard.set("depreuse", finCard.getLong("depreuse.id"));
                dynamicCard.set("date", finCard.getDate("finaccountdate"));
                dynamicCard.set("entityname", "fa_card_fin");
                dynamicCard.set("changebillid", finCard.getLong("id"));
                dynamicCards.add(dynamicCard);
            }
        }
        // Saves in one batch; when no card meets the condition, an empty array is passed.
        SaveServiceHelper.save(dynamicCards.toArray(new DynamicObject[0]));
    }

    /**
     * Reverts the audit. The order matters: related cards and the earliest cards are read before
     * backup cards are deleted, and the reset cards are saved before the split-specific deletes
     * and SQL updates run.
     */
    @Override
    public void doUnaudit() {
        IFaFinCardDao dao = FaFinCardDaoFactory.getInstance();
        // 需要重置的字段
        Set<String> selectFields = new HashSet<>(Arrays.asList(DEPRE_VALUE_SELECTOR));
        // Init fields are loaded so that restoreInitFields can reset them before saving;
        // realcardmasterid keys the dynamic-record delete.
        selectFields.addAll(FaChangeItemUtil.getAllInitFields("fa_card_fin"));
        selectFields.add("realcardmasterid");
        DynamicObject[] finCards = dao.query(Fa.join(",", selectFields.toArray(new String[0])), new QFilter("id", "in", pks));
        // Groups the books of the unaudited cards per real card, and later decides which related
        // cards count as backups.
        Map<Object, Set<Object>> realId_bookIds = Stream.of(finCards)
                .collect(Collectors.groupingBy(v -> v.getDynamicObject("realcard").getPkValue(),
                        Collectors.mapping(v -> v.getDynamicObject("assetbook").getPkValue(), Collectors.toSet())));
        Set<Object> realCardPKs = new HashSet<>(finCards.length);
        Set<Object> realCardMasterId = new HashSet<>(finCards.length);
        for (DynamicObject finCard : finCards) {
            Object realCardPK = finCard.getDynamicObject("realcard").getPkValue();
            Object realMasterId = finCard.get(Fa.dot("realcard", "masterid"));
            realCardMasterId.add(realMasterId);
            realCardPKs.add(realCardPK);
        }

        // The org, depreciation use and asset book of the first card are applied to the whole
        // batch, so the pks are expected to share them; an empty query result would make this
        // index throw.
        Long orgId = finCards[0].getLong(Fa.id("org"));
        Long depreuseId = finCards[0].getLong(Fa.id("depreuse"));
        boolean enableCurPeriodSplit = FaAssetBookDataUpgradeLogUtils.enableCurPeriodSplit(orgId);
        Map<Long, Long> oriIdFinIdMap = new HashMap<>(finCards.length);
        // 启用当期拆分时，查询原始财务卡片与其最新财务卡片的对应关系
        if (enableCurPeriodSplit) {
            // Maps each original finance card id to its latest finance card id. Keys are written
            // back as the entry target, and values are the latest cards deducted and deleted
            // later.
            oriIdFinIdMap = dao.findOriIdFinIdMap(realCardMasterId,depreuseId);
        }


        // Ordering by real card then end period makes the first row of each real-card group the
        // card with the earliest end period in this book.
        String order = Fa.join(new String[]{"realcard", "endperiod"}, ",");
        long assetBookId = finCards[0].getLong(Fa.id("assetbook"));
        QFilter[] filters = {new QFilter("realcard", "in", realCardPKs),
                new QFilter("assetbook", "=", assetBookId)};
        DynamicObjectCollection relatedFinCards = QueryServiceHelper.query("fa_card_fin",
                Fa.join(new String[]{"id", "realcard", "endperiod", "assetbook"}, ","), filters, order);
        Set<Object> firstFinCardIdSet = new HashSet<>();
        Set<Object> backupFinCardPKs = new HashSet<>();
        Object preRealCardPK = null;
        // For example, real card R has card A with end period p1 and card B with end period p2 >
        // p1, and pks holds B. Then A becomes the first card and both A and B are collected as
        // backups; B is removed from the backups again once pks is subtracted.
        for (DynamicObject relatedFinCard : relatedFinCards) {
            Object realId = relatedFinCard.get("realcard");
            if (!realId.equals(preRealCardPK)) {
                firstFinCardIdSet.add(relatedFinCard.get("id"));
            }
            Set<Object> bookIds = realId_bookIds.get(realId);
            if (bookIds.contains(relatedFinCard.get("assetbook"))) {
                backupFinCardPKs.add(relatedFinCard.get("id"));
            }
            preRealCardPK = realId;
        }
        // These earliest cards are loaded before any deletion, so their values survive even when
        // the same card is removed as a backup.
        DynamicObject[] firstFinCards = FaFinCardDaoFactory.getInstance().query(Fa.join(DEPRE_VALUE_SELECTOR, ","), new QFilter("id", "in", firstFinCardIdSet));
        Map<Object, DynamicObject> firstFinCardMap = new HashMap<>(firstFinCards.length);
        for (DynamicObject firstFinCard : firstFinCards) {
            // Keyed by real card id, so each real card has exactly one earliest card in the book.
            firstFinCardMap.put(firstFinCard.get("realcard_id"), firstFinCard);
        }

        Map<Long, Set<Long>> dynamicMap = new HashMap<>(10);
        for (DynamicObject finCard : finCards) {
            Long realCardPK = finCard.getLong("realcard_id");
            Long realMasterId = finCard.getLong("realcardmasterid");
            DynamicObject firstFinCard = firstFinCardMap.get(realCardPK);
            // A non-zero monthly depreciation on the earliest card means one month is rolled back.
            // For example, accumdepre 1200 with monthdepre 100 becomes 1100, addupyeardepre drops
            // by 100 too, and depredamount drops by addidepreamount. Otherwise the values are
            // copied unchanged.
            if (firstFinCard.getBigDecimal("monthdepre").compareTo(BigDecimal.ZERO) != 0) {
                BigDecimal monthDepr = firstFinCard.getBigDecimal("monthdepre");
                finCard.set("accumdepre", firstFinCard.getBigDecimal("accumdepre").subtract(monthDepr));
                finCard.set("bizperiod", firstFinCard.get("bizperiod"));
                finCard.set("depredamount", firstFinCard.getBigDecimal("depredamount")
                        .subtract(firstFinCard.getBigDecimal("addidepreamount")));
                finCard.set("addupyeardepre", firstFinCard.getBigDecimal("addupyeardepre").subtract(monthDepr));
            } else {
                finCard.set("accumdepre", firstFinCard.getBigDecimal("accumdepre"));
                finCard.set("bizperiod_id", firstFinCard.get("bizperiod_id"));
                finCard.set("depredamount", firstFinCard.getBigDecimal("depredamount"));
                finCard.set("addupyeardepre", firstFinCard.getBigDecimal("addupyeardepre"));
            }
            // Current-month figures are cleared and the card is marked as needing depreciation
            // again.
            finCard.set("isneeddepre", "1");
            finCard.set("monthdepre", BigDecimal.ZERO);
            finCard.set("addidepreamount", BigDecimal.ZERO);
            // Derived from the restored figures: originalval 10000 with accumdepre 1100 gives
            // networth 8900; with decval 200, netamount is 8700.
            finCard.set("networth", finCard.getBigDecimal("originalval").subtract(finCard.getBigDecimal("accumdepre")));
            finCard.set("netamount", finCard.getBigDecimal("networth").subtract(finCard.getBigDecimal("decval")));

            // 非初始化卡片且累计折旧或减值准备不为零时，记录需要删除的动态记录
            if (!finCard.getBoolean(Fa.dot("realcard", "initialcard"))
                    && (BigDecimal.ZERO.compareTo(finCard.getBigDecimal("accumdepre")) != 0
                    || BigDecimal.ZERO.compareTo(finCard.getBigDecimal("decval")) != 0)) {
                Set<Long> ids = dynamicMap.get(finCard.getLong(Fa.dot("assetbook", "id")));
                if (ids == null) {
                    ids = new HashSet<>(10);
                    dynamicMap.put(finCard.getLong(Fa.dot("assetbook", "id")), ids);
                }
                ids.add(realMasterId);
            }
        }

        if (dynamicMap.size() > 0) {
            for (Map.Entry<Long, Set<Long>> entry : dynamicMap.entrySet()) {
                // One delete per asset book, limited to the collected master ids.
                DeleteServiceHelper.delete("fa_card_dynamic",
                        new QFilter[]{
                                new QFilter("assetbook", "=", entry.getKey()),
                                new QFilter("realcard", "in", entry.getValue())
                        });
            }
        }
        Set<Object> needUpdateBizStatusRealPKs = new HashSet<>(realCardPKs.size());
        realCardPKs.stream().forEach(t -> needUpdateBizStatusRealPKs.add(t));
        // With split enabled, the master real cards referenced by the latest cards are also reset
        // to ADD.
        if (enableCurPeriodSplit) {
            realCardMasterId.stream().forEach(t -> needUpdateBizStatusRealPKs.add(t));
        }

        FaRealCardDaoFactory.getInstance().batchUpdateBizStatus(needUpdateBizStatusRealPKs.toArray(), BizStatusEnum.ADD);
        // The cards being unaudited stay; only the other versions of the same real cards in this
        // book are deleted.
        backupFinCardPKs.removeAll(Arrays.asList(pks));
        if (!backupFinCardPKs.isEmpty()) {
          dao.delete(backupFinCardPKs.toArray());
        }
        // Init fields are restored on the in-memory cards before the single save that persists
        // both them and the reset depreciation values.
        FaCardInitFieldUtil.restoreInitFields(finCards);
        dao.save(finCards);

        //启用当期拆分，删除原始财务卡片生成的新的最新财务卡片 并更新原始财务卡片字段
        if (enableCurPeriodSplit) {
            // The latest cards are read and deducted before they are deleted below; in this branch
            // the deduction applies to them rather than to the reset cards.
            DynamicObject[] curPeriodFinCards = dao.query(Fa.join(",", selectFields.toArray(new String[0])), new QFilter("id", "in", oriIdFinIdMap.values()));
            new DepreSplitSum().deductForFinCard(curPeriodFinCards,false);
            log.info("组织[{}]的业务参数[split.currentperiod.enable]打开，反审核原始财务卡片需要删除对应的最新财务卡片，正在执行。",orgId);
            if (oriIdFinIdMap != null && !oriIdFinIdMap.isEmpty()) {
                // The fromOriFinCard variable is passed to the delete operation so it can tell
                // this deletion apart from a user delete.
                OperateOption option = OperateOption.create();
                option.setVariableValue("fromOriFinCard","true");
                // Ids already removed as backups are excluded so they are not deleted twice.
                Set<Long> needDelFinIds = oriIdFinIdMap.values().stream().collect(Collectors.toSet());
                if(CollectionUtils.isNotEmpty(backupFinCardPKs)){
                    needDelFinIds.removeAll(backupFinCardPKs);
                }

                if(CollectionUtils.isNotEmpty(needDelFinIds)){
                    // 删除同一实物卡片在该组织、折旧用途下的全部财务卡片
                    needDelFinIds = getSameRealFinIds(needDelFinIds,orgId,depreuseId);
                    OperationResult result = OperationServiceHelper.executeOperate("delete", "fa_card_fin", needDelFinIds.toArray(new Long[0]), option);
                    FaCommonUtils.handleOperationResult(result);
                }
                // Reverses the audit step that pointed asset entries at the latest cards, so each
                // entry again targets its original finance card.
                SqlBuilder updateFinEntrySql = new SqlBuilder();
                updateFinEntrySql.append("update t_fa_asset_finentry set ffincardid = foriginalfincardid where",new Object[0]);
                updateFinEntrySql.appendIn(" foriginalfincardid ",oriIdFinIdMap.keySet().toArray(new Long[0]));
                DB.execute(DBRoute.of("fa"),updateFinEntrySql);

                // Gives the original cards back the same end period id that the latest cards
                // received on audit.
                SqlBuilder updateEndPeriodSql = new SqlBuilder();
                updateEndPeriodSql.append("update t_fa_card_fin set fendperiodid = 99999999999 where ",new Object[0]);
                updateEndPeriodSql.appendIn(" fid ",oriIdFinIdMap.keySet().toArray(new Long[0]));
                DB.execute(DBRoute.of("fa"),updateEndPeriodSql);
            }
        } else {
            // Without split, the deduction runs on the reset cards themselves.
            new DepreSplitSum().deductForFinCard(finCards,false);
        }

    }

    /**
     * Widens a set of finance card ids: it takes their real cards and returns every finance card
     * of those real cards in the given org and depreciation use. The result can contain ids that
     * were not passed in.
     */
    private Set<Long> getSameRealFinIds(Set<Long> finIds,Long orgId,Long depreuseId){
        DynamicObjectCollection needDelFinCards = QueryServiceHelper.query("fa_card_fin","realcard",new QFilter[]{new QFilter("id", "in", finIds)});
        Set<Long> realIds = new HashSet<>(needDelFinCards.size());
        needDelFinCards.stream().forEach(t ->realIds.add(t.getLong("realcard")));
        DynamicObjectCollection finCards = QueryServiceHelper.query("fa_card_fin","id",
                new QFilter[]{new QFilter("realcard","in",realIds),new QFilter("org","=",orgId),new QFilter("depreuse","=",depreuseId)});
        Set<Long> sameRealFinIds = new HashSet<>(finCards.size());
        finCards.stream().forEach(t->sameRealFinIds.add(t.getLong("id")));
        return sameRealFinIds;
    }

    /**
     * 查询审核的财务卡片，启用当期拆分的组织先处理原始财务卡片
     *
     * @param pks                      审核的财务卡片
     * @param oriFinRealMasterIds      启用当期拆分的财务卡片关联的实物卡片masterId
     * @return 返回审核需要刷新的单据
     */
    private Collection<DynamicObject> findFinCards4Audit(Object[] pks, Set<Long> oriFinRealMasterIds) {
        // Two lookups are built from one query, giving org and real-card master id per finance
        // card id.
        Map<Long, Long> finIdOrgIdMap = new HashMap<>(pks.length);
        Map<Long, Long> finId2RealMasterIdMap = new HashMap<>(pks.length);
        DynamicObjectCollection finCards = QueryServiceHelper.query("fa_card_fin",
                Fa.comma("id", "org", "realcardmasterid"),
                new QFilter[]{new QFilter("id", "in", pks)});
        for (DynamicObject finCard : finCards) {
            Long finId = finCard.getLong("id");
            Long orgId = finCard.getLong("org");
            Long realMasterId = finCard.getLong("realcardmasterid");
            finIdOrgIdMap.put(finId, orgId);
            finId2RealMasterIdMap.put(finId, realMasterId);
        }
        Set<Long> orgSet = new HashSet<>(8);
        orgSet.addAll(finIdOrgIdMap.values());
        // One split flag per distinct org, fetched in a single call.
        Map<Long, Boolean> orgBillParamMap = FaAssetBookDataUpgradeLogUtils.enableCurPeriodSplit(orgSet);
        List<Long> curSplitEnablePks = new ArrayList<>(16);
        List<Long> curSplitDisablePks = new ArrayList<>(16);
        // Walks pks rather than the query result. An id not found in the query has no org and
        // therefore no flag, so it falls into the disabled list.
        for (Object id : pks) {
            Long orgId = finIdOrgIdMap.get(id);
            Boolean enable = orgBillParamMap.get(orgId);
            // A null flag is treated the same as false.
            if (enable != null && enable) {
                curSplitEnablePks.add((Long) id);
                oriFinRealMasterIds.add(finId2RealMasterIdMap.get((Long)id));
            } else {
                curSplitDisablePks.add((Long) id);
            }
        }

        Collection<DynamicObject> finCardPlainObjs = new ArrayList<>(curSplitEnablePks.size() + curSplitDisablePks.size());
        if (CollectionUtils.isNotEmpty(curSplitEnablePks)) {
            // Split-enabled cards are loaded as full objects because originalFinCardsHandler
            // clones them whole. Disabled cards only need the plain fields that doAudit reads for
            // dynamic records.
            Collection<DynamicObject> enableCards = BusinessDataServiceHelper.loadFromCache("fa_card_fin", new QFilter[]{new QFilter("id", "in", curSplitEnablePks)}).values();
            originalFinCardsHandler(enableCards);
            finCardPlainObjs.addAll(enableCards);
        }

        if (CollectionUtils.isNotEmpty(curSplitDisablePks)) {
            // These field names are the exact keys doAudit reads from each returned object, so
            // both kinds of result must expose them.
            String selectFields = "id,realcard.id,assetbook.id,depreuse.id,finaccountdate,accumdepre,decval,realcard.initialcard,realcardmasterid";
            DynamicObjectCollection disableCards = QueryServiceHelper.query("fa_card_fin", selectFields,
                    new QFilter("id", "in", curSplitDisablePks).toArray());
            finCardPlainObjs.addAll(disableCards);
        }
        return finCardPlainObjs;
    }

    /**
     * 为原始财务卡片生成结束期间为99999999999的当期最新财务卡片，并更新原始财务卡片、资产财务分录及botp关联数据。
     *
     * @param finCards 财务卡片集合
     */
    private void originalFinCardsHandler(Collection<DynamicObject> finCards) {
        if (CollectionUtils.isEmpty(finCards)) {
            return;
        }
        // Only cards flagged originaldata are cloned; the other loaded cards still contribute
        // master ids to the lookups.
        List<DynamicObject> originalFinCards = finCards.stream().filter(t -> t.getBoolean("originaldata")).collect(Collectors.toList());
        log.info("finCards size: [{}]; originalFinCards size: [{}]", finCards.size(), originalFinCards.size());
        Set<Long> realCardMasterIds = new HashSet<>(finCards.size());
        finCards.stream().forEach(t->realCardMasterIds.add(t.getLong("realcardmasterid")));
        // Gives, per master id, the backed-up original real card that each original finance card
        // will be relinked to.
        Map<Long, Long> masterId2OriRealIdMap = findMasterIdOriRealIdMap(realCardMasterIds);
        // 记录原始财务卡片id -> 新卡片id，原始财务卡片id -> 原始实物卡片id，新卡片id -> 实物卡片masterId
        Map<Long, Long> oriFinId2FinIdMap = new HashMap<>(originalFinCards.size());
        Map<Long, Long> finIdRealIdMap = new HashMap<>(originalFinCards.size());
        Map<Long, Long> oriFinId2OriRealIdMap = new HashMap<>(originalFinCards.size());
        // Ids are generated for every original card, but i advances only when a card is created,
        // so skipped cards leave unused ids at the end of the array.
        long[] ids = DB.genLongIds("t_fa_card_fin", originalFinCards.size());
        int i = 0;
        List<DynamicObject> newFinCards = new ArrayList<>(originalFinCards.size());
        Set<String> existCards = new HashSet<>(finCards.size());
        DynamicObjectCollection existFinCards = QueryServiceHelper.query("fa_card_fin",
                Fa.comma("realcardmasterid", "depreuse"),
                new QFilter[]{new QFilter("realcardmasterid", "in", realCardMasterIds),
                        new QFilter("originaldata", "=", Boolean.FALSE)});
        if (CollectionUtils.isNotEmpty(existFinCards)) {
            // Keys are formed as master id and depreciation use joined by an underscore, for
            // example 1001_2. They mark real-card and depreciation-use pairs that already have a
            // latest card.
            existFinCards.stream().forEach(t -> existCards.add(t.getLong("realcardmasterid") + "_" + t.getLong("depreuse")));
        }
        // 附件复制的原始卡片与新卡片对应关系
        Map<Object,List<Object>> sourceId2TargetIdMap = new HashMap<>(originalFinCards.size());
        for (DynamicObject originalFin : originalFinCards) {
            Long realMasterId = originalFin.getLong("realcardmasterid");
            Long depreuseId = originalFin.getLong(Fa.id("depreuse"));
            String key = realMasterId + "_" + depreuseId;
            // 已存在同一折旧用途的最新财务卡片时跳过
            if (existCards.contains(key)) {
                continue;
            }
            // A deep clone that receives the new id and is then changed into a latest card
            // pointing at the master real card.
            DynamicObject fin = (DynamicObject) new CloneUtils(true, true).clone(originalFin);
            fin.set("id", ids[i]);
            fin.set("originaldata", false);
            fin.set("isneeddepre", Boolean.TRUE);
            fin.set("endperiod_id", 99999999999L);
            fin.set("realcard_id", fin.getLong("realcardmasterid"));
            newFinCards.add(fin);
            oriFinId2FinIdMap.put(originalFin.getLong("id"), ids[i]);
            // Holds null when no backed-up original real card exists for the master id.
            oriFinId2OriRealIdMap.put(originalFin.getLong("id"), masterId2OriRealIdMap.get(originalFin.getLong("realcardmasterid")));
            finIdRealIdMap.put(ids[i], fin.getLong("realcardmasterid"));

            // Each original card maps to a single target, used to copy its attachment panel to the
            // new card.
            List<Object> targetIds = new ArrayList<>(1);
            targetIds.add(ids[i]);
            sourceId2TargetIdMap.put(originalFin.getLong("id"),targetIds);
            i++;
        }
        // When every original card is skipped, nothing is saved, and the originals, entries and
        // link data stay unchanged.
        if (CollectionUtils.isEmpty(newFinCards)) {
            log.info("originalFinCardsHandler: 本次没有需要创建的当期最新财务卡片！");
            return;
        }
        SaveServiceHelper.save(newFinCards.toArray(new DynamicObject[0]));
        // 复制附件
        AttachmentUtils.copyAttachments("fa_card_fin", "fa_card_fin", "attachmentpanel", sourceId2TargetIdMap);
        // 原始财务卡片关联原始实物卡片，并结束期间
        List<Object[]> updateOriFinParams = new ArrayList<>(originalFinCards.size());
        for (Map.Entry<Long, Long> entry : oriFinId2OriRealIdMap.entrySet()) {
            // Parameter order matches the SQL: the original real card id first, then the finance
            // card id.
            updateOriFinParams.add(new Object[]{entry.getValue(), entry.getKey()});
        }
        // Closes each original card at its own period and relinks it to the original real card;
        // only originals that received a new card are updated.
        DB.executeBatch(DBRoute.of("fa"),
                "update t_fa_card_fin set frealcardid = ?,fendperiodid=fperiodid where fid = ?;",
                updateOriFinParams);
        // 资产财务分录指向新的财务卡片
        List<Object[]> updateAssetFinEntryParams = new ArrayList<>(originalFinCards.size());
        for (Map.Entry<Long, Long> entry : oriFinId2FinIdMap.entrySet()) {
            updateAssetFinEntryParams.add(new Object[]{entry.getValue(), entry.getKey()});
        }
        // Asset entries are matched by their original finance card id and moved to the new latest
        // card.
        DB.executeBatch(DBRoute.of("fa"),
                "update t_fa_asset_finentry set ffincardid = ? where foriginalfincardid = ?;",
                updateAssetFinEntryParams);

        // 处理botp关联数据
        FaCardBotpUtil.oriFinCardBotpHandler4Audit(oriFinId2FinIdMap, oriFinId2OriRealIdMap, finIdRealIdMap);
    }

    /**
     * Maps each master id to its backed-up original real card; if several rows share a master id,
     * the last one read wins.
     */
    private Map<Long, Long> findMasterIdOriRealIdMap(Set<Long> realCardMasterIds) {
        DynamicObjectCollection oriRealCards = QueryServiceHelper.query("fa_card_real",
                Fa.comma("id", "masterid"),
                new QFilter[]{new QFilter("masterid", "in", realCardMasterIds),
                        new QFilter("isbak", "=", Boolean.TRUE),
                        new QFilter("originaldata", "=", Boolean.TRUE),
                });
        Map<Long, Long> oriRealCardMap = new HashMap<>(oriRealCards.size());
        oriRealCards.stream().forEach(t->oriRealCardMap.put(t.getLong("masterid"),t.getLong("id")));
        return oriRealCardMap;
    }
}
