/*
 * Builds interest details for a lease contract after a lease change, using the change's effective
 * date as the start point. The ordinary generate and reverse entry points always throw, so callers
 * must use generate4LeaseChange. That method hands the contract to the inherited
 * generateByLeaseContract, which calls back into the overridden hooks here for the start date,
 * opening balance, unconfirmed finance cost and daily rate. The balance and finance-cost hooks sum
 * only payment-plan rows dated on or after the effective date.
 */
package kd.fi.fa.business.lease;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.fa.business.enums.lease.InterestAmortizeSchema;
import kd.fi.fa.business.lease.utils.LeaseUtil;
import kd.fi.fa.business.utils.FaBigDecimalUtil;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.common.util.DateUtil;

/**
 * 用于租赁变更后生成计息明细
 * 不支持正常生成计息明细，不提供反冲方法
 */
public class InterestDetailGenerator4LeaseChange extends InterestDetailGenerator {

    private final DynamicObject leaseContract;

    /**
     * Start date for the regenerated details; payment-plan rows before this day are ignored.
     */
    private final Date effectiveDate;

    public InterestDetailGenerator4LeaseChange(final DynamicObject leaseContract, final Date effectiveDate) {
        // No base-class contract is passed; the contract held in this object is supplied to the
        // generator through generate4LeaseChange instead.
        super(null);
        this.leaseContract = leaseContract;
        this.effectiveDate = effectiveDate;
    }

    /**
     * 不支持正常生成计息明细，直接抛出异常
     */
    @Override
    public List<DynamicObject> generate() {
        throw new KDBizException(
                ResManager.loadKDString("用于租赁变更的计息明细生成器不支持正常生成计息明细。", "InterestDetailGenerator4LeaseChange_0", "fi-fa-business",
                        new Object[0]));
    }

    /**
     * 不支持反冲，直接抛出异常
     */
    @Override
    public List<DynamicObject> reverse() {
        throw new KDBizException(ResManager.loadKDString("用于租赁变更的计息明细生成器不支持反冲。", "InterestDetailGenerator4LeaseChange_1", "fi-fa-business", new Object[0]));
    }

    /**
     * 生成计息明细
     */
    public DynamicObject generate4LeaseChange() {
        return super.generateByLeaseContract(leaseContract);
    }

    @Override
    protected BigDecimal getDailyRate(final DynamicObject leaseContract, final Map<String, BigDecimal> amountMap) {
        // 企业会计准则摊销方式
        DynamicObject org = leaseContract.getDynamicObject("org");
        String interestAmortizeSchema = SystemParamHelper.getStringParam("interest_amortize_schema",
                (Long) org.getPkValue(), InterestAmortizeSchema.A.name());
        if (InterestAmortizeSchema.A.name()
                .equals(interestAmortizeSchema)) { // 若使用方案A,那么取租赁合同上维护的"日折现率"
            BigDecimal dailyDiscountRate = leaseContract.getBigDecimal("dailydiscountrate");
            return dailyDiscountRate.divide(FaBigDecimalUtil.HUNDRED, 8, LeaseUtil.getRoundingMode4CalAmount());
        } else { // 若使用方案B，则用计息明细进行试算
            if (amountMap.size() == 0) {
                return BigDecimal.ZERO; // 没有金额数据时，日折现率取0
            } else {
                Date detailBeginDate = this.getDetailBeginDate(leaseContract);
                BigDecimal detailBeginBalance = this.getDetailBeginBalance(leaseContract);
                BigDecimal notConfirmFinCost = this.getNotConfirmFinCost(leaseContract);
                // The calculator receives this class's start date, balance and finance cost, so it
                // works from the change date and not from the contract's original start.
                return new RealDailyIntRateCalculator4LeaseChange(leaseContract, detailBeginDate, amountMap,
                        detailBeginBalance, notConfirmFinCost).calculate();
            }
        }
    }

    @Override
    protected Date getDetailBeginDate(final DynamicObject leaseContract) {
        return effectiveDate;
    }

    /**
     * 明细生成起始日余额 即租赁变更日期后，剩余的租赁负债 取租赁变更日期之后的付款计划明细中的现值之和
     */
    @Override
    protected BigDecimal getDetailBeginBalance(final DynamicObject leaseContract) {
        DynamicObjectCollection planEntry = leaseContract.getDynamicObjectCollection("payplanentryentity");

        BigDecimal totalLeaseLiab = BigDecimal.ZERO;

        for (DynamicObject row : planEntry) {
            Date planPayDate = row.getDate("planpaydate");
            if (DateUtil.compareDate(planPayDate, effectiveDate) < 0) {
                continue;
            }
            BigDecimal liabPresentValue = row.getBigDecimal("presentvalue");
            totalLeaseLiab = totalLeaseLiab.add(liabPresentValue);
        }
        return totalLeaseLiab;
    }

    @Override
    protected BigDecimal getNotConfirmFinCost(final DynamicObject leaseContract) {
        // 取租赁变更日期之后的付款计划明细中未付租金与现值的差额之和，作为未确认融资费用
        DynamicObjectCollection planEntry = leaseContract.getDynamicObjectCollection("payplanentryentity");
        BigDecimal notConfirmFinCost = BigDecimal.ZERO;

        for (DynamicObject row : planEntry) {
            Date planPayDate = row.getDate("planpaydate");
            if (DateUtil.compareDate(planPayDate, effectiveDate) < 0) {
                continue;
            }
            BigDecimal unPaidRent = row.getBigDecimal("unpaidrent");
            BigDecimal liabPresentValue = row.getBigDecimal("presentvalue");

            notConfirmFinCost = notConfirmFinCost.add(unPaidRent.subtract(liabPresentValue));
        }

        return notConfirmFinCost;
    }
}
