/*
 * Builds fixed-asset clearing bills from apply, dispatch or lease-contract source bills by pairing
 * a ClearBillHDGenerator with a matching convertor, and recomputes each clearing entry's
 * depreciation and net values before save. resetBeforeSave groups the entries by depreciation use
 * and accounting period. For each group it first collects financial cards adjusted in that period,
 * then runs a pre-period depreciation for the remaining cards, then loads the current financial
 * cards for those that got no pre-depreciation result. It then fills each entry from the first
 * source holding its depreuse_number key, derives the net amount, may cap the cleared pre-residual
 * value, and for cross-org dispatch copies the net amount into clearing income. getFinCardDys and
 * getFinRowIndex are package-level helpers keyed on each entry's real-card master id.
 */
package kd.fi.fa.business.clear;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.DispatchtypeEnum;
import kd.fi.fa.business.clear.convertor.ApplyClearBill2ClearBillConvertor;
import kd.fi.fa.business.clear.convertor.DispatchBill2ClearBillConvertor;
import kd.fi.fa.business.clear.convertor.LeaseContract2ClearBillConvertor;
import kd.fi.fa.business.constants.FaClearSourceEnum;
import kd.fi.fa.business.dao.factory.FaBaseDaoFactory;
import kd.fi.fa.business.depretask.DailyDepreImpl;
import kd.fi.fa.business.enums.ClearMethodAccumDepre;
import kd.fi.fa.business.utils.CompFieldsValuesUtils;
import kd.fi.fa.business.utils.FaConstants;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.FaCurrencyUtil;

public class ClearBillGenerateFacade {
    private static final Log log = LogFactory.getLog(ClearBillGenerateFacade.class);
    /**
     * Financial-card columns loaded by both the adjustment lookup and the no-result lookup;
     * bizperiod is read later to decide whether an adjusted card's monthly depreciation belongs to
     * the clearing period.
     */
    static String selectFinPreFields = Fa.comma("number", "monthdepre", "accumdepre", "depredamount", "bizperiod");
    /**
     * Asset-book columns used to map each depreciation use to its period type.
     */
    static String selectBookFields = Fa.comma("depreuse", "periodtype");
    /**
     * Clear sources for which resetBeforeSave skips every depreciation lookup and zeroes the
     * entry's accumulated depreciation.
     */
    private static final List<String> SPLIT_MERGE_FLAG;

    static {
        SPLIT_MERGE_FLAG =
            Arrays.asList(FaClearSourceEnum.MERGE.name(), FaClearSourceEnum.SPLIT.name());
    }

    /**
     * The entity name tells the generator which source bill type billPK refers to; the convertor
     * maps that source onto a clearing bill.
     */
    public void generateClearBillByApply(Object billPK) {
        IClearBillGenerator generator =
            new ClearBillHDGenerator(new ApplyClearBill2ClearBillConvertor());
        generator.generate(billPK, "fa_clearapplybill");
    }

    /**
     * Same pattern as the apply path, but from a dispatch bill; resetBeforeSave later checks the
     * DISPATCH source to set cross-org clearing income.
     */
    public void generateClearBillByDispt(Object billPK) {
        IClearBillGenerator generator =
            new ClearBillHDGenerator(new DispatchBill2ClearBillConvertor());
        generator.generate(billPK, "fa_dispatch");
    }

    /**
     * Unlike the apply and dispatch paths, the lease convertor is built with the change mode id
     * and termination date, so the generator receives those values through it.
     */
    public void generateClearBillByLease(long billPk, long changeModeId,
        Date leaseTerminationDate) {
        LeaseContract2ClearBillConvertor convertor =
            new LeaseContract2ClearBillConvertor(changeModeId, leaseTerminationDate);
        ClearBillHDGenerator generator = new ClearBillHDGenerator(convertor);
        generator.generate(billPk, "fa_lease_contract");
    }

