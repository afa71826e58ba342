/*
 * Collects the ids of bills and cards that a depreciation check treats as still pending for an
 * organization. Most checks also narrow by a depreciation plan, a period or a date range. Nearly
 * every method builds an array of QFilter conditions, runs QueryServiceHelper.query on one entity
 * selecting only id, and copies each row's id into a List or an Object array. Most queries drop
 * rows whose billstatus is "C". The methods share no state and can be called in any order.
 * needAuditCard instead runs two SQL queries through DB.queryDataSet and merges the card ids they
 * return in a set.
 */
package kd.fi.fa.business.depreciation;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 固定资产计提相关校验
 *
 */
public class FaDepreCheckUtils {
    private static Log logger = LogFactory.getLog(FaDepreCheckUtils.class);

    /**
     * Filters financial cards by asset book and by finaccountdate between beginDate and endDate,
     * both bounds inclusive, keeping only those whose billstatus is not "C".
     */
    @Deprecated
    public static List<Object> needAddCheck(Object asssetbookId, Object curriendPeriod, Date beginDate, Date endDate) {
        String selectStr = "id";
        QFilter filterAssetBook = new QFilter("assetbook_id", "=", asssetbookId);
        QFilter filterBeginDate = new QFilter("finaccountdate", ">=", beginDate);
        QFilter filterendDate = new QFilter("finaccountdate", "<=", endDate);
        QFilter billstatus = new QFilter("billstatus", "!=", "C");
        QFilter[] filterAudiAdd = {filterAssetBook, billstatus, filterBeginDate, filterendDate};
        DynamicObjectCollection collNeedAuditAdd = QueryServiceHelper.query("fa_card_fin", selectStr, filterAudiAdd);
        List<Object> unAuditCards = new ArrayList<>();
        for (DynamicObject dobj : collNeedAuditAdd) {
            unAuditCards.add(dobj.get("id"));
        }
        return unAuditCards;
    }

    /**
     * 获取区间内未审核的非精简财务卡片id
     */
    public static List<Object> needAddCheckFinCard(Long orgId, Long depreUseId, Date beginDate, Date endDate) {
        // Passes false, so only cards whose real card has mergedcard false are returned, each
        // under its own financial card id.
        return _needAddCheckFinCard(orgId, depreUseId, beginDate, endDate, false);
    }


    /**
     * id是"精简卡片"对应实物卡片的id
     */
    public static List<Object> needAddMergedCard(Long orgId, Long depreUseId, Date beginDate, Date endDate) {
        // Passes true, so only cards whose real card is merged are kept, and each row returns the
        // id of that real card instead of the financial card id.
        return _needAddCheckFinCard(orgId, depreUseId, beginDate, endDate, true);
    }


    /**
     * Serves both public variants: isMergedCard picks the selected field and the
     * realcard.mergedcard condition together, so the two always agree.
     */
    private static List<Object> _needAddCheckFinCard(Long orgId, Long depreUseId, Date beginDate, Date endDate, boolean isMergedCard) {
        String selectStr = "";
        if (isMergedCard) {
            // The alias id makes the real card id come back under the same name as in the other
            // branch, so the loop below can read dobj.get("id") in both cases.
            selectStr = "realcard.id id"; //精简卡片的实物卡片id
        } else {
            selectStr = "id";
        }

        QFilter orgFilter = new QFilter("org", "=", orgId); //业务单元必选
        QFilter depreUseFilter = new QFilter("depreuse", "=", depreUseId); //折旧方案必选
        // Both date bounds are inclusive, so a card whose finaccountdate equals endDate is still
        // returned.
        QFilter filterBeginDate = new QFilter("finaccountdate", ">=", beginDate);
        QFilter filterEndDate = new QFilter("finaccountdate", "<=", endDate);
        QFilter billStatus = new QFilter("billstatus", "!=", "C");
        QFilter mergedCard = new QFilter("realcard.mergedcard", "=", isMergedCard);
        QFilter[] filterAudiAdd = {orgFilter, depreUseFilter, billStatus, filterBeginDate, filterEndDate, mergedCard};
        DynamicObjectCollection collNeedAuditAdd = QueryServiceHelper.query("fa_card_fin", selectStr, filterAudiAdd);
        // The list is sized to the row count because each row yields exactly one id.
        List<Object> unAuditCards = new ArrayList<>(collNeedAuditAdd.size());
        for (DynamicObject dobj : collNeedAuditAdd) {
            unAuditCards.add(dobj.get("id"));
        }
        return unAuditCards;
    }

