/*
 * A plain holder with a getter and a setter for each field and no logic; every field stays null
 * until it is set.
 */
package kd.fi.fa.business.model;

import java.math.BigDecimal;

/**
 * 清理分录上财务卡片关键值的快照（compfieldsv），style 标识快照格式，如 "S1"：原值、减值准备、预计净残值
 */
public class CompFieldsValuesPo {

    /**
     * Stored as given; nothing here checks it against which amounts are filled in.
     */
    private String style;

    private BigDecimal originalval;

    private BigDecimal decval;

    private BigDecimal preresidualval;

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public BigDecimal getOriginalval() {
        return originalval;
    }

    public void setOriginalval(BigDecimal originalval) {
        this.originalval = originalval;
    }

    public BigDecimal getDecval() {
        return decval;
    }

    public void setDecval(BigDecimal decval) {
        this.decval = decval;
    }

    public BigDecimal getPreresidualval() {
        return preresidualval;
    }

    public void setPreresidualval(BigDecimal preresidualval) {
        this.preresidualval = preresidualval;
    }
}