    /**
     * Recomputes depreciation-related fields on every detail entry in place. Throws KDBizException
     * when an entry's bizdate falls in no non-adjustment period of its book's period type, or when
     * an entry that is not split or merge finds no depreciation data in any source.
     */
    public Map<String, String> resetBeforeSave(DynamicObject clearBillDy, boolean needLog) {
        DynamicObjectCollection clearEntries = clearBillDy.getDynamicObjectCollection("detail_entry");
        List<DynamicObject> finCards = clearEntries.stream()
            .map(v -> v.getDynamicObject("fincard")).collect(Collectors.toList());
        Map<String, BigDecimal[]> preDepreResult;
        String clearSource = clearBillDy.getString("clearsource");
        // Pre-depreciation results keyed depreuseId_number; each array holds accumulated
        // depreciation, depreciated amount and net amount in that order, and
        // resetClearPreresidualVal reads index 2.
        preDepreResult = new HashMap(16);

        Map<Long, List<DynamicObject>> grp =
            finCards.stream().collect(Collectors.groupingBy((v) -> v.getLong("assetbook_id")));
        Set<Map.Entry<Long, List<DynamicObject>>> entrySet = grp.entrySet();
        Map<String, String> logMap = new HashMap(entrySet.size(), 1.0f);
        // Only books of the bill's org are read; if two books share a depreciation use, the later
        // row's period type overwrites the earlier one.
        Map<Long, Long> depreuseId2PeroidTypeId = new HashMap(3, 1.0f);
        QFilter[] bookFilters = new QFilter[1];
        bookFilters[0] =
            new QFilter("org", "=", clearBillDy.getLong("org.id"));
        DynamicObjectCollection books = QueryServiceHelper.query("fa_assetbook", selectBookFields, bookFilters);
        for (DynamicObject book : books) {
            depreuseId2PeroidTypeId.put(book.getLong("depreuse"),
                book.getLong("periodtype"));
        }
        Map<Long, DynamicObject> periodId2Period = new HashMap(16);

        // 对明细按 折旧使用情况_期间 组成key
        Map<String, Set<DynamicObject>> depreUseIdPeriodid2ClearEntry = new HashMap(16);
        for (DynamicObject clearEntry : clearEntries) {
            DynamicObject finCard = clearEntry.getDynamicObject("fincard");
            Long depreUseId = finCard.getLong("depreuse.id");
            Date bizdate = clearEntry.getDate("bizdate");
            Long typeId = depreuseId2PeroidTypeId.get(depreUseId);
            DynamicObject periodDy = null;
            // This reuses a period already loaded when it has the book's period type and its begin
            // and end dates cover bizdate, which saves a query for entries in the same period. The
            // loop does not break, so the
            // last match wins.
            for (DynamicObject period : periodId2Period.values()) {
                if (Long.valueOf(period.getLong("periodtype.id")).equals(typeId)
                    && period.getDate("begindate").compareTo(bizdate) <= 0
                    && bizdate.compareTo(period.getDate("enddate")) <= 0) {
                    periodDy = period;

                }

            }
            // A period is fetched from bd_period only when no cached period covers bizdate, so
            // entries falling in the same period of the same period type cost one lookup.
            if (periodDy == null) {
                QFilter[] periodFilters = new QFilter[4];
                periodFilters[0] = new QFilter("periodtype", "=", typeId);
                periodFilters[1] = new QFilter("isadjustperiod", "=", "0");
                periodFilters[2] = new QFilter("begindate", "<=", bizdate);
                periodFilters[3] = new QFilter("enddate", ">=", bizdate);
                Map<Object, DynamicObject> periodDyMap =
                    BusinessDataServiceHelper.loadFromCache("bd_period", periodFilters);
                if (periodDyMap != null && periodDyMap.size() > 0) {
                    Collection<DynamicObject> periodDyMapValues = periodDyMap.values();
                    // When several periods match, the first value of the returned map is used and
                    // cached under its id for later entries.
                    DynamicObject[] periodDyMapArray = periodDyMapValues.toArray(new DynamicObject[1]);
                    periodDy = periodDyMapArray[0];
                    periodId2Period.put(periodDy.getLong("id"), periodDy);
                } else {
                    throw new KDBizException(String.format(
                        ResManager.loadKDString("日期“%s”获取会计期间为空。", "ClearBillGenerateFacade_0", "fi-fa-business", new Object[0]), bizdate));
                }
            }
            // The key joins two numeric ids with one underscore, so split("_") in the next loop
            // yields exactly the depreciation use and the period id.
            String depreUseIdPeriodid = depreUseId + "_" + periodDy.getLong("id");
            Set<DynamicObject> clearEntrySet = depreUseIdPeriodid2ClearEntry.get(depreUseIdPeriodid);
            if (clearEntrySet == null) {
                clearEntrySet = new HashSet(256);
                depreUseIdPeriodid2ClearEntry.put(depreUseIdPeriodid, clearEntrySet);
            }
            clearEntrySet.add(clearEntry);

        }
        // 本次清理过程中调整过的折旧数据集合  key：折旧使用情况_卡片编号
        Map<String, DynamicObject> fromAdjustFinResultMap = new HashMap(256, 1.0f);
        // 本次清理过程中没有调整过的折旧数据集合  key：折旧使用情况_卡片编号
        Map<String, DynamicObject> fromFinResultMap = new HashMap(16);

        // For split or merge sources all three result maps stay empty; the per-entry loop handles
        // those sources before it consults any map.
        if (!SPLIT_MERGE_FLAG.contains(clearSource)) {
            for (Map.Entry<String, Set<DynamicObject>> clearEntrySetEntry : depreUseIdPeriodid2ClearEntry
                .entrySet()) {
                Long orgId = clearBillDy.getLong("org.id");
                String key = clearEntrySetEntry.getKey();
                String[] KeyArr = key.split("_");
                // Recover the depreciation use and period id that the grouping key was built from.
                Long depreUseId = Long.valueOf(KeyArr[0]);
                Long periodId = Long.valueOf(KeyArr[1]);
                Set<DynamicObject> dpClearEntrySet = clearEntrySetEntry.getValue();
                // 调整过折旧的卡片，进行预折旧时不再处理
                handleAdjustData(orgId, depreUseId, periodId, clearBillDy, dpClearEntrySet,
                    fromAdjustFinResultMap);
                log.info("clearpreresult,handleAdjustData:fromFinResultMap:"
                    + fromAdjustFinResultMap.keySet().toString());
                // 处理没有调整过的折旧数据
                DynamicObject clearPrePeriod = periodId2Period.get(periodId);
                // fromAdjustFinResultMap is passed as the exclusion set, so cards already found
                // adjusted are not pre-depreciated; the returned set holds card numbers with
                // neither an adjustment nor a pre-depreciation result.
                Set<String> clearDepreNumberSetNO = handleClearPreDepreData(orgId, depreUseId, periodId, clearPrePeriod, clearBillDy,
                        dpClearEntrySet, fromAdjustFinResultMap, preDepreResult);
                log.info("clearpreresult,handleClearPreDepreData:preDepreResult:"
                    + preDepreResult.keySet().toString());
                // Those leftover numbers are loaded from fa_card_fin into fromFinResultMap, which
                // accumulates across all groups.
                handleClearPreDepreNoReturnData(orgId, depreUseId, clearDepreNumberSetNO, fromFinResultMap);
                log.info("clearpreresult,handleClearPreDepreNoReturnData:fromFinResultMap:"
                    + fromFinResultMap.keySet().toString());
            }
        }
        DynamicObjectCollection clearBillEntrys = clearBillDy.getDynamicObjectCollection("detail_entry");
        for (DynamicObject clearBillEntry : clearBillEntrys) {
            DynamicObject finCard = clearBillEntry.getDynamicObject("fincard");
            long finCardId = finCard.getLong("id");
            DynamicObject basecurrency = clearBillEntry.getDynamicObject("basecurrency");
            if (basecurrency == null) {
                Long basecurrencyId = clearBillEntry.getLong("basecurrency_id");
                // Fallback when the entry carries only the currency id; the currency is needed for
                // amount rounding below.
                basecurrency = FaBaseDaoFactory.getInstance("bd_currency").queryOne(basecurrencyId);
            }
            // 折旧使用情况_卡片编号
            Long depreUseId = finCard.getLong("depreuse.id");
            String number = finCard.getString("number");
            // Same depreuseId_number format as the keys of all three result maps.
            String key = depreUseId + "_" + number;

            BigDecimal clearAccumDepre = BigDecimal.ZERO;
            BigDecimal clearDepreAmount = BigDecimal.ZERO;
            BigDecimal clearRate = clearBillEntry.getBigDecimal("clearrate");
            // Precedence: split or merge first, then adjusted cards, then current financial cards,
            // then pre-depreciation results; exactly one branch applies or the entry fails.
            if (SPLIT_MERGE_FLAG.contains(clearSource)) {
                clearBillEntry.set("addupdepre", new BigDecimal(0));
                clearBillEntry.set("clearmethod", ClearMethodAccumDepre.MERGE);
                clearBillEntry.set("isadjustdepre", "0");
            } else if (fromAdjustFinResultMap.get(key) != null) {
                BigDecimal accumDep = fromAdjustFinResultMap.get(key).getBigDecimal("accumdepre");
                BigDecimal monthdepre = fromAdjustFinResultMap.get(key).getBigDecimal("monthdepre");
                BigDecimal depReAmount =
                    fromAdjustFinResultMap.get(key).getBigDecimal("depredamount");

                // Example: accumdepre 1000 with clearrate 0.5 gives addupdepre 500, rounded to the
                // base currency's amount precision.
                accumDep = FaCurrencyUtil.parseByCurAmtPrecision(basecurrency,
                    accumDep.multiply(clearRate));
                clearBillEntry.set("addupdepre", accumDep);
                Long clearperiodId = clearBillDy.getLong(Fa.id("clearperiod"));
                Long bizdatePeriodId = fromAdjustFinResultMap.get(key).getLong("bizperiod.id");
                // Adjustment data is loaded for the period covering the entry's bizdate; only when
                // that period equals the bill's clearing period is the month's depreciation
                // flagged as adjusted for the current period.
                if (clearperiodId.longValue() == bizdatePeriodId.longValue()) {
                    clearBillEntry.set("isadjustdepre", "1");
                    clearBillEntry.set("monthadjustdepreforcur", monthdepre);
                }

                clearAccumDepre = accumDep;
                clearDepreAmount = depReAmount;
                clearBillEntry.set("clearmethod", ClearMethodAccumDepre.ADJ);

            } else if (fromFinResultMap.get(key) != null) {
                BigDecimal accumDep = fromFinResultMap.get(key).getBigDecimal("accumdepre");
                BigDecimal monthdepre = fromFinResultMap.get(key).getBigDecimal("monthdepre");
                BigDecimal depReAmount =
                    fromFinResultMap.get(key).getBigDecimal("depredamount");

                accumDep = FaCurrencyUtil.parseByCurAmtPrecision(basecurrency,
                    accumDep.multiply(clearRate));
                clearBillEntry.set("addupdepre", accumDep);
                // Unlike the adjusted branch, monthly depreciation is copied here without a period
                // check, and isadjustdepre is left untouched.
                clearBillEntry.set("monthadjustdepreforcur", monthdepre);

                // 账面累计折旧
                clearAccumDepre = accumDep;
                clearDepreAmount = depReAmount;
                clearBillEntry.set("clearmethod", ClearMethodAccumDepre.FIN);

            }
            // 预提和预折旧数据先存在 preDepreResult 中
            else if (preDepreResult.get(key) != null) {
                BigDecimal[] clearDepreArr = preDepreResult.get(key);
                // 账面累计折旧
                clearAccumDepre = clearDepreArr[0];
                // The clearing rate scales the pre-depreciated accumulated value, while the
                // depreciated amount at index 1 is taken unscaled, as in the other branches.
                clearAccumDepre = FaCurrencyUtil.parseByCurAmtPrecision(basecurrency,
                    clearAccumDepre.multiply(clearRate));

                clearDepreAmount = clearDepreArr[1];

                clearBillEntry.set("addupdepre",
                    FaCurrencyUtil.parseByCurAmtPrecision(basecurrency, clearAccumDepre));
                clearBillEntry.set("clearmethod", ClearMethodAccumDepre.PRE);
            } else {
                // Reached when the entry's key appears in none of the maps; the message reports
                // the financial card id and the real card number.
                DynamicObject realCard = clearBillEntry.getDynamicObject("realcard");
                throw new KDBizException(String.format(ResManager.loadKDString(
                    "程序异常：财务卡片ID[%1$s],number[%2$s]没有折旧预提金额",
                    "ClearBillGenerateFacade_1", "fi-fa-business", new Object[0]),
                    finCardId, realCard.getString("number")));
            }
            clearBillEntry.set("depredamount", clearDepreAmount);

            // 账面净值
            BigDecimal clearOriValue = clearBillEntry.getBigDecimal("assetvalue");
            // Example: assetvalue 10000, cleared accumulated depreciation 500 and decval 200 give
            // netamount 9300. For split or merge, clearAccumDepre stays zero, so net is assetvalue
            // minus decval.
            BigDecimal clearNetWorth = clearOriValue.subtract(clearAccumDepre);
            BigDecimal clearNetAmount = clearNetWorth.subtract(clearBillEntry.getBigDecimal("decval"));

            clearBillEntry.set("netamount", FaCurrencyUtil.parseByCurAmtPrecision(basecurrency, clearNetAmount));
            clearBillEntry.set("compfieldsv",
                CompFieldsValuesUtils.genCompfieldsvStyleS1(finCard));
            // Only partial clearing adjusts the cleared pre-residual value; the pre-depreciation
            // array is passed when present, otherwise null.
            if (!clearBillEntry.getBoolean("isclearall")) {
                resetClearPreresidualVal(finCard, clearBillEntry, clearBillDy.getString("billno"), preDepreResult.get(key));
            }
            // 跨核算主体的调拨，清理收入取清理净额
            String source = clearBillDy.getString("clearsource");
            if (source != null && "DISPATCH".equals(source)) {
                long sourceBillId = clearBillDy.getLong("srcbill");
                if (sourceBillId != 0) {
                    String selectfields = "id,inorg,org,dispatchtype";
                    DynamicObject dispatchBill = QueryServiceHelper.queryOne("fa_dispatch",
                        selectfields, new QFilter[] {new QFilter("id", "=", sourceBillId)});
                    long orgId = 0;
                    long inorgId = 0;
                    String dispatchtype = "";
                    if (dispatchBill != null) {
                        orgId = dispatchBill.getLong("org");
                        inorgId = dispatchBill.getLong("inorg");
                        dispatchtype = dispatchBill.getString("dispatchtype");
                    }
                    // If the dispatch bill is not found, both ids stay 0 and the dispatch is
                    // treated as same-org.
                    Boolean isCrossOrg = orgId != inorgId;
                    // Clearing income equals the rounded netamount only for a cross-org dispatch
                    // of type A.
                    if (isCrossOrg && DispatchtypeEnum.A.name().equals(dispatchtype)) {
                        clearBillEntry.set("clearincome", clearBillEntry.get("netamount"));
                    }
                }
            }
        }
        return logMap;
    }

