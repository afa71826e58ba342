/*
 * Builds the lookups a busy-record service needs for fixed-asset bills. It finds which orgs have
 * the START_BUSY_RECORD_PERIOD bill parameter and which period type each org and depreciation-use
 * book runs on. For each card master id it maps depreciation use to period id. The two per-bill
 * builders read one entry collection, chosen by entity name from a static map on
 * AbstractBusyRecordServicePlugin. They take periods straight from bill fields, or, for department
 * change and dispatch bills, resolve the bill date through getPeriodId against the books map.
 * Callers build that map first and pass one period cache through every call.
 */
package kd.fi.fa.business.busyrecord.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.busyrecord.AbstractBusyRecordServicePlugin;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.PeriodUtil;

/**
 * Holds only static helpers; the period cache is the only state that outlives a call, and the
 * caller owns it.
 */
public class BusyChgCommUtils {

    //是否存在期间参数：START_BUSY_RECORD_PERIOD
    public static Set<Long> getOrgSet4ExestedInParam(DynamicObject[] bills) {
        // An empty bills array yields this empty mutable set.
        Set<Long> orgSet4ExestedInParam = new HashSet(8);
        final Set<Long> orgSet4Select = new HashSet(8);
        for (final DynamicObject bill : bills) {
            orgSet4Select.add(bill.getLong("org.id"));
        }
        // With no org ids the query is skipped entirely.
        if (orgSet4Select.size() == 0) return orgSet4ExestedInParam;
        final QFilter[] billParamFilters = {new QFilter("org", "in", orgSet4Select), new QFilter("param", "=", "START_BUSY_RECORD_PERIOD")};
        // Only the org column is read, and the set keeps an org once even if it has several
        // matching parameter rows.
        final DynamicObjectCollection billParams = QueryServiceHelper.query("fa_billparam", "org", billParamFilters);
        billParams.stream().mapToLong((v) -> {
            return v.getLong("org");
        }).forEach(orgSet4ExestedInParam::add);
        return orgSet4ExestedInParam;
    }

    //获取组织下账簿对应的期间类型
    public static Map<Map<String, Long>, Long> getOrgDepreUseId2TypeIdMap(String entityName, DynamicObject[] bills) {
        Map<Map<String, Long>, Long> orgDepreUseId2TypeIdMap = new HashMap(8);
        // Only department change and dispatch bills resolve periods from dates, so every other
        // entity gets an empty map; the per-bill builders read this map only in those two
        // branches.
        if (!(entityName.equals("fa_change_dept") || entityName.equals("fa_dispatch")))
            return orgDepreUseId2TypeIdMap;

        final Set<Long> orgSet4Select = new HashSet(8);
        for (final DynamicObject bill : bills) {
            orgSet4Select.add(bill.getLong("org.id"));
        }

        final DynamicObjectCollection books = FaBizUtils.getAsstBookFieldsByOrg(orgSet4Select, "org,depreuse,periodtype");
        for (DynamicObject book : books) {
            // The key is a two-entry HashMap, so equality goes by content: two books with the same
            // org and depreuse give equal keys, and the later book's period type replaces the
            // earlier one.
            Map<String, Long> orgDepreUseIdKey = new HashMap(8);
            orgDepreUseIdKey.put("orgId", book.getLong("org"));
            orgDepreUseIdKey.put("useId", book.getLong("depreuse"));
            orgDepreUseId2TypeIdMap.put(orgDepreUseIdKey, book.getLong("periodtype"));
        }
        return orgDepreUseId2TypeIdMap;
    }

    /**
     * Tries three sources in order: the cache entry for this type and day, then any cached period
     * of the type whose begin or end equals the date or that strictly contains it, then a query.
     * It returns 0 when none is found. For type 7 the cache key is "7_" followed by the date as
     * yyyy-MM-dd.
     */
    public static Long getPeriodId(Long typeId, Date changeDate, Map<String, DynamicObject> typeIDDate2PeriodMap) {
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        DynamicObject period = typeIDDate2PeriodMap.get(typeId + "_" + format.format(changeDate));
        if (period != null) {
            return period.getLong("id");
        } else {
            for (DynamicObject periodv : typeIDDate2PeriodMap.values()) {
                Long periodTypeId = periodv.getLong("periodtype");
                if (typeId.longValue() != periodTypeId.longValue()) continue;
                final Date beginDate = periodv.getDate("begindate");
                final Date enddate = periodv.getDate("enddate");
                // Both boundary instants count as inside the period; the strict before and after
                // test covers the dates between them.
                if (beginDate.equals(changeDate) || enddate.equals(changeDate)) {
                    return periodv.getLong("id");
                } else if (beginDate.before(changeDate) && enddate.after(changeDate)) {
                    return periodv.getLong("id");
                }
            }
            // Only a queried period is cached under the day key. A period found by the scan is
            // returned without adding a key, so a later call for that day scans again.
            DynamicObject periodfdb = PeriodUtil.getPeriodByDate(changeDate, "id,periodtype,begindate,enddate", typeId);
            if (periodfdb != null) {
                typeIDDate2PeriodMap.put(typeId + "_" + format.format(changeDate), periodfdb);
                return periodfdb.getLong("id");
            }
        }
        // 0 means no period; callers still store it unless the depreuse id is also 0.
        return 0L;
    }

