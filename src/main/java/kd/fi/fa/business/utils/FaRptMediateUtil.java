/*
 * Builds rows of the fa_rpt_mediate asset transaction table from audited fixed-asset bills and
 * financial cards, and removes or relinks those rows later. record picks a per-bill generator by
 * bill key. Each generator reads the bill header and entries, makes one row per affected card with
 * changetype "0" for a decrease and "2" for an increase, fills the shared fields through
 * initRptMediateBill and saves the whole batch in one call. Some generators first run a lookup
 * query that maps card numbers to financial card ids. deleteByUnaudit removes rows by source bill,
 * and updateRealcardId rewrites real card ids with batched SQL.
 */
package kd.fi.fa.business.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.constants.FaRptMediateBill;
import kd.fi.fa.common.util.Fa;

/**
 * Stateless holder of static methods; every generator builds its own list and saves it before
 * returning, so no state is shared between calls.
 */
public class FaRptMediateUtil {

    /**
     * 记录资产交易中间表数据
     * @param sourceBill 来源单据
     * @param dataEntities 动态对象集合
     */
    public static void record(String sourceBill, DynamicObject[] dataEntities) {
        // A null key writes nothing, and any key not listed below falls to the default branch and
        // writes nothing either; financial cards have no case here, so generateByAssetCardAudit is
        // called on its own.
        if (sourceBill == null){
            return;
        }
        switch (sourceBill) {
            case "fa_assetsplitbill":
                generateBySplitAudit(dataEntities);
                break;
            case "fa_mergebill":
                generateByMergeAudit(dataEntities);
                break;
            case "fa_clearbill":
                generateByClearAudit(dataEntities);
                break;
            case "fa_asset_devalue":
                generateByDevalue(dataEntities);
                break;
            // Change bills are stored under the sourcetype fa_change_assetcat or fa_change_value
            // rather than this key, which is why deleteByUnaudit widens this key to a like
            // pattern.
            case "fa_change_dept":
                generateByChangeBillAudit(dataEntities);
                break;
            case "fa_restartrealbill":
                generateByRestartAudit(dataEntities);
                break;
            default:
                break;
        }
    }

    /**
     * 根据财务卡片数据生成中间表
     * @param pkIds 财务卡片ID
     */
    public static void generateByAssetCardAudit(Object[] pkIds) {
        // Takes financial card primary keys, queries those cards and writes one increase row per
        // card, using the card itself as the source.
        MainEntityType rptMediateType = MetadataServiceHelper.getDataEntityType("fa_rpt_mediate");
        QFilter qFilter = new QFilter("id", "in", pkIds);
        // Cards whose real card has sourceflag SPLIT are left out; the split generator writes its
        // own increase rows flagged SPLIT for the cards a split creates.
        qFilter.and("realcard.sourceflag", "!=", "SPLIT");
        // Each alias equals a fa_rpt_mediate property name, so the loop below can copy values by
        // name; the quoted literal returns a constant sourcetype column.
        String selectFields = "id sourceid,\"fa_card_fin\" sourcetype,billno sourcebillno,org org,realcard realcard,"
            + "realcard.sourceflag sourceflag,realcard.assetcat assetcat,"
            + "realcard.originmethod changemode,realcard.masterid masterid,realcard.number assetnumber,"
            + "period period,originalval originalvalchg,accumdepre addupdepre,decval decvalchg,"
            + "auditdate createdate,finaccountdate accountingdate,basecurrency currency,depreuse depreuse";
        DynamicObjectCollection finCards = QueryServiceHelper.query("fa_card_fin", selectFields, qFilter.toArray());
        List<DynamicObject> result = new ArrayList<>(finCards.size());
        for (DynamicObject finCard : finCards) {
            DynamicObject rptMediate = new DynamicObject(rptMediateType);
            // A value is copied only when its name is both in FaRptMediateBill.rptMediateFields
            // and among the query columns; other properties keep their defaults.
            for (String rptField : FaRptMediateBill.rptMediateFields) {
                if (finCard.containsProperty(rptField)){
                    rptMediate.set(rptField, finCard.get(rptField));
                }
            }
            rptMediate.set("sourcetype", "fa_card_fin");
            // 增加
            rptMediate.set("changetype", "2");
            // Replaces the auditdate value copied through the createdate alias with the current
            // time.
            rptMediate.set("createdate", new Date());
            // 卡片fincard
            rptMediate.set("fincard", rptMediate.getLong("sourceid"));
            result.add(rptMediate);
        }

        // An empty query result leads to saving an empty array.
        SaveServiceHelper.save(result.toArray(new DynamicObject[]{}));
    }