    /**
     * 处理清理预残值
     * 如果清理后剩余净额<剩余预残值，那么清理预残值设置为本次清理的净额
     */
    private void resetClearPreresidualVal(DynamicObject finCard, DynamicObject clearBillEntry,
        String clearBillNo, BigDecimal[] clearDepreArr) {
        // 账面净额
        DynamicObject baseCurrency = clearBillEntry.getDynamicObject("basecurrency");
        // The net amount before clearing comes from the financial card, but is replaced by the
        // pre-depreciation net amount (index 2) when the entry has a pre-depreciation result.
        BigDecimal befNetAmount = finCard.getBigDecimal("netamount");
        if (clearDepreArr != null) {
            befNetAmount = clearDepreArr[2];
        }
        // 预残值
        BigDecimal befPreresidualVal =
            finCard.getBigDecimal("preresidualval");
        // 本次清理的卡片的净额
        BigDecimal clearNetAmount = clearBillEntry.getBigDecimal("netamount");
        // 本次清理的卡片的预残值
        BigDecimal clearPreresidualVal = clearBillEntry.getBigDecimal("preresidualval");
        // 剩余净额 = 账面净额 - 清理的净额
        BigDecimal restOfNetAmount = FaCurrencyUtil
            .parseByCurAmtPrecision(baseCurrency, befNetAmount.subtract(clearNetAmount));
        // 剩余预残值 = 预残值- 清理的预残值
        BigDecimal restOfPreresidualVal = FaCurrencyUtil.parseByCurAmtPrecision(baseCurrency,
            befPreresidualVal.subtract(clearPreresidualVal));
        // Example: net 5000 minus cleared net 3000 leaves 2000; pre-residual 2500 minus cleared
        // 200 leaves 2300. Because 2000 < 2300, the cleared pre-residual becomes 3000.
        if (restOfNetAmount.compareTo(restOfPreresidualVal) < 0) {
            clearBillEntry.set("preresidualval", clearNetAmount);
            log.info(
                "卡片[{}]做完清理单[{}]之后，剩余净额[{}]<剩余净残值[{}]，需要将清理净残值设置为[{}]",
                finCard.getString("number"), clearBillNo,
                restOfNetAmount, restOfPreresidualVal, clearNetAmount);
        }
    }