    /**
     * 获取调整单的id
     */
    public static List<Object> needAdjustCheck(Object orgid, Object depreuseid, Object curriendPeriod, String bill) {
        String selectStr = "id";
        QFilter filterOrg = new QFilter("org", "=", orgid);
        QFilter filterDepreuse = new QFilter("depreuse", "=", depreuseid);
        QFilter billPeriod = new QFilter("period", "=", curriendPeriod);
        // Only organization, plan and period are matched here. There is no billstatus condition,
        // so every bill of that period in the named entity is returned, whatever its status.
        QFilter[] filterNeedAdjust = {filterOrg, filterDepreuse, billPeriod};
        // bill is the entity name chosen by the caller, so this query works for any entity that
        // has org, depreuse and period fields.
        DynamicObjectCollection collNeedAdjust = QueryServiceHelper.query(bill, selectStr, filterNeedAdjust);
        List<Object> needAdjustCards = new ArrayList<>();
        for (DynamicObject dobj : collNeedAdjust) {
            needAdjustCards.add(dobj.get("id"));
        }
        return needAdjustCards;
    }

    /**
     * @param orgId       业务单元
     * @param beginDate   开始时间
     * @param endDate     结束时间
     * @param bill        实体名称
     * @MethodName : changeBillIdCommRealCardMethod
     * 获取实体变更单中未审核的单据id列表
     */
    public static Object[] changeBillIdCommRealCardMethod(Object orgId, Date beginDate, Date endDate, String bill) {
        String selectStr = "id";
        QFilter filterOrg = new QFilter("org", "=", orgId);
        QFilter FilterBillstatus = new QFilter("billstatus", "!=", "C");
        QFilter beginChangedate = new QFilter("changedate", ">=", beginDate);
        QFilter endChangedate = new QFilter("changedate", "<=", endDate);
        // Matches the caller's entity on changedate from beginDate to endDate, inclusive at both
        // ends, with no plan condition.
        QFilter[] filterAudi = {filterOrg, beginChangedate, endChangedate, FilterBillstatus};
        DynamicObjectCollection collNeedAdjust = QueryServiceHelper.query(bill, selectStr, filterAudi);
        List<Object> needAudit = new ArrayList<>();
        for (DynamicObject dobj : collNeedAdjust) {
            needAudit.add(dobj.get("id"));
        }
        return needAudit.toArray();
    }

    /**
     * @param orgId      业务单元
     * @param depreuseId 折旧方案
     * @param periodId   计提期间
     * @MethodName : deavalBillIds
     * 获取计提期间内未审核的减值单据的id列表
     */
    public static Object[] deavalBillIds(Object orgId, Object depreuseId, Object periodId) {
        String selectStr = "id";
        QFilter filterOrg = new QFilter("org", "=", orgId);
        QFilter filterDepreuseId = new QFilter("depreuse", "=", depreuseId);
        // The period is matched on devalueperiod as a single period id rather than as a date
        // range.
        QFilter filterPeriodId = new QFilter("devalueperiod", "=", periodId);
        QFilter FilterBillstatus = new QFilter("billstatus", "!=", "C");
        QFilter[] filterAudi = {filterOrg, filterDepreuseId, filterPeriodId, FilterBillstatus};
        DynamicObjectCollection collNeedAdjust = QueryServiceHelper.query("fa_asset_devalue", selectStr, filterAudi);
        List<Object> needAudit = new ArrayList<>();
        for (DynamicObject dobj : collNeedAdjust) {
            needAudit.add(dobj.get("id"));
        }
        return needAudit.toArray();
    }