    /**
     * 拆分单审核生成资产交易表数据
     * @param dataEntities 拆分单集合
     */
    public static void generateBySplitAudit(DynamicObject[] dataEntities){
        // Each before-split entry row gives one table row per sub-row: sub-row 0 is the remaining
        // card, recorded as a decrease, and every later sub-row is a new card, recorded as a full
        // increase.
        MainEntityType rptMediateType = MetadataServiceHelper.getDataEntityType("fa_rpt_mediate");
        List<String> fincardNumber = new ArrayList<>(dataEntities.length);
        for (DynamicObject entity : dataEntities) {
            // Sub-rows from index 1 on are new cards whose fin card ids are known only by number,
            // so their numbers are gathered for a single query.
            for (DynamicObject befRow : entity.getDynamicObjectCollection("assetsplitentry")) {
                DynamicObjectCollection aftEntry = befRow.getDynamicObjectCollection("subassetsplitentry");
                // Starts at 1 to match the increase branch below; sub-row 0 already holds its own
                // aft_fincard reference.
                for (int i = 1; i < aftEntry.size(); i++) {
                    fincardNumber.add(aftEntry.get(i).getString("aft_cardnumber"));
                }
            }
        }
        // One query for every collected number; a number with no matching financial card later
        // yields a null fincard on its row.
        DynamicObjectCollection fincards = QueryServiceHelper.query("fa_card_fin", "id,number",
            new QFilter("number", "in", fincardNumber).toArray());
        // If two cards share a number, the later one in the result overwrites the earlier in the
        // map.
        Map<String, Long> number2idMap = new HashMap<>(fincards.size());
        for (DynamicObject fincard : fincards) {
            number2idMap.put(fincard.getString("number"), fincard.getLong("id"));
        }
        List<DynamicObject> result = new ArrayList<>(dataEntities.length *2);
        for (DynamicObject entity : dataEntities) {
            String sourceBill = "fa_assetsplitbill";
            Long fid = entity.getLong("id");
            String sourceBillNo = entity.getString("billno");
            Long orgId = entity.getDynamicObject("org").getLong("id");
            Long splitPeriodId = entity.getDynamicObject("splitperiod").getLong("id");
            Date auditDate = entity.getDate("auditdate");
            Date accountDate = entity.getDate("splitdate");
            DynamicObjectCollection befEntry = entity.getDynamicObjectCollection("assetsplitentry");

            for (DynamicObject row : befEntry){
                BigDecimal oriVal = row.getBigDecimal("bef_originalval");
                BigDecimal dpreVal = row.getBigDecimal("bef_accumdepre");
                BigDecimal decVal = row.getBigDecimal("bef_decval");
                DynamicObject befChangeMode = row.getDynamicObject("bef_changemode");
                // A missing change mode is stored as 0 rather than left null.
                long changeModeId = befChangeMode == null ? 0L : befChangeMode.getLong("id");
                DynamicObjectCollection aftEntry = row.getDynamicObjectCollection("subassetsplitentry");
                // 按拆分后分录循环生成中间表
                for (int i = 0; i < aftEntry.size(); i++) {
                    DynamicObject subRow = aftEntry.get(i);
                    DynamicObject rptMediate_sub = new DynamicObject(rptMediateType);
                    DynamicObject realCard_sub = subRow.getDynamicObject("aft_realcard");
                    // 减少
                    if (i == 0) {
                        // Amounts are after minus before for the remaining card. Example: a card
                        // with original value 1000 keeps 600 after the split, so originalvalchg is
                        // 600 - 1000 = -400.
                        initRptMediateBill(rptMediate_sub, sourceBill, fid, sourceBillNo,
                            orgId, subRow.getDynamicObject("aft_depreuse").getLong("id"), subRow.getDynamicObject("aft_currency").getLong("id"),
                            splitPeriodId, realCard_sub, "0", changeModeId,
                            subRow.getBigDecimal("aft_originalval").subtract(oriVal),
                            subRow.getBigDecimal("aft_accumdepre").subtract(dpreVal),
                            subRow.getBigDecimal("aft_decval").subtract(decVal),
                            auditDate, accountDate, subRow.getDynamicObject("aft_fincard").getLong("id"));
                    } else {
                        // 增加
                        realCard_sub.set("assetcat", subRow.getDynamicObject("aft_assetcat"));
                        // These sets change, in place, the real card object the sub-row refers to,
                        // so that initRptMediateBill reads the new card's category, SPLIT flag,
                        // own id as masterid, and new number.
                        realCard_sub.set("sourceflag", "SPLIT");
                        realCard_sub.set("masterid", realCard_sub.getLong("id"));
                        realCard_sub.set("number", subRow.getString("aft_cardnumber"));
                        DynamicObject subRowChangeMode = subRow.getDynamicObject("aft_originmethod");
                        long subRowChangeModeId = subRowChangeMode == null ? 0L : subRowChangeMode.getLong("id");
                        // A new card's row carries its full amounts, because the card as a whole
                        // is added, and its fincard comes from the number map built above.
                        initRptMediateBill(rptMediate_sub, sourceBill, fid, sourceBillNo,
                            orgId, subRow.getDynamicObject("aft_depreuse").getLong("id"), subRow.getDynamicObject("aft_currency").getLong("id"),
                            splitPeriodId, realCard_sub,"2",
                            subRowChangeModeId,
                            subRow.getBigDecimal("aft_originalval"),
                            subRow.getBigDecimal("aft_accumdepre"),
                            subRow.getBigDecimal("aft_decval"),
                            auditDate, accountDate,  number2idMap.get(subRow.getString("aft_cardnumber")));
                    }
                    result.add(rptMediate_sub);
                }
            }
        }
        SaveServiceHelper.save(result.toArray(new DynamicObject[]{}));
    }

