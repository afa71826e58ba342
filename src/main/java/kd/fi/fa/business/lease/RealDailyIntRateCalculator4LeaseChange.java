/*
 * Replaces the two balance hooks of RealDailyIntRateCalculator with values the caller supplies,
 * instead of values the base class works out. The contract, begin date and amount map still go to
 * the base constructor.
 */
package kd.fi.fa.business.lease;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 租赁变更 - 实际日利率计算器：期初余额与未确认融资费用取变更生效日之后的值
 */
public class RealDailyIntRateCalculator4LeaseChange extends RealDailyIntRateCalculator {

    private final BigDecimal detailBeginBalance;

    private final BigDecimal notConfirmFinCost;

    /**
     * Both amounts are stored exactly as given and are not checked for null here.
     */
    public RealDailyIntRateCalculator4LeaseChange(DynamicObject leaseContract, Date beginDate, Map<String, BigDecimal> amountMap,
                                                  BigDecimal detailBeginBalance, BigDecimal notConfirmFinCost) {
        super(leaseContract, beginDate, amountMap);
        this.detailBeginBalance = detailBeginBalance;
        this.notConfirmFinCost = notConfirmFinCost;
    }

    @Override
    protected BigDecimal getDetailBeginBalance() {
        return detailBeginBalance;
    }

    @Override
    protected BigDecimal getNotConfirmFinCost() {
        return notConfirmFinCost;
    }
}