    /**
     * @param bill                            单据
     * @param entityName                      单据标识
     * @param orgDepreUseId2TypeIdMap         账簿Id vs账簿期间类型map
     * @param typeIDDate2PeriodMap            期间类型+date的期间对象map
     */
    public static Map<Long, Map<Long, Long>> getCommMasterId2depreUseId2PeriodId(DynamicObject bill, String entityName,
                                                                                 Map<Map<String, Long>, Long> orgDepreUseId2TypeIdMap,
                                                                                 Map<String, DynamicObject> typeIDDate2PeriodMap) {
        // The bill must carry the entry collection that the plugin's map names for this entity.
        final String entryName = AbstractBusyRecordServicePlugin.entity2Entry4PeriodchgMap.get(entityName);
        final DynamicObjectCollection entryDataList = bill.getDynamicObjectCollection(entryName);
        Map<Long, Map<Long, Long>> masterId2depreUseId2PeriodIdMap = new HashMap<>(entryDataList.size() * 3);

        for (DynamicObject entryData : entryDataList) {
            // An entity outside the switch keeps masterId 0, so all its rows are skipped.
            Long masterId = 0L;
            switch (entityName) {
                case "fa_change_dept":
                    masterId = entryData.getLong("realcardmasterid");
                    break;
                case "fa_clearbill":
                    masterId = entryData.getLong("realcardmasterid");
                    break;
                case "fa_asset_devalue":
                    masterId = entryData.getLong("realcardmasterid");
                    break;
                case "fa_assetsplitbill":
                    // Split bills take the master id from the bill header, so every row feeds the
                    // same inner map.
                    masterId = bill.getLong("split_realcard.masterid");
                    break;
                case "fa_mergebill":
                    masterId = entryData.getLong("inrealcardmasterid");
                    break;
                case "fa_restartrealbill":
                    masterId = entryData.getLong("realcard.masterid");
                    break;
            }

            if (masterId == 0L) continue;

            // Rows with the same master id share one inner map, and a later row with the same
            // depreuse overwrites the earlier period. The inner map is created before the zero
            // checks below, so a master id can end up mapped to an empty map.
            Map<Long, Long> depreUserId2periodIdMap = masterId2depreUseId2PeriodIdMap.get(masterId);
            if(depreUserId2periodIdMap==null){
                depreUserId2periodIdMap=new HashMap<>(3,1f);
                masterId2depreUseId2PeriodIdMap.put(masterId,depreUserId2periodIdMap);
            }

            //部门变动
            if (entityName.equals("fa_change_dept")) {
                final String field = entryData.getString("field");
                // The field value is dot-separated and its first segment names the card entity. A
                // real-card change fills every book of the org; any other field fills only the
                // row's depreuse1 book.
                final String[] split = field.split("\\.");
                final boolean isReal = "fa_card_real".equals(split[0]);
                final Date changeDate = bill.getDate("changedate");
                if (isReal) {
                    Long depreUserId;
                    Long typeId;
                    // Only the books of this bill's org are visited.
                    for (Map.Entry<Map<String, Long>, Long> entry : orgDepreUseId2TypeIdMap.entrySet()) {
                        if (entry.getKey().get("orgId").longValue() != bill.getLong("org.id")) continue;
                        depreUserId = entry.getKey().get("useId");
                        typeId = entry.getValue();
                        Long periodId = getPeriodId(typeId, changeDate, typeIDDate2PeriodMap);
                        // A pair is dropped only when both ids are 0, so a book with no period on
                        // the change date is still stored with period 0.
                        if (depreUserId == 0L && periodId == 0L) continue;
                        depreUserId2periodIdMap.put(depreUserId, periodId);
                    }
                } else {
                    // Only the book whose depreuse equals depreuse1 is resolved. The loop stops at
                    // the first match and leaves the inner map untouched if none matches.
                    final Long depreUserId1 = entryData.getLong("depreuse1.id");
                    Long depreUserId2;
                    Long typeId;
                    for (Map.Entry<Map<String, Long>, Long> entry : orgDepreUseId2TypeIdMap.entrySet()) {
                        if (entry.getKey().get("orgId").longValue() != bill.getLong("org.id")) continue;
                        depreUserId2 = entry.getKey().get("useId");
                        if (depreUserId1.longValue() == depreUserId2.longValue()) {
                            typeId = entry.getValue();
                            Long periodId = getPeriodId(typeId, changeDate, typeIDDate2PeriodMap);
                            if (depreUserId1 == 0L && periodId == 0L) break;
                            depreUserId2periodIdMap.put(depreUserId1, periodId);
                            break;
                        }
                    }
                }
            } else if (entityName.equals("fa_clearbill")) {
                // The remaining bill kinds read the period straight from a bill header field,
                // keyed by the row's or the bill's depreuse.
                Long depreUserId = entryData.getLong("depreuse.id");
                Long periodId = bill.getLong("clearperiod.id");
                if (depreUserId == 0L && periodId == 0L) continue;
                depreUserId2periodIdMap.put(depreUserId, periodId);
            } else if (entityName.equals("fa_asset_devalue")) {
                Long depreUserId = bill.getLong("depreuse.id");
                Long periodId = bill.getLong("devalueperiod.id");
                if (depreUserId == 0L && periodId == 0L) continue;
                depreUserId2periodIdMap.put(depreUserId, periodId);
            } else if (entityName.equals("fa_assetsplitbill")) {
                Long depreUserId = entryData.getLong("bef_fincard.depreuse.id");
                Long periodId = bill.getLong("splitperiod.id");
                if (depreUserId == 0L && periodId == 0L) continue;
                depreUserId2periodIdMap.put(depreUserId, periodId);
            } else if (entityName.equals("fa_mergebill")) {
                Long depreUserId = entryData.getLong("indepreuse.id");
                Long periodId = bill.getLong("mergeperiod.id");
                if (depreUserId == 0L && periodId == 0L) continue;
                depreUserId2periodIdMap.put(depreUserId, periodId);
            } else if (entityName.equals("fa_restartrealbill")) {
                // Primitive longs here, so the zero test compares values directly.
                long depreUserId = entryData.getLong("entitydepreuse.id");
                long periodId = bill.getLong("restartperiod_id");
                if (depreUserId == 0L && periodId == 0L) continue;
                depreUserId2periodIdMap.put(depreUserId, periodId);
            }
        }
        return masterId2depreUseId2PeriodIdMap;
    }


