/*
 * Expands a lease contract's payment rules into a dated payment plan, discounts the plan rows, and
 * sums them into the contract header's liability, unpaid rent, right-of-use asset and accumulated
 * depreciation fields. generatePayPlan builds the plan rows. generatePayPlan4Chg reruns it for a
 * changed contract and carries plan numbers over from unchanged rows of the original.
 * calLeaseContractAmount4Submit must then run fillPayPlan before calFinInfoFields, because the
 * totals read the present values written per row. Other helpers decide whether a contract needs
 * rent settlement, search for an IRR, save, delete or re-status rent settlement records, and two
 * upgrade methods fill zero amortization periods on interest-detail and rent-settlement tables
 * through direct SQL in batches of 1000.
 */
package kd.fi.fa.business.lease.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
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
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.depretask.DepreSplitSumUtils;
import kd.fi.fa.business.enums.lease.LeaseContractSourceType;
import kd.fi.fa.business.enums.lease.PayFrequency;
import kd.fi.fa.business.enums.lease.PayPoint;
import kd.fi.fa.business.enums.lease.TransitionPlan;
import kd.fi.fa.business.utils.FaBigDecimalUtil;
import kd.fi.fa.business.utils.FaFindPeriodHelper;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;

/**
 * 租赁合同相关的属性拼装的相关方法
 */
public class LeaseUtil {

    /**
     * Class name used as the query key when upgradeLeaseInterestDetailPeriod reads period types
     * from the lease init table; calTerminationAmortizationPeriodId declares a local of the same
     * name that hides it.
     */
    private static final String algoKey = LeaseUtil.class.getName();

    /**
     * Used only by generatePayPlan4Chg to trace how each changed plan row was matched and
     * numbered.
     */
    private static final Log log = LogFactory.getLog(LeaseUtil.class);

    /**
     * Picks the rent a settlement uses from one plan row. Rows that are not deductible, or any row
     * while the VAT-discount parameter is on, use tax-inclusive rent; only deductible rows with
     * that parameter off use rent excluding tax. For rent 1060 and rentnotax 1000, a deductible
     * row with the parameter off yields 1000 and every other combination yields 1060.
     */
    public static BigDecimal getSettleRent(DynamicObject payPlan, boolean isdeductible, boolean is_deduct_vat_discount ) {
        if (!isdeductible) {
            //不可抵扣，使用租金含税
            return payPlan.getBigDecimal("rent");
        }
        if (is_deduct_vat_discount) {
            //启用该参数时使用租金含税
            return payPlan.getBigDecimal("rent");
        }
        //可以抵税，使用租金不含税
        return payPlan.getBigDecimal("rentnotax");
    }

    /**
     * Starts the search with a 10% step; see the two-argument version for when NaN comes back.
     */
    public static double irr(double[] cashFlows) {
        return irr(cashFlows, 0.1);
    }

    /**
     * 计算内部收益率（IRR）
     * <p>
     * 按现金流正负确定初始搜索方向，再以逐步减半的步长逼近使净现值为零的折现率。
     *
     * @param cashFlows       每期的现金流
     * @param estimatedResult 初始试探性的折现率
     * @return irr内部收益率，无法计算时返回NaN
     */
    public static double irr(double[] cashFlows, double estimatedResult) {

        double result = Double.NaN;

        // A null or empty array, or a zero first cash flow, gives the search no starting point, so
        // NaN is returned before any work.
        if (cashFlows == null || cashFlows.length <= 0 || cashFlows[0] == 0) {
            return result;
        }

        // The step may shrink down to eps before the current rate is accepted, and the loop below
        // runs at most 101 NPV evaluations (passes 0 to 100 inclusive).
        double eps = 1E-15;
        int maxSearchIterationCount = 100;

        int noOfCashFlows = cashFlows.length;
        int noOfNegativeCashFlows = 0, noOfPositiveCashFlows = 0;
        //现金流合计为负时从负的折现率开始搜索
        double sumCashFlows = 0;
        // One pass both totals the flows, which fixes the sign of the first rate tried, and counts
        // inflows and outflows; zero flows count toward neither.
        for (double cashFlow : cashFlows) {
            sumCashFlows += cashFlow;
            if (cashFlow > 0) {
                noOfPositiveCashFlows++;
            } else if (cashFlow < 0) {
                noOfNegativeCashFlows++;
            }
        }
        // Without at least one inflow and one outflow the NPV cannot cross zero, so NaN is
        // returned without searching, e.g. for {-100, -50}.
        if (noOfNegativeCashFlows <= 0 || noOfPositiveCashFlows <= 0) {
            return result;
        }

        // irrGuess is the current step size, not a rate; irr is overwritten below before it is
        // used.
        double irrGuess = 0.1, irr = 0;
        boolean searchLoopFlag = false;
        double irrPow;
        // A NaN estimate keeps the default 0.1 step, and a zero or negative estimate is replaced
        // by 0.5, so the step is positive when the loop starts.
        if (!Double.isNaN(estimatedResult)) {
            irrGuess = estimatedResult;
            if (irrGuess <= 0) {
                irrGuess = 0.5;
            }
        }
        // The first rate tried is plus or minus the step, negative when the flows sum below zero.
        // Example {-100, 110}: the sum is 10, so irr starts at 0.1, the NPV is -100 + 110/1.1 = 0,
        // and 0.1 is returned on the first pass.
        if (sumCashFlows < 0) {
            irr = -irrGuess;
        } else {
            irr = irrGuess;
        }

        //第0期现金流
        double cashFlowStart = cashFlows[0];

        //核心计算部分∑(CIt/(1+r)^t)(t=0开始累加到n) CIt代表第t期的现金流
        for (int i = 0; i <= maxSearchIterationCount; i++) {
            // The NPV at the current rate takes the period-0 flow undiscounted and divides each
            // later flow j by (1+irr)^j.
            double cashValue = cashFlowStart;
            for (int j = 1; j < noOfCashFlows; j++) {
                irrPow = Math.pow(1 + irr, j);
                cashValue += cashFlows[j] / irrPow;
            }

            //净现值足够接近零则返回
            double distToZero = Math.abs(cashValue);
            // An NPV within 1e-7 of zero counts as a root, and the current rate is returned.
            if (distToZero < 0.0000001) {
                return irr;
            }
            // A positive NPV moves the rate up by the step. If the previous move was down, the
            // step is halved first and then trimmed by eps, so the search narrows each time it
            // reverses direction.
            if (cashValue > 0) {
                if (searchLoopFlag) {
                    //上一次是递减，步长减半
                    irrGuess = irrGuess / 2;
                }
                irr = irr + irrGuess;
                if (searchLoopFlag) {
                    irrGuess = irrGuess - eps;
                    searchLoopFlag = false;
                }
            } else {
                // A zero or negative NPV halves the step and moves the rate down by it. The flag
                // records the downward move so the next upward move also halves.
                irrGuess = irrGuess / 2;
                irr = irr - irrGuess;
                searchLoopFlag = true;
            }
            // Once the step is eps or smaller, the current rate is returned even if the 1e-7 NPV
            // tolerance was not met.
            if (irrGuess <= eps) {
                return irr;
            }
        }
        // Reached only after 101 passes neither met the tolerance nor shrank the step to eps; the
        // method then gives up with NaN.
        return result;
    }

    /**
     * 新租赁准则开始日 2021年01月01日
     */
    private static Date getNewStandardStartDate() {
        // A new Calendar is built on each call, with hour, minute, second and millisecond zeroed,
        // so comparisons against this day do not depend on the current time of day.
        Calendar startDate = Calendar.getInstance();
        startDate.set(2021,0,1,0,0,0);
        startDate.set(Calendar.MILLISECOND,0);
        return startDate.getTime();
    }

    /**
     * 从系统参数获取首次执行日，未配置时取新租赁准则开始日
     */
    public static Date getFirstExecDateFromSysParam(long orgId) {
        // Reads the org's firstexecday parameter and falls back to the standard start day when it
        // is unset. calFinInfoFields uses it as the end point for counting depreciation months.
        return SystemParamHelper.getDateParam("firstexecday", orgId, getNewStandardStartDate());
    }

