/*
 * Answers, for one org, depreciation use and period, whether bills or cards that block a period
 * close still exist. Each check builds a QFilter, usually scoped by org, the period's begin and
 * end dates or period id, and billstatus not C. It returns a Tuple of an existence flag plus a
 * filter the caller can reuse to list the offending records. All fields are final and set at
 * construction. The first constructor derives isMainBook with a query, and lease checks
 * short-circuit to false for non-main books. In checkAssetCard and checkInitLeaseToRealCard, the
 * returned filter differs from the one that produced the flag.
 */
package kd.fi.fa.business.periodclose;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.validate.BillStatus;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.utils.FaAssetBookDataUpgradeLogUtils;
import kd.fi.fa.business.utils.FaBillParamUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.Tuple;

public class UnFinishedBizChecker {

    public final Object orgID;

    public final Object bookID;

    public final Object depreuseID;

    public final Object currentPeriodID;

    public final Date beginDate;

    public final Date endDate;

    public final boolean isMainBook;

    public UnFinishedBizChecker(Object orgID, Object bookID, Object depreuseID,
                                Object currentPeriodID, Date beginDate, Date endDate) {
        this.orgID = orgID;
        this.bookID = bookID;
        this.depreuseID = depreuseID;
        this.currentPeriodID = currentPeriodID;
        this.beginDate = beginDate;
        this.endDate = endDate;
        // isMainBook is true only when an fa_assetbook row has this id and ismainbook true. This
        // costs one query per instance; the second constructor skips it when the caller already
        // knows.
        this.isMainBook = QueryServiceHelper.exists("fa_assetbook", new QFilter[]{new QFilter("id", "=", bookID),
                new QFilter("ismainbook", "=", true)});
    }

    public UnFinishedBizChecker(Object orgID, Object bookID, Object depreuseID,
                                Object currentPeriodID, Date beginDate, Date endDate, boolean isMainBook) {
        this.orgID = orgID;
        this.bookID = bookID;
        this.depreuseID = depreuseID;
        this.currentPeriodID = currentPeriodID;
        this.beginDate = beginDate;
        this.endDate = endDate;
        this.isMainBook = isMainBook;
    }

    /**
     * 检查是否有本期开启变动,或在完成期初后开启变动的卡片
     *
     * @return <Boolean, QFilter> 是否有异常
     */
    public Tuple<Boolean, QFilter> checkFCard() {
        QFilter filter = new QFilter("org", "=", this.orgID);
        filter.and(new QFilter("depreuse", "=", this.depreuseID));
        // Both date bounds are inclusive. With a period from 1 to 31 March, a card dated 31 March
        // is counted.
        filter.and(new QFilter("finaccountdate", ">=", this.beginDate));
        filter.and(new QFilter("finaccountdate", "<=", this.endDate));
        filter.and(new QFilter("billstatus", "!=", BillStatus.C.name()));
        // Only financial cards whose real card is not merged are counted here; checkAssetCard
        // covers the merged case.
        filter.and(new QFilter("realcard.mergedcard", "=", false));

        // orgID is cast to Long, so this check throws ClassCastException if the checker was built
        // with another id type.
        boolean enableCurPeriodSplit = FaAssetBookDataUpgradeLogUtils.enableCurPeriodSplit((Long) this.orgID);
        if (enableCurPeriodSplit) {
            // When the current-period split feature is enabled, only rows flagged originaldata are
            // considered.
            filter.and(new QFilter("originaldata", "=", true));
        }

        return new Tuple<>(QueryServiceHelper.exists("fa_card_fin", filter.toArray()), filter);
    }

