/*
 * Maintains the fixed-asset business change records and the per-period gather records that are
 * read at period close. upgradeBusyChgRecords reads department change records whose fchtypedetail
 * is '0', looks up each bill's change type on T_FA_CHANGEBILL and writes it back in transactional
 * batches of at most 1999 ids. switchRoute reads the first gather record and the books' current
 * periods and returns two flags: whether to take the old route and whether to collect.
 * collectBusyChgGather counts the previous period's bills of seven bill types, compares that total
 * with the distinct bills that have change records, and saves one gather record marked OPTIMIZE
 * when they match and UNKNOWN otherwise. All methods are static and share no state.
 */
package kd.fi.fa.business.periodclose;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.enums.BusyGatherItemEnum;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;
import kd.fi.fa.business.utils.FaConstants;
import kd.fi.fa.business.utils.FaPeriodUtils;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;

public class FutureBizCheckerUtils {
    /**
     * Fills in the change type of department change records. It collects the bill ids first and
     * then groups them by the type stored on the change bill, so every update within one batch
     * sets a single value.
     */
    public static void upgradeBusyChgRecords(){
        SqlBuilder busyChgSql = new SqlBuilder();
        busyChgSql.append("SELECT fbillid FROM t_fa_busy_chg_record WHERE ");
        busyChgSql.append("fbillentityname = ? ", new Object[]{"fa_change_dept"});
        busyChgSql.append("and fisdelete = ? ", new Object[]{'0'});
        busyChgSql.append("and fchtypedetail = ? ", new Object[]{'0'});
        // A set, so a bill with several matching records is looked up and updated only once.
        Set<Long> billIdSet = new HashSet(2000);
        DataSet busyChgDS = DB.queryDataSet("FutureBizCheckerUtils.upgradeBusyChgRecords.busyChgSql", new DBRoute("fa"), busyChgSql);
        // Holds the failure of the read, so that a failure from close() is attached as suppressed
        // instead of replacing it. The same pattern guards each DataSet and transaction below.
        Throwable busyChgFailure = null;

        try {
            for (Row busyChg : busyChgDS) {
                billIdSet.add(busyChg.getLong("fbillid"));
            }
        } catch (Throwable ex) {
            busyChgFailure = ex;
            throw ex;
        } finally {
            if (busyChgDS != null) {
                if (busyChgFailure != null) {
                    try {
                        busyChgDS.close();
                    } catch (Throwable closeEx) {
                        busyChgFailure.addSuppressed(closeEx);
                    }
                } else {
                    busyChgDS.close();
                }
            }
        }


        // With no ids there is nothing to upgrade, and the method returns before building an IN
        // list.
        if (billIdSet.size() == 0) {
            return;
        } else {
            Set<Long> realChangeSet = new HashSet(billIdSet.size());
            Set<Long> finChangeSet = new HashSet(billIdSet.size());
            Set<Long> realFinChangeSet = new HashSet(billIdSet.size());
            SqlBuilder queryChangeSql = new SqlBuilder();
            queryChangeSql.append("SELECT fid,fchtypedetail FROM T_FA_CHANGEBILL WHERE ");
            // All collected ids go into this one IN list; only the updates further down are split
            // into batches.
            queryChangeSql.appendIn("FID", billIdSet.toArray());
            DataSet dsChange = DB.queryDataSet("FutureBizCheckerUtils.upgradeBusyChgRecords", new DBRoute("fa"), queryChangeSql);
            Throwable changeFailure = null;

            try {
                for (Row change : dsChange) {
                    String chtypedetail = change.getString("fchtypedetail");
                    Long changeId = change.getLong("fid");
                    // Any non-null value other than real or financial change, including an
                    // unrecognised one, is grouped as real-and-financial change.
                    if (chtypedetail.equals(BusyTypeDetailEnum.REAL_CHG.getValue())) {
                        realChangeSet.add(changeId);
                    } else if (chtypedetail.equals(BusyTypeDetailEnum.FIN_CHG.getValue())) {
                        finChangeSet.add(changeId);
                    } else {
                        realFinChangeSet.add(changeId);
                    }
                }
            } catch (Throwable ex) {
                changeFailure = ex;
                throw ex;
            } finally {
                if (dsChange != null) {
                    if (changeFailure != null) {
                        try {
                            dsChange.close();
                        } catch (Throwable closeEx) {
                            changeFailure.addSuppressed(closeEx);
                        }
                    } else {
                        dsChange.close();
                    }
                }
            }

            // Each non-empty group is written with its own type value; empty groups are skipped so
            // that no update runs without ids.
            if (realChangeSet.size() > 0) {
                updateBUsyChgTypedetailBatch(BusyTypeDetailEnum.REAL_CHG.getValue(), realChangeSet);
            }
            if (finChangeSet.size() > 0) {
                updateBUsyChgTypedetailBatch(BusyTypeDetailEnum.FIN_CHG.getValue(), finChangeSet);
            }
            if (realFinChangeSet.size() > 0) {
                updateBUsyChgTypedetailBatch(BusyTypeDetailEnum.REAL_FIN_CHG.getValue(), realFinChangeSet);
            }

        }


    }