    /**
     * Records merge bills. Each in-entry row is the resulting card, written as an increase with
     * its full amounts, and each nested out-entry row is a consumed card, written as a decrease
     * with negated amounts. Example: out cards of 300 and 200 merged into a 500 card give rows of
     * -300, -200 and +500.
     */
    public static void generateByMergeAudit(DynamicObject[] dataEntities){
        MainEntityType rptMediateType = MetadataServiceHelper.getDataEntityType("fa_rpt_mediate");
        List<DynamicObject> result = new ArrayList<>(dataEntities.length *2);
        for (DynamicObject entity : dataEntities) {
            String sourceBill = "fa_mergebill";
            String sourceBillNo = entity.getString("billno");
            Long fid = entity.getLong("id");
            Long orgId = entity.getDynamicObject("org").getLong("id");
            Long periodId = entity.getDynamicObject("mergeperiod").getLong("id");
            // 会计日期取合并日期
            Date accountDate = entity.getDate("mergedate");
            // createdate takes the audit date, while accountingdate takes the merge date.
            Date createDate = entity.getDate("auditdate");
            DynamicObjectCollection inEntry = entity.getDynamicObjectCollection("inentryentity");
            for (DynamicObject inRow : inEntry) {
                DynamicObject inChangeMode = inRow.getDynamicObject("inchangemode");
                long inChangeModeId = inChangeMode == null ? 0L : inChangeMode.getLong("id");
                DynamicObject rptMediate = new DynamicObject(rptMediateType);
                initRptMediateBill(rptMediate, sourceBill, fid, sourceBillNo,
                    orgId, inRow.getDynamicObject("indepreuse").getLong("id"), inRow.getDynamicObject("inbasecurrency").getLong("id"), periodId, inRow.getDynamicObject("inrealcard"), "2",
                    inChangeModeId,
                    inRow.getBigDecimal("inoriginalval"),
                    inRow.getBigDecimal("inaccumdepre"),
                    inRow.getBigDecimal("indecval"),
                    createDate, accountDate,  inRow.getDynamicObject("infincard").getLong("id"));
                result.add(rptMediate);

                DynamicObjectCollection outEntry = inRow.getDynamicObjectCollection("outentryentity");
                for(DynamicObject outRow : outEntry){
                    DynamicObject outChangeMode = outRow.getDynamicObject("outchangemode");
                    long outChangeModeId = outChangeMode == null ? 0L : outChangeMode.getLong("id");
                    DynamicObject rptMediate_sub = new DynamicObject(rptMediateType);
                    initRptMediateBill(rptMediate_sub, sourceBill, fid, sourceBillNo,
                        orgId, outRow.getDynamicObject("outdepreuse").getLong("id"), outRow.getDynamicObject("outbasecurrency").getLong("id"), periodId,
                        outRow.getDynamicObject("outrealcard"),"0", outChangeModeId,
                        outRow.getBigDecimal("outoriginalval").multiply(new BigDecimal(-1)),
                        outRow.getBigDecimal("outaccumdepre").multiply(new BigDecimal(-1)),
                        outRow.getBigDecimal("outdecval").multiply(new BigDecimal(-1)),
                        createDate, accountDate,  outRow.getDynamicObject("outfincard").getLong("id"));
                    result.add(rptMediate_sub);
                }
            }
        }
        SaveServiceHelper.save(result.toArray(new DynamicObject[]{}));
    }