    /**
     * 检查是否有本期转成的资产卡片
     *
     * @return <Boolean,QFilter> 是否有异常,未结账的资产卡片过滤条件。
     */
    public Tuple<Boolean, QFilter> checkAssetCard() {
        QFilter filter = new QFilter("org", "=", this.orgID);
        filter.and(new QFilter("depreuse", "=", this.depreuseID));

        filter.and(new QFilter("finaccountdate", ">=", this.beginDate));
        filter.and(new QFilter("finaccountdate", "<=", this.endDate));
        filter.and(new QFilter("billstatus", "!=", BillStatus.C.name()));
        filter.and(new QFilter("realcard.mergedcard", "=", true));

        // The returned filter is built separately and navigates finentry.fincard.finaccountdate,
        // with no depreuse condition. The flag and the filter can therefore match different sets
        // of rows.
        QFilter jumpFilter = new QFilter("org", "=", this.orgID);
        jumpFilter.and(new QFilter("billstatus", "!=", BillStatus.C.name()));
        jumpFilter.and(new QFilter("finentry.fincard.finaccountdate", ">=", this.beginDate));
        jumpFilter.and(new QFilter("finentry.fincard.finaccountdate", "<=", this.endDate));

        return new Tuple<>(QueryServiceHelper.exists("fa_card_fin", filter.toArray()), jumpFilter);
    }

    /**
     * 检查是否有未结账的变动单
     *
     * @return <Boolean,QFilter> 是否有异常, 未结账的变动单过滤条件。
     */
    public Tuple<Boolean, QFilter> checkChange() {

        // Unlike the card checks, change, split, clear and merge bills are scoped by org and date
        // only, not by depreciation use.
        QFilter filter = new QFilter("org", "=", this.orgID);
        filter.and(new QFilter("changedate", ">=", this.beginDate));
        filter.and(new QFilter("changedate", "<=", this.endDate));
        filter.and(new QFilter("billstatus", "!=", BillStatus.C.name()));

        return new Tuple<>(QueryServiceHelper.exists("fa_change_dept", filter.toArray()), filter);
    }

    /**
     * 检查是否有未结账的拆分单
     *
     * @return <Boolean,QFilter> 是否有异常、 未结账的拆分单过滤条件。
     */
    public Tuple<Boolean, QFilter> checkSplitCard() {

        QFilter filter = new QFilter("org", "=", this.orgID);
        filter.and(new QFilter("splitdate", ">=", this.beginDate));
        filter.and(new QFilter("splitdate", "<=", this.endDate));
        filter.and(new QFilter("billstatus", "!=", BillStatus.C.name()));

        return new Tuple<>(QueryServiceHelper.exists("fa_assetsplitbill", filter.toArray()), filter);
    }

    /**
     * 检查是否有未结账的清理单
     *
     * @return <Boolean,QFilter> 是否有异常、 未结账的清理单过滤条件。
     */
    public Tuple<Boolean, QFilter> checkClear() {

        QFilter filter = new QFilter("org", "=", this.orgID);
        filter.and(new QFilter("cleardate", ">=", this.beginDate));
        filter.and(new QFilter("cleardate", "<=", this.endDate));
        filter.and(new QFilter("billstatus", "!=", BillStatus.C.name()));

        return new Tuple<>(QueryServiceHelper.exists("fa_clearbill", filter.toArray()), filter);
    }

    /**
     * This shared helper matches the bill's period field by id equality with currentPeriodID
     * instead of a date range. Callers pass the field names that hold the depreciation use and the
     * period on their form.
     */
    private Tuple<Boolean, QFilter> checkByDepreuseAndPeriod(String depreuseField, String periodField, String formnumber) {
        QFilter filter = new QFilter("org", "=", this.orgID);
        filter.and(new QFilter(depreuseField, "=", this.depreuseID));
        filter.and(new QFilter(periodField, "=", this.currentPeriodID));
        filter.and(new QFilter("billstatus", "!=", BillStatus.C.name()));

        return new Tuple<>(QueryServiceHelper.exists(formnumber, filter.toArray()), filter);
    }

    /**
     * 检查是否有未结账的减值单
     *
     * @return <Boolean,QFilter> 是否有异常、 未结账的减值单过滤条件
     */
    public Tuple<Boolean, QFilter> checkDevalue() {

        return this.checkByDepreuseAndPeriod("depreuse", "devalueperiod", "fa_asset_devalue");
    }

    /**
     * 检查是否有未结账的折旧调整单
     *
     * @return <Boolean,QFilter> 是否有异常、 未结账的折旧调整单过滤条件
     */
    public Tuple<Boolean, QFilter> checkDepreAdjust() {

        return this.checkByDepreuseAndPeriod("depreuse", "period", "fa_depreadjustbill");
    }