    /**
     * 系统切换日
     *
     * @param orgId
     * @return
     */
    public static Date getSysSwitchDateFromSysParam(long orgId) {
        // Unlike the first-execution day there is no fallback here, so callers get whatever
        // SystemParamHelper gives for an unset parameter.
        return SystemParamHelper.getDateParam("systemswitchday", orgId);
    }

    /**
     * 判断是否是存量租赁合同
     * @param leaseTermStartDate
     * @param isExempt
     * @return
     */
    public static boolean  isStockContract(Date leaseTermStartDate,boolean isExempt){
       // A term starting strictly before the standard start day counts only when the contract is
       // not exempt; a term starting on that day exactly does not count.
       return DateUtil.compareDate(leaseTermStartDate, getNewStandardStartDate()) < 0 && !isExempt;
    }

    /**
     * 合同是否需要租金结算
     *
     * @param leaseContract
     * @return
     */
    public static boolean isNeedRentSettle(DynamicObject leaseContract){
        // A non-exempt contract needs settlement when it has plan rows and a nonzero lease
        // liability. An exempt contract needs it only when some plan row paid on or after its
        // interest-detail start day has accounting class A.
        boolean isExempt = leaseContract.getBoolean("isexempt");
        DynamicObjectCollection payPlanList = leaseContract.getDynamicObjectCollection("payplanentryentity");
        // An empty plan ends the check for non-exempt contracts. An exempt contract with an empty
        // plan falls through and returns false, because no class gets collected.
        if(!isExempt && payPlanList.isEmpty()){ //非豁免合同付款计划为空时不需要结算
            return false;
        }
        if(!isExempt){
            BigDecimal leaseLiab = leaseContract.getBigDecimal("leaseliab");
            //非豁免且租赁负债为空的合同
            if(leaseLiab == null|| BigDecimal.ZERO.compareTo(leaseLiab) == 0){
                return false;
            }
        }
        if(isExempt){
            //豁免合同
            String sourceType = leaseContract.getString("sourcetype");
            // A contract of source type C takes its master's source type, loaded from cache with
            // that single field, so the start day below follows the master's origin.
            if(LeaseContractSourceType.C.name().equals(sourceType)){
                //对于修订合同取母合同的sourceType
                long masterId = leaseContract.getLong("masterid");
                DynamicObject masterContract = BusinessDataServiceHelper.loadSingleFromCache(masterId, "fa_lease_contract", "sourcetype");
                sourceType = masterContract.getString("sourcetype");
            }
            Date interestDetailBeginDate;
            // Source type A starts counting from the initial confirmation date, and every other
            // type from the system switch date.
            if (LeaseContractSourceType.A.name().equals(sourceType)){
                //新增合同取初始确认日
                interestDetailBeginDate = leaseContract.getDate("initconfirmdate");
            }else{
                //其他取系统切换日
                interestDetailBeginDate = leaseContract.getDate("sysswitchdate");
            }

            Set<String> payItemAcctClass = new HashSet<>(4);
            for(DynamicObject row:payPlanList){
                Date planPayDate = row.getDate("planpaydate");
                // Rows paid strictly before the start day are skipped; a row paid on that day
                // counts.
                if(DateUtil.compareDate(planPayDate,interestDetailBeginDate) < 0){
                    continue;
                }
                DynamicObject payItem = row.getDynamicObject("plan_payitem");
                String acctClass = payItem.getString("accountingclass");
                payItemAcctClass.add(acctClass);
            }
            // The set only needs to hold class A; plans whose counted rows are all of other
            // classes need no rent settlement.
            return payItemAcctClass.contains("A");
        }
        return true;
    }

    // 处理付款计划的编号信息
    public static void generatePayPlan4Chg(DynamicObject chgLeaseContract, DynamicObject oriContract) {
        // Regenerating first gives every row a fresh number. When an original exists, each of
        // those numbers is replaced below by an original number or a renumbering, so this call
        // must come before the matching.
        LeaseUtil.generatePayPlan(chgLeaseContract);
        log.info("enter-into-generatePayPlan4Chg method");
        // Without an original contract the freshly generated numbers stand.
        if (oriContract == null) {
            return;
        }
        DynamicObjectCollection chgBakPlanEntry = chgLeaseContract.getDynamicObjectCollection("payplanentryentity");
        DynamicObjectCollection oriPlanEntry = oriContract.getDynamicObjectCollection("payplanentryentity");
        // Original rows are indexed by pay item id plus start day formatted as yyyy-MM-dd, so time
        // of day is ignored. If two original rows share a key, the later one wins.
        Map<String, DynamicObject> payItemIdStartDate2OriPlayEntry = new HashMap<String, DynamicObject>(oriPlanEntry.size());
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        for (DynamicObject planRow : oriPlanEntry) {
            DynamicObject payItem = planRow.getDynamicObject("plan_payitem");
            String payItemId = payItem.getString("id");
            Date planStartDate = planRow.getDate("plan_startdate");
            String planStartDateStr = format.format(planStartDate);
            payItemIdStartDate2OriPlayEntry.put(payItemId + "_" + planStartDateStr , planRow);
        }
        // Holds the highest reused sequence per pay item number. Note that it is keyed by item
        // number, while matching uses item id.
        Map<String, Integer> payItemSwiftNumMap = new HashMap<String, Integer>(chgBakPlanEntry.size());
        for (DynamicObject planRow : chgBakPlanEntry) {
            DynamicObject payItem = planRow.getDynamicObject("plan_payitem");
            String payItemId = payItem.getString("id");
            Date planStartDate = planRow.getDate("plan_startdate");
            String planStartDateStr = format.format(planStartDate);
            DynamicObject oriPlanEntryDy = payItemIdStartDate2OriPlayEntry.get(payItemId+ "_" + planStartDateStr );
            if(oriPlanEntryDy == null){
                log.info("enter-into-generatePayPlan4Chg oriPlanEntryDy is null planStartDateStr:"+planStartDateStr);
            }
            // A changed row keeps its original plan number only when a row with the same item and
            // start day exists and every field compared by lsSamePayPlan matches. Any other row is
            // cleared for renumbering in the second pass.
            if (oriPlanEntryDy != null && lsSamePayPlan(oriPlanEntryDy, planRow)) {
                log.info("enter-into-generatePayPlan4Chg lsSamePayPlan planStartDateStr:"+planStartDateStr);
                String oriPlanNumber = oriPlanEntryDy.getString("plannumber");
                planRow.set("plannumber", oriPlanNumber);
                log.info("enter-into-generatePayPlan4Chg lsSamePayPlan planStartDateStr:"+planStartDateStr+",oriPlanNumber:"+oriPlanNumber);
                // Tracks the largest reused sequence per item. For example, reusing P01-001 and
                // P01-003 leaves 3, so new P01 rows continue at 4.
                Integer seq = getPayPlanNumberSeq(oriPlanNumber);
                Integer maxSeq = payItemSwiftNumMap.get(payItem.getString("number"));
                if (maxSeq == null) {
                    payItemSwiftNumMap.put(payItem.getString("number"), seq);
                    continue;
                }
                if (seq > maxSeq) {
                    payItemSwiftNumMap.put(payItem.getString("number"), seq);
                }
            } else {
                log.info("enter-into-generatePayPlan4Chg not lsSamePayPlan planStartDateStr:"+planStartDateStr);
                planRow.set("plannumber", "");
            }
        }
        // Runs in entry order after the first pass has finished, because renumbering needs the
        // maximum over all reused rows and not just earlier ones. Example: the original has
        // P01-001 to P01-003, and the change keeps the first two unchanged, alters the third and
        // adds a fourth. The third becomes P01-003 again and the fourth becomes P01-004.
        for (DynamicObject planRow : chgBakPlanEntry) {
            String planNumber = planRow.getString("plannumber");
            Date planStartDate = planRow.getDate("plan_startdate");
            String planStartDateStr = format.format(planStartDate);
            log.info("enter-into-generatePayPlan4Chg setplanNumber planStartDateStr:"+planStartDateStr );
            if (planNumber.length() == 0) {
                DynamicObject payItem = planRow.getDynamicObject("plan_payitem");
                String payItemNumber = payItem.getString("number");
                int swiftNum = payItemSwiftNumMap.containsKey(payItemNumber) ? payItemSwiftNumMap.get(payItemNumber) + 1 : 1;
                String payPlanNumber = buildPayPlanNumber(payItemNumber, swiftNum);
                payItemSwiftNumMap.put(payItemNumber, swiftNum);
                log.info("enter-into-generatePayPlan4Chg setplanNumber planStartDateStr:"+planStartDateStr+",planNumber="+payPlanNumber );
                planRow.set("plannumber", payPlanNumber);
            }
        }
    }

