/*
 * Formulas for the daily discount rate, each tied to the string code the parameter stores and
 * getValue returns.
 */
package kd.fi.fa.business.enums.lease;

/**
 * 日折现率计算公式（系统参数 dailydiscountrateformula 的取值）
 *
 */
public enum DailyDiscountRateFormula {
    /* 复利率法 */
    COMPOUND_INTEREST("1"),
    /* 单利率法 */
    SIMPLE_INTEREST("2");

    private final String value;

    DailyDiscountRateFormula(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