    /**
     * Records clearing bills: each detail row becomes a decrease with negated asset value,
     * accumulated depreciation and impairment, all under the header's period and change mode.
     */
    public static void generateByClearAudit(DynamicObject[] dataEntities){
        MainEntityType rptMediateType = MetadataServiceHelper.getDataEntityType("fa_rpt_mediate");
        List<DynamicObject> result = new ArrayList<>(dataEntities.length);
        for (DynamicObject entity : dataEntities) {
            // 拆分、合并来源及来源为空的清理单不记录
            String clearSource = entity.getString("clearsource");
            if ("SPLIT".equals(clearSource) || "MERGE".equals(clearSource) || "".equals(clearSource)){
                continue;
            }
            String sourceBill = "fa_clearbill";
            Long fid = entity.getLong("id");
            String sourceBillNo = entity.getString("billno");
            Long orgId = entity.getDynamicObject("org").getLong("id");
            Long periodId = entity.getDynamicObject("clearperiod").getLong("id");
            // Unlike the other generators, the change mode comes from the header, and every row of
            // the bill shares it.
            Long changeModeId = entity.getDynamicObject("changemode").getLong("id");
            // 会计日期
            Date accountDate = entity.getDate("cleardate");
            Date createDate = entity.getDate("auditdate");
            // A single -1 factor is shared by all three amounts of every row.
            BigDecimal mul = new BigDecimal(-1);
            DynamicObjectCollection entry = entity.getDynamicObjectCollection("detail_entry");
            for (DynamicObject row : entry) {
                DynamicObject rptMediate = new DynamicObject(rptMediateType);
                initRptMediateBill(rptMediate, sourceBill, fid, sourceBillNo,
                    orgId, row.getDynamicObject("depreuse").getLong("id"), row.getDynamicObject("basecurrency").getLong("id"), periodId,
                    row.getDynamicObject("realcard"), "0", changeModeId,
                    row.getBigDecimal("assetvalue").multiply(mul),
                    row.getBigDecimal("addupdepre").multiply(mul),
                    row.getBigDecimal("decval").multiply(mul),
                    createDate, accountDate,  row.getDynamicObject("fincard").getLong("id"));
                result.add(rptMediate);
            }
        }
        SaveServiceHelper.save(result.toArray(new DynamicObject[]{}));
    }

    /**
     * Records impairment bills: one row per entry, with depreciation use and currency taken from
     * the header and only the impairment amount changing.
     */
    public static void generateByDevalue(DynamicObject[] dataEntities){
        MainEntityType rptMediateType = MetadataServiceHelper.getDataEntityType("fa_rpt_mediate");
        List<DynamicObject> result = new ArrayList<>(dataEntities.length);
        for (DynamicObject entity : dataEntities) {
            String sourceBill = "fa_asset_devalue";
            Long fid = entity.getLong("id");
            String sourceBillNo = entity.getString("billno");
            Long orgId = entity.getDynamicObject("org").getLong("id");
            Long periodId = entity.getDynamicObject("devalueperiod").getLong("id");
            Long dpreuseId = entity.getDynamicObject("depreuse").getLong("id");
            Date createDate = entity.getDate("auditdate");
            Date accountDate = entity.getDate("businessdate");
            Long currencyId = entity.getDynamicObject("currency").getLong("id");
            DynamicObjectCollection entry = entity.getDynamicObjectCollection("changebillentry");
            for (DynamicObject row : entry) {
                DynamicObject changeMode = row.getDynamicObject("changemode");
                long changeModeId = changeMode == null ? 0L : changeMode.getLong("id");
                DynamicObject rptMediate = new DynamicObject(rptMediateType);
                initRptMediateBill(rptMediate, sourceBill, fid, sourceBillNo,
                    orgId, dpreuseId, currencyId, periodId,
                    row.getDynamicObject("realcard"),
                    row.getBigDecimal("decval").compareTo(new BigDecimal(0)) < 0 ? "0" : "2", changeModeId,
                    new BigDecimal(0),
                    new BigDecimal(0),
                    row.getBigDecimal("decval"),
                    createDate, accountDate, row.getDynamicObject("fincard").getLong("id"));
                result.add(rptMediate);
            }
        }
        SaveServiceHelper.save(result.toArray(new DynamicObject[]{}));
    }

