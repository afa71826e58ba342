/*
 * Finds the daily interest rate at which simulated day-by-day interest on the lease liability sums
 * to the unconfirmed financing cost, leaseliabori minus leaseliab. The constructor fixes the range
 * from beginDate to the later of the last payment date and leaseenddate. calculate() fills
 * detailRowList with one row per day through initData. It then calls calculateInterestTotal with
 * trial rates, starting from the contract's daily discount rate and scaling down or up until the
 * difference to the target changes sign. Finally it interpolates linearly between the last rate on
 * each side. Payment amounts are keyed by yyyyMMdd strings, the same form formatDate produces.
 */
package kd.fi.fa.business.lease;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.fa.business.lease.utils.LeaseUtil;
import kd.fi.fa.business.utils.FaBigDecimalUtil;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.po.InterestDetailRowPo;

/**
 * 租赁合同 - 实际日利率计算器
 */
public class RealDailyIntRateCalculator {
    private static final Log logger = LogFactory.getLog(RealDailyIntRateCalculator.class);

    /**
     * 租赁合同对象
     */
    private final DynamicObject leaseContract;

    /**
     * 计算的开始日期
     */
    private final Date beginDate;

    /**
     * 付款信息明细
     */
    private final Map<String, BigDecimal> amountMap;

    /**
     * 付款信息明细中的最后一笔日期
     */
    private final Date lastPayDate;

    /**
     * 计算的结束日期
     */
    private final Date endDate;

    /**
     * 计息明细行数据集合
     */
    private final List<InterestDetailRowPo> detailRowList = new ArrayList<>(256);

    public RealDailyIntRateCalculator(DynamicObject leaseContract, Date beginDate, Map<String, BigDecimal> amountMap) {
        // An empty map is rejected because lastPayDate is taken from its largest key.
        if(amountMap.size() == 0){
            throw new KDBizException(ResManager.loadKDString("计算实际日利率出现错误：没有付款信息，无需计息。", "RealDailyIntRateCalculator_0", "fi-fa-business", new Object[0]));
        }
        this.leaseContract = leaseContract;
        this.beginDate = beginDate;
        this.amountMap = amountMap;

        // yyyyMMdd strings sort in date order, so reverse sorting puts the latest payment day
        // first; for example, "20240315" sorts before "20231231".
        String lastPayDateStr = amountMap.keySet().stream().sorted(Comparator.reverseOrder()).collect(Collectors.toList()).get(0);
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        try{
            this.lastPayDate = format.parse(lastPayDateStr);
        }catch (ParseException e){
            throw new KDBizException(String.format(ResManager.loadKDString("计算实际日利率出现错误：日期[%s]转换时发生错误。", "fi-fa-business", "fi-fa-business", new Object[0]), lastPayDateStr));
        }

        Date leaseEndDate = leaseContract.getDate("leaseenddate");
        // endDate is the later of the two dates, so rows cover every payment day even when
        // payments extend past the lease end.
        this.endDate = DateUtil.compareDate(lastPayDate, leaseEndDate) > 0 ? lastPayDate : leaseEndDate;
    }

    /**
     * 期初余额取自租赁合同中的租赁负债（leaseliab）
     * @return 期初余额
     */
    protected BigDecimal getDetailBeginBalance(){
        return this.leaseContract.getBigDecimal("leaseliab");
    }


    /**
     * The target for the rate search: for example, with leaseliabori 120000 and leaseliab 100000
     * it is 20000.
     */
    protected BigDecimal getNotConfirmFinCost() {
        BigDecimal leaseLiab = leaseContract.getBigDecimal("leaseliab");
        BigDecimal leaseLiabOri = leaseContract.getBigDecimal("leaseliabori");
        return leaseLiabOri.subtract(leaseLiab);
    }

    private void initData() {
        Date rowDate = this.beginDate;
        // The comparison is inclusive, so both beginDate and endDate get a row.
        while (DateUtil.compareDate(rowDate, this.endDate) <= 0) {
            InterestDetailRowPo detailRow = new InterestDetailRowPo(rowDate);

            // 期初余额 - 只有第一行才有期初余额
            if( DateUtil.compareDate(rowDate, this.beginDate) == 0 ){
                BigDecimal detailBeginBalance = this.getDetailBeginBalance();
                detailRow.setBeginBalance(detailBeginBalance.doubleValue());
            }

            // 付款信息
            String rowDateStr = formatDate(rowDate);
            // Days with no entry in amountMap keep the row's default payment.
            BigDecimal amount = this.amountMap.get(rowDateStr);
            if( amount != null ) {
                detailRow.setLeaseLiabPay(amount.doubleValue());
            }

            this.detailRowList.add(detailRow);
            rowDate = DateUtil.addDay(rowDate, 1);
        }
    }