    /**
     * Treats a changed row as unchanged only when end date and pay date match as yyyy-MM-dd text,
     * so only the calendar day counts. The amounts must also match by compareTo, so 100.0 equals
     * 100.00. Pay item and start day are not checked here because the caller already matched on
     * them.
     */
    private static boolean lsSamePayPlan(DynamicObject oriCtrPayPlan, DynamicObject chgCtrPayPlan) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String oriCtrPayPlanStr = format.format(oriCtrPayPlan.getDate("plan_enddate"));
        String chgCtrPayPlanStr = format.format(chgCtrPayPlan.getDate("plan_enddate"));
        if(!oriCtrPayPlanStr.equals(chgCtrPayPlanStr)){return false;}

        String oriPlanpaydateStr = format.format(oriCtrPayPlan.getDate("planpaydate"));
        String chgPlanpaydateStr = format.format(chgCtrPayPlan.getDate("planpaydate"));
        if(!oriPlanpaydateStr.equals(chgPlanpaydateStr)){return false;}

        if (!oriCtrPayPlan.getString("plan_invoicetype").equals(chgCtrPayPlan.getString("plan_invoicetype"))) {
            return false;
        }
        if (oriCtrPayPlan.getBoolean("plan_deductible") != chgCtrPayPlan.getBoolean("plan_deductible")) {
            return false;
        }
        if (oriCtrPayPlan.getBigDecimal("plan_taxrate").compareTo(chgCtrPayPlan.getBigDecimal("plan_taxrate")) != 0) {
            return false;
        }
        if (oriCtrPayPlan.getBigDecimal("rentnotax").compareTo(chgCtrPayPlan.getBigDecimal("rentnotax")) != 0) {
            return false;
        }
        if (oriCtrPayPlan.getBigDecimal("tax").compareTo(chgCtrPayPlan.getBigDecimal("tax")) != 0) {
            return false;
        }
        if (oriCtrPayPlan.getBigDecimal("rent").compareTo(chgCtrPayPlan.getBigDecimal("rent")) != 0) {
            return false;
        }
        if (oriCtrPayPlan.getBigDecimal("unpaidrent").compareTo(chgCtrPayPlan.getBigDecimal("unpaidrent")) != 0) {
            return false;
        }