    /** 变更单审核生成资产交易表数据（资产类别变更、原值变更） */
    public static void generateByChangeBillAudit(DynamicObject[] dataEntities){
        MainEntityType rptMediateType = MetadataServiceHelper.getDataEntityType("fa_rpt_mediate");
        // Ids of all bills are gathered so that one query can load the before and after real cards
        // of every bill.
        List<Long> billIds = new ArrayList<>(dataEntities.length);
        for (DynamicObject entity : dataEntities) {
            billIds.add(entity.getLong("id"));
        }
        QFilter qFilter = new QFilter("id", "in", billIds);
        // key: id, realcard(修改前realcard)
        DynamicObjectCollection realEntry = QueryServiceHelper.query("fa_change_dept", "id,realentry.realcard realcard,realentry.aftrealcard aftrealcard", qFilter.toArray());
        // key: bill_id + aftrealcard_id
        Map<String, Long> bill2realcardMap = new HashMap<>(realEntry.size());
        for (DynamicObject entry : realEntry) {
            // The key joins the bill id and the after card id as strings with no separator.
            // Example: bill 12 and card 345 give key "12345".
            bill2realcardMap.put(entry.getString("id") + entry.getString("aftrealcard"), entry.getLong("realcard"));
        }

        List<DynamicObject> result = new ArrayList<>(dataEntities.length);
        for (DynamicObject entity : dataEntities) {
            Long fid = entity.getLong("id");
            String sourceBillNo = entity.getString("billno");
            Long orgId = entity.getDynamicObject("org").getLong("id");
            Date createDate = entity.getDate("auditdate");
            Date accountDate = entity.getDate("changedate");
            // The period is not read from the bill; it is the period containing changedate under
            // the period type of the org's asset book.
            DynamicObject assetBook = FaBizUtils.getAsstBookByOrg(orgId, "periodtype");
            Long periodId = PeriodUtil.getPeriodByDate(accountDate, "id", assetBook.getLong("periodtype")).getLong("id");

            DynamicObjectCollection fieldEntry = entity.getDynamicObjectCollection("fieldentry");
            for (DynamicObject row : fieldEntry) {
                String changeField = row.getString("field");
                DynamicObject finCard = row.getDynamicObject("fincard1");
                BigDecimal orignVal = finCard.getBigDecimal("originalval");
                BigDecimal dpreVal;
                // If the card's business period is the change period, this month's depreciation is
                // removed from the carried amount. Example: accumdepre 1200 and monthdepre 100
                // give 1100; in any other period the full 1200 is used.
                if (finCard.getLong("bizperiod_id") == periodId) {
                    dpreVal = finCard.getBigDecimal("accumdepre").subtract(finCard.getBigDecimal("monthdepre"));
                }else {
                    dpreVal = finCard.getBigDecimal("accumdepre");
                }
                BigDecimal decVal = finCard.getBigDecimal("decval");
                Long dpreUseId = row.getDynamicObject("depreuse1").getLong("id");
                // 判断资产类别变更
                if ("fa_card_real.assetcat".equals(changeField)) {
                    Long currencyId = finCard.getDynamicObject("basecurrency").getLong("id");
                    DynamicObject aft_realcard = row.getDynamicObject("realcard1");
                    String sourceBill = "fa_change_assetcat";
                    DynamicObject deleteMode = row.getDynamicObject("deletemode");
                    long deleteModeId = deleteMode == null ? 0L : deleteMode.getLong("id");
                    // 减少分录：按原资产类别冲减
                    DynamicObject bef_realcard = new DynamicObject(aft_realcard.getDynamicObjectType());
                    bef_realcard.set("assetcat", row.getLong("beforevalue"));
                    bef_realcard.set("id", bill2realcardMap.get(entity.getString("id") + aft_realcard.getString("id")));
                    bef_realcard.set("sourceflag", aft_realcard.get("sourceflag"));
                    bef_realcard.set("number", aft_realcard.get("number"));
                    bef_realcard.set("masterid", aft_realcard.get("masterid"));
                    DynamicObject bef_rptMediate = new DynamicObject(rptMediateType);
                    initRptMediateBill(bef_rptMediate, sourceBill, fid, sourceBillNo, orgId,
                        dpreUseId, currencyId, periodId, bef_realcard, "0", deleteModeId, orignVal.multiply(BigDecimal.valueOf(-1)), dpreVal.multiply(BigDecimal.valueOf(-1)), decVal.multiply(BigDecimal.valueOf(-1)),
                        createDate, accountDate, row.getDynamicObject("fincard1").getLong("id"));
                    result.add(bef_rptMediate);
                    // 新增分录：按新资产类别增加
                    DynamicObject addMode = row.getDynamicObject("addmode");
                    long addModeId = addMode == null ? 0L : addMode.getLong("id");
                    DynamicObject aft_rptMediate = new DynamicObject(rptMediateType);
                    // The bill's own after real card is changed in place to the new category
                    // before the increase row is built. Example: value 1000 moving from category A
                    // to B gives -1000 under A, then +1000 under B.
                    aft_realcard.set("assetcat", row.getLong("aftervalue"));
                    initRptMediateBill(aft_rptMediate, sourceBill, fid, sourceBillNo, orgId,
                        dpreUseId, currencyId, periodId, aft_realcard, "2", addModeId, orignVal, dpreVal, decVal,
                        createDate, accountDate, row.getDynamicObject("fincard1").getLong("id"));
                    result.add(aft_rptMediate);
                // 判断原值变更
                } else if ("fa_card_fin.originalval".equals(changeField)) {
                    BigDecimal bef_val = row.getBigDecimal("beforevalue");
                    BigDecimal aft_val = row.getBigDecimal("aftervalue");
                    BigDecimal change_val = aft_val.subtract(bef_val);
                    // Only a strictly higher after value counts as an increase. Example: 800 to
                    // 1000 gives "2" with change 200; 1000 to 800 gives "0" with -200; equal
                    // values give "0" with a zero change.
                    String changeType = bef_val.compareTo(aft_val) < 0 ? "2" : "0";
                    String sourceBill = "fa_change_value";
                    DynamicObject changeMode = row.getDynamicObject("changemode");
                    long changeModeId = changeMode == null ? 0L : changeMode.getLong("id");
                    DynamicObject rptMediate = new DynamicObject(rptMediateType);
                    // Only the original value changes here; accumulated depreciation and
                    // impairment are written as zero.
                    initRptMediateBill(rptMediate, sourceBill, fid, sourceBillNo, orgId,
                        dpreUseId, row.getDynamicObject("basecurrency1").getLong("id"), periodId, row.getDynamicObject("realcard1"),
                        changeType, changeModeId, change_val, BigDecimal.ZERO, BigDecimal.ZERO,
                        createDate, accountDate, row.getDynamicObject("fincard1").getLong("id"));
                    result.add(rptMediate);
                }
            }
        }
        SaveServiceHelper.save(result.toArray(new DynamicObject[]{}));
    }