    /**
     * 本次清理过程中没有调整过的折旧数据集合  key：折旧使用情况_卡片编号
     */
    private void handleClearPreDepreNoReturnData(Long orgId, Long depreUseId, Set<String> clearDepreNumberSetNO,
        Map<String, DynamicObject> fromFinResultMap) {
        // Nothing to load when every card in the group was adjusted or pre-depreciated.
        if (clearDepreNumberSetNO.size() == 0) {
            return;
        }
        QFilter[] finNoClearPreFilters = new QFilter[4];
        finNoClearPreFilters[0] =
            new QFilter("number", "in", clearDepreNumberSetNO.toArray());
        finNoClearPreFilters[1] = new QFilter("org", "=", orgId);
        finNoClearPreFilters[2] = new QFilter("depreuse", "=", depreUseId);
        // Only financial-card rows whose endperiod equals this fixed value are loaded.
        finNoClearPreFilters[3] = new QFilter("endperiod", "=", 99999999999L);
        DynamicObject[] finDy4NoClearPre = BusinessDataServiceHelper.load("fa_card_fin",
            selectFinPreFields, finNoClearPreFilters);
        for (DynamicObject fin : finDy4NoClearPre) {
            // If several loaded rows share a card number, the later row overwrites the earlier one
            // under the same key.
            fromFinResultMap.put(depreUseId + "_" + fin.getString("number"),
                fin);
        }
    }

