/*
 * Computes one card's depreciation amount for a segment, using one of five built-in methods chosen
 * by the type code given at construction. compute dispatches on that code. Each method reads the
 * financial card from the DepreAlgoInter and takes a dynamic or a static formula depending on the
 * segment. The dynamic formula works from the card's remaining amount; the static one uses a
 * different FinCardUtil helper with the original totals. Results are rounded to book.calcPrecision
 * with HALF_UP, and most branches log their inputs through the card's logger.
 */
package kd.fi.fa.business.depreciation;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.fa.business.utils.FaDepreUtil;
import kd.fi.fa.common.util.Fa;

public class SystemDepreMethod extends DepreMethod {
    /**
     * Method code, also passed to the superclass; it is the only input compute uses to pick an
     * algorithm.
     */
    private final String type;

    public SystemDepreMethod(String type, DepreBook book) {
        super(book, type);
        this.type = type;
    }

    @Override
    public BigDecimal compute(DepreAlgoInter depreCard, DepreSegment seg) {
        // "7" is straight-line per period, "4" double-declining, "6" sum-of-years, "5" workload
        // and "51" per-day; any other code raises a business exception naming the code.
        switch (type) {
            case "7":
                return compute100(depreCard, seg);
            case "4":
                return compute200(depreCard, seg);
            case "6":
                return compute300(depreCard, seg);
            case "5":
                return compute400(depreCard, seg);
            case "51":
                // Only the per-day method needs the day segment held by the superclass.
                return compute500(depreCard, seg, super.getDepreDaySegment());
            default:
                throw new KDBizException(String.format(ResManager.loadKDString("不存在编码为%s的系统预置折旧方法。", "SystemDepreMethod_0", "fi-fa-business"), type));
        }
    }