    /**
     * Records restart bills in two passes: rows are built per restart entry without fincard, then
     * fincard is filled from one query over all their asset numbers.
     */
    public static void generateByRestartAudit(DynamicObject[] dataEntities) {
        MetadataServiceHelper.getDataEntityType("fa_rpt_mediate");
        List<DynamicObject> needToSaveRptMediateDynObjList = new ArrayList<>(16);
        for (DynamicObject reStartRealBill : dataEntities) {
            needToSaveRptMediateDynObjList.addAll(getNeedSaveRptMediateDynObjList(reStartRealBill));
        }
        List<String> finNumbers = new ArrayList<>(needToSaveRptMediateDynObjList.size());
        for (DynamicObject rptmediate : needToSaveRptMediateDynObjList) {
            finNumbers.add(rptmediate.getString("assetnumber"));
        }
        // 只取 originaldata 为 0 的财务卡片
        QFilter qFilter = new QFilter("number", "in", finNumbers).and("originaldata", "=", "0");
        DynamicObjectCollection finCards = QueryServiceHelper.query("fa_card_fin",
            "id,number,bizperiod", qFilter.toArray());
        Map<String, Long> number2idMap = new HashMap<>(finCards.size());
        // The key joins number and business period, so a card matches only if both equal the row's
        // assetnumber and period; a row with no match gets a null fincard.
        finCards.forEach(v -> number2idMap.put(v.getString("number") + v.getString("bizperiod"), v.getLong("id")));
        for (DynamicObject rptmediate : needToSaveRptMediateDynObjList) {
            rptmediate.set("fincard", number2idMap.get(rptmediate.getString("assetnumber") + rptmediate.getString("period")));
        }
        // All rows from all bills are saved in one call after fincard has been filled.
        SaveServiceHelper.save(needToSaveRptMediateDynObjList.toArray(new DynamicObject[]{}));
    }