    /**
     * 分批次更新变动
     */
    private static void updateBUsyChgTypedetailBatch(String chtypedetail, Set<Long> billIdSet) {
        // Splits the ids into chunks of 1999 to keep each IN list bounded; e.g. 4500 ids give
        // updates of 1999, 1999 and 502. The temp set is reused and is cleared only after the
        // update has built its parameters from it.
        if (billIdSet.size() <= 1999) {
            updateBUsyChgTypedetail(chtypedetail, billIdSet);
        } else {
            Set<Long> billIdSetTemp = new HashSet(1999);
            for (Long billId : billIdSet) {
                billIdSetTemp.add(billId);
                if (billIdSetTemp.size() == 1999) {
                    updateBUsyChgTypedetail(chtypedetail, billIdSetTemp);
                    billIdSetTemp.clear();
                }
            }
            // Sends the remainder left after the last full chunk.
            if (billIdSetTemp.size() > 0) {
                updateBUsyChgTypedetail(chtypedetail, billIdSetTemp);
            }
        }
    }

    /**
     * 更新业务变动记录的变动类型
     */
    private static void updateBUsyChgTypedetail(String chtypedetail, Set<Long> billIdSet) {
        // Each batch runs in its own TX.required handle and commits on success. A failing batch is
        // marked for rollback and rethrown, which stops the remaining batches.
        TXHandle txHandle = TX.required("upgradeBusyChgRecords");
        Throwable failure = null;
        try {
            try {
                SqlBuilder sb = new SqlBuilder();
                // Matches on bill id and entity name only, so the type is set on every department
                // change record of these bills, not just on those selected earlier with type '0'.
                sb.append("update t_fa_busy_chg_record set ")
                        .append("fchtypedetail = ?", new Object[]{chtypedetail})
                        .append(" where ").appendIn("fbillid", billIdSet.toArray())
                        .append(" and fbillentityname = ? ", new Object[]{"fa_change_dept"});
                DB.update(FaConstants.faDBRoute, sb);
                txHandle.commit();
            } catch (Throwable updateEx) {
                txHandle.markRollback();
                throw updateEx;
            }
        } catch (Throwable ex) {
            failure = ex;
            throw ex;
        } finally {
            if (txHandle != null) {
                if (failure != null) {
                    try {
                        txHandle.close();
                    } catch (Throwable closeEx) {
                        failure.addSuppressed(closeEx);
                    }
                } else {
                    txHandle.close();
                }
            }

        }
    }