    /**
     * Works like getCommMasterId2depreUseId2PeriodId, for depreciation-adjust and dispatch bills,
     * whose entry collection comes from the plugin's special-bill map.
     */
    public static Map<Long, Map<Long, Long>> getSpecialBillMasterId2depreUseId2PeriodId(DynamicObject bill, String entityName,
                                                                                        Map<Map<String, Long>, Long> orgDepreUseId2TypeIdMap,
                                                                                        Map<String, DynamicObject> typeIDDate2PeriodMap) {
        final String entryName = AbstractBusyRecordServicePlugin.entity2Entry4BusyChgRecordSpecilBillMap.get(entityName);
        final DynamicObjectCollection entryDataList = bill.getDynamicObjectCollection(entryName);
        Map<Long, Map<Long, Long>> masterId2depreUseId2PeriodIdMap = new HashMap<>(entryDataList.size() * 3);

        for (DynamicObject entryData : entryDataList) {
            Long masterId = 0L;
            switch (entityName) {
                case "fa_depreadjustbill":
                    masterId = entryData.getLong("realcard.masterid");
                    break;
                case "fa_dispatch":
                    masterId = entryData.getLong("realcard.masterid");
                    break;
            }

            // Rows whose real card has no master id add nothing to the result.
            if (masterId == 0L) continue;

            Map<Long, Long> depreUserId2periodIdMap = masterId2depreUseId2PeriodIdMap.get(masterId);
            if(depreUserId2periodIdMap==null){
                depreUserId2periodIdMap=new HashMap<>(3,1f);
                masterId2depreUseId2PeriodIdMap.put(masterId,depreUserId2periodIdMap);
            }

            //调拨单
            if (entityName.equals("fa_dispatch")) {
                // Dispatch resolves each book of the bill's org from the dispatch date, as a
                // real-card department change does.
                final Date dispatchDate = bill.getDate("dispatchdate");
                Long depreUserId;
                Long typeId;
                for (Map.Entry<Map<String, Long>, Long> entry : orgDepreUseId2TypeIdMap.entrySet()) {
                    if (entry.getKey().get("orgId").longValue() != bill.getLong("org.id")) continue;
                    depreUserId = entry.getKey().get("useId");
                    typeId = entry.getValue();
                    Long periodId = BusyChgCommUtils.getPeriodId(typeId, dispatchDate, typeIDDate2PeriodMap);
                    // Same rule as for department change: period 0 is kept when the depreuse id is
                    // nonzero.
                    if (depreUserId == 0L && periodId == 0L) continue;
                    depreUserId2periodIdMap.put(depreUserId, periodId);
                }
            } else if (entityName.equals("fa_depreadjustbill")) {
                // Depreuse and period are both header fields, so every row of a master id writes
                // the same pair.
                Long depreUserId = bill.getLong("depreuse.id");
                Long periodId = bill.getLong("period.id");
                if (depreUserId == 0L && periodId == 0L) continue;
                depreUserId2periodIdMap.put(depreUserId, periodId);
            }
        }
        return masterId2depreUseId2PeriodIdMap;
    }
}