    /**
     * 将日期转换为yyyyMMdd字符串
     */
    private String formatDate(Date date){
        if(date == null){
            return "";
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        return dateFormat.format(date);
    }

    public BigDecimal calculate() {
        initData();

        BigDecimal dailyDiscountRate = this.leaseContract.getBigDecimal("dailydiscountrate");
        // A zero rate is rejected because repeated multiplication of 0 by any factor could never
        // change the difference.
        if( dailyDiscountRate.compareTo(BigDecimal.ZERO) == 0 ){
            throw new KDBizException(ResManager.loadKDString("“年折现率”必须大于0。", "RealDailyIntRateCalculator_2", "fi-fa-business", new Object[0]));
        }
        // 日折现率由百分数转为小数,精度：8位小数
        BigDecimal dailyDiscountRate4Cal = dailyDiscountRate.divide(FaBigDecimalUtil.HUNDRED, 8, LeaseUtil.getRoundingMode4CalAmount());

        // 逼近目标值
        double notConfirmFinCost = this.getNotConfirmFinCost().doubleValue();
        // A zero target returns a zero rate without running any interest simulation.
        if( notConfirmFinCost == 0.0 ){
            return BigDecimal.ZERO;
        }

        // 初始日利率
        double initRate = dailyDiscountRate4Cal.doubleValue();

        // 初始"租赁负债-利息"总和
        double interestTotal = calculateInterestTotal(initRate);

        // 初始差值
        double difference = interestTotal - notConfirmFinCost;

        // 缓存值
        double intTotalTemp = interestTotal;
        double dailyRateTemp = initRate;
        double lastPositiveDailyRate = initRate; // 最后一个正数日利率
        double lastNegativeDailyRate = initRate; // 最后一个负数日利率
        double lastPositiveIntTotal = interestTotal; // 最后一个正数日利率的"利息汇总"
        double lastNegativeIntTotal = interestTotal; // 最后一个负数日利率的"利息汇总"

        // 获取实际利率
        if( difference > 0 ){
            // 计算结果差值大于零，需要调小实际日利率
            while (difference > 0) {
                lastPositiveDailyRate = dailyRateTemp;
                lastPositiveIntTotal = intTotalTemp;
                // Coarse 2% steps lower the rate until the total is no longer above the target;
                // the loop below then moves back up in 1% steps, leaving the target between the
                // last positive and last negative trials.
                dailyRateTemp = dailyRateTemp * 0.98;
                intTotalTemp = calculateInterestTotal(dailyRateTemp);
                difference = intTotalTemp - notConfirmFinCost;
                logger.info(String.format("减少日利率，逼近未确认融资费用：日利率临时取值：[%s]，“租赁负债-利息”总和：[%s]，差值：[%s]", dailyRateTemp, intTotalTemp, difference));
                checkTempDailyRate(dailyRateTemp);
            }

            // 差值小于零，小幅调大日利率逼近
            while (difference < 0) {
                lastNegativeDailyRate = dailyRateTemp;
                lastNegativeIntTotal = intTotalTemp;
                dailyRateTemp = dailyRateTemp * 1.01;
                intTotalTemp = calculateInterestTotal(dailyRateTemp);
                difference = intTotalTemp - notConfirmFinCost;
                logger.info(String.format("增大日利率，逼近未确认融资费用：日利率临时取值：[%s]，“租赁负债-利息”总和：[%s]，差值：[%s]", dailyRateTemp, intTotalTemp, difference));
                checkTempDailyRate(dailyRateTemp);
            }

            // 最后一次取值未记入lastPositive（如差值恰好为0），需要再赋值一次
            if( intTotalTemp < lastPositiveIntTotal ){
                lastPositiveDailyRate = dailyRateTemp;
                lastPositiveIntTotal = intTotalTemp;
            }

        }else if( difference < 0 ){
            // 计算结果差值小于零，需要调大实际日利率
            while (difference < 0) {
                lastNegativeDailyRate = dailyRateTemp;
                lastNegativeIntTotal = intTotalTemp;
                // Mirror case: coarse 2% steps raise the rate, then 1% steps lower it until the
                // target is bracketed.
                dailyRateTemp = dailyRateTemp * 1.02;
                intTotalTemp = calculateInterestTotal(dailyRateTemp);
                difference = intTotalTemp - notConfirmFinCost;
                logger.info(String.format("增大日利率，逼近未确认融资费用：日利率临时取值：[%s]，“租赁负债-利息”总和：[%s]，差值：[%s]", dailyRateTemp, intTotalTemp, difference));
                checkTempDailyRate(dailyRateTemp);
            }

            // 差值大于零，小幅调小日利率逼近
            while (difference > 0) {
                lastPositiveDailyRate = dailyRateTemp;
                lastPositiveIntTotal = intTotalTemp;
                dailyRateTemp = dailyRateTemp * 0.99;
                intTotalTemp = calculateInterestTotal(dailyRateTemp);
                difference = intTotalTemp - notConfirmFinCost;
                logger.info(String.format("减少日利率，逼近未确认融资费用：日利率临时取值：[%s]，“租赁负债-利息”总和：[%s]，差值：[%s]", dailyRateTemp, intTotalTemp, difference));
                checkTempDailyRate(dailyRateTemp);
            }

            // 最后一次取值未记入lastNegative（如差值恰好为0），需要再赋值一次
            if( intTotalTemp > lastNegativeIntTotal ){
                lastNegativeDailyRate = dailyRateTemp;
                lastNegativeIntTotal = intTotalTemp;
            }

        }else{
            logger.info("差值为0，直接用合同的日折现率");
            // Returns the 8-decimal converted rate unchanged when the first trial already hits the
            // target exactly.
            return new BigDecimal(String.valueOf(dailyRateTemp));
        }

        // 最终实际日利率 - 在最后一组正差值与负差值之间线性插值，求出利息总和等于未确认融资费用时的日利率
        double dailyRate = ((notConfirmFinCost - lastPositiveIntTotal) / (lastNegativeIntTotal - lastPositiveIntTotal)) * (lastNegativeDailyRate - lastPositiveDailyRate) + lastPositiveDailyRate;
        // 保留8位小数点，和计算日利率的精度保持一致
        BigDecimal realDailyRate = new BigDecimal(String.valueOf(dailyRate)).setScale(8, LeaseUtil.getRoundingMode4CalAmount());

        logger.info(String.format("最后一个正数日利率：%s，最后一个正数日利率的利息汇总：%s，最后一个负数日利率：%s，最后一个负数日利率的利息汇总：%s，最后算出来的实际日利率：%s", lastPositiveDailyRate, lastPositiveIntTotal, lastNegativeDailyRate, lastNegativeIntTotal, realDailyRate));

        return realDailyRate;
    }

    /**
     * Simulates the daily liability: each day's interest is (previous end balance minus that day's
     * payment) times r, rounded to cents; the end balance is the previous balance minus the
     * payment plus the interest. For example, a balance of 100000, no payment and r 0.0002 give
     * 20.00 interest and an end balance of 100020.00.
     */
    private double calculateInterestTotal(double r){
        double lastEndBalance = 0;
        double interestTotal = 0;

        for( int i = 0; i < this.detailRowList.size(); i++ ){
            InterestDetailRowPo dailyRentPo = this.detailRowList.get(i);
            Date date = dailyRentPo.getDate();
            // Rows from lastPayDate onward add no interest, so the last payment day and any later
            // lease days are excluded.
            if( DateUtil.compareDate(date, this.lastPayDate) >= 0 ){
                break;
            }

            double intTemp;
            // Index 0 seeds the running balance from the row's begin balance, which initData sets
            // only on the first row.
            if( i == 0 ){
                lastEndBalance = dailyRentPo.getBeginBalance();
                intTemp = (( dailyRentPo.getBeginBalance() - dailyRentPo.getLeaseLiabPay() ) * r);
            }else{
                intTemp = ((lastEndBalance - dailyRentPo.getLeaseLiabPay()) * r);
            }
            // 四舍五入，保留两位小数
            intTemp = Math.round(intTemp * 100D) / 100D;

            // 期末余额 = 上期余额 - 付款 + 利息
            lastEndBalance = lastEndBalance - dailyRentPo.getLeaseLiabPay() + intTemp;
            interestTotal += intTemp;
        }

        // A negative total is rejected, because the search expects the totals to be positive.
        if( interestTotal < 0 ){
            throw new KDBizException(ResManager.loadKDString("计算实际日利率出现错误：利息总额小于0，请检查付款规则或租赁负债现值。", "RealDailyIntRateCalculator_3", "fi-fa-business", new Object[0]));
        }
        return interestTotal;
    }

    /**
     * 检查临时日利率是否为无穷大或非数值
     */
    private void checkTempDailyRate(double rate){
        // Repeated scaling can drive the rate to infinity or NaN; this check stops the loops with
        // an error instead of letting them keep running.
        if( Double.isInfinite(rate) ){
            throw new KDBizException(ResManager.loadKDString("计算实际日利率出现错误：日利率趋近于无穷大。", "RealDailyIntRateCalculator_4", "fi-fa-business", new Object[0]));
        }
        if( Double.isNaN(rate) ){
            throw new KDBizException(ResManager.loadKDString("计算实际日利率出现错误：日利率趋近于无穷小。", "RealDailyIntRateCalculator_5", "fi-fa-business", new Object[0]));
        }
    }
}