    /**
     * Returns oldRoute and toCollect, and both are true when there is no gather record. Otherwise
     * only the first record is read. oldRoute is false only when its gather item is OPTIMIZE and
     * no book's current period id is below the record's period id. toCollect is true exactly when
     * the item is not OPTIMIZE. E.g. an OPTIMIZE record for period 105 with books at 106 and 104
     * gives oldRoute true and toCollect false. With an empty book array the loop never runs, so
     * both flags are false.
     */
    public static Map<String, Boolean> switchRoute(Object orgId, DynamicObject[] assetBookObjs, DynamicObjectCollection busyChgGaBills){
        boolean oldRoute = true;
        boolean toCollect = false;
        DynamicObject  maxNewbusyChgGaBill = null;
        if (busyChgGaBills.size() > 0) {
            maxNewbusyChgGaBill = (DynamicObject) busyChgGaBills.get(0);
            Long gaPeriodId = maxNewbusyChgGaBill.getLong("period");
            String gatherItem = maxNewbusyChgGaBill.getString("gatheritem");
            boolean is2NewRote = true;
            for (DynamicObject assetBook : assetBookObjs) {
                Long curPeriodId = assetBook.getLong("curperiod.id");
                if (gatherItem.equals(BusyGatherItemEnum.OPTIMIZE.getValue())){
                    toCollect = false;
                } else {
                    is2NewRote = false;
                    toCollect = true;
                }
                if (curPeriodId < gaPeriodId) {
                    is2NewRote = false;
                }
            }
            if ( is2NewRote ){
                oldRoute = false;
            }
        } else {
            toCollect = true;
        }

        // Sized for exactly two entries with load factor 1, so it never rehashes.
        Map<String, Boolean> resultMap = new HashMap(2,1f);
        resultMap.put("oldRoute", oldRoute);
        resultMap.put("toCollect", toCollect);

        return resultMap;
    }

