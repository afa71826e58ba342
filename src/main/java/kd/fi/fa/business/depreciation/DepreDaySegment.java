/*
 * A run of days inside a period over which the depreciation base stays the same. It holds the
 * begin and end dates, a day count, flags for full and partial clearing, and the business items
 * that fall in the run. Nothing here checks or derives its values: dayCount is set separately and
 * isn't computed from the dates.
 */
package kd.fi.fa.business.depreciation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.fa.common.util.Fa;

public class DepreDaySegment {
    // 咱们针对下面这一种业务使用此算法
    // ……月中业务导致的折旧计算基数变化，然后变后当日起折旧基数为变动后的值，依此类推，上期间积累的折旧额和折旧金额余额由本期折旧额和折旧金额余额共同转入下期间。

    // 起始日期
    private Date beginDate;
    // 终止日
    private Date endDate;
    // 期间天数
    private BigDecimal dayCount;

    // 是否存在报废/清理业务
    // 1. 全部清理
    // 2. 部分清理
    private boolean allClear = false;
    private boolean hasPartClear = false;
    /**
     * Public and final, and the same list getBizLst returns, so callers add items to it directly;
     * it starts with capacity 8.
     */
    public final List<FaBizInfo> bizLst = new ArrayList(8);

    public DepreDaySegment() {
    }

    public Date getBeginDate() {
        return this.beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public Date getEndDate() {
        return this.endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public BigDecimal getDayCount() {
        return this.dayCount;
    }

    public void setDayCount(BigDecimal dayCount) {
        this.dayCount = dayCount;
    }

    public List<FaBizInfo> getBizLst() {
        return bizLst;
    }

    public boolean isAllClear() {
        return allClear;
    }

    public void setAllClear(boolean allClear) {
        this.allClear = allClear;
    }

    public boolean isHasPartClear() {
        return hasPartClear;
    }

    public void setHasPartClear(boolean hasPartClear) {
        this.hasPartClear = hasPartClear;
    }

    public String getAlias() {
        // Formats both dates with Fa.getDF() into the localized "DepreDaySegment_0" template, so
        // both dates must be set before this is called.
        return String.format(ResManager.loadKDString("日区间[%1$s, %2$s]", "DepreDaySegment_0", "fi-fa-business", new Object[0]), Fa.getDF().format(this.beginDate), Fa.getDF().format(this.endDate));
    }

    public String toString() {
        return "DepreDaySegment [beginDate=" + this.beginDate + ", endDate=" + this.endDate + ", dayCount=" + this.dayCount + ", allClear=" + this.allClear + ", hasPartClear=" + this.hasPartClear + ", bizLst=" + this.bizLst + "]";
    }

}