    /**
     * @param orgId       业务单元
     * @param beginDate   开始时间
     * @param endDate     结束时间
     * @param depreuseId  折旧方案
     * @MethodName : clearBillIds
     * 按清理日期获取区间内未审核的清理单id列表
     */
    public static Object[] clearBillIds(Object orgId, Date beginDate, Date endDate, Object depreuseId) {
        String selectStr = "id";
        QFilter filterOrg = new QFilter("org", "=", orgId);
        QFilter filterClearDate = new QFilter("cleardate", ">=", beginDate);
        QFilter filterEndDate = new QFilter("cleardate", "<=", endDate);
        QFilter filterBillstatus = new QFilter("billstatus", "!=", "C");
        // The plan is read from the detail_entry entry rows, so this condition tests a field of
        // those rows rather than of the bill header.
        QFilter filterPeriodId = new QFilter("detail_entry.depreuse", "=", depreuseId);
        QFilter[] filterNeedClearAudi = {filterOrg, filterClearDate, filterEndDate, filterBillstatus, filterPeriodId};
        DynamicObjectCollection collNeedAdjust = QueryServiceHelper.query("fa_clearbill", selectStr, filterNeedClearAudi);
        List<Object> needAdjustCards = new ArrayList<>();
        for (DynamicObject dobj : collNeedAdjust) {
            needAdjustCards.add(dobj.get("id"));
        }
        return needAdjustCards.toArray();
    }

    /**
     * @param orgId     业务单元
     * @param beginDate 开始时间
     * @param endDate   结束时间
     * @MethodName : splitBillIds
     * 按拆分日期获取区间内未审核的id列表
     */
    public static Object[] splitBillIds(Object orgId, Date beginDate, Date endDate) {
        String selectStr = "id";
        QFilter filterOrg = new QFilter("org", "=", orgId);
        QFilter FilterBillstatus = new QFilter("billstatus", "!=", "C");
        QFilter beginChangedate = new QFilter("splitdate", ">=", beginDate);
        QFilter endChangedate = new QFilter("splitdate", "<=", endDate);
        // Split bills are filtered by organization, splitdate range and status only; no plan or
        // period takes part.
        QFilter[] filterAudi = {filterOrg, beginChangedate, endChangedate, FilterBillstatus};
        DynamicObjectCollection collNeedAdjust = QueryServiceHelper.query("fa_assetsplitbill", selectStr, filterAudi);
        List<Object> needAudit = new ArrayList<>();
        for (DynamicObject dobj : collNeedAdjust) {
            needAudit.add(dobj.get("id"));
        }
        return needAudit.toArray();
    }

    /**
     * @param orgId      工作量业务单元
     * @param depreuseId 工作量折旧方案
     * @param periodId   工作量计提期间
     * @MethodName : workLoadBillIds
     * 按工作量的方案,组织,期间获取未审核的单据
     */
    public static Object[] workLoadBillIds(Object orgId, Object depreuseId, Object periodId) {
        String selectStr = "id";
        QFilter filterOrg = new QFilter("org", "=", orgId);
        QFilter filterDepreuseId = new QFilter("depreuse", "=", depreuseId);
        // Workload bills are matched on one period id together with the plan, not on a date range.
        QFilter filterPeriodId = new QFilter("period", "=", periodId);
        QFilter FilterBillstatus = new QFilter("billstatus", "!=", "C");
        QFilter[] filterAudi = {filterOrg, filterDepreuseId, filterPeriodId, FilterBillstatus};
        DynamicObjectCollection collNeedAudit = QueryServiceHelper.query("fa_workload", selectStr, filterAudi);
        List<Object> needAuditIds = new ArrayList<>();
        for (DynamicObject dobj : collNeedAudit) {
            needAuditIds.add(dobj.get("id"));
        }
        return needAuditIds.toArray();
    }