    /**
     * 收集前一期间的业务变动数据，生成业务变动日结记录
     */
    public static void collectBusyChgGather(DynamicObjectCollection busyChgGaBills, DynamicObject[] assetBookObjs){
        // The main book supplies the org and the current period. The first book flagged as main is
        // used, and without one nothing is saved.
        DynamicObject mainAssetBook = null;
        for (DynamicObject assetBook : assetBookObjs) {
            boolean isMainBook = assetBook.getBoolean("ismainbook");
            if (isMainBook) {
                mainAssetBook = assetBook;
                break;
            }
        }
        if (mainAssetBook == null) {
            return;
        }

        Long curPeriodId = mainAssetBook.getLong("curperiod.id");
        Long periodtypeId = mainAssetBook.getLong("periodtype.id");
        // A result of -1 signals that there is no previous period, and the method stops.
        Long previousPeriodId = FaPeriodUtils.getPreviousPeriodId(curPeriodId, periodtypeId);
        if (previousPeriodId.longValue() == -1){
            return;
        }
        //  已有截至前一期间的日结记录  跳过
        if (busyChgGaBills != null && busyChgGaBills.size() > 0){
            // Only the first gather record is checked, and it is treated as the latest one.
            DynamicObject maxNewbusyChgGaBill = (DynamicObject) busyChgGaBills.get(0);
            Long gaPeriodId = maxNewbusyChgGaBill.getLong("period");
            if (previousPeriodId <= gaPeriodId) {
                return;
            }
        }
        // 统计值{entityname, 单据数量}
        Map<String,Integer> entityname2BillCountMap = new HashMap(7,1f);

        MainEntityType periodType = EntityMetadataCache.getDataEntityType("bd_period");
        DynamicObject previousPeriod = (DynamicObject)BusinessDataReader.loadSingle(previousPeriodId, periodType,Boolean.valueOf(false));
        Date begindate = previousPeriod.getDate("begindate");
        Date enddate = previousPeriod.getDate("enddate");
        // Both bounds are moved to the start of their day and are used inclusively by the
        // date-based counts below.
        begindate =   DateUtil.getCurrentDayStart(begindate);
        enddate =  DateUtil.getCurrentDayStart(enddate);
        Long orgId = mainAssetBook.getLong("org.id");
        // These five bill types are counted by their business date within the previous period.
        // Devaluation and depreciation adjustment bills, further down, are counted by period id
        // and depreciation use instead.
        entityname2BillCountMap.put("fa_change_dept" , queryChangeBillCount(orgId, begindate, enddate));
        entityname2BillCountMap.put("fa_clearbill" , queryClearBillCount(orgId, begindate, enddate));
        entityname2BillCountMap.put("fa_assetsplitbill" , querySplitBillCount(orgId, begindate, enddate));
        entityname2BillCountMap.put("fa_mergebill" , queryMergeBillCount(orgId, begindate, enddate));
        entityname2BillCountMap.put("fa_dispatch" , queryDispatchBillCount(orgId, begindate, enddate));

        // Collects the depreciation uses of all books, not only the main one, for the period-based
        // counts and for the change record query.
        Set<Long> depreUseIdSet = new HashSet(3);
        for (DynamicObject assetBook : assetBookObjs) {
            depreUseIdSet.add(assetBook.getLong("depreuse.id"));
        }

        entityname2BillCountMap.put("fa_asset_devalue" , queryAssetDevalueBillCount(orgId, depreUseIdSet, previousPeriodId));
        entityname2BillCountMap.put("fa_depreadjustbill" , queryDepreAdjustCount(orgId, depreUseIdSet,  previousPeriodId));

        // allCount is the number of bills of all seven types in the previous period; e.g. 3
        // department changes and 2 clear bills give 5.
        Integer allCount = 0;
        for (Integer count : entityname2BillCountMap.values()) {
            allCount += count;
        }

        MainEntityType busyChgGatherType = EntityMetadataCache.getDataEntityType("fa_busy_chg_gather");

        // 没有业务数据 直接记录一条未知日结记录
        if (allCount == 0) {
            // This record carries only org, period and gather item, and the change record query
            // below is not run.
            DynamicObject busyChgGatherDy = new DynamicObject(busyChgGatherType);
            busyChgGatherDy.set("org", orgId);
            busyChgGatherDy.set("period", previousPeriodId);
            busyChgGatherDy.set("gatheritem", BusyGatherItemEnum.UNKNOWN.getValue());
            DynamicObject[] busyChgGatherDyArr = {busyChgGatherDy};
            SaveServiceHelper.save(busyChgGatherDyArr);
            return;
        }

        // 查询上一期间业务变动日结记录
        QFilter[] busyChgFilters = {
                new QFilter("org", "=", orgId),
                new QFilter("depreuse", "in", depreUseIdSet),
                //  判断准去期间
                new QFilter("period", "=", previousPeriodId),
                new QFilter("isdelete", "=", Boolean.FALSE)
        };
        String selectBusyChgFields = Fa.comma(new String[]{"billid", "billentityname"});
        // Selects the non-deleted change records of the previous period for the org and any of the
        // books' depreciation uses.
        DynamicObjectCollection busyChgBills = QueryServiceHelper.query("fa_busy_chg_record", selectBusyChgFields, busyChgFilters);
        Map<String, Set<Long>> busyChgEntityname2BillSetMap = new HashMap(7,1f);

        // Groups bill ids per entity name in sets, so a bill recorded under several depreciation
        // uses counts only once.
        for (DynamicObject busyChgBill : busyChgBills) {
            String billEntityName = busyChgBill.getString("billentityname");
            Long billId = busyChgBill.getLong("billid");
            Set<Long> billIdSet = busyChgEntityname2BillSetMap.get(billEntityName);
            if (billIdSet == null){
                billIdSet = new HashSet(2000);
                busyChgEntityname2BillSetMap.put(billEntityName, billIdSet);
            }
            billIdSet.add(billId);
        }

        // busyAllCount is the number of distinct bills that have change records. Continuing the
        // example, records for department changes {1,2,3} and clear bills {7,8} give 5.
        Integer busyAllCount = 0;

        for ( Map.Entry<String, Set<Long>> entry : busyChgEntityname2BillSetMap.entrySet() ){
            Set<Long> billIdSet = entry.getValue();
            busyAllCount += billIdSet.size();
        }

        DynamicObject busyChgGatherDy = new DynamicObject(busyChgGatherType);
        busyChgGatherDy.set("org", orgId);
        busyChgGatherDy.set("period",previousPeriodId);

        // Equal totals mark the period OPTIMIZE, and any difference, e.g. 4 recorded bills against
        // 5 counted, marks it UNKNOWN. Only the totals are compared, not which types the bills
        // belong to.
        if (allCount.intValue() == busyAllCount.intValue()){
            busyChgGatherDy.set("gatheritem", BusyGatherItemEnum.OPTIMIZE.getValue());
        } else {
            busyChgGatherDy.set("gatheritem", BusyGatherItemEnum.UNKNOWN.getValue());
        }

        DynamicObject[] busyChgGatherDyArr = {busyChgGatherDy};
        SaveServiceHelper.save(busyChgGatherDyArr);
    }

