/*
 * Turns the contracts named in params into daily interest rows on each contract's
 * fa_interest_detail object and saves all touched details in one batch. generateByLeaseContract
 * first fixes the begin date, then collects the payments from that date (getAmountMap), then the
 * daily rate, which under schema B needs those payments, so the order matters. New rows are
 * appended; earlier rows from the begin date on stay but lose the latest flag. reverse instead
 * appends negated rows for the latest rows on or after a termination date.
 */
package kd.fi.fa.business.lease;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.enums.lease.InterestAmortizeSchema;
import kd.fi.fa.business.enums.lease.InterestDetailSourceType;
import kd.fi.fa.business.enums.lease.LeaseContractSourceType;
import kd.fi.fa.business.lease.utils.LeaseUtil;
import kd.fi.fa.business.utils.FaBigDecimalUtil;
import kd.fi.fa.business.utils.FaFindPeriodHelper;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.po.GenInterestDetailParamPo;

/**
 * 计息明细生成器：按天计算租赁负债的利息（fa_interest_detail）
 * 每天：期末余额 = 期初余额 - 租赁负债支付 + 租赁负债利息，利息 = (期初余额 - 支付) * 日利率，最后付款日起不再计息
 */
public class InterestDetailGenerator {

    static final String ENTITY_NAME = "fa_interest_detail";

    /**
     * Each entry supplies a contract id, and for reverse also the termination date.
     */
    private final List<GenInterestDetailParamPo> params;

    public InterestDetailGenerator(List<GenInterestDetailParamPo> params) {
        this.params = params;
    }

    /**
     * 为参数中的合同生成并保存计息明细；豁免或无需计息的合同跳过
     */
    public List<DynamicObject> generate() {
        List<DynamicObject> details = new ArrayList<>(params.size());
        for (GenInterestDetailParamPo param : params) {
            DynamicObject leaseContract = BusinessDataServiceHelper.loadSingle(param.getContractId(), "fa_lease_contract");
            if (leaseContract.getBoolean("isexempt") || !LeaseUtil.isNeedRentSettle(leaseContract)) {
                continue;
            }
            details.add(generateByLeaseContract(leaseContract));
        }
        // All generated details are saved in one call, and no call is made when nothing was
        // generated.
        if (!details.isEmpty()) {
            SaveServiceHelper.save(details.toArray(new DynamicObject[0]));
        }
        return details;
    }

    /**
     * 提前终止：终止日（含）之后的最新计息行各加一行来源为B的冲销行，并保存
     */
    public List<DynamicObject> reverse() {
        List<DynamicObject> details = new ArrayList<>(params.size());
        for (GenInterestDetailParamPo param : params) {
            DynamicObject detail = loadInterestDetail(param.getContractId());
            // A contract without an interest detail has nothing to offset and is skipped.
            if (detail == null) {
                continue;
            }
            Date terminationDate = param.getTerminationDate();
            DynamicObjectCollection entry = detail.getDynamicObjectCollection("detailentry");
            List<DynamicObject> toReverseRows = new ArrayList<>(entry.size());
            for (DynamicObject row : entry) {
                // Only current original rows dated on or after termination with a nonzero payment
                // or interest are offset; a row with both amounts zero needs no reversal.
                if (InterestDetailSourceType.A.name().equals(row.getString("sourcetype")) && row.getBoolean("latestdata")
                        && DateUtil.compareDate(row.getDate("date"), terminationDate) >= 0
                        && (row.getBigDecimal("leaseliabint").signum() != 0 || row.getBigDecimal("leaseliabpay").signum() != 0)) {
                    toReverseRows.add(row);
                }
            }
            // Rows are collected before any is added, so the new rows never join the scan of the
            // same entry.
            for (DynamicObject row : toReverseRows) {
                DynamicObject reverseRow = entry.addNew();
                reverseRow.set("date", row.getDate("date"));
                reverseRow.set(Fa.id("amortizationperiod"), row.getLong(Fa.id("amortizationperiod")));
                reverseRow.set("sourcetype", InterestDetailSourceType.B.name());
                // Reversal rows carry only the negated flows; their balances stay zero.
                reverseRow.set("beginbalance", BigDecimal.ZERO);
                reverseRow.set("endbalance", BigDecimal.ZERO);
                reverseRow.set("leaseliabpay", row.getBigDecimal("leaseliabpay").negate());
                reverseRow.set("leaseliabint", row.getBigDecimal("leaseliabint").negate());
                reverseRow.set("realdailyrate", row.getBigDecimal("realdailyrate"));
                // Marked latest so that, added to the row it offsets, the day's latest payment and
                // interest net to zero.
                reverseRow.set("latestdata", Boolean.TRUE);
            }
            // Only details that actually gained reversal rows are saved and returned.
            if (!toReverseRows.isEmpty()) {
                details.add(detail);
            }
        }
        if (!details.isEmpty()) {
            SaveServiceHelper.save(details.toArray(new DynamicObject[0]));
        }
        return details;
    }

