package kd.fi.fa.business.utils;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * BigDecimal helpers shared by the lease calculations.
 */
public class FaBigDecimalUtil {

    public static final BigDecimal HUNDRED = new BigDecimal(100);

    /**
     * n-th root of x by Newton iteration, rounded to scale with the given BigDecimal rounding
     * mode. For example rooting(1.0365, 365, 8, ROUND_HALF_UP) gives 1.00009822.
     */
    public static BigDecimal rooting(BigDecimal x, int n, int scale, int roundingMode) {
        if (x.signum() == 0) {
            return BigDecimal.ZERO.setScale(scale, roundingMode);
        }
        // Works with ten more decimals than asked for, so the last one is rounded correctly; the
        // precision also covers the integer digits of x.
        int workScale = scale + 10;
        MathContext mc = new MathContext(workScale + Math.max(0, x.precision() - x.scale()) + 10);
        BigDecimal bigN = BigDecimal.valueOf(n);
        BigDecimal bigNMinusOne = BigDecimal.valueOf(n - 1L);
        BigDecimal tolerance = BigDecimal.ONE.movePointLeft(workScale);
        // The double root is a close first guess, so a few steps reach the working precision.
        BigDecimal y = new BigDecimal(Math.pow(x.doubleValue(), 1.0 / n), mc);
        for (int i = 0; i < 100; i++) {
            // y' = ((n - 1) * y + x / y^(n - 1)) / n
            BigDecimal next = bigNMinusOne.multiply(y, mc).add(x.divide(y.pow(n - 1, mc), mc), mc)
                    .divide(bigN, mc);
            boolean done = next.subtract(y, mc).abs().compareTo(tolerance) <= 0;
            y = next;
            if (done) {
                break;
            }
        }
        return y.setScale(scale, roundingMode);
    }
}
