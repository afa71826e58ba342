/*
 * Mutable carrier for one clear detail row, set and read field by field with no checks or
 * defaults. Keys are untyped Objects and amounts are BigDecimal. Any field left unset reads back
 * as null, never as zero.
 */
package kd.fi.fa.business.clear.data;

import java.math.BigDecimal;
import java.util.Date;

/**
 * One card to clear within one asset book: the card keys, the quantity, income and fare, and the
 * card amounts before the clear rate is applied. A null business date means the clear date.
 */
public class ClearBillDetailData {

    /**
     * The card and depreciation use keys are held as Object, so each keeps whatever key type the
     * caller passed in.
     */
    private Object realCardID;
    private Object finCardID;
    private Object depreuseID;
    private Object baseCurrencyID;
    private Object measureunit;
    /**
     * Quantity to clear. Nothing here compares it with the card's quantity or rejects zero or
     * negative values.
     */
    private BigDecimal clearQty;
    /**
     * Income and fare are kept separately. Any netting of the two is left to whoever builds the
     * bill.
     */
    private BigDecimal clearIncome;
    private BigDecimal clearFare;
    /**
     * The four card amounts below are stored as given. A null means the value was never set, not
     * that it is zero.
     */
    private BigDecimal originalVal;
    private BigDecimal addupDepre;
    private BigDecimal decVal;
    private BigDecimal netAmount;
    /**
     * Pre-clear residual value, held beside the other card amounts and likewise unchecked.
     */
    private BigDecimal preresidualval;
    /**
     * The getter returns the stored Date instance itself, so changing that object also changes
     * this row.
     */
    private Date bizDate;
    /**
     * Free text passed through as given. It may be null.
     */
    private String remark;

    public Object getRealCardID() {
        return realCardID;
    }
    public void setRealCardID(Object realCardID) {
        this.realCardID = realCardID;
    }
    public Object getFinCardID() {
        return finCardID;
    }
    public void setFinCardID(Object finCardID) {
        this.finCardID = finCardID;
    }
    public Object getDepreuseID() {
        return depreuseID;
    }
    public void setDepreuseID(Object depreuseID) {
        this.depreuseID = depreuseID;
    }
    public Object getBaseCurrencyID() {
        return baseCurrencyID;
    }
    public void setBaseCurrencyID(Object baseCurrencyID) {
        this.baseCurrencyID = baseCurrencyID;
    }
    public Object getMeasureunit() {
        return measureunit;
    }
    public void setMeasureunit(Object measureunit) {
        this.measureunit = measureunit;
    }
    public BigDecimal getClearQty() {
        return clearQty;
    }
    public void setClearQty(BigDecimal clearQty) {
        this.clearQty = clearQty;
    }
    public BigDecimal getClearIncome() {
        return clearIncome;
    }
    public void setClearIncome(BigDecimal clearIncome) {
        this.clearIncome = clearIncome;
    }
    public BigDecimal getClearFare() {
        return clearFare;
    }
    public void setClearFare(BigDecimal clearFare) {
        this.clearFare = clearFare;
    }
    public BigDecimal getOriginalVal() {
        return originalVal;
    }
    public void setOriginalVal(BigDecimal originalVal) {
        this.originalVal = originalVal;
    }
    public BigDecimal getAddupDepre() {
        return addupDepre;
    }
    public void setAddupDepre(BigDecimal addupDepre) {
        this.addupDepre = addupDepre;
    }
    public BigDecimal getDecVal() {
        return decVal;
    }
    public void setDecVal(BigDecimal decVal) {
        this.decVal = decVal;
    }
    public BigDecimal getNetAmount() {
        return netAmount;
    }
    public void setNetAmount(BigDecimal netAmount) {
        this.netAmount = netAmount;
    }
    public BigDecimal getPreresidualval() {
        return preresidualval;
    }
    public void setPreresidualval(BigDecimal preresidualval) {
        this.preresidualval = preresidualval;
    }
    public Date getBizDate() {
        return bizDate;
    }
    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
    }
    public String getRemark() {
        return remark;
    }
    public void setRemark(String remark) {
        this.remark = remark;
    }
}
