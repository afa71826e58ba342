/*
 * Computes a card's periodic depreciation from a table of rates. The rate is picked by the card's
 * depredamount and applied to originalval, optionally minus preresidualval, then rounded to the
 * book's precision.
 */
package kd.fi.fa.business.depreciation;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class RateDepreMethod extends DepreMethod {

    private List<BigDecimal> depreRateData;
    private boolean deductresidualval;

    public RateDepreMethod(List<BigDecimal> depreRateData, boolean deductresidualval, DepreBook book){
        super(book);
        this.depreRateData = depreRateData;
        this.deductresidualval = deductresidualval;
    }

    public RateDepreMethod(List<BigDecimal> depreRateData, boolean deductresidualval, String type, DepreBook book){
        super(book,type);
        this.depreRateData = depreRateData;
        this.deductresidualval = deductresidualval;
    }

    @Override
    public BigDecimal compute(DepreAlgoInter depreCard, DepreSegment seg){
        DynamicObject finCard = depreCard.getFinCard();
        BigDecimal originalVal = finCard.getBigDecimal("originalval");
        BigDecimal preResidualVal = finCard.getBigDecimal("preresidualval");
        // The count is truncated to an int and used directly as the rate index; once it passes the
        // last index, the method returns zero.
        Integer depredAmount = finCard.getBigDecimal("depredamount").intValue();
        if (depredAmount > depreRateData.size() -1){
            return  BigDecimal.ZERO;
        }
        BigDecimal depreRate = depreRateData.get(depredAmount);
        if (deductresidualval){
            originalVal = originalVal.subtract(preResidualVal);
        }

        // Example: originalval 1000, preresidualval 50 with deduction on, and a rate of 0.1 at
        // that index give 950 × 0.1 = 95, rounded half-up to book.precision.
        BigDecimal monthDepre = originalVal.multiply(depreRate).setScale(book.precision, RoundingMode.HALF_UP);
        depreCard.getLogger().log("rateDepreMethod", depreRateData, deductresidualval, depreCard, monthDepre);
        return monthDepre;

    }



}