    /**
     * Builds one increase row per restart entry. Header fields (source, org, period, restart date,
     * add change mode) are repeated on each row, and amounts, currency, depreciation use and card
     * data come from the entry.
     */
    private static List<DynamicObject> getNeedSaveRptMediateDynObjList(DynamicObject reStartRealBill) {
        DynamicObjectCollection reStartEntity =
            reStartRealBill.getDynamicObjectCollection("restartentity");
        List<DynamicObject> result = new ArrayList<>(reStartEntity.size());
        for (DynamicObject reStartEntityDynObj : reStartEntity) {
            MainEntityType rptMediateType =
                MetadataServiceHelper.getDataEntityType("fa_rpt_mediate");
            DynamicObject baseRptMediateDynObj = new DynamicObject(rptMediateType);
            String sourceType = "fa_restartrealbill";
            baseRptMediateDynObj.set("sourcetype", sourceType);
            baseRptMediateDynObj.set("sourceid", reStartRealBill.getLong("id"));
            String sourceBillNo = reStartRealBill.getString("billno");
            baseRptMediateDynObj.set("sourcebillno", sourceBillNo);
            // createdate is the current time here, not the bill's audit date as most other
            // generators use.
            baseRptMediateDynObj.set("createdate", new Date());
            baseRptMediateDynObj.set("accountingdate", reStartRealBill.getDate("restartdate"));
            baseRptMediateDynObj.set("org", reStartRealBill.getLong(Fa.id("org")));
            baseRptMediateDynObj.set("period", reStartRealBill.getDynamicObject("restartperiod").getLong("id"));
            baseRptMediateDynObj.set("changemode", reStartRealBill.getDynamicObject("addchangemode").getLong("id"));
            // Every restart row is an increase, whatever its amounts.
            baseRptMediateDynObj.set("changetype", "2");
            baseRptMediateDynObj.set("currency", reStartEntityDynObj.getDynamicObject("basecurrency").getLong("id"));
            baseRptMediateDynObj.set("depreuse", reStartEntityDynObj.getLong(Fa.id("entitydepreuse")));
            baseRptMediateDynObj.set("realcard", reStartEntityDynObj.getLong(Fa.id("realcard")));
            // Category, source flag, master id and number are read from the entry's loaded real
            // card object, so that reference must be present.
            baseRptMediateDynObj.set("assetcat", reStartEntityDynObj.getDynamicObject("realcard")
                .getDynamicObject("assetcat").getPkValue());
            baseRptMediateDynObj.set("sourceflag", reStartEntityDynObj.getDynamicObject("realcard").getString("sourceflag"));
            baseRptMediateDynObj.set("originalvalchg", reStartEntityDynObj.getBigDecimal("restassetvalue"));
            baseRptMediateDynObj.set("addupdepre", reStartEntityDynObj.getBigDecimal("restaddupdepre"));
            baseRptMediateDynObj.set("decvalchg", reStartEntityDynObj.getBigDecimal("restdecval"));
            baseRptMediateDynObj.set("masterid", reStartEntityDynObj.getDynamicObject("realcard").getLong("masterid"));
            baseRptMediateDynObj.set("assetnumber", reStartEntityDynObj.getDynamicObject("realcard").getString("number"));
            result.add(baseRptMediateDynObj);
        }
        return result;
    }