    /**
     * Workload method: amount × this period's workload ÷ total workload. A missing workload entry
     * counts as zero, so the result is zero rather than an error.
     */
    private BigDecimal compute400(DepreAlgoInter depreCard, DepreSegment seg) {
        DynamicObject finCard = depreCard.getFinCard();
        BigDecimal monthworkload = depreCard.getBook().getCardtoworkloadMap().get(FaDepreUtil.getFinCardWorkLoadKey(depreCard, seg));
        if (monthworkload == null) {
            monthworkload = BigDecimal.ZERO;
        }
        BigDecimal result;
        if (seg.isDynamic()) {
            // Dynamic divisor is the workload still to be used. Example: left amount 9000,
            // remaining workload 3000, this period 150 gives 9000 × 150 ÷ 3000 = 450.
            BigDecimal remainderWorkLoad = finCard.getBigDecimal("preusingamount").subtract(finCard.getBigDecimal("depredamount"));
            // BigDecimal.divide would throw ArithmeticException on zero, so this raises a business
            // message with the card number instead.
            if (remainderWorkLoad.compareTo(BigDecimal.ZERO) == 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("卡片编码“%s”总工作量减去累计工作量为0，动态算法除数不能为0。", "SystemDepreMethod_1", "fi-fa-business"), finCard.getString("number")));
            }
            result = FinCardUtil.getLeftAmount(finCard).multiply(monthworkload).divide(remainderWorkLoad, book.calcPrecision, RoundingMode.HALF_UP);
        } else {
            // Static branch divides by the full planned workload preusingamount.
            result = FinCardUtil.getLeftAmount2(finCard).multiply(monthworkload).divide(finCard.getBigDecimal("preusingamount"), book.calcPrecision, RoundingMode.HALF_UP);
        }
        return result;
    }

    /**
     * Sum-of-years-digits method. Fraction keeps the rate exact until the final toBigDecimal, so
     * rounding happens once. Example: 4 years left gives 4 ÷ (4×5÷2) = 4/10; on 10000 that is 4000
     * a year, or 333.33 per period at 12 periods and precision 2.
     */
    private BigDecimal compute300(DepreAlgoInter depreCard, DepreSegment seg) {
        DynamicObject finCard = depreCard.getFinCard();
        BigDecimal yearPeriodCount = book.getYearPeriodCount();
        BigDecimal preUseYear = depreCard.getPreUseYear();
        BigDecimal usedYear = depreCard.getUsedYear();
        BigDecimal monthDepre;

        if (seg.isDynamic()) {
            /*动态算法*/
            BigDecimal leftYear = preUseYear.subtract(usedYear);

            /*剩余年数为0时 */
            if (leftYear.compareTo(BigDecimal.ZERO) == 0) {
                // With zero years left the rate becomes 1 ÷ (1×2÷2) = 1, so the whole remaining
                // amount is spread evenly over this year's periods.
                leftYear = BigDecimal.ONE;// 年数总和法按直线法折旧。
            }
            Fraction yearDepreRate = new Fraction(leftYear, new Fraction(leftYear.multiply(leftYear.add(BigDecimal.ONE)), Fa.TWO));//剩余年数占年数总和的比例
            BigDecimal leftAmount = FinCardUtil.getLeftAmount(finCard);// 剩余原值
            Fraction yearDepre = yearDepreRate.multiply(leftAmount);// 本年计提折旧
            monthDepre = yearDepre.divide(yearPeriodCount).toBigDecimal(book.calcPrecision, RoundingMode.HALF_UP);
        } else {
            /*静态算法*/
            BigDecimal leftAmount = FinCardUtil.getLeftAmount2(finCard);// 剩余原值
            // Static rate keeps the original life in the denominator. Example: life 5, used 1
            // gives 4 ÷ 15.
            Fraction yearDepreRate = new Fraction(preUseYear.subtract(usedYear), new Fraction(preUseYear.multiply(preUseYear.add(BigDecimal.ONE)), new BigDecimal(2)));//剩余年数占年数总和的比例
            Fraction yearDepre = yearDepreRate.multiply(leftAmount);// 本年计提折旧
            monthDepre = yearDepre.divide(yearPeriodCount).toBigDecimal(book.calcPrecision, RoundingMode.HALF_UP);
        }
        depreCard.getLogger().log("compute300", depreCard, seg);
        return monthDepre;
    }

    /**
     * Double-declining method, switching to even spreading in the last two years.
     */
    private BigDecimal compute200(DepreAlgoInter depreCard, DepreSegment seg) {
        DynamicObject finCard = depreCard.getFinCard();
        BigDecimal preUseYear = depreCard.getPreUseYear();
        BigDecimal usedYear = depreCard.getUsedYear();
        BigDecimal leftYear = preUseYear.subtract(usedYear);
        // Last-two-years holds when under two years remain, or exactly two remain and leftPeriod +
        // periodNumber − 1 ≤ 2 × periods per year. Example: 12 periods a year, leftPeriod 20,
        // periodNumber 5 gives 24 ≤ 24, which is true.
        boolean lastTwoYear = leftYear.compareTo(Fa.TWO) < 0 || (leftYear.compareTo(Fa.TWO) == 0 && FinCardUtil.getLeftPeriod(finCard).add(depreCard.getPeriodNumber().subtract(BigDecimal.ONE)).compareTo(book.getYearPeriodCount().multiply(Fa.TWO)) <= 0);
        BigDecimal monthDepre;

        if (seg.isDynamic()) {
            /*动态算法*/
            if (lastTwoYear) {
                /*最后两年平均折旧 ：剩余原值 / (时间期间长度*2)*/
                BigDecimal leftAmount = FinCardUtil.getLeftAmount(finCard);
                // Example: remaining 2400 over 2 × 12 periods gives 100 per period.
                monthDepre = leftAmount.divide(Fa.TWO.multiply(book.getYearPeriodCount()), book.calcPrecision, RoundingMode.HALF_UP);
            } else {
                // At least two years remain on this path, because fewer would have set
                // lastTwoYear, so the divisor is never zero.
                Fraction yearDepreRate = new Fraction(Fa.TWO).divide(leftYear);// 年折旧率 = 2/剩余年数
                BigDecimal leftAmount = FinCardUtil.getLeftAmount3(finCard);// 卡片剩余价值
                Fraction yearDepre = yearDepreRate.multiply(leftAmount);// 本年计提折旧
                monthDepre = yearDepre.divide(book.getYearPeriodCount()).toBigDecimal(book.calcPrecision, RoundingMode.HALF_UP);
            }
        } else {
            /*静态算法*/
            if (lastTwoYear) {
                /*最后两年平均折旧：(原值 - 累计折旧 - 预计净残值) / 剩余期间数*/
                BigDecimal leftPeriod = FinCardUtil.getLeftPeriod(finCard);// 原始预计使用年限的剩余期间数
                // Spreads what is left above the estimated residual over the card's remaining
                // periods.
                monthDepre = finCard.getBigDecimal("originalval").subtract(finCard.getBigDecimal("accumdepre")).subtract(finCard.getBigDecimal("preresidualval")).divide(leftPeriod, book.calcPrecision, RoundingMode.HALF_UP);
            } else {
                Fraction yearDepreRate = new Fraction(Fa.TWO).divide(preUseYear);// 双倍直线法计提年折旧率 = 2/原始预计使用年限的年数
                BigDecimal leftAmount = FinCardUtil.getLeftAmount4(finCard);// 卡片净值-预估剩余净残值
                Fraction yearDepre = new Fraction(leftAmount).multiply(yearDepreRate);// 本年计提折旧
                monthDepre = yearDepre.divide(book.getYearPeriodCount()).toBigDecimal(book.calcPrecision, RoundingMode.HALF_UP);
            }
        }
        depreCard.getLogger().log("compute200", depreCard, seg);
        return monthDepre;
    }

    /**
     * Straight-line method. Dynamic example: remaining 12000 over 24 remaining periods gives 500.
     * Static: the getLeftAmount2 amount divided by preusingamount.
     */
    private BigDecimal compute100(DepreAlgoInter depreCard, DepreSegment seg) {
        DynamicObject finCard = depreCard.getFinCard();
        BigDecimal result;
        if (seg.isDynamic()) {
            result = FinCardUtil.getLeftAmount(finCard).divide(FinCardUtil.getLeftPeriod(finCard), book.calcPrecision, RoundingMode.HALF_UP);
        } else {
            result = FinCardUtil.getLeftAmount2(finCard).divide(finCard.getBigDecimal("preusingamount"), book.calcPrecision, RoundingMode.HALF_UP);
        }
        depreCard.getLogger().log("compute100", seg.isDynamic(), finCard, result);
        return result;
    }

    /**
     * Per-day method. The day amount is computed the same way as in compute100 and is then scaled
     * by the segment's day count. Example: day amount 10 over 15 days gives 150.
     */
    private BigDecimal compute500(DepreAlgoInter depreCard, DepreSegment seg,
                                  DepreDaySegment depreDaySegment) {
        DynamicObject finCard = depreCard.getFinCard();
        BigDecimal dayDepreAmt;
        if (seg.isDynamic()) {
            dayDepreAmt = FinCardUtil.getLeftAmount(finCard).divide(FinCardUtil.getLeftPeriod(finCard), book.calcPrecision, RoundingMode.HALF_UP);
        } else {
            dayDepreAmt = FinCardUtil.getLeftAmount2(finCard).divide(finCard.getBigDecimal("preusingamount"), book.calcPrecision, RoundingMode.HALF_UP);
        }
        /*
          本段折旧额 = 日折旧额 × 本段天数
         */
        BigDecimal result = dayDepreAmt.multiply(depreDaySegment.getDayCount()).setScale(book.calcPrecision, RoundingMode.HALF_UP);
        depreCard.getLogger().log("compute500", seg.isDynamic(), finCard, dayDepreAmt, dayDepreAmt, depreDaySegment.getDayCount(), result);
        return result;
    }
}
