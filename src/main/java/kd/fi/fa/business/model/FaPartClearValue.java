/*
 * A value holder for one partial-clear row. All ten fields are set once by the constructor, and
 * there are no setters, so a built instance does not change through this class.
 */
package kd.fi.fa.business.model;

import java.math.BigDecimal;

/**
 * Values of one partial-clear row of a clear bill: the cleared amounts and the depreciation
 * adjustment. FaClearAjustField is the full-clear counterpart.
 */
public class FaPartClearValue {

    private BigDecimal assetvalue;  // 原值
    private BigDecimal addupdepre;  // 累计折旧
    private BigDecimal decval;  // 减值准备
    private BigDecimal netamount;   // 净额
    private BigDecimal preresidualval;  // 预计残值
    private BigDecimal clearrate;   // 清理比例
    private BigDecimal clearqty;    // 清理数量
    /**
     * Kept as a String rather than a boolean, so its encoding is whatever the caller passes.
     */
    private String isclearall;  // 是否全部清理
    private boolean isadjustdepre;  // 是否调整当期折旧
    private BigDecimal monthadjustdepreforcur;  // 调整当期折旧额

    /**
     * Arguments are stored in field order exactly as passed, with no null checks, rounding or
     * copying, so a null amount reaches callers of the getters unchanged.
     */
    public FaPartClearValue(BigDecimal assetvalue, BigDecimal addupdepre, BigDecimal decval, BigDecimal netamount,
            BigDecimal preresidualval, BigDecimal clearrate, BigDecimal clearqty, String isclearall,
            boolean isadjustdepre, BigDecimal monthadjustdepreforcur) {
        this.assetvalue = assetvalue;
        this.addupdepre = addupdepre;
        this.decval = decval;
        this.netamount = netamount;
        this.preresidualval = preresidualval;
        this.clearrate = clearrate;
        this.clearqty = clearqty;
        this.isclearall = isclearall;
        this.isadjustdepre = isadjustdepre;
        this.monthadjustdepreforcur = monthadjustdepreforcur;
    }

    public BigDecimal getAssetvalue() {
        return assetvalue;
    }

    public BigDecimal getAddupdepre() {
        return addupdepre;
    }

    public BigDecimal getDecval() {
        return decval;
    }

    public BigDecimal getPreresidualval() {
        return preresidualval;
    }

    /**
     * Named getIsadjustdepre rather than isIsadjustdepre; as a primitive it can never be null,
     * unlike the amount fields.
     */
    public boolean getIsadjustdepre() {
        return isadjustdepre;
    }

    public BigDecimal getMonthadjustdepreforcur() {
        return monthadjustdepreforcur;
    }
}