    /**
     * Removes the rows a bill wrote when the bill is unaudited. Financial cards are matched by
     * org, depreciation use, period and card master id through direct SQL; every other bill type
     * is matched by its source ids and source type.
     */
    public static void deleteByUnaudit(String sourceBill, DynamicObject[] dataEntites) {
        if ("fa_card_fin".equals(sourceBill)) {
            List<Object[]> params = new ArrayList<>(dataEntites.length);
            for (DynamicObject fincard : dataEntites) {
                Object[] param = new Object[5];
                param[0] = "fa_card_fin";
                // Each financial card passed in must carry org_id, depreuse_id, period_id and
                // realcardmasterid, in the order of the placeholders in the SQL below.
                param[1] = fincard.getLong("org_id");
                param[2] = fincard.getLong("depreuse_id");
                param[3] = fincard.getLong("period_id");
                param[4] = fincard.getLong("realcardmasterid");
                params.add(param);
            }
            // Matching on master id removes every fa_card_fin row of that card master in the given
            // org, depreciation use and period, not only one row.
            String sql = "delete from t_fa_rpt_mediate where fsourcetype=? and forgid=? and fdepreuseid=? and fperiodid=? and fmasterid = ?";
            DB.executeBatch(DBRoute.of("fa"), sql, params);
            return;
        }

        if (sourceBill.equals("fa_change_dept")){
            // The pattern matches both fa_change_assetcat and fa_change_value, the source types
            // generateByChangeBillAudit writes for this bill.
            sourceBill = "fa_change%";
        }
        List<Long> ids = new ArrayList<>(dataEntites.length);
        for (DynamicObject entity : dataEntites) {
            ids.add(entity.getLong("id"));
        }
        QFilter qFilter = new QFilter("sourceid", "in", ids);
        // For the other keys, which carry no wildcard, like behaves as an equality match on
        // sourcetype.
        qFilter.and("sourcetype", "like", sourceBill);
        DeleteServiceHelper.delete("fa_rpt_mediate", qFilter.toArray());
    }

    /**
     * 填充资产交易中间表数据
     */
    private static void initRptMediateBill(DynamicObject rptMediate, String sourceType, Long sourceBillId, String sourceBillNo, Long orgId, Long dpreuseId, Long currencyId, Long periodId,
                                          DynamicObject realCard, String changeType, Long changeModeId, BigDecimal orignVal, BigDecimal dpreVal,
                                          BigDecimal decVal, Date createDate, Date accountDate, Long fincardId){
        // Callers pass a fresh row; every field is set from the arguments, and fields from the
        // real card are set only when a card is given.
        rptMediate.set("sourceid", sourceBillId);
        rptMediate.set("sourcebillno", sourceBillNo);
        rptMediate.set("org", orgId);
        rptMediate.set("depreuse", dpreuseId);
        rptMediate.set("currency", currencyId);
        rptMediate.set("period", periodId);
        if (realCard != null) {
            rptMediate.set("realcard", realCard.getLong("id"));
            Object assetcat = realCard.get("assetcat");
            // A loaded category object gives its id, while a Long such as the change-bill category
            // value is stored as it is; any other value, including null, leaves assetcat unset.
            if (assetcat instanceof DynamicObject) {
                rptMediate.set("assetcat", ((DynamicObject) assetcat).getLong("id"));
            }
            else if (assetcat instanceof Long) {
                rptMediate.set("assetcat", assetcat);
            }
            rptMediate.set("sourceflag", realCard.getString("sourceflag"));
            rptMediate.set("masterid", realCard.getLong("masterid"));
            rptMediate.set("assetnumber", realCard.getString("number"));
        }
        rptMediate.set("changetype", changeType);
        rptMediate.set("changemode", changeModeId);
        rptMediate.set("originalvalchg", orignVal);
        rptMediate.set("addupdepre", dpreVal);
        rptMediate.set("decvalchg", decVal);
        // sourcetype is whatever the caller passes, which is how change bills get
        // fa_change_assetcat or fa_change_value instead of their bill key.
        rptMediate.set("sourcetype", sourceType);
        rptMediate.set("createdate", createDate);
        rptMediate.set("accountingdate", accountDate);
        rptMediate.set("fincard", fincardId);
    }

    /**
     * Each map key is an old real card id and each value its replacement. Example: entry 100 to
     * 200 turns rows with frealcardid 100 into 200.
     */
    public static void updateRealcardId(Map<Object, Object> realCardIdMap) {
        List<Object[]> params = new ArrayList<>(realCardIdMap.size());
        for (Map.Entry<Object, Object> entry : realCardIdMap.entrySet()) {
            Object[] param = new Object[2];
            // The value comes first because it fills the SET placeholder, and the key second for
            // the WHERE placeholder.
            param[0] = entry.getValue();
            param[1] = entry.getKey();
            params.add(param);
        }
        String sql = "update t_fa_rpt_mediate set frealcardid = ? where frealcardid = ?";
        DB.executeBatch(DBRoute.of("fa"), sql, params);
    }
}
