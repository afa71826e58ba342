/*
 * Describes one business event for a card identified by realcardMasterId. It holds the event's
 * type, bill, audit and business dates with their period ids, optional change details (field with
 * old, new and difference values), all-clear and part-clear state with partial clearing amounts,
 * and a split ratio. Identity values are final and fixed by the constructor, while bizDate stays
 * public and mutable and everything else is filled by setters. FaBizInfoPool groups these objects
 * by realcardMasterId, and DepreSegment reads bizDate and the clear flags to split its range.
 */
package kd.fi.fa.business.depreciation;

import java.math.BigDecimal;
import java.util.Date;

import kd.fi.fa.common.util.Fa;

public class FaBizInfo {
    /**
     * Of these type codes, only TYPE_TRACE is tested in the code here: FaBizInfoPool uses it to
     * tell traced events from the rest.
     */
    public static final int TYPE_DYNAMIC = 1;
    public static final int TYPE_TRACE = 2;
    public static final int TYPE_CLEAR = 3;
    public static final int TYPE_OTHER = 4;

    // 业务名称
    public final String name;

    // 实物卡片masterid
    public final Object realcardMasterId;

    // 业务类型
    public final int type;

    // 业务单据日期
    public final Date billDate;

    // 业务单据日期期间
    private Long billDatePeriodId;

    // 业务日期, 即业务生效日期
    public Date bizDate;

    // 业务生效日期期间
    private Long bizDatePeriodId;

    public final Date auditDate;

    // 下面几个字段是使用在变动业务中，用于计算实物卡片的折旧属性
    // 是否是实物卡片字段
    private boolean   realCardField;

    // 字段，用于实物卡片时
    private String    field;

    // 用于实物卡片或实物卡片的账簿专有属性
    private Object    newValue;

    // 用于实物卡片或实物卡片的账簿专有属性
    private Object    oldValue;

    // 用于实物卡片或实物卡片的账簿专有属性
    private Object    diffValue;

    // 是否全部清理
    private boolean   allClear;

    // 是否存在部分清理
    private boolean   partClear;

    // 部分清理情况时的原值
    private BigDecimal partClearOriginalVal;
    // 部分清理情况时的累计折旧增量
    private BigDecimal partClearAccumDepre;
    // 部分清理情况时的原值减少
    private BigDecimal partClearDecVal;
    // 部分清理情况时的残值减少
    private BigDecimal partClearResidualVal;

    // 是否拆分卡片
    private boolean   splitCard;

    // 拆分比例
    private Fraction  splitRate;

    /**
     * type is not checked against the constants. The clear and split flags start false, and the
     * period ids stay null until their setters run.
     */
    public FaBizInfo(String name, Object realcardMasterId, Date billDate, Date auditDate, Date bizDate, int type) {
        this.name = name;
        this.realcardMasterId = realcardMasterId;
        this.billDate = billDate;
        this.auditDate = auditDate;
        this.bizDate = bizDate;
        this.type = type;
    }

    /**
     * Marks the event as partly cleared and stores the four amounts together. No method resets
     * partClear, and DepreSegment ignores it when allClear is also true.
     */
    public void setPartClear(BigDecimal partClearOriginalVal, BigDecimal partClearAccumDepre, BigDecimal partClearDecVal, BigDecimal partClearResidualVal) {
        this.partClear = true;
        this.partClearOriginalVal = partClearOriginalVal;
        this.partClearAccumDepre = partClearAccumDepre;
        this.partClearDecVal = partClearDecVal;
        this.partClearResidualVal = partClearResidualVal;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        // The field name is stored lower-cased, so passing null throws NullPointerException.
        // FaBizInfoPool compares it case-insensitively anyway.
        this.field = field.toLowerCase();
    }

    public boolean isPartClear() {
        return partClear;
    }

    public BigDecimal getPartClearOriginalVal() {
        return partClearOriginalVal;
    }

    public BigDecimal getPartClearAccumDepre() {
        return partClearAccumDepre;
    }

    public BigDecimal getPartClearDecVal() {
        return partClearDecVal;
    }

    public BigDecimal getPartClearResidualVal() {
        return partClearResidualVal;
    }

    /**
     * Produces the event name followed by its business date in parentheses, formatted with
     * Fa.getDF().
     */
    public String getAlias() {
        return String.format("%s(%s)", name, Fa.getDF().format(bizDate));
    }

    public boolean isRealCardField() {
        return realCardField;
    }

    public void setRealCardField(boolean realCardField) {
        this.realCardField = realCardField;
    }

    public Object getNewValue() {
        return newValue;
    }

    public void setNewValue(Object newValue) {
        this.newValue = newValue;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public void setOldValue(Object oldValue) {
        this.oldValue = oldValue;
    }

    public Object getDiffValue() {
        return diffValue;
    }

    public void setDiffValue(Object diffValue) {
        this.diffValue = diffValue;
    }

    public boolean isAllClear() {
        return allClear;
    }

    public void setAllClear(boolean allClear) {
        this.allClear = allClear;
    }

    /**
     * Setting a split ratio also turns splitCard on, and nothing turns it off again.
     */
    public void setSplit(Fraction split) {
        this.splitCard = true;
        this.splitRate = split;
    }

    public boolean isSplitCard() {
        return splitCard;
    }

    public Fraction getSplitRate() {
        return splitRate;
    }

    public Long getBizDatePeriodId() {
        return bizDatePeriodId;
    }

    public void setBizDatePeriodId(Long bizDatePeriodId) {
        this.bizDatePeriodId = bizDatePeriodId;
    }

    public Long getBillDatePeriodId() {
        return billDatePeriodId;
    }

    public void setBillDatePeriodId(Long billDatePeriodId) {
        this.billDatePeriodId = billDatePeriodId;
    }

    public Date getBizDate() {
        return bizDate;
    }

    /**
     * Changing bizDate moves the event between DepreSegment day groups, because grouping is by
     * this date.
     */
    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
    }

    @Override
    public String toString() {
        return "FaBizInfo [name=" + name + ", realcardMasterId=" + realcardMasterId + ", type="
            + type + ", billDate=" + billDate + ", billDatePeriodId=" + billDatePeriodId + ", bizDate=" + bizDate
            + ", bizDatePeriodId=" + bizDatePeriodId + ", auditDate=" + auditDate + ", realCardField=" + realCardField + ", field=" + field + ", newValue=" + newValue + ", oldValue="
            + oldValue + ", diffValue=" + diffValue + ", allClear=" + allClear + ", partClear="
            + partClear + ", partClearOriginalVal=" + partClearOriginalVal + ", partClearAccumDepre=" + partClearAccumDepre
            + ", partClearDecVal=" + partClearDecVal + ", partClearResidualVal=" + partClearResidualVal + ", splitCard="
            + splitCard + ", splitRate=" + splitRate + "]";
    }
}