    /**
     * Counts the org's department change bills whose changedate lies in the inclusive window. The
     * next four helpers do the same for their own entity and date field.
     */
    private static Integer queryChangeBillCount( Long orgId, Date begindate,  Date enddate ){
        QFilter[] filters = {
                new QFilter("org", "=", orgId),
                new QFilter("changedate", ">=", begindate),
                new QFilter("changedate", "<=", enddate)
        };
        // The count is the size of the id list loaded by the query.
        DynamicObjectCollection bills = QueryServiceHelper.query("fa_change_dept", "id", filters);
        return bills.size();
    }

    private static Integer queryClearBillCount( Long orgId, Date begindate,  Date enddate ){
        QFilter[] filters = {
                new QFilter("org", "=", orgId),
                new QFilter("cleardate", ">=", begindate),
                new QFilter("cleardate", "<=", enddate)
        };
        DynamicObjectCollection bills = QueryServiceHelper.query("fa_clearbill", "id", filters);
        return bills.size();
    }

    private static Integer querySplitBillCount( Long orgId, Date begindate,  Date enddate ){
        QFilter[] filters = {
                new QFilter("org", "=", orgId),
                new QFilter("splitdate", ">=", begindate),
                new QFilter("splitdate", "<=", enddate)
        };
        DynamicObjectCollection bills = QueryServiceHelper.query("fa_assetsplitbill", "id", filters);
        return bills.size();
    }

    private static Integer queryMergeBillCount( Long orgId, Date begindate,  Date enddate ){
        QFilter[] filters = {
                new QFilter("org", "=", orgId),
                new QFilter("mergedate", ">=", begindate),
                new QFilter("mergedate", "<=", enddate)
        };
        DynamicObjectCollection bills = QueryServiceHelper.query("fa_mergebill", "id", filters);
        return bills.size();
    }

    private static Integer queryDispatchBillCount( Long orgId, Date begindate,  Date enddate ){
        QFilter[] filters = {
                new QFilter("org", "=", orgId),
                new QFilter("dispatchdate", ">=", begindate),
                new QFilter("dispatchdate", "<=", enddate)
        };
        DynamicObjectCollection bills = QueryServiceHelper.query("fa_dispatch", "id", filters);
        return bills.size();
    }

    /**
     * Counts the org's devaluation bills in the given period for any of the given depreciation
     * uses. The depreciation adjustment count below filters the same way on its period field.
     */
    private static Integer queryAssetDevalueBillCount( Long orgId, Set<Long> depreUseIdSet, Long periodId){
        QFilter[] filters = {
                new QFilter("org", "=", orgId),
                new QFilter("depreuse", "in", depreUseIdSet),
                new QFilter("devalueperiod", "=", periodId)
        };
        DynamicObjectCollection bills = QueryServiceHelper.query("fa_asset_devalue", "id", filters);
        return bills.size();
    }

    private static Integer queryDepreAdjustCount( Long orgId, Set<Long> depreUseIdSet, Long periodId ){
        QFilter[] filters = {
                new QFilter("org", "=", orgId),
                new QFilter("depreuse", "in", depreUseIdSet),
                new QFilter("period", "=", periodId)
        };
        DynamicObjectCollection bills = QueryServiceHelper.query("fa_depreadjustbill", "id", filters);
        return bills.size();
    }
}
