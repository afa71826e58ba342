/*
 * Derives the depreciation bases of a fin card from its stored amounts with plain BigDecimal
 * arithmetic, without rounding and without saving anything. getLeftAmount builds on
 * getLeftAmount3, so any change to the card-value formula moves both.
 */
package kd.fi.fa.business.depreciation;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Remaining amounts and periods of a fin card (fa_card_fin), the bases of the depreciation methods.
 */
public final class FinCardUtil {

    /**
     * Only static helpers; no instances are made.
     */
    private FinCardUtil() {
    }

    /**
     * 剩余可折旧金额(动态): 原值-累计折旧-减值准备-预计净残值
     */
    public static BigDecimal getLeftAmount(DynamicObject finCard) {
        // Example: originalval 1000, accumdepre 300, decval 50 and preresidualval 40 give 650 from
        // getLeftAmount3 and 610 here.
        return getLeftAmount3(finCard).subtract(finCard.getBigDecimal("preresidualval"));
    }

    /**
     * 可折旧金额(静态): 原值-预计净残值
     */
    public static BigDecimal getLeftAmount2(DynamicObject finCard) {
        return finCard.getBigDecimal("originalval").subtract(finCard.getBigDecimal("preresidualval"));
    }

    /**
     * 卡片剩余价值: 原值-累计折旧-减值准备
     */
    public static BigDecimal getLeftAmount3(DynamicObject finCard) {
        return finCard.getBigDecimal("originalval").subtract(finCard.getBigDecimal("accumdepre"))
                .subtract(finCard.getBigDecimal("decval"));
    }

    /**
     * 年初价值: 原值-当年年初累计折旧 = 原值-累计折旧+本年累计折旧
     */
    public static BigDecimal getLeftAmount4(DynamicObject finCard) {
        // With the same card and addupyeardepre 100, this yields 1000 - 300 + 100 = 800.
        return finCard.getBigDecimal("originalval").subtract(finCard.getBigDecimal("accumdepre"))
                .add(finCard.getBigDecimal("addupyeardepre"));
    }

    /**
     * 剩余折旧期间(日卡为天数, 工作量法为工作量): 预计使用期间-已折旧期间
     */
    public static BigDecimal getLeftPeriod(DynamicObject finCard) {
        return finCard.getBigDecimal("preusingamount").subtract(finCard.getBigDecimal("depredamount"));
    }
}