    /**
     * 检查是否有未结账的工作量提交单
     *
     * @return <Boolean,QFilter> 是否有异常、 未结账的工作量提交单过滤条件
     */
    public Tuple<Boolean, QFilter> checkWorkLoad() {

        return this.checkByDepreuseAndPeriod("depreuse", "period", "fa_workload");
    }

    /**
     * 检查是否存在未结账的租赁变更单
     *
     * @return <Boolean,QFilter> 是否有异常, 未结账的租赁变更单过滤条件。
     */
    public Tuple<Boolean, QFilter> checkLeaseChangeBill() {
        if (!this.isMainBook) {
            // Non-main books cannot hold lease change bills here. The returned filter "1 != 1"
            // matches nothing, so a caller that queries with it gets an empty result.
            return new Tuple(false, QFilter.of("1 != 1"));
        }
        QFilter filter = new QFilter("org", "=", this.orgID);
        // Only an upper bound is applied. A bill effective in an earlier period that is still not
        // in status C also blocks this period.
        filter.and(new QFilter("effectivedate", "<=", this.endDate));
        filter.and(new QFilter("billstatus", "!=", BillStatus.C.name()));

        return new Tuple<>(QueryServiceHelper.exists("fa_lease_change_bill", filter.toArray()), filter);
    }

    /*
     * 检查是否有未结账的调入卡片及租赁合同推送卡片
     */
    public Tuple<Boolean, QFilter> checkInitLeaseToRealCard() {
        // 调拨确认
        String dispatchConfirmCardSql = ""

                + "select a.fid"
                + " from t_fa_card_real a"
                + " inner join t_fa_clrbill b on a.fsrcbillid = b.fsourcebillid and b.fclearperiodid = ? and b.fclearsource = 'DISPATCH'"
                + " where a.forgid = ? and a.fbillstatus != 'C'";
        // These are real cards linked to clearance bills from a dispatch in the current period.
        // The parameter order currentPeriodID then orgID follows the two placeholders.
        DataSet confirmCards = DB.queryDataSet(
                "UnFinishedBizChecker#checkInitLeaseToRealCard#dispatch",
                new DBRoute("fa"),
                dispatchConfirmCardSql,
                new Object[]{this.currentPeriodID, this.orgID});

        // A set is used so a card found by both the dispatch query and the lease query is counted
        // once.
        Set<Long> realCardIds = new HashSet<>(8);
        // 起始期间推送
        if (this.isMainBook) {
            // 租赁起始期间
            DynamicObject leaseInit = FaUtils.loadLeaseInitByOrgId(Long.parseLong(this.orgID.toString()));
            // -1 acts as the no-lease-setup value, so the equality below fails when no lease init
            // exists. Long.equals is also false if currentPeriodID is not a Long.
            Long startPeriodId = -1L;
            if (leaseInit != null) {
                startPeriodId = leaseInit.getLong(Fa.id("startperiod"));
            }
            // Lease-contract pushed cards are only checked in the lease start period; in any other
            // period only dispatch cards are collected.
            if (startPeriodId.equals(this.currentPeriodID)) {
                // 初开租赁合同推送卡片
                String initLeasePushCardSql = ""
                        + "select fid from t_fa_card_real"
                        + " where forgid = ? and fbillstatus != 'C' and fsourceflag = 'INITLEASECONTRACT'";
                DataSet leasePushCards = DB.queryDataSet("UnFinishedBizChecker#checkInitLeaseToRealCard#lease",
                        new DBRoute("fa"),
                        initLeasePushCardSql,
                        new Object[]{this.orgID});
                while (leasePushCards.hasNext()) {
                    realCardIds.add(leasePushCards.next().getLong("fid"));
                }
                leasePushCards.close();
            }
        }
        // 调拨确认
        while (confirmCards.hasNext()) {
            realCardIds.add(confirmCards.next().getLong("fid"));
        }
        confirmCards.close();

        // With no ids found, the flag is false and the filter is "id in" an empty set.
        return new Tuple<>(!realCardIds.isEmpty(), new QFilter("id", "in", realCardIds));
    }