    /**
     * 对没有调整过折旧的卡片进行预折旧，结果放入 preDepreResult  key：折旧使用情况_卡片编号
     * 返回没有预折旧结果的卡片编号
     */
    private Set<String> handleClearPreDepreData(Long orgId, Long depreUseId, Long periodId,
        DynamicObject clearPrePeriod, DynamicObject clearBillDy, Set<DynamicObject> dpClearEntrySet,
        Map<String, DynamicObject> fromFinResultMap, Map<String, BigDecimal[]> preDepreResult) {
        // 已调整过折旧的卡片不参与预折旧
        Set<String> noAjustDepreSystemResultKeySet = fromFinResultMap.keySet();
        // Card numbers to pre-depreciate: every card in the group except those already keyed in
        // the adjustment map.
        Set<String> clearDepreNumberSet = new HashSet(dpClearEntrySet.size(), 1.0f);
        // realIdSet receives every entry's real card, including adjusted ones, while the number
        // set excludes adjusted cards.
        Set<Long> realIdSet = new HashSet(dpClearEntrySet.size());
        Map<Long, Date> realMasterId2Bizdate = new HashMap(dpClearEntrySet.size(), 1.0f);
        for (DynamicObject dpClearEntry : dpClearEntrySet) {
            DynamicObject finCard = dpClearEntry.getDynamicObject("fincard");
            String depreUseIdNumber = finCard.getLong("depreuse.id") + "_"
                + finCard.getString("number");
            if (!noAjustDepreSystemResultKeySet.contains(depreUseIdNumber)) {
                clearDepreNumberSet.add(finCard.getString("number"));
            }
            DynamicObject realCard = dpClearEntry.getDynamicObject("realcard");
            Long realCardId = (Long) realCard.getPkValue();
            realIdSet.add(realCardId);
            Date bizDate = dpClearEntry.getDate("bizdate");
            // Truncates bizdate to midnight in the default time zone; setting only the nonzero
            // fields gives the same result as setting all four.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(bizDate);
            if (calendar.get(Calendar.HOUR_OF_DAY) != 0) {
                calendar.set(Calendar.HOUR_OF_DAY, 0);
            }
            if (calendar.get(Calendar.MINUTE) != 0) {
                calendar.set(Calendar.MINUTE, 0);
            }
            if (calendar.get(Calendar.SECOND) != 0) {
                calendar.set(Calendar.SECOND, 0);
            }
            if (calendar.get(Calendar.MILLISECOND) != 0) {
                calendar.set(Calendar.MILLISECOND, 0);
            }
            // Keyed by the real card's primary key, the same value placed in realIdSet.
            realMasterId2Bizdate.put(realCardId, calendar.getTime());
        }

        DailyDepreImpl dailyDepreImpl = new DailyDepreImpl(Boolean.FALSE, "fa_clearbill");
        // The result is keyed by card number; each value map is read for accumdepre, depredamount
        // and netamount.
        Map<String, Map<String, Object>> clearDepreResult = dailyDepreImpl.clearPrePeriodDepe(
            orgId,
            depreUseId, clearPrePeriod, clearDepreNumberSet, realIdSet, realMasterId2Bizdate);
        Set<String> haveResultNumberSet = new HashSet(16);
        for (Map.Entry<String, Map<String, Object>> clearDepreResultEntry : clearDepreResult
            .entrySet()) {
            Map<String, Object> clearDepreResultMap = clearDepreResultEntry.getValue();
            BigDecimal accumdepre = (BigDecimal) clearDepreResultMap.get("accumdepre");
            BigDecimal depredamount = (BigDecimal) clearDepreResultMap.get("depredamount");
            BigDecimal netAmount = (BigDecimal) clearDepreResultMap.get("netamount");
            haveResultNumberSet.add(clearDepreResultEntry.getKey());
            preDepreResult.put(depreUseId + "_" + clearDepreResultEntry.getKey(), new BigDecimal[] { accumdepre, depredamount, netAmount });
        }
        // What remains are requested numbers without a result; numbers returned but not requested
        // are still stored in preDepreResult.
        clearDepreNumberSet.removeAll(haveResultNumberSet);
        return clearDepreNumberSet;

    }