    /**
     * @MethodName : mergeBillIds
     * 按合并日期获取区间内未审核的合并单id
     */
    public static Object[] mergeBillIds(Object orgId, Date beginDate, Date endDate) {
        String selectStr = "id";
        QFilter filterOrg = new QFilter("org", "=", orgId);
        QFilter FilterBillStatus = new QFilter("billstatus", "!=", "C");
        QFilter beginMergeDate = new QFilter("mergedate", ">=", beginDate);
        QFilter endMergeDate = new QFilter("mergedate", "<=", endDate);
        // Same pattern as splitBillIds, applied to the mergedate of fa_mergebill.
        QFilter[] filterAudi = {filterOrg, FilterBillStatus, beginMergeDate, endMergeDate};
        DynamicObjectCollection collNeedAudit = QueryServiceHelper.query("fa_mergebill", selectStr, filterAudi);
        List<Object> needAuditIds = new ArrayList<>(collNeedAudit.size());
        for (DynamicObject dobj : collNeedAudit) {
            needAuditIds.add(dobj.get("id"));
        }
        return needAuditIds.toArray();
    }

    /**
     * 获取未审核资产卡片
     *
     * @param orgId    业务单元
     * @param periodId 计提期间
     * @return 卡片id
     */
    public static Object[] needAuditCard(Object orgId, Object periodId) {
        // 1. 期初租赁资产推卡片单
        String initLeasePushCardSql = "select fid from t_fa_card_real where forgid = ? and fbillstatus != 'C' and fsourceflag = 'INITLEASECONTRACT'";
        // 2. 清理设置为派发待确认状态
        String dispatchConfirmCardSql = "select a.fid from t_fa_card_real a inner join t_fa_clrbill b on a.fsrcbillid = b.fsourcebillid and b.fclearperiodid = ? and b.fclearsource = 'DISPATCH' where a.forgid = ? and a.fbillstatus != 'C'";
        // The lease query is filtered by org only, not by period. Parameters bind in textual
        // order, so periodId comes first: its placeholder is in the join condition, which comes
        // before the org placeholder in the where clause.
        // The set removes duplicates when a card matches both queries. The order of the returned
        // ids is therefore unspecified.
        Set<Long> realCardIds = new HashSet<>(8);
        // Both DataSets are opened in one try-with-resources header, so both are closed when the
        // block ends, even if reading throws.
        try (DataSet leasePushCards = DB.queryDataSet("UnFinishedBizChecker#checkInitLeaseToRealCard#lease", new DBRoute("fa"), initLeasePushCardSql, new Object[]{orgId});
             DataSet confirmCards = DB.queryDataSet("UnFinishedBizChecker#checkInitLeaseToRealCard#dispatch", new DBRoute("fa"), dispatchConfirmCardSql, new Object[]{periodId, orgId})) {
            while (leasePushCards.hasNext()) {
                // Each row gives one fid. For example, 3 lease rows and 2 dispatch rows that share
                // one card yield 4 ids.
                realCardIds.add(leasePushCards.next().getLong("fid"));
            }
            while (confirmCards.hasNext()) {
                realCardIds.add(confirmCards.next().getLong("fid"));
            }
        }
        // Returns Long values in an Object array, which is empty when neither query matches.
        return realCardIds.toArray();
    }

    /**
     * @MethodName : 获取再启用的单据id
     */
    public static Object[] restartBills(Long orgId, Long depreuseId, Long currPeriodId) {
        String selectFields = "id";
        // The conditions are chained onto one QFilter and expanded with toArray for the query.
        QFilter qFilter = new QFilter("org", "=", orgId);
        // 不按折旧方案过滤
        qFilter.and("restartperiod", "=", currPeriodId);
        qFilter.and("billstatus", "!=", "C");
        DynamicObjectCollection restartBills = QueryServiceHelper.query("fa_restartrealbill", selectFields, qFilter.toArray());
        List<Object> unAuditIds = new ArrayList<>();
        for (DynamicObject bill : restartBills) {
            unAuditIds.add(bill.get("id"));
        }
        return unAuditIds.toArray();
    }

}