    /**
     * 按合同生成计息明细（不保存）。合同已有计息明细时，在其上追加：起始日（含）之后的原最新行不再是最新数据
     */
    protected DynamicObject generateByLeaseContract(DynamicObject leaseContract) {
        // Time is stripped so the date loop and the day comparisons start at midnight of the begin
        // date.
        Date beginDate = DateUtil.stripTime(getDetailBeginDate(leaseContract));
        Map<String, BigDecimal> amountMap = getAmountMap(leaseContract, beginDate);
        BigDecimal dailyRate = getDailyRate(leaseContract, amountMap);

        // An existing detail is reused, so reruns append rows rather than create a second detail.
        DynamicObject detail = loadInterestDetail(leaseContract.getLong("id"));
        if (detail == null) {
            detail = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        }
        detail.set("org", leaseContract.getDynamicObject("org"));
        detail.set("leasecontract", leaseContract);
        detail.set("currency", leaseContract.getDynamicObject("currency"));
        detail.set("sourcetype", InterestDetailSourceType.A.name());
        detail.set("contractversion", leaseContract.getInt("version"));
        // Stored as a percentage with 6 decimals: a daily rate of 0.00013699 is saved as 0.013699.
        detail.set("dailyrate", dailyRate.multiply(FaBigDecimalUtil.HUNDRED).setScale(6, LeaseUtil.getRoundingMode4CalAmount()));
        DynamicObjectCollection entry = detail.getDynamicObjectCollection("detailentry");
        for (DynamicObject row : entry) {
            // Rows before the begin date keep their flag; only the span being regenerated is
            // superseded.
            if (row.getBoolean("latestdata") && DateUtil.compareDate(row.getDate("date"), beginDate) >= 0) {
                row.set("latestdata", Boolean.FALSE);
            }
        }
        if (amountMap.isEmpty()) {
            // With no payment from the begin date on, the header is refreshed and old rows
            // demoted, but no rows are added.
            return detail;
        }

        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        // yyyyMMdd strings sort in date order, so the largest key is the last payment date.
        String lastPayDateStr = amountMap.keySet().stream().max(Comparator.naturalOrder()).get();
        Date endDate = leaseContract.getDate("leaseenddate");
        List<Date> dates = new ArrayList<>(400);
        // Runs one day at a time through the later of the last payment date and the lease end
        // date: with begin 20240101, last payment 20240310 and end 20241231, it stops after
        // 20241231.
        for (Date date = beginDate; format.format(date).compareTo(lastPayDateStr) <= 0
                || DateUtil.compareShortDate(date, endDate) <= 0; date = DateUtil.addDay(date, 1)) {
            dates.add(date);
        }

        // 先算每天的利息，最后一个计息日补足尾差，使利息合计等于未确认融资费用、最后付款后余额为0
        DynamicObject currency = leaseContract.getDynamicObject("currency");
        // Amounts round to the currency's amount precision, or to 2 decimals when the contract has
        // no currency.
        int precision = currency == null ? 2 : currency.getInt("amtprecision");
        BigDecimal[] pays = new BigDecimal[dates.size()];
        BigDecimal[] interests = new BigDecimal[dates.size()];
        BigDecimal balance = getDetailBeginBalance(leaseContract);
        BigDecimal interestTotal = BigDecimal.ZERO;
        int lastInterestIndex = -1;
        for (int i = 0; i < dates.size(); i++) {
            String dateStr = format.format(dates.get(i));
            BigDecimal pay = amountMap.getOrDefault(dateStr, BigDecimal.ZERO);
            BigDecimal interest = BigDecimal.ZERO;
            // Interest accrues only on days before the last payment date; for example, a balance
            // of 10000, a payment of 1000 and a rate of 0.0001 give 9000 * 0.0001 = 0.90.
            if (dateStr.compareTo(lastPayDateStr) < 0) {
                interest = balance.subtract(pay).multiply(dailyRate).setScale(precision, LeaseUtil.getRoundingMode4CalAmount());
                lastInterestIndex = i;
            }
            pays[i] = pay;
            interests[i] = interest;
            interestTotal = interestTotal.add(interest);
            balance = balance.subtract(pay).add(interest);
        }
        // When the last payment falls on the begin date, no day bears interest and no rounding
        // difference is booked.
        if (lastInterestIndex >= 0) {
            // The rounding difference goes to the last interest day: a cost of 100.00 against a
            // rounded total of 99.97 adds 0.03 there.
            BigDecimal difference = getNotConfirmFinCost(leaseContract).subtract(interestTotal);
            interests[lastInterestIndex] = interests[lastInterestIndex].add(difference);
        }

        FaFindPeriodHelper periodHelper = getPeriodHelper(leaseContract.getLong(Fa.id("org")));
        BigDecimal realDailyRate = dailyRate.setScale(8, LeaseUtil.getRoundingMode4CalAmount());
        // Balances are rebuilt from the start because the first pass used interest before the
        // final correction.
        balance = getDetailBeginBalance(leaseContract);
        for (int i = 0; i < dates.size(); i++) {
            DynamicObject row = entry.addNew();
            row.set("date", dates.get(i));
            // Period 0 is stored when the organization has no lease initialization.
            row.set(Fa.id("amortizationperiod"), periodHelper == null ? 0L : periodHelper.findPeriodIdByDate(dates.get(i)));
            row.set("beginbalance", balance);
            row.set("leaseliabpay", pays[i]);
            row.set("leaseliabint", interests[i]);
            balance = balance.subtract(pays[i]).add(interests[i]);
            row.set("endbalance", balance);
            row.set("realdailyrate", realDailyRate);
            row.set("sourcetype", InterestDetailSourceType.A.name());
            row.set("latestdata", Boolean.TRUE);
        }
        return detail;
    }