    /**
     * 本次清理过程中调整过的折旧数据集合  key：折旧使用情况_卡片编号
     */
    private void handleAdjustData(Long orgId, Long depreUseId, Long periodId,
        DynamicObject clearBillDy, Set<DynamicObject> dpClearEntrySet,
        Map<String, DynamicObject> fromFinResultMap) {

        // Master ids of the group's real cards, used to limit the adjustment query.
        Set<Long> dpMasterIdSet = new HashSet(dpClearEntrySet.size(), 1.0f);
        for (DynamicObject dpClearEntry : dpClearEntrySet) {
            DynamicObject realCard = dpClearEntry.getDynamicObject("realcard");
            Long masterId = realCard.getLong("masterid");
            dpMasterIdSet.add(masterId);
        }
        // Skips the query when the group has no entries.
        if (dpMasterIdSet.size() == 0) {
            return;
        }
        // 取出本次期间的进行过调整的原始卡ID
        SqlBuilder sbSqlAdjust = new SqlBuilder();
        // Selects real-card ids from adjustment entries whose bill matches the org, depreciation
        // use and period; the ids are bound as parameters.
        sbSqlAdjust.append(
            "SELECT d.frealcardid realcardid  FROM t_fa_depreadjustbill m,t_fa_depreadjustentry d where m.fid = d.fid ");
        sbSqlAdjust.append(" and m.forgid = ? ", orgId);
        sbSqlAdjust.append(" and m.fdepreuseid = ? ", depreUseId);
        sbSqlAdjust.append(" and m.fperiodid  = ? ", periodId);
        sbSqlAdjust.appendIn(" and d.frealcardid ", dpMasterIdSet.toArray());
        Set<Long> adjustRealSet = new HashSet(dpMasterIdSet.size());
        // The try-with-resources block closes the DataSet after its rows are read.
        try (
            DataSet adjustDS = DB.queryDataSet("resetBeforeSaveQueryAdjustRealIds", FaConstants.faDBRoute, sbSqlAdjust);) {
            for (Row row : adjustDS) {
                adjustRealSet.add(row.getLong("realcardid"));
            }
        }
        // With no adjustments in this period, the shared map is left unchanged.
        if (adjustRealSet.size() == 0) {
            return;
        }
        QFilter[] finAjustFilters = new QFilter[4];
        finAjustFilters[0] =
            new QFilter("realcardmasterid", "in", adjustRealSet.toArray());
        finAjustFilters[1] = new QFilter("org", "=", orgId);
        finAjustFilters[2] = new QFilter("depreuse", "=", depreUseId);
        // Loads the financial-card rows for the group's period; results are keyed depreuse_number,
        // and a later group with the same key overwrites an earlier one.
        finAjustFilters[3] = new QFilter("bizperiod", "=", periodId);
        DynamicObject[] finDy4Adjust = BusinessDataServiceHelper.load("fa_card_fin",
            selectFinPreFields, finAjustFilters);
        for (DynamicObject fin : finDy4Adjust) {
            fromFinResultMap.put(depreUseId + "_" + fin.getString("number"),
                fin);
        }

    }

