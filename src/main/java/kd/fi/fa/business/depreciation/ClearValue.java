/*
 * Plain holder for the amounts that one clear-bill detail line clears from one real card. It has
 * only getters, setters and toString and does no checks or arithmetic, so every field stays null
 * until its setter is called. It groups the cleared original value, accumulated depreciation,
 * impairment reserve, residual value and a cleared depreciated amount, keyed by the detail line id
 * and the real card id.
 */
package kd.fi.fa.business.depreciation;

import java.math.BigDecimal;

/**
 * 清理单明细的清理金额
 */
public class ClearValue {

    // --- 清理单明细行id
    private Long clearBillEntryPk;
    // --- 实物卡片ID
    private Long realCardMasterId;
    // 清理原值
    private BigDecimal clearAssetvalue;
    // 清理累计折旧
    private BigDecimal clearAddupdepre;
    // 清理单累计减值准备
    private BigDecimal clearDecval;
    // 清理预计净残值
    private BigDecimal clearPreresidualval;

    /**
     * Has no label here; like the other amounts it starts null, has its own setter and is printed
     * by toString.
     */
    private BigDecimal clearDepredAmount;

    public BigDecimal getClearDepredAmount() {
        return clearDepredAmount;
    }

    public void setClearDepredAmount(BigDecimal clearDepredAmount) {
        this.clearDepredAmount = clearDepredAmount;
    }

    /**
     * Id of the clear-bill detail line these amounts come from; together with realCardMasterId it
     * ties the values to one line and one card.
     */
    public Long getClearBillEntryPk() {
        return clearBillEntryPk;
    }

    public void setClearBillEntryPk(Long clearBillEntryPk) {
        this.clearBillEntryPk = clearBillEntryPk;
    }

    public Long getRealCardMasterId() {
        return realCardMasterId;
    }

    public void setRealCardMasterId(Long realCardMasterId) {
        this.realCardMasterId = realCardMasterId;
    }

    public BigDecimal getClearAssetvalue() {
        return clearAssetvalue;
    }

    public void setClearAssetvalue(BigDecimal clearAssetvalue) {
        this.clearAssetvalue = clearAssetvalue;
    }

    public BigDecimal getClearAddupdepre() {
        return clearAddupdepre;
    }

    public void setClearAddupdepre(BigDecimal clearAddupdepre) {
        this.clearAddupdepre = clearAddupdepre;
    }

    public BigDecimal getClearDecval() {
        return clearDecval;
    }

    public void setClearDecval(BigDecimal clearDecval) {
        this.clearDecval = clearDecval;
    }

    public BigDecimal getClearPreresidualval() {
        return clearPreresidualval;
    }

    public void setClearPreresidualval(BigDecimal clearPreresidualval) {
        this.clearPreresidualval = clearPreresidualval;
    }

    /**
     * Prints every field, showing "null" for any field not yet set.
     */
    @Override
    public String toString() {
        return "ClearValue{" +
                "clearBillEntryPk=" + clearBillEntryPk +
                ", realCardMasterId=" + realCardMasterId +
                ", clearAssetvalue=" + clearAssetvalue +
                ", clearAddupdepre=" + clearAddupdepre +
                ", clearDecval=" + clearDecval +
                ", clearPreresidualval=" + clearPreresidualval +
                ", clearDepredAmount=" + clearDepredAmount +
                '}';
    }
}