    /**
     * 检查是否存在未切换的租赁合同
     *
     * @return <Boolean,QFilter> 是否有异常,未结账的租赁合同过滤条件。
     */
    public Tuple<Boolean, QFilter> checkInitLease() {
        if (!this.isMainBook) {
            return new Tuple(false, QFilter.of("1 != 1"));
        }
        QFilter filter = new QFilter("org", "=", this.orgID);
        filter.and(new QFilter("sysswitchdate", ">=", this.beginDate));
        filter.and(new QFilter("sysswitchdate", "<=", this.endDate));
        // Lease contract inits use a status field rather than billstatus, and only non-exempt
        // contracts of source type B are checked.
        filter.and(new QFilter("status", "!=", BillStatus.C.name()));
        filter.and(new QFilter("isexempt", "=", Boolean.FALSE));
        filter.and(new QFilter("sourcetype", "=", "B"));
        return new Tuple<>(QueryServiceHelper.exists("fa_lease_contract_init", filter.toArray()), filter);
    }

    /**
     * 是否有未结账的租赁合同推送卡片
     */
    public Tuple<Boolean, QFilter> checkInitLeaseContractPush() {
        if (!this.isMainBook) {
            return new Tuple(false, QFilter.of("1 != 1"));
        }
        QFilter filter = new QFilter("org", "=", this.orgID);
        filter.and(new QFilter("sysswitchdate", ">=", this.beginDate));
        filter.and(new QFilter("sysswitchdate", "<=", this.endDate));
        // 资产已转固
        filter.and(new QFilter("assetqtycreate", "=", 1));
        filter.and(new QFilter("isexempt", "=", Boolean.FALSE));
        filter.and(new QFilter("sourcetype", "=", "B"));
        return new Tuple<>(QueryServiceHelper.exists("fa_lease_contract_init", filter.toArray()), filter);
    }

    /**
     * 检查是否有未结账的合并单
     *
     * @return <Boolean,QFilter> 是否有异常、 未结账的合并单过滤条件
     */
    public Tuple<Boolean, QFilter> checkMergeBill() {

        QFilter filter = new QFilter("org", "=", this.orgID);
        filter.and(new QFilter("mergedate", ">=", this.beginDate));
        filter.and(new QFilter("mergedate", "<=", this.endDate));
        filter.and(new QFilter("billstatus", "!=", BillStatus.C.name()));

        return new Tuple<>(QueryServiceHelper.exists("fa_mergebill", filter.toArray()), filter);
    }

    /**
     * 检查是否有未结账的已审核待清理资产卡片
     *
     * @return <Boolean，QFilter> 是否有异常未做清理单资产卡片
     */
    public Tuple<Boolean, QFilter> checkExitApplyNotGenClear() {
        QFilter filter = new QFilter("org", "=", this.orgID);
        // The bill parameter genclearbill_datetype chooses the date that places an application in
        // the period. When true, cleardate is used; when false, auditdate.
        boolean genClearBillByApplyDate = FaBillParamUtils.getBooleanValue(null, null, null, "genclearbill_datetype");
        if (genClearBillByApplyDate) {
            filter.and(new QFilter("cleardate", ">=", this.beginDate));
            filter.and(new QFilter("cleardate", "<=", this.endDate));
        } else {
            filter.and(new QFilter("auditdate", ">=", this.beginDate));
            filter.and(new QFilter("auditdate", "<=", this.endDate));
        }
        // Here the status must equal C, the reverse of the other checks. The check finds
        // applications in status C that have not yet generated a clearance bill.
        filter.and(new QFilter("billstatus", "=", BillStatus.C));
        filter.and(new QFilter("isgenclearbill", "=", Boolean.FALSE));
        return new Tuple<>(QueryServiceHelper.exists("fa_clearapplybill", filter.toArray()), filter);
    }

    /**
     * 检查是否有未结账的重启卡片
     *
     * @return <Boolean,QFilter> 是否有异常、未结账的重启卡片过滤条件
     */
    public Tuple<Boolean, QFilter> checkRestartBill() {

        QFilter qFilter = new QFilter("org", "=", this.orgID);
        // The literal "C" matches BillStatus.C.name(), so this has the same meaning as the other
        // checks' status condition.
        qFilter.and("billstatus", "!=", "C");
        qFilter.and("restartdate", ">=", this.beginDate);
        qFilter.and("restartdate", "<=", this.endDate);
        return new Tuple<>(QueryServiceHelper.exists("fa_restartrealbill", qFilter.toArray()), qFilter);
    }
}