    /**
     * Loads financial cards for the distinct master ids of the entries' real cards through the
     * apply convertor's query; a bill with no entries gets an empty array without a query.
     */
    DynamicObject[] getFinCardDys(DynamicObject clearBillDy) {
        DynamicObjectCollection clearBillEntrys =
            clearBillDy.getDynamicObjectCollection("detail_entry");
        if (clearBillEntrys == null || clearBillEntrys.size() == 0) {
            return new DynamicObject[0];
        }
        // 真实卡片
        Set<Object> readCardIds = new HashSet<>();
        for (DynamicObject clearBillEntry : clearBillEntrys) {
            readCardIds.add(clearBillEntry.get("realcard.masterid"));
        }
        ApplyClearBill2ClearBillConvertor convertor = new ApplyClearBill2ClearBillConvertor();
        DynamicObject[] result = convertor.queryFinCards(readCardIds);
        return result;
    }

    /**
     * Maps "masterid,depreuse_id" to the entry's row index; duplicate keys keep the last index,
     * and a bill with no entries gets an empty map.
     */
    Map<String, Integer> getFinRowIndex(DynamicObject clearBillDy) {
        DynamicObjectCollection clearBillEntrys =
            clearBillDy.getDynamicObjectCollection("detail_entry");
        if (clearBillEntrys == null || clearBillEntrys.size() == 0) {
            return new HashMap<>(0);
        }
        int size = clearBillEntrys.size();
        Map<String, Integer> result = new HashMap<>(size, 1.0f);
        for (int index = 0; index < size; index++) {
            DynamicObject clrEntry = clearBillEntrys.get(index);
            String key = String.format("%s,%s", clrEntry.get("realcard.masterid"),
                clrEntry.get("depreuse_id"));
            result.put(key, index);
        }
        return result;
    }

}