        return true;
    }

    /**
     * 生成付款计划
     *
     * @param leaseContract
     */
    public static void generatePayPlan(DynamicObject leaseContract) {
        // Rebuilds the plan from the payment rules. Each rule row is cut into consecutive periods
        // of its frequency's month interval, from rule start to rule end, and each period becomes
        // one plan row carrying the rule's full amount, tax and invoice settings.
        DynamicObject org = leaseContract.getDynamicObject("org");
        long orgId = org.getLong("id");
        DynamicObject currency = leaseContract.getDynamicObject("currency");
        Date initConfirmDate = leaseContract.getDate("initconfirmdate");
        // When this org parameter is on, unpaid rent uses the tax-inclusive amount even for
        // deductible rows.
        boolean isDeductVatDiscount  = SystemParamHelper.getBooleanParam("is_deduct_vat_discount",orgId,false);
        //获取付款规则分录集合，遍历生成付款计划
        DynamicObjectCollection ruleEntry = leaseContract.getDynamicObjectCollection("payruleentryentity");
        DynamicObjectCollection planEntry = leaseContract.getDynamicObjectCollection("payplanentryentity");
        //先清空付款计划
        planEntry.clear();
        // The per-item sequence is shared across rule rows, so two rules for the same item
        // continue one numbering, e.g. P01-001 to P01-004 and then P01-005.
        Map<String, Integer> payItemSwiftNumMap = new HashMap<String, Integer>(ruleEntry.size());
        // seq orders rows across the whole plan and keeps rising from one rule to the next.
        int seq = 1;
        for (DynamicObject ruleRow : ruleEntry) {
            //付款规则相关字段信息
            DynamicObject payItem = ruleRow.getDynamicObject("rule_payitem");
            String frequency = ruleRow.getString("frequency");
            // Enum.valueOf throws IllegalArgumentException when the stored frequency is not a
            // PayFrequency constant name, which stops generation.
            int intervalMonth = Enum.valueOf(PayFrequency.class, frequency).getIntervalMonth();
            Date ruleStartDate = ruleRow.getDate("rule_startdate");
            Date ruleEndDate = ruleRow.getDate("rule_enddate");
            String payPoint = ruleRow.getString("paypoint");
            int relativePayDate = ruleRow.getInt("relativepaydate");
            String ruleInvoiceType = ruleRow.getString("rule_invoicetype");
            boolean ruleDeductible = ruleRow.getBoolean("rule_deductible");
            BigDecimal ruleTaxRate = ruleRow.getBigDecimal("rule_taxrate");
            BigDecimal amount = ruleRow.getBigDecimal("amount");
            BigDecimal ruleTax = ruleRow.getBigDecimal("rule_tax");
            //处理一付款规则行
            Date planEndDate = DateUtil.addDay(ruleStartDate, -1);//初始值
            //按付款频率逐期生成付款计划，直至规则结束日
            while (DateUtil.compareDate(planEndDate, ruleEndDate) < 0) {
                // Each pass starts a period the day after the previous end, and the loop stops
                // once an end reaches the rule end date. A rule ending before its start yields no
                // rows, and a rule whose start equals its end yields exactly one row.
                DynamicObject planRow = planEntry.addNew();
                planRow.set("seq", seq++);
                // Points each row back at the contract object itself.
                planRow.set("contractsrcid",leaseContract);
                //行号
                String payItemNumber = payItem.getString("number");
                int swiftNum = payItemSwiftNumMap.containsKey(payItemNumber) ? payItemSwiftNumMap.get(payItemNumber) + 1 : 1;
                String payPlanNumber = buildPayPlanNumber(payItemNumber, swiftNum);
                payItemSwiftNumMap.put(payItemNumber, swiftNum);
                planRow.set("plannumber", payPlanNumber);
                //付款项目
                planRow.set("plan_payitem", payItem);
                //开始结束日
                Date planStartDate = DateUtil.addDay(planEndDate, 1);
                planRow.set("plan_startdate", planStartDate);
                // Frequency F makes a single row spanning the whole rule. Other frequencies end
                // the day before the start advanced by intervalMonth natural months.
                if (PayFrequency.F.name().equals(frequency)) {
                    //一次性支付的结束日直接取rule_enddate
                    planEndDate = ruleEndDate;
                } else {
                    planEndDate = DateUtil.addNaturalMonth(planStartDate, intervalMonth);
                    planEndDate = DateUtil.addDay(planEndDate, -1);
                }
                // The final period is cut at the rule end, so a rule that is not a whole number of
                // intervals gets a shorter last row.
                if (DateUtil.compareDate(planEndDate, ruleEndDate) > 0) {
                    planEndDate = ruleEndDate;
                }
                planRow.set("plan_enddate", planEndDate);
                //付款日
                Date planPayDate = calPlanPayDate(planStartDate, planEndDate, payPoint, relativePayDate);
                planRow.set("planpaydate", planPayDate);
                //发票类型
                planRow.set("plan_invoicetype", ruleInvoiceType);
                //抵扣
                planRow.set("plan_deductible", ruleDeductible);
                //税率
                planRow.set("plan_taxrate", ruleTaxRate);
                //租金含税
                planRow.set("rent", amount);
                //税额
                planRow.set("tax", ruleTax);
                //租金不含税
                BigDecimal rentNoTax = amount.subtract(ruleTax);
                // Rent excluding tax is the amount minus the rule's tax, e.g. 1060 - 60 = 1000.
                planRow.set("rentnotax", rentNoTax);
                //未付金额
                planRow.set("plan_unpay",amount);
                // Like plan_unpay, this starts at the full tax-inclusive amount.
                planRow.set("real_unpay",amount);
                //付款币别
                planRow.set("plan_currency", currency);
                //单据状态默认为已审核
                planRow.set("billstatus", BillStatus.C);
                //未支付租金 直接在此赋值
                String acctClass = payItem.getString("accountingclass");
                // Unpaid rent stays zero unless the pay date is on or after the initial
                // confirmation date and the item has accounting class A. It is then rent excluding
                // tax for deductible rows with the VAT-discount parameter off, and the
                // tax-inclusive amount otherwise. fillPayPlan discounts this value into the
                // liability present value.
                BigDecimal unpaidRent = BigDecimal.ZERO;
                // 付款日不早于初始确认日且核算分类为A时才有未支付租金
                if (DateUtil.compareDate(planPayDate, initConfirmDate) >= 0) {
                    if("A".equals(acctClass)){
                        if(ruleDeductible && !isDeductVatDiscount){
                            unpaidRent = rentNoTax;
                        }else{
                            unpaidRent = amount;
                        }
                    }
                }
                planRow.set("unpaidrent",unpaidRent);
            }
        }
    }

    /**
     * 查找付款计划对应的付款规则行
     * @param leaseContract 合同
     * @param payItemId 付款项目id
     * @param planStartDate  受益期开始日
     * @return
     */
    public static DynamicObject getPayRuleRow(DynamicObject leaseContract,long payItemId,Date planStartDate){
        // Returns the first rule row whose pay item id equals payItemId and whose range contains
        // planStartDate, with both ends inclusive, so rule order decides when ranges overlap. With
        // no match it throws KDBizException naming the contract pk, the item id and the start day.
        DynamicObjectCollection ruleEntry = leaseContract.getDynamicObjectCollection("payruleentryentity");
        for(DynamicObject row:ruleEntry){
            DynamicObject rulePayItem = row.getDynamicObject("rule_payitem");
            long rulePayItemLong = rulePayItem.getLong("id");
            if(payItemId != rulePayItemLong){
                continue;
            }
            Date ruleStartDate = row.getDate("rule_startdate");
            Date ruleEndDate = row.getDate("rule_enddate");
            if(DateUtil.compareDate(planStartDate,ruleStartDate) >= 0
               &&DateUtil.compareDate(planStartDate,ruleEndDate) <= 0 ){
                return row;
            }
        }
        throw new KDBizException(String.format(ResManager.loadKDString("根据付款计划未找到对应的付款规则, 合同id[%1$s]，付款项目id[%2$s]，受益期开始日[%3$s]。","LeaseUtil_0","fi-fa-business",new Object[0]),leaseContract.getPkValue(),payItemId,planStartDate));
    }

    /**
     * 计算付款日
     */
    public static Date calPlanPayDate(Date startDate, Date endDate, String payPoint, int relativePayDate) {
        //付款时点为A取期初日，否则取期末日
        Date payPointDate = PayPoint.A.name().equals(payPoint) ? startDate : endDate;
        // Counts from the pay point day. A positive relativePayDate counts that day as day 1, so 5
        // gives four days later; zero gives the pay point itself, and -3 gives three days earlier.
        // For pay point A, a period starting on the 1st and relativePayDate 10, the pay date is
        // the 10th.
        Date planPayDate;
        if (relativePayDate > 0) {
            //相对天数为正时付款时点当天算第1天
            planPayDate = DateUtil.addDay(payPointDate, relativePayDate - 1);
        } else {
            planPayDate = DateUtil.addDay(payPointDate, relativePayDate);
        }
        return planPayDate;
    }

    /**
     * 合同单据提交前，计算合同单头和分录相关的金额
     *
     * @param leaseContract
     */
    public static void calLeaseContractAmount4Submit(DynamicObject leaseContract) {
        // Reads the VAT-discount parameter once and passes it to both steps. fillPayPlan must run
        // first, because calFinInfoFields sums the presentvalue and presentvalue2 fields it
        // writes.
        DynamicObject org = leaseContract.getDynamicObject("org");
        long orgId = org.getLong("id");
        boolean isDeductVatDiscount  = SystemParamHelper.getBooleanParam("is_deduct_vat_discount",orgId,false);
        fillPayPlan(leaseContract,isDeductVatDiscount);
        calFinInfoFields(leaseContract,isDeductVatDiscount);
    }

    /**
     * 计算付款计划里面的折现
     *
     * @param leaseContract
     */
    private static void fillPayPlan(DynamicObject leaseContract, boolean  isDeductVatDiscount) {
        //单据层
        DynamicObject currency = leaseContract.getDynamicObject("currency");
        // Present values are rounded to the currency's amount precision.
        int amtPrecision = currency.getInt("amtprecision");
        Date initConfirmDate = leaseContract.getDate("initconfirmdate");
        Date leaseTermStartDate = leaseContract.getDate("leasetermstartdate");
        BigDecimal dailyDiscountRate = leaseContract.getBigDecimal("dailydiscountrate");
        // The stored daily rate is a percentage. It is turned into a fraction at 8 decimals
        // half-up, so 0.0130 becomes 0.00013000.
        BigDecimal dailyDiscountRate4Cal = dailyDiscountRate.divide(FaBigDecimalUtil.HUNDRED, 8, RoundingMode.HALF_UP);
        String transitionPlan = leaseContract.getString("transitionplan");

        //分录层
        DynamicObjectCollection planEntry = leaseContract.getDynamicObjectCollection("payplanentryentity");
        // Each row is priced on its own; no value carries from one row to the next.
        for (DynamicObject row : planEntry) {
            //基础数据
            DynamicObject payItem = row.getDynamicObject("plan_payitem");
            Date planPayDate = row.getDate("planpaydate");
            boolean deductible = row.getBoolean("plan_deductible");
            BigDecimal rent = row.getBigDecimal("rent");
            BigDecimal rentNoTax = row.getBigDecimal("rentnotax");
            BigDecimal unpaidRent = row.getBigDecimal("unpaidrent");

            //折现相关金额
            int liabDiscountDays = 0; //折现天数
            String acctClass = payItem.getString("accountingclass");
            // Liability discount days run from the initial confirmation date to the pay date, and
            // only for class A rows paid on or after that date. Other rows keep 0 days and
            // therefore a factor of 1.
            if ("A".equals(acctClass) && DateUtil.compareDate(planPayDate, initConfirmDate) >= 0) {
                liabDiscountDays = DateUtil.getDiffDays(initConfirmDate, planPayDate);
            }
            row.set("discountdays", liabDiscountDays);
            //折现因子
            BigDecimal liabDiscountFactor = BigDecimal.ONE.add(dailyDiscountRate4Cal).pow(liabDiscountDays).setScale(6, RoundingMode.HALF_UP);
            row.set("discountfactor", liabDiscountFactor);
            //当期未支付折现值(负债)
            BigDecimal liabPresentValue = BigDecimal.ZERO;
            // Non-A rows get zero liability present value whatever their factor.
            if ("A".equals(acctClass)) {
                liabPresentValue = unpaidRent.divide(liabDiscountFactor, amtPrecision, getRoundingMode4CalAmount());
            }
            row.set("presentvalue", liabPresentValue);

            //按资产使用的部分 仅转换方案为A或C时才需要计算
            if(isCalLeaseAssetsForPayPlan(transitionPlan)){
                int assetsDiscountDays = 0; //折现天数
                // Asset discounting counts days from the lease term start instead of the initial
                // confirmation date, and discounts full rent rather than unpaid rent.
                if("A".equals(acctClass) && DateUtil.compareDate(planPayDate,leaseTermStartDate) >= 0){
                    assetsDiscountDays = DateUtil.getDiffDays(leaseTermStartDate, planPayDate);
                }
                row.set("discountdays2", assetsDiscountDays);
                BigDecimal assetsDiscountFactor = BigDecimal.ONE.add(dailyDiscountRate4Cal).pow(assetsDiscountDays).setScale(6, RoundingMode.HALF_UP);
                row.set("discountfactor2", assetsDiscountFactor);
                BigDecimal assetsPresentValue = BigDecimal.ZERO;
                if("A".equals(acctClass)){
                    //不能抵扣的情况，都用租金
                    BigDecimal amountTemp = deductible && !isDeductVatDiscount ? rentNoTax : rent;
                    assetsPresentValue = amountTemp.divide(assetsDiscountFactor, amtPrecision, getRoundingMode4CalAmount());
                }
                row.set("presentvalue2", assetsPresentValue);
            }
        }
    }


    /**
     * 合同单头财务信息字段计算
     *
     * @param leaseContract
     */
    private static void calFinInfoFields(DynamicObject leaseContract,boolean isDeductVatDiscount) {

        // Sums plan rows into four header amounts: lease liability from liability present values,
        // unpaid rent from unpaidrent, right-of-use asset by one of two formulas chosen by
        // transition plan, and accumulated depreciation for plan A only.
        DynamicObject org = leaseContract.getDynamicObject("org");
        long orgId = org.getLong("id");
        DynamicObject currency = leaseContract.getDynamicObject("currency");
        int amtPrecision = currency.getInt("amtprecision");
        Date leaseTermStartDate = leaseContract.getDate("leasetermstartdate");
        String transitionPlan = leaseContract.getString("transitionplan");
        String sourceType = leaseContract.getString("sourcetype");
        // Source types other than A and B take the master contract's source type, so a revised
        // contract follows its origin for the switch-date cut below.
        if (!LeaseContractSourceType.A.name().equals(sourceType) && !LeaseContractSourceType.B.name().equals(sourceType)) {
            //修订合同取master的sourceType
            long masterId = leaseContract.getLong("masterid");
            DynamicObject masterContract = BusinessDataServiceHelper.loadSingleFromCache(masterId, "fa_lease_contract", "sourcetype");
            sourceType = masterContract.getString("sourcetype");
        }
        Date sysSwitchDate = leaseContract.getDate("sysswitchdate");
        //租赁负债
        BigDecimal leaseLiab = BigDecimal.ZERO;
        //未支付租金
        BigDecimal leaseLiabOri = BigDecimal.ZERO;
        //使用权资产
        BigDecimal leaseAssets = BigDecimal.ZERO;

        DynamicObjectCollection planEntry = leaseContract.getDynamicObjectCollection("payplanentryentity");
        // Rows are only added up here; their discount fields must already be filled by
        // fillPayPlan.
        for (DynamicObject row : planEntry) {
            DynamicObject payItem = row.getDynamicObject("plan_payitem");
            String acctClass = payItem.getString("accountingclass");
            // Class C rows add to none of the totals.
            if ("C".equals(acctClass)) {
                continue;
            }
            Date planPayDate = row.getDate("planpaydate");
            //来源类型为B时跳过付款日在系统切换日之前的付款计划
            if (LeaseContractSourceType.B.name().equals(sourceType) && DateUtil.compareDate(planPayDate, sysSwitchDate) < 0) {
                continue;
            }
            boolean deductible = row.getBoolean("plan_deductible");
            BigDecimal rent = row.getBigDecimal("rent");
            BigDecimal rentNoTax = row.getBigDecimal("rentnotax");
            BigDecimal tax= row.getBigDecimal("tax");
            BigDecimal unpaidRent = row.getBigDecimal("unpaidrent");
            //负债-未支付折现值
            BigDecimal liabPresentValue = row.getBigDecimal("presentvalue");
            leaseLiab = leaseLiab.add(liabPresentValue);
            //未支付租金
            leaseLiabOri = leaseLiabOri.add(unpaidRent);
            //转换方案为A或C时使用资产折现值计算
            if (TransitionPlan.A.name().equals(transitionPlan)||TransitionPlan.C.name().equals(transitionPlan)) {
                BigDecimal assetsPresentValue = row.getBigDecimal("presentvalue2");
                leaseAssets = leaseAssets.add(assetsPresentValue);
                if ("B".equals(acctClass)) {
                    leaseAssets = leaseAssets.add(deductible&&!isDeductVatDiscount?rentNoTax:rent);
                }
            } else {
                // Other plans start the asset from the liability present value. Class B then adds
                // its rent, excluding tax when deductible whatever the parameter. Class A
                // subtracts its tax only when the VAT-discount parameter is on and the row is
                // deductible, so a row with a present value of 1000 and tax of 60 contributes 940.
                BigDecimal tempAmount = BigDecimal.ZERO;
                if("A".equals(acctClass)){
                    //可抵扣时取税额
                    tempAmount = deductible ?  tax : BigDecimal.ZERO;
                }else if("B".equals(acctClass)){
                    //不能抵扣的情况，都用租金
                    tempAmount = deductible ? rentNoTax : rent;
                }
                leaseAssets = leaseAssets.add(liabPresentValue);
                if ("B".equals(acctClass)) {
                    leaseAssets = leaseAssets.add(tempAmount);
                }else if(isDeductVatDiscount && "A".equals(acctClass)){
                    leaseAssets = leaseAssets.subtract(tempAmount);
                }
            }
        }
        //使用权资产累计折旧 = 使用权资产 * 租赁期开始日至首次执行日月数 / 租赁期总月数
        BigDecimal assetsAccumDepre = BigDecimal.ZERO;
        //仅转换方案为A时计算
        if (TransitionPlan.A.name().equals(transitionPlan)) {
            // Example: an asset of 120000.00 with 12 months up to the first execution day, out of
            // 36 months of lease, gives 40000.00. A zero month total makes divide throw
            // ArithmeticException.
            Date leaseEndDate = leaseContract.getDate("leaseenddate");
            int diffMonths1 = DateUtil.getDiffMonthsByLocalDate(leaseTermStartDate, leaseEndDate, true);
            int diffMonths2 = DateUtil.getDiffMonthsByLocalDate(leaseTermStartDate, getFirstExecDateFromSysParam(orgId), true);
            assetsAccumDepre = leaseAssets.multiply(new  BigDecimal(diffMonths2)).divide(new BigDecimal(diffMonths1),amtPrecision,getRoundingMode4CalAmount());
        }
        // Exemption is checked only here, so exempt contracts still go through every sum above but
        // store zeros.
        boolean isExempt = leaseContract.getBoolean("isexempt");
        //未支付租金
        leaseContract.set("leaseliabori", isExempt ? BigDecimal.ZERO : leaseLiabOri);
        //租赁负债
        leaseContract.set("leaseliab", isExempt ? BigDecimal.ZERO : leaseLiab);
        //使用权资产
        leaseContract.set("leaseassets", isExempt ? BigDecimal.ZERO : leaseAssets);
        //累计折旧
        leaseContract.set("assetsaccumdepre", isExempt ? BigDecimal.ZERO : assetsAccumDepre);
    }


    /**
     * 租金结算清单保存
     * @param syncIep 是否同步白名单
     */
    public static void saveRentSettle(DynamicObject[] rentSettleArr, boolean syncIep) {
        // The save runs first, so the whitelist receives ids read from the objects that save
        // returns. With syncIep false, only the save happens.
        DynamicObject[] result = (DynamicObject[]) SaveServiceHelper.save(rentSettleArr);
        if (!syncIep) {
            return;
        }
        final Object[] pks = Arrays.stream(result).map(v -> v.getLong("id")).toArray();
        DepreSplitSumUtils.saveIntelliWhitelist(pks, "fa_lease_rent_settle");
    }

    /**
     * 租金结算清单删除
     * @param syncIep 是否同步白名单
     */
    public static void deleteRentSettle(QFilter[] filters, boolean syncIep) {
        // The filters are resolved to ids once, so the whitelist removal and the delete act on the
        // same set. An empty result still reaches delete with no ids.
        DynamicObjectCollection rentSettles = QueryServiceHelper.query("fa_lease_rent_settle", "id", filters);
        Object[] pks = rentSettles.stream().map(v -> v.get("id")).toArray();
        if (syncIep) {
            DepreSplitSumUtils.deleteIntelliWhitelist(pks, "fa_lease_rent_settle");
        }
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("fa_lease_rent_settle"), pks);
    }

    /**
     * 生成付款计划行号，付款项目编号+序号
     *
     * @param payItemNumber 付款项目编号
     * @param swiftNum
     * @return
     */
    private static String buildPayPlanNumber(String payItemNumber, int swiftNum) {
        // Pads the sequence to at least three digits: item P01 with 7 gives P01-007. Because the
        // pattern sets a minimum and not a maximum, 1234 gives P01-1234.
        DecimalFormat format = new DecimalFormat("000");
        String seqStr = format.format(swiftNum);
        return payItemNumber + "-" + seqStr;
    }

    /**
     * 从付款计划编号解析序号
     *
     * @param payPlanNumber
     * @return
     */
    private static Integer getPayPlanNumberSeq(String payPlanNumber) {
        // Parses the text after the last hyphen, so P-01-012 gives 12. With no hyphen the whole
        // string is parsed, and a non-numeric tail throws NumberFormatException, which ends
        // generatePayPlan4Chg.
        int index = payPlanNumber.lastIndexOf("-");
        String seq = payPlanNumber.substring(index + 1);
        return Integer.parseInt(seq);
    }

    /**
     * 计算金额使用的舍入模式（四舍五入）
     *
     * @return
     */
    public static int getRoundingMode4CalAmount() {
        // Returns the int constant rather than a RoundingMode so that it fits the divide(divisor,
        // scale, int) calls in this class.
        return BigDecimal.ROUND_HALF_UP;
    }

    /**
     * 是否到期终止
     * 租赁期限终止日 <= 终止日 包含相等场景
     *
     * @param leaseEndDate
     * @param leaseTerminationDate
     */
    public static boolean isExpirationTermination(Date leaseEndDate, Date leaseTerminationDate){
        // Equal dates count as expiry; a termination one day before the lease end does not.
        return DateUtil.compareDate(leaseEndDate,leaseTerminationDate) <= 0;
    }

    /**
     * Same A-or-C test that calFinInfoFields writes inline; fillPayPlan uses this one to decide
     * whether asset fields are filled.
     */
    public static boolean isCalLeaseAssetsForPayPlan(String transitionPlan){
        return TransitionPlan.A.name().equals(transitionPlan) || TransitionPlan.C.name().equals(transitionPlan);
    }

    /**
     * 查询租赁合同未撤销终止记录的摊销期间
     * @return
     */
    public static Map<Long,Long> calTerminationAmortizationPeriodId(Set<Long> leaseContractIds){
        // Maps each contract to the amortization period of its term records whose undo flag is
        // '0'. Null or empty input returns the empty map without a query. If a contract has
        // several such records, the last row read overwrites the earlier ones.
        Map<Long,Long> amortizationPeriodIdMap = new HashMap<>(256);
        if(leaseContractIds == null || leaseContractIds.isEmpty()){
            return amortizationPeriodIdMap;
        }
        final String algoKey = LeaseUtil.class.getName() + ".calTerminationAmortizationPeriodId";
        DBRoute faRoute = DBRoute.of("fa");
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fid, fleasecontractid, famortizationperiodid from t_fa_lease_term_records where fundotermination = '0' and ");
        sqlBuilder.appendIn(" fleasecontractid ", leaseContractIds.toArray(new Long[0]));
        DataSet termRecordsDataSet = DB.queryDataSet(algoKey, faRoute, sqlBuilder);
        for (Row row : termRecordsDataSet) {
            Long leaseContractId = row.getLong("fleasecontractid");
            Long amortizationPeriodId = row.getLong("famortizationperiodid");
            amortizationPeriodIdMap.put(leaseContractId,amortizationPeriodId);
        }
        return amortizationPeriodIdMap;
    }

    /**
     * 租赁升级 租赁负债计提单摊销期间
     */
    public static void upgradeLeaseInterestDetailPeriod(){
        // Fills interest-detail entries that lack a period. Entries of source type A get the
        // period containing their date. Contracts with source type B entries are gathered for a
        // second query based on their clearing period.
        DBRoute faRoute = DBRoute.of("fa");


        String queryInterestDetail = "select S.fid,S.fleasecontractid,P.famortizationperiodid,P.fsourcetype,P.fdate,P.fentryid,N.fperiodtypeid from t_fa_interest_detail S left join t_fa_interest_detail_e P on S.fid = P.fid left join t_fa_lease_init N on S.forgid = N.forgid;";
        // The famortizationperiodid = 0 condition means only entries with no period are touched,
        // so a rerun leaves assigned periods alone.
        String updateInterestDetailEntry = "update t_fa_interest_detail_e set famortizationperiodid = ? where fentryid = ? and famortizationperiodid = 0;";
        // Parameters are flushed every 1000 rows and once more after each loop, which bounds the
        // size of each batch.
        int paramMaxSize = 1000;

        DataSet leaseInterestDetailDs = DB.queryDataSet("FaUpdateLeaseInterestDetailServiceImpl",faRoute,queryInterestDetail);
        Set<Object> terminationContracts = new HashSet<>(32);
        List<Object[]> addTypeUpdateParams = new ArrayList<>(32);
        List<Object[]> terminationTypeUpdateParams = new ArrayList<>(32);
        String queryPeriod = "select forgid,fperiodtypeid from t_fa_lease_init";
        // One FaFindPeriodHelper is built per period type, so orgs sharing a type share one
        // helper.
        Map<Long, FaFindPeriodHelper> periodHelperMap = new HashMap<>(32);
        DataSet periodDs =  DB.queryDataSet(algoKey, faRoute, queryPeriod);
        for (Row row : periodDs){
            Long periodType = row.getLong("fperiodtypeid");
            FaFindPeriodHelper faFindPeriodHelper = new FaFindPeriodHelper(periodType);
            periodHelperMap.put(periodType,faFindPeriodHelper);
        }

        for (Row row : leaseInterestDetailDs){
            String sourcetype = row.getString("fsourcetype");
            Long contractId = row.getLong("fleasecontractid");
            Long interestDetailEntryId = row.getLong("fentryid");
            Date interestdate = row.getDate("fdate");
            Long periodType = row.getLong("fperiodtypeid");
            if ("A".equals(sourcetype)) {

                Long periodIdByDateId = 0L;
                // An entry whose period type has no helper gets 0, which leaves the row unchanged
                // under the update's condition.
                if(periodHelperMap.containsKey(periodType)){
                    FaFindPeriodHelper faFindPeriodHelper = periodHelperMap.get(periodType);
                    periodIdByDateId = faFindPeriodHelper.findPeriodIdByDate(interestdate);
                }
                Object[] param = new Object[]{periodIdByDateId, interestDetailEntryId};
                addTypeUpdateParams.add(param);
                if(addTypeUpdateParams.size() == paramMaxSize){
                    DB.executeBatch(faRoute, updateInterestDetailEntry, addTypeUpdateParams);
                    addTypeUpdateParams.clear();
                }
            }
            // Source B entries are not updated in this loop. Their contracts go into a set so that
            // each is queried once below.
            if ("B".equals(sourcetype)) {
                terminationContracts.add(contractId);
            }
        }

        List<Object> terminationContractList = new ArrayList<Object>(32);
        terminationContractList.addAll(terminationContracts);

        if(!addTypeUpdateParams.isEmpty()){
            DB.executeBatch(faRoute, updateInterestDetailEntry, addTypeUpdateParams);
        }
        //没有终止合同
        if(terminationContractList.isEmpty()){
            return ;
        }
        //查询终止合同的清理期间
        SqlBuilder queryClearPeriodDetail = new SqlBuilder();
        queryClearPeriodDetail.append("select C.fclearperiodid,L.fid,L.fisexempt,D.fenddate,E.fdate,S.fid interest,E.fentryid,T.fperiodtypeid");
        queryClearPeriodDetail.append("from t_fa_lease_contract_new L left join t_fa_clrbill C ");
        queryClearPeriodDetail.append("on L.fclearbillid = C.fid ");
        queryClearPeriodDetail.append("left join t_bd_period D");
        queryClearPeriodDetail.append("on C.fclearperiodid = D.fid ");
        queryClearPeriodDetail.append("left join t_fa_interest_detail S");
        queryClearPeriodDetail.append("on L.fid = S.fleasecontractid");
        queryClearPeriodDetail.append("left join t_fa_interest_detail_e E");
        queryClearPeriodDetail.append("on E.fid = S.fid");
        queryClearPeriodDetail.append("left join t_fa_lease_init T");
        queryClearPeriodDetail.append("on L.forgid = T.forgid");
        queryClearPeriodDetail.append("where ");
        queryClearPeriodDetail.appendIn("L.fid ", terminationContractList);
        queryClearPeriodDetail.append("and E.fsourcetype = 'B'");
        DataSet clearPeriodDs = DB.queryDataSet("kd.fi.fa.business.lease.utils.LeaseUtil", faRoute, queryClearPeriodDetail);
        // Each row pairs one source B interest entry with its contract's clearing period, that
        // period's end date and the contract's exempt flag.
        for(Row row : clearPeriodDs){
            Long clearperiodid = row.getLong("fclearperiodid");
            Date clearEndDate = row.getDate("fenddate");
            Date interestdate = row.getDate("fdate");
            Long fentryid = row.getLong("fentryid");
            String isexempt = row.getString("fisexempt");
            // Entries dated after the clearing period's end take the period containing their own
            // date, and entries on or before it take the clearing period itself. Rows missing
            // either date get nothing from this branch.
            if(null != interestdate && null != clearEndDate){
                if(interestdate.compareTo(clearEndDate) > 0){
                    Long periodType = row.getLong("fperiodtypeid");
                    Long periodIdByDateId = 0L;
                    if(periodHelperMap.containsKey(periodType)){
                        FaFindPeriodHelper faFindPeriodHelper = periodHelperMap.get(periodType);
                        periodIdByDateId = faFindPeriodHelper.findPeriodIdByDate(interestdate);
                    }
                    Object[] param = new Object[]{periodIdByDateId, fentryid};
                    terminationTypeUpdateParams.add(param);
                }else{
                    Object[] param = new Object[]{clearperiodid, fentryid};
                    terminationTypeUpdateParams.add(param);
                }
            }

            //豁免合同所有计提按期查找期间
            if("1".equals(isexempt) && null != interestdate){
                Long periodType = row.getLong("fperiodtypeid");
                Long periodIdByDateId = 0L;
                if(periodHelperMap.containsKey(periodType)){
                    FaFindPeriodHelper faFindPeriodHelper = periodHelperMap.get(periodType);
                    periodIdByDateId = faFindPeriodHelper.findPeriodIdByDate(interestdate);
                }
                Object[] param = new Object[]{periodIdByDateId, fentryid};
                terminationTypeUpdateParams.add(param);
            }

            // The flush is checked once per row, after up to two parameters were added, so a batch
            // can exceed 1000 by one.
            if(terminationTypeUpdateParams.size() == paramMaxSize){
                DB.executeBatch(faRoute, updateInterestDetailEntry, terminationTypeUpdateParams);
                terminationTypeUpdateParams.clear();
            }
        }

        if (!terminationTypeUpdateParams.isEmpty()) {
            DB.executeBatch(faRoute, updateInterestDetailEntry, terminationTypeUpdateParams);
        }
    }

    public static void upgradeRentSettlePeriod(){
        // Does the same period fill for rent settlement records, keyed by record id. It also
        // records, per org, terminated contracts whose settlements still lack a period, in
        // t_fa_billparam rows tagged oldTerminalLeaseIdForReportQuery.
        DBRoute faRoute = DBRoute.of("fa");

        String queryRentSettle = "select S.fid,S.famortizationperiodid,S.fsourcetype,S.fsettledate,S.fleasecontractid,S.forgid,P.fperiodtypeid from t_fa_lease_rent_settle S left join t_fa_lease_init P on S.forgid = P.forgid;";
        String updateRentSettle = "update t_fa_lease_rent_settle set famortizationperiodid = ? where fid = ? and famortizationperiodid = 0;";
        String insertParamsSql = "insert into t_fa_billparam (fid, forgid, fvalue_tag, fparam) values (?, ?, ?, 'oldTerminalLeaseIdForReportQuery')";

        DataSet leaseRentSettleDs = DB.queryDataSet("kd.fi.fa.business.lease.utils.LeaseUtil",faRoute,queryRentSettle);
        int paramMaxSize = 1000;
        List<Object> terminationContracts = new ArrayList<>(32);
        List<Object[]> addTypeUpdateParams = new ArrayList<>(paramMaxSize);
        List<Object[]> terminationTypeUpdateParams = new ArrayList<>(paramMaxSize);

        Map<Long, FaFindPeriodHelper> periodHelperMap = new HashMap<>(32);
        String queryPeriod = "select forgid,fperiodtypeid from t_fa_lease_init";
        DataSet periodDs =  DB.queryDataSet("kd.fi.fa.business.lease.utils.LeaseUtil", faRoute, queryPeriod);

        Map<Long, List<Long>> oldTerminalLeaseIdMap = new HashMap<>(32);
        List<Object[]> insertOldTerminalLeaseIdParams = new ArrayList<>(paramMaxSize);

        for (Row row : periodDs){
            Long periodType = row.getLong("fperiodtypeid");
            FaFindPeriodHelper faFindPeriodHelper = new FaFindPeriodHelper(periodType);
            periodHelperMap.put(periodType,faFindPeriodHelper);
        }

        // Source A rows are updated by settle date in batches, and source B rows feed both the
        // termination list and the per-org record.
        for (Row row : leaseRentSettleDs){
            String sourcetype = row.getString("fsourcetype");
            Long rentSettleId = row.getLong("fid");
            Long contractId = row.getLong("fleasecontractid");
            Date settleDate = row.getDate("fsettledate");
            Long periodType = row.getLong("fperiodtypeid");
            Long orgId = row.getLong("forgid");
            Long amortizationperiodid = row.getLong("famortizationperiodid");
            if ("A".equals(sourcetype)) {

                Long periodIdByDateId = 0L;
                if(periodHelperMap.containsKey(periodType)){
                    FaFindPeriodHelper faFindPeriodHelper = periodHelperMap.get(periodType);
                    periodIdByDateId = faFindPeriodHelper.findPeriodIdByDate(settleDate);
                }
                Object[] param = new Object[]{periodIdByDateId, rentSettleId};
                addTypeUpdateParams.add(param);
                if(addTypeUpdateParams.size() == paramMaxSize){
                    DB.executeBatch(faRoute, updateRentSettle, addTypeUpdateParams);
                    addTypeUpdateParams.clear();
                }
            }
            if ("B".equals(sourcetype)) {
                // The recorded list is read from the database for each source B row, so it holds
                // ids from earlier runs, not ids gathered in this run.
                List<Long> oldTerminalLeaseList = queryOldTerminaBillparam();

                terminationContracts.add(contractId);

                //已记录或已有摊销期间的跳过
                if(oldTerminalLeaseList.contains(contractId) || (null != amortizationperiodid && 0L != amortizationperiodid)){
                    continue;
                }
                // Contract ids are grouped by org, giving one billparam row per org.
                List<Long> orgList = oldTerminalLeaseIdMap.get(orgId);
                if(null == orgList){
                    orgList = new ArrayList<Long>(1);
                }
                orgList.add(contractId);
                oldTerminalLeaseIdMap.put(orgId, orgList);
            }
        }

        /****************记录存量租赁合同终止记录**********************/
        long[] pkIds = DBServiceHelper.genLongIds("t_fa_billparam", oldTerminalLeaseIdMap.size());
        // Ids are generated up front, one per org, and used in map iteration order.
        int i = 0;
        for (Map.Entry<Long, List<Long>> entry : oldTerminalLeaseIdMap.entrySet()) {
            Long orgId = entry.getKey();
            List<Long> leaseIdList = entry.getValue();
            // The stored value is the list's toString, e.g. [101, 102], which
            // queryOldTerminaBillparam later reads back as a JSON array.
            Object[] param = new Object[]{pkIds[i], orgId, leaseIdList.toString()};
            insertOldTerminalLeaseIdParams.add(param);
            i++;
            if(insertOldTerminalLeaseIdParams.size() == paramMaxSize ){
                DB.executeBatch(faRoute, insertParamsSql, insertOldTerminalLeaseIdParams);
                insertOldTerminalLeaseIdParams.clear();
            }
        }
        if(!insertOldTerminalLeaseIdParams.isEmpty()){
            DB.executeBatch(faRoute, insertParamsSql, insertOldTerminalLeaseIdParams);
        }

        if(!addTypeUpdateParams.isEmpty()){
            DB.executeBatch(faRoute, updateRentSettle, addTypeUpdateParams);
        }
        //没有终止合同
        if(terminationContracts.isEmpty()){
            return ;
        }
        //查询终止合同的清理期间
        SqlBuilder queryClearPeriodDetail = new SqlBuilder();
        queryClearPeriodDetail.append("select C.fclearperiodid,L.fid,L.fisexempt,D.fenddate,S.fsettledate,S.fid settleId,T.fperiodtypeid");
        queryClearPeriodDetail.append("from t_fa_lease_contract_new L left join t_fa_clrbill C ");
        queryClearPeriodDetail.append("on L.fclearbillid = C.fid ");
        queryClearPeriodDetail.append("left join t_bd_period D");
        queryClearPeriodDetail.append("on C.fclearperiodid = D.fid ");
        queryClearPeriodDetail.append("left join t_fa_lease_rent_settle S");
        queryClearPeriodDetail.append("on L.fid = S.fleasecontractid");
        queryClearPeriodDetail.append("left join t_fa_lease_init T");
        queryClearPeriodDetail.append("on L.forgid = T.forgid");
        queryClearPeriodDetail.append("where ");
        queryClearPeriodDetail.appendIn("L.fid ", terminationContracts);
        queryClearPeriodDetail.append("and S.fsourcetype = 'B'");
        DataSet clearPeriodDs = DB.queryDataSet("kd.fi.fa.business.lease.utils.LeaseUtil", faRoute, queryClearPeriodDetail);
        // Each row pairs one source B settlement with its contract's clearing period, that
        // period's end date and the exempt flag.
        for(Row row : clearPeriodDs){
            Long clearperiodid = row.getLong("fclearperiodid");
            Date clearEndDate = row.getDate("fenddate");
            Long rentSettleId = row.getLong("settleId");
            Date settledate = row.getDate("fsettledate");
            String isexempt = row.getString("fisexempt");
            Long periodType = row.getLong("fperiodtypeid");
            // Settlements dated after the clearing period's end take the period containing their
            // settle date, and the others take the clearing period. Rows missing either date get
            // nothing from this branch.
            if(null != settledate && null != clearEndDate){
                if(settledate.compareTo(clearEndDate) > 0){
                    Long periodIdByDateId = 0L;
                    if(periodHelperMap.containsKey(periodType)){
                        FaFindPeriodHelper faFindPeriodHelper = periodHelperMap.get(periodType);
                        periodIdByDateId = faFindPeriodHelper.findPeriodIdByDate(settledate);
                    }
                    Object[] param = new Object[]{periodIdByDateId, rentSettleId};
                    terminationTypeUpdateParams.add(param);
                }else{
                    Object[] param = new Object[]{clearperiodid, rentSettleId};
                    terminationTypeUpdateParams.add(param);
                }
            }

            //豁免合同所有租金结算按期查找期间
            if("1".equals(isexempt) && null != settledate){
                Long periodIdByDateId = 0L;
                if(periodHelperMap.containsKey(periodType)){
                    FaFindPeriodHelper faFindPeriodHelper = periodHelperMap.get(periodType);
                    periodIdByDateId = faFindPeriodHelper.findPeriodIdByDate(settledate);
                }
                Object[] param = new Object[]{periodIdByDateId, rentSettleId};
                terminationTypeUpdateParams.add(param);
            }
            if(terminationTypeUpdateParams.size() == paramMaxSize){
                DB.executeBatch(faRoute, updateRentSettle, terminationTypeUpdateParams);
                terminationTypeUpdateParams.clear();
            }
        }
        if (!terminationTypeUpdateParams.isEmpty()) {
            DB.executeBatch(faRoute, updateRentSettle, terminationTypeUpdateParams);
        }
    }

    /**
     * 查询已记录的存量终止租赁合同id
     * @return
     */
    public static  List<Long> queryOldTerminaBillparam(){
        // Reads every recorded value, skips blank ones, and parses each as a JSON array of longs,
        // concatenating them in row order. For example, rows [101, 102] and [205] give [101, 102,
        // 205], and duplicates across rows are kept.
        DataSet dataSet = DB.queryDataSet("LeaseUtil#queryOldTerminaBillparam", DBRoute.of("fa"),
                "select fvalue_tag from t_fa_billparam where fparam = 'oldTerminalLeaseIdForReportQuery'");
        List<Long> oldTerminaLeaseList = new ArrayList<>(1);
        for (Row row : dataSet){
            String value = row.getString("fvalue_tag");
            if(!StringUtils.isNotBlank(value)){
                continue;
            }
            JSONArray objects = JSON.parseArray(value);
            List<Long> leaseIdLease = JSONObject.parseArray(objects.toJSONString(), Long.class);
            oldTerminaLeaseList.addAll(leaseIdLease);
        }
        return oldTerminaLeaseList;
    }


    /**
     * 更新终止期间之后的租金结算清单的单据状态
     */
    public static void updateRentSettleBillStatus(Map<Long,Long> termRecordsMap,String billStatus){
        //摊销期间晚于终止期间的租金结算清单
        List<Long> rentSettleIds = QueryServiceHelper.query("fa_lease_rent_settle",
                        Fa.comma(new String[]{"id", "leasecontract", "amortizationperiod"}),
                        new QFilter[]{
                                new QFilter("leasecontract", "in", termRecordsMap.keySet())
                        }).stream()
                .filter(v -> v.getLong("amortizationperiod") > termRecordsMap.get(v.getLong("leasecontract")))
                .map(v -> v.getLong("id")).collect(Collectors.toList());
        // The settlements selected above have an amortization period id numerically greater than
        // the contract's termination period id, so a larger id is treated as a later period. With
        // none found, nothing is written.
        if(rentSettleIds.isEmpty()){
            return ;
        }
        // Each selected id becomes one (status, id) pair. The pairs are written straight to the
        // table in a single batch rather than through an entity save.
        List<Object[]> paramList = new ArrayList<>(rentSettleIds.size());
        for (Long rentSettleId: rentSettleIds){
            Object[] param = new Object[2];
            param[0] = billStatus;
            param[1] = rentSettleId;
            paramList.add(param);
        }
        //批量更新单据状态
        DB.executeBatch(DBRoute.of("fa"),
                "update t_fa_lease_rent_settle set fbillstatus = ? where fid = ?", paramList);
    }
}
