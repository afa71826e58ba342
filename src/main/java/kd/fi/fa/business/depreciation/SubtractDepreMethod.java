/*
 * Computes a card's periodic depreciation by taking a yearly amount as a multiple of a base value
 * and dividing it by the book's number of periods per year. The formula and the substituted
 * numbers are recorded in the card's logger.
 */
package kd.fi.fa.business.depreciation;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

public class SubtractDepreMethod extends DepreMethod {

    private String base;
    private boolean deductresidualval;
    /**
     * Multiplier applied to the base value to give the yearly amount.
     */
    private BigDecimal times;

    public SubtractDepreMethod(String base, boolean deductresidualval, BigDecimal times, String type, DepreBook book){
        super(book,type);
        this.base = base;
        this.deductresidualval = deductresidualval;
        this.times = times;
    }

    @Override
    public BigDecimal compute(DepreAlgoInter depreCard, DepreSegment seg) {
        String log_formula = "";
        String log_calculate = "";
        DynamicObject finCard = depreCard.getFinCard();
        BigDecimal originalVal = finCard.getBigDecimal("originalval");
        BigDecimal accumDepre = finCard.getBigDecimal("accumdepre");
        BigDecimal decVal = finCard.getBigDecimal("decval");
        BigDecimal preResidualVal = finCard.getBigDecimal("preresidualval");
        BigDecimal addupYearDepre = finCard.getBigDecimal("addupyeardepre");

        BigDecimal baseNumber = originalVal;
        // Base "2" subtracts accumdepre net of addupyeardepre, and also decval; any other base
        // value keeps originalval alone.
        if (base.equals("2")){
            log_formula = "originalVal-(accumDepre-addupYearDepre)-decVal";
            log_calculate = String.format("%s-(%s-%s)-%s", baseNumber, accumDepre, addupYearDepre, decVal);
            baseNumber = baseNumber.subtract(accumDepre.subtract(addupYearDepre)).subtract(decVal);
        }

        // The residual deduction applies to whichever base was chosen above.
        if(deductresidualval) {
            log_formula = log_formula + "-preResidualVal";
            log_calculate = log_calculate + "-"+preResidualVal;
            baseNumber = baseNumber.subtract(preResidualVal);
        }
        BigDecimal yearDepre = baseNumber.multiply(times);


        // Example: originalval 12000, accumdepre 3000, addupyeardepre 600, decval 0, base "2",
        // preresidualval 400 deducted, times 0.2 and 12 periods give (12000 - 2400 - 0 - 400) ×
        // 0.2 = 1840, and 1840 / 12 = 153.33..., rounded half-up at calcPrecision.
        BigDecimal monthDepre = yearDepre.divide(book.getYearPeriodCount(), book.calcPrecision, RoundingMode.HALF_UP);
        log_formula = String.format("(%s) * %s / %s", log_formula, "times", "periodcount_year");
        log_calculate = String.format("(%s) * %s / %s", log_calculate, times, book.getYearPeriodCount());
        depreCard.getLogger().log("calcProcess", log_formula, log_calculate, monthDepre);

        return monthDepre;

    }
}
