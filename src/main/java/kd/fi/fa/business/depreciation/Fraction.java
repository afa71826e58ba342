/*
 * Holds a rate as a BigDecimal numerator and denominator. multiply and divide only grow these two
 * terms, and toBigDecimal carries out the single division.
 */
package kd.fi.fa.business.depreciation;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Exact, immutable rational number for depreciation rates. Products and quotients stay exact;
 * rounding happens only once, in toBigDecimal.
 */
public final class Fraction {
    public static final Fraction ONE = new Fraction(BigDecimal.ONE);

    private final BigDecimal numerator;
    private final BigDecimal denominator;

    public Fraction(BigDecimal numerator) {
        this(numerator, BigDecimal.ONE);
    }

    public Fraction(BigDecimal numerator, BigDecimal denominator) {
        this.numerator = numerator;
        this.denominator = denominator;
    }

    public Fraction(BigDecimal numerator, Fraction denominator) {
        // Dividing a number by a fraction multiplies it by the reciprocal: 3 over (2/5) becomes
        // 15/2.
        this(numerator.multiply(denominator.denominator), denominator.numerator);
    }

    public Fraction multiply(BigDecimal value) {
        return new Fraction(numerator.multiply(value), denominator);
    }

    public Fraction multiply(Fraction value) {
        return new Fraction(numerator.multiply(value.numerator), denominator.multiply(value.denominator));
    }

    public Fraction divide(BigDecimal value) {
        // Only the denominator grows, so new Fraction(1).divide(3).multiply(12) is 12/3, and
        // toBigDecimal(2, HALF_UP) gives exactly 4.00.
        return new Fraction(numerator, denominator.multiply(value));
    }

    public BigDecimal toBigDecimal(int scale, RoundingMode roundingMode) {
        // A zero denominator makes this division throw ArithmeticException, and only here, because
        // no earlier step divides.
        return numerator.divide(denominator, scale, roundingMode);
    }

    @Override
    public String toString() {
        return numerator.toPlainString() + "/" + denominator.toPlainString();
    }
}
