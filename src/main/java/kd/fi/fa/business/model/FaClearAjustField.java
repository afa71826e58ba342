/*
 * Carries depreciation-adjustment and clearing values between callers as a plain mutable bean. The
 * constructor sets only the adjustment flag and the current adjustment amount; the remaining
 * amounts, the period and the method are filled in through setters.
 */
package kd.fi.fa.business.model;

import java.math.BigDecimal;

public class FaClearAjustField {

    /**
     * Because the flag is boxed it can be null, and using the getter where a boolean is needed
     * then throws NullPointerException.
     */
    private Boolean isadjustdepre;  // 历史期间是否有折旧调整
    private BigDecimal monthadjustdepreforcur;  // 本期月折旧调整
    private BigDecimal addupdepre;  // 累计折旧
    private BigDecimal depredamount;    // 已提折旧额
    /**
     * This is a primitive int, so an unset clearing period reads as 0 and cannot be told apart
     * from period 0.
     */
    private int clearPeriodNumber;  // 清理期间
    private String clearMethod; // 清理方式

    /**
     * addupdepre, depredamount and clearMethod stay null until their setters run.
     */
    public FaClearAjustField(Boolean isadjustdepre, BigDecimal monthadjustdepreforcur) {
        this.isadjustdepre = isadjustdepre;
        this.monthadjustdepreforcur = monthadjustdepreforcur;
    }

    public Boolean getIsadjustdepre() {
        return isadjustdepre;
    }
    public void setIsadjustdepre(Boolean isadjustdepre) {
        this.isadjustdepre = isadjustdepre;
    }
    public BigDecimal getMonthadjustdepreforcur() {
        return monthadjustdepreforcur;
    }
    public void setMonthadjustdepreforcur(BigDecimal monthadjustdepreforcur) {
        this.monthadjustdepreforcur = monthadjustdepreforcur;
    }
    public BigDecimal getAddupdepre() {
        return addupdepre;
    }
    public void setAddupdepre(BigDecimal addupdepre) {
        this.addupdepre = addupdepre;
    }
    public BigDecimal getDepredamount() {
        return depredamount;
    }
    public void setDepredamount(BigDecimal depredamount) {
        this.depredamount = depredamount;
    }
    public int getClearPeriodNumber() {
        return clearPeriodNumber;
    }
    public void setClearPeriodNumber(int clearPeriodNumber) {
        this.clearPeriodNumber = clearPeriodNumber;
    }
    public String getClearMethod() {
        return clearMethod;
    }
    public void setClearMethod(String clearMethod) {
        this.clearMethod = clearMethod;
    }

    @Override
    public String toString() {
        return "FaClearAjustField [isadjustdepre=" + isadjustdepre + ", monthadjustdepreforcur="
                + monthadjustdepreforcur + ", addupdepre=" + addupdepre + ", depredamount=" + depredamount
                + ", clearPeriodNumber=" + clearPeriodNumber + ", clearMethod=" + clearMethod + "]";
    }

}