    /**
     * 起始日（含）之后付款日的付款金额（未付租金），键为 yyyyMMdd；只取核算分类为A的付款项目
     */
    private Map<String, BigDecimal> getAmountMap(DynamicObject leaseContract, Date beginDate) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        Map<String, BigDecimal> amountMap = new HashMap<>(64);
        for (DynamicObject row : leaseContract.getDynamicObjectCollection("payplanentryentity")) {
            Date planPayDate = row.getDate("planpaydate");
            DynamicObject payItem = row.getDynamicObject("plan_payitem");
            // Rows dated before the begin date, rows without a pay item, and rows whose item's
            // accounting class is not A add no payment.
            if (DateUtil.compareShortDate(planPayDate, beginDate) < 0 || payItem == null
                    || !"A".equals(payItem.getString("accountingclass"))) {
                continue;
            }
            BigDecimal unpaidRent = row.getBigDecimal("unpaidrent");
            if (unpaidRent.signum() == 0) {
                // Zero rent is dropped so that the largest key, and with it the end of interest
                // accrual, is always a real payment day.
                continue;
            }
            // Several plan rows on one day are summed: 500 and 300 on 20240301 give 800.
            amountMap.merge(format.format(planPayDate), unpaidRent, BigDecimal::add);
        }
        return amountMap;
    }

    /**
     * 日利率（小数，不是百分数）。方案A取合同的日折现率，方案B按计息明细试算实际日利率
     */
    protected BigDecimal getDailyRate(DynamicObject leaseContract, Map<String, BigDecimal> amountMap) {
        // The schema is read per organization, with A passed as the fallback.
        String interestAmortizeSchema = SystemParamHelper.getStringParam("interest_amortize_schema",
                leaseContract.getLong(Fa.id("org")), InterestAmortizeSchema.A.name());
        if (InterestAmortizeSchema.A.name().equals(interestAmortizeSchema)) {
            // The contract holds a percentage: 0.0137 becomes 0.00013700.
            return leaseContract.getBigDecimal("dailydiscountrate").divide(FaBigDecimalUtil.HUNDRED, 8, LeaseUtil.getRoundingMode4CalAmount());
        }
        if (amountMap.isEmpty()) {
            // Under schema B, a contract with no payments gets a zero rate.
            return BigDecimal.ZERO;
        }
        return new RealDailyIntRateCalculator(leaseContract, getDetailBeginDate(leaseContract), amountMap).calculate();
    }

    /**
     * 明细起始日：新增合同（变更合同取母合同的来源类型）为初始确认日，其他为系统切换日
     */
    protected Date getDetailBeginDate(DynamicObject leaseContract) {
        String sourceType = leaseContract.getString("sourcetype");
        // A changed contract uses its master contract's source type, loaded from cache with only
        // that field.
        if (LeaseContractSourceType.C.name().equals(sourceType)) {
            DynamicObject masterContract = BusinessDataServiceHelper.loadSingleFromCache(leaseContract.getLong("masterid"),
                    "fa_lease_contract", "sourcetype");
            sourceType = masterContract.getString("sourcetype");
        }
        if (LeaseContractSourceType.A.name().equals(sourceType)) {
            return leaseContract.getDate("initconfirmdate");
        }
        return leaseContract.getDate("sysswitchdate");
    }

    /**
     * 明细起始日的期初余额：租赁负债
     */
    protected BigDecimal getDetailBeginBalance(DynamicObject leaseContract) {
        return leaseContract.getBigDecimal("leaseliab");
    }

    /**
     * 未确认融资费用：未支付租金 - 租赁负债
     */
    protected BigDecimal getNotConfirmFinCost(DynamicObject leaseContract) {
        // Example: 120000 unpaid against a liability of 110000 leaves 10000 of interest to spread
        // over the days.
        return leaseContract.getBigDecimal("leaseliabori").subtract(leaseContract.getBigDecimal("leaseliab"));
    }

    /**
     * 合同的计息明细（完整对象），没有时返回null
     */
    static DynamicObject loadInterestDetail(long contractId) {
        QFilter[] filters = new QFilter[]{new QFilter("leasecontract", "=", contractId)};
        // Fetches at most one key, so if several details matched, only one is loaded.
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(ENTITY_NAME, filters, null, 1);
        if (ids.isEmpty()) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(ids.get(0), EntityMetadataCache.getDataEntityType(ENTITY_NAME));
    }

    /**
     * 按租赁初始化的期间类型查找期间；组织没有租赁初始化时返回null
     */
    private static FaFindPeriodHelper getPeriodHelper(long orgId) {
        DynamicObject leaseInit = QueryServiceHelper.queryOne("fa_lease_init", "periodtype",
                new QFilter[]{new QFilter("org", "=", orgId)});
        // A missing initialization or a period type of 0 yields null, and every row then gets
        // period 0.
        if (leaseInit == null || leaseInit.getLong("periodtype") == 0L) {
            return null;
        }
        return new FaFindPeriodHelper(leaseInit.getLong("periodtype"));
    }
}
